/*
 * Failure handed to the game: the error code and message from the server call.
 */
package com.fenranix.auth.model.callback;

import android.content.Context;

public class ErrorInfo {

    private String errorCode;
    private String errorMessage;

    public ErrorInfo(String errorCode, String errorMessage, Context context) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
