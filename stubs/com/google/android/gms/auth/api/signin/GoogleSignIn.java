// Stand-in for Google Sign-In's entry point (sign-in service, not rebuilt here): makes clients and reads the sign-in screen's result.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class GoogleSignIn {

    private static final String TAG = "GoogleSignIn";

    // Status codes of a failed sign-in (as GoogleSignInStatusCodes names them).
    public static final int SIGN_IN_FAILED = 12500;
    public static final int SIGN_IN_CANCELLED = 12501;

    // Extras of the sign-in screen's request.
    public static final String EXTRA_SCOPES = "scopes";
    public static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
    public static final String EXTRA_REQUEST_ID_TOKEN = "request_id_token";
    public static final String EXTRA_REQUEST_SERVER_AUTH_CODE = "request_server_auth_code";

    // Extras of the sign-in screen's result.
    public static final String EXTRA_ID_TOKEN = "id_token";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "display_name";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_PHOTO_URL = "photo_url";
    public static final String EXTRA_GRANTED_SCOPES = "granted_scopes";
    public static final String EXTRA_ERROR = "error";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /**
     * A successful task with the account when the result carries an id token; else a task failed
     * with ApiException SIGN_IN_FAILED (12500) when it carries an error text, SIGN_IN_CANCELLED
     * (12501) otherwise (cancelled, no data, no token).
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        if (idToken != null && idToken.length() > 0) {
            String photoUrl = data.getStringExtra(EXTRA_PHOTO_URL);
            ArrayList<String> scopes = data.getStringArrayListExtra(EXTRA_GRANTED_SCOPES);
            GoogleSignInAccount account = new GoogleSignInAccount(
                    data.getStringExtra(EXTRA_ID),
                    idToken,
                    data.getStringExtra(EXTRA_EMAIL),
                    data.getStringExtra(EXTRA_DISPLAY_NAME),
                    photoUrl != null ? Uri.parse(photoUrl) : null,
                    scopes != null ? new LinkedHashSet<String>(scopes) : null);
            Log.i(TAG, "signed in id=" + account.getId() + " email=" + account.getEmail());
            return Tasks.forResult(account);
        }
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        if (error != null) {
            Log.i(TAG, "sign-in failed: " + error);
            return Tasks.forException(new ApiException(SIGN_IN_FAILED, error));
        }
        Log.i(TAG, "sign-in cancelled");
        return Tasks.forException(new ApiException(SIGN_IN_CANCELLED, "Sign in cancelled"));
    }
}
