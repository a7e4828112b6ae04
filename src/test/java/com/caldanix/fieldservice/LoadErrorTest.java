/*
 * Tests the recovery path for an unreadable data file. The first test saves a report session into
 * the automatic backup and empties the database. It then overwrites Service.bin with text and
 * launches the main activity, which starts LoadFileErrorDlg for a result. The dialog is built from
 * that intent; its OK sends a mail chooser and returns RESULT_OK, and handing that result back to
 * the main activity restores the 75 minutes from the backup. The second test checks that
 * unchecking both options does neither, and that the low-storage note appears only when little
 * space is free.
 */
package com.caldanix.fieldservice;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import com.caldanix.fieldservice.activities.MinistryAssistantMain;
import com.caldanix.fieldservice.dialogs.LoadFileErrorDlg;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.internal.report.Time;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.utils.LogToSD;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import io.realm.Realm;

import static com.caldanix.fieldservice.TestDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A data file that cannot be loaded opens LoadFileErrorDlg, which mails the error files and restores the automatic backup. */
@RunWith(RobolectricTestRunner.class)
public class LoadErrorTest {

    /**
     * The application of the current test, set in setUp before anything else uses it.
     */
    private Application app;

    @Before
    public void setUp() {
        TestDevice.fresh();
        app = RuntimeEnvironment.getApplication();
        LogToSD.shutdown(); // a fresh process: the error log of this run goes to this device's storage
        // Writes the wizard flag into the default preferences file, whose name is the package name
        // plus _preferences, before the main activity is built.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit().putBoolean("SettingsWizardShown", true).commit();
    }

    @After
    public void tearDown() {
        MinistryAssistantMain.mbDoAutobackup = true; // as a new process starts (a failed load switches it off)
    }

    @Test
    public void aBrokenDataFileOpensTheErrorDialogWhichMailsTheErrorFilesAndRestoresTheBackup() throws Exception {
        Date day = new Date();
        // 75 minutes on today's date are saved into the automatic backup and then erased from the
        // database, so minutesOn reads 75 later only if the backup was loaded.
        writeAutomaticBackupWithSession(day, 75);
        // Plain text in place of Service.bin is what makes the load fail on launch.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "Service.bin"))) {
            out.write("not a service file".getBytes());
        }

        ActivityController<MinistryAssistantMain> main = Robolectric.buildActivity(MinistryAssistantMain.class,
                TestDevice.launchIntent()).setup();
        // The main activity starts the error dialog for a result only after its load fails, so
        // waitFor polls until the matching request shows up.
        ShadowActivity.IntentForResult error = waitFor(() -> startedForResult(main.get(), LoadFileErrorDlg.class));
        assertNotNull("error dialog", error);

        // Building the dialog from the very intent the main activity sent keeps any extras it
        // passed along.
        LoadFileErrorDlg dialog = Robolectric.buildActivity(LoadFileErrorDlg.class, error.intent).setup().get();
        assertTrue(((CheckBox) dialog.findViewById(R.id.chkSendFiles)).isChecked());
        assertTrue(((CheckBox) dialog.findViewById(R.id.chkRestoreBackup)).isChecked());
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // Earlier started activities were drained just above, so the next started activity after
        // OK can only come from the dialog.
        dialog.findViewById(R.id.btnOK).performClick();

        // With both boxes checked, OK opens a chooser wrapping ACTION_SEND_MULTIPLE to the address
        // in constEMAIL; the latest toast is added to the failure message to show why no mail
        // started.
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertNotNull("mail: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), mail);
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(app.getString(R.string.constEMAIL), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(dialog.isFinishing());
        // RESULT_OK goes with restore chosen; the other test gets RESULT_CANCELED with restore
        // unchecked.
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());

        // Feeding the dialog's result back to the main activity starts the restore, which is
        // awaited rather than checked at once.
        shadowOf(main.get()).receiveResult(error.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertTrue("backup restored", TestDevice.await(() -> minutesOn(day) == 75));
    }

    @Test
    public void theUserChoosesWhatTheDialogDoesAndLowStorageIsPointedOut() {
        // An intent with no extras is enough to open the dialog; with the default storage the
        // out-of-space note is hidden.
        LoadFileErrorDlg dialog = Robolectric.buildActivity(LoadFileErrorDlg.class, new Intent(app, LoadFileErrorDlg.class)).setup().get();
        assertEquals(android.view.View.GONE, dialog.findViewById(R.id.txtLoadOutOfSpace).getVisibility());
        ((CheckBox) dialog.findViewById(R.id.chkSendFiles)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.chkRestoreBackup)).setChecked(false);
        dialog.findViewById(R.id.btnOK).performClick();
        // With both boxes unchecked, OK starts no activity and returns RESULT_CANCELED, yet the
        // dialog still closes.
        assertNull("no mail", shadowOf(app).getNextStartedActivity());
        assertEquals("no restore", Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
        assertTrue(dialog.isFinishing());

        // Robolectric's StatFs uses 4096-byte blocks, so 1000 available blocks give 4,096,000
        // bytes out of 1<<20 blocks in all, which the next assertion requires to show the note.
        ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 1 << 20, 1000, 1000); // 4 MB free
        dialog = Robolectric.buildActivity(LoadFileErrorDlg.class, new Intent(app, LoadFileErrorDlg.class)).setup().get();
        assertEquals(android.view.View.VISIBLE, dialog.findViewById(R.id.txtLoadOutOfSpace).getVisibility());
    }

    private void writeAutomaticBackupWithSession(Date day, int minutes) throws Exception {
        Realm realm = Realm.getDefaultInstance();
        ServiceSession session = new ServiceSession();
        session.setDate(day);
        session.setHours(new Time(minutes));
        // The session is added to the service year of the given day before the file is saved, so
        // the saved data contains it.
        ServiceReportManager.getInstance(realm).getServiceYear(realm, day).addServiceSession(session);
        realm.close();
        AtomicBoolean saved = new AtomicBoolean();
        // Writes the current data to the automatic backup file on this thread; the assert below
        // fails unless the callback was called with true.
        FileManager.saveExternalFilesNoThread(app, ok -> saved.set(ok), HelpFunctions.getAutomaticBackupFile(true, app), "test");
        assertTrue("backup written", saved.get());
        // Emptying the database afterwards leaves the backup as the only copy of the session.
        RealmHelper.clearAll();
    }

    private static int minutesOn(Date day) {
        Realm realm = Realm.getDefaultInstance();
        try {
            // Reads the total of that day's month; Time holds minutes, so a single 75-minute
            // session gives 75.
            return ServiceReportManager.getInstance(realm).getServiceYear(realm, day).getMonth(day).getHours().getTime();
        } finally {
            realm.close();
        }
    }

    private static ShadowActivity.IntentForResult startedForResult(Activity activity, Class<?> cls) {
        ShadowActivity.IntentForResult next;
        // Each poll removes the request from the queue, so non-matching requests are dropped and a
        // later call will not see them; null means the queue ran dry.
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            // Implicit intents have no component, hence the null check before comparing class
            // names.
            if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(cls.getName()))
                return next;
        }
        return null;
    }

    /** The app loads files on a background thread and reports on the main thread: wait up to 10 s. */
    private static <T> T waitFor(java.util.function.Supplier<T> result) throws InterruptedException {
        // 500 rounds with a 20 ms sleep each; every round first runs the main looper, so results
        // the background load posted there are delivered before the check.
        for (int i = 0; i < 500; i++) {
            idle();
            T value = result.get();
            if (value != null)
                return value;
            Thread.sleep(20);
        }
        // A timeout returns null, which the caller turns into a failed assertion.
        return null;
    }
}
