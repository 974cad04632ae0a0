/*
 * Exercises the SDK's local storage and language setting directly, without NtModule. It covers how
 * the bill database groups and orders bills, how the guest and current-user cache entries are kept
 * and cleared, and the locale switch made when NgamesSdk is obtained with a language code.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.weldavel.game321sdk.bean.BillEntity;
import com.weldavel.game321sdk.bean.GuestUser;
import com.weldavel.game321sdk.data.db.DBUtil;
import com.weldavel.game321sdk.data.db.helper.BillDBHelper;
import com.weldavel.game321sdk.sdk.NgamesSdk;
import com.weldavel.game321sdk.utils.CacheUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class CoreTest extends GameTestBase {

    @Test
    public void billStoreKeepsOneBillPerOrderAndTypeNewestFirst() throws Exception {
        // Clears the DBUtil singleton, which GameTestBase does not reset, so a new one is made for
        // this test.
        setStatic(DBUtil.class, "sInstance", null);
        BillDBHelper.addBill(activity, bill("7", 1, 1000));
        BillDBHelper.addBill(activity, bill("7", 1, 3000));
        BillDBHelper.addBill(activity, bill("8", 1, 2000));
        BillDBHelper.addBill(activity, bill("7", 2, 500));
        // The second 7/1 bill does not replace the first: time 1000 stays and 3000 is dropped.
        // Type 0 lists every type, newest first (2000, 1000, 500).
        assertEquals("[8/1/2000, 7/1/1000, 7/2/500]", list(0));
        assertEquals("[7/2/500]", list(2));
        // Deleting by order id removes the bills of both types for that order.
        BillDBHelper.deleteBill(activity, "7");
        assertEquals("[8/1/2000]", list(0));
    }

    @Test
    public void savingTheCurrentUserKeepsTheGuest() throws Exception {
        assertNull(CacheUtil.getGuest(activity));
        GuestUser guest = new GuestUser();
        guest.setGuestId("100001");
        guest.setGuestToken("t1");
        guest.setCurrentUserId("100001");
        guest.setCurrentUserToken("t1");
        CacheUtil.saveGuest(activity, guest);
        GuestUser user = new GuestUser();
        user.setCurrentUserId("100002");
        user.setCurrentUserToken("t2");
        // Saving a user with no guest fields leaves the stored guest alone: GUEST_TOKEN stays t1
        // while CURRENT_USER_NTOKEN becomes t2.
        CacheUtil.saveGuest(activity, user);
        assertEquals("t1", CacheUtil.getString(activity, "GUEST_TOKEN", ""));
        assertEquals("100001", CacheUtil.getGuest(activity).getGuestId());
        assertEquals("t2", CacheUtil.getString(activity, "CURRENT_USER_NTOKEN", ""));

        // Deleting clears all four keys, after which getGuest returns null again.
        CacheUtil.deleteGuestUser(activity);
        for (String key : new String[] {"GUEST_ID", "GUEST_TOKEN", "CURRENT_USER_ID", "CURRENT_USER_NTOKEN"}) {
            assertEquals(key, "", CacheUtil.getString(activity, key, ""));
        }
        assertNull(CacheUtil.getGuest(activity));
    }

    @Test
    public void sdkLanguageIsSavedAndSwitchesTheResources() throws Exception {
        // The code is saved under LANG and sets the resources' first locale: zh_tw gives
        // Locale.TRADITIONAL_CHINESE.
        NgamesSdk.getInstance(activity, activity, "zh_tw");
        assertEquals("zh_tw", CacheUtil.getString(activity, "LANG", ""));
        assertEquals(Locale.TRADITIONAL_CHINESE, activity.getResources().getConfiguration().getLocales().get(0));
        // EN is saved lower-case as en and switches back to Locale.ENGLISH.
        NgamesSdk.getInstance(activity, activity, "EN");
        assertEquals("en", CacheUtil.getString(activity, "LANG", ""));
        assertEquals(Locale.ENGLISH, activity.getResources().getConfiguration().getLocales().get(0));
    }

    private static BillEntity bill(String orderId, int type, long time) {
        BillEntity bill = new BillEntity();
        bill.setOrderId(orderId);
        bill.setType(type);
        bill.setResponseData("{}");
        bill.setSignature("");
        bill.setTime(time);
        return bill;
    }

    /**
     * Formats each bill as orderId/type/time so that a whole list is compared as one string.
     */
    private String list(int type) {
        List<String> bills = new ArrayList<>();
        for (BillEntity bill : BillDBHelper.getBillList(activity, type)) {
            bills.add(bill.getOrderId() + "/" + bill.getType() + "/" + bill.getTime());
        }
        return bills.toString();
    }
}
