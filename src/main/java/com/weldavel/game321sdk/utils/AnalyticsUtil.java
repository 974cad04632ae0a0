/*
 * Reports analytics to the server given by NgamesUtil.getAnalyticsUrl: one method sends a device
 * profile, the other a caller-supplied batch of events. Both build a bean with the same header
 * fields (app key, Android ID, debug flag false, SDK name and version, current millisecond
 * timestamp), serialize it with Gson, URL-encode the JSON, append a sign field and post it.
 * Neither method keeps state, so they can be called in any order. Both callbacks are empty, so
 * responses and failures have no effect on the caller.
 */
package com.weldavel.game321sdk.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.weldavel.game321sdk.bean.AnalyticsEventData;
import com.weldavel.game321sdk.bean.AnalyticsInitData;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class AnalyticsUtil {

    //上传触发打点
    public static void sendAnalyticsInitData(Context ctx) {
        //创建日志类
        AnalyticsInitData analyticsInitData = new AnalyticsInitData();
        //封装数据
        analyticsInitData.setApp_key(NgamesUtil.getAppId(ctx));
        analyticsInitData.setDevice_id(DeviceUtils.getAndroidID(ctx));
        // The advertising ID is read from the cache under the key advertId, with an empty string
        // passed as the default.
        analyticsInitData.setIdfa(CacheUtil.getString(ctx, "advertId", ""));
        analyticsInitData.setIs_debug(false);
        analyticsInitData.setSdk_name("sampleplay");
        analyticsInitData.setSdk_version("3.3.1");
        analyticsInitData.setTimestamp(System.currentTimeMillis());
        AnalyticsInitData.Metrics metrics = new AnalyticsInitData.Metrics();
        metrics.setApp_version(DeviceUtils.getVersionName(ctx));
        metrics.setCarrier(DeviceUtils.getCarrierName(ctx));
        metrics.setDevice(DeviceUtils.getDeviceName());
        metrics.setIsbroken(DeviceUtils.isDeviceRooted());
        // Only the country part of the locale is sent, so en_US gives US, and a locale with no
        // country gives an empty string.
        metrics.setLocale(DeviceUtils.getCurrentLocale(ctx).getCountry());
        metrics.setNetwork(DeviceUtils.getNetworkClass(ctx));
        metrics.setOs("android");
        metrics.setOs_version(DeviceUtils.getOsVersion());
        metrics.setResolution(DeviceUtils.getResolution(ctx));
        analyticsInitData.setMetrics(metrics);
        //获取日志内容
        Gson gson = new Gson();
        String data = gson.toJson(analyticsInitData);
        try {
            // The whole JSON is encoded as one value with no field name, so {"a":1} becomes
            // %7B%22a%22%3A1%7D. The sign field is appended after encoding so that its & and =
            // stay literal separators.
            data = URLEncoder.encode(data, "UTF-8");
            data = data + "&sign=YOUR_SIGN";
            com.weldavel.game321sdk.googlepay.HttpUtil.post(NgamesUtil.getAnalyticsUrl(ctx), data, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    //不作操作，即使不上传成功也不影响用户
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    //不作操作，即使不上传成功也不影响用户
                }
            });
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is supported on every Java platform, so this branch exists only for the
            // checked exception. If it ever ran, nothing would be posted.
            e.printStackTrace();
        }
    }

    //发送打点事件
    public static void sendAnalyticsEventData(Context ctx, List<AnalyticsEventData.EventData> eventDatas) {
        //创建打点事件类
        AnalyticsEventData analyticsEventData = new AnalyticsEventData();
        //封装日志数据
        analyticsEventData.setApp_key(NgamesUtil.getAppId(ctx));
        analyticsEventData.setDevice_id(DeviceUtils.getAndroidID(ctx));
        analyticsEventData.setIs_debug(false);
        analyticsEventData.setSdk_name("sampleplay");
        analyticsEventData.setSdk_version("3.3.1");
        analyticsEventData.setTimestamp(System.currentTimeMillis());
        //打点事件数据
        analyticsEventData.setEvents(eventDatas);
        Gson gson = new Gson();
        String data = gson.toJson(analyticsEventData);
        try {
            data = URLEncoder.encode(data, "UTF-8");
            data = data + "&sign=YOUR_SIGN";
            // The request has the same shape as the device profile upload. Both callbacks ignore
            // the outcome, so a failed upload is neither retried nor reported.
            com.weldavel.game321sdk.googlepay.HttpUtil.post(NgamesUtil.getAnalyticsUrl(ctx), data, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    //不作操作，即使不上传成功也不影响用户
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    //不作操作，即使不上传成功也不影响用户
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
