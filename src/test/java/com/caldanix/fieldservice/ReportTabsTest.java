/*
 * Robolectric tests that open the service report screen and its deduct-time screen, drive them
 * through tab taps, menu items, clicks and synthesized touches, and check both the text on screen
 * and what is stored in Realm. Each test starts from TestDevice.fresh() with the calendarView
 * preference removed. Data is seeded through ServiceReportManager on the Realm instance opened in
 * setUp, which tearDown closes. Helpers find a tab's fragment by class, tap tab headings, place
 * touches on calendar cells and open the school dialog, so each test reads as a sequence of user
 * steps, most of them followed by idle() before views are read.
 */
package com.caldanix.fieldservice;

import static com.caldanix.fieldservice.TestDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.caldanix.fieldservice.activities.servicereport.AddReportTime;
import com.caldanix.fieldservice.activities.servicereport.DeductTimeDlg;
import com.caldanix.fieldservice.activities.servicereport.ServiceReportActivity;
import com.caldanix.fieldservice.activities.servicereport.ServiceReportCalendarFragment;
import com.caldanix.fieldservice.activities.servicereport.ServiceReportMonthFragment;
import com.caldanix.fieldservice.activities.servicereport.ServiceReportYearFragment;
import com.caldanix.fieldservice.internal.report.MonthReport;
import com.caldanix.fieldservice.internal.report.SchoolInfoItem;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.internal.report.Time;
import com.caldanix.fieldservice.ui.slidingtabs.SlidingTabLayout;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The report screen's Year and Calendar tabs and the school-time dialog's choices. */
@RunWith(RobolectricTestRunner.class)
public class ReportTabsTest {

    /**
     * Menu item id passed to clickMenuItem to switch the first tab to the calendar view; both
     * calendar tests rely on it.
     */
    private static final int ID_VIEW_AS_CALENDAR = 22;

    private Application app;
    private Realm realm;

    @Before
    public void setUp() {
        TestDevice.fresh();
        app = RuntimeEnvironment.getApplication();
        // Clearing the stored view choice makes every test start in the default view, so the
        // calendar test's check that the choice is saved and restored cannot pass on a value left
        // by an earlier run.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("calendarView").commit();
        realm = Realm.getDefaultInstance();
    }

    @After
    public void tearDown() {
        realm.close();
    }

    /**
     * Returns the first fragment of the given class held by the activity's support fragment
     * manager. It throws an AssertionError rather than returning null, so a tab that never
     * appeared fails with its class name instead of a later NullPointerException.
     */
    static <T extends Fragment> T tab(ServiceReportActivity report, Class<T> cls) {
        for (Fragment f : report.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        throw new AssertionError("no tab " + cls.getSimpleName());
    }

    /** Taps the tab heading at this position, as the user does. */
    private static void tapTab(ServiceReportActivity report, int position) {
        // The heading views sit in the layout's first child, a strip holding one view per tab in
        // page order; clicking the one at position selects that page the way a finger tap does.
        SlidingTabLayout tabs = report.findViewById(R.id.sliding_tabs);
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        strip.getChildAt(position).performClick();
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Stores one session of the given minutes on that date in whichever service year contains the
     * date, for example add(d, 90) records 1:30.
     */
    private void add(Date date, int minutes) {
        ServiceSession s = new ServiceSession();
        s.setDate(date);
        s.setHours(new Time(minutes));
        ServiceReportManager.getInstance(realm).getServiceYear(realm, date).addServiceSession(s);
    }

    /** The 10th of this service month (1 = September) in the service year. */
    private static Date serviceMonth(int serviceYear, int serviceMonth) {
        // The service month is converted to a calendar month first, and that month then picks the
        // calendar year within the service year, since one service year spans two calendar years.
        int month = ServiceReportManager.serviceMonth2Month(serviceMonth);
        Calendar c = Calendar.getInstance();
        // clear() drops the current time's seconds and milliseconds, so the same arguments always
        // give the same instant; Calendar months count from 0, hence month - 1.
        c.clear();
        c.set(ServiceReportManager.serviceYear2Year(serviceYear, month), month - 1, 10, 10, 0);
        return c.getTime();
    }

    @Test
    public void yearTabShowsTheServiceYearsMonthsAndTotalsAndStepsBack() {
        // Service years are numbered through ServiceReportManager, so thisYear is the service year
        // holding today, not simply the calendar year.
        int thisYear = ServiceReportManager.date2ServiceYearInt(new Date());
        int lastYear = thisYear - 1;
        // Only the finished previous year gets a pioneer value and nearly all the time, so
        // stepping back must switch to that year's totals.
        ServiceReportManager.getInstance(realm).getServiceYear(realm, lastYear).setPioneer(9);
        add(serviceMonth(lastYear, 1), 600);     // September
        add(serviceMonth(lastYear, 5), 300);     // January
        add(serviceMonth(lastYear, 5), 60);
        add(serviceMonth(thisYear, 1), 90);      // this September, shown when the tab opens

        ServiceReportActivity report = Robolectric.buildActivity(ServiceReportActivity.class,
                new Intent(app, ServiceReportActivity.class)).setup().get();
        idle();
        tapTab(report, 2);
        ServiceReportYearFragment year = tab(report, ServiceReportYearFragment.class);
        View view = year.getView();
        // Tab 2 is the year tab; it opens on the service year holding today and labels the
        // previous one beside it.
        assertEquals(String.valueOf(thisYear), text(view, R.id.strCurYear));
        assertEquals(String.valueOf(lastYear), text(view, R.id.strPrevYear));
        assertEquals("\u2713", text(view, R.id.txtSeptember));
        int nowServiceMonth = ServiceReportManager.date2ServiceMonth(new Date());
        TextView august = view.findViewById(R.id.txtAugust);
        // The expected August mark depends on whether August is the running service month (12) or
        // still ahead, so the test holds in any month it runs.
        assertEquals(nowServiceMonth == 12 ? "\u2a09" : "-", august.getText().toString());

        // The left arrow steps the shown year back by one; the fragment is fetched again
        // afterwards rather than reusing the old view.
        view.findViewById(R.id.imgIndicatorLeft).performClick();
        idle();
        view = tab(report, ServiceReportYearFragment.class).getView();
        assertEquals(String.valueOf(lastYear), text(view, R.id.strCurYear));
        assertEquals("\u2713", text(view, R.id.txtSeptember));
        assertEquals("\u2713", text(view, R.id.txtJanuary));
        // 16 hours in a finished year: the average runs over all twelve months
        assertEquals("16 (\u00F8 1:20)", text(view, R.id.ServiceHours));
    }

    /** The compact year layout nests the publications row in the detailed placements block. */
    private static boolean compact(View yearView) {
        // Compares by identity: the same Publications view has a different parent in the compact
        // and the full year layout.
        return yearView.findViewById(R.id.Publications).getParent() == yearView.findViewById(R.id.llDetailedPlacements);
    }

    @Test
    public void yearTabLayoutFollowsTheShownYearAndDensity() {
        int thisYear = ServiceReportManager.date2ServiceYearInt(new Date());
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A ReportDensity of 1 is expected to give the full layout; the later part of the test
        // sets 0 and expects the compact one.
        prefs.edit().putInt("ReportDensity", 1).commit();
        ActivityController<ServiceReportActivity> controller = Robolectric.buildActivity(ServiceReportActivity.class,
                new Intent(app, ServiceReportActivity.class)).setup();
        ServiceReportActivity report = controller.get();
        idle();
        tapTab(report, 2);
        // Density 1 gives the full layout for the current year.
        assertFalse(compact(tab(report, ServiceReportYearFragment.class).getView()));

        // back from the settings with the default density, one year back (from 2024 on)
        controller.pause().stop();
        prefs.edit().putInt("ReportDensity", 0).commit();
        // Restarting through the lifecycle, without recreating the activity, checks that the tab
        // rereads the density preference when the screen comes back.
        controller.restart().start().resume();
        idle();
        tab(report, ServiceReportYearFragment.class).getView().findViewById(R.id.imgIndicatorLeft).performClick();
        idle();
        View view = tab(report, ServiceReportYearFragment.class).getView();
        assertEquals(String.valueOf(thisYear - 1), text(view, R.id.strCurYear));
        assertTrue(compact(view));

        // a year set before the fragment is attached: full layout for 2023
        ServiceReportYearFragment year = new ServiceReportYearFragment();
        // setYear takes a date; the 10th of service month 1 of 2023 places the fragment in service
        // year 2023 before it has a view.
        year.setYear(serviceMonth(2023, 1));
        // commitNow attaches the fragment at once, so its view exists when the next lines read it.
        report.getSupportFragmentManager().beginTransaction().add(android.R.id.content, year).commitNow();
        idle();
        assertEquals("2023", text(year.getView(), R.id.strCurYear));
        assertFalse(compact(year.getView()));
        // Stepping right from 2023 to 2024 must also switch the layout, so the layout is chosen
        // again each time the year changes, not only when the view is built.
        year.getView().findViewById(R.id.imgIndicatorRight).performClick();
        idle();
        assertEquals("2024", text(year.getView(), R.id.strCurYear));
        assertTrue(compact(year.getView()));
    }

    /** The month tab, default density: compact from the service year's second month, full for its first (September). */
    @Test
    public void monthTabLayoutFollowsTheShownMonth() {
        ServiceReportActivity report = Robolectric.buildActivity(ServiceReportActivity.class,
                new Intent(app, ServiceReportActivity.class)).setup().get();
        idle();
        ServiceReportMonthFragment month = tab(report, ServiceReportMonthFragment.class);
        // Steps back until the shown month is service month 2, at most eleven clicks, so the test
        // works whatever month it runs in.
        while (ServiceReportManager.date2ServiceMonth(month.getMonth()) != 2) {
            month.getView().findViewById(R.id.imgIndicatorLeft).performClick();
            idle();
        }
        assertTrue(compact(month.getView()));
        // One more step back reaches service month 1, the first month of the service year, which
        // uses the full layout; its title must be the stand-alone month name in the default
        // locale.
        month.getView().findViewById(R.id.imgIndicatorLeft).performClick();
        idle();
        assertEquals(new java.text.SimpleDateFormat("LLLL").format(month.getMonth()), text(month.getView(), R.id.strCurMonth));
        assertFalse(compact(month.getView()));
    }

    @Test
    public void aNegativeTimeUnderAnHourKeepsItsMinusAndReadsBack() {
        // the year tab's hour balance of a pioneer half an hour behind, and 90 minutes behind in decimal hours
        assertEquals("-0:30", Time.timeToString(new Time(-30), true, true));
        // 90 minutes is 1.5 hours, so the decimal form is -1.50.
        assertEquals("-1.50", Time.timeToString(new Time(-90), false, false));
        // Read back as hours and minutes, "-1.30" is -(60 + 30) = -90 minutes.
        assertEquals(-90, Time.stringToTime("-1.30", true).getTime());
    }

    @Test
    public void calendarTabShowsTheDayAndItsEditReplacesTheDaysEntry() {
        Date today = new Date();
        ServiceSession s = new ServiceSession();
        s.setDate(today);
        // 150 minutes shows as 2:30 in the day text checked below.
        s.setHours(new Time(150));
        s.setComment("Cart witnessing");
        ServiceReportManager.getInstance(realm).getServiceYear(realm, today).addServiceSession(s);

        ActivityController<ServiceReportActivity> screen = Robolectric.buildActivity(ServiceReportActivity.class,
                new Intent(app, ServiceReportActivity.class)).setup();
        ServiceReportActivity report = screen.get();
        idle();
        tapTab(report, 0);
        // Menu clicks are delivered to the activity, so the first tab must be selected before
        // switching it to the calendar view; the choice is saved under calendarView.
        shadowOf(report).clickMenuItem(ID_VIEW_AS_CALENDAR);
        idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("calendarView", false));
        ServiceReportCalendarFragment calendar = tab(report, ServiceReportCalendarFragment.class);
        View view = calendar.getView();
        assertNotNull("the calendar tab shows nothing", view);
        String day = text(view, R.id.textDayReport);
        assertTrue(day, day.contains("2:30"));
        assertTrue(day, day.contains("Cart witnessing"));

        // The edit button must start AddReportTime marked as an update for this day's entry.
        view.findViewById(R.id.editReport).performClick();
        Intent edit = shadowOf(report).getNextStartedActivity();
        assertNotNull("edit opened nothing", edit);
        assertEquals(AddReportTime.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("IsUpdate", false));
        // The report is paused while the edit screen runs, as when it is covered by that screen.
        screen.pause();
        Activity add = Robolectric.buildActivity(AddReportTime.class, edit).setup().get();
        // The edit screen opens filled with the stored 150 minutes.
        assertEquals("2:30", ((EditText) add.findViewById(R.id.hours)).getText().toString());
        ((EditText) add.findViewById(R.id.hours)).setText("3:15");
        add.findViewById(R.id.btnAdd).performClick();
        // Passes the edit screen's result back to the report as onActivityResult would, before it
        // resumes.
        shadowOf(report).receiveResult(edit, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        screen.resume();
        idle();

        // 3:15 is 3 × 60 + 15 = 195 minutes; the month must still hold only one daily entry, now
        // with the new time.
        List<ServiceSession> days = ServiceReportManager.getInstance(realm).getServiceYear(realm, today).getMonthReport(today).getDailyItems();
        assertEquals("the edit added a second entry instead of replacing the day's", 1, days.size());
        assertEquals(195, days.get(0).getHours().getTime());
        // The view fetched before the edit is reread, so the calendar must refresh its day text in
        // place.
        assertTrue(text(view, R.id.textDayReport), text(view, R.id.textDayReport).contains("3:15"));

        // the choice is kept: the next start opens the calendar again
        ServiceReportActivity again = Robolectric.buildActivity(ServiceReportActivity.class,
                new Intent(app, ServiceReportActivity.class)).setup().get();
        idle();
        // tab() throws if the new activity does not open on the calendar view.
        tab(again, ServiceReportCalendarFragment.class);
    }

    @Test
    public void calendarTabShowsTheSecondDayTappedRightAfterTheFirst() {
        Calendar fifteenth = Calendar.getInstance();
        // The 15th of the current month, so the session is in the month the calendar shows first.
        fifteenth.set(Calendar.DAY_OF_MONTH, 15);
        ServiceSession s = new ServiceSession();
        s.setDate(fifteenth.getTime());
        s.setHours(new Time(150));
        s.setComment("Cart witnessing");
        ServiceReportManager.getInstance(realm).getServiceYear(realm, fifteenth.getTime()).addServiceSession(s);
        // weeks start on Monday
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("checkFirstDayOfWeek", false).commit();

        ServiceReportActivity report = Robolectric.buildActivity(ServiceReportActivity.class,
                new Intent(app, ServiceReportActivity.class)).setup().get();
        idle();
        tapTab(report, 0);
        shadowOf(report).clickMenuItem(ID_VIEW_AS_CALENDAR);
        idle();
        View view = tab(report, ServiceReportCalendarFragment.class).getView();

        // the 1st, then the 15th 0.4 s later
        tapDay(view, 1, 0);
        // Two taps 400 ms apart: the second must still select its day and show its report.
        tapDay(view, 15, 400);
        assertEquals(new java.text.SimpleDateFormat("EEEE dd MMMM yyyy").format(fifteenth.getTime()), text(view, R.id.textReportDate));
        assertTrue(text(view, R.id.textDayReport), text(view, R.id.textDayReport).contains("Cart witnessing"));
    }

    /** A finger tap on this day of the current month in the calendar tab, after a pause of that many ms. */
    private static void tapDay(View calendarTab, int day, int after) {
        // Only the day changes, so the month and year are today's, and the title built here in the
        // default locale is what the calendar uses as the month view's content description.
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        String title = new java.text.SimpleDateFormat("LLLL yyyy").format(first.getTime());
        ViewGroup months = calendarTab.findViewById(R.id.calendar_view);
        for (int i = 0; i < months.getChildCount(); i++) {
            View month = months.getChildAt(i);
            if (title.contentEquals(month.getContentDescription())) {
                float dp = month.getResources().getDisplayMetrics().density;
                // Cell index in a Monday-first grid: the first day's column is (DAY_OF_WEEK -
                // MONDAY + 7) % 7, then the day offset is added. For a month starting on a
                // Wednesday (4), that is (4 - 2 + 7) % 7 = 2, so the 15th is cell 2 + 14 = 16.
                int cell = (first.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7 + day - 1;
                // Centre of the cell's column; for cell 16 the column is 16 % 7 = 2, so x = 2.5 ×
                // width / 7.
                float x = (cell % 7 + 0.5f) * month.getWidth() / 7f;
                // below the month title (40dp) and the weekday row (22dp), weeks 52dp high, as MonthView draws them
                float y = (40 + 22 + (cell / 7 + 0.5f) * 52) * dp;
                // Shifting the event time by after makes this tap appear that many ms later than a
                // tap sent with 0.
                long t = android.os.SystemClock.uptimeMillis() + after;
                month.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
                month.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
                idle();
                return;
            }
        }
        // Fails if no month view carries the current month's title.
        throw new AssertionError("the calendar shows no " + title);
    }

    // --- AddSchoolDlg ------------------------------------------------------------------------

    private static DialogFragment openSchoolDialog(DeductTimeDlg dlg) {
        // The deduct-time button opens the school dialog as a fragment under the tag looked up
        // next.
        dlg.findViewById(R.id.buttonDeductTime).performClick();
        idle();
        DialogFragment school = (DialogFragment) dlg.getSupportFragmentManager().findFragmentByTag("fragment_deduct_time");
        assertNotNull("no AddSchoolDlg", school);
        return school;
    }

    /** A finger tap (the school and month buttons act on the touch, not on a click). */
    private static void tap(View v) {
        // Down and up at local point (1, 1), 50 ms apart, both inside the view.
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static void pickSchool(DialogFragment school, int which) {
        // Tapping the school field opens a list dialog; the newest dialog is that list, and
        // clicking row which passes which as both position and id.
        tap(school.getView().findViewById(R.id.spinnerSchool));
        idle();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        list.getListView().performItemClick(null, which, which);
        idle();
    }

    @Test
    public void schoolHoursTooLongForANumberAddNothing() {
        DeductTimeDlg dlg = Robolectric.buildActivity(DeductTimeDlg.class).setup().get();
        DialogFragment school = openSchoolDialog(dlg);
        ((EditText) school.getView().findViewById(R.id.editHours)).setText("12345678901");
        school.getView().findViewById(R.id.btnAdd).performClick();
        idle();
        // The dialog must still close, and the month must gain no school entry; a null list counts
        // as empty.
        assertFalse(school.isAdded());
        Date now = new Date();
        List<SchoolInfoItem> items = ServiceReportManager.getInstance(realm).getServiceYear(realm, now).getMonthReport(now).getSchoolInfoItem();
        assertTrue(items == null || items.isEmpty());
    }

    @Test
    public void schoolTimeTakesTheChosenSchoolsHoursACustomNameAndCanBeRemoved() {
        Date now = new Date();
        DeductTimeDlg dlg = Robolectric.buildActivity(DeductTimeDlg.class).setup().get();
        ListView list = dlg.findViewById(R.id.listSchools);

        // a language course comes with 25 hours; a publisher is not asked about a goal
        DialogFragment school = openSchoolDialog(dlg);
        // The dialog opens with 30 hours; choosing school 1 replaces them with that school's 25.
        assertEquals("30", ((EditText) school.getView().findViewById(R.id.editHours)).getText().toString());
        pickSchool(school, 1);
        assertEquals("25", ((EditText) school.getView().findViewById(R.id.editHours)).getText().toString());
        school.getView().findViewById(R.id.btnAdd).performClick();
        idle();
        // After adding, no newer dialog may be showing, since no goal question may follow for a
        // publisher.
        assertFalse("a publisher was asked about a goal", ShadowDialog.getLatestDialog().isShowing());

        // a custom name keeps the typed hours
        school = openSchoolDialog(dlg);
        ((EditText) school.getView().findViewById(R.id.editHours)).setText("12");
        // Choice 4 asks for a name instead; the typed 12 hours must survive that.
        pickSchool(school, 4);
        android.app.Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.inputText)).setText("  Circuit assembly  ");
        // The name is stored without its surrounding spaces, as the assertions below check.
        name.findViewById(R.id.btnOK).performClick();
        idle();
        assertEquals("12", ((EditText) school.getView().findViewById(R.id.editHours)).getText().toString());
        school.getView().findViewById(R.id.btnAdd).performClick();
        idle();

        // no hours, no entry
        school = openSchoolDialog(dlg);
        ((EditText) school.getView().findViewById(R.id.editHours)).setText("");
        // Empty hours must add nothing, so only two entries exist afterwards.
        school.getView().findViewById(R.id.btnAdd).performClick();
        idle();

        MonthReport month = ServiceReportManager.getInstance(realm).getServiceYear(realm, now).getMonthReport(now);
        List<SchoolInfoItem> items = month.getSchoolInfoItem();
        assertEquals(2, items.size());
        // Entries are kept in the order they were added: the course first, then the named one.
        assertEquals(dlg.getString(R.string.strLanguageCourse), items.get(0).realmGet$msName());
        assertEquals(25, items.get(0).realmGet$miHours());
        assertEquals("Circuit assembly", items.get(1).realmGet$msName());
        assertEquals(12, items.get(1).realmGet$miHours());
        assertEquals(2, list.getAdapter().getCount());

        // the list shows them again when the screen is opened anew; its delete button removes one
        DeductTimeDlg again = Robolectric.buildActivity(DeductTimeDlg.class).setup().get();
        ListView shown = again.findViewById(R.id.listSchools);
        assertEquals(2, shown.getAdapter().getCount());
        // The row is built straight from the adapter, so its delete button can be clicked without
        // laying out the list.
        View row = shown.getAdapter().getView(0, null, shown);
        String removed = ((TextView) row.findViewById(R.id.textSchool)).getText().toString();
        row.findViewById(R.id.btnDelete).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, shown.getAdapter().getCount());
        items = ServiceReportManager.getInstance(realm).getServiceYear(realm, now).getMonthReport(now).getSchoolInfoItem();
        assertEquals(1, items.size());
        // The entry left must be the other one, not the one whose row was deleted.
        assertFalse(removed.equals(items.get(0).realmGet$msName()));
    }
}
