/*
 * Drives the planner screen through real touch events and dialogs and checks the stored plans
 * through MinistryPlannerManager on a Realm opened in setUp. Helpers turn a date into a point
 * inside the calendar's month grid, send taps and long presses there, and press bar actions by
 * their content description. plan and planned write and read a day's hours directly. The screen
 * updates its totals after a delay, so TestDevice.await waits for the expected text before the
 * assertions. Two tests call the manager without the screen to check replacement, removal,
 * service-year filtering and the report sync.
 */
package com.caldanix.fieldservice;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.caldanix.fieldservice.activities.MinistryScheduleActivity;
import com.caldanix.fieldservice.internal.report.MinistryPlannerItem;
import com.caldanix.fieldservice.internal.report.MinistryPlannerManager;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.internal.report.Time;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.squareup.timessquare.CalendarPickerView;

import net.simonvt.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import io.realm.Realm;

import static com.caldanix.fieldservice.TestDevice.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The planner tab (MinistryScheduleActivity): planning a day, copying and clearing ranges,
 * the monthly goal, the service-year drop-down and the sync with the report.
 */
@RunWith(RobolectricTestRunner.class)
public class MinistryPlannerTest {

    /**
     * Shared by the helpers and the test method; opened in setUp after TestDevice.fresh().
     */
    private Realm realm;

    @Before
    public void setUp() {
        TestDevice.fresh();
        realm = RealmHelper.getRealmInstance(RuntimeEnvironment.getApplication());
    }

    /** The month grid of the calendar that shows this date's month. */
    private static View monthView(CalendarPickerView calendar, Date date) {
        // Month grids are matched by content description, which holds the stand-alone month name
        // and four-digit year; only months currently laid out as children of the calendar can
        // match.
        String title = new SimpleDateFormat("LLLL yyyy").format(date);
        for (int i = 0; i < calendar.getChildCount(); i++) {
            if (title.contentEquals(calendar.getChildAt(i).getContentDescription())) return calendar.getChildAt(i);
        }
        throw new AssertionError("month not shown: " + title);
    }

    /** Where the day sits in its month grid (title 40dp, weekday row 22dp, week rows 52dp). */
    private static float[] dayPoint(CalendarPickerView calendar, View month, Date date, int firstDayOfWeek) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // Column of the 1st in a week that starts on firstDayOfWeek: a month starting on Wednesday
        // (4) with Monday (2) first gives (4-2+7)%7 = 2.
        int firstColumn = (cal.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7;
        cal.setTime(date);
        // Cell index counted from the grid's first cell: the 10th in that month is 2+9 = 11, which
        // is week row 1, column 4.
        int index = firstColumn + cal.get(Calendar.DAY_OF_MONTH) - 1;
        float dp = month.getResources().getDisplayMetrics().density;
        // Centre of the cell: column 4 gives x = 4.5/7 of the width, and row 1 gives y = 62dp +
        // 1.5*52dp = 140dp, below the title and weekday row.
        float x = (index % 7 + 0.5f) * month.getWidth() / 7f;
        float y = (40 + 22) * dp + (index / 7 + 0.5f) * 52 * dp;
        return new float[]{x, y};
    }

    private static void tap(View view, float[] p) {
        // A down and an up at the same point, 50 ms apart, read as a click; idle() then runs what
        // the click posted, such as opening the time picker.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
        idle();
    }

    @Test
    public void tappingADayPlansHoursAndTotalsFollow() {
        MinistryScheduleActivity activity = start();
        CalendarPickerView calendar = activity.findViewById(R.id.calendar_view);
        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_MONTH, 10);
        View month = monthView(calendar, day.getTime());
        // Monday is taken as the first column here and in every other dayPoint call.
        tap(month, dayPoint(calendar, month, day.getTime(), Calendar.MONDAY));

        // Tapping a day opens an AlertDialog with a TimePicker; 2 hours 30 minutes are stored as
        // 2.5 hours.
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker timePicker = findView(picker.getWindow().getDecorView(), TimePicker.class);
        timePicker.setCurrentHour(2);
        timePicker.setCurrentMinute(30);
        // The comment field follows the time picker.
        android.view.ViewGroup content = (android.view.ViewGroup) timePicker.getParent();
        ((EditText) content.getChildAt(content.indexOfChild(timePicker) + 1)).setText("Cart witnessing");
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The planner files each day under the service year computed from its date, so the lookup
        // must use the same number.
        int serviceYear = ServiceReportManager.date2ServiceYearInt(day.getTime());
        MinistryPlannerItem item = MinistryPlannerManager.getInstance(realm).getTime(serviceYear, day.getTime());
        assertEquals(2.5f, item.getTime(), 0.001f);
        assertEquals("Cart witnessing", item.getComment());
        TextView year = activity.findViewById(R.id.textYearTotalTime);
        TextView monthTotal = activity.findViewById(R.id.textMonthTotalTime);
        // Totals are refreshed after the save; await waits for them, and the asserts below report
        // the actual text if it never came.
        TestDevice.await(() -> year.getText().toString().equals("2:30h") && monthTotal.getText().toString().equals("2:30h"));
        assertEquals("2:30h", year.getText().toString());
        assertEquals("2:30h", monthTotal.getText().toString());
    }

    private static <T extends View> T findView(View root, Class<T> cls) {
        // Depth-first search that returns the first view of the class, starting with the root
        // itself; null when none is found.
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findView(group.getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    private MinistryScheduleActivity start() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("checkFirstDayOfWeek", false).commit();
        MinistryScheduleActivity activity = Robolectric.buildActivity(MinistryScheduleActivity.class).setup().get();
        idle();
        return activity;
    }

    private void plan(Date date, double hours) {
        // planTime returns the manager, so sort for the same service year is chained inside the
        // same write.
        RealmHelper.write(() -> MinistryPlannerManager.getInstance(realm)
                .planTime(ServiceReportManager.date2ServiceYearInt(date), date, hours, "").sort(ServiceReportManager.date2ServiceYearInt(date)));
    }

    private float planned(Date date) {
        // Hours planned for that day; a day without a plan reads 0, which the clearing and sync
        // checks rely on.
        return MinistryPlannerManager.getInstance(realm).getTime(ServiceReportManager.date2ServiceYearInt(date), date).getTime();
    }

    private static void longPress(View view, float[] p) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        // Advancing the main looper by a second while the finger is down makes the press last long
        // enough to count as a long press before the up event.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p[0], p[1], 0));
        idle();
    }

    /** Clicks the action of the copy/clear bar with this title. */
    private static void clickAction(MinistryScheduleActivity activity, int title) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // Actions of the copy/clear bar are matched by content description rather than by id; the
        // first match is clicked.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(title), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertFalse("no action " + activity.getString(title), found.isEmpty());
        found.get(0).performClick();
        idle();
    }

    @Test
    public void copyingTwoDaysFillsTheMonthAndClearEmptiesDays() {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_MONTH, 1);
        Date first = day.getTime();
        day.set(Calendar.DAY_OF_MONTH, 2);
        Date second = day.getTime();
        // Day 1 gets 2 hours and day 2 gets 1 hour before the screen opens, so the calendar shows
        // them from the start.
        plan(first, 2);
        plan(second, 1);
        MinistryScheduleActivity activity = start();
        CalendarPickerView calendar = activity.findViewById(R.id.calendar_view);
        View month = monthView(calendar, first);

        // Long press the 1st, tap the 2nd: both are selected; Copy, "to the end of the month".
        longPress(month, dayPoint(calendar, month, first, Calendar.MONDAY));
        tap(month, dayPoint(calendar, month, second, Calendar.MONDAY));
        // The long press starts a selection and the tap adds the 2nd, giving two selected days.
        assertEquals(2, calendar.getSelectionSize());
        clickAction(activity, R.string.actionCopy);
        androidx.appcompat.app.AlertDialog copy = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) copy.findViewById(R.id.rdFillMonth)).setChecked(true);
        copy.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        int days = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        day.set(Calendar.DAY_OF_MONTH, days);
        Date last = day.getTime();
        // A plan on the month's last day is taken as the sign that the copy has reached the end.
        TestDevice.await(() -> planned(last) > 0);
        for (int d = 3; d <= days; d++) {
            day.set(Calendar.DAY_OF_MONTH, d);
            assertEquals("day " + d, d % 2 == 1 ? 2f : 1f, planned(day.getTime()), 0.001f);
        }

        // Select the 3rd and 4th again and clear them.
        day.set(Calendar.DAY_OF_MONTH, 3);
        Date third = day.getTime();
        day.set(Calendar.DAY_OF_MONTH, 4);
        Date fourth = day.getTime();
        month = monthView(calendar, first);
        longPress(month, dayPoint(calendar, month, third, Calendar.MONDAY));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        tap(month, dayPoint(calendar, month, fourth, Calendar.MONDAY));
        clickAction(activity, R.string.btnClear);
        // Clearing zeroes only the two selected days; day 1 keeps its 2 hours.
        TestDevice.await(() -> planned(third) == 0 && planned(fourth) == 0);
        assertEquals(0f, planned(third), 0.001f);
        assertEquals(0f, planned(fourth), 0.001f);
        assertEquals(2f, planned(first), 0.001f);
    }

    @Test
    public void monthGoalIsSavedAndShownWithPlannedTotal() {
        MinistryScheduleActivity activity = start();
        // Menu item id 2 opens the goal dialog with a text field; a negative value is refused with
        // a toast and the dialog stays open.
        shadowOf(activity).clickMenuItem(2);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.inputText);

        input.setText("-3");
        dialog.findViewById(R.id.btnOK).performClick();
        assertEquals(activity.getString(R.string.errGreaterThanZero), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        input.setText("20");
        dialog.findViewById(R.id.btnOK).performClick();
        Date now = new Date();
        // The goal is stored as a Time in minutes: 20 hours are 20*60 = 1200.
        assertEquals(20 * 60, ServiceReportManager.getInstance(realm).getServiceYear(realm, now).getMonthGoal(now, false).getHours().getTime());
        TextView monthTotal = activity.findViewById(R.id.textMonthTotalTime);
        // The month total reads planned hours over the goal, 0 planned here, giving "0/20h".
        TestDevice.await(() -> monthTotal.getText().toString().equals("0/20h"));
        assertEquals("0/20h", monthTotal.getText().toString());
    }

    private static Date daysAgo(int days) {
        Calendar cal = Calendar.getInstance();
        // Negative counts go forward in time, so daysAgo(-1) is tomorrow.
        cal.add(Calendar.DAY_OF_YEAR, -days);
        return cal.getTime();
    }

    @Test
    public void syncWithReportReplacesPastPlansWithReportedHours() {
        Date reported = daysAgo(3), plannedOnly = daysAgo(2), tomorrow = daysAgo(-1);
        plan(reported, 3);
        plan(plannedOnly, 2);
        plan(tomorrow, 4);
        ServiceSession session = new ServiceSession();
        session.setDate(reported);
        // 60 minutes of hours plus 30 set through setRbcHours add up to 90 minutes, which the sync
        // writes as 1.5 planned hours.
        session.setHours(new Time(60));
        session.setRbcHours(new Time(30));
        ServiceReportManager.getInstance(realm).getServiceYear(realm, reported).addServiceSession(session);

        MinistryScheduleActivity activity = start();
        CheckBox sync = activity.findViewById(R.id.checkSyncReport);
        // Checking the box asks for confirmation; after OK the sync sets the syncReport preference
        // and rewrites past days.
        sync.performClick();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.await(() -> planned(plannedOnly) == 0);

        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("syncReport", false));
        // The reported day takes the reported 1.5 hours instead of the planned 3, a past day
        // without a report drops to 0, and tomorrow's 4 hours stay.
        assertEquals(1.5f, planned(reported), 0.001f);
        assertEquals(0f, planned(plannedOnly), 0.001f);
        assertEquals(4f, planned(tomorrow), 0.001f);
    }

    /** A reported day in the service year before yesterday's keeps the comment planned for it. */
    @Test
    public void syncKeepsThePlannedCommentOfADayInThePreviousServiceYear() {
        int serviceYear = ServiceReportManager.date2ServiceYearInt(daysAgo(1));
        Calendar cal = Calendar.getInstance();
        cal.set(serviceYear - 1, Calendar.AUGUST, 31);
        Date reported = cal.getTime();
        MinistryPlannerManager manager = MinistryPlannerManager.getInstance(realm);
        // The plan is filed under serviceYear-1, and the sync below runs directly on the manager
        // with a one-hour session for that date.
        RealmHelper.write(() -> manager.planTime(serviceYear - 1, reported, 2, "Cart witnessing"));
        ServiceSession session = new ServiceSession();
        session.setDate(reported);
        session.setHours(new Time(60));

        manager.updateFromRealMinistry2(java.util.Collections.singletonList(session));

        // The hours become the reported 1 while the planned comment stays.
        assertEquals(1f, manager.getTime(serviceYear - 1, reported).getTime(), 0.001f);
        assertEquals("Cart witnessing", manager.getTime(serviceYear - 1, reported).getComment());
    }

    @Test
    public void plannerKeepsOneEntryPerDayAndTotalsOnlyItsServiceYear() {
        int serviceYear = ServiceReportManager.date2ServiceYearInt(new Date());
        Calendar cal = Calendar.getInstance();
        // The test counts October of calendar year serviceYear-1 as part of serviceYear and
        // September 2 of serviceYear as outside it.
        cal.set(serviceYear - 1, Calendar.OCTOBER, 5);
        Date oct5 = cal.getTime();
        cal.set(serviceYear - 1, Calendar.OCTOBER, 6);
        Date oct6 = cal.getTime();
        cal.set(serviceYear, Calendar.SEPTEMBER, 2);
        Date nextYearsDay = cal.getTime();
        MinistryPlannerManager manager = MinistryPlannerManager.getInstance(realm);

        // Planning a day again replaces it; zero removes it.
        RealmHelper.write(() -> manager.planTime(serviceYear, oct6, 2, "").planTime(serviceYear, oct5, 1, "a"));
        // Planning oct5 again with 1.5 and "b" overwrites both the hours and the comment written
        // on the line above.
        RealmHelper.write(() -> manager.planTime(serviceYear, oct5, 1.5, "b").planTime(serviceYear, oct6, 0, ""));
        assertEquals(1.5f, manager.getTime(serviceYear, oct5).getTime(), 0.001f);
        assertEquals("b", manager.getTime(serviceYear, oct5).getComment());
        assertEquals(0f, manager.getTime(serviceYear, oct6).getTime(), 0.001f);

        // A day filed under the wrong service year is not counted there, and is dropped.
        RealmHelper.write(() -> manager.planTime(serviceYear, nextYearsDay, 4, ""));
        // Only oct5's 1.5 hours count: oct6 was removed and the September day does not belong to
        // serviceYear.
        assertEquals(1.5f, manager.getYearTotal(serviceYear), 0.001f);
        assertEquals(0f, manager.getTime(serviceYear, nextYearsDay).getTime(), 0.001f);
    }

    @Test
    public void nextServiceYearFromDropDownShowsItsPlans() {
        int serviceYear = ServiceReportManager.date2ServiceYearInt(new Date());
        Calendar cal = Calendar.getInstance();
        // By the same rule October 10 of serviceYear lies in the following service year, so it
        // shows only when that year is chosen.
        cal.set(serviceYear, Calendar.OCTOBER, 10);
        plan(cal.getTime(), 3);
        MinistryScheduleActivity activity = start();

        android.widget.Spinner spinner = activity.findViewById(R.id.toolbar_spinner);
        // Position 2 of the drop-down is the entry the test expects to show the next service year;
        // its total is the 3 hours planned above.
        spinner.setSelection(2);
        TextView year = activity.findViewById(R.id.textYearTotalTime);
        TestDevice.await(() -> year.getText().toString().equals("3h"));
        assertEquals("3h", year.getText().toString());
        CalendarPickerView calendar = activity.findViewById(R.id.calendar_view);
        // After the calendar is moved to row 1, monthView fails unless October's grid is among its
        // children.
        calendar.setSelection(1);
        idle();
        monthView(calendar, cal.getTime());
    }
}
