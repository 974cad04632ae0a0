// Stand-in for the Facebook SDK's audience of posts made on the user's behalf.
package com.facebook.login;

public enum DefaultAudience {
    NONE,
    ONLY_ME,
    FRIENDS,
    EVERYONE
}
