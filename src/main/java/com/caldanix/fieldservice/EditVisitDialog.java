/*
 * Runs an Android screen for entering or editing one visit to a person. It covers notes,
 * scriptures, publications, videos, the topic for next time, date and time, age, householder type,
 * the visit result and whether the visit counts as a study. onCreate loads a VisitInfo, a Person
 * and a ServiceSession from saved state or from the launching Intent, fills the form from them,
 * and wires buttons that open pickers and sub-dialogs. Those callbacks write back into the shared
 * fields mDate, medtPublication, medtMovies, mSession and mPerson. saveVisit is reached from the
 * save menu item, the Up arrow and the back key. It compares the form with the loaded VisitInfo,
 * copies the form into it and returns all three objects in the result Intent before finishing.
 */
package com.caldanix.fieldservice;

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
import android.util.Pair;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.view.MenuItemCompat;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.helpfunctions.ColorUtils;
import com.caldanix.fieldservice.helpfunctions.FractionalTouchDelegate;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.PerfToSD;
import com.caldanix.fieldservice.helpfunctions.PositionHelper;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.Person;
import com.caldanix.fieldservice.internal.Scripture;
import com.caldanix.fieldservice.internal.ServiceSession;
import com.caldanix.fieldservice.internal.VisitInfo;
import com.caldanix.fieldservice.ui.CommandListActionItem;
import com.caldanix.fieldservice.ui.CommandListAdaper;
import com.caldanix.fieldservice.ui.CommandListItem;
import com.caldanix.fieldservice.ui.MinistryAssistantActivity;
import com.caldanix.fieldservice.ui.SpinnerButton;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.parceler.Parcels;

/*
* EditVisitDialog
* handles editing visits of all kinds
* */
public class EditVisitDialog extends MinistryAssistantActivity {

    
    /**
     * The visit being edited. onCreate replaces null with a fresh VisitInfo before any field is
     * read, so later code such as saveVisit, setupResults and setupAges uses it without null
     * checks.
     */
    private VisitInfo mPersonInfo = null;
    /**
     * The person visited. It goes back to the caller in the result Intent, and the magazine
     * listener, the study fields and the geocoding task change it directly.
     */
    private Person mPerson;
    private EditText medtVisitInfo;
    private EditText medtScripture;
    private EditText medtPublication;
    private EditText medtMovies;
    private EditText medtNextTime;
    private EditText medtStudyPub;
    private EditText medtContinue;

    private Spinner spAge;
    private Spinner mspinnerResults;

    private Date mDate;
    private SpinnerButton mbtnDate;
    private SpinnerButton mbtnTime;
    private CheckBox mchRV;
    private CheckBox mchStudy;
    /**
     * Optional service session. The publication and video listeners add their session into it, and
     * saveVisit sets its date and return-visit count. Each use checks for null first.
     */
    private ServiceSession mSession;
    private TextView mtxtTimeForRV;
    /**
     * True when an existing visit is edited rather than a new one added. It decides whether age
     * and householder come from the visit or from the person, hides the return-visit checkbox, and
     * suppresses the "nothing changed" toast.
     */
    private boolean mIsEditing = false;
    /**
     * Set when the return-visit date changes through AddToCalendarDlg. saveVisit then treats the
     * visit as changed even if every field still matches the stored values. It is also kept across
     * re-creation through the "Changed" state key.
     */
    private boolean mbSomethingChanged;

    private boolean mbShowVideo;


    /**
     * When true, onCreate hides the age and householder controls and the results heading; the
     * values are still read and saved from the hidden widgets.
     */
    private boolean mHidePersonInfo = false;
    private boolean mTagPerson;
    private RadioGroup rdHouseHolder;
    /**
     * In-memory copy of the scripture list shown in the picker. Drops and deletes pass the same
     * positions to this list and to MinistryManager, so both must stay in the same order;
     * fillScriptureArray reloads it from MinistryManager.
     */
    private List<Scripture> mScrptureItems;

    /**
     * Request kinds for showDialogs. 0, 1, 2, 3, 8 and 9 are also the numbers given to the entries
     * of the add-publication menu, whose click handler dispatches on them.
     */
    final int ID_ADD_BOOK = 0;
    final int ID_ADD_BROSCHURE = 1;
    final int ID_ADD_MAGAZINE = 2;
    final int ID_ADD_OTHER = 3;
    final int ID_CHANGE_TIME = 4;
    final int ID_CHANGE_DATE = 6;
    final int ID_ADD_TO_CALENDAR = 5;
    final int ID_ADD_DVD = 8;
    final int ID_ADD_TRACT = 9;
    final int ID_SHOW_VIDEO = 10;

    /**
     * Positions of the entries in the results spinner, in the order setupResults adds them.
     * getVisitType and visitTypeChanged map them to stored visit type codes; for example, position
     * 1 maps to 9.
     */
    final int ID_MEET_PERSON=0;
    final int ID_NOT_AT_HOME=1;
    final int ID_NOT_INTERESTED=2;
    final int ID_NO_TIME=3;
    final int ID_LETTER=4;
    final int ID_PER_PHONE=5;

    /**
     * Hands the layout resource to the base activity; onCreate looks up views only after
     * super.onCreate has run.
     */
    public EditVisitDialog() {
        super(R.layout.edit_visit_dlg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        // Request code 5 is the one both return-visit date click handlers use when they start
        // AddToCalendarDlg.
        switch (requestCode) {
            case 5:
                if (resultCode == Activity.RESULT_OK) {
                    if (mPerson!=null) {
                        // The label is refreshed from mPerson, the same object handed to
                        // AddToCalendarDlg through its static field; nothing is read from the
                        // result Intent.
                        mtxtTimeForRV.setText(DateFormat.getDateInstance(DateFormat.LONG).format(mPerson.getTimeForRV())+", "+DateFormat.getTimeInstance(DateFormat.SHORT).format(mPerson.getTimeForRV()));
                    }
                    // Forces saveVisit to treat the visit as changed even when no text field
                    // differs from the stored visit.
                    mbSomethingChanged= true;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }////// FUNC: void onActivityResult(int requestCode, int resultCode, Intent data) ENDE ///////////////

    /**
     * Keeps the date part of mDate and replaces only hour and minute; seconds and milliseconds
     * stay. Example: 14 March 09:05:30 with 16:40 picked becomes 14 March 16:40:30, and both
     * buttons are relabelled.
     */
    private final TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
            Calendar c = GregorianCalendar.getInstance();
            c.setTime(mDate);
            c.set(Calendar.HOUR_OF_DAY, hourOfDay);
            c.set(Calendar.MINUTE, minute);
            mDate = c.getTime();
            setTimeButton();
        }
    };

    /**
     * Keeps the time of day and replaces year, month and day. Month is zero-based as in Calendar,
     * so 2 means March. Both buttons are relabelled afterwards.
     */
    private final DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
            Calendar c = GregorianCalendar.getInstance();
            c.setTime(mDate);
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, monthOfYear);
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            mDate = c.getTime();
            setTimeButton();
        }
    };

    /**
     * Appends the chosen publication to the field with a ", " separator. For example, "Book A"
     * followed by "Tract B" gives "Book A, Tract B". The dialog's session is merged into mSession
     * when one exists.
     */
    private final AddPublicationDlg.OnAddPublicationListener mAddPublicationListener = new AddPublicationDlg.OnAddPublicationListener() {

        @Override
        public void onAddPublication(String publication, ServiceSession session, int publicationType, String sTopic) {
            if (medtPublication.getText().length() > 0) {
                medtPublication.setText(medtPublication.getText().toString()
                        + ", " + publication);
            } else {
                medtPublication.setText(publication);
            }
            if (mSession != null) {
                mSession.add(session);
            }
        }
    };

    /**
     * Same joining as for publications but into the video field. The dialog's session is merged
     * only when session.isBeforeJan2016() returns false.
     */
    private final AddPublicationDlg.OnAddPublicationListener mAddVideoShowingsListener = new AddPublicationDlg.OnAddPublicationListener() {

        @Override
        public void onAddPublication(String publication, ServiceSession session, int publicationType, String sTopic) {
            if (medtMovies.getText().length() > 0) {
                medtMovies.setText(medtMovies.getText().toString()
                        + ", " + publication);
            } else {
                medtMovies.setText(publication);
            }
            if (mSession != null&&!session.isBeforeJan2016()) {
                mSession.add(session);
            }
        }
    };

    /**
     * Joins the magazine into the publication field like the other listeners, merges its session,
     * and also records the magazine's date on the person through addMagazine.
     */
    private final AddMagazineDlg.OnAddMagazineListener mAddMagazineListener = new AddMagazineDlg.OnAddMagazineListener() {

        @Override
        public void onAddMagazine(String magazine, Date date, ServiceSession session,
                                  int magazineType) {
            if (medtPublication.getText().length() > 0) {
                medtPublication.setText(medtPublication.getText().toString()
                        + ", " + magazine);
            } else {
                medtPublication.setText(magazine);
            }
            if (mSession != null) {
                mSession.add(session);
            }

            if (mPerson!=null) {
                mPerson.addMagazine(date);
            }
        }
    };

    /**
     * Opens the picker or add dialog for one request kind. The second AddPublicationDlg argument
     * differs per kind: book 0, brochure 1, other 5, DVD 4, tract 3 and video 6; the magazine
     * dialog gets 2. Results come back through the listener fields above, not through return
     * values.
     */
    protected void showDialogs(int kind) {
        switch (kind) {

            case ID_ADD_BOOK:
                (new AddPublicationDlg(this, 0, mAddPublicationListener, ID_ADD_BOOK))
                        .show();

                break;

            case ID_ADD_BROSCHURE:
                (new AddPublicationDlg(this, 1, mAddPublicationListener, ID_ADD_BROSCHURE))
                        .show();
                break;

            case ID_ADD_MAGAZINE:
                (new AddMagazineDlg(this, 2, mAddMagazineListener, ID_ADD_MAGAZINE)).show();

                break;

            case ID_ADD_OTHER:
                (new AddPublicationDlg(this, 5, mAddPublicationListener, ID_ADD_OTHER))
                        .show();

                break;

            case ID_CHANGE_TIME:
                // c is declared here and reassigned in the date case, because all cases of the
                // switch share one scope.
                Calendar c = Calendar.getInstance();
                c.setTime(mDate);
                // Use the visit's time as the default values for the picker
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);

                // Create a new instance of TimePickerDialog and show it
                TimePickerDialog dTmp = TimePickerDialog.newInstance(mTimeSetListener, hour, minute,
                        android.text.format.DateFormat.is24HourFormat(this));

                dTmp.show(getSupportFragmentManager(),"timepicker");

                break;

            case ID_CHANGE_DATE:
                c = Calendar.getInstance();
                c.setTime(mDate);
                // Use the visit's date as the default date in the picker
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);

                // Create a new instance of DatePickerDialog and show it
                final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(mDateSetListener, year, month, day, false, false);
                final SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                // The "checkFirstDayOfWeek" preference chooses Sunday when true and Monday when
                // false or unset.
                datePickerDialog.setFirstDayOfWeek(prefs.getBoolean("checkFirstDayOfWeek", false)?Calendar.SUNDAY:Calendar.MONDAY);

                // Years outside 1985 to 2100 cannot be picked.
                datePickerDialog.setYearRange(1985, 2100);
                datePickerDialog.show(getSupportFragmentManager(),"datepicker");

                break;

            case ID_ADD_DVD:
                (new AddPublicationDlg(this, 4, mAddPublicationListener, kind)).show();
                break;

            case ID_ADD_TRACT:
                (new AddPublicationDlg(this, 3, mAddPublicationListener, kind)).show();
                break;

            case ID_SHOW_VIDEO:
                (new AddPublicationDlg(this, 6, mAddVideoShowingsListener, kind)).show();
                break;

            default:
                break;
        }
    }


    /**
     * Builds the form. It first restores or reads the three model objects, then fills widgets from
     * them and wires every click and touch handler. It ends with the buttons, spinners and
     * householder selection. The order matters, because setupAges and setupResults read
     * mPersonInfo, which must already be non-null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // When the inherited mbRestart flag is set, setup stops right after super.onCreate, and
        // none of the view fields below are assigned.
        if (mbRestart) {
            return;
        }
        PerfToSD.start();

        // On a fresh instance mDate is null here and gets the current moment. A stored visit date
        // is copied into this same object further down.
        if (mDate == null) {
            mDate = new Date();

        }

        mbSomethingChanged = false;

        medtVisitInfo = (EditText) findViewById(R.id.edtVisitationInfo);
        medtScripture = (EditText) findViewById(R.id.edtScripture);
        medtPublication = (EditText) findViewById(R.id.edtPublication);
        medtMovies = (EditText) findViewById(R.id.edtMovies);
        medtNextTime = (EditText) findViewById(R.id.edtVisitNextTime);
        spAge = (Spinner) findViewById(R.id.spinAge);
        mspinnerResults = (Spinner) findViewById(R.id.spinnerResults);
        rdHouseHolder = (RadioGroup) findViewById(R.id.rgHouseHolder);
        mbtnDate = (SpinnerButton) findViewById(R.id.btnDate);

        mbtnTime = (SpinnerButton) findViewById(R.id.btnTime);
        mchRV = (CheckBox) findViewById(R.id.chReturnVisit);
        mchStudy = (CheckBox) findViewById(R.id.chStudy);
        final ImageButton btnShowScrptures = (ImageButton) findViewById(R.id.btnEditScriptures);
        final ImageButton btnShowPublications = (ImageButton) findViewById(R.id.btnEditPublications);
        final ImageButton btnShowVideo = (ImageButton) findViewById(R.id.btnRecentVideoshowings);
        medtStudyPub = (EditText) findViewById(R.id.edtStudyPublication);
        medtContinue = (EditText) findViewById(R.id.edtContinue);
        mtxtTimeForRV=(TextView) findViewById(R.id.textTimeForRV);
        
        ColorUtils.tintCompoundButton(this, (AppCompatRadioButton) findViewById(R.id.rbOwn));
        ColorUtils.tintCompoundButton(this, (AppCompatRadioButton) findViewById(R.id.rbTenant));
        ColorUtils.tintCompoundButton(this, (AppCompatRadioButton) findViewById(R.id.rbYoung));
        ColorUtils.tintCompoundButton(this, (AppCompatRadioButton) findViewById(R.id.rbOlder));
        ColorUtils.tintCompoundButton(this, (AppCompatRadioButton) findViewById(R.id.rbNoIdea));
        
        // Tapping the return-visit time label opens AddToCalendarDlg with "SetNewDate". The person
        // is passed by assigning the dialog's static field before starting it, and the answer
        // arrives in onActivityResult under code 5.
        mtxtTimeForRV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(EditVisitDialog.this, AddToCalendarDlg.class);

                AddToCalendarDlg.mPerson = mPerson;
                i.putExtra("SetNewDate", true);

                startActivityForResult(i, 5);
            }
        });

        // The repeat icon does exactly the same as tapping the time label.
        ImageButton btnRetVisitDateChange=(ImageButton) findViewById(R.id.imageRVRepeat);
        btnRetVisitDateChange.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(EditVisitDialog.this, AddToCalendarDlg.class);

                AddToCalendarDlg.mPerson = mPerson;
                i.putExtra("SetNewDate", true);

                startActivityForResult(i, 5);
            }
        });


        final Intent intent = getIntent();
        // Saved state wins over the Intent. On re-creation, TagPerson is neither restored nor
        // acted on, so geocoding runs at most once per launch. "Date" and "Changed" are restored
        // later by onRestoreInstanceState, not here.
        if (savedInstanceState != null) {
            mPersonInfo = Parcels.unwrap(savedInstanceState.getParcelable("VisitInfo"));
            mPerson = Parcels.unwrap(savedInstanceState.getParcelable("Person"));
            mSession = Parcels.unwrap(savedInstanceState.getParcelable("ServiceSession"));
            mIsEditing = savedInstanceState.getBoolean("IsEditing");
            mHidePersonInfo = savedInstanceState.getBoolean("HidePerson");
        } else if (savedInstanceState == null&&intent!=null) {

            // Each extra is read only if present, so an absent one keeps the field's default: null
            // objects and false flags.
            if(intent.hasExtra("VisitInfo")){
                mPersonInfo = Parcels.unwrap(intent.getParcelableExtra("VisitInfo"));
            }
            if(intent.hasExtra("Person")){
                mPerson = (Person) Parcels.unwrap(intent.getParcelableExtra("Person"));
            }
            if(intent.hasExtra("ServiceSession")){
                mSession = (ServiceSession) Parcels.unwrap(intent.getParcelableExtra("ServiceSession"));
            }
            if(intent.hasExtra("IsEditing")){
                mIsEditing = intent.getBooleanExtra("IsEditing", false);
            }
            if(intent.hasExtra("HidePerson")){
                mHidePersonInfo = intent.getBooleanExtra("HidePerson",false);
            }
            if(intent.hasExtra("TagPerson")){
                mTagPerson = intent.getBooleanExtra("TagPerson",false);
                // Starts geocoding the person's address in the background while onCreate
                // continues. The task writes the position into the same mPerson object that is
                // later returned.
                if (mTagPerson) {
                    (new GetAddressPositionTask(this,mPerson)).execute();
                }
            }
        }

        // All remaining setup runs only when HelpFunctions.restartIfNull returns false for
        // mPerson.
        if (!HelpFunctions.restartIfNull(mPerson, this)) {
            // A person who is not a Bible study gets the study section hidden. A study gets the
            // study publication and continuation fields prefilled when they are non-null.
            if(mPerson!=null&&!mPerson.isBibleStudy()){
                findViewById(R.id.layBibleStudy).setVisibility(View.GONE);
            }else if (mPerson!=null) {
                if(mPerson.getStudyPublication()!=null){
                    medtStudyPub.setText(mPerson.getStudyPublication());
                }
                if(mPerson.getContinueStudy()!=null){
                    medtContinue.setText(mPerson.getContinueStudy());
                }
            }
            if (mHidePersonInfo) {
                findViewById(R.id.txtGroupAltersstufe).setVisibility(View.GONE);
                findViewById(R.id.rgHouseHolder).setVisibility(View.GONE);
                findViewById(R.id.txtGroupResults).setVisibility(View.GONE);
                findViewById(R.id.spinAge).setVisibility(View.GONE);
            }

            // The stored return-visit time is shown only when editing an existing visit.
            if(mIsEditing&&mPerson!=null&& mPerson.getTimeForRV()!=null){
                mtxtTimeForRV.setText(DateFormat.getDateInstance(DateFormat.LONG).format(mPerson.getTimeForRV())+", "+DateFormat.getTimeInstance(DateFormat.SHORT).format(mPerson.getTimeForRV()));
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

            final SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(getBaseContext());

            // The "showVideo" preference decides whether the add-publication menu offers the DVD
            // entry.
            mbShowVideo = prefs.getBoolean("showVideo",false);

            // For a new visit to a person with earlier info entries, the return-visit box follows
            // the "checkAddReport" preference, which defaults to true. For a first visit it starts
            // unchecked. When editing, it is unchecked and hidden.
            if(mPerson!=null&&mPerson.getInfo().size()!=0&&!mIsEditing){
                boolean bCheckRetVisit=prefs.getBoolean("checkAddReport", true);
                mchRV.setChecked(bCheckRetVisit);
            }else{
                mchRV.setChecked(false);
                if(mIsEditing)
                    mchRV.setVisibility(View.GONE);
            }

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.txtInfosOfVisit);

            // From here on mPersonInfo is never null.
            if (mPersonInfo == null) {
                mPersonInfo = new VisitInfo();
            }
            final boolean bAutoCountStudies= prefs.getBoolean("checkAutoCountStudies", true);
            final boolean bCountVisitedStudies=prefs.getBoolean("checkCountVisitedStudies", true);


            // The study checkbox is hidden and unchecked unless the person is a study or the visit
            // already counts as one, and both auto-count preferences are on. When it is shown, a
            // new visit starts checked and an edited visit shows its stored flag.
            if((!mPerson.isBibleStudy()&&!mPersonInfo.isCountStudy())||!bAutoCountStudies||!bCountVisitedStudies){
                mchStudy.setVisibility(View.GONE);
                mchStudy.setChecked(false);
            }else{
                mchStudy.setChecked(mIsEditing?mPersonInfo.isCountStudy():true);
            }


            if (mPersonInfo.getInfo() != null) {
                medtVisitInfo.setText(mPersonInfo.getInfo());
            }

            if (mPersonInfo.getScriptures() != null) {
                medtScripture.setText(mPersonInfo.getScriptures());
            }

            if (mPersonInfo.getPublications() != null) {
                medtPublication.setText(mPersonInfo.getPublications());
            }

            if (mPersonInfo.getMovies() != null) {
                medtMovies.setText(mPersonInfo.getMovies());
            }

            if (mPersonInfo.getNextTime() != null) {
                medtNextTime.setText(mPersonInfo.getNextTime());
            }

            // A stored visit date overrides the current time set earlier; the value is copied into
            // the existing mDate instance.
            if (mPersonInfo.getVisitDate() != null) {
                mDate.setTime(mPersonInfo.getVisitDate().getTime());
            }


            // let the text field scroll itself until its content reaches an end
            medtVisitInfo.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (v.getId()) {
                        case R.id.edtVisitationInfo:
                            EditText mEdt = (EditText) v;

                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                case MotionEvent.ACTION_UP:
                                    v.getParent().requestDisallowInterceptTouchEvent(false);
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    if (event.getHistorySize() > 0) {
                                        // The newest historical sample compared with the current Y
                                        // gives the drag direction: lastY below the current Y
                                        // means the finger moves down, so the text would scroll
                                        // toward its top.
                                        float lastY = event.getHistoricalY(event.getHistorySize()-1);


                                        int ScrollAmount = mEdt.getScrollY();

                                        // searchEnd is the bottom of the visible area in text
                                        // coordinates. actualBottom is how far the last visible
                                        // line, plus the paddings, extends past it. Example:
                                        // scroll 200 and height 300 give searchEnd 500; a line
                                        // bottom of 480 with 16 of padding gives -4, so the end of
                                        // the text is on screen.
                                        int searchEnd = ScrollAmount + mEdt.getHeight();
                                        Layout mL=mEdt.getLayout();
                                        int TopPoint = mL.getLineForVertical(searchEnd);
                                        int BottomPoint=mL.getLineBottom(TopPoint);
                                        int actualBottom=mL.getBottomPadding()+BottomPoint+mEdt.getPaddingBottom()+
                                                mEdt.getPaddingTop()-searchEnd;

                                        // Dragging down while already at the top, or dragging up
                                        // when all text fits or the end is visible, hands the
                                        // gesture back to the scrolling parent.
                                        if (lastY<event.getY()&&ScrollAmount==0) {
                                            v.getParent().requestDisallowInterceptTouchEvent(false);
                                        } else if (lastY>event.getY()&&( (ScrollAmount==0&&TopPoint == mL.getLineCount() - 1)||(actualBottom<=0))) {
                                            v.getParent().requestDisallowInterceptTouchEvent(false);
                                        }
                                    }
                            }
                        default:
                            break;
                    }
                    return false;
                }

            });

            // Same hand-over scrolling as the notes field, applied to the field for next time.
            medtNextTime.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (v.getId()) {
                        case R.id.edtVisitNextTime:
                            EditText mEdt = (EditText) v;

                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                case MotionEvent.ACTION_UP:
                                    v.getParent().requestDisallowInterceptTouchEvent(false);
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    if (event.getHistorySize() > 0) {
                                        float lastY = event.getHistoricalY(event.getHistorySize()-1);


                                        int ScrollAmount = mEdt.getScrollY();

                                        int searchEnd = ScrollAmount + mEdt.getHeight();
                                        Layout mL=mEdt.getLayout();
                                        int TopPoint = mL.getLineForVertical(searchEnd);
                                        int BottomPoint=mL.getLineBottom(TopPoint);
                                        int actualBottom=mL.getBottomPadding()+BottomPoint+mEdt.getPaddingBottom()+
                                                mEdt.getPaddingTop()-searchEnd;

                                        if (lastY<event.getY()&&ScrollAmount==0) {
                                            v.getParent().requestDisallowInterceptTouchEvent(false);
                                        } else if (lastY>event.getY()&&( (ScrollAmount==0&&TopPoint == mL.getLineCount() - 1)||(actualBottom<=0))) {
                                            v.getParent().requestDisallowInterceptTouchEvent(false);
                                        }
                                    }
                            }
                        default:
                            break;
                    }
                    return false;
                }

            });

            // Opens the scripture picker. The list is rebuilt from MinistryManager on each
            // opening; tapping a row appends it to the scripture field; long press deletes; the
            // handle reorders; the edit button and the add row open showEditScrptureDlg.
            btnShowScrptures.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    LayoutInflater inflater = getLayoutInflater();
                    final View dialogLayout = inflater.inflate(R.layout.scriptures_list, null);



                    final DragSortListView lstScriptures = (DragSortListView) dialogLayout.findViewById(R.id.mDargSortScriptures);
                    mScrptureItems=new ArrayList<Scripture>();
                    fillScriptureArray();

                    final AlertDialog.Builder builder = new AlertDialog.Builder(EditVisitDialog.this);
                    builder.setTitle(getString(R.string.txtScriptures));

                    // mbIsLightTheme comes from the base activity; on a dark theme the list's
                    // cache color hint is cleared instead.
                    if (mbIsLightTheme) {
                        builder.setInverseBackgroundForced(true);
                    } else {
                        lstScriptures.setCacheColorHint(0);
                    }


                    // The dialog is created before the handlers so the item click can dismiss it;
                    // its content view is attached just before show.
                    final AlertDialog dlg=builder.create();

                    final TextView addText=(TextView) dialogLayout.findViewById(R.id.txtAddRef);
                    addText.setText("＋ "+getString(R.string.txtAdd));
                    addText.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Adding passes an empty verse and position 0. With an empty sVerse
                            // nothing is removed before the new entry is stored.
                            showEditScrptureDlg("", "", (BaseAdapter )lstScriptures.getInputAdapter(), 0);
                        }
                    });

                    final ScriptureAdapter adapter = new ScriptureAdapter (EditVisitDialog.this, R.layout.dslv_item_scr, mScrptureItems);
                    lstScriptures.setAdapter(adapter);




                    lstScriptures.setPadding(5, 0,0, 0);
                    // Reorders the local list and the stored list with the same indices, so
                    // positions keep matching. Dropping an item onto its own place changes
                    // nothing.
                    lstScriptures.setDropListener(new DragSortListView.DropListener() {
                        @Override
                        public void drop(int from, int to) {
                            if(from!=to){
                                Scripture item=mScrptureItems.remove(from);
                                mScrptureItems.add(to, item);
                                MinistryManager.getInstance(realm).moveScripture(from, to);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });

                    // Dragging starts only from the row's handle, and the same controller gets the
                    // list's touch events. Swipe removal is off; deleting goes through the
                    // long-press menu.
                    DragSortController controller = new ScriptureController(lstScriptures, adapter);
                    controller.setDragHandleId(R.id.drag_handle);
                    lstScriptures.setFloatViewManager(controller);
                    lstScriptures.setOnTouchListener(controller);

                    // Long press offers a single Delete entry. The position captured at long press
                    // is removed from both the local and the stored list, and the list is
                    // refreshed.
                    lstScriptures.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                                       final int position, long id) {
                            String[] items={getString(R.string.txtDelete)};
                            AlertDialog.Builder dlg=new AlertDialog.Builder(EditVisitDialog.this);
                            dlg.setTitle(getString(R.string.txtDelete));
                            dlg.setItems(items,new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mScrptureItems.remove(position);
                                    MinistryManager.getInstance(realm).removeScripture(EditVisitDialog.this, position);
                                    ((ArrayAdapter<?>)lstScriptures.getInputAdapter()).notifyDataSetChanged();
                                }
                            });
                            dlg.create().show();
                            return true;

                        }
                    });

                    // Appends the picked verse, followed by its content in quotes when the content
                    // is non-empty, to the scripture field, using "; " after any existing text.
                    // Example: "John 3:16" plus a verse "Ps 83:18" with empty content gives "John
                    // 3:16; Ps 83:18".
                    lstScriptures.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            StringBuilder value = new StringBuilder();
                            if (medtScripture.getText().length() > 0) {
                                value.append(medtScripture.getText());
                                value.append("; ");
                                value.append(mScrptureItems.get(position).realmGet$verse());
                                if(mScrptureItems.get(position).realmGet$content().length()>0){
                                    value.append(" \"").append(mScrptureItems.get(position).realmGet$content()).append("\"");
                                }

                                medtScripture.setText(value.toString());
                            } else {
                                value.append(mScrptureItems.get(position).realmGet$verse());
                                if(mScrptureItems.get(position).realmGet$content().length()>0){
                                    value.append(" \"").append(mScrptureItems.get(position).realmGet$content()).append("\"");
                                }
                                medtScripture.setText(value.toString());
                            }

                            // Exceptions from dismissing are caught and ignored.
                            try {
                                dlg.dismiss();
                            } catch (Exception e) {
                            }
                        }
                    });


                    dlg.setView(dialogLayout);
                    dlg.show();
                }
            });

            btnShowPublications.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Builds the add-publication menu. The third constructor arguments (0, 1, 2,
                    // 9, 8, 3) are the same numbers as the ID_ constants the click handler
                    // dispatches to, and the handler switches on the row id rather than the
                    // position.
                    final ListView lst = new ListView(EditVisitDialog.this);
                    ArrayList<CommandListItem> items = new ArrayList<CommandListItem>();
                    items.add(new CommandListActionItem(getString(R.string.txtAddBook),
                            R.drawable.icon_dark_40_book, 0));
                    items.add(new CommandListActionItem(getString(R.string.txtAddBrochure),
                            R.drawable.icon_dark_40_broschure, 1));
                    items.add(new CommandListActionItem(getString(R.string.txtStudyJW),
                            R.drawable.icon_dark_40_magazine, 2));
                    items.add(new CommandListActionItem(getString(R.string.txtAddTract),
                            R.drawable.icon_40_tract, 9));
                    if (mbShowVideo)
                        items.add(new CommandListActionItem(getString(R.string.addDVD),
                                R.drawable.icon_dark_40_dvd, 8));

                    items.add(new CommandListActionItem(getString(R.string.txtAddSonstiges),
                            R.drawable.icon_dark_40_plus, 3));

                    final AlertDialog.Builder alert = new AlertDialog.Builder(EditVisitDialog.this);

                    alert.setTitle(getString(R.string.txtAddPublications));

                    if (mbIsLightTheme) {
                        alert.setInverseBackgroundForced(true);
                    } else {
                        lst.setCacheColorHint(0);
                    }

                    lst.setAdapter(new CommandListAdaper(EditVisitDialog.this, items));

                    final AlertDialog dlg = alert.create();
                    lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                                long id) {
                            try {
                                // The menu closes before the chosen add dialog opens.
                                dlg.dismiss();
                            } catch (Exception e) {

                            }
                            switch ((int) id) {
                                case 0:
                                    showDialogs(ID_ADD_BOOK);
                                    break;

                                case 1:
                                    showDialogs(ID_ADD_BROSCHURE);
                                    break;

                                case 2:
                                    showDialogs(ID_ADD_MAGAZINE);
                                    break;

                                case 3:
                                    showDialogs(ID_ADD_OTHER);
                                    break;

                                case 8:
                                    showDialogs(ID_ADD_DVD);
                                    break;

                                case 9:
                                    showDialogs(ID_ADD_TRACT);
                                    break;
                            }

                        }
                    });
                    dlg.setView(lst);
                    dlg.show();
                }
            });


            // The video button goes straight to the video dialog without the menu.
            btnShowVideo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showDialogs(ID_SHOW_VIDEO);
                }
            });
            // Final setup. The householder starts at rbOwn and is then replaced by the person's
            // type for a new visit or by the visit's type when editing.
            setTimeButton();
            setupAges();
            setupResults();
            rdHouseHolder.check(R.id.rbOwn);
            if(mPerson!=null&&!mIsEditing)
                rdHouseHolder.check(getHouseHolderID(mPerson.getType()));
            else if(mPersonInfo!=null&&mIsEditing){
                rdHouseHolder.check(getHouseHolderID(mPersonInfo.getType()));
            }
        }
    }

    /**
     * Clears the list and copies MinistryManager's scriptures in their stored order. The list
     * object stays the same, so an adapter holding it shows the new contents after
     * notifyDataSetChanged.
     */
    public void fillScriptureArray() {
        mScrptureItems.clear();
        for (Scripture scr : MinistryManager.getInstance(realm).getScriptures()) {
            mScrptureItems.add(scr);
        }
    }

    /**
     * Edits a scripture entry. On OK, the old verse is removed when sVerse is non-empty, then a
     * non-blank new verse is stored at position i with the sort choice. The list is reloaded and
     * the sort preference saved. Blanking the verse of an existing entry therefore deletes it; a
     * blank add stores nothing.
     */
    public void showEditScrptureDlg(String sVerse,String sContent, BaseAdapter adapter, final int i) {

        final Dialog dlg = new Dialog(this);
        dlg.setContentView(R.layout.dlg_scripture);
        dlg.setTitle(getString(R.string.txtChangeScriptureRef));
        final EditText verse = (EditText) dlg.findViewById(R.id.edtScriptureRef);
        verse.setText(sVerse);
        final EditText content= (EditText) dlg.findViewById(R.id.edtScriptureContent);
        content.setText(sContent);
        final CheckBox chSort = (CheckBox)dlg.findViewById(R.id.chSortScRef);
        final SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(this);
        // The sort checkbox starts from the "SortScriptures" preference, which defaults to false,
        // and its state is written back on OK.
        chSort.setChecked(prefs.getBoolean("SortScriptures", false));
        Button btnOK = (Button) dlg.findViewById(R.id.btnOKEdtText);
        Button btnCancel = (Button) dlg.findViewById(R.id.btnCancel);
        final BaseAdapter adpter = adapter;
        final int pos = i;

        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(!sVerse.isEmpty())
                    MinistryManager.getInstance(realm).removeScripture(sVerse);
                if (verse.getText().toString().trim().length() > 0) {

                    MinistryManager.getInstance(realm).addScriptureIfNew(EditVisitDialog.this, verse.getText().toString().trim(), content.getText().toString().trim(), pos,chSort.isChecked());

                }
                fillScriptureArray();
                prefs.edit().putBoolean("SortScriptures", chSort.isChecked()).commit();
                adpter.notifyDataSetChanged();

                try {
                    dlg.dismiss();
                } catch (Exception e) {

                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        dlg.show();

    }

    /**
     * Adds a single save item with id 0, always shown in the action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        MenuItem addPerson = menu.add(0, 0, 0, R.string.txtSave);
        addPerson.setIcon(R.drawable.icon_v);

        MenuItemCompat.setShowAsAction(addPerson, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        return (super.onCreateOptionsMenu(menu));
    }


    /**
     * Save calls saveVisit(true), so a result is always returned. Up calls saveVisit(false), which
     * finishes without a result when nothing changed. Both then fall through to the superclass
     * handler.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                saveVisit(true);
                break;
            case android.R.id.home:
                saveVisit(false);
                break;

        }

        return (super.onOptionsItemSelected(item));
    }

    /**
     * Decides whether the visit changed, then either finishes quietly or copies the form into
     * mPersonInfo and returns a result. bShowTost true, from the save button, always saves. False,
     * from Up or back, saves only when something differs; otherwise new visits show a "nothing
     * changed" toast before the screen finishes.
     */
    private void saveVisit(boolean bShowTost) {
        boolean bChanged = mbSomethingChanged;
        // A change is any text field differing from the stored text. It is also a change when a
        // study field differs for a study person, or the householder differs from the person's
        // type (new visit) or the visit's type (editing). When editing, the age counts too. So
        // does a differing visit date when both dates exist, a differing study flag while the
        // notes are non-empty, or a different visit type.
        if(mbSomethingChanged||!HelpFunctions.isEqualStrings(medtVisitInfo.getText().toString(), mPersonInfo.getInfo())
                ||!mbSomethingChanged&&!HelpFunctions.isEqualStrings(medtScripture.getText().toString(), mPersonInfo.getScriptures())
                ||!mbSomethingChanged&&!HelpFunctions.isEqualStrings(medtPublication.getText().toString(), mPersonInfo.getPublications())
                ||!mbSomethingChanged&&!HelpFunctions.isEqualStrings(medtMovies.getText().toString(), mPersonInfo.getMovies())
                ||!mbSomethingChanged&&!HelpFunctions.isEqualStrings(medtNextTime.getText().toString(), mPersonInfo.getNextTime())
                ||!mbSomethingChanged&&mPerson!=null&&mPerson.isBibleStudy()&&!HelpFunctions.isEqualStrings(medtStudyPub.getText().toString(), mPerson.getStudyPublication())
                ||!mbSomethingChanged&&mPerson!=null&&mPerson.isBibleStudy()&&!HelpFunctions.isEqualStrings(medtContinue.getText().toString(),mPerson.getContinueStudy())
                ||!mbSomethingChanged&&mPerson!=null&&!mIsEditing&&mPerson.getType()!=getHouseHolder()
                ||!mbSomethingChanged&&mIsEditing&&mPersonInfo.getType()!=getHouseHolder()
                ||!mbSomethingChanged&&mIsEditing&&mPersonInfo.getAge()!=(spAge.getSelectedItemPosition() * 5) + 10
                ||!mbSomethingChanged&&mPersonInfo.getVisitDate()!=null&&mDate!=null&&mPersonInfo.getVisitDate().compareTo(mDate)!=0
                ||!mbSomethingChanged&&mPersonInfo.isCountStudy()!=mchStudy.isChecked()&&medtVisitInfo.getText().toString().length()>0
                ||!mbSomethingChanged&&visitTypeChanged())
            bChanged=true;

        if (!bChanged&&!bShowTost) {
            if(!mIsEditing)
                Toast.makeText(EditVisitDialog.this, getString(R.string.txtNothingChanged), Toast.LENGTH_LONG).show();
            finish();
            return;
        } else {

                // Every field is copied, changed or not. The age comes from the spinner position p
                // as 5p + 10, so position 3 stores 25.
                mPersonInfo.setInfo(medtVisitInfo.getText().toString());
                mPersonInfo.setScriptures(medtScripture.getText().toString());
                mPersonInfo.setPublications(medtPublication.getText().toString());
                mPersonInfo.setMovies(medtMovies.getText().toString());
                mPersonInfo.setNextTime(medtNextTime.getText().toString());
                mPersonInfo.setVisitDate(mDate);
                mPersonInfo.setAge((spAge.getSelectedItemPosition() * 5) + 10);
                mPersonInfo.setType(getHouseHolder());
                mPersonInfo.setVisitType(getVisitType());
                mPersonInfo.setCountStudy(mchStudy.isChecked());

                if(mPerson!=null&&mPerson.isBibleStudy()){
                    mPerson.setStudyPublication(medtStudyPub.getText().toString());
                    mPerson.setContinueStudy(medtContinue.getText().toString());
                }

                // A checked return-visit box sets the session's return-visit count to 1. An
                // unchecked box leaves the count as it was.
                if (mchRV.isChecked()&&mSession!=null) {
                    mSession.setRetVisits(1);
                }

                if (mSession!=null) {
                    mSession.setDate(mDate);
                }
                // The result uses the same keys onCreate reads, so the caller can pass this
                // Intent's extras back into a new instance.
                Intent i = new Intent();
                i.putExtra("Person", Parcels.wrap(mPerson));
                i.putExtra("VisitInfo", Parcels.wrap(mPersonInfo));
                i.putExtra("IsEditing", mIsEditing);
                i.putExtra("ServiceSession",Parcels.wrap(mSession));
                setResult(RESULT_OK, i);

        }
        finish();
    }

    /**
     * Compares the spinner position with the stored type code, using the same mapping as
     * getVisitType. A stored code outside the six known ones, for example 7, is shown at position
     * 0 by setupResults, and then 7 is not 5, so such a visit always counts as changed.
     */
    private boolean visitTypeChanged(){
        if((mspinnerResults.getSelectedItemPosition()==0&&mPersonInfo.getVisitType()!=5)
                || (mspinnerResults.getSelectedItemPosition()==1&&mPersonInfo.getVisitType()!=9)
                || (mspinnerResults.getSelectedItemPosition()==2&&mPersonInfo.getVisitType()!=3)
                || (mspinnerResults.getSelectedItemPosition()==3&&mPersonInfo.getVisitType()!=2)
                || (mspinnerResults.getSelectedItemPosition()==4&&mPersonInfo.getVisitType()!=0)
                || (mspinnerResults.getSelectedItemPosition()==5&&mPersonInfo.getVisitType()!=17)){
            return true;
        }
        return false;
    }

    /**
     * Maps a spinner position to the stored visit type code; this is the reverse of the switch in
     * setupResults. An unexpected position falls back to 5, the same code as meeting the person.
     */
    private int getVisitType(){
        switch(mspinnerResults.getSelectedItemPosition()){
            case ID_MEET_PERSON:
                return 5;
            case ID_NOT_AT_HOME:
                return 9;
            case ID_NOT_INTERESTED:
                return 3;
            case ID_NO_TIME:
                return 2;
            case ID_LETTER:
                return 0;
            case ID_PER_PHONE:
                return 17;
                default:
                    return 5;
        }
    }

    /**
     * saveVisit always finishes the activity first, either with or without a result. The
     * superclass back handling then runs.
     */
    @Override
    public void onBackPressed() {
        saveVisit(false);
        super.onBackPressed();
    }

    /**
     * The date is stored as milliseconds. The model objects are wrapped with Parcels under the
     * same keys onCreate and onRestoreInstanceState read.
     */
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        outstate.putLong("Date", mDate.getTime());
        outstate.putBoolean("Changed", mbSomethingChanged);
        outstate.putParcelable("VisitInfo", Parcels.wrap(mPersonInfo));
        outstate.putParcelable("Person",Parcels.wrap(mPerson));
        outstate.putParcelable("ServiceSession", Parcels.wrap(mSession));
        outstate.putBoolean("IsEditing", mIsEditing);
        outstate.putBoolean("HidePerson",mHidePersonInfo);
        super.onSaveInstanceState(outstate);
    }

    /**
     * This runs after onCreate, so these values overwrite the ones onCreate loaded. Date and
     * Changed are restored only here. mDate is updated in place.
     */
    @Override
    public void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
        if (outState != null) {

            if (mDate == null) {
                mDate = new Date();

            }

            mDate.setTime(outState.getLong("Date"));
            mbSomethingChanged = outState.getBoolean("Changed");
            mPersonInfo = Parcels.unwrap(outState.getParcelable("VisitInfo"));
            mPerson = Parcels.unwrap(outState.getParcelable("Person"));
            mSession = Parcels.unwrap(outState.getParcelable("ServiceSession"));
            mIsEditing = outState.getBoolean("IsEditing");
            mHidePersonInfo = outState.getBoolean("HidePerson");
            // mbtnDate is still null when onCreate returned early, so the buttons are relabelled
            // only when the views were looked up.
            if (mbtnDate != null)
                setTimeButton();
        }
    }


    /**
     * Offers ages 10 to 95 in steps of 5, 18 entries, so the entry at position p is 5p + 10 and
     * saveVisit inverts the same formula. Integer division rounds ages between steps down: 37
     * gives position 5, which shows 35.
     */
    private void setupAges() {
        List<Integer> ages = new ArrayList<Integer>();
        for (int i = 1; i < 19; i++) {
            ages.add((i * 5) + 5);
        }
        ArrayAdapter<Integer> dataAdapter = new ArrayAdapter<Integer>(this,
                android.R.layout.simple_spinner_item, ages);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spAge.setAdapter(dataAdapter);
        // When not editing and a person is present, that person's age decides the selection.
        // Without a person, position 3 (age 25) is preselected.
        if (mIsEditing) {
            spAge.setSelection((mPersonInfo.getAge() - 10) / 5);
        } else if(mPerson!=null)
            spAge.setSelection((mPerson.getAge() - 10) / 5);
        else
            spAge.setSelection(3);

    }

    /**
     * The entries must stay in the order of the ID_ result constants, because the selection is
     * mapped through them. The stored visit type picks the starting entry, and any code not listed
     * selects meeting the person.
     */
    private void setupResults() {
        List<String> results = new ArrayList<String>();
        results.add(getString(R.string.txtResultPerson));
        results.add(getString(R.string.txtNobodyHome));
        results.add(getString(R.string.txtNotInterested));
        results.add(getString(R.string.txtNoTime));
        results.add(getString(R.string.txtInscription));
        results.add(getString(R.string.txtFromPhone));

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, results);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mspinnerResults.setAdapter(dataAdapter);


        switch (mPersonInfo.getVisitType()){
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

        // Choosing not at home clears the return-visit and study boxes and sets the householder to
        // unknown. Choosing the letter entry only sets the householder to unknown. The other
        // entries change nothing.
        mspinnerResults.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i==ID_NOT_AT_HOME){
                    mchRV.setChecked(false);
                    mchStudy.setChecked(false);
                    rdHouseHolder.check(R.id.rbNoIdea);
                }else if (i==ID_LETTER){
                    rdHouseHolder.check(R.id.rbNoIdea);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    /**
     * Shows mDate as a long date and a short time in the default locale; every change to mDate is
     * followed by this call.
     */
    private void setTimeButton() {

        mbtnDate.setText(DateFormat.getDateInstance(DateFormat.LONG).format(mDate));
        mbtnTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(mDate));

    }

    /**
     * Maps the checked householder button to a stored type code. rbNoIdea, or no checked button,
     * gives 4.
     */
    private int getHouseHolder() {
        switch (rdHouseHolder.getCheckedRadioButtonId()) {
            case R.id.rbOwn:
                return 1;

            case R.id.rbTenant:
                return 0;

            case R.id.rbYoung:
                return 2;

            case R.id.rbOlder:
                return 3;

            default:
                return 4;
        }
    }

    /**
     * The reverse of getHouseHolder. 4, or any code not listed, selects rbNoIdea.
     */
    private int getHouseHolderID(int type){
        switch(type){
            case 1:
                return R.id.rbOwn;

            case 2:
                return R.id.rbYoung;

            case 3:
                return R.id.rbOlder;

            case 0:
                return R.id.rbTenant;

            default:
                return R.id.rbNoIdea;

        }
    }

    /**
     * Geocodes the person's address off the main thread. doInBackground builds a query string and,
     * on success, stores the position on the person and sets bAllOK. onPostExecute reads bAllOK on
     * the UI thread to toast a failure or refresh the options menu.
     */
    class GetAddressPositionTask extends AsyncTask<Void,Integer,Void>
    {
        private Person person;
        private Context context;
        private boolean bAllOK;

        public GetAddressPositionTask(Context context, Person person)
        {
            this.person=person;
            this.context=context;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A failed lookup only shows a toast. A successful one invalidates the options menu
            // and ignores any exception from doing so.
            if(!bAllOK)
                Toast.makeText(context,context.getString(R.string.txtAddressNotFound),Toast.LENGTH_SHORT).show();
            else
            {
                try {
                    supportInvalidateOptionsMenu();
                }catch(Exception e){

                }
            }
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            bAllOK=false;
            StringBuilder address=new StringBuilder();
            // The query is the address followed by either curPos.first or the person's own city
            // when that is non-empty, then curPos.second. When no pair comes back, only address
            // and city are used.
            address.append(person.getAddress()).append(" ");

            Pair<String,String> curPos=PositionHelper.getCityFromPosition(EditVisitDialog.this);
            if(curPos!=null){
                if(person.getCity().isEmpty()) {
                    address.append(curPos.first).append(" ").append(curPos.second);
                }else{
                    address.append(person.getCity()).append(" ").append(curPos.second);
                }
            }else{
                address.append(person.getCity());
            }

            LatLng pos=PositionHelper.getLatLongFromAddress(address.toString(), context);
            if (pos!=null){
                person.setPosition(pos);
                bAllOK=true;
            }
            return null;
        }
    }


    /**
     * Caches a row's views, so recycled rows skip findViewById.
     */
    static class ItemViewHolder {
        TextView verse;
        TextView content;
        View btnEdit;

    }

    /**
     * Row adapter for the scripture picker. The theme's colorMainText is resolved once in the
     * constructor, and if it is not a color value textColor stays 0. Each row shows verse and
     * content and has an edit button that opens showEditScrptureDlg for that row.
     */
    private class ScriptureAdapter extends ArrayAdapter<Scripture> {

        private final LayoutInflater mLayoutInflater;
        private int textColor ;

        public ScriptureAdapter(Activity context, int resource, List<Scripture> items) {
            super(context, resource, R.id.txtScr, items);
            textColor=0;

            TypedValue tv = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.colorMainText, tv, true);
            if(tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT)
                textColor = tv.data;

            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int mPosition, View mView, ViewGroup mParent) {


            final ItemViewHolder holder;

            if (mView == null) {

                mView = mLayoutInflater.inflate(R.layout.scriptures_list_item, null,true);

                holder=new ItemViewHolder();

                holder.verse = (TextView) mView.findViewById(R.id.txtScr);
                holder.content = (TextView) mView.findViewById(R.id.txtContent);

                holder.btnEdit=mView.findViewById(R.id.btnEditSctipture);
                holder.btnEdit.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The position comes from the button's tag, which getView resets on every
                        // bind. A recycled row keeps the listener from its first inflation, so the
                        // tag is what identifies the current item.
                        final int pos=(int)v.getTag();
                        final Scripture temp=getItem(pos);
                        showEditScrptureDlg(temp.realmGet$verse(), temp.realmGet$content(), ScriptureAdapter.this, pos);
                    }
                });
                // Registers the edit button with FractionalTouchDelegate on the title row, using
                // the fractional rectangle from (0.8, 0.0) to (1.0, 0.8).
                FractionalTouchDelegate.setupDelegate(mView.findViewById(R.id.linTitle), holder.btnEdit, new RectF(0.8f, 0.0f, 1.0f, 0.8f));
                mView.setTag(holder);
            }
            else
            {
                holder=(ItemViewHolder) mView.getTag();
            }

            holder.btnEdit.setTag(mPosition);

            final Scripture item=getItem(mPosition);


            holder.verse.setTextColor(textColor);
            holder.content.setTextColor(textColor);
            holder.verse.setText(item.realmGet$verse());
            holder.content.setText(item.realmGet$content());


            holder.btnEdit.setVisibility(View.VISIBLE);


            return mView;
        }

        /**
         * All rows share one layout, so any recycled view can be reused for any position.
         */
        @Override
        public int getViewTypeCount() {
            return 1;
        }
    }

    /**
     * Drag controller for the scripture list. Removal is disabled, and the floating view while
     * dragging is a fresh row built by the adapter, passing null as the recycled view, so no
     * on-screen row is reused. Nothing needs releasing when the float view ends.
     */
    private class ScriptureController extends DragSortController {

        final DragSortListView mDslv;
        private final ScriptureAdapter mAdapter;

        public ScriptureController(DragSortListView dslv,ScriptureAdapter adapter) {
            // The handle id given here is replaced by setDragHandleId on the handle view after
            // construction.
            super(dslv, androidx.core.R.id.text, 0, 0);
            setRemoveEnabled(false);

            mDslv=dslv;
            mAdapter=adapter;

        }
        @Override
        public View onCreateFloatView(int position) {
            return mAdapter.getView(position, null, mDslv);
        }

        @Override
        public void onDestroyFloatView(View floatView) {
            //do nothing
        }

    }
}
