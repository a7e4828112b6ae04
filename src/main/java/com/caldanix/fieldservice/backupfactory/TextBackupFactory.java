/*
 * Writes a readable text backup of territories, person lists and service reports, then emails it.
 * makeManualBackup picks a dated .txt path in a cache folder and runs an AsyncTask. Its background
 * step holds FileManager's file lock, opens its own Realm and writes the sections in a fixed
 * order. Its UI-thread step reports the outcome and, on success, sends the file by email. The bOK
 * field carries the outcome from the first step to the second, and backups made on the same day
 * overwrite each other because the path depends only on the date.
 */
package com.caldanix.fieldservice.backupfactory;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.MonthReport;
import com.caldanix.fieldservice.internal.Person;
import com.caldanix.fieldservice.internal.ServiceReportManager;
import com.caldanix.fieldservice.internal.ServiceSession;
import com.caldanix.fieldservice.internal.Territory;
import com.caldanix.fieldservice.internal.YearReport;

import io.realm.Realm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TextBackupFactory implements IBackupFactory {


    /**
     * Returns at once; backupComplete hears the outcome later, from onPostExecute. A null path
     * reports false without starting any work.
     */
    public void makeManualBackup(final Context context, final IBackupComplete backupComplete) {

        final File file = getBackupFile();
        if(file==null){
            if(backupComplete!=null) backupComplete.onBackupComplete(false);
            return;
        }

        class saveTask extends AsyncTask<Void, Void, Void> {
            /**
             * Set only after every section has been written, and cleared again if closing the
             * writer fails; onPostExecute reads it after doInBackground has finished.
             */
            boolean bOK = false;

            @Override
            protected Void doInBackground(Void... arg0) {
                // The lock is taken before the Realm and the file are opened, and released last in
                // finally, so an exception still frees it for other FileManager operations.
                FileManager.getFileLock().lock();
                Realm realm = Realm.getDefaultInstance(); //get a new Realm instance for use in a background thread
                Writer writer = null;
                try {
                    // Overwrites the file with UTF-8 text.
                    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8"));
                    // Fixed formatting flags, passed in this order as an array to
                    // getTerritoryAsText: borders, full borders and person headers on, address
                    // off.
                    boolean bBorders = true, bFullBorders = true, bPersonHeaders = true, bAddress = false;

                    //Territories
                    writer.append("/////////////////////////////////////////////////////////////////////////\n");
                    writer.append(context.getString(R.string.settings_territory_caption));
                    writer.append("\n");
                    writer.append("/////////////////////////////////////////////////////////////////////////\n");
                    for(Territory territory : MinistryManager.getInstance(realm).getTerritories(realm)){
                        String strTerritory = HelpFunctions.getTerritoryAsText(realm, context, territory,
                                new boolean[] {bBorders, bFullBorders, bPersonHeaders, bAddress});
                        writer.append(strTerritory);
                    }

                    //Return Visits
                    writer.append("/////////////////////////////////////////////////////////////////////////\n");
                    writer.append(context.getString(R.string.settings_persons_returnvisits));
                    writer.append("\n");
                    writer.append("/////////////////////////////////////////////////////////////////////////\n");
                    // Each person section walks the full person list again and keeps only the
                    // people with that section's flag, so a person with several flags appears in
                    // each matching section, every entry preceded by a dashed separator.
                    for(Person person : MinistryManager.getInstance(realm).getPersons(realm)){
                        if(person.isReturnVisit()){
                            writer.append("-------------------------------------------------------------------------\n");
                            writer.append(person.toString(context, false));
                        }
                    }

                    //Bible studies
                    writer.append("/////////////////////////////////////////////////////////////////////////\n");
                    writer.append(context.getString(R.string.settings_persons_bibleStudies));
                    writer.append("\n");
                    writer.append("/////////////////////////////////////////////////////////////////////////\n");
                    for(Person person : MinistryManager.getInstance(realm).getPersons(realm)){
                        if(person.isBibleStudy()){
                            writer.append("-------------------------------------------------------------------------\n");
                            writer.append(person.toString(context, false));
                        }
                    }

                    //Magazine routes
                    writer.append("/////////////////////////////////////////////////////////////////////////\n");
                    writer.append(context.getString(R.string.settings_persons_magazine_route));
                    writer.append("\n");
                    writer.append("/////////////////////////////////////////////////////////////////////////\n");
                    for(Person person : MinistryManager.getInstance(realm).getPersons(realm)){
                        if(person.isMagazineRoute()){
                            writer.append("-------------------------------------------------------------------------\n");
                            writer.append(person.toString(context, false));
                        }
                    }

                    //Favorites
                    writer.append("/////////////////////////////////////////////////////////////////////////\n");
                    writer.append(context.getString(R.string.persons_favorites));
                    writer.append("\n");
                    writer.append("/////////////////////////////////////////////////////////////////////////\n");
                    for(Person person : MinistryManager.getInstance(realm).getPersons(realm)){
                        if(person.isFavorite()){
                            writer.append("-------------------------------------------------------------------------\n");
                            writer.append(person.toString(context, false));
                        }
                    }

                    //Service reports
                    writer.append("/////////////////////////////////////////////////////////////////////////\n");
                    writer.append(context.getString(R.string.settings_service_properties_servicereports));
                    writer.append("\n");
                    writer.append("/////////////////////////////////////////////////////////////////////////\n");

                    //write the reports of each service year, newest first
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                    // Report settings come from shared preferences with defaults: input mode hhmm
                    // selects time entry, kilometres and mileage in the report default to on, and
                    // the hour limit and 15-minute checks default to off.
                    String strInputMode = sharedPref.getString("inputMode", "hhmm");
                    boolean bInputModeTime = strInputMode.equals("hhmm");
                    boolean bInServiceUnit = sharedPref.getBoolean("mileageKM", true);
                    boolean bIncludeMileage = sharedPref.getBoolean("mileageInReport", true);
                    boolean bUseCustom1 = ServiceReportManager.getInstance(realm).isUsingCustom1();
                    boolean bUseCustom2 = ServiceReportManager.getInstance(realm).isUsingCustom2();
                    boolean bUseCustom3 = ServiceReportManager.getInstance(realm).isUsingCustom3();
                    boolean bUseHourLimit = sharedPref.getBoolean("ReportMode", false);
                    boolean bCheck15Min = sharedPref.getBoolean("checkReport15minPeriods", false);

                    // Standalone month name plus year, in the default locale, used as each month's
                    // heading.
                    SimpleDateFormat monthNames = new SimpleDateFormat("LLLL yyyy");
                    // Starts from the service year that contains today; each pass of the loop
                    // moves one service year back.
                    int iYearMonthID = ServiceReportManager.date2ServiceYearInt(new Date());

                    //stop at the first empty service year
                    while (!ServiceReportManager.getInstance(realm).getServiceYear(realm, iYearMonthID).isYearEmpty()) {
                        YearReport serviceYear = ServiceReportManager.getInstance(realm).getServiceYear(realm, iYearMonthID);
                        // Writes service months 12 down to 1, newest first, with
                        // serviceMonth2Month mapping each to its calendar month; empty months
                        // produce no heading or report.
                        for (int iMonth = 12; iMonth > 0; iMonth--) {
                            MonthReport monthReport = serviceYear.getMonthReport(ServiceReportManager.serviceMonth2Month(iMonth));
                            ServiceSession serviceSession = monthReport.getMonthReport();
                            if(!serviceSession.isSessionEmpty()){
                                writer.append(monthNames.format(serviceSession.getDate()));
                                writer.append("\n");
                                // The Bethelite flag comes from each month's own report, while
                                // every other option is the same for all months.
                                String report = ServiceSession.getReport(realm, context, serviceSession, true, false, false, bInputModeTime, false,
                                        bCheck15Min, bInServiceUnit, bIncludeMileage, bUseCustom1, bUseCustom2, bUseCustom3,
                                        monthReport.isBethelite(), bUseHourLimit);
                                writer.append(report);
                                writer.append("\n\n");
                            }
                        }

                        // A dashed line closes each service year, and decrementing the ID moves to
                        // the previous one.
                        writer.append("-------------------------------------------------------------------------\n");
                        iYearMonthID--;
                    }

                    // Reached only when every section was written without an exception.
                    bOK = true;
                } catch (Exception e) {
                // Failures are only logged; bOK stays false, so the listener hears false and no
                // email is sent.
                LogToSD.write("TextBackupFactory.makeManualBackup", "Exception cought: " +
                        e.getMessage() + (e.getCause() != null ? e.getCause().toString() : ""));
                LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(e));
        } finally {

            //close the realm
            realm.close();
            if (writer != null) {
                try {
                    // An error while closing may leave the file incomplete, so it clears bOK.
                    writer.close();
                } catch (Exception unused) {
                    bOK = false;
                }
            }
            FileManager.getFileLock().unlock();
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    @Override
    protected void onPostExecute(Void result) {

        // AsyncTask runs this on the UI thread, so the listener is called there.
        if(backupComplete!=null)
            backupComplete.onBackupComplete(bOK);

        // Only a complete file is emailed, to the backupAddr preference, which defaults to an
        // empty string.
        if(bOK){
            //send the backup by email to the configured address
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            String backupAddr = sharedPref.getString("backupAddr", "");
            HelpFunctions.sendBackupAsEMail(context, file, backupAddr);
        }
    }

}

        ;
        // A new task is made for each call; execute starts the background write and returns
        // immediately.
        saveTask task = new saveTask();
        task.execute((Void[]) null);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
            }
        });
        thread.start();
    }

    @Override
    public void restoreBackup(String restoreID, Context context, IRestoreComplete restoreComplete) {
    }

    @Override
    public void removeBackup(String deleteID, Context context, IRemoveComplete removeComplete) {
    }

    /**
     * Builds MABackup-YYYY-MM-DD.txt in a cache folder under the app directory and creates the
     * folder if it is missing. An existing file with that name is deleted first, so the day's
     * latest backup replaces any earlier one. Returns null when the app directory is unavailable.
     */
    private static File getBackupFile(){
        File file = null;
        try {
            String strExternalDir = HelpFunctions.getMinistryAssistantDirectory();
            if(strExternalDir!=null){
                strExternalDir += "/cache/";
                file = new File(strExternalDir);
                if(!file.isDirectory())
                    file.mkdirs();

                Calendar calendar = Calendar.getInstance();
                StringBuilder backupName = new StringBuilder();
                backupName.append("MABackup-");
                backupName.append(calendar.get(Calendar.YEAR));
                backupName.append("-");
                // Calendar months start at 0, hence the +1, and month and day are padded to two
                // digits; for example, day 5 becomes 05.
                if(calendar.get(Calendar.MONTH)+1<10) backupName.append("0");
                backupName.append(calendar.get(Calendar.MONTH)+1);
                backupName.append("-");
                if(calendar.get(Calendar.DAY_OF_MONTH)<10) backupName.append("0");
                backupName.append(calendar.get(Calendar.DAY_OF_MONTH));

                String strFileName = String.format("%s.txt", backupName.toString());
                file = new File(strExternalDir + strFileName);
                if(file.exists()){
                    file.delete();
                }
            }
        } catch (Exception e) {
            LogToSD.write("getBackupFile", HelpFunctions.getStackTrace(e));
        }

        return file;
    }

}
