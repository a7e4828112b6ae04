// Stand-in for the simonvt TimePicker backport: an hour wheel, a minute wheel and, in 12-hour view,
// an AM/PM wheel, from which the time dialogs read the picked hour of the day and minute.
package net.simonvt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;

public class TimePicker extends LinearLayout {

    private static final String[] TWO_DIGITS = new String[60];

    static {
        for (int i = 0; i < TWO_DIGITS.length; i++) {
            TWO_DIGITS[i] = String.format("%02d", i);
        }
    }

    private final NumberPicker mHourPicker;
    private final NumberPicker mMinutePicker;
    private final NumberPicker mAmPmPicker;
    private boolean mIs24HourView;
    private int mHour;
    private int mMinute;

    public TimePicker(Context context) {
        this(context, null);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        mHourPicker = new NumberPicker(context);
        mHourPicker.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
                if (mIs24HourView) {
                    mHour = newVal;
                } else {
                    // Scrolling the hour wheel between 11 and 12 keeps the AM/PM half. For
                    // example, with mHour 11 (11 AM), newVal 12 gives 12 % 12 + 0 = 0, which is 12
                    // AM. The platform TimePicker flips AM/PM on that step and would give 12 PM.
                    mHour = (newVal % 12) + (mHour >= 12 ? 12 : 0);
                }
            }
        });

        TextView divider = new TextView(context);
        divider.setText(":");
        divider.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        divider.setGravity(Gravity.CENTER);

        mMinutePicker = new NumberPicker(context);
        mMinutePicker.setMinValue(0);
        mMinutePicker.setMaxValue(59);
        mMinutePicker.setDisplayedValues(TWO_DIGITS);
        mMinutePicker.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
                // Wrapping the minute wheel from 59 to 0 leaves mHour unchanged in this stub,
                // while the platform TimePicker moves the hour on by one.
                mMinute = newVal;
            }
        });

        mAmPmPicker = new NumberPicker(context);
        mAmPmPicker.setMinValue(0);
        mAmPmPicker.setMaxValue(1);
        mAmPmPicker.setDisplayedValues(new DateFormatSymbols().getAmPmStrings());
        mAmPmPicker.setWrapSelectorWheel(false);
        mAmPmPicker.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
                mHour = (mHour % 12) + (newVal == 1 ? 12 : 0);
            }
        });

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(mHourPicker, params);
        addView(divider, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mMinutePicker, new LayoutParams(params));
        addView(mAmPmPicker, new LayoutParams(params));

        setIs24HourView(android.text.format.DateFormat.is24HourFormat(context));
    }

    /** true shows hours 0-23, false hours 1-12 with an AM/PM wheel. */
    public void setIs24HourView(boolean is24HourView) {
        mIs24HourView = is24HourView;
        // The displayed values are dropped before the range changes, so the platform wheel never
        // holds fewer labels than values.
        mHourPicker.setDisplayedValues(null);
        if (is24HourView) {
            mHourPicker.setMinValue(0);
            mHourPicker.setMaxValue(23);
            String[] hours = new String[24];
            System.arraycopy(TWO_DIGITS, 0, hours, 0, 24);
            mHourPicker.setDisplayedValues(hours);
            mAmPmPicker.setVisibility(GONE);
        } else {
            mHourPicker.setMinValue(1);
            mHourPicker.setMaxValue(12);
            mAmPmPicker.setVisibility(VISIBLE);
        }
        updatePickers();
    }

    /** Sets the hour of the day, 0-23. */
    public void setCurrentHour(int currentHour) {
        mHour = ((currentHour % 24) + 24) % 24;
        updatePickers();
    }

    /** The picked hour of the day, 0-23. */
    public int getCurrentHour() {
        return mHour;
    }

    public void setCurrentMinute(int currentMinute) {
        mMinute = ((currentMinute % 60) + 60) % 60;
        updatePickers();
    }

    public int getCurrentMinute() {
        return mMinute;
    }

    private void updatePickers() {
        if (mIs24HourView) {
            mHourPicker.setValue(mHour);
        } else {
            int hour = mHour % 12;
            mHourPicker.setValue(hour == 0 ? 12 : hour);
            mAmPmPicker.setValue(mHour >= 12 ? 1 : 0);
        }
        mMinutePicker.setValue(mMinute);
    }
}
