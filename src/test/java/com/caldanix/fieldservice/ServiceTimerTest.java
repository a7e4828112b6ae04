/*
 * Tests the service timer as driven from the home screen's timer bar, from the notification's
 * actions, and from the screens those actions start. Its state lives in the "MyPrefsSettings"
 * preferences: "ServiceTimer" holds the start time in milliseconds and reads 0 after a stop, and
 * "PauseTimer" holds the moment of a pause. Tests either click the bar or write these keys
 * directly to stand for elapsed time, then read them back. A stop asks for AddReportTime with a
 * prefilled "Session", which the tests build or inspect. The timer's notification is looked up in
 * the shadow NotificationManager under the id R.string.app_to_use.
 */
package com.caldanix.fieldservice;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.caldanix.fieldservice.activities.MinistryAssistantMain;
import com.caldanix.fieldservice.activities.StartPauseNotificationActivity;
import com.caldanix.fieldservice.activities.servicereport.AddReportTime;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.simonvt.app.TimePickerDialog;

import static com.caldanix.fieldservice.TestDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The service timer, started, paused and stopped from the home screen's timer bar and the notification. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTimerTest {

    private Application app;
    private SharedPreferences timer;

    @Before
    public void setUp() {
        TestDevice.fresh();
        app = RuntimeEnvironment.getApplication();
        // Granting the permission lets the timer post its notification on platform levels that
        // require it at runtime.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // This is the same preferences file the timer code writes, so the test can both read and
        // preset its keys.
        timer = app.getSharedPreferences("MyPrefsSettings", Context.MODE_PRIVATE);
    }

    private MinistryAssistantMain home() {
        MinistryAssistantMain home = Robolectric.buildActivity(MinistryAssistantMain.class, TestDevice.launchIntent()).setup().get();
        idle();
        // Screens started during home startup are drained here, so that a later
        // getNextStartedActivity sees only what the test's own actions ask for.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        return home;
    }

    private Notification timerNotification() {
        // Returns null when nothing is posted under this id, which is how the assertions check
        // that a stop removed the notification.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.string.app_to_use);
    }

    @Test
    public void timerBarRunsAndStopOpensAddReportTimeWhichSavesTheSession() {
        MinistryAssistantMain home = home();
        home.findViewById(R.id.btnStartPause).performClick();
        // A default of 0 means a missing key fails the check in the same way as a reset key would.
        long started = timer.getLong("ServiceTimer", 0);
        assertTrue("start wrote no ServiceTimer", started > 0);
        assertNotNull("no timer notification", timerNotification());
        // The posted notification's channel must also be registered, otherwise the platform would
        // not show it.
        assertNotNull("no timer channel", ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(timerNotification().getChannelId()));

        // the user sets the running timer to 1:30 (tap on the time, then the picker's Set)
        home.findViewById(R.id.textTimer).performClick();
        // Tapping the time shows a TimePickerDialog. Its Set button moves the running timer to
        // 1:30, which is 90 minutes.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.getTimePicker().setCurrentHour(1);
        picker.getTimePicker().setCurrentMinute(30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1:30", ((TextView) home.findViewById(R.id.textTimer)).getText().toString());

        home.findViewById(R.id.btnStop).performClick();
        // The default of −1 tells a removed key apart from the 0 that a stop is expected to write.
        assertEquals(0, timer.getLong("ServiceTimer", -1));
        assertNull("notification left after stop", timerNotification());
        Intent add = shadowOf(home).getNextStartedActivity();
        assertNotNull("stop opened nothing", add);
        assertEquals(AddReportTime.class.getName(), add.getComponent().getClassName());
        // The stop prefills the session with the 90 minutes set on the picker, and the form shows
        // it back as "1:30".
        ServiceSession prefilled = add.getParcelableExtra("Session");
        assertEquals(90, prefilled.getHours().getTime());

        Activity dialog = Robolectric.buildActivity(AddReportTime.class, add).setup().get();
        assertEquals("1:30", ((TextView) dialog.findViewById(R.id.hours)).getText().toString());
        dialog.findViewById(R.id.btnAdd).performClick();
        assertTrue(dialog.isFinishing());

        // This test opens its own Realm because the class keeps none, and closes it after reading.
        Realm realm = Realm.getDefaultInstance();
        ServiceSession month = ServiceReportManager.getInstance(realm).getServiceYear(realm, prefilled.getDate()).getMonth(prefilled.getDate());
        assertEquals(90, month.getHours().getTime());
        realm.close();
    }

    @Test
    public void runOfAMinuteOrLessIsNotRecorded() {
        MinistryAssistantMain home = home();
        home.findViewById(R.id.btnStartPause).performClick();
        // The stop comes straight after the start, so the run lasts well under a minute. No screen
        // opens, a toast reports that the time was not recorded, and the bar returns to 0:00.
        home.findViewById(R.id.btnStop).performClick();
        assertNull("a short run opened a screen", shadowOf(home).getNextStartedActivity());
        assertEquals(app.getString(R.string.strTimeNotRecorded), ShadowToast.getTextOfLatestToast());
        assertEquals(0, timer.getLong("ServiceTimer", -1));
        assertEquals("0:00", ((TextView) home.findViewById(R.id.textTimer)).getText().toString());
    }

    /** Fires the notification's action with this title and returns the activity it asked for, if any. */
    private Intent tapAction(String title) throws Exception {
        Notification notification = timerNotification();
        assertNotNull("no timer notification", notification);
        // Actions are matched by their visible title, so the caller passes the localized string.
        for (Notification.Action action : notification.actions) {
            if (action.title.toString().equals(title)) {
                // send() fires the action's PendingIntent. The idle then lets the activity start
                // or the broadcast it targets run before the queue is read.
                action.actionIntent.send();
                idle();
                // This may return null when the action started no activity.
                return shadowOf(app).getNextStartedActivity();
            }
        }
        throw new AssertionError("no action " + title);
    }

    @Test
    public void notificationPausesContinuesAndStopsWithoutCountingThePause() throws Exception {
        long now = System.currentTimeMillis();
        // A start 120 minutes in the past with no pause stands for a timer that has been running
        // for two hours.
        timer.edit().putLong("ServiceTimer", now - 120 * 60000L).putLong("PauseTimer", 0).commit();
        home(); // a timer left running: the start posts its notification

        Intent pause = tapAction(app.getString(R.string.strPause));
        // The Pause action's intent targets StartPauseNotificationActivity. Building that activity
        // is what performs the pause and writes PauseTimer.
        Robolectric.buildActivity(StartPauseNotificationActivity.class, pause).setup();
        long paused = timer.getLong("PauseTimer", 0);
        assertTrue("pause wrote no PauseTimer", paused >= now);

        // half an hour later the user continues: the start moves on by the pause
        timer.edit().putLong("PauseTimer", paused - 30 * 60000L).commit();
        Intent resume = tapAction(app.getString(R.string.strContinue));
        Robolectric.buildActivity(StartPauseNotificationActivity.class, resume).setup();
        // Continuing resets PauseTimer to 0, which marks the timer as running again.
        assertEquals(0, timer.getLong("PauseTimer", -1));
        long start = timer.getLong("ServiceTimer", 0);
        assertTrue("the pause was counted", start >= now - 90 * 60000L && start <= System.currentTimeMillis() - 90 * 60000L);

        // paused again after 45 minutes of service on the LDC timer, then stopped from the paused notification
        timer.edit().putBoolean("IsRBCTimer", true).commit();
        Robolectric.buildActivity(StartPauseNotificationActivity.class, tapAction(app.getString(R.string.strPause))).setup();
        // A pause 45 minutes after the start means 45 minutes were served before the stop. All of
        // them go to the RBC hours, and the normal hours stay at 0.
        timer.edit().putLong("PauseTimer", start + 45 * 60000L).commit();
        Intent add = tapAction(app.getString(R.string.strStop)); // a broadcast to TimerWidgetHandlerBroadcast
        assertNotNull("stop opened no AddReportTime", add);
        assertEquals(AddReportTime.class.getName(), add.getComponent().getClassName());
        ServiceSession session = add.getParcelableExtra("Session");
        assertEquals(45, session.getRbcHours().getTime());
        assertEquals(0, session.getHours().getTime());
        assertEquals(0, timer.getLong("ServiceTimer", -1));
        assertNull(timerNotification());
    }

    @Test
    public void stopOnTheRunningNotificationGoesThroughTheWidgetHandlerAndResetsTheTimerBar() throws Exception {
        // A start 20 minutes ago makes the bar read 0:20 when the home screen opens.
        timer.edit().putLong("ServiceTimer", System.currentTimeMillis() - 20 * 60000L).commit();
        MinistryAssistantMain home = home();
        assertEquals("0:20", ((TextView) home.findViewById(R.id.textTimer)).getText().toString());

        // On a running timer, the Stop action starts TimerWidgetHandler rather than AddReportTime.
        // Building the handler performs the stop and asks for AddReportTime itself.
        Intent handler = tapAction(app.getString(R.string.strStop));
        assertEquals(TimerWidgetHandler.class.getName(), handler.getComponent().getClassName());
        Robolectric.buildActivity(TimerWidgetHandler.class, handler).setup();
        Intent add = shadowOf(app).getNextStartedActivity();
        assertNotNull("stop opened no AddReportTime", add);
        assertEquals(AddReportTime.class.getName(), add.getComponent().getClassName());
        assertEquals(20, ((ServiceSession) add.getParcelableExtra("Session")).getHours().getTime());
        assertEquals(0, timer.getLong("ServiceTimer", -1));
        // The home screen built before the stop must update its bar to 0:00 even though the stop
        // ran in another activity.
        assertEquals("0:00", ((TextView) home.findViewById(R.id.textTimer)).getText().toString());
        assertNull(timerNotification());
    }

    /** A second home screen opened over the first and closed: a stop from the notification still resets the first one. */
    @Test
    public void stopAfterASecondHomeScreenClosedResetsTheFirstOne() throws Exception {
        timer.edit().putLong("ServiceTimer", System.currentTimeMillis() - 20 * 60000L).commit();
        // Two home screens are built on the same running timer. The lower one is paused and
        // stopped as the upper one covers it.
        ActivityController<MinistryAssistantMain> lower = Robolectric.buildActivity(MinistryAssistantMain.class, TestDevice.launchIntent()).setup();
        idle();
        lower.pause();
        ActivityController<MinistryAssistantMain> upper = Robolectric.buildActivity(MinistryAssistantMain.class, TestDevice.launchIntent()).setup();
        idle();
        lower.stop();
        // Closing the upper screen: the lower one resumes before the upper one is destroyed.
        upper.pause();
        lower.restart().resume();
        upper.stop().destroy();
        idle();
        // Drains the screens started by both startups before the notification's action is fired.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        assertEquals("0:20", ((TextView) lower.get().findViewById(R.id.textTimer)).getText().toString());

        // The stop has to reach the lower screen, which is resumed again. The upper screen,
        // destroyed after that resume, does not count.
        Robolectric.buildActivity(TimerWidgetHandler.class, tapAction(app.getString(R.string.strStop))).setup();
        assertEquals("0:00", ((TextView) lower.get().findViewById(R.id.textTimer)).getText().toString());
    }
}
