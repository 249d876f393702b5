package com.fenranix.auth.api.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of paymentVerify; status 0 is success, 11 an order already verified.
 */
public class GetData {

    @SerializedName("status")
    private int status;

    @SerializedName("message")
    private String message;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
