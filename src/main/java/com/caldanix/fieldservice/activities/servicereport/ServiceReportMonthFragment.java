/*
 * Shows one month of a service report. It reads the month's totals, goals, studies, schools and
 * custom items from Realm through ServiceReportManager and writes them into a compact or a full
 * layout, chosen from the month and the "ReportDensity" setting. Month navigation taps call
 * setMonth(Date), which either rebuilds the view by detaching and re-attaching the fragment or
 * refreshes the current views, and then notifies the host activity through OnUpdateMonthListener.
 * Tapping the month area opens AddReportTime on a daily session, on the month-level record or on a
 * new session, and onActivityResult replaces the old record with the returned one in the year
 * report. Every query shares the Realm instance that is opened in onAttach and closed in onDetach,
 * and the host activity must implement OnUpdateMonthListener.
 */
package com.caldanix.fieldservice.activities.servicereport;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldanix.fieldservice.MinistryAssistant;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.BaseActivity;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.PublicConstants;
import com.caldanix.fieldservice.helpfunctions.PublicConstants.whenShowRBC;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.VisitInfo;
import com.caldanix.fieldservice.internal.report.MonthReport;
import com.caldanix.fieldservice.internal.report.SchoolInfoItem;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.internal.report.Time;
import com.caldanix.fieldservice.internal.report.YearReport;
import com.caldanix.fieldservice.utils.DateUtils;
import com.caldanix.fieldservice.utils.ReportUtils;
import com.caldanix.fieldservice.utils.StringUtils;
import com.caldanix.fieldservice.utils.comparators.DateCompare;

import io.realm.Realm;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Views are looked up once per inflated layout, and many of them exist in only one of the two
 * layouts. Each refresh step therefore checks its view for null before writing to it. The
 * annotation covers deprecated calls such as PreferenceManager and Html.fromHtml(String).
 */
@SuppressWarnings("deprecation")
public class ServiceReportMonthFragment extends Fragment {
	
	/**
	 * Opened with Realm.getDefaultInstance in onAttach and closed in onDetach. The private
	 * setMonth() returns early while it is null.
	 */
	Realm realm;

	/**
	 * The month that mAutomaticStudies was last built for. countAutomaticStudies returns without
	 * work when it equals mCurrentMonth, so repeated refreshes of the same month do not rescan
	 * every person.
	 */
	private Date mCalculatedStudyMonth;
	
	private TextView mtxtTotalHoursMonth;
	private TextView mlblTotalHoursMonth;
	private TextView mtxtHoursMonth;
	private TextView mlblHoursMonth;
	private TextView mtxtPublicationsMonth;
	private TextView mtxtMagazinesMonth;
	private TextView mtxtBrochuresMonth;
	private TextView mtxtVideoShowingsMonth;
	private TextView mtxtBooksMonth;
	private TextView mtxtTractsMonth;
	private TextView mtxtVideosMonth;
	private TextView mlblMileageMonth;
	private TextView mlblCustom1;
	private TextView mlblCustom2;
	private TextView mlblCustom3;
	private TextView mlblCustom1Time;
	private TextView mlblCustom2Time;
	private TextView mlblCustom3Time;
	private TextView mtxtCustom1;
	private TextView mtxtCustom2;
	private TextView mtxtCustom3;
	private TextView mtxtCustom1Time;
	private TextView mtxtCustom2Time;
	private TextView mtxtCustom3Time;
	private TextView mtxtMileageMonth;
	private TextView mtxtRBCHoursMonth;
	private TextView mtxtReturnVisitsMonth;
	private TextView mtxtStudiesMonth;
	private TextView mlblStudiesMonth;
	private ImageView mReportSent;

    private TextView mtxtPrevMonth;
    private TextView mtxtCurMonth;
    private TextView mtxtNextMonth;
    private TextView mLabelRBCHours;
    private TextView mtxtCurrentProfile;
    private TextView mtxtManuallyAddedStudies;
    
    private View mLayoutMileageMonth;
	
    private TextView mtxtSchools;
    private TextView mtxtSchoolsTime;
    
    private TextView goalHours;
    private TextView goalHoursLeft;
    private TextView goalHoursPerDay;
    private TextView labelGoalHours;
    private TextView labelGoalHoursLeft;
    private TextView labelGoalHoursPerDay;
 
    private View mllNewPublications;
    /**
     * Names, addresses or an undefined placeholder for each person counted as a study in the shown
     * month. countAutomaticStudies clears and refills it, and the studies block of setMonth()
     * lists it under the studies total.
     */
    private List<String> mAutomaticStudies = new ArrayList<String>();


	/**
	 * Wall-clock time in milliseconds of the last previous or next month tap. Only canDoubleTap
	 * reads it.
	 */
	private long mLastTapTime = 0;
	
	/**
	 * Timestamp in milliseconds of the record handed to AddReportTime for editing, or -1 before
	 * any edit. onActivityResult uses it to find the record to replace, and onSaveInstanceState
	 * keeps it across recreation.
	 */
	private long miEditSession;

	/**
	 * Request codes that tell onActivityResult whether AddReportTime edited an existing record or
	 * created a new one.
	 */
	private static int ID_UPDATE_TIME_DLG = 1242;
	private static int ID_ADD_TIME_DLG = 1243;

	/**
	 * True when the "inputMode" preference is "hhmm". It is passed to every Time.timeToString call
	 * here for both formatting flags.
	 */
	private boolean mbIsHhmm;
	private boolean mbIsKilometers;
	/**
	 * For each custom item, whether it is enabled and whether it holds a time rather than a count.
	 * Read from ServiceReportManager in onCreateView and used both for row visibility and for
	 * which times go into the totals.
	 */
	boolean mbShowCustom1;
	boolean mbCustom1IsTime;
	boolean mbShowCustom2;
	boolean mbCustom2IsTime;
	boolean mbShowCustom3;
	boolean mbCustom3IsTime;


	/**
	 * Parsed from "whenShowRBC" and "whenShowMilage" in MyPrefsSettings. "never" maps to eNever
	 * and "always" maps to eAlways; any other value, including the default "pioneer", maps to
	 * eWhenPioneer.
	 */
	private PublicConstants.whenShowRBC meWhenShowRBC;
	private PublicConstants.whenShowRBC meWhenShowMileage;
	boolean isRTLLayout;

	private OnUpdateMonthListener listener;

	/**
	 * The "ReportDensity" preference. With 0 the compact layout is allowed and the goal views are
	 * bound. Any other value binds the detailed placement views, and 2 also shows the detailed
	 * placements row and changes the last flag passed to the session list adapter.
	 */
	int reportDensity;
	/**
	 * Starts as true; onCreateView sets it to the layout it inflates and switchFragment changes it.
	 */
	private boolean isCompactFragment = true;
	/**
	 * Any instant inside the shown month. It starts as the current time and is replaced from the
	 * "Month" key of the saved state.
	 */
	private Date mCurrentMonth = new Date();
	
	/**
	 * Root of the last inflated layout. The custom-item rows are looked up through it by id on
	 * each refresh.
	 */
	View mView;

	/**
	 * Callbacks to the host activity, which onAttach requires. onMonthChanged fires after each
	 * month change and after each view build; onSetGoal and onSetProfile forward taps on the edit
	 * icons.
	 */
	public interface OnUpdateMonthListener
	{
		void onMonthChanged(Date monthDate);
		void onSetGoal();
		void onSetProfile();
	}
	
	/**
	 * Set by didFling so that a fling over the month area does not also open the edit flow. The
	 * click listener clears it after every click, so at most one click is swallowed.
	 */
	private boolean mbDidFling = false;
	
	public void didFling(){
		mbDidFling = true;
	}
	
    /**
     * Compact needs density 0, a service year of at least 2024 and a service month of at least 2.
     * For example, density 0 with service year 2024 and service month 1 gives the full layout, and
     * density 1 always gives the full layout.
     */
    private boolean shouldShowCompact() {
        int serviceYear = ServiceReportManager.date2ServiceYearInt(mCurrentMonth);
        int serviceMonth = ServiceReportManager.date2ServiceMonth(mCurrentMonth);
        return serviceYear >= 2024 && serviceMonth >= 2 && reportDensity == 0;

    }

	/**
	 * Detaching and re-attaching this fragment makes Android run onCreateView again, which
	 * inflates the layout shouldShowCompact picks for the current month. The two run as separate
	 * transactions, as one that does both leaves the view as it is. Returns true only when
	 * that transaction was committed, so callers can skip refreshing views that are about to be
	 * replaced. isCompactFragment is updated even when the fragment is detached, so the next
	 * attach builds the matching layout.
	 */
	public boolean switchFragment(){
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager == null)
			return false;
		boolean waitForTransaction = false;
		boolean shouldShowCompact = shouldShowCompact();
		if (shouldShowCompact && !isCompactFragment){
			this.isCompactFragment = true;
			if (this.isDetached())
				return waitForTransaction;
			waitForTransaction = true;
            getFragmentManager().beginTransaction().detach(this).commit();
            getFragmentManager().beginTransaction().attach(this).commit();
		} else if (!shouldShowCompact && this.isCompactFragment){
			this.isCompactFragment = false;
			if (this.isDetached())
				return waitForTransaction;
			waitForTransaction = true;
            getFragmentManager().beginTransaction().detach(this).commit();
            getFragmentManager().beginTransaction().attach(this).commit();
		} else {
			return waitForTransaction;
		}
		return waitForTransaction;
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity()
				.getBaseContext());

		// This must be read before shouldShowCompact, which tests reportDensity.
		reportDensity = settings.getInt("ReportDensity", 0);
        boolean showCompact = shouldShowCompact();
        // Records which layout is inflated so that switchFragment can later tell whether a month
        // change needs a rebuild.
        isCompactFragment = showCompact;
        int layoutView = showCompact ? R.layout.servicemonthfragment_compact : R.layout.servicemonthfragment;

		View serviceMonthView = inflater
				.inflate(layoutView, container, false);
		mView = serviceMonthView;

		// -1 means no edit is pending; a value saved before recreation replaces it.
		miEditSession = -1;
		if (savedInstanceState != null)
			miEditSession = savedInstanceState.getLong("EditSession");

		mbIsHhmm = settings.getString("inputMode", "hhmm").equals(
				"hhmm");
		mbIsKilometers = settings.getBoolean("mileageKM", true);
		
		boolean showVideo = settings.getBoolean("showVideo", false);
		
		ServiceReportManager manager = ServiceReportManager.getInstance(realm);
		mbShowCustom1 = manager.isUsingCustom1();
		mbCustom1IsTime = manager.isCustomItem1IsTime();
		mbShowCustom2 = manager.isUsingCustom2();
		mbCustom2IsTime = manager.isCustomItem2IsTime();
		mbShowCustom3 = manager.isUsingCustom3();
		mbCustom3IsTime = manager.isCustomItem3IsTime();

		// Present only in some layouts, so a null lookup is skipped.
		View llDetailedPlacements = serviceMonthView.findViewById(R.id.llDetailedPlacements);
		if (llDetailedPlacements != null) {
			llDetailedPlacements.setVisibility(reportDensity == 2 ? View.VISIBLE : View.GONE);
		}
		
		SharedPreferences prefs = getActivity().getSharedPreferences(
				"MyPrefsSettings", Context.MODE_PRIVATE);
		
		// Opens the edit flow for the shown month unless a fling has just been reported.
		serviceMonthView.findViewById(R.id.layoutMonth).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mbDidFling){
					showMonthDetailList();
				}
				mbDidFling = false;
			}
		});

		mllNewPublications = serviceMonthView.findViewById(R.id.llNewPublications);

		// These two keys come from the "MyPrefsSettings" file, not from the default preferences
		// read above.
		String tmpStr = prefs.getString("whenShowRBC", "pioneer");

		meWhenShowRBC = whenShowRBC.eWhenPioneer;
		if (tmpStr.equals("never"))
		{
			meWhenShowRBC = whenShowRBC.eNever;
		}
		else if (tmpStr.equals("always"))
		{
			meWhenShowRBC = whenShowRBC.eAlways;
		}
		
		tmpStr = prefs.getString("whenShowMilage", "pioneer");
		
		meWhenShowMileage = whenShowRBC.eWhenPioneer;
		if (tmpStr.equals("never"))
		{
			meWhenShowMileage = whenShowRBC.eNever;
		}
		else if (tmpStr.equals("always"))
		{
			meWhenShowMileage = whenShowRBC.eAlways;
		}
		
		if (savedInstanceState != null) {
			mCurrentMonth.setTime(savedInstanceState.getLong("Month"));
		}

		isRTLLayout = StringUtils.isRtlLayout();

		mtxtTotalHoursMonth = (TextView) serviceMonthView
				.findViewById(R.id.TotalHours);
		mlblTotalHoursMonth = (TextView) serviceMonthView
				.findViewById(R.id.LblTotalHours);
		mtxtHoursMonth = (TextView) serviceMonthView
				.findViewById(R.id.ServiceHours);
		mlblHoursMonth = (TextView) serviceMonthView
				.findViewById(R.id.LblServiceHours);
		mtxtRBCHoursMonth = (TextView) serviceMonthView
				.findViewById(R.id.RBCHours);
		mtxtMagazinesMonth = (TextView) serviceMonthView
				.findViewById(R.id.Magazines);
		mtxtPublicationsMonth = (TextView) serviceMonthView
				.findViewById(R.id.Publications);
		// Bound only for non-zero density. With density 0 these fields stay null, so their blocks
		// in setMonth() are skipped.
		if (reportDensity != 0) {
			mtxtVideoShowingsMonth = (TextView) serviceMonthView
					.findViewById(R.id.VideoShowings);
			mtxtBrochuresMonth = (TextView) serviceMonthView
					.findViewById(R.id.Brochures);
			mtxtBooksMonth = (TextView) serviceMonthView
					.findViewById(R.id.Books);
			mtxtTractsMonth = (TextView) serviceMonthView
					.findViewById(R.id.Tracts);
			mtxtVideosMonth = (TextView) serviceMonthView
					.findViewById(R.id.Video);
		}
		mtxtMileageMonth = (TextView) serviceMonthView
				.findViewById(R.id.Mileage);
		mlblMileageMonth	= (TextView) serviceMonthView
				.findViewById(R.id.lblMileage);
		mtxtCustom1 =(TextView) serviceMonthView.findViewById(R.id.custom1);
		mlblCustom1 = (TextView) serviceMonthView.findViewById(R.id.lblCustom1);
		mtxtCustom2 =(TextView) serviceMonthView.findViewById(R.id.custom2);
		mlblCustom2 = (TextView) serviceMonthView.findViewById(R.id.lblCustom2);
		mtxtCustom3 =(TextView) serviceMonthView.findViewById(R.id.custom3);
		mlblCustom3 = (TextView) serviceMonthView.findViewById(R.id.lblCustom3);

		mtxtCustom1Time = (TextView) serviceMonthView.findViewById(R.id.Custom1Time);
		mlblCustom1Time = (TextView) serviceMonthView
				.findViewById(R.id.LblCustom1Time);

		mtxtCustom2Time = (TextView) serviceMonthView.findViewById(R.id.Custom2Time);
		mlblCustom2Time = (TextView) serviceMonthView
				.findViewById(R.id.LblCustom2Time);

		mtxtCustom3Time = (TextView) serviceMonthView.findViewById(R.id.Custom3Time);
		mlblCustom3Time = (TextView) serviceMonthView
				.findViewById(R.id.LblCustom3Time);
		
		mtxtReturnVisitsMonth = (TextView) serviceMonthView
				.findViewById(R.id.ReturnVisits);
		mtxtStudiesMonth = (TextView) serviceMonthView
				.findViewById(R.id.Studies);
		mlblStudiesMonth = (TextView) serviceMonthView
				.findViewById(R.id.LblStudies);
		mReportSent= (ImageView) serviceMonthView.findViewById(R.id.imgReportSent);
		mtxtPrevMonth = (TextView) serviceMonthView.findViewById(R.id.strPrevMonth);
		mtxtCurMonth = (TextView) serviceMonthView.findViewById(R.id.strCurMonth);
		mtxtNextMonth = (TextView) serviceMonthView.findViewById(R.id.strNextMonth);
		mLabelRBCHours = (TextView) serviceMonthView.findViewById(R.id.LblRBCHours);
		mLayoutMileageMonth = serviceMonthView.findViewById(R.id.llMileage);
		mtxtSchools = (TextView) serviceMonthView.findViewById(R.id.txtSchools);
		mtxtSchoolsTime = (TextView) serviceMonthView.findViewById(R.id.txtSchoolTime);
		mtxtCurrentProfile = (TextView) serviceMonthView.findViewById(R.id.txtCurrentProfile);
		mtxtManuallyAddedStudies = (TextView) serviceMonthView.findViewById(R.id.lblManuallyAddedStudies);
		
		// Goal views are bound only for density 0. The goal block in setMonth() runs only when all
		// three value views are non-null.
		if (reportDensity == 0) {
			goalHours = (TextView) serviceMonthView.findViewById(R.id.valueGoal);
			goalHoursLeft = (TextView) serviceMonthView.findViewById(R.id.valueHoursLeft);
			goalHoursPerDay = (TextView) serviceMonthView.findViewById(R.id.valueHoursPerDay);
			labelGoalHours= (TextView) serviceMonthView.findViewById(R.id.labelGoal);
			labelGoalHoursLeft = (TextView) serviceMonthView.findViewById(R.id.labelHoursLeft);
			labelGoalHoursPerDay = (TextView) serviceMonthView.findViewById(R.id.labelHoursPerDay);		
		}
		
		ImageView imgIndicatorRight = (ImageView) serviceMonthView.findViewById(R.id.imgIndicatorRight);
		ImageView imgIndicatorLeft = (ImageView) serviceMonthView.findViewById(R.id.imgIndicatorLeft);
		View llVideo = serviceMonthView.findViewById(R.id.llVideo);
		
		// The video row is shown only when the "showVideo" setting is on and the full layout is
		// used.
		if(showVideo && !showCompact) {
			llVideo.setVisibility(View.VISIBLE);
		}

		ImageView imgSetGoal = (ImageView) serviceMonthView.findViewById(R.id.imgEditGoal);
		ImageView imgSetProfile = (ImageView) serviceMonthView.findViewById(R.id.imgEditProfile);
		// Either edit icon may be missing from the inflated layout, so a listener is attached only
		// when it is found.
		if (imgSetGoal != null) {
			imgSetGoal.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					listener.onSetGoal();
				}
			});
		}

		if (imgSetProfile != null) {
			imgSetProfile.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					listener.onSetProfile();
				}			
			});
		}

		// The next arrow and the next-month label both move one month forward through
		// setMonth(Date). Calendar.add rolls the year and clamps the day, so 31 January becomes
		// the last day of February, and December becomes January of the next year.
		imgIndicatorRight.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(mCurrentMonth);
				cal.add(Calendar.MONTH, 1);
				setMonth(cal.getTime());
				
				mLastTapTime = System.currentTimeMillis();
			}
		});

		mtxtNextMonth.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
//				Skip to next month
				Calendar cal = Calendar.getInstance();
				cal.setTime(mCurrentMonth);
				cal.add(Calendar.MONTH, 1);
				
				setMonth(cal.getTime());
				
				mLastTapTime = System.currentTimeMillis();

			}
			
		});

		// The previous arrow and the previous-month label move one month back in the same way. For
		// example, 31 March becomes the last day of February.
		imgIndicatorLeft.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				GregorianCalendar calendar = new GregorianCalendar();
				calendar.setTime(mCurrentMonth);
				
				calendar.add(Calendar.MONTH, -1); 
				
				setMonth(calendar.getTime());

				mLastTapTime = System.currentTimeMillis();

			}
			
		});

        mtxtPrevMonth.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                //Skip to prev month
                GregorianCalendar calendar = new GregorianCalendar();
                calendar.setTime(mCurrentMonth);

                calendar.add(Calendar.MONTH,-1);

                setMonth(calendar.getTime());

                mLastTapTime = System.currentTimeMillis();

            }

        });

		// Fills the views before the host is told the month. listener is set here because onAttach
		// runs before onCreateView.
		updateMonthReport();

        updateLayout();
		listener.onMonthChanged(mCurrentMonth);
		
		return serviceMonthView;

	}

	@Override
	public void onAttach(Context activity)  {
		super.onAttach(activity);
		this.realm = Realm.getDefaultInstance();
		// A host without the callback interface is rejected at attach time, so the listeners above
		// call it without a check.
		if (activity instanceof OnUpdateMonthListener){
			listener = (OnUpdateMonthListener) activity;
		} else {
			throw new ClassCastException(activity.toString()
					+ " must implemenet OnUpdateMonthListener");
		}
	}
	
	@Override
	public void onDetach()
	{
		// Realm objects read through this instance must not be used after it is closed.
		listener = null;
		this.realm.close();
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Month and pending edit are saved so that onCreateView can restore them after recreation.
		outState.putLong("Month", mCurrentMonth.getTime());
		outState.putLong("EditSession", miEditSession);
		super.onSaveInstanceState(outState);
	}

	private void updateLayout()
	{
		// The new-publications row is hidden for months that ServiceSession.isBeforeJan2016
		// reports as earlier, and shown otherwise.
		if (ServiceSession.isBeforeJan2016(mCurrentMonth)){
			if (mllNewPublications != null) mllNewPublications.setVisibility(View.GONE);
		} else {
			if (mllNewPublications != null) mllNewPublications.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Picks what to edit for the shown month. If the month has daily sessions, it shows a list of
	 * them. If there are none and the month is outside the editable window, it opens the
	 * month-level record. Otherwise it opens a new blank session.
	 */
	private void showMonthDetailList(){
		final List<ServiceSession> dailyItems =  ServiceReportManager.getInstance(realm).getServiceYear(realm, mCurrentMonth).getMonthReport(mCurrentMonth).getDailyItems();
		Calendar minimumDate = ServiceReportManager.getThreeLastMonthStartDate();
		Calendar selectedMonth = Calendar.getInstance();
		selectedMonth.setTime(mCurrentMonth);
		
		// Midnight on the first day of next month, with milliseconds left as they are. A shown
		// month whose instant falls after it counts as a future month.
		Calendar firstDayOfNextMonth = Calendar.getInstance();
        firstDayOfNextMonth.setTime(new Date());
        firstDayOfNextMonth.set(Calendar.DATE, 1);
        firstDayOfNextMonth.add(Calendar.MONTH, 1);
        firstDayOfNextMonth.set(Calendar.HOUR_OF_DAY, 0);
        firstDayOfNextMonth.set(Calendar.MINUTE, 0);
        firstDayOfNextMonth.set(Calendar.SECOND, 0);
		
		
		final ServiceSession monthItem;
		final boolean isDateUpdate;
		// Month-level editing applies only when there are no daily sessions and the shown month is
		// either before the three-month window start or after the start of next month. For
		// example, an empty month two years back opens as one month record with OnlyMonths set.
		if ((dailyItems == null || dailyItems.size() == 0)
				&& (selectedMonth.before(minimumDate) || firstDayOfNextMonth.before(selectedMonth))) {
			monthItem = ServiceReportManager.getInstance(realm).getServiceYear(realm, mCurrentMonth).getMonthReport(mCurrentMonth).getMonthReport();
			isDateUpdate = true;
		}
		else {
			monthItem = null;
			isDateUpdate = false;
		}

		// With daily sessions, a list dialog lets the user pick one. Each row id is that session's
		// timestamp in milliseconds.
		if (dailyItems != null && dailyItems.size() > 0) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.lblEdit));
			final ServiceReportDailyFragment.SessionArrayAdapter adapter = new ServiceReportDailyFragment.SessionArrayAdapter(
					getActivity(), R.layout.sessionlistitem_padding, dailyItems, isDateUpdate, mbIsHhmm, mbIsKilometers, mbShowCustom1, mbShowCustom2, mbShowCustom3, reportDensity != 2);
			
			builder.setNegativeButton(getString(R.string.btnCancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});

			DialogInterface.OnClickListener listClickListener = new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which) {

					if(MinistryAssistant.hasPermissionToTrack(getActivity())){
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Tap_report_to_edit");
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap_report_to_edit");
						bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "action");

						((BaseActivity) getActivity()).getTracker().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
					}

					// Negative ids are ignored. Any other id is also used below as the session's
					// date.
					long itemId = adapter.getItemId(which);
					if (itemId < 0) return;
					
					Intent intent = new Intent(getActivity(), AddReportTime.class);
					intent.putExtra("IsUpdate", true);
					// Stored before launching so that onActivityResult can find this record when
					// the editor returns.
					miEditSession = itemId;
					ServiceSession daySession = null;
										
					Calendar minimumDate = ServiceReportManager.getThreeLastMonthStartDate();
					Calendar selectedDate = Calendar.getInstance();
					selectedDate.setTimeInMillis(itemId);
					Date sessionDate = new Date(itemId);
					
					// A session older than the three-month window is edited through its
					// month-level record. OnlyMonths limits the editor to month values.
					if (selectedDate.before(minimumDate)) {
						daySession = new ServiceSession(ServiceReportManager.getInstance(realm).getServiceYear(realm, sessionDate).getMonth(sessionDate));
						intent.putExtra("Session", daySession);
						intent.putExtra("OnlyMonths", true);
						
					}
					else {

						// Inside the window, the exact daily session is looked up first. If that
						// fails, the last three months are scanned for a DateCompare match, and a
						// later match replaces an earlier one. If there is still no match, nothing
						// opens.
						daySession = ServiceReportManager.getInstance(realm).getLastThreeMonthSession(
								realm, sessionDate);
						
						if (daySession == null)
						{
							// Fall back to searching the last three months by date
                            DateCompare comparator = new DateCompare();
                            List<ServiceSession> months = ServiceReportManager.getInstance(realm).getLastThreeMonths(realm, true);
							for (ServiceSession session : months) {
                                int result = comparator.compare(session.getDate(), sessionDate);
								if (result == 0) {
									daySession = session;
								}
							}
						}
						if (daySession == null)
							return;
						intent.putExtra("Session", new ServiceSession(daySession));
					}
					startActivityForResult(intent, ID_UPDATE_TIME_DLG);
				}

			};
			
			builder.setAdapter(adapter, listClickListener);
			builder.show();
			
			
		} else if (monthItem != null) {
			// Update month
			miEditSession = mCurrentMonth.getTime();
			Intent intent = new Intent(getActivity(), AddReportTime.class);
			ServiceSession session = new ServiceSession(monthItem);
			
			Calendar selectedCal = Calendar.getInstance();
			selectedCal.setTime(mCurrentMonth);
			
			Calendar monthItemDate = Calendar.getInstance();
			monthItemDate.setTime(monthItem.getDate());
			
			// A month record dated in another month is re-dated to the shown month, so that the
			// editor and the later lookup in onActivityResult agree on the month.
			if (monthItemDate.get(Calendar.YEAR) != selectedCal.get(Calendar.YEAR) ||
                    monthItemDate.get(Calendar.MONTH) != selectedCal.get(Calendar.MONTH) )
				session.setDate(selectedCal.getTime());
			
			// An empty month record is opened as a new entry dated to mCurrentMonth instead of as
			// an update.
			if (monthItem.isSessionEmpty()){
				session.setDate(mCurrentMonth);
				intent.putExtra("IsUpdate", false); // New time
			} else {
				intent.putExtra("IsUpdate", true);				
			}
			
			intent.putExtra("Session", session);
			intent.putExtra("OnlyMonths", isDateUpdate);
			
			startActivityForResult(intent, ID_UPDATE_TIME_DLG);
		} else {
			// No daily sessions and the month is inside the window: the editor starts from a blank
			// session dated to the shown month and returns under ID_ADD_TIME_DLG.
			Intent intent = new Intent(getContext(), AddReportTime.class);
			ServiceSession session = new ServiceSession();
			session.setDate(mCurrentMonth);
			intent.putExtra("Session", session);
			startActivityForResult(intent, ID_ADD_TIME_DLG);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// For an accepted edit, the record that was opened is found from miEditSession, removed,
		// and replaced with the editor's result.
		if (requestCode == ID_UPDATE_TIME_DLG && resultCode == Activity.RESULT_OK) {

			if(MinistryAssistant.hasPermissionToTrack(getActivity())){
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "EditReport_month_click");
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "EditReport_month_click");
				bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "action");

				((BaseActivity) getActivity()).getTracker().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
			}

			ServiceSession newSession = data.getParcelableExtra("Session");
			List<ServiceSession> dailyItems =  ServiceReportManager.getInstance(realm).getServiceYear(realm, mCurrentMonth).getMonthReport(mCurrentMonth).getDailyItems();
			Calendar minimumDate = ServiceReportManager.getThreeLastMonthStartDate();
			Calendar selectedMonth = Calendar.getInstance();
			// miEditSession decides which record to replace, not mCurrentMonth. For daily sessions
			// it is that session's own timestamp.
			selectedMonth.setTimeInMillis(miEditSession);
			Date serviceItemDate = new Date(miEditSession);
			
			Calendar todaysDate = Calendar.getInstance();
			todaysDate.setTime(new Date());
			todaysDate.set(Calendar.DATE, 1);
			todaysDate.add(Calendar.MONTH, 1);
			todaysDate.set(Calendar.HOUR_OF_DAY, 0);
			todaysDate.set(Calendar.MINUTE, 0);
			todaysDate.set(Calendar.SECOND, 0);
			
			ServiceSession oldSession;
			// Repeats the choice made in showMonthDetailList: use the month record when the key is
			// before the window, or when it is after next month's start and the shown month has no
			// daily items. Otherwise use the daily session found by date.
			if ((selectedMonth.before(minimumDate) || (todaysDate.before(selectedMonth) && !(dailyItems != null && dailyItems.size() != 0)))){		
				YearReport serviceYear = ServiceReportManager.getInstance(realm).getServiceYear(realm, serviceItemDate);
				ServiceSession monthSession = serviceYear.getMonth(serviceItemDate);
				oldSession = new ServiceSession(monthSession);
				Calendar oldSessionDateTime = Calendar.getInstance();
				oldSessionDateTime.setTime(oldSession.getDate());
				// The copy's date is moved into the edited month so that removal targets that
				// month's record.
				if (oldSessionDateTime.get(Calendar.YEAR) != selectedMonth.get(Calendar.YEAR) || oldSessionDateTime.get(Calendar.MONTH) != selectedMonth.get(Calendar.MONTH)) //session is in a different month
				{
					oldSession.setDate(selectedMonth.getTime());
				}
			}
			else {
				oldSession = ServiceReportManager.getInstance(realm).getLastThreeMonthSession(realm, serviceItemDate);
			}
			
			// The old record is removed first, and the new one is added only if it has values or a
			// comment, so clearing every field and the comment deletes the record. If no old
			// record is found, nothing is stored.
			if (oldSession != null)
			{
				YearReport oldServiceYear = ServiceReportManager.getInstance(realm).getServiceYear(realm, oldSession.getDate());
				oldServiceYear.removeServiceSession(oldSession);

			    if (!newSession.isSessionEmpty() || newSession.hasComment())
			    {
				    // The new session is stored in the service year of its own date, so changing a
				    // session's date can move it into another service year.
				    YearReport newServiceYear = ServiceReportManager.getInstance(realm).getServiceYear(realm, newSession.getDate());
				    newServiceYear.addServiceSession(newSession);
			    }
			}
			
			
			// The report widget is refreshed after every accepted edit, including one that only
			// deleted a record.
			HelpFunctions.updateReportWidget(getContext());

		} else if (requestCode == ID_ADD_TIME_DLG && resultCode == Activity.RESULT_OK){
            ServiceSession newSession = data.getParcelableExtra("Session");
            
            // A new session with no values and no comment is dropped, and the widget is then left
            // as it was.
            if (!newSession.isSessionEmpty() || newSession.hasComment()) {
	            YearReport serviceYear = ServiceReportManager.getInstance(realm).getServiceYear(realm, newSession.getDate());
	            serviceYear.addServiceSession(newSession);
            	HelpFunctions.updateReportWidget(getContext());
            }
        } else {
    		// Any other request code, or a cancelled editor, goes to the default handling.
    		super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Builds mAutomaticStudies for mCurrentMonth from the people stored in MinistryManager. It
	 * reads "checkAutoCountStudies" and "checkCountVisitedStudies" from the default preferences.
	 * It does nothing when the fragment is not attached or the list is already built for this
	 * month, and it leaves the list empty when auto counting is off.
	 */
	private void countAutomaticStudies() {
		if (getActivity() == null)
			return;
		
		if (mCalculatedStudyMonth != null  && mCalculatedStudyMonth.equals(mCurrentMonth))
		{
			// Already counted for this month
			return;
		}
		
		mCalculatedStudyMonth = mCurrentMonth;
		
    	Calendar nowCal = Calendar.getInstance();
    	int curMonth = nowCal.get(Calendar.MONTH);

    	Calendar reportCal = Calendar.getInstance();
    	reportCal.setTime(mCurrentMonth);
    	int reportMonth = reportCal.get(Calendar.MONTH);
    	int reportYear = reportCal.get(Calendar.YEAR);

		
		SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean checkVisitedStudies = prefs.getBoolean("checkCountVisitedStudies", true);
        boolean autoCountStudies = prefs.getBoolean("checkAutoCountStudies", true);
        
        mAutomaticStudies.clear();
        
        if (autoCountStudies)
        {
		
			List<Person> persons = MinistryManager.getInstance(realm).getPersons(realm);
	         // Check bible studies
	        for (Person person : persons)
	        {
		        // When the month number of the shown month differs from today's, every person is
		        // checked. Otherwise only people flagged as both bible study and interested are
		        // checked.
		        if (reportMonth != curMonth || (person.isBibleStudy() && person.isInterested()))
		        {
		            if (checkVisitedStudies)
		            {
		        		// Visits are scanned in list order, and those not flagged isCountStudy are
		        		// skipped. The first counted visit in the shown month adds the person and
		        		// ends the scan. A counted visit in an earlier month ends it without
		        		// adding. For example, with May shown, a counted April visit reached
		        		// before a counted May visit means the person is not listed.
		        		List<VisitInfo> visits = person.getInfo();

	                    for (int j = 0; j < visits.size(); j++)
	                    {
	                            if (visits.get(j).isCountStudy())
	                            {
	                                    // reportCal is reused here; the shown year and month were
	                                    // copied into reportYear and reportMonth beforehand, so
	                                    // overwriting it is harmless.
	                                    reportCal.setTime(visits.get(j).getVisitDate());
	                                    if (reportCal.get(Calendar.YEAR) == reportYear && reportCal.get(Calendar.MONTH) == reportMonth)
	                                    {
                        					// The label falls back from a non-empty name to a
                        					// non-empty address, then to the undefined string in
                        					// parentheses. Each person is added at most once
                        					// because the loop breaks right after adding.
                        					if (person.getName() != null && person.getName().length() > 0)
                        						mAutomaticStudies.add(person.getName());
                        					else if (person.getAddress().length() > 0)
                        						mAutomaticStudies.add(person.getAddress());
	                                    	else
	                                    		mAutomaticStudies.add("("+getString(R.string.strUndefined)+")");

	                                    	break;
	                                    }
	                                    else if (reportCal.get(Calendar.YEAR) < reportYear || (reportCal.get(Calendar.YEAR) == reportYear && reportCal.get(Calendar.MONTH) < reportMonth))
	                                    {
	                                    	// Visit is earlier month
	                                    	break;
	                                    }
	                            }
	                    }
		            }
		            else
		            {
					    // Without the visit check, every checked person flagged as a bible study
					    // is listed, whatever their visit dates.
					    if (person.isBibleStudy())
					    {
						        if (person.getName() != null && person.getName().length() > 0)
						        	mAutomaticStudies.add(person.getName());
							    else if (person.getAddress().length() > 0)
								    mAutomaticStudies.add(person.getAddress());
		                    	else
		                    		mAutomaticStudies.add("("+getString(R.string.strUndefined)+")");
						    }
		            	
		            }
		        	
		        }
	        }
    	}


	}

	public Date getMonth() {
		return mCurrentMonth;
	}
	
	/**
	 * When switchFragment commits a rebuild, the refresh is skipped because onCreateView refreshes
	 * the new views. The host is notified in both cases.
	 */
	public void setMonth(Date date) {
		mCurrentMonth = date;
		if (!switchFragment()){
			updateMonthReport();
			updateLayout();
		}
		listener.onMonthChanged(date);
	}

	/**
	 * Whether more than a second has passed since the last month navigation tap.
	 */
	public boolean canDoubleTap(){
		return (System.currentTimeMillis() - mLastTapTime) > 1000;
	}
	
	@SuppressLint("NewApi")
	public void updateMonthReport(){
		countAutomaticStudies();
		
		Calendar cal = new GregorianCalendar();
		cal.setTime(mCurrentMonth);
		cal.add(Calendar.MONTH, -1);
		
		DateFormat monthFormat = new SimpleDateFormat("LLLL");
		if (mtxtPrevMonth != null) mtxtPrevMonth.setText(monthFormat.format(cal.getTime()));
		
		cal.add(Calendar.MONTH, 1);
		if (mtxtCurMonth != null) mtxtCurMonth.setText(monthFormat.format(cal.getTime()));
		
		cal.add(Calendar.MONTH, 1);
		if (mtxtNextMonth != null) mtxtNextMonth.setText(monthFormat.format(cal.getTime()));

		// Data is written only when the current layout still matches the month. Otherwise the
		// detach and re-attach rebuilds the view, and onCreateView calls this method again.
		if (!switchFragment()) {
			setMonth();
		}
	}

	/**
	 * Fills every bound view for mCurrentMonth: hours, RBC, placements, mileage, return visits,
	 * studies, schools, custom items, goals and the profile label. The service year and month come
	 * from ServiceReportManager.date2ServiceYear, and each block checks its views so that it works
	 * with either layout.
	 */
	private void setMonth() {
		if (realm == null) return;
		
		Date date  = mCurrentMonth;
        GregorianCalendar serviceMonthCal = new GregorianCalendar();
        // The year and zero-based month of serviceMonthCal select the year report and, after
        // adding 1, the one-based month report.
        serviceMonthCal.setTime(ServiceReportManager.date2ServiceYear(date));
     
		ServiceReportManager manager = ServiceReportManager.getInstance(realm);
		YearReport  year = manager.getServiceYear(realm, serviceMonthCal.get(Calendar.YEAR));
		MonthReport  monthReport = year.getMonthReport(serviceMonthCal.get(Calendar.MONTH) + 1);
		ServiceSession month = monthReport.getMonthReport();
		ServiceSession monthGoals = monthReport.getMonthGoal();
        // The sent flag is looked up again by Date through getServiceYear(Realm, Date) rather than
        // taken from monthReport above.
        boolean reportBeenSent = ServiceReportManager.getInstance(realm).getServiceYear(realm, date).getMonthReport(date).hasBeenSent();
		if (mReportSent != null) mReportSent.setVisibility(reportBeenSent ? View.VISIBLE : View.GONE);
		
		
		int prevMonth = serviceMonthCal.get(Calendar.MONTH);

		if (mtxtTotalHoursMonth != null) mtxtTotalHoursMonth.setText(getHourStatTotal(month, monthGoals));

		if (mtxtHoursMonth != null) mtxtHoursMonth.setText(Time.timeToString(month.getHours(), mbIsHhmm, mbIsHhmm));
		
		boolean showRbc = false;
		if (mtxtRBCHoursMonth != null && mLabelRBCHours != null)
		{
			mtxtRBCHoursMonth.setText(Time.timeToString(month.getRbcHours(), mbIsHhmm, mbIsHhmm));
			
			if (monthReport.isBethelite())
			{
				mLabelRBCHours.setText(getString(R.string.ldc_bethel_hours));
			}
			else
			{
				mLabelRBCHours.setText(getString(R.string.strRBCHours));
			}
			
			int serviceMonth = ServiceReportManager.month2ServiceMonth(prevMonth + 1);
			int firstPioneerMonth = ServiceReportManager.month2ServiceMonth(year.firstPioneerMonth());
			// RBC visibility is checked in order. Recorded RBC minutes show the row whatever the
			// setting, then eAlways shows it. It is hidden for eWhenPioneer without a pioneer
			// year, for a month before the first pioneer month, or for eNever, and shown
			// otherwise. For example, eNever with 90 recorded minutes still shows the row.
			if (month.getRbcMinutes() > 0){
				mLabelRBCHours.setVisibility(View.VISIBLE);
				mtxtRBCHoursMonth.setVisibility(View.VISIBLE);

				showRbc = true;
			}
			else if (meWhenShowRBC == whenShowRBC.eAlways)
			{
				mLabelRBCHours.setVisibility(View.VISIBLE);
				mtxtRBCHoursMonth.setVisibility(View.VISIBLE);

				showRbc = true;
			}
			else if ((meWhenShowRBC == whenShowRBC.eWhenPioneer && !year.isPioneer()) || firstPioneerMonth > serviceMonth
					|| meWhenShowRBC == whenShowRBC.eNever)
			{
				mLabelRBCHours.setVisibility(View.GONE);
				mtxtRBCHoursMonth.setVisibility(View.GONE);
				
				showRbc = false;
			}
			else
			{
				mLabelRBCHours.setVisibility(View.VISIBLE);
				mtxtRBCHoursMonth.setVisibility(View.VISIBLE);

				showRbc = true;
			}
		}


		if (mlblTotalHoursMonth != null && mlblHoursMonth != null && mtxtHoursMonth != null)
		{
			// When only ministry hours count, the separate ministry-hours row is hidden and the
			// total row carries them, or carries a done or not-done mark when ReportUtils asks for
			// that instead.
			if (onlyMinistryHours(month, showRbc))
			{
				// Only ministry hours
				
				if (ReportUtils.showOnlyBeenOutInMinistryMonth(reportDensity, year, monthReport, manager, mCurrentMonth))
				{
					mlblTotalHoursMonth.setText(R.string.has_done_ministry);
					// A month that starts after now shows "-" instead of the not-done mark.
					String text = mCurrentMonth.after(new Date()) ? "-" : "\u2a09";

					mtxtTotalHoursMonth.setText(month.hasDoneMinistry() ? "\u2713" : text);
				}
				else
					mlblTotalHoursMonth.setText(R.string.strHoursBig);
				mlblHoursMonth.setVisibility(View.GONE);
				mtxtHoursMonth.setVisibility(View.GONE);				
			}
			else
			{
				mlblTotalHoursMonth.setText(R.string.total_hours);
				mlblHoursMonth.setVisibility(View.VISIBLE);
				mtxtHoursMonth.setVisibility(View.VISIBLE);				
			}

		}
		
		if (mtxtPublicationsMonth != null)
		{
			int placements = month.getPlacements();
			mtxtPublicationsMonth.setText("" + placements);
		}

		// Each counter shows the month's value, followed by the goal in parentheses only when the
		// goal is positive. For example, 12 with a goal of 20 gives "12 (20)", and 12 with a goal
		// of 0 gives "12".
		if (mtxtVideoShowingsMonth != null)
		{
			StringBuilder videoShowings = new StringBuilder();
			videoShowings.append("").append(month.getVideoShowings());
			if (monthGoals.getVideoShowings() > 0) {
				videoShowings.append(" (").append(monthGoals.getVideoShowings()).append(")");
			}
			mtxtVideoShowingsMonth.setText(videoShowings.toString());
		}
		
		if (mtxtMagazinesMonth != null)
		{
			StringBuilder magazines = new StringBuilder("");
			magazines.append("").append(month.getMagazines());
			if (monthGoals.getMagazines() > 0) {
				magazines.append(" (").append(monthGoals.getMagazines()).append(")");
			}
			mtxtMagazinesMonth.setText(magazines.toString());
		}

		if (mtxtBrochuresMonth != null)
		{
			StringBuilder brochures =new StringBuilder("");

			brochures.append("").append(month.getBrochures());
			if (monthGoals.getBrochures() > 0) {
				brochures.append(" (").append(monthGoals.getBrochures()).append(")");
			}
			mtxtBrochuresMonth.setText(brochures.toString());
		}

		if (mtxtBooksMonth != null) {
			StringBuilder books =new StringBuilder("");
			books.append("").append(month.getBooks());
			if (monthGoals.getBooks() > 0) {
				books.append(" (").append(monthGoals.getBooks()).append(")");
			}
			mtxtBooksMonth.setText(books.toString());
		}

		if (mtxtTractsMonth != null)
		{
			StringBuilder tracts =new StringBuilder("");

			tracts.append( "").append(month.getTracts());
			if (monthGoals.getTracts() > 0) {
				tracts.append(" (").append(monthGoals.getTracts()).append(")");
			}
			mtxtTractsMonth.setText(tracts.toString());
		}

		if (mtxtVideosMonth != null)
		{
			StringBuilder videos = new StringBuilder("");
			videos.append("").append(month.getDvds());
			if (monthGoals.getDvds() > 0) {
				videos.append(" (").append(monthGoals.getDvds()).append(")");
			}
			mtxtVideosMonth.setText(videos.toString());
		}

		if (mtxtMileageMonth != null)
		{
			StringBuilder mileage = new StringBuilder();

			// "%.1f" uses the default locale, so the decimal separator follows the device; 12.34
			// km shows as "12.3". The goal suffix appears when the goal is positive in kilometres
			// and is shown in the chosen unit.
			mileage.append(String.format("%.1f", month.getMileage(mbIsKilometers)));

			if (monthGoals.getMileage(true) > 0) {
				mileage.append(" (").append(String.format("%.1f", monthGoals.getMileage(mbIsKilometers))).append(")");
			}
			mtxtMileageMonth.setText(mileage.toString());
			mlblMileageMonth.setText(getText((mbIsKilometers ? R.string.strKilometersBig : R.string.strMilesBig)));
			
			int serviceMonth = ServiceReportManager.month2ServiceMonth(prevMonth + 1);
			int firstPioneerMonth = ServiceReportManager.month2ServiceMonth(year.firstPioneerMonth());
			// Mileage visibility follows the same order as RBC, except that recorded mileage does
			// not force the row to show. The pioneer case uses isSpecialPioneerOrMissionary.
			if (meWhenShowMileage == whenShowRBC.eAlways)
			{
				mLayoutMileageMonth.setVisibility(View.VISIBLE);
			}
			else if ((meWhenShowMileage == whenShowRBC.eWhenPioneer && !year.isSpecialPioneerOrMissionary()) || firstPioneerMonth > serviceMonth
					|| meWhenShowMileage == whenShowRBC.eNever)
			{
				mLayoutMileageMonth.setVisibility(View.GONE);
			}
			else
			{
				mLayoutMileageMonth.setVisibility(View.VISIBLE);
			}			
		}


		if (mtxtReturnVisitsMonth != null)
		{
			StringBuilder returnVisit = new StringBuilder();

			returnVisit.append("");
			returnVisit.append(month.getRetVisits());
			if (monthGoals.getRetVisits() > 0) {
				returnVisit.append(" (").append(monthGoals.getRetVisits()).append(")");
			}
			mtxtReturnVisitsMonth.setText(returnVisit.toString());
		}

		if (mtxtStudiesMonth != null && mlblStudiesMonth != null)
		{
			StringBuilder studies = new StringBuilder();
			
			// The total is the manually added count plus the listed study persons from the month
			// session. For example, 2 added and 3 listed shows "5", with the goal appended when
			// positive.
			int addedStudies = month.getAddedStudies();
			int numStudiesListed = month.getStudyPersons();

			StringBuilder studiesList = new StringBuilder();

			// With both counts positive, every automatic name ends with a newline and a final line
			// formatted by strXManuallyAdded follows, such as "+" and 2. With only listed studies,
			// the names are joined by newlines and the list is hidden if there are none. With no
			// listed studies, the list is hidden.
			if (addedStudies > 0 && numStudiesListed > 0) {
				{
					for(String name : mAutomaticStudies) {
						studiesList.append(name).append("\n");
					}
				}
				studiesList.append("+").append(String.format(this.getString(R.string.strXManuallyAdded), (addedStudies)));

				mtxtManuallyAddedStudies.setText(studiesList.toString());
				mtxtManuallyAddedStudies.setVisibility(View.VISIBLE);

			} else if (numStudiesListed > 0) {

				{
					for(String name : mAutomaticStudies) {
						if (studiesList.length() > 0) studiesList.append("\n");

						studiesList.append(name);
					}

				}
				String studiesText = studiesList.toString();

				mtxtManuallyAddedStudies.setText(studiesText);
				if (!studiesText.isEmpty()) {
					mtxtManuallyAddedStudies.setVisibility(View.VISIBLE);
				} else
					mtxtManuallyAddedStudies.setVisibility(View.GONE);
			} else
				mtxtManuallyAddedStudies.setVisibility(View.GONE);

			studies.append("").append(addedStudies + numStudiesListed);
			if (monthGoals.getAddedStudies() > 0) {
				studies.append(" (").append(monthGoals.getAddedStudies()).append(")");
			}
			mtxtStudiesMonth.setText(studies.toString());
			mlblStudiesMonth.setText(getString(R.string.strIndividualStudies));
		}

		if (mtxtSchools != null && mtxtSchoolsTime != null)
		{
			List<SchoolInfoItem> schoolItems = monthReport.getSchoolInfoItem();

			if (schoolItems != null && schoolItems.size() > 0)
			{
				mtxtSchools.setVisibility(View.VISIBLE);
				mtxtSchoolsTime.setVisibility(View.VISIBLE);

				StringBuilder schools = new StringBuilder();
				StringBuilder schoolTimes = new StringBuilder();
				
				// Group similar items
				
				ArrayList<ArrayList<SchoolInfoItem>> grouped = new ArrayList<ArrayList<SchoolInfoItem>>(); 
				
				// Items with equal msName and miHours are merged into the group whose first item
				// matches. For example, two "A" items of 2 and one "B" item of 1 give the names
				// "A\nB" and the times "2x2\n1".
				for (SchoolInfoItem current : schoolItems)
				{
					boolean itemAdded = false;
					for (ArrayList<SchoolInfoItem> items : grouped)
					{
						if (items.get(0).realmGet$msName().equals(current.realmGet$msName()) && items.get(0).realmGet$miHours() == current.realmGet$miHours())
						{
							//same group
							items.add(current);
							itemAdded = true;
						}
					}
					
					if (!itemAdded)
					{
						ArrayList<SchoolInfoItem> newItem = new ArrayList<SchoolInfoItem>();
						newItem.add(current);
						grouped.add(newItem);
					}
				}
				
				for (ArrayList<SchoolInfoItem> items : grouped)
				{
					if (schools.length() > 0) {
						schools.append("\n");
					}
					if (schoolTimes.length() > 0){
						schoolTimes.append("\n");
					}
					
					schools.append(items.get(0).realmGet$msName());
					if (items.size() > 1) {
						schoolTimes.append(items.size()).append("x");
					}
					schoolTimes.append(items.get(0).realmGet$miHours());
					
				}
				
				mtxtSchools.setText(schools.toString());
				mtxtSchoolsTime.setText(schoolTimes.toString());
				
			}
			else
			{
				mtxtSchools.setVisibility(View.GONE);
				mtxtSchoolsTime.setVisibility(View.GONE);
			}
		}

		if (mtxtCustom1 != null && mlblCustom1 != null) {
			StringBuilder custom1 = new StringBuilder();

			custom1.append("").append(month.getCustom1());
			if (monthGoals.getCustom1() > 0) {
				custom1.append(" (").append(monthGoals.getCustom1()).append(")");
			}
			mtxtCustom1.setText(custom1.toString());
			mlblCustom1.setText(manager.getCustom1());
		}
		if (mtxtCustom2 != null && mlblCustom2 != null)
		{
			StringBuilder custom2 = new StringBuilder();

			custom2.append("").append(month.getCustom2());
			if (monthGoals.getCustom2() > 0) {
				custom2.append(" (").append(monthGoals.getCustom2()).append(")");
			}
			mtxtCustom2.setText(custom2.toString());
			mlblCustom2.setText(manager.getCustom2());
		}
		if (mtxtCustom3 != null && mlblCustom3 != null)
		{
			StringBuilder custom3 = new StringBuilder();

			custom3.append("").append(month.getCustom3());
			if (monthGoals.getCustom3() > 0) {
				custom3.append(" (").append(monthGoals.getCustom3()).append(")");
			}
			mtxtCustom3.setText(custom3.toString());
			mlblCustom3.setText(manager.getCustom3());
		}

		if (mtxtCustom1Time != null && mlblCustom1Time != null)
		{
			mtxtCustom1Time.setText(Time.timeToString(month.getCustom1Time(), mbIsHhmm, mbIsHhmm));
			mlblCustom1Time.setText(manager.getCustom1());
		}

		if (mtxtCustom2Time != null && mlblCustom2Time != null)
		{
			mtxtCustom2Time.setText(Time.timeToString(month.getCustom2Time(), mbIsHhmm, mbIsHhmm));
			mlblCustom2Time.setText(manager.getCustom2());
		}

		if (mtxtCustom3Time != null && mlblCustom3Time != null)
		{
			mtxtCustom3Time.setText(Time.timeToString(month.getCustom3Time(), mbIsHhmm, mbIsHhmm));
			mlblCustom3Time.setText(manager.getCustom3());
		}
		
		if (mView != null)
		{
			// A custom row is shown when the item is enabled or its count is positive. Time items
			// show the time label and value, and count items show the llCustom row. Otherwise all
			// three views are hidden.
			if (mbShowCustom1 || month.getCustom1() > 0)
			{
				if (mbCustom1IsTime)
				{
					mView.findViewById(R.id.LblCustom1Time).setVisibility(View.VISIBLE);
					mView.findViewById(R.id.Custom1Time).setVisibility(View.VISIBLE);
				}
				else
				{
					mView.findViewById(R.id.llCustom1).setVisibility(View.VISIBLE);					
				}
			}
			else
			{
				mView.findViewById(R.id.LblCustom1Time).setVisibility(View.GONE);
				mView.findViewById(R.id.Custom1Time).setVisibility(View.GONE);
				mView.findViewById(R.id.llCustom1).setVisibility(View.GONE);
			}
		
		}
		
		
		if (mView != null)
		{
			if (mbShowCustom2 || month.getCustom2() > 0)
			{
				if (mbCustom2IsTime)
				{
					mView.findViewById(R.id.LblCustom2Time).setVisibility(View.VISIBLE);
					mView.findViewById(R.id.Custom2Time).setVisibility(View.VISIBLE);
				}
				else
				{
					mView.findViewById(R.id.llCustom2).setVisibility(View.VISIBLE);					
				}
			}
			else
			{
				mView.findViewById(R.id.LblCustom2Time).setVisibility(View.GONE);
				mView.findViewById(R.id.Custom2Time).setVisibility(View.GONE);
				mView.findViewById(R.id.llCustom2).setVisibility(View.GONE);
			}
		
		}
		
		if (mView != null)
		{
			if (mbShowCustom3 || month.getCustom3() > 0)
			{
				if (mbCustom3IsTime)
				{
					mView.findViewById(R.id.LblCustom3Time).setVisibility(View.VISIBLE);
					mView.findViewById(R.id.Custom3Time).setVisibility(View.VISIBLE);
				}
				else
				{
					mView.findViewById(R.id.llCustom3).setVisibility(View.VISIBLE);					
				}
			}
			else
			{
				mView.findViewById(R.id.LblCustom3Time).setVisibility(View.GONE);
				mView.findViewById(R.id.Custom3Time).setVisibility(View.GONE);
				mView.findViewById(R.id.llCustom3).setVisibility(View.GONE);
			}
		
		}

		// Goals/hours per day
		
		if (goalHours != null && goalHoursPerDay != null && goalHoursLeft != null)
		{
			Time goal = monthGoals.getHours();
			
			if (goal.getTime() > 0)
			{
				goalHours.setVisibility(View.VISIBLE);
				goalHoursLeft.setVisibility(View.VISIBLE);
				goalHoursPerDay.setVisibility(View.VISIBLE);
				labelGoalHours.setVisibility(View.VISIBLE);
				labelGoalHoursLeft.setVisibility(View.VISIBLE);
				labelGoalHoursPerDay.setVisibility(View.VISIBLE);

				goalHours.setText(Time.timeToString(monthGoals.getHours(), mbIsHhmm, mbIsHhmm));
				
				TotalHoursAndGoals totalTime = getHoursTotal(month, monthGoals);
				Time usedHours = totalTime.hours;
				Time remainingHours = monthGoals.getHours().substract(usedHours);
				goalHoursLeft.setText(remainingHours.getTime() > 0 ? Time.timeToString(remainingHours, mbIsHhmm, mbIsHhmm) : "0");

				// Months before the current one show "-" for the per-day rate, in the same text
				// color as hours left.
				if (DateUtils.isBeforeCurrentMonth(mCurrentMonth)) {
					this.goalHoursPerDay.setTextColor(this.goalHoursLeft.getTextColors());
					this.goalHoursPerDay.setText("-");
				} else {

					// For the current or a later month, the rate from getTimePerDay is shown and
					// colored by its status, or "0" when the goal is already reached.
					GoalTime dayTime = getTimePerDay(totalTime.hours, totalTime.goal);
					
					goalHoursPerDay.setText(remainingHours.getTime() > 0 ? 
    						Time.timeToString(dayTime.timePerDay, mbIsHhmm, mbIsHhmm) : "0");
					
					switch (dayTime.status) {
						case AHEAD:
							this.goalHoursPerDay.setTextColor(Color.parseColor("#088A08"));
							break;
						case BEHIND:
							this.goalHoursPerDay.setTextColor(Color.RED);
							break;
						case ONTIME:
							this.goalHoursPerDay.setTextColor(this.goalHoursLeft.getTextColors());
							break;

					}
				}
				
			}
			else
			{
				goalHours.setVisibility(View.GONE);
				goalHoursLeft.setVisibility(View.GONE);
				goalHoursPerDay.setVisibility(View.GONE);
				labelGoalHours.setVisibility(View.GONE);
				labelGoalHoursLeft.setVisibility(View.GONE);
				labelGoalHoursPerDay.setVisibility(View.GONE);

			}
		}

        int serviceMonth = ServiceReportManager.month2ServiceMonth(serviceMonthCal.get(Calendar.MONTH) + 1);
        int firstPioneerMonth = ServiceReportManager.month2ServiceMonth(year.firstPioneerMonth());

		// getString needs an attached fragment, so the profile label is skipped otherwise.
		if (isAdded()) {
			String currentProfile;

			// Profiles are checked in order: auxiliary, regular pioneer with an optional remote
			// suffix, bethelite, special pioneer, missionary, circuit overseer, and finally
			// publisher. The pioneer-like profiles apply only from the year's first pioneer month
			// onward.
			if (year.isAuxiliary(mCurrentMonth)) {
				currentProfile = getString(R.string.strAuxiliaryProfile);
			} else if (year.isPioneer() && firstPioneerMonth <= serviceMonth) {
				currentProfile = getString(R.string.strRegularPioneer);
				if (monthReport.isBethelite()) {
					currentProfile += " ";
					currentProfile += getString(R.string.remoteBetheliteProfile);
				}
			} else if (year.isBethelite(mCurrentMonth)) {
				currentProfile = getString(R.string.strBethelite);
			} else if (year.isSpecialPioneer() && firstPioneerMonth <= serviceMonth) {
				currentProfile = getString(R.string.strSpecialPioneer);
			} else if (year.isMissionary() && firstPioneerMonth <= serviceMonth) {
				currentProfile = getString(R.string.strMissionary);
			} else if (year.isCircuitOversser() && firstPioneerMonth <= serviceMonth) {
				currentProfile = getString(R.string.strCircuitOverseer);
			} else {
				currentProfile = getString(R.string.strPublisher);
			}
			if (mtxtCurrentProfile != null) {
				mtxtCurrentProfile.setText(currentProfile);
			}
		}
	}
	
	/**
	 * Result of getTimePerDay: the hours needed per day and whether the month is ahead of, behind
	 * or not compared with an even pace.
	 */
	private static class GoalTime 
	{
		enum GoalStatus{
			ONTIME,
			AHEAD,
			BEHIND
		}
		
		GoalStatus status;
		Time timePerDay;
		
		public GoalTime(GoalStatus status, Time timePerDay){
			this.status = status;
			this.timePerDay = timePerDay;
		}
	}
	/**
	 * Used total and goal pair returned by getHoursTotal.
	 */
	private static class TotalHoursAndGoals	{
		Time hours;
		Time goal;
		public TotalHoursAndGoals(Time hours, Time goals){
			this.hours = hours;
			this.goal = goals;
		}
	}
		
	/**
	 * Adds RBC hours and every enabled time-type custom item to the ministry hours, and sums the
	 * matching goals the same way. For example, 20h ministry plus 5h RBC plus 3h of an enabled
	 * time custom item gives 28h.
	 */
	private TotalHoursAndGoals getHoursTotal(ServiceSession month, ServiceSession monthGoals){
		Time hours = month.getHours();
		hours.add(month.getRbcHours());
		
		Time goals = monthGoals.getHours();
		goals.add(monthGoals.getRbcHours());
		
		if (mbShowCustom1 && mbCustom1IsTime)
		{
			hours.add(month.getCustom1Time());
			goals.add(monthGoals.getCustom1Time());
		}
		if (mbShowCustom2 && mbCustom2IsTime)
		{
			hours.add(month.getCustom2Time());
			goals.add(monthGoals.getCustom2Time());
		}
		if (mbShowCustom3 && mbCustom3IsTime)
		{
			hours.add(month.getCustom3Time());
			goals.add(monthGoals.getCustom3Time());
		}						
		return new TotalHoursAndGoals(hours, goals);
	}
	
	private Spanned getHourStatTotal(ServiceSession month, ServiceSession monthGoals) {
		TotalHoursAndGoals totals = getHoursTotal(month, monthGoals);
		return getHourStat(totals.hours, totals.goal);
	}
	
	/**
	 * True only when adding RBC and the time-type custom items still equals the ministry hours,
	 * RBC is not shown, and no custom item is both enabled and a time item. Custom items count in
	 * the sum when enabled or when their count is positive.
	 */
	private boolean onlyMinistryHours(ServiceSession month, boolean bShowRBC)
	{
		Time hours = month.getHours();
		hours.add(month.getRbcHours());

		if ((mbShowCustom1 || month.getCustom1() > 0) && mbCustom1IsTime)
		{
			hours.add(month.getCustom1Time());
		}
		if ((mbShowCustom2 || month.getCustom2() > 0) && mbCustom2IsTime)
		{
			hours.add(month.getCustom2Time());
		}	
		if ((mbShowCustom3|| month.getCustom3() > 0) && mbCustom3IsTime)
		{
			hours.add(month.getCustom3Time());
		}
		
		return hours.getTime() == month.getHours().getTime() && !bShowRBC &&
				!(mbShowCustom1 && mbCustom1IsTime) && !(mbShowCustom2 && mbCustom2IsTime) && !(mbShowCustom3 && mbCustom3IsTime);
	}
	
	/**
	 * Computes the hours per day for the shown month. In the current month it is the remaining
	 * goal spread over the days left including today; in any other month it is the goal spread
	 * over the whole month.
	 */
	private GoalTime getTimePerDay(Time current, Time goal)
	{
		GoalTime.GoalStatus status;
		final Calendar selectedMonth = new GregorianCalendar();
		final Calendar today = new GregorianCalendar();
		selectedMonth.setTime(mCurrentMonth);
		final int currentDay = today.get(Calendar.DAY_OF_MONTH);
		final int daysInMonth;
		final int monthInYear = selectedMonth.get(Calendar.MONTH);
		// 0 = january ... 11 = december
		switch (monthInYear)
		{
		    // Day counts per month. February uses DateUtils.isLeapYear, and January and all other
		    // months fall to 31.
		    case Calendar.APRIL:
		    case Calendar.JUNE:
		    case Calendar.SEPTEMBER:
			case Calendar.NOVEMBER:
		        daysInMonth = 30;
		        break;
		        
		    case Calendar.FEBRUARY:
		        
                if (DateUtils.isLeapYear(selectedMonth.get(Calendar.YEAR)))
                {
                    daysInMonth = 29;
                }
                else
                {
                    daysInMonth = 28;
                }
                break;
                
		    case Calendar.JANUARY:
		    default: //Other 31-day months
		        daysInMonth = 31;
		        break;
		}
		
		double goalPerDay = goal.toDouble() / (double)daysInMonth;
		
		double  hoursPerDay = 0.0f;
        if (current.getTime() < goal.getTime())
        {
			// The +1 counts today as a remaining day. For example, a 50h goal with 20h done on day
			// 11 of a 30-day month gives 30 / 20 = 1.5h per day.
			hoursPerDay = (goal.toDouble() - current.toDouble()) / (double) (daysInMonth - currentDay + 1);
        }
		
	    if (today.get(Calendar.YEAR) == selectedMonth.get(Calendar.YEAR) && 
	    		today.get(Calendar.MONTH) == selectedMonth.get(Calendar.MONTH))
	    {
	    	// AHEAD when the needed rate is below the even-pace rate. With the example above, 1.5
	    	// is below 50 / 30 ≈ 1.67, so the status is AHEAD.
	    	status = hoursPerDay < goalPerDay ? GoalTime.GoalStatus.AHEAD :  GoalTime.GoalStatus.BEHIND; 
    		return new GoalTime(status, new Time(hoursPerDay));
	    }
	    else
	    {
            // Other months get ONTIME and the even-pace rate. Past months never display it,
            // because the caller shows "-" for them.
            status = GoalTime.GoalStatus.ONTIME; 
            hoursPerDay = goalPerDay;
            return new GoalTime(status, new Time(hoursPerDay));
	    }
	}
	
	/**
	 * Builds the total hours text. With a positive goal and non-zero density it appends the goal
	 * and a per-day rate as HTML; otherwise it shows the hours alone.
	 */
	private Spanned getHourStat(Time hours, Time goal)
	{
		
		if (goal.getTime() > 0 && reportDensity !=0)
		{
			final Calendar selectedMonth = new GregorianCalendar();
			final Calendar today = new GregorianCalendar();
			selectedMonth.setTime(mCurrentMonth);
			final int currentDay = today.get(Calendar.DAY_OF_MONTH);
			final int daysInMonth;
			final int monthInYear = selectedMonth.get(Calendar.MONTH);
			// 0 = january ... 11 = december
			switch (monthInYear)
			{
			    case Calendar.APRIL:
			    case Calendar.JUNE:
			    case Calendar.SEPTEMBER:
				case Calendar.NOVEMBER: 
			        daysInMonth = 30;
			        break;
			        
			    case Calendar.FEBRUARY:
			        
	                if (DateUtils.isLeapYear(selectedMonth.get(Calendar.YEAR)))
	                {
	                    daysInMonth = 29;
	                }
	                else
	                {
	                    daysInMonth = 28;
	                }
	                break;
	                
			    case Calendar.JANUARY:
			    default: //Other 31-day months
			        daysInMonth = 31;
			        break;
			          
			}
			
			double goalPerDay = goal.toDouble() / (double)daysInMonth;
			
			double  hoursPerDay = 0.0f;
	        if (hours.getTime() < goal.getTime())
	        {
				hoursPerDay = (goal.toDouble() - hours.toDouble()) / (double) (daysInMonth - currentDay + 1);
	        }
			
		    if (today.get(Calendar.YEAR) == selectedMonth.get(Calendar.YEAR) && 
		    		today.get(Calendar.MONTH) == selectedMonth.get(Calendar.MONTH))
		    {
                // On pace means the hours done reach the even-pace share up to today. For example,
                // a 30h goal in a 30-day month on day 10 needs 10h, so 12h gets the first color.
                // The rate shown is (30 − 12) / (30 − 10 + 1) ≈ 0.86h per day.
                String statColor = goalPerDay * currentDay <= hours.toDouble() ? "<font color=#088A08>" : "<font color=#FF0000>";
		    		return Html.fromHtml(Time.timeToString(hours, mbIsHhmm, mbIsHhmm) +
		    				" (" + Time.timeToString(goal, mbIsHhmm, mbIsHhmm) + "h, " +
		    		statColor + Time.timeToString(new Time(hoursPerDay), mbIsHhmm, mbIsHhmm) +
		    				getString(R.string.strHPerDay) + "</font>" +
		    				")");
		    }
		    else
		    {			    	
		    	// Months other than the current one show the even-pace rate, without color.
		    	return Html.fromHtml(Time.timeToString(hours, mbIsHhmm, mbIsHhmm) +
	    				" (" + Time.timeToString(goal, mbIsHhmm, mbIsHhmm) + "h, " +
	    				""+ Time.timeToString(new Time(goalPerDay), mbIsHhmm, mbIsHhmm) + 
	    				getString(R.string.strHPerDay) + ")");
	    		
		    }

		}
		else
		{
			// Density 0, or no positive goal, gives the hours alone, because the compact layout
			// shows the goal in its own views.
			return Html.fromHtml(Time.timeToString(hours, mbIsHhmm, mbIsHhmm));
		}

		
	}
	
}
