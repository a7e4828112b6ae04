/*
 * Supplies search suggestions. An empty query falls back to the saved recent queries of
 * SearchRecentSuggestionsProvider. A non-empty one lists the matching persons from Realm as rows,
 * each with an id, address, name and icon.
 */
package com.caldanix.fieldservice.helpfunctions;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.utils.comparators.PersonComparator;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;

public class SearchSuggestionsProvider extends SearchRecentSuggestionsProvider {

    public final static String AUTHORITY = "com.caldanix.fieldservice.helpfunctions.SearchSuggestionsProvider";
    static final String TAG = SearchSuggestionsProvider.class.getSimpleName();
    private static final String[] COLUMNS = {
            "_id",
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
            SearchManager.SUGGEST_COLUMN_ICON_1,
            SearchManager.SUGGEST_COLUMN_FLAGS
    };

    public SearchSuggestionsProvider() {
        // Mode 1 is DATABASE_MODE_QUERIES, so the inherited store keeps past query strings under
        // AUTHORITY.
        setupSuggestions(AUTHORITY, 1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // The typed text comes in as the first selection argument, so selectionArgs must hold at
        // least one element.
        String query = selectionArgs[0];

        if (query == null || query.length() == 0) {
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        // A fresh Realm instance is opened and closed in finally, whether or not the lookup
        // throws.
        Realm realm = Realm.getDefaultInstance();
        try {
            ArrayList<Person> personsList = new ArrayList<>();
            for (Person p : MinistryManager.getInstance(realm).getPersons(realm)) {
                if (p.matchQuery(query, true))
                    personsList.add(p);
            }
            // Matches are sorted with PersonComparator before any rows are added.
            Collections.sort(personsList, new PersonComparator());

            for (Person person : personsList) {
                String name = person.getName();
                if (person.isHidden())
                    name = "(" + getContext().getString(R.string.strArchived) + ") " + name;
                cursor.addRow(createRow(person.getId(), person.getAddress(), name, getHouseholderImage(person)));
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to lookup " + query, e);
        } finally {
            realm.close();
        }

        return cursor;
    }

    /**
     * Person type 0 gets the woman icon, 3 the couple icon and 4 the unknown icon. Null, 1, 2 and
     * any other value keep the man icon.
     */
    protected int getHouseholderImage(Person person) {
        int id = R.drawable.buttonman;
        if (person != null) {
            switch (person.getType()) {
                case 0:
                    id = R.drawable.buttonwoman;
                    break;
                case 1:
                case 2:
                    break;
                case 3:
                    id = R.drawable.couplelarge;
                    break;
                case 4:
                    id = R.drawable.unknown;
                    break;
                default:
                    break;
            }
        }

        return id;
    }

    /**
     * The id fills both _id and the intent data column. The second argument, which is given the
     * address, fills TEXT_1, the name fills TEXT_2, and flags are 0.
     */
    private Object[] createRow(Long id, String query, String name, Integer icon) {
        return new Object[]{id, query, name, id, icon, 0};
    }

}
