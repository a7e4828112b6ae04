/*
 * Runs as a WorkManager worker that syncs app data in the background, but not within 30 minutes of
 * the app being used. doWork checks how long ago the app was last used, and doSync then checks for
 * internet access and the Wi-Fi-only preference before handing off to SyncManager with two
 * callbacks. One callback posts a notification that opens StartPauseNotificationActivity to
 * authorize the stored account. The other records the outcome in shared preferences or schedules a
 * retry. Retries go through delaySync, which sets a one-shot alarm 30 minutes ahead that
 * broadcasts to SyncDelayReceiver.
 */
package com.caldanix.fieldservice.backupsync;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.caldanix.fieldservice.MinistryAssistant;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.StartPauseNotificationActivity;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.utils.ColorUtils;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.NetworkUtils;

import java.util.Calendar;

import permissions.dispatcher.PermissionUtils;

public class SyncService extends Worker {
    /**
     * Outcome returned by doWork. It is reset to success at the start of each run. doSync sets it
     * to failure when there is no internet or no required Wi-Fi, and doWork sets it to failure on
     * an exception; the sync callbacks never change it.
     */
    ListenableWorker.Result result;

    /**
     * Passes null for both context and parameters; only the two-argument constructor supplies the
     * context that doWork and its helpers read through getApplicationContext.
     */
    public SyncService()
    {
        //Dummy
        super(null,null);
    }

    public SyncService(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        result = ListenableWorker.Result.success();
        try {
            long lastUsed = System.currentTimeMillis() - MinistryAssistant.lastTimeUsed();
            // 30 minutes in milliseconds: 60 * 30 * 1000 = 1,800,000.
            long timeLimit =  60 * 30 * 1000;

            // If the app was used, say, 10 minutes ago (600,000 ms, below the limit), the sync is
            // skipped, a retry is set for 30 minutes later and the worker reports failure.
            if (lastUsed < timeLimit){
                delaySync();
                return ListenableWorker.Result.failure();
            }

            doSync(getApplicationContext());
        }
        catch (Exception exception) {
            // Any exception from the time check or the sync is logged to storage and turned into a
            // failure result.
            LogToSD.write("Sync service", HelpFunctions.getStackTrace(exception));
            result = ListenableWorker.Result.failure();
        }

        return result;
    }

    private void doSync(Context context){
        // With no internet connection nothing is synced and the result becomes failure.
        if (NetworkUtils.testInternetConnectionNoMessage(context)) {

            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // getNetworkInfo can return null when there is no Wi-Fi network, which the check below
            // allows for.
            NetworkInfo netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            boolean mSyncOnWiFi = sharedPreferences.getBoolean("checkOnlySyncWifi", false);
            final String accountName = sharedPreferences.getString("accountName", null);

            // Read as !mSyncOnWiFi || (netInfo != null && netInfo.isConnected()): with the
            // preference off the sync always runs, and with it on a connected Wi-Fi network is
            // required.
            if (!mSyncOnWiFi || netInfo != null && netInfo.isConnected()) {
                SyncManager.startSyncingNoThread(context, accountName, new SyncManager.IRequestAuthorization() {
                    @Override
                    public void onRequestAuthorization(Intent intent) {
                        final String accountName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("accountName", null);
                        final Intent backIntent = new Intent(getApplicationContext(), StartPauseNotificationActivity.class);
                        final PendingIntent pendingIntent;

                        backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .addFlags(Intent.FLAG_FROM_BACKGROUND);

                        // Add back stack for Intent.
                        backIntent.setAction("AuthorizeAccount");
                        // The parent stack of StartPauseNotificationActivity is placed behind it,
                        // so going back from the authorization screen stays inside the app.
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                        stackBuilder.addParentStack(StartPauseNotificationActivity.class);
                        stackBuilder.addNextIntent(backIntent);

                        // Create new pending intent
                        pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "MimmiChannel")
                                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                                .setTicker(getApplicationContext().getString(R.string.strPermissionRequested))
                                .setContentTitle(getApplicationContext().getString(R.string.app_name) + " " + getApplicationContext().getString(R.string.strPermissionRequested))
                                .setContentText(getApplicationContext().getString(R.string.strForAccount) + " " + accountName)
                                .setColor(ColorUtils.getPrimaryColor(context))
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true);

                        NotificationManagerCompat notificationManager =
                                NotificationManagerCompat.from(getApplicationContext());

                        // On Android 13 and later, posting needs the POST_NOTIFICATIONS runtime
                        // permission; without it the request is dropped and the user is not asked.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            !PermissionUtils.hasSelfPermissions(context, new String[]{Manifest.permission.POST_NOTIFICATIONS})) {
                            return;
                        }

                        // Id 0 is fixed, so a new authorization request replaces an earlier one
                        // still shown.
                        notificationManager.notify(0, builder.build());
                    }
                }, new SyncManager.ISyncCompleteListner() {
                    @Override
                    public void onSyncComplete(int result) {
                        // Codes other than 0 to 3 are ignored.
                        switch (result) {
                            case 0:
                                // On success the current time is stored under SyncTime; commit
                                // writes synchronously.
                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putLong("SyncTime", System.currentTimeMillis()).commit();
                                break;

                            case 1: // Failed to sync
                                LogToSD.write("SyncService", "Failed to sync");
                                break;

                            case 2: // Older file
                                // Stores 1 under SyncTime in place of a timestamp.
                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putLong("SyncTime", 1).commit();
                                LogToSD.write("SyncService", "Old version of file");
                                break;

                            case 3: // Try again later
                                delaySync();
                                break;
                        }
                    }
                }, true);
            }
            else {
                result = ListenableWorker.Result.failure();
            }
        }
        else {
            result = ListenableWorker.Result.failure();
        }
    }

    /**
     * Sets a one-shot wake-up alarm for now plus 30 minutes. The pending intent always has request
     * code 0 and the same target, so AlarmManager replaces a retry already scheduled rather than
     * adding a second one.
     */
    private void delaySync(){
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 30);

        Intent intentSyncDelay = new Intent(getApplicationContext(), SyncDelayReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intentSyncDelay, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }
}
