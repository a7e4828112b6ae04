/*
 * Static helpers for an Android field-service app: converting dp to pixels, inspecting
 * territories, visits and persons held in a Realm database, recounting study persons for the
 * current and previous month's service report, applying a stored language preference, tracking the
 * installed version in a private file, listing and choosing backup files, and mapping widget
 * colors to drawable resources. Several methods share static values that are filled on first use:
 * the debug flag, the random generator, the old version, the first-use flag and the locale string.
 * Realm changes go through RealmHelper.write. Most failures are caught and logged through LogToSD
 * or dropped, so callers usually get null or false rather than an exception.
 */
package com.caldanix.fieldservice.helpfunctions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.caldanix.fieldservice.MonthReportWidgetBase;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.internal.ministry.VisitInfo;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.utils.HighQualityRandom;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.StorageUtils;

import io.realm.Realm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Scanner;

/**
 * Declared abstract and used only through static members; the static fields below hold
 * process-wide values that later calls read back.
 */
public abstract class HelpFunctions {
    /**
     * Set to true only when isFirstUseOfApp creates its marker file; after that the method returns
     * false without touching the file system.
     */
    private static boolean firstTimeTested = false;
    /**
     * Boxed so that null can mean "not determined yet"; isDebugBuild fills it once the package
     * lookup succeeds.
     */
    private static Boolean debugBuild = null;
    /**
     * Filled with the default language code by getFloorString and set back to null by both
     * setLanguage overloads whenever they switch the locale.
     */
    private static String currentLocale = null;
    /**
     * Created lazily by getNextPrimaryId and then reused for every id.
     */
    private static HighQualityRandom random = null;
    /**
     * Zero means "not read yet"; getOldVersion fills it from the private "version" file.
     */
    static int oldVersion = 0;

    /**
     * Multiplies by the screen density, so 16 dp at density 2.0 gives 32 px; with a null context
     * it returns 1 whatever dp is.
     */
    public static float pxFromDp(final Context context, final float dp) {
        if (context != null) {
            return dp * context.getResources().getDisplayMetrics().density;
        } else {
            return 1;
        }
    }

    /**
     * Walks streets, then addresses, then visits, and loads each linked householder; it returns
     * true at the first person who is interested and has none of the return visit, study, favorite
     * or magazine route flags. A householder id of 0 means no linked person, and ids that resolve
     * to no person are skipped.
     */
    public static boolean hasInterestedPersons(Realm realm, Territory territory) {
        boolean bInterested = false;
        for (Street street : territory.getStreets()) {
            for (Address address : street.getAddresses()) {
                for (Visit visit : address.getVisits()) {
                    if (visit.getHouseHolder() == 0)
                        continue;
                    Person person = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());
                    if (person != null) {
                        if (person.isInterested() && !person.isReturnVisit() && !person.isBibleStudy() && !person.isFavorite() && !person.isMagazineRoute()) {
                            bInterested = true;
                            break;
                        }
                    }
                }
                // The inner break only leaves the visit loop, so the flag is checked again here
                // and at the street level to stop the outer loops too.
                if (bInterested)
                    break;
            }
            if (bInterested)
                break;
        }
        return bInterested;
    }

    /**
     * A case-insensitive substring test on the territory URL; a null URL gives false before
     * toLowerCase is reached.
     */
    public static boolean hasTerritoryHelperLink(Territory territory) {
        return territory.getURL() != null && territory.getURL().toLowerCase().contains("territoryhelper");
    }

    /**
     * Returns the text after the last slash of a matching URL, so a link ending in /t/42 yields
     * "42"; returns null when hasTerritoryHelperLink is false.
     */
    public static String getTerritoryId(Territory territory) {
        if (!hasTerritoryHelperLink(territory))
            return null;

        int iLastPost = territory.getURL().lastIndexOf('/');
        String sID = territory.getURL().substring(iLastPost + 1);
        return sID;
    }

    /**
     * Starts the widget's update service; any exception thrown by startService is written to the
     * log instead of reaching the caller.
     */
    public static void updateReportWidget(Context mContext) {
        try {
            Intent serviceIntent = new Intent(mContext, MonthReportWidgetBase.UpdateService.class);
            mContext.startService(serviceIntent);

        } catch (Exception e) {
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
        }
    }

    /**
     * Counts study persons for this month and, in visit-based mode, for the previous month, then
     * stores both counts in the service report inside one Realm write. Both settings default to
     * true. With automatic counting off, both counts stay zero, yet the write below still runs and
     * sets this month's value to zero.
     */
    public static void updateNumberOfStudies(final Realm realm, Context context) {
        final Calendar cal = Calendar.getInstance();
        final int currentMonth = cal.get(Calendar.MONTH);
        final int currentYear = cal.get(Calendar.YEAR);
        // Moving back one month also rolls the year, so a run in January gives oldMonth 11
        // (December) and oldYear one less than currentYear.
        cal.add(Calendar.MONTH, -1);
        final int oldMonth = cal.get(Calendar.MONTH);
        final int oldYear = cal.get(Calendar.YEAR);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean bCountOnlyVisitedStudies = sharedPref.getBoolean("checkCountVisitedStudies", true);
        final boolean autoAdjustStudies = sharedPref.getBoolean("checkAutoCountStudies", true);

        int tempNumStudiesCurrentMonth = 0;
        int tempNumStudiesPreviousMonth = 0;
        if (autoAdjustStudies) {
            // count number of interested persons that are Bible Studies
            for (Person person : MinistryManager.getInstance(realm).getPersons(realm)) {
                if (person.isBibleStudy() && person.isInterested()) {

                    // In visit-based mode a person counts only when a visit this month was marked
                    // as a study visit.
                    if (bCountOnlyVisitedStudies) {
                        // only count the study if a visit this month was flagged as a study
                        boolean found = false;
                        // The early break below relies on visit infos being ordered newest first:
                        // once a visit from an earlier month appears, no later entry can be from
                        // this month.
                        for (VisitInfo info : person.getInfo()) {
                            // The shared Calendar is overwritten here and no longer holds today's
                            // date; the write block therefore resets it from the captured date
                            // before using it again.
                            cal.setTime(info.getVisitDate());

                            if (info.isCountStudy() && cal.get(Calendar.YEAR) == currentYear &&
                                    cal.get(Calendar.MONTH) == currentMonth) {
                                found = true;
                                break;
                            }

                            if (cal.get(Calendar.YEAR) < currentYear || (cal.get(Calendar.YEAR) == currentYear && cal.get(Calendar.MONTH) < currentMonth))
                                break;
                        }

                        if (found)
                            tempNumStudiesCurrentMonth++;
                    } else {
                        // Without the visit filter, every person marked as both study and
                        // interested counts.
                        tempNumStudiesCurrentMonth++;
                    }
                }
            }


            // The previous month is counted over all persons, whatever their current study or
            // interested flags, and only in visit-based mode.
            if (bCountOnlyVisitedStudies) {
                // count persons with a visit flagged as a study in the previous month
                for (Person person : MinistryManager.getInstance(realm).getPersons(realm)) {
                    for (VisitInfo info : person.getInfo()) {
                        cal.setTime(info.getVisitDate());

                        if (info.isCountStudy() && cal.get(Calendar.YEAR) == oldYear &&
                                cal.get(Calendar.MONTH) == oldMonth) {
                            // Each person counts at most once, because the loop breaks at the
                            // first matching visit.
                            tempNumStudiesPreviousMonth++;
                            break;
                        }

                        // Same newest-first early exit as above, but measured against the previous
                        // month.
                        if (cal.get(Calendar.YEAR) < oldYear || (cal.get(Calendar.YEAR) == oldYear && cal.get(Calendar.MONTH) < oldMonth))
                            break;
                    }
                }
            }
        }

        // Copied into final locals so that the anonymous Writer can capture them.
        final int numStudiesThisMonth = tempNumStudiesCurrentMonth;
        final int numStudiesPreviousMonth = tempNumStudiesPreviousMonth;
        final Date date = new Date();
        // set number of studies
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                ServiceReportManager.getInstance(realm).getServiceYear(realm, date).getMonth(date).setStudyPersons(numStudiesThisMonth);

                // The previous month's report is changed only in visit-based mode; otherwise that
                // month keeps whatever value it already had.
                if (bCountOnlyVisitedStudies) {
                    cal.setTime(date);
                    // cal is set back to the captured date and moved one month back, so
                    // dateYesterday holds a date in the previous month and selects that month's
                    // report, across the year boundary too.
                    cal.add(Calendar.MONTH, -1);

                    Date dateYesterday = cal.getTime();
                    ServiceReportManager.getInstance(realm).getServiceYear(realm, dateYesterday).getMonth(dateYesterday).setStudyPersons(numStudiesPreviousMonth);
                }
            }
        });
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package it cannot find, which is turned
     * into false.
     */
    public static boolean isPackageInstalled(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Checks every visit's householder id against the stored persons and sends a single non-fatal
     * Crashlytics report that lists the ids that resolve to no person. An id appears once per
     * visit that uses it, so duplicates are possible, and the list ends with a trailing comma. Any
     * exception is dropped so the check cannot stop the app.
     */
    public static void testPersonsExists(Realm realm) {

        // get all persons in all territories
        // test if they exists in the database
        try {
            ArrayList<Long> personsNotExisting = new ArrayList<Long>();

            for (Territory terr : MinistryManager.getInstance(realm).getTerritories(realm)) {
                for (Street street : terr.getStreets()) {
                    for (Address address : street.getAddresses())
                        for (Visit visit : address.getVisits()) {
                            if (visit.getHouseHolder() != 0)
                                if (MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder()) == null) {
                                    // add to the list of missing persons
                                    personsNotExisting.add(visit.getHouseHolder());
                                }
                        }
                }
            }

            // in case something is wrong, report it back to Crashlytics
            if (personsNotExisting.size() > 0) {
                StringBuilder errorBuilder = new StringBuilder();
                errorBuilder.append("Check failed person with ID=");

                // add all the persons with problems
                for (Long personID : personsNotExisting) {
                    errorBuilder.append(personID.longValue());
                    errorBuilder.append(", ");
                }

                FirebaseCrashlytics.getInstance().recordException(new Exception(errorBuilder.toString()));
            }

        } catch (Exception ex) {
            // dont crash app
        }
    }

    /**
     * Uses the stored card path when that file exists; otherwise it looks in the TerritoryCards
     * folder for a file named after the territory id, first as .jpg and then as .png. It returns
     * null when nothing is found or an exception is logged.
     */
    public static String getTerritoryCard(Territory territory, Context context) {
        File f = new File(territory.getTerritoryCard());
        String sPath = null;
        try {
            if (f.exists())
                sPath = f.getPath();
            else {
                // check if there is a file with the same name as territory Id
                // JPG file
                f = new File(String.format("%sTerritoryCards/%d.jpg", StorageUtils.getMinistryAssistantDirectory(context), territory.getId() & 0xFFFFFFFFL));
                if (f.exists())
                    return f.getPath();

                // PNG file
                f = new File(String.format("%sTerritoryCards/%d.png", StorageUtils.getMinistryAssistantDirectory(context), territory.getId() & 0xFFFFFFFFL));
                if (f.exists())
                    return f.getPath();
            }
        } catch (Exception ex) {
            LogToSD.write("getTerritoryCard", ex.getMessage());
        }

        return sPath;
    }

    /**
     * Applies the same unsigned 32-bit masking as getTerritoryCard, so the returned text matches
     * the card file names; an id of 5 gives "5".
     */
    public static String getTerritoryCardId(Territory territory) {
        return String.format("%d", territory.getId() & 0xFFFFFFFFL);
    }

    /**
     * Rebuilds the manager's city list. Cities are gathered from persons only while no list is
     * stored yet; any stored list is then merged in. The HashSet removes duplicates, so the order
     * of the saved list is not defined.
     */
    public static void createCitiesList(Realm realm) {
        HashSet<String> cityList = new HashSet<String>();
        if (MinistryManager.getInstance(realm).getCities() == null) {
            // only add cities to the list
            for (Person person : MinistryManager.getInstance(realm).getPersons(realm)) {
                // Null and empty city names are skipped.
                if (person.getCity() != null && person.getCity().length() > 0)
                    cityList.add(person.getCity());
            }
        }

        // add the cities already in the list
        if (MinistryManager.getInstance(realm).getCities() != null) {
            for (String city : MinistryManager.getInstance(realm).getCities())
                cityList.add(city);
        }

        // convert to array list
        ArrayList<String> fullCityList = new ArrayList<String>(cityList);
        // Replaces the stored list with the merged one, even when it is empty.
        MinistryManager.getInstance(realm).setCities(fullCityList);
    }

    public static String getFloorString(Context context, int floor) {
        // Same as the three-argument form with the floor offset applied.
        return getFloorString(context, floor, true);
    }

    public static String getFloorString(Context context, int floor, boolean addFloors) {
        if (currentLocale == null)
            currentLocale = Locale.getDefault().getLanguage();

        // Nonnegative floors are shifted by the "defaultFloor" setting: floor 2 with an offset of
        // 1 is shown as 3. Negative floors, or addFloors false, are passed through unchanged.
        // MessageFormat applies the default locale's number format.
        return MessageFormat.format(context.getString(R.string.numberOfFloors), addFloors && floor >= 0 ? floor + addFloorNumber(context) : floor);
    }

    public static int addFloorNumber(Context context) {
        // The offset used by getFloorString; 0 when the setting has never been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("defaultFloor", 0);
    }

    /**
     * Applies the "langPref" setting to the default Locale and to this activity's resources, but
     * only when it differs from the current default language. The fallback is the current
     * language, so the branch is skipped when nothing is stored. A stored "zh-CN" or "zh-TW" never
     * equals the bare language code "zh", so for those values the update runs on every call.
     */
    @SuppressWarnings("deprecation")
    public static void setLanguage(Activity activity) {

        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
        String languageToLoad = shared.getString("langPref", Locale.getDefault().getLanguage());

        if (!Locale.getDefault().getLanguage().equals(languageToLoad)) {
            Locale locale;

            // mainly for Chinese languages
            if (languageToLoad.equals("zh-CN"))
                locale = Locale.SIMPLIFIED_CHINESE;
            else if (languageToLoad.equals("zh-TW"))
                locale = Locale.TRADITIONAL_CHINESE;
            else {
                // keep the country of the current configuration
                Configuration config = activity.getResources().getConfiguration();
                if (config != null)
                    locale = new Locale(languageToLoad, config.locale.getCountry());
                else
                    locale = Locale.getDefault();
            }

            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());

            // Cleared so that the next getFloorString call reads the new default language.
            currentLocale = null;
        }
    }

    /**
     * Same flow as the Activity overload, but it matches the underscore forms "zh_CN" and "zh_TW",
     * builds other locales without a country, and does nothing when no preferences are available.
     */
    @SuppressWarnings("deprecation")
    public static void setLanguage(Context context) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        if (shared != null) {
            String languageToLoad = shared.getString("langPref", Locale.getDefault().getLanguage());

            if (!Locale.getDefault().getLanguage().equals(languageToLoad)) {
                Locale locale;

                // mainly for Chinese languages
                if (languageToLoad.equals("zh_CN"))
                    locale = Locale.SIMPLIFIED_CHINESE;
                else if (languageToLoad.equals("zh_TW"))
                    locale = Locale.TRADITIONAL_CHINESE;
                else
                    locale = new Locale(languageToLoad);

                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
                currentLocale = null;
            }
        }
    }

    /**
     * The number formatted for the device's country; the formatter returns null for a number it
     * cannot format, or without a country, so the number is then given as stored.
     */
    public static String formatPhoneNumber(String number) {
        String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
        return formatted != null ? formatted : number;
    }

    /**
     * Maps the running API level to a release label; any level not listed falls to the default
     * label.
     */
    public static String getAndroidVersion() {
        String androidVersion = "";
        switch (Build.VERSION.SDK_INT) {
            case 21:
                androidVersion = "5.0";
                break;
            case 22:
                androidVersion = "5.1";
                break;
            case 23:
                androidVersion = "6.0";
                break;
            case 24:
                androidVersion = "7.0";
                break;
            case 25:
                androidVersion = "7.1";
                break;
            case 26:
                androidVersion = "8.0";
                break;
            case 27:
                androidVersion = "8.1";
                break;
            case 28:
                androidVersion = "9.0";
                break;
            case 29:
                androidVersion = "10.0";
                break;
            case 30:
                androidVersion = "11.0";
                break;
            case 31:
                androidVersion = "12.0";
                break;
            case 32:
                androidVersion = "12L";
                break;
            default:
                androidVersion = "13+";
                break;
        }

        return androidVersion;
    }

    /**
     * Returns the version name of this app's own package, or null when the lookup fails.
     */
    public static String getSoftwareVersionName(Context mContext) {
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // dont show a version name
            return null;
        }
    }

    /**
     * Compares the version number stored in the private "version" file with the current software
     * version. It returns true, and stores the current number, when the installed version is
     * higher or when the file is missing or unreadable. Example: stored 41 and current 42 gives
     * true and rewrites the file with 42, so the next call gives false. A failed write is ignored,
     * so the next call reports true again.
     */
    public static boolean updateVersion(Context context) {
        boolean newerVersion = false;

        try {
            FileInputStream mFis = context.openFileInput("version");
            // This local hides the static oldVersion field, so this method never changes the value
            // cached by getOldVersion.
            int oldVersion;
            try {
                DataInputStream mDataIs = new DataInputStream(mFis);
                oldVersion = mDataIs.readInt();
            } finally {
                mFis.close();
            }

            if (ConsistancyChecks.getSoftwareVersion(context) > oldVersion) newerVersion = true;

        } catch (Exception ex) {
            newerVersion = true;
        }

        try {
            if (newerVersion) {
                FileOutputStream mFos = context.openFileOutput("version", Context.MODE_PRIVATE);
                DataOutputStream mDataOs = new DataOutputStream(mFos);
                mDataOs.writeInt(ConsistancyChecks.getSoftwareVersion(context));
                // Closing the DataOutputStream flushes the four bytes of the number and closes the
                // underlying file stream.
                mDataOs.close();
            }

        } catch (Exception ex) {

        }

        return newerVersion;
    }

    /**
     * Reads the stored number once and keeps it in the static field. Because updateVersion
     * overwrites the file, this method must be called before updateVersion to see the version from
     * before the update. While the file is missing the value stays 0, so the file is read again on
     * the next call.
     */
    public static int getOldVersion(Context context) {
        if (oldVersion == 0) {
            try {
                FileInputStream mFis = context.openFileInput("version");
                try {
                    DataInputStream mDataIs = new DataInputStream(mFis);
                    oldVersion = mDataIs.readInt();
                } finally {
                    mFis.close();
                }
            } catch (Exception ex) {

            }
        }
        return oldVersion;
    }

    /**
     * Lists the .mabackup and .mab files in the backup directory, newest first.
     * "AutoBackup.mabackup" is left out unless automaticBackupFile is true. Returns null when
     * there is no backup directory or when an exception is logged.
     */
    public static ArrayList<String> getAllBackupFiles(boolean automaticBackupFile, Context context) {
        try {
            String path = StorageUtils.getBackupFileDirectory(context);

            if (path != null) {
                if (!path.endsWith("/"))
                    path += "/";

                // A final copy of the path with its trailing slash, which the comparator below
                // needs.
                final String sFinalPath = path;

                class backupFileFilter implements FilenameFilter {
                    public boolean accept(File dir, String name) {
                        return (name.length() > 4 &&
                                (name.endsWith(".mabackup") || name.endsWith(".mab")) &&
                                (automaticBackupFile || name.compareTo("AutoBackup.mabackup") != 0));
                    }
                }

                File file = new File(path);
                // File.list returns null when the path is not a readable directory; addAll then
                // throws, and the catch below turns that into a null result.
                String[] directory = file.list(new backupFileFilter());
                ArrayList<String> files = new ArrayList<String>();
                java.util.Collections.addAll(files, directory);

                Comparator<String> comparator = new Comparator<String>() {
                    public int compare(String left, String right) {
                        File f1 = new File(sFinalPath + left);
                        File f2 = new File(sFinalPath + right);

                        f1.lastModified();
                        f2.lastModified();
                        // Long.signum turns the millisecond difference into -1, 0 or 1, so a large
                        // gap between the two times cannot overflow an int result.
                        long totalTime = f1.lastModified() - f2.lastModified();
                        return Long.signum(totalTime);
                    }
                };

                // The sort orders oldest first by modification time, and the reverse then puts the
                // newest file first.
                Collections.sort(files, comparator);
                java.util.Collections.reverse(files);
                return files;
            }
        } catch (Exception e) {
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
        }

        return null;
    }

    /**
     * Normally returns the app's cache directory with "backup/" added, creating it when needed.
     * Only when that directory is null does it use the app's ministry folder plus "/cache/".
     * Returns null when the fallback folder is null or fails with a logged exception.
     */
    public static String getCacheDir(Context context) {
        String cacheDir = null;

        File cacheDirCurrent = context.getCacheDir();
        if (cacheDirCurrent == null) {
            try {
                cacheDir = StorageUtils.getMinistryAssistantDirectory(context);
                if (cacheDir != null) {
                    cacheDir = cacheDir + "/cache/";
                    File dir = new File(cacheDir);

                    if (!dir.isDirectory()) {
                        // The result of mkdirs is not checked, so the returned path may not exist.
                        dir.mkdirs();
                    }
                }
            } catch (Exception e) {
                LogToSD.write("getCacheDir", HelpFunctions.getStackTrace(e));
            }
        } else {
            cacheDir = cacheDirCurrent.getAbsolutePath();

            if (!cacheDir.endsWith("/"))
                cacheDir += "/";

            cacheDir += "backup/";
            File dir = new File(cacheDir);

            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
        }

        return cacheDir;
    }

    /**
     * With weeklyBackup true it always returns the fixed AutoBackup.mabackup file. Otherwise it
     * picks a file named after the current week, using Monday as the first day and at least four
     * days in the first week. Returns null when an exception is logged.
     */
    public static File getAutomaticBackupFile(boolean weeklyBackup, Context context) {
        File returnFile = null;
        try {
            if (weeklyBackup) {
                returnFile = new File(StorageUtils.getBackupFileDirectory(context), String.format("AutoBackup.mabackup"));
            } else {
                final Calendar calendar = Calendar.getInstance();
                calendar.setFirstDayOfWeek(Calendar.MONDAY);
                calendar.setMinimalDaysInFirstWeek(4);
                int nWeekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);

                // check if file already has been created
                File file = new File(StorageUtils.getBackupFileDirectory(context), String.format("AutoBackup_Week%d.mabackup", nWeekOfYear));
                // If this week's file was changed less than 10 days ago, the plain AutoBackup file
                // is returned so the weekly copy is kept. Example: changed 3 days ago gives the
                // plain file. A file left from the same week number a year earlier is older than
                // 10 days, so it is returned and gets overwritten.
                if (file.exists()) {
                    // if the weekly file was written within the last 10 days, use the regular backup file
                    Calendar longAgo = Calendar.getInstance();
                    longAgo.setTimeInMillis(file.lastModified());
                    longAgo.add(Calendar.DAY_OF_YEAR, 10);

                    if (longAgo.after(calendar))
                        returnFile = new File(StorageUtils.getBackupFileDirectory(context), "AutoBackup.mabackup");
                    else
                        returnFile = file;
                } else {
                    returnFile = file;
                }
            }
        } catch (Exception ex) {
            LogToSD.write(ex.getMessage(), HelpFunctions.getStackTrace(ex));
            return null;
        }

        return returnFile;
    }

    /**
     * Looks up the MIME type from the URL's file extension and returns null when the extension is
     * unknown.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Ids are random 64-bit values from one shared generator; no check against existing ids is
     * made here.
     */
    public static long getNextPrimaryId() {
        if (random == null)
            random = new HighQualityRandom();
        return random.nextLong();
    }

    /**
     * Reports whether the app's package has the FLAG_DEBUGGABLE flag and caches the answer. If the
     * package lookup fails, the cached value stays null, that null is returned, and the lookup is
     * tried again on the next call.
     */
    public static Boolean isDebugBuild(Context context) {
        if (debugBuild == null) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = null;
                packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                boolean releaseVersion = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                debugBuild = releaseVersion;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return debugBuild;
    }

    /**
     * Decimal form of isInteger.
     */
    public static boolean isInteger(String s) {
        return isInteger(s, 10);
    }

    /**
     * True for any string of length one, a digit or a space included.
     */
    public static boolean isSingleLetter(String s) {
        return (s != null && s.length() == 1);
    }

    /**
     * Accepts a string only when its trimmed text is one integer token that fits in an int for the
     * given radix. For example "  7 " passes, while "12 34" and "99999999999" fail. Scanner
     * follows the default locale, so grouped forms such as "1,000" can pass in English locales.
     */
    public static boolean isInteger(String s, int radix) {
        if (s == null)
            return false;

        Scanner sc = new Scanner(s.trim());
        if (!sc.hasNextInt(radix))
            return false;
        // we know it starts with a valid int, now make sure
        // there's nothing left!
        sc.nextInt(radix);
        return !sc.hasNext();
    }

    /**
     * Tool to get the stacktrace (Java Exceptions) as a string.
     */
    public static String getStackTrace(final Throwable aThrowable) {
        // A null throwable gives an empty string, so callers can pass it straight to the log.
        if (aThrowable != null) {
            final StringWriter result = new StringWriter();
            // Auto-flush is on, and the explicit flushes below ensure the whole trace is in the
            // StringWriter before it is read.
            final PrintWriter printWriter = new PrintWriter(result, true);
            aThrowable.printStackTrace(printWriter);
            printWriter.flush();
            result.flush();
            return result.toString();
        } else
            return "";
    }

    /**
     * Treats null and the empty string as equal. Examples: (null, null), (null, "") and ("a", "a")
     * give true, while (null, "a") and ("a", "b") give false.
     */
    public static boolean isEqualStrings(String string1, String string2) {
        return (string1 == null && string2 == null) || (string1 == null && string2.length() == 0) || (string2 == null && string1.length() == 0) || (string1 != null && string2 != null && string1.compareTo(string2) == 0);
    }

    public static boolean isFirstUseOfApp(Context context) {
        // These three checks only write to the log; they do not stop the method.
        if (context == null) {
            Log.e("MA", "Context null\n");
        }

        if (context.getFilesDir() == null) {
            Log.e("MA", "getFilesDir null\n");
        }

        if (context.getFilesDir().getPath() == null) {
            Log.e("MA", "getPath null\n");
        }
        // Returns true only on the call that creates the "firsttime" marker file in the app's
        // files directory. Any later call, in this process or after a restart, finds the file or
        // the static flag and returns false. If creating the file fails, false is returned and the
        // flag stays unset.
        if (!firstTimeTested) {
            File settings = new File(context.getFilesDir().getPath() + "/firsttime");
            if (!settings.exists()) {
                try {
                    settings.createNewFile();
                    firstTimeTested = true;
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Maps a widget ARGB color to a square background drawable, either transparent or opaque.
     * Unknown colors fall back to background 12, the same image used for white.
     */
    public static int getWidgetBackground(int color, boolean transparency) {
        // This starting value is replaced in every branch, including the default.
        int image = R.drawable.widget_background_12_transparent;
        switch (color) {
            case 0xFF33B5E5:
                // blue
                image = transparency ? R.drawable.widget_background_1_transparent : R.drawable.widget_background_1;
                break;
            case 0xFFAA66CC:
                // purple
                image = transparency ? R.drawable.widget_background_2_transparent : R.drawable.widget_background_2;
                break;
            case 0xFF99CC00:
                // green
                image = transparency ? R.drawable.widget_background_3_transparent : R.drawable.widget_background_3;
                break;
            case 0xFFFFBB33:
                // orange
                image = transparency ? R.drawable.widget_background_4_transparent : R.drawable.widget_background_4;
                break;
            case 0xFFFF4444:
                // red
                image = transparency ? R.drawable.widget_background_5_transparent : R.drawable.widget_background_5;
                break;
            case 0xFFD8C0D8:
                // lilac
                image = transparency ? R.drawable.widget_background_6_transparent : R.drawable.widget_background_6;
                break;
            case 0xFF5B4C39:
                // brown
                image = transparency ? R.drawable.widget_background_7_transparent : R.drawable.widget_background_7;
                break;
            case 0xFFC2AB89:
                // tan
                image = transparency ? R.drawable.widget_background_8_transparent : R.drawable.widget_background_8;
                break;
            case 0xFFEBEB00:
                // yellow
                image = transparency ? R.drawable.widget_background_9_transparent : R.drawable.widget_background_9;
                break;
            case 0xFFF2BABB:
                // pink
                image = transparency ? R.drawable.widget_background_10_transparent : R.drawable.widget_background_10;
                break;
            case 0xFF007F00:
                // dark green
                image = transparency ? R.drawable.widget_background_11_transparent : R.drawable.widget_background_11;
                break;
            case 0xFFF3F3F3:
                // white
                image = transparency ? R.drawable.widget_background_12_transparent : R.drawable.widget_background_12;
                break;
            case 0xFFcccccc:
                // grey
                image = transparency ? R.drawable.widget_background_13_transparent : R.drawable.widget_background_13;
                break;
            case 0xFF888888:
                // dark grey
                image = transparency ? R.drawable.widget_background_14_transparent : R.drawable.widget_background_14;
                break;
            case 0xFF333333:
                // darker grey
                image = transparency ? R.drawable.widget_background_15_transparent : R.drawable.widget_background_15;
                break;
            default:
                image = transparency ? R.drawable.widget_background_12_transparent : R.drawable.widget_background_12;
                break;
        }
        return image;
    }

    /**
     * Rounded version of getWidgetBackground. It has no white case, so white reaches the default
     * branch and still gets background 12.
     */
    public static int getWidgetBackgroundRound(int color) {
        int image;
        switch (color) {
            case 0xFF33B5E5:
                // blue
                image = R.drawable.widget_background_1_round;
                break;
            case 0xFFAA66CC:
                // purple
                image = R.drawable.widget_background_2_round;
                break;
            case 0xFF99CC00:
                // green
                image = R.drawable.widget_background_3_round;
                break;
            case 0xFFFFBB33:
                // orange
                image = R.drawable.widget_background_4_round;
                break;
            case 0xFFFF4444:
                // red
                image = R.drawable.widget_background_5_round;
                break;
            case 0xFFD8C0D8:
                // lilac
                image = R.drawable.widget_background_6_round;
                break;
            case 0xFF5B4C39:
                // brown
                image = R.drawable.widget_background_7_round;
                break;
            case 0xFFC2AB89:
                // tan
                image = R.drawable.widget_background_8_round;
                break;
            case 0xFFEBEB00:
                // yellow
                image = R.drawable.widget_background_9_round;
                break;
            case 0xFFF2BABB:
                // pink
                image = R.drawable.widget_background_10_round;
                break;
            case 0xFF007F00:
                // dark green
                image = R.drawable.widget_background_11_round;
                break;
            case 0xFFcccccc:
                // grey
                image = R.drawable.widget_background_13_round;
                break;
            case 0xFF888888:
                // dark grey
                image = R.drawable.widget_background_14_round;
                break;
            case 0xFF333333:
                // darker grey
                image = R.drawable.widget_background_15_round;
                break;
            default:
                image = R.drawable.widget_background_12_round;
                break;
        }
        return image;
    }
}
