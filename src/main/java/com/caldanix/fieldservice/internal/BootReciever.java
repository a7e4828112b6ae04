/*
 * When this receiver gets its broadcast, it re-registers five scheduled jobs: the service report
 * reminder, the backup schedule, device sync, the service notification and today's visits
 * notification. Each setup call is wrapped in its own try block. If one throws, the failure is
 * logged with its stack trace to LogToSD and the remaining setups still run.
 */
package com.caldanix.fieldservice.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;

public class BootReciever extends BroadcastReceiver {
    public BootReciever() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            HelpFunctions.setupServiceReportReminder(context, false);
        } catch (Exception e) {
            LogToSD.write("setupServiceReportReminder",HelpFunctions.getStackTrace(e));
        }
        try {
            HelpFunctions.setupBackupSchedule(context);
        } catch (Exception e) {
            LogToSD.write("setupBackupSchedule",HelpFunctions.getStackTrace(e));
        }
        try {
            HelpFunctions.setupSyncDevices(context, false);
        } catch (Exception e) {
            // The log tag here is setupSyncSchedule, not the name of the method called, so search
            // the log for that tag.
            LogToSD.write("setupSyncSchedule",HelpFunctions.getStackTrace(e));
        }
        try {
            HelpFunctions.setupServiceNotification(context, false);
        } catch (Exception e) {
            LogToSD.write("setupServiceNotification",HelpFunctions.getStackTrace(e));
        }
        try {
            HelpFunctions.setupVisitsForTodayNotification(context, false);
        } catch (Exception e) {
            LogToSD.write("setupVisitsForTodayNotification",HelpFunctions.getStackTrace(e));
        }
    }
}
