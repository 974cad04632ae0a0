// Stand-in for the Facebook SDK's user profile (profiles come from Facebook's servers, not reached here).
package com.facebook;

import android.net.Uri;

public class Profile {

    private static final String GRAPH_URL = "https://graph.facebook.com";

    // Nothing here fetches a profile, so the current profile stays null.
    private static Profile currentProfile;

    private final String id;

    public Profile(String id) {
        this.id = id;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    /**
     * The address of the user's picture at the given size, built from the profile id the way the
     * Graph API names it. Null when the profile has no id.
     */
    public Uri getProfilePictureUri(int width, int height) {
        if (id == null || id.length() == 0) {
            return null;
        }
        Uri.Builder builder = Uri.parse(GRAPH_URL).buildUpon().appendPath(id).appendPath("picture");
        if (width > 0) {
            builder.appendQueryParameter("width", String.valueOf(width));
        }
        if (height > 0) {
            builder.appendQueryParameter("height", String.valueOf(height));
        }
        return builder.build();
    }
}
