// Stand-in for the fourmob date-picker library's TextViewWithCircularIndicator: a label that
// draws a filled circle behind its text while it is the selected one.
package com.fourmob.datetimepicker.date;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewWithCircularIndicator extends TextView {

    /** Colour of the circle and of the text of the selected label. */
    static final int INDICATOR_COLOR = Color.rgb(0x33, 0xB5, 0xE5);

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mDrawCircle;
    private int mNormalTextColor;

    public TextViewWithCircularIndicator(Context context) {
        this(context, null);
    }

    public TextViewWithCircularIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCirclePaint.setColor(INDICATOR_COLOR);
        mCirclePaint.setStyle(Paint.Style.FILL);
        mCirclePaint.setAlpha(60);
        mNormalTextColor = getCurrentTextColor();
    }

    @Override
    public void setTextColor(int color) {
        mNormalTextColor = color;
        super.setTextColor(mDrawCircle ? INDICATOR_COLOR : color);
    }

    /** Shows or hides the circle; the caller invalidates the view. */
    public void drawIndicator(boolean drawCircle) {
        if (mDrawCircle == drawCircle) {
            return;
        }
        mDrawCircle = drawCircle;
        super.setTextColor(drawCircle ? INDICATOR_COLOR : mNormalTextColor);
        setContentDescription(drawCircle ? getText() + " \u2713" : getText());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mDrawCircle) {
            int width = getWidth();
            int height = getHeight();
            float radius = Math.min(width, height) / 2f;
            canvas.drawCircle(width / 2f, height / 2f, radius, mCirclePaint);
        }
        super.onDraw(canvas);
    }
}
