/*
 * Sets up AppsFlyer attribution when the process starts. onCreate logs the device's ANDROID_ID and
 * builds a listener whose four callbacks only write the attribution data or error messages they
 * receive to the log under the "AppsFlyer" tag. It then initializes the AppsFlyer singleton with a
 * key from string resources and starts tracking.
 */
package com.fenranix.rxqy;

import android.app.Application;
import android.provider.Settings;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;

public class DemoApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        String androidId = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
        Log.d("AppsFlyer", "DemoApplication onCreate "+androidId);
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                // Each key of the conversion map is logged with its value; the values are Objects,
                // so concatenation uses their toString and a null value prints as "null".
                for (String attrName : conversionData.keySet())
                    Log.d("AppsFlyer", "attribute: " + attrName + " = " + conversionData.get(attrName));
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d("AppsFlyer", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for (String attrName : attributionData.keySet()) {
                    Log.d("AppsFlyer", "attribute: " + attrName + " = " + attributionData.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("AppsFlyer", "error onAttributionFailure : " + errorMessage);
            }
        };
        // init registers the key and the listener before startTracking is called on the same
        // singleton, so results reported after tracking begins reach the callbacks above.
        AppsFlyerLib.getInstance().init(getString(R.string.apps_flyer_key), conversionListener, getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(this);
    }
}
