// Stand-in for the sleepbot time-picker library's RadialPickerLayout: a clock face on which the
// hour (12- or 24-hour, the afternoon hours on an inner ring) and then the minute are picked by
// touching or dragging; the time picker dialog reads the picked time from it.
package com.sleepbot.datetimepicker.time;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * This stub draws the whole clock face itself as one plain View. The library's RadialPickerLayout
 * is a FrameLayout that holds separate child views for the circle, the numbers and the hand, and
 * in 12-hour mode its AM/PM circles sit on the dial. Here, AM and PM can be switched only from the
 * dialog's header.
 */
public class RadialPickerLayout extends View {

    /** Told when the user picks a value; autoAdvance is true when a finger lifts from the hours. */
    public interface OnValueSelectedListener {
        void onValueSelected(int pickerIndex, int newValue, boolean autoAdvance);
    }

    public static final int HOUR_INDEX = 0;
    public static final int MINUTE_INDEX = 1;
    public static final int AM = 0;
    public static final int PM = 1;

    static final int ACCENT_COLOR = Color.rgb(0x33, 0xB5, 0xE5);

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mInnerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mHour;
    private int mMinute;
    private boolean mIs24HourMode;
    private int mShowing = HOUR_INDEX;
    private OnValueSelectedListener mListener;

    public RadialPickerLayout(Context context) {
        this(context, null);
    }

    public RadialPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCirclePaint.setColor(Color.rgb(0xEE, 0xEE, 0xEE));
        mHandPaint.setColor(ACCENT_COLOR);
        mHandPaint.setStrokeWidth(dp(2));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(sp(16));
        mTextPaint.setColor(Color.DKGRAY);
        mInnerTextPaint.setTextAlign(Paint.Align.CENTER);
        mInnerTextPaint.setTextSize(sp(12));
        mInnerTextPaint.setColor(Color.GRAY);
        setClickable(true);
    }

    public void setOnValueSelectedListener(OnValueSelectedListener listener) {
        mListener = listener;
    }

    /** Sets the time shown (hour of day 0-23) and whether hours go round the clock twice. */
    public void initialize(Context context, int initialHoursOfDay, int initialMinutes, boolean is24HourMode) {
        mHour = ((initialHoursOfDay % 24) + 24) % 24;
        mMinute = ((initialMinutes % 60) + 60) % 60;
        mIs24HourMode = is24HourMode;
        invalidate();
    }

    /** Shows the hours (HOUR_INDEX) or the minutes (MINUTE_INDEX) on the dial. */
    public void setCurrentItemShowing(int index) {
        if (index != HOUR_INDEX && index != MINUTE_INDEX) {
            return;
        }
        mShowing = index;
        invalidate();
    }

    public int getCurrentItemShowing() {
        return mShowing;
    }

    /** The picked hour of the day, 0-23. */
    public int getHours() {
        return mHour;
    }

    public int getMinutes() {
        return mMinute;
    }

    public int getIsCurrentlyAmOrPm() {
        return mHour < 12 ? AM : PM;
    }

    /** Moves the picked hour into the morning (AM) or the afternoon (PM). */
    public void setAmOrPm(int amOrPm) {
        if (amOrPm == AM && mHour >= 12) {
            mHour -= 12;
        } else if (amOrPm == PM && mHour < 12) {
            mHour += 12;
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = dp(260);
        int width = resolveSize(wanted, widthMeasureSpec);
        int height = resolveSize(wanted, heightMeasureSpec);
        int size = Math.min(width, height);
        setMeasuredDimension(width, size);
    }

    private float centerX() {
        return getWidth() / 2f;
    }

    private float centerY() {
        return getHeight() / 2f;
    }

    private float outerRadius() {
        return Math.min(getWidth(), getHeight()) / 2f - dp(8);
    }

    private float numbersRadius() {
        return outerRadius() - dp(22);
    }

    private float innerNumbersRadius() {
        return outerRadius() - dp(58);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = centerX();
        float cy = centerY();
        canvas.drawCircle(cx, cy, outerRadius(), mCirclePaint);

        // Hand from the centre to the picked value.
        float handRadius;
        double handAngle;
        if (mShowing == HOUR_INDEX) {
            handAngle = Math.toRadians((mHour % 12) * 30);
            handRadius = (mIs24HourMode && (mHour == 0 || mHour > 12)) ? innerNumbersRadius() : numbersRadius();
        } else {
            handAngle = Math.toRadians(mMinute * 6);
            handRadius = numbersRadius();
        }
        float hx = cx + (float) (Math.sin(handAngle) * handRadius);
        float hy = cy - (float) (Math.cos(handAngle) * handRadius);
        canvas.drawLine(cx, cy, hx, hy, mHandPaint);
        mHandPaint.setAlpha(80);
        canvas.drawCircle(hx, hy, dp(18), mHandPaint);
        mHandPaint.setAlpha(255);
        canvas.drawCircle(cx, cy, dp(3), mHandPaint);

        // Numbers.
        for (int i = 0; i < 12; i++) {
            double angle = Math.toRadians(i * 30);
            String outer;
            String inner = null;
            if (mShowing == HOUR_INDEX) {
                outer = String.valueOf(i == 0 ? 12 : i);
                if (mIs24HourMode) {
                    inner = i == 0 ? "00" : String.valueOf(i + 12);
                }
            } else {
                outer = String.format("%02d", i * 5);
            }
            drawCentered(canvas, outer, cx + (float) (Math.sin(angle) * numbersRadius()),
                    cy - (float) (Math.cos(angle) * numbersRadius()), mTextPaint);
            if (inner != null) {
                drawCentered(canvas, inner, cx + (float) (Math.sin(angle) * innerNumbersRadius()),
                        cy - (float) (Math.cos(angle) * innerNumbersRadius()), mInnerTextPaint);
            }
        }
    }

    private void drawCentered(Canvas canvas, String text, float x, float y, Paint paint) {
        canvas.drawText(text, x, y - (paint.ascent() + paint.descent()) / 2f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                pickAt(event.getX(), event.getY(), false);
                return true;
            case MotionEvent.ACTION_UP:
                pickAt(event.getX(), event.getY(), true);
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void pickAt(float x, float y, boolean finished) {
        float dx = x - centerX();
        float dy = centerY() - y;
        double distance = Math.sqrt(dx * dx + dy * dy);
        if (distance > outerRadius() + dp(16) && !finished) {
            return;
        }
        double degrees = Math.toDegrees(Math.atan2(dx, dy));
        if (degrees < 0) {
            degrees += 360;
        }
        int newValue;
        if (mShowing == HOUR_INDEX) {
            int position = (int) Math.round(degrees / 30) % 12;
            if (mIs24HourMode) {
                boolean inner = distance < (numbersRadius() + innerNumbersRadius()) / 2;
                if (inner) {
                    newValue = position == 0 ? 0 : position + 12;
                } else {
                    newValue = position == 0 ? 12 : position;
                }
            } else {
                newValue = position + (mHour >= 12 ? 12 : 0);
            }
            mHour = newValue;
        } else {
            newValue = (int) Math.round(degrees / 6) % 60;
            mMinute = newValue;
        }
        invalidate();
        if (mListener != null) {
            mListener.onValueSelected(mShowing, newValue, finished && mShowing == HOUR_INDEX);
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private float sp(int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
                getResources().getDisplayMetrics());
    }
}
