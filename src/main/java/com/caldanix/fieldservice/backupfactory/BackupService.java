/*
 * Runs the scheduled backup job: when the ScheduleBackup preference is on, it first imports any
 * ministry or service report files into Realm, then writes a backup to the SD card, Google Drive
 * or both. The import step clears the default Realm, loads internal files, loads publication and
 * planner data in one transaction, and deletes the two files before backing up. doBackup works on
 * its own thread, reads the location bitmask and a one-time internet check, and records
 * LastSchedBackup after a successful backup. Each path ends by calling jobFinished without
 * rescheduling, because onStartJob returns true.
 */
package com.caldanix.fieldservice.backupfactory;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.crashlytics.android.Crashlytics;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.caldanix.fieldservice.StartPauseNotificationActivity;
import com.caldanix.fieldservice.helpfunctions.ColorUtils;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.PositionHelper;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.MinistryPlannerManager;
import com.caldanix.fieldservice.internal.PublicationManager;
import com.caldanix.fieldservice.internal.ServiceReportManager;
import com.pierfrancescosoffritti.webbasedoauth.R;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;

import java.util.Date;

public class BackupService extends JobService{
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // Final copy so the anonymous callbacks below can reach the job parameters.
        final JobParameters parameter = jobParameters;

        Fabric.with(this, new Crashlytics());
        Crashlytics.getInstance().core.log("BackupService");
        // Wrapped in its own try so a failure to tag the crash report cannot stop the job.
        try { Crashlytics.getInstance().core.setString("CurrentService", getClass().getName()); } catch (Exception e) {}

        // The preference defaults to false, so an unset preference ends the job at once.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ScheduleBackup", false))
            jobFinished(parameter, false);
        else {
            try {
                // When either file exists, its data is brought into Realm before any backup is
                // written, so the backup holds the imported data.
                if (MinistryManager.ministryFileExists(this) || ServiceReportManager.serviceFileExists(this)) {
                    Realm realm = Realm.getDefaultInstance();
                    try {
                        // Empties the whole default Realm so the import below starts from a blank
                        // store.
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                realm.deleteAll();
                            }
                        });
                    } finally {
                        realm.close();
                    }

                    final Context context = this;
                    // The outcome arrives through the callback: a result of 0 goes on to import
                    // and backup, and any other value ends the job with nothing backed up.
                    FileManager.loadInternalFiles(this, new FileManager.LoadOperationInterface() {
                        @Override
                        public void onFileOperationComplete(int results) {
                            if (results == 0) {
                                Realm tmpRealm = Realm.getDefaultInstance();
                                try {
                                    // Both managers load inside one transaction, so their data
                                    // commits together.
                                    tmpRealm.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            PublicationManager.getInstance(realm).loadFromFile(context);
                                            MinistryPlannerManager.getInstance(realm).loadFromFile(context);
                                        }
                                    });

                                    // The files are removed only after the transaction returns, so
                                    // a later run skips the import and goes straight to doBackup.
                                    ServiceReportManager.deleteServiceFile(context);
                                    MinistryManager.deleteMinistryFile(context);
                                } finally {
                                    tmpRealm.close();
                                }

                                // BackupService.this is needed because plain this here is the
                                // anonymous callback, not a Context.
                                doBackup(BackupService.this, parameter);
                            } else {
                                jobFinished(parameter, false);
                            }
                        }
                    }, "BackupService");
                } else {
                    doBackup(this, parameter);
                }
            } catch (Exception e) {
                // A setup failure is logged and ends the job, so the system is not left waiting
                // for jobFinished.
                LogToSD.write("ScheduleReciever (stopping service)", HelpFunctions.getStackTrace(e));
                jobFinished(parameter, false);
            }
        }

        // The job is finished asynchronously through jobFinished
        return true;
    }

    /**
     * Bit 0x1 of BackupLocations selects the SD card factory and bit 0x2 the Drive factory. With 3
     * and internet, the SD callback leaves the job open and the Drive callback ends it. With 3 and
     * no internet, only the SD factory runs and its callback ends the job.
     */
    private void doBackup(final Context context, final JobParameters parameter) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                        context);
                // Defaults to 5 and is handed unchanged to each factory as numBackups.
                int numBackups = sharedPreferences.getInt("ScheduleFiles", 5);
                int backupLocations = sharedPreferences.getInt("BackupLocations", 1);
                // The connection is tested once, and the callbacks reuse this value, so a dropped
                // connection later is not seen here.
                final boolean hasInternet = PositionHelper.testInternetConnectionNoMessage(context);

                // No location can run, so end the job here.
                if ((backupLocations & 0x1) == 0 && ((backupLocations & 0x2) == 0 || !hasInternet)) {
                    jobFinished(parameter, false);
                }
                if ((backupLocations & 0x1) != 0) {
                    new SDCardBackupFactory().makeBackup(BackupService.this, numBackups, new IBackupFactory.IBackupComplete() {
                        @Override
                        public void onBackupComplete(boolean success) {
                            if (success) {
                                sharedPreferences.edit().putLong("LastSchedBackup", new Date().getTime()).commit();
                            }

                            // Ends the job only when the Drive branch will not run; otherwise that
                            // branch's callback ends it.
                            if (!((backupLocations & 0x2) != 0) || !hasInternet) {
                                jobFinished(parameter, false);
                            }
                        }
                    });
                }

                if (((backupLocations & 0x2) != 0) && hasInternet) {
                    // The authorization callback does not start an activity. It posts a
                    // notification whose tap opens StartPauseNotificationActivity with the action
                    // AuthorizeAccount.
                    GDriveBackupFactory factory = new GDriveBackupFactory(new GDriveBackupFactory.IRequestAuthorization() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onRequestAuthorization(Intent intent, boolean fromBackground) {
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BackupService.this);
                            String accountName = pref.getString("accountName", null);

                            Intent intent2 = new Intent(BackupService.this, StartPauseNotificationActivity.class);
                            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_FROM_BACKGROUND);
                            intent2.setAction("AuthorizeAccount");

                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(BackupService.this);
                            stackBuilder.addParentStack(StartPauseNotificationActivity.class);
                            stackBuilder.addNextIntent(intent2);

                            // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending
                            // intent and replaces its extras.
                            PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                            NotificationCompat.Builder builder = new NotificationCompat.Builder(BackupService.this, "MimmiChannel")
                                    .setSmallIcon(android.R.drawable.ic_dialog_alert)
                                    .setTicker(getString(R.string.notificationBackupAuthTicker))
                                    .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.notificationBackupAuthTicker))
                                    .setContentText(getString(R.string.notificationBackupAuth) + " " + accountName)
                                    .setContentIntent(contentIntent)
                                    .setAutoCancel(true)
                                    .setColor(ColorUtils.getPrimaryColor(BackupService.this));

                            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(BackupService.this);

                            // A fixed id of 0 means a repeated request replaces the earlier
                            // notification instead of adding another.
                            notificationManager.notify(0, builder.build());
                        }
                    });

                    factory.makeBackup(BackupService.this, numBackups, new IBackupFactory.IBackupComplete() {
                        @Override
                        public void onBackupComplete(boolean success) {
                            if (success) {
                                sharedPreferences.edit().putLong("LastSchedBackup", new Date().getTime()).commit();
                            }

                            // Ends the job whether the Drive backup succeeded or not. Only the
                            // timestamp depends on success.
                            jobFinished(parameter, false);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returning false tells the dispatcher not to reschedule a job it has stopped.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
