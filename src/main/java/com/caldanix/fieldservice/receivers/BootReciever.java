package com.caldanix.fieldservice.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.utils.LogToSD;

/**
 * The receiver class that sets up the alarms and notifications again
 */
public class BootReciever extends BroadcastReceiver {
    /**
     * Each setup step has its own try block, so if one step fails it is only logged to SD and the
     * remaining alarms and notifications are still set up.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Reset the reminder alarm
            ConsistancyChecks.setupServiceReportReminder(context, false);
        } catch (Exception e) {
            LogToSD.write("setupServiceReportReminder", HelpFunctions.getStackTrace(e));
        }

        try {
            // Reset the backup alarm
            ConsistancyChecks.setupBackupSchedule(context);
        } catch (Exception e) {
            LogToSD.write("setupBackupSchedule", HelpFunctions.getStackTrace(e));
        }

        try {
            // Reset the sync schedule
            ConsistancyChecks.setupSyncDevices(context,false);
        } catch (Exception e) {
            LogToSD.write("setupSyncSchedule", HelpFunctions.getStackTrace(e));
        }

        try {
            // Reset the service notification
            ConsistancyChecks.setupServiceNotification(context, false);
        }  catch (Exception e) {
            LogToSD.write("setupServiceNotification", HelpFunctions.getStackTrace(e));
        }

        try {
            // Reset the visits for today notification
            ConsistancyChecks.setupVisitsForTodayNotification(context, false);
        }  catch (Exception e) {
            LogToSD.write("setupVisitsForTodayNotification", HelpFunctions.getStackTrace(e));
        }
    }
}
