package com.caldanix.fieldservice;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.caldanix.fieldservice.ui.SpinnerButton;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Dialog for picking a date and a time of day. OK hands the chosen date to the listener.
 */
public class SetTimeDialog extends DialogFragment {

	
	/**
	 * The date which should be displayed in this dialog
	 */
	private Date date;
	/**
	 * Button to change the date via a date dialog
	 */
	private SpinnerButton btnDate;
	/**
	 * Button to change the time via a time dialog
	 */
	private SpinnerButton btnTime;
	
	private SetTimeDialogListener listener;
	
	/**
	 * Listener for the time dialog
	 */
    private final TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        	
        	// Only the hour and minute change. The day and seconds of the current date are kept.
        	final Calendar tmp = GregorianCalendar.getInstance();
        	tmp.setTime(date);
        	tmp.set(Calendar.HOUR_OF_DAY, hourOfDay);
        	tmp.set(Calendar.MINUTE, minute);
        	date = tmp.getTime();
        	
        	// Both buttons are refreshed, since either value may have been shown before this
        	// change.
        	btnDate.setText(DateFormat.getDateInstance(DateFormat.LONG).format(date));
        	btnTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(date));
        }
    };

	/**
	 * Listener for the date dialog
	 */
    private final DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
    	@Override
    	public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
    		
        	// Only the day changes and the time of day is kept. monthOfYear is zero-based, like
        	// Calendar.MONTH.
        	final Calendar tmp = GregorianCalendar.getInstance();
        	tmp.setTime(date);
        	tmp.set(Calendar.YEAR, year);
        	tmp.set(Calendar.MONTH, monthOfYear);
        	tmp.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        	date = tmp.getTime();
        	
        	btnDate.setText(DateFormat.getDateInstance(DateFormat.LONG).format(date));
        	btnTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(date));
    	}
    };
	
	/**
	 * Use this to set the date which will be displayed
	 * @param date Date which will be displayed in this dialog
	 */
	public void setDate(Date date){
		this.date = date;
	}
	
	/**
	 * Use this to set the listener which will be fired when a time has been set in this dialog
	 * @param listener 
	 */
	public void setTimeChangedListener(SetTimeDialogListener listener){
		this.listener = listener;
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		
		View view = inflater.inflate(R.layout.set_time, container);
		
		// A saved date replaces the one from setDate, because setDate is not called again after
		// recreation.
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey("Date"))
			{
				date = new Date(savedInstanceState.getLong("Date"));
			}
		}
		
		// Falls back to the current moment when no date was given.
		if (date == null)
		{
			date = new Date();
		}
		
		// inflate buttons.
		btnDate = (SpinnerButton) view.findViewById(R.id.btnDate);
		btnDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Calendar tempCal = GregorianCalendar.getInstance();
				tempCal.setTime(date);
				
				// Calendar.MONTH is zero-based and is passed on unchanged, matching onDateSet.
				DatePickerDialog dpd = DatePickerDialog.newInstance(mDateSetListener, tempCal.get(Calendar.YEAR), tempCal.get(Calendar.MONTH), tempCal.get(Calendar.DAY_OF_MONTH), false, false);
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// The preference being true makes Sunday the first day of the week.
				int iFirstDayOfWeek = prefs.getBoolean("checkFirstDayOfWeek", false) ? Calendar.SUNDAY : Calendar.MONDAY;
				
				dpd.setFirstDayOfWeek(iFirstDayOfWeek);
				// Dates outside these years cannot be picked.
				dpd.setYearRange(1985, 2100);

				dpd.show(getActivity().getSupportFragmentManager(), "datepicker");
			}
		});
		btnTime = (SpinnerButton) view.findViewById(R.id.btnTime);
		btnTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Calendar tempCal = GregorianCalendar.getInstance();
				tempCal.setTime(date);
				
				// Uses the device's 12- or 24-hour setting.
				TimePickerDialog tpd = TimePickerDialog.newInstance(mTimeSetListener, tempCal.get(Calendar.HOUR_OF_DAY), tempCal.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(getActivity()));
				tpd.show(getActivity().getSupportFragmentManager(), "timepicker");
			}
		});
		
		// set correct date.
		btnDate.setText(DateFormat.getDateInstance(DateFormat.LONG).format(date));
		btnTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(date));
		
		// set title
		getDialog().setTitle(getString(R.string.dialog_reportday));
		
		view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		view.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener is not kept in the saved state, so after recreation OK only closes
				// the dialog unless setTimeChangedListener is called again.
				if (listener != null)
				{
					listener.onFinishSetTimeDialog(date);
				}
				dismiss();
			}
		});
		
		return view;
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing is stored when no date exists yet. onCreateView then falls back to the current
		// moment.
		if (date != null)
		{
			outState.putLong("Date", date.getTime());
		}
		
		super.onSaveInstanceState(outState);
	}
	/**
	 * Callback that can be used to get the date based on what was input in the dialog
	 */
	public interface SetTimeDialogListener {
        void onFinishSetTimeDialog(Date date);
    }
}
