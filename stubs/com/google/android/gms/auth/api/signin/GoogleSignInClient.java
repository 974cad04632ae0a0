// Stand-in for Google Sign-In's client (sign-in service, not rebuilt here): the sign-in screen's intent and sign-out.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public class GoogleSignInClient {

    private static final String TAG = "GoogleSignIn";

    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    /**
     * Nothing is kept signed in here, so signing out always completes.
     */
    public Task<Void> signOut() {
        Log.i(TAG, "signOut");
        return Tasks.forResult(null);
    }

    /**
     * An explicit intent to the stand-in sign-in screen, carrying what this client asks for.
     */
    public Intent getSignInIntent() {
        Intent intent = new Intent(activity, SignInHubActivity.class);
        intent.putStringArrayListExtra(GoogleSignIn.EXTRA_SCOPES, new ArrayList<String>(options.getScopes()));
        intent.putExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID, options.getServerClientId());
        intent.putExtra(GoogleSignIn.EXTRA_REQUEST_ID_TOKEN, options.isIdTokenRequested());
        intent.putExtra(GoogleSignIn.EXTRA_REQUEST_SERVER_AUTH_CODE, options.isServerAuthCodeRequested());
        return intent;
    }
}
