package com.weldavel.analytics.sdk;

import android.content.Context;

import com.weldavel.game321sdk.bean.AnalyticsEventData;
import com.weldavel.game321sdk.utils.AnalyticsUtil;
import com.weldavel.game321sdk.utils.DateTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's own analytics log: the start-up record and single events, uploaded through
 * AnalyticsUtil.
 */
public class GameAnalyticsUtil {

    /**
     * Sends the start-up record. AnalyticsUtil fills it from the device and the settings, so the
     * currency code and the debug flag are not part of it.
     */
    public static void sendAnalyticsInitData(Context ctx, String currencyCode, boolean isDebug) {
        AnalyticsUtil.sendAnalyticsInitData(ctx);
    }

    /**
     * Sends one event with the given values.
     */
    @SuppressWarnings("unchecked")
    public static void sendGameEvent(Context ctx, String eventName, HashMap values) {
        Map<String, Object> eventValues = new HashMap<String, Object>();
        if (values != null) {
            eventValues.putAll(values);
        }
        sendEvent(ctx, eventName, eventValues);
    }

    /**
     * Sends a purchase event: item, item type, revenue, currency and server.
     */
    public static void sendPurchaseEvent(Context ctx, String itemId, String itemType, float revenue, String currencyCode, String serverID) {
        Map<String, Object> eventValues = new HashMap<String, Object>();
        eventValues.put("item_id", itemId);
        eventValues.put("item_type", itemType);
        eventValues.put("revenue", revenue);
        eventValues.put("currency_code", currencyCode);
        eventValues.put("server_id", serverID);
        sendEvent(ctx, "purchase", eventValues);
    }

    /**
     * Sends the install attribution the AppsFlyer SDK reported, with the currency code.
     */
    public static void sendAnalyticsAFData(Context ctx, Map<String, String> installData, String currencyCode) {
        Map<String, Object> eventValues = new HashMap<String, Object>();
        if (installData != null) {
            eventValues.putAll(installData);
        }
        eventValues.put("currency_code", currencyCode);
        sendEvent(ctx, "install", eventValues);
    }

    private static void sendEvent(Context ctx, String eventName, Map<String, Object> eventValues) {
        AnalyticsEventData.EventData eventData = new AnalyticsEventData.EventData();
        eventData.setName(eventName);
        eventData.setValues(eventValues);
        eventData.setTime(DateTools.getCurrentTime());
        List<AnalyticsEventData.EventData> eventDatas = new ArrayList<AnalyticsEventData.EventData>();
        eventDatas.add(eventData);
        AnalyticsUtil.sendAnalyticsEventData(ctx, eventDatas);
    }
}
