// Stand-in for JPush's message receiver (push service, not reached here): logs each broadcast it receives.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class JPushMessageReceiver extends BroadcastReceiver {

    private static final String TAG = "JPush";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive " + (intent != null ? intent.getAction() : null));
    }
}
