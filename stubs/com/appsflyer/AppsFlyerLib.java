/* Stand-in for the AppsFlyer SDK (com.appsflyer.AppsFlyerLib): contacts no server and
   does no attribution; it logs and records what the app asks, in public fields for tests. */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyerStub";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static class Event {
        public final String name;
        public final Map<String, Object> values;

        public Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }

    public String devKey;
    public int trackingStarts;
    public final List<Event> events = new ArrayList<>();

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /**
     * The listener is dropped, so no conversion callbacks ever arrive; the real SDK reports
     * conversion data to it.
     */
    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        return this;
    }

    public void startTracking(Context context) {
        trackingStarts++;
        Log.d(TAG, "startTracking (no attribution in the stand-in)");
    }

    public void setCustomerUserId(String id) {
        Log.d(TAG, "setCustomerUserId " + id);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d(TAG, "trackEvent " + eventName + " " + eventValues);
        Map<String, Object> copy = eventValues == null ? null : new HashMap<>(eventValues);
        events.add(new Event(eventName, copy));
    }

    /** Clears the records (for tests). */
    public void reset() {
        devKey = null;
        trackingStarts = 0;
        events.clear();
    }
}
