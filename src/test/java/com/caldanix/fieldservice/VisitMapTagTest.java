/*
 * Drives the visit and territory screens through their views under Robolectric and then reads what
 * was stored back from Realm through MinistryManager. Each test starts from TestDevice.fresh() and
 * a Realm opened in setUp, seeds persons or territories with the helpers, and opens screens either
 * through VisitDialogsTest.open or by building the activity from the intent the previous screen
 * started. Started activities are only recorded, so a test builds the next screen itself and,
 * where the caller waits for a result, hands that result back with receiveResult. Person rows, map
 * markers, tag entry and history rows come from the private helpers at the end.
 */
package com.caldanix.fieldservice;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.caldanix.fieldservice.activities.territory.TerritoryList;
import com.caldanix.fieldservice.activities.territory.dialogs.CallHistoryDlg;
import com.caldanix.fieldservice.activities.visits.PersonDialog;
import com.caldanix.fieldservice.activities.visits.PersonMapDialog;
import com.caldanix.fieldservice.activities.visits.ReturnVisitsTab;
import com.caldanix.fieldservice.activities.visits.SelectItemToTagDlg;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.helpfunctions.PublicConstants;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.internal.ministry.VisitInfo;
import com.caldanix.fieldservice.internal.ministry.VisitTypeItem;
import com.caldanix.fieldservice.utils.AddressGenerator;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmList;

import me.gujun.android.taggroup.TagGroup;

import static com.caldanix.fieldservice.TestDevice.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Screens about positions and tags: PersonMapDialog, SelectItemToTagDlg, TagColorDialog, AttachRVToTerritoryDlg, CallHistoryDlg. */
@RunWith(RobolectricTestRunner.class)
public class VisitMapTagTest {

    /**
     * Opened in setUp and used by each test to read persons, territories and visits back after the
     * screens have saved them.
     */
    private Realm realm;

    @Before
    public void setUp() {
        // Runs before the Realm is opened, so the instance is taken after TestDevice has prepared
        // the device for this test.
        TestDevice.fresh();
        realm = Realm.getDefaultInstance();
    }

    /** Show on map (PersonDialog's action popup), drag the marker: the new position is saved with Done. */
    @Test
    public void draggedMarkerMovesThePerson() {
        Person anna = person("Anna", new LatLng(48.1, 11.5));
        PersonDialog dlg = VisitDialogsTest.open(anna);
        shadowOf(dlg).clickMenuItem(16);   // "Show on map" in the action popup (item 23)
        // The map screen is not run by the dialog; its recorded intent is checked and then used to
        // build PersonMapDialog by hand.
        Intent mapIntent = shadowOf(dlg).getNextStartedActivity();
        assertEquals(PersonMapDialog.class.getName(), mapIntent.getComponent().getClassName());
        PersonMapDialog map = Robolectric.buildActivity(PersonMapDialog.class, mapIntent).setup().get();
        idle();
        assertEquals("Anna", map.getSupportActionBar().getTitle());

        // The drag end is called directly with a Marker whose position methods answer the new
        // point, as the map would pass it.
        map.onMarkerDragEnd(marker(new LatLng(48.2, 11.6)));
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        // Feeds the map's result into the dialog as its activity result; the new position only
        // reaches Realm when Done is clicked below.
        shadowOf(dlg).receiveResult(mapIntent, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        idle();
        dlg.findViewById(R.id.btnDone).performClick();
        idle();
        // Read back from Realm rather than from the held object, so the assertion proves Done
        // stored the dragged position.
        assertEquals(new LatLng(48.2, 11.6), MinistryManager.getInstance(realm).getPerson(realm, anna.getId()).getPosition());
    }

    /**
     * Position by GPS: cancelling the wait takes no later fix; with no fix for a minute the last
     * known position is taken, on the main thread. MyLocation asks the main looper to quit, which a
     * device refuses; of Robolectric's looper modes only LEGACY refuses it too, here paused as the
     * other tests' looper is.
     */
    @Test
    @LooperMode(LooperMode.Mode.LEGACY)
    public void gpsPositionCancelledOrTimedOut() {
        // With the looper paused, posted work runs only at idle() or idleFor(), which lets the
        // test place the simulated fixes in time.
        shadowOf(Looper.getMainLooper()).pause();
        // Both location permissions are granted so the position request is not refused before GPS
        // is reached.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.4);
        fix.setLongitude(11.8);
        fix.setAccuracy(5);
        // Anna starts without a position, so a null after the first round shows that no fix was
        // taken once the wait was cancelled.
        Person anna = person("Anna", null);

        PersonDialog dlg = VisitDialogsTest.open(anna);
        shadowOf(dlg).clickMenuItem(14);   // tag the position
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // GPS
        idle();
        ShadowDialog.getLatestDialog().cancel();   // the progress dialog
        idle();
        for (int i = 0; i < 3; i++) {   // a fix a second, as the updates were asked for
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Time and elapsed realtime are refreshed on each pass so every simulated fix is as
            // recent as the clock idleFor has just advanced.
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
        }
        idle();
        dlg.findViewById(R.id.btnDone).performClick();
        idle();
        assertNull(MinistryManager.getInstance(realm).getPerson(realm, anna.getId()).getPosition());

        // Second round on the same person: no new fix is simulated, so only the timeout path can
        // give her a position.
        dlg = VisitDialogsTest.open(anna);
        shadowOf(dlg).clickMenuItem(14);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After sixty seconds with no fix the dialog falls back to the last known GPS position,
        // which is the fix simulated in the first round, hence 48.4, 11.8 below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        dlg.findViewById(R.id.btnDone).performClick();
        idle();
        assertEquals(new LatLng(48.4, 11.8), MinistryManager.getInstance(realm).getPerson(realm, anna.getId()).getPosition());
    }

    /** A long press on the map offers the persons without a position; the one tapped gets it. */
    @Test
    public void tagPersonAtMapPosition() {
        Person anna = person("Anna", null);
        // Bert already has a position, so the default list leaves him out and only the all-items
        // choice shows him.
        person("Bert", new LatLng(1, 1));
        ReturnVisitsTab tab = Robolectric.buildActivity(ReturnVisitsTab.class).setup().get();
        idle();
        // Called directly as the map's long-press handler would; the selection screen it starts is
        // then built from the recorded intent.
        tab.onTagPerson(new LatLng(48.3, 11.7));
        Intent intent = shadowOf(tab).getNextStartedActivity();
        SelectItemToTagDlg select = Robolectric.buildActivity(SelectItemToTagDlg.class, intent).setup().get();
        idle();
        ListView list = select.findViewById(R.id.listItems);
        assertEquals("Anna", names(list));
        // Switching to all items adds Bert after Anna, giving "Anna Bert".
        select.findViewById(R.id.rdAllItems).performClick();
        assertEquals("Anna Bert", names(list));

        // Anna's row is found by its item, not a fixed index, because the adapter can hold rows
        // that are not persons.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof Person && ((Person) list.getAdapter().getItem(i)).getName().equals("Anna"))
                shadowOf(list).performItemClick(i);
        // The tap finishes the screen with RESULT_OK and has already written the position, since
        // Realm is read without passing the result to the tab.
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals(new LatLng(48.3, 11.7), MinistryManager.getInstance(realm).getPerson(realm, anna.getId()).getPosition());
    }

    /** On the map the second button opens the colour dialog; "by date" is applied and kept in the Tags prefs. */
    @Test
    public void tagColorByDateIsKept() {
        ReturnVisitsTab tab = Robolectric.buildActivity(ReturnVisitsTab.class).setup().get();
        idle();
        shadowOf(tab).clickMenuItem(0);   // show on map
        idle();
        // buttonSort is the button that opens the colour dialog, taken as the latest dialog below.
        tab.findViewById(R.id.buttonSort).performClick();
        idle();
        Dialog color = ShadowDialog.getLatestDialog();
        color.findViewById(R.id.rdColorDate).performClick();
        // The choice is stored as the enum constant's name under "color" in the "Tags" preferences
        // as soon as the radio button is clicked.
        assertEquals("eColorByDate", tab.getSharedPreferences("Tags", Context.MODE_PRIVATE).getString("color", null));
        // A second tab, built afresh, must read the stored choice back into the filtered array's
        // colour setting.
        ReturnVisitsTab again = Robolectric.buildActivity(ReturnVisitsTab.class).setup().get();
        idle();
        assertEquals(PublicConstants.EColorBy.eColorByDate, ReturnVisitsTab.PersonFilteredArray.getInstance(again).getColorBy());
    }

    /** A person with no tags: a tap on the tag group's input opens AddCustomTagDialog; the tag typed there is kept with Done. */
    @Test
    public void customTagAddedToAPersonWithNone() {
        Person anna = person("Anna", null);
        PersonDialog dlg = VisitDialogsTest.open(anna);
        addTag(dlg, "Spanish");
        dlg.findViewById(R.id.btnDone).performClick();
        idle();
        // A set holding just the typed tag prints as "[Spanish]".
        assertEquals("[Spanish]", MinistryManager.getInstance(realm).getPerson(realm, anna.getId()).getCustomTagsSet().toString());
    }

    /** Tags changed in AddCustomTagDialog, then back: the save prompt appears and Yes keeps the tag. */
    @Test
    public void backAfterTagChangeAsksToSave() {
        Person anna = person("Anna", null);
        PersonDialog dlg = VisitDialogsTest.open(anna);
        addTag(dlg, "Spanish");
        // Back is delivered straight to the dialog's key handler; because a tag was added, it must
        // ask before leaving instead of closing.
        dlg.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The prompt must be an AlertDialog and still showing, or the message names the failure.
        assertTrue("no save prompt", prompt instanceof AlertDialog && prompt.isShowing());
        ((AlertDialog) prompt).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Yes saves, so the tag reaches Realm without Done being clicked.
        assertEquals("[Spanish]", MinistryManager.getInstance(realm).getPerson(realm, anna.getId()).getCustomTagsSet().toString());
    }

    /** Long press a return visit, "Attach to territory", pick a free address: the visit gets the person. */
    @Test
    public void attachReturnVisitToTerritoryAddress() {
        Person anna = person("Anna", new LatLng(48.1, 11.5));
        Territory territory = new Territory();
        territory.setName("North");
        // The street's second address, index 1, is the one the test attaches to.
        territory.getStreets().add(AddressGenerator.generateStreet(2, "Elm Road", 1, 2, 0));
        MinistryManager.getInstance(realm).addTerritory(realm, territory);
        ReturnVisitsTab tab = Robolectric.buildActivity(ReturnVisitsTab.class).setup().get();
        idle();

        // Called as the list's long-click handler would be; it opens the action menu as the latest
        // dialog.
        tab.onPersonLongClicked(anna);
        idle();
        // The menu's ListView is reached by finding the attach label and walking two parents up
        // from the text.
        ListView menu = (ListView) ReturnVisitsTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                tab.getString(R.string.strAttachVisit)).getParent().getParent();
        // The entry is picked by its adapter id rather than its position, so reordering the menu
        // does not change which action runs.
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (menu.getAdapter().getItemId(i) == 8) shadowOf(menu).performItemClick(i);
        idle();
        AlertDialog attach = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button stays disabled until an address is picked in the tree.
        assertFalse(attach.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ListView tree = attach.findViewById(R.id.mainTreeView);
        String rows = ReturnVisitsTest.texts(tree);
        // The visit of the second address is kept so its id can be compared after the attach.
        Visit second = territory.getStreets().get(0).getAddresses().get(1).getVisits().get(0);
        String label = territory.getStreets().get(0).getAddresses().get(1).getName();
        assertTrue(rows, rows.contains(label));
        View row = ReturnVisitsTest.find(tree, label);
        while (row.getParent() != tree) row = (View) row.getParent();
        shadowOf(tree).performItemClick(tree.getPositionForView(row));
        assertTrue(attach.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        attach.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // findFirst returns the visit now pointing at Anna as householder, or null if the attach
        // stored nothing.
        Visit saved = realm.where(Visit.class).equalTo("houseHolder", anna.getId()).findFirst();
        assertNotNull(saved);
        // Same id as the address's existing visit: the attach fills that visit with the person
        // rather than adding a new one.
        assertEquals(second.getId(), saved.getId());
        assertEquals("Anna", saved.getName());
        assertEquals(new LatLng(48.1, 11.5), saved.getPosition());
    }

    /** Tagging from the territory map: an address without visits is skipped, and a visit whose householder is gone is listed and takes the position. */
    @Test
    public void tagVisitWithEmptyAddressAndGoneHouseholder() {
        Territory territory = new Territory();
        territory.setName("North");
        territory.getStreets().add(AddressGenerator.generateStreet(2, "Elm Road", 1, 3, 0));
        // The first address loses its visit, so it has nothing to tag and must not be listed.
        Address empty = territory.getStreets().get(0).getAddresses().get(0);
        empty.removeVisitNoSync(empty.getVisits().get(0));
        // 999 is an id no person created in this test has, giving a visit whose householder is
        // gone.
        territory.getStreets().get(0).getAddresses().get(1).getVisits().get(0).setHouseHolder(999);
        MinistryManager.getInstance(realm).addTerritory(realm, territory);
        // TerritoryList opens the territory named by the TerritoryID extra.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), TerritoryList.class).putExtra("TerritoryID", territory.getId());
        TerritoryList list = Robolectric.buildActivity(TerritoryList.class, open).setup().get();
        idle();

        // Called as the territory map's long press would be; the started selection screen is built
        // from the recorded intent.
        list.onShouldTagVisit(new LatLng(48.3, 11.7));
        SelectItemToTagDlg select = Robolectric.buildActivity(SelectItemToTagDlg.class, shadowOf(list).getNextStartedActivity()).setup().get();
        idle();
        ListView items = select.findViewById(R.id.listItems);
        // The visit row is looked up by the text "2"; the assertion message prints every row's
        // text if it is missing.
        View row = ReturnVisitsTest.find(items, "2");
        assertNotNull(ReturnVisitsTest.texts(items), row);
        while (row.getParent() != items) row = (View) row.getParent();
        shadowOf(items).performItemClick(items.getPositionForView(row));
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // Territory is fetched again from the manager so the position checked is the one stored,
        // not the local copy.
        Visit tagged = MinistryManager.getInstance(realm).getTerritory(territory.getId()).getStreets().get(0).getAddresses().get(1).getVisits().get(0);
        assertEquals(new LatLng(48.3, 11.7), tagged.getPosition());
    }

    /** The call history of an address merges the visit's states and the householder's visits, newest first, at most ten. */
    @Test
    public void callHistoryShowsTenNewestEntries() {
        Person anna = person("Anna", null);
        List<VisitInfo> infos = new ArrayList<>();
        // Six infos, "Talk 1" to "Talk 6", dated on March 2, 4, ..., 12; inserting at 0 leaves the
        // newest first.
        for (int day = 1; day <= 6; day++) {
            VisitInfo info = new VisitInfo();
            info.setInfo("Talk " + day);
            info.setVisitDate(date(2024, Calendar.MARCH, day * 2));
            infos.add(0, info);
        }
        anna.setInfo(infos);
        MinistryManager.getInstance(realm).updatePerson(anna);
        Territory territory = new Territory();
        territory.getStreets().add(AddressGenerator.generateStreet(2, "Elm Road", 1, 1, 0));
        MinistryManager.getInstance(realm).addTerritory(realm, territory);
        // The managed visit of the single generated address is fetched so the householder and call
        // list are set on the stored object.
        Visit visit = MinistryManager.getInstance(realm).getTerritory(territory.getId())
                .getStreets().get(0).getAddresses().get(0).getVisits().get(0);
        visit.setHouseHolder(anna.getId());
        RealmList<VisitTypeItem> calls = new RealmList<>();
        // Six not-at-home calls on the odd days March 1, 3, ..., 11, interleaving with the talks.
        for (int day = 1; day <= 6; day++)
            calls.add(new VisitTypeItem(date(2024, Calendar.MARCH, day * 2 - 1), Visit.VISIT_TYPE_NOT_AT_HOME));
        // Writing the call list to the managed visit needs an open Realm transaction.
        realm.beginTransaction();
        visit.realmSet$visitTypeList(calls);
        realm.commitTransaction();

        Intent open = new Intent(RuntimeEnvironment.getApplication(), TerritoryList.class).putExtra("TerritoryID", territory.getId());
        TerritoryList list = Robolectric.buildActivity(TerritoryList.class, open).setup().get();
        idle();
        CallHistoryDlg history = new CallHistoryDlg();
        history.setVisit(visit);
        history.show(list.getSupportFragmentManager(), "fragment_show_history");
        idle();
        ListView rows = history.getDialog().findViewById(R.id.listView);
        // Twelve entries merge newest first: Talk 6 on the 12th, not at home on the 11th, Talk 5
        // on the 10th, down to not at home on the 3rd as the tenth; Talk 1 on the 2nd and the call
        // on the 1st fall past the cap of ten.
        assertEquals(10, rows.getAdapter().getCount());
        String notAtHome = list.getResources().getStringArray(R.array.menuTerritoryList)[17];
        String first = row(rows, 0), second = row(rows, 1), last = row(rows, 9);
        assertTrue(first, first.contains("Talk 6"));
        assertTrue(second, second.contains(notAtHome));
        // The date is formatted as the dialog does, with the default locale's medium date format.
        assertTrue(last, last.contains(notAtHome) && last.contains(java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(date(2024, Calendar.MARCH, 3))));
    }

    /** Info and date line of one history row. */
    private static String row(ListView rows, int position) {
        // A fresh row is built for the position with no view to reuse, so its texts reflect only
        // that entry.
        View row = rows.getAdapter().getView(position, null, rows);
        return ((TextView) row.findViewById(R.id.visitInfo)).getText() + " | " + ((TextView) row.findViewById(R.id.lastDate)).getText();
    }

    /**
     * Sets every date to 10:00:00.000 so dates compare by day alone and the history order follows
     * the day numbers; month is a zero-based Calendar constant.
     */
    private static Date date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.set(year, month, day, 10, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    // --- helpers ---

    private Person person(String name, LatLng position) {
        Person p = new Person();
        p.setName(name);
        p.setAddress(name + "weg 1");
        p.setReturnVisit(true);
        p.setPosition(position);
        MinistryManager.getInstance(realm).addPerson(realm, p);
        // Returns the person as stored by the manager, so callers hold the id it was given.
        return MinistryManager.getInstance(realm).getPerson(realm, p.getId());
    }

    /** Taps the tag group's input tag and adds this tag with AddCustomTagDialog's Done. */
    private static void addTag(PersonDialog dlg, String tag) {
        TagGroup tags = dlg.findViewById(R.id.tag_group);
        // The tag group's last child is its input tag, which opens the dialog stored under the
        // fragment tag "addtags".
        VisitDialogsTest.tap(tags.getChildAt(tags.getChildCount() - 1));   // the input tag
        DialogFragment add = (DialogFragment) dlg.getSupportFragmentManager().findFragmentByTag("addtags");
        assertNotNull("no AddCustomTagDialog", add);
        TagGroup addTags = add.getDialog().findViewById(R.id.tag_group);
        ((EditText) addTags.getChildAt(addTags.getChildCount() - 1)).setText(tag);
        ((android.app.AlertDialog) add.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's Done reach PersonDialog before the caller clicks Done or presses back.
        idle();
    }

    /** The persons the list offers, in its order. */
    private static String names(ListView list) {
        // Rows that are not persons are skipped, and the names are joined with single spaces in
        // list order.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof Person)
                b.append(b.length() > 0 ? " " : "").append(((Person) list.getAdapter().getItem(i)).getName());
        return b.toString();
    }

    /** A map marker as the map hands it to the drag listener, at the given position. */
    private static Marker marker(LatLng at) {
        // The first declared constructor of Marker takes the delegate interface as its first
        // parameter; that type is proxied instead of a real map.
        Class<?> delegate = Marker.class.getDeclaredConstructors()[0].getParameterTypes()[0];
        // Any method returning LatLng answers the given point, booleans answer false, other
        // primitives 0 and everything else, void included, null.
        Object impl = Proxy.newProxyInstance(delegate.getClassLoader(), new Class<?>[]{delegate},
                (proxy, method, args) -> method.getReturnType() == LatLng.class ? at
                        : method.getReturnType() == boolean.class ? Boolean.FALSE
                        : method.getReturnType().isPrimitive() && method.getReturnType() != void.class ? 0 : null);
        try {
            return (Marker) Marker.class.getDeclaredConstructors()[0].newInstance(impl);
        } catch (ReflectiveOperationException e) {
            // A failed reflective construction is rethrown unchecked so the test fails at once.
            throw new IllegalStateException(e);
        }
    }
}
