/*
 * Checks the report-reminder, planned-hours and visits-today notifications using Robolectric's
 * shadow alarm and notification managers. One test sends a boot broadcast to arm the alarms, fires
 * each alarm's PendingIntent by hand and looks up the posted notifications by id. The others call
 * the ConsistancyChecks setup methods and the receivers' onReceive directly to check trigger
 * times, the on/off preferences and cases where nothing is posted. Private helpers store sessions,
 * planned hours and people in the default Realm, and alarmFor finds an alarm by the receiver class
 * its intent targets.
 */
package com.caldanix.fieldservice;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.report.MinistryPlannerManager;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.internal.report.Time;
import com.caldanix.fieldservice.receivers.ReminderReciever;
import com.caldanix.fieldservice.receivers.ScheduleNotificationReciever;
import com.caldanix.fieldservice.receivers.VisitNotificationReciever;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import io.realm.Realm;

import static com.caldanix.fieldservice.TestDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The report reminder, the planned-hours and the visits-today notifications, re-armed at boot. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    private Application app;
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        TestDevice.fresh();
        app = RuntimeEnvironment.getApplication();
        // Granted so that posting notifications is not blocked on API levels that require this
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void bootArmsTheAlarmsAndEachAlarmPostsItsNotification() throws Exception {
        // Turns the planned-hours notification on. 90 minutes last month give the reminder a used
        // month, the 2.5 planned hours appear later as Time(150), and a visit is set for 23:30
        // today.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notificationSchedule", true).commit();
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        addSession(lastMonth, 90);
        Calendar today = Calendar.getInstance();
        planToday(today, 2.5);
        addPersonVisitAt("Anna Berg", today, 23, 30);

        // setPackage limits the boot broadcast to this app's receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle();

        // Each receiver must have an armed alarm, and sending its PendingIntent runs the receiver.
        for (Class<?> receiver : new Class<?>[]{ReminderReciever.class, ScheduleNotificationReciever.class, VisitNotificationReciever.class}) {
            ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(receiver);
            assertNotNull("no alarm for " + receiver.getSimpleName(), alarm);
            alarm.operation.send();
            idle();
        }

        // Notifications are fetched by the ids the receivers post them under.
        Notification reminder = shadowOf(notifications).getNotification(R.string.appbar_scrolling_view_behavior);
        assertNotNull("report reminder", reminder);
        // The reminder's channel must have been created.
        assertNotNull("no reminder channel", notifications.getNotificationChannel(reminder.getChannelId()));
        assertEquals(app.getString(R.string.lblReportReminderLong), shadowOf(reminder).getContentText().toString());
        Notification planned = shadowOf(notifications).getNotification(96846);
        assertNotNull("planned hours", planned);
        assertTrue(shadowOf(planned).getContentText().toString().contains(Time.timeToString(new Time(150), true, true)));
        Notification visits = shadowOf(notifications).getNotification(43224);
        assertNotNull("visits today", visits);
        assertTrue(shadowOf(visits).getContentText().toString().startsWith("Anna Berg ("));
    }

    @Test
    public void reminderDateIsTheSecondAt18AndARecentDateIsKept() {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // With reportReminder off, setup arms no reminder alarm.
        prefs.edit().putBoolean("reportReminder", false).commit();
        ConsistancyChecks.setupServiceReportReminder(app, false);
        assertNull("switched off: no alarm", alarmFor(ReminderReciever.class));

        prefs.edit().putBoolean("reportReminder", true).commit();
        // Expected time: the 2nd of this month at 18:00, or of next month if today is past the
        // 2nd. For example, on the 15th it is the 2nd of next month.
        Calendar expected = Calendar.getInstance();
        boolean moveOn = expected.get(Calendar.DAY_OF_MONTH) > 2;
        expected.set(Calendar.DAY_OF_MONTH, 2);
        expected.set(Calendar.HOUR_OF_DAY, 18);
        if (moveOn)
            expected.add(Calendar.MONTH, 1);
        ConsistancyChecks.setupServiceReportReminder(app, false);
        // The computed time is stored as reminderDate and used as the alarm's trigger.
        assertSameHour(expected, prefs.getLong("reminderDate", 0));
        assertEquals(prefs.getLong("reminderDate", 0), alarmFor(ReminderReciever.class).triggerAtTime);

        // A stored reminderDate ten days back is reused as it is, not recomputed.
        Calendar recent = Calendar.getInstance();
        recent.add(Calendar.DAY_OF_YEAR, -10);
        prefs.edit().putLong("reminderDate", recent.getTimeInMillis()).commit();
        ConsistancyChecks.setupServiceReportReminder(app, false);
        assertEquals(recent.getTimeInMillis(), alarmFor(ReminderReciever.class).triggerAtTime);

        Calendar delayed = Calendar.getInstance();
        delayed.set(Calendar.DAY_OF_MONTH, 2);
        delayed.set(Calendar.HOUR_OF_DAY, 18);
        delayed.add(Calendar.MONTH, 1);
        // Passing true moves the reminder to the 2nd of next month at 18:00 despite the stored
        // date. Only one alarm remains afterwards.
        ConsistancyChecks.setupServiceReportReminder(app, true);
        assertSameHour(delayed, alarmFor(ReminderReciever.class).triggerAtTime);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void reminderOnlyForAnUsedUnsentLastMonthAndItReArmsForNextMonth() {
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // With no sessions last month nothing is posted, yet the receiver still re-arms for the
        // 2nd of next month at 18:00.
        new ReminderReciever().onReceive(app, new Intent(app, ReminderReciever.class));
        assertNull("empty month", shadowOf(notifications).getNotification(R.string.appbar_scrolling_view_behavior));
        Calendar next = Calendar.getInstance();
        next.set(Calendar.DAY_OF_MONTH, 2);
        next.set(Calendar.HOUR_OF_DAY, 18);
        next.add(Calendar.MONTH, 1);
        assertSameHour(next, alarmFor(ReminderReciever.class).triggerAtTime);

        // A month with 60 minutes that is marked as sent also gets no reminder.
        addSession(lastMonth, 60);
        Realm realm = Realm.getDefaultInstance();
        ServiceReportManager.getInstance(realm).getServiceYear(realm, lastMonth.getTime()).getMonthReport(lastMonth.getTime()).setSent();
        realm.close();
        new ReminderReciever().onReceive(app, new Intent(app, ReminderReciever.class));
        assertNull("sent month", shadowOf(notifications).getNotification(R.string.appbar_scrolling_view_behavior));
    }

    @Test
    public void plannedHoursAlarmAt0801OnlyWhenSwitchedOnAndNoNotificationWithoutPlan() {
        // With the preference not set, no planned-hours alarm is armed.
        ConsistancyChecks.setupServiceNotification(app, false);
        assertNull(alarmFor(ScheduleNotificationReciever.class));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notificationSchedule", true).commit();
        // The first trigger is 08:01 today when the hour is 8 or less, otherwise tomorrow (at
        // 14:00 it is tomorrow at 08:01), repeating daily.
        Calendar expected = Calendar.getInstance();
        if (expected.get(Calendar.HOUR_OF_DAY) > 8)
            expected.add(Calendar.DAY_OF_YEAR, 1);
        ConsistancyChecks.setupServiceNotification(app, false);
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(ScheduleNotificationReciever.class);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(1, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        // Nothing is planned for today, so nothing is posted.
        new ScheduleNotificationReciever().onReceive(app, new Intent(app, ScheduleNotificationReciever.class));
        assertNull("nothing planned today", shadowOf(notifications).getNotification(96846));

        // Switching the preference off and rerunning setup cancels the alarm.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notificationSchedule", false).commit();
        ConsistancyChecks.setupServiceNotification(app, false);
        assertNull("switched off: cancelled", alarmFor(ScheduleNotificationReciever.class));
    }

    @Test
    public void visitsNotificationListsOnlyTodaysVisitsInTimeOrder() {
        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // Two visits today and one yesterday, stored out of time order.
        addPersonVisitAt("Late", today, 20, 0);
        addPersonVisitAt("Early", today, 0, 30);
        addPersonVisitAt("Yesterday", yesterday, 12, 0);

        new VisitNotificationReciever().onReceive(app, new Intent(app, VisitNotificationReciever.class));

        Notification visits = shadowOf(notifications).getNotification(43224);
        assertNotNull(visits);
        // The content text names one visit with its time plus (+1) for the other one, and the test
        // expects the 20:00 visit there.
        String title = shadowOf(visits).getContentText().toString();
        assertTrue(title.endsWith("(+1)"));
        assertTrue("only the first visit's time: " + title, title.matches("Late \\([^()]*\\) \\(\\+1\\)"));
        // The inbox lines hold only today's visits, earliest first; yesterday's visit is left out.
        CharSequence[] lines = visits.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(2, lines.length);
        assertTrue(lines[0].toString().startsWith("Early ("));
        assertTrue(lines[1].toString().startsWith("Late ("));
        assertNotNull("re-armed", alarmFor(VisitNotificationReciever.class));

        // Turning notificationVisits off and rerunning setup cancels the alarm.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notificationVisits", false).commit();
        ConsistancyChecks.setupVisitsForTodayNotification(app, false);
        assertNull("switched off: cancelled", alarmFor(VisitNotificationReciever.class));
    }

    /**
     * Compares only year, month, day and hour, because expected values built from
     * Calendar.getInstance keep the current minutes and seconds.
     */
    private static void assertSameHour(Calendar expected, long actualMillis) {
        Calendar actual = Calendar.getInstance();
        actual.setTimeInMillis(actualMillis);
        assertEquals(expected.get(Calendar.YEAR), actual.get(Calendar.YEAR));
        assertEquals(expected.get(Calendar.MONTH), actual.get(Calendar.MONTH));
        assertEquals(expected.get(Calendar.DAY_OF_MONTH), actual.get(Calendar.DAY_OF_MONTH));
        assertEquals(expected.get(Calendar.HOUR_OF_DAY), actual.get(Calendar.HOUR_OF_DAY));
    }

    /**
     * Returns the first scheduled alarm whose saved intent's component class name equals the
     * receiver's, or null. Intents without a component are skipped.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent saved = shadowOf(alarm.operation).getSavedIntent();
            if (saved.getComponent() != null && saved.getComponent().getClassName().equals(receiver.getName()))
                return alarm;
        }
        return null;
    }

    /**
     * Adds a session of the given minutes to the service year for that date, opening and closing
     * its own Realm.
     */
    private void addSession(Calendar date, int minutes) {
        Realm realm = Realm.getDefaultInstance();
        ServiceSession session = new ServiceSession();
        session.setDate(date.getTime());
        session.setHours(new Time(minutes));
        ServiceReportManager.getInstance(realm).getServiceYear(realm, date.getTime()).addServiceSession(session);
        realm.close();
    }

    /**
     * Planning runs inside an explicit transaction, with the service year derived from the date.
     */
    private void planToday(Calendar today, double hours) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        MinistryPlannerManager.getInstance(realm).planTime(ServiceReportManager.date2ServiceYearInt(today.getTime()), today.getTime(), hours, "");
        realm.commitTransaction();
        realm.close();
    }

    private void addPersonVisitAt(String name, Calendar day, int hour, int minute) {
        // Cloned so the caller's Calendar stays unchanged; seconds come from day.
        Calendar at = (Calendar) day.clone();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        Realm realm = Realm.getDefaultInstance();
        Person person = new Person();
        person.setName(name);
        // The time is stored as the person's return-visit time.
        person.setTimeForRV(at.getTime());
        MinistryManager.getInstance(realm).addPerson(realm, person);
        realm.close();
    }
}
