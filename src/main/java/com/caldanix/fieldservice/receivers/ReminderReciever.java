/*
 * Handles the service report reminder alarm. If neither the ministry file nor the service report
 * file exists, the reminder is checked against the current Realm data at once. Otherwise it
 * empties the default Realm and loads the internal files. After a successful load it checks the
 * reminder, imports publications and planner items, and deletes both files. The reminder is then
 * set up again through ConsistancyChecks. showNotification picks one SMS-or-share action and one
 * Hourglass, NW Publisher or email action from the device features and the installed packages,
 * each opening StartPauseNotificationActivity with its own action string.
 */
package com.caldanix.fieldservice.receivers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.MinistryAssistantMain;
import com.caldanix.fieldservice.activities.StartPauseNotificationActivity;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.report.MinistryPlannerManager;
import com.caldanix.fieldservice.internal.report.MonthReport;
import com.caldanix.fieldservice.internal.report.PublicationManager;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.utils.ColorUtils;

import io.realm.Realm;

import java.util.Calendar;

import permissions.dispatcher.PermissionUtils;

/**
 * The receiver class for showing the reminder
 */
public class ReminderReciever extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Set debugging info
        try {
            // The Crashlytics log line and custom key tag any later crash report with this
            // receiver. A failure here is swallowed, so it cannot stop the reminder work.
            FirebaseCrashlytics.getInstance().log("ReminderReceiver");
            FirebaseCrashlytics.getInstance().setCustomKey("CurrentService", this.getClass().getName());
        } catch (Exception e) {
            // Just in case
        }

        try {
            // With neither file present there is nothing to import, so the reminder check runs
            // immediately against what Realm already holds.
            if (!MinistryManager.ministryFileExists(context) && !ServiceReportManager.serviceFileExists(context)) {
                showNotification(true, context);
            } else {
                // Delete all from local realm
                final Realm defaultRealm = Realm.getDefaultInstance();
                try {
                    // Every object in the default Realm is removed first, so the import below
                    // starts from an empty database. Closing in finally releases this instance
                    // even if the transaction throws.
                    defaultRealm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            realm.deleteAll();
                        }
                    });
                } finally {
                    defaultRealm.close();
                }

                // The callback's error code is treated as success only when it is 0. The callback
                // opens its own Realm instance, because the one above is already closed, and
                // closes it in finally.
                FileManager.loadInternalFiles(context, new FileManager.LoadOperationInterface() {
                    @Override
                    public void onFileOperationComplete(int error) {

                        Realm defaultRealm = Realm.getDefaultInstance();

                        // The reminder is considered only after a successful load, and before the
                        // import transaction runs.
                        try {
                            // Show notification
                            showNotification(error == 0, context);

                            // input the data
                            if (error == 0) {
                                // Insert the data
                                defaultRealm.executeTransaction(realm -> {
                                    // Both imports run inside one Realm transaction, so an
                                    // exception in either rolls the whole transaction back.
                                    PublicationManager.getInstance(realm).loadFromFile(context);
                                    MinistryPlannerManager.getInstance(realm).loadFromFile(context);
                                });

                                // Delete old files
                                ServiceReportManager.deleteServiceFile(context);
                                // The files are deleted only after the import transaction returns.
                                // After a load error they stay on disk, so the next broadcast
                                // takes this branch and tries the import again.
                                MinistryManager.deleteMinistryFile(context);
                            }
                        } finally {
                            defaultRealm.close();
                        }
                    }
                }, "ReminderReciver");
            }
        } catch (Exception ex) {
            // Failures in the check or the import are only printed, so the reminder below is still
            // set up again.
            ex.printStackTrace();
        }

        // Runs on every broadcast, even after a caught failure, so the next reminder is always set
        // up. This receiver passes true, where the boot receiver passes false.
        ConsistancyChecks.setupServiceReportReminder(context, true);
    }

    /**
     * Show the notifications
     *
     * @param newMonth Whether to show the notification
     */
    private void showNotification(boolean newMonth, Context context) {
        // Get the same day in the previous month
        Calendar cal = Calendar.getInstance();
        // Calendar.add clamps the day when needed. A day 31 moves to the last day of a shorter
        // previous month, and a January date moves into December of the year before.
        cal.add(Calendar.MONTH, -1);

        // A false newMonth means the file load failed, so nothing is shown and no Realm instance
        // is opened.
        if (newMonth) {
            Realm defaultRealm = Realm.getDefaultInstance();
            // Both the service year and the month report are looked up with the date one month
            // back, so the report checked is the previous calendar month relative to now.
            try {
                // Get the report for the last month
                MonthReport month = ServiceReportManager.getInstance(defaultRealm).getServiceYear(defaultRealm, cal.getTime()).getMonthReport(cal.getTime());

                // Only show if the report has not been sent and has actually been used
                if (!month.hasBeenSent() && !month.getMonthReport().isSessionEmpty()) {
                    // Check the device features and installed apps
                    boolean hasPhone = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

                    // These two checks choose exactly one export action, in priority order:
                    // Hourglass if installed, otherwise NW Publisher, otherwise email.
                    boolean hasHourGlass = HelpFunctions.isPackageInstalled("com.hourglass_app.hourglasstime", context);
                    boolean hasJWSPublish = HelpFunctions.isPackageInstalled("com.jwscheduler.jws", context);

                    // Pending intents for sms or share
                    PendingIntent pendingSendSMS = null;
                    // Only one of the SMS and share pending intents is created, chosen by
                    // FEATURE_TELEPHONY. The other stays null and is never added as an action.
                    PendingIntent pendingIntentShare = null;

                    // Intents for sms or share
                    Intent intentSendSMS = null;
                    Intent intentShare = null;

                    // Check if has a phone
                    if (hasPhone) {
                        // Intent to sms
                        intentSendSMS = new Intent(context, StartPauseNotificationActivity.class);

                        // Set the action for sms
                        intentSendSMS.setAction("NotificationSMSReport");

                        // Flags
                        intentSendSMS.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    } else {
                        // Create the export intent
                        intentShare = new Intent(context, StartPauseNotificationActivity.class);

                        // Action
                        intentShare.setAction("NotificationShareReport");

                        // Flags
                        intentShare.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }

                    // Setup for either hourglass, publisher or email
                    Intent intentHourGlassExport = null;

                    // Publisher intent
                    Intent intentAPNSSPublisherExport = null;

                    // Email intent
                    Intent intentEmailExport = null;

                    // Check where to send
                    if (hasHourGlass) {
                        // Send the file to hourglass
                        intentHourGlassExport = new Intent(context, StartPauseNotificationActivity.class);

                        // Set the action
                        intentHourGlassExport.setAction("NotificationHourglassReport");

                        // Flags
                        intentHourGlassExport.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    } else if (hasJWSPublish) {
                        // Publisher intent
                        intentAPNSSPublisherExport = new Intent(context, StartPauseNotificationActivity.class);

                        // Set the action
                        intentAPNSSPublisherExport.setAction("NotificationJWSPublisherReport");

                        // Flags
                        intentAPNSSPublisherExport.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    } else {
                        // Perform action upon clicking the notification
                        intentEmailExport = new Intent(context, StartPauseNotificationActivity.class);
                        // The action string is the only thing that tells these intents apart. All
                        // of them target the same activity and carry no extras.
                        intentEmailExport.setAction("NotificationEmailReport");

                        // Flags
                        intentEmailExport.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }

                    // Create pending intents
                    if (hasPhone) {
                        // Every PendingIntent here uses request code 0 and the same activity.
                        // Because Intent equality compares actions, each distinct action still
                        // gets its own PendingIntent instead of reusing another's.
                        pendingSendSMS = PendingIntent.getActivity(context, 0, intentSendSMS, PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingIntentShare = PendingIntent.getActivity(context, 0, intentShare, PendingIntent.FLAG_IMMUTABLE);
                    }

                    // Hourglass pending intent
                    PendingIntent pendingHourGlassIntent = null;

                    // Publisher pending intent
                    PendingIntent pendingAPNSSPublisherIntent = null;

                    // Email pending intent
                    PendingIntent pendingEmailIntent = null;

                    // Check where to send
                    if (hasHourGlass) {
                        // Export to hourglass
                        pendingHourGlassIntent = PendingIntent.getActivity(context, 0, intentHourGlassExport, PendingIntent.FLAG_IMMUTABLE);
                    } else if (hasJWSPublish) {
                        // Export to publisher
                        pendingAPNSSPublisherIntent = PendingIntent.getActivity(context, 0, intentAPNSSPublisherExport, PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        // Export to E-Mail
                        pendingEmailIntent = PendingIntent.getActivity(context, 0, intentEmailExport, PendingIntent.FLAG_IMMUTABLE);
                    }

                    // Create the notification builder
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "MimmiChannel")
                            .setSmallIcon(R.drawable.notification_report)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setAutoCancel(true)
                            .setContentText(context.getString(R.string.lblReportReminderLong))
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setOnlyAlertOnce(true);

                    // Add action
                    if (hasPhone) {
                        // The first action is SMS on devices with telephony and a generic share
                        // otherwise. With the export action added below, the notification always
                        // carries exactly two actions.
                        mBuilder.addAction(R.drawable.ic_action_sms_report, context.getString(R.string.lblSendReportSms), pendingSendSMS);
                    } else {
                        mBuilder.addAction(R.drawable.ic_title_share_default, context.getString(R.string.lblShare), pendingIntentShare);
                    }

                    // Set the color
                    mBuilder.setColor(ColorUtils.getPrimaryColor(context));

                    // Check if to use hourglass, publisher or email
                    if (hasHourGlass) {
                        // The labels for the two external apps are fixed strings, not string
                        // resources, so they are not translated.
                        mBuilder.addAction(R.drawable.ic_hourglass_mnu, "Hourglass", pendingHourGlassIntent);
                    } else if (hasJWSPublish) {
                        mBuilder.addAction(R.drawable.ic_jws_publisher, "NW Publisher", pendingAPNSSPublisherIntent);
                    } else {
                        mBuilder.addAction(R.drawable.ic_action_email_report, context.getString(R.string.lblSendReportEMail), pendingEmailIntent);
                    }

                    // Setup on click
                    Intent resultIntent = new Intent(context, MinistryAssistantMain.class);

                    // Builder for the back stack
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

                    // Adds the back stack and the Intent that starts the Activity to the top of the stack
                    stackBuilder.addParentStack(MinistryAssistantMain.class);
                    // Tapping the notification body opens MinistryAssistantMain with its declared
                    // parent stack built underneath, so Back moves through those parents.
                    stackBuilder.addNextIntent(resultIntent);

                    // Get a PendingIntent containing the entire back stack
                    PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                            0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    mBuilder.setContentIntent(resultPendingIntent);

                    // Notify
                    NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);

                    // Notify if allowed
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || PermissionUtils.hasSelfPermissions(context, "android.permission.POST_NOTIFICATIONS"))
                        mNotificationManager.notify(R.string.appbar_scrolling_view_behavior, mBuilder.build());
                }
            } finally {
                // Closed in finally, so the instance is released even when the report lookup or
                // the notification building throws.
                defaultRealm.close();
            }
        }
    }
}
