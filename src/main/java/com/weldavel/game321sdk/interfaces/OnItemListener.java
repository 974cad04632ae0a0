/*
 * Callback for a tap on an item position, and for a long press with its view.
 */
package com.weldavel.game321sdk.interfaces;

import android.view.View;

public interface OnItemListener {
    void onItemClick(int position);
    void onItemLongClick(View view, int position);
}
