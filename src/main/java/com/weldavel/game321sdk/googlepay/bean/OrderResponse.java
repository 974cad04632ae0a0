/*
 * Holds the order-submit reply fields that the Samsung purchase flow reads.
 */
package com.weldavel.game321sdk.googlepay.bean;

public class OrderResponse {
    // 1 成功

    public int status;
    public String url;
    public String message;
    public String id;



}
