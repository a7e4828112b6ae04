/*
 * Builds an alert dialog where the user picks a start date, a fill mode from a radio group and a
 * same-weekday checkbox, then reports all three to the host activity. The start date comes from
 * the "StartDate" argument in epoch milliseconds, or is the current time if that argument is
 * absent. A nested platform date picker replaces the date while the dialog is open. onAttach casts
 * the activity to the listener interface, so the host must implement it; onDetach clears it, and
 * after that the Duplicate button only closes the dialog.
 */
package com.caldanix.fieldservice.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.ui.SpinnerButton;

import java.util.Calendar;
import java.util.Date;

public class CopyDateDialog extends DialogFragment {
   CheckBox mchSameWeekDay;
   OnDuplicateButtonListner mListener;
   RadioGroup mrdDuplicateGroup;
   
    Date mStartDate;

    public interface OnDuplicateButtonListner {
        /**
         * sameDates carries the fill mode chosen in the radio group: 0, 1 or 2.
         */
        void onDuplicate(Date startDate, int sameDates, boolean sameWeekDay);
    }
    @NonNull
	@SuppressLint("NewApi")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The date defaults to now, and a "StartDate" argument overrides it, so callers must pass
        // Date.getTime() milliseconds rather than a formatted date.
        mStartDate = new Date();
        Bundle bArgs = getArguments();
        if (bArgs != null && bArgs.containsKey("StartDate")) {
            mStartDate.setTime(bArgs.getLong("StartDate"));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.duplicate_schedule_dlg, null);

        mrdDuplicateGroup = view.findViewById(R.id.radioDuplicate);
        mchSameWeekDay = view.findViewById(R.id.chStartOnSameDate);
        SpinnerButton btnStartDate = view.findViewById(R.id.btnStartDate);
        // The button label is the full weekday name, a space, then the locale's medium date
        // format; the date picker callback rebuilds it the same way.
        StringBuffer dateText = new StringBuffer();
        dateText.append(DateFormat.format("EEEE", mStartDate)); //$NON-NLS-1$
        dateText.append(" "); //$NON-NLS-1$
        dateText.append(DateFormat.getMediumDateFormat(getActivity()).format(mStartDate));
        btnStartDate.setText(dateText.toString());
        btnStartDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	    		// The picker opens on the current mStartDate; Calendar months are zero-based,
	    		// which is what DatePickerDialog expects.
	    		final Calendar calendar = Calendar.getInstance();
	        	calendar.setTime(mStartDate);
				 DatePickerDialog dlg = new  DatePickerDialog(getActivity(), new  DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {

		            	// The Calendar starts from the current moment and only year, month and day
		            	// are set, so the new start date keeps the time of day at which the user
		            	// picked it, not midnight.
		            	Calendar c = Calendar.getInstance();
		            	c.set(Calendar.YEAR, year);
		            	c.set(Calendar.MONTH, monthOfYear);
		            	c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		            	mStartDate = c.getTime();

		            	StringBuffer date = new StringBuffer();
		            	date.append(DateFormat.format("EEEE", mStartDate)); //$NON-NLS-1$
		            	date.append(" "); //$NON-NLS-1$
		            	date.append(DateFormat.getMediumDateFormat(getActivity()).format(mStartDate));
		            	btnStartDate.setText(date.toString());
		    		}
		    	}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
		    	   calendar.get(Calendar.DAY_OF_MONTH));

				 dlg.show();
			}
		});
        
        builder.setView(view)
                // Add action buttons
               .setPositiveButton(R.string.btnDuplicate, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                       // With no listener, for example after onDetach, the click does nothing
                       // beyond the dialog closing itself.
                       if (mListener != null) {
	                       // This maps the checked button to a fill mode: rdFillMonth gives 1 and
	                       // rdFillYear gives 2; any other button, or none checked (-1), leaves 0.
	                       int iId = mrdDuplicateGroup.getCheckedRadioButtonId();
	                       int iDuplicateType = 0;
	                       switch(iId) {
		                       case R.id.rdFillMonth:
		                    	   iDuplicateType = 1;
		                    	   break;
		                       case R.id.rdFillYear:
		                    	   iDuplicateType = 2;
		                    	   break;
		                   
	                       }
	                       mListener.onDuplicate(mStartDate, iDuplicateType, mchSameWeekDay.isChecked());
                       }
                   }
               })
               .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   CopyDateDialog.this.dismiss();
                   }
               })
               .setTitle(R.string.lblDuplicatSchedule);
        return builder.create();
    }
	
    @SuppressLint("NewApi")
	@Override 
    public void onAttach(Activity activity) { 
        // This fails fast with a ClassCastException naming the activity if the host doesn't
        // implement OnDuplicateButtonListner, instead of failing later on a button press.
        super.onAttach(activity); 
        try { 
           mListener = (OnDuplicateButtonListner) activity; 
        } catch (ClassCastException e) { 
           throw new ClassCastException(activity.toString() + " must implement OnDuplicateButtonListner");  //$NON-NLS-1$
         } 
    }
    
    @Override
    public void onDetach() {
    	// Dropping the activity reference keeps the fragment from holding a detached activity.
    	mListener = null;
    	super.onDetach();
    }
}
