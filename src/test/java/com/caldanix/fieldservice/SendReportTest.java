/*
 * Robolectric tests store service sessions dated last month through ServiceReportManager and send
 * that month's report. Some start StartPauseNotificationActivity with only a notification action
 * string. Others open ServiceReportActivity, step back one month and pick a share entry from its
 * menu and popup. The tests check the started SMS, mail, chooser or view intent, that the month is
 * marked sent, and how the leftover-minutes dialog splits the time. MonthReport.transferMinutes is
 * also called directly, and clickPopupItem is shared with the chart tests.
 */
package com.caldanix.fieldservice;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;

import com.caldanix.fieldservice.activities.StartPauseNotificationActivity;
import com.caldanix.fieldservice.activities.servicereport.ServiceReportActivity;
import com.caldanix.fieldservice.internal.report.MonthReport;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.internal.report.Time;
import com.caldanix.fieldservice.realm.RealmHelper;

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
import java.util.List;

import io.realm.Realm;

import static com.caldanix.fieldservice.TestDevice.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sending the month report from the report screen's share menu and from the reminder
 * notification's actions (StartPauseNotificationActivity), and moving the leftover minutes.
 */
@RunWith(RobolectricTestRunner.class)
public class SendReportTest {

    /**
     * Assigned in setUp; JUnit builds a new test instance for every test, so each test gets its
     * own reference, used by every helper and assertion in that test.
     */
    private Realm realm;

    @Before
    public void setUp() {
        TestDevice.fresh();
        realm = RealmHelper.getRealmInstance(RuntimeEnvironment.getApplication());
    }

    /** A date in last month, as the notification's sendReport computes it. */
    private static Date lastMonth() {
        // Calendar.add keeps the time of day and clamps the day, so March 31 gives the last day of
        // February; the result always lies in the previous month.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        return cal.getTime();
    }

    /**
     * Adds one session with the given minutes and added studies; the date decides which service
     * year record receives it.
     */
    private void addSession(Date date, int minutes, int studies) {
        ServiceSession s = new ServiceSession();
        s.setDate(date);
        s.setHours(new Time(minutes));
        s.setAddedStudies(studies);
        ServiceReportManager.getInstance(realm).getServiceYear(realm, date).addServiceSession(s);
    }

    @Test
    public void notificationSmsActionSendsLastMonthAndTransfersMinutes() {
        Date date = lastMonth();
        // 645 minutes is 10 whole hours plus 45 leftover minutes; the leftover is what the dialog
        // later offers to move.
        addSession(date, 10 * 60 + 45, 2);
        // Written before the activity starts because the SMS action reads the recipient from the
        // reportNumber preference, as the smsto: data checked below shows.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("reportNumber", "+4912345").commit();

        StartPauseNotificationActivity activity = startFromNotification("NotificationSMSReport");

        // Starting the SMS app is only recorded; its data is smsto: followed by the encoded number
        // from the preference.
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + Uri.encode("+4912345"), sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        // The body begins with last month's full standalone month name and year plus a newline,
        // and contains the studies label followed by 2.
        assertTrue(body, body.startsWith(new SimpleDateFormat("LLLL yyyy").format(date) + "\n"));
        assertTrue(body, body.contains(activity.getString(R.string.strStudiesBig) + ": 2"));
        assertTrue(ServiceReportManager.getInstance(realm).getServiceYear(realm, date).getMonthReport(date).hasBeenSent());

        // The 45 leftover minutes are offered for transfer to the first day of this month.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming moves the 45 minutes: last month keeps 600, and the current month, read
        // through today's service year, gains 45.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(10 * 60, ServiceReportManager.getInstance(realm).getServiceYear(realm, date).getMonth(date).getHours().getTime());
        Date now = new Date();
        assertEquals(45, ServiceReportManager.getInstance(realm).getServiceYear(realm, now).getMonth(now).getHours().getTime());
        // The activity finishes itself once the dialog is answered.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reportScreenShareMenuSharesShownMonth() {
        Date date = lastMonth();
        addSession(date, 10 * 60 + 45, 2);
        ServiceReportActivity activity = Robolectric.buildActivity(ServiceReportActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ServiceReportActivity.class)).setup().get();
        idle();
        // Stepping back once with strPrevMonth is expected to show last month, where the session
        // lies.
        activity.findViewById(R.id.strPrevMonth).performClick();
        idle();

        // The menu item with id 18 is expected to show a popup, from which the item with id 16
        // starts the share.
        shadowOf(activity).clickMenuItem(18);
        idle();
        clickPopupItem(16);

        // The share is started for a result and wrapped in a chooser; the text itself sits in the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(new SimpleDateFormat("LLLL yyyy").format(date) + "\n"));
        assertTrue(text, text.contains(activity.getString(R.string.strStudiesBig) + ": 2"));

        // Back from the share: the month is marked sent and the 45 minutes can be transferred.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        idle();
        assertTrue(ServiceReportManager.getInstance(realm).getServiceYear(realm, date).getMonthReport(date).hasBeenSent());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button leaves 600 minutes in last month, the same split as the notification
        // path gives.
        assertEquals(10 * 60, ServiceReportManager.getInstance(realm).getServiceYear(realm, date).getMonth(date).getHours().getTime());
    }

    /** Clicks the item with this id in the popup menu the screen shows. */
    static void clickPopupItem(int id) {
        // Reads the latest PopupWindow Robolectric recorded; its content view is expected to be a
        // ListView of MenuItem rows.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
                // performItemClick with a null view still calls the list's click listener with the
                // position and row id; idle runs whatever the click posts.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        // Fails the test when no row carries the id, instead of returning without clicking
        // anything.
        fail("no popup item " + id);
    }

    /**
     * Builds the activity from just an action string, as the notification does. setup() runs
     * create through resume, so the action is handled then, and idle finishes posted work before
     * the caller inspects the result.
     */
    private StartPauseNotificationActivity startFromNotification(String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartPauseNotificationActivity.class)
                .setAction(action);
        StartPauseNotificationActivity activity = Robolectric.buildActivity(StartPauseNotificationActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void notificationHourglassActionOpensHourglassWithMonthFigures() {
        Date date = lastMonth();
        ServiceSession s = new ServiceSession();
        s.setDate(date);
        s.setHours(new Time(10 * 60 + 45));
        // Besides the 645 service minutes, 300 RBC minutes, 3 magazines and 4 return visits are
        // stored, so each figure in the intent can be checked.
        s.setRbcHours(new Time(5 * 60));
        s.setMagazines(3);
        s.setRetVisits(4);
        s.setAddedStudies(2);
        ServiceReportManager.getInstance(realm).getServiceYear(realm, date).addServiceSession(s);

        StartPauseNotificationActivity activity = startFromNotification("NotificationHourglassReport");

        Intent hourglass = shadowOf(activity).getNextStartedActivity();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Every figure travels as a string: the 1-based month (Calendar.MONTH plus one), total
        // minutes 645, magazines as placements, and the 300 RBC minutes as 5 whole hours followed
        // by the RBC label in remarks.
        assertEquals(Intent.ACTION_VIEW, hourglass.getAction());
        assertEquals("hourglassfsreports", hourglass.getData().getScheme());
        assertEquals(String.valueOf(cal.get(Calendar.YEAR)), hourglass.getStringExtra("year"));
        assertEquals(String.valueOf(cal.get(Calendar.MONTH) + 1), hourglass.getStringExtra("month"));
        assertEquals("645", hourglass.getStringExtra("minutes"));
        assertEquals("3", hourglass.getStringExtra("placements"));
        assertEquals("4", hourglass.getStringExtra("returnvisits"));
        assertEquals("2", hourglass.getStringExtra("studies"));
        assertEquals("5 " + activity.getString(R.string.strRBCHours), hourglass.getStringExtra("remarks"));
        // Handing the report over this way also marks the month as sent.
        assertTrue(ServiceReportManager.getInstance(realm).getServiceYear(realm, date).getMonthReport(date).hasBeenSent());
    }

    /** Hourglass is not installed: the notification's Hourglass action sends nothing, and the invisible screen closes. */
    @Test
    public void notificationHourglassActionWithoutHourglassCloses() {
        addSession(lastMonth(), 10 * 60, 1);
        // With checkActivities(true) Robolectric throws ActivityNotFoundException for an intent no
        // registered activity handles, so the target app counts as absent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        StartPauseNotificationActivity activity = startFromNotification("NotificationHourglassReport");

        // Nothing is recorded as started, yet the activity still finishes.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationPublisherActionSendsToNwPublisher() {
        Date date = lastMonth();
        ServiceSession s = new ServiceSession();
        s.setDate(date);
        s.setHours(new Time(10 * 60 + 45));
        s.setRbcHours(new Time(5 * 60));
        s.setAddedStudies(2);
        ServiceReportManager.getInstance(realm).getServiceYear(realm, date).addServiceSession(s);
        // NW Publisher is installed and takes shared text.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // addDataType throws only for a malformed MIME type; turning that into an
            // AssertionError spares the test a throws clause.
            throw new AssertionError(e);
        }
        ComponentName nwp = new ComponentName("com.jwscheduler.jws", "com.jwscheduler.jws.Import");
        // The component is registered first and then given the ACTION_SEND text/plain filter, so
        // the share intent resolves to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(nwp);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(nwp, filter);

        StartPauseNotificationActivity activity = startFromNotification("NotificationJWSPublisherReport");

        // The chooser wraps a send intent bound to that package. Its colon-separated text gives 10
        // whole hours from the 645 minutes, 2 studies and 5 credit hours from the 300 RBC minutes.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.jwscheduler.jws", send.getPackage());
        assertEquals("sharedInMinistry=true:hours=10:bibleStudies=2:credit=5:remarks=RBC+hours+5",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void transferMinutesTakesLeftoverFromLatestDaysFirst() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.MONTH, -1);
        day.set(Calendar.DAY_OF_MONTH, 1);
        // Sessions on the 1st, 2nd and 3rd of last month hold 60, 25 and 20 minutes, 105 in all.
        addSession(day.getTime(), 60, 0);
        day.set(Calendar.DAY_OF_MONTH, 2);
        addSession(day.getTime(), 25, 0);
        day.set(Calendar.DAY_OF_MONTH, 3);
        addSession(day.getTime(), 20, 0);
        MonthReport month = ServiceReportManager.getInstance(realm).getServiceYear(realm, day.getTime()).getMonthReport(day.getTime());

        // 1:45 in the month: the 45 minutes come off the 3rd (20) and the 2nd (25), which get the note.
        month.transferMinutes("moved", false);
        // The assertions expect the daily list to hold the latest day first. Index 0 is the 3rd
        // (20 to 0, with the note), index 1 the 2nd (25 to 0) and index 2 the untouched 60 minutes
        // of the 1st.
        List<ServiceSession> daily = month.getDailyItems();
        assertEquals(0, daily.get(0).getHours().getTime());
        assertEquals("moved", daily.get(0).getComment());
        assertEquals(0, daily.get(1).getHours().getTime());
        assertEquals(60, daily.get(2).getHours().getTime());
        assertEquals(60, month.getMonthReport().getHours().getTime());

        // Reporting in quarters moves only what is past the last quarter: 1:50 keeps 1:45.
        day.add(Calendar.MONTH, -1);
        // This lands in the month before last; 110 minutes is seven quarters (105) plus 5, so with
        // quarters on only 5 minutes move and 105 remain.
        addSession(day.getTime(), 110, 0);
        MonthReport earlier = ServiceReportManager.getInstance(realm).getServiceYear(realm, day.getTime()).getMonthReport(day.getTime());
        earlier.transferMinutes("moved", true);
        assertEquals(105, earlier.getMonthReport().getHours().getTime());
    }

    @Test
    public void notificationMailActionMailsReportAndFinishesWithoutLeftover() {
        Date date = lastMonth();
        // 600 minutes is exactly 10 hours, so nothing is left over to transfer.
        addSession(date, 10 * 60, 1);
        // The mail action reads the subject prefix and the recipient from these two preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("reportPrefix", "Report").putString("reportAddr", "secretary@example.org").commit();

        StartPauseNotificationActivity activity = startFromNotification("NotificationEmailReport");

        // The mail intent sits inside a chooser; its subject is the prefix, a space and the month,
        // and its text starts like the SMS body.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String month = new SimpleDateFormat("LLLL yyyy").format(date);
        assertEquals("Report " + month, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[]{"secretary@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(month + "\n"));
        // Whole hours leave nothing to transfer: no question, the activity just closes.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reportScreenOffersHourglassWhenInstalled() {
        Date date = lastMonth();
        ServiceSession s = new ServiceSession();
        s.setDate(date);
        // Stores 500 service minutes and 90 RBC minutes; the popup entry is only expected to work
        // because the package below is registered as installed.
        s.setHours(new Time(8 * 60 + 20));
        s.setRbcHours(new Time(90));
        s.setAddedStudies(2);
        ServiceReportManager.getInstance(realm).getServiceYear(realm, date).addServiceSession(s);
        PackageInfo hourglass = new PackageInfo();
        hourglass.packageName = "com.hourglass_app.hourglasstime";
        // Installing a package under that name with the shadow package manager lets the screen
        // find it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(hourglass);

        ServiceReportActivity activity = Robolectric.buildActivity(ServiceReportActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ServiceReportActivity.class)).setup().get();
        idle();
        activity.findViewById(R.id.strPrevMonth).performClick();
        idle();
        // Same menu and popup path as the share test, but the item with id 21 is expected to start
        // the other app for a result.
        shadowOf(activity).clickMenuItem(18);
        idle();
        clickPopupItem(21);

        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The minutes figure is 8 × 60 + 20 = 500, and the 90 RBC minutes appear in remarks as
        // hours and minutes, 1:30.
        assertEquals("hourglassfsreports://app.hourglass-app.com", intent.getDataString());
        assertEquals(String.valueOf(cal.get(Calendar.MONTH) + 1), intent.getStringExtra("month"));
        assertEquals("500", intent.getStringExtra("minutes"));
        assertEquals("2", intent.getStringExtra("studies"));
        assertEquals("LDC time: 1:30", intent.getStringExtra("remarks"));
    }
}
