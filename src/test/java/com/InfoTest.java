/*
 * Drives NtModule's info, share, invite, device and dialog calls through GameTestBase.call. Checks
 * land on the replies Unity receives, the log lines of the push and Facebook SDKs, the requests
 * the test server saw and the fields of the module's SDK object. Facebook screens are never run: a
 * test takes the intent the activity started for a result, feeds a result back with receiveResult,
 * then lets the asynchronous reply arrive with settle(). Device values come from Robolectric
 * shadows set before each call.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.facebook.FacebookActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.telratro.TokyoGhoul.GameActivity;

public class InfoTest extends GameTestBase {

    /**
     * A full PlayerLogin payload: role7 becomes the push alias and ServerID 12 the tag svr_12.
     */
    private static final String LOGIN = "{\"Type\":\"PlayerLogin\",\"UUID\":\"role7\",\"Name\":\"Kaneki\",\"ServerID\":\"12\",\"ServerName\":\"S12\"}";

    @Test
    public void playerLoginSetsRoleShowsMenuTagsPushAndRefreshesInviteCount() throws Exception {
        startNGamesAsGuest();
        // Inviting first puts two recipients on the server for this player.
        invite(Activity.RESULT_OK, "f1", "f2");
        // The local count is zeroed, so the 2 returned below can only come from the server.
        setField(module(), "mInviteNum", 0);
        call("infoUpdate", LOGIN);
        Object sdk = field(module(), "mSdk");
        assertEquals("12", field(sdk, "sid"));
        assertEquals("Kaneki", field(sdk, "roleName"));
        assertTrue(((Dialog) field(sdk, "myFloatDialog")).isShowing());
        assertEquals(Arrays.asList("setAlias sequence=9898 alias=role7", "setTags sequence=9898 tags=[svr_12]"), logs("JPush"));
        assertEquals("the count comes back from the server", 2, call("infoGetInviteNum"));

        call("infoUpdate", "{\"Type\":\"PlayerLogin\",\"UUID\":\"role8\",\"ServerID\":\"3\"}");
        // The second login lacks Name. The JSON error is logged under the Unity tag and no JPush
        // call follows, so the count stays at 2.
        assertEquals("a missing key is only logged", 2, logs("JPush").size());
        assertTrue(logs("Unity").contains("No value for Name"));
    }

    @Test
    public void internalModuleSetsAliasAndTagOnPlayerLogin() throws Exception {
        call("appStartup", "{\"ModuleType\":\"AT_Internal\"}");
        call("infoUpdate", "{\"Type\":\"PlayerLogin\",\"UUID\":\"role7\",\"ServerID\":\"12\"}");
        // Without ServerID neither alias nor tag is sent for role8.
        call("infoUpdate", "{\"Type\":\"PlayerLogin\",\"UUID\":\"role8\"}");
        assertEquals(Arrays.asList("setAlias sequence=9898 alias=role7", "setTags sequence=9898 tags=[svr_12]"), logs("JPush"));
        assertTrue(logs("Unity").contains("No value for ServerID"));
    }

    @Test
    public void shareLinkAnswersFromTheShareResult() throws Exception {
        call("appStartup", "{\"ModuleType\":\"AT_NGames\"}");
        call("infoShareLink", "My title", "desc", "https://game.example/a", "pic.png");
        // The started intent carries the link and the title as the quote.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("https://game.example/a", started.getStringExtra(FacebookActivity.EXTRA_CONTENT_URL));
        assertEquals("My title", started.getStringExtra(FacebookActivity.EXTRA_QUOTE));
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_POST_ID, "p1"));
        settle();
        share(Activity.RESULT_CANCELED, null);
        share(Activity.RESULT_CANCELED, new Intent().putExtra(FacebookActivity.EXTRA_ERROR, "bad"));
        // Three outcomes, in order: OK with a post id answers an empty Error, cancel with no data
        // answers Cancel, and cancel carrying an error extra answers Error.
        assertEquals(Arrays.asList("{\"Error\":\"\"}", "{\"Error\":\"Cancel\"}", "{\"Error\":\"Error\"}"), replies("_OnShareLink"));
    }

    @Test
    public void inviteStoresRecipientsAndAnswersNumAndIds() throws Exception {
        startNGamesAsGuest();
        invite(Activity.RESULT_OK, "f1", "f2");
        assertTrue(server.getRequests().toString().contains("/api/fbinvite ntoken="));
        // Recipient ids are comma-joined and URL-encoded as %2C in the form body.
        assertTrue(server.getRequests().toString().contains("tofbid=f1%2Cf2"));
        assertEquals("{\"Error\":\"\",\"Num\":2,\"UserIds\":[\"f1\",\"f2\"]}", replies("_OnInvite").get(0));
        assertEquals(2, call("infoGetInviteNum"));
    }

    @Test
    public void inviteFailuresAnswerAnError() throws Exception {
        call("appStartup", "{\"ModuleType\":\"AT_NGames\"}");
        // No player yet: the server refuses the list, and Unity still hears back.
        invite(Activity.RESULT_OK, "f1");
        // A cancelled invite.
        invite(Activity.RESULT_CANCELED);
        // An OK result that carries an error extra still counts as Error.
        shadowOf(activity).receiveResult(startInvite(), Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_ERROR, "bad"));
        settle();
        // Points the API at port 1 on localhost, where nothing listens, so the last invite's
        // request fails.
        setting("com.weldavel.API_URL", "http://127.0.0.1:1/");
        invite(Activity.RESULT_OK, "f1");
        // Each failure answers Num 0 and an empty UserIds list. The first one, refused because no
        // player is logged in, gives unknown error.
        assertEquals(Arrays.asList("{\"Error\":\"unknown error\",\"Num\":0,\"UserIds\":[]}",
                "{\"Error\":\"Cancel\",\"Num\":0,\"UserIds\":[]}", "{\"Error\":\"Error\",\"Num\":0,\"UserIds\":[]}",
                "{\"Error\":\"Server error\",\"Num\":0,\"UserIds\":[]}"), replies("_OnInvite"));
    }

    @Test
    public void fbEventReachesTheAppEventsLogger() throws Exception {
        call("appStartup", "{\"ModuleType\":\"AT_NGames\"}");
        call("infoFBEvent", "tutorial_done");
        assertTrue(logs("AppEventsLogger").contains("logEvent tutorial_done {} (org.telratro.TokyoGhoul)"));
    }

    @Test
    public void deviceInfoComesFromTheGameActivityAndThePackage() throws Exception {
        // Zeroing both fields makes the checked values come only from this test's broadcast and
        // Wi-Fi shadow.
        setStatic(NtModule.class, "mBatteryPercent", 0);
        setStatic(NtModule.class, "mWifiSignal", 0);
        Context app = RuntimeEnvironment.getApplication();
        // Sticky, so the next activity's receiver gets it on registering: 37 of 50 is 74 percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setRssi(-61);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        // A second activity is built after the shadows are set, so its onCreate and onResume read
        // them.
        Robolectric.buildActivity(GameActivity.class).setup();
        call("appStartup", "{\"ModuleType\":\"AT_NGames\"}");
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);

        assertEquals(74, call("infoGetBatteryPercent"));
        assertEquals(-61, call("infoGetSignal"));
        assertEquals("1.0", call("infoAppVersion"));
        assertEquals("org.telratro.TokyoGhoul", call("infoAppPackageName"));
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            // The expected value is the first /proc/meminfo line's kB figure divided by 1024, so
            // 2097152 kB gives 2048.
            assertEquals(Long.parseLong(reader.readLine().split("\\s+")[1]) / 1024, call("getTotalMemory"));
        }
        // These three calls answer an empty string in this module.
        assertEquals("", call("infoAppID", "x"));
        assertEquals("", call("infoRegisterChannel"));
        assertEquals("", call("iapGetPayInfo"));
    }

    @Test
    public void networkTypeAndSignalFollowTheActiveNetwork() throws Exception {
        call("appStartup", "{\"ModuleType\":\"AT_NGames\"}");
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals("Wifi", call("infoNetworkType"));
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        // The mobile subtype picks the generation: EDGE is 2G, HSPA 3G and LTE 4G.
        assertEquals("2G", call("infoNetworkType"));
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA);
        assertEquals("3G", call("infoNetworkType"));
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("4G", call("infoNetworkType"));
        CellInfo lte = CellInfoLteBuilder.newBuilder()
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build()).build();
        shadowOf(telephony()).setAllCellInfo(Collections.singletonList(lte));
        // The cell signal needs the coarse location permission; without it the call answers 0 even
        // with an LTE cell at -95 RSRP.
        assertEquals("no location permission", 0, call("infoGetSignal"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(-95, call("infoGetSignal"));
        // With no active network the type is None and the signal 0.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("None", call("infoNetworkType"));
        assertEquals(0, call("infoGetSignal"));
    }

    @Test
    public void telecomOperatorByImsiPrefix() throws Exception {
        call("appStartup", "{\"ModuleType\":\"AT_NGames\"}");
        // Each IMSI is paired with the operator name expected for its prefix; the 310260 prefix
        // expects an empty string.
        String[][] cases = {{"460021234567890", "中国移动"}, {"460011234567890", "中国联通"},
                {"460031234567890", "中国电信"}, {"310260123456789", ""}};
        for (String[] c : cases) {
            shadowOf(telephony()).setSubscriberId(c[0]);
            assertEquals(c[0], c[1], call("infoTelecomOper"));
        }
        // Without READ_PHONE_STATE the reply is a fixed failure text rather than an exception.
        shadowOf(telephony()).setReadPhoneStatePermission(false);
        assertEquals("获取异常", call("infoTelecomOper"));
    }

    @Test
    public void exitAsksUnityAndDialogsShowOnTheGameActivity() throws Exception {
        call("appStartup", "{\"ModuleType\":\"AT_NGames\"}");
        call("appShowExit");
        // appShowExit only asks Unity, sending _OnNeedQuit with an empty payload.
        assertEquals(Collections.singletonList(""), replies("_OnNeedQuit"));
        // Called statically with no activity passed, yet the alert appears.
        NtModule.noNetAndExit();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("当前没有网络，确定退出游戏？", shadowOf(dialog).getMessage().toString());
        NtModule.showDialog("update.zip missing");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("update.zip missing", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void rotationDocksTheMenuAgainAndDestroyClosesIt() throws Exception {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        call("appStartup", "{\"ModuleType\":\"AT_NGames\"}");
        call("infoUpdate", LOGIN);
        Dialog menu = (Dialog) field(field(module(), "mSdk"), "myFloatDialog");
        WindowManager.LayoutParams lp = menu.getWindow().getAttributes();
        int y = lp.y;
        // Switching to landscape reaches NtModule.onConfigurationChanged through GameActivity, and
        // the menu's window y changes.
        RuntimeEnvironment.setQualifiers("+land");
        game.configurationChange();
        settle();
        assertNotEquals(y, menu.getWindow().getAttributes().y);
        // Destroying runs GameActivity.onDestroy, after which the menu is no longer showing.
        game.pause().stop().destroy();
        assertFalse(menu.isShowing());
    }

    private void startNGamesAsGuest() throws Exception {
        call("appStartup", "{\"ModuleType\":\"AT_NGames\"}");
        call("authLogin", "{\"Platform\":\"Guest\"}");
        // An empty Error in the last _OnLogin reply marks the guest login as done.
        assertEquals("", lastReply("_OnLogin").getString("Error"));
    }

    private Intent startInvite() throws Exception {
        call("infoInvite", "Join me", "Invite");
        // The invite screen's intent is returned so that a result can be fed back for it.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void invite(int resultCode, String... recipients) throws Exception {
        // The invite result: a request id and the recipient list, which is empty when no ids are
        // given.
        Intent result = new Intent().putExtra(FacebookActivity.EXTRA_REQUEST_ID, "r1")
                .putStringArrayListExtra(FacebookActivity.EXTRA_REQUEST_RECIPIENTS, new ArrayList<>(Arrays.asList(recipients)));
        shadowOf(activity).receiveResult(startInvite(), resultCode, result);
        settle();
    }

    private void share(int resultCode, Intent data) throws Exception {
        call("infoShareLink", "t", "d", "https://game.example/b", "");
        // Feeds the result straight back to the share screen just started, then waits for the
        // reply.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
        settle();
    }

    private void setNetwork(int type, int subtype) {
        // Replaces the active network with a connected one of the given type and subtype.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Messages logged under the tag, in the order they were logged.
     */
    private static ArrayList<String> logs(String tag) {
        ArrayList<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
