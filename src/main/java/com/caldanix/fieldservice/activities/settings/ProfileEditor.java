/*
 * Lets the user edit their profile: name, profile picture, theme base, theme color, a service
 * profile chosen from a ten-entry spinner, a start month and, for some profiles, a grid of twelve
 * month tiles. onCreate builds the views, reads the stored values and the current service year
 * from realm, and calls updateLayouts. updateLayouts reloads arrMonthProfiles and shows or hides
 * the month grid and checkboxes for the selected spinner position. Month taps go through onClick
 * and updateMonthView to toggle slots of arrMonthProfiles, and updateMonthImage redraws each tile
 * from its slot. Nothing is written until the save menu item runs saveProfile, which stores theme,
 * name and picture, calls setProfile to write month profiles through ProfileManager, and may
 * relaunch the app when the theme changes.
 */
package com.caldanix.fieldservice.activities.settings;

import android.app.Activity;
import android.content.Context;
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
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantActivity;
import com.caldanix.fieldservice.colorpicker.ColorPickerDialog;
import com.caldanix.fieldservice.colorpicker.ColorPickerSwatch;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.ProfileManager;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.YearReport;
import com.caldanix.fieldservice.ui.ThemeManager;
import com.caldanix.fieldservice.ui.nowcards.NowCardListCreator;
import com.caldanix.fieldservice.utils.ColorUtils;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Activity behind the profile_editor layout; the base class receives the layout id in the
 * constructor and supplies realm, which every report lookup here uses. It also acts as the click
 * listener for the image, theme and month tile views.
 */
public class ProfileEditor extends MinistryAssistantActivity {

    /**
     * Standalone abbreviated month name in the default locale, used as the text of each month
     * tile.
     */
    SimpleDateFormat shortDateFormat =  new SimpleDateFormat("LLL");

    private MaterialMenuDrawable materialMenu;
    /**
     * Restored from and saved to the instance state under "changed"; no other code here changes
     * it.
     */
    private boolean mChanged;
    /**
     * Picture picked or taken in this session and not yet saved; when it is non-null, saveProfile
     * writes it to the profile image file.
     */
    public Bitmap profilePicture;

    /**
     * Name of the chosen theme color as returned by ProfileManager.getThemeColorName; stays null
     * until a color is picked, and saveProfile only stores and compares it when non-null.
     */
    private String themeColor;

    private View themeColorView;
    private View themeBackground;

    private EditText editName;
    private ImageView imageProfile;

    private RadioGroup themeBaseRadioGroup;
    /**
     * Source of profilePicture, kept so the picture can be decoded again after the activity is
     * recreated.
     */
    private Uri selectedImageUri;
    private Spinner spinnerProfile;
    private Spinner spinnerMonths;
    private CheckBox checkShowLDC;
    private CheckBox checkInfirmPioneer;
    private CheckBox checkRemotheBethelite;
    private View monthPickerLayout;

    /**
     * Tiles for slots 0 to 11, bound in onCreate by their 1-based tile number.
     */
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

    /**
     * One slot per tile: 0 is unmarked, 2 is set under spinner position 2, 1 under position 3 and
     * 3 under position 4. Slot 0 is either the current month or the September that starts the
     * service year, depending on the flag passed to buildMonthProfileArray.
     */
    private int[] arrMonthProfiles;
    private boolean bInitialized;

    /**
     * Tile color for slots holding 2; equal to the accent color.
     */
    private int aux30Color;

    /**
     * Tile color for slots holding 1 or 3; the accent color passed through
     * ColorUtils.manipulateColor with 0.7.
     */
    private int aux50Color;

    /**
     * Only updates the preview and the pending name; the color is stored when saveProfile runs,
     * not on selection.
     */
    final ColorPickerSwatch.OnColorSelectedListener colorListener = new ColorPickerSwatch.OnColorSelectedListener() {

        @Override
        public void onColorSelected(int color) {
            themeColor = ProfileManager.getInstance().getThemeColorName(ProfileEditor.this, color);
            themeColorView.setBackgroundColor(color);
            themeBackground.setBackgroundColor(color);
        }
    };

    public ProfileEditor() {
        super(R.layout.profile_editor);
    }

    /**
     * Returns a new bitmap of the whole source drawn through a rotation matrix with filtering; a
     * 90 or 270 degree turn swaps width and height.
     */
    public static Bitmap rotateImage (Bitmap source, float angle) {

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Order matters below: arrMonthProfiles, the month tile fields and monthPickerLayout must all
     * be set before updateLayouts runs, since it reads all of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.strEditProfile));
        Toolbar toolbar = findViewById(R.id.custom_action_bar);
        setSupportActionBar(toolbar);

        this.mChanged = false;
        this.bInitialized = false;

        // The bundle is filled by onSaveInstanceState; only the image URI is kept there, so the
        // bitmap is decoded again from it here.
        if (savedInstanceState != null) {
            this.mChanged = savedInstanceState.getBoolean("changed");
        }

        materialMenu = new MaterialMenuDrawable(this, Color.WHITE, MaterialMenuDrawable.Stroke.REGULAR);
        materialMenu.setIconState(MaterialMenuDrawable.IconState.X);
        toolbar.setNavigationIcon(materialMenu);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("themeColor")) {
                this.themeColor = savedInstanceState.getString("themeColor");
            }

            if (savedInstanceState.containsKey("profilePictureUri")) {
                selectedImageUri = savedInstanceState.getParcelable("profilePictureUri");

                // A picture that can no longer be opened is logged, and the stored profile image
                // is shown instead.
                try {
                    profilePicture = decodeUri(selectedImageUri);
                } catch (FileNotFoundException e) {
                    LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
                }
            }
        }

        themeBackground = findViewById(R.id.layoutImage);
        themeBackground.setOnClickListener(this);

        ImageView image = findViewById(R.id.profile_image);
        imageProfile = image;

        // A pending picture from a recreated activity wins over the stored profile image; when
        // neither exists the layout's default image stays.
        if (profilePicture != null) {
            image.setImageBitmap(profilePicture);
        } else {
            Bitmap img = ProfileManager.getInstance().getProfileImage(this);
            if (img != null) {
                imageProfile.setImageBitmap(img);
            }
        }

        imageProfile.setOnClickListener(this);
        findViewById(R.id.layoutTheme).setOnClickListener(this);

        themeBaseRadioGroup = findViewById(R.id.themeGroup);

        // Preselects the radio button for the stored mode; saveProfile reads the checked id back.
        ThemeManager.ThemeMode mThemeMode = ThemeManager.getThemeMode(this);
        switch (mThemeMode) {
            case eThemeDefault:
                themeBaseRadioGroup.check(R.id.rdDefault);
                break;

            case eThemeDark:
                themeBaseRadioGroup.check(R.id.rdDark);
                break;

            case eThemeLight:
                themeBaseRadioGroup.check(R.id.rdLight);
                break;
        }

        this.themeColorView = findViewById(R.id.themeColor);
        this.themeColorView.setBackgroundColor(ProfileManager.getInstance().getThemeColor(this));
        this.themeBackground.setBackgroundColor(ProfileManager.getInstance().getThemeColor(this));

        editName = findViewById(R.id.editPublisherName);

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to the localized name placeholder when no name was saved.
        String reportName =  settings.getString("reportName", getString(R.string.strName));
        editName.setText(reportName);

        spinnerProfile = findViewById(R.id.spinnerProfile);

        // The order of these entries is the contract for every position check in this class.
        // Positions 0 to 9 map to the setProfile cases, positions 2 and 3 show the month grid for
        // the coming months, and position 4 shows the service-year grid with the infirm and remote
        // checkboxes.
        ArrayList<String> spinnerArray =  new ArrayList<String>();
        spinnerArray.add(getString(R.string.strPublisher));
        spinnerArray.add(getString(R.string.strBethelite));
        spinnerArray.add(getString(R.string.strAuxiliary15));
        spinnerArray.add(getString(R.string.strAuxiliary30));
        spinnerArray.add(getString(R.string.strRegularPioneer));
        spinnerArray.add(getString(R.string.strSpecialPioneer90));
        spinnerArray.add(getString(R.string.strSpecialPioneer100));
        spinnerArray.add(getString(R.string.strCircuitOverseer));
        spinnerArray.add(getString(R.string.strMissionary90));
        spinnerArray.add(getString(R.string.strMissionary100));

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerProfile.setAdapter(spinnerArrayAdapter);

        checkShowLDC = findViewById(R.id.chShowLDC);

        // "whenShowRBC" holds "always", "pioneer" or "never", written at the end of setProfile; a
        // missing value counts as "pioneer". With "pioneer" the box is checked only when the
        // current service year report says pioneer.
        SharedPreferences sharedPed = getSharedPreferences("MyPrefsSettings", MODE_PRIVATE);
        String whenShowRDC = sharedPed.getString("whenShowRBC", "pioneer");

        Calendar yearStart = Calendar.getInstance();
        YearReport rep = ServiceReportManager.getInstance(realm).getServiceYear(realm, yearStart.getTime());

        boolean bPio = (whenShowRDC.equals("pioneer") && rep.isPioneer());

        checkShowLDC.setChecked(whenShowRDC.equals("always") || bPio);

        checkInfirmPioneer = findViewById(R.id.chInfirmPioneer);
        checkRemotheBethelite = findViewById(R.id.chRemoteBethelite);
        // Fires on user taps and also when updateLayouts calls setChecked with a changed value.
        // Checking shows the grid, forces the LDC box on and locks it, and makes sure at least one
        // slot holds 3. Unchecking hides the grid and unlocks the box without clearing slots or
        // unchecking it.
        checkRemotheBethelite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        monthPickerLayout.setVisibility(View.VISIBLE);

                        checkShowLDC.setChecked(true);
                        checkShowLDC.setEnabled(false);

                        boolean bFound = false;
                        for (int bProfile : arrMonthProfiles) {
                            if (bProfile == 3) {
                                bFound = true;
                                break;
                            }
                        }

                        // When no slot is marked yet, the current month's slot is marked; its
                        // index is ServiceReportManager.month2ServiceMonth of this month, minus
                        // one.
                        if (!bFound) {
                            Calendar currentMonth = Calendar.getInstance();

                            int month = currentMonth.get(Calendar.MONTH) + 1;
                            int iServiceMonth = ServiceReportManager.month2ServiceMonth(month);
                            arrMonthProfiles[iServiceMonth - 1] = 3;
                        }

                        // true selects the September-based labels, matching the array that
                        // updateLayouts built for position 4.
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
                        monthPickerLayout.setVisibility(View.GONE);
                        checkShowLDC.setEnabled(true);
                    }
            }
        });
        spinnerMonths = findViewById(R.id.spinnerStartMonth);

        // "LLLL" gives full standalone month names. The list is ordered by service month, so
        // position p stands for calendar month serviceMonth2Month(p + 1), which is how setProfile
        // reads it back.
        SimpleDateFormat monthDate = new SimpleDateFormat("LLLL");
        ArrayList<String> monthsArray =  new ArrayList<String>();
        Calendar cal = Calendar.getInstance();
        // Day 1 keeps cal.set(MONTH) from rolling over; on the 31st, setting a 30-day month would
        // otherwise move into the next month and produce a wrong or duplicate name.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        for (int iMonth = 1; iMonth <= 12; iMonth++) {
            cal.set(Calendar.MONTH, ServiceReportManager.serviceMonth2Month(iMonth) - 1);
            monthsArray.add(monthDate.format(cal.getTime()));
        }

        ArrayAdapter<String> monthsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, monthsArray);
        monthsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMonths.setAdapter(monthsAdapter);

        // Runs before monthPickerLayout and arrMonthProfiles exist; it only sets spinner
        // selections, which does not touch either of them.
        initProfileSpinners();

        monthPickerLayout = findViewById(R.id.monthPickerLayout);

        // Twelve slots, all 0 until buildMonthProfileArray fills them from the stored reports.
        arrMonthProfiles = new int[12];
        aux50Color = ColorUtils.manipulateColor(ColorUtils.getAccentColor(this), 0.7f);
        aux30Color = ColorUtils.getAccentColor(this);

        // Starts at the current month; updateLayouts rebuilds the array with the right base for
        // the selected position.
        buildMonthProfileArray(false);

        // Binds each tile to its field so the 1-based index used by updateMonthImage and onClick
        // matches the tile; all taps go to onClick.
        for (int index = 1; index <= 12; index++ ) {
            ImageView monthImageView = null;
            switch (index) {
                case 1: monthImageView = findViewById(R.id.chkMonth1); month1 = monthImageView; break;
                case 2: monthImageView = findViewById(R.id.chkMonth2); month2 = monthImageView; break;
                case 3: monthImageView = findViewById(R.id.chkMonth3); month3 = monthImageView; break;
                case 4: monthImageView = findViewById(R.id.chkMonth4); month4 = monthImageView; break;
                case 5: monthImageView = findViewById(R.id.chkMonth5); month5 = monthImageView; break;
                case 6: monthImageView = findViewById(R.id.chkMonth6); month6 = monthImageView; break;
                case 7: monthImageView = findViewById(R.id.chkMonth7); month7 = monthImageView; break;
                case 8: monthImageView = findViewById(R.id.chkMonth8); month8 = monthImageView; break;
                case 9: monthImageView = findViewById(R.id.chkMonth9); month9 = monthImageView; break;
                case 10: monthImageView = findViewById(R.id.chkMonth10); month10 = monthImageView; break;
                case 11: monthImageView = findViewById(R.id.chkMonth11); month11 = monthImageView; break;
                case 12: monthImageView = findViewById(R.id.chkMonth12); month12 = monthImageView; break;
            }

            if (monthImageView != null) {
                monthImageView.setOnClickListener(this);
            }
        }

        // Applies visibility and tile drawing once for the selection that initProfileSpinners
        // made.
        updateLayouts();

        // The listener is attached from a posted Runnable, so it is installed only after onCreate
        // has finished. Each later selection re-runs updateLayouts, which for positions 2 to 4
        // reloads arrMonthProfiles from realm and so drops unsaved tile taps.
        spinnerProfile.post(new Runnable() {
            @Override
            public void run() {
                spinnerProfile.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        updateLayouts();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }
        });

        this.bInitialized = true;
    }

    /**
     * Fills arrMonthProfiles with the stored month profile of twelve consecutive months. With
     * bYearStart false, slot 0 is the current month. With true, the calendar moves to September of
     * the service year: in March the year goes back one, so slot 0 is the last September and slot
     * 11 the coming August; in October slot 0 is the September just past.
     */
    private void buildMonthProfileArray(boolean bYearStart) {
        Calendar cal = Calendar.getInstance();
        // Day 1 keeps set(MONTH) and add(MONTH) from rolling into the following month on long
        // days.
        cal.set(Calendar.DAY_OF_MONTH, 1);

        if (bYearStart) {
            if (cal.get(Calendar.MONTH) < Calendar.SEPTEMBER) {
                cal.add(Calendar.YEAR, -1);
            }

            cal.set(Calendar.MONTH, Calendar.SEPTEMBER);
        }

        // Recomputed on each rebuild so the colors follow the current accent color.
        aux50Color = ColorUtils.manipulateColor(ColorUtils.getAccentColor(this), 0.7f);
        aux30Color = ColorUtils.getAccentColor(this);

        for (int index = 1; index <= 12; index++) {
            // Each month is looked up through its own service year, so the twelve months may span
            // two YearReport objects.
            YearReport year = ServiceReportManager.getInstance(realm).getServiceYear(realm, cal.getTime());
            int iProfile = year.getMonthReport(cal.getTime()).getMonthProfile();

            arrMonthProfiles[index-1] = iProfile;
            cal.add(Calendar.MONTH, 1);
        }
    }

    /**
     * Sets which controls are visible for the selected spinner position and redraws the tiles.
     * Positions 2 and 3 use a grid starting at the current month, position 4 a September-based
     * grid, and all others hide the grid.
     */
    private void updateLayouts() {
        if (spinnerProfile.getSelectedItemPosition() == 2 || spinnerProfile.getSelectedItemPosition() == 3) {
            buildMonthProfileArray(false);

            monthPickerLayout.setVisibility(View.VISIBLE);
            spinnerMonths.setVisibility(View.GONE);
            checkShowLDC.setEnabled(true);
            checkRemotheBethelite.setVisibility(View.GONE);
            checkInfirmPioneer.setVisibility(View.GONE);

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

            // Auto-marking happens only when no slot holds 1 or 2, or when the earlier mark was
            // itself automatic. Once a tile tap has cleared the flag, a grid that holds a 1 or 2
            // is left as is.
            boolean bPioFound = false;
            for (int aProfile : arrMonthProfiles) {
                if (aProfile == 1 || aProfile == 2) {
                    bPioFound = true;
                    break;
                }
            }

            if (!bPioFound || auxPioneerSetAutomatically) {
                Calendar cal = Calendar.getInstance();
                // From the 26th on, the next month (slot 1) is marked instead of the current one.
                // For example, on the 27th with position 2 and an empty grid, slot 1 becomes 2 and
                // the second tile turns accent colored; on the 10th, slot 0 is marked instead.
                boolean b26 = cal.get(Calendar.DAY_OF_MONTH) > 25;
                if (b26 && (arrMonthProfiles[1] == 0 || auxPioneerSetAutomatically)) {
                    // Position 2 marks with 2 and position 3 with 1, the same values
                    // updateMonthView toggles for them.
                    arrMonthProfiles[1] = spinnerProfile.getSelectedItemPosition() == 2?2:1;
                    updateMonthImage(month2, 2, false);
                    auxPioneerSetAutomatically = true;
                } else if (auxPioneerSetAutomatically || arrMonthProfiles[0] == 0) {
                    arrMonthProfiles[0] = spinnerProfile.getSelectedItemPosition() == 2?2:1;
                    updateMonthImage(month1, 1, false);
                    auxPioneerSetAutomatically = true;
                }
            }
        } else if (spinnerProfile.getSelectedItemPosition() == 4) {
            // The September base must match the true flag passed to updateMonthImage below, or
            // labels and slots would not line up.
            buildMonthProfileArray(true);

            boolean bPioneerRemote = false;
            for (int aProfile : arrMonthProfiles) {
                if (aProfile == 3) {
                    bPioneerRemote = true;
                    break;
                }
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

            // The infirm box reflects the report of the service year containing today.
            Calendar cal = Calendar.getInstance();
            YearReport year = ServiceReportManager.getInstance(realm).getServiceYear(realm, cal.getTime());
            checkInfirmPioneer.setChecked(year.isInfirmPioneer());
            checkInfirmPioneer.setVisibility(View.VISIBLE);

            // Checking the box here also runs its listener if the state changes, which locks the
            // LDC box on.
            checkRemotheBethelite.setChecked(bPioneerRemote);
            checkRemotheBethelite.setVisibility(View.VISIBLE);

            spinnerMonths.setVisibility(View.VISIBLE);

            if (bPioneerRemote) {
                monthPickerLayout.setVisibility(View.VISIBLE);
            } else {
                monthPickerLayout.setVisibility(View.GONE);
            }
        } else {
            // The remote option does not apply to these profiles, so the LDC box is unlocked.
            checkShowLDC.setEnabled(true);
            checkRemotheBethelite.setVisibility(View.GONE);
            monthPickerLayout.setVisibility(View.GONE);
            spinnerMonths.setVisibility(View.VISIBLE);
            checkInfirmPioneer.setVisibility(View.GONE);
        }

        // Every branch leaves the LDC box visible.
        checkShowLDC.setVisibility(View.VISIBLE);
    }

    /**
     * Item id 1 is what onOptionsItemSelected matches to save.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem saveItem = menu.add(
                0, 1, 0, R.string.lblSave);
        MenuItemCompat.setShowAsAction(saveItem,
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Save writes everything and closes; the home arrow closes without saving, so unsaved edits
     * are dropped.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case 1:
                saveProfile();

                finish();
                break;

            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaving by back also discards all edits.
     */
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    /**
     * A restart is needed when the choice crosses between light and non-light, or when a new color
     * name differs from "selectedThemeColor". Switching between default and dark does not by
     * itself restart. The stored name is read before setThemeColor runs.
     */
    private void saveProfile() {
        boolean bRestart = false;

        if ((ThemeManager.isLightTheme(this) && themeBaseRadioGroup.getCheckedRadioButtonId() != R.id.rdLight) ||
            (!ThemeManager.isLightTheme(this) && themeBaseRadioGroup.getCheckedRadioButtonId() == R.id.rdLight)) {

            bRestart = true;
        }

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String savedTheme = settings.getString("selectedThemeColor", "");
        if (themeColor != null && !savedTheme.equals(themeColor)) {
            bRestart = true;
        }

        if (themeColor != null ) {
            ProfileManager.getInstance().setThemeColor(this, themeColor);
        }

        switch (themeBaseRadioGroup.getCheckedRadioButtonId()) {

            case R.id.rdDark:
                ProfileManager.getInstance().setTheme(this, ThemeManager.ThemeMode.eThemeDark);
                break;

            case R.id.rdDefault:
                ProfileManager.getInstance().setTheme(this, ThemeManager.ThemeMode.eThemeDefault);
                break;

            case R.id.rdLight:
                ProfileManager.getInstance().setTheme(this, ThemeManager.ThemeMode.eThemeLight);
                break;
        }

        // Month profiles are written before the name and picture; setProfile also stores the LDC
        // preference.
        setProfile();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("reportName", editName.getText().toString());
        editor.commit();

        // Only a picture chosen in this session is written; a delete from the picker has already
        // removed the file and nulled this field.
        if (profilePicture != null) {
            saveProfilePicture(profilePicture);
        }

        // Relaunches the launcher activity in a fresh task so the new theme applies everywhere. If
        // no launch intent exists, the resulting exception is swallowed and no restart happens.
        if (bRestart) {
            try {
                Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mStartActivity);
            } catch (Exception ex) {
                // Do nothing
            }
        }

        NowCardListCreator.resetTimeBehind();
    }

    /**
     * True while the current auxiliary month mark was placed by updateLayouts rather than by a
     * tap; any tile tap in onClick sets it back to false.
     */
    private boolean auxPioneerSetAutomatically = false;

    @Override
    public void onClick(View v) {
        // The picker opens with the stored color selected, not a color picked earlier in this
        // session.
        int themeColor = ProfileManager.getInstance().getThemeColor(this);

        switch (v.getId()) {
            case R.id.layoutImage:
                showProfilePicker(this);
                break;

            case R.id.layoutTheme:
                // Passes the theme color list, the current color and 3; the tablet flag switches
                // the last argument between 1 and 2.
                ColorPickerDialog colorCalendar = ColorPickerDialog.newInstance(R.string.strSelectColor,
                        ProfileManager.getInstance().getThemeColorList(this),
                        themeColor,
                        3,
                        getResources().getBoolean(R.bool.isTablet) ? 1 : 2);
                colorCalendar.setOnColorSelectedListener(colorListener);
                colorCalendar.show(getSupportFragmentManager(), "cal");
                break;

            case R.id.profile_image:
                showProfilePicker(this);
                break;

            // Each tile id maps to its 1-based slot number, and a manual tap ends automatic
            // marking.
            case R.id.chkMonth1: updateMonthView((ImageView)v, 1); auxPioneerSetAutomatically = false; break;
            case R.id.chkMonth2: updateMonthView((ImageView)v, 2); auxPioneerSetAutomatically = false; break;
            case R.id.chkMonth3: updateMonthView((ImageView)v, 3); auxPioneerSetAutomatically = false; break;
            case R.id.chkMonth4: updateMonthView((ImageView)v, 4); auxPioneerSetAutomatically = false; break;
            case R.id.chkMonth5: updateMonthView((ImageView)v, 5); auxPioneerSetAutomatically = false; break;
            case R.id.chkMonth6: updateMonthView((ImageView)v, 6); auxPioneerSetAutomatically = false; break;
            case R.id.chkMonth7: updateMonthView((ImageView)v, 7); auxPioneerSetAutomatically = false; break;
            case R.id.chkMonth8: updateMonthView((ImageView)v, 8); auxPioneerSetAutomatically = false; break;
            case R.id.chkMonth9: updateMonthView((ImageView)v, 9); auxPioneerSetAutomatically = false; break;
            case R.id.chkMonth10: updateMonthView((ImageView)v, 10); auxPioneerSetAutomatically = false; break;
            case R.id.chkMonth11: updateMonthView((ImageView)v, 11); auxPioneerSetAutomatically = false; break;
            case R.id.chkMonth12: updateMonthView((ImageView)v, 12); auxPioneerSetAutomatically = false; break;
        }
    }

    /**
     * Toggles slot count - 1 between 0 and the value of the selected position: 2 for position 2, 1
     * for position 3, 3 for position 4. A slot holding another value is overwritten; for example,
     * a slot holding 1 under position 2 becomes 2. Other positions leave the slot alone, but the
     * tile is still redrawn.
     */
    private void updateMonthView(ImageView v, int count) {
        int index = count - 1;

        if (spinnerProfile.getSelectedItemPosition() == 2) {
            if (arrMonthProfiles[index] == 2) {
                arrMonthProfiles[index] = 0;
            } else {
                arrMonthProfiles[index] = 2;
            }
        } else if (spinnerProfile.getSelectedItemPosition() == 3) {
            if (arrMonthProfiles[index] == 1) {
                arrMonthProfiles[index] = 0;
            } else {
                arrMonthProfiles[index] = 1;
            }
        } else if (spinnerProfile.getSelectedItemPosition() == 4) {
            if (arrMonthProfiles[index] == 3) {
                arrMonthProfiles[index] = 0;
            } else {
                arrMonthProfiles[index] = 3;
            }
        }

        updateMonthImage(v, index+1, spinnerProfile.getSelectedItemPosition() == 4);
    }

    /**
     * Draws one tile as a rounded rectangle labeled with its month name and colored by slot value:
     * 2 uses the accent color, 1 and 3 the manipulated accent, anything else dark gray. The date
     * is rebuilt with the same base rule as buildMonthProfileArray, so callers must pass the same
     * flag that built the array.
     */
    private void updateMonthImage(ImageView v, int count, boolean bServiceYearStart) {
        int index = count - 1;

        Calendar cal = Calendar.getInstance();
        // Day 1 first, as in buildMonthProfileArray, so setting September or adding months never
        // spills into the next month.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        if (bServiceYearStart) {
            if (cal.get(Calendar.MONTH) < Calendar.SEPTEMBER) {
                cal.add(Calendar.YEAR, -1);
            }
            cal.set(Calendar.MONTH, Calendar.SEPTEMBER);
        }
        // For example, count 4 with the September base gives December; without it, three months
        // after the current month.
        cal.add(Calendar.MONTH, index);

        // Radius 10 is passed as an int to buildRoundRect.
        float cornerRadius = 10;
        if (arrMonthProfiles[index] == 2) {
            v.setImageDrawable(TextDrawable.builder().buildRoundRect(shortDateFormat.format(cal.getTime()), aux30Color, (int)cornerRadius));
        } else if (arrMonthProfiles[index] == 1) {
            v.setImageDrawable(TextDrawable.builder().buildRoundRect(shortDateFormat.format(cal.getTime()), aux50Color, (int)cornerRadius));
        } else if (arrMonthProfiles[index] == 3) {
            v.setImageDrawable(TextDrawable.builder().buildRoundRect(shortDateFormat.format(cal.getTime()), aux50Color, (int)cornerRadius));
        } else {
            v.setImageDrawable(TextDrawable.builder().buildRoundRect(shortDateFormat.format(cal.getTime()), Color.DKGRAY, (int)cornerRadius));
        }
    }

    /**
     * Only values that can be rebuilt are stored: the color name, the picture URI and the changed
     * flag; onCreate decodes the picture again from the URI.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.themeColor != null) {
            outState.putString("themeColor", themeColor);
        }

        if (this.selectedImageUri != null) {
            outState.putParcelable("profilePictureUri", selectedImageUri);
        }

        outState.putBoolean("changed", this.mChanged);
    }

    /**
     * Offers camera, gallery and, when the profile image file exists, delete; choice indexes 0, 1
     * and 2 match that item order.
     */
    private void showProfilePicker(final Context context) {
        try {
            final File profileImage = new File(StorageUtils.getProfileImage(context));

            String[] items;

            if (profileImage.exists()) {
                items = new String[] { getString(R.string.strTakePicture), getString(R.string.strSelectPicture), getString(R.string.lblDelete) };
            } else {
                items = new String[] { getString(R.string.strTakePicture), getString(R.string.strSelectPicture) };
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.strProfileImage));

            builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            if (i == 0) {
                                // The camera app writes the full picture to temp.jpg through the
                                // FileProvider authority, with read and write permission granted
                                // on the URI; request code 1 is matched in onActivityResult.
                                Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                File file = new File(StorageUtils.getMinistryAssistantDirectory(ProfileEditor.this), "temp.jpg");

                                Uri photoURI = FileProvider.getUriForFile(ProfileEditor.this,
                                        "com.caldanix.fieldservice.fileprovider",
                                        file);

                                takePicture.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                takePicture.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                startActivityForResult(takePicture, 1);
                            } else if (i == 1) {
                                // Request code 2 returns the picked image URI in the result data.
                                Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                pickPhoto.setType("image/*");
                                startActivityForResult(Intent.createChooser(pickPhoto , getString(R.string.strProfileImage)), 2);
                            } else if (i == 2) {
                                // Deletes the stored file at once rather than on save, and clears
                                // the pending picture so saveProfile does not write it back.
                                profileImage.delete();

                                imageProfile.setImageResource(R.drawable.user_avatar);
                                profilePicture = null;
                                selectedImageUri = null;
                                ProfileManager.getInstance().updateProfileImage();
                            }
                        } catch (Exception ex) {
                            Toast.makeText(ProfileEditor.this, getString(R.string.errCouldNotGetPicture), Toast.LENGTH_SHORT).show();
                        }
                    }
            });

            builder.show();
        } catch (Exception ex) {
            LogToSD.write("showProfilePicker", HelpFunctions.getStackTrace(ex));
        }
    }

    /**
     * On success each branch shows the new picture and returns before super; a cancelled result or
     * a caught failure falls through to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                try {
                    // Searches the app directory listing for temp.jpg, the file the camera was
                    // told to write; if it is not listed, file still names the directory. A null
                    // listing throws inside the try and is printed.
                    File file = new File(StorageUtils.getMinistryAssistantDirectory((this)));
                    File[] files = file.listFiles();
                    for (File f : files) {
                        if (f.getName().equals("temp.jpg")) {
                            file = f;
                            break;
                        }
                    }

                    selectedImageUri = Uri.fromFile(file);
                    profilePicture = decodeUri(selectedImageUri);
                    imageProfile.setImageBitmap(profilePicture);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 2) {
                try {
                    // The picked image's content URI is decoded through the content resolver.
                    selectedImageUri = returnedIntent.getData();
                    profilePicture = decodeUri(selectedImageUri);
                    imageProfile.setImageBitmap(profilePicture);
                    return;
                } catch (Exception ex) {
                    Toast.makeText(this, getString(R.string.errCouldNotGetPicture), Toast.LENGTH_SHORT).show();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    /**
     * Writes the bitmap as PNG, which is lossless so the quality value has no effect, to the
     * profile image path, then lets ProfileManager refresh its image. Returns false on any
     * failure; the stream is closed in all cases.
     */
    private boolean saveProfilePicture(Bitmap bitmap) {
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(StorageUtils.getProfileImage(this));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

            ProfileManager.getInstance().updateProfileImage();
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Decodes the image in three passes, each on a fresh stream because decoding consumes it:
     * bounds only, then pixels at a reduced sample size, then EXIF orientation. The first stream's
     * FileNotFoundException propagates; failures in the orientation pass are logged and the
     * unrotated bitmap is returned.
     */
    private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        InputStream boundsStream = getContentResolver().openInputStream(selectedImage);
        try {
            BitmapFactory.decodeStream(boundsStream, null, o);
        } finally {
            closeQuietly(boundsStream);
        }

        // Halves both sides while each half stays at least 200. For a 1600x1200 image, 800x600
        // gives scale 2, 400x300 gives scale 4, and 200x150 stops because 150 is under 200, so the
        // picture decodes at about 400x300. An image with a side under 400 keeps scale 1.
        final int REQUIRED_SIZE = 200;
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        while (true) {
            if (width_tmp / 2 < REQUIRED_SIZE
                    || height_tmp / 2 < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // BitmapFactory uses the power-of-two sample size to skip pixels while decoding, keeping
        // memory low.
        o2.inSampleSize = scale;
        Bitmap bitmap;
        InputStream pixelStream = getContentResolver().openInputStream(selectedImage);
        try {
            bitmap = BitmapFactory.decodeStream(pixelStream, null, o2);
        } finally {
            closeQuietly(pixelStream);
        }

        InputStream in = null;
        try {
            // check how the image was rotated

            in = getContentResolver().openInputStream(selectedImage);

            ExifInterface exif = new ExifInterface(in);

            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // Only the three pure rotation tags are handled; any other orientation leaves 0.
            int angle = 0;

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    angle = 90;
                }
                break;
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    angle = 180;
                }
                break;
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    angle = 270;
                }
                break;
            }

            // Without an EXIF rotation, the media store's orientation column for the URI is tried;
            // a null cursor or no row keeps 0.
            if (angle == 0) {
                String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};
                Cursor c = managedQuery(selectedImage, projection, null, null, null);
                if (c != null && c.moveToFirst()) {
                    angle = c.getInt(c.getColumnIndex(projection[0]));
                }
            }

            if (angle != 0) {
                bitmap = rotateImage(bitmap, angle);
            }

        } catch (Exception ex) {
            LogToSD.write("Rotate image", ex.getMessage());
        } finally {
            closeQuietly(in);
        }

        return bitmap;
    }

    /**
     * Null-safe close; a failing close is printed and not rethrown, so it cannot hide the decode
     * result.
     */
    private static void closeQuietly(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects the spinner entry for the current service year, checking in this order and stopping
     * at the first match. A year that is both bethelite and pioneer this month falls through to
     * the later checks. The first three checks and the fallback select the current month; the
     * others select the service month of firstPioneerMonth.
     */
    private void initProfileSpinners() {
        if (ServiceReportManager.getInstance(realm) == null) {
            return;
        }

        Calendar cal = Calendar.getInstance();
        YearReport year = ServiceReportManager.getInstance(realm).getServiceYear(realm, cal.getTime());

        if (year.isBethelite(cal.getTime()) && !year.isPioneer(cal.getTime())) {
            spinnerProfile.setSelection(1);
            spinnerMonths.setSelection(ServiceReportManager.month2ServiceMonth(cal.get(Calendar.MONTH) + 1) - 1);
        } else if (year.isAuxiliary15(cal.getTime())) {
            spinnerProfile.setSelection(2);
            spinnerMonths.setSelection(ServiceReportManager.month2ServiceMonth(cal.get(Calendar.MONTH) + 1) - 1);
        } else if (year.isAuxiliary30(cal.getTime())) {
            spinnerProfile.setSelection(3);
            spinnerMonths.setSelection(ServiceReportManager.month2ServiceMonth(cal.get(Calendar.MONTH) + 1) - 1);
        } else if (year.isPioneer()) {
            spinnerProfile.setSelection(4);
            spinnerMonths.setSelection(ServiceReportManager.month2ServiceMonth(year.firstPioneerMonth()) - 1);
        } else if (year.isSpecialPioneer90()) {
            spinnerProfile.setSelection(5);
            spinnerMonths.setSelection(ServiceReportManager.month2ServiceMonth(year.firstPioneerMonth()) - 1);
        } else if (year.isSpecialPioneer100()) {
            spinnerProfile.setSelection(6);
            spinnerMonths.setSelection(ServiceReportManager.month2ServiceMonth(year.firstPioneerMonth()) - 1);
        } else if (year.isCircuitOversser()) {
            spinnerProfile.setSelection(7);
            spinnerMonths.setSelection(ServiceReportManager.month2ServiceMonth(year.firstPioneerMonth()) - 1);
        } else if (year.isMissionary90()) {
            spinnerProfile.setSelection(8);
            spinnerMonths.setSelection(ServiceReportManager.month2ServiceMonth(year.firstPioneerMonth()) - 1);
        } else if (year.isMissionary100()) {
            spinnerProfile.setSelection(9);
            spinnerMonths.setSelection(ServiceReportManager.month2ServiceMonth(year.firstPioneerMonth()) - 1);
        } else {
            spinnerProfile.setSelection(0);
            spinnerMonths.setSelection(ServiceReportManager.month2ServiceMonth(cal.get(Calendar.MONTH) + 1) - 1);
        }
    }

    /**
     * Writes the chosen profile through ProfileManager.setProfile. Single-code positions use the
     * start month from spinnerMonths. Positions 2 and 3 write month by month from
     * arrMonthProfiles, starting at the current month. Position 4 writes the start month, then
     * walks the September-based grid. Finally, stores the LDC preference.
     */
    private void setProfile() {
        // Turns the selected service-month position back into a calendar month, the reverse of how
        // the month list was built in onCreate.
        int month = ServiceReportManager.serviceMonth2Month(spinnerMonths.getSelectedItemPosition() + 1);

        switch(spinnerProfile.getSelectedItemPosition()) {
            // Each single-code position passes a fixed code with the start month: position 0
            // writes 0, 1 writes 6, 5 writes 4, 6 writes 5, 7 writes 7, 8 writes 10 and 9 writes
            // 11.
            case 0:
                ProfileManager.setProfile(this.realm, month, 0, false);
                break;

            case 1:
                ProfileManager.setProfile(this.realm, month, 6, false);
                break;

            case 5:
                ProfileManager.setProfile(this.realm, month, 4, false);
                break;

            case 6:
                ProfileManager.setProfile(this.realm, month, 5, false);
                break;

            // Walks twelve months from the current one, matching the base used by
            // buildMonthProfileArray(false). An empty slot resets a month only when its report is
            // auxiliary, bethelite or not publisher. A slot value of 1 writes code 2 unless the
            // month already reports isAuxiliary30, and a slot value of 2 writes code 1 unless it
            // reports isAuxiliary15.
            case 2:
            case 3:
                Calendar cal = Calendar.getInstance();
                // Day 1 so each add(MONTH) lands on the first of the next month.
                cal.set(Calendar.DAY_OF_MONTH, 1);

                for (int i = 0; i < 12; i++) {
                    Date targetDate = cal.getTime();

                    int iProfile = arrMonthProfiles[i];

                    switch (iProfile) {
                        case 0:
                            YearReport rep = ServiceReportManager.getInstance(realm).getServiceYear(realm, targetDate);
                            if (rep.isAuxiliary(targetDate) || rep.isBethelite(targetDate) || !rep.isPublisher()) {
                                ProfileManager.setProfile(this.realm, cal, 0, false);
                            }
                            break;

                        case 1:
                            YearReport repAux15 = ServiceReportManager.getInstance(realm).getServiceYear(realm, targetDate);
                            if (!repAux15.isAuxiliary30(targetDate)) {
                                ProfileManager.setProfile(this.realm, cal, 2, false);
                            }
                            break;

                        case 2:
                            YearReport repAux30 = ServiceReportManager.getInstance(realm).getServiceYear(realm, targetDate);
                            if (!repAux30.isAuxiliary15(targetDate)) {
                                ProfileManager.setProfile(this.realm, cal, 1, false);
                            }
                            break;
                    }

                    cal.add(Calendar.MONTH, 1);
                }
                break;

            case 4:
                boolean _bInfirm = checkInfirmPioneer.isChecked();

                // The start month carries the infirm flag; the loop below passes the same flag to
                // every month it writes.
                ProfileManager.setProfile(this.realm, month, 3, _bInfirm);

                int iMonth = ServiceReportManager.month2ServiceMonth(month);

                // Rebuilds the September base of the service year and moves to the start month's
                // slot. For example, service month 3 gives index 2, and the loop covers slots 2 to
                // 11.
                Calendar cal2 = Calendar.getInstance();
                cal2.set(Calendar.DAY_OF_MONTH, 1);

                if (cal2.get(Calendar.MONTH) < Calendar.SEPTEMBER) {
                    cal2.add(Calendar.YEAR, -1);
                }
                cal2.set(Calendar.MONTH, Calendar.SEPTEMBER);
                cal2.add(Calendar.MONTH, iMonth-1);

                for (int index = iMonth-1; index < 12; index++) {
                    Date targetDate = cal2.getTime();

                    // Slots holding 3 get code 8 only while the remote box is checked. Every other
                    // month gets code 9, but only when its stored month report is not
                    // profile-none.
                    if (arrMonthProfiles[index] == 3) {
                        if (checkRemotheBethelite.isChecked()) {
                            ProfileManager.setProfile(this.realm, cal2, 8, _bInfirm);
                        } else {
                            YearReport rep = ServiceReportManager.getInstance(realm).getServiceYear(realm, targetDate);

                            if (!rep.getMonthReport(targetDate).isProfileNone()) {
                                ProfileManager.setProfile(this.realm, cal2, 9, _bInfirm);
                            }
                        }
                    } else {
                        YearReport rep = ServiceReportManager.getInstance(realm).getServiceYear(realm, targetDate);

                        if (!rep.getMonthReport(targetDate).isProfileNone()) {
                            ProfileManager.setProfile(this.realm, cal2, 9, _bInfirm);
                        }
                    }

                    cal2.add(Calendar.MONTH, 1);
                }
                break;

            case 7:
                ProfileManager.setProfile(this.realm, month, 7, false);
                break;

            case 8:
                ProfileManager.setProfile(this.realm, month, 10, false);
                break;

            case 9:
                ProfileManager.setProfile(this.realm, month, 11, false);
                break;
        }

        // When the LDC box is checked, this stores "pioneer" for position 4 and "always" for the
        // rest; unchecked stores "never". This matches the way onCreate reads the value.
        SharedPreferences prefs = getSharedPreferences("MyPrefsSettings", MODE_PRIVATE);

        if (checkShowLDC.isChecked()) {
            prefs.edit().putString("whenShowRBC", spinnerProfile.getSelectedItemPosition() == 4?"pioneer":"always").commit();
        } else {
            prefs.edit().putString("whenShowRBC", "never").commit();
        }
    }
}
