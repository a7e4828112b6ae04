/*
 * Shows one service year of planned ministry hours as a scrolling calendar, one list position per
 * month from September 1 of the year before the service year up to September 1 of the service
 * year. Tapping a day opens a time picker whose result is written to Realm through
 * MinistryPlannerManager, while a long press switches to range selection with copy and clear
 * actions. Day texts, the visible month's total and goal, and the year total are computed on
 * background threads. Those threads are kept in fields, and their UI posts are dropped once a
 * newer call has replaced or interrupted them. The toolbar spinner switches between the previous,
 * current and next service year, re-initialising the calendar and reloading everything.
 */
package com.caldanix.fieldservice.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantActivity;
import com.caldanix.fieldservice.backupsync.MinistryScheduleSync;
import com.caldanix.fieldservice.dialogs.CopyDateDialog;
import com.caldanix.fieldservice.internal.report.MinistryPlannerItem;
import com.caldanix.fieldservice.internal.report.MinistryPlannerManager;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.Time;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.ui.OverlayHelper;
import com.caldanix.fieldservice.ui.nowcards.NowCardListCreator;
import com.caldanix.fieldservice.utils.PerfToSD;
import com.squareup.timessquare.CalendarPickerView;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.simonvt.app.TimePickerDialogComment;
import net.simonvt.widget.TimePicker;

/**
 * Implements CopyDateDialog's OnDuplicateButtonListner so the copy dialog opened from the action
 * mode can hand its choices back to onDuplicate.
 */
public class MinistryScheduleActivity extends MinistryAssistantActivity implements CopyDateDialog.OnDuplicateButtonListner
{
	private TextView txtMonthTotal;
	
	private TextView txtMonthTotalTime;
	private TextView txtYearTotalTime;
	private TextView txtTipCopy;

	private CalendarPickerView calendar;
	private ActionMode actionMode;
	private CheckBox chSyncReport;

	private Spinner spinner;

	/**
	 * Mutable range shared with initCalendar, which resets them for each year, and with
	 * fillCalendarFromYear, which reads them on its worker thread.
	 */
	final Calendar startDate = Calendar.getInstance();
	final Calendar endDate = Calendar.getInstance();

	/**
	 * Month name written by the month-total UI runnable and used as the goal dialog's title; it
	 * stays null until the first month update has posted.
	 */
	private String currentMonth;

	//Position of the month that's visible last
	int iLastMonthToShow = -1;
	
	/**
	 * Service year on display; initCalendar turns year N into the range September 1 of N-1 to
	 * September 1 of N.
	 */
	private int iCurrentServiceYear = -1;

	/**
	 * Each update method replaces its field with a new thread on every call, so a field always
	 * holds the latest worker for that job.
	 */
	private Thread workerMonthUpdate;
	private Thread workerYearUpdate;
	private Thread workerFillUpdate;
	private Thread workerClearDates;
    
    /**
     * Time of the last accepted day tap; taps arriving less than 500 ms later are ignored.
     */
    private long mlTimeForLastTap = 0;
	/**
	 * True when the "inputMode" preference is "hhmm", its default; passed to Time.timeToString for
	 * every displayed total.
	 */
	private boolean mbIsHhmm;

	public MinistryScheduleActivity()
	{
		super(R.layout.ministry_schedule_fragment);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// interrupt() only sets a flag; the workers check it just before posting to the UI, so an
		// already running database loop still finishes.
		if(workerMonthUpdate != null)
			workerMonthUpdate.interrupt();
		
		if(workerYearUpdate != null)
			workerYearUpdate.interrupt();
		
		if(workerFillUpdate != null)
			workerFillUpdate.interrupt();
		
		if(workerClearDates != null)
			workerClearDates.interrupt();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		txtMonthTotal = (TextView)findViewById(R.id.textMonthTotal);
		txtMonthTotalTime = (TextView)findViewById(R.id.textMonthTotalTime);
		txtYearTotalTime = (TextView)findViewById(R.id.textYearTotalTime);
		txtTipCopy = (TextView)findViewById(R.id.textTipCopy);
		
		calendar = (CalendarPickerView) findViewById(R.id.calendar_view);
		chSyncReport = (CheckBox)findViewById(R.id.checkSyncReport);
		
		// Index 1 is the middle spinner entry, the current service year, since the list below is
		// built as now-1, now, now+1.
		int iServiceYearSpinner = 1;
		if(savedInstanceState != null)
		{
			iCurrentServiceYear = savedInstanceState.getInt("Year");
			
			if(savedInstanceState.containsKey("Spinner"))
				iServiceYearSpinner = savedInstanceState.getInt("Spinner");
		}
		else
		{
			iCurrentServiceYear = ServiceReportManager.date2ServiceYearInt(new Date());
		}

		// The spinner labels are always relative to today's service year, even when a different
		// year was restored from the bundle.
		int iServiceYearNow = ServiceReportManager.date2ServiceYearInt(new Date());
		ArrayList<String> spinnerValues = new ArrayList<>();
		spinnerValues.add(String.format(getString(R.string.strServiceYearNumber), iServiceYearNow - 1));
		spinnerValues.add(String.format(getString(R.string.strServiceYearNumber), iServiceYearNow));
		spinnerValues.add(String.format(getString(R.string.strServiceYearNumber), iServiceYearNow + 1));
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        mbIsHhmm = prefs.getString("inputMode", "hhmm").equals("hhmm");
		boolean bSyncReport = prefs.getBoolean("syncReport", false);
		// Set before the change listener is attached further down, so restoring a saved true value
		// does not open the confirmation dialog.
		chSyncReport.setChecked(bSyncReport);

		// A stored false means Monday and a stored true means Sunday; with no stored value the
		// device locale decides.
		if(prefs.contains("checkFirstDayOfWeek"))
		{
			if(prefs.getBoolean("checkFirstDayOfWeek", false) == false)
				calendar.setFirstDayOfWeek(Calendar.MONDAY);
			else
				calendar.setFirstDayOfWeek(Calendar.SUNDAY);
		}
		else
		{
			calendar.setFirstDayOfWeek(Calendar.getInstance(Locale.getDefault()).getFirstDayOfWeek());
		}
        
        // Needs iCurrentServiceYear already set, because it builds the calendar range from it.
        initCalendar();
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.custom_action_bar);
		View spinnerContainer = LayoutInflater.from(this).inflate(R.layout.toolbar_spinner, toolbar, false);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		toolbar.addView(spinnerContainer, lp);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.toolbar_spinner_item_actionbar, spinnerValues);
		adapter.setDropDownViewResource(R.layout.toolbar_spinner_item_dropdown);
		spinner = (Spinner) spinnerContainer.findViewById(R.id.toolbar_spinner);
		spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,  long id)
			{
				// Re-init is skipped only when the current service year is already shown and the
				// middle entry is picked; otherwise the year is recomputed from today. With
				// today's year N, position 0 gives N-1, so the calendar spans September 1 of N-2
				// to September 1 of N-1.
				int iServiceYear = ServiceReportManager.date2ServiceYearInt(new Date());
				boolean isTrackingNowMode = iServiceYear == iCurrentServiceYear;
				if(!isTrackingNowMode || pos == 0 || pos == 2)
				{
					iCurrentServiceYear = ServiceReportManager.date2ServiceYearInt(new Date()); //Set to now
					if(pos == 0)
						iCurrentServiceYear--;
					else if(pos == 2)
						iCurrentServiceYear++;

					initCalendar();	
				}
                
                // Interrupting the older workers keeps their results from being posted over the
                // data of the newly chosen year.
                if(workerMonthUpdate != null)
                    workerMonthUpdate.interrupt();
				
                if(workerYearUpdate != null)
                    workerYearUpdate.interrupt();
				
                if(workerFillUpdate != null)
                    workerFillUpdate.interrupt();
				
				// Runs on every selection, even when the year did not change, so choosing the same
				// entry reloads the day texts and totals.
				fillCalendarFromYear(iCurrentServiceYear);
				updateYearTotal();
				updateMonthTotal(iLastMonthToShow);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
				
			}
		});
        
        // onCreate never calls fillCalendarFromYear itself; the day texts and totals are loaded
        // when the spinner reports this selection to the listener above.
        spinner.setSelection(iServiceYearSpinner);
		
		chSyncReport.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) 
			{
				// Checking the box only asks for confirmation; the preference becomes true only on
				// Yes, which also starts a sync and reloads the calendar after it.
				if(isChecked)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(MinistryScheduleActivity.this);
					builder.setTitle(getString(R.string.strSyncSchedule))
						.setMessage(getString(R.string.strSyncReportDesc))
						.setPositiveButton(getString(R.string.strYes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) 
							{
								// The box is already checked here, so this call does not report a
								// change and the listener is not re-entered.
								chSyncReport.setChecked(true);
								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MinistryScheduleActivity.this);
								prefs.edit().putBoolean("syncReport", true).commit();
								
								//Sync ministry schedule
								MinistryScheduleSync.syncMinistrySchedule(new MinistryScheduleSync.SyncMinistryScheduleListener() 
								{
									@Override
									public void onSyncComplete() 
									{
										fillCalendarFromYear(iCurrentServiceYear);
										updateYearTotal();
										updateMonthTotal(iLastMonthToShow);
									}
								},MinistryScheduleActivity.this);
							}
						})
						.setNegativeButton(getString(R.string.strNo), new DialogInterface.OnClickListener() 
						{
			                   public void onClick(DialogInterface dialog, int id) 
			                   {
									// Unchecking re-enters this listener through the else branch,
									// which stores false for "syncReport".
									chSyncReport.setChecked(false);
			                   }
			               }).show();
				}
				else
				{
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MinistryScheduleActivity.this);
					prefs.edit().putBoolean("syncReport", false).commit();
				}
			}
		});
    	
    	// This local Calendar shadows the calendar view field for the rest of onCreate.
    	Calendar calendar = Calendar.getInstance();
		Date date = calendar.getTime();
		int iServiceYear = ServiceReportManager.date2ServiceYearInt(date);
		// The "Schedule" overlay is shown when there are no planner entries yet for today's
		// service year.
		boolean bHasEntryForYear = MinistryPlannerManager.getInstance(realm).hasYear(iServiceYear);
		if(!bHasEntryForYear)
			OverlayHelper.showOverLay(this, R.layout.overlay_view_schedule, "Schedule");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		// Both values are read back in onCreate: "Year" restores iCurrentServiceYear and "Spinner"
		// the selected entry.
		outState.putInt("Year", iCurrentServiceYear);
		outState.putInt("Spinner", spinner.getSelectedItemPosition());
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{		
        // Id 2 marks the goal action; the range action mode uses ids 0 and 1 in its own menu.
        MenuItemCompat.setShowAsAction(
                menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.actionSetGoal)).
                        setIcon(R.drawable.ic_action_achievement), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        
        return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == 2)
		{
			final Dialog dialog = new Dialog(MinistryScheduleActivity.this);
			dialog.setContentView(R.layout.inputdialog);
			dialog.setTitle(String.format(getString(R.string.hourGoalInfo), currentMonth));

			final EditText text = (EditText) dialog.findViewById(R.id.inputText);
			text.setHint(getString(R.string.actionSetGoal));

			//Get the goal of the current month
			final int iMonth = ServiceReportManager.serviceMonth2Month(iLastMonthToShow + 1) - 1;
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.MONTH, iMonth);
			cal.set(Calendar.YEAR, iCurrentServiceYear);
			
			Time goalTime = ServiceReportManager.getInstance(realm).
					getServiceYear(realm, iCurrentServiceYear).getMonthGoal(cal.getTime(), false).getHours();
			// A zero goal leaves the field empty so the hint is shown instead of a zero.
			if(goalTime.getTime() != 0)
				text.setText(Time.timeToString(goalTime, false, mbIsHhmm));

            text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

			dialog.setCancelable(true);

			Button btnOK = (Button) dialog.findViewById(R.id.btnOK);

			btnOK.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) 
				{
					NowCardListCreator.resetTimeBehind();
					
					double fNumbers = 0f;
					try
					{
						fNumbers = Double.parseDouble(text.getText().toString());
					}
					catch (NumberFormatException nfe)
					{
						// Input that is only whitespace counts as empty and keeps the 0 goal; any
						// other unparseable text becomes -1 and is rejected below.
						if(text.getText().toString().trim().length() > 0)
							fNumbers = -1;
					}

					// The negated test also rejects NaN, which Double.parseDouble accepts, as well
					// as negative values and unparseable input. Empty input stays 0 and is stored
					// as a zero goal.
					if(!(fNumbers >= 0.0f)) 
					{
						Toast.makeText(MinistryScheduleActivity.this, getString(R.string.errGreaterThanZero), Toast.LENGTH_LONG).show();
					}
					else
					{
						// Rebuilt rather than reusing the outer cal, with the same day, month and
						// year, so the write targets the month whose goal was shown.
						final Calendar cal = Calendar.getInstance();
						cal.set(Calendar.DAY_OF_MONTH, 1);
						cal.set(Calendar.MONTH, iMonth);
						cal.set(Calendar.YEAR, iCurrentServiceYear);
                        
                        final double finalNumbers = fNumbers;
                        // getMonthGoal gets true here, where the goal is written, and false in the
                        // read-only lookups.
                        RealmHelper.write(new RealmHelper.Writer() {
							@Override
							public void write() 
							{
								ServiceReportManager.getInstance(realm).
										getServiceYear(realm, iCurrentServiceYear).
										getMonthGoal(cal.getTime(), true).setHours(new Time(finalNumbers));
							}
						});
						// Starts a new month worker so the total line shows the new goal.
						updateMonthTotal(iLastMonthToShow);

						// Any exception from dismiss is ignored; the goal is already stored at
						// this point.
						try {
							dialog.dismiss();
						}
						catch(Exception e) 
						{
							
						}
					}
				}
			});
			dialog.show();
		}
		
		// The base class result is returned even after the goal item was handled here.
		return super.onOptionsItemSelected(item);
	}

	private void initCalendar()
	{
		// Only the date and time fields are set; the calendar fields are reused each time the year
		// changes.
		startDate.set(Calendar.YEAR, iCurrentServiceYear - 1);
		startDate.set(Calendar.MONTH, Calendar.SEPTEMBER);
		startDate.set(Calendar.DAY_OF_MONTH, 1);
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);
        
        endDate.set(Calendar.YEAR, iCurrentServiceYear);
		endDate.set(Calendar.MONTH, Calendar.SEPTEMBER);
		endDate.set(Calendar.DAY_OF_MONTH, 1);
        endDate.set(Calendar.HOUR_OF_DAY, 0);
        endDate.set(Calendar.MINUTE, 0);
        endDate.set(Calendar.SECOND, 0);
        endDate.set(Calendar.MILLISECOND, 0);

		CalendarPickerView.FluentInitializer intializer = calendar.
				init(startDate.getTime(), endDate.getTime()).
				inMode(CalendarPickerView.SelectionMode.SINGLE);

		Date now = new Date();
		// Today is preselected only when it falls strictly inside the range, which happens when
		// the current service year is shown.
		if(now.after(startDate.getTime()) && now.before(endDate.getTime()))
			intializer.withSelectedDate(new Date());
		
		calendar.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, final int totalItemCount)
			{
				// When the list is scrolled to its end and the last child's bottom is within the
				// view height plus one sixth, the last month counts as the visible one; otherwise
				// the first visible month does.
				if((firstVisibleItem + visibleItemCount) == totalItemCount && calendar.getLastVisiblePosition() == calendar.getAdapter().getCount() - 1 && calendar.getChildAt( calendar.getChildCount()-1).getBottom() <= calendar.getHeight() + (calendar.getHeight()/6)) 
				{
					// Recomputes only when the position changes, so ordinary scroll events do not
					// start a month worker each time.
					if( totalItemCount - 1 != MinistryScheduleActivity.this.iLastMonthToShow)
					{
						MinistryScheduleActivity.this.iLastMonthToShow = totalItemCount - 1;
						updateMonthTotal(MinistryScheduleActivity.this.iLastMonthToShow);
					}
				}
				else
				{
					if(firstVisibleItem != MinistryScheduleActivity.this.iLastMonthToShow)
					{
						MinistryScheduleActivity.this.iLastMonthToShow = firstVisibleItem;
						updateMonthTotal(MinistryScheduleActivity.this.iLastMonthToShow);
					}
				}
			}
 
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				
			}
		});
		
		calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {			
			@Override
			public void onDateSelected(final Date date) 
			{
                // A second date event within 500 ms of the previous one is dropped before any
                // dialog opens.
                if(System.currentTimeMillis() - mlTimeForLastTap < 500)
                    return;
                
                mlTimeForLastTap = System.currentTimeMillis();
                
				// In SINGLE mode a tap edits that day's time; in RANGE mode, entered by a long
				// press, it only updates the count in the action mode title.
				if(calendar.getSelectionMode() == CalendarPickerView.SelectionMode.SINGLE)
				{
					MinistryPlannerItem item = MinistryPlannerManager.getInstance(realm).getTime(iCurrentServiceYear, date);
					float fVal = item.getTime();
					
					// An empty day opens the picker at 1 hour 0 minutes.
					int iHour = 1;
					int iMinute = 0;
					
					if(fVal != 0)
					{
						iHour = (int) fVal;
						// Fractional hours are split and the minutes rounded: 2.333 gives hour 2
						// and (int)(0.5 + 19.98) = 20 minutes.
						iMinute = (int) (0.5 + (fVal - iHour) * 60);
					}
					
					TimePickerDialogComment dlg = new TimePickerDialogComment(MinistryScheduleActivity.this, 
							new TimePickerDialogComment.OnTimeSetListenerComment() 
					{
						@Override
						public void onTimeSetComment(	TimePicker timePicker, final int iHour, final int iMinute, final String strComment) 
						{
							// Converts back to fractional hours, for example 1 h 45 min gives
							// 1.75.
							final float fTime = iHour + ((float)iMinute)/60.0f;
							// The third argument flags whether the day has a comment; the text is
							// shown before the Realm write finishes.
							calendar.setTextOnDate(date, formatToTime(fTime), !strComment.isEmpty());
							calendar.updateText();
							
							// The service year comes from the tapped date itself, not from
							// iCurrentServiceYear.
							final int iYear = ServiceReportManager.date2ServiceYearInt(date);
							RealmHelper.write(new RealmHelper.Writer() 
							{
								@Override
								public void write() 
								{
									// The list returned by planTime is sorted for that year inside
									// the same write.
									MinistryPlannerManager.getInstance(realm).planTime(iYear, date, fTime, strComment).sort(iYear);
								}
							});
							updateMonthTotal(iLastMonthToShow);
							updateYearTotal();
							
							NowCardListCreator.resetTimePlanned();
						}
					}, iHour, iMinute, item.getComment(), R.string.lblSetTime, R.string.btnSet, R.string.btnCancel, true);
					dlg.show();
				}
				else
				{
					// actionMode is non-null here, because RANGE mode is only entered through the
					// long press below, which starts the action mode first.
					actionMode.setTitle(String.format(getString(R.string.numSelected), calendar.getSelectionSize()));
				}
			}
			
			@Override
			public void onDateLongClicked(Date date) 
			{
				if(calendar.getSelectionMode() == CalendarPickerView.SelectionMode.SINGLE)
				{
					// The action mode's destroy callback is what switches the calendar back to
					// SINGLE mode.
					actionMode = startSupportActionMode(new DateSelectActionMode());
					calendar.setSelectionMode(CalendarPickerView.SelectionMode.RANGE);
				}
			}
		});
		
		//Find the month that's currently shown
		if((calendar.getFirstVisiblePosition() + (calendar.getLastVisiblePosition() - calendar.getFirstVisiblePosition()) + 1) == calendar.getCount())
		{
			//The last item is visible, use the last month
			if(calendar.getFirstVisiblePosition() != MinistryScheduleActivity.this.iLastMonthToShow)
			{
				MinistryScheduleActivity.this.iLastMonthToShow = calendar.getCount() - 1;
			}
		}
		else
		{
			//Use the first visible month
			if(calendar.getFirstVisiblePosition() != MinistryScheduleActivity.this.iLastMonthToShow)
			{
				MinistryScheduleActivity.this.iLastMonthToShow = calendar.getFirstVisiblePosition();
			}
		}
	}
	
	/**
	 * Sums a month's daily planned hours on a worker thread, then shows the total and goal on the
	 * UI thread. Position 0 is the September that starts the range, so positions 0 to 3 are
	 * September to December of the year before iCurrentServiceYear.
	 */
	private void updateMonthTotal(final int iMonthPosition)
	{
		workerMonthUpdate = new Thread(new Runnable() {
			@Override
			public void run() 
			{
                // Opened on the worker thread, because a Realm instance can only be used on the
                // thread that opened it.
                Realm realm = Realm.getDefaultInstance();
                try
                {
                    int iYear = iCurrentServiceYear;
                    if(iMonthPosition <= 3)
                        iYear = iCurrentServiceYear - 1;

                    Calendar startDate = Calendar.getInstance();

                    startDate.set(Calendar.YEAR, iYear);
                    startDate.set(Calendar.MONTH, ServiceReportManager.serviceMonth2Month(iMonthPosition + 1) - 1);
                    startDate.set(Calendar.DAY_OF_MONTH, 1);
                    // Only the hour is set, so minutes and seconds keep the current time. For
                    // position 0 and service year 2025 the loop runs from 2024-09-01 01:xx while
                    // before 2024-10-01 00:00, covering exactly the 30 September days.
                    startDate.set(Calendar.HOUR_OF_DAY, 1);

                    Calendar endDate = Calendar.getInstance();
                    endDate.setTimeInMillis(startDate.getTimeInMillis());

                    endDate.add(Calendar.MONTH, 1);
                    endDate.set(Calendar.HOUR_OF_DAY, 0);
                    endDate.set(Calendar.MINUTE, 0);
                    endDate.set(Calendar.SECOND, 0);
                    endDate.set(Calendar.MILLISECOND, 0);

                    double fMonthTotal = 0;

                    while(startDate.before(endDate))
                    {
                        // Every day is looked up under iCurrentServiceYear, including days of
                        // positions 0 to 3, which fall in the previous calendar year.
                        MinistryPlannerItem item = MinistryPlannerManager.
                                getInstance(realm).getTime(iCurrentServiceYear, startDate.getTime());
                        fMonthTotal += item.getTime();
                        startDate.add(Calendar.DAY_OF_YEAR, 1);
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
				// Two checks: the worker's interrupt flag before posting, and on the UI thread
				// whether this thread is still the one in workerMonthUpdate, so a result overtaken
				// by a newer call is discarded.
				final Thread self = Thread.currentThread();
				if(self.isInterrupted())
					return;
							
				runOnUiThread(new Runnable() 
				{
					@Override
					@SuppressLint("NewApi")
					public void run() 
					{
					    if(self != workerMonthUpdate || self.isInterrupted())
					        return;
					    // A separate instance is opened because this runnable runs on the UI
					    // thread, not on the worker.
					    Realm tmpRealm = Realm.getDefaultInstance();
					    try
                        {
                            if (ServiceReportManager.getInstance(tmpRealm) != null) {
                                int iMonth = ServiceReportManager.serviceMonth2Month(iMonthPosition + 1) - 1;
                                Calendar cal = Calendar.getInstance();
                                cal.set(Calendar.DAY_OF_MONTH, 1);
                                cal.set(Calendar.MONTH, iMonth);

                                // Only the month name is needed from cal; SimpleDateFormat with a
                                // pattern alone uses the default locale.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM");
                                currentMonth = dateFormat.format(cal.getTime());
                                try {
                                    // Records the month name as a Crashlytics custom key; any
                                    // exception while doing so is ignored.
                                    if (currentMonth == null)
                                        FirebaseCrashlytics.getInstance().setCustomKey("The month", "null");
                                    else
                                        FirebaseCrashlytics.getInstance().setCustomKey("The month", currentMonth);
                                } catch (Exception e) {

                                }

                                txtMonthTotal.setText(String.format(getString(R.string.monthTotal), currentMonth));

                                Time goalTime = ServiceReportManager.getInstance(tmpRealm).
                                        getServiceYear(tmpRealm, iCurrentServiceYear).
                                        getMonthGoal(cal.getTime(), false).getHours();
                                // With a positive goal the line reads total, a slash, the goal,
                                // then "h"; without one only the total and "h" are shown.
                                if (goalTime.getTime() > 0)
                                    txtMonthTotalTime.setText(String.format("%s/%sh", Time.timeToString(new Time(fMonthTotal), mbIsHhmm, mbIsHhmm), Time.timeToString(goalTime, true, true)));
                                else
                                    txtMonthTotalTime.setText(Time.timeToString(new Time(fMonthTotal), mbIsHhmm, mbIsHhmm) + "h");
                            }
                        }
                        finally
                        {
                            tmpRealm.close();
                        }
					}
				});
			}
		});
		workerMonthUpdate.start();
	}
	
	/**
	 * Reads the year total from MinistryPlannerManager on a worker thread and posts it with the
	 * same two interrupt and identity checks as the month update.
	 */
	private void updateYearTotal()
	{
		workerYearUpdate = new Thread(new Runnable() 
		{	
			@Override
			public void run() 
			{
			    Realm realm = Realm.getDefaultInstance();
			    try
                {
                    MinistryPlannerManager man = MinistryPlannerManager.getInstance(realm);
                    double fYearTotal = man.getYearTotal(iCurrentServiceYear);
                    updateUI(fYearTotal);
                }
                finally
                {
                    realm.close();
                }
			}

			private void updateUI(final double fYearTotal)
			{
				final Thread self = Thread.currentThread();
				if(self.isInterrupted())
					return;
				
				runOnUiThread(new Runnable() 
				{	
					@Override
					public void run() 
					{
						if(self != workerYearUpdate || self.isInterrupted())
							return;
						txtYearTotalTime.setText(Time.timeToString(new Time(fYearTotal), mbIsHhmm, mbIsHhmm) + "h");
					}
				});
			}
		});
		workerYearUpdate.start(); 
	}
	
	/**
	 * Walks every day from the startDate field up to, but not including, the endDate field,
	 * setting each day's text from the planner for iYear. It then asks the picker to redraw on the
	 * UI thread.
	 */
	private void fillCalendarFromYear(final int iYear)
	{	
		workerFillUpdate = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
                PerfToSD.start();
                PerfToSD.lap("Start update calendar");
                Realm realm = Realm.getDefaultInstance();
                try
                {
                    Calendar cal = Calendar.getInstance();

                    cal.setTimeInMillis(startDate.getTimeInMillis());

                    MinistryPlannerManager man = MinistryPlannerManager.getInstance(realm);
                    MinistryPlannerItem item = null;

                    long lTime = System.currentTimeMillis();
                    // endDate is September 1 at midnight, so the last day written is August 31.
                    while (cal.before(endDate))
                    {
                        item = man.getTime(iYear, cal.getTime());

                        // The comment flag is set from whether the stored comment is empty; days
                        // with about 0 hours get an empty text from formatToTime.
                        calendar.setTextOnDate(cal.getTime(), formatToTime(item.getTime()), !item.getComment().isEmpty());

                        cal.add(Calendar.DAY_OF_YEAR, 1);
                    }
                    lTime = System.currentTimeMillis();
                    PerfToSD.lap("Update calendar");

                    updateUI();
                }
                finally {
                    realm.close();
                }
			}

			private void updateUI()
			{
				// Checks the thread held in workerFillUpdate before posting the redraw.
				if(workerFillUpdate.isInterrupted())
					return;
								
				runOnUiThread(new Runnable() {	
					@Override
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

	/**
	 * Sets every selected date to 0 hours and an empty comment in one Realm transaction, blanking
	 * its text, then refreshes text and totals on the UI thread.
	 */
	private void clearDates(final List<Date> selectedDates)
	{		
		workerClearDates = new Thread(new Runnable() {
			
			@Override
			public void run() 
			{
                final Realm realm = Realm.getDefaultInstance();

                realm.executeTransaction(new Realm.Transaction() {
					@Override
					public void execute(Realm realm) 
					{
						MinistryPlannerManager min = MinistryPlannerManager.getInstance(realm);
						for(Date date : selectedDates)
						{
							calendar.setTextOnDate(date, "", false);
							
							// Clears under iCurrentServiceYear for every selected date.
							min.planTime(iCurrentServiceYear, date, 0.0f, "");
						}
					}
				});
				
				NowCardListCreator.resetTimePlanned();
                
				updateUI();

                realm.close();
			}
			
			private void updateUI()
			{
				if(workerClearDates.isInterrupted())
					return;
				
				runOnUiThread(new Runnable() 
				{	
					@Override
					public void run() 
					{
						calendar.updateText();
						// Both calls start new workers from the UI thread, replacing the ones held
						// in the fields.
						updateYearTotal();
						updateMonthTotal(iLastMonthToShow);
					}
				});
			}
		});
		workerClearDates.start();
	}

	/**
	 * Copies the hours of the selected days, in list order, repeatedly from startCopyOnDate on.
	 * Type 0 stops after one pass, type 1 at the end of that month, and type 2 at the end of the
	 * target service year. Example: three selected days with 2, 0 and 1.5 hours copied with type 2
	 * from a Monday fill Monday to Wednesday, then Thursday restarts at 2. With
	 * bDuplicateSameWeekDay the next pass waits for the following Monday instead.
	 */
	@Override
	public void onDuplicate(final Date startCopyOnDate, final int iDuplicateType, final boolean bDuplicateSameWeekDay) 
	{
		final List<Date> dates = calendar.getSelectedDates();
		final int nDaysToCopy = dates.size();
		
		if(nDaysToCopy > 0)
		{
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

				@Override
				protected void onPreExecute() 
				{

				}

				@Override
				protected void onPostExecute(Void result) 
				{
					// Runs on the UI thread after doInBackground, redrawing the texts it set and
					// recomputing both totals.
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
				protected Void doInBackground(Void... params) 
				{
					// All source hours are read under the service year of the first selected date,
					// and all writes go to the service year of startCopyOnDate.
					int iFromServiceYear = ServiceReportManager.date2ServiceYearInt(dates.get(0));
					int iToServiceYear = ServiceReportManager.date2ServiceYearInt(startCopyOnDate);

					Realm realm = Realm.getDefaultInstance();
					try
					{
						// A transaction is begun only if none is open on this instance; in that
						// case it is committed or cancelled below.
						boolean isAlreadyInTransaction = realm.isInTransaction();
						MinistryPlannerManager man = MinistryPlannerManager.getInstance(realm);

						try
						{
							if(!isAlreadyInTransaction)
								realm.beginTransaction();

							// Every source value is read before any write, so a target range
							// overlapping the selection still copies the original hours.
							double[] fCopyHours = new double[nDaysToCopy];

							for(int i = 0; i < fCopyHours.length;i++)
							{
								fCopyHours[i] = man.getTime(iFromServiceYear, dates.get(i)).getTime();
							}

							Calendar startDate = Calendar.getInstance();
							startDate.setTime(startCopyOnDate);			

							int iDayOfWeek = -1;
							if(bDuplicateSameWeekDay)
							{
								startDate.setTime(startCopyOnDate);
								iDayOfWeek = startDate.get(Calendar.DAY_OF_WEEK);
							}

							Calendar endDate = Calendar.getInstance();
							switch(iDuplicateType)
							{
							// Ends nDaysToCopy days after the start, capped at the target year's
							// September 1. From a Monday with three days selected the end is
							// Thursday at the same time of day, so Monday to Wednesday are
							// written.
							case 0: //As many days as selected
								startDate.setTime(startCopyOnDate);
								startDate.add(Calendar.DATE, nDaysToCopy);

								if(startDate.getTime().after(getEndOfServiceYear(iToServiceYear)))
								{
									endDate.setTime(getEndOfServiceYear(iToServiceYear));
								}
								else
								{
									endDate.setTime(startDate.getTime());
								}
								break;
							case 1: //End of month

								// Going to the first day of the next month and stepping back 1 ms
								// gives the month's last instant; starting on October 14 it is
								// October 31 23:59:59.999, so October 14 to 31 are written.
								startDate.setTime(startCopyOnDate);
								startDate.add(Calendar.MONTH, 1);

								startDate.set(Calendar.DAY_OF_MONTH, 1);
								startDate.set(Calendar.HOUR_OF_DAY, 0);
								startDate.set(Calendar.MINUTE, 0);
								startDate.set(Calendar.SECOND, 0);
								startDate.set(Calendar.MILLISECOND, 0);
								startDate.add(Calendar.MILLISECOND, -1);

								endDate.setTime(startDate.getTime());
								break;
							case 2: //End of service year
								endDate.setTime(getEndOfServiceYear(iToServiceYear));
								break;
							}							

							// Reset because every case above may have moved startDate while
							// computing the end.
							startDate.setTime(startCopyOnDate);
							int iCounter = 0;
							while(startDate.before(endDate))
							{
								// Comments are not copied; each target day gets an empty comment
								// and its text is set without a comment flag.
								man.planTime(iToServiceYear, startDate.getTime(), fCopyHours[iCounter], "");
								calendar.setTextOnDate(startDate.getTime(), formatToTime(fCopyHours[iCounter]), false);
								iCounter++;
								startDate.add(Calendar.DAY_OF_YEAR, 1);

								// After each full pass the counter wraps to reuse the hours from
								// the first selected day.
								if(iCounter == nDaysToCopy)
								{
									iCounter = 0;
									if(bDuplicateSameWeekDay)
									{
										//Seek forward until day of weekday is a match
										while(startDate.get(Calendar.DAY_OF_WEEK) != iDayOfWeek)
										{
											startDate.add(Calendar.DAY_OF_YEAR, 1);
										}
									}
								}
							}

							// The target year is sorted once, after all writes.
							MinistryPlannerManager.getInstance(realm).sort(iToServiceYear);

							if(!isAlreadyInTransaction)
								realm.commitTransaction();
						}
						catch(Exception e)
						{
							if(!isAlreadyInTransaction)
								realm.cancelTransaction();
						}						
					}
					finally 
					{
						realm.close();
					}

					NowCardListCreator.resetTimePlanned();
					return null;
				}
			};

			task.execute();
		}
		
		// The action mode is finished whether or not dates were selected, which returns the
		// calendar to SINGLE mode.
		if(actionMode != null)
			actionMode.finish();
	}
	
	/**
	 * Returns September 1, 00:00:00.000 of iServiceYear, the same exclusive end that initCalendar
	 * uses for that year.
	 */
	private Date getEndOfServiceYear(int iServiceYear)
	{
		Calendar endDate = Calendar.getInstance();
		endDate.set(Calendar.YEAR, iServiceYear);
		endDate.set(Calendar.MONTH, Calendar.SEPTEMBER);
		endDate.set(Calendar.DAY_OF_MONTH, 1);
		endDate.set(Calendar.HOUR_OF_DAY, 0);
		endDate.set(Calendar.MINUTE, 0);
		endDate.set(Calendar.SECOND, 0);
		endDate.set(Calendar.MILLISECOND, 0);

		return endDate.getTime();
	}

	private String formatToTime(double fTime)
	{
		// Values up to 0.01 hours, about 36 seconds, give an empty string, so cleared and
		// unplanned days show no text.
		if(fTime > 0.01)
		{
			Time t = new Time(fTime);
			return Time.timeToString(t, mbIsHhmm, mbIsHhmm) + "h";
		}
		return "";
	}
	/**
	 * Action mode for RANGE selection: item 0 opens the copy dialog and item 1 clears the
	 * selection. The order arguments 1 and 0 place Clear before Copy.
	 */
	private final class DateSelectActionMode implements ActionMode.Callback
	{
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) 
		{
			MenuItemCompat.setShowAsAction(
	                menu.add(Menu.NONE, 0, 1, getString(R.string.actionCopy)).
	                        setIcon(R.drawable.ic_action_copy_date), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

	        MenuItemCompat.setShowAsAction(
	                menu.add(Menu.NONE, 1, 0, getString(R.string.btnClear)).
	                        setIcon(R.drawable.ic_action_trash), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
	        
	        return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
		{
			mode.setTitle(String.format(getString(R.string.numSelected), calendar.getSelectionSize()));
			txtTipCopy.setText(getString(R.string.strLastDayInRange));
			// Returns false because the menu itself is not changed; only the title and the tip
			// text are updated.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) 
		{
			if(item.getItemId() == 0)
			{
				CopyDateDialog dlg = new CopyDateDialog();
		    	Bundle arg = new Bundle();
		    	List<Date> selectedDates = calendar.getSelectedDates();
		    	Calendar pickerDate = Calendar.getInstance();
		    	
		    	// The proposed copy start is the day after the last entry of the selection list,
		    	// e.g. a selection ending on the 10th proposes the 11th.
		    	pickerDate.setTime(selectedDates.get(selectedDates.size() - 1));
		    	pickerDate.add(Calendar.DAY_OF_YEAR, 1);
		    	
		    	arg.putLong("StartDate", pickerDate.getTimeInMillis());
		    	dlg.setArguments(arg);
		    	
		    	// The dialog's choices come back through onDuplicate, which this activity
		    	// implements.
		    	dlg.show(getSupportFragmentManager(), "copydate");
			}
			else if(item.getItemId() == 1)
			{
				List<Date> selectedDates = calendar.getSelectedDates();
				clearDates(selectedDates);
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) 
		{
			// Switches back to SINGLE mode and reselects the selected date, undoing the switch
			// made on long press.
			calendar.setSelectionMode(CalendarPickerView.SelectionMode.SINGLE);
			if(calendar.getSelectedDate() != null)
				calendar.selectDate(calendar.getSelectedDate());
			txtTipCopy.setText(getString(R.string.tipLongPressToCopy));
		}
	}
}
