/*
 * Checks, under Robolectric and against a freshly cleared database, the rules behind the territory
 * screens. It covers how AddressGenerator builds house-number lists, how a street sorts its
 * addresses, how the template activity parses a number range, and how statistics and list filters
 * judge visits. It also covers how hiding and the return wizard change stored data. Tests that
 * touch the database share the realm field opened in setUp, so each starts with no stored
 * territories or persons. UI tests drive real activities and call idle so posted work runs before
 * the asserts, and the helpers at the end find rows, buttons and dialog lists by walking view
 * trees.
 */
package com.caldanix.fieldservice;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.caldanix.fieldservice.activities.territory.TerritoryList;
import com.caldanix.fieldservice.activities.territory.TerritoryTab;
import com.caldanix.fieldservice.activities.territory.TerritoryTemplate;
import com.caldanix.fieldservice.activities.territory.returnterritory.ReturnTerritoryWizard;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.TerritoryStatistics;
import com.caldanix.fieldservice.internal.ministry.Visit;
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
import java.util.Calendar;
import java.util.List;

import io.realm.Realm;

import static com.caldanix.fieldservice.TestDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the territory screens (number ranges, statistics, filters, hiding, the return wizard). */
@RunWith(RobolectricTestRunner.class)
public class TerritoryRulesTest {

    /**
     * Opened per test after the database is cleared; store, person and filter all write or read
     * through this one instance.
     */
    private Realm realm;

    @Before
    public void setUp() {
        // Must run before getDefaultInstance: it registers free space for both storage roots,
        // clears all Realm data and empties FileProvider's cached roots, so no earlier test's data
        // leaks in.
        TestDevice.fresh();
        realm = Realm.getDefaultInstance();
    }

    @Test
    public void houseNumberRanges() {
        // The expected list holds odd numbers only, and the range 2 to 9 starts at 3 because 2 is
        // left out.
        assertEquals(Arrays.asList("3", "5", "7", "9"), names(AddressGenerator.generateStreet(0, "A", 2, 9, 0)));
        // A descending range, 8 down to 1, is still expected back in ascending order, with even
        // numbers only.
        assertEquals(Arrays.asList("2", "4", "6", "8"), names(AddressGenerator.generateStreet(1, "A", 8, 1, 0)));
        // With a last argument of 3 the expectation is every third number from 2: 2, 5, 8, and 11
        // would pass the end at 10.
        assertEquals(Arrays.asList("2", "5", "8"), names(AddressGenerator.generateStreet(4, "A", 10, 2, 3)));
        // Equal ends, 4 to 4, under the odd-only kind give no address at all, since 4 is even.
        assertEquals(Arrays.asList(), names(AddressGenerator.generateStreet(0, "A", 4, 4, 0)));
        // German "house/floor": odd houses 1..3, floors 0..1
        assertEquals(Arrays.asList("1/0", "1/1", "3/0", "3/1"), names(AddressGenerator.generateStreetGerman(0, "A", 3, 1, 1, 0, 0)));
    }

    @Test
    public void houseNumberLetters() {
        // Letter bounds given high to low, 'c' then 'a', still give ascending upper-case suffixes
        // on the single number 5.
        assertEquals(Arrays.asList("5A", "5B", "5C"), names(AddressGenerator.generateStreet(2, "A", 5, 5, 'c', 'a', 0, false, false)));
        // With the last flag true only the two end letters appear, A and C, not B.
        assertEquals(Arrays.asList("5A", "5C"), names(AddressGenerator.generateStreet(2, "A", 5, 5, 'a', 'c', 0, false, true)));
        // With the first flag true the letter goes before the number, and letters vary fastest
        // within each number: A1, B1, then A3, B3.
        assertEquals(Arrays.asList("A1", "B1", "A3", "B3"), names(AddressGenerator.generateStreet(0, "A", 1, 4, 'a', 'b', 0, true, false)));
        // This overload builds letters only, with no number, here A to C.
        assertEquals(Arrays.asList("A", "B", "C"), names(AddressGenerator.generateStreet(3, "A", 'a', 'c', false)));
        // End letters only again: 'd' to 'a' gives A and D, ordered from A.
        assertEquals(Arrays.asList("A", "D"), names(AddressGenerator.generateStreet(3, "A", 'd', 'a', true)));
    }

    @Test
    public void addressWithoutNumberSortsAfterNumbers() {
        Street street = new Street();
        for (String name : new String[]{"2B", "", "1", "3"}) {
            street.addAddress(new Address(name, 0));
        }
        street.sort(false);
        // The empty name is expected last, although plain string order would put it first; "2B"
        // sits between 1 and 3 by its number.
        assertEquals(Arrays.asList("1", "2B", "3", ""), names(street));
    }

    @Test
    public void templateParsesHouseNumbers() {
        // store saves T1 with one generated street, so the street the template adds is expected at
        // index 1.
        Territory territory = store("T1", null);
        // The template reads the territory id and a street-name list from its extras; an empty
        // list is passed here.
        Intent intent = new Intent().putExtra("TerritoryID", territory.getId()).putStringArrayListExtra("Streets", new ArrayList<String>());
        TerritoryTemplate template = Robolectric.buildActivity(TerritoryTemplate.class, intent).setup().get();
        EditText street = template.findViewById(R.id.edtStreet), from = template.findViewById(R.id.edtNumberFrom), to = template.findViewById(R.id.edtNumberTo);
        street.setText("Hill Road"); // after the stored "Elm Road"

        // "12a" to "d": the letter borrows the number, no question asked
        from.setText("12a");
        to.setText("d");
        template.findViewById(R.id.btnAddStreet).performClick();
        idle();
        // Lower-case "12a" to "d" expands to upper-case suffixes A to D on 12, which makes four
        // addresses.
        assertEquals(Arrays.asList("12A", "12B", "12C", "12D"), names(territory.getStreets().get(1)));
        // A successful add clears the from field, ready for the next range.
        assertEquals("", from.getText().toString());

        // a plain number to a letter, and an unknown form, are refused with a message
        from.setText("12");
        to.setText("b");
        template.findViewById(R.id.btnAddStreet).performClick();
        // The latest dialog's message text must equal the string resource; message reads the
        // platform message view.
        assertEquals(template.getString(R.string.errSameFormat), message(ShadowDialog.getLatestDialog()));
        from.setText("1x1");
        to.setText("4");
        template.findViewById(R.id.btnAddStreet).performClick();
        assertEquals(template.getString(R.string.errInvalidFormat), message(ShadowDialog.getLatestDialog()));
        // Still four addresses, so neither refused range added anything to the street.
        assertEquals(4, territory.getStreets().get(1).getAddresses().size());

        // Create with empty fields returns to the list
        from.setText("");
        to.setText("");
        // With both number fields empty, Create adds nothing and finishes with RESULT_OK.
        template.findViewById(R.id.btnCreate).performClick();
        assertTrue(template.isFinishing());
        assertEquals(TerritoryTemplate.RESULT_OK, shadowOf(template).getResultCode());
    }

    @Test
    public void statisticsCountWorkedAndInterested() {
        Territory territory = new Territory();
        // Numbers 1 to 4 give four addresses; the test expects visits() to return one visit per
        // address, in address order.
        territory.getStreets().add(AddressGenerator.generateStreet(2, "Elm Road", 1, 4, 0));
        List<Visit> v = visits(territory);
        v.get(0).setTypeNoHistory(Visit.VISIT_TYPE_NOT_AT_HOME);
        v.get(1).setTypeNoHistory(Visit.VISIT_TYPE_LETTER);
        v.get(2).setTypeNoHistory(Visit.VISIT_TYPE_INTERESTED);
        v.get(2).setHouseHolder(person("Anna").getId());
        v.get(2).setVisitInterested(true);
        v.get(3).setVisitInterested(true);
        v.get(3).setTypeNoHistory(Visit.VISIT_TYPE_REFERRED);

        // Only address 1, not at home, is expected to count as left, so 3 of 4 are done: 3 * 100 /
        // 4 = 75 percent.
        TerritoryStatistics stats = Territory.calcStatsObject(territory);
        assertEquals(4, stats.numAddresses);
        assertEquals(1, stats.numAddressesLeft);
        // Two interested: visits 3 and 4, both flagged with setVisitInterested.
        assertEquals(2, stats.numInterested);
        assertEquals(75, stats.percentDone);
        assertTrue(stats.bIsStreet);
        // calcStats renders the same figures as left/interested/addresses: 1/2/4.
        assertEquals("1/2/4", Territory.calcStats(territory));
        // An empty territory, with zero addresses, must report 0 percent without failing.
        assertEquals(0, Territory.calcStatsObject(new Territory()).percentDone);
    }

    @Test
    public void listFiltersSelectVisits() {
        Territory territory = new Territory();
        territory.getStreets().add(AddressGenerator.generateStreet(2, "Elm Road", 1, 3, 0));
        List<Visit> v = visits(territory);
        v.get(0).setTypeNoHistory(Visit.VISIT_TYPE_NOT_AT_HOME);
        v.get(1).setTypeNoHistory(Visit.VISIT_TYPE_BUSY);
        v.get(2).setHouseHolder(person("Anna").getId());
        v.get(2).setVisitInterested(true);
        // Only visit 2 gets a date. sameDay changes just the hour and nextDay moves one day,
        // showing that filter 15 matches by calendar day, not by exact time.
        Calendar day = Calendar.getInstance();
        day.set(2024, Calendar.MARCH, 5, 9, 30);
        v.get(1).setDate(day.getTime());
        Calendar sameDay = (Calendar) day.clone();
        sameDay.set(Calendar.HOUR_OF_DAY, 18);
        Calendar nextDay = (Calendar) day.clone();
        nextDay.add(Calendar.DAY_OF_YEAR, 1);

        // 1 not visited, 2 interested, 4 busy, 15 visited on a day
        assertEquals(Arrays.asList(true, false, false), filter(v, 1, day));
        assertEquals(Arrays.asList(false, false, true), filter(v, 2, day));
        assertEquals(Arrays.asList(false, true, false), filter(v, 4, day));
        assertEquals(Arrays.asList(false, true, false), filter(v, 15, sameDay));
        // The day after the visit matches nothing, since no other visit has a date.
        assertEquals(Arrays.asList(false, false, false), filter(v, 15, nextDay));
        // Filter 0 accepts every visit.
        assertEquals(Arrays.asList(true, true, true), filter(v, 0, day));
    }

    @Test
    public void hiddenTerritoryMovesToHiddenList() {
        store("Alpha", null);
        Territory beta = store("Beta", null);
        // The tab reads territories from the database at setup; idle lets the posted list work
        // finish before rows are read.
        TerritoryTab tab = Robolectric.buildActivity(TerritoryTab.class, new Intent()).setup().get();
        idle();
        ListView list = tab.findViewById(R.id.TerritoryListView);
        // territoryNames skips rows without a name label, so header rows do not appear here.
        assertEquals(Arrays.asList("Alpha", "Beta"), territoryNames(list));

        chooseAction(tab, "Beta", 8); // hide
        // Hiding takes Beta out of the main list at once, with no manual refresh.
        assertEquals(Arrays.asList("Alpha"), territoryNames(list));

        Spinner pages = tab.findViewById(R.id.toolbar_spinner);
        // Page 4 of the toolbar spinner is checked by its title to be the hidden-territories page
        // before it is selected.
        assertEquals(tab.getString(R.string.deletedTerrTitle), pages.getAdapter().getItem(4));
        pages.setSelection(4);
        idle();
        assertEquals(Arrays.asList("Beta"), territoryNames(list));

        // The same action on a hidden territory shows it again, which empties the hidden page.
        chooseAction(tab, "Beta", 8); // show again
        assertEquals(Arrays.asList(), territoryNames(list));
        // The flag is checked in the database, not just in the list.
        assertFalse(MinistryManager.getInstance(realm).getTerritory(beta.getId()).isHidden());
    }

    @Test
    public void returnWizardKeepsChosenPersonsAsReturnVisits() {
        Person anna = person("Anna"), bert = person("Bert");
        // store makes the two persons householders of addresses 1 and 2, each visit marked
        // interested.
        Territory territory = store("5", Arrays.asList(anna, bert));
        TerritoryTab tab = Robolectric.buildActivity(TerritoryTab.class, new Intent()).setup().get();
        idle();
        chooseAction(tab, "5", 1); // delete: it has interested persons, so the wizard opens
        // The delete is not done at once; the tab starts the wizard with a true delete extra
        // instead.
        Intent intent = shadowOf(tab).getNextStartedActivity();
        assertEquals(ReturnTerritoryWizard.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("delete", false));

        ReturnTerritoryWizard wizard = Robolectric.buildActivity(ReturnTerritoryWizard.class, intent).setup().get();
        idle();
        // The delete extra pre-checks the delete-territory box on the first step.
        assertTrue(((CheckBox) wizard.findViewById(R.id.checkDeleteTerritory)).isChecked());
        button(wizard.getWindow().getDecorView(), "NEXT").performClick();
        idle();
        // keep Anna, not Bert
        tick(wizard.findViewById(R.id.visitList), "1, Anna");
        button(wizard.getWindow().getDecorView(), "COMPLETE").performClick();
        idle();

        // After COMPLETE the territory is gone, the ticked householder is a return visit and the
        // unticked one is not.
        assertTrue(wizard.isFinishing());
        assertNull(MinistryManager.getInstance(realm).getTerritory(territory.getId()));
        assertTrue(MinistryManager.getInstance(realm).getPerson(realm, anna.getId()).isReturnVisit());
        assertFalse(MinistryManager.getInstance(realm).getPerson(realm, bert.getId()).isReturnVisit());
    }

    @Test
    public void returnWizardKeepsItsChoicesWhenTurned() {
        Person anna = person("Anna"), bert = person("Bert");
        Territory territory = store("6", Arrays.asList(anna, bert));
        TerritoryTab tab = Robolectric.buildActivity(TerritoryTab.class, new Intent()).setup().get();
        idle();
        chooseAction(tab, "6", 1); // delete
        ActivityController<ReturnTerritoryWizard> controller = Robolectric.buildActivity(ReturnTerritoryWizard.class, shadowOf(tab).getNextStartedActivity()).setup();
        idle();
        button(controller.get().getWindow().getDecorView(), "NEXT").performClick();
        idle();
        // keep Anna, then the device is turned
        tick(controller.get().findViewById(R.id.visitList), "1, Anna");
        // recreate destroys and rebuilds the activity as turning the device does; the asserts
        // below pass only if the tick survives the rebuild.
        controller.recreate();
        idle();
        // controller.get now returns the new instance; references taken before recreate point to
        // the destroyed one.
        ReturnTerritoryWizard wizard = controller.get();
        button(wizard.getWindow().getDecorView(), "COMPLETE").performClick();
        idle();

        assertTrue(wizard.isFinishing());
        assertNull(MinistryManager.getInstance(realm).getTerritory(territory.getId()));
        assertTrue(MinistryManager.getInstance(realm).getPerson(realm, anna.getId()).isReturnVisit());
        assertFalse(MinistryManager.getInstance(realm).getPerson(realm, bert.getId()).isReturnVisit());
    }

    @Test
    public void returnWizardListsAStreetWithAnAddressNotVisitedYet() {
        Person anna = person("Anna");
        // Built by hand instead of through store, so one address can be left with no visit at all.
        Territory territory = new Territory();
        territory.setName("7");
        territory.setURL("https://territoryhelper.com/territories/7");
        Street elm = AddressGenerator.generateStreet(2, "Elm Road", 1, 3, 0);
        elm.getAddresses().get(1).setVisits(new ArrayList<>()); // "2" has no visit yet
        // Address 1's first visit gets the householder, name and interested flag that the keep
        // list shows.
        Visit first = elm.getAddresses().get(0).getVisits().get(0);
        first.setHouseHolder(anna.getId());
        first.setName("Anna");
        first.setVisitInterested(true);
        territory.getStreets().add(elm);
        MinistryManager.getInstance(realm).addTerritory(realm, territory);
        TerritoryTab tab = Robolectric.buildActivity(TerritoryTab.class, new Intent()).setup().get();
        idle();
        chooseAction(tab, "7", 1); // delete
        ReturnTerritoryWizard wizard = Robolectric.buildActivity(ReturnTerritoryWizard.class, shadowOf(tab).getNextStartedActivity()).setup().get();
        idle();

        // options, persons to keep, locations to update (none), locations to add
        button(wizard.getWindow().getDecorView(), "NEXT").performClick();
        idle();
        // Only the interested visit is offered to keep; addresses 2 and 3 are not listed.
        assertEquals(Arrays.asList("1, Anna"), rowTexts(wizard.findViewById(R.id.visitList)));
        button(wizard.getWindow().getDecorView(), "NEXT").performClick();
        idle();
        button(wizard.getWindow().getDecorView(), "NEXT").performClick();
        idle();
        // The location step is found as the resumed fragment; its list shows address 1 with its
        // person and address 3, not address 2, which has no visit.
        assertEquals(Arrays.asList("1, Anna", "3"), rowTexts(shownPage(wizard).findViewById(R.id.locations)));
    }

    // --- helpers ---

    private Territory store(String name, List<Person> householders) {
        // Numbers 1 to 2 give two addresses, so at most two householders fit; a longer list would
        // run past the end of v.
        Territory territory = new Territory();
        territory.setName(name);
        territory.getStreets().add(AddressGenerator.generateStreet(2, "Elm Road", 1, 2, 0));
        if (householders != null) {
            List<Visit> v = visits(territory);
            for (int i = 0; i < householders.size(); i++) {
                v.get(i).setHouseHolder(householders.get(i).getId());
                v.get(i).setName(householders.get(i).getName());
                v.get(i).setVisitInterested(true);
            }
        }
        MinistryManager.getInstance(realm).addTerritory(realm, territory);
        // Returns the territory read back by id through the manager, not the object built here.
        return MinistryManager.getInstance(realm).getTerritory(territory.getId());
    }

    /**
     * Persons are stored as interested; callers use the returned object's id and name.
     */
    private Person person(String name) {
        Person p = new Person();
        p.setName(name);
        p.setInterested(true);
        MinistryManager.getInstance(realm).addPerson(realm, p);
        return p;
    }

    /**
     * Flattens visits street by street and address by address, so index i follows the generated
     * address order.
     */
    static List<Visit> visits(Territory territory) {
        List<Visit> out = new ArrayList<>();
        for (Street s : territory.getStreets()) {
            for (Address a : s.getAddresses()) {
                out.addAll(a.getVisits());
            }
        }
        return out;
    }

    /**
     * One entry per visit, in order, telling whether TerritoryList.shouldAddVisit keeps it for
     * that filter and day.
     */
    private List<Boolean> filter(List<Visit> visits, int filter, Calendar day) {
        List<Boolean> out = new ArrayList<>();
        for (Visit v : visits) {
            out.add(TerritoryList.shouldAddVisit(realm, v, filter, day));
        }
        return out;
    }

    static List<String> names(Street street) {
        List<String> out = new ArrayList<>();
        for (Address a : street.getAddresses()) {
            out.add(a.getName());
        }
        return out;
    }

    /** Opens the row's "more" menu in the tab and picks the action with this id. */
    static void chooseAction(TerritoryTab tab, String territory, long action) {
        // Rows are built through the adapter's getView; header rows have no name label and are
        // skipped.
        ListView list = tab.findViewById(R.id.TerritoryListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.lblTerritoryName);
            if (name != null && territory.contentEquals(name.getText())) {
                // The more button opens a dialog whose list holds the actions; the action is
                // matched by item id, not by position.
                row.findViewById(R.id.imgMoreOptions).performClick();
                ListView actions = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
                for (int p = 0; p < actions.getAdapter().getCount(); p++) {
                    if (actions.getAdapter().getItemId(p) == action) {
                        // The action id goes in as the click's id, and idle runs whatever the
                        // click posts.
                        actions.performItemClick(null, p, action);
                        idle();
                        return;
                    }
                }
            }
        }
        // Reached when no row has that name, or its menu has no item with that id.
        throw new AssertionError("no action " + action + " for " + territory);
    }

    private static List<String> territoryNames(ListView list) {
        List<String> out = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView name = adapter.getView(i, null, list).findViewById(R.id.lblTerritoryName);
            if (name != null) {
                out.add(name.getText().toString());
            }
        }
        return out;
    }

    /**
     * Depth-first search returning the first ListView found, or null when there is none.
     */
    static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static Button button(View view, String text) {
        // Matches the exact button text, so callers pass the label as shown, such as "NEXT".
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = button(((ViewGroup) view).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /** Ticks the wizard row that shows this text. */
    private static void tick(ListView list, String shown) {
        // Every row showing the text gets ticked; when no row matches, nothing is ticked and no
        // error is raised.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(shown)) {
                ((CheckBox) row.findViewById(R.id.chkStreet)).setChecked(true);
            }
        }
    }

    /**
     * Collects texts depth-first, a view's own text before its children's.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The view of the wizard's step on screen (the only resumed one). */
    private static View shownPage(ReturnTerritoryWizard wizard) {
        // Several step fragments can be attached at once, so the resumed one is taken as the page
        // on screen.
        for (Fragment page : wizard.getSupportFragmentManager().getFragments()) {
            if (page.isResumed()) {
                return page.getView();
            }
        }
        throw new AssertionError("no step shown");
    }

    /** The address texts of the list's visit rows, in order (headers have none). */
    private static List<String> rowTexts(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only visit rows carry a streetName label, so header rows drop out.
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.streetName);
            if (name != null) {
                out.add(name.getText().toString());
            }
        }
        return out;
    }

    private static String message(Dialog dialog) {
        // Reads the dialog's platform message view.
        TextView text = dialog.findViewById(android.R.id.message);
        return text.getText().toString();
    }
}
