/* Stand-in for Google Play services (com.google.android.gms.common.GoogleApiAvailability):
   plays a device that has the services unless a test sets another status. */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();
    private static volatile int status = ConnectionResult.SUCCESS;

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return status;
    }

    public String getErrorString(int status) {
        switch (status) {
            case ConnectionResult.SUCCESS:
                return "SUCCESS";
            case ConnectionResult.SERVICE_MISSING:
                return "SERVICE_MISSING";
            default:
                return "UNKNOWN_ERROR_CODE(" + status + ")";
        }
    }

    /** Test hook: the status isGooglePlayServicesAvailable returns from now on. */
    public static void setStatus(int newStatus) {
        status = newStatus;
    }
}
