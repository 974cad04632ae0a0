package com.weldavel.game321sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.weldavel.analytics.utils.LogUtil;
import com.weldavel.analytics.utils.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The SDK's settings, read from the manifest's meta-data on each call, and a few helpers for
 * requests to the account API.
 */
public class NgamesUtil {

    private static final String TAG = "NgamesUtil";

    private static final String KEY_APP_ID = "com.weldavel.APP_ID";
    private static final String KEY_GOOGLE_SERVER_CLIENT_ID = "com.weldavel.GOOGLE_SERVER_CLIENT_ID";
    private static final String KEY_DISCORD = "com.weldavel.DISCORD";
    private static final String KEY_APPSFLYER_KEY = "com.weldavel.APPSFLYER_KEY";
    private static final String KEY_CURRENCY_CODE = "com.weldavel.CURRENCY_CODE";
    private static final String KEY_GOOGLE_SENDER_ID = "com.weldavel.GOOGLE_SENDER_ID";
    private static final String KEY_SUPPORT_URL = "com.weldavel.SUPPORT_URL";
    private static final String KEY_API_URL = "com.weldavel.API_URL";
    private static final String KEY_ORDER_URL = "com.weldavel.ORDER_URL";
    private static final String KEY_PAY_URL = "com.weldavel.PAY_URL";
    private static final String KEY_ERROR_URL = "com.weldavel.ERROR_URL";
    private static final String KEY_ANALYTICS_URL = "com.weldavel.ANALYTICS_URL";

    private static final Pattern USER_NAME_PATTERN = Pattern.compile("^[A-Za-z0-9_]+$");

    /**
     * The application context of the last settings read, for the callers that have no context.
     */
    private static Context sAppContext;

    /**
     * A meta-data value as text ("" when absent). aapt stores numbers as Integer, so the value is
     * read as an Object.
     */
    @SuppressWarnings("deprecation")
    private static String getMetaData(Context ctx, String key) {
        if (ctx == null) {
            return "";
        }
        Context appContext = ctx.getApplicationContext();
        sAppContext = appContext != null ? appContext : ctx;
        try {
            ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null) {
                return "";
            }
            Object value = metaData.get(key);
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "meta-data " + key, e);
            return "";
        }
    }

    public static String getAppId(Context ctx) {
        return getMetaData(ctx, KEY_APP_ID);
    }

    public static String getGoogleServerClientId(Context ctx) {
        return getMetaData(ctx, KEY_GOOGLE_SERVER_CLIENT_ID);
    }

    public static String getNgamesDiscord(Context ctx) {
        return getMetaData(ctx, KEY_DISCORD);
    }

    public static String getAppsflyerKey(Context ctx) {
        return getMetaData(ctx, KEY_APPSFLYER_KEY);
    }

    public static String getCurrencyCode(Context ctx) {
        return getMetaData(ctx, KEY_CURRENCY_CODE);
    }

    public static String getGoogleSenderId(Context ctx) {
        return getMetaData(ctx, KEY_GOOGLE_SENDER_ID);
    }

    public static String getSupportUrl(Context ctx) {
        return getMetaData(ctx, KEY_SUPPORT_URL);
    }

    /**
     * The account API base (ending with "/") followed by the method name.
     */
    public static String getMethodUrl(Context ctx, String method) {
        return getMetaData(ctx, KEY_API_URL) + method;
    }

    /**
     * The order-submit origin, no path.
     */
    public static String getOrderUrl(Context ctx) {
        return getMetaData(ctx, KEY_ORDER_URL);
    }

    /**
     * The payment-verify origin, no path.
     */
    public static String getPayUrl(Context ctx) {
        return getMetaData(ctx, KEY_PAY_URL);
    }

    /**
     * The error-report address, read with the context of the last settings read; null before
     * any.
     */
    public static String getErrorUrl() {
        if (sAppContext == null) {
            return null;
        }
        return getMetaData(sAppContext, KEY_ERROR_URL);
    }

    public static String getAnalyticsUrl(Context ctx) {
        return getMetaData(ctx, KEY_ANALYTICS_URL);
    }

    /**
     * The form body of an account API request: the given parameters plus appid and lang, each
     * key and value URL-encoded (a null value is sent empty).
     */
    public static String getRequestParams(Context ctx, Map<String, String> params) {
        Map<String, String> all = new LinkedHashMap<String, String>();
        if (params != null) {
            all.putAll(params);
        }
        all.put("appid", getAppId(ctx));
        all.put("lang", getLang(ctx));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : all.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return sb.toString();
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The device id from the phone service where the app may read it, else ANDROID_ID ("" when
     * neither is known).
     */
    @SuppressWarnings("deprecation")
    public static String getIMEI(Context ctx) {
        String deviceId = null;
        if (ctx.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    deviceId = tm.getDeviceId();
                }
            } catch (SecurityException e) {
                // Newer systems refuse the device id to ordinary apps.
                LogUtil.d(TAG, "device id refused");
            } catch (RuntimeException e) {
                LogUtil.e(TAG, "device id", e);
            }
        }
        if (StringUtil.isEmpty(deviceId)) {
            deviceId = DeviceUtils.getAndroidID(ctx);
        }
        return deviceId;
    }

    /**
     * The saved language, else "en".
     */
    public static String getLang(Context ctx) {
        String lang = CacheUtil.getString(ctx, "LANG", "");
        return StringUtil.isEmpty(lang) ? "en" : lang;
    }

    /**
     * Opens the address in a browser.
     */
    public static void goWeb(Context ctx, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            ctx.startActivity(intent);
        } catch (RuntimeException e) {
            // No browser installed.
            LogUtil.e(TAG, "goWeb " + url, e);
        }
    }

    /**
     * Letters, digits and underscore only, at least one.
     */
    public static boolean isGame321UserName(String name) {
        return name != null && USER_NAME_PATTERN.matcher(name).matches();
    }
}
