package com.caldanix.fieldservice.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.MinistryAssistantMain;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.internal.report.MinistryPlannerItem;
import com.caldanix.fieldservice.internal.report.MinistryPlannerManager;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.Time;
import com.caldanix.fieldservice.utils.ColorUtils;

import io.realm.Realm;

import java.util.Calendar;

import permissions.dispatcher.PermissionUtils;

/**
 * The receiver class for showing the service notification
 */
public class ScheduleNotificationReciever extends BroadcastReceiver {

    /**
     * Shows the hours planned for today. Any exception is printed and otherwise ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Set debugging info
        try {
            // These are only Crashlytics breadcrumbs. Failures are swallowed so they cannot block
            // the notification.
            FirebaseCrashlytics.getInstance().log("ScheduleNotificationReciever");
            FirebaseCrashlytics.getInstance().setCustomKey("CurrentService", this.getClass().getName());
        } catch (Exception e) {
            // Just in case
        }

        try {
            showNotificationSchedule(context);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Show the scheduled hours for today
     *
     * @param context
     */
    private void showNotificationSchedule(Context context) {
        // Get the current date
        Calendar cal = Calendar.getInstance();

        // Get the values
        Realm defaultRealm = Realm.getDefaultInstance();

        try {
            // The planner item is looked up by the service year of today and today's date.
            MinistryPlannerManager manager = MinistryPlannerManager.getInstance(defaultRealm);

            //  Get the current ministry planner item
            MinistryPlannerItem item = manager.getTime(ServiceReportManager.date2ServiceYearInt(cal.getTime()), cal.getTime());

            // When no time is planned for today, nothing is posted and setupServiceNotification is
            // not called here either. The next alarm is only set inside this branch.
            if (item.getTime() > 0) {
                // Create the notification builder
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "MimmiChannel")
                        .setSmallIcon(R.drawable.card_magroute_dark)
                        .setContentTitle(context.getString(R.string.lblMinistryPlanner))
                        .setAutoCancel(true);

                // Set the color
                mBuilder.setColor(ColorUtils.getPrimaryColor(context));

                // Time string
                String timeStr = String.format(context.getString(R.string.notificationScheduledHours), Time.timeToString(new Time(item.getTime()), true, true));

                // Add the values
                mBuilder.setContentText(timeStr);

                // Setup on click
                Intent resultIntent = new Intent(context, MinistryAssistantMain.class);

                // Builder for the back stack
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

                // Adds the back stack and the Intent that starts the Activity to the top of the stack
                stackBuilder.addParentStack(MinistryAssistantMain.class);
                // The back stack comes from the manifest parents of MinistryAssistantMain, so Back
                // from the opened screen follows that hierarchy.
                stackBuilder.addNextIntent(resultIntent);

                // Get a PendingIntent containing the entire back stack
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                        0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // Fixed id 96846, so a newer schedule notification replaces the previous one
                // instead of stacking.
                mBuilder.setContentIntent(resultPendingIntent);

                // Notification manager
                NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Notify if allowed
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || PermissionUtils.hasSelfPermissions(context, "android.permission.POST_NOTIFICATIONS"))
                    mNotifyMgr.notify(96846, mBuilder.build());

                // Setup a new alarm
                ConsistancyChecks.setupServiceNotification(context, true);
            }
        } finally {
            // Closed in finally so the Realm instance is released even when the lookup throws.
            defaultRealm.close();
        }
    }
}
