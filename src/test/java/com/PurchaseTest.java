/*
 * Exercises the AT_NGames module's in-app purchases through Google Play and the Samsung store
 * against the test server: product info, order submission to chargeSubmit2, verification through
 * /v2/ipn, and bills stored for a retry at the next start. The start helper brings the module up
 * with a listed product, a guest login and a player role. It then wraps the pay module's
 * billingCallback, so every error code is recorded in errors and still reaches the module. The
 * billing clients are replaced by PaidPlay or PaidSamsung, which report a paid purchase from a
 * posted Runnable. Order and payment URLs are pointed at stopped servers or at cutShort to force
 * failures. Request checks see only requests made after the count that freshDatabase takes.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;
import com.weldavel.game321sdk.bean.BillEntity;
import com.weldavel.game321sdk.data.db.DBUtil;
import com.weldavel.game321sdk.data.db.helper.BillDBHelper;
import com.weldavel.game321sdk.googlepay.BillingCallback;
import com.weldavel.game321sdk.googlepay.Security;
import com.weldavel.game321sdk.samsung.SamsungBillingSupport;

import gameserver.GameServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PurchaseTest extends GameTestBase {

    /**
     * Product list for iapGetProductInfo with one product, gem60, priced 650 with 60 gold; start
     * lists it so the product can be bought.
     */
    private static final String GEM60 = "{\"data\":[{\"ProductID\":\"gem60\",\"Price\":650,\"GoldMoney\":60}]}";
    /**
     * Set as mPayMethod to make the module use the Samsung pay module. start compares value
     * against this same object to choose the pay module field it wraps.
     */
    private static final Object SAMSUNG = NtModuleImpl_NGames.PayMethod.Samsung;
    /**
     * The exact _OnPurchased body expected after a verified gem60 purchase.
     */
    private static final String PAID = "{\"ProductID\":\"gem60\"}";
    /**
     * Error codes in the order the wrapped callback received them; tests compare the whole list.
     */
    private final List<Integer> errors = new ArrayList<>();
    /**
     * Server request count before this test. requests skips that many, so checks cover only this
     * test although the server is shared.
     */
    private int seen;

    @Before
    public void freshDatabase() throws Exception {
        // The DBUtil instance is cleared before each test; the request count taken next is the
        // baseline that requests filters from.
        setStatic(DBUtil.class, "sInstance", null);
        seen = server.getRequests().size();
    }

    @Test
    public void productInfoAnswersAsEachModuleComputesIt() throws Exception {
        call("appStartup", "{\"ModuleType\":\"AT_NGames\"}");
        call("iapGetProductInfo", GEM60);
        JSONObject product = lastReply("_OnGetProductInfo").getJSONArray("Products").getJSONObject(0);
        // The NGames module builds Title and Description from GoldMoney as a float followed by
        // Gems, so 60 becomes 60.0Gems, and gives Price both as Price and as PriceWithUnit.
        assertEquals("{\"ProductID\":\"gem60\",\"Title\":\"60.0Gems\",\"Price\":650,\"PriceWithUnit\":650,"
                + "\"Description\":\"60.0Gems\"}", product.toString());
        // A product without Price and GoldMoney gets no reply at all.
        call("iapGetProductInfo", "{\"data\":[{\"ProductID\":\"gem60\"}]}");
        assertEquals(1, replies("_OnGetProductInfo").size());

        // Clearing NtModule.mModule lets appStartup load a different module type, here
        // AT_Internal.
        setStatic(NtModule.class, "mModule", null);
        call("appStartup", "{\"ModuleType\":\"AT_Internal\"}");
        call("iapGetProductInfo", GEM60);
        product = lastReply("_OnGetProductInfo").getJSONArray("Products").getJSONObject(0);
        // From the same input, the AT_Internal module answers a price of 600 and a unit string of
        // 6元.
        assertEquals(600, product.getInt("Price"));
        assertEquals("6元", product.getString("PriceWithUnit"));
        // Input that is not JSON gets no reply, so the count stays at two.
        call("iapGetProductInfo", "not json");
        assertEquals(2, replies("_OnGetProductInfo").size());
    }

    @Test
    public void googlePlayPurchaseSubmitsTheOrderAndEndsUnpaid() throws Exception {
        start(null, null);
        // Each gem60 buy submits an order. gem999 is not in the product list and submits nothing,
        // so there are two chargeSubmit2 requests.
        call("iapBuyProduct", "gem60", "", 0);
        call("iapBuyProduct", "gem60", "", 0);
        call("iapBuyProduct", "gem999", "", 0);
        List<String> orders = requests("chargeSubmit2");
        assertEquals(2, orders.size());
        String uid = lastReply("_OnLogin").getString("OpenID");
        // The order URL carries the role from infoUpdate percent-encoded: the server name S 12
        // becomes S%2012, and the player name's space, ampersand and hash become %20, %26 and %23.
        // It also carries the guest's uid and type 123 for Google Play.
        assertTrue(orders.get(1), orders.get(1).contains("?sname=S%2012&gid=1085&sid=12&")
                && orders.get(1).contains("&username=Ken%20%26%20Touka%20%231&lang=en&uid=" + uid + "&type=123&itemid=gem60"));
        // The stand-in's own error: the purchase was started both times.
        assertEquals(Arrays.asList(BillingProcessor.BILLING_RESPONSE_RESULT_ERROR,
                BillingProcessor.BILLING_RESPONSE_RESULT_ERROR), errors);
        // mPurchasing is false again after the error, so a new purchase can start.
        assertFalse((Boolean) field(module(), "mPurchasing"));

        // With the order URL on a server that cuts its reply short, the order cannot be submitted,
        // and the third recorded error is 1003.
        setting("com.weldavel.ORDER_URL", cutShort());
        call("iapBuyProduct", "gem60", "", 0);
        assertEquals(1003, (int) errors.get(2));
    }

    @Test
    public void paidGooglePlayPurchaseIsVerifiedByItsOrder() throws Exception {
        // payOnPlay swaps in PaidPlay, so the purchase completes with purchase data and the fixed
        // signature right after it starts.
        payOnPlay(start(null, null));
        call("iapBuyProduct", "gem60", "", 0);
        // The trailing space ends the query, so only googleplay verification requests match; the
        // form follows that space.
        List<String> verify = requests("/v2/ipn?ngame_type=googleplay ");
        assertEquals(1, verify.size());
        Map<String, String> sent = form(verify.get(0));
        assertEquals("c2lnbg==", sent.get("inapp_data_signature"));
        // The order id sent for verification equals the developerPayload that PaidPlay put in the
        // purchase data, which ties the order to the purchase.
        assertEquals(sent.get("order_id"), new JSONObject(sent.get("inapp_purchase_data")).getString("developerPayload"));
        assertEquals(PAID, lastReply("_OnPurchased").toString());
        assertFalse((Boolean) field(module(), "mPurchasing"));

        // A payment server that does not know the order answers 0.
        GameServer other = GameServer.start(0);
        setting("com.weldavel.PAY_URL", other.getBaseUrl());
        call("iapBuyProduct", "gem60", "", 0);
        other.stop();
        // An order this server does not know gives a single 1005 and no second _OnPurchased. No
        // bill is kept, unlike a verification that gets no answer at all.
        assertEquals(Arrays.asList(1005), errors);
        assertEquals(1, replies("_OnPurchased").size());
        assertTrue(BillDBHelper.getBillList(activity, 0).isEmpty());
    }

    @Test
    public void billThatCannotBeVerifiedIsStoredAndResentAtTheNextStart() throws Exception {
        payOnPlay(start(null, null));
        // A reply cut short means verification never gets an answer, so the bill is kept for
        // later.
        setting("com.weldavel.PAY_URL", cutShort());
        call("iapBuyProduct", "gem60", "", 0);
        assertEquals(Arrays.asList(1005), errors);
        assertFalse((Boolean) field(module(), "mPurchasing"));
        List<BillEntity> bills = BillDBHelper.getBillList(activity, 0);
        assertEquals(1, bills.size());
        BillEntity bill = bills.get(0);
        // The stored bill has type 1, state 0, the signature and the purchase data, with the order
        // id inside it as developerPayload.
        assertEquals(1, bill.getType());
        assertEquals(0, bill.getState());
        assertEquals("c2lnbg==", bill.getSignature());
        assertEquals(bill.getOrderId(), new JSONObject(bill.getResponseData()).getString("developerPayload"));

        setting("com.weldavel.PAY_URL", server.getBaseUrl());
        setStatic(NtModule.class, "mModule", null);
        // Restarting the module with PAY_URL restored resends the stored bill to /v2/ipn with the
        // same order id and purchase data, and the row is then removed.
        call("appStartup", "{\"ModuleType\":\"AT_NGames\"}");
        List<String> verify = requests("/v2/ipn?ngame_type=googleplay ");
        assertEquals(1, verify.size());
        assertEquals(bill.getOrderId(), form(verify.get(0)).get("order_id"));
        assertEquals(bill.getResponseData(), form(verify.get(0)).get("inapp_purchase_data"));
        assertTrue(BillDBHelper.getBillList(activity, 0).isEmpty());
    }

    @Test
    public void unconsumedPurchaseIsVerifiedOnlyWhenSignedWithTheGivenKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh 1024-bit RSA pair. Its public key, Base64 without line breaks, is set as
        // mGoogleKey before the module starts.
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        PaidPlay play = payOnPlay(start("mGoogleKey", key));
        // With a signer set, PaidPlay signs the purchase data and consumePurchase returns false.
        play.signer = pair.getPrivate();
        call("iapBuyProduct", "gem60", "", 0);
        assertEquals(1, requests("/v2/ipn").size());
        assertEquals(PAID, lastReply("_OnPurchased").toString());
        // Signed with another key, the order is still submitted but no verification request is
        // sent.
        play.signer = generator.generateKeyPair().getPrivate();
        call("iapBuyProduct", "gem60", "", 0);
        assertEquals(2, requests("chargeSubmit2").size());
        assertEquals(1, requests("/v2/ipn").size());

        String data = "{\"productId\":\"gem60\"}";
        String signature = sign(pair.getPrivate(), data);
        // verifyPurchase accepts only the matching data with the right key. Changed data, an empty
        // key or the literal YOUR_GOOGLE_PLAY_LICENSE_KEY all fail.
        assertTrue(Security.verifyPurchase(key, data, signature));
        assertFalse(Security.verifyPurchase(key, data.replace("60", "61"), signature));
        assertFalse(Security.verifyPurchase("", data, signature));
        assertFalse(Security.verifyPurchase("YOUR_GOOGLE_PLAY_LICENSE_KEY", data, signature));
    }

    @Test
    public void samsungPurchaseEndsUnpaidAndPaidIsVerifiedByPurchaseId() throws Exception {
        // The store client that comes with the module is still in place, and its payment ends with
        // 1006.
        Object samsung = start("mPayMethod", SAMSUNG);
        call("iapBuyProduct", "gem60", "", 0);
        assertEquals(Arrays.asList(1006), errors);
        assertFalse((Boolean) field(module(), "mPurchasing"));

        // PaidSamsung pays at once with the purchase id SP-gem60.
        setField(samsung, "mIapHelper", new PaidSamsung(activity));
        call("iapBuyProduct", "gem60", "", 0);
        List<String> orders = requests("chargeSubmit2");
        assertEquals(2, orders.size());
        String uid = lastReply("_OnLogin").getString("OpenID");
        // Same order URL as for Google Play, but type 124 for Samsung.
        assertTrue(orders.get(1), orders.get(1).contains("?sname=S%2012&gid=1085&sid=12&")
                && orders.get(1).contains("&username=Ken%20%26%20Touka%20%231&lang=en&uid=" + uid + "&type=124&itemid=gem60"));
        // Live Samsung verification sends only purchase_id, while the resend of a stored bill also
        // sends order_id.
        assertEquals("[POST /v2/ipn?ngame_type=samsung purchase_id=SP-gem60]", requests("/v2/ipn").toString());
        assertEquals(PAID, lastReply("_OnPurchased").toString());
        // The paid purchase adds no error to the 1006 already recorded.
        assertEquals(1, errors.size());
    }

    @Test
    public void samsungVerifyOrConsumeFailureEndsThePurchaseAndKeepsTheUnverifiedBill() throws Exception {
        Object samsung = start("mPayMethod", SAMSUNG);
        // Two products are listed, so the second purchase can be told apart from the first in the
        // order URL.
        call("iapGetProductInfo", "{\"data\":[{\"ProductID\":\"gem60\",\"Price\":650,\"GoldMoney\":60},"
                + "{\"ProductID\":\"gem300\",\"Price\":3000,\"GoldMoney\":300}]}");
        setField(samsung, "mIapHelper", new PaidSamsung(activity));
        // A server started and stopped at once leaves an address nothing answers on, so verifying
        // gem60 fails with 1005 and its bill is kept.
        GameServer down = GameServer.start(0);
        setting("com.weldavel.PAY_URL", down.getBaseUrl());
        down.stop();
        call("iapBuyProduct", "gem60", "", 0);
        assertEquals(Arrays.asList(1005), errors);
        setting("com.weldavel.PAY_URL", server.getBaseUrl());
        // Consumption now reports error code 1, so gem300 ends with 1006 and sends no verification
        // request, as the single /v2/ipn request after the restart shows.
        setField(samsung, "mIapHelper", new PaidSamsung(activity) {
            @Override
            public void consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
                listener.onConsumePurchasedItems(new ErrorVo(1, "consume failed"), new ArrayList<ConsumeVo>());
            }
        });
        call("iapBuyProduct", "gem300", "", 0);
        assertTrue(requests("chargeSubmit2").get(1).contains("&itemid=gem300"));
        assertEquals(Arrays.asList(1005, 1006), errors);
        assertFalse((Boolean) field(module(), "mPurchasing"));
        List<BillEntity> bills = BillDBHelper.getBillList(activity, 0);
        assertEquals(1, bills.size());
        // Only gem60's bill is stored, and its response data is the Samsung purchase id.
        assertEquals("SP-gem60", bills.get(0).getResponseData());

        setStatic(NtModule.class, "mModule", null);
        // The restart resends that bill with order_id and purchase_id, then deletes it.
        call("appStartup", "{\"ModuleType\":\"AT_NGames\"}");
        assertEquals("[POST /v2/ipn?ngame_type=samsung order_id=" + bills.get(0).getOrderId() + "&purchase_id=SP-gem60]",
                requests("/v2/ipn").toString());
        assertTrue(BillDBHelper.getBillList(activity, 0).isEmpty());
    }

    @Test
    public void samsungShowsProductDetailsAndAsksForTheOwnedList() throws Exception {
        SamsungBillingSupport samsung = (SamsungBillingSupport) start("mPayMethod", SAMSUNG);
        // Details for two ids appear in one dialog message, each ItemId line followed by a dashed
        // separator line.
        samsung.doGetProductsDetails("gem60,gem300");
        settle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        String line = "\n--------------------------------------\n";
        assertEquals("ItemId : gem60" + line + "ItemId : gem300" + line, message.getText().toString());

        final List<String> asked = new ArrayList<>();
        // getOwnedList is wrapped to record the product type it is asked for; the real call still
        // runs afterwards.
        setField(samsung, "mIapHelper", new IapHelper(activity) {
            @Override
            public void getOwnedList(String productType, OnGetOwnedListListener listener) {
                asked.add(productType);
                super.getOwnedList(productType, listener);
            }
        });
        samsung.doGetOwnedList();
        settle();
        assertEquals(Arrays.asList("all"), asked);
    }

    /** Starts the NGames module (one field set first), lists gem60, logs a guest in, sets the role. */
    private Object start(String field, Object value) throws Exception {
        // With a field given, the module is built and registered by hand so the field is set
        // before appStartup runs; without one, call starts it as the game would.
        if (field != null) {
            // What StartupConfig.json or the game's build would give, set on the new module before its start.
            NtModuleImpl_NGames module = new NtModuleImpl_NGames();
            setField(module, field, value);
            setStatic(NtModule.class, "mModule", module);
            module.appStartup("{\"ModuleType\":\"AT_NGames\"}");
        } else {
            call("appStartup", "{\"ModuleType\":\"AT_NGames\"}");
        }
        // gem60 must be listed before it is bought. The guest login and the PlayerLogin info
        // supply the uid and role fields of the order URL.
        call("iapGetProductInfo", GEM60);
        call("authLogin", "{\"Platform\":\"Guest\"}");
        call("infoUpdate", "{\"Type\":\"PlayerLogin\",\"UUID\":\"r1\",\"Name\":\"Ken & Touka #1\","
                + "\"ServerID\":\"12\",\"ServerName\":\"S 12\"}");
        // Identity comparison with SAMSUNG picks the pay module field whose callback gets wrapped.
        Object support = field(module(), value == SAMSUNG ? "mLastSamsungPayModule" : "mLastGooglePlayPayModule");
        final BillingCallback callback = (BillingCallback) field(support, "billingCallback");
        // Passes purchases and errors on to the module's own callback, recording errors first;
        // onBillingInitialized is dropped.
        setField(support, "billingCallback", new BillingCallback() {
            @Override
            public void onPurchased(String productId, String orderId) {
                callback.onPurchased(productId, orderId);
            }

            @Override
            public void onError(int errorCode) {
                errors.add(errorCode);
                callback.onError(errorCode);
            }

            @Override
            public void onBillingInitialized() {
            }
        });
        return support;
    }

    private PaidPlay payOnPlay(Object play) throws Exception {
        // PaidPlay gets the pay module's own iBillingHandler, so purchase results flow back into
        // the module, and it replaces bp.
        PaidPlay paid = new PaidPlay(activity, (BillingProcessor.IBillingHandler) field(play, "iBillingHandler"));
        setField(play, "bp", paid);
        return paid;
    }

    private static String sign(PrivateKey key, String data) throws Exception {
        // SHA1withRSA over UTF-8 bytes, encoded as Base64 without wrapping; this is the form
        // checked by verifyPurchase above.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    private List<String> requests(String part) {
        List<String> found = new ArrayList<>();
        List<String> all = server.getRequests();
        // Substring match over this test's requests only, in the order they arrived.
        for (String request : all.subList(seen, all.size())) {
            if (request.contains(part)) {
                found.add(request);
            }
        }
        return found;
    }

    private static Map<String, String> form(String request) throws Exception {
        Map<String, String> values = new HashMap<>();
        // The text after the last space is the form. Each pair splits at its first equals sign,
        // and the value is URL-decoded.
        for (String pair : request.substring(request.lastIndexOf(' ') + 1).split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(parts[0], URLDecoder.decode(parts[1], "UTF-8"));
        }
        return values;
    }

    /** A server whose one reply breaks off in its body. */
    private static String cutShort() throws Exception {
        // Port 0 picks a free port. The reply declares 9 body bytes but sends 1 and then shuts
        // output, so the body ends early. Reading to the end keeps the socket open until the
        // client closes. Only one connection is accepted.
        ServerSocket socket = new ServerSocket(0);
        new Thread(() -> {
            try (Socket client = socket.accept()) {
                client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\n1".getBytes());
                client.shutdownOutput();
                client.getInputStream().readAllBytes();
            } catch (IOException e) {
            }
        }).start();
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    /** Play as a test pays: the purchase succeeds and can be consumed, or is signed and cannot. */
    private static class PaidPlay extends BillingProcessor {
        /**
         * When null, purchases carry the fixed signature and can be consumed. When set, it signs
         * the data and consumption fails.
         */
        PrivateKey signer;

        PaidPlay(Context context, IBillingHandler handler) {
            super(context, "", handler);
        }

        @Override
        public boolean purchase(Activity activity, final String productId, final String payload) {
            post(new Runnable() {
                @Override
                public void run() {
                    // The payload becomes developerPayload in the purchase data, and the handler
                    // is called from a posted Runnable, after purchase has returned true.
                    String data = "{\"productId\":\"" + productId + "\",\"developerPayload\":\"" + payload + "\"}";
                    try {
                        String signature = signer == null ? "c2lnbg==" : sign(signer, data);
                        getBillingHandler().onProductPurchased(productId, new TransactionDetails(new PurchaseInfo(data, signature)));
                    } catch (Exception e) {
                        // run cannot throw checked exceptions, so a signing failure is rethrown
                        // unchecked.
                        throw new IllegalStateException(e);
                    }
                }
            });
            return true;
        }

        @Override
        public boolean consumePurchase(String productId) {
            return signer == null;
        }
    }

    /** The Samsung store as a test pays: a consumable purchase that can be consumed. */
    private static class PaidSamsung extends IapHelper {
        PaidSamsung(Context context) {
            super(context);
        }

        @Override
        public void startPayment(final String itemId, final String orderId, boolean dialog, final OnPaymentListener listener) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Error code 0 with a purchase whose id is SP- followed by the item id, and
                    // which carries the order id the module passed in.
                    listener.onPayment(new ErrorVo(0, ""), new PurchaseVo(itemId, "SP-" + itemId, orderId, true));
                }
            });
        }

        @Override
        public void consumePurchasedItems(String purchaseIds, final OnConsumePurchasedItemsListener listener) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Reports success with an empty list of consumed items.
                    listener.onConsumePurchasedItems(new ErrorVo(0, ""), new ArrayList<ConsumeVo>());
                }
            });
        }
    }
}
