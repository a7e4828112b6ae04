/*
 * Application subclass that keeps a process-wide reference to itself, sets up toasts, notification
 * channels, the Realm database and a default font at startup, and drives the ongoing service-timer
 * notification. The timer state is stored in the "MyPrefsSettings" preferences as two millisecond
 * timestamps: "ServiceTimer" is the start time and is 0 when idle, and "PauseTimer" is the moment
 * of pausing and is 0 while running. Every notification builder reads these two values to render
 * its text. startNotification and pauseNotification rebuild and repost the same notification id
 * with the running or paused action set, and stopNotification removes it. The
 * startNotificationService and stopNotificationService pair arm and cancel a one-minute repeating
 * alarm aimed at a broadcast receiver.
 */
package com.caldanix.fieldservice;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.caldanix.fieldservice.activities.MinistryAssistantMain;
import com.caldanix.fieldservice.activities.StartPauseNotificationActivity;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.ToastHelper;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.receivers.NotificationUpdateBroadcastReceiver;
import com.caldanix.fieldservice.receivers.TimerWidgetHandlerBroadcast;
import com.caldanix.fieldservice.utils.ColorUtils;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.NotificationUtils;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.util.Calendar;

import permissions.dispatcher.PermissionUtils;

public class MinistryAssistant extends Application {

    /**
     * Channel id passed to every timer notification builder; on Android 8 and later a notification
     * only appears if a channel with this id exists.
     */
    public static final String MIMMI_TIMER_CHANNEL_ID_NO_SOUND = "MimmiTimerChannelNoSound";

    /**
     * Wall-clock milliseconds of the last updateUseTime call. It stays 0 until the first call and,
     * being static, starts from 0 again whenever the process restarts.
     */
    private static long lLastTimeUsed = 0;
    public static long lastTimeUsed() {
        return lLastTimeUsed;
    }
    public static void updateUseTime() { lLastTimeUsed = System.currentTimeMillis(); }


    /**
     * Assigned in onCreate, so getInstance returns null until the Application has been created;
     * TimerWidgetHandler checks for null before touching notifications.
     */
    private static MinistryAssistant instance;
    /**
     * Last builder produced by startNotification or pauseNotification; each of those calls
     * replaces it with a fresh builder.
     */
    private static NotificationCompat.Builder mBuilder;

    public static MinistryAssistant getInstance(){
        return instance;
    }

    /**
     * Returns the cached builder, and on first use creates it from the saved timer state. A
     * running timer (ServiceTimer > 0, PauseTimer 0) goes through startNotification and a paused
     * one goes through pauseNotification; both also post the notification. With no timer saved,
     * nothing is built and null is returned.
     */
    public static NotificationCompat.Builder getTimerNotification(Context context){
        if(mBuilder == null) {
            SharedPreferences preferences = context.getSharedPreferences("MyPrefsSettings", Context.MODE_PRIVATE);
            long timer = preferences.getLong("ServiceTimer", 0);
            long timerPaused = preferences.getLong("PauseTimer", 0);
            if(timer > 0){
                if(timerPaused > 0)
                    pauseNotification(context);
                else startNotification(context);
            }
        }

        return mBuilder;
    }

    @SuppressLint("WrongConstant")
    public static void startNotification(Context context){
        // The Pause action opens StartPauseNotificationActivity with "NotificationPauseTimer". The
        // Stop action opens TimerWidgetHandler, whose onCreate dispatches "WidgetStopTimer" to
        // stopTimer.
        Intent pauseIntent = new Intent(context, StartPauseNotificationActivity.class);
        pauseIntent.setAction("NotificationPauseTimer");
        pauseIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Intent stopIntent = new Intent(context, TimerWidgetHandler.class);
        stopIntent.setAction("WidgetStopTimer");
        stopIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Both PendingIntents use request code 0 but target different components, so the system
        // keeps them as two distinct PendingIntents.
        PendingIntent piPause = PendingIntent.getActivity(context,0,pauseIntent,PendingIntent.FLAG_IMMUTABLE);
        PendingIntent piStop = PendingIntent.getActivity(context,0,stopIntent,PendingIntent.FLAG_IMMUTABLE);

        // setOngoing keeps the user from swiping the notification away, and setOnlyAlertOnce keeps
        // later re-posts under the same id from alerting again.
        mBuilder = new NotificationCompat.Builder(context, MIMMI_TIMER_CHANNEL_ID_NO_SOUND)
                .setSmallIcon(R.drawable.notification_timer)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(getTimerText(context))
                .setOngoing(true)
                .addAction(R.drawable.notification_pause, context.getString(R.string.strPause), piPause)
                .addAction(R.drawable.notification_stop, context.getString(R.string.strStop), piStop)
                .setOnlyAlertOnce(true)
                .setColor(ColorUtils.getPrimaryColor(context));

        Intent resultIntent = new Intent(context, MinistryAssistantMain.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Tapping the notification opens MinistryAssistantMain on top of its declared parent
        // stack, so Back walks through the parent activities.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MinistryAssistantMain.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent pi = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mBuilder.setContentIntent(pi);

        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(context);
        // From API 33, posting needs the POST_NOTIFICATIONS runtime permission, and without it
        // nothing is posted. The id R.string.app_to_use is shared with the other notification
        // methods, so each post replaces the previous timer notification and stopNotification
        // removes it.
        if (Build.VERSION.SDK_INT >= 33) {
            String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
            if(PermissionUtils.hasSelfPermissions(context, permissions))
                notificationManager.notify(R.string.app_to_use, mBuilder.build());
        }
        else notificationManager.notify(R.string.app_to_use, mBuilder.build());
    }

    /**
     * Same shape as startNotification, but for a paused timer: it uses the paused icon and a
     * Continue action in place of Pause. Here Stop is sent as a broadcast to
     * TimerWidgetHandlerBroadcast instead of opening an activity.
     */
    public static void pauseNotification(Context context){
        Intent continueIntent = new Intent(context, StartPauseNotificationActivity.class);
        continueIntent.setAction("NotificationContinueTimer");
        continueIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Intent stopIntent = new Intent(context, TimerWidgetHandlerBroadcast.class);
        stopIntent.setAction("WidgetStopTimer");

        PendingIntent piContinue = PendingIntent.getActivity(context,0,continueIntent,PendingIntent.FLAG_IMMUTABLE);
        PendingIntent piStop = PendingIntent.getBroadcast(context,0,stopIntent,PendingIntent.FLAG_IMMUTABLE);

        mBuilder = new NotificationCompat.Builder(context, MIMMI_TIMER_CHANNEL_ID_NO_SOUND)
                .setSmallIcon(R.drawable.notification_timerpause)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(getTimerText(context))
                .setOngoing(true)
                .addAction(R.drawable.notification_start, context.getString(R.string.strContinue), piContinue)
                .setColor(ColorUtils.getPrimaryColor(context))
                .setOnlyAlertOnce(true)
                .addAction(R.drawable.notification_stop, context.getString(R.string.strStop), piStop);

        Intent resultIntent = new Intent(context, MinistryAssistantMain.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MinistryAssistantMain.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent pi = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mBuilder.setContentIntent(pi);

        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(context);

        if (Build.VERSION.SDK_INT >= 33) {
            String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
            if(PermissionUtils.hasSelfPermissions(context, permissions))
                notificationManager.notify(R.string.app_to_use, mBuilder.build());
        }
        else notificationManager.notify(R.string.app_to_use, mBuilder.build());
    }


    /**
     * Removes only the posted timer notification; the minute alarm is cancelled separately by
     * stopNotificationService.
     */
    public static void stopNotification(Context context){
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(context);
        notificationManager.cancel(R.string.app_to_use);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any other setup so that getInstance is already non-null for everything
        // that runs afterwards.
        instance = this;

        ToastHelper.init(getApplicationContext());
        NotificationUtils.createChannels(this);

        // A failing Realm setup is written to the storage log and swallowed, so app startup
        // continues.
        try {
            RealmHelper.initRealm(this);
        }
        catch (Exception e)
        {
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
        }

        // Registers a ViewPump interceptor so inflated text views use OpenSans-Regular unless
        // their fontPath attribute names another font.
        CalligraphyConfig calligraphyConfig = new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/OpenSans-Regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build();

        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(calligraphyConfig))
                .build());
    }

    /**
     * Formats elapsed time as hours plus zero-padded minutes. For example, a timer started 65
     * minutes ago and still running gives 65/60 = 1 and 65%60 = 5, so the text is "1:05" followed
     * by the hours label. While paused, the pause timestamp stands in for now, so the shown time
     * stops advancing. Seconds are dropped by integer division, and with no timer the text is
     * "0:00".
     */
    private static String getTimerText(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefsSettings", Context.MODE_PRIVATE);
        long timer = sharedPreferences.getLong("ServiceTimer", 0);
        long timerPaused = sharedPreferences.getLong("PauseTimer", 0);

        if(timer > 0){
            // We check, if we are paused or running
            long timerNewer = timerPaused > 0 ? timerPaused : System.currentTimeMillis();

            int timeDifference = (int) ((timerNewer - timer) / (60 * 1000));
            int hours = timeDifference / 60;
            int minutes = timeDifference % 60;

            StringBuilder builder = new StringBuilder();
            if(minutes < 10) {
                builder.append(hours).append(":").append("0").append(minutes);
            }
            else builder.append(hours).append(":").append(minutes);

            builder.append(" ").append(context.getString(R.string.strHoursSmall));

            return builder.toString();
        }
        else return  "0:00 " + context.getString(R.string.strHoursSmall);
    }

    /**
     * Arms a repeating RTC alarm that fires NotificationUpdateBroadcastReceiver immediately and
     * then every 60 seconds; RTC alarms do not wake a sleeping device. Because the PendingIntent
     * and request code are the same each time, a second call replaces the existing alarm instead
     * of adding another.
     */
    public static void startNotificationService(Context context) {
        Intent i = new Intent(context.getApplicationContext(), NotificationUpdateBroadcastReceiver.class);

        PendingIntent notificationBroadcastPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis(),(long)60 * 1000, notificationBroadcastPendingIntent);
    }


    public static void stopNotificationService(Context context) {
        Intent i = new Intent(context.getApplicationContext(), NotificationUpdateBroadcastReceiver.class);

        // Builds a PendingIntent equal to the one from startNotificationService (same component,
        // request code 0), because AlarmManager.cancel matches alarms on that equality.
        PendingIntent notificationBroadcastPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(notificationBroadcastPendingIntent);
    }
    
    /**
     * Reads the "sendUsage" setting from the default preferences and treats a missing key as true.
     */
    public synchronized boolean hasPermissionToTrack() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPreferences.getBoolean("sendUsage", true);
    }

    /**
     * Returns false for null or for any Application that is not MinistryAssistant, so callers need
     * no type check of their own.
     */
    public static boolean hasPermissionToTrack(Application app) {
        return app instanceof MinistryAssistant && ((MinistryAssistant) app).hasPermissionToTrack();
    }

    /**
     * Null-safe overload for activities that delegates to the Application overload.
     */
    public static boolean hasPermissionToTrack(final Activity activity) {
        return activity != null && hasPermissionToTrack(activity.getApplication());
    }
}
