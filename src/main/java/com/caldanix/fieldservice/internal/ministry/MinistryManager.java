/*
 * Holds the single stored record for the app's ministry data and moves that data between the Realm
 * database and files. Loading reads either the JSON form (loadFromFileRaw) or a binary stream
 * (loadFromFileObjectStream). Either path clears the current territories, persons and lists,
 * rebuilds them, then calls updateFile to convert data from older file versions; saveToFileRaw
 * writes the same JSON layout back. The suburb, city and scripture lists live on this record, each
 * with a change date that the sync merge compares against another copy. An instance not stored in
 * Realm, such as one from getTemporaryInstance or syncData, keeps loaded territories and persons
 * in plain lists, and the merge methods then fold those lists into the stored data.
 */
package com.caldanix.fieldservice.internal.ministry;

import android.content.Context;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.report.Scripture;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.ui.nowcards.NowCardListCreator;
import com.caldanix.fieldservice.utils.FileVersionException;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.ObjectDataInputStream;
import com.caldanix.fieldservice.utils.PerfToSD;
import com.caldanix.fieldservice.utils.comparators.AlphanumScriptureComparator;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.com_caldanix_fieldservice_internal_ministry_MinistryManagerRealmProxyInterface;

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

public class MinistryManager extends RealmObject
        implements com_caldanix_fieldservice_internal_ministry_MinistryManagerRealmProxyInterface {
    static private final String TAG = "MinistryManager";
    /**
     * Time in milliseconds of the last crash report sent from saveToFile. It starts at 0, so the
     * first failure is always reported.
     */
    @Ignore
    long lastReportTime;
    /**
     * Both the constructor and getInstance use the key 1, so the stored copy is one record under
     * that key.
     */
    @PrimaryKey
    public long id;
    /**
     * False after a failed loadFromFile or loadFromDataStream, true after a successful one and
     * after construction; isFileLoaded returns it.
     */
    @Ignore
    private boolean mbFileLoaded;
    /**
     * Suburb names, trimmed and kept sorted by NameCompare when added through addSuburbIfNew;
     * mSuburbDate marks the last change.
     */
    public RealmList<String> suburbs;
    /**
     * City names under the same rules as suburbs, dated by mCitiesDate. The constructor leaves
     * this list null, so code that reads it checks for null first.
     */
    public RealmList<String> cities;
    /**
     * Verse and content pairs. Their order comes from insertion position, moveScripture, or a sort
     * with AlphanumScriptureComparator.
     */
    public RealmList<Scripture> scriptures;
    /**
     * Change dates for the three lists. The sync merge replaces a list with the other copy's list
     * only when both dates are set and this one is earlier, so a null date on either side blocks
     * replacement.
     */
    Date mSuburbDate;
    Date mCitiesDate;
    Date mScripturesDate;
    /**
     * Persons loaded while this object is not stored in Realm, for example the temporary copy made
     * in syncData. A stored instance writes persons straight to the database instead.
     */
    @Ignore
    private List<Person> unmanagedPersonList;
    /**
     * Territories loaded while this object is not stored in Realm. importDataTemporary keeps at
     * most one entry here.
     */
    @Ignore
    public List<Territory> unmanagedTerritoryList;

    /**
     * Realm needs a public no-argument constructor, and getTemporaryInstance and syncData use this
     * one as well. Because cities stays null here, getCities, addCityIfNew and
     * loadFromFileObjectStream create it on demand.
     */
    public MinistryManager() {
        super();

        // Default values
        id = 1;

        lastReportTime = 0;
        if(unmanagedTerritoryList == null)
            unmanagedTerritoryList = new ArrayList<>();
        if(unmanagedPersonList == null)
            unmanagedPersonList = new ArrayList<>();

        if(suburbs == null)
            suburbs = new RealmList<>();
        if(scriptures == null)
            scriptures = new RealmList<>();

        // A new object counts as loaded until a load attempt fails.
        mbFileLoaded = true;
    }

    /**
     * True when Ministry.obj or Ministry.bin exists in the app's private files directory; either
     * file alone is enough.
     */
    public static boolean ministryFileExists(Context context) {
        File mJsonFile = new File(context.getFilesDir() + "/Ministry.obj");
        File mFile = new File(context.getFilesDir() + "/" + "Ministry.bin");

        return mJsonFile.exists() || mFile.exists();
    }

    /**
     * Each of the two files is checked and deleted on its own, so a missing file is simply
     * skipped.
     */
    public static void deleteMinistryFile(Context context) {
        File mJsonFile = new File(context.getFilesDir() + "/Ministry.obj");
        File mFile = new File(context.getFilesDir() + "/" + "Ministry.bin");

        if(mJsonFile.exists())
            mJsonFile.delete();

        if( mFile.exists() )
            mFile.delete();
    }

    /**
     * Created lazily by getInstance. It guards the find-or-create sequence so that a lookup and a
     * create cannot interleave.
     */
    static private Lock instanceLock;

    /**
     * Returns the stored record, creating it with key 1 when none exists. A caller that already
     * holds a transaction gets the new object created inside that transaction. Otherwise
     * getInstance opens and commits a short transaction of its own.
     */
    synchronized static public MinistryManager getInstance(Realm realm) {
        if(instanceLock == null)
            instanceLock = new ReentrantLock();

        MinistryManager object;
        try {
            instanceLock.lock();

            object = realm.where(MinistryManager.class).findFirst();

            // A record written by another thread may not be visible in this realm yet. When no
            // transaction blocks it, the realm is refreshed and searched again before a new record
            // is created.
            if(object == null && !realm.isInTransaction()) {
                realm.refresh();
                object = realm.where(MinistryManager.class).findFirst();
            }

            if( object == null ) {
                // In a reused transaction the new object is left for the caller to commit; nothing
                // is committed here.
                boolean bInTransaction = realm.isInTransaction();

                if(!bInTransaction)
                    realm.beginTransaction();

                object = realm.createObject(MinistryManager.class, 1);

                if(!bInTransaction)
                    realm.commitTransaction();
            }
        } finally {
            instanceLock.unlock();
        }

        return object;
    }

    /**
     * The returned object is not stored in Realm, so the load and merge methods put its data in
     * the plain lists rather than in the database.
     */
    static public MinistryManager getTemporaryInstance() {
        return new MinistryManager();
    }

    /**
     * Maps a note type code to a display string. Most codes index into the notesList array: type 3
     * gives entry 0, type 2 entry 1, type 0 entry 2, types 7 to 11 entries 3 to 7, and type 13
     * entry 8. Type 1 comes from entry 3 of menuTerritoryList, and types 12, 15, 16 and 17 use
     * single string resources. Any other code, such as 4, 5, 6 or 14, matches no case and returns
     * null.
     */
    public String getNote(int iType, Context context) {
        String strRet = null;
        String strContent[] = context.getResources().getStringArray(R.array.notesList);

        switch (iType) {
            case 0:
                strRet = strContent[2];
                break;
            case 1:
                strRet = context.getResources().getStringArray(R.array.menuTerritoryList)[3];
                break;
            case 2:
                strRet = strContent[1];
                break;
            case 3:
                strRet = strContent[0];
                break;
            case 7:
                strRet = strContent[3];
                break;
            case 8:
                strRet = strContent[4];
                break;
            case 9:
                strRet = strContent[5];
                break;
            case 10:
                strRet = strContent[6];
                break;
            case 11:
                strRet = strContent[7];
                break;
            case 12: // Referred Visit
                strRet = context.getString(R.string.strReferredVisit);
                break;
            case 13:
                strRet = strContent[8];
                break;
            case 15: // NoAds
                strRet = context.getString(R.string.strNoAds);
                break;
            case 16: // AlreadyJW
                strRet = context.getString(R.string.strAlreadyJW);
                break;
            case 17: // Per phone
                strRet = context.getString(R.string.strPerPhone);
                break;
        }

        return strRet;
    }

    /**
     * Writes the JSON form and times it with PerfToSD. It returns false instead of throwing when
     * anything fails, including the person clean-up that saveToFileRaw runs first.
     */
    public boolean saveToFile(JsonGenerator jsonGenerator) {
        try {
            PerfToSD.start();

            saveToFileRaw(jsonGenerator);

            PerfToSD.stop("Save ministry");

            return true;
        } catch (Exception e) {
			LogToSD.write(TAG + ".saveToFileRaw 1", "Exception cought: "
					+ e.getMessage() + (e.getCause() != null ? e.getCause().toString() : ""));
            LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(e));
            e.printStackTrace();

            // Every failure is written to the local log, but Crashlytics gets at most one report
            // per 43200000 ms (12 hours) for this object. Example: failures 1 hour and 13 hours
            // after a report produce no report and then one new report.
            long tmpTime = System.currentTimeMillis();
            if(tmpTime - lastReportTime > 43200000L) {
                lastReportTime = tmpTime;
                LogToSD.write("ServiceReportManager.saveToFileRaw 1 ",
                        e.getClass().getName() + " " + e.getMessage() + " "
                                + (e.getCause() != null ? e.getCause().getMessage() : ""));
                try {
                    FirebaseCrashlytics.getInstance().recordException(e);
                } catch (Exception iE) {
                    // Ignore reporting failures
                }
            }

        }

        return false;
    }

    /**
     * Produces the same output as saveToFile but without timing or crash reporting; failures are
     * only logged and give false.
     */
    public boolean exportToFile(JsonGenerator jsonGenerator) {
        try {
            saveToFileRaw(jsonGenerator);

            return true;
        } catch (Exception e) {
            LogToSD.write(TAG + ".exportToFile 1", "Exception cought: "
        + e.getMessage() + (e.getCause() != null ? e.getCause().toString() : ""));
            LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(e));
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Loads the JSON form in a transaction of its own. A FileVersionException reaches the caller
     * so that a file from a newer version can be told apart from a broken one; any other failure
     * returns false. loadFromFileRaw throws IllegalStateException for unknown field names, and
     * that case is logged but not sent to Crashlytics.
     */
    public boolean loadFromFile(JsonParser jsonParser) throws FileVersionException {
        try {
            loadFromFileRaw(jsonParser, true);
        } catch (FileVersionException e) {
            mbFileLoaded = false;
            throw e;
        } catch (Exception e) {
            mbFileLoaded = false;
			LogToSD.write(TAG + ".loadFromFileRaw 1", "Exception cought: "
					+ e.getMessage() + (e.getCause() != null ? e.getCause().toString() : ""));
            LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(e));

            // Reporting failures are swallowed so that the false result still reaches the caller.
            if(!(e instanceof IllegalStateException)) {
                try {
                    FirebaseCrashlytics.getInstance().recordException(e);
                } catch (Exception iE) {
                    // Ignore reporting failures
                }
            }

            return false;
        }
        mbFileLoaded = true;
        return true;
    }

    /**
     * Binary counterpart of loadFromFile. It reads through loadFromFileObjectStream and has the
     * same error handling and mbFileLoaded updates.
     */
    public boolean loadFromDataStream(ObjectDataInputStream in) throws FileVersionException {
        try {
            PerfToSD.start();

            loadFromFileObjectStream(in);

            PerfToSD.stop("ReadMinistryStringRaw");
        } catch (FileVersionException e) {
            mbFileLoaded = false;
            throw e;
        } catch (Exception e) {
            mbFileLoaded = false;
			LogToSD.write(TAG + ".loadFromDataStream 1", "Exception cought: "
					+ e.getMessage() + (e.getCause() != null ? e.getCause().toString() : ""));
            LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(e));

            if(!(e instanceof IllegalStateException)) {
                try {
                    FirebaseCrashlytics.getInstance().recordException(e);
                } catch (Exception iE) {
                    // Ignore reporting failures
                }
            }

            return false;
        }
        mbFileLoaded = true;
        return true;
    }

    /**
     * Request flag for cleanUpPersons, which does nothing unless the flag is set and clears it
     * before working. Within this class only forceCleanUpPersons sets it to true, so the calls
     * from saveToFileRaw, exportData, removePerson and removeTerritory run the clean-up only when
     * the flag is already set.
     */
    @Ignore
    private boolean mbCleanUpPersons;

    /**
     * The flag is set first so that the call below actually does the work.
     */
    public void forceCleanUpPersons(Realm realm) {
        mbCleanUpPersons = true;
        cleanUpPersons(realm);
    }

    /**
     * Deletes persons that nothing refers to any more. A person is kept when some visit names it
     * as householder, when its personType is not 0, or when it is a favorite. Example: visits
     * point at persons 5 and 9 and person 12 has personType 2, so the set is {5, 9, 12}; persons 3
     * and 7, with type 0 and no visits, are deleted unless they are favorites.
     */
    private void cleanUpPersons(Realm realm) {
        if(!mbCleanUpPersons)
            return;

        // Cleared at once, so each request is handled only one time.
        mbCleanUpPersons = false;

        // Clean up persons list and remove persons that are not used anymore
        PerfToSD.lap("1.11");
        // The comparator gives plain numeric order; as a set it also drops repeated ids, such as a
        // person visited many times.
        TreeSet<Long> personSet = new TreeSet<>(new Comparator<Long>() {
            @Override
            public int compare(Long lhs, Long rhs) {
                return Long.compare(lhs, rhs);
            }
        });

        // Householders are gathered from every visit in the database, not from one territory. The
        // query leaves out 0, which means no householder.
        RealmResults<Visit> visits = realm.where(Visit.class).notEqualTo("houseHolder", 0).findAll();
        PerfToSD.lap("1.111");
        for(Visit visit : visits)
            personSet.add(visit.getHouseHolder());

        PerfToSD.lap("1.12");
        // Add persons whose personType is not 0
        RealmResults<Person> persons = realm.where(Person.class).notEqualTo("personType", 0).findAll();

        // A person with any non-zero personType is kept even when no visit names it.
        for(Person person : persons)
            personSet.add(person.getId());

        PerfToSD.lap("1.13");
        // Remove persons not in set
        final ArrayList<Long> personsToRemove = new ArrayList<>();
        // If no person is referenced at all, the set is empty, the query is skipped and nothing is
        // deleted.
        if(!personSet.isEmpty()) {
            final Long[] tempArrays = personSet.toArray(new Long[personSet.size()]);

            // Only ids are collected here. The deletion happens afterwards inside a write block,
            // where each person is looked up again by id.
            persons = realm.where(Person.class).not().in("id", tempArrays).findAll();
            for (Person person : persons) {
                personsToRemove.add(person.getId());
            }
        }

        PerfToSD.lap("1.13");
        // Remove persons not used anymore
        if(!personsToRemove.isEmpty()) {
            RealmHelper.write(new RealmHelper.Writer() {
                @Override
                public void write() {
                    PerfToSD.lap("1.131");
                    providePerson:
                    for(Long personKey : personsToRemove) {
                        Person personToRemove = realm.where(Person.class).equalTo("id", personKey).findFirst();
                        // A person may already be gone, so a missing id is skipped. Favorites are
                        // kept even when nothing refers to them.
                        if(personToRemove == null)
                            continue providePerson;

                        if(personToRemove.isFavorite())
                            continue providePerson;

                        // Person.delete() runs while the object is still valid, because a Realm
                        // object can no longer be read once deleteFromRealm has removed it.
                        personToRemove.delete();
                        RealmObject.deleteFromRealm(personToRemove);
                    }
                }
            }, isManaged());
            PerfToSD.lap("1.14");
            // Remove old visits per person as well
            final ArrayList<Long> personsToReset = new ArrayList<>();
            // Visit trimming and the cache resets sit inside the personsToRemove check, so they
            // run only when some person was selected for deletion above.
            RealmResults<Person> allPersons = realm.where(Person.class).findAll();
            for(Person person : allPersons) {
                // Keep at most 150 visits per person
                if(person.getVisitInfoList().size() > 150)
                    personsToReset.add(person.getId());
            }

            if(!personsToReset.isEmpty()) {
                RealmHelper.write(new RealmHelper.Writer() {
                    @Override
                    public void write() {
                        for (Long personKey : personsToReset) {
                            // Each person is looked up again inside the write. deleteLastFromRealm
                            // removes entries from the end until 150 are left, so the first 150
                            // entries of the list stay.
                            Person personToReset = realm.where(Person.class).equalTo("id", personKey).findFirst();
                            if (personToReset == null)
                                continue;

                            // Remove the last visits until 150 are left
                            while (personToReset.getVisitInfoList().size() > 150)
                                personToReset.getVisitInfoList().deleteLastFromRealm();
                        }
                    }
                });
            }

            // Resets the NowCard caches after the deletions so that they are rebuilt from the
            // current data.
            PerfToSD.lap("1.15");
            // Reset NowCard cache
            NowCardListCreator.resetOldVisits();
            NowCardListCreator.resetPinnedVisits();
            NowCardListCreator.resetScheduledVisits();
            NowCardListCreator.resetVisitsAboutNow();
            PerfToSD.lap("1.16");
        }
    }

    /**
     * Reads the binary layout in a fixed order: version, territories, persons, suburbs, cities,
     * scriptures, with each list preceded by its count. Version 24 and earlier also carry a key
     * before each person, a date after each of the three string lists and a trailing publication
     * count; the dates and the count are read and dropped, and the keys go into translationMap.
     * Everything runs in one transaction on the default realm unless the caller already opened
     * one, and it is rolled back on any error.
     */
    private void loadFromFileObjectStream(ObjectDataInputStream in) throws Exception {
        Realm realm = Realm.getDefaultInstance();
        boolean bInTransaction = realm.isInTransaction();
        if(!bInTransaction)
            realm.beginTransaction();

        try {
            int iFileVersion = in.readInt();

            // A file from a newer version than getLatestFileVersion is refused before anything is
            // deleted.
            if (iFileVersion > getLatestFileVersion())
                throw new FileVersionException("Newer file version");

            int iNumTerritories = in.readInt();

            // Existing territories are deleted before reading, so the file replaces them instead
            // of adding to them.
            realm.where(Territory.class).findAll().deleteAllFromRealm();
            for (int iTerritoryIndex = 0; iTerritoryIndex < iNumTerritories; iTerritoryIndex++) {
                Territory newTerritory = new Territory();
                newTerritory.loadFromFileObjectStream(realm, in, iFileVersion);
                newTerritory = realm.copyToRealmOrUpdate(newTerritory);
            }

            int iNumPersons = in.readInt();

            // Persons are cleared only when this object is stored in Realm, while territories
            // above are cleared in either case.
            if(isManaged())
                getPersons(realm).deleteAllFromRealm();
            Map<Integer, Long> translationMap = null;
            for (int iIndex = 0; iIndex < iNumPersons; iIndex++) {
                int iKey = 0;
                // Version 24 and earlier store a numeric key before each person. A key of 0 is
                // recorded as -1, because getPerson and updateFile treat householder 0 as no
                // person.
                if (iFileVersion <= 24) {
                    // A stored key of 0 is mapped to -1
                    iKey = in.readInt();
                    if (iKey == 0)
                        iKey = -1;
                }

                Person newPerson = new Person();
                newPerson.loadFromFileObjectStream(realm, in, iFileVersion);

                // Handle personType IDs
                newPerson = realm.copyToRealmOrUpdate(newPerson);
                // copyToRealmOrUpdate returns the stored copy, and its id is what the old key maps
                // to. Example: old key 3 with stored id 101 gives the entry 3 -> 101.
                if (iFileVersion <= 24) {
                    if (translationMap == null)
                        translationMap = new HashMap<>();

                    translationMap.put(new Integer(iKey), new Long(newPerson.getId()));
                }
            }

            int iNumSuburbs = in.readInt();

            // Suburb, city and scripture entries from the stream are appended to the existing
            // lists, which this method does not clear.
            if (suburbs == null)
                suburbs = new RealmList<>();

            for (int iIndex = 0; iIndex < iNumSuburbs; iIndex++)
                suburbs.add(in.readString());

            if (iFileVersion <= 24) { // Skip date
                in.readDate();
            }

            int iNumCities = in.readInt();

            if (cities == null)
                cities = new RealmList<>();

            for (int iIndex = 0; iIndex < iNumCities; iIndex++)
                cities.add(in.readString());

            if (iFileVersion <= 24) { // Skip date
                in.readDate();
            }

            int iNumScriptures = in.readInt();

            if (scriptures == null)
                scriptures = new RealmList<>();

            for (int iIndex = 0; iIndex < iNumScriptures; iIndex++) {
                // Java evaluates arguments left to right, so the first string read is the verse
                // and the second is the content.
                Scripture newScripture = new Scripture(in.readString(), in.readString());
                scriptures.add(newScripture);
            }

            if (iFileVersion <= 24) { // Skip date
                in.readDate();
            }

            if (iFileVersion <= 24) { // Skip publication count
                in.readInt();
            }

            // Runs the version conversions once territories and persons are both present.
            // translationMap stays null for versions after 24, and updateFile reads it only for
            // version 24 and earlier.
            updateFile(realm, iFileVersion, translationMap);

            if(!bInTransaction)
                realm.commitTransaction();
        } catch (Exception e) {
			LogToSD.write(TAG + ".loadFromFileObjectStream 1", e.getMessage());
            if(!bInTransaction)
                realm.cancelTransaction();

            throw e;
        } finally {
            realm.close();
        }

    }

    /**
     * Writes one JSON object: FileVersion, a Territories object filled by each Territory, and a
     * PersonMap object with one 'Pe' field per person. Then come the Suburbs, Cities and
     * ScriptureCont arrays, each followed by its date in milliseconds when that date is set.
     * loadFromFileRaw reads this same layout back.
     */
    private void saveToFileRaw(JsonGenerator jsonGenerator) throws Exception  {
        final Realm realm = Realm.getDefaultInstance();

        cleanUpPersons(realm);

        try {
            jsonGenerator.writeStartObject();

            // Always the latest version, so a saved file is read back by the newest rules in
            // loadFromFileRaw.
            jsonGenerator.writeNumberField("FileVersion", getLatestFileVersion());

            // Save territories
            jsonGenerator.writeObjectFieldStart("Territories");
            RealmResults<Territory> territories = realm.where(Territory.class).findAll();
            for (Territory territory : territories) {
                territory.saveToFileRaw(jsonGenerator);
            }
            jsonGenerator.writeEndObject();

            // Save persons
            jsonGenerator.writeObjectFieldStart("PersonMap");
            RealmResults<Person> persons = realm.where(Person.class).findAll();
            for (Person person : persons) {
                // Every person is written under the same key 'Pe'. The loader reads these fields
                // one after another, so only their order in the stream separates them.
                jsonGenerator.writeObjectFieldStart("Pe");
                person.saveToFileRaw(jsonGenerator);
                jsonGenerator.writeEndObject();
            }
            jsonGenerator.writeEndObject();

            // Save suburbs list
            jsonGenerator.writeArrayFieldStart("Suburbs");
            if (suburbs != null) {
                for (String suburb : suburbs) {
                    jsonGenerator.writeString(suburb);
                }
            }
            jsonGenerator.writeEndArray();
            // Dates are written only when set. When a date field is absent, the loader leaves the
            // matching date unchanged.
            if (mSuburbDate != null)
                jsonGenerator.writeNumberField("SuDate", mSuburbDate.getTime());

            // Save cities list
            jsonGenerator.writeArrayFieldStart("Cities");
            if (cities != null) {
                for (String city : cities) {
                    jsonGenerator.writeString(city);
                }
            }
            jsonGenerator.writeEndArray();
            if (mCitiesDate != null)
                jsonGenerator.writeNumberField("CiDate", mCitiesDate.getTime());

            // Save scriptures list
            jsonGenerator.writeArrayFieldStart("ScriptureCont");
            if (scriptures != null) {
                // ScriptureCont is a flat array that alternates verse and content. Nulls are
                // written as empty strings so that each pair keeps two entries and the loader,
                // which reads two values per scripture, stays aligned.
                for (Scripture scripture : scriptures) {
                    if (scripture.realmGet$verse() != null)
                        jsonGenerator.writeString(scripture.realmGet$verse());
                    else
                        jsonGenerator.writeString("");

                    if (scripture.realmGet$content() != null)
                        jsonGenerator.writeString(scripture.realmGet$content());
                    else
                        jsonGenerator.writeString("");
                }
            }
            jsonGenerator.writeEndArray();
            if (mScripturesDate != null)
                jsonGenerator.writeNumberField("ScDate", mScripturesDate.getTime());

            jsonGenerator.writeEndObject();
        } catch (Exception e) {
			LogToSD.write(TAG + ".saveToFileRaw 1", e.getMessage());
            throw e;
        } finally {
            realm.close();
        }
    }

    /**
     * Reads the layout written by saveToFileRaw and replaces the current data with it. With
     * bUseTransaction true and no open transaction, it opens, commits or cancels its own; with
     * false, as in syncData, it opens none. Loaded objects go into Realm when this object is
     * stored there and into the plain lists otherwise. It also accepts fields from older files
     * (ReturnVisits, Scriptures, Publications, Gender, NextKey) and throws IllegalStateException
     * for any other name.
     */
    public void loadFromFileRaw(JsonParser jsonParser, boolean bUseTransaction) throws Exception {
        boolean bInTransaction;
        Realm realm = Realm.getDefaultInstance();

        bInTransaction = realm.isInTransaction();
        if (!bInTransaction && bUseTransaction)
            realm.beginTransaction();

        try {
            // All current content is cleared before parsing. If a later step fails inside a
            // transaction opened here, cancelTransaction brings the stored data back.
            if(isManaged()) {
                realm.where(Territory.class).findAll().deleteAllFromRealm();
            } else {
                unmanagedTerritoryList.clear();
            }
            if(isManaged()) {
                realm.where(Person.class).findAll().deleteAllFromRealm();
            } else {
                unmanagedPersonList = new ArrayList<>();
            }
            if(suburbs == null)
                suburbs = new RealmList<>();
            if(isManaged()) {
                suburbs.deleteAllFromRealm();
            } else {
                suburbs.clear();
            }
            if(scriptures == null)
                scriptures = new RealmList<>();
            if(isManaged()) {
                scriptures.deleteAllFromRealm();
            } else {
                scriptures.clear();
            }

            // Defaults to the latest version until a FileVersion field is read. That field must
            // come before territories and persons for older files to be read by their own rules.
            int iFileVersion = getLatestFileVersion();

            // Moves onto the opening brace of the top-level object; the loop then reads each field
            // name and value as a pair.
            jsonParser.nextToken(); // Skip start object

            // The first four fields with a null name are logged and skipped. A fifth one matches
            // none of the names below and ends in the IllegalStateException for an unknown field.
            int iNumNulls = 0;
            Map<Integer, Long> translationMap = null;

            ArrayList<Integer> returnVisitList = null;
            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jsonParser.getCurrentName();
                jsonParser.nextToken();
                if (fieldName == null) {
                    // Skip the first few null field names and load the rest of the file
                    if (iNumNulls < 4) {
                        iNumNulls++;
                        LogToSD.write("MinistryManager loadFromFileRaw - field is null. Next value:", jsonParser.getCurrentName());
                        continue;
                    }
                }

                if ("FileVersion".equals(fieldName)) {
                    iFileVersion = jsonParser.getIntValue();
                    if(iFileVersion > getLatestFileVersion())
                        throw new FileVersionException("Newer file version");
                } else if ("SuDate".equals(fieldName)) {
                    mSuburbDate = new Date(jsonParser.getLongValue());
                } else if ("CiDate".equals(fieldName)) {
                    mCitiesDate = new Date(jsonParser.getLongValue());
                } else if ("ScDate".equals(fieldName)) {
                    if(mScripturesDate == null)
                        mScripturesDate = new Date();

                    mScripturesDate = new Date(jsonParser.getLongValue());
                } else if ("Territories".equals(fieldName)) {
                    // Each pass builds one Territory from the parser until the Territories object
                    // closes, storing it or adding it to the plain list depending on isManaged().
                    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                        Territory newTerritory = new Territory();
                        newTerritory.loadFromFileRaw(jsonParser, iFileVersion);

                        if(isManaged()) {
                            realm.copyToRealmOrUpdate(newTerritory);
                        } else {
                            unmanagedTerritoryList.add(newTerritory);
                        }
                    }
                } else if ("ReturnVisits".equals(fieldName)) {
                    // Old files list the keys of return-visit persons here. The keys are applied
                    // only after the whole file has been read, when all persons exist.
                    if (returnVisitList == null)
                        returnVisitList = new ArrayList<>();

                    while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                        int iKey = jsonParser.getIntValue();
                        returnVisitList.add(iKey);
                    }
                } else if ("PersonMap".equals(fieldName)) {
                    // In PersonMap, files of version 24 and earlier pair a 'K' key with a 'Pe'
                    // person. A person is stored only once both halves have been read, and both
                    // are then reset for the next pair. Newer files contain only 'Pe' fields, and
                    // each one is stored at once. Example: K=0 followed by a person in a version
                    // 20 file becomes key -1 in translationMap.
                    int iKey = 0;
                    Person newPerson = null;

                    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                        String subFieldName = jsonParser.getCurrentName();
                        jsonParser.nextToken();
                        if ("K".equals(subFieldName)) {
                            iKey = jsonParser.getIntValue();
                            if (iFileVersion <= 24) {
                                // A stored key of 0 is mapped to -1
                                if (iKey == 0)
                                    iKey = -1;
                            }
                        } else if ("Pe".equals(subFieldName)) {
                            // Advances once before handing the parser to Person and once after it
                            // returns. This token layout must stay in step with
                            // Person.loadFromFileRaw and saveToFileRaw.
                            jsonParser.nextToken(); // Skip start object
                            newPerson = new Person();
                            newPerson.loadFromFileRaw(jsonParser, iFileVersion);
                            jsonParser.nextToken();
                        } else
                            throw new IllegalStateException("Unrecognized field '" + fieldName + "'!");

                        if (iFileVersion <= 24) {
                            if (iKey != 0 && newPerson != null) {
                                // Handle personType IDs
                                if (translationMap == null)
                                    translationMap = new HashMap<>();

                                if(isManaged()) {
                                    newPerson = realm.copyToRealmOrUpdate(newPerson);
                                } else {
                                    unmanagedPersonList.add(newPerson);
                                }
                                translationMap.put(new Integer(iKey), new Long(newPerson.getId()));

                                iKey = 0;
                                newPerson = null;
                            }
                        } else {
                            if(isManaged()) {
                                realm.copyToRealmOrUpdate(newPerson);
                            } else {
                                unmanagedPersonList.add(newPerson);
                            }
                            iKey = 0;
                            newPerson = null;
                        }
                    }
                } else if ("Suburbs".equals(fieldName)) {
                    // Names are trimmed as they are read. The list was emptied at the start, so
                    // none of the old entries remain.
                    while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                        suburbs.add(jsonParser.getText().trim());
                    }
                } else if ("Cities".equals(fieldName)) {
                    // Cities gets a fresh list here instead of being emptied at the start like
                    // suburbs and scriptures.
                    cities = new RealmList<>();

                    while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                        cities.add(jsonParser.getText().trim());
                    }
                } else if ("Publications".equals(fieldName)) {
                    while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                        // Ignore publications
                    }
                } else if ("Scriptures".equals(fieldName)) {
                    // Older verse-only format: each entry becomes a scripture with empty content.
                    while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                        Scripture newScripture = new Scripture(jsonParser.getText(), "");
                        scriptures.add(newScripture);
                    }
                } else if ("ScriptureCont".equals(fieldName)) {
                    // Reads two tokens per entry, verse then content, matching the alternating
                    // array that saveToFileRaw writes.
                    while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                        String verse = jsonParser.getText();
                        jsonParser.nextToken();
                        String content = jsonParser.getText();

                        Scripture newScripture = new Scripture(verse, content);
                        scriptures.add(newScripture);
                    }

                } else if ("Gender".equals(fieldName)) {
                    // Gender entries and the NextKey value below are read and dropped so that the
                    // parser moves past them.
                    while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                        // Ignore gender
                        jsonParser.getText();
                    }
                } else if("NextKey".equals(fieldName)) {
                    jsonParser.getIntValue();
                } else {
                    throw new IllegalStateException("Unrecognized field '" + fieldName + "'!");
                }
            }

            // Handle return visits
            if (returnVisitList != null) {
                // Flags the persons named in the old ReturnVisits list. Key 0 or a key with no
                // matching stored person is skipped.
                for (Integer key : returnVisitList) {
                    Person person = getPerson(realm, key);
                    if (person != null)
                        person.setReturnVisit(true);
                }
            }

            updateFile(realm, iFileVersion, translationMap);

            // Checks that the transaction state matches what the caller asked for. A mismatch
            // throws, which sends control to the rollback below.
            if(realm.isInTransaction() != bUseTransaction)
                throw new RuntimeException();

            if (!bInTransaction && bUseTransaction)
                realm.commitTransaction();
        } catch (FileVersionException e) {
            if (!bInTransaction && bUseTransaction)
                realm.cancelTransaction();

            throw e;
        } catch (Exception e) {
			LogToSD.write(TAG + ".loadFromFileRaw 1", e.getMessage());
            if (!bInTransaction && bUseTransaction)
                realm.cancelTransaction();
            throw e;
        } finally {
            realm.close();
        }
    }

    /**
     * Converts data loaded from older versions. Below version 14, a visit not marked interested
     * marks its householder person as not interested. For version 24 and earlier, visit
     * householder values are old keys and are rewritten to person ids through translationMap.
     * Versions after 24 pass through unchanged.
     */
    private void updateFile(Realm realm, int iFileVersion, Map<Integer, Long> translationMap) {
        if (iFileVersion < 14) {
            // For visits that are not interested, mark the related person as not interested
            Iterator<Territory> territoryIterator = getTerritories(realm).iterator();
            while (territoryIterator.hasNext()) {
                Territory territory = territoryIterator.next();

                for (Street street : territory.getStreets()) {
                    Iterator<Address> addressIterator = street.getAddresses().iterator();
                    while (addressIterator.hasNext()) {
                        Address address = addressIterator.next();
                        Iterator<Visit> iterator = address.getVisits().iterator();
                        while (iterator.hasNext()) {
                            Visit visit = iterator.next();
                            if (visit.getHouseHolder() != 0 && !visit.isInterested()) {
                                Person person = getPerson(realm, visit.getHouseHolder());
                                if (person != null) {
                                    person.setInterested(false);
                                }
                            }
                        }
                    }
                }
            }
        }

        if (iFileVersion <= 24) {
            // Translate householder keys to person IDs
            Iterator<Territory> territoryIterator = getTerritories(realm).iterator();
            while (territoryIterator.hasNext()) {
                Territory territory = territoryIterator.next();
                for (Street street : territory.getStreets()) {
                    Iterator<Address> addressIterator = street.getAddresses().iterator();
                    while (addressIterator.hasNext()) {
                        Address address = addressIterator.next();
                        Iterator<Visit> iterator = address.getVisits().iterator();
                        while (iterator.hasNext()) {
                            Visit visit = iterator.next();
                            // Example with translationMap {3->101, 4->102}: householder 3 becomes
                            // 101. Householder 101 is already a new id and is left alone.
                            // Householder 7 matches neither a key nor an id and is set to 0,
                            // meaning no householder.
                            if (visit.getHouseHolder() != 0) {
                                // Replace old keys with the new IDs
                                if (translationMap.containsKey(new Integer((int) visit.getHouseHolder())))
                                    visit.setHouseHolder(translationMap.get(new Integer((int) visit.getHouseHolder())).longValue());
                                else if (!translationMap.containsValue(new Long(visit.getHouseHolder()))) {
                                    boolean bFound = false;
                                    // Replace this household
                                    for (Map.Entry<Integer, Long> entry : translationMap.entrySet()) {
                                        if (entry.getKey().intValue() == visit.getHouseHolder()) {
                                            visit.setHouseHolder(entry.getValue().longValue());
                                            bFound = true;
                                        }
                                    }

                                    if (!bFound)
                                        visit.setHouseHolder(0);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the list itself rather than a copy, so callers see later changes.
     */
    public List<String> getSuburbs() {
        return suburbs;
    }

    /**
     * Records the deletion with DeletionManager under code 8, the code addSuburbIfNew also uses,
     * then removes the entry at iIndex and stamps mSuburbDate. The name is read before the write
     * block, while iIndex still points at it.
     */
    public void removeSuburb(Context context, final int iIndex) {
        DeletionManager.getInstance(context).deleteString(suburbs.get(iIndex), 8);
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                suburbs.deleteFromRealm(iIndex);
                mSuburbDate = new Date();
            }
        }, isManaged());
    }

    /**
     * Removes only the first exact, case-sensitive match and does not notify DeletionManager. A
     * name not in the list leaves the list and its date unchanged.
     */
    public void removeSuburbNoSync(final String strSuburb) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                for (int iIndex = 0; iIndex < suburbs.size(); iIndex++) {
                    String strCurrentSuburb = suburbs.get(iIndex);
                    if (strCurrentSuburb.equals(strSuburb)) {
                        suburbs.deleteFromRealm(iIndex);
                        mSuburbDate = new Date();
                        break;
                    }
                }
            }
        }, isManaged());
    }

    /**
     * NameCompare uses String.compareTo, so the order follows character codes and upper case comes
     * before lower case: 'Zoo' sorts before 'apple'.
     */
    private void sortSuburbs() {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (suburbs != null)
                    Collections.sort(suburbs, new NameCompare());
            }
        }, isManaged());
    }

    /**
     * Adds the trimmed name when no entry matches it ignoring case, so 'North ' is skipped if
     * 'north' exists. A new name is taken off DeletionManager's list under code 8, added, dated,
     * and the list is re-sorted. Null or blank input does nothing.
     */
    public void addSuburbIfNew(Context context, final String strSuburb) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (strSuburb != null && strSuburb.trim().length() > 0) {
                    boolean bFound = false;
                    String strSuburbTrim = strSuburb.trim();
                    for (String suburb : suburbs) {
                        if (suburb.compareToIgnoreCase(strSuburbTrim) == 0) {
                            bFound = true;
                            break;
                        }
                    }
                    if (!bFound) {
                        DeletionManager.getInstance(context).removeFromList(strSuburbTrim, 8).save(context);
                        suburbs.add(strSuburbTrim);
                        mSuburbDate = new Date();
                        Collections.sort(suburbs, new NameCompare());
                    }
                }
            }
        }, isManaged());
    }

    /**
     * Creates an empty list on first use so callers get a list instead of null.
     */
    public List<String> getCities() {
        if (cities == null)
            cities = new RealmList<>();
        return cities;
    }

    /**
     * Replaces the whole list with the given names and sorts them. Unlike the add and remove
     * methods, it leaves mCitiesDate as it was.
     */
    public void setCities(final ArrayList<String> cities) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                MinistryManager.this.cities.deleteAllFromRealm();
                MinistryManager.this.cities.clear();

                for (String city : cities) {
                    MinistryManager.this.cities.add(city);
                }

                Collections.sort(MinistryManager.this.cities, new NameCompare());
            }
        }, isManaged());
    }

    /**
     * A null list or an index at or past the list size does nothing. Otherwise the city is
     * recorded with DeletionManager under code 6 before it is removed and the date is stamped.
     */
    public void removeCities(Context context, final int iIndex) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (cities != null && cities.size() > iIndex) {
                    DeletionManager.getInstance(context).deleteString(cities.get(iIndex), 6);
                    cities.deleteFromRealm(iIndex);
                    mCitiesDate = new Date();
                }
            }
        }, isManaged());
    }

    /**
     * Same as removeSuburbNoSync for cities: first exact match only, with no DeletionManager
     * record.
     */
    public void removeCitiesNoSync(final String strCity) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                for (int iIndex = 0; iIndex < cities.size(); iIndex++) {
                    String strCurrentCity = cities.get(iIndex);
                    if (strCurrentCity.equals(strCity)) {
                        cities.deleteFromRealm(iIndex);
                        mCitiesDate = new Date();
                        break;
                    }
                }
            }
        }, isManaged());
    }

    /**
     * Skips the write entirely when no city list exists yet.
     */
    private void sortCities() {
        if (cities != null)
            RealmHelper.write(new RealmHelper.Writer() {
                @Override
                public void write() {
                    Collections.sort(cities, new NameCompare());
                }
            }, isManaged());
    }

    /**
     * Same rules as addSuburbIfNew, with DeletionManager code 6. Here the duplicate check runs
     * before the write block, and only the add, the date and the sort happen inside it.
     */
    public void addCityIfNew(Context context, final String strSuburb) {
        if (strSuburb != null && strSuburb.trim().length() > 0) {
            boolean bFound = false;
            final String strSuburbTrim = strSuburb.trim();
            if (cities == null)
                cities = new RealmList<>();
            for (String suburb : cities) {
                if (suburb.compareToIgnoreCase(strSuburbTrim) == 0) {
                    bFound = true;
                    break;
                }
            }
            if (!bFound) {
                DeletionManager.getInstance(context).removeFromList(strSuburbTrim, 6).save(context);
                RealmHelper.write(new RealmHelper.Writer() {
                    @Override
                    public void write() {
                        cities.add(strSuburbTrim);
                        mCitiesDate = new Date();
                        Collections.sort(cities, new NameCompare());
                    }
                }, isManaged());
            }
        }
    }

    /**
     * Reports the result of the last load attempt; see mbFileLoaded.
     */
    public boolean isFileLoaded() {
        return mbFileLoaded;
    }

    public void setFileLoaded() {
    }

    /**
     * Read-only view. Changes go through the add, remove and move methods, which keep
     * mScripturesDate current.
     */
    public List<Scripture> getScriptures() {
        return Collections.unmodifiableList(scriptures);
    }

    /**
     * Looks for an entry with exactly the same verse, case-sensitive and untrimmed. A new verse is
     * taken off DeletionManager's list under code 7 and inserted at iAtPosition, which must lie
     * between 0 and the list size. An existing verse only gets new content. In both cases
     * mScripturesDate is updated and, when bSort is set, the list is sorted. A blank verse does
     * nothing.
     */
    public void addScriptureIfNew(Context context, final String strVerse, final String strContent, final int iAtPosition, final boolean bSort) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (strVerse != null && strVerse.trim().length() > 0) {
                    Scripture found = null;

                    for (Scripture scripture : scriptures) {
                        if (scripture.realmGet$verse().equals(strVerse)) {
                            found = scripture;
                            break;
                        }
                    }

                    if (found == null) {
                        DeletionManager.getInstance(context).removeFromList(strVerse, 7).save(context);
                        scriptures.add(iAtPosition, new Scripture(strVerse, strContent));
                    } else {
                        found.realmSet$content(strContent);
                    }

                    mScripturesDate = new Date();

                    if (bSort)
                        sortScriptures();
                }
            }
        }, isManaged());
    }

    private void sortScriptures() {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Collections.sort(scriptures, new AlphanumScriptureComparator());
            }
        });
    }

    /**
     * The verse is recorded with DeletionManager under code 7 before removal. iIndex must be
     * valid, because both the lookup and the delete use it.
     */
    public void removeScripture(Context context, final int iIndex) {
        DeletionManager.getInstance(context).deleteString(scriptures.get(iIndex).realmGet$verse(), 7);
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                scriptures.deleteFromRealm(iIndex);
                mScripturesDate = new Date();
            }
        }, isManaged());
    }

    /**
     * Moves one entry, which shifts the entries between from and to by one place. It also updates
     * mScripturesDate, so merge treats a reorder as a change.
     */
    public void moveScripture(final int from, final int to) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                scriptures.move(from, to);
                mScripturesDate = new Date();
            }
        }, isManaged());
    }

    /**
     * Removes the first entry whose verse matches exactly, without telling DeletionManager.
     */
    public void removeScripture(final String strBook) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                for (int iIndex = 0; iIndex < scriptures.size(); iIndex++)
                    if (scriptures.get(iIndex).realmGet$verse().equals(strBook)) {
                        scriptures.deleteFromRealm(iIndex);
                        mScripturesDate = new Date();
                        break;
                    }
            }
        }, isManaged());
    }

    public RealmResults<Territory> getTerritories(Realm realm) {
        return realm.where(Territory.class).findAll();
    }

    /**
     * Looks up through the realm this object belongs to, unlike the other lookups, which take a
     * Realm argument.
     */
    public Territory getTerritory(long key) {
        return getRealm().where(Territory.class).equalTo("id", key).findFirst();
    }

    public List<Territory> getUnmanagedTerritoryList() {
        return unmanagedTerritoryList;
    }

    /**
     * Key 0 means no person and returns null without a query; an unknown key also gives null.
     */
    public Person getPerson(Realm realm, long key) {
        if(key == 0)
            return null;

        Person person = realm.where(Person.class).equalTo("id", key).findFirst();
        return person;
    }

    public RealmResults<Person> getPersons(Realm realm) {
        return realm.where(Person.class).findAll();
    }

    public List<Person> getUnmanagedPersonList() {
        return unmanagedPersonList;
    }

    /**
     * Deletes the person with this id, runs cleanUpPersons, records the deletion with
     * DeletionManager and resets the statistics and NowCard caches. Key 0 does nothing.
     * removePersonNoSync below does only the delete.
     */
    public void removePerson(Context context, final Realm realm, final long key) {
        if(key == 0)
            return;

        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                realm.where(Person.class).equalTo("id", key).findAll().deleteAllFromRealm();
            }
        }, isManaged());

        cleanUpPersons(realm);

        DeletionManager.getInstance(context).deletePersonItem(key);

        NowCardListCreator.resetMinistryStatistics();

        NowCardListCreator.resetOldVisits();
        NowCardListCreator.resetPinnedVisits();
        NowCardListCreator.resetScheduledVisits();
        NowCardListCreator.resetVisitsAboutNow();
    }

    public void removePersonNoSync(final Realm realm, final long key) {
        if(key == 0)
            return;

        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                realm.where(Person.class).equalTo("id", key).findAll().deleteAllFromRealm();
            }
        }, isManaged());
    }

    /**
     * Adds or overwrites by primary key; updateTerritory below does exactly the same.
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
     * Throws RuntimeException when this manager is stored but the territory is not, because
     * deleteFromRealm needs a stored object. Territory.delete() runs and DeletionManager records
     * the territory before the object is removed, since its fields cannot be read after
     * deleteFromRealm. cleanUpPersons runs last.
     */
    public void removeTerritory(final Realm realm, final Territory territory, final Context context) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (isManaged() && !RealmObject.isManaged(territory))
                    throw new RuntimeException();

                territory.delete();

                DeletionManager.getInstance(context).deleteItem(territory);

                RealmObject.deleteFromRealm(territory);
                cleanUpPersons(realm);
            }
        }, isManaged());
    }

    /**
     * Same as removeTerritory but without the DeletionManager record.
     */
    public void removeTerritoryNoSync(final Realm realm, final Territory territory) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (isManaged() && !RealmObject.isManaged(territory))
                    throw new RuntimeException();

                territory.delete();
                RealmObject.deleteFromRealm(territory);
                cleanUpPersons(realm);
            }
        }, isManaged());
    }

    /**
     * Stores the person in Realm when this manager is stored, or adds it to unmanagedPersonList
     * otherwise. importDataTemporary passes a null realm, which works only on the unmanaged path.
     * Returns the id of the given person object.
     */
    public long addPerson(final Realm realm, final Person person) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (isManaged()) {
                    realm.copyToRealmOrUpdate(person);
                } else {
                    if (unmanagedPersonList == null)
                        unmanagedPersonList = new ArrayList<>();

                    unmanagedPersonList.add(person);
                }
            }
        }, isManaged());

        return person.getId();
    }

    /**
     * Copies the person into the default realm.
     */
    public void updatePerson(final Person person) {
        // Opens its own default realm inside the write block and closes it in finally, even when
        // the copy fails.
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
     * Sets the return-visit flag on the person with this key; key 0 or an unknown key does
     * nothing.
     */
    public void addReturnVisit(final Realm realm, final long key) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person person = getPerson(realm, key);
                if (person != null)
                    person.setReturnVisit(true);
            }
        }, isManaged());
    }

    /**
     * Writes one territory plus every person named as householder in its visits, as an object with
     * FileVersion, PersonList and Territory fields, which importDataTemporary reads. A person
     * visited several times is written once per visit. Returns false for a null territory or on
     * any write error.
     */
    public boolean exportData(JsonGenerator jsonGenerator, Territory territory) {
        if (territory == null)
            return false;

        Realm realm = Realm.getDefaultInstance();

        cleanUpPersons(realm);

        try {
            ArrayList<Person> allPersons = new ArrayList<>();
            // Try to export the persons as well
            for (Street street : territory.getStreets()) {
                Iterator<Address> addressIterator = street.getAddresses().iterator();
                while (addressIterator.hasNext()) {
                    Address address = addressIterator.next();
                    Iterator<Visit> visitIterator = address.getVisits().iterator();
                    while (visitIterator.hasNext()) {
                        Visit visit = visitIterator.next();
                        if (visit.getHouseHolder() != 0) {
                            // Persons are read from the default realm, even when the given
                            // territory is not stored there.
                            Person person = getPerson(realm, visit.getHouseHolder());
                            if (person != null)
                                allPersons.add(person);
                        }
                    }
                }
            }

            jsonGenerator.writeStartObject();

            jsonGenerator.writeNumberField("FileVersion", getLatestFileVersion());

            // Write person list
            jsonGenerator.writeObjectFieldStart("PersonList");
            for (Person person : allPersons) {
                person.saveToFileRaw(jsonGenerator);
            }
            jsonGenerator.writeEndObject();

            jsonGenerator.writeObjectFieldStart("Territory");
            territory.saveToFileRaw(jsonGenerator);
            jsonGenerator.writeEndObject();

            jsonGenerator.writeEndObject();
        } catch (Exception e) {
			LogToSD.write("ExportData", e.getMessage());
            return false;
        } finally {
            realm.close();
        }

        return true;
    }

    /**
     * Writes one person as FileVersion plus a Person object; importDataTemporary reads it back
     * into newPerson. Returns false for null or on a write error.
     */
    public boolean exportData(JsonGenerator jsonGenerator, Person person) {
        if (person == null)
            return false;

        Realm realm = Realm.getDefaultInstance();

        cleanUpPersons(realm);

        try {
            jsonGenerator.writeStartObject();

            jsonGenerator.writeNumberField("FileVersion", getLatestFileVersion());

            jsonGenerator.writeObjectFieldStart("Person");
            person.saveToFileRaw(jsonGenerator);
            jsonGenerator.writeEndObject();

            jsonGenerator.writeEndObject();
        } catch (Exception e) {
			LogToSD.write("ExportData", e.getMessage());
            return false;
        } finally {
            realm.close();
        }

        return true;
    }

    /**
     * Loads the incoming JSON into a temporary unmanaged manager with bUseTransaction false, so
     * nothing stored is cleared, then merges that copy into the stored data. Load errors
     * propagate; otherwise the result is always true.
     */
    public boolean syncData(Realm realm, Context context, JsonParser jsonParser) throws Exception {
        // Load a temporary instance of the manager and merge them without messing up the real manager
        MinistryManager temporaryMinistryManager = new MinistryManager();
        temporaryMinistryManager.loadFromFileRaw(jsonParser, false);

        return merge(realm, context, temporaryMinistryManager);
    }

    /**
     * Parses a file written by either exportData method into this object's plain lists. For a
     * person file it merges the person into the loaded person list or adds it, registers its
     * suburb and city, and returns its name, or its address when the name is empty. For a
     * territory file it returns the street names joined by commas. Territories and the person list
     * are not written to Realm here.
     */
    public String importDataTemporary(Context context, JsonParser jsonParser) throws Exception {
        // Read the data into temporary lists, then merge a single person into the internal structures
        int iFileVersion = getLatestFileVersion();
        String strMatch = null;

        Person newPerson = null;

        jsonParser.nextToken(); // Skip start object
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            jsonParser.nextToken();
            if ("FileVersion".equals(fieldName)) {
                iFileVersion = jsonParser.getIntValue();
                if (iFileVersion > getLatestFileVersion())
                    throw new FileVersionException("Newer file");
            } else if ("Territory".equals(fieldName)) {
                Territory newTerritory = new Territory();

                // Steps from the field onto the territory's value before Territory reads it, as
                // the Person branch does.
                jsonParser.nextToken();

                newTerritory.loadFromFileRaw(jsonParser, iFileVersion);

                if (unmanagedTerritoryList == null)
                    unmanagedTerritoryList = new ArrayList<>();
                // Only one territory is kept; any earlier content of the list is dropped first.
                unmanagedTerritoryList.clear();

                unmanagedTerritoryList.add(newTerritory);
            } else if ("Person".equals(fieldName)) {
                newPerson = new Person();
                jsonParser.nextToken();
                newPerson.loadFromFileRaw(jsonParser, iFileVersion);
            } else if ("PersonList".equals(fieldName)) {
                unmanagedPersonList = new ArrayList<>();

                while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                    Person person = new Person();
                    person.loadFromFileRaw(jsonParser, iFileVersion);

                    unmanagedPersonList.add(person);
                }
            }
        }

        // A true result from Person.merge counts as found and ends the search; otherwise the
        // person is added and, if it has none of the bible study, magazine route or return visit
        // flags, it is marked as a return visit.
        if (newPerson != null) {
            boolean bPersonFound = false;
            // Merge the person with the loaded persons
            for (Person person : unmanagedPersonList) {
                if (person.merge(newPerson, false)) {
                    bPersonFound = true;
                    break;
                }
            }

            if (!bPersonFound) {
                // We have not found the person, so add it as a new person
                addPerson(null, newPerson);
                if (!newPerson.isBibleStudy() && !newPerson.isMagazineRoute() && !newPerson.isReturnVisit())
                    newPerson.setReturnVisit(true);
            }

            // Add suburbs from person list to global list
            addSuburbIfNew(context, newPerson.getSuburb());
            addCityIfNew(context, newPerson.getCity());

            strMatch = newPerson.getName();
            // Falls back to the address when the person has no name.
            if (strMatch.length() == 0)
                strMatch = newPerson.getAddress();
        } else {
            // We merged a territory, show the place where the territory merged

            if (unmanagedTerritoryList != null && unmanagedPersonList != null) {
                // Example: streets 'Oak Street', 'Mill Road', 'Harbour Lane' and 'Elm Way' reach
                // 44 characters at the fourth name, so the loop stops and the result is 'Oak
                // Street, Mill Road, Harbour Lane...', the first 35 characters plus '...'. The
                // break leaves only the street loop of the current territory.
                StringBuilder strNames = new StringBuilder();
                // Join the street names for display
                for (Territory territory : unmanagedTerritoryList) {
                    for (Street street : territory.getStreets()) {
                        if (strNames.length() > 0)
                            strNames.append(", ");

                        strNames.append(street.getName());

                        if (strNames.length() > 35)
                            break;
                    }
                }

                strMatch = strNames.length() > 35 ? strNames.substring(0, 35) + "..." : strNames.toString();
            }
        }

        // Both lists are sorted at the end, whichever branch ran.
        sortCities();
        sortSuburbs();

        return strMatch;
    }

    /**
     * Folds a temporary copy into the stored data in one write. Each of suburbs, cities and
     * scriptures is replaced by the other copy's list when both dates are set and the stored date
     * is earlier; scriptures are replaced only when the incoming list is not empty. Each incoming
     * person or territory is merged into the first stored one whose merge accepts it, or added
     * otherwise. Territory regions are registered as suburbs.
     */
    private boolean merge(final Realm realm, final Context context, final MinistryManager offlineManager) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                // Synchronize suburbs, cities etc.
                if (mSuburbDate != null && offlineManager.mSuburbDate != null)
                    if (mSuburbDate.before(offlineManager.mSuburbDate)) {
                        if (suburbs == null)
                            suburbs = new RealmList<>();
                        suburbs.deleteAllFromRealm();
                        suburbs.addAll(offlineManager.suburbs);
                        // The date becomes the current time, not the incoming date, so after a
                        // sync this copy counts as the newer one.
                        mSuburbDate = new Date();
                    }

                if (mCitiesDate != null && offlineManager.mCitiesDate != null)
                    if (mCitiesDate.before(offlineManager.mCitiesDate)) {
                        if (cities == null)
                            cities = new RealmList<>();
                        cities.deleteAllFromRealm();
                        cities.addAll(offlineManager.cities);
                        mCitiesDate = new Date();
                    }

                if (mScripturesDate != null && offlineManager.mScripturesDate != null)
                    if (mScripturesDate.before(offlineManager.mScripturesDate)) {
                        if (!offlineManager.scriptures.isEmpty()) {
                            scriptures.deleteAllFromRealm();
                            scriptures.addAll(offlineManager.scriptures);
                            mScripturesDate = new Date();
                        }
                    }

                // Merge persons list
                RealmResults<Person> persons = getPersons(realm);

                Iterator<Person> personIterator = offlineManager.unmanagedPersonList.iterator();
                while (personIterator.hasNext()) {
                    Person newPerson = personIterator.next();
                    boolean bMerged = false;
                    Iterator<Person> personIterator2 = persons.iterator();
                    while (personIterator2.hasNext()) {
                        Person person = personIterator2.next();
                        boolean bPersonMerged = person.merge(newPerson, false);
                        if (bPersonMerged) {
                            bMerged = true;
                            break;
                        }
                    }

                    if (!bMerged) {
                        addPerson(realm, newPerson);
                    }

                    // Add suburbs from person list to global list
                    addSuburbIfNew(context, newPerson.getSuburb());
                    addCityIfNew(context, newPerson.getCity());
                }

                // Merge territory list
                RealmResults<Territory> territories = getTerritories(realm);

                Iterator<Territory> territoryIterator = offlineManager.unmanagedTerritoryList.iterator();
                while (territoryIterator.hasNext()) {
                    Territory newTerritory = territoryIterator.next();

                    // Check if the merged territory has a region that is not yet stored. Add the region if needed
                    addSuburbIfNew(context, newTerritory.getRegion());

                    boolean bMerged = false;
                    Iterator<Territory> territoryIterator2 = territories.iterator();
                    while (territoryIterator2.hasNext()) {
                        Territory territory = territoryIterator2.next();
                        boolean bTerritoryMerged = territory.merge(context, newTerritory);
                        if (bTerritoryMerged) {
                            bMerged = true;
                            break;
                        }
                    }

                    if (!bMerged) {
                        addTerritory(realm, newTerritory);
                    }
                }
            }
        });

        return true;
    }

    /**
     * Merge persons and territories to the internal structure
     */
    private boolean merge(final Context context, final List<Territory> unmanagedTerritoryList, final List<Person> unmanagedPersonList, final long iTerritoryMergeId, final boolean bFixHouseholder) {
        // Merge persons list

        final Realm realm = Realm.getDefaultInstance();

        // Persons are matched with merge(..., true). An unmatched person is added with its return
        // visit, bible study and magazine route flags cleared and is taken off DeletionManager's
        // list. With iTerritoryMergeId -1, an incoming territory may merge into any stored one.
        // Otherwise only the territory with that id is tried, and an unmerged territory is folded
        // into it with importMerge, or added as new if that id is not found. Errors are logged and
        // return false.
        try {
            RealmHelper.write(new RealmHelper.Writer() {
                @Override
                public void write() {
                    RealmResults<Person> persons = realm.where(Person.class).findAll();

                    Iterator<Person> personIterator = unmanagedPersonList.iterator();
                    while (personIterator.hasNext()) {
                        Person newPerson = personIterator.next();
                        boolean bMerged = false;
                        Iterator<Person> personIterator2 = persons.iterator();
                        while (personIterator2.hasNext()) {
                            Person person = personIterator2.next();

                            boolean bPersonMerged = person.merge(newPerson, true);
                            if (bPersonMerged) {
                                bMerged = true;
                                break;
                            }
                        }

                        if (!bMerged) {
                            newPerson.setReturnVisit(false);
                            newPerson.setBibleStudy(false);
                            newPerson.setMagazineRoute(false);

                            addPerson(realm, newPerson);

                            DeletionManager.getInstance(context).removeFromList(newPerson);
                        }

                        // Add suburbs from person list to global list
                        addSuburbIfNew(context, newPerson.getSuburb());
                        addCityIfNew(context, newPerson.getCity());
                    }

                    // Merge territory list
                    RealmResults<Territory> managedTerritories = getTerritories(realm);
                    Territory mergingTerritory = null;

                    Iterator<Territory> territoryIterator = unmanagedTerritoryList.iterator();
                    while (territoryIterator.hasNext()) {
                        Territory newTerritory = territoryIterator.next();

                        // Check if the merged territory has a region that is not yet stored. Add the region if needed
                        addSuburbIfNew(context, newTerritory.getRegion());

                        boolean bMerged = false;
                        Iterator<Territory> territoryIterator2 = managedTerritories.iterator();
                        while (territoryIterator2.hasNext()) {
                            Territory territory = territoryIterator2.next();
                            // mergingTerritory is set when the target id is seen and stays set for
                            // the incoming territories that follow.
                            if (territory.getId() == iTerritoryMergeId && iTerritoryMergeId != -1)
                                mergingTerritory = territory;

                            if (iTerritoryMergeId == -1 || territory.getId() == iTerritoryMergeId) {
                                boolean bTerritoryMerged = territory.merge(context, newTerritory);
                                if (bTerritoryMerged) {
                                    bMerged = true;
                                    break;
                                }
                            }
                        }

                        if (!bMerged) {
                            // bFixHousehold becomes true when bFixHouseholder is set and any visit
                            // in the incoming territory names a householder. It is passed on to
                            // importMerge.
                            boolean bFixHousehold = false;
                            for (Street street : newTerritory.getStreets()) {
                            Iterator<Address> addressIterator = street.getAddresses().iterator();
                            while (addressIterator.hasNext()) {
                                Address address = addressIterator.next();

                                Iterator<Visit> visitIterator = address.getVisits().iterator();
                                while (visitIterator.hasNext()) {
                                    Visit visit = visitIterator.next();

                                    if (visit.getHouseHolder() != 0 && bFixHouseholder) {
                                        // Need to fix house holder
                                        bFixHousehold = true;
                                    }
                                }
                            }
                        }

                            if(mergingTerritory == null) {
                                // There is no territory to merge into, so add the territory
                                addTerritory(realm, newTerritory);
                            } else {
                                mergingTerritory.importMerge(context, realm, newTerritory, bFixHousehold);
                            }

                            DeletionManager.getInstance(context).removeFromList(newTerritory);
                        }
                    }
                }
            }, isManaged());
        } catch (Exception e) {
            LogToSD.write("merge", "Exception cought: " + e.getMessage() + (e.getCause() != null ? e.getCause().toString() : ""));
            LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(e));
            return false;
        } finally {
            realm.close();
        }

        return true;
    }

    /**
     * Merges persons only, matching with merge(..., false). Unmatched persons are added and taken
     * off DeletionManager's list, and each person's suburb and city are registered. Returns false
     * if the write throws.
     */
    public boolean merge(final Context context, final Collection<Person> persons) {
        // Merge persons list

        final Realm realm = Realm.getDefaultInstance();

        try {
            RealmHelper.write(new RealmHelper.Writer() {
                @Override
                public void write() {
                    RealmResults<Person> currentPersons = realm.where(Person.class).findAll();

                    Iterator<Person> personIterator = persons.iterator();
                    while (personIterator.hasNext()) {
                        Person newPerson = personIterator.next();
                        boolean bMerged = false;
                        Iterator<Person> personIterator2 = currentPersons.iterator();
                        while (personIterator2.hasNext()) {
                            Person person = personIterator2.next();
                            boolean bPersonMerged = person.merge(newPerson, false);
                            if (bPersonMerged) {
                                bMerged = true;
                                break;
                            }
                        }

                        if (!bMerged) {
                            addPerson(realm, newPerson);
                            DeletionManager.getInstance(context).removeFromList(newPerson);
                        }

                        // Add suburbs from person list to global list
                        addSuburbIfNew(context, newPerson.getSuburb());
                        addCityIfNew(context, newPerson.getCity());
                    }
                }
            });
        } catch (Exception e) {
            LogToSD.write("merge", "Exception cought: " + e.getMessage() + (e.getCause() != null ? e.getCause().toString() : ""));
            LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(e));
            return false;
        } finally {
            realm.close();
        }

        return true;
    }

    /**
     * Merges another manager's plain lists with householder fixing turned on. Pass -1 to let
     * territories merge with any stored territory.
     */
    public boolean merge(Context context, MinistryManager ministryManager, long iTerritoryMergeId) {
        return merge(context, ministryManager.unmanagedTerritoryList, ministryManager.unmanagedPersonList, iTerritoryMergeId, true);
    }

    /**
     * Throws NullPointerException with a message for null; otherwise the key is simply the
     * person's id.
     */
    public long getPersonKey(Person person) {
        if (person == null)
            throw new NullPointerException("Try to find a person that is null!");

        return person.getId();
    }

    /**
     * Version written into every saved and exported file. Every loader refuses a file with a
     * higher version by throwing FileVersionException.
     */
    public static int getLatestFileVersion() {
        return 27;
    }

    /**
     * Accessors required by the Realm proxy interface this class implements; each one reads or
     * writes its field directly.
     */
    @Override
    public long realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(long value) {
        this.id = value;
    }

    @Override
    public RealmList realmGet$suburbs() {
        return suburbs;
    }

    @Override
    public void realmSet$suburbs(RealmList value) {
        this.suburbs = value;
    }

    @Override
    public RealmList realmGet$cities() {
        return cities;
    }

    @Override
    public void realmSet$cities(RealmList value) {
        this.cities = value;
    }

    @Override
    public RealmList realmGet$scriptures() {
        return scriptures;
    }

    @Override
    public void realmSet$scriptures(RealmList value) {
        this.scriptures = value;
    }

    @Override
    public Date realmGet$mSuburbDate() {
        return mSuburbDate;
    }

    @Override
    public void realmSet$mSuburbDate(Date value) {
        this.mSuburbDate = value;
    }

    @Override
    public Date realmGet$mCitiesDate() {
        return mCitiesDate;
    }

    @Override
    public void realmSet$mCitiesDate(Date value) {
        this.mCitiesDate = value;
    }

    @Override
    public Date realmGet$mScripturesDate() {
        return mScripturesDate;
    }

    @Override
    public void realmSet$mScripturesDate(Date value) {
        this.mScripturesDate = value;
    }

    /**
     * Plain case-sensitive String.compareTo order. The duplicate checks in addSuburbIfNew and
     * addCityIfNew ignore case, so those methods never add both 'north' and 'North'.
     */
    private class NameCompare implements Comparator<String> {

        @Override
        public int compare(String strA, String strB) {
            return strA.compareTo(strB);
        }

    }

}
