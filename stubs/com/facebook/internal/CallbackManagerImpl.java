// Stand-in for the Facebook SDK's callback registry: one callback per request code, fed by activity results.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.HashMap;
import java.util.Map;

public class CallbackManagerImpl implements CallbackManager {

    private static final String TAG = "CallbackManager";

    private final Map<Integer, Callback> callbacks = new HashMap<Integer, Callback>();

    /**
     * A later registration for the same request code replaces the earlier one.
     */
    public synchronized void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback;
        synchronized (this) {
            callback = callbacks.get(requestCode);
        }
        if (callback == null) {
            return false;
        }
        return callback.onActivityResult(resultCode, data);
    }

    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    /**
     * Turns one screen result into a FacebookCallback call: an "error" extra -> onError, RESULT_OK
     * with data -> onSuccess with what toResult reads (onError when it names something missing),
     * anything else (cancelled, no data) -> onCancel. Each registration or newly started request
     * takes one result: the same result forwarded again (two modules sharing one manager) is not
     * delivered twice and answers false, as the real SDK does for a finished call.
     */
    public static abstract class ResultCallback<RESULT> implements Callback {

        private final FacebookCallback<RESULT> callback;
        private boolean awaitingResult = true;

        public ResultCallback(FacebookCallback<RESULT> callback) {
            this.callback = callback;
        }

        /**
         * Called when a new request is started for this callback.
         */
        public synchronized void expectResult() {
            awaitingResult = true;
        }

        private synchronized boolean takeResult() {
            boolean awaiting = awaitingResult;
            awaitingResult = false;
            return awaiting;
        }

        @Override
        public boolean onActivityResult(int resultCode, Intent data) {
            if (!takeResult()) {
                Log.i(TAG, "result already delivered, ignored");
                return false;
            }
            if (callback == null) {
                return true;
            }
            String error = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_ERROR);
            if (error != null) {
                Log.i(TAG, "onError " + error);
                callback.onError(new FacebookException(error));
            } else if (resultCode == Activity.RESULT_OK && data != null) {
                RESULT result;
                try {
                    result = toResult(data);
                } catch (FacebookException e) {
                    Log.i(TAG, "onError " + e.getMessage());
                    callback.onError(e);
                    return true;
                }
                Log.i(TAG, "onSuccess " + result);
                callback.onSuccess(result);
            } else {
                Log.i(TAG, "onCancel");
                callback.onCancel();
            }
            return true;
        }

        /**
         * Reads the success result from the screen's data; throws FacebookException when a needed
         * extra is missing.
         */
        protected abstract RESULT toResult(Intent data);
    }
}
