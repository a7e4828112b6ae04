package com.caldanix.fieldservice.helpfunctions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;

/**
 * Broadcast entry point that hands the sync off to SyncService as a dispatcher job.
 */
public class SyncReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent wakefulIntent) {
        HelpFunctions.syncLog("onRecieve, start wakeful service");
        // The tag "sync-service" matches SyncDelayReceiver, so both paths schedule the same job.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Job myJob = dispatcher.newJobBuilder()
                .setService(SyncService.class)
                .setTag("sync-service")
                .build();

        dispatcher.mustSchedule(myJob);
    }
}
