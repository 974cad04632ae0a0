// Stand-in for Google Play services' task factory: tasks already completed with a result or an error.
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<TResult>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        if (e == null) {
            throw new NullPointerException("Exception must not be null");
        }
        return new Task<TResult>(null, e);
    }
}
