/*
 * String constant naming the package's JPush message permission.
 */
package org.telratro.TokyoGhoul;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="org.telratro.TokyoGhoul.permission.JPUSH_MESSAGE";
    }
}
