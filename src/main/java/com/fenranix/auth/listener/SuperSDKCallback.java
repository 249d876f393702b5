/*
 * Login and account results: Info on success, ErrorInfo on failure.
 */
package com.fenranix.auth.listener;

import com.fenranix.auth.model.callback.ErrorInfo;
import com.fenranix.auth.model.callback.Info;

public interface SuperSDKCallback {

    void onSuccess(Info ret);

    void onFail(ErrorInfo errorInfo);
}
