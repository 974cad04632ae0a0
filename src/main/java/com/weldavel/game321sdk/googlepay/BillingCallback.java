/*
 * Receives purchase success, error codes and billing-ready notices from GoogleBillingSupport.
 */
package com.weldavel.game321sdk.googlepay;

public interface BillingCallback {

    void onPurchased(String productId, String orderid);

    void onError(int errorCode);

    void onBillingInitialized();

}
