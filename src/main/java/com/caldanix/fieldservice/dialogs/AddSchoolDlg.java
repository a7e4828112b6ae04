/*
 * Dialog for entering a school entry: a kind chosen from a fixed list or typed in, a month, and a
 * whole number of hours. onCreateView builds the views, fills the list of kinds and sets defaults
 * of today and 30 hours; picking a kind from the list also resets the hours to that kind's
 * default. The chosen date lives in mdate and is updated by the date picker callback. The Add
 * button passes the school text, the date and the hours to the listener set through setListener.
 */
package com.caldanix.fieldservice.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.ui.SpinnerButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AddSchoolDlg extends DialogFragment
{
    /**
     * Both act as buttons: tapping them opens the school list or the date picker, and their text
     * holds the current choice.
     */
    SpinnerButton mspinnerSchools, mbtnDate;
    EditText medtHours;
    private OnSchoolAddedListener mListener;
    /**
     * Set to now in onCreateView and replaced by the date picker; handed to the listener
     * unchanged.
     */
    private Date mdate = null;
    /**
     * Kinds shown in the list; the index picked decides the default hours, and index 6 opens the
     * custom-name dialog.
     */
    String[] mArrSchools;

    /**
     * Standalone month name plus full year, so the date button shows only month and year although
     * mdate keeps the full day and time.
     */
    @SuppressLint("NewApi")
    private final SimpleDateFormat mMonthFormat = new SimpleDateFormat("LLLL yyyy");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.dlg_frag_add_school, container);

        mspinnerSchools = (SpinnerButton) v.findViewById(R.id.spinnerSchools);
        mbtnDate = (SpinnerButton) v.findViewById(R.id.btnDate);
        medtHours = (EditText) v.findViewById(R.id.edtHours);

        mbtnDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDateDialog();
            }
        });

        mspinnerSchools.setText(getString(R.string.School));
        mspinnerSchools.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showSchoolsList();
            }
        });

        // Order matters: showSchoolsList maps indices 0 to 5 to default hours and treats index 6
        // as the custom entry.
        mArrSchools = new String[7];
        mArrSchools[0] = getString(R.string.School);
        mArrSchools[1] = getString(R.string.Convention);
        mArrSchools[2] = getString(R.string.SchoolWeekend);
        mArrSchools[3] = getString(R.string.SchoolEvening);
        mArrSchools[4] = getString(R.string.Pioneerschool);
        mArrSchools[5] = getString(R.string.Field_Vacation_Time);
        mArrSchools[6] = getString(R.string.Custom_);

        v.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                dismiss();
            }
        });

        v.findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Empty or non-numeric text such as "12a" leaves tmp at 0; only a positive count
                // reaches the listener, and the dialog closes either way.
                String strHours = medtHours.getText().toString();
                int tmp = 0;
                if (strHours.length() > 0)
                {
                    try
                    {
                        tmp = Integer.parseInt(strHours);
                    }
                    catch (NumberFormatException e)
                    {
                        tmp = 0;
                    }
                }
                if (mListener != null && tmp > 0)
                {
                    // The school name is taken from the button text, so a custom name typed in the
                    // second dialog is what gets reported.
                    mListener.onSchoolAdded(mspinnerSchools.getText(), mdate, tmp);
                }
                dismiss();
            }
        });

        // The defaults set below match list entry 0, whose text was already put on the school
        // button.
        getDialog().setTitle(getString(R.string.Add_School));
        mdate = new Date();
        mbtnDate.setText(mMonthFormat.format(mdate));
        medtHours.setText("30");
        return v;
    }

    protected void showDateDialog()
    {
        Calendar c = GregorianCalendar.getInstance();
        // The picker opens on today's date regardless of the date already chosen; the result
        // arrives in mDateSetListener.
        DatePickerDialog dpd = DatePickerDialog.newInstance(mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), true, false);
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The preference defaults to false, which gives Monday; true switches the first weekday to
        // Sunday.
        int firstDayOfWeek = !sp.getBoolean("checkFirstDayOfWeek", false) ? Calendar.MONDAY : Calendar.SUNDAY;
        dpd.setFirstDayOfWeek(firstDayOfWeek);
        dpd.setYearRange(1985, 2100);
        dpd.show(getActivity().getSupportFragmentManager(), "datepicker");
    }

    private void showSchoolsList()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("");
        builder.setItems(mArrSchools, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int which)
            {
                // The list closes before any follow-up dialog opens.
                dialogInterface.dismiss();

                // The last entry lets the user enter a custom school name
                if (which == 6)
                {
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.setContentView(R.layout.dlg_custom_school);
                    dialog.setTitle(getString(R.string.Custom_));

                    final EditText text = (EditText) dialog.findViewById(R.id.editText);
                    text.setHint(getString(R.string.Custom_));
                    Button b = (Button) dialog.findViewById(R.id.btnOk);
                    b.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Blank or whitespace-only input leaves the previous school text; the
                            // dialog closes in every case and the hours field is left as it was.
                            if (text.getText().toString().trim().length() > 0)
                            {
                                mspinnerSchools.setText(text.getText().toString().trim());
                            }

                            try
                            {
                                dialog.dismiss();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    });

                    dialog.show();
                }
                else
                {
                    mspinnerSchools.setText(mArrSchools[which]);

                    // Preset hours per kind: for example index 1 sets 25 and indices 2 to 4 each
                    // set 80; the user can still edit the field afterwards.
                    switch (which)
                    {
                        case 0:
                            medtHours.setText("" + 30);
                            break;
                        case 1:
                            medtHours.setText("" + 25);
                            break;
                        case 2:
                            medtHours.setText("" + 80);
                            break;
                        case 3:
                            medtHours.setText("" + 80);
                            break;
                        case 4:
                            medtHours.setText("" + 80);
                            break;
                        case 5:
                            medtHours.setText("" + 5);
                            break;

                        default:
                            break;
                    }
                }
            }
        });
        AlertDialog alert_list = builder.create();
        alert_list.show();
    }

    private final DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()
    {

        @Override
        public void onDateSet(DatePickerDialog dialog, int year, int month, int day)
        {
            // Starts from the current time, so only year, month and day change; the time of day in
            // mdate is the moment the picker was answered.
            Calendar cal = GregorianCalendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DATE, day);

            mdate = cal.getTime();
            mbtnDate.setText(mMonthFormat.format(cal.getTime()));
        }
    };

    public interface OnSchoolAddedListener
    {
        /**
         * hours is always greater than zero when called from the Add button.
         */
        void onSchoolAdded(String strSchool, Date date, int hours);
    }

    public void setListener(OnSchoolAddedListener listener)
    {
        mListener = listener;
    }
}
