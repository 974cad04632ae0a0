// Stand-in for the Facebook SDK's login manager (sign-in service, not rebuilt here): starts the login screen for a result.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    private static final String TAG = "LoginManager";

    private static volatile LoginManager instance;

    private DefaultAudience defaultAudience = DefaultAudience.FRIENDS;
    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
    private AccessToken currentAccessToken;
    private CallbackManagerImpl.ResultCallback<LoginResult> loginCallback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new LoginManager();
                }
            }
        }
        return instance;
    }

    public synchronized void logOut() {
        Log.i(TAG, "logOut" + (currentAccessToken != null ? " user " + currentAccessToken.getUserId() : ""));
        // Only clears the token this manager holds, where the real SDK also clears the current
        // AccessToken and Profile.
        currentAccessToken = null;
    }

    public DefaultAudience getDefaultAudience() {
        return defaultAudience;
    }

    public LoginManager setDefaultAudience(DefaultAudience defaultAudience) {
        this.defaultAudience = defaultAudience;
        return this;
    }

    public LoginBehavior getLoginBehavior() {
        return loginBehavior;
    }

    public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
        return this;
    }

    /**
     * Starts the login screen for a result (request code FacebookActivity.REQUEST_CODE_LOGIN) with
     * the asked permissions; the result reaches the registered callback through
     * CallbackManager.onActivityResult.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        ArrayList<String> asked = new ArrayList<String>();
        if (permissions != null) {
            asked.addAll(permissions);
        }
        synchronized (this) {
            if (loginCallback != null) {
                loginCallback.expectResult();
            }
        }
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putExtra(FacebookActivity.EXTRA_ACTION, FacebookActivity.ACTION_LOGIN);
        intent.putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, asked);
        if (defaultAudience != null) {
            intent.putExtra(FacebookActivity.EXTRA_DEFAULT_AUDIENCE, defaultAudience.name());
        }
        if (loginBehavior != null) {
            intent.putExtra(FacebookActivity.EXTRA_LOGIN_BEHAVIOR, loginBehavior.name());
        }
        Log.i(TAG, "logInWithReadPermissions " + asked);
        activity.startActivityForResult(intent, FacebookActivity.REQUEST_CODE_LOGIN);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        CallbackManagerImpl.ResultCallback<LoginResult> resultCallback = new CallbackManagerImpl.ResultCallback<LoginResult>(callback) {
            @Override
            protected LoginResult toResult(Intent data) {
                String token = data.getStringExtra(FacebookActivity.EXTRA_ACCESS_TOKEN);
                String userId = data.getStringExtra(FacebookActivity.EXTRA_USER_ID);
                if (token == null || token.length() == 0 || userId == null || userId.length() == 0) {
                    throw new FacebookException("Login result carries no access token or user id");
                }
                AccessToken accessToken = new AccessToken(token, userId);
                synchronized (LoginManager.this) {
                    // Kept only in this manager, where the real SDK makes it the current
                    // AccessToken for the whole app.
                    currentAccessToken = accessToken;
                }
                // Carries only the token, where the real result also lists the granted and denied
                // permissions.
                return new LoginResult(accessToken);
            }
        };
        synchronized (this) {
            loginCallback = resultCallback;
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(FacebookActivity.REQUEST_CODE_LOGIN, resultCallback);
    }
}
