package com.weldavel.analytics.facebook;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Events for Facebook's app events.
 */
public class FacebookAnalyticsUtil {

    /**
     * Logs an event. App event parameters are text or numbers: numbers keep their type, other
     * values go as text, null values are left out.
     */
    public static void sendAppEvents(Context ctx, String eventName, HashMap values) {
        Bundle parameters = new Bundle();
        if (values != null) {
            for (Object entryObject : values.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObject;
                String key = String.valueOf(entry.getKey());
                Object value = entry.getValue();
                if (value instanceof Integer) {
                    parameters.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    parameters.putLong(key, (Long) value);
                } else if (value instanceof Float) {
                    parameters.putFloat(key, (Float) value);
                } else if (value instanceof Double) {
                    parameters.putDouble(key, (Double) value);
                } else if (value != null) {
                    parameters.putString(key, String.valueOf(value));
                }
            }
        }
        AppEventsLogger.newLogger(ctx).logEvent(eventName, parameters);
    }
}
