/*
 * Drives the AT_NGames module's login, bind and logout paths the way the game calls them, and
 * checks the replies on the _OnLogin and _OnLogout channels, the requests the test server
 * received, and the device cache. Every test starts the module with appStartup, and most then
 * issue authLogin, authBindAccount or authLogout calls and answer whatever dialog or LoginActivity
 * the module opens. Server state, such as the device's guest or an account bound to it, is set up
 * or read back by posting straight to the server's /api/ methods. The posts helper counts requests
 * by method and form field, so a test can tell which path a login took, for example a token login
 * against fetching a guest. Sign-in screens are answered by signIn, which carries one result
 * through LoginActivity and back to the game activity.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.weldavel.game321sdk.LoginActivity;
import com.weldavel.game321sdk.R;
import com.weldavel.game321sdk.bean.BaseResult;
import com.weldavel.game321sdk.bean.GuestUser;
import com.weldavel.game321sdk.bean.TokenLoginResult;
import com.weldavel.game321sdk.sdk.NgamesSdk;
import com.weldavel.game321sdk.utils.CacheUtil;
import com.weldavel.game321sdk.utils.HttpUtil;

import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, logout and binding as Unity drives them through NtModule with the NGames module. */
public class LoginTest extends GameTestBase {

    /**
     * Request body that selects the guest platform for authLogin; reused so each guest login sends
     * the same JSON.
     */
    private static final String GUEST = "{\"Platform\":\"Guest\"}";
    /**
     * Selecting this platform opens the module's account dialog instead of logging in at once; the
     * tests answer that dialog by clicking its views.
     */
    private static final String TELRATRO = "{\"Platform\":\"TelraTro\"}";

    @Test
    public void guestLoginGetsTheDevicesGuestThenLogsItInAgainByToken() throws Exception {
        call("appStartup", "{\"ModuleType\":\"AT_NGames\"}");
        call("authLogin", GUEST);
        // The first guest login must get the server's guest for this device: serverGuest asks
        // getGuestId again with the same ANDROID_ID, and the ids must match.
        JSONObject first = lastReply("_OnLogin");
        assertEquals("", first.getString("Error"));
        assertEquals(serverGuest().getString("data"), first.getString("OpenID"));
        assertTrue((Boolean) call("authIsGuest"));

        // Taken before the second login so the difference shows exactly one more token_v2 request;
        // an empty field matches every request, so this counts all token_v2 posts so far.
        int tokenLogins = posts("token_v2", "");
        call("authLogin", GUEST);
        assertEquals(first.getString("OpenID"), lastReply("_OnLogin").getString("OpenID"));
        assertEquals("", lastReply("_OnLogin").getString("Error"));
        assertEquals(tokenLogins + 1, posts("token_v2", ""));
        // Logging the same guest in twice must not produce a logout reply.
        assertTrue(replies("_OnLogout").isEmpty());
    }

    @Test
    public void authIsGuestIsFalseOnceTheServerHoldsTheGuestBound() throws Exception {
        call("appStartup", "{\"ModuleType\":\"AT_NGames\"}");
        call("authLogin", GUEST);
        String guestId = lastReply("_OnLogin").getString("OpenID");
        // Binds the guest to a fresh Facebook id directly on the server, using the guest's token
        // from serverGuest, so the next guest login finds a bound account.
        post("facebookLogin_v2", "fbid=" + unique() + "&token=t&ntoken=" + serverGuest().getString("token"));
        call("authLogin", GUEST);
        // Once bound, the account no longer counts as a guest, yet the OpenID and the cached
        // GUEST_ID both stay the guest's id.
        assertFalse((Boolean) call("authIsGuest"));
        assertEquals(guestId, lastReply("_OnLogin").getString("OpenID"));
        assertEquals(guestId, CacheUtil.getString(activity, "GUEST_ID", ""));

        // Another install whose guest is bound to Google.
        CacheUtil.deleteGuestUser(activity);
        // serverGuest sends ANDROID_ID as the imei, so after this change it addresses the guest of
        // the new install, which the Google bind below uses.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, unique());
        call("authLogin", GUEST);
        assertTrue((Boolean) call("authIsGuest"));
        post("googleLogin_v3", "token=" + unique() + "&ntoken=" + serverGuest().getString("token"));
        call("authLogin", GUEST);
        assertFalse((Boolean) call("authIsGuest"));
    }

    @Test
    public void telraTroRegistersThenLogsInByPassword() throws Exception {
        call("appStartup", "{\"ModuleType\":\"AT_NGames\"}");
        String name = unique();
        call("authLogin", TELRATRO);
        // left_button on the login dialog opens the registration dialog, which then becomes the
        // latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.left_button).performClick();
        Dialog register = ShadowDialog.getLatestDialog();
        fill(register, name, "secret1");
        type(register, R.id.input_confirm_password_edt, "secret1");
        type(register, R.id.input_email_edt, name + "@mail.test");
        // API_URL is switched to a path whose reply the dialog cannot use, then back to /api/. The
        // same register click must fail once and succeed once without the dialog being rebuilt.
        setting("com.weldavel.API_URL", server.getBaseUrl() + "/page/");
        register.findViewById(R.id.register_button).performClick();
        settle();
        assertTrue("a reply that is not JSON keeps it open", register.isShowing());
        setting("com.weldavel.API_URL", server.getBaseUrl() + "/api/");
        register.findViewById(R.id.register_button).performClick();
        settle();
        assertFalse(register.isShowing());
        assertEquals("", lastReply("_OnLogin").getString("Error"));
        String id = lastReply("_OnLogin").getString("OpenID");

        call("authLogin", TELRATRO);
        Dialog login = ShadowDialog.getLatestDialog();
        fill(login, name, "secret2");
        login.findViewById(R.id.right_button).performClick();
        settle();
        // A wrong password keeps the dialog open, shows a toast and sends no _OnLogin. The single
        // reply so far is the one from registration.
        assertTrue(login.isShowing());
        assertEquals("wrong username or password", ShadowToast.getTextOfLatestToast());
        assertEquals(1, replies("_OnLogin").size());

        fill(login, name, "secret1");
        login.findViewById(R.id.right_button).performClick();
        settle();
        assertFalse(login.isShowing());
        JSONObject reply = lastReply("_OnLogin");
        assertEquals(id, reply.getString("OpenID"));
        // SessionID is split on bars: 1 for this account platform, then the OpenID, then a token.
        // The token is shown to be live by posting it to token_v2 and getting the same id back.
        String[] session = reply.getString("SessionID").split("\\|");
        assertEquals("1", session[0]);
        assertEquals(id, session[1]);
        assertEquals(id, new JSONObject(post("token_v2", "token=" + session[2])).getJSONObject("data").getString("id"));
    }

    @Test
    public void telraTroDialogsShowEachRuleAndTheirTitleTapFailsTheLogin() throws Exception {
        call("appStartup", "{\"ModuleType\":\"AT_NGames\"}");
        call("authLogin", TELRATRO);
        Dialog login = ShadowDialog.getLatestDialog();
        // late01 is registered on the server directly, so the later login with it would succeed if
        // its request were answered in time.
        post("game321Sign_v2", "username=late01&password=secret1");
        // Baseline of login and sign-up requests. None of the rule checks may add to it; only the
        // two submissions closed by a title tap do, one each.
        int asks = posts("game321Login_v2", "") + posts("game321Sign_v2", "");
        // Each row holds a name, a password and the hint string the dialog must show. Rules apply
        // in order, so a row tests one rule with the earlier ones met; for example, abcd with
        // 12345 passes the name checks and trips only the password rule.
        Object[][] rules = {
                {"", "secret1", R.string.com_weldavel_account_null},
                {"abc", "secret1", R.string.com_weldavel_register_account_rules},
                {"ab-cd", "secret1", R.string.com_weldavel_register_fault_account},
                {"abcd", "", R.string.com_weldavel_password_null},
                {"abcd", "12345", R.string.com_weldavel_register_password_rules}};
        for (Object[] rule : rules) {
            fill(login, (String) rule[0], (String) rule[1]);
            login.findViewById(R.id.right_button).performClick();
            // The message names the row, for example abc/secret1, so a failing rule is easy to
            // spot.
            assertEquals(rule[0] + "/" + rule[1], activity.getString((Integer) rule[2]), hint(login));
        }
        assertTrue(login.isShowing());

        login.findViewById(R.id.forgot_password).performClick();
        // forgot_password starts a VIEW intent for an https URL ending in forgetPassword.
        Intent browser = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().matches("https://.*forgetPassword"));

        fill(login, "late01", "secret1");
        login.findViewById(R.id.right_button).performClick();
        // The title tap comes right after the submit, before settle, so the dialog closes with
        // Login Failed while the request is still out; that request still counts in the total
        // checked at the end.
        login.findViewById(R.id.dialog_title_layout).performClick();
        settle();
        assertFalse(login.isShowing());
        assertEquals("Login Failed", lastReply("_OnLogin").getString("Error"));

        call("authLogin", TELRATRO);
        ShadowDialog.getLatestDialog().findViewById(R.id.left_button).performClick();
        Dialog register = ShadowDialog.getLatestDialog();
        fill(register, "late02", "secret1");
        register.findViewById(R.id.register_button).performClick();
        // Register with the confirmation left empty shows the confirm hint. A differing
        // confirmation shows the mismatch hint.
        assertEquals(activity.getString(R.string.com_weldavel_hint_input_confirm_password), hint(register));
        type(register, R.id.input_confirm_password_edt, "secret2");
        register.findViewById(R.id.register_button).performClick();
        assertEquals(activity.getString(R.string.com_weldavel_hint_input_confirm_password_fault), hint(register));
        type(register, R.id.input_confirm_password_edt, "secret1");
        register.findViewById(R.id.register_button).performClick();
        register.findViewById(R.id.dialog_title_layout).performClick();
        settle();
        // Exactly two _OnLogin replies in this test: one from each dialog closed by its title,
        // because no login ever succeeds here.
        assertEquals(2, replies("_OnLogin").size());
        assertEquals("Login Failed", lastReply("_OnLogin").getString("Error"));
        assertEquals("only the two closed in flight are sent", asks + 2, posts("game321Login_v2", "") + posts("game321Sign_v2", ""));
    }

    @Test
    public void facebookLoginGoesThroughLoginActivityAndItsTokenBinds() throws Exception {
        call("appStartup", "{\"ModuleType\":\"AT_NGames\"}");
        call("authLogin", "{\"Platform\":\"Facebook\"}");
        // signIn(null) cancels the sign-in screen. LoginActivity then finishes with 5322, and the
        // module answers User cancelled.
        assertEquals(5322, signIn(null));
        assertEquals("User cancelled.", lastReply("_OnLogin").getString("Error"));

        String fbUser = unique();
        call("authLogin", "{\"Platform\":\"Facebook\"}");
        // With both the access token and user id extras, the sign-in succeeds and LoginActivity
        // finishes with 5321.
        assertEquals(5321, signIn(new Intent().putExtra(FacebookActivity.EXTRA_ACCESS_TOKEN, "fb" + fbUser)
                .putExtra(FacebookActivity.EXTRA_USER_ID, fbUser)));
        JSONObject reply = lastReply("_OnLogin");
        assertEquals("", reply.getString("Error"));
        // A Facebook SessionID is 2, the OpenID, a word-character token, then the Facebook user
        // id, joined by bars.
        assertTrue(reply.getString("SessionID").matches("2\\|" + reply.getString("OpenID") + "\\|\\w+\\|" + fbUser));
        assertEquals(1, posts("facebookLogin_v3", "fbid=" + fbUser));

        // The bind sends the session token, the third part of SessionID, as ntoken to
        // facebookLogin_v2 and reports the outcome in a toast.
        call("authBindAccount", "{\"Platform\":\"Facebook\"}");
        assertEquals("Bind facebook account ok: ok", ShadowToast.getTextOfLatestToast());
        assertEquals(1, posts("facebookLogin_v2", "ntoken=" + reply.getString("SessionID").split("\\|")[2]));
    }

    @Test
    public void facebookErrorOrASignInTheServerRefusesFailsTheLogin() throws Exception {
        call("appStartup", "{\"ModuleType\":\"AT_NGames\"}");
        call("authLogin", "{\"Platform\":\"Facebook\"}");
        // A result intent with neither extra finishes with 5323 and Login Failed.
        assertEquals(5323, signIn(new Intent()));
        assertEquals("Login Failed", lastReply("_OnLogin").getString("Error"));

        String fbUser = unique();
        call("authLogin", "{\"Platform\":\"Facebook\"}");
        // The first sign-in ties this access token to fbUser on the server. The next one sends the
        // same token with another user id and must fail with 5323.
        signIn(new Intent().putExtra(FacebookActivity.EXTRA_ACCESS_TOKEN, "fb" + fbUser).putExtra(FacebookActivity.EXTRA_USER_ID, fbUser));
        call("authLogin", "{\"Platform\":\"Facebook\"}");
        assertEquals(5323, signIn(new Intent().putExtra(FacebookActivity.EXTRA_ACCESS_TOKEN, "fb" + fbUser)
                .putExtra(FacebookActivity.EXTRA_USER_ID, unique())));
        // Three replies: the empty result, the good sign-in, then the refused one.
        assertEquals(3, replies("_OnLogin").size());
        assertEquals("Login Failed", lastReply("_OnLogin").getString("Error"));
    }

    @Test
    public void guestLoginAfterAGoogleLoginOnANewInstallGetsTheDevicesGuest() throws Exception {
        call("appStartup", "{\"ModuleType\":\"AT_NGames\"}");
        call("authLogin", "{\"Platform\":\"Google\"}");
        // A Google login comes first. The guest login after it must still return the device's
        // guest rather than keep the Google account.
        signIn(new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, unique()));
        call("authLogin", GUEST);
        JSONObject reply = lastReply("_OnLogin");
        assertEquals("", reply.getString("Error"));
        assertEquals(serverGuest().getString("data"), reply.getString("OpenID"));
        call("authLogin", GUEST);
        assertEquals(reply.getString("OpenID"), lastReply("_OnLogin").getString("OpenID"));
        assertEquals("", lastReply("_OnLogin").getString("Error"));
    }

    @Test
    public void googleLoginThenBindSignsInAgainAndAnotherAccountLogsOut() throws Exception {
        call("appStartup", "{\"ModuleType\":\"AT_NGames\"}");
        String token = unique();
        call("authLogin", "{\"Platform\":\"Google\"}");
        assertEquals(5321, signIn(new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, token)));
        JSONObject reply = lastReply("_OnLogin");
        assertEquals("", reply.getString("Error"));
        // A Google SessionID is 3, the OpenID and a token, with nothing after the last bar.
        assertTrue(reply.getString("SessionID").matches("3\\|" + reply.getString("OpenID") + "\\|\\w+\\|"));
        assertEquals(1, posts("googleLogin_v3", "token=" + token));

        call("authBindAccount", "{\"Platform\":\"Google\"}");
        assertEquals("Bind google account ok: ok", ShadowToast.getTextOfLatestToast());
        // The bind reuses the session token as ntoken on googleLogin_v3. It also opens the sign-in
        // screen again, which the next line answers.
        assertEquals(1, posts("googleLogin_v3", "ntoken=" + reply.getString("SessionID").split("\\|")[2]));
        // The bind opened the login screen: cancelled while an account is held, nothing is sent.
        assertEquals(5322, signIn(null));
        assertEquals(1, replies("_OnLogin").size());

        call("authBindAccount", "{\"Platform\":\"Google\"}");
        // Signing in to a different Google account during a bind switches users. The new account
        // arrives on _OnLogout with no error and a new OpenID, and no further _OnLogin is sent.
        signIn(new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, unique()));
        JSONObject other = lastReply("_OnLogout");
        assertEquals("", other.getString("Error"));
        assertNotEquals(reply.getString("OpenID"), other.getString("OpenID"));
        assertTrue(other.getString("SessionID").startsWith("3|" + other.getString("OpenID") + "|"));
        assertEquals(1, replies("_OnLogin").size());
    }

    @Test
    public void tokenLoginLogsTheCachedUserOrANewGuestIn() throws Exception {
        call("appStartup", "{\"ModuleType\":\"AT_NGames\"}");
        // The SDK object is read from the module's mSdk field, so tokenLogin can be called without
        // going through authLogin.
        NgamesSdk sdk = (NgamesSdk) field(module(), "mSdk");
        // With no user cached yet, tokenLogin yields the server's guest for this device.
        assertEquals(serverGuest().getString("data"), tokenLogin(sdk));

        String name = unique();
        // An account created on the server and saved as the cached user must be the one tokenLogin
        // logs in, by its id and token.
        JSONObject account = new JSONObject(post("game321Sign_v2", "username=" + name + "&password=secret1"))
                .getJSONObject("data");
        GuestUser user = new GuestUser();
        user.setCurrentUserId(account.getString("id"));
        user.setCurrentUserToken(account.getString("token"));
        CacheUtil.saveGuest(activity, user);
        assertEquals(account.getString("id"), tokenLogin(sdk));
    }

    @Test
    public void unknownPlatformOrNoNetworkFailsTheLoginAndLogoutAnswersEmpty() throws Exception {
        call("appStartup", "{\"ModuleType\":\"AT_NGames\"}");
        // A platform the module does not handle answers Login Failed at once.
        call("authLogin", "{\"Platform\":\"Steam\"}");
        assertEquals("Login Failed", lastReply("_OnLogin").getString("Error"));

        call("authLogout", "{}");
        // With nobody logged in, the logout reply is an empty string, not JSON.
        assertEquals(Collections.singletonList(""), replies("_OnLogout"));

        // Without an active network, the guest login fails before reaching the server. No new
        // getGuestId request is made, and the second _OnLogin reply is the bare error object.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int guestAsks = posts("getGuestId", "");
        call("authLogin", GUEST);
        assertEquals("{\"Error\":\"Login Failed\"}", replies("_OnLogin").get(1));
        assertEquals(guestAsks, posts("getGuestId", ""));
    }

    /**
     * Runs the LoginActivity the game activity started for 54207: hands its sign-in screen the
     * given result (cancelled when null), then its own result back to the game activity.
     */
    private int signIn(Intent result) throws Exception {
        // The game activity must have started LoginActivity for result with 54207. LoginActivity
        // is built from that intent and set up, which makes it start its own sign-in screen.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(54207, started.requestCode);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        IntentForResult screen = shadowOf(login).getNextStartedActivityForResult();
        // A null result becomes RESULT_CANCELED with no data; anything else becomes RESULT_OK
        // carrying the intent.
        shadowOf(login).receiveResult(screen.intent, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        settle();
        // LoginActivity must finish after one result, so its result code and intent are final
        // before they are passed on.
        assertTrue(login.isFinishing());
        // Robolectric matches the original intent to its request code, so the module receives
        // 54207 with LoginActivity's own code and data.
        shadowOf(activity).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        settle();
        return shadowOf(login).getResultCode();
    }

    /**
     * Returns the id from onSuccess, or error followed by the server message from onError. The
     * one-element array lets the anonymous callback write the result, and settle runs before it is
     * read. It stays null if neither callback ran.
     */
    private String tokenLogin(NgamesSdk sdk) throws Exception {
        final String[] id = new String[1];
        sdk.tokenLogin(new NgamesSdk.TokenLoginCallback() {
            @Override
            public void onSuccess(TokenLoginResult.Data data) {
                id[0] = data.getId();
            }

            @Override
            public void onError(BaseResult result) {
                id[0] = "error " + result.getMsg();
            }
        });
        settle();
        return id[0];
    }

    /** The server's guest for this device (the same guest for the same imei), with a new token. */
    private JSONObject serverGuest() throws Exception {
        return new JSONObject(post("getGuestId", "imei=" + Settings.Secure.getString(
                activity.getContentResolver(), Settings.Secure.ANDROID_ID)));
    }

    private static String post(String method, String form) {
        // Posts the form straight to the test server, bypassing the module, to set up or read
        // server state.
        return HttpUtil.httpPost(server.getBaseUrl() + "/api/" + method, form);
    }

    /** How many requests the server got to the method with the given form field. */
    private static int posts(String method, String field) {
        int count = 0;
        for (String request : server.getRequests()) {
            // The trailing space ends the method name, so googleLogin_v3 does not also match a
            // longer method name. The field is a plain substring of the whole request text.
            if (request.startsWith("POST /api/" + method + " ") && request.contains(field)) {
                count++;
            }
        }
        return count;
    }

    private static String unique() {
        // The letter u followed by 12 hex digits of a random UUID, so each run gets names, ids and
        // tokens no other test has used on the shared server.
        return "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    private static void fill(Dialog dialog, String name, String password) {
        // Fills the account and password boxes that both the login and the registration dialog
        // have.
        type(dialog, R.id.input_account_edt, name);
        type(dialog, R.id.input_password_edt, password);
    }

    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private static String hint(Dialog dialog) {
        // The dialog's hint_text view is where each failed input rule shows its message.
        return ((TextView) dialog.findViewById(R.id.hint_text)).getText().toString();
    }
}
