// Stand-in for the fourmob date-picker library's SimpleMonthAdapter: the list adapter of the day
// picker, one month view per row from January of the first year to December of the last, and its
// CalendarDay value (a year, a zero-based month and a day of the month).
package com.fourmob.datetimepicker.date;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.Calendar;

public class SimpleMonthAdapter extends BaseAdapter implements SimpleMonthView.OnDayClickListener {

    private final Context mContext;
    private final DatePickerDialog mController;

    public SimpleMonthAdapter(Context context, DatePickerDialog controller) {
        mContext = context;
        mController = controller;
    }

    @Override
    public int getCount() {
        return (mController.getMaxYear() - mController.getMinYear() + 1) * 12;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /** The list position that shows the given month. */
    public int getPosition(int year, int month) {
        return (year - mController.getMinYear()) * 12 + month;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SimpleMonthView view;
        if (convertView instanceof SimpleMonthView) {
            view = (SimpleMonthView) convertView;
        } else {
            view = new SimpleMonthView(mContext);
            view.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            view.setClickable(true);
            view.setOnDayClickListener(this);
        }
        int year = mController.getMinYear() + position / 12;
        int month = position % 12;
        CalendarDay selected = mController.getSelectedDay();
        int selectedDay = (selected.year == year && selected.month == month) ? selected.day : -1;
        view.setMonthParams(year, month, selectedDay, mController.getFirstDayOfWeek());
        view.invalidate();
        return view;
    }

    @Override
    public void onDayClick(SimpleMonthView view, CalendarDay day) {
        if (day != null) {
            mController.tryVibrate();
            mController.onDayOfMonthSelected(day.year, day.month, day.day);
        }
    }

    public static class CalendarDay {
        public int year;
        public int month;
        public int day;

        public CalendarDay(Calendar calendar) {
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }

        public CalendarDay(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }
    }
}
