/*
 * Renders a card summarising the current month's service figures and opens the report screens when
 * tapped. The card host calls getView or getCardContent, which store the Context that
 * getCardLayoutId, applyTo and onClick depend on. getCardLayoutId picks the compact or full layout
 * from the ReportDensity preference, and applyTo fills it. Counts and times come from the
 * ServiceSession given to the constructor. Row visibility and the profile label come from
 * preferences and from the YearReport that ServiceReportManager returns for the current service
 * year. applyTo also records the ids of the two clickable views, which onClick compares to decide
 * which activity to start.
 */
package com.caldanix.fieldservice.ui.nowcards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nordavo.cardsui.objects.RecyclableCard;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldanix.fieldservice.MinistryAssistant;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.servicereport.AddReportTime;
import com.caldanix.fieldservice.activities.servicereport.ServiceReportActivity;
import com.caldanix.fieldservice.helpfunctions.PublicConstants.whenShowRBC;
import com.caldanix.fieldservice.internal.report.MonthReport;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.internal.report.Time;
import com.caldanix.fieldservice.internal.report.YearReport;
import com.caldanix.fieldservice.utils.ReportUtils;

import io.realm.Realm;

import java.util.Calendar;
import java.util.Date;

public class MonthReportCard extends RecyclableCard implements View.OnClickListener
{
    /**
     * Chooses the Bethel hours label over the RBC hours label for the secondary hours row; it is
     * fixed at construction.
     */
    boolean isBethelite;

    /**
     * View ids captured in applyTo from the report icon and the whole card container; onClick
     * compares the clicked view's id against them, so both stay 0 until the card has been bound
     * once.
     */
    int idReportPage;
    int idAddToReport;

    /**
     * Source of every figure the card displays, built through the ServiceSession constructor from
     * the argument rather than holding the caller's reference; inside applyTo a local MonthReport
     * with the same name shadows it.
     */
    final ServiceSession monthReport;

    /**
     * Set by getView and getCardContent before delegating to the superclass; applyTo,
     * getCardLayoutId and onClick all read it, and getCardLayoutId returns -1 while it is still
     * null.
     */
    Context mContext;
    public MonthReportCard(String title, final ServiceSession monthReport, boolean isBethelite)
    {
        super(title);
        this.monthReport = new ServiceSession(monthReport);
        this.isBethelite = isBethelite;
    }

    @Override
    public void onClick(View view)
    {
        // While the card is marked not clickable, a tap only shows the wait message and starts
        // nothing.
        if (this.isClickable == false)
        {
            Toast.makeText(mContext,
                    mContext.getString(R.string.strSyncWait),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (view.getId() == idReportPage)
        {
            Intent i = new Intent (mContext, ServiceReportActivity.class);
            mContext.startActivity(i);
        }
        else if (view.getId() == idAddToReport)
        {
            // startActivityForResult needs an Activity, so with any other Context a tap on the
            // add-time area does nothing.
            if (mContext instanceof Activity)
            {
                // Log
                Activity activity  = (Activity) mContext;

                // The analytics event is sent only when the app instance exists and tracking is
                // permitted; the add-time screen opens either way.
                if ((MinistryAssistant.getInstance() != null) && MinistryAssistant.hasPermissionToTrack(MinistryAssistant.getInstance()))
                {
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "AddToReport_NowCard");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "AddToReport_NowCard");
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "action");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }

                Intent intent = new Intent(mContext, AddReportTime.class);
                // Request code 4321 identifies this screen's result when it comes back to the
                // hosting activity's onActivityResult.
                activity.startActivityForResult(intent, 4321);
            }
        }
    }

    @Override
    protected void applyTo(View convertView)
    {
        // Each bind opens its own Realm instance and closes it as the last step, so objects
        // fetched through it are used only inside this method.
        Realm mRealm = Realm.getDefaultInstance();

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences mGlobalPrefs = mContext.getSharedPreferences("MyPrefsSettings", Context.MODE_PRIVATE);

        int reportDensity = mPrefs.getInt("ReportDensity", 0);

        final Calendar serviceYear = Calendar.getInstance();
        final Date serviceYearDate = new Date();

        // serviceYear holds the date that ServiceReportManager maps today to; its YEAR selects the
        // YearReport, and its MONTH feeds currentMonth further down.
        serviceYear.setTime(ServiceReportManager.date2ServiceYear(serviceYearDate));

        final ServiceReportManager serviceManager = ServiceReportManager.getInstance(mRealm);
        final YearReport yearReport = serviceManager.getServiceYear(mRealm, serviceYear.get(Calendar.YEAR));
        // This local MonthReport shadows the field: it drives the been-out-only decision and the
        // remote-Bethel suffix, while every figure shown comes from this.monthReport.
        final MonthReport monthReport = yearReport.getMonthReport(serviceYearDate);

        // When true, the hours row is replaced by a check or cross that tells only whether any
        // ministry was done.
        boolean showOnlyBeenOutInMinistry = ReportUtils.showOnlyBeenOutInMinistryMonth(reportDensity, yearReport, monthReport, serviceManager, serviceYearDate);

        // Input mode, default HH:MM
        boolean is_Input_HHMM = mPrefs.getString("inputMode","hhmm").equals("hhmm");

        // KM or Miles, default Kilometers.
        boolean isKM = mPrefs.getBoolean("mileageKM", true);

        boolean showVideo = mPrefs.getBoolean("showVideo", false);

        boolean mCustom1Enabled = serviceManager.isUsingCustom1();
        boolean mCustom2Enabled = serviceManager.isUsingCustom2();
        boolean mCustom3Enabled = serviceManager.isUsingCustom3();

        boolean mCustom1Time = serviceManager.isCustomItem1IsTime();
        boolean mCustom2Time = serviceManager.isCustomItem2IsTime();
        boolean mCustom3Time = serviceManager.isCustomItem3IsTime();

        // Populate Monthly report

        String mWhenShow = mGlobalPrefs.getString("whenShowRBC", "pioneer");
        // Any stored value other than "never" or "always", including the default "pioneer", leaves
        // the setting at eWhenPioneer.
        whenShowRBC rbcSetting = whenShowRBC.eWhenPioneer;
        if (mWhenShow.equals("never"))
        {
            rbcSetting = whenShowRBC.eNever;
        }
        else if (mWhenShow.equals("always"))
        {
            rbcSetting = whenShowRBC.eAlways;
        }

        // mWhenShow is reused to parse the mileage setting with the same three-way mapping.
        mWhenShow = mGlobalPrefs.getString("whenShowMilage", "pioneer");
        whenShowRBC milageSetting = whenShowRBC.eWhenPioneer;
        if (mWhenShow.equals("never"))
        {
            milageSetting = whenShowRBC.eNever;
        }
        else if (mWhenShow.equals("always"))
        {
            milageSetting = whenShowRBC.eAlways;
        }

        // Tracts get their own row unless MergeTractUI is on; in that case they are folded into
        // the brochure count below.
        boolean separateTracts = !mPrefs.getBoolean("MergeTractUI", false);

        TextView title = ((TextView) convertView.findViewById(R.id.title));
        title.setText(this.title);

        TextView lblDoneMinistry = ((TextView) convertView.findViewById(R.id.lblDoneMinistry));
        TextView txtDoneMinistry = ((TextView) convertView.findViewById(R.id.txtDoneMinistry));

        TextView txtServiceHours = ((TextView) convertView.findViewById(R.id.LblServiceHours));
        TextView serviceHours = ((TextView) convertView.findViewById(R.id.ServiceHours));
        TextView rbcHours = ((TextView) convertView.findViewById(R.id.RBCHours));
        TextView rbcHoursLabel = ((TextView) convertView.findViewById(R.id.LblRBCHours));
        TextView magazines = ((TextView) convertView.findViewById(R.id.Magazines));
        TextView brochures = ((TextView) convertView.findViewById(R.id.Brochures));
        TextView books = ((TextView) convertView.findViewById(R.id.Books));
        TextView tracts = ((TextView) convertView.findViewById(R.id.Tracts));
        TextView videoShowings = ((TextView) convertView.findViewById(R.id.VideoShowings));
        TextView publications = ((TextView) convertView.findViewById(R.id.Publications));
        TextView videoPublications = ((TextView) convertView.findViewById(R.id.Video));
        TextView ReturnVisits = ((TextView) convertView.findViewById(R.id.ReturnVisits));
        TextView ourStudies = ((TextView) convertView.findViewById(R.id.Studies));
        TextView mileage = ((TextView) convertView.findViewById(R.id.Mileage));
        TextView manuallyIncluded = ((TextView) convertView.findViewById(R.id.lblManuallyAddedStudies));
        TextView lblMileage = ((TextView) convertView.findViewById(R.id.lblMileage));
        TextView lblProfile = ((TextView) convertView.findViewById(R.id.lblProfile));

        TextView custom1 = ((TextView) convertView.findViewById(R.id.Custom1));
        TextView custom1Label = ((TextView) convertView.findViewById(R.id.lblCustom1));
        TextView custom2 = ((TextView) convertView.findViewById(R.id.Custom2));
        TextView custom2Label = ((TextView) convertView.findViewById(R.id.lblCustom2));
        TextView custom3 = ((TextView) convertView.findViewById(R.id.Custom3));
        TextView custom3Label = ((TextView) convertView.findViewById(R.id.lblCustom3));

        View rbcHoursContainer = convertView.findViewById(R.id.llRBCHours);
        View mileageContainer = convertView.findViewById(R.id.llMileage);
        View tractsContainer = convertView.findViewById(R.id.llTracts);
        View videoContainer = convertView.findViewById(R.id.llVideo);

        View custom1Container = convertView.findViewById(R.id.llCustom1);
        View custom2Container = convertView.findViewById(R.id.llCustom2);
        View custom3Container = convertView.findViewById(R.id.llCustom3);

        // A tap anywhere on this container opens the add-time screen; its id is recorded so that
        // onClick can tell it apart from the report icon.
        View layoutContainer = convertView.findViewById(R.id.layoutContainer);
        idAddToReport = layoutContainer.getId();
        layoutContainer.setOnClickListener(this);

        if (showOnlyBeenOutInMinistry)
        {
            serviceHours.setVisibility(View.GONE);
            txtServiceHours.setVisibility(View.GONE);

            // The done-ministry views are null-checked because the inflated layout may not contain
            // them.
            if (lblDoneMinistry != null)
            {
                lblDoneMinistry.setVisibility(View.VISIBLE);
            }

            if (txtDoneMinistry != null)
            {
                txtDoneMinistry.setVisibility(View.VISIBLE);
                txtDoneMinistry.setText(this.monthReport.hasDoneMinistry() ? "✓" : "\u2a09");
            }
        }
        else
        {
            serviceHours.setVisibility(View.VISIBLE);
            txtServiceHours.setVisibility(View.VISIBLE);

            if (lblDoneMinistry != null)
            {
                lblDoneMinistry.setVisibility(View.GONE);
            }

            if (txtDoneMinistry != null)
            {
                txtDoneMinistry.setVisibility(View.GONE);
            }
        }

        // Both hours values are formatted according to the HH:MM input-mode flag, which is passed
        // for both formatting arguments.
        serviceHours.setText(Time.timeToString(this.monthReport.getHours(), is_Input_HHMM, is_Input_HHMM));
        rbcHours.setText(Time.timeToString(this.monthReport.getRbcHours(), is_Input_HHMM, is_Input_HHMM));

        if (isBethelite)
        {
            rbcHoursLabel.setText(mContext.getString(R.string.ldc_bethel_hours));
        }
        else
        {
            rbcHoursLabel.setText(mContext.getString(R.string.strRBCHours));
        }

        // The video row is only ever made visible here; when showVideo is off, it keeps the
        // visibility it already has in the view.
        if (showVideo)
        {
            if (videoContainer != null)
            {
                videoContainer.setVisibility(View.VISIBLE);
            }
        }

        // Like the video row, each custom container is only switched on, never hidden, by this
        // method.
        if (mCustom1Enabled)
            custom1Container.setVisibility(View.VISIBLE);

        if (mCustom2Enabled)
            custom2Container.setVisibility(View.VISIBLE);

        if (mCustom3Enabled)
            custom3Container.setVisibility(View.VISIBLE);

        // Calendar.MONTH is zero-based, hence the +1 before converting to a service-month index
        // that can be compared with the first pioneer month.
        int currentMonth = ServiceReportManager.month2ServiceMonth(serviceYear.get(Calendar.MONTH) + 1);
        int mFirstPioneerMonth = ServiceReportManager.month2ServiceMonth(yearReport.firstPioneerMonth());

        // eAlways wins outright. Otherwise the row is hidden for eNever, for eWhenPioneer without
        // pioneer status, or when the first pioneer month lies after the current one. Example:
        // with eWhenPioneer, pioneer status, first pioneer service month 5 and current month 3,
        // the row is GONE; at current month 6 it is VISIBLE.
        if (rbcSetting == whenShowRBC.eAlways)
        {
            rbcHoursContainer.setVisibility(View.VISIBLE);
        }
        else if(
                (rbcSetting == whenShowRBC.eWhenPioneer && yearReport.isPioneer() == false) ||
                        mFirstPioneerMonth > currentMonth
                        || rbcSetting == whenShowRBC.eNever)
        {
            rbcHoursContainer.setVisibility(View.GONE);
        }
        else
        {
            rbcHoursContainer.setVisibility(View.VISIBLE);
        }

        // RBC Mileage
        if (milageSetting == whenShowRBC.eAlways)
        {
            mileageContainer.setVisibility(View.VISIBLE);
        }
        else if(
                (milageSetting == whenShowRBC.eWhenPioneer && yearReport.isSpecialPioneerOrMissionary() == false) ||
                        mFirstPioneerMonth > currentMonth
                        || milageSetting == whenShowRBC.eNever)
        {
            // Mileage follows the same precedence as the RBC row, except that eWhenPioneer tests
            // special pioneer or missionary status rather than pioneer status.
            mileageContainer.setVisibility(View.GONE);
        }
        else
        {
            mileageContainer.setVisibility(View.VISIBLE);
        }

        // Density 0 means the compact layout, for which the tract and publication-era toggles are
        // skipped.
        if (reportDensity != 0)
        {
            if (separateTracts)
            {
                tractsContainer.setVisibility(View.VISIBLE);
            }
            else
            {
                tractsContainer.setVisibility(View.GONE);
            }

            // Months before January 2016 show the older publication rows and hide the newer ones;
            // later months do the opposite.
            if (this.monthReport.isBeforeJan2016())
            {
                convertView.findViewById(R.id.llOldPublications).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.llNewPublications).setVisibility(View.GONE);
            }
            else
            {
                convertView.findViewById(R.id.llOldPublications).setVisibility(View.GONE);
                convertView.findViewById(R.id.llNewPublications).setVisibility(View.VISIBLE);
            }
        }

        if (magazines != null)
        {
            magazines.setText(String.valueOf(this.monthReport.getMagazines()));
        }

        int brochuresCount = this.monthReport.getBrochures();

        // With tracts merged, the brochure figure includes them: 3 brochures and 2 tracts show as
        // 5, while the separate tracts view, if present, still receives 2.
        if (separateTracts == false)
            brochuresCount += this.monthReport.getTracts();

        if (brochures != null)
        {
            brochures.setText(String.valueOf(brochuresCount));
        }

        if (books != null)
        {
            books.setText(String.valueOf(this.monthReport.getBooks()));
        }

        if (tracts != null)
        {
            tracts.setText(String.valueOf(this.monthReport.getTracts()));
        }

        if (publications != null)
        {
            publications.setText(String.valueOf(this.monthReport.getPlacements()));
        }

        if (videoShowings != null)
        {
            videoShowings.setText(String.valueOf(this.monthReport.getVideoShowings()));
        }

        if (videoPublications != null)
        {
            videoPublications.setText(String.valueOf(this.monthReport.getDvds()));
        }

        if (ReturnVisits != null)
        {
            ReturnVisits.setText(String.valueOf(this.monthReport.getRetVisits()));
        }

        int studiesAdded = this.monthReport.getAddedStudies();
        int ourStudiesCount = this.monthReport.getStudyPersons();

        // The total shown adds manually added studies to study persons, and the note appears only
        // when both are positive. Example: 2 persons and 1 added show 3 with a note citing 1,
        // while 0 persons and 1 added show 1 with no note.
        if (studiesAdded > 0 && ourStudiesCount > 0)
        {
            String manuallyStr = String.format(mContext.getString(R.string.strXManuallyAdded), studiesAdded);

            manuallyIncluded.setText("(" + manuallyStr + ")");
            manuallyIncluded.setVisibility(View.VISIBLE);
        }
        else
        {
            manuallyIncluded.setVisibility(View.GONE);
        }

        ourStudies.setText(String.valueOf(ourStudiesCount + studiesAdded));

        // getMileage receives the unit flag, and the value is printed with one decimal place using
        // the default locale's formatting.
        mileage.setText(String.format("%.1f", this.monthReport.getMileage(isKM)));

        if (isKM)
        {
            lblMileage.setText(mContext.getString(R.string.strKilometersBig));
        }
        else
        {
            lblMileage.setText(mContext.getString(R.string.strMilesBig));
        }

        // Each custom item is shown either as a formatted time or as a plain integer, depending on
        // its time flag; its label text comes from ServiceReportManager.
        if (mCustom1Time)
        {
            custom1.setText(Time.timeToString(this.monthReport.getCustom1Time(), is_Input_HHMM, is_Input_HHMM));
        }
        else
        {
            custom1.setText(String.format("%d", this.monthReport.getCustom1()));
        }

        custom1Label.setText(serviceManager.getCustom1());

        if (mCustom2Time)
        {
            custom2.setText(Time.timeToString(this.monthReport.getCustom2Time(), is_Input_HHMM, is_Input_HHMM));
        }
        else
        {
            custom2.setText(String.format("%d", this.monthReport.getCustom2()));
        }
        custom2Label.setText(serviceManager.getCustom2());

        if (mCustom3Time)
        {
            custom3.setText(Time.timeToString(this.monthReport.getCustom3Time(), is_Input_HHMM, is_Input_HHMM));
        }
        else
        {
            custom3.setText(String.format("%d", this.monthReport.getCustom3()));
        }
        custom3Label.setText(serviceManager.getCustom3());

        // The first match wins: auxiliary for today, regular pioneer once the first pioneer month
        // is reached, Bethelite, then special pioneer, missionary and circuit overseer under the
        // same month condition, and publisher otherwise.
        if (lblProfile != null)
        {
            // Profile label.
            String serviceProfileInformation;

            if (yearReport.isAuxiliary(new Date()))
            {
                serviceProfileInformation = mContext.getString(R.string.strAuxiliaryProfile);
            }
            else if (yearReport.isPioneer() && mFirstPioneerMonth <= currentMonth)
            {
                serviceProfileInformation = mContext.getString(R.string.strRegularPioneer);
                // The remote-Bethel suffix depends on the local MonthReport, not on the
                // isBethelite field.
                if (monthReport.isBethelite())
                {
                    serviceProfileInformation += " ";
                    serviceProfileInformation += mContext.getString(R.string.remoteBetheliteProfile);

                }
            }
            else if (yearReport.isBethelite(new Date()))
            {
                serviceProfileInformation = mContext.getString(R.string.strBethelite);
            }
            else if (yearReport.isSpecialPioneer() && mFirstPioneerMonth <= currentMonth)
            {
                serviceProfileInformation = mContext.getString(R.string.strSpecialPioneer);
            }
            else if (yearReport.isMissionary() && mFirstPioneerMonth <= currentMonth)
            {
                serviceProfileInformation = mContext.getString(R.string.strMissionary);
            }
            else if (yearReport.isCircuitOversser() && mFirstPioneerMonth <= currentMonth)
            {
                serviceProfileInformation = mContext.getString(R.string.strCircuitOverseer);
            }
            else
            {
                serviceProfileInformation = mContext.getString(R.string.strPublisher);
            }

            lblProfile.setText(String.format("%s: %s", mContext.getString(R.string.strProfile), serviceProfileInformation));
        }

        // The report icon opens the full service report screen; like the container, its id is
        // stored for onClick.
        View reportPage = convertView.findViewById(R.id.imageView);

        reportPage.setOnClickListener(this);
        idReportPage = reportPage.getId();

        mRealm.close();
    }

    @Override
    protected int getCardLayoutId()
    {
        // Returns -1 before any Context has been stored.
        if (mContext == null)
            return -1;

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // ReportDensity 0, the default, selects the compact layout; any other value selects the
        // full one.
        if (mPrefs.getInt("ReportDensity", 0) == 0)
        {
            return R.layout.card_monthreport_compact;
        }
        else
        {
            return R.layout.card_monthreport;
        }
    }

    @Override
    public View getCardContent(Context context) {
        // The Context is stored before delegating so that it is available when the card is laid
        // out and bound.
        this.mContext = context;
        return super.getCardContent(context);
    }

    @Override
    public View getView(Context context) {
        this.mContext = context;
        return super.getView(context);
    }
}
