/*
 * Draws a line chart of one monthly service statistic per service year and fills the quick-stat
 * text views with each metric's best month. onAttach opens a Realm and requires the host to
 * implement ChartUpdateListner. onCreateView binds the views, reads preferences and the
 * custom-item flags, builds September-to-August month labels, then calls setupChart and
 * fillBestMonths. Both of those walk back from the current service year to the nearest empty year
 * and process every year after it. updateChart lets the host change the metric that getValue
 * reads, and onDetach closes the Realm.
 */
package com.caldanix.fieldservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.Utils;
import com.caldanix.fieldservice.internal.ServiceReportManager;
import com.caldanix.fieldservice.internal.ServiceSession;
import com.caldanix.fieldservice.internal.Time;
import com.caldanix.fieldservice.internal.YearReport;
import com.caldanix.fieldservice.ui.ThemeManager;

import io.realm.Realm;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ServiceChartFragment extends Fragment {
    /**
     * Formats best-month dates as a standalone abbreviated month name plus a four-digit year for
     * the quick-stat labels.
     */
    @SuppressLint("NewApi")
    final SimpleDateFormat mDateFormatMonth = new SimpleDateFormat("LLL yyyy");
    /**
     * Holds the twelve x-axis labels, filled in onCreateView before setupChart runs. setupChart
     * gives service month j the x index j-1, so label i belongs to service month i+1.
     */
    final ArrayList<String> mMonths = new ArrayList<String>();
    // Predefined values
    public static final int[] MYCOLORS_COLORS = {
            R.color.chart1,
            R.color.chart2,
            R.color.chart3,
            R.color.chart4,
            R.color.chart5,
            R.color.chart6,
            R.color.chart7,
    };
    /**
     * Opened in onAttach and closed in onDetach; onCreateView, setupChart and fillBestMonths all
     * query through it, so they may only run between those two callbacks.
     */
    Realm realm;
    /**
     * Selects which metric getValue returns, from 0 (hours) to 9 (hours plus extra time). Any
     * other value charts every month as 0; updateChart sets it.
     */
    int meStatisticsType = 0;
    private LineChart mChartView;
    // Quick Stats
    private TextView mtxtPublications, mtxtHours, mtxtBooks, mtxtTracts, mtxtBrochures, mtxtMags, mtxtVideoShowings, mtxtDVDs, mtxtRVs, mtxtStudies;
    /**
     * Read once in onCreateView. Only case 9 of getValue uses them, to decide which custom times
     * are added to the total.
     */
    private boolean countCustom1 = false, countCustom2 = false, countCustom3 = false;
    /**
     * Set from the host context in onAttach and nulled in onDetach; setupChart checks for null
     * before asking it about a year.
     */
    private ChartUpdateListner mChartListner;

    /**
     * Implemented by the host activity, which decides for each service year whether setupChart
     * draws it; returning false skips that year's data set entirely.
     */
    public interface ChartUpdateListner{
        boolean shouldShowYear(int year);
    }

    /**
     * The text views must be found before fillBestMonths writes into them. mMonths and the
     * countCustom flags must be set before setupChart, because LineData takes the labels and
     * getValue reads the flags.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View vw = inflater.inflate(R.layout.fragment_statistics,
                container, false);

        // Find quickstat views
        mtxtPublications = vw.findViewById(R.id.txtPublications);
        mtxtHours = vw.findViewById(R.id.txtHours);
        mtxtBooks = vw.findViewById(R.id.txtBooks);
        mtxtTracts = vw.findViewById(R.id.txtTracts);
        mtxtBrochures = vw.findViewById(R.id.txtBrochures);
        mtxtMags = vw.findViewById(R.id.txtMags);
        mtxtVideoShowings = vw.findViewById(R.id.txtVideosShowings);
        mtxtDVDs = vw.findViewById(R.id.txtDVDs);
        mtxtRVs = vw.findViewById(R.id.txtRVs);
        mtxtStudies = vw.findViewById(R.id.txtStudies);

        // Uses the Realm opened in onAttach, which the fragment lifecycle runs before
        // onCreateView.
        ServiceReportManager manager = ServiceReportManager.getInstance(realm);
        countCustom1 = manager.isCustomItem1IsTime();
        countCustom2 = manager.isCustomItem2IsTime();
        countCustom3 = manager.isCustomItem3IsTime();


        // Check preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Report Mode maybe?
        Boolean pref = prefs.getBoolean("ReportMode", false);
        // One preference switches between two controller layouts: when ReportMode is true the
        // first is hidden and the second shown, and the reverse when false.
        vw.findViewById(R.id.layoutRGController).setVisibility(pref ? View.GONE : View.VISIBLE);
        vw.findViewById(R.id.layoutSWController).setVisibility(pref ? View.VISIBLE : View.GONE);

        // Video Views
        pref = prefs.getBoolean("showVideo", false);
        // Only ever made visible here; when showVideo is false the layout keeps whatever
        // visibility the inflated XML gives it.
        if (pref)
            vw.findViewById(R.id.layoutVideos).setVisibility(View.VISIBLE);

        mChartView = vw.findViewById(R.id.chart);

        // Lets the left axis range fit the plotted values instead of being pinned at zero. The
        // right axis is disabled, so labels appear only on the left.
        mChartView.getAxisLeft().setStartAtZero(false);
        mChartView.getAxisRight().setEnabled(false);

        mChartView.getXAxis().setDrawAxisLine(false);

        mChartView.setDrawGridBackground(false);

        // Custom marker
        MyMarkerView mv = new MyMarkerView(getActivity(),
                R.layout.view_chart_marker);

        // The marker shows the value of whichever entry the user touches; highlighting and touch
        // must stay enabled for it to appear.
        mChartView.setMarkerView(mv);
        mChartView.setHighlightEnabled(true);
        mChartView.setTouchEnabled(true);

        // On a dark theme the axis labels are drawn white; setupChart handles the legend text the
        // same way, because the legend only exists once data is set.
        if (!ThemeManager.isLightTheme(getContext())) {
            mChartView.getAxisLeft().setTextColor(Color.WHITE);
            mChartView.getXAxis().setTextColor(Color.WHITE);
        }

        mChartView.setDragEnabled(true);
        mChartView.setScaleEnabled(true);
        mChartView.setDescription("");
        mChartView.setPinchZoom(true);
        mChartView.setHighlightEnabled(true);

        // Fill month array
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getShortMonths();

        // Fill from september to august
        mMonths.clear();
        // Rotates the short month names so the axis starts at September: i=0 reads index 8
        // (September), i=4 reads index 0 (January), and i=11 reads index 7 (August).
        for (int i = 0; i < 12; i++) {
            mMonths.add(months[(i + 8) % 12]);
        }

        // Fill chart
        setupChart();

        // Best months do not depend on meStatisticsType, so this runs once here and is not
        // repeated by updateChart.
        fillBestMonths();

        return vw;
    }

    /**
     * Acquires the default Realm for the fragment's lifetime, then rejects any host that does not
     * implement ChartUpdateListner by throwing ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        realm = Realm.getDefaultInstance();

        if (!(context instanceof ChartUpdateListner)) {
            throw new ClassCastException(context.toString()
                    + " must implemenet ChartUpdateListner");
        }

        mChartListner = (ChartUpdateListner) context;
    }

    /**
     * Releases the host reference and closes the Realm from onAttach; any later call to setupChart
     * or fillBestMonths would query a closed Realm.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mChartListner = null;
        realm.close();
    }

    /**
     * For each metric, keeps the largest monthly value across every year from the one after the
     * nearest empty year up to the current service year, plus that month's date. The strict >
     * comparison means the earliest month wins a tie and zero is never recorded, so a metric with
     * no positive month leaves its view's layout text unchanged.
     */
    private void fillBestMonths() {

        // Check for valid values
        Calendar cal = GregorianCalendar.getInstance();
        // Converts today's date with date2ServiceYear. The YEAR and MONTH read from the result set
        // the range that is scanned.
        cal.setTime(ServiceReportManager.date2ServiceYear(new Date()));
        int end = cal.get(GregorianCalendar.YEAR);
        int start;
        int month = cal.get(GregorianCalendar.MONTH);

        // Check if we can use last year
        start = end;
        // MONTH is zero-based, so 8 means September. Example: if year Y is empty, the month is 8
        // and Y-1 has data, the start moves to Y-1. The walk then continues down to the first
        // empty year, say Y-3, and the scan covers Y-2 through Y. Without this step an empty Y
        // would end the method at once.
        if(month == 8 && !ServiceReportManager.getInstance(realm).getServiceYear(realm, start-1).isYearEmpty()) {
            start -= 1;
        }

        // Walk back to the first empty year
        while(!ServiceReportManager.getInstance(realm).getServiceYear(realm, start).isYearEmpty())
            start--;

        // No year with data
        if(start == cal.get(GregorianCalendar.YEAR))
            return;

        // Each maximum starts at 0 and each date at null. A date stays null only when no month was
        // positive, and the populate step below relies on that null.
        int maxHours = 0;
        Date bestMonthHours = null;
        int maxPlace = 0;
        Date bestMonthPlace = null;
        int maxBooks = 0;
        Date bestMonthBooks = null;
        int maxTracts = 0;
        Date bestMonthTracts = null;
        int maxBrochure = 0;
        Date bestMonthBrochure = null;
        int maxMag = 0;
        Date bestMonthMag = null;
        int maxDVD = 0;
        Date bestMonthDVD = null;
        int maxVid = 0;
        Date bestMonthVid = null;
        int maxRV = 0;
        Date bestMonthRV = null;
        int maxStud = 0;
        Date bestMonthStud = null;

        // Start at the first year with data
        for (int y = start + 1; y <= cal.get(GregorianCalendar.YEAR); y++) {
            // Every year in the range has data, or is the current year, since the walk stopped
            // only at an empty year below them.
            YearReport report = ServiceReportManager.getInstance(realm).getServiceYear(realm, y);
            // m counts service months 1 to 12; serviceMonth2Month turns each into the month number
            // that getMonth expects.
            for (int m = 1; m <= 12; m++) {
                ServiceSession session = report.getMonth(ServiceReportManager.serviceMonth2Month(m));
                // Hours are compared through getTime()'s integer value, and the same integer is
                // later wrapped in a new Time for display.
                if (session.getHours().getTime() > maxHours) {
                    maxHours = session.getHours().getTime();

                    // Builds day 1 of the matching calendar month. set takes a zero-based month,
                    // hence the -1, and the year is then replaced by serviceYear2Year for that
                    // month so the date shows the calendar year. The time of day is left from now,
                    // but only month and year are formatted.
                    Calendar cal2 = GregorianCalendar.getInstance();
                    cal2.set(GregorianCalendar.DAY_OF_MONTH, 1);
                    cal2.set(y, ServiceReportManager.serviceMonth2Month(m) - 1, 1);
                    cal2.set(Calendar.YEAR, ServiceReportManager.serviceYear2Year(y, cal2.get(GregorianCalendar.MONTH) + 1));
                    bestMonthHours = cal2.getTime();
                }
                if (session.getPlacements() > maxPlace) {
                    maxPlace = session.getPlacements();

                    Calendar cal2 = GregorianCalendar.getInstance();
                    cal2.set(GregorianCalendar.DAY_OF_MONTH, 1);
                    cal2.set(y, ServiceReportManager.serviceMonth2Month(m) - 1, 1);
                    cal2.set(Calendar.YEAR, ServiceReportManager.serviceYear2Year(y, cal2.get(GregorianCalendar.MONTH) + 1));
                    bestMonthPlace = cal2.getTime();
                }
                if (session.getBooks() > maxBooks) {
                    maxBooks = session.getBooks();

                    Calendar cal2 = GregorianCalendar.getInstance();
                    cal2.set(GregorianCalendar.DAY_OF_MONTH, 1);
                    cal2.set(y, ServiceReportManager.serviceMonth2Month(m) - 1, 1);
                    cal2.set(Calendar.YEAR, ServiceReportManager.serviceYear2Year(y, cal2.get(GregorianCalendar.MONTH) + 1));
                    bestMonthBooks = cal2.getTime();
                }
                if (session.getTracts() > maxTracts) {
                    maxTracts = session.getTracts();

                    Calendar cal2 = GregorianCalendar.getInstance();
                    cal2.set(GregorianCalendar.DAY_OF_MONTH, 1);
                    cal2.set(y, ServiceReportManager.serviceMonth2Month(m) - 1, 1);
                    cal2.set(Calendar.YEAR, ServiceReportManager.serviceYear2Year(y, cal2.get(GregorianCalendar.MONTH) + 1));
                    bestMonthTracts = cal2.getTime();
                }
                if (session.getDvds() > maxDVD) {
                    maxDVD = session.getDvds();

                    Calendar cal2 = GregorianCalendar.getInstance();
                    cal2.set(GregorianCalendar.DAY_OF_MONTH, 1);
                    cal2.set(y, ServiceReportManager.serviceMonth2Month(m) - 1, 1);
                    cal2.set(Calendar.YEAR, ServiceReportManager.serviceYear2Year(y, cal2.get(GregorianCalendar.MONTH) + 1));
                    bestMonthDVD = cal2.getTime();
                }
                if (session.getBrochures() > maxBrochure) {
                    maxBrochure = session.getBrochures();

                    Calendar cal2 = GregorianCalendar.getInstance();
                    cal2.set(GregorianCalendar.DAY_OF_MONTH, 1);
                    cal2.set(y, ServiceReportManager.serviceMonth2Month(m) - 1, 1);
                    cal2.set(Calendar.YEAR, ServiceReportManager.serviceYear2Year(y, cal2.get(GregorianCalendar.MONTH) + 1));
                    bestMonthBrochure = cal2.getTime();
                }
                if (session.getMagazines() > maxMag) {
                    maxMag = session.getMagazines();

                    Calendar cal2 = GregorianCalendar.getInstance();
                    cal2.set(GregorianCalendar.DAY_OF_MONTH, 1);
                    cal2.set(y, ServiceReportManager.serviceMonth2Month(m) - 1, 1);
                    cal2.set(Calendar.YEAR, ServiceReportManager.serviceYear2Year(y, cal2.get(GregorianCalendar.MONTH) + 1));
                    bestMonthMag = cal2.getTime();
                }
                if (session.getDvds() > maxDVD) {
                    maxDVD = session.getDvds();

                    Calendar cal2 = GregorianCalendar.getInstance();
                    cal2.set(GregorianCalendar.DAY_OF_MONTH, 1);
                    cal2.set(y, ServiceReportManager.serviceMonth2Month(m) - 1, 1);
                    cal2.set(Calendar.YEAR, ServiceReportManager.serviceYear2Year(y, cal2.get(GregorianCalendar.MONTH) + 1));
                    bestMonthDVD = cal2.getTime();
                }
                if (session.getVideoShowings() > maxVid) {
                    maxVid = session.getVideoShowings();

                    Calendar cal2 = GregorianCalendar.getInstance();
                    cal2.set(GregorianCalendar.DAY_OF_MONTH, 1);
                    cal2.set(y, ServiceReportManager.serviceMonth2Month(m) - 1, 1);
                    cal2.set(Calendar.YEAR, ServiceReportManager.serviceYear2Year(y, cal2.get(GregorianCalendar.MONTH) + 1));
                    bestMonthVid = cal2.getTime();
                }
                if (session.getRetVisits() > maxRV) {
                    maxRV = session.getRetVisits();

                    Calendar cal2 = GregorianCalendar.getInstance();
                    cal2.set(GregorianCalendar.DAY_OF_MONTH, 1);
                    cal2.set(y, ServiceReportManager.serviceMonth2Month(m) - 1, 1);
                    cal2.set(Calendar.YEAR, ServiceReportManager.serviceYear2Year(y, cal2.get(GregorianCalendar.MONTH) + 1));
                    bestMonthRV = cal2.getTime();
                }
                // Counts studies as study persons plus added studies, the same sum getValue uses
                // for type 4.
                if (session.getStudyPersons() + session.getAddedStudies() > maxStud) {
                    maxStud = session.getStudyPersons() + session.getAddedStudies();

                    Calendar cal2 = GregorianCalendar.getInstance();
                    cal2.set(GregorianCalendar.DAY_OF_MONTH, 1);
                    cal2.set(y, ServiceReportManager.serviceMonth2Month(m) - 1, 1);
                    cal2.set(Calendar.YEAR, ServiceReportManager.serviceYear2Year(y, cal2.get(GregorianCalendar.MONTH) + 1));
                    bestMonthStud = cal2.getTime();
                }
            }
        }

        // Populate views
        if (bestMonthHours != null) {
            // True when the inputMode preference is "hhmm", which is also the default; it is
            // passed as both formatting flags to Time.timeToString.
            boolean isHH = PreferenceManager
                    .getDefaultSharedPreferences(
                            getActivity().getBaseContext()).getString(
                            "inputMode", "hhmm").equals("hhmm");
            // Produces text such as "<time> (<month year>)", with the time formatted by Time and
            // the date by mDateFormatMonth.
            mtxtHours.setText(String.format("%s (%s)",
                    Time.timeToString(new Time(maxHours), isHH, isHH),
                    mDateFormatMonth.format(bestMonthHours)));
        }
        // Count metrics share the pattern "<count> (<month year>)", and each is written only when
        // its best month was found.
        if (bestMonthPlace != null)
            mtxtPublications.setText(String.format("%d (%s)", maxPlace,
                    mDateFormatMonth.format(bestMonthPlace)));
        if (bestMonthBooks != null)
            mtxtBooks.setText(String.format("%d (%s)", maxBooks,
                    mDateFormatMonth.format(bestMonthBooks)));
        if (bestMonthTracts != null)
            mtxtTracts.setText(String.format("%d (%s)", maxTracts,
                    mDateFormatMonth.format(bestMonthTracts)));
        if (bestMonthBrochure != null)
            mtxtBrochures.setText(String.format("%d (%s)", maxBrochure,
                    mDateFormatMonth.format(bestMonthBrochure)));
        if (bestMonthMag != null)
            mtxtMags.setText(String.format("%d (%s)", maxMag,
                    mDateFormatMonth.format(bestMonthMag)));
        if (bestMonthDVD != null)
            mtxtDVDs.setText(String.format("%d (%s)", maxDVD,
                    mDateFormatMonth.format(bestMonthDVD)));
        if (bestMonthVid != null)
            mtxtVideoShowings.setText(String.format("%d (%s)", maxVid,
                    mDateFormatMonth.format(bestMonthVid)));
        if (bestMonthRV != null)
            mtxtRVs.setText(String.format("%d (%s)", maxRV,
                    mDateFormatMonth.format(bestMonthRV)));
        if (bestMonthStud != null)
            mtxtStudies.setText(String.format("%d (%s)", maxStud,
                    mDateFormatMonth.format(bestMonthStud)));
    }

    /**
     * Stores the new metric before rebuilding, since setupChart reads meStatisticsType through
     * getValue for every entry.
     */
    public void updateChart(int meStatisticsType) {
        this.meStatisticsType = meStatisticsType;

        setupChart();
    }

    /**
     * Finds the same year range as fillBestMonths, builds one twelve-point data set for each year
     * the listener allows, colours them in turn, and then either sets the data or clears the
     * chart.
     */
    void setupChart() {
        Calendar end = GregorianCalendar.getInstance();
        end.setTime(ServiceReportManager.date2ServiceYear(new Date()));

        int c_start;
        int c_end = end.get(GregorianCalendar.YEAR);
        int c_month = end.get(GregorianCalendar.MONTH);

        // Start with the current year
        c_start = c_end;
        // The same September rule as in fillBestMonths: MONTH 8 with data in the previous year
        // moves the walk's starting point back one year.
        if(c_month == 8 && !ServiceReportManager.getInstance(realm).getServiceYear(realm, c_start-1).isYearEmpty()) {
            c_start -= 1;
        }

        // Walk back to the first empty year
        while(!ServiceReportManager.getInstance(realm).getServiceYear(realm, c_start).isYearEmpty())
            c_start--;

        // start is the empty year the walk stopped on, so data sets begin at start+1 and run
        // through the current service year.
        final int start = c_start;
        final int last_end = end.get(GregorianCalendar.YEAR);

        ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();

        // start equals c_end only when the current year was empty and the September rule did not
        // apply; no data sets are built then, and the chart is cleared below.
        if (start != c_end) {
            new ColorTemplate();
            // Predefined colors
            final List<Integer> colors = ColorTemplate.createColors(
                    getResources(), MYCOLORS_COLORS);

            // Count colors
            int color = 0;

            // Years the host hides are skipped before any data set is built, so they do not use up
            // a colour either.
            for (int i = start + 1; i <= last_end; i++) {
                if (mChartListner != null && !mChartListner.shouldShowYear(i))
                    continue;

                ArrayList<Entry> valsComp = new ArrayList<>();
                String label = null;

                YearReport year = ServiceReportManager.getInstance(realm).getServiceYear(realm, i);
                for (int j = 1; j <= 12; j++) {
                    ServiceSession month = year.getMonth(ServiceReportManager.serviceMonth2Month(j));

                    // The label is taken on the first month only, from year.getYear(), and names
                    // the whole data set.
                    if (label == null)
                        label = String.valueOf(year.getYear());

                    // The second Entry argument is the x index, which maps service month j to
                    // label mMonths[j-1].
                    valsComp.add(new Entry(getValue(month), j - 1));
                }

                LineDataSet setComp1 = new LineDataSet(valsComp, label);
                setComp1.setLineWidth(4.0f);
                setComp1.setCircleSize(4.0f);
                setComp1.setDrawFilled(true);
                setComp1.setDrawValues(false);

                // The colour counter only advances for drawn years, and the modulo cycles through
                // the colour list. With seven predefined colours, the eighth drawn year reuses the
                // first.
                setComp1.setFillColor(colors.get(color % colors.size()));
                setComp1.setColor(colors.get(color % colors.size()));

                color++;

                dataSets.add(setComp1);
            }
        }

        // If we have data
        if (dataSets.size() > 0) {
            // Joins the twelve month labels with every year's data set, so each set lines up on
            // the same September-to-August axis.
            LineData data = new LineData(mMonths, dataSets);
            mChartView.setData(data);

            Legend leg = mChartView.getLegend();
            if (!ThemeManager.isLightTheme(getContext()))
                leg.setTextColor(Color.WHITE);
            leg.setForm(Legend.LegendForm.CIRCLE);
        } else {
            // Without data sets the chart is cleared, so no hidden years stay on it.
            mChartView.clear();
        }

        // Runs even without new data, so the chart is redrawn and re-animated.
        mChartView.animateX(1000);
        mChartView.invalidate();
    }

    /**
     * Maps meStatisticsType to one number per month, converting Time values to doubles and then to
     * float. Cases 1 to 8 are plain counts, and any other type returns 0.
     */
    private float getValue(ServiceSession session) {
        float value = 0;
        switch (meStatisticsType) {
            case 0:
                value = (float) session.getHours().toDouble();
                break;
            case 1:
                value = session.getPlacements();
                break;
            case 2:
                value = session.getVideoShowings();
                break;
            case 3:
                value = session.getRetVisits();
                break;
            case 4:
                value = session.getStudyPersons() + session.getAddedStudies();
                break;
            case 5:
                value = session.getBooks();
                break;
            case 6:
                value = session.getBrochures();
                break;
            case 7:
                value = session.getMagazines();
                break;
            case 8:
                value = session.getTracts();
                break;
            case 9:
                // Example: 10.5 hours plus 2 hours from getRbcHours plus 1 hour of custom time
                // with countCustom1 true gives 13.5. Custom times whose flag is false are not
                // added.
                value = (float) session.getHours().toDouble() + (float) session.getRbcHours().toDouble();
                // Add custom things if necessary
                if (countCustom1)
                    value += (float) session.getCustom1Time().toDouble();
                if (countCustom2)
                    value += (float) session.getCustom2Time().toDouble();
                if (countCustom3)
                    value += (float) session.getCustom3Time().toDouble();
                break;
        }

        return value;

    }

    /**
     * Popup drawn at a highlighted chart point, showing that entry's value in the TextView from
     * its layout.
     */
    static class MyMarkerView extends MarkerView {
        private TextView tvContent;

        public MyMarkerView(Context context, int layoutResource) {
            super(context, layoutResource);
            tvContent = findViewById(R.id.tvContent);
        }

        // callbacks every time the MarkerView is redrawn, can be used to update
        // the content (user-interface)
        @Override
        public void refreshContent(Entry e, Highlight highlight) {

            // Formats the entry value with zero decimal digits and thousands separators turned on.
            tvContent.setText(Utils.formatNumber(e.getVal(), 0, true));
        }

        /**
         * The offset is applied to the touched point, so a marker 80 pixels wide is shifted 40
         * pixels left.
         */
        @Override
        public int getXOffset() {
            // this will center the marker-view horizontally
            return -(getMeasuredWidth() / 2);
        }

        /**
         * Shifting up by the full measured height puts the marker's bottom edge on the touched
         * point.
         */
        @Override
        public int getYOffset() {
            // this will cause the marker-view to be above the selected value
            return -getMeasuredHeight();
        }
    }
}
