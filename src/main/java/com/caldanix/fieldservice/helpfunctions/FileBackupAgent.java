/*
 * Connects the app to Android key/value backup. onCreate registers one helper for a database file
 * and one for two shared-preference files. Backup and restore run while holding the lock from
 * FileManager.getFileLock(), and any failure is logged and rethrown as IOException. After a
 * restore, password checking is switched off and the account name and backup schedule entries are
 * removed.
 */
package com.caldanix.fieldservice.helpfunctions;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.FullBackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import java.io.IOException;

public class FileBackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate() {
        // The file name is relative to the app's files directory, and the helper keys tag these
        // entries inside the backup set, so renaming a key stops existing backups from reaching
        // its helper.
        BackupHelper files = new FileBackupHelper(this, "ministryassistant.realm");
        addHelper("mimmifiler", files);

        // Backs up the default preferences file and a second file named MyPrefsSettings.
        BackupHelper preff = new SharedPreferencesBackupHelper(this, "com.caldanix.fieldservice_preferences", "MyPrefsSettings");
        addHelper("preffiler", preff);
    }

    @Override
    public void onFullBackup(FullBackupDataOutput data) throws IOException {
        super.onFullBackup(data);
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldSt, BackupDataOutput data, ParcelFileDescriptor newSt) throws IOException {
        try {
            // The lock is held for the whole super call and released in finally, whether the call
            // succeeds or fails.
            FileManager.getFileLock().lock();
            super.onBackup(oldSt, data, newSt);
        } catch (Exception e) {
            LogToSD.write("FileBackup", e.getMessage());
            LogToSD.write("FileBackup", HelpFunctions.getStackTrace(e));
            // Wrapping the failure keeps the declared IOException contract and attaches the
            // original exception as the cause.
            throw new IOException(e);
        } finally {
            FileManager.getFileLock().unlock();
        }
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newSt) throws IOException {
        try {
            FileManager.getFileLock().lock();
            super.onRestore(data, appVersionCode, newSt);
        } catch (Exception e) {
            LogToSD.write("FileBackup", e.getMessage());
            LogToSD.write("FileBackup", HelpFunctions.getStackTrace(e));
            throw new IOException(e);
        } finally {
            FileManager.getFileLock().unlock();
            // Runs after every restore attempt, including a failed one, and each edit is committed
            // on its own.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("checkUsePassword", false).commit();
            editor.remove("accountName").commit();
            editor.remove("ScheduleBackup").commit();
        }
    }

    @Override
    public void onRestoreFinished() {
        // Applies the same preference reset once the whole restore has finished.
        super.onRestoreFinished();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("checkUsePassword", false).commit();
        editor.remove("accountName").commit();
        editor.remove("ScheduleBackup").commit();
    }

}
