/*
 * Drives the SDK's screens under Robolectric the way a game would. Each test first logs in as a
 * guest through the module's call interface. It then reaches the floating menu, account
 * management, account switching, support and top-up screens through the SDK calls that launch
 * them. A screen started for a result is built from the exact intent its caller fired (open), and
 * its result is routed back with handBack, so the real onActivityResult chain runs. The sdk and
 * startedIntent fields carry state between these helpers within one test.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.weldavel.game321sdk.AccountManagementActivity;
import com.weldavel.game321sdk.R;
import com.weldavel.game321sdk.ReplaceAccountActivity;
import com.weldavel.game321sdk.SupportActivity;
import com.weldavel.game321sdk.bean.AccountResult;
import com.weldavel.game321sdk.floatmenu.MyFloatDialog;
import com.weldavel.game321sdk.googlepay.BillingCallback;
import com.weldavel.game321sdk.receiver.SwitchAccountReceiver;
import com.weldavel.game321sdk.sdk.NgamesSdk;
import com.weldavel.game321sdk.utils.CacheUtil;
import com.weldavel.game321sdk.utils.HttpUtil;
import com.weldavel.game321sdk.view.RechargeDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The SDK's screens, each opened from its real caller and used as a player would. */
public class ScreensTest extends GameTestBase {

    /**
     * A PlayerLogin info update for server 12. Its ServerID and Name reappear in the support URL,
     * with the name's space encoded as '+'.
     */
    private static final String PLAYER = "{\"Type\":\"PlayerLogin\",\"UUID\":\"r1\",\"Name\":\"Kaneki Ken\","
            + "\"ServerID\":\"12\",\"ServerName\":\"S12\"}";

    /**
     * Taken from the module's mSdk field by startAsGuest, so it is null until that has run.
     */
    private NgamesSdk sdk;
    /**
     * Overwritten by every open call, so a test copies it into a local before opening the next
     * screen; handBack needs the exact intent each caller started.
     */
    private Intent startedIntent;

    /** The SDK's switches are static and outlive a test. */
    @Before
    @After
    public void resetMenuStatics() {
        // Running this both before and after each test means a test's result does not depend on
        // what an earlier test in the same JVM left in these statics.
        NgamesSdk.isSupportSwitchAccount = true;
        NgamesSdk.popInitDirection = 0;
        NgamesSdk.popInitYPercentage = 0.66f;
    }

    /**
     * The position is set before infoUpdate, which is the call that shows the menu, so the menu
     * starts at the requested spot.
     */
    @Test
    public void menuSitsWhereSetOpensDocksFollowsRotationAndHides() throws Exception {
        startAsGuest();
        sdk.setPopPosition(1, 0.25f);
        call("infoUpdate", PLAYER);
        MyFloatDialog menu = (MyFloatDialog) field(sdk, "myFloatDialog");
        View decor = menu.getWindow().getDecorView();
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        assertTrue(menu.isShowing());
        // Direction 1 puts the menu against the right edge: x is the screen width minus the
        // window's own width.
        assertEquals(screen.widthPixels - decor.getWidth(), lp(menu).x);
        // The y percentage is applied to the screen height and truncated, so a height of 800 at
        // 0.25 gives 200.
        assertEquals((int) (screen.heightPixels * 0.25f), lp(menu).y);

        // A tap on the logo opens the menu, so the bind button exists only after this tap.
        tap(logo(menu));
        decor.findViewById(R.id.pop_management_menu_bind_btn).performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(54209, started.requestCode);
        assertEquals(AccountManagementActivity.class.getName(), started.intent.getComponent().getClassName());
        tap(decor.findViewById(R.id.iv_pop_menu_logo));
        // The lookup is made on the same decor view that held the button, so a null means the
        // expanded menu views were removed.
        assertNull("a tap on the menu's logo closes it", decor.findViewById(R.id.pop_management_menu_bind_btn));

        int y = lp(menu).y;
        int height = screen.heightPixels;
        // These coordinates are local to the logo. The finger moves 200 left and 100 down, so the
        // window follows by the same y delta and is then snapped to the nearer edge.
        touch(logo(menu), MotionEvent.ACTION_DOWN, 300, 130);
        touch(logo(menu), MotionEvent.ACTION_MOVE, 100, 230);
        touch(logo(menu), MotionEvent.ACTION_UP, 100, 230);
        assertEquals("dropped left of the middle, it docks left", 0, lp(menu).x);
        assertEquals(y + 100, lp(menu).y);

        // Switching to landscape and feeding the new configuration to the activity is what makes
        // the menu recompute its position.
        RuntimeEnvironment.setQualifiers("+land");
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        int turned = activity.getResources().getDisplayMetrics().heightPixels;
        assertNotEquals(height, turned);
        // y keeps its fraction of the height: with an old y of 300 on a height of 800 and a new
        // height of 480, the expected y is (int)(480 × 0.375) = 180.
        assertEquals("same share of the height", (int) (turned * ((y + 100f) / height)), lp(menu).y);
        assertEquals(0, lp(menu).x);

        tap(logo(menu));
        // Hide does not close the menu at once; it opens a confirmation dialog, and only its
        // positive button hides the menu.
        decor.findViewById(R.id.pop_menu_hide_btn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dismissal is posted to the main looper, so idle(0) runs the tasks already due before
        // the check.
        idle(0);
        assertFalse(menu.isShowing());
    }

    @Test
    public void accountManagementShowsGoogleBoundAndBindsFacebook() throws Exception {
        startAsGuest();
        String guestId = lastReply("_OnLogin").getString("OpenID");
        // Binds a Google account to the guest directly through the server, so the management
        // screen has a bound row to show.
        post("googleLogin_v3", "token=ann.google&ntoken=" + cache("GUEST_TOKEN"));
        sdk.accountManagement();
        AccountManagementActivity am = open(activity, AccountManagementActivity.class, 54209);
        assertEquals("ann.google", text(row(am, 0), R.id.item_account_hint));
        assertEquals(am.getString(R.string.management_account_facebook_hint), text(row(am, 1), R.id.item_account_hint));

        // The window count is taken first, so the tooltip is the window added at exactly this
        // index.
        int windows = windows().size();
        row(am, 0).performLongClick();
        // 400 ms lets the long press's posted tooltip appear. A further 3000 ms then passes its
        // close timeout.
        idle(400);
        assertEquals("ann.google", text(windows().get(windows), android.R.id.text1));
        idle(3000);
        assertEquals("the tooltip closes after its timeout", windows, windows().size());
        row(am, 1).performLongClick();
        idle(400);
        assertEquals("an unbound item has no tooltip", windows, windows().size());

        row(am, 1).performClick();
        IntentForResult login = shadowOf(am).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.REQUEST_CODE_LOGIN, login.requestCode);
        // Delivers a successful Facebook login result carrying a token and a user id, as the login
        // activity would return it.
        shadowOf(am).receiveResult(login.intent, Activity.RESULT_OK, new Intent()
                .putExtra(FacebookActivity.EXTRA_ACCESS_TOKEN, "fb-token").putExtra(FacebookActivity.EXTRA_USER_ID, "fb.ann"));
        settle();
        // On a successful bind, the management screen returns result 5321 with the updated account
        // and finishes. The account id stays the guest's, and the account type becomes 2.
        assertEquals(5321, shadowOf(am).getResultCode());
        AccountResult account = (AccountResult) shadowOf(am).getResultIntent().getSerializableExtra("LOGIN_USER");
        assertEquals(guestId, account.getData().getId());
        assertEquals("fb.ann", account.getData().getFbUserId());
        assertEquals(2, account.getAccountType());
        assertTrue(am.isFinishing());
    }

    @Test
    public void bindDialogsShowTheirChecksAndTheServersMessage() throws Exception {
        startAsGuest();
        // Registers hide01 with secret01 on the test server first. The later login with wrong01
        // and the later registration of hide01 then both fail on the server side.
        post("game321Sign_v2", "username=hide01&password=secret01");
        // All three login types are enabled, so the account list has the third row (position 2)
        // that opens the username/password dialog.
        sdk.setLoginSupport(true, true, true);
        sdk.accountManagement();
        AccountManagementActivity am = open(activity, AccountManagementActivity.class, 54209);
        row(am, 2).performClick();
        Dialog bind = ShadowDialog.getLatestDialog();
        bind.findViewById(R.id.right_button).performClick();
        // With both fields empty the dialog checks locally, shows a hint and sends nothing to the
        // server.
        assertEquals(am.getString(R.string.com_weldavel_account_null), text(bind.getWindow().getDecorView(), R.id.hint_text));
        fill(bind, R.id.input_account_edt, "hide01", R.id.input_password_edt, "wrong01");
        bind.findViewById(R.id.right_button).performClick();
        settle();
        // A server-side failure is shown as a toast carrying the server's own message.
        assertEquals("wrong username or password", ShadowToast.getTextOfLatestToast());

        row(am, 2).performClick();
        // The left button of the login dialog opens the registration dialog, which is why the
        // latest dialog is read again afterwards.
        ShadowDialog.getLatestDialog().findViewById(R.id.left_button).performClick();
        Dialog register = ShadowDialog.getLatestDialog();
        fill(register, R.id.input_account_edt, "hide01", R.id.input_password_edt, "secret02");
        fill(register, R.id.input_confirm_password_edt, "secret03", R.id.input_email_edt, "");
        register.findViewById(R.id.register_button).performClick();
        // A confirm password that differs from the password is caught locally, before any request.
        assertEquals(am.getString(R.string.com_weldavel_hint_input_confirm_password_fault),
                text(register.getWindow().getDecorView(), R.id.hint_text));
        fill(register, R.id.input_confirm_password_edt, "secret02", R.id.input_email_edt, "");
        register.findViewById(R.id.register_button).performClick();
        settle();
        assertEquals("username already exists", ShadowToast.getTextOfLatestToast());
        // After the duplicate-name failure, the registration dialog and the management screen both
        // stay open so the player can retry.
        assertTrue(register.isShowing());
        assertFalse(am.isFinishing());
    }

    @Test
    public void switchToAnotherGameAccountLogsUnityOutAndBroadcasts() throws Exception {
        startAsGuest();
        post("googleLogin_v3", "token=kim.google&ntoken=" + cache("GUEST_TOKEN"));
        // Creates a second game account and keeps its id. The switch to it is later checked
        // through the broadcast and the logout reply.
        String other = new JSONObject(post("game321Sign_v2", "username=touka02&password=secret02"))
                .getJSONObject("data").getString("id");
        sdk.setLoginSupport(true, true, true);
        sdk.accountManagement();
        AccountManagementActivity am = open(activity, AccountManagementActivity.class, 54209);
        // Saved before the next open overwrites startedIntent, because the final handBack to the
        // game activity needs this intent.
        Intent toManagement = startedIntent;
        am.findViewById(R.id.ll_switch_account).performClick();
        ReplaceAccountActivity switcher = open(am, ReplaceAccountActivity.class, 54208);
        Intent toSwitcher = startedIntent;

        row(switcher, 0).performClick();
        settle();
        IntentForResult google = shadowOf(switcher).getNextStartedActivityForResult();
        assertEquals(54307, google.requestCode);
        // The ID token returned matches the Google account bound earlier. The switcher answers
        // with the "already logged in" toast and stays open.
        shadowOf(switcher).receiveResult(google.intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "kim.google"));
        settle();
        assertEquals(am.getString(R.string.switch_account_logined), ShadowToast.getTextOfLatestToast());
        assertFalse("the Google account already held: it stays", switcher.isFinishing());

        row(switcher, 2).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        fill(login, R.id.input_account_edt, "touka02", R.id.input_password_edt, "secret02");
        login.findViewById(R.id.right_button).performClick();
        settle();
        // The switcher sets result 5324 on a successful switch; handBack then lets the management
        // screen react to it.
        assertEquals(5324, shadowOf(switcher).getResultCode());
        handBack(am, toSwitcher, switcher);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent broadcast = sent.get(sent.size() - 1);
        assertEquals(SwitchAccountReceiver.ACTION_SWITCH_ACCOUNT, broadcast.getAction());
        // The broadcast is restricted to the app's own package.
        assertEquals(activity.getPackageName(), broadcast.getPackage());
        assertEquals(other, ((AccountResult) broadcast.getSerializableExtra("LOGIN_USER")).getData().getId());
        // The management screen passes the same 5324 on to the game activity.
        assertEquals(5324, shadowOf(am).getResultCode());

        handBack(activity, toManagement, am);
        JSONObject logout = lastReply("_OnLogout");
        assertEquals(other, logout.getString("OpenID"));
        // The logout reply reports the account switched to, and its session id begins with "1|"
        // followed by that account's id.
        assertTrue(logout.getString("SessionID").startsWith("1|" + other + "|"));
    }

    @Test
    public void sdkCallsOpenManagementHideTheMenuAndTheSwitchButton() throws Exception {
        startAsGuest();
        call("infoUpdate", PLAYER);
        MyFloatDialog menu = (MyFloatDialog) field(sdk, "myFloatDialog");
        // removePop hides the menu without destroying it; the next PlayerLogin shows the same
        // instance again.
        sdk.removePop();
        assertFalse(menu.isShowing());
        call("infoUpdate", PLAYER);
        assertTrue("the next PlayerLogin shows it again", menu.isShowing());
        // Destroying the module also closes the menu.
        NtModule.onDestroy();
        assertFalse(menu.isShowing());

        sdk.setSupportSwitchAccount(false);
        CacheUtil.saveString(activity, "CURRENT_USER_NTOKEN", "expired"); // its reply has no data
        sdk.accountManagement();
        AccountManagementActivity am = open(activity, AccountManagementActivity.class, 54209);
        // With switching turned off, the switch row is not visible even though the screen still
        // opens.
        assertNotEquals(View.VISIBLE, am.findViewById(R.id.ll_switch_account).getVisibility());
    }

    @Test
    public void supportAndDiscordOpenFromTheMenu() throws Exception {
        startAsGuest();
        call("infoUpdate", PLAYER);
        MyFloatDialog menu = (MyFloatDialog) field(sdk, "myFloatDialog");
        tap(logo(menu));
        // The menu must be expanded by a tap first; the support button then starts
        // SupportActivity, which is built here from that intent.
        menu.getWindow().getDecorView().findViewById(R.id.pop_menu_customer_f_btn).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class, started).setup().get();
        // The support screen's content view has the WebView as its first child.
        WebView page = (WebView) ((ViewGroup) support.findViewById(android.R.id.content)).getChildAt(0);
        // The URL carries the language, the cached user id and token, and the server id and role
        // name from the last PlayerLogin.
        assertEquals(server.getBaseUrl() + "/support?lang=en&uid=" + cache("CURRENT_USER_ID") + "&token="
                + cache("CURRENT_USER_NTOKEN") + "&sid=12&roleName=Kaneki+Ken", shadowOf(page).getLastLoadedUrl());

        menu.getWindow().getDecorView().findViewById(R.id.pop_menu_customer_discord_btn).performClick();
        Intent discord = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, discord.getAction());
        assertEquals("https://discord.gg/examplegames", discord.getDataString());
    }

    @Test
    public void topUpReportsAPaidOrderAndAClose() throws Exception {
        startAsGuest();
        final List<String> got = new ArrayList<>();
        BillingCallback callback = new BillingCallback() {
            public void onPurchased(String item, String order) {
                got.add(item + " " + order);
            }

            public void onError(int code) {
                got.add("error " + code);
            }

            public void onBillingInitialized() {
            }
        };
        sdk.purchaseByThird(activity, "12", "S12", "r1", "gem100", callback);
        Dialog topUp = ShadowDialog.getLatestDialog();
        WebView web = topUp.findViewById(R.id.recharge_web_view);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.contains("&itemid=gem100&"));
        // Finishing the item page itself reports nothing; only a page whose URL carries a status
        // does.
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        // A return URL with status=success reports the item and order_id to onPurchased and closes
        // the dialog.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://pay.example/api/return?status=success&order_id=A77");
        assertEquals("[gem100 A77]", got.toString());
        assertFalse(topUp.isShowing());

        sdk.purchaseByThird(activity, "12", "S12", "r1", "gem100", callback);
        topUp = ShadowDialog.getLatestDialog();
        web = topUp.findViewById(R.id.recharge_web_view);
        // A return URL with status=fail reports nothing and leaves the dialog open.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://pay.example/api/return?status=fail&order_id=A78");
        assertTrue("a failed payment keeps the page", topUp.isShowing());
        topUp.findViewById(R.id.btn_topbar_close).performClick();
        // Closing the dialog by hand reports error -1 to the callback.
        assertEquals("[gem100 A77, error -1]", got.toString());

        // recharge, the variant without a callback, shows a RechargeDialog.
        sdk.recharge("12", "S12", "r1", "gem100");
        assertTrue(ShadowDialog.getLatestDialog() instanceof RechargeDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Every test starts here: the NGames module is started and logged in as a guest before sdk is
     * read from it.
     */
    private void startAsGuest() throws Exception {
        call("appStartup", "{\"ModuleType\":\"AT_NGames\"}");
        call("authLogin", "{\"Platform\":\"Guest\"}");
        sdk = (NgamesSdk) field(module(), "mSdk");
    }

    /** Builds the screen that from started for a result and keeps the started intent. */
    private <T extends Activity> T open(Activity from, Class<T> type, int request) throws Exception {
        // Fails unless the next activity started for a result is the expected class with the
        // expected request code.
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(request, started.requestCode);
        startedIntent = started.intent;
        // setup moves the screen through create, start and resume; settle then lets its startup
        // requests finish before the test touches it.
        T screen = Robolectric.buildActivity(type, started.intent).setup().get();
        settle();
        return screen;
    }

    private static void handBack(Activity to, Intent started, Activity screen) throws Exception {
        // Hands the screen's result code and intent to the caller's onActivityResult as if the
        // screen had finished.
        shadowOf(to).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        settle();
    }

    private static String post(String method, String form) {
        // Calls the test server directly, outside the SDK's screens, to prepare accounts and
        // bindings.
        return HttpUtil.httpPost(server.getBaseUrl() + "/api/" + method, form);
    }

    private static String cache(String key) {
        // Returns an empty string for a missing key.
        return CacheUtil.getString(RuntimeEnvironment.getApplication(), key, "");
    }

    private static View row(Activity screen, int position) {
        // Uses the attached child at this index, which matches the adapter position only while the
        // list is not scrolled.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void fill(Dialog dialog, int id1, String text1, int id2, String text2) {
        ((TextView) dialog.findViewById(id1)).setText(text1);
        ((TextView) dialog.findViewById(id2)).setText(text2);
    }

    private static WindowManager.LayoutParams lp(Dialog dialog) {
        // The live window attributes, so later reads see the menu's moves.
        return dialog.getWindow().getAttributes();
    }

    private static View logo(MyFloatDialog menu) throws Exception {
        // The logo is the first child of the menu's mRoot view.
        return ((ViewGroup) field(menu, "mRoot")).getChildAt(0);
    }

    private static void tap(View view) {
        // Down and up at the same point, 5 px into the view, with no move in between, so the view
        // treats it as a tap rather than a drag.
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_UP, 5, 5);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same moment, so each event has no press duration of its
        // own.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task due by then; 0 runs
        // only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @SuppressWarnings("unchecked")
    private static List<View> windows() throws Exception {
        // The window manager's list of root views; each dialog or popup window shown adds an
        // entry.
        return (List<View>) field(WindowManagerGlobal.getInstance(), "mViews");
    }
}
