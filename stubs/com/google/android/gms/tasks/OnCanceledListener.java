// Stand-in for Google Play services' listener of a cancelled task.
package com.google.android.gms.tasks;

public interface OnCanceledListener {

    void onCanceled();
}
