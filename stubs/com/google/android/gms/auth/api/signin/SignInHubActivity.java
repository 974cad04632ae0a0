// Stand-in for Google Sign-In's sign-in screen (no Google service here): it finishes at once, cancelled.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Started for a result with what the sign-in asks for (see GoogleSignIn's EXTRA_ names). Tests hand
 * the started intent a result of their own with GoogleSignIn.EXTRA_ID_TOKEN and the other result
 * extras.
 */
public class SignInHubActivity extends Activity {

    private static final String TAG = "GoogleSignIn";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "no Google service here, sign-in cancelled");
        setResult(RESULT_CANCELED);
        finish();
    }
}
