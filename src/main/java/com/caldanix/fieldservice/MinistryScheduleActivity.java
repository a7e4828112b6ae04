/*
 * Shows a service year's ministry plan as a scrollable month calendar, where each day can hold
 * planned hours and a comment stored in Realm through MinistryPlannerManager. A toolbar spinner
 * picks the previous, current or next service year. Each change rebuilds the calendar range and
 * starts background threads that fill the day labels, sum the visible month and sum the year, and
 * each thread posts its result to the UI thread. Tapping a day opens a time picker that writes
 * that day's plan. A long press switches to range selection, from which the days can be cleared or
 * duplicated forward through CopyDateDialog and onDuplicate. Month goals are edited from an
 * options menu item, and a checkbox turns on syncing the schedule with the web report.
 */
package com.caldanix.fieldservice;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;

import com.crashlytics.android.Crashlytics;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.MinistryScheduleSync;
import com.caldanix.fieldservice.helpfunctions.PerfToSD;
import com.caldanix.fieldservice.helpfunctions.RealmHelper;
import com.caldanix.fieldservice.internal.MinistryPlannerItem;
import com.caldanix.fieldservice.internal.MinistryPlannerManager;
import com.caldanix.fieldservice.internal.ServiceReportManager;
import com.caldanix.fieldservice.internal.Time;
import com.caldanix.fieldservice.ui.MinistryAssistantActivity;
import com.caldanix.fieldservice.ui.OverlayHelper;
import com.caldanix.fieldservice.ui.nowcards.NowCardListCreator;
import com.squareup.timessquare.CalendarPickerView;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import net.simonvt.app.TimePickerDialogComment;
import net.simonvt.widget.TimePicker;

/**
 * Implements the CopyDateDialog listener so that the dialog opened from the selection action mode
 * can call onDuplicate with the chosen start date, copy method and weekday flag.
 */
public class MinistryScheduleActivity extends MinistryAssistantActivity implements CopyDateDialog.OnDuplicateButtonListner
{
	private CalendarPickerView calendar;
	private Spinner spinner;
	private String currentMonth;
	private TextView txtMonthTotal, txtMonthTotalTime, txtYearTotalTime, txtTipCopy;
	private CheckBox chSyncReport;
	private ActionMode actionMode;
	/**
	 * Each field holds the most recently started thread of its kind, and starting a new update
	 * replaces the reference. The month and year workers compare themselves with their field
	 * before posting, so only the newest one updates the labels.
	 */
	private Thread workerMonthUpdate, workerYearUpdate, workerFillUpdate, workerClearDates;
	/**
	 * Stays -1 until onCreate sets it from saved state or from today's date. It is the year key
	 * for planner reads, goal reads and writes, and the calendar range.
	 */
	private int iCurrentServiceYear = -1;
	/**
	 * initCalendar sets these to midnight on 1 September of the year before the service year and
	 * on 1 September of the service year (month index 8). fillCalendarFromYear walks from
	 * startDate up to, but not including, endDate.
	 */
	final Calendar startDate = Calendar.getInstance(), endDate = Calendar.getInstance();
	/**
	 * Adapter position of the month row treated as current, where 0 is the first month of the
	 * range. The scroll listener and initCalendar keep it, and the month total and the goal dialog
	 * read it.
	 */
	int iLastMonthToShow = -1;
	/**
	 * True when the "inputMode" preference is "hhmm", the default. It is passed to
	 * Time.timeToString for every hours label.
	 */
	private boolean mbIsHhmm;
	/**
	 * Time of the last accepted date tap in milliseconds, used to drop taps that come within 500
	 * ms of it.
	 */
	private long mlTimeForLastTap = 0;

	public MinistryScheduleActivity()
	{
		super(R.layout.activity_ministry_schedule);

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Interrupting does not stop the database loops, which never check the flag. It only makes
		// each worker's updateUI return before it posts to the UI thread.
		if (workerMonthUpdate != null) workerMonthUpdate.interrupt();
		if (workerYearUpdate != null) workerYearUpdate.interrupt();
		if (workerFillUpdate != null) workerFillUpdate.interrupt();
		if (workerClearDates != null) workerClearDates.interrupt();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Find the views

		txtMonthTotal = (TextView) findViewById(R.id.txtTotalMonth);
		txtMonthTotalTime = (TextView) findViewById(R.id.txtTotalYear);
		txtYearTotalTime = (TextView) findViewById(R.id.txtYearTotal);
		txtTipCopy = (TextView) findViewById(R.id.txtTipCopy);

		calendar = (CalendarPickerView) findViewById(R.id.calendar);
		chSyncReport = (CheckBox) findViewById(R.id.checkSyncWithWebReport);

		// Start initializes

		// Get last year in use
		int iYear = 1;

		// After recreation, the year and spinner position come from onSaveInstanceState. A fresh
		// start uses today's service year and spinner index 1, the middle entry.
		if (savedInstanceState != null)
		{
			iCurrentServiceYear = savedInstanceState.getInt("Year");
			if (savedInstanceState.containsKey("Spinner")) iYear = savedInstanceState.getInt("Spinner");
		}
		else
		{
			iCurrentServiceYear = ServiceReportManager.date2ServiceYearInt(new Date());
			iYear = 1;
		}

		// The three entries are this service year minus one, this year and plus one, so spinner
		// positions 0, 1 and 2 map to offsets -1, 0 and +1 in onItemSelected.
		int iCurrentYear = ServiceReportManager.date2ServiceYearInt(new Date());

		ArrayList<String> arrItems = new ArrayList<String>();
		arrItems.add(String.format(getString(R.string.fmtServiceYear), iCurrentYear - 1));
		arrItems.add(String.format(getString(R.string.fmtServiceYear), iCurrentYear));
		arrItems.add(String.format(getString(R.string.fmtServiceYear), iCurrentYear + 1));

		// Check if to use hhmm
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Any stored mode other than "hhmm" makes the labels use the other Time format.
		mbIsHhmm = prefs.getString("inputMode", "hhmm").equals("hhmm");
		chSyncReport.setChecked(prefs.getBoolean("syncReport", false));

		// Get default start of week
		if (prefs.contains("checkFirstDayOfWeek"))
		{
			// When the preference exists, true selects Sunday and false selects Monday. Otherwise
			// the locale's first day of the week is used.
			calendar.setFirstDayOfWeek(prefs.getBoolean("checkFirstDayOfWeek", false) ? Calendar.SUNDAY : Calendar.MONDAY );
		}
		else
		{
			calendar.setFirstDayOfWeek(GregorianCalendar.getInstance(Locale.getDefault()).getFirstDayOfWeek());
		}

		// Initiate the calendars
		initCalendar();

		// Create a view for toolbar title
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
		// Inflates the spinner layout and adds it to the toolbar to act as the title.
		View v = LayoutInflater.from(MinistryScheduleActivity.this).inflate(R.layout.toolbar_with_spinner, toolbar, false);
		toolbar.addView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

		// Create a spinner with the service years
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(MinistryScheduleActivity.this, R.layout.toolbar_with_spinner_item, arrItems);
		adapter.setDropDownViewResource(R.layout.toolbar_with_spinner_item_dropdown);

		spinner = (Spinner) v.findViewById(R.id.spinnerReports);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View view, int position, long id)
			{
				// The range is rebuilt when today's service year differs from the stored one or
				// when the first or last entry is picked. For example, with today's service year
				// 2024 and position 2, the year becomes 2025. Picking position 1 while already on
				// the current year skips the rebuild but still refills the labels and totals.
				if (ServiceReportManager.date2ServiceYearInt(new Date()) != iCurrentServiceYear || (position == 0 || position == 2))
				{
					iCurrentServiceYear = ServiceReportManager.date2ServiceYearInt(new Date());
					if (position == 0) iCurrentServiceYear--; // One less
					else if (position == 2) iCurrentServiceYear++; // One more

					initCalendar();
				}

				// Stops any workers still running for the old year from posting, before new ones
				// are started below. The clear-dates worker is not interrupted here.
				if (workerMonthUpdate != null) workerMonthUpdate.interrupt();
				if (workerYearUpdate != null) workerYearUpdate.interrupt();
				if (workerFillUpdate != null) workerFillUpdate.interrupt();

				fillCalendarFromYear(iCurrentServiceYear);
				updateYearTotal();
				updateMonthTotal(iLastMonthToShow);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});

		// The selection callback that follows performs the first fill of the calendar and the
		// first totals.
		spinner.setSelection(iYear);

		chSyncReport.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				HelpFunctions.syncScheduleLog("Start on checkbox");
				// Checking the box asks for confirmation first. Yes stores the preference and
				// starts a sync whose completion refills the calendar and totals. No unchecks the
				// box, which runs this listener again with false and stores false.
				if (isChecked == true)
				{
					HelpFunctions.syncScheduleLog("Is true");
					new AlertDialog.Builder(MinistryScheduleActivity.this).setTitle(getString(R.string.dlgSyncTitle)).setMessage(getString(R.string.dlgSyncMsg)).setPositiveButton(getString(R.string.btnYes), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							HelpFunctions.syncScheduleLog("Said to sync");
							// Set view to true temporary
							chSyncReport.setChecked(true);

							// Store setting to true
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MinistryScheduleActivity.this);
							// commit writes the preference synchronously before the sync starts.
							prefs.edit().putBoolean("syncReport", true).commit();

							MinistryScheduleSync.SyncMinistryScheduleListener listener = new MinistryScheduleSync.SyncMinistryScheduleListener()
							{
								@Override
								public void onSyncComplete()
								{
									HelpFunctions.syncScheduleLog("Sync is complete");
									fillCalendarFromYear(iCurrentServiceYear);
									updateYearTotal();
									updateMonthTotal(iLastMonthToShow);
									HelpFunctions.syncScheduleLog("Sync is complete 2");
								}
							};

							// Runs the schedule sync with this activity. The listener above
							// redraws the current service year once it reports completion.
							MinistryScheduleSync.syncMinistrySchedule(listener, MinistryScheduleActivity.this);
						}
					}).setNegativeButton(getString(R.string.btnNo), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Unchecking triggers the false branch of this same listener, which
							// persists false.
							chSyncReport.setChecked(false);
						}
					}).show();
				}
				else
				{
					HelpFunctions.syncScheduleLog("Is false");
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MinistryScheduleActivity.this);
					prefs.edit().putBoolean("syncReport", false).commit();
				}
			}
		});

		int iServiceYear = ServiceReportManager.date2ServiceYearInt(GregorianCalendar.getInstance().getTime());
		// Shows the planner introduction overlay when the planner holds no data for today's
		// service year.
		if (MinistryPlannerManager.getInstance(realm).hasYear(iServiceYear) == false)
		{
			OverlayHelper.showOverLay(MinistryScheduleActivity.this, R.layout.overlay_ministryplanner, "Schedule");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle)
	{
		// Both values are read back in onCreate, so a restored activity shows the same year and
		// spinner entry.
		bundle.putInt("Year", iCurrentServiceYear);
		bundle.putInt("Spinner", spinner.getSelectedItemPosition());
		super.onSaveInstanceState(bundle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu m)
	{
		// Item id 2 is the one onOptionsItemSelected checks to open the goal dialog.
		MenuItem item = m.add(0, 2, 0, getString(R.string.txtAddGoal));
		item.setIcon(R.drawable.ic_add_goal);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(m);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		if (menuItem.getItemId() == 2)
		{
			final Dialog onDialog = new Dialog(MinistryScheduleActivity.this);
			onDialog.setContentView(R.layout.dialog_editfield);
			onDialog.setTitle(String.format(getString(R.string.dlgGoalTitle), currentMonth));
			final EditText text = (EditText) onDialog.findViewById(R.id.editText1);
			text.setHint(getString(R.string.txtAddGoal));
			// iLastMonthToShow is a zero-based service month position. Adding one gives the
			// service month that serviceMonth2Month converts, and subtracting one yields a
			// zero-based Calendar month.
			final int iMonth = ServiceReportManager.serviceMonth2Month(iLastMonthToShow + 1) - 1;

			// Put in existing value
			// Find out month
			final Calendar cal = Calendar.getInstance();
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.MONTH, iMonth);
			// The goal key is the first of that month with the year set to the service year
			// number. Reading passes false to getMonthGoal, while the save path passes true before
			// setting hours.
			cal.set(Calendar.YEAR, iCurrentServiceYear);

			ServiceReportManager reporter = ServiceReportManager.getInstance(realm);
			Time timeExisting = reporter.getServiceYear(realm, iCurrentServiceYear).getMonthGoal(cal.getTime(), false).getHours();
			// A zero goal leaves the field empty so that the hint shows.
			if (timeExisting.getTime() != 0) text.setText(Time.timeToString(timeExisting, false, mbIsHhmm));

			text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			onDialog.setCancelable(true);

			Button btnSave = (Button) onDialog.findViewById(R.id.btnRecord);
			btnSave.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					NowCardListCreator.resetTimeBehind();
					// Get text in textbox save it
					double fValue = 0.0;
					try
					{
						// Empty text keeps 0.0 and saves a zero goal. Text that does not parse,
						// such as "abc", becomes -1.0 and triggers the toast instead. "12.5" saves
						// 12.5 hours.
						fValue = Double.parseDouble(text.getText().toString());
					}
					catch (NumberFormatException e)
					{
						if (text.getText().toString().trim().length() > 0) fValue = -1.0;
					}

					if (fValue >= 0.0)
					{
						final double finalGoal = fValue;
						// Builds the same month key as the dialog setup, so the write targets the
						// goal that was displayed.
						final Calendar cal = Calendar.getInstance();
						cal.set(Calendar.DAY_OF_MONTH, 1);
						cal.set(Calendar.MONTH, iMonth);
						cal.set(Calendar.YEAR, iCurrentServiceYear);

						RealmHelper.write(new RealmHelper.Writer()
						{
							@Override
							public void write()
							{
								ServiceReportManager reporter = ServiceReportManager.getInstance(realm);
								reporter.getServiceYear(realm, iCurrentServiceYear).getMonthGoal(cal.getTime(), true).setHours(new Time(finalGoal));
							}
						});

						// Refreshes the month label so that a goal above zero appears as the
						// denominator in the "done/goal" form.
						updateMonthTotal(iLastMonthToShow);

						try
						{
							// Any exception from dismiss is swallowed, and the goal has already
							// been written by then.
							onDialog.dismiss();
						}
						catch (Exception e)
						{

						}
					}
					else
					{
						Toast.makeText(MinistryScheduleActivity.this, getString(R.string.lblEnterValue), Toast.LENGTH_LONG).show();
					}
				}
			});
			onDialog.show();
		}

		return super.onOptionsItemSelected(menuItem);
	}

	private void initCalendar()
	{
		// For service year 2025, the range runs from 1 September 2024 to 1 September 2025. The
		// picker's maximum date is exclusive, so the rows run from September through August.
		startDate.set(Calendar.YEAR, iCurrentServiceYear - 1);
		startDate.set(Calendar.MONTH, 8);
		startDate.set(Calendar.DAY_OF_MONTH, 1);
		startDate.set(Calendar.HOUR_OF_DAY, 0);
		startDate.set(Calendar.MINUTE, 0);
		startDate.set(Calendar.SECOND, 0);
		startDate.set(Calendar.MILLISECOND, 0);

		endDate.set(Calendar.YEAR, iCurrentServiceYear);
		endDate.set(Calendar.MONTH, 8);
		endDate.set(Calendar.DAY_OF_MONTH, 1);
		endDate.set(Calendar.HOUR_OF_DAY, 0);
		endDate.set(Calendar.MINUTE, 0);
		endDate.set(Calendar.SECOND, 0);
		endDate.set(Calendar.MILLISECOND, 0);

		CalendarPickerView.FluentInitializer initWizard = calendar.init(startDate.getTime(), endDate.getTime()).inMode(CalendarPickerView.SelectionMode.SINGLE);

		Date today = new Date();
		// Today is preselected only when it falls inside the range. Other years open with no
		// selection.
		if (today.after(startDate.getTime()) && today.before(endDate.getTime()))
		{
			initWizard.withSelectedDate(new Date());
		}

		calendar.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// The three checks are: the last adapter row has been reached, the last adapter
				// position is visible, and the last child's bottom is within the view height plus
				// one sixth. When all three hold, the final month counts as current even though
				// its row is not at the top. Otherwise the first visible row is current. For
				// example, with 12 rows scrolled to the end, position 11 is chosen.
				final boolean is1 = firstVisibleItem + visibleItemCount == totalItemCount;
				final boolean is2 = is1 && calendar.getLastVisiblePosition() == calendar.getAdapter().getCount() - 1;
				final boolean is3 = is2 && calendar.getChildAt(calendar.getChildCount() - 1).getBottom() <= calendar.getHeight() + calendar.getHeight() / 6;

				if (is1 && is2 && is3)
				{
					// The month total is recomputed only when the current position changes, not on
					// every scroll event.
					if (totalItemCount - 1 != iLastMonthToShow)
					{
						iLastMonthToShow = totalItemCount - 1;

						updateMonthTotal(iLastMonthToShow);
					}
				}
				else if (firstVisibleItem != iLastMonthToShow)
				{
					iLastMonthToShow = firstVisibleItem;

					updateMonthTotal(iLastMonthToShow);
				}

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{

			}
		});

		calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener()
		{
			@Override
			public void onDateSelected(final Date date)
			{
				// Applies in both single and range mode, so a quick second tap is ignored
				// entirely.
				if (System.currentTimeMillis() - mlTimeForLastTap < 500)
				{
					// Ignore a tap that follows the previous one too quickly
					return;
				}
				mlTimeForLastTap = System.currentTimeMillis();

				if (calendar.getSelectionMode() == CalendarPickerView.SelectionMode.SINGLE)
				{
					// Reads the stored plan for the tapped date under the displayed service year.
					MinistryPlannerItem time = MinistryPlannerManager.getInstance(realm).getTime(iCurrentServiceYear, date);

					float fTime = time.getTime();

					int iHours = 1;
					int iMinutes = 0;
					// An empty day opens the picker at 1:00. Otherwise decimal hours are split
					// with rounding to the nearest minute. For example, 2.75 gives 2 hours and
					// (0.75 × 60) + 0.5 = 45.5, truncated to 45 minutes.
					if (fTime != 0.0f)
					{
						// Split into hours and minutes
						iHours = (int) fTime;
						iMinutes = (int) (((fTime - iHours) * 60) + 0.5);
					}

					TimePickerDialogComment timePicker = new TimePickerDialogComment(MinistryScheduleActivity.this, new TimePickerDialogComment.OnTimeSetListenerComment()
					{
						@Override
						public void onTimeSetComment(TimePicker view, int hoursToSet, int minutesToSet, String sComment)
						{
							// Converts back to decimal hours, so 2 h 45 min becomes 2.75.
							final float fTime = (hoursToSet + (float) minutesToSet / 60);

							// Set date to planner
							calendar.setTextOnDate(date, formatToTime(fTime), !sComment.isEmpty());
							// Redraws the day labels after the new text has been set on the tapped
							// date.
							calendar.updateText();

							// The write uses the service year of the tapped date, not the spinner
							// year.
							final int iYear = ServiceReportManager.date2ServiceYearInt(date);

							RealmHelper.write(new RealmHelper.Writer()
							{
								@Override
								public void write()
								{
									MinistryPlannerManager planner = MinistryPlannerManager.getInstance(realm);
									// The plan is written and that year's entries are sorted
									// inside the same RealmHelper.write call.
									planner.planTime(iYear, date, fTime, sComment).sort(iYear);
								}
							});

							// Update the labels
							updateMonthTotal(iLastMonthToShow);
							// Both totals are recomputed on fresh worker threads after the write.
							updateYearTotal();

							// Reset NowCards
							NowCardListCreator.resetTimePlanned();
						}

					}, iHours, iMinutes, time.getComment(), R.string.btnOK, R.string.btnRemove, com.fourmob.datetimepicker.R.string.btnCancel, true);
					timePicker.show();
				}
				else
				{
					// In range mode, a tap only updates the action mode title with the number of
					// selected days.
					int selectSize = calendar.getSelectionSize();

					actionMode.setTitle(String.format(getString(R.string.lblSelectedDays), selectSize));
				}
			}

			@Override
			public void onDateLongClicked(Date date)
			{
				// Start copying
				if (calendar.getSelectionMode() == CalendarPickerView.SelectionMode.SINGLE)
				{
					// Enable multi
					actionMode = startSupportActionMode(new DateSelectActionMode());
					// The action mode is kept in actionMode for title updates and so onDuplicate
					// can finish it. Switching to RANGE lets later taps extend the selection.
					calendar.setSelectionMode(CalendarPickerView.SelectionMode.RANGE);
				}
			}
		});

		// Find out which month is shown
		final int iViewNumber = calendar.getLastVisiblePosition() - calendar.getFirstVisiblePosition();

		// Mirrors the scroll listener when the view is first set up. If the last row is already in
		// view, the final month becomes current; otherwise the first visible row does.
		boolean bAtEnd = calendar.getFirstVisiblePosition() + iViewNumber + 1 == calendar.getCount();

		// If last month shown equals total number of months which equals the last month
		// visible
		if (bAtEnd)
		{
			// Then this is the end
			if (calendar.getFirstVisiblePosition() != iLastMonthToShow)
			{
				iLastMonthToShow = calendar.getCount() - 1;
			}
		}
		else if (calendar.getFirstVisiblePosition() != iLastMonthToShow)
		{
			iLastMonthToShow = calendar.getFirstVisiblePosition();
		}

	}

	private void updateMonthTotal(final int iMonthPosition)
	{
		// Runs on its own thread with its own Realm instance, because Realm instances cannot be
		// shared across threads.
		workerMonthUpdate = new Thread(new Runnable()
		{
			public void run()
			{
				Realm realm = Realm.getDefaultInstance();
				try
				{
					int iYear = iCurrentServiceYear;

					// Month position, between 0 - 11
					// If first four, then switch back one year
					if (iMonthPosition <= 3)
					{
						iYear--;
					}

					// Set up the day loop, before
					final Calendar calCounter = GregorianCalendar.getInstance(), calEnd = GregorianCalendar.getInstance();
					calCounter.set(Calendar.YEAR, iYear);
					calCounter.set(Calendar.MONTH, ServiceReportManager.serviceMonth2Month(iMonthPosition + 1) - 1);
					calCounter.set(Calendar.DAY_OF_MONTH, 1);
					// The counter starts at 1:00 on the first of the month, and the end is
					// midnight on the first of the next month. The loop therefore visits each day
					// of the month exactly once.
					calCounter.set(Calendar.HOUR_OF_DAY, 1);
					calEnd.setTimeInMillis(calCounter.getTimeInMillis());
					calEnd.add(Calendar.MONTH, 1);
					calEnd.set(Calendar.HOUR_OF_DAY, 0);
					calEnd.set(Calendar.MINUTE, 0);
					calEnd.set(Calendar.SECOND, 0);
					calEnd.set(Calendar.MILLISECOND, 0);

					double fMonthTotal = 0;
					while (calCounter.before(calEnd))
					{
						// Adds each day's planned hours, and empty days contribute their stored
						// zero.
						float fCurrentTime = MinistryPlannerManager.getInstance(realm).getTime(iCurrentServiceYear, calCounter.getTime()).getTime();

						fMonthTotal += fCurrentTime;
						calCounter.add(Calendar.DAY_OF_YEAR, 1);
					}
					updateUI(fMonthTotal);
				}
				finally
				{
					realm.close();
				}
			}

			private void updateUI(final double fMonthTotal)
			{
				// Drops the result if this thread was interrupted or a newer month worker has
				// replaced it.
				if (Thread.currentThread().isInterrupted() || Thread.currentThread() != workerMonthUpdate) return;

				runOnUiThread(new Runnable()
				{
					@SuppressLint("NewApi")
					public void run()
					{
						// The UI thread opens its own Realm instance for the goal lookup.
						Realm realm = Realm.getDefaultInstance();
						try
						{
							// Set the month variable
							if (ServiceReportManager.getInstance(realm) != null)
							{
								final int iMonthNumber = ServiceReportManager.serviceMonth2Month(iMonthPosition + 1) - 1;

								final Calendar cal = Calendar.getInstance();
								cal.set(Calendar.DAY_OF_MONTH, 1);
								cal.set(Calendar.MONTH, iMonthNumber);

								// Uses the "MMMM" pattern from API 18 and the standalone "LLLL"
								// pattern below it for the month name.
								SimpleDateFormat fmt = new SimpleDateFormat(android.os .Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? "MMMM" : "LLLL");
								currentMonth = fmt.format(cal.getTime());

								try
								{
									// Records the month name with Crashlytics, ignoring any error
									// it raises.
									if (currentMonth == null)
									{
										Crashlytics.setString("The month", "null");
									}
									else
									{
										Crashlytics.setString("The month", currentMonth);
									}
								}
								catch (Exception e)
								{

								}

								txtMonthTotal.setText(String.format(getString(R.string.monthSummary), currentMonth));

								final ServiceReportManager reporter = ServiceReportManager.getInstance(realm);
								Time goal = reporter.getServiceYear(realm, iCurrentServiceYear).getMonthGoal(cal.getTime(), false).getHours();

								// A positive goal shows the label as "done/goalh". Otherwise only
								// the planned total is shown with an "h" suffix.
								if (goal.getTime() > 0)
								{
									txtMonthTotalTime.setText(String.format("%s/%sh", Time.timeToString(new Time(fMonthTotal), mbIsHhmm, mbIsHhmm), Time.timeToString(goal, true, true)));
								}
								else
								{
									txtMonthTotalTime.setText(Time.timeToString(new Time(fMonthTotal), mbIsHhmm, mbIsHhmm) + "h");
								}
							}
						}
						finally
						{
							realm.close();
						}
					}
				});
			}

		});
		workerMonthUpdate.start();
	}

	private void updateYearTotal()
	{
		workerYearUpdate = new Thread(new Runnable()
		{
			public void run()
			{
				Realm realm = Realm.getDefaultInstance();
				try
				{
					MinistryPlannerManager planner = MinistryPlannerManager.getInstance(realm);
					// The year total comes directly from the planner for the displayed service
					// year.
					double fServiceYearTotal = planner.getYearTotal(iCurrentServiceYear);

					updateUI(fServiceYearTotal);
				}
				finally
				{
					realm.close();
				}
			}

			private void updateUI(final double fServiceYearTotal)
			{
				// The same staleness check as the month worker: interrupted or superseded results
				// are not shown.
				if (Thread.currentThread().isInterrupted() || Thread.currentThread() != workerYearUpdate) return;

				runOnUiThread(new Runnable()
				{
					public void run()
					{
						txtYearTotalTime.setText(Time.timeToString(new Time(fServiceYearTotal), mbIsHhmm, mbIsHhmm) + "h");
					}

				});
			}
		});
		workerYearUpdate.start();
	}

	private void fillCalendarFromYear(final int iYear)
	{
		// Sets the label of every day from the background thread and redraws once on the UI thread
		// at the end. PerfToSD records laps around the fill.
		workerFillUpdate = new Thread(new Runnable()
		{
			public void run()
			{
				PerfToSD.start();
				PerfToSD.lap("Start update calendar");

				Realm realm = Realm.getDefaultInstance();
				try
				{
					final Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(startDate.getTimeInMillis());

					MinistryPlannerManager planner = MinistryPlannerManager.getInstance(realm);

					final long lStart = System.currentTimeMillis();

					// Compares against endDate, so 1 September of the service year itself is not
					// filled.
					while (cal.before(endDate))
					{
						MinistryPlannerItem item = planner.getTime(iYear, cal.getTime());

						// Set to calendar
						calendar.setTextOnDate(cal.getTime(), formatToTime(item.getTime()), !item.getComment().isEmpty());

						cal.add(Calendar.DAY_OF_YEAR, 1);
					}

					final long lEnd = System.currentTimeMillis();

					PerfToSD.lap("Update calendar");

					updateUI();
				}
				finally
				{
					realm.close();
				}
			}

			private void updateUI()
			{
				// Skips only when this worker was interrupted. It does not check whether a newer
				// fill has started.
				if (workerFillUpdate.isInterrupted()) return;

				runOnUiThread(new Runnable()
				{
					public void run()
					{
						calendar.updateText();
						PerfToSD.stop("End update calendar");
					}
				});
			}
		});

		workerFillUpdate.start();
	}

	private void clearDates(final List<Date> selectedDates)
	{
		workerClearDates = new Thread(new Runnable()
		{
			public void run()
			{
				final Realm realm = Realm.getDefaultInstance();
				// Clears every selected date in one Realm transaction by planning 0.0 hours and an
				// empty comment under the displayed service year, and blanks each label.
				realm.executeTransaction(new Realm.Transaction()
				{
					@Override
					public void execute(Realm realm)
					{
						final MinistryPlannerManager planner = MinistryPlannerManager.getInstance(realm);
						for (Date date : selectedDates)
						{
							// Clear date
							calendar.setTextOnDate(date, "", false);

							// Clear time
							planner.planTime(iCurrentServiceYear, date, 0.0, "");
						}
					}
				});

				// Resets the NowCard planned-time data after the clear is committed.
				NowCardListCreator.resetTimePlanned();

				updateUI();

				realm.close();
			}

			private void updateUI()
			{
				if (workerClearDates.isInterrupted()) return;

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Redraws and recomputes both totals on the UI thread once the clear has
						// run.
						calendar.updateText();
						updateYearTotal();
						updateMonthTotal(iLastMonthToShow);
					}
				});
			}
		});
		workerClearDates.start();
	}

	/**
	 * Action mode used while range selecting. Item 0 opens the copy dialog and item 1 clears the
	 * selected days.
	 */
	private final class DateSelectActionMode implements ActionMode.Callback
	{
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			// Add the copy and clear actions
			MenuItem itemAdd = menu.add(0, 0, 1, getString(R.string.lblContinue));
			itemAdd.setIcon(R.drawable.ic_replicate_beyond_arrow);
			MenuItemCompat.setShowAsAction(itemAdd, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

			MenuItem itemDelete = menu.add(0, 1, 0, getString(R.string.lblClear));
			itemDelete.setIcon(R.drawable.ic_delete);
			MenuItemCompat.setShowAsAction(itemDelete, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

			return true;
		}

		// Called each time the action mode is shown. Always called after
		// onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// The title shows the count of selected days, and the tip asks for the end date of the
			// copy.
			mode.setTitle(String.format(getString(R.string.lblSelectedDays), calendar.getSelectionSize()));

			txtTipCopy.setText(getString(R.string.lblSelectCopyEndDate));

			return false; // Return false if nothing is done
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			if (item.getItemId() == 0)
			{
				// Copy these dates
				DialogFragment dFrag = new CopyDateDialog();
				Bundle args = new Bundle();
				List<Date> selectedDates = calendar.getSelectedDates();
				Calendar cal = GregorianCalendar.getInstance();
				// The copy dialog is offered the day after the last entry of the selection as its
				// start. A selection ending on 10 March starts at 11 March.
				cal.setTime(selectedDates.get(selectedDates.size() - 1));
				cal.add(Calendar.DAY_OF_YEAR, 1);
				args.putLong("StartDate", cal.getTimeInMillis());
				dFrag.setArguments(args);
				dFrag.show(getSupportFragmentManager(), "copydate");
			}
			else if (item.getItemId() == 1)
			{
				// Clear the selected dates

				// Get the dates to clear from planner
				final List<Date> selectedDates = calendar.getSelectedDates();

				// Clears the selected days on a background thread.
				clearDates(selectedDates);
			}

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			// Back to single selection, keeping the selected date
			calendar.setSelectionMode(CalendarPickerView.SelectionMode.SINGLE);

			if (calendar.getSelectedDate() != null)
			{
				calendar.selectDate(calendar.getSelectedDate());
			}
			txtTipCopy.setText(getString(R.string.lblSelectDates));
		}
	}

	@Override
	public void onDuplicate(final Date startDate, final int eMethod, final boolean sameWeekDay)
	{
		// With no selection, nothing is copied, but the action mode is still finished below.
		final List<Date> dates = calendar.getSelectedDates();
		final int nDaysToCopy = dates.size();

		if (nDaysToCopy > 0)
		{
			class DuplicateTask extends AsyncTask<Void, Void, Void>
			{
				@Override
				protected void onPreExecute()
				{

				}

				@Override
				protected void onPostExecute(Void result)
				{
					calendar.updateText();
					updateYearTotal();
					updateMonthTotal(iLastMonthToShow);
				}

				@Override
				protected void onCancelled()
				{
					super.onCancelled();
				}

				@Override
				protected Void doInBackground(Void... arg0)
				{
					// Find out the year
					final int iSourceYear = ServiceReportManager.date2ServiceYearInt(dates.get(0));
					final int iOriginDestYear = ServiceReportManager.date2ServiceYearInt(startDate);

					final Realm realm = Realm.getDefaultInstance();

					try
					{
						// Reuses a transaction that is already open on this Realm. Otherwise it
						// begins its own and commits or cancels it around the copy.
						final boolean isInTransaction = realm.isInTransaction();
						final MinistryPlannerManager planner = MinistryPlannerManager.getInstance(realm);


						try
						{
							if (!isInTransaction)
							{
								realm.beginTransaction();
							}

							// Get the time of the dates to copy
							final double[] arrTimes = new double[nDaysToCopy];
							for (int i = 0; i < nDaysToCopy; i++)
							{
								MinistryPlannerItem item = planner.getTime(iSourceYear, dates.get(i));
								arrTimes[i] = item.getTime();
							}

							final Calendar counter = GregorianCalendar.getInstance();
							counter.setTime(startDate);

							int preserveDay = -1;

							if (sameWeekDay)
							{
								preserveDay = counter.get(Calendar.DAY_OF_WEEK);
							}

							final Calendar end = GregorianCalendar.getInstance();

							// Method 0 ends n days after the start, capped at the end of the
							// destination service year; copying 3 days from 11 March fills 11 to
							// 13 March. Method 1 ends one millisecond before the next month, which
							// fills to the end of the start's month. Method 2 ends at the service
							// year's end. Any other value leaves end at the current time.
							switch (eMethod)
							{
								case 0: // Once
									counter.setTime(startDate);
									counter.add(Calendar.DAY_OF_YEAR, nDaysToCopy);

									if (counter.getTime().after(getEndOfServiceYear(iOriginDestYear)))
									{
										end.setTime(getEndOfServiceYear(iOriginDestYear));
									}
									else
									{
										end.setTime(counter.getTime());
									}
									break;

								case 1: // Month
									counter.setTime(startDate);
									counter.add(Calendar.MONTH, 1);
									counter.set(Calendar.DAY_OF_MONTH, 1);
									counter.set(Calendar.HOUR_OF_DAY, 0);
									counter.set(Calendar.MINUTE, 0);
									counter.set(Calendar.SECOND, 0);
									counter.set(Calendar.MILLISECOND, 0);
									counter.add(Calendar.MILLISECOND, -1);

									end.setTime(counter.getTime());
									break;

								case 2: // Year
									end.setTime(getEndOfServiceYear(iOriginDestYear));
									break;
							}

							// Enter the data
							counter.setTime(startDate);

							int i = 0;
							// Cycles through the copied times. After each full pass with
							// sameWeekDay set, the counter skips ahead to the weekday of the start
							// date. For example, Monday to Wednesday copied with method 2 resumes
							// on the following Monday after each pass.
							while (counter.before(end))
							{

								// Enter data
								planner.planTime(iOriginDestYear, counter.getTime(), arrTimes[i], "");
								calendar.setTextOnDate(counter.getTime(), formatToTime(arrTimes[i]), false);
								i++;
								counter.add(Calendar.DAY_OF_YEAR, 1);


								if (i == nDaysToCopy)
								{
									// Go at the day that it begun at
									i = 0;
									if (sameWeekDay)
									{
										while (counter.get(Calendar.DAY_OF_WEEK) != preserveDay)
											counter.add(Calendar.DAY_OF_YEAR, 1);
									}
								}
							}

							// Sort the days
							MinistryPlannerManager.getInstance(realm).sort(iOriginDestYear);

							if (!isInTransaction)
							{
								realm.commitTransaction();
							}
						}
						catch (Exception e)
						{
							if (!isInTransaction)
							{
								realm.cancelTransaction();
							}
						}
					}
					finally
					{
						realm.close();
					}

					// Reset NowCards
					NowCardListCreator.resetTimePlanned();

					// onPostExecute redraws the labels and recomputes both totals on the UI
					// thread.
					return null;
				}
			}

			// Runs the copy off the UI thread. onPostExecute then refreshes the view.
			new DuplicateTask().execute();
		}


		// Exit action mode
		if (actionMode != null) actionMode.finish();
	}

	/**
	 * Midnight on 1 September of the given year, the same exclusive boundary initCalendar uses for
	 * endDate.
	 */
	private Date getEndOfServiceYear(int iYear)
	{
		Calendar cal = GregorianCalendar.getInstance();
		cal.set(Calendar.YEAR, iYear);
		cal.set(Calendar.MONTH, 8);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal.getTime();
	}

	private String formatToTime(double dTime)
	{
		// Values of 0.01 or less give an empty label, so cleared or zero days show nothing. For
		// example, 1.5 is formatted by Time and then suffixed with "h".
		if (dTime > 0.01)
		{
			return Time.timeToString(new Time(dTime), mbIsHhmm, mbIsHhmm) + ("h");
		}
		return "";
	}
}
