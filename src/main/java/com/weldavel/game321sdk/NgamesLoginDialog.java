/*
 * Shows a dialog for logging in with a game account name and password, reusing the binding layout
 * with the right button relabelled. A login that passes the local checks is posted to the server.
 * A reply with data caches the returned token and id as the guest user, hands the account to the
 * callback and closes the dialog. Closing through the title bar sets isLoginCancel; the overridden
 * dismiss then reports the cancel to the callback as an AccountResult with ret -1. The background
 * task reads the same flag and drops a reply that arrives after that close.
 */
package com.weldavel.game321sdk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.weldavel.game321sdk.bean.AccountResult;
import com.weldavel.game321sdk.bean.Data;
import com.weldavel.game321sdk.bean.GuestUser;
import com.weldavel.game321sdk.utils.CacheUtil;
import com.weldavel.game321sdk.utils.HttpUtil;
import com.weldavel.game321sdk.utils.NgamesUtil;
import com.weldavel.analytics.utils.StringUtil;

import java.util.HashMap;

public class NgamesLoginDialog extends Dialog {

    /**
     * True only after the title bar is tapped; every other button resets it, so dismiss and the
     * task can tell a user cancel from a normal close.
     */
    private boolean isLoginCancel = false;

    public NgamesLoginDialog(@NonNull Context context) {
        super(context);
        init();
    }

    public NgamesLoginDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        this.setCancelable(false);
        init();
    }

    protected NgamesLoginDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }

    public interface LoginDialogCallback {
        void login(AccountResult accountResult);

        void register();

        void findPassword();
    }

    private TextView hintText;
    private EditText nameEdit;
    private EditText passwordEdit;
    private Button registerBt;
    private Button loginBt;
    private TextView forgotText;
    private RelativeLayout titleLayout;

    private LoginDialogCallback loginDialogCallback;

    private String username;
    private String password;

    private void init() {
        setContentView(R.layout.com_weldavel_layout_account_binding);
        hintText = findViewById(R.id.hint_text);
        nameEdit = findViewById(R.id.input_account_edt);
        passwordEdit = findViewById(R.id.input_password_edt);
        registerBt = findViewById(R.id.left_button);
        loginBt = findViewById(R.id.right_button);
        // The shared layout's right button is relabelled for logging in.
        loginBt.setText(R.string.com_weldavel_login_games);
        forgotText = findViewById(R.id.forgot_password);
        titleLayout = findViewById(R.id.dialog_title_layout);
        addListener();
    }

    public void setLoginDialogCallback(LoginDialogCallback loginDialogCallback) {
        this.loginDialogCallback = loginDialogCallback;
    }

    private void addListener() {
        registerBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isLoginCancel = false;
                register();
            }
        });
        loginBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isLoginCancel = false;
                if (check()) {
                    login();
                }
            }
        });
        forgotText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isLoginCancel = false;
                doWithForget();
            }
        });
        titleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before dismiss so the override reports the cancel to the callback.
                isLoginCancel = true;
                dismiss();
            }
        });
    }

    private void register() {
        this.dismiss();
        if (loginDialogCallback != null) {
            loginDialogCallback.register();
        }
    }

    /**
     * Unlike binding, no guest token is sent; the body carries only the name and password.
     */
    private void login() {
        username = nameEdit.getText().toString();
        password = passwordEdit.getText().toString();
        String url = NgamesUtil.getMethodUrl(getContext(), "game321Login_v2");
        HashMap<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        String requestParams = NgamesUtil.getRequestParams(getContext(), params);
        new LoginGame321Task(loginDialogCallback).execute(url, requestParams);
    }

    /**
     * The dialog stays open here, unlike register, which dismisses before calling back.
     */
    private void doWithForget() {
        if (loginDialogCallback != null) {
            loginDialogCallback.findPassword();
        }
    }

    /**
     * Same order and bounds as the binding check: name 4 to 16 characters and accepted by
     * isGame321UserName, password 6 to 16. For example, a valid name with password "12345" (5
     * characters) stops at the password length rule.
     */
    private boolean check() {
        username = nameEdit.getText().toString();
        password = passwordEdit.getText().toString();
        if (StringUtil.isEmpty(username)) {
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(getContext().getString(R.string.com_weldavel_account_null));
            return false;
        }
        if (username.length() < 4 || username.length() > 16) {
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(getContext().getString(R.string.com_weldavel_register_account_rules));
            return false;
        }
        if (!NgamesUtil.isGame321UserName(username)) {
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(R.string.com_weldavel_register_fault_account);
            return false;
        }
        if (StringUtil.isEmpty(password)) {
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(getContext().getString(R.string.com_weldavel_password_null));
            return false;
        }
        if (password.length() < 6 || password.length() > 16) {
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(getContext().getString(R.string.com_weldavel_register_password_rules));
            return false;
        }
        hintText.setVisibility(View.GONE);
        return true;
    }

    /**
     * Every close passes through here, including the one after a successful login. Only when
     * isLoginCancel is set does the callback's login get a result with ret -1, through the same
     * method that receives real accounts.
     */
    @Override
    public void dismiss() {
        if (isLoginCancel && loginDialogCallback != null) {
            AccountResult accountResult = new AccountResult();
            accountResult.setRet(-1);
            loginDialogCallback.login(accountResult);
        }
        super.dismiss();
    }

    private class LoginGame321Task extends AsyncTask<String, Void, String> {

        private LoginDialogCallback loginCallback;

        public LoginGame321Task(LoginDialogCallback callback) {
            loginCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            return HttpUtil.httpPost(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The user closed the dialog while the request ran, and the callback has its cancel.
            if (isLoginCancel) {
                return;
            }
            // An empty reply does nothing, so the dialog stays open for another attempt.
            if (!StringUtil.isEmpty(s)) {
                Gson gson = new Gson();
                AccountResult accountResult;
                try {
                    accountResult = gson.fromJson(s, AccountResult.class);
                } catch (JsonSyntaxException e) {
                    // A body that is not JSON, such as an error page, ends as an empty one does.
                    return;
                }
                // Only a reply with data counts as a login; any other parsed reply leaves the
                // dialog open.
                Data data = accountResult.getData();
                if (data != null) {
                    GuestUser guestUser = new GuestUser();
                    guestUser.setCurrentUserToken(data.getToken());
                    guestUser.setCurrentUserId(data.getId());
                    // The returned token and id are cached as the guest user before the callback
                    // sees the account.
                    CacheUtil.saveGuest(getContext(), guestUser);
                    if (loginDialogCallback != null) {
                        loginDialogCallback.login(accountResult);
                    }
                    // isLoginCancel is false here, as a closed dialog returned above, so this
                    // dismiss reports no cancel.
                    dismiss();
                } else {
                    // Without data, the server's msg is shown as a long toast and the dialog stays
                    // open, so the user can correct the input and retry.
                    Toast.makeText(getContext(), accountResult.getMsg(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
