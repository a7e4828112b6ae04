package com.caldanix.fieldservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.internal.ministry.DeletionManager;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.GZIPInputStream;

import io.realm.Realm;

/**
 * Two devices sync through the Drive sync file. Drive can't be reached here, so the file one
 * device uploads (FileManager.saveSyncFilesNoThread, as SyncManager.uploadSyncFile writes it) is
 * merged on the other the way SyncManager.downloadAndMergeSyncFile reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private Context context;

    @Before
    public void setUp() {
        TestDevice.fresh();
        context = RuntimeEnvironment.getApplication();
        DeletionManager.getInstance(context).clear();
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
}
