package com.fenranix.auth.api.response;

import com.google.gson.annotations.SerializedName;

/**
 * The status and message every SDK server reply carries; status 0 is success.
 */
public class CommonResponse {

    @SerializedName("status")
    private int status;

    @SerializedName("message")
    private String message;

    public int getResponseStatus() {
        return status;
    }

    public String getResponseMessage() {
        return message;
    }
}
