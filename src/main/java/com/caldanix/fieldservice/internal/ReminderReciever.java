/*
 * Handles the service report reminder broadcast. If the older service or ministry files are
 * present, it empties the default Realm and reloads the internal files. On success it imports
 * publications and planner data, then deletes those two files. It then posts a notification about
 * last month's report, but only when that report has not been sent and its session is not empty.
 * Whatever happens, the receiver ends by scheduling the next reminder.
 */
package com.caldanix.fieldservice.internal;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.crashlytics.android.Crashlytics;
import com.caldanix.fieldservice.MinistryAssistantMain;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.StartPauseNotificationActivity;
import com.caldanix.fieldservice.helpfunctions.ColorUtils;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ReminderReciever extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		try {
			// Crash reporting is started for each broadcast. The log and key calls run only when
			// Fabric reports it is initialised, and a failure while setting the key is ignored.
			Fabric.with(context, new Crashlytics());
			if (Fabric.isInitialized()) {
				Crashlytics.getInstance().core.log("ReminderReceiver");
			}
			try {
				if (Fabric.isInitialized()) {
					Crashlytics.getInstance().core.setString("CurrentService", getClass().getName());
				}
			} catch (Exception e1) {
			}

			// check to see if file exists!
			if (MinistryManager.ministryFileExists(context) == true || ServiceReportManager.serviceFileExists(context) == true) {
				// Every object is removed in one transaction before the reload, so the data from
				// the files replaces what Realm held instead of merging with it. The finally block
				// closes the instance even if the transaction throws.
				Realm realm = Realm.getDefaultInstance();
				try {
					realm.executeTransaction(new Realm.Transaction() {
						@Override
						public void execute(Realm realm) {
							realm.deleteAll();
						}
					});
				} finally {
					realm.close();
				}
				// The callback opens its own Realm instance, because the one above has already
				// been closed.
				FileManager.loadInternalFiles(context, new FileManager.LoadOperationInterface() {
					@Override
					public void onFileOperationComplete(int iResult) {
						Realm realm = Realm.getDefaultInstance();
						try {
							// a result of 0 means the files were loaded successfully
							showNotification(iResult == 0, context);
							// Publications and planner data are imported, and the two files
							// deleted, only when the load succeeded. On failure the files stay in
							// place, so the existence check above still finds them on the next
							// broadcast.
							if (iResult == 0) {
								realm.executeTransaction(new Realm.Transaction() {
									@Override
									public void execute(Realm realm) {
										PublicationManager.getInstance(realm).loadFromFile(context);

										MinistryPlannerManager.getInstance(realm).loadFromFile(context);
									}
								});
								ServiceReportManager.deleteServiceFile(context);
								MinistryManager.deleteMinistryFile(context);
							}
						} finally {
							realm.close();
						}
					}
				},"ReminderReciver");
			} else {
				// With neither file present, no migration is needed and the report check runs
				// directly.
				showNotification(true, context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// This call sits outside the try, so the next reminder is scheduled even when loading or
		// notifying threw.
		HelpFunctions.setupServiceReportReminder(context, true);
	}

	private void showNotification(boolean bAllFilesExised, Context context) {
		Calendar calendar = GregorianCalendar.getInstance();
		// Stepping back one month selects the report that should now be complete: a broadcast in
		// March checks February.
		calendar.add(Calendar.MONTH, -1);

		// A false flag means the load failed, and no notification is posted.
		if (bAllFilesExised == true) {
			Realm realm = Realm.getDefaultInstance();
			try {
				//Now we know that all files exists. So check the service for if the report have been saved.
				ServiceYear service = ServiceReportManager.getInstance(realm).getServiceYear(realm, calendar.getTime());
				MonthReport report = service.getMonthReport(calendar.getTime());

				// Returning here still closes Realm through the finally block.
				if (report.hasBeenSent() == true || report.getMonthReport().isSessionEmpty()) {
					return;
				}

				int iNotificationIdMonthReminderId = net.simonvt.widget.R.string.appbar_scrolling_view_behavior;

				// Devices with telephony get an SMS action, and other devices get a share action
				// instead. These intents and the open action all start
				// StartPauseNotificationActivity, which tells them apart by their action strings.
				boolean bHasTelephony = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

				Intent smsIntent = null;
				Intent shareIntent = null;

				if (bHasTelephony == true) {
					smsIntent = new Intent(context, StartPauseNotificationActivity.class);
					smsIntent.setAction("NotificationSMSReport");
					smsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				} else {
					shareIntent = new Intent(context, StartPauseNotificationActivity.class);
					shareIntent.setAction("NotificationShareReport");
					shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				}

				Intent openIntent = new Intent(context, StartPauseNotificationActivity.class);
				openIntent.setAction("NotificationEmailReport");
				openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);


				PendingIntent smsIntent2 = null;
				PendingIntent shareIntent2 = null;

				if (bHasTelephony == true) {
					smsIntent2 = PendingIntent.getActivity(context, 0, smsIntent, 0);
				} else {
					shareIntent2 = PendingIntent.getActivity(context, 0, shareIntent, 0);
				}
				PendingIntent openIntent2 = PendingIntent.getActivity(context, 0, openIntent, 0);

				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "MimmiChannel")
						.setSmallIcon(R.drawable.ic_report_white_24px)
						.setContentTitle(context.getString(R.string.app_name))
						.setAutoCancel(true)
						.setContentText(context.getString(R.string.app_month_reminder))
						.setDefaults(Notification.DEFAULT_ALL)
						.setOnlyAlertOnce(true);

				if (bHasTelephony == true) {
					mBuilder.addAction(R.drawable.ic_textsms_white_24px, context.getString(R.string.app_action_sms), smsIntent2);
				} else {
					mBuilder.addAction(R.drawable.ic_share_white_24px, context.getString(R.string.app_action_share), shareIntent2);
				}

                mBuilder.setColor(ColorUtils.getPrimaryColor(context));
				mBuilder.addAction(R.drawable.ic_email_white_24px, context.getString(R.string.app_action_open), openIntent2);

				// Creates an explicit intent for an Activity in your app
				Intent resultIntent = new Intent(context, MinistryAssistantMain.class);

				TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

				// Adds the back stack for the Intent (but not the Intent itself)
				stackBuilder.addParentStack(MinistryAssistantMain.class);

				// Adds the Intent that starts the Activity to the top of the stack
				stackBuilder.addNextIntent(resultIntent);
				// The task stack gives the main screen a back stack when the notification body is
				// tapped. FLAG_UPDATE_CURRENT updates an existing matching PendingIntent instead
				// of creating a new one.
				PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(resultPendingIntent);

				NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
				// The id is fixed, so a new reminder replaces an unread one instead of stacking up
				// beside it.
				mNotificationManager.notify(iNotificationIdMonthReminderId, mBuilder.build());
			} finally {
				realm.close();
			}
		}
	}
}
