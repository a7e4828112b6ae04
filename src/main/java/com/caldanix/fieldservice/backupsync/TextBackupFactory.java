/*
 * Writes a plain-text backup of territories, people and service reports to a dated file in the
 * temporary directory, then hands it to e-mail. makeManualBackup asks getBackupFile for the target
 * file and then runs a local AsyncTask. That task writes the file while holding the FileManager
 * lock and a Realm instance, and reports success to the IBackupComplete callback on the main
 * thread. Only a fully written backup is e-mailed, to the address stored in preferences.
 * restoreBackup and removeBackup have empty bodies and never call their callbacks.
 */
package com.caldanix.fieldservice.backupsync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.jaredrummler.android.device.DeviceName;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.ShareUtils;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.report.MonthReport;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.internal.report.YearReport;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.StorageUtils;

import io.realm.Realm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TextBackupFactory implements IBackupFactory {
    /**
     * Builds the path MABackup-<year>-<MM>-<DD>-<device name>.txt in the temp directory and
     * creates the directory when it is missing. Returns null when StorageUtils gives no directory.
     */
    private static File getBackupFile(Context context) {
        File filePath = null;
        try {
            String MyDir = StorageUtils.getTempFileDirectory(context);
            if (MyDir != null) {
                MyDir += "/";

                filePath = new File(MyDir);

                if (!filePath.isDirectory())
                    filePath.mkdirs();

                Calendar cal = Calendar.getInstance();

                StringBuilder sb = new StringBuilder();

                sb.append("MABackup-"); //$NON-NLS-1$

                sb.append(cal.get(Calendar.YEAR));
                sb.append("-"); //$NON-NLS-1$

                // Calendar months run from 0 to 11, so 1 is added: month index 2 becomes 3 and is
                // padded to 03.
                if (cal.get(Calendar.MONTH) + 1 < 10)
                    sb.append("0"); //$NON-NLS-1$

                sb.append(cal.get(Calendar.MONTH) + 1);
                sb.append("-"); //$NON-NLS-1$

                // Days are padded the same way: 5 becomes 05, while 12 stays 12.
                if (cal.get(Calendar.DAY_OF_MONTH) < 10)
                    sb.append("0"); //$NON-NLS-1$

                sb.append(cal.get(Calendar.DAY_OF_MONTH));
                sb.append("-"); //$NON-NLS-1$
                sb.append(DeviceName.getDeviceName());

                String fileName = String.format("%s.txt", sb //$NON-NLS-1$
                        .toString());

                File file = new File(MyDir + fileName);

                // A backup made earlier the same day on the same device is removed before this one
                // is written.
                if (file.exists())
                    file.delete();

                return file;
            }
        } catch (Exception exc) {
            LogToSD.write("getBackupFile", HelpFunctions.getStackTrace(exc));
        }

        // Reached when no directory was returned, leaving this null, or after a logged exception.
        return filePath;
    }

    public void makeManualBackup(final Context context, final IBackupComplete backupComplete) {

        final File file = getBackupFile(context);
        // Without a target file no task starts and the callback hears failure at once.
        if (file == null) {
            if (backupComplete != null)
                backupComplete.onBackupComplete(false);
            return;
        }

        // The task captures file, context and backupComplete from the enclosing method:
        // doInBackground writes the file and onPostExecute reports on the main thread.
        class saveTask extends AsyncTask<Void, Void, Void> {
            /**
             * Becomes true only after every section is written, and returns to false if closing
             * the writer fails.
             */
            boolean bOK = false;

            @Override
            protected Void doInBackground(Void... params) {
                // The lock is held for the whole write and released in finally, so other users of
                // the FileManager lock wait until the backup is closed.
                FileManager.getFileLock().lock();

                // The Realm instance is opened on this background thread and closed in finally on
                // the same thread, as Realm instances belong to the thread that opened them.
                Realm realm = Realm.getDefaultInstance();

                Writer fw = null;
                try {
                    // Uses explicit UTF-8 so that text does not depend on the platform default
                    // charset.
                    fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8"));

                    fw.append("/////////////////////////////////////////////////////////////////////////\n");
                    fw.append(context.getString(R.string.strTerritories));
                    fw.append("\n");

                    fw.append("/////////////////////////////////////////////////////////////////////////\n");

                    // The same four options are passed for every territory;
                    // ShareUtils.getTerritoryAsText defines what they do.
                    boolean[] options = new boolean[] { true, true, true, false };

                    for (Territory territory : MinistryManager.getInstance(realm)
                            .getTerritories(realm)) {
                        fw.append(ShareUtils.getTerritoryAsText(realm, context, territory, options));
                    }

                    fw.append("/////////////////////////////////////////////////////////////////////////\n");
                    fw.append(context.getString(R.string.strReturnVisits));
                    fw.append("\n");
                    fw.append("/////////////////////////////////////////////////////////////////////////\n");
                    // The person list is fetched again for each of the four sections and filtered
                    // by a different flag. A person with several flags appears in each matching
                    // section, and a person with none appears in none.
                    for (Person person : MinistryManager.getInstance(realm)
                            .getPersons(realm)) {
                        if (person.isReturnVisit()) {
                            fw.append("-------------------------------------------------------------------------\n");
                            fw.append(person.toString(context, false));
                        }
                    }

                    fw.append("/////////////////////////////////////////////////////////////////////////\n");
                    fw.append(context.getString(R.string.strStudiesBig));
                    fw.append("\n");
                    fw.append("/////////////////////////////////////////////////////////////////////////\n");
                    for (Person person : MinistryManager.getInstance(realm)
                            .getPersons(realm)) {
                        if (person.isBibleStudy()) {
                            fw.append("-------------------------------------------------------------------------\n");
                            fw.append(person.toString(context, false));
                        }
                    }

                    fw.append("/////////////////////////////////////////////////////////////////////////\n");
                    fw.append(context.getString(R.string.strMagRoute));
                    fw.append("\n");
                    fw.append("/////////////////////////////////////////////////////////////////////////\n");
                    for (Person person : MinistryManager.getInstance(realm)
                            .getPersons(realm)) {
                        if (person.isMagazineRoute()) {
                            fw.append("-------------------------------------------------------------------------\n");
                            fw.append(person.toString(context, false));
                        }
                    }

                    fw.append("/////////////////////////////////////////////////////////////////////////\n");
                    fw.append(context.getString(R.string.strFavorites));
                    fw.append("\n");
                    fw.append("/////////////////////////////////////////////////////////////////////////\n");
                    for (Person person : MinistryManager.getInstance(realm)
                            .getPersons(realm)) {
                        if (person.isFavorite()) {
                            fw.append("-------------------------------------------------------------------------\n");
                            fw.append(person.toString(context, false));
                        }
                    }

                    fw.append("/////////////////////////////////////////////////////////////////////////\n");
                    fw.append(context.getString(R.string.prefServiceReport));
                    fw.append("\n");
                    fw.append("/////////////////////////////////////////////////////////////////////////\n");

                    final SharedPreferences sharedPreferences = PreferenceManager
                            .getDefaultSharedPreferences(context);

                    // Report formatting follows the user's preferences: input mode (hhmm unless
                    // changed), mileage unit and whether mileage is shown.
                    boolean hhmmInput = sharedPreferences.getString("inputMode", "hhmm").equals("hhmm");
                    boolean mileageKM = sharedPreferences.getBoolean(
                            "mileageKM", true);

                    boolean usingMileage = sharedPreferences.getBoolean(
                            "mileageInReport", true);

                    boolean usingCustom1 = ServiceReportManager.getInstance(realm).isUsingCustom1();

                    boolean usingCustom2 = ServiceReportManager.getInstance(realm).isUsingCustom2();

                    boolean usingCustom3 = ServiceReportManager.getInstance(realm).isUsingCustom3();

                    // Density feeds two report flags: 0 gives true, true; 1 gives true, false; 2
                    // gives false, false.
                    int reportDensity = sharedPreferences.getInt("ReportDensity", 0);

                    // LLLL is the stand-alone month name in the default locale, so each report is
                    // headed by month name and year.
                    DateFormat formatter = new SimpleDateFormat("LLLL yyyy");

                    // Walk back from the current service year until the first empty one
                    int year = ServiceReportManager.date2ServiceYearInt(new Date());
                    // Stops at the first empty service year, so a year without reports ends the
                    // export even if older years hold data. Each pass fetches the year twice, once
                    // for this test and once for the body.
                    while (!ServiceReportManager.getInstance(realm).getServiceYear(realm, year).isYearEmpty()) {
                        final YearReport serviceYear = ServiceReportManager.getInstance(realm).getServiceYear(realm, year);

                        // Goes from service month 12 down to 1, so reports come out newest first;
                        // serviceMonth2Month converts each to the index getMonthReport takes.
                        for (int month = 12; month > 0; month--) {
                            int realMonth = ServiceReportManager.serviceMonth2Month(month);

                            final MonthReport monthReport = serviceYear.getMonthReport(realMonth);

                            final ServiceSession serviceSession = monthReport.getMonthReport();

                            // Months without entries are skipped entirely, header included.
                            if (serviceSession.isSessionEmpty())
                                continue;

                            fw.append(formatter.format(serviceSession.getDate()));
                            fw.append("\n");
                            // The last two flags come from the density rule: reportDensity != 2
                            // and reportDensity == 0.
                            fw.append(ServiceSession.getReport(realm, context, serviceSession, true, false, false, hhmmInput, false, false, mileageKM, usingMileage, usingCustom1, usingCustom2, usingCustom3, monthReport.isBethelite(), reportDensity != 2, reportDensity == 0));
                            fw.append("\n\n");
                        }

                        fw.append("-------------------------------------------------------------------------\n");
                        // A separator closes each year before the loop moves one service year
                        // back.
                        year--;
                    }

                    bOK = true;

                } catch (Exception exc) {
                    // Any failure while writing leaves bOK false. The message, its cause and the
                    // stack trace go to the storage log, and the partly written file is left on
                    // disk.
                    LogToSD.write(
                            "TextBackupFactory.makeManualBackup",
                            "Exception cought: "
                                    + exc.getMessage()
                                    + (exc.getCause() != null ? exc.getCause()
                                    .toString() : "")); //$NON-NLS-1$
                    LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(exc)); //$NON-NLS-1$
                } finally {
                    // The Realm closes before the writer. An error while closing the writer marks
                    // the backup as failed and is caught so that the unlock still runs.
                    realm.close();
                    try {
                        if (fw != null)
                            fw.close();
                    } catch (Exception ignore) {
                        bOK = false;
                    }

                    // Unlock comes last, after both closes, even when writing failed.
                    FileManager.getFileLock().unlock();
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
            }

            @Override
            protected void onPostExecute(Void v) {
                // The callback hears the result before any e-mail is started.
                if (backupComplete != null)
                    backupComplete.onBackupComplete(bOK);

                if (bOK) {
                    final SharedPreferences sharedPreferences = PreferenceManager
                            .getDefaultSharedPreferences(context);
                    final String backupAddr = sharedPreferences.getString(
                            "backupAddr", ""); //$NON-NLS-1$

                    // Only a complete backup is e-mailed, to the address stored under backupAddr.
                    ShareUtils.sendBackupAsEMail(context, file, backupAddr);
                }
            }
        }

        // The three nulls fill the Void varargs, which doInBackground ignores.
        new saveTask().execute(null, null, null);
    }

    @Override
    public void restoreBackup(String location, Context context, IRestoreComplete complete) {

    }

    @Override
    public void removeBackup(String location, Context context, IRemoveComplete complete) {

    }
}
