// Stand-in for the Facebook SDK's screen that runs login, share and game request dialogs (no Facebook service here).
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Started for a result by LoginManager, ShareDialog and GameRequestDialog with what was asked in
 * its extras. No Facebook service exists here, so it finishes at once with RESULT_CANCELED; a
 * request that failed its checks (EXTRA_ERROR) comes back with that error. Tests hand the started
 * intent a result of their own, built with the result extras below.
 */
public class FacebookActivity extends Activity {

    private static final String TAG = "FacebookActivity";

    // Request codes, one per kind of request.
    public static final int REQUEST_CODE_LOGIN = 64206;
    public static final int REQUEST_CODE_SHARE = 64207;
    public static final int REQUEST_CODE_GAME_REQUEST = 64210;

    // Extras of the request.
    public static final String EXTRA_ACTION = "action";
    public static final String ACTION_LOGIN = "login";
    public static final String ACTION_SHARE = "share";
    public static final String ACTION_GAME_REQUEST = "game_request";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_DEFAULT_AUDIENCE = "default_audience";
    public static final String EXTRA_LOGIN_BEHAVIOR = "login_behavior";
    public static final String EXTRA_CONTENT_TYPE = "content_type";
    public static final String CONTENT_TYPE_LINK = "link";
    public static final String CONTENT_TYPE_PHOTO = "photo";
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_CONTENT_URL = "content_url";
    public static final String EXTRA_QUOTE = "quote";
    public static final String EXTRA_PHOTO_COUNT = "photo_count";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MESSAGE = "message";

    // Extras of the result.
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_POST_ID = "post_id";
    public static final String EXTRA_REQUEST_ID = "request_id";
    public static final String EXTRA_REQUEST_RECIPIENTS = "request_recipients";
    // Also set on a request that failed its checks; the screen then returns it.
    public static final String EXTRA_ERROR = "error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String action = request == null ? null : request.getStringExtra(EXTRA_ACTION);
        String error = request == null ? null : request.getStringExtra(EXTRA_ERROR);
        Log.i(TAG, "no Facebook service here, " + action + " cancelled" + (error != null ? " (error: " + error + ")" : ""));
        if (error != null) {
            Intent result = new Intent();
            result.putExtra(EXTRA_ERROR, error);
            setResult(RESULT_CANCELED, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
