// Stand-in for Firebase Analytics (analytics service, not reached here): logs each event it is given.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static volatile FirebaseAnalytics instance;

    private final String packageName;

    private FirebaseAnalytics(Context context) {
        this.packageName = context.getPackageName();
    }

    public static FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            synchronized (FirebaseAnalytics.class) {
                if (instance == null) {
                    instance = new FirebaseAnalytics(context.getApplicationContext() != null ? context.getApplicationContext() : context);
                }
            }
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder sb = new StringBuilder("{");
        if (params != null) {
            boolean first = true;
            for (String key : params.keySet()) {
                if (!first) {
                    sb.append(", ");
                }
                first = false;
                sb.append(key).append('=').append(params.get(key));
            }
        }
        sb.append('}');
        // Unlike Firebase, which uploads events and drops invalid names (too long, reserved
        // prefixes), this only writes every event to logcat.
        Log.i(TAG, "logEvent " + name + " " + sb + " (" + packageName + ")");
    }
}
