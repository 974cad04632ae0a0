/*
 * Shows a registration form that cannot be cancelled by back or outside touches, checks its
 * fields, and posts username, password and email to the "game321Sign_v2" method off the main
 * thread. The isRegisterCancel flag ties the parts together: the register click clears it, a tap
 * on the title area sets it before closing, the overridden dismiss() turns it into a result with
 * ret -1 for the callback, and the background task drops its reply when it is set. On a reply with
 * data, the new token and id are saved as the current guest user, the callback gets the parsed
 * result and the dialog closes.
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
import java.util.Map;

/**
 * 321游戏账号注册
 */

public class NgamesRegisterDialog extends Dialog {
    private EditText account;
    private EditText inputpassword;
    private EditText confirmpassword;
    private EditText inputemail;
    private Button register;
    /**
     * Works as the close control: a tap on it cancels registration.
     */
    private RelativeLayout titleLayout;
    private TextView hintText;
    /**
     * May stay null; the task captures its value at click time, while dismiss() reads the field
     * when it runs.
     */
    private RegisterDialogCallback registerDialogCallback;
    /**
     * True only after the title tap; read by dismiss() and by the task to tell a user close from a
     * success.
     */
    private boolean isRegisterCancel = false;

    public interface RegisterDialogCallback {
        void onResult(AccountResult result);
    }

    public NgamesRegisterDialog(@NonNull Context context) {
        super(context);
        init();
    }

    public NgamesRegisterDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        init();
    }

    protected NgamesRegisterDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }

    private void init() {
        this.setContentView(R.layout.com_weldavel_layout_register_account);
        // Back key and outside touches do not close it, leaving the title tap and a successful
        // registration as the exits handled here.
        this.setCancelable(false);
        findComponents();
        addListener();
    }

    private void findComponents() {
        account = findViewById(R.id.input_account_edt);
        inputpassword = findViewById(R.id.input_password_edt);
        confirmpassword = findViewById(R.id.input_confirm_password_edt);
        inputemail = findViewById(R.id.input_email_edt);
        register = findViewById(R.id.register_button);
        // Overrides the button text set by the shared layout.
        register.setText(R.string.com_weldavel_confirm_register);
        hintText = findViewById(R.id.hint_text);
        // Needed before addListener, which attaches the close listener to it.
        titleLayout = findViewById(R.id.dialog_title_layout);
    }

    public void setCallback(RegisterDialogCallback registerDialogCallback) {
        this.registerDialogCallback = registerDialogCallback;
    }

    private void addListener() {
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before each attempt so the reply of the request about to start is not
                // discarded.
                isRegisterCancel = false;
                if (check()) {
                    String accountString = account.getText().toString();
                    String inputpasswordString = inputpassword.getText().toString();
                    String inputemailString = inputemail.getText().toString();

                    String url = NgamesUtil.getMethodUrl(getContext(), "game321Sign_v2");
                    Map<String, String> params = new HashMap<>();
                    params.put("username", accountString);
                    params.put("password", inputpasswordString);
                    params.put("email", inputemailString);
                    // The body carries only username, password and email, with no guest token.
                    String requestParams = NgamesUtil.getRequestParams(getContext(), params);
                    new RegisterGame321Task(registerDialogCallback).execute(url, requestParams);
                }
            }
        });

        // The flag is set before dismiss() so the override reports a cancel.
        titleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRegisterCancel = true;
                dismiss();
            }
        });
    }

    /**
     * Same order of rules as shown, first failure only: account present and 4 to 16 characters,
     * name accepted by isGame321UserName, password present and 6 to 16 characters, confirmation
     * present and equal. For example, password "12345" fails on length (5 < 6) before the
     * confirmation is read.
     */
    private boolean check() {

        String accountString = account.getText().toString();
        String inputpasswordString = inputpassword.getText().toString();

        if (StringUtil.isEmpty(accountString)) {
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(getContext().getString(R.string.com_weldavel_account_null));
            return false;
        } else if (accountString.length() < 4 || accountString.length() > 16) {
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(getContext().getString(R.string.com_weldavel_register_account_rules));
            return false;
        } else if (!NgamesUtil.isGame321UserName(accountString)) {
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(R.string.com_weldavel_register_fault_account);
            return false;
        } else if (StringUtil.isEmpty(inputpasswordString)) {
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(getContext().getString(R.string.com_weldavel_password_null));
            return false;
        } else if (inputpasswordString.length() < 6 || inputpasswordString.length() > 16) {
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(getContext().getString(R.string.com_weldavel_register_password_rules));
            return false;
        }

        String confirmpasswordString = confirmpassword.getText().toString();

        if (StringUtil.isEmpty(confirmpasswordString)) {
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(getContext().getString(R.string.com_weldavel_hint_input_confirm_password));
            return false;
        } else if (!confirmpasswordString.equals(inputpasswordString)) {
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(getContext().getString(R.string.com_weldavel_hint_input_confirm_password_fault));
            return false;
        }

        // Clears a message from an earlier failed attempt.
        hintText.setVisibility(View.GONE);
        return true;
    }

    /**
     * With the flag set, the callback first receives a fresh AccountResult whose ret is -1 and no
     * data, so callers can tell a cancel from a registration; with it clear, the dialog just
     * closes.
     */
    @Override
    public void dismiss() {
        if (isRegisterCancel) {
            if (registerDialogCallback != null) {
                AccountResult noAccountResult = new AccountResult();
                noAccountResult.setRet(-1);
                registerDialogCallback.onResult(noAccountResult);
            }
        }
        super.dismiss();
    }

    /**
     * Posts in the background and handles the reply on the main thread.
     */
    private class RegisterGame321Task extends AsyncTask<String, Void, String> {
        private RegisterDialogCallback registerDialogCallback;

        private RegisterGame321Task(RegisterDialogCallback registerDialogCallback) {
            this.registerDialogCallback = registerDialogCallback;
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the method URL and params[1] the request body built in the click
            // handler.
            return HttpUtil.httpPost(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The user closed the dialog while the request ran, and the callback has its cancel.
            if (isRegisterCancel) {
                return;
            }

            // An empty reply ends with no message, and the form stays open.
            if (!StringUtil.isEmpty(result)) {
                Gson gson = new Gson();
                AccountResult accountResult;
                try {
                    accountResult = gson.fromJson(result, AccountResult.class);
                } catch (JsonSyntaxException e) {
                    // A body that is not JSON, such as an error page, ends as an empty one does.
                    return;
                }

                // Data present is what marks success here.
                Data data = accountResult.getData();
                if (data != null) {
                    GuestUser currentUser = new GuestUser();
                    currentUser.setCurrentUserToken(data.getToken());
                    currentUser.setCurrentUserId(data.getId());

                    // Stores the new token and id as the current guest user.
                    CacheUtil.saveGuest(getContext(), currentUser);

                    if (registerDialogCallback != null) {
                        registerDialogCallback.onResult(accountResult);
                    }

                    // This is the overridden dismiss(). The flag is clear, as a closed dialog
                    // returned above, so no ret -1 result follows the success callback.
                    dismiss();
                } else if (!TextUtils.isEmpty(accountResult.getMsg())) {
                    // A reply with neither data nor a message leaves the form unchanged.
                    Toast.makeText(getContext(), accountResult.getMsg(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
