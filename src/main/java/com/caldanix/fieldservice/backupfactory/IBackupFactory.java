/*
 * Defines the contract for backup stores: restore and remove take a string backup id and report
 * success through a boolean callback, and BackupInfo describes one listed backup.
 */
package com.caldanix.fieldservice.backupfactory;

import android.content.Context;

import java.util.Date;

public interface IBackupFactory
{
    public interface IListComplete
    {
        void onListComplete(boolean bOK);
    }
    /**
     * One listed backup. The Drive factory puts the same file id in deleteID and restoreID.
     */
    class BackupInfo
    {
        public String deleteID;
        public String restoreID;
        public String name;
        public Date date;
        public int type;
    }

    public interface IBackupComplete
    {
        void onBackupComplete(boolean bOK);
    }

    public interface IRestoreComplete
    {
        void onRestoreComplete(boolean bOK);
    }
    void restoreBackup(final String sBackup, final Context context, final IRestoreComplete restoreComplete);

    public interface IRemoveComplete
    {
        void onRemoveComplete(boolean bOK);
    }
    void removeBackup(final String sBackup, final Context context, final IRemoveComplete removeComplete);
}
