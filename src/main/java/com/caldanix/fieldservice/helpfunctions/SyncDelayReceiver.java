package com.caldanix.fieldservice.helpfunctions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;

/**
 * Fired by the alarm that SyncService.delaySync sets, and schedules the sync job again.
 */
public class SyncDelayReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent wakefulIntent) {
        HelpFunctions.syncLog("Sync delay reciever, start wakeful service");

        // Uses the same service and tag as SyncReceiver, so delayed and regular syncs go through
        // the same job.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Job myJob = dispatcher.newJobBuilder()
                .setService(SyncService.class)
                .setTag("sync-service")
                .build();

        // mustSchedule throws if the job cannot be scheduled, so a failure is not silently
        // dropped.
        dispatcher.mustSchedule(myJob);
    }
}
