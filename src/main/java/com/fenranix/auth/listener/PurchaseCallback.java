/*
 * Purchase outcome: success carries no data; failure an ErrorInfo.
 */
package com.fenranix.auth.listener;

import com.fenranix.auth.model.callback.ErrorInfo;

public interface PurchaseCallback {

    void onSuccess();

    void onFail(ErrorInfo errorInfo);
}
