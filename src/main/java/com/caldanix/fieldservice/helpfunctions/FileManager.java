/*
 * Reads and writes the app's data files. The save, merge and load methods run one at a time
 * through a single shared ReentrantLock, and waitForIO lets a caller wait on that lock. Saves wrap
 * an output stream in GZIP and a buffer, create a Smile (binary JSON) generator, and let each data
 * manager write its own section in a fixed order. Merges and loads pass a parser or stream to the
 * same managers in the matching order, so the read order must mirror the write order. The internal
 * load runs on an AsyncTask, picks an object-stream or Smile file for each data set, and reports a
 * numeric result code; the internal territory loaders retry a failed read up to three times. Most
 * failures are logged through LogToSD and Crashlytics and reported as callbacks or return values,
 * while a bounded list of recent events is dumped to the log when a load fails.
 */
package com.caldanix.fieldservice.helpfunctions;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.caldanix.fieldservice.internal.ministry.DeletionManager;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.report.MinistryPlannerManager;
import com.caldanix.fieldservice.internal.report.PublicationManager;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.utils.DeviceMemory;
import com.caldanix.fieldservice.utils.FileVersionException;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.ObjectDataInputStream;
import com.caldanix.fieldservice.utils.PerfToSD;

import io.realm.Realm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPOutputStream;

/**
 * FileManager
 * <p>
 * Manages all communication with and about the files
 */

public class FileManager {
    /**
     * Shared by the save, merge and load methods and created lazily by getFileLock, so each of
     * them calls getFileLock before reading this field directly. Being a ReentrantLock, a thread
     * that already holds it can lock it again without blocking, but must unlock it as many times
     * as it locked it.
     */
    private static Lock mFileCommunicationLock;
    /**
     * Holds the result of the most recent isLowOnDiskSpace call that did not throw, for whichever
     * storage that call checked. lowOnDiskSpaceChanged compares new readings against it.
     */
    private static boolean wasLowOnDiskSpace;


    // ******************************************
    // **************** I/O LOCK ****************
    // ******************************************

    /**
     * Make sure all file tasks has finished
     * NOTE: This function will block the thread until all file tasks is done
     */
    public static void waitForIO() {
        // Makes sure the lock exists, so the lock() call below does not hit a null field when no
        // file operation has run yet.
        getFileLock();

        // Acquiring the lock blocks until the current holder releases it, and then the lock is
        // released at once. This waits only for the operation running now; another operation may
        // start right after.
        mFileCommunicationLock.lock();
        mFileCommunicationLock.unlock();
    }

    /**
     * Returns/creates the file lock lock
     * NOTE: Make sure you call unlock on the lock later
     *
     * @return Returns the file lock as a ReentrantLock
     */
    public static synchronized Lock getFileLock() {
        // The method is synchronized on the class, so two threads racing here cannot create two
        // different locks and end up guarding with separate objects.
        if (mFileCommunicationLock == null) {
            mFileCommunicationLock = new ReentrantLock();
        }

        return mFileCommunicationLock;
    }

    // ******************************************
    // ************ CHECK DISK SPACE ************
    // ******************************************

    /**
     * Sets whether the device is low in disk space or not
     *
     * @return Returns true if the device is low in disk space
     */
    public static boolean isLowOnDiskSpace(boolean onSdCard) {
        // Stays false if StatFs throws, so an error reads as enough space, and wasLowOnDiskSpace
        // keeps its previous value in that case.
        boolean bLow = false;

        try {
            StatFs sf;

            if (onSdCard) {
                // The true branch checks the external storage root; the false branch checks the
                // app data partition.
                sf = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            } else {
                sf = new StatFs(Environment.getDataDirectory().getAbsolutePath());
            }

            long blockSize = sf.getBlockSize();
            long freeBlocks = sf.getAvailableBlocks();
            // Free bytes are available blocks times block size, integer-divided down to whole
            // megabytes. For example, 2000 blocks of 4096 bytes is 8,192,000 bytes, which gives 7
            // MB and counts as low because it is under 10.
            long freeSpace = Math.abs(freeBlocks * blockSize) / (1024 * 1024);
            bLow = freeSpace < 10;

            // Recorded the same way for both storages, so after lowOnDiskSpaceChanged runs, this
            // holds the reading of the last storage it checked.
            wasLowOnDiskSpace = bLow;
        } catch (Exception ex) {
            LogToSD.write(ex.getMessage(), HelpFunctions.getStackTrace(ex));
        }

        return bLow;
    }

    /**
     * Returns whether the devices disk space has changed
     *
     * @return True if the disk space was low before and not anymore or the opposite
     */
    public static boolean lowOnDiskSpaceChanged() {
        // Save old values
        boolean bWasLow = wasLowOnDiskSpace;

        // Set the new values and compare them; the SD card is only checked if the internal state is unchanged
        return isLowOnDiskSpace(false) != bWasLow || isLowOnDiskSpace(true) != bWasLow;
    }

    // ******************************************
    // *************** I/O LOGGING **************
    // ******************************************

    private static List<String> mlstLogging;

    /**
     * Logs the I/O actions
     *
     * @param text The logging text
     */
    private synchronized static void logFileEvent(String text) {
        // Created on first use. Because this method and printLogging are both synchronized static,
        // they share the class monitor, so the list is never iterated by one while the other
        // changes it.
        if (mlstLogging == null) {
            mlstLogging = new LinkedList<>();
        }

        mlstLogging.add(text);

        // Make sure we don't relieve to much memory
        while (mlstLogging.size() > 50) {
            // Drops the oldest entry first and keeps only the newest 50; adding the 51st entry
            // removes the first one ever added.
            mlstLogging.remove(0);
        }
    }

    // ******************************************
    // ************ COPY FUNCTIONS **************
    // ******************************************

    /**
     * Copies a file from one location to the other
     *
     * @param fromLocation Copy from
     * @param toLocation   Copy to
     */
    public static void copyFile(String fromLocation, String toLocation) {
        // open streams for both files
        File from = new File(fromLocation);
        // The source length is checked before any stream opens. File.length returns 0 both for an
        // empty file and for one that does not exist, so either case is only logged and the target
        // is left untouched.
        File to = new File(toLocation);

        // Make sure we don't copy empty files
        if (from.length() > 0) {

            InputStream in = null;
            OutputStream out = null;

            try {
                in = new FileInputStream(from);
                // Opened with append set to false, so an existing target is truncated and
                // overwritten.
                out = new FileOutputStream(to, false);

                byte[] buf = new byte[1024];
                int len;

                // read returns -1 at the end of the stream, which ends the loop. Each chunk of up
                // to 1024 bytes is written with its actual length, so a short final read writes
                // only the bytes that were read.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }

                logFileEvent("done copying");

            } catch (Exception e) {
                // Errors are logged, not thrown, so the method gives its caller no sign of whether
                // the copy finished; the target keeps whatever was written before the error.
                LogToSD.write("CopyFile", HelpFunctions.getStackTrace(e));
                logFileEvent("Error copy file");
            } finally {

                // close the streams
                if (out != null) {
                    // Each close has its own catch, so a failing close of the output does not skip
                    // closing the input.
                    try {
                        out.close();
                    } catch (Exception e) {
                    }
                }

                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        else
        {
            LogToSD.write("copyFile", "Copy empty file");
            logFileEvent("Copy empty file");
        }
    }

    /**
     * Copies a file from one location to the other
     *
     * @param in   Copy from
     * @param toLocation Copy to
     */
    public static void copyFile(Context context, Uri in, String toLocation) {

        // open streams for both files
        File to = new File(toLocation);

        // Unlike the path overload, there is no length check, so an empty content stream produces
        // an empty target file. The Uri is opened through the app's ContentResolver.
        InputStream inStream = null;
        OutputStream out = null;

        try {
            inStream = context.getContentResolver().openInputStream(in);
            out = new FileOutputStream(to, false);

            byte[] buf = new byte[1024];
            int len;

            while ((len = inStream.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            logFileEvent("done copying");

        } catch (Exception e) {
            LogToSD.write("CopyFile", HelpFunctions.getStackTrace(e));
            logFileEvent("Error copy file");
        } finally {

            // close the streams
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }

            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Will print the logging to a log file
     *
     * @param source What initialized the printing
     */
    private synchronized static void printLogging(String source) {
        // Does nothing until logFileEvent has run once. The list is written as a single log entry
        // framed by dashed lines and is not cleared, so a later dump repeats any entries still
        // among the newest 50.
        if (mlstLogging != null) {
            StringBuilder data = new StringBuilder();
            data.append("----------------------------\n");

            for (String entry : mlstLogging) {
                data.append(entry)
                        .append("\n");
            }

            data.append("----------------------------\n");

            LogToSD.write(source, data.toString());
        }
    }

    // ******************************************
    // *********** SAVE TO EXT FILE *************
    // ******************************************

    public static void saveExternalFiles(final Context context, FileOperationInterface func, File file, String source) {
        // Any exception while building or starting the task lands in the outer catch, which
        // reports false to the callback on the calling thread.
        try {

            // Runs the save on an AsyncTask background thread and delivers the result in
            // onPostExecute, which AsyncTask runs on the main thread.
            class saveTask extends AsyncTask<Void, Void, Void> {
                boolean bOK = false;

                @Override
                protected Void doInBackground(Void... params) {

                    // Makes sure the lock exists before the field is read directly below.
                    FileManager.getFileLock();
                    FileManager.logFileEvent("start saveExternalFiles");

                    try {
                        FileManager.mFileCommunicationLock.lock();

                        // saveFilesExternal calls its callback from its own finally block before
                        // returning, so bOK is already set when onPostExecute reads it.
                        saveFilesExternal(context, new FileOperationInterface() {
                            @Override
                            public void onFileOperationComplete(boolean bSuccess) {
                                bOK = bSuccess;
                            }
                        }, new FileOutputStream(file), source);
                    } catch (FileNotFoundException ex) {
                        // Thrown when the target cannot be opened for writing. saveFilesExternal
                        // never runs in that case, so bOK stays false and the callback receives
                        // false.
                        LogToSD.write("saveExternalFiles", ex.getMessage() + HelpFunctions.getStackTrace(ex));
                        LogToSD.write("Source", source);
                    } finally {
                        // Released even on failure; otherwise waitForIO and every later save or
                        // load would block forever.
                        FileManager.mFileCommunicationLock.unlock();
                    }

                    FileManager.logFileEvent("end saveExternalFiles");
                    return null;
                }

                @Override
                protected void onProgressUpdate(Void... values) {

                }

                @Override
                protected void onPostExecute(Void result) {
                    if (func != null) {
                        func.onFileOperationComplete(bOK);
                    }
                }
            }

            // A new task object is created for each call, because an AsyncTask instance can be
            // executed only once.
            new saveTask().execute(null, null, null);

        } catch (Exception ex) {
            LogToSD.write("HelpFunctions.saveServiceFile 1", "Exception cought: " + ex.getMessage()
                    + (ex.getCause() != null ? ex.getCause().toString() : ""));
            LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(ex));
            LogToSD.write("Source", source);

            if (func != null) {
                func.onFileOperationComplete(false);
            }
        }
    }

    /**
     * Performs the same save as saveExternalFiles, but on the caller's thread. It holds the file
     * lock for the whole call, including the retry, and reports through func synchronously.
     */
    public static void saveExternalFilesNoThread(final Context context, final FileOperationInterface func, final File file, String source) {
        try {

            FileManager.getFileLock();
            // Taken outside the inner try, so the outer finally releases it on every path,
            // including when the retry throws.
            FileManager.mFileCommunicationLock.lock();
            FileManager.logFileEvent("start saveExternalFilesNoThread");

            try {
                // The wrapper forwards the result to func and also writes a failed save to
                // LogToSD.
                saveFilesExternal(context, new FileOperationInterface() {
                    @Override
                    public void onFileOperationComplete(boolean bSuccess) {
                        if (func != null) {
                            func.onFileOperationComplete(bSuccess);
                        }

                        if (!bSuccess) {
                            LogToSD.write("saveExternalFilesNoThread - failed", "Failed to save file");
                        }
                    }
                }, new FileOutputStream(file), source);
            } catch (FileNotFoundException ex) {
                // Try to recreate the file
                try {
                    // Reached only when the FileOutputStream cannot be opened. The file is created
                    // if it is missing, and the save is tried once more with a new stream.
                    FirebaseCrashlytics.getInstance().log("Trying to create the file");
                } catch (Exception ignore) {
                }

                LogToSD.write("Source", source);

                // createNewFile does not create parent directories, so when the folder itself is
                // missing it throws an IOException, which goes to the outer catch.
                if (!file.exists()) {
                    file.createNewFile();
                }

                // If this second FileOutputStream also fails, the exception reaches the outer
                // catch. In that case the outer catch is the only place func is called, and it
                // passes false.
                saveFilesExternal(context, new FileOperationInterface() {
                    @Override
                    public void onFileOperationComplete(boolean bSuccess) {
                        if (func != null) {
                            func.onFileOperationComplete(bSuccess);
                        }

                        if (!bSuccess) {
                            try {
                                FirebaseCrashlytics.getInstance().log("saveExternalFilesNoThread - failed");
                                FirebaseCrashlytics.getInstance().recordException(new Exception("Failed to save file"));
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }, new FileOutputStream(file), source);

            } finally {
                FileManager.logFileEvent("end saveExternalFilesNoThread");
            }

        } catch (Exception ex) {
            LogToSD.write("HelpFunctions.saveServiceFile 1", "Exception cought: " + ex.getMessage()
                    + (ex.getCause() != null ? ex.getCause().toString() : ""));
            LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(ex));
            LogToSD.write("Source", source);

            if (func != null) {
                func.onFileOperationComplete(false);
            }

            // Adds the external storage path to the failure log entries.
            LogToSD.write("ExtDir", Environment.getExternalStorageDirectory().getPath());
        } finally {
            // Pairs with the lock taken before the inner try and runs on success, on failure and
            // after the retry.
            FileManager.mFileCommunicationLock.unlock();
        }
    }

    // ******************************************
    // *********** SAVE TO SYNC FILE ************
    // ******************************************

    public static boolean saveSyncFilesNoThread(Realm database, Context context, File file, String source, MinistryManager ministryManager, ServiceReportManager serviceReportManager) {
        // Logged before the lock is taken, so this entry can appear in the event list while
        // another file operation is still running.
        logFileEvent("start saveSyncFilesNoThread");

        boolean bOK = false;

        try {
            FileManager.getFileLock();
            FileManager.mFileCommunicationLock.lock();

            JsonFactory jfactory;
            JsonGenerator jGenerator = null;
            OutputStream bufferedStream = null;

            try {
                // The layers, from the inside out, are the file, GZIP compression and then a
                // buffer; the Smile generator writes binary JSON into the buffer.
                bufferedStream = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file)));

                jfactory = new SmileFactory();
                jGenerator = jfactory.createGenerator(bufferedStream, JsonEncoding.UTF8);

                // Sections are written in this order: ministry export, service report,
                // publications, ministry planner, deletions. mergeSyncFileNoThread reads them back
                // in the same order. The || chain stops at the first manager that returns false,
                // so the later sections are not written and the result is false.
                if (!ministryManager.exportToFile(jGenerator) ||
                        !serviceReportManager.saveToFile(jGenerator) ||
                        !PublicationManager.getInstance(database).save(jGenerator) ||
                        !MinistryPlannerManager.getInstance(database).save(jGenerator) ||
                        !DeletionManager.getInstance(context).save(jGenerator)) {
                    LogToSD.write("FileManager.saveSyncFilesNoThread error 1", "");
                } else {
                    bOK = true;
                }
                // Flushed even after a failed section, so whatever was written reaches the stream
                // before it is closed.
                jGenerator.flush();

            } finally {
                // The generator is closed before the stream so its pending output is written
                // first. Closing the GZIP layer then writes the compression trailer, without which
                // the file cannot be fully decompressed.
                if (jGenerator != null) {
                    jGenerator.close();
                }

                if (bufferedStream != null) {
                    bufferedStream.close();
                }
            }

            FileManager.logFileEvent("end saveSyncFilesNoThread");
        } catch (Exception ex) {
            // Any I/O or manager exception makes the method return false. Only the source and an
            // event entry are recorded, not the exception itself.
            LogToSD.write("Source", source);
            logFileEvent("exception saveSyncFilesNoThread");
        } finally {
            FileManager.mFileCommunicationLock.unlock();
        }

        return bOK;
    }

    /**
     * Merges a sync file, already opened as a parser, into the database. It returns 0 on success,
     * 1 on a general failure and 2 when a FileVersionException is thrown.
     */
    public static int mergeSyncFileNoThread(Realm database, Context context, JsonParser parser, String source, MinistryManager ministryManager, ServiceReportManager serviceReportManager) {
        int eOK = 0;

        try {
            FileManager.getFileLock();
            FileManager.mFileCommunicationLock.lock();
            FileManager.logFileEvent("start mergeSyncFileNoThread");

            // Reads the sections in the order saveSyncFilesNoThread writes them. The first false
            // stops the chain and is turned into an exception, so it reaches the general catch and
            // yields 1.
            if (!ministryManager.syncData(database, context, parser) ||
                    !serviceReportManager.merge(parser) ||
                    !PublicationManager.getInstance(database).merge(parser) ||
                    !MinistryPlannerManager.getInstance(database).merge(parser) ||
                    !DeletionManager.getInstance(context).merge(database, parser)) {
                throw new Exception("FileManager.mergeSyncFileNoThread returned false");
            }

            // Runs only after every per-section merge succeeds: the single-argument
            // DeletionManager merge is applied to the database, then the study count is refreshed.
            // Neither step runs if any section failed.
            DeletionManager.getInstance(context).merge(database);

            // Update the number of studies
            HelpFunctions.updateNumberOfStudies(database, context);

            // Only the end-of-merge event log is guarded here. If it fails, the failure is logged
            // and sent to Crashlytics but does not change the result.
            try {
                FileManager.logFileEvent("end mergeSyncFileNoThread");
            }
            catch (Exception ex) {
                LogToSD.write("Source", source);
                logFileEvent("exception mergeSyncFileNoThread");
                LogToSD.write("HelpFunctions.saveServiceFile 1", "Exception cought: " + ex.getMessage()
                        + (ex.getCause() != null ? ex.getCause().toString() : ""));
                LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(ex));

                try {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
                catch (Exception ignore) {}
            }
        }
        catch (EOFException ex) {
          // An EOFException from any manager is only logged and leaves the result at 0, the same
          // code as a full success.
          LogToSD.write(ex.getMessage(), HelpFunctions.getStackTrace(ex));
        }
        catch (Exception ex) {
            eOK = 1;

            LogToSD.write("Source", source);
            LogToSD.write("HelpFunctions.mergeSyncFileNoThread 1", "Exception cought: " + ex.getMessage()
                    + (ex.getCause() != null ? ex.getCause().toString() : ""));
            LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(ex));

            // A FileVersionException is caught by the general handler, which first sets 1; it is
            // then narrowed to 2 here. For example, a version mismatch returns 2, while a parse
            // error returns 1.
            if (ex instanceof FileVersionException) {
                eOK = 2;
            }

            try {
                FirebaseCrashlytics.getInstance().setCustomKey("Source", source);
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            catch (Exception ignore) {}
        } finally {
            // Released on every path, including end-of-file and failure.
            FileManager.mFileCommunicationLock.unlock();
        }

        return eOK;
    }


    // ******************************************
    // *********** SAVE TO SMILE FILE ***********
    // ******************************************

    private static void saveFilesExternal(Context context, final FileOperationInterface func, OutputStream file, String source) {
        // Stays false until all four sections succeed. func always receives this value from the
        // outer finally, even when the stream setup throws.
        boolean bOK = false;

        Realm database;

        try {
            // getDefaultInstance throws IllegalStateException when Realm has not yet been set up
            // in this process. The catch then calls RealmHelper.initRealm with the application
            // context and asks again.
            database = Realm.getDefaultInstance();
        } catch (IllegalStateException ex) {
            RealmHelper.initRealm(context.getApplicationContext());
            database = Realm.getDefaultInstance();
        }

        try {
            // The given stream is wrapped here and closed when bufferedStream is closed below, so
            // the caller hands over ownership of the stream it passes in.
            OutputStream bufferedStream = new BufferedOutputStream(new GZIPOutputStream(file));

            JsonFactory jfactory = new SmileFactory();
            JsonGenerator jGenerator = jfactory.createGenerator(bufferedStream, JsonEncoding.UTF8);

            MinistryManager ministryManager = MinistryManager.getInstance(database);
            ServiceReportManager serviceReportManager = ServiceReportManager.getInstance(database);

            try {
                // Writes ministry, service report, ministry planner and then publications, the
                // order in which loadExternalFile reads them; unlike the sync format, there is no
                // deletion section. The && chain stops at the first false.
                if (ministryManager.saveToFile(jGenerator) &&
                        serviceReportManager.saveToFile(jGenerator) &&
                        MinistryPlannerManager.getInstance(database).save(jGenerator) &&
                        PublicationManager.getInstance(database).save(jGenerator)) {
                    bOK = true;
                } else {
                    LogToSD.write("HelpFunctions.saveToFile error 1", "");

                    try {
                        FirebaseCrashlytics.getInstance().setCustomKey("Source", source);
                        FirebaseCrashlytics.getInstance().log("Failed to save file");
                    } catch (Exception ignore) {
                    }
                }

                // Runs after a failed section too, so a partial result is still flushed into the
                // stream.
                jGenerator.flush();

            } catch (Exception ex) {
                LogToSD.write("Source", source);
                LogToSD.write("HelpFunctions.saveToFile 1", "Exception cought: " + ex.getMessage()
                        + (ex.getCause() != null ? ex.getCause().toString() : ""));
                LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(ex));
            } finally {
                // Closes the Realm opened above, then the generator before the stream, so buffered
                // Smile output and the GZIP trailer are written before the file closes.
                database.close();

                jGenerator.close();

                bufferedStream.close();
            }
        } catch (Exception ex) {
            LogToSD.write("Source", source);
            LogToSD.write("HelpFunctions.saveToFile 1", "Exception cought: " + ex.getMessage()
                    + (ex.getCause() != null ? ex.getCause().toString() : ""));
            LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(ex));
        } finally {
            if (func != null) {
                func.onFileOperationComplete(bOK);
            }
        }
    }

    // ******************************************
    // ************ LOAD EXPORT FILE ************
    // ******************************************

    public static MinistryManager loadExportedDataFileTemp(Context context, JsonParser parser, String source) throws Exception {
        // Loads an exported file into a separate temporary MinistryManager instead of the
        // database-backed instance. Any exception is logged and rethrown, and the lock is released
        // in finally.
        MinistryManager ministryManager = null;

        try {
            FileManager.getFileLock();

            FileManager.mFileCommunicationLock.lock();
            FileManager.logFileEvent("start loadExportedDataFileTemp");

            // Load the data into the temp copies
            ministryManager = MinistryManager.getTemporaryInstance();
            // Uses the caller's parser; this method neither opens nor closes it.
            ministryManager.importDataTemporary(context, parser);
        } catch (Exception ex) {
            LogToSD.write("Source", source);
            logFileEvent("exception loadExportedDataFileTemp");
            LogToSD.write("Failed to load file temp", ex.getMessage() + HelpFunctions.getStackTrace(ex));
            throw ex;
        } finally {
            FileManager.logFileEvent("end loadExportedDataFileTemp");
            FileManager.mFileCommunicationLock.unlock();
        }

        return ministryManager;
    }

    // ******************************************
    // *********** LOAD EXTERNAL FILE ***********
    // ******************************************

    public static void loadExternalFile(Context context, JsonParser parser, FileOperationInterface func, boolean bImport, String source) throws Exception {
        // Opened before the lock and closed in finally, so the Realm stays held while this method
        // waits for another file operation to finish.
        Realm database = Realm.getDefaultInstance();
        boolean bOK = false;

        try {
            FileManager.getFileLock();

            FileManager.mFileCommunicationLock.lock();
            FileManager.logFileEvent("start loadExternalFile");

            // Load into the real database

            if (MinistryManager.getInstance(database).loadFromFile(parser) &&
                    ServiceReportManager.getInstance(database).loadFromFile(parser) &&
                    (bImport || (MinistryPlannerManager.getInstance(database).load(parser, true) &&
                            PublicationManager.getInstance(database).load(parser, true)))) {

                // Reached only when the ministry and service loads succeed and, unless bImport is
                // true, the planner and publication loads succeed too. With bImport true, the ||
                // short-circuits and those two sections are not read at all. Pending deletions are
                // then cleared and the city list is rebuilt.
                DeletionManager.getInstance(context).clear();
                bOK = true;

                // Create the city list
                HelpFunctions.createCitiesList(database);
            }
        } catch (Exception ex) {
            LogToSD.write("Source", source);
            logFileEvent("exception loadExternalFile");
            LogToSD.write("Failed to load file", ex.getMessage() + HelpFunctions.getStackTrace(ex));
            // Rethrown after logging; finally still closes the Realm, releases the lock and calls
            // func with false.
            throw ex;
        } finally {
            database.close();
            FileManager.logFileEvent("end loadExternalFile");
            FileManager.mFileCommunicationLock.unlock();

            // func runs after the file lock has been released, on the thread that called this
            // method.
            if (func != null) {
                func.onFileOperationComplete(bOK);
            }
        }
    }

    // ******************************************
    // *********** LOAD INTERNAL FILE ***********
    // ******************************************

    public static void loadInternalFiles(Context context, LoadOperationInterface func, String source) {
        // The task reports 0 on success, 1 on a general failure, 2 for a FileVersionException and
        // 3 for a FileNotFoundException. It starts at 1, so any path that does not set a code
        // reports failure.
        class loadTask extends AsyncTask<Void, Void, Void> {
            int eOK = 1;

            @Override
            protected Void doInBackground(Void... params) {

                FileManager.logFileEvent("start loadInternalFiles");

                Realm database = null;

                try {
                    FileManager.getFileLock();

                    FileManager.mFileCommunicationLock.lock();
                    // This Realm only serves the getInstance calls; each internal loader opens and
                    // closes its own Realm instance.
                    database = Realm.getDefaultInstance();

                    // Load the territory file
                    boolean bOK = false;
                    // For each data set, the .obj file takes precedence over the .bin file when
                    // both exist.
                    if ((new File(context.getFilesDir() + "/Ministry.obj")).exists()) {
                        MinistryManager.getInstance(database);
                        bOK = internalLoadObjectTerritoryFile(context, source);
                    } else if ((new File(context.getFilesDir() + "/Ministry.bin")).exists()) {
                        MinistryManager.getInstance(database);
                        bOK = internalLoadSmileTerritoryFile(context, source);
                    } else {
                        // With no territory file at all, the manager is only marked as loaded and
                        // the step counts as success, so a files directory holding neither data
                        // file still yields 0.
                        MinistryManager.getInstance(database).setFileLoaded();
                        bOK = true;
                    }

                    if (bOK) {
                        // The service file is read only after a successful territory load. If
                        // neither service file exists, bOK keeps the territory result.
                        if ((new File(context.getFilesDir() + "/Service.obj")).exists()) {
                            ServiceReportManager.getInstance(database);
                            bOK = internalLoadObjectServiceFile(context, source);
                        } else if ((new File(context.getFilesDir() + "/Service.bin")).exists()) {
                            ServiceReportManager.getInstance(database);
                            bOK = internalLoadSmileServiceFile(context, source);
                        }
                    }

                    if (bOK) {
                        eOK = 0;
                    }

                    FileManager.logFileEvent("end loadInternalFiles");
                }
                catch (FileVersionException ex) {
                    // The internal loaders rethrow FileVersionException while turning other errors
                    // into false, so a version mismatch surfaces here as code 2 without dumping
                    // the event log.
                    eOK = 2;
                }
                catch (Exception ex) {
                    FileManager.logFileEvent("exception loadInternalFiles");
                    LogToSD.write("loadInternalFiles", "Exception cought: " + ex.getMessage()
                            + (ex.getCause() != null ? ex.getCause().toString() : ""));
                    LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(ex));
                    LogToSD.write("Source", source);

                    // Separates a missing file, reported as 3, from any other failure, reported as
                    // 1.
                    if (ex instanceof FileNotFoundException) {
                        eOK = 3;
                    } else {
                        eOK = 1;
                    }

                    printLogging(source);
                }
                finally {
                    if (database != null) {
                        database.close();
                    }

                    // Released after the Realm is closed, on every path.
                    FileManager.mFileCommunicationLock.unlock();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread after doInBackground. With a null callback, the result
                // is only logged.
                if (func != null) {
                    func.onFileOperationComplete(eOK);
                }
                else {
                    LogToSD.write("loadInternalFiles", "Function is null");
                }
            }
        }

        new loadTask().execute(null, null, null);
    }

    /**
     * Reads Service.obj through ObjectDataInputStream into the service report manager. It returns
     * true only when loadFromDataStream does; every failure, including a missing file, is logged
     * and returned as false rather than thrown.
     */
    private static boolean internalLoadObjectServiceFile(Context context, String source) {
        boolean bOK = false;

        Realm database = Realm.getDefaultInstance();
        ObjectDataInputStream objectInputStream = null;

        try {
            // Read the files
            FileInputStream fileInputStream;
            BufferedInputStream bufferedInputStream;

            fileInputStream = context.openFileInput("Service.obj");
            bufferedInputStream = new BufferedInputStream(fileInputStream);
            objectInputStream = new ObjectDataInputStream(bufferedInputStream);

            bOK = ServiceReportManager.getInstance(database).
                    loadFromDataStream(objectInputStream);

            if (!bOK) {
                // Turns a false result into an exception, so it goes through the same logging path
                // as a read error, including the event dump.
                throw new Exception("loadInternalObjectFile split returned false 5");
            }

        } catch (Exception ex) {
            bOK = false;

            LogToSD.write("internalLoadObjectServiceFile", "Exception cought: " + ex.getMessage());
            LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(ex));
            LogToSD.write("Source", source);
            // Adds the free internal space, in MB, to the failure log.
            LogToSD.write("Memory left (MB)", String.valueOf(DeviceMemory.getInternalFreeSpace()));

            // Print the logging
            printLogging(source);
        } finally {
            // The Realm is obtained before the try, so an exception from getDefaultInstance leaves
            // the method before this point; here it is always non-null.
            if (database != null) {
                database.close();
            }

            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (Exception ignore) {
                }
            }
        }

        return bOK;
    }

    /**
     * Smile counterpart of the object loader: it opens Service.bin, builds a Smile parser over a
     * buffered stream and lets the service report manager read from it, returning false on any
     * failure.
     */
    private static boolean internalLoadSmileServiceFile(Context context, String source) {
        boolean bOK = false;

        Realm database = Realm.getDefaultInstance();
        JsonParser jParser = null;
        InputStream smileFile = null;

        try {
            JsonFactory dataFormatFactory = new SmileFactory();
            smileFile = new BufferedInputStream(context.openFileInput("Service.bin"));
            jParser = dataFormatFactory.createParser(smileFile);

            bOK = ServiceReportManager.getInstance(database).
                    loadFromFile(jParser);

            // A false result is raised as an exception so that it is logged and the event list is
            // printed in the catch below.
            if (!bOK) {
                throw new Exception("AddToReportHelper.loadSmileFile returned false");
            }

        } catch (Exception ex) {
            bOK = false;

            LogToSD.write("loadInternalSmileServiceFile", "Exception cought: " + ex.getMessage());
            LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(ex));
            LogToSD.write("Source", source);

            // Print the logging
            printLogging(source);
        } finally {
            if (database != null) {
                database.close();
            }

            // The parser and the stream are closed separately, each with its own catch, so one
            // failed close does not skip the other.
            if (jParser != null) {
                try {
                    jParser.close();
                } catch (Exception ignore) {
                }
            }

            if (smileFile != null) {
                try {
                    smileFile.close();
                } catch (Exception ignore) {
                }
            }
        }

        return bOK;
    }

    /**
     * Tries up to three times to read Ministry.obj, opening a new Realm for each attempt and
     * pausing 100 ms after a failed one. For example, three failing attempts give nRetries values
     * of 1, 2 and 3 and return false after about 300 ms of sleeps, while a success on the second
     * attempt returns true with nRetries at 2.
     */
    private static boolean internalLoadObjectTerritoryFile(Context context, String source) throws FileVersionException {
        boolean bOK;
        Realm database;

        PerfToSD.start();
        int nRetries = 0;
        ObjectDataInputStream objectInputStream = null;

        do {
            bOK = false;
            database = Realm.getDefaultInstance();

            try {
                // Read the files
                FileInputStream fileInputStream;
                BufferedInputStream bufferedInputStream;

                fileInputStream = context.openFileInput("Ministry.obj");
                bufferedInputStream = new BufferedInputStream(fileInputStream);
                objectInputStream = new ObjectDataInputStream(bufferedInputStream);

                bOK = MinistryManager.getInstance(database).
                        loadFromDataStream(objectInputStream);

                if (!bOK) {
                    throw new Exception("loadSmileFile split returned false");
                }
            } catch (FileVersionException ex) {
                // A file version mismatch is not retried. It is logged and rethrown at once, out
                // of the loop, to loadInternalFiles.
                LogToSD.write("HelpFunctions.loadSmileTerritoryFile", HelpFunctions.getStackTrace(ex));
                throw ex;
            } catch (Exception ex) {
                bOK = false;

                LogToSD.write("HelpFunctions.loadSmileTerritoryFile", "Exception cought: " + ex.getMessage()
                        + (ex.getCause() != null ? ex.getCause().toString() : ""));
                LogToSD.write("HelpFunctions.loadSmileTerritoryFile", HelpFunctions.getStackTrace(ex));
                LogToSD.write("Source", source);
                LogToSD.write("Memory left (MB)", String.valueOf(DeviceMemory.getInternalFreeSpace()));

                // Print the logging
                printLogging(source);
            } finally {
                // Closed in every attempt, so a retry starts with a fresh Realm and a newly opened
                // stream.
                if (database != null) {
                    database.close();
                }

                if (objectInputStream != null) {
                    try {
                        objectInputStream.close();
                    } catch (Exception ignore) {
                    }
                }
            }

            // The pause also follows the last failed attempt, before the loop condition ends the
            // loop.
            if (!bOK) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    LogToSD.write(ex.getMessage(), HelpFunctions.getStackTrace(ex));
                    LogToSD.write("Source", source);
                }
            }

            nRetries++;
        }
        while (!bOK && nRetries < 3);

        PerfToSD.stop("Load territory file");

        return bOK;
    }

    /**
     * Uses the same retry scheme as the object territory loader, but reads Ministry.bin through a
     * Smile parser into MinistryManager.loadFromFile: up to three attempts, with a 100 ms pause
     * after each failure.
     */
    private static boolean internalLoadSmileTerritoryFile(Context context, String source) throws FileVersionException {
        boolean bOK;
        Realm database;

        PerfToSD.start();
        int nRetries = 0;
        JsonParser jParser = null;
        InputStream smileFile = null;

        do {
            bOK = false;
            database = Realm.getDefaultInstance();

            try {
                // Read the files
                JsonFactory dataFormatFactory;
                smileFile = new BufferedInputStream(context.openFileInput("Ministry.bin"));

                dataFormatFactory = new SmileFactory();
                jParser = dataFormatFactory.createParser(smileFile);

                bOK = MinistryManager.getInstance(database).
                        loadFromFile(jParser);

                if (!bOK) {
                    throw new Exception("loadSmileFile split returned false");
                }
            } catch (FileVersionException ex) {
                // As in the object loader, a version mismatch ends all attempts and propagates to
                // the caller.
                LogToSD.write("HelpFunctions.loadSmileTerritoryFile", HelpFunctions.getStackTrace(ex));
                throw ex;
            } catch (Exception ex) {
                bOK = false;

                LogToSD.write("HelpFunctions.loadSmileTerritoryFile", "Exception cought: " + ex.getMessage()
                        + (ex.getCause() != null ? ex.getCause().toString() : ""));
                LogToSD.write("HelpFunctions.loadSmileTerritoryFile", HelpFunctions.getStackTrace(ex));
                LogToSD.write("Source", source);

                // Print the logging
                printLogging(source);
            } finally {
                if (database != null) {
                    database.close();
                }

                // Here the stream is closed before the parser, and each close ignores its own
                // exception.
                if (smileFile != null) {
                    try {
                        smileFile.close();
                    } catch (Exception ignore) {
                    }
                }

                if (jParser != null) {
                    try {
                        jParser.close();
                    } catch (Exception ignore) {
                    }
                }
            }

            if (!bOK) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    // An interrupted sleep is only logged; the loop still checks its condition and
                    // may start the next attempt.
                    LogToSD.write(ex.getMessage(), HelpFunctions.getStackTrace(ex));
                    LogToSD.write("Source", source);
                }
            }

            nRetries++;
        }
        while (!bOK && nRetries < 3);

        PerfToSD.stop("Load territory file");

        return bOK;
    }

    // ******************************************
    // ************ INTERFACE ITEMS *************
    // ******************************************

    public interface FileOperationInterface {
        /**
         * Receives true when the save or load finished successfully. saveExternalFiles delivers it
         * on the main thread; the other public methods call it on the calling thread.
         */
        public void onFileOperationComplete(boolean bOK);
    }

    /**
     * Integer-coded counterpart of FileOperationInterface, used by loadInternalFiles, whose task
     * decides which code is delivered.
     */
    public interface LoadOperationInterface {
        public void onFileOperationComplete(int eOK);
    }
}
