/*
 * Lets the user pick a school type or a custom name, a month and a number of hours, and hands them
 * to a registered listener when Add is pressed. onCreateView builds the form with defaults and
 * wires the buttons: the first school name, the current date and 30 hours. The school button opens
 * a picker list whose choice also resets the hours. The date button opens a date picker whose
 * callback replaces the stored date. If no listener is set before Add is pressed, nothing is
 * reported.
 */
package com.caldanix.fieldservice.activities.servicereport;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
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

public class AddSchoolDlg extends DialogFragment {
    /**
     * Receives the result; when it is null the Add button only closes the dialog.
     */
    private OnSchoolAddedListener mListener;

    public void setListener(OnSchoolAddedListener listener) {
        mListener = listener;
    }
    SpinnerButton mspinnerSchools;
    SpinnerButton mbtnDate;
    EditText medtHours;

    /**
     * Picker entries, filled in onCreateView; their order is tied to the index checks in
     * showSchoolsList.
     */
    String[] mArrSchools;
    @SuppressLint("NewApi")
    private final SimpleDateFormat mMonthFormat = new SimpleDateFormat("LLLL yyyy");
    /**
     * Date reported to the listener; set to the current moment in onCreateView and replaced
     * whenever a date is picked.
     */
    private Date mdate = null;

    /**
     * Called once per Add press, and only with positive hours; the date keeps the picked day and
     * the time of day it was created with.
     */
    public interface OnSchoolAddedListener {
        void onSchoolAdded(String sSchool, Date date, int iHours);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
          View view = layoutInflater.inflate(R.layout.add_school_dlg, container);

          mspinnerSchools = (SpinnerButton) view.findViewById(R.id.spinnerSchool);
          mbtnDate = (SpinnerButton) view.findViewById(R.id.spinnerDate);
          medtHours = (EditText)view.findViewById(R.id.editHours);

          mbtnDate.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                          showDateDialog();
                  }
          });

          // Starts on the first entry of mArrSchools, which goes with the default of 30 hours set
          // further down.
          mspinnerSchools.setText(getString(R.string.strPioneerSchool));
          mspinnerSchools.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                          showSchoolsList();
                  }
          });

          // Index 4 must stay the custom entry and indexes 0 to 3 the entries with default hours,
          // since showSchoolsList switches on these positions.
          mArrSchools = new String[5];
          mArrSchools[0] = getString(R.string.strPioneerSchool);
          mArrSchools[1] = getString(R.string.strLanguageCourse);
          mArrSchools[2] = getString(R.string.strSchoolEvangelizers);
          mArrSchools[3] = getString(R.string.strVacation);
          mArrSchools[4] = getString(R.string.strCustomTime);

          View cancelButton = view.findViewById(R.id.btnCancel);
          cancelButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                          dismiss();
                  }
          });

          View addButton = view.findViewById(R.id.btnAdd);
          addButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                          // Empty or non-numeric text counts as 0 hours, e.g. "abc" gives 0 and
                          // "-5" gives -5; neither passes the check below, so only a positive
                          // whole number reaches the listener.
                          String s = medtHours.getText().toString();
                          int iHours = 0;
                          if (s.length() > 0) {
                                  try {
                                          iHours = Integer.parseInt(s);
                                  } catch (NumberFormatException e) {
                                          iHours = 0;
                                  }
                          }
                          if (mListener != null) {
                                  if (iHours > 0) {
                                          mListener.onSchoolAdded(mspinnerSchools.getText(), mdate, iHours);
                                  }
                          }

                          // Dismissal happens whether or not anything was reported, so invalid
                          // hours close the dialog without a message.
                          dismiss();
                  }
          });

          getDialog().setTitle(getString(R.string.strDeductTime));

          // Default date is now; the date button shows only its month and year through
          // mMonthFormat.
          mdate = new Date();
          mbtnDate.setText(mMonthFormat.format(mdate));

          // Default of 30 hours is the same value showSchoolsList sets for the first entry.
          medtHours.setText("30");

          return view;
    }

    /**
     * Opens the date picker preset to today rather than to mdate; the chosen date comes back
     * through mDateSetListener.
     */
    protected void showDateDialog() {
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog dialog = DatePickerDialog.newInstance(mDateSetListener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), true, false);

        // A true value in the shared preference checkFirstDayOfWeek starts weeks on Sunday,
        // otherwise on Monday.
        boolean bSundayFirst = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("checkFirstDayOfWeek", false);
        dialog.setFirstDayOfWeek(bSundayFirst ? Calendar.SUNDAY : Calendar.MONDAY);
        dialog.setYearRange(1985, 2100);
        dialog.show(getActivity().getSupportFragmentManager(), "datepicker");
    }

    /**
     * Builds the new date from the current moment with the picked year, month and day, so the time
     * of day is kept; monthOfYear is zero-based like Calendar.MONTH, matching how the picker was
     * opened.
     */
    private final DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, monthOfYear);
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            mdate = c.getTime();

            mbtnDate.setText(mMonthFormat.format(c.getTime()));
        }
    };

    /**
     * Shows the mArrSchools entries; a fixed entry sets the name and its default hours, while the
     * custom entry asks for a free-text name.
     */
    private void showSchoolsList() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("");
            builder.setItems(mArrSchools, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // The custom entry opens a second dialog; blank or whitespace-only
                            // input leaves the previous name, and the hours field is not changed.
                            if (which == 4) { // Custom Time
                                    final Dialog inputDialog = new Dialog(getActivity());
                                    inputDialog.setContentView(R.layout.inputdialog);
                                    inputDialog.setTitle(getString(R.string.strCustomTime));

                                    final EditText text = (EditText) inputDialog.findViewById(R.id.inputText);
                                    text.setHint(getString(R.string.strCustomTime));

                                    Button okButton = (Button) inputDialog.findViewById(R.id.btnOK);
                                    okButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                    // The trimmed text is both checked and stored, so
                                                    // surrounding spaces are dropped from the name.
                                                    if (text.getText().toString().trim().length() > 0)
                                                            mspinnerSchools.setText(text.getText().toString().trim());

                                                    try {
                                                            inputDialog.dismiss();
                                                    } catch (Exception ex) {
                                                    }
                                            }
                                    });

                                    inputDialog.show();
                            } else {
                                    mspinnerSchools.setText(mArrSchools[which]);

                                    // Default hours for the chosen school
                                    switch (which) {
                                            // E.g. choosing index 2 sets 80 hours; the user can
                                            // still edit the field before pressing Add.
                                            case 0:
                                                    medtHours.setText(String.valueOf(30));
                                                    break;
                                            case 1:
                                                    medtHours.setText(String.valueOf(25));
                                                    break;
                                            case 2:
                                                    medtHours.setText(String.valueOf(80));
                                                    break;
                                            case 3:
                                                    medtHours.setText(String.valueOf(5));
                                                    break;
                                    }
                            }
                    }
            });
            AlertDialog alert = builder.create();
            alert.show();
    }

}
