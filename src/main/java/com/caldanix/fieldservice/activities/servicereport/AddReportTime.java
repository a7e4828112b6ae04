/*
 * Edits one service session in a dialog-style activity, or a month's goals when the goal flag is
 * set. onCreate takes its flags and the session from the saved state or else from the launching
 * intent, opens a Realm instance, and builds input rows for hours, RBC hours, mileage, placements,
 * video showings, return visits, studies, comment and three custom values. reportDensity and the
 * RBC/mileage settings decide which rows are shown, and a date change refreshes them. The Add
 * button copies every field back into mSession. In load-save mode the session is also stored in
 * its year report; in every mode it is returned as the "Session" result extra. The Realm instance
 * is shared by all lookups until onDestroy closes it.
 */
package com.caldanix.fieldservice.activities.servicereport;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.caldanix.fieldservice.MinistryAssistant;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.PublicConstants;
import com.caldanix.fieldservice.internal.report.MonthReport;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.internal.report.Time;
import com.caldanix.fieldservice.internal.report.YearReport;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.ui.SpinnerButton;
import com.caldanix.fieldservice.ui.ThemeManager;
import com.caldanix.fieldservice.ui.TimeInputFilter;
import com.caldanix.fieldservice.ui.nowcards.NowCardListCreator;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.PerfToSD;
import com.caldanix.fieldservice.utils.ReportUtils;
import com.sbgapps.simplenumberpicker.decimal.DecimalPickerDialog;
import com.sbgapps.simplenumberpicker.decimal.DecimalPickerHandler;

import io.realm.Realm;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * This dialog prompts the user for the time and activity of a service session
 * for a specific date. The dialog's elements are updated dynamically depending
 * on the current setting of the reportDensity flag.
 */
public class AddReportTime extends FragmentActivity implements DecimalPickerHandler
{

	/**
	 * format used to show the month
	 */
	@SuppressLint("NewApi")
	private final SimpleDateFormat mMonthFormat = new SimpleDateFormat( "LLLL yyyy" );

	// UI elements
	private EditText medtBooks;
	/**
	 * Bound only in onCreate's branch for reportDensity other than 1, together with medtBooks,
	 * medtMags, medtDVDs and medtTracts. With density 1 they stay null, and Add reads them only
	 * when density is 2.
	 */
	private EditText medtBrochures;
	private EditText medtMags;
	private EditText medtDVDs;
	/**
	 * Bound and read back only when reportDensity is 1. Its value goes into the session's tracts
	 * count.
	 */
	private EditText medtPlacements;
	private EditText medtVideoShowings;
	private EditText medtHours;
	private EditText medtRbcHours;
	private EditText medtMileage;
	private EditText medtReturnVisits;
	private EditText medtStudies;
	private EditText medtTracts;
	private EditText medtComment;
	
	/**
	 * Always bound, even when their row stays hidden. Add writes them back unconditionally, so
	 * they are prefilled from the session to keep stored values intact.
	 */
	private EditText medtCustom1;
	private EditText medtCustom2;
	private EditText medtCustom3;

	/**
	 * the button to change date with
	 */
	private SpinnerButton mbtnDate;

	/**
	 * the current value to add data to
	 */
	private ServiceSession mSession;

	/**
	 * flag if the dialog sets the goals of a month
	 */
	private boolean mbIsGoalDialog;
	
	/**
	 * flag if an existing session is updated
	 */
	private boolean mbIsUpdateDialog;
	
	/**
	 * if only a month can be selected
	 */
	private boolean mbOnlySelectMonth = false;

	/**
	 * flag if the session is added directly to the report
	 */
	private boolean mbLoadSave;

	/**
	 * True when the "inputMode" preference is "hhmm". Time fields then show and parse hh:mm and
	 * open the decimal picker instead of the keyboard. Otherwise they take decimal hours (hh.d)
	 * typed on a numeric keyboard.
	 */
	private boolean mbIsHhmm;
	/**
	 * Unit from the "mileageKM" preference. It is used both to show the mileage and to store the
	 * typed value.
	 */
	private boolean mbIsKilometers;

	/**
	 * Starts checked only when bIsPrinted holds and the session's doneMinistry flag is set. Add
	 * also forces doneMinistry true for non-goal sessions with hours.
	 */
	private CheckBox checkDoneMinistry;

	/**
	 * Rows whose visibility updateRBCView, updateMileageView and updateLayout set. They must be
	 * bound before those methods run at the end of onCreate.
	 */
	private View mLayoutRBCHours;
	private View mLayoutVideoShowings;
	private View mLayoutMileage;
	/**
	 * Read from the "ReportDensity" preference. 1 shows a single placements field and 2 shows the
	 * detailed publication fields. 0 hides placements, video showings and return visits in
	 * updateLayout. onCreate can raise it to 1 for a session that needs those fields.
	 */
	private int reportDensity;
	
	/**
	 * Parsed from "whenShowRBC" (and "whenShowMilage" for the next field) in MyPrefsSettings. Any
	 * value other than "never" or "always", including the default "pioneer", becomes eWhenPioneer.
	 */
	private PublicConstants.whenShowRBC meWhenShowRBC;
	private PublicConstants.whenShowRBC meWhenShowMileage;

	/**
	 * Opened at the start of onCreate and closed in onDestroy. Every ServiceReportManager lookup
	 * in this activity goes through it.
	 */
	Realm realm;

	/**
	 * the callback for the TimePickerDialog
	 */
	private final net.simonvt.app.TimePickerDialog.OnTimeSetListener mTimeSetListener =
			new net.simonvt.app.TimePickerDialog.OnTimeSetListener()
	{

		// Writes the picked hour and minute into the hours field, formatted for the current input
		// mode.
		@Override
		public void onTimeSet( net.simonvt.widget.TimePicker view, int hour, int minute )
		{
			medtHours.setText( Time.timeToString( new Time( hour, minute ), true, mbIsHhmm) );
		}
	};

	/**
	 * Seeds the decimal picker from field text. The colon becomes a decimal point, so minutes read
	 * as decimal digits: "1:30" gives 1.3f and "2:05" gives 2.05f. Empty text gives 0, and other
	 * non-numeric text makes Float.valueOf throw.
	 */
	private float timeToFloat(String str) {
		str = str.replace(":", ".");
		
		if (str.isEmpty())
			return 0;
		else
			return Float.valueOf(str);
	}

	/**
	 * In hh:mm mode, rewrites a decimal string as hours:minutes text; in decimal mode it returns
	 * the input unchanged. Examples: "2" gives "2:00", "1.5" is padded to "1.50" and gives "1:50",
	 * and "1.25" gives "1:25". A leading dot gets a "0" first, so ".5" gives "0:5".
	 */
	private String stringToTime(String str) {
		if (mbIsHhmm) {
			if (str.indexOf(".") == 0) {
				str = "0"+str;
			} else
				if (str.indexOf(".")==str.length()-2 && str.length()>=2)
				{
					str = str + "0";
				} else
				{
					if (str.indexOf(".") == -1) {
						str = str + ":00";
					}
				}

			str = str.replace(".", ":");
		}

		return str;
	}

	/**
	 * Float.toString drives stringToTime. In hh:mm mode 1.3f becomes "1.3", then "1:30", and 2.0f
	 * becomes "2:00". In decimal mode the text stays "1.3".
	 */
	private String floatToTime(Float f) {
		return stringToTime(Float.toString(f));
	}

	/**
	 * Releases the Realm instance opened in onCreate, after the superclass teardown.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		realm.close();
	}


	/**
	 * the callback for the DatePickerDialog
	 */
	private final com.fourmob.datetimepicker.date.DatePickerDialog.OnDateSetListener mDateSetListener =
	new com.fourmob.datetimepicker.date.DatePickerDialog.OnDateSetListener()
	{

		@Override
		public void onDateSet( com.fourmob.datetimepicker.date.DatePickerDialog view, int year,
				int monthOfYear, int dayOfMonth )
		{
			// Starts from the current session date so the time of day is kept and only year, month
			// and day are replaced.
			Calendar newDate = Calendar.getInstance();
			newDate.setTime( mSession.getDate() );
			// Read while mSession still holds the old date, because getComment looks up by day.
			// The check below compares the field against this old prefill.
			final String oldComment = getComment( mSession.getDate() );
			newDate.set( Calendar.YEAR, year );
			newDate.set( Calendar.MONTH, monthOfYear );
			newDate.set( Calendar.DAY_OF_MONTH, dayOfMonth );
			mSession.setDate(newDate.getTime());

			// Goal and month-only dialogs label the button with the "LLLL yyyy" month format;
			// other dialogs show the long date.
			if( !mbIsGoalDialog && !mbOnlySelectMonth )
			{
				mbtnDate.setText( DateFormat.getDateInstance( DateFormat.LONG ).format(newDate.getTime()), R.layout.spinneritem );
			} else
			{
				mbtnDate.setText( mMonthFormat.format( newDate.getTime()), R.layout.spinneritem );
			}

			// Only a comment still prefilled from the old day is replaced; a typed one is kept.
			if( !mbIsUpdateDialog && medtComment.getText().toString().equals( oldComment == null ? "" : oldComment ) )
			{
				final String lastComment = getComment(newDate.getTime());
				medtComment.setText(lastComment);
			}

			// Pioneer status, Bethel hints and the done-ministry state depend on the month, so all
			// three refresh routines run again for the new date.
			updateRBCView(newDate.getTime());
			updateMileageView(newDate.getTime());

			updateLayout();
		}
	};

	/**
	 * reference is the view id that showKeyboard passed to setReference, so the result goes back
	 * to the field that opened the picker. Ids that match no time field are ignored. The value is
	 * formatted for the current mode by floatToTime.
	 */
	@Override
	public void onDecimalNumberPicked(int reference, float decimal) {
		if (reference == medtHours.getId()) {
			medtHours.setText(floatToTime(decimal));
		} else if (reference == medtRbcHours.getId()) {
			medtRbcHours.setText(floatToTime(decimal));
		} else if (reference == medtCustom1.getId()) {
			medtCustom1.setText(floatToTime(decimal));
		} else if (reference == medtCustom2.getId()) {
			medtCustom2.setText(floatToTime(decimal));
		} else if (reference == medtCustom3.getId()) {
			medtCustom3.setText(floatToTime(decimal));
		}
	}
	
	/**
	 * Returns the comment of the first session, from getLastThreeMonths, whose calendar day
	 * matches the given date; the time of day is ignored. For example, 14 March 10:00 matches a
	 * session on 14 March at 18:30. With no match it returns an empty string.
	 */
	private String getComment(Date date) {
		Calendar selected = Calendar.getInstance();
		selected.setTime(date);
		int selYear = selected.get(Calendar.YEAR);
		int selMonth = selected.get(Calendar.MONTH);
		int selDay = selected.get(Calendar.DAY_OF_MONTH);
		
		//look into last three months for same day
		ServiceReportManager manager = ServiceReportManager.getInstance(realm);
		List<ServiceSession> sessions = manager.getLastThreeMonths(realm);
		
		
		for (ServiceSession session : sessions) {
			Calendar current = Calendar.getInstance();
			current.setTime(session.getDate());
			int currentYear = current.get(Calendar.YEAR);
			int currentMonth = current.get(Calendar.MONTH);
			int currentDay = current.get(Calendar.DAY_OF_MONTH);
			
			if ((selYear == currentYear)
					&& (selMonth == currentMonth)
					&& (selDay == currentDay)) {
				return session.getComment();
			}
		}
		
		return "";
	}
	
	/**
	 * The whole setup runs inside one try block. Any exception is written by LogToSD and
	 * swallowed, which leaves the dialog with whatever was built up to that point.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// Opened before anything else, because getComment, the report lookups and onDestroy all
		// use it.
		realm = RealmHelper.getRealmInstance(getApplicationContext());
		
		// Touches outside the window do not dismiss the dialog, so entered data is only dropped
		// through Cancel.
		setFinishOnTouchOutside( false );

		try {
			PerfToSD.start();
			// Failures of crash reporting are ignored so they cannot stop the dialog from opening.
			try {
				FirebaseCrashlytics.getInstance().log("AddReportTime");
				FirebaseCrashlytics.getInstance().setCustomKey("CurrentAtivity", this.getClass().getName());
			} catch (Exception e) {
				//ignore
			}

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// Read before the intent handling, because the conversion of the passed session below
			// depends on it.
			reportDensity = prefs.getInt("ReportDensity", 0);

			// The theme is applied before super.onCreate and setContentView so the window is built
			// with it.
			ThemeManager.setDialogTheme( this );

			super.onCreate( savedInstanceState );
			ConsistancyChecks.installExceptionHandler();
			HelpFunctions.setLanguage(this);

			PerfToSD.lap("Lap1");

			Intent intent = getIntent();

			mbLoadSave = false;
			// A saved state takes priority over the intent. On restore, mSession is the parcel
			// saved in onSaveInstanceState, and the placement conversion below is not applied
			// again.
			if( savedInstanceState != null )
			{
				mbIsGoalDialog = savedInstanceState.getBoolean( "IsGoal" );
				mbIsUpdateDialog = savedInstanceState.getBoolean( "IsUpdate" );
				mbOnlySelectMonth = savedInstanceState.getBoolean( "OnlyMonths" );
				mbLoadSave = savedInstanceState.getBoolean( "LoadFile" );
				mSession = savedInstanceState.getParcelable( "Session" );
			} else
			{
				if (intent!=null)
				{
					mbLoadSave = intent.getBooleanExtra( "LoadFile", false );
					
					if (intent.getAction()!=null)
					{
						// Starting from the shortcut action always stores the session directly,
						// whatever the LoadFile extra says.
						if (intent.getAction().equals("fieldservice.action.addfromshortcut")) {
							mbLoadSave = true;
						}
					}
					
					// The analytics event is logged only for load-save launches.
					if (mbLoadSave) {
						
						FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "AddToReport_Widget");
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "AddToReport_Widget");
						bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "action");
						mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
					}
					
					mbIsGoalDialog = intent.getBooleanExtra( "IsGoal", false );
					mbIsUpdateDialog = intent.getBooleanExtra( "IsUpdate", false );
					mbOnlySelectMonth = intent.getBooleanExtra( "OnlyMonths", false );
					if( intent.hasExtra( "Session" ) )
					{
						mSession = (ServiceSession)intent.getParcelableExtra( "Session" );
						// Unless density is 2, the passed session keeps its placement total in
						// tracts alone: tracts takes getPlacements() and magazines, booklets and
						// books are zeroed. Add writes the single placements field back into
						// tracts for the same reason.
						if (reportDensity != 2) {
							mSession.setTracts(mSession.getPlacements());
							mSession.setMagazines(0);
							mSession.setBooklets(0);
							mSession.setBooks(0);
						}
					}
				}
			}
			mbIsHhmm = prefs.getString( "inputMode", "hhmm" ).equals( "hhmm" );
			mbIsKilometers = prefs.getBoolean( "mileageKM", true );

			//show custom fields if needed
			ServiceReportManager manager = ServiceReportManager.getInstance(realm);
			// These flags only decide whether a custom row becomes visible. The custom fields are
			// bound and saved either way.
			boolean bIsUsingCustom1 = manager.isUsingCustom1();
			boolean bIsUsingCustom2 = manager.isUsingCustom2();
			boolean bIsUsingCustom3 = manager.isUsingCustom3();
			
			boolean bCustom1IsTime = manager.isCustomItem1IsTime();
			boolean bCustom2IsTime = manager.isCustomItem2IsTime();
			boolean bCustom3IsTime = manager.isCustomItem3IsTime();
			
			boolean showVideo = prefs.getBoolean("showVideo", false);
			
			//show RBC
			SharedPreferences settings =
					getSharedPreferences( "MyPrefsSettings", MODE_PRIVATE );
			String strWhenShowRBC = settings.getString( "whenShowRBC", "pioneer" );
			meWhenShowRBC = PublicConstants.whenShowRBC.eWhenPioneer;
			if( strWhenShowRBC.equals( "never" ) )
			{
				meWhenShowRBC = PublicConstants.whenShowRBC.eNever;
			} 
			else if( strWhenShowRBC.equals( "always" ) )
			{
				meWhenShowRBC = PublicConstants.whenShowRBC.eAlways;
			}

			String strWhenShowMileage = settings.getString( "whenShowMilage", "pioneer" );
			meWhenShowMileage = PublicConstants.whenShowRBC.eWhenPioneer;
			if( strWhenShowMileage.equals( "never" ) )
			{
				meWhenShowMileage = PublicConstants.whenShowRBC.eNever;
			} 
			else if( strWhenShowMileage.equals( "always" ) )
			{
				meWhenShowMileage = PublicConstants.whenShowRBC.eAlways;
			}
			
			// Only an update needs a session from the caller. The other modes create an empty one
			// below when none came.
			if (mbIsUpdateDialog) ConsistancyChecks.restartIfNull( mSession, this );

			PerfToSD.lap("Lap2");

			setContentView( R.layout.addtimedlg );


			PerfToSD.lap("Lap3");

			// Load-save mode always adds a session, so it turns goal mode off even if the IsGoal
			// extra was set.
			if( mbLoadSave){
				mbIsGoalDialog = false;
			}

			PerfToSD.lap("Lap4");

			if (mSession == null) {
				mSession = new ServiceSession();
			}
			
			//sessions with older or detailed data are shown with the placements layout
			if (((mSession.isBeforeOctober2023()) || (mSession.getPlacements() > 0) || (mSession.getVideoShowings() > 0) || (mSession.getRetVisits() > 0)) && (reportDensity == 0))
			{
				reportDensity = 1;
			} else {
				if (!mSession.isBeforeOctober2023()) {
					reportDensity = prefs.getInt("ReportDensity", 0);
				}
			}

			if( mbIsGoalDialog )
			{
				setTitle( getString( R.string.lblGoalsOfMonth ) );
			}
			// When both flags are set this second call wins, so the title reads as an update.
			if( mbIsUpdateDialog )
			{
				setTitle( getString( R.string.lblUpdateTime ) );
			}

			mbtnDate = (SpinnerButton)findViewById( R.id.changeDate );
			// The date button may be absent from the layout, so it is only configured when found.
			if (mbtnDate != null )
			{
				if( !mbIsGoalDialog && !mbOnlySelectMonth )
				{
					mbtnDate.setText( DateFormat.getDateInstance( DateFormat.LONG )
							.format( mSession.getDate() ), R.layout.spinneritem );
				} else
				{
					mbtnDate.setText( mMonthFormat.format( mSession.getDate() ), R.layout.spinneritem );
				}
				mbtnDate.setOnClickListener( new View.OnClickListener()
				{
					
					@Override
					public void onClick( View v )
					{
						// 0 selects the date picker branch of showTimeDialog.
						showTimeDialog( 0 );
					}
				} );
			}

			medtHours = (EditText)findViewById( R.id.hours );
			// One filter array is shared by the hours, RBC hours and time-type custom fields. Its
			// error callback shows the editing help toast.
			InputFilter[] filters = new InputFilter[] { TimeInputFilter.getInstance( mbIsHhmm, new TimeInputFilter.OnErrorListener()
			{
				
				@Override
				public void onNegativeButton()
				{
					showEditHelp();
				}
			} ) };
			medtHours.setFilters(filters);
			medtHours.setHint( medtHours.getHint() + (mbIsHhmm ? " (hh:mm)" : " (hh.d)") );
			if( mbIsHhmm )
			{
				// TYPE_NULL keeps the soft keyboard away. Focus and click open the decimal picker
				// through showKeyboard instead.
				medtHours.setInputType( InputType.TYPE_NULL );
				medtHours.setOnFocusChangeListener( new OnFocusChangeListener()
				{

					@Override
					public void onFocusChange( View view, boolean hasFocus )
					{
						if (hasFocus) {
							showKeyboard(medtHours);
						}
					}
				} );
				
				medtHours.setOnClickListener( new OnClickListener()
				{
					
					@Override
					public void onClick( View v )
					{
						showKeyboard(medtHours);	
					}
				} );

				// The same touch handler is repeated for the RBC and custom time fields. It
				// consumes every touch on the field.
				medtHours.setOnTouchListener( new OnTouchListener()
				{
					
					public boolean onTouch(View v, MotionEvent event) {
						EditText edittext = (EditText) v;
						int inType = edittext.getInputType(); // Backup the input
														// type.
						edittext.setInputType(InputType.TYPE_NULL); // Disable
																// standard
																// keyboard.
						edittext.onTouchEvent(event); // Call native
													// handler.
						edittext.setInputType(inType); // Restore input type.
						return true; // consume touch event.
					}
				});
				
			} else
			{
				// Decimal mode types hours such as "1.5" on a numeric keyboard that allows a
				// decimal point.
				medtHours.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
			}
			// The minus and plus buttons step the field by whole hours and keep the minutes.
			findViewById( R.id.hoursminus ).setOnClickListener( new View.OnClickListener()
			{

				@Override
				public void onClick( View v )
				{
					subtractEditFloatTime( medtHours );
				}
			} );
			findViewById( R.id.hoursplus ).setOnClickListener( new View.OnClickListener()
			{

				@Override
				public void onClick( View v )
				{
					addEditFloatTime( medtHours );
				}
			} );

			// 1 selects the time picker branch of showTimeDialog, seeded from the hours field.
			findViewById( R.id.hoursclock ).setOnClickListener( new View.OnClickListener()
			{

				@Override
				public void onClick( View v )
				{
					showTimeDialog( 1 );
				}
			} );

			ServiceReportManager sm = ServiceReportManager.getInstance(realm);
			YearReport year = sm.getServiceYear(realm, mSession.getDate());
			MonthReport monthReport = year.getMonthReport(mSession.getDate());
			// True only when the session has no hours and ReportUtils reports that this month
			// shows only the been-out-in-ministry flag. updateLayout recomputes the same value to
			// swap the hours row for the checkbox.
			boolean bIsPrinted = mSession.getHours().getTime() == 0
					&& ReportUtils.showOnlyBeenOutInMinistryMonth( reportDensity, year, monthReport,
					sm, mSession.getDate() );
			checkDoneMinistry = (CheckBox)findViewById( R.id.chDoneMinistry );
			checkDoneMinistry.setChecked( bIsPrinted && mSession.getDoneMinistry() );
			// Zero values are left empty so the hint stays visible. The same rule applies to every
			// field below.
			if( mSession.getHours().getTime() != 0 )
			{
				medtHours.setText( Time.timeToString( mSession.getHours(), true, mbIsHhmm ) );
			}
			
			mLayoutRBCHours = findViewById(R.id.llRBCHours);
			medtRbcHours = (EditText)findViewById(R.id.rbchours);
			medtRbcHours.setFilters(filters);
			if( mbIsHhmm )
			{
				medtRbcHours.setInputType( InputType.TYPE_NULL );
				medtRbcHours.setOnFocusChangeListener( new OnFocusChangeListener()
				{

					@Override
						public void onFocusChange( View view, boolean hasFocus )
						{
							if (hasFocus) {
							showKeyboard(medtRbcHours);
						}
					}
				} );
				
				medtRbcHours.setOnClickListener( new OnClickListener()
				{
					
					@Override
						public void onClick( View v )
						{
						showKeyboard(medtRbcHours);	
						}
				} );

				medtRbcHours.setOnTouchListener( new OnTouchListener()
				{
					
					public boolean onTouch(View v, MotionEvent event) {
						EditText edittext = (EditText) v;
						int inType = edittext.getInputType(); // Backup the input
														// type.
						edittext.setInputType(InputType.TYPE_NULL); // Disable
																// standard
																// keyboard.
						edittext.onTouchEvent(event); // Call native
													// handler.
						edittext.setInputType(inType); // Restore input type.
						return true; // consume touch event.
					}
				});
				
			} else
			{
				medtRbcHours.setInputType( InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_FLAG_DECIMAL );
			}
			
			findViewById( R.id.rbchoursminus ).setOnClickListener( new View.OnClickListener()
			{
				
				@Override
					public void onClick( View v )
					{
					subtractEditFloatTime( medtRbcHours );
				}
			} );
			
			findViewById( R.id.rbchoursplus ).setOnClickListener( new View.OnClickListener()
			{
				
				@Override
					public void onClick( View v )
					{
					addEditFloatTime( medtRbcHours );
				}
			} );

			if( mSession.getRbcHours().getTime() != 0 )
			{
				medtRbcHours.setText( Time.timeToString( mSession.getRbcHours(), true, mbIsHhmm ) );
			}
			
			mLayoutMileage = findViewById(R.id.llMileage);
			medtMileage = (EditText)findViewById(R.id.mileage);
			// Mileage is typed as a decimal number, and its hint names the unit that will be
			// stored.
			medtMileage.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
			medtMileage.setHint(mbIsKilometers ? getString(R.string.strKilometersBig):getString(R.string.strMilesBig));
			findViewById( R.id.mileageminus ).setOnClickListener( new View.OnClickListener()
			{
				
				@Override
					public void onClick( View v )
					{
					subtractEditFloat( medtMileage );
				}
			} );
			findViewById( R.id.mileageplus ).setOnClickListener( new View.OnClickListener()
			{
				
				@Override
					public void onClick( View v )
					{
					addEditFloat( medtMileage );
				}
			} );

			// The zero test uses the kilometre value, and the display uses the chosen unit with
			// one decimal. String.format follows the default locale and may write a comma, which
			// getFloatFromString accepts on Add.
			if( mSession.getMileage(true) != 0 )
			{
				medtMileage.setText( String.format( "%.1f", mSession.getMileage(mbIsKilometers) ) );
			}
			// Density 1 binds only the single placements field. Every other density, including 0,
			// binds the detailed publication fields, and updateLayout then hides the ones that do
			// not apply.
			if( reportDensity == 1) {
				medtPlacements = (EditText)findViewById( R.id.placements );
				medtPlacements.setInputType( InputType.TYPE_CLASS_NUMBER );
				findViewById( R.id.pubminus ).setOnClickListener( new View.OnClickListener()
				{
					
					@Override
						public void onClick( View v )
						{
						subtractEdit( medtPlacements );
					}
				} );
				findViewById( R.id.pubplus ).setOnClickListener( new View.OnClickListener()
				{
					
					@Override
						public void onClick( View v )
						{
						addEdit( medtPlacements );
					}
				} );

				if( mSession.getPlacements() != 0 )
				{
					medtPlacements.setText( String.valueOf( mSession.getPlacements() ) );
				}
			} else {
				medtMags = (EditText)findViewById( R.id.magazines );
				medtMags.setInputType( InputType.TYPE_CLASS_NUMBER );
				findViewById( R.id.magsminus ).setOnClickListener( new View.OnClickListener()
				{
					
					@Override
						public void onClick( View v )
						{
						subtractEdit( medtMags );
					}
				} );
				findViewById( R.id.magsplus ).setOnClickListener( new View.OnClickListener()
				{
					
					@Override
						public void onClick( View v )
						{
						addEdit( medtMags );
					}
				} );

				if( mSession.getMagazines() != 0 )
				{
					medtMags.setText( String.valueOf( mSession.getMagazines() ) );
				}
				
				medtBrochures = (EditText)findViewById( R.id.brochures );
				medtBrochures.setInputType( InputType.TYPE_CLASS_NUMBER );
				findViewById( R.id.brosminus ).setOnClickListener( new View.OnClickListener()
				{
					
					@Override
						public void onClick( View v )
						{
						subtractEdit( medtBrochures );
					}
				} );
				findViewById( R.id.brosplus ).setOnClickListener( new View.OnClickListener()
				{
					
					@Override
						public void onClick( View v )
						{
						addEdit( medtBrochures );
					}
				} );

				if( mSession.getBrochures() != 0 )
				{
					medtBrochures.setText( String.valueOf( mSession.getBrochures() ) );
				}
				
				medtBooks = (EditText)findViewById( R.id.books );
				medtBooks.setInputType( InputType.TYPE_CLASS_NUMBER );
				findViewById( R.id.booksminus ).setOnClickListener( new View.OnClickListener()
				{
					
					@Override
						public void onClick( View v )
						{
						subtractEdit( medtBooks );
					}
				} );
				findViewById( R.id.booksplus ).setOnClickListener( new View.OnClickListener()
				{
					
					@Override
						public void onClick( View v )
						{
						addEdit( medtBooks );
					}
				} );

				if( mSession.getBooks() != 0 )
				{
					medtBooks.setText( String.valueOf( mSession.getBooks() ) );
				}
				
				// The videos row is optional in the layout here. updateLayout sets its visibility
				// again from density and the "showVideo" preference.
				View llVideo = findViewById( R.id.llVideos );
				if (llVideo != null) {
					if (showVideo) {
						llVideo.setVisibility( View.VISIBLE );
					} else {
						llVideo.setVisibility( View.GONE );
					}
				}
				medtDVDs = (EditText)findViewById( R.id.videos );
				medtDVDs.setInputType( InputType.TYPE_CLASS_NUMBER );
				findViewById( R.id.videosminus ).setOnClickListener( new View.OnClickListener()
				{
					
					@Override
						public void onClick( View v )
						{
						subtractEdit( medtDVDs );
					}
				} );
				findViewById( R.id.videosplus ).setOnClickListener( new View.OnClickListener()
				{
					
					@Override
						public void onClick( View v )
						{
						addEdit( medtDVDs );
					}
				} );

				if( mSession.getDvds() != 0 )
				{
					medtDVDs.setText( String.valueOf( mSession.getDvds() ) );
				}
				
				medtTracts = (EditText)findViewById( R.id.tracts );
				medtTracts.setInputType( InputType.TYPE_CLASS_NUMBER );
				findViewById( R.id.tractsminus ).setOnClickListener( new View.OnClickListener()
				{
					
					@Override
						public void onClick( View v )
						{
						subtractEdit( medtTracts );
					}
				} );
				findViewById( R.id.tractsplus ).setOnClickListener( new View.OnClickListener()
				{
					
					@Override
						public void onClick( View v )
						{
						addEdit( medtTracts );
					}
				} );

				if( mSession.getTracts() != 0 )
				{
					medtTracts.setText( String.valueOf( mSession.getTracts() ) );
				}
			}

			
			// video showings
			mLayoutVideoShowings = findViewById(R.id.llVideosShown);
			// Always bound. Add writes video showings back in every density, so the prefilled
			// value survives even while the row is hidden.
			medtVideoShowings = (EditText)findViewById( R.id.videosShown );
			medtVideoShowings.setInputType( InputType.TYPE_CLASS_NUMBER );
			findViewById( R.id.videosShownMinus ).setOnClickListener( new View.OnClickListener()
			{

				@Override
				public void onClick( View v )
				{
					subtractEdit( medtVideoShowings );
				}
			} );
			findViewById( R.id.videosShownPlus ).setOnClickListener( new View.OnClickListener()
			{

				@Override
				public void onClick( View v )
				{
					addEdit( medtVideoShowings );
				}
			} );

			if( mSession.getVideoShowings() != 0 )
			{
				medtVideoShowings.setText( String.valueOf( mSession.getVideoShowings() ) );
			}


			// Return visits and studies are always bound and saved, whatever rows updateLayout
			// shows.
			medtReturnVisits = (EditText)findViewById( R.id.returnvisits );
			medtReturnVisits.setInputType( InputType.TYPE_CLASS_NUMBER );
			findViewById( R.id.returnvisitsminus ).setOnClickListener( new View.OnClickListener()
			{
				
				@Override
					public void onClick( View v )
					{
					subtractEdit( medtReturnVisits );
				}
			} );
			findViewById( R.id.returnvisitsplus ).setOnClickListener( new View.OnClickListener()
			{
				
				@Override
					public void onClick( View v )
					{
					addEdit( medtReturnVisits );
				}
			} );

			if( mSession.getRetVisits() != 0 )
			{
				medtReturnVisits.setText( String.valueOf( mSession.getRetVisits() ) );
			}

			medtStudies = (EditText)findViewById( R.id.studies );
			medtStudies.setInputType( InputType.TYPE_CLASS_NUMBER );
			findViewById( R.id.studiesminus ).setOnClickListener( new View.OnClickListener()
			{
				
				@Override
					public void onClick( View v )
					{
					subtractEdit( medtStudies );
				}
			} );
			findViewById( R.id.studiesplus ).setOnClickListener( new View.OnClickListener()
			{
				
				@Override
					public void onClick( View v )
					{
					addEdit( medtStudies );
				}
			} );
			if( mSession.getAddedStudies() != 0 )
			{
				medtStudies.setText( String.valueOf( mSession.getAddedStudies() ) );
			}

			medtComment = (EditText)findViewById( R.id.comment );
			// The goal dialog has no comment. An update shows the session's own comment. Otherwise
			// the field is prefilled with the comment of an earlier session on the same day.
			if( mbIsGoalDialog )
			{
				medtComment.setVisibility( View.GONE );
			} else if( mbIsUpdateDialog )
			{
				medtComment.setText(mSession.getComment());
			} else
			{
				final String lastComment = getComment(mSession.getDate());
				medtComment.setText(lastComment);
			}
			
			//custom 1
			if (bIsUsingCustom1) {
				View llCust1 = findViewById(R.id.llCustom1);
				if (llCust1 != null)
					llCust1.setVisibility( View.VISIBLE );
			}
			
			medtCustom1 = (EditText) findViewById(R.id.custom1);
			// The hint carries the custom item's label from the manager.
			medtCustom1.setHint(manager.getCustom1());
			
			// A count-type custom value uses integer steps. A time-type one shares the time
			// filters, the picker and whole-hour steps, and is shown through getCustom1Time.
			if (!bCustom1IsTime) {
				medtCustom1.setInputType( InputType.TYPE_CLASS_NUMBER );
				findViewById( R.id.custom1minus ).setOnClickListener( new View.OnClickListener()
				{
					
					@Override
						public void onClick( View v )
						{
						subtractEdit( medtCustom1 );
					}
				} );
				findViewById( R.id.custom1plus ).setOnClickListener( new View.OnClickListener()
				{
					
					@Override
						public void onClick( View v )
						{
						addEdit( medtCustom1 );
					}
				} );

				if( mSession.getCustom1() != 0 )
				{
					medtCustom1.setText( String.format("%d", mSession.getCustom1()));
				}
				
			} else {
				medtCustom1.setFilters(filters);
				if( mbIsHhmm )
				{
					medtCustom1.setInputType( InputType.TYPE_NULL );
					medtCustom1.setOnFocusChangeListener( new OnFocusChangeListener()
					{

						@Override
							public void onFocusChange( View view, boolean hasFocus )
							{
								if (hasFocus) {
								showKeyboard(medtCustom1);
							}
						}
					} );
					
					medtCustom1.setOnClickListener( new OnClickListener()
					{
						
						@Override
							public void onClick( View v )
							{
							showKeyboard(medtCustom1);	
							}
					} );

					medtCustom1.setOnTouchListener( new OnTouchListener()
					{
						
						public boolean onTouch(View v, MotionEvent event) {
							EditText edittext = (EditText) v;
							int inType = edittext.getInputType(); // Backup the input
															// type.
							edittext.setInputType(InputType.TYPE_NULL); // Disable
																	// standard
																	// keyboard.
							edittext.onTouchEvent(event); // Call native
														// handler.
							edittext.setInputType(inType); // Restore input type.
							return true; // consume touch event.
						}
					});
					
				} else
				{
					medtCustom1.setInputType( InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_DECIMAL );
				}
				// These listeners belong to the time variant and step by whole hours instead of
				// counts.
				findViewById( R.id.custom1minus ).setOnClickListener( new View.OnClickListener()
				{
					
					@Override
						public void onClick( View v )
						{
						subtractEditFloatTime( medtCustom1 );
					}
				} );
				findViewById( R.id.custom1plus ).setOnClickListener( new View.OnClickListener()
				{
					
					@Override
						public void onClick( View v )
						{
						addEditFloatTime( medtCustom1 );
					}
				} );

				if( mSession.getCustom1() != 0 )
				{
					medtCustom1.setText( Time.timeToString( mSession.getCustom1Time(), true, mbIsHhmm ) );
				}
			}

			//custom 2
			if (bIsUsingCustom2) {
				View llCust2 = findViewById(R.id.llCustom2);
				if (llCust2 != null)
					llCust2.setVisibility( View.VISIBLE );
			}

			medtCustom2 = (EditText) findViewById(R.id.custom2);
			medtCustom2.setHint(manager.getCustom2());

			if (!bCustom2IsTime) {
				medtCustom2.setInputType( InputType.TYPE_CLASS_NUMBER );
				findViewById( R.id.custom2minus ).setOnClickListener( new View.OnClickListener()
				{

					@Override
						public void onClick( View v )
						{
						subtractEdit( medtCustom2 );
					}
				} );
				findViewById( R.id.custom2plus ).setOnClickListener( new View.OnClickListener()
				{

					@Override
						public void onClick( View v )
						{
						addEdit( medtCustom2 );
					}
				} );

				if( mSession.getCustom2() != 0 )
				{
					medtCustom2.setText( String.format("%d", mSession.getCustom2()));
				}

			} else {
				medtCustom2.setFilters(filters);
				if( mbIsHhmm )
				{
					medtCustom2.setInputType( InputType.TYPE_NULL );
					medtCustom2.setOnFocusChangeListener( new OnFocusChangeListener()
					{

						@Override
							public void onFocusChange( View view, boolean hasFocus )
							{
							if (hasFocus) {
							showKeyboard(medtCustom2);
							}
						}
					} );

					medtCustom2.setOnClickListener( new OnClickListener()
					{

						@Override
							public void onClick( View v )
							{
							showKeyboard(medtCustom2);	
							}
					} );

					medtCustom2.setOnTouchListener( new OnTouchListener()
					{

						public boolean onTouch(View v, MotionEvent event) {
							EditText edittext = (EditText) v;
							int inType = edittext.getInputType(); // Backup the input
															// type.
							edittext.setInputType(InputType.TYPE_NULL); // Disable
																	// standard
																	// keyboard.
							edittext.onTouchEvent(event); // Call native
														// handler.
							edittext.setInputType(inType); // Restore input type.
							return true; // consume touch event.
						}
					});

				} else
				{
					medtCustom2.setInputType( InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_DECIMAL );
				}
				findViewById( R.id.custom2minus ).setOnClickListener( new View.OnClickListener()
				{

					@Override
						public void onClick( View v )
						{
						subtractEditFloatTime( medtCustom2 );
					}
				} );
				findViewById( R.id.custom2plus ).setOnClickListener( new View.OnClickListener()
				{

					@Override
						public void onClick( View v )
						{
						addEditFloatTime( medtCustom2 );
					}
				} );

				if( mSession.getCustom2() != 0 )
				{
					medtCustom2.setText( Time.timeToString( mSession.getCustom2Time(), true, mbIsHhmm ) );
				}
			}

			//custom 3
			if (bIsUsingCustom3) {
				View llCust3 = findViewById(R.id.llCustom3);
				if (llCust3 != null)
					llCust3.setVisibility( View.VISIBLE );
			}

			medtCustom3 = (EditText) findViewById(R.id.custom3);
			medtCustom3.setHint(manager.getCustom3());

			if (!bCustom3IsTime) {
				medtCustom3.setInputType( InputType.TYPE_CLASS_NUMBER );
				findViewById( R.id.custom3minus ).setOnClickListener( new View.OnClickListener()
				{

					@Override
						public void onClick( View v )
						{
						subtractEdit( medtCustom3 );
					}
				} );
				findViewById( R.id.custom3plus ).setOnClickListener( new View.OnClickListener()
				{

					@Override
						public void onClick( View v )
						{
						addEdit( medtCustom3 );
					}
				} );

				if( mSession.getCustom3() != 0 )
				{
					medtCustom3.setText( String.format("%d", mSession.getCustom3()));
				}

			} else {
				medtCustom3.setFilters(filters);

				if( mbIsHhmm )
				{
					medtCustom3.setInputType( InputType.TYPE_NULL );
					medtCustom3.setOnFocusChangeListener( new OnFocusChangeListener()
					{

						@Override
							public void onFocusChange( View view, boolean hasFocus )
							{
								if (hasFocus) {
								showKeyboard(medtCustom3);
							}
						}
					} );

					medtCustom3.setOnClickListener( new OnClickListener()
					{

						@Override
							public void onClick( View v )
							{
							showKeyboard(medtCustom3);	
							}
					} );

					medtCustom3.setOnTouchListener( new OnTouchListener()
					{

						public boolean onTouch(View v, MotionEvent event) {
							EditText edittext = (EditText) v;
							int inType = edittext.getInputType(); // Backup the input
															// type.
							edittext.setInputType(InputType.TYPE_NULL); // Disable
																	// standard
																	// keyboard.
							edittext.onTouchEvent(event); // Call native
														// handler.
							edittext.setInputType(inType); // Restore input type.
							return true; // consume touch event.
						}
					});

				} else
				{
					medtCustom3.setInputType( InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_DECIMAL );
				}
				findViewById( R.id.custom3minus ).setOnClickListener( new View.OnClickListener()
				{

					@Override
						public void onClick( View v )
						{
						subtractEditFloatTime( medtCustom3 );
					}
				} );
				findViewById( R.id.custom3plus ).setOnClickListener( new View.OnClickListener()
				{

					@Override
						public void onClick( View v )
						{
						addEditFloatTime( medtCustom3 );
					}
				} );

				if( mSession.getCustom3() != 0 )
				{
					medtCustom3.setText( Time.timeToString( mSession.getCustom3Time(), true, mbIsHhmm ) );
				}
			}
			
			// The button label takes goal before update, the reverse of the title order above, so
			// a goal update shows "Set".
			Button btnAdd = (Button)findViewById( R.id.btnAdd );

			if( mbIsGoalDialog )
			{
				btnAdd.setText( getString( R.string.lblSet ) );
			} 
			else if( mbIsUpdateDialog )
			{
				btnAdd.setText( getString( R.string.lblUpdate ) );
			} 
			else
			{
				btnAdd.setText( getString( R.string.lblAdd ) );
			}
			btnAdd.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View arg0 )
				{
					// Colons become dots before parsing, so Time.stringToTime sees "1.30" for
					// hh:mm input as well; mbIsHhmm tells it how to read the digits after the dot.
					// An empty field is passed on as an empty string.
					mSession.setHours(Time.stringToTime(
							medtHours.getText().toString().replace(":", "."), mbIsHhmm));

					// A non-goal session with hours counts as ministry done even when the box is
					// unchecked or hidden.
					mSession
							.setDoneMinistry( checkDoneMinistry.isChecked()
									|| (!mbIsGoalDialog && mSession.getHours().getTime() > 0) );

					mSession.setRbcHours(Time.stringToTime(
							medtRbcHours.getText().toString().replace(":", "."), mbIsHhmm));

					if (bCustom1IsTime) {
						mSession.setCustom1(Time.stringToTime(
								medtCustom1.getText().toString().replace(":", "."), mbIsHhmm).getTime());

					} else {
						mSession.setCustom1(getIntFromString( medtCustom1.getText().toString() ));						
					}
					
					if (bCustom2IsTime) {
						mSession.setCustom2(Time.stringToTime(
								medtCustom2.getText().toString().replace(":", "."), mbIsHhmm).getTime());

					} else {
						mSession.setCustom2(getIntFromString( medtCustom2.getText().toString() ));						
					}
					
					if (bCustom3IsTime) {
						mSession.setCustom3(Time.stringToTime(
								medtCustom3.getText().toString().replace(":", "."), mbIsHhmm).getTime());

					} else {
						mSession.setCustom3(getIntFromString( medtCustom3.getText().toString() ));
					}
					
					// Density 1 stores the single placements field in tracts, and density 2 stores
					// each detailed field. Density 0 leaves the publication counts as the session
					// carried them after the conversion in onCreate.
					if (reportDensity == 1) {
						mSession.setTracts(getIntFromString( medtPlacements.getText().toString() ));
					} else {
						if (reportDensity == 2) {
							mSession.setTracts(getIntFromString( medtTracts.getText().toString() ));
							mSession.setMagazines(getIntFromString( medtMags.getText().toString() ));
							mSession.setBrochures(getIntFromString( medtBrochures.getText().toString() ));
							mSession.setBooks(getIntFromString( medtBooks.getText().toString() ));
							mSession.setDvds(getIntFromString( medtDVDs.getText().toString() ));
						}
					}

					mSession.setVideoShowings(getIntFromString( medtVideoShowings.getText().toString() ));
					
					mSession.setRetVisits(getIntFromString( medtReturnVisits.getText().toString() ));
					mSession.setAddedStudies(getIntFromString( medtStudies.getText().toString() ));

					// The value is stored in the displayed unit. Empty or unparseable text becomes
					// 0.
					mSession.setMileage(getFloatFromString( medtMileage.getText().toString() ), mbIsKilometers);
					
					
					mSession.setComment( medtComment.getText().toString() );

					// Both NowCardListCreator resets run before either path below saves or returns
					// the session.
					NowCardListCreator.resetTimeBehind();
					NowCardListCreator.resetMonthReport();

					// Load-save mode waits for pending file IO, then adds the session to the year
					// report for its date and refreshes the widget. Both modes return the session
					// as the "Session" result extra.
					if (mbLoadSave){
						FileManager.waitForIO();
						YearReport yr = manager.getServiceYear(realm, mSession.getDate());
						yr.addServiceSession(mSession);
						HelpFunctions.updateReportWidget(AddReportTime.this);

						Intent intent = new Intent();
						intent.putExtra( "Session", mSession);
						setResult( RESULT_OK, intent );
						finish();

					} else {
						Intent intent = new Intent();
						intent.putExtra( "Session", mSession);
						setResult( RESULT_OK, intent );
						finish();
					}
				}


			} );

			Button btnCancel = (Button)findViewById( R.id.btnCancel );
			btnCancel.setOnClickListener( new View.OnClickListener()
			{

				@Override
				public void onClick( View v )
				{
					finish();

				}
			} );
			
			// Runs only after every row and field has been bound, because the three routines
			// change their visibility and hints.
			updateRBCView( mSession.getDate() );
			updateMileageView( mSession.getDate() );
			updateLayout();

			PerfToSD.stop("AddReportTime Done");

			// Passing a null NDEF message turns off NFC push for this activity on devices that
			// have an adapter.
			NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(this);

			if (mAdapter!= null)
				mAdapter.setNdefPushMessage(null, this, this);
		} catch (Exception e) {
			LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
		}
	}

	/**
	 * Hides the soft keyboard, then opens a DecimalPickerDialog seeded from the field through
	 * timeToFloat and tagged with the field's view id. The picked value returns through
	 * onDecimalNumberPicked. If show throws IllegalStateException, for example after the state was
	 * saved, the picker is not shown.
	 */
	private void showKeyboard(EditText view) {
		
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				
		float curTime = 0;
		if (!view.getText().toString().isEmpty()) {
			curTime = timeToFloat(view.getText().toString());
		}
				
		DecimalPickerDialog.Builder builder = new DecimalPickerDialog.Builder()
				.setReference(view.getId())
				.setNatural(false).setRelative(false)
				.setInitialValue(curTime);
		
		if (!ThemeManager.isLightTheme(this))
			builder.setTheme(R.style.DecimalPickerThemeDark);
		
		try {
			builder.create().show(getSupportFragmentManager(), "TAG_DEC_DIALOG");
    	} catch (IllegalStateException e) {
	          // ignore
    	}
	}
	
	/**
	 * Stores the same keys that onCreate reads back. The session saved here holds the current
	 * date, but typed field values reach it only on Add.
	 */
	@Override
	public void onSaveInstanceState( Bundle savedInstanceState )
	{
		savedInstanceState.putBoolean( "IsGoal", mbIsGoalDialog );
		savedInstanceState.putBoolean( "IsUpdate", mbIsUpdateDialog );
		savedInstanceState.putBoolean( "OnlyMonths", mbOnlySelectMonth );
		savedInstanceState.putParcelable( "Session", mSession);
		savedInstanceState.putBoolean( "LoadFile", mbLoadSave );
		super.onSaveInstanceState( savedInstanceState );
	}

	/**
	 * Null or empty text gives 0. Text that parseInt rejects, such as "1.5" or "99999999999"
	 * beyond int range, also gives 0 and is logged.
	 */
	private int getIntFromString(String value) {
		int retVal;
		
		try {
			retVal = 0;
            
            if ((value != null) && (value.length()>0)){
				retVal = Integer.parseInt( value ); 
		    } 
			
		} catch (Exception e) {
			retVal = 0;
			LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
		}

		return retVal;
	}

	/**
	 * Commas become dots before parsing, so "12,5" gives 12.5f. Null, empty or unparseable text
	 * gives 0, and parse failures are logged.
	 */
	private float getFloatFromString(String value) {
		float retVal;
		
		try {
			retVal = 0.0f;
            
            if ((value != null) && (value.length()>0)){
				retVal = Float.parseFloat( value.replace(',', '.') ); 
		    } 
			
		} catch (Exception e) {
			retVal = 0.0f;
			LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
		}

		return retVal;
	}

	@Override
	protected void onResume() {
		// The import check and the use-time update run before the superclass resume.
		ConsistancyChecks.restartIfImported(this);
		MinistryAssistant.updateUseTime();

		try {
			FirebaseCrashlytics.getInstance().setCustomKey("CurrentAtivity", this.getClass().getName());
		} catch (Exception e) {
			//ignore
		}

		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);

	}
	
	private void updateLayout() {
		boolean bIsBeforeJan2016 = mSession.isBeforeJan2016();
		if (bIsBeforeJan2016) {
			mLayoutVideoShowings.setVisibility(View.GONE);
		} else {
			mLayoutVideoShowings.setVisibility(View.VISIBLE);
		}
		
		ServiceReportManager sm = ServiceReportManager.getInstance(realm);
		YearReport year = sm.getServiceYear(realm, mSession.getDate());
		MonthReport monthReport = year.getMonthReport(mSession.getDate());
		// Recomputed from the current date and density. It uses the session's stored hours, which
		// change only on Add, not while typing.
		boolean bIsPrinted = mSession.getHours().getTime() == 0
				&& ReportUtils.showOnlyBeenOutInMinistryMonth( reportDensity, year, monthReport,
				sm, mSession.getDate() );

		boolean showVideo = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("showVideo", false);
		
		findViewById(R.id.llDetailedPlacements)
		.setVisibility(reportDensity == 2 ? View.VISIBLE : View.GONE);

		findViewById(R.id.llPlacements)
		.setVisibility(reportDensity == 1 ? View.VISIBLE : View.GONE);
		
		findViewById(R.id.llVideosShown)
		.setVisibility((reportDensity == 0) ? View.GONE : View.VISIBLE);
		
		// The videos row needs a density other than 0 and the "showVideo" preference.
		findViewById(R.id.llVideos)
		.setVisibility(((reportDensity == 0) || (!showVideo)) ? View.GONE : View.VISIBLE);

		findViewById(R.id.llRVs)
		.setVisibility((reportDensity == 0) ? View.GONE : View.VISIBLE);
		
		// Because bIsPrinted already requires zero hours, outside goal mode the hours row and the
		// done-ministry row are never visible together. Example: a month showing only the been-out
		// flag and a session without hours shows just the checkbox.
		findViewById( R.id.llHours ).setVisibility( (bIsPrinted && !mbIsGoalDialog
				&& mSession.getHours().getTime() == 0) ? View.GONE
						: View.VISIBLE );
		
		findViewById( R.id.llDoneMinistry )
		.setVisibility( bIsPrinted && !mbIsGoalDialog ? View.VISIBLE
				: View.GONE );
	}
	
	/**
	 * 0 opens the date picker, with a month-only variant for goal and month-only dialogs. Any
	 * other value opens the time picker for the hours field. In both cases the result comes back
	 * through the listener fields.
	 */
	protected void showTimeDialog( int viewIdPressed )
	{
		
		if( viewIdPressed == 0 )
		{
			if( !mbIsGoalDialog && !mbOnlySelectMonth )
			{
				Calendar current = Calendar.getInstance();
				current.setTime(mSession.getDate());
				com.fourmob.datetimepicker.date.DatePickerDialog datePicker =
						com.fourmob.datetimepicker.date.DatePickerDialog.newInstance(mDateSetListener,
								current.get(Calendar.YEAR),
								current.get(Calendar.MONTH), current.get(Calendar.DATE), false, false);
				
				// The "checkFirstDayOfWeek" preference starts weeks on Sunday; otherwise they
				// start on Monday.
				int firstDay = PreferenceManager.getDefaultSharedPreferences( getBaseContext() )
						.getBoolean( "checkFirstDayOfWeek", false ) ? Calendar.SUNDAY
								: Calendar.MONDAY;
				datePicker.setFirstDayOfWeek(firstDay);
				// Dates can only be picked between 1985 and 2100.
				datePicker.setYearRange(1985, 2100);
				datePicker.show(getSupportFragmentManager(), "datepicker");
			
			} else
			{
				Calendar current = Calendar.getInstance();
				current.setTime(mSession.getDate());
				
				com.fourmob.datetimepicker.date.DatePickerDialog datePicker =
						com.fourmob.datetimepicker.date.DatePickerDialog.newInstance( mDateSetListener,
								current.get( Calendar.YEAR ),
								current.get( Calendar.MONTH ), current.get( Calendar.DATE ), true, false);
				
				int firstDay = PreferenceManager.getDefaultSharedPreferences( getBaseContext() )
						.getBoolean( "checkFirstDayOfWeek", false ) ? Calendar.SUNDAY
								: Calendar.MONDAY;
				datePicker.setFirstDayOfWeek(firstDay);
				datePicker.setYearRange(1985, 2100);
				datePicker.show(getSupportFragmentManager(), "datepicker");
			}
		} else
		{

			Calendar current = Calendar.getInstance();
			// The picker starts at the typed hours, or at 1:00 when the field is empty or zero.
			Time time = Time.stringToTime(medtHours.getText().toString().replace(":", "."), mbIsHhmm);
			if( time.getTime() != 0 )
			{
				current.set( Calendar.HOUR_OF_DAY, time.getHours() );
				current.set( Calendar.MINUTE, time.getMinutes() );
			} else
			{
				current.set( Calendar.HOUR_OF_DAY, 1 );
				current.set( Calendar.MINUTE, 0 );
			}

			new net.simonvt.app.TimePickerDialog( AddReportTime.this, mTimeSetListener,
					current.get( Calendar.HOUR_OF_DAY ), current.get( Calendar.MINUTE ),
					R.string.lblSetTime, R.string.btnSet, R.string.btnCancel, true )
			.show();
		}
	}
	
	/**
	 * An empty field shows the help toast. Otherwise one hour is taken off and the minutes are
	 * kept, so "2:15" becomes 2 h 15 min minus 1 h, which is 1 h 15 min. Going below zero hours
	 * clears the field: "0:45" and "1:00" both end empty, while "1:30" keeps 0 h 30 min. Parse
	 * errors also clear the field.
	 */
	private void subtractEditFloatTime(EditText edit) {
		try
		{
			String s = edit.getText().toString();
			s = s.replace(":", ".");
			if( s == null || s.length() == 0 )
			{
				showEditHelp();
			} else
			{

				Time time = Time.stringToTime(s, mbIsHhmm);
				int hours = time.getHours();
				int minutes = time.getMinutes();
				hours--;
				if( hours < 0 )
				{
					hours = 0;
					minutes = 0;
				}
				if( hours <= 0 && minutes <= 0 )
				{
					edit.setText( "" );
				} else
				{
					edit.setText( stringToTime(Time.timeToString( new Time( hours, minutes ), false, mbIsHhmm) ));
				}

			}
		} catch( Exception e )
		{
			edit.setText( "" );
		}
	}
	
	/**
	 * An empty field starts at one hour ("1:00" or "1" by mode). Otherwise one hour is added and
	 * the minutes are kept, so 1 h 30 min becomes 2 h 30 min. Parse errors clear the field.
	 */
	private void addEditFloatTime(EditText edit) {
		try
		{
			String s = edit.getText().toString();
			s = s.replace(":", ".");
			if( s == null || s.length() == 0 )
			{
				edit.setText( mbIsHhmm ? "1:00" : "1" );
			}
			else
			{

				Time time = Time.stringToTime(s, mbIsHhmm);
				int hours = time.getHours();
				int minutes = time.getMinutes();
				hours++;

				edit.setText( stringToTime(Time.timeToString( new Time( hours, minutes ), false, mbIsHhmm) ));

			}
		} catch( Exception e )
		{
			edit.setText( "" );
		}
	}

	/**
	 * Subtracts one from a decimal value after turning a comma into a dot. "3,5" gives 2.5,
	 * written with one decimal. Results of zero or below, such as "0.8" minus one, clear the
	 * field. An empty field shows the help toast.
	 */
	private void subtractEditFloat(EditText edit) {
		try
		{
			String s = edit.getText().toString();
			if( s == null || s.length() == 0 )
			{
				showEditHelp();
			} else
			{

				float curPub = Float.parseFloat( s.replace( ',', '.' )) - 1.0f;
				if( curPub > 0 )
				{
					edit.setText( String.format( "%.1f", curPub ) );
				} else
					if( curPub <= 0 )
					{
						edit.setText( "" );
					}
			}
		} catch( Exception e )
		{
			edit.setText( "" );
		}
	}

	/**
	 * An empty field starts at 1.0, and otherwise the value rises by one with one decimal. Text
	 * that cannot be parsed clears the field.
	 */
	private void addEditFloat(EditText edit) {
		try
		{
			String s = edit.getText().toString();
			
			if( s == null || s.length() == 0 )
			{
				edit.setText(String.format("%.1f", 1.0f));
			}
			else
			{
				float curPub = Float.parseFloat( s.replace( ',', '.' ) ) + 1.0f;
				edit.setText( String.format( "%.1f", curPub) );

			}
		} catch( Exception e )
		{
			edit.setText( "" );
		}
	}
	
	/**
	 * Subtracts one from an integer count, and a result of 0 clears the field. If the field holds
	 * 0 or less, neither branch applies and the text stays as it was. Non-integer text clears the
	 * field, and an empty field shows the help toast.
	 */
	private void subtractEdit(EditText edit) {
		try
		{
			String s = edit.getText().toString();
			if( s == null || s.length() == 0 )
			{
				showEditHelp();
			} else
			{

				int curPub = Integer.valueOf( edit.getText()
						.toString() ) - 1;
				if( curPub > 0 )
				{
					edit.setText( String.valueOf( curPub ) );
				} else
					if( curPub == 0 )
					{
						edit.setText( "" );
					}
			}
		} catch( Exception e )
		{
			edit.setText( "" );
		}
	}

	/**
	 * An empty field becomes "1", and otherwise the count rises by one. Non-integer text clears
	 * the field.
	 */
	private void addEdit(EditText edit) {
		try
		{
			String s = edit.getText().toString();
			if( s == null || s.length() == 0 )
			{
				edit.setText("1");
			}
			else
			{
				int curPub = Integer.valueOf( edit.getText().toString() ) + 1;
				edit.setText( String.valueOf( curPub ) );

			}
		} catch( Exception e )
		{
			edit.setText( "" );
		}
	}
	
	/**
	 * Shows the RBC row always for eAlways. Otherwise it is hidden for eNever, for eWhenPioneer
	 * when the service year is not a pioneer year, or when the year's first pioneer service month
	 * comes after the current service month. The hint then switches to the Bethel label when the
	 * month report for the original date is marked Bethelite.
	 */
	private void updateRBCView( Date date )
	{
		Calendar cal = new GregorianCalendar();
		cal.setTime( ServiceReportManager.date2ServiceYear( date ) );
		
		ServiceReportManager sm = ServiceReportManager.getInstance(realm);
		YearReport year = sm.getServiceYear(realm, cal.get( Calendar.YEAR ));
		
		int curServiceMonth =
				ServiceReportManager.month2ServiceMonth( cal.get( Calendar.MONTH ) + 1 );
		// Both months go through month2ServiceMonth so they compare in service-year order, not
		// calendar order.
		int firstPioneer = ServiceReportManager.month2ServiceMonth( year.firstPioneerMonth() );
		
		if( meWhenShowRBC == PublicConstants.whenShowRBC.eAlways )
		{
			mLayoutRBCHours.setVisibility( View.VISIBLE );
		} else
		{
			if( (meWhenShowRBC == PublicConstants.whenShowRBC.eWhenPioneer && !year
					.isPioneer())
					|| (firstPioneer > curServiceMonth)
					|| meWhenShowRBC == PublicConstants.whenShowRBC.eNever )
			{
				mLayoutRBCHours.setVisibility( View.GONE );
			} else
			{
				mLayoutRBCHours.setVisibility( View.VISIBLE );
			}
		}

		MonthReport report = year.getMonthReport(date);
		boolean isBethelite = report.isBethelite();
		
		if (isBethelite) {
			medtRbcHours.setHint(getString(R.string.ldc_bethel_hours)+ (!mbIsHhmm ? " (hh.d)" : " (hh:mm)") );
		} else {
			medtRbcHours.setHint(getString(R.string.strRBCHours)+ (!mbIsHhmm ? " (hh.d)" : " (hh:mm)") );
		}
		
		
	}

	
	/**
	 * Uses the same rules as updateRBCView, but the pioneer test is isSpecialPioneerOrMissionary
	 * and the hint is not changed.
	 */
	private void updateMileageView( Date date )
	{
		Calendar cal = new GregorianCalendar();
		cal.setTime( ServiceReportManager.date2ServiceYear( date ) );
		
		ServiceReportManager sm = ServiceReportManager.getInstance(realm);
		YearReport year = sm.getServiceYear(realm, cal.get( Calendar.YEAR ));
		
		int curServiceMonth =
				ServiceReportManager.month2ServiceMonth( cal.get( Calendar.MONTH ) + 1 );
		int firstPioneer = ServiceReportManager.month2ServiceMonth( year.firstPioneerMonth() );
		
		if( meWhenShowMileage == PublicConstants.whenShowRBC.eAlways )
		{
			mLayoutMileage.setVisibility( View.VISIBLE );
		} else
		{
			if( (meWhenShowMileage == PublicConstants.whenShowRBC.eWhenPioneer && !year
					.isSpecialPioneerOrMissionary())
					|| (firstPioneer > curServiceMonth)
					|| meWhenShowMileage == PublicConstants.whenShowRBC.eNever )
			{
				mLayoutMileage.setVisibility( View.GONE );
			} else
			{
				mLayoutMileage.setVisibility( View.VISIBLE );
			}
		}
	}
	
	/**
	 * A long, centred custom toast with the time-editing help. It is shown when a minus button
	 * meets an empty field and from the time filter's error callback.
	 */
	private void showEditHelp() {
		LayoutInflater inflater = getLayoutInflater();
	        View toast_view = inflater.inflate(R.layout.customtoast,
	                (ViewGroup) findViewById(R.id.toastcustom));
	    TextView text = (TextView) toast_view.findViewById(R.id.texttoast);
	    text.setText(getString(R.string.strHowToEditTime));

	    Toast toast = new Toast(getBaseContext());
	    toast.setView(toast_view);
	    toast.setDuration(Toast.LENGTH_LONG);
	    toast.setGravity(Gravity.CENTER, 0, 0);
	    toast.show();

	}
}
