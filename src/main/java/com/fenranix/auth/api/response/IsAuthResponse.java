package com.fenranix.auth.api.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of isAuth: the mobile number bound to the account, empty when there is none.
 */
public class IsAuthResponse extends CommonResponse {

    @SerializedName("mobile")
    private String mobile;

    public String getResponsemobile() {
        return mobile;
    }
}
