/*
 * Shows one month of the service report: hours against goals, counts, optional rows and the
 * current profile label, all read from Realm through ServiceReportManager. The arrows and month
 * labels move mCurrentMonth by one month through the public setMonth. That refresh runs
 * updateMonthReport (month names, automatic study names, then the private setMonth that fills the
 * views) and updateLayout, and then notifies the host's OnUpdateMonthListener. Tapping the month
 * table opens a dialog of daily entries or the AddReportTime editor. onActivityResult saves the
 * edited session by removing the old one and adding the new one. The Realm instance lives from
 * onAttach to onDetach, so every data access must fall between those two calls.
 */
package com.caldanix.fieldservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldanix.fieldservice.helpfunctions.DateCompare;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.PublicConstants;
import com.caldanix.fieldservice.helpfunctions.PublicConstants.whenShowRBC;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.MonthReport;
import com.caldanix.fieldservice.internal.Person;
import com.caldanix.fieldservice.internal.SchoolInfoItem;
import com.caldanix.fieldservice.internal.ServiceReportManager;
import com.caldanix.fieldservice.internal.ServiceSession;
import com.caldanix.fieldservice.internal.Time;
import com.caldanix.fieldservice.internal.VisitInfo;
import com.caldanix.fieldservice.internal.YearReport;
import com.caldanix.fieldservice.ui.BaseActivity;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.parceler.Parcels;

public class ServiceReportMonthFragment extends Fragment {

    /**
     * Whether each of the three custom items is in use, and whether its value is a time; loaded
     * from ServiceReportManager in onCreateView and read by the total-hours sum, onlyMinistryHours
     * and the custom row visibility in setMonth.
     */
    boolean mbShowCustom1;
    boolean mbCustom1IsTime;
    boolean mbShowCustom2;
    boolean mbCustom2IsTime;
    boolean mbShowCustom3;
    boolean mbCustom3IsTime;
    /**
     * Total of ministry, RBC and time-based custom hours, with goal and per-day pace when a goal
     * exists; filled by getHourStatTotal.
     */
    private TextView mtxtTotalHoursMonth;
    /**
     * Ministry hours alone; shown only when onlyMinistryHours reports that the total holds more
     * than these hours.
     */
    private TextView mtxtHoursMonth;

    private TextView mtxtStudiesMonth;
    private TextView mlblStudiesMonth;

    private TextView mtxtRBCHoursMonth;
    private TextView mtxtMagazinesMonth;
    private TextView mtxtPublicationsMonth;
    private TextView mtxtVideoShowingsMonth;
    private TextView mtxtBrochuresMonth;
    private TextView mtxtBooksMonth;
    private TextView mtxtTractsMonth;
    private TextView mtxtVideosMonth;
    private TextView mtxtMileageMonth;
    private TextView mlblMileageMonth;

    private TextView mtxtCustom1;
    private TextView mlblCustom1;
    private TextView mtxtCustom2;
    private TextView mlblCustom2;
    private TextView mtxtCustom3;
    private TextView mlblCustom3;

    private TextView mtxtCustom1Time;
    private TextView mlblCustom1Time;
    private TextView mtxtCustom2Time;
    private TextView mlblCustom2Time;
    private TextView mtxtCustom3Time;
    private TextView mlblCustom3Time;

    private TextView mtxtReturnVisitsMonth;
    private TextView mlblTotalHoursMonth;
    private TextView mlblHoursMonth;

    /**
     * Time in milliseconds of the session opened in the editor, or the month's own time for a
     * monthly summary; -1 until something is opened. It is kept in the saved state because
     * onActivityResult uses it to find the entry to replace, even after the fragment was recreated
     * while the editor was open.
     */
    private long miEditSession;

    private View mllNewPublications;
    private ImageView mReportSent;

    private TextView mtxtPrevMonth;
    private TextView mtxtCurMonth;
    private TextView mtxtNextMonth;
    private TextView mLabelRBCHours;
    private View mLayoutMileageMonth;
    private TextView mtxtSchools;
    private TextView mtxtSchoolsTime;
    private TextView mtxtCurrentProfile;
    private TextView mtxtManuallyAddedStudies;

    /**
     * The host, cast from the context in onAttach and cleared in onDetach; it is dereferenced
     * without a check on every month change.
     */
    private OnUpdateMonthListener listener;
    /**
     * True when the "inputMode" preference equals "hhmm"; passed as both flags to every
     * Time.timeToString call here.
     */
    private boolean mbIsHhmm;
    private boolean mbIsKilometers;

    /**
     * Parsed from the "whenShowRBC" setting in onCreateView; any value other than "never" or
     * "always" yields eWhenPioneer.
     */
    private PublicConstants.whenShowRBC meWhenShowRBC;
    /**
     * Uses the same enum as the RBC option and is parsed the same way, but it controls the mileage
     * row instead.
     */
    private PublicConstants.whenShowRBC meWhenShowMileage;

    /**
     * Display labels of the persons counted automatically as studies for mCalculatedStudyMonth;
     * rebuilt by countAutomaticStudies and listed under the studies count.
     */
    private List<String> mAutomaticStudies = new ArrayList<>();
    /**
     * Month for which mAutomaticStudies was last built; countAutomaticStudies skips the rebuild
     * while this still equals mCurrentMonth.
     */
    private Date mCalculatedStudyMonth;

    /**
     * Request codes that tell onActivityResult whether the editor returned an edit of an existing
     * entry or a newly added one.
     */
    private static int ID_UPDATE_TIME_DLG = 1242;
    private static int ID_ADD_TIME_DLG = 1243;
    /**
     * Any instant inside the displayed month; the day and time of day are kept, and only year and
     * month matter for lookups.
     */
    private Date mCurrentMonth = new Date();
    /**
     * Set by didFling and cleared by the next tap on the month table, so that tap does not open
     * the details.
     */
    private boolean mbDidFling = false;
    /**
     * Opened in onAttach and closed in onDetach; the private setMonth returns early while it is
     * still null.
     */
    Realm realm;

    /**
     * Root of the inflated layout; setMonth uses it to find the custom rows and dividers that have
     * no fields of their own.
     */
    View mView;
    /**
     * Read from the "ReportMode" preference; hides the time statistics block and is passed on to
     * the daily entry adapter.
     */
    boolean useSimplifiedReport;

    /**
     * Marks that a swipe happened; the month table's click listener checks and clears this flag,
     * so exactly one following tap is ignored.
     */
    public void didFling() {
        mbDidFling = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HelpFunctions.debugLog("Create month fragment 1");
        View layout = inflater.inflate(R.layout.month_display, container, false);
        mView = layout;

        // -1 means no session is being edited; a saved value replaces it after recreation.
        miEditSession = -1;
        if (savedInstanceState != null) {
            miEditSession = savedInstanceState.getLong("EditSession");
        }
        // Preferences are read only here, so a change in settings shows up the next time the view
        // is created.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity()
                .getBaseContext());
        mbIsHhmm = sharedPrefs.getString("inputMode", "hhmm").equals("hhmm");
        mbIsKilometers = sharedPrefs.getBoolean("mileageKM", true);

        boolean bShowVideos = sharedPrefs.getBoolean("showVideo", false);

        // Uses the Realm opened in onAttach; the custom flags read below stay fixed until the view
        // is recreated.
        ServiceReportManager manager = ServiceReportManager.getInstance(realm);

        mbShowCustom1 = manager.isUsingCustom1();
        mbCustom1IsTime = manager.isCustomItem1IsTime();
        mbShowCustom2 = manager.isUsingCustom2();
        mbCustom2IsTime = manager.isCustomItem2IsTime();
        mbShowCustom3 = manager.isUsingCustom3();
        mbCustom3IsTime = manager.isCustomItem3IsTime();

        useSimplifiedReport = sharedPrefs.getBoolean("ReportMode", false);
        // In simplified mode the whole time statistics block is removed from the layout, not just
        // emptied.
        layout.findViewById(R.id.layoutTimeStat).setVisibility(useSimplifiedReport ? View.GONE : View.VISIBLE);//simplified report, no time.

        // RBC and mileage visibility come from the separate "MyPrefsSettings" file rather than
        // from the default preferences; mode 0 opens it privately.
        SharedPreferences settings = getActivity().getSharedPreferences("MyPrefsSettings", 0);

        layout.findViewById(R.id.monthTable).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap that directly follows a swipe only resets the flag; any other tap opens
                // the entry list.
                if (!mbDidFling) {
                    showMonthDetailList();
                }
                mbDidFling = false;
            }
        });

        mllNewPublications = layout.findViewById(R.id.llNewPublications);

        // Mapping: "never" gives eNever, "always" gives eAlways, and "pioneer" or any unknown
        // string gives eWhenPioneer.
        String sTmp = settings.getString("whenShowRBC", "pioneer");
        meWhenShowRBC = whenShowRBC.eWhenPioneer;
        if (sTmp.equals("never")) {
            meWhenShowRBC = whenShowRBC.eNever;
        } else {
            if (sTmp.equals("always")) {
                meWhenShowRBC = whenShowRBC.eAlways;
            }
        }
        // The same mapping, applied to the "whenShowMilage" key exactly as it is spelled in the
        // stored settings.
        sTmp = settings.getString("whenShowMilage", "pioneer");
        meWhenShowMileage = whenShowRBC.eWhenPioneer;
        if (sTmp.equals("never")) {
            meWhenShowMileage = whenShowRBC.eNever;
        } else {
            if (sTmp.equals("always")) {
                meWhenShowMileage = whenShowRBC.eAlways;
            }
        }

        // Updates the existing Date object in place instead of replacing it, restoring the month
        // shown before recreation.
        if (savedInstanceState != null) {
            mCurrentMonth.setTime(savedInstanceState.getLong("Month"));
        }
        // findViewById returns null for any id missing from the inflated layout, which is why
        // setMonth checks most of these fields before use.
        mtxtTotalHoursMonth = (TextView) layout.findViewById(R.id.monthTotalHours);
        mlblTotalHoursMonth = (TextView) layout.findViewById(R.id.lblTotalHoursMonth);

        mtxtHoursMonth = (TextView) layout.findViewById(R.id.monthHours);
        mlblHoursMonth = (TextView) layout.findViewById(R.id.lblHoursMonth);

        mtxtRBCHoursMonth = (TextView) layout.findViewById(R.id.RBCHoursMonth);
        mtxtMagazinesMonth = (TextView) layout.findViewById(R.id.magazinesMonth);
        mtxtPublicationsMonth = (TextView) layout.findViewById(R.id.placementsMonth);
        mtxtVideoShowingsMonth = (TextView) layout.findViewById(R.id.videoShowingsMonth);

        mtxtBrochuresMonth = (TextView) layout.findViewById(R.id.brochuresMonth);
        mtxtBooksMonth = (TextView) layout.findViewById(R.id.booksMonth);
        mtxtTractsMonth = (TextView) layout.findViewById(R.id.tractsMonth);
        mtxtVideosMonth = (TextView) layout.findViewById(R.id.videosMonth);

        mtxtMileageMonth = (TextView) layout.findViewById(R.id.mileageMonth);
        mlblMileageMonth = (TextView) layout.findViewById(R.id.lblMileageMonth);

        mtxtCustom1 = (TextView) layout.findViewById(R.id.custom1Month);
        mlblCustom1 = (TextView) layout.findViewById(R.id.lblCustom1Month);

        mtxtCustom2 = (TextView) layout.findViewById(R.id.custom2Month);
        mlblCustom2 = (TextView) layout.findViewById(R.id.lblCustom2Month);

        mtxtCustom3 = (TextView) layout.findViewById(R.id.custom3Month);
        mlblCustom3 = (TextView) layout.findViewById(R.id.lblCustom3Month);

        mtxtCustom1Time = (TextView) layout.findViewById(R.id.custom1TimeMonth);
        mlblCustom1Time = (TextView) layout.findViewById(R.id.lblCustom1TimeMonth);

        mtxtCustom2Time = (TextView) layout.findViewById(R.id.custom2TimeMonth);
        mlblCustom2Time = (TextView) layout.findViewById(R.id.lblCustom2TimeMonth);

        mtxtCustom3Time = (TextView) layout.findViewById(R.id.custom3TimeMonth);
        mlblCustom3Time = (TextView) layout.findViewById(R.id.lblCustom3TimeMonth);

        mtxtReturnVisitsMonth = (TextView) layout.findViewById(R.id.returnVisitsMonth);
        mtxtStudiesMonth = (TextView) layout.findViewById(R.id.studiesMonth);
        mlblStudiesMonth = (TextView) layout.findViewById(R.id.lblStudiesMonth);
        mReportSent = (ImageView) layout.findViewById(R.id.ivDidSendReport);

        mtxtPrevMonth = (TextView) layout.findViewById(R.id.textViewPrevMonth);
        mtxtCurMonth = (TextView) layout.findViewById(R.id.textViewCurMonth);
        mtxtNextMonth = (TextView) layout.findViewById(R.id.textViewNextMonth);
        mLabelRBCHours = (TextView) layout.findViewById(R.id.lblRBCHoursMonth);

        mLayoutMileageMonth = layout.findViewById(R.id.llMileageMonth);
        mtxtSchools = (TextView) layout.findViewById(R.id.SchoolsMonth);
        mtxtSchoolsTime = (TextView) layout.findViewById(R.id.SchoolsMonthTime);
        mtxtCurrentProfile = (TextView) layout.findViewById(R.id.txtCurrentProfileMonth);
        mtxtManuallyAddedStudies = (TextView) layout.findViewById(R.id.txtManuallyAddedStudies);

        ImageView arrowNextMonth = (ImageView) layout.findViewById(R.id.imageViewArrowNextMonth);
        ImageView arrowPrevMonth = (ImageView) layout.findViewById(R.id.imageViewArrowPrevMonth);

        // This row is only ever made visible here, so when videos are off the layout's own
        // visibility applies.
        View llVideos = layout.findViewById(R.id.llVideos);
        if (bShowVideos) {
            llVideos.setVisibility(View.VISIBLE);
        }

        HelpFunctions.debugLog("Create month fragment 2");
        // Calendar.add carries over into the year, so December plus one month gives January of the
        // next year. A day that does not exist in the target month is clamped, so the 31st moves
        // to the 30th of a 30-day month.
        arrowNextMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = GregorianCalendar.getInstance();
                calendar.setTime(mCurrentMonth);
                calendar.add(Calendar.MONTH, 1);
                setMonth(calendar.getTime());
            }
        });

        // The next month's name label does the same thing as the arrow.
        mtxtNextMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = GregorianCalendar.getInstance();
                calendar.setTime(mCurrentMonth);
                calendar.add(Calendar.MONTH, 1);
                setMonth(calendar.getTime());
            }
        });

        // One month back; January minus one gives December of the previous year, with the same day
        // clamping.
        arrowPrevMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = GregorianCalendar.getInstance();
                calendar.setTime(mCurrentMonth);
                calendar.add(Calendar.MONTH, -1);
                setMonth(calendar.getTime());
            }
        });

        mtxtPrevMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = GregorianCalendar.getInstance();
                calendar.setTime(mCurrentMonth);
                calendar.add(Calendar.MONTH, -1);
                setMonth(calendar.getTime());
            }
        });

        // The same order as the public setMonth: data and labels first, then layout, then the host
        // notification.
        updateMonthReport();
        updateLayout();
        listener.onMonthChanged(mCurrentMonth);

        HelpFunctions.debugLog("Create month fragment 3");

        return layout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        realm = Realm.getDefaultInstance();
        try {
            listener = (OnUpdateMonthListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implemenet OnUpdateMonthListener");
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        realm.close();
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("Month", mCurrentMonth.getTime());
        outState.putLong("EditSession", miEditSession);
        super.onSaveInstanceState(outState);
    }

    /**
     * Removes the new-publications row for months that ServiceSession.isBeforeJan2016 reports as
     * early, and shows it otherwise.
     */
    private void updateLayout() {
        if (ServiceSession.isBeforeJan2016(mCurrentMonth)) {
            mllNewPublications.setVisibility(View.GONE);
        } else {
            mllNewPublications.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses one of three paths for the tapped month. If it has daily entries, a list dialog
     * opens to pick one for editing. If it has none and lies outside the recent window, its
     * monthly summary opens directly. Otherwise a new empty session is added for the month.
     */
    private void showMonthDetailList() {
        YearReport year = ServiceReportManager.getInstance(realm).getServiceYear(realm, mCurrentMonth);
        MonthReport monthReport = year.getMonthReport(mCurrentMonth);
        List<ServiceSession> arList = monthReport.getDailyItems();
        // Start of the recent window in which daily sessions are edited one by one.
        Calendar startMonth = ServiceReportManager.getThreeLastMonthStartDate();
        Calendar selectedMonth = GregorianCalendar.getInstance();
        selectedMonth.setTime(mCurrentMonth);
        // Builds midnight of the first day of next month; any date from there on counts as a
        // future month for the monthly-only rule.
        Calendar one_month_from_now = GregorianCalendar.getInstance();
        one_month_from_now.setTime(new Date());
        one_month_from_now.set(Calendar.DAY_OF_MONTH, 1);
        one_month_from_now.add(Calendar.MONTH, 1);
        one_month_from_now.set(Calendar.HOUR_OF_DAY, 0);
        one_month_from_now.set(Calendar.MINUTE, 0);
        one_month_from_now.set(Calendar.SECOND, 0);

        ServiceSession sessionNonDaily = null;
        boolean onlyMonths = false;
        // Example: with no daily entries, a month before the window or from next month on is
        // edited only as a monthly summary. An empty month inside the window falls through to the
        // add path.
        if ((arList == null || arList.size() == 0)
                && (selectedMonth.before(startMonth) || one_month_from_now.before(selectedMonth))) {
            sessionNonDaily = ServiceReportManager.getInstance(realm).getServiceYear(realm, mCurrentMonth).getMonthReport(mCurrentMonth).getMonthReport();
            onlyMonths = true;
        }
        // onlyMonths can only be true when the list is empty, so the dialog path always passes
        // false to the adapter.
        if (arList != null && arList.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.lblDayEntries));

            // Reuses the daily fragment's adapter with the current display flags, so the rows look
            // like the daily view.
            final ArrayAdapter<ServiceSession> adapter = new ServiceReportDailyFragment.SessionArrayAdapter(getActivity(), R.layout.activity_main_activity_new, arList, onlyMonths,
                    mbIsHhmm, mbIsKilometers, mbShowCustom1, mbShowCustom2, mbShowCustom3, useSimplifiedReport);

            builder.setNegativeButton(getString(com.fourmob.datetimepicker.R.string.btnCancel),
                    new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });

            // A picked row logs an analytics event when the app may track, then opens that entry
            // in the editor as an update.
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog2, int item) {
                    if (((MinistryAssistant) ServiceReportMonthFragment.this.getActivity().getApplication()).hasPermissionToTrack()) {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Tap_report_to_edit");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap_report_to_edit");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "action");
                        ((BaseActivity) getActivity()).getTracker().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    }
                    // The adapter's item id is treated as the session's time in milliseconds; a
                    // negative id leaves the dialog without opening anything.
                    long miEditItem = adapter.getItemId(item);
                    if (miEditItem >= 0) {
                        Intent intent = new Intent(ServiceReportMonthFragment.this.getActivity(), AddReportTime.class);
                        HelpFunctions.debugLog("Starting att to report dialog 4");
                        intent.putExtra("IsUpdate", true);
                        // Remembered so onActivityResult can locate and remove the original entry
                        // once the edit returns.
                        miEditSession = miEditItem;

                        Calendar startDate = ServiceReportManager.getThreeLastMonthStartDate();
                        Calendar cal = GregorianCalendar.getInstance();
                        cal.setTimeInMillis(miEditItem);

                        Date sessionDate = new Date(miEditItem);
                        // Entries older than the window are edited through their month summary,
                        // with OnlyMonths telling the editor so.
                        if (cal.before(startDate)) {
                            intent.putExtra("Session", Parcels.wrap(new ServiceSession(ServiceReportManager.getInstance(realm).getServiceYear(realm, sessionDate).getMonth(sessionDate))));
                            intent.putExtra("OnlyMonths", true);
                        } else {
                            // Inside the window the session is looked up by its date. If that
                            // fails, the three-month list is scanned with DateCompare, and the
                            // last equal entry wins because the loop does not stop early.
                            ServiceSession session = ServiceReportManager.getInstance(realm).getLastThreeMonthSession(realm, sessionDate);
                            if (session == null) {
                                DateCompare dc = new DateCompare();
                                for (ServiceSession s : ServiceReportManager.getInstance(realm).getLastThreeMonths(realm, true)) {
                                    if (dc.compare(s.getDate(), sessionDate) == 0) {
                                        session = s;
                                    }
                                }
                            }
                            // When no matching session exists, tapping the row does nothing.
                            if (session == null) {
                                return;
                            }

                            if (session == null) {
                                throw new RuntimeException();
                            }
                            intent.putExtra("Session", Parcels.wrap(new ServiceSession(session)));
                        }

                        // The result returns to onActivityResult under ID_UPDATE_TIME_DLG.
                        ServiceReportMonthFragment.this.startActivityForResult(intent, ID_UPDATE_TIME_DLG);
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else if (sessionNonDaily != null) {
            // The month's own time stands in as the edited key, so onActivityResult resolves the
            // month summary again.
            miEditSession = mCurrentMonth.getTime();
            Intent intent = new Intent(getActivity(), AddReportTime.class);
            ServiceSession session = new ServiceSession(sessionNonDaily);
            Calendar sessionCal = GregorianCalendar.getInstance();
            sessionCal.setTime(sessionNonDaily.getDate());
            // A summary dated in another year or month is redated to the selected month, so the
            // saved result lands in the month being viewed.
            if (sessionCal.get(Calendar.YEAR) != selectedMonth.get(Calendar.YEAR) || sessionCal.get(Calendar.MONTH) != selectedMonth.get(Calendar.MONTH)) {
                session.setDate(selectedMonth.getTime());
            }
            // An empty summary opens as a new entry dated mCurrentMonth; a filled one opens as an
            // update.
            if (sessionNonDaily.isSessionEmpty()) {
                session.setDate(mCurrentMonth);
                intent.putExtra("IsUpdate", false);
            } else {
                intent.putExtra("IsUpdate", true);
            }
            intent.putExtra("Session", Parcels.wrap(session));
            intent.putExtra("OnlyMonths", onlyMonths);
            this.startActivityForResult(intent, ID_UPDATE_TIME_DLG);
        } else {
            // Recent month with no daily entries: a blank session dated mCurrentMonth opens in add
            // mode under ID_ADD_TIME_DLG.
            Intent intent = new Intent(getContext(), AddReportTime.class);
            ServiceSession session = new ServiceSession();
            session.setDate(mCurrentMonth);
            intent.putExtra("Session", Parcels.wrap(session));
            startActivityForResult(intent, ID_ADD_TIME_DLG);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ID_UPDATE_TIME_DLG && resultCode == Activity.RESULT_OK) {
            if (((MinistryAssistant) getActivity().getApplication()).hasPermissionToTrack()) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "EditReport_month_click");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "EditReport_month_click");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "action");
                ((BaseActivity) getActivity()).getTracker().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }

            // The editor returns its result as a Parceler-wrapped session under the same "Session"
            // key used to start it.
            ServiceSession session = Parcels.unwrap(data.getParcelableExtra("Session"));

            YearReport year = ServiceReportManager.getInstance(realm).getServiceYear(realm, mCurrentMonth);
            MonthReport monthReport = year.getMonthReport(mCurrentMonth);
            List<ServiceSession> arList = monthReport.getDailyItems();
            // Rebuilds the window start and the next-month boundary as showMonthDetailList does,
            // this time around the remembered miEditSession.
            Calendar startDate = ServiceReportManager.getThreeLastMonthStartDate();
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTimeInMillis(miEditSession);
            Date miEditDate = new Date(miEditSession);
            Calendar one_month_from_now = GregorianCalendar.getInstance();
            one_month_from_now.setTime(new Date());
            one_month_from_now.set(Calendar.DAY_OF_MONTH, 1);
            one_month_from_now.add(Calendar.MONTH, 1);
            one_month_from_now.set(Calendar.HOUR_OF_DAY, 0);
            one_month_from_now.set(Calendar.MINUTE, 0);
            one_month_from_now.set(Calendar.SECOND, 0);

            ServiceSession session4Delete;
            // Example: a daily entry inside the window resolves through getLastThreeMonthSession.
            // An old month, or a future month with no daily entries, resolves to that year's
            // monthly summary, redated like the one sent to the editor.
            if (cal.before(startDate) || (one_month_from_now.before(cal) && (arList == null || arList.size() == 0))) {
                session4Delete = ServiceReportManager.getInstance(realm).getServiceYear(realm, miEditDate).getMonth(miEditDate);
                session4Delete = new ServiceSession(session4Delete);
                Calendar sessionCal = GregorianCalendar.getInstance();
                sessionCal.setTime(session4Delete.getDate());
                if (sessionCal.get(Calendar.YEAR) != cal.get(Calendar.YEAR) || sessionCal.get(Calendar.MONTH) != cal.get(Calendar.MONTH)) {
                    session4Delete.setDate(cal.getTime());
                }
            } else {
                session4Delete = ServiceReportManager.getInstance(realm).getLastThreeMonthSession(realm, miEditDate);
            }
            // Removes the original from the service year holding its date, then adds the edited
            // session to the year holding its own date, so a changed date can move it to another
            // year. An edit that clears every value and the comment deletes the entry, and nothing
            // is saved when the original cannot be found.
            if (session4Delete != null) {
                ServiceReportManager.getInstance(realm).getServiceYear(realm, session4Delete.getDate()).removeServiceSession(session4Delete);
                if (!session.isSessionEmpty() || session.hasComment()) {
                    ServiceReportManager.getInstance(realm).getServiceYear(realm, session.getDate()).addServiceSession(session);
                }
            }

            // Refreshes the home screen widget after the change.
            HelpFunctions.updateReportWidget(getContext());
        } else if (requestCode == ID_ADD_TIME_DLG && resultCode == Activity.RESULT_OK) {
            ServiceSession session = Parcels.unwrap(data.getParcelableExtra("Session"));
            // A new session is stored only if it has values or a comment; an empty one is dropped.
            if (!session.isSessionEmpty() || session.hasComment()) {
                ServiceReportManager.getInstance(realm).getServiceYear(realm, session.getDate()).addServiceSession(session);
                HelpFunctions.updateReportWidget(getContext());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Fills mAutomaticStudies with labels of persons counted as studies in mCurrentMonth. The
     * checks depend on the "checkAutoCountStudies" and "checkCountVisitedStudies" preferences and
     * on whether the month equals the current calendar month.
     */
    private void countAutomaticStudies() {
        if (getActivity() == null) {
            // The fragment is no longer added so we don't have a context
            return;
        }
        // Rebuilds only when the month differs from the last computed one; otherwise the previous
        // list is reused.
        if (mCalculatedStudyMonth == null || !mCalculatedStudyMonth.equals(mCurrentMonth)) {
            mCalculatedStudyMonth = mCurrentMonth;
            // The current month number is read before the same calendar is reused for the selected
            // month and, later, each visit date.
            Calendar today = GregorianCalendar.getInstance();
            int nowMonth = today.get(Calendar.MONTH);
            today.setTime(mCurrentMonth);
            int selectedMonth = today.get(Calendar.MONTH);
            int selectedYear = today.get(Calendar.YEAR);

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            boolean bCountVisisted = sharedPrefs.getBoolean("checkCountVisitedStudies", true);
            boolean bAutoCount = sharedPrefs.getBoolean("checkAutoCountStudies", true);
            mAutomaticStudies.clear();
            if (bAutoCount) {
                for (Person p : MinistryManager.getInstance(realm).getPersons(realm)) {
                    // For the current month, only persons flagged as both a study and interested
                    // are checked; for any other month, every person is checked.
                    if (selectedMonth != nowMonth || (p.isBibleStudy() && p.isInterested())) {
                        // Scans visits for one marked to count as a study. A counted visit in the
                        // selected month adds the person once and stops the scan. A counted visit
                        // before the selected month also stops it, so counted visits listed after
                        // that one are never examined.
                        if (bCountVisisted) {
                            for (VisitInfo visit : p.getInfo()) {
                                if (visit.isCountStudy()) {
                                    today.setTime(visit.getVisitDate());
                                    if (today.get(Calendar.YEAR) == selectedYear && today.get(Calendar.MONTH) == selectedMonth) {
                                        // Label fallback: the name if not empty, else the address,
                                        // else the lblStudyPerson text in parentheses.
                                        if (p.getName() != null && p.getName().length() > 0) {
                                            mAutomaticStudies.add(p.getName());
                                        } else {
                                            if (p.getAddress().length() > 0) {
                                                mAutomaticStudies.add(p.getAddress());
                                            } else {
                                                mAutomaticStudies.add("(" + getString(R.string.lblStudyPerson) + ")");
                                            }
                                        }
                                        break;
                                    }
                                    if (today.get(Calendar.YEAR) < selectedYear || (today.get(Calendar.YEAR) == selectedYear && today.get(Calendar.MONTH) < selectedMonth)) {
                                        break;
                                    }
                                }
                            }
                        } else {
                            // Without visit counting, every person flagged as a study is listed,
                            // whatever the month.
                            if (p.isBibleStudy()) {
                                if (p.getName() != null && p.getName().length() > 0) {
                                    mAutomaticStudies.add(p.getName());
                                } else {
                                    if (p.getAddress().length() > 0) {
                                        mAutomaticStudies.add(p.getAddress());
                                    } else {
                                        mAutomaticStudies.add("(" + getString(R.string.lblStudyPerson) + ")");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the live Date field itself; callers that change it change the displayed month
     * without a refresh.
     */
    public Date getMonth() {
        return (mCurrentMonth);
    }


    /**
     * Public month switch: replaces the month, redraws, then notifies the host; it needs an
     * attached fragment because listener must be set.
     */
    public void setMonth(Date month) {
        mCurrentMonth = month;
        updateMonthReport();
        updateLayout();
        listener.onMonthChanged(mCurrentMonth);
    }

    @SuppressLint("NewApi")
    public void updateMonthReport() {
        countAutomaticStudies();
        Calendar cal = new GregorianCalendar();
        cal.setTime(mCurrentMonth);
        cal.add(Calendar.MONTH, -1);
        // "LLLL" is the standalone full month name in the default locale.
        SimpleDateFormat format = new SimpleDateFormat("LLLL");

        if (mtxtPrevMonth != null) {
            mtxtPrevMonth.setText(format
                    .format(cal.getTime()));
        }
        cal.add(Calendar.MONTH, 1);
        if (mtxtCurMonth != null) {
            mtxtCurMonth.setText(format
                    .format(cal.getTime()));
        }
        cal.add(Calendar.MONTH, 1);
        if (mtxtNextMonth != null) {
            mtxtNextMonth.setText(format
                    .format(cal.getTime()));
        }
        setMonth();
    }

    private void setMonth() {
        if (realm == null) {
            // Not attached yet, so there is no Realm instance.
            return;
        }
        Date calendarDate = mCurrentMonth;
        // Only the year and month of the service year date are used.
        Calendar cal = new GregorianCalendar();
        // Converts to the service year, then looks up the year by its number and the month by a
        // 1-based calendar month taken from the converted date.
        cal.setTime(ServiceReportManager.date2ServiceYear(calendarDate));
        ServiceReportManager manager = ServiceReportManager.getInstance(realm);
        YearReport year = manager.getServiceYear(realm, cal.get(Calendar.YEAR));
        MonthReport monthReport = year.getMonthReport(cal.get(Calendar.MONTH) + 1);
        ServiceSession month = monthReport.getMonthReport();
        ServiceSession monthGoal = monthReport.getMonthGoal();

        // The sent marker uses the date-based lookups directly on mCurrentMonth, not on the
        // converted calendar.
        boolean bHasBeenSent = manager.getServiceYear(realm, mCurrentMonth)
                .getMonthReport(mCurrentMonth).hasBeenSent();

        if (mReportSent != null) {
            mReportSent.setVisibility(bHasBeenSent ? View.VISIBLE : View.GONE);
        }

        StringBuilder builder = new StringBuilder();

        if (mtxtTotalHoursMonth != null) {
            mtxtTotalHoursMonth.setText(getHourStatTotal(month, monthGoal));
        }

        if (mtxtHoursMonth != null) {
            mtxtHoursMonth.setText(Time.timeToString(month.getHours(), mbIsHhmm, mbIsHhmm));
        }

        // bShowRBC records whether the RBC row ends up visible; onlyMinistryHours needs it to
        // choose the total label.
        boolean bShowRBC = false;
        if (mtxtRBCHoursMonth != null && mLabelRBCHours != null) {
            mtxtRBCHoursMonth.setText(Time.timeToString(month.getRbcHours(), mbIsHhmm, mbIsHhmm));
            if (monthReport.isBethelite()) {
                mLabelRBCHours.setText(getString(R.string.lblBetheliteHours));
            } else {
                mLabelRBCHours.setText(getString(R.string.lblRBCHours));
            }
            // month2ServiceMonth puts calendar months in service-year order, so "before the first
            // pioneer month" follows the service year rather than the calendar year.
            int currentMonth = ServiceReportManager.month2ServiceMonth(cal.get(Calendar.MONTH) + 1);
            int firstPioneerMonth = ServiceReportManager.month2ServiceMonth(year.firstPioneerMonth());

            // Order of checks: any RBC minutes always show the row; otherwise "always" shows it.
            // Otherwise the row is hidden for a non-pioneer year under eWhenPioneer, for a month
            // before the first pioneer month, or under eNever.
            if (month.getRbcMinutes() > 0) {
                mLabelRBCHours.setVisibility(View.VISIBLE);
                mtxtRBCHoursMonth.setVisibility(View.VISIBLE);
                bShowRBC = true;
            } else {
                if (meWhenShowRBC == whenShowRBC.eAlways) {
                    mLabelRBCHours.setVisibility(View.VISIBLE);
                    mtxtRBCHoursMonth.setVisibility(View.VISIBLE);
                    bShowRBC = true;
                } else {
                    if ((meWhenShowRBC == whenShowRBC.eWhenPioneer
                            && !year.isPioneer())
                            || firstPioneerMonth > currentMonth
                            || meWhenShowRBC == whenShowRBC.eNever) {
                        mLabelRBCHours.setVisibility(View.GONE);
                        mtxtRBCHoursMonth.setVisibility(View.GONE);
                    } else {
                        mLabelRBCHours.setVisibility(View.VISIBLE);
                        mtxtRBCHoursMonth.setVisibility(View.VISIBLE);
                        bShowRBC = true;
                    }
                }
            }
        }
        // With nothing but ministry hours, one "total" label suffices and the separate hours row
        // is hidden; otherwise the total is relabeled and the hours row is shown.
        if (onlyMinistryHours(month, bShowRBC)) {
            mlblTotalHoursMonth.setText(R.string.lblTotalHours);
            mlblHoursMonth.setVisibility(View.GONE);
            mtxtHoursMonth.setVisibility(View.GONE);
        } else {
            mlblTotalHoursMonth.setText(R.string.lblMinistryAndRBCHours);
            mlblHoursMonth.setVisibility(View.VISIBLE);
            mtxtHoursMonth.setVisibility(View.VISIBLE);
        }

        if (mtxtPublicationsMonth != null) {
            int nPlacements = month.getPlacements();
            mtxtPublicationsMonth.setText("" + nPlacements);
        }

        if (mtxtVideoShowingsMonth != null) {
            // A goal is appended in parentheses only when it is above zero: 5 done with a goal of
            // 8 shows "5 (8)", and with no goal just "5".
            StringBuilder sb = new StringBuilder();
            sb.append(month.getVideoShowings());
            if (monthGoal.getVideoShowings() > 0) {
                sb.append(" ("+monthGoal.getVideoShowings()+")");
            }
            mtxtVideoShowingsMonth.setText(sb.toString());
        }

        if (mtxtMagazinesMonth != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(month.getMagazines());
            if (monthGoal.getMagazines() > 0) {
                sb.append(" ("+monthGoal.getMagazines()+")");
            }
            mtxtMagazinesMonth.setText(sb.toString());
        }

        if (mtxtBrochuresMonth != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(month.getBrochures());
            if (monthGoal.getBrochures() > 0) {
                sb.append(" ("+monthGoal.getBrochures()+")");
            }
            mtxtBrochuresMonth.setText(sb.toString());
        }

        if (mtxtBooksMonth != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(month.getBooks());
            if (monthGoal.getBooks() > 0) {
                sb.append(" ("+monthGoal.getBooks()+")");
            }
            mtxtBooksMonth.setText(sb.toString());
        }

        if (mtxtTractsMonth != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(month.getTracts());
            if (monthGoal.getTracts() > 0) {
                sb.append(" ("+monthGoal.getTracts()+")");
            }
            mtxtTractsMonth.setText(sb.toString());
        }

        if (mtxtVideosMonth != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(month.getDvds());
            if (monthGoal.getDvds() > 0) {
                sb.append(" ("+monthGoal.getDvds()+")");
            }
            mtxtVideosMonth.setText(sb.toString());
        }

        if (mtxtMileageMonth != null) {
            StringBuilder sb = new StringBuilder();
            // One decimal in the chosen unit and the default locale; whether a goal exists is
            // tested on its kilometer value, but it is shown in the chosen unit.
            sb.append(String.format("%.1f", month.getMileage(mbIsKilometers)));
            if (monthGoal.getMileage(true) > 0) {
                sb.append(" ("+String.format("%.1f",monthGoal.getMileage(mbIsKilometers))+")");
            }
            mtxtMileageMonth.setText(sb.toString());
            mlblMileageMonth.setText(getText(mbIsKilometers ? R.string.lblKilometers : R.string.lblMiles));
            int currentMonth = ServiceReportManager.month2ServiceMonth(cal.get(Calendar.MONTH) + 1);
            int firstPioneerMonth = ServiceReportManager.month2ServiceMonth(year.firstPioneerMonth());

            // Unlike the RBC row, recorded mileage alone does not force the row visible, and the
            // pioneer test here uses isSpecialPioneerOrMissionary.
            if (meWhenShowMileage == whenShowRBC.eAlways) {
                mLayoutMileageMonth.setVisibility(View.VISIBLE);
            } else {
                if ((meWhenShowMileage == whenShowRBC.eWhenPioneer
                        && !year.isSpecialPioneerOrMissionary())
                        || firstPioneerMonth > currentMonth
                        || meWhenShowMileage == whenShowRBC.eNever) {
                    mLayoutMileageMonth.setVisibility(View.GONE);
                } else {
                    mLayoutMileageMonth.setVisibility(View.VISIBLE);
                }
            }
        }

        if (mtxtReturnVisitsMonth != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(month.getRetVisits());
            if (monthGoal.getRetVisits() > 0) {
                sb.append(" ("+monthGoal.getRetVisits()+")");
            }
            mtxtReturnVisitsMonth.setText(sb.toString());
        }

        if (mtxtStudiesMonth != null && mlblStudiesMonth != null) {
            StringBuilder sb = new StringBuilder();
            // The shown total is added plus automatic studies: 2 added and 3 automatic shows "5".
            int added = month.getAddedStudies();
            int autom = month.getStudyPersons();

            StringBuilder autoStudy = new StringBuilder();
            // With both kinds present, the breakdown lists the automatic names and then a "+" line
            // with the added count. With only automatic studies it lists the names alone and hides
            // the text when no name was collected. With only added studies the breakdown is
            // hidden.
            if (added > 0 && autom > 0) {
                for (String s : mAutomaticStudies) {
                    autoStudy.append(s);
                    autoStudy.append("\n");
                }
                autoStudy.append("+").append(String.format(getString(R.string.lblStudiesAutomatic), added));
                mtxtManuallyAddedStudies.setText(autoStudy.toString());
                mtxtManuallyAddedStudies.setVisibility(View.VISIBLE);
            } else {
                if (autom > 0) {
                    for (String s : mAutomaticStudies) {
                        if (autoStudy.length() > 0) {
                            autoStudy.append("\n");
                        }
                        autoStudy.append(s);
                    }
                    String newString = autoStudy.toString();
                    mtxtManuallyAddedStudies.setText(newString);
                    if (!newString.isEmpty()) {
                        mtxtManuallyAddedStudies.setVisibility(View.VISIBLE);
                    } else {
                        mtxtManuallyAddedStudies.setVisibility(View.GONE);
                    }
                } else {
                    mtxtManuallyAddedStudies.setVisibility(View.GONE);
                }
            }

            sb.append(added + autom);
            // The studies goal comes from the goal's getAddedStudies.
            if (monthGoal.getAddedStudies() > 0) {
                sb.append(" ("+monthGoal.getAddedStudies()+")");
            }
            mtxtStudiesMonth.setText(sb.toString());
            mlblStudiesMonth.setText(getString(R.string.lblStudies));
        }

        if (mtxtSchools != null && mtxtSchoolsTime != null) {
            // Items with the same name and the same hours are grouped. Two items "A" at 5 and one
            // "B" at 3 give names "A" and "B" on separate lines and times "2x5" and "3"; a group
            // of one has no count prefix.
            List<SchoolInfoItem> list = monthReport.getSchoolInfoItem();
            if (list != null && list.size() > 0) {
                mtxtSchools.setVisibility(View.VISIBLE);
                mtxtSchoolsTime.setVisibility(View.VISIBLE);
                StringBuilder sb = new StringBuilder();
                StringBuilder sbTime = new StringBuilder();
                ArrayList<ArrayList<SchoolInfoItem>> arList = new ArrayList<>();
                for (SchoolInfoItem item : list) {
                    boolean bFound = false;
                    for (ArrayList<SchoolInfoItem> l : arList) {
                        if (l.get(0).realmGet$msName().equals(item.realmGet$msName())
                                && l.get(0).realmGet$miHours() == item.realmGet$miHours()) {
                            bFound = true;
                            l.add(item);
                        }
                    }
                    if (!bFound) {
                        ArrayList<SchoolInfoItem> l = new ArrayList<>();
                        l.add(item);
                        arList.add(l);
                    }
                }
                for (ArrayList<SchoolInfoItem> l : arList) {
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    if (sbTime.length() > 0) {
                        sbTime.append("\n");
                    }
                    sb.append(l.get(0).realmGet$msName());
                    if (l.size() > 1) {
                        sbTime.append(l.size());
                        sbTime.append("x");
                    }
                    sbTime.append(l.get(0).realmGet$miHours());
                }
                mtxtSchools.setText(sb.toString());
                mtxtSchoolsTime.setText(sbTime.toString());
            } else {
                mtxtSchools.setVisibility(View.GONE);
                mtxtSchoolsTime.setVisibility(View.GONE);
            }
        }
        // Each custom count gets its goal in parentheses when positive, and its label is the
        // manager's custom name; the time rows below reuse the same names.
        if (mtxtCustom1 != null && mlblCustom1 != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(month.getCustom1());
            if (monthGoal.getCustom1() > 0) {
                sb.append(" ("+monthGoal.getCustom1()+")");
            }
            mtxtCustom1.setText(sb.toString());

            mlblCustom1.setText(manager.getCustom1());
        }

        if (mtxtCustom2 != null && mlblCustom2 != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(month.getCustom2());
            if (monthGoal.getCustom2() > 0) {
                sb.append(" ("+monthGoal.getCustom2()+")");
            }
            mtxtCustom2.setText(sb.toString());
            mlblCustom2.setText(manager.getCustom2());
        }

        if (mtxtCustom3 != null && mlblCustom3 != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(month.getCustom3());
            if (monthGoal.getCustom3() > 0) {
                sb.append(" ("+monthGoal.getCustom3()+")");
            }
            mtxtCustom3.setText(sb.toString());
            mlblCustom3.setText(manager.getCustom3());
        }

        if (mtxtCustom1Time != null && mlblCustom1Time != null) {
            mtxtCustom1Time.setText(Time.timeToString(month.getCustom1Time(), mbIsHhmm, mbIsHhmm));
            mlblCustom1Time.setText(manager.getCustom1());
        }

        if (mtxtCustom2Time != null && mlblCustom2Time != null) {
            mtxtCustom2Time.setText(Time.timeToString(month.getCustom2Time(), mbIsHhmm, mbIsHhmm));
            mlblCustom2Time.setText(manager.getCustom2());
        }

        if (mtxtCustom3Time != null && mlblCustom3Time != null) {
            mtxtCustom3Time.setText(Time.timeToString(month.getCustom3Time(), mbIsHhmm, mbIsHhmm));
            mlblCustom3Time.setText(manager.getCustom3());
        }

        // A custom item that is not in use and has no count hides its time row and divider.
        // Otherwise time-based items show the time row and other items show the divider, leaving
        // whichever was not set as it was.
        if (mView != null) {
            if (!mbShowCustom1 && month.getCustom1() <= 0) {
                mView.findViewById(R.id.lblCustom1TimeMonth).setVisibility(View.GONE);
                mView.findViewById(R.id.custom1TimeMonth).setVisibility(View.GONE);
                mView.findViewById(R.id.tvCustom1Divider).setVisibility(View.GONE);
            } else {
                if (mbCustom1IsTime) {
                    mView.findViewById(R.id.lblCustom1TimeMonth).setVisibility(View.VISIBLE);
                    mView.findViewById(R.id.custom1TimeMonth).setVisibility(View.VISIBLE);
                } else {
                    mView.findViewById(R.id.tvCustom1Divider).setVisibility(View.VISIBLE);
                }
            }
        }
        if (mView != null) {
            if (!mbShowCustom2 && month.getCustom2() <= 0) {
                mView.findViewById(R.id.lblCustom2TimeMonth).setVisibility(View.GONE);
                mView.findViewById(R.id.custom2TimeMonth).setVisibility(View.GONE);
                mView.findViewById(R.id.tvCustom2Divider).setVisibility(View.GONE);
            } else {
                if (mbCustom2IsTime) {
                    mView.findViewById(R.id.lblCustom2TimeMonth).setVisibility(View.VISIBLE);
                    mView.findViewById(R.id.custom2TimeMonth).setVisibility(View.VISIBLE);
                } else {
                    mView.findViewById(R.id.tvCustom2Divider).setVisibility(View.VISIBLE);
                }
            }
        }
        if (mView != null) {
            if (!mbShowCustom3 && month.getCustom3() <= 0) {
                mView.findViewById(R.id.lblCustom3TimeMonth).setVisibility(View.GONE);
                mView.findViewById(R.id.custom3TimeMonth).setVisibility(View.GONE);
                mView.findViewById(R.id.tvCustom3Divider).setVisibility(View.GONE);
            } else {
                if (mbCustom3IsTime) {
                    mView.findViewById(R.id.lblCustom3TimeMonth).setVisibility(View.VISIBLE);
                    mView.findViewById(R.id.custom3TimeMonth).setVisibility(View.VISIBLE);
                } else {
                    mView.findViewById(R.id.tvCustom3Divider).setVisibility(View.VISIBLE);
                }
            }
        }

        // The same service-month comparison as above, used to decide whether pioneer-type profiles
        // apply to this month yet.
        int currentMonth = ServiceReportManager.month2ServiceMonth(cal.get(Calendar.MONTH) + 1);
        int firstPioneerMonth = ServiceReportManager.month2ServiceMonth(year.firstPioneerMonth());

        // getString needs an attached fragment. Precedence: auxiliary first; then regular pioneer,
        // with the Bethelite suffix when this month's report says so; then Bethelite, special
        // pioneer, missionary and the isCircuitOversser profile; publisher is the fallback. The
        // pioneer-type checks also require the month not to precede the first pioneer month.
        if (isAdded()) {
            String sProfile;
            if (year.isAuxiliary(mCurrentMonth)) {
                sProfile = getString(R.string.lblAuxiliaryProfile);
            } else if (year.isPioneer() && firstPioneerMonth <= currentMonth) {
                sProfile = getString(R.string.lblRegularPioneerProfile);
                if (monthReport.isBethelite()) {
                    sProfile = sProfile + " " + getString(R.string.lblAlsoBethelite);
                }
            } else if (year.isBethelite(mCurrentMonth)) {
                sProfile = getString(R.string.lblBetheliteProfile);
            } else if (year.isSpecialPioneer() && firstPioneerMonth <= currentMonth) {
                sProfile = getString(R.string.lblSpecialPioneerProfile);
            } else if (year.isMissionary() && firstPioneerMonth <= currentMonth) {
                sProfile = getString(R.string.lblMissionaryProfile);
            } else if (year.isCircuitOversser() && firstPioneerMonth <= currentMonth) {
                sProfile = getString(R.string.lblCircuitOverseerProfile);
            } else {
                sProfile = getString(R.string.lblPublisherProfile);
            }
            if (mtxtCurrentProfile != null) {
                mtxtCurrentProfile.setText(String.format(getString(R.string.lblCurrentProfile), sProfile));
            }
        }
    }

    /**
     * Gregorian rule: a year is leap when divisible by 4, except century years that are not
     * divisible by 400.
     */
    private boolean isLeapYear(int iYear) {
        return ((iYear % 4 == 0) && !((iYear % 100 == 0) && !(iYear % 400 == 0)));
    }

    /**
     * Adds RBC hours and the time of each custom item that is both in use and time-based to the
     * month's hours, and does the same for the goal, then formats both with getHourStat.
     */
    private Spanned getHourStatTotal(ServiceSession month, ServiceSession monthGoal) {
        Time monthTime = month.getHours();
        monthTime.add(month.getRbcHours());
        Time goalTime = monthGoal.getHours();
        goalTime.add(monthGoal.getRbcHours());
        if (mbShowCustom1 && mbCustom1IsTime) {
            monthTime.add(month.getCustom1Time());
            goalTime.add(monthGoal.getCustom1Time());
        }
        if (mbShowCustom2 && mbCustom2IsTime) {
            monthTime.add(month.getCustom2Time());
            goalTime.add(monthGoal.getCustom2Time());
        }
        if (mbShowCustom3 && mbCustom3IsTime) {
            monthTime.add(month.getCustom3Time());
            goalTime.add(monthGoal.getCustom3Time());
        }

        return (getHourStat(monthTime, goalTime));
    }

    /**
     * True when the hours total equals ministry hours alone, the RBC row is hidden, and no in-use
     * custom item is time-based. Example: 10 hours with no RBC, no time-based customs and a hidden
     * RBC row gives true.
     */
    private boolean onlyMinistryHours(ServiceSession month, boolean bShowRBC) {
        Time time = month.getHours();
        time.add(month.getRbcHours());
        if ((mbShowCustom1 || month.getCustom1() > 0) && mbCustom1IsTime) {
            time.add(month.getCustom1Time());
        }
        if ((mbShowCustom2 || month.getCustom2() > 0) && mbCustom2IsTime) {
            time.add(month.getCustom2Time());
        }
        if ((mbShowCustom3 || month.getCustom3() > 0) && mbCustom3IsTime) {
            time.add(month.getCustom3Time());
        }
        return (time.getTime() == month.getHours().getTime() && !bShowRBC
                && (!mbShowCustom1 || !mbCustom1IsTime)
                && (!mbShowCustom2 || !mbCustom2IsTime)
                && (!mbShowCustom3 || !mbCustom3IsTime));
    }

    /**
     * Without a positive goal only the hours are shown. With a goal, the daily average is the goal
     * divided by the month's days, and the remaining per-day need is the missing hours divided by
     * the days left including today. Example: goal 50, a 30-day month, today the 10th, 12 done:
     * the average is about 1.67, the expected 16.7 exceeds 12, and 38 over 21 days is about 1.81
     * per day.
     */
    private Spanned getHourStat(Time hours, Time goalHours) {
        if (goalHours.getTime() > 0) {
            Calendar curMonth = new GregorianCalendar();
            Calendar now = new GregorianCalendar();
            curMonth.setTime(mCurrentMonth);
            int dayOfMonth = now.get(Calendar.DAY_OF_MONTH);
            // The switch covers all twelve months, so this initial value is always replaced.
            int nDaysInMonth = 30;
            switch (curMonth.get(Calendar.MONTH)) {
                case Calendar.APRIL:
                case Calendar.JUNE:
                case Calendar.SEPTEMBER:
                case Calendar.NOVEMBER:
                    nDaysInMonth = 30;
                    break;
                case Calendar.FEBRUARY:
                    nDaysInMonth = isLeapYear(curMonth.get(Calendar.YEAR)) ? 29 : 28;
                    break;
                case Calendar.JANUARY:
                case Calendar.MARCH:
                case Calendar.MAY:
                case Calendar.JULY:
                case Calendar.AUGUST:
                case Calendar.OCTOBER:
                case Calendar.DECEMBER:
                    nDaysInMonth = 31;
                    break;
            }
            double averageHours = (double) goalHours.toDouble() / nDaysInMonth;
            double averageHoursLeft = 0.0;
            if (hours.getTime() < goalHours.getTime()) {
                double hoursLeft = goalHours.toDouble() - hours.toDouble();
                averageHoursLeft = hoursLeft / (nDaysInMonth - dayOfMonth + 1);
            }
            // Only the current calendar month shows the remaining per-day need, in a colored font;
            // other months show the plain average without color.
            if (now.get(Calendar.YEAR) == curMonth.get(Calendar.YEAR) && now.get(Calendar.MONTH) == curMonth.get(Calendar.MONTH)) {
                String color = "<font color=#088A08>";
                // The second color is used when the expected hours so far, average times day of
                // month, exceed the hours done.
                if (averageHours * dayOfMonth > hours.toDouble()) {
                    color = "<font color=#FF0000>";
                }
                return Html.fromHtml(Time.timeToString(hours, mbIsHhmm, mbIsHhmm)
                        + " (" + Time.timeToString(goalHours, mbIsHhmm, mbIsHhmm) + "h, "
                        + color + Time.timeToString(new Time(averageHoursLeft), mbIsHhmm, mbIsHhmm) + getString(R.string.lblPerDay) + ")</font>");
            } else {
                return Html.fromHtml(Time.timeToString(hours, mbIsHhmm, mbIsHhmm)
                        + " (" + Time.timeToString(goalHours, mbIsHhmm, mbIsHhmm) + "h, "
                        + Time.timeToString(new Time(averageHours), mbIsHhmm, mbIsHhmm) + getString(R.string.lblPerDay) + ")");
            }
        } else {
            return Html.fromHtml(Time.timeToString(hours, mbIsHhmm, mbIsHhmm));
        }
    }

    /**
     * Implemented by the host context; called after every month change, including the first fill
     * in onCreateView, with the new month's Date.
     */
    public interface OnUpdateMonthListener {
        public void onMonthChanged(Date date);
    }
}
