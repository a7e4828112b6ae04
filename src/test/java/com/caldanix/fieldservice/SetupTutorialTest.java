/*
 * Each test starts the main activity from the launch intent, then walks the application's queue of
 * started intents to find the screen it opened. It builds that activity itself from the intent and
 * clicks through it. Helpers click a view and then idle so posted work finishes. Results are read
 * from default shared preferences, the Realm service year, dialogs and fragments. Because started
 * consumes the queue, later lookups see only intents queued after the last match.
 */
package com.caldanix.fieldservice;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.caldanix.fieldservice.activities.MinistryAssistantMain;
import com.caldanix.fieldservice.activities.TutorialDialog;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import io.realm.Realm;

import static com.caldanix.fieldservice.TestDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first-run quick setup, the changelog after an update, the drawer's help and feedback links, the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class SetupTutorialTest {

    /**
     * The Robolectric application, whose shadow holds the queue of started activities read by
     * started and getNextStartedActivity.
     */
    private Application app;

    @Before
    public void setUp() {
        TestDevice.fresh();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void firstStartOpensTheQuickSetupWhichSavesNameThemeProfileAndBackups() {
        startMain();
        // Intents queued before the wizard's are discarded while searching.
        Intent setup = started(QuickSetupActivity.class);
        assertNotNull("quick setup on first start", setup);

        // Built from the captured intent, so the wizard gets whatever extras the main activity put
        // in it.
        QuickSetupActivity wizard = Robolectric.buildActivity(QuickSetupActivity.class, setup).setup().get();
        idle();
        ((TextView) wizard.findViewById(R.id.name_entry)).setText("Jon Berg");
        wizard.findViewById(R.id.chDarkTheme).performClick();
        next(wizard);
        wizard.findViewById(R.id.rdPioneer).performClick();
        Calendar today = Calendar.getInstance();
        ((Spinner) wizard.findViewById(R.id.spinnerMonths)).setSelection(ServiceReportManager.month2ServiceMonth(today.get(Calendar.MONTH) + 1) - 1);
        next(wizard);
        ((CompoundButton) wizard.findViewById(R.id.chScheduleBackup)).setChecked(true);
        next(wizard);
        // Four clicks pass the name and theme page, the profile page and the backup page, then
        // Done.
        next(wizard); // Done

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("Jon Berg", prefs.getString("reportName", null));
        assertEquals("dark", prefs.getString("selectedTheme", null));
        assertTrue(prefs.getBoolean("ScheduleBackup", false));
        Realm realm = Realm.getDefaultInstance();
        // The pioneer pick from page 2 must be stored in the service year that holds today.
        assertTrue(ServiceReportManager.getInstance(realm).getServiceYear(realm, today.getTime()).isPioneer(today.getTime()));
        realm.close();
        // Searching resumes after the wizard's intent, so the restart must come later in the
        // queue.
        assertNotNull("the app restarts", started(MinistryAssistantMain.class));
    }

    /** Turning the device on page 2 of the quick setup keeps the page and what was entered, up to Done. */
    @Test
    public void quickSetupKeepsTheEntriesWhenTheDeviceIsTurned() {
        startMain();
        ActivityController<QuickSetupActivity> wizard = Robolectric.buildActivity(QuickSetupActivity.class, started(QuickSetupActivity.class)).setup();
        idle();
        ((TextView) wizard.get().findViewById(R.id.name_entry)).setText("Jon Berg");
        next(wizard.get());
        wizard.get().findViewById(R.id.rdPioneer).performClick();

        // Destroys and rebuilds the activity as a configuration change does; the wizard must
        // restore its page and the radio state.
        wizard.recreate();
        idle();
        CompoundButton pioneer = wizard.get().findViewById(R.id.rdPioneer);
        // After recreation the pioneer button only exists if page 2 is still shown, hence the null
        // check.
        assertTrue("still page 2 with the pick", pioneer != null && pioneer.isChecked());
        next(wizard.get());
        next(wizard.get());
        next(wizard.get()); // Done

        assertEquals("Jon Berg", PreferenceManager.getDefaultSharedPreferences(app).getString("reportName", null));
    }

    @Test
    public void changelogIsShownAfterAnUpdateOnly() throws Exception {
        // Marks the wizard as done, so starting the main activity does not queue the quick setup.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SettingsWizardShown", true).commit();
        // Writes a stored version one below the current one (mode 0 is private), which makes the
        // start look like an update.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("version", 0))) {
            out.writeInt(ConsistancyChecks.getSoftwareVersion(app) - 1);
        }
        MinistryAssistantMain main = startMain();
        DialogFragment changelog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("changelog_dialog");
        assertNotNull("changelog after the update", changelog);
        assertTrue(((AlertDialog) changelog.getDialog()).isShowing());
        assertNull("no setup wizard once shown", started(QuickSetupActivity.class));

        // The second start expects no changelog, so the first start must leave the current version
        // recorded.
        main = startMain();
        assertNull("same version: no changelog", main.getSupportFragmentManager().findFragmentByTag("changelog_dialog"));
    }

    @Test
    public void drawerOpensTheFaqTheTutorialAndAFeedbackMail() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SettingsWizardShown", true).commit();
        MinistryAssistantMain main = startMain();

        // Item 0 of the help list opens the guide and item 1 the tutorial.
        pickHelp(main, 0);
        Intent faq = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("https://app-help.example/guide", faq.getDataString());

        main.findViewById(R.id.itemFeedbackLayout).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The feedback mail is wrapped in a chooser, so the send intent is read from its
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@app-help.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        pickHelp(main, 1);
        Intent tutorial = shadowOf(app).getNextStartedActivity();
        assertEquals(TutorialDialog.class.getName(), tutorial.getComponent().getClassName());
        TutorialDialog steps = Robolectric.buildActivity(TutorialDialog.class, tutorial).setup().get();
        idle();
        // After eight NEXT clicks the COMPLETE button must be visible; an earlier or later end
        // fails the lookup.
        for (int i = 0; i < 8; i++) {
            button(steps, "NEXT").performClick();
            idle();
        }
        button(steps, "COMPLETE").performClick();
        assertTrue(steps.isFinishing());
    }

    private void pickHelp(MinistryAssistantMain main, int item) {
        main.findViewById(R.id.itemHelpLayout).performClick();
        idle();
        // The help list dialog just opened by the click.
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = help.getListView();
        // performItemClick needs a row view, so one is made from the adapter at that position;
        // position and id are both the item index.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        idle();
    }

    private MinistryAssistantMain startMain() {
        // setup runs create, start and resume; idle then runs the work they posted before the
        // caller checks anything.
        MinistryAssistantMain main = Robolectric.buildActivity(MinistryAssistantMain.class, TestDevice.launchIntent()).setup().get();
        idle();
        return main;
    }

    /** The first activity of this class the app started (others started before it are passed over). */
    private Intent started(Class<? extends Activity> cls) {
        Intent next;
        // Each call removes an intent from the queue and returns null when it is empty.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // Implicit intents such as the guide link have no component and are passed over.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName()))
                return next;
        }
        return null;
    }

    private static void next(QuickSetupActivity wizard) {
        // Idling lets the posted page change finish before the next lookup on the new page.
        wizard.findViewById(R.id.btnQuickSetupNext).performClick();
        idle();
    }

    private static Button button(Activity activity, String text) {
        List<Button> all = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), all);
        for (Button b : all)
            if (b.isShown() && text.contentEquals(b.getText()))
                return b;
        throw new AssertionError("no button " + text);
    }

    private static void collect(View root, List<Button> out) {
        // Depth-first: a button is added before its children are walked.
        if (root instanceof Button)
            out.add((Button) root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                collect(((ViewGroup) root).getChildAt(i), out);
    }
}
