/*
 * Shows the player's sign-in options as a grid of items: Google, Facebook and the SDK's own
 * account. It asks the server which options are already bound to the cached token and lets the
 * player bind one that is not. On creation the items are built, then a background task fetches the
 * bound names, writes them into the items and refreshes the adapter. A click is routed by account
 * type to a Facebook login, a Google sign-in or a bind dialog. A successful bind replaces the
 * cached guest with the returned user and finishes with code 5321. An empty or unparsable reply
 * finishes with 5323.
 */
package com.weldavel.game321sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.weldavel.common.facebook.CallbackManagerFactory;
import com.weldavel.game321sdk.bean.AccountResult;
import com.weldavel.game321sdk.bean.Data;
import com.weldavel.game321sdk.bean.GuestUser;
import com.weldavel.game321sdk.bean.bind.BindAccount;
import com.weldavel.game321sdk.bean.bind.BindStatusResult;
import com.weldavel.game321sdk.bean.ui.AccountManagementItem;
import com.weldavel.game321sdk.data.enums.AccountType;
import com.weldavel.game321sdk.google.GoogleSignInData;
import com.weldavel.game321sdk.google.GoogleSocialHelper;
import com.weldavel.game321sdk.interfaces.OnItemListener;
import com.weldavel.game321sdk.sdk.NgamesSdk;
import com.weldavel.game321sdk.tooltip.Tooltip;
import com.weldavel.game321sdk.ui.adapter.AccountManagerAdapter;
import com.weldavel.game321sdk.utils.CacheUtil;
import com.weldavel.game321sdk.utils.HttpUtil;
import com.weldavel.analytics.utils.LogUtil;
import com.weldavel.game321sdk.utils.NgamesUtil;
import com.weldavel.analytics.utils.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the adapter's click and long-click callbacks through OnItemListener, each with a
 * position into mAccountItemList.
 */
public class AccountManagementActivity  extends BaseActivity implements OnItemListener {

    RecyclerView recycler;

    /**
     * Bound names from status replies. A later reply that lacks an account leaves the earlier name
     * in place, because a field is only overwritten when its BindAccount is non-null.
     */
    private String googleName;
    private String facebookName;
    private String ngamesName;
    /**
     * Set to true once a status reply names a bound account. While true, a click on that item
     * starts no login.
     */
    private boolean isGoogleBinded;
    private boolean isFacebookBinded;
    private boolean isNgamesBinded;

    AccountManagementItem guestItem;
    AccountManagementItem googleItem;
    AccountManagementItem facebookItem;
    AccountManagementItem telratroItem;

    /**
     * Shares mAccountItemList with this activity, so setting a bind name on an item and calling
     * notifyDataSetChanged is enough to redraw it.
     */
    AccountManagerAdapter adapter;
    List<AccountManagementItem> mAccountItemList;

    private GoogleSocialHelper mGoogleSocialHelper;
    private LinearLayout switchAccountLayout;
    private View placeholderLayout;

    /**
     * Taken from the factory when the activity is constructed. onActivityResult forwards every
     * result to it, which is how the Facebook callback registered in facebookLogin receives its
     * result.
     */
    private CallbackManager mCallBackManager;

    /**
     * Debounce window in milliseconds, shared by the Google and Facebook clicks through lastTime.
     * Example: a click at t=0 proceeds, a click at t=1500 is dropped, and a click at t=2100
     * proceeds. A Google click followed by a Facebook click within two seconds is also dropped.
     */
    private static final long TIME_INTERVAL = 2000;

    /**
     * Starts at 0, so the first click always passes: the current time in milliseconds is far
     * larger than 2000.
     */
    private long lastTime;

    public AccountManagementActivity() {
        mCallBackManager = CallbackManagerFactory.getInstance();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_weldavel_layout_management_account_bind2);
        // The helper's signIn starts the Google flow, and its getGoogleSignInData reads the result
        // delivered to onActivityResult.
        mGoogleSocialHelper = GoogleSocialHelper.getInstance(this, null, null);
        initView();
        initItemList();
        // Order matters: initItemList must run before checkBind. CheckBindStatusTask writes bind
        // names into googleItem, facebookItem and telratroItem and then refreshes the adapter, so
        // both must already exist.
        checkBind();
    }

    private void initView() {
        recycler = this.findViewById(R.id.recycler);
        placeholderLayout = this.findViewById(R.id.ll_placeholder);
        switchAccountLayout = this.findViewById(R.id.ll_switch_account);
        // INVISIBLE keeps the layout's space in place, so the grid's position does not shift when
        // switching accounts is unsupported.
        if (NgamesSdk.isSupportSwitchAccount) {
            switchAccountLayout.setVisibility(View.VISIBLE);
        } else {
            switchAccountLayout.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * All three items are created even when their support flag is off. CheckBindStatusTask can
     * then write names into any of them without null checks, and only the items that were added
     * are shown. The order of the add calls fixes the grid order.
     */
    private void initItemList() {
        mAccountItemList = new ArrayList<>();
        googleItem = new AccountManagementItem(AccountType.Google, R.string.account_google, R.drawable.com_weldavel_icon_google, R.color.com_weldavel_account_google_bg_color, R.string.management_account_google_hint);
        facebookItem = new AccountManagementItem(AccountType.Facebook, R.string.account_facebook, R.drawable.com_weldavel_icon_facebook, R.color.com_weldavel_account_facebook_bg_color, R.string.management_account_facebook_hint);
        telratroItem = new AccountManagementItem(AccountType.Telratro, R.string.account_telratro, R.drawable.ngames, R.color.com_weldavel_account_telratro_bg_color, R.string.management_account_save_hint);

        if (NgamesSdk.isSupportGoogle) {
            mAccountItemList.add(googleItem);
        }

        if (NgamesSdk.isSupportFacebook) {
            mAccountItemList.add(facebookItem);
        }

        if (NgamesSdk.isSupportTelratro) {
            mAccountItemList.add(telratroItem);
        }

        adapter = new AccountManagerAdapter(getApplicationContext(), mAccountItemList, this);
        // Landscape uses two columns and portrait uses one. Any other orientation value keeps the
        // default of 2. The placeholder keeps its space in landscape (INVISIBLE) and is removed
        // from the layout in portrait (GONE).
        int spanCount = 2;
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //land
            spanCount = 2;
            placeholderLayout.setVisibility(View.INVISIBLE);
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            //portrait
            spanCount = 1;
            placeholderLayout.setVisibility(View.GONE);
        }
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(), spanCount);
        recycler.setLayoutManager(gridLayoutManager);
        recycler.setAdapter(adapter);
    }

    /**
     * With neither a guest token nor a user token cached, a new guest id is fetched first; that
     * task calls checkBindStatus with the fresh token. Otherwise the status check runs at once
     * with getNtoken.
     */
    private void checkBind() {
        String guestToken = CacheUtil.getString(this, "GUEST_TOKEN", "");
        String currentUserToken = CacheUtil.getString(this, "CURRENT_USER_NTOKEN", "");

        if (StringUtil.isEmpty(guestToken) && StringUtil.isEmpty(currentUserToken)) {
            Toast.makeText(getApplicationContext(), R.string.com_weldavel_check_guest_is_bind_getinfo, Toast.LENGTH_SHORT).show();
            new GetNewGuestTask().execute();

        } else {
            checkBindStatus(getNtoken());
        }
    }

    /**
     * Wraps the token as "ntoken" through NgamesUtil.getRequestParams and posts it to
     * checkGuestIdBinding_v2 off the main thread. The reply is handled by CheckBindStatusTask.
     */
    private void checkBindStatus(String token) {
        Map<String, String> params = new HashMap<>();
        params.put("ntoken", token);
        String requestParams = NgamesUtil.getRequestParams(AccountManagementActivity.this, params);
        String url = NgamesUtil.getMethodUrl(this, "checkGuestIdBinding_v2");
        new CheckBindStatusTask().execute(url, requestParams);
    }

    /**
     * Dispatches by the item's account type rather than by position, because the list's contents
     * depend on the support flags. For example, with Google unsupported, position 0 is the
     * Facebook item.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0 || position >= mAccountItemList.size()) {
            return;
        }

        AccountType type = mAccountItemList.get(position).accountType;
        if (type ==  AccountType.Google) {
            onGoogleLogin();
        } else if (type == AccountType.Facebook) {
            onFacebookLogin();
        } else if (type == AccountType.Telratro) {
            onBindNgames();
        }
    }

    /**
     * Shows a tooltip with the bound name, and only for items that a status reply has marked as
     * bound.
     */
    @Override
    public void onItemLongClick(View view, int position) {
        if (position < 0 || position >= mAccountItemList.size()) {
            return;
        }

        String bindAccountName = mAccountItemList.get(position).getBindAccount();
        if(!StringUtil.isEmpty(bindAccountName)) {
            showTip(view, bindAccountName);
        }
    }


    /**
     * Finishes without calling setResult, so the caller receives the default canceled result.
     */
    public void goBack(View v) {
        this.finish();
    }

    /**
     * lastTime is updated before the bound check, so a click on an already bound item still
     * restarts the debounce window.
     */
    public void onGoogleLogin() {
        long currentTime = System.currentTimeMillis();
        long interval = currentTime - lastTime;
        if (interval < TIME_INTERVAL) return;
        lastTime = System.currentTimeMillis();

        if (!isGoogleBinded) {
            googleLogin();
        }
    }

    public void onFacebookLogin() {
        long currentTime = System.currentTimeMillis();
        long interval = currentTime - lastTime;
        if (interval < TIME_INTERVAL) return;
        lastTime = System.currentTimeMillis();

        if (!isFacebookBinded) {
            facebookLogin();
        }
    }

    /**
     * Has no debounce, so each click while unbound opens a new dialog. A successful login or
     * registration finishes with 5321 and type "1". Any other ret value finishes with 5323.
     * findPassword opens a fixed password-recovery page through NgamesUtil.goWeb.
     */
    public void onBindNgames() {

        if (!isNgamesBinded) {
            final NgamesBindDialog ngamesDialog = new NgamesBindDialog(AccountManagementActivity.this,
                    R.style.Dialog_Translucent_NoTitle);
            ngamesDialog.setLoginDialogCallback(new NgamesBindDialog.LoginDialogCallback() {
                @Override
                public void login(AccountResult result) {
                    if (result.getRet() == 0) {
                        Toast.makeText(getApplicationContext(), R.string.com_weldavel_bind_success , Toast.LENGTH_LONG).show();
                        setLoginResult(5321, result, "1");
                    } else {
                        setLoginResult(5323);
                    }
                }
                @Override
                public void register() {
                    final NgamesRegisterBindDialog ngamesRegisterDialog = new NgamesRegisterBindDialog(AccountManagementActivity.this, R.style.Dialog_Translucent_NoTitle);
                    ngamesRegisterDialog.setCallback(new NgamesRegisterBindDialog.RegisterDialogCallback() {
                        @Override
                        public void onResult(AccountResult result) {
                            if (result.getRet() == 0) {
                                Toast.makeText(getApplicationContext(), R.string.com_weldavel_bind_success , Toast.LENGTH_LONG).show();
                                setLoginResult(5321, result, "1");
                            } else {
                                setLoginResult(5323);
                            }
                        }
                    });

                    ngamesRegisterDialog.show();
                }

                @Override
                public void findPassword() {

                    String lang = CacheUtil.getString(AccountManagementActivity.this, "LANG", "");
                    String findPswUrl = "https://passport.sdk-vendor.example/popup/forgetPassword";
                    NgamesUtil.goWeb(AccountManagementActivity.this, findPswUrl);
                }
            });
            ngamesDialog.show();
        }
    }


    /**
     * The launched activity's result comes back under request code 54208 and is handled in
     * onActivityResult.
     */
    public void replaceAccount(View v) {
        Intent replaceAccountIntent = new Intent(this, ReplaceAccountActivity.class);
        startActivityForResult(replaceAccountIntent, 54208);
    }

    /**
     * Logs out first so the Facebook SDK starts a fresh login rather than reusing a cached
     * session. The callback is registered after logInWithReadPermissions, which still works
     * because the result only arrives later through onActivityResult. Each call registers a new
     * callback on the shared manager. Cancel does nothing, and an error shows its message as a
     * toast.
     */
    private void facebookLogin() {
        // Double-brace initialisation: an anonymous ArrayList subclass that adds both permissions
        // in its initializer.
        List<String> permissions = new ArrayList<String>() {
            {
                add("public_profile");
                add("email");
            }
        };

        LoginManager loginManager = LoginManager.getInstance();
        loginManager.logOut();
        loginManager.setDefaultAudience(loginManager.getDefaultAudience());
        loginManager.setLoginBehavior(loginManager.getLoginBehavior());
        loginManager.logInWithReadPermissions(this, permissions);
        FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // 已经登录授权，可以拿到AccessToken
                AccessToken accessToken = loginResult.getAccessToken();
                String fbUserId = accessToken.getUserId();
                // Must be cached before bindFacebook runs, because bindFacebook reads the token
                // back from the cache instead of receiving it as an argument.
                CacheUtil.saveString(AccountManagementActivity.this, "FACEBOOK_TOKEN", accessToken.getToken());
                // 获取到登录用户唯一标识符 id

                // 拿token去请求接口
                String fbToken = accessToken.getToken();

                Map<String, String> params = new HashMap<String, String>();
                params.put("ntoken", fbToken);
                params.put("fbid", fbUserId);
                String requestParams = NgamesUtil.getRequestParams(AccountManagementActivity.this, params);
                String fbMethodUrl = NgamesUtil.getMethodUrl(AccountManagementActivity.this, "facebookLogin_v2");
                bindFacebook(fbUserId);
            }

            @Override
            public void onCancel() {

            }


            @Override
            public void onError(FacebookException e) {
                String error = e.getMessage();
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        };

        loginManager.registerCallback(mCallBackManager, facebookCallback);
    }

    /**
     * When Play Services reports anything other than SUCCESS, only a toast is shown. Otherwise the
     * helper starts sign-in, and its result is read under request code 54307 in onActivityResult.
     */
    private void googleLogin() {

        LogUtil.d("NgamesSdk", "googleLogin");
        Integer playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (playServicesStatus != null && playServicesStatus != ConnectionResult.SUCCESS) {
            Toast.makeText(getApplicationContext(), getString(R.string.gps_missing), Toast.LENGTH_LONG).show();
        } else {
            mGoogleSocialHelper.signIn();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook callback manager before the branches below, so a
        // Facebook login completes whatever its request code.
        mCallBackManager.onActivityResult(requestCode, resultCode, data);

        // Results from the replace-account screen. 5323 is passed straight through. 5324
        // broadcasts the switched user and then finishes with it. 5321 finishes with the returned
        // user. Any other code leaves this activity open.
        if (requestCode == 54208) {
            switch (resultCode) {
                case 5323:
                    setLoginResult(resultCode);
                    break;
                case 5324:
                    AccountResult loginResult = (AccountResult) data.getSerializableExtra("LOGIN_USER");
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.weldavel.game321sdk.ACTION_SWITCH_ACCOUNT");
                    // setPackage limits delivery to receivers inside this app's own package.
                    broadcastIntent.setPackage(getPackageName());
                    broadcastIntent.putExtra("LOGIN_USER", loginResult);
                    sendBroadcast(broadcastIntent);
                    setLoginResult(resultCode, loginResult);
                    break;
                case 5321:
                    loginResult = (AccountResult) data.getSerializableExtra("LOGIN_USER");
                    setLoginResult(resultCode, loginResult);
                    break;
            }
        } else if (requestCode == 54307) {
            // A successful sign-in with a non-empty id token caches it under GOOGLE_TOKEN and
            // posts it, together with the current ntoken, to googleLogin_v3. A cancelled sign-in
            // does nothing, and any other failure shows a toast.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            GoogleSignInData signInData = mGoogleSocialHelper.getGoogleSignInData(task);
            if (signInData.isLoginSuccess() && !TextUtils.isEmpty(signInData.getIdToken())) {
                String token = signInData.getIdToken();
                LogUtil.d("NgamesSdk", "google token received");
                CacheUtil.saveString(this, "GOOGLE_TOKEN", token);
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", token);
                params.put("ntoken", getNtoken());
                String requestParams = NgamesUtil.getRequestParams(this, params);
                String url = NgamesUtil.getMethodUrl(this, "googleLogin_v3");

                new GoogleLoginTask().execute(url, requestParams);
            } else if (!signInData.isLoginCanceled()) {
                Toast.makeText(getApplicationContext(), getString(R.string.google_token_missing) , Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Every overload reuses the launching intent as the result data and finishes the activity, so
     * the caller reads LOGIN_USER from that intent.
     */
    private void setLoginResult(int result) {
        Intent data = getIntent();
        setResult(result, data);
        this.finish();
    }

    private void setLoginResult(int result, AccountResult accountResult) {
        Intent data = getIntent();
        data.putExtra("LOGIN_USER", accountResult);
        setResult(result, data);
        this.finish();
    }

    /**
     * loginType is converted with Integer.parseInt, for example "2" becomes account type 2 for
     * Facebook. A non-numeric string would throw NumberFormatException before any result is set.
     */
    private void setLoginResult(int result, AccountResult accountResult, String loginType) {
        Intent data = getIntent();
        accountResult.setAccountType(Integer.parseInt(loginType));
        data.putExtra("LOGIN_USER", accountResult);
        setResult(result, data);
        this.finish();
    }


    /**
     * Sends the cached Facebook token, the current ntoken and the Facebook user id to
     * facebookLogin_v3. The id is also passed as a third task argument so the task can attach it
     * to the returned data.
     */
    public void bindFacebook (String fbUserId) {
        String fbToken = CacheUtil.getString(this, "FACEBOOK_TOKEN", "");
        String token = getNtoken();
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", fbToken);
        params.put("ntoken", token);
        params.put("fbid", fbUserId);
        String requestParams = NgamesUtil.getRequestParams(this, params);
        String fbMethodUrl = NgamesUtil.getMethodUrl(this, "facebookLogin_v3");
        new BindFacebookAccountTask().execute(fbMethodUrl, requestParams, fbUserId);
    }

    /**
     * Prefers the current-user token over the guest token. Example: guest "g1" with current ""
     * returns "g1", and with both set the current token wins. When both are empty it returns "".
     */
    private String getNtoken() {
        String guestToken = CacheUtil.getString(this, "GUEST_TOKEN", "");
        String currentUserToken = CacheUtil.getString(this, "CURRENT_USER_NTOKEN", "");
        if (!StringUtil.isEmpty(currentUserToken)) {
            return currentUserToken;
        } else {
            return guestToken;
        }
    }

    /**
     * The tooltip is anchored below the item and closes on a touch inside or outside it, or after
     * 3000 ms. It is shown after 300 ms and becomes active after 800 ms.
     */
    private void showTip(View view, String text) {
        Tooltip.Builder tipBuilder = new Tooltip.Builder(101)
                .anchor(view, Tooltip.Gravity.BOTTOM)
                .closePolicy(new Tooltip.ClosePolicy()
                        .insidePolicy(true, false)
                        .outsidePolicy(true, false), 3000)
                .activateDelay(800)
                .showDelay(300)
                .text(text)
                .withArrow(false)
                .withOverlay(true)
                .withCustomView(R.layout.tooltip_textview, false);
        final Tooltip toolTip = Tooltip.make(AccountManagementActivity.this, tipBuilder.build());
        toolTip.show();
    }

    /**
     * Finishes with the given result code after delayMillis milliseconds, using the launching
     * intent as data.
     */
    private void setLoginResult(final int result, long delayMillis) {
        // A Handler created this way binds to the calling thread's looper, so this must be called
        // from a thread that has one, such as the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent data = getIntent();

                setResult(result, data);
                AccountManagementActivity.this.finish();
            }
        }, delayMillis);

    }

    /**
     * Probes reachability of the provider with a GET: "2" selects Facebook's site, and any other
     * value selects Google's. A failure shows a network-error toast. Any response, whatever its
     * status, starts the matching login. Both callbacks hop to the UI thread because OkHttp calls
     * back on a background thread.
     */
    private void checkConnected(String from) {
        String url = "http://www.google.com";
        if ("2".equals(from)) {
            url = "http://www.facebook.com";
        }
        sendOkHttpGetRequest(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AccountManagementActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.third_net_error), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                AccountManagementActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ("2".equals(from)) {
                            facebookLogin();
                        } else {
                            googleLogin();
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds a new client on each call and enqueues the request asynchronously, so the callback
     * never runs on the caller's thread.
     */
    private void sendOkHttpGetRequest(String address, Callback callback) {
        OkHttpClient client = new OkHttpClient();
        Request req = new Request.Builder().url(address).build();
        client.newCall(req).enqueue(callback); //异步获取
    }

    /**
     * Posts the device IMEI to getGuestId. A reply with a non-empty "data" and "token" is stored
     * as both the guest and the current user, then used directly for the bind check. A reply
     * missing either key throws JSONException, which is caught, and the items stay unbound.
     */
    private class GetNewGuestTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            Map<String, String> params = new HashMap<>();
            String imei = NgamesUtil.getIMEI(AccountManagementActivity.this);
            params.put("imei", imei);
            String requestParams = NgamesUtil.getRequestParams(AccountManagementActivity.this, params);
            String url = NgamesUtil.getMethodUrl(AccountManagementActivity.this, "getGuestId");

            return HttpUtil.httpPost(url, requestParams);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (!StringUtil.isEmpty(s)) {
                try {
                    JSONObject obj = new JSONObject(s);
                    String accountId = obj.getString("data");
                    String token = obj.getString("token");
                    if (StringUtil.isEmpty(accountId) || StringUtil.isEmpty(token)) {
                    } else {
                        GuestUser guestUser = new GuestUser();
                        guestUser.setGuestId(accountId);
                        guestUser.setGuestToken(token);
                        guestUser.setCurrentUserId(accountId);
                        guestUser.setCurrentUserToken(token);
                        CacheUtil.saveGuest(AccountManagementActivity.this, guestUser);

                        checkBindStatus(token);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Takes the URL, the request parameters and the Facebook user id as its three arguments. ret 0
     * with a token saves the bound user and finishes with 5321 and type "2". ret 0 without a token
     * does nothing and leaves the activity open. Any other ret shows the server message.
     */
    private class BindFacebookAccountTask extends AsyncTask<String, Void, String> {
        private String fbUserId = null;
        @Override
        protected String doInBackground(String... strings) {
            // Written in doInBackground and read in onPostExecute. AsyncTask orders these two
            // steps, so the value is visible on the main thread.
            fbUserId = strings[2];
            return HttpUtil.httpPost(strings[0], strings[1]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (!StringUtil.isEmpty(s)) {
                AccountResult result;
                try {
                    result = new Gson().fromJson(s, AccountResult.class);
                } catch (JsonSyntaxException e) {
                    // A body that is not JSON, such as an error page, ends as an empty one does.
                    setLoginResult(5323);
                    return;
                }
                if (result != null && result.getRet() == 0) {
                    Data data = result.getData();
                    if (data !=null && data.getToken() != null) {
                        data.setFbUserId(fbUserId);
                        // The cached guest is dropped and only the bound user's id and token are
                        // saved as current, so later getNtoken calls return the bound user's
                        // token.
                        CacheUtil.deleteGuestUser(AccountManagementActivity.this);
                        GuestUser guestUser = new GuestUser();
                        guestUser.setCurrentUserId(data.getId());
                        guestUser.setCurrentUserToken(data.getToken());
                        CacheUtil.saveGuest(AccountManagementActivity.this, guestUser);
                        Toast.makeText(getApplicationContext(), R.string.com_weldavel_facebook_bind_success , Toast.LENGTH_LONG).show();
                        setLoginResult(5321, result, "2");
                    }
                } else {
                    Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                setLoginResult(5323);
            }
        }
    }


    /**
     * Unlike the other tasks, this one does not check ret. Any reply with data and a token is
     * saved and finishes with type "1". A reply without data shows getMsg as a toast.
     */
    private class TelraTroLoginTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            return HttpUtil.httpPost(strings[0], strings[1]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (!StringUtil.isEmpty(s)) {
                AccountResult result;
                try {
                    result = new Gson().fromJson(s, AccountResult.class);
                } catch (JsonSyntaxException e) {
                    // A body that is not JSON, such as an error page, ends as an empty one does.
                    setLoginResult(5323);
                    return;
                }
                Data data = result.getData();
                if (data != null) {
                    if (data.getToken() != null) {
                        GuestUser guestUser = new GuestUser();
                        guestUser.setCurrentUserId(data.getId());
                        guestUser.setCurrentUserToken(data.getToken());
                        CacheUtil.saveGuest(AccountManagementActivity.this, guestUser);

                        setLoginResult(5321, result, "1");
                    }
                } else {
                    Toast.makeText(getApplicationContext(), result.getMsg(), Toast.LENGTH_LONG).show();
                }
            } else {
                setLoginResult(5323);
            }
        }
    }


    /**
     * Logs the raw reply. ret 0 with a non-empty token replaces the guest and finishes with 5321
     * and type "3". ret 0 without a token only logs and stays open. Any other ret shows the
     * message as a toast.
     */
    private class GoogleLoginTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            return HttpUtil.httpPost(strings[0], strings[1]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            LogUtil.d("NgamesSDK", s);
            if (!StringUtil.isEmpty(s)) {
                AccountResult result;
                try {
                    result = new Gson().fromJson(s, AccountResult.class);
                } catch (JsonSyntaxException e) {
                    // A body that is not JSON, such as an error page, ends as an empty one does.
                    setLoginResult(5323);
                    return;
                }
                if (result != null && result.getRet() == 0) {
                    Data data = result.getData();
                    if (data != null && !TextUtils.isEmpty(data.getToken())) {
                        LogUtil.d("NgamesSDK", "绑定成功");
                        CacheUtil.deleteGuestUser(AccountManagementActivity.this);
                        GuestUser guestUser = new GuestUser();
                        guestUser.setCurrentUserId(data.getId());
                        guestUser.setCurrentUserToken(data.getToken());
                        CacheUtil.saveGuest(AccountManagementActivity.this, guestUser);
                        Toast.makeText(getApplicationContext(), R.string.com_weldavel_google_bind_success , Toast.LENGTH_LONG).show();
                        setLoginResult(5321, result, "3");
                    } else {
                        LogUtil.d("NgamesSDK", "绑定失败：null");
                    }
                } else {
                    LogUtil.d("NgamesSDK", "绑定失败：" + result.getMessage());
                    Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                setLoginResult(5323);
            }
        }
    }


    /**
     * Marks each account type bound when the server returns a non-empty name for it. Flags are
     * only ever set to true, never cleared. An empty reply, or one without data, leaves every
     * item unbound.
     */
    private class CheckBindStatusTask extends AsyncTask<String, Void, String> {

        /**
         * Arguments are the URL built from checkGuestIdBinding_v2 and the encoded ntoken
         * parameters.
         */
        @Override
        protected String doInBackground(String... params) {
            return HttpUtil.httpPost(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (!StringUtil.isEmpty(s)) {
                BindStatusResult bindStatusResult;
                try {
                    bindStatusResult = new Gson().fromJson(s, BindStatusResult.class);
                } catch (JsonSyntaxException e) {
                    // A body that is not JSON, such as an error page, ends as an empty one does.
                    return;
                }
                // An error reply, such as one for an expired token, has no data section.
                if (bindStatusResult == null || bindStatusResult.getData() == null) {
                    return;
                }
                bindStatusResult.getData().getGuest();
                BindAccount fbBindAccount = bindStatusResult.getData().getFacebook();
                BindAccount googleBindAccount = bindStatusResult.getData().getGoogle();
                BindAccount ngamesBindAccount = bindStatusResult.getData().getNgames();

                // A null BindAccount leaves the name from an earlier reply unchanged.
                if (fbBindAccount != null) {
                    facebookName = fbBindAccount.getName();
                }

                if (googleBindAccount != null) {
                    googleName = googleBindAccount.getName();
                }

                if (ngamesBindAccount != null) {
                    ngamesName = ngamesBindAccount.getName();
                }

                // An empty name leaves both the item and its flag untouched, so an item already
                // marked bound stays bound.
                if (!StringUtil.isEmpty(googleName)) {
                    googleItem.setBindAccount(googleName);
                    isGoogleBinded = true;
                }

                if (!StringUtil.isEmpty(facebookName)) {
                    facebookItem.setBindAccount(facebookName);
                    isFacebookBinded = true;
                }

                if (!StringUtil.isEmpty(ngamesName)) {
                    telratroItem.setBindAccount(ngamesName);
                    isNgamesBinded = true;
                }

                // Refreshes every visible item at once, because up to three bind names may change
                // in a single reply.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
