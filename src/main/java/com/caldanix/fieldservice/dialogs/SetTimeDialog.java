/*
 * A dialog fragment for editing one date-time value: the date button opens a date picker and the
 * time button opens a radial time picker. Each picker's listener rewrites only its own fields of
 * the shared date and refreshes both labels. Set passes the current date to the listener from
 * setTimeChangedListener and closes the dialog; Cancel just closes it. The date comes from
 * setDate, is replaced by saved state on re-creation, or defaults to now, and onSaveInstanceState
 * stores it in milliseconds under "Date". The listener is not saved, so after re-creation it must
 * be set again or Set reports nothing.
 */
package com.caldanix.fieldservice.dialogs;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.ui.SpinnerButton;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class SetTimeDialog extends DialogFragment{

	private SpinnerButton btnTime;
	private SpinnerButton btnDate;
   private  SetTimeDialogListener listener;
   /**
    * This is the single value both pickers edit; it stays null until setDate or onCreateView fills
    * it.
    */
   private Date date;
   
   public interface SetTimeDialogListener {
    	  void onFinishSetTimeDialog(Date inputText); 
   }
  
   public void setDate(Date date) {
	   this.date = date;
   }
   public void setTimeChangedListener(SetTimeDialogListener listener) {
       this.listener = listener;
   }
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	   View view = inflater.inflate(R.layout.settimedlg, container); 
       // Saved state takes priority over a value from setDate, so the user's edits survive
       // re-creation; with neither, the dialog starts at the current time.
       if (savedInstanceState != null && savedInstanceState.containsKey("Date")) {
    	   date = new Date(savedInstanceState.getLong("Date"));
       }
       if (date == null) {
    	   date = new Date();
       }
					
       btnDate = view.findViewById(R.id.btnDate);    	    	
		btnDate.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
	    		final Calendar calendar = Calendar.getInstance();
	        	calendar.setTime(date);
				 DatePickerDialog dlg = DatePickerDialog.newInstance(mDateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
		    	   calendar.get(Calendar.DAY_OF_MONTH), false, false);
				 // A checkFirstDayOfWeek value of true starts weeks on Sunday; false or unset
				 // starts them on Monday.
				 boolean bChangedFirstDayOfWeek = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("checkFirstDayOfWeek", false);
				 dlg.setFirstDayOfWeek(bChangedFirstDayOfWeek ? Calendar.SUNDAY : Calendar.MONDAY);
				 
				 // The date picker only offers years from 1985 to 2100.
				 dlg.setYearRange(1985, 2100);
				 dlg.show(getActivity().getSupportFragmentManager(), "datepicker");
			}
		});

		btnTime = view.findViewById(R.id.btnTime);    	    	
		btnTime.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
	    		final Calendar calendar = Calendar.getInstance();
	        	calendar.setTime(date);
	    		// The time picker uses 24-hour mode when the device setting asks for it.
	    		TimePickerDialog dlg = TimePickerDialog.newInstance(mTimeSetListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),android.text.format.DateFormat.is24HourFormat(getActivity()));
				dlg.show(getActivity().getSupportFragmentManager(), "timepicker");
			}
		});
		// The labels use the default locale's long date format and short time format; both picker
		// listeners repeat this formatting.
		btnDate.setText(DateFormat.getDateInstance(DateFormat.LONG).format(date));
     	btnTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(date));

     	// getDialog() is non-null only when the fragment is shown as a dialog, so this fragment
     	// must be shown that way.
     	getDialog().setTitle(getString(R.string.lblSetDate));
     	
     	view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SetTimeDialog.this.dismiss();
			}
		});
     	view.findViewById(R.id.btnSet).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
		      // With no listener registered, Set only dismisses the dialog.
		      if (listener != null) {
		          listener.onFinishSetTimeDialog(date);
		      }
		      SetTimeDialog.this.dismiss();
			}
		});
        return view;
    }
   
	/**
	 * Built together with the fragment, so the time picker writes back into this instance's date
	 * field.
	 */
	private final TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		
		@Override
		public void onTimeSet(RadialPickerLayout picker,  
                int hourOfDay, int inMinutes) {
			// The date and seconds are kept and only hour and minute are replaced; for example,
			// picking 14 and 5 sets the time of day to 14:05 on the same day.
			final Calendar calendar = Calendar.getInstance();
        	calendar.setTime(date);
        	calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        	calendar.set(Calendar.MINUTE,inMinutes);
        	date = calendar.getTime();
        
        	// Both labels are rewritten from date so the buttons always show the stored value.
        	btnDate.setText(DateFormat.getDateInstance(DateFormat.LONG).format(date));
        	btnTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(date));
     		
		}
	};
	
	  private final DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
	    	@Override
	    	public void onDateSet(DatePickerDialog view,  
	    			int year, int monthOfYear, int dayOfMonth) {
	        	// The time of day is kept and only year, month and day are replaced; the month
	        	// arrives zero-based, as Calendar uses it.
	        	final Calendar calendar = Calendar.getInstance();
	        	calendar.setTime(date);
	        	calendar.set(Calendar.YEAR, year);
	        	calendar.set(Calendar.MONTH,monthOfYear);
	        	calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	        	date = calendar.getTime();
	        	
	        	btnDate.setText(DateFormat.getDateInstance(DateFormat.LONG).format(date));
	        	btnTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(date));
	        	
	    	}
		};

  @Override
  public void onSaveInstanceState(Bundle savedState) {
  	// Nothing is saved while no date is set yet, and onCreateView then falls back to setDate's
  	// value or to now.
  	if (date != null) {
  	   savedState.putLong("Date", date.getTime());
  	}
      super.onSaveInstanceState(savedState);
  }

}
