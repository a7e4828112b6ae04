// Stand-in for the times-square library's CalendarPickerView (the app's fork with day labels, check
// marks, a first day of the week and newest-first order): a scrolling list of months between two
// dates in which the user taps a day to select it (SINGLE) or taps two days to select the days
// between them (RANGE); each day can carry a short label and a comment marker set from any thread
// and shown on updateText().
package com.squareup.timessquare;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class CalendarPickerView extends ListView {

    public enum SelectionMode {
        /** One day at a time. */
        SINGLE,
        /** A first tap selects one day, a second tap every day from the first to that one. */
        RANGE
    }

    public interface OnDateSelectedListener {
        void onDateSelected(Date date);

        void onDateLongClicked(Date date);
    }

    /** The label shown under a day, with its comment marker or as a check mark. */
    static final class DayText {
        final String text;
        final boolean marker;
        final boolean check;

        DayText(String text, boolean marker, boolean check) {
            this.text = text;
            this.marker = marker;
            this.check = check;
        }
    }

    public class FluentInitializer {
        /** Sets the selection mode; the selection is cleared. */
        public FluentInitializer inMode(SelectionMode mode) {
            mSelectionMode = mode == null ? SelectionMode.SINGLE : mode;
            mSelected.clear();
            invalidateViews();
            return this;
        }

        /** Selects the given day and scrolls to its month. */
        public FluentInitializer withSelectedDate(Date selectedDate) {
            if (selectedDate != null && selectDate(selectedDate)) {
                scrollToDate(selectedDate);
            }
            return this;
        }
    }

    /** Days with a label, keyed by dayKey(); written from worker threads, read when drawing. */
    private final Map<Integer, DayText> mDayTexts = new ConcurrentHashMap<Integer, DayText>();
    /** Selected days in date order, keyed by dayKey(). */
    private final TreeMap<Integer, Date> mSelected = new TreeMap<Integer, Date>();
    /** The months shown, each as {year, zero-based month}, in list order. */
    private final List<int[]> mMonths = new ArrayList<int[]>();
    private final MonthAdapter mAdapter;

    private Date mMinDay;
    private Date mMaxDate;
    private SelectionMode mSelectionMode = SelectionMode.SINGLE;
    private int mFirstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
    private boolean mReverseOrder;
    private OnDateSelectedListener mListener;

    public CalendarPickerView(Context context) {
        this(context, null);
    }

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAdapter = new MonthAdapter();
        setDivider(null);
        setDividerHeight(0);
        setSelector(new ColorDrawable(Color.TRANSPARENT));
        setCacheColorHint(Color.TRANSPARENT);
        setAdapter(mAdapter);
    }

    /**
     * Shows the months from minDate's to the one holding the last day before maxDate; days from
     * minDate's day up to, not including, maxDate can be selected. The selection is cleared.
     */
    public FluentInitializer init(Date minDate, Date maxDate) {
        if (minDate == null || maxDate == null) {
            throw new IllegalArgumentException("minDate and maxDate must be non-null");
        }
        if (!minDate.before(maxDate)) {
            throw new IllegalArgumentException("minDate must be before maxDate");
        }
        mMinDay = dayStart(minDate);
        mMaxDate = new Date(maxDate.getTime());
        mSelected.clear();
        mSelectionMode = SelectionMode.SINGLE;
        buildMonths();

        Date today = new Date();
        if (isSelectable(dayStart(today))) {
            scrollToDate(today);
        } else {
            setSelection(0);
        }
        return new FluentInitializer();
    }

    private void buildMonths() {
        mMonths.clear();
        if (mMinDay != null && mMaxDate != null) {
            Calendar month = Calendar.getInstance();
            month.setTime(mMinDay);
            month.set(Calendar.DAY_OF_MONTH, 1);
            Calendar last = Calendar.getInstance();
            last.setTimeInMillis(mMaxDate.getTime() - 1);
            int lastIndex = last.get(Calendar.YEAR) * 12 + last.get(Calendar.MONTH);
            while (month.get(Calendar.YEAR) * 12 + month.get(Calendar.MONTH) <= lastIndex) {
                int[] entry = {month.get(Calendar.YEAR), month.get(Calendar.MONTH)};
                if (mReverseOrder) {
                    mMonths.add(0, entry);
                } else {
                    mMonths.add(entry);
                }
                month.add(Calendar.MONTH, 1);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /** Lists the months newest first; call it before init(). */
    public void reveseOrder() {
        if (!mReverseOrder) {
            mReverseOrder = true;
            buildMonths();
        }
    }

    /** The first day of each week row, Calendar.SUNDAY to Calendar.SATURDAY. */
    public void setFirstDayOfWeek(int firstDayOfWeek) {
        if (firstDayOfWeek < Calendar.SUNDAY || firstDayOfWeek > Calendar.SATURDAY) {
            throw new IllegalArgumentException("firstDayOfWeek must be between Calendar.SUNDAY and Calendar.SATURDAY");
        }
        mFirstDayOfWeek = firstDayOfWeek;
        mAdapter.notifyDataSetChanged();
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        mListener = listener;
    }

    public SelectionMode getSelectionMode() {
        return mSelectionMode;
    }

    /** Changes how further taps select; the days selected now stay selected. */
    public void setSelectionMode(SelectionMode selectionMode) {
        mSelectionMode = selectionMode == null ? SelectionMode.SINGLE : selectionMode;
        invalidateViews();
    }

    /** Selects the day as a tap would in the current mode, without telling the listener. */
    public boolean selectDate(Date date) {
        if (date == null) {
            return false;
        }
        Date day = dayStart(date);
        if (!isSelectable(day)) {
            return false;
        }
        applySelection(day);
        invalidateViews();
        return true;
    }

    /** The earliest selected day, or null. */
    public Date getSelectedDate() {
        return mSelected.isEmpty() ? null : new Date(mSelected.firstEntry().getValue().getTime());
    }

    /** The selected days in date order. */
    public List<Date> getSelectedDates() {
        List<Date> dates = new ArrayList<Date>(mSelected.size());
        for (Date date : mSelected.values()) {
            dates.add(new Date(date.getTime()));
        }
        return dates;
    }

    public int getSelectionSize() {
        return mSelected.size();
    }

    /**
     * Sets the label shown under the day; marker adds the comment marker. An empty text without
     * marker removes the label. Safe from any thread; it shows after updateText().
     */
    public void setTextOnDate(Date date, String text, boolean marker) {
        if (date == null) {
            return;
        }
        int key = dayKey(date);
        if ((text == null || text.length() == 0) && !marker) {
            mDayTexts.remove(key);
        } else {
            mDayTexts.put(key, new DayText(text == null ? "" : text, marker, false));
        }
    }

    /**
     * Shows the text (a check mark) under the day in the check colour when checked, or removes a
     * check shown there when not. Safe from any thread; it shows after updateText().
     */
    public void setCheckOnDate(Date date, String checkText, boolean checked) {
        if (date == null) {
            return;
        }
        int key = dayKey(date);
        if (checked) {
            mDayTexts.put(key, new DayText(checkText == null ? "" : checkText, false, true));
        } else {
            DayText old = mDayTexts.get(key);
            if (old != null && old.check) {
                mDayTexts.remove(key);
            }
        }
    }

    /** Redraws the months on screen with the labels set so far; call it on the UI thread. */
    public void updateText() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).invalidate();
        }
    }

    // ---- used by MonthView ----

    DayText getDayText(int key) {
        return mDayTexts.get(key);
    }

    boolean isSelected(int key) {
        return mSelected.containsKey(key);
    }

    boolean isSelectable(Date day) {
        return mMinDay != null && !day.before(mMinDay) && day.before(mMaxDate);
    }

    void onDayTapped(Date day) {
        applySelection(day);
        invalidateViews();
        if (mListener != null) {
            mListener.onDateSelected(new Date(day.getTime()));
        }
    }

    void onDayLongPressed(Date day) {
        if (mSelectionMode == SelectionMode.SINGLE) {
            applySelection(day);
            invalidateViews();
        }
        if (mListener != null) {
            mListener.onDateLongClicked(new Date(day.getTime()));
        }
    }

    private void applySelection(Date day) {
        int key = dayKey(day);
        if (mSelectionMode == SelectionMode.RANGE && mSelected.size() == 1 && !mSelected.containsKey(key)) {
            Date first = mSelected.firstEntry().getValue();
            Date from = first.before(day) ? first : day;
            Date to = first.before(day) ? day : first;
            Calendar cal = Calendar.getInstance();
            cal.setTime(from);
            while (!cal.getTime().after(to)) {
                Date date = cal.getTime();
                mSelected.put(dayKey(date), date);
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
        } else {
            mSelected.clear();
            mSelected.put(key, day);
        }
    }

    private void scrollToDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        for (int i = 0; i < mMonths.size(); i++) {
            int[] entry = mMonths.get(i);
            if (entry[0] == year && entry[1] == month) {
                final int position = i;
                post(new Runnable() {
                    @Override
                    public void run() {
                        setSelection(position);
                    }
                });
                return;
            }
        }
    }

    static int dayKey(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return dayKey(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    static int dayKey(int year, int month, int day) {
        return year * 10000 + month * 100 + day;
    }

    static Date dayStart(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return dayStart(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    static Date dayStart(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, day);
        return cal.getTime();
    }

    private class MonthAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mMonths.size();
        }

        @Override
        public Object getItem(int position) {
            return mMonths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MonthView view;
            if (convertView instanceof MonthView) {
                view = (MonthView) convertView;
            } else {
                view = new MonthView(getContext(), CalendarPickerView.this);
                view.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            }
            int[] entry = mMonths.get(position);
            view.setMonth(entry[0], entry[1], mFirstDayOfWeek);
            return view;
        }
    }
}
