/*
 * Keeps the one Realm row (primary key 1) that owns the ministry's suburb, city and scripture
 * lists, and is the entry point for saving, loading and merging all territories and persons in the
 * default Realm. Whole-ministry data goes out through saveToFileRaw as JSON and comes back through
 * loadFromFileRaw or the binary loadFromFileObjectStream. Both loaders wipe the stored territories
 * and persons, rebuild them, then run updateFile to remap keys from older file versions. An
 * unmanaged instance instead keeps parsed territories and persons in plain lists, which the merge
 * methods fold into the managed data. Edits to each string list stamp a per-list date that merge
 * compares.
 */
package com.caldanix.fieldservice.internal;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.AlphanumScriptureComparator;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.PerfToSD;
import com.caldanix.fieldservice.helpfunctions.RealmHelper;
import com.caldanix.fieldservice.ui.nowcards.NowCardListCreator;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;
import io.realm.com_caldanix_fieldservice_internal_MinistryManagerRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// Contains all the territories...
public class MinistryManager extends RealmObject
        implements com_caldanix_fieldservice_internal_MinistryManagerRealmProxyInterface {
    /**
     * Time of the last local change to each list. merge replaces a whole local list with the
     * incoming one only when both dates are set and the local one is earlier.
     */
    Date mSuburbDate;
    Date mCitiesDate;
    Date mScripturesDate;
    /**
     * Suburb and city names. The add methods trim them, skip case-insensitive duplicates and keep
     * them sorted with NameCompare.
     */
    public RealmList<String> suburbs;
    public RealmList<String> cities;
    /**
     * Verse/content pairs. Unlike suburbs and cities, this list is ordered by insert index, by
     * moveScripture or by AlphanumScriptureComparator, not by NameCompare.
     */
    public RealmList<Scripture> scriptures;
    /**
     * Used instead of Realm when this instance is unmanaged, for example one from
     * getTemporaryInstance or the one syncData parses into. loadFromFileRaw, importDataTemporary
     * and addPerson fill these lists, and the merge methods read them.
     */
    public List<Territory> unmanagedTerritoryList;
    private List<Person> unmanagedPersonList;
    /**
     * False after a failed load and true after a successful one. The constructor starts it as
     * true, so an instance that never loaded reports as loaded.
     */
    private boolean mbFileLoaded;
    /**
     * Set only by forceCleanUpPersons and cleared by cleanUpPersons on entry, so one force allows
     * exactly one cleanup run. Calls from save, export and removal code do nothing until the next
     * force.
     */
    private boolean mbCleanUpPersons;
    /**
     * Maps a caller's note index to a localized string from the resource arrays or single strings.
     * Indexes with no case (4 to 6, 14, and anything above 17 or below 0) fall through and return
     * null.
     */
    public String getNote(int index, Context context)
    {
        switch(index)
        {
            case 0: return context.getResources().getStringArray(R.array.activity_territory_not_delete_notes)[2];
            case 1: return context.getResources().getStringArray(R.array.activity_territory_delete_notes)[3];
            case 2: return context.getResources().getStringArray(R.array.activity_territory_not_delete_notes)[1];
            case 3: return context.getResources().getStringArray(R.array.activity_territory_not_delete_notes)[0];
            case 7: return context.getResources().getStringArray(R.array.activity_territory_not_delete_notes)[3];
            case 8: return context.getResources().getStringArray(R.array.activity_territory_not_delete_notes)[4];
            case 9: return context.getResources().getStringArray(R.array.activity_territory_not_delete_notes)[5];
            case 10: return context.getResources().getStringArray(R.array.activity_territory_not_delete_notes)[6];
            case 11: return context.getResources().getStringArray(R.array.activity_territory_not_delete_notes)[7];
            case 12: return context.getString(R.string.activity_territory_delete_notes_2);
            case 13: return context.getResources().getStringArray(R.array.activity_territory_not_delete_notes)[8];
            case 15: return context.getString(R.string.help_delete_item_alert_2);
            case 16: return context.getString(R.string.activity_territory_delete_notes_1);
            case 17: return context.getString(R.string.help_delete_address_alert_2);

        }
        return null;
    }

    /**
     * True if either the object-format file or the binary file exists in the app's private files
     * directory.
     */
    public static boolean ministryFileExists(Context context) {
        File file = new File(context.getFilesDir() + "/Ministry.obj");
        File fileBinary = new File(context.getFilesDir() + "/Ministry.bin");
        return file.exists() || fileBinary.exists();
    }

    /**
     * Deletes whichever of the two ministry files exist. The boolean result of File.delete is not
     * checked, so a failed delete passes silently.
     */
    public static void deleteMinistryFile(Context context) {
        File file = new File(context.getFilesDir() + "/Ministry.obj");
        File fileBinary = new File(context.getFilesDir() + "/Ministry.bin");
        if (file.exists())
            file.delete();
        if (fileBinary.exists())
            fileBinary.delete();

    }

    /**
     * Time of the last Crashlytics report from saveToFile, used to throttle reports. It is held
     * only in this field, so a new instance starts at 0 and can report at once.
     */
    long lastReportTime;
    /**
     * Builds an instance with id 1, empty plain lists and empty suburb and scripture RealmLists.
     * The city list is left as is; getCities and the loaders create it lazily.
     */
    public MinistryManager() {
        super();
        // When Realm creates this object as its proxy subclass, the object context has to be
        // injected before the realmSet$ calls below, so that they reach the proxy's storage.
        if (this instanceof RealmObjectProxy)
            ((RealmObjectProxy) this).realm$injectObjectContext();
        // Every instance uses primary key 1, matching getInstance, so copying one into Realm
        // updates the single ministry row instead of adding another.
        realmSet$id(1L);
        lastReportTime = 0;
        if (unmanagedTerritoryList == null)
            unmanagedTerritoryList = new ArrayList<Territory>();

        if( unmanagedPersonList == null )
            unmanagedPersonList = new ArrayList<Person>();

        if( realmGet$suburbs() == null )
            realmSet$suburbs(new RealmList<>());


        if( realmGet$scriptures() == null )
            realmSet$scriptures(new RealmList<>());

        mbFileLoaded = true;
    }

    /**
     * Times and runs saveToFileRaw and returns false instead of throwing. Failures always go to
     * the SD log. Crashlytics receives at most one report every 12 hours per instance.
     */
    public boolean saveToFile(JsonGenerator generator) {
        try {
            PerfToSD.start();
            saveToFileRaw(generator);
            PerfToSD.stop("Save ministry");
            return true;
        } catch (Exception e) {
            LogToSD.write("MinistryManager.saveToFileRaw 1", "Exception cought: " + e.getMessage() + (e.getCause() != null ? e.getCause().toString() : ""));
            String strError = HelpFunctions.getStackTrace(e);
            LogToSD.write("Stacktrace", strError);
            e.printStackTrace();
            // 1000*60*60*12 = 43,200,000 ms, which is 12 hours. A second failure within that
            // window is logged locally but not sent to Crashlytics.
            if( System.currentTimeMillis()-lastReportTime > 1000*60*60*12 )
            {
                lastReportTime = System.currentTimeMillis();
                LogToSD.write("ServiceReportManager.saveToFileRaw 1 ", e.getClass().getName() + " " + e.getMessage() + " " + (e.getCause() != null ? e.getCause().getMessage() : ""));
                try {
                    if (Fabric.isInitialized())
                        Crashlytics.getInstance().core.logException(e);
                } catch (Exception ignored) {}
            }
        }
        return false;
    }

    /**
     * Same as saveToFile without timing or Crashlytics reporting. Failures are only logged, and
     * the method returns false.
     */
    public boolean exportToFile(JsonGenerator generator)
    {
        try {
            saveToFileRaw(generator);
            return true;
        } catch (Exception e) {
            LogToSD.write("MinistryManager.exportToFile 1", "Exception cought: " + e.getMessage() + (e.getCause() != null ? e.getCause().toString() : ""));
            String strError = HelpFunctions.getStackTrace(e);
            LogToSD.write("Stacktrace", strError);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs loadFromFileRaw inside its own transaction (flag true) and records the result in
     * mbFileLoaded. A file from a newer version is rethrown so callers can tell the user. Any
     * other error is swallowed, and the method returns false.
     */
    public boolean loadFromFile(JsonParser parser) throws FileVersionException {
        boolean bFailed = true;
        try {
            loadFromFileRaw(parser,true);
            bFailed = false;
        } catch (FileVersionException e) {
            HelpFunctions.debugLoading("Failed newer file version " + HelpFunctions.getStackTrace(e));
            mbFileLoaded = false;
            throw e;
        } catch (Exception e) {
            mbFileLoaded = false;

            LogToSD.write("MinistryManager.loadFromFileRaw 1", "Exception cought: " + e.getMessage() + (e.getCause() != null ? e.getCause().toString() : ""));
            String strError = HelpFunctions.getStackTrace(e);
            LogToSD.write("Stacktrace", strError);

            // IllegalStateException is what loadFromFileRaw throws for an unrecognized field.
            // Those are logged locally but kept out of Crashlytics.
            if (!(e instanceof IllegalStateException))
            {
                if( Fabric.isInitialized() )
                    Crashlytics.getInstance().core.logException(e);
            }
        }
        // Reached on success and after a swallowed error, so mbFileLoaded always matches the
        // returned value here.
        mbFileLoaded = !bFailed;
        return !bFailed;
    }

    /**
     * Binary counterpart of loadFromFile. It has the same error handling: a newer version is
     * rethrown, other errors are logged, and it returns false.
     */
    public boolean loadFromDataStream(ObjectDataInputStream in) throws FileVersionException {
        boolean bFailure = true;
        try {
            PerfToSD.start();
            loadFromFileObjectStream(in);
            bFailure = false;
            PerfToSD.stop("ReadMinistryStringRaw");
        } catch (FileVersionException e) {
            HelpFunctions.debugLoading("Failed newer file version " + HelpFunctions.getStackTrace(e));
            mbFileLoaded = false;
            throw e;
        } catch (Exception e) {
            mbFileLoaded = false;
            LogToSD.write("MinistryManager.loadFromDataStream 1", "Exception cought: " + e.getMessage() + (e.getCause() != null ? e.getCause().toString() : ""));
            String strError = HelpFunctions.getStackTrace(e);
            LogToSD.write("Stacktrace", strError);

            if (!(e instanceof IllegalStateException))
            {
                if( Fabric.isInitialized() )
                    Crashlytics.getInstance().core.logException(e);
            }
        }
        mbFileLoaded = !bFailure;
        return !bFailure;
    }

    /**
     * Arms the one-shot flag and runs cleanUpPersons at once, so the pruning below happens even
     * though other callers of cleanUpPersons are gated by the flag.
     */
    public void forceCleanUpPersons(Realm realm)
    {
        mbCleanUpPersons = true;
        cleanUpPersons(realm);
    }

    /**
     * Deletes persons that no visit refers to and whose personType is 0, keeping favorites. It
     * then trims every person's visit info to 150 entries and resets the NowCardListCreator
     * caches. Trimming and resets run only if at least one person was found unused.
     */
    private void cleanUpPersons(Realm realm)
    {
        if(!mbCleanUpPersons )
            return;
        mbCleanUpPersons = false;
        PerfToSD.lap("1.11");
        // Collect the ids of all persons still in use
        class LongComparator implements java.util.Comparator<Long> {
            @Override
            public int compare(Long lhs, Long rhs) {
                return Long.compare(lhs, rhs);
            }
        }
        TreeSet<Long> setIds = new TreeSet<>(new LongComparator());
        // Every householder id that any visit still points to counts as in use. 0 is excluded in
        // the query because it means the visit has no householder.
        RealmResults<Visit> lstVisits = realm.where(Visit.class).notEqualTo("houseHolder", 0).findAll();
        PerfToSD.lap("1.111");
        for (Visit visit : lstVisits)
        {
            setIds.add(visit.getHouseHolder());
        }
        PerfToSD.lap("1.12");
        // Persons with a nonzero personType are kept even when no visit refers to them.
        RealmResults<Person> lstPersons = realm.where(Person.class).notEqualTo("personType", 0).findAll();
        for (Person person : lstPersons)
        {
            setIds.add(person.getId());
        }
        PerfToSD.lap("1.13");

        final ArrayList<Long> lstUnused = new ArrayList<>();
        // With no ids in use, the step is skipped entirely and nothing is deleted. An empty set
        // does not mean "delete everyone" here.
        if (!setIds.isEmpty())
        {
            Long[] arIds = setIds.toArray(new Long[setIds.size()]);
            // Query for every person whose id is not in the kept set. Ids are only collected here;
            // deletion happens later inside a write.
            RealmResults<Person> lstUnusedPersons = realm.where(Person.class).not().in("id", arIds).findAll();
            for (Person person : lstUnusedPersons)
            {
                lstUnused.add(person.getId());
            }
        }
        PerfToSD.lap("1.13");
        if(!lstUnused.isEmpty())
        {
            // Each unused id is looked up again inside the write so the object is valid in this
            // transaction. The second argument tells RealmHelper whether this manager is managed.
            RealmHelper.write(new RealmHelper.Writer() {
                @Override
                public void write() {
                    PerfToSD.lap("1.131");
                    for (Long key : lstUnused)
                    {
                        Person personTargetUnmanaged = realm.where(Person.class).equalTo("id", key).findFirst();
                        // Favorites survive even when unused. Person.delete runs before
                        // deleteFromRealm because a Realm object can no longer be read once it is
                        // deleted.
                        if (personTargetUnmanaged != null && !personTargetUnmanaged.isFavorite())
                        {
                            personTargetUnmanaged.delete();
                            personTargetUnmanaged.deleteFromRealm();
                        }
                    }
                }
            }, isManaged());
            PerfToSD.lap("1.14");
            lstUnused.clear();
            // The id list is reused to collect persons with more than 150 visit-info entries.
            // Their lists are shortened in a separate write below.
            RealmResults<Person> persons = realm.where(Person.class).findAll();
            for (Person person : persons)
            {
                if (person.getVisitInfoList().size() > 150)
                {
                    lstUnused.add(person.getId());
                }
            }
            if (!lstUnused.isEmpty()) {
                RealmHelper.write(new RealmHelper.Writer() {
                    @Override
                    public void write() {
                        for (Long id : lstUnused) {
                            Person person = realm.where(Person.class).equalTo("id", id).findFirst();
                            if (person != null) {
                                // Removes the last entry until 150 remain. For example, 153
                                // entries means three deletions from the end.
                                while (person.getVisitInfoList().size() > 150) {
                                    person.getVisitInfoList().deleteLastFromRealm();
                                }
                            }
                        }

                    }
                });
            }
            PerfToSD.lap("1.15");
            // The NowCardListCreator lists are built from visits and persons that may have just
            // been deleted, so they are reset to force a rebuild.
            NowCardListCreator.resetOldVisits();
            NowCardListCreator.resetPinnedVisits();

            NowCardListCreator.resetScheduledVisits();
            NowCardListCreator.resetVisitsAboutNow();
            PerfToSD.lap("1.16");
        }
    }

    /**
     * Reads the binary ministry format in a fixed order: version, territories, persons, suburbs,
     * cities, then scriptures. Versions up to 24 carry an int key before each person and extra
     * dates and an int that are read and dropped. All writes share one transaction, opened here
     * unless the caller already holds one, and are rolled back on any error.
     */
    private void loadFromFileObjectStream(ObjectDataInputStream in) throws Exception {
        Realm realm = Realm.getDefaultInstance();
        // If the caller already has a transaction open, this method neither commits nor cancels,
        // so the caller decides the outcome.
        boolean bExternalTransaction = realm.isInTransaction();
        if( !bExternalTransaction )
            realm.beginTransaction();
        try {

            int iFileVersion = in.readInt();
            int iNrItems;

            // Files written by a newer app version are refused before anything is deleted.
            if( iFileVersion > getLatestFileVersion() )
                throw new FileVersionException("Newer file version");
            Map<Integer, Long> mapId = null;

            iNrItems = in.readInt();

            // Stored territories are wiped before the file's territories are copied in, so the
            // file replaces them rather than adding to them.
            RealmResults<Territory> realmTerritories = realm.where(Territory.class).findAll();
            realmTerritories.deleteAllFromRealm();
            for (int i = 0; i < iNrItems; i++) {
                Territory territory = new Territory();
                territory.loadFromFileObjectStream(realm, in, iFileVersion);
                territory = realm.copyToRealmOrUpdate(territory);
            }

            // Read Persons
            iNrItems = in.readInt();

            // Persons are wiped only when this manager is managed. An unmanaged instance leaves
            // the stored persons in place.
            if (isManaged())
                getPersons(realm).deleteAllFromRealm();
            for (int i = 0; i < iNrItems; i++) {
                int iKey = 0;
                // Legacy files give each person an int key that visits used as householder. Key 0
                // is stored as -1 because 0 means "no householder" to visits and getPerson.
                if (iFileVersion <= 24) {
                    iKey = in.readInt();
                    if (iKey == 0) {
                        iKey = -1;
                    }
                }
                Person person = new Person();
                person.loadFromFileObjectStream(realm, in, iFileVersion);
                person = realm.copyToRealmOrUpdate(person);
                // Records legacy key to new person id, for example 5 to 1234, so updateFile can
                // rewrite visit householders from 5 to 1234.
                if (iFileVersion <= 24) {
                    if (mapId == null)
                        mapId = new HashMap<>();
                    Long iValue = new Long(person.getId());
                    mapId.put(new Integer(iKey), iValue);
                }
            }

            // Read Suburbs
            iNrItems = in.readInt();
            // Names read here are appended to the existing suburb list; it is not cleared first.
            if (realmGet$suburbs() == null)
                realmSet$suburbs(new RealmList<>());
            for (int i = 0; i < iNrItems; i++) {
                getSuburbs().add(in.readString());
            }

            // Legacy files store a suburb date here. It is read only to move the stream forward.
            if (iFileVersion <= 24) {
                in.readDate();
            }

            // Read Cities
            iNrItems = in.readInt();
            if (realmGet$cities() == null)
                realmSet$cities(new RealmList<>());

            for (int i = 0; i < iNrItems; i++) {
                getCities().add(in.readString());
            }
            if( iFileVersion <= 24 ) {
                in.readDate();
            }

            // Read Scriptures
            iNrItems = in.readInt();
            if (realmGet$scriptures() == null)
                realmSet$scriptures(new RealmList<>());
            for (int i = 0; i < iNrItems; i++) {
                // Java evaluates arguments left to right, so the first string read is the verse
                // and the second is its content, matching the order saveToFileRaw writes.
                Scripture scripture = new Scripture(in.readString(), in.readString());
                realmGet$scriptures().add(scripture);
            }
            if( iFileVersion <= 24 ) {
                in.readDate();
            }
            // Legacy files end with one more int, which is consumed and dropped.
            if( iFileVersion <= 24 ) {
                in.readInt();
            }
            // Key remapping runs inside the same transaction, so a failure there also rolls back
            // the territories and persons already copied in.
            updateFile(realm, iFileVersion, mapId);
            if( !bExternalTransaction )
                realm.commitTransaction();
        } catch (Exception e) {
            LogToSD.write("MinistryManager.loadFromFileObjectStream 1", e.getMessage());
            if( !bExternalTransaction )
                realm.cancelTransaction();
            throw e;
        }
        finally
        {
            realm.close();
        }
    }

    /**
     * Writes the whole ministry as one JSON object in this order: FileVersion, Territories,
     * PersonMap, Suburbs, optional SuDate, Cities, optional CiDate, ScriptureCont, optional
     * ScDate. loadFromFileRaw reads these names back. Territories and persons come from the
     * default Realm, not from the unmanaged lists.
     */
    private void saveToFileRaw(JsonGenerator generator) throws Exception {
        Realm realm = Realm.getDefaultInstance();
        // Pruning runs first, so if a cleanup was forced, removed persons are not written. Without
        // a pending force this call does nothing.
        cleanUpPersons(realm);
        try {
            generator.writeStartObject();
            generator.writeNumberField("FileVersion", this.getLatestFileVersion());
            generator.writeObjectFieldStart("Territories");
            RealmResults<Territory> territories = getTerritories(realm);
            for (Territory territory : territories) {
                territory.saveToFileRaw(generator);
            }
            generator.writeEndObject();

            // Each person is written under the same repeated field name "Pe". The version-25+
            // branch of loadFromFileRaw relies on reading these one by one.
            generator.writeObjectFieldStart("PersonMap");
            RealmResults<Person> persons = getPersons(realm);
            for (Person person : persons) {
                generator.writeObjectFieldStart("Pe");
                person.saveToFileRaw(generator);
                generator.writeEndObject();
            }

            generator.writeEndObject();
            // A null suburb list still produces an empty array, so the reader always finds the
            // field.
            generator.writeArrayFieldStart("Suburbs");
            if (getSuburbs() != null) {
                for (String suburb : getSuburbs()) {
                    generator.writeString(suburb);
                }
            }
            generator.writeEndArray();
            // Dates are written as epoch milliseconds and only when set. A missing date on load
            // leaves the field null, which blocks list replacement in merge.
            if (realmGet$mSuburbDate() != null)
                generator.writeNumberField("SuDate", realmGet$mSuburbDate().getTime());
            generator.writeArrayFieldStart("Cities");
            if (realmGet$cities() != null) {
                for (String city : (RealmList<String>) realmGet$cities()) {
                    generator.writeString(city);
                }
            }
            generator.writeEndArray();
            if (realmGet$mCitiesDate() != null)
                generator.writeNumberField("CiDate", realmGet$mCitiesDate().getTime());
            // A flat array of alternating verse and content strings, for example ["a","x","b",""]
            // for two scriptures. A null is written as "" so the pairs stay aligned.
            generator.writeArrayFieldStart("ScriptureCont");
            if (realmGet$scriptures() != null) {
                for (Scripture scripture : (RealmList<Scripture>) realmGet$scriptures()) {
                    if (scripture.realmGet$verse() != null) {
                        generator.writeString(scripture.realmGet$verse());
                    } else
                        generator.writeString("");

                    if (scripture.realmGet$content() != null) {
                        generator.writeString(scripture.realmGet$content());
                    } else
                        generator.writeString("");
                }
            }
            generator.writeEndArray();
            if (realmGet$mScripturesDate() != null)
                generator.writeNumberField("ScDate", realmGet$mScripturesDate().getTime());

            generator.writeEndObject();
        }
        catch (Exception e) {
            LogToSD.write("MinistryManager.saveToFileRaw 1", e.getMessage());
            throw e;
        }
        finally
        {
            realm.close();
        }
    }

    /**
     * Parses the JSON written by saveToFileRaw and also older layouts. It clears the current
     * territories, persons, suburbs and scriptures first: in Realm when managed, in the plain
     * lists when not. The boolean asks the method to open and commit its own transaction when none
     * is open. When false, no transaction may be open at the end, or a RuntimeException is thrown.
     */
    public void loadFromFileRaw(JsonParser parser,boolean bExternalTransaction) throws Exception {
        Realm realm = Realm.getDefaultInstance();
        boolean bExternalTransactionLocal = realm.isInTransaction();
        // Opened only when the caller asked for one and none is active. That same condition
        // decides commit or cancel below.
        if( !bExternalTransactionLocal && bExternalTransaction )
            realm.beginTransaction();
        try {
            HelpFunctions.debugLoading("Start loading ministry");
            // A file without a FileVersion field is parsed as the latest version.
            int iFileVersion = getLatestFileVersion();
            // The old data is cleared before parsing begins, so a file that fails part way leaves
            // the lists partly filled. In the managed case the transaction rollback restores them.
            if (isManaged())
                realm.where(Territory.class).findAll().deleteAllFromRealm();
            else
                unmanagedTerritoryList.clear();
            if (isManaged())
                realm.where(Person.class).findAll().deleteAllFromRealm();
            else
                unmanagedPersonList = new ArrayList<>();
            if (realmGet$suburbs() == null)
                realmSet$suburbs(new RealmList<>());
            if (isManaged())
                realmGet$suburbs().deleteAllFromRealm();
            else
                realmGet$suburbs().clear();
            if (realmGet$scriptures() == null)
                realmSet$scriptures(new RealmList<>());
            if (isManaged())
                realmGet$scriptures().deleteAllFromRealm();
            else
                realmGet$scriptures().clear();

            // Start
            int iCount = 0;
            Map<Integer, Long> mapId = null;
            List<Integer> lstReturnVisits = null;
            // Moves past the outer START_OBJECT. Each loop pass then reads a field name and
            // advances to its value.
            parser.nextToken();
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String field = parser.getCurrentName();

                parser.nextToken();
                // Up to four fields with no name are logged and skipped. A fifth falls through
                // every name check and reaches the unrecognized-field exception.
                if (field == null && iCount < 4) {
                    iCount++;
                    LogToSD.write("MinistryManager loadFromFileRaw - field is null. Next value:", parser.getCurrentName());
                } else if ("FileVersion".equals(field)) {
                    // Files written by a newer version are refused here, after the clearing above.
                    // The transaction rollback undoes the clearing.
                    iFileVersion = parser.getIntValue();
                    if (iFileVersion > getLatestFileVersion())
                        throw new FileVersionException("Newer file version");
                } else if ("NextKey".equals(field)) {
                    // Legacy field whose value is read and discarded.
                    parser.getIntValue();
                } else if ("SuDate".equals(field)) {
                    realmSet$mSuburbDate(new Date(parser.getLongValue()));
                } else if ("CiDate".equals(field)) {
                    realmSet$mCitiesDate(new Date(parser.getLongValue()));
                } else if ("ScDate".equals(field)) {
                    // The Date set here is overwritten on the next line with the stored
                    // milliseconds.
                    if (realmGet$mScripturesDate() == null)
                        realmSet$mScripturesDate(new Date());
                    realmSet$mScripturesDate(new Date(parser.getLongValue()));
                } else if ("Territories".equals(field)) {
                    // Reads territories until the Territories object closes. Each is copied into
                    // Realm, or kept in the plain list when this instance is unmanaged.
                    while (parser.nextToken() != JsonToken.END_OBJECT) {
                        Territory territory = new Territory();
                        territory.loadFromFileRaw(parser, iFileVersion);
                        if (isManaged()) {
                            territory = realm.copyToRealmOrUpdate(territory);
                        } else {
                            unmanagedTerritoryList.add(territory);
                        }
                    }
                } else if ("ReturnVisits".equals(field)) {
                    // Ids are only collected here. Persons are marked as return visits after all
                    // fields are parsed, because the persons may appear later in the file.
                    if (lstReturnVisits == null)
                        lstReturnVisits = new ArrayList<>();
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        int iReturnVisitId = parser.getIntValue();
                        lstReturnVisits.add(Integer.valueOf(iReturnVisitId));
                    }
                } else if ("PersonMap".equals(field)) {
                    // Legacy files (version 24 and below) hold pairs of "K" key and "Pe" person.
                    // Each pair is saved and mapped, and the loop repeats until an object ends
                    // without a full pair. Newer files hold only "Pe" entries, each saved at once.
                    // For those, iPersonId stays null when the object ends, and the loop exits.
                    while (true) {
                        Integer iPersonId = null;
                        Person person = null;
                        while (parser.nextToken() != JsonToken.END_OBJECT) {
                            field = parser.getCurrentName();
                            parser.nextToken();
                            if ("K".equals(field)) {
                                iPersonId = parser.getIntValue();
                                // Key 0 becomes -1 for the same reason as in the binary loader: 0
                                // is reserved for "no householder".
                                if (iFileVersion <= 24 && iPersonId == 0)
                                    iPersonId = -1;
                            } else if ("Pe".equals(field)) {
                                // Advances once more before handing off to Person.loadFromFileRaw
                                // and once after it returns, to align the parser on each side of
                                // the person object.
                                parser.nextToken();
                                person = new Person();
                                person.loadFromFileRaw(parser, iFileVersion);
                                parser.nextToken();
                            } else {
                                // Any field other than "K" or "Pe" inside PersonMap aborts the
                                // load.
                                throw new IllegalStateException("Unrecognized field '" + field + "'!");
                            }
                            // Legacy entries wait until both key and person are known. Newer
                            // entries are stored immediately, and person is reset so the exit
                            // check below sees null.
                            if (iFileVersion <= 24) {
                                if (iPersonId != null && person != null)
                                    break;
                            } else {
                                if (isManaged()) {
                                    person = realm.copyToRealmOrUpdate(person);
                                } else {
                                    unmanagedPersonList.add(person);
                                }
                                person = null;
                            }
                        }
                        // Reached when the inner object ends. A missing key or person ends the
                        // PersonMap loop, which is the normal exit for version 25+ files.
                        if (iPersonId == null || person == null)
                            break;
                        if (mapId == null)
                            mapId = new HashMap<>();
                        if (isManaged()) {
                            person = realm.copyToRealmOrUpdate(person);
                        } else {
                            unmanagedPersonList.add(person);
                        }
                        Long iValue = new Long(person.getId());
                        mapId.put(new Integer(iPersonId), iValue);
                        person = null;
                        iPersonId = null;
                    }
                } else if ("Suburbs".equals(field)) {
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        String suburbStr = parser.getText();
                        getSuburbs().add(suburbStr.trim());
                    }
                } else if ("Cities".equals(field)) {
                    // The city list is replaced by a new empty RealmList before filling, whereas
                    // suburbs append to the list cleared at the start.
                    realmSet$cities(new RealmList<>());
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        String cityStr = parser.getText();
                        getCities().add(cityStr.trim());
                    }
                } else if ("Publications".equals(field)) {
                    // Publications are consumed and ignored.
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                    }
                } else if ("Scriptures".equals(field)) { // Verses without content
                    // Legacy format with verses only. Each becomes a scripture with empty content.
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        String value = parser.getText();
                        realmGet$scriptures().add(new Scripture(value, ""));
                    }
                } else if ("ScriptureCont".equals(field)) {
                    // Reads alternating verse and content tokens, the pair layout that
                    // saveToFileRaw writes.
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        String verse = parser.getText();
                        parser.nextToken();
                        String content = parser.getText();
                        realmGet$scriptures().add(new Scripture(verse, content));
                    }
                } else if ("Gender".equals(field)) {
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        parser.getText();
                    }
                } else {
                    throw new IllegalStateException("Unrecognized field '" + field + "'!");
                }
            }

            // Applies the collected return-visit ids, which are now resolvable because all persons
            // have been stored. Unknown ids are skipped.
            if (lstReturnVisits != null) {
                for (Integer iReturnVisitId : lstReturnVisits) {
                    Person person = getPerson(realm, iReturnVisitId.intValue());
                    if (person != null)
                        person.setReturnVisit(true);
                }
            }
            // Legacy key remapping runs before commit, so it is part of the same transaction.
            updateFile(realm, iFileVersion, mapId);
            // Checks that the transaction state matches what the caller asked for: open when the
            // flag is true, closed when it is false. A mismatch throws before commit.
            if( realm.isInTransaction() != bExternalTransaction )
                throw new RuntimeException();
            if( !bExternalTransactionLocal && bExternalTransaction )
                realm.commitTransaction();
            HelpFunctions.debugLoading("End loading ministry");
        } catch (FileVersionException e) {
            if( !bExternalTransactionLocal && bExternalTransaction )
                realm.cancelTransaction();
            throw e;
        } catch (Exception e) {
            LogToSD.write("MinistryManager.loadFromFileRaw 1", e.getMessage());
            if( !bExternalTransactionLocal && bExternalTransaction )
                realm.cancelTransaction();
            throw e;
        }
        finally
        {
            realm.close();
        }
    }

    /**
     * Updates stored data from older file versions after a load. Below version 14, a visit that is
     * not interested also marks its householder person as not interested. Up to version 24, visit
     * householder values are rewritten from legacy person keys to new person ids using mapId.
     */
    private void updateFile(Realm realm, int iFileVersion, Map<Integer, Long> mapId) {
        Iterator<Territory> i;
        // Files before version 14: a visit marked as not interested also marks its person
        if (iFileVersion < 14) {
            i = getTerritories(realm).iterator();
            while (i.hasNext()) {
                Territory ter = i.next();
                for (Street str : ter.getStreets()) {
                    for (Address adr : str.getAddresses()) {
                        for (Visit vit : adr.getVisits()) {
                            if (vit.getHouseHolder() != 0L && !vit.isInterested()) {
                                Person pe = getPerson(realm, vit.getHouseHolder());
                                if (pe != null)
                                    pe.setInterested(false);
                            }
                        }
                    }
                }
            }
        }
        // For each visit with a householder, a known legacy key is replaced by its new id, for
        // example 5 to 1234. A value that is not a key and not already a new id is reset to 0,
        // meaning no householder.
        if (iFileVersion <= 24) {
            i = getTerritories(realm).iterator();
            while (i.hasNext()) {
                Territory ter = i.next();
                for (Street str : ter.getStreets()) {
                    for (Address adr : str.getAddresses()) {
                        for (Visit vit : adr.getVisits()) {
                            if (vit.getHouseHolder() != 0L) {
                                if (mapId.containsKey(new Integer((int) vit.getHouseHolder())))
                                    vit.setHouseHolder(mapId.get(new Integer((int) vit.getHouseHolder())).longValue());
                                else {
                                    // A householder that already equals one of the new ids is left
                                    // unchanged.
                                    if (!mapId.containsValue(new Long(vit.getHouseHolder()))) {
                                        boolean bFoundKey = false;
                                        for (Map.Entry<Integer, Long> entry : mapId.entrySet())
                                            if (entry.getKey().intValue() == vit.getHouseHolder()) {
                                                vit.setHouseHolder(entry.getValue().longValue());
                                                bFoundKey = true;
                                            }
                                        if (!bFoundKey)
                                            vit.setHouseHolder(0L);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the live list, so callers that change it must do so inside a write.
     */
    public List<String> getSuburbs() {
        return realmGet$suburbs();
    }

    /**
     * Records the removed name with DeletionManager under code 8, the code addSuburbIfNew clears
     * again on re-add. It then deletes by index and stamps the suburb date. The index must be in
     * range, since get is called before any check.
     */
    public void removeSuburb(Context context, final int iIndex) {
        DeletionManager.getInstance(context).deleteString(getSuburbs().get(iIndex), 8);
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                realmGet$suburbs().deleteFromRealm(iIndex);
                realmSet$mSuburbDate(new Date());
            }
        }, isManaged());
    }

    /**
     * Removes the first exact, case-sensitive match without telling DeletionManager, but still
     * stamps the date when something is removed.
     */
    public void removeSuburbNoSync(final String sub) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                for (int i = 0; i < realmGet$suburbs().size(); i++) {
                    if( ((String) realmGet$suburbs().get(i)).equals(sub))
                    {
                        realmGet$suburbs().deleteFromRealm(i);
                        realmSet$mSuburbDate(new Date());
                        break;
                    }
                }
            }
        }, isManaged());
    }

    /**
     * Sorts in place with NameCompare inside a write, skipping a null list.
     */
    private void sortSuburbs() {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (getSuburbs() != null)
                    Collections.sort(getSuburbs(), new NameCompare());
            }
        }, isManaged());
    }

    /**
     * Adds a trimmed suburb unless a case-insensitive match exists. Null or blank input is
     * ignored. A new suburb cancels any pending deletion under code 8, is appended, stamps the
     * date, and the list is re-sorted.
     */
    public void addSuburbIfNew(Context context, String newSuburb) {
        final String suburbs = newSuburb;
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (suburbs == null || suburbs.trim().length() <= 0) {
                    return;
                }
                String suburbsTrim = suburbs.trim();
                boolean bSuburbExist = false;
                for (String sub : getSuburbs()) {
                    // Comparison ignores case, so "Oak" is treated as already present when "oak"
                    // is stored.
                    if (sub.compareToIgnoreCase(suburbsTrim) == 0) {
                        bSuburbExist = true;
                        break;
                    }
                }
                if( !bSuburbExist )
                {
                    // Drop any pending deletion of this suburb
                    DeletionManager.getInstance(context).removeFromList(suburbsTrim, 8).save(context);
                    getSuburbs().add(suburbsTrim);
                    realmSet$mSuburbDate(new Date());
                    Collections.sort(getSuburbs(), new NameCompare());
                }
            }
        }, isManaged());
    }

    /**
     * Creates the city list on first use, so callers never get null.
     */
    public List<String> getCities() {
        if( realmGet$cities() == null )
            realmSet$cities(new RealmList<>());
        return realmGet$cities();
    }

    /**
     * Out-of-range indexes are ignored. A valid removal is recorded with DeletionManager under
     * code 6, the code addCityIfNew clears, and stamps the city date.
     */
    public void removeCities(final Context context, final int iIndex) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if( realmGet$cities() != null && realmGet$cities().size() > iIndex ) {
                    DeletionManager.getInstance(context).deleteString((String) realmGet$cities().get(iIndex), 6);
                    realmGet$cities().deleteFromRealm(iIndex);
                    realmSet$mCitiesDate(new Date());
                }
            }
        }, isManaged());
    }

    /**
     * Removes the first exact match without informing DeletionManager and stamps the date only
     * when something is removed.
     */
    public void removeCitiesNoSync(final String city) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                for (int i = 0; i < realmGet$cities().size(); i++) {
                    if( ((String) realmGet$cities().get(i)).equals(city))
                    {
                        realmGet$cities().deleteFromRealm(i);
                        realmSet$mCitiesDate(new Date());
                        break;
                    }
                }
            }
        }, isManaged());
    }

    /**
     * Replaces all cities with the given ones and sorts them. mCitiesDate is left unchanged.
     */
    public void setCities(final ArrayList<String> newCities) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                realmGet$cities().deleteAllFromRealm();
                realmGet$cities().clear();
                for (String city : newCities) {
                    realmGet$cities().add(city);
                }
                Collections.sort(realmGet$cities(), new NameCompare());
            }
        }, isManaged());
    }

    /**
     * Sorts the city list in place when it exists.
     */
    private void sortCities() {
        if (realmGet$cities() != null) {
            RealmHelper.write(new RealmHelper.Writer() {
                @Override
                public void write() {
                    Collections.sort(realmGet$cities(), new NameCompare());
                }
            }, isManaged());
        }
    }

    /**
     * Plain String.compareTo, so it is case-sensitive and all uppercase initials sort before
     * lowercase ones, for example "Zed" before "apple".
     */
    private class NameCompare implements Comparator<String> {
        @Override
        public int compare(String lhs, String rhs) {
            return lhs.compareTo(rhs);
        }
    }

    /**
     * Same rules as addSuburbIfNew, with code 6. The duplicate check runs outside the write, and
     * only the insert, date stamp and sort run inside it.
     */
    public void addCityIfNew(Context context, String newCity) {
        if( newCity == null || newCity.trim().length() <= 0 )
            return;
        final String cityTrim = newCity.trim();

        if (realmGet$cities() == null)
            realmSet$cities(new RealmList<>());

        boolean bFoundCity = false;
        for (String city : getCities()) {
            if (city.compareToIgnoreCase(cityTrim) == 0) {
                bFoundCity = true;
                break;
            }
        }
        if (!bFoundCity) {
            // Drop any pending deletion of this city
            DeletionManager.getInstance(context).removeFromList(cityTrim, 6).save(context);
            RealmHelper.write(new RealmHelper.Writer() {
                @Override
                public void write() {
                    getCities().add(cityTrim);
                    realmSet$mCitiesDate(new Date());
                    Collections.sort(getCities(), new NameCompare());
                }
            }, isManaged());
        }
    }

    /**
     * Created on the first getInstance call. It guards lookup and creation of the single ministry
     * row along with the method's synchronized lock.
     */
    private static Lock instanceLock = null;
    /**
     * Returns the managed ministry row from the given Realm and creates it with primary key 1 if
     * it is absent. The new row is created inside the caller's transaction when one is open,
     * otherwise in a short one of its own.
     */
    public static synchronized MinistryManager getInstance(Realm realm) {
        if( instanceLock == null )
            instanceLock = new ReentrantLock();
        MinistryManager minInstance = null;
        try {
            instanceLock.lock();
            minInstance = realm.where(MinistryManager.class).findFirst();
            // A Realm instance may not yet show a row committed by another thread. Refreshing
            // first avoids creating a second row with the same key, but refresh is only allowed
            // outside a transaction.
            if( minInstance == null && !realm.isInTransaction() )
            {
                realm.refresh();
                minInstance = realm.where(MinistryManager.class).findFirst();
            }
            if (minInstance == null) {
                boolean bInternalRealmTransaction = realm.isInTransaction();
                if (!bInternalRealmTransaction)
                    realm.beginTransaction();
                // Creation uses primary key 1, the same id the constructor sets.
                minInstance = realm.createObject(MinistryManager.class, 1);
                if (!bInternalRealmTransaction)
                    realm.commitTransaction();
            }
        }
        finally{
            instanceLock.unlock();
        }
        return minInstance;
    }

    /**
     * Has no body. mbFileLoaded is changed only by the constructor and the load methods.
     */
    public void setFileLoaded() {
    }

    public boolean isFileLoaded() {
        return mbFileLoaded;
    }

    /**
     * A plain, unmanaged instance. Its territories and persons go to the in-memory lists, as used
     * by importDataTemporary and merge.
     */
    public static MinistryManager getTemporaryInstance() {
        return new MinistryManager();
    }

    /**
     * Read-only view over the live scripture list. Changes go through the add, move and remove
     * methods.
     */
    public List<Scripture> getScriptures() {
        return Collections.unmodifiableList(realmGet$scriptures());
    }

    /**
     * Inserts a scripture at iIndex (0 means top) or, if the verse already exists, replaces its
     * content. Blank or null verses are ignored. Either way the scripture date is stamped, and the
     * list is sorted when bSort is set.
     */
    public void addScriptureIfNew(final Context context, final String newScripture, final String content, final int iIndex, final boolean bSort) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if( newScripture == null || newScripture.trim().length() <= 0 )
                    return;
                Scripture scriptureFound = null;
                for (Scripture s : (RealmList<Scripture>) realmGet$scriptures()) {
                    // Verse matching is exact and case-sensitive, unlike the suburb and city
                    // checks.
                    if (s.realmGet$verse().equals(newScripture)) {
                        scriptureFound = s;
                        break;
                    }
                }
                if (scriptureFound == null) {
                    // Drop any pending deletion of this scripture
                    DeletionManager.getInstance(context).removeFromList(newScripture, 7).save(context);
                    // A new verse clears any pending deletion under code 7 before it is inserted,
                    // so a delete followed by a re-add does not later remove it.
                    realmGet$scriptures().add(iIndex, new Scripture(newScripture, content)); // Index=0 add to top
                } else {
                    scriptureFound.realmSet$content(content);
                }
                realmSet$mScripturesDate(new Date());
                if (bSort)
                    sortScriptures();
            }
        }, isManaged());
    }

    /**
     * Sorts with AlphanumScriptureComparator. It is called from inside addScriptureIfNew's write,
     * so RealmHelper.write is entered again from within a write.
     */
    private void sortScriptures() {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Collections.sort(realmGet$scriptures(), new AlphanumScriptureComparator());
            }
        });
    }

    /**
     * Records the verse with DeletionManager under code 7 before deleting by index, since the
     * object cannot be read after deleteFromRealm. It then stamps the date.
     */
    public void removeScripture(final Context context, final int iIndex) {
        Scripture scripture = getScriptures().get(iIndex);
        DeletionManager.getInstance(context).deleteString(scripture.realmGet$verse(), 7);
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                realmGet$scriptures().deleteFromRealm(iIndex);
                realmSet$mScripturesDate(new Date());
            }
        }, isManaged());
    }

    /**
     * Moves one scripture from one position to another and stamps the date, so a reorder also
     * counts as a newer edit in merge.
     */
    public void moveScripture(final int from, final int to) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                realmGet$scriptures().move(from, to);
                realmSet$mScripturesDate(new Date());
            }
        }, isManaged());
    }

    /**
     * Removes the first scripture with an exactly matching verse, without telling DeletionManager,
     * and stamps the date only on a match.
     */
    public void removeScripture(final String scr) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                for (int i = 0; i < realmGet$scriptures().size(); i++) {
                    if( ((Scripture) realmGet$scriptures().get(i)).realmGet$verse().equals(scr))
                    {
                        realmGet$scriptures().deleteFromRealm(i);
                        realmSet$mScripturesDate(new Date());
                        break;
                    }
                }
            }
        }, isManaged());
    }

    /**
     * All territories in the given Realm, whether or not this instance is managed.
     */
    public RealmResults<Territory> getTerritories(Realm realm) {
        return realm.where(Territory.class).findAll();
    }

    /**
     * Queries the Realm this object belongs to, so it depends on the instance being managed.
     */
    public Territory getTerritory(long id) {
        return getRealm().where(Territory.class).equalTo("id", id).findFirst();
    }

    public List<Territory> getUnmanagedTerritoryList() {
        return unmanagedTerritoryList;
    }

    /**
     * Id 0 means "no person" and returns null without a query. Other ids return the match or null.
     */
    public Person getPerson(Realm realm, long iId) {

        if (iId == 0) {
            return null;
        }
        else
            return realm.where(Person.class).equalTo("id", iId).findFirst();
    }

    public RealmResults<Person> getPersons(Realm realm) {
        return realm.where(Person.class).findAll();
    }

    public List<Person> getUnmanagedPersonList() {
        return unmanagedPersonList;
    }

    /**
     * Deletes the person, then runs the cleanup (which acts only if forced), records the deletion,
     * and resets the NowCardListCreator caches so no card still shows the person. Id 0 does
     * nothing.
     */
    public void removePerson(final Context context, final Realm realm, final long iId) {
        if (iId == 0) {
            return;
        }
        else {
            RealmHelper.write(new RealmHelper.Writer() {
                @Override
                public void write() {
                    realm.where(Person.class).equalTo("id", iId).findAll().deleteAllFromRealm();
                }
            }, isManaged());
            cleanUpPersons(realm);
            DeletionManager.getInstance(context).deletePersonItem(iId);
            NowCardListCreator.resetMinistryStatistics();
            NowCardListCreator.resetOldVisits();
            NowCardListCreator.resetPinnedVisits();
            NowCardListCreator.resetScheduledVisits();
            NowCardListCreator.resetVisitsAboutNow();
        }
    }

    /**
     * Deletes the person only. There is no cleanup, no deletion record and no cache reset.
     */
    public void removePersonNoSync(final Realm realm, final long iId) {
        if (iId == 0) {
            return;
        } else {
            RealmHelper.write(new RealmHelper.Writer() {
                @Override
                public void write() {
                    realm.where(Person.class).equalTo("id", iId).findAll().deleteAllFromRealm();
                }
            }, isManaged());
        }
    }

    /**
     * Insert or overwrite by primary key, so adding a territory with an existing id replaces it.
     */
    public void addTerritory(final Realm realm, final Territory territory) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                realm.copyToRealmOrUpdate(territory);
            }
        }, isManaged());
    }

    public void updateTerritory(final Realm realm, final Territory territory) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                realm.copyToRealmOrUpdate(territory);
            }
        }, isManaged());
    }

    /**
     * Deletes a territory, records it with DeletionManager and runs the cleanup, all inside one
     * write. A managed manager refuses an unmanaged territory, because deleteFromRealm needs a
     * managed object.
     */
    public void removeTerritory(final Realm realm, final Territory territory, final Context context) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if( isManaged() && !territory.isManaged())
                    throw new RuntimeException();
                // Territory.delete and the DeletionManager record run before deleteFromRealm,
                // since the object cannot be read after that call.
                territory.delete();
                DeletionManager.getInstance(context).deleteItem(territory);
                territory.deleteFromRealm();
                cleanUpPersons(realm);
            }
        }, isManaged());
    }

    /**
     * Same as removeTerritory without recording the deletion.
     */
    public void removeTerritoryNoSync(final Realm realm, final Territory territory) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if( isManaged() && !territory.isManaged())
                    throw new RuntimeException();
                territory.delete();
                territory.deleteFromRealm();
                cleanUpPersons(realm);
            }
        }, isManaged());
    }

    /**
     * Stores the person in Realm when this manager is managed, otherwise in the plain list, in
     * which case realm may be null. The returned id is read from the passed object, not from the
     * stored copy.
     */
    public long addPerson(final Realm realm, final Person person) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if( isManaged() )
                    realm.copyToRealmOrUpdate(person);
                else
                {
                    if( unmanagedPersonList == null )
                        unmanagedPersonList = new ArrayList<>();
                    unmanagedPersonList.add(person);
                }
            }
        }, isManaged());
        return person.getId();
    }

    /**
     * Uses a separate default Realm instance for the upsert and closes it afterwards, instead of
     * taking one from the caller.
     */
    public void updatePerson(final Person person) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Realm realm = Realm.getDefaultInstance();
                try {
                    realm.copyToRealmOrUpdate(person);
                } finally {
                    realm.close();
                }
            }
        }, isManaged());
    }

    /**
     * Marks the person with the given key as a return visit. A missing person, or key 0, is
     * ignored.
     */
    public void addReturnVisit(final Realm realm, final long iKey) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person person;
                person = getPerson(realm, iKey);
                if (person != null)
                    person.setReturnVisit(true);
            }
        }, isManaged());
    }

    /**
     * Writes one territory together with every person that its visits name as householder. Returns
     * false for a null territory or any write error and never throws.
     */
    public boolean exportData(JsonGenerator generator, Territory selectedTerritory) {
        if (selectedTerritory == null)
            return false;
        Realm realm = Realm.getDefaultInstance();
        boolean bFailed = false;
        cleanUpPersons(realm);
        try {
            // Collects persons through the territory's streets, addresses and visits. Visits
            // without a householder, or with an id no longer in Realm, add nothing.
            ArrayList<Person> lstPersons = new ArrayList<>();

            // Get persons
            for (Street street : selectedTerritory.getStreets()) {
                for (Address address : street.getAddresses()) {
                    for (Visit visit : address.getVisits()) {
                        if (visit.getHouseHolder() != 0L) {
                            Person person = getPerson(realm, visit.getHouseHolder());
                            if (person != null)
                                lstPersons.add(person);
                        }
                    }
                }
            }

            // Layout: FileVersion, then PersonList with each person's fields written directly
            // inside it, then Territory. importDataTemporary reads these names.
            generator.writeStartObject();
            generator.writeNumberField("FileVersion", this.getLatestFileVersion());

            // Export all persons
            generator.writeObjectFieldStart("PersonList");
            for (Person person : lstPersons) {
                person.saveToFileRaw(generator);
            }
            generator.writeEndObject();

            // Export territory
            generator.writeObjectFieldStart("Territory");
            selectedTerritory.saveToFileRaw(generator);
            generator.writeEndObject();

            generator.writeEndObject();
        } catch (Exception e) {
            bFailed = true;
            LogToSD.write("ExportData", e.getMessage());
        }
        finally {
            realm.close();
        }

        return !bFailed;
    }

    /**
     * Writes a single person as FileVersion plus a Person object. importDataTemporary turns this
     * into its target person.
     */
    public boolean exportData(JsonGenerator generator, Person selectedPerson) {
        if (selectedPerson == null)
            return false;
        Realm realm = Realm.getDefaultInstance();
        boolean bFailed = false;
        cleanUpPersons(realm);
        try {
            generator.writeStartObject();
            generator.writeNumberField("FileVersion", this.getLatestFileVersion());

            // Export person
            generator.writeObjectFieldStart("Person");
            selectedPerson.saveToFileRaw(generator);
            generator.writeEndObject();

            generator.writeEndObject();
        } catch (Exception e) {
            bFailed = true;
            LogToSD.write("ExportData", e.getMessage());
        }
        finally {
            realm.close();
        }

        return !bFailed;
    }

    /**
     * Parses the incoming JSON into a fresh unmanaged instance, without a transaction, and merges
     * it into this one. Parse errors propagate to the caller.
     */
    public boolean syncData(final Realm realm, final Context context, JsonParser parser) throws Exception
    {
        boolean bSuccess = false;
        HelpFunctions.syncLog("Data 1");
        MinistryManager minSync = new MinistryManager();
        minSync.loadFromFileRaw( parser,false );
        HelpFunctions.syncLog("Data 2");
        bSuccess = merge(realm, context, minSync);
        return bSuccess;
    }

    /**
     * Reads a file made by exportData into this instance. A single person is merged into the plain
     * person list or added to it, and its suburb and city are added. A territory export fills the
     * plain territory list. Returns a short label for the import, or null when nothing usable was
     * found. Unknown fields are ignored.
     */
    public String importDataTemporary(Context context, JsonParser parser) throws Exception
    {
        String strImported = null;
        // Defaults to the latest version when the file has no FileVersion field.
        int iFileVersion = getLatestFileVersion();
        Person target = null;
        parser.nextToken();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String field = parser.getCurrentName();
            parser.nextToken();
            if ("FileVersion".equals(field)) {
                iFileVersion = parser.getIntValue();
                if( iFileVersion > getLatestFileVersion() )
                    throw new FileVersionException("Newer file");
            } else if ("Territory".equals(field)) {
                Territory territory = new Territory();
                parser.nextToken();
                territory.loadFromFileRaw(parser, iFileVersion);
                if (unmanagedTerritoryList == null)
                    unmanagedTerritoryList = new ArrayList<>();
                unmanagedTerritoryList.clear();
                unmanagedTerritoryList.add(territory);
            } else if ("Person".equals(field)) {
                target = new Person();
                parser.nextToken();
                target.loadFromFileRaw(parser, iFileVersion);
            } else if ("PersonList".equals(field)) {
                // Replaces the plain person list with the exported persons. Each person object is
                // read directly until PersonList closes.
                unmanagedPersonList = new ArrayList<>();
                while (parser.nextToken() != JsonToken.END_OBJECT) {
                    Person pe = new Person();
                    pe.loadFromFileRaw(parser, iFileVersion);
                    unmanagedPersonList.add(pe);
                }
            }
        }
        // A single-person import takes priority over any territory in the same file when choosing
        // the result.
        if( target != null)
        {
            // Check if exist
            boolean bExistInList = false;
            for (Person person : unmanagedPersonList) {
                // Person.merge decides whether the persons match. The first match absorbs the
                // target and stops the search.
                if (person.merge(target,false)) {
                    bExistInList = true;
                    break;
                }
            }
            if (!bExistInList) {
                addPerson(null, target);
                // A new person with no bible-study, magazine-route or return-visit flag is marked
                // as a return visit so it has at least one category.
                if( !target.isBibleStudy() && !target.isMagazineRoute() && !target.isReturnVisit() )
                    target.setReturnVisit(true);
            }
            addSuburbIfNew(context, target.getSuburb());
            addCityIfNew(context, target.getCity());
            // The label is the person's name, or the address when the name is empty.
            strImported = target.getName();
            if( strImported.length() == 0 )
                strImported = target.getAddress();
        }
        else if( unmanagedTerritoryList != null && unmanagedPersonList != null)
        {
            // Joins street names with ", " until the text passes 35 characters, then cuts it. For
            // example, "Long Street Name One" and "Another Street Name" join to 41 characters, so
            // the label is the first 35 characters plus "...".
            StringBuilder strBuilder = new StringBuilder();
            for (Territory territory : unmanagedTerritoryList) {
                for( Street street : territory.getStreets() ) {
                    if( strBuilder.length() > 0 )
                        strBuilder.append(", ");
                    strBuilder.append(street.getName());
                    if( strBuilder.length() > 35)
                        break;
                }
            }
            strImported = strBuilder.length() > 35 ? strBuilder.substring(0, 35) + "..." : strBuilder.toString();
        }
        // Sorting runs even when nothing was imported.
        sortCities();
        sortSuburbs();
        HelpFunctions.syncLog("Data 3");
        return strImported;
    }

    /**
     * Folds a parsed unmanaged instance into this one within a single write. Each string list is
     * replaced wholesale when the incoming date is later. Incoming persons are matched through
     * Person.merge or added. Incoming territories are matched through Territory.merge or added.
     * The method returns true whenever the write completes and has no failure branch of its own.
     */
    private boolean merge(final Realm realm, final Context context, final MinistryManager rhsOffline) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                // Replacement needs both dates and a local date strictly earlier than the remote
                // one. The local date is then set to now, not to the remote date.
                if( realmGet$mSuburbDate() != null && rhsOffline.realmGet$mSuburbDate() != null && realmGet$mSuburbDate().before(rhsOffline.realmGet$mSuburbDate()) )
                {
                    if( realmGet$suburbs() == null )
                        realmSet$suburbs(new RealmList<>());
                    realmGet$suburbs().deleteAllFromRealm();
                    realmGet$suburbs().addAll(rhsOffline.realmGet$suburbs());
                    realmSet$mSuburbDate(new Date());
                }
                if( realmGet$mCitiesDate() != null && rhsOffline.realmGet$mCitiesDate() != null && realmGet$mCitiesDate().before(rhsOffline.realmGet$mCitiesDate()) )
                {
                    if( realmGet$cities() == null )
                        realmSet$cities(new RealmList<>());
                    realmGet$cities().deleteAllFromRealm();
                    realmGet$cities().addAll(rhsOffline.realmGet$cities());
                    realmSet$mCitiesDate(new Date());
                }
                if( realmGet$mScripturesDate() != null && rhsOffline.realmGet$mScripturesDate() != null && realmGet$mScripturesDate().before(rhsOffline.realmGet$mScripturesDate()) )
                {
                    realmGet$scriptures().deleteAllFromRealm();
                    realmGet$scriptures().addAll(rhsOffline.realmGet$scriptures());
                    realmSet$mScripturesDate(new Date());
                }
                // Merge persons
                RealmResults<Person> persons = getPersons(realm);
                // Each incoming person is offered to every local person until one merges it.
                // Otherwise it is added. Its suburb and city are added to the lists either way.
                for (Person person : rhsOffline.unmanagedPersonList) {
                    boolean bPersonExist = false;
                    Iterator<Person> personsIt = persons.iterator();
                    while (personsIt.hasNext()) {
                        Person mainPerson = personsIt.next();
                        if (mainPerson.merge(person, false)) {
                            bPersonExist = true;
                            break;
                        }
                    }
                    if (!bPersonExist) {
                        addPerson(realm, person);
                    }
                    addSuburbIfNew(context, person.getSuburb());
                    addCityIfNew(context, person.getCity());
                }

                RealmResults<Territory> territories = getTerritories(realm);
                // Each incoming territory's region is also added as a suburb before the territory
                // is merged or added.
                for (Territory territory : rhsOffline.unmanagedTerritoryList) {
                    // Add the territory's region back as a suburb
                    addSuburbIfNew(context, territory.getRegion());

                    boolean bExistInList = false;
                    Iterator<Territory> itTer = territories.iterator();
                    while (itTer.hasNext()) {
                        Territory ter = itTer.next();
                        if (ter.merge(context, territory)) {
                            bExistInList = true;
                            break;
                        }
                    }
                    if (!bExistInList) {
                        addTerritory(realm, territory);
                    }
                }
            }
        });
        return true;
    }

    /**
     * Imports persons and territories, for example those kept by an undo instance.
     * iTerritoryMergeId set to -1 lets each incoming territory merge with any stored one. Another
     * id limits merging to that territory, and an incoming territory that does not merge is
     * imported into it through importMerge. Returns false and logs if anything throws.
     */
    private boolean merge(final Context context, final List<Territory> lstTerritories, final List<Person> lstPersons,
                          final long iTerritoryMergeId, final boolean bFixHouseholder) {
        final Realm realm = Realm.getDefaultInstance();
        try {
            RealmHelper.write(new RealmHelper.Writer() {
                @Override
                public void write() {
                    RealmResults<Person> realmPersonsTarget = realm.where(Person.class).findAll();
                    for (Person source : lstPersons) {
                        boolean bFound = false;
                        for( Person targetPerson : realmPersonsTarget)
                        {
                            if (targetPerson.merge(source, true))
                            {
                                bFound = true;
                                break;
                            }
                        }
                        // New persons lose their return-visit, bible-study and magazine-route
                        // flags, are stored, and any pending deletion of them is cancelled.
                        if (!bFound) {
                            source.setReturnVisit(false);
                            source.setBibleStudy(false);
                            source.setMagazineRoute(false);
                            addPerson(realm, source);
                            DeletionManager.getInstance(context).removeFromList(source);
                        }

                        addSuburbIfNew(context, source.getSuburb());
                        addCityIfNew(context, source.getCity());
                    }

                    Territory mergeTerritory = null;
                    RealmResults<Territory> territories = getTerritories(realm);
                    for( final Territory sourceTerritory : lstTerritories ) {
                        addSuburbIfNew(context, sourceTerritory.getRegion());

                        boolean bSelectTerritoryFound = false;
                        Iterator<Territory> itTer = territories.iterator();
                        while( itTer.hasNext() ) {
                            Territory targetTerritory = itTer.next();
                            // Remembers the chosen target while scanning. The variable is declared
                            // outside the loop over incoming territories, so once set it remains
                            // set for the later ones.
                            if( targetTerritory.getId() == iTerritoryMergeId && iTerritoryMergeId != -1)
                                mergeTerritory = targetTerritory;
                            if (iTerritoryMergeId == -1 || targetTerritory.getId() == iTerritoryMergeId)
                                if (targetTerritory.merge(context, sourceTerritory)) {
                                    bSelectTerritoryFound = true;
                                    break;
                                }
                        }
                        if (!bSelectTerritoryFound) {

                            // With bFixHouseholder set, this is true when any visit in the
                            // incoming territory names a householder. The value is passed to
                            // importMerge.
                            boolean bContainHouseholder = false;
                            for (Street street : sourceTerritory.getStreets()) {
                                for (Address address : street.getAddresses()) {
                                    for (Visit visit : address.getVisits())
                                        if (visit.getHouseHolder() != 0 && bFixHouseholder)
                                            bContainHouseholder = true;
                                }
                            }

                            // No chosen target means the incoming territory is stored as a new
                            // one. Either way, its pending deletion is cancelled.
                            if (mergeTerritory == null) {
                                addTerritory(realm, sourceTerritory);
                            } else {
                                mergeTerritory.importMerge(context, realm, sourceTerritory, bContainHouseholder);
                            }
                            DeletionManager.getInstance(context).removeFromList(sourceTerritory);
                        }
                    }
                }
            }, isManaged());
        }catch (Exception e) {
            LogToSD.write("merge", "Exception cought: " + e.getMessage() + (e.getCause() != null ? e.getCause().toString() : ""));
            String strError = HelpFunctions.getStackTrace(e);
            LogToSD.write("Stacktrace", strError);
            return false;
        }
        finally {
            realm.close();
        }
        return true;
    }

    /**
     * Merges loose persons into the stored ones, adding those that match none and cancelling their
     * pending deletions. Unlike the undo merge, it keeps their flags. Returns false if anything
     * throws.
     */
    public boolean merge(final Context context, final Collection<Person> persons)
    {
        final Realm realm = Realm.getDefaultInstance();
        try {
            RealmHelper.write(new RealmHelper.Writer() {
                @Override
                public void write() {
                    RealmResults<Person> realmPersons = realm.where(Person.class).findAll();
                    for (Person person: persons) {
                        boolean bPersonExist = false;
                        for( Person mainPerson : realmPersons)
                        {
                            if (mainPerson.merge(person, false))
                            {
                                bPersonExist = true;
                                break;
                            }
                        }
                        if (!bPersonExist) {
                            addPerson(realm, person);
                            DeletionManager.getInstance(context).removeFromList(person);
                        }

                        addSuburbIfNew(context, person.getSuburb());
                        addCityIfNew(context, person.getCity());
                    }
                }
            });
        }catch (Exception e) {
            LogToSD.write("merge", "Exception cought: " + e.getMessage() + (e.getCause() != null ? e.getCause().toString() : ""));
            String strError = HelpFunctions.getStackTrace(e);
            LogToSD.write("Stacktrace", strError);
            return false;
        }
        finally {
            realm.close();
        }
        return true;
    }

    /**
     * Undo path that merges the other instance's plain lists, with householder checking turned on.
     */
    public boolean merge(final Context context, final MinistryManager minUndo, long iTerritoryMergeId) {
        return merge(context, minUndo.unmanagedTerritoryList, minUndo.unmanagedPersonList, iTerritoryMergeId, true);
    }

    /**
     * Returns the person's id. A null argument throws immediately.
     */
    public long getPersonKey(Person comparePerson) {
        if (comparePerson == null)
            throw new NullPointerException("Try to find a person that is null!");
        return comparePerson.getId();
    }

    /**
     * Current file version written by every saver. Loaders refuse anything higher, and values of
     * 24 or below select the legacy person-key handling and extra fields.
     */
    public static int getLatestFileVersion() {
        return 27;
    }


    /**
     * On an unmanaged instance these accessors read and write the plain fields. When Realm uses
     * its proxy subclass, those overrides store the values in the database instead.
     */
    @Override
    public RealmList realmGet$cities() {
        return cities;
    }

    @Override
    public long realmGet$id() {
        return id;
    }

    @Override
    public Date realmGet$mCitiesDate() {
        return mCitiesDate;
    }

    @Override
    public Date realmGet$mScripturesDate() {
        return mScripturesDate;
    }

    @Override
    public Date realmGet$mSuburbDate() {
        return mSuburbDate;
    }

    @Override
    public RealmList realmGet$scriptures() {
        return scriptures;
    }

    @Override
    public RealmList realmGet$suburbs() {
        return suburbs;
    }

    @Override
    public void realmSet$cities(RealmList value) {
        cities = value;
    }

    @Override
    public void realmSet$id(long value) {
        id = value;

    }

    @Override
    public void realmSet$mCitiesDate(Date value) {
        mCitiesDate = value;
    }

    @Override
    public void realmSet$mScripturesDate(Date value) {
        mScripturesDate = value;
    }

    @Override
    public void realmSet$mSuburbDate(Date value) {
        mSuburbDate = value;
    }

    @Override
    public void realmSet$scriptures(RealmList value) {
        scriptures = value;
    }

    @Override
    public void realmSet$suburbs(RealmList value) {
        suburbs = value;
    }

    /**
     * Primary key of the ministry row. Both the constructor and getInstance use 1, so upserts
     * always target the same single row.
     */
    @PrimaryKey
    public long id;

}
