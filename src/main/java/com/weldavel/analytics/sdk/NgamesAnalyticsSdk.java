/*
 * Sends analytics to AppsFlyer, Facebook app events, Firebase and the game analytics helpers. The
 * static init must run once from the Application. It turns logging on or off, starts the Facebook
 * SDK and sets up AppsFlyer with a conversion listener that passes install attribution data to
 * GameAnalyticsUtil. It then sends the init data and sets isSdkInited. getInstance builds the
 * single instance from an Activity; building it asks for storage permission, creates a Facebook
 * logger and fetches the Google advertising id in the background, caching it under "advertId". The
 * instance methods then pass events, purchases, Firebase events, the user id and activity results
 * to the helper classes, which share the static userId.
 */
package com.weldavel.analytics.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.weldavel.analytics.appsflyer.AppsFlyerUtil;
import com.weldavel.analytics.facebook.FacebookAnalyticsUtil;
import com.weldavel.game321sdk.utils.CacheUtil;
import com.weldavel.analytics.utils.LogUtil;
import com.weldavel.game321sdk.utils.NgamesUtil;
import com.weldavel.analytics.utils.StringUtil;
import com.weldavel.common.facebook.CallbackManagerFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class NgamesAnalyticsSdk {

    private static final String TAG = "NgamesAnalysisSdk";

    /**
     * Shared by the whole process: init loads it from the "CURRENT_USER_ID" cache entry, sets it
     * to "" again at the end of init, and setUserId replaces it.
     */
    public static String userId = "";

    private static volatile NgamesAnalyticsSdk ngamesAnalysisSdk;

    private FirebaseAnalytics mFirebaseAnalytics;

    private CallbackManager mCallBackManager;

    private Activity mActivity;

    private Context mContext;

    /**
     * Set true only as the last step of init; the constructor checks it but only logs when it is
     * false.
     */
    private static boolean isSdkInited = false;

    /**
     * Copies the isDebug flag passed to init.
     */
    public static boolean isAnalyticsDebug = false;

    /**
     * 在Application中初始化SDK
     *
     * @param application
     */
    public static void init(final Application application, boolean isDebug) {
        // The application context is used throughout, so init can run before any Activity exists.
        Context context = application.getApplicationContext();
        // set log output statement
        LogUtil.LOG = isDebug;
        // Facebook SDK init
        FacebookSdk.sdkInitialize(context);
        FacebookSdk.setAutoLogAppEventsEnabled(true);
        AppEventsLogger.activateApp(application);
        // AppsFlyer backend appsKey
        final String appsflyerKey = NgamesUtil.getAppsflyerKey(context);
        // Held in a final local so the conversion listener can still pass it along when
        // attribution data arrives later.
        final String currencyCode = NgamesUtil.getCurrencyCode(context);
        LogUtil.d(TAG, "appsflyer : " + appsflyerKey);
        LogUtil.d(TAG, "currencyCode : " + currencyCode);
        // 用户登录成功后的id
        userId = CacheUtil.getString(application.getApplicationContext(), "CURRENT_USER_ID", "");
        LogUtil.d(TAG, "userId : " + userId);
        // 数据返回接口
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> map) {
                // Attribution data goes to GameAnalyticsUtil with the currency code read at init,
                // and each entry is then logged.
                GameAnalyticsUtil.sendAnalyticsAFData(application.getApplicationContext(), map, currencyCode);

                for (String attrName : map.keySet()) {
                    LogUtil.d("AppsFlyer_4.8.14", "attribute: " + attrName + " = " + map.get(attrName));
                }
            }

            @Override
            public void onInstallConversionFailure(String errorString) {
                LogUtil.d("AppsFlyer_4.8.14", "error getting conversion data: " + errorString);
            }

            // App-open attribution data is received but not used.
            @Override
            public void onAppOpenAttribution(Map<String, String> map) {
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                LogUtil.d("AppsFlyer_4.8.14", "error onAttributionFailure : " + errorMessage);
            }
        };
        // AppsFlyer sdk init
        AppsFlyerLib.getInstance().init(appsflyerKey, conversionListener, FacebookSdk.getApplicationContext());
        // set uninstall tracking
        String SenderId = NgamesUtil.getGoogleSenderId(context);
        LogUtil.d(TAG, "SenderId : " + SenderId);
        // Uninstall tracking and debug logging are set between the AppsFlyer init and
        // startTracking, and startTracking uses the same key as the init.
        AppsFlyerLib.getInstance().enableUninstallTracking(SenderId);
        //set debug log
        AppsFlyerLib.getInstance().setDebugLog(isDebug);
        // track Start
        AppsFlyerLib.getInstance().startTracking(application, appsflyerKey);
        // gameAnalytics init
        GameAnalyticsUtil.sendAnalyticsInitData(context, currencyCode, isDebug);
        // set analytics debug
        isAnalyticsDebug = isDebug;
        userId = "";
        // Set last, so the constructor's check passes only after every SDK call above has run.
        isSdkInited = true;
    }

    /**
     * Lazy singleton with double-checked locking on a volatile field. Only the first caller's
     * activity is used; activities passed later are ignored.
     */
    public static NgamesAnalyticsSdk getInstance(final Activity activity) {
        if (ngamesAnalysisSdk == null) {
            synchronized (NgamesAnalyticsSdk.class) {
                if (ngamesAnalysisSdk == null) {
                    ngamesAnalysisSdk = new NgamesAnalyticsSdk(activity);
                }
            }
        }
        return ngamesAnalysisSdk;
    }

    // 权限标志
    private final int MY_PERMISSIONS_REQUEST = 4001;

    /**
     * Collects the Firebase instance and the shared Facebook CallbackManager before initialize
     * runs; the activity serves only for these setup calls.
     */
    private NgamesAnalyticsSdk(final Activity activity) {
        // Calling getInstance before init does not stop construction; the SDKs that init starts
        // are then simply not set up.
        if (!isSdkInited) {
            LogUtil.d(TAG, "必须先在Application中初始化SDK");
        }
        mActivity = activity;
        // The application context is kept for every later call, so the instance does not depend on
        // the activity staying alive.
        mContext = activity.getApplicationContext();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        // facebook callback management
        mCallBackManager = CallbackManagerFactory.getInstance();
        // initialize needs mActivity for the permission check, so it must run before the field is
        // cleared below.
        initialize();
        // The permission request was the activity's last use, so the singleton lets it go.
        mActivity = null;
    }

    /**
     * 初始化
     */
    private void initialize() {
        // 请求权限
        requestPermissions();
        // 定义facebook事件对象
        logger = AppEventsLogger.newLogger(mContext);
        // 获取GoogleAdvertId
        getAdvertId();
    }

    /**
     * Facebook event logger built from the application context during initialize.
     */
    AppEventsLogger logger;

    /**
     * 获取Google广告id
     */
    private void getAdvertId() {

        // The lookup runs at most once per cached value: a cached "abc" returns here, while a
        // missing or "" entry starts GetAdvertIdTask.
        if (!StringUtil.isEmpty(CacheUtil.getString(mContext, "advertId", ""))) {
            return;
        }

        (new GetAdvertIdTask()).execute();
    }

    /**
     * 请求权限
     */
    private void requestPermissions() {
        // The request is made only when the permission is not yet granted; the answer goes to that
        // activity under request code 4001.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST);
        }
    }

    /**
     * An inner class, so onPostExecute can reach the outer instance's mContext.
     */
    class GetAdvertIdTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // Any of the three Play Services failures below leaves adInfo null; the failures are
            // printed, not thrown.
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(FacebookSdk.getApplicationContext());
            } catch (GooglePlayServicesNotAvailableException e) {
                // Google Play Services is not available entirely.
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                // Encountered a recoverable error connecting to Google Play Services.
                e.printStackTrace();
            } catch (IOException e) {
                // Unrecoverable error connecting to Google Play Services (e.g.,
                // the old version of the service doesn't support getting AdvertisingId).
                e.printStackTrace();
            }

            // When adInfo is null, getId throws a NullPointerException that is caught below, so
            // the task then returns null.
            String advertId = null;
            try {
                advertId = adInfo.getId();
            } catch (NullPointerException e) {
                // null pointer when Google Play Services is not available.
                e.printStackTrace();
            }

            return advertId;
        }

        /**
         * Runs on the main thread after doInBackground and stores whatever came back, null
         * included, under "advertId".
         */
        @Override
        protected void onPostExecute(String advertId) {
            // 缓存广告id
            CacheUtil.saveString(mContext, "advertId", advertId);
        }
    }

    /**
     * 用户行为事件
     *
     * @param eventName 事件名称
     * @param values    参数
     */
    public void recordEvent(String eventName, HashMap values) {
        // appflyer
        AppsFlyerUtil.sendAnalytics(mContext, eventName, values);
        // facebook
        FacebookAnalyticsUtil.sendAppEvents(mContext, eventName, values);
        // game analytics
        GameAnalyticsUtil.sendGameEvent(mContext, eventName, values);
    }

    /**
     * 应用内购行为
     *
     * @param itemId
     * @param itemType
     * @param revenue
     * @param currencyCode
     */
    public void recordPurchaseEvent(String itemId, String itemType, float revenue, String currencyCode, String serverID) {

        LogUtil.d(TAG, "recordPurchaseEvent");
        LogUtil.d(TAG, "itemId : " + itemId + "; itemType" + itemType + "; revenue" + revenue + "; currencyCode" + currencyCode + "; serverID" + serverID);

        // appflyer
        AppsFlyerUtil.sendPurchaseEvent(mContext, itemId, itemType, revenue, currencyCode);
        // game analytics
        GameAnalyticsUtil.sendPurchaseEvent(mContext, itemId, itemType, revenue, currencyCode, serverID);
    }

    /**
     * 维度统计
     *
     * @param eventName
     * @param values
     */
    public void recordGAEvent(String eventName, Map<String, String> values) {
        // A null or empty map still logs the event, with an empty Bundle; otherwise each entry
        // becomes a string parameter.
        Bundle bundle = new Bundle();
        if ((values == null) || (values.size() == 0)) {
        } else {
            for (String key : values.keySet()) {
                bundle.putString(key, values.get(key));
            }
        }
        // Uses the Firebase instance bound in the constructor.
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * 设置用户唯一ID
     *
     * @param userid
     */
    public void setUserId(String userid) {
        // Updates the static userId shared with init and passes the same id to AppsFlyerUtil.
        userId = userid;
        // afsdk
        AppsFlyerUtil.setCustomerUserId(userid);
    }

    /**
     * 来源于第三方调用
     * 返回到当前activity生命周期中
     *
     * @param requestCode
     * @param resultCode
     * @param data
     * @return
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The shared CallbackManager returns true only if one of its registered callbacks handled
        // this request code.
        return mCallBackManager.onActivityResult(requestCode, resultCode, data);
    }

}
