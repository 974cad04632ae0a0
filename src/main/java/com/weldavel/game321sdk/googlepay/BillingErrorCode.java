/*
 * Fixed error codes 1001 to 1006 that GoogleBillingSupport passes to BillingCallback.onError;
 * getErrorCode returns the same value as the public field.
 */
package com.weldavel.game321sdk.googlepay;

public enum BillingErrorCode {

    SERVICE_UNAVAILABLE(1001),
    PURCHASE_NOT_READY(1002),
    ORDER_SUBMIT_ERROR(1003),
    QUERY_NET_ERROR(1004),
    VERIFY_DATA_ERROR(1005),
    IAP_ERROR(1006);

    public final int errorCode;

    BillingErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
