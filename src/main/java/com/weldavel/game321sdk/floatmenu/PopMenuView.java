/*
 * Horizontal linear layout that rebuilds a menu bar for a left or right mode, placing a weighted
 * background filler after or before the buttons. addButton, onClick and onDestroy have empty
 * bodies here, so setConfig adds only the filler.
 */
package com.weldavel.game321sdk.floatmenu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.weldavel.game321sdk.R;

public class PopMenuView extends LinearLayout implements View.OnClickListener {

	public static final String TAG = "PopMenuView";
	public static final int MODE_MENU_LEFT = 1;
	public static final int MODE_MENU_RIGHT = 2;

	public static final int TYPE_MENU_BING = 1;
	public static final int TYPE_MENU_TOPUP = 2;
	public static final int TYPE_MENU_COMMENT = 3;
	public static final int TYPE_MENU_BBS = 4;
	Button bbsBtn, forumBtn, bahamutBtn;
	static Button managementBtn;
	Button supPortBtn, hideBtn, rechargeBtn, bindBtn;
	public Context mContext;
	public int menuMode = MODE_MENU_LEFT;

	public PopMenuView(Context context) {
		super(context);
		init(context);
	}

	public void init(Context context) {
		mContext = context;
		setOrientation(LinearLayout.HORIZONTAL);
	}

	/**
	 * Clears all children before rebuilding, so calling it again does not duplicate views.
	 * MODE_MENU_LEFT appends the filler at the end; any other mode inserts it at index 0.
	 */
	public void setConfig(int mode) {
		removeAllViews();
		menuMode = mode;
		addButton();
		if (mode == MODE_MENU_LEFT) {
			LinearLayout ll = new LinearLayout(mContext);
			// Weight 1 with a wrap-content width lets the filler take the horizontal space left
			// over by the buttons.
			LayoutParams llparams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT, 1);
			ll.setBackgroundResource(R.drawable.com_weldavel_pop_menu_bg_right_normal);
			addView(ll, llparams);
		} else {
			LinearLayout ll = new LinearLayout(mContext);
			LayoutParams llparams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT, 1);
			ll.setBackgroundResource(R.drawable.com_weldavel_pop_menu_bg_left_normal);
			addView(ll, 0, llparams);
		}
	}

	public void addButton() {


	}

	@Override
	public void onClick(View v) {


	}

	public void onDestroy() {

	}
}
