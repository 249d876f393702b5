/*
 * Result of one server call: data, or error code and message.
 */
package com.fenranix.auth.listener;

public interface HttpCallBack {

    void onSuccess(Object data);

    void onFail(String errorCode, String error);
}
