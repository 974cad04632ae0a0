// Stand-in for Samsung in-app purchase's product details (the Samsung store is not rebuilt here): only what was asked for is known, the item id.
package com.samsung.android.sdk.iap.lib.vo;

public class ProductVo {

    private final String mItemId;

    public ProductVo(String itemId) {
        this.mItemId = itemId;
    }

    public String getItemId() {
        return mItemId;
    }

    public String dump() {
        return "ItemId : " + mItemId;
    }
}
