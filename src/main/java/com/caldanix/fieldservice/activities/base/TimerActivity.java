/*
 * Runs a service-time stopwatch shared by every screen built on this base activity, with start,
 * pause, continue, stop and a manual set through a time picker. The start and pause instants live
 * in static fields and in the "MyPrefsSettings" preferences ("ServiceTimer", "PauseTimer",
 * "IsRBCTimer"), so every instance and a fresh process see the same timer. Each visible instance
 * redraws the elapsed H:MM text once a minute and blinks it every 800 ms while paused, using two
 * main-thread Handlers. A change made by an instance other than the registered one (mMe) reaches
 * that instance through a static MessageHandler, which makes it refresh its icon and text.
 * Stopping a run of more than a minute opens AddReportTime with a ServiceSession holding the
 * elapsed hours.
 */
package com.caldanix.fieldservice.activities.base;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.caldanix.fieldservice.MinistryAssistant;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.TimerWidget;
import com.caldanix.fieldservice.activities.servicereport.AddReportTime;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.PublicConstants;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.internal.report.Time;
import com.caldanix.fieldservice.internal.report.YearReport;
import com.caldanix.fieldservice.utils.ColorUtils;
import com.caldanix.fieldservice.utils.LogToSD;

import java.util.Calendar;
import java.util.Date;

import net.simonvt.app.TimePickerDialog;
import net.simonvt.widget.TimePicker;

import permissions.dispatcher.PermissionUtils;

/**
 * Base activity containing timer functions.
 */
public class TimerActivity extends MinistryAssistantActivity 
{
    /**
     * Static so it outlives single activities; it forwards refresh requests (what == 2) to
     * whichever instance is stored in mMe.
     */
    private static Handler mNotificationHandler = null; 

    // Timer used to count time spent in service
    private static long mStartTime = 0;
    /**
     * Wall-clock instant of the pause, or 0 when not paused; mStartTime likewise holds 0 while the
     * timer is stopped, and elapsed time is always measured up to mPauseTime when it is set,
     * otherwise up to now.
     */
    private static long mPauseTime = 0;

    private ImageView mbtnStartPause;
    private TextView mtxtTimerValue;
    
    private Handler mHandler   = null;
    private Handler mPauseHandler = null;
    /**
     * Set by any of the notification methods; onCreate checks it before rebuilding the
     * notification from saved state.
     */
    private boolean mbTimerSet = false;
    
    /**
     * Chooses whether a stopped session records its hours as RBC hours or as ordinary hours;
     * persisted as "IsRBCTimer".
     */
    protected static  boolean mbIsRBCTimer = false;
    
    private static boolean mbIsTimerRunning = false;
    /**
     * The instance that owns the timer UI and receives refresh messages; set only by activities
     * that are not notification activities.
     */
    protected static TimerActivity mMe = null;
    
    /**
     * Lets code outside this class reset the timer state through the registered instance; does
     * nothing when no instance is registered.
     */
    public static void notifyStopTimer()
    {
        if (null != mMe)
        {
            mMe.stopFromOutside();
        }
    }
    
    /**
     * Only instances other than mMe post the message, since the registered one refreshes its own
     * views directly.
     */
    private void notifyMe()
    {
        if (mMe != this)
        {
            if (mNotificationHandler != null)
                mNotificationHandler.sendEmptyMessage(2);
        }
    }
    
    public TimerActivity(int contentViewResourceID)
    {
        super(contentViewResourceID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Restores the shared timer from preferences, so a timer started before the process died
        // keeps counting from its saved wall-clock start.
        SharedPreferences pref = getSharedPreferences("MyPrefsSettings", Activity.MODE_PRIVATE);
        mStartTime = pref.getLong("ServiceTimer", 0);
        mPauseTime = pref.getLong("PauseTimer", 0);
        mbIsRBCTimer = pref.getBoolean("IsRBCTimer", false);
        
        mbIsTimerRunning =  (mStartTime>0) ? true : false;
        
        // Rebuilds the paused or running notification to match the restored state; a stopped timer
        // gets none.
        if ((true == mbIsTimerRunning) && (0 != mPauseTime))
        {
            if (false == mbTimerSet)
            {
                pauseNotification();
            }
        }
        else if ((true == mbIsTimerRunning) && (0 == mPauseTime))
        {
            if (false == mbTimerSet)
            {
                startNotification();
            }
        }
        
        // Notification activities share the timer state but have no timer views, handlers or
        // update tasks.
        if (false == mbIsNotificationActivity)
        {
            this.mbtnStartPause = (ImageView) this.findViewById(R.id.btnStartPause);
            this.mbtnStartPause.setOnClickListener(this);
            
            this.findViewById(R.id.btnStop).setOnClickListener(this);
            
            this.mtxtTimerValue = (TextView) this.findViewById(R.id.textTimer);
            this.mtxtTimerValue.setOnClickListener(new View.OnClickListener() 
            {
                
                @Override
                public void onClick(View v) 
                {
                    setTimer();
                }
            });
            
            this.mHandler = new Handler();
            this.mPauseHandler = new Handler();
            
            // The icon shows the next action: continue while paused, pause while running, start
            // while stopped.
            if (0 != mPauseTime)
            {
                mbtnStartPause.setImageResource(R.drawable.menu_continue);
            }
            else if ((true == mbIsTimerRunning) && (0 == mPauseTime))
            {
                mbtnStartPause.setImageResource(R.drawable.menu_pause);
            }
            else
            {
                mbtnStartPause.setImageResource(R.drawable.menu_start);
            }
    
            updateTimerText();
            
            startTimerUpdate();
            if (0 != mPauseTime)
            {
                startPauseUpdate();
            }
            
            // Registers this instance as the one that receives refresh messages from other
            // instances.
            mMe = this;
    
            if (null == mNotificationHandler)
            {
                mNotificationHandler = new MessageHandler();
            }
            
            // Redraws the text and reposts itself 60 s later in uptime, so one posted copy keeps
            // ticking once a minute until its callbacks are removed.
            mUpdateTimeTask = new Runnable() 
            {
                public void run()
                {
                    updateTimerText();
                    mHandler.postAtTime(this, SystemClock.uptimeMillis() + 60000);
                }
            };
            
            // Reposts itself every 800 ms; each run toggles the text's visibility, which makes it
            // blink while paused.
            mUpdatePauseTimeTask = new Runnable() 
            {
                public void run()
                {
                    updatePauseTimer();
                    mPauseHandler.postAtTime(this, SystemClock.uptimeMillis() + 800);
                }
            };
        }
    }
    
    @Override
    protected void onResume()
    {
        // Re-registers this instance, because another instance's onDestroy may have cleared mMe
        // and the handler.
        if (false == mbIsNotificationActivity)
        {
            mMe = this;
            
            if (null == mNotificationHandler)
            {
                mNotificationHandler = new MessageHandler();
            }
        }

        if (null != mHandler)
        {
            if (true == mbIsTimerRunning)
            {
                // Removing before posting keeps a single self-reposting chain; two chains would
                // redraw twice as often.
                mHandler.removeCallbacks(mUpdateTimeTask);
                mHandler.postDelayed(mUpdateTimeTask,  100);
                
                if (0 != mPauseTime)
                {
                    mPauseHandler.removeCallbacks(mUpdatePauseTimeTask);
                    mPauseHandler.postDelayed(mUpdatePauseTimeTask,  100);
                }
            }
        }
                
        super.onResume();
    }
    
    @Override
    protected void onDestroy()
    {
        if (false == mbIsNotificationActivity)
        {
            // Only the registered instance clears the shared registration, so destroying an older
            // instance leaves the current one reachable.
            if (mMe == this)
            {
                mNotificationHandler = null;
                mMe = null;
            }
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onPause()
    {
        // Stops the minute and blink tasks while hidden; onResume starts them again.
        if (false == mbIsNotificationActivity)
        {
            if (null != mHandler)
            {
                mHandler.removeCallbacks(mUpdateTimeTask);
            }
    
            if (null != mPauseHandler)
            {
                mPauseHandler.removeCallbacks(mUpdatePauseTimeTask);
            }
    
            stopTimerUpdate();
            stopPauseUpdate();
        }
        
        super.onPause();
    }
    
    
    /**
     * Handles the start/pause button: a stopped timer starts, a running one pauses, and a paused
     * one continues.
     */
    protected void startPauseTimer()
    {
        if (null != ServiceReportManager.getInstance(realm))
        {
            // If it was paused then mPauseTime contains the time already
            // set it to the pause layout image
            if (0 != mPauseTime)
            {
                // The icon is set for the state that follows this press, so a paused timer now
                // shows pause and a running one shows continue.
                mbtnStartPause.setImageResource(R.drawable.menu_pause);
            }
            else if (true == mbIsTimerRunning && 0 == mPauseTime)
            {
                mbtnStartPause.setImageResource(R.drawable.menu_continue);                
            }
            else 
            {
                mbtnStartPause.setImageResource(R.drawable.menu_pause);
            }
        }
        
        if (false == mbIsTimerRunning)
        {
             startTimer();
        }
        else if (0 == mPauseTime)
        {
            pauseTimer();
        }
        else
        {
            continueTimer();
        }
        
        // Every branch leaves the timer running, paused or not.
        mbIsTimerRunning = true;
    }
        
    /**
     * Resets a timer that is already running, then begins counting from now.
     */
    protected void startTimer()
    {
        if (true == mbIsTimerRunning)
        {
            mStartTime = 0;
            mPauseTime = 0;
            mbIsTimerRunning = false;
        }
        
        // A start time that is already set is kept; setTimer stores one and then reaches here
        // through startPauseTimer while the timer is stopped.
        if (0 == mStartTime)
        {
            mStartTime = System.currentTimeMillis();
        }
        startNotification();

        // Save the values
        SharedPreferences pref = getSharedPreferences("MyPrefsSettings", Activity.MODE_PRIVATE);
        // commit writes synchronously, so the saved start is in place before the widget service
        // below reads preferences.
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("ServiceTimer", mStartTime);
        editor.putLong("PauseTimer", 0);
        editor.commit();

        // Starting always clears any pause.
        mPauseTime = 0;
        mbIsTimerRunning = true;
        startTimerUpdate();
        notifyMe();
        
        // Start the UpdateService for the widget to get to work
        Intent intent = new Intent(this, TimerWidget.UpdateService.class);
        // Prompts the home-screen widget to redraw with the new state.
        startService(intent);        
    }
    
    /**
     * Freezes the elapsed time at the current instant and switches the display from minute updates
     * to blinking.
     */
    protected void pauseTimer()
    {
        // A second pause keeps the first pause instant instead of moving it forward.
        if (0 == mPauseTime)
        {
            mPauseTime = System.currentTimeMillis();
            
            // Save the values
            SharedPreferences pref = getSharedPreferences("MyPrefsSettings", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("PauseTimer", mPauseTime);
            editor.commit();

            pauseNotification();
            stopTimerUpdate();
            startPauseUpdate();
        }

        updateTimerText();
        notifyMe();

        // Start the UpdateService for the widget to get to work
        Intent intent = new Intent(this, TimerWidget.UpdateService.class);
        startService(intent);
    }
    
    /**
     * Resumes a paused timer by moving the start forward by the paused span, so time spent paused
     * is never counted.
     */
    protected void continueTimer()
    {
        // Add the paused timer time to get an accurate maximum working time
        long now = System.currentTimeMillis();
        // Example: started 10:00, paused 10:30, continued 10:45 gives res of 15 minutes, the start
        // becomes 10:15, and the text reads 0:30.
        long res = now - mPauseTime;
        
        mStartTime += res;
        
        mPauseTime = 0;
        
        // Save the values
        SharedPreferences pref = getSharedPreferences("MyPrefsSettings", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("PauseTimer", 0);
        editor.putLong("ServiceTimer", mStartTime);
        editor.commit();
        
        startNotification();
        startTimerUpdate();
        stopPauseUpdate();

        updateTimerText();
        notifyMe();
        
        // Blinking may have left the text invisible, so it is shown again on the registered
        // instance.
        if ((null != mMe) && (null != mMe.mtxtTimerValue))
        {
            mMe.mtxtTimerValue.setVisibility(View.VISIBLE);
        }
        
        // Start the UpdateService for the widget to get to work
        Intent intent = new Intent(this, TimerWidget.UpdateService.class);
        startService(intent);
    }
    
    /**
     * Ends the timer and, for a run longer than a minute, hands the elapsed time to AddReportTime
     * for saving.
     */
    protected void stopTimer()
    {
        // The pause blink may have left the text hidden.
        if (null != mtxtTimerValue)
        {
            mtxtTimerValue.setVisibility(View.VISIBLE);
        }
        
        Date midnightToday = null;
        if (true == mbIsTimerRunning)
        {
            if (null != mbtnStartPause)
            {
                mbtnStartPause.setImageResource(R.drawable.menu_start);
            }
            
            long now = mStartTime;
            // A paused timer is measured up to its pause instant, so time after the pause is not
            // recorded.
            long stopTime = (0 < mPauseTime) ? mPauseTime : System.currentTimeMillis();
            long res = stopTime - now;

            // Runs of one minute or less are dropped with a toast instead of opening the report
            // screen.
            if (res > 60000)
            {
                // The session is dated by the instant the timer started.
                midnightToday = new Date(now);
                
                ServiceSession session = new ServiceSession();
                session.setDate(midnightToday);
                
                if (mbIsRBCTimer)
                {
                    // Hours are fractional: 90 minutes is 5,400,000 ms, which divided by 3,600,000
                    // gives 1.5.
                    session.setRbcHours(new Time(res/ 3600000f));
                }
                else
                {
                    session.setHours(new Time(res/ 3600000f));
                }

                Intent intent = new Intent(getBaseContext(), AddReportTime.class);

                intent.putExtra("Session", session);
                intent.putExtra("LoadFile", true);
                // The report screen opens with the session and the "LoadFile" flag as extras.
                intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            }
            else 
            {
                Toast.makeText(this, this.getString(R.string.strTimeNotRecorded), Toast.LENGTH_SHORT).show();
            }
            
            // Removes the notification, both update tasks and the saved instants, so a restart of
            // the process does not revive the stopped timer.
            stopNotification();
            stopTimerUpdate();
            stopPauseUpdate();
        
            SharedPreferences pref = getSharedPreferences("MyPrefsSettings", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("ServiceTimer", 0);
            editor.putLong("PauseTimer", 0);
            editor.commit();
            
            mStartTime = 0;
            mPauseTime = 0;
            mbIsTimerRunning = false;
            updateTimerText();
            notifyMe();
        }
        else
        {
            // A timer that is not running only has its memory state and text reset; preferences
            // and notification stay untouched.
            mStartTime = 0;
            mPauseTime = 0;
            mbIsTimerRunning = false;
            updateTimerText();
        }
        
        // Inform widgets about the timer being stopped.
        Intent intent = new Intent(this, TimerWidget.UpdateService.class);
        // Runs on both branches, so the widget redraws even when nothing was running.
        startService(intent);        
    }

    /**
     * Resets the in-memory timer and this instance's views without touching preferences, the
     * notification or the report screen.
     */
    public void stopFromOutside()
    {
        if (null != mbtnStartPause)
        {
            mbtnStartPause.setImageResource(R.drawable.menu_start);
        }
        
        stopTimerUpdate();
        stopPauseUpdate();

        mStartTime = 0;
        mPauseTime = 0;
        mbIsTimerRunning = false;
        updateTimerText();
        notifyMe();
    }
    
    /**
     * Assigned in onCreate only for instances with timer views; they stay null in notification
     * activities.
     */
    private Runnable mUpdateTimeTask = null;
    private Runnable mUpdatePauseTimeTask = null;

    /**
     * Runs on the registered instance when another instance changed the timer; MessageHandler
     * catches and logs anything it throws.
     */
    private void updatTimer()
    {
        if (0 != mPauseTime)
        {
            mbtnStartPause.setImageResource(R.drawable.menu_continue);
        }
        else if ((true == mbIsTimerRunning) && (0 == mPauseTime))
        {
            mbtnStartPause.setImageResource(R.drawable.menu_pause);
        }
        else
        {
            mbtnStartPause.setImageResource(R.drawable.menu_start);
        }

        updateTimerText();
    }
    
    /**
     * Blinks only while paused and only when this instance has a text view.
     */
    private void updatePauseTimer()
    {
        if ((null != mtxtTimerValue) && 0 != mPauseTime)
        {
            mtxtTimerValue.setVisibility(mtxtTimerValue.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
        }
    }
    
    /**
     * Shows elapsed whole minutes as H:MM and, while running, copies the same value into the timer
     * notification.
     */
    private void updateTimerText() 
    {
        if (null == mtxtTimerValue)
        {
            return;
        }
        if (0 != mStartTime)
        {
            long now = mStartTime;
            long stopTime = (0 < mPauseTime) ? mPauseTime : System.currentTimeMillis();
            // Division truncates, so 125 min 50 s gives diff 125, hours 2 and minutes 5, shown as
            // "2:05"; hours are not capped at 24 here.
            int diff = (int) ((stopTime - now) / 60000);
            int iHours = diff /  60;
            int iMins  = diff % 60;
                    
            StringBuilder builder = new StringBuilder();
            // Pads single-digit minutes with a leading zero.
            if (iMins < 10)
            {
                builder.append(iHours).append(":0").append(iMins);    
            }
            else
            {
                builder.append(iHours).append(":").append(iMins);
            }
            mtxtTimerValue.setText(builder.toString());
            
            // A paused timer leaves the notification text as it was when paused.
            if (0 == mPauseTime)
            {
                NotificationCompat.Builder timerBulder = MinistryAssistant.getTimerNotification(this);
                if (null != timerBulder)
                {
                    builder.append(" ").append(this.getString(R.string.strHoursSmall));
                    timerBulder.setContentText(builder.toString());
                    timerBulder.setColor(ColorUtils.getPrimaryColor(this));
                    
                    NotificationManager mNotificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    // On Android 13 and later posting needs the POST_NOTIFICATIONS runtime
                    // permission; without it the notification is not updated.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || PermissionUtils.hasSelfPermissions(this, Manifest.permission.POST_NOTIFICATIONS))
                    {
                        // Uses the same id as the timer notification, so this replaces its text
                        // rather than adding another notification.
                        mNotificationManager.notify(R.string.app_to_use, timerBulder.build());
                    }

                }
                
            }
        }
        else
        {
            mtxtTimerValue.setText("0" + ":" + "00");
        }   
    }
    
    /**
     * Removing first keeps one chain running; the task then reposts itself every minute.
     */
    private void startTimerUpdate()
    {
        if (null != mHandler)
        {
            mHandler.removeCallbacks(mUpdateTimeTask);
            mHandler.postDelayed(mUpdateTimeTask,  1);
        }
    }

    /**
     * Starts the blink chain almost at once; like the minute task it reposts itself until removed.
     */
    private void startPauseUpdate()
    {
        if (null != mPauseHandler)
        {
            mPauseHandler.removeCallbacks(mUpdatePauseTimeTask);
            mPauseHandler.postDelayed(mUpdatePauseTimeTask,  1);
        }
    }

    private void stopPauseUpdate()
    {
        if (null != mPauseHandler)
        {
            mPauseHandler.removeCallbacks(mUpdatePauseTimeTask);
        }
    }
    
    private void stopTimerUpdate()
    {
        if (null != mHandler)
        {
            mHandler.removeCallbacks(mUpdateTimeTask);
        }
    }
    
    /**
     * Decides whether the RBC timer may be chosen, based on the "whenShowRBC" setting and the
     * pioneer months of the current service year.
     */
    protected boolean allowedToSetLDCTimer()
    {
        // check a flag from the settings, to see if the RBC Field should be displayed at all.
        SharedPreferences pref = this.getSharedPreferences("MyPrefsSettings", Activity.MODE_PRIVATE);
        // Any stored value other than "never" or "always", including the default "pioneer", means
        // show only while pioneering.
        String strWhenToShowRBC = pref.getString("whenShowRBC", "pioneer");
        
        PublicConstants.whenShowRBC whenToShowRBC = PublicConstants.whenShowRBC.eWhenPioneer;
        
        if (strWhenToShowRBC.equals("never"))
            whenToShowRBC = PublicConstants.whenShowRBC.eNever;
        else if (strWhenToShowRBC.equals("always"))
            whenToShowRBC = PublicConstants.whenShowRBC.eAlways;
        
        Calendar now = Calendar.getInstance();
        Date date = now.getTime();
        // The calendar year after this conversion selects the YearReport; the month is then put
        // into service-year order.
        date = ServiceReportManager.date2ServiceYear(date);
        now.setTime(date);
        
        YearReport year = ServiceReportManager.getInstance(realm).getServiceYear(realm,
                                                                                 now.get(Calendar.YEAR));

        // fix it so that we really have a month in the service organisation order
        int currentMonth = ServiceReportManager.month2ServiceMonth(now.get(Calendar.MONTH) + 1);
        // Calendar.MONTH counts from 0, hence the +1 above; both months are compared in
        // service-year order.
        int pioneerMonth = ServiceReportManager.month2ServiceMonth(year.firstPioneerMonth());
        // In pioneer mode RBC is refused when the year is not a pioneer year or pioneering starts
        // in a later month; "always" passes both checks.
        if (whenToShowRBC == PublicConstants.whenShowRBC.eWhenPioneer && (!year.isPioneer() || pioneerMonth > currentMonth))
        {
            return false;
        }
        else if (whenToShowRBC == PublicConstants.whenShowRBC.eNever)
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * Switches between the general timer (true) and the RBC timer (false) and persists the choice.
     */
    protected void changeTimerType(boolean generalTimer)
    {
        // Going back to the general timer is always allowed, and so is any call while already on
        // RBC; switching to RBC needs allowedToSetLDCTimer.
        if (mbIsRBCTimer || generalTimer || allowedToSetLDCTimer())
        {
            mbIsRBCTimer = !generalTimer;

            SharedPreferences pref = getSharedPreferences("MyPrefsSettings", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("IsRBCTimer", mbIsRBCTimer);
            editor.commit();
        }
    }
    
    /**
     * Lets the user type the elapsed time; the start instant is then recomputed so the timer shows
     * exactly that value.
     */
    protected void setTimer()
    {
        int iHours = 0;
        int iMins  = 0;

        if (0 < mStartTime)
        {
            long now = mStartTime;
            long stopTime = (0 < mPauseTime) ? mPauseTime : System.currentTimeMillis();
            int diff = (int) (((stopTime) - now) / 60000);
            // The picker only holds a time of day, so hours wrap: 26 h 10 min elapsed opens the
            // dialog at 2:10.
            iHours = (diff /  60) % 24;
            iMins  = diff % 60;
        }
        
        // The listener runs only when the user confirms the dialog.
        TimePickerDialog dlg = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener(){

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
            {
                long now = System.currentTimeMillis();
                // int arithmetic fits: the largest picker value, 23:59, is 86,340,000 ms.
                long offset = hourOfDay * 60 * 60 * 1000 + (minute * 60 * 1000); 

                // A paused timer is re-paused at now so the frozen value equals the entered time;
                // a running timer stays unpaused.
                if (0 < mPauseTime)
                {
                    mPauseTime = now;
                }
                else
                {
                    mPauseTime = 0;
                }
                // Example: entering 1:30 at now sets the start 5,400,000 ms before now, so the
                // text reads 1:30.
                mStartTime = now - offset;
                
                // Save the values
                SharedPreferences pref = getSharedPreferences("MyPrefsSettings", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putLong("PauseTimer", mPauseTime);
                editor.putLong("ServiceTimer", mStartTime);
                editor.commit();
                
                updateTimerText();
                
                // A stopped timer is started here; startTimer keeps the start time just stored
                // because the timer was not running.
                if (true != mbIsTimerRunning)
                {
                    startPauseTimer();
                }
            }
            
        }, iHours, iMins, R.string.lblSetTime, R.string.btnSet, R.string.btnCancel);

        // The dialog's initial hour and minute are set again on the picker itself in 24-hour mode.
        dlg.getTimePicker().setIs24HourView(true);
        dlg.getTimePicker().setCurrentHour(iHours);
        dlg.getTimePicker().setCurrentMinute(iMins);
        dlg.show();
    }
    
    /**
     * The notification calls do nothing while MinistryAssistant.getInstance() is null, but still
     * mark the notification as set.
     */
    public void startNotification()
    {
        mbTimerSet = true;
        if (null != MinistryAssistant.getInstance())
        {
            MinistryAssistant.startNotification(this);
            MinistryAssistant.startNotificationService(this);
        }
    }
    
    /**
     * Stops the notification service before switching the notification to its paused form.
     */
    public void pauseNotification()
    {
        mbTimerSet = true;
        if (null != MinistryAssistant.getInstance())
        {
            MinistryAssistant.stopNotificationService(this);
            MinistryAssistant.pauseNotification(this);
        }
    }

    /**
     * Stops the notification service and then the notification itself.
     */
    public void stopNotification()
    {
        mbTimerSet = true;
        if (null != MinistryAssistant.getInstance())
        {
            MinistryAssistant.stopNotificationService(this);
            MinistryAssistant.stopNotification(this);
        }
    }
    
    /**
     * Static nested class, so it holds no reference to an activity and reaches the current one
     * only through mMe.
     */
    static class MessageHandler extends Handler
    {
        public MessageHandler()
        {
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            
            // Only message 2, the refresh request from notifyMe, is handled.
            if (2 == msg.what)
            {
                if (null != mMe)
                {
                    try
                    {
                        mMe.updatTimer();
                    }
                    catch(Exception e)
                    {
                        // A failed refresh is written to the SD log rather than thrown on the main
                        // thread.
                        LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
                    }
                }
            }
        };
    }
}
