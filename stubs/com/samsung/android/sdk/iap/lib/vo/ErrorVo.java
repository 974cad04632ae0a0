// Stand-in for Samsung in-app purchase's error value (the Samsung store is not rebuilt here): code 0 means success.
package com.samsung.android.sdk.iap.lib.vo;

public class ErrorVo {

    private final int mErrorCode;
    private final String mErrorString;

    public ErrorVo(int errorCode, String errorString) {
        this.mErrorCode = errorCode;
        this.mErrorString = errorString;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorString() {
        return mErrorString;
    }

    public String dump() {
        return "ErrorCode    : " + mErrorCode + "\n" + "ErrorString  : " + mErrorString;
    }
}
