// Stand-in for the Facebook SDK's result callback of login, share and game request flows.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
