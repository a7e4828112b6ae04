/*
 * Drives the profile screen: the user edits name, picture, light or dark base, accent color and
 * service profile, and Save writes them back. onCreate fills the widgets from preferences and
 * today's service year, then updateLayouts shows the month picker, month spinner and checkboxes
 * that fit the selected profile position. The twelve-slot arrMonthProfiles array is shared by the
 * builder, tile drawing, tile clicks and setProfile. Its first slot is either the current month or
 * September, so all of them must use the same start. saveProfile applies theme, profile,
 * preferences and picture in that order and may relaunch the app.
 */
package com.caldanix.fieldservice;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.exifinterface.media.ExifInterface;

import com.amulyakhare.textdrawable.TextDrawable;
import com.balysv.materialmenu.MaterialMenuDrawable;
import com.caldanix.fieldservice.colorpicker.ColorPickerDialog;
import com.caldanix.fieldservice.colorpicker.ColorPickerSwatch;
import com.caldanix.fieldservice.helpfunctions.ColorUtils;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.ProfileHelpers;
import com.caldanix.fieldservice.helpfunctions.ProfileManager;
import com.caldanix.fieldservice.internal.MonthReport;
import com.caldanix.fieldservice.internal.ServiceReportManager;
import com.caldanix.fieldservice.internal.YearReport;
import com.caldanix.fieldservice.ui.MinistryAssistantActivity;
import com.caldanix.fieldservice.ui.ThemeManager;
import com.caldanix.fieldservice.ui.nowcards.NowCardListCreator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ProfileEditor extends MinistryAssistantActivity implements
		View.OnClickListener {
	/**
	 * Newly captured or picked picture, held until Save. It stays null when the user has not
	 * chosen one, so saveProfile leaves the stored image alone, and it is reset to null when the
	 * picture is deleted.
	 */
	public Bitmap profilePicture;
	/**
	 * Source of profilePicture, kept so onSaveInstanceState can store it and onCreate can decode
	 * the picture again after the activity is recreated.
	 */
	private Uri selectedImageUri;
	private ImageView imageProfile;
	/**
	 * Name of the accent color chosen in the dialog. It is null until a color is picked, and
	 * saveProfile only compares and writes it when it is non-null.
	 */
	private String themeColor;
	private RadioGroup themeBaseRadioGroup;
	private View themeColorView;
	private View themeBackground;
	private Spinner spinnerProfile;
	private Spinner spinnerMonths;
	private CheckBox checkReportQuarters;
	private CheckBox checkShowLDC;
	private EditText editName;
	private CheckBox checkInfirmPioneer;
	private CheckBox checkRemotheBethelite;
	private ImageView month1;
	private ImageView month2;
	private ImageView month3;
	private ImageView month4;
	private ImageView month5;
	private ImageView month6;
	private ImageView month7;
	private ImageView month8;
	private ImageView month9;
	private ImageView month10;
	private ImageView month11;
	private ImageView month12;
	private View monthPickerLayout;
	/**
	 * Profile code for each of twelve consecutive months. The code treats 0 as none, 1 as
	 * auxiliary 50, 2 as auxiliary 30 and 3 as remote. Slot 0 is the current month for the
	 * auxiliary positions and September of the service year for the pioneer position.
	 */
	private int[] arrMonthProfiles;
	private boolean bInitialized;
	/**
	 * aux30Color paints code 2 tiles and aux50Color paints codes 1 and 3. Both are read again in
	 * buildMonthProfileArray.
	 */
	private int aux30Color;
	private int aux50Color;
	private MaterialMenuDrawable materialMenu;
	/**
	 * Restored from the bundle in onCreate and written back in onSaveInstanceState.
	 */
	private boolean bChanged;
	/**
	 * True while updateLayouts has filled in an auxiliary month by itself. This lets a later
	 * updateLayouts overwrite that guess. Any tile click clears the flag, so a month the user
	 * chose is kept.
	 */
	private boolean auxPioneerSetAutomatically = false;

	/**
	 * Short standalone month name, used as the label on each month tile.
	 */
	SimpleDateFormat shortDateFormat = new SimpleDateFormat("LLL");
	final ColorPickerSwatch.OnColorSelectedListener colorListener = new ColorPickerSwatch.OnColorSelectedListener() {

		@Override
		public void onColorSelected(int color) {
			// Stores the color name, not the int, because saveProfile compares it with the stored
			// selectedThemeColor string and passes it to setThemeColor. The two preview views are
			// recolored right away, but nothing is persisted until Save.
			themeColor = ProfileManager.getInstance().getThemeColorName(
					ProfileEditor.this, color);

			themeColorView.setBackgroundColor(color);
			themeBackground.setBackgroundColor(color);
		}

	};

	public ProfileEditor() {
		super(R.layout.profile_editor);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.profile));

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);

		bChanged = false;
		bInitialized = false;
		if (savedInstanceState != null)
			bChanged = savedInstanceState.getBoolean("changed");

		// The X icon marks the navigation button as dismiss; onOptionsItemSelected treats home as
		// cancel without saving.
		materialMenu = new MaterialMenuDrawable(this, Color.WHITE, MaterialMenuDrawable.Stroke.REGULAR);
		toolbar.setNavigationIcon(materialMenu);
		materialMenu.setIconState(MaterialMenuDrawable.IconState.X);

		if (savedInstanceState != null) {

			// Check value exists
			if (savedInstanceState.containsKey("themeColor"))

				themeColor = savedInstanceState.getString("themeColor");
			// After recreation the picture is decoded again from its URI rather than kept in the
			// bundle. A missing file is only logged, and the stored profile image is then shown
			// instead.
			if (savedInstanceState.containsKey("profilePictureUri")) {
				// Re-load image
				selectedImageUri = savedInstanceState
						.getParcelable("profilePictureUri");

				try {
					profilePicture = decodeUri(selectedImageUri);
				} catch (FileNotFoundException e) {
					LogToSD.write(e.getMessage(),HelpFunctions.getStackTrace(e));
				}
			}
		}

		themeBackground = findViewById(R.id.linearProfileTheme);
		themeBackground.setOnClickListener(this);

		imageProfile = (ImageView) findViewById(R.id.roundedImageView1);
		// A picture chosen before recreation takes priority over the stored profile image. If
		// there is neither, the layout's default image stays.
		if (profilePicture != null) {
			imageProfile.setImageBitmap(profilePicture);
		} else {
			Bitmap b = ProfileManager.getInstance().getProfileImage();
			if (b != null) {
				imageProfile.setImageBitmap(b);
			}
		}

		imageProfile.setOnClickListener(this);

		findViewById(R.id.linearChangeColor).setOnClickListener(this);

		themeBaseRadioGroup = (RadioGroup) findViewById(R.id.themeBase);
		// The radio starts at the current base theme; saveProfile compares against the stored
		// theme to decide whether a restart is needed.
		themeBaseRadioGroup.check(ThemeManager
				.isLightTheme(this) ? R.id.radio_lighttheme
				: R.id.radio_darktheme);

		themeColorView = findViewById(R.id.themeAccentColor);
		themeColorView.setBackgroundColor(ProfileManager.getInstance()
				.getThemeColor(this));

		themeBackground.setBackgroundColor(ProfileManager.getInstance()
				.getThemeColor(this));

		editName = (EditText) findViewById(R.id.editName);
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The string resource is the default when no name has been saved yet.
		String name = settings.getString("reportName", getString(R.string.pref_fullblock_title));

		editName.setText(name);

		spinnerProfile = (Spinner) findViewById(R.id.spinnerProfile);

		// The order of these entries fixes the spinner positions used everywhere below: 0
		// publisher, 2 and 3 the auxiliary entries, 4 pioneer, and so on. updateLayouts,
		// updateMonthView, initProfileSpinners and setProfile all switch on these positions.
		List<String> list = new ArrayList<String>();
		list.add(getString(R.string.Publisher));
		list.add(getString(R.string.Bethelite));
		list.add(getString(R.string.Auxiliary30));
		list.add(getString(R.string.Auxiliary50));
		list.add(getString(R.string.ProfilePioneer));
		list.add(getString(R.string.Pioneer1));
		list.add(getString(R.string.Pioneer2));
		list.add(getString(R.string.ss));
		list.add(getString(R.string.ProfileMissionary1));
		list.add(getString(R.string.ProfileMissionary2));

		ArrayAdapter<String> adapterProfile = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);
		adapterProfile
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinnerProfile.setAdapter(adapterProfile);

		checkReportQuarters = (CheckBox) findViewById(R.id.checkBox15minPeriods);
		checkReportQuarters.setChecked(settings.getBoolean(
				"checkReport15minPeriods", false));

		checkShowLDC = (CheckBox) findViewById(R.id.checkBoxShowLDC);
		// Switches to the separate MyPrefsSettings file, where setProfile later writes
		// whenShowRBC. The box starts checked for both always and pioneer, and unchecked for any
		// other value, such as never.
		settings = getSharedPreferences("MyPrefsSettings", MODE_PRIVATE);
		String whenShow = settings.getString("whenShowRBC", "pioneer");
		if (whenShow.equals("always") || whenShow.equals("pioneer"))
			checkShowLDC.setChecked(true);
		else
			checkShowLDC.setChecked(false);

		checkInfirmPioneer = (CheckBox) findViewById(R.id.checkBoxInfirmPioneer);
		checkRemotheBethelite = (CheckBox) findViewById(R.id.checkBoxRemotheBethelite);
		checkRemotheBethelite
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton cButton,
							boolean bChecked) {
						// Remote months belong to the pioneer layout, where the array starts at
						// September. That is why the tiles are redrawn with bYearFromSeptember
						// true, and the LDC box is forced on and locked while remote is checked.
						if (bChecked) {
							monthPickerLayout.setVisibility(View.VISIBLE);
							checkShowLDC.setChecked(true);
							checkShowLDC.setEnabled(false);
							// Make sure "remote" month is selected
							boolean isRemoteSelected = false;
							for (int prof : arrMonthProfiles) {
								if (prof == 3) {
									isRemoteSelected = true;
									break;
								}
							}
							if (isRemoteSelected == false) {
								Calendar gc = GregorianCalendar
										.getInstance();
								// If no month is marked remote yet, the current month is marked.
								// Its service-month number from month2ServiceMonth, minus one, is
								// used as the slot, which matches the September-based indexing.
								int month = gc.get(Calendar.MONTH) + 1;

								int sMonth = ServiceReportManager
										.month2ServiceMonth(month);

								arrMonthProfiles[sMonth - 1] = 3;
							}
							updateMonthImage(month1, 1, true);
							updateMonthImage(month2, 2, true);
							updateMonthImage(month3, 3, true);
							updateMonthImage(month4, 4, true);
							updateMonthImage(month5, 5, true);
							updateMonthImage(month6, 6, true);
							updateMonthImage(month7, 7, true);
							updateMonthImage(month8, 8, true);
							updateMonthImage(month9, 9, true);
							updateMonthImage(month10, 10, true);
							updateMonthImage(month11, 11, true);
							updateMonthImage(month12, 12, true);
						} else {
							// Unchecking only hides the picker and unlocks the box. Remote codes
							// stay in the array, and setProfile decides how to store them.
							monthPickerLayout.setVisibility(View.GONE);
							checkShowLDC.setEnabled(true);
						}

					}
				});

		spinnerMonths = (Spinner) findViewById(R.id.spinnerMonth);
		// Lists full month names in service-month order: entry n-1 is calendar month
		// serviceMonth2Month(n), so setProfile converts a position back with
		// serviceMonth2Month(position + 1). The date is set to day 1 so that setting the month
		// cannot roll over, as 31 January moved to February would.
		SimpleDateFormat fmt = new SimpleDateFormat("LLLL");
		List<String> listMonths = new ArrayList<String>();
		Calendar c = GregorianCalendar.getInstance();
		c.set(Calendar.DATE, 1);
		for (int sMonth = 1; sMonth <= 12; sMonth++) {
			int month = ServiceReportManager.serviceMonth2Month(sMonth);
			c.set(Calendar.MONTH, month - 1);
			listMonths.add(fmt.format(c.getTime()));
		}
		ArrayAdapter<String> adapterMonth = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, listMonths);
		adapterMonth
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerMonths.setAdapter(adapterMonth);

		// Runs before the profile listener is attached, so its setSelection calls do not trigger
		// updateLayouts. It only touches the two spinners, because the tile views are still null
		// at this point.
		initProfileSpinners();

		monthPickerLayout = findViewById(R.id.linearPioneer);

		// The array must exist before any tile is drawn. This first fill uses the current-month
		// start, and updateLayouts rebuilds it for the selected profile.
		arrMonthProfiles = new int[12];
		aux30Color = ColorUtils.getFabColor(this);
		aux50Color = ColorUtils.getAccentColor(this);
		buildMonthProfileArray(false);

		// Setup click listeners with month icons
		for (int sMonth = 1; sMonth <= 12; sMonth++) {
			// Stores each tile in its own field so updateLayouts and the remote checkbox listener
			// can redraw it by number. All tiles share this activity's onClick, which tells them
			// apart by view id.
			ImageView v = null;

			switch (sMonth) {
			case 1:
				month1 = (ImageView) findViewById(R.id.image_month1);
				v = month1;
				break;
			case 2:
				month2 = (ImageView) findViewById(R.id.image_month2);
				v = month2;
				break;
			case 3:
				month3 = (ImageView) findViewById(R.id.image_month3);
				v = month3;
				break;
			case 4:
				month4 = (ImageView) findViewById(R.id.image_month4);
				v = month4;
				break;
			case 5:
				month5 = (ImageView) findViewById(R.id.image_month5);
				v = month5;
				break;
			case 6:
				month6 = (ImageView) findViewById(R.id.image_month6);
				v = month6;
				break;
			case 7:
				month7 = (ImageView) findViewById(R.id.image_month7);
				v = month7;
				break;
			case 8:
				month8 = (ImageView) findViewById(R.id.image_month8);
				v = month8;
				break;
			case 9:
				month9 = (ImageView) findViewById(R.id.image_month9);
				v = month9;
				break;
			case 10:
				month10 = (ImageView) findViewById(R.id.image_month10);
				v = month10;
				break;
			case 11:
				month11 = (ImageView) findViewById(R.id.image_month11);
				v = month11;
				break;
			case 12:
				month12 = (ImageView) findViewById(R.id.image_month12);
				v = month12;
				break;
			}

			if (v != null) {
				v.setOnClickListener(this);
			}

		}

		// Shows the controls for the profile chosen by initProfileSpinners. It needs the tile
		// fields and monthPickerLayout that were assigned above.
		updateLayouts();

		// Init after initial setting to avoid setSelection() to trigger item
		// listener and produce extra calls
		spinnerProfile.post(new Runnable() {

			@Override
			public void run() {
				spinnerProfile
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(
									AdapterView<?> parentView, View view,
									int position, long id) {
								updateLayouts();

							}

							@Override
							public void onNothingSelected(
									AdapterView<?> parentView) {
							}
						});
			}
		});

		bInitialized = true;
	}

	/**
	 * Reads the saved month profile for twelve consecutive months. With bStartYear false, slot 0
	 * is the current month. With true, slot 0 is September, taken from the previous year when the
	 * current month is before September. Example: on 10 March 2024 with true, c becomes 1
	 * September 2023 and slot 6 is March 2024. The service-year report is fetched for each month
	 * because the twelve months can span two service years.
	 */
	private void buildMonthProfileArray(boolean bStartYear) {
		Calendar c = GregorianCalendar.getInstance();
		c.set(Calendar.DATE, 1);

		if (bStartYear) {
			// Check if startmonth is later this calendar year or "last year"
			// We don't care about the year here, so adjust start date to either
			// september this or
			// last year
			if (c.get(Calendar.MONTH) < Calendar.SEPTEMBER) {
				c.add(Calendar.YEAR, -1);
			}
			c.set(Calendar.MONTH, Calendar.SEPTEMBER);
		}

		// The colors are read again on every build so that tiles drawn afterwards match the
		// current theme.
		aux30Color = ColorUtils.getFabColor(this);
		aux50Color = ColorUtils.getAccentColor(this);

		for (int i = 1; i <= 12; i++) {
			YearReport report = ServiceReportManager.getInstance(realm).getServiceYear(realm,c.getTime());
			MonthReport monthReport = report.getMonthReport(c.getTime());
			arrMonthProfiles[i - 1] = monthReport.getMonthProfile();

			c.add(Calendar.MONTH, 1);
		}
	}

	private void updateLayouts() {
		if (spinnerProfile.getSelectedItemPosition() != 0) {
			// Quarters counter should only be available for publishers
			checkReportQuarters.setVisibility(View.GONE);
		} else {
			checkReportQuarters.setVisibility(View.VISIBLE);
		}

		// For the auxiliary positions the tiles run from the current month, so updateMonthImage
		// gets false, matching buildMonthProfileArray(false).
		if (spinnerProfile.getSelectedItemPosition() == 2 // AuxPioneer
				|| spinnerProfile.getSelectedItemPosition() == 3) { // Aux 50
			// First build our arrays that holds what months existing months
			// we have for the current year
			buildMonthProfileArray(false);
			// Unhide pioneer picker
			monthPickerLayout.setVisibility(View.VISIBLE);
			spinnerMonths.setVisibility(View.GONE);
			checkShowLDC.setEnabled(true);
			checkRemotheBethelite.setVisibility(View.GONE);
			checkInfirmPioneer.setVisibility(View.GONE);
			// Update month images
			updateMonthImage(month1, 1, false);
			updateMonthImage(month2, 2, false);
			updateMonthImage(month3, 3, false);
			updateMonthImage(month4, 4, false);
			updateMonthImage(month5, 5, false);
			updateMonthImage(month6, 6, false);
			updateMonthImage(month7, 7, false);
			updateMonthImage(month8, 8, false);
			updateMonthImage(month9, 9, false);
			updateMonthImage(month10, 10, false);
			updateMonthImage(month11, 11, false);
			updateMonthImage(month12, 12, false);

			// Check if some pioneer month (aux 50 or 30) exists
			boolean isAuxPioneerMonthSelected = false;
			for (int i : arrMonthProfiles) {
				if (i == 1 || i == 2) {
					isAuxPioneerMonthSelected = true;
					break;
				}
			}
			// When no auxiliary month exists, or the one present was set here earlier, a month is
			// proposed: slot 1 (next month) after day 25, otherwise slot 0 (this month). The code
			// is 2 for position 2 and 1 for position 3, matching updateMonthView. Example: on the
			// 27th with position 3 and an empty slot 1, slot 1 becomes 1. Because the flag stays
			// true, switching between positions 2 and 3 rewrites the same slot with the other
			// code.
			if (!isAuxPioneerMonthSelected || auxPioneerSetAutomatically) {
				Calendar c = GregorianCalendar.getInstance();
				if (c.get(Calendar.DATE) > 25 // We're past 25, so list
												// next month as aux pioneer
						&& (arrMonthProfiles[1] == 0 || auxPioneerSetAutomatically)) {

					arrMonthProfiles[1] = spinnerProfile
							.getSelectedItemPosition() == 2 ? 2 : 1;
					updateMonthImage(month2, 2, false);
					auxPioneerSetAutomatically = true;
				} else {
					if (auxPioneerSetAutomatically
							|| arrMonthProfiles[0] == 0) {

						arrMonthProfiles[0] = spinnerProfile
								.getSelectedItemPosition() == 2 ? 2 : 1;
						updateMonthImage(month1, 1, false);
						auxPioneerSetAutomatically = true;
					}
				}
			}

		} else if (spinnerProfile.getSelectedItemPosition() == 4) { // Pioneer
			// Build our arrays that holds what months existing months
			// we have for the current year
			buildMonthProfileArray(true);

			// Check if some remote pioneer month exists
			boolean isRemotePioneerMonthExists = false;
			for (int i : arrMonthProfiles) {
				if (i == 3) {
					isRemotePioneerMonthExists = true;
					break;
				}
			}

			// Pioneer tiles count from September, matching buildMonthProfileArray(true).
			updateMonthImage(month1, 1, true);
			updateMonthImage(month2, 2, true);
			updateMonthImage(month3, 3, true);
			updateMonthImage(month4, 4, true);
			updateMonthImage(month5, 5, true);
			updateMonthImage(month6, 6, true);
			updateMonthImage(month7, 7, true);
			updateMonthImage(month8, 8, true);
			updateMonthImage(month9, 9, true);
			updateMonthImage(month10, 10, true);
			updateMonthImage(month11, 11, true);
			updateMonthImage(month12, 12, true);

			Calendar c = GregorianCalendar.getInstance();
			// The infirm state comes from the service year of today's date. The remote box mirrors
			// whether any slot holds code 3. If that changes the box state, setChecked fires its
			// listener, which redraws the tiles or hides the picker before the visibility is set
			// again below.
			YearReport yr = ServiceReportManager.getInstance(realm).getServiceYear(realm,c.getTime());
			checkInfirmPioneer.setChecked(yr.isInfirmPioneer());
			checkInfirmPioneer.setVisibility(View.VISIBLE);
			checkRemotheBethelite.setChecked(isRemotePioneerMonthExists);
			checkRemotheBethelite.setVisibility(View.VISIBLE);
			spinnerMonths.setVisibility(View.VISIBLE);

			if (isRemotePioneerMonthExists)
				monthPickerLayout.setVisibility(View.VISIBLE);
			else
				monthPickerLayout.setVisibility(View.GONE);

		}

		else { // some other profile that requires no input from the user
			// The remaining positions need one start month and no month tiles, so the picker is
			// hidden and the month spinner is shown.
			checkShowLDC.setEnabled(true);
			checkRemotheBethelite.setVisibility(View.GONE);
			monthPickerLayout.setVisibility(View.GONE);
			spinnerMonths.setVisibility(View.VISIBLE);
			checkInfirmPioneer.setVisibility(View.GONE);
		}

		// The LDC box is visible for every position; only the remote checkbox listener disables
		// it.
		checkShowLDC.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;

		// Item id 1 is the Save action handled in onOptionsItemSelected.
		item = menu.add(0, 1, 0, R.string.Save);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

		return (super.onCreateOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case 1:
			// Saves first and then closes. saveProfile may already have started a relaunch if the
			// theme changed.
			saveProfile();
			finish();
			break;

		case android.R.id.home:
			// Home, shown as the X icon, closes the screen without writing anything.
			ProfileManager.profileLogger("Cancel without saving");

			finish();
			break;
		}

		return (super.onOptionsItemSelected(item));
	}
	
	@Override
	public void onBackPressed() {  
		   finish();   
		   super.onBackPressed();  
		} 

	/**
	 * Applies the edits in a fixed order: theme base and color, then the profile months via
	 * setProfile, then the 15-minute option and the name, then the picture, and finally a relaunch
	 * if the base or color changed. Each theme value is compared with the stored setting before
	 * being written, so the comparison sees the old value.
	 */
	private void saveProfile() {
		boolean bRestartNeeded = false;

		// Check light/dark theme
		if ((ThemeManager.isLightTheme(this) && themeBaseRadioGroup
				.getCheckedRadioButtonId() != R.id.radio_lighttheme)
				|| (!ThemeManager.isLightTheme(this) && themeBaseRadioGroup
						.getCheckedRadioButtonId() == R.id.radio_lighttheme))
			bRestartNeeded = true;
		// Check for new theme color
		final SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		// A restart is needed only for a picked color whose name differs from the stored
		// selectedThemeColor.
		if (themeColor != null
				&& !settings.getString("selectedThemeColor", "").equals(
						themeColor)) {
			bRestartNeeded = true;
		}

		if (themeColor != null)
			ProfileManager.getInstance().setThemeColor(this, themeColor);

		ProfileManager.getInstance().setTheme(
				this,
				themeBaseRadioGroup.getCheckedRadioButtonId() == R.id.radio_lighttheme);

		// Save profile settings.

		setProfile();

		SharedPreferences.Editor ed2 = settings.edit();
		// The 15-minute option applies only to the publisher position. For every other position it
		// is stored as false, whatever the box shows.
		ed2.putBoolean(
				"checkReport15minPeriods",
				spinnerProfile.getSelectedItemPosition() == 0 ? checkReportQuarters
						.isChecked() : false).commit();

		ed2.putString("reportName", editName.getText().toString()).commit();

		// Only a newly chosen picture is written. A deleted picture was already removed from disk
		// inside the dialog.
		if (profilePicture != null)
			saveProfilePicture(profilePicture);
		else
			ProfileManager.profileLogger("No profile image to save");

		if (bRestartNeeded) {
			// Relaunches the app's launch activity in a new, cleared task so the new theme applies
			// to every screen. Any failure, including a null launch intent, is ignored, and no
			// relaunch happens.
			try {
				Intent i2 = getBaseContext()
						.getPackageManager()
						.getLaunchIntentForPackage(
								getBaseContext().getPackageName());
				i2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i2);
			} catch (Exception e) {
			}

		}

		// Runs after every save, whether or not anything changed.
		NowCardListCreator.resetTimeBehind();

	}

	@Override
	public void onClick(View v) {
		// This local themeColor is the stored int color, and it shadows the field of the same
		// name. It marks the current selection in the color dialog, whose listener only updates
		// the previews.
		int themeColor = ProfileManager.getInstance().getThemeColor(this);

		switch (v.getId()) {
		case R.id.roundedImageView1:
			showProfilePicker();
			break;

		case R.id.linearChangeColor:
			ColorPickerDialog dlg = ColorPickerDialog.newInstance(
					R.string.choose_theme_color,
					ProfileManager.getInstance().getThemeColorList(this),
					themeColor, 3, getResources()
							.getBoolean(R.bool.isTablet) ? 1 : 2);

			// Set listener
			dlg.setOnColorSelectedListener(colorListener);

			// Show it
			dlg.show(getSupportFragmentManager(), "cal");
			break;
		// Tapping the theme preview area also opens the picture dialog, not the color dialog.
		case R.id.linearProfileTheme:
			showProfilePicker();
			break;
		// Each tile toggles its own slot. Clearing auxPioneerSetAutomatically turns the result
		// into a user choice that updateLayouts will not move.
		case R.id.image_month1:
			updateMonthView((ImageView) v, 1);
			auxPioneerSetAutomatically = false;
			break;
		case R.id.image_month2:
			updateMonthView((ImageView) v, 2);
			auxPioneerSetAutomatically = false;
			break;
		case R.id.image_month3:
			updateMonthView((ImageView) v, 3);
			auxPioneerSetAutomatically = false;
			break;
		case R.id.image_month4:
			updateMonthView((ImageView) v, 4);
			auxPioneerSetAutomatically = false;
			break;
		case R.id.image_month5:
			updateMonthView((ImageView) v, 5);
			auxPioneerSetAutomatically = false;
			break;
		case R.id.image_month6:
			updateMonthView((ImageView) v, 6);
			auxPioneerSetAutomatically = false;
			break;
		case R.id.image_month7:
			updateMonthView((ImageView) v, 7);
			auxPioneerSetAutomatically = false;
			break;
		case R.id.image_month8:
			updateMonthView((ImageView) v, 8);
			auxPioneerSetAutomatically = false;
			break;
		case R.id.image_month9:
			updateMonthView((ImageView) v, 9);
			auxPioneerSetAutomatically = false;
			break;
		case R.id.image_month10:
			updateMonthView((ImageView) v, 10);
			auxPioneerSetAutomatically = false;
			break;
		case R.id.image_month11:
			updateMonthView((ImageView) v, 11);
			auxPioneerSetAutomatically = false;
			break;
		case R.id.image_month12:
			updateMonthView((ImageView) v, 12);
			auxPioneerSetAutomatically = false;
			break;
		}

	}

	/**
	 * Toggles one slot between none and the code of the current position: position 2 toggles 2,
	 * position 3 toggles 1 and position 4 toggles 3, while other positions leave the array as it
	 * is. A month that holds a different code is replaced; for example, a code 1 month tapped
	 * under position 2 becomes 2. Only position 4 redraws the tile with the September start.
	 */
	private void updateMonthView(ImageView v, int month) {
		// Use internal representation
		int monthIndex = month - 1;

		if (spinnerProfile.getSelectedItemPosition() == 2) {
			if (arrMonthProfiles[monthIndex] == 2)
				// Current month is 30 aux pioneer, change to none
				arrMonthProfiles[monthIndex] = 0;
			else
				// Change to 30 aux pioneer
				arrMonthProfiles[monthIndex] = 2;
		} else if (spinnerProfile.getSelectedItemPosition() == 3) {
			if (arrMonthProfiles[monthIndex] == 1)
				// Current month is 50 aux pioneer, change to none
				arrMonthProfiles[monthIndex] = 0;
			else
				// Change to 50 aux pioneer
				arrMonthProfiles[monthIndex] = 1;

		} else if (spinnerProfile.getSelectedItemPosition() == 4) {
			if (arrMonthProfiles[monthIndex] == 3)
				// Current month is remote, change to none
				arrMonthProfiles[monthIndex] = 0;
			else
				// Change to remote
				arrMonthProfiles[monthIndex] = 3;
		}

		// Update view
		updateMonthImage(v, monthIndex + 1,
				spinnerProfile.getSelectedItemPosition() == 4 ? true : false);

	}

	/**
	 * Draws one tile as a rounded rectangle labelled with the short month name for slot month - 1.
	 * The date is built from the same start as the array: the current month, or September when
	 * bYearFromSeptember is true. Example: with true and slot 4, the label is January. Code 2 uses
	 * aux30Color, codes 1 and 3 use aux50Color, and any other code uses dark gray.
	 */
	private void updateMonthImage(ImageView v, int month,
			boolean bYearFromSeptember) {
		int monthIndex = month - 1;

		Calendar c;
		c = GregorianCalendar.getInstance();
		// Day 1 keeps the later set to September from rolling over, as day 31 would into October.
		c.set(Calendar.DATE, 1);

		if (bYearFromSeptember) {
			// Check if startmonth is later this calendar year or "last year"
			// We don't care about the year here, so adjust start date to either
			// september this or
			// last year
			if (c.get(Calendar.MONTH) < Calendar.SEPTEMBER) {
				c.add(Calendar.YEAR, -1);
			}
			c.set(Calendar.MONTH, Calendar.SEPTEMBER);
		}

		c.add(Calendar.MONTH, monthIndex);

		v.setImageDrawable(
				arrMonthProfiles[monthIndex] == 2 ? TextDrawable.builder()
						.buildRoundRect(shortDateFormat.format(c.getTime()),
								aux30Color, 10) : arrMonthProfiles[monthIndex] == 1 ? TextDrawable
						.builder().buildRoundRect(
								shortDateFormat.format(c.getTime()), aux50Color,
								10) : arrMonthProfiles[monthIndex] == 3 ? TextDrawable
						.builder().buildRoundRect(
								shortDateFormat.format(c.getTime()),
								aux50Color, 10) : TextDrawable
						.builder().buildRoundRect(
								shortDateFormat.format(c.getTime()), Color.DKGRAY,
								10));

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the URI is stored, not the bitmap; onCreate decodes the picture again from it.
		super.onSaveInstanceState(outState);

		if (themeColor != null)
			outState.putString("themeColor", themeColor);

		if (selectedImageUri != null)
			outState.putParcelable("profilePictureUri", selectedImageUri);

		outState.putBoolean("changed", bChanged);
	}

	/**
	 * Offers camera and gallery, plus delete when the stored image file exists. Dialog positions
	 * 0, 1 and 2 map to those actions in the listener. Any exception while building the dialog is
	 * logged, and no dialog appears.
	 */
	private void showProfilePicker() {
		try {
			CharSequence[] items;
			File fProfileImage = new File(HelpFunctions.getProfileImage());
			if (fProfileImage.exists()) {
				items = new CharSequence[] {
						getString(R.string.TakeNewImage),
						getString(R.string.ImportFromGallery),
						getString(R.string.Delete) };
			} else {
				items = new CharSequence[] {
						getString(R.string.TakeNewImage),
						getString(R.string.ImportFromGallery) };
			}

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(getString(R.string.ProfileImage));

			dialogBuilder.setItems(items,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							try {
								if (which == 0) {

									Intent intent = new Intent(
											android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

									// The camera writes to temp.jpg in the app directory through a
									// FileProvider URI. Request code 1 tells onActivityResult to
									// read that file back.
									File temp = new File(HelpFunctions.getMinistryAssistantDirectory(), "temp.jpg");

									intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
											ProfileEditor.this,
											"com.caldanix.fieldservice.fileprovider",
											temp));

									intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
											| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

									startActivityForResult(intent, 1);
								} else if (which == 1) {
									Intent intent = new Intent(
											Intent.ACTION_PICK,
											android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
									intent.setType("image/*");
									// Request code 2 marks a gallery pick, whose URI comes back in
									// the result intent.
									startActivityForResult(Intent
											.createChooser(
													intent,
													getString(R.string.ProfileImage)),
											2);
								} else if (which == 2) {
									// Delete
									fProfileImage.delete();

									// Delete acts at once, without waiting for Save. The file is
									// removed, the view shows the placeholder, and both pending
									// picture fields are cleared so saveProfile writes nothing.
									imageProfile
											.setImageResource(R.drawable.com_facebook_profile_picture_blank_portrait);
									profilePicture = null;
									selectedImageUri = null;

									ProfileManager.getInstance()
											.updateProfileImage();
								}
							} catch (Exception e) {
								Toast.makeText(
										ProfileEditor.this,
										getString(R.string.Oops_somethingwentwrong),
										Toast.LENGTH_SHORT).show();
							}

							return;
						}
					});

			AlertDialog alertDialog = dialogBuilder.create();
			alertDialog.show();
		} catch (Exception e) {
			LogToSD.write("showProfilePicker",HelpFunctions.getStackTrace(e));
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful result decodes the picture and returns early, so the base class only sees
		// canceled, unmatched or failed results.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				try {

					File f = new File(
							HelpFunctions.getMinistryAssistantDirectory());
					// Searches the app directory for the temp.jpg that the camera wrote.
					for (File temp : f.listFiles()) {
						if (temp.getName().equals("temp.jpg")) {
							f = temp;
							break;
						}
					}

					selectedImageUri = (Uri.fromFile(f));

					profilePicture = decodeUri(selectedImageUri);
					imageProfile.setImageBitmap(profilePicture);
					return;

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				if (requestCode == 2) {
					try {
						selectedImageUri = (data.getData());

						profilePicture = decodeUri(selectedImageUri);
						imageProfile.setImageBitmap(profilePicture);
						return;

					} catch (Exception ex) {
						Toast.makeText(
								this,
								getString(R.string.Oops_somethingwentwrong),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Writes the bitmap as PNG to the profile image path, calls updateProfileImage and returns
	 * true. On any exception it falls through, logs whether the file exists and returns false. The
	 * finally block closes the stream in both cases.
	 */
	private boolean saveProfilePicture(Bitmap profilePicture) {

		FileOutputStream out = null;

		try {
			ProfileManager.profileLogger("Save profile image 1");
			out = new FileOutputStream(HelpFunctions.getProfileImage());
			profilePicture.compress(Bitmap.CompressFormat.PNG, 100, out);

			ProfileManager.getInstance().updateProfileImage();

			ProfileManager.profileLogger("Save profile image 2");

			return true;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			File profileImage = new File(HelpFunctions.getProfileImage());
			if (profileImage.exists()) {
				ProfileManager.profileLogger("Save profile image - file now exists");
			} else {
				ProfileManager.profileLogger("Save profile image - file doesn't exist");
			}
		} catch (Exception e) {
			ProfileManager.profileLogger(HelpFunctions.getStackTrace(e));
		}

		return false;

	}

	@SuppressWarnings("deprecation")
	private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {
		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(selectedImage);
		try {
			BitmapFactory.decodeStream(in, null, o);
		} finally {
			closeQuietly(in);
		}

		// The new size we want to scale to
		final int REQUIRED_SIZE = 200;

		// Find the correct scale value. It should be the power of 2.
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		while (true) {
			if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;

		Bitmap bitmap;
		in = getContentResolver().openInputStream(selectedImage);
		try {
			bitmap = BitmapFactory.decodeStream(in, null, o2);
		} finally {
			closeQuietly(in);
		}

		try {
			// Get EXIF info for orientation and rotate
			InputStream exifIn = getContentResolver().openInputStream(selectedImage);
			ExifInterface ei;
			try {
				ei = new ExifInterface(exifIn);
			} finally {
				closeQuietly(exifIn);
			}
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			int rotate = 0;
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			}

			// The EXIF orientation is used first. Only when it gives no rotation is the MediaStore
			// orientation column queried. Any exception here is logged, and the bitmap is returned
			// unrotated.
			if (rotate == 0) {
				String[] orientationColumn = { MediaStore.Images.Media.ORIENTATION };
				Cursor cur = managedQuery(selectedImage, orientationColumn,
						null, null, null);
				if (cur != null && cur.moveToFirst()) {
					rotate = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
				}
			}

			if (rotate != 0) {
				bitmap = rotateImage(bitmap, rotate);
			}

		} catch (Exception e) {
			LogToSD.write("Rotate image", e.getMessage());
		}

		return bitmap;
	}

	/**
	 * Returns a new bitmap of src rotated by degree, with filtering. createBitmap sizes the result
	 * to the rotated bounds, so a 90-degree turn makes 300 by 400 into 400 by 300.
	 */
	public static Bitmap rotateImage(Bitmap src, float degree) {
		// create new matrix object
		Matrix matrix = new Matrix();
		// setup rotation degree
		matrix.postRotate(degree);
		// return new bitmap rotated using matrix
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(),
				matrix, true);
	}

	/**
	 * Ignores null streams and close errors, so the finally blocks above cannot throw over the
	 * real result.
	 */
	private static void closeQuietly(InputStream in) {
		if (in == null)
			return;
		try {
			in.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Selects the spinners from the service year of today's date, testing in a fixed order:
	 * bethelite that is not pioneer, auxiliary 30, auxiliary 50, pioneer, then the remaining
	 * full-time positions, and otherwise publisher. Single-month profiles select the current month
	 * in the month spinner, while the others select firstPioneerMonth. Nothing is selected when
	 * getInstance returns null.
	 */
	private void initProfileSpinners() {
		if (ServiceReportManager.getInstance(realm) == null)
			return;

		// Get profile
		Calendar c;
		c = GregorianCalendar.getInstance();
		YearReport yr;
		yr = ServiceReportManager.getInstance(realm).getServiceYear(realm,c.getTime());
		if (yr.isBethelite(c.getTime()) && !yr.isPioneer(c.getTime())) {
			spinnerProfile.setSelection(1);
			spinnerMonths.setSelection(ServiceReportManager
					.month2ServiceMonth(c.get(Calendar.MONTH) + 1) - 1);
		} else if (yr.isAuxiliary30(c.getTime())) {
			spinnerProfile.setSelection(2);
			spinnerMonths.setSelection(ServiceReportManager
					.month2ServiceMonth(c.get(Calendar.MONTH) + 1) - 1);

		} else if (yr.isAuxiliary50(c.getTime())) {
			spinnerProfile.setSelection(3);
			spinnerMonths.setSelection(ServiceReportManager
					.month2ServiceMonth(c.get(Calendar.MONTH) + 1) - 1);

		} else if (yr.isPioneer()) {
			spinnerProfile.setSelection(4);
			spinnerMonths.setSelection(ServiceReportManager
					.month2ServiceMonth(yr.firstPioneerMonth()) - 1);

		} else if (yr.isSpecialPioneer120()) {
			spinnerProfile.setSelection(5);
			spinnerMonths.setSelection(ServiceReportManager
					.month2ServiceMonth(yr.firstPioneerMonth()) - 1);

		} else if (yr.isSpecialPioneer130()) {
			spinnerProfile.setSelection(6);
			spinnerMonths.setSelection(ServiceReportManager
					.month2ServiceMonth(yr.firstPioneerMonth()) - 1);

		} else if (yr.isCircuitOversser()) {
			spinnerProfile.setSelection(7);
			spinnerMonths.setSelection(ServiceReportManager
					.month2ServiceMonth(yr.firstPioneerMonth()) - 1);

		} else if (yr.isMissionary120()) {
			spinnerProfile.setSelection(8);
			spinnerMonths.setSelection(ServiceReportManager
					.month2ServiceMonth(yr.firstPioneerMonth()) - 1);

		} else if (yr.isMissionary130()) {
			spinnerProfile.setSelection(9);
			spinnerMonths.setSelection(ServiceReportManager
					.month2ServiceMonth(yr.firstPioneerMonth()) - 1);

		} else {
			spinnerProfile.setSelection(0);
			spinnerMonths.setSelection(ServiceReportManager
					.month2ServiceMonth(c.get(Calendar.MONTH) + 1) - 1);
		}

	}

	/**
	 * Writes the chosen profile through ProfileHelpers.setProfile and then saves the LDC setting.
	 * Most positions store one code from the month picked in the month spinner. The auxiliary
	 * positions write each month from the array, and the pioneer position writes its start month
	 * and then adjusts the later months.
	 */
	private void setProfile() {
		Calendar c;
		int month = ServiceReportManager
				.serviceMonth2Month(spinnerMonths.getSelectedItemPosition() + 1);

		// Translate the spinner position to the stored profile value
		switch (spinnerProfile.getSelectedItemPosition()) {
		case 0: // Publisher
			ProfileHelpers.setProfile(realm,month, 0, false);
			break;
		case 1: // Bethelite
			ProfileHelpers.setProfile(realm,month, 6, false);
			break;
		case 2: // Auxiliary pioneer
		case 3: // Auxiliary pioneer
			c = GregorianCalendar.getInstance();
			c.set(Calendar.DATE, 1);

			// Walks the same current-month range that buildMonthProfileArray(false) filled and
			// writes only where the stored state differs. Array code 1 stores 2 and array code 2
			// stores 1. A cleared month is reset to 0 only if it is auxiliary, bethelite or not a
			// publisher, and slots holding 3 are skipped.
			for (int i = 0; i < 12; i++) {
				Date d = c.getTime();

				switch (arrMonthProfiles[i]) {
				case 1: // Aux 50
					if (!ServiceReportManager.getInstance(realm).getServiceYear(realm,d)
							.isAuxiliary50(d))
						ProfileHelpers.setProfile(realm,c, 2, false);
					break;
				case 2: // Aux 30
					if (!ServiceReportManager.getInstance(realm).getServiceYear(realm,d)
							.isAuxiliary30(d))
						ProfileHelpers.setProfile(realm,c, 1, false);
					break;
				case 0: // Any other profile
					if (ServiceReportManager.getInstance(realm).getServiceYear(realm,d)
							.isAuxiliary(d)
							|| ServiceReportManager.getInstance(realm)
									.getServiceYear(realm,d).isBethelite(d)
							|| !ServiceReportManager.getInstance(realm)
									.getServiceYear(realm,d).isPublisher())
						ProfileHelpers.setProfile(realm,c, 0, false);
					break;
				}

				c.add(Calendar.MONTH, 1);
			}

			break;
		case 4: // Pioneer

			// Check if this pioneer is infirm
			boolean bSpecial = checkInfirmPioneer.isChecked();

			// Set pioneer profile from the selected month
			ProfileHelpers.setProfile(realm,month, 3, bSpecial);

			// Move to every other month until end of year and update
			int firstMonth = ServiceReportManager.month2ServiceMonth(month);

			// Starts at September of the service year plus the offset of the chosen start month,
			// matching the pioneer array layout. Example: start service month 3 gives offset 2, so
			// slots 2 to 11 are visited, from November onward.
			c = GregorianCalendar.getInstance();
			c.set(Calendar.DATE, 1);
			// Check if startmonth is later this calendar year or "last year"
			// We don't care about the year here, so adjust start date to either
			// september this or
			// last year
			if (c.get(Calendar.MONTH) < Calendar.SEPTEMBER) {
				c.add(Calendar.YEAR, -1);
			}
			c.set(Calendar.MONTH, Calendar.SEPTEMBER);
			
			int offset = firstMonth - 1;

			c.add(Calendar.MONTH, offset);
			for (int i = offset; i < 12; i++) {
				Date d = c.getTime();

				// A remote slot stores 8 while the remote box is checked and 9 otherwise. Both
				// remote and non-remote slots store 9 only when the month already has a profile.
				if (arrMonthProfiles[i] == 3) {
					// This month is recognized as remote
					// Check  if the user has changed it
					if (checkRemotheBethelite.isChecked()) {
						ProfileHelpers.setProfile(realm,c,8, bSpecial);
					} else {
						// Only update if the month has a profile
						MonthReport mRep;
						mRep = ServiceReportManager.getInstance(realm).getServiceYear(realm,d).getMonthReport(d);
						if (!mRep.isProfileNone())
							ProfileHelpers.setProfile(realm, c, 9, bSpecial);
					}
				} else {
					// This month isn't remote
					MonthReport mRep;
					mRep = ServiceReportManager.getInstance(realm).getServiceYear(realm,d).getMonthReport(d);
					if (!mRep.isProfileNone())
						ProfileHelpers.setProfile(realm,c, 9, bSpecial);
				}

				c.add(Calendar.MONTH, 1);
			}
			break;
		case 5: // Special pioneer
			ProfileHelpers.setProfile(realm,month, 4, false);
			break;
		case 6: // Special pioneer
			ProfileHelpers.setProfile(realm,month, 5, false);
			break;
		case 7: // Circuit overseer
			ProfileHelpers.setProfile(realm,month, 7, false);
			break;
		case 8: // Missionary
			ProfileHelpers.setProfile(realm,month, 10, false);
			break;
		case 9: // Missionary
			ProfileHelpers.setProfile(realm,month, 11, false);
			break;
		}

		// Save LDC setting
		final SharedPreferences settings = getSharedPreferences(
				"MyPrefsSettings", MODE_PRIVATE);
		// A checked box stores pioneer for the pioneer position and always for any other position;
		// an unchecked box stores never. onCreate reads these values back and checks the box for
		// always or pioneer.
		if (checkShowLDC.isChecked()) {
			String whenToShow;
			if (spinnerProfile.getSelectedItemPosition() == 4)
				whenToShow = "pioneer";
			else
				whenToShow = "always";

			settings.edit().putString("whenShowRBC", whenToShow).commit();
		} else
			settings.edit().putString("whenShowRBC", "never").commit();

	}

}
