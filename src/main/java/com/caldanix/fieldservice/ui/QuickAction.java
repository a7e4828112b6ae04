package com.caldanix.fieldservice.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Small popup that shows a row (or column) of ActionItems next to a view or a point. A tap on an
 * item reports the item's position and action id to the OnActionItemClickListener and closes the
 * popup; a tap outside closes it without a report.
 */
public class QuickAction {

    /** Items side by side. */
    public static final int HORIZONTAL = 0;
    /** Items one below the other. */
    public static final int VERTICAL = 1;

    /** The popup grows out of the point of the anchor it belongs to. */
    public static final int ANIM_AUTO = 5;

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context mContext;
    private final int mOrientation;
    private final PopupWindow mWindow;
    private final LinearLayout mTrack;
    private final List<ActionItem> mItems = new ArrayList<ActionItem>();
    private OnActionItemClickListener mListener;
    private int mAnimStyle = ANIM_AUTO;

    public QuickAction(Context context, int orientation) {
        mContext = context;
        mOrientation = orientation == VERTICAL ? VERTICAL : HORIZONTAL;

        mTrack = new LinearLayout(context);
        mTrack.setOrientation(mOrientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        int padding = dp(4);
        mTrack.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xF0303030);
        background.setCornerRadius(dp(6));
        mTrack.setBackground(background);

        mWindow = new PopupWindow(context);
        mWindow.setContentView(mTrack);
        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background is needed for touches outside the popup to close it.
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWindow.setOutsideTouchable(true);
        mWindow.setTouchable(true);
        mWindow.setFocusable(true);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mListener = listener;
    }

    /** ANIM_AUTO; any other value shows the popup without animation. */
    public void setAnimStyle(int animStyle) {
        mAnimStyle = animStyle;
    }

    public void addActionItem(ActionItem item) {
        final int pos = mItems.size();
        mItems.add(item);

        LinearLayout itemView = new LinearLayout(mContext);
        itemView.setOrientation(LinearLayout.VERTICAL);
        itemView.setGravity(Gravity.CENTER);
        int padding = dp(8);
        itemView.setPadding(padding, padding, padding, padding);
        itemView.setMinimumWidth(dp(64));
        TypedArray a = mContext.obtainStyledAttributes(new int[] { android.R.attr.selectableItemBackground });
        itemView.setBackground(a.getDrawable(0));
        a.recycle();

        if (item.getIcon() != null) {
            ImageView icon = new ImageView(mContext);
            icon.setImageDrawable(item.getIcon());
            icon.setAdjustViewBounds(true);
            icon.setMaxHeight(dp(40));
            icon.setMaxWidth(dp(40));
            itemView.addView(icon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (item.getTitle() != null && item.getTitle().length() > 0) {
            TextView title = new TextView(mContext);
            title.setText(item.getTitle());
            title.setTextColor(Color.WHITE);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            title.setGravity(Gravity.CENTER);
            itemView.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        itemView.setClickable(true);
        itemView.setFocusable(true);
        itemView.setContentDescription(item.getTitle());
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closed first, so a listener that opens a new screen does not leak the window.
                dismiss();
                if (mListener != null) {
                    mListener.onItemClick(QuickAction.this, pos, mItems.get(pos).getActionId());
                }
            }
        });

        mTrack.addView(itemView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Shows the popup below the anchor view, or above it when there is no room below. */
    public void show(View anchor) {
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        Rect rect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
                location[1] + anchor.getHeight());
        showAt(anchor, rect);
    }

    /**
     * Shows the popup pointing at (x, y) in the coordinates of the parent's window, below the
     * point or above it when there is no room below.
     */
    public void show(View parent, int x, int y) {
        showAt(parent, new Rect(x, y, x + 1, y + 1));
    }

    public void dismiss() {
        if (mWindow.isShowing()) {
            mWindow.dismiss();
        }
    }

    private void showAt(View parent, Rect anchor) {
        if (parent == null || parent.getWindowToken() == null) {
            return;
        }
        View root = parent.getRootView();
        int screenWidth = root.getWidth() > 0 ? root.getWidth() : mContext.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = root.getHeight() > 0 ? root.getHeight() : mContext.getResources().getDisplayMetrics().heightPixels;

        mTrack.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST));
        int width = mTrack.getMeasuredWidth();
        int height = mTrack.getMeasuredHeight();

        // Centred on the anchor, kept inside the screen.
        int x = anchor.centerX() - width / 2;
        x = Math.max(0, Math.min(x, screenWidth - width));

        boolean below = anchor.bottom + height <= screenHeight || anchor.top < height;
        int y = below ? anchor.bottom : anchor.top - height;
        y = Math.max(0, y);

        startAnimation(anchor.centerX() - x, width, height, below);
        mWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
    }

    private void startAnimation(int pivotX, int width, int height, boolean below) {
        if (mAnimStyle != ANIM_AUTO) {
            mTrack.clearAnimation();
            return;
        }
        float px = Math.max(0, Math.min(pivotX, width));
        float py = below ? 0f : height;
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new ScaleAnimation(0.3f, 1f, 0.3f, 1f, px, py));
        set.addAnimation(new AlphaAnimation(0f, 1f));
        set.setDuration(180);
        mTrack.startAnimation(set);
    }

    private int dp(int value) {
        return (int) (value * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }
}
