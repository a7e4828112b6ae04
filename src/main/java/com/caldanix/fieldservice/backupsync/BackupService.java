/*
 * Runs as a scheduled WorkManager job that backs up the app's data when the ScheduleBackup
 * preference is on. It writes to the SD card, Google Drive or both, chosen by the BackupLocations
 * bit mask. startWork returns a SettableFuture at once and does the work on the worker's
 * background executor, and each path ends by setting that shared future, either directly or from a
 * callback. If the ministry or service file is present, the Realm is first wiped and rebuilt from
 * those files, which are then deleted. A successful backup stores the current time in
 * LastSchedBackup, and Drive authorization requests show up as a notification.
 */
package com.caldanix.fieldservice.backupsync;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.StartPauseNotificationActivity;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.report.MinistryPlannerManager;
import com.caldanix.fieldservice.internal.report.PublicationManager;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.utils.ColorUtils;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.NetworkUtils;

import io.realm.Realm;

import java.util.Date;

import permissions.dispatcher.PermissionUtils;

public class BackupService extends ListenableWorker {

    /**
     * Shared by startWork and doBackup and completed by whichever callback finishes the job;
     * WorkManager treats the work as finished once it is set.
     */
    SettableFuture<Result> mFuture;

    public BackupService() {
        super(null, null);
    }

    public BackupService(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableFuture<Result> startWork() {
        try {
            // Tags the crash log with this worker's class name so later reports show which job was
            // running.
            FirebaseCrashlytics.getInstance().log("BackupService");
            FirebaseCrashlytics.getInstance().setCustomKey("CurrentService", this.getClass().getName());
        }
        catch(Exception ex)
        {
            // Crash reporting is optional; ignore failures
        }

        // Created before the runnable is queued, so the future returned below is the same one the
        // background code later sets.
        mFuture = SettableFuture.create();

        // Everything below, including the Realm and file work, runs on the executor thread rather
        // than the thread that called startWork.
        getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // With scheduled backup turned off, the job reports failure at once without
                // touching any data.
                if(prefs.getBoolean("ScheduleBackup", false))
                {
                    try {
                        // The backup starts directly only when neither the ministry file nor the
                        // service file exists; otherwise those files are imported first.
                        if (!MinistryManager.ministryFileExists(getApplicationContext()) && !ServiceReportManager.serviceFileExists(getApplicationContext())) {
                            doBackup(getApplicationContext());
                        } else {
                            // Clear the Realm before Import
                            final Context context = getApplicationContext();
                            Realm realm = Realm.getDefaultInstance();
                            try {
                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        // deleteAll empties every table, so the import below
                                        // starts from an empty database.
                                        realm.deleteAll();
                                    }
                                });
                            } finally {
                                realm.close();
                            }

                            // Load Import DataBase
                            FileManager.loadInternalFiles(getApplicationContext(), new FileManager.LoadOperationInterface() {
                                @Override
                                public void onFileOperationComplete(int success) {
                                    // A result code of 0 counts as success; any other value fails
                                    // the job and skips the backup.
                                    if (success == 0) {
                                        Realm realm = Realm.getDefaultInstance();
                                        try {
                                            realm.executeTransaction(new Realm.Transaction() {
                                                @Override
                                                public void execute(Realm realm) {
                                                    // Both loads run in one transaction, so a throw from
                                                    // either cancels both.
                                                    PublicationManager.getInstance(realm).loadFromFile(context);
                                                    MinistryPlannerManager.getInstance(realm).loadFromFile(context);
                                                }
                                            });

                                            // The source files are deleted only after the
                                            // transaction commits, so the next run skips this
                                            // import branch and goes straight to doBackup.
                                            ServiceReportManager.deleteServiceFile(context);
                                            MinistryManager.deleteMinistryFile(context);
                                        } finally {
                                            realm.close();
                                        }

                                        // Reached only on the success path, after the imported
                                        // data has been committed.
                                        doBackup(getApplicationContext());
                                    } else {
                                        mFuture.set(Result.failure());
                                    }
                                }
                            }, BackupService.class.getSimpleName());
                        }
                    } catch (Exception e) {
                        // Any exception from the file checks, the wipe or starting the import is
                        // logged and fails the job.
                        LogToSD.write("ScheduleReciever (stopping service)", HelpFunctions.getStackTrace(e));
                        mFuture.set(Result.failure());
                    }
                }
                else
                {
                    mFuture.set(Result.failure());
                }
            }
        });

        return mFuture;
    }

    private void doBackup(final Context applicationContext) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        // Count passed to each factory's makeBackup, 5 when unset.
        int numFiles = prefs.getInt("ScheduleFiles", 5);
        // Bit 1: SD card backup, bit 2: Google Drive backup
        final int backupLocations = prefs.getInt("BackupLocations", 1);
        // Checked once, so both location decisions below use the same connectivity result.
        final boolean hasInternet = NetworkUtils.testInternetConnectionNoMessage(applicationContext);
        // No location can run, so end the work here.
        if((backupLocations & 1) == 0 && ((backupLocations & 2) == 0 || !hasInternet)) {
            // Example: BackupLocations 2 with no connection gives (2 & 1) == 0 and !hasInternet,
            // so the job fails here and neither branch below runs.
            mFuture.set(Result.failure());
        }
        // Example: BackupLocations 3 runs the SD card backup here and, with a connection, the
        // Drive backup below as well.
        if((backupLocations & 1) != 0) {
            new SDCardBackupFactory().makeBackup(getApplicationContext(), numFiles, new IBackupFactory.IBackupComplete() {
                @Override
                public void onBackupComplete(boolean success) {
                    if(success)
                    {
                        SharedPreferences prefs;
                        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        // Stores epoch milliseconds; commit writes synchronously on the callback's
                        // thread.
                        prefs.edit().putLong("LastSchedBackup", new Date().getTime()).commit();
                    }

                    // Finish here only if no Google Drive backup follows
                    if((backupLocations & 2) == 0 || !hasInternet)
                    {
                        // When Drive also runs, the SD result is not reported and only the Drive
                        // callback settles the job, so a failed SD backup can still end as
                        // success.
                        mFuture.set(success ? Result.success() : Result.failure());
                    }
                }
            });

        }
        // Needs both the Drive bit and the connection result taken at the start of doBackup.
        if((backupLocations & 2) != 0 && hasInternet) {
            GDriveBackupFactory factory = new GDriveBackupFactory(new GDriveBackupFactory.IRequestAuthorization() {
                @Override
                public void onRequestAuthorization(final Intent intent, boolean forResolve) {
                    String accountName = prefs.getString("accountName", null);
                    // The notification opens StartPauseNotificationActivity with action
                    // AuthorizeAccount, so the user can grant Drive access outside the background
                    // worker.
                    Intent i = new Intent(getApplicationContext(), StartPauseNotificationActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .addFlags(Intent.FLAG_FROM_BACKGROUND);
                    i.setAction("AuthorizeAccount");
                    String title = getApplicationContext().getString(R.string.strPermissionRequested);
                    String text = getApplicationContext().getString(R.string.strForAccount);
                    text += " " + accountName;


                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                    stackBuilder.addParentStack(StartPauseNotificationActivity.class);

                    // Adds the Intent that starts the Activity to the top of the stack
                    stackBuilder.addNextIntent(i);
                    // FLAG_IMMUTABLE meets the mutability flag that newer Android versions
                    // require, and FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with
                    // request code 0 instead of creating another.
                    PendingIntent resultPending = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(getApplicationContext(), "MimmiChannel")
                                    .setSmallIcon(android.R.drawable.ic_dialog_alert)
                                    .setTicker(title)
                                    .setContentTitle(getApplicationContext().getString(R.string.app_name) + " " + title)
                                    .setContentText(text)
                                    .setContentIntent(resultPending)
                                    .setAutoCancel(true)
                                    .setColor(ColorUtils.getPrimaryColor(getApplicationContext()));

                    NotificationManagerCompat mNotificationManager =
                            NotificationManagerCompat.from(getApplicationContext());
                    // From Android 13 (TIRAMISU), posting needs the POST_NOTIFICATIONS runtime
                    // permission; without it the notification is silently skipped.
                    if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU
                            || PermissionUtils.hasSelfPermissions(applicationContext, Manifest.permission.POST_NOTIFICATIONS)) {
                        // Fixed id 0 means a later request replaces an earlier notification
                        // instead of stacking.
                        mNotificationManager.notify(0, mBuilder.build());
                    }
                }
            });
            factory.makeBackup(getApplicationContext(), numFiles, new IBackupFactory.IBackupComplete() {
                @Override
                public void onBackupComplete(boolean success) {
                    if(success)
                    {
                        SharedPreferences prefs;
                        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        prefs.edit().putLong("LastSchedBackup", new Date().getTime()).commit();
                        // Whenever Drive runs, this result decides the job's outcome.
                        mFuture.set(Result.success());
                    }
                    else
                    {
                        mFuture.set(Result.failure());
                    }
                }
            });
        }
    }
}
