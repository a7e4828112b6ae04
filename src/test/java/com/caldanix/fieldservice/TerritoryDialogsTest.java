/*
 * Robolectric tests that drive the territory screens end to end and then read back from Realm what
 * they saved. Each test stores a territory through MinistryManager, opens TerritoryList for it,
 * and reaches a sub-screen through the floating add menu, the toolbar popup, a street header or a
 * visit row's command list. The test fills in the screen's views, clicks its buttons, hands the
 * result back to the list with returnTo, and then checks the stored streets, addresses and visits.
 * Robolectric records started screens but does not launch them, so each one is built by hand from
 * the intent the list recorded. idle() from TestDevice is called after interactions, before any
 * result is read.
 */
package com.caldanix.fieldservice;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.caldanix.fieldservice.activities.territory.MapCreatorActivity;
import com.caldanix.fieldservice.activities.territory.TerritoryAdder;
import com.caldanix.fieldservice.activities.territory.TerritoryList;
import com.caldanix.fieldservice.activities.territory.dialogs.AddressSendDialog;
import com.caldanix.fieldservice.activities.territory.dialogs.BuildingDialog;
import com.caldanix.fieldservice.activities.territory.dialogs.CreateAreaDialog;
import com.caldanix.fieldservice.activities.territory.dialogs.PhoneTerritoryDlg;
import com.caldanix.fieldservice.activities.territory.dialogs.RuralTerritoryReorder;
import com.caldanix.fieldservice.activities.territory.dialogs.TerritoryOverviewDialog;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.LatLngEx;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.internal.ministry.VisitInfo;
import com.caldanix.fieldservice.utils.AddressGenerator;
import com.google.android.gms.maps.model.LatLng;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import io.realm.Realm;

import static com.caldanix.fieldservice.TestDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The territory screens a user reaches from a territory's list (TerritoryList): a building
 * with its floors, a phone territory, a rural area, reordering, sending addresses, statistics,
 * and the map card screen of the territory editor (only what runs without a drawn map).
 */
@RunWith(RobolectricTestRunner.class)
public class TerritoryDialogsTest {

    /**
     * Default Realm for the current test; only the instance helpers (store, street, person,
     * streetNames) go through it, while the static helpers work on views and intents alone.
     */
    private Realm realm;

    @Before
    public void setUp() {
        // The device reset runs first, so the Realm below is taken only after it and never carries
        // the previous test's instance.
        TestDevice.fresh();
        realm = Realm.getDefaultInstance();
    }

    /**
     * Spinner position 1 in the template gives two doors per floor, and the default numbering puts
     * the floor number in front. Floor 0 thus gets 001, 002 and floor 1 gets 101, 102, all of
     * which become one building address on a new street.
     */
    @Test
    public void buildingFromTemplateIsSavedWithItsFloors() {
        Territory territory = store("7");
        TerritoryList list = openList(territory);
        BuildingDialog dialog = (BuildingDialog) fromFab(list, R.id.menu_building, BuildingDialog.class);

        type(dialog, R.id.edtStreet, "Tower Road");
        type(dialog, R.id.edtNumber, "5");
        // template: floors 0 to 1 (the defaults), 2 doors each, numbered per floor
        dialog.findViewById(R.id.btnTemplateFloor).performClick();
        // The template is a separate dialog, not part of the activity, so it is fetched as the
        // latest shown dialog rather than through the activity's views.
        Dialog template = ShadowDialog.getLatestDialog();
        ((Spinner) template.findViewById(R.id.spinnerApartments)).setSelection(1);
        template.findViewById(R.id.btnCreate).performClick();
        // Create on the building dialog finishes it, but the street is looked up only after
        // returnTo has passed the dialog's result to the list.
        dialog.findViewById(R.id.btnCreate).performClick();
        idle();
        assertTrue(dialog.isFinishing());
        returnTo(list, dialog);

        // street() throws an AssertionError when no street has this name, so a missing save fails
        // here with the street's name.
        Street street = street(territory.getId(), "Tower Road");
        assertEquals(1, street.getAddresses().size());
        Address building = street.getAddresses().get(0);
        assertEquals("5", building.getName());
        assertTrue(building.isBuilding());
        // Each entry reads floor:name in the building's visit order, so the four doors must come
        // out floor by floor.
        assertEquals(Arrays.asList("0:001", "0:002", "1:101", "1:102"), floorsAndNames(building));
    }

    @Test
    public void phoneNumbersAreAddedOneByOneAndOnSave() {
        Territory territory = store("8");
        TerritoryList list = openList(territory);
        PhoneTerritoryDlg dialog = (PhoneTerritoryDlg) fromFab(list, R.id.menu_phone, PhoneTerritoryDlg.class);

        // "+" keeps the dialog open with the street, and clears name and numbers
        type(dialog, R.id.edtStreet, "Phone list");
        type(dialog, R.id.edtName, "Anna");
        type(dialog, R.id.edtPhone, "5550101");
        // "+" stores the first entry at once; the assertions below check that only the number is
        // cleared and the street name stays for the next entry.
        dialog.findViewById(R.id.btnAddAddress).performClick();
        assertEquals("", ((EditText) dialog.findViewById(R.id.edtPhone)).getText().toString());
        assertEquals("Phone list", ((EditText) dialog.findViewById(R.id.edtStreet)).getText().toString());
        type(dialog, R.id.edtName, "Bert");
        // The second entry fills only the second number field, so it is stored as the cell number
        // while its phone number stays empty.
        type(dialog, R.id.edtPhone2, "5550202");
        // Create stores the entry still in the fields as well, then finishes the dialog.
        dialog.findViewById(R.id.btnCreate).performClick();
        assertTrue(dialog.isFinishing());
        returnTo(list, dialog);

        List<String> entries = new ArrayList<>();
        for (Address a : street(territory.getId(), "Phone list").getAddresses()) {
            assertTrue(a.isPhoneNumber());
            Visit v = a.getVisits().get(0);
            // digits() turns null into an empty string and drops formatting, so an unset number
            // leaves nothing between its slashes.
            entries.add(v.getName() + "/" + digits(v.getPhoneNumber()) + "/" + digits(v.getCellNumber()));
        }
        // Worked: the first entry has phone 5550101 and no cell, giving the first string; the
        // second has only cell 5550202, giving the second, in the order they were added.
        assertEquals(Arrays.asList("Anna/5550101/", "Bert//5550202"), entries);
    }

    @Test
    public void ruralAreaFromMenuAndFromAMapPoint() {
        Territory territory = store("9");
        TerritoryList list = openList(territory);
        CreateAreaDialog dialog = (CreateAreaDialog) fromFab(list, R.id.menu_rural, CreateAreaDialog.class);
        type(dialog, R.id.edtAreaName, "North Farm");
        type(dialog, R.id.edtAreaNumber, "12");
        // "+" saves number 12 and clears the number field, and the next number 13 is then stored
        // by Create.
        dialog.findViewById(R.id.btnAddAddress).performClick();
        assertEquals("", ((EditText) dialog.findViewById(R.id.edtAreaNumber)).getText().toString());
        type(dialog, R.id.edtAreaNumber, "13");
        dialog.findViewById(R.id.btnCreate).performClick();
        assertTrue(dialog.isFinishing());
        returnTo(list, dialog);

        Street farm = street(territory.getId(), "North Farm");
        assertTrue(farm.isRuralArea());
        // Names come back in street order, so 12 must stay before 13.
        assertEquals(Arrays.asList("12", "13"), TerritoryRulesTest.names(farm));
        assertTrue(farm.getAddresses().get(1).isRuralAddress());

        // a long press on the map opens the same dialog at that point, without "+" and GPS tagging
        list.onShouldCreateVisit(new LatLng(52.5, 13.25));
        // The intent is only peeked, so it stays queued; the earlier returnTo already took the
        // menu dialog's start, which makes this one the next that returnTo will take.
        Intent intent = shadowOf(list).peekNextStartedActivityForResult().intent;
        CreateAreaDialog atPoint = Robolectric.buildActivity(CreateAreaDialog.class, intent).setup().get();
        assertEquals(View.GONE, atPoint.findViewById(R.id.btnAddAddress).getVisibility());
        assertEquals(View.GONE, atPoint.findViewById(R.id.checkTag).getVisibility());
        type(atPoint, R.id.edtAreaName, "North Farm");
        type(atPoint, R.id.edtAreaNumber, "14");
        atPoint.findViewById(R.id.btnCreate).performClick();
        returnTo(list, atPoint);
        // The point's address is the third on the street, after 12 and 13, and its first visit
        // carries the long-pressed position.
        Visit tagged = street(territory.getId(), "North Farm").getAddresses().get(2).getVisits().get(0);
        assertEquals(52.5, tagged.getPosition().latitude, 1e-9);
        assertEquals(13.25, tagged.getPosition().longitude, 1e-9);
    }

    /**
     * A rural street with addresses A, B, C in that order is stored, and then the reorder screen
     * is opened from the street header's command list.
     */
    @Test
    public void streetMenuReordersARuralArea() {
        Territory territory = store("10");
        Street farm = new Street();
        farm.setToArea();
        farm.setStreetName("Farm");
        for (String n : new String[]{"A", "B", "C"}) {
            farm.addAddress(new Address(n, 2));
        }
        territory.addStreet(realm, farm, 2);
        TerritoryList list = openList(territory);

        tapStreetHeader(list, "Farm");
        // Command id 11 of the header's list starts RuralTerritoryReorder, as the next assertion
        // checks.
        chooseFromDialog(11);
        Intent intent = shadowOf(list).peekNextStartedActivityForResult().intent;
        assertEquals(RuralTerritoryReorder.class.getName(), intent.getComponent().getClassName());
        RuralTerritoryReorder reorder = Robolectric.buildActivity(RuralTerritoryReorder.class, intent).setup().get();
        ((DragSortListView) reorder.findViewById(R.id.listAddresses)).moveItem(0, 2); // drag A to the end
        reorder.findViewById(R.id.btnOK).performClick();
        returnTo(list, reorder);

        assertEquals(Arrays.asList("B", "C", "A"), TerritoryRulesTest.names(street(territory.getId(), "Farm")));
    }

    /**
     * Four visits in all: store's Elm Road and this Oak Road, both generated with the same
     * arguments, add two visits each.
     */
    @Test
    public void statisticsFromTheMoreMenu() {
        Territory territory = store("11");
        territory.getStreets().add(AddressGenerator.generateStreet(2, "Oak Road", 1, 2, 0));
        // Visits are taken in the order TerritoryRulesTest.visits lists them, so the indexes below
        // set one status per visit.
        List<Visit> v = TerritoryRulesTest.visits(territory);
        v.get(0).setTypeNoHistory(Visit.VISIT_TYPE_NOT_INTERESTED);
        v.get(1).setHouseHolder(person("Anna").getId());
        v.get(1).setVisitInterested(true);
        v.get(2).setTypeNoHistory(Visit.VISIT_TYPE_EMPTY_HOUSE);
        v.get(3).setTypeNoHistory(Visit.VISIT_TYPE_NOT_AT_HOME);
        TerritoryList list = openList(territory);

        Activity stats = fromMoreMenu(list, 13, TerritoryOverviewDialog.class);
        assertEquals("4", text(stats, R.id.statTotalNum));
        // Worked: the not-interested visit and the interested one are the two met at home; one of
        // them is interested, 1 of 2 = 50%.
        assertEquals("1 (50%)", text(stats, R.id.statNumInterested)); // of the 2 met at home
        // Worked: one visit out of the total of 4 is not at home, and 1 of 4 = 25%.
        assertEquals("1 (25%)", text(stats, R.id.statNumNotAtHome));  // the empty house is left out
        stats.findViewById(R.id.btnOK).performClick();
        assertTrue(stats.isFinishing());
    }

    /** The statistics' visit time bar, visits at 0:30 and 12:30: midnight is 12am, noon 12pm. */
    @Test
    public void statisticsVisitTimesAtMidnightAndNoon() {
        Territory territory = store("16");
        List<Visit> v = TerritoryRulesTest.visits(territory);
        Calendar day = Calendar.getInstance();
        for (int i = 0; i < 2; i++) {
            // Worked: i = 0 sets 0:30 and i = 1 sets 12:30, giving one visit on either side of
            // noon.
            day.set(2024, Calendar.MARCH, 4, 12 * i, 30);
            v.get(i).setTypeNoHistory(Visit.VISIT_TYPE_NOT_INTERESTED);
            v.get(i).setDate(day.getTime());
        }
        TerritoryList list = openList(territory);

        Activity stats = fromMoreMenu(list, 13, TerritoryOverviewDialog.class);
        final List<String> hours = new ArrayList<>();
        View bar = stats.findViewById(R.id.OverviewCtrl);
        // The Canvas subclass draws nothing and only records texts ending in am or pm, in the
        // order the bar draws them, so the hour labels can be read without any pixels.
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                if (text.endsWith("am") || text.endsWith("pm"))
                    hours.add(text);
            }
        });
        // The first label recorded must be the midnight hour and the last the noon hour.
        assertEquals("12am", hours.get(0));
        assertEquals("12pm", hours.get(hours.size() - 1));
    }

    @Test
    public void sendAddressesSharesOnlyTheCheckedOnes() {
        Territory territory = store("12");
        TerritoryList list = openList(territory);
        // Menu id 20 opens the toolbar popup; popup item 10 then shows a dialog listing the send
        // formats.
        shadowOf(list).clickMenuItem(20);
        clickPopupItem(list, 10);
        ListView kinds = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        kinds.performItemClick(null, 0, 0); // as text
        // The send screen is started without a result, so it is taken with getNextStartedActivity
        // and not from the for-result queue that returnTo uses.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(AddressSendDialog.class.getName(), intent.getComponent().getClassName());
        AddressSendDialog send = Robolectric.buildActivity(AddressSendDialog.class, intent).setup().get();
        idle();

        // untick "2" and send
        ListView rows = send.findViewById(R.id.listStreets);
        clickRow(rows, "2");
        send.findViewById(R.id.btnSend).performClick();
        // The share goes through a chooser, whose wrapped intent is read from EXTRA_INTENT.
        Intent chooser = shadowOf(send).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("MA Export: 12", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // Worked: only address 1 of Elm Road stays ticked, giving the territory name, the street
        // and that address, one per line; trim drops surrounding whitespace.
        assertEquals("12\nElm Road\n1", share.getStringExtra(Intent.EXTRA_TEXT).trim());
        assertTrue(send.isFinishing());
    }

    @Test
    public void buildingTemplateNumbering() {
        Territory territory = store("13");
        // The dialog is opened directly with only the territory id, so it starts with empty street
        // and number fields.
        Intent intent = new Intent().putExtra("TerritoryID", territory.getId());
        BuildingDialog dialog = Robolectric.buildActivity(BuildingDialog.class, intent).setup().get();

        // the middle field shows the current floor (0), the one after it the floor above
        assertEquals(Arrays.asList("10\n11", "12\n13"), template(dialog, R.id.rdIncremental, "10", 1));
        assertEquals(Arrays.asList("0A\n0B\n0C", "1A\n1B\n1C"), template(dialog, R.id.rdLetters, "", 2));
        String left = dialog.getString(R.string.strLeft), right = dialog.getString(R.string.strRight);
        // A null start leaves the start field as it is; this numbering yields the left and right
        // strings on both floors, whatever the door count.
        assertEquals(Arrays.asList(left + "\n" + right, left + "\n" + right), template(dialog, R.id.rdLeftRight, null, 0));

        // with floors counted from 1 there is no floor 0: the template starts on floor 1
        PreferenceManager.getDefaultSharedPreferences(dialog).edit().putInt("defaultFloor", 1).commit();
        // A new dialog is built after the preference is written, and the old dialog is not used
        // for this case.
        BuildingDialog fromOne = Robolectric.buildActivity(BuildingDialog.class, intent).setup().get();
        // Worked: one door per floor with floors from 1 gives 101 in the first field and 201 in
        // the second.
        assertEquals(Arrays.asList("101", "201"), template(fromOne, R.id.rdPerFloor, null, 0));
    }

    @Test
    public void convertAnAddressIntoABuilding() {
        Territory territory = store("14");
        TerritoryList list = openList(territory);
        // The second Elm Road address, named 2, is the one turned into a building.
        Address house = street(territory.getId(), "Elm Road").getAddresses().get(1);
        longClickVisit(list, house.getVisits().get(0).getId());
        // Command id 32 of the visit's long-press list starts BuildingDialog with that address.
        chooseFromDialog(32);
        Intent intent = shadowOf(list).peekNextStartedActivityForResult().intent;
        BuildingDialog dialog = Robolectric.buildActivity(BuildingDialog.class, intent).setup().get();

        // street and number are those of the address and cannot be changed
        EditText number = dialog.findViewById(R.id.edtNumber);
        assertEquals("2", number.getText().toString());
        assertFalse(number.isEnabled());
        assertFalse(dialog.findViewById(R.id.edtStreet).isEnabled());
        // Worked: the floor field holds the two names with an empty line between them and a
        // trailing space; the stored flats come out as exactly those two names on floor 0, with no
        // empty entry.
        type(dialog, R.id.edtFloor2, "Smith\n\nJones ");
        dialog.findViewById(R.id.btnCreate).performClick();
        returnTo(list, dialog);

        Street elm = street(territory.getId(), "Elm Road");
        // The street keeps its two addresses in order, so the converted address stays in place and
        // no new one is added.
        assertEquals(Arrays.asList("1", "2"), TerritoryRulesTest.names(elm));
        Address building = elm.getAddresses().get(1);
        assertTrue(building.isBuilding());
        assertEquals(Arrays.asList("0:Smith", "0:Jones"), floorsAndNames(building));
    }

    @Test
    public void arrangeBuildingMovesAFlatToAnotherFloor() {
        Territory territory = store("15");
        Street tower = new Street();
        tower.setStreetName("Tower Road");
        Address building = new Address("5", 1);
        List<Visit> flats = new ArrayList<>();
        for (String name : new String[]{"a", "b", "c"}) {
            Visit v = new Visit(building);
            v.setName(name);
            // Flats a and b are on floor 0 and c is on floor 1, so the reorder list gets one
            // header for each floor.
            v.setFloor(name.equals("c") ? 1 : 0);
            flats.add(v);
        }
        building.setVisits(flats);
        tower.addAddress(building);
        territory.addStreet(realm, tower, 1);
        TerritoryList list = openList(territory);

        longClickVisit(list, flats.get(0).getId());
        // Command id 34 of the flat's long-press list starts RuralTerritoryReorder for the
        // building.
        chooseFromDialog(34);
        Intent intent = shadowOf(list).peekNextStartedActivityForResult().intent;
        assertEquals(RuralTerritoryReorder.class.getName(), intent.getComponent().getClassName());
        RuralTerritoryReorder reorder = Robolectric.buildActivity(RuralTerritoryReorder.class, intent).setup().get();
        // the list is [floor 0, a, b, floor 1, c]: drag b below the floor 1 header
        ((DragSortListView) reorder.findViewById(R.id.listAddresses)).moveItem(2, 3);
        reorder.findViewById(R.id.btnOK).performClick();
        returnTo(list, reorder);

        // Floors are read back in visit order: a stays on 0, and b now comes before c on floor 1.
        assertEquals(Arrays.asList("0:a", "1:b", "1:c"), floorsAndNames(street(territory.getId(), "Tower Road").getAddresses().get(0)));
    }

    @Test
    public void sendStartsWithTheStreetSideShown() {
        // The territory is built by hand rather than through store() so that Elm Road gets four
        // addresses, 1 to 4, instead of two.
        Territory territory = new Territory();
        territory.setName("16");
        territory.getStreets().add(AddressGenerator.generateStreet(2, "Elm Road", 1, 4, 0));
        MinistryManager.getInstance(realm).addTerritory(realm, territory);
        TerritoryList list = openList(territory);
        tapStreetHeader(list, "Elm Road");
        chooseFromDialog(40); // show odd numbers only
        shadowOf(list).clickMenuItem(20);
        clickPopupItem(list, 10);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AddressSendDialog send = Robolectric.buildActivity(AddressSendDialog.class, shadowOf(list).getNextStartedActivity()).setup().get();

        // Worked: with only the odd side shown, addresses 1 and 3 start ticked, and addresses are
        // separated by an empty line.
        assertEquals("16\nElm Road\n1\n\n3", sentText(send));
        send.findViewById(R.id.btnSelectAll).performClick();
        // Select all ticks every address, 1 to 4, and each sentText call starts a new share.
        assertEquals("16\nElm Road\n1\n\n2\n\n3\n\n4", sentText(send));
        send.findViewById(R.id.btnSelectNone).performClick();
        clickRow(send.findViewById(R.id.listStreets), "4");
        // After Select none, only the clicked row 4 is sent.
        assertEquals("16\nElm Road\n4", sentText(send));
    }

    /** An address whose only visit was deleted elsewhere (a synced deletion) is left out of the send list. */
    @Test
    public void sendSkipsAnAddressWithoutVisits() {
        Territory territory = store("18");
        Address first = street(territory.getId(), "Elm Road").getAddresses().get(0);
        // The removal goes through removeVisitNoSync, so address 1 has no visits before the list
        // opens.
        first.removeVisitNoSync(first.getVisits().get(0));
        TerritoryList list = openList(territory);
        shadowOf(list).clickMenuItem(20);
        clickPopupItem(list, 10);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AddressSendDialog send = Robolectric.buildActivity(AddressSendDialog.class, shadowOf(list).getNextStartedActivity()).setup().get();

        // Only address 2 is left in the sent text, with no row for the address that has no visits.
        assertEquals("18\nElm Road\n2", sentText(send));
    }

    @Test
    public void mapCardOfAnEditedTerritory() {
        Territory territory = store("17");
        List<LatLngEx> border = new ArrayList<>();
        // Four points, where the last repeats the first and closes the ring; the third point is
        // the one with longitude 13.1.
        for (double[] p : new double[][]{{52.0, 13.0}, {52.0, 13.1}, {52.1, 13.1}, {52.0, 13.0}}) {
            border.add(new LatLngEx(p[0], p[1]));
        }
        territory.setTerritoryBorder(border);
        // The editor gets IsEditing and the territory's id under the key Territory, so it loads
        // the stored border.
        Intent edit = new Intent().putExtra("IsEditing", true).putExtra("Territory", territory.getId());
        TerritoryAdder adder = Robolectric.buildActivity(TerritoryAdder.class, edit).setup().get();
        idle();

        // the card menu's "create map card" sends the border and the card's file name
        adder.findViewById(R.id.territoryCardPlaceholder).performClick();
        // Command id 10 of the card menu starts MapCreatorActivity for a result, as the next
        // assertion checks.
        chooseFromDialog(10);
        Intent intent = shadowOf(adder).getNextStartedActivityForResult().intent;
        assertEquals(MapCreatorActivity.class.getName(), intent.getComponent().getClassName());
        // The extra keys are spelled as the screens use them, so they must stay exactly as written
        // here.
        ArrayList<LatLng> sent = intent.getParcelableArrayListExtra("TerriotryPoints");
        assertEquals(4, sent.size());
        assertEquals(13.1, sent.get(2).longitude, 1e-9);
        // The id is masked to its low 32 bits as an unsigned value; ids from 0 up to 4294967295
        // print unchanged, while an id of -1 would give 4294967295.
        assertEquals(String.valueOf(territory.getId() & 0xFFFFFFFFL), intent.getStringExtra("TerriotryId"));

        // leaving the map screen without saving reports a cancel, and the border stays
        MapCreatorActivity creator = Robolectric.buildActivity(MapCreatorActivity.class, intent).setup().get();
        // android.R.id.home is the toolbar's up button, which here leaves without saving.
        shadowOf(creator).clickMenuItem(android.R.id.home);
        assertTrue(creator.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(creator).getResultCode());
        // The cancel comes back with null data, and the border must still have its four points
        // afterwards.
        shadowOf(adder).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(4, MinistryManager.getInstance(realm).getTerritory(territory.getId()).getTerritoryBorder().size());

        // a saved map (the snapshot needs a drawn map) hands back its corners and card file
        ArrayList<LatLng> corners = new ArrayList<>(Arrays.asList(new LatLng(1, 2), new LatLng(3, 4), new LatLng(1, 2)));
        Intent saved = new Intent().putParcelableArrayListExtra("TerriotryPoints", corners).putExtra("TerriotryCard", "/cards/17.jpg");
        shadowOf(adder).receiveResult(intent, Activity.RESULT_OK, saved);
        // Menu item 12 is chosen after the OK result, and the stored territory is then read back
        // by id to show what was persisted.
        shadowOf(adder).clickMenuItem(12);
        idle();
        Territory stored = MinistryManager.getInstance(realm).getTerritory(territory.getId());
        assertEquals("/cards/17.jpg", stored.getTerritoryCard());
        assertEquals(3, stored.getTerritoryBorder().size());
        assertEquals(4.0, stored.getTerritoryBorder().get(1).longitude, 1e-9);

        // the midpoints between corners lie on the great circle
        LatLng middle = MapCreatorActivity.midPoint(new LatLng(0, 0), new LatLng(0, 90));
        assertEquals(0.0, middle.latitude, 1e-9);
        assertEquals(45.0, middle.longitude, 1e-9);
    }

    @Test
    public void cityTypedAgainWithASpaceIsNotAddedTwice() {
        TerritoryAdder adder = Robolectric.buildActivity(TerritoryAdder.class, new Intent().putExtra("IsEditing", false)).setup().get();
        for (String city : new String[]{"Springfield", "Springfield "}) {
            // The tap goes through VisitDialogsTest's helper, which opens the city list as its
            // latest dialog.
            VisitDialogsTest.tap(adder.findViewById(R.id.btnCity));
            TerritoryRulesTest.listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, 0, 0); // "new city"
            Dialog input = ShadowDialog.getLatestDialog();
            ((EditText) input.findViewById(R.id.inputText)).setText(city);
            input.findViewById(R.id.btnOK).performClick();
            idle();
        }
        // getCities is copied into a list so it can be compared with a plain list: one entry, with
        // no trailing space.
        assertEquals(Arrays.asList("Springfield"), new ArrayList<>(MinistryManager.getInstance(realm).getCities()));
    }

    @Test
    public void backWithAnUnsavedEntryAsksToSave() {
        Territory territory = store("18");
        TerritoryList list = openList(territory);

        // phone dialog: "Yes" keeps the number
        PhoneTerritoryDlg phone = (PhoneTerritoryDlg) fromFab(list, R.id.menu_phone, PhoneTerritoryDlg.class);
        type(phone, R.id.edtStreet, "Phone list");
        type(phone, R.id.edtPhone, "5550303");
        // The key press prompts because a number was typed and not yet saved.
        pressBack(phone);
        // The prompt keeps the dialog open until an answer is given.
        assertFalse(phone.isFinishing());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(phone.isFinishing());
        returnTo(list, phone);
        // The number typed before Back was stored under the new street.
        assertEquals("5550303", digits(street(territory.getId(), "Phone list").getAddresses().get(0).getVisits().get(0).getPhoneNumber()));

        // area dialog: "No" drops the number
        CreateAreaDialog area = (CreateAreaDialog) fromFab(list, R.id.menu_rural, CreateAreaDialog.class);
        type(area, R.id.edtAreaName, "South Farm");
        type(area, R.id.edtAreaNumber, "3");
        pressBack(area);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(area.isFinishing());
        returnTo(list, area);
        // Worked: the streets are Elm Road from store(), plus Phone list from the first half, and
        // no South Farm.
        assertEquals(Arrays.asList("Elm Road", "Phone list"), streetNames(territory.getId()));
    }

    /** With the comment prompt on, a status picked from a visit's tap menu keeps the comment the user wrote. */
    @Test
    public void statusFromTheTapMenuKeepsTheUsersComment() {
        Territory territory = store("19");
        Visit first = street(territory.getId(), "Elm Road").getAddresses().get(0).getVisits().get(0);
        first.setVisitComment("Dog in the yard");
        TerritoryList list = openList(territory);
        // The preference is written after the list opened, so it is read when the command is
        // chosen, not at setup.
        PreferenceManager.getDefaultSharedPreferences(list).edit().putBoolean("checkCommentWhenNI", true).commit();

        clickVisit(list, first.getId());
        chooseFromDialog(1); // busy
        Dialog comment = ShadowDialog.getLatestDialog();
        // The comment prompt opens filled with the comment the visit already had.
        assertEquals("Dog in the yard", ((EditText) comment.findViewById(R.id.inputText)).getText().toString());
        comment.findViewById(R.id.btnOK).performClick();
        idle();
        // OK keeps the text unchanged, so the visit's comment is still the user's own.
        assertEquals("Dog in the yard", first.getComment());
    }

    /** Undo after "not interested" from a visit's tap menu brings back the interest the visit had. */
    @Test
    public void undoNotInterestedFromTheTapMenuRestoresInterest() {
        Territory territory = store("21");
        Visit first = street(territory.getId(), "Elm Road").getAddresses().get(0).getVisits().get(0);
        TerritoryList list = openList(territory);

        clickVisit(list, first.getId());
        chooseFromDialog(0); // not interested
        assertFalse(first.isInterested());
        // The undo button is the material library's snackbar action view, found in the list's
        // views.
        list.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertTrue(first.isInterested());
    }

    /**
     * Visit rows on a device whose locale has no country: the number is shown as stored, and a
     * row drawn again for another visit shows that visit's count, not the earlier one.
     */
    @Test
    public void visitRowsShowTheirOwnNumberAndCount() {
        Locale before = Locale.getDefault();
        // Locale.ENGLISH has a language but no country, which is the case this test needs; the
        // default is put back in finally.
        Locale.setDefault(Locale.ENGLISH);
        try {
            Territory territory = store("20");
            List<Visit> v = TerritoryRulesTest.visits(territory);
            v.get(0).setPhoneNumber("5550101");
            // The first person gets two notes, so the row's count shows 2.
            v.get(0).setHouseHolder(person("Anna", 2).getId());
            v.get(0).setTypeNoHistory(Visit.VISIT_TYPE_INTERESTED);
            v.get(1).setHouseHolder(person("Bert", 1).getId());
            v.get(1).setTypeNoHistory(Visit.VISIT_TYPE_REFERRED);
            TerritoryList list = openList(territory);

            // A null row view makes the adapter build a fresh row.
            View row = visitRow(list, v.get(0).getId(), null);
            assertEquals("Tel. 5550101", ((TextView) row.findViewById(R.id.phoneNumber)).getText().toString());
            assertEquals("2", ((TextView) row.findViewById(R.id.visitTimes)).getText().toString());
            assertEquals(View.VISIBLE, row.findViewById(R.id.visitTimes).getVisibility());
            // Passing the earlier row makes the adapter draw into it, as a scrolling list does.
            // With only one note, the count view is hidden instead of keeping the earlier 2.
            row = visitRow(list, v.get(1).getId(), row);
            assertEquals(View.GONE, row.findViewById(R.id.visitTimes).getVisibility());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void buildingTemplateWithAnInvalidStartKeepsTheFloors() {
        Territory territory = store("19");
        TerritoryList list = openList(territory);
        BuildingDialog dialog = (BuildingDialog) fromFab(list, R.id.menu_building, BuildingDialog.class);
        type(dialog, R.id.edtStreet, "Tower Road");
        type(dialog, R.id.edtNumber, "5");
        // floors 0 and 1 from the template, then a start number too large to be a number: the
        // second template is refused and both floors stay
        assertEquals(Arrays.asList("001\n002", "101\n102"), template(dialog, R.id.rdPerFloor, null, 1));
        // Worked: 99999999999 has 11 digits and is larger than Integer.MAX_VALUE, 2147483647, so
        // the fields still show the first template's numbers.
        assertEquals(Arrays.asList("001\n002", "101\n102"), template(dialog, R.id.rdIncremental, "99999999999", 1));
        dialog.findViewById(R.id.btnCreate).performClick();
        idle();
        returnTo(list, dialog);

        // Create stores the four flats from the first template only.
        assertEquals(Arrays.asList("0:001", "0:002", "1:101", "1:102"), floorsAndNames(street(territory.getId(), "Tower Road").getAddresses().get(0)));
    }

    @Test
    public void ruralAreaTaggedWhileGpsIsOffIsSavedOnce() {
        Territory territory = store("20");
        // Location permission is granted first, so the dialog reaches the GPS check instead of
        // asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Disabling the GPS provider is what makes the first Create ask for GPS instead of saving.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TerritoryList list = openList(territory);
        CreateAreaDialog dialog = (CreateAreaDialog) fromFab(list, R.id.menu_rural, CreateAreaDialog.class);
        type(dialog, R.id.edtAreaName, "West Farm");
        type(dialog, R.id.edtAreaNumber, "4");
        ((CheckBox) dialog.findViewById(R.id.checkTag)).setChecked(true);

        // GPS is off: the app asks to turn it on and the dialog stays; Create again closes it
        dialog.findViewById(R.id.btnCreate).performClick();
        idle();
        assertFalse(dialog.isFinishing());
        dialog.findViewById(R.id.btnCreate).performClick();
        idle();
        // Worked: two Create clicks still leave one address 4 on the street, not two.
        assertEquals(Arrays.asList("4"), TerritoryRulesTest.names(street(territory.getId(), "West Farm")));
        assertTrue(dialog.isFinishing());
    }

    // --- helpers ---

    private Territory store(String name) {
        // Elm Road gets two addresses, named 1 and 2 as the send tests show. The territory is
        // returned through getTerritory by its id, not as the object that was passed to
        // addTerritory.
        Territory territory = new Territory();
        territory.setName(name);
        territory.getStreets().add(AddressGenerator.generateStreet(2, "Elm Road", 1, 2, 0));
        MinistryManager.getInstance(realm).addTerritory(realm, territory);
        return MinistryManager.getInstance(realm).getTerritory(territory.getId());
    }

    private static TerritoryList openList(Territory territory) {
        // TerritoryID is the only extra the list is given.
        Intent intent = new Intent().putExtra("TerritoryID", territory.getId());
        TerritoryList list = Robolectric.buildActivity(TerritoryList.class, intent).setup().get();
        idle();
        return list;
    }

    /** Opens the add menu on the floating button, picks an item and starts the screen it asks for. */
    private static Activity fromFab(TerritoryList list, int item, Class<? extends Activity> expected) {
        // The add menu has to be opened before its item can be clicked.
        list.findViewById(R.id.fabMenu).performClick();
        idle();
        list.findViewById(item).performClick();
        idle();
        // The start is only peeked, so it stays queued for returnTo. A screen started this way
        // therefore needs a returnTo before the next one, or returnTo would take the older start.
        Intent intent = shadowOf(list).peekNextStartedActivityForResult().intent;
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return screen;
    }

    /** Hands the finished screen's result back to the list, as the system does. */
    private static void returnTo(TerritoryList list, Activity screen) {
        // getNextStartedActivityForResult takes the oldest start still queued, which is the one
        // the given screen was built from only when earlier starts were already consumed.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        // The screen's own result code and intent, as set when it finished, are passed to the list
        // under the original request.
        shadowOf(list).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    private Street street(long territoryId, String name) {
        // The territory is read fresh through MinistryManager, so the streets reflect what the
        // screens stored.
        for (Street s : MinistryManager.getInstance(realm).getTerritory(territoryId).getStreets()) {
            // The first street whose name is equal wins; a duplicate name later in the list is
            // never returned.
            if (name.equals(s.getName())) {
                return s;
            }
        }
        throw new AssertionError("no street " + name);
    }

    private static List<String> floorsAndNames(Address address) {
        List<String> out = new ArrayList<>();
        for (Visit v : address.getVisits()) {
            // Worked: a visit named c on floor 1 gives "1:c".
            out.add(v.getFloor() + ":" + v.getName());
        }
        return out;
    }

    private Person person(String name) {
        Person p = new Person();
        p.setName(name);
        // Marked interested, so a visit with this person counts toward the interested figure in
        // the statistics.
        p.setInterested(true);
        MinistryManager.getInstance(realm).addPerson(realm, p);
        return p;
    }

    /** A person with that many notes of earlier visits. */
    private Person person(String name, int notes) {
        Person p = new Person();
        p.setName(name);
        for (int i = 0; i < notes; i++) {
            VisitInfo info = new VisitInfo();
            // Every note gets the current time; only the number of notes matters to the row's
            // count.
            info.setVisitDate(new Date());
            info.setInfo("Talk " + i);
            p.getInfo().add(info);
        }
        MinistryManager.getInstance(realm).addPerson(realm, p);
        return p;
    }

    private static String digits(String s) {
        // Worked: "555-0101" gives "5550101", and null gives "", so a number that is not set
        // compares as empty.
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        // Reads the text as currently shown, for example a statistics figure such as "1 (50%)".
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The "more" button in the toolbar opens a popup; picks its item and starts the screen it asks for. */
    private static Activity fromMoreMenu(TerritoryList list, int item, Class<? extends Activity> expected) {
        // Menu id 20 is the toolbar button that opens the popup.
        shadowOf(list).clickMenuItem(20);
        clickPopupItem(list, item);
        // Unlike fromFab, the screen is started without a result, so it is taken with
        // getNextStartedActivity.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return screen;
    }

    /** The popup (an androidx PopupMenu) hands its items to onOptionsItemSelected, as a click here does. */
    private static void clickPopupItem(TerritoryList list, int item) {
        // The popup itself is not shown; its item id is clicked on the activity's menu.
        shadowOf(list).clickMenuItem(item);
        idle();
    }

    /** Taps the button on a street's header in the territory list. */
    private static void tapStreetHeader(TerritoryList list, String street) {
        ListView rows = list.findViewById(R.id.lstStreets);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // A null row view makes the adapter build each row fresh, so no row carries another's
            // state.
            View row = rows.getAdapter().getView(i, null, rows);
            TextView header = row.findViewById(R.id.textHeader);
            View button = row.findViewById(R.id.headerButton);
            // The match uses contains, so part of a header's text is enough, and the first
            // matching header with a button wins.
            if (header != null && button != null && header.getText().toString().contains(street)) {
                button.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no header " + street);
    }

    /** Picks the command with this id from the list in the latest dialog. */
    private static void chooseFromDialog(long command) {
        // The command list is found inside the latest dialog's window views through
        // TerritoryRulesTest.listIn.
        ListView actions = TerritoryRulesTest.listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int p = 0; p < actions.getAdapter().getCount(); p++) {
            // Commands are matched by adapter item id, not by position, so the order of a list's
            // entries does not affect which command is chosen.
            if (actions.getAdapter().getItemId(p) == command) {
                // The click passes the row view and the id as the list's own click would.
                actions.performItemClick(actions.getAdapter().getView(p, null, actions), p, command);
                idle();
                return;
            }
        }
        throw new AssertionError("no command " + command);
    }

    private static void clickRow(ListView list, String shown) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.streetName);
            // contentEquals needs the whole name to match, so "2" does not pick a row named "12".
            if (name != null && shown.contentEquals(name.getText())) {
                // A row click toggles its tick in the send list, as the select tests show.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + shown);
    }

    /** Opens the building template, picks a numbering and door count (a spinner position), returns floors 0 and 1 as shown. */
    private static List<String> template(BuildingDialog dialog, int numbering, String start, int doors) {
        dialog.findViewById(R.id.btnTemplateFloor).performClick();
        Dialog template = ShadowDialog.getLatestDialog();
        template.findViewById(numbering).performClick();
        // A null start leaves the start field as it is, such as for letters or left and right.
        if (start != null) {
            ((EditText) template.findViewById(R.id.editStartNumber)).setText(start);
        }
        ((Spinner) template.findViewById(R.id.spinnerApartments)).setSelection(doors);
        template.findViewById(R.id.btnCreate).performClick();
        // The two floor fields are read from the building dialog after Create, not from the
        // template.
        return Arrays.asList(text(dialog, R.id.edtFloor2), text(dialog, R.id.edtFloor3));
    }

    /** Presses Send and returns the text of the share it starts. */
    private static String sentText(AddressSendDialog send) {
        send.findViewById(R.id.btnSend).performClick();
        // Each call starts a new chooser and reads the next started activity, so calls in a row
        // each see their own share.
        Intent chooser = shadowOf(send).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return share.getStringExtra(Intent.EXTRA_TEXT).trim();
    }

    /** Long-presses the row of this visit in the territory list. */
    private static void longClickVisit(TerritoryList list, long visitId) {
        ListView rows = list.findViewById(R.id.lstStreets);
        int i = visitPosition(rows, visitId);
        // The listener is called directly with the row the adapter builds, since the list has no
        // long-press method that takes a position.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(i, null, rows), i, rows.getAdapter().getItemId(i));
        idle();
    }

    /** Taps the row of this visit in the territory list. */
    private static void clickVisit(TerritoryList list, long visitId) {
        ListView rows = list.findViewById(R.id.lstStreets);
        int i = visitPosition(rows, visitId);
        // The list's click listener gets the same row, position and id that the long-press helper
        // uses.
        rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, rows.getAdapter().getItemId(i));
        idle();
    }

    /** The row of this visit as the list draws it, into the given row view when one is passed (as on scrolling). */
    private static View visitRow(TerritoryList list, long visitId, View reused) {
        ListView rows = list.findViewById(R.id.lstStreets);
        // The reused row is passed on to the adapter unchanged; null asks it for a new row.
        return rows.getAdapter().getView(visitPosition(rows, visitId), reused, rows);
    }

    /** The position of this visit's row in the territory list. */
    private static int visitPosition(ListView rows, long visitId) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Rows without a visit have no matching VisitIndex tag and are skipped; the id is
            // boxed as a Long, so equality holds only when the tag is a Long of that value.
            if (Long.valueOf(visitId).equals(rows.getAdapter().getView(i, null, rows).getTag(R.id.VisitIndex))) {
                return i;
            }
        }
        throw new AssertionError("no row for visit " + visitId);
    }

    private static void pressBack(Activity activity) {
        // Only the key-down event is sent; the screens react to it here without a matching key-up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private List<String> streetNames(long territoryId) {
        List<String> out = new ArrayList<>();
        // Names come back in stored street order, so the expected list must follow that order.
        for (Street s : MinistryManager.getInstance(realm).getTerritory(territoryId).getStreets()) {
            out.add(s.getName());
        }
        return out;
    }
}
