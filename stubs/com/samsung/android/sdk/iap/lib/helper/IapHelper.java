// Stand-in for Samsung in-app purchase's helper (the Samsung store is not rebuilt here): no store answers, so payments fail, nothing is owned or consumable; results reach listeners on the main thread.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import java.util.ArrayList;

public class IapHelper {

    protected final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private HelperDefine.OperationMode mOperationMode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;

    protected IapHelper(Context context) {
        this.mContext = context;
    }

    public static IapHelper getInstance(Context context) {
        return new IapHelper(context);
    }

    /**
     * Kept for the caller; it changes no answer: no mode makes a payment succeed here.
     */
    public void setOperationMode(HelperDefine.OperationMode mode) {
        this.mOperationMode = mode;
    }

    public HelperDefine.OperationMode getOperationMode() {
        return mOperationMode;
    }

    /**
     * The store cannot be reached, so the payment ends with a non-zero error and no purchase.
     */
    public void startPayment(final String itemId, String passThroughParam, boolean showSuccessDialog, final OnPaymentListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPayment(new ErrorVo(HelperDefine.IAP_ERROR_INITIALIZATION,
                            "Samsung in-app purchase is not available; " + itemId + " was not bought"), null);
                }
            }
        });
    }

    /**
     * Nothing is owned, so nothing can be consumed: a non-zero error and an empty list.
     */
    public void consumePurchasedItems(final String purchaseIds, final OnConsumePurchasedItemsListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConsumePurchasedItems(new ErrorVo(HelperDefine.IAP_ERROR_COMMON,
                            "No owned purchase matches " + purchaseIds), new ArrayList<ConsumeVo>());
                }
            }
        });
    }

    /**
     * Nothing is owned: success with an empty list.
     */
    public void getOwnedList(String productType, final OnGetOwnedListListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetOwnedProducts(new ErrorVo(HelperDefine.IAP_ERROR_NONE, ""), new ArrayList<OwnedProductVo>());
                }
            }
        });
    }

    /**
     * One product per id in the comma-separated list (blank entries skipped), each knowing only
     * its id.
     */
    public void getProductsDetails(String productIds, final OnGetProductsDetailsListener listener) {
        final ArrayList<ProductVo> products = new ArrayList<>();
        if (productIds != null) {
            for (String id : productIds.split(",")) {
                if (id.trim().length() > 0) {
                    products.add(new ProductVo(id.trim()));
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetProducts(new ErrorVo(HelperDefine.IAP_ERROR_NONE, ""), products);
                }
            }
        });
    }

    protected void post(Runnable runnable) {
        mMainHandler.post(runnable);
    }
}
