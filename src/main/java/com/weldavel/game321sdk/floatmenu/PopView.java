/*
 * Shows a draggable floating button in its own WindowManager window, with a logo, a collapsed edge
 * tab, and a PopMenuView that is attached beside the logo when the button is tapped. Touch events
 * drag the window, a tap toggles the menu, and a release away from the edge snaps it to the left
 * or right edge, which also sets menuMode. A Handler message shrinks the button to the edge tab 3
 * seconds after creation or after the last touch release, and any new touch cancels that pending
 * message. All moves write into the shared mParams and push it to the WindowManager, so setParams
 * must be called and the view added to the window before the first touch or the first shrink.
 */
package com.weldavel.game321sdk.floatmenu;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.weldavel.game321sdk.R;
import com.weldavel.analytics.utils.LogUtil;

import java.lang.reflect.Field;

public class PopView extends LinearLayout {
    /**
     * 记录大悬浮窗的宽度
     */
    public static int popViewWidth;
    /**
     * 记录大悬浮窗的高度
     */
    public static int popViewHeight;

    /**
     * Static, so every new PopView overwrites it; dismissMenu uses it to place the collapsed
     * window against the right edge.
     */
    public static int popLogoWidth;

    public static int popLogoHeight;

    /**
     * 状态栏高度
     */
    private static int statusBarHeight;

    /**
     * 悬浮pop菜单
     */
    PopMenuView mPopMenuView;

    /**
     * 用于更新小悬浮窗的位置
     */
    private WindowManager windowManager;

    private LinearLayout popLayout;


    /**
     * 小悬浮窗的参数
     */
    private WindowManager.LayoutParams mParams;

    /**
     * 记录手指按下时在屏幕上的横坐标的值
     */
    private float xDownInScreen;

    /**
     * 记录手指按下时在屏幕上的纵坐标的值
     */
    private float yDownInScreen;

    /**
     * Read once in the constructor, so later display size changes are not reflected in snapping or
     * edge positions.
     */
    int windowWidth = 0;
    /**
     * Finger offset inside the view at ACTION_DOWN; subtracting it from the raw position while
     * dragging keeps the same point of the button under the finger.
     */
    private float xDownInView;
    private float yDownInView;
    private float xMoveInScreen;
    private float yMoveInScreen;
    private boolean isPressed;

    public static final String TAG="FloatWindowSmallView";

    /**
     * 小悬浮窗中间的logo
     */
    private ImageView iv_pop_menu_logo;

    /**
     * pop缩进图标
     */
    private ImageView iv_pop_menu_narrow;

    /**
     * 悬浮移动菜单栏，默认在左侧，1：左侧，2：右侧
     */
    private int menuMode  = PopMenuView.MODE_MENU_LEFT;

    /**
     * context
     */
    public Context context;

    public static final int CHANGE_POPSTATUS_SHARINKAGE = 1;
    /**
     * A Handler created without a Looper binds to the creating thread's looper, so the shrink runs
     * on the thread that built the view.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == CHANGE_POPSTATUS_SHARINKAGE){
                shrickagePop(true);
            }
        }
    };

    /**
     * 小悬浮窗的构造函数，初始化参数
     *
     * @param context
     */
    public PopView(Context context) {
        super(context);
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowWidth = windowManager.getDefaultDisplay().getWidth(); // 屏幕宽度（像素）
        LayoutInflater.from(context).inflate(R.layout.com_weldavel_view_pop_menu, this);
        popLayout = findViewById(R.id.layout_pop_menu);
        // These static sizes are the layout's declared values, and each construction replaces them
        // for every instance.
        popViewWidth = popLayout.getLayoutParams().width;
        popViewHeight = popLayout.getLayoutParams().height;

        iv_pop_menu_logo = findViewById(R.id.iv_pop_menu_logo);
        iv_pop_menu_narrow = findViewById(R.id.iv_pop_menu_narrow);

        // Read from the layout, as the view has no size before its first layout pass.
        popLogoWidth = iv_pop_menu_logo.getLayoutParams().width;
        popLogoHeight = iv_pop_menu_logo.getLayoutParams().height;

        // The first shrink fires 3 seconds from now and calls updateViewPosition, so mParams must
        // be set and the view added to the window by then.
        delayedSharinkage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LogUtil.d("PopView", "event = " + event.getAction());
        // Every event first cancels the pending shrink; only ACTION_UP and ACTION_OUTSIDE schedule
        // a new one, so the button stays expanded while a finger is down.
        resetSharinkage();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                isPressed = true;
                // Expands back to the logo on touch; this does nothing while the menu is open.
                shrickagePop(false);

                xDownInView = event.getX();
                yDownInView = event.getY();
                xDownInScreen = event.getRawX();
                // Raw Y minus the status bar height gives positions measured from below the status
                // bar.
                yDownInScreen = event.getRawY() - getStatusBarHeight();
                // Move positions start equal to the down position, so a press with no ACTION_MOVE
                // counts as a tap on release.
                xMoveInScreen = event.getRawX();
                yMoveInScreen = event.getRawY() - getStatusBarHeight();

                LogUtil.d(TAG, "xDown = " + xDownInView + ";yDown = " + yDownInView);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // While the menu is attached, drags are refused and the window does not move.
                if (isMenuShow()) {
                    return false;
                }
                // The new window origin is the finger position minus the in-view offset recorded
                // at ACTION_DOWN.
                xMoveInScreen = event.getRawX();
                yMoveInScreen = event.getRawY() - getStatusBarHeight();
                // 手指移动的时候更新悬浮窗的位置
                updateViewPosition((int) (xMoveInScreen - xDownInView), (int) (yMoveInScreen - yDownInView));
                LogUtil.d(TAG, "xMove = " + xMoveInScreen + ";yMove = " + yMoveInScreen);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_UP:
                isPressed = false;
                delayedSharinkage();
                // A tap needs both axes to move less than 5 pixels, e.g. down at (100,400) and
                // last move at (103,402) gives 3 and 2, which toggles the menu; otherwise snapping
                // only runs when this in-view x is at least popViewWidth.
                float x = event.getX();
                float y = event.getY();
                // 如果手指离开屏幕时，按下位置与最后移动位置在横纵方向上相差都小于5，则视为触发了单击事件。
                if (Math.abs(xDownInScreen - xMoveInScreen) < 5 && Math.abs(yDownInScreen - yMoveInScreen) < 5) {
                    if (isMenuShow()) {
                        dismissMenu();
                    }else{
                        showMenu();
                    }
                } else if (x >= popViewWidth && (int) (xMoveInScreen - xDownInView) < windowWidth / 2) {
                    //左侧显示菜单
                    updateViewPosition(0, (int) (yMoveInScreen - yDownInView));
                    // The window's left edge is xMove minus xDownInView; on a 1080-pixel screen,
                    // 300 is below 540 and snaps to 0, 700 snaps right, and exactly 540 matches
                    // neither branch, so the window stays where it was dropped.
                    menuMode = PopMenuView.MODE_MENU_LEFT;
                    iv_pop_menu_narrow.setImageResource(R.drawable.com_weldavel_pop_icon_narrow_left);
                } else if (x >= popViewWidth && (int) (xMoveInScreen - xDownInView) > windowWidth / 2) {
                    //右侧显示菜单
                    updateViewPosition(windowWidth - popViewWidth, (int) (yMoveInScreen - yDownInView));
                    iv_pop_menu_narrow.setImageResource(R.drawable.com_weldavel_pop_icon_narrow_right);
                    // menuMode decides which side showMenu, dismissMenu and shrickagePop use
                    // later.
                    menuMode = PopMenuView.MODE_MENU_RIGHT;
                }
                break;
            // The system delivers ACTION_OUTSIDE only when the window has
            // FLAG_WATCH_OUTSIDE_TOUCH; a touch outside closes an open menu and restarts the
            // shrink timer.
            case MotionEvent.ACTION_OUTSIDE://点击落在了外边
                LogUtil.d(TAG, "ACTION_OUTSIDE");
                delayedSharinkage();
                if (isMenuShow()) {
                    dismissMenu();
                    return true;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 将小悬浮窗的参数传入，用于更新小悬浮窗的位置。
     *
     * @param params 小悬浮窗的参数
     */
    public void setParams(WindowManager.LayoutParams params) {
        // Keeps the same LayoutParams object the window uses, so later moves change it in place; x
        // at or below half the width picks the left side, e.g. 540 on a 1080 screen is left.
        mParams = params;
        if (mParams.x <= windowWidth / 2) {
            menuMode = PopMenuView.MODE_MENU_LEFT;
            iv_pop_menu_narrow.setImageResource(R.drawable.com_weldavel_pop_icon_narrow_left);
        } else {
            menuMode = PopMenuView.MODE_MENU_RIGHT;
            iv_pop_menu_narrow.setImageResource(R.drawable.com_weldavel_pop_icon_narrow_right);
        }
    }

    /**
     * 显示菜单
     */
    public void showMenu() {
        //根据位置显示菜单
        if (mPopMenuView == null) {
            // Created lazily and reused on every later show until closePopView drops it.
            mPopMenuView = new PopMenuView(context);
        }
        // Detaching first avoids addView failing on a child that already has a parent, and lets
        // the menu change sides between shows.
        if (mPopMenuView.getParent() != null) {
            popLayout.removeView(mPopMenuView);
        }
        mPopMenuView.setConfig(menuMode);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        if(menuMode == PopMenuView.MODE_MENU_RIGHT) {
            // Index 0 puts the menu before the logo in child order for the right side; the left
            // side appends it after the logo.
            popLayout.addView(mPopMenuView, 0, layoutParams);
            iv_pop_menu_logo.setBackgroundResource(R.drawable.com_weldavel_pop_menu_bg_right_normal);
        } else{
            popLayout.addView(mPopMenuView, layoutParams);
            iv_pop_menu_logo.setBackgroundResource(R.drawable.com_weldavel_pop_menu_bg_left_normal);
        }
    }

    /**
     * 隐藏菜单
     */
    public void dismissMenu() {
        iv_pop_menu_logo.setBackgroundResource(getResources().getColor(android.R.color.transparent));

        if (mPopMenuView != null && mPopMenuView.getParent() != null)
            popLayout.removeView(mPopMenuView);

        int x = 0;
        if(menuMode == PopMenuView.MODE_MENU_LEFT){
            x = 0;
            LogUtil.d(TAG, "显示在左边");
        } else{
            // The collapsed window sits flush with the right edge, e.g. 1080 - 120 = 960 for a
            // 120-pixel logo.
            x = windowWidth - popLogoWidth;
            LogUtil.d(TAG, "显示在右边");
        }

        updateViewPosition(x, mParams.y);
    }

    /**
     *
     * @return 判断是否显示菜单
     */
    public boolean isMenuShow(){
        // The menu counts as shown exactly while it is attached to a parent, which is how showMenu
        // and dismissMenu track it.
        return mPopMenuView != null && mPopMenuView.getParent() != null;
    }

    /**
     * 用于更新小悬浮窗在屏幕中的位置。
     */
    private void updateViewPosition(int x, int y) {
        LogUtil.d("updateViewPosition", "显示在 : x = " + x + ";y = " + y);
        mParams.x = x;
        mParams.y = y;
        // The view must already be added through this WindowManager, or updateViewLayout throws.
        windowManager.updateViewLayout(this, mParams);
    }

    /**
     * 判断缩进状态
     * @return 返回是否为缩进状态
     */
    public boolean isShrickageStatus(){
        return iv_pop_menu_narrow.getVisibility() == View.VISIBLE;
    }

    /**
     * 缩进/显示状态切换
     * @param isShrinkage 设置缩进/显示，true，隐藏显示缩进图标，false，显示Logo图标
     */
    public void shrickagePop(boolean isShrinkage){
        // While the menu is open, the shrink message is dropped, and the next one only comes from
        // a later touch release or outside touch.
        if(isMenuShow()) return;
        if(isShrinkage) {
            iv_pop_menu_logo.setVisibility(View.GONE);
            iv_pop_menu_narrow.setVisibility(View.VISIBLE);
            if (menuMode == PopMenuView.MODE_MENU_LEFT) {
                updateViewPosition(0, mParams.y);
            } else{
                // The right edge position uses the edge tab's declared width, since the logo is
                // hidden at this point.
                updateViewPosition(windowWidth - iv_pop_menu_narrow.getLayoutParams().width, mParams.y);
            }
        }else{
            iv_pop_menu_logo.setVisibility(View.VISIBLE);
            iv_pop_menu_narrow.setVisibility(View.GONE);
        }
    }

    /**
     * Cancels any pending shrink message.
     */
    public void resetSharinkage(){
        mHandler.removeMessages(CHANGE_POPSTATUS_SHARINKAGE);
    }

    /**
     * Schedules a shrink only while the logo is showing; onTouchEvent clears earlier messages
     * first, so usually only one is pending.
     */
    public void delayedSharinkage(){
        if(!isShrickageStatus()){
            mHandler.sendEmptyMessageDelayed(CHANGE_POPSTATUS_SHARINKAGE,3000);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * 关闭pop,重置参数
     */
    public void closePopView(){
        // Drops the menu so the next showMenu builds a fresh PopMenuView.
        resetSharinkage();

        if(mPopMenuView != null){
            mPopMenuView.onDestroy();
            mPopMenuView = null;
        }
    }

    /**
     * 用于获取状态栏的高度。
     *
     * @return 返回状态栏高度的像素值。
     */
    private int getStatusBarHeight() {
        if (statusBarHeight == 0) {
            // The context given to the constructor must be an Activity, or this cast fails on the
            // first touch.
            WindowManager.LayoutParams attrs = ((Activity)context).getWindow().getAttributes();
            // Fullscreen returns 0 without caching it, so the check runs again on each call.
            if((attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)==WindowManager.LayoutParams.FLAG_FULLSCREEN){
                LogUtil.d(TAG, "状态栏不存在！！");
                return 0;
            }
            LogUtil.d(TAG, "状态栏存在！！");
            try {
                // Reads the platform's internal status_bar_height dimen id by reflection; if any
                // step throws, the cached value stays 0 and the lookup repeats next call.
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int resId = (Integer) field.get(o);
                statusBarHeight = getResources().getDimensionPixelSize(resId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }

}
