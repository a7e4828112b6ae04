/*
 * Runs a background sync as a job. When started, it postpones itself if the app was used in the
 * last 30 minutes, and otherwise runs the sync on a new thread. The thread checks connectivity and
 * the Wi-Fi-only preference, then calls SyncManager, which works on that thread. SyncManager's
 * callbacks either post an authorization notification or record the outcome in the SyncTime
 * preference. The thread's completion paths call jobFinished with needsReschedule false, so this
 * class asks for retries only through the 30-minute alarm set by delaySync.
 */
package com.caldanix.fieldservice.helpfunctions;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.caldanix.fieldservice.MinistryAssistant;
import com.caldanix.fieldservice.StartPauseNotificationActivity;
import com.caldanix.fieldservice.internal.SyncManager;
import com.pierfrancescosoffritti.webbasedoauth.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SyncService extends JobService {

    /**
     * Returning false when deferring tells the dispatcher no work is left. Returning true keeps
     * the job open until the thread calls jobFinished; a caught exception is logged and still
     * returns true.
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        try {
            HelpFunctions.syncLog("onHandleIntent 1");
            // 30 * 60 * 1000 is 1,800,000 ms: if lastTimeUsed falls within the last 30 minutes,
            // the sync waits for the alarm instead.
            if (System.currentTimeMillis() - MinistryAssistant.lastTimeUsed() < 30 * 60 * 1000) {
                HelpFunctions.syncLog("MA used, delay sync");
                delaySync();
                return false;
            }
            HelpFunctions.syncLog("Can sync");
            doSync(this, jobParameters);
        }
        catch (Exception e){
            LogToSD.write("Sync service", HelpFunctions.getStackTrace(e));
        }
        return true;
    }

    /**
     * The work runs on a plain thread because onStartJob is called on the main thread and
     * startSyncingNoThread does the sync on the calling thread.
     */
    private void doSync(Context context, final JobParameters jobParameters){
        Thread t = new Thread(new Runnable() {
            public void run() {
                boolean hasInternet = PositionHelper.testInternetConnectionNoMessage(context);
                HelpFunctions.syncLog("In doSync 1");
                // Gets the user's network preference settings
                if (hasInternet) {
                    HelpFunctions.syncLog("Has internet");
                    // Only the Wi-Fi network state is read; it matters only when the Wi-Fi-only
                    // preference is set.
                    NetworkInfo networkInfo =
                            ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    SharedPreferences sharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(context);

                    final boolean onlyWifi = sharedPreferences.getBoolean(
                            "checkOnlySyncWifi", false);
                    String accountName = sharedPreferences.getString("accountName", null);

                    // When sync is limited to Wi-Fi and Wi-Fi is down, the job ends with neither a
                    // reschedule nor a delay alarm, so the next trigger has to start it again.
                    if (onlyWifi && !networkInfo.isConnected()) {
                        HelpFunctions.syncLog("Complete wakeful intent");
                        jobFinished(jobParameters, false);
                        return;
                    }
                    HelpFunctions.syncLog("Start syncing");
                    SyncManager.startSyncingNoThread(context, accountName, new SyncManager.IRequestAuthorization() {
                        // Called when the account needs authorization. It posts a notification
                        // that opens StartPauseNotificationActivity with action AuthorizeAccount
                        // on a rebuilt back stack. Notification id 0 and request code 0 mean a
                        // repeat request replaces the earlier notification and updates its pending
                        // intent.
                        @Override
                        public void onRequestAuthorization(Intent intent) {
                            String accountName = PreferenceManager.getDefaultSharedPreferences(SyncService.this).
                                    getString("accountName", null);
                            Intent notificationIntent = new Intent(SyncService.this, StartPauseNotificationActivity.class);
                            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_FROM_BACKGROUND);

                            notificationIntent.setAction("AuthorizeAccount");
                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(SyncService.this);
                            stackBuilder.addParentStack(StartPauseNotificationActivity.class);
                            stackBuilder.addNextIntent(notificationIntent);
                            PendingIntent resultPendingIntent =
                                    stackBuilder.getPendingIntent(
                                            0,
                                            PendingIntent.FLAG_UPDATE_CURRENT
                                    );

                            NotificationCompat.Builder mBuilder =
                                    new NotificationCompat.Builder(SyncService.this, "MimmiChannel");
                            mBuilder.setSmallIcon(android.R.drawable.ic_dialog_alert)
                                    .setTicker(getString(R.string.need_authorization))
                                    .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.need_authorization))
                                    .setContentText(getString(R.string.dont_have_access) + " " + accountName)
                                    .setColor(ColorUtils.getPrimaryColor(context))
                                    .setContentIntent(resultPendingIntent)
                                    .setAutoCancel(true);

                            final NotificationManagerCompat m_NotificationManager = NotificationManagerCompat.from(SyncService.this);
                            Notification notification = mBuilder.build();
                            m_NotificationManager.notify(0, notification);
                        }
                    }, new SyncManager.ISyncCompleteListner() {
                                @Override
                                public void onSyncComplete(int result) {
                                    // Result codes: 0 stores the current time as SyncTime, 1 is
                                    // only logged, 2 sets SyncTime to 1 (earlier than any time
                                    // case 0 stores), and 3 schedules another attempt in 30
                                    // minutes. Any other code just ends the job.
                                    switch (result) {
                                        case 0:
                                            HelpFunctions.syncLog("Sync OK");
                                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SyncService.this);
                                            sp.edit().putLong("SyncTime", System.currentTimeMillis()).commit();
                                            break;

                                        case 1:
                                            HelpFunctions.syncLog("Sync failed");
                                            LogToSD.write("SyncService", "Failed to sync");
                                            break;

                                        case 2:
                                            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(SyncService.this);
                                            shared.edit().putLong("SyncTime", 1).commit();
                                            LogToSD.write("SyncService", "Old version of file");
                                            break;

                                        case 3:
                                            HelpFunctions.syncLog("Files locked, delay");
                                            delaySync();
                                            break;
                                    }
                                    HelpFunctions.syncLog("Complete wakeful intent");
                                    // needsReschedule is false even after a failure or delay; the
                                    // alarm from case 3 is the only retry requested here.
                                    jobFinished(jobParameters, false);
                                }
                            },
                            true);
                } else {
                    HelpFunctions.syncLog("Complete wakeful intent");
                    jobFinished(jobParameters,false);
                    return;
                }
            }
        });
        t.start();
    }

    /**
     * Sets a one-shot wake-up alarm 30 minutes from now that broadcasts to SyncDelayReceiver,
     * which queues the sync work again. The same intent, request code 0 and flags 0 yield the same
     * PendingIntent each time, so a later call replaces a pending alarm rather than adding a
     * second one.
     */
    private void delaySync(){
        HelpFunctions.syncLog("Delaying syncing");
        Calendar cal = GregorianCalendar.getInstance();
        cal.add(Calendar.MINUTE, 30);
        Intent myAlarm1 = new Intent(this, SyncDelayReceiver.class);
        PendingIntent recurringAlarm1 = PendingIntent.getBroadcast(this, 0, myAlarm1,0);
        AlarmManager alarms1 = (AlarmManager)getSystemService(ALARM_SERVICE);
        alarms1.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), recurringAlarm1);
    }

    /**
     * Returning false means a stopped job is not retried; the sync thread is not interrupted and
     * keeps running.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }

}
