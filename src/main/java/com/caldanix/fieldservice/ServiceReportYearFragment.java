/*
 * Shows a summary of one service year of field-service figures: totals, monthly averages, the RBC,
 * mileage and custom rows, the school list and, for pioneers, the hours still needed toward a
 * 70-hours-per-month goal. onAttach opens a Realm and takes the host activity as an
 * OnUpdateYearListener. onCreateView reads display preferences and the custom-item settings, binds
 * the views and draws the year. updateYearReport then rebuilds every row from the YearReport that
 * ServiceReportManager returns. The year arrows and labels move mCurrentYear by one year, redraw
 * and notify the listener. onDetach closes the Realm, and after that updateYearReport does
 * nothing.
 */
package com.caldanix.fieldservice;

import static com.caldanix.fieldservice.helpfunctions.HelpFunctions.dateToYear;
import static com.caldanix.fieldservice.helpfunctions.PublicConstants.whenShowRBC.eNever;
import static com.caldanix.fieldservice.helpfunctions.PublicConstants.whenShowRBC.eWhenPioneer;
import static com.caldanix.fieldservice.internal.ServiceReportManager.date2ServiceYear;
import static com.caldanix.fieldservice.internal.ServiceReportManager.month2ServiceMonth;
import static com.caldanix.fieldservice.internal.ServiceReportManager.serviceMonth2Month;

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

import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.PublicConstants;
import com.caldanix.fieldservice.internal.MonthReport;
import com.caldanix.fieldservice.internal.SchoolInfoItem;
import com.caldanix.fieldservice.internal.ServiceReportManager;
import com.caldanix.fieldservice.internal.ServiceSession;
import com.caldanix.fieldservice.internal.Time;
import com.caldanix.fieldservice.internal.YearReport;

import io.realm.Realm;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Holds its view references and display flags as fields. Every redraw goes through
 * updateYearReport, so a new row needs both a binding in onCreateView and an update step there.
 */
public class ServiceReportYearFragment extends Fragment {
	/**
	 * "LLLL" is the stand-alone month name, used in the school list. The month-and-year format
	 * fills the pioneer time-range label.
	 */
	private final SimpleDateFormat mMonthFormat = new SimpleDateFormat("LLLL");
	private final SimpleDateFormat mMonthYearFormat = new SimpleDateFormat("LLLL yyyy");
	/**
	 * Set from the "inputMode" preference. It is passed as both flags of every Time.timeToString
	 * call.
	 */
	private boolean mbIsHhmm;
	private boolean mbIsKilometers;
	private boolean bShowCustom1;
	private boolean bShowCustom2;
	private boolean bShowCustom3;
	private boolean bCustom1IsTime;
	private boolean bCustom2IsTime;
	private boolean bCustom3IsTime;
	private boolean bCustom1Caps;
	private boolean bCustom2Caps;
	private boolean bCustom3Caps;
	/**
	 * The RBC and mileage modes share one enum. Any preference value other than "never" or
	 * "always" leaves eWhenPioneer.
	 */
	private PublicConstants.whenShowRBC meWhenShowRBC;
	private PublicConstants.whenShowRBC meWhenShowMileage;
	/**
	 * Any date inside the selected service year. It starts at now, is restored from the "Year" key
	 * on recreation and is moved a year at a time by the arrows.
	 */
	private Date mCurrentYear = new Date();

	private View mView;
	private TextView mtxtTotalHoursYear;
	private TextView mtxtHoursYear;
	private TextView mtxtRBCHoursYear;
	private TextView mtxtLabelRBCHoursMonth;
	private TextView mtxtPublicationsYear;
	private TextView mtxtMagazinesYear;
	private TextView mtxtBrochuresYear;
	private TextView mtxtBooksYear;
	private TextView mtxtTractsYear;
	private TextView mtxtDVDsYear;
	private TextView mtxtVideoShowingsYear;
	private TextView mtxtMileageYear;
	private TextView mlblTotalHoursYear;
	private TextView mlblHoursYear;
	private TextView mlblMileageYear;
	private TextView mlblCustom1;
	private TextView mlblCustom2;
	private TextView mlblCustom3;
	private TextView mlblCustom1Time;
	private TextView mlblCustom2Time;
	private TextView mlblCustom3Time;
	private TextView mtxtReturnVisitsYear;
	private TextView mtxtStudiesYear;
	private TextView mlblStudiesYear;
	private TextView mtxtStudies2Year;
	private TextView mlblStudies2Year;
	private View mviewAuxiliaryStatistics;
	private TextView mtxtAuxiliaryMonths;
	private View mviewYearReportStatistics;
	private TextView mtxtHoursLeft;
	private TextView mtxtHoursPerMonth;
	private TextView mtxtHourBalance;
	private TextView mtxtCustom1;
	private TextView mtxtCustom1Time;
	private TextView mtxtCustom2;
	private TextView mtxtCustom2Time;
	private TextView mtxtCustom3;
	private TextView mtxtCustom3Time;
	private TextView mtxtSchools;
	private TextView mtxtSchoolsTime;
	private TextView mtxtCurYear;
	private TextView mtxtPrevYear;
	private TextView mtxtNextYear;
	private TextView mlblTimeRange;
	private View mLayoutMileageYear;
    /**
     * Opened in onAttach and set to null in onDetach. updateYearReport tests it to skip redraws
     * while detached.
     */
    Realm realm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    HelpFunctions.debugLog("Create year fragment 1");
		mView = inflater.inflate(R.layout.service_report_year_fragment, container, false);

		// Display options are read from the default preferences, while the RBC and mileage modes
		// come from the separate "MyPrefsSettings" store opened below.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
		String sTemp = preferences.getString("inputMode", "hhmm");
		mbIsHhmm = sTemp.equals("hhmm");

		mbIsKilometers = preferences.getBoolean("mileageKM", true);
        boolean showVideo = preferences.getBoolean("showVideo", false);
        // The custom-item flags are copied once per view creation. A settings change is only
        // picked up when the view is created again.
        ServiceReportManager report = ServiceReportManager.getInstance(realm);
		bShowCustom1 = report.isUsingCustom1();
		bShowCustom2 = report.isUsingCustom2();
		bShowCustom3 = report.isUsingCustom3();
		bCustom1IsTime = report.isCustomItem1IsTime();
		bCustom2IsTime = report.isCustomItem2IsTime();
		bCustom3IsTime = report.isCustomItem3IsTime();
		bCustom1Caps = report.isCustomItem1Caps();
		bCustom2Caps = report.isCustomItem2Caps();
		bCustom3Caps = report.isCustomItem3Caps();
		SharedPreferences prefs = getActivity().getSharedPreferences("MyPrefsSettings", Context.MODE_PRIVATE);
		boolean isReportMode = preferences.getBoolean("ReportMode",false);

		// In report mode the "line1year" view is hidden, otherwise it is shown.
		if (isReportMode){
			mView.findViewById(R.id.line1year).setVisibility(View.GONE);;
		} else {
			mView.findViewById(R.id.line1year).setVisibility(View.VISIBLE);;
		}

		sTemp = prefs.getString("whenShowRBC", "pioneer");
		meWhenShowRBC = PublicConstants.whenShowRBC.eWhenPioneer;
		if (sTemp.equals("never")) {
			meWhenShowRBC = PublicConstants.whenShowRBC.eNever;
		} else if (sTemp.equals("always")) {
			meWhenShowRBC = PublicConstants.whenShowRBC.eAlways;
		}

		sTemp = prefs.getString("whenShowMilage", "pioneer");
		meWhenShowMileage = PublicConstants.whenShowRBC.eWhenPioneer;
		if (sTemp.equals("never")) {
			meWhenShowMileage = PublicConstants.whenShowRBC.eNever;
		} else if (sTemp.equals("always")) {
			meWhenShowMileage = PublicConstants.whenShowRBC.eAlways;
		}

		// Restores the year saved in onSaveInstanceState, so a rotation keeps the chosen year
		// instead of jumping back to now.
		if (savedInstanceState != null) {
			mCurrentYear.setTime(savedInstanceState.getLong("Year"));
		}

		mtxtTotalHoursYear = (TextView) mView.findViewById(R.id.txtTotalHoursYear);
		mlblTotalHoursYear = (TextView) mView.findViewById(R.id.lblTotalHoursYear);
		mtxtHoursYear = (TextView) mView.findViewById(R.id.txtHoursYear);
		mlblHoursYear = (TextView) mView.findViewById(R.id.lblHoursYear);
		mtxtRBCHoursYear = (TextView) mView.findViewById(R.id.txtRBCHoursYear);
		mtxtLabelRBCHoursMonth = (TextView) mView.findViewById(R.id.lblHoursRBCMonth);
		mtxtMagazinesYear = (TextView) mView.findViewById(R.id.txtMagazinesYear);
		mtxtBrochuresYear = (TextView) mView.findViewById(R.id.txtBrochuresYear);
		mtxtBooksYear = (TextView) mView.findViewById(R.id.txtBooksYear);
		mtxtTractsYear = (TextView) mView.findViewById(R.id.txtTractsYear);
		mtxtDVDsYear = (TextView) mView.findViewById(R.id.txtDVDsYear);
		mtxtPublicationsYear = (TextView) mView.findViewById(R.id.txtPublicationsYear);
		mtxtVideoShowingsYear = (TextView) mView.findViewById(R.id.txtVideoShowingsYear);
		mtxtMileageYear = (TextView) mView.findViewById(R.id.txtMileageYear);
		mlblMileageYear = (TextView) mView.findViewById(R.id.txtMileageFormatYear);
		mtxtCustom1 = (TextView) mView.findViewById(R.id.txtCustom1Year);
		mlblCustom1 = (TextView) mView.findViewById(R.id.lblCustom1Year);
		mtxtCustom2 = (TextView) mView.findViewById(R.id.txtCustom2Year);
		mlblCustom2 = (TextView) mView.findViewById(R.id.lblCustom2Year);
		mtxtCustom3 = (TextView) mView.findViewById(R.id.txtCustom3Year);
		mlblCustom3 = (TextView) mView.findViewById(R.id.lblCustom3Year);
		mtxtCustom1Time = (TextView) mView.findViewById(R.id.txtCustom1TimeYear);
		mlblCustom1Time = (TextView) mView.findViewById(R.id.lblCustom1TimeYear);
		mtxtCustom2Time = (TextView) mView.findViewById(R.id.txtCustom2TimeYear);
		mlblCustom2Time = (TextView) mView.findViewById(R.id.lblCustom2TimeYear);
		mtxtCustom3Time = (TextView) mView.findViewById(R.id.txtCustom3TimeYear);
		mlblCustom3Time = (TextView) mView.findViewById(R.id.lblCustom3TimeYear);
		mtxtReturnVisitsYear = (TextView) mView.findViewById(R.id.txtReturnVisitsYear);
		mtxtStudiesYear = (TextView) mView.findViewById(R.id.txtStudiesYear);
		mlblStudiesYear = (TextView) mView.findViewById(R.id.lblStudiesYear);
		mtxtStudies2Year = (TextView) mView.findViewById(R.id.txtStudies2Year);
		mlblStudies2Year = (TextView) mView.findViewById(R.id.lblStudies2Year);
		mviewAuxiliaryStatistics = mView.findViewById(R.id.viewAuxiliaryMonthStatistics);
		mtxtAuxiliaryMonths = (TextView) mView.findViewById(R.id.txtAuxiliaryMonths);
		mviewYearReportStatistics = mView.findViewById(R.id.viewYearReportStatistics);
		mtxtHoursLeft = (TextView) mView.findViewById(R.id.txtHoursLeft);
		mtxtHoursPerMonth = (TextView) mView.findViewById(R.id.txtHoursPerMonth);
		mtxtHourBalance = (TextView) mView.findViewById(R.id.txtHourBalance);
		mtxtPrevYear = (TextView) mView.findViewById(R.id.txtPrevYear);
		mtxtCurYear = (TextView) mView.findViewById(R.id.txtCurYear);
		mtxtNextYear = (TextView) mView.findViewById(R.id.txtNextYear);
		mLayoutMileageYear = mView.findViewById(R.id.layoutMileageYear);
		mtxtSchools = (TextView) mView.findViewById(R.id.txtSchools);
		mtxtSchoolsTime = (TextView) mView.findViewById(R.id.txtSchoolsTime);
		mlblTimeRange = (TextView) mView.findViewById(R.id.lblTimeRange);
        // The video-showings row is only made visible here, so its hidden state must come from the
        // layout when "showVideo" is off.
        View txtVideoShowingsYear = mView.findViewById(R.id.txtVideoShowingYear);
        if (showVideo) {
			txtVideoShowingsYear.setVisibility(View.VISIBLE);
		}

		ImageView mbtnArrowright = (ImageView) mView.findViewById(R.id.arrow_next_year);
        HelpFunctions.debugLog("Create year fragment 2");
        ImageView mbtnArrowleft = (ImageView) mView.findViewById(R.id.arrow_prev_year);
		// The arrow and the next-year label do the same thing. Each adds one calendar year to
		// mCurrentYear, redraws, then tells the host. Calendar keeps the month and day, so the
		// date stays in the same position within the new service year.
		mbtnArrowright.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Calendar cal = GregorianCalendar.getInstance();
				cal.setTime(mCurrentYear);
				cal.add(Calendar.YEAR, 1);
				mCurrentYear = cal.getTime();
				updateYearReport();
				listener.onYearUpdated(mCurrentYear);
			}
		});

		mtxtNextYear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Calendar cal = GregorianCalendar.getInstance();
				cal.setTime(mCurrentYear);
				cal.add(Calendar.YEAR, 1);
				mCurrentYear = cal.getTime();
				updateYearReport();
				listener.onYearUpdated(mCurrentYear);
			}
		});

		// Mirrors the next-year handlers with a step of minus one year.
		mbtnArrowleft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Calendar cal = GregorianCalendar.getInstance();
				cal.setTime(mCurrentYear);
				cal.add(Calendar.YEAR, -1);
				mCurrentYear = cal.getTime();
				updateYearReport();
				listener.onYearUpdated(mCurrentYear);
			}
		});

		mtxtPrevYear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Calendar cal = GregorianCalendar.getInstance();
				cal.setTime(mCurrentYear);
				cal.add(Calendar.YEAR, -1);
				mCurrentYear = cal.getTime();
				updateYearReport();
				listener.onYearUpdated(mCurrentYear);
			}
		});

		// Draws the year, then reports it. This relies on onAttach having already set the
		// listener, because it is called without a null check.
		updateYearReport();

		listener.onYearUpdated(mCurrentYear);
        HelpFunctions.debugLog("Create year fragment 3");
        return mView;
	}

	@Override
	public void onAttach(@NonNull final Context context) {
		super.onAttach(context);
		// The Realm is opened before onCreateView runs, which needs it for
		// ServiceReportManager.getInstance and updateYearReport.
		realm = Realm.getDefaultInstance();
		if (context instanceof OnUpdateYearListener) {
			listener = (OnUpdateYearListener) context;
		} else {
			// A host that does not implement the callback fails at once instead of failing later
			// on the first year change.
			throw new ClassCastException(context.toString() + " must implemenet OnUpdateYearListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The listener and Realm are cleared so that setYear and updateYearReport become no-ops
		// for a detached fragment.
		listener = null;
		realm.close();
		realm = null;
	}

	@Override
	public void onSaveInstanceState(@NonNull final Bundle outState) {
		// Only the instant is stored. Every other value on screen is recomputed from it.
		outState.putLong("Year", mCurrentYear.getTime());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Returns the stored Date itself, not a copy.
	 */
	public Date getYear() {
		return mCurrentYear;
	}

	/**
	 * Can be called while detached. The redraw then returns early and the listener call is
	 * skipped.
	 */
	public void setYear(final Date year) {
		mCurrentYear = year;
		updateYearReport();
		if (listener != null) {
			listener.onYearUpdated(year);
		}
	}

	/**
	 * Rebuilds every row for the service year containing mCurrentYear. Each total is the
	 * whole-year sum, and each "(ø …)" average is the sum of the completed months divided by
	 * iMonthsSoFar. The pioneer block compares the hours so far against 70 per month from the
	 * first pioneer month.
	 */
	public void updateYearReport() {
		if (realm == null) {
			return;
		}
		Date thisCurrentYear = mCurrentYear;
		ServiceReportManager reportManager = ServiceReportManager.getInstance(realm);
		// A clone is passed, so nothing getServiceYear does to its argument can move mCurrentYear.
		YearReport thisReport = reportManager.getServiceYear(realm, (Date) mCurrentYear.clone());

		ServiceSession secReport = thisReport.getServiceYearReport();
		// The capped total comes from getServiceYearCappedTime, and the plain total from
		// getServiceYearTotalTime. Both receive the custom-item time flags, and the capped version
		// also receives the cap flags.
		Time timeRBC = thisReport.getServiceYearCappedTime(bCustom1IsTime, bCustom1Caps, bCustom2IsTime, bCustom2Caps, bCustom3IsTime, bCustom3Caps);
		Time time = thisReport.getServiceYearTotalTime(bCustom1IsTime, bCustom2IsTime, bCustom3IsTime);
		DecimalFormat df = new DecimalFormat("###.#");

		Calendar calCurrent = GregorianCalendar.getInstance();
		GregorianCalendar.getInstance().setTime(thisCurrentYear);
		calCurrent.setTime(new Date());
		// Both dates are reduced to a service-year number, so the current/other-year test works
		// whatever month of either year is chosen.
		int thisYear = dateToYear(date2ServiceYear(thisCurrentYear));
		int curYear = dateToYear(date2ServiceYear(new Date()));

		ServiceSession previousSec = new ServiceSession();
		// Index of today's month within the service year, from 1 to 12. It marks where the
		// completed months stop.
		int curMonthIndex = month2ServiceMonth(calCurrent.get(Calendar.MONTH)+1);

		float iMonthsSoFar;
		boolean bIsBethelite = false;
		// In the first month no months are complete yet. The current month itself becomes the
		// average base with a divisor of 1, which avoids dividing by zero.
		if ((curMonthIndex == 1) && (thisYear == curYear)) { // First month of the service year
			iMonthsSoFar = 1;
			previousSec =  thisReport.getMonth(serviceMonth2Month(curMonthIndex));
		} else {
			// The bound is exclusive. In the current year it sums the months before today's: with
			// curMonthIndex 4, months 1 to 3 are summed and iMonthsSoFar is 3. For any other year,
			// 13 takes all twelve months.
			int iMaxMonth;
			if (thisYear == curYear) {
				iMaxMonth = curMonthIndex;
			} else {
				iMaxMonth = 13;
			}
			iMonthsSoFar = 0;
			for (int i = 1; i < iMaxMonth; i++) {
				previousSec.add(thisReport.getMonth(serviceMonth2Month(i)));
				iMonthsSoFar++;
			}
			// Study persons are summed over the same months and set explicitly on previousSec
			// after the add loop.
			int iPrevStudies = 0;
			for (int i = 1; i < iMaxMonth; i++) {
				iPrevStudies += thisReport.getMonth(serviceMonth2Month(i)).getStudyPersons();
			}
			previousSec.setStudyPersons(iPrevStudies);
		}
		// The year counts as Bethelite if any one month is flagged. This only changes the RBC
		// label text.
		for (int i = 1; i <= 12; i++) {
			if (thisReport.getMonthReport(serviceMonth2Month(i)).isBethelite()) {
				bIsBethelite = true;
				break;
			}


		}

		if (mtxtTotalHoursYear != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(Time.timeToString(time, mbIsHhmm, mbIsHhmm));
			// The capped figure is appended as "(^ …)" only when it differs from the plain total.
			if (time.getTime() != timeRBC.getTime()) {
				sb.append(" (^ ");
				sb.append(Time.timeToString(timeRBC, mbIsHhmm, mbIsHhmm));
				sb.append(")");
			}
			mtxtTotalHoursYear.setText(sb.toString());
		}

		if (mtxtHoursYear != null) {
			Time minHours = secReport.getHours();
			StringBuilder sb1 = new StringBuilder();
			sb1.append(Time.timeToString(minHours, mbIsHhmm, mbIsHhmm));
			// The average is shown only when the year total is above zero. The same pattern
			// repeats for every numeric row below.
			if (minHours.getTime() > 0) {
				sb1.append(" (ø ");
				sb1.append(Time.timeToString(new Time((double) previousSec.getHours().toDouble() / iMonthsSoFar), mbIsHhmm, mbIsHhmm));
				sb1.append(")");
			}
			mtxtHoursYear.setText(sb1.toString());
		}


		/*
		** The RBC hours and label allways ahve the same visibilty
		*/
		boolean bHasRBCHours = false;
		// The row is hidden only when there are no RBC minutes and the mode is eNever or
		// eWhenPioneer for a non-pioneer. Non-zero minutes show the row even with eNever. The
		// result feeds onlyMinistryHours below.
		if ((mtxtRBCHoursYear != null) && (mtxtLabelRBCHoursMonth != null)) {


			/*
			** Decide if should be shown
			** based in:
			** 	- # of hours > 0
			**	- always shown ( == eAlways)
			**	- shown only if pioner ( == eWhenPioneer)
			**	- never shown ( == eNever)
			 */
			if ((secReport.getRbcMinutes() == 0) && (((meWhenShowRBC == eWhenPioneer) &&
					!thisReport.isPioneer()) || (meWhenShowRBC == eNever))) {
				bHasRBCHours = false;
				mtxtRBCHoursYear.setVisibility(View.GONE);
				mtxtLabelRBCHoursMonth.setVisibility(View.GONE);
			} else {
				// The label text depends on whether any month of the year is Bethelite.
				if (bIsBethelite) {
					mtxtLabelRBCHoursMonth.setText(this.getString(R.string.label_rbc_hours_beth_year));
				} else {
					mtxtLabelRBCHoursMonth.setText(this.getString(R.string.label_rbc_hours_year));
				}

				mtxtRBCHoursYear.setVisibility(View.VISIBLE);
				mtxtLabelRBCHoursMonth.setVisibility(View.VISIBLE);

				Time rbcTime = secReport.getRbcHours();
				StringBuilder sb = new StringBuilder();
				sb.append(Time.timeToString(rbcTime, mbIsHhmm, mbIsHhmm));
				if (rbcTime.getTime() > 0) {
					sb.append(" (ø ");
					sb.append(Time.timeToString(new Time((double) previousSec.getRbcHours().toDouble() / iMonthsSoFar), mbIsHhmm, mbIsHhmm));
					sb.append(")");
				}
				mtxtRBCHoursYear.setText(sb.toString());
				bHasRBCHours = true;
			}
		}

		/*
		** decide on the main hours and labels
		** Special cases for hours
		** When only minsitry hours are present we don't show the extra line for this
		*/
		if ((mlblTotalHoursYear != null) && (mlblHoursYear != null) && (mtxtHoursYear != null)) {
			// When no other hour source exists, the separate hours row is hidden and the total
			// row, renamed to the month-hours label, takes over its text, average included.
			if (onlyMinistryHours(secReport, bHasRBCHours)) {
				// Only ministry hours, hide teh extra lines
				mlblTotalHoursYear.setText(R.string.label_hours_month);
				mlblHoursYear.setVisibility(View.GONE);
				mtxtHoursYear.setVisibility(View.GONE);
				mtxtTotalHoursYear.setText(mtxtHoursYear.getText());
			} else {
				mlblTotalHoursYear.setText(R.string.label_total);
				mlblHoursYear.setVisibility(View.VISIBLE);
				mtxtHoursYear.setVisibility(View.VISIBLE);
			}
		}

		// Counts are formatted with "###.#", so a whole number shows no decimals and an average
		// like 10/3 shows as 3.3.
		if (mtxtPublicationsYear != null) {
			float value = secReport.getPlacements();
			StringBuilder sb2 = new StringBuilder();
			sb2.append(df.format(value));
			if (value > 0) {
				sb2.append(" (ø ");
				sb2.append(df.format(previousSec.getPlacements() / iMonthsSoFar));
				sb2.append(")");
			}
			mtxtPublicationsYear.setText(sb2.toString());
		}

		if (mtxtMagazinesYear != null) {
			float value = secReport.getMagazines();
			StringBuilder sb = new StringBuilder();
			sb.append(df.format(value));
			if (value > 0) {
				sb.append(" (ø ");
				sb.append(df.format(previousSec.getMagazines() / iMonthsSoFar));
				sb.append(")");
			}
			mtxtMagazinesYear.setText(sb.toString());
		}

		if (mtxtBrochuresYear != null) {
			float value = secReport.getBrochures();
			StringBuilder sb = new StringBuilder();
			sb.append(df.format(value));
			if (value > 0) {
				sb.append(" (ø ");
				sb.append(df.format(previousSec.getBrochures() / iMonthsSoFar));
				sb.append(")");
			}
			mtxtBrochuresYear.setText(sb.toString());
		}

		if (mtxtBooksYear != null) {
			float value = secReport.getBooks();
			StringBuilder sb = new StringBuilder();
			sb.append(df.format(value));
			if (value > 0) {
				sb.append(" (ø ");
				sb.append(df.format(previousSec.getBooks() / iMonthsSoFar));
				sb.append(")");
			}
			mtxtBooksYear.setText(sb.toString());
		}

		if (mtxtTractsYear != null) {
			float value = secReport.getTracts();
			StringBuilder sb2 = new StringBuilder();
			sb2.append(df.format(value));
			if (value > 0) {
				sb2.append(" (ø ");
				sb2.append(df.format(previousSec.getTracts() / iMonthsSoFar));
				sb2.append(")");
			}
			mtxtTractsYear.setText(sb2.toString());
		}

		if (mtxtVideoShowingsYear != null) {
			float value = secReport.getVideoShowings();
			StringBuilder sb2 = new StringBuilder();
			sb2.append(df.format(value));
			if (value > 0) {
				sb2.append(" (ø ");
				sb2.append(df.format(previousSec.getVideoShowings() / iMonthsSoFar));
				sb2.append(")");
			}
			mtxtVideoShowingsYear.setText(sb2.toString());
		}

		if (mtxtDVDsYear != null) {
			float value = secReport.getDvds();
			StringBuilder sb2 = new StringBuilder();
			sb2.append(df.format(value));
			if (value > 0) {
				sb2.append(" (ø ");
				sb2.append(df.format(previousSec.getDvds() / iMonthsSoFar));
				sb2.append(")");
			}
			mtxtDVDsYear.setText(sb2.toString());
		}

		if (mtxtReturnVisitsYear != null) {
			float value = secReport.getRetVisits();
			StringBuilder sb2 = new StringBuilder();
			sb2.append(df.format(value));
			if (value > 0) {
				sb2.append(" (ø ");
				sb2.append(df.format(previousSec.getRetVisits() / iMonthsSoFar));
				sb2.append(")");
			}
			mtxtReturnVisitsYear.setText(sb2.toString());
		}

		if (mtxtStudiesYear != null) {
			// The studies total adds added studies and study persons. The average uses the
			// study-person sum set on previousSec above.
			float value = secReport.getAddedStudies() + secReport.getStudyPersons();
			StringBuilder sb2 = new StringBuilder();
			sb2.append(df.format(value));
			if (value > 0) {
				sb2.append(" (ø ");
				sb2.append(df.format((previousSec.getStudyPersons() + previousSec.getAddedStudies()) / iMonthsSoFar));
				sb2.append(")");
			}
			mtxtStudiesYear.setText(sb2.toString());
		}

		if (mtxtStudies2Year != null) {
			// This row shows getMaxNumberOfStudies as a plain number, with no average.
			mtxtStudies2Year.setText(String.valueOf(thisReport.getMaxNumberOfStudies()));
		}

		if (mlblStudies2Year != null) {
			mlblStudies2Year.setText(this.getString(R.string.label_studies_current_year));
		}
		if (mlblStudiesYear != null) {
			mlblStudiesYear.setText(this.getString(R.string.label_studies_year));
		}


		/*
		** Check always cases of never (always, never and when pioneer)
		*/
		if (mtxtMileageYear != null) {
			// Unlike RBC, a non-zero mileage does not force the row visible. The mode and the
			// special-pioneer-or-missionary status alone decide it.
			if (((meWhenShowMileage == eWhenPioneer) &&
					!thisReport.isSpecialPioneerOrMissionary()) || (meWhenShowMileage == eNever)) {
				mLayoutMileageYear.setVisibility(View.GONE);
			} else {
				mLayoutMileageYear.setVisibility(View.VISIBLE);
				StringBuilder mileage = new StringBuilder();
				// The total uses "%.1f", so it always has one decimal in the default locale. The
				// average uses the "###.#" format.
				mileage.append(String.format("%.1f", secReport.getMileage(mbIsKilometers)));
				if (secReport.getMileage(true) > 0) {
					mileage.append(" (ø ");
					mileage.append(df.format(previousSec.getMileage(mbIsKilometers) / iMonthsSoFar));
					mileage.append(")");
				}
				mtxtMileageYear.setText(mileage.toString());
				mlblMileageYear.setText(getText(mbIsKilometers ? R.string.label_km : R.string.label_miles));
			}
		}

		// Counts the months flagged auxiliary over indexes 1 to 12. The statistics view appears
		// only when the count is at least one.
		int iAuxiliaryMonths = 0;
		for (int i = 1; i <= 12; i++) {
			if (thisReport.getMonthReport(i).isAuxiliry()) {
				iAuxiliaryMonths++;
			}
		}
		if ((mviewAuxiliaryStatistics != null) && (mtxtAuxiliaryMonths != null)) {
			if (iAuxiliaryMonths > 0) {
				mviewAuxiliaryStatistics.setVisibility(View.VISIBLE);
				mtxtAuxiliaryMonths.setText(String.valueOf(iAuxiliaryMonths));
			} else {
				mviewAuxiliaryStatistics.setVisibility(View.GONE);
			}
		}

		// Each count-type custom row shows its total with an average, labelled with the name from
		// ServiceReportManager.
		if ((mtxtCustom1 != null) && (mlblCustom1 != null)) {
			float value = secReport.getCustom1();
			StringBuilder fav = new StringBuilder();
			fav.append(df.format(value));
			if (value > 0) {
				fav.append(" (ø ");
				fav.append(df.format(previousSec.getCustom1() / iMonthsSoFar));
				fav.append(")");
			}
			mtxtCustom1.setText(fav.toString());
			mlblCustom1.setText(reportManager.getCustom1());
		}

		if ((mtxtCustom2 != null) && (mlblCustom2 != null)) {
			float value = secReport.getCustom2();
			StringBuilder fav = new StringBuilder();
			fav.append(df.format(value));
			if (value > 0) {
				fav.append(" (ø ");
				fav.append(df.format(previousSec.getCustom2() / iMonthsSoFar));
				fav.append(")");
			}
			mtxtCustom2.setText(fav.toString());
			mlblCustom2.setText(reportManager.getCustom2());
		}

		if ((mtxtCustom3 != null) && (mlblCustom3 != null)) {
			float value = secReport.getCustom3();
			StringBuilder fav = new StringBuilder();
			fav.append(df.format(value));
			if (value > 0) {
				fav.append(" (ø ");
				fav.append(df.format(previousSec.getCustom3() / iMonthsSoFar));
				fav.append(")");
			}
			mtxtCustom3.setText(fav.toString());
			mlblCustom3.setText(reportManager.getCustom3());
		}

		// The time-type custom rows follow the same pattern with Time values, and they share the
		// custom names as labels.
		if ((mtxtCustom1Time != null) && (mlblCustom1Time != null)) {
			Time tTemp = secReport.getCustom1Time();
			StringBuilder fav = new StringBuilder();
			fav.append(Time.timeToString(tTemp, mbIsHhmm, mbIsHhmm));
			if (tTemp.getTime() > 0) {
				fav.append(" (ø ");
				fav.append(Time.timeToString(new Time((double) previousSec.getCustom1Time().toDouble() / iMonthsSoFar), mbIsHhmm, mbIsHhmm));
				fav.append(")");
			}
			mtxtCustom1Time.setText(fav.toString());
			mlblCustom1Time.setText(reportManager.getCustom1());
		}

		if ((mtxtCustom2Time != null) && (mlblCustom2Time != null)) {
			Time tTemp = secReport.getCustom2Time();
			StringBuilder fav = new StringBuilder();
			fav.append(Time.timeToString(tTemp, mbIsHhmm, mbIsHhmm));
			if (tTemp.getTime() > 0) {
				fav.append(" (ø ");
				fav.append(Time.timeToString(new Time((double) previousSec.getCustom2Time().toDouble() / iMonthsSoFar), mbIsHhmm, mbIsHhmm));
				fav.append(")");
			}
			mtxtCustom2Time.setText(fav.toString());
			mlblCustom2Time.setText(reportManager.getCustom2());
		}

		if ((mtxtCustom3Time != null) && (mlblCustom3Time != null)) {
			Time tTemp = secReport.getCustom3Time();
			StringBuilder fav = new StringBuilder();
			fav.append(Time.timeToString(tTemp, mbIsHhmm, mbIsHhmm));
			if (tTemp.getTime() > 0) {
				fav.append(" (ø ");
				fav.append(Time.timeToString(new Time((double) previousSec.getCustom3Time().toDouble() / iMonthsSoFar), mbIsHhmm, mbIsHhmm));
				fav.append(")");
			}
			mtxtCustom3Time.setText(fav.toString());
			mlblCustom3Time.setText(reportManager.getCustom3());
		}

		if (mView != null) {
			// All three views of an item are hidden only when it is unused and its count is not
			// positive. Otherwise only the time views or only the count line is made visible,
			// depending on the item's type.
			if (((!bShowCustom1) && (secReport.getCustom1() <= 0))) {
				mView.findViewById(R.id.lblCustom1TimeYear).setVisibility(View.GONE);
				mView.findViewById(R.id.txtCustom1TimeYear).setVisibility(View.GONE);
				mView.findViewById(R.id.lineCustom1Year).setVisibility(View.GONE);
			} else if (bCustom1IsTime) {
				mView.findViewById(R.id.lblCustom1TimeYear).setVisibility(View.VISIBLE);
				mView.findViewById(R.id.txtCustom1TimeYear).setVisibility(View.VISIBLE);
			} else {
				mView.findViewById(R.id.lineCustom1Year).setVisibility(View.VISIBLE);
			}
		}

		if (mView != null) {
			if (((!bShowCustom2) && (secReport.getCustom2() <= 0))) {
				mView.findViewById(R.id.lblCustom2TimeYear).setVisibility(View.GONE);
				mView.findViewById(R.id.txtCustom2TimeYear).setVisibility(View.GONE);
				mView.findViewById(R.id.lineCustom2Year).setVisibility(View.GONE);
			} else if (bCustom2IsTime) {
				mView.findViewById(R.id.lblCustom2TimeYear).setVisibility(View.VISIBLE);
				mView.findViewById(R.id.txtCustom2TimeYear).setVisibility(View.VISIBLE);
			} else {
				mView.findViewById(R.id.lineCustom2Year).setVisibility(View.VISIBLE);
			}
		}

		if (mView != null) {
			if (((!bShowCustom3) && (secReport.getCustom3() <= 0))) {
				mView.findViewById(R.id.lblCustom3TimeYear).setVisibility(View.GONE);
				mView.findViewById(R.id.txtCustom3TimeYear).setVisibility(View.GONE);
				mView.findViewById(R.id.lineCustom3Year).setVisibility(View.GONE);
			} else if (bCustom3IsTime) {
				mView.findViewById(R.id.lblCustom3TimeYear).setVisibility(View.VISIBLE);
				mView.findViewById(R.id.txtCustom3TimeYear).setVisibility(View.VISIBLE);
			} else {
				mView.findViewById(R.id.lineCustom3Year).setVisibility(View.VISIBLE);
			}
		}

		// Display schools
		if ((mtxtSchools != null) && (mtxtSchoolsTime != null)) {
			// Builds two parallel texts line by line: names with their month in one, and hours in
			// the other.
			StringBuilder sb = new StringBuilder();
			StringBuilder sbTime = new StringBuilder();

			Calendar calendar = GregorianCalendar.getInstance();
			// The day is set to 1 before the month is changed, so a date such as the 31st cannot
			// roll into the next month when a 30-day month is set.
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			for (int i = 1; i <= 12; i++) {
				List<SchoolInfoItem> schoolItems = thisReport.getMonthReport(serviceMonth2Month(i)).getSchoolInfoItem();
				if ((schoolItems != null) && (schoolItems.size() > 0)) {
					calendar.set(Calendar.MONTH, (serviceMonth2Month(i)) - 1);
					ArrayList<ArrayList<SchoolInfoItem>> results = new ArrayList<ArrayList<SchoolInfoItem>>();
					// Group the schools by name and hours
					for (SchoolInfoItem s : schoolItems) {
						// Items in a month are grouped when both name and hours match. For
						// example, two 5-hour items with the same name become one "2x5" time line.
						boolean bAdded = false;
						for (ArrayList<SchoolInfoItem> schoolGroup : results) {
							if ((schoolGroup.get(0).realmGet$msName().equals(s.realmGet$msName())) && (schoolGroup.get(0).realmGet$miHours() == s.realmGet$miHours())) {
								schoolGroup.add(s);
								bAdded = true;
							}
						}
						if (!bAdded) {
							ArrayList<SchoolInfoItem> l2 = new ArrayList<SchoolInfoItem>();
							l2.add(s);
							results.add(l2);
						}
					}

					for (ArrayList<SchoolInfoItem> group : results) {
						if (sb.length() > 0) {
							sb.append("\n");
						}
						if (sbTime.length() > 0) {
							sbTime.append("\n");
						}

						sb.append(group.get(0).realmGet$msName());
						sb.append(" (");
						sb.append(mMonthFormat.format(calendar.getTime()));
						sb.append(")");
						// A single-item group shows just its hours, with no multiplier.
						if (group.size() > 1) {
							sbTime.append(group.size());
							sbTime.append("x");
						}
						sbTime.append(group.get(0).realmGet$miHours());
					}
				}
				// This visibility check runs after every month. The state left after month 12 is
				// the one that counts, and it is visible once any month has added a school line.
				if (sbTime.length() > 0) {
					mtxtSchools.setVisibility(View.VISIBLE);
					mtxtSchoolsTime.setVisibility(View.VISIBLE);
					mtxtSchools.setText(sb.toString());
					mtxtSchoolsTime.setText(sbTime.toString());
				} else {
					mtxtSchools.setVisibility(View.GONE);
					mtxtSchoolsTime.setVisibility(View.GONE);
				}
			}
		}

		// Pioneer statistics need the pioneer flag, must not be an infirm pioneer, and need all
		// their views. Every other case hides the statistics view.
		if (thisReport.isPioneer()) {
			if ((!thisReport.isInfirmPioneer()) && (mtxtHoursLeft != null) && (mtxtHourBalance != null) && (mtxtHoursPerMonth != null) && (mviewYearReportStatistics != null)) {
				// Same bound as above: today's service month in the current year, or 13 for any
				// other year.
				int iMaxMonth;
				if (thisYear != curYear) {
					iMaxMonth = 13;
				} else {
					iMaxMonth = month2ServiceMonth(calCurrent.get(Calendar.MONTH)+1);
				}

				float hoursSoFar = 0, monthForecast = 0, hourBalance = 0;
				int iHoursFromSchools = 0;
				int bethelHours = 0;
				int iBethelMonths = 0;
				// First pioneer month in service-month terms. Both the goal and the
				// completed-month loops start from it.
				int firstMonthPioner = month2ServiceMonth(thisReport.firstPioneerMonth());
				Calendar helpCal = GregorianCalendar.getInstance();
				helpCal.set(Calendar.DAY_OF_MONTH, 1);
				helpCal.set(Calendar.MONTH, thisReport.firstPioneerMonth()-1);
                // Calendar months up to 8 are placed in thisYear and later ones in the year
                // before, so the range label names the right calendar year.
                helpCal.set(Calendar.YEAR, thisReport.firstPioneerMonth() <= 8 ? thisYear : thisYear -1);

				mlblTimeRange.setText(String.format(getString(R.string.pioneer_time_range), mMonthYearFormat.format(helpCal.getTime())));
				// Months from the pioneer start to year end. For a start in service month 1 this
				// is 12, giving a goal of 840 hours before deductions.
				int monthForecast1 = (13 - firstMonthPioner);

				// Either a past or future service year, whose whole range is known, or a pioneer
				// start before the current month. Starting in the current month takes the next
				// branch. A start after the current month matches neither, and the statistics view
				// is hidden.
				if (((thisYear == curYear) && (firstMonthPioner < iMaxMonth)) || (thisYear != curYear)) {
					// Sums the credited time of completed pioneer months through getTimeToAdd,
					// together with their school hours, which are later taken off the goal.
					for (int i = firstMonthPioner; i < iMaxMonth; i++) {
						MonthReport monthRep = thisReport.getMonthReport(serviceMonth2Month(i));
                        hoursSoFar += getTimeToAdd(monthRep.getMonthReport()).toDouble();

						if (monthRep.getSchoolInfoItem() != null) {
							List<SchoolInfoItem> schoolItems = monthRep.getSchoolInfoItem();
							for (SchoolInfoItem item : schoolItems) {
								iHoursFromSchools += item.realmGet$miHours();
							}
						}
					}
					// Bethel months anywhere from the pioneer start to year end, including future
					// ones, lower the goal by 5 hours each.
					bethelHours = 0;
					for (int i = firstMonthPioner; i <= 12; i++) {
						if (thisReport.getMonthReport(serviceMonth2Month(i)).isBethelite()) {
							bethelHours = bethelHours + 5;
						}
					}

					// Hours that reduce the pioneer goal: schools and Bethel months
					int deductedHours = iHoursFromSchools + bethelHours;
					// Hours including the current month
					float hoursWithCurrentMonth = hoursSoFar;
					// In the current year, the current month's time and its school hours are also
					// counted. Other years skip this, because iMaxMonth is 13 there.
					if (thisYear == curYear) {
						MonthReport monthRep = thisReport.getMonthReport(serviceMonth2Month(iMaxMonth));
						hoursWithCurrentMonth += getTimeToAdd(monthRep.getMonthReport()).toDouble();

						if (monthRep.getSchoolInfoItem() != null) {
							List<SchoolInfoItem> schoolItems = monthRep.getSchoolInfoItem();
							for (SchoolInfoItem item : schoolItems) {
								deductedHours += item.realmGet$miHours();
							}
						}
					}

					// For example, a start in month 1, 10 school hours and one Bethel month give
					// 70 × 12 − 15 = 825.
					monthForecast = 70 * monthForecast1 - deductedHours;
					// Hours left never goes negative. An exceeded goal shows "0".
					if (monthForecast - hoursWithCurrentMonth > 0) {
						Time hoursLeft = new Time((double) (monthForecast - hoursWithCurrentMonth));
						mtxtHoursLeft.setText(Time.timeToString(hoursLeft, mbIsHhmm, mbIsHhmm));
					} else {
						mtxtHoursLeft.setText("0");
					}
					if (thisYear != curYear) {
						mtxtHoursPerMonth.setText("-");
						mtxtHourBalance.setText("-");

					} else {
						// Spreads what remains over the current and later months. With a goal of
						// 840, 200 hours so far and iMaxMonth 4, it shows 640 / 9 ≈ 71.1. The
						// current month's hours are left out here.
						mtxtHoursPerMonth.setText(Time.timeToString(new Time((double) ((monthForecast - hoursSoFar)) / (13 - iMaxMonth)), mbIsHhmm, mbIsHhmm));

						// This first collects 5 per Bethel month among the completed months only.
						hourBalance = 0;
						for (int i = firstMonthPioner; i < iMaxMonth; i++) {
							if (thisReport.getMonthReport(serviceMonth2Month(i)).isBethelite()) {
								hourBalance += 5;
							}
						}
						// Balance equals the hours so far minus the target for the completed
						// months (70 each, less 5 per completed Bethel month), plus the
						// deductions, less all Bethel hours. For example, 200 hours over three
						// months with no deductions gives 200 − 210 = −10. Only positive values
						// get a "+".
						hourBalance = hoursSoFar - ((iMaxMonth - firstMonthPioner) * 70 - hourBalance) + deductedHours - bethelHours;
						mtxtHourBalance.setText((hourBalance > 0 ? "+" : "") + Time.timeToString(new Time((double) hourBalance), mbIsHhmm, mbIsHhmm));
					}
					mviewYearReportStatistics.setVisibility(View.VISIBLE);

				} else if ((thisYear == curYear) && (firstMonthPioner == iMaxMonth)) {
					// Pioneering starts this month, so the completed-month loop below has no
					// iterations, and only the current month and the Bethel months add anything.
					mviewYearReportStatistics.setVisibility(View.VISIBLE);
					int monthLeft = 13 - firstMonthPioner;
					for (int i = firstMonthPioner; i < iMaxMonth; i++) {
						MonthReport monthRep = thisReport.getMonthReport(serviceMonth2Month(i));
						hoursSoFar += getTimeToAdd(monthRep.getMonthReport()).toDouble();

						if (monthRep.getSchoolInfoItem() != null) {
							List<SchoolInfoItem> schoolItems = monthRep.getSchoolInfoItem();
							for (SchoolInfoItem item : schoolItems) {
								iHoursFromSchools += item.realmGet$miHours();
							}
						}
					}
					// Here the Bethel deduction of 5 per month is added into iHoursFromSchools,
					// and the months are also counted for the per-month figure.
					iBethelMonths = 0;
					for (int i = firstMonthPioner; i <= 12; i++) {
						if (thisReport.getMonthReport(serviceMonth2Month(i)).isBethelite()) {
							iBethelMonths++;
							iHoursFromSchools = iHoursFromSchools + 5;
						}
					}

					// The current month is read as a session and credited through getTimeToAdd,
					// just like completed months.
					ServiceSession session = thisReport.getMonth(serviceMonth2Month(iMaxMonth));
					MonthReport monthRep = thisReport.getMonthReport(serviceMonth2Month(iMaxMonth));
					hoursSoFar += getTimeToAdd(session).toDouble();
					if (monthRep.getSchoolInfoItem() != null) {
						List<SchoolInfoItem> schoolItems = monthRep.getSchoolInfoItem();
						for (SchoolInfoItem item : schoolItems) {
							iHoursFromSchools += item.realmGet$miHours();
						}
					}
					boolean bethel =false;
					for (int i = firstMonthPioner; i <= 12; i++) {
						monthRep = thisReport.getMonthReport(serviceMonth2Month(i));
						if (monthRep.isBethelite()) {
							bethel = true;
							break;
						}
					}
					// Goal equals 70 per remaining month minus school and Bethel hours. Since
					// nothing is complete yet, the balance is fixed at "0".
					monthForecast = (70 * (13 - firstMonthPioner) - iHoursFromSchools);
					if (monthForecast - hoursSoFar > 0) {
						Time hoursLeft = new Time((double) (monthForecast - hoursSoFar));
						mtxtHoursLeft.setText(Time.timeToString(hoursLeft, mbIsHhmm, mbIsHhmm));
					} else {
						mtxtHoursLeft.setText("0");
					}

					mtxtHourBalance.setText("0");
					// For example, with 6 months left and 2 Bethel months, the rate is (420 − 10)
					// / 6 ≈ 68.3. Without Bethel months it is a flat "70".
					if(bethel){
						// Bethel months count 65 hours instead of 70
						mtxtHoursPerMonth.setText(Time.timeToString(new Time((70 * monthLeft - (5 * iBethelMonths)) / (double) monthLeft), mbIsHhmm, mbIsHhmm));

					}else{
						mtxtHoursPerMonth.setText("70");
					}
				} else {
					mviewYearReportStatistics.setVisibility(View.GONE);
				}

			} else {
				if (mviewYearReportStatistics != null) {
					mviewYearReportStatistics.setVisibility(View.GONE);
				}
			}
		} else {
			if (mviewYearReportStatistics != null) {
				mviewYearReportStatistics.setVisibility(View.GONE);
			}
		}


		// The three labels show the previous, selected and next service-year numbers, stepped one
		// year at a time from the service-year date.
		Calendar cal = new GregorianCalendar();
		cal.setTime(date2ServiceYear(mCurrentYear));
		cal.add(Calendar.YEAR, -1);
		if (mtxtPrevYear != null) {
			mtxtPrevYear.setText(String.valueOf(cal.get(Calendar.YEAR)));
		}

		cal.add(Calendar.YEAR, 1);
		if (mtxtCurYear != null) {
			mtxtCurYear.setText(String.valueOf(cal.get(Calendar.YEAR)));
		}

		cal.add(Calendar.YEAR, 1);
		if (mtxtNextYear != null) {
			mtxtNextYear.setText(String.valueOf(cal.get(Calendar.YEAR)));
		}

	}

	/**
	 * Credits one month toward the pioneer goal. Ordinary hours and custom time without caps go
	 * into one sum, while RBC hours and capped custom time go into the other. Custom items that
	 * are not time-typed are ignored.
	 */
	Time getTimeToAdd(@NonNull ServiceSession session){
        Time timeToAdd = new Time();
        Time timeRBCtoAdd = new Time();

		timeToAdd.add(session.getHours());
		timeRBCtoAdd.add(session.getRbcHours());
		if (this.bCustom1IsTime) {
			if (this.bCustom1Caps) {
				timeRBCtoAdd.add(session.getCustom1Time());
			} else {
				timeToAdd.add(session.getCustom1Time());
			}
		}
		if (this.bCustom2IsTime) {
			if (this.bCustom2Caps) {
				timeRBCtoAdd.add(session.getCustom2Time());
			} else {
				timeToAdd.add(session.getCustom2Time());
			}
		}

		if (this.bCustom3IsTime) {
			if (this.bCustom3Caps) {
				timeRBCtoAdd.add(session.getCustom3Time());
			} else {
				timeToAdd.add(session.getCustom3Time());
			}
		}
		// A month above 70 ordinary hours keeps its own total, and the capped part is dropped. For
		// example, 75 ordinary hours returns 75 regardless of RBC time.
		if (timeToAdd.getHours() > (70)) {
			return timeToAdd;
		} else {
			// The total time is the sum of real hours + RBC hours capped
			return new Time(Math.min(timeToAdd.getTime() + timeRBCtoAdd.getTime(), 70 * 60));
		}
	}

	/**
	 * True only when RBC and time-type custom items add nothing to the ministry hours, no RBC row
	 * is shown and no custom item is both shown and time-typed.
	 */
	private boolean onlyMinistryHours(ServiceSession session, boolean bHasRBCHours) {
		// Find out if we only have ministry hours and no other hour related
		// events

		// Get the sum of all hours
		Time secHours = session.getHours();
		// A custom item's time counts when the item is in use or has a positive count. Count-type
		// items never add time.
		secHours.add(session.getRbcHours());
		if ((bShowCustom1) || (session.getCustom1() > 0)) {
			if (bCustom1IsTime) {
				secHours.add(session.getCustom1Time());
			}
		}
		if ((bShowCustom2) || (session.getCustom2() > 0)) {
			if (bCustom2IsTime) {
				secHours.add(session.getCustom2Time());
			}
		}
		if ((bShowCustom3) || (session.getCustom3() > 0)) {
			if (bCustom3IsTime) {
				secHours.add(session.getCustom3Time());
			}
		}

		// The sum is compared with a fresh call to getHours, so any added RBC or custom time makes
		// the result false.
		return ((secHours.getTime() == session.getHours().getTime()) && !bHasRBCHours
					&& (!bShowCustom1 || !bCustom1IsTime) && (!bShowCustom2 || !bCustom2IsTime) &&
					(!bShowCustom3 || !bCustom3IsTime));
	}

	/**
	 * The host activity must implement this. onAttach enforces it, and every year change is
	 * reported through it.
	 */
	public interface OnUpdateYearListener {
		// Called when the year changes
		void onYearUpdated(Date newYear);

	}

    /**
     * Null outside the attach–detach window, which is why setYear checks it.
     */
    private OnUpdateYearListener listener;
}
