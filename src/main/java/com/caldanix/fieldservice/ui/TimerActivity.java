/*
 * Keeps a service-time stopwatch that survives restarts. Its start time, pause time and timer type
 * are stored in the "MyPrefsSettings" preferences and mirrored in static fields that every
 * instance shares. Start, pause, resume and stop each update those fields and preferences, adjust
 * the ongoing notification and ask the TimerWidget update service to redraw. Elapsed time is
 * derived as the pause time (or the current time when not paused) minus the start time, so
 * resuming after a pause shifts the start forward. The text refreshes every minute and blinks
 * while paused, other instances are told to redraw through a static handler, and a stopped session
 * longer than a minute goes to AddReportTime.
 */
package com.caldanix.fieldservice.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.fourmob.datetimepicker.R;
import com.caldanix.fieldservice.AddReportTime;
import com.caldanix.fieldservice.MinistryAssistant;
import com.caldanix.fieldservice.TimerWidget;
import com.caldanix.fieldservice.helpfunctions.ColorUtils;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.PublicConstants;
import com.caldanix.fieldservice.internal.ServiceReportManager;
import com.caldanix.fieldservice.internal.ServiceSession;
import com.caldanix.fieldservice.internal.Time;
import com.caldanix.fieldservice.internal.YearReport;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.simonvt.app.TimePickerDialog;
import net.simonvt.widget.TimePicker;

import org.parceler.Parcels;

/**
 * Takes its layout from the id given to the constructor and registers itself as the click listener
 * for the start/pause and stop buttons, so it handles those clicks through the click method this
 * class inherits or a subclass provides.
 */
public class TimerActivity extends MinistryAssistantActivity
{
	/**
	 * The instance that currently owns the screen. It is set in onCreate and onResume of
	 * non-notification instances and cleared in onDestroy only by that same instance.
	 */
	protected static TimerActivity mMe;
	/**
	 * Wall-clock milliseconds when the timer started, shifted forward by each resumed pause; 0
	 * means no timer. It mirrors the "ServiceTimer" preference.
	 */
	private static long mStartTime;
	/**
	 * Wall-clock milliseconds when the current pause began, or 0 when not paused. It mirrors the
	 * "PauseTimer" preference.
	 */
	private static long mPauseTime;
	/**
	 * Recomputed in onCreate as mStartTime > 0; a paused timer still counts as running.
	 */
	private static boolean mbIsTimerRunning;
	/**
	 * Delivers message 2 to whichever instance is mMe; it is created lazily and set to null
	 * together with mMe.
	 */
	private static Handler mNotificationHandler;
    /**
     * True when the session is booked as RBC hours instead of ordinary hours; it mirrors the
     * "IsRBCTimer" preference.
     */
    protected static boolean mbIsRBCTimer;
    /**
     * Stays null for notification instances, which turns every update helper that checks it into a
     * no-op.
     */
    private Handler mHandler = null;
    private Handler mPauseHandler = null;
    private ImageView mbtnStartPause;
    private TextView mtxtTimerValue;
    private boolean mbTimerSet = false;

    private Runnable mUpdateTimeTask = null;
    private Runnable mUpdatePauseTimeTask = null;

    /**
     * Message 2 refreshes the button icon and the text of the registered instance. Exceptions are
     * logged to the SD log instead of being allowed to reach the looper.
     */
    static class MessageHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg); // default handler 
            switch (msg.what)
            {
                // notify that the global timer servie has been started/stopped
                // update the start/stop button image
                case 2:
                    {
                        if (mMe != null)
                        {
                            try
                            {
                                mMe.updatTimer();
                            }
                            catch (Exception e)
                            {
                                LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
                            }
                        }
                        break;
                    }
            }
        }
    }

    /**
     * Only wakes the registered instance when the change happened in a different instance, such as
     * a notification activity. When the registered instance changes state itself, it has already
     * redrawn its own views.
     */
    private void notifyMe()
    {
        if (mMe != this)
        {
            if (mNotificationHandler != null)
            {
                mNotificationHandler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Entry point for code outside the activity; it does nothing when no instance is registered.
     */
    public static void notifyStopTimer()
    {
        if (mMe != null)
        {
            mMe.stopFromOutside();
        }
    }

    public TimerActivity(final int i_iLayoutId)
    {
        super(i_iLayoutId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Reloads the shared state before anything else, so an instance created after a process
        // restart sees a timer that was running or paused.
        final SharedPreferences settings = getSharedPreferences("MyPrefsSettings", MODE_PRIVATE);
        mStartTime = settings.getLong("ServiceTimer", 0);
        mPauseTime = settings.getLong("PauseTimer", 0);
        mbIsRBCTimer = settings.getBoolean("IsRBCTimer", false);
        mbIsTimerRunning = mStartTime > 0;

        // A new instance always starts with mbTimerSet false, so a stored timer gets its
        // notification restored in the matching paused or running form.
        if (mbIsTimerRunning && mPauseTime != 0)
        {
            // Timer was running but paused.
            if (mbTimerSet == false)
            {
                pauseNotification();
            }
        }
        else if (mbIsTimerRunning && mPauseTime == 0)
        {
            // Timer was running, start notification.
            if (mbTimerSet == false)
            {
                startNotification();
            }
        }

        // Notification instances skip all view, handler and registration work.
        if (!mbIsNotificationActivity)
        {
            mbtnStartPause = (ImageView) findViewById(R.id.btnStartPause);
            mbtnStartPause.setOnClickListener(this);

            final View btnStop = findViewById(R.id.btnStop);
            btnStop.setOnClickListener(this);


            mtxtTimerValue = (TextView) findViewById(R.id.txtTimerValue);
            mtxtTimerValue.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View arg0)
                {
                    setTimer();
                }
            });


            this.mHandler = new Handler();
            this.mPauseHandler = new Handler();

            // Play icon while paused, pause icon while running, alarm icon when idle; updatTimer
            // applies the same rule.
            if (mPauseTime != 0)
            {
                mbtnStartPause.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }
            else if (mbIsTimerRunning && mPauseTime == 0)
            {
                mbtnStartPause.setImageResource(R.drawable.ic_pause_white_36dp);
            }
            else
            {
                mbtnStartPause.setImageResource(R.drawable.ic_alarm_white_36dp);
            }

            // Draws the text once now. The two repeating tasks are only assigned further down, and
            // onResume, which runs after onCreate, posts them when the timer is running.
            updateTimerText();
            startTimerUpdate();

            if (mPauseTime != 0)
            {
                startPauseUpdate();
            }

            mMe = this;
            if (mNotificationHandler == null)
            {
                mNotificationHandler = new MessageHandler();
            }

            // Redraws the text and reposts itself 60 s later, which matches the minute resolution
            // of the H:MM display.
            mUpdateTimeTask = new Runnable()
            {
                @Override
                public void run()
                {
                    updateTimerText();
                    mHandler.postAtTime(this, SystemClock.uptimeMillis() + 60000);
                }
            };

            // Makes the timer text blink while the timer is paused.
            mUpdatePauseTimeTask = new Runnable()
            {
                @Override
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
        if (!mbIsNotificationActivity)
        {
            mMe = this;
            if (mNotificationHandler == null)
            {
                mNotificationHandler = new MessageHandler();
            }
        }

        HelpFunctions.syncLog("MAActivity onResume 4");
        HelpFunctions.syncLog("MAActivity onResume 6");
        // Restarts the minute loop 100 ms after resume, removing any queued copy first so only one
        // loop runs. The blink loop restarts only while paused.
        if ((mHandler != null) && (mbIsTimerRunning == true))
        {
            this.mHandler.removeCallbacks(mUpdateTimeTask);
            this.mHandler.postDelayed(mUpdateTimeTask, 100);

            HelpFunctions.syncLog("MAActivity onResume 7");
            if (mPauseTime != 0)
            {
                this.mPauseHandler.removeCallbacks(mUpdatePauseTimeTask);
                this.mPauseHandler.postDelayed(mUpdatePauseTimeTask, 100);
            }
        }

        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        // Only the registered instance clears the statics, so an older instance destroyed after a
        // newer one registered leaves the newer registration intact.
        if (!mbIsNotificationActivity)
        {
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
        // Stops both loops while in the background. Preferences and statics are left alone, so the
        // timer keeps counting by wall clock.
        if (!mbIsNotificationActivity)
        {
            if (mHandler != null)
            {
                this.mHandler.removeCallbacks(mUpdateTimeTask);
            }
            if (mPauseHandler != null)
            {
                this.mPauseHandler.removeCallbacks(mUpdatePauseTimeTask);
            }
            stopTimerUpdate();
            stopPauseUpdate();
        }

        super.onPause();
    }

    /**
     * Toggle behind the start/pause button: an idle timer starts, a running one pauses and a
     * paused one resumes. The icon switches before the state change and shows the state being
     * entered, and it is skipped when ServiceReportManager returns no instance.
     */
    protected void startPauseTimer()
    {
        if (ServiceReportManager.getInstance(realm) != null)
        {
            if (mPauseTime != 0)
            {
                mbtnStartPause.setImageResource(R.drawable.ic_pause_white_36dp);
            }
            else if (mPauseTime == 0 && mbIsTimerRunning)
            {
                mbtnStartPause.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }
            else
            {
                mbtnStartPause.setImageResource(R.drawable.ic_pause_white_36dp);
            }
        }

        if (!mbIsTimerRunning)
        {
            startTimer();
        }
        else if (mPauseTime == 0)
        {
            pauseTimer();
        }
        else
        {
            continueTimer();
        }

        // Each branch leaves the timer running; a paused timer counts as running.
        mbIsTimerRunning = true;
    }

    /**
     * Begins a fresh session. If a timer was already running, its start and pause are discarded.
     * Both preference values are written before the loop, the other instances and the widget are
     * refreshed.
     */
    protected void startTimer()
    {
        HelpFunctions.debugLog("Starting the timer 1");
        if (mbIsTimerRunning)
        {
            mStartTime = 0;
            mPauseTime = 0;
            mbIsTimerRunning = false;
        }

        // A start time placed by setTimer's dialog on an idle timer is non-zero here, so the
        // chosen duration carries over instead of restarting at 0:00.
        if (mStartTime == 0)
        {
            mStartTime = System.currentTimeMillis();
        }

        startNotification();

        final SharedPreferences settings = getSharedPreferences("MyPrefsSettings", MODE_PRIVATE);
        final SharedPreferences.Editor prefEditor = settings.edit();
        prefEditor.putLong("ServiceTimer", mStartTime);
        prefEditor.putLong("PauseTimer", 0);
        prefEditor.commit();

        mPauseTime = 0;

        mbIsTimerRunning = true;

        startTimerUpdate();
        notifyMe();

        HelpFunctions.debugLog("Starting the timer 2");
        // force update the widget
        Intent intent = new Intent(this, TimerWidget.UpdateService.class);
        this.startService(intent);
    }

    /**
     * Records the pause moment only when not already paused, so a repeated call keeps the first
     * pause time. The minute loop stops and the blink loop starts.
     */
    protected void pauseTimer()
    {
        if (mPauseTime == 0)
        {
            mPauseTime = System.currentTimeMillis();
            final SharedPreferences settings = getSharedPreferences("MyPrefsSettings", MODE_PRIVATE);
            settings.edit().putLong("PauseTimer", mPauseTime).commit();

            pauseNotification();

            stopTimerUpdate();
            startPauseUpdate();
        }

        updateTimerText();
        notifyMe();

        // force update the widget
        Intent intent = new Intent(this, TimerWidget.UpdateService.class);
        this.startService(intent);
    }

    protected void continueTimer()
    {
        // Example: a timer started at 10:00 and paused at 10:30 is resumed at 10:50. The start
        // becomes 10:20, so elapsed time reads 30 minutes and the 20 paused minutes are excluded.
        mStartTime += System.currentTimeMillis() - mPauseTime;
        mPauseTime = 0;
        final SharedPreferences settings = getSharedPreferences("MyPrefsSettings", MODE_PRIVATE);
        final SharedPreferences.Editor prefEditor = settings.edit();
        prefEditor.putLong("PauseTimer", 0);
        prefEditor.putLong("ServiceTimer", mStartTime);
        prefEditor.commit();

        startNotification();

        this.startTimerUpdate();

        stopPauseUpdate();

        updateTimerText();

        notifyMe();
        // The blink loop may have left the text invisible, so it is shown again.
        if ((mMe != null) && (mMe.mtxtTimerValue != null))
        {
            mMe.mtxtTimerValue.setVisibility(View.VISIBLE);
        }

        // force update the widget
        Intent intent = new Intent(this, TimerWidget.UpdateService.class);
        this.startService(intent);
    }

    /**
     * Turns the elapsed time into a ServiceSession for the report. It then clears the preferences
     * and statics and refreshes views and the widget; an idle timer is only reset.
     */
    protected void stopTimer()
    {
        // The blink may have left the text hidden at the moment of stopping.
        if (mtxtTimerValue != null)
        {
            mtxtTimerValue.setVisibility(View.VISIBLE);
        }
        HelpFunctions.debugLog("In stop timer 1");
        HelpFunctions.debugLog("Start time: " + String.valueOf(mStartTime) + " pause time: " + String.valueOf(mPauseTime) + " total time: " + String.valueOf((System.currentTimeMillis() - mStartTime)));

        if (mbIsTimerRunning)
        {
            HelpFunctions.debugLog("In stop timer 2, timer was running");
            if (mbtnStartPause != null)
            {
                mbtnStartPause.setImageResource(R.drawable.ic_alarm_white_36dp);
            }

            final long startTime = mStartTime;

            final long numMilliseconds;
            // A paused timer counts only up to the moment of the pause.
            if (mPauseTime > 0)
            {
                numMilliseconds = mPauseTime - startTime;
            }
            else
            {
                numMilliseconds = System.currentTimeMillis() - startTime;
            }

            // Only sessions longer than a minute are offered for the report.
            if (numMilliseconds > 60000)
            {
                HelpFunctions.debugLog("Num millis are " + String.valueOf(numMilliseconds));
                // The session is dated by the pause-shifted start, not by the moment of stopping.
                final Date dateNow = new Date(startTime);

                final ServiceSession newSession = new ServiceSession();
                newSession.setDate(dateNow);

                if (mbIsRBCTimer)
                {
                    // Converts to float hours: 90 minutes, which is 5,400,000 ms, gives 1.5.
                    Time rbcTime = new Time((float) numMilliseconds / (60 * 60 * 1000));
                    newSession.setRbcHours(rbcTime);
                }
                else
                {
                    Time rbcTime = new Time((float) numMilliseconds / (60 * 60 * 1000));
                    newSession.setHours(rbcTime);
                }
                HelpFunctions.debugLog("Service session time in minutes" + String.valueOf(newSession.getHours().getTime()));

                HelpFunctions.debugLog("In stop timer 3");
                if (getApplicationContext() == null)
                {
                    HelpFunctions.debugLog("Application context is null");
                }

                HelpFunctions.debugLog("In stop timer, start add to report dialog");
                Intent addReportIntent = new Intent(getBaseContext(), AddReportTime.class);
                if (getApplicationContext() == null)
                {
                    HelpFunctions.debugLog("Application context is null");
                }
                HelpFunctions.debugLog("Starting att to report dialog 5");
                // The session travels as a Parceler wrapper together with the "LoadFile" flag; the
                // multiple-task flag lets the dialog open in its own task.
                addReportIntent.putExtra("Session", Parcels.wrap(newSession));
                addReportIntent.putExtra("LoadFile", true);
                addReportIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(addReportIntent);

                HelpFunctions.debugLog("In stop timer, dialog started. " + String.valueOf(newSession.getHours().getTime()) + " total minutes.");
            }
            else
            {
                // Exactly 60,000 ms also lands here, because the test above is strictly greater.
                HelpFunctions.debugLog("Was less than one minute");
                Toast.makeText(this, getString(R.string.timer_was_less_than_one_minute), Toast.LENGTH_SHORT).show();
            }

            // State is cleared only after the dialog is launched, because the session object
            // already holds the duration.
            HelpFunctions.debugLog("In stop timer setting to zero");
            stopNotification();
            this.stopTimerUpdate();
            this.stopPauseUpdate();
            final SharedPreferences settings = getSharedPreferences("MyPrefsSettings", MODE_PRIVATE);
            final SharedPreferences.Editor prefEditor = settings.edit();

            prefEditor.putLong("ServiceTimer", 0);
            prefEditor.putLong("PauseTimer", 0);
            prefEditor.commit();
            mStartTime = 0;
            mPauseTime = 0;

            mbIsTimerRunning = false;

            updateTimerText();
            notifyMe();
        }
        else
        {
            // The timer is not running; reset the start and pause times and show 0:00.
            HelpFunctions.debugLog("In stop, timer not running");
            mStartTime = 0;
            mPauseTime = 0;

            mbIsTimerRunning = false;

            updateTimerText();
        }

        // force update the widget
        Intent intent = new Intent(this, TimerWidget.UpdateService.class);
        this.startService(intent);
    }

    /**
     * Resets the shared state and this instance's views. It does not write the preferences, show
     * the report dialog or touch the notification. When it is reached through notifyStopTimer,
     * this is mMe, so notifyMe sends nothing.
     */
    public void stopFromOutside()
    {
        if (mbtnStartPause != null)
        {
            mbtnStartPause.setImageResource(R.drawable.ic_alarm_white_36dp);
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
     * Reads mbtnStartPause without a null check. It is reached only through mMe, which only
     * non-notification instances with bound views ever become.
     */
    private void updatTimer()
	{
		if (mPauseTime != 0)
        {
            mbtnStartPause.setImageResource(R.drawable.ic_play_arrow_white_36dp);
        }
        else if (mbIsTimerRunning && mPauseTime == 0)
        {
            mbtnStartPause.setImageResource(R.drawable.ic_pause_white_36dp);
        }
		else
		{
			mbtnStartPause.setImageResource(R.drawable.ic_alarm_white_36dp);
		}

		updateTimerText();
	}
	
	/**
	 * Flips between VISIBLE and INVISIBLE every 800 ms, so any other visibility becomes INVISIBLE.
	 * When not paused, visibility is left as it is.
	 */
	private void updatePauseTimer()
	{
		if ((mtxtTimerValue != null) && (mPauseTime != 0))
		{
			int visibility = mtxtTimerValue.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE;
			mtxtTimerValue.setVisibility(visibility);
		}
		else
		{
			return;
		}
	}

    /**
     * Formats the elapsed time as H:MM with truncated minutes and unwrapped hours. For example,
     * 125 minutes shows 2:05, 600 minutes shows 10:00 and 59,999 ms shows 0:00.
     */
    private void updateTimerText()
    {
        if (mtxtTimerValue == null)
        {
            return;
        }

        if (mStartTime != 0)
        {
            final long numMilliseconds;
            final long startTime = mStartTime;
            if (mPauseTime > 0)
            {
                numMilliseconds = mPauseTime - startTime;
            }
            else
            {
                numMilliseconds = System.currentTimeMillis() - startTime;
            }
            final int numMinutes = (int) (numMilliseconds / 60000);

            final int hours = numMinutes / 60;
            final int minutes = numMinutes % 60;

            StringBuilder title = new StringBuilder();

            if (minutes < 10)
            {
                title.append(hours).append(":0").append(minutes);
            }
            else
            {
                title.append(hours).append(":").append(minutes);
            }

            mtxtTimerValue.setText(title.toString());
            // Only a running timer updates the notification, appending a space and the running
            // label to the same H:MM text. A paused timer leaves the notification untouched.
            if (mPauseTime == 0)
            {
                NotificationCompat.Builder mNotification = MinistryAssistant.getTimerNotification(this);
                if (mNotification != null)
                {
                    mNotification.setContentText(title.append(" ").append(getString(R.string.timer_running)).toString());
                    mNotification.setColor(ColorUtils.getPrimaryColor(this));

                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Reusing one fixed id replaces the existing notification instead of adding
                    // another one.
                    mNotificationManager.notify(2131820617, mNotification.build());
                }
            }
        }
        else
        {
            mtxtTimerValue.setText("0:00");
        }
    }

    /**
     * Removes any queued copy before posting, so repeated calls never create parallel loops. The 1
     * ms delay runs the first tick almost at once.
     */
    private void startTimerUpdate()
    {
        if (mHandler != null)
        {
            this.mHandler.removeCallbacks(mUpdateTimeTask);
            this.mHandler.postDelayed(mUpdateTimeTask, 1);
        }
    }

    /**
     * Same remove-then-post pattern for the 800 ms blink loop.
     */
    private void startPauseUpdate()
    {
        if (mPauseHandler != null)
        {
            this.mPauseHandler.removeCallbacks(mUpdatePauseTimeTask);
            this.mPauseHandler.postDelayed(mUpdatePauseTimeTask, 1);
        }
    }

    private void stopPauseUpdate()
    {
        if (mPauseHandler != null)
        {
            this.mPauseHandler.removeCallbacks(mUpdatePauseTimeTask);
        }
    }

    private void stopTimerUpdate()
    {
        if (mHandler != null)
        {
            this.mHandler.removeCallbacks(mUpdateTimeTask);
        }
    }

    protected boolean allowedToSetLDCTimer()
    {
        // Depends on the "whenShowRBC" setting and, for "pioneer", on the pioneer months of the current service year.
        final SharedPreferences settings = getSharedPreferences("MyPrefsSettings", MODE_PRIVATE);
        // Any stored value other than "never" or "always", including the default, falls to the
        // pioneer rule.
        String selectedWhenToShowRBC = settings.getString("whenShowRBC", "pioneer");
        PublicConstants.whenShowRBC whenShowRBC = PublicConstants.whenShowRBC.eWhenPioneer;
        if (selectedWhenToShowRBC.equals("never"))
        {
            whenShowRBC = PublicConstants.whenShowRBC.eNever;
        }
        else if (selectedWhenToShowRBC.equals("always"))
        {
            whenShowRBC = PublicConstants.whenShowRBC.eAlways;
        }

        Calendar now = GregorianCalendar.getInstance();
        // Maps today to its service year before looking up that year's report.
        now.setTime(ServiceReportManager.date2ServiceYear(now.getTime()));
        YearReport yearReport = ServiceReportManager.getInstance(realm).getServiceYear(realm, now.get(Calendar.YEAR));

        // Calendar months are 0-based, hence the +1 before mapping to a service month.
        final int currentReportMonth = ServiceReportManager.month2ServiceMonth(now.get(Calendar.MONTH) + 1);
        final int firstPioneerMonth = ServiceReportManager.month2ServiceMonth(yearReport.firstPioneerMonth());
        // Under the pioneer rule, the timer type is allowed only for a pioneer year whose first
        // pioneer month maps to a service month no later than the current one. "always" allows it
        // without that check, and "never" always refuses.
        boolean allow = (whenShowRBC != PublicConstants.whenShowRBC.eWhenPioneer) || (yearReport.isPioneer() && (firstPioneerMonth <= currentReportMonth));
        allow = allow && (whenShowRBC != PublicConstants.whenShowRBC.eNever);

        return allow;
    }

    /**
     * Stores the inverse of isRBC as the new RBC flag. Only the change that turns the flag on from
     * off (both values false) runs the allowance check, and a refusal returns without storing
     * anything; turning the flag off is never blocked.
     */
    protected void changeTimerType(boolean isRBC)
    {
        if (!mbIsRBCTimer && !isRBC)
        {
            // Is not set to RBC now but will be set - See if is allowed to set it.
            if (!allowedToSetLDCTimer())
            {
                // Not allowed to set RBC Timer.
                return;
            }
        }

        // Store the new timer type.
        mbIsRBCTimer = !isRBC;

        final SharedPreferences settings = getSharedPreferences("MyPrefsSettings", MODE_PRIVATE);
        settings.edit().putBoolean("IsRBCTimer", mbIsRBCTimer).commit();
    }

    /**
     * Opens a 24-hour picker seeded with the elapsed time. Hours wrap at 24, so 25 h 10 min opens
     * as 1:10.
     */
    protected void setTimer()
    {
        int iHour = 0;
        int iMinute = 0;
        int numMinutes = 0;

        if (mStartTime > 0)
        {
            final long numMilliseconds;
            final long startTime = mStartTime;
            if (mPauseTime > 0)
            {
                numMilliseconds = mPauseTime - startTime;
            }
            else
            {
                numMilliseconds = System.currentTimeMillis() - startTime;
            }
            numMinutes = (int) (numMilliseconds / 60000);
            iHour = (numMinutes / 60) % 24;
            iMinute = numMinutes % 60;
        }

        TimePickerDialog timepickerdialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener()
        {
            @Override
            public void onTimeSet(TimePicker timePicker, int iHourOfDay, int iMinuteOfHour)
            {
                final long currentTime = System.currentTimeMillis();

                // When paused, the pause moment moves to now, so pause minus start equals the
                // chosen value exactly. Otherwise the count goes on from the chosen value.
                if (mPauseTime > 0)
                {
                    mPauseTime = currentTime;
                }
                else
                {
                    mPauseTime = 0;
                }

                // Choosing 1:30, for example, puts the start 5,400,000 ms before now.
                mStartTime = currentTime - (iHourOfDay * 3600 * 1000 + iMinuteOfHour * 60 * 1000);

                final SharedPreferences settings = getSharedPreferences("MyPrefsSettings", MODE_PRIVATE);
                final SharedPreferences.Editor prefEditor = settings.edit();
                prefEditor.putLong("PauseTimer", mPauseTime);
                prefEditor.putLong("ServiceTimer", mStartTime);
                prefEditor.commit();
                updateTimerText();
                // if it was not running, start it from the chosen time.
                if (!mbIsTimerRunning)
                {
                    // startPauseTimer then runs startTimer, which keeps this start time because it
                    // is non-zero.
                    startPauseTimer();
                }
            }
            // The second and third parameters indicate the hour and the minute that will be shown the first time the TimerPickerDialog is shown.
        }, iHour, iMinute, R.string.save, R.string.disable, R.string.btnCancel);
        timepickerdialog.getTimePicker().setIs24HourView(true);
        timepickerdialog.getTimePicker().setCurrentHour(iHour);
        timepickerdialog.getTimePicker().setCurrentMinute(iMinute);
        timepickerdialog.show();
    }

    /**
     * Marks this instance as having set the notification, then starts the running notification and
     * its service. Both calls are skipped when the application instance is not available.
     */
    public void startNotification()
    {
        mbTimerSet = true;
        if (MinistryAssistant.getInstance() != null)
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
        if (MinistryAssistant.getInstance() != null)
        {
            MinistryAssistant.stopNotificationService(this);

            MinistryAssistant.pauseNotification(this);
        }
    }

    /**
     * Stops the service and then the notification itself; only stopTimer calls this, after the
     * session has been handed off.
     */
    public void stopNotification()
    {
        mbTimerSet = true;
        if (MinistryAssistant.getInstance() != null)
        {
            MinistryAssistant.stopNotificationService(this);
            MinistryAssistant.stopNotification(this);
        }
    }
}
