/*
 * Static helpers over one private SharedPreferences file, reached through the application context.
 * Generic string and int writers sit beside four guest keys that are handled as a group. saveGuest
 * merges into those keys, getGuest rebuilds a GuestUser from them, and deleteGuestUser clears
 * them. Every write uses apply, so later reads in the same process see it at once while the disk
 * write happens in the background.
 */
package com.weldavel.game321sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.weldavel.game321sdk.bean.GuestUser;

/**
 * Values the SDK keeps between runs, all in one SharedPreferences file.
 */
public class CacheUtil {

    private static final String PREFS_NAME = "sdk_cache";

    /**
     * The four methods below write, read and remove these keys together. Changing a key's text
     * leaves values already stored under the old text unreachable.
     */
    private static final String GUEST_ID = "GUEST_ID";
    private static final String GUEST_TOKEN = "GUEST_TOKEN";
    private static final String CURRENT_USER_ID = "CURRENT_USER_ID";
    private static final String CURRENT_USER_NTOKEN = "CURRENT_USER_NTOKEN";

    private static SharedPreferences getPreferences(Context ctx) {
        // Going through the application context means any Context of the app reaches the same
        // file.
        return ctx.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context ctx, String key, String defValue) {
        return getPreferences(ctx).getString(key, defValue);
    }

    public static void saveString(Context ctx, String key, String value) {
        getPreferences(ctx).edit().putString(key, value).apply();
    }

    public static void saveInt(Context ctx, String key, int value) {
        getPreferences(ctx).edit().putInt(key, value).apply();
    }

    /**
     * Writes only the fields that are set, so saving the current user of a login keeps the guest
     * to switch back to.
     */
    public static void saveGuest(Context ctx, GuestUser guestUser) {
        // A null guest writes nothing, and the stored values are left as they were.
        if (guestUser == null) {
            return;
        }
        // One editor gathers all the puts, so the fields that are set are applied in a single
        // commit.
        SharedPreferences.Editor editor = getPreferences(ctx).edit();
        if (guestUser.getGuestId() != null) {
            editor.putString(GUEST_ID, guestUser.getGuestId());
        }
        if (guestUser.getGuestToken() != null) {
            editor.putString(GUEST_TOKEN, guestUser.getGuestToken());
        }
        if (guestUser.getCurrentUserId() != null) {
            editor.putString(CURRENT_USER_ID, guestUser.getCurrentUserId());
        }
        if (guestUser.getCurrentUserToken() != null) {
            editor.putString(CURRENT_USER_NTOKEN, guestUser.getCurrentUserToken());
        }
        editor.apply();
    }

    /**
     * Only the four guest keys are removed. Keys written through saveString or saveInt stay.
     */
    public static void deleteGuestUser(Context ctx) {
        getPreferences(ctx).edit()
                .remove(GUEST_ID)
                .remove(GUEST_TOKEN)
                .remove(CURRENT_USER_ID)
                .remove(CURRENT_USER_NTOKEN)
                .apply();
    }

    /**
     * Null when none of the four values is stored; a value not stored stays null.
     */
    public static GuestUser getGuest(Context ctx) {
        SharedPreferences preferences = getPreferences(ctx);
        // For example, if only CURRENT_USER_ID is stored, this check fails. The method then
        // returns a GuestUser holding that id, with the other three values null.
        if (!preferences.contains(GUEST_ID) && !preferences.contains(GUEST_TOKEN)
                && !preferences.contains(CURRENT_USER_ID) && !preferences.contains(CURRENT_USER_NTOKEN)) {
            return null;
        }
        GuestUser guestUser = new GuestUser();
        guestUser.setGuestId(preferences.getString(GUEST_ID, null));
        guestUser.setGuestToken(preferences.getString(GUEST_TOKEN, null));
        guestUser.setCurrentUserId(preferences.getString(CURRENT_USER_ID, null));
        guestUser.setCurrentUserToken(preferences.getString(CURRENT_USER_NTOKEN, null));
        return guestUser;
    }
}
