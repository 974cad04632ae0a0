package com.weldavel.game321sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of the top-up page, declared in com_weldavel_dialog_recharge.
 */
public class TopupWebView extends WebView {

    public TopupWebView(Context context) {
        super(context);
    }

    public TopupWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
