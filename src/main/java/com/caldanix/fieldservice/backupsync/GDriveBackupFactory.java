/*
 * Lists, uploads, restores and deletes app backups on Google Drive through the Drive v3 client, as
 * one implementation of IBackupFactory. Each operation reads the chosen account from the
 * "accountName" default preference and builds a fresh client with getDrive. Uploads first hand a
 * local cache file to FileManager.saveExternalFiles, then send that file from an AsyncTask into a
 * folder found or created by getBackupFolder, under a date-based name from getName. Restore and
 * delete also run in AsyncTasks whose onPostExecute reports to the caller's callback on the main
 * thread, while listCurrentBackups blocks the calling thread. Auth failures go to the
 * IRequestAuthorization handler: an IllegalArgumentException clears the stored account and asks
 * for an account only, and a UserRecoverableAuthIOException passes its recovery intent on.
 */
package com.caldanix.fieldservice.backupsync;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.jaredrummler.android.device.DeviceName;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.StorageUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Random;
import java.util.zip.GZIPInputStream;

public class GDriveBackupFactory implements IBackupFactory {

    /**
     * Runs one listing query on a new thread, and its only effects come from the catch block. An
     * IllegalArgumentException removes the stored account. A recoverable auth exception starts its
     * recovery intent straight from the given context. Because IllegalArgumentException is neither
     * auth type, it also reaches the final else and is logged.
     */
    public static void testDriveService(final Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                    // Null when no account has been stored yet; the value is passed unchanged to
                    // the credential.
                    String sAccount = sharedPref.getString("accountName", null);

                    GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                            context, Arrays.asList(DriveScopes.DRIVE_FILE));
                    credential.setSelectedAccountName(sAccount);

                    // Built inline here instead of through getDrive because getDrive is an
                    // instance method and this one is static.
                    Drive mDriveService = new com.google.api.services.drive.Drive.Builder(
                            AndroidHttp.newCompatibleTransport(),
                            JacksonFactory.getDefaultInstance(),
                            credential).setRootUrl(System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL)).build();
                    Drive.Files.List request = mDriveService.files().list()
                            .setQ("mimeType = 'application/vnd.mabackupbin' and trashed = false");
                    com.google.api.services.drive.model.FileList files = request.execute();
                } catch (Exception e) {
                    if (e instanceof IllegalArgumentException) {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                        sharedPref.edit().remove("accountName").commit();
                    }
                    if (e instanceof UserRecoverableAuthException) {
                        Intent gmailIntent = ((UserRecoverableAuthException) e).getIntent();
                        // FLAG_ACTIVITY_NEW_TASK is needed because the context may be an
                        // Application or Service context, and Android refuses to start an activity
                        // from those without a new task.
                        gmailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(gmailIntent);
                    } else if (e instanceof UserRecoverableAuthIOException) {
                        Intent gmailIntent = ((UserRecoverableAuthIOException) e).getIntent();
                        gmailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(gmailIntent);
                    } else {
                        LogToSD.write("testDriveService", HelpFunctions.getStackTrace(e));
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * gmailIntent is the recovery intent to start, or null with bAccountOnly true when the stored
     * account was removed and the user must pick one again.
     */
    public interface IRequestAuthorization {
        public void onRequestAuthorization(Intent gmailIntent, boolean bAccountOnly);
    }
    /**
     * May be null, and every use in this class checks for that before calling it. Without a
     * handler, auth problems are only logged.
     */
    private IRequestAuthorization mHandler;

    public GDriveBackupFactory(IRequestAuthorization mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * Blocks while it talks to Drive, so it has to be called off the main thread. It collects
     * every non-trashed file of the backup MIME type whose name ends in .mab or .mabackup, one
     * page per pass. For example, if page one returns token "t", the loop sets it and repeats, and
     * the last page's null token ends the loop. The list it returns is never null and may be
     * partial if a page fails.
     */
    public ArrayList<BackupInfo> listCurrentBackups(Context context, IListComplete listComplete) {
        ArrayList<BackupInfo> results = new ArrayList<BackupInfo>();

        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            String sAccount = sharedPref.getString("accountName", null);

            Drive mDriveService = getDrive(context, sAccount);

            Drive.Files.List request = mDriveService.files().list()
                    .setQ("mimeType = 'application/vnd.mabackupbin' and trashed = false");
            // nextPageToken must be among the requested fields, or getNextPageToken returns null
            // and only the first page is read. The file fields are limited to the three copied
            // into BackupInfo.
            request.setFields("nextPageToken,files(createdTime,id,name)");

            do {
                try {
                    com.google.api.services.drive.model.FileList files = request.execute();

                    for(com.google.api.services.drive.model.File file : files.getFiles()) {
                        String name = file.getName();
                        // The suffix test is case-insensitive, so "A.MAB" and "a.MaBackup" both
                        // count as backups.
                        if (name.toLowerCase().endsWith(".mab") || name.toLowerCase().endsWith(".mabackup")) {
                            BackupInfo backupInfo = new BackupInfo();
                            // The Drive file id serves as both the restore key and the delete key,
                            // and is passed back to restoreBackup and removeBackup as sBackup.
                            backupInfo.deleteID = backupInfo.restoreID = file.getId();
                            backupInfo.name = file.getName();
                            backupInfo.date = new Date(file.getCreatedTime().getValue());
                            backupInfo.type = 1;
                            results.add(backupInfo);
                        }
                    }
                    // A null or empty token from the last page makes the while condition false.
                    request.setPageToken(files.getNextPageToken());
                } catch (UserRecoverableAuthIOException e) {
                    if (mHandler != null) {
                        mHandler.onRequestAuthorization(e.getIntent(), false);
                    } else {
                        LogToSD.write("GDriveBackupFactory.listCurrentBackups", e.getMessage() + HelpFunctions.getStackTrace(e));
                    }
                }catch (IOException e) {
                    LogToSD.write("GDriveBackupFactory.listCurrentBackups", e.getMessage() + HelpFunctions.getStackTrace(e));
                    // Clearing the token stops paging after an I/O failure, so the pages read so
                    // far are still returned.
                    request.setPageToken(null);
                } catch (IllegalArgumentException e) {
                    // Exceptions thrown by the handler are swallowed here so the page loop can
                    // continue to its condition.
                    SharedPreferences.Editor editor = sharedPref.edit().remove("accountName");
                    editor.commit();
                    try {
                        if (mHandler != null) {
                            mHandler.onRequestAuthorization(null, true);
                        }
                    } catch (Exception e2){

                    }
                }
            } while (request.getPageToken() != null &&
                    request.getPageToken().length() > 0);
        } catch (IOException e) {
            // Catches IOExceptions raised while the list request is being built, before the page
            // loop starts.
            LogToSD.write("GDriveBackupFactory.listCurrentBackups", e.getMessage() + HelpFunctions.getStackTrace(e));
        } catch (IllegalArgumentException e) {
            // Reached when getDrive or building the request throws IllegalArgumentException. It
            // handles the account the same way the in-loop catch does.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit().remove("accountName");
            editor.commit();
            if (mHandler != null) {
                mHandler.onRequestAuthorization(null, true);
            }
        }

        return results;
    }

    /**
     * Creates a new client on every call with the DRIVE_FILE scope, which limits access to files
     * this app created or opened. That is why queries here see only the app's own backups and
     * folder.
     */
    private Drive getDrive(Context context, String sAccount) {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                context, Arrays.asList(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccountName(sAccount);

        // The system property drive.rootUrl points the client at another Drive server (README).
        Drive mDriveService = new com.google.api.services.drive.Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                JacksonFactory.getDefaultInstance(),
                credential).setRootUrl(System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL)).build();

        return mDriveService;
    }

    /**
     * Scheduled variant of the backup. FileManager.saveExternalFiles is given the cache file, and
     * its completion callback starts a task that uploads that file under a "-sched" name. The task
     * then prunes scheduled backups down to iNumberOfFiles. backupComplete gets true only if both
     * the upload and the pruning finish without an exception. If setup throws before the callback,
     * the error is only logged and backupComplete is never called.
     */
    public void makeBackup(final Context context, final int iNumberOfFiles, final IBackupComplete backupComplete) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            final String sAccount = sharedPref.getString("accountName", null);

            // makeManualBackup uses the same cache path, so the two uploads share one local file.
            String sCacheFileDirectory = StorageUtils.getTempFileDirectory(context) + "GDCache";
            final java.io.File fileContent = new java.io.File(sCacheFileDirectory);

            FileManager.saveExternalFiles(context, new FileManager.FileOperationInterface() {
                @Override
                public void onFileOperationComplete(boolean bOK) {
                    // Copied into a final local so the local task class can read it, because the
                    // task declares its own bOK field with the same name.
                    final boolean bSaved = bOK;
                    class saveTask extends AsyncTask<Void, Void, Void> {

                        boolean bOK = false;
                        boolean storageError = false;

                        public saveTask() {

                        }

                        @Override
                        protected Void doInBackground(Void... params) {

                            // When the local save failed, nothing is uploaded and bOK stays false,
                            // so the callback reports failure.
                            if (!bSaved) {
                                return null;
                            }
                            try {
                                Drive mDriveService = getDrive(context, sAccount);

                                // The same MIME type is used in the list queries, which is how
                                // listCurrentBackups and deleteOldBackups find this file later.
                                FileContent content = new FileContent("application/vnd.mabackupbin", fileContent);
                                com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();

                                file.setName(getName(mDriveService, true));
                                file.setMimeType("application/vnd.mabackupbin");
                                // The folder is looked up, or created, before every upload, so a
                                // folder the user deletes is recreated next time.
                                file.setParents(Arrays.asList(getBackupFolder(mDriveService, sAccount)));

                                com.google.api.services.drive.model.File newFile = mDriveService.files()
                                        .create(file, content).execute();

                                // Pruning runs after the upload, so the new file counts among the
                                // copies kept. If pruning throws, bOK stays false even though the
                                // upload has already succeeded.
                                deleteOldBackups(context, mDriveService, iNumberOfFiles);
                                bOK = true;
                            } catch (IllegalArgumentException e) {
                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor editor = sharedPref.edit().remove("accountName");
                                editor.commit();
                                if (mHandler != null) {
                                    mHandler.onRequestAuthorization(null, true);
                                }
                            } catch (UserRecoverableAuthIOException e) {
                                if (mHandler != null) {
                                    mHandler.onRequestAuthorization(e.getIntent(), false);
                                } else {
                                    LogToSD.write("GDriveBackupFactory.makeBackup", e.getMessage() + HelpFunctions.getStackTrace(e));
                                }
                            } catch (SocketTimeoutException e) {

                            } catch (GoogleJsonResponseException e) {
                                LogToSD.write("GDriveBackupFactory.makeBackup 2", e.getMessage() + HelpFunctions.getStackTrace(e));
                                if (e.getMessage().contains("storageQuotaExceeded")) {
                                    storageError = true;
                                }
                            } catch (IOException e) {
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            // The toast is shown here and not in doInBackground because
                            // onPostExecute runs on the main thread.
                            if (storageError) {
                                try {
                                    Toast.makeText(context, "Google Drive storage quota has been exceeded.", Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    LogToSD.write("GDriveBackupFactory.makeBackup 2", e.getMessage() + HelpFunctions.getStackTrace(e));
                                }
                            }
                            // Runs after every finished task, including the early return when
                            // saving failed.
                            if (backupComplete != null) {
                                backupComplete.onBackupComplete(bOK);
                            }
                        }
                    }
                    saveTask task = new saveTask();
                    task.execute(null, null, null);
                }
            }, fileContent, "GDriveBackupFactory 1");
        } catch (Exception e) {
            LogToSD.write("makeBackup", HelpFunctions.getStackTrace(e));
        }
    }

    /**
     * Same flow as makeBackup, but getName is called with false so the name has no "-sched" part,
     * and there is no pruning. deleteOldBackups only matches names containing "-sched", so manual
     * backups are never removed by it.
     */
    public void makeManualBackup(final Context context, final IBackupComplete backupComplete) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            final String sAccount = sharedPref.getString("accountName", null);

            String sCacheFileDirectory = StorageUtils.getTempFileDirectory(context) + "GDCache";
            final java.io.File fileContent = new java.io.File(sCacheFileDirectory);

            FileManager.saveExternalFiles(context, new FileManager.FileOperationInterface() {
                @Override
                public void onFileOperationComplete(boolean bOK) {
                    final boolean bSaved = bOK;
                    // Also shares the cache file with makeBackup. Running both at once means both
                    // uploads read the same local file.
                    class saveTast extends AsyncTask<Void, Void, Void> {

                        boolean bOK = false;
                        boolean storageError = false;

                        public saveTast() {

                        }

                        @Override
                        protected Void doInBackground(Void... params) {

                            if (!bSaved) {
                                return null;
                            }
                            try {
                                Drive mDriveService = getDrive(context, sAccount);

                                FileContent content = new FileContent("application/vnd.mabackupbin", fileContent);
                                com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
                                // false leaves out the "-sched" suffix, which keeps this file out
                                // of deleteOldBackups.
                                file.setName(getName(mDriveService, false));
                                file.setMimeType("application/vnd.mabackupbin");
                                file.setParents(Arrays.asList(getBackupFolder(mDriveService, sAccount)));

                                com.google.api.services.drive.model.File newFile = mDriveService.files()
                                        .create(file, content).execute();
                                bOK = true;
                            } catch (IllegalArgumentException e) {
                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor editor = sharedPref.edit().remove("accountName");
                                editor.commit();
                                if (mHandler != null) {
                                    mHandler.onRequestAuthorization(null, true);
                                }
                            } catch (UserRecoverableAuthIOException e) {
                                if (mHandler != null) {
                                    mHandler.onRequestAuthorization(e.getIntent(), false);
                                } else {
                                    LogToSD.write("GDriveBackupFactory.makeBackup1", e.getMessage() + HelpFunctions.getStackTrace(e));
                                }
                            } catch (GoogleJsonResponseException e) {
                                LogToSD.write("GDriveBackupFactory.makeBackup 2", e.getMessage() + HelpFunctions.getStackTrace(e));
                                if (e.getMessage().contains("storageQuotaExceeded")) {
                                    storageError = true;
                                }
                            } catch (Exception e) {
                                LogToSD.write("GDriveBackupFactory.makeBackup2", e.getMessage() + HelpFunctions.getStackTrace(e));
                            }

                            return null;
                        }

                        @Override
                        protected void onProgressUpdate(Void... values) {
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            if (storageError) {
                                try {
                                    Toast.makeText(context, "Google Drive storage quota has been exceeded.", Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    LogToSD.write("GDriveBackupFactory.makeBackup 2", e.getMessage() + HelpFunctions.getStackTrace(e));
                                }
                            }
                            if (backupComplete != null) {
                                backupComplete.onBackupComplete(bOK);
                            }
                        }
                    }

                    saveTast task = new saveTast();
                    task.execute(null, null, null);
                }
            }, fileContent, "GDriveBackupFactory 2");
        } catch (Exception e) {
            LogToSD.write("makeManualBackup", HelpFunctions.getStackTrace(e));
        }
    }

    /**
     * Downloads the backup with the given Drive file id into memory and reads it as a
     * GZIP-compressed Jackson Smile stream. It calls RealmHelper.clearAll and then passes the
     * parser to FileManager.loadExternalFile. A progress dialog stays up from onPreExecute until
     * onPostExecute, which reports bOK to restoreComplete.
     */
    @Override
    public void restoreBackup(final String sBackup, final Context context, final IRestoreComplete restoreComplete) {
        class loadTask extends AsyncTask<Void, Void, Void> {
            private ProgressDialog dialog;
            boolean bOK = false;

            public loadTask() {
                // The dialog is created in the constructor, so the task must be constructed on a
                // thread that can create UI, as AsyncTask requires anyway.
                dialog = new ProgressDialog(context);
            }

            @Override
            protected void onPreExecute() {
                dialog.setMessage(context.getString(R.string.msgRestoringBackup));

                dialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                    String sAccount = sharedPref.getString("accountName", null);

                    Drive mDriveService = getDrive(context, sAccount);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // executeMediaAndDownloadTo fetches the file's content rather than its
                    // metadata, and the whole backup is held in memory.
                    mDriveService.files().get(sBackup).executeMediaAndDownloadTo(out);
                    try {
                        // A download that is not valid GZIP throws here, before clearAll runs, so
                        // the existing data is left untouched. The error is logged by the inner
                        // catch-all.
                        final GZIPInputStream fis = new GZIPInputStream(new ByteArrayInputStream(out.toByteArray()));
                        final JsonParser jp = new SmileFactory().createParser(fis);

                        // The backup downloaded and opened, so the data it replaces is cleared now.
                        RealmHelper.clearAll();
                        // The parser and stream stay open until the load callback runs, because
                        // the loader reads from them. They are closed inside that callback.
                        FileManager.loadExternalFile(context, jp, new FileManager.FileOperationInterface() {
                            @Override
                            public void onFileOperationComplete(boolean bOK) {
                                // The load callback's own bOK argument is recorded as the
                                // result.
                                loadTask.this.bOK = bOK;

                                try {
                                    if (jp != null)
                                        jp.close();

                                    if (fis != null)
                                        fis.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, false, "GDriveBackupFactory 3");
                    } catch (IllegalArgumentException e) {
                        SharedPreferences.Editor editor = sharedPref.edit().remove("accountName");
                        editor.commit();
                        if (mHandler != null) {
                            mHandler.onRequestAuthorization(null, true);
                        }
                    } catch (UserRecoverableAuthException e) {
                        if (mHandler != null) {
                            mHandler.onRequestAuthorization(e.getIntent(), false);
                        } else {
                            LogToSD.write("GDriveBackupFactory.makeBackup", e.getMessage() + HelpFunctions.getStackTrace(e));
                        }
                    } catch (UserRecoverableAuthIOException e) {
                        if (mHandler != null) {
                            mHandler.onRequestAuthorization(e.getIntent(), false);
                        } else {
                            LogToSD.write("GDriveBackupFactory.restoreBackup", e.getMessage() + HelpFunctions.getStackTrace(e));
                        }
                    } catch (Exception e) {
                        LogToSD.write("GDriveBackupFactory.restoreBackup", e.getMessage() + HelpFunctions.getStackTrace(e));
                    }
                } catch (UserRecoverableAuthIOException e) {
                    if (mHandler != null) {
                        mHandler.onRequestAuthorization(e.getIntent(), false);
                    } else {
                        LogToSD.write("GDriveBackupFactory.restoreBackup", e.getMessage() + HelpFunctions.getStackTrace(e));
                    }
                } catch (IllegalArgumentException e) {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = sharedPref.edit().remove("accountName");
                    editor.commit();
                    if (mHandler != null) {
                        mHandler.onRequestAuthorization(null, true);
                    }
                } catch (Exception e) {
                    LogToSD.write("GDriveBackupFactory.restoreBackup", e.getMessage() + HelpFunctions.getStackTrace(e));
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
            }

            @Override
            protected void onPostExecute(Void result) {
                // The caller is told the result before the dialog is closed. Dismiss errors, such
                // as a window that has already gone, are ignored.
                if (restoreComplete != null) {
                    restoreComplete.onRestoreComplete(bOK);
                }

                try {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                }
            }
        }

        loadTask task = new loadTask();
        task.execute(null, null, null);
    }

    /**
     * Deletes the Drive file with id sBackup on a background thread. The Drive v3 delete call
     * removes the file permanently instead of moving it to trash. removeComplete gets true only
     * when the delete call returns normally.
     */
    @Override
    public void removeBackup(final String sBackup, final Context context, final IRemoveComplete removeComplete) {
        class loadTask extends AsyncTask<Void, Void, Void> {

            boolean bOK = false;

            public loadTask() {
            }

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                    String sAccount = sharedPref.getString("accountName", null);

                    Drive mDriveService = getDrive(context, sAccount);
                    mDriveService.files().delete(sBackup).execute();
                    bOK = true;
                } catch (UserRecoverableAuthIOException e) {
                    if (mHandler != null) {
                        mHandler.onRequestAuthorization(e.getIntent(), false);
                    } else {
                        LogToSD.write("GDriveBackupFactory.removeBackup", e.getMessage() + HelpFunctions.getStackTrace(e));
                    }
                } catch (IllegalArgumentException e) {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = sharedPref.edit().remove("accountName");
                    editor.commit();
                    if (mHandler != null) {
                        mHandler.onRequestAuthorization(null, true);
                    }
                } catch (Exception e) {
                    LogToSD.write("GDriveBackupFactory.removeBackup", e.getMessage() + HelpFunctions.getStackTrace(e));
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (removeComplete != null) {
                    removeComplete.onRemoveComplete(bOK);
                }
            }
        }

        loadTask task = new loadTask();
        task.execute(null, null, null);
    }

    /**
     * Looks for a non-trashed folder with the fixed name owned by sAccount and returns the first
     * match's id. If there is none, it creates the folder at the Drive root and returns the new
     * id. Only ids are requested, because nothing else is read.
     */
    private String getBackupFolder(Drive driveService, String sAccount) throws IOException {
        boolean bExists = false;
        String sID = null;

        String sFolderSearch = String.format("mimeType = 'application/vnd.google-apps.folder' and name = 'MinistryAssistant' and '%s' in owners and trashed = false", sAccount);
        FileList folders = driveService.files().list().setQ(sFolderSearch).setFields("files(id)").execute();

        // Any match counts, so when several such folders exist, whichever Drive lists first
        // becomes the parent.
        if (folders != null && folders.getFiles().size() > 0) {
            bExists = true;
            sID = folders.getFiles().get(0).getId();
        }

        if (!bExists) {
            com.google.api.services.drive.model.File folderMetadata = new com.google.api.services.drive.model.File();
            folderMetadata.setName("MinistryAssistant");
            folderMetadata.setMimeType("application/vnd.google-apps.folder");
            com.google.api.services.drive.model.File folder = driveService.files().create(folderMetadata)
                    .setFields("id")
                    .execute();
            sID = folder.getId();
        }

        return sID;
    }

    /**
     * Builds a zero-padded date name. For example, month index 2 and day 5 give
     * "MABackup-<year>-03-05", and a scheduled call adds "-sched". If Drive already has that name
     * plus ".mabackup" (case-insensitive), it tries "-1", "-2" and so on. For instance, if
     * "X.mabackup" and "X-1.mabackup" exist, the loop returns "X-2.mabackup".
     */
    private String getName(Drive driveService, boolean bScheduled) throws IOException {
        String sName = "";
        Calendar calendar = Calendar.getInstance();
        StringBuilder sb = new StringBuilder();
        sb.append("MABackup-");
        sb.append(calendar.get(Calendar.YEAR));
        sb.append("-");
        // Calendar.MONTH is zero-based, so 1 is added before padding. Month index 8 becomes "09".
        if (calendar.get(Calendar.MONTH) + 1 < 10)
            sb.append("0");
        sb.append(calendar.get(Calendar.MONTH) + 1);
        sb.append("-");
        if (calendar.get(Calendar.DAY_OF_MONTH) < 10)
            sb.append("0");
        sb.append(calendar.get(Calendar.DAY_OF_MONTH));
        sName = sb.toString();
        sb.append("-");

        try {
            sb.append(DeviceName.getDeviceName());
        } catch (Exception e) {
            sb.append("device");
        }

        if (bScheduled) {
            sName += "-sched";
        }

        String sNewFileName = String.format("%s%s", sName, ".mabackup");

        // A "contains" query fetches every name that could collide, so the suffix loop compares
        // only against this one result list.
        Drive.Files.List request = driveService.files().list().setQ("name contains '" + sName + "'");
        request.setFields("files(name)");

        boolean bExists = false;

        try {
            com.google.api.services.drive.model.FileList files = request.execute();

            // With no matches, the loop is skipped and the plain base name is used.
            if (files.getFiles() != null && files.getFiles().size() > 0) {
                for (com.google.api.services.drive.model.File file : files.getFiles()) {
                    if (sNewFileName.compareToIgnoreCase(file.getName()) == 0) {
                        bExists = true;
                        break;
                    }
                }

                int iCount = 1;
                while (bExists) {
                    sNewFileName = String.format("%s-%d%s", sName, iCount, ".mabackup");
                    bExists = false;
                    for (com.google.api.services.drive.model.File file : files.getFiles()) {
                        if (sNewFileName.compareToIgnoreCase(file.getName()) == 0) {
                            bExists = true;
                            break;
                        }
                    }
                    // iCount rises after each clash, so the loop ends at the first suffix missing
                    // from the fetched list.
                    iCount++;
                }
            }
            return sNewFileName;
        } catch (NoClassDefFoundError e) {
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
            // Fallback name with a random integer suffix, which can be negative, such as
            // "-…--42.mabackup". No check against existing names is made.
            return String.format("%s-%d%s", sName, (new Random().nextInt()), ".mabackup");
        }
    }

    /**
     * Lists the account's files of the backup MIME type page by page and keeps the scheduled ones.
     * It sorts them oldest first by creation time and deletes from the front until iNumberOfFiles
     * remain. For example, 7 scheduled backups with a limit of 5 delete the two oldest. A limit of
     * zero or less deletes all of them.
     */
    private void deleteOldBackups(Context context, Drive drive, int iNumberOfFiles) throws IOException {
        // Orders by creation date ascending, so index 0 is always the oldest backup.
        class BackupComparator implements Comparator<BackupFile> {
            /**
             * Compares its two arguments for order.  Returns a negative integer,
             * zero, or a positive integer as the first argument is less than, equal
             * to, or greater than the second.
             * <p/>
             * The implementor must ensure that {@code sgn(compare(x, y)) ==
             * -sgn(compare(y, x))} for all {@code x} and {@code y}.  (This
             * implies that {@code compare(x, y)} must throw an exception if and only
             * if {@code compare(y, x)} throws an exception.)
             * <p/>
             * The implementor must also ensure that the relation is transitive:
             * {@code ((compare(x, y)>0) && (compare(y, z)>0))} implies
             * {@code compare(x, z)>0}.
             * <p/>
             * Finally, the implementor must ensure that {@code compare(x, y)==0}
             * implies that {@code sgn(compare(x, z))==sgn(compare(y, z))} for all
             * {@code z}.
             * <p/>
             * It is generally the case, but <i>not</i> strictly required that
             * {@code (compare(x, y)==0) == (x.equals(y))}.  Generally speaking,
             * any comparator that violates this condition should clearly indicate
             * this fact.  The recommended language is "Note: this comparator
             * imposes orderings that are inconsistent with equals."
             *
             * @param x the first object to be compared.
             * @param y the second object to be compared.
             * @return a negative integer, zero, or a positive integer as the
             * first argument is less than, equal to, or greater than the
             * second.
             * @throws NullPointerException if an argument is null and this
             *                              comparator does not permit null arguments
             * @throws ClassCastException   if the arguments' types prevent them from
             *                              being compared by this comparator.
             */
            @Override
            public int compare(BackupFile x, BackupFile y) {
                return x.date.compareTo(y.date);
            }
        }

        ArrayList<BackupFile> backups = new ArrayList<BackupFile>();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String sAccount = sharedPref.getString("accountName", null);

        Drive.Files.List request = drive.files().list()
                .setQ(String.format("mimeType = 'application/vnd.mabackupbin' and '%s' in owners", sAccount));
        request.setFields("nextPageToken,files(createdTime,id,name)");

        do {
            com.google.api.services.drive.model.FileList files = request.execute();

            for(com.google.api.services.drive.model.File file : files.getFiles()) {
                String name = file.getName().toLowerCase();
                // The name is lowercased first, so the "MABackup-" prefix from getName matches
                // "mabackup". The "-sched" test leaves manual backups out of pruning.
                if ((name.endsWith(".mab") || name.toLowerCase().endsWith(".mabackup")) && name.startsWith("mabackup") && name.contains("-sched")) {
                    backups.add(new BackupFile(file.getName(), new Date(file.getCreatedTime().getValue()), file.getId()));
                }
            }
            request.setPageToken(files.getNextPageToken());
        } while (request.getPageToken() != null &&
                request.getPageToken().length() > 0);

        // Sorting is required before removal, because Drive's list order is not the order that
        // remove(0) relies on.
        Collections.sort(backups, new BackupComparator());

        // Each deletion is its own request. An IOException partway stops the loop and propagates
        // to makeBackup, leaving the earlier deletions in place.
        while (backups.size() > iNumberOfFiles) {
            BackupFile file = backups.remove(0);
            drive.files().delete(file.sID).execute();
        }

    }

    /**
     * Holds the name, creation date and Drive id of one scheduled backup. The date is used for
     * sorting and the id for the delete call.
     */
    class BackupFile {
        final String sFile;
        final Date date;
        final String sID;

        public BackupFile(String sFile, Date date, String sID) {
            this.sFile = sFile;
            this.date = date;
            this.sID = sID;
        }
    }
}
