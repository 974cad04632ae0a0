// Stand-in for the Facebook SDK's app event logger (analytics service, not reached here): logs each event it is given.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    private final String packageName;

    private AppEventsLogger(Context context) {
        this.packageName = context != null ? context.getPackageName() : null;
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    public static void activateApp(Application application) {
        if (application == null) {
            throw new IllegalArgumentException("application must not be null");
        }
        Log.i(TAG, "activateApp " + application.getPackageName()
                + " autoLogAppEvents=" + FacebookSdk.getAutoLogAppEventsEnabled());
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        // Only written to the Android log, where the real logger queues the event and sends it to
        // Facebook.
        Log.i(TAG, "logEvent " + eventName + " " + format(parameters) + " (" + packageName + ")");
    }

    private static String format(Bundle bundle) {
        StringBuilder sb = new StringBuilder("{");
        if (bundle != null) {
            boolean first = true;
            for (String key : bundle.keySet()) {
                if (!first) {
                    sb.append(", ");
                }
                first = false;
                sb.append(key).append('=').append(bundle.get(key));
            }
        }
        return sb.append('}').toString();
    }
}
