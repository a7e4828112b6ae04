/*
 * An Android activity that records one short door-to-door visit outcome. The outcome is one of not
 * at home, busy, letter or not interested, together with a note, the publications left, a date and
 * time, and an optional return-visit flag. A VisitInfo, Person, ServiceSession and editing flag
 * arrive as intent extras or from saved state, and the dialogs and listeners edit them in place.
 * Publication pickers append their names to the publications field and merge their sessions into
 * the shared ServiceSession. On leaving, saveVisit compares the screen with the incoming VisitInfo
 * and writes a result only if something differs. When asked, a background task looks up map
 * coordinates for the person's address and saves them straight away.
 */
package com.caldanix.fieldservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.activities.base.MinistryAssistantActivity;
import com.caldanix.fieldservice.activities.visits.AddMagazineDlg;
import com.caldanix.fieldservice.activities.visits.AddPublicationDlg;
import com.caldanix.fieldservice.adapters.CommandListAdaper;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.utils.PerfToSD;
import com.caldanix.fieldservice.utils.map.PositionReceiver;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.internal.ministry.VisitInfo;
import com.caldanix.fieldservice.ui.CommandListActionItem;
import com.caldanix.fieldservice.ui.CommandListItem;
import com.caldanix.fieldservice.ui.SpinnerButton;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The screen reads the extras VisitInfo, Person, ServiceSession, IsEditing and TagPerson. Only
 * when something changed does it return the first four under the same keys with RESULT_OK;
 * otherwise it just finishes.
 */
public class EditNotAtHomeVisitDialog extends MinistryAssistantActivity {
	private EditText medtVisitInfo;
	/**
	 * The record being edited. onCreate replaces a missing one with an empty VisitInfo, so later
	 * code reads it without null checks.
	 */
	private VisitInfo mPersonInfo = null;
	/**
	 * The working date and time. It starts from the VisitInfo date, or from now when that is null,
	 * and each picker replaces only its own fields in it.
	 */
	private Date mDate;
	private SpinnerButton mbtnDate;
	private SpinnerButton mbtnTime;
	private CheckBox mchRV;
	private RadioButton mrdNotAtHome;
	private RadioButton mrdNoTime;
	private RadioButton mrdLetter;
	private RadioButton mrdNotInterested;
	private EditText medtPublication;
	private boolean mbShowVideo;
	/**
	 * Seeds the change test in saveVisit and survives a state save and restore; the shown code
	 * only ever sets it to false or restores it.
	 */
	private boolean mbSomethingChanged;
	private boolean mIsEditing = false;
	/**
	 * May be null. Added publication sessions and the return-visit count are applied only when it
	 * is present.
	 */
	private ServiceSession mSession; 
	private Person mPerson;
	/**
	 * A one-shot flag: only the first edit in either text field runs setRadioIfNone, and later
	 * edits leave the buttons alone.
	 */
	private boolean mbTestRadioButtons = true;
	
	public EditNotAtHomeVisitDialog() {
		super(R.layout.notathome_visit_dialog);
	}

	private final TimePickerDialog.OnTimeSetListener mTimeSetListener
	// the callback received when the user "sets" the time in the dialog
	= new TimePickerDialog.OnTimeSetListener() {
		// Only the hour and minute of a copy of mDate are replaced, so the day and the seconds
		// stay. For example, 14 March 09:00 with 17:30 picked becomes 14 March 17:30.
		public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
			Calendar cal = GregorianCalendar.getInstance();
			cal.setTime(mDate);
			cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
			cal.set(Calendar.MINUTE, minute);
			mDate = cal.getTime();
			setTimeButton();
			setRadioIfNone();
		}
	};
	private final DatePickerDialog.OnDateSetListener mDateSetListener
	// the callback received when the user "sets" the Date in the dialog
	= new DatePickerDialog.OnDateSetListener() {
		// monthOfYear is zero-based like Calendar.MONTH, so it is set as given. The time of day in
		// mDate is kept, and any pick also forces an outcome if none is chosen.
		public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
			Calendar cal = GregorianCalendar.getInstance();
			cal.setTime(mDate);
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, monthOfYear);
			cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			mDate = cal.getTime();
			setTimeButton();
			setRadioIfNone();
		}
	};

	/**
	 * Id 0 opens the time picker and 1 the date picker. Ids 2 to 7 open the publication or
	 * magazine dialogs offered by the publications menu, each with its own kind number, and any
	 * other id does nothing.
	 */
	protected void showDialogs(int id) {
		switch (id) {
		case 0: {
			Calendar c = Calendar.getInstance();
			c.setTime(mDate);
			final TimePickerDialog dialog = TimePickerDialog.newInstance(
					mTimeSetListener,
					c.get(Calendar.HOUR_OF_DAY),
					c.get(Calendar.MINUTE), 
					DateFormat.is24HourFormat(this));
			dialog.show(getSupportFragmentManager(), "timepicker");
		}
		break;
		case 1: {
			Calendar c = Calendar.getInstance();
			c.setTime(mDate);
			final DatePickerDialog dialog = DatePickerDialog.newInstance(
					mDateSetListener,
					c.get(Calendar.YEAR),
					c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH),
					false);
			// The preference checkFirstDayOfWeek picks Sunday as the first weekday; when it is
			// unset or false, Monday is used.
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
			boolean bStartSunday = preferences.getBoolean("checkFirstDayOfWeek", false);
			dialog.setFirstDayOfWeek(bStartSunday ? Calendar.SUNDAY  : Calendar.MONDAY);
			// Dates outside 1985 to 2100 cannot be picked.
			dialog.setYearRange(1985, 2100);
			dialog.show(getSupportFragmentManager(), "datepicker");
		}
		break;
		case 2: {
			AddPublicationDlg dlgAddBook = new AddPublicationDlg(this, 0, mAddPublicationListener, 2);
			dlgAddBook.show();
		}
		break;
		case 3: {
			AddPublicationDlg dlgAddBook = new AddPublicationDlg(this, 1, mAddPublicationListener, 3);
			dlgAddBook.show();
		}
		break;
		case 4: {
			AddMagazineDlg dlgAdd = new AddMagazineDlg(this, 2, mAddMagazineListener, 4);
			dlgAdd.show();
		}
		break;
		case 5: {
			AddPublicationDlg dlgAdd = new AddPublicationDlg(this, 5, mAddPublicationListener, 5);
			dlgAdd.show();
		}
		break;
		case 6: {
			AddPublicationDlg dlgAdd = new AddPublicationDlg(this, 4, mAddPublicationListener, 6);
			dlgAdd.show();
		}
		break;
		case 7: {
			AddPublicationDlg dlgAdd = new AddPublicationDlg(this, 3, mAddPublicationListener, 7);
			dlgAdd.show();
		}
		break;
		}
	}

	/**
	 * Appends each picked publication to a comma-separated list, so "A" followed by "B" gives "A,
	 * B". The text change can also trigger the one-shot outcome default.
	 */
	private final AddPublicationDlg.OnAddPublicationListener mAddPublicationListener = 
			new AddPublicationDlg.OnAddPublicationListener() {
		@Override
		public void onAddPublication(String publication, ServiceSession session, int id, String comment) {
			if (medtPublication.getText().length() > 0) {
				medtPublication.setText(medtPublication.getText().toString() + ", " + publication);
			} else {
				medtPublication.setText(publication);
			}
			if (mSession != null) {
				mSession.add(session);
			}
		}
	};

	/**
	 * Works like the publication listener and also records the magazine's date on the Person when
	 * one is present.
	 */
	private final AddMagazineDlg.OnAddMagazineListener mAddMagazineListener = 
			new AddMagazineDlg.OnAddMagazineListener() {
		@Override
		public void onAddMagazine(String publication, Date date, ServiceSession session, int id) {
			if (medtPublication.getText().length() > 0) {
				medtPublication.setText(medtPublication.getText().toString() + ", " + publication);
			} else {
				medtPublication.setText(publication);
			}
			if (mSession != null) {
				mSession.add(session);
			}
			if (mPerson != null) { mPerson.addMagazine(date); }
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the base class flag mbRestart is set, none of the views or listeners below are set
		// up.
		if (mbRestart) {
			return;
		}
		PerfToSD.start();
		
		Resources res = getResources();
		// The four outcome button labels are taken from fixed positions in this string array.
		String[] menuItems = res.getStringArray(R.array.PublicationsArray);

		mbSomethingChanged = false;
		
		medtVisitInfo = (EditText) findViewById(R.id.edtVisitInfo);
		mchRV = (CheckBox) findViewById(R.id.chRV);
		mrdNotAtHome = (RadioButton) findViewById(R.id.rdNotAtHome);
		mrdNoTime = (RadioButton) findViewById(R.id.rdNoTime);
		mrdLetter = (RadioButton) findViewById(R.id.rdLetter);
		medtPublication = (EditText) findViewById(R.id.edtPublication);
		mrdNotInterested = (RadioButton) findViewById(R.id.rdNotInterested);
		mbtnDate = (SpinnerButton) findViewById(R.id.btnDate);
		ImageButton mbtnPublications = (ImageButton) findViewById(R.id.btnPublications);
		mbtnTime = (SpinnerButton) findViewById(R.id.btnTime);
		mbtnDate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialogs(1);
			}
		});
		mbtnTime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialogs(0);
			}
		});

		// All buttons start unchecked, and the visit type switch at the end of onCreate decides
		// which one is checked.
		mrdNotAtHome.setChecked(false);
		mrdNotAtHome.setText(menuItems[17]);
		mrdNoTime.setChecked(false);
		mrdNoTime.setText(menuItems[1]);
		mrdLetter.setChecked(false);
		mrdLetter.setText(menuItems[5]);
		mrdNotInterested.setChecked(false);
		mrdNotInterested.setText(menuItems[0]);
		
		// These four listeners make the buttons exclusive by hand: checking one unchecks the other
		// three. An uncheck re-enters a listener with isChecked false and stops there, so the
		// calls do not loop.
		mrdNotAtHome.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (isChecked) {
					mrdNoTime.setChecked(false);
					mrdLetter.setChecked(false);
					mrdNotInterested.setChecked(false);
				}
			}
		});
		mrdNoTime.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (isChecked) {
					mrdNotAtHome.setChecked(false);
					mrdLetter.setChecked(false);
					mrdNotInterested.setChecked(false);
				}
			}
		});
		mrdLetter.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (isChecked) {
					mrdNotAtHome.setChecked(false);
					mrdNoTime.setChecked(false);
					mrdNotInterested.setChecked(false);
				}
			}
		});
		mrdNotInterested.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (isChecked) {
					mrdNotAtHome.setChecked(false);
					mrdNoTime.setChecked(false);
					mrdLetter.setChecked(false);
				}
			}
		});

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.notathome_dlg_title);
		Intent intent = getIntent();   
		// Saved state takes precedence over the intent. TagPerson is only read from the intent, so
		// the address lookup does not run again after the activity is recreated.
		if (savedInstanceState != null) {
			mPersonInfo = savedInstanceState.getParcelable("VisitInfo");
			mPerson = savedInstanceState.getParcelable("Person");
			mSession = savedInstanceState.getParcelable("ServiceSession");
			mIsEditing = savedInstanceState.getBoolean("IsEditing");
		} else if (intent != null) {
			if (intent.hasExtra("VisitInfo")) {
				mPersonInfo = intent.getParcelableExtra("VisitInfo");
			} 
			if (intent.hasExtra("Person")) {
				mPerson = intent.getParcelableExtra("Person");
			}
			if (intent.hasExtra("ServiceSession")) {
				mSession = intent.getParcelableExtra("ServiceSession");
			}
			if (intent.hasExtra("IsEditing")) {
				mIsEditing = intent.getBooleanExtra("IsEditing", false);
			}
			if (intent.hasExtra("TagPerson")) {
				boolean tagPerson = intent.getBooleanExtra("TagPerson", false);
				if (tagPerson) {
					// The task updates the same Person object that saveVisit later returns, so a
					// found position also travels with the result.
					new GetAddressPositionTask(this, mPerson).execute();
				}
			}
		}
		if (mPersonInfo == null) {
			mPersonInfo = new VisitInfo();
		}
		if (mPersonInfo.getInfo() != null) {
			medtVisitInfo.setText(mPersonInfo.getInfo());
		}
		if (mPersonInfo.getPublications() != null) {
			medtPublication.setText(mPersonInfo.getPublications());
		}
		mDate = mPersonInfo.getVisitDate();
		if (mDate == null) {
			mDate = new Date();
		}
		
		// When editing an existing visit, the return-visit checkbox is hidden and the user cannot
		// tick it.
		if (mIsEditing) {
			mchRV.setVisibility(View.GONE);
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		// The showVideo preference decides whether the publications menu offers a video entry.
		mbShowVideo = preferences.getBoolean("showVideo", false);

		// The watchers are added after the fields have been prefilled, so loading stored text does
		// not count as the first edit.
		medtVisitInfo.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				if (mbTestRadioButtons) {
					mbTestRadioButtons = false;
					setRadioIfNone();
				}
			}
		});
		medtPublication.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				if (mbTestRadioButtons) {
					mbTestRadioButtons = false;
					setRadioIfNone();
				}
			}
		});

		mbtnPublications.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Builds a list dialog of publication kinds. The numbers 2 to 7 given to the items
				// are the ids onItemClick passes on to showDialogs.
				final ListView lstActions = new ListView(EditNotAtHomeVisitDialog.this);
				ArrayList<CommandListItem> items = new ArrayList<CommandListItem>();

				items.add(new CommandListActionItem(EditNotAtHomeVisitDialog.this.getString(R.string.range_add_book), 
						R.drawable.am_book_dank,
						2));
				items.add(new CommandListActionItem(EditNotAtHomeVisitDialog.this.getString(R.string.range_add_brochure), 
						R.drawable.am_brochure,
						3));
				items.add(new CommandListActionItem(EditNotAtHomeVisitDialog.this.getString(R.string.range_add_magazine), 
						R.drawable.am_edit,
						4));
				items.add(new CommandListActionItem(EditNotAtHomeVisitDialog.this.getString(R.string.range_add_tract), 
						R.drawable.news,
						7));
				
				if (mbShowVideo) {
					items.add(new CommandListActionItem(EditNotAtHomeVisitDialog.this.getString(R.string.range_add_video), 
							R.drawable.tv,
							6));
				}
				items.add(new CommandListActionItem(EditNotAtHomeVisitDialog.this.getString(R.string.range_add_other), 
						R.drawable.am_new,
						5));

				AlertDialog.Builder builder = new AlertDialog.Builder(EditNotAtHomeVisitDialog.this);
				builder.setTitle(EditNotAtHomeVisitDialog.this.getString(R.string.range_choose_publication));
				// With a light theme the dialog background is forced inverse; otherwise the list's
				// cache colour hint is made transparent.
				if (EditNotAtHomeVisitDialog.this.mbIsLightTheme) { 
					builder.setInverseBackgroundForced(true);
				} else {
					lstActions.setCacheColorHint(0);
				};

				ArrayAdapter<CommandListItem> adapter = new CommandListAdaper(
						EditNotAtHomeVisitDialog.this,
						items);
				lstActions.setAdapter(adapter); 

				// The dialog is created before the click listener so the handler can dismiss it. A
				// failed dismiss is ignored and the chosen dialog still opens.
				final AlertDialog alertDialog = builder.create(); 
				lstActions.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapter, View view,
							int position, long id) {
						try {
							alertDialog.dismiss();
						} catch (Exception e) {
						}
						switch ((int)id) {
						case 2:
							EditNotAtHomeVisitDialog.this.showDialogs(2);
							break;
						case 3:
							EditNotAtHomeVisitDialog.this.showDialogs(3);
							break;
						case 4:
							EditNotAtHomeVisitDialog.this.showDialogs(4);
							break;
						case 5:
							EditNotAtHomeVisitDialog.this.showDialogs(5);
							break;
						case 6:
							EditNotAtHomeVisitDialog.this.showDialogs(6);
							break;
						case 7:
							EditNotAtHomeVisitDialog.this.showDialogs(7);
							break;
						}
					}
				});
				alertDialog.setView(lstActions);
				alertDialog.show();
			}
		});
		// An unknown or other type leaves all buttons unchecked until setRadioIfNone or the user
		// picks one.
		switch (mPersonInfo.getVisitType()) {
		case Visit.VISIT_TYPE_NOT_INTERESTED:
			mrdNotInterested.setChecked(true);
			break;
		case Visit.VISIT_TYPE_NOT_AT_HOME:
			mrdNotAtHome.setChecked(true);
			break;
		case Visit.VISIT_TYPE_BUSY:
			mrdNoTime.setChecked(true);
			break;
		case Visit.VISIT_TYPE_LETTER:
			mrdLetter.setChecked(true);
			break;
		default:
			break;
		}
		// Fills the date and time buttons from mDate after it has been set above.
		setTimeButton();
	}

	/**
	 * The fallback outcome is not at home. It applies after a date or time is picked, after the
	 * first text edit and after a publication is added.
	 */
	private void setRadioIfNone() {
		// Ensure one of the radiobuttons are set
		if (!(mrdLetter.isChecked() ||
				mrdNotAtHome.isChecked() ||
				mrdNoTime.isChecked() ||
				mrdNotInterested.isChecked()
				)) {
			mrdNotAtHome.setChecked(true);
		}
	}
	private void setTimeButton() {
		// Uses the locale's long date format and short time format for the two button labels.
		java.text.DateFormat df = java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG);
		mbtnDate.setText(df.format(mDate));
		df = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
		mbtnTime.setText(df.format(mDate));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves first; saveVisit calls finish, and the key is then also passed to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveVisit();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu item id 0 matches case 0 in onOptionsItemSelected.
		MenuItemCompat.setShowAsAction(menu.add(0, 0, 0, R.string.dialog_ok)
				.setIcon(R.drawable.ok_button_128), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow and the OK item both save and close the screen.
		case android.R.id.home:
		case 0:
			saveVisit();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each test runs only while bChanged is still false, so the first difference found wins. The
	 * date counts only when both dates are non-null: a VisitInfo with no date whose mDate
	 * defaulted to now is not seen as changed by the date alone.
	 */
	private void saveVisit() {
		// Has anything changed?
		boolean bChanged = mbSomethingChanged;
		if (!bChanged && 
				!HelpFunctions.isEqualStrings(medtVisitInfo.getText().toString(), mPersonInfo.getInfo())) {
			bChanged = true;
		} else if (!bChanged && (mPersonInfo.getVisitType() != getVisitType())) {
			bChanged = true;
		} else if (!bChanged &&
				!HelpFunctions.isEqualStrings(medtPublication.getText().toString(), mPersonInfo.getPublications())) {
			bChanged = true;
		} else if (!bChanged && 
				(mPersonInfo.getVisitDate() != null && mDate != null) &&
				(mPersonInfo.getVisitDate().compareTo(mDate) != 0)) {
			bChanged = true;
		}
		if (bChanged) {
			mPersonInfo.setInfo(medtVisitInfo.getText().toString());
			mPersonInfo.setVisitDate(mDate);
			mPersonInfo.setPublications(medtPublication.getText().toString());
			int type = getVisitType();
			// If no button is checked, getVisitType returns VISIT_TYPE_UNKNOWN and the type is
			// stored as not at home.
			if (type == Visit.VISIT_TYPE_UNKNOWN) {
				// Default to not at home
				type = Visit.VISIT_TYPE_NOT_AT_HOME;
			}
			mPersonInfo.setVisitType(type);
			// Should we set a return visit?
			if (mchRV.isChecked() && mSession != null) {
				// Yes
				mSession.setRetVisits(1);
				mSession.setDate(mDate);
			}
			Intent i = new Intent();
			i.putExtra("Person", mPerson);
			i.putExtra("VisitInfo", mPersonInfo);
			i.putExtra("IsEditing", mIsEditing);
			i.putExtra("ServiceSession", mSession);
			// When nothing changed, no result is set here and the caller gets whatever result was
			// last set, by default RESULT_CANCELED.
			setResult(RESULT_OK, i);
		}
		finish();
	}

	/**
	 * If more than one button were checked, the first match in this order would win.
	 * VISIT_TYPE_UNKNOWN means none is checked.
	 */
	private int getVisitType() {
		
		// The buttons are checked in the order not at home, busy, not interested, letter.
		return mrdNotAtHome.isChecked() ? Visit.VISIT_TYPE_NOT_AT_HOME :
			mrdNoTime.isChecked() ? Visit.VISIT_TYPE_BUSY :
				mrdNotInterested.isChecked() ? Visit.VISIT_TYPE_NOT_INTERESTED : 
					mrdLetter.isChecked() ? Visit.VISIT_TYPE_LETTER : Visit.VISIT_TYPE_UNKNOWN;
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save Date
		savedInstanceState.putLong("Date", mDate.getTime());
		// The date goes in as epoch milliseconds under "Date"; onRestoreInstanceState reads it
		// back, while onCreate does not.
		savedInstanceState.putBoolean("Changed", mbSomethingChanged);
		savedInstanceState.putParcelable("VisitInfo", mPersonInfo);
		savedInstanceState.putParcelable("Person", mPerson);
		savedInstanceState.putParcelable("ServiceSession", mSession);
		savedInstanceState.putBoolean("IsEditing", mIsEditing);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onCreate and overwrites the fields restored there. The buttons are refreshed
		// only if onCreate found the views, because mbtnDate stays null when it returned early.
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			// Restore Date
			mDate = new Date(savedInstanceState.getLong("Date"));
			mbSomethingChanged = savedInstanceState.getBoolean("Changed");
			mPersonInfo = savedInstanceState.getParcelable("VisitInfo");
			mPerson = savedInstanceState.getParcelable("Person");
			mSession = savedInstanceState.getParcelable("ServiceSession");
			mIsEditing = savedInstanceState.getBoolean("IsEditing");
			if (mbtnDate != null) {
				setTimeButton();
			}
		}
	}

	/**
	 * This looks up map coordinates for a person's address in the background. On success it stores
	 * them on that Person and saves the person to the database.
	 */
	class GetAddressPositionTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * The Person whose position is looked up and set; it is the same object the activity
		 * holds.
		 */
		private Person person;
		private Context context;
		/**
		 * Set in doInBackground and read in onPostExecute to choose between the failure toast and
		 * saving.
		 */
		private boolean bAllOK;

		public GetAddressPositionTask(Context context, Person person) {
			this.person = person;
			this.context = context;
		}
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Void v) {
			// A null lookup result leaves bAllOK false and shows a short toast instead of saving.
			if (!bAllOK) {
				Toast.makeText(context, 
						context.getString(R.string.NoGPSLocationFound), 
						Toast.LENGTH_SHORT).show();
			} else {
				// The updated position is saved at once, not only when this activity returns.
				MinistryManager.getInstance(realm).updatePerson(person);
				// Any exception from refreshing the menu is ignored, because the person is already
				// saved.
				try {
					supportInvalidateOptionsMenu();
				} catch (Exception ignore) {}
			}
		}
		@Override
		protected Void doInBackground(Void... values) {
			// Reset first so a failed lookup reports failure. The query is the address and the
			// city joined by one space.
			bAllOK = false;
			// Look up the position of the person's address
			LatLng gp = PositionReceiver.getLatLongFromAddress(person.getAddress() + " " + person.getCity(),
					context, null);
			// Only a non-null position is stored on the person and marks success.
			if (gp != null) {
				person.setPosition(gp);
				bAllOK = true;
			}
			return null;
		}
	}
}
