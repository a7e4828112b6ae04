// Stand-in for the fourmob date-picker library's SimpleMonthView: one month of the day picker,
// drawn as a title, a row of weekday initials and a grid of days; a tap on a day reports it.
package com.fourmob.datetimepicker.date;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SimpleMonthView extends View {

    public interface OnDayClickListener {
        void onDayClick(SimpleMonthView view, SimpleMonthAdapter.CalendarDay day);
    }

    private static final int DAYS_PER_WEEK = 7;

    private final Paint mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mWeekdayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectedCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SimpleDateFormat mTitleFormat = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
    private final SimpleDateFormat mWeekdayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
    private final Calendar mCalendar = Calendar.getInstance();

    private final int mTitleHeight;
    private final int mWeekdayHeight;
    private final int mRowHeight;
    private final int mPadding;

    private int mYear;
    private int mMonth;
    private int mSelectedDay = -1;
    private int mWeekStart = Calendar.SUNDAY;
    private int mDaysInMonth;
    private int mFirstColumn;
    private int mTodayDay = -1;
    private OnDayClickListener mListener;

    public SimpleMonthView(Context context) {
        super(context);
        mTitleHeight = dp(44);
        mWeekdayHeight = dp(24);
        mRowHeight = dp(40);
        mPadding = dp(8);

        mTitlePaint.setTextSize(sp(16));
        mTitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTitlePaint.setTextAlign(Paint.Align.CENTER);
        mTitlePaint.setColor(Color.DKGRAY);

        mWeekdayPaint.setTextSize(sp(12));
        mWeekdayPaint.setTextAlign(Paint.Align.CENTER);
        mWeekdayPaint.setColor(Color.GRAY);

        mDayPaint.setTextSize(sp(16));
        mDayPaint.setTextAlign(Paint.Align.CENTER);

        mSelectedCirclePaint.setColor(TextViewWithCircularIndicator.INDICATOR_COLOR);
        mSelectedCirclePaint.setAlpha(60);
        mSelectedCirclePaint.setStyle(Paint.Style.FILL);
    }

    public void setOnDayClickListener(OnDayClickListener listener) {
        mListener = listener;
    }

    /** Shows the given month (zero-based); selectedDay is -1 when no day of it is selected. */
    public void setMonthParams(int year, int month, int selectedDay, int weekStart) {
        // The library's setMonthParams reads these values from a map of named integers, not from
        // separate arguments as here.
        boolean rowsChange = year != mYear || month != mMonth || weekStart != mWeekStart;
        mYear = year;
        mMonth = month;
        mSelectedDay = selectedDay;
        mWeekStart = weekStart;

        mCalendar.clear();
        mCalendar.set(year, month, 1);
        mDaysInMonth = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        mFirstColumn = (mCalendar.get(Calendar.DAY_OF_WEEK) - weekStart + DAYS_PER_WEEK) % DAYS_PER_WEEK;

        Calendar today = Calendar.getInstance();
        mTodayDay = (today.get(Calendar.YEAR) == year && today.get(Calendar.MONTH) == month)
                ? today.get(Calendar.DAY_OF_MONTH) : -1;

        setContentDescription(mTitleFormat.format(mCalendar.getTime()));
        if (rowsChange) {
            requestLayout();
        }
    }

    private int getRowCount() {
        return (mFirstColumn + mDaysInMonth + DAYS_PER_WEEK - 1) / DAYS_PER_WEEK;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = mTitleHeight + mWeekdayHeight + getRowCount() * mRowHeight + mPadding;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float cellWidth = (width - 2 * mPadding) / DAYS_PER_WEEK;

        // Title: month and year.
        mCalendar.clear();
        mCalendar.set(mYear, mMonth, 1);
        canvas.drawText(mTitleFormat.format(mCalendar.getTime()), width / 2f,
                mTitleHeight / 2f - (mTitlePaint.ascent() + mTitlePaint.descent()) / 2f, mTitlePaint);

        // Weekday initials, starting with the configured first day of the week.
        Calendar weekday = Calendar.getInstance();
        float weekdayY = mTitleHeight + mWeekdayHeight / 2f
                - (mWeekdayPaint.ascent() + mWeekdayPaint.descent()) / 2f;
        for (int i = 0; i < DAYS_PER_WEEK; i++) {
            int dayOfWeek = (mWeekStart - 1 + i) % DAYS_PER_WEEK + 1;
            weekday.set(Calendar.DAY_OF_WEEK, dayOfWeek);
            float x = mPadding + cellWidth * i + cellWidth / 2f;
            // The initial of the weekday name, e.g. "M" for Monday.
            String initial = mWeekdayFormat.format(weekday.getTime()).substring(0, 1).toUpperCase(Locale.getDefault());
            canvas.drawText(initial, x, weekdayY, mWeekdayPaint);
        }

        // Days.
        float top = mTitleHeight + mWeekdayHeight;
        float radius = Math.min(cellWidth, mRowHeight) / 2f - dp(2);
        for (int day = 1; day <= mDaysInMonth; day++) {
            int cell = mFirstColumn + day - 1;
            int row = cell / DAYS_PER_WEEK;
            int column = cell % DAYS_PER_WEEK;
            float cx = mPadding + cellWidth * column + cellWidth / 2f;
            float cy = top + mRowHeight * row + mRowHeight / 2f;
            if (day == mSelectedDay) {
                canvas.drawCircle(cx, cy, radius, mSelectedCirclePaint);
                mDayPaint.setColor(TextViewWithCircularIndicator.INDICATOR_COLOR);
                mDayPaint.setTypeface(Typeface.DEFAULT_BOLD);
            } else if (day == mTodayDay) {
                mDayPaint.setColor(TextViewWithCircularIndicator.INDICATOR_COLOR);
                mDayPaint.setTypeface(Typeface.DEFAULT);
            } else {
                mDayPaint.setColor(Color.DKGRAY);
                mDayPaint.setTypeface(Typeface.DEFAULT);
            }
            canvas.drawText(String.valueOf(day), cx, cy - (mDayPaint.ascent() + mDayPaint.descent()) / 2f, mDayPaint);
        }
    }

    /** The day under the given point, or null when the point is outside the grid. */
    public SimpleMonthAdapter.CalendarDay getDayFromLocation(float x, float y) {
        float top = mTitleHeight + mWeekdayHeight;
        if (x < mPadding || x > getWidth() - mPadding || y < top) {
            return null;
        }
        float cellWidth = (getWidth() - 2f * mPadding) / DAYS_PER_WEEK;
        int column = (int) ((x - mPadding) / cellWidth);
        int row = (int) ((y - top) / mRowHeight);
        int day = row * DAYS_PER_WEEK + column - mFirstColumn + 1;
        if (column >= DAYS_PER_WEEK || day < 1 || day > mDaysInMonth) {
            return null;
        }
        return new SimpleMonthAdapter.CalendarDay(mYear, mMonth, day);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                SimpleMonthAdapter.CalendarDay day = getDayFromLocation(event.getX(), event.getY());
                if (day != null && mListener != null) {
                    mListener.onDayClick(this, day);
                }
                return true;
            default:
                return super.onTouchEvent(event);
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
