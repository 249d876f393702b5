/*
 * Hands out a new loading dialog bound to the given activity and showing the given message.
 */
package com.fenranix.auth.utils;

import android.app.Activity;

import com.fenranix.auth.LoadingDialog;

public class DialogUtil {

    public static LoadingDialog getLoadingDialog(Activity activity, String message) {
        return new LoadingDialog(activity, message);
    }
}
