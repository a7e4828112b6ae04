/*
 * Robolectric tests that start ImportDialogProxy and ImportDialog with view intents, then check
 * what each import stores in Realm, which text and toasts it shows, and what it leaves untouched
 * when it fails. One group builds an SQLite backup in another app's table layout, hands it over as
 * a FileProvider content URI, and checks calls, territories and the month report after the
 * replace-all import. Another shares a territory through ShareUtils and imports the shared file
 * either as new or merged into a stored territory. The last tests open web links on the dialog's
 * web alias, with no server or network, and check the error state and the browser fallback.
 */
package com.caldanix.fieldservice;

import static com.caldanix.fieldservice.TestDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.caldanix.fieldservice.activities.backup.ImportDialog;
import com.caldanix.fieldservice.activities.backup.ImportDialogProxy;
import com.caldanix.fieldservice.helpfunctions.ShareUtils;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.receivers.ImportProxyWebEnablerReceiver;
import com.caldanix.fieldservice.utils.AddressGenerator;
import com.caldanix.fieldservice.utils.NetworkUtils;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The imports ImportTest does not reach: a MyTime database and a territory export handed over
 * as content:// URIs (as a file manager or mail app passes them), and a Territory Helper link.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportMoreTest {

    private Context app;
    private Realm realm;

    @Before
    public void setUp() {
        TestDevice.fresh();
        // AsyncTask work runs on the calling thread, so an import's background step finishes
        // inside the click or setup that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        // Removing DataImported lets tests use the flag to tell whether an import completed. The
        // failure tests read it with default false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("DataImported").commit();
        realm = Realm.getDefaultInstance();
    }

    @After
    public void tearDown() {
        realm.close();
    }

    /** A content:// URI for the file, as another app hands it over through a FileProvider. */
    private Uri contentUri(File file) {
        // The authority must match the provider the app declares. getUriForFile throws
        // IllegalArgumentException for a file outside that provider's configured paths.
        return FileProvider.getUriForFile(app, "com.caldanix.fieldservice.fileprovider", file);
    }

    /** Opens the URI through the proxy; returns the import screen the proxy hands it to. */
    static ImportDialog open(Uri uri, String type) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type);
        Activity proxy = Robolectric.buildActivity(ImportDialogProxy.class, view).setup().get();
        // The proxy only forwards, so it must already be finishing once setup returns.
        assertTrue(proxy.isFinishing());
        Intent next = shadowOf(proxy).getNextStartedActivity();
        assertNotNull("the proxy did not take " + uri, next);
        assertEquals(ImportDialog.class.getName(), next.getComponent().getClassName());
        // The import screen is built from the forwarded intent. idle() then lets it read the
        // handed-over file before the test inspects the screen.
        ImportDialog dialog = Robolectric.buildActivity(ImportDialog.class, next).setup().get();
        idle();
        return dialog;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // --- MyTime ------------------------------------------------------------------------------

    /** MyTime stores dates as seconds since 2001-01-01 00:00 UTC. */
    private static double myTime(Calendar utc) {
        // Dividing by 1000.0 keeps fractions of a second. Subtracting the constant moves the
        // origin from the Unix epoch to the epoch in the comment above.
        return utc.getTimeInMillis() / 1000.0 - 978307200;
    }

    private static Calendar utc(int year, int month, int day, int hour) {
        // clear() zeroes the fields not set below, including seconds and milliseconds, so the same
        // arguments always give the same instant. The month is zero-based, as in the Calendar
        // constants.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month, day, hour, 0);
        return c;
    }

    /**
     * Takes alternating column names and values. null becomes SQL NULL, Integer and Double keep
     * their SQLite types, and anything else is stored as its toString().
     */
    private static void insert(SQLiteDatabase db, String table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v == null) {
                values.putNull((String) pairs[i]);
            } else if (v instanceof Integer) {
                values.put((String) pairs[i], (Integer) v);
            } else if (v instanceof Double) {
                values.put((String) pairs[i], (Double) v);
            } else {
                values.put((String) pairs[i], v.toString());
            }
        }
        // insertOrThrow turns a wrong table or column into an SQLException instead of returning
        // -1, so a broken fixture fails the test at once.
        db.insertOrThrow(table, null, values);
    }

    /** A small MyTime backup: one call with two visits, one territory, time entries and adjustments. */
    private File myTimeBackup() {
        File file = new File(app.getExternalFilesDir(null), "MyTime backup.mytimedb");
        // Deleting first means openOrCreateDatabase starts from an empty file. Otherwise CREATE
        // TABLE would fail on tables left by an earlier test.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Rows refer to parents through Z_PK: ZRETURNVISIT and ZADDITIONALINFORMATION point to
        // ZCALL, ZPUBLICATION points to a ZRETURNVISIT or a ZBULKPLACEMENT, and the territory
        // tables chain territory to street to house.
        db.execSQL("CREATE TABLE ZCALL (Z_PK INTEGER PRIMARY KEY, ZSTREET TEXT, ZHOUSENUMBER TEXT, ZNAME TEXT, ZAPARTMENTNUMBER TEXT, ZLATTITUDE REAL, ZLONGITUDE REAL)");
        db.execSQL("CREATE TABLE ZADDITIONALINFORMATION (Z_PK INTEGER PRIMARY KEY, ZCALL INTEGER, ZTYPE INTEGER, ZVALUE TEXT)");
        db.execSQL("CREATE TABLE ZRETURNVISIT (Z_PK INTEGER PRIMARY KEY, ZCALL INTEGER, ZDATE REAL, ZNOTES TEXT, ZTYPE TEXT)");
        db.execSQL("CREATE TABLE ZPUBLICATION (Z_PK INTEGER PRIMARY KEY, ZRETURNVISIT INTEGER, ZBULKPLACEMENT INTEGER, ZTITLE TEXT, ZTYPE TEXT, ZCOUNT INTEGER)");
        db.execSQL("CREATE TABLE ZBULKPLACEMENT (Z_PK INTEGER PRIMARY KEY, ZDATE REAL)");
        db.execSQL("CREATE TABLE ZTERRITORY (Z_PK INTEGER PRIMARY KEY, ZDATE REAL, ZCITY TEXT)");
        db.execSQL("CREATE TABLE ZTERRITORYSTREET (Z_PK INTEGER PRIMARY KEY, ZTERRITORY INTEGER, ZNAME TEXT)");
        db.execSQL("CREATE TABLE ZTERRITORYHOUSE (Z_PK INTEGER PRIMARY KEY, ZSTREET INTEGER, ZNUMBER TEXT, ZAPARTMENT TEXT, ZNOTES TEXT)");
        db.execSQL("CREATE TABLE ZTIMETYPE (Z_PK INTEGER PRIMARY KEY, ZNAME TEXT)");
        db.execSQL("CREATE TABLE ZTIMEENTRY (Z_PK INTEGER PRIMARY KEY, ZTYPE INTEGER, ZDATE REAL, ZMINUTES INTEGER)");
        db.execSQL("CREATE TABLE ZSTATISTICSADJUSTMENT (Z_PK INTEGER PRIMARY KEY, ZTIMESTAMP INTEGER, ZTYPE TEXT, ZADJUSTMENT INTEGER)");

        // The call's street and house number come back joined as one address, "Elm Street 4", with
        // the apartment kept separately.
        insert(db, "ZCALL", "Z_PK", 1, "ZSTREET", "Elm Street", "ZHOUSENUMBER", "4", "ZNAME", "Anna Berg",
                "ZAPARTMENTNUMBER", "2B", "ZLATTITUDE", 52.5, "ZLONGITUDE", 13.4);
        // The test expects these two values back as the person's email and cell phone, with the
        // phone's space removed.
        insert(db, "ZADDITIONALINFORMATION", "ZCALL", 1, "ZTYPE", 3, "ZVALUE", "anna@example.org");
        insert(db, "ZADDITIONALINFORMATION", "ZCALL", 1, "ZTYPE", 4, "ZVALUE", "555 0100");
        // Two visits a week apart. The later one is typed Study and carries the two publications
        // below.
        insert(db, "ZRETURNVISIT", "Z_PK", 1, "ZCALL", 1, "ZDATE", myTime(utc(2024, Calendar.MARCH, 3, 10)), "ZNOTES", "First talk", "ZTYPE", "Return Visit");
        insert(db, "ZRETURNVISIT", "Z_PK", 2, "ZCALL", 1, "ZDATE", myTime(utc(2024, Calendar.MARCH, 10, 10)), "ZNOTES", "Started a study", "ZTYPE", "Study");
        insert(db, "ZPUBLICATION", "ZRETURNVISIT", 2, "ZTITLE", "Enjoy Life", "ZTYPE", "Brochure", "ZCOUNT", 1);
        insert(db, "ZPUBLICATION", "ZRETURNVISIT", 2, "ZTITLE", "Watchtower", "ZTYPE", "Magazine", "ZCOUNT", 2);
        // A bulk placement of 5 tracts not tied to any call; the test expects it in the month's
        // tract count.
        insert(db, "ZBULKPLACEMENT", "Z_PK", 1, "ZDATE", myTime(utc(2024, Calendar.MARCH, 12, 10)));
        insert(db, "ZPUBLICATION", "ZBULKPLACEMENT", 1, "ZTITLE", "Tract", "ZTYPE", "Tract", "ZCOUNT", 5);

        insert(db, "ZTERRITORY", "Z_PK", 1, "ZDATE", myTime(utc(2024, Calendar.JANUARY, 5, 10)), "ZCITY", "Springfield");
        insert(db, "ZTERRITORYSTREET", "Z_PK", 1, "ZTERRITORY", 1, "ZNAME", "Oak Lane");
        // Two houses share number 7 with different apartments, one is number 9, and one has no
        // number. The test expects only addresses 7 and 9, with two visits at 7.
        insert(db, "ZTERRITORYHOUSE", "ZSTREET", 1, "ZNUMBER", "7", "ZAPARTMENT", "Left", "ZNOTES", "Dog");
        insert(db, "ZTERRITORYHOUSE", "ZSTREET", 1, "ZNUMBER", "7", "ZAPARTMENT", "Right", "ZNOTES", null);
        insert(db, "ZTERRITORYHOUSE", "ZSTREET", 1, "ZNUMBER", "9", "ZAPARTMENT", null, "ZNOTES", null);
        insert(db, "ZTERRITORYHOUSE", "ZSTREET", 1, "ZNUMBER", null, "ZAPARTMENT", null, "ZNOTES", "no number");

        // Entries of the first time type add up to 90 + 45 = 135 minutes. The single entry of the
        // second type, 120 minutes, is expected in separate hours.
        insert(db, "ZTIMETYPE", "Z_PK", 1, "ZNAME", "Service");
        insert(db, "ZTIMETYPE", "Z_PK", 2, "ZNAME", "LDC");
        insert(db, "ZTIMEENTRY", "ZTYPE", 1, "ZDATE", myTime(utc(2024, Calendar.MARCH, 10, 9)), "ZMINUTES", 90);
        insert(db, "ZTIMEENTRY", "ZTYPE", 1, "ZDATE", myTime(utc(2024, Calendar.MARCH, 11, 9)), "ZMINUTES", 45);
        insert(db, "ZTIMEENTRY", "ZTYPE", 2, "ZDATE", myTime(utc(2024, Calendar.MARCH, 11, 12)), "ZMINUTES", 120);
        // The timestamp 202403 places both adjustments in the March month the test checks.
        insert(db, "ZSTATISTICSADJUSTMENT", "ZTIMESTAMP", 202403, "ZTYPE", "TwoMagazine", "ZADJUSTMENT", 3);
        insert(db, "ZSTATISTICSADJUSTMENT", "ZTIMESTAMP", 202403, "ZTYPE", "Return Visits", "ZADJUSTMENT", 4);
        db.close();
        return file;
    }

    /**
     * Noon local time keeps the date on the same calendar day in any default time zone. These
     * dates only select the service year and month.
     */
    private static Date local(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, 12, 0);
        return c.getTime();
    }

    @Test
    public void aMyTimeBackupFromAFileManagerReplacesAllData() {
        // A person stored before the import lets the test show that the import replaces all data
        // rather than adding to it.
        Person carl = new Person();
        carl.setName("Carl Dahl");
        long carlId = MinistryManager.getInstance(realm).addPerson(realm, carl);
        File backup = myTimeBackup();

        ImportDialog dialog = open(contentUri(backup), "application/octet-stream");
        // The actual text is the failure message, so a mismatch shows what the dialog said. It
        // must contain the replace-data warning and the file name taken from the content URI.
        assertTrue(text(dialog, R.id.textImportOrError), text(dialog, R.id.textImportOrError).contains(dialog.getString(R.string.txtReplaceData)));
        assertTrue(text(dialog, R.id.textImportOrError).contains("MyTime backup.mytimedb"));
        dialog.findViewById(R.id.btnOK).performClick();
        idle();
        assertTrue(dialog.isFinishing());
        assertEquals(dialog.getString(R.string.strRestoreSuccess), ShadowToast.getTextOfLatestToast());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("DataImported", false));

        // the call, with its contact data and visits (newest first)
        assertNull(MinistryManager.getInstance(realm).getPerson(realm, carlId));
        List<Person> persons = MinistryManager.getInstance(realm).getPersons(realm);
        assertEquals(1, persons.size());
        Person anna = persons.get(0);
        assertEquals("Anna Berg", anna.getName());
        assertEquals("Elm Street 4", anna.getAddress());
        assertEquals("2B", anna.getApartment());
        assertEquals("anna@example.org", anna.getEmail());
        // "555 0100" comes back as "5550100".
        assertEquals("5550100", anna.getCellPhone());
        assertTrue(anna.isReturnVisit());
        assertEquals(2, anna.getInfo().size());
        // Visits are ordered newest first, so index 0 is the March 10 study visit with both
        // publication titles joined.
        assertEquals("Started a study", anna.getInfo().get(0).getInfo());
        assertEquals("Enjoy Life, Watchtower", anna.getInfo().get(0).getPublications());
        // The visit keeps the exact UTC instant stored in ZDATE.
        assertEquals(utc(2024, Calendar.MARCH, 10, 10).getTime(), anna.getInfo().get(0).getVisitDate());
        assertEquals("First talk", anna.getInfo().get(1).getInfo());

        // the territory: houses that share a number are one address with one visit per apartment
        List<Territory> territories = MinistryManager.getInstance(realm).getTerritories(realm);
        assertEquals(1, territories.size());
        assertEquals("Springfield", territories.get(0).getCity());
        Street oak = territories.get(0).getStreets().get(0);
        assertEquals("Oak Lane", oak.getName());
        java.util.List<String> numbers = new java.util.ArrayList<>();
        for (Address a : oak.getAddresses()) {
            numbers.add(a.getName());
            if (a.getName().equals("7")) {
                assertEquals(2, a.getVisits().size());
            }
        }
        // Sorting makes the check independent of address order. The house without a number yields
        // no address, so only 7 and 9 remain.
        java.util.Collections.sort(numbers);
        assertEquals("[7, 9]", numbers.toString());

        // the report: service time, LDC time and adjustments on the 1st of the month, placements
        ServiceSession march = ServiceReportManager.getInstance(realm).getServiceYear(realm, local(2024, Calendar.MARCH, 15)).getMonth(local(2024, Calendar.MARCH, 15));
        assertEquals(135, march.getHours().getTime());
        assertEquals(120, march.getRbcHours().getTime());
        // 8 magazines: the 2 Watchtower copies plus 6 credited for the TwoMagazine adjustment of
        // 3.
        assertEquals(6 + 2, march.getMagazines());
        assertEquals(1, march.getBrochures());
        assertEquals(5, march.getTracts());
        // The Return Visits adjustment supplies the expected 4.
        assertEquals(4, march.getRetVisits());
        assertEquals("one study visit with two publications", 2, march.getAddedStudies());
    }

    @Test
    public void myTimeBibleStudiesCountAsStudiesNotMagazines() {
        File backup = myTimeBackup();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Adds a Bible Studies adjustment of 3 and two publications typed "Bible Studie": one in
        // the bulk placement and one on the first call's visit.
        insert(db, "ZSTATISTICSADJUSTMENT", "ZTIMESTAMP", 202403, "ZTYPE", "Bible Studies", "ZADJUSTMENT", 3);
        insert(db, "ZPUBLICATION", "ZBULKPLACEMENT", 1, "ZTITLE", "Study", "ZTYPE", "Bible Studie", "ZCOUNT", 1);
        insert(db, "ZPUBLICATION", "ZRETURNVISIT", 1, "ZTITLE", "Study", "ZTYPE", "Bible Studie", "ZCOUNT", 1);
        db.close();

        ImportDialog dialog = open(contentUri(backup), "application/octet-stream");
        dialog.findViewById(R.id.btnOK).performClick();
        idle();
        assertEquals(dialog.getString(R.string.strRestoreSuccess), ShadowToast.getTextOfLatestToast());
        ServiceSession march = ServiceReportManager.getInstance(realm).getServiceYear(realm, local(2024, Calendar.MARCH, 15)).getMonth(local(2024, Calendar.MARCH, 15));
        assertEquals(6 + 2, march.getMagazines());
        // 7 studies: the 2 from the first test, 3 from the adjustment, and 1 for each of the two
        // new placements. Magazines stay at 8, so those placements are not counted as magazines.
        assertEquals(2 + 3 + 1 + 1, march.getAddedStudies());
    }

    @Test
    public void aFileThatIsNoMyTimeDatabaseReportsTheFailure() throws Exception {
        Person carl = new Person();
        carl.setName("Carl Dahl");
        long carlId = MinistryManager.getInstance(realm).addPerson(realm, carl);
        File broken = new File(app.getExternalFilesDir(null), "broken.mytimedb");
        // Plain text under the backup's file extension, so the file opens through the same path
        // but is not a valid SQLite file.
        java.nio.file.Files.write(broken.toPath(), "not a database".getBytes());

        ImportDialog dialog = open(contentUri(broken), "application/octet-stream");
        dialog.findViewById(R.id.btnOK).performClick();
        idle();
        // Even on failure the dialog closes, and the failure toast is the only result.
        assertTrue(dialog.isFinishing());
        assertEquals(dialog.getString(R.string.strRestoreFail), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("DataImported", false));
        // the failed import's transaction is cancelled, so the stored data stays
        assertEquals("Carl Dahl", MinistryManager.getInstance(realm).getPerson(realm, carlId).getName());
    }

    @Test
    public void aMyTimeBackupWhoseCallsCannotBeReadReportsTheFailureAndKeepsTheData() {
        Person carl = new Person();
        carl.setName("Carl Dahl");
        long carlId = MinistryManager.getInstance(realm).addPerson(realm, carl);
        File backup = myTimeBackup();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Renaming the name column keeps the file a valid database but breaks reading the calls.
        db.execSQL("ALTER TABLE ZCALL RENAME COLUMN ZNAME TO ZFULLNAME");
        db.close();

        ImportDialog dialog = open(contentUri(backup), "application/octet-stream");
        dialog.findViewById(R.id.btnOK).performClick();
        idle();
        assertEquals(dialog.getString(R.string.strRestoreFail), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("DataImported", false));
        assertEquals("Carl Dahl", MinistryManager.getInstance(realm).getPerson(realm, carlId).getName());
        // No territory came in either, so nothing from the half-read file was stored.
        assertTrue(MinistryManager.getInstance(realm).getTerritories(realm).isEmpty());
    }

    // --- territory export ----------------------------------------------------------------------

    private Territory territory(String name, boolean returned) {
        // Builds a stored territory with one generated street, optionally marked returned, and
        // reads it back through getTerritory by its id.
        Territory t = new Territory();
        t.setName(name);
        t.setCity("Springfield");
        t.getStreets().add(AddressGenerator.generateStreet(2, "Elm Road", 1, 3, 0));
        t.returnTerritory(returned);
        MinistryManager.getInstance(realm).addTerritory(realm, t);
        return MinistryManager.getInstance(realm).getTerritory(t.getId());
    }

    /** Shares the territory as the territory tab does; returns the file's URI the chooser carries. */
    private Uri shareTerritory(Territory t) {
        // A bare Activity is enough as the sharing context; the chooser it starts wraps the send
        // intent in EXTRA_INTENT.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ShareUtils.sendTerritoryAsData(realm, screen, "Territory 12", t);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertNotNull(chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.maexportbin", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The MIME type ends in "bin" while the file path ends in ".maexport", and the URI must be
        // a content URI.
        assertTrue(uri.toString(), uri.toString().startsWith("content://") && uri.getPath().endsWith(".maexport"));
        return uri;
    }

    @Test
    public void aSharedTerritoryIsImportedAsNewWhenReturnedAndUntouched() {
        Territory t = territory("Territory 12", true);
        long id = t.getId();
        Uri uri = shareTerritory(t);
        // Clearing all data means the shared territory arrives as one the device does not hold.
        RealmHelper.clearAll();

        ImportDialog dialog = open(uri, "application/vnd.maexportbin");
        assertEquals(dialog.getString(R.string.strImportTerritory), text(dialog, R.id.textImportOrError));
        assertEquals("Territory 12", text(dialog, R.id.lblTerritoryName));
        assertEquals("Elm Road", text(dialog, R.id.lblTerritoryStreets));
        // The merge option is offered even though nothing is stored; this test leaves it
        // unchecked.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.chMergeTerritory).getVisibility());
        dialog.findViewById(R.id.btnOK).performClick();
        idle();

        assertTrue(dialog.isFinishing());
        assertEquals(dialog.getString(R.string.strImportSuccess), ShadowToast.getTextOfLatestToast());
        Territory imported = MinistryManager.getInstance(realm).getTerritory(id);
        assertNotNull(imported);
        assertEquals(3, imported.getStreets().get(0).getAddresses().size());
        assertFalse("an untouched territory comes in as a fresh one", imported.isReturned());
    }

    @Test
    public void aSharedTerritoryCanBeMergedIntoAStoredOne() {
        Territory sent = territory("Territory 12", false);
        List<Visit> visits = new ArrayList<>();
        for (Address a : sent.getStreets().get(0).getAddresses()) {
            visits.addAll(a.getVisits());
        }
        // Marks one visit on the sending copy as not at home before sharing, so the merge can be
        // detected by counting not-at-home visits afterwards.
        visits.get(0).setTypeNoHistory(Visit.VISIT_TYPE_NOT_AT_HOME);
        Uri uri = shareTerritory(sent);
        RealmHelper.clearAll();
        // After clearing, a differently named territory is the only merge target.
        Territory mine = territory("My copy", false);

        ImportDialog dialog = open(uri, "application/vnd.maexportbin");
        CheckBox merge = dialog.findViewById(R.id.chMergeTerritory);
        merge.setChecked(true);
        dialog.findViewById(R.id.btnOK).performClick();
        idle();
        // With merge checked, OK opens a list of stored territories. There is exactly one, and
        // clicking row 0 merges into it.
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, pick.getListView().getAdapter().getCount());
        pick.getListView().performItemClick(null, 0, 0);
        idle();

        assertTrue(dialog.isFinishing());
        assertEquals(dialog.getString(R.string.strImportSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals(1, MinistryManager.getInstance(realm).getTerritories(realm).size());
        // The sent territory's id is absent, so its data went into the stored one rather than
        // being added as a second territory.
        assertNull(MinistryManager.getInstance(realm).getTerritory(sent.getId()));
        Territory merged = MinistryManager.getInstance(realm).getTerritory(mine.getId());
        assertEquals("My copy", merged.getName());
        int notAtHome = 0;
        for (Street s : merged.getStreets()) {
            for (Address a : s.getAddresses()) {
                for (Visit v : a.getVisits()) {
                    notAtHome += v.getVisitType() == Visit.VISIT_TYPE_NOT_AT_HOME ? 1 : 0;
                }
            }
        }
        assertEquals("the visit made on the other device is in the stored territory", 1, notAtHome);
    }

    // --- backup link --------------------------------------------------------------------------

    @Test
    public void aBackupLinkThatFailsToDownloadOffersNoRestore() {
        // nothing answers at the link's address
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:1/MABackup-2024-03-05.mab"));
        // The intent names the web alias, as Android does when a link resolves through it, which
        // sends ImportDialog down its web-link path.
        view.setComponent(new ComponentName(app, "com.caldanix.fieldservice.ImportDialogAliasWeb"));
        ImportDialog dialog = Robolectric.buildActivity(ImportDialog.class, view).setup().get();
        idle();

        // The failed download shows the import-failure toast.
        assertEquals(dialog.getString(R.string.strImportFail), ShadowToast.getTextOfLatestToast());
        assertFalse("an empty download is offered to replace all data", dialog.findViewById(R.id.btnOK).isEnabled());
    }

    // --- Territory Helper link ---------------------------------------------------------------

    @Test
    public void aTerritoryHelperLinkWithoutInternetShowsTheErrorAndCanGoToTheBrowser() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network plus an inactive default network is what the assertion below needs
        // for the app's own check to report offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setDefaultNetworkActive(false);
        assertFalse("the test device must be offline here", NetworkUtils.testInternetConnectionNoMessage(app));

        String link = "https://territoryassistant.com/territory/12?token=abc";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The link must resolve to exactly one activity: the alias whose targetActivity is
        // ImportDialog.
        List<android.content.pm.ResolveInfo> takers = app.getPackageManager().queryIntentActivities(view, 0);
        assertEquals(1, takers.size());
        assertEquals(ImportDialog.class.getName(), takers.get(0).activityInfo.targetActivity);
        view.setComponent(new ComponentName(app, "com.caldanix.fieldservice.ImportDialogAliasWeb"));
        ImportDialog dialog = Robolectric.buildActivity(ImportDialog.class, view).setup().get();
        idle();

        // The error is shown in red and OK is disabled. The web icon is offered, and the dialog
        // stays open instead of finishing.
        assertEquals(dialog.getString(R.string.errFailedDownload), text(dialog, R.id.textImportOrError));
        assertEquals(Color.RED, ((TextView) dialog.findViewById(R.id.textImportOrError)).getCurrentTextColor());
        assertFalse(dialog.findViewById(R.id.btnOK).isEnabled());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.webicon).getVisibility());
        assertFalse(dialog.isFinishing());

        // open the link in the browser instead: the alias steps aside until the alarm re-enables it
        dialog.findViewById(R.id.webicon).performClick();
        // The browser intent carries the original link unchanged.
        Intent browser = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getDataString());
        ComponentName alias = new ComponentName("com.caldanix.fieldservice", "com.caldanix.fieldservice.ImportDialogAliasWeb");
        // Clicking the web icon disabled the alias, so the browser is not handed the link back
        // through it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(alias));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm's PendingIntent targets the re-enabling receiver. Calling onReceive directly
        // stands in for the alarm firing, after which the alias is enabled again.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ImportProxyWebEnablerReceiver.class.getName(), fired.getComponent().getClassName());
        new ImportProxyWebEnablerReceiver().onReceive(app, fired);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(alias));
    }
}
