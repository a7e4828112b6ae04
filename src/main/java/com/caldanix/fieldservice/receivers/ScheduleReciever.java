package com.caldanix.fieldservice.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.caldanix.fieldservice.backupsync.BackupService;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.utils.LogToSD;

/**
 * Receives the repeating backup alarm set by ConsistancyChecks.setupBackupSchedule and hands the
 * backup to BackupService as WorkManager work. BackupService itself checks the "ScheduleBackup"
 * setting and which locations to back up to.
 */
public class ScheduleReciever extends BroadcastReceiver {

    /**
     * One unique work name, so an alarm that fires while the previous backup still runs does not
     * start a second one.
     */
    public static final String BACKUP_WORK_NAME = "scheduled-backup";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(BackupService.class).build();
            WorkManager.getInstance(context.getApplicationContext())
                    .enqueueUniqueWork(BACKUP_WORK_NAME, ExistingWorkPolicy.KEEP, request);
        } catch (Exception e) {
            LogToSD.write("ScheduleReciever", HelpFunctions.getStackTrace(e));
        }
    }
}
