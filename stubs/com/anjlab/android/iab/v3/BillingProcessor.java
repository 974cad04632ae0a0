// Stand-in for the Play billing library's processor (Google Play billing is not rebuilt here): it initialises, but no store is reachable, so every purchase ends unpaid in the library's error.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class BillingProcessor {

    /**
     * The library's handler: every result of the processor reaches the caller through it, on the
     * main thread.
     */
    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    // Response codes of the Play billing service, as the library passes them on.
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    protected final Context context;
    protected final String signatureBase64;
    protected final IBillingHandler eventHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.context = context;
        this.signatureBase64 = licenseKey;
        this.eventHandler = handler;
    }

    public static BillingProcessor newBillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        return new BillingProcessor(context, licenseKey, handler);
    }

    /**
     * The billing service is taken as present; whether anything can be bought is decided per
     * purchase.
     */
    public static boolean isIabServiceAvailable(Context context) {
        return true;
    }

    protected IBillingHandler getBillingHandler() {
        return eventHandler;
    }

    /**
     * Connects to the billing service; the handler hears onBillingInitialized on the main thread.
     */
    public void initialize() {
        post(new Runnable() {
            @Override
            public void run() {
                if (eventHandler != null) {
                    eventHandler.onBillingInitialized();
                }
            }
        });
    }

    /**
     * No store answers here, so the purchase flow cannot start: the handler hears
     * onBillingError(BILLING_RESPONSE_RESULT_ERROR) on the main thread and false is returned.
     */
    public boolean purchase(Activity activity, final String productId, String developerPayload) {
        post(new Runnable() {
            @Override
            public void run() {
                if (eventHandler != null) {
                    eventHandler.onBillingError(BILLING_RESPONSE_RESULT_ERROR,
                            new IllegalStateException("Billing service unavailable, no purchase of " + productId));
                }
            }
        });
        return false;
    }

    /**
     * Nothing is ever owned, so there is nothing to consume.
     */
    public boolean consumePurchase(String productId) {
        return false;
    }

    /**
     * No purchase screen is ever started, so no result belongs to this processor.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    protected void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
