/*
 * Shows the twelve months as a three-by-four grid of labels with circular indicators, and reports
 * a tapped month to the date picker controller as day 1 of that month. The constructor registers
 * with the controller, builds labels from the current date, then takes the controller's month and
 * year through onDateChanged and marks that month. onLayout splits the padded area into equal
 * cells and pads each label's top to centre its text, using mLines for labels that span several
 * lines.
 */
package com.fourmob.datetimepicker.date;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.fourmob.datetimepicker.R$color;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MonthPickerView extends ViewGroup implements DatePickerDialog.OnDateChangedListener, View.OnClickListener
{
    TextViewWithCircularIndicator months[];
    /**
     * "LLL" gives the stand-alone abbreviated month name, which getMonthText upper-cases.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("LLL");
    protected int mSelectedMonth;
    protected final DatePickerController mController;
    protected int mYear;

    /**
     * Number of text lines per label; onLayout multiplies half the text size by it when centring.
     */
    protected int mLines = 1;

    public MonthPickerView(Context context, DatePickerController datePickerController)
    {
        super(context);
        this.mController = datePickerController;
        mController.registerOnDateChangedListener(this);
        setLayoutParams(new ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        months = new TextViewWithCircularIndicator[12];

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);

        mSelectedMonth = cal.get(Calendar.MONTH);
        mYear = cal.get(Calendar.YEAR);

        final int textColor = context.getResources().getColor(
                R$color.date_picker_text_normal);

        for (int i=0; i<12; i++) {
            months[i] = new TextViewWithCircularIndicator(context);
            months[i].setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Labels start from the device's current date; onDateChanged below then takes the
            // controller's date.
            months[i].setText(getMonthText(cal, i));
            months[i].setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            months[i].setTypeface(Typeface.SANS_SERIF);
            months[i].setTextColor(textColor);
            months[i].setOnClickListener(this);
            months[i].setLineSpacing(0, 0.95f);
            months[i].setIncludeFontPadding(false);
            months[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, mYear >= 2016 ? 15 : 20);

            addView(months[i]);
        }

        onDateChanged();
        months[mSelectedMonth].drawIndicator(true);
    }

    protected String getMonthText(Calendar cal, int month) {
        // This changes the caller's calendar; callers set the day to 1 first, so that, for
        // example, 31 January moved to February cannot roll over into March.
        cal.set(Calendar.MONTH, month);

        return dateFormat.format(cal.getTime()).toUpperCase();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int count = getChildCount();
        final int paddingStart = getPaddingLeft();
        final int paddingEnd = right - left - getPaddingRight();
        int childTop = getPaddingTop();
        int childBottom = bottom - top - getPaddingBottom();

        // Four rows by three columns: with 300 px of inner width and 400 px of inner height, hStep
        // and vStep are both 100.
        int vStep = (childBottom - childTop) / 4;
        int hStep = (paddingEnd - paddingStart) / 3;

        int childStart = paddingStart;

        for (int i=0; i<count; i++)
        {
            final View child = getChildAt(i);

            // Every third child starts a new row: at i = 3 the top moves down one step and the
            // start goes back to the left padding.
            if (i > 0 && i % 3 == 0) {
                childTop += vStep;
            }

            if (i > 0 && i % 3 == 0) {
                childStart = paddingStart;
            }

            int textVerticalPosition = vStep / 2;
            // The top padding moves the text toward the middle of the cell: with vStep 100, a text
            // size of 30 px and two lines, the padding is 50 - 15 * 2 = 20.
            child.setPadding(0, (int)(textVerticalPosition - (months[i].getTextSize() / 2f * mLines) ), 0, 0);

            child.layout(childStart, childTop, childStart + hStep, childTop + vStep);
            childStart += hStep;
        }
    }

    @Override
    public void onDateChanged()
    {
        // Month and year are both read from the controller's selected day.
        mSelectedMonth = mController.getSelectedDay().month;
        mYear = mController.getSelectedDay().year;
    }

    @Override
    public void onClick(View v) {
        int oldSelection = mSelectedMonth;

        // Finds the index of the tapped label; a view that is not one of the twelve leaves the
        // selection unchanged.
        if (v == months[0]) {
            mSelectedMonth = 0;
        } else if (v == months[1]) {
            mSelectedMonth = 1;
        } else if (v == months[2]) {
            mSelectedMonth = 2;
        } else if (v == months[3]) {
            mSelectedMonth = 3;
        } else if (v == months[4]) {
            mSelectedMonth = 4;
        } else if (v == months[5]) {
            mSelectedMonth = 5;
        } else if (v == months[6]) {
            mSelectedMonth = 6;
        } else if (v == months[7]) {
            mSelectedMonth = 7;
        } else if (v == months[8]) {
            mSelectedMonth = 8;
        } else if (v == months[9]) {
            mSelectedMonth = 9;
        } else if (v == months[10]) {
            mSelectedMonth = 10;
        } else if (v == months[11]) {
            mSelectedMonth = 11;
        }

        // The old indicator is cleared before the new one is drawn, so tapping the month that is
        // already selected leaves its indicator drawn.
        months[oldSelection].drawIndicator(false);
        months[oldSelection].invalidate();
        months[mSelectedMonth].drawIndicator(true);
        months[mSelectedMonth].invalidate();

        if(mController != null) {
            // The choice is reported as day 1 of the chosen month in the current year.
            mController.onDayOfMonthSelected(mYear, mSelectedMonth, 1);
        }
    }
}
