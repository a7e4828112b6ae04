/*
 * Robolectric tests open ServiceChartActivity, either from the report screen or directly, and read
 * the MPAndroidChart LineData drawn in its chart view. Sessions are seeded through
 * ServiceReportManager, and the assertions use the service year and 1-based service month that its
 * helpers derive from dates. Other tests hide years through the overflow popup, whose choice is
 * kept in the yearChart shared preferences, and switch chart types with the toolbar spinner and
 * the accumulate switch.
 */
package com.caldanix.fieldservice;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.caldanix.fieldservice.activities.servicereport.ServiceChartActivity;
import com.caldanix.fieldservice.activities.servicereport.ServiceReportActivity;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.internal.report.Time;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

import io.realm.Realm;

import static com.caldanix.fieldservice.TestDevice.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The service charts (ServiceChartActivity / ServiceChartFragment), opened from the report
 * screen's year tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceChartTest {

    private Realm realm;

    @Before
    public void setUp() {
        TestDevice.fresh();
        realm = RealmHelper.getRealmInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Stores one session with the given minutes and added studies in the service year that holds
     * the date; setUp supplies a fresh realm reference for each test.
     */
    private void addSession(Date date, int minutes, int studies) {
        ServiceSession s = new ServiceSession();
        s.setDate(date);
        s.setHours(new Time(minutes));
        s.setAddedStudies(studies);
        ServiceReportManager.getInstance(realm).getServiceYear(realm, date).addServiceSession(s);
    }

    @Test
    public void yearTabChartMenuShowsServiceYearHours() {
        Date now = new Date();
        // 750 minutes is the 12.5 hours the chart should show for the current service month.
        addSession(now, 12 * 60 + 30, 1);
        // The label and x index checked below come from these helpers, so the test holds whatever
        // today's date is.
        int serviceYear = ServiceReportManager.date2ServiceYearInt(now);
        int serviceMonth = ServiceReportManager.date2ServiceMonth(now);

        ServiceReportActivity report = Robolectric.buildActivity(ServiceReportActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ServiceReportActivity.class)).setup().get();
        idle();
        // The year tab, then its chart action.
        ViewGroup strip = (ViewGroup) ((ViewGroup) report.findViewById(R.id.sliding_tabs)).getChildAt(0);
        // Child 0 of the tab layout is the strip of tab views, and index 2 is its third tab.
        strip.getChildAt(2).performClick();
        idle();
        // The menu item with id 15 is expected to start the chart activity; its recorded intent is
        // then used to build it, so any extras it carries reach the chart.
        shadowOf(report).clickMenuItem(15);
        Intent intent = shadowOf(report).getNextStartedActivity();
        assertEquals(ServiceChartActivity.class.getName(), intent.getComponent().getClassName());

        ServiceChartActivity chart = Robolectric.buildActivity(ServiceChartActivity.class, intent).setup().get();
        idle();

        LineData data = chartData(chart);
        assertNotNull(data);
        assertEquals(1, data.getDataSetCount());
        LineDataSet set = data.getDataSets().get(0);
        assertEquals(String.valueOf(serviceYear), set.getLabel());
        // One data set per service year with twelve monthly entries; serviceMonth is 1-based, so
        // the current month sits at index serviceMonth - 1.
        assertEquals(12, set.getEntryCount());
        assertEquals(12.5f, set.getEntryForXIndex(serviceMonth - 1).getVal(), 0.001f);
    }

    private static LineData chartData(ServiceChartActivity chart) {
        // getData returns null when nothing is drawn, which hidingTheOnlyYearEmptiesTheChart
        // relies on.
        return ((LineChart) chart.findViewById(R.id.chart_view)).getData();
    }

    @Test
    public void hiddenYearStaysHiddenAcrossStarts() {
        Calendar cal = Calendar.getInstance();
        addSession(cal.getTime(), 60, 0);
        int serviceYear = ServiceReportManager.date2ServiceYearInt(cal.getTime());
        cal.add(Calendar.YEAR, -1);
        // A session one calendar year earlier is expected to fall in the previous service year,
        // giving two lines.
        addSession(cal.getTime(), 120, 0);

        ServiceChartActivity chart = Robolectric.buildActivity(ServiceChartActivity.class).setup().get();
        idle();
        assertEquals(2, chartData(chart).getDataSetCount());

        // Overflow lists the years with data; unticking last year hides its line.
        shadowOf(chart).clickMenuItem(9999);
        // The popup holds one MenuItem per year with data, and its id is the year number itself,
        // so the row for serviceYear - 1 is found by id.
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.widget.ListView list = (android.widget.ListView) popup.getContentView();
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == serviceYear - 1) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        idle();
        assertEquals(1, chartData(chart).getDataSetCount());
        assertEquals(String.valueOf(serviceYear), chartData(chart).getDataSets().get(0).getLabel());
        // A hidden year is stored as false under its number as a string; the default true makes a
        // missing key fail the assert.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("yearChart", Context.MODE_PRIVATE)
                .getBoolean(String.valueOf(serviceYear - 1), true));

        // A new activity reads that preference again, so only the current year is drawn.
        ServiceChartActivity again = Robolectric.buildActivity(ServiceChartActivity.class).setup().get();
        idle();
        assertEquals(1, chartData(again).getDataSetCount());
        assertEquals(String.valueOf(serviceYear), chartData(again).getDataSets().get(0).getLabel());
    }

    @Test
    public void hidingTheOnlyYearEmptiesTheChart() {
        Date now = new Date();
        addSession(now, 60, 0);
        int serviceYear = ServiceReportManager.date2ServiceYearInt(now);

        ServiceChartActivity chart = Robolectric.buildActivity(ServiceChartActivity.class).setup().get();
        idle();
        assertEquals(1, chartData(chart).getDataSetCount());

        shadowOf(chart).clickMenuItem(9999);
        // Clicking the only year's popup row hides its line, and chartData then returns null
        // rather than an empty LineData.
        SendReportTest.clickPopupItem(serviceYear);
        assertNull("the hidden year is still drawn", chartData(chart));
    }

    @Test
    public void studiesChartAccumulatesAndBestMonthsAreShown() {
        int serviceYear = ServiceReportManager.date2ServiceYearInt(new Date());
        Calendar sep = Calendar.getInstance();
        // Calendar.set keeps the time of day; these sessions fall in September and October of the
        // calendar year before serviceYear, which the asserts expect at x indexes 0 and 1.
        sep.set(serviceYear - 1, Calendar.SEPTEMBER, 15);
        addSession(sep.getTime(), 2 * 60, 1);
        Calendar oct = Calendar.getInstance();
        oct.set(serviceYear - 1, Calendar.OCTOBER, 15);
        addSession(oct.getTime(), 3 * 60, 2);
        // October also has 30 min RBC and 15 min of a custom item kept as time.
        ServiceReportManager.getInstance(realm).setCustomItem1IsTime(true);
        ServiceSession extra = new ServiceSession();
        extra.setDate(oct.getTime());
        extra.setRbcHours(new Time(30));
        extra.setCustom1(15);
        ServiceReportManager.getInstance(realm).getServiceYear(realm, oct.getTime()).addServiceSession(extra);

        ServiceChartActivity chart = Robolectric.buildActivity(ServiceChartActivity.class).setup().get();
        idle();
        String month = new java.text.SimpleDateFormat("LLL yyyy").format(oct.getTime());
        // October's 180 service minutes give the best month, 3 hours, without its RBC and custom
        // minutes. Its 2 studies beat September's 1.
        assertEquals("3 (" + month + ")", ((android.widget.TextView) chart.findViewById(R.id.ServiceHours)).getText().toString());
        assertEquals("2 (" + month + ")", ((android.widget.TextView) chart.findViewById(R.id.Studies)).getText().toString());

        // Combined hours from the drop-down: service, RBC and custom time.
        android.widget.Spinner spinner = chart.findViewById(R.id.toolbar_spinner);
        // Chart type 9 adds service, RBC and custom time: 180 + 30 + 15 = 225 minutes, 3.75 hours
        // at index 1.
        select(spinner, 9);
        LineDataSet set = chartData(chart).getDataSets().get(0);
        assertEquals(3.75f, set.getEntryForXIndex(1).getVal(), 0.001f);

        // Studies, then running totals.
        select(spinner, 4);
        // Per month: 1 in September, 2 in October and 0 for the third month, which has no
        // sessions.
        set = chartData(chart).getDataSets().get(0);
        assertEquals(1f, set.getEntryForXIndex(0).getVal(), 0.001f);
        assertEquals(2f, set.getEntryForXIndex(1).getVal(), 0.001f);
        assertEquals(0f, set.getEntryForXIndex(2).getVal(), 0.001f);

        ((android.widget.Switch) chart.findViewById(R.id.switchAccumelated)).performClick();
        idle();
        set = chartData(chart).getDataSets().get(0);
        assertEquals(3f, set.getEntryForXIndex(1).getVal(), 0.001f);
        assertEquals(3f, set.getEntryForXIndex(11).getVal(), 0.001f);
    }

    /**
     * Picks the spinner position whose adapter item id equals the chart type, then idles so the
     * selection listener can redraw; with no matching id the selection stays as it was.
     */
    private static void select(android.widget.Spinner spinner, int chartType) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getAdapter().getItemId(i) == chartType) spinner.setSelection(i);
        }
        idle();
    }
}
