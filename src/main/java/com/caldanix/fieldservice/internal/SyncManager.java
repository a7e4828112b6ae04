/*
 * Synchronises the local Realm data with one MASyncFile.bin on the user's Google Drive, guarded by
 * two locks: a process-wide ReentrantLock that serialises sync runs on this device, and a
 * MASyncFile.lock file on Drive that keeps other devices out. startSyncingNoThread takes the local
 * lock, builds a Drive client and claims the Drive lock. It then downloads and merges any existing
 * sync file, writes a fresh sync file from Realm and uploads it, and finally deletes the Drive
 * lock and releases the local lock. Results reach the caller only as an int code through
 * ISyncCompleteListner, and recoverable auth failures go to IRequestAuthorization as an Intent.
 */
package com.caldanix.fieldservice.internal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;

import io.realm.Realm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

public class SyncManager {

    /**
     * Result of the online lookup: the Drive ID of the sync file and whether it should be
     * downloaded and merged; getOnlineFileIfLatest always sets bDownload to true.
     */
    static class DownloadInfo {
        public String fileId;
        public boolean bDownload;
    }

    /**
     * Receives the Intent carried by a UserRecoverableAuthIOException so the caller can show the
     * consent screen; the sync does not wait for it and still ends with code 1.
     */
    public interface IRequestAuthorization {
        void onRequestAuthorization(Intent intent);
    }

    /**
     * Gets the run's result code: 0 after a successful upload, 1 on failure, 3 when another device
     * holds the Drive lock, or the merge's own code when it is neither 0 nor 4, in which case
     * nothing is uploaded.
     */
    public interface ISyncCompleteListner {
        void onSyncComplete(int nRetVal);
    }

    /**
     * Static, so every sync run in this process contends for the same lock; it says nothing about
     * other devices, which the Drive lock file handles.
     */
    private static final ReentrantLock mSyncLock = new ReentrantLock();

    private static Lock getFileLock() {
        return mSyncLock;
    }

    /**
     * True while any thread holds the lock.
     */
    public static boolean isSynching() {
        return mSyncLock.isLocked();
    }

    /**
     * Starts a new background thread per call and returns at once; concurrent calls queue on
     * mSyncLock, and both callbacks fire on that background thread.
     */
    public static void startSyncing(final Context applicationContext, final String accountName, final IRequestAuthorization callback, final ISyncCompleteListner finishedCallback, final boolean bOtherNewDevice) {
        new Thread(new Runnable() {
            public void run() {
                startSyncingNoThread(applicationContext, accountName, callback, finishedCallback, bOtherNewDevice);
            }
        }).start();
    }

    /**
     * Blocks until mSyncLock is free and then does all Drive traffic on the calling thread, so
     * callers on the main thread should use startSyncing instead.
     */
    public static void startSyncingNoThread(Context applicationContext, String accountName, IRequestAuthorization callback, ISyncCompleteListner finishedCallback, final boolean bOtherNewDevice) {
        // Taken before the try, so the finally releases it on every exit path, including the early
        // return when the Drive lock is busy.
        getFileLock().lock();

        // bLocked and alockID record whether this run created a Drive lock file, so the finally
        // deletes a lock only when this run owns one.
        boolean bLocked = false;
        String alockID = null;
        Drive googleService = null;
        int nRetVal = 0;


        // Start by trying to lock the file. If no other device has a lock we can do the work
        try {
            // Every Drive request below goes through this client, which acts as accountName with
            // the DRIVE_FILE scope.
            googleService = getDrive(applicationContext, accountName);
            String android_id = Settings.Secure.getString(applicationContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // Try to lock first!
            alockID = tryLock(googleService, accountName, android_id);
            // A null ID means a lock file younger than ten minutes exists, so the run reports 3
            // without touching data; the finally still releases mSyncLock but deletes nothing on
            // Drive because bLocked is false.
            if (alockID == null) {
                if (finishedCallback != null) {
                    finishedCallback.onSyncComplete(3);
                }
                return;
            } else {
                bLocked = true;
            }

            // Now get the online file if it exists and it's the latest
            DownloadInfo newerOnlineFileID = getOnlineFileIfLatest(googleService, "MASyncFile.bin", android_id, accountName);
            if (newerOnlineFileID != null) {
                // Download and merge the online file unless another device is new and the file isn't marked for download
                if (!bOtherNewDevice || (bOtherNewDevice && newerOnlineFileID.bDownload)) {
                    // When bOtherNewDevice is set and the file is not flagged for download, the
                    // merge is skipped and nRetVal stays 0, so the local data is uploaded over the
                    // online file.
                    nRetVal = downloadAndMergeSyncFile(applicationContext, googleService, accountName, callback, android_id, newerOnlineFileID.fileId);
                }
                // A merge result such as 1 skips the upload and is reported as it is, leaving the
                // online file untouched.
                if (nRetVal == 0 || nRetVal == 4) {
                    // Upload the file when done...
                    nRetVal = uploadSyncFile(applicationContext, googleService, accountName, callback, android_id, newerOnlineFileID.fileId, applicationContext.getString(2131821728)) ? 0 : 1;
                }
            } else {
                // No online file yet, so the local data becomes the first MASyncFile.bin in the
                // backup folder.
                nRetVal = uploadSyncFile(applicationContext, googleService, accountName, callback, android_id, null, applicationContext.getString(2131821728)) ? 0 : 1;
            }



            if (finishedCallback != null)
                finishedCallback.onSyncComplete(nRetVal);
        } catch (UserRecoverableAuthIOException e) {
            // The Intent goes to the caller and the run is reported as a failure with code 1.
            if (callback != null) {
                callback.onRequestAuthorization(e.getIntent());
            }
            if (finishedCallback != null)
                finishedCallback.onSyncComplete(1);
        } catch (IllegalArgumentException e) {
            // Clears the stored account so it is chosen again. This branch and the timeout
            // branch report 1 to finishedCallback.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit();
            editor.remove("accountName").commit();
            LogToSD.write("GDriveBackupFactory.makeBackup", e.getMessage() + HelpFunctions.getStackTrace(e));
            if (finishedCallback != null)
                finishedCallback.onSyncComplete(1);
        } catch (SocketTimeoutException err) {
            // this is okay, just means we lost connection
            if (finishedCallback != null)
                finishedCallback.onSyncComplete(1);
        } catch (Exception e) {
            // Log error
            LogToSD.write("GDriveBackupFactory.makeBackup", e.getMessage() + HelpFunctions.getStackTrace(e));
            if (finishedCallback != null)
                finishedCallback.onSyncComplete(1);
        } finally {
            // The Drive lock is deleted before mSyncLock is released; if that delete fails, the
            // leftover lock file blocks every device until it is over ten minutes old and tryLock
            // removes it.
            if (bLocked && alockID != null) {
                try {
                    unlock(googleService, alockID);
                } catch (IOException e) {

                } catch (Exception e) {
                    // Log error
                    LogToSD.write("GDriveBackupFactory.makeBackup", e.getMessage() + HelpFunctions.getStackTrace(e));
                }
            }
            getFileLock().unlock();
        }

    }

    /**
     * Downloads the whole file into memory, then reads it as gzip-compressed Smile and merges it
     * into Realm. Failures during parsing or merging are logged and reported as 1 (2 for another
     * file version), so the caller does not upload.
     */
    private static int downloadAndMergeSyncFile(final Context applicationContext, final Drive googleService, final String accountName, IRequestAuthorization callback, final String android_id, String syncFileID) throws Exception {
        int nRetVal = 0;
        Realm realm;

        // Exceptions not caught below, such as other runtime errors from the download, propagate
        // to startSyncingNoThread, which logs them and reports 1.
        try {
            HelpFunctions.syncLog("downloadAndMergeSyncFile 1");
            // The whole compressed file is buffered in memory before decoding, so memory use grows
            // with the sync file size.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            Drive.Files.Get request = googleService.files().get(syncFileID);
            request.executeMediaAndDownloadTo(outputStream);
            JsonParser parserSystem = null;
            // Realm is opened only after the download succeeded, so a network failure above leaves
            // nothing to close.
            realm = Realm.getDefaultInstance();
            GZIPInputStream zipStream = null;

            try {
                zipStream = new GZIPInputStream(new ByteArrayInputStream(outputStream.toByteArray()));
                SmileFactory f = new SmileFactory();
                parserSystem = f.createParser(zipStream);
                // FileManager receives the Smile parser reading from the gzip stream, this Realm
                // instance and the two managers obtained for that same instance.
                nRetVal = FileManager.mergeSyncFileNoThread(realm, applicationContext, parserSystem, "SyncManager 1", MinistryManager.getInstance(realm), ServiceReportManager.getInstance(realm));
            } catch (Exception e) {
                nRetVal = 1;
                LogToSD.write("GDriveBackupFactory.restoreBackup", e.getMessage() + HelpFunctions.getStackTrace(e));
            }finally {
                realm.close();
                if (parserSystem != null) {
                    parserSystem.close();
                }
                if (zipStream != null) {
                    zipStream.close();
                }
            }
        } catch (UserRecoverableAuthIOException e) {
            // On the download, auth errors end the sync with 1; the Intent goes to the callback,
            // and without a callback the error is only logged.
            nRetVal = 1;
            if (callback != null) {
                callback.onRequestAuthorization(e.getIntent());
            } else {
                LogToSD.write("GDriveBackupFactory.restoreBackup", e.getMessage() + HelpFunctions.getStackTrace(e));
            }
        } catch (IllegalArgumentException e) {
            nRetVal = 1;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit();
            editor.remove("accountName").commit();
            LogToSD.write("GDriveBackupFactory.makeBackup", e.getMessage() + HelpFunctions.getStackTrace(e));
        } catch (SocketTimeoutException err) {
            // this is okay, just means we lost connection
            nRetVal = 1;
        } catch (IOException err) {
            nRetVal = 1;
            LogToSD.write("GDriveBackupFactory.restoreBackup", err.getMessage() + HelpFunctions.getStackTrace(err));
        }
        return nRetVal;
    }

    /**
     * Writes the current Realm data to the local file GDSyncFile, then uploads it to Drive as
     * MASyncFile.bin in the backup folder, returning true only when the Drive request completed.
     * If writing the local file fails the method logs and returns false, while exceptions thrown
     * by saveSyncFilesNoThread itself propagate after Realm is closed.
     */
    private static boolean uploadSyncFile(final Context applicationContext, final Drive googleService, String accountName, IRequestAuthorization callback, final String android_id, String fileID, String subtitle) throws Exception {
        boolean bSuccess = false;
        File pGenerated = new File(HelpFunctions.getMinistryAssistantDirectory() + "GDSyncFile");
        Realm realm = Realm.getDefaultInstance();

        try {
            if (FileManager.saveSyncFilesNoThread(realm, applicationContext, pGenerated, "SyncManager 5", MinistryManager.getInstance(realm), ServiceReportManager.getInstance(realm))) {
                try {
                    com.google.api.services.drive.model.File fileMetadata;
                    // With an existing ID the old file is deleted first and a new one created, so
                    // the sync file gets a new Drive ID on every upload rather than being updated
                    // in place.
                    if (fileID != null) {
                        fileMetadata = new com.google.api.services.drive.model.File();
                        FileContent clientMedia = new FileContent("application/vnd.masyncbin", pGenerated);
                        fileMetadata.setName("MASyncFile.bin");
                        fileMetadata.setDescription(subtitle);
                        fileMetadata.setMimeType("application/vnd.masyncbin");
                        fileMetadata.setParents(Collections.singletonList(getBackupFolder(googleService, accountName)));
                        googleService.files().delete(fileID).execute();
                        com.google.api.services.drive.model.File result = googleService.files().create(fileMetadata, clientMedia).execute();
                    } else if (fileID == null) {
                        fileMetadata = new com.google.api.services.drive.model.File();
                        FileContent clientMedia = new FileContent("application/vnd.masyncbin", pGenerated);
                        fileMetadata.setName("MASyncFile.bin");
                        fileMetadata.setDescription(subtitle);
                        fileMetadata.setMimeType("application/vnd.masyncbin");
                        fileMetadata.setParents(Collections.singletonList(getBackupFolder(googleService, accountName)));
                        com.google.api.services.drive.model.File result = googleService.files().create(fileMetadata, clientMedia).execute();
                    } else {
                        fileMetadata = new com.google.api.services.drive.model.File();
                        FileContent clientMedia = new FileContent("application/vnd.masyncbin", pGenerated);
                        fileMetadata.setName("MASyncFile.bin");
                        fileMetadata.setDescription(subtitle);
                        fileMetadata.setMimeType("application/vnd.masyncbin");
                        fileMetadata.setParents(Collections.singletonList(getBackupFolder(googleService, accountName)));
                        com.google.api.services.drive.model.File result = googleService.files().update(fileID, fileMetadata, clientMedia).execute();
                    }
                    bSuccess = true;
                } catch (UserRecoverableAuthIOException e) {
                    if (callback != null) {
                        callback.onRequestAuthorization(e.getIntent());
                    } else {
                        LogToSD.write("uploadSyncFile.sync3", e.getMessage() + HelpFunctions.getStackTrace(e));
                    }
                    bSuccess = false;
                } catch (IllegalArgumentException e) {
                    bSuccess = false;
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit();
                    editor.remove("accountName").commit();
                    LogToSD.write("uploadSyncFile.sync34", e.getMessage() + HelpFunctions.getStackTrace(e));
                } catch (SocketTimeoutException err) {
                    // this is okay, just means we lost connection
                    bSuccess = false;
                } catch (Exception e) {
                    bSuccess = false;
                    LogToSD.write("uploadSyncFile.sync4", e.getMessage() + HelpFunctions.getStackTrace(e));
                }
            } else {
                LogToSD.write("uploadSyncFile", "Could not create sync file!");
            }
        } finally {
            realm.close();
        }

        return bSuccess;
    }

    /**
     * Releases the Drive lock by deleting the lock file; any failure propagates to the caller.
     */
    private static void unlock(Drive googleService, String lockID) throws Exception {
        googleService.files().delete(lockID).execute();
    }

    /**
     * Claims the cross-device lock and returns the new lock file's ID, or null when a lock younger
     * than ten minutes exists. Example: a lock created 4 minutes ago is after the ten-minutes-ago
     * mark, so null is returned; one created 15 minutes ago is treated as stale, deleted and
     * replaced by a fresh lock owned by this run.
     */
    private static String tryLock(Drive googleService, String accountName, String android_id) throws Exception {

        // Matches lock files owned by the account in any folder, and only the first result is
        // examined.
        Drive.Files.List request = googleService.files().list().setQ("name = 'MASyncFile.lock' and trashed = false and '" + accountName + "' in owners");
        request.setFields("files(createdTime,id,name)");
        FileList searchResults = request.execute();
        String alockID = null;
        boolean bLocked = true;
        if (searchResults != null && searchResults.getFiles() != null && searchResults.getFiles().size() > 0) {
            com.google.api.services.drive.model.File file = searchResults.getFiles().get(0);

            // It's not too old so don't overwrite it...
            Calendar file_time = GregorianCalendar.getInstance();
            file_time.setTimeInMillis(file.getCreatedTime().getValue());
            Calendar amin_ago_time = GregorianCalendar.getInstance();
            amin_ago_time.add(Calendar.MINUTE, -10);
            if (file_time.after(amin_ago_time)) {
                bLocked = false;
            } else {
                // The stale lock's ID is kept only so it can be deleted below; alockID is later
                // replaced by the new lock's ID.
                alockID = file.getId();
            }

            // It's too old so we can overwrite the ID from the file
            // and unlock it
            if (bLocked) {
                try {
                    // A failed delete is only logged and a new lock is still created, so two lock
                    // files may then exist.
                    unlock(googleService, alockID);
                } catch (Exception e) {
                    // Log error
                    LogToSD.write("Unlock", HelpFunctions.getStackTrace(e));
                }
            }
        }

        // Reached when no lock file exists or the old one was stale; the new lock goes into the
        // backup folder and its ID becomes the lock handle.
        if (bLocked) {
            com.google.api.services.drive.model.File lockData = new com.google.api.services.drive.model.File();
            lockData.setName("MASyncFile.lock");
            lockData.setMimeType("application/vnd.masynclock");
            lockData.setParents(Arrays.asList(getBackupFolder(googleService, accountName)));
            com.google.api.services.drive.model.File file = googleService.files().create(lockData).setFields("id").execute();
            alockID = file.getId();
        }
        return alockID;
    }

    /**
     * DRIVE_FILE limits the client to files this app created or opened, which covers the folder,
     * sync file and lock file this class creates.
     */
    private static Drive getDrive(Context applicationContext, String accountName) {
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(
                        applicationContext, Arrays.asList(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccountName(accountName);
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), credential)
                .build();
    }

    /**
     * Returns the first non-trashed folder named MinistryAssistant owned by the account, creating
     * one at the Drive root when none is found; it queries Drive on every call and caches nothing.
     */
    private static String getBackupFolder(Drive googleService, String accountName) throws Exception {

        boolean bGotFolder = false;
        String backupFolderID = null;

        // Check if we have the folder already
        String q1 = "mimeType = 'application/vnd.google-apps.folder' and name = 'MinistryAssistant' and trashed = false and '%s' in owners";
        String fullQuery = String.format(q1, accountName);
        Drive.Files.List request = googleService.files().list().setQ(fullQuery).setFields("files(id)");
        FileList files = request.execute();
        if (files != null && files.getFiles().size() > 0) {
            backupFolderID = files.getFiles().get(0).getId();
            bGotFolder = true;
        }

        if (!bGotFolder) {
            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
            fileMetadata.setName("MinistryAssistant");
            fileMetadata.setMimeType("application/vnd.google-apps.folder");

            com.google.api.services.drive.model.File file = googleService.files().create(fileMetadata)
                    .setFields("id")
                    .execute();
            backupFolderID = file.getId();
        }
        return backupFolderID;
    }

    /**
     * Returns the first non-trashed file named pLocalFile owned by the account, in any folder, or
     * null when none exists; no timestamps are compared, so any existing sync file counts as
     * newer.
     */
    private static DownloadInfo getOnlineFileIfLatest(Drive googleService, String pLocalFile, String android_id, String accountName) throws Exception {

        Drive.Files.List request = googleService.files().list().setQ("name = '" + pLocalFile + "' and trashed = false and '" + accountName + "' in owners");
        HelpFunctions.syncLog("name = '" + pLocalFile + "' and trashed = false and '" + accountName + "' in owners");
        request.setFields("files(id)");
        FileList searchResults = request.execute();
        if (searchResults != null && searchResults.getFiles() != null && searchResults.getFiles().size() > 0) {
            HelpFunctions.syncLog("Found file");
            DownloadInfo pdownload = new DownloadInfo();
            com.google.api.services.drive.model.File file = searchResults.getFiles().get(0);
            HelpFunctions.syncLog("ID of the file " + file.getId());
            pdownload.fileId = file.getId();
            pdownload.bDownload = true;
            return pdownload;
        } else {
            HelpFunctions.syncLog("File doesn't exist online");
            return null;
        }
    }
}
