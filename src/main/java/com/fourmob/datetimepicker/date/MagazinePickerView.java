/*
 * Extends the month grid so that, from year 2016 on, each month label gets a second line with an
 * issue number and a "wp" or "g" suffix, with smaller text and a two-line centring offset. When
 * the selected date moves to another year, onDateChanged rebuilds all twelve labels and requests a
 * new layout.
 */
package com.fourmob.datetimepicker.date;

import android.content.Context;
import android.util.TypedValue;

import com.fourmob.datetimepicker.R$string;

import java.util.Calendar;

public class MagazinePickerView extends MonthPickerView {

    public MagazinePickerView(Context context, DatePickerController controller) {
        super(context, controller);
    }

    @Override
    public void onDateChanged() {
        // The year from before the parent's update is kept so that a change of year can be
        // detected.
        int year = mYear;
        super.onDateChanged();
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, mSelectedMonth);
        cal.set(Calendar.YEAR, mYear);

        if (mYear != year) {
            mLines = mYear >= 2016 ? 2 : 1;
            for (int i=0; i<12; i++) {
                months[i].setText(getMonthText(cal, i));
                months[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, mYear >= 2016 ? 15 : 20);
                months[i].invalidate();
            }

            requestLayout();
        }
    }

    @Override
    protected String getMonthText(Calendar cal, int month) {
        if (mYear >= 2018) {
            // From 2018 on, four months share one issue: month 5 gives issue 5 / 4 + 1 = 2, and 5
            // % 4 = 1 picks the "wp" suffix.
            String issue = String.format(getContext().getString(R$string.issueNumber, (month / 4) + 1));
            if (month % 4 == 0 || month % 4 == 1) {
                return String.format("%s\nwp %s", super.getMonthText(cal, month), issue);
            } else {
                return String.format("%s\ng %s", super.getMonthText(cal, month), issue);
            }
        }

        if (mYear >= 2016) {
            // Before 2018, pairs of months share an issue: month 3 gives issue 2 and, being odd,
            // the "g" suffix.
            String issue = String.format(getContext().getString(R$string.issueNumber, (month / 2) + 1));
            if (month % 2 == 0) {
                return String.format("%s\nwp %s", super.getMonthText(cal, month), issue);
            } else {
                return String.format("%s\ng %s", super.getMonthText(cal, month), issue);
            }
        }

        return super.getMonthText(cal, month);
    }
}
