// Stand-in for Samsung in-app purchase's consume result (the Samsung store is not rebuilt here).
package com.samsung.android.sdk.iap.lib.vo;

public class ConsumeVo {

    private final String mPurchaseId;
    private final int mStatusCode;

    public ConsumeVo(String purchaseId, int statusCode) {
        this.mPurchaseId = purchaseId;
        this.mStatusCode = statusCode;
    }

    public String getPurchaseId() {
        return mPurchaseId;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
