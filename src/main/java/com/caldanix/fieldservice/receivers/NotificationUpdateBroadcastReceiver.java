/*
 * Refreshes the ongoing timer notification with the elapsed service time each time its broadcast
 * arrives. The timer state is read from the MyPrefsSettings preferences. When no notification
 * builder is available, when the timer is paused, or when no timer is running, it cancels the
 * AlarmManager alarm that targets this receiver instead of notifying. getTimerText turns the
 * stored start time into an hours:minutes string.
 */
package com.caldanix.fieldservice.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.caldanix.fieldservice.MinistryAssistant;
import com.caldanix.fieldservice.R;

import permissions.dispatcher.PermissionUtils;

/**
 * Timer update notification
 */
public class NotificationUpdateBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationCompat.Builder mBuilder = MinistryAssistant.getTimerNotification(context);

        if (mBuilder == null) {
            stopUpdate(context);
        } else {
            // Update service timer
            SharedPreferences settings = context.getSharedPreferences("MyPrefsSettings", Context.MODE_PRIVATE);
            long ServiceTimer = settings.getLong("ServiceTimer", 0);
            long PauseTimer = settings.getLong("PauseTimer", 0);

            // A nonzero PauseTimer means the timer is paused, and a zero ServiceTimer means none
            // is running. In either case there is nothing to tick, so the alarm is cancelled.
            if (PauseTimer > 0 || ServiceTimer == 0) {
                stopUpdate(context);
            } else {
                // Create text
                String timerStr = getTimerText(context, ServiceTimer);

                // Update builder
                mBuilder.setContentText(timerStr);

                // Notify
                NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);

                // Notify if allowed
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || PermissionUtils.hasSelfPermissions(context, "android.permission.POST_NOTIFICATIONS"))
                    mNotificationManager.notify(R.string.app_to_use, mBuilder.build());
            }
        }
    }

    /**
     * Stop the timer update
     *
     * @param context
     */
    private  void stopUpdate(Context  context) {
        // AlarmManager.cancel only finds the alarm if this intent and request code 0 match the
        // PendingIntent the alarm was set with.
        Intent intent = new Intent(context.getApplicationContext(), NotificationUpdateBroadcastReceiver.class);

        // PendingIntent
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Cancel the update alarm
        am.cancel(pendingIntent);
    }

    /**
     * Create the time text
     *
     * @param ServiceTimer Start time of the timer in milliseconds
     * @return The elapsed time as hours and minutes
     */
    private String getTimerText(Context context, long ServiceTimer) {
        // Elapsed time
        long delta = System.currentTimeMillis() - ServiceTimer;
        // Integer division truncates, so partial minutes are dropped. For example, 8,100,000 ms
        // elapsed gives 135 minutes, so hours is 2 and minutes is 15, shown as 2:15 followed by
        // the short hours label.
        int minutes = (int) (delta / 60000);
        int hours = minutes / 60;
        minutes = minutes % 60;

        StringBuilder buffer = new StringBuilder();

        // Pads single-digit minutes, so 65 minutes becomes 1:05 rather than 1:5.
        if (minutes < 10) {
            buffer.append(hours).append(":0").append(minutes);
        } else {
            buffer.append(hours).append(":").append(minutes);
        }

        return buffer.append(" ").append(context.getString(R.string.strHoursSmall)).toString();
    }
}
