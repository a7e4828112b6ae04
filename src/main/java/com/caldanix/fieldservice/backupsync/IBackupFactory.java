/*
 * Common contract for backup destinations, with a BackupInfo record describing one stored backup
 * and one-method callbacks that report a boolean success when a list, backup, restore or remove
 * operation ends.
 */
package com.caldanix.fieldservice.backupsync;

import android.content.Context;

import java.util.Date;

public interface IBackupFactory {
    void removeBackup(String id, Context context, IRemoveComplete backupComplete);
    void restoreBackup(String id, Context context, IRestoreComplete backupComplete);

    class BackupInfo {
        public String restoreID;
        public String deleteID;
        public String name;
        public Date date;
        public int type;
    }

    interface IListComplete {
        void onListComplete(boolean success);
    }

    interface IBackupComplete {
        void onBackupComplete(boolean success);
    }

    interface IRestoreComplete {
        void onRestoreComplete(boolean success);
    }

    interface IRemoveComplete {
        void onRemoveComplete(boolean success);
    }
}
