/*
 * Activity screen for entering or editing one visit to a person. It reads a Person, a VisitInfo
 * and an optional ServiceSession from saved state or from the launching intent, and fills the form
 * from them. When something changed or the save action is used, it writes the form back into those
 * objects and returns all three in the result intent. Helper dialogs for publications, magazines,
 * videos, date, time and the return-visit calendar write into the form fields, the person or the
 * session through listener objects held as fields. The scripture picker keeps an in-memory list in
 * the same order as MinistryManager's stored list, so list positions are passed on as stored
 * positions. Visit results, householders and ages are converted between spinner or radio
 * selections and stored integer codes by paired helpers that must stay in step.
 */
package com.caldanix.fieldservice.activities.visits;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantActivity;
import com.caldanix.fieldservice.adapters.CommandListAdaper;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.helpfunctions.FractionalTouchDelegate;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.VisitInfo;
import com.caldanix.fieldservice.internal.report.Scripture;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.ui.CommandListActionItem;
import com.caldanix.fieldservice.ui.CommandListItem;
import com.caldanix.fieldservice.ui.SpinnerButton;
import com.caldanix.fieldservice.utils.ColorUtils;
import com.caldanix.fieldservice.utils.PerfToSD;
import com.caldanix.fieldservice.utils.Triplet;
import com.caldanix.fieldservice.utils.map.PositionReceiver;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The layout id is passed to the base class through the constructor; realm, mbRestart and
 * mbIsLightTheme used below are not declared here and come from the base class.
 */
public class EditVisitDialog extends MinistryAssistantActivity {

    /**
     * Scriptures shown in the picker. A new list is created each time the picker opens, and
     * fillScriptureArray refills it in place because the ScriptureAdapter holds this same
     * instance. Its order matches the stored order, so an index here is also passed to
     * MinistryManager as the stored position.
     */
    private List<Scripture> mScrptureItems;

    /**
     * Return-visit checkbox; when it is checked at save time, the session's return-visit count is
     * set to 1.
     */
    private CheckBox mchRV;

    private EditText medtVisitInfo;
    private EditText medtScripture;
    private EditText medtPublication;
    private EditText medtMovies;
    private EditText medtNextTime;
    private Spinner spAge;
    private Spinner mspinnerResults;
    private RadioGroup rdHouseHolder;
    private SpinnerButton mbtnDate;
    private SpinnerButton mbtnTime;
    private CheckBox mchStudy;

    private EditText medtStudyPub;
    private EditText medtContinue;
    private TextView mtxtTimeForRV;
    /**
     * ReportDensity preference; 0 means publications picked in the helper dialogs are not merged
     * into mSession (see shouldAddPublications).
     */
    private int reportDensity;

    /**
     * Date and time of the visit. The date picker changes only its day part and the time picker
     * only its hour and minute; on save it becomes the visit date and the session date.
     */
    private Date mDate;
    /**
     * Session that the visit's placements are merged into; may be null, and the listeners and
     * saveVisit check for that before using it.
     */
    private ServiceSession mSession;

    private Person mPerson;
    /**
     * Set from the TagPerson extra; when true, onCreate starts geocoding the person's address.
     */
    private boolean mTagPerson;

    /**
     * Set when the calendar dialog returns OK, so that saveVisit treats the visit as changed even
     * if no field differs; kept across recreation under the Changed key.
     */
    private boolean mbSomethingChanged;

    /**
     * showVideo preference; when true, the publication chooser gets its video row.
     */
    private boolean mbShowVideo;

    /**
     * onCreate looks views up right after super.onCreate, so the base class must have applied this
     * layout by then.
     */
    public EditVisitDialog() {
        super(R.layout.editvisitdlg);
    }

    // Dialogs
    final int ID_ADD_BOOK = 0;
    /**
     * Together with ID_ADD_BOOK, these are the cases of showDialogs and the ids carried by the
     * publication chooser's rows; ID_ADD_TO_CALENDAR is also the activity request code checked in
     * onActivityResult.
     */
    final int ID_ADD_BROSCHURE = 1;
    final int ID_ADD_MAGAZINE = 2;
    final int ID_ADD_OTHER = 3;
    final int ID_CHANGE_TIME = 4;
    final int ID_CHANGE_DATE = 6;
    final int ID_ADD_TO_CALENDAR = 5;
    final int ID_ADD_DVD = 8;
    final int ID_ADD_TRACT = 9;
    final int ID_SHOW_VIDEO = 10;

    // Visit types
    final int ID_MEET_PERSON = 0;
    /**
     * Together with ID_MEET_PERSON, these are result-spinner positions in the order setupResults
     * adds its entries; getVisitType, visitTypeChanged and setupResults map them to and from the
     * stored visit-type codes.
     */
    final int ID_NOT_AT_HOME = 1;
    final int ID_NOT_INTERESTED = 2;
    final int ID_NO_TIME = 3;
    final int ID_LETTER = 4;
    final int ID_PER_PHONE = 5;


    /**
     * Visit record being edited or filled in; onCreate replaces it with a new VisitInfo when
     * neither saved state nor the intent supplied one.
     */
    private VisitInfo mPersonInfo = null;
    /**
     * True when an existing visit is edited. It hides the RV checkbox, takes age and householder
     * from mPersonInfo instead of mPerson, and suppresses the nothing-entered toast.
     */
    private boolean mIsEditing = false;
    /**
     * HidePerson extra; when true, the gender and age inputs are hidden.
     */
    private boolean mHidePersonInfo = false;

    /**
     * Any non-zero ReportDensity allows merging placements into the session.
     */
    private boolean shouldAddPublications() {
        return (reportDensity != 0);
    }

    /**
     * Handles books, brochures, tracts, DVDs and other publications. The name is appended to the
     * publication field with a comma, so "A" followed by "B" gives "A, B". The dialog's session is
     * merged into mSession when one exists and shouldAddPublications allows it.
     */
    private final AddPublicationDlg.OnAddPublicationListener mAddPublicationListener = new AddPublicationDlg.OnAddPublicationListener() {

        public void onAddPublication(final String publication,
                                     final ServiceSession session, int type, String comment) {

            if (medtPublication.getText().length() > 0) {
                medtPublication.setText(medtPublication.getText().toString()
                        + ", " + publication);
            } else {
                medtPublication.setText(publication);
            }

            if (mSession != null && shouldAddPublications()) {
                mSession.add(session);
            }
        }
    };

    /**
     * Works like the publication listener, and also records the magazine's date on the person when
     * there is one.
     */
    private final AddMagazineDlg.OnAddMagazineListener mAddMagazineListener = new AddMagazineDlg.OnAddMagazineListener() {

        public void onAddMagazine(final String magazine, Date date,
                                  final ServiceSession session, int isStudyEdition) {
            if (medtPublication.getText().length() > 0) {
                medtPublication.setText(medtPublication.getText().toString()
                        + ", " + magazine);
            } else {
                medtPublication.setText(magazine);
            }

            if (mSession != null && shouldAddPublications()) {
                mSession.add(session);
            }

            if (mPerson != null) {
                mPerson.addMagazine(date);
            }
        }
    };

    /**
     * Fills the movies field instead of the publication field; the session is merged only when its
     * isBeforeJan2016 returns false, besides the usual null and density checks.
     */
    private final AddPublicationDlg.OnAddPublicationListener mAddVideoShowingsListener = new AddPublicationDlg.OnAddPublicationListener() {

        public void onAddPublication(final String publication,
                                     final ServiceSession session, int type, String comment) {
            if (medtMovies.getText().length() > 0) {
                medtMovies.setText(medtMovies.getText().toString() + ", "
                        + publication);
            } else {
                medtMovies.setText(publication);
            }

            if (mSession != null && !session.isBeforeJan2016() && shouldAddPublications()) {
                mSession.add(session);
            }
        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only the calendar dialog's result is handled here; the return-visit time is read back
        // from mPerson, the object handed to AddToCalendarDlg before it started, and shown as a
        // long date followed by a short time.
        if (requestCode == ID_ADD_TO_CALENDAR) {
            if (resultCode == Activity.RESULT_OK) {
                if (mPerson != null) {
                    mtxtTimeForRV.setText(DateFormat.getDateInstance(
                            DateFormat.LONG).format(mPerson.getTimeForRV())
                            + ", "
                            + DateFormat.getTimeInstance(DateFormat.SHORT)
                            .format(mPerson.getTimeForRV()));
                }
                // The visit is marked changed even when there is no person, so the next save
                // returns a result.
                mbSomethingChanged = true;
            }
        }

        // Every result, including the calendar one, is also passed on to the base class.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Replaces only the hour and minute of mDate, keeping its day, seconds and milliseconds, then
     * refreshes both buttons.
     */
    private final TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(mDate);
            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            cal.set(Calendar.MINUTE, minute);
            mDate = cal.getTime();

            setTimeButton();
        }
    };

    /**
     * Opens the helper dialog for the given id. Each publication case passes its own number before
     * the listener and hands the id back as the last argument. Ids without a case do nothing.
     */
    protected void showDialogs(int id) {

        switch (id) {
            case ID_ADD_BOOK:
                new AddPublicationDlg(this, 0,
                        mAddPublicationListener, ID_ADD_BOOK).show();
                break;

            case ID_ADD_BROSCHURE:
                new AddPublicationDlg(this,
                        1, mAddPublicationListener,
                        ID_ADD_BROSCHURE).show();
                break;

            case ID_ADD_MAGAZINE:
                new AddMagazineDlg(this, ID_ADD_MAGAZINE, mAddMagazineListener,
                        ID_ADD_MAGAZINE).show();
                break;

            case ID_ADD_OTHER:
                new AddPublicationDlg(this, 5,
                        mAddPublicationListener, ID_ADD_OTHER).show();
                break;

            case ID_ADD_TRACT:
                new AddPublicationDlg(this,
                        3, mAddPublicationListener,
                        ID_ADD_TRACT).show();
                break;


            case ID_ADD_DVD:
                new AddPublicationDlg(this, 4,
                        mAddPublicationListener, ID_ADD_DVD).show();
                break;

            case ID_SHOW_VIDEO:
                new AddPublicationDlg(this,
                        6,
                        mAddVideoShowingsListener, ID_SHOW_VIDEO).show();

                break;

            case ID_CHANGE_TIME:
                // Opens the time picker at mDate's current hour and minute, in 24-hour form when
                // the device setting asks for it.
                final Calendar cal = Calendar.getInstance();
                cal.setTime(mDate);
                TimePickerDialog tpd = TimePickerDialog.newInstance(
                        mTimeSetListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
                        android.text.format.DateFormat.is24HourFormat(this));

                tpd.show(getSupportFragmentManager(), "timepicker");
                break;
            case ID_CHANGE_DATE:
                // Opens the date picker at mDate's current year, month and day.
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(mDate);
                DatePickerDialog dpd = DatePickerDialog.newInstance(
                        mDateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH), false, false);
                // checkFirstDayOfWeek preference: true starts weeks on Sunday, and false, the
                // default, on Monday.
                boolean bStartWithSunday = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("checkFirstDayOfWeek", false);
                dpd.setFirstDayOfWeek(bStartWithSunday ? Calendar.SUNDAY : Calendar.MONDAY);
                // Dates outside 1985 to 2100 cannot be picked.
                dpd.setYearRange(1985, 2100);
                dpd.show(getSupportFragmentManager(), "datepicker");
                break;
            default:
                break;
        }
    }

    /**
     * Replaces year, month and day of mDate while keeping its time of day, then refreshes both
     * buttons.
     */
    private final DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePickerDialog dialog, int year, int month, int day) {

            Calendar cal = Calendar.getInstance();
            cal.setTime(mDate);
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);

            mDate = cal.getTime();
            setTimeButton();
        }
    };

    /**
     * Taken from the IsFirstVisit extra, default true; on a later visit to a known person that is
     * being added, the RV checkbox is preset from a preference.
     */
    private boolean isFirstVisit = true;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // mbRestart comes from the base class; when it is true, none of the setup below runs.
        if (mbRestart)
            return;

        PerfToSD.start();

        // Defaults to now; a stored visit date, and later the saved state, overwrite it.
        if (mDate == null) {
            mDate = new Date();
        }

        // ReportDensity defaults to 0, which disables merging placements into the session.
        SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        reportDensity = shPref.getInt("ReportDensity", 0);
        mbSomethingChanged = false;
        medtVisitInfo = (EditText) findViewById(R.id.edtVisitInfo);
        medtScripture = (EditText) findViewById(R.id.edtBibleText);
        medtPublication = (EditText) findViewById(R.id.edtPublication);
        medtMovies = (EditText) findViewById(R.id.edtMovies);
        medtNextTime = (EditText) findViewById(R.id.edtNextTime);
        spAge = (Spinner) findViewById(R.id.spinnerAge);
        mspinnerResults = (Spinner) findViewById(R.id.spinnerResult);
        rdHouseHolder = (RadioGroup) findViewById(R.id.rbGroupGender);
        mbtnDate = (SpinnerButton) findViewById(R.id.btnDate);
        mbtnTime = (SpinnerButton) findViewById(R.id.btnTime);
        mchRV = (CheckBox) findViewById(R.id.checkBoxRV);
        mchStudy = (CheckBox) findViewById(R.id.checkBoxStudy);
        ImageButton btnBibleText = (ImageButton) findViewById(R.id.btnScripture);
        ImageButton btnPublication = (ImageButton) findViewById(R.id.btnPublication);
        ImageButton btnMovies = (ImageButton) findViewById(R.id.btnMovies);
        medtStudyPub = (EditText) findViewById(R.id.edtStudyPublication);
        medtContinue = (EditText) findViewById(R.id.edtContinueStudy);
        mtxtTimeForRV = (TextView) findViewById(R.id.strTimeForRV);

        ColorUtils.tintCompoundButton(this, (CompoundButton) findViewById(R.id.rdMan));
        ColorUtils.tintCompoundButton(this, (CompoundButton) findViewById(R.id.rdWoman));
        ColorUtils.tintCompoundButton(this, (CompoundButton) findViewById(R.id.rdChild));
        ColorUtils.tintCompoundButton(this, (CompoundButton) findViewById(R.id.rdCouple));
        ColorUtils.tintCompoundButton(this, (CompoundButton) findViewById(R.id.rdUnknown));

        // The time label and the button next to it open the calendar dialog the same way. The
        // person is passed through AddToCalendarDlg's static mPerson field rather than the intent,
        // and SetNewDate is always true.
        mtxtTimeForRV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent(EditVisitDialog.this, AddToCalendarDlg.class);
                AddToCalendarDlg.mPerson = mPerson;
                i.putExtra("SetNewDate", true);
                startActivityForResult(i, ID_ADD_TO_CALENDAR);
            }
        });
        ImageButton btnTimeForRV = (ImageButton) findViewById(R.id.btnTimeForRV);
        btnTimeForRV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent(EditVisitDialog.this, AddToCalendarDlg.class);
                AddToCalendarDlg.mPerson = mPerson;
                i.putExtra("SetNewDate", true);
                startActivityForResult(i, ID_ADD_TO_CALENDAR);
            }
        });

        Intent intent = getIntent();

        // Saved state takes priority over the intent. Date and Changed are not read here but in
        // onRestoreInstanceState, which Android calls after onCreate.
        if (savedInstance != null) {
            mPersonInfo = savedInstance.getParcelable("VisitInfo");
            mPerson = savedInstance.getParcelable("Person");
            mSession = savedInstance.getParcelable("ServiceSession");
            mIsEditing = savedInstance.getBoolean("IsEditing");
            mHidePersonInfo = savedInstance.getBoolean("HidePerson");
            isFirstVisit = savedInstance.getBoolean("IsFirstVisit");
        } else if (intent != null) {
            if (intent.hasExtra("VisitInfo"))
                mPersonInfo = intent.getParcelableExtra("VisitInfo");
            if (intent.hasExtra("Person"))
                mPerson = intent.getParcelableExtra("Person");
            if (intent.hasExtra("ServiceSession"))
                mSession = intent.getParcelableExtra("ServiceSession");
            if (intent.hasExtra("IsEditing"))
                mIsEditing = intent.getBooleanExtra("IsEditing", false);
            if (intent.hasExtra("HidePerson"))
                mHidePersonInfo = intent.getBooleanExtra("HidePerson", false);
            // Geocoding starts only when TagPerson is present and true; the task writes the
            // position into this same mPerson object.
            if (intent.hasExtra("TagPerson")) {
                mTagPerson = intent.getBooleanExtra("TagPerson", false);
                if (mTagPerson) {
                    // Get the address position.
                    new GetAddressPositionTask(this, mPerson).execute();
                }
            }
            // A missing IsFirstVisit extra counts as a first visit.
            isFirstVisit = intent.getBooleanExtra("IsFirstVisit", true);
        }

        // Setup stops here when restartIfNull returns true.
        if (ConsistancyChecks.restartIfNull(mPerson, this))
            return;

        // The study block is shown only for a Bible-study person, and is then prefilled from the
        // person's non-null study fields.
        if (mPerson != null && !mPerson.isBibleStudy()) {
            findViewById(R.id.layoutStudy).setVisibility(View.GONE);
        } else if (mPerson != null) {
            if (mPerson.getStudyPublication() != null)
                medtStudyPub.setText(mPerson.getStudyPublication());
            if (mPerson.getContinueStudy() != null)
                medtContinue.setText(mPerson.getContinueStudy());
        }

        if (mHidePersonInfo) {
            findViewById(R.id.txtGender).setVisibility(View.GONE);
            findViewById(R.id.rbGroupGender).setVisibility(View.GONE);

            findViewById(R.id.txtAge).setVisibility(View.GONE);
            findViewById(R.id.spinnerAge).setVisibility(View.GONE);
        }

        // An existing return-visit time is shown only when editing.
        if (mIsEditing && mPerson != null && mPerson.getTimeForRV() != null) {
            mtxtTimeForRV.setText(DateFormat.getDateInstance(DateFormat.LONG)
                    .format(mPerson.getTimeForRV())
                    + ", "
                    + DateFormat.getTimeInstance(DateFormat.SHORT).format(
                    mPerson.getTimeForRV()));
        }

        mbtnDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogs(ID_CHANGE_DATE);
            }
        });
        mbtnTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialogs(ID_CHANGE_TIME);
            }
        });

        mbShowVideo = shPref.getBoolean("showVideo", false);

        // When a follow-up visit to a known person is added, RV is prechecked from checkAddReport,
        // default true. First visits and edits start unchecked, and edits also hide the box, so
        // saving an edit never sets return visits.
        if (mPerson != null && !isFirstVisit && !mIsEditing) {
            // Check if fields should be pre checked
            boolean bAddReport = PreferenceManager.getDefaultSharedPreferences(
                    getBaseContext())
                    .getBoolean("checkAddReport", true);
            mchRV.setChecked(bAddReport);
        } else {
            mchRV.setChecked(false);
            if (mIsEditing) {
                mchRV.setVisibility(View.GONE);
            }
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.titleAddVisit);


        // From here on mPersonInfo is non-null, which the field filling below, setupResults and
        // saveVisit rely on.
        if (mPersonInfo == null) {
            mPersonInfo = new VisitInfo();
        }

        // Both counting preferences default to true.
        boolean bAutoCountStudies = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext()).getBoolean(
                        "checkAutoCountStudies", true);
        boolean bCoundVisitedStudies = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext()).getBoolean(
                        "checkCountVisitedStudies", true);

        // The study checkbox is offered when the person studies or the visit was already counted
        // as a study, and both preferences are on. A new visit starts checked and an edit shows
        // the stored flag. Otherwise the box is hidden and unchecked, so saveVisit stores false.
        if ((mPerson.isBibleStudy() || mPersonInfo.isCountStudy())
                && (bAutoCountStudies && bCoundVisitedStudies)) {
            mchStudy.setChecked(mIsEditing ? mPersonInfo.isCountStudy() : true);
        } else {
            mchStudy.setVisibility(View.GONE);
            mchStudy.setChecked(false);
        }

        // Each stored text is copied in only when it is not null; otherwise the field stays empty.
        if (mPersonInfo.getInfo() != null)
            medtVisitInfo.setText(mPersonInfo.getInfo());
        if (mPersonInfo.getScriptures() != null)
            medtScripture.setText(mPersonInfo.getScriptures());
        if (mPersonInfo.getPublications() != null)
            medtPublication.setText(mPersonInfo.getPublications());

        if (mPersonInfo.getPublications() != null)
            medtMovies.setText(mPersonInfo.getMovies());
        if (mPersonInfo.getNextTime() != null)
            medtNextTime.setText(mPersonInfo.getNextTime());
        // The stored time is copied into the existing mDate object rather than replacing it.
        if (mPersonInfo.getVisitDate() != null) {
            mDate.setTime(mPersonInfo.getVisitDate().getTime());
        }


        // Lets this multi-line field scroll its own text inside a scrolling parent. The parent is
        // told not to intercept while the finger is on the field, and interception is handed back
        // on release or when the text cannot scroll further in the drag direction. Returning false
        // leaves the EditText's normal touch handling in place.
        medtVisitInfo.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (v.getId() == R.id.edtVisitInfo) {
                    EditText view = (EditText) v;
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;

                        case MotionEvent.ACTION_MOVE:
                            if (event.getHistorySize() > 0) {
                                // ny is the finger's previous y; a value smaller than the current
                                // y means the finger is moving down.
                                float ny = event.getHistoricalY(event.getHistorySize() - 1);
                                int scrollY = view.getScrollY();
                                // i is how far the text, including paddings, reaches below the
                                // visible bottom. For example, height 200, scrollY 0, the line at
                                // the bottom ending at 220 and view paddings of 8 and 8 give i =
                                // 220+0+8+8-200 = 36, so text remains below.
                                int visibleBottom = view.getHeight() + scrollY;
                                Layout layout = view.getLayout();
                                int line = layout.getLineForVertical(visibleBottom);
                                int i = layout.getLineBottom(line) + layout.getBottomPadding()
                                        + view.getPaddingBottom()
                                        + view.getPaddingTop() - visibleBottom;
                                // Finger moving down with the text already at its top: the parent
                                // scrolls instead.
                                if (ny < event.getY() && scrollY == 0) {
                                    view.getParent().requestDisallowInterceptTouchEvent(false);
                                } else if (ny > event.getY()
                                        && (scrollY == 0 && line == layout.getLineCount() - 1 || i <= 0)) {
                                    // Finger moving up while either all text fits (at the top with
                                    // the last line visible) or i <= 0 shows the end is reached:
                                    // the parent takes over.
                                    view.getParent().requestDisallowInterceptTouchEvent(false);
                                }
                            }
                            break;
                    }
                }
                return false;
            }
        });

        // Same scroll handover as the visit-info field, applied to the next-time field.
        medtNextTime.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (v.getId() == R.id.edtNextTime) {
                    EditText view = (EditText) v;
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;

                        case MotionEvent.ACTION_MOVE:
                            if (event.getHistorySize() > 0) {
                                float ny = event.getHistoricalY(event.getHistorySize() - 1);
                                int scrollY = view.getScrollY();
                                int visibleBottom = view.getHeight() + scrollY;
                                Layout layout = view.getLayout();
                                int line = layout.getLineForVertical(visibleBottom);
                                int i = layout.getLineBottom(line) + layout.getBottomPadding()
                                        + view.getPaddingBottom()
                                        + view.getPaddingTop() - visibleBottom;
                                if (ny < event.getY() && scrollY == 0) {
                                    view.getParent().requestDisallowInterceptTouchEvent(false);
                                } else if (ny > event.getY()
                                        && (scrollY == 0 && line == layout.getLineCount() - 1 || i <= 0)) {
                                    view.getParent().requestDisallowInterceptTouchEvent(false);
                                }
                            }
                            break;
                    }
                }
                return false;
            }
        });

        // Opens a dialog listing the stored scriptures. A tap inserts one into the scripture
        // field, a long tap offers deletion, the header adds a new one, each row's edit icon edits
        // it, and dragging reorders them.
        btnBibleText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                LayoutInflater myLayoutInflater = getLayoutInflater();
                View scriptureView = myLayoutInflater.inflate(
                        R.layout.scripture_list, null);
                final DragSortListView lstScriptures = (DragSortListView) scriptureView
                        .findViewById(R.id.listScriptures);
                // A fresh list on each opening; the adapter created below wraps this same
                // instance.
                mScrptureItems = new ArrayList<Scripture>();

                fillScriptureArray();

                AlertDialog.Builder builder = new AlertDialog.Builder(EditVisitDialog.this);
                builder.setTitle(getString(R.string.lblInsertScripture));
                if (mbIsLightTheme)
                    builder.setInverseBackgroundForced(true);
                else
                    lstScriptures.setCacheColorHint(0);

                final AlertDialog alertDialog = builder.create();

                TextView txtHeader = (TextView) scriptureView
                        .findViewById(R.id.headerText);
                txtHeader.setText("\uff0b "
                        + getString(R.string.lblAddScripture));
                txtHeader.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // An empty verse and content with id 0 open the edit dialog in add mode.
                        showEditScrptureDlg("", "",
                                (BaseAdapter) lstScriptures.getInputAdapter(), 0);
                    }
                });
                List<Scripture> scriptures = mScrptureItems;
                final ScriptureAdapter scripAdapter = new ScriptureAdapter(EditVisitDialog.this,
                        R.layout.school_list_item, scriptures);

                lstScriptures.setAdapter(scripAdapter);
                lstScriptures.setPadding(5, 0, 0, 0);
                lstScriptures
                        .setDropListener(new DragSortListView.DropListener() {
                            @Override
                            public void drop(int from, int to) {
                                // The same from and to indices are applied to the list and to the
                                // stored order so the two stay aligned; a drop onto the item's own
                                // slot changes nothing.
                                if (from != to) {
                                    Scripture item = mScrptureItems
                                            .remove(from);
                                    mScrptureItems.add(to, item);
                                    MinistryManager.getInstance(realm).moveScripture(from, to);
                                    scripAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                // Drags start from each row's drag_handle view, and the controller also receives
                // the list's touch events.
                DragSortController controller = new ScriptureController(lstScriptures,
                        scripAdapter);
                controller.setDragHandleId(R.id.drag_handle);
                lstScriptures.setFloatViewManager(controller);
                lstScriptures.setOnTouchListener(controller);

                // Deletion removes the entry at this position from both the list and the store,
                // which relies on the two sharing one order. Returning true keeps the long tap
                // from also counting as a tap.
                lstScriptures.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                                                   View view, final int position, long id) {
                        String[] items = {getString(R.string.lblDelete)};
                        AlertDialog.Builder builder = new AlertDialog.Builder(EditVisitDialog.this);
                        builder.setTitle(getString(R.string.lblDelete));

                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                mScrptureItems
                                        .remove(position);
                                MinistryManager.getInstance(realm).removeScripture(EditVisitDialog.this, position);
                                ((ArrayAdapter<?>) lstScriptures
                                        .getInputAdapter())
                                        .notifyDataSetChanged();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                        return true;

                    }
                });

                lstScriptures.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long dbID) {

                        // The inserted text is the verse followed, when content is non-empty, by a
                        // space and the content in quotes. Existing text is kept, with "; " in
                        // between: field A 1:1, verse B 2:3 and content x give A 1:1; B 2:3 "x".
                        StringBuilder strBulder = new StringBuilder();
                        if (medtScripture.getText().length() > 0) {
                            strBulder.append(medtScripture.getText());
                            strBulder.append("; ");
                            strBulder.append(mScrptureItems.get(position).realmGet$verse());
                            if (mScrptureItems.get(position).realmGet$content().length() > 0) {
                                strBulder.append(" \"");
                                strBulder.append(mScrptureItems.get(position).realmGet$content());
                                strBulder.append("\"");
                            }
                            medtScripture.setText(strBulder.toString());
                        } else {
                            strBulder.append(mScrptureItems.get(position).realmGet$verse());
                            if (mScrptureItems.get(position).realmGet$content().length() > 0) {
                                strBulder.append(" \"");
                                strBulder.append(mScrptureItems.get(position).realmGet$content());
                                strBulder.append("\"");
                            }
                            medtScripture.setText(strBulder.toString());
                        }
                        // Exceptions from dismissing are ignored; the text has already been set at
                        // this point.
                        try {
                            alertDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }

                });

                // The handlers above capture alertDialog, so the dialog is created first and the
                // view is attached only now.
                alertDialog.setView(scriptureView);
                alertDialog.show();
            }
        });

        // Shows a chooser of publication kinds; the video row appears only with the showVideo
        // preference. Picking a row closes the chooser and opens the matching helper dialog
        // through showDialogs.
        btnPublication.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // Feed the adapter
                ListView lstPublication = new ListView(EditVisitDialog.this);

                // Each row gets one of the ID_ constants, and the click handler below switches on
                // the row id against those same constants.
                ArrayList<CommandListItem> items = new ArrayList<CommandListItem>();

                items.add(new CommandListActionItem(getString(R.string.strBooksBig), R.drawable.books, ID_ADD_BOOK));
                items.add(new CommandListActionItem(getString(R.string.strBroschuresBig), R.drawable.broschures, ID_ADD_BROSCHURE));
                items.add(new CommandListActionItem(getString(R.string.strMagazinesBig), R.drawable.magazines, ID_ADD_MAGAZINE));
                items.add(new CommandListActionItem(getString(R.string.strTractsBig), R.drawable.tract, ID_ADD_TRACT));

                if (mbShowVideo) {
                    items.add(new CommandListActionItem(getString(R.string.strVideosBig), R.drawable.video, ID_ADD_DVD));
                }

                items.add(new CommandListActionItem(getString(R.string.strOtherPublication), R.drawable.other, ID_ADD_OTHER));


                AlertDialog.Builder builder = new AlertDialog.Builder(EditVisitDialog.this);
                builder.setTitle(getString(R.string.titleAction));
                if (mbIsLightTheme)
                    builder.setInverseBackgroundForced(true);
                else
                    lstPublication.setCacheColorHint(0);


                lstPublication
                        .setAdapter(new CommandListAdaper(EditVisitDialog.this, items));

                // The item handler captures this dialog so it can close it.
                final AlertDialog alertDialog = builder.create();

                lstPublication
                        .setOnItemClickListener(new ListView.OnItemClickListener() {

                            @Override
                            public void onItemClick(
                                    AdapterView<?> parent, View view,
                                    int position, long id) {

                                try {
                                    alertDialog.dismiss();
                                } catch (Exception e) {
                                }

                                // A row id without a case here only closes the chooser.
                                switch ((int) id) {
                                    case ID_ADD_BOOK:
                                        showDialogs(ID_ADD_BOOK);
                                        break;

                                    case ID_ADD_BROSCHURE:
                                        showDialogs(ID_ADD_BROSCHURE);
                                        break;

                                    case ID_ADD_MAGAZINE:
                                        showDialogs(ID_ADD_MAGAZINE);
                                        break;

                                    case ID_ADD_OTHER:
                                        showDialogs(ID_ADD_OTHER);
                                        break;

                                    case ID_ADD_DVD:
                                        showDialogs(ID_ADD_DVD);
                                        break;


                                    case ID_ADD_TRACT:
                                        showDialogs(ID_ADD_TRACT);
                                        break;
                                }

                            }

                        });

                alertDialog.setView(lstPublication);
                alertDialog.show();
            }

        });

        // The movies button skips the chooser and always opens the video-showing dialog.
        btnMovies.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialogs(ID_SHOW_VIDEO);
            }

        });


        // Button texts, spinners and the radio selection are set last, after mDate and mPersonInfo
        // have their values for this creation.
        setTimeButton();

        setupAges();
        setupResults();

        // Man is the fallback; a new visit then takes the person's type, and an edit the visit's
        // stored type.
        rdHouseHolder.check(R.id.rdMan);

        if (mPerson != null && !mIsEditing)
            rdHouseHolder.check(getHouseHolderID(mPerson.getType()));
        else if (mPersonInfo != null && mIsEditing)
            rdHouseHolder.check(getHouseHolderID(mPersonInfo.getType()));
    }

    /**
     * Adds or edits a stored scripture; an empty scripture argument means add. On OK an edit
     * removes the old verse first and adds the new one only if its trimmed verse is not empty, so
     * clearing the verse deletes the entry. id goes on to addScriptureIfNew: the row position when
     * editing and 0 from the header.
     */
    public void showEditScrptureDlg(String scripture, String reference,
                                    final BaseAdapter adapter, final int id) {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.edit_scripture_dlg);
        dialog.setTitle(getString(R.string.strAddScripture));

        final EditText edtScripture = (EditText) dialog
                .findViewById(R.id.editVerse);
        edtScripture.setText(scripture);

        final EditText edtReference = (EditText) dialog
                .findViewById(R.id.editContent);
        edtReference.setText(reference);

        final CheckBox chSort = (CheckBox) dialog
                .findViewById(R.id.sortScriptures);

        final SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        chSort.setChecked(shPrefs.getBoolean("SortScriptures", false));

        Button btnOK = (Button) dialog.findViewById(R.id.btnOK);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The old entry is removed by its verse text, not by position.
                if (scripture.length() > 0)
                    MinistryManager.getInstance(realm).removeScripture(scripture);
                if (edtScripture.getText().toString().trim().length() > 0)
                    MinistryManager.getInstance(realm).addScriptureIfNew(EditVisitDialog.this, edtScripture.getText().toString().trim(),
                            edtReference.getText().toString().trim(), id, chSort.isChecked());

                // The list is refilled before the adapter is notified, so the rows show the stored
                // state, including any sorting.
                fillScriptureArray();

                // The sort choice is remembered for the next opening of this dialog; commit writes
                // it synchronously.
                shPrefs.edit().putBoolean("SortScriptures", chSort.isChecked()).commit();

                adapter.notifyDataSetChanged();
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Refills mScrptureItems in place from MinistryManager; clearing and re-adding keeps the
     * adapter's reference valid. mScrptureItems must already exist, which is only the case once
     * the picker has been opened.
     */
    public void fillScriptureArray() {
        mScrptureItems.clear();// reset the array

        for (Scripture s : MinistryManager.getInstance(realm).getScriptures()) {
            mScrptureItems.add(s);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Menu id 0 is the save action handled in onOptionsItemSelected.
        MenuItem item = menu.add(0, 0, 0, R.string.lblSave).setIcon(R.drawable.save);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation saves only when something changed, while the save action forces a save.
        switch (item.getItemId()) {
            case android.R.id.home:
                saveVisit(false);

                break;

            case 0:
                saveVisit(true);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides whether the form differs from the stored visit, writes it back when it does or when
     * forced, and then finishes. If nothing changed, nothing is forced and the visit is new, a
     * toast is shown and no result is set.
     */
    private void saveVisit(boolean forceSave) {
        boolean bSomethingChanged = mbSomethingChanged;
        // Any one difference is enough. Age is compared only when editing, the visit date only
        // when one is stored, and the study flag only when the visit info is not empty;
        // visitTypeChanged compares the result spinner with the stored code.
        if (mbSomethingChanged
                || !HelpFunctions.isEqualStrings(medtVisitInfo.getText().toString(), mPersonInfo.getInfo())
                || (!mbSomethingChanged && !HelpFunctions.isEqualStrings(
                medtScripture.getText().toString(),
                mPersonInfo.getScriptures()))
                || (!mbSomethingChanged && !HelpFunctions.isEqualStrings(
                medtPublication.getText().toString(),
                mPersonInfo.getPublications()))

                || (!mbSomethingChanged && !HelpFunctions.isEqualStrings(
                medtMovies.getText().toString(),
                mPersonInfo.getMovies()))
                || (!mbSomethingChanged && !HelpFunctions.isEqualStrings(
                medtNextTime.getText().toString(),
                mPersonInfo.getNextTime()))
                || (!mbSomethingChanged && mPerson != null && mPerson.isBibleStudy() && !HelpFunctions.isEqualStrings(
                medtStudyPub.getText().toString(),
                mPerson.getStudyPublication()))
                || (!mbSomethingChanged && mPerson != null && mPerson.isBibleStudy() && !HelpFunctions.isEqualStrings(
                medtContinue.getText().toString(),
                mPerson.getContinueStudy()))

                || (!mbSomethingChanged && mPerson != null && !mIsEditing &&
                mPerson.getType() != getHouseHolder())
                || (!mbSomethingChanged && mIsEditing && mPersonInfo
                .getType() != getHouseHolder())
                || (!mbSomethingChanged && mIsEditing && mPersonInfo
                .getAge() != spAge.getSelectedItemPosition() * 5)
                || (!mbSomethingChanged && mPersonInfo.getVisitDate() != null
                && mDate != null && mPersonInfo.getVisitDate()
                .compareTo(mDate) != 0)
                || (!mbSomethingChanged
                && mPersonInfo.isCountStudy() != mchStudy
                .isChecked() && medtVisitInfo.getText().toString()
                .length() > 0)
                || (!mbSomethingChanged && visitTypeChanged())) {
            bSomethingChanged = true;
        }

        if (bSomethingChanged || forceSave) {
            mPersonInfo.setInfo(medtVisitInfo.getText().toString());
            mPersonInfo.setScriptures(medtScripture.getText().toString());
            mPersonInfo.setPublications(medtPublication.getText().toString());


            mPersonInfo.setMovies(medtMovies.getText()
                    .toString());
            mPersonInfo.setNextTime(medtNextTime.getText()
                    .toString());
            mPersonInfo.setVisitDate(mDate);

            // Age is stored as the spinner position times 5, so position 3, labelled 15, stores
            // 15.
            mPersonInfo.setAge(spAge.getSelectedItemPosition() * 5);
            mPersonInfo.setType(getHouseHolder());
            mPersonInfo.setVisitType(getVisitType());
            mPersonInfo.setCountStudy(mchStudy.isChecked());

            if (mPerson != null && mPerson.isBibleStudy()) {
                mPerson.setStudyPublication(medtStudyPub.getText()
                        .toString());
                mPerson.setContinueStudy(medtContinue.getText().toString());
            }

            // A checked RV box sets the session's return visits to 1; an unchecked one leaves the
            // session's count as it was.
            if (mchRV.isChecked() && mSession != null)
                mSession.setRetVisits(1);

            // The session date follows the visit date.
            if (mSession != null)
                mSession.setDate(mDate);

            // The caller receives the updated person, visit, editing flag and session under the
            // same keys this activity reads on start.
            Intent i = new Intent();
            i.putExtra("Person", mPerson);
            i.putExtra("VisitInfo", mPersonInfo);
            i.putExtra("IsEditing", mIsEditing);
            i.putExtra("ServiceSession", mSession);
            setResult(Activity.RESULT_OK, i);
        } else if (!mIsEditing) {
            Toast.makeText(this, getString(R.string.strNoInfoEntered),
                    Toast.LENGTH_LONG).show();
        }

        // finish runs in every branch.
        finish();
    }

    /**
     * Reports whether the spinner position maps to a different code than the stored one, using the
     * same pairs as getVisitType: position 0 to 5, 1 to 9, 2 to 3, 3 to 2, 4 to 0, 5 to 17. For
     * example, position 1 with stored code 9 counts as unchanged.
     */
    private boolean visitTypeChanged() {
        boolean bChanged = false;

        if (mspinnerResults.getSelectedItemPosition() == 0
                && mPersonInfo.getVisitType() != 5)
            return true;
        else if (mspinnerResults.getSelectedItemPosition() == 1
                && mPersonInfo.getVisitType() != 9)
            return true;
        else if (mspinnerResults.getSelectedItemPosition() == 2
                && mPersonInfo.getVisitType() != 3)
            return true;
        else if (mspinnerResults.getSelectedItemPosition() == 3
                && mPersonInfo.getVisitType() != 2)
            return true;
        else if (mspinnerResults.getSelectedItemPosition() == 4 && mPersonInfo.getVisitType() != 0)
            return true;
        else if (mspinnerResults.getSelectedItemPosition() == 5 && mPersonInfo.getVisitType() != 17)
            return true;

        return bChanged;
    }

    /**
     * Turns the spinner position into the stored code; position 0, or any position without a case,
     * gives 5.
     */
    private int getVisitType() {
        int type;

        switch (mspinnerResults.getSelectedItemPosition()) {
            case ID_NOT_AT_HOME:
                type = 9;
                break;
            case ID_NOT_INTERESTED:
                type = 3;
                break;
            case ID_NO_TIME:
                type = 2;
                break;
            case ID_LETTER:
                type = 0;
                break;
            case ID_PER_PHONE:
                type = 17;
                break;
            default:
                type = 5;
                break;
        }

        return type;
    }

    @Override
    public void onBackPressed() {
        // Back saves without forcing before the default back handling runs.
        saveVisit(false);
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance) {

        // Date and Changed are stored here but read back only in onRestoreInstanceState.
        savedInstance.putLong("Date", mDate.getTime());
        savedInstance.putBoolean("Changed", mbSomethingChanged);
        savedInstance.putParcelable("VisitInfo", mPersonInfo);
        savedInstance.putParcelable("Person", mPerson);
        savedInstance.putParcelable("ServiceSession", mSession);
        savedInstance.putBoolean("IsEditing", mIsEditing);
        savedInstance.putBoolean("HidePerson", mHidePersonInfo);
        savedInstance.putBoolean("IsFirstVisit", isFirstVisit);

        super.onSaveInstanceState(savedInstance);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstance) {
        // This runs after onCreate, so the restored date replaces the visit date onCreate took
        // from mPersonInfo.
        super.onRestoreInstanceState(savedInstance);
        if (savedInstance != null) {
            // mDate is reused; it is created here only when onCreate returned before setting it.
            if (mDate == null)
                mDate = new Date();
            mDate.setTime(savedInstance.getLong("Date"));
            mbSomethingChanged = savedInstance.getBoolean("Changed");
            mPersonInfo = savedInstance.getParcelable("VisitInfo");
            mPerson = savedInstance.getParcelable("Person");
            mSession = savedInstance.getParcelable("ServiceSession");
            mIsEditing = savedInstance.getBoolean("IsEditing");
            mHidePersonInfo = savedInstance.getBoolean("HidePerson");
            isFirstVisit = savedInstance.getBoolean("IsFirstVisit");
            // mbtnDate is null when onCreate stopped before looking up views.
            if (mbtnDate != null)
                setTimeButton();
        }
    }

    /**
     * Entry 0 is a placeholder, and entry k for k from 1 to 19 shows k*5, so position times 5 is
     * the age, from 5 to 95. An edit selects the stored age divided by 5, and a new visit the
     * person's age the same way, so age 17 selects position 3, labelled 15. Without a person,
     * position 5 (labelled 25) is selected.
     */
    private void setupAges() {

        ArrayList<String> arrItems = new ArrayList<String>();
        arrItems.add("\u2013\u2013");
        for (int i = 0; i <= 18; i++) {
            arrItems.add(String.valueOf(i * 5 + 5));
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, arrItems);
        spinnerAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spAge.setAdapter(spinnerAdapter);

        if (mIsEditing) {
            spAge.setSelection(mPersonInfo.getAge() / 5);
        } else if (mPerson != null) {
            spAge.setSelection(mPerson.getAge() / 5);
        } else {
            spAge.setSelection(5);
        }
    }

    /**
     * Entries are added in the order of the ID_ visit-type constants, because their values are
     * used as positions. The stored code selects the entry, and any code without a case selects
     * the first.
     */
    private void setupResults() {

        ArrayList<String> arrItems = new ArrayList<String>();
        arrItems.add(getString(R.string.strMeetVisit));
        arrItems.add(getString(R.string.strNotAtHome));
        arrItems.add(getString(R.string.strNotInterestedMore));
        arrItems.add(getString(R.string.strNoTime));
        arrItems.add(getString(R.string.strLeftLetter));
        arrItems.add(getString(R.string.strPerPhone));

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, arrItems);
        spinnerAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mspinnerResults.setAdapter(spinnerAdapter);

        switch (mPersonInfo.getVisitType()) {
            case 9:
                mspinnerResults.setSelection(ID_NOT_AT_HOME);
                break;

            case 3:
                mspinnerResults.setSelection(ID_NOT_INTERESTED);
                break;

            case 2:
                mspinnerResults.setSelection(ID_NO_TIME);
                break;

            case 0:
                mspinnerResults.setSelection(ID_LETTER);
                break;

            case 17:
                mspinnerResults.setSelection(ID_PER_PHONE);
                break;

            default:
                mspinnerResults.setSelection(ID_MEET_PERSON);
                break;
        }

        mspinnerResults
                .setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {
                        // Choosing not at home clears the RV and study boxes and sets the
                        // householder to unknown; choosing letter only sets unknown.
                        if (position == ID_NOT_AT_HOME) {
                            mchRV.setChecked(false);
                            mchStudy.setChecked(false);
                            rdHouseHolder.check(R.id.rdUnknown);
                        } else if (position == ID_LETTER) {
                            rdHouseHolder.check(R.id.rdUnknown);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
    }

    /**
     * Shows mDate as a long date and a short time in the default locale.
     */
    private void setTimeButton() {
        mbtnDate.setText(DateFormat.getDateInstance(DateFormat.LONG).format(mDate));
        mbtnTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(mDate));
    }

    /**
     * Maps the checked radio button to the stored householder code; unknown, or no selection,
     * gives 4.
     */
    private int getHouseHolder() {
        switch (rdHouseHolder.getCheckedRadioButtonId()) {
            case R.id.rdCouple:
                return 3;

            case R.id.rdMan:
                return 1;
            case R.id.rdChild:
                return 2;
            case R.id.rdWoman:
                return 0;
        }
        return 4;
    }

    /**
     * Inverse of getHouseHolder; code 4 and any other value without a case select the unknown
     * button.
     */
    private int getHouseHolderID(int type) {
        switch (type) {
            case 3:
                return R.id.rdCouple;
            case 1:
                return R.id.rdMan;
            case 2:
                return R.id.rdChild;
            case 0:
                return R.id.rdWoman;

            default:
                return R.id.rdUnknown;
        }
    }

    /**
     * Cached views of one scripture row, kept in the row's tag.
     */
    static class ItemViewHolder {
        TextView verse;
        TextView content;
        View btnEdit;
    }

    private class ScriptureAdapter extends ArrayAdapter<Scripture> {

        private final LayoutInflater mLayoutInflater;

        /**
         * Theme drop-down text color; it stays 0 when the attribute does not resolve to a color
         * value.
         */
        private int textColor = 0;

        public ScriptureAdapter(Activity context, int resource,
                                List<Scripture> objects) {
            super(context, resource, R.id.txtVerse, objects);

            TypedValue value = new TypedValue();
            // Only a value whose type lies in the color-int range is taken as the text color.
            context.getTheme().resolveAttribute(R.attr.MA_themeDropDownTextColor, value, true);
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                textColor = value.data;
            }

            mLayoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ItemViewHolder holder;
            // New rows get a holder and an edit click handler once; recycled rows reuse both.
            if (row == null) {
                row = mLayoutInflater.inflate(R.layout.scriture_list_item, null, true);
                holder = new ItemViewHolder();
                holder.verse = (TextView) row.findViewById(R.id.txtVerse);
                holder.content = (TextView) row.findViewById(R.id.txtContent);
                holder.btnEdit = row.findViewById(R.id.imageEdit);
                holder.btnEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read from the tag at click time because recycled rows
                        // are rebound to other positions.
                        final int nID = (Integer) v.getTag();
                        final Scripture record = getItem(nID);
                        showEditScrptureDlg(record.realmGet$verse(), record.realmGet$content(),
                                ScriptureAdapter.this, nID);
                    }
                });
                final View layoutContainer = row.findViewById(R.id.layoutContainer);
                FractionalTouchDelegate.setupDelegate(layoutContainer, holder.btnEdit, new RectF(0.80f, 0f, 1f, 0.8f));
                row.setTag(holder);
            } else {
                holder = (ItemViewHolder) row.getTag();
            }
            // Set on every bind so the edit handler sees this row's current position.
            holder.btnEdit.setTag(position);

            Scripture item = getItem(position);
            holder.verse.setTextColor(textColor);
            holder.content.setTextColor(textColor);
            holder.verse.setText(item.realmGet$verse());
            holder.content.setText(item.realmGet$content());
            holder.btnEdit.setVisibility(View.VISIBLE);
            return row;
        }
    }

    /**
     * Drag controller for the scripture list: drags start on touch down, remove is turned off so
     * rows can only be reordered, and the dragged image is a newly built row.
     */
    private class ScriptureController extends DragSortController {

        private final ScriptureAdapter mAdapter;
        final DragSortListView mDslv;

        public ScriptureController(DragSortListView dslv,
                                   ScriptureAdapter adapter) {
            super(dslv, R.id.text, DragSortController.ON_DOWN, 0);
            setRemoveEnabled(false);
            mDslv = dslv;
            mAdapter = adapter;
        }

        @Override
        public View onCreateFloatView(int position) {
            // A null convertView makes getView inflate a new row, so the floating copy is not a
            // row that is still in the list.
            return mAdapter.getView(position, null, mDslv);
        }

        /**
         * Nothing to release, since each float view is built fresh.
         */
        @Override
        public void onDestroyFloatView(View floatView) {
        }
    }


    /**
     * Geocodes the person's address in the background and writes the position into the person.
     * onPostExecute shows a toast on failure or rebuilds the options menu on success.
     */
    class GetAddressPositionTask extends AsyncTask<Void, Integer, Void> {

        private Person person;
        private boolean bAllOK;
        private Context context;

        public GetAddressPositionTask(Context context, Person person) {
            this.person = person;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Starts false so that any path without a position is reported as a failure.
            bAllOK = false;
            // The query is the address followed by a city and the second value from the
            // current-position lookup, where an empty person city is replaced by the lookup's
            // first value. Address Main St 5, an empty city and lookup (X, Y, Z) give "Main St 5 X
            // Y" with country Z. Without a lookup result, only address and city are used and the
            // country stays null.
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append(person.getAddress());
            strBuilder.append(" ");
            Triplet<String, String, String> cityCountry = PositionReceiver.getCityFromPosition(EditVisitDialog.this);
            String strCountry = null;
            if (cityCountry != null) {
                if (person.getCity().isEmpty()) {
                    strBuilder.append(cityCountry.getFirst());
                    strBuilder.append(" ");
                    strBuilder.append(cityCountry.getSecond());
                } else {
                    strBuilder.append(person.getCity());
                    strBuilder.append(" ");
                    strBuilder.append(cityCountry.getSecond());
                }
                strCountry = cityCountry.getThird();
            } else {
                strBuilder.append(person.getCity());
            }
            // A null position leaves the person unchanged and bAllOK false.
            LatLng pos = PositionReceiver.getLatLongFromAddress(strBuilder.toString(), context, strCountry);
            if (pos != null) {
                person.setPosition(pos);
                bAllOK = true;
            }

            return null;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Void result) {
            if (!bAllOK) {
                Toast.makeText(context, context.getString(R.string.strFindingPositionFailed), Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // Rebuilds the options menu after the position has been set; exceptions from
                    // this call are ignored.
                    supportInvalidateOptionsMenu();
                } catch (Exception e) {

                }
            }
        }
    }
}
