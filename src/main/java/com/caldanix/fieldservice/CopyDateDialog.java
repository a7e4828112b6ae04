/*
 * A dialog fragment that asks how to duplicate a report: a start date, a repeat choice from a
 * radio group, and whether to keep the same weekday. The start date comes from the StartDate
 * argument in epoch milliseconds or defaults to now, and the date button opens a platform date
 * picker that replaces it. The positive button reports the date, the repeat code and the weekday
 * flag to the host activity. onAttach requires the host to implement OnDuplicateButtonListner, and
 * onDetach releases it.
 */
package com.caldanix.fieldservice;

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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.caldanix.fieldservice.ui.SpinnerButton;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CopyDateDialog extends DialogFragment
{
    public interface OnDuplicateButtonListner
    {
        void onDuplicate(Date startDate, int howMany, boolean sameWeekday);
    }
    /**
     * Set from the host in onAttach and cleared in onDetach; while it is null, the positive button
     * skips the callback.
     */
    OnDuplicateButtonListner mListener;

    Date mStartDate;
    CheckBox mchSameWeekDay;
    RadioGroup mrdDuplicateGroup;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Build the dialog and set up the button click handlers

        mStartDate = new Date();
        Bundle args = getArguments();
        if ( args != null && args.containsKey("StartDate"))
            mStartDate.setTime(args.getLong("StartDate"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.duplicate_report_dialog, null);

        mrdDuplicateGroup = (RadioGroup) dialogView.findViewById(R.id.rdDuplicateGroup);
        mchSameWeekDay = (CheckBox)  dialogView.findViewById(R.id.chSameWeekDay);
        final SpinnerButton  btnStartDate = (SpinnerButton) dialogView.findViewById(R.id.btnStartDate);

        // The label is the full weekday name, a space, and then the locale's medium date.
        btnStartDate.setText(
                new StringBuffer().append(DateFormat.format("EEEE", mStartDate)).append(" ")
                        .append(DateFormat.getMediumDateFormat(getActivity()).format(mStartDate)).toString());

        btnStartDate.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The picker opens on the current start date's year, month and day.
                Calendar c = GregorianCalendar.getInstance();
                c.setTime(mStartDate);
                DatePickerDialog dateCopy = new DatePickerDialog( getActivity(), new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day)
                    {
                        // Starts from the current moment and replaces only the year, month and
                        // day, so the new start date keeps the time of day at which it was picked.
                        Calendar c = GregorianCalendar.getInstance();
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, month);
                        c.set(Calendar.DAY_OF_MONTH, day);
                        mStartDate = c.getTime();
                        btnStartDate.setText( new StringBuffer().append(DateFormat.format("EEEE", mStartDate)).append(" ")
                                .append(DateFormat.getMediumDateFormat(getActivity()).format(mStartDate)).toString());

                    }
                },c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                dateCopy.show();
            }
        });

        builder.setView(dialogView).setPositiveButton(2131820628, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                if ( mListener != null )
                {
                    // rdTenTime sends 1, rdOnYear sends 2, and any other checked button, or none
                    // (id -1), sends 0.
                    int iHowMany = 0;
                    switch ( mrdDuplicateGroup.getCheckedRadioButtonId())
                    {
                        case R.id.rdTenTime:
                            iHowMany = 1;
                            break;
                        case R.id.rdOnYear:
                            iHowMany = 2;
                            break;
                    }
                    mListener.onDuplicate(mStartDate, iHowMany, mchSameWeekDay.isChecked());
                }
            }}).setNegativeButton(com.fourmob.datetimepicker.R.string.btnCancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                CopyDateDialog.this.dismiss();
            }
        }).setTitle(R.string.duplicate_report);


        return builder.create();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The cast fails with a message naming the host, instead of a bare cast error, when the
        // activity lacks OnDuplicateButtonListner.
        try
        {
            mListener = (OnDuplicateButtonListner) activity;
        }
        catch (ClassCastException e)
        {
            // The hosting activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement OnDuplicateButtonListner");
        }
    }

    @Override
    public void onDetach()
    {
        // Cleared so the fragment holds no reference to the activity after detaching.
        mListener = null;
        super.onDetach();
    }

}
