/*
 * Runs a third-party sign-in picked by the launching intent's "type" extra (1 for Facebook, 2 for
 * Google), trades the provider's token for a game account on the server, and finishes with a
 * result code for the caller. Provider results come back through onActivityResult. Every result
 * goes to the Facebook callback manager, and request code 54307 is read as a Google sign-in. A
 * sign-in that gets a token caches it and starts ThirdAccountLoginTask, which posts to the server
 * off the main thread. Back on the main thread, the task caches the returned token and id as the
 * guest user. The setLoginResult overloads report the outcome: 5321 with the account on success,
 * 5322 on the cancel paths and 5323 on the failure paths.
 */
package com.weldavel.game321sdk;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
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
import com.weldavel.game321sdk.bean.ErrorInfo;
import com.weldavel.game321sdk.bean.GuestUser;
import com.weldavel.game321sdk.google.GoogleSignInData;
import com.weldavel.game321sdk.google.GoogleSocialHelper;
import com.weldavel.game321sdk.utils.CacheUtil;
import com.weldavel.game321sdk.utils.DeviceUtils;
import com.weldavel.game321sdk.utils.ExceptionUtil;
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

public class LoginActivity extends BaseActivity {

    /**
     * Set in onCreate; googleLogin starts the sign-in through it, and onActivityResult turns the
     * returned task into GoogleSignInData through it.
     */
    private GoogleSocialHelper mGoogleSocialHelper;
    /**
     * Obtained in the constructor, so it exists before any activity result can arrive;
     * facebookLogin registers its callback on it and onActivityResult forwards every result to it.
     */
    private CallbackManager mCallBackManager;

    public LoginActivity() {
        this.mCallBackManager = CallbackManagerFactory.getInstance();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before initialize, because the Google path calls signIn on it straight
        // away.
        mGoogleSocialHelper = GoogleSocialHelper.getInstance(this, null, null);
        initialize();
    }

    private void initialize() {
        onClickLogin();
    }

    /**
     * Bundle.getInt returns 0 for a missing key, so a missing "type", 0, or any value other than 1
     * or 2 starts no login and leaves the activity open with no result set.
     */
    private void onClickLogin() {
        if (getIntent() != null) {
            if (getIntent().getExtras() != null && getIntent().getExtras().getInt("type") > 0) {
                if (getIntent().getExtras().getInt("type") == 1) {
                    facebookLogin();
                } else if (getIntent().getExtras().getInt("type") == 2) {
                    googleLogin();
                }
            }
        }
    }

    private void facebookLogin() {
        List<String> permissions = new ArrayList<String>() {{
            add("public_profile");
            add("email");
        }};
        LoginManager loginManager = LoginManager.getInstance();
        // Any current Facebook session is logged out first, so the login below starts without a
        // cached access token.
        loginManager.logOut();
        loginManager.setDefaultAudience(loginManager.getDefaultAudience());
        loginManager.setLoginBehavior(loginManager.getLoginBehavior());
        loginManager.logInWithReadPermissions(this, permissions);
        // Registering after the login call still works, because the login result only arrives
        // later through onActivityResult, which hands it to mCallBackManager.
        FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                String url;
                AccessToken accessToken = loginResult.getAccessToken();
                // The token is cached under FACEBOOK_TOKEN before the server call, so it stays
                // stored even if that call fails.
                CacheUtil.saveString(LoginActivity.this, "FACEBOOK_TOKEN", accessToken.getToken());
                String fbToken = accessToken.getToken();
                String fbUserId = accessToken.getUserId();
                HashMap<String, String> params = new HashMap<>();
                params.put("token", fbToken);
                params.put("fbid", fbUserId);
                String requestParams = NgamesUtil.getRequestParams(LoginActivity.this, params);
                url = NgamesUtil.getMethodUrl(LoginActivity.this, "facebookLogin_v3");
                // "2" becomes the account type on success, and the fourth argument lets the task
                // copy the Facebook user id into the returned data.
                new ThirdAccountLoginTask().execute(url, requestParams, "2", fbUserId);
            }

            @Override
            public void onCancel() {
                // The same code as the Google cancel branch, so the caller sees one value for a
                // user cancel from either provider.
                setLoginResult(5322);
            }

            @Override
            public void onError(FacebookException exception) {
                Toast.makeText(getApplicationContext(), exception.getMessage(), Toast.LENGTH_SHORT).show();
                setLoginResult(5323);
            }
        };
        loginManager.registerCallback(mCallBackManager, callback);
    }

    private void googleLogin() {
        // Any status other than SUCCESS shows a long toast and finishes with 5323 after 3000 ms,
        // leaving time for the toast before the activity closes.
        int statusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (statusCode == ConnectionResult.SUCCESS) {
            mGoogleSocialHelper.signIn();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.gps_missing), Toast.LENGTH_LONG).show();
            setLoginResult(5323, 3000L);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded whatever its request code, ahead of the Google check below.
        mCallBackManager.onActivityResult(requestCode, resultCode, data);
        // Google sign-in request code
        if (requestCode == 54307) {
            Task<GoogleSignInAccount> signInTask = GoogleSignIn.getSignedInAccountFromIntent(data);
            GoogleSignInData signInData = mGoogleSocialHelper.getGoogleSignInData(signInTask);
            // Both conditions are needed. For example, a successful sign-in that carries an empty
            // id token skips the cancel branch and finishes as a failure with 5323.
            if (signInData.isLoginSuccess() && !TextUtils.isEmpty(signInData.getIdToken())) {
                String idToken = signInData.getIdToken();
                LogUtil.d("NgamesSdk", "token received");
                CacheUtil.saveString(this, "GOOGLE_TOKEN", idToken);
                HashMap<String, String> params = new HashMap<>();
                params.put("token", idToken);
                String requestParams = NgamesUtil.getRequestParams(this, params);
                String url = NgamesUtil.getMethodUrl(this, "googleLogin_v3");
                // Only three arguments are passed, so the task leaves fbUserId null, and the
                // account type set on success is 3.
                new ThirdAccountLoginTask().execute(url, requestParams, "3");
            } else if (signInData.isLoginCanceled()) {
                setLoginResult(5322);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.google_token_missing), Toast.LENGTH_LONG).show();
                setLoginResult(5323);
            }
        }
    }

    /**
     * Finishes with only a code; the intent handed back is the one that launched the activity,
     * with nothing added.
     */
    private void setLoginResult(int resultId) {
        Intent intent = getIntent();
        setResult(resultId, intent);
        finish();
    }

    /**
     * type is parsed as an int, so callers must pass a numeric string ("2" or "3" here); the
     * account goes back under the LOGIN_USER extra.
     */
    private void setLoginResult(int resultId, AccountResult accountResult, String type) {
        Intent intent = getIntent();
        accountResult.setAccountType(Integer.parseInt(type));
        intent.putExtra("LOGIN_USER", accountResult);
        setResult(resultId, intent);
        finish();
    }

    /**
     * new Handler() binds to the looper of the calling thread; the callers run on the main thread,
     * so the finish happens there after delayMillis.
     */
    private void setLoginResult(final int resultId, long delayMillis) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = getIntent();
                setResult(resultId, intent);
                finish();
            }
        }, delayMillis);
    }

    private void checkConnected(final String type) {
        String url = "http://www.google.com";
        if ("2".equals(type)) {
            url = "http://www.facebook.com";
        }
        sendOkHttpGetRequest(url, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.third_net_error), Toast.LENGTH_SHORT).show();
                        setLoginResult(5323, 3000L);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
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
        Request request = new Request.Builder()
                .url(url)
                .build();
        Call call = client.newCall(request);
        call.enqueue(callback);
    }

    private void sendException(String type, Exception ex) {
        ErrorInfo errorInfo = new ErrorInfo();
        ErrorInfo.ErrorData data = new ErrorInfo.ErrorData();
        data.setAppVersion(DeviceUtils.getVersionName(this));
        data.setDeviceName(DeviceUtils.getDeviceName());
        data.setOsVersion(DeviceUtils.getOsVersion());
        data.setAppId(NgamesUtil.getAppId(this));
        data.setOs("android");
        data.setSdkVersion("3.3.8");
        data.setTag(type);
        data.setTimestamp(System.currentTimeMillis());
        data.setException(ex.getMessage());
        errorInfo.setMsg(data);
        ExceptionUtil.sendExceptionData(errorInfo);
    }

    private void sendException(String type) {
        ErrorInfo errorInfo = new ErrorInfo();
        ErrorInfo.ErrorData data = new ErrorInfo.ErrorData();
        data.setAppVersion(DeviceUtils.getVersionName(this));
        data.setDeviceName(DeviceUtils.getDeviceName());
        data.setOsVersion(DeviceUtils.getOsVersion());
        data.setAppId(NgamesUtil.getAppId(this));
        data.setOs("android");
        data.setSdkVersion("3.3.8");
        data.setTag(type);
        data.setTimestamp(System.currentTimeMillis());
        errorInfo.setMsg(data);
        ExceptionUtil.sendExceptionData(errorInfo);
    }

    /**
     * Arguments to execute are the URL, the request body, the account type string and, for
     * Facebook only, the user id. doInBackground posts off the main thread and onPostExecute sets
     * the result on it.
     */
    private class ThirdAccountLoginTask extends AsyncTask<String, Void, String> {

        private String type;
        private String fbUserId = null;

        @Override
        protected String doInBackground(String... params) {
            // type and fbUserId are kept in fields because onPostExecute receives only the
            // response string.
            type = params[2];
            if (params.length > 3) {
                fbUserId = params[3];
            }
            // The raw reply string is handed to onPostExecute, where an empty reply ends as a
            // failure with 5323.
            return HttpUtil.httpPost(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (!StringUtil.isEmpty(s)) {
                LogUtil.d("NgamesSdk", String.format("ThirdAccountLoginTask result : %s", s));
                Gson gson = new Gson();
                AccountResult accountResult;
                try {
                    accountResult = gson.fromJson(s, AccountResult.class);
                } catch (JsonSyntaxException e) {
                    // A body that is not JSON, such as an error page, ends as an empty one does.
                    setLoginResult(5323);
                    return;
                }
                Data data = accountResult.getData();
                // Only the Facebook path supplies an id, so Google data is passed on as the server
                // sent it.
                if (fbUserId != null && data != null) {
                    data.setFbUserId(fbUserId);
                }
                if (data != null) {
                    // Only a response carrying a token finishes with success; one without fails.
                    // Before success, the returned token and id replace the cached guest user.
                    if (data.getToken() != null) {
                        GuestUser guestUser = new GuestUser();
                        guestUser.setCurrentUserToken(data.getToken());
                        guestUser.setCurrentUserId(data.getId());
                        CacheUtil.saveGuest(LoginActivity.this, guestUser);
                        setLoginResult(5321, accountResult, type);
                    } else {
                        setLoginResult(5323);
                    }
                } else {
                    LogUtil.d("NgamesSdk", "ThirdAccountLoginTask result data: null");
                    setLoginResult(5323);
                }
            } else {
                LogUtil.d("NgamesSdk", "ThirdAccountLoginTask result : null");
                setLoginResult(5323);
            }
        }
    }
}
