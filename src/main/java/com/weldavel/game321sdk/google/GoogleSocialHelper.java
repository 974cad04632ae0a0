/*
 * Wraps Google Sign-In for one Activity: the constructor builds options that request a server auth
 * code, an ID token and email, then creates a sign-in client. signIn signs out first and then
 * launches the sign-in screen with startActivityForResult, so the Activity's onActivityResult must
 * hand the outcome back, either as a Task to getGoogleSignInData or as a GoogleSignInResult to
 * handleSignInResult. Only handleSignInResult notifies the GoogleSignListener, which must be set
 * beforehand. googleLogin is a separate static path that opens LoginActivity instead.
 */
package com.weldavel.game321sdk.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.weldavel.game321sdk.LoginActivity;
import com.weldavel.analytics.utils.LogUtil;
import com.weldavel.game321sdk.utils.NgamesUtil;

public class GoogleSocialHelper {

    private GoogleApiClient mGoogleApiClient;

    private Activity activity;
    private GoogleSignInClient mGoogleSignInClient;
    private GoogleSignInOptions gso;
    private GoogleApiClient.OnConnectionFailedListener listener;
    /**
     * Builds a new helper on every call, so a listener set on one instance is not seen by another.
     */
    public static GoogleSocialHelper getInstance(Activity activity, String ServerClientId,GoogleApiClient.OnConnectionFailedListener listener){
        return new GoogleSocialHelper(activity,ServerClientId,listener);
    }

    private GoogleSocialHelper(Activity activity, String ServerClientId,GoogleApiClient.OnConnectionFailedListener listener) {
        this.activity = activity;
        this.listener = listener;
        // The same client ID is used for the server auth code and the ID token requests.
        String gooleServerClientId=NgamesUtil.getGoogleServerClientId(activity);
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(gooleServerClientId)
                .requestIdToken(gooleServerClientId)
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this.activity, gso);
    }

    public void signIn() {
        // 先退出当前账号，再打开登录界面
        signOut(new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {
                // A completion listener runs whether sign-out succeeded, failed or was cancelled,
                // so the sign-in screen always opens afterwards; onActivityResult must match
                // request code 54307.
                LogUtil.d("NgamesSDK","Google SignOut onComplete");
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                activity.startActivityForResult(signInIntent, 54307 );
                LogUtil.d("NgamesSDK","Google SignIn");
            }
        });
    }
    public void signOut(OnCompleteListener completeListener){
        // The completion listener is tied to the activity, so Play services removes it when the
        // activity stops.
        mGoogleSignInClient.signOut()
            .addOnCanceledListener(new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    LogUtil.d("NgamesSDK","Google SignOut Canceled");
                }
            })
            .addOnCompleteListener(activity,completeListener)
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    LogUtil.d("NgamesSDK","Google SignOut onFailure");
                }
            });

    }
    /**
     * Returns a summary of the account on success or an empty string on failure, and calls the
     * matching listener method when a listener is set.
     */
    public String handleSignInResult(GoogleSignInResult result) {
        String res="";
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            res="登录成功用户名为："+acct.getDisplayName()+" 邮箱为："+acct.getEmail()+" 头像地址为："+acct.getPhotoUrl()+" Id为："+acct.getId()+" GrantedScopes为："+acct.getGrantedScopes();
            Log.e("res","res:"+res);
            Toast.makeText(activity,res,Toast.LENGTH_SHORT).show();
            if(googleSignListener!=null){
                googleSignListener.googleLoginSuccess();
            }
        } else {
            if(googleSignListener!=null){
                googleSignListener.googleLoginFail();
            }
        }
        return res;
    }

    public GoogleSignInData getGoogleSignInData(Task<GoogleSignInAccount> completedTask){


        GoogleSignInData data = new GoogleSignInData();
        // Success starts true and is cleared only in the catch block, so any ApiException marks
        // the attempt as failed.
        boolean loginSuccess = true;
        boolean loginCanceled = false;
        String idToken = "";
        try {
            // getResult throws the task's ApiException instead of returning when sign-in failed.
            GoogleSignInAccount acct = completedTask.getResult(ApiException.class);

            //获取用户信息
            idToken = acct.getIdToken();
            LogUtil.d("NgamesSdk", "登录成功\n用户名为："+acct.getDisplayName()
                    +"\n邮箱为："+acct.getEmail()
                    +"\n头像地址为："+acct.getPhotoUrl()
                    +"\nId为："+acct.getId()
                    +"\nGrantedScopes为："+acct.getGrantedScopes());
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.

            if(e.getStatusCode() == 12501){
                // The code treats status 12501 as a user cancel and any other status as a plain
                // failure.
                LogUtil.d("NgamesSdk", "signInResult: 取消登录");
                loginCanceled = true;
            }else{
                LogUtil.d("NgamesSdk", "signInResult:failed code=" + e.getStatusCode());
            }

            // Both failure branches end here, so a cancel always comes with success false and an
            // empty token.
            loginSuccess = false;
        }
        data.setIdToken(idToken);
        data.setLoginCanceled(loginCanceled);
        data.setLoginSuccess(loginSuccess);
        return data;
    }
    public void setGoogleSignListener(GoogleSignListener googleSignListener) {
        this.googleSignListener = googleSignListener;
    }

    /**
     * Within this class only the two login callbacks are invoked, both from handleSignInResult.
     */
    public interface GoogleSignListener {
        public void googleLoginSuccess();
        public void googleLoginFail();
        public void googleLogoutSuccess();
        public void googleLogoutFail();
    }
    private GoogleSignListener googleSignListener;

    /**
     * 打开登录窗口
     * @param  activity 上下文
     */
    public static void googleLogin(Activity activity) {
        // Static, so it needs no helper instance; type 2 is passed to LoginActivity, and the
        // caller must match request code 54207 in onActivityResult.
        Intent intent = new Intent(activity, LoginActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", 2);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, 54207);
    }
}
