/*
 * Hooks the Unity player activity to NtModule's static entry points: each lifecycle callback runs
 * the Unity superclass first and then NtModule, except onDestroy, which stops the battery receiver
 * and tells NtModule before the superclass. The battery level arrives by broadcast, while the
 * Wi-Fi strength is read only in onResume, so NtModule's two fields hold the last values seen, not
 * live ones.
 */
package org.telratro.TokyoGhoul;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;

import com.NtModule;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: Unity's player activity, which hands its results and lifecycle to NtModule
 * and keeps NtModule's battery level and Wi-Fi signal up to date.
 */
public class GameActivity extends UnityPlayerActivity {

    private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (level >= 0 && scale > 0) {
                // Integer division gives whole percents: level 37 of scale 50 gives 3700 / 50 =
                // 74. A missing level (-1) or a zero scale keeps the previous value.
                NtModule.mBatteryPercent = level * 100 / scale;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ACTION_BATTERY_CHANGED is sticky, so the last reading arrives right after registering,
        // not only on the next change.
        registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        NtModule.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null && wifi.getConnectionInfo() != null) {
            // RSSI in dBm, for example -61.
            NtModule.mWifiSignal = wifi.getConnectionInfo().getRssi();
        }
        NtModule.onResume();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mBatteryReceiver);
        NtModule.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        NtModule.onConfigurationChanged(newConfig);
    }
}
