/*
 * Runs a Samsung in-app purchase from order creation to server confirmation and reports the result
 * to a BillingCallback. purchase fills an order detail and asks the order server for an order id.
 * A reply with status 1 and an id starts the store payment. A successful consumable payment is
 * then consumed, and only after that is the purchase id posted to the pay server, whose reply of
 * "1" means success. Network results move to the UI thread before dialogs or callbacks are
 * touched. When the verification request fails, the bill is saved locally, and any server reply
 * deletes it.
 */
package com.weldavel.game321sdk.samsung;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.weldavel.game321sdk.bean.BillEntity;
import com.weldavel.game321sdk.data.db.helper.BillDBHelper;
import com.weldavel.game321sdk.googlepay.BillingCallback;
import com.weldavel.game321sdk.googlepay.BillingErrorCode;
import com.weldavel.game321sdk.googlepay.BillingHttpUtil;
import com.weldavel.game321sdk.googlepay.Utility;
import com.weldavel.game321sdk.googlepay.bean.OrderDetail;
import com.weldavel.game321sdk.googlepay.bean.OrderResponse;
import com.weldavel.analytics.utils.LogUtil;
import com.weldavel.game321sdk.utils.NgamesUtil;
import com.weldavel.analytics.utils.StringUtil;
import com.weldavel.game321sdk.view.dialog.DialogMaker;
import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

/**
 * getInstance builds a new object on every call rather than caching one, so debug mode set on one
 * instance applies only to the helper calls made through that instance.
 */
public class SamsungBillingSupport {
    private static final String TAG = "SamsungBillingSupport";

    private boolean isDebug = false;

    private Activity activity;
    private Context context;
    private BillingCallback billingCallback;
    private IapHelper mIapHelper = null;
    /**
     * Starts as production. The constructor passes it to the helper, and setDebug changes it and
     * passes it again.
     */
    HelperDefine.OperationMode mOperationMode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;

    private SamsungBillingSupport(Activity activity, BillingCallback billingCallback) {
        this.activity = activity;
        // The application context is kept for URL lookups and database calls, while the activity
        // itself is needed for progress dialogs, alert dialogs and runOnUiThread.
        this.context = activity.getApplicationContext();
        this.billingCallback = billingCallback;
        this.mIapHelper = IapHelper.getInstance(this.activity);
        mIapHelper.setOperationMode(mOperationMode);

    }

    public static SamsungBillingSupport getInstance(Activity activity, BillingCallback billingCallback) {
        return new SamsungBillingSupport(activity, billingCallback);
    }

    /**
     * Affects only payments started after the call: true selects test mode and false selects
     * production.
     */
    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
        if (this.isDebug) {
            this.mOperationMode = HelperDefine.OperationMode.OPERATION_MODE_TEST;
        } else {
            this.mOperationMode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
        }
        mIapHelper.setOperationMode(mOperationMode);
    }

    /**
     * 1、获取orderid 2、拉起支付
     *
     * @param itemId
     * @param uid
     * @param username
     * @param sid
     * @param sName
     */
    public void purchase(String itemId, String uid, String username, String sid, String sName) {
        // lang is fixed to en and type to 124. time is the current epoch milliseconds as a string,
        // and verifyOrderResult later parses that same string back into a long when it caches a
        // bill.
        OrderDetail orderDetail = new OrderDetail();
        orderDetail.setGid(NgamesUtil.getAppId(context));
        orderDetail.setItemid(itemId);
        orderDetail.setLang("en");
        orderDetail.setSid(sid);
        orderDetail.setSname(sName);
        orderDetail.setTime(String.valueOf(System.currentTimeMillis()));
        orderDetail.setType("124");
        orderDetail.setUid(uid);
        orderDetail.setUsername(username);
        getOrderId(orderDetail);
    }


    /**
     * 发送请求，获取订单orderId
     *
     * @param orderDetail
     */
    private void getOrderId(final OrderDetail orderDetail) {
        // A null detail or an empty item id fails at once with ORDER_SUBMIT_ERROR, before any
        // dialog is shown or any request is sent.
        if (null == orderDetail) {
            onPurchaseError(BillingErrorCode.ORDER_SUBMIT_ERROR.getErrorCode());
            return;
        }
        if (StringUtil.isEmpty(orderDetail.getItemid())) {
            onPurchaseError(BillingErrorCode.ORDER_SUBMIT_ERROR.getErrorCode());
            return;
        }

        // This dialog stays up through the request. Each UI-thread branch below closes it, either
        // directly or through onPurchaseError.
        DialogMaker.showProgressDialog(activity);
        // Only sname and username are URL-encoded; the other values go into the query as they
        // stand. For example, an sname of "S 1" is sent as "S%201".
        String orderUrl = NgamesUtil.getOrderUrl(context) + "/api/chargeSubmit2" + "?sname=" + Uri.encode(orderDetail.getSname())
                + "&gid=" + orderDetail.getGid()
                + "&sid=" + orderDetail.getSid()
                + "&time=" + orderDetail.getTime()
                + "&username=" + Uri.encode(orderDetail.getUsername())
                + "&lang=" + orderDetail.getLang()
                + "&uid=" + orderDetail.getUid()
                + "&type=" + orderDetail.getType()
                + "&itemid=" + orderDetail.getItemid();
        LogUtil.d(TAG, "orderUrl : " + orderUrl);
        // Both outcomes are handed to the UI thread with runOnUiThread before any dialog or the
        // billing callback is touched.
        BillingHttpUtil.sendOkHttpGetRequest(orderUrl, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.d(TAG, "onFailure");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPurchaseError(BillingErrorCode.ORDER_SUBMIT_ERROR.getErrorCode());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseBody;
                try {
                    responseBody = response.body().string();
                } catch (IOException e) {
                    // A read that breaks off ends as a failed request does.
                    onFailure(call, e);
                    return;
                }
                // Parsing runs on the network callback thread. A null result is treated below as a
                // submit error.
                final OrderResponse orderResponse = Utility.handleOrderResponse(responseBody);
                LogUtil.d(TAG, "status : " + (null != orderResponse ? String.valueOf(orderResponse.status) : "null"));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogMaker.dismissProgressDialog();
                        if (null == orderResponse) {
                            onPurchaseError(BillingErrorCode.ORDER_SUBMIT_ERROR.getErrorCode());
                            return;
                        }
                        // Success needs both status 1 and a non-null id. For example, status 1
                        // with no id, or status 0 with an id, both end in ORDER_SUBMIT_ERROR.
                        if (1 == orderResponse.status && orderResponse.id != null) {
                            String orderId = orderResponse.id;
                            LogUtil.d(TAG, "orderId : " + orderId);

                            purchaseSamsung(orderDetail, orderId);
                        } else {
                            onPurchaseError(BillingErrorCode.ORDER_SUBMIT_ERROR.getErrorCode());
                        }
                    }
                });


            }
        });
    }

    /**
     * @param orderDetail
     * @param orderId
     */
    public void purchaseSamsung(final OrderDetail orderDetail, final String orderId) {

        // This method is public, so a caller that already has an order id can start the store
        // payment directly and skip the order request. orderDetail must not be null.
        String itemId = orderDetail.getItemid();

        mIapHelper.startPayment(itemId, orderId, false, new OnPaymentListener() {
            @Override
            public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
                // Any progress dialog is closed first, whatever the store returns.
                DialogMaker.dismissProgressDialog();

                // Error code 0 continues only when a purchase record is present and marked
                // consumable. A successful result without one goes no further and reaches no
                // callback.
                if (null != errorVo) {
                    // 0 表示成功
                    if (errorVo.getErrorCode() == 0) {
                        if (null != purchaseVo) {
                            if (purchaseVo.getIsConsumable() == true) {
                                //结算
                                String purchaseId = purchaseVo.getPurchaseId();
                                LogUtil.d(TAG, "购买成功 , purchaseId : " + purchaseId + "; passThroughParam : " + purchaseVo.getPassThroughParam());
                                doConsumePurchasedItems(orderDetail, orderId, purchaseId);
                            }
                        }
                    } else {
                        LogUtil.d(TAG, "购买失败 : code :" + errorVo.getErrorCode() + " ; msg : " + errorVo.getErrorString());

                        // Every nonzero store code becomes IAP_ERROR. The store's own code and
                        // message reach only the log.
                        onPurchaseError(BillingErrorCode.IAP_ERROR.getErrorCode());
                    }
                } else {
                    LogUtil.d(TAG, "购买失败 : ErrorVo is null");

                    onPurchaseError(BillingErrorCode.IAP_ERROR.getErrorCode());
                }
            }
        });


    }


    /**
     * 支付成功
     */
    private void onPurchaseSuccess(String itemId, String orderId) {
        // The cached bill for this order is deleted before onPurchased runs, so the database no
        // longer holds it when the caller is told.
        DialogMaker.dismissProgressDialog();
        deleteBillingData(orderId);
        // The callback is optional. When it is null, both outcomes only close the dialog and touch
        // the database.
        if (null != billingCallback) {
            billingCallback.onPurchased(itemId, orderId);
        }
    }

    /**
     * 支付失败
     *
     * @param errorCode
     */
    private void onPurchaseError(int errorCode) {
        // Closes the progress dialog as well, so every error path that comes through here leaves
        // no spinner on screen.
        DialogMaker.dismissProgressDialog();
        if (null != billingCallback) {
            billingCallback.onError(errorCode);
        }
    }


    /**
     * 结算
     */
    public void doConsumePurchasedItems(final OrderDetail orderDetail, final String orderId, final String purchaseId) {
        // This closes the payment's dialog. After a successful consume, verifyOrderResult opens a
        // new one.
        DialogMaker.dismissProgressDialog();

        // Consumption must succeed before server verification. A failed consume is reported as
        // IAP_ERROR.
        mIapHelper.consumePurchasedItems(purchaseId, new OnConsumePurchasedItemsListener() {
            @Override
            public void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> arrayList) {
                if (null != errorVo) {
                    if (errorVo.getErrorCode() == 0) {
                        LogUtil.d(TAG, "三星商品消费成功");
                        // The purchase id goes to the server only after the store confirms the
                        // item was consumed.
                        verifyOrderResult(orderDetail, orderId, purchaseId);
                    } else {
                        LogUtil.d(TAG, "三星商品消费失败");
                        onPurchaseError(BillingErrorCode.IAP_ERROR.getErrorCode());
                    }
                } else {
                    // A missing error object only closes the dialog; neither onPurchased nor
                    // onError is called.
                    DialogMaker.dismissProgressDialog();
                }
            }
        });
    }


    /**
     * 获取购买信息
     */
    public void doGetOwnedList() {
        // Queries owned products with the string "all". The listener reads the list size and keeps
        // nothing from the reply.
        mIapHelper.getOwnedList("all", new OnGetOwnedListListener() {
            @Override
            public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> arrayList) {
                if (null != errorVo) {
                    if (errorVo.getErrorCode() == 0) {
                        if (arrayList != null) {
                            arrayList.size();
                        }
                    }
                }
            }
        });


    }

    /**
     * productIds is passed to the store unchanged. The reply is shown in an alert dialog on the
     * activity rather than returned.
     */
    public void doGetProductsDetails(String productIds) {
        mIapHelper.getProductsDetails(productIds, new OnGetProductsDetailsListener() {
            @Override
            public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> arrayList) {
                // The same builder and OK button serve every outcome; only the title and message
                // change between success, store error and a missing error object.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface mDialog, int mWhich) {
                        // Dismissing and showing are wrapped so that a dialog failure is printed
                        // to stderr instead of ending the callback with an exception.
                        try {
                            mDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                if (errorVo != null) {
                    if (errorVo.getErrorCode() == 0) {
                        builder.setTitle("商品详情");
                        String msgStr = "";
                        // Each product's dump is followed by a divider line. For example, two
                        // products give dump1, divider, dump2, divider.
                        for (ProductVo productVo : arrayList) {
                            msgStr += productVo.dump() + "\n--------------------------------------\n";
                        }
                        builder.setMessage(msgStr);
                    } else {
                        builder.setTitle("商品详情");
                        builder.setMessage(errorVo.getErrorString());
                    }
                } else {
                    builder.setTitle("商品详情");
                    builder.setMessage("ErrorVo is null");
                }
                try {
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    private void verifyOrderResult(final OrderDetail orderDetail, final String orderId, final String purchaseId) {
        // Opens a new progress dialog for the server check. Both UI-thread branches below close
        // it.
        DialogMaker.showProgressDialog(activity);
        LogUtil.d(TAG, "verifyOrderResult");
        // Sends the purchase id as the form field purchase_id to the pay URL with
        // ngame_type=samsung.
        BillingHttpUtil.sendRetryOkHttpPostRequest(NgamesUtil.getPayUrl(context) + "/v2/ipn?ngame_type=samsung",
                new FormBody.Builder().add("purchase_id", purchaseId).build(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {


                        LogUtil.d(TAG, "verifyOrderResult onFailure");
                        // After a network failure the bill is saved with state 0, with the
                        // purchase id stored as its response data, so it can be checked later. The
                        // caller gets VERIFY_DATA_ERROR.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogMaker.dismissProgressDialog();
                                // 需要缓存当前订单用于等待服务器回调
                                BillEntity billEntity = new BillEntity();
                                billEntity.setOrderId(orderId);
                                billEntity.setType(2);
                                billEntity.setResponseData(purchaseId);
                                billEntity.setSignature("");
                                billEntity.setState(0);
                                // Parses the time string built in purchase back into a long. For
                                // example, "12345" becomes 12345L.
                                billEntity.setTime(Long.valueOf(orderDetail.getTime()));
                                saveBillingData(billEntity);
                                // The store payment and the consume have already succeeded at this
                                // point, but the caller still receives VERIFY_DATA_ERROR.
                                onPurchaseError(BillingErrorCode.VERIFY_DATA_ERROR.getErrorCode());
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        final String responseStr;
                        try {
                            responseStr = response.body().string();
                        } catch (IOException e) {
                            // A read that breaks off ends as a failed request does.
                            onFailure(call, e);
                            return;
                        }
                        LogUtil.d(TAG, "verifyOrderResult ：" + responseStr);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogMaker.dismissProgressDialog();
                                // Any server reply, whether it reports success or not, deletes the
                                // cached bill for this order id. Only a network failure keeps one.
                                deleteBillingData(orderId);
                                if (responseStr == null) {
                                    onPurchaseError(BillingErrorCode.VERIFY_DATA_ERROR.getErrorCode());
                                } else {
                                    // Only the exact body "1" counts as verified. For example,
                                    // "1\n" or {"status":1} both end in VERIFY_DATA_ERROR.
                                    if (responseStr.equals("1")) {
                                        onPurchaseSuccess(orderDetail.getItemid(), orderId);
                                    } else {
                                        onPurchaseError(BillingErrorCode.VERIFY_DATA_ERROR.getErrorCode());
                                    }
                                }
                            }
                        });

                    }
                });
    }

    private void saveBillingData(BillEntity billEntity) {
        BillDBHelper.addBill(context, billEntity);
    }


    /**
     * Removes by order id, the same value that verifyOrderResult sets with setOrderId before
     * saving.
     */
    private void deleteBillingData(String orderId) {
        BillDBHelper.deleteBill(context, orderId);
    }

}
