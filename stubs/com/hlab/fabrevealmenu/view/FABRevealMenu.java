// Stand-in for the fabrevealmenu library's FABRevealMenu: an overlay view placed in a layout
// (usually over the whole screen) that holds the items of a menu resource, named in the layout
// by the attribute menuRes (app:menuRes="@menu/..."). A click on the bound anchor (a floating
// action button) reveals the items as a card next to the anchor; picking an item closes the
// card and tells the OnFABMenuSelectedListener; a tap outside the card closes it.
package com.hlab.fabrevealmenu.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.hlab.fabrevealmenu.listeners.OnFABMenuSelectedListener;

public class FABRevealMenu extends FrameLayout {

    private final LinearLayout card;
    private View anchorView;
    private OnFABMenuSelectedListener listener;
    private boolean showing;

    public FABRevealMenu(Context context) {
        this(context, null);
    }

    public FABRevealMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FABRevealMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(8);
        card.setPadding(0, pad, 0, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(themeColor(android.R.attr.colorBackground, Color.WHITE));
        background.setCornerRadius(dp(4));
        card.setBackground(background);
        card.setElevation(dp(6));
        card.setVisibility(GONE);
        addView(card, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START));

        int menuRes = menuResource(attrs);
        if (menuRes != 0) {
            PopupMenu holder = new PopupMenu(context, this);
            holder.inflate(menuRes);
            addItems(holder.getMenu());
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
            }
        });
        setClickable(false);
    }

    /** The menu resource named by the layout attribute "menuRes", 0 when there is none. */
    private static int menuResource(AttributeSet attrs) {
        if (attrs == null) {
            return 0;
        }
        // Only menuRes is read from the layout here; the library's other layout attributes, such
        // as menuBackgroundColor, menuDirection, menuSize, showOverlay and showTitle, are ignored,
        // so the stub never draws an overlay and always shows item titles with theme colours.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("menuRes".equals(attrs.getAttributeName(i))) {
                return attrs.getAttributeResourceValue(i, 0);
            }
        }
        return 0;
    }

    private void addItems(Menu menu) {
        int textColor = themeColor(android.R.attr.textColorPrimary, Color.BLACK);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(12), dp(24), dp(12));
            row.setMinimumWidth(dp(160));
            row.setId(item.getItemId());
            row.setEnabled(item.isEnabled());
            TypedValue ripple = new TypedValue();
            if (getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)
                    && ripple.resourceId != 0) {
                row.setBackgroundResource(ripple.resourceId);
            }

            Drawable icon = item.getIcon();
            if (icon != null) {
                ImageView image = new ImageView(getContext());
                image.setImageDrawable(icon);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(24), dp(24));
                iconParams.setMarginEnd(dp(16));
                row.addView(image, iconParams);
            }
            TextView title = new TextView(getContext());
            title.setText(item.getTitle());
            title.setTextColor(textColor);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.addView(title);

            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeMenu();
                    if (listener != null) {
                        listener.onMenuItemSelected(view, item.getItemId());
                    }
                }
            });
            card.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /** The button whose click opens (and closes) the menu. */
    public void bindAncherView(View anchorView) {
        this.anchorView = anchorView;
        anchorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showing) {
                    closeMenu();
                } else {
                    showMenu();
                }
            }
        });
    }

    public void setOnFABMenuSelectedListener(OnFABMenuSelectedListener listener) {
        this.listener = listener;
    }

    public boolean isShowing() {
        return showing;
    }

    public void showMenu() {
        if (showing || card.getChildCount() == 0) {
            return;
        }
        showing = true;
        setClickable(true);
        card.setVisibility(INVISIBLE);
        card.post(new Runnable() {
            @Override
            public void run() {
                placeCardAtAnchor();
                card.setVisibility(VISIBLE);
                if (anchorView != null) {
                    anchorView.setVisibility(INVISIBLE);
                }
                if (card.isAttachedToWindow() && card.getWidth() > 0 && card.getHeight() > 0) {
                    float radius = (float) Math.hypot(card.getWidth(), card.getHeight());
                    ViewAnimationUtils.createCircularReveal(card, card.getWidth(), card.getHeight(),
                            0f, radius).start();
                }
            }
        });
    }

    public void closeMenu() {
        if (!showing) {
            return;
        }
        showing = false;
        setClickable(false);
        if (card.isAttachedToWindow() && card.getVisibility() == VISIBLE && card.getWidth() > 0) {
            float radius = (float) Math.hypot(card.getWidth(), card.getHeight());
            Animator hide = ViewAnimationUtils.createCircularReveal(card, card.getWidth(), card.getHeight(),
                    radius, 0f);
            hide.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!showing) {
                        card.setVisibility(GONE);
                    }
                }
            });
            hide.start();
        } else {
            card.setVisibility(GONE);
        }
        if (anchorView != null) {
            anchorView.setVisibility(VISIBLE);
        }
    }

    /** Puts the card so that its bottom end corner lies on the anchor's, inside this view. */
    private void placeCardAtAnchor() {
        // Unlike the library, where menuDirection picks the side the card opens toward, the stub
        // always lines up the card's bottom end corner with the anchor's.
        card.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
        int cardWidth = card.getMeasuredWidth();
        int cardHeight = card.getMeasuredHeight();
        int left = getWidth() - cardWidth - dp(16);
        int top = getHeight() - cardHeight - dp(16);
        if (anchorView != null && anchorView.getWidth() > 0) {
            int[] mine = new int[2];
            int[] anchor = new int[2];
            getLocationInWindow(mine);
            anchorView.getLocationInWindow(anchor);
            left = anchor[0] - mine[0] + anchorView.getWidth() - cardWidth;
            top = anchor[1] - mine[1] + anchorView.getHeight() - cardHeight;
        }
        left = Math.max(0, Math.min(left, getWidth() - cardWidth));
        top = Math.max(0, Math.min(top, getHeight() - cardHeight));
        LayoutParams params = (LayoutParams) card.getLayoutParams();
        params.leftMargin = left;
        params.topMargin = top;
        card.setLayoutParams(params);
    }

    private int themeColor(int attr, int fallback) {
        TypedArray array = getContext().obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }

    private int dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
}
