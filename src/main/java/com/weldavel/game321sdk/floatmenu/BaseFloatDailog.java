package com.weldavel.game321sdk.floatmenu;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.weldavel.game321sdk.sdk.NgamesSdk;

/**
 * A small window docked at the left or right screen edge that holds a logo. A tap opens the menu
 * of the side it is docked on in place of the logo, and a tap on the menu's logo closes it again.
 * Dragging moves the window; on release it docks to the nearer edge and, after some idle
 * seconds, the logo shrinks against that edge. Subclasses supply the views and react to those
 * moments through the hooks below. Direction values are 0 for left and 1 for right.
 */
public abstract class BaseFloatDailog extends Dialog {

	private static final int LEFT = 0;
	private static final int RIGHT = 1;
	private static final long SHRINK_DELAY = 3000;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final FrameLayout mRoot;
	private final View mLogoView;
	private final int mTouchSlop;
	private int mScreenWidth;
	private int mScreenHeight;
	private int mDirection;
	private boolean mMenuOpen;

	private float mDownRawX;
	private float mDownRawY;
	private int mDownX;
	private int mDownY;
	private boolean mDragging;

	private final Runnable mShrinkRunnable = new Runnable() {
		@Override
		public void run() {
			if (mMenuOpen) {
				return;
			}
			if (mDirection == LEFT) {
				shrinkLeftLogoView(mLogoView);
			} else {
				shrinkRightLogoView(mLogoView);
			}
		}
	};

	private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			onLogoTouch(event);
			return true;
		}
	};

	public BaseFloatDailog(Context context) {
		super(context, android.R.style.Theme_Panel);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		mRoot = new FrameLayout(getContext());
		mLogoView = getLogoView(LayoutInflater.from(getContext()));
		mLogoView.setOnTouchListener(mTouchListener);
		mRoot.addView(mLogoView);
		setContentView(mRoot);

		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		readScreenSize();
		mDirection = NgamesSdk.popInitDirection == LEFT ? LEFT : RIGHT;
		lp.y = (int) (mScreenHeight * NgamesSdk.popInitYPercentage);
		window.setAttributes(lp);
		placeAtEdge();
	}

	protected abstract View getLeftView(LayoutInflater inflater, View.OnTouchListener touchListener);

	protected abstract View getRightView(LayoutInflater inflater, View.OnTouchListener touchListener);

	protected abstract View getLogoView(LayoutInflater inflater);

	/** The logo is shown at full size again, docked on the given side. */
	protected abstract void resetLogoViewSize(int direction, View logoView);

	/** The logo has been idle at the left edge for a while. */
	protected abstract void shrinkLeftLogoView(View logoView);

	/** The logo has been idle at the right edge for a while. */
	protected abstract void shrinkRightLogoView(View logoView);

	protected abstract void leftViewOpened(View menuView);

	protected abstract void rightViewOpened(View menuView);

	/** The open menu was closed; the logo view is shown again. */
	protected abstract void leftOrRightViewClosed(View logoView);

	/**
	 * Called while the logo is dragged. isLeft and isRight tell which half of the screen it is in;
	 * offset is its distance from the nearer edge as a fraction of half the screen width (0 at the
	 * edge, 1 in the middle).
	 */
	protected abstract void dragingLogoViewOffset(View logoView, boolean isLeft, boolean isRight, float offset);

	/** Called when the window is taken off the screen, by dismiss() or because its host went away. */
	protected abstract void onDestoryed();

	/**
	 * Re-reads the screen size after a rotation and docks again on the same side, keeping the
	 * height as the same share of the screen.
	 */
	public void onConfigurationChanged() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		float yShare = mScreenHeight > 0 ? (float) lp.y / mScreenHeight : NgamesSdk.popInitYPercentage;
		readScreenSize();
		lp.y = (int) (mScreenHeight * yShare);
		getWindow().setAttributes(lp);
		dock();
	}

	protected boolean isApplictionDialog() {
		int type = getWindow().getAttributes().type;
		return type >= WindowManager.LayoutParams.FIRST_APPLICATION_WINDOW
				&& type <= WindowManager.LayoutParams.LAST_APPLICATION_WINDOW;
	}

	@Override
	protected void onStart() {
		super.onStart();
		dock();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mHandler.removeCallbacks(mShrinkRunnable);
		onDestoryed();
	}

	private void readScreenSize() {
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		mScreenWidth = metrics.widthPixels;
		mScreenHeight = metrics.heightPixels;
	}

	private void onLogoTouch(MotionEvent event) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mHandler.removeCallbacks(mShrinkRunnable);
				if (!mMenuOpen) {
					resetLogoViewSize(mDirection, mLogoView);
				}
				mDownRawX = event.getRawX();
				mDownRawY = event.getRawY();
				mDownX = lp.x;
				mDownY = lp.y;
				mDragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = event.getRawX() - mDownRawX;
				float dy = event.getRawY() - mDownRawY;
				// An open menu stays where it is; only the logo can be dragged.
				if (!mDragging && !mMenuOpen && (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop)) {
					mDragging = true;
				}
				if (mDragging) {
					int width = mRoot.getWidth();
					lp.x = clamp((int) (mDownX + dx), 0, mScreenWidth - width);
					lp.y = clamp((int) (mDownY + dy), 0, mScreenHeight - mRoot.getHeight());
					getWindow().setAttributes(lp);
					int center = lp.x + width / 2;
					float half = mScreenWidth / 2f;
					float offset = Math.min(center, mScreenWidth - center) / half;
					dragingLogoViewOffset(mLogoView, center < half, center >= half, offset);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mDragging) {
					mDirection = lp.x + mRoot.getWidth() / 2 < mScreenWidth / 2 ? LEFT : RIGHT;
					dock();
				} else if (mMenuOpen) {
					closeMenu();
				} else {
					openMenu();
				}
				mDragging = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				if (mDragging) {
					mDirection = lp.x + mRoot.getWidth() / 2 < mScreenWidth / 2 ? LEFT : RIGHT;
				}
				mDragging = false;
				dock();
				break;
			default:
				break;
		}
	}

	private void openMenu() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View menu = mDirection == LEFT ? getLeftView(inflater, mTouchListener) : getRightView(inflater, mTouchListener);
		mRoot.removeAllViews();
		mRoot.addView(menu);
		mMenuOpen = true;
		placeAtEdge();
		if (mDirection == LEFT) {
			leftViewOpened(menu);
		} else {
			rightViewOpened(menu);
		}
	}

	private void closeMenu() {
		mRoot.removeAllViews();
		mRoot.addView(mLogoView);
		mMenuOpen = false;
		leftOrRightViewClosed(mLogoView);
		dock();
	}

	/** Puts the logo at full size on its edge and starts the idle timer that shrinks it. */
	private void dock() {
		mHandler.removeCallbacks(mShrinkRunnable);
		placeAtEdge();
		if (!mMenuOpen) {
			resetLogoViewSize(mDirection, mLogoView);
			mHandler.postDelayed(mShrinkRunnable, SHRINK_DELAY);
		}
	}

	/** Moves the window so that what it shows touches the edge it is docked on. */
	private void placeAtEdge() {
		View content = mRoot.getChildAt(0);
		content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.x = mDirection == LEFT ? 0 : Math.max(0, mScreenWidth - content.getMeasuredWidth());
		lp.y = clamp(lp.y, 0, mScreenHeight - content.getMeasuredHeight());
		getWindow().setAttributes(lp);
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(value, Math.max(min, max)));
	}
}
