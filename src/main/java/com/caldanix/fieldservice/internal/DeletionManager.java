/*
 * Keeps a persisted list of deletion records and replays them against the Realm database. Each
 * record holds an id or a name, the time it was deleted in milliseconds, and a type code. Every
 * delete call appends a record and rewrites Deletion.bin in private app storage as a Smile (binary
 * JSON) stream. The singleton loads that file when it is built and drops records older than two
 * weeks. removeFromList drops a record once the matching object has been edited after the
 * deletion. merge applies either this list or one parsed from another stream. For id-based
 * records, it deletes only objects whose own timestamp is earlier than the record's date.
 */
package com.caldanix.fieldservice.internal;

import android.content.Context;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.PerfToSD;
import com.caldanix.fieldservice.helpfunctions.RealmHelper;

import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DeletionManager {
    /**
     * This is null in instances built by the no-argument constructor, so those instances cannot
     * use the file-based save or load.
     */
    private final Context context;
    /**
     * Holds the records in insertion order. Duplicates are allowed, and nothing here checks for an
     * existing record with the same id.
     */
    private ArrayList<DeletedItem> mlstDeletedItems;

    /**
     * Type 4 marks a visit. Each delete call rewrites the whole file, so every call costs time in
     * proportion to the list size.
     */
    public void deleteItem(Visit visit) {
        DeletedItem item = new DeletedItem();
        item.iID = visit.getId();
        item.lDate = System.currentTimeMillis();
        item.eDeleteType = 4;
        mlstDeletedItems.add(item);
        save();
    }

    /**
     * Type 1 marks a territory.
     */
    public void deleteItem(Territory item) {
        DeletedItem i = new DeletedItem();
        i.iID = item.getId();
        i.lDate = System.currentTimeMillis();
        i.eDeleteType = 1;
        mlstDeletedItems.add(i);
        save();
    }

    /**
     * Takes a raw id rather than a Person object. Type 5 marks a person.
     */
    public void deletePersonItem(long id) {
        DeletedItem i = new DeletedItem();
        i.iID = id;
        i.lDate = System.currentTimeMillis();
        i.eDeleteType = 5;
        mlstDeletedItems.add(i);
        save();
    }

    /**
     * Type 3 marks an address.
     */
    public void deleteItem(Address item) {
        DeletedItem i = new DeletedItem();
        i.iID = item.getId();
        i.lDate = System.currentTimeMillis();
        i.eDeleteType = 3;
        mlstDeletedItems.add(i);
        save();
    }

    /**
     * Type 2 marks a street.
     */
    public void deleteItem(Street item) {
        DeletedItem i = new DeletedItem();
        i.iID = item.getId();
        i.lDate = System.currentTimeMillis();
        i.eDeleteType = 2;
        mlstDeletedItems.add(i);
        save();
    }

    /**
     * An id of -1 marks a name-based record, and save writes sString in the id slot. For example,
     * deleteString("X", 8) stores (-1, now, 8, "X"), which is written as "X", now, 8.
     */
    public void deleteString(String sString, int eDeleteType) {
        DeletedItem i = new DeletedItem();
        i.iID = -1;
        i.lDate = System.currentTimeMillis();
        i.eDeleteType = eDeleteType;
        i.sString = sString;
        mlstDeletedItems.add(i);
        save();
    }

    /**
     * Removes the first type-1 record with this territory's id whose date is earlier than the
     * territory's last update, so a later edit revives it. The break matters: removing inside a
     * for-each and then continuing would throw ConcurrentModificationException. The list is not
     * saved here, so the change stays in memory until a later save. Returns this so calls can be
     * chained.
     */
    public DeletionManager removeFromList(Territory item) {
        for (DeletedItem iItem : mlstDeletedItems) {
            if(iItem.eDeleteType == 1) {
                if(iItem.iID == item.getId()) {
                    if(iItem.lDate < item.getLastUpdated().getTime()) {
                        mlstDeletedItems.remove(iItem);
                        break;
                    }
                }
            }
        }
        return this;
    }

    /**
     * Compares against the address's last-edited time.
     */
    public DeletionManager removeFromList(Address item) {
        for (DeletedItem iItem : mlstDeletedItems) {
            if(iItem.eDeleteType == 3) {
                if(iItem.iID == item.getId()) {
                    if(iItem.lDate < item.getLastEdited().getTime()) {
                        mlstDeletedItems.remove(iItem);
                        break;
                    }
                }
            }
        }
        return this;
    }

    public DeletionManager removeFromList(Street item) {
        for (DeletedItem iItem : mlstDeletedItems) {
            if(iItem.eDeleteType == 2) {
                if(iItem.iID == item.getId()) {
                    if(iItem.lDate < item.getLastEdited().getTime()) {
                        mlstDeletedItems.remove(iItem);
                        break;
                    }
                }
            }
        }
        return this;
    }

    /**
     * For visits, the comparison uses the visit's own date, not an edit time.
     */
    public DeletionManager removeFromList(Visit item) {
        for (DeletedItem iItem : mlstDeletedItems) {
            if(iItem.eDeleteType == 4) {
                if(iItem.iID == item.getId()) {
                    if(iItem.lDate < item.getDate().getTime()) {
                        mlstDeletedItems.remove(iItem);
                        break;
                    }
                }
            }
        }
        return this;
    }

    /**
     * Uses getLastUpdate here, while merge compares persons against getLastEdited.
     */
    public DeletionManager removeFromList(Person item) {
        for (DeletedItem iItem : mlstDeletedItems) {
            if(iItem.eDeleteType == 5) {
                if(iItem.iID == item.getId()) {
                    if(iItem.lDate < item.getLastUpdate().getTime()) {
                        mlstDeletedItems.remove(iItem);
                        break;
                    }
                }
            }
        }
        return this;
    }

    /**
     * Matches only on type and name, with no date check. The string must not be null, because
     * equals is called on it.
     */
    public DeletionManager removeFromList(String string, int type) {
        for (DeletedItem iItem : mlstDeletedItems) {
            if(iItem.eDeleteType == type) {
                if(string.equals(iItem.sString)) {
                    mlstDeletedItems.remove(iItem);
                    break;
                }
            }
        }
        return this;
    }


    //region Save & Load

    private boolean save() {
        // Overwrites Deletion.bin through the stored context. It returns false, after logging, if
        // opening or writing throws, and returns the result of save(JsonGenerator) otherwise.
        FileOutputStream stream;
        JsonGenerator file;
        boolean ret = false;
        try {
            stream = context.openFileOutput("Deletion.bin", Context.MODE_PRIVATE);
            file = new SmileFactory().createGenerator(stream, JsonEncoding.UTF8);
            ret = save(file);
            stream.flush();
            file.close();
            stream.close();
        } catch (Exception e) {
            LogToSD.write("DeletionManager.save", "Exception cought: " + e.getMessage() + ((e.getCause() != null) ? e.getCause().toString() : ""));
            LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(e));
        }
        return ret;
    }

    public boolean save(Context context) {
        // Same as the private save, but uses the given context instead of the field, so a caller
        // can supply one explicitly.
        FileOutputStream stream;
        JsonGenerator file;
        boolean ret = false;
        try {
            stream = context.openFileOutput("Deletion.bin", Context.MODE_PRIVATE);
            file = new SmileFactory().createGenerator(stream, JsonEncoding.UTF8);
            ret = save(file);
            stream.flush();
            file.close();
            stream.close();
        } catch (Exception e) {
            LogToSD.write("DeletionManager.save", "Exception cought: " + e.getMessage() + ((e.getCause() != null) ? e.getCause().toString() : ""));
            LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(e));
        }
        return ret;
    }

    /**
     * Writes an object holding FileVersion and "Del". "Del" is one flat array of values, three
     * per record in the order id, date, type, where a name-based record holds its sString in place
     * of the id -1. Two records give six values, so the reader must consume exactly three per entry.
     */
    public boolean save(JsonGenerator file) {
        try {
            // Times the write with PerfToSD; the result is logged as "Save file".
            PerfToSD.start();
            file.writeStartObject();
            file.writeNumberField("FileVersion", getLatestFileVersion());

            file.writeArrayFieldStart("Del");
            for (DeletedItem item : mlstDeletedItems) {
                if (item.iID == -1)
                    file.writeString(item.sString);
                else
                    file.writeNumber(item.iID);
                file.writeNumber(item.lDate);
                file.writeNumber(item.eDeleteType);
            }
            file.writeEndArray();

            file.writeEndObject();
            // Flushes the generator only. Closing the stream is left to the caller, as both
            // file-based save methods do.
            file.flush();
            PerfToSD.stop("Save file");
            return true;
        } catch (Exception e) {
            LogToSD.write("DeletionManager.save", "Exception cought: " + e.getMessage() + ((e.getCause() != null) ? e.getCause().toString() : ""));
            LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(e));
            return false;
        }
    }


    private boolean load() {
        FileInputStream stream = null;
        JsonParser file = null;
        boolean blRet = false;
        try {
            // A missing file is the normal first-run case: the list stays empty and false is
            // returned.
            if (!new File(context.getFilesDir() + "/" + "Deletion.bin").exists()) {
                return false;
            }

            JsonFactory f = new SmileFactory();
            stream = context.openFileInput("Deletion.bin");
            if (stream == null) {
                return false;
            }

            try {
                file = f.createParser(stream);

                // load clears the list before parsing. If parsing fails partway, whatever records
                // were read so far remain.
                blRet = load(file);

                // Down here we cleanup all the not needed stuff
                removeOldValues();

            } catch (Exception e) {
                LogToSD.write("DeletionManager.load", "Exception cought: " + e.getMessage() + ((e.getCause() != null) ? e.getCause().toString() : ""));
                LogToSD.write("DeletionManager.load", HelpFunctions.getStackTrace(e));
            }

        } catch (Exception e) {
            LogToSD.write("DeletionManager.load", "Exception cought: " + e.getMessage() + ((e.getCause() != null) ? e.getCause().toString() : ""));
            LogToSD.write("DeletionManager.load", HelpFunctions.getStackTrace(e));
            blRet = false;
        } finally {
            // Both the stream and the parser are closed here, and any close errors are ignored.
            try {
                if (stream != null)
                    stream.close();
            } catch (Exception e) {
            }
            try {
                if (file != null)
                    file.close();
            } catch (Exception e) {
            }
        }
        return blRet;
    }

    /**
     * Replaces the list contents with the parsed records and returns true only when the whole
     * object was read. The first token is assumed to be START_OBJECT and is skipped without
     * checking. Each Del entry consumes exactly three tokens: for example, 42, 5000, 4 becomes id
     * 42, date 5000, type 4. If the first of the three is a string, it becomes a name record with
     * id -1.
     */
    public boolean load(JsonParser file) {
        try {
            if (mlstDeletedItems == null)
                mlstDeletedItems = new ArrayList<DeletionManager.DeletedItem>();
            else
                mlstDeletedItems.clear();

            int iVersion = getLatestFileVersion();
            String currentName = "";
            file.nextToken(); // skip start of object
            while (file.nextToken() != JsonToken.END_OBJECT) {
                currentName = file.getCurrentName();
                file.nextToken(); // move to value

                if ("FileVersion".equals(currentName)) {
                    // A version above getLatestFileVersion throws FileVersionException. The catch
                    // below logs it and returns false.
                    iVersion = file.getIntValue();
                    if (iVersion > getLatestFileVersion())
                        throw new FileVersionException("Newer file version");

                } else if ("Del".equals(currentName)) {
                    while (file.nextToken() != JsonToken.END_ARRAY) {
                        String sString = null;
                        int iID = -1;
                        // The token type of the first value decides between an id-based record and
                        // a name-based record.
                        if (file.getCurrentToken() == JsonToken.VALUE_NUMBER_INT)
                            iID = file.getIntValue();
                        else
                            sString = file.getValueAsString();
                        file.nextToken();
                        long lDate = file.getLongValue();
                        file.nextToken();
                        int eDeleteType = file.getIntValue();

                        // Records with id -1 and no name, date -1 or type 0 are treated as empty
                        // and skipped.
                        if ((iID != -1 || sString != null) && lDate != -1 && eDeleteType != 0) {
                            DeletedItem item = new DeletedItem();
                            item.iID = iID;
                            item.sString = sString;
                            item.lDate = lDate;
                            item.eDeleteType = eDeleteType;
                            mlstDeletedItems.add(item);
                        }

                    }

                } else {
                    // Any field other than FileVersion and Del aborts the load, whatever the
                    // field's name is.
                    throw new Exception("Fieldname is null");
                }
            }
            return true;
        } catch (Exception e) {
            LogToSD.write("DeletionManager.load", "Exception cought: " + e.getMessage() + ((e.getCause() != null) ? e.getCause().toString() : ""));
            LogToSD.write("DeletionManager.load", HelpFunctions.getStackTrace(e));
        }
        return false;
    }

    //endregion

    public boolean merge(final Realm realm, JsonParser file) {
        // Parses the other side's list into a throwaway instance that has no context and reads no
        // file. That list is applied to Realm but never added to this manager's own list. If
        // parsing fails, the partial or empty list is still applied.
        HelpFunctions.syncLog("Data 11");
        DeletionManager other = new DeletionManager();
        other.load(file);
        return merge(realm, other.mlstDeletedItems);
    }

    /**
     * Replays this manager's own records.
     */
    public boolean merge(final Realm realm) {
        return merge(realm, mlstDeletedItems);
    }

    /**
     * All deletions run inside one RealmHelper write, and the method returns true unconditionally.
     * For id-based types, d.after requires the deletion to be strictly later than the object's
     * timestamp, so equal times keep the object. Type codes without a case are ignored.
     */
    private boolean merge(final Realm realm, final ArrayList<DeletedItem> lstDeletedItems) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                MinistryManager manager = MinistryManager.getInstance(realm);
                Date date = new Date();
                Date d;

                for (DeletedItem item : lstDeletedItems) {
                    d = new Date(item.lDate);
                    switch (item.eDeleteType) {
                        case 1: // Delete territory
                            // Only the first territory with a matching id is handled. Its card
                            // file is deleted only when the path lies inside the app directory,
                            // and then the territory itself is removed.
                            for (Territory territory : manager.getTerritories(realm)) {
                                if (territory.getId() == item.iID) {
                                    if (d.after(territory.getLastUpdated())) {
                                        File file = new File(territory.getTerritoryCard());
                                        try {
                                            if (file.exists() && file.getAbsolutePath().contains(HelpFunctions.getMinistryAssistantDirectory())) {
                                                file.delete();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        manager.removeTerritoryNoSync(realm, territory);
                                        break;
                                    }
                                }
                            }
                            break;
                        case 2: // Delete street
                            // blBreak lets a match in an inner loop also stop the outer loops. It
                            // is reset at the start of cases 3 and 4.
                            boolean blBreak = false;
                            for (Territory territory : manager.getTerritories(realm)) {
                                for (Street street : territory.getStreets()) {
                                    if (street.getId() == item.iID) {
                                        if (d.after(street.getLastEdited())) {
                                            territory.removeStreetNoSync(street);
                                            blBreak = true;
                                            break;
                                        }
                                    }
                                }
                                if (blBreak) {
                                    break;
                                }
                            }
                            break;
                        case 3: // Delete address
                            blBreak = false;
                            for (Territory territory : manager.getTerritories(realm)) {
                                for (Street street : territory.getStreets()) {
                                    for (Address address : street.getAddresses()) {
                                        if (address.getId() == item.iID) {
                                            if (d.after(address.getLastEdited())) {
                                                street.removeAddressNoDelete(address);
                                                blBreak = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (blBreak) {
                                        break;
                                    }
                                }
                                if (blBreak) {
                                    break;
                                }
                            }
                            break;
                        case 4: // Delete visit
                            blBreak = false;
                            for (Territory territory : manager.getTerritories(realm)) {
                                for (Street street : territory.getStreets()) {
                                    for (Address address : street.getAddresses()) {
                                        for (Visit visit : address.getVisits()) {
                                            if (visit.getId() == item.iID) {
                                                // As in removeFromList, a visit is compared against
                                                // its own date.
                                                if (d.after(visit.getDate())) {
                                                    address.removeVisitNoSync(visit);
                                                    blBreak = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (blBreak) {
                                            break;
                                        }
                                    }
                                    if (blBreak) {
                                        break;
                                    }
                                }
                                if (blBreak) {
                                    break;
                                }
                            }
                            break;
                        case 5: // Delete person
                            for (Person person : manager.getPersons(realm)) {
                                if (person.getId() == item.iID) {
                                    if (d.after(person.getLastEdited())) {
                                        // If any visit names this person as houseHolder, the
                                        // person is kept: their flags are cleared, their priority
                                        // is set to 0, and that visit's type is set to 4.
                                        // Otherwise the person is removed.
                                        Visit visitMigth = personExistInTerritory(realm, person);
                                        if (visitMigth == null) {
                                            MinistryManager.getInstance(realm).removePersonNoSync(realm, person.getId());
                                        } else {
                                            person.setReturnVisit(false);
                                            person.setBibleStudy(false);
                                            person.setMagazineRoute(false);
                                            person.setFavorite(false);
                                            person.setPriority(0);
                                            visitMigth.setType(4);
                                        }
                                        break;
                                    }
                                }
                            }
                            break;
                        case 6: // Delete cities
                            // Cases 6 through 14 are name-based. They apply without any date
                            // comparison and use sString as the key.
                            MinistryManager.getInstance(realm).removeCitiesNoSync(item.sString);
                            break;
                        case 7: // Delete scripture
                            MinistryManager.getInstance(realm).removeScripture(item.sString);
                            break;
                        case 8: // Delete suburb
                            MinistryManager.getInstance(realm).removeSuburbNoSync(item.sString);
                            break;
                        case 9: // Delete publication
                            // Types 9 to 14 map, in order, to the publication codes 0, 1, 5, 3, 4
                            // and 6 passed to deletePublicationNoSync.
                            PublicationManager.getInstance(realm).deletePublicationNoSync(0, item.sString);
                            break;
                        case 10: // Delete publication
                            PublicationManager.getInstance(realm).deletePublicationNoSync(1, item.sString);
                            break;
                        case 11: // Delete publication
                            PublicationManager.getInstance(realm).deletePublicationNoSync(5, item.sString);
                            break;
                        case 12: // Delete publication
                            PublicationManager.getInstance(realm).deletePublicationNoSync(3, item.sString);
                            break;
                        case 13: // Delete publication
                            PublicationManager.getInstance(realm).deletePublicationNoSync(4, item.sString);
                            break;
                        case 14: // Delete publication
                            PublicationManager.getInstance(realm).deletePublicationNoSync(6, item.sString);
                    }
                }

                // Just to update the study count
                HelpFunctions.updateNumberOfStudies(realm, context);
            }
        });

        HelpFunctions.syncLog("Data 12");
        return true;
    }

    private Visit personExistInTerritory(Realm realm, Person person) {
        // Returns the first Visit whose houseHolder field equals the person's id, or null if there
        // is none.
        return realm.where(Visit.class).equalTo("houseHolder", person.getId()).findFirst();
    }

    private void removeOldValues() {
        // We now contain a 2 week deletionlist so all values before we can remove
        Calendar date = GregorianCalendar.getInstance();
        // The cutoff is the current time minus two weeks. Records dated before it are dropped.
        date.add(Calendar.WEEK_OF_YEAR, -2);
        long lBeforeDate = date.getTimeInMillis();

        // Loop over the list and remove items
        for (int i = mlstDeletedItems.size() - 1; i >= 0; i--) {
            // If date is before then remove
            if (mlstDeletedItems.get(i).lDate < lBeforeDate)
                mlstDeletedItems.remove(i);
        }
    }

    /**
     * Empties the list and immediately rewrites the file with an empty Del array.
     */
    public void clear() {
        mlstDeletedItems.clear();
        save();
    }

    //region class DeletedItem

    static class DeletedItem {
        /**
         * The id of the deleted object, or -1 for a record keyed by sString.
         */
        long iID;
        /**
         * Deletion time in epoch milliseconds, compared with object timestamps in removeFromList
         * and merge.
         */
        long lDate;
        String sString;

        // Delete type:
        // 1: Territory
        // 2: Street
        // 3: Address
        // 4: visit
        // 5: person
        // 6: City
        // 7: Scripture
        // 8: Suburb
        // 9 - 14: Publications
        int eDeleteType = 0;
    }

    //endregion

    //region Singleton
    static DeletionManager instance;

    /**
     * Creates the instance lazily. The context from the first call is kept for the instance's
     * lifetime, and later arguments are ignored.
     */
    public static DeletionManager getInstance(Context context) {
        if (instance == null)
            instance = new DeletionManager(context);
        return instance;
    }

    private DeletionManager(Context context) {
        this.context = context;
        mlstDeletedItems = new ArrayList<>();
        // Loading in the constructor means the first getInstance call reads, and prunes, the
        // stored file.
        load();
    }

    /**
     * Used only by merge(Realm, JsonParser) to hold a parsed list. With a null context it cannot
     * touch the file.
     */
    private DeletionManager() {
        mlstDeletedItems = new ArrayList<>();
        this.context = null;
    }
    //endregion

    private int getLatestFileVersion() {
        // This number is written into every file and is also the highest version load accepts.
        return 1;
    }
}
