// Stand-in for the fourmob date-picker library's YearPickerView: the scrolling list of years of
// the date picker dialog; a tap on a year selects it in the dialog.
package com.fourmob.datetimepicker.date;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class YearPickerView extends ListView implements AdapterView.OnItemClickListener,
        DatePickerDialog.OnDateChangedListener {

    private final DatePickerDialog mController;
    private final YearAdapter mAdapter;
    private final int mItemHeight;

    public YearPickerView(Context context, DatePickerDialog controller) {
        super(context);
        mController = controller;
        mController.registerOnDateChangedListener(this);
        mItemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56,
                getResources().getDisplayMetrics());
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setVerticalFadingEdgeEnabled(true);
        setDividerHeight(0);
        mAdapter = new YearAdapter();
        setAdapter(mAdapter);
        setOnItemClickListener(this);
        onDateChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mController.tryVibrate();
        mController.onYearSelected(mController.getMinYear() + position);
    }

    @Override
    public void onDateChanged() {
        // Only the rows are refreshed here; the library's view also recentres the list on the
        // selected year when the date changes, which in this stub needs a separate call to
        // scrollToSelectedYear.
        mAdapter.notifyDataSetChanged();
    }

    /** Scrolls so that the selected year is in the middle of the list. */
    public void scrollToSelectedYear() {
        final int position = mController.getSelectedDay().year - mController.getMinYear();
        post(new Runnable() {
            @Override
            public void run() {
                setSelectionFromTop(position, Math.max(0, getHeight() / 2 - mItemHeight / 2));
            }
        });
    }

    private class YearAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mController.getMaxYear() - mController.getMinYear() + 1;
        }

        @Override
        public Object getItem(int position) {
            return mController.getMinYear() + position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextViewWithCircularIndicator view;
            if (convertView instanceof TextViewWithCircularIndicator) {
                view = (TextViewWithCircularIndicator) convertView;
            } else {
                view = new TextViewWithCircularIndicator(getContext());
                view.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, mItemHeight));
                view.setGravity(Gravity.CENTER);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            }
            int year = mController.getMinYear() + position;
            view.setText(String.valueOf(year));
            view.drawIndicator(year == mController.getSelectedDay().year);
            view.invalidate();
            return view;
        }
    }
}
