/*
 * Shows a dialog that turns a person's next visit into a calendar event, with an optional
 * reminder, and stores the chosen time back on that person. onCreate wires the views and picks a
 * start time: the saved state, a suggested date derived from the person's visits, or the stored
 * visit time. It then asks the permissions dispatcher to fill the calendar spinner once calendar
 * access is held. The date and time pickers rewrite mstartTime and both button labels. On OK,
 * addToCalendarFunc inserts through the legacy provider or CalendarContract depending on API
 * level, saves the calendar choice and checkbox state to default preferences, and finishes.
 */
package com.caldanix.fieldservice;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.Person;
import com.caldanix.fieldservice.ui.MinistryAssistantDialogActivity;
import com.caldanix.fieldservice.ui.SpinnerButton;
import com.caldanix.fieldservice.ui.nowcards.NowCardListCreator;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class AddToCalendarDlg extends MinistryAssistantDialogActivity {
    /**
     * Static hand-off with the caller: onCreate reads the name, address and visit data from it,
     * and addToCalendarFunc writes the chosen start time back into it.
     */
    public static Person mPerson = null;

    /**
     * Event start in local time and the only time state in the dialog; the pickers rewrite it and
     * it survives recreation under the key DateTime.
     */
    private Date mstartTime = null;
    private EditText medtName;
    private EditText medtDesc;
    private EditText medtWhere;
    private Spinner mCalSpinner;
    private Spinner mReminderSpinner;
    private Spinner mDurationSpinner;
    private CheckBox mckAddToCalendar;
    private SpinnerButton mbtnDate;
    private SpinnerButton mbtnTime;

    /**
     * Reminder lead time in minutes, indexed by reminder spinner position in the order
     * setupReminderSpinner adds its labels. Position 0 means no reminder, so any position above 0
     * adds a reminder row. Example: position 10 gives 720 minutes, shown as 12 hours; position 13
     * gives 10080, shown as 1 week.
     */
    private final int[] marrReminderMinutes = {0, 10, 15, 20, 30, 45, 60, 90, 120, 180, 720, 24 * 60, 2 * 24 * 60, 7 * 24 * 60};
    /**
     * Indexed by duration spinner position, matching setupDurationSpinner. Index 0 is the all-day
     * entry: the insert methods make it an all-day event over the chosen date. Example: position 6
     * gives 120 minutes, so dtend = start + 7,200,000 ms.
     */
    private final int[] marrDurationMinutes = {0, 10, 15, 30, 45, 60, 2 * 60, 3 * 60, 6 * 60, 12 * 60,};
    /**
     * Count of calendars in the spinner. It stays 0 when setupCalendarSpinner never completes, for
     * example before or without permission, and ticking the checkbox then shows the no-calendar
     * alert.
     */
    private int mnCalendars;
    /**
     * Calendar row IDs as strings, kept parallel to the spinner labels so that a selected position
     * maps straight to its calendar_id.
     */
    ArrayList<String> marrCalIDs;

    /**
     * Restores the start time that onSaveInstanceState wrote; onCreate reads the same key, so both
     * paths agree on the value.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            if (mstartTime == null)
                mstartTime = new Date();
            mstartTime.setTime(savedInstanceState.getLong("DateTime", mstartTime.getTime()));
        }
    }

    /**
     * Creates a current-time Date when none exists yet, so the key is written on every save, and
     * stores the start as epoch milliseconds.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (mstartTime == null)
            mstartTime = new Date();
        outState.putLong("DateTime", mstartTime.getTime());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HelpFunctions.installExceptionHandler();

        // Returns before any view is inflated when restartIfNull reports true, so the rest of
        // onCreate can dereference mPerson.
        if (HelpFunctions.restartIfNull(mPerson, this))
            return;

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.dialog_add_to_calendar);
        mCalSpinner = (Spinner) findViewById(R.id.calSelSpinner);
        mReminderSpinner = (Spinner) findViewById(R.id.reminderSpinner);
        mDurationSpinner = (Spinner) findViewById(R.id.durationSpinner);
        medtName = (EditText) findViewById(R.id.edtName);
        medtDesc = (EditText) findViewById(R.id.edtDesc);
        medtWhere = (EditText) findViewById(R.id.edtWhere);
        mckAddToCalendar = (CheckBox) findViewById(R.id.ckAddToCalendar);
        ImageButton imgbtnViewCalendars = (ImageButton) findViewById(R.id.imgbtnViewCalendars);
        final View optionsView = findViewById(R.id.optionsView);

        // Options stay hidden until the box is ticked; setupCalendarSpinner may tick it from the
        // stored preference, and that fires this listener because the listener is set first.
        optionsView.setVisibility(View.GONE);
        mckAddToCalendar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    optionsView.setVisibility(View.VISIBLE);
                    // No listed calendars, either none found or a spinner never filled: shows a
                    // blocking alert but leaves the box ticked, so saving then reaches the
                    // empty-selection check in the insert methods.
                    if (mnCalendars == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AddToCalendarDlg.this);
                        builder.setMessage(getString(R.string.err_nocalendar))
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            dialog.dismiss();
                                        } catch (Exception e) {
                                            // Ignore...
                                        }
                                    }
                                });
                        AlertDialog errDialog = builder.create();
                        errDialog.show();
                    }
                } else {
                    optionsView.setVisibility(View.GONE);
                }
            }

        });

        imgbtnViewCalendars.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    // Devices below API 14 get the legacy calendar time URI with no start time;
                    // newer ones open the calendar app at mstartTime through the CalendarContract
                    // time path.
                    if (Build.VERSION.SDK_INT < 14) // Check Android version
                    {
                        Intent calIntent = new Intent(Intent.ACTION_VIEW);
                        calIntent.setData(Uri.parse("content://com.android.calendar/time"));
                        startActivity(calIntent);
                    } else {
                        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                        builder.appendPath("time");
                        long l = mstartTime.getTime();
                        ContentUris.appendId(builder, l);
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());
                        startActivity(intent);
                    }
                } catch (android.content.ActivityNotFoundException ex) {
                    // When no calendar app is present or access is refused, the failure is only
                    // logged and the dialog stays open.
                    com.caldanix.fieldservice.helpfunctions.LogToSD.write("View calendar", ex.getMessage());
                } catch (SecurityException ex) {
                    com.caldanix.fieldservice.helpfunctions.LogToSD.write("View calendar", ex.getMessage());
                }
            }
        });

        // The title falls back to the address when the person has no name; the location field is
        // filled with the address in both cases.
        if ((mPerson.getName() == null) || (mPerson.getName().length() == 0))
            medtName.setText(mPerson.getAddress());
        else
            medtName.setText(mPerson.getName());
        medtWhere.setText(mPerson.getAddress());

        Button btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addToCalendarFunc();
            }
        });

        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel finishes without calling setResult or writing anything to mPerson.
                finish();
            }
        });

        mbtnDate = (SpinnerButton) findViewById(R.id.btnDate);
        mbtnDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Id 0 opens the date picker and id 1 the time picker; both start from mstartTime.
                showTimeDialog(0);
            }
        });

        mbtnTime = (SpinnerButton) findViewById(R.id.btnTime);
        mbtnTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showTimeDialog(1);
            }
        });


        // Set selected date
        if (savedInstanceState != null) {
            // Recreated activity: reuses the saved start time and skips the suggestion logic.
            if (mstartTime == null)
                mstartTime = new Date();
            mstartTime.setTime(savedInstanceState.getLong("DateTime", mstartTime.getTime()));
        }
        else {
            // Fresh start: the default is now, replaced by the person's stored visit time or, with
            // the SetNewDate extra, a suggested next visit that keeps the stored time of day.
            Calendar calInit = Calendar.getInstance();
            if (mPerson != null) {
                if (mPerson.getTimeForRV() != null) {
                    boolean bSetNewDate = getIntent().getBooleanExtra("SetNewDate", false);
                    if (bSetNewDate) {
                        Calendar calSuggest = GregorianCalendar.getInstance();
                        calSuggest.setTime(mPerson.getTimeForRV());
                        int nDays;

                        // The absolute difference between the first info entry's visit date and
                        // the stored visit time is used as a day interval; with no info entries
                        // the interval is 7.
                        if ((mPerson.getInfo() != null) && (mPerson.getInfo().size() > 0))
                            nDays = Math.abs(HelpFunctions.getDateDiff(mPerson.getInfo().get(0).getVisitDate(), mPerson.getTimeForRV()));
                        else
                            nDays = 7;
                        // Only an interval of 3 to 21 moves the date ahead from today. Example: 10
                        // moves it 10 days ahead, while 2 or 30 leave it on today with the stored
                        // time of day.
                        if ((nDays <= 3 * 7) && (nDays >= 3))
                            calInit.add(Calendar.DAY_OF_MONTH, nDays);

                        calInit.set(Calendar.HOUR_OF_DAY, calSuggest.get(Calendar.HOUR_OF_DAY));
                        calInit.set(Calendar.MINUTE, calSuggest.get(Calendar.MINUTE));

                        // Add 23 hours to current time, if calInit is before we set next RV
                        // a week later
                        Calendar calTmp = Calendar.getInstance();
                        // The threshold is now plus 23 hours. Only an unshifted suggestion can
                        // fall before it, and that case becomes the stored time of day one week
                        // from today. Example: at 10:00 with stored time 09:00, today 09:00 is
                        // before tomorrow 09:00, so the start becomes 09:00 seven days from now.
                        calTmp.add(Calendar.DAY_OF_YEAR, 1);
                        calTmp.add(Calendar.HOUR_OF_DAY, -1);

                        if (calInit.before(calTmp)) {
                            calInit = GregorianCalendar.getInstance();
                            calInit.set(Calendar.HOUR_OF_DAY, calSuggest.get(Calendar.HOUR_OF_DAY));
                            calInit.set(Calendar.MINUTE, calSuggest.get(Calendar.MINUTE));
                            calInit.add(Calendar.DAY_OF_YEAR, 7);
                        }
                    }
                    else
                        calInit.setTime(mPerson.getTimeForRV());
                }
            }
            mstartTime = calInit.getTime();
        }


        // Both buttons show mstartTime, the date in the locale's full style and the time in its
        // short style; the picker listeners refresh them the same way.
        mbtnDate.setText(DateFormat.getDateInstance(DateFormat.FULL).format(mstartTime));
        mbtnTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(mstartTime));

        // Fills the calendar spinner now if calendar permission is held; otherwise it requests
        // permission, and onRequestPermissionsResult fills the spinner once access is granted.
        AddToCalendarDlgPermissionsDispatcher.setupCalendarSpinnerWithPermissionCheck(this);
        setupReminderSpinner();
        setupDurationSpinner();
    }

    /**
     * Forwards the result so that a grant fills the calendar spinner; a denial leaves the spinner
     * empty and mnCalendars at 0.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AddToCalendarDlgPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Sets RESULT_OK first and finishes at the end on every path. The insert methods catch their
     * own errors and show their own toast, so the outer catch here only sees failures in the
     * preference writes or in the write-back to mPerson.
     */
    void addToCalendarFunc() {
        try {
            setResult(RESULT_OK);

            if (mckAddToCalendar.isChecked()) {
                // Below API 14 the legacy provider with raw column names is used; otherwise
                // CalendarContract with a time zone column.
                if (Build.VERSION.SDK_INT < 14) // Check Android version
                    addToCalendar();
                else
                    addToCalendarICS();

                // Saves the selected calendar's display name so setupCalendarSpinner can preselect
                // it next time; matching is by name, not by ID.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                preferences.
                        edit().
                        putString("lastCalendar", (String) mCalSpinner.getSelectedItem()).
                        commit();
            }
            // Checkbox state is saved whether or not it is ticked, and setupCalendarSpinner
            // restores it on the next open.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            preferences.
                    edit().
                    putBoolean("addToCalendar", mckAddToCalendar.isChecked()).
                    commit();

            // Set new datetime on RV
            mPerson.setTimeForRV(mstartTime);
        }
        catch (Exception ex) {
            // Any exception here shows the no-calendar message, whatever the cause.
            Toast.makeText(AddToCalendarDlg.this, R.string.err_nocalendar, Toast.LENGTH_SHORT).show();
        }

        // Reset scheduled visits so they get recalculated
        NowCardListCreator.resetScheduledVisits();
        finish();
    }

    /**
     * Lists calendars the user can write to (owner, editor, contributor or root access). Only rows
     * with both a name and an ID are kept, so the labels stay index-aligned with marrCalIDs. The
     * row whose name equals the stored lastCalendar becomes the selection; with duplicate names
     * the last match wins. Exceptions are only logged.
     */
    void setupCalendarSpinner() {
        try {
            String[] arrProjection = new String[]{CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars._ID};
            // Access-level constants go in as string arguments, one for each ? in the selector, in
            // the same order.
            String[] arrSelector = new String[]{"" + CalendarContract.Calendars.CALENDAR_ACCESS_OWNER, "" + CalendarContract.Calendars.CALENDAR_ACCESS_EDITOR, "" + CalendarContract.Calendars.CALENDAR_ACCESS_CONTRIBUTOR, "" + CalendarContract.Calendars.CALENDAR_ACCESS_ROOT};
            String strSelector = "(" + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " =  ? OR " + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " =  ? OR " + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " =  ? OR " + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " =  ?)";
            Cursor cur = getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                    arrProjection,
                    strSelector,
                    arrSelector,
                    null);
            String strDefault = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("lastCalendar", "");
            ArrayList<String> arrStr = new ArrayList<String>();
            int nDefaultCal = -1;
            int nCal = 0;
            marrCalIDs = new ArrayList<String>();

            try {
                // Rows are read only when the cursor has any; an empty result leaves both lists
                // empty and mnCalendars at 0.
                if (cur.moveToFirst()) {
                    int nIndNameCol = cur.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
                    int nIndIDCol = cur.getColumnIndex(CalendarContract.Calendars._ID);
                    do {
                        if ((cur.getString(nIndNameCol) != null) && (cur.getString(nIndIDCol) != null)) {
                            arrStr.add(cur.getString(nIndNameCol));
                            marrCalIDs.add(cur.getString(nIndIDCol));
                            if (cur.getString(nIndNameCol).equals(strDefault))
                                nDefaultCal = nCal;
                            nCal++;
                        }
                    }
                    while (cur.moveToNext());
                }
            } finally {
                // Closing the cursor in finally releases it even when reading a row throws.
                cur.close();
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrStr);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mCalSpinner.setAdapter(adapter);
            // Set standard-selected calendar
            if ((nDefaultCal != -1) && (nDefaultCal < arrStr.size()))
                mCalSpinner.setSelection(nDefaultCal, false);
            // Counted after filtering, so it equals both the number of spinner entries and the
            // size of marrCalIDs.
            mnCalendars = arrStr.size();
            // The checkbox is restored after mnCalendars is set, so a stored true both shows the
            // options and, with zero calendars, raises the alert.
            mckAddToCalendar.setChecked(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("addToCalendar", false));
        }
        catch (Exception ex) {
            com.caldanix.fieldservice.helpfunctions.LogToSD.write("setupCalendarSpinner", ex.getMessage());
        }
    }

    /**
     * Labels must stay in marrReminderMinutes order. Entries from index 8 on are fixed text
     * matching the array values rather than formatted from them, so changing the array means
     * changing these lines too.
     */
    private void setupReminderSpinner() {
        ArrayList<String> arrReminders = new ArrayList<String>();
        String strMinutes = getString(R.string.minutes);
        String strHours = getString(R.string.hours);
        String strDays = getString(R.string.days);

        arrReminders.add(getString(R.string.noreminder));
        arrReminders.add(String.format("%d %s", marrReminderMinutes[1], strMinutes));
        arrReminders.add(String.format("%d %s", marrReminderMinutes[2], strMinutes));
        arrReminders.add(String.format("%d %s", marrReminderMinutes[3], strMinutes));
        arrReminders.add(String.format("%d %s", marrReminderMinutes[4], strMinutes));
        arrReminders.add(String.format("%d %s", marrReminderMinutes[5], strMinutes));
        arrReminders.add(String.format("%d %s", marrReminderMinutes[6], strMinutes));
        arrReminders.add(String.format("%d %s", marrReminderMinutes[7], strMinutes));
        arrReminders.add(String.format("2 %s", strHours));
        arrReminders.add(String.format("3 %s", strHours));
        arrReminders.add(String.format("12 %s", strHours));
        arrReminders.add(String.format("24 %s", strHours));
        arrReminders.add(String.format("2 %s", strDays));
        arrReminders.add(String.format("1 %s", getString(R.string.week)));

        ArrayAdapter<String> reminderAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrReminders);
        reminderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mReminderSpinner.setAdapter(reminderAdapter);
    }

    /**
     * Labels follow marrDurationMinutes order, fixed text from index 5 on. Index 0 is the all-day
     * entry.
     */
    private void setupDurationSpinner() {
        ArrayList<String> arrDuration = new ArrayList<String>();
        String strMinutes = getString(R.string.minutes);
        String strHour = getString(R.string.hour);
        String strHours = getString(R.string.hours);

        arrDuration.add(getString(R.string.duration_allday));
        arrDuration.add(String.format("%d %s", marrDurationMinutes[1], strMinutes));
        arrDuration.add(String.format("%d %s", marrDurationMinutes[2], strMinutes));
        arrDuration.add(String.format("%d %s", marrDurationMinutes[3], strMinutes));
        arrDuration.add(String.format("%d %s", marrDurationMinutes[4], strMinutes));
        arrDuration.add(String.format("1 %s", strHour));
        arrDuration.add(String.format("2 %s", strHours));
        arrDuration.add(String.format("3 %s", strHours));
        arrDuration.add(String.format("6 %s", strHours));
        arrDuration.add(String.format("12 %s", strHours));

        ArrayAdapter<String> DurationAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrDuration);
        DurationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mDurationSpinner.setAdapter(DurationAdapter);
    }

    /**
     * Legacy insert using raw column names on the calendar provider; the authority is
     * com.android.calendar from API 8 and calendar below that. It writes no time zone column and
     * otherwise follows the same steps as addToCalendarICS.
     */
    @SuppressWarnings("deprecation")
    private void addToCalendar() {
        long nReminderMinutes;

        try {
            // Position -1 means the spinner has no items; the throw goes to the catch, which logs
            // the error and shows the error toast.
            if (mCalSpinner.getSelectedItemPosition() < 0)
                throw new Exception("No calendar to add to!");
            String strAuthority;
            if (Build.VERSION.SDK_INT >= 8)
                strAuthority = "com.android.calendar";
            else
                strAuthority = "calendar";

            boolean bHasReminder = mReminderSpinner.getSelectedItemPosition() > 0;
            // A duration value of 0 is the all-day case: it starts at UTC midnight of the chosen
            // date and lasts 24 hours. Example: 3 hours from 14:00 gives dtend = start +
            // 10,800,000 ms.
            int nDuration = marrDurationMinutes[mDurationSpinner.getSelectedItemPosition()];
            boolean bAllDay = nDuration == 0;
            long lStart = bAllDay ? getAllDayStart() : mstartTime.getTime();
            if (bAllDay)
                nDuration = 24 * 60;

            ContentValues event = new ContentValues();
            event.put("calendar_id", marrCalIDs.get(mCalSpinner.getSelectedItemPosition()));
            event.put("title", medtName.getText().toString());
            event.put("description", medtDesc.getText().toString());
            event.put("eventLocation", medtWhere.getText().toString());
            event.put("dtstart", lStart);
            // Computed in int: the largest value is 1440*60*1000 = 86,400,000, which fits before it
            // is added to the long start.
            event.put("dtend", lStart + (nDuration * 60 * 1000));
            event.put("allDay", bAllDay ? 1 : 0);
            event.put("eventStatus", 1);
            event.put("visibility", 0);
            event.put("transparency", 1);
            event.put("hasAlarm", (bHasReminder ? 1 : 0));
            Uri eventsUri = Uri.parse("content://" + strAuthority + "/events");
            Uri calUri = getContentResolver().insert(eventsUri, event);

            // The provider returns the new event's URI, whose last segment is its row ID; the
            // reminder is linked to the event by that ID.
            long eventID = Long.parseLong(calUri.getLastPathSegment());

            if (calUri != null) {
                if (bHasReminder) {
                    // Reminder-value
                    nReminderMinutes = marrReminderMinutes[mReminderSpinner.getSelectedItemPosition()];

                    ContentValues reminder = new ContentValues();
                    reminder.put("event_id", eventID);
                    reminder.put("method", 1);
                    reminder.put("minutes", nReminderMinutes);

                    Uri remUri = Uri.parse("content://" + strAuthority + "/reminders");
                    getContentResolver().insert(remUri, reminder);
                }
            }

            Toast.makeText(AddToCalendarDlg.this,
                    getString(R.string.toast_savedintocalendar),
                    Toast.LENGTH_SHORT).show();
        }
        catch (Exception ex) {
            // The full stack trace, the cause and the message go to LogToSD as separate entries,
            // then the error toast is shown.
            StringWriter stack = new StringWriter();
            ex.printStackTrace(new PrintWriter(stack));
            com.caldanix.fieldservice.helpfunctions.LogToSD.write("Exception!\n", stack.toString());

            if (ex.getCause() != null)
                com.caldanix.fieldservice.helpfunctions.LogToSD.write("Cause:\n", ex.getCause().toString());

            if (ex.getMessage() != null)
                com.caldanix.fieldservice.helpfunctions.LogToSD.write("Message:\n", ex.getMessage());

            Toast.makeText(AddToCalendarDlg.this,
                    getString(R.string.toast_errorsavingcalendar),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("NewApi")
    private void addToCalendarICS() {
        long nReminderMinutes;
        TimeZone tz;

        try {
            if (mCalSpinner.getSelectedItemPosition() < 0)
                throw new Exception("No calendar to add to!");

            boolean bHasReminder = mReminderSpinner.getSelectedItemPosition() > 0;
            int nDuration = marrDurationMinutes[mDurationSpinner.getSelectedItemPosition()];
            boolean bAllDay = nDuration == 0;
            long lStart = bAllDay ? getAllDayStart() : mstartTime.getTime();
            if (bAllDay)
                nDuration = 24 * 60;

            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, marrCalIDs.get(mCalSpinner.getSelectedItemPosition()));
            values.put(CalendarContract.Events.TITLE, medtName.getText().toString());
            values.put(CalendarContract.Events.DESCRIPTION, medtDesc.getText().toString());
            values.put(CalendarContract.Events.EVENT_LOCATION, medtWhere.getText().toString());
            values.put(CalendarContract.Events.DTSTART, lStart);
            values.put(CalendarContract.Events.DTEND, lStart + (nDuration * 60 * 1000));
            // The device's default zone at save time; an all-day event is kept in UTC.
            tz = bAllDay ? TimeZone.getTimeZone("UTC") : Calendar.getInstance().getTimeZone();
            values.put(CalendarContract.Events.EVENT_TIMEZONE, tz.getID());
            values.put(CalendarContract.Events.ALL_DAY, bAllDay ? 1 : 0);
            values.put(CalendarContract.Events.HAS_ALARM, (bHasReminder ? 1 : 0));

            // The returned URI's last path segment is the new event's row ID, which the reminder
            // insert needs.
            Uri event = getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
            long eventID;
            eventID = Long.parseLong(event.getLastPathSegment());

            if (event != null) {
                if (bHasReminder) {
                    // Reminder-value
                    nReminderMinutes = marrReminderMinutes[mReminderSpinner.getSelectedItemPosition()];

                    ContentValues valReminder = new ContentValues();
                    valReminder.put(CalendarContract.Reminders.MINUTES, nReminderMinutes);
                    valReminder.put(CalendarContract.Reminders.EVENT_ID, eventID);
                    valReminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);

                    getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, valReminder);
                }
            }

            Toast.makeText(AddToCalendarDlg.this,
                    getString(R.string.toast_savedintocalendar),
                    Toast.LENGTH_SHORT).show();
        }
        catch (Exception ex) {
            StringWriter stack = new StringWriter();
            ex.printStackTrace(new PrintWriter(stack));
            com.caldanix.fieldservice.helpfunctions.LogToSD.write("Exception!\n", stack.toString());

            if (ex.getCause() != null)
                com.caldanix.fieldservice.helpfunctions.LogToSD.write("Cause:\n", ex.getCause().toString());

            if (ex.getMessage() != null)
                com.caldanix.fieldservice.helpfunctions.LogToSD.write("Message:\n", ex.getMessage());

            Toast.makeText(AddToCalendarDlg.this,
                    getString(R.string.toast_errorsavingcalendar),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Midnight UTC at the start of the chosen date, where a calendar keeps an all-day event.
     */
    private long getAllDayStart() {
        Calendar calLocal = Calendar.getInstance();
        calLocal.setTime(mstartTime);
        Calendar calUtc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calUtc.clear();
        // Only the local year, month and day carry over, and clear() zeroes the time fields.
        // Example: 23:30 local on day 5 of a month gives 00:00 UTC on day 5, whatever the zone
        // offset.
        calUtc.set(calLocal.get(Calendar.YEAR), calLocal.get(Calendar.MONTH), calLocal.get(Calendar.DAY_OF_MONTH));
        return calUtc.getTimeInMillis();
    }

    /**
     * Replaces the hour and minute of mstartTime but keeps its date, seconds and milliseconds,
     * then refreshes both labels.
     */
    final private TimePickerDialog.OnTimeSetListener mTimeSetListener = new
            TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(RadialPickerLayout timePicker,
                                      int hourOfDay, int min) {
                    Calendar cal = GregorianCalendar.getInstance();

                    cal.setTime(mstartTime);
                    cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    cal.set(Calendar.MINUTE, min);

                    mstartTime = cal.getTime();
                    mbtnDate.setText(DateFormat.getDateInstance(DateFormat.FULL).format(mstartTime));
                    mbtnTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(mstartTime));
                }
            };

    /**
     * Replaces the year, month and day but keeps the time of day; the month arrives in the same
     * zero-based form that showTimeDialog passed to the picker.
     */
    private final DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int month, int day) {
            Calendar cal = GregorianCalendar.getInstance();

            cal.setTime(mstartTime);
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);

            mstartTime = cal.getTime();
            mbtnDate.setText(DateFormat.getDateInstance(DateFormat.FULL).format(mstartTime));
            mbtnTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(mstartTime));
        }
    };

    /**
     * Both pickers start from mstartTime and report through the listeners above; any id other than
     * 0 or 1 does nothing.
     */
    protected void showTimeDialog(int id) {
        Calendar calTmp = Calendar.getInstance();
        DatePickerDialog datePickerDialog;
        TimePickerDialog timePickerDialog;

        switch (id) {
            case 0: /*
                * Create a date dialog with the selected date
				*/
                calTmp.setTime(mstartTime);
                datePickerDialog = DatePickerDialog.newInstance(mDateSetListener, calTmp.get(Calendar.YEAR), calTmp
                        .get(Calendar.MONTH), calTmp.get(Calendar.DAY_OF_MONTH), false, false);
                // When checkFirstDayOfWeek is true, weeks start on Sunday; otherwise they start on
                // Monday.
                if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("checkFirstDayOfWeek", false))
                    datePickerDialog.setFirstDayOfWeek(Calendar.SUNDAY);
                else
                    datePickerDialog.setFirstDayOfWeek(Calendar.MONDAY);
                datePickerDialog.setYearRange(1985, 2100);
                datePickerDialog.show(getSupportFragmentManager(), "datepicker");

                break;

            case 1: /*
                * Create a time dialog with the selected time
				*/
                calTmp.setTime(mstartTime);

                // The 12- or 24-hour layout follows the device's time format setting.
                timePickerDialog = TimePickerDialog.newInstance(mTimeSetListener, calTmp.get(Calendar.HOUR_OF_DAY), calTmp
                        .get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(this));
                timePickerDialog.show(getSupportFragmentManager(), "timepicker");

                break;
        }
    }

}
