/*
 * Wraps the AppsFlyer SDK singleton: each method builds a fresh value map and hands it to
 * AppsFlyerLib.getInstance(), so nothing is kept between calls.
 */
package com.weldavel.analytics.appsflyer;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

/**
 * Events for AppsFlyer.
 */
public class AppsFlyerUtil {

    /**
     * Tracks an event with the given values.
     */
    @SuppressWarnings("unchecked")
    public static void sendAnalytics(Context ctx, String eventName, HashMap values) {
        Map<String, Object> eventValues = new HashMap<String, Object>();
        // A null map still sends the event, just with no values, instead of failing.
        if (values != null) {
            eventValues.putAll(values);
        }
        AppsFlyerLib.getInstance().trackEvent(ctx, eventName, eventValues);
    }

    /**
     * Tracks AppsFlyer's purchase event with its standard parameters.
     */
    public static void sendPurchaseEvent(Context ctx, String itemId, String itemType, float revenue, String currencyCode) {
        // Revenue is boxed as a Float, so 4.99f goes into the map as a number, not as text.
        Map<String, Object> eventValues = new HashMap<String, Object>();
        eventValues.put("af_content_id", itemId);
        eventValues.put("af_content_type", itemType);
        eventValues.put("af_revenue", revenue);
        eventValues.put("af_currency", currencyCode);
        AppsFlyerLib.getInstance().trackEvent(ctx, "af_purchase", eventValues);
    }

    public static void setCustomerUserId(String userId) {
        AppsFlyerLib.getInstance().setCustomerUserId(userId);
    }
}
