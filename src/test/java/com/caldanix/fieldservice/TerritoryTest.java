/*
 * Runs two user paths through the territory activities under Robolectric, each starting from a
 * device cleared by TestDevice.fresh. Robolectric does not start activities on its own, so each
 * step takes the intent the current activity recorded and builds the next activity from it by
 * hand. Where a result is expected, the step hands that activity's result back with receiveResult.
 * The tab's controller is paused and stopped while a child activity is on top and restarted after,
 * as a device would do.
 */
package com.caldanix.fieldservice;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.caldanix.fieldservice.activities.territory.TerritoryAdder;
import com.caldanix.fieldservice.activities.territory.TerritoryList;
import com.caldanix.fieldservice.activities.territory.TerritoryTab;
import com.caldanix.fieldservice.activities.territory.TerritoryTemplate;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.utils.AddressGenerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

import static com.caldanix.fieldservice.TestDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A user adds a territory in the Territory tab, opens it, adds a street with a house-number
 * range through the template, and the tab lists the territory with its addresses.
 */
@RunWith(RobolectricTestRunner.class)
public class TerritoryTest {

    @Before
    public void setUp() {
        TestDevice.fresh();
    }

    @Test
    public void addTerritoryWithStreetShowsInTab() {
        ActivityController<TerritoryTab> tabController = Robolectric.buildActivity(TerritoryTab.class, new Intent()).setup();
        TerritoryTab tab = tabController.get();
        idle();

        // "+" in the toolbar, then "a new territory", opens TerritoryAdder; the user names the territory and saves
        shadowOf(tab).clickMenuItem(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Takes the start the tab recorded after the dialog choice; the assert checks that it
        // targets TerritoryAdder.
        Intent addIntent = shadowOf(tab).getNextStartedActivityForResult().intent;
        assertEquals(TerritoryAdder.class.getName(), addIntent.getComponent().getClassName());
        // The tab goes to the background while the adder is on top, as on a device.
        tabController.pause().stop();
        TerritoryAdder adder = Robolectric.buildActivity(TerritoryAdder.class, addIntent).setup().get();
        ((EditText) adder.findViewById(R.id.edtTerritoryName)).setText("12");
        // Menu item 12 saves the named territory here, after which the adder must be finishing.
        shadowOf(adder).clickMenuItem(12);
        idle();
        assertTrue(adder.isFinishing());
        // The adder's result is handed back by hand; on resume the tab starts TerritoryList, whose
        // intent is taken next.
        shadowOf(tab).receiveResult(addIntent, shadowOf(adder).getResultCode(), shadowOf(adder).getResultIntent());
        tabController.restart().resume();
        idle();

        // the tab opens the new territory in TerritoryList; its add menu offers the house template
        Intent listIntent = shadowOf(tab).getNextStartedActivityForResult().intent;
        assertEquals(TerritoryList.class.getName(), listIntent.getComponent().getClassName());
        tabController.pause().stop();
        TerritoryList list = Robolectric.buildActivity(TerritoryList.class, listIntent).setup().get();
        idle();
        // The fab opens the add menu, and menu_houses then starts the template for a result.
        list.findViewById(R.id.fabMenu).performClick();
        idle();
        list.findViewById(R.id.menu_houses).performClick();
        Intent templateIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(TerritoryTemplate.class.getName(), templateIntent.getComponent().getClassName());

        // Main Street 1 to 3, "all" numbers
        TerritoryTemplate template = Robolectric.buildActivity(TerritoryTemplate.class, templateIntent).setup().get();
        ((EditText) template.findViewById(R.id.edtStreet)).setText("Main Street");
        ((EditText) template.findViewById(R.id.edtNumberFrom)).setText("1");
        ((EditText) template.findViewById(R.id.edtNumberTo)).setText("3");
        template.findViewById(R.id.btnCreate).performClick();
        idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Create asks which numbers to use; item 1 must be the "all" choice, which gives 1, 2 and
        // 3 rather than odd or even only.
        assertEquals(template.getString(R.string.strAll), choices.getAdapter().getItem(1));
        choices.performItemClick(null, 1, 1);
        idle();
        assertTrue(template.isFinishing());
        // The template's result returns to the list, which stores the street before the database
        // is read below.
        shadowOf(list).receiveResult(templateIntent, shadowOf(template).getResultCode(), shadowOf(template).getResultIntent());
        idle();

        Realm realm = Realm.getDefaultInstance();
        // Index 0 is the only territory, since the device was cleared in setUp.
        Territory territory = MinistryManager.getInstance(realm).getTerritories(realm).get(0);
        assertEquals("12", territory.getName());
        assertEquals(1, territory.getStreets().size());
        List<String> numbers = new ArrayList<>();
        for (Address a : territory.getStreets().get(0).getAddresses()) {
            numbers.add(a.getName());
        }
        assertEquals(Arrays.asList("1", "2", "3"), numbers);
        realm.close();

        // back to the tab: its row shows the name, the street and 3 addresses, 3 left
        list.onBackPressed();
        idle();
        assertTrue(list.isFinishing());
        shadowOf(tab).receiveResult(listIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        tabController.restart().resume();
        idle();
        ListView rows = tab.findViewById(R.id.TerritoryListView);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            TextView name = row.findViewById(R.id.lblTerritoryName);
            // Only the row labelled "12" is read; header rows have no name label.
            if (name != null && "12".contentEquals(name.getText())) {
                for (int id : new int[]{R.id.lblTerritoryStreets, R.id.txtNumAddresses, R.id.txtAddressesLeft, R.id.txtNumPersons, R.id.txtPercentDone}) {
                    shown.add(((TextView) row.findViewById(id)).getText().toString());
                }
            }
        }
        // Expected fields: street name, 3 addresses, 3 left, 0 persons and 0 percent, since
        // nothing has been worked yet.
        assertEquals(Arrays.asList("Main Street", "3", "3", "0", "0%"), shown);
    }

    /** A tap on the territory in the tab opens TerritoryList; list -> map -> list (menu item 11 twice) lists the street again. */
    @Test
    public void listMapListShowsTheStreetAgain() {
        Territory territory = new Territory();
        territory.setName("North");
        territory.getStreets().add(AddressGenerator.generateStreet(2, "Elm Road", 1, 2, 0));
        Realm realm = Realm.getDefaultInstance();
        MinistryManager.getInstance(realm).addTerritory(realm, territory);
        TerritoryTab tab = Robolectric.buildActivity(TerritoryTab.class, new Intent()).setup().get();
        idle();
        ListView rows = tab.findViewById(R.id.TerritoryListView);
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, rows.getAdapter().getItemId(1));   // row 0 is a header
        // A plain tap starts TerritoryList without a result, so getNextStartedActivity is used
        // here.
        TerritoryList list = Robolectric.buildActivity(TerritoryList.class, shadowOf(tab).getNextStartedActivity()).setup().get();
        idle();
        shadowOf(list).clickMenuItem(11);
        idle();
        shadowOf(list).clickMenuItem(11);
        idle();
        // The collected screen text is passed as the assert message too, so a failure shows what
        // was on screen.
        String shown = ReturnVisitsTest.texts(list.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Elm Road"));
    }
}
