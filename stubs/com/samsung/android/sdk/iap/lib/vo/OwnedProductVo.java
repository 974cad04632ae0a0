// Stand-in for Samsung in-app purchase's owned product (the Samsung store is not rebuilt here).
package com.samsung.android.sdk.iap.lib.vo;

public class OwnedProductVo {

    private final String mItemId;
    private final String mPurchaseId;

    public OwnedProductVo(String itemId, String purchaseId) {
        this.mItemId = itemId;
        this.mPurchaseId = purchaseId;
    }

    public String getItemId() {
        return mItemId;
    }

    public String getPurchaseId() {
        return mPurchaseId;
    }
}
