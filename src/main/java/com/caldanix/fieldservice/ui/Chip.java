package com.caldanix.fieldservice.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Rounded chip with an optional icon before its text that the user selects and unselects with a
 * tap. A selected chip is filled with the selected background colour (changeable with
 * changeSelectedBackgroundColor) and shows white text; an unselected one is light grey. Taps are
 * reported to the OnSelectClickListener with the new state; setSelected from code reports nothing.
 */
public class Chip extends TextView implements View.OnClickListener {

    public interface OnSelectClickListener {
        void onSelectClick(View view, boolean isSelected);
    }

    private static final int UNSELECTED_BACKGROUND = 0xFFE0E0E0;
    private static final int UNSELECTED_TEXT = 0xDE000000;

    private final GradientDrawable mBackground = new GradientDrawable();
    private int mSelectedBackgroundColor = 0xFF616161;
    private String mChipText = "";
    private OnSelectClickListener mOnSelectClickListener;

    public Chip(Context context) {
        super(context);
        init();
    }

    public Chip(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Chip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        int horizontal = (int) (12 * density);
        int vertical = (int) (6 * density);
        setPadding(horizontal, vertical, horizontal, vertical);
        setGravity(Gravity.CENTER_VERTICAL);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setCompoundDrawablePadding((int) (6 * density));
        mBackground.setCornerRadius(16 * density);
        setBackground(mBackground);
        if (getText() != null && getText().length() > 0) {
            mChipText = getText().toString();
        }
        setClickable(true);
        setFocusable(true);
        super.setOnClickListener(this);
        updateAppearance();
    }

    public void setChipText(String text) {
        mChipText = text == null ? "" : text;
        setText(mChipText);
    }

    public String getChipText() {
        return mChipText;
    }

    /** Icon shown before the text, scaled to the text height. */
    public void setChipIcon(Drawable icon) {
        if (icon != null) {
            int size = (int) (getTextSize() * 1.3f);
            icon.setBounds(0, 0, size, size);
        }
        setCompoundDrawablesRelative(icon, null, null, null);
    }

    public void setOnSelectClickListener(OnSelectClickListener listener) {
        mOnSelectClickListener = listener;
    }

    /** Colour of the chip while it is selected. */
    public void changeSelectedBackgroundColor(int color) {
        mSelectedBackgroundColor = color;
        updateAppearance();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        updateAppearance();
    }

    @Override
    public void onClick(View v) {
        setSelected(!isSelected());
        if (mOnSelectClickListener != null) {
            mOnSelectClickListener.onSelectClick(this, isSelected());
        }
    }

    private void updateAppearance() {
        if (mBackground == null) {
            // Called from TextView's constructor, before this class is set up.
            return;
        }
        boolean selected = isSelected();
        mBackground.setColor(selected ? mSelectedBackgroundColor : UNSELECTED_BACKGROUND);
        setTextColor(selected ? Color.WHITE : UNSELECTED_TEXT);
        invalidate();
    }
}
