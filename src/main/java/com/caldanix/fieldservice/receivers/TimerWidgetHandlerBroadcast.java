/*
 * Handles the timer widget's start and stop broadcasts. The timer lives in the MyPrefsSettings
 * preferences as two epoch-millisecond values: ServiceTimer, the start time (0 when stopped), and
 * PauseTimer, the pause time (0 when running). Starting either begins a new timer or resumes a
 * paused one by moving the start forward by the paused span. Stopping turns the elapsed time into
 * a ServiceSession handed to AddReportTime. Both paths update the ongoing notification and start
 * TimerWidget.UpdateService.
 */
package com.caldanix.fieldservice.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.caldanix.fieldservice.MinistryAssistant;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.TimerWidget;
import com.caldanix.fieldservice.activities.base.TimerActivity;
import com.caldanix.fieldservice.activities.servicereport.AddReportTime;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.internal.report.Time;
import com.caldanix.fieldservice.utils.LogToSD;

import java.util.Date;

/**
 * The timer operation widget handling code for internal messages
 */
public class TimerWidgetHandlerBroadcast extends BroadcastReceiver {

    /**
     * Start the shared prefs stuff
     *
     * @param context Context to set value
     */
    private void startTimer(Context context) {
        SharedPreferences settings = context.getSharedPreferences("MyPrefsSettings", Context.MODE_PRIVATE);
        long ServiceTimer = settings.getLong("ServiceTimer", 0);
        long PauseTimer = settings.getLong("PauseTimer", 0);

        // A timer counts as started whenever ServiceTimer is positive, whether or not it is
        // paused.
        boolean TimerStarted = ServiceTimer > 0;

        if (!TimerStarted) {
            // Setup new timer time
            long timerStarted = System.currentTimeMillis();

            startNotification(context);

            // Update the time and store value
            SharedPreferences.Editor ed = settings.edit();
            ed.putLong("ServiceTimer", timerStarted);
            ed.putLong("PauseTimer", 0);
            // commit() writes synchronously, so the new values are stored before the update
            // service is started below.
            ed.commit();

            // Start the update service
            Intent startUpdate = new Intent(context, TimerWidget.UpdateService.class);

            // Start updating
            context.startService(startUpdate);
        } else {
            // Update service timer
            long delta = PauseTimer > 0 ? System.currentTimeMillis() - PauseTimer : 0;
            // Resuming moves the start time forward by the paused span, so the pause is not
            // counted. For example, start 10:00, pause 10:30 and resume 10:45 give a delta of 15
            // minutes and a new start of 10:15, leaving 30 minutes elapsed. A timer that is not
            // paused gets delta 0 and keeps its start.
            long newTime = ServiceTimer + delta;

            // Update shared pref
            SharedPreferences.Editor ed = settings.edit();
            ed.putLong("PauseTimer", 0);
            ed.putLong("ServiceTimer", newTime);
            ed.commit();

            startNotification(context);

            // Start the update service
            Intent startUpdate = new Intent(context, TimerWidget.UpdateService.class);

            // Start updating
            context.startService(startUpdate);
        }
    }

    /**
     * Shows the ongoing timer notification and starts its update service. stopNotification undoes
     * both.
     */
    public void startNotification(Context context) {
        // Notification
        MinistryAssistant.startNotification(context);

        // Start the update service
        MinistryAssistant.startNotificationService(context);
    }

    /**
     * Stop the shared prefs stuff
     *
     * @param context Context to set value
     */
    private void stopTimer(Context context) {
        SharedPreferences settings = context.getSharedPreferences("MyPrefsSettings", Context.MODE_PRIVATE);
        long ServiceTimer = settings.getLong("ServiceTimer", 0);
        long PauseTimer = settings.getLong("PauseTimer", 0);

        boolean TimerStarted = ServiceTimer > 0;
        if (TimerStarted) {
            boolean isRBCTimer = settings.getBoolean("IsRBCTimer", false);
            // A paused timer is measured up to the moment it was paused; a running one is measured
            // up to now.
            long addedTime = (PauseTimer > 0) ? PauseTimer : System.currentTimeMillis();
            long newTime = addedTime - ServiceTimer;

            // Show the add time activity
            if (newTime > 60000) {
                Date timerStarted = new Date(ServiceTimer);
                ServiceSession logSession = new ServiceSession();
                logSession.setDate(timerStarted);

                if (isRBCTimer) {
                    // Milliseconds become fractional hours; for example, 5,400,000 ms divided by
                    // 3,600,000 gives 1.5. IsRBCTimer decides whether they are stored as RBC hours
                    // or as regular hours.
                    logSession.setRbcHours(new Time(newTime / (float) (1000 * 60 * 60)));
                } else {
                    logSession.setHours(new Time(newTime / (float) (1000 * 60 * 60)));
                }

                // Create the intent
                Intent intent = new Intent(context, AddReportTime.class);

                // Put the extra data
                intent.putExtra("Session", logSession);
                intent.putExtra("LoadFile", true);

                // Start in a new task
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                // FLAG_ACTIVITY_NEW_TASK is required because a receiver context has no activity
                // task to start into.
                context.startActivity(intent);
            } else {
                Toast.makeText(context, context.getString(R.string.strTimeNotRecorded), Toast.LENGTH_SHORT).show();
            }

            // Clear the notification
            stopNotification(context);

            // Clear all values
            SharedPreferences.Editor ed = settings.edit();
            // The preferences are cleared whether or not a session was handed on, so a run that
            // was too short is discarded entirely.
            ed.putLong("ServiceTimer", 0);
            ed.putLong("PauseTimer", 0);
            ed.commit();
        }

        // Notify the timer activity
        try {
            // The timer activity is notified and the update service is started even when no timer
            // was running. A failure in this static call is written with LogToSD and does not stop
            // the widget update.
            TimerActivity.notifyStopTimer();
        } catch (Exception ex) {
            LogToSD.write("On stop timer", HelpFunctions.getStackTrace(ex));
        }

        // Start the update service
        Intent startUpdate = new Intent(context, TimerWidget.UpdateService.class);

        // Start updating
        context.startService(startUpdate);
    }

    public void stopNotification(Context context) {
        // Notification
        MinistryAssistant.stopNotificationService(context);
        MinistryAssistant.stopNotification(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The exception handler and the app language are set up before handling, so the toast and
        // any screen opened below use the chosen language.
        ConsistancyChecks.installExceptionHandler();

        HelpFunctions.setLanguage(context);

        // getAction() is used without a null check, so the broadcast must carry an action. Any
        // action other than the two widget ones is ignored.
        if (intent.getAction().equals("WidgetStartTimer")) {
            startTimer(context);
        } else if (intent.getAction().equals("WidgetStopTimer")) {
            stopTimer(context);
        }
    }
}
