/*
 * Shows an account registration form, checks its fields locally, and posts the username, password,
 * email and the cached guest token to the "game321Sign_v2" method off the main thread. The
 * constructors all run init(), which sets the layout, binds the view fields and attaches the click
 * listener; the fields stay null until then. When the server's reply carries a Data object, the
 * stored guest user is replaced by the new token and id, the callback gets the parsed result, and
 * the dialog closes. A reply without data only shows its message, if any, and leaves the form
 * open.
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.weldavel.game321sdk.bean.AccountResult;
import com.weldavel.game321sdk.bean.Data;
import com.weldavel.game321sdk.bean.GuestUser;
import com.weldavel.game321sdk.utils.CacheUtil;
import com.weldavel.game321sdk.utils.HttpUtil;
import com.weldavel.analytics.utils.LogUtil;
import com.weldavel.game321sdk.utils.NgamesUtil;
import com.weldavel.analytics.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 321游戏账号注册
 */

public class NgamesRegisterBindDialog extends Dialog {
    private EditText account;
    private EditText inputpassword;
    private EditText confirmpassword;
    private EditText inputemail;
    private Button register;
    /**
     * May stay null; its value at click time is handed to the task, so a later setCallback does
     * not reach a request already running.
     */
    private RegisterDialogCallback registerDialogCallback;
    private TextView hintText;

    public interface RegisterDialogCallback {
        /**
         * Called only after a reply with data has been stored; empty, unparsable and data-less
         * replies never reach it.
         */
        void onResult(AccountResult result);
    }

    public NgamesRegisterBindDialog(@NonNull Context context) {
        super(context);
        init();
    }

    public NgamesRegisterBindDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        init();
    }

    protected NgamesRegisterBindDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }

    /**
     * setContentView has to run first, since findViewById searches the content view, and
     * addListener needs the register button that findComponents binds.
     */
    private void init() {
        this.setContentView(R.layout.com_weldavel_layout_register_account);
        findComponents();
        addListener();
    }

    private void findComponents() {
        hintText = findViewById(R.id.hint_text);
        account = findViewById(R.id.input_account_edt);
        inputpassword = findViewById(R.id.input_password_edt);
        confirmpassword = findViewById(R.id.input_confirm_password_edt);
        inputemail = findViewById(R.id.input_email_edt);
        register = findViewById(R.id.register_button);
    }

    /**
     * Set this before the user can press register, as each click captures the callback in force at
     * that moment.
     */
    public void setCallback(RegisterDialogCallback registerDialogCallback) {
        this.registerDialogCallback = registerDialogCallback;
    }

    private void addListener() {
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failed check has already written its reason to hintText, so nothing is sent.
                if (check()) {
                    String accountString = account.getText().toString();
                    String inputpasswordString = inputpassword.getText().toString();
                    String confirmpasswordString = confirmpassword.getText().toString();
                    String inputemailString = inputemail.getText().toString();

                    String url = NgamesUtil.getMethodUrl(getContext(), "game321Sign_v2");
                    Map<String, String> params = new HashMap<>();
                    params.put("username", accountString);
                    params.put("password", inputpasswordString);
                    params.put("email", inputemailString);
                    // Sends the stored guest session token with the new account, or an empty
                    // string when none is stored under "GUEST_TOKEN".
                    String guestToken = CacheUtil.getString(getContext(), "GUEST_TOKEN", "");
                    params.put("ntoken", guestToken);
                    String  requestParams = NgamesUtil.getRequestParams(getContext(), params);

                    // The URL and body go in as varargs 0 and 1, the positions doInBackground
                    // reads; each valid click starts its own request.
                    new RegisterGame321Task(registerDialogCallback).execute(url, requestParams);
                }
            }
        });
    }

    /**
     * Checks in a fixed order and shows only the first broken rule: account present, 4 to 16
     * characters, accepted by isGame321UserName, password present, 6 to 16 characters,
     * confirmation present and equal. For example, account "abc" fails the length rule (3 < 4)
     * before its characters are checked.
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

        // The confirmation is read only once the five earlier rules pass.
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

        // Hides any message left from an earlier failed attempt.
        hintText.setVisibility(View.GONE);

        return true;
    }

    /**
     * Runs the POST on a background thread; onPostExecute then handles the reply on the main
     * thread, where the dialog and views may be touched.
     */
    private class RegisterGame321Task extends AsyncTask<String, Void, String> {
        private RegisterDialogCallback registerDialogCallback;

        private RegisterGame321Task(RegisterDialogCallback registerDialogCallback) {
            this.registerDialogCallback = registerDialogCallback;
        }

        @Override
        protected String doInBackground(String... params) {
            // Returns HttpUtil's body as-is; onPostExecute treats an empty one as no reply.
            return HttpUtil.httpPost(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // An empty reply ends here with no message, and the dialog stays open for another try.
            if (!StringUtil.isEmpty(result)) {
                Gson gson = new Gson();
                AccountResult accountResult;
                try {
                    accountResult = gson.fromJson(result, AccountResult.class);
                } catch (JsonSyntaxException e) {
                    // A body that is not JSON, such as an error page, ends as an empty one does.
                    return;
                }
                // the raw response carries the session token, so only the message is logged
                LogUtil.d("NgamesSdk", "RegisterGame321Task : " + accountResult.getMsg());

                // Success is judged by the presence of data alone, not by any code in the result.
                Data data = accountResult.getData();
                if (data != null) {
                    // The old guest entry is removed before the new token and id are saved as the
                    // current user.
                    CacheUtil.deleteGuestUser(getContext());

                    GuestUser currentUser = new GuestUser();
                    currentUser.setCurrentUserToken(data.getToken());
                    currentUser.setCurrentUserId(data.getId());

                    CacheUtil.saveGuest(getContext(), currentUser);

                    // The callback runs before dismiss(), while the dialog is still showing.
                    if (registerDialogCallback != null) {
                        registerDialogCallback.onResult(accountResult);
                    }

                    dismiss();
                } else if (!TextUtils.isEmpty(accountResult.getMsg())) {
                    Toast.makeText(getContext(), accountResult.getMsg(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
