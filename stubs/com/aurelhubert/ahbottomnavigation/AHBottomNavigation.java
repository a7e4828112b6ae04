// Stand-in for the ahbottomnavigation library's AHBottomNavigation (the served 2.2.0 AAR is built on
// android.support - CoordinatorLayout, ViewCompat, support annotations - which is not on the class
// path, so inflating it fails): a bottom bar of equal-width tabs, each an icon over its title. The
// current tab is drawn in the accent colour, the others in the inactive colour. A tap asks the
// OnTabSelectedListener first and moves the selection only when it returns true;
// setCurrentItem(position, false) moves it without asking.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AHBottomNavigation extends LinearLayout {

    private static final String TAG = "AHBottomNavigation";

    private static final int BAR_HEIGHT_DP = 56;
    private static final int ICON_SIZE_DP = 24;
    private static final int DEFAULT_INACTIVE_COLOR = 0xFF747474;
    private static final int DEFAULT_ACCENT_COLOR = 0xFF3F51B5;

    /** When the titles under the icons are shown. */
    public enum TitleState {
        /** Only the current tab shows its title. */
        SHOW_WHEN_ACTIVE,
        /** Every tab shows its title. */
        ALWAYS_SHOW
    }

    /** Told when a tab is tapped; returning true lets the tap become the current tab. */
    public interface OnTabSelectedListener {
        boolean onTabSelected(int position, boolean wasSelected);
    }

    private final List<AHBottomNavigationItem> items = new ArrayList<>();
    private final List<ItemViews> itemViews = new ArrayList<>();

    private OnTabSelectedListener tabSelectedListener;
    private int currentItem = 0;
    private int accentColor;
    private int inactiveColor = DEFAULT_INACTIVE_COLOR;
    private int defaultBackgroundColor = Color.WHITE;
    // Colours for the coloured mode (each tab tinting the whole bar). The callers never switch
    // that mode on, so these are kept for it but the bar is drawn with accent / inactive colours.
    private int coloredModeActiveColor = Color.WHITE;
    private int coloredModeInactiveColor = Color.WHITE;
    private boolean forceTint = true;
    private TitleState titleState = TitleState.SHOW_WHEN_ACTIVE;
    private float titleActiveTextSizeSp = 14;
    private float titleInactiveTextSizeSp = 12;
    private Typeface titleTypeface;

    /** The icon and title views of one tab. */
    private static class ItemViews {
        final LinearLayout container;
        final ImageView icon;
        final TextView title;

        ItemViews(LinearLayout container, ImageView icon, TextView title) {
            this.container = container;
            this.icon = icon;
            this.title = title;
        }
    }

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(dp(BAR_HEIGHT_DP));
        accentColor = resolveThemeColor(android.R.attr.colorAccent, DEFAULT_ACCENT_COLOR);
        refresh();
    }

    public void addItem(AHBottomNavigationItem item) {
        final int position = items.size();
        items.add(item);

        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(VERTICAL);
        container.setGravity(Gravity.CENTER);
        container.setPadding(dp(4), dp(6), dp(4), dp(6));
        container.setClickable(true);
        container.setFocusable(true);
        container.setContentDescription(item.getTitle());
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(position, true);
            }
        });

        ImageView icon = new ImageView(getContext());
        if (item.getDrawableRes() != 0) {
            Drawable drawable = getContext().getDrawable(item.getDrawableRes());
            icon.setImageDrawable(drawable != null ? drawable.mutate() : null);
        }
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(icon, new LayoutParams(dp(ICON_SIZE_DP), dp(ICON_SIZE_DP)));

        TextView title = new TextView(getContext());
        title.setText(item.getTitle());
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(2);
        container.addView(title, titleParams);

        addView(container, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        itemViews.add(new ItemViews(container, icon, title));
        refresh();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Makes the tab at position the current one. With useCallback the OnTabSelectedListener is
     * asked first, as for a tap; without it the listener is not told.
     */
    public void setCurrentItem(int position, boolean useCallback) {
        selectItem(position, useCallback);
    }

    public void setOnTabSelectedListener(OnTabSelectedListener tabSelectedListener) {
        this.tabSelectedListener = tabSelectedListener;
    }

    public void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
        refresh();
    }

    public void setInactiveColor(int inactiveColor) {
        this.inactiveColor = inactiveColor;
        refresh();
    }

    public void setDefaultBackgroundColor(int defaultBackgroundColor) {
        this.defaultBackgroundColor = defaultBackgroundColor;
        refresh();
    }

    public void setColoredModeColors(int colorActive, int colorInactive) {
        this.coloredModeActiveColor = colorActive;
        this.coloredModeInactiveColor = colorInactive;
    }

    /** With forceTint the icons take the accent / inactive colour; without it they keep their own. */
    public void setForceTint(boolean forceTint) {
        this.forceTint = forceTint;
        refresh();
    }

    public void setTitleState(TitleState titleState) {
        this.titleState = titleState;
        refresh();
    }

    public void setTitleTextSizeInSp(float activeSize, float inactiveSize) {
        this.titleActiveTextSizeSp = activeSize;
        this.titleInactiveTextSizeSp = inactiveSize;
        refresh();
    }

    public void setTitleTypeface(Typeface typeface) {
        this.titleTypeface = typeface;
        refresh();
    }

    private void selectItem(int position, boolean useCallback) {
        if (position < 0 || position >= items.size()) {
            Log.w(TAG, "Position " + position + " is out of bounds of the " + items.size() + " items");
            return;
        }
        if (useCallback && tabSelectedListener != null) {
            boolean wasSelected = position == currentItem;
            if (!tabSelectedListener.onTabSelected(position, wasSelected)) {
                return;
            }
        }
        currentItem = position;
        refresh();
    }

    /** Applies the colours, title state, text sizes and typeface to every tab. */
    private void refresh() {
        setBackgroundColor(defaultBackgroundColor);
        for (int i = 0; i < itemViews.size(); i++) {
            ItemViews views = itemViews.get(i);
            boolean active = i == currentItem;
            int color = active ? accentColor : inactiveColor;

            views.container.setSelected(active);
            Drawable drawable = views.icon.getDrawable();
            if (drawable != null) {
                if (forceTint) {
                    drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                } else {
                    drawable.clearColorFilter();
                }
                views.icon.invalidate();
            }

            views.title.setTextColor(color);
            views.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, active ? titleActiveTextSizeSp : titleInactiveTextSizeSp);
            if (titleTypeface != null) {
                views.title.setTypeface(titleTypeface);
            }
            boolean showTitle = titleState == TitleState.ALWAYS_SHOW || active;
            views.title.setVisibility(showTitle ? VISIBLE : GONE);
        }
    }

    private int resolveThemeColor(int attr, int fallback) {
        TypedArray a = getContext().obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
