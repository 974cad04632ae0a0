/*
 * Lets the player switch the signed-in game account through Google, Facebook, a Telratro username
 * and password dialog, or a cached guest token. A grid lists only the enabled providers, and a tap
 * starts that provider's sign-in. The resulting token is posted to a server method by an
 * AsyncTask, and the JSON reply is parsed with Gson into an AccountResult. switchAccunt then
 * caches the new current user and finishes with result code 5324, putting the result in the
 * LOGIN_USER extra of the launching intent. Google and Facebook results arrive through
 * onActivityResult, and those two share one tap-debounce timestamp.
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
import com.weldavel.game321sdk.bean.ui.AccountItem;
import com.weldavel.game321sdk.data.enums.AccountType;
import com.weldavel.game321sdk.google.GoogleSignInData;
import com.weldavel.game321sdk.google.GoogleSocialHelper;
import com.weldavel.game321sdk.interfaces.OnItemListener;
import com.weldavel.game321sdk.sdk.NgamesSdk;
import com.weldavel.game321sdk.ui.adapter.AccountReplaceAdapter;
import com.weldavel.game321sdk.utils.CacheUtil;
import com.weldavel.game321sdk.utils.HttpUtil;
import com.weldavel.analytics.utils.LogUtil;
import com.weldavel.game321sdk.utils.NgamesUtil;
import com.weldavel.analytics.utils.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ReplaceAccountActivity extends BaseActivity implements OnItemListener {

    /**
     * Holds only the providers that are enabled, so an adapter position indexes this list, not a
     * fixed provider order. onItemClick reads entries from it by position.
     */
    List<AccountItem> mAccountItemList;
    AccountReplaceAdapter adapter;
    RecyclerView recycler;
    /**
     * Facebook login results reach this manager only because onActivityResult forwards every
     * activity result to it.
     */
    private CallbackManager mCallBackManager = CallbackManagerFactory.getInstance();

    AccountItem googleItem;
    AccountItem facebookItem;
    AccountItem telratroItem;
    AccountItem guestItem;
    /**
     * Set in initItemList from the cached guest. It is later sent by guestReplace and copied into
     * the guest reply's data.
     */
    private String guestToken;
    private GoogleSocialHelper mGoogleSocialHelper;
    /**
     * Time of the last accepted Google or Facebook tap, in milliseconds. Both providers share it,
     * so a tap on one also blocks the other for TIME_INTERVAL.
     */
    private long lastTime;
    /**
     * Debounce window of 2000 ms for the Google and Facebook entries. Telratro and guest taps are
     * not debounced.
     */
    private static final long TIME_INTERVAL = 2000L;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_weldavel_layout_replace_account);
        // signIn on this helper starts the Google flow, and its result comes back through
        // onActivityResult.
        mGoogleSocialHelper = GoogleSocialHelper.getInstance(this, null, null);
        // initView must run first, because initItemList sets the layout manager and adapter on the
        // recycler it finds.
        initView();
        initItemList();
    }

    private void initView() {
        recycler = findViewById(R.id.recycler);
    }

    private void initItemList() {
        mAccountItemList = new ArrayList<>();

        googleItem = new AccountItem(AccountType.Google, R.string.account_google,
                R.drawable.com_weldavel_icon_google, R.color.com_weldavel_account_google_bg_color);
        facebookItem = new AccountItem(AccountType.Facebook, R.string.account_facebook,
                R.drawable.com_weldavel_icon_facebook, R.color.com_weldavel_account_facebook_bg_color);
        telratroItem = new AccountItem(AccountType.Telratro, R.string.account_telratro,
                R.drawable.ngames, R.color.com_weldavel_account_telratro_bg_color);
        guestItem = new AccountItem(AccountType.Guest, R.string.account_guest, R.drawable.biao4, R.color.com_weldavel_account_guest_bg_color);
        // Each provider entry appears only when its NgamesSdk flag is set. The list order, Google,
        // Facebook, Telratro then guest, is the order shown in the grid.
        if(NgamesSdk.isSupportGoogle){
            mAccountItemList.add(googleItem);
        }
        if(NgamesSdk.isSupportFacebook){
            mAccountItemList.add(facebookItem);
        }
        if(NgamesSdk.isSupportTelratro){
            mAccountItemList.add(telratroItem);
        }
        // The guest entry is added only when a cached guest exists with a non-empty token. As a
        // result, guestReplace is never reached from the grid without a token.
        GuestUser guestUser = CacheUtil.getGuest(ReplaceAccountActivity.this);
        if (guestUser != null) {
            guestToken = guestUser.getGuestToken();
            if (!StringUtil.isEmpty(guestToken)) {
                mAccountItemList.add(guestItem);
            }
        }
        adapter = new AccountReplaceAdapter(getApplicationContext(), mAccountItemList, this);
        // Landscape and any unknown orientation use two columns, and only portrait drops to one.
        int orientation = getResources().getConfiguration().orientation;
        int columnCount = 2;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columnCount = 2;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            columnCount = 1;
        }
        recycler.setLayoutManager(new GridLayoutManager(getApplicationContext(), columnCount));
        recycler.setAdapter(adapter);
    }

    @Override
    public void onItemClick(int position) {
        // Rejects positions outside the current list, for example a stale click delivered after
        // the list changed.
        if (position < 0 || position >= mAccountItemList.size()) {
            return;
        }
        AccountItem accountItem = mAccountItemList.get(position);
        AccountType accountType = accountItem.accountType;
        // Dispatch is by the entry's account type because positions shift with the provider flags.
        // With Google disabled and Facebook enabled, position 0 is Facebook.
        if (accountType == AccountType.Google) {
            googleReplace();
        } else if (accountType == AccountType.Facebook) {
            facebookReplace();
        } else if (accountType == AccountType.Telratro) {
            ngamesReplace();
        } else if (accountType == AccountType.Guest) {
            guestReplace();
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    public void goBack(View view) {
        finish();
    }

    public void guestReplace() {
        // The stored guest token is exchanged through the token_v2 method. The reply is handled in
        // GuestLoginTask, which finishes the switch with type "0".
        String guestUrl = NgamesUtil.getMethodUrl(this, "token_v2");
        HashMap<String, String> params = new HashMap<>();
        params.put("token", guestToken);
        String requestParams = NgamesUtil.getRequestParams(this, params);
        new GuestLoginTask().execute(guestUrl, requestParams);
    }

    public void ngamesReplace() {
        // The login and register dialogs share one rule. A ret of 0 with a token switches with
        // type "1", and any other ret finishes with result code 5323. A ret of 0 without data or a
        // token leaves the activity open and does nothing.
        NgamesLoginDialog loginDialog = new NgamesLoginDialog(ReplaceAccountActivity.this, R.style.Dialog_Translucent_NoTitle);
        loginDialog.setLoginDialogCallback(new NgamesLoginDialog.LoginDialogCallback() {
            @Override
            public void login(AccountResult accountResult) {
                if (accountResult.getRet() == 0) {
                    Data data = accountResult.getData();
                    if (data != null && data.getToken() != null) {
                        switchAccunt(data, "1", accountResult);
                    }
                } else {
                    setLoginResult(5323);
                }
            }

            @Override
            public void register() {
                NgamesRegisterDialog registerDialog = new NgamesRegisterDialog(ReplaceAccountActivity.this, R.style.Dialog_Translucent_NoTitle);
                registerDialog.setCallback(new NgamesRegisterDialog.RegisterDialogCallback() {
                    @Override
                    public void onResult(AccountResult accountResult) {
                        if (accountResult.getRet() == 0) {
                            Data data = accountResult.getData();
                            if (data != null && data.getToken() != null) {
                                switchAccunt(data, "1", accountResult);
                            }
                        } else {
                            setLoginResult(5323);
                        }
                    }
                });
                registerDialog.show();
            }

            @Override
            public void findPassword() {
                String lang = CacheUtil.getString(ReplaceAccountActivity.this, "LANG", "");
                NgamesUtil.goWeb(ReplaceAccountActivity.this, "https://passport.game-portal.example/popup/forgetPassword");
            }
        });
        loginDialog.show();
    }

    public void facebookReplace() {
        // For example, a Facebook tap at 10000 ms followed by a Google tap at 11500 ms gives 1500
        // < 2000, so the second tap is ignored.
        if (System.currentTimeMillis() - lastTime < TIME_INTERVAL) {
            return;
        }
        lastTime = System.currentTimeMillis();
        facebookLogin();
    }


    private void facebookLogin() {
        // Asks only for the public profile and email read permissions.
        List<String> permissions = new ArrayList<String>() {
            {
                add("public_profile");
                add("email");
            }
        };
        LoginManager loginManager = LoginManager.getInstance();
        // Logging out first makes sure a new login prompt and a new access token are used, not a
        // session already cached by the SDK.
        loginManager.logOut();
        loginManager.setDefaultAudience(loginManager.getDefaultAudience());
        loginManager.setLoginBehavior(loginManager.getLoginBehavior());
        loginManager.logInWithReadPermissions(this, permissions);
        // The callback is registered after logInWithReadPermissions has been called. This still
        // works because the result only arrives later, through onActivityResult and
        // mCallBackManager.
        FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();
                String fbUserId = accessToken.getUserId();
                // The raw Facebook token is cached under "fbinvite" before the server call, so it
                // is stored even if the server exchange then fails.
                CacheUtil.saveString(ReplaceAccountActivity.this, "fbinvite", accessToken.getToken());
                String token = accessToken.getToken();
                HashMap<String, String> params = new HashMap<>();
                params.put("token", token);
                params.put("fbid", fbUserId);
                String requestParams = NgamesUtil.getRequestParams(ReplaceAccountActivity.this, params);
                String url = NgamesUtil.getMethodUrl(ReplaceAccountActivity.this, "facebookLogin_v2");
                FacebookLoginTask facebookLoginTask = new FacebookLoginTask();
                // fbUserId goes in as the third argument so that the task can attach it to the
                // returned Data, because the server reply is not read for it.
                facebookLoginTask.execute(url, requestParams, fbUserId);

            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
                // Shows the SDK's error message. A cancel, by contrast, leaves the screen open
                // without any message.
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        };

        loginManager.registerCallback(mCallBackManager, facebookCallback);
    }

    public void googleReplace() {
        if (System.currentTimeMillis() - lastTime < TIME_INTERVAL) {
            return;
        }
        lastTime = System.currentTimeMillis();
        googleLogin();
    }

    private void googleLogin() {
        // Any availability status other than SUCCESS shows the missing-services toast, and the
        // sign-in is not attempted.
        GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        Integer playServicesStatus = googleApi.isGooglePlayServicesAvailable(this);
        if (playServicesStatus != null && playServicesStatus != ConnectionResult.SUCCESS) {
            Toast.makeText(getApplicationContext(), getString(R.string.gps_missing), Toast.LENGTH_LONG).show();
        } else {
            mGoogleSocialHelper.signIn();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded before the request code checks, because the Facebook login result uses its own
        // request code and is picked out by the callback manager.
        mCallBackManager.onActivityResult(requestCode, resultCode, data);
        // The first branch passes on only result code 5323 and ends this activity with it. Other
        // result codes for that request are ignored.
        if (requestCode == 54208) {
            if (resultCode == 5323) {
                setLoginResult(resultCode);
            }
        } else if (requestCode == 54307) {
            // The returned intent is read as a Google sign-in result. Only a successful sign-in
            // with a non-empty ID token goes on to the server.
            Task<GoogleSignInAccount> googleSignInTask = GoogleSignIn.getSignedInAccountFromIntent(data);
            GoogleSignInData googleSignInData = mGoogleSocialHelper.getGoogleSignInData(googleSignInTask);

            if (googleSignInData.isLoginSuccess() && !TextUtils.isEmpty(googleSignInData.getIdToken())) {
                String token = googleSignInData.getIdToken();
                // The ID token is cached under GOOGLE_TOKEN before the googleLogin_v3 request is
                // sent.
                CacheUtil.saveString(this, "GOOGLE_TOKEN", token);
                HashMap<String, String> params = new HashMap<>();
                params.put("token", token);
                String requestParams = NgamesUtil.getRequestParams(this, params);
                String url = NgamesUtil.getMethodUrl(this, "googleLogin_v3");
                new GoogleLoginTask().execute(url, requestParams);
            } else if (googleSignInData.isLoginCanceled()) {
                LogUtil.d("NgamesSDK", "取消Google登录");
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.google_token_missing), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * type must be a numeric string, because setLoginResult parses it with Integer.parseInt. The
     * callers pass "0" for guest, "1" for Telratro, "2" for Facebook and "3" for Google.
     */
    public void switchAccunt(Data data, String type, AccountResult accountResult) {
        // The else branch runs only when the returned id equals the cached CURRENT_USER_ID. In
        // that case the user is told they are already logged in and the activity stays open.
        if (!CacheUtil.getString(getApplicationContext(), "CURRENT_USER_ID", "").equals(data.getId()) || type == "1") {
            // A new GuestUser with only the current token and id is saved as the cached guest
            // record.
            GuestUser guestUser = new GuestUser();
            guestUser.setCurrentUserToken(data.getToken());
            guestUser.setCurrentUserId(data.getId());
            CacheUtil.saveGuest(ReplaceAccountActivity.this, guestUser);
            Toast.makeText(getApplicationContext(), getString(R.string.switch_account_success), Toast.LENGTH_SHORT).show();
            // Uses result code 5324 with the account type attached, then finishes.
            setLoginResult(5324, accountResult, type);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.switch_account_logined), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An empty or null reply ends silently, with no toast. A reply whose data is null shows the
     * failure toast.
     */
    private class GuestLoginTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return HttpUtil.httpPost(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String responseStr) {
            super.onPostExecute(responseStr);
            if (!StringUtil.isEmpty(responseStr)) {
                Gson gson = new Gson();
                AccountResult accountResult;
                try {
                    accountResult = gson.fromJson(responseStr, AccountResult.class);
                } catch (JsonSyntaxException e) {
                    // A body that is not JSON, such as an error page, ends as an empty one does.
                    return;
                }
                Data data = accountResult.getData();
                if (data != null) {
                    if (data.getId() != null) {
                        // The guest reply is used for its id, and the token passed on is the
                        // cached guest token rather than anything taken from the reply.
                        accountResult.getData().setToken(guestToken);
                        switchAccunt(data, "0", accountResult);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.switch_account_failure, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Unlike the guest task, a reply whose data has no token is ignored silently, while a null
     * data object shows the failure toast.
     */
    private class GoogleLoginTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return HttpUtil.httpPost(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String responseStr) {
            super.onPostExecute(responseStr);
            if (!StringUtil.isEmpty(responseStr)) {
                Gson gson = new Gson();
                AccountResult accountResult;
                try {
                    accountResult = gson.fromJson(responseStr, AccountResult.class);
                } catch (JsonSyntaxException e) {
                    // A body that is not JSON, such as an error page, ends as an empty one does.
                    return;
                }
                Data data = accountResult.getData();
                if (data != null) {
                    if (data.getToken() != null) {
                        switchAccunt(data, "3", accountResult);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.switch_account_failure, Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * This is the only task that shows the failure toast for an empty reply and for non-JSON text
     * as well.
     */
    private class FacebookLoginTask extends AsyncTask<String, Void, String> {
        private String fbUserId = null;

        @Override
        protected String doInBackground(String... params) {
            // The id is stored in doInBackground and then read back in onPostExecute, which runs
            // after doInBackground has returned.
            fbUserId = params[2];
            return HttpUtil.httpPost(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String responseStr) {
            super.onPostExecute(responseStr);
            if (!StringUtil.isEmpty(responseStr)) {
                Gson gson = new Gson();
                AccountResult accountResult;
                try {
                    accountResult = gson.fromJson(responseStr, AccountResult.class);
                } catch (JsonSyntaxException e) {
                    // A body that is not JSON, such as an error page, ends as an empty one does.
                    Toast.makeText(getApplicationContext(), R.string.switch_account_failure, Toast.LENGTH_LONG).show();
                    return;
                }
                Data data = accountResult.getData();
                if (data != null) {
                    // The Facebook user id is attached even when there is no token. In that case
                    // no switch follows.
                    data.setFbUserId(fbUserId);
                }
                if (data != null && data.getToken() != null) {
                    switchAccunt(data, "2", accountResult);
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.switch_account_failure, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns the launching intent unchanged as the result data and closes the screen.
     */
    private void setLoginResult(int resultCode) {
        Intent intent = getIntent();
        setResult(resultCode, intent);
        finish();
    }

    private void setLoginResult(int resultCode, AccountResult accountResult, String type) {
        Intent intent = getIntent();
        // Throws NumberFormatException if type is not numeric. The value becomes the
        // AccountResult's account type before it is put in the LOGIN_USER extra.
        accountResult.setAccountType(Integer.parseInt(type));
        intent.putExtra("LOGIN_USER", accountResult);
        setResult(resultCode, intent);
        finish();
    }


    private void setLoginResult(final int resultCode, long delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = getIntent();
                setResult(resultCode, intent);
                finish();
            }
        }, delay);
    }

    private void checkConnected(final String type) {
        String baseUrl = "http://www.google.com";
        if ("2".equals(type)) {
            baseUrl = "http://www.facebook.com";
        }
        sendOkHttpGetRequest(baseUrl, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.third_net_error), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ("2".equals(type)) {
                            facebookLogin();
                        } else {
                            googleLogin();
                        }
                    }
                });
            }
        });
    }

    private void sendOkHttpGetRequest(String url, Callback callback) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(callback);
    }
}
