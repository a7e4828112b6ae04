/*
 * Drives the import screen end to end under Robolectric. Each test writes a file into the public
 * Download folder, opens it through the proxy with a MIME type, checks the preview text the
 * ImportDialog shows, presses OK and then counts the persons in the default Realm. A person export
 * adds to the existing data. A backup file replaces the data and sets the DataImported preference.
 * A vCard becomes a new return-visit person. AsyncTasks run inline, so a click followed by idle()
 * completes the import.
 */
package com.caldanix.fieldservice;

import static com.caldanix.fieldservice.TestDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.caldanix.fieldservice.activities.backup.ImportDialog;
import com.caldanix.fieldservice.helpfunctions.ShareUtils;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.realm.RealmHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import io.realm.Realm;

/** A file opened from another app (a download, a mail attachment) reaches ImportDialogProxy as VIEW. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    @Before
    public void setUp() {
        TestDevice.fresh();
        // Runs each AsyncTask on the calling thread, so the work started by OK is done once the
        // click and idle() return instead of waiting on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Removes any DataImported flag left by an earlier test, so the backup test's check that
        // it is true can only come from its own import.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .remove("DataImported").commit();
    }

    private static Person newPerson(String name, String address) {
        Person person = new Person();
        person.setName(name);
        person.setAddress(address);
        // Every person made here is a return visit; the vCard test expects the import to set the
        // same flag by itself.
        person.setReturnVisit(true);
        return person;
    }

    private static long add(Person person) {
        // Opens its own default Realm instance and closes it in finally, so only the returned id
        // outlives the call.
        Realm realm = Realm.getDefaultInstance();
        try {
            return MinistryManager.getInstance(realm).addPerson(realm, person);
        } finally {
            realm.close();
        }
    }

    private static List<Person> persons() {
        Realm realm = Realm.getDefaultInstance();
        try {
            // The persons are copied into an ArrayList before the instance is closed; callers only
            // read the size and the ids.
            return new java.util.ArrayList<>(MinistryManager.getInstance(realm).getPersons(realm));
        } finally {
            realm.close();
        }
    }

    /** A file in the Download folder, as another app leaves it. */
    private static File download(String name, byte[] content) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The public Download directory need not exist on a fresh device, so it is created first;
        // the false result for an already existing folder is ignored.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    /** Opens the file through the proxy; returns the import screen the proxy hands it to. */
    private static ImportDialog open(File file, String type) {
        return ImportMoreTest.open(Uri.fromFile(file), type);
    }

    @Test
    public void aPersonExportIsPreviewedAndImported() throws Exception {
        Person anna = newPerson("Anna Berg", "Elm Street 4");
        long id = add(anna);
        byte[] export;
        Realm realm = Realm.getDefaultInstance();
        // Serialises the stored copy of Anna, read back by the id addPerson returned, into the
        // bytes a share would send.
        export = ShareUtils.getPersonAsBytes(realm, MinistryManager.getInstance(realm).getPerson(realm, id));
        realm.close();
        assertNotNull(export);
        File file = download("MAPerson-1.maexport", export);

        // the receiving device has other data
        RealmHelper.clearAll();
        // Carl is the only person before the import; the count of 1 below shows that the preview
        // has not written Anna yet.
        add(newPerson("Carl Dahl", "Birch Road 9"));

        ImportDialog dialog = open(file, "application/vnd.maexportbin");
        assertEquals(dialog.getString(R.string.strImportReturnVisit),
                ((TextView) dialog.findViewById(R.id.textImportOrError)).getText().toString());
        assertEquals("Anna Berg", ((TextView) dialog.findViewById(R.id.personName)).getText().toString());
        assertEquals(1, persons().size());

        // After OK the dialog finishes and Carl plus Anna make 2, and Anna's old id finds her
        // again, so the imported person keeps the id from the exporting side.
        dialog.findViewById(R.id.btnOK).performClick();
        idle();
        assertTrue(dialog.isFinishing());
        assertEquals(2, persons().size());
        Realm r = Realm.getDefaultInstance();
        assertEquals("Anna Berg", MinistryManager.getInstance(r).getPerson(r, id).getName());
        r.close();
    }

    @Test
    public void aBackupFileReplacesAllData() throws Exception {
        long id = add(newPerson("Anna Berg", "Elm Street 4"));
        // Makes a real manual backup with the app's own writer; idle() lets it finish before the
        // backup folder is listed, and the first .mabackup found is copied to Download as a mailed
        // file would be.
        new com.caldanix.fieldservice.backupsync.SDCardBackupFactory().makeManualBackup(RuntimeEnvironment.getApplication(), null);
        idle();
        File[] made = new File(com.caldanix.fieldservice.utils.StorageUtils.getBackupFileDirectory(RuntimeEnvironment.getApplication()))
                .listFiles((d, n) -> n.endsWith(".mabackup"));
        File file = download("MABackup-from-mail.mabackup", java.nio.file.Files.readAllBytes(made[0].toPath()));

        RealmHelper.clearAll();
        // Carl's id is kept to show that he is gone after the restore.
        long carl = add(newPerson("Carl Dahl", "Birch Road 9"));

        ImportDialog dialog = open(file, "application/vnd.mabackupbin");
        // A backup preview warns that existing data is replaced, so the message only has to
        // contain txtReplaceData.
        assertTrue(((TextView) dialog.findViewById(R.id.textImportOrError)).getText().toString()
                .contains(dialog.getString(R.string.txtReplaceData)));
        dialog.findViewById(R.id.btnOK).performClick();
        idle();

        assertTrue(dialog.isFinishing());
        // Replacement leaves exactly one person, and it carries Anna's original id.
        assertEquals(1, persons().size());
        assertEquals(id, persons().get(0).getId());
        Realm r = Realm.getDefaultInstance();
        assertNull(MinistryManager.getInstance(r).getPerson(r, carl));
        r.close();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(dialog).getBoolean("DataImported", false));
    }

    @Test
    public void aVCardBecomesAPerson() throws Exception {
        // The vCard uses CRLF line ends; N lists family name then given name, and ADR puts street,
        // city and postal code in its third, fourth and sixth fields.
        String vcf = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Berg;Anna;;;\r\nFN:Anna Berg\r\n"
                + "ADR;TYPE=HOME:;;Elm Street 4;Springfield;;12345;\r\n"
                + "TEL;TYPE=CELL:+1 555 0100\r\nEMAIL:anna@example.org\r\nNOTE:Likes the garden\r\nEND:VCARD\r\n";
        File file = download("Anna.vcf", vcf.getBytes(StandardCharsets.UTF_8));

        ImportDialog dialog = open(file, "text/x-vcard");
        // The shown name is built from N in its order, family then given, giving "Berg Anna"
        // rather than the FN value.
        assertEquals("Berg Anna", ((TextView) dialog.findViewById(R.id.personName)).getText().toString());
        dialog.findViewById(R.id.btnOK).performClick();
        idle();

        assertEquals(1, persons().size());
        Person anna = persons().get(0);
        assertEquals("Berg Anna", anna.getName());
        // Street and locality of ADR land in address and city; the postal code, phone and note are
        // not checked here.
        assertEquals("Elm Street 4", anna.getAddress());
        assertEquals("Springfield", anna.getCity());
        assertEquals("anna@example.org", anna.getEmail());
        assertTrue(anna.isReturnVisit());
    }
}
