/*
 * Checks the analytics side of appStartup with ModuleType AT_NGames: which SDKs are set up and
 * where recorded events go. Each test reads the SDKs' log lines by tag and finds the JSON entries
 * the test server received. It matches those entries to this device by the ANDROID_ID that
 * GameTestBase draws at random for each test.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.appsflyer.AppsFlyerLib;
import com.weldavel.analytics.sdk.NgamesAnalyticsSdk;
import com.weldavel.game321sdk.utils.CacheUtil;
import com.weldavel.game321sdk.utils.NgamesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AnalyticsTest extends GameTestBase {

    @Test
    public void appStartupInitsTheSdksAndPostsInitDataAndTheOrganicInstall() throws Exception {
        // The AppsFlyer instance keeps its fields between tests, and GameTestBase does not reset
        // it. Clearing this flag comes before a fresh install post is expected.
        setField(AppsFlyerLib.getInstance(), "installReported", false);
        call("appStartup", "{\"ModuleType\":\"AT_NGames\"}");
        // field() searches superclasses too, so the SDK is found wherever the module class
        // declares it.
        assertSame(NgamesAnalyticsSdk.getInstance(activity), field(module(), "mAnalyticsSdk"));
        assertTrue(logs("FacebookSdk").contains("sdkInitialize org.telratro.TokyoGhoul"));
        List<String> appsFlyer = logs("AppsFlyer");
        String key = NgamesUtil.getAppsflyerKey(activity);
        assertTrue(appsFlyer.contains("init key=" + key + " listener=true package=org.telratro.TokyoGhoul"));
        assertTrue(appsFlyer.contains("enableUninstallTracking senderId=" + NgamesUtil.getGoogleSenderId(activity)));
        assertTrue(appsFlyer.contains("startTracking key=" + key + " package=org.telratro.TokyoGhoul"));

        // null selects the init entry, the one carrying metrics rather than events.
        JSONObject init = posted(null);
        assertEquals("1085", init.getString("app_key"));
        assertEquals("android", init.getJSONObject("metrics").getString("os"));
        JSONObject install = posted("install").getJSONObject("values");
        assertEquals("Organic", install.getString("af_status"));
        assertEquals("USD", install.getString("currency_code"));
        // appStartup also caches the advertising id under advertId.
        assertFalse("the advertising id is cached", CacheUtil.getString(activity, "advertId", "").isEmpty());
    }

    @Test
    public void recordEventReachesAppsFlyerFacebookAndTheLog() throws Exception {
        HashMap<String, Object> values = new HashMap<>();
        values.put("level", 5);
        sdk().recordEvent("level_up", values);
        // The joined list text is searched because the AppsFlyer line carries more after the map,
        // hence the trailing space.
        assertTrue(logs("AppsFlyer").toString().contains("trackEvent level_up {level=5} "));
        assertTrue(logs("AppEventsLogger").contains("logEvent level_up {level=5} (org.telratro.TokyoGhoul)"));
        assertEquals(5, posted("level_up").getJSONObject("values").getInt("level"));
    }

    @Test
    public void recordPurchaseEventReachesAppsFlyerAndTheLog() throws Exception {
        sdk().recordPurchaseEvent("gem100", "gems", 0.99f, "USD", "12");
        String tracked = logs("AppsFlyer").toString();
        assertTrue(tracked, tracked.contains("trackEvent af_purchase {"));
        // HashMap order is not fixed, so each key=value pair is checked on its own rather than the
        // whole map text.
        for (String part : new String[] {"af_content_id=gem100", "af_content_type=gems", "af_revenue=0.99", "af_currency=USD"}) {
            assertTrue(part, tracked.contains(part));
        }
        JSONObject values = posted("purchase").getJSONObject("values");
        assertEquals("gem100", values.getString("item_id"));
        assertEquals("gems", values.getString("item_type"));
        // The price is passed as the float 0.99f, so it is compared with a 0.001 tolerance.
        assertEquals(0.99, values.getDouble("revenue"), 0.001);
        assertEquals("USD", values.getString("currency_code"));
        assertEquals("12", values.getString("server_id"));
    }

    @Test
    public void recordGAEventLogsToFirebase() throws Exception {
        sdk().recordGAEvent("stage_clear", Collections.singletonMap("stage", "3"));
        sdk().recordGAEvent("opened", null);
        // A null map is logged as {}, and the two events keep their call order.
        assertEquals(List.of("logEvent stage_clear {stage=3} (org.telratro.TokyoGhoul)",
                "logEvent opened {} (org.telratro.TokyoGhoul)"), logs("FirebaseAnalytics"));
    }

    @Test
    public void setUserIdSetsTheAppsFlyerCustomerId() throws Exception {
        sdk().setUserId("100001");
        assertTrue(logs("AppsFlyer").contains("setCustomerUserId 100001"));
        // The id is also kept in a static field of NgamesAnalyticsSdk.
        assertEquals("100001", NgamesAnalyticsSdk.userId);
    }

    /**
     * Each test starts with no module, so appStartup runs first and the SDK is then read from the
     * module's field.
     */
    private NgamesAnalyticsSdk sdk() throws Exception {
        call("appStartup", "{\"ModuleType\":\"AT_NGames\"}");
        return (NgamesAnalyticsSdk) field(module(), "mAnalyticsSdk");
    }

    /** The entry this device posted to the analytics log: the init data (null) or the event's first record. */
    private JSONObject posted(String event) throws Exception {
        // Entries from earlier tests stay on the shared server; the random ANDROID_ID of this test
        // tells them apart.
        String device = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Posting is asynchronous, so the log is scanned up to 20 times with settle() between
        // passes before the test fails.
        for (int tries = 0; tries < 20; tries++) {
            for (String entry : server.getAnalyticsLog()) {
                JSONObject json = new JSONObject(entry);
                if (!device.equals(json.optString("device_id"))) {
                    continue;
                }
                if (event == null && json.has("metrics")) {
                    return json;
                }
                // Only the first record of an entry's events array is compared.
                if (event != null && json.has("events") && event.equals(json.getJSONArray("events").getJSONObject(0).getString("name"))) {
                    return json.getJSONArray("events").getJSONObject(0);
                }
            }
            settle();
        }
        // This line always fails with the message, so the return after it is never reached.
        assertNotNull("nothing posted for " + event, null);
        return null;
    }

    /**
     * Messages logged under the tag, in the order they were logged.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
