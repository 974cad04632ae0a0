/*
 * Serves as the one shared entry point a game calls for account login, account binding, Facebook
 * invites, the floating pop menu, recharge dialogs and the SDK language. Each network call builds
 * a parameter map and has NgamesUtil turn it into a method URL and request body. An AsyncTask then
 * posts the form in the background, parses the reply in onPostExecute on the main thread and calls
 * the caller's callback. Login state lives in CacheUtil: the guest record plus the
 * CURRENT_USER_ID, CURRENT_USER_NTOKEN and GUEST_TOKEN strings. Building the instance asks for
 * permission, sets up the Facebook helper and resends stored bills, so getInstance must come
 * first.
 */
package com.weldavel.game321sdk.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.facebook.share.widget.GameRequestDialog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.weldavel.game321sdk.AccountManagementActivity;
import com.weldavel.game321sdk.NgamesLoginDialog;
import com.weldavel.game321sdk.NgamesRegisterDialog;
import com.weldavel.game321sdk.R;
import com.weldavel.game321sdk.bean.AccountResult;
import com.weldavel.game321sdk.bean.BaseResult;
import com.weldavel.game321sdk.bean.BillEntity;
import com.weldavel.game321sdk.bean.Data;
import com.weldavel.game321sdk.bean.GuestUser;
import com.weldavel.game321sdk.bean.TokenLoginResult;
import com.weldavel.game321sdk.data.constants.ApiConstants;
import com.weldavel.game321sdk.data.db.helper.BillDBHelper;
import com.weldavel.game321sdk.facebook.FacebookSocialHelper;
import com.weldavel.game321sdk.floatmenu.MyFloatDialog;
import com.weldavel.game321sdk.googlepay.BillingCallback;
import com.weldavel.game321sdk.googlepay.BillingHttpUtil;
import com.weldavel.game321sdk.utils.CacheUtil;
import com.weldavel.game321sdk.utils.HttpUtil;
import com.weldavel.game321sdk.utils.LanguageUtil;
import com.weldavel.analytics.utils.LogUtil;
import com.weldavel.game321sdk.utils.NgamesUtil;
import com.weldavel.analytics.utils.StringUtil;
import com.weldavel.game321sdk.view.RechargeDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 入口
 *
 */

public class NgamesSdk {

	/**
	 * Holds the shared instance; volatile makes the latest assignment visible to every thread that
	 * reads it.
	 */
	private static volatile NgamesSdk ngamesSdk;
	private static final String TAG = "NgamesSdk";
	/**
	 * Holds the instance's language code. setConfigLang always writes the same value to LANG and
	 * limits both to en, zh_cn, zh_tw, fr, th or ko. It stays null when the instance was built
	 * without a language and setLanguage has not run.
	 */
	private String mLang;
	public static String LANG;

	//是否支持google登录
	public static boolean isSupportGoogle = true;
	//是否支持facebook登录
	public static boolean isSupportFacebook = true;

	//是否支持注册登录
	public static boolean isSupportTelratro = false;

	//是否支持切换账号
	public static boolean isSupportSwitchAccount = true;

	//SDK pop 上的相关功能开关
	public static boolean isOpenShare;
	public static boolean isOpenFeedback;
	public static boolean isOpenDiscord;

	/**
	 * Is mirrored into the static LogUtil.LOG flag by setDebug, so the debug switch applies to all
	 * logging through LogUtil and not just to this instance.
	 */
	private boolean isDebug = false;

	//悬浮窗初始方向（0 或 1）
	public static int popInitDirection;
	/**
	 * Holds the fraction of the screen height, measured from the top, where the pop starts.
	 * setPopPosition keeps it within 0 to 1, and the default of 0.66 puts the pop about two thirds
	 * of the way down.
	 */
	public static float popInitYPercentage = 0.66f;

	/**
	 * Set by the game after choosing a server. showPop copies the sid into the float dialog only
	 * when it first builds that dialog.
	 */
	public String sid;
	public String serverName;
	private String roleId;
	private String roleName;

	/**
	 * Both references come from the call that built the instance and are kept for its whole life.
	 * mContext is used for the cache, resources and dialogs, while mActivity is needed for
	 * permission requests, startActivityForResult and runOnUiThread.
	 */
	private Context mContext;
	private Activity mActivity;

	private FacebookSocialHelper facebookSocialHelper;

	/**
	 * Is built lazily by the first showPop and reused after that. The user id, token, role name,
	 * sid and language it gets are copied only at that moment, so later changes to them do not
	 * reach a pop that already exists.
	 */
	private MyFloatDialog myFloatDialog;

	/**
	 * Request code passed with the storage permission request. The answer comes back through the
	 * host Activity's onRequestPermissionsResult under this code.
	 */
	private final int MY_PERMISSIONS_REQUEST = 4001;

	/**
	 * Leaves mLang null and does not switch the locale; setLanguage can do both later.
	 */
	private NgamesSdk(Context context, Activity activity) {
		this.mContext = context;
		this.mActivity = activity;
		initialize();
	}

	/**
	 * Sets the language before initialize runs. This way the cached LANG and the app locale are
	 * already in place when the Facebook helper is built and the stored bills are resent.
	 */
	private NgamesSdk(Context context, Activity activity, String lang) {
		this.mContext = context;
		this.mActivity = activity;
		setConfigLang(lang);
		initialize();
	}

	public static NgamesSdk getInstance(Context context, Activity activity) {
		// Only the first call builds the instance, so permission is asked and the stored bills
		// are resent once.
		if (ngamesSdk == null) {
			ngamesSdk = new NgamesSdk(context, activity);
		}
		return ngamesSdk;
	}

	/**
	 * Unlike the two-argument overload, this one builds a new instance and replaces the shared one
	 * on every call. Each call therefore asks for the permission again, rebuilds the Facebook
	 * helper and resends the stored bills again.
	 */
	public static NgamesSdk getInstance(Context context, Activity activity, String lang) {
		ngamesSdk = new NgamesSdk(context, activity, lang);
		return ngamesSdk;
	}

	/**
	 * Writes static fields, so the choice holds for every instance and for any code that reads
	 * NgamesSdk.isSupportGoogle and the other switches directly.
	 */
	public void setLoginSupport(boolean isSupportGoogle, boolean isSupportFacebook, boolean isSupportTelratro) {
		NgamesSdk.isSupportGoogle = isSupportGoogle;
		NgamesSdk.isSupportFacebook = isSupportFacebook;
		NgamesSdk.isSupportTelratro = isSupportTelratro;
	}

	/**
	 * Uses the same mapping as construction. Any unsupported code, null included, falls back to
	 * en, and the new locale is applied right away through switchSDKLanguage.
	 */
	public void setLanguage(String lang){
		setConfigLang(lang);
	}

	public void setDebug(boolean debug) {
		this.isDebug = debug;
		LogUtil.LOG = isDebug;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getSid() {
		return sid;
	}

	public String getServerName() {
		return serverName;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getRoleName() {
		return roleName;
	}

	/**
	 * The order matters. The permission request only opens the system prompt and does not wait for
	 * an answer. The Facebook helper must exist before handleActivityResult can forward results to
	 * it. restoreBillTask then resends the purchase records left in the local database.
	 */
	private void initialize() {
		requestPermissions();
		//初始化 Facebook 登录的辅助类
		facebookSocialHelper = FacebookSocialHelper.getInstance(mActivity);
		restoreBillTask();
		initMetaData();
	}

	private void initMetaData() {

	}

	/**
	 * Asks only when write access to external storage has not been granted yet. The constructor
	 * carries on without waiting for the user's answer.
	 */
	private void requestPermissions() {
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(mActivity,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					MY_PERMISSIONS_REQUEST);
		}
	}

	public FacebookSocialHelper getFacebookSocialHelper() {
		return facebookSocialHelper;
	}

	/**
	 * onSuccess reports, for each provider, whether the server's data object holds a non-null
	 * entry for it.
	 */
	public interface CheckBindCallback {
		void onSuccess(boolean hasFacebook, boolean hasGoogle);
		void onError(BaseResult result);
	}

	/**
	 * Sends GUEST_TOKEN rather than the current user token, so the check always targets the
	 * device's guest account. An empty string is sent when no guest token is cached.
	 */
	public void checkGuestBind(CheckBindCallback checkBindCallback) {
		HashMap<String, String> params = new HashMap<>();
		params.put("ntoken", CacheUtil.getString(mContext, "GUEST_TOKEN", ""));
		String requestParams = NgamesUtil.getRequestParams(mContext, params);
		String methodUrl = NgamesUtil.getMethodUrl(mContext, "checkGuestIdBinding_v2");
		new CheckBindStatusTask(checkBindCallback).execute(methodUrl, requestParams);
	}

	public interface BindCallback {
		void onSuccess(AccountResult result);
		void onError(BaseResult result);
	}

	/**
	 * Needs a Google token cached under GOOGLE_TOKEN by an earlier Google sign-in. The Google
	 * login method is called together with the current ntoken so the server links both accounts.
	 * The third task argument "3" becomes the result's account type.
	 */
	public void bindGoogle(BindCallback bindCallback) {
		String googleToken = CacheUtil.getString(mContext, "GOOGLE_TOKEN", "");
		String ntoken = getNtoken();
		HashMap<String, String> params = new HashMap<>();
		params.put("token", googleToken);
		params.put("ntoken", ntoken);
		String requestParams = NgamesUtil.getRequestParams(mContext, params);
		String methodUrl = NgamesUtil.getMethodUrl(mContext, "googleLogin_v3");
		new BindThirdAccountTask(bindCallback).execute(methodUrl, requestParams, "3");
	}

	/**
	 * Works like bindGoogle but reads FACEBOOK_TOKEN and calls the Facebook login method. It
	 * passes "2" as the account type the result will carry.
	 */
	public void bindFacebook(BindCallback bindCallback) {
		String facebookToken = CacheUtil.getString(mContext, "FACEBOOK_TOKEN", "");
		String ntoken = getNtoken();
		HashMap<String, String> params = new HashMap<>();
		params.put("token", facebookToken);
		params.put("ntoken", ntoken);
		String requestParams = NgamesUtil.getRequestParams(mContext, params);
		String methodUrl = NgamesUtil.getMethodUrl(mContext, "facebookLogin_v2");
		new BindThirdAccountTask(bindCallback).execute(methodUrl, requestParams, "2");
	}

	public interface UnbindCallback {
		void onSuccess(BaseResult result);
		void onError(BaseResult result);
	}

	private void unBindGoogle(UnbindCallback unbindCallback) {
		unBind(2, unbindCallback);
	}

	private void unBindFacebook(UnbindCallback unbindCallback) {
		unBind(1, unbindCallback);
	}

	public interface InvitationsNumberCallback {
		void onSuccess(int count);
	}

	/**
	 * 提交Facebook好友列表到数据库
	 * @param eventId
	 * @param requestResult
	 */
	public void putInvitationsNumber(String eventId, GameRequestDialog.Result requestResult) {
		// Sends the recipients of a finished game request dialog for this event. The task reads
		// CURRENT_USER_NTOKEN only when it runs in the background. No callback is given, and the
		// server's reply is not used.
		String methodUrl = NgamesUtil.getMethodUrl(mContext, "fbinvite");
		new PutInvitationsNumberTask(eventId, requestResult.getRequestRecipients())
				.execute(methodUrl);
	}

	public interface FbInvitationsNumberCallback {
		void onSuccess(List<String> fbIds);
		void onError(BaseResult result);
	}

	/**
	 * 获取已经邀请过的Facebook好友列表
	 * @param eventId
	 * @param fbInvitationsNumberCallback
	 */
	public void getFbInviteNums(String eventId, FbInvitationsNumberCallback fbInvitationsNumberCallback) {
		// Sends the current user's ntoken and the event id. The ids that come back are those
		// already invited for this event.
		String methodUrl = NgamesUtil.getMethodUrl(mContext, "fbinvitenums");
		HashMap<String, String> params = new HashMap<>();
		params.put("ntoken", CacheUtil.getString(mContext, "CURRENT_USER_NTOKEN", ""));
		params.put("eventid", eventId);
		String requestParams = NgamesUtil.getRequestParams(mContext, params);
		new GetFbInvitationsNumberTask(fbInvitationsNumberCallback).execute(methodUrl, requestParams);
	}

	/**
	 * 解绑 google 或者 facebook
	 * @param type 1=facebook, 2=google
     */
	private void unBind(final int type, UnbindCallback unbindCallback) {
		HashMap<String, String> params = new HashMap<>();
		params.put("appid", NgamesUtil.getAppId(mContext));
		params.put("ntoken", CacheUtil.getString(mContext, "CURRENT_USER_NTOKEN", ""));

		if (type == 1) {
			params.put("type", "facebook");
		} else if (type == 2) {
			params.put("type", "google");
		}

		String methodUrl = NgamesUtil.getMethodUrl(mContext, "unbinding_v2");
		String requestParams = NgamesUtil.getRequestParams(mContext, params);
		new UnbindTask(unbindCallback).execute(methodUrl, requestParams);
	}

	/**
	 * 获取配置信息
	 */
	private void getConfigFromServer() {
		String methodUrl = NgamesUtil.getMethodUrl(mContext, "gameIcon");
		HashMap<String, String> params = new HashMap<>();
		String requestParams = NgamesUtil.getRequestParams(mContext, params);
		new GetConfigTask().execute(methodUrl, requestParams);
	}

	public interface RegisterCallback {
		void onSuccess(AccountResult result);
		void onError(BaseResult result);
	}

	private void registerTelraTro(String name, String password, String email, RegisterCallback registerCallback) {
		String methodUrl = NgamesUtil.getMethodUrl(mContext, "game321Sign_v2");
		HashMap<String, String> params = new HashMap<>();
		params.put("username", name);
		params.put("password", password);
		params.put("email", email);
		String requestParams = NgamesUtil.getRequestParams(mContext, params);
		new RegisterGame321Task(registerCallback).execute(methodUrl, requestParams);
	}

	public interface LoginCallback {
		void onSuccess(AccountResult loginResult);
	}

	private void loginTelraTro(String name, String password, RegisterCallback loginCallback) {
		String methodUrl = NgamesUtil.getMethodUrl(mContext, "game321Login_v2");
		HashMap<String, String> params = new HashMap<>();
		params.put("username", name);
		params.put("password", password);
		String requestParams = NgamesUtil.getRequestParams(mContext, params);
		new RegisterGame321Task(loginCallback).execute(methodUrl, requestParams);
	}

	public interface TokenLoginCallback {
		void onSuccess(TokenLoginResult.Data tokenLoginResult);
		void onError(BaseResult result);
	}

	/**
	 * token 登录
	 */
	public void tokenLogin(TokenLoginCallback tokenLoginCallback) {
		// With no cached guest, this asks the server for a new guest instead, and the callback
		// then receives only the new id. Otherwise a blank current id or token is filled from the
		// guest values and saved back, and the current token is posted. Example: guest token T1
		// with an empty current token posts T1. If a bound account's token is already stored as
		// current, that token is posted instead of the guest one.
		String methodUrl = NgamesUtil.getMethodUrl(mContext, "token_v2");
		HashMap<String, String> params = new HashMap<>();
		GuestUser guestUser = CacheUtil.getGuest(mContext);
		if (guestUser == null) {
			new GetNewGuestTask(tokenLoginCallback).execute();
		} else {
			if (StringUtil.isEmpty(guestUser.getCurrentUserId())) {
				guestUser.setCurrentUserId(guestUser.getGuestId());
			}
			if (StringUtil.isEmpty(guestUser.getCurrentUserToken())) {
				guestUser.setCurrentUserToken(guestUser.getGuestToken());
			}
			CacheUtil.saveGuest(mContext, guestUser);
			params.put("token", guestUser.getCurrentUserToken());
			String requestParams = NgamesUtil.getRequestParams(mContext, params);
			new TokenTask(tokenLoginCallback).execute(methodUrl, requestParams);
		}
	}

	/**
	 * 游客登录
	 */
	public void guestLogin(TokenLoginCallback guestCallback) {
		// A new guest is fetched only when there is no cached guest token. Otherwise the current
		// id and token are always reset to the guest ones before the token login, so any bound
		// account stops being the cached current user.
		GuestUser guestUser = CacheUtil.getGuest(mContext);
		if (guestUser == null || StringUtil.isEmpty(guestUser.getGuestToken())) {
			new GetNewGuestTask(guestCallback).execute();
		} else {
			//重新设置下 ntoken
			guestUser.setCurrentUserId(guestUser.getGuestId());
			guestUser.setCurrentUserToken(guestUser.getGuestToken());
			CacheUtil.saveGuest(mContext, guestUser);

			//调用 token 登录
			String methodUrl = NgamesUtil.getMethodUrl(mContext, "token_v2");
			HashMap<String, String> params = new HashMap<>();
			params.put("token", guestUser.getGuestToken());
			String requestParams = NgamesUtil.getRequestParams(mContext, params);
			new TokenTask(guestCallback).execute(methodUrl, requestParams);
		}
	}

	/**
	 * 跳转 Account Management 界面
	 */
	public void accountManagement() {
		// Starts the screen with request code 54209. Its result is delivered to the host
		// activity's onActivityResult under that code.
		Intent intent = new Intent(mActivity, AccountManagementActivity.class);
		mActivity.startActivityForResult(intent, 54209);
	}

	/**
	 * 直接进入充值界面
	 *
	 * @param uid
	 * @param token
	 * @param roleId
     */
	public void recharge(String uid, String token, String roleId, String serverId) {
		// Uses the SDK context and a fixed dialog style and sets no billing callback.
		// purchaseByThird is the variant that takes an activity and a callback.
		RechargeDialog dialog = new RechargeDialog(mContext, R.style.com_weldavel_style_recharge_dialog);
		dialog.setUserInfo(uid, token, roleId, serverId);
		dialog.show();
	}

	/**
	 * 显示右下角的 pop
	 */
	public void showPop() {
		// Building the dialog runs on the caller's thread. Only show() is posted to the UI thread,
		// so later calls reuse the same dialog with the user data it was first given.
		if (myFloatDialog == null) {
			myFloatDialog = new MyFloatDialog(mContext, mActivity);
			myFloatDialog.setLang(mLang);
			myFloatDialog.setUid(getCurrentUserId());
			myFloatDialog.setUserToken(getCurrentToken());
			myFloatDialog.setRoleName(getRoleName());
			myFloatDialog.setSid(getSid());
		}

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				myFloatDialog.show();
			}
		});
	}

	public void removePop() {
		if (myFloatDialog != null) {
			myFloatDialog.dismiss();
		}
	}

	/**
	 * 设置右下角 pop 的初始位置
	 * @param direction
	 * @param yPercentage = y轴的百分比，从上到下
     */
	public void setPopPosition(int direction, float yPercentage) {
		// Clamps the fraction into 0 to 1. Example: 1.5 becomes 1, -0.2 becomes 0, and 0.4 is
		// kept. Any nonzero direction, such as 2 or -1, is stored as 1.
		if (yPercentage <= 0) {
			yPercentage = 0;
		} else if (yPercentage >= 1) {
			yPercentage = 1;
		}
		popInitYPercentage = yPercentage;

		if (direction == 0) {
			popInitDirection = 0;
		} else {
			popInitDirection = 1;
		}
	}

	/**
	 * 设置右下角 pop 上的功能开关
	 * @param isOpenShare
	 * @param isOpenFeedback
     * @param isOpenDiscord
     */
	public void setPopSupportFunction(boolean isOpenShare, boolean isOpenFeedback, boolean isOpenDiscord) {
		// Writes static switches that are shared by every instance and read directly from the
		// fields.
		NgamesSdk.isOpenShare = isOpenShare;
		NgamesSdk.isOpenFeedback = isOpenFeedback;
		NgamesSdk.isOpenDiscord = isOpenDiscord;
	}

	/**
	 * 请在 activity 的 onResume 调用
	 */
	public void onResume() {
		if (ngamesSdk == null) {
			return;
		}
	}

	/**
	 * 请在 activity 的 onDestroy 调用
	 */
	public void onDestroy() {
		// Dismisses the pop but keeps the reference. A later showPop shows the same dialog again
		// instead of building a new one.
		if (ngamesSdk == null) {
			return;
		}

		if (myFloatDialog != null) {
			myFloatDialog.dismiss();
		}
	}

	/**
	 * 请在 activity 的 onActivityResult 调用
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns whatever the Facebook helper returns for this result, and false when there is no
		// helper, so the host can tell whether the result was handled.
		if (facebookSocialHelper != null) {
			return facebookSocialHelper.onActivityResult(requestCode, resultCode, data);
		}
		return false;
	}

	/**
	 * Reads the cached value and returns an empty string when nobody has logged in yet.
	 */
	public String getCurrentUserId() {
		return CacheUtil.getString(mContext, "CURRENT_USER_ID", "");
	}

	public String getCurrentToken() {
		return CacheUtil.getString(mContext, "CURRENT_USER_NTOKEN", "");
	}

	/**
	 * 321登录/注册
	 * @param loginCallback
     */
	public void loginTelraTro(RegisterCallback loginCallback) {
		// A successful login or registration is marked with account type 1 before it is passed on.
		// A login cancel arrives as ret -1 and is reported as ret -1 with the message Cancel,
		// while any other login failure becomes -1002. Every registration failure, cancel
		// included, is reported as -1002.
		NgamesLoginDialog dialog = new NgamesLoginDialog(mContext, R.style.Dialog_Translucent_NoTitle);
		dialog.setLoginDialogCallback(new NgamesLoginDialog.LoginDialogCallback() {
			@Override
			public void login(AccountResult result) {
				//登录成功 回调结果result
				if (result.getRet() == 0) {
					result.setAccountType(1);
					loginCallback.onSuccess(result);
				} else {
					BaseResult errorResult = new BaseResult();
					if (result.getRet() == -1) {
						//点击了取消 返回result.ret=-1
						errorResult.setMessage("Cancel");
						errorResult.setRet(-1);
					} else {
						//其他错误
						errorResult.setMessage("unknown error");
						errorResult.setRet(-1002);
					}
					loginCallback.onError(errorResult);
				}
			}

			@Override
			public void register() {
				//进入注册页面
				NgamesRegisterDialog registerDialog = new NgamesRegisterDialog(mContext, R.style.Dialog_Translucent_NoTitle);
				registerDialog.setCallback(new NgamesRegisterDialog.RegisterDialogCallback() {
					@Override
					public void onResult(AccountResult result) {
						//注册成功回调
						if (result.getRet() == 0) {
							result.setAccountType(1);
							loginCallback.onSuccess(result);
						} else {
							//注册失败或取消
							BaseResult errorResult = new BaseResult();
							errorResult.setMessage("unknown error");
							errorResult.setRet(-1002);
							loginCallback.onError(errorResult);
						}
					}
				});
				registerDialog.show();
			}

			@Override
			public void findPassword() {
				//打开 网页
				NgamesUtil.goWeb(mContext, "https://passport.sdkvendor.example/popup/forgetPassword");
			}
		});
		dialog.show();
	}

	/**
	 * Prefers the current user token and falls back to the guest token. Example: current "" and
	 * guest "T1" gives "T1", while current "U9" gives "U9" whatever the guest holds. Both empty
	 * gives "".
	 */
	private String getNtoken() {
		String guestToken = CacheUtil.getString(mContext, "GUEST_TOKEN", "");
		String userToken = CacheUtil.getString(mContext, "CURRENT_USER_NTOKEN", "");
		String ntoken = "";
		if (!StringUtil.isEmpty(userToken)) {
			ntoken = userToken;
		} else {
			ntoken = guestToken;
		}
		return ntoken;
	}

	/**
	 * 横竖屏切换需要调用的 function
	 */
	public void onConfigurationChanged() {
		// Forwards the orientation change to the pop only when it has been built. It should be
		// called from the host activity's onConfigurationChanged.
		if (myFloatDialog != null) {
			myFloatDialog.onConfigurationChanged();
		}
	}

	/**
	 * Posts the prepared form and turns the reply into ids or an error. The error result is
	 * prepared as -1002 and sent when ret is nonzero. invitefbids is read before ret is checked,
	 * so a reply without that array goes to the JSON path with -1003. An empty array yields
	 * onSuccess(null), not an empty list.
	 */
	private class GetFbInvitationsNumberTask extends AsyncTask<String, Void, String> {

		FbInvitationsNumberCallback fbinvitationsNumberCallback;

		public GetFbInvitationsNumberTask(FbInvitationsNumberCallback fbinvitationsNumberCallback) {
			this.fbinvitationsNumberCallback = fbinvitationsNumberCallback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			String param = params[1];
			return HttpUtil.httpPost(url, param);
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			if (!StringUtil.isEmpty(s)) {
				BaseResult result = new BaseResult();
				result.setRet(-1002);
				result.setMessage("unknown error");

				try {
					JSONObject jsonObject = new JSONObject(s);
					Integer ret = jsonObject.getInt("ret");
					JSONArray jsonArray = jsonObject.getJSONArray("invitefbids");
					if (ret != null && ret == 0) {
						if (jsonArray.length() == 0) {
							fbinvitationsNumberCallback.onSuccess(null);
						} else {
							List<String> fbIdList = StringUtil.getListByArray(String.class, jsonArray);
							fbinvitationsNumberCallback.onSuccess(fbIdList);
						}
					} else {
						//ret 不等于 0 是就把 错误结果回调出去
						fbinvitationsNumberCallback.onError(result);
					}
				} catch (JSONException e) {
					//服务器返回的 json 数据异常导致错误
					result.setRet(-1003);
					fbinvitationsNumberCallback.onError(result);
				}
			} else {
				//服务器错误
				fbinvitationsNumberCallback.onError(new BaseResult(ApiConstants.CODE_SERVER_ERROR, mContext.getString(R.string.message_server_error)));
			}
		}
	}

	/**
	 * Builds its form in doInBackground, so the token is read at send time. Recipient ids are
	 * joined with commas; for example, ["a","b"] is sent as "a,b".
	 */
	private class PutInvitationsNumberTask extends AsyncTask<String, Void, String> {
		private String eventId;
		private List<String> toFbIds;

		public PutInvitationsNumberTask(String eventId, List<String> toFbIds) {
			this.eventId = eventId;
			this.toFbIds = toFbIds;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = params[0];

			HashMap<String, String> paramsMap = new HashMap<>();
			paramsMap.put("ntoken", CacheUtil.getString(mContext, "CURRENT_USER_NTOKEN", ""));
			paramsMap.put("eventid", eventId);
			paramsMap.put("tofbid", StringUtil.join(toFbIds, ","));
			String requestParams = NgamesUtil.getRequestParams(mContext, paramsMap);

			return HttpUtil.httpPost(url, requestParams);
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
		}
	}

	private class GetInvitationsNumberTask extends AsyncTask<String, Void, String> {

		InvitationsNumberCallback invitationsNumberCallback;

		public GetInvitationsNumberTask(InvitationsNumberCallback invitationsNumberCallback) {
			this.invitationsNumberCallback = invitationsNumberCallback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			String param = params[1];
			return HttpUtil.httpPost(url, param);
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			if (!StringUtil.isEmpty(s)) {
				try {
					JSONObject jsonObject = new JSONObject(s);
					String v = jsonObject.getString("v");
					if (!StringUtil.isEmpty(v) && !v.equals("null")) {
						String[] split = v.split(",");
						if (split.length == 0) {
							notifyInvitationsNumber(0);
						} else {
							notifyInvitationsNumber(split.length);
							CacheUtil.saveString(mContext, "INVITE_LIST", v);
						}
					} else {
						notifyInvitationsNumber(0);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					notifyInvitationsNumber(0);
				}
			}
		}

		private void notifyInvitationsNumber(int number) {
			if (invitationsNumberCallback != null) {
				invitationsNumberCallback.onSuccess(number);
			}
		}
	}

	//解绑任务
	private class UnbindTask extends AsyncTask<String, Void, String>{

		UnbindCallback unbindCallback;

		public UnbindTask(UnbindCallback unbindCallback) {
			this.unbindCallback = unbindCallback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			String param = params[1];
			return HttpUtil.httpPost(url, param);
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			if (!StringUtil.isEmpty(s)) {
				BaseResult baseResult;
				try {
					baseResult = new Gson().fromJson(s, BaseResult.class);
				} catch (JsonSyntaxException e) {
					// A body that is not JSON, such as an error page, ends as an empty one does.
					unbindCallback.onError(new BaseResult(ApiConstants.CODE_SERVER_ERROR, mContext.getString(R.string.message_server_error)));
					return;
				}
				if (baseResult.getRet() == 0) {
					//解绑账号成功
					unbindCallback.onSuccess(baseResult);

				} else {
					BaseResult result = new BaseResult();
					result.setRet(baseResult.getRet());
					result.setMsg(baseResult.getMsg());
					unbindCallback.onError(result);
				}
			} else {
				//服务器错误
				unbindCallback.onError(new BaseResult(ApiConstants.CODE_SERVER_ERROR, mContext.getString(R.string.message_server_error)));
			}
		}
	}

	/**
	 * type is stored in doInBackground and read in onPostExecute. AsyncTask runs the first before
	 * the second, so the value is there. onSuccess gets the parsed result whatever its ret, so
	 * callers must check ret themselves.
	 */
	private class BindThirdAccountTask extends AsyncTask<String, Void, String> {

		BindCallback bindCallback;
		String type;

		public BindThirdAccountTask(BindCallback bindCallback) {
			this.bindCallback = bindCallback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			String param = params[1];
			type = params[2];
			return HttpUtil.httpPost(url, param);
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			if (!StringUtil.isEmpty(s)) {
				LogUtil.d(TAG, "BindThirdAccountTask : response received");
				AccountResult result;
				try {
					result = new Gson().fromJson(s, AccountResult.class);
				} catch (JsonSyntaxException e) {
					// A body that is not JSON, such as an error page, ends as an empty one does.
					bindCallback.onError(new BaseResult(ApiConstants.CODE_SERVER_ERROR, mContext.getString(R.string.message_server_error)));
					return;
				}
				result.setAccountType(Integer.parseInt(type));

				Data data = result.getData();

				// When the reply carries a token, the stored guest record is replaced by one
				// holding only the new current id and token. The guest id and guest token are gone
				// afterwards, so a later guestLogin asks the server for a new guest.
				if (data != null && data.getToken() != null) {
					//绑定成功后，删除本地游客用户信息，并用绑定返回的用户信息替换
					CacheUtil.deleteGuestUser(mContext);
					GuestUser guestUser = new GuestUser();
					guestUser.setCurrentUserId(data.getId());
					guestUser.setCurrentUserToken(data.getToken());
					CacheUtil.saveGuest(mContext, guestUser);
				}

				bindCallback.onSuccess(result);
			} else {
				//服务器错误
				bindCallback.onError(new BaseResult(ApiConstants.CODE_SERVER_ERROR, mContext.getString(R.string.message_server_error)));
			}
		}
	}


	/**
	 * Posts the check request and reports bind status or an error. The data field is read as a
	 * string and parsed again as an object. isNull is true both for a missing key and for a JSON
	 * null, so either counts as not bound. Example: {"data":{"facebook":"x","google":null}} gives
	 * (true, false). A reply without data goes to the JSON error code.
	 */
	private class CheckBindStatusTask extends AsyncTask<String, Void, String> {
		CheckBindCallback checkBindCallback;

		public CheckBindStatusTask(CheckBindCallback checkBindCallback) {
			this.checkBindCallback = checkBindCallback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			String param = params[1];
			return HttpUtil.httpPost(url, param);
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			if (!StringUtil.isEmpty(s)) {
				LogUtil.d(TAG, "CheckBindStatusTask : " + s);

				try {
					JSONObject jsonObject = new JSONObject(s);
					String data = jsonObject.getString("data");
					JSONObject dataObject = new JSONObject(data);
					boolean hasFacebook = dataObject.isNull("facebook") ? false : true;
					boolean hasGoogle = dataObject.isNull("google") ? false : true;

					checkBindCallback.onSuccess(hasFacebook, hasGoogle);
				} catch (JSONException e) {
					e.printStackTrace();

					//JSON异常
					checkBindCallback.onError(new BaseResult(ApiConstants.CODE_JSON_ERROR, mContext.getString(R.string.message_json_error)));
				}
			} else {
				//服务器错误
				checkBindCallback.onError(new BaseResult(ApiConstants.CODE_SERVER_ERROR, mContext.getString(R.string.message_server_error)));
			}
		}
	}

	/**
	 * Ignores its execute arguments and builds its own request from the device IMEI. The reply's
	 * data field is the new user id and token is its token. Both are saved as the guest and as the
	 * current user, so token logins work afterwards.
	 */
	private class GetNewGuestTask extends AsyncTask<String, Void, String> {

		TokenLoginCallback tokenLoginCallback;

		public GetNewGuestTask(TokenLoginCallback tokenLoginCallback) {
			this.tokenLoginCallback = tokenLoginCallback;
		}

		@Override
		protected String doInBackground(String... params) {
			HashMap<String, String> guestParams = new HashMap<>();
			guestParams.put("imei", NgamesUtil.getIMEI(mContext));

			String requestParams = NgamesUtil.getRequestParams(mContext, guestParams);
			String methodUrl = NgamesUtil.getMethodUrl(mContext, "getGuestId");
			return HttpUtil.httpPost(methodUrl, requestParams);
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			if (!StringUtil.isEmpty(s)) {
				LogUtil.d(TAG, "GetNewGuestTask : response received");

				try {
					JSONObject jsonObject = new JSONObject(s);
					int ret = jsonObject.getInt("ret");
					String msg = jsonObject.optString("msg");
					if (ret == 0) {
						//授权认证成功，保存授权
						String userId = jsonObject.getString("data");
						String userToken = jsonObject.getString("token");

						// An empty id or token is treated as a server error, and nothing is cached
						// then.
						if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(userToken)) {
							//服务器错误
							tokenLoginCallback.onError(new BaseResult(ApiConstants.CODE_SERVER_ERROR, mContext.getString(R.string.message_server_error)));
							return;
						}

						GuestUser guestUser = new GuestUser();
						guestUser.setGuestId(userId);
						guestUser.setGuestToken(userToken);
						guestUser.setCurrentUserId(userId);
						guestUser.setCurrentUserToken(userToken);
						CacheUtil.saveGuest(mContext, guestUser);

						TokenLoginResult result = new TokenLoginResult();
						// Data is an inner class of TokenLoginResult, so it needs an outer
						// instance. Only the id is set on it.
						TokenLoginResult.Data data = result.new Data();
						data.setId(userId);
						tokenLoginCallback.onSuccess(data);
					} else {
						BaseResult result = new BaseResult();
						result.setRet(ret);
						result.setMsg(msg);
						tokenLoginCallback.onError(result);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					//JSON异常
					tokenLoginCallback.onError(new BaseResult(ApiConstants.CODE_JSON_ERROR, mContext.getString(R.string.message_json_error)));
				}
			} else {
				LogUtil.d(TAG, "GetNewGuestTask : null");
				//服务器错误
				tokenLoginCallback.onError(new BaseResult(ApiConstants.CODE_SERVER_ERROR, mContext.getString(R.string.message_server_error)));
			}
		}
	}

	/**
	 * Posts the token login and reports the data or an error. Success is decided by whether the
	 * parsed reply has a data object, not by its ret. Without data, the server's ret and msg are
	 * passed to onError. The server error here carries a literal message instead of the localized
	 * string used by the other tasks.
	 */
	private class TokenTask extends AsyncTask<String, Void, String> {

		TokenLoginCallback tokenLoginCallback;

		public TokenTask(TokenLoginCallback tokenLoginCallback) {
			this.tokenLoginCallback = tokenLoginCallback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			String param = params[1];
			return HttpUtil.httpPost(url, param);
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			if (!StringUtil.isEmpty(s)) {
				LogUtil.d(TAG, s);

				TokenLoginResult result;
				try {
					result = new Gson().fromJson(s, TokenLoginResult.class);
				} catch (JsonSyntaxException e) {
					// A body that is not JSON, such as an error page, ends as an empty one does.
					tokenLoginCallback.onError(new BaseResult(ApiConstants.CODE_SERVER_ERROR, "Server Error"));
					return;
				}
				TokenLoginResult.Data data = result.getData();
				if (data != null) {
					tokenLoginCallback.onSuccess(data);
				} else {
					BaseResult errorResult = new BaseResult();
					errorResult.setRet(result.getRet());
					errorResult.setMsg(result.getMsg());
					tokenLoginCallback.onError(errorResult);
				}
			} else {
				LogUtil.d(TAG, "TokenTask : null");
				//服务器错误
				tokenLoginCallback.onError(new BaseResult(ApiConstants.CODE_SERVER_ERROR, "Server Error"));
			}
		}
	}

	private class GetConfigTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			String param = params[1];
			return HttpUtil.httpPost(url, param);
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			if (!StringUtil.isEmpty(s)) {
				try {
					JSONObject jsonObject = new JSONObject(s);
					String ret = jsonObject.optString("ret");
					if (!StringUtil.isEmpty(ret) && (Integer.parseInt(ret)) == 0) {
						JSONObject btnsObject = jsonObject.getJSONObject("btns");

						int rechargeBtn = jsonObject.optInt("data");
						int popBtn = btnsObject.optInt("main_btn");
						int fbBtn = btnsObject.optInt("fb_btn");
						int bahamutBtn = btnsObject.optInt("bahamut_btn");
						int forumBtn = btnsObject.optInt("forum_btn");

						CacheUtil.saveInt(mContext, "isShowRecharge", rechargeBtn);
						CacheUtil.saveInt(mContext, "isShowPop", popBtn);
						CacheUtil.saveInt(mContext, "isShowFB", fbBtn);
						CacheUtil.saveInt(mContext, "isShowBahamut", bahamutBtn);
						CacheUtil.saveInt(mContext, "isShowForum", forumBtn);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private class RegisterGame321Task extends AsyncTask<String, Void, String> {

		RegisterCallback registerCallback;

		public RegisterGame321Task(RegisterCallback registerCallback) {
			this.registerCallback = registerCallback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			String param = params[1];
			return HttpUtil.httpPost(url, param);
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			if (!StringUtil.isEmpty(s)) {
				AccountResult result;
				try {
					result = new Gson().fromJson(s, AccountResult.class);
				} catch (JsonSyntaxException e) {
					// A body that is not JSON, such as an error page, ends as an empty one does.
					registerCallback.onError(new BaseResult(ApiConstants.CODE_SERVER_ERROR, mContext.getString(R.string.message_server_error)));
					return;
				}
				if (result == null) {
					BaseResult errorResult = new BaseResult();
					errorResult.setMessage("unknown error");
					errorResult.setRet(-1002);
					registerCallback.onError(errorResult);
				} else if (result.getData() == null) {
					registerCallback.onError(result);
				} else {
					result.setAccountType(1);
					registerCallback.onSuccess(result);
				}
			} else {
				//服务器错误
				registerCallback.onError(new BaseResult(ApiConstants.CODE_SERVER_ERROR, mContext.getString(R.string.message_server_error)));
			}
		}
	}

	private class LoginGame321Task extends AsyncTask<String, Void, String> {

		LoginCallback loginCallback;

		public LoginGame321Task(LoginCallback loginCallback) {
			this.loginCallback = loginCallback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			String param = params[1];
			return HttpUtil.httpPost(url, param);
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			if (!StringUtil.isEmpty(s)) {
				AccountResult result;
				try {
					result = new Gson().fromJson(s, AccountResult.class);
				} catch (JsonSyntaxException e) {
					// A body that is not JSON, such as an error page, ends as an empty one does.
					return;
				}
				result.setAccountType(1);
				loginCallback.onSuccess(result);
			}
		}
	}

	/**
	 * Resends each purchase record that BillDBHelper returns for 0 to the payment server's ipn
	 * endpoint, using a retrying OkHttp post. Type 1 adds purchase data and signature with the
	 * googleplay query. Type 2 sends the purchase id with its own query. Any other type sends only
	 * the order id with no query. A null entry ends the whole loop, so later records wait for the
	 * next start.
	 */
	private void restoreBillTask() {
		List<BillEntity> billList = BillDBHelper.getBillList(mContext, 0);
		if (billList != null && billList.size() > 0) {
			for (int i = 0; i < billList.size(); i++) {
				BillEntity billEntity = billList.get(i);
				if (billEntity == null) {
					return;
				}
				// Declared final because the OkHttp callbacks below capture it after the loop has
				// moved on.
				final String orderId = billEntity.getOrderId();
				LogUtil.d(TAG, "恢复订单 ：" + orderId);

				String url = NgamesUtil.getPayUrl(mContext) + "/v2/ipn";
				FormBody.Builder builder = new FormBody.Builder();
				builder.add("order_id", orderId);

				if (billEntity.getType() == 1) {
					//Google支付
					url += "?ngame_type=googleplay";
					builder.add("inapp_purchase_data", billEntity.getResponseData());
					builder.add("inapp_data_signature", billEntity.getSignature());
				} else if (billEntity.getType() == 2) {
					//Samsung支付
					url += "?ngame_type=samsung";
					builder.add("purchase_id", billEntity.getResponseData());
				}

				LogUtil.d(TAG, url);

				BillingHttpUtil.sendRetryOkHttpPostRequest(url, builder.build(), new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						// A failed request leaves the record in the database, so it is sent again
						// the next time the SDK is built.
						LogUtil.d(TAG, "恢复订单失败：" + orderId);
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						// Runs on OkHttp's thread, so the body is read here and the database work
						// is posted to the UI thread.
						final String responseStr = response.body().string();
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The record is deleted on any response, whether the server
								// answers "1" for verified or anything else. Only the log line
								// tells the two apart.
								BillDBHelper.deleteBill(mContext, orderId);
								if (responseStr != null) {
									if (responseStr.equals("1")) {
										//验证成功
										LogUtil.d(TAG, "恢复订单，验证成功：" + orderId);
									} else {
										//验证失败
										LogUtil.d(TAG, "恢复订单，验证失败：" + orderId);
									}
								}
							}
						});
					}
				});
			}
		} else {
			LogUtil.d(TAG, "没有需要恢复的订单");
		}
	}

	/**
	 * Stores the chosen code in the cache under LANG before switching the locale, so later readers
	 * of that key see the same language.
	 */
	private void setConfigLang(String lang) {
		if ("en".equals(lang)) {
			mLang = lang;
			LANG = lang;
		} else if ("zh_cn".equals(lang)) {
			mLang = lang;
			LANG = lang;
		} else if ("zh_tw".equals(lang)) {
			mLang = lang;
			LANG = lang;
		} else if ("fr".equals(lang)) {
			mLang = lang;
			LANG = lang;
		} else if ("th".equals(lang)) {
			mLang = lang;
			LANG = lang;
		} else if ("ko".equals(lang)) {
			mLang = lang;
			LANG = lang;
		} else {
			mLang = "en";
			LANG = "en";
		}
		CacheUtil.saveString(mContext, "LANG", mLang);
		switchSDKLanguage();
	}

	/**
	 * Maps mLang to a Locale. Thai has no Locale constant and is built from its language code. Any
	 * other value, null included, stays English.
	 */
	public void switchSDKLanguage() {
		Locale locale = Locale.ENGLISH;
		if ("zh_cn".equals(mLang)) {
			locale = Locale.SIMPLIFIED_CHINESE;
		} else if ("zh_tw".equals(mLang)) {
			locale = Locale.TRADITIONAL_CHINESE;
		} else if ("en".equals(mLang)) {
			locale = Locale.ENGLISH;
		} else if ("fr".equals(mLang)) {
			locale = Locale.FRENCH;
		} else if ("th".equals(mLang)) {
			locale = new Locale("th", "", "");
		} else if ("ko".equals(mLang)) {
			locale = Locale.KOREAN;
		}
		LanguageUtil.changeAppLanguage(mContext, locale, false);
	}

	public void setSupportSwitchAccount(boolean isSupportSwitchAccount) {
		NgamesSdk.isSupportSwitchAccount = isSupportSwitchAccount;
	}

	/**
	 * Uses the given activity instead of the SDK context, and attaches the billing callback before
	 * the user info and the show call.
	 */
	public void purchaseByThird(Activity activity, String uid, String token, String roleId, String serverId, BillingCallback billingCallback) {
		RechargeDialog dialog = new RechargeDialog(activity);
		dialog.setBillingCallback(billingCallback);
		dialog.setUserInfo(uid, token, roleId, serverId);
		dialog.show();
	}
}
