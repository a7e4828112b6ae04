// Stand-in for the times-square library's MonthView: one month row of the CalendarPickerView,
// drawn as a title, weekday initials and a grid of days with each day's label, comment marker,
// check mark and selection; taps and long presses on a day go back to the CalendarPickerView.
package com.squareup.timessquare;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Draws one month of the CalendarPickerView by hand on a single canvas: the title, weekday
 * initials starting from the first day of the week, grid lines, and each day with its selection
 * fill, label, check colour and corner marker, all read from the picker at draw time. setMonth
 * fixes the column of day 1 and the number of days, which the row count, measuring, hit testing
 * and drawing all rely on. Taps and long presses map the touched point to a selectable day and
 * pass that day to the picker.
 */
public class MonthView extends View {

    private static final int DAYS_PER_WEEK = 7;

    static final int SELECTED_COLOR = Color.rgb(0x33, 0xB5, 0xE5);
    static final int CHECK_COLOR = Color.rgb(0x43, 0xA0, 0x47);
    static final int MARKER_COLOR = Color.rgb(0xFF, 0x98, 0x00);

    private final CalendarPickerView mCalendarView;
    private final GestureDetector mGestureDetector;
    private final Paint mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mWeekdayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridPaint = new Paint();
    private final Path mMarkerPath = new Path();
    private final SimpleDateFormat mTitleFormat = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
    private final SimpleDateFormat mWeekdayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
    private final Calendar mCalendar = Calendar.getInstance();

    private final int mTitleHeight;
    private final int mWeekdayHeight;
    private final int mRowHeight;

    private int mYear;
    private int mMonth;
    private int mFirstColumn;
    private int mDaysInMonth;
    private int mFirstDayOfWeek = Calendar.SUNDAY;

    public MonthView(Context context, CalendarPickerView calendarView) {
        super(context);
        mCalendarView = calendarView;
        mTitleHeight = dp(40);
        mWeekdayHeight = dp(22);
        mRowHeight = dp(52);

        mTitlePaint.setTextSize(sp(17));
        mTitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTitlePaint.setTextAlign(Paint.Align.CENTER);
        mTitlePaint.setColor(Color.DKGRAY);
        mWeekdayPaint.setTextSize(sp(12));
        mWeekdayPaint.setTextAlign(Paint.Align.CENTER);
        mWeekdayPaint.setColor(Color.GRAY);
        mDayPaint.setTextSize(sp(15));
        mDayPaint.setTextAlign(Paint.Align.CENTER);
        mLabelPaint.setTextSize(sp(11));
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mCellPaint.setStyle(Paint.Style.FILL);
        mGridPaint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Date date = getDateAt(e.getX(), e.getY());
                if (date != null) {
                    mCalendarView.onDayTapped(date);
                    return true;
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                Date date = getDateAt(e.getX(), e.getY());
                if (date != null) {
                    performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                    mCalendarView.onDayLongPressed(date);
                }
            }
        });
    }

    /** Shows the given month (zero-based) with weeks starting on firstDayOfWeek. */
    public void setMonth(int year, int month, int firstDayOfWeek) {
        boolean changed = year != mYear || month != mMonth || firstDayOfWeek != mFirstDayOfWeek
                || mDaysInMonth == 0;
        mYear = year;
        mMonth = month;
        mFirstDayOfWeek = firstDayOfWeek;
        mCalendar.clear();
        mCalendar.set(year, month, 1);
        mDaysInMonth = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        mFirstColumn = (mCalendar.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + DAYS_PER_WEEK) % DAYS_PER_WEEK;
        setContentDescription(mTitleFormat.format(mCalendar.getTime()));
        if (changed) {
            requestLayout();
        }
        invalidate();
    }

    private int getRowCount() {
        return (mFirstColumn + mDaysInMonth + DAYS_PER_WEEK - 1) / DAYS_PER_WEEK;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, mTitleHeight + mWeekdayHeight + getRowCount() * mRowHeight + dp(8));
    }

    /** The day under the point, or null when there is none or it lies outside the picker's range. */
    Date getDateAt(float x, float y) {
        float top = mTitleHeight + mWeekdayHeight;
        if (y < top || x < 0 || x >= getWidth()) {
            return null;
        }
        float cellWidth = getWidth() / (float) DAYS_PER_WEEK;
        int column = (int) (x / cellWidth);
        int row = (int) ((y - top) / mRowHeight);
        int day = row * DAYS_PER_WEEK + column - mFirstColumn + 1;
        if (day < 1 || day > mDaysInMonth || row >= getRowCount()) {
            return null;
        }
        Date date = CalendarPickerView.dayStart(mYear, mMonth, day);
        return mCalendarView.isSelectable(date) ? date : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float cellWidth = width / DAYS_PER_WEEK;

        mCalendar.clear();
        mCalendar.set(mYear, mMonth, 1);
        drawCentered(canvas, mTitleFormat.format(mCalendar.getTime()), width / 2f, mTitleHeight / 2f, mTitlePaint);

        Calendar weekday = Calendar.getInstance();
        for (int i = 0; i < DAYS_PER_WEEK; i++) {
            weekday.set(Calendar.DAY_OF_WEEK, (mFirstDayOfWeek - 1 + i) % DAYS_PER_WEEK + 1);
            drawCentered(canvas, mWeekdayFormat.format(weekday.getTime()), cellWidth * i + cellWidth / 2f,
                    mTitleHeight + mWeekdayHeight / 2f, mWeekdayPaint);
        }

        float top = mTitleHeight + mWeekdayHeight;
        int rows = getRowCount();
        for (int row = 0; row <= rows; row++) {
            canvas.drawLine(0, top + row * mRowHeight, width, top + row * mRowHeight, mGridPaint);
        }

        int todayKey = CalendarPickerView.dayKey(new Date());
        for (int day = 1; day <= mDaysInMonth; day++) {
            int cell = mFirstColumn + day - 1;
            float left = cellWidth * (cell % DAYS_PER_WEEK);
            float cellTop = top + mRowHeight * (cell / DAYS_PER_WEEK);
            Date date = CalendarPickerView.dayStart(mYear, mMonth, day);
            int key = CalendarPickerView.dayKey(mYear, mMonth, day);
            boolean selectable = mCalendarView.isSelectable(date);
            boolean selected = mCalendarView.isSelected(key);

            if (selected) {
                mCellPaint.setColor(SELECTED_COLOR);
                canvas.drawRect(left + 1, cellTop + 1, left + cellWidth - 1, cellTop + mRowHeight - 1, mCellPaint);
            }

            int textColor;
            if (selected) {
                textColor = Color.WHITE;
            } else if (!selectable) {
                textColor = Color.LTGRAY;
            } else if (key == todayKey) {
                textColor = SELECTED_COLOR;
            } else {
                textColor = Color.DKGRAY;
            }
            mDayPaint.setColor(textColor);
            mDayPaint.setTypeface(key == todayKey ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            drawCentered(canvas, String.valueOf(day), left + cellWidth / 2f, cellTop + mRowHeight * 0.35f, mDayPaint);

            CalendarPickerView.DayText dayText = mCalendarView.getDayText(key);
            if (dayText != null && selectable) {
                if (dayText.text != null && dayText.text.length() > 0) {
                    mLabelPaint.setColor(selected ? Color.WHITE : (dayText.check ? CHECK_COLOR : Color.GRAY));
                    mLabelPaint.setTypeface(dayText.check ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                    drawCentered(canvas, dayText.text, left + cellWidth / 2f, cellTop + mRowHeight * 0.75f, mLabelPaint);
                }
                if (dayText.marker) {
                    // A small corner triangle marks a day with a comment.
                    float size = dp(8);
                    mMarkerPath.reset();
                    mMarkerPath.moveTo(left + cellWidth - 1 - size, cellTop + 1);
                    mMarkerPath.lineTo(left + cellWidth - 1, cellTop + 1);
                    mMarkerPath.lineTo(left + cellWidth - 1, cellTop + 1 + size);
                    mMarkerPath.close();
                    mCellPaint.setColor(MARKER_COLOR);
                    canvas.drawPath(mMarkerPath, mCellPaint);
                }
            }
        }
    }

    private void drawCentered(Canvas canvas, String text, float x, float y, Paint paint) {
        canvas.drawText(text, x, y - (paint.ascent() + paint.descent()) / 2f, paint);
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
