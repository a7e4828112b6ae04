/*
 * Handles the home-screen timer widget's start and stop broadcasts, keeping the running timer in
 * the "MyPrefsSettings" preferences. "ServiceTimer" holds the start time in epoch milliseconds,
 * with 0 meaning stopped. "PauseTimer" holds the moment of a pause, with 0 meaning not paused.
 * Starting either creates a fresh start time or resumes by moving the start time forward. Stopping
 * turns the elapsed time into a ServiceSession and opens AddReportTime when more than a minute
 * passed, then clears both keys. Both paths show or hide the notification and restart
 * TimerWidget.UpdateService so the widget redraws.
 */
package com.caldanix.fieldservice.helpfunctions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.caldanix.fieldservice.AddReportTime;
import com.caldanix.fieldservice.MinistryAssistant;
import com.caldanix.fieldservice.MinistryAssistantMain;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.TimerWidget;
import com.caldanix.fieldservice.internal.ServiceSession;
import com.caldanix.fieldservice.internal.Time;

import java.util.Date;

import org.parceler.Parcels;

public class TimerWidgetHandlerBroadcast extends BroadcastReceiver
{

    /**
     * A stored start time above 0 means a timer already exists and this call resumes it instead of
     * starting over.
     */
    private void startTimer(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(
                "MyPrefsSettings", Context.MODE_PRIVATE);
        long PreviousTimer = prefs.getLong("ServiceTimer", 0);
        long pauseTime = prefs.getLong("PauseTimer", 0);
        boolean continueTimer = PreviousTimer > 0;

        HelpFunctions.debugTimer( "broadCast start " + String.valueOf(PreviousTimer));
        HelpFunctions.debugTimer( "broadCast pause " + String.valueOf(pauseTime));

        if(!continueTimer){

            HelpFunctions.debugTimer("broadCast startTimer");

            // A new timer clears any leftover pause mark so later resume and stop arithmetic uses
            // only the new start time.
            long timer = System.currentTimeMillis();
            startNotification(context);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("ServiceTimer", timer);
            editor.putLong("PauseTimer", 0);
            // commit() writes synchronously, so the update service started below already reads the
            // new start time.
            editor.commit();

            context.startService(new Intent(context, TimerWidget.UpdateService.class));
        }
        else{
            // shift the start time forward by the time elapsed since the pause
            HelpFunctions.debugTimer("broadCast continueTimer");

            long currentTimer = System.currentTimeMillis();
            // With start 1000, paused at 5000 and resumed at 8000, the shift is 3000. The start
            // becomes 4000 and the elapsed time stays 4000, as it was at the pause. With no pause
            // recorded the shift is 0 and the start is kept.
            currentTimer = pauseTime > 0 ? currentTimer - pauseTime : 0;

            long timer = PreviousTimer + currentTimer;

            SharedPreferences.Editor editor = prefs.edit();

            editor.putLong("PauseTimer", 0);
            editor.putLong("ServiceTimer", timer);

            editor.commit();

            startNotification(context);
            context.startService(new Intent(context, TimerWidget.UpdateService.class));
        }
    }

    public void startNotification(Context context)
    {
        MinistryAssistant.startNotification(context);
        MinistryAssistant.startNotificationService(context);
    }

    private void stopTimer(Context context)
    {
        HelpFunctions.debugTimer("broadCast stopTimer");
        HelpFunctions.debugLog("Widget stop timer");

        SharedPreferences prefs = context.getSharedPreferences(
                "MyPrefsSettings", Context.MODE_PRIVATE);
        long start = prefs.getLong("ServiceTimer", 0);
        long pauseTime = prefs.getLong("PauseTimer", 0);
        // A stopped timer skips saving and clearing but still notifies the main screen and
        // refreshes the widget.
        boolean running = start > 0;

        if (running) {
            HelpFunctions.debugLog("Timer was running");

            boolean isRBC = prefs.getBoolean("IsRBCTimer", false);
            long hiliteTimerStop = 0;
            // A paused timer counts only up to the pause moment, so time spent paused is not
            // reported.
            if (pauseTime > 0) {
                hiliteTimerStop = pauseTime;
                hiliteTimerStop = hiliteTimerStop - start;
            } else {
                hiliteTimerStop = System.currentTimeMillis();
                hiliteTimerStop = hiliteTimerStop - start;
            }
            // Sessions of one minute or less are dropped with a toast. For example, 90 minutes is
            // 5,400,000 ms, or 1.5 hours once divided by 3,600,000.
            if (hiliteTimerStop > 60000) {

                HelpFunctions.debugLog("More than 1 minute");

                Date startedDate = new Date(start);
                ServiceSession session = new ServiceSession();
                session.setDate(startedDate);
                // The stored "IsRBCTimer" flag decides which hours field of the session receives
                // the duration.
                if (isRBC)
                    session.setRbcHours(new Time(hiliteTimerStop / 3600000f));
                else
                    session.setHours(new Time(hiliteTimerStop / 3600000f));

                Intent stopIntent = new Intent(context, AddReportTime.class);
                stopIntent.putExtra("Session", Parcels.wrap(session));
                stopIntent.putExtra("LoadFile", true);
                // A receiver has no activity task, so the new-task flag is needed to start an
                // activity from here.
                stopIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                context.startActivity(stopIntent);

                HelpFunctions.debugLog("Activity started");
            } else
                Toast.makeText(context, context.getString(R.string.toast_timer_not_saved), Toast.LENGTH_SHORT).show();

            HelpFunctions.debugLog("In stop timer setting to zero");

            stopNotification(context);

            // The timer is reset whether or not the session was long enough to save.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("ServiceTimer", 0);
            editor.putLong("PauseTimer", 0);
            editor.commit();
        }

        // A failure while telling the main screen is only logged, so the reset and widget refresh
        // still happen.
        try {
            MinistryAssistantMain.notifyStopTimer();
        } catch (Exception ex) {
            LogToSD.write("On stop timer", HelpFunctions.getStackTrace(ex));
        }

        context.startService(new Intent(context, TimerWidget.UpdateService.class));
    }

    public void stopNotification(Context context)
    {
        MinistryAssistant.stopNotificationService(context);
        MinistryAssistant.stopNotification(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The exception handler and the app language are set before either action runs. Actions
        // other than the two widget ones are ignored.
        HelpFunctions.installExceptionHandler();
        HelpFunctions.setLanguage(context);
        if(intent.getAction().equals("WidgetStartTimer"))
            startTimer(context);
        else if (intent.getAction().equals("WidgetStopTimer"))
            stopTimer(context);

    }
}
