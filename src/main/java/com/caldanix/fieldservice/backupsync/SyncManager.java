/*
 * Synchronizes the app's local Realm data with a single file in the user's Google Drive, guarded
 * by two locks: a process-wide ReentrantLock and a lock file on Drive. startSyncing runs
 * startSyncingNoThread on a new thread. That method takes the local lock, builds a Drive client
 * and claims the Drive lock file. If an online sync file exists, it downloads and merges that file
 * before uploading a fresh copy; when none exists it only uploads. Results reach the caller as
 * ISyncCompleteListner codes, authorization prompts go to IRequestAuthorization, and both locks
 * are released in a finally block on every path.
 */
package com.caldanix.fieldservice.backupsync;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.StorageUtils;

import io.realm.Realm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

public class SyncManager
{
	/**
	 * Created lazily by getFileLock and shared by every sync in the process; isSynching reads its
	 * held state without creating it.
	 */
	private static ReentrantLock mSyncLock;

	public interface ISyncCompleteListner
	{
		// Result: 0 = Success, 1 = Failed, 3 = AlreadyBusy, 5 = No storage quota
		void onSyncComplete(int Result);
	}

	public interface IRequestAuthorization
	{
		void onRequestAuthorization(Intent intent);
	}

	/**
	 * Synchronized so two threads starting a sync at the same moment cannot each create their own
	 * lock and so bypass the mutual exclusion.
	 */
	private static synchronized Lock getFileLock()
	{
		if (mSyncLock == null)
		{
			mSyncLock = new ReentrantLock();
		}

		return mSyncLock;
	}

	/**
	 * Reports whether any thread currently holds the sync lock; before the first sync the lock
	 * does not exist yet and this returns false.
	 */
	public static boolean isSynching()
	{
		return mSyncLock != null ? mSyncLock.isLocked() : false;
	}

	/**
	 * Returns at once; the result arrives later on the listener, called from the new background
	 * thread rather than the caller's thread.
	 */
	public static void startSyncing(final Context applicationContext, final String selectedAccount, final IRequestAuthorization newAuthorization, final ISyncCompleteListner listner, final boolean bOtherNewDevice)
	{
		Thread th = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				startSyncingNoThread(applicationContext, selectedAccount, newAuthorization, listner, bOtherNewDevice);
			}
		});
		th.start();
	}

	public static void startSyncingNoThread(Context applicationContext, String selectedAccount, IRequestAuthorization newAuthorization, ISyncCompleteListner listner, boolean bOtherNewDevice)
	{
		int nResult = 0;
		Drive service = null;
		String lockFileId = null;

		try
		{
			// Blocks rather than fails when another thread in this process is syncing, so a second
			// call waits its turn; only the Drive lock file below makes a sync give up with code
			// 3.
			getFileLock().lock();
			service = getDrive(applicationContext, selectedAccount);
			String androidId = Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			// The Drive lock file excludes other devices on the same account; null means another
			// holder has a lock less than ten minutes old.
			lockFileId = tryLock(service, selectedAccount, androidId);
			if (lockFileId == null)
			{
				if (listner != null)
				{
					listner.onSyncComplete(3);
				}
				return;
			}

			DownloadInfo OnlineFile = getOnlineFileIfLatest(service, "MASyncFile.bin", androidId, selectedAccount);
			if (OnlineFile != null)
			{
				// getOnlineFileIfLatest sets bDownload to true whenever it returns a file, so with
				// that method the download runs whenever an online file exists, whatever
				// bOtherNewDevice is.
				if (!bOtherNewDevice || OnlineFile.bDownload)
				{
					nResult = downloadAndMergeSyncFile(applicationContext, service, selectedAccount, newAuthorization, androidId, OnlineFile.fileId);
				}

				// Upload runs only after a merge that returned 0 or 4, or after a skipped
				// download, which leaves 0; after a failed merge the online file is left as it
				// was.
				if (nResult == 0 || nResult == 4)
				{
					nResult = uploadSyncFile(applicationContext, service, selectedAccount, newAuthorization, androidId, OnlineFile.fileId, applicationContext.getString(R.string.strSyncFileDesc));
				}
			}
			else
			{
				nResult = uploadSyncFile(applicationContext, service, selectedAccount, newAuthorization, androidId, null, applicationContext.getString(R.string.strSyncFileDesc));
			}

			if (listner != null)
			{
				listner.onSyncComplete(nResult);
			}
		}
		catch (UserRecoverableAuthIOException e)
		{
			// The authorization intent goes to the caller, and the sync itself still reports
			// failure 1.
			if (newAuthorization != null)
			{
				newAuthorization.onRequestAuthorization(e.getIntent());
			}

			if (listner != null)
			{
				listner.onSyncComplete(1);
			}
		}
		catch (IllegalArgumentException e)
		{
			// Remove account name if exception occurred (Because selected account is deleted)
			PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().remove("accountName").commit();

			LogToSD.write("GDriveBackupFactory.makeBackup", e.getMessage() + HelpFunctions.getStackTrace(e));

			if (listner != null)
			{
				listner.onSyncComplete(1);
			}
		}
		catch (SocketTimeoutException timeout)
		{
			// A network timeout is reported as failure 1 without being logged.
			if (listner != null)
			{
				listner.onSyncComplete(1);
			}
		}
		catch (Exception e)
		{
			LogToSD.write("GDriveBackupFactory.makeBackup", e.getMessage() + HelpFunctions.getStackTrace(e));

			if (listner != null)
			{
				listner.onSyncComplete(1);
			}
		}
		finally
		{
			// An IOException while deleting the lock file is ignored; the leftover lock is then
			// treated as stale by tryLock once it is ten minutes old.
			try
			{
				// Release the online lock whenever it was acquired
				if (lockFileId != null)
				{
					unlock(service, lockFileId);
				}
			}
			catch (IOException ignore)
			{
			}
			catch (Exception e)
			{
				LogToSD.write("GDriveBackupFactory.makeBackup", e.getMessage() + HelpFunctions.getStackTrace(e));
			}

			// Runs last and unconditionally, so the process lock is freed even when the Drive
			// unlock throws.
			getFileLock().unlock();
		}
	}

	/**
	 * Returns 0 on success, the merge's own code, or 1 on a download, decompression or parse
	 * failure. An authorization error or a missing account leaves the result at 0, so the caller
	 * still goes on to upload.
	 */
	private static int downloadAndMergeSyncFile(final Context applicationContext, Drive service, String selectedAccount, IRequestAuthorization newAuthorization, String androidId, String onlineFileId)
	{
		int nResult = 0;
		try
		{
			// Download file and merge it into the local data
			ByteArrayOutputStream outputSync = new ByteArrayOutputStream();
			Drive.Files.Get getRequest = service.files().get(onlineFileId);
			// The whole file is buffered in memory before parsing; its content is gzip-compressed
			// Smile (binary JSON), unpacked in that order below.
			getRequest.executeMediaAndDownloadTo(outputSync);

			Realm realm = RealmHelper.getRealmInstance(applicationContext);
			GZIPInputStream reqIn = null;
			JsonParser parser = null;
			try
			{
				ByteArrayInputStream download = new ByteArrayInputStream(outputSync.toByteArray());
				reqIn = new GZIPInputStream(download);
				SmileFactory smileFactory = new SmileFactory();
				parser = smileFactory.createParser(reqIn);

				// A merge that fails reports its code (1, or 2 for another file version), and a
				// parse error here is reported as 1, so the caller does not upload afterwards.
				nResult = FileManager.mergeSyncFileNoThread(realm, applicationContext, parser, "SyncManager 1", MinistryManager.getInstance(realm), ServiceReportManager.getInstance(realm));
			}
			catch (Exception ignore)
			{
				nResult = 1;
				LogToSD.write("GDriveBackupFactory.restoreBackup", ignore.getMessage() + HelpFunctions.getStackTrace(ignore));
			}
			finally
			{
				// Closes the Realm before the streams; an IOException from closing the gzip stream
				// falls through to the outer IOException handler and turns the result into 1.
				realm.close();
				if (parser != null)
				{
					parser.close();
				}

				if (reqIn != null)
				{
					reqIn.close();
				}
			}
		}
		catch (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException e)
		{
			if (newAuthorization != null)
			{
				newAuthorization.onRequestAuthorization(e.getIntent());
			}
			else
			{
				LogToSD.write("GDriveBackupFactory.restoreBackup", e.getMessage() + HelpFunctions.getStackTrace(e));
			}
		}
		catch (IllegalArgumentException e)
		{
			// Remove account name if exception occurred (Because selected account is deleted)
			PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().remove("accountName").commit();
			LogToSD.write("GDriveBackupFactory.makeBackup", e.getMessage() + HelpFunctions.getStackTrace(e));
		}
		catch (SocketTimeoutException timeout)
		{
			nResult = 1;
		}
		catch (IOException e)
		{
			nResult = 1;
			LogToSD.write("GDriveBackupFactory.restoreBackup", e.getMessage() + HelpFunctions.getStackTrace(e));
		}
		return nResult;
	}

	/**
	 * Writes the local data to the temporary file GDSyncFile and puts it on Drive as
	 * MASyncFile.bin in the backup folder. Returns 0, 1 on a failure, or 5 when Drive's error
	 * message contains storageQuotaExceeded. An exception from saving the local file propagates to
	 * startSyncingNoThread, which reports 1.
	 */
	private static int uploadSyncFile(final Context applicationContext, Drive service, String selectedAccount, IRequestAuthorization newAuthorization, String androidId, String onlineFileId, String description) throws Exception
	{
		int nResult = 0;
		String sFileName = StorageUtils.getTempFileDirectory(applicationContext) + "GDSyncFile";
		java.io.File outputFile = new File(sFileName);
		boolean bSuccess = false;
		Realm realm = Realm.getDefaultInstance();

		try
		{
			bSuccess = FileManager.saveSyncFilesNoThread(realm, applicationContext, outputFile, "SyncManager 5", MinistryManager.getInstance(realm), ServiceReportManager.getInstance(realm));

			if (bSuccess)
			{
				try
				{
					com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
					FileContent mediaContent = new FileContent("application/vnd.masyncbin", outputFile);
					fileMetadata.setName("MASyncFile.bin");
					fileMetadata.setDescription(description);
					fileMetadata.setMimeType("application/vnd.masyncbin");
					// getBackupFolder may create the folder, so this line itself makes one or two
					// Drive requests.
					fileMetadata.setParents(Collections.singletonList(getBackupFolder(service, selectedAccount)));

					// Replace an existing online file by deleting it and creating a new one
					if (onlineFileId != null)
					{
						// Delete runs before create; if create then fails, the next sync finds no
						// online file and takes the upload-only path.
						service.files().delete(onlineFileId).execute();
						service.files().create(fileMetadata, mediaContent).execute();
					}
					else if (onlineFileId == null)
					{
						com.google.api.services.drive.model.File result = service.files().create(fileMetadata, mediaContent).execute();
					}
					else
					{
						com.google.api.services.drive.model.File result = service.files().update(onlineFileId, fileMetadata, mediaContent).execute();
					}
				}
				catch (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException e)
				{
					nResult = 1;
					if (newAuthorization != null)
					{
						newAuthorization.onRequestAuthorization(e.getIntent());
					}
					else
					{
						LogToSD.write("uploadSyncFile.sync3", e.getMessage() + HelpFunctions.getStackTrace(e));
					}
				}
				catch (IllegalArgumentException e)
				{
					nResult = 1;
					PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().remove("accountName").commit();
					LogToSD.write("uploadSyncFile.sync34", e.getMessage() + HelpFunctions.getStackTrace(e));
				}
				catch (SocketTimeoutException timeout)
				{
					nResult = 1;
				}
				catch (GoogleJsonResponseException ge)
				{
					nResult = 1;
					LogToSD.write("uploadSyncFile.sync5", ge.getMessage() + HelpFunctions.getStackTrace(ge));
					// Quota exhaustion gets its own code 5 so the listener can tell it apart from
					// other failures.
					if (ge.getMessage().contains("storageQuotaExceeded"))
					{
						nResult = 5;
					}
				}
				catch (Exception e)
				{
					nResult = 1;
					LogToSD.write("uploadSyncFile.sync4", e.getMessage() + HelpFunctions.getStackTrace(e));
				}
			}
			else
			{
				nResult = 1;
				LogToSD.write("uploadSyncFile", "Could not create sync file!");
			}
		}
		finally
		{
			realm.close();
		}
		return nResult;
	}

	/**
	 * Deletes the Drive lock file by id; both the final release in startSyncingNoThread and the
	 * stale-lock takeover in tryLock use it.
	 */
	private static void unlock(Drive service, String lockFileId) throws Exception
	{
		service.files().delete(lockFileId).execute();
	}

	/**
	 * Returns the id of a lock file this device now owns, or null when a lock younger than ten
	 * minutes exists. Only the first listed lock file is checked.
	 */
	private static String tryLock(Drive service, String selectedAccount, String androidId) throws Exception
	{
		String lockFileId = null;
		Drive.Files.List request = service.files().list().setQ("name = 'MASyncFile.lock' and trashed = false and '" + selectedAccount + "' in owners");
		request.setFields("files(createdTime,id,name)");

		FileList result = request.execute();
		boolean bNeedsLocking = true;
		if (result != null && result.getFiles() != null && result.getFiles().size() > 0)
		{
			// We have a lock file, see if it has become older than 10 minutes
			// if so do the locking, if not do not do the locking
			// and wait until the file is removed later
			// we need a time to compare with the current time

			com.google.api.services.drive.model.File lockFile = result.getFiles().get(0);
			String id = lockFile.getId();
			Calendar lockFileDate = Calendar.getInstance();
			lockFileDate.setTimeInMillis(lockFile.getCreatedTime().getValue());
			// Example: a lock created 12 minutes ago is not after now minus 10 minutes, so it
			// counts as stale and is replaced; one created 3 minutes ago is after it, so
			// bNeedsLocking becomes false and null is returned.
			Calendar now = Calendar.getInstance();
			now.add(Calendar.MINUTE, -10);
			bNeedsLocking = !lockFileDate.after(now);
			if (bNeedsLocking)
			{
				lockFileId = id;
				try
				{
					// A failed delete is only logged, and the new lock file is still created
					// below.
					unlock(service, lockFileId);
				}
				catch (Exception ignore)
				{
					LogToSD.write("Unlock", HelpFunctions.getStackTrace(ignore));
				}
			}
		}

		if (bNeedsLocking)
		{
			com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
			fileMetadata.setName("MASyncFile.lock");
			fileMetadata.setMimeType("application/vnd.masynclock");
			fileMetadata.setParents(Arrays.asList(new String[]{getBackupFolder(service, selectedAccount)}));

			com.google.api.services.drive.model.File resultLock = service.files().create(fileMetadata).setFields("id").execute();
			// The new lock's id replaces the stale one's, so the finally block in
			// startSyncingNoThread deletes the lock this call created.
			lockFileId = resultLock.getId();
		}
		return lockFileId;
	}

	/**
	 * Uses the DRIVE_FILE scope for the given account; the root URL can be redirected through the
	 * drive.rootUrl system property, and otherwise the library default is used.
	 */
	private static Drive getDrive(Context context, String selectedAccount)
	{
		GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(DriveScopes.DRIVE_FILE));
		credential.setSelectedAccountName(selectedAccount);

		return new Drive.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), credential)
				.setRootUrl(System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL)).build();
	}

	/**
	 * Finds the MinistryAssistant folder owned by the account, or creates it at the Drive root
	 * when none is found; each call repeats the lookup.
	 */
	private static String getBackupFolder(Drive service, String selectedAccount) throws Exception
	{
		String backupFolderId = null;
		boolean bFolderFound = false;
		Drive.Files.List request = service.files().list().setQ(String.format("mimeType = 'application/vnd.google-apps.folder' and name = 'MinistryAssistant' and '%s' in owners and trashed = false", selectedAccount));

		request.setFields("files(id)");
		FileList result = request.execute();
		if (result != null && result.getFiles().size() > 0)
		{
			// Use the first matching folder
			backupFolderId = result.getFiles().get(0).getId();
			bFolderFound = true;
		}

		if (!bFolderFound)
		{
			com.google.api.services.drive.model.File folderMeta = new com.google.api.services.drive.model.File();
			folderMeta.setName("MinistryAssistant");
			folderMeta.setMimeType("application/vnd.google-apps.folder");
			com.google.api.services.drive.model.File folder = service.files().create(folderMeta).setFields("id").execute();
			backupFolderId = folder.getId();
		}

		return backupFolderId;
	}

	/**
	 * Looks up a non-trashed file with the given name owned by the account and returns its id in a
	 * DownloadInfo, or null when none exists. Only the first match is used.
	 */
	private static DownloadInfo getOnlineFileIfLatest(Drive service, String name, String androidId, String selectedAccount) throws Exception
	{
		Drive.Files.List request = service.files().list().setQ("name = '" + name + "' and trashed = false and '" + selectedAccount + "' in owners");
		request.setFields("files(id)");

		FileList result = request.execute();
		DownloadInfo finalFile = null;
		if (result != null && result.getFiles() != null && result.getFiles().size() > 0)
		{
			// We have a file, use that one to download
			com.google.api.services.drive.model.File file = result.getFiles().get(0);

			finalFile = new DownloadInfo();
			finalFile.fileId = file.getId();
			finalFile.bDownload = true;
		}

		return finalFile;
	}

	/**
	 * Result of getOnlineFileIfLatest: fileId is the Drive file id, and bDownload tells
	 * startSyncingNoThread whether to download when bOtherNewDevice is set.
	 */
	static class DownloadInfo
	{
		public String fileId;
		public boolean bDownload;
	}
}
