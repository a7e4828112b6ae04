/*
 * Stores, lists, restores and deletes app backups in Google Drive, using the account saved as
 * "accountName" in the default shared preferences. Every operation builds a client through
 * getDrive. The two backup methods first have FileManager.saveExternalFiles write local data to a
 * "GDCache" file, then upload it on an AsyncTask into the folder from getBackupFolder under a name
 * from getName; the scheduled variant then prunes with deleteOldBackups. Restore downloads into
 * memory, gunzips, parses Smile JSON and passes the parser to FileManager.loadExternalFile. Auth
 * failures go to the IRequestAuthorization handler: IllegalArgumentException clears the saved
 * account and requests a reset, recoverable ones pass the consent intent.
 */
package com.caldanix.fieldservice.backupfactory;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.RealmHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.zip.GZIPInputStream;

public class GDriveBackupFactory implements IBackupFactory
{
    /**
     * Callback for when Drive access needs the user: it gets the consent intent from a
     * user-recoverable exception with bReset false, or a null intent with bReset true after the
     * saved account name was removed because of an IllegalArgumentException.
     */
    public interface IRequestAuthorization
    {
        void onRequestAuthorization(Intent userRecoverableException, boolean bReset);
    }
    /**
     * May be null; then recoverable auth errors are only logged, and IllegalArgumentException
     * cases only clear the saved account.
     */
    private IRequestAuthorization mHandler = null;

    public GDriveBackupFactory(IRequestAuthorization _handler)
    {
        mHandler = _handler;
    }

    /**
     * Runs its Drive requests on the calling thread and returns the collected list directly;
     * listComplete is never called. Any failure yields whatever entries were gathered before it,
     * possibly an empty list.
     */
    public ArrayList<BackupInfo> listCurrentBackups(Context context, IListComplete listComplete)
    {
        ArrayList<BackupInfo> returnList = new ArrayList<BackupInfo>();
        try
        {
            SharedPreferences im = PreferenceManager.getDefaultSharedPreferences(context);
            String accountName = im.getString("accountName", null);
            Drive service = getDrive(context, accountName);
            // Only files of the app's own mime type that are not in the trash are matched.
            Drive.Files.List request = service.files().list()
                    .setQ("mimeType = 'application/vnd.mabackupbin' and trashed = false");
            // The response carries only the page token and these three file fields. Reading any
            // other File property below needs it added here.
            request.setFields("nextPageToken,files(createdTime,id,name)");

            // Each execute returns one page; the loop stops when the next page token is null or
            // empty, so a single-page result runs once.
            do
            {
                try
                {
                    FileList result = request.execute();
                    for (File file : result.getFiles())
                    {
                        String sFile = file.getName();
                        // The check ignores case, so "X.MAB" and "x.mabackup" both pass, while
                        // "x.mab.tmp" does not.
                        if(sFile.toLowerCase().endsWith(".mab") || sFile.toLowerCase().endsWith(".mabackup"))
                        {
                            BackupInfo info = new BackupInfo();
                            // One Drive file id serves both removeBackup and restoreBackup, which
                            // both take that id as sBackup.
                            info.deleteID = info.restoreID = file.getId();
                            info.name = file.getName();
                            // createdTime was requested in the fields above; DateTime.getValue
                            // gives milliseconds since the epoch, which Date expects.
                            info.date = new Date(file.getCreatedTime().getValue());
                            info.type = 1;
                            returnList.add(info);
                        }
                    }
                    // Moving the token forward is what advances the loop; without it the same page
                    // would be fetched again.
                    request.setPageToken(result.getNextPageToken());
                }
                catch (UserRecoverableAuthIOException userRecoverableException)
                {
                    if(mHandler != null)
                    {
                        mHandler.onRequestAuthorization(userRecoverableException.getIntent(), false);
                    }
                    else
                    {
                        LogToSD.write("GDriveBackupFactory.listCurrentBackups", userRecoverableException.getMessage() + HelpFunctions.getStackTrace(userRecoverableException));
                    }
                }
                catch (IOException e)
                {
                    LogToSD.write("GDriveBackupFactory.listCurrentBackups", e.getMessage() + HelpFunctions.getStackTrace(e));
                    // Clearing the token ends the loop after an I/O error, keeping the entries
                    // from earlier pages.
                    request.setPageToken(null);
                }
                catch(IllegalArgumentException e)
                {
                    // commit writes synchronously, so the account is gone before the handler is
                    // asked to reset.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().remove("accountName").commit();
                    try
                    {
                        if(mHandler != null)
                        {
                            mHandler.onRequestAuthorization(null, true);
                        }
                    }
                    catch (Exception e2){}
                }
            }
            while (request.getPageToken() != null && request.getPageToken().length() > 0);
        }
        catch (IOException e)
        {
            // Catches failures from building the client and request, before any page is fetched.
            LogToSD.write("GDriveBackupFactory.listCurrentBackups", e.getMessage() + HelpFunctions.getStackTrace(e));
        }
        catch(IllegalArgumentException e)
        {
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove("accountName").commit();
            if(mHandler != null)
            {
                mHandler.onRequestAuthorization(null, true);
            }
        }
        return returnList;
    }

    /**
     * A new client is built on every call. The DRIVE_FILE scope limits access to files this app
     * created or opened, which is why listing and folder lookup only see the app's own backups.
     */
    private Drive getDrive(Context context, String accountName)
    {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccountName(accountName);
        Drive service = new Drive.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), credential).build();
        return service;
    }

    /**
     * Scheduled backup: saves local data to GDCache, uploads it with a "-sched" name, then trims
     * scheduled backups to iNumberOfFiles. backupComplete receives the outcome on the main thread.
     */
    public void makeBackup(final Context context, final int iNumberOfFiles, final IBackupComplete backupComplete)
    {
        try
        {
            final SharedPreferences im = PreferenceManager.getDefaultSharedPreferences(context);
            final String accountName = im.getString("accountName", null);
            // Same cache path as makeManualBackup. backupFile is the destination for
            // saveExternalFiles, and the upload task rereads it through sFile.
            final String sFile = HelpFunctions.getMinistryAssistantDirectory() + "GDCache";
            java.io.File backupFile = new java.io.File(sFile);

            FileManager.saveExternalFiles(context, new FileManager.FileOperationInterface()
            {
                @Override
                public void onFileOperationComplete(boolean bSuccess)
                {
                    // bOK is set in doInBackground and read in onPostExecute, which AsyncTask runs
                    // after the background work finishes.
                    class saveTask extends AsyncTask<Void, Void, Void>
                    {
                        boolean bOK = false;

                        @Override
                        protected Void doInBackground(Void... v)
                        {
                            // A failed local save skips Drive entirely, so the callback gets
                            // false.
                            if (!bSuccess)
                            {
                                return null;
                            }
                            try
                            {
                                Drive service = getDrive(context, accountName);

                                // File's content.
                                java.io.File fileContent = new java.io.File(sFile);
                                // Specify media type and file-path for file.
                                FileContent mediaContent = new FileContent("application/vnd.mabackupbin", fileContent);

                                File metadata = new File();
                                // true adds "-sched" to the name, which deleteOldBackups requires
                                // before it will prune a file.
                                metadata.setName(getName(service, true));
                                metadata.setMimeType("application/vnd.mabackupbin");
                                // The upload goes into the folder whose id getBackupFolder
                                // returns, creating that folder first if needed.
                                metadata.setParents(Arrays.asList(getBackupFolder(service, accountName)));

                                service.files().create(metadata, mediaContent).execute();

                                // Pruning runs only after the create succeeded. If pruning throws
                                // an IOException, bOK stays false even though the new backup
                                // exists.
                                deleteOldBackups(context, service, iNumberOfFiles);
                                bOK = true;
                            }
                            catch (IllegalArgumentException e)
                            {
                                PreferenceManager.getDefaultSharedPreferences(context).edit().remove("accountName").commit();
                                if(mHandler != null)
                                {
                                    mHandler.onRequestAuthorization(null, true);
                                }
                            }
                            catch (UserRecoverableAuthIOException userRecoverableException)
                            {
                                if(mHandler != null)
                                {
                                    mHandler.onRequestAuthorization(userRecoverableException.getIntent(), false);
                                }
                                else
                                {
                                    LogToSD.write("GDriveBackupFactory.makeBackup", userRecoverableException.getMessage() + HelpFunctions.getStackTrace(userRecoverableException));
                                }

                            }
                            catch (IOException e)
                            {
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(final Void v)
                        {
                            if (backupComplete != null)
                            {
                                backupComplete.onBackupComplete(bOK);
                            }
                        }

                    }
                    saveTask task = new saveTask();
                    // The cast passes a null varargs array; doInBackground ignores its parameters.
                    task.execute( ( Void[] ) null );
                }
            }, backupFile, "GDriveBackupFactory 1");
        }
        catch(Exception e)
        {
            // Covers only the setup before saveExternalFiles; failures inside the task are handled
            // there.
            LogToSD.write("makeBackup", HelpFunctions.getStackTrace(e));
        }
    }

    /**
     * Same flow as makeBackup, but the name has no "-sched" suffix and no pruning follows, so
     * deleteOldBackups never removes these backups.
     */
    public void makeManualBackup(final Context context, final IBackupComplete backupComplete)
    {
        try
        {
            final SharedPreferences im = PreferenceManager.getDefaultSharedPreferences(context);
            final String accountName = im.getString("accountName", null);

            final String sFile = HelpFunctions.getMinistryAssistantDirectory() + "GDCache";
            java.io.File backupFile = new java.io.File(sFile);

            FileManager.saveExternalFiles(context, new FileManager.FileOperationInterface()
            {
                @Override
                public void onFileOperationComplete(boolean bSuccess)
                {

                    class saveTast extends AsyncTask<Void, Void, Void>
                    {
                        boolean bOK = false;

                        @Override
                        protected Void doInBackground(Void... unsued)
                        {
                            if (!bSuccess)
                            {
                                return null;
                            }
                            try
                            {
                                Drive service = getDrive(context, accountName);

                                // File's content.
                                java.io.File fileContent = new java.io.File(sFile);
                                // Specify media type and file-path for file.
                                FileContent mediaContent = new FileContent("application/vnd.mabackupbin", fileContent);

                                File metadata = new File();
                                // false leaves out "-sched", keeping manual backups out of the set
                                // deleteOldBackups counts.
                                metadata.setName(getName(service, false));
                                metadata.setMimeType("application/vnd.mabackupbin");
                                metadata.setParents(Arrays.asList(getBackupFolder(service, accountName)));

                                service.files().create(metadata, mediaContent).execute();

                                bOK = true;
                            }
                            catch (IllegalArgumentException e)
                            {
                                PreferenceManager.getDefaultSharedPreferences(context).edit().remove("accountName").commit();
                                if(mHandler != null)
                                {
                                    mHandler.onRequestAuthorization(null, true);
                                }
                            }
                            catch (UserRecoverableAuthIOException userRecoverableException)
                            {
                                if(mHandler != null)
                                {
                                    mHandler.onRequestAuthorization(userRecoverableException.getIntent(), false);
                                }
                                else
                                {
                                    LogToSD.write("GDriveBackupFactory.makeBackup1", userRecoverableException.getMessage() + HelpFunctions.getStackTrace(userRecoverableException));
                                }

                            }
                            catch (Exception e)
                            {
                                // Unlike makeBackup, every other failure here is logged rather
                                // than silently dropped; bOK stays false.
                                LogToSD.write("GDriveBackupFactory.makeBackup2", e.getMessage() + HelpFunctions.getStackTrace(e));
                            }

                            return null;
                        }

                        @Override
                        protected void onProgressUpdate(final Void... unsued)
                        {

                        }

                        @Override
                        protected void onPostExecute(final Void unused)
                        {
                            if (backupComplete != null)
                            {
                                backupComplete.onBackupComplete(bOK);
                            }
                        }

                    }
                    ;
                    saveTast task = new saveTast();
                    task.execute((Void[]) null);
                }
            }, backupFile, "GDriveBackupFactory 2");
        }
        catch(Exception e)
        {
            LogToSD.write("makeManualBackup", HelpFunctions.getStackTrace(e));
        }
    }

    @Override
    public void restoreBackup(final String sBackup, final Context context, final IRestoreComplete restoreComplete)
    {
        class loadTask extends AsyncTask<Void, Void, Void>
        {
            boolean bOK = false;
            private ProgressDialog dialog = new ProgressDialog(context);

            @Override
            protected Void doInBackground(Void... v)
            {
                try
                {
                    SharedPreferences im = PreferenceManager.getDefaultSharedPreferences(context);

                    {
                        String accountName = im.getString("accountName", null);
                        Drive service = getDrive(context, accountName);

                        // The whole backup is held in memory before parsing.
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                        // Downloads the file content rather than its metadata, throwing on HTTP or
                        // network errors to the outer catches.
                        service.files().get(sBackup).executeMediaAndDownloadTo(outputStream);

                        try
                        {
                            // The backup is expected to be gzip-compressed Smile binary JSON.
                            // GZIPInputStream reads the header here, so a file that isn't gzip
                            // fails before clearAll and the existing data is kept.
                            InputStream fis = new GZIPInputStream(new ByteArrayInputStream(outputStream.toByteArray()));
                            JsonFactory f = new SmileFactory();
                            final JsonParser jp = f.createParser(fis);

                            // The backup downloaded and opened, so the data it replaces is cleared
                            // now.
                            RealmHelper.clearAll();
                            // The callback stores the load result in bOK and closes both the
                            // parser and the gzip stream, so they are not closed on this path.
                            FileManager.loadExternalFile(context, jp, new FileManager.FileOperationInterface()
                            {
                                @Override
                                public void onFileOperationComplete(boolean bSuccess)
                                {
                                    bOK = bSuccess;
                                    try
                                    {
                                        if(jp != null)
                                        {
                                            jp.close();
                                        }
                                        if(fis != null)
                                        {
                                            fis.close();
                                        }
                                    }
                                    catch (IOException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }, false, "GDriveBackupFactory 3");

                        }
                        catch(IllegalArgumentException e)
                        {
                            PreferenceManager.getDefaultSharedPreferences(context).edit().remove("accountName").commit();
                            if(mHandler != null)
                            {
                                mHandler.onRequestAuthorization(null, true);
                            }
                        }
                        catch (UserRecoverableAuthException userRecoverableException)
                        {
                            if(mHandler != null)
                            {
                                mHandler.onRequestAuthorization(userRecoverableException.getIntent(), false);
                            }
                            else
                            {
                                LogToSD.write("GDriveBackupFactory.makeBackup", userRecoverableException.getMessage() + HelpFunctions.getStackTrace(userRecoverableException));
                            }

                        }
                        catch (UserRecoverableAuthIOException userRecoverableException)
                        {
                            if(mHandler != null)
                            {
                                mHandler.onRequestAuthorization(userRecoverableException.getIntent(), false);
                            }
                            else
                            {
                                LogToSD.write("GDriveBackupFactory.restoreBackup", userRecoverableException.getMessage() + HelpFunctions.getStackTrace(userRecoverableException));
                            }

                        }
                        catch (Exception e)
                        {
                            LogToSD.write("GDriveBackupFactory.restoreBackup", e.getMessage() + HelpFunctions.getStackTrace(e));
                        }
                    }
                }
                catch (UserRecoverableAuthIOException userRecoverableException)
                {
                    // The outer catches handle failures of getDrive and the download, which happen
                    // before clearAll, so existing data is untouched in these cases.
                    if(mHandler != null)
                    {
                        mHandler.onRequestAuthorization(userRecoverableException.getIntent(), false);
                    }
                    else
                    {
                        LogToSD.write("GDriveBackupFactory.restoreBackup", userRecoverableException.getMessage() + HelpFunctions.getStackTrace(userRecoverableException));
                    }
                }
                catch(IllegalArgumentException e)
                {
                    PreferenceManager.getDefaultSharedPreferences(context).edit().remove("accountName").commit();
                    if(mHandler != null)
                    {
                        mHandler.onRequestAuthorization(null, true);
                    }
                }
                catch(Exception e)
                {
                    LogToSD.write("GDriveBackupFactory.restoreBackup", e.getMessage() + HelpFunctions.getStackTrace(e));
                }


                return null;
            }

            @Override
            protected void onPreExecute()
            {
                // onPreExecute runs on the main thread before doInBackground, so the dialog is
                // visible for the whole download and load.
                dialog.setMessage(context.getString(R.string.IDS_LOAD_MSG_STR));
                dialog.show();
            }

            @Override
            protected void onPostExecute(final Void v)
            {
                // The callback runs before dismissal, and errors from dismissing are swallowed, so
                // a failed dismiss never blocks the result.
                if (restoreComplete != null)
                {
                    restoreComplete.onRestoreComplete(bOK);
                }
                try
                {
                    if (dialog.isShowing())
                    {
                        dialog.dismiss();
                    }
                }
                catch (Exception e)
                {
                    // nothing
                }
            }
        }
        loadTask task = new loadTask();
        task.execute((Void[]) null);

    }

    @Override
    public void removeBackup(final String sBackup, final Context context, final IRemoveComplete removeComplete)
    {
        class loadTask extends AsyncTask<Void, Void, Void>
        {
            boolean bOK = false;

            @Override
            protected Void doInBackground(Void... v)
            {
                try
                {
                    String accountName = PreferenceManager.getDefaultSharedPreferences(context).getString("accountName", null);
                    Drive service = getDrive(context, accountName);

                    service.files().delete(sBackup).execute();
                    bOK = true;
                }
                catch (UserRecoverableAuthIOException userRecoverableException)
                {
                    if(mHandler != null)
                    {
                        mHandler.onRequestAuthorization(userRecoverableException.getIntent(), false);
                    }
                    else
                    {
                        LogToSD.write("GDriveBackupFactory.removeBackup", userRecoverableException.getMessage() + HelpFunctions.getStackTrace(userRecoverableException));
                    }
                }
                catch(IllegalArgumentException e)
                {
                    PreferenceManager.getDefaultSharedPreferences(context).edit().remove("accountName").commit();
                    if(mHandler != null)
                    {
                        mHandler.onRequestAuthorization(null, true);
                    }
                }
                catch(Exception e)
                {
                    LogToSD.write("GDriveBackupFactory.removeBackup", e.getMessage() + HelpFunctions.getStackTrace(e));
                }
                return null;
            }

            @Override
            protected void onPostExecute(final Void v)
            {
                if (removeComplete != null)
                {
                    removeComplete.onRemoveComplete(bOK);
                }
            }
        }
        loadTask task = new loadTask();
        task.execute((Void[]) null);

    }

    /**
     * Finds a non-trashed folder named "MinistryAssistant" that the account owns and returns its
     * id. With several matches the first one returned is used; with none a new folder is created.
     */
    private String getBackupFolder(Drive service, String accountName) throws IOException
    {
        String sFolderID = null;
        boolean bFound = false;
        String query = String.format("mimeType = 'application/vnd.google-apps.folder' and " +
                "name = 'MinistryAssistant' and '%s' in owners and trashed = false", accountName);

        FileList result = service.files().list().setQ(query).setFields("files(id)").execute();
        // A single match, or the first of several, sets the id and skips creation.
        if (result != null && result.getFiles().size() > 0)
        {
            bFound = true;
            sFolderID = result.getFiles().get(0).getId();
        }
        if (!bFound)
        {
            File metadata = new File();
            metadata.setName("MinistryAssistant");
            metadata.setMimeType("application/vnd.google-apps.folder");

            // No parent is set, so Drive places the new folder in the root of My Drive; only its
            // id is requested back.
            sFolderID = service.files().create(metadata).setFields("id").execute().getId();
        }
        return sFolderID;
    }

    // Builds a dated backup name and appends a counter while that name already exists on Drive
    private String getName(Drive service, boolean bSchedule) throws IOException
    {
        // Calendar.MONTH is zero-based, hence the +1. Month and day below 10 get a leading zero,
        // so month index 2 with day 5 gives "-03-05".
        Calendar cal = Calendar.getInstance();
        StringBuilder sb = new StringBuilder();
        sb.append("MABackup-");
        sb.append(cal.get(Calendar.YEAR));
        sb.append("-");
        if(cal.get(Calendar.MONTH)+1 < 10)
        {
            sb.append("0");
        }
        sb.append(cal.get(Calendar.MONTH)+1);
        sb.append("-");
        if(cal.get(Calendar.DATE) < 10)
        {
            sb.append("0");
        }
        sb.append(cal.get(Calendar.DATE));
        String sFile = sb.toString();
        if(bSchedule)
        {
            sFile += "-sched";
        }

        String tempFile = String.format("%s%s", sFile, ".mabackup");

        // One request fetches names containing the base name, trashed ones included; the counter
        // loop below only checks this list and makes no further Drive calls.
        Drive.Files.List request = service.files().list().setQ("name contains '" + sFile + "'");
        request.setFields("files(name)");
        FileList result = request.execute();
        if(result.getFiles() != null && result.getFiles().size() > 0)
        {
            boolean bFound = false;
            for (File file : result.getFiles())
            {
                // Names are compared ignoring case, so an existing "mabackup-...mabackup" still
                // counts as taken.
                if (tempFile.compareToIgnoreCase(file.getName()) == 0)
                {
                    bFound = true;
                    break;
                }
            }

            // Example: with base.mabackup and base-1.mabackup present, the loop tries base-1
            // (taken) and base-2 (free) and returns base-2.mabackup.
            int iCounter = 1;
            while (bFound)
            {
                tempFile = String.format("%s-%d%s", sFile, iCounter, ".mabackup");
                bFound = false;
                for (File file : result.getFiles())
                {
                    if (tempFile.compareToIgnoreCase(file.getName()) == 0)
                    {
                        bFound = true;
                    }
                }
                iCounter++;
            }
        }

        return tempFile;
    }

    // Keeps only the newest iNumberOfFiles scheduled backups
    private void deleteOldBackups(Context context, Drive service, int iNumberOfFiles) throws IOException
    {
        // Candidates are files of the backup mime type owned by the account, trashed ones
        // included, whose lowercased name ends in ".mab" or ".mabackup", starts with "mabackup"
        // and contains "-sched". Manual backups therefore never count toward or get removed by the
        // limit.
        ArrayList<BackupFile> backupList = new ArrayList<>();
        String query = String.format("mimeType = 'application/vnd.mabackupbin' and '%s' in owners",
                PreferenceManager.getDefaultSharedPreferences(context).getString("accountName", null));

        Drive.Files.List request = service.files().list().setQ(query);
        request.setFields("nextPageToken,files(createdTime,id,name)");
        // Paging works as in listCurrentBackups, but an IOException here is thrown to makeBackup
        // instead of being caught.
        do
        {
            FileList result = request.execute();
            for (File file : result.getFiles())
            {
                String sFile = file.getName().toLowerCase();
                if((sFile.endsWith(".mab") || sFile.endsWith(".mabackup")) && sFile.startsWith("mabackup") && sFile.contains("-sched"))
                {
                    backupList.add(new BackupFile(file.getName(), new Date(file.getCreatedTime().getValue()), file.getId()));
                }
            }
            request.setPageToken(result.getNextPageToken());
        }
        while (request.getPageToken() != null && request.getPageToken().length() > 0);

        class BackupComparator implements Comparator<BackupFile>
        {
            @Override
            public int compare(BackupFile bf1, BackupFile bf2)
            {
                return bf1.date.compareTo(bf2.date);
            }
        }

        // Sorting by creation date oldest first lets remove(0) always take the oldest. Example:
        // five scheduled backups and iNumberOfFiles 3 deletes the two oldest; a limit of 0 or less
        // deletes all of them.
        Collections.sort(backupList, new BackupComparator());
        while (backupList.size() > iNumberOfFiles)
        {
            BackupFile delFile = backupList.remove(0);
            service.files().delete(delFile.sID).execute();
        }
    }

    /**
     * Holds the name, creation date and Drive id of one scheduled backup so the list can be sorted
     * by date and entries deleted by id.
     */
    class BackupFile
    {
        public BackupFile(String f, Date d, String id)
        {
            sFile = f;
            date = d;
            sID = id;
        }

        final String sFile;
        final Date date;
        final String sID;
    }

    /**
     * Checks Drive access on a new thread by issuing one list request and discarding the result.
     * Nothing is returned; on failure it clears a bad account, launches the consent screen, or
     * logs.
     */
    public static void testDriveService(Context context)
    {
        final Context newContext = context;
        Thread th = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    String accountName = PreferenceManager.getDefaultSharedPreferences(newContext).getString("accountName", null);
                    // Initialize credentials and service object.
                    GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                            newContext, Arrays.asList(DriveScopes.DRIVE_FILE));
                    credential.setSelectedAccountName(accountName);

                    Drive service = new Drive.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), credential).build();
                    Drive.Files.List request = service.files().list()
                            .setQ("mimeType = 'application/vnd.mabackupbin' and trashed = false");
                    request.execute();
                }
                catch (Exception e)
                {
                    // IllegalArgumentException is not a recoverable auth type, so after clearing
                    // the account it also falls through to the logging branch.
                    if(e instanceof IllegalArgumentException)
                    {
                        PreferenceManager.getDefaultSharedPreferences(newContext).edit().remove("accountName").commit();
                    }
                    if(e instanceof UserRecoverableAuthException)
                    {
                        Intent authIntent = ((UserRecoverableAuthException) e).getIntent();
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a Context that may
                        // not be an Activity.
                        authIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        newContext.startActivity(authIntent);
                    }
                    else if(e instanceof UserRecoverableAuthIOException)
                    {
                        Intent authIntent = ((UserRecoverableAuthIOException) e).getIntent();
                        authIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        newContext.startActivity(authIntent);
                    }
                    else
                    {
                        LogToSD.write("testDriveService", HelpFunctions.getStackTrace(e));
                        e.printStackTrace();
                    }
                }
            }
        });
        th.start();
    }
}
