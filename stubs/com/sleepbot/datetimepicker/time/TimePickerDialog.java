// Stand-in for the sleepbot time-picker library's TimePickerDialog: an androidx DialogFragment with
// a header showing the time (tap the hours or the minutes to pick them, AM/PM in 12-hour mode) and a
// RadialPickerLayout clock face; Done hands the picked hour of the day and minute to the caller's
// OnTimeSetListener.
package com.sleepbot.datetimepicker.time;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.DateFormatSymbols;

/**
 * This stub builds its views in code and handles no key presses. The library's TimePickerDialog
 * inflates its own layout and also lets the time be typed on a keyboard.
 */
public class TimePickerDialog extends DialogFragment implements RadialPickerLayout.OnValueSelectedListener {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    private static final String KEY_HOUR_OF_DAY = "hour_of_day";
    private static final String KEY_MINUTE = "minute";
    private static final String KEY_IS_24_HOUR_VIEW = "is_24_hour_view";
    private static final String KEY_CURRENT_ITEM_SHOWING = "current_item_showing";

    private OnTimeSetListener mCallback;
    private int mInitialHourOfDay;
    private int mInitialMinute;
    private boolean mIs24HourMode;
    private int mCurrentItemShowing = RadialPickerLayout.HOUR_INDEX;

    private RadialPickerLayout mTimePicker;
    private TextView mHourView;
    private TextView mMinuteView;
    private TextView mAmView;
    private TextView mPmView;

    public TimePickerDialog() {
    }

    public static TimePickerDialog newInstance(OnTimeSetListener callback, int hourOfDay, int minute,
                                               boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.initialize(callback, hourOfDay, minute, is24HourMode);
        return dialog;
    }

    private void initialize(OnTimeSetListener callback, int hourOfDay, int minute, boolean is24HourMode) {
        mCallback = callback;
        mInitialHourOfDay = hourOfDay;
        mInitialMinute = minute;
        mIs24HourMode = is24HourMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());
        if (savedInstanceState != null) {
            mInitialHourOfDay = savedInstanceState.getInt(KEY_HOUR_OF_DAY);
            mInitialMinute = savedInstanceState.getInt(KEY_MINUTE);
            mIs24HourMode = savedInstanceState.getBoolean(KEY_IS_24_HOUR_VIEW);
            mCurrentItemShowing = savedInstanceState.getInt(KEY_CURRENT_ITEM_SHOWING);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mTimePicker != null) {
            outState.putInt(KEY_HOUR_OF_DAY, mTimePicker.getHours());
            outState.putInt(KEY_MINUTE, mTimePicker.getMinutes());
            outState.putInt(KEY_CURRENT_ITEM_SHOWING, mTimePicker.getCurrentItemShowing());
        } else {
            outState.putInt(KEY_HOUR_OF_DAY, mInitialHourOfDay);
            outState.putInt(KEY_MINUTE, mInitialMinute);
            outState.putInt(KEY_CURRENT_ITEM_SHOWING, mCurrentItemShowing);
        }
        outState.putBoolean(KEY_IS_24_HOUR_VIEW, mIs24HourMode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        // Header: hours : minutes, and AM / PM in 12-hour mode.
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER);
        header.setBackgroundColor(RadialPickerLayout.ACCENT_COLOR);
        header.setPadding(0, dp(12), 0, dp(12));
        mHourView = headerText(context, 48);
        TextView separator = headerText(context, 48);
        separator.setText(":");
        mMinuteView = headerText(context, 48);
        header.addView(mHourView);
        header.addView(separator);
        header.addView(mMinuteView);
        mHourView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentItemShowing(RadialPickerLayout.HOUR_INDEX);
            }
        });
        mMinuteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentItemShowing(RadialPickerLayout.MINUTE_INDEX);
            }
        });
        if (!mIs24HourMode) {
            String[] amPm = new DateFormatSymbols().getAmPmStrings();
            LinearLayout amPmColumn = new LinearLayout(context);
            amPmColumn.setOrientation(LinearLayout.VERTICAL);
            amPmColumn.setPadding(dp(12), 0, 0, 0);
            mAmView = headerText(context, 16);
            mAmView.setText(amPm[0]);
            mPmView = headerText(context, 16);
            mPmView.setText(amPm[1]);
            mAmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTimePicker.setAmOrPm(RadialPickerLayout.AM);
                    updateDisplay();
                }
            });
            mPmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTimePicker.setAmOrPm(RadialPickerLayout.PM);
                    updateDisplay();
                }
            });
            amPmColumn.addView(mAmView);
            amPmColumn.addView(mPmView);
            header.addView(amPmColumn);
        }
        root.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Clock face.
        mTimePicker = new RadialPickerLayout(context);
        mTimePicker.initialize(context, mInitialHourOfDay, mInitialMinute, mIs24HourMode);
        mTimePicker.setOnValueSelectedListener(this);
        mTimePicker.setCurrentItemShowing(mCurrentItemShowing);
        LinearLayout.LayoutParams pickerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pickerParams.setMargins(dp(8), dp(8), dp(8), dp(8));
        root.addView(mTimePicker, pickerParams);

        // Buttons.
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button done = new Button(context);
        done.setText(android.R.string.ok);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onTimeSet(mTimePicker, mTimePicker.getHours(), mTimePicker.getMinutes());
                }
                dismiss();
            }
        });
        buttons.addView(cancel);
        buttons.addView(done);
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        updateDisplay();
        setCurrentItemShowing(mCurrentItemShowing);
        return root;
    }

    @Override
    public void onDestroyView() {
        if (mTimePicker != null) {
            mInitialHourOfDay = mTimePicker.getHours();
            mInitialMinute = mTimePicker.getMinutes();
            mCurrentItemShowing = mTimePicker.getCurrentItemShowing();
        }
        mTimePicker = null;
        super.onDestroyView();
    }

    @Override
    public void onValueSelected(int pickerIndex, int newValue, boolean autoAdvance) {
        updateDisplay();
        if (pickerIndex == RadialPickerLayout.HOUR_INDEX && autoAdvance) {
            setCurrentItemShowing(RadialPickerLayout.MINUTE_INDEX);
        }
    }

    private void setCurrentItemShowing(int index) {
        mCurrentItemShowing = index;
        if (mTimePicker == null) {
            return;
        }
        mTimePicker.setCurrentItemShowing(index);
        mHourView.setAlpha(index == RadialPickerLayout.HOUR_INDEX ? 1f : 0.6f);
        mMinuteView.setAlpha(index == RadialPickerLayout.MINUTE_INDEX ? 1f : 0.6f);
    }

    private void updateDisplay() {
        if (mTimePicker == null) {
            return;
        }
        int hour = mTimePicker.getHours();
        if (mIs24HourMode) {
            mHourView.setText(String.format("%02d", hour));
        } else {
            int shown = hour % 12;
            mHourView.setText(String.valueOf(shown == 0 ? 12 : shown));
            boolean pm = mTimePicker.getIsCurrentlyAmOrPm() == RadialPickerLayout.PM;
            mAmView.setAlpha(pm ? 0.6f : 1f);
            mPmView.setAlpha(pm ? 1f : 0.6f);
        }
        mMinuteView.setText(String.format("%02d", mTimePicker.getMinutes()));
    }

    private TextView headerText(Context context, int textSizeSp) {
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        return text;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
