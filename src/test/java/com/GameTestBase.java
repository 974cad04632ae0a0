package com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.weldavel.analytics.sdk.NgamesAnalyticsSdk;
import com.weldavel.common.facebook.CallbackManagerFactory;

import gameserver.GameServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.telratro.TokyoGhoul.GameActivity;

import unitycalls.CallsExample;

/**
 * Starts the game as the example does: the server stand-in on 127.0.0.1, the settings pointed at
 * it, a new device and the game activity; Unity's calls go through NtModule and the replies are
 * read back from what the Unity stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {

    protected static GameServer server;
    protected GameActivity activity;

    @Before
    public void startGame() throws Exception {
        // The sandbox keeps static state between tests: start each test from a fresh process.
        setStatic(NtModule.class, "mModule", null);
        setStatic(NtModule.class, "mTelephonyManager", null);
        setStatic(NtModule.class, "mConnectivityManager", null);
        setStatic(NgamesAnalyticsSdk.class, "ngamesAnalysisSdk", null);
        setStatic(CallbackManagerFactory.class, "instance", null);
        if (server == null) {
            server = GameServer.start(0);
        }
        CallsExample.pointSettingsAt(server);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /** Calls NtModule as a calls-file line would and lets the work finish. */
    protected static Object call(String method, Object... args) throws Exception {
        StringBuilder line = new StringBuilder(method);
        for (Object arg : args) {
            line.append('\t').append(arg);
        }
        return CallsExample.call(line.toString());
    }

    protected static void settle() throws InterruptedException {
        CallsExample.settle();
    }

    /** The payloads Unity received for one reply, in order. */
    protected static List<String> replies(String reply) {
        List<String> payloads = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            if (item.msg.startsWith("NtModule." + reply + " ")) {
                payloads.add(item.msg.substring(reply.length() + 10));
            }
        }
        return payloads;
    }

    protected static JSONObject lastReply(String reply) throws Exception {
        List<String> payloads = replies(reply);
        return payloads.isEmpty() ? null : new JSONObject(payloads.get(payloads.size() - 1));
    }

    /** The next activity the given one started for a result, or null. */
    protected static Intent nextStarted(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    protected static void setting(String key, String value) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(key, value);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Object field(Object target, String name) throws Exception {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    protected static void setField(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** The module appStartup chose. */
    protected static Object module() throws Exception {
        Field field = NtModule.class.getDeclaredField("mModule");
        field.setAccessible(true);
        return field.get(null);
    }
}
