/*
 * Keeps the app's publication catalogue in one Realm row whose primary key is always 1. The row
 * holds six sorted name lists, picked by type codes 0, 1, 3, 4, 5 and 6, and three alias lists
 * keyed by a year-and-month number. getInstance finds or creates that row under a static lock. The
 * add, delete and alias setters change it inside RealmHelper.write and stamp the date. save writes
 * every list through a Jackson generator, and load rebuilds every list from a parser. loadFromFile
 * reads the Smile file Publications.bin and deletes it after a good load, and merge loads into an
 * unmanaged copy and folds it into this row.
 */
package com.caldanix.fieldservice.internal.report;

import android.content.Context;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.ministry.AliasesMap;
import com.caldanix.fieldservice.internal.ministry.DeletionManager;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.utils.FileVersionException;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.PerfToSD;
import com.caldanix.fieldservice.utils.comparators.AlphanumRealmStringComparator;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_caldanix_fieldservice_internal_report_PublicationManagerRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/****
 * This file is only and only used for storing, saving, loading, merging of the publication file.
 *
 */
public class PublicationManager extends RealmObject
        implements com_caldanix_fieldservice_internal_report_PublicationManagerRealmProxyInterface {
    /**
     * The constructor sets the key to 1 and getInstance creates the row with key 1, so Realm can
     * hold only one row of this class.
     */
    @PrimaryKey
    public long 		id;
    /**
     * Set to the current time when the object is built and by the methods that change names or
     * aliases; load reads it back from the stored milliseconds.
     */
    private Date 		date;
    /**
     * The six string lists match the type codes used below: marrBooks 0, marrBroschures 1,
     * marrTracts 3, marrVideos 4, marrOther 5 and marrMovies 6; code 2 selects no list.
     */
    RealmList<String> marrBooks;
    RealmList<String> marrBroschures;
    RealmList<String> marrTracts;
    RealmList<String> marrVideos;
    RealmList<String> marrOther;
    RealmList<String> marrMovies;
    /**
     * The alias lists hold id and alias pairs: magazineMap for the combined watchtower and awake
     * case, watchtowerMap for watchtower only, and awakeMap for awake only; ids come from the date
     * scheme in getMagazineAlias.
     */
    RealmList<AliasesMap> magazineMap;
    RealmList<AliasesMap> watchtowerMap;
    RealmList<AliasesMap> awakeMap;

    /**
     * Static, so every thread shares it, and it makes the find-or-create step in getInstance run
     * one caller at a time.
     */
    private static Lock instanceLock = new ReentrantLock();
    /**
     * Realm builds proxies through this constructor, and merge builds an unmanaged copy with it;
     * either way the object leaves with key 1, no null lists and the current date.
     */
    public PublicationManager() {
        //Attach the realm context when created as a proxy
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$id(1);
        // Each list is created only when null, so every method can iterate the lists without null
        // checks, including on the unmanaged copy used by merge.
        if (realmGet$marrBooks() == null) realmSet$marrBooks(new RealmList<>());
        if (realmGet$marrTracts() == null) realmSet$marrTracts(new RealmList<>());
        if (realmGet$marrVideos() == null) realmSet$marrVideos(new RealmList<>());
        if (realmGet$marrBroschures() == null) realmSet$marrBroschures(new RealmList<>());
        if (realmGet$marrOther() == null) realmSet$marrOther(new RealmList<>());
        if (realmGet$marrMovies() == null) realmSet$marrMovies(new RealmList<>());
        if (realmGet$awakeMap() == null) realmSet$awakeMap(new RealmList<>());
        if (realmGet$watchtowerMap() == null) realmSet$watchtowerMap(new RealmList<>());
        if (realmGet$magazineMap() == null) realmSet$magazineMap(new RealmList<>());
        realmSet$date(new Date());
    }

    /**
     * Return the saved instance of all publications
     * @return
     */
    public static PublicationManager getInstance(Realm realmInstance) {
        // Returns the single row, creating it when missing; the caller's Realm instance is used
        // for the query and for any write.
        PublicationManager instance = null;
        try {
            instanceLock.lock();
            // First try the current view of the Realm.
            instance = realmInstance.where(PublicationManager.class)
                    .findFirst();

            // Only outside a transaction is the view refreshed and queried again, which picks up a
            // row that another thread may already have committed.
            if (instance == null && !realmInstance.isInTransaction()) {
                realmInstance.refresh();
                instance = realmInstance.where(PublicationManager.class)
                        .findFirst();
            }

            if (instance == null) {
                // When the caller already holds a transaction, the row is created inside it and
                // left for the caller to commit; otherwise this method opens and commits its own.
                boolean transactionByCaller = realmInstance.isInTransaction();
                if (!transactionByCaller) {
                    realmInstance.beginTransaction();
                }
                // Creates the row with primary key 1, the same key the constructor sets.
                instance = realmInstance.createObject(PublicationManager.class, 1);
                if (!transactionByCaller) {
                    realmInstance.commitTransaction();
                }
            }

        } finally {
            // Released in finally, so a failing query or write still frees the lock for other
            // threads.
            instanceLock.unlock();
        }

        return instance;
    }

    /**
     * Get the magazine Alias identificator from database
     * @param Watchtower
     * @param Awake
     * @param D
     * @return
     */
    public String getMagazineAlias(boolean Watchtower, boolean Awake, Date D) {
        // Turns the date into an id and looks it up in the list picked by the two flags. Example:
        // with both flags set and a date in April 2023, Calendar.MONTH is 3, which rounds down to
        // 2, so the id is 2023*100+2 = 202302. A watchtower-only date in July 2023 keeps month 6,
        // giving 202306, then is scaled to 20230600.
        Calendar c = Calendar.getInstance();
        c.setTime(D);

        // Watchtower without awake is the only case treated as biannual here, and the only case
        // that skips rounding and gets the scaled id.
        boolean biannual = Watchtower && !Awake;

        //Round down to an even month unless this is a watchtower-only alias
        if (c.get(Calendar.YEAR)>=2018 && !biannual) {
            int month = c.get(Calendar.MONTH); //Get the month
            int remainder = month % 2;
            c.set(Calendar.MONTH, month - remainder);
        }

        //Prepare the search ID
        int id = c.get(Calendar.YEAR)*100 + c.get(Calendar.MONTH);
        // From 2022 on, watchtower-only ids are multiplied by 100 so they can't equal an id made
        // by the unscaled scheme, e.g. 202306 becomes 20230600.
        if (c.get(Calendar.YEAR) >= 2022 && biannual) {
            id = id*100; //Make the ID bigger if this is a watchtower, 2022
        }

        AliasesMap found = null;

        // The first entry with a matching id wins; setMagazineAlias keeps ids unique per list, so
        // there is at most one match.
        if (Watchtower && Awake) { //Watchtower and Awake combined
            for (AliasesMap a: realmGet$magazineMap()) {
                if (a.realmGet$id() == id) {
                    found = a;
                    break;
                }
            }
        } else if (Watchtower) { //Only watchtower
            for (AliasesMap a: realmGet$watchtowerMap()) {
                if (a.realmGet$id() == id) {
                    found = a;
                    break;
                }
            }
        } else if (Awake) { //Only awake
            for (AliasesMap a: realmGet$awakeMap()) {
                if (a.realmGet$id() == id) {
                    found = a;
                    break;
                }
            }
        }

        // An empty string means either no entry for that id or both flags false.
        return found == null ? "" : found.realmGet$alias();
    }

    /**
     * Add a new magazine Alias ID to the database
     * @param Watchtower
     * @param Awake
     * @param D
     * @param Alias
     */
    public void setMagazineAlias(final boolean Watchtower, final boolean Awake, final Date D, final String Alias) {
        // The id is built exactly as in getMagazineAlias, and the two must stay in step or stored
        // aliases will no longer be found.
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Calendar c = Calendar.getInstance();
                c.setTime(D);

                boolean biannual = Watchtower && !Awake;

                //Round down to an even month unless this is a watchtower-only alias
                if (c.get(Calendar.YEAR)>=2018 && !biannual) {
                    int month = c.get(Calendar.MONTH); //Get the month
                    int remainder = month % 2;
                    c.set(Calendar.MONTH, month - remainder);
                }

                //Prepare the search ID
                int id = c.get(Calendar.YEAR)*100 + c.get(Calendar.MONTH);
                if (c.get(Calendar.YEAR) >= 2022 && biannual) {
                    id = id*100; //Make the ID bigger if this is a watchtower, 2022
                }


                // Any entry with the same id is removed before the new one is added, so each list
                // holds at most one alias per id. With both flags false nothing is stored, but the
                // date is still updated.
                if (Watchtower && Awake) { //Watchtower and Awake combined
                    removeOld(realmGet$magazineMap(), id);
                    AliasesMap a = new AliasesMap(id, Alias);
                    realmGet$magazineMap().add(a);
                } else if (Watchtower) { //Only watchtower
                    removeOld(realmGet$watchtowerMap(), id);
                    AliasesMap a = new AliasesMap(id, Alias);
                    realmGet$watchtowerMap().add(a);
                } else if (Awake) { //Only awake
                    removeOld(realmGet$awakeMap(), id);
                    AliasesMap a = new AliasesMap(id, Alias);
                    realmGet$awakeMap().add(a);
                }

                // The outer object's date is stamped, not a field of the anonymous Writer.
                PublicationManager.this.realmSet$date(new Date());
            }
        });
    }

    /**
     * Remove old entries with the same ID
     * @param map
     * @param id
     */
    private void removeOld(RealmList<AliasesMap> map, int id) {
        // Walks from the end so removing an element doesn't shift the ones still to be checked;
        // every match is removed, not only the first.
        for (int i=map.size()-1; i>=0; i--) {
            AliasesMap a = map.get(i);
            if (a.realmGet$id() == id) {
                map.remove(i);
            }
        }
    }

    /**
     * Get all the publications
     * @param Type
     * @return
     */
    public List<String> getPublications(int Type) {
        // Returns the live list rather than a copy, so callers see later changes; for code 2 or
        // any unknown code the result is null.
        List<String> list = null;
        switch(Type) {
            case 0: {
                list = realmGet$marrBooks();
                break;
            }
            case 1: {
                list = realmGet$marrBroschures();
                break;
            }
            case 4: {
                list = realmGet$marrVideos();
                break;
            }
            case 3: {
                list = realmGet$marrTracts();
                break;
            }
            case 5: {
                list = realmGet$marrOther();
                break;
            }
            case 6: {
                list = realmGet$marrMovies();
                break;
            }
        }

        return list; //Return the list
    }

    /**
     * Return index of a publication item
     * @param Type
     * @param Name
     * @return
     */
    public int getPublicationIndex(int Type, String Name) {
        // The name is trimmed to match addPublication, which stores trimmed names; Name must not
        // be null.
        Name = Name.trim();
        int count = 0;
        // The index is a position in the sorted list and is -1 when the name is absent or the type
        // code is unknown.
        switch (Type) {
            case 0: {
                for (String item: realmGet$marrBooks()) {
                    if (item.equals(Name)) {
                        return count;
                    }
                    count++;
                }
                return -1;
            }
            case 1: {
                for (String item: realmGet$marrBroschures()) {
                    if (item.equals(Name)) {
                        return count;
                    }
                    count++;
                }
                return -1;
            }
            case 4: {
                for (String item: realmGet$marrVideos()) {
                    if (item.equals(Name)) {
                        return count;
                    }
                    count++;
                }
                return -1;
            }
            case 3: {
                for (String item: realmGet$marrTracts()) {
                    if (item.equals(Name)) {
                        return count;
                    }
                    count++;
                }
                return -1;
            }
            case 5: {
                for (String item: realmGet$marrOther()) {
                    if (item.equals(Name)) {
                        return count;
                    }
                    count++;
                }
                return -1;
            }
            case 6: {
                for (String item: realmGet$marrMovies()) {
                    if (item.equals(Name)) {
                        return count;
                    }
                    count++;
                }
                return -1;
            }
        }

        return -1;
    }

    /**
     * Add a publication item if it is not already in the list
     * @param cCal
     * @param Type
     * @param Name
     */
    public void addPublication(final Context cCal, final int Type, final String Name) {
        // Null or empty names return before any transaction is opened.
        if (Name == null || Name.isEmpty()) {
            return;
        }

        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                boolean bFound = false;
                // Trimming can leave an empty string, such as for "   ", which is rejected here.
                String name = Name.trim();
                if (name == null || name.trim().length() <= 0) return;

                //No need to complicate the parsing. Instead, check all different types:

                if (Type == 0) {
                    for (String b: realmGet$marrBooks()) {
                        if (b.equals(name)) {
                            bFound = true;
                            break;
                        }
                    }

                    if (!bFound) {
                        // Removing the name from the deletion record and saving it before adding
                        // means the name is no longer listed as deleted once it is back.
                        DeletionManager.getInstance(cCal).removeFromList(name, 9).save(cCal);

                        realmGet$marrBooks().add(name); //Add the item to the list
                        // Re-sorting after each append keeps the list in alphanumeric order, so
                        // indices from getPublicationIndex follow that order.
                        sort(realmGet$marrBooks());

                        //Search for the new position of the item
                        for (String b: realmGet$marrBooks()) {
                            if (b.equals(name)) {
                                break;
                            }
                        }
                    }
                } else if (Type == 1) {
                    for (String b: realmGet$marrBroschures()) {
                        if (b.equals(name)) {
                            bFound = true;
                            break;
                        }
                    }

                    if (!bFound) {
                        DeletionManager.getInstance(cCal).removeFromList(name, 10).save(cCal);

                        realmGet$marrBroschures().add(name); //Add the item to the list
                        sort(realmGet$marrBroschures());

                        //Search for the new position of the item
                        for (String b: realmGet$marrBroschures()) {
                            if (b.equals(name)) {
                                break;
                            }
                        }
                    }
                } else if (Type == 3) {
                    for (String b: realmGet$marrTracts()) {
                        if (b.equals(name)) {
                            bFound = true;
                            break;
                        }
                    }

                    if (!bFound) {
                        DeletionManager.getInstance(cCal).removeFromList(name, 12).save(cCal);

                        realmGet$marrTracts().add(name); //Add the item to the list
                        sort(realmGet$marrTracts());

                        //Search for the new position of the item
                        for (String b: realmGet$marrTracts()) {
                            if (b.equals(name)) {
                                break;
                            }
                        }
                    }
                } else if (Type == 4) {
                    for (String b: realmGet$marrVideos()) {
                        if (b.equals(name)) {
                            bFound = true;
                            break;
                        }
                    }

                    if (!bFound) {
                        DeletionManager.getInstance(cCal).removeFromList(name, 13).save(cCal);

                        realmGet$marrVideos().add(name); //Add the item to the list
                        sort(realmGet$marrVideos());

                        //Search for the new position of the item
                        for (String b: realmGet$marrVideos()) {
                            if (b.equals(name)) {
                                break;
                            }
                        }
                    }
                } else if (Type == 5) {
                    for (String b: realmGet$marrOther()) {
                        if (b.equals(name)) {
                            bFound = true;
                            break;
                        }
                    }

                    if (!bFound) {
                        DeletionManager.getInstance(cCal).removeFromList(name, 11).save(cCal);

                        realmGet$marrOther().add(name); //Add the item to the list
                        sort(realmGet$marrOther());

                        //Search for the new position of the item
                        for (String b: realmGet$marrOther()) {
                            if (b.equals(name)) {
                                break;
                            }
                        }
                    }
                } else if (Type == 6) {

                    for (String b: realmGet$marrMovies()) {
                        if (b.equals(name)) {
                            bFound = true;
                            break;
                        }
                    }

                    if (!bFound) {
                        DeletionManager.getInstance(cCal).removeFromList(name, 14).save(cCal);

                        realmGet$marrMovies().add(name); //Add the item to the list
                        sort(realmGet$marrMovies());

                        //Search for the new position of the item
                        for (String b: realmGet$marrMovies()) {
                            if (b.equals(name)) {
                                break;
                            }
                        }
                    }
                }

                // Stamped even when the name was already present or the type code matched no
                // branch.
                PublicationManager.this.realmSet$date(new Date());
            }
        });
    }

    /**
     * Delete a single string from realm list
     * @param list
     * @param String
     */
    private void deletePublication(RealmList<String> list, String String) {
        // Removes only the first exact match and uses no trimming, so the caller must pass the
        // stored form of the name.
        for (int i=0; i<list.size(); i++) {
            if (list.get(i).equals(String)) {
                list.deleteFromRealm(i);
                break;
            }
        }
    }

    /**
     * Delete a single string from the list and record the deletion
     * @param Type
     * @param String
     */
    public void deletePublication(final Context cSave, final int Type, final String String) {
        // Removes the name and records the deletion in DeletionManager with the same per-type
        // codes that addPublication clears. Unknown codes change nothing but still update the
        // date.
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (Type == 0) {
                    deletePublication(realmGet$marrBooks(), String);
                    DeletionManager.getInstance(cSave).deleteString(String, 9);
                } else if (Type == 1) {
                    deletePublication(realmGet$marrBroschures(), String);
                    DeletionManager.getInstance(cSave).deleteString(String, 10);
                } else if (Type == 3) {
                    deletePublication(realmGet$marrTracts(), String);
                    DeletionManager.getInstance(cSave).deleteString(String, 12);
                } else if (Type == 4) {
                    deletePublication(realmGet$marrVideos(), String);
                    DeletionManager.getInstance(cSave).deleteString(String, 13);
                } else if (Type == 5) {
                    deletePublication(realmGet$marrOther(), String);
                    DeletionManager.getInstance(cSave).deleteString(String, 11);
                } else if (Type == 6) {
                    deletePublication(realmGet$marrMovies(), String);
                    DeletionManager.getInstance(cSave).deleteString(String, 14);
                }

                PublicationManager.this.realmSet$date(new Date());
            }
        });
    }

    /**
     * Delete a single string from the list without recording the deletion
     * @param Type
     * @param String
     */
    public void deletePublicationNoSync(final int Type, final String String) {
        // Removes by value without touching DeletionManager or the date, so nothing records that
        // the name was removed.
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (Type == 0) {
                    realmGet$marrBooks().remove(String);
                } else if (Type == 1) {
                    realmGet$marrBroschures().remove(String);
                } else if (Type == 3) {
                    realmGet$marrTracts().remove(String);
                } else if (Type == 4) {
                    realmGet$marrVideos().remove(String);
                } else if (Type == 5) {
                    realmGet$marrOther().remove(String);
                } else if (Type == 6) {
                    realmGet$marrMovies().remove(String);
                }
            }
        });
    }

    ///////////////////
    ///  Save/Load  ///
    ///////////////////
    public boolean save(JsonGenerator jg) {
        // Writes one object with FileVersion first, then Date in milliseconds, six string arrays
        // and three alias objects. Putting FileVersion first lets load reject a newer file before
        // reading any lists. Returns false after logging any failure; the generator is flushed but
        // not closed, so the caller owns it.
        try {
            PerfToSD.start();

            jg.writeStartObject(); //{

            jg.writeNumberField("FileVersion", getLatestFileVersion());
            jg.writeNumberField("Date", realmGet$date().getTime());

            // Each array holds the names in their stored sorted order; a null list is written as
            // an empty array.
            jg.writeArrayFieldStart("Books");
            if (realmGet$marrBooks() != null) {
                for (String temp : realmGet$marrBooks()) {
                    jg.writeString(temp);
                }
            }

            jg.writeEndArray();

            jg.writeArrayFieldStart("Broschures");
            if (realmGet$marrBroschures() != null) {
                for (String temp : realmGet$marrBroschures()) {
                    jg.writeString(temp);
                }
            }

            jg.writeEndArray();

            jg.writeArrayFieldStart("Other");
            if (realmGet$marrOther() != null) {
                for (String temp : realmGet$marrOther()) {
                    jg.writeString(temp);
                }
            }

            jg.writeEndArray();

            jg.writeArrayFieldStart("Movies");
            if (realmGet$marrMovies() != null) {
                for (String temp : realmGet$marrMovies()) {
                    jg.writeString(temp);
                }
            }

            jg.writeEndArray();

            jg.writeArrayFieldStart("Videos");
            if (realmGet$marrVideos() != null) {
                for (String temp : realmGet$marrVideos()) {
                    jg.writeString(temp);
                }
            }

            jg.writeEndArray();

            jg.writeArrayFieldStart("Tracts");
            if (realmGet$marrTracts() != null) {
                for (String temp : realmGet$marrTracts()) {
                    jg.writeString(temp);
                }
            }

            jg.writeEndArray();

            // Each alias object repeats the K and N keys once per entry, e.g.
            // {"K":202302,"N":"x","K":202304,"N":"y"}; load reads them in order and pairs each K
            // with the next N.
            jg.writeObjectFieldStart("Magazines");
                if (realmGet$magazineMap() != null) {
                    for (AliasesMap a : realmGet$magazineMap()) {
                        int ID = a.realmGet$id();
                        String alias = a.realmGet$alias();

                        jg.writeNumberField("K", ID);
                        jg.writeStringField("N", alias);
                    }
                }
            jg.writeEndObject();

            jg.writeObjectFieldStart("Watchtower");
                if (realmGet$watchtowerMap() != null) {
                    for (AliasesMap a: realmGet$watchtowerMap()) {
                        int ID = a.realmGet$id();
                        String alias = a.realmGet$alias();

                        jg.writeNumberField("K", ID);
                        jg.writeStringField("N", alias);
                    }
                }
            jg.writeEndObject();

            jg.writeObjectFieldStart("Awake");
                if (realmGet$awakeMap() != null) {
                    for (AliasesMap a: realmGet$awakeMap()) {
                        int ID = a.realmGet$id();
                        String alias = a.realmGet$alias();

                        jg.writeNumberField("K", ID);
                        jg.writeStringField("N", alias);
                    }
                }
            jg.writeEndObject();

            jg.writeEndObject(); //}
            // Flushes so the bytes reach the underlying output before the method returns true.
            jg.flush();

            PerfToSD.stop("Save publication file");

            return true;

        } catch (Exception e) {
            LogToSD.write("PublicManager.save", "Exception cought: " + e.getMessage() + (e.getCause() != null ? e.getCause().toString() : ""));
            LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(e));
        }
        return false;
    }

    /**
     * Load a file from the disk
     * @param c
     * @return
     */
    public boolean loadFromFile(Context c) {
        JsonParser jp = null;
        FileInputStream ofStream = null;
        boolean returnBool = false;

        // The File check and openFileInput refer to the same file in the app's private files
        // directory.
        File file = new File(c.getFilesDir() + "/Publications.bin");
        try {
            if (file.exists()) {
                JsonFactory jf = new SmileFactory();
                ofStream = c.openFileInput("Publications.bin");

                if (ofStream != null) {
                    jp = jf.createParser(ofStream);
                    // Passes true so load opens and commits its own transaction on the default
                    // Realm.
                    returnBool = load(jp, true);
                }
            }
        } catch (Exception e) {
            LogToSD.write("PublicationManager.load", "Exception cought: " + e.getMessage() + (e.getCause() != null ? e.getCause().toString() : ""));
            LogToSD.write("PublicationManager.load", HelpFunctions.getStackTrace(e));
            returnBool = false;
        } finally {
            // Both the stream and the parser are closed in finally, even after a failed load, and
            // any error from closing is ignored.
            try {
                if (ofStream != null) {
                    ofStream.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (jp != null) {
                    jp.close();
                }
            } catch (Exception ignored) {
            }
        }

        //Delete the file if no error occurred
        if (returnBool) {
            // The file is deleted only after a good load, so a failed or partial read leaves it
            // for another try.
            file.delete();
        }

        return returnBool;
    }

    /**
     * Load a json object
     * @param jp
     * @return
     */
    public boolean load(JsonParser jp, boolean noPreviousRealmTransaction) {
        // Replaces all lists with the parser's content. It opens its own default Realm instance
        // and closes it in finally. With noPreviousRealmTransaction true, it opens and commits a
        // transaction unless one is already running; with false, the default Realm must not be in
        // a transaction, or the check below fails the load.
        boolean bloadedCorrectly = true;
        Realm realm = Realm.getDefaultInstance();
        // Recorded before any begin, so only a transaction opened here is later committed or
        // cancelled here.
        boolean realm_in_transaction = realm.isInTransaction();
        try {
            if (!realm_in_transaction && noPreviousRealmTransaction) {
                realm.beginTransaction();
            }

            //Clear the existing lists
            if (isManaged()) {
                realmGet$marrVideos().deleteAllFromRealm();
                realmGet$magazineMap().deleteAllFromRealm();
                realmGet$marrBooks().deleteAllFromRealm();
                realmGet$marrBroschures().deleteAllFromRealm();
                realmGet$marrMovies().deleteAllFromRealm();
                realmGet$marrOther().deleteAllFromRealm();
                realmGet$marrTracts().deleteAllFromRealm();
                realmGet$awakeMap().deleteAllFromRealm();
                realmGet$watchtowerMap().deleteAllFromRealm();
            } else {
                realmGet$marrVideos().clear();
                realmGet$magazineMap().clear();
                realmGet$marrBooks().clear();
                realmGet$marrBroschures().clear();
                realmGet$marrMovies().clear();
                realmGet$marrOther().clear();
                realmGet$marrTracts().clear();
                realmGet$awakeMap().clear();
                realmGet$watchtowerMap().clear();
            }

            // Defaults to the current version when the file has no FileVersion field.
            int FileVersion = getLatestFileVersion();

            // Steps over the START_OBJECT token; the loop then reads field names until the closing
            // END_OBJECT.
            jp.nextToken(); //Start object
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldname = jp.getCurrentName();
                // Moves onto the value, so the branches below read it or, for arrays and objects,
                // stand on its start token.
                jp.nextToken();

                if ("FileVersion".equals(fieldname)) {
                    FileVersion = jp.getIntValue();

                    // A file written by a newer format version is refused; the exception is caught
                    // below, the transaction is cancelled and false is returned.
                    if (FileVersion > getLatestFileVersion()) {
                        throw new FileVersionException("Newer file version");
                    }
                } else if ("Date".equals(fieldname)) {
                    realmSet$date(new Date(jp.getLongValue()));
                } else if ("Books".equals(fieldname)) { //All books which exist
                    // Names are added in file order without re-sorting, so the list keeps the
                    // order save wrote.
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        realmGet$marrBooks().add(jp.getText());
                    }
                } else if ("Videos".equals(fieldname)) { //All videos which exist
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        realmGet$marrVideos().add(jp.getText());
                    }
                } else if ("Tracts".equals(fieldname)) { //All tracts which exist
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        realmGet$marrTracts().add(jp.getText());
                    }
                } else if ("Broschures".equals(fieldname)) { //All broschures which exist
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        realmGet$marrBroschures().add(jp.getText());
                    }
                } else if ("Other".equals(fieldname)) { //All other items which exist
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        realmGet$marrOther().add(jp.getText());
                    }
                } else if ("Movies".equals(fieldname)) { //All movies which exist
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        realmGet$marrMovies().add(jp.getText());
                    }
                } else if ("Magazines".equals(fieldname)) { //Magazines
                    int ID = -1;
                    String alias = null;
                    // Reads K and N pairs until the object closes. An entry is added once both the
                    // id and the alias are set, and both are then reset, e.g. K 202302 followed by
                    // N "x" gives one entry.
                    while (jp.nextToken() != JsonToken.END_OBJECT) { //Read all objects in Magazine
                        String value = jp.getCurrentName();
                        jp.nextToken();

                        if ("K".equals(value)) {
                            ID = jp.getIntValue();
                        } else if ("N".equals(value)) {
                            alias = jp.getText();
                        } else {
                            // Any key other than K or N aborts the whole load; the message names
                            // the outer field, not the unknown key.
                            throw new IllegalStateException("Unrecognized field '" + fieldname + "'!");
                        }

                        if (ID != -1 && alias != null) {
                            AliasesMap c = new AliasesMap(ID, alias);
                            realmGet$magazineMap().add(c);

                            //Reset
                            ID = -1;
                            alias = null;
                        }
                    }
                } else if ("Watchtower".equals(fieldname)) { //Magazines
                    int ID = -1;
                    String alias = null;
                    while (jp.nextToken() != JsonToken.END_OBJECT) { //Read all objects in Magazine
                        String value = jp.getCurrentName();
                        jp.nextToken();

                        if ("K".equals(value)) {
                            ID = jp.getIntValue();
                        } else if ("N".equals(value)) {
                            alias = jp.getText();
                        } else {
                            throw new IllegalStateException("Unrecognized field '" + fieldname + "'!");
                        }

                        if (ID != -1 && alias != null) {
                            AliasesMap c = new AliasesMap(ID, alias);
                            realmGet$watchtowerMap().add(c);

                            //Reset
                            ID = -1;
                            alias = null;
                        }
                    }
                } else if ("Awake".equals(fieldname)) { //Magazines
                    int ID = -1;
                    String alias = null;
                    while (jp.nextToken() != JsonToken.END_OBJECT) { //Read all objects in Magazine
                        String value = jp.getCurrentName();
                        jp.nextToken();

                        if ("K".equals(value)) {
                            ID = jp.getIntValue();
                        } else if ("N".equals(value)) {
                            alias = jp.getText();
                        } else {
                            throw new IllegalStateException("Unrecognized field '" + fieldname + "'!");
                        }

                        if (ID != -1 && alias != null) {
                            AliasesMap c = new AliasesMap(ID, alias);
                            realmGet$awakeMap().add(c);

                            //Reset
                            ID = -1;
                            alias = null;
                        }
                    }
                } else {
                    // An unknown top-level field aborts the load, so a file with extra fields is
                    // rejected as a whole.
                    throw new IllegalStateException("Unrecognized field '" + fieldname + "'!");
                }
            }


            // The transaction state must match the flag: it is open when the flag is true and
            // closed when it is false. A mismatch throws and turns into a false result.
            if (realm.isInTransaction() != noPreviousRealmTransaction) {
                throw new RuntimeException();
            }
            if (!realm_in_transaction && noPreviousRealmTransaction) {
                realm.commitTransaction();
            }
        } catch (Exception e) {
            // Cancelling undoes the list clearing done above as well, but only when this method
            // began the transaction; a caller's transaction is left for the caller.
            if (!realm_in_transaction && noPreviousRealmTransaction) {
                realm.cancelTransaction();
            }
            bloadedCorrectly = false;
            LogToSD.write("PublicationManager.load", "Exception cought: " + e.getMessage() + (e.getCause() != null ? e.getCause().toString() : ""));
            LogToSD.write("PublicationManager.load", HelpFunctions.getStackTrace(e));
        } finally {
            // Closes only the default instance opened at the top; other instances, such as the one
            // passed to getInstance, stay open.
            realm.close();
        }

        return bloadedCorrectly;
    }

    /**
     * Merge the incoming publication database with existing one. Works only for watchtower, awake and non-duplicate publication items!
     * @param jp
     */
    public boolean merge(JsonParser jp) {
        // Unmanaged, so loading into it changes nothing stored; load runs with false, so merge
        // must be called while the default Realm has no open transaction.
        final PublicationManager incoming = new PublicationManager(); //Unmanaged instance, not saved to realm
        boolean bloadedCorrectly = incoming.load(jp, false);

        // When the incoming data fails to load, the local row is left untouched and false is
        // returned.
        if (bloadedCorrectly) {
            RealmHelper.write(new RealmHelper.Writer() {
                @Override
                public void write() {
                    //Awake
                    for (int i=0; i<incoming.realmGet$awakeMap().size(); i++) {
                        int ID = incoming.realmGet$awakeMap().get(i).realmGet$id();

                        boolean bFound = false;
                        for (int j=0; j<realmGet$awakeMap().size(); j++) {
                            if (realmGet$awakeMap().get(j).realmGet$id() == ID) {
                                bFound = true;
                                realmGet$awakeMap().set(j, incoming.realmGet$awakeMap().get(i));
                                break;
                            }
                        }

                        if (!bFound) {
                            realmGet$awakeMap().add(incoming.realmGet$awakeMap().get(i));
                        }
                    }

                    //Watchtower
                    for (int i=0; i<incoming.realmGet$watchtowerMap().size(); i++) {
                        int ID = incoming.realmGet$watchtowerMap().get(i).realmGet$id();

                        boolean bFound = false;
                        for (int j=0; j<realmGet$watchtowerMap().size(); j++) {
                            if (realmGet$watchtowerMap().get(j).realmGet$id() == ID) {
                                bFound = true;
                                realmGet$watchtowerMap().set(j, incoming.realmGet$watchtowerMap().get(i));
                                break;
                            }
                        }

                        if (!bFound) {
                            realmGet$watchtowerMap().add(incoming.realmGet$watchtowerMap().get(i));
                        }
                    }

                    //Magazine
                    for (int i=0; i<incoming.realmGet$magazineMap().size(); i++) {
                        int ID = incoming.realmGet$magazineMap().get(i).realmGet$id();

                        boolean bFound = false;
                        for (int j=0; j<realmGet$magazineMap().size(); j++) {
                            if (realmGet$magazineMap().get(j).realmGet$id() == ID) {
                                bFound = true;
                                realmGet$magazineMap().set(j, incoming.realmGet$magazineMap().get(i));
                                break;
                            }
                        }

                        if (!bFound) {
                            realmGet$magazineMap().add(incoming.realmGet$magazineMap().get(i));
                        }
                    }

                    //Books
                    TreeSet<String> allBooks = new TreeSet<>();
                    for (String local: realmGet$marrBooks()) {
                        allBooks.add(local);
                    }
                    for (String incom: incoming.realmGet$marrBooks()) {
                        allBooks.add(incom);
                    }
                    // The stored list is emptied only after both sources are copied into the set,
                    // so no name is lost when it is rebuilt.
                    realmGet$marrBooks().deleteAllFromRealm();
                    for (String book: allBooks) {
                        realmGet$marrBooks().add(book);
                    }

                    //Videos
                    TreeSet<String> allVideos = new TreeSet<>();
                    for (String local: realmGet$marrVideos()) {
                        allVideos.add(local);
                    }
                    for (String incom: incoming.realmGet$marrVideos()) {
                        allVideos.add(incom);
                    }
                    realmGet$marrVideos().deleteAllFromRealm();
                    for (String book: allVideos) {
                        realmGet$marrVideos().add(book);
                    }

                    //Tracts
                    TreeSet<String> allTracts = new TreeSet<>();
                    for (String local: realmGet$marrTracts()) {
                        allTracts.add(local);
                    }
                    for (String incom: incoming.realmGet$marrTracts()) {
                        allTracts.add(incom);
                    }
                    realmGet$marrTracts().deleteAllFromRealm();
                    for (String book: allTracts) {
                        realmGet$marrTracts().add(book);
                    }

                    //Broschures
                    TreeSet<String> allBroschures = new TreeSet<>();
                    for (String local: realmGet$marrBroschures()) {
                        allBroschures.add(local);
                    }
                    for (String incom: incoming.realmGet$marrBroschures()) {
                        allBroschures.add(incom);
                    }
                    realmGet$marrBroschures().deleteAllFromRealm();
                    for (String book: allBroschures) {
                        realmGet$marrBroschures().add(book);
                    }

                    //Other
                    TreeSet<String> allOther = new TreeSet<>();
                    for (String local: realmGet$marrOther()) {
                        allOther.add(local);
                    }
                    for (String incom: incoming.realmGet$marrOther()) {
                        allOther.add(incom);
                    }
                    realmGet$marrOther().deleteAllFromRealm();
                    for (String book: allOther) {
                        realmGet$marrOther().add(book);
                    }

                    //Movies
                    TreeSet<String> allMovies = new TreeSet<>();
                    for (String local: realmGet$marrMovies()) {
                        allMovies.add(local);
                    }
                    for (String incom: incoming.realmGet$marrMovies()) {
                        allMovies.add(incom);
                    }
                    realmGet$marrMovies().deleteAllFromRealm();
                    for (String book: allMovies) {
                        realmGet$marrMovies().add(book);
                    }

                    //Date
                    PublicationManager.this.realmSet$date(new Date());
                }
            });
        }

        // Reports only whether the incoming data parsed; the write itself has no status here.
        return bloadedCorrectly;
    }


    /**
     * Sort a Realm list
     * @param list
     */
    private void sort(List<String> list) {
        // Sorts in place with the alphanumeric comparator, which is the order addPublication keeps
        // its lists in.
        Collections.sort(list, new AlphanumRealmStringComparator());
    }

    /**
     * Written by save as FileVersion; load refuses any file whose version is higher.
     */
    public static int getLatestFileVersion() {
        return 5;
    }

    /**
     * These realmGet$ and realmSet$ pairs read and write the fields directly, and every method
     * above goes through them instead of the fields.
     */
    @Override
    public RealmList<AliasesMap> realmGet$awakeMap() {
        return awakeMap;
    }

    @Override
    public Date realmGet$date() {
        return date;
    }

    @Override
    public long realmGet$id() {
        return id;
    }

    @Override
    public RealmList<AliasesMap> realmGet$magazineMap() {
        return magazineMap;
    }

    @Override
    public RealmList<String> realmGet$marrBooks() {
        return marrBooks;
    }

    @Override
    public RealmList<String> realmGet$marrBroschures() {
        return marrBroschures;
    }

    @Override
    public RealmList<String> realmGet$marrMovies() {
        return marrMovies;
    }

    @Override
    public RealmList<String> realmGet$marrOther() {
        return marrOther;
    }

    @Override
    public RealmList<String> realmGet$marrTracts() {
        return marrTracts;
    }

    @Override
    public RealmList<String> realmGet$marrVideos() {
        return marrVideos;
    }

    @Override
    public RealmList<AliasesMap> realmGet$watchtowerMap() {
        return watchtowerMap;
    }

    /**
     * The setters take raw RealmList parameters and store them unchecked, so callers must pass
     * lists of the right element type.
     */
    @Override
    public void realmSet$awakeMap(RealmList awakeMap) {
        this.awakeMap = awakeMap;
    }

    @Override
    public void realmSet$date(Date date) {
        this.date = date;
    }

    @Override
    public void realmSet$id(long id) {
        this.id = id;
    }

    @Override
    public void realmSet$magazineMap(RealmList magazineMap) {
        this.magazineMap = magazineMap;
    }

    @Override
    public void realmSet$marrBooks(RealmList marrBooks) {
        this.marrBooks = marrBooks;
    }

    @Override
    public void realmSet$marrBroschures(RealmList marrBroschures) {
        this.marrBroschures = marrBroschures;
    }

    @Override
    public void realmSet$marrMovies(RealmList marrMovies) {
        this.marrMovies = marrMovies;
    }

    @Override
    public void realmSet$marrOther(RealmList marrOther) {
        this.marrOther = marrOther;
    }

    @Override
    public void realmSet$marrTracts(RealmList marrTracts) {
        this.marrTracts = marrTracts;
    }

    @Override
    public void realmSet$marrVideos(RealmList marrVideos) {
        this.marrVideos = marrVideos;
    }

    @Override
    public void realmSet$watchtowerMap(RealmList watchtowerMap) {
        this.watchtowerMap = watchtowerMap;
    }
}
