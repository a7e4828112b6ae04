/*
 * Shows one service year's report as a summary: year totals with averages over the completed
 * months, per-month markers, custom items, school entries and, for pioneer years, hours-left
 * statistics, all read from a Realm through ServiceReportManager. onAttach opens the Realm and
 * takes the host activity as OnUpdateYearListener, and onDetach closes it again. onCreateView
 * reads the preferences, inflates a compact or full layout, binds whatever views that layout has
 * and wires year navigation. updateYearReport recomputes everything for mCurrentYear and does
 * nothing while the Realm is closed. Every year change goes through switchFragment, which either
 * rebuilds the view or leaves the caller to refresh it, and then the listener hears the new year.
 */
package com.caldanix.fieldservice.activities.servicereport;

import static com.caldanix.fieldservice.internal.report.ServiceReportManager.date2ServiceYear;
import static com.caldanix.fieldservice.internal.report.ServiceReportManager.serviceMonth2Month;
import static com.caldanix.fieldservice.internal.report.Time.timeToString;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.PublicConstants;
import com.caldanix.fieldservice.internal.report.MonthReport;
import com.caldanix.fieldservice.internal.report.SchoolInfoItem;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.internal.report.Time;
import com.caldanix.fieldservice.internal.report.YearReport;
import com.caldanix.fieldservice.utils.DateUtils;

import io.realm.Realm;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ServiceReportYearFragment extends Fragment {

    /**
     * Stand-alone month-name pattern in the default locale; it gives the month name printed after
     * each school entry in the schools list.
     */
    private final SimpleDateFormat mMonthFormat = new SimpleDateFormat("LLLL");
    /**
     * Month-and-year pattern in the default locale; it formats the first pioneer month for the
     * time-range header of the pioneer statistics.
     */
    private final SimpleDateFormat mMonthYearFormat = new SimpleDateFormat("LLLL yyyy");
    /**
     * Picks the layout for mCurrentYear: compact for service years from 2024 when ReportDensity is
     * 0, full otherwise. When the choice changes, detaching and re-attaching the fragment runs
     * onCreateView again, which inflates the other layout and calls updateYearReport itself. The
     * two run as separate transactions, as one that does both leaves the view as it is.
     * Returns true only when such a rebuild was committed, so callers skip their own update. While
     * detached or not yet attached the flag still flips, but false is returned so the caller
     * refreshes the present view.
     */
    public boolean switchFragment() {
        // The same compact rule appears in onCreateView and updateYearReport. The three copies
        // must stay identical, or the flag and the layout on screen drift apart.
        int selectedYear = ServiceReportManager.date2ServiceYearInt(mCurrentYear);

        // Example: service year 2025 with density 0 gives compact; service year 2023, or density 1
        // or 2 in any year, gives the full layout.
        boolean shouldBeCompactFragment = selectedYear >= 2024 && reportDensity == 0;

        if (shouldBeCompactFragment && !isCompactFragment) {
            isCompactFragment = true;
            if (isAdded()) {
                FragmentTransaction transaction  = getFragmentManager().beginTransaction();
                transaction.detach(this).commit();
                getFragmentManager().beginTransaction().attach(this).commit();
                return true;
            }
        } else if (!shouldBeCompactFragment && isCompactFragment) {
            isCompactFragment = false;
            if (isAdded()) {
                FragmentTransaction transaction  = getFragmentManager().beginTransaction();
                transaction.detach(this).commit();
                getFragmentManager().beginTransaction().attach(this).commit();
                return true;
            }
        }
        return false;
    }

    /**
     * Time of the last year-navigation tap, in System.currentTimeMillis units. It starts at 0, so
     * canDoubleTap is true until the first tap.
     */
    private long mLastTapTime = 0;
    /**
     * Starts true; onCreateView sets it to the layout it inflates and switchFragment changes it.
     */
    private boolean isCompactFragment = true;

    /**
     * Runs on first display and again after each detach/attach pair from switchFragment. Density
     * and the compact flag must be settled before inflating. The preference and custom-item flags
     * must be read before the final updateYearReport call, because that call and its helpers read
     * them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // The default preferences hold ReportDensity, inputMode, mileageKM and showVideo. The
        // separate "MyPrefsSettings" file read further down holds the RBC and mileage visibility
        // modes.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());

        // ReportDensity defaults to 0. Value 0 enables the compact layout for recent years and the
        // month markers. Value 2 reveals the detailed placements row.
        reportDensity = prefs.getInt("ReportDensity", 0);
        // The field is set to the layout actually inflated, so a later switchFragment compares
        // against what is on screen.
        isCompactFragment = ServiceReportManager.date2ServiceYearInt(mCurrentYear) >= 2024 && reportDensity == 0;
        if (isCompactFragment) {
            view = inflater.inflate(R.layout.serviceyearfragment_compact, container, false);
        } else {
            view = inflater.inflate(R.layout.serviceyearfragment, container, false);
        }
        mView = view;

        // Any inputMode other than "hhmm" clears this flag. It is passed as both flag arguments of
        // every timeToString call in this class.
        mbIsHhmm = prefs.getString("inputMode", "hhmm").equals("hhmm");
        mbIsKilometers = prefs.getBoolean("mileageKM", true);
        boolean showVideo = prefs.getBoolean("showVideo", false);

        // The custom-item flags are cached once per view creation. updateYearReport,
        // onlyMinistryHours and getTimeToAdd read these cached copies, so a change in the manager
        // shows only after the view is rebuilt.
        ServiceReportManager reportManager = ServiceReportManager.getInstance(realm);
        bShowCustom1 = reportManager.isUsingCustom1();
        bShowCustom2 = reportManager.isUsingCustom2();
        bShowCustom3 = reportManager.isUsingCustom3();
        bCustom1IsTime = reportManager.isCustomItem1IsTime();
        bCustom2IsTime = reportManager.isCustomItem2IsTime();
        bCustom3IsTime = reportManager.isCustomItem3IsTime();
        bCustom1Caps = reportManager.isCustomItem1Caps();
        bCustom2Caps = reportManager.isCustomItem2Caps();
        bCustom3Caps = reportManager.isCustomItem3Caps();

        SharedPreferences preferences = getActivity().getSharedPreferences("MyPrefsSettings", Context.MODE_PRIVATE);

        // Only some layouts contain this row, so a null lookup is skipped. Any density other than
        // 2 hides the row.
        View ll = view.findViewById(R.id.llDetailedPlacements);
        if (ll != null) {
            ll.setVisibility(reportDensity == 2 ? View.VISIBLE : View.GONE);
        }

        // Maps the stored text to a mode: "never" gives eNever, "always" gives eAlways, and
        // anything else, including the default "pioneer", gives eWhenPioneer.
        String strWhenRBC = preferences.getString("whenShowRBC", "pioneer");
        meWhenShowRBC = PublicConstants.whenShowRBC.eWhenPioneer;
        if (strWhenRBC.equals("never")) {
            meWhenShowRBC = PublicConstants.whenShowRBC.eNever;
        } else if (strWhenRBC.equals("always")) {
            meWhenShowRBC = PublicConstants.whenShowRBC.eAlways;
        }
        // Same three-way mapping for the mileage row, read under the key "whenShowMilage".
        String strWhenMileage = preferences.getString("whenShowMilage", "pioneer");
        meWhenShowMileage = PublicConstants.whenShowRBC.eWhenPioneer;
        if (strWhenMileage.equals("never")) {
            meWhenShowMileage = PublicConstants.whenShowRBC.eNever;
        } else if (strWhenMileage.equals("always")) {
            meWhenShowMileage = PublicConstants.whenShowRBC.eAlways;
        }
        // Restores the date that onSaveInstanceState stored as epoch milliseconds under "Year".
        if (savedInstanceState != null){
            mCurrentYear.setTime(savedInstanceState.getLong("Year"));
        }

        // Each lookup returns null when the inflated layout lacks that id. updateYearReport
        // null-checks every one of these fields before using it.
        mtxtTotalHoursYear = (TextView)view.findViewById(R.id.TotalHours);
        mlblTotalHoursYear = (TextView)view.findViewById(R.id.LblTotalHours);
        mtxtHoursYear = (TextView)view.findViewById(R.id.ServiceHours);
        mlblHoursYear = (TextView)view.findViewById(R.id.LblServiceHours);
        mtxtRBCHoursYear = (TextView)view.findViewById(R.id.RBCHours);
        mtxtLabelRBCHoursMonth = (TextView)view.findViewById(R.id.LblRBCHours);
        mtxtMagazinesYear = (TextView)view.findViewById(R.id.Magazines);
        mtxtBrochuresYear = (TextView)view.findViewById(R.id.Brochures);
        mtxtBooksYear = (TextView)view.findViewById(R.id.Books);
        mtxtTractsYear = (TextView)view.findViewById(R.id.Tracts);
        mtxtDVDsYear = (TextView)view.findViewById(R.id.Video);
        mtxtPublicationsYear = (TextView)view.findViewById(R.id.Publications);
        mtxtVideoShowingsYear = (TextView)view.findViewById(R.id.VideoShowings);
        mtxtReturnVisitsYear = (TextView)view.findViewById(R.id.ReturnVisits);
        mtxtMileageYear = (TextView)view.findViewById(R.id.Mileage);
        mlblMileageYear = (TextView)view.findViewById(R.id.lblMileage);
        mtxtCustom1 = (TextView)view.findViewById(R.id.custom1);
        mlblCustom1 = (TextView)view.findViewById(R.id.lblCustom1);
        mtxtCustom2 = (TextView)view.findViewById(R.id.custom2);
        mlblCustom2 = (TextView)view.findViewById(R.id.lblCustom2);
        mtxtCustom3 = (TextView)view.findViewById(R.id.custom3);
        mlblCustom3 = (TextView)view.findViewById(R.id.lblCustom3);
        mtxtCustom1Time = (TextView)view.findViewById(R.id.Custom1Time);
        mlblCustom1Time = (TextView)view.findViewById(R.id.LblCustom1Time);
        mtxtCustom2Time = (TextView)view.findViewById(R.id.Custom2Time);
        mlblCustom2Time = (TextView)view.findViewById(R.id.LblCustom2Time);
        mtxtCustom3Time = (TextView)view.findViewById(R.id.Custom3Time);
        mlblCustom3Time = (TextView)view.findViewById(R.id.LblCustom3Time);
        mtxtStudiesYear = (TextView)view.findViewById(R.id.Studies);
        mlblStudiesYear = (TextView)view.findViewById(R.id.LblStudies);
        mtxtStudies2Year = (TextView)view.findViewById(R.id.Studies2);
        mlblStudies2Year = (TextView)view.findViewById(R.id.LblStudies2);

        // These views are the containers of the auxiliary-month and pioneer statistics blocks.
        // updateYearReport shows or hides them as a whole.
        mviewAuxiliaryStatistics = view.findViewById(R.id.AuxStatistics);
        mtxtAuxiliaryMonths = (TextView)view.findViewById(R.id.strAuxMonths);
        mviewYearReportStatistics = view.findViewById(R.id.YearStatistics);
        mtxtHoursLeft = (TextView)view.findViewById(R.id.strHoursLeft);
        mtxtHoursPerMonth = (TextView)view.findViewById(R.id.strHoursPerMonth);
        mtxtHourBalance = (TextView)view.findViewById(R.id.strHoursBalance);

        mtxtPrevYear = (TextView)view.findViewById(R.id.strPrevYear);
        mtxtCurYear = (TextView)view.findViewById(R.id.strCurYear);
        mtxtNextYear = (TextView)view.findViewById(R.id.strNextYear);

        mLayoutMileageYear = view.findViewById(R.id.llMileage);

        mtxtSchools = (TextView)view.findViewById(R.id.txtSchools);
        mtxtSchoolsTime = (TextView)view.findViewById(R.id.txtSchoolTime);
        
        mlblTimeRange = (TextView)view.findViewById(R.id.lblTimeRange);

        // The video row is only ever made visible here: showVideo must be on and density must be
        // non-zero. Otherwise the row keeps the visibility the layout gives it.
        View llVideo = view.findViewById(R.id.llVideo);
        if (llVideo != null && showVideo && reportDensity != 0) {
            llVideo.setVisibility(View.VISIBLE);
        }

        // The month marker views are bound only at density 0, which is the only density for which
        // updateMinistryDone(int, YearReport) writes to them.
        if (reportDensity == 0) {
            txtSeptember = (TextView) view.findViewById(R.id.txtSeptember);
            txtOctober = (TextView) view.findViewById(R.id.txtOctober);
            txtNovember = (TextView) view.findViewById(R.id.txtNovember);
            txtDecember = (TextView) view.findViewById(R.id.txtDecember);
            txtJanuary = (TextView) view.findViewById(R.id.txtJanuary);
            txtFebruary = (TextView) view.findViewById(R.id.txtFebruary);
            txtMarch = (TextView) view.findViewById(R.id.txtMarch);
            txtApril = (TextView) view.findViewById(R.id.txtApril);
            txtMay = (TextView) view.findViewById(R.id.txtMay);
            txtJune = (TextView) view.findViewById(R.id.txtJune);
            txtJuly = (TextView) view.findViewById(R.id.txtJuly);
            txtAugust = (TextView) view.findViewById(R.id.txtAugust);
        }

        // Unlike most views, the two arrows and the year labels are used without null checks, so
        // every layout inflated here must contain them.
        ImageView imgRight = (ImageView)view.findViewById(R.id.imgIndicatorRight);
        ImageView imgLeft = (ImageView)view.findViewById(R.id.imgIndicatorLeft);

        // Next-year arrow: adding one calendar year to a date inside the service year lands in the
        // following service year. If switchFragment committed a rebuild, the new onCreateView
        // refreshes the view; otherwise updateYearReport runs here. The listener is told in both
        // cases, and the tap time feeds canDoubleTap.
        imgRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(mCurrentYear);
                cal.add(Calendar.YEAR, 1);
                mCurrentYear = cal.getTime();
                if (!switchFragment()) {
                    updateYearReport();
                }
                listener.onYearUpdated(mCurrentYear);

                mLastTapTime = System.currentTimeMillis();
            }
        });
        // Tapping the next-year label does exactly what the right arrow does.
        mtxtNextYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(mCurrentYear);
                cal.add(Calendar.YEAR, 1);
                mCurrentYear = cal.getTime();
                if (!switchFragment()) {
                    updateYearReport();
                }
                listener.onYearUpdated(mCurrentYear);

                mLastTapTime = System.currentTimeMillis();
            }
        });
        // Previous-year arrow: the mirror of the next-year handler, moving one calendar year back
        // before the same switch-or-update step.
        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(mCurrentYear);
                cal.add(Calendar.YEAR, -1);
                mCurrentYear = cal.getTime();
                if (!switchFragment()) {
                    updateYearReport();
                }
                listener.onYearUpdated(mCurrentYear);

                mLastTapTime = System.currentTimeMillis();
            }
        });
        // Tapping the previous-year label does exactly what the left arrow does.
        mtxtPrevYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(mCurrentYear);
                cal.add(Calendar.YEAR, -1);
                mCurrentYear = cal.getTime();
                if (!switchFragment()) {
                    updateYearReport();
                }
                listener.onYearUpdated(mCurrentYear);

                mLastTapTime = System.currentTimeMillis();
            }
        });

        // Fills the new views and reports the shown year once per view creation. The listener is
        // non-null here because onAttach runs before onCreateView.
        updateYearReport();
        listener.onYearUpdated(mCurrentYear);

        return view;
    }

    /**
     * Callback the host activity must implement. It receives a date inside the newly shown service
     * year after every navigation tap, every setYear and every view creation.
     */
    public interface OnUpdateYearListener {
        public void onYearUpdated(Date mCurrentYear);
    }
    private OnUpdateYearListener listener = null;
    /**
     * Opens a default Realm instance that lasts until onDetach; updateYearReport treats a non-null
     * realm as the sign that it may run. A host that does not implement OnUpdateYearListener
     * causes a ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        realm = Realm.getDefaultInstance();
        try {
            listener = (OnUpdateYearListener)activity;
        } catch (java.lang.ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implemenet OnUpdateYearListener");
        }
    }

    /**
     * Nulls realm after closing it, so any later updateYearReport call returns at its first check
     * instead of touching the closed instance.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;

        realm.close();
        realm = null;
    }

    /**
     * Stores the selected year as epoch milliseconds under "Year"; onCreateView reads it back when
     * savedInstanceState is not null.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putLong("Year", mCurrentYear.getTime());
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Returns the field itself, not a copy. Navigation replaces mCurrentYear with a new Date
     * rather than changing the old one, so a returned value keeps its time after later navigation.
     */
    public Date getYear() {
        return mCurrentYear;
    }

    /**
     * Before attachment realm is null, so only the date and the compact flag change, and the
     * listener, also null then, is skipped. Once attached, this follows the same switch-or-update
     * path as the navigation handlers.
     */
    public void setYear(Date date) {
        mCurrentYear = date;
        if (!switchFragment()) {
            updateYearReport();
        }
        if (listener != null) {
            listener.onYearUpdated(date);
        }
    }

    /**
     * True when more than 1000 ms have passed since the last navigation tap. Example: a tap at
     * 5000 ms gives false at 5800 and true at 6100.
     */
    public boolean canDoubleTap() {
        return (System.currentTimeMillis() - mLastTapTime) > 1000;
    }
    /**
     * The full layout always shows ministry time. The compact layout shows it only when the year
     * has one of these roles or any month goals.
     */
    private boolean shouldShowMinistryTime(boolean isCompact, YearReport curYear) {
        return !isCompact || curYear.isCircuitOversser() || curYear.isMissionary() || curYear.isSpecialPioneer() || curYear.isPioneer() || curYear.hasAnyMonthGoals();
    }

    /**
     * Writes the twelve month markers only at density 0; other densities leave those views as they
     * are.
     */
    private void updateMinistryDone(int reportDensity, YearReport curYear) {
        if (reportDensity == 0) {
            Calendar CurrentMonth = Calendar.getInstance();
            int currentMonth = CurrentMonth.get(Calendar.MONTH);
            // Calendar.MONTH is 0-based, so adding 1 gives the calendar month 1-12 that
            // month2ServiceMonth expects.
            int currentServiceMonth = ServiceReportManager.month2ServiceMonth(currentMonth + 1);
            int currentServiceYear = ServiceReportManager.date2ServiceYearInt(CurrentMonth.getTime());

            Calendar ServiceYear = Calendar.getInstance();
            ServiceYear.setTime(mCurrentYear);
            // Compares service year numbers; when the selected year is later than the running one,
            // every month gets the true flag.
            boolean inFuture = curYear.getYear() > currentServiceYear;

            // Service month n is paired with its calendar month through serviceMonth2Month. The
            // flag is true when the year is in the future or n is after the current service month.
            // Example: at current service month 3 in the running year, months 1-3 get false and
            // months 4-12 get true.
            updateMinistryDone(txtSeptember, curYear.getMonth(serviceMonth2Month(1)), inFuture || 1 > currentServiceMonth);
            updateMinistryDone(txtOctober, curYear.getMonth(serviceMonth2Month(2)), inFuture || 2 > currentServiceMonth);
            updateMinistryDone(txtNovember, curYear.getMonth(serviceMonth2Month(3)), inFuture || 3 > currentServiceMonth);
            updateMinistryDone(txtDecember, curYear.getMonth(serviceMonth2Month(4)), inFuture || 4 > currentServiceMonth);
            updateMinistryDone(txtJanuary, curYear.getMonth(serviceMonth2Month(5)), inFuture || 5 > currentServiceMonth);
            updateMinistryDone(txtFebruary, curYear.getMonth(serviceMonth2Month(6)), inFuture || 6 > currentServiceMonth);
            updateMinistryDone(txtMarch, curYear.getMonth(serviceMonth2Month(7)), inFuture || 7 > currentServiceMonth);
            updateMinistryDone(txtApril, curYear.getMonth(serviceMonth2Month(8)), inFuture || 8 > currentServiceMonth);
            updateMinistryDone(txtMay, curYear.getMonth(serviceMonth2Month(9)), inFuture || 9 > currentServiceMonth);
            updateMinistryDone(txtJune, curYear.getMonth(serviceMonth2Month(10)), inFuture || 10 > currentServiceMonth);
            updateMinistryDone(txtJuly, curYear.getMonth(serviceMonth2Month(11)), inFuture || 11 > currentServiceMonth);
            updateMinistryDone(txtAugust, curYear.getMonth(serviceMonth2Month(12)), inFuture || 12 > currentServiceMonth);
        }
    }

    private void updateMinistryDone(TextView textView, ServiceSession session, boolean isBeforeCurrentDate) {
        if (textView != null) {
            if (session.hasDoneMinistry()) {
                textView.setText("\u2713");
            } else {
                if (isBeforeCurrentDate) {
                    textView.setText("-");
                } else {
                    textView.setText("\u2a09");
                }
            }
        }
    }

    /**
     * Fetches the year report, then builds two sessions. yearSession holds the whole year's
     * totals; totalSession sums only the months up to the current one and feeds every average. It
     * then writes, in order, hours and RBC, counted items, mileage, auxiliary months, custom
     * items, schools, pioneer statistics and the year labels.
     */
    public void updateYearReport()
    {
        if (realm == null) {
            // Not attached yet
            return;
        }

        // Density is re-read on every update, so density-dependent parts follow the preference at
        // once. The layout itself changes only through switchFragment or a rebuild.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        reportDensity = prefs.getInt("ReportDensity", 0);
        // This local copy uses the same rule as onCreateView, evaluated for the current
        // mCurrentYear. Here it only decides whether ministry time is shown.
        boolean isCompactFragment = ServiceReportManager.date2ServiceYearInt(mCurrentYear) >= 2024 && reportDensity == 0;

        Date yearDate = mCurrentYear;
        ServiceReportManager reportManager = ServiceReportManager.getInstance(realm);
        // The manager gets a clone, so mCurrentYear is never the object handed to it.
        YearReport curYear = reportManager.getServiceYear(realm, (Date)yearDate.clone());

        // Drives the visibility of the total-hours and hours rows below.
        boolean isMinistryReport = shouldShowMinistryTime(isCompactFragment, curYear);
        ServiceSession yearSession = curYear.getServiceYearReport();
        // Two year totals from the report: one with capping applied and one without. The cached
        // flags tell the report which custom items count as time and which of those are capped.
        Time yearTimeCapped = curYear.getServiceYearCappedTime(bCustom1IsTime, bCustom1Caps, bCustom2IsTime, bCustom2Caps, bCustom3IsTime, bCustom3Caps);
        Time yearTime = curYear.getServiceYearTotalTime(bCustom1IsTime, bCustom2IsTime, bCustom3IsTime);
        StringBuilder strBuild = new StringBuilder();
        // "###.#" prints at most one decimal and no grouping: 8.333 prints as "8.3" and 12.0 as
        // "12".
        DecimalFormat df = new DecimalFormat("###.#");
        Calendar currentCalendar = Calendar.getInstance();
        Calendar selectedCalendar = Calendar.getInstance();
        selectedCalendar.setTime(yearDate);
        currentCalendar.setTime(new Date());
        // Both values are calendar years of the service-year dates. Their equality decides whether
        // the selected year is the one running now.
        int selectedCalYear = DateUtils.dateToYear(ServiceReportManager.date2ServiceYear(yearDate));
        int currentCalYear = DateUtils.dateToYear(ServiceReportManager.date2ServiceYear(new Date()));
        ServiceSession totalSession = new ServiceSession();
        float numMonths = 0;
        // Current service month, 1-12, used for both the averaging range and the pioneer
        // statistics.
        int currentServiceMonth = ServiceReportManager.month2ServiceMonth(currentCalendar.get(Calendar.MONTH) + 1);
        int monthStrider;
        // In the first service month of the running year no month is complete yet. So that month
        // alone is the average base, with numMonths 1, which keeps the averages from dividing by
        // zero.
        if (currentServiceMonth == 1 && selectedCalYear == currentCalYear) {
            totalSession = curYear.getMonth(serviceMonth2Month(currentServiceMonth));
            numMonths = 1;
        } else {
            // For the running year this covers the completed months 1 to currentServiceMonth-1;
            // for any other year, all 12. Example: current service month 5 sums months 1-4 and
            // sets numMonths to 4.
            monthStrider = (selectedCalYear == currentCalYear ? currentServiceMonth : 13);
            for (int i=1; i<monthStrider; ++i) {
                ServiceSession session = curYear.getMonth(serviceMonth2Month(i));
                totalSession.add(session);
                ++numMonths;
            }

            // totalSession's study-person count is replaced by the plain sum of the same months'
            // counts, so the studies average uses exactly that sum.
            int studies = 0;
            for (int i=1 ; i<monthStrider; ++i) {
                studies += curYear.getMonth(serviceMonth2Month(i)).getStudyPersons();
            }
            totalSession.setStudyPersons(studies);
        }

        // If any month of the year is marked Bethelite, the RBC row gets the Bethel label instead
        // of the RBC one.
        boolean isBethelite = false;
        for (int i=1; i<=12; ++i) {
            if (curYear.getMonthReport(serviceMonth2Month(i)).isBethelite()) {
                isBethelite = true;
                break;
            }
        }

        // Updates the month markers; the call itself checks for density 0.
        updateMinistryDone(reportDensity, curYear);

        if (mtxtTotalHoursYear != null) {
            mtxtTotalHoursYear.setVisibility(isMinistryReport ? View.VISIBLE : View.GONE);
            strBuild.setLength(0);
            strBuild.append(timeToString(yearTime, mbIsHhmm, mbIsHhmm));
            // The capped figure is added in parentheses after "^" only when capping changed the
            // total; otherwise the total is shown alone.
            if (yearTime.getTime() != yearTimeCapped.getTime()) {
                strBuild.append(" (^ ");
                strBuild.append(timeToString(yearTimeCapped, mbIsHhmm, mbIsHhmm));
                strBuild.append(")");
            }
            mtxtTotalHoursYear.setText(strBuild.toString());
        }

        if (mtxtHoursYear != null) {
            mtxtHoursYear.setVisibility(isMinistryReport ? View.VISIBLE : View.GONE);
            mlblHoursYear.setVisibility(isMinistryReport ? View.VISIBLE : View.GONE);

            Time minTime = yearSession.getHours();
            strBuild.setLength(0);
            strBuild.append(timeToString(minTime, mbIsHhmm, mbIsHhmm));
            // The average follows only a non-zero total. It divides totalSession's hours by
            // numMonths, so it covers completed months, while the first figure is the whole year.
            // Example: 30 hours over 3 completed months averages 10.
            if (minTime.getTime() > 0) {
                strBuild.append(" (\u00F8 ");
                Time averageTime = new Time(totalSession.getHours().toDouble() / (double) numMonths);
                strBuild.append(timeToString(averageTime, mbIsHhmm, mbIsHhmm));
                strBuild.append(")");
            }
            mtxtHoursYear.setText(strBuild.toString());
        }

        // Records whether the RBC row ended up shown; onlyMinistryHours receives it below.
        boolean doShowRBC = false;
        if (mtxtRBCHoursYear != null && mtxtLabelRBCHoursMonth != null) {
            // Shown when the year has RBC minutes, or the mode is eAlways, or the mode is
            // eWhenPioneer and the year is a pioneer year. eNever hides the row only while the
            // minutes are zero.
            if (yearSession.getRbcMinutes() != 0 || ((meWhenShowRBC != PublicConstants.whenShowRBC.eWhenPioneer || curYear.isPioneer()) && meWhenShowRBC != PublicConstants.whenShowRBC.eNever)) {
                if (isBethelite) {
                    mtxtLabelRBCHoursMonth.setText(getString(R.string.ldc_bethel_hours));
                } else {
                    mtxtLabelRBCHoursMonth.setText(getString(R.string.strRBCHours));
                }

                mtxtRBCHoursYear.setVisibility(View.VISIBLE);
                mtxtLabelRBCHoursMonth.setVisibility(View.VISIBLE);
                Time minTime = yearSession.getRbcHours();
                strBuild.setLength(0);
                strBuild.append(timeToString(minTime, mbIsHhmm, mbIsHhmm));
                if (minTime.getTime() > 0) {
                    strBuild.append(" (\u00F8 ");
                    Time averageTime = new Time(totalSession.getRbcHours().toDouble() / (double) numMonths);
                    strBuild.append(timeToString(averageTime, mbIsHhmm, mbIsHhmm));
                    strBuild.append(")");
                }

                doShowRBC = true;

                mtxtRBCHoursYear.setText(strBuild.toString());
            } else {
                mtxtRBCHoursYear.setVisibility(View.GONE);
                mtxtLabelRBCHoursMonth.setVisibility(View.GONE);
            }
        }

        // only ministry hours
        if (mlblTotalHoursYear != null && mlblHoursYear != null && mtxtHoursYear != null) {
            // This runs after the hours and RBC blocks, so it overrides their visibility. When
            // only ministry hours count, the total row takes over the hours text, average
            // included, and the separate hours row is hidden.
            if (onlyMinistryHours(yearSession, doShowRBC)) {
                mlblTotalHoursYear.setText(R.string.strHoursBig);
                mlblHoursYear.setVisibility(View.GONE);
                mtxtHoursYear.setVisibility(View.GONE);
                mtxtTotalHoursYear.setText(mtxtHoursYear.getText());
            } else {
                mlblTotalHoursYear.setText(R.string.total_hours);
                mlblHoursYear.setVisibility(View.VISIBLE);
                mtxtHoursYear.setVisibility(View.VISIBLE);
            }

            mlblTotalHoursYear.setVisibility(isMinistryReport ? View.VISIBLE : View.GONE);
        }

        if (mtxtPublicationsYear != null) {
            float val = yearSession.getPlacements();
            strBuild.setLength(0);
            strBuild.append(df.format(val));
            if (val > 0) {
                strBuild.append(" (\u00F8 ");
                strBuild.append(df.format(totalSession.getPlacements() / numMonths));
                strBuild.append(")");
            }
            mtxtPublicationsYear.setText(strBuild.toString());
        }

        if (mtxtMagazinesYear != null) {
            float val = yearSession.getMagazines();
            strBuild.setLength(0);
            strBuild.append(df.format(val));
            if (val > 0) {
                strBuild.append(" (\u00F8 ");
                strBuild.append(df.format(totalSession.getMagazines() / numMonths));
                strBuild.append(")");
            }
            mtxtMagazinesYear.setText(strBuild.toString());
        }

        if (mtxtBrochuresYear != null) {
            float val = yearSession.getBrochures();
            strBuild.setLength(0);
            strBuild.append( df.format(val));
            if (val > 0) {
                strBuild.append(" (\u00F8 ");
                strBuild.append(df.format(totalSession.getBrochures() / numMonths));
                strBuild.append(")");
            }
            mtxtBrochuresYear.setText(strBuild.toString());
        }

        if (mtxtBooksYear != null) {
            float val = yearSession.getBooks();
            strBuild.setLength(0);
            strBuild.append(df.format(val));
            if (val > 0) {
                strBuild.append(" (\u00F8 ");
                strBuild.append(df.format(totalSession.getBooks() / numMonths));
                strBuild.append(")");
            }
            mtxtBooksYear.setText(strBuild.toString());
        }

        if (mtxtTractsYear != null) {
            float val = yearSession.getTracts();
            strBuild.setLength(0);
            strBuild.append(df.format(val));
            if (val > 0) {
                strBuild.append(" (\u00F8 ");
                strBuild.append(df.format(totalSession.getTracts() / numMonths));
                strBuild.append(")");
            }
            mtxtTractsYear.setText(strBuild.toString());
        }

        if (mtxtVideoShowingsYear != null) {
            float val = yearSession.getVideoShowings();
            strBuild.setLength(0);
            strBuild.append(df.format(val));
            if (val > 0) {
                strBuild.append(" (\u00F8 ");
                strBuild.append(df.format(totalSession.getVideoShowings() / numMonths));
                strBuild.append(")");
            }
            mtxtVideoShowingsYear.setText(strBuild.toString());
        }

        if (mtxtDVDsYear != null) {
            float val = yearSession.getDvds();
            strBuild.setLength(0);
            strBuild.append(df.format(val));
            if (val > 0) {
                strBuild.append(" (\u00F8 ");
                strBuild.append(df.format(totalSession.getDvds() / numMonths));
                strBuild.append(")");
            }
            mtxtDVDsYear.setText(strBuild.toString());
        }

        if (mtxtReturnVisitsYear != null) {
            float val = yearSession.getRetVisits();
            strBuild.setLength(0);
            strBuild.append(df.format(val));
            if (val > 0) {
                strBuild.append(" (\u00F8 ");
                strBuild.append(df.format(totalSession.getRetVisits() / numMonths));
                strBuild.append(")");
            }
            mtxtReturnVisitsYear.setText(strBuild.toString());
        }

        if (mtxtStudiesYear != null) {
            // The studies figure adds added studies and study persons. Its average uses the same
            // two fields of totalSession, whose person count was summed month by month above.
            float val = yearSession.getAddedStudies() + yearSession.getStudyPersons();
            strBuild.setLength(0);
            strBuild.append(df.format(val));
            if (val > 0) {
                strBuild.append(" (\u00F8 ");
                strBuild.append(df.format((totalSession.getStudyPersons() + totalSession.getAddedStudies()) / numMonths));
                strBuild.append(")");
            }
            mtxtStudiesYear.setText(strBuild.toString());
        }

        // Shows the year's maximum study count, and labels the two studies rows with the maximum
        // and accumulated strings.
        if (mtxtStudies2Year != null) {
            mtxtStudies2Year.setText(String.valueOf(curYear.getMaxNumberOfStudies()));
        }
        if (mlblStudies2Year != null) {
            mlblStudies2Year.setText(getString(R.string.strStudiesMax));
        }
        if (mlblStudiesYear != null) {
            mlblStudiesYear.setText(getString(R.string.strStudiesAcc));
        }

        if (mtxtMileageYear != null) {
            // Hidden for eNever, or for eWhenPioneer when isSpecialPioneerOrMissionary is false;
            // eAlways always shows it. The total uses "%.1f" in the chosen unit, and the average
            // uses df.
            if ((meWhenShowMileage == PublicConstants.whenShowRBC.eWhenPioneer && !curYear.isSpecialPioneerOrMissionary()) || meWhenShowMileage == PublicConstants.whenShowRBC.eNever) {
                mLayoutMileageYear.setVisibility(View.GONE);
            } else {
                mLayoutMileageYear.setVisibility(View.VISIBLE);
                strBuild.setLength(0);
                strBuild.append(String.format("%.1f", yearSession.getMileage(mbIsKilometers)));
                if (yearSession.getMileage(true) > 0) {
                    strBuild.append(" (\u00F8 ");
                    strBuild.append(df.format(totalSession.getMileage(mbIsKilometers) / numMonths));
                    strBuild.append(")");
                }
                mtxtMileageYear.setText(strBuild.toString());
                // The label follows the same unit flag used for the figures above.
                mlblMileageYear.setText(getText(mbIsKilometers ? R.string.strKilometersBig : R.string.strMilesBig));
            }
        }

        // Counts the months whose report is flagged auxiliary by walking indexes 1-12; the block
        // appears only when at least one is found.
        int numberOfAuxMonths = 0;
        for (int i=1; i<=12; ++i) {
            if (curYear.getMonthReport(i).isAuxiliry()) {
                ++numberOfAuxMonths;
            }
        }
        if (mviewAuxiliaryStatistics != null && mtxtAuxiliaryMonths != null) {
            if (numberOfAuxMonths > 0) {
                mviewAuxiliaryStatistics.setVisibility(View.VISIBLE);
                mtxtAuxiliaryMonths.setText(String.valueOf(numberOfAuxMonths));
            } else {
                mviewAuxiliaryStatistics.setVisibility(View.GONE);
            }
        }

        // Custom count items use the counted-item pattern; their labels take the names the manager
        // holds.
        if (mtxtCustom1 != null && mlblCustom1 != null) {
            float val = yearSession.getCustom1();
            strBuild.setLength(0);
            strBuild.append(df.format(val));
            if (val > 0) {
                strBuild.append(" (\u00F8 ");
                strBuild.append(df.format(totalSession.getCustom1() / numMonths));
                strBuild.append(")");
            }
            mtxtCustom1.setText(strBuild.toString());
            mlblCustom1.setText(reportManager.getCustom1());
        }

        if (mtxtCustom2 != null && mlblCustom2 != null) {
            float val = yearSession.getCustom2();
            strBuild.setLength(0);
            strBuild.append(df.format(val));
            if (val > 0) {
                strBuild.append(" (\u00F8 ");
                strBuild.append(df.format(totalSession.getCustom2() / numMonths));
                strBuild.append(")");
            }
            mtxtCustom2.setText(strBuild.toString());
            mlblCustom2.setText(reportManager.getCustom2());
        }

        if (mtxtCustom3 != null && mlblCustom3 != null) {
            float val = yearSession.getCustom3();
            strBuild.setLength(0);
            strBuild.append(df.format(val));
            if (val > 0) {
                strBuild.append(" (\u00F8 ");
                strBuild.append(df.format(totalSession.getCustom3() / numMonths));
                strBuild.append(")");
            }
            mtxtCustom3.setText(strBuild.toString());
            mlblCustom3.setText(reportManager.getCustom3());
        }

        // Custom time items use the hours pattern: time string first, then the time average over
        // numMonths when the total is above zero.
        if (mtxtCustom1Time != null && mlblCustom1Time != null) {
            Time itemTime = yearSession.getCustom1Time();
            strBuild.setLength(0);
            strBuild.append(timeToString(itemTime, mbIsHhmm, mbIsHhmm));
            if (itemTime.getTime() > 0) {
                strBuild.append(" (\u00F8 ");
                Time averageTime = new Time(totalSession.getCustom1Time().toDouble() / (double) numMonths);
                strBuild.append(timeToString(averageTime, mbIsHhmm, mbIsHhmm));
                strBuild.append(")");
            }
            mtxtCustom1Time.setText(strBuild.toString());
            mlblCustom1Time.setText(reportManager.getCustom1());
        }

        if (mtxtCustom2Time != null && mlblCustom2Time != null) {
            Time itemTime = yearSession.getCustom2Time();
            strBuild.setLength(0);
            strBuild.append(timeToString(itemTime, mbIsHhmm, mbIsHhmm));
            if (itemTime.getTime() > 0) {
                strBuild.append(" (\u00F8 ");
                Time averageTime = new Time(totalSession.getCustom2Time().toDouble() / (double) numMonths);
                strBuild.append(timeToString(averageTime, mbIsHhmm, mbIsHhmm));
                strBuild.append(")");
            }
            mtxtCustom2Time.setText(strBuild.toString());
            mlblCustom2Time.setText(reportManager.getCustom2());
        }

        if (mtxtCustom3Time != null && mlblCustom3Time != null) {
            Time itemTime = yearSession.getCustom3Time();
            strBuild.setLength(0);
            strBuild.append(timeToString(itemTime, mbIsHhmm, mbIsHhmm));
            if (itemTime.getTime() > 0) {
                strBuild.append(" (\u00F8 ");
                Time averageTime = new Time(totalSession.getCustom3Time().toDouble() / (double) numMonths);
                strBuild.append(timeToString(averageTime, mbIsHhmm, mbIsHhmm));
                strBuild.append(")");
            }
            mtxtCustom3Time.setText(strBuild.toString());
            mlblCustom3Time.setText(reportManager.getCustom3());
        }

        // The custom item is hidden when not in use and its year count is 0 or less. Otherwise a
        // time item shows its time pair and any other item shows llCustom, and the views of the
        // other kind keep their current visibility. Example: custom 1 not in use but counted 3
        // this year stays visible.
        if (mView != null) {
            if (!bShowCustom1 && yearSession.getCustom1() <= 0) {
                mView.findViewById(R.id.LblCustom1Time).setVisibility(View.GONE);
                mView.findViewById(R.id.Custom1Time).setVisibility(View.GONE);
                mView.findViewById(R.id.llCustom1).setVisibility(View.GONE);
            } else {
                if (bCustom1IsTime) {
                    mView.findViewById(R.id.LblCustom1Time).setVisibility(View.VISIBLE);
                    mView.findViewById(R.id.Custom1Time).setVisibility(View.VISIBLE);
                } else {
                    mView.findViewById(R.id.llCustom1).setVisibility(View.VISIBLE);
                }
            }
        }

        if (mView != null) {
            if (!bShowCustom2 && yearSession.getCustom2() <= 0) {
                mView.findViewById(R.id.LblCustom2Time).setVisibility(View.GONE);
                mView.findViewById(R.id.Custom2Time).setVisibility(View.GONE);
                mView.findViewById(R.id.llCustom2).setVisibility(View.GONE);
            } else {
                if (bCustom2IsTime) {
                    mView.findViewById(R.id.LblCustom2Time).setVisibility(View.VISIBLE);
                    mView.findViewById(R.id.Custom2Time).setVisibility(View.VISIBLE);
                } else {
                    mView.findViewById(R.id.llCustom2).setVisibility(View.VISIBLE);
                }
            }
        }

        if (mView != null) {
            if (!bShowCustom3 && yearSession.getCustom3() <= 0) {
                mView.findViewById(R.id.LblCustom3Time).setVisibility(View.GONE);
                mView.findViewById(R.id.Custom3Time).setVisibility(View.GONE);
                mView.findViewById(R.id.llCustom3).setVisibility(View.GONE);
            } else {
                if (bCustom3IsTime) {
                    mView.findViewById(R.id.LblCustom3Time).setVisibility(View.VISIBLE);
                    mView.findViewById(R.id.Custom3Time).setVisibility(View.VISIBLE);
                } else {
                    mView.findViewById(R.id.llCustom3).setVisibility(View.VISIBLE);
                }
            }
        }

        // Builds two parallel multi-line texts, school names and hours, whose lines stay aligned
        // because each group adds exactly one line to each builder.
        if (mtxtSchools != null && mtxtSchoolsTime != null) {
            StringBuilder schoolBuilder = new StringBuilder();
            StringBuilder hoursBuilder = new StringBuilder();

            Calendar cal = Calendar.getInstance();
            // Day 1 is set first, so setting a shorter month below cannot roll over; from the
            // 31st, February would otherwise become March. Only the month name is formatted, so
            // the year is left alone.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            for (int i=1; i<=12; ++i) {
                List<SchoolInfoItem> list = curYear.getMonthReport(serviceMonth2Month(i)).getSchoolInfoItem();

                if (list != null && list.size() > 0)
                {
                    cal.set(Calendar.MONTH, serviceMonth2Month(i) - 1);

                    // Group identical schools (same name and hours)
                    ArrayList<ArrayList<SchoolInfoItem>> groups = new ArrayList<>();
                    // Items with the same name and hours within one month fall into one group. A
                    // new group starts only when none matches, so each item lands in exactly one
                    // group.
                    for (SchoolInfoItem info : list) {
                        boolean isInGroup = false;
                        for (ArrayList<SchoolInfoItem> group : groups) {
                            if (group.get(0).msName.equals(info.msName) && group.get(0).miHours == info.miHours) {
                                group.add(info);
                                isInGroup = true;
                            }
                        }
                        if (!isInGroup) {
                            ArrayList<SchoolInfoItem> group = new ArrayList<>();
                            group.add(info);
                            groups.add(group);
                        }
                    }
                    // Example: two entries "A" with 5 hours in one month give the name line "A
                    // (month name)" and the hours line "2x5"; a single entry gives just "5".
                    for (ArrayList<SchoolInfoItem> group : groups) {
                        if (schoolBuilder.length() > 0) {
                            schoolBuilder.append("\n");
                        }
                        if (hoursBuilder.length() > 0) {
                            hoursBuilder.append("\n");
                        }
                        schoolBuilder.append(group.get(0).msName);
                        schoolBuilder.append(" (").append(mMonthFormat.format(cal.getTime())).append(")");
                        if (group.size() > 1) {
                            hoursBuilder.append(group.size()).append("x");
                        }
                        hoursBuilder.append(group.get(0).miHours);
                    }
                }

                // Visibility is set after each month. The state after the last month decides what
                // stays: shown if any month had school entries, hidden otherwise.
                if (hoursBuilder.length() > 0) {
                    mtxtSchools.setVisibility(View.VISIBLE);
                    mtxtSchoolsTime.setVisibility(View.VISIBLE);
                    mtxtSchools.setText(schoolBuilder.toString());
                    mtxtSchoolsTime.setText(hoursBuilder.toString());
                } else {
                    mtxtSchools.setVisibility(View.GONE);
                    mtxtSchoolsTime.setVisibility(View.GONE);
                }
            }
        }

        // Pioneer statistics appear only for pioneer years that are not infirm, and only when the
        // layout has all four statistic views.
        if
        (curYear.isPioneer() && !curYear.isInfirmPioneer() && mtxtHoursLeft != null && mtxtHourBalance != null && mtxtHoursPerMonth != null && mviewYearReportStatistics != null)
        {
            // Any other year uses 13, so loops bounded by curMonth cover all twelve months; the
            // running year stops at the current service month.
            int curMonth = selectedCalYear != currentCalYear ? 13 : ServiceReportManager.month2ServiceMonth(currentCalendar.get(Calendar.MONTH) + 1);
            // Service month in which pioneering starts this year; every goal and balance below
            // counts from it.
            int startMonth = ServiceReportManager.month2ServiceMonth(curYear.firstPioneerMonth());
            // For service year 2023 the counting never starts before service month 7.
            if (curYear.getYear() == 2023) {
                startMonth = Math.max(startMonth, 7);
            }

            // set header
            Calendar firstPioneerMonthCal = Calendar.getInstance();
            firstPioneerMonthCal.set(Calendar.DAY_OF_MONTH, 1);
            firstPioneerMonthCal.set(Calendar.MONTH, curYear.firstPioneerMonth() - 1);
            // Calendar months 1-8 fall in the service year's own number, later months in the year
            // before. Example: service year 2024 with first pioneer month 10 gives 2023.
            firstPioneerMonthCal.set(Calendar.YEAR, curYear.firstPioneerMonth() <= 8 ? selectedCalYear : selectedCalYear - 1);
            mlblTimeRange.setText(String.format(getString(R.string.strPioneerYear), mMonthYearFormat.format(firstPioneerMonthCal.getTime())));

            // First case: pioneering started before the current month of the running year, or the
            // selected year is any other year.
            if (selectedCalYear == currentCalYear && startMonth < curMonth || selectedCalYear != currentCalYear) {
                float actuallyDoneTime = 0;
                int schoolHours = 0;
                // Months in the pioneer year: a start at service month 1 gives 12, one at service
                // month 7 gives 6.
                float monthsLeft = 12 - startMonth + 1;
                // Get all reported hours from all past months
                for (int i = startMonth; i < curMonth; i++) {
                    // Sums, for each month before curMonth, the time getTimeToAdd credits after
                    // its cap rule. That month's school hours are added separately as credited
                    // hours.
                    MonthReport report = curYear.getMonthReport(serviceMonth2Month(i));

                    actuallyDoneTime += getTimeToAdd(report.getMonthReport(), curYear.getYear()).toDouble();

                    List<SchoolInfoItem> list = report.getSchoolInfoItem();
                    if (list != null) {
                        for (SchoolInfoItem item : list) {
                            schoolHours += item.miHours;
                        }
                    }
                }

                // Bethel months before 2020 are credited with 5 hours each
                int bethelHours = 0;
                for (int i=startMonth; i<=12; ++i) {
                    if (curYear.getMonthReport(serviceMonth2Month(i)).isBethelite()) {
                        if (curYear.getYear() < 2020) {
                            bethelHours += 5;
                        }
                    }
                }

                // School hours and the fixed Bethel credit together form the credited hours
                // subtracted from the goal.
                int creditedHours = schoolHours + bethelHours;

                // Include the current month when viewing the current service year
                float doneTimeWithCurrentMonth = actuallyDoneTime;
                if (selectedCalYear == currentCalYear)
                {
                    // The current month's time goes only into doneTimeWithCurrentMonth and its
                    // school hours into creditedHours. actuallyDoneTime keeps the completed months
                    // alone, for the per-month figure and the balance.
                    MonthReport report = curYear.getMonthReport(serviceMonth2Month(curMonth));
                    doneTimeWithCurrentMonth += getTimeToAdd(report.getMonthReport(), curYear.getYear()).toDouble();

                    List<SchoolInfoItem> list = report.getSchoolInfoItem();
                    if (list != null) {
                        for (SchoolInfoItem item : list) {
                            creditedHours += item.miHours;
                        }
                    }
                }

                // Goal = pioneer hours times months in the pioneer year, e.g. 50 × 12 = 600 for
                // service year 2024 starting in month 1. Hours left = goal - credited - done,
                // shown as "0" when not positive: 600 - 10 - 250 = 340.
                float goalTime = getPioneerHours(curYear.getYear()) * monthsLeft;
                if (goalTime - creditedHours - doneTimeWithCurrentMonth > 0) {
                    mtxtHoursLeft.setText(timeToString(new Time(goalTime - creditedHours - doneTimeWithCurrentMonth), mbIsHhmm, mbIsHhmm));
                } else {
                    mtxtHoursLeft.setText("0");
                }

                // For years other than the running one there is no per-month figure or balance, so
                // both show "-".
                if (selectedCalYear != currentCalYear) {
                    mtxtHoursPerMonth.setText("-");
                    mtxtHourBalance.setText("-");
                } else {
                    // Remaining goal spread over the months left, the current one included.
                    // Example: goal 600, nothing credited, 150 done with curMonth 4 gives 450 / 9
                    // = 50 per month.
                    mtxtHoursPerMonth.setText(timeToString(new Time((goalTime - creditedHours - actuallyDoneTime) / (12 - curMonth + 1)), mbIsHhmm, mbIsHhmm));
                    // Same fixed credit as above, but limited to months before curMonth, so the
                    // expected hours so far shrink by the Bethel months already passed.
                    float pastBethelHours = 0;
                    for (int i = startMonth; i < curMonth; i++) {
                        MonthReport report = curYear.getMonthReport(serviceMonth2Month(i));
                        if(report.isBethelite()) {
                            if (curYear.getYear() < 2020) {
                                pastBethelHours += 5;
                            }
                        }
                    }

                    // Balance = done - (pioneer hours × completed months - past Bethel credit) +
                    // credited - Bethel credit. Example: 2024, start 1, curMonth 4, 160 done, no
                    // credits gives 160 - 150 = +10. A "+" is prefixed only to positive values.
                    float balance = actuallyDoneTime - (getPioneerHours(curYear.getYear()) * (curMonth - startMonth) - pastBethelHours) + creditedHours - bethelHours;
                    mtxtHourBalance.setText((balance > 0 ? "+" : "") + timeToString(new Time(balance), mbIsHhmm, mbIsHhmm));
                }
                mviewYearReportStatistics.setVisibility(View.VISIBLE);
            }
            else if (selectedCalYear == currentCalYear && startMonth == curMonth) // pioneer year starts in the current month
            {
                // Second case: pioneering starts in the current month of the running year, so
                // there are no completed pioneer months yet.
                mviewYearReportStatistics.setVisibility(View.VISIBLE);
                int creditedHours = 0;
                int bethelMonths = 0;

                // With startMonth equal to curMonth the loop below covers no months, so done time
                // comes only from the current month added further down.
                float monthsLeft = 12 - startMonth + 1;
                // Get all reported hours from all past months
                float actuallyDoneTime = 0;
                for (int i = startMonth; i < curMonth; i++) {
                    MonthReport report = curYear.getMonthReport(serviceMonth2Month(i));
                    actuallyDoneTime += getTimeToAdd(report.getMonthReport(), curYear.getYear()).toDouble();

                    List<SchoolInfoItem> list = report.getSchoolInfoItem();
                    if (list != null) {
                        for (SchoolInfoItem item : list) {
                            creditedHours += item.miHours;
                        }
                    }
                }

                // Bethel months before 2020 are credited with 5 hours each
                for (int i=startMonth; i<=12; ++i) {
                    // Every Bethelite month from the start on is counted into bethelMonths in any
                    // year, while the fixed 5-hour credit applies only to years before 2020.
                    if (curYear.getMonthReport(serviceMonth2Month(i)).isBethelite()) {
                        if (curYear.getYear() < 2020) {
                            creditedHours += 5;
                        }
                        ++bethelMonths;
                    }
                }

                boolean finalMonthBethelite = false;
                if (selectedCalYear == currentCalYear) {
                    // Adds the current month's time, then looks for the first Bethelite month from
                    // the start. report ends as that month, or month 12 if none is found, and its
                    // school hours are credited.
                    MonthReport report = curYear.getMonthReport(serviceMonth2Month(curMonth));
                    actuallyDoneTime += getTimeToAdd(curYear.getMonth(serviceMonth2Month(curMonth)), curYear.getYear()).toDouble();

                    for (int i=startMonth; i<=12; ++i) {
                        report = curYear.getMonthReport(serviceMonth2Month(i));
                        finalMonthBethelite  = report.isBethelite();
                        if (finalMonthBethelite) {
                            break;
                        }
                    }
                    List<SchoolInfoItem> list = report.getSchoolInfoItem();
                    if (list != null) {
                        for (SchoolInfoItem item : list) {
                            creditedHours += item.miHours;
                        }
                    }
                }

                // Goal and hours left follow the first case, using actuallyDoneTime, which here
                // holds only the current month.
                float goalTime = getPioneerHours(curYear.getYear()) * monthsLeft;
                if (goalTime - creditedHours - actuallyDoneTime > 0) {
                    mtxtHoursLeft.setText(timeToString(new Time(goalTime - creditedHours - actuallyDoneTime), mbIsHhmm, mbIsHhmm));
                } else {
                    mtxtHoursLeft.setText("0");
                }

                // At the start of the pioneer year nothing is owed yet, so the balance is "0".
                mtxtHourBalance.setText("0");
                if (finalMonthBethelite) {
                    // Bethel months weigh in at DateUtils.getMaxBethelHours and the rest at
                    // pioneer hours, averaged over the months left. Example: 12 months with 2
                    // Bethel months and maximum B gives (50 × 10 + 2B) / 12.
                    float goalTimePerMonth = (getPioneerHours(curYear.getYear()) * (monthsLeft - bethelMonths) + bethelMonths * DateUtils.getMaxBethelHours(curYear.getYear()));
                    mtxtHoursPerMonth.setText(timeToString(new Time(goalTimePerMonth / monthsLeft), mbIsHhmm, mbIsHhmm));
                } else {
                    // Without a Bethel month the per-month figure is the fixed text "50".
                    mtxtHoursPerMonth.setText("50");
                }
            }
            else if (curYear.getYear() == 2023 && 2023 == selectedCalYear && startMonth > curMonth)
            {
                // Service year 2023: the goal covers 6 months
                mviewYearReportStatistics.setVisibility(View.VISIBLE);

                // Both figures come straight from getPioneerHours(2023), which is 50: 300 hours
                // left and 50 per month, with balance "0".
                mtxtHoursLeft.setText(String.valueOf(getPioneerHours(curYear.getYear()) * 6));
                mtxtHourBalance.setText("0");
                mtxtHoursPerMonth.setText(String.valueOf(getPioneerHours(curYear.getYear())));
            }
            else
            {
                // Remaining cases: other pioneer years whose counting starts after the current
                // month.
                mviewYearReportStatistics.setVisibility(View.GONE);
            }
        }
        else
        {
            // Years that are not pioneer years, or that are infirm, never show the statistics
            // block.
            if (mviewYearReportStatistics != null) {
                mviewYearReportStatistics.setVisibility(View.GONE);
            }
        }

        // Labels the service year before, the selected one and the one after. Example: service
        // year 2024 gives 2023, 2024, 2025. The braces after each add only scope the label
        // updates.
        Calendar newYear = new GregorianCalendar();
        newYear.setTime(date2ServiceYear(mCurrentYear));
        newYear.add(Calendar.YEAR, -1); {
            if (mtxtPrevYear != null) {
                mtxtPrevYear.setText(String.valueOf(newYear.get(Calendar.YEAR)));
            }
        }
        newYear.add(Calendar.YEAR, 1); {
            if (mtxtCurYear != null) {
                mtxtCurYear.setText(String.valueOf(newYear.get(Calendar.YEAR)));
            }
        }
        newYear.add(Calendar.YEAR, 1); {
            if (mtxtNextYear != null) {
                mtxtNextYear.setText(String.valueOf(newYear.get(Calendar.YEAR)));
            }
        }
    }

    /**
     * Adds RBC time, and each timed custom item that is in use or has a count, to the hours, then
     * compares the sum with the hours alone. The second argument receives doShowRBC at its one
     * call.
     */
    private boolean onlyMinistryHours(ServiceSession session, boolean isPioneer) {
        Time totalHours = session.getHours();
        totalHours.add(session.getRbcHours());

        if ((bShowCustom1 || session.getCustom1() > 0) && bCustom1IsTime) {
            totalHours.add(session.getCustom1Time());
        }
        if ((bShowCustom2 || session.getCustom2() > 0) && bCustom2IsTime) {
            totalHours.add(session.getCustom2Time());
        }
        if ((bShowCustom3 || session.getCustom3() > 0) && bCustom3IsTime) {
            totalHours.add(session.getCustom3Time());
        }

        boolean onlyMinistryHours = totalHours.getTime() == session.getHours().getTime();

        // True only when nothing adds time beyond the hours, the passed flag is false, and no
        // custom item is both in use and timed. Example: custom 1 in use as time gives false even
        // with zero minutes.
        return onlyMinistryHours && !isPioneer && (!bShowCustom1 || !bCustom1IsTime) && (!bShowCustom2 || !bCustom2IsTime) && (!bShowCustom3 || !bCustom3IsTime);
    }
    /**
     * Splits a month's time into the hours part and an RBC part: timed custom items go to the RBC
     * part when flagged Caps, else to the hours part. The result feeds the pioneer done-time sums.
     */
    Time getTimeToAdd(ServiceSession session, int calendarYear) {
        Time totalItemTime = new Time();
        Time totalRbc = new Time();

        totalItemTime.add(session.getHours());
        totalRbc.add(session.getRbcHours());
        if (bCustom1IsTime) {
            if (bCustom1Caps) {
                totalRbc.add(session.getCustom1Time());
            } else {
                totalItemTime.add(session.getCustom1Time());
            }
        }
        if (bCustom2IsTime) {
            if (bCustom2Caps) {
                totalRbc.add(session.getCustom2Time());
            } else {
                totalItemTime.add(session.getCustom2Time());
            }
        }
        if (bCustom3IsTime) {
            if (bCustom3Caps) {
                totalRbc.add(session.getCustom3Time());
            } else {
                totalItemTime.add(session.getCustom3Time());
            }
        }

        // When DateUtils.areHoursCapped reports false, the RBC part is added, but the sum is
        // limited to 60 × DateUtils.getCapHours(year) in getTime units. Example: a cap of 55 would
        // limit it to 3300.
        boolean hoursAreCapped = DateUtils.areHoursCapped(totalItemTime, calendarYear);
        if (!hoursAreCapped) {
            totalItemTime = new Time(Math.min(totalItemTime.getTime() + totalRbc.getTime(), 60 * DateUtils.getCapHours(calendarYear)));
        }

        return totalItemTime;
    }

    /**
     * Monthly pioneer hours used for goals and balances: 70 for years before 2023, 50 from 2023
     * on.
     */
    private int getPioneerHours(int calendarYear) {
        return calendarYear < 2023 ? 70 : 50;
    }

    /**
     * Root of the current layout; the custom-item visibility code looks its rows up through it.
     */
    private View mView;
    /**
     * Opened in onAttach and closed in onDetach; null outside that span, which is what
     * updateYearReport checks.
     */
    Realm realm;
    /**
     * Last density read from preferences: 0 enables compact year choice and month markers, 2 shows
     * the detailed placements row.
     */
    private int reportDensity;
    private TextView txtAugust;
    private TextView txtJuly;
    private TextView txtJune;
    private TextView txtMay;
    private TextView txtApril;
    private TextView txtMarch;
    private TextView txtFebruary;
    private TextView txtJanuary;
    private TextView txtDecember;
    private TextView txtNovember;
    private TextView txtOctober;
    /**
     * The twelve month marker views are bound only at density 0, so at other densities they keep
     * whatever was set before and may be null.
     */
    private TextView txtSeptember;

    /**
     * Visibility modes for the RBC and mileage rows, parsed in onCreateView from the
     * "MyPrefsSettings" file.
     */
    private PublicConstants.whenShowRBC meWhenShowRBC, meWhenShowMileage;

    /**
     * Any date inside the selected service year; it starts at the current time, so the running
     * service year is shown first.
     */
    private Date mCurrentYear = new Date();
    
    /**
     * Container of the pioneer statistics; hidden unless one of the pioneer cases in
     * updateYearReport applies.
     */
    private View mviewYearReportStatistics;
    private TextView mtxtHoursLeft;
    private TextView mtxtHoursPerMonth;
    private TextView mtxtHourBalance;
    private TextView mtxtStudies2Year, mlblStudies2Year;

    private View mLayoutMileageYear;

    private TextView mtxtTotalHoursYear, mlblTotalHoursYear;
    private TextView mtxtHoursYear, mlblHoursYear;
    private TextView mtxtRBCHoursYear, mtxtLabelRBCHoursMonth;
    private TextView mtxtMagazinesYear;
    private TextView mtxtBrochuresYear;
    private TextView mtxtBooksYear;
    private TextView mtxtTractsYear;
    private TextView mtxtDVDsYear;
    private TextView mtxtPublicationsYear;
    private TextView mtxtVideoShowingsYear;
    private TextView mtxtMileageYear, mlblMileageYear;
    private TextView mtxtReturnVisitsYear;
    private TextView mtxtStudiesYear, mlblStudiesYear;
    private TextView mtxtAuxiliaryMonths;
    private View mviewAuxiliaryStatistics;

    private TextView mtxtPrevYear;
    private TextView mtxtCurYear;
    private TextView mtxtNextYear;

    private TextView mtxtCustom1, mlblCustom1;
    private TextView mtxtCustom2, mlblCustom2;
    private TextView mtxtCustom3, mlblCustom3;
    private TextView mtxtCustom1Time, mlblCustom1Time;
    private TextView mtxtCustom2Time, mlblCustom2Time;
    private TextView mtxtCustom3Time, mlblCustom3Time;

    private TextView mtxtSchools;
    private TextView mtxtSchoolsTime;
    
    private TextView mlblTimeRange;

    /**
     * mbIsHhmm picks the time format for every timeToString call; mbIsKilometers picks the mileage
     * unit and its label.
     */
    private boolean mbIsHhmm, mbIsKilometers;
    /**
     * Whether each custom item is counted as time; set in onCreateView and read when building
     * totals, visibility and pioneer time.
     */
    private boolean bCustom1IsTime;
    private boolean bCustom2IsTime;
    private boolean bCustom3IsTime;
    /**
     * Whether each timed custom item goes to the capped part in getTimeToAdd and the capped year
     * total.
     */
    private boolean bCustom1Caps;
    private boolean bCustom2Caps;
    private boolean bCustom3Caps;
    /**
     * Whether each custom item is in use; an item not in use is hidden unless the year has a
     * positive count for it.
     */
    private boolean bShowCustom1;
    private boolean bShowCustom2;
    private boolean bShowCustom3;
}
