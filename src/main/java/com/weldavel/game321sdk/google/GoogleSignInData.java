/*
 * Holds the outcome of one Google sign-in attempt as filled by getGoogleSignInData: success,
 * cancellation, and the ID token, which stays empty when the attempt failed.
 */
package com.weldavel.game321sdk.google;

public class GoogleSignInData {
    private boolean isLoginCanceled = false;
    private boolean isLoginSuccess = false;
    private String idToken;
    public boolean isLoginCanceled() {
        return isLoginCanceled;
    }
    public void setLoginCanceled(boolean loginCanceled) {
        isLoginCanceled = loginCanceled;
    }
    public boolean isLoginSuccess() {
        return isLoginSuccess;
    }
    public void setLoginSuccess(boolean loginSuccess) {
        isLoginSuccess = loginSuccess;
    }
    public String getIdToken() {
        return idToken;
    }
    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }
}
