// Stand-in for Samsung in-app purchase's purchase record (the Samsung store is not rebuilt here): only a test builds one, the stand-in helper never does.
package com.samsung.android.sdk.iap.lib.vo;

public class PurchaseVo {

    private final String mItemId;
    private final String mPurchaseId;
    private final String mPassThroughParam;
    private final boolean mIsConsumable;

    public PurchaseVo(String itemId, String purchaseId, String passThroughParam, boolean consumable) {
        this.mItemId = itemId;
        this.mPurchaseId = purchaseId;
        this.mPassThroughParam = passThroughParam;
        this.mIsConsumable = consumable;
    }

    public String getItemId() {
        return mItemId;
    }

    public String getPurchaseId() {
        return mPurchaseId;
    }

    public String getPassThroughParam() {
        return mPassThroughParam;
    }

    public boolean getIsConsumable() {
        return mIsConsumable;
    }
}
