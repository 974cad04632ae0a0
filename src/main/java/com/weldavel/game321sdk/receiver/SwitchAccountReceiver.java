/*
 * Broadcast receiver bound to a switch-account action name; its onReceive takes no action when a
 * broadcast arrives.
 */
package com.weldavel.game321sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SwitchAccountReceiver extends BroadcastReceiver {
    /**
     * Senders and intent filters must use this exact action string to reach this receiver.
     */
    public static final String ACTION_SWITCH_ACCOUNT = "com.weldavel.game321sdk.ACTION_SWITCH_ACCOUNT";
    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
