/*
 * Hooks the app into Android's key/value backup: onCreate registers one helper for the Realm
 * database file and one for two shared preference files. Backup and restore run while holding
 * FileManager's file lock so the copied files are not changed mid-operation, and failures are
 * logged and rethrown as IOException. After a restore, password use, the account name and
 * scheduled backup are reset, so those restored settings do not carry over.
 */
package com.caldanix.fieldservice.backupsync;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.FullBackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.utils.LogToSD;

import java.io.IOException;

public class FileBackupAgent extends BackupAgentHelper {

	@Override

	public void onCreate() {
	    FileBackupHelper objFileHelper = new FileBackupHelper(this, "ministryassistant.realm");
	    // Restore matches backup data to helpers by the keys mimmifiler and preffiler, so renaming
	    // them stops existing backups from reaching these helpers.
	    addHelper("mimmifiler", objFileHelper);

	    SharedPreferencesBackupHelper objPrefHelper = new SharedPreferencesBackupHelper(this, "com.caldanix.fieldservice_preferences", "MyPrefsSettings");
		addHelper("preffiler", objPrefHelper);
	}

	@Override
	public void onFullBackup(FullBackupDataOutput data) throws IOException
	{
		super.onFullBackup(data);
	}

	@Override
	public void onBackup (ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException
	{
		try 	
		{
			// The lock is released in finally even when the backup throws.
			FileManager.getFileLock().lock();
			super.onBackup(oldState, data, newState);
			
		} catch (Exception e) {
			LogToSD.write("FileBackup", e.getMessage());
			LogToSD.write("FileBackup", HelpFunctions.getStackTrace(e));
			throw new IOException(e);
		} finally {
			FileManager.getFileLock().unlock();
		}
	}
	
	@Override
	public void onRestore (BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException
	{
		try 	
		{
			FileManager.getFileLock().lock();
			
			super.onRestore(data, appVersionCode, newState);
		} catch (Exception e) {
			LogToSD.write("FileBackup", e.getMessage());
			LogToSD.write("FileBackup", HelpFunctions.getStackTrace(e));
			throw new IOException(e);
		} finally {
			// The reset below sits in finally, so it runs even when the restore failed;
			// onRestoreFinished repeats it.
			FileManager.getFileLock().unlock();
			
			// Reset password use, account and scheduled backup after a restore
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			SharedPreferences.Editor editor = prefs.edit();

			editor.putBoolean("checkUsePassword", false).commit();
			editor.remove("accountName").commit();
			editor.remove("ScheduleBackup").commit();
		}
	}
	
	@Override
    public void onRestoreFinished()
    {
		// Applies the same reset again after the whole restore has completed.
		super.onRestoreFinished();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean("checkUsePassword", false).commit();
		editor.remove("accountName").commit();
		editor.remove("ScheduleBackup").commit();
    }
}
