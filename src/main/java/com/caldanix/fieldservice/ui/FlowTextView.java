package com.caldanix.fieldservice.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Text view that lets its text flow around the child views placed in it (an image at the top
 * left, for example): each line takes the width that the children leave free at its height, and
 * below the children the text uses the full width. Styled text (spans, e.g. from Html.fromHtml)
 * keeps its styles. Without children it is a plain multi-line text view.
 */
public class FlowTextView extends RelativeLayout {

    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence mText = "";
    private final List<Line> mLines = new ArrayList<Line>();
    private int mLaidOutWidth = -1;
    private int mTextHeight = 0;

    /** One line of text: the slice of mText and where it is drawn. */
    private static class Line {
        StaticLayout layout;
        float x;
        float y;
    }

    public FlowTextView(Context context) {
        super(context);
        init(context, null);
    }

    public FlowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FlowTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The layout draws its text itself.
        setWillNotDraw(false);
        mTextPaint.density = getResources().getDisplayMetrics().density;
        mTextPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);

        int color = Color.BLACK;
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        if (a.getColorStateList(0) != null) {
            color = a.getColorStateList(0).getDefaultColor();
        }
        a.recycle();
        mTextPaint.setColor(color);

        if (attrs != null) {
            CharSequence text = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
            int textRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
            if (textRes != 0) {
                text = context.getText(textRes);
            }
            if (text != null) {
                mText = text;
            }
        }
    }

    public void setText(CharSequence text) {
        mText = text == null ? "" : text;
        mLaidOutWidth = -1;
        requestLayout();
        invalidate();
    }

    /** Text size in pixels. */
    public void setTextSize(float textSizePx) {
        mTextPaint.setTextSize(textSizePx);
        mLaidOutWidth = -1;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            // Wrap content: the text may take all the room it is offered.
            int available = MeasureSpec.getSize(widthMeasureSpec);
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || available <= 0) {
                available = getResources().getDisplayMetrics().widthPixels;
            }
            width = Math.max(width, available);
        }

        // Children are laid out at this width to learn where the text must flow around them.
        super.onLayout(false, 0, 0, width, getMeasuredHeight());
        layoutText(width);

        int height = Math.max(getMeasuredHeight(), mTextHeight + getPaddingTop() + getPaddingBottom());
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mLaidOutWidth != r - l) {
            layoutText(r - l);
        }
    }

    /** Breaks the text into lines that avoid the children. */
    private void layoutText(int width) {
        mLines.clear();
        mLaidOutWidth = width;
        int left = getPaddingLeft();
        int right = width - getPaddingRight();
        float y = getPaddingTop();
        Paint.FontMetricsInt fm = mTextPaint.getFontMetricsInt();
        int lineHeight = fm.descent - fm.ascent;

        int start = 0;
        int length = mText.length();
        // Guards against endless loops when a child leaves no room at all for a long stretch.
        int guard = 0;
        while (start < length && guard < 10000) {
            guard++;
            float[] free = freeSpan(left, right, (int) y, (int) y + lineHeight);
            int lineWidth = (int) (free[1] - free[0]);
            if (lineWidth < lineHeight) {
                // No useful room next to the children here: move below the next child edge.
                y = nextChildBottom((int) y, (int) y + lineHeight, y + lineHeight);
                continue;
            }
            StaticLayout layout = makeLayout(mText.subSequence(start, length), lineWidth);
            int end = start + layout.getLineEnd(0);
            if (end <= start) {
                end = start + 1;
            }
            Line line = new Line();
            // Trailing whitespace and the line break are left out of the drawn slice.
            int drawEnd = end;
            while (drawEnd > start && Character.isWhitespace(mText.charAt(drawEnd - 1))) {
                drawEnd--;
            }
            line.layout = makeLayout(mText.subSequence(start, Math.max(drawEnd, start)), lineWidth);
            line.x = free[0];
            line.y = y;
            mLines.add(line);
            y += Math.max(lineHeight, layout.getLineBottom(0) - layout.getLineTop(0));
            start = end;
        }
        mTextHeight = (int) Math.ceil(y) - getPaddingTop();
    }

    private StaticLayout makeLayout(CharSequence text, int width) {
        return StaticLayout.Builder.obtain(text, 0, text.length(), mTextPaint, Math.max(1, width))
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .build();
    }

    /**
     * The widest horizontal stretch between left and right that no visible child overlaps within
     * the band top..bottom, as {from, to}.
     */
    private float[] freeSpan(int left, int right, int top, int bottom) {
        List<int[]> blocked = new ArrayList<int[]>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int cTop = child.getTop() - lp.topMargin;
            int cBottom = child.getBottom() + lp.bottomMargin;
            if (cBottom <= top || cTop >= bottom) {
                continue;
            }
            blocked.add(new int[] { child.getLeft() - lp.leftMargin, child.getRight() + lp.rightMargin });
        }
        // Sweep from left to right over the blocked stretches, sorted by their start.
        java.util.Collections.sort(blocked, new java.util.Comparator<int[]>() {
            @Override
            public int compare(int[] a, int[] b) {
                return a[0] < b[0] ? -1 : (a[0] == b[0] ? 0 : 1);
            }
        });
        float bestFrom = left;
        float bestTo = left;
        float from = left;
        for (int[] b : blocked) {
            float to = Math.min(b[0], right);
            if (to - from > bestTo - bestFrom) {
                bestFrom = from;
                bestTo = to;
            }
            from = Math.max(from, b[1]);
        }
        if (right - from > bestTo - bestFrom) {
            bestFrom = from;
            bestTo = right;
        }
        return new float[] { bestFrom, bestTo };
    }

    /** The nearest child bottom edge below top among the children in the band, or fallback when there is none. */
    private float nextChildBottom(int top, int bottom, float fallback) {
        float next = Float.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            if (child.getBottom() > top && child.getTop() < bottom) {
                next = Math.min(next, child.getBottom());
            }
        }
        return next == Float.MAX_VALUE || next <= top ? fallback : next;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mLaidOutWidth != getWidth()) {
            layoutText(getWidth());
        }
        for (Line line : mLines) {
            canvas.save();
            canvas.translate(line.x, line.y);
            line.layout.draw(canvas);
            canvas.restore();
        }
    }
}
