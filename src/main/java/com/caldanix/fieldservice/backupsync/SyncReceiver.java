/*
 * Receives a broadcast and queues SyncService through WorkManager under the unique name
 * "sync-service", the same name the delay receiver uses.
 */
package com.caldanix.fieldservice.backupsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.caldanix.fieldservice.utils.LogToSD;

/**
 * Broadcast entry point that hands the sync off to SyncService as a WorkManager job.
 */
public class SyncReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent wakefulIntent) {
        LogToSD.write("syncLog", "onRecieve, start wakeful service");
        // With KEEP, a broadcast that arrives while that work is pending or running is dropped.
        WorkManager.getInstance(context).enqueueUniqueWork("sync-service", ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(SyncService.class).build());
    }
}
