/*
 * Exercises the month report, timer and publication counter widgets through Robolectric's
 * AppWidgetManager shadow. A test creates a widget, runs its configure activity with the configure
 * action and the widget id, clicks Create, and then checks the result intent, the per-widget keys
 * in "widgetsettings.xml", the drawn widget view or the activity a tap starts. Timer tests keep
 * their state in the "MyPrefsSettings" keys ServiceTimer and PauseTimer and run TimerWidgetHandler
 * for the start and stop actions; since Robolectric only records started services,
 * refreshTimerWidget runs the widget's UpdateService so the view shows the next action. Sessions
 * are stored and read through ServiceReportManager, each helper opening and closing its own Realm.
 */
package com.caldanix.fieldservice;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.caldanix.fieldservice.activities.servicereport.AddReportTime;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.internal.report.Time;
import com.caldanix.fieldservice.receivers.TimerWidgetHandlerBroadcast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import io.realm.Realm;

import static com.caldanix.fieldservice.TestDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The month report, timer and publication counter widgets and their settings screens. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private Application app;
    /**
     * Shadow of the application's AppWidgetManager, used to create widgets and fetch the view each
     * one currently shows.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        // Resets the test device before each test, so preferences and report data from one test do
        // not reach the next.
        TestDevice.fresh();
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    @Test
    public void monthReportWidgetIsConfiguredShowsThisMonthAndATapOpensAddReportTime() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("ReportDensity", 2).commit();
        ServiceSession session = new ServiceSession();
        // 90 minutes, which the widget shows as "1:30"; the 3 tracts show as "3".
        session.setHours(new Time(90));
        session.setTracts(3);
        addSession(session);
        int id = widgets.createWidget(MonthReportWidget.class, R.layout.monthreport_widget);

        Activity settings = configure(WidgetSettings.class, id);
        ((SeekBar) settings.findViewById(R.id.fontSize1)).setProgress(10);
        settings.findViewById(R.id.btnCreate).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // The configure result must carry the same widget id back, as Android requires before it
        // places the widget.
        assertEquals(id, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(20, widgetPrefs().getInt("fontsize1_" + id, 0));
        View widget = widgets.getViewFor(id);
        assertEquals("1:30", text(widget, R.id.txtHours));
        assertEquals("3", text(widget, R.id.txtPublications));

        // A tap on the widget opens AddReportTime with LoadFile set to true.
        widget.findViewById(R.id.monthReportWidget).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AddReportTime.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("LoadFile", false));
    }

    /**
     * A finger on the background colour bar of the month widget's configure screen opens the colour
     * picker; blue, its first colour, is the colour the widget then draws.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTapOnAColourBarOpensTheColourPickerAndThePickedBackgroundIsTheWidgets() {
        int id = widgets.createWidget(MonthReportWidget.class, R.layout.monthreport_widget);
        FragmentActivity settings = (FragmentActivity) configure(WidgetSettings.class, id);
        // A touch, not a click, on the colour bar opens the picker, stored under the fragment tag
        // "cal".
        TestDevice.tap(settings, settings.findViewById(R.id.bgColor1));
        DialogFragment picker = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("cal");
        assertNotNull("no colour picker", picker);

        TableLayout palette = picker.getDialog().findViewById(R.id.color_picker);
        ((TableRow) palette.getChildAt(0)).getChildAt(0).performClick();
        settings.findViewById(R.id.btnCreate).performClick();
        Bitmap background = ((BitmapDrawable) ((ImageView) widgets.getViewFor(id).findViewById(R.id.widgetBackground)).getDrawable()).getBitmap();
        // The centre pixel is sampled so rounded or bordered edges of the background do not affect
        // the check.
        assertEquals(0xFF33B5E5, background.getPixel(background.getWidth() / 2, background.getHeight() / 2));
    }

    /** The device turns while the colour picker is open; the colour picked afterwards is saved. */
    @Test
    public void aColourPickedAfterTurningTheDeviceIsSaved() {
        int id = widgets.createWidget(MonthReportWidget.class, R.layout.monthreport_widget);
        ActivityController<WidgetSettings> screen = configuring(WidgetSettings.class, id);
        // This time the bar's layout is clicked to open the picker before the device turns.
        screen.get().findViewById(R.id.layoutBgColor1).performClick();
        idle();

        // Recreating destroys and rebuilds the screen; the picker fragment comes back under the
        // same tag and its pick must reach the new screen.
        FragmentActivity settings = screen.recreate().get();
        DialogFragment picker = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("cal");
        TableLayout palette = picker.getDialog().findViewById(R.id.color_picker);
        ((TableRow) palette.getChildAt(0)).getChildAt(0).performClick();
        settings.findViewById(R.id.btnCreate).performClick();
        // The colour is checked where Create stores it, under bgcolor1_ plus the widget id.
        assertEquals(0xFF33B5E5, widgetPrefs().getInt("bgcolor1_" + id, 0));
    }

    @Test
    public void publicationCounterTapAddsASessionWithOneTractAndShowsAToast() {
        int id = widgets.createWidget(PublicationCounterWidget.class, R.layout.publication_counter_widget);
        Activity settings = configure(WidgetSettingsPubCounter.class, id);
        settings.findViewById(R.id.btnCreate).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Create writes the widget's colour keys even when no colour was changed.
        assertTrue(widgetPrefs().contains("fgcolor1_" + id));

        widgets.getViewFor(id).findViewById(R.id.placementsWidget).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(PublicationCounterWidgetHandler.class.getName(), tap.getComponent().getClassName());
        // The handler activity does the counting when built; Robolectric had only recorded its
        // start.
        Robolectric.buildActivity(PublicationCounterWidgetHandler.class, tap).setup();

        // One tap adds one tract to the current month, announced as "1" with the singular word.
        assertEquals(1, thisMonth().getTracts());
        assertEquals("1 " + app.getString(R.string.publicationSingle), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timerWidgetTapStartsTheTimerAndTheNextTapStopsItIntoAddReportTime() {
        int id = widgets.createWidget(TimerWidget.class, R.layout.timer_widget);
        Activity settings = configure(WidgetSettingsTimer.class, id);
        settings.findViewById(R.id.btnCreate).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // The first tap must carry the start action; starting stores the current time in
        // ServiceTimer.
        tapTimer(id, "WidgetStartTimer");
        SharedPreferences timer = app.getSharedPreferences("MyPrefsSettings", Context.MODE_PRIVATE);
        long started = timer.getLong("ServiceTimer", 0);
        assertTrue("timer started", started > 0);
        // 90 minutes of service pass
        timer.edit().putLong("ServiceTimer", started - 90 * 60 * 1000L).commit();
        // Runs the update service so the widget's tap now carries the stop action, which tapTimer
        // asserts.
        refreshTimerWidget();

        tapTimer(id, "WidgetStopTimer");
        // Stopping resets ServiceTimer to 0 and opens AddReportTime with the session.
        assertEquals(0, timer.getLong("ServiceTimer", -1));
        Intent addReport = shadowOf(app).getNextStartedActivity();
        assertEquals(AddReportTime.class.getName(), addReport.getComponent().getClassName());
        ServiceSession session = addReport.getParcelableExtra("Session");
        // Start moved back 90 minutes gives a 90-minute session.
        assertEquals(90, session.getHours().getTime());
    }

    @Test
    public void timerStopCountsUpToThePauseAndDropsRunsUnderAMinute() {
        SharedPreferences timer = app.getSharedPreferences("MyPrefsSettings", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // Started 50 minutes ago and paused 20 minutes ago: time counts only up to the pause, 50 -
        // 20 = 30 minutes.
        timer.edit().putLong("ServiceTimer", now - 50 * 60 * 1000L).putLong("PauseTimer", now - 20 * 60 * 1000L).commit();
        stopFromWidget();
        ServiceSession session = shadowOf(app).getNextStartedActivity().getParcelableExtra("Session");
        assertEquals(30, session.getHours().getTime());

        // A run of 30 seconds is under a minute, so no session is offered, a toast says so and the
        // timer is still reset.
        timer.edit().putLong("ServiceTimer", System.currentTimeMillis() - 30 * 1000L).commit();
        stopFromWidget();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.strTimeNotRecorded), ShadowToast.getTextOfLatestToast());
        assertEquals(0, timer.getLong("ServiceTimer", -1));
    }

    /** A second start, sent before the widget shows the running timer, leaves the start as it was. */
    @Test
    public void aSecondStartOnARunningTimerKeepsItsStart() {
        SharedPreferences timer = app.getSharedPreferences("MyPrefsSettings", Context.MODE_PRIVATE);
        long started = System.currentTimeMillis() - 30 * 60 * 1000L;
        // A timer running for 30 minutes with no pause.
        timer.edit().putLong("ServiceTimer", started).putLong("PauseTimer", 0).commit();
        // A start through the handler activity must leave the running timer's start untouched.
        Robolectric.buildActivity(TimerWidgetHandler.class, new Intent(app, TimerWidgetHandler.class).setAction("WidgetStartTimer")).setup();
        assertEquals(started, timer.getLong("ServiceTimer", 0));

        // The same start sent to the broadcast receiver must also keep it.
        app.sendBroadcast(new Intent("WidgetStartTimer").setClass(app, TimerWidgetHandlerBroadcast.class));
        idle();
        assertEquals(started, timer.getLong("ServiceTimer", 0));
    }

    @Test
    public void monthWidgetsShowOnlyMinistryDoneForPublishersAndHoursForPioneers() {
        ServiceSession session = new ServiceSession();
        session.setHours(new Time(90));
        session.setDoneMinistry(true); // as AddReportTime saves it
        addSession(session);
        int large = widgets.createWidget(MonthReportWidget.class, R.layout.monthreport_widget);
        int small = widgets.createWidget(MonthReportWidget4x1.class, R.layout.monthreport4x1_widget);

        View widget = widgets.getViewFor(large);
        // While not a pioneer, the large widget shows a check mark instead of hours, labels it as
        // ministry done and hides the placements row.
        assertEquals("\u2713", text(widget, R.id.txtHours));
        assertEquals(app.getString(R.string.done_ministry), text(widget, R.id.lblHours));
        assertEquals(View.GONE, widget.findViewById(R.id.llPlacements).getVisibility());
        // The 4x1 widget shows the same check mark.
        assertEquals("\u2713", text(widgets.getViewFor(small), R.id.txtHours));

        Realm realm = Realm.getDefaultInstance();
        // After setPioneer on the current service year, the widgets must show hours again.
        ServiceReportManager.getInstance(realm).getServiceYear(realm, new Date()).setPioneer(9);
        realm.close();
        // The update broadcast is limited to the app's package so the app's own month widgets
        // redraw.
        app.sendBroadcast(new Intent("com.caldanix.fieldservice.widget.UpdateMonthReport").setPackage(app.getPackageName()));
        idle();

        widget = widgets.getViewFor(large);
        assertEquals("1:30", text(widget, R.id.txtHours));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.llRBCHours).getVisibility());
        assertEquals("1:30", text(widgets.getViewFor(small), R.id.txtHours));
    }

    @Test
    public void removingAWidgetDropsItsColours() {
        int id = widgets.createWidget(PublicationCounterWidget.class, R.layout.publication_counter_widget);
        configure(WidgetSettingsPubCounter.class, id).findViewById(R.id.btnCreate).performClick();
        assertTrue(widgetPrefs().contains("bgcolor1_" + id));

        // The deleted broadcast goes straight to the provider, which must remove that widget's
        // colour keys.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, PublicationCounterWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        idle();

        assertFalse(widgetPrefs().contains("bgcolor1_" + id));
        assertFalse(widgetPrefs().contains("fgcolor1_" + id));
    }

    private void tapTimer(int id, String expectedAction) {
        // Clicks the widget as shown after the last refresh, so the action asserted is the one the
        // widget currently offers.
        widgets.getViewFor(id).findViewById(R.id.timerWidget).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(expectedAction, tap.getAction());
        Robolectric.buildActivity(TimerWidgetHandler.class, tap).setup();
        refreshTimerWidget();
    }

    private void stopFromWidget() {
        // Stops the timer the way a widget tap would, without needing a widget or its view.
        Intent stop = new Intent(app, TimerWidgetHandler.class).setAction("WidgetStopTimer");
        Robolectric.buildActivity(TimerWidgetHandler.class, stop).setup();
    }

    /** Runs the update service the handler started, as Android would. */
    private void refreshTimerWidget() {
        Intent service;
        // Drains all recorded service starts and runs only the timer widget's update service, with
        // flags 0 and start id 1.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent().getClassName().equals(TimerWidget.UpdateService.class.getName()))
                Robolectric.buildService(TimerWidget.UpdateService.class, service).create().startCommand(0, 1);
        }
    }

    private static ServiceSession thisMonth() {
        Realm realm = Realm.getDefaultInstance();
        Date now = new Date();
        // Reads the current month's session from the service year that holds today.
        ServiceSession month = ServiceReportManager.getInstance(realm).getServiceYear(realm, now).getMonth(now);
        realm.close();
        return month;
    }

    private Activity configure(Class<? extends Activity> screen, int id) {
        return configuring(screen, id).get();
    }

    /**
     * Returns the controller rather than the screen so a test can recreate it.
     */
    private <T extends Activity> ActivityController<T> configuring(Class<T> screen, int id) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, screen)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private SharedPreferences widgetPrefs() {
        // Per-widget settings, keyed by the setting name followed by the widget id.
        return app.getSharedPreferences("widgetsettings.xml", Context.MODE_PRIVATE);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void addSession(ServiceSession session) {
        Realm realm = Realm.getDefaultInstance();
        // The session is added to the service year holding its own date.
        ServiceReportManager.getInstance(realm).getServiceYear(realm, session.getDate()).addServiceSession(session);
        realm.close();
    }
}
