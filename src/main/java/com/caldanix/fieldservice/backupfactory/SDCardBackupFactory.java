/*
 * Keeps backups as files in the app's external directory, one file per backup, and restores them
 * into the database. File names are built from the current date with zero padding, so name order
 * is date order. The listing helper sorts paths newest first, and the scheduled backup uses that
 * order to prune old scheduled files after a successful save. Listing, deleting and restoring all
 * identify a backup by its full path, which is stored as both the delete ID and the restore ID.
 * FileManager writes and reads the data and reports back through callbacks, so results reach the
 * caller through the listener interfaces rather than as return values.
 */
package com.caldanix.fieldservice.backupfactory;

import android.content.Context;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.RealmHelper;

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

public class SDCardBackupFactory implements IBackupFactory {


    /**
     * Lists every .mab and .mabackup file, scheduled or manual, newest first. If the directory
     * cannot be read the list is empty, yet the listener is still told true.
     */
    public ArrayList<BackupInfo> listCurrentBackups(final Context context, IListComplete listComplete) {

        ArrayList<String> allSchedExportFiles = getAllSchedExportFiles(false, context);

        ArrayList<BackupInfo> backupInfos = new ArrayList<BackupInfo>();
        if(allSchedExportFiles!=null){
            for(String currentBackupName : allSchedExportFiles){
                File currentBackup = new File(currentBackupName);
                BackupInfo info = new BackupInfo();
                info.deleteID = currentBackupName;
                info.restoreID = currentBackupName;
                info.type = 0;
                info.name = currentBackup.getName();
                // The date comes from the file's modification time, not from the date in its name.
                info.date = new Date(currentBackup.lastModified());
                backupInfos.add(info);
            }
        }

        if(listComplete!=null) listComplete.onListComplete(true);
        return backupInfos;
    }

    /**
     * Saves under a fresh dated name without the -sched marker, so the pruning in makeBackup never
     * deletes it. A null path or a thrown exception reports false at once; otherwise FileManager's
     * callback supplies the result.
     */
    public void makeManualBackup(final Context context, final IBackupComplete backupComplete) {
        final File file = getBackupFile(context, false);
        if(file==null){
            if(backupComplete!=null) backupComplete.onBackupComplete(false);
            return;
        }
        try{
            FileManager.saveExternalFiles(context, new FileManager.FileOperationInterface() {
                @Override
                public void onFileOperationComplete(boolean bSuccess) {
                    if(backupComplete!=null) backupComplete.onBackupComplete(bSuccess);
                }
            }, file, "SDCardBackupFactory");
        }catch (Exception e){
            if(backupComplete!=null) backupComplete.onBackupComplete(false);
        }
    }

    /**
     * Saves a scheduled backup, with -sched in its name, and then keeps only the newest
     * iNumberOfFiles scheduled files. The listener hears the save result before pruning runs, and
     * pruning runs only when the save succeeds.
     */
    public void makeBackup(final Context context, final int iNumberOfFiles, final IBackupComplete backupComplete) {
        final File file = getBackupFile(context, true);
        if(file==null){
            if(backupComplete!=null) backupComplete.onBackupComplete(false);
            return;
        }

        try {
            FileManager.saveExternalFiles(context, new FileManager.FileOperationInterface() {
                @Override
                public void onFileOperationComplete(boolean bSuccess) {
                    if(backupComplete!=null) backupComplete.onBackupComplete(bSuccess);
                    //make sure that only the latest iNumberOfFiles are kept in place
                    if(bSuccess){
                        ArrayList<String> fileNames = getAllSchedExportFiles(true, context);
                        if(fileNames!=null){
                            //we need to sort the files again with the newest last
                            Collections.reverse(fileNames);
                            // After the reverse the oldest file is at index 0, so each pass
                            // deletes it. Example: with five scheduled files and iNumberOfFiles 3,
                            // the two oldest are deleted. A failed delete is ignored and the entry
                            // still leaves the list, so the loop always ends.
                            while(fileNames.size()>iNumberOfFiles){
                                //oldest file
                                File fileTodelete = new File(fileNames.get(0));
                                //try to delete it
                                fileTodelete.delete();
                                //remove item from list
                                fileNames.remove(0);
                            }
                        }
                    }
                }
            }, file, "SDCardBackupFactory 2");
        } catch (Exception e) {
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
            if(backupComplete!=null) backupComplete.onBackupComplete(false);
        }
    }

    @Override
    public void restoreBackup(String backupFile, Context context, final IRestoreComplete restoreComplete) {
        InputStream rawStream = null;
        try {
            HelpFunctions.debugLoading("Backup factory, restore backup 1 " + backupFile);

            final boolean bSingleFileFormat = backupFile.toLowerCase().endsWith(".mabackup");

            final InputStream fis;
            rawStream = new FileInputStream(new File(backupFile));
            if(bSingleFileFormat){
                fis = new GZIPInputStream(rawStream);
            }else{
                fis = rawStream;
            }

            JsonFactory f;
            if(bSingleFileFormat){
                f = new SmileFactory();
            }else{
                f = new JsonFactory();
            }

            final JsonParser jp = f.createParser(fis);
            // The backup opened, so the data it replaces is cleared now.
            RealmHelper.clearAll();
            // Clearing this local hands the stream to the callback, which closes it through fis;
            // from here on the catch block no longer closes it.
            rawStream = null;

            // The callback reports the result first and only then closes the parser and the
            // stream, so both stay open while FileManager reads.
            FileManager.loadExternalFile(context, jp, new FileManager.FileOperationInterface() {
                @Override
                public void onFileOperationComplete(boolean bSuccess) {
                    if(restoreComplete!=null) restoreComplete.onRestoreComplete(bSuccess);

                    try {
                        jp.close();
                        if(fis!=null) fis.close();
                    } catch (IOException e) {
                        HelpFunctions.debugLoading("Backup factory, restore backup failed");
                        LogToSD.write("restore backuo", e.getMessage() + HelpFunctions.getStackTrace(e));
                    }
                }
            }, !bSingleFileFormat, "SDCardBackupFactory 3");
        } catch (Exception e) {
            HelpFunctions.debugLoading("Backup factory, restore backup failed 2");
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
            // This is reached with an open stream when, for example, the gzip header is invalid;
            // the database is not cleared in that case, because clearAll runs only after the
            // parser is created.
            if(rawStream!=null){
                try {
                    rawStream.close();
                } catch (IOException ignored) {
                }
            }
            if(restoreComplete!=null) restoreComplete.onRestoreComplete(false);
        }
    }

    @Override
    public void removeBackup(String deleteID, Context context, IRemoveComplete removeComplete) {
        File fileToDelete = new File(deleteID);
        boolean delete = fileToDelete.delete();
        if(removeComplete !=null) removeComplete.onRemoveComplete(delete);
    }

    //## HELPER FUNCTIONS ##

    private static File getBackupFile(Context context, boolean bScheduled){
        // Builds a path of the form MABackup-YYYY-MM-DD, with -sched added for scheduled backups,
        // and the .mabackup extension. Returns null when the directory is unavailable or anything
        // throws.
        try {
            String strExternalDir = HelpFunctions.getMinistryAssistantExternalDirectory(context);
            if(strExternalDir!=null){
                if(!strExternalDir.endsWith("/"))
                    strExternalDir += "/";

                Calendar calendar = Calendar.getInstance();
                StringBuilder backupName = new StringBuilder();
                backupName.append("MABackup-");
                backupName.append(calendar.get(Calendar.YEAR));
                backupName.append("-");
                // Calendar.MONTH counts from 0, hence the +1; for example, month index 2 becomes
                // 03, and the padding keeps name order equal to date order.
                if(calendar.get(Calendar.MONTH)+1<10) backupName.append("0");
                backupName.append(calendar.get(Calendar.MONTH)+1);
                backupName.append("-");
                if(calendar.get(Calendar.DAY_OF_MONTH)<10) backupName.append("0");
                backupName.append(calendar.get(Calendar.DAY_OF_MONTH));
                if(bScheduled) backupName.append("-sched");
                String strName = backupName.toString();

                File file = new File(strExternalDir + strName + ".mabackup");
                // Numbered suffixes are tried from -1 upward; if both the base name and -1 exist,
                // the loop tries -1, then -2, and returns -2. The file itself is not created here.
                if(file.exists()){
                    //make file unique
                    int i = 1;
                    while(file.exists()){
                        file = new File(strExternalDir + strName + "-" + i + ".mabackup");
                        i++;
                    }
                }

                return file;
            }
        } catch (Exception e) {
            LogToSD.write("getBackupFile", HelpFunctions.getStackTrace(e));
            return null;
        }

        return null;
    }

    /**
     * Returns full paths, newest first; when bOnlyScheduled is set, only names containing -sched
     * are kept. Returns null if the directory path is unavailable or anything throws.
     */
    private static ArrayList<String> getAllSchedExportFiles(final boolean bOnlyScheduled, Context context){
        try {
            String strExternalDir = HelpFunctions.getMinistryAssistantExternalDirectory(context);
            if(strExternalDir!=null){
                if(!strExternalDir.endsWith("/"))
                    strExternalDir += "/";

                 class BackupFileFilter implements FilenameFilter {
                    @Override
                    public boolean accept(File dir, String filename) {

                        if(bOnlyScheduled && !filename.contains("-sched"))
                            return false;

                        // .mab files are listed too, and restoreBackup reads them as plain JSON.
                        return filename.endsWith(".mab") || filename.endsWith(".mabackup");
                    }
                }

                File fileDirectory = new File(strExternalDir);
                String[] fileNames = fileDirectory.list(new BackupFileFilter());

                ArrayList<String> files = new ArrayList<String>();
                for(String fileName : fileNames){
                    files.add(strExternalDir + fileName);
                }

                class BackupComparator implements Comparator<String> {
                    @Override
                    public int compare(String file1, String file2) {
                        //compare the names without their extension, newest first
                        return file2.substring(0, file2.lastIndexOf('.')).compareTo(file1.substring(0, file1.lastIndexOf('.')));
                    }
                }

                //now sort the filenames
                Collections.sort(files, new BackupComparator());

                return files;
            }
        } catch (Exception e) {
            LogToSD.write("getAllSchedExportFiles", HelpFunctions.getStackTrace(e));
        }

        return null;
    }


}
