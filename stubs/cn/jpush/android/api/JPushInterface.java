// Stand-in for JPush's push-notification API (push service, not reached here): logs the alias and tags it is given.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.Set;
import java.util.TreeSet;

public class JPushInterface {

    private static final String TAG = "JPush";

    public static void setAlias(Context context, int sequence, String alias) {
        Log.i(TAG, "setAlias sequence=" + sequence + " alias=" + alias);
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        Log.i(TAG, "setTags sequence=" + sequence + " tags=" + (tags != null ? new TreeSet<String>(tags) : null));
    }
}
