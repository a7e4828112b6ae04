/*
 * Writes a dated backup file into the app's cache directory and, once the save succeeds, emails it
 * to the address stored in the backupAddr preference. makeManualBackup gets the file path from
 * getBackupFile, has FileManager save into it, and reports the outcome to the caller's callback.
 */
package com.caldanix.fieldservice.backupfactory;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;

import java.io.File;
import java.util.Calendar;

/**
 * Email backup factory class. Saves a backup file in the cache directory and sends it as
 * an email attachment
 */
public class EMailBackupFactory implements IBackupFactory {
    /**
     * Reports false at once when no path can be built. Otherwise the outcome comes from the save
     * callback, or from the catch if the save call throws first.
     */
    public void makeManualBackup(final Context context, final IBackupComplete backupComplete) {
        final File file = getBackupFile(context);

        if (file == null) {
            if (backupComplete != null)
                backupComplete.onBackupComplete(false);
            return;
        }

        // A one-element array so the anonymous callback can set it. It stops the catch from
        // reporting a second outcome if the callback already ran.
        final boolean[] reported = {false};
        try {
            FileManager.saveExternalFiles(context, new FileManager.FileOperationInterface() {
                @Override
                public void onFileOperationComplete(boolean success) {
                    reported[0] = true;
                    if (backupComplete != null)
                        backupComplete.onBackupComplete(success);

                    // The email is sent only after a successful save. backupAddr defaults to an
                    // empty string.
                    if (success) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        String tmpTo = preferences.getString("backupAddr", "");

                        HelpFunctions.sendBackupAsEMail(context, file, tmpTo);
                    }
                }
            }, file, "EMailBackupFactory");
        } catch (Exception e) {
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
            if (!reported[0] && backupComplete != null)
                backupComplete.onBackupComplete(false);
        }
    }

    /**
     * Returns null when the cache directory is null or an exception comes before a path is set.
     * Example: a month index of 2 and day 7 give "MABackup-YYYY-03-07.mabackup".
     */
    private static File getBackupFile(Context context) {
        File file = null;
        try {
            String saveFolder = HelpFunctions.getCacheDir(context);

            if (saveFolder != null) {
                file = new File(saveFolder);

                String fileName;
                Calendar cal = Calendar.getInstance();
                StringBuilder build = new StringBuilder();
                build.append("MABackup-"); build.append(cal.get(Calendar.YEAR)); build.append("-");
                if (cal.get(Calendar.MONTH) + 1 < 10) build.append("0");
                build.append(cal.get(Calendar.MONTH) + 1); build.append("-");
                if (cal.get(Calendar.DAY_OF_MONTH) < 10) build.append("0");
                build.append(cal.get(Calendar.DAY_OF_MONTH));

                fileName = String.format("%s%s", build.toString(), ".mabackup");

                // The name is appended with no separator, so the cache directory string must end
                // with one.
                file = new File(saveFolder + fileName);
                // A file from the same day is deleted first, so the save starts from an empty
                // path.
                if (file.exists()) file.delete();
            }
        }
        catch (Exception e) {
            LogToSD.write("getBackupFile", HelpFunctions.getStackTrace(e));
        }

        return file;
    }

    @Override
    public void removeBackup(String fileName, Context context, IRemoveComplete removeComplete) {

    }

    @Override
    public void restoreBackup(String fileName, final Context context, final IRestoreComplete restoreComplete) {

    }
}
