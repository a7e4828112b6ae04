/*
 * Writes the app's data to a dated file in the cache directory and, once the write succeeds, hands
 * that file to ShareUtils to send to the address stored in backupAddr. getBackupFile picks and
 * clears the target path, and makeManualBackup reports the outcome through IBackupComplete before
 * sending.
 */
package com.caldanix.fieldservice.backupsync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jaredrummler.android.device.DeviceName;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.ShareUtils;
import com.caldanix.fieldservice.utils.LogToSD;

import java.io.File;
import java.util.Calendar;

public class EMailBackupFactory implements IBackupFactory
{
    /**
     * Builds cacheRoot + MABackup-year-month-day-device name + .mabackup and deletes any existing
     * file of that name so the new backup replaces it. Returns null when the cache directory is
     * null, and exceptions are logged.
     */
    private static File getBackupFile(Context context) {
        File f = null;

        try {
            String cacheRoot = HelpFunctions.getCacheDir(context);
            if (cacheRoot != null) {
                f = new File(cacheRoot);

                Calendar now = Calendar.getInstance();
                StringBuilder fileName = new StringBuilder();
                fileName.append("MABackup-")
                        .append(now.get(Calendar.YEAR))
                        .append("-");
                // Calendar.MONTH counts from 0, so March is 2, becomes 3 and is padded to 03; days
                // below 10 are padded the same way.
                if ((now.get(Calendar.MONTH) + 1) < 10)
                    fileName.append("0");
                fileName.append(now.get(Calendar.MONTH) + 1)
                        .append("-");
                if (now.get(Calendar.DATE) < 10)
                    fileName.append("0");
                fileName.append(now.get(Calendar.DATE))
                        .append("-")
                        .append(DeviceName.getDeviceName());

                fileName = new StringBuilder(String.format("%s%s", fileName.toString(), ".mabackup"));
                // The name is joined to cacheRoot with no separator added, so the path depends on
                // the form cacheRoot already has.
                f = new File(cacheRoot + fileName.toString());
                if (f.exists())
                {
                    f.delete();
                }
            }
        } catch (Exception e) {
            LogToSD.write("getBackupFile", HelpFunctions.getStackTrace(e));
        }

        return f;
    }

    public void restoreBackup(String id, Context context, IRestoreComplete backupComplete)
    {

    }

    public void removeBackup(String id, Context context, IRemoveComplete backupComplete)
    {

    }

    public void makeManualBackup(final Context context, final IBackupComplete backupComplete)
    {
        final File file = getBackupFile(context);

        if(file == null)
        {
            if(backupComplete != null)
                backupComplete.onBackupComplete(false);
            return;
        }

        // A one-element array lets the anonymous callback set a flag the catch block can read, so
        // failure is not reported a second time if the callback already ran before an exception.
        final boolean[] notified = {false};
        try {
            FileManager.saveExternalFiles(context, new FileManager.FileOperationInterface() {
                @Override
                public void onFileOperationComplete(boolean success) {
                    notified[0] = true;
                    if(backupComplete != null)
                        backupComplete.onBackupComplete(success);

                    // The caller's callback runs before sending, and the file is sent only on
                    // success; an unset backupAddr gives an empty address.
                    if(success){
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                        String addr = sharedPref.getString("backupAddr", "");

                        ShareUtils.sendAsBinaryOrEmail(context, file, addr);
                    }
                }
            }, file, EMailBackupFactory.class.getSimpleName());
        } catch (Exception e) {
            // When saveExternalFiles throws, a log is written and failure is reported if not yet reported.
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
            if(!notified[0] && backupComplete != null)
                backupComplete.onBackupComplete(false);
        }
    }
}
