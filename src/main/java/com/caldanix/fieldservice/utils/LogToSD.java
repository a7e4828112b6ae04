/*
 * Appends timestamped log lines to a text file in the directory returned by
 * StorageUtils.getErrorFileDirectory and also sends each line to the Android log. The first write
 * opens the file lazily, names it after the local time and writes a header with start time,
 * Android version and app version. All three methods share one static writer under the class lock,
 * and shutdown closes it so the next write starts a new file.
 */
package com.caldanix.fieldservice.utils;

import android.util.Log;

import com.caldanix.fieldservice.MinistryAssistant;
import com.caldanix.fieldservice.activities.MinistryAssistantMain;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

public class LogToSD {
    /**
     * Shared open writer; null means no session file is open, so the next write tries to open one.
     */
    static PrintWriter outFile;

    private static void initialize()
    {
        try
        {
            // Without an application instance the directory can't be resolved, so outFile stays
            // null and each later write retries.
            if(MinistryAssistant.getInstance() != null) {
                final File dir = new File(StorageUtils.getErrorFileDirectory(MinistryAssistant.getInstance()));

                if(dir.canWrite())
                {
                    Calendar cal = Calendar.getInstance();
                    long year = (long) cal.get(Calendar.YEAR);
                    // Calendar months are zero-based, so adding one gives 1 to 12 in the name.
                    long month = (long) cal.get(Calendar.MONTH) + 1;
                    long day = (long) cal.get(Calendar.DAY_OF_MONTH);
                    long hour = (long) cal.get(Calendar.HOUR_OF_DAY);
                    long minute = (long) cal.get(Calendar.MINUTE);
                    long second = (long) cal.get(Calendar.SECOND);
                    // Dots rather than colons separate the time fields, which keeps colons out of
                    // the file name.
                    String time = String.format("%d-%02d-%02d %02d.%02d.%02d", year, month, day, hour, minute, second);
                    final File file = new File(dir, "/error." + time + ".txt");

                    Log.d("LogToSD", "Writing to file " + file.getAbsolutePath());

                    FileWriter filewriter = new FileWriter(file);
                    outFile = new PrintWriter(filewriter);
                    outFile.write("\n\n----- Initiating LogToSD Session -----\n");
                    outFile.write("----- Start Time: " + time + " -----\n\n");
                    outFile.write("----- Android version: " + HelpFunctions.getAndroidVersion() + " -----\n\n");
                    outFile.write("----- Version: " + MinistryAssistantMain.sVersionNumber + " -----\n\n");
                }
                else
                {
                    Log.d("LogToSD", "Can't write to file");
                }
            }

        }
        catch (IOException e) {
            Log.e("LogToSD", "Could not write to file: " + e.getMessage());
        }
    }

    public static synchronized void write(String strTag, String strMessage){
        try {

            if(outFile == null)
                initialize();

            Calendar cal = Calendar.getInstance();

            long min = (long) cal.get(Calendar.MINUTE);
            long seconds = (long) cal.get(Calendar.SECOND);
            long ms = (long) cal.get(Calendar.MILLISECOND);
            // Fields are not zero-padded: 5 minutes, 7 seconds and 42 ms give "5:7.42".
            String time = min + ":" + seconds + "." + ms;

            if(outFile != null) {
                outFile.write(time + "\t" + strTag + " " + strMessage + "\n");
                // Flushing after each line puts it in the file even if shutdown is never called.
                outFile.flush();
            }

            Log.v("LogToSD", strTag + " " + strMessage);
        }
        catch (Exception e) {
            Log.e("LogToSD.write", "Could not write to file: " + e.getMessage());
        }
    }

    public static synchronized void shutdown() {
        if(outFile != null)
            outFile.close();

        outFile = null;
    }
}
