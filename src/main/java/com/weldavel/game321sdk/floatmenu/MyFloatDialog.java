/*
 * Builds a floating menu on top of BaseFloatDailog by supplying its logo, left and right views and
 * its shrink behavior. The left and right menus share one wiring method that hooks up the account
 * management, customer support, Discord and hide buttons. Support and Discord are shown only when
 * NgamesSdk flags allow it at view creation time. Session values such as uid, token and language
 * are set on the dialog beforehand and passed to the support screen when it opens. Account
 * management and the hide confirmation need the activity given to the public constructor.
 */
package com.weldavel.game321sdk.floatmenu;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldavel.game321sdk.AccountManagementActivity;
import com.weldavel.game321sdk.R;
import com.weldavel.game321sdk.SupportActivity;
import com.weldavel.game321sdk.sdk.NgamesSdk;
import com.weldavel.analytics.utils.LogUtil;
import com.weldavel.game321sdk.utils.NgamesUtil;
import com.weldavel.analytics.utils.StringUtil;

public class MyFloatDialog extends BaseFloatDailog {

	private Context mContext;
	private Activity mActivity;
	private String lang;
	private String uid;
	private String userToken;
	private String sid;
	private String roleName;

	/**
	 * Private, so instances are only built through the two-argument constructor, which also sets
	 * mActivity for the account and hide buttons.
	 */
	private MyFloatDialog(Context context) {
		super(context);
		mContext = context;
	}

	public MyFloatDialog(Context context, Activity activity) {
		this(context);
		mContext = context;
		mActivity = activity;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUserToken() {
		return userToken;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	/**
	 * Inflates the left menu layout into a centered horizontal wrapper. Inflating with a root
	 * attaches the layout and returns the wrapper, so findViewById searches the inflated items.
	 * The logo receives the touch listener passed in by the base class, then the buttons are
	 * wired.
	 */
	@Override
	protected View getLeftView(LayoutInflater inflater, View.OnTouchListener touchListener) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER);
		View view = inflater.inflate(R.layout.com_weldavel_pop_menu_left_item, layout);
		ImageView iv_logo = view.findViewById(R.id.iv_pop_menu_logo);
		iv_logo.setOnTouchListener(touchListener);
		onClickPopMenu(view);
		return view;
	}

	/**
	 * Same as getLeftView but with the right-hand layout. Both layouts must contain the logo and
	 * all four button ids, because this method and onClickPopMenu use them without null checks.
	 */
	@Override
	protected View getRightView(LayoutInflater inflater, View.OnTouchListener touchListener) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER);
		View view = inflater.inflate(R.layout.com_weldavel_pop_menu_right_item, layout);
		ImageView iv_logo = view.findViewById(R.id.iv_pop_menu_logo);
		iv_logo.setOnTouchListener(touchListener);
		onClickPopMenu(view);
		return view;
	}

	/**
	 * The logo view is the inflated menu layout inside a horizontal wrapper, with no listeners
	 * attached here.
	 */
	@Override
	protected View getLogoView(LayoutInflater inflater) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		inflater.inflate(R.layout.com_weldavel_view_pop_menu, layout);
		return layout;
	}

	@Override
	public void resetLogoViewSize(int direction, View view) {
		view.clearAnimation();
		view.setTranslationX(0f);
		view.setScaleX(1.0f);
		view.setScaleY(1.0f);
	}

	@Override
	public void shrinkLeftLogoView(View v) {
		v.setTranslationX(-v.getWidth() / 2);
	}

	@Override
	public void shrinkRightLogoView(View v) {
		// Mirror of shrinkLeftLogoView: a width of 120 moves the logo 60 pixels to the right.
		v.setTranslationX(v.getWidth() / 2);
	}

	/**
	 * The open, close and drag hooks below do nothing in this menu.
	 */
	@Override
	public void leftViewOpened(View v) {

	}

	@Override
	public void rightViewOpened(View v) {

	}

	@Override
	public void leftOrRightViewClosed(View v) {

	}

	@Override
	public void dragingLogoViewOffset(View v, boolean isLeft, boolean isRight,
	                                  float offset) {

	}

	@Override
	protected void onDestoryed() {
		if (isApplictionDialog() && getContext() instanceof Activity) {
			dismiss();
		}

	}

	/**
	 * Attaches click handlers to the four menu buttons found in view. It sets support and Discord
	 * visibility from NgamesSdk flags read now, so a later flag change does not affect menus
	 * already built.
	 */
	private void onClickPopMenu(View view) {
		TextView bind_manage_btn = view.findViewById(R.id.pop_management_menu_bind_btn);
		TextView support_btn = view.findViewById(R.id.pop_menu_customer_f_btn);
		TextView discord_btn = view.findViewById(R.id.pop_menu_customer_discord_btn);
		TextView hidePop = view.findViewById(R.id.pop_menu_hide_btn);
		bind_manage_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Started for a result with request code 54209, so mActivity's onActivityResult
				// receives the outcome.
				Intent i = new Intent(mActivity, AccountManagementActivity.class);
				mActivity.startActivityForResult(i, 54209);
			}
		});

		hidePop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog mAlertDialog = new AlertDialog.Builder(mActivity,
						R.style.AlertDialogCustom)
						.setMessage(mContext.getString(R.string.com_weldavel_hide_pop))
						.setNegativeButton(mContext.getString(R.string.com_weldavel_cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(mContext.getString(R.string.com_weldavel_confirm),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Calls the outer dismiss, which closes the floating menu
										// itself, while the negative button only closes the
										// confirmation.
										dismiss();
									}
								}).create();
				mAlertDialog.show();
			}
		});

		support_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, SupportActivity.class);
				Bundle bundle = new Bundle();
				// lang, uid and token are always put, even when null, while sid and roleName are
				// added only when non-empty.
				bundle.putString("lang", getLang());
				bundle.putString("uid", getUid());
				bundle.putString("token", getUserToken());
				if (!StringUtil.isEmpty(getSid())) {
					bundle.putString("sid", getSid());
				}
				if (!StringUtil.isEmpty(getRoleName())) {
					bundle.putString("roleName", getRoleName());
				}
				i.putExtras(bundle);
				mContext.startActivity(i);
			}
		});

		if (NgamesSdk.isOpenFeedback) {
			support_btn.setVisibility(View.VISIBLE);
		} else {
			support_btn.setVisibility(View.GONE);
		}

		if (NgamesSdk.isOpenDiscord) {
			discord_btn.setVisibility(View.VISIBLE);
		} else {
			discord_btn.setVisibility(View.GONE);
		}
		discord_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDiscord(mContext);
			}
		});

	}

	/**
	 * Opens the Discord address configured for the app through ACTION_VIEW. When none is set, it
	 * only logs a debug message.
	 */
	public static void showDiscord(Context context) {
		String discord = NgamesUtil.getNgamesDiscord(context);
		if (!TextUtils.isEmpty(discord)) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(discord));
			context.startActivity(intent);
		} else {
			LogUtil.d("NgamesSdk", "配置文件中未设置Discord。");
		}
	}
}
