/*
 * Drives BackupPageActivity the way a user would, through its pager tabs (0 manual, 1 schedule, 2
 * restore), radio buttons, check boxes, list taps and confirmation dialogs. Each test then checks
 * the outcome in Realm, the default shared preferences, the backup directory, the alarm manager or
 * a local Drive server. Each test starts with TestDevice.fresh and AsyncTasks set to run inline,
 * and tearDown stops whatever Drive server the test opened. The static helpers open and close
 * their own Realm instance, list the .mabackup files and read files shared through the
 * FileProvider. They also start WorkManager as a new process would, so scheduled backups can run
 * when an alarm fires.
 */
package com.caldanix.fieldservice;

import static com.caldanix.fieldservice.TestDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.caldanix.fieldservice.activities.backup.BackupPageActivity;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.utils.ObjectDataInputStream;
import com.caldanix.fieldservice.utils.StorageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Calendar;
import java.util.Date;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    private static final String ACCOUNT = "publisher@example.org";
    /**
     * Set only by the tests that use Google Drive; in the others it is still null when tearDown
     * hands it to stopDrive.
     */
    private localdrive.DriveServer drive;

    @Before
    public void setUp() {
        TestDevice.fresh();
        // the app's AsyncTasks (save, list) run at once, their results still go through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        TestDevice.stopDrive(drive);
    }

    /**
     * Uses a Realm instance of its own, closed in finally even if addPerson throws, and returns
     * the id MinistryManager hands out, which the tests later look up with person.
     */
    static long addPerson(String name, String address) {
        Realm realm = Realm.getDefaultInstance();
        try {
            Person person = new Person();
            person.setName(name);
            person.setAddress(address);
            person.setReturnVisit(true);
            return MinistryManager.getInstance(realm).addPerson(realm, person);
        } finally {
            realm.close();
        }
    }

    /**
     * Opens and closes its own Realm instance; the restore tests expect null for an id that the
     * restored data lacks.
     */
    static Person person(long id) {
        Realm realm = Realm.getDefaultInstance();
        try {
            return MinistryManager.getInstance(realm).getPerson(realm, id);
        } finally {
            realm.close();
        }
    }

    /**
     * listFiles returns null when the backup directory does not exist yet; that becomes an empty
     * array, so the tests can assert a length of 0. Only names ending in .mabackup count.
     */
    static File[] backups() {
        File dir = new File(StorageUtils.getBackupFileDirectory(RuntimeEnvironment.getApplication()));
        File[] files = dir.listFiles((d, n) -> n.endsWith(".mabackup"));
        return files == null ? new File[0] : files;
    }

    /**
     * Switching the page and idling the looper first lets the pager finish any pending fragment
     * work before the fragment at that position is looked up.
     */
    private static Fragment page(BackupPageActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        pager.setCurrentItem(position);
        idle();
        return activity.findFragmentByPosition(position);
    }

    /** Manual tab: SD card, Create. */
    private static void createSdCardBackup(BackupPageActivity activity) {
        // Position 0 is the manual tab; idling after the click lets the save and its result reach
        // the activity, so the file exists when the caller checks.
        Fragment manual = page(activity, 0);
        ((RadioButton) manual.getView().findViewById(R.id.chSDCard)).setChecked(true);
        ((Button) manual.getView().findViewById(R.id.btnCreate)).performClick();
        idle();
    }

    /** Restore tab with SD card ticked: its list of backups. */
    private static ListView sdCardRestoreList(BackupPageActivity activity) {
        // Position 2 is the restore tab; ticking SD card and idling lets the list of backups on
        // the card load before it is returned.
        Fragment restore = page(activity, 2);
        ((CheckBox) restore.getView().findViewById(R.id.chSDCard)).setChecked(true);
        idle();
        return restore.getView().findViewById(R.id.lstBackups);
    }

    @Test
    public void sdCardBackupThenRestoreBringsTheDataBack() {
        // The backup holds only Anna Berg; after it she is removed and Carl Dahl added. A restore
        // that replaces the data leaves exactly one person, Anna Berg under her old id, while a
        // merge would leave two and a skipped restore none under that id.
        long id = addPerson("Anna Berg", "Elm Street 4");
        BackupPageActivity activity = Robolectric.buildActivity(BackupPageActivity.class).setup().get();
        idle();

        createSdCardBackup(activity);
        assertEquals(1, backups().length);
        assertTrue(backups()[0].getName().startsWith("MABackup-"));
        // LastManualBackupSD defaults to 0 here, so a positive value shows the manual SD backup
        // recorded its time.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getLong("LastManualBackupSD", 0) > 0);

        // the data changes after the backup
        Realm realm = Realm.getDefaultInstance();
        MinistryManager.getInstance(realm).removePersonNoSync(realm, id);
        realm.close();
        addPerson("Carl Dahl", "Birch Road 9");

        // tap the backup, Continue
        ListView list = sdCardRestoreList(activity);
        assertEquals(1, list.getAdapter().getCount());
        // Tapping a backup opens a confirmation dialog whose positive button is Continue; idling
        // afterwards lets the restore finish before the checks.
        shadowOf(list).performItemClick(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertNotNull(person(id));
        assertEquals("Anna Berg", person(id).getName());
        realm = Realm.getDefaultInstance();
        assertEquals(1, MinistryManager.getInstance(realm).getPersons(realm).size());
        realm.close();
    }

    @Test
    public void aRestoreThatCannotReadItsBackupKeepsTheData() throws Exception {
        // Two restores must fail here and leave Anna Berg in place: one from a truncated SD card
        // file, one from Drive after the server has stopped.
        long id = addPerson("Anna Berg", "Elm Street 4");
        drive = TestDevice.google(ACCOUNT);
        BackupPageActivity activity = Robolectric.buildActivity(BackupPageActivity.class).setup().get();
        idle();
        // createSdCardBackup leaves a single file, so backups()[0] below is that file; opening a
        // FileOutputStream on it without append truncates it to zero bytes.
        createSdCardBackup(activity);
        // the backup file is cut off, as on a card that ran full
        new java.io.FileOutputStream(backups()[0]).close();
        shadowOf(sdCardRestoreList(activity)).performItemClick(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(person(id));

        // a Drive backup, and the connection drops before it is restored
        Fragment manual = page(activity, 0);
        ((RadioButton) manual.getView().findViewById(R.id.chGDrive)).setChecked(true);
        ((Button) manual.getView().findViewById(R.id.btnCreate)).performClick();
        idle();
        // The Drive backup needs an account, picked here from the chooser the Create click opened.
        // The test then waits for LastManualBackupDrive to become positive rather than checking it
        // once.
        TestDevice.pickAccount(activity, ACCOUNT);
        assertTrue(TestDevice.await(() -> PreferenceManager.getDefaultSharedPreferences(activity).getLong("LastManualBackupDrive", 0) > 0));
        Fragment restore = page(activity, 2);
        ((CheckBox) restore.getView().findViewById(R.id.chSDCard)).setChecked(false);
        ((CheckBox) restore.getView().findViewById(R.id.chGoogleDrive)).setChecked(true);
        ListView list = restore.getView().findViewById(R.id.lstBackups);
        // The Drive list fills in asynchronously, so the test waits until it shows the one backup
        // just made.
        assertTrue(TestDevice.await(() -> list.getAdapter().getCount() == 1));
        // Stopping the server after the list is shown and before the tap makes the download of the
        // chosen backup fail.
        drive.stop();
        shadowOf(list).performItemClick(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Anna Berg is still there with her name, so the failed Drive restore did not clear the
        // data either.
        assertNotNull(person(id));
        assertEquals("Anna Berg", person(id).getName());
    }

    @Test
    public void aMonthHoldingOnlyItsCountedStudiesComesBackFromABackup() {
        // two months ago the app counted two Bible studies into that month's report, as it does for the current month
        Calendar cal = Calendar.getInstance();
        // Two months back from now: a run in May gives a date in March, and getServiceYear and
        // getMonth pick the report for that date.
        cal.add(Calendar.MONTH, -2);
        Date date = cal.getTime();
        Realm realm = Realm.getDefaultInstance();
        // The month holds nothing but the study count of 2, set inside RealmHelper.write.
        RealmHelper.write(() -> ServiceReportManager.getInstance(realm).getServiceYear(realm, date).getMonth(date).setStudyPersons(2));
        BackupPageActivity activity = Robolectric.buildActivity(BackupPageActivity.class).setup().get();
        idle();
        // The Realm instance opened above stays open through backup and restore and is used again
        // to read the month back.
        createSdCardBackup(activity);

        shadowOf(sdCardRestoreList(activity)).performItemClick(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A value of 2 after the restore shows that a month with no other data is still written
        // into the backup and read back.
        assertEquals(2, ServiceReportManager.getInstance(realm).getServiceYear(realm, date).getMonth(date).getStudyPersons());
        realm.close();
    }

    /** A service file cut off after its version fails to load and leaves the report marked as not loaded, which holds back the automatic backup. */
    @Test
    public void aServiceFileThatFailsToLoadLeavesTheReportMarkedNotLoaded() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        try {
            ServiceReportManager manager = ServiceReportManager.getInstance(realm);
            // Only four bytes, so loadFromDataStream runs out of data right after them; it must
            // return false and leave isFileLoaded false rather than throw.
            byte[] cutOff = {0, 0, 0, 20};
            assertFalse(manager.loadFromDataStream(new ObjectDataInputStream(new ByteArrayInputStream(cutOff))));
            assertFalse(manager.isFileLoaded());
        } finally {
            realm.close();
        }
    }

    /** The file a share intent (inside the chooser) hands over, read back through the app's FileProvider. */
    private static android.content.Intent sent(BackupPageActivity activity) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next share
        // the activity started.
        android.content.Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent itself travels inside the chooser as EXTRA_INTENT.
        return chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
    }

    /** Reads a file the app shares through its FileProvider (roots as in res/xml/file_paths.xml). */
    static String read(android.net.Uri uri, boolean gzip) throws Exception {
        // The authority must be the app's FileProvider, and the first path segment names the root.
        // cache and external_files map to their directories, while any other root falls back to
        // getFilesDir.
        android.content.Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.caldanix.fieldservice.fileprovider", uri.getAuthority());
        String root = uri.getPathSegments().get(0);
        File dir = root.equals("cache") ? context.getCacheDir()
                : root.equals("external_files") ? context.getExternalFilesDir(null) : context.getFilesDir();
        // The URI path is /root/rest, so skipping root.length() + 2 characters drops both slashes
        // and the root name: /cache/backups/a.mabackup with root cache gives backups/a.mabackup.
        File file = new File(dir, uri.getPath().substring(root.length() + 2));
        java.io.InputStream in = new java.io.FileInputStream(file);
        // Backups (.mabackup) are read through GZIPInputStream and the text dump is read as is;
        // the try closes the outer stream, which closes the file too.
        if (gzip) in = new java.util.zip.GZIPInputStream(in);
        try (java.io.InputStream stream = in) {
            // ISO_8859_1 maps each byte to one char, so binary backup data becomes a string that
            // can be searched for ASCII text without decoding errors.
            return new String(stream.readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    public void emailAndTextBackupsAreSharedToTheBackupAddress() throws Exception {
        addPerson("Anna Berg", "Elm Street 4");
        // commit writes the backup address before the activity is built, so the manual tab can
        // read it; both shares are expected to be addressed to it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("backupAddr", "me@example.org").commit();
        BackupPageActivity activity = Robolectric.buildActivity(BackupPageActivity.class).setup().get();
        idle();
        Fragment manual = page(activity, 0);

        ((RadioButton) manual.getView().findViewById(R.id.chEmail)).setChecked(true);
        ((Button) manual.getView().findViewById(R.id.btnCreate)).performClick();
        idle();
        // The email backup shares a gzip .mabackup through the FileProvider, and its content must
        // hold Anna Berg.
        android.content.Intent mail = sent(activity);
        assertEquals(android.content.Intent.ACTION_SEND, mail.getAction());
        assertEquals("me@example.org", mail.getStringArrayExtra(android.content.Intent.EXTRA_EMAIL)[0]);
        android.net.Uri backup = mail.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        assertTrue(backup.getLastPathSegment().endsWith(".mabackup"));
        assertTrue(read(backup, true).contains("Anna Berg"));

        ((RadioButton) manual.getView().findViewById(R.id.chText)).setChecked(true);
        ((Button) manual.getView().findViewById(R.id.btnCreate)).performClick();
        idle();
        // The text option shares an uncompressed .txt to the same address, also holding Anna Berg.
        android.content.Intent text = sent(activity);
        assertEquals("me@example.org", text.getStringArrayExtra(android.content.Intent.EXTRA_EMAIL)[0]);
        android.net.Uri dump = text.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        assertTrue(dump.getLastPathSegment().endsWith(".txt"));
        assertTrue(read(dump, false).contains("Anna Berg"));
    }

    /**
     * What the device does when the app's process starts: create the manifest's
     * androidx.startup InitializationProvider, which starts WorkManager (Robolectric creates
     * providers only when they are queried, and leaves the process name empty).
     */
    static void startWorkManager() throws ReflectiveOperationException {
        // a new process holds no App Startup or WorkManager of an earlier test's application
        for (String name : new String[] {"androidx.startup.AppInitializer.sInstance",
                "androidx.work.impl.WorkManagerImpl.sDelegatedInstance", "androidx.work.impl.WorkManagerImpl.sDefaultInstance"}) {
            // Each entry is a class name, a dot and a static field. lastIndexOf('.') splits
            // androidx.work.impl.WorkManagerImpl.sDefaultInstance into the class
            // androidx.work.impl.WorkManagerImpl and the field sDefaultInstance, and set(null,
            // null) clears the static.
            int dot = name.lastIndexOf('.');
            java.lang.reflect.Field field = Class.forName(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
        // the app runs in its main process, named like the package (the device fills this in)
        android.content.Context app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName();
        // Setting up the provider under the authority packageName.androidx-startup creates it and
        // runs its onCreate, as a device does at process start.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class,
                "com.caldanix.fieldservice.androidx-startup");
    }

    @Test
    public void scheduledBackupSetsTheAlarmWhoseReceiverWritesABackup() throws Exception {
        addPerson("Anna Berg", "Elm Street 4");
        BackupPageActivity activity = Robolectric.buildActivity(BackupPageActivity.class).setup().get();
        idle();

        // Schedule tab: on, every 3 days, keep 2 files, SD card only, OK
        Fragment schedule = page(activity, 1);
        // Spinner positions are zero-based: position 2 gives ScheduleFreq 3 and position 1 gives
        // ScheduleFiles 2, as the assertions below check, and SD card alone stores BackupLocations
        // 1.
        android.view.View v = schedule.getView();
        ((android.widget.CompoundButton) v.findViewById(R.id.chScheduleBackup)).setChecked(true);
        ((android.widget.Spinner) v.findViewById(R.id.spinnerDays)).setSelection(2);
        ((android.widget.Spinner) v.findViewById(R.id.spinnerBackupFiles)).setSelection(1);
        ((CheckBox) v.findViewById(R.id.chSDCard)).setChecked(true);
        ((CheckBox) v.findViewById(R.id.chGoogleDrive)).setChecked(false);
        v.findViewById(R.id.btnOK).performClick();
        idle();

        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(3, prefs.getInt("ScheduleFreq", 0));
        assertEquals(2, prefs.getInt("ScheduleFiles", 0));
        assertEquals(1, prefs.getInt("BackupLocations", 0));
        // The alarm must repeat every 3 days: 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms. Its first
        // trigger must be no earlier than a minute ago and no later than a day ahead.
        android.app.AlarmManager am = activity.getSystemService(android.app.AlarmManager.class);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(3L * 24 * 60 * 60 * 1000, alarm.getIntervalMs());
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() - 60_000);
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 24L * 60 * 60 * 1000);
        // getSavedIntent gives the intent wrapped in the PendingIntent, which must target
        // ScheduleReciever.
        android.content.Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(com.caldanix.fieldservice.receivers.ScheduleReciever.class.getName(), fired.getComponent().getClassName());

        // the alarm goes off: a scheduled backup file is written
        startWorkManager();
        // Sending the PendingIntent delivers the broadcast to ScheduleReciever, and WorkManager
        // was started just before so the work it hands over can run. The await result is not
        // asserted; the assertions that follow check for one -sched file and a positive
        // LastSchedBackup.
        alarm.operation.send();
        TestDevice.await(() -> backups().length > 0 && prefs.getLong("LastSchedBackup", 0) > 0);
        assertEquals(1, backups().length);
        assertTrue(backups()[0].getName().contains("-sched"));
        assertTrue(prefs.getLong("LastSchedBackup", 0) > 0);
    }

    @Test
    public void scheduledSdCardBackupKeepsTheNewestFile() throws Exception {
        // Keeping one file is spinner position 0; two alarms on the same day must leave only the
        // newer file, named -sched-1 after the first -sched.
        addPerson("Anna Berg", "Elm Street 4");
        BackupPageActivity activity = Robolectric.buildActivity(BackupPageActivity.class).setup().get();
        idle();

        // Schedule tab: on, keep 1 file, SD card only, OK
        android.view.View v = page(activity, 1).getView();
        ((android.widget.CompoundButton) v.findViewById(R.id.chScheduleBackup)).setChecked(true);
        ((android.widget.Spinner) v.findViewById(R.id.spinnerBackupFiles)).setSelection(0);
        ((CheckBox) v.findViewById(R.id.chSDCard)).setChecked(true);
        ((CheckBox) v.findViewById(R.id.chGoogleDrive)).setChecked(false);
        v.findViewById(R.id.btnOK).performClick();
        idle();

        // the alarm goes off twice on the same day: the second backup replaces the first
        startWorkManager();
        // The PendingIntent of the alarm the OK click scheduled; sending it is the same as the
        // alarm going off.
        android.app.PendingIntent alarm = shadowOf(activity.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm().operation;
        for (String last : new String[] {"-sched.mabackup", "-sched-1.mabackup"}) {
            alarm.send();
            assertTrue(TestDevice.await(() -> backups().length == 1 && backups()[0].getName().endsWith(last)));
            // The next send happens only after the work named BACKUP_WORK_NAME has finished, so
            // each backup run is checked on its own.
            assertTrue(TestDevice.await(() -> TestDevice.workFinished(com.caldanix.fieldservice.receivers.ScheduleReciever.BACKUP_WORK_NAME)));
        }
    }

    @Test
    public void googleDriveBackupGoesIntoTheFolderAndRestoresTheData() throws Exception {
        // backedUp is the data as the backup holds it; after clearAll and new data, the restore
        // has to make data() equal to it again.
        TestDevice.addData("Anna Berg", 75, 0);
        java.util.List<String> backedUp = TestDevice.data();
        drive = TestDevice.google(ACCOUNT);
        BackupPageActivity activity = Robolectric.buildActivity(BackupPageActivity.class).setup().get();
        idle();

        // Manual tab: Google Drive, Create, the account picked in the chooser
        Fragment manual = page(activity, 0);
        ((RadioButton) manual.getView().findViewById(R.id.chGDrive)).setChecked(true);
        ((Button) manual.getView().findViewById(R.id.btnCreate)).performClick();
        idle();
        TestDevice.pickAccount(activity, ACCOUNT);
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(TestDevice.await(() -> prefs.getLong("LastManualBackupDrive", 0) > 0));
        com.google.api.services.drive.Drive.Files files = TestDevice.drive(ACCOUNT).files();
        // The backup must sit in the Drive folder named MinistryAssistant: exactly one file of the
        // backup mime type, named MABackup-..., whose only parent is that folder's id.
        String folder = files.list().setQ("name = 'MinistryAssistant'").execute().getFiles().get(0).getId();
        java.util.List<com.google.api.services.drive.model.File> onDrive = files.list()
                .setQ("mimeType = 'application/vnd.mabackupbin'").setFields("files(name,parents)").execute().getFiles();
        assertEquals(1, onDrive.size());
        assertTrue(onDrive.get(0).getName().startsWith("MABackup-"));
        assertEquals(java.util.List.of(folder), onDrive.get(0).getParents());

        // the data changes after the backup
        com.caldanix.fieldservice.realm.RealmHelper.clearAll();
        TestDevice.addData("Carl Dahl", 30, 0);

        // Restore tab: Google Drive lists the backup; tap it, Continue
        Fragment restore = page(activity, 2);
        ((CheckBox) restore.getView().findViewById(R.id.chGoogleDrive)).setChecked(true);
        ListView list = restore.getView().findViewById(R.id.lstBackups);
        // The list and the restore both go over the network, so the test waits on the list count
        // and then on the data instead of idling.
        assertTrue(TestDevice.await(() -> list.getAdapter().getCount() == 1));
        shadowOf(list).performItemClick(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestDevice.await(() -> TestDevice.data().equals(backedUp)));
    }

    @Test
    public void scheduledGoogleDriveBackupKeepsTheSetNumberOfFiles() throws Exception {
        addPerson("Anna Berg", "Elm Street 4");
        drive = TestDevice.google(ACCOUNT);
        BackupPageActivity activity = Robolectric.buildActivity(BackupPageActivity.class).setup().get();
        idle();

        // Schedule tab: on, keep 1 file, Google Drive only, OK, the account picked in the chooser
        android.view.View v = page(activity, 1).getView();
        ((android.widget.CompoundButton) v.findViewById(R.id.chScheduleBackup)).setChecked(true);
        ((android.widget.Spinner) v.findViewById(R.id.spinnerBackupFiles)).setSelection(0);
        ((CheckBox) v.findViewById(R.id.chSDCard)).setChecked(false);
        ((CheckBox) v.findViewById(R.id.chGoogleDrive)).setChecked(true);
        // With Google Drive as the only place, an account is picked in the chooser after OK; two
        // alarms must leave one MABackup- file on Drive, the second one named -sched-1.
        v.findViewById(R.id.btnOK).performClick();
        idle();
        TestDevice.pickAccount(activity, ACCOUNT);

        // the alarm goes off twice: the second backup replaces the first
        startWorkManager();
        android.app.PendingIntent alarm = shadowOf(activity.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm().operation;
        com.google.api.services.drive.Drive.Files files = TestDevice.drive(ACCOUNT).files();
        java.util.List<String> names = new java.util.ArrayList<>();
        for (String last : new String[] {"-sched.mabackup", "-sched-1.mabackup"}) {
            alarm.send();
            assertTrue(TestDevice.await(() -> {
                // names is cleared on each poll so entries from an earlier listing do not pile up.
                // The lambda cannot throw IOException, so a failed listing becomes an
                // AssertionError.
                try {
                    names.clear();
                    for (com.google.api.services.drive.model.File file : files.list().setQ("name contains 'MABackup-'").execute().getFiles()) {
                        names.add(file.getName());
                    }
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
                return names.size() == 1 && names.get(0).endsWith(last);
            }));
            assertTrue(TestDevice.await(() -> TestDevice.workFinished(com.caldanix.fieldservice.receivers.ScheduleReciever.BACKUP_WORK_NAME)));
        }
    }

    @Test
    public void googleDriveWithoutAnAccountAsksForOneAndDoesNotCrash() {
        addPerson("Anna Berg", "Elm Street 4");
        // GET_ACCOUNTS is granted and the active network reports internet, but no account is
        // added, so Create has to ask for one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.GET_ACCOUNTS);
        // online, but no Google account on the device
        android.net.ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        // A fresh NetworkCapabilities with NET_CAPABILITY_INTERNET, set for the active network,
        // makes the device look online.
        android.net.NetworkCapabilities online = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
        BackupPageActivity activity = Robolectric.buildActivity(BackupPageActivity.class).setup().get();
        idle();

        Fragment manual = page(activity, 0);
        ((RadioButton) manual.getView().findViewById(R.id.chGDrive)).setChecked(true);
        ((Button) manual.getView().findViewById(R.id.btnCreate)).performClick();
        idle();
        // The Create click must store ManualLocations as 2 for the Drive choice and start an
        // activity for result with request code 2, the account chooser.
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(chooser);
        assertEquals(2, chooser.requestCode);
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("ManualLocations", 0));

        // the user backs out of the account chooser; the restore list with Drive stays usable
        shadowOf(activity).receiveResult(chooser.intent, android.app.Activity.RESULT_CANCELED, null);
        // After the chooser is cancelled, ticking Google Drive on the restore tab must give an
        // empty list and leave the activity running.
        Fragment restore = page(activity, 2);
        ((CheckBox) restore.getView().findViewById(R.id.chGoogleDrive)).setChecked(true);
        idle();
        ListView list = restore.getView().findViewById(R.id.lstBackups);
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void closingTheHomeScreenWritesTheAutomaticBackup() throws Exception {
        // a fresh process: no automatic backup in the last 30 minutes, none held back by a restore
        com.caldanix.fieldservice.activities.MinistryAssistantMain.mbDoAutobackup = true;
        // autoBackupTime is a private static, cleared by reflection so no earlier automatic backup
        // in this JVM counts as recent.
        java.lang.reflect.Field last = com.caldanix.fieldservice.activities.MinistryAssistantMain.class.getDeclaredField("autoBackupTime");
        last.setAccessible(true);
        last.set(null, null);
        addPerson("Anna Berg", "Elm Street 4");

        android.content.Intent launch = TestDevice.launchIntent();
        org.robolectric.android.controller.ActivityController<com.caldanix.fieldservice.activities.MinistryAssistantMain> main =
                Robolectric.buildActivity(com.caldanix.fieldservice.activities.MinistryAssistantMain.class, launch).setup();
        idle();
        // Nothing is written while the home screen is shown; the automatic backup appears only
        // after pause, stop and destroy, called in the order Android uses.
        assertEquals(0, backups().length);
        main.pause().stop().destroy();
        idle();

        assertEquals(1, backups().length);
        assertTrue(backups()[0].getName().startsWith("AutoBackup"));
        String content;
        // The automatic backup is gzip data; read as ISO_8859_1, it must contain Anna Berg.
        try (java.io.InputStream in = new java.util.zip.GZIPInputStream(new java.io.FileInputStream(backups()[0]))) {
            content = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
        }
        assertTrue(content.contains("Anna Berg"));
    }

    @Test
    public void restoreFromABrowsedBackupFileReplacesTheData() {
        long id = addPerson("Anna Berg", "Elm Street 4");
        // The backup is made directly through SDCardBackupFactory, without the activity. Anna Berg
        // is then removed and Carl Dahl added, so a replacing restore brings back Anna under her
        // id and drops Carl.
        new com.caldanix.fieldservice.backupsync.SDCardBackupFactory().makeManualBackup(RuntimeEnvironment.getApplication(), null);
        idle();
        File backup = backups()[0];
        Realm realm = Realm.getDefaultInstance();
        MinistryManager.getInstance(realm).removePersonNoSync(realm, id);
        realm.close();
        long other = addPerson("Carl Dahl", "Birch Road 9");

        BackupPageActivity activity = Robolectric.buildActivity(BackupPageActivity.class).setup().get();
        page(activity, 2);
        // After switching to the restore tab, the options menu is rebuilt and the looper idled, so
        // the item with id 4 can be clicked to browse for a file.
        activity.invalidateOptionsMenu();
        idle();
        shadowOf(activity).clickMenuItem(4);
        org.robolectric.shadows.ShadowActivity.IntentForResult browse = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.content.Intent.ACTION_GET_CONTENT, browse.intent.getAction());
        // The picked file comes back as the result of the ACTION_GET_CONTENT request, as a content
        // URI from the app's FileProvider for the backup made above.
        android.net.Uri picked = androidx.core.content.FileProvider.getUriForFile(activity, "com.caldanix.fieldservice.fileprovider", backup);
        shadowOf(activity).receiveResult(browse.intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(picked));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("Anna Berg", person(id).getName());
        assertNull(person(other));
    }
}
