// Stand-in for AppsFlyer's tracking library (attribution service, not reached here): logs what it is given and reports an organic install once.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyer";

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private String customerUserId;
    private boolean installReported;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public synchronized AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        this.devKey = key;
        this.conversionListener = listener;
        Log.i(TAG, "init key=" + key + " listener=" + (listener != null) + " package=" + (context != null ? context.getPackageName() : null));
        return this;
    }

    public void enableUninstallTracking(String senderId) {
        Log.i(TAG, "enableUninstallTracking senderId=" + senderId);
    }

    public void setDebugLog(boolean shouldEnable) {
        Log.i(TAG, "setDebugLog " + shouldEnable);
    }

    /**
     * The first call in a process reports one organic install to the conversion listener given to
     * init, later on the main thread (as the attribution would arrive after the launch); later
     * calls report nothing.
     */
    public void startTracking(Application application, String key) {
        final AppsFlyerConversionListener listener;
        synchronized (this) {
            if (key != null && key.length() > 0) {
                devKey = key;
            }
            Log.i(TAG, "startTracking key=" + devKey + " package=" + (application != null ? application.getPackageName() : null));
            if (installReported) {
                return;
            }
            installReported = true;
            listener = conversionListener;
        }
        if (listener == null) {
            return;
        }
        // Every first call reports an organic install with fixed values, where the real library
        // fetches the install's attribution from its servers and can report a non-organic one.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        final Map<String, String> conversionData = new HashMap<String, String>();
        conversionData.put("af_status", "Organic");
        conversionData.put("is_first_launch", "true");
        conversionData.put("install_time", format.format(new Date()));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "onInstallConversionDataLoaded " + conversionData);
                listener.onInstallConversionDataLoaded(conversionData);
            }
        });
    }

    /**
     * Only writes the event to the Android log; the real library sends it to its servers.
     */
    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "trackEvent " + eventName + " " + eventValues + " customerUserId=" + getCustomerUserId());
    }

    public synchronized void setCustomerUserId(String id) {
        customerUserId = id;
        Log.i(TAG, "setCustomerUserId " + id);
    }

    private synchronized String getCustomerUserId() {
        return customerUserId;
    }
}
