package com.weldavel.game321sdk.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.weldavel.game321sdk.R;

/**
 * A short text in a popup under an anchor view. It opens after the show delay and closes when
 * its timeout runs out or, as the close policy says, on a touch inside or outside it. Touches in
 * the first activate-delay milliseconds after it opens are ignored, so the press that opened it
 * does not close it at once. Showing a tooltip hides the one already shown with the same id.
 */
public class Tooltip {

    public enum Gravity {
        BOTTOM
    }

    /**
     * Whether a touch inside or outside the tooltip closes it, and whether that touch is consumed
     * (a touch inside that is not consumed still reaches the tooltip's own view).
     */
    public static class ClosePolicy {
        boolean insideClose;
        boolean insideConsume;
        boolean outsideClose;
        boolean outsideConsume;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            insideClose = close;
            insideConsume = consume;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outsideClose = close;
            outsideConsume = consume;
            return this;
        }
    }

    public static class Builder {
        int id;
        View anchor;
        ClosePolicy closePolicy = new ClosePolicy();
        long timeoutMs;
        long activateDelay;
        long showDelay;
        String text;
        boolean withOverlay;
        int layoutRes;
        boolean replaceBackground;

        public Builder(int id) {
            this.id = id;
        }

        public Builder anchor(View view, Gravity gravity) {
            this.anchor = view;
            return this;
        }

        public Builder closePolicy(ClosePolicy policy, long timeoutMs) {
            this.closePolicy = policy;
            this.timeoutMs = timeoutMs;
            return this;
        }

        public Builder activateDelay(long ms) {
            this.activateDelay = ms;
            return this;
        }

        public Builder showDelay(long ms) {
            this.showDelay = ms;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        /**
         * The tooltip is drawn as a plain box, with or without an arrow.
         */
        public Builder withArrow(boolean withArrow) {
            return this;
        }

        /**
         * The overlay is a translucent highlight drawn over the anchor while the tooltip shows.
         */
        public Builder withOverlay(boolean withOverlay) {
            this.withOverlay = withOverlay;
            return this;
        }

        /**
         * The layout must hold a TextView with the id android.R.id.text1. With replaceBackground
         * the layout's own background is replaced by the SDK's tooltip background.
         */
        public Builder withCustomView(int layoutRes, boolean replaceBackground) {
            this.layoutRes = layoutRes;
            this.replaceBackground = replaceBackground;
            return this;
        }

        public Builder build() {
            if (anchor == null) {
                throw new IllegalStateException("Tooltip needs an anchor view");
            }
            return this;
        }
    }

    private static final SparseArray<Tooltip> sShown = new SparseArray<>();

    private final Context mContext;
    private final Builder mBuilder;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PopupWindow mPopup;
    private Drawable mOverlay;
    private long mShownAt;

    private Tooltip(Context context, Builder builder) {
        mContext = context;
        mBuilder = builder;
    }

    public static Tooltip make(Context context, Builder builder) {
        return new Tooltip(context, builder);
    }

    public void show() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showNow();
            }
        }, mBuilder.showDelay);
    }

    private void showNow() {
        final View anchor = mBuilder.anchor;
        if (anchor.getWindowToken() == null) {
            return;
        }
        Tooltip previous = sShown.get(mBuilder.id);
        if (previous != null) {
            previous.dismiss();
        }

        View content = buildContent();
        mPopup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopup.setOutsideTouchable(true);
        // A focusable popup receives the touches outside it, so they do not reach the screen
        // below; otherwise it is only told about them.
        mPopup.setFocusable(mBuilder.closePolicy.outsideConsume);
        mPopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPopupTouch(v, event);
            }
        });
        mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                onDismissed();
            }
        });

        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int w = content.getMeasuredWidth();
        mPopup.showAsDropDown(anchor, (anchor.getWidth() - w) / 2, 0);
        mShownAt = SystemClock.uptimeMillis();
        sShown.put(mBuilder.id, this);

        if (mBuilder.withOverlay) {
            mOverlay = new ColorDrawable(0x33FFFFFF);
            mOverlay.setBounds(0, 0, anchor.getWidth(), anchor.getHeight());
            anchor.getOverlay().add(mOverlay);
        }
        if (mBuilder.timeoutMs > 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, mBuilder.timeoutMs);
        }
    }

    private View buildContent() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(mBuilder.layoutRes, null, false);
        if (mBuilder.replaceBackground) {
            view.setBackgroundResource(R.drawable.com_weldavel_shape_tooltip_bg);
        }
        TextView textView = view.findViewById(android.R.id.text1);
        if (textView != null) {
            textView.setText(mBuilder.text);
        }
        return view;
    }

    private boolean onPopupTouch(View v, MotionEvent event) {
        int action = event.getAction();
        boolean outside = action == MotionEvent.ACTION_OUTSIDE
                || (action == MotionEvent.ACTION_DOWN && (event.getX() < 0 || event.getY() < 0
                || event.getX() >= v.getWidth() || event.getY() >= v.getHeight()));
        boolean active = SystemClock.uptimeMillis() - mShownAt >= mBuilder.activateDelay;
        ClosePolicy policy = mBuilder.closePolicy;
        if (outside) {
            // Always handled here, so the popup never closes itself against the policy.
            if (active && policy.outsideClose) {
                dismiss();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN && active) {
            if (policy.insideClose) {
                dismiss();
            }
            return policy.insideConsume;
        }
        return false;
    }

    private void dismiss() {
        mHandler.removeCallbacksAndMessages(null);
        if (mPopup != null && mPopup.isShowing()) {
            mPopup.dismiss();
        }
    }

    private void onDismissed() {
        mHandler.removeCallbacksAndMessages(null);
        if (mOverlay != null) {
            mBuilder.anchor.getOverlay().remove(mOverlay);
            mOverlay = null;
        }
        if (sShown.get(mBuilder.id) == this) {
            sShown.remove(mBuilder.id);
        }
    }
}
