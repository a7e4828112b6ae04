/*
 * Keeps a schedule of planned ministry time in Realm, grouped by service year. Each day is one
 * item keyed by a yyyymmdd integer, and each year's items are kept sorted by that key so binary
 * search can find a day. Callers get the stored planner through getInstance, then plan, read,
 * total or sort days per year; removals and bulk changes run inside RealmHelper.write. The data
 * round-trips through a Smile/JSON format: save writes it, load parses it into this object,
 * loadFromFile imports a Schedule.bin file and deletes it once read, and merge replaces local
 * years with a parsed copy whose change date is newer. updateFromRealMinistry2 overwrites past
 * planned days with time recorded in service sessions, and deleteOldYears prunes years older than
 * the previous service year.
 */
package com.caldanix.fieldservice.internal;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.PerfToSD;
import com.caldanix.fieldservice.helpfunctions.RealmHelper;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Realm model whose id is set to 1 by both the constructor and getInstance. Each path that adds a
 * year checks getYear first, which keeps one entry per year number.
 */
public class MinistryPlannerManager extends RealmObject {
    public long id;
    private RealmList<MinistryPlannerYear> ministryPlannerYears;

    /**
     * mFileCommunicationLock makes concurrent saves run one after another. instanceLock makes
     * concurrent callers of getInstance take the lookup-or-create path one at a time, so they do
     * not both try to create the planner.
     */
    private static final Lock mFileCommunicationLock = new ReentrantLock(), instanceLock = new ReentrantLock();
    /**
     * Time of the last local change. merge compares it with the incoming copy's value to decide
     * which side wins, and save writes it only when it is set.
     */
    Date dateChanged;
    /**
     * Static, so the pruning in deleteOldYears runs at most once per process, not once per
     * instance.
     */
    static boolean yearChecked = false;

    public MinistryPlannerManager()
    {
        super();
        dateChanged = null;
        // A fixed id matches primary key 1, which getInstance uses when it creates the planner.
        id = 1;
        if (ministryPlannerYears == null)
            ministryPlannerYears = new RealmList<MinistryPlannerYear>();

        // Runs on every construction, including the unmanaged temporary copy built in merge. Only
        // the first call on a managed list in a process does any work, because yearChecked is static.
        deleteOldYears();
    }

    //region Private methods
    static int getDateId(Date date)
    {
        // Uses the default time zone, so the day id follows local time.
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(date);

        return getDateId(cal);
    }

    private static int getDateId(Calendar cal)
    {
        // Packs year, one-based month and day into one integer whose numeric order matches
        // calendar order. For example, year Y with Calendar.MONTH value 2 and day 5 gives 10000*Y
        // + 300 + 5.
        return 10000 * cal.get(Calendar.YEAR) + 100 * (1 + cal.get(Calendar.MONTH)) + cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Orders items by date id. For ids built by getDateId the subtraction stays far below
     * Integer.MAX_VALUE. Every binarySearch here needs the list sorted with this comparator.
     */
    private class DateCompare implements Comparator<MinistryPlannerItem>
    {
        @Override
        public int compare(MinistryPlannerItem lhs, MinistryPlannerItem rhs) {
            return lhs.date - rhs.date;
        }
    }
    //endregion

    //region Get planned time
    public MinistryPlannerManager planTime(int year, Date date, double time, String comment)
    {
        planTimeIntern(year, date, time, comment);

        // Stamps the change time after every call, removals included, so merge and save treat
        // local data as the newer side.
        dateChanged = new Date();
        return this;
    }

    /**
     * Managed lists are searched with a Realm query on the year field, and unmanaged ones, such as
     * merge's temporary copy, by a loop. A null result means the year has no entry, which callers
     * use to decide whether to create one.
     */
    private RealmList<MinistryPlannerItem> getYear(int year)
    {
        if(isManaged())
        {
            MinistryPlannerYear myYear = ministryPlannerYears.where().equalTo("year", year).findFirst();
            if(myYear != null)
                return myYear.getItems();
        }
        else
        {
            for(MinistryPlannerYear y : ministryPlannerYears)
            {
                if(y.getYear() == year)
                    return y.getItems();
            }
        }
        return null;
    }

    /**
     * Times above 0.01 insert or replace the day's item; anything at or below that, including zero
     * and negatives, removes it. Example: planning 1.5 for a day with no item appends the item and
     * re-sorts the list, and planning 0 for that day later deletes it through removeDate. Adding
     * and updating run in the caller's context, while removal goes through RealmHelper.write.
     */
    private void planTimeIntern(int year, final Date date, final double time, final String comment) {
        synchronized (ministryPlannerYears) {
            RealmList<MinistryPlannerItem> myYear = getYear(year);
            if (time > 0.01) {
                if (myYear == null) {
                    // A year entry is created only for a positive time, and myYear is read again
                    // so it points at the list held by the stored year.
                    MinistryPlannerYear ini = new MinistryPlannerYear();
                    ini.setYear(year);
                    ministryPlannerYears.add(ini);
                    myYear = getYear(year);
                }

                int dateId = getDateId(date);
                // The probe item carries only the date id. binarySearch returns the index of a
                // match, or a negative insertion point when the day is absent.
                int index = Collections.binarySearch(getYear(year), new MinistryPlannerItem(dateId, 0, ""), new DateCompare());

                // A match is replaced by a new item, so its comment becomes the one passed in,
                // even an empty one.
                if (index >= 0) {
                    // Update existing
                    getYear(year).set(index, new MinistryPlannerItem(date, (float) time, comment));
                } else {
                    // Date not in list already
                    myYear.add(new MinistryPlannerItem(date, (float) time, comment));
                    // Appending breaks the date order, so the list is sorted again to keep later
                    // binary searches valid.
                    Collections.sort(myYear, new DateCompare());
                }
            } else {
                // Remove the date if it's in the list
                if (myYear != null) {
                    removeDate(date,myYear);
                }
            }
        }
    }

    /**
     * Finds the day with a Realm query on the date id, so it does not depend on sort order. A
     * missing day or a missing year yields a new empty MinistryPlannerItem, never null.
     */
    public MinistryPlannerItem getTime(int year, Date date) {
        synchronized (ministryPlannerYears)
        {
            RealmList<MinistryPlannerItem> myYear = getYear(year);
            if(myYear != null)
            {
                int dateId = getDateId(date);
                MinistryPlannerItem item = myYear.where().equalTo("date", dateId).findFirst();
                if(item != null)
                {
                    return item;
                }
            }
        }
        return new MinistryPlannerItem();
    }

    // Sums the service year and removes items dated outside of it
    public float getYearTotal(int year)
    {
        synchronized (ministryPlannerYears)
        {
            RealmList<MinistryPlannerItem> myYear = getYear(year);
            if(myYear != null)
            {
                // Service year N runs from 1 September of N-1 to 31 August of N. For N = Y the
                // bounds are 10000*(Y-1)+901 and 10000*Y+831, so an item on 10 September of Y-1
                // counts, while one on 1 September of Y is removed.
                int start = 10000 * (year-1) + 900 + 1;
                int end = 10000 * year + 800 + 31;

                // Out-of-range items are collected first and deleted after the loop, so the list
                // is not changed while it is being iterated.
                List<MinistryPlannerItem> incorrectItems = new ArrayList<>();
                float total = 0;

                for (MinistryPlannerItem item : myYear)
                {
                    if(item.date >= start && item.date <= end)
                        total += item.time;
                    else
                        incorrectItems.add(item);
                }

                if(!incorrectItems.isEmpty())
                {
                    RealmHelper.write(new RealmHelper.Writer() {
                        @Override
                        public void write() {
                            for(MinistryPlannerItem item: incorrectItems)
                            {
                                // Each index is looked up again inside the write, since every
                                // deletion shifts the later positions.
                                int index = myYear.indexOf(item);
                                if(index >= 0)
                                    myYear.deleteFromRealm(index);
                            }
                        }
                    },this.isManaged());
                }

                return total;
            }
        }
        return 0;
    }

    /**
     * True once the year has an entry, even one whose items have all been removed.
     */
    public boolean hasYear(int year) {
        return getYear(year) != null;
    }

    /**
     * Sorting inside a write lets a managed list be reordered. updateFromRealMinistry2 sorts a
     * year before and after walking it, because its backward scan depends on date order.
     */
    public void sort(final int year) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                RealmList<MinistryPlannerItem> myYear = getYear(year);
                if(myYear != null)
                {
                    Collections.sort(myYear, new DateCompare());
                }
            }
        }, this.isManaged());
    }
    //endregion

    //region Init
    public static MinistryPlannerManager getInstance(Realm realm)
    {
        MinistryPlannerManager ret;
        try {
            instanceLock.lock();

            // Looks for the stored planner first. If it is absent and no transaction is open, the
            // Realm is refreshed to pick up commits from other threads, and the lookup runs again.
            ret = realm.where(MinistryPlannerManager.class).findFirst();
            if(ret == null && !realm.isInTransaction())
            {
                realm.refresh();
                ret = realm.where(MinistryPlannerManager.class).findFirst();
            }
            if(ret == null)
            {
                // Creation joins the caller's open transaction if there is one, and otherwise
                // wraps itself in its own, so it works from both contexts.
                boolean intrans = realm.isInTransaction();
                if(!intrans)
                    realm.beginTransaction();
                ret = realm.createObject(MinistryPlannerManager.class,1);
                if(!intrans)
                    realm.commitTransaction();
            }
        }
        finally {
            // An unlock failure is logged instead of thrown, so the found or created planner is
            // still returned.
            try {
                instanceLock.unlock();
            }
            catch (Exception e2)
            {
                LogToSD.write(e2.getMessage(),HelpFunctions.getStackTrace(e2));
            }
        }
        return ret;
    }

    /**
     * Binary search needs the list in date order. An absent day deletes nothing, and
     * deleteFromRealm removes the item from the database as well as from the list.
     */
    private void removeDate(Date date, final RealmList<MinistryPlannerItem> list) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                int dateId = getDateId(date);
                int index = Collections.binarySearch(list,new MinistryPlannerItem(dateId,0,""),new DateCompare());
                if(index >= 0)
                {
                    list.deleteFromRealm(index);
                }
            }
        },this.isManaged());
    }

    /**
     * Format number written by save. load rejects files with a higher number, and reads numbers 2
     * and below without comments.
     */
    private int getLatestFileVersion() {
        return 3;
    }

    /**
     * Writes one object: FileVersion, an optional Date in epoch milliseconds, then Array, an
     * object that repeats a K field (the year number) followed by a Year object for each year.
     * Each Year object repeats F, D and C fields per item, so an item is grouped by field order
     * rather than by nesting, and load depends on that order. Items with time 0 or below are left
     * out.
     */
    public boolean save(JsonGenerator jg) {
        try {
            // Held for the whole write and released in finally, on success and on failure alike.
            mFileCommunicationLock.lock();

            PerfToSD.start();

            jg.writeStartObject();

            jg.writeNumberField("FileVersion", getLatestFileVersion());
            if(dateChanged != null)
                jg.writeNumberField("Date", dateChanged.getTime());

            jg.writeObjectFieldStart("Array");

            for (MinistryPlannerYear year : ministryPlannerYears.where().findAll()) {
                jg.writeNumberField("K", year.getYear());

                jg.writeObjectFieldStart("Year");

                for (MinistryPlannerItem item : year.getItems().where().findAll()) {
                    if (item.time > 0) {
                        jg.writeNumberField("F", item.time);
                        jg.writeNumberField("D", item.date);
                        jg.writeStringField("C", item.comment);
                    }
                }


                jg.writeEndObject();
            }

            jg.writeEndObject();

            jg.writeEndObject();
            // Flushes without closing; the generator is passed in and stays with the caller.
            jg.flush();

            PerfToSD.stop("Save planning file");
            return true;
        }
        catch (Exception e)
        {
            LogToSD.write("PublicManager.save", "Exception cought: " + e.getMessage() + (e.getCause() != null ? e.getCause().toString() : ""));
            LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(e));
        }
        finally {
            mFileCommunicationLock.unlock();
        }
        // Reached only after an exception has been logged; the output may then hold a partial
        // object.
        return false;
    }

    /**
     * Imports Schedule.bin from app storage inside a transaction, if the file exists. The file is
     * deleted only after a successful load, so a failed import is tried again on the next call. A
     * missing file returns false without logging anything.
     */
    public boolean loadFromFile(Context context) {
        boolean success = false;
        File file = new File(context.getFilesDir() + "/Schedule.bin");
        JsonParser jp = null;
        FileInputStream fis = null;
        try {
            if(file.exists()) {
                JsonFactory jf = new SmileFactory();
                fis = context.openFileInput("Schedule.bin");
                if (fis != null) {
                    jp = jf.createParser(fis);
                    success = this.load(jp,true);
                }
            }
        }
        catch (Exception e)
        {
            LogToSD.write("PublicationManager.load", "Exception cought: " + e.getMessage() + (e.getCause() != null ? e.getCause().toString() : ""));
            LogToSD.write("PublicationManager.load", HelpFunctions.getStackTrace(e));
        }
        finally {
            try {
                // Close errors are ignored and do not change the result.
                if (fis != null)
                    fis.close();
            }
            catch (Exception e)
            {

            }
            try {
                if (jp != null)
                    jp.close();
            }
            catch (Exception e)
            {

            }

            if(success)
            {
                file.delete();
            }
        }

        return success;
    }

    /**
     * Parses the format written by save into this object. With useTransaction true, a transaction
     * is opened here unless one is already open, then committed on success or cancelled on
     * failure. A transaction that was open on entry is never touched. Any exception, including a
     * newer FileVersion, is logged and returns false.
     */
    public boolean load(JsonParser jp, final boolean useTransaction) {
        String fieldname = null;
        Realm realm = Realm.getDefaultInstance();
        boolean transactionStarted = realm.isInTransaction();
        // Holds every date id accepted in this load across all years, so a day repeated anywhere
        // in the file is kept once, and the first occurrence wins.
        SparseBooleanArray appeared = new SparseBooleanArray();

        try {
            if(!transactionStarted && useTransaction)
                realm.beginTransaction();

            HelpFunctions.debugLoading("Start loading Planner");

            // Starts at the latest number, so a file with no FileVersion is read as version 3 and
            // its items need a C field.
            int fileVersion = getLatestFileVersion();
            // Skips the opening START_OBJECT; the loop then reads field names up to the closing
            // END_OBJECT.
            jp.nextToken();

            while (jp.nextToken() != JsonToken.END_OBJECT) {
                fieldname = jp.getCurrentName();
                jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                if ("FileVersion".equals(fieldname))
                {
                    fileVersion = jp.getIntValue();
                    if(fileVersion > getLatestFileVersion())
                        throw new FileVersionException("Newer file version");
                }
                else if("Date".equals(fieldname))
                {
                    dateChanged = new Date(jp.getLongValue());
                }
                else if ("Array".equals(fieldname)) {
                    if (ministryPlannerYears == null)
                        ministryPlannerYears = new RealmList<MinistryPlannerYear>();
                    // These hold the current year number and the item being built. They live
                    // outside the field loop so that separate F, D and C fields add up to one
                    // item.
                    int myYear = -1;
                    float r = 0;
                    String comment = null;
                    int date = 0;

                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        fieldname = jp.getCurrentName();
                        jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

                        // Reset for each field, so a year is added only right after its Year
                        // object has been read.
                        RealmList<MinistryPlannerItem> items = null;
                        if ("K".equals(fieldname)) {
                            myYear = jp.getIntValue();
                        } else if ("Year".equals(fieldname)) {
                            items = new RealmList<>();
                            int prevDate = 0;

                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                fieldname = jp.getCurrentName();
                                jp.nextToken();
                                if ("F".equals(fieldname))
                                    r = jp.getFloatValue();
                                else if ("D".equals(fieldname))
                                    date = jp.getIntValue();
                                else if ("C".equals(fieldname))
                                    comment = jp.getText();

                                // An item is complete once F and D are non-zero and, from version
                                // 3 on, C has been read. Example: in version 3, F then D then C
                                // completes on C; in version 2, F and D alone complete it, and the
                                // comment becomes empty.
                                if (r != 0 && date != 0 && (fileVersion <= 2 || comment != null)) {
                                    // prevDate catches a repeat of the date just before, and
                                    // appeared catches a repeat anywhere earlier. Either way the
                                    // duplicate is dropped, but the fields are still reset.
                                    if (date != prevDate && appeared.indexOfKey(date) < 0) {
                                        if (comment == null)
                                            comment = "";
                                        items.add(new MinistryPlannerItem(date, r, comment));
                                        appeared.append(date, true);
                                    }

                                    prevDate = date;
                                    comment = null;
                                    r = 0;
                                    date = 0;
                                }
                            }
                        } else if (fieldname == null) {
                            LogToSD.write("MinistryPlannerManager.load", "Keyname is null");
                            break;
                        }
                        // A year needs its K before its Year object, and is skipped if this
                        // planner already has that year. So load adds years but never replaces
                        // existing ones.
                        if (myYear != -1 && items != null && getYear(myYear) == null) {
                            MinistryPlannerYear inner = new MinistryPlannerYear();
                            inner.setYear(myYear);
                            inner.setItems(items);
                            ministryPlannerYears.add(inner);

                            myYear = -1;
                        }
                    }
                }
                else if(fieldname == null) {
                    LogToSD.write("MinistryPlannerManager.load", "Fieldname is null");
                    break;
                }
            }

            HelpFunctions.debugLoading("End loading planner");

            // The transaction state must now match useTransaction: with true one must be open,
            // with false none may be. A load with false called from inside a transaction therefore
            // throws here and returns false.
            if(realm.isInTransaction() != useTransaction)
                throw new RuntimeException();

            if(!transactionStarted && useTransaction)
                realm.commitTransaction();

            return true;
        }
        catch (Exception e) {
            LogToSD.write("MinistryPlannerManager.load", "Exception cought: " + e.getMessage() + (e.getCause() != null ? e.getCause().toString() : ""));
            LogToSD.write("MinistryPlannerManager.load", HelpFunctions.getStackTrace(e));
            if(!transactionStarted && useTransaction)
                realm.cancelTransaction();
            return false;
        }
        finally {
            // Releases the Realm instance obtained above on every path.
            realm.close();
        }
    }

    /**
     * Parses the incoming data into an unmanaged planner, then replaces all local years with it
     * only when the incoming change date is later than the local one, or the local one is unset.
     * Example: a null local date with a set incoming date replaces the data, while equal dates
     * keep the local data and still return true. Returns false when parsing or the write fails.
     */
    public boolean merge(final JsonParser jp)
    {
        HelpFunctions.syncLog("Data 9");
        MinistryPlannerManager temp = new MinistryPlannerManager();
        // Must be called outside a transaction, because load with useTransaction false fails when
        // one is open.
        boolean success = temp.load(jp, false);

        HelpFunctions.syncLog("Data 1");
        if(success && ((dateChanged == null && temp.dateChanged != null) || (dateChanged != null && temp.dateChanged != null && dateChanged.before(temp.dateChanged))))
        {
            success = RealmHelper.write(new RealmHelper.Writer() {
                @Override
                public void write() {
                    HelpFunctions.syncLog("Data 9.2");

                    if(MinistryPlannerManager.this.dateChanged == null)
                        MinistryPlannerManager.this.dateChanged = new Date();
                    // Copies the time value rather than sharing temp's Date object.
                    MinistryPlannerManager.this.dateChanged = new Date(temp.dateChanged.getTime());

                    HelpFunctions.syncLog("Data 9.3");
                    // Items are deleted before their years, because deleting a Realm object does
                    // not remove the objects it links to.
                    for (MinistryPlannerYear y : MinistryPlannerManager.this.ministryPlannerYears)
                        y.getItems().deleteAllFromRealm();
                    MinistryPlannerManager.this.ministryPlannerYears.deleteAllFromRealm();

                    HelpFunctions.syncLog("Data 9.4");
                    if (temp.ministryPlannerYears != null) {
                        HelpFunctions.syncLog("Data 9.4");

                        HelpFunctions.syncLog("Data 9.5.1");
                        MinistryPlannerManager.this.ministryPlannerYears.addAll(temp.ministryPlannerYears);
                        HelpFunctions.syncLog("Data 9.5.2");
                    }

                    HelpFunctions.syncLog("Data 9.6");

                }
            });
        }

        HelpFunctions.syncLog("Data 10");
        return success;
    }
    //endregion

    public void deleteOldYears()
    {
        // Ensure that old years are deleted as ministry planner years not matching current might exist
        if(!yearChecked && ministryPlannerYears.isManaged()) {

            // Set before the write, so a failed prune is not tried again in this process.
            yearChecked = true;
            RealmHelper.write(new RealmHelper.Writer() {
                @Override
                public void write() {
                    try {
                        // Keeps the current and previous service years. With curYear = Y, year Y-1
                        // stays and Y-2 and earlier are removed.
                        int curYear = ServiceReportManager.date2ServiceYearInt(new Date());
                        // Iterates backwards so deleting index i leaves the indices still to be
                        // visited unchanged; each year's items are deleted before the year, as in
                        // merge.
                        for (int i = ministryPlannerYears.size() - 1; i >= 0; i--) {
                            if (ministryPlannerYears.get(i).getYear() < curYear - 1) {
                                ministryPlannerYears.get(i).getItems().deleteAllFromRealm();
                                ministryPlannerYears.deleteFromRealm(i);
                            }
                        }
                    } catch (Exception e) {
                        LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
                        if (Fabric.isInitialized())
                            Crashlytics.getInstance().core.logException(e);
                    }

                }
            });
        }
    }

    /**
     * Replaces planned times with recorded session times for each day from the date of the last
     * session in the list back through yesterday. The walk goes backwards one day at a time and
     * moves into the previous service year at each 1 September. Items dated today or later stay
     * untouched. An empty list, or a null year list, leaves everything unchanged.
     */
    public void updateFromRealMinistry2(final List<ServiceSession> sessions)
    {
        HelpFunctions.syncScheduleLog("Update sync 1");
        if(sessions.size() != 0 && this.ministryPlannerYears != null) {

            synchronized (this.ministryPlannerYears) {
                RealmHelper.write(new RealmHelper.Writer() {
                    @Override
                    public void write() {

                        HelpFunctions.syncScheduleLog("Update sync 2");

                        try {
                            // Reads the three custom-item flags from a separate Realm instance
                            // that is closed right away. A set flag makes that custom item's time
                            // count toward the day's total.
                            Realm realm = Realm.getDefaultInstance();
                            boolean s1, s2, s3;
                            try {
                                s1 = ServiceReportManager.getInstance(realm).isCustomItem1IsTime();
                                s2 = ServiceReportManager.getInstance(realm).isCustomItem2IsTime();
                                s3 = ServiceReportManager.getInstance(realm).isCustomItem3IsTime();
                            } finally {
                                realm.close();
                            }

                            Calendar start = GregorianCalendar.getInstance();
                            start.setTime(sessions.get(sessions.size() - 1).getDate());

                            // end is yesterday at 23:59:59. The loop runs while start is before
                            // end, so start's own day is processed. Example: with start two days
                            // ago, yesterday and the day before are walked; with start today or
                            // later, nothing is.
                            Calendar end = GregorianCalendar.getInstance();
                            end.set(Calendar.HOUR_OF_DAY, 23);
                            end.set(Calendar.MINUTE, 59);
                            end.set(Calendar.SECOND, 59);
                            end.add(Calendar.DAY_OF_YEAR, -1);

                            HelpFunctions.syncScheduleLog("Update sync 3");

                            // The first year worked on is the later of the service years of start
                            // and end, since the walk begins at end.
                            int year = ServiceReportManager.date2ServiceYearInt(start.getTime());

                            if (ServiceReportManager.date2ServiceYearInt(end.getTime()) > year)
                                year = ServiceReportManager.date2ServiceYearInt(end.getTime());

                            MinistryPlannerManager.this.sort(year);

                            HelpFunctions.syncScheduleLog("Update sync 4");

                            // Maps date id to session so each day is a direct lookup. If two
                            // sessions fall on the same day, the later one in the list is kept.
                            SparseArray<ServiceSession> dict = new SparseArray<>();

                            for (ServiceSession ss : sessions) {
                                dict.append(getDateId(ss.getDate()), ss);

                                HelpFunctions.syncScheduleLog("Real hours for " + String.valueOf(getDateId(ss.getDate())) + " is " + String.valueOf(ss.getHours().getHours()));
                            }

                            HelpFunctions.syncScheduleLog("Update sync 5");

                            RealmList<MinistryPlannerItem> list = getYear(year);
                            if (list == null) {
                                MinistryPlannerYear yearS = new MinistryPlannerYear();
                                yearS.setYear(year);
                                MinistryPlannerManager.this.ministryPlannerYears.add(yearS);
                                list = getYear(year);
                            }
                            // i walks the sorted list backwards in step with end. Items appended
                            // below for session days land after i, so they are never scanned.
                            int i = list.size() - 1;

                            int startId = getDateId(start);

                            // Walk backwards day by day, replacing planned items with the real ministry time
                            while (start.before(end)) {

                                int dateId = getDateId(end);

                                // Skips items after end's day and stops at the first item before
                                // start's day, so older plans survive. Otherwise it deletes the
                                // highest item dated on or before end's day, at most one per day.
                                while (i >= 0) {
                                    if (startId > list.get(i).date)
                                        break;
                                    if (dateId < list.get(i).date) {
                                        i--;
                                    } else {
                                        list.deleteFromRealm(i);
                                        i--;
                                        break;
                                    }

                                }

                                ServiceSession ss = dict.get(dateId);
                                if (ss != null) {
                                    // The day total adds getHours and getRbcHours, plus each
                                    // custom time whose flag is set. Example: 2.0 + 0.5, with s1
                                    // true and a custom1 time of 1.0, gives 3.5.
                                    double time = ss.getHours().toDouble() + ss.getRbcHours().toDouble();

                                    if (s1)
                                        time += ss.getCustom1Time().toDouble();
                                    if (s2)
                                        time += ss.getCustom2Time().toDouble();
                                    if (s3)
                                        time += ss.getCustom3Time().toDouble();


                                    // Added even when the total is 0; save later leaves such items
                                    // out.
                                    list.add(new MinistryPlannerItem(dateId, (float) time,""));
                                }

                                // 1 September starts a service year. After that day, the current
                                // year is sorted, the walk moves to the previous year's list,
                                // which is created if missing, and i restarts at that list's end.
                                if(end.get(Calendar.MONTH) == Calendar.SEPTEMBER && end.get(Calendar.DAY_OF_MONTH) == 1)
                                {
                                    MinistryPlannerManager.this.sort(year);
                                    year--;
                                    MinistryPlannerManager.this.sort(year);
                                    list = getYear(year);
                                    if(list == null)
                                    {
                                        MinistryPlannerYear yearS = new MinistryPlannerYear();
                                        yearS.setYear(year);
                                        MinistryPlannerManager.this.ministryPlannerYears.add(yearS);
                                        list = getYear(year);
                                    }

                                    i = list.size() - 1;
                                }
                                end.add(Calendar.DAY_OF_YEAR, -1);
                            }

                            HelpFunctions.syncScheduleLog("Update sync 6");

                            // Only the last year worked on is sorted here; each earlier year was
                            // sorted when the walk crossed its 1 September.
                            MinistryPlannerManager.this.sort(year);

                            // Marks local data as changed, so a later merge keeps it over older
                            // incoming copies.
                            MinistryPlannerManager.this.dateChanged = new Date();
                        } catch (Exception e)

                        {
                            LogToSD.write("Sync ministry schedule", HelpFunctions.getStackTrace(e));
                            if (Fabric.isInitialized())
                                Crashlytics.getInstance().core.logException(e);
                        }

                    }
                });
            }
        }
    }
}
