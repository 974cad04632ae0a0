/*
 * Shows a dialog that binds the current guest account to a game account. The user enters a name
 * and password, which are checked locally and then posted to the server with the cached guest
 * token. On a reply with data, the cached guest user is deleted and replaced by the returned token
 * and id, and the callback's login receives the account. The register and forgot-password actions
 * close the dialog and hand off to the callback. The callback is set after construction, and every
 * use of it checks for null, so without one the dialog still binds but reports nothing.
 */
package com.weldavel.game321sdk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.text.TextUtils;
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

public class NgamesBindDialog extends Dialog {

    public NgamesBindDialog(@NonNull Context context) {
        super(context);
        init();
    }

    /**
     * Only this constructor turns off back-key cancel; the other two keep the default or the
     * caller's choice.
     */
    public NgamesBindDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        this.setCancelable(false);
        init();
    }

    protected NgamesBindDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }

    /**
     * login receives the parsed server reply after a bind whose reply carried data.
     */
    public interface LoginDialogCallback {
        void login(AccountResult accountResult);

        void register();

        void findPassword();
    }

    private TextView hintText;
    private EditText nameEdit;
    private EditText passwordEdit;
    private Button registerBt;
    private Button bindBt;
    private TextView forgotText;
    private RelativeLayout titleLayout;

    /**
     * Null until setLoginDialogCallback is called; register, doWithForget and the task each check
     * it before calling.
     */
    private LoginDialogCallback loginDialogCallback;

    private String username;
    private String password;

    /**
     * Every constructor calls this, so the views and click listeners exist before the dialog is
     * shown.
     */
    private void init() {
        setContentView(R.layout.com_weldavel_layout_account_binding);
        hintText = findViewById(R.id.hint_text);
        nameEdit = findViewById(R.id.input_account_edt);
        passwordEdit = findViewById(R.id.input_password_edt);
        registerBt = findViewById(R.id.left_button);
        bindBt = findViewById(R.id.right_button);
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
                register();
            }
        });
        bindBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent unless check passes; a failed check keeps the dialog open with
                // the first problem shown in hintText.
                if (check()) {
                    bind();
                }
            }
        });
        forgotText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doWithForget();
            }
        });
        titleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing through the title bar sends nothing to the callback.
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

    private void bind() {
        username = nameEdit.getText().toString();
        password = passwordEdit.getText().toString();
        String url = NgamesUtil.getMethodUrl(getContext(), "game321Login_v2");
        HashMap<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        // The cached guest token is sent as ntoken; with none cached, an empty string is sent.
        params.put("ntoken", CacheUtil.getString(this.getContext(), "GUEST_TOKEN", ""));
        String requestParams = NgamesUtil.getRequestParams(getContext(), params);
        new LoginGame321Task(loginDialogCallback).execute(url, requestParams);
    }

    private void doWithForget() {
        this.dismiss();
        if (loginDialogCallback != null) {
            loginDialogCallback.findPassword();
        }
    }

    /**
     * Rules are checked in a fixed order and only the first failure is shown: empty name, name
     * length outside 4 to 16, a name isGame321UserName rejects, empty password, password length
     * outside 6 to 16. For example, "abc" stops at the name length rule whatever the password is.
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
        // Clears a hint left over from an earlier failed attempt.
        hintText.setVisibility(View.GONE);
        return true;
    }

    /**
     * execute takes the URL and the request body; the post runs off the main thread and the reply
     * is handled on it.
     */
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
            // Every path, whether the reply is empty, has data or has none, reaches the dismiss at
            // the end; only a non-JSON reply returns early after its own dismiss.
            if (!StringUtil.isEmpty(s)) {
                Gson gson = new Gson();
                AccountResult accountResult;
                try {
                    accountResult = gson.fromJson(s, AccountResult.class);
                } catch (JsonSyntaxException e) {
                    // A body that is not JSON, such as an error page, ends as an empty one does.
                    dismiss();
                    return;
                }
                Data data = accountResult.getData();
                if (data != null) {
                    // The cached guest is deleted before the returned token and id are saved in
                    // its place.
                    CacheUtil.deleteGuestUser(getContext());
                    GuestUser guestUser = new GuestUser();
                    guestUser.setCurrentUserToken(data.getToken());
                    guestUser.setCurrentUserId(data.getId());
                    CacheUtil.saveGuest(getContext(), guestUser);
                    if (loginDialogCallback != null) {
                        loginDialogCallback.login(accountResult);
                    }
                } else if (!TextUtils.isEmpty(accountResult.getMessage())) {
                    Toast.makeText(getContext(), accountResult.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            dismiss();
        }
    }
}
