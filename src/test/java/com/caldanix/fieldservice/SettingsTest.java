/*
 * Tests the settings screens, the profile editor, report density, custom item conversion and the
 * pattern lock. Screens asked for with startActivityForResult are not run by Robolectric. Instead,
 * a test takes the request, builds PatternLockDlg from it with showLock, and drives it with
 * synthetic touches from draw and with buttons found by their text. returnResult then delivers the
 * lock's result to the caller. The lockController field links showLock to returnResult, so each
 * returnResult closes the lock built by the latest showLock. PasswordHandler's static instance is
 * cleared by reflection before and after every test.
 */
package com.caldanix.fieldservice;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.caldanix.fieldservice.activities.MinistryAssistantMain;
import com.caldanix.fieldservice.activities.servicereport.AddReportTime;
import com.caldanix.fieldservice.activities.settings.Preferences;
import com.caldanix.fieldservice.activities.settings.ProfileEditor;
import com.caldanix.fieldservice.activities.settings.ReportDetailsSettingsActivity;
import com.caldanix.fieldservice.dialogs.PatternLockDlg;
import com.caldanix.fieldservice.utils.PasswordHandler;
import com.google.android.material.card.MaterialCardView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import group.pals.android.lib.ui.lockpattern.prefs.SecurityPrefs;
import group.pals.android.lib.ui.lockpattern.widget.LockPatternView;

import static com.caldanix.fieldservice.TestDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, the profile editor, report density, custom item conversion and the pattern lock. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Cells are numbered 0 to 8 row by row across the 3×3 grid, so this pattern is the top row
     * followed by the middle-right dot.
     */
    private static final int[] PATTERN = {0, 1, 2, 5};
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestDevice.fresh();
        app = RuntimeEnvironment.getApplication();
        // The device reset runs first, then the lock singleton is cleared, so no unlock state
        // carries over from another test.
        newProcess();
    }

    @After
    public void tearDown() throws Exception {
        newProcess();
    }

    /** The lock state lives in a process-wide singleton: start (and leave) with a fresh one. */
    private static void newProcess() throws Exception {
        // The static field is looked up by its name "instance". Renaming it in PasswordHandler
        // would make getDeclaredField throw here.
        Field instance = PasswordHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Passing null as the target sets the static field, removing the object that held the lock
        // state.
        instance.set(null, null);
    }

    @Test
    public void patternLockSwitchedOnInSettingsIsAskedWhenTheAppComesBack() {
        Preferences settings = Robolectric.buildActivity(Preferences.class, new Intent(app, Preferences.class)).setup().get();
        // Turning the lock on asks for LockPatternActivity's create action for a result, instead
        // of saving the setting at once.
        clickPreference(settings, "checkUsePassword");

        ShadowActivity.IntentForResult create = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, create.intent.getAction());
        Activity lock = showLock(create.intent);
        // Creating a pattern takes two draws, the pattern and then its confirmation, before OK
        // accepts it.
        draw(lock, PATTERN);
        draw(lock, PATTERN);
        button(lock, app.getString(android.R.string.ok)).performClick();
        returnResult(settings, create, lock);

        // The setting is saved only after the lock screen's result comes back, together with the
        // stored pattern.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("checkUsePassword", false));
        assertNotNull(SecurityPrefs.getPattern(app));

        ActivityController<ProfileEditor> screen = Robolectric.buildActivity(ProfileEditor.class, new Intent(app, ProfileEditor.class)).setup();
        // Opening the editor with the lock on asks for the compare action before anything else.
        ShadowActivity.IntentForResult compare = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertNotNull("the lock is asked", compare);
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, compare.intent.getAction());
        lock = showLock(compare.intent);
        draw(lock, PATTERN);
        // A matching pattern ends the lock screen with RESULT_OK straight away, without any
        // button.
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        returnResult(screen.get(), compare, lock);

        // After an unlock, a pause and resume within the same process does not ask for the pattern
        // again.
        screen.pause().resume();
        assertNull("unlocked: not asked again", shadowOf(screen.get()).getNextStartedActivityForResult());
    }

    @Test
    public void aWrongPatternFiveTimesSendsTheUserHomeAndSwitchingTheLockOffNeedsThePattern() {
        // The stored pattern is the same cell list as PATTERN, encoded in the lock library's
        // format.
        SecurityPrefs.setPattern(app, LockPatternActivity.encodePattern(java.util.Arrays.asList(0, 1, 2, 5)));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("checkUsePassword", true).commit();

        ProfileEditor screen = Robolectric.buildActivity(ProfileEditor.class, new Intent(app, ProfileEditor.class)).setup().get();
        ShadowActivity.IntentForResult compare = shadowOf(screen).getNextStartedActivityForResult();
        Activity lock = showLock(compare.intent);
        for (int i = 0; i < 5; i++) {
            // 6, 7, 8, 5 is the bottom row followed by the middle-right dot, which does not match
            // the stored pattern.
            draw(lock, 6, 7, 8, 5);
            // Advancing the main looper's clock by two seconds lets the work delayed after each
            // wrong try run before the next draw.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        }
        // The fifth wrong try ends the lock screen with RESULT_FAILED.
        assertEquals(LockPatternActivity.RESULT_FAILED, shadowOf(lock).getResultCode());
        returnResult(screen, compare, lock);
        assertEquals(app.getString(R.string.errIncorrectPassword), ShadowToast.getTextOfLatestToast());
        // On a failed result the caller shows the error toast and starts an intent in the home
        // category.
        assertTrue(shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        Preferences settings = Robolectric.buildActivity(Preferences.class, new Intent(app, Preferences.class)).setup().get();
        clickPreference(settings, "checkUsePassword");
        // Turning the lock off also goes through the compare action. A cancel leaves the setting
        // on.
        ShadowActivity.IntentForResult off = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, off.intent.getAction());
        lock = showLock(off.intent);
        button(lock, app.getString(android.R.string.cancel)).performClick();
        returnResult(settings, off, lock);
        assertTrue("still locked", PreferenceManager.getDefaultSharedPreferences(app).getBoolean("checkUsePassword", false));

        clickPreference(settings, "checkUsePassword");
        off = shadowOf(settings).getNextStartedActivityForResult();
        lock = showLock(off.intent);
        draw(lock, PATTERN);
        returnResult(settings, off, lock);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("checkUsePassword", true));
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // With the lock off, the editor may start nothing or start some other screen, but not
        // PatternLockDlg.
        Robolectric.buildActivity(ProfileEditor.class, new Intent(app, ProfileEditor.class)).setup();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertTrue("lock off: not asked", started == null || !PatternLockDlg.class.getName().equals(started.getComponent().getClassName()));
    }

    @Test
    public void profileEditorSavesTheNameAndARegularPioneerProfile() {
        ProfileEditor editor = Robolectric.buildActivity(ProfileEditor.class, new Intent(app, ProfileEditor.class)).setup().get();
        ((android.widget.EditText) editor.findViewById(R.id.editPublisherName)).setText("Maria Lind");
        ((android.widget.Spinner) editor.findViewById(R.id.spinnerProfile)).setSelection(4); // regular pioneer
        java.util.Calendar today = java.util.Calendar.getInstance();
        // Calendar months 1 to 12 are turned into service months counted from September. For
        // example, March (3) becomes 7, and minus one gives that month's 0-based spinner position.
        int startMonth = com.caldanix.fieldservice.internal.report.ServiceReportManager.month2ServiceMonth(today.get(java.util.Calendar.MONTH) + 1);
        ((android.widget.Spinner) editor.findViewById(R.id.spinnerStartMonth)).setSelection(startMonth - 1);
        ((android.widget.CheckBox) editor.findViewById(R.id.chShowLDC)).setChecked(true);
        idle();

        // Menu item id 1 is the entry that saves the profile and closes the editor.
        shadowOf(editor).clickMenuItem(1);

        assertTrue(editor.isFinishing());
        assertEquals("Maria Lind", PreferenceManager.getDefaultSharedPreferences(app).getString("reportName", null));
        io.realm.Realm realm = io.realm.Realm.getDefaultInstance();
        assertTrue(com.caldanix.fieldservice.internal.report.ServiceReportManager.getInstance(realm)
                .getServiceYear(realm, today.getTime()).isPioneer(today.getTime()));
        realm.close();
        // A pioneer profile with the LDC box ticked stores "pioneer" under whenShowRBC.
        assertEquals("pioneer", app.getSharedPreferences("MyPrefsSettings", Context.MODE_PRIVATE).getString("whenShowRBC", null));
    }

    /** After a language change the abbreviations are reset once; the user's edits then stay when the screen is rebuilt (device turned). */
    @Test
    public void abbreviationsEditedAfterALanguageChangeStayWhenTheDeviceIsTurned() {
        ActivityController<Preferences> settings = Robolectric.buildActivity(Preferences.class, new Intent(app, Preferences.class)).setup();
        ListPreference lang = (ListPreference) settings.get().findPreference("langPref");
        // the user picks English
        if (lang.getOnPreferenceChangeListener().onPreferenceChange(lang, "en")) {
            // The value is set only when the change listener accepts it, as the preference
            // framework itself does.
            lang.setValue("en");
        }
        idle();
        MinistryAssistantMain.mbChangedThatShouldRestart = false; // the home screen is not part of this test
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Choosing the language resets the abbreviation to the first entry of notesList for that
        // language.
        assertEquals(app.getResources().getStringArray(R.array.notesList)[0], prefs.getString("abbrNI", null));

        ((EditTextPreference) settings.get().findPreference("abbrNI")).setText("Int");
        // The rebuild must not reset the abbreviation again, so the edited "Int" survives it.
        settings.recreate();
        idle();
        assertEquals("Int", prefs.getString("abbrNI", null));
    }

    /** A regular pioneer with a remote month who switches to another profile can change the LDC box again. */
    @Test
    public void theLdcBoxIsFreeAgainAfterSwitchingAwayFromARemotePioneer() {
        io.realm.Realm realm = io.realm.Realm.getDefaultInstance();
        // Two profile values are stored for the current month, setting up the state described in
        // the test's comment.
        com.caldanix.fieldservice.helpfunctions.ProfileManager.setProfile(realm, java.util.Calendar.getInstance(), 3, false);
        com.caldanix.fieldservice.helpfunctions.ProfileManager.setProfile(realm, java.util.Calendar.getInstance(), 8, false);
        realm.close();
        for (int profile : new int[]{0, 2}) { // publisher, auxiliary
            // Each profile gets a new editor, so every pass starts from the locked box.
            ProfileEditor editor = Robolectric.buildActivity(ProfileEditor.class, new Intent(app, ProfileEditor.class)).setup().get();
            idle();
            android.widget.CheckBox ldc = editor.findViewById(R.id.chShowLDC);
            assertFalse("locked for the remote months", ldc.isEnabled());

            ((android.widget.Spinner) editor.findViewById(R.id.spinnerProfile)).setSelection(profile);
            idle();
            // Picking the other profile enables the box again.
            assertTrue("profile " + profile, ldc.isEnabled());
        }
    }

    /** Settings -> cards shown: unticking a card leaves the home screen's timer bar, at the next start too. */
    @Test
    public void untickingACardKeepsTheTimerBar() {
        // The home screen is built once before the setting changes, so the check below covers a
        // later start.
        Robolectric.buildActivity(MinistryAssistantMain.class, TestDevice.launchIntent()).setup();
        idle();
        Preferences settings = Robolectric.buildActivity(Preferences.class, new Intent(app, Preferences.class)).setup().get();
        clickPreference(settings, "prefCardsToDisplayInternal");
        android.app.AlertDialog cards = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Toggles the list's first item, which drives the lowest bit of the stored card mask.
        cards.getListView().performItemClick(null, 0, 0);
        cards.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Bit 0x1 of prefCardsToDisplay is cleared. The default of −1 has every bit set, so a
        // missing key also fails.
        assertEquals(0, app.getSharedPreferences("MyPrefsSettings", Context.MODE_PRIVATE).getInt("prefCardsToDisplay", -1) & 0x1);
        MinistryAssistantMain home = Robolectric.buildActivity(MinistryAssistantMain.class, TestDevice.launchIntent()).setup().get();
        idle();
        // The timer bar stays visible even with its card unticked.
        assertEquals(View.VISIBLE, home.findViewById(R.id.serviceTimerLayout).getVisibility());
    }

    /** A finger on the profile editor's photo row or on its theme colour bar opens that row's picker. */
    @Test
    public void aTapOnThePhotoRowOrTheThemeColorRowOpensItsPicker() {
        ProfileEditor editor = Robolectric.buildActivity(ProfileEditor.class, new Intent(app, ProfileEditor.class)).setup().get();
        idle();

        // The tap goes through TestDevice as a finger touch rather than performClick on the row.
        TestDevice.tap(editor, editor.findViewById(R.id.layoutImage));
        android.app.Dialog photo = ShadowDialog.getLatestDialog();
        assertTrue("photo picker", photo != null && photo.isShowing());
        assertEquals(app.getString(R.string.strTakePicture), ((androidx.appcompat.app.AlertDialog) photo).getListView().getAdapter().getItem(0));
        photo.dismiss();

        TestDevice.tap(editor, editor.findViewById(R.id.themeColor)); // the colour bar in the theme colour row
        // The colour picker is a DialogFragment found by its tag "cal".
        androidx.fragment.app.DialogFragment colors = (androidx.fragment.app.DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("cal");
        assertNotNull("colour picker", colors);
        assertTrue(colors.getDialog().isShowing());
    }

    /** Settings -> Report details: the density chosen there decides the rows of AddReportTime (home's add button). */
    @Test
    public void reportDetailsSettingsStoresTheChosenDensity() {
        // The home screen is built first because its add button is used at the end to check the
        // density's effect.
        MinistryAssistantMain home = Robolectric.buildActivity(MinistryAssistantMain.class, TestDevice.launchIntent()).setup().get();
        idle();
        Preferences settings = Robolectric.buildActivity(Preferences.class, new Intent(app, Preferences.class)).setup().get();
        clickPreference(settings, "reportDensity");
        Activity screen = Robolectric.buildActivity(ReportDetailsSettingsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // On a fresh device the basic card starts checked.
        assertTrue(((MaterialCardView) screen.findViewById(R.id.basic_report)).isChecked());
        screen.findViewById(R.id.detailed_report).performClick();
        // A click stores the density at once, before Ok: detailed stores 2 and simplified stores
        // 1.
        assertEquals(2, prefs.getInt("ReportDensity", -1));
        screen.findViewById(R.id.simplified_report).performClick();
        assertEquals(1, prefs.getInt("ReportDensity", -1));
        screen.findViewById(R.id.buttonOk).performClick();
        assertTrue(screen.isFinishing());
        // Opened again, the screen shows the stored density and keeps it.
        screen = Robolectric.buildActivity(ReportDetailsSettingsActivity.class).setup().get();
        assertEquals(1, prefs.getInt("ReportDensity", -1));
        assertTrue(((MaterialCardView) screen.findViewById(R.id.simplified_report)).isChecked());

        while (shadowOf(home).getNextStartedActivity() != null) ;
        // At density 1 the add form shows the placements row and hides the detailed one.
        home.findViewById(R.id.fab).performClick();
        Activity add = Robolectric.buildActivity(AddReportTime.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, add.findViewById(R.id.llPlacements).getVisibility());
        assertEquals(View.GONE, add.findViewById(R.id.llDetailedPlacements).getVisibility());
    }

    @Test
    public void convertingACustomItemToTimeTurnsStoredHoursIntoMinutes() {
        io.realm.Realm realm = io.realm.Realm.getDefaultInstance();
        com.caldanix.fieldservice.internal.report.ServiceSession session = new com.caldanix.fieldservice.internal.report.ServiceSession();
        // Custom item 1 is stored as 2 while it still counts in hours.
        session.setCustom1(2);
        com.caldanix.fieldservice.internal.report.ServiceReportManager.getInstance(realm).getServiceYear(realm, session.getDate()).addServiceSession(session);
        // showCustom1 marks item 1 as in use before the wizard runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showCustom1", true).commit();

        Activity wizard = Robolectric.buildActivity(com.caldanix.fieldservice.activities.settings.ConvertCustomItemActivity.class).setup().get();
        idle();
        // Done converts the stored hours to minutes, 2 × 60 = 120. It switches the manager to a
        // time-based item 1 and removes the showCustom1 key.
        wizard.findViewById(R.id.done).performClick();

        com.caldanix.fieldservice.internal.report.ServiceReportManager manager = com.caldanix.fieldservice.internal.report.ServiceReportManager.getInstance(realm);
        assertTrue(manager.isUsingCustom1() && manager.isCustomItem1IsTime());
        assertEquals(120, manager.getServiceYear(realm, session.getDate()).getMonthReport(session.getDate()).getDailyItems().get(0).getCustom1());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("showCustom1"));
        assertTrue(wizard.isFinishing());
        realm.close();
    }

    /**
     * Set by showLock and used by returnResult to drive the lock screen through the rest of its
     * lifecycle.
     */
    private ActivityController<PatternLockDlg> lockController;

    private Activity showLock(Intent intent) {
        lockController = Robolectric.buildActivity(PatternLockDlg.class, intent).setup();
        return lockController.get();
    }

    /** The lock screen closes and hands its result to the screen that asked for it. */
    private void returnResult(Activity caller, ShadowActivity.IntentForResult request, Activity lock) {
        // The lock must already be finishing. The pause, stop and destroy then take it through the
        // teardown the system would run.
        assertTrue(lock.isFinishing());
        lockController.pause().stop().destroy();
        // The caller gets the lock's result code and intent, then the looper is drained so that
        // the caller's response runs.
        shadowOf(caller).receiveResult(request.intent, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
        idle();
    }

    private static void clickPreference(PreferenceActivity screen, String key) {
        Preference preference = screen.findPreference(key);
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity against the Preference object, so only preferences on
            // this screen's list are found.
            if (list.getAdapter().getItem(i) == preference) {
                // A row view is built from the adapter because performItemClick passes it to the
                // list's click handling.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        // Reached when the key is not among the list's rows.
        throw new AssertionError("no preference " + key);
    }

    /** Draws a pattern with a finger over the lock screen's 3x3 dots. */
    private static void draw(Activity lock, int... cells) {
        LockPatternView view = find(lock.getWindow().getDecorView(), LockPatternView.class);
        // The cell side is the smaller of the inner width and height divided by 3, which keeps the
        // grid square.
        float cell = Math.min(view.getWidth() - view.getPaddingLeft() - view.getPaddingRight(),
                view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
        long t = SystemClock.uptimeMillis();
        // Sends cells.length + 1 events: a DOWN on the first cell, a MOVE for each cell after it,
        // and an UP repeated on the last cell. Math.min clamps the index so it stays within the
        // array. For {0, 1, 2, 5} that is DOWN 0, MOVE 1, 2, 5, then UP 5.
        for (int i = 0; i <= cells.length; i++) {
            int c = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Aims at the centre of cell c, in column c % 3 and row c / 3. For c = 5 that is x =
            // left padding + 2.5 cells and y = top padding + 1.5 cells.
            float x = view.getPaddingLeft() + cell * (c % 3 + 0.5f), y = view.getPaddingTop() + cell * (c / 3 + 0.5f);
            // Every event shares down time t, with event times 1 ms apart, so the view reads one
            // continuous stroke.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, x, y, 0));
        }
        idle();
    }

    private static Button button(Activity activity, String text) {
        // The text is compared with contentEquals, so a Button whose text is a styled CharSequence
        // still matches. The first match in tree order wins.
        for (Button b : findAll(activity.getWindow().getDecorView(), Button.class, new java.util.ArrayList<>())) {
            if (text.contentEquals(b.getText()))
                return b;
        }
        throw new AssertionError("no button " + text);
    }

    private static <T extends View> T find(View root, Class<T> type) {
        java.util.List<T> all = findAll(root, type, new java.util.ArrayList<>());
        // Fails the test, rather than returning null, when no view of the type exists.
        assertFalse("no " + type.getSimpleName(), all.isEmpty());
        return all.get(0);
    }

    /**
     * Walks the tree depth-first, counting the root itself, and adds the matches to out in
     * pre-order.
     */
    private static <T extends View> java.util.List<T> findAll(View root, Class<T> type, java.util.List<T> out) {
        if (type.isInstance(root))
            out.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                findAll(((ViewGroup) root).getChildAt(i), type, out);
        return out;
    }
}
