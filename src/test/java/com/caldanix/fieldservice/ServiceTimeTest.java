/*
 * Drives the service report screens under Robolectric against the app's Realm data. The UI tests
 * open ServiceReportActivity, take the intent it starts (AddReportTime or DeductTimeDlg) and build
 * that screen from it, since Robolectric launches nothing by itself. They fill the fields, pass
 * the result back with receiveResult while the report is paused, and then resume the report so its
 * tabs refresh. The stored values are read back through ServiceReportManager's year, month and
 * daily objects. The rest of the tests call the static Time and ServiceReportManager conversions
 * and the YearReport totals directly. setUp opens one default Realm per test, and tearDown closes
 * it.
 */
package com.caldanix.fieldservice;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.caldanix.fieldservice.activities.servicereport.AddReportTime;
import com.caldanix.fieldservice.activities.servicereport.DeductTimeDlg;
import com.caldanix.fieldservice.activities.servicereport.ServiceReportActivity;
import com.caldanix.fieldservice.activities.servicereport.ServiceReportDailyFragment;
import com.caldanix.fieldservice.activities.servicereport.ServiceReportMonthFragment;
import com.caldanix.fieldservice.internal.report.SchoolInfoItem;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.internal.report.Time;
import com.caldanix.fieldservice.internal.report.YearReport;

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
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import static com.caldanix.fieldservice.TestDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recording service time through AddReportTime and keeping it in the report (ServiceReportActivity). */
@RunWith(RobolectricTestRunner.class)
public class ServiceTimeTest {

    /**
     * These are menu item ids passed to the shadow's clickMenuItem. They fire the report's
     * add-time and deduct-time entries the way a menu tap would.
     */
    private static final int ID_ADD_REPORT = 12;
    private static final int ID_DEDUCT_TIME = 17;

    private Application app;
    private Realm realm;

    @Before
    public void setUp() {
        // The device reset runs before the Realm is opened, so the instance below and the screens
        // built later start from the state it leaves.
        TestDevice.fresh();
        app = RuntimeEnvironment.getApplication();
        realm = Realm.getDefaultInstance();
    }

    @After
    public void tearDown() {
        // Each getDefaultInstance needs a matching close. Without it, the instance opened in setUp
        // would stay referenced after the test.
        realm.close();
    }

    @Test
    public void sessionAddedFromTheReportScreenShowsInTheMonthReport() {
        // setup() runs the activity through create, start and resume, so the menu and the tab
        // fragments exist before they are used.
        ActivityController<ServiceReportActivity> screen = Robolectric.buildActivity(ServiceReportActivity.class,
                new Intent(app, ServiceReportActivity.class)).setup();
        ServiceReportActivity report = screen.get();
        // Drains work posted to the main looper so that the tab fragments' views are created
        // before they are looked up.
        idle();
        shadowOf(report).clickMenuItem(ID_ADD_REPORT);
        // getNextStartedActivity pops the intent the click asked for from the shadow's queue.
        // Nothing was launched, so the test builds AddReportTime from this intent itself.
        Intent asked = shadowOf(report).getNextStartedActivity();
        assertNotNull("Add report opened nothing", asked);
        assertEquals(AddReportTime.class.getName(), asked.getComponent().getClassName());

        // The month tab's view is kept from before the edit. The final assertion then checks that
        // this same view was updated rather than replaced.
        View monthView = ReportTabsTest.tab(report, ServiceReportMonthFragment.class).getView();
        assertEquals("\u2a09", ((TextView) monthView.findViewById(R.id.TotalHours)).getText().toString());
        // Pausing the report mirrors it going behind the add screen, so that the later resume()
        // follows the lifecycle its refresh runs on.
        screen.pause();
        Activity add = Robolectric.buildActivity(AddReportTime.class, asked).setup().get();
        ((EditText) add.findViewById(R.id.hours)).setText("2:15");
        ((EditText) add.findViewById(R.id.studies)).setText("1");
        ((EditText) add.findViewById(R.id.comment)).setText("Street work");
        // Typed in the default hh:mm form, "2:15" becomes 2 × 60 + 15 = 135 minutes. That is the
        // total checked below.
        add.findViewById(R.id.btnAdd).performClick();
        assertTrue(add.isFinishing());
        // Delivers onActivityResult with the add screen's own result code and intent, as the
        // system would when that screen finishes.
        shadowOf(report).receiveResult(asked, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        screen.resume();
        idle();
        assertEquals(report.getString(R.string.time_added), ShadowToast.getTextOfLatestToast());

        // The result intent carries the saved session under "Session". Its date selects the
        // service year and month that are read back.
        ServiceSession saved = (ServiceSession) shadowOf(add).getResultIntent().getParcelableExtra("Session");
        // getMonth gives the month's summed figures, while getMonthReport(...).getDailyItems()
        // below lists the single sessions behind them.
        ServiceSession month = ServiceReportManager.getInstance(realm).getServiceYear(realm, saved.getDate()).getMonth(saved.getDate());
        assertEquals(135, month.getHours().getTime());
        assertEquals(1, month.getAddedStudies());
        List<ServiceSession> days = ServiceReportManager.getInstance(realm).getServiceYear(realm, saved.getDate()).getMonthReport(saved.getDate()).getDailyItems();
        assertEquals(1, days.size());
        assertEquals("Street work", days.get(0).getComment());
        ListView daily = ReportTabsTest.tab(report, ServiceReportDailyFragment.class).getView().findViewById(R.id.lstServiceSessions);
        // After the one session is added, the daily list's adapter is expected to hold two rows.
        assertEquals("the daily tab lists no week with the session", 2, daily.getAdapter().getCount());
        // a publisher's month shows "been in the ministry": the cross turns into a tick
        assertEquals("\u2713", ((TextView) monthView.findViewById(R.id.TotalHours)).getText().toString());
    }

    @Test
    public void editingAMonthOlderThanThreeMonthsKeepsItsComment() {
        Calendar old = Calendar.getInstance();
        // Goes back four calendar months from today, for example from June to February. That puts
        // the month outside the three-month span named by the test.
        old.add(Calendar.MONTH, -4);
        ServiceSession s = new ServiceSession();
        s.setDate(old.getTime());
        s.setHours(new Time(120));
        s.setComment("Convention");
        // Stored straight through the manager, so that the report opens with the old month already
        // present.
        ServiceReportManager.getInstance(realm).getServiceYear(realm, old.getTime()).addServiceSession(s);

        ActivityController<ServiceReportActivity> screen = Robolectric.buildActivity(ServiceReportActivity.class,
                new Intent(app, ServiceReportActivity.class)).setup();
        ServiceReportActivity report = screen.get();
        idle();
        // the daily tab lists the old month under its service year
        ListView daily = ReportTabsTest.tab(report, ServiceReportDailyFragment.class).getView().findViewById(R.id.lstServiceSessions);
        // Clicks the adapter row at position 1, the second row, which the test expects to be the
        // old month.
        daily.performItemClick(null, 1, daily.getAdapter().getItemId(1));
        Intent edit = shadowOf(report).getNextStartedActivity();
        assertNotNull("the month opened nothing", edit);
        // An "OnlyMonths" extra of true marks the edit as one for the whole month rather than for
        // a single day.
        assertTrue(edit.getBooleanExtra("OnlyMonths", false));
        screen.pause();
        Activity add = Robolectric.buildActivity(AddReportTime.class, edit).setup().get();
        // The comment field is prefilled from the stored month, so the edit must carry it through
        // unchanged.
        assertEquals("Convention", ((EditText) add.findViewById(R.id.comment)).getText().toString());
        ((EditText) add.findViewById(R.id.hours)).setText("3:00");
        // "3:00" is 180 minutes. The month then reads 180 rather than 120 + 180 = 300, so the edit
        // replaces the month's time instead of adding to it.
        add.findViewById(R.id.btnAdd).performClick();
        shadowOf(report).receiveResult(edit, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        screen.resume();
        idle();

        ServiceSession month = ServiceReportManager.getInstance(realm).getServiceYear(realm, old.getTime()).getMonth(old.getTime());
        assertEquals(180, month.getHours().getTime());
        assertEquals("Convention", month.getComment());
    }

    @Test
    public void atReportDensityZeroTheFormHidesThePlacementsField() {
        // a new user's report density is 0: hours and studies only
        Activity add = Robolectric.buildActivity(AddReportTime.class, new Intent(app, AddReportTime.class)).setup().get();
        // isShown is true only when the view and all of its ancestors are visible. A field left
        // visible inside a hidden row therefore still fails the checks below.
        assertTrue(add.findViewById(R.id.studies).isShown());
        assertFalse("a hidden row left its placements field on screen", add.findViewById(R.id.placements).isShown());
        assertFalse(add.findViewById(R.id.magazines).isShown());
        assertFalse(add.findViewById(R.id.returnvisits).isShown());
    }

    @Test
    public void goalSetOnTheMonthTabIsCutBySchoolTimeButNotBelowZero() {
        Date now = new Date();
        // The year's pioneer value is stored before the report is built, so the month tab is
        // created with it already in place.
        ServiceReportManager.getInstance(realm).getServiceYear(realm, now).setPioneer(9);
        ActivityController<ServiceReportActivity> screen = Robolectric.buildActivity(ServiceReportActivity.class,
                new Intent(app, ServiceReportActivity.class)).setup();
        ServiceReportActivity report = screen.get();
        idle();
        View monthView = ReportTabsTest.tab(report, ServiceReportMonthFragment.class).getView();

        // The goal button reuses AddReportTime as the goal form, which is why its title is checked
        // against lblGoalsOfMonth.
        monthView.findViewById(R.id.imgEditGoal).performClick();
        Intent asked = shadowOf(report).getNextStartedActivity();
        assertNotNull("the goal button opened nothing", asked);
        screen.pause();
        Activity goal = Robolectric.buildActivity(AddReportTime.class, asked).setup().get();
        assertEquals(report.getString(R.string.lblGoalsOfMonth), goal.getTitle().toString());
        ((EditText) goal.findViewById(R.id.hours)).setText("50");
        goal.findViewById(R.id.btnAdd).performClick();
        shadowOf(report).receiveResult(asked, shadowOf(goal).getResultCode(), shadowOf(goal).getResultIntent());
        screen.resume();
        idle();
        assertEquals(50 * 60, ServiceReportManager.getInstance(realm).getServiceYear(realm, now).getMonthGoal(now, false).getHours().getTime());
        assertEquals("50", ((TextView) monthView.findViewById(R.id.valueGoal)).getText().toString());

        // school time from the report's "deduct time" entry
        shadowOf(report).clickMenuItem(ID_DEDUCT_TIME);
        Intent deduct = shadowOf(report).getNextStartedActivity();
        assertNotNull("deduct time opened nothing", deduct);
        assertEquals(DeductTimeDlg.class.getName(), deduct.getComponent().getClassName());
        DeductTimeDlg dlg = Robolectric.buildActivity(DeductTimeDlg.class, deduct).setup().get();
        // 30 hours of school comes off the 50-hour goal, leaving 20 hours, or 1200 minutes.
        deductSchool(dlg, "30");
        assertEquals(20 * 60, ServiceReportManager.getInstance(realm).getServiceYear(realm, now).getMonthGoal(now, false).getHours().getTime());
        // A second 30 hours would give 20 − 30 = −10 hours. The goal stops at 0 instead.
        deductSchool(dlg, "30");
        assertEquals(0, ServiceReportManager.getInstance(realm).getServiceYear(realm, now).getMonthGoal(now, false).getHours().getTime());

        List<SchoolInfoItem> schools = ServiceReportManager.getInstance(realm).getServiceYear(realm, now).getMonthReport(now).getSchoolInfoItem();
        // Both school entries are kept even though the second could only take 20 hours off the
        // goal. Their hours field holds 30, counted in hours rather than minutes.
        assertEquals(2, schools.size());
        assertEquals(report.getString(R.string.strPioneerSchool), schools.get(0).realmGet$msName());
        assertEquals(30, schools.get(0).realmGet$miHours());
        assertEquals(2, ((ListView) dlg.findViewById(R.id.listSchools)).getAdapter().getCount());
    }

    /** Adds school time of these hours in AddSchoolDlg and answers Yes to taking it off the goal. */
    private static void deductSchool(DeductTimeDlg dlg, String hours) {
        // The button shows AddSchoolDlg as a fragment. The idle lets its transaction commit before
        // findFragmentByTag looks it up.
        dlg.findViewById(R.id.buttonDeductTime).performClick();
        idle();
        DialogFragment school = (DialogFragment) dlg.getSupportFragmentManager().findFragmentByTag("fragment_deduct_time");
        assertNotNull("no AddSchoolDlg", school);
        ((EditText) school.getView().findViewById(R.id.editHours)).setText(hours);
        school.getView().findViewById(R.id.btnAdd).performClick();
        idle();
        // Adding school time raises a question dialog. The latest dialog is taken to be that
        // AlertDialog and is checked by its message.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(dlg.getString(R.string.removeHoursFromGoal), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // The positive answer is what takes the hours off the goal. Without this click the goal
        // would stay unchanged.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void typedTimesAreReadAsHoursAndMinutesOrAsDecimalHours() {
        // hh:mm input (the default): a single minute digit counts as tens, no separator means whole hours
        assertEquals(90, Time.stringToTime("1.3", true).getTime());
        // In hh:mm mode, digits after the separator are minutes as written, so "1.30" is 60 + 30 =
        // 90 and "1.05" is 65.
        assertEquals(90, Time.stringToTime("1.30", true).getTime());
        assertEquals(65, Time.stringToTime("1.05", true).getTime());
        assertEquals(120, Time.stringToTime("2", true).getTime());
        // With nothing before the separator the hours are 0, and the single digit 3 counts as
        // tens, giving 30 minutes.
        assertEquals(30, Time.stringToTime(".3", true).getTime());
        // Empty and non-numeric input both give 0 minutes rather than throwing.
        assertEquals(0, Time.stringToTime("", true).getTime());
        assertEquals(0, Time.stringToTime("abc", true).getTime());
        // decimal input, with a decimal comma too
        assertEquals(90, Time.stringToTime("1.5", false).getTime());
        // In decimal mode the fraction is of an hour, and a comma works as the separator: 1.25 ×
        // 60 = 75 minutes.
        assertEquals(75, Time.stringToTime("1,25", false).getTime());
        // shown back
        assertEquals("1:30", Time.timeToString(new Time(90), true, true));
        // With false as the second argument, the time is written with a dot instead of a colon.
        // With false as the third argument, it is written as decimal hours: 90 minutes becomes
        // "1.50".
        assertEquals("1.30", Time.timeToString(new Time(90), false, true));
        assertEquals("1.50", Time.timeToString(new Time(90), true, false));
        // A whole number of hours is printed without a minutes part.
        assertEquals("2", Time.timeToString(new Time(120), true, true));
        // a timer's fraction of an hour rounds to the nearest minute
        assertEquals(120, new Time(1.9999).getTime());
        // Float division gives 5,400,000 / 3,600,000 = 1.5 hours, or 90 minutes.
        assertEquals(90, new Time(5400000 / 3600000f).getTime());
    }

    private static Date day(int year, int month, int day) {
        // The time is fixed at 10:00 so that each date sits well inside its calendar day.
        Calendar cal = new GregorianCalendar(year, month, day, 10, 0);
        return cal.getTime();
    }

    /**
     * Builds an unsaved session. Callers store it through the service year of its date.
     */
    private static ServiceSession session(Date date, int minutes, int studies) {
        ServiceSession s = new ServiceSession();
        s.setDate(date);
        s.setHours(new Time(minutes));
        s.setAddedStudies(studies);
        return s;
    }

    @Test
    public void sessionsGoToTheirServiceYearAndMonthAndAddUp() {
        ServiceReportManager manager = ServiceReportManager.getInstance(realm);
        // These dates straddle the August/September boundary, and January falls later in the same
        // service year as September.
        Date lastOfAugust = day(2024, Calendar.AUGUST, 31);
        Date firstOfSeptember = day(2024, Calendar.SEPTEMBER, 1);
        Date midSeptember = day(2024, Calendar.SEPTEMBER, 15);
        Date january = day(2025, Calendar.JANUARY, 10);
        ServiceSession late = session(midSeptember, 45, 0);
        for (ServiceSession s : new ServiceSession[] {session(lastOfAugust, 60, 1), session(firstOfSeptember, 120, 1), late, session(january, 30, 0)}) {
            // Each session is stored in the service year that its own date selects.
            manager.getServiceYear(realm, s.getDate()).addServiceSession(s);
        }

        // A service year runs from September to August and is numbered by the calendar year it
        // ends in. So 31 August 2024 is in 2024, while 1 September 2024 opens 2025.
        assertEquals(2024, manager.getServiceYear(realm, lastOfAugust).getYear());
        assertEquals(2025, manager.getServiceYear(realm, firstOfSeptember).getYear());
        // Service months count from September as 1 through to August as 12.
        assertEquals(12, ServiceReportManager.date2ServiceMonth(lastOfAugust));
        assertEquals(1, ServiceReportManager.date2ServiceMonth(firstOfSeptember));
        // The second argument is the calendar month. September (9) of service year 2025 falls in
        // 2024, and January (1) falls in 2025.
        assertEquals(2024, ServiceReportManager.serviceYear2Year(2025, 9));
        assertEquals(2025, ServiceReportManager.serviceYear2Year(2025, 1));

        YearReport year = manager.getServiceYear(realm, 2025);
        // September holds 120 + 45 = 165 minutes. Only the 1 September session added a study.
        assertEquals(165, year.getMonth(firstOfSeptember).getHours().getTime());
        assertEquals(1, year.getMonth(firstOfSeptember).getAddedStudies());
        assertEquals(30, year.getMonth(january).getHours().getTime());
        // The 2025 year totals 165 + 30 = 195 minutes. The 60-minute session on 31 August counts
        // only in 2024.
        assertEquals(195, year.getServiceYearReport().getHours().getTime());
        assertEquals(60, manager.getServiceYear(realm, 2024).getServiceYearReport().getHours().getTime());

        // Removing the 45-minute session brings September back to 120 minutes.
        year.getMonthReport(midSeptember).removeServiceSession(late);
        assertEquals(120, year.getMonth(midSeptember).getHours().getTime());

        // a publisher's day marked as in the ministry (no hours) and a day with a study only:
        // taking the study day out keeps the month marked
        Date october = day(2024, Calendar.OCTOBER, 3);
        ServiceSession shared = session(october, 0, 0);
        // This is a session with 0 minutes that carries only the ministry mark.
        shared.setDoneMinistry(true);
        ServiceSession study = session(day(2024, Calendar.OCTOBER, 8), 0, 1);
        year.addServiceSession(shared);
        year.addServiceSession(study);
        // Removing the study-only day must not clear the mark set by the other October session.
        year.getMonthReport(october).removeServiceSession(study);
        assertTrue(year.getMonth(october).hasDoneMinistry());
    }
}
