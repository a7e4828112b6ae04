/*
 * Handles the schedule broadcast. It looks up the ministry time planned for today in the current
 * service year. If a time is planned, it posts a notification showing that time and schedules the
 * next such broadcast. Any exception is caught and printed, so a failure before posting gives
 * neither a notification nor a reschedule.
 */
package com.caldanix.fieldservice.internal;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.crashlytics.android.Crashlytics;
import com.caldanix.fieldservice.MinistryAssistantMain;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.ColorUtils;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ScheduleNotificationReciever extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Only the key setting has its own empty catch. An exception from init or the log call
			// reaches the outer catch and skips the notification.
			Fabric.with(context, new Crashlytics());
			Crashlytics.getInstance().core.log("ScheduleNotificationReciever");
			try {
				Crashlytics.getInstance().core.setString("CurrentService", getClass().getName());
			} catch (Exception e1) {
			}

			showNotificationSchedule(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showNotificationSchedule(Context context) {
		Calendar cal = GregorianCalendar.getInstance();

        Realm realm =  Realm.getDefaultInstance();
        try {
             // The same instant supplies both the service-year number and the date to look up.
             MinistryPlannerItem mpi =  MinistryPlannerManager.getInstance(realm).getTime(ServiceReportManager.date2ServiceYearInt(cal.getTime()), cal.getTime());

             // A time of zero or less means nothing is planned. In that case nothing is posted and
             // the next broadcast is not scheduled from here.
             if (mpi.time > 0) {
                 NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "MimmiChannel").setSmallIcon(R.drawable.ic_update_white_24px)
                         .setContentTitle(context.getString(R.string.app_ministry_schedule_title))
                         .setAutoCancel(true)
                         .setColor(ColorUtils.getPrimaryColor(context))
                         .setContentText(String.format(context.getString(R.string.app_clock_text), Time.timeToString(new Time(mpi.time), true, true)));

                 // Creates an explicit intent for an Activity in your app
                 Intent resultIntent = new Intent(context, MinistryAssistantMain.class);

                 TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

                 // Adds the back stack for the Intent (but not the Intent itself)
                 stackBuilder.addParentStack(MinistryAssistantMain.class);

                 // Adds the Intent that starts the Activity to the top of the stack
                 stackBuilder.addNextIntent(resultIntent);
                 PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                 mBuilder.setContentIntent(resultPendingIntent);

                 NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                 // The fixed id makes a later schedule notification replace this one instead of
                 // adding a second.
                 mNotificationManager.notify(96846, mBuilder.build());

                 // Rescheduling happens only on the path where a notification was posted.
                 HelpFunctions.setupServiceNotification(context, true);
             }
        } finally {
            // Realm is closed on every path, including when no time is planned.
            realm.close();
        }
	}
}
