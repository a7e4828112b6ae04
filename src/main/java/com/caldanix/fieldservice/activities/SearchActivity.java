/*
 * Shows the people whose data matches a search query, sorted, in a list, and opens the person
 * screen for a tapped row. handleIntent dispatches on the intent action: a typed search, a tapped
 * suggestion or an external search action. The external action may first clear the database and
 * import pending files before searching. doSearch builds lstPersons and a new adapter, while
 * updateList refills the same list after the person screen returns so the existing adapter can be
 * notified.
 */
package com.caldanix.fieldservice.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantListActivity;
import com.caldanix.fieldservice.activities.visits.PersonDialog;
import com.caldanix.fieldservice.adapters.PersonSearchArrayAdapter;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.SearchSuggestionsProvider;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.report.MinistryPlannerManager;
import com.caldanix.fieldservice.internal.report.PublicationManager;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.utils.comparators.PersonComparator;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;

public class SearchActivity extends MinistryAssistantListActivity
{
    /**
     * Last query run, kept so updateList can repeat it; null until a search has run.
     */
    private String sSearchString;
    /**
     * Built by doSearch, refilled in place by updateList, and indexed by row id in the click
     * handler.
     */
    ArrayList<Person> lstPersons;
    
    public SearchActivity()
    {
        super(R.layout.searchresults);
    }
    
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.searchResults);
        }
	    
        // Passing a null message disables NFC push of this activity's content on devices that have
        // an adapter.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null)
        {
            Activity[] activities = {this};
            adapter.setNdefPushMessage(null, this, activities);
        }
	    
        // Must run before the click listener can fire, since the listener reads lstPersons.
        handleIntent(getIntent());
	    
        getListView().setEmptyView(findViewById(R.id.empty));
	    
	    
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // The row id is used as an index into lstPersons, so it relies on the id equalling
                // the list position.
                displayPerson(lstPersons.get((int) id));
            }
        });
    }
    
    @Override
    public void onNewIntent(Intent intent)
    {
        // Replacing the stored intent keeps getIntent consistent with the search now shown.
        setIntent(intent);
        handleIntent(intent);
    }
    
    @Override
    protected void onResume()
    {
        ConsistancyChecks.restartIfImported(this);
        super.onResume();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    
    private void displayPerson(Person person)
    {
        // Launch the Person screen for the selected person
        Intent intent = new Intent(SearchActivity.this, PersonDialog.class);
        intent.putExtra("PersonID", person.getId());
        intent.putExtra("CreatedFromTerritory", false);
        intent.putExtra("CreateNew", false);
        startActivityForResult(intent, 1);
    }
    
    
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent intent)
    {
        // Request code 1 is the Person screen; result 2 means the person was deleted
        if ((requestCode == 1) &&
                (resultCode == RESULT_OK || resultCode == 2)
                && (getListAdapter() != null) && (getListAdapter() instanceof PersonSearchArrayAdapter))
        {
            // updateList refills the same list object that doSearch handed to the adapter instead
            // of creating a new one, so a data change notification is enough to redraw.
            updateList();
            ((PersonSearchArrayAdapter) getListAdapter()).notifyDataSetChanged();
        }
	    
        super.onActivityResult(requestCode, resultCode, intent);		// Do default processing
    }
    
    private void handleIntent(Intent intent)
    {
        // Search intent
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            String query = intent.getStringExtra(SearchManager.QUERY);
		    
            // Mode 1 has to match the mode the suggestions provider was configured with, or saving
            // the query fails.
            SearchRecentSuggestions suggestions =
                    new SearchRecentSuggestions(this,
                            SearchSuggestionsProvider.AUTHORITY,
                            1);
		    
            suggestions.saveRecentQuery(query, null);
		    
            doSearch(query, realm);
        }
        // View intent (click on search suggestion)
        else if (Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            // A suggestion URI ends either in "person", meaning rerun the query, or in a numeric
            // person id.
            String id = intent.getData().getLastPathSegment();
		    
            if (id.equals("person"))
            {
                doSearch(intent.getStringExtra(SearchManager.QUERY), realm);
            }
            else
            {
                // A non-numeric last segment other than "person" makes parseLong throw
                // NumberFormatException.
                long personID = Long.parseLong(id);
			    
                Person person = MinistryManager.getInstance(realm).getPerson(realm, personID);
                displayPerson(person);
                // The activity closes right after launching the person screen, so no result
                // returns here for this path.
                finish();
            }
        }
        else if ("com.google.android.gms.actions.SEARCH_ACTION".equals(intent.getAction()))
        {
            final String query = intent.getStringExtra(SearchManager.QUERY);
		    
            SearchRecentSuggestions suggestions =
                    new SearchRecentSuggestions(this,
                            SearchSuggestionsProvider.AUTHORITY,
                            1);
		    
            suggestions.saveRecentQuery(query, null);
		    
            // Pending files trigger a full reload: all stored data is deleted first, then the
            // files are imported before searching.
            if ((MinistryManager.ministryFileExists(this)) || (ServiceReportManager.serviceFileExists(this)))
            {
                realm.executeTransaction(new Realm.Transaction()
                {
                    @Override
                    public void execute(@NonNull Realm realm)
                    {
                        realm.deleteAll();
                    }
                });
			    
                FileManager.loadInternalFiles(this, new FileManager.LoadOperationInterface()
                {
                    @Override
                    public void onFileOperationComplete(int iResult)
                    {					    
                        // The callback opens its own instance and closes it in finally, so it is
                        // released even if the search or the import throws.
                        Realm realm = Realm.getDefaultInstance();
                        try
                        {
                            // The search runs before the load result is checked, so matches from
                            // whatever data is present are listed even when loading failed.
                            doSearch(query, realm);
						    
                            // If the files loaded successfully
                            if (iResult == 0)
                            {
                                // Publications and planner data are imported in one transaction
                                // and only after a successful load, which is why the files are
                                // deleted only inside this branch.
                                realm.executeTransaction(new Realm.Transaction()
                                {
                                    @Override
                                    public void execute(@NonNull Realm realmTA)
                                    {
                                        // Import publications and planner data
                                        PublicationManager.getInstance(realmTA).loadFromFile(SearchActivity.this);
                                        MinistryPlannerManager.getInstance(realmTA).loadFromFile(SearchActivity.this);
                                    }
                                });
							    
                                // Delete the file
                                ServiceReportManager.deleteServiceFile(SearchActivity.this);
                                MinistryManager.deleteMinistryFile(SearchActivity.this);
                            }
                        }
                        finally
                        {		
                            realm.close();		
                        }
                    }
                }, "SearchActivity");
            }
            else
            {
                // No pending files means the current data is searched as is.
                doSearch(query, realm);
            }
        }
    }
    
    private void doSearch(String query, Realm realm)
    {
        // Stored for updateList; each call replaces both the list and the adapter.
        sSearchString = query;
        lstPersons = new ArrayList<>();
	    
        for (Person person : MinistryManager.getInstance(realm).getPersons(realm))
        {
            if (person.matchQuery(query, true))
            {
                lstPersons.add(person);
            }
        }
	    
        // Sorting after filtering gives the list order used for row ids in the click handler.
        Collections.sort(lstPersons, new PersonComparator());
        setListAdapter(new PersonSearchArrayAdapter(this, lstPersons));
    }
    
    private void updateList()
    {
        // Does nothing before the first search, when both fields are still null.
        if (sSearchString != null && lstPersons != null)
        {
            lstPersons.clear();
		    
            for (Person person : MinistryManager.getInstance(realm).getPersons(realm))
            {
                if (person.matchQuery(sSearchString, true))
                {
                    lstPersons.add(person);
                }
            }
		    
            // The same comparator as doSearch, so the order after a refresh matches the first
            // display.
            Collections.sort(lstPersons, new PersonComparator());
        }
    }
}
