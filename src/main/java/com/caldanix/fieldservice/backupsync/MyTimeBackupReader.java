/*
 * Imports a backup SQLite database into the app's Realm store and replaces everything stored
 * there. A backup given as a content Uri is first copied to a cache file. The path overload then
 * takes a shared file lock, wipes the Realm and reads the file in a fixed order: return visits
 * with contact details, visit notes and publications, then territories with streets and addresses,
 * then service report sessions. All three readers run inside one RealmHelper write, share the open
 * database and Realm instance, and convert every backup date through getDate. On success the
 * stored ministry and service files are deleted, the report widget is refreshed and pending
 * deletions are cleared; any failure yields false.
 */
package com.caldanix.fieldservice.backupsync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.DeletionManager;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.internal.ministry.VisitInfo;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.internal.report.Time;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.utils.LogToSD;

import io.realm.Realm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;

public class MyTimeBackupReader {

    /**
     * Copies the stream behind the Uri to a fixed file name in the cache directory, so each import
     * overwrites the previous copy, then hands that path to the path overload. Returns false if
     * opening or copying fails; failures during the import itself are caught by the overload,
     * which also returns false.
     */
    public static boolean readBackupFile(Uri backupFile, Context context) {
        boolean result = false;
        try {
            // The cache directory string is joined directly with the file name, so it has to end
            // with a path separator already.
            String path = HelpFunctions.getCacheDir(context) + "Backupfile.bin";
            try (InputStream backupFileStream = context.getContentResolver().openInputStream(backupFile);
                 OutputStream newFile = new FileOutputStream(path)) {
                byte[] read = new byte[1024];
                int bytesRead;
                // read returns -1 at end of stream, which ends the loop; only bytesRead bytes of
                // the 1024-byte buffer are written, so a last chunk of, say, 300 bytes is copied
                // without padding.
                while ((bytesRead = backupFileStream.read(read)) > 0) {
                    newFile.write(read, 0, bytesRead);
                }
            }
            // Runs only after the try-with-resources block has closed both streams, so the copied
            // file is complete before the database opens it.
            result = readBackupFile(path, context);
        } catch (FileNotFoundException ex) {
            LogToSD.write(ex.getMessage(), HelpFunctions.getStackTrace(ex));
        } catch (IOException ex) {
            LogToSD.write(ex.getMessage(), HelpFunctions.getStackTrace(ex));
        }
        return result;
    }

    /**
     * Replaces all Realm data with the contents of the SQLite file at path, returning true only if
     * the import and the follow-up steps finish without an exception. Other code that takes
     * FileManager's lock waits until the import ends.
     */
    public static boolean readBackupFile(final String path, final Context context) {

        final Lock fileLock = FileManager.getFileLock();
        // The lock is taken before the try block, so the finally block only unlocks a lock that
        // was actually acquired, and it does so on every return path.
        fileLock.lock();

        try {
            final Realm realm = Realm.getDefaultInstance();

            try {
                RealmHelper.write(new RealmHelper.Writer() {
                    @Override
                    public void write() {
                        // Every Realm object is removed first, so the backup replaces existing
                        // records instead of being merged with them.
                        realm.deleteAll();
                        MinistryManager ministryManager = MinistryManager.getInstance(realm);
                        ServiceReportManager serviceManager = ServiceReportManager.getInstance(realm);
                        new File(path).exists();
                        // Opens the cached copy read-write; the inner finally closes it whether or
                        // not a reader throws.
                        SQLiteDatabase database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
                        try {
                            //Start with return visits
                            getReturnVisits(realm, database, ministryManager);

                            //Then Territories
                            getTerritories(realm, database, ministryManager);

                            //Then the service reports
                            getReport(realm, database, serviceManager);

                            //And remove both files
                            MinistryManager.deleteMinistryFile(context);
                            // Both files are deleted only after all three readers have returned
                            // normally, because an exception skips these calls.
                            ServiceReportManager.deleteServiceFile(context);
                        } finally {
                            database.close();
                        }
                    }
                });
            } finally {
                // The Realm instance is closed even when the write throws, and the exception still
                // reaches the outer catch.
                realm.close();
            }
            // Runs only after a successful write and after the Realm is closed; an exception here
            // or in the clear below still makes the method return false, although the data has
            // already been written.
            HelpFunctions.updateReportWidget(context);
            DeletionManager.getInstance(context).clear();
        } catch (Exception ex) {
            // getReturnVisits logs its own errors and passes them on. Errors from any of the three
            // readers reach this handler, the write is cancelled, and the method returns false.
            LogToSD.write("Import from DB", ex.getMessage());
            return false;
        } finally {
            fileLock.unlock();
        }

        return true;
    }

    /**
     * Builds one Person per ZCALL row, marked as a return visit, and adds it through the manager.
     * For each row it runs nested queries keyed by that row's Z_PK: ZADDITIONALINFORMATION for
     * contact fields, ZRETURNVISIT for dated visit records, and ZPUBLICATION for each visit's
     * titles. The rethrow compiles without a throws clause because only unchecked exceptions can
     * reach the catch.
     */
    private static void getReturnVisits(Realm realm, SQLiteDatabase database, MinistryManager manager) {
        try {
            Cursor c = database.rawQuery("SELECT * FROM ZCALL", null);
            // With an empty result, isAfterLast is true right away and the loop body never runs;
            // the same pattern is used for every cursor below.
            c.moveToFirst();
            //Run through all the return visits first
            while (!c.isAfterLast()) {
                Person person = new Person();
                person.setReturnVisit(true);

                //Address
                String street = c.getString(c.getColumnIndexOrThrow("ZSTREET"));
                String number = c.getString(c.getColumnIndexOrThrow("ZHOUSENUMBER"));
                // Street and house number are joined with a space, so "Main" and "12" give "Main
                // 12"; a number without a street is dropped, and a street without a number is
                // stored alone.
                if (street != null && number != null) {
                    street += " " + number;
                }
                if (street != null) {
                    person.setAddress(street);
                }

                String name = c.getString(c.getColumnIndexOrThrow("ZNAME"));
                if (name != null) {
                    person.setName(name);
                }

                String apartment = c.getString(c.getColumnIndexOrThrow("ZAPARTMENTNUMBER"));
                if (apartment != null) {
                    person.setApartment(apartment);
                }

                double latitude = c.getDouble(c.getColumnIndexOrThrow("ZLATTITUDE"));
                double longitude = c.getDouble(c.getColumnIndexOrThrow("ZLONGITUDE"));
                // A position is stored only when both values are non-zero; a row with either
                // coordinate equal to 0 gets no position.
                if (latitude != 0 && longitude != 0) {
                    person.setPosition(new LatLng(latitude, longitude));
                }

                // The child tables refer to this call through this key in their ZCALL column.
                int rowId = c.getInt(c.getColumnIndexOrThrow("Z_PK"));

                //Now get more info from the callInfo database
                Cursor callCursor = database.rawQuery("SELECT * FROM ZADDITIONALINFORMATION WHERE ZCALL = " + String.valueOf(rowId), null);
                callCursor.moveToFirst();
                while (!callCursor.isAfterLast()) {
                    String info = callCursor.getString(callCursor.getColumnIndexOrThrow("ZVALUE"));
                    int type = callCursor.getInt(callCursor.getColumnIndexOrThrow("ZTYPE"));
                    // ZTYPE codes 1 to 4 select general info, home phone, email and cell phone;
                    // any other code is ignored. A null value never calls the setter, so it cannot
                    // replace a value set by an earlier row.
                    switch (type) {
                        case 1:
                            if (info != null) {
                                person.setGeneralInfo(info);
                            }
                            break;
                        case 2:
                            if (info != null) {
                                person.setHomePhone(info);
                            }
                            break;
                        case 3:
                            if (info != null) {
                                person.setEmail(info);
                            }
                            break;
                        case 4:
                            if (info != null) {
                                person.setCellPhone(info);
                            }
                            break;
                    }
                    callCursor.moveToNext();
                }
                callCursor.close();

                //Now get the visit info from the returnvisit database and the publication table
                callCursor = database.rawQuery("SELECT * FROM ZRETURNVISIT WHERE ZCALL=" + String.valueOf(rowId), null);
                callCursor.moveToFirst();
                ArrayList<VisitInfo> listofInfo = new ArrayList<>();
                while (!callCursor.isAfterLast()) {
                    VisitInfo infoRecord = new VisitInfo();
                    double timestamp = callCursor.getDouble(callCursor.getColumnIndexOrThrow("ZDATE"));
                    infoRecord.setVisitDate(getDate(timestamp));
                    String notes = callCursor.getString(callCursor.getColumnIndexOrThrow("ZNOTES"));
                    if (notes != null) {
                        infoRecord.setInfo(notes);
                    }
                    String type = callCursor.getString(callCursor.getColumnIndexOrThrow("ZTYPE"));
                    // Only the exact string "Study" marks the visit as a study; null or any other
                    // type gives false.
                    infoRecord.setCountStudy(type != null && type.equals("Study"));

                    // A visit's publications are found through the visit's own Z_PK, not the
                    // call's.
                    Cursor publicationCursor = database.rawQuery("SELECT * FROM ZPUBLICATION WHERE ZRETURNVISIT=" + String.valueOf(callCursor.getInt(callCursor.getColumnIndexOrThrow("Z_PK"))), null);
                    publicationCursor.moveToFirst();
                    String listOfLiterature = null;
                    // Titles are joined in query order with ", ", so "A" then "B" gives "A, B";
                    // null titles are skipped, and if no title is found the publications field is
                    // left unset.
                    while (!publicationCursor.isAfterLast()) {
                        String title = publicationCursor.getString(publicationCursor.getColumnIndexOrThrow("ZTITLE"));
                        if (title != null) {
                            if (listOfLiterature == null) {
                                listOfLiterature = title;
                            } else {
                                listOfLiterature = listOfLiterature + ", " + title;
                            }
                        }
                        publicationCursor.moveToNext();
                    }
                    publicationCursor.close();
                    if (listOfLiterature != null) {
                        infoRecord.setPublications(listOfLiterature);
                    }
                    listofInfo.add(infoRecord);
                    // The list is sorted again after each insertion, comparing rhs to lhs, so it
                    // ends up with the newest date first; getVisitDate is not null here because
                    // every record gets a date above.
                    Collections.sort(listofInfo, new Comparator<VisitInfo>() {
                        @Override
                        public int compare(VisitInfo lhs, VisitInfo rhs) {
                            return rhs.getVisitDate().compareTo(lhs.getVisitDate());
                        }
                    });
                    callCursor.moveToNext();
                }
                callCursor.close();
                // The list can be empty when the call has no ZRETURNVISIT rows.
                person.setInfo(listofInfo);
                manager.addPerson(realm, person);

                c.moveToNext();
            }
            c.close();
        } catch (Exception ex) {
            LogToSD.write(ex.getMessage(), HelpFunctions.getStackTrace(ex));
            throw ex;
        }
    }

    /**
     * Builds one Territory per ZTERRITORY row, with its streets taken from ZTERRITORYSTREET
     * through ZTERRITORY and its houses from ZTERRITORYHOUSE through ZSTREET. This method has no
     * catch of its own, so any exception goes straight to the caller's handler.
     */
    private static void getTerritories(Realm realm, SQLiteDatabase database, MinistryManager manager) {
        Cursor c = database.rawQuery("SELECT * FROM ZTERRITORY", null);
        c.moveToFirst();

        //Create all the territories
        while (!c.isAfterLast()) {
            Territory territory = new Territory();
            int tid = c.getInt(c.getColumnIndexOrThrow("Z_PK"));
            double date = c.getDouble(c.getColumnIndexOrThrow("ZDATE"));
            territory.setDateCreated(getDate(date));
            String city = c.getString(c.getColumnIndexOrThrow("ZCITY"));
            if (city != null) {
                territory.setCity(city);
            }

            //Get the streets for the current territory
            Cursor streetCursor = database.rawQuery("SELECT * FROM ZTERRITORYSTREET WHERE ZTERRITORY = " + String.valueOf(tid), null);
            streetCursor.moveToFirst();

            while (!streetCursor.isAfterLast()) {
                //Get the addresses for the current street
                Cursor houseCursor = database.rawQuery("SELECT * FROM ZTERRITORYHOUSE WHERE ZSTREET = " + String.valueOf(streetCursor.getInt(streetCursor.getColumnIndexOrThrow("Z_PK"))), null);
                houseCursor.moveToFirst();

                Street street = new Street();
                String sname = streetCursor.getString(streetCursor.getColumnIndexOrThrow("ZNAME"));
                if (sname != null) {
                    street.setStreetName(sname);
                }

                // The map is keyed by the house-number string and starts empty for each street.
                // Two rows with number "5" for apartments A and B therefore become one Address
                // that holds two Visits.
                HashMap<String, Address> listOfAddresses = new HashMap<>();

                //Create each address
                while (!houseCursor.isAfterLast()) {
                    String houseNumber = houseCursor.getString(houseCursor.getColumnIndexOrThrow("ZNUMBER"));
                    // A row with a null house number is skipped entirely, including its apartment
                    // and notes.
                    if (houseNumber != null) {
                        Address address;
                        if (listOfAddresses.containsKey(houseNumber)) {
                            address = listOfAddresses.get(houseNumber);
                        } else {
                            address = new Address(houseNumber, 0);
                            address.clearVisit();
                            listOfAddresses.put(houseNumber, address);
                            // An Address is added to the street only when it is first created, so
                            // each number appears once per street.
                            street.addAddress(address);
                        }

                        // Each house row becomes one Visit: the apartment value is its name, and
                        // the notes are copied even when they are null.
                        Visit visit = new Visit(address);
                        String apartment = houseCursor.getString(houseCursor.getColumnIndexOrThrow("ZAPARTMENT"));
                        if (apartment != null) {
                            visit.setName(apartment);
                        }
                        visit.setVisitComment(houseCursor.getString(houseCursor.getColumnIndexOrThrow("ZNOTES")));
                        //Todo add visits (publications/datum)
                        address.addVisit(visit);
                        address.updateIsBuilding();
                    }
                    houseCursor.moveToNext();
                }
                street.sort(false);
                territory.addStreet(realm, street, 0);

                streetCursor.moveToNext();
                houseCursor.close();
            }
            streetCursor.close();
            // The territory is handed to the manager only after all of its streets have been
            // attached.
            manager.addTerritory(realm, territory);
            c.moveToNext();
        }
        c.close();
    }

    /**
     * Turns four kinds of backup rows into ServiceSession objects: time entries, monthly
     * adjustments, bulk placements, and publications placed at return visits. Each session is
     * added to the service year that the manager returns for the session's date. Every row
     * produces its own new session, so several sessions can share a day; this method never
     * combines rows itself.
     */
    private static void getReport(Realm realm, SQLiteDatabase database, ServiceReportManager manager) {
        //For the Report we need to fill the following fields
        //hours, return visits, magazines, brochures, books, bible studies, tracts, video showings

        //First we need to join the ZTIMEENTRY table and the ZTIMETYPE table

        Cursor cursor = database.rawQuery("SELECT ZTIMEENTRY.ZMINUTES,ZTIMEENTRY.ZDATE,ZTIMETYPE.Z_PK FROM ZTIMEENTRY INNER JOIN ZTIMETYPE ON ZTIMEENTRY.ZTYPE = ZTIMETYPE.Z_PK", null);
        // The inner join leaves out any time entry whose ZTYPE matches no ZTIMETYPE row.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            double dbDate = cursor.getDouble(cursor.getColumnIndexOrThrow("ZDATE"));
            int type = cursor.getInt(cursor.getColumnIndexOrThrow("Z_PK"));
            int minutes = cursor.getInt(cursor.getColumnIndexOrThrow("ZMINUTES"));
            ServiceSession session = new ServiceSession();
            Date date = getDate(dbDate);
            session.setDate(date);

            // Type id 1 fills the hours field and any other id fills the other hours field; for
            // example, 90 minutes of type 3 becomes Time(90) set through setRbcHours.
            if (type == 1) {
                session.setHours(new Time(minutes));
            } else {
                session.setRbcHours(new Time(minutes));
            }

            manager.getServiceYear(realm, date).addServiceSession(session);
            cursor.moveToNext();
        }
        cursor.close();

        //Now we also have fields where we can set the adjustments, these are added to the first day of their month
        //First we need to get the year and month from the timestamp
        cursor = database.rawQuery("SELECT * FROM ZSTATISTICSADJUSTMENT", null);
        cursor.moveToFirst();

        // The calendar is created once from the current time with its day fixed to 1. Each row
        // then overrides only the year and month, so every adjustment falls on the first of its
        // month at the current time of day.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        while (!cursor.isAfterLast()) {
            int timestamp = cursor.getInt(cursor.getColumnIndexOrThrow("ZTIMESTAMP"));
            // ZTIMESTAMP holds year*100+month. For example, 123405 gives year 1234 and remainder
            // 5, which becomes Calendar.MONTH 4 because Calendar months start at 0.
            int year = timestamp / 100;
            c.set(Calendar.YEAR, year);
            timestamp -= year * 100;
            c.set(Calendar.MONTH, timestamp - 1);
            int value = cursor.getInt(cursor.getColumnIndexOrThrow("ZADJUSTMENT"));
            String type = cursor.getString(cursor.getColumnIndexOrThrow("ZTYPE"));

            //We need to create a new service session model
            ServiceSession session = new ServiceSession();
            session.setDate(c.getTime());

            //Now see which colum we adjust and update the record
            if (type.equals("Hours")) {
                session.setHours(new Time(value));
            } else if (type.equals("Return Visits")) {
                session.setRetVisits(value);
            } else if (type.equals("Magazines")) {
                session.setMagazines(value);
            } else if (type.equals("TwoMagazine")) {
                // "TwoMagazine" counts double, so an adjustment of 3 sets magazines to 6.
                session.setMagazines(2 * value);
            } else if (type.equals("Brochures")) {
                session.setBrochures(value);
            } else if (type.equals("Books")) {
                session.setBooks(value);
            } else if (type.equals("Bible Studies")) {
                session.setAddedStudies(value);
            } else if (type.equals("Tracts") || type.equals("Campaign Tracts") || type.equals("Handbills") || type.equals("Web Link")) {
                session.setTracts(value);
            } else if (type.equals("LDC")) {
                session.setRbcHours(new Time(value));
            } else if (type.equals("Video Showings")) {
                session.setVideoShowings(value);
            }
            manager.getServiceYear(realm, session.getDate()).addServiceSession(session);
            cursor.moveToNext();
        }

        cursor.close();

        //Now we need to go through the publications table to update/create the other records
        cursor = database.rawQuery("SELECT ZPUBLICATION.ZCOUNT, ZPUBLICATION.ZTYPE, ZBULKPLACEMENT.ZDATE FROM ZPUBLICATION JOIN ZBULKPLACEMENT ON ZPUBLICATION.ZBULKPLACEMENT = ZBULKPLACEMENT.Z_PK", null);
        // Only publications linked to a bulk placement are joined here, and the placement's date
        // becomes the session date. ZCOUNT goes to whichever field ZTYPE names; an "Hour" count is
        // passed to the same Time constructor that received minutes in the first pass.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            double dbDate = cursor.getDouble(cursor.getColumnIndexOrThrow("ZDATE"));
            ServiceSession session = new ServiceSession();
            session.setDate(getDate(dbDate));
            String type = cursor.getString(cursor.getColumnIndexOrThrow("ZTYPE"));
            int count = cursor.getInt(cursor.getColumnIndexOrThrow("ZCOUNT"));
            if (type.equals("Hour")) {
                session.setHours(new Time(count));
            } else if (type.equals("Return Visit")) {
                session.setRetVisits(count);
            } else if (type.equals("Magazine")) {
                session.setMagazines(count);
            } else if (type.equals("TwoMagazine")) {
                session.setMagazines(2 * count);
            } else if (type.equals("Brochure")) {
                session.setBrochures(count);
            } else if (type.equals("Book")) {
                session.setBooks(count);
            } else if (type.equals("Bible Studie")) {
                session.setAddedStudies(count);
            } else if (type.equals("Tract") || type.equals("Campaign Tract") || type.equals("Handbill") || type.equals("Web Link")) {
                session.setTracts(count);
            } else if (type.equals("LDC")) {
                session.setRbcHours(new Time(count));
            } else if (type.equals("Video Showing")) {
                session.setVideoShowings(count);
            }
            manager.getServiceYear(realm, session.getDate()).addServiceSession(session);
            cursor.moveToNext();
        }
        cursor.close();

        //And finally the publications that were left for revisits
        cursor = database.rawQuery("SELECT ZPUBLICATION.ZCOUNT, ZPUBLICATION.ZTYPE AS PUBLICATION, ZRETURNVISIT.ZDATE, ZRETURNVISIT.ZTYPE AS VISITTYPE FROM ZPUBLICATION JOIN ZRETURNVISIT ON ZPUBLICATION.ZRETURNVISIT = ZRETURNVISIT.Z_PK", null);
        // Publications are joined to their return visits here. Both ZTYPE columns are aliased, as
        // PUBLICATION and VISITTYPE, so that each can be read from the same row.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            double dbdate = cursor.getDouble(cursor.getColumnIndexOrThrow("ZDATE"));
            ServiceSession session = new ServiceSession();
            session.setDate(getDate(dbdate));
            String type = cursor.getString(cursor.getColumnIndexOrThrow("PUBLICATION"));
            int count = cursor.getInt(cursor.getColumnIndexOrThrow("ZCOUNT"));
            if (type.equals("Hour")) {
                session.setHours(new Time(count));
            } else if (type.equals("Return Visit")) {
                session.setRetVisits(count);
            } else if (type.equals("Magazine")) {
                session.setMagazines(count);
            } else if (type.equals("TwoMagazine")) {
                session.setMagazines(2 * count);
            } else if (type.equals("Brochure")) {
                session.setBrochures(count);
            } else if (type.equals("Book")) {
                session.setBooks(count);
            } else if (type.equals("Bible Studie")) {
                session.setAddedStudies(count);
            } else if (type.equals("Tract") || type.equals("Campaign Tract") || type.equals("Handbill") || type.equals("Web Link")) {
                session.setTracts(count);
            } else if (type.equals("LDC")) {
                session.setRbcHours(new Time(count));
            } else if (type.equals("Video Showing")) {
                session.setVideoShowings(count);
            }
            // The variable type is reused to hold the visit's type rather than the publication's.
            type = cursor.getString(cursor.getColumnIndexOrThrow("VISITTYPE"));
            //Count study visits as added studies
            if (type != null && type.equals("Study")) {
                // Adds 1 to any count set above, so a "Bible Studie" publication with count 2 at a
                // Study visit gives 3. Each publication row is a separate session, so a Study
                // visit with two publications adds 1 in each of two sessions. A visit without
                // publications does not appear in this join.
                int newCount = session.getAddedStudies() + 1;
                session.setAddedStudies(newCount);
            }
            manager.getServiceYear(realm, session.getDate()).addServiceSession(session);
            cursor.moveToNext();
        }
        cursor.close();
    }

    //This will convert the provided time from the backup to a java date object
    static Date getDate(double timestamp) {
        Calendar c = Calendar.getInstance();
        // The timestamp is in seconds as a double: the fixed offset is added, the sum is scaled to
        // milliseconds, and the cast drops any fraction below a millisecond. For example, 1.5
        // gives (1.5 + 978307200) * 1000 = 978307201500 ms.
        c.setTimeInMillis((long) ((timestamp + 978307200) * 1000));
        return c.getTime();
    }
}
