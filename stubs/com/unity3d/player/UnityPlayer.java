// Stand-in for the Unity engine's player class: Unity is the host that loads this plug-in and is
// not rebuilt here. It holds the game activity and prints each reply a script would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + " " + message;
        System.out.println(line);
        Log.i("UnityPlayer", line);
    }
}
