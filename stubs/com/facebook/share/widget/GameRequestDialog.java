// Stand-in for the Facebook SDK's game request dialog (Facebook service, not rebuilt here): starts the request screen for a result.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike the SDK class, this one has no static canShow to check first.
 */
public class GameRequestDialog {

    private static final String TAG = "GameRequestDialog";

    private final Activity activity;
    private CallbackManagerImpl.ResultCallback<Result> requestCallback;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        CallbackManagerImpl.ResultCallback<Result> resultCallback = new CallbackManagerImpl.ResultCallback<Result>(callback) {
            @Override
            protected Result toResult(Intent data) {
                String requestId = data.getStringExtra(FacebookActivity.EXTRA_REQUEST_ID);
                if (requestId == null || requestId.length() == 0) {
                    throw new FacebookException("Game request result carries no request id");
                }
                return new Result(requestId, data.getStringArrayListExtra(FacebookActivity.EXTRA_REQUEST_RECIPIENTS));
            }
        };
        requestCallback = resultCallback;
        ((CallbackManagerImpl) callbackManager).registerCallback(FacebookActivity.REQUEST_CODE_GAME_REQUEST, resultCallback);
    }

    /**
     * Starts the game request screen for a result (request code
     * FacebookActivity.REQUEST_CODE_GAME_REQUEST) with the title and message; a request without a
     * message goes with an error, which the screen returns.
     */
    public void show(GameRequestContent content) {
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putExtra(FacebookActivity.EXTRA_ACTION, FacebookActivity.ACTION_GAME_REQUEST);
        String error = null;
        if (content == null) {
            error = "Must provide non-null content for a game request";
        } else {
            intent.putExtra(FacebookActivity.EXTRA_TITLE, content.getTitle());
            intent.putExtra(FacebookActivity.EXTRA_MESSAGE, content.getMessage());
            if (content.getMessage() == null) {
                error = "Argument 'message' cannot be null";
            }
            Log.i(TAG, "show title: " + content.getTitle() + " message: " + content.getMessage());
        }
        if (error != null) {
            Log.i(TAG, "game request rejected: " + error);
            intent.putExtra(FacebookActivity.EXTRA_ERROR, error);
        }
        if (requestCallback != null) {
            requestCallback.expectResult();
        }
        // Unlike the SDK dialog, which sends the request to Facebook through its app or a web
        // dialog, this only starts FacebookActivity with the extras above, and the Result is built
        // from that activity's reply.
        activity.startActivityForResult(intent, FacebookActivity.REQUEST_CODE_GAME_REQUEST);
    }

    public static final class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        public Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = Collections.unmodifiableList(
                    requestRecipients != null ? new ArrayList<String>(requestRecipients) : new ArrayList<String>());
        }

        public String getRequestId() {
            return requestId;
        }

        /**
         * The ids of the friends the request went to; empty when none were named.
         */
        public List<String> getRequestRecipients() {
            return requestRecipients;
        }

        @Override
        public String toString() {
            return "{GameRequestDialog.Result requestId:" + requestId + " recipients:" + requestRecipients + "}";
        }
    }
}
