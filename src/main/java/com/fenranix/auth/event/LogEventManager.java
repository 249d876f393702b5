/*
 * Turns SDK events into AppsFlyer tracked events, each an event name with a map of values sent
 * through the shared AppsFlyerLib instance. Login, registration and purchase use AppsFlyer's
 * standard event names and keys; logEvent forwards a game event as given.
 */
package com.fenranix.auth.event;

import android.content.Context;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the SDK's events to AppsFlyer.
 */
public class LogEventManager {

    /**
     * Passed to every trackEvent call.
     */
    private Context mContext;

    public LogEventManager(Context context) {
        mContext = context;
    }

    public void logUserId(String userId) {
        AppsFlyerLib.getInstance().setCustomerUserId(userId);
    }

    public void loginEvent(String loginType) {
        Map<String, Object> values = new HashMap<>();
        values.put("af_login_type", loginType);
        AppsFlyerLib.getInstance().trackEvent(mContext, "af_login", values);
    }

    public void registerEvent(String registrationMethod) {
        Map<String, Object> values = new HashMap<>();
        values.put("af_registration_method", registrationMethod);
        AppsFlyerLib.getInstance().trackEvent(mContext, "af_complete_registration", values);
    }

    /**
     * The price comes in micros, e.g. 30000000 is a revenue of 30.0.
     */
    public void purchaseEvent(long priceAmountMicros, String currencyCode, String productId, String tradeId, String sid) {
        Map<String, Object> values = new HashMap<>();
        // Divides by a double to keep fractions: 1990000 micros gives 1.99, where long division
        // would give 1.
        values.put("af_revenue", priceAmountMicros / 1000000.0);
        values.put("af_currency", currencyCode);
        values.put("af_content_id", productId);
        values.put("af_order_id", tradeId);
        values.put("server", sid);
        AppsFlyerLib.getInstance().trackEvent(mContext, "af_purchase", values);
    }

    /**
     * A game event with its values as strings.
     */
    public void logEvent(String eventName, Bundle bundle) {
        Map<String, Object> values = new HashMap<>();
        for (String key : bundle.keySet()) {
            // Bundle.getString reads only String entries, so a non-string value such as an int is
            // sent as null.
            values.put(key, bundle.getString(key));
        }
        AppsFlyerLib.getInstance().trackEvent(mContext, eventName, values);
    }
}
