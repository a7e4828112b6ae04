package com.caldanix.fieldservice;

import static com.caldanix.fieldservice.TestDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.caldanix.fieldservice.activities.MinistryAssistantMain;
import com.caldanix.fieldservice.backupsync.SyncDelayReceiver;
import com.caldanix.fieldservice.backupsync.SyncManager;
import com.caldanix.fieldservice.backupsync.SyncReceiver;

import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.internal.ministry.DeletionManager;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.report.Scripture;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import localdrive.DriveServer;

/**
 * Two devices sync through the Drive sync file: merged directly (the file one device uploads, as
 * SyncManager.uploadSyncFile writes it, read the way SyncManager.downloadAndMergeSyncFile reads
 * it), and through the local Drive replacement from the home screen's Sync now and the automatic
 * mode's alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private static final String ACCOUNT = "publisher@example.org";
    private Context context;
    private DriveServer drive;

    @Before
    public void setUp() {
        TestDevice.fresh();
        context = RuntimeEnvironment.getApplication();
        DeletionManager.getInstance(context).clear();
    }

    @After
    public void tearDown() {
        TestDevice.stopDrive(drive);
        Realm.setDefaultConfiguration(RealmHelper.getLocalConfig(context));
    }

    private static long addPerson(String name) {
        Realm realm = Realm.getDefaultInstance();
        try {
            Person person = new Person();
            person.setName(name);
            return MinistryManager.getInstance(realm).addPerson(realm, person);
        } finally {
            realm.close();
        }
    }

    private static Person person(long id) {
        Realm realm = Realm.getDefaultInstance();
        try {
            return MinistryManager.getInstance(realm).getPerson(realm, id);
        } finally {
            realm.close();
        }
    }

    /** The sync file this device uploads. */
    private File upload(String name) {
        File file = new File(context.getCacheDir(), name);
        Realm realm = Realm.getDefaultInstance();
        try {
            assertTrue(FileManager.saveSyncFilesNoThread(realm, context, file, "SyncTest",
                    MinistryManager.getInstance(realm), ServiceReportManager.getInstance(realm)));
        } finally {
            realm.close();
        }
        return file;
    }

    /** Merges a downloaded sync file into this device's data; 0 is success. */
    private int download(File file) throws Exception {
        Realm realm = Realm.getDefaultInstance();
        try (JsonParser parser = new SmileFactory().createParser(new GZIPInputStream(new FileInputStream(file)))) {
            return FileManager.mergeSyncFileNoThread(realm, context, parser, "SyncTest",
                    MinistryManager.getInstance(realm), ServiceReportManager.getInstance(realm));
        } finally {
            realm.close();
        }
    }

    /** Another device: its own empty database and deletion list. */
    private void otherDevice() {
        RealmHelper.clearAll();
        DeletionManager.getInstance(context).clear();
    }

    @Test
    public void mergingTheOtherDevicesSyncFileJoinsBothDevicesData() throws Exception {
        // both devices start from the same synced data
        long anna = addPerson("Anna Berg");
        long carl = addPerson("Carl Dahl");
        long eva = addPerson("Eva Fisk");
        File lastSync = upload("last.sync");

        // device A: renames Anna, deletes Eva, adds Dora, then syncs
        Thread.sleep(5);
        Realm realm = Realm.getDefaultInstance();
        person(anna).setName("Anna Berg-Lind");
        MinistryManager.getInstance(realm).removePerson(context, realm, eva);
        realm.close();
        long dora = addPerson("Dora Ek");
        File fromA = upload("a.sync");

        // device B: holds the last synced data and adds Bert of its own
        otherDevice();
        assertEquals(0, download(lastSync));
        assertEquals("Anna Berg", person(anna).getName());
        long bert = addPerson("Bert Ahl");

        assertEquals(0, download(fromA));
        assertEquals("Anna Berg-Lind", person(anna).getName());
        assertNotNull(person(carl));
        assertNull(person(eva));
        assertEquals("Dora Ek", person(dora).getName());
        assertEquals("Bert Ahl", person(bert).getName());
        realm = Realm.getDefaultInstance();
        assertEquals(4, MinistryManager.getInstance(realm).getPersons(realm).size());
        realm.close();
    }

    @Test
    public void theNewerEditWinsAndABrokenSyncFileChangesNothing() throws Exception {
        long anna = addPerson("Anna Berg");
        File lastSync = upload("last.sync");
        Thread.sleep(5);
        person(anna).setName("Anna from A");
        File fromA = upload("a.sync");

        // B renamed Anna after A did: B's name stays
        otherDevice();
        assertEquals(0, download(lastSync));
        Thread.sleep(5);
        person(anna).setName("Anna from B");
        assertEquals(0, download(fromA));
        assertEquals("Anna from B", person(anna).getName());

        // a sync file cut short in the middle of the data
        byte[] whole = java.nio.file.Files.readAllBytes(fromA.toPath());
        File cut = new File(context.getCacheDir(), "cut.sync");
        try (java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(new java.io.FileOutputStream(cut))) {
            byte[] data = new GZIPInputStream(new java.io.ByteArrayInputStream(whole)).readAllBytes();
            out.write(data, 0, data.length / 2);
        }
        assertEquals(1, download(cut));
        assertEquals("Anna from B", person(anna).getName());
    }

    /**
     * Runs the app as device A (the app's own database) or as device B (a database of its own,
     * empty the first time). Both are signed in to the same Google account.
     */
    private void device(String name) {
        Realm.setDefaultConfiguration(name.equals("A") ? RealmHelper.getLocalConfig(context)
                : new RealmConfiguration.Builder().name("device-b.realm").build());
        DeletionManager.getInstance(context).clear();
    }

    /** The verses of this device's scripture list. */
    private static List<String> verses() {
        Realm realm = Realm.getDefaultInstance();
        try {
            List<String> verses = new ArrayList<>();
            for (Scripture scripture : MinistryManager.getInstance(realm).getScriptures()) {
                verses.add(scripture.realmGet$verse());
            }
            return verses;
        } finally {
            realm.close();
        }
    }

    private static void addScripture(Context context, String verse) {
        Realm realm = Realm.getDefaultInstance();
        MinistryManager.getInstance(realm).addScriptureIfNew(context, verse, "", 0, true);
        realm.close();
    }

    @Test
    public void aScriptureDeletedOnOneDeviceIsDeletedOnTheOtherToo() throws Exception {
        // device B already holds the verse
        device("B");
        RealmHelper.clearAll();
        addScripture(context, "John 3:16");

        // device A deletes the verse, then syncs
        device("A");
        addScripture(context, "John 3:16");
        addScripture(context, "Psalm 83:18");
        Realm realm = Realm.getDefaultInstance();
        MinistryManager.getInstance(realm).removeScripture(context, verses().indexOf("John 3:16"));
        realm.close();
        File fromA = upload("a.sync");

        // device B, whose list changed last, keeps its own list less the verse A deleted
        device("B");
        Thread.sleep(5);
        addScripture(context, "Psalm 23:1");
        assertEquals(0, download(fromA));
        assertEquals(List.of("Psalm 23:1"), verses());
    }

    private static List<String> union(List<String> a, List<String> b) {
        List<String> both = new ArrayList<>(a);
        both.addAll(b);
        Collections.sort(both);
        return both;
    }

    private List<com.google.api.services.drive.model.File> onDrive(String q) throws Exception {
        return TestDevice.drive(ACCOUNT).files().list().setQ(q).setFields("files(id,name,parents,description)").execute().getFiles();
    }

    /** The alarm set for that receiver, or null. */
    private ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Sync now in the toolbar of the home screen as the launcher opens it (the screens it starts by
     * itself set aside); returns once the sync has ended well.
     */
    private void syncNow() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong("SyncTime", 0).commit();
        boolean first = prefs.getString("accountName", null) == null;
        MinistryAssistantMain home = Robolectric.buildActivity(MinistryAssistantMain.class, TestDevice.launchIntent()).setup().get();
        idle();
        while (shadowOf(home).getNextStartedActivityForResult() != null) {
        }
        shadowOf(home).clickMenuItem(7);
        idle();
        if (first) {
            // the sync warning, read and continued; then the account picked in the chooser
            Dialog warning = ShadowDialog.getLatestDialog();
            ((CheckBox) warning.findViewById(R.id.chkSyncRead)).setChecked(true);
            warning.findViewById(R.id.btnContinueSync).performClick();
            TestDevice.pickAccount(home, ACCOUNT);
        }
        // the sync reports its end before it releases the Drive lock and its own
        assertTrue(TestDevice.await(() -> prefs.getLong("SyncTime", 0) > 0 && !SyncManager.isSynching()));
    }

    @Test
    public void twoDevicesSyncNowThroughDriveAndEachEndsWithTheOthersData() throws Exception {
        drive = TestDevice.google(ACCOUNT);
        TestDevice.addData("Anna Berg", 75, 1);
        List<String> a = TestDevice.data();
        syncNow();
        String folder = onDrive("name = 'MinistryAssistant'").get(0).getId();
        List<com.google.api.services.drive.model.File> syncFiles = onDrive("name = 'MASyncFile.bin'");
        assertEquals(1, syncFiles.size());
        assertEquals(List.of(folder), syncFiles.get(0).getParents());
        assertEquals(context.getString(R.string.strSyncFileDesc), syncFiles.get(0).getDescription());

        device("B");
        RealmHelper.clearAll();
        TestDevice.addData("Bert Ahl", 40, 0);
        List<String> b = TestDevice.data();
        syncNow();
        assertEquals(union(a, b), TestDevice.data());

        device("A");
        assertEquals(a, TestDevice.data());
        syncNow();
        assertEquals(union(a, b), TestDevice.data());
        // the lock each sync took is released; one sync file stays
        assertEquals(0, onDrive("name = 'MASyncFile.lock'").size());
        assertEquals(1, onDrive("name = 'MASyncFile.bin'").size());
    }

    @Test
    public void anOnlineSyncFileThatCannotBeMergedIsNotReplaced() throws Exception {
        drive = TestDevice.google(ACCOUNT);
        TestDevice.addData("Anna Berg", 75, 1);
        syncNow();

        // the online sync file cut short in the middle of the data
        com.google.api.services.drive.Drive google = TestDevice.drive(ACCOUNT);
        com.google.api.services.drive.model.File online = onDrive("name = 'MASyncFile.bin'").get(0);
        java.io.ByteArrayOutputStream whole = new java.io.ByteArrayOutputStream();
        google.files().get(online.getId()).executeMediaAndDownloadTo(whole);
        byte[] data = new GZIPInputStream(new java.io.ByteArrayInputStream(whole.toByteArray())).readAllBytes();
        java.io.ByteArrayOutputStream cut = new java.io.ByteArrayOutputStream();
        try (java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(cut)) {
            out.write(data, 0, data.length / 2);
        }
        google.files().delete(online.getId()).execute();
        String cutId = google.files().create(new com.google.api.services.drive.model.File().setName("MASyncFile.bin")
                .setMimeType("application/vnd.masyncbin").setParents(online.getParents()),
                new com.google.api.client.http.ByteArrayContent("application/vnd.masyncbin", cut.toByteArray())).execute().getId();

        // device B syncs: the sync fails and B's data does not replace the online file
        device("B");
        RealmHelper.clearAll();
        TestDevice.addData("Bert Ahl", 40, 0);
        int[] result = {-1};
        SyncManager.startSyncingNoThread(context, ACCOUNT, null, r -> result[0] = r, false);
        assertEquals(1, result[0]);
        List<com.google.api.services.drive.model.File> syncFiles = onDrive("name = 'MASyncFile.bin'");
        assertEquals(1, syncFiles.size());
        assertEquals(cutId, syncFiles.get(0).getId());
    }

    @Test
    public void automaticSyncRunsFromItsAlarmOnceAnotherDevicesLockIsReleased() throws Exception {
        drive = TestDevice.google(ACCOUNT);
        TestDevice.addData("Anna Berg", 75, 1);
        List<String> a = TestDevice.data();
        syncNow();
        // Sync now with the account known asks once for the automatic mode: Change
        syncNow();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null && message.getText().toString().equals(context.getString(R.string.dlg_auto_export_question))) {
                ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
            }
        }
        idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals("auto", prefs.getString("syncMode", null));
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(SyncReceiver.class);
        assertNotNull(alarm);

        // device B with data of its own, not used for a while; device A holds the lock
        device("B");
        RealmHelper.clearAll();
        TestDevice.addData("Bert Ahl", 40, 0);
        List<String> b = TestDevice.data();
        Field lastUsed = MinistryAssistant.class.getDeclaredField("lLastTimeUsed");
        lastUsed.setAccessible(true);
        lastUsed.set(null, 0L);
        prefs.edit().putLong("SyncTime", 0).commit();
        String lock = TestDevice.drive(ACCOUNT).files().create(new com.google.api.services.drive.model.File()
                .setName("MASyncFile.lock").setMimeType("application/vnd.masynclock")).execute().getId();

        // the alarm's sync finds the lock and tries again in 30 minutes
        BackupRestoreTest.startWorkManager();
        alarm.operation.send();
        assertTrue(TestDevice.await(() -> alarm(SyncDelayReceiver.class) != null));
        assertTrue(TestDevice.await(() -> TestDevice.workFinished("sync-service")));
        assertEquals(0, prefs.getLong("SyncTime", 0));
        assertEquals(b, TestDevice.data());

        // A released its lock: the retry syncs
        TestDevice.drive(ACCOUNT).files().delete(lock).execute();
        alarm(SyncDelayReceiver.class).operation.send();
        assertTrue(TestDevice.await(() -> prefs.getLong("SyncTime", 0) > 0 && TestDevice.workFinished("sync-service")));
        assertEquals(union(a, b), TestDevice.data());
        assertEquals(0, onDrive("name = 'MASyncFile.lock'").size());
    }
}
