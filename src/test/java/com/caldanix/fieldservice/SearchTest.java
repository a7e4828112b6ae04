/*
 * Robolectric tests drive the search screen and the search suggestions provider against persons
 * stored in the default Realm through the ministry manager. Each test first seeds persons with
 * addPerson. It then builds SearchActivity from an ACTION_SEARCH or tapped-suggestion intent, or
 * queries the provider through suggest, and checks the listed rows, the started person screen or
 * the cursor columns. tap rebuilds the intent a suggestion row turns into, so a row read from
 * suggest can be fed back into SearchActivity.
 */
package com.caldanix.fieldservice;

import static com.caldanix.fieldservice.TestDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caldanix.fieldservice.activities.SearchActivity;
import com.caldanix.fieldservice.activities.settings.Preferences;
import com.caldanix.fieldservice.activities.visits.PersonDialog;
import com.caldanix.fieldservice.helpfunctions.DateParser;
import com.caldanix.fieldservice.helpfunctions.SearchSuggestionsProvider;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.VisitInfo;
import com.caldanix.fieldservice.utils.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() {
        // The exact row counts asserted below rely on every test starting from the state this call
        // leaves.
        TestDevice.fresh();
    }

    /**
     * Stores one person with a name and address and returns the id the manager assigns; tests
     * compare that id with the PersonID extra and with the suggestion's intent data. The Realm is
     * opened per call and closed in finally even if addPerson throws, so no instance stays open
     * between steps.
     */
    private static long addPerson(String name, String address) {
        Realm realm = Realm.getDefaultInstance();
        try {
            Person person = new Person();
            person.setName(name);
            person.setAddress(address);
            return MinistryManager.getInstance(realm).addPerson(realm, person);
        } finally {
            realm.close();
        }
    }

    @Test
    public void searchListsMatchingPersonsAndOpensThePersonScreen() {
        addPerson("Anna Berg", "Elm Street 4");
        // Only this address contains "birch" (as "Birch"), so the search is expected to ignore
        // case and list exactly this person; its id is kept to check the started screen.
        long bId = addPerson("Carl Dahl", "Birch Road 9");
        addPerson("Eva Fisk", "Oak Lane 1");

        Intent intent = new Intent(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, "birch");
        // setup() runs create, start and resume, so the query extra is handled before idle() lets
        // posted work finish.
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        idle();

        ListView list = activity.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // getView with a null convertView inflates a fresh row, so the test can read the name the
        // adapter binds.
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Carl Dahl", ((TextView) row.findViewById(R.id.personName)).getText().toString());

        // Robolectric records the intent for the clicked row instead of launching it, and
        // getNextStartedActivity takes that recorded intent.
        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(PersonDialog.class.getName(), started.getComponent().getClassName());
        assertEquals(bId, started.getLongExtra("PersonID", -1));
    }

    @Test
    public void searchWithNoMatchSaysSo() {
        addPerson("Anna Berg", "Elm Street 4");

        Intent intent = new Intent(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, "zebra");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        idle();

        ListView list = activity.findViewById(R.id.list);
        // No stored name or address holds "zebra", so the adapter is empty and the empty view must
        // be visible with the no-match text.
        assertEquals(0, list.getAdapter().getCount());
        TextView empty = activity.findViewById(R.id.empty);
        assertTrue(empty.isShown());
        assertEquals(activity.getString(R.string.search_no_match), empty.getText().toString());
    }

    /** A slash date with a two-digit year ends in the year, as "5/5/21", and finds that day's visits. */
    @Test
    public void slashDateWithShortYearFindsThatDaysVisit() {
        // Calendar.getInstance keeps the current milliseconds, but only the day is compared, so
        // the visit just has to lie on 5 May 2021.
        Calendar may5 = Calendar.getInstance();
        may5.set(2021, Calendar.MAY, 5, 10, 0, 0);
        Realm realm = Realm.getDefaultInstance();
        try {
            Person person = new Person();
            person.setName("Anna Berg");
            VisitInfo info = new VisitInfo();
            info.setVisitDate(may5.getTime());
            // The visit is attached before the person is stored, so the single addPerson call
            // writes both.
            person.getInfo().add(info);
            MinistryManager.getInstance(realm).addPerson(realm, person);
        } finally {
            realm.close();
        }
        // This second person has no visit, so the date query must not match it; that is why
        // exactly one row is expected.
        addPerson("Carl Dahl", "Birch Road 9");

        Intent intent = new Intent(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, "5/5/21");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        idle();

        ListView list = activity.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Anna Berg", ((Person) list.getAdapter().getItem(0)).getName());
        // Also checks that the parser reads the query text as the same calendar day as the stored
        // visit.
        assertTrue(DateUtils.isSameDay(may5.getTime(), DateParser.parseDate("5/5/21")));
    }

    /** What the search box asks the suggestions provider while the user types (selection " ?"). */
    private static Cursor suggest(String typed) {
        Uri uri = Uri.parse("content://" + SearchSuggestionsProvider.AUTHORITY + "/"
                + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + Uri.encode(typed));
        // The typed text goes both into the last path segment and in as the single selection
        // argument; callers close the returned cursor with try-with-resources.
        return RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, " ?", new String[]{typed}, null);
    }

    @Test
    public void suggestionsNamePersonsThenRecentQueriesUntilHistoryIsCleared() {
        long id = addPerson("Carl Dahl", "Birch Road 9");
        addPerson("Eva Fisk", "Oak Lane 1");

        // Only Carl Dahl's name contains "dahl"; his row carries the address as the first text
        // line, the name as the second and the id as intent data, which tap later turns into the
        // intent's data URI.
        try (Cursor c = suggest("dahl")) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Birch Road 9", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            assertEquals("Carl Dahl", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2)));
            assertEquals(String.valueOf(id), c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
        }

        // a search is remembered and offered again when the box is empty
        Intent intent = new Intent(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, "Oak");
        // Building the activity with an ACTION_SEARCH intent is what stores "Oak" as a recent
        // query; the activity itself is not used afterwards.
        Robolectric.buildActivity(SearchActivity.class, intent).setup();
        // An empty typed text is expected to return only recent queries, here just the one saved
        // above, and no persons.
        try (Cursor c = suggest("")) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Oak", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)));
        }

        // Preferences > clear search history > Yes
        Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
        idle();
        Preference clean = prefs.findPreference("cleanSearchHistory");
        ListView list = prefs.getListView();
        ListAdapter adapter = list.getAdapter();
        // The preference is found by identity among the adapter items because the click needs its
        // row position; position stays -1 if it is not listed, and the assert then fails.
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == clean) position = i;
        }
        assertTrue(position >= 0);
        // The click opens a confirmation dialog whose positive button clears the history; idle
        // lets that finish before the provider is queried again.
        shadowOf(list).performItemClick(position);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        try (Cursor c = suggest("")) {
            // Once the history is cleared, an empty query returns no rows at all.
            assertEquals(0, c.getCount());
        }
    }

    /** The intent the search box sends for a tapped suggestion row, as res/xml/searchable.xml configures it. */
    private static Intent tap(Cursor row) throws Exception {
        android.content.res.XmlResourceParser xml = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.searchable);
        // Skips ahead to the first START_TAG, the root element of the searchable XML, which holds
        // the suggestion intent attributes read from the android namespace.
        while (xml.next() != org.xmlpull.v1.XmlPullParser.START_TAG) { }
        String ns = "http://schemas.android.com/apk/res/android";
        String action = xml.getAttributeValue(ns, "searchSuggestIntentAction");
        String data = xml.getAttributeValue(ns, "searchSuggestIntentData");
        // getColumnIndex returns -1 when a column is absent; the row's intent data column, when
        // present, replaces the default data from the XML.
        int dataColumn = row.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA);
        if (dataColumn >= 0) data = row.getString(dataColumn);
        int queryColumn = row.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
        // Without a configured action the intent falls back to ACTION_SEARCH; a person row gives
        // its id as data, and a recent-query row gives its text as the QUERY extra.
        Intent intent = new Intent(action != null ? action : Intent.ACTION_SEARCH);
        if (data != null) intent.setData(Uri.parse(data));
        if (queryColumn >= 0) intent.putExtra(SearchManager.QUERY, row.getString(queryColumn));
        return intent;
    }

    @Test
    public void tappedSuggestionOpensThePersonOrRunsTheRecentQuery() throws Exception {
        long id = addPerson("Carl Dahl", "Birch Road 9");
        addPerson("Eva Fisk", "Oak Lane 1");
        // Saves "Oak" directly into the provider's recent-query history, without going through
        // SearchActivity.
        new android.provider.SearchRecentSuggestions(RuntimeEnvironment.getApplication(),
                SearchSuggestionsProvider.AUTHORITY, 1).saveRecentQuery("Oak", null);

        Intent person;
        // The single "dahl" row becomes an intent whose data is Carl Dahl's id; SearchActivity is
        // expected to open the person screen for it with the matching PersonID.
        try (Cursor c = suggest("dahl")) {
            c.moveToFirst();
            person = tap(c);
        }
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, person).setup().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PersonDialog.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getLongExtra("PersonID", -1));

        Intent recent;
        // The empty query returns the saved "Oak" row, and its tapped intent carries the query
        // text. The activity therefore runs the search and lists only Eva Fisk, whose address is
        // Oak Lane 1.
        try (Cursor c = suggest("")) {
            c.moveToFirst();
            recent = tap(c);
        }
        activity = Robolectric.buildActivity(SearchActivity.class, recent).setup().get();
        ListView list = activity.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Eva Fisk", ((Person) list.getAdapter().getItem(0)).getName());
    }
}
