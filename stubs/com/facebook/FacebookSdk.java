// Stand-in for the Facebook SDK's entry point: remembers the application context it is initialised with.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

    private static final String TAG = "FacebookSdk";

    private static volatile Context applicationContext;
    private static volatile boolean autoLogAppEventsEnabled;

    public static synchronized void sdkInitialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        // Only keeps the application context and logs it, where the real SDK also sets itself up,
        // for instance by reading the app id from the manifest.
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Log.i(TAG, "sdkInitialize " + applicationContext.getPackageName());
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }

    /**
     * Like the real SDK, asking before sdkInitialize is an error.
     */
    public static Context getApplicationContext() {
        Context context = applicationContext;
        if (context == null) {
            throw new FacebookException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
        }
        return context;
    }

    public static boolean getAutoLogAppEventsEnabled() {
        return autoLogAppEventsEnabled;
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEventsEnabled = enabled;
        Log.i(TAG, "setAutoLogAppEventsEnabled " + enabled);
    }
}
