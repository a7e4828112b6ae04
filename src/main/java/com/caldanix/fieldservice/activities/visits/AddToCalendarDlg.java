/*
 * Lets the user schedule the next visit for the static Person `mPerson`, which the caller must set
 * before starting the activity. Title and location are prefilled from the person, and a start time
 * is computed or restored from saved state. The user can change the date and time with picker
 * dialogs. On Add, the chosen time is stored back on the person and, if the checkbox is ticked, an
 * event and an optional reminder are inserted through CalendarContract. `mstartTime` is the shared
 * state read by the pickers, the calendar-view button and the insert. The calendar list loads only
 * once calendar permissions are held, and spinner positions index the minute tables and calendar
 * IDs.
 */
package com.caldanix.fieldservice.activities.visits;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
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
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantDialogActivity;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.ui.SpinnerButton;
import com.caldanix.fieldservice.ui.nowcards.NowCardListCreator;
import com.caldanix.fieldservice.utils.DateUtils;
import com.caldanix.fieldservice.utils.LogToSD;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AddToCalendarDlg extends MinistryAssistantDialogActivity {

	/**
	 * Read throughout `onCreate` and written by `addToCalendarFunc` through `setTimeForRV`; when
	 * null, `onCreate` hands off to `ConsistancyChecks.restartIfNull` and returns before any view
	 * is set up.
	 */
	public static Person mPerson; // caller must supply

	private EditText medtName, medtDesc, medtWhere;
	private Spinner mCalSpinner;
	private Spinner mDurationSpinner;
	private Spinner mReminderSpinner;
	private CheckBox mckAddToCalendar;
	private SpinnerButton mbtnDate;
	private SpinnerButton mbtnTime;
	/**
	 * Calendar `_ID` strings kept parallel to the display names in `mCalSpinner`'s adapter, so the
	 * selected spinner position indexes both lists.
	 */
	ArrayList<String> marrCalIDs;
	/**
	 * Stays 0 until `setupCalendarSpinner` completes, for example while calendar permission is not
	 * granted, and then ticking the checkbox shows the no-calendars alert.
	 */
	private int mnCalendars;

	/**
	 * Indexed by reminder spinner position, and must stay in step with the labels built in
	 * `setupReminderSpinner`; index 0 means no reminder, and position 10 gives 12*60 = 720
	 * minutes, labelled "12 hours".
	 */
	private final int[] marrReminderMinutes = { 0, 10, 15, 20, 30, 45, 60, 90, 120, 180, 12 * 60, 24 * 60, 2 * 24 * 60,
			7 * 24 * 60 };
	/**
	 * Indexed by duration spinner position to match `setupDurationSpinner`; index 0 gives a
	 * zero-length event whose end equals its start, and position 8 gives 360 minutes, labelled "6
	 * hours".
	 */
	private final int[] marrDurationMinutes = { 0, 10, 15, 30, 45, 60, 2 * 60, 3 * 60, 6 * 60, 12 * 60 };

	/**
	 * The one start time shared by both pickers, the calendar-view button and the event insert; it
	 * is saved and restored under the key "DateTime".
	 */
	private Date mstartTime = null;

	private final TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
        public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
			// Replaces only the hour and minute of the current start, keeping its date, then
			// refreshes both buttons.
			Calendar c = Calendar.getInstance();
			c.setTime(mstartTime);
			c.set(Calendar.HOUR_OF_DAY, hourOfDay);
			c.set(Calendar.MINUTE, minute);

			mstartTime = c.getTime();
			mbtnDate.setText(DateFormat.getDateInstance(DateFormat.FULL).format(mstartTime));
			mbtnTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(mstartTime));
		}
	};

	private final DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

			// Replaces only the year, month and day, keeping the time of day; the month is
			// zero-based, as `showTimeDialog` seeds the picker from `Calendar.MONTH`.
			Calendar c = Calendar.getInstance();
			c.setTime(mstartTime);
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, monthOfYear);
			c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			mstartTime = c.getTime();
			mbtnDate.setText(DateFormat.getDateInstance(DateFormat.FULL).format(mstartTime));
			mbtnTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(mstartTime));
		}
	};


	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			if (mstartTime == null)
				mstartTime = new Date();

			// `onCreate` reads the same key from the same bundle, so both paths end with the same
			// start time.
			mstartTime.setTime(savedInstanceState.getLong("DateTime", mstartTime.getTime()));

		}
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
		// `mstartTime` can still be null when `onCreate` returned early for a restart, so the
		// current time is saved instead of dereferencing null.
		if (mstartTime == null)
			mstartTime = new Date();

		outState.putLong("DateTime", mstartTime.getTime());
		super.onSaveInstanceState(outState);
	}


	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ConsistancyChecks.installExceptionHandler();

		// Verify that Person is valid, if not, need to restart!
		if (ConsistancyChecks.restartIfNull(mPerson, this))
			return;

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		setContentView(R.layout.addtocalendardlg);

		mCalSpinner = (Spinner) findViewById(R.id.spinnerCalendar);
		mReminderSpinner = (Spinner) findViewById(R.id.spinnerReminder);
		mDurationSpinner = (Spinner) findViewById(R.id.spinnerDuration);
		medtName = (EditText) findViewById(R.id.edtName);
		medtDesc = (EditText) findViewById(R.id.edtDesc);
		medtWhere = (EditText) findViewById(R.id.edtPlace);
		mckAddToCalendar = (CheckBox) findViewById(R.id.chkAddToCalendar);
		ImageButton checkCal = (ImageButton) findViewById(R.id.btnCheckCal);
		final View calendarLayout = findViewById(R.id.layoutCalendar);
		// Hidden until the box is ticked; because the listener is attached before
		// `setupCalendarSpinner` restores the saved tick, that restore also fires it and shows the
		// layout.
		calendarLayout.setVisibility(View.GONE);

		// Only show the rest of the options for adding to calendar if the
		// checkbox is checked!
		mckAddToCalendar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					calendarLayout.setVisibility(View.VISIBLE);
					// First check to see if we found some calendars!
					if (mnCalendars == 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(AddToCalendarDlg.this);
						builder.setMessage(getString(R.string.errNoCalendarsFound)).setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
                            public void onClick(DialogInterface dialog, int which) {
								try {
									dialog.dismiss();
								} catch (Exception e) {
									// ignore errors here!
								}
							}
						});
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
					}
				} else {
					calendarLayout.setVisibility(View.GONE);
				}
			}
		});

		// Check existing events in calendar on entered time!
		checkCal.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				try {
					// Builds the calendar provider's time URI with the start in epoch
					// milliseconds, which asks a calendar app to open at that moment; if none can
					// handle it, or access is refused, the failure is only logged.
					Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
					builder.appendPath("time");
					ContentUris.appendId(builder, mstartTime.getTime());
					Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());
					
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					LogToSD.write("View calendar", e.getMessage());
				} catch (SecurityException e) {
					LogToSD.write("View calendar", e.getMessage());
				}
			}
		});

		// Uses the name when it is non-null and non-empty; otherwise the address becomes the title
		// as well as the location.
		if (mPerson.getName() != null && mPerson.getName().length() != 0)
			medtName.setText(mPerson.getName());
		else
			medtName.setText(mPerson.getAddress());
		medtWhere.setText(mPerson.getAddress());

		Button btnOK = (Button) findViewById(R.id.btnAdd);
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
				finish();
			}
		});

		mbtnDate = (SpinnerButton) findViewById(R.id.btnDate);
		mbtnDate.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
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

		// A saved bundle takes precedence, so a rotation keeps the user's edited time rather than
		// recomputing it.
		if (savedInstanceState != null) {
			if (mstartTime == null)
				mstartTime = new Date();

			mstartTime.setTime(savedInstanceState.getLong("DateTime", mstartTime.getTime()));

		} else {
			// Starts at now; it stays there when the person has no stored visit time.
			Calendar c = Calendar.getInstance();
			if (mPerson != null && mPerson.getTimeForRV() != null) {
				// Without the "SetNewDate" extra, the stored visit time is reused unchanged.
				if (!getIntent().getBooleanExtra("SetNewDate", false))
					c.setTime(mPerson.getTimeForRV());
				else {

					/*
					 * Need to adjust the date for the revisit depending upon the
					 * last date of visit, rest the time to same as for last visit
					 */

					// We had a previous visit date, check next revisit date and
					// reschedule!
					Calendar dtLast = Calendar.getInstance();
					dtLast.setTime(mPerson.getTimeForRV());

					// The value from `DateUtils.getDateDiff` between the first info entry's visit
					// date and the stored time is added as days to today, and only when it lies
					// from 3 to 21 inclusive; a result of 10 gives today plus 10 days, while 30
					// adds nothing.
					int nDiff = 7; // default to a week from now!

					if (mPerson.getInfo() != null && mPerson.getInfo().size() > 0) {
						// Also get difference of when last visited!
						nDiff = Math.abs(DateUtils.getDateDiff(
								mPerson.getInfo().get(0).getVisitDate(), mPerson.getTimeForRV()));
					}

					// Add from today, not last visit!
					if (nDiff <= 21 && nDiff >= 3)
						c.add(Calendar.DAY_OF_MONTH, nDiff);

					// The time of day is copied from the stored visit whether or not days were
					// added.
					c.set(Calendar.HOUR_OF_DAY, dtLast.get(Calendar.HOUR_OF_DAY));
					c.set(Calendar.MINUTE, dtLast.get(Calendar.MINUTE));

					// If it is less than a day, just set it in a week from now!
					Calendar dtToday = Calendar.getInstance();
					// The threshold is now plus 23 hours. Once 3 or more days were added the
					// candidate always lies beyond it, so in practice this fallback only fires
					// when the difference was out of range.
					dtToday.add(Calendar.DAY_OF_YEAR, 1);
					dtToday.add(Calendar.HOUR_OF_DAY, -1);

					if (c.before(dtToday)) {
						// The fallback is a week from today at the previous visit's hour and
						// minute.
						c = Calendar.getInstance();
						c.set(Calendar.HOUR_OF_DAY, dtLast.get(Calendar.HOUR_OF_DAY));
						c.set(Calendar.MINUTE, dtLast.get(Calendar.MINUTE));
						c.add(Calendar.DAY_OF_YEAR, 7);
					}

				}
			}

			mstartTime = c.getTime();
		}


		mbtnDate.setText(DateFormat.getDateInstance(DateFormat.FULL).format(mstartTime));
		mbtnTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(mstartTime));

		// If both calendar permissions are already held, the spinner fills now; otherwise it fills
		// later from `onRequestPermissionsResult`. The reminder and duration lists need no
		// permission.
		AddToCalendarDlgPermissionsDispatcher.setupCalendarSpinnerWithPermissionCheck(this);

		setupReminderSpinner();
		setupDurationSpinner();

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarding is required, because this is the only path that fills the calendar spinner
		// after the user grants permission.
		AddToCalendarDlgPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	void addToCalendarFunc() {
		// Check if we want to add to calendar or not!
        try {
          // The OK result is set before any work; failures inside `addToCalendarICS` are caught
          // there, so the caller still receives OK.
          setResult(RESULT_OK);

          if (mckAddToCalendar.isChecked()) {
        	  addToCalendarICS();
        	  
    		// The chosen calendar's display name is remembered so that `setupCalendarSpinner` can
    		// preselect it next time.
    		PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("lastCalendar",
    				(String) mCalSpinner.getSelectedItem()).commit();
          }

          // The checkbox state is saved whether ticked or not, so the next dialog opens with the
          // same choice once calendars load.
          PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit()
          .putBoolean("addToCalendar", mckAddToCalendar.isChecked()).commit();

          // The chosen time is stored on the person even when nothing is written to the calendar.
          mPerson.setTimeForRV(mstartTime);

        } catch (Exception e) {
          Toast.makeText(this, R.string.errNoCalendarsFound, Toast.LENGTH_SHORT).show();
        }

		// Runs after the try block, so scheduled-visit cards are reset and the dialog closes even
		// when an exception was caught.
		NowCardListCreator.resetScheduledVisits();
		this.finish();
	}

	void setupCalendarSpinner() {

		// try to retreive from any existing Calendar account!
		try {
			// Only the display name and ID are needed, for the spinner labels and for
			// `Events.CALENDAR_ID`.
			String[] projection = new String[] { CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
					CalendarContract.Calendars._ID };

			// Picks out the calendars that you own or have administration
			// rights over, the rest have probably subscribed to it...
			String selection = "(" + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " = ? OR " + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " = ? OR "
							+ CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " = ? OR " + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " = ?)";
			
			// The values bind in order to the four placeholders, which match calendars with owner,
			// editor, contributor or root access; read-only calendars are left out.
			String[] selectionArgs = new String[] { 
					Integer.toString(CalendarContract.Calendars.CAL_ACCESS_OWNER), 
					Integer.toString(CalendarContract.Calendars.CAL_ACCESS_EDITOR), 
					Integer.toString(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR), 
					Integer.toString(CalendarContract.Calendars.CAL_ACCESS_ROOT)
			};
			
			Cursor calCursor = getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
					projection, selection, selectionArgs, null);

			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String lastCal = p.getString("lastCalendar", "");
			// Stays -1 when no name matches the saved one; with duplicate names, the last match
			// wins.
			int nSelPos = -1;

			marrCalIDs = new ArrayList<String>();
			ArrayList<String> arrCalNames = new ArrayList<String>();
			if (calCursor.moveToFirst()) {
				// Counts only rows that were kept, so it equals the adapter position of the row
				// being added.
				int n = 0;
				int nDispName = calCursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
				int nID = calCursor.getColumnIndex(CalendarContract.Calendars._ID);
				do {
					// Rows with a null name or ID are skipped before `n` is incremented;
					// `continue` in a do-while still evaluates `moveToNext`.
					if (calCursor.getString(nDispName) == null || calCursor.getString(nID) == null)
						continue;
					arrCalNames.add(calCursor.getString(nDispName));
					marrCalIDs.add(calCursor.getString(nID));

					if (calCursor.getString(nDispName).equals(lastCal)) {
						nSelPos = n;
					}

					n++;
				} while (calCursor.moveToNext());
			}
			calCursor.close();

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
					arrCalNames);

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mCalSpinner.setAdapter(adapter);
			// Without a match the spinner keeps its default first item.
			if (nSelPos != -1 && nSelPos < arrCalNames.size())
				mCalSpinner.setSelection(nSelPos, false);

			// Any exception before this point leaves the count unchanged, which is 0 on a first
			// load.
			mnCalendars = arrCalNames.size();

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// The checkbox is restored only here, so it stays unticked when the calendar query
			// fails or permission is denied.
			mckAddToCalendar.setChecked(preferences.getBoolean("addToCalendar", false));

		} catch (Exception ex) {
			LogToSD.write("setupCalendarSpinner", ex.getMessage());
		}
	}

	/**
	 * Builds 14 labels, one for each entry of `marrReminderMinutes` in the same order; the first
	 * eight print the table value in minutes, and the rest are fixed text for 2, 3, 12 and 24
	 * hours, 2 days and 1 week.
	 */
	private void setupReminderSpinner() {
		ArrayList<String> arrReminders = new ArrayList<String>();

		String strMinutes = getString(R.string.lblMinutes);
		String strHour = getString(R.string.strHourSmall);
		String strHours = getString(R.string.strHoursSmall);
		String strDays = getString(R.string.lblDays);
		String strWeeks = getString(R.string.lblWeekSmall);

		arrReminders.add(getString(R.string.lblNoReminder));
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
		arrReminders.add(String.format("1 %s", strWeeks));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				arrReminders);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mReminderSpinner.setAdapter(adapter);
	}

	/**
	 * Builds 10 labels, one for each entry of `marrDurationMinutes`; positions 1 to 4 print the
	 * table value, and the rest are fixed text matching 60, 120, 180, 360 and 720 minutes.
	 */
	private void setupDurationSpinner() {
		ArrayList<String> arrDurations = new ArrayList<String>();

		String strMinutes = getString(R.string.lblMinutes);
		String strHour = getString(R.string.strHourSmall);
		String strHours = getString(R.string.strHoursSmall);
		arrDurations.add(getString(R.string.strNA));
		arrDurations.add(String.format("%d %s", marrDurationMinutes[1], strMinutes));
		arrDurations.add(String.format("%d %s", marrDurationMinutes[2], strMinutes));
		arrDurations.add(String.format("%d %s", marrDurationMinutes[3], strMinutes));
		arrDurations.add(String.format("%d %s", marrDurationMinutes[4], strMinutes));
		arrDurations.add(String.format("1 %s", strHour));
		arrDurations.add(String.format("2 %s", strHours));
		arrDurations.add(String.format("3 %s", strHours));
		arrDurations.add(String.format("6 %s", strHours));
		arrDurations.add(String.format("12 %s", strHours));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				arrDurations);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mDurationSpinner.setAdapter(adapter);
	}

	// Adds to calendar using API 14/Ice Cream Sandwich
	@SuppressLint({ "NewApi", "NewApi" })
	private void addToCalendarICS() {

		try {
			// An empty calendar spinner reports position -1; the thrown exception is caught below
			// and shows the could-not-add message.
			if (mCalSpinner.getSelectedItemPosition() < 0)
				throw new Exception("No calendar to add to!");

			// Create the event in the selected calendar
			boolean bReminder = mReminderSpinner.getSelectedItemPosition() > 0;
			int nDurationMinutes = marrDurationMinutes[mDurationSpinner.getSelectedItemPosition()];

			ContentValues cv = new ContentValues();
			cv.put(Events.CALENDAR_ID, marrCalIDs.get(mCalSpinner.getSelectedItemPosition()));
			cv.put(Events.TITLE, medtName.getText().toString());
			cv.put(Events.DESCRIPTION, medtDesc.getText().toString());
			cv.put(Events.EVENT_LOCATION, medtWhere.getText().toString());
			cv.put(Events.DTSTART, mstartTime.getTime());
			// Minutes are converted to milliseconds: 45 minutes adds 45*60*1000 = 2,700,000 ms.
			// The largest entry, 720 minutes, gives 43,200,000, which fits in an int.
			cv.put(Events.DTEND, mstartTime.getTime() + nDurationMinutes * 60 * 1000); // Duration in milliseconds
			// The device's default time zone ID is used, matching the zone in which the pickers
			// read and set `mstartTime`.
			cv.put(Events.EVENT_TIMEZONE, Calendar.getInstance().getTimeZone().getID());

			cv.put(Events.HAS_ALARM, bReminder ? 1 : 0); // 0 for false, 1 for
															// true

			Uri uri = getContentResolver().insert(Events.CONTENT_URI, cv);
			// Get the event ID that is the last element in the Uri
			long lEventID = Long.parseLong(uri.getLastPathSegment());

			if (bReminder) {
				// Set up reminder
				long nReminderMinutes = marrReminderMinutes[mReminderSpinner.getSelectedItemPosition()];
				cv = new ContentValues();
				cv.put(Reminders.MINUTES, nReminderMinutes);
				cv.put(Reminders.EVENT_ID, lEventID);
				cv.put(Reminders.METHOD, Reminders.METHOD_ALERT);
				uri = getContentResolver().insert(Reminders.CONTENT_URI, cv);
			}

			// Just inform the user if we got past here!
			Toast.makeText(this, getString(R.string.lblAddedToCalendar), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			// The full stack trace, cause and message are written to the log, then the user sees a
			// short error toast; nothing propagates to `addToCalendarFunc`.
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			LogToSD.write("Exception!\n", errors.toString());
			if (e.getCause() != null)
				LogToSD.write("Cause:\n", e.getCause().toString());
			if (e.getMessage() != null)
				LogToSD.write("Message:\n", e.getMessage());

			Toast.makeText(this, getString(R.string.errCouldNotAddToCalendar), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 0 opens the date picker and 1 opens the time picker; other values do nothing. Both are
	 * seeded from the current `mstartTime`.
	 */
	protected void showTimeDialog(int n) {
		Calendar c;
		switch (n) {
		case 0:

			c = Calendar.getInstance();
			c.setTime(mstartTime);
			DatePickerDialog d = DatePickerDialog.newInstance(mDateSetListener, c.get(Calendar.YEAR),
					c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), false, false);
			boolean bNoMonday = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean(
					"checkFirstDayOfWeek", false);
			// When the preference is true, weeks start on Sunday; otherwise they start on Monday.
			d.setFirstDayOfWeek(bNoMonday == true ? Calendar.SUNDAY : Calendar.MONDAY);
			d.setYearRange(1985, 2100);
			d.show(getSupportFragmentManager(), "datepicker");
			break;
		case 1:

			c = Calendar.getInstance();
			c.setTime(mstartTime);

			// The clock style follows the system's 24-hour setting.
			TimePickerDialog.newInstance(mTimeSetListener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
					android.text.format.DateFormat.is24HourFormat(this)).show(getSupportFragmentManager(), "timepicker");

			break;
		}
	}

}
