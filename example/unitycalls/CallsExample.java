package unitycalls;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.NtModule;

import gameserver.GameServer;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.telratro.TokyoGhoul.GameActivity;

/**
 * The example: Unity's part and no more. It starts the game's server stand-in on 127.0.0.1, points
 * the settings at it, starts the game activity, then calls NtModule's static methods as the calls
 * file lists them (one call a line: the method's name, then its arguments, tab-separated), letting
 * the main looper and background work finish after each call. Replies print as Unity gets them.
 * Run: mvn -q -Pexample test -Dcalls=FILE (the tests use its helpers too).
 */
@RunWith(RobolectricTestRunner.class)
public class CallsExample {

    @Test
    public void run() throws Exception {
        GameServer server = GameServer.start(0);
        try {
            pointSettingsAt(server);
            Robolectric.buildActivity(GameActivity.class).setup();
            List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")),
                    StandardCharsets.UTF_8);
            for (String line : lines) {
                if (!line.trim().isEmpty()) {
                    Object value = call(line);
                    if (value != null) {
                        System.out.println(line.split("\t")[0] + " returned " + value);
                    }
                }
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Points the server settings of the manifest at the stand-in, and gives the device the
     * ANDROID_ID that a phone has and Robolectric leaves unset.
     */
    public static void pointSettingsAt(GameServer server) {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c1e7b2d4e60");
        Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        String base = server.getBaseUrl();
        metaData.putString("com.weldavel.API_URL", base + "/api/");
        metaData.putString("com.weldavel.ORDER_URL", base);
        metaData.putString("com.weldavel.PAY_URL", base);
        metaData.putString("com.weldavel.ERROR_URL", base + "/api/sdkError");
        metaData.putString("com.weldavel.ANALYTICS_URL", base + "/mobile_log.php");
        metaData.putString("com.weldavel.SUPPORT_URL", base + "/support");
    }

    /** Calls the NtModule method a line names with its tab-separated arguments, then settles. */
    public static Object call(String line) throws Exception {
        String[] parts = line.split("\t", -1);
        for (Method method : NtModule.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals(parts[0]) && types.length == parts.length - 1) {
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    String text = parts[i + 1];
                    args[i] = types[i] == int.class ? (Object) Integer.parseInt(text)
                            : types[i] == boolean.class ? (Object) Boolean.parseBoolean(text) : text;
                }
                Object value = method.invoke(null, args);
                settle();
                return value;
            }
        }
        throw new IllegalArgumentException("NtModule has no such call: " + line);
    }

    /** Runs the main looper until it has stayed idle for a while, so background replies land. */
    public static void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 10000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 400 && System.currentTimeMillis() < deadline) {
            if (!looper.isIdle()) {
                looper.idle();
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(10);
        }
    }
}
