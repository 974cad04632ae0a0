/*
 * Full-screen dialog that hosts a web payment page and reports its outcome to a BillingCallback.
 * Construction inflates the layout and wires the buttons; setUserInfo then builds the payment
 * query URL and configures and loads the web view. The nested WebViewClient reveals the page and
 * close button when a load finishes and, when a finished URL contains "api/return" with
 * status=success, calls onPurchased, sets isRechargeSuccess and dismisses. dismiss reports
 * onError(-1) whenever that flag is still false, and show clears it, so a dismissal without a
 * recorded success is reported as an error.
 */
package com.weldavel.game321sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldavel.game321sdk.R;
import com.weldavel.game321sdk.googlepay.BillingCallback;
import com.weldavel.game321sdk.utils.CacheUtil;
import com.weldavel.analytics.utils.LogUtil;
import com.weldavel.game321sdk.utils.NgamesUtil;

public class RechargeDialog extends Dialog {

    private static final String TAG = "RechargeDialog";
    /**
     * Receives the purchase or error outcome; both places that call it check for null first, so it
     * may stay unset.
     */
    BillingCallback billingCallback;
    private RelativeLayout topBar;
    private TextView tv_topbar_title;
    private TopupWebView mWebView;
    private Button btn_topbar_back;
    private Button closeBtn;
    private ProgressBar probar_loading;

    private String murl;
    private String titlebar;

    /**
     * Item id captured when the URL is built and handed back to onPurchased together with the
     * order id read from the return URL.
     */
    private String itemId = "";
    /**
     * Set only just before the success-path dismiss, read by dismiss to decide whether to report
     * an error, and cleared by show.
     */
    boolean isRechargeSuccess = false;

    public RechargeDialog(@NonNull Context context) {
        super(context, R.style.com_weldavel_style_recharge_dialog);
        init();
    }

    public RechargeDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        init();
    }

    protected RechargeDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }

    public void setBillingCallback(BillingCallback billingCallback) {
        this.billingCallback = billingCallback;
    }

    /**
     * Nothing loads until this is called; murl must be assigned before setWebView, which loads it.
     */
    public void setUserInfo(String serverId, String serverName, String roleId, String payItemId) {
        murl = getPayUrlData(serverId, serverName, roleId, payItemId);
        setWebView();
    }

    /**
     * Called by all three constructors; findComponents must run before addListener because it
     * assigns the views and titlebar that addListener reads.
     */
    private void init() {
        setContentView(R.layout.com_weldavel_dialog_recharge);

        Window window = getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        //设置点击外部区域不消失
        setCanceledOnTouchOutside(false);

        findComponents();
        addListener();
    }

    private void findComponents() {
        topBar = findViewById(R.id.rl_topbar);
        tv_topbar_title = findViewById(R.id.tv_topbar_title);
        mWebView = findViewById(R.id.recharge_web_view);
        btn_topbar_back = findViewById(R.id.btn_topbar_back);
        closeBtn = findViewById(R.id.btn_topbar_close);
        probar_loading = findViewById(R.id.probar_loading);

        // Always "true" here, so addListener always shows the top bar and loading bar.
        titlebar = "true";
        //先让关闭按钮隐藏，等页面打开再显示
        closeBtn.setVisibility(View.INVISIBLE);
    }

    private void addListener() {
        if (titlebar.equals("true")) {
            topBar.setVisibility(View.VISIBLE);
            probar_loading.setVisibility(View.VISIBLE);
        }

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Back walks the web history first and closes the dialog only when no history is left,
        // which reports onError(-1) unless a success was recorded.
        btn_topbar_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    dismiss();
                }
            }
        });
    }

    /**
     * 获取充值参数
     */
    private String getPayUrlData(String zoneid, String servername, String roleId, String itemid)
    {
        itemId = itemid;
        String appId = NgamesUtil.getAppId(getContext());
        // Cached user id under CURRENT_USER_ID, empty string if none is stored.
        String cp_user_id = CacheUtil.getString(getContext(), "CURRENT_USER_ID","");
        // Values are appended as given, e.g. server id "5" and item "p1" produce "...?app_id=<app
        // id>&userid=<user id>&sid=5&sname=...&username=<role id>&itemid=p1&lang=<language>".
        StringBuffer sBuffer = new StringBuffer("https://mobile-api.pay-portal.example/api/mobile2");
        //拼接参数
        sBuffer.append("?app_id=").append(appId);
        sBuffer.append("&userid=").append(cp_user_id);
        sBuffer.append("&sid=").append(zoneid);
        sBuffer.append("&sname=").append(servername);
        sBuffer.append("&username=").append(roleId);
        sBuffer.append("&itemid=").append(itemid);
        sBuffer.append("&lang=").append(NgamesUtil.getLang(getContext()));
        return sBuffer.toString();
    }

    private void setWebView() {
        mWebView.setVerticalScrollBarEnabled(false);//不显示右边的滚动条
        mWebView.setHorizontalScrollBarEnabled(false);//不显示下面的滚动条
        mWebView.requestFocus();
        // Clears the cache on every call so each payment page is fetched fresh.
        mWebView.clearCache(true);
        // 进行一些属性的设置
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);//设置是否允许js
        settings.setSupportZoom(false);//设置是否支持缩放，其实是设置是否显示+-的按钮
        settings.setBuiltInZoomControls(true);//设置是否支持手动进行缩放手势，沒什么效果啊
        settings.setAllowFileAccess(true); // 允许访问文件
        settings.setSavePassword(true);
        settings.setSaveFormData(true);
        settings.setUseWideViewPort(true);//适应页面宽度
        settings.setLoadWithOverviewMode(true);//适应屏幕，内容将自动缩放
        settings.setBuiltInZoomControls(false);//隐藏控件图标

        WebChromeClient client = new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                tv_topbar_title.setText(title);
                // The back button is refreshed on each new title, since history now includes the
                // page being shown.
                setBackView();
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // 100 is never pushed to the bar; onPageFinished hides the bar instead.
                if (newProgress != 100) {
                    probar_loading.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

        };

        mWebView.setWebChromeClient(client);
        mWebView.setWebViewClient(new DialogWebViewClient());
        mWebView.loadUrl(murl);
        //先隐藏，等页面打开再显示
        mWebView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void show() {
        super.show();
        // Reset after showing so a reused dialog does not carry an earlier success into the next
        // dismiss.
        isRechargeSuccess = false;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Any dismissal without a recorded success, including the close and back buttons, reports
        // onError(-1).
        if (!isRechargeSuccess && billingCallback != null) {
            billingCallback.onError(-1);
        }
    }

    private void setBackView() {
        if (mWebView.canGoBack()) {
            btn_topbar_back.setVisibility(View.VISIBLE);
        } else {
            btn_topbar_back.setVisibility(View.INVISIBLE);
        }
    }

    //截取URL的参数值
    public static String getValueByName(String url, String name) {
        String result = "";
        int index = url.indexOf("?");
        String temp = url.substring(index + 1);
        String[] params = temp.split("&");
        for (String pair : params) {
            if (pair.contains(name)) {
                result = pair.replace(name + "=", "");
                break;
            }
        }
        return result;
    }

    private class DialogWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Always returns true, so the WebView never follows a link on its own: tel and sms
            // open external dial and send activities, http and https are reloaded in this view,
            // and any other scheme is ignored.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                getContext().startActivity(intent);
            } else if (url.startsWith("sms")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                getContext().startActivity(intent);
            } else if (url.startsWith("http:") || url.startsWith("https:")) {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            probar_loading.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs after every finished load, so the close button appears once the first page is
            // done.
            probar_loading.setVisibility(View.GONE);
            //显示web页面
            mWebView.setVisibility(View.VISIBLE);
            //显示关闭按钮
            closeBtn.setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(url)) return;
            // Status is compared case-insensitively; any status other than success only logs and
            // leaves the dialog open.
            if (url.contains("api/return")) {
                String status = getValueByName(url, "status");
                String order_id = getValueByName(url, "order_id");
                if (!TextUtils.isEmpty(status) && status.toLowerCase().equals("success")) {
                    LogUtil.d(TAG, "购买结果：购买成功");
                    if (billingCallback != null) {
                        billingCallback.onPurchased(itemId,order_id);
                    }
                    // Must come before dismiss so that dismiss skips the onError report.
                    isRechargeSuccess = true;
                    dismiss();
                } else {
                    LogUtil.d(TAG, "购买结果：购买失败");
                }
            }

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            probar_loading.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Hides the loading bar as onReceivedError does, then refuses the load through the
            // handler.
            probar_loading.setVisibility(View.GONE);
            handler.cancel();
        }
    }
}
