package com.fenranix.auth;

import android.util.Log;

/**
 * The SDK's log: level 0 error, 1 warning, 2 info, 3 trace. A message shows only when logging is
 * enabled and its level is at most the set level.
 */
public class Logger {

    private static final String TAG = "SuperSDK";

    private boolean enable = false;
    private int level = 0;

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void showLog(int level, String msg) {
        if (!enable || level > this.level) {
            return;
        }
        switch (level) {
            case 0:
                Log.e(TAG, msg);
                break;
            case 1:
                Log.w(TAG, msg);
                break;
            case 2:
                Log.i(TAG, msg);
                break;
            default:
                Log.v(TAG, msg);
                break;
        }
    }
}
