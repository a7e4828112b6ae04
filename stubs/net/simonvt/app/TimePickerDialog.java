// Stand-in for the simonvt TimePickerDialog backport: an alert dialog holding a TimePicker, with a
// title and button labels given as string resources; its positive button hands the picked hour of
// the day and minute to the caller's OnTimeSetListener.
package net.simonvt.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import net.simonvt.widget.TimePicker;

public class TimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute);
    }

    private static final String HOUR = "hour";
    private static final String MINUTE = "minute";

    private final TimePicker mTimePicker;
    private final OnTimeSetListener mCallback;

    /** 12- or 24-hour view follows the device setting. */
    public TimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute,
                            int titleRes, int positiveRes, int negativeRes) {
        this(context, callBack, hourOfDay, minute, titleRes, positiveRes, negativeRes,
                android.text.format.DateFormat.is24HourFormat(context));
    }

    public TimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute,
                            int titleRes, int positiveRes, int negativeRes, boolean is24HourView) {
        super(context);
        mCallback = callBack;
        setTitle(titleRes);
        setButton(BUTTON_POSITIVE, context.getText(positiveRes), this);
        setButton(BUTTON_NEGATIVE, context.getText(negativeRes), (DialogInterface.OnClickListener) null);

        mTimePicker = newTimePicker(context, hourOfDay, minute, is24HourView);
        setView(mTimePicker);
    }

    /** A TimePicker showing the given time, for this dialog and TimePickerDialogComment. */
    static TimePicker newTimePicker(Context context, int hourOfDay, int minute, boolean is24HourView) {
        TimePicker timePicker = new TimePicker(context);
        timePicker.setIs24HourView(is24HourView);
        timePicker.setCurrentHour(hourOfDay);
        timePicker.setCurrentMinute(minute);
        return timePicker;
    }

    public TimePicker getTimePicker() {
        return mTimePicker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && mCallback != null) {
            mTimePicker.clearFocus();
            mCallback.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
        }
    }

    /**
     * Only the hour and minute are saved, and restoring leaves the 12- or 24-hour view as it was
     * built; the platform TimePickerDialog also saves the 24-hour flag and restores it.
     */
    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt(HOUR, mTimePicker.getCurrentHour());
        state.putInt(MINUTE, mTimePicker.getCurrentMinute());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mTimePicker.setCurrentHour(savedInstanceState.getInt(HOUR));
        mTimePicker.setCurrentMinute(savedInstanceState.getInt(MINUTE));
    }
}
