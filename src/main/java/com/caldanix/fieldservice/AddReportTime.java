/*
 * Edits one service session in a dialog-styled activity and either stores it or hands it back to
 * the caller. onCreate takes its flags and the session from saved state or the launching intent,
 * binds every edit field with plus/minus buttons and picker dialogs, and fills the fields from the
 * session. Changing the date re-runs the visibility rules for the RBC hours, mileage and video
 * rows. The save button copies all fields back into the session, stores it when in load/save mode,
 * and returns it in the result intent under "Session". The Realm opened at the start of onCreate
 * is used by the helpers and closed in onDestroy.
 */
package com.caldanix.fieldservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.PerfToSD;
import com.caldanix.fieldservice.helpfunctions.PublicConstants.whenShowRBC;
import com.caldanix.fieldservice.helpfunctions.RealmHelper;
import com.caldanix.fieldservice.internal.ServiceReportManager;
import com.caldanix.fieldservice.internal.ServiceSession;
import com.caldanix.fieldservice.internal.Time;
import com.caldanix.fieldservice.internal.YearReport;
import com.caldanix.fieldservice.ui.SpinnerButton;
import com.caldanix.fieldservice.ui.ThemeManager;
import com.caldanix.fieldservice.ui.TimeInputFilter;
import com.caldanix.fieldservice.ui.nowcards.NowCardListCreator;
import com.sbgapps.simplenumberpicker.decimal.DecimalPickerDialog;
import com.sbgapps.simplenumberpicker.decimal.DecimalPickerHandler;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.simonvt.app.TimePickerDialog;
import net.simonvt.widget.TimePicker;

public class AddReportTime extends FragmentActivity implements DecimalPickerHandler {
	/**
	 * Realm opened at the start of onCreate and closed in onDestroy. getComment, updateRBCView,
	 * updateMileageView and the save button all read through it, so none of them may run before
	 * onCreate has assigned it.
	 */
	Realm realm;
	private SpinnerButton mbtnDate;
	private EditText medtComment;
	private EditText medtHours;
	private EditText medtTracts;
	private EditText medtBrochures;
	private EditText medtBooks;
	private EditText medtDVDs;

	private EditText medtVideoShowings;
	private EditText medtReturnVisits;
	private EditText medtStudies;
	private EditText medtCustom1;
	private EditText medtCustom2;
	private EditText medtCustom3;
	private EditText medtMags;
	private EditText medtPlacements;

	private EditText medtRbcHours;

	private EditText medtMileage;
	private View mLayoutVideoShowings;
	private View mLayoutRBCHours;

	private View mLayoutMileage;

	/**
	 * The session being edited. It comes from saved state, from the intent's "Session" extra, or
	 * is created empty, and the save button writes the field values back into it before returning
	 * it.
	 */
	private ServiceSession mSession;
	/**
	 * When true, the save button adds the session to its service year itself and refreshes the
	 * report widget. When false, it only returns the session to the caller. It is set by the
	 * "LoadFile" extra, by the shortcut action, or from saved state.
	 */
	private boolean mbLoadSave;
	/**
	 * Goal mode shows the date as month and year, hides the comment field and changes the title
	 * and save button text. Load/save mode forces it to false.
	 */
	private boolean mbIsGoalDialog;
	private boolean mbIsUpdateDialog;
	private boolean mbOnlySelectMonth = false;
	/**
	 * The "LLLL" pattern gives the stand-alone month name, so a goal or month-only date shows as
	 * the month name followed by the four-digit year.
	 */
	@SuppressLint("NewApi")
	private final SimpleDateFormat mMonthFormat = new SimpleDateFormat("LLLL yyyy");
	/**
	 * True when the "inputMode" preference is "hhmm". Time fields then hold "h:mm" text and open
	 * the decimal picker instead of the system keyboard. Otherwise they take decimal hours typed
	 * directly.
	 */
	private boolean mbIsHhmm;

	/**
	 * Chooses kilometres or miles, both for showing the stored mileage and for telling setMileage
	 * which unit the typed value is in.
	 */
	private boolean mbIsKilometers;

	/**
	 * Visibility rule for the RBC hours row, read from the "whenShowRBC" preference. Any value
	 * other than "never" or "always" falls back to the pioneer-only rule.
	 */
	private whenShowRBC meWhenShowRBC;

	/**
	 * The mileage row reuses the same three-way enum as the RBC row, read from the
	 * "whenShowMilage" preference key.
	 */
	private whenShowRBC meWhenShowMileage;

	/**
	 * Only logs. All real setup waits for onCreate, because views and preferences are not
	 * available yet.
	 */
	public AddReportTime() {
		HelpFunctions.debugLog("Timer dialog ctor");
	}

	/**
	 * Mirrors the "ReportMode" preference. It decides which of the two field sets (a single
	 * placements field, or separate magazines, brochures, books, DVDs and tracts) is bound and
	 * saved. The other set's fields stay null.
	 */
	private boolean useSimplifiedReport;

	/**
	 * Only year, month and day are replaced, so the time of day of the session date is kept. In a
	 * new entry the comment is overwritten only when it still holds the old day's comment and a
	 * stored session on the new day has a non-empty comment, so typed text survives. The RBC,
	 * mileage and video rows are then re-evaluated, because their visibility depends on the date.
	 */
	private final DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
			Calendar c = GregorianCalendar.getInstance();
			c.setTime(mSession.getDate());
			String oldComment = getComment(mSession.getDate());
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, monthOfYear);
			c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			mSession.setDate(c.getTime());

			if (mbIsGoalDialog || mbOnlySelectMonth)
				mbtnDate.setText(mMonthFormat.format(c.getTime()), R.id.dateText);
			else
				mbtnDate.setText(java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG).format(c.getTime()), R.id.dateText);

			String comment = getComment(c.getTime());
			if (!mbIsUpdateDialog && comment != null && comment.length() > 0
					&& medtComment.getText().toString().equals(oldComment == null ? "" : oldComment))
				medtComment.setText(comment);

			updateRBCView(c.getTime());
			updateMileageView(c.getTime());
			updateLayout();
		}
	};

	/**
	 * Receives the hours time picker's result and writes it into the hours field in the current
	 * display format. Only the hours field is updated, because this picker is opened only from
	 * showTimeDialog(1).
	 */
	private final TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			medtHours.setText(Time.timeToString(new Time(hourOfDay, minute), true, mbIsHhmm));
			HelpFunctions.debugLog("Hours setting text OnTimeListener: " + Time.timeToString(new Time(hourOfDay, minute), false, mbIsHhmm));

		}
	};

	/**
	 * Converts the field text to a number for the decimal picker's starting value. The colon
	 * becomes a decimal point, so "1:30" yields 1.3f and empty text yields 0. Text that is not
	 * numeric makes Float.valueOf throw.
	 */
	private float timeToFloat(String time) {
		time = time.replace(":", ".");
		if (time.isEmpty())
			return 0.0f;
		return Float.valueOf(time);
	}

	/**
	 * In hh:mm mode, repairs a decimal string into "h:mm" form. The digits after the point are
	 * taken as they stand. A leading point gets a zero (".5" becomes "0:5"), one digit after the
	 * point gets a trailing zero ("1.5" becomes "1:50"), and no point appends ":00" ("2" becomes
	 * "2:00"). In decimal mode the text is returned unchanged.
	 */
	private String stringToTime(String time) {
		if (mbIsHhmm) {
			if (time.indexOf(".") == 0) {
				time = "0" + time;
			} else if (time.indexOf(".") == time.length() - 2 && time.length() >= 2) {
				time += "0";
			} else if (time.indexOf(".") == -1) {
				time += ":00";
			}
			time = time.replace(".", ":");
		}
		return time;
	}

	/**
	 * Float.toString always yields at least one digit after the point, so a picked 2.0f becomes
	 * "2.0" and then "2:00" in hh:mm mode.
	 */
	private String floatToTime(Float time) {
		return stringToTime(Float.toString(time));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the Realm instance opened in onCreate. Any later use of realm from this activity
		// would fail.
		realm.close();
	}

	// DecimalPickerDialog callback. This is where we set the number selected by
	// the user
	@Override
	public void onDecimalNumberPicked(int reference, float number) {
		// The reference is the view id that showKeyboard passed to the picker builder, so the id
		// identifies which time field opened the picker. An id matching none of the five fields is
		// ignored.
		if (reference == medtHours.getId()) {
			medtHours.setText(floatToTime(number));
		} else if (reference == medtRbcHours.getId()) {
			medtRbcHours.setText(floatToTime(number));
		} else if (reference == medtCustom1.getId()) {
			medtCustom1.setText(floatToTime(number));
		} else if (reference == medtCustom2.getId()) {
			medtCustom2.setText(floatToTime(number));
		} else if (reference == medtCustom3.getId()) {
			medtCustom3.setText(floatToTime(number));
		}

	}

	/**
	 * Returns the comment of the first stored session whose calendar day matches the given date,
	 * comparing year, month and day only. Only sessions returned by getLastThreeMonths are
	 * searched, and "" means no session on that day was found.
	 */
	private String getComment(Date date) {

		Calendar testDate = GregorianCalendar.getInstance();
		testDate.setTime(date);
		int year = testDate.get(Calendar.YEAR);
		int month = testDate.get(Calendar.MONTH);
		int day = testDate.get(Calendar.DAY_OF_MONTH);

		ServiceReportManager manager = ServiceReportManager.getInstance(realm);

		// The time of day is not compared. Two sessions on the same day match regardless of hour,
		// and the first one in the returned order wins.
		for (ServiceSession session : manager.getLastThreeMonths(realm)) {
			Calendar cal = GregorianCalendar.getInstance();
			cal.setTime(session.getDate());
			int single_year = cal.get(Calendar.YEAR);
			int single_month = cal.get(Calendar.MONTH);
			int single_day = cal.get(Calendar.DAY_OF_MONTH);

			if (year == single_year && month == single_month && day == single_day) {
				return session.getComment();
			}

		}

		return "";// no session found for this date
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The Realm is opened before anything else, because the rest of onCreate, and the failure
		// path, rely on realm being non-null when onDestroy later closes it.
		realm = RealmHelper.getRealmInstance(getApplicationContext());
		try {
			PerfToSD.start();
			// Everything from here to the end of setup runs inside one try block. An exception is
			// only logged, so the activity stays open with whatever was built before the failure.
			Fabric.with(this, new Crashlytics());
			if (Fabric.isInitialized())
				Crashlytics.getInstance().core.log("AddReportTime");
			try {
				Crashlytics.getInstance().core.setString("CurrentAtivity", getClass().getName());
			} catch (Exception e) {
			}

			HelpFunctions.debugLog("Time dialog onCreate 1");
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			useSimplifiedReport = settings.getBoolean("ReportMode", false);
			// The dialog theme has to be applied before super.onCreate, which is where the window
			// is created using the current theme.
			ThemeManager.setDialogTheme(this);
			super.onCreate(savedInstanceState);

			HelpFunctions.installExceptionHandler();

			/* Set language */
			HelpFunctions.setLanguage(this);
			PerfToSD.lap("Lap1");
			HelpFunctions.debugLog("Time dialog onCreate 2");
			Intent intent = getIntent();
			mbLoadSave = false;
			// Saved state takes precedence over the intent. After a rotation the edited session
			// and flags come back from onSaveInstanceState, not from the original extras.
			if (savedInstanceState != null) {
				mbIsGoalDialog = savedInstanceState.getBoolean("IsGoal");
				mbIsUpdateDialog = savedInstanceState.getBoolean("IsUpdate");
				mbOnlySelectMonth = savedInstanceState.getBoolean("OnlyMonths");
				mbLoadSave = savedInstanceState.getBoolean("LoadFile");
				mSession = (ServiceSession) org.parceler.Parcels.unwrap(savedInstanceState.getParcelable("Session"));
			} else if (intent != null) {
				HelpFunctions.debugLog("AddReportTime started with intent");
				mbLoadSave = intent.getBooleanExtra("LoadFile", false);
				// Launching through the shortcut action always uses load/save mode, so the entry
				// is stored directly even without a "LoadFile" extra.
				if (intent.getAction() != null && intent.getAction().equals("fieldservice.action.addfromshortcut")) {
					mbLoadSave = true;
				}
				if (mbLoadSave) {
					//Track that the widget was used
					FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
					Bundle bundle = new Bundle();
					bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "AddToReport_Widget");
					bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "AddToReport_Widget");
					bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "action");
					mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
				}
				mbIsGoalDialog = intent.getBooleanExtra("IsGoal", false);
				mbIsUpdateDialog = intent.getBooleanExtra("IsUpdate", false);
				mbOnlySelectMonth = intent.getBooleanExtra("OnlyMonths", false);
				if (intent.hasExtra("Session")) {
					mSession = (ServiceSession) org.parceler.Parcels.unwrap(intent.getParcelableExtra("Session"));
					HelpFunctions.debugLog("Did have a session. Minutes: " + String.valueOf(mSession.getHours().getTime()));
					// In simplified mode the whole placement total is moved into tracts and the
					// other literature counts are zeroed. The save button later writes the single
					// placements field back into tracts, matching this.
					if (useSimplifiedReport) {
						mSession.setTracts(mSession.getPlacements());
						mSession.setMagazines(0);
						mSession.setBooklets(0);
						mSession.setBooks(0);
					}
				}
			}
			String hhmm = settings.getString("inputMode", "hhmm");
			mbIsHhmm = hhmm.equals("hhmm") ? true : false;

			mbIsKilometers = settings.getBoolean("mileageKM", true);
			ServiceReportManager manager = ServiceReportManager.getInstance(realm);

			boolean bc1 = manager.isUsingCustom1();
			boolean bc2 = manager.isUsingCustom2();
			boolean bc3 = manager.isUsingCustom3();
			boolean bc1t = manager.isCustomItem1IsTime();
			boolean bc2t = manager.isCustomItem2IsTime();
			boolean bc3t = manager.isCustomItem3IsTime();
			boolean showVideo = settings.getBoolean("showVideo", false);

			HelpFunctions.debugLog("Time dialog onCreate 3");
			// The RBC and mileage visibility rules live in a separate private preferences file,
			// not in the default shared preferences read above.
			SharedPreferences prefs = getSharedPreferences("MyPrefsSettings", Context.MODE_PRIVATE);
			String strRBC = prefs.getString("whenShowRBC", "pioneer");
			meWhenShowRBC = whenShowRBC.eWhenPioneer;
			if (strRBC.equals("never"))
				meWhenShowRBC = whenShowRBC.eNever;
			else if (strRBC.equals("always"))
				meWhenShowRBC = whenShowRBC.eAlways;

			String strMileage = prefs.getString("whenShowMilage", "pioneer");
			meWhenShowMileage = whenShowRBC.eWhenPioneer;
			if (strMileage.equals("never"))
				meWhenShowMileage = whenShowRBC.eNever;
			else if (strMileage.equals("always"))
				meWhenShowMileage = whenShowRBC.eAlways;

			HelpFunctions.debugLog("Time dialog onCreate 4");

			HelpFunctions.debugLog("Time dialog onCreate 5");
			// An update dialog without a session cannot be edited, so restartIfNull is called to
			// handle that case before the layout is built.
			if (mbIsUpdateDialog) {
				HelpFunctions.restartIfNull(mSession, this);
			}
			PerfToSD.lap("Lap2");
			HelpFunctions.debugLog("Time dialog onCreate 6");
			setContentView(R.layout.dialog_add_report_time);

			PerfToSD.lap("Lap3");
			HelpFunctions.debugLog("Time dialog onCreate 7");
			if (mbLoadSave) {
				HelpFunctions.debugLog("Time dialog onCreate 8 - load file");

				// Load/save mode never edits goals. A "IsGoal" extra sent together with load/save
				// is therefore overridden here.
				mbIsGoalDialog = false;
				HelpFunctions.debugLog("Time dialog onCreate 9");
			}

			PerfToSD.lap("Lap4");
			HelpFunctions.debugLog("Time dialog onCreate 10");

			// A new entry may arrive without a session. An empty ServiceSession is created so the
			// fields below can be read from it and saved into it.
			if (mSession == null) {
				HelpFunctions.debugLog("Time dialog onCreate 10.5, Session null");
				mSession = new ServiceSession();
			}
			// Exactly one of the two literature layouts is visible, matching which set of edit
			// fields is bound further down.
			findViewById(R.id.mboutFancy).setVisibility(useSimplifiedReport ? View.GONE : View.VISIBLE);
			findViewById(R.id.mbinSimplified).setVisibility(!useSimplifiedReport ? View.GONE : View.VISIBLE);

			if (mbIsGoalDialog)
				setTitle(getString(R.string.sqliteGoalsTitle));
			if (mbIsUpdateDialog)
				setTitle(getString(R.string.viewRecord));
			mbtnDate = (SpinnerButton) findViewById(R.id.dateSpinner);
			if (mbtnDate != null) {
				if (mbIsGoalDialog || mbOnlySelectMonth)
					mbtnDate.setText(mMonthFormat.format(mSession.getDate()), R.id.dateText);
				else
					mbtnDate.setText(java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG).format(mSession.getDate()), R.id.dateText);

				mbtnDate.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Argument 0 selects the date picker in showTimeDialog. The hours button
						// below passes 1 for the time picker.
						showTimeDialog(0);
					}
				});
			} // if (mbtnDate != null)
			HelpFunctions.debugLog("Time dialog onCreate 11");
			/* Hours */
			medtHours = (EditText) findViewById(R.id.hoursEdit);

			// One filter array is shared by the hours, RBC hours and time-type custom fields, so
			// they all validate input the same way. Its negative-button callback shows the edit
			// help toast.
			final InputFilter[] filters = new InputFilter[1];
			filters[0] = TimeInputFilter.getInstance(mbIsHhmm, new TimeInputFilter.OnErrorListener() {
				@Override
				public void onNegativeButton() {
					showEditHelp();
				}
			});

			medtHours.setFilters(filters);
			medtHours.setHint(medtHours.getHint() + (mbIsHhmm ? " (hh:mm)" : " (hh.d)"));

			// In hh:mm mode the field takes no keyboard input type, so the system keyboard never
			// opens. Focus and clicks open the decimal picker through showKeyboard instead.
			if (mbIsHhmm) {
				medtHours.setInputType(InputType.TYPE_NULL);
				medtHours.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View view, boolean b) {
						if (b)
							showKeyboard(medtHours);
					}
				});
				medtHours.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showKeyboard(medtHours);
					}
				});
				// The input type is cleared only while the default touch handling runs, so the
				// cursor still moves but no keyboard appears. It is then restored, and the event
				// is consumed so no second handler reacts.
				medtHours.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						EditText et = (EditText) view;
						int inType = et.getInputType();       // Backup the input type
						et.setInputType(InputType.TYPE_NULL); // Disable standard keyboard
						et.onTouchEvent(motionEvent);               // Call the default handler
						et.setInputType(inType);              // Restore input type
						return true; // Consume touch event
					}
				});
			} else {
				medtHours.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			}

			findViewById(R.id.buttonLessHours).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					subtractEditFloatTime(medtHours);
				}
			});

			findViewById(R.id.buttonMoreHours).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addEditFloatTime(medtHours);
				}
			});

			findViewById(R.id.btnHoursView).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showTimeDialog(1);
				}
			});
			// A zero duration leaves the field empty so its hint stays visible. This
			// empty-means-zero rule holds for every field below.
			if (mSession.getHours().getTime() != 0) {
				medtHours.setText(Time.timeToString(mSession.getHours(), true, mbIsHhmm));
				HelpFunctions.debugLog("Setting hours edit to "+Time.timeToString(mSession.getHours(), false, mbIsHhmm));
			}
			// Rbc hours
			mLayoutRBCHours = findViewById(R.id.layoutRbcHours);
			medtRbcHours = (EditText) findViewById(R.id.rbcHours);

			// RBC hours are set up exactly like the hours field, sharing the same filter and
			// picker behaviour.
			medtRbcHours.setFilters(filters);

			if (mbIsHhmm) {
				medtRbcHours.setInputType(InputType.TYPE_NULL);
				medtRbcHours.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View view, boolean b) {
						if (b)
							showKeyboard(medtRbcHours);
					}
				});
				medtRbcHours.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showKeyboard(medtRbcHours);
					}
				});
				medtRbcHours.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						EditText et = (EditText) view;
						int inType = et.getInputType();       // Backup the input type
						et.setInputType(InputType.TYPE_NULL); // Disable standard keyboard
						et.onTouchEvent(motionEvent);               // Call the default handler
						et.setInputType(inType);              // Restore input type
						return true; // Consume touch event
					}
				});
			} else {
				medtRbcHours.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			}

			findViewById(R.id.buttonLessRbcHours).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					subtractEditFloatTime(medtRbcHours);
				}
			});
			findViewById(R.id.buttonMoreRbcHours).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addEditFloatTime(medtRbcHours);
				}
			});

			if (mSession.getRbcHours().getTime() != 0)
				medtRbcHours.setText(Time.timeToString(mSession.getRbcHours(), true, mbIsHhmm));

			// Mileage
			mLayoutMileage = findViewById(R.id.layoutMileage);
			medtMileage = (EditText) findViewById(R.id.mileage);
			medtMileage.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			medtMileage.setHint(mbIsKilometers ? getString(R.string.Mihin_kilometers) : getString(R.string.Mihin_miles));
			findViewById(R.id.buttonLessMileage).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					subtractEditFloat(medtMileage);
				}
			});
			findViewById(R.id.buttonMoreMileage).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addEditFloat(medtMileage);
				}
			});

			// The non-zero test uses kilometres while the text shows the unit chosen in settings.
			// "%.1f" uses the default locale, so a value may show as "12,5", which
			// getFloatFromString accepts on save.
			if (mSession.getMileage(true) != 0.0f)
				medtMileage.setText(String.format("%.1f", mSession.getMileage(mbIsKilometers)));

			// Only the branch taken here binds its fields. The save button must use the same
			// useSimplifiedReport test, or it would read a null field.
			if (useSimplifiedReport) {
				// Placements
				medtPlacements = (EditText) findViewById(R.id.txtPlacements);
				medtPlacements.setInputType(InputType.TYPE_CLASS_NUMBER);
				findViewById(R.id.buttonLessTractplacements).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						subtractEdit(medtPlacements);
					}
				});
				findViewById(R.id.buttonMoreTractPlacements).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addEdit(medtPlacements);
					}
				});

				if (mSession.getPlacements() != 0)
					medtPlacements.setText(String.valueOf(mSession.getPlacements()));
			} else {
				// Magazines
				medtMags = (EditText) findViewById(R.id.txtMagazines);
				medtMags.setInputType(InputType.TYPE_CLASS_NUMBER);
				findViewById(R.id.buttonLessMagazines).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						subtractEdit(medtMags);
					}
				});
				findViewById(R.id.buttonMoreMagazines).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addEdit(medtMags);
					}
				});

				if (mSession.getMagazines() != 0)
					medtMags.setText(String.valueOf(mSession.getMagazines()));

				// Brochures
				medtBrochures = (EditText) findViewById(R.id.txtBrochures);
				medtBrochures.setInputType(InputType.TYPE_CLASS_NUMBER);
				findViewById(R.id.buttonLessBrochures).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						subtractEdit(medtBrochures);
					}
				});
				findViewById(R.id.buttonMoreBrochures).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addEdit(medtBrochures);
					}
				});

				if (mSession.getBrochures() != 0)
					medtBrochures.setText(String.valueOf(mSession.getBrochures()));

				// Books
				medtBooks = (EditText) findViewById(R.id.txtBooks);
				medtBooks.setInputType(InputType.TYPE_CLASS_NUMBER);
				findViewById(R.id.buttonLessBooks).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						subtractEdit(medtBooks);
					}
				});
				findViewById(R.id.buttonMoreBooks).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addEdit(medtBooks);
					}
				});

				if (mSession.getBooks() != 0)
					medtBooks.setText(String.valueOf(mSession.getBooks()));

				if (showVideo) {
					View inVideos = findViewById(R.id.inVideo);
					if (inVideos != null)
						inVideos.setVisibility(View.VISIBLE);
				}

				// DVD
				medtDVDs = (EditText) findViewById(R.id.txtDVDs);
				medtDVDs.setInputType(InputType.TYPE_CLASS_NUMBER);
				findViewById(R.id.buttonLessDVDs).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						subtractEdit(medtDVDs);
					}
				});
				findViewById(R.id.buttonMoreDVDs).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addEdit(medtDVDs);
					}
				});

				if (mSession.getDvds() != 0)
					medtDVDs.setText(String.valueOf(mSession.getDvds()));

				// Tracts
				medtTracts = (EditText) findViewById(R.id.txtTracts);
				medtTracts.setInputType(InputType.TYPE_CLASS_NUMBER);
				findViewById(R.id.buttonLessTracts).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						subtractEdit(medtTracts);
					}
				});
				findViewById(R.id.buttonMoreTracts).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addEdit(medtTracts);
					}
				});

				if (mSession.getTracts() != 0)
					medtTracts.setText(String.valueOf(mSession.getTracts()));
			}

			// Video showings
			mLayoutVideoShowings = findViewById(R.id.inVideos);
			medtVideoShowings = (EditText) findViewById(R.id.txtVideoShowings);
			medtVideoShowings.setInputType(InputType.TYPE_CLASS_NUMBER);
			findViewById(R.id.buttonLessVideoShowings).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					subtractEdit(medtVideoShowings);
				}
			});
			findViewById(R.id.buttonMoreVideoShowings).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addEdit(medtVideoShowings);
				}
			});

			if (mSession.getVideoShowings() != 0)
				medtVideoShowings.setText(String.valueOf(mSession.getVideoShowings()));

			// Return visits
			medtReturnVisits = (EditText) findViewById(R.id.txtReturnVisits);
			medtReturnVisits.setInputType(InputType.TYPE_CLASS_NUMBER);
			findViewById(R.id.buttonLessReturnVisits).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					subtractEdit(medtReturnVisits);
				}
			});
			findViewById(R.id.buttonMoreReturnVisits).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addEdit(medtReturnVisits);
				}
			});

			if (mSession.getRetVisits() != 0)
				medtReturnVisits.setText(String.valueOf(mSession.getRetVisits()));

			// Added studies
			medtStudies = (EditText) findViewById(R.id.txtStudies);
			medtStudies.setInputType(InputType.TYPE_CLASS_NUMBER);
			findViewById(R.id.buttonLessStudies).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					subtractEdit(medtStudies);
				}
			});
			findViewById(R.id.buttonMoreStudies).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addEdit(medtStudies);
				}
			});

			if (mSession.getAddedStudies() != 0)
				medtStudies.setText(String.valueOf(mSession.getAddedStudies()));

			// Comment
			medtComment = (EditText) findViewById(R.id.commentEdit);
			// Goal entries have no comment. An update shows the session's own comment. A new entry
			// is prefilled with the comment already stored for that day, if any.
			if (mbIsGoalDialog)
				medtComment.setVisibility(View.GONE);
			else if (mbIsUpdateDialog)
				medtComment.setText(mSession.getComment());
			else
				medtComment.setText(getComment(mSession.getDate()));
			HelpFunctions.debugLog("Time dialog onCreate 12");

			if (bc1) {
				View customItem1 = findViewById(R.id.inCustom1);
				if (customItem1 != null)
					customItem1.setVisibility(View.VISIBLE);
			}

			// Custom fields are bound even when hidden, because the save button reads all three
			// unconditionally. The hint shows the custom item's label from the manager.
			medtCustom1 = (EditText) findViewById(R.id.txtCustomItem1);
			medtCustom1.setHint(manager.getCustom1());
			// A time-type custom item behaves like the hours field (shared filter, picker in hh:mm
			// mode, hour steps). Otherwise it is a plain integer counter.
			if (bc1t) {
				medtCustom1.setFilters(filters);
				if (mbIsHhmm) {
					medtCustom1.setInputType(InputType.TYPE_NULL);
					medtCustom1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View view, boolean b) {
							if (b)
								showKeyboard(medtCustom1);
						}
					});
					medtCustom1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showKeyboard(medtCustom1);
						}
					});
					medtCustom1.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View view, MotionEvent motionEvent) {
							EditText et = (EditText) view;
							int inType = et.getInputType();       // Backup the input type
							et.setInputType(InputType.TYPE_NULL); // Disable standard keyboard
							et.onTouchEvent(motionEvent);               // Call the default handler
							et.setInputType(inType);              // Restore input type
							return true; // Consume touch event
						}
					});
				} else {
					medtCustom1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				}
				findViewById(R.id.buttonLessCustom1).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						subtractEditFloatTime(medtCustom1);
					}
				});
				findViewById(R.id.buttonMoreCustom1).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addEditFloatTime(medtCustom1);
					}
				});

				// For a time-type item the stored value is shown through getCustom1Time in hh:mm
				// or decimal form. The integer branch prints the raw number.
				if (mSession.getCustom1() != 0)
					medtCustom1.setText(Time.timeToString(mSession.getCustom1Time(), true, mbIsHhmm));
			} else {
				medtCustom1.setInputType(InputType.TYPE_CLASS_NUMBER);
				findViewById(R.id.buttonLessCustom1).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						subtractEdit(medtCustom1);
					}
				});
				findViewById(R.id.buttonMoreCustom1).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addEdit(medtCustom1);
					}
				});

				if (mSession.getCustom1() != 0)
					medtCustom1.setText(String.format("%d", mSession.getCustom1()));
			}

			if (bc2) {
				View customItem2 = findViewById(R.id.inCustom2);
				if (customItem2 != null)
					customItem2.setVisibility(View.VISIBLE);
			}

			medtCustom2 = (EditText) findViewById(R.id.txtCustomItem2);
			medtCustom2.setHint(manager.getCustom2());
			if (bc2t) {
				medtCustom2.setFilters(filters);
				if (mbIsHhmm) {
					medtCustom2.setInputType(InputType.TYPE_NULL);
					medtCustom2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View view, boolean b) {
							if (b)
								showKeyboard(medtCustom2);
						}
					});
					medtCustom2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showKeyboard(medtCustom2);
						}
					});
					medtCustom2.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View view, MotionEvent motionEvent) {
							EditText et = (EditText) view;
							int inType = et.getInputType();       // Backup the input type
							et.setInputType(InputType.TYPE_NULL); // Disable standard keyboard
							et.onTouchEvent(motionEvent);               // Call the default handler
							et.setInputType(inType);              // Restore input type
							return true; // Consume touch event
						}
					});
				} else {
					medtCustom2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				}

				findViewById(R.id.buttonLessCustom2).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						subtractEditFloatTime(medtCustom2);
					}
				});
				findViewById(R.id.buttonMoreCustom2).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addEditFloatTime(medtCustom2);
					}
				});

				if (mSession.getCustom2() != 0)
					medtCustom2.setText(Time.timeToString(mSession.getCustom2Time(), true, mbIsHhmm));
			} else {
				medtCustom2.setInputType(InputType.TYPE_CLASS_NUMBER);
				findViewById(R.id.buttonLessCustom2).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						subtractEdit(medtCustom2);
					}
				});
				findViewById(R.id.buttonMoreCustom2).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addEdit(medtCustom2);
					}
				});

				if (mSession.getCustom2() != 0)
					medtCustom2.setText(String.format("%d", mSession.getCustom2()));
			}

			if (bc3) {
				View customItem3 = findViewById(R.id.inCustom3);
				if (customItem3 != null)
					customItem3.setVisibility(View.VISIBLE);
			}

			medtCustom3 = (EditText) findViewById(R.id.txtCustomItem3);
			medtCustom3.setHint(manager.getCustom3());
			if (bc3t) {
				medtCustom3.setFilters(filters);
				if (mbIsHhmm) {
					medtCustom3.setInputType(InputType.TYPE_NULL);
					medtCustom3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View view, boolean b) {
							if (b)
								showKeyboard(medtCustom3);
						}
					});
					medtCustom3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showKeyboard(medtCustom3);
						}
					});
					medtCustom3.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View view, MotionEvent motionEvent) {
							EditText et = (EditText) view;
							int inType = et.getInputType();       // Backup the input type
							et.setInputType(InputType.TYPE_NULL); // Disable standard keyboard
							et.onTouchEvent(motionEvent);               // Call the default handler
							et.setInputType(inType);              // Restore input type
							return true; // Consume touch event
						}
					});
				} else {
					medtCustom3.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				}
				findViewById(R.id.buttonLessCustom3).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						subtractEditFloatTime(medtCustom3);
					}
				});
				findViewById(R.id.buttonMoreCustom3).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addEditFloatTime(medtCustom3);
					}
				});

				if (mSession.getCustom3() != 0)
					medtCustom3.setText(Time.timeToString(mSession.getCustom3Time(), true, mbIsHhmm));
			} else {
				medtCustom3.setInputType(InputType.TYPE_CLASS_NUMBER);
				findViewById(R.id.buttonLessCustom3).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						subtractEdit(medtCustom3);
					}
				});
				findViewById(R.id.buttonMoreCustom3).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addEdit(medtCustom3);
					}
				});

				if (mSession.getCustom3() != 0)
					medtCustom3.setText(String.format("%d", mSession.getCustom3()));
			}

			// Done button
			Button btnNew = (Button) findViewById(R.id.buttonNewSession);
			if (mbIsGoalDialog)
				btnNew.setText(getString(R.string.sqliteSaveGoals));
			else if (mbIsUpdateDialog) {
				btnNew.setText(getString(R.string.viewRecordMakeChanges));
			} else
				btnNew.setText(getString(R.string.reportKeepAdd));
			// Every field is read on save, and empty text becomes zero. Time fields have the colon
			// replaced by a point before Time.stringToTime parses them in the current mode.
			btnNew.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Set the values
					mSession.setHours(Time.stringToTime(medtHours.getText().toString().replace(":", "."), mbIsHhmm));
					mSession.setRbcHours(Time.stringToTime(medtRbcHours.getText().toString().replace(":", "."), mbIsHhmm));

					// Time-type custom items are stored as the parsed Time's getTime() value, the
					// same quantity the fields were filled from.
					if (bc1t) {
						mSession.setCustom1(Time.stringToTime(medtCustom1.getText().toString().replace(":", "."), mbIsHhmm).getTime());
					} else
						mSession.setCustom1(getIntFromString(medtCustom1.getText().toString()));

					if (bc2t) {
						mSession.setCustom2(Time.stringToTime(medtCustom2.getText().toString().replace(":", "."), mbIsHhmm).getTime());
					} else
						mSession.setCustom2(getIntFromString(medtCustom2.getText().toString()));

					if (bc3t) {
						mSession.setCustom3(Time.stringToTime(medtCustom3.getText().toString().replace(":", "."), mbIsHhmm).getTime());
					} else
						mSession.setCustom3(getIntFromString(medtCustom3.getText().toString()));

					if (useSimplifiedReport) {
						mSession.setTracts(getIntFromString(medtPlacements.getText().toString()));
					} else {
						mSession.setTracts(getIntFromString(medtTracts.getText().toString()));
						mSession.setMagazines(getIntFromString(medtMags.getText().toString()));
						mSession.setBrochures(getIntFromString(medtBrochures.getText().toString()));
						mSession.setBooks(getIntFromString(medtBooks.getText().toString()));
						mSession.setDvds(getIntFromString(medtDVDs.getText().toString()));
					}
					mSession.setVideoShowings(getIntFromString(medtVideoShowings.getText().toString()));
					mSession.setRetVisits(getIntFromString(medtReturnVisits.getText().toString()));
					mSession.setAddedStudies(getIntFromString(medtStudies.getText().toString()));
					// The mileage is passed together with the unit flag, so setMileage can convert
					// a value typed in miles.
					mSession.setMileage(getFloatFromString(medtMileage.getText().toString()), mbIsKilometers);

					mSession.setComment(medtComment.getText().toString());

					// The cached now-card values are reset so they are recomputed after this
					// change to the report data.
					NowCardListCreator.resetTimeBehind();
					NowCardListCreator.resetMonthReport();

					// Both branches return the session under "Session" with RESULT_OK. Only
					// load/save mode also writes it into the service year for its date and
					// refreshes the report widget.
					if (mbLoadSave) {
						// Add to the database and return
						FileManager.waitForIO();
						manager.getServiceYear(realm, mSession.getDate()).addServiceSession(mSession);
						HelpFunctions.updateReportWidget(AddReportTime.this);
						Intent returnIntent = new Intent();
						returnIntent.putExtra("Session", org.parceler.Parcels.wrap(mSession));
						AddReportTime.this.setResult(Activity.RESULT_OK, returnIntent);
						AddReportTime.this.finish();
					} else {
						// Return values to the activity that created this
						// dialog
						Intent returnIntent = new Intent();
						returnIntent.putExtra("Session", org.parceler.Parcels.wrap(mSession));
						AddReportTime.this.setResult(Activity.RESULT_OK, returnIntent);
						AddReportTime.this.finish();
					}
				}
			});

			// Cancel button
			btnNew = (Button) findViewById(R.id.buttonCancel);
			btnNew.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AddReportTime.this.finish();
				}
			});
			// Runs the date-dependent visibility rules once for the initial date. The date
			// listener repeats them after each change.
			updateRBCView(mSession.getDate());
			updateMileageView(mSession.getDate());
			updateLayout();
			PerfToSD.stop("AddReportTime Done");
			HelpFunctions.debugLog("Time dialog onCreate 13");
			// Passing a null message to setNdefPushMessage turns off NFC push for this activity.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
				if (adapter != null) {
					adapter.setNdefPushMessage(null, this, this);
				}
			}
		} catch (Exception ex) {
			HelpFunctions.debugLog("Time dialog exception caught: " + ex.getMessage());
		}

		HelpFunctions.debugLog("Time dialog onCreate, the dialog should now be visible");
	}

	/**
	 * Hides any open soft keyboard and opens the decimal picker for a time field, seeded with its
	 * current value ("1:30" starts at 1.3). The field's view id is passed as the reference so
	 * onDecimalNumberPicked can route the result back.
	 */
	private void showKeyboard(EditText target) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(target.getWindowToken(), 0);

		float initialValueHours = target.getText().toString().isEmpty() ?
				0.0f :
				Float.valueOf(timeToFloat(target.getText().toString()));

		DecimalPickerDialog.Builder builder = new DecimalPickerDialog.Builder()
				.setReference(target.getId())
				.setNatural(false)
				.setRelative(false)
				.setInitialValue(initialValueHours);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String theme = settings.getString("selectedTheme", ThemeManager.THEME_BASE_LIGHT);
		// Only the dark base theme gets the light-gray overlay style. Any other theme uses the
		// picker's default look.
		if (theme.equals(ThemeManager.THEME_BASE_DARK))
			builder.setTheme(R.style.Nep_Theme_Dialog_LightGrayOverlay);

		// show can throw IllegalStateException, for example after the activity state has been
		// saved. The picker is then simply not shown.
		try {
			DecimalPickerDialog mDecimalDialog = builder.create();
			mDecimalDialog.show(getSupportFragmentManager(), "TAG_DEC_DIALOG");
		} catch (IllegalStateException ex) {
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// These keys must match those read in onCreate's savedInstanceState branch. The session is
		// wrapped with Parceler just as it is in the intents.
		savedInstanceState.putBoolean("IsGoal", mbIsGoalDialog);
		savedInstanceState.putBoolean("IsUpdate", mbIsUpdateDialog);
		savedInstanceState.putBoolean("OnlyMonths", mbOnlySelectMonth);
		savedInstanceState.putParcelable("Session", org.parceler.Parcels.wrap(mSession));
		savedInstanceState.putBoolean("LoadFile", mbLoadSave);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Null or empty text gives 0. Text that does not parse as an integer, such as "1.5" or "12a",
	 * is logged and also gives 0, so saving never fails on a bad count.
	 */
	private int getIntFromString(String intString) {
		int returnValue;
		try {
			if (intString != null && intString.length() > 0)
				returnValue = Integer.parseInt(intString);
			else
				returnValue = 0;
		} catch (Exception ex) {
			LogToSD.write(ex.getMessage(), HelpFunctions.getStackTrace(ex));
			returnValue = 0;
		}
		return returnValue;
	}

	/**
	 * A comma is turned into a point before parsing, so "12,5" gives 12.5f. Empty or unparseable
	 * text is logged where needed and gives 0.
	 */
	private float getFloatFromString(String floatString) {
		float returnValue;
		try {
			if (floatString != null && floatString.length() > 0)
				returnValue = Float.parseFloat(floatString.replace(',', '.'));
			else
				returnValue = 0f;
		} catch (Exception ex) {
			LogToSD.write(ex.getMessage(), HelpFunctions.getStackTrace(ex));
			returnValue = 0f;
		}
		return returnValue;
	}

	@Override
	protected void onResume() {
		HelpFunctions.debugLog("Time dialog onResume 1");
		// restartIfImported runs before super.onResume, so a restart happens before the activity
		// resumes.
		HelpFunctions.restartIfImported(this);

		MinistryAssistant.updateUseTime();
		try {
			Crashlytics.setString("CurrentAtivity", getClass().getName());
		} catch (Exception e) {
		}
		super.onResume();
		HelpFunctions.debugLog("Time dialog onResume 2");
	}

	@Override
	public void onWindowFocusChanged(boolean isWindowFocused) {
		super.onWindowFocusChanged(isWindowFocused);

	}

	/**
	 * Hides the video showings row when the session's isBeforeJan2016 reports true, and shows it
	 * otherwise. It must be re-run whenever the session date changes.
	 */
	private void updateLayout() {
		if (mSession.isBeforeJan2016()) {
			mLayoutVideoShowings.setVisibility(View.GONE);
		} else {
			mLayoutVideoShowings.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Displays the date picker dialog (n == 0) or the hours picker dialog
	 */
	protected void showTimeDialog(int n) {
		// Both date-picker branches are identical except for the fifth argument to newInstance,
		// which is true for goal or month-only dialogs. The date shown comes from the session, and
		// the result goes to mDateSetListener.
		if (n == 0) {
			if (mbIsGoalDialog || mbOnlySelectMonth) {
				Calendar currentTime = GregorianCalendar.getInstance();
				currentTime.setTime(mSession.getDate());
				DatePickerDialog dpd = DatePickerDialog.newInstance(mDateSetListener, currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH), currentTime.get(Calendar.DAY_OF_MONTH), true, false);

				SharedPreferences pref_0 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				boolean bUseSundayAsFirst = pref_0.getBoolean("checkFirstDayOfWeek", false);
				// The week starts on Sunday only when "checkFirstDayOfWeek" is set, otherwise on
				// Monday.
				dpd.setFirstDayOfWeek(bUseSundayAsFirst ? Calendar.SUNDAY : Calendar.MONDAY);
				dpd.setYearRange(1985, 2100);
				// show the dialog
				dpd.show(getSupportFragmentManager(), "datepicker");
			} else {
				Calendar currentTime = GregorianCalendar.getInstance();
				currentTime.setTime(mSession.getDate());
				DatePickerDialog dpd = DatePickerDialog.newInstance(mDateSetListener, currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH), currentTime.get(Calendar.DAY_OF_MONTH), false, false);

				SharedPreferences pref_0 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				boolean bUseSundayAsFirst = pref_0.getBoolean("checkFirstDayOfWeek", false);
				dpd.setFirstDayOfWeek(bUseSundayAsFirst ? Calendar.SUNDAY : Calendar.MONDAY);
				dpd.setYearRange(1985, 2100);
				// show the dialog
				dpd.show(getSupportFragmentManager(), "datepicker");
			}
		} else {
			// Only the hour and minute of this calendar are used. An empty or zero hours field
			// starts the picker at 1:00, while "2:45" starts it at 2:45.
			Calendar cal = Calendar.getInstance();
			Time time = Time.stringToTime(medtHours.getText().toString().replace(":", "."),mbIsHhmm);
			if (time.getTime() != 0) {
				cal.set(Calendar.HOUR_OF_DAY, time.getHours());
				cal.set(Calendar.MINUTE, time.getMinutes());
			} else {
				cal.set(Calendar.HOUR_OF_DAY, 1);
				cal.set(Calendar.MINUTE, 0);
			}

			TimePickerDialog tpd = new TimePickerDialog(this, mTimeSetListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), R.string.ok, R.string.cancel, com.fourmob.datetimepicker.R.string.btnCancel, true);
			tpd.show();
		}// if (n==0)
	}

	/**
	 * Lowers a time field by one hour and keeps the minutes. "2:15" becomes "1:15". "0:30" would
	 * go below zero, so hours and minutes are both zeroed and the field is cleared. An empty field
	 * only shows the help toast.
	 */
	@SuppressWarnings("deprecation")
	private void subtractEditFloatTime(EditText medtEdit) {
		try {
			String strEditValue = medtEdit.getText().toString().replace(":", ".");
			if (strEditValue == null || strEditValue.length() == 0) {
				showEditHelp();
				return;
			}
			Time timeToEdit = Time.stringToTime(strEditValue,mbIsHhmm);
			int hours = timeToEdit.getHours();
			int minutes = timeToEdit.getMinutes();

			if (hours > 0 || minutes > 0) {
				hours -= 1;
				if (hours < 0) {
					hours = 0;
					minutes = 0;
				}
			}
			if (hours <= 0 && minutes <= 0)
				medtEdit.setText("");
			else
				medtEdit.setText(stringToTime(Time.timeToString(new Time(hours, minutes), false, mbIsHhmm)));

		} // try
		catch (Exception ex) {
			// Any parse or format failure clears the field rather than leaving text that cannot be
			// parsed on save.
			medtEdit.setText("");
		}

	}

	/**
	 * Raises a time field by one hour, keeping the minutes, so "1:30" becomes "2:30". An empty
	 * field starts at one hour, written as "1:00" or "1" depending on the mode.
	 */
	@SuppressWarnings("deprecation")
	private void addEditFloatTime(EditText medtEdit) {
		try {
			String strEditValue = medtEdit.getText().toString().replace(":", ".");
			if (strEditValue == null || strEditValue.length() == 0) {
				medtEdit.setText(mbIsHhmm ? "1:00" : "1");
				return;
			}
			Time timeToEdit = Time.stringToTime(strEditValue,mbIsHhmm);

			int hours = timeToEdit.getHours();
			int minutes = timeToEdit.getMinutes();

			hours += 1;

			medtEdit.setText(stringToTime(Time.timeToString(new Time(hours, minutes), false, mbIsHhmm)));

		} // try
		catch (Exception ex) {
			medtEdit.setText("");
		}
	}

	/**
	 * Lowers a decimal field by 1.0. "2.5" becomes "1.5", while "0.5" goes to -0.5 and is cleared,
	 * as is "0". The result is shown with one decimal in the default locale.
	 */
	@SuppressWarnings("deprecation")
	private void subtractEditFloat(EditText medtEdit) {
		float fEditValue = 0.0f, fChange = 0.0f;
		try {
			String strEditValue = medtEdit.getText().toString();
			if (strEditValue == null || strEditValue.length() == 0) {
				showEditHelp();
				return;
			}
			fEditValue = Float.parseFloat(strEditValue.replace(',', '.'));
			if (fEditValue > 0.0f) {
				fEditValue -= 1.0f;
				fChange = fEditValue;
			}
			if (fChange > 0.0f)
				medtEdit.setText(String.format("%.1f", fChange));
			else if (fChange <= 0.0f)
				medtEdit.setText("");

		} // try
		catch (Exception ex) {
			medtEdit.setText("");
		}
	}

	/**
	 * Raises a decimal field by 1.0, accepting a comma as the decimal mark, so "2,5" becomes 3.5
	 * in one-decimal locale format. An empty field starts at 1.0.
	 */
	@SuppressWarnings("deprecation")
	private void addEditFloat(EditText medtEdit) {
		float fEditValue = 0.0f;
		try {
			String strEditValue = medtEdit.getText().toString();
			if (strEditValue == null || strEditValue.length() == 0) {
				medtEdit.setText(String.format("%.1f", 1.0));
				return;
			}

			fEditValue = Float.parseFloat(strEditValue.replace(',', '.'));
			fEditValue += 1.0f;
			medtEdit.setText(String.format("%.1f", fEditValue));

		} // try
		catch (Exception ex) {
			medtEdit.setText("");
		}
	}

	/**
	 * Lowers an integer counter by one. "3" becomes "2" and "1" clears the field. Starting from
	 * "0" gives -1, which matches neither branch, so the text stays "0". Non-integer text is
	 * cleared.
	 */
	@SuppressWarnings("deprecation")
	private void subtractEdit(EditText medtEdit) {
		int iEditValue = 0, iChange = 0;
		try {
			String strEditValue = medtEdit.getText().toString();
			if (strEditValue == null || strEditValue.length() == 0) {
				showEditHelp();
				return;
			}

			iEditValue = Integer.valueOf(medtEdit.getText().toString());
			iEditValue--;
			iChange = iEditValue;
			if (iChange > 0)
				medtEdit.setText(String.valueOf(iChange));
			else if (iChange == 0)
				medtEdit.setText("");
		} // try
		catch (Exception ex) {
			medtEdit.setText("");
		}
	}

	/**
	 * Raises an integer counter by one, starting at "1" when empty. Text that Integer.valueOf
	 * cannot parse clears the field.
	 */
	private void addEdit(EditText medtEdit) {

		int iEditValue = 0, iChange = 0;
		try {
			String strEditValue = medtEdit.getText().toString();
			if (strEditValue == null || strEditValue.length() == 0) {
				medtEdit.setText("1");
				return;
			}

			iEditValue = Integer.valueOf(medtEdit.getText().toString());
			iEditValue++;
			iChange = iEditValue;
			medtEdit.setText(String.valueOf(iChange));
		} // try
		catch (Exception ex) {
			medtEdit.setText("");
		}
	}

	/**
	 * The date is first mapped through date2ServiceYear, and the year and month of the mapped date
	 * pick the YearReport and the service month. firstPioneerMonth is mapped the same way, so both
	 * months can be compared as positions in the service year.
	 */
	private void updateRBCView(Date date) {
		GregorianCalendar cal = new GregorianCalendar();
		Date d = ServiceReportManager.date2ServiceYear(date);
		cal.setTime(d);
		ServiceReportManager rm = ServiceReportManager.getInstance(realm);
		YearReport yr = rm.getServiceYear(realm, cal.get(Calendar.YEAR));

		int serviceMonth = ServiceReportManager.month2ServiceMonth(cal.get(Calendar.MONTH) + 1);
		int t = ServiceReportManager.month2ServiceMonth(yr.firstPioneerMonth());
		// "Always" wins over everything. Otherwise the row is hidden for "never", for the pioneer
		// rule when the year is not a pioneer year, or when the first pioneer month comes after
		// this month. In every other case it is shown.
		if (meWhenShowRBC == whenShowRBC.eAlways)
			mLayoutRBCHours.setVisibility(View.VISIBLE);
		else if ((meWhenShowRBC == whenShowRBC.eWhenPioneer && !yr.isPioneer()) ||
				t > serviceMonth ||
				meWhenShowRBC == whenShowRBC.eNever)
			mLayoutRBCHours.setVisibility(View.GONE);
		else {
			mLayoutRBCHours.setVisibility(View.VISIBLE);
		}

		// The hint depends on the month report for the original date, not the mapped one. Bethel
		// months get a different label, each followed by the input-format suffix.
		if (yr.getMonthReport(date).isBethelite()) {
			medtRbcHours.setHint(getString(R.string.bethelHoursHint) + (mbIsHhmm ? " (hh:mm)" : " (hh.d)"));
		} else {
			medtRbcHours.setHint(getString(R.string.rbcHours) + (mbIsHhmm ? " (hh:mm)" : " (hh.d)"));
		}

	}

	/**
	 * Uses the same service-year mapping and month comparison as updateRBCView. Here the pioneer
	 * rule checks isSpecialPioneerOrMissionary instead of isPioneer, and the hint is never
	 * changed.
	 */
	private void updateMileageView(Date date) {
		GregorianCalendar cal = new GregorianCalendar();
		Date d = ServiceReportManager.date2ServiceYear(date);
		cal.setTime(d);
		ServiceReportManager rm = ServiceReportManager.getInstance(realm);
		YearReport yr = rm.getServiceYear(realm, cal.get(Calendar.YEAR));

		int serviceMonth = ServiceReportManager.month2ServiceMonth(cal.get(Calendar.MONTH)+1);
		int t = ServiceReportManager.month2ServiceMonth(yr.firstPioneerMonth());
		if (meWhenShowMileage == whenShowRBC.eAlways)
			mLayoutMileage.setVisibility(View.VISIBLE);
		else if ((meWhenShowMileage == whenShowRBC.eWhenPioneer && !yr.isSpecialPioneerOrMissionary()) ||
				t > serviceMonth ||
				meWhenShowMileage == whenShowRBC.eNever)
			mLayoutMileage.setVisibility(View.GONE);
		else {
			mLayoutMileage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shown when a minus button is pressed on an empty field and from the shared time filter's
	 * negative callback. It inflates a custom layout into a long toast centred on the screen.
	 */
	private void showEditHelp() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_edit_field_help, (ViewGroup) findViewById(R.id.toast_layout_root));

		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(getString(R.string.txtEditHelp));

		Toast toast = new Toast(getBaseContext());
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
	}
}
