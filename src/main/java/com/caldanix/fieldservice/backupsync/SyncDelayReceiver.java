package com.caldanix.fieldservice.backupsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.caldanix.fieldservice.utils.LogToSD;

/**
 * Fired by the alarm that SyncService.delaySync sets, and schedules the sync job again.
 */
public class SyncDelayReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent wakefulIntent) {
        LogToSD.write("syncLog", "Sync delay reciever, start wakeful service");

        // Uses the same service and tag as SyncReceiver, so delayed and regular syncs go through
        // the same job.
        // KEEP leaves a sync that is already queued or running in place, so no second run starts.
        WorkManager.getInstance(context).enqueueUniqueWork("sync-service", ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(SyncService.class).build());
    }
}
