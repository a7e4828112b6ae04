/*
 * Searches persons and shows the matches in a sorted list; tapping a match opens PersonDialog.
 * Each incoming intent goes through handleIntent, both on creation and from onNewIntent. A plain
 * search is run against the inherited realm. The assistant search action may first clear the
 * database, reload the internal files and run the search from the load callback. After
 * PersonDialog returns, updateList refills the existing lstPersons from the stored query.
 */
package com.caldanix.fieldservice;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.caldanix.fieldservice.adapters.PersonSearchArrayAdapter;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.SearchSuggestionsProvider;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.MinistryPlannerManager;
import com.caldanix.fieldservice.internal.Person;
import com.caldanix.fieldservice.internal.PersonComparator;
import com.caldanix.fieldservice.internal.PublicationManager;
import com.caldanix.fieldservice.internal.ServiceReportManager;
import com.caldanix.fieldservice.ui.MinistryAssistantListActivity;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;

import org.parceler.Parcels;

public class SearchActivity extends MinistryAssistantListActivity {
	
	public SearchActivity() {
		super(R.layout.activity_search);
	}

	ArrayList<Person> lstPersons;
	private String sSearchString;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (this.getSupportActionBar() != null) {
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			this.getSupportActionBar().setTitle(R.string.menu_search);
		}

		// Disable NDEF push for this activity
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			NfcAdapter adapter = NfcAdapter
					.getDefaultAdapter(this);
			if (adapter != null) {
				adapter.setNdefPushMessage(null, this, this);
			}
		}
		
        handleIntent(getIntent());

		getListView().setEmptyView(findViewById(R.id.empty));
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long nPersonId) {
				// The item id is used as an index into lstPersons.
				displayPerson(lstPersons.get((int)nPersonId));
			}
		});
	}
	
    @Override
    public void onNewIntent(Intent intent) {
    	setIntent(intent);
        handleIntent(intent);
    }
    
	@Override
	protected void onResume() {
		// restartIfImported is called before super.onResume.
		HelpFunctions.restartIfImported(this);
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// There is no break, so the item still goes to super after finish.
			finish();
		}

		return super.onOptionsItemSelected(item);
	}
	
	private void displayPerson(Person person) {
		Intent intent = new Intent(this, PersonDialog.class);
		intent.putExtra("Person", Parcels.wrap(person));
		intent.putExtra("CreatedFromTerritory", false);
		intent.putExtra("CreateNew", false);
		this.startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Result code 2 counts as a change just like RESULT_OK, and either one reruns the query so
		// edits show in the list.
		if (requestCode == 1 && (resultCode == RESULT_OK || resultCode == 2)) {
			if (getListAdapter() != null && getListAdapter() instanceof PersonSearchArrayAdapter) {
				updateList();
				((PersonSearchArrayAdapter)getListAdapter()).notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	private void handleIntent(Intent intent) {
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	        String query = intent.getStringExtra(SearchManager.QUERY);
	        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
	                SearchSuggestionsProvider.AUTHORITY, 1);
	        suggestions.saveRecentQuery(query, null);
			doSearch(query, realm);
	    }
	    else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
	    	// A last path segment of "person" means run the query; any other segment is taken as a
	    	// person id. A non-numeric segment makes Long.parseLong throw NumberFormatException.
	    	String id = intent.getData().getLastPathSegment();
	    	if (id.equals("person")) {
				String query = intent.getStringExtra(SearchManager.QUERY);
				doSearch(query, realm);
	    	}
	    	else {
	    		Person person = MinistryManager.getInstance(realm).getPerson(realm, Long.parseLong(id));
	    		displayPerson(person);
	    		// The activity finishes straight after opening the dialog, so any result from it
	    		// comes back to no activity.
	    		finish();
	    	}
	    }
		
		else if ("com.google.android.gms.actions.SEARCH_ACTION".equals(intent.getAction())) {
			final String query = intent.getStringExtra(SearchManager.QUERY);
	        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
	                SearchSuggestionsProvider.AUTHORITY, 1);
	        suggestions.saveRecentQuery(query, null);
	        // With neither file present, the search runs on the current data. Otherwise all Realm
	        // data is deleted and the files are loaded again before searching.
	        if (!MinistryManager.ministryFileExists(this) && !ServiceReportManager.serviceFileExists(this)) {
				doSearch(query, realm);
	        }
	        else {
	        	// Delete all data
	        	realm.executeTransaction(new Realm.Transaction() {
				    @Override
				    public void execute(Realm realm) {
				        realm.deleteAll();
				    }
				});
	        	
	        	// Import current data
	        	FileManager.loadInternalFiles(this, new FileManager.LoadOperationInterface() {

					@Override
					public void onFileOperationComplete(int nStatus) {
						// The callback opens its own default Realm instance and closes it in the
						// finally block, so the inherited realm is not used here.
						Realm backgroundRealm = Realm.getDefaultInstance();
						
						try {
							doSearch(query, backgroundRealm);

							// Publications and the planner are loaded, and both files deleted,
							// only when the load returned status 0; on any other status the search
							// still runs, but on the data left after deleteAll.
							if (nStatus == 0) {
								backgroundRealm.executeTransaction(new Realm.Transaction() {
								    @Override
								    public void execute(Realm bgRealm) {
								    	PublicationManager.getInstance(bgRealm).loadFromFile(SearchActivity.this);
										MinistryPlannerManager.getInstance(bgRealm).loadFromFile(SearchActivity.this);
								    }
								});
								
								// Delete files
								ServiceReportManager.deleteServiceFile(SearchActivity.this);
								MinistryManager.deleteMinistryFile(SearchActivity.this);
							}
						} finally {
							backgroundRealm.close();
						}
					}
	        	}, "SearchActivity");
	        }
		}
	}
	
	private void doSearch(String query, Realm realm) {
		sSearchString = query;
		// lstPersons is replaced with a new list, and a new adapter is built on it.
		lstPersons = new ArrayList<Person>();
		for (Person person : MinistryManager.getInstance(realm).getPersons(realm)) {
			if (person.matchQuery(query, false)) {
				lstPersons.add(person);
			}
		}
		
		Collections.sort(lstPersons, new PersonComparator());

		PersonSearchArrayAdapter adapter = new PersonSearchArrayAdapter(this, lstPersons);
		this.setListAdapter(adapter);
	}
	
	private void updateList() {
		if (sSearchString != null && lstPersons != null) {
			// The list object is cleared and refilled, not replaced, so it stays the one passed to
			// the current adapter; the caller then calls notifyDataSetChanged. If no search has
			// run yet, nothing changes.
			lstPersons.clear();
			for (Person person : MinistryManager.getInstance(realm).getPersons(realm)) {
				if (person.matchQuery(sSearchString, false)) {
					lstPersons.add(person);
				}
			}
			Collections.sort(lstPersons, new PersonComparator());
		}
	}
}
