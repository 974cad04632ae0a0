/*
 * Connects a Unity game to a mobile account, billing, analytics, push and Facebook stack, and
 * answers Unity calls by sending results back through UnityPlayer.UnitySendMessage to the
 * "NtModule" object. The constructor reads StartupConfig.json from the assets to pick a pay method
 * and an auth method. appStartup then creates mSdk, the analytics SDK, the Facebook event logger
 * and the billing module for that pay method, so it must run before logins, purchases, info
 * updates or invites, which use mSdk or the billing modules. Guest and TelraTro login callbacks,
 * and the login activity results handled in onActivityResult, end in onLogin, which tracks the
 * current account in mUserId. Role and server fields stored by infoUpdate are passed along with
 * each purchase, and mPurchasing blocks a second purchase until a billing callback clears it.
 */
package com;

import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.Sharer;
import com.facebook.share.widget.GameRequestDialog;
import com.weldavel.analytics.sdk.NgamesAnalyticsSdk;
import com.weldavel.game321sdk.bean.AccountResult;
import com.weldavel.game321sdk.bean.BaseResult;
import com.weldavel.game321sdk.bean.Data;
import com.weldavel.game321sdk.bean.TokenLoginResult;
import com.weldavel.game321sdk.facebook.FacebookSocialHelper;
import com.weldavel.game321sdk.google.GoogleSocialHelper;
import com.weldavel.game321sdk.googlepay.BillingCallback;
import com.weldavel.game321sdk.googlepay.GoogleBillingSupport;
import com.weldavel.game321sdk.samsung.SamsungBillingSupport;
import com.weldavel.game321sdk.sdk.NgamesSdk;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NtModuleImpl_NGames extends NtModuleImpl {
    /**
     * Set by readConfig from the "PayMethod" key; decides which billing module appStartup builds
     * and which one iapBuyProduct calls.
     */
    enum PayMethod {
        GooglePlay,
        Samsung,
        TelraTro
    }

    /**
     * Set by readConfig from the "AuthMethod" key; appStartup uses it only to choose the flags
     * passed to setLoginSupport.
     */
    enum AuthMethod {
        GooglePlay,
        Samsung,
        TelraTro
    }

    private NgamesSdk mSdk;
    private NgamesAnalyticsSdk mAnalyticsSdk;
    /**
     * Filled by iapGetProductInfo; iapBuyProduct refuses any code that is not in it.
     */
    private IapProducts mProducts = new IapProducts();
    /**
     * Role and server fields stay empty until infoUpdate succeeds, and until then purchases send
     * empty strings for them.
     */
    private String mRoleId = "";
    private String mRoleName = "";
    private String mServerId = "";
    private String mServerName = "";
    private String mGoogleKey = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
    /**
     * Starts true and changes only on the guest login path; authIsGuest returns it as is.
     */
    private boolean mIsGuest = true;
    /**
     * Written by updateInviteNum and by a successful invite; read by infoGetInviteNum and sent as
     * "Num" in every _OnInvite message.
     */
    private int mInviteNum = 0;
    /**
     * Open id of the account reported to Unity; empty means no account, and onLogin compares new
     * logins against it to tell a fresh login from an account switch.
     */
    private String mUserId = "";
    /**
     * The same sequence number goes to both JPush setAlias and setTags.
     */
    private int mJPushSequence = 9898;

    /**
     * appStartup sets at most one of these two modules, matching mPayMethod; the other stays null.
     */
    private GoogleBillingSupport mLastGooglePlayPayModule = null;
    private SamsungBillingSupport mLastSamsungPayModule = null;
    private PayMethod mPayMethod = PayMethod.GooglePlay;
    private AuthMethod mAuthMethod = AuthMethod.GooglePlay;
    /**
     * The same activity id is used to record invitations and to fetch the invite count.
     */
    private String mFbActivityId = "1";
    /**
     * Stays null while the Facebook SDK is not initialized; infoFBEvent retries creating it.
     */
    private AppEventsLogger mFBLogger = null;
    /**
     * True from the start of a purchase until the billing callback's onPurchased or onError clears
     * it; while true, iapBuyProduct returns false.
     */
    private boolean mPurchasing = false;

    /**
     * Needs UnityPlayer.currentActivity to be set already, since readConfig opens the asset
     * through it.
     */
    NtModuleImpl_NGames() {
        // read config
        readConfig();
    }

    private void readConfig() {
        try {
            // Any failure here, whether a missing asset, bad JSON or a missing key, is caught
            // below, and fields not yet assigned keep their GooglePlay defaults.
            InputStream stream =
                    UnityPlayer.currentActivity.getResources().getAssets().open("StartupConfig.json");
            // The buffer is sized from available() and filled by one read call, then decoded as
            // UTF-8.
            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();
            String text = new String(buffer, "UTF-8");
            JSONObject data = new JSONObject(text);

            // Pay method.
            String payMethod = data.getString("PayMethod");
            if (payMethod.equalsIgnoreCase("GooglePlay")) {
                mPayMethod = PayMethod.GooglePlay;
            } else if (payMethod.equalsIgnoreCase("Samsung")) {
                mPayMethod = PayMethod.Samsung;
            } else if (payMethod.equalsIgnoreCase("TelraTro")) {
                mPayMethod = PayMethod.TelraTro;
            }
            // Auth method.
            String authMethod = data.getString("AuthMethod");
            // Unlike the pay method, any value other than TelraTro or Samsung is mapped explicitly
            // to GooglePlay.
            if (authMethod.equalsIgnoreCase("TelraTro")) {
                mAuthMethod = AuthMethod.TelraTro;
            } else if (authMethod.equalsIgnoreCase("Samsung")) {
                mAuthMethod = AuthMethod.Samsung;
            } else {
                mAuthMethod = AuthMethod.GooglePlay;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void iapGetProductInfo(String iapCodes) {
        try {
            JSONObject json = new JSONObject(iapCodes);
            JSONArray products = new JSONArray();
            JSONArray data = json.getJSONArray("data");
            for (int i = 0; i < data.length(); ++i) {
                JSONObject obj = data.getJSONObject(i);
                String iapCode = obj.getString("ProductID");
                // Price is read as an int and widened to float, so both "Price" and
                // "PriceWithUnit" below hold the same whole number, for example 499.
                float price = obj.getInt("Price");
                // The float cast puts a decimal into the label, so GoldMoney 500 gives
                // "500.0Gems", which is used as both title and description.
                String strGoldMoney = (float) obj.getInt("GoldMoney") + "Gems";
                mProducts.addProduct(strGoldMoney, strGoldMoney, price, iapCode);
                // Only products that getProduct returns after addProduct are reported, and each
                // gets its price set again from this entry.
                IapProduct product = mProducts.getProduct(iapCode);
                if (product != null) {
                    product.setPrice(price);
                    JSONObject productJson = new JSONObject();
                    productJson.put("ProductID", product.getProductID());
                    productJson.put("Title", product.getTitle());
                    productJson.put("Price", (int) price);
                    productJson.put("PriceWithUnit", (int) price);
                    productJson.put("Description", product.getDescription());
                    products.put(productJson);
                }
            }

            JSONObject result = new JSONObject();
            result.put("Products", products);
            UnityPlayer.UnitySendMessage("NtModule", "_OnGetProductInfo", result.toString());
        } catch (JSONException e) {
            System.out.println(e.getMessage());
        }
    }

    @Override
    public boolean iapBuyProduct(String iapCode, String extension, int userData) {
        IapProduct product = mProducts.getProduct(iapCode);
        if (product == null || mPurchasing) return false;
        // TelraTro has no branch, so nothing is bought and mPurchasing, the result, stays false.
        // The pay module used here exists only after appStartup created it for the same pay
        // method.
        switch (mPayMethod) {
            case GooglePlay:
                // The flag is set before purchase is called, so a second call made while this one
                // is pending is refused.
                mPurchasing = true;
                mLastGooglePlayPayModule.purchase(
                        iapCode, mUserId, mRoleName, mServerId, mServerName);
                break;
            case Samsung:
                mPurchasing = true;
                mLastSamsungPayModule.purchase(
                        iapCode, mUserId, mRoleName, mServerId, mServerName);
                break;
        }

        return mPurchasing;
    }

    @Override
    public void authLogin(String json) {
        try {
            // Clear account.
            mUserId = "";
            // Process login type.
            JSONObject obj = new JSONObject(json);
            String platform = obj.getString("Platform");
            if (platform.equalsIgnoreCase("Facebook")) {
                FacebookSocialHelper.facebookLogin(UnityPlayer.currentActivity);
            } else if (platform.equalsIgnoreCase("Google")) {
                GoogleSocialHelper.googleLogin(UnityPlayer.currentActivity);
            } else if (platform.equalsIgnoreCase("Guest")) {
                mSdk.guestLogin(new NgamesSdk.TokenLoginCallback() {
                    @Override
                    public void onSuccess(TokenLoginResult.Data data) {
                        // Guest stays true unless checkGuestBind reports a Facebook or Google
                        // binding.
                        mIsGuest = true;
                        mSdk.checkGuestBind(new NgamesSdk.CheckBindCallback() {
                            @Override
                            public void onSuccess(boolean fb, boolean google) {
                                if (fb || google) mIsGuest = false;
                                else mIsGuest = true;
                                // Platform 0 and the guest value act as the token, so the session
                                // id becomes "0|<id>|<guest>|".
                                onLogin(0, data.getId(), data.getGuest(), "", false);
                            }

                            @Override
                            public void onError(BaseResult result) {
                                // If the bind check fails, login failure is reported even though
                                // the guest login itself succeeded.
                                onLogin(0, "","", "", false);
                            }
                        });
                    }

                    @Override
                    public void onError(BaseResult result) {
                        onLogin(0, "","", "", false);
                    }
                });
            } else if(platform.equalsIgnoreCase("TelraTro")){
                mSdk.loginTelraTro(new NgamesSdk.RegisterCallback() {
                    @Override
                    public void onSuccess(AccountResult result) {
                        // The account type becomes the first part of the session id that onLogin
                        // builds.
                        onLogin(result.getAccountType(), result.getData().getId(), result.getData().getToken(), "", false);
                    }

                    @Override
                    public void onError(BaseResult result) {
                        onLogin(0, "","", "", false);
                    }
                });
            } else {
                onLogin(0, "","", "", false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onLogin(0, "","", "", false);
        }
    }

    @Override
    public void authLogout(String json) {
        UnityPlayer.UnitySendMessage("NtModule", "_OnLogout", "");
    }

    /**
     * Creates the logger only when the Facebook SDK is already initialized; otherwise mFBLogger
     * stays null, and any exception is logged and swallowed.
     */
    private void initAppEventsLogger() {
        try {
            if (FacebookSdk.isInitialized()) {
                mFBLogger = AppEventsLogger.newLogger(UnityPlayer.currentActivity);
            }
        } catch (Exception e) {
            Log.e("Unity", e.getLocalizedMessage());
        }
    }

    @Override
    public void appStartup(String params) {
        mSdk = NgamesSdk.getInstance(UnityPlayer.currentActivity, UnityPlayer.currentActivity, "en");
        NgamesAnalyticsSdk.init(UnityPlayer.currentActivity.getApplication(), false);
        mAnalyticsSdk = NgamesAnalyticsSdk.getInstance(UnityPlayer.currentActivity);
        initAppEventsLogger();
        UnityPlayer.UnitySendMessage("NtModule", "_OnAppLoaded", "{}");
        Log.d("Unity", "appStartup");
        // TelraTro and Samsung auth both use (false, true, true); GooglePlay and any other value
        // use (true, true, false).
        switch (mAuthMethod) {
            case TelraTro:
                mSdk.setLoginSupport(false, true, true);
                break;

            case Samsung:
                mSdk.setLoginSupport(false, true, true);
                break;

            default:
                mSdk.setLoginSupport(true, true, false);
                break;
        }
        mSdk.setPopSupportFunction(false, true, true);
        // Initialize iap.
        switch (mPayMethod) {
            case GooglePlay:
                mLastGooglePlayPayModule = GoogleBillingSupport.newBillingInstance(
                        UnityPlayer.currentActivity, mGoogleKey, new BillingCallback() {
                            @Override
                            public void onPurchased(String iapCode, String orderId) {
                                // The flag is cleared before _OnPurchased is sent, so Unity can
                                // start another purchase from its handler.
                                mPurchasing = false;
                                try {
                                    JSONObject data = new JSONObject();
                                    data.put("ProductID", iapCode);
                                    UnityPlayer.UnitySendMessage("NtModule", "_OnPurchased", data.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(int code) {
                                // A billing error only re-enables purchasing; Unity gets no
                                // message.
                                mPurchasing = false;
                            }

                            @Override
                            public void onBillingInitialized() {
                            }
                        });
                break;
            case Samsung:
                // Samsung billing comes from getInstance, while Google Play billing uses
                // newBillingInstance; both callbacks behave alike.
                mLastSamsungPayModule = SamsungBillingSupport.getInstance(
                        UnityPlayer.currentActivity, new BillingCallback() {
                            @Override
                            public void onPurchased(String iapCode, String orderId) {
                                mPurchasing = false;
                                try {
                                    JSONObject data = new JSONObject();
                                    data.put("ProductID", iapCode);
                                    UnityPlayer.UnitySendMessage("NtModule", "_OnPurchased", data.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(int code) {
                                mPurchasing = false;
                            }

                            @Override
                            public void onBillingInitialized() {
                            }
                        });
                break;
        }
    }

    @Override
    public void infoUpdate(String json) {
        try {
            JSONObject data = new JSONObject(json);
            String type = data.getString("Type");
            mRoleId = data.getString("UUID");
            mRoleName = data.getString("Name");
            mServerId = data.getString("ServerID");
            mServerName = data.getString("ServerName");
            if (type.equalsIgnoreCase("PlayerLogin")) {
                mSdk.setSid(mServerId);
                mSdk.setRoleName(mRoleName);
                mSdk.showPop();
                // Jpush
                Set<String> tags = new HashSet<String>();
                // ServerID "12" gives the tag "svr_12"; the JPush alias is the role UUID.
                tags.add("svr_" + mServerId);
                Log.d("Unity", "Set jpush tags and alias.");
                JPushInterface.setAlias(UnityPlayer.currentActivity, mJPushSequence, mRoleId);
                JPushInterface.setTags(UnityPlayer.currentActivity, mJPushSequence, tags);
            }
            // Asynchronous: mInviteNum changes later, when the callback runs.
            updateInviteNum();
        } catch (JSONException e) {
            Log.d("Unity", e.getLocalizedMessage());
        }
    }

    @Override
    public void infoShareLink(String title, String description, String url, String pic) {
        mSdk.getFacebookSocialHelper().share(url, title, new FacebookCallback<Sharer.Result>() {

            @Override
            public void onSuccess(Sharer.Result result) {
                Toast.makeText(UnityPlayer.currentActivity, "succeed", Toast.LENGTH_SHORT).show();
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("Error", "");
                    UnityPlayer.UnitySendMessage("NtModule", "_OnShareLink", obj.toString());
                } catch (JSONException e) {
                    Log.d("Unity", e.getLocalizedMessage());
                }
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(UnityPlayer.currentActivity, "error！", Toast.LENGTH_SHORT).show();
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("Error", "Error");
                    UnityPlayer.UnitySendMessage("NtModule", "_OnShareLink", obj.toString());
                } catch (JSONException e) {
                    Log.d("Unity", e.getLocalizedMessage());
                }
            }

            @Override
            public void onCancel() {
                Toast.makeText(UnityPlayer.currentActivity, "canceled！", Toast.LENGTH_SHORT).show();
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("Error", "Cancel");
                    UnityPlayer.UnitySendMessage("NtModule", "_OnShareLink", obj.toString());
                } catch (JSONException e) {
                    Log.d("Unity", e.getLocalizedMessage());
                }
            }
        });
    }

    @Override
    public void infoInvite(String body, String tip) {
        mSdk.getFacebookSocialHelper().invite(
                new FacebookCallback<GameRequestDialog.Result>() {
                    @Override
                    public void onSuccess(GameRequestDialog.Result result) {
                        mSdk.putInvitationsNumber(mFbActivityId, result);

                        mSdk.getFbInviteNums(mFbActivityId, new NgamesSdk.FbInvitationsNumberCallback() {
                            @Override
                            public void onSuccess(List<String> ids) {
                                // Num is the recipient count of this request: three recipients
                                // give Num 3 and three ids in UserIds, and no recipients give Num
                                // 0 plus a "No invite." toast.
                                mInviteNum = 0;

                                try {
                                    JSONArray uids = new JSONArray();
                                    List<String> recipients = result.getRequestRecipients();
                                    if (recipients != null && recipients.size() > 0) {
                                        mInviteNum = recipients.size();
                                        for (String recipient : recipients) {
                                            uids.put(recipient);
                                        }
                                    } else {
                                        Toast.makeText(UnityPlayer.currentActivity, "No invite.", Toast.LENGTH_SHORT).show();
                                    }

                                    // Notify unity.
                                    JSONObject obj = new JSONObject();
                                    obj.put("Error", "");
                                    obj.put("Num", mInviteNum);
                                    obj.put("UserIds", uids);
                                    UnityPlayer.UnitySendMessage("NtModule", "_OnInvite", obj.toString());

                                    Toast.makeText(UnityPlayer.currentActivity, "succeed",
                                            Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    Log.d("Unity", e.getLocalizedMessage());
                                }
                            }

                            @Override
                            public void onError(BaseResult result) {
                                Toast.makeText(UnityPlayer.currentActivity, result.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                                try {
                                    JSONArray uids = new JSONArray();

                                    // Notify unity.
                                    JSONObject obj = new JSONObject();
                                    // The server's error message is sent, together with the old
                                    // count left unchanged.
                                    obj.put("Error", result.getMessage());
                                    obj.put("Num", mInviteNum);
                                    obj.put("UserIds", uids);
                                    UnityPlayer.UnitySendMessage("NtModule", "_OnInvite", obj.toString());
                                } catch (JSONException e) {
                                    Log.d("Unity", e.getLocalizedMessage());
                                }
                            }
                        });

                    }

                    @Override
                    public void onCancel() {
                        Toast.makeText(UnityPlayer.currentActivity, "canceled！", Toast.LENGTH_SHORT).show();
                        try {
                            JSONArray uids = new JSONArray();

                            // Notify unity.
                            JSONObject obj = new JSONObject();
                            obj.put("Error", "Cancel");
                            obj.put("Num", mInviteNum);
                            obj.put("UserIds", uids);
                            UnityPlayer.UnitySendMessage("NtModule", "_OnInvite", obj.toString());
                        } catch (JSONException e) {
                            Log.d("Unity", e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Toast.makeText(UnityPlayer.currentActivity, "Error: " + e.toString(), Toast.LENGTH_SHORT).show();
                        try {
                            JSONArray uids = new JSONArray();

                            // Notify unity.
                            JSONObject obj = new JSONObject();
                            obj.put("Error", "Error");
                            obj.put("Num", mInviteNum);
                            obj.put("UserIds", uids);
                            UnityPlayer.UnitySendMessage("NtModule", "_OnInvite", obj.toString());
                        } catch (JSONException ex) {
                            Log.d("Unity", ex.getLocalizedMessage());
                        }
                    }
                }, tip, body);
    }

    @Override
    public int infoGetInviteNum() {
        return mInviteNum;
    }

    @Override
    public boolean authIsGuest() {
        return mIsGuest;
    }

    @Override
    public void authBindAccount(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            String platform = obj.getString("Platform");
            if (platform.equalsIgnoreCase("Facebook")) {
                mSdk.bindFacebook(new NgamesSdk.BindCallback() {
                    @Override
                    public void onSuccess(AccountResult result) {
                        String msg = result.getMsg();
                        Toast.makeText(
                                UnityPlayer.currentActivity,
                                "Bind facebook account ok: " + msg, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(BaseResult result) {

                    }
                });
            } else if (platform.equalsIgnoreCase("Google")) {
                mSdk.bindGoogle(new NgamesSdk.BindCallback() {
                    @Override
                    public void onSuccess(AccountResult result) {
                        String msg = result.getMsg();
                        Toast.makeText(
                                UnityPlayer.currentActivity,
                                "Bind google account ok: " + msg, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(BaseResult result) {

                    }
                });
                GoogleSocialHelper.googleLogin(UnityPlayer.currentActivity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;

        if (mAnalyticsSdk != null) {
            mAnalyticsSdk.handleActivityResult(requestCode, resultCode, data);
        }

        // Forward request.
        if (mSdk != null)
            handled = mSdk.handleActivityResult(requestCode, resultCode, data);

        if (handled) {
            return true;
        } else if (mLastGooglePlayPayModule != null) {
            handled = mLastGooglePlayPayModule.handleActivityResult(requestCode, resultCode, data);
            if (handled) {
                return true;
            }
        }

        // Login screen result.
        if (requestCode == 54207) {
            // For 54207: 5321 with a LOGIN_USER account logs in with its type, id, token and
            // Facebook user id, and without one reports failure; 5322 is a cancellation; 5323 is a
            // failure; other codes are ignored.
            switch (resultCode) {
                case 5321:
                    AccountResult account = (AccountResult) data.getSerializableExtra("LOGIN_USER");
                    if (account != null) {
                        Data accountData = account.getData();
                        onLogin(account.getAccountType(), accountData.getId(), accountData.getToken(), accountData.getFbUserId(), false);
                    } else {
                        onLogin(0, "","", "", false);
                    }
                    break;
                case 5322:
                    onLogin(0, "","", "", true);
                    break;
                case 5323:
                    onLogin(0, "","", "", false);
                    break;
                default:
                    break;
            }
        } else if (requestCode == 54209) {
            // Auto login result.
            if (resultCode == 5324) {
                AccountResult account = (AccountResult) data.getSerializableExtra("LOGIN_USER");
                if (account != null) {
                    Data accountData = account.getData();
                    onLogin(account.getAccountType(), accountData.getId(), accountData.getToken(), accountData.getFbUserId(), false);
                }
            }
        }

        // Always false here, because every path where handled became true has already returned.
        return handled;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (mSdk != null) mSdk.onConfigurationChanged();
    }

    @Override
    public void onResume() {
        if (mSdk != null) mSdk.onResume();
        if (mLastGooglePlayPayModule != null) mLastGooglePlayPayModule.onResume();
    }

    @Override
    public void onDestroy() {
        if (mSdk != null) mSdk.onDestroy();
        if (mLastGooglePlayPayModule != null) mLastGooglePlayPayModule.onDestroy();
    }

    @Override
    public void infoFBEvent(String eventName) {
        if (mFBLogger == null) {
            initAppEventsLogger();
        }
        try {
            if (mFBLogger != null) {
                mFBLogger.logEvent(eventName);
            }
        } catch (Exception e) {
            Log.e("Unity", e.getLocalizedMessage());
        }
    }

    private void updateInviteNum() {
        // mInviteNum becomes the size of the returned id list, or 0 when it is null or empty; on
        // error the old value stays.
        mSdk.getFbInviteNums(mFbActivityId, new NgamesSdk.FbInvitationsNumberCallback() {
            @Override
            public void onSuccess(List<String> ids) {
                mInviteNum = 0;
                if (ids != null && ids.size() > 0) {
                    mInviteNum = ids.size();
                }
            }

            @Override
            public void onError(BaseResult result) {
            }
        });
    }

    private void onLogin(int platform, String openId, String token, String userId, boolean cancelled) {
        // Null or empty openId means failure: Unity gets empty fields with "User cancelled." or
        // "Login Failed". Otherwise the session id is built as "platform|openId|token|userId", for
        // example 2, "abc", "tok", null gives "2|abc|tok|". "Platform" in the payload is always 0.
        if (openId == null || openId.equalsIgnoreCase("")) {
            try {
                // A cancellation while an account is already logged in is dropped, so the current
                // session stays as it was.
                if (!mUserId.equalsIgnoreCase("") && cancelled) {
                    return;
                }
                JSONObject obj = new JSONObject();
                if (cancelled) {
                    obj.put("Error", "User cancelled.");
                } else {
                    obj.put("Error", "Login Failed");
                }
                obj.put("SessionID", "");
                obj.put("Platform", 0);
                obj.put("UserID", "");
                obj.put("OpenID", "");
                UnityPlayer.UnitySendMessage("NtModule", "_OnLogin", obj.toString());
            } catch (JSONException e) {
                Log.d("Unity", e.getLocalizedMessage());
            }
            return;
        }

        try {
            if (userId == null)
                userId = "";
            String sessionId = platform + "|"+ openId + "|" + token + "|" + userId;
            JSONObject data = new JSONObject();
            data.put("Error", "");
            data.put("SessionID", sessionId);
            data.put("Platform", 0);
            data.put("UserID", userId);
            data.put("OpenID", openId);
            // If there is no current user or the same user logs in again, Unity gets _OnLogin. If
            // a different account arrives, Unity gets _OnLogout carrying the new account's data,
            // and mUserId switches to it either way.
            if (mUserId.equalsIgnoreCase("") || mUserId.equalsIgnoreCase(openId)) {
                mUserId = openId;
                UnityPlayer.UnitySendMessage("NtModule", "_OnLogin", data.toString());
            } else {
                mUserId = openId;
                UnityPlayer.UnitySendMessage("NtModule", "_OnLogout", data.toString());
            }
        } catch (JSONException e) {
            Log.d("Unity", e.getLocalizedMessage());
        }
    }
}
