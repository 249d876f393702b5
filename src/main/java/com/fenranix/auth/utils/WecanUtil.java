package com.fenranix.auth.utils;

import android.content.Context;

import com.fenranix.auth.listener.SuperSDKCallback;
import com.fenranix.auth.model.callback.ErrorInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class WecanUtil {

    /**
     * The device's Google advertising id, sent as device_id; empty until SuperSDKManager has read it.
     */
    public static String googleAAID = "";

    /**
     * True when Google Play services are available. Otherwise the callback is told and it returns
     * false, so the caller sends nothing.
     */
    public static boolean isGooglePlayServicesAvailable(SuperSDKCallback callback, Context context) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int status = availability.isGooglePlayServicesAvailable(context);
        if (status == ConnectionResult.SUCCESS) {
            return true;
        }
        callback.onFail(new ErrorInfo(String.valueOf(status), availability.getErrorString(status), context));
        return false;
    }

    /**
     * A string resource of the app by its name, e.g. "client_id".
     */
    public static String getStringFromXml(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return context.getString(id);
    }
}
