/*
 * Robolectric tests that drive the person screen and the dialogs and activities it starts, then
 * check what ends up stored. Each test creates a person through the person helper, which writes it
 * through MinistryManager into the default Realm and reads it back. The test then opens
 * PersonDialog or a visit dialog with intent extras and clicks views by id. Chained screens are
 * followed by taking the next started intent and building that activity by hand. Results go back
 * through receiveResult on the opening activity, then Done is pressed and the person is re-read
 * from Realm. FakeCalendar takes the calendar provider's place so its inserts can be inspected.
 */
package com.caldanix.fieldservice;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.caldanix.fieldservice.activities.visits.AddToCalendarDlg;
import com.caldanix.fieldservice.activities.visits.EditPersonDialog;
import com.caldanix.fieldservice.activities.visits.EditVisitDialog;
import com.caldanix.fieldservice.activities.visits.PersonDialog;
import com.caldanix.fieldservice.activities.visits.SetPersonVisitTypeDlg;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.internal.ministry.VisitInfo;
import com.caldanix.fieldservice.internal.report.PublicationManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.ui.SpinnerButton;
import com.fourmob.datetimepicker.date.DatePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import io.realm.Realm;

import static com.caldanix.fieldservice.TestDevice.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Dialogs opened from PersonDialog: visit type, best visit time, magazine route, calendar entry. */
@RunWith(RobolectricTestRunner.class)
public class VisitDialogsTest {

    /**
     * Opened in setUp for every test; the helpers and the read-backs after Done all go through
     * this one instance, so what a dialog saves is checked against Realm rather than an in-memory
     * copy.
     */
    private Realm realm;

    @Before
    public void setUp() {
        // Called before getDefaultInstance so the Realm instance is fetched after this test's
        // device state is prepared.
        TestDevice.fresh();
        realm = Realm.getDefaultInstance();
    }

    /** Type, best time and magazine route picked in their dialogs are saved with Done. */
    @Test
    public void typeBestTimeAndMagazineRouteAreSaved() {
        // No visit texts are passed, so the person has no visits; person() sets the return-visit
        // flag, which is asserted again after saving.
        Person anna = person("Anna", "Lindenweg 5");
        PersonDialog dlg = open(anna);

        // The type row shows SetPersonVisitTypeDlg as a fragment; idle comes before
        // findFragmentByTag so the pending fragment transaction has run and the tag
        // fragment_set_type resolves.
        dlg.findViewById(R.id.TypeLayout).performClick();
        idle();
        SetPersonVisitTypeDlg type = (SetPersonVisitTypeDlg) dlg.getSupportFragmentManager().findFragmentByTag("fragment_set_type");
        ((CompoundButton) type.getView().findViewById(R.id.chStudy)).setChecked(true);
        ((CompoundButton) type.getView().findViewById(R.id.chMagRoute)).setChecked(true);
        // btnSet confirms the study and magazine-route ticks; the stored flags are only read back
        // after Done.
        type.getView().findViewById(R.id.btnSet).performClick();

        // The best-time row opens a plain Dialog, so it is taken from
        // ShadowDialog.getLatestDialog, not from the fragment manager.
        dlg.findViewById(R.id.strBestTimeForVisit).performClick();
        Dialog best = ShadowDialog.getLatestDialog();
        ((CheckBox) best.findViewById(R.id.chEvening)).setChecked(true);
        ((CheckBox) best.findViewById(R.id.chWednesday)).setChecked(true);
        best.findViewById(R.id.btnSet).performClick();

        // The magazine route dialog; chkMonth5 is expected to land at index 4 of
        // getMagazineRouteMap, the fifth of six slots, as asserted at the end.
        dlg.findViewById(R.id.magazineRouteItem).performClick();
        Dialog route = ShadowDialog.getLatestDialog();
        ((CheckBox) route.findViewById(R.id.chkMonth5)).setChecked(true);
        route.findViewById(R.id.btnSet).performClick();

        // Done writes the edited person; it is then fetched again by id so every assertion below
        // checks stored values.
        dlg.findViewById(R.id.btnDone).performClick();
        idle();
        Person saved = MinistryManager.getInstance(realm).getPerson(realm, anna.getId());
        assertTrue(saved.isReturnVisit());
        assertTrue(saved.isBibleStudy());
        assertTrue(saved.isMagazineRoute());
        // Favorite was never touched, so it must still be false after the type dialog set the
        // other flags.
        assertFalse(saved.isFavorite());
        // Time and day flags are merged with a bitwise OR: evening is the third of four time flags
        // and Wednesday the third of seven day flags, matching chEvening and chWednesday ticked
        // above.
        assertEquals(Person.combineVisitTime(false, false, true, false)
                | Person.combineVisitDays(false, false, true, false, false, false, false), saved.getBestVisitTime());
        // Six slots, one per route period; only the slot for chkMonth5 is set.
        assertArrayEquals(new boolean[]{false, false, false, false, true, false}, saved.getMagazineRouteMap());
    }

    /** The return-visit time goes to the person; with a calendar, an event and a reminder are inserted. */
    @Test
    public void addToCalendarInsertsEventAndReminder() {
        Application app = RuntimeEnvironment.getApplication();
        // Both calendar permissions are granted so AddToCalendarDlg can read calendars and insert
        // events.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // FakeCalendar is registered under the real CalendarContract authority, so the dialog's
        // resolver queries and inserts reach it.
        FakeCalendar calendar = Robolectric.setupContentProvider(FakeCalendar.class, CalendarContract.AUTHORITY);
        Person anna = person("Anna", "Lindenweg 5");
        PersonDialog dlg = open(anna);

        // The return-visit time row starts AddToCalendarDlg as an activity; its intent is captured
        // both to build that activity and to replay it later as the result.
        dlg.findViewById(R.id.strTimeForRV).performClick();
        Intent intent = shadowOf(dlg).getNextStartedActivity();
        assertEquals(AddToCalendarDlg.class.getName(), intent.getComponent().getClassName());
        AddToCalendarDlg cal = Robolectric.buildActivity(AddToCalendarDlg.class, intent).setup().get();
        idle();
        ((CompoundButton) cal.findViewById(R.id.chkAddToCalendar)).setChecked(true);
        // The calendar settings sit in layoutCalendar, which becomes visible once chkAddToCalendar
        // is ticked.
        assertEquals(View.VISIBLE, cal.findViewById(R.id.layoutCalendar).getVisibility());
        ((Spinner) cal.findViewById(R.id.spinnerDuration)).setSelection(5);   // 1 hour
        ((Spinner) cal.findViewById(R.id.spinnerReminder)).setSelection(6);   // 60 minutes
        // btnDate is a SpinnerButton, which reacts to touch, so tap is used; the picker then lives
        // in the fragment manager under the tag datepicker.
        tap(cal.findViewById(R.id.btnDate));
        DatePickerDialog picker = (DatePickerDialog) cal.getSupportFragmentManager().findFragmentByTag("datepicker");
        // Selecting a day alone does not apply it; the picker's button labelled with the platform
        // OK string is pressed next to confirm.
        picker.onDayOfMonthSelected(2027, Calendar.MAY, 14);
        ReturnVisitsTest.find(picker.getView(), cal.getString(android.R.string.ok)).performClick();
        // Add finishes the activity and shows the added-to-calendar toast; the fake provider must
        // then hold exactly one event.
        cal.findViewById(R.id.btnAdd).performClick();
        assertTrue(cal.isFinishing());
        assertEquals(cal.getString(R.string.lblAddedToCalendar), ShadowToast.getTextOfLatestToast());

        assertEquals(1, calendar.events.size());
        ContentValues event = calendar.events.get(0);
        // CALENDAR_ID comes from FakeCalendar.query, which answers 7 for the _ID column and Home
        // for every other column, which is also why Home shows up as lastCalendar below.
        assertEquals("7", event.getAsString(CalendarContract.Events.CALENDAR_ID));
        assertEquals("Anna", event.getAsString(CalendarContract.Events.TITLE));
        assertEquals("Lindenweg 5", event.getAsString(CalendarContract.Events.EVENT_LOCATION));
        long start = event.getAsLong(CalendarContract.Events.DTSTART);
        // The end lies one hour after the start because spinner position 5 was chosen: 60 * 60 *
        // 1000 = 3,600,000 ms.
        assertEquals(start + 60 * 60 * 1000L, (long) event.getAsLong(CalendarContract.Events.DTEND));
        // HAS_ALARM is 1 because a reminder was chosen; the single reminder row checked next
        // carries the 60 minutes from spinner position 6.
        assertEquals(1, (int) event.getAsInteger(CalendarContract.Events.HAS_ALARM));
        assertEquals(1, calendar.reminders.size());
        assertEquals(60, (int) calendar.reminders.get(0).getAsInteger(CalendarContract.Reminders.MINUTES));
        // 41 is the id FakeCalendar appends to the Uri it returns for an event insert, so the
        // reminder's EVENT_ID is taken from that returned Uri.
        assertEquals(41, (long) calendar.reminders.get(0).getAsLong(CalendarContract.Reminders.EVENT_ID));
        // The chosen calendar's name and the add-to-calendar choice are kept in default shared
        // preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("Home", prefs.getString("lastCalendar", null));
        assertTrue(prefs.getBoolean("addToCalendar", false));

        // The result is fed back as RESULT_OK with null data, so the new time cannot travel in the
        // result intent itself.
        shadowOf(dlg).receiveResult(intent, Activity.RESULT_OK, null);
        idle();
        dlg.findViewById(R.id.btnDone).performClick();
        idle();
        // The stored return-visit time must equal the event's DTSTART to the millisecond and fall
        // on the picked day.
        Calendar c = Calendar.getInstance();
        c.setTime(MinistryManager.getInstance(realm).getPerson(realm, anna.getId()).getTimeForRV());
        assertEquals(start, c.getTimeInMillis());
        assertEquals(2027, c.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, c.get(Calendar.MONTH));
        assertEquals(14, c.get(Calendar.DAY_OF_MONTH));
    }

    /** A return visit set after 2028: the date picker opens on it, and OK there keeps it. */
    @Test
    public void calendarDatePickerKeepsADateAfter2028() {
        Calendar later = Calendar.getInstance();
        // set leaves the milliseconds at the current clock's value; only year, month and day are
        // compared below, so that makes no difference.
        later.set(2029, Calendar.JUNE, 10, 18, 30, 0);
        Person anna = person("Anna", "Lindenweg 5");
        // The time is set before PersonDialog opens, so both it and AddToCalendarDlg start from
        // this date.
        anna.setTimeForRV(later.getTime());
        PersonDialog dlg = open(anna);

        dlg.findViewById(R.id.strTimeForRV).performClick();
        AddToCalendarDlg cal = Robolectric.buildActivity(AddToCalendarDlg.class, shadowOf(dlg).getNextStartedActivity()).setup().get();
        idle();
        tap(cal.findViewById(R.id.btnDate));
        DatePickerDialog picker = (DatePickerDialog) cal.getSupportFragmentManager().findFragmentByTag("datepicker");
        // OK is pressed without choosing a day, so the picker has to report back the date it
        // opened on.
        ReturnVisitsTest.find(picker.getView(), cal.getString(android.R.string.ok)).performClick();
        cal.findViewById(R.id.btnAdd).performClick();
        Calendar saved = Calendar.getInstance();
        // mPerson is a static field of AddToCalendarDlg, read directly here; after Add it holds
        // the person with the new time.
        saved.setTime(AddToCalendarDlg.mPerson.getTimeForRV());
        assertEquals(2029, saved.get(Calendar.YEAR));
        assertEquals(Calendar.JUNE, saved.get(Calendar.MONTH));
        assertEquals(10, saved.get(Calendar.DAY_OF_MONTH));
    }

    /** Books (a new title added in the dialog) and a magazine issue placed on a visit: text, counts, the person's magazine route. */
    @Test
    public void publicationAndMagazinePlacedOnVisit() {
        // Written with commit, which is synchronous, so the value is stored before any dialog
        // below starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("ReportDensity", 1).commit();
        Person anna = person("Anna", "Lindenweg 5", "First talk");
        PersonDialog dlg = open(anna);
        // The floating button starts EditVisitDialog for a new visit; its intent is kept so the
        // result can be returned to PersonDialog later.
        dlg.findViewById(R.id.fabbutton).performClick();
        Intent add = shadowOf(dlg).getNextStartedActivity();
        EditVisitDialog visit = Robolectric.buildActivity(EditVisitDialog.class, add).setup().get();
        idle();

        pickPublication(visit, R.string.strBooksBig);
        Dialog books = ShadowDialog.getLatestDialog();
        // With no books stored yet, the missing-publications hint is shown.
        assertEquals(View.VISIBLE, books.findViewById(R.id.txtMissingPubs).getVisibility());
        // Add new opens a text-input dialog; OK there adds the typed title to the books list.
        books.findViewById(R.id.btnAddNew).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.inputText)).setText("Bible Teach");
        input.findViewById(R.id.btnOK).performClick();
        // Add confirms the books pick and closes that dialog.
        books.findViewById(R.id.btnAdd).performClick();
        assertFalse(books.isShowing());

        pickPublication(visit, R.string.strMagazinesBig);
        Dialog mags = ShadowDialog.getLatestDialog();
        // The magazine dialog preselects an issue and shows it on btnDate; that text is captured
        // because the expected field text is built from it.
        String issue = ((TextView) mags.findViewById(R.id.btnDate)).getText().toString();
        mags.findViewById(R.id.btnAdd).performClick();

        // Picked publications are joined with a comma and a space, in the order they were picked.
        assertEquals("Bible Teach, " + issue, ((EditText) visit.findViewById(R.id.edtPublication)).getText().toString());
        ((EditText) visit.findViewById(R.id.edtVisitInfo)).setText("Second talk");
        // Menu item 0 saves; the result intent carries the ServiceSession with one book and one
        // magazine counted.
        shadowOf(visit).clickMenuItem(0);
        Intent result = shadowOf(visit).getResultIntent();
        ServiceSession session = result.getParcelableExtra("ServiceSession");
        assertEquals(1, session.getBooks());
        assertEquals(1, session.getMagazines());
        // LastBook 0 is the index of the new title, which is the only entry in publication list 0.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(visit).getInt("LastBook", -1));
        assertEquals(Arrays.asList("Bible Teach"), PublicationManager.getInstance(realm).getPublications(0));

        // The saved visit and session go back to PersonDialog through the captured add intent.
        shadowOf(dlg).receiveResult(add, Activity.RESULT_OK, result);
        idle();
        dlg.findViewById(R.id.btnDone).performClick();
        idle();
        Person saved = MinistryManager.getInstance(realm).getPerson(realm, anna.getId());
        assertEquals("Bible Teach, " + issue, saved.getInfo().get(0).getPublications());
        // Placing a magazine is expected to tick the person's route slot at index 4, described by
        // the message as the current period.
        assertTrue("current period ticked", saved.getMagazineRouteMap()[4]);
    }

    /** EditPersonDialog's suburb list: a name entered again in the "add" box selects that suburb, which is saved. */
    @Test
    public void enteringAnExistingSuburbSelectsIt() {
        // The suburbs are stored first, so the list shown by the neighbourhood button has rows to
        // locate.
        for (String suburb : new String[]{"Altstadt", "Bahnhof", "Zentrum"})
            MinistryManager.getInstance(realm).addSuburbIfNew(RuntimeEnvironment.getApplication(), suburb);
        Person anna = person("Anna", "Lindenweg 5");
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), EditPersonDialog.class).putExtra("Person", anna);
        EditPersonDialog dlg = Robolectric.buildActivity(EditPersonDialog.class, edit).setup().get();
        idle();
        tap(dlg.findViewById(R.id.btnNeighbourhood));
        // The Zentrum row's view is found in the dialog and climbed up to its ListView parent to
        // get hold of the suburb list.
        View row = ReturnVisitsTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Zentrum");
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        // performItemClick goes through the list, so the list's item listener runs as on a real
        // tap.
        shadowOf((ListView) row.getParent()).performItemClick(0);   // the "add" row
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.inputText)).setText("Bahnhof");
        input.findViewById(R.id.btnOK).performClick();
        idle();
        shadowOf(dlg).clickMenuItem(0);   // save
        // The edited person comes back as the Person extra of the result intent.
        Person saved = shadowOf(dlg).getResultIntent().getParcelableExtra("Person");
        assertEquals("Bahnhof", saved.getSuburb());
    }

    /** EditPersonDialog's suburb list: a long press on a suburb and Delete removes it from the list. */
    @Test
    public void deletingASuburbRemovesIt() {
        // Two suburbs, so that one remains after the delete.
        for (String suburb : new String[]{"Altstadt", "Bahnhof"})
            MinistryManager.getInstance(realm).addSuburbIfNew(RuntimeEnvironment.getApplication(), suburb);
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), EditPersonDialog.class).putExtra("Person", person("Anna", "Lindenweg 5"));
        EditPersonDialog dlg = Robolectric.buildActivity(EditPersonDialog.class, edit).setup().get();
        idle();
        tap(dlg.findViewById(R.id.btnNeighbourhood));
        View row = ReturnVisitsTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Altstadt");
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ListView list = (ListView) row.getParent();
        // The long-press listener is called directly; the position passed is the row's index among
        // the list's child views.
        list.getOnItemLongClickListener().onItemLongClick(list, row, list.indexOfChild(row), 0);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);   // Delete
        idle();
        // Only the other suburb remains in the stored list.
        assertEquals(Arrays.asList("Bahnhof"), MinistryManager.getInstance(realm).getSuburbs());
    }

    /** EditPersonDialog's street from position: when location services cannot connect, the wait ends. */
    @Test
    public void streetFromPositionEndsTheWaitWhenLocationServicesFail() {
        // Both location permissions are granted up front, so the button goes ahead with finding a
        // position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), EditPersonDialog.class).putExtra("Person", person("Anna", "Lindenweg 5"));
        EditPersonDialog dlg = Robolectric.buildActivity(EditPersonDialog.class, edit).setup().get();
        idle();
        dlg.findViewById(R.id.btnStreetFromPos).performClick();
        Dialog waiting = null;
        // The last ProgressDialog among the shown dialogs is taken as the wait indicator.
        for (Dialog shown : ShadowDialog.getShownDialogs())
            if (shown instanceof ProgressDialog) waiting = shown;
        assertTrue(waiting.isShowing());
        // runToEndOfTasks runs every queued main-looper task, delayed ones included, so whatever
        // ends the wait gets the chance to run.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertFalse("the finding-position wait is still shown", waiting.isShowing());
    }

    /** The visit dialog's publication menu: taps the row of the given kind. */
    private static void pickPublication(EditVisitDialog visit, int label) {
        // The publication button opens a list dialog; idle comes first so it is showing before its
        // decor view is searched.
        visit.findViewById(R.id.btnPublication).performClick();
        idle();
        View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The row is located by the label string of the requested kind, then climbed up to the
        // ListView so it can be clicked by position.
        View row = ReturnVisitsTest.find(menu, visit.getString(label));
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ListView list = (ListView) row.getParent();
        // getPositionForView turns the row view into its adapter position.
        shadowOf(list).performItemClick(list.getPositionForView(row));
        idle();
    }

    /** From the visit dialog the next visit is rescheduled: the last gap (3-21 days) from today, else a week, at the old hour. */
    @Test
    public void calendarFromVisitReschedulesByLastGap() {
        // A 10-day gap lies within 3 to 21 days, so the new date is 10 days from today.
        assertEquals("10-day gap", 10, rescheduledDays(10));
        // A gap of 2 is below the range and falls back to a week.
        assertEquals("2-day gap", 7, rescheduledDays(2));
        // A gap of 30 is above the range and also falls back to a week.
        assertEquals("30-day gap", 7, rescheduledDays(30));
    }

    /** Opens AddToCalendarDlg from EditVisitDialog for a person whose next visit is gap days after the last; days from today saved. */
    private int rescheduledDays(int gap) {
        // The last visit is fixed at 10:00 on a past day; only the gap and the hour matter, since
        // the new date is counted from today.
        Calendar last = Calendar.getInstance();
        last.set(2024, Calendar.MARCH, 4, 10, 0, 0);
        Person anna = person("Anna", "Lindenweg 5", "First talk");
        VisitInfo info = anna.getInfo().get(0);
        info.setVisitDate(last.getTime());
        Calendar next = (Calendar) last.clone();
        next.add(Calendar.DAY_OF_MONTH, gap);
        // 18:30 is the hour and minute the rescheduled date must keep.
        next.set(Calendar.HOUR_OF_DAY, 18);
        next.set(Calendar.MINUTE, 30);
        anna.setTimeForRV(next.getTime());
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), EditVisitDialog.class)
                .putExtra("VisitInfo", info).putExtra("IsEditing", true).putExtra("Person", anna)
                .putExtra("ServiceSession", new ServiceSession());
        EditVisitDialog visit = Robolectric.buildActivity(EditVisitDialog.class, edit).setup().get();
        idle();
        // btnTimeForRV starts AddToCalendarDlg with SetNewDate true, asserted next.
        visit.findViewById(R.id.btnTimeForRV).performClick();
        Intent intent = shadowOf(visit).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("SetNewDate", false));
        AddToCalendarDlg cal = Robolectric.buildActivity(AddToCalendarDlg.class, intent).setup().get();
        idle();
        // Add accepts the proposed date without the picker being touched.
        cal.findViewById(R.id.btnAdd).performClick();
        Calendar saved = Calendar.getInstance();
        saved.setTime(AddToCalendarDlg.mPerson.getTimeForRV());
        assertEquals(18, saved.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, saved.get(Calendar.MINUTE));
        // Steps a day at a time from today, up to 40 days, until year and day-of-year match the
        // saved date; a 10-day gap returns 10 and the fallback returns 7.
        Calendar today = Calendar.getInstance();
        for (int days = 0; days < 40; days++, today.add(Calendar.DAY_OF_MONTH, 1))
            if (today.get(Calendar.YEAR) == saved.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == saved.get(Calendar.DAY_OF_YEAR))
                return days;
        // -1 when no day within 40 matches, which fails every assertion above.
        return -1;
    }

    /** The not-at-home visit dialog: a note makes it "not at home", a return visit is counted, and the visit comes back. */
    @Test
    public void notAtHomeVisitIsReturned() {
        Person anna = person("Anna", "Lindenweg 5");
        // No VisitInfo extra and IsEditing false, so the dialog starts a new visit for the person.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), EditNotAtHomeVisitDialog.class)
                .putExtra("Person", anna).putExtra("ServiceSession", new ServiceSession()).putExtra("IsEditing", false);
        EditNotAtHomeVisitDialog dlg = Robolectric.buildActivity(EditNotAtHomeVisitDialog.class, open).setup().get();
        idle();
        ((EditText) dlg.findViewById(R.id.edtVisitInfo)).setText("Left a note");
        // A new visit starts as not at home; pressing the letter option clears that radio.
        assertTrue(((CompoundButton) dlg.findViewById(R.id.rdNotAtHome)).isChecked());
        dlg.findViewById(R.id.rdLetter).performClick();
        assertFalse(((CompoundButton) dlg.findViewById(R.id.rdNotAtHome)).isChecked());
        ((CompoundButton) dlg.findViewById(R.id.chRV)).setChecked(true);
        shadowOf(dlg).clickMenuItem(0);
        assertTrue(dlg.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dlg).getResultCode());
        Intent result = shadowOf(dlg).getResultIntent();
        VisitInfo info = result.getParcelableExtra("VisitInfo");
        assertEquals("Left a note", info.getInfo());
        // The visit type follows the radio pressed last, the letter.
        assertEquals(Visit.VISIT_TYPE_LETTER, info.getVisitType());
        assertEquals(1, ((ServiceSession) result.getParcelableExtra("ServiceSession")).getRetVisits());
        assertEquals("Anna", ((Person) result.getParcelableExtra("Person")).getName());
    }

    /** A date picked in the not-at-home dialog survives a rotation: it stays on the button and comes back with the visit. */
    @Test
    public void notAtHomePickedDateSurvivesRotation() {
        Person anna = person("Anna", "Lindenweg 5", "First talk");
        VisitInfo info = anna.getInfo().get(0);
        Calendar stored = Calendar.getInstance();
        // The stored visit is at 10:00; the expected button text below is built for the picked day
        // at that hour, though only the date is formatted.
        stored.set(2024, Calendar.MARCH, 4, 10, 0, 0);
        info.setVisitDate(stored.getTime());
        info.setVisitType(Visit.VISIT_TYPE_NOT_AT_HOME);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), EditNotAtHomeVisitDialog.class)
                .putExtra("Person", anna).putExtra("VisitInfo", info).putExtra("ServiceSession", new ServiceSession())
                .putExtra("IsEditing", true);
        // The controller is kept so the activity can be recreated as on a rotation.
        ActivityController<EditNotAtHomeVisitDialog> controller = Robolectric.buildActivity(EditNotAtHomeVisitDialog.class, open).setup();
        idle();
        EditNotAtHomeVisitDialog dlg = controller.get();
        tap(dlg.findViewById(R.id.btnDate));
        DatePickerDialog picker = (DatePickerDialog) dlg.getSupportFragmentManager().findFragmentByTag("datepicker");
        picker.onDayOfMonthSelected(2027, Calendar.MAY, 14);
        ReturnVisitsTest.find(picker.getView(), dlg.getString(android.R.string.ok)).performClick();
        idle();

        // recreate destroys and rebuilds the activity through saved state, so the new instance is
        // fetched from the controller again.
        controller.recreate();
        idle();
        dlg = controller.get();
        Calendar picked = Calendar.getInstance();
        picked.set(2027, Calendar.MAY, 14, 10, 0, 0);
        // The button must show the long date format of the picked day, not of the stored one.
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(picked.getTime()),
                ((SpinnerButton) dlg.findViewById(R.id.btnDate)).getText());
        // Save returns the picked day in the VisitInfo extra, with the stored visit's date
        // replaced.
        shadowOf(dlg).clickMenuItem(0);
        assertEquals(Activity.RESULT_OK, shadowOf(dlg).getResultCode());
        Calendar saved = Calendar.getInstance();
        saved.setTime(((VisitInfo) shadowOf(dlg).getResultIntent().getParcelableExtra("VisitInfo")).getVisitDate());
        assertEquals(2027, saved.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, saved.get(Calendar.MONTH));
        assertEquals(14, saved.get(Calendar.DAY_OF_MONTH));
    }

    /** Editing a visit: its own age is kept though the person's differs, and "per phone" picked alone comes back on Back. */
    @Test
    public void editedVisitKeepsItsAgeAndReturnsPerPhone() {
        Person anna = person("Anna", "Lindenweg 5", "First talk");
        // The person's age 25 and the visit's age 40 differ, so the spinner shows whose age it
        // uses.
        anna.setAge(25);
        VisitInfo info = anna.getInfo().get(0);
        info.setAge(40);
        info.setType(1);
        info.setVisitType(Visit.VISIT_TYPE_UNKNOWN);
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), EditVisitDialog.class)
                .putExtra("VisitInfo", info).putExtra("IsEditing", true).putExtra("Person", anna)
                .putExtra("ServiceSession", new ServiceSession());
        EditVisitDialog visit = Robolectric.buildActivity(EditVisitDialog.class, edit).setup().get();
        idle();
        // The age spinner holds strings, so the selected item is compared with the text 40.
        assertEquals("40", ((Spinner) visit.findViewById(R.id.spinnerAge)).getSelectedItem());

        ((Spinner) visit.findViewById(R.id.spinnerResult)).setSelection(5);   // per phone
        // idle lets the selection take effect before Back is pressed.
        idle();
        // Back returns RESULT_OK with the edited visit instead of discarding it.
        visit.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(visit).getResultCode());
        VisitInfo saved = shadowOf(visit).getResultIntent().getParcelableExtra("VisitInfo");
        assertEquals(Visit.VISIT_TYPE_PER_PHONE, saved.getVisitType());
        assertEquals(40, saved.getAge());
    }

    /** A calendar provider answering one writable calendar "Home" (id 7); inserted events get id 41. */
    public static class FakeCalendar extends ContentProvider {
        /**
         * Values of every event insert, in insert order.
         */
        final List<ContentValues> events = new ArrayList<>();
        /**
         * Values of every other insert, which are the reminders in these tests.
         */
        final List<ContentValues> reminders = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The columns follow the caller's projection, so every requested column exists in the
            // cursor.
            MatrixCursor c = new MatrixCursor(projection);
            // Only the calendars table gets a row; any other query returns an empty cursor.
            if (uri.equals(CalendarContract.Calendars.CONTENT_URI)) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                    row[i] = CalendarContract.Calendars._ID.equals(projection[i]) ? "7" : "Home";
                c.addRow(row);
            }
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if (uri.equals(CalendarContract.Events.CONTENT_URI)) {
                events.add(values);
                // Every event insert gets id 41, however many came before.
                return Uri.withAppendedPath(uri, "41");
            }
            // Any other Uri is treated as a reminder; its ids count up 1, 2, 3 with the number
            // stored.
            reminders.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(reminders.size()));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    // --- helpers ---

    private Person person(String name, String address, String... visits) {
        // Builds a return-visit person with one VisitInfo per given text, stores it with addPerson
        // and returns the copy read back by id, which the tests edit and pass on in intents.
        Person p = new Person();
        p.setName(name);
        p.setAddress(address);
        p.setReturnVisit(true);
        List<VisitInfo> infos = new ArrayList<>();
        for (String text : visits) {
            VisitInfo info = new VisitInfo();
            info.setInfo(text);
            infos.add(info);
        }
        p.setInfo(infos);
        MinistryManager.getInstance(realm).addPerson(realm, p);
        // The returned object is the one read back from Realm by the id p holds after addPerson.
        return MinistryManager.getInstance(realm).getPerson(realm, p.getId());
    }

    /**
     * Opens PersonDialog for an existing person, not created from a territory and not new, and
     * runs idle before returning so the dialog is ready for clicks.
     */
    static PersonDialog open(Person p) {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PersonDialog.class)
                .putExtra("PersonID", p.getId()).putExtra("CreatedFromTerritory", false).putExtra("CreateNew", false);
        PersonDialog dlg = Robolectric.buildActivity(PersonDialog.class, open).setup().get();
        idle();
        return dlg;
    }

    /** SpinnerButtons react to touch, not to performClick. */
    static void tap(View v) {
        // A down then an up at the same point, both with time 0, form the touch a SpinnerButton
        // handles; idle afterwards lets the resulting picker or dialog appear.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }
}
