/*
 * Shows the support page in a full-screen WebView: onCreate reads the support address, closes when
 * there is none, and loads the address with player parameters added by buildUrl; back steps
 * through the page's history before leaving, and onDestroy releases the view.
 */
package com.weldavel.game321sdk;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weldavel.analytics.utils.LogUtil;
import com.weldavel.game321sdk.utils.NgamesUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The customer support page. Its address is the support setting plus the player's lang, uid,
 * token, sid and roleName from the extras the floating menu puts; an absent or empty value is
 * left out of the query.
 */
public class SupportActivity extends BaseActivity {

    /**
     * The order here is the order the parameters take in the query string.
     */
    private static final String[] PARAM_NAMES = {"lang", "uid", "token", "sid", "roleName"};

    private WebView mWebView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String supportUrl = NgamesUtil.getSupportUrl(this);
        if (TextUtils.isEmpty(supportUrl)) {
            LogUtil.d("NgamesSDK", "No support page address in the settings.");
            // Without an address the activity closes before any view is made, so mWebView stays
            // null, which onBackPressed and onDestroy both check.
            finish();
            return;
        }

        mWebView = new WebView(this);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Links open inside this page instead of in a browser.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        setContentView(mWebView);
        mWebView.loadUrl(buildUrl(supportUrl, getIntent().getExtras()));
    }

    private String buildUrl(String supportUrl, Bundle extras) {
        StringBuilder url = new StringBuilder(supportUrl);
        // If the address already has a query, e.g. base/s?x=1, the first parameter joins with &;
        // otherwise with ?. With lang "en" and uid "42" on base/support the result is
        // base/support?lang=en&uid=42.
        char separator = supportUrl.indexOf('?') >= 0 ? '&' : '?';
        if (extras == null) {
            return url.toString();
        }
        for (String name : PARAM_NAMES) {
            String value = extras.getString(name);
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            try {
                // Values are URL-encoded, so roleName "Ann Lee" becomes Ann+Lee; the separator
                // turns to & only after a parameter is really appended, so skipped empty values
                // leave no stray separator.
                url.append(separator).append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
                separator = '&';
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return url.toString();
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }
}
