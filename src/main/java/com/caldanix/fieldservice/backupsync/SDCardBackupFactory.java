/*
 * Stores backups as files in the device's backup directory. It can create a new file, list the
 * existing ones newest first, restore one into the database and delete one. Backup names carry the
 * current date and the device name, and scheduled backups also carry a "-sched" marker. After a
 * successful scheduled backup, only the newest scheduled files are kept. Restore picks the format
 * by extension: ".mabackup" is read as gzip-compressed Smile and any other name as plain JSON.
 * Each operation reports its outcome through an optional callback.
 */
package com.caldanix.fieldservice.backupsync;

import android.content.Context;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.jaredrummler.android.device.DeviceName;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.zip.GZIPInputStream;

public class SDCardBackupFactory implements IBackupFactory
{
    /**
     * Builds a name of the form "MABackup-<year>-<MM>-<DD>-<device>", adds "-sched" for scheduled
     * runs and ends it with ".mabackup". Returns null if the backup directory is unavailable or
     * any step throws.
     */
    private static File getBackupFile(Context context, boolean bScheduledBackup)
    {
        try {
            String strBackupDir = StorageUtils.getBackupFileDirectory(context);
            if (strBackupDir == null)
                return null;

            // Paths are joined by string concatenation, so the directory needs a trailing slash.
            if (!strBackupDir.endsWith("/"))
                strBackupDir += "/";
            Calendar curDate = Calendar.getInstance();
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append("MABackup-");
            strBuilder.append(curDate.get(Calendar.YEAR));
            strBuilder.append("-");
            // Calendar.MONTH counts from zero, so 1 is added. Single digits get a leading zero so
            // that names sort by date as plain strings: MONTH 2 becomes "03", and day 7 becomes
            // "07".
            if ((curDate.get(Calendar.MONTH) + 1) < 10)
                strBuilder.append("0");
            strBuilder.append(curDate.get(Calendar.MONTH) + 1);
            strBuilder.append("-");
            if (curDate.get(Calendar.DAY_OF_MONTH) < 10)
                strBuilder.append("0");
            strBuilder.append(curDate.get(Calendar.DAY_OF_MONTH));
            strBuilder.append("-");
            strBuilder.append(DeviceName.getDeviceName());
            String strFileName = strBuilder.toString();
            if (bScheduledBackup)
                strFileName += "-sched";

            File outFile = new File(strBackupDir + strFileName + ".mabackup");
            int iAdd = 1;
            if (!outFile.exists())
                return outFile;

            // On a name clash the loop tries "-1", "-2" and so on until a free name is found. For
            // example, if the base name and "-1" both exist, the result ends in "-2.mabackup".
            while (outFile.exists()) {
                outFile = new File(strBackupDir + strFileName + "-" + iAdd + ".mabackup");
                iAdd += 1;
            }
            return outFile;
        }
        catch (Exception caught) {
            LogToSD.write("getBackupFile", HelpFunctions.getStackTrace(caught));
            return null;
        }
    }

    /**
     * Returns the full paths of ".mab" and ".mabackup" files, keeping only names that contain
     * "-sched" when bOnlyScheduled is set. Returns null if the directory is unavailable. If the
     * path is not a readable directory, File.list returns null, the loop throws, and the catch
     * also yields null.
     */
    private static ArrayList<String> getAllSchedExportFiles(final boolean bOnlyScheduled, Context context)
    {
        try {
            String strBackupDir = StorageUtils.getBackupFileDirectory(context);
            if (strBackupDir == null)
                return null;
            if (!strBackupDir.endsWith("/"))
                strBackupDir += "/";

            File dirSource = new File(strBackupDir);
            // The filter lets only names with an extension through, which the comparator below
            // depends on.
            String[] arResult = dirSource.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename)
                {
                    if (bOnlyScheduled)
                        return filename.contains("-sched") && (
                                filename.endsWith(".mab") || filename.endsWith(".mabackup"));
                    return filename.endsWith(".mab") || filename.endsWith(".mabackup");
                }
            });
            ArrayList<String> lstFullPaths = new ArrayList<String>();
            for (int i = 0; i < arResult.length; i++)
                lstFullPaths.add(strBackupDir + arResult[i]);

            // Sorts descending by name, so the newest backup comes first
            class BackupComparator implements Comparator<String>
            {
                public int compare(String s1, String s2)
                {
                    // Drops the extension before comparing in reverse order. Names
                    // begin with "MABackup-" and a zero-padded year-month-day, so this puts newer
                    // dates first, and a suffixed name sorts after its base name. The filter
                    // guarantees every name has an extension dot, so substring cannot go negative.
                    return s2.substring(0, s2.lastIndexOf('.')).compareTo(s1.substring(0, s1.lastIndexOf('.')));
                }
            }
            Collections.sort(lstFullPaths, new BackupComparator());
            return lstFullPaths;
        }
        catch (Exception caught) {
            LogToSD.write("getAllSchedExportFiles", HelpFunctions.getStackTrace(caught));
        }
        return null;
    }

    /**
     * Works synchronously and returns the list directly. A null list from the scan becomes an
     * empty result, and the callback still receives true.
     */
    public ArrayList<BackupInfo> listCurrentBackups(final Context context, final IListComplete listComplete)
    {
        boolean bOnlySchedBackups = false;
        ArrayList<String> lstBakFiles = getAllSchedExportFiles(bOnlySchedBackups, context);
        ArrayList<BackupInfo> lstResult = new ArrayList<BackupInfo>();
        if (lstBakFiles != null) {
            for (String curPath : lstBakFiles) {
                File curFile = new File(curPath);

                BackupInfo curBackupInfo = new BackupInfo();
                // The full path serves as both the delete and the restore identifier, which is
                // what removeBackup and restoreBackup expect.
                curBackupInfo.deleteID = curPath;
                curBackupInfo.restoreID = curPath;
                curBackupInfo.type = 0;
                curBackupInfo.name = curFile.getName();
                // The date shown is the file's last-modified time, not the date in its name.
                curBackupInfo.date = new Date(curFile.lastModified());
                lstResult.add(curBackupInfo);
            }
        }
        if (listComplete != null)
            listComplete.onListComplete(true);
        return lstResult;
    }

    /**
     * Manual backups get no "-sched" marker, so the pruning in makeBackup never deletes them. The
     * callback gets false if no file name can be built or if starting the save throws; otherwise
     * it gets the save's own result.
     */
    public void makeManualBackup(final Context context, final IBackupComplete backupComplete)
    {
        boolean bScheduledBackup = false;
        final File outFile = getBackupFile(context, bScheduledBackup);
        if (outFile == null) {
            if (backupComplete != null)
                backupComplete.onBackupComplete(false);
            return;
        }

        try {
            FileManager.saveExternalFiles(context, new FileManager.FileOperationInterface() {
                @Override
                public void onFileOperationComplete(final boolean bSuccess)
                {
                    if (backupComplete != null)
                        backupComplete.onBackupComplete(bSuccess);
                }
            }, outFile, "SDCardBackupFactory");
        }
        catch (Exception caught) {
            if (backupComplete != null)
                backupComplete.onBackupComplete(false);
        }
    }

    /**
     * Writes a scheduled backup and then trims the scheduled files down to iNumberOfFiles. The
     * count includes the file just written.
     */
    public void makeBackup(final Context context, final int iNumberOfFiles, final IBackupComplete backupComplete)
    {
        boolean bScheduledBackup = true;
        final File outFile = getBackupFile(context, bScheduledBackup);
        if (outFile == null) {
            if (backupComplete != null)
                backupComplete.onBackupComplete(false);
            return;
        }

        try {
            FileManager.saveExternalFiles(context, new FileManager.FileOperationInterface() {
                @Override
                public void onFileOperationComplete(final boolean bSuccess) {
                    // The caller is notified before pruning runs, and pruning is skipped when the
                    // save failed.
                    if (backupComplete != null)
                        backupComplete.onBackupComplete(bSuccess);
                    if (!bSuccess)
                        return;
                    // Keep only the newest iNumberOfFiles scheduled backups
                    boolean bOnlyScheduled = true;
                    ArrayList<String> lstAllFiles = getAllSchedExportFiles(bOnlyScheduled, context);
                    if (lstAllFiles != null) {
                        // The list arrives newest first, so reversing it puts the oldest at index
                        // 0. For example, with 5 scheduled files and iNumberOfFiles = 3, the two
                        // oldest are deleted.
                        Collections.reverse(lstAllFiles);
                        while (lstAllFiles.size() > iNumberOfFiles) {
                            File curFile = new File(lstAllFiles.get(0));
                            // The result of delete is not checked. The entry is removed from the
                            // list either way, so the loop always ends.
                            curFile.delete();
                            lstAllFiles.remove(0);
                        }
                    }
                }
            }, outFile, "SDCardBackupFactory 2");
        }
        catch (Exception caught) {
            LogToSD.write(caught.getMessage(), HelpFunctions.getStackTrace(caught));
            if (backupComplete != null)
                backupComplete.onBackupComplete(false);
        }
    }

    /**
     * strIdentifier is a full file path such as those returned by listCurrentBackups.
     */
    @Override
    public void restoreBackup(String strIdentifier, final Context context, final IRestoreComplete restoreComplete)
    {
        FileInputStream fileStream = null;
        try {
            // The extension check ignores case. Files made by getBackupFile end in ".mabackup" and
            // take the compressed path.
            boolean bUseCompression = strIdentifier.toLowerCase().endsWith(".mabackup");
            InputStream inputStream;
            fileStream = new FileInputStream(new File(strIdentifier));
            if (bUseCompression)
                inputStream = new GZIPInputStream(fileStream);
            else
                inputStream = fileStream;
            // Smile is Jackson's binary JSON format, so compressed backups need the Smile parser.
            JsonFactory curFactory = bUseCompression ? new SmileFactory() : new JsonFactory();
            final JsonParser jp = curFactory.createParser(inputStream);
            final InputStream fileInput = inputStream;

            // The backup opened, so the data it replaces is cleared now.
            RealmHelper.clearAll();
            FileManager.loadExternalFile(context, jp, new FileManager.FileOperationInterface() {
                @Override
                public void onFileOperationComplete(boolean bSuccess)
                {
                    if (restoreComplete != null)
                        restoreComplete.onRestoreComplete(bSuccess);
                    // The parser and stream are closed only after the result has been reported.
                    // They stay open for as long as the asynchronous load runs.
                    try {
                        jp.close();
                        if (fileInput != null)
                            fileInput.close();
                    }
                    catch (IOException caught) {
                        LogToSD.write("restore backuo", caught.getMessage() + HelpFunctions.getStackTrace(caught));
                    }
                }
            }, (!(bUseCompression)), "SDCardBackupFactory 3");
        }
        catch (Exception caught) {
            // This path closes the raw file stream, which is the one underlying any gzip wrapper.
            LogToSD.write(caught.getMessage(), HelpFunctions.getStackTrace(caught));
            if (fileStream != null) {
                try {
                    fileStream.close();
                }
                catch (IOException ignored) {
                }
            }
            if (restoreComplete != null)
                restoreComplete.onRestoreComplete(false);
        }
    }

    @Override
    public void removeBackup(String strIdentifier, Context context, IRemoveComplete removeComplete)
    {
        // Reports the result of File.delete, which is false when the file does not exist or cannot
        // be removed.
        File fileToRemove = new File(strIdentifier);
        boolean bRemoved = fileToRemove.delete();
        if (removeComplete != null)
            removeComplete.onRemoveComplete(bRemoved);
    }
}
