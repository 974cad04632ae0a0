/*
 * Runs a Google Play in-app purchase in three server-backed stages and reports the outcome through
 * one BillingCallback. A purchase first submits an order to the order server to get an order id,
 * then starts the Play purchase with that id, then consumes the product and posts the signed
 * purchase data to the pay server for verification. The shared orderId field links these stages,
 * and the HTTP callbacks move back to the UI thread before they touch the progress dialog or the
 * callback. A purchase can only start after the billing library reports that it is initialized. A
 * verification that fails on the network is saved to the bill database, and any server reply
 * deletes that record.
 */
package com.weldavel.game321sdk.googlepay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.weldavel.game321sdk.bean.BillEntity;
import com.weldavel.game321sdk.bean.ErrorInfo;
import com.weldavel.game321sdk.data.db.helper.BillDBHelper;
import com.weldavel.game321sdk.googlepay.bean.OrderDetail;
import com.weldavel.game321sdk.googlepay.bean.OrderResponse;
import com.weldavel.game321sdk.utils.DateTools;
import com.weldavel.game321sdk.utils.DeviceUtils;
import com.weldavel.game321sdk.utils.ExceptionUtil;
import com.weldavel.analytics.utils.LogUtil;
import com.weldavel.game321sdk.utils.NgamesUtil;
import com.weldavel.analytics.utils.StringUtil;
import com.weldavel.game321sdk.view.dialog.DialogMaker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

public class GoogleBillingSupport {
    private static final String TAG = "GoogleBillingSupport";


    private Activity activity;
    private Context context;
    private String publicKey;

    /**
     * Set only by the library's onBillingInitialized; until then purchase reports
     * PURCHASE_NOT_READY.
     */
    private boolean readyToPurchase = false;
    /**
     * Gates writeBillingLog; while false, no log files are written.
     */
    private boolean isDebug = false;


    private BillingCallback billingCallback;
    private BillingProcessor bp;
    private BillingProcessor.IBillingHandler iBillingHandler;

    /**
     * The activity starts Play purchases and hosts dialogs, while the application context serves
     * URL, app id and database lookups.
     */
    private GoogleBillingSupport(Activity context, String publicKey, BillingCallback callback) {
        this.activity = context;
        this.publicKey = publicKey;
        this.billingCallback = callback;
        this.context = context.getApplicationContext();
        // Runs before setDebug can be called, so with isDebug still false this write does nothing.
        writeBillingLog(publicKey, "publicKey");

        // If the billing service is missing, this reports SERVICE_UNAVAILABLE to the callback
        // during construction and leaves bp null.
        initBillingProcessor();
    }

    public static GoogleBillingSupport newBillingInstance(Activity activity, String publicKey, BillingCallback callback) {
        return new GoogleBillingSupport(activity, publicKey, callback);
    }

    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

    public void onResume() {

    }

    /**
     * Set by each successful order submit; consume, verifyResult and the logs read whatever value
     * it holds when they run.
     */
    String orderId = "";

    /**
     * Checks run in order, so a device without the billing service gets SERVICE_UNAVAILABLE even
     * before initialization has finished.
     */
    public void purchase(String itemId, String uid, String username, String sid, String sname) {
        if (!BillingProcessor.isIabServiceAvailable(this.activity)) {
            onPurchaseError(BillingErrorCode.SERVICE_UNAVAILABLE.getErrorCode());
            return;
        }
        if (!readyToPurchase) {
            onPurchaseError(BillingErrorCode.PURCHASE_NOT_READY.getErrorCode());
            return;
        }

        OrderDetail orderDetail = new OrderDetail();
        orderDetail.setGid(NgamesUtil.getAppId(context));
        orderDetail.setItemid(itemId);
        orderDetail.setLang("en");
        orderDetail.setSid(sid);
        orderDetail.setSname(sname);
        // The time field is the request time in milliseconds; lang and type are fixed values.
        orderDetail.setTime(String.valueOf(System.currentTimeMillis()));
        orderDetail.setType("123");
        orderDetail.setUid(uid);
        orderDetail.setUsername(username);


        // The Play purchase itself starts only after the order server returns an id.
        getOrderId(orderDetail);
    }

    /**
     * Passes the server order id to the library with the product id; the result comes back through
     * the handler's onProductPurchased.
     */
    public void purchaseGooglePlay(OrderDetail orderDetail) {
        LogUtil.d(TAG, "orderId : " + orderId);
        bp.purchase(this.activity, orderDetail.getItemid(), orderId);
    }

    /**
     * Consuming lets the same product be bought again. If the consume fails, the server check
     * still runs, but only when Security.verifyPurchase accepts the data and signature under
     * publicKey.
     */
    private void consume(String productId, TransactionDetails details) {
        LogUtil.d(TAG, "消耗商品 : " + productId);
        writeBillingLog("consume start", "consume_info");
        if (Boolean.valueOf(bp.consumePurchase(productId))) {
            writeBillingLog("---" + orderId + "---", "consume_info");
            writeBillingLog("consume success", "consume_info");
            writeBillingLog("---" + orderId + "---", "consume_info");
            verifyResult(productId, details.purchaseInfo.responseData, details.purchaseInfo.signature);
        } else {
            writeBillingLog("---" + orderId + "---", "consume_info");
            writeBillingLog("consume failed", "consume_info");
            writeBillingLog("---" + orderId + "---", "consume_info");
            if (Security.verifyPurchase(publicKey, details.purchaseInfo.responseData, details.purchaseInfo.signature)) {
                verifyResult(productId, details.purchaseInfo.responseData, details.purchaseInfo.signature);
            }
        }
    }

    private void initBillingProcessor() {
        if (!BillingProcessor.isIabServiceAvailable(this.activity)) {
            onPurchaseError(BillingErrorCode.SERVICE_UNAVAILABLE.getErrorCode());
            return;
        }
        // Library events go to this handler: purchases go on to consume, library errors go to the
        // callback with their own codes, and initialization marks the object ready.
        iBillingHandler = new BillingProcessor.IBillingHandler() {

            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                LogUtil.d(TAG, "onProductPurchased : " + productId);
                consume(productId, details);
            }

            @Override
            public void onPurchaseHistoryRestored() {

            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                LogUtil.d(TAG, "onBillingError : errorCode:  " + errorCode);
                onPurchaseError(errorCode);
            }

            @Override
            public void onBillingInitialized() {
                LogUtil.d(TAG, "onBillingInitialized");
                // Set before the callback fires, so the host can call purchase from inside
                // onBillingInitialized.
                readyToPurchase = true;
                if(billingCallback != null){
                    billingCallback.onBillingInitialized();
                }
            }
        };
        bp = BillingProcessor.newBillingProcessor(this.activity, publicKey, iBillingHandler);
        // Initialization completes asynchronously through onBillingInitialized.
        bp.initialize();
    }

    /**
     * A null detail or an empty item id fails at once with ORDER_SUBMIT_ERROR, before any request
     * or dialog.
     */
    private void getOrderId(final OrderDetail orderDetail) {
        if (orderDetail == null) {
            onPurchaseError(BillingErrorCode.ORDER_SUBMIT_ERROR.getErrorCode());
            return;
        }
        if (StringUtil.isEmpty(orderDetail.getItemid())) {
            onPurchaseError(BillingErrorCode.ORDER_SUBMIT_ERROR.getErrorCode());
            return;
        }

        // Only sname and username are percent-encoded; the other values are inserted as they are.
        String url = NgamesUtil.getOrderUrl(context) + "/api/chargeSubmit2?sname=" + Uri.encode(orderDetail.getSname()) + "&gid=" + orderDetail.getGid() + "&sid=" + orderDetail.getSid()
                + "&time=" + orderDetail.getTime() + "&username=" + Uri.encode(orderDetail.getUsername()) + "&lang=" + orderDetail.getLang() + "&uid=" + orderDetail.getUid()
                + "&type=" + orderDetail.getType() + "&itemid=" + orderDetail.getItemid();
        LogUtil.d(TAG, url);
        // Every exit of the request closes this dialog, either directly or through
        // onPurchaseError.
        DialogMaker.showProgressDialog(this.activity);
        BillingHttpUtil.sendOkHttpGetRequest(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPurchaseError(BillingErrorCode.ORDER_SUBMIT_ERROR.getErrorCode());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseText;
                try {
                    responseText = response.body().string();
                } catch (IOException e) {
                    // A read that breaks off ends as a failed request does.
                    onFailure(call, e);
                    return;
                }
                LogUtil.d(TAG, responseText);

                // Parsing happens on the HTTP thread, and only the finished result goes to the UI
                // thread.
                final OrderResponse orderResponse = Utility.handleOrderResponse(responseText);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogMaker.dismissProgressDialog();
                        if (orderResponse == null) {
                            onPurchaseError(BillingErrorCode.ORDER_SUBMIT_ERROR.getErrorCode());
                        } else {
                            // The submit succeeds only when status is 1 and an id is present; any
                            // other reply, or one that fails to parse, reports ORDER_SUBMIT_ERROR.
                            if (1 == orderResponse.status && null != orderResponse.id) {
                                orderId = orderResponse.id;
                                writeBillingLog("---" + orderId + "---", "order_info");
                                writeBillingLog(orderDetail.toString(), "order_info");
                                writeBillingLog("---" + orderId + "---", "order_info");
                                purchaseGooglePlay(orderDetail);
                            } else {
                                onPurchaseError(BillingErrorCode.ORDER_SUBMIT_ERROR.getErrorCode());
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Posts the purchase JSON, its signature and orderId to the pay server, which answers with the
     * string "1" when it accepts the purchase.
     */
    private void verifyResult(final String productId, final String responseData, final String signature) {
        LogUtil.d(TAG, "验证订单有效性 : " + productId);
        FormBody body = new FormBody.Builder().add("inapp_purchase_data", responseData).add("inapp_data_signature", signature).add("order_id", orderId).build();

        writeBillingLog("---" + orderId + "---", "purchase_data");
        writeBillingLog(responseData, "purchase_data");
        writeBillingLog(signature, "purchase_data");
        writeBillingLog("---" + orderId + "---", "purchase_data");

        String url = NgamesUtil.getPayUrl(context) + "/v2/ipn?ngame_type=googleplay";
        LogUtil.d(TAG, url);
        // Retries are handled inside BillingHttpUtil; onFailure here is the final outcome.
        BillingHttpUtil.sendRetryOkHttpPostRequest(url, body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.d(TAG, "验证失败");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogMaker.dismissProgressDialog();
                        // Reports the failure and saves the data with state 0, so the purchase
                        // record survives even though this verification failed.
                        sendException(orderId);
                        BillEntity entity = new BillEntity();
                        entity.setOrderId(orderId);
                        entity.setType(1);
                        entity.setResponseData(responseData);
                        entity.setSignature(signature);
                        entity.setState(0);
                        entity.setTime(DateTools.getCurrentTime());
                        saveBillingData(entity);
                        LogUtil.d(TAG, "服务器错误，验证失败");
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
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogMaker.dismissProgressDialog();
                        // Any readable reply deletes the saved record for this orderId, including
                        // a reply that rejects the purchase.
                        deleteBillingData(orderId);
                        if (responseStr != null) {
                            LogUtil.d(TAG, responseStr);

                            writeBillingLog("---" + orderId + "---", "response");
                            writeBillingLog("---" + responseStr + "---", "response");
                            writeBillingLog("---" + orderId + "---", "response");


                            // Only an exact "1" counts as success; any other text reports
                            // VERIFY_DATA_ERROR.
                            if (responseStr.equals("1")) {
                                LogUtil.d(TAG, "服务端验证成功");
                                onPurchaseSuccess(productId, orderId);
                            } else {
                                LogUtil.d(TAG, "服务端验证失败");
                                onPurchaseError(BillingErrorCode.VERIFY_DATA_ERROR.getErrorCode());
                            }
                        } else {
                            LogUtil.d(TAG, "服务端验证失败 responseStr = null");
                            onPurchaseError(BillingErrorCode.VERIFY_DATA_ERROR.getErrorCode());
                        }
                    }
                });
            }
        });
    }

    /**
     * Appends one line of UTF-8 text to fileName.txt in a per-day folder on external storage; a
     * write error is printed and otherwise ignored.
     */
    private void writeBillingLog(String content, String fileName) {
        if (!isDebug) {
            return;
        }
        Calendar instance = Calendar.getInstance();
        // The folder name is year_month_day, with the month shifted from Calendar's zero-based
        // value and no zero padding, so month index 2 becomes 3.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "examplegames" + File.separator + "billing" + File.separator + instance.get(Calendar.YEAR) + "_" + (instance.get(Calendar.MONTH) + 1) + "_" + instance.get(Calendar.DAY_OF_MONTH);
        File logFile = new File(path, fileName + ".txt");

        if (!logFile.getParentFile().exists()) {
            logFile.getParentFile().mkdirs();
        }

        OutputStreamWriter outputStreamWriter = null;
        OutputStream outputStream = null;
        try {
            // Append mode lets later calls add to the same day's file instead of replacing it.
            outputStream = new FileOutputStream(logFile.getAbsolutePath(), true);
            outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
            outputStreamWriter.write(content + "\n");
            outputStreamWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            try {
                if (outputStreamWriter != null) {
                    outputStreamWriter.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the progress dialog before notifying the callback, so every error path also clears
     * the dialog.
     */
    private void onPurchaseError(int errorCode) {
        DialogMaker.dismissProgressDialog();
        if (billingCallback != null) {
            billingCallback.onError(errorCode);
        }
    }

    private void onPurchaseSuccess(String productId, String orderId) {
        if (billingCallback != null) {
            billingCallback.onPurchased(productId, orderId);
        }
    }

    public void onDestroy() {
        release();
    }

    /**
     * Forward the host activity's results here so the library can finish the purchase flow;
     * returns false when bp was never created.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (bp != null) {
            return bp.handleActivityResult(requestCode, resultCode, data);
        } else {
            return false;
        }
    }

    private void release() {
        if (bp != null) {
            bp.release();
        }
    }

    /**
     * Builds an error report tagged with the order id and fixed exception text, adds app, device
     * and OS details and the current time, and hands it to ExceptionUtil.
     */
    private void sendException(String orderId) {
        ErrorInfo errorInfo = new ErrorInfo();
        ErrorInfo.ErrorData errorData = new ErrorInfo.ErrorData();
        errorData.setTag(orderId);
        errorData.setException("payments verify net error");
        errorData.setAppVersion(DeviceUtils.getVersionName(activity));
        errorData.setDeviceName(DeviceUtils.getDeviceName());
        errorData.setOsVersion(DeviceUtils.getOsVersion());
        errorData.setAppId(NgamesUtil.getAppId(activity));
        errorData.setOs("android");
        errorData.setSdkVersion("3.3.8");
        errorData.setTimestamp(System.currentTimeMillis());
        errorInfo.setMsg(errorData);
        ExceptionUtil.sendExceptionData(errorInfo);
    }

    /**
     * The saved entity holds the order id, the purchase data and signature, type 1, state 0 and
     * the current time.
     */
    private void saveBillingData(BillEntity entity) {
        BillDBHelper.addBill(context, entity);
    }

    private void deleteBillingData(String orderId) {
        BillDBHelper.deleteBill(context, orderId);
    }
}
