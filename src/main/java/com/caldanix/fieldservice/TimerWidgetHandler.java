/*
 * Activity with no visible screen that carries out timer actions from the widget and the
 * notification. "WidgetStartTimer" starts or resumes the timer, and "WidgetStopTimer" ends it. The
 * timer state is the pair of timestamps in "MyPrefsSettings". Each action rewrites them, updates
 * the ongoing notification and its minute alarm through MinistryAssistant, and starts
 * TimerWidget.UpdateService so the widget shows the new state. Stopping a timer that ran for more
 * than one minute hands a prefilled session to AddReportTime for the user to save.
 */
package com.caldanix.fieldservice;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.caldanix.fieldservice.activities.base.TimerActivity;
import com.caldanix.fieldservice.activities.servicereport.AddReportTime;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.internal.report.Time;
import com.caldanix.fieldservice.utils.LogToSD;

import java.util.Date;

public class TimerWidgetHandler extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(!HelpFunctions.isDebugBuild(this)) {
            try {
                FirebaseCrashlytics.getInstance().log("TimerWidgetHandler");
                FirebaseCrashlytics.getInstance().setCustomKey("CurrentService", getClass().getName());
            } catch (Exception e)
            {

            }
        }

        ConsistancyChecks.installExceptionHandler();

        Context context = this;
        HelpFunctions.setLanguage(context);

        Intent intent = getIntent();

        if(intent.getAction() != null && intent.getAction().equals("WidgetStartTimer"))
            startTimer();
        else if(intent.getAction() != null && intent.getAction().equals("WidgetStopTimer"))
            stopTimer();
    }

    @Override
    protected void onResume() {
        // Calling finish here closes the activity as soon as it would become visible.
        finish();
        super.onResume();
    }

    /**
     * ServiceTimer at 0 means the timer is idle. The notification is posted before the start time
     * is written, so its first text reads "0:00", and the saved start then becomes now.
     */
    private void startTimer(){
        SharedPreferences sp = getSharedPreferences("MyPrefsSettings", Context.MODE_PRIVATE);
        long timer = sp.getLong("ServiceTimer", 0);
        long timerPaused = sp.getLong("PauseTimer", 0);

        // We check if the timer is already started.
        if(timer <= 0) {
            long now = System.currentTimeMillis();
            startNotification();

            SharedPreferences.Editor ed = sp.edit();
            ed.putLong("ServiceTimer", now);
            ed.putLong("PauseTimer", 0);
            ed.commit();

            Intent intent = new Intent(TimerWidgetHandler.this , TimerWidget.UpdateService.class);
            startService(intent);
        }
        else {
            // A resume shifts the start forward by the length of the pause, so paused time is not
            // counted. For example, starting at 10:00, pausing at 10:30 and resuming at 10:50
            // gives a new start of 10:20, which is 30 minutes elapsed. The preferences are written
            // before the notification so its text reflects the shifted start. If ServiceTimer is
            // set but there is no pause, the difference is 0 and only the notification is
            // reposted.
            long now = System.currentTimeMillis();
            long previousTime = timer;
            long pauseTimer = timerPaused;
            long difference = pauseTimer > 0 ? now - pauseTimer : 0;
            previousTime += difference;

            SharedPreferences.Editor ed = sp.edit();
            ed.putLong("PauseTimer", 0);
            ed.putLong("ServiceTimer", previousTime);
            ed.commit();
            startNotification();

            Intent intent = new Intent(TimerWidgetHandler.this , TimerWidget.UpdateService.class);
            startService(intent);
        }
    }

    public void startNotification(){
        // Skips both the notification and the alarm when the Application instance is not set yet.
        if(MinistryAssistant.getInstance() != null){
            MinistryAssistant.startNotification(this);
            MinistryAssistant.startNotificationService(this);
        }
    }

    private void stopTimer(){
        SharedPreferences sp = getSharedPreferences("MyPrefsSettings", Context.MODE_PRIVATE);
        long timer = sp.getLong("ServiceTimer", 0);
        long timerPaused = sp.getLong("PauseTimer", 0);

        if(timer > 0) {
            boolean isFieldMinistry = sp.getBoolean("IsRBCTimer", false);
            long start = timer;
            // A paused timer ends at the pause moment, so time spent paused at the end is not
            // counted.
            long stop = timerPaused > 0 ? timerPaused : System.currentTimeMillis();

            // Only durations over 60,000 ms become a session; one minute or less just shows a
            // toast. Hours are milliseconds divided by 3,600,000, so 90 minutes gives 1.5. They
            // are recorded as RBC hours when "IsRBCTimer" is set and as regular hours otherwise,
            // and the session is dated at the start time.
            if((stop - start) > 60 * 1000) {
                // make a new session
                Date today = new Date(start);
                final ServiceSession session = new ServiceSession();
                session.setDate(today);

                if (isFieldMinistry) {
                    session.setRbcHours(new Time((float) (stop - start) / (1000f * 60 * 60)));
                } else {
                    session.setHours(new Time((float) (stop - start) / (1000f * 60 * 60)));
                }

                // AddReportTime receives the session under "Session" together with "LoadFile" set
                // to true; the session itself is not stored here.
                Intent i = new Intent(getBaseContext(), AddReportTime.class);
                i.putExtra("Session", session);
                i.putExtra("LoadFile", true);
                i.setFlags(PendingIntent.FLAG_UPDATE_CURRENT);
                startActivity(i);
            }
            else{
                Toast.makeText(this, getString(R.string.strTimeNotRecorded), Toast.LENGTH_SHORT).show();
            }

            // Runs for both outcomes, after which both timestamps are reset so the timer is idle.
            stopNotification();

            SharedPreferences.Editor ed = sp.edit();
            ed.putLong("ServiceTimer", 0);
            ed.putLong("PauseTimer", 0);
            ed.commit();
        }

        // Runs whether or not a timer was active; a failure is written to the storage log and does
        // not stop the widget refresh below.
        try
        {
            TimerActivity.notifyStopTimer();
        }
        catch(Exception e)
        {
            LogToSD.write("On stop timer", HelpFunctions.getStackTrace(e));
        }

        Intent intent = new Intent(TimerWidgetHandler.this , TimerWidget.UpdateService.class);
        startService(intent);
    }

    public void stopNotification(){
        // Cancels the minute alarm and then the notification, and does neither when the
        // Application instance is missing.
        if(MinistryAssistant.getInstance() != null) {
            MinistryAssistant.stopNotificationService(this);
            MinistryAssistant.stopNotification(this);
        }
    }
}
