/*
 * Shows the user's territories in a ListView, grouped or ordered by one of five display modes, and
 * offers per-territory actions through a custom dialog. A Realm instance is opened in onAttach and
 * closed in onDetach, and every MinistryManager and HelpFunctions call in between uses it.
 * updateList picks a populate method from meTerritoryDisplayType; that method rebuilds the adapter
 * from MinistryManager.getTerritories and installs a click handler that opens TerritoryList.
 * TerritoryArrayAdapter binds rows using getTerritoryStatistics, whose cache is emptied on resume
 * and after a reset. Actions that change data persist through MinistryManager.updateTerritory or
 * removeTerritory and then refresh the list, and results from started activities return through
 * onActivityResult under request codes 0, 7 and 11.
 */
package com.caldanix.fieldservice.activities.territory;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.territory.dialogs.TerritoryOverviewDialog;
import com.caldanix.fieldservice.activities.territory.returnterritory.ReturnTerritoryWizard;
import com.caldanix.fieldservice.adapters.CommandListAdaper;
import com.caldanix.fieldservice.adapters.SeparatedListAdapter;
import com.caldanix.fieldservice.helpfunctions.FractionalTouchDelegate;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.ShareUtils;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.TerritoryStatistics;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.receivers.ImportProxyWebEnablerReceiver;
import com.caldanix.fieldservice.ui.CommandListActionItem;
import com.caldanix.fieldservice.ui.CommandListItem;
import com.caldanix.fieldservice.ui.ThemeManager;
import com.caldanix.fieldservice.ui.nowcards.NowCardListCreator;
import com.caldanix.fieldservice.utils.ContentUriProvider;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.PerfToSD;
import com.caldanix.fieldservice.utils.StorageUtils;
import com.caldanix.fieldservice.utils.comparators.AlphanumTerritoryComparator;
import com.caldanix.fieldservice.utils.comparators.CaseInsensitiveComparator;

import io.realm.Realm;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The host must implement AddNewTerritoryListner. None of the lifecycle methods shown here fill
 * the list, so it stays unbuilt until a caller invokes updateList.
 */
public class TerritoryTabFragment extends Fragment{
	private ListView 												mTerritoriesList;
	private TextView 												mEmptyText;
	
	/**
	 * While true, the next rebuild neither saves nor restores the scroll position. It starts true
	 * so the first build skips restoring, and setDisplayType sets it again when the mode changes.
	 */
	private boolean													mbIsDirty					= true;
	private boolean													mbIsLightTheme;
	/**
	 * Pixel offset of the first visible row's top edge, captured by saveListPos together with
	 * miSavedIndex.
	 */
	private int 													miSavedTop 					= 0;
	/**
	 * Index of the first visible row at the last save; the initial -1 means nothing is saved yet,
	 * and restoreListPos ignores it.
	 */
	private int 													miSavedIndex				= -1;
	/**
	 * Milliseconds of the last context-menu request. The neighbourhood, city and date click
	 * handlers drop any tap that arrives less than 1000 ms after it, so a long press does not also
	 * open the territory.
	 */
	private long													time						= 0;
	private AddNewTerritoryListner 									listener;
	/**
	 * Statistics keyed by territory id. getTerritoryStatistics fills it lazily, and it is emptied
	 * in onResume and after a reset so figures are recomputed from current data.
	 */
	private HashMap<Long, TerritoryStatistics> 						mTerritoryInfoCache 		= new HashMap<Long, TerritoryStatistics>();
	// 0 = neighbourhood, 1 = city, 2 = date, 3 = name, 4 = hidden
	private int 													meTerritoryDisplayType 		= 0;
	 /**
	  * Valid only between onAttach and onDetach; every MinistryManager and HelpFunctions call in
	  * this class goes through it.
	  */
	 Realm realm;

	/**
	 * Implemented by the host activity and called when the empty-list text is tapped.
	 */
	public interface AddNewTerritoryListner {
		public void onAddNewTerritory();	
	}
	
	/**
	 * Marks the list dirty only when the mode actually changes, and does not rebuild anything, so
	 * the caller must follow with updateList. Passing the current mode leaves mbIsDirty as it is,
	 * so the next rebuild keeps the scroll position.
	 */
	public void setDisplayType(final int typeToSet) {
		if (meTerritoryDisplayType != typeToSet) {
			meTerritoryDisplayType = typeToSet; 
			mbIsDirty = true;
		}
	}
	
    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Without a MinistryManager a placeholder layout is returned and mTerritoriesList stays
    	// null, which turns updateList into a no-op.
    	if (MinistryManager.getInstance(realm) == null) return inflater.inflate(R.layout.empty_layout_maps, container, false);
		
    	View view = inflater.inflate(R.layout.territorytabfragment, container, false);
		
		// Read once per view creation. getView and the action dialog use it to pick light or dark
		// drawables and dialog styling.
		mbIsLightTheme = ThemeManager.isLightTheme(getActivity());
		
		mTerritoriesList 	= (ListView)view.findViewById(R.id.TerritoryListView);
		mEmptyText 			= (TextView)view.findViewById(R.id.EmptyTerritoriesText);
		// The ListView shows this view whenever its adapter has no rows, and each populate method
		// sets the text first.
		mTerritoriesList.setEmptyView(mEmptyText);
		
		mEmptyText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener!=null) listener.onAddNewTerritory();
			}
		});
		
		// Long presses reach onCreateContextMenu, which opens the custom action dialog instead of
		// filling the ContextMenu.
		registerForContextMenu(mTerritoriesList);
		
    	return view;
    }
    
    @Override
	    public void onAttach(Context context) {
		super.onAttach(context);
		
		// Get the Realm instance for this thread
		realm = Realm.getDefaultInstance();
		
		// Any host that does not implement the listener fails with ClassCastException during
		// attach.
		if (context instanceof AddNewTerritoryListner){
			listener=(AddNewTerritoryListner) context;
		}
		else {
			throw new ClassCastException(context.toString()+ " must implemenet AddNewTerritoryListner");
		}
    }
    
    @Override
	    public void onDetach() {
    	super.onDetach();
	    	listener=null;
	    	// Closes the instance opened in onAttach. A closed Realm throws if used, so nothing
	    	// may touch realm after this, including dialogs still on screen.
	    	realm.close(); // Remember to close Realm when done.
    }    
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuinfo) {
		// ignore all other views
		if (v.getId() != R.id.TerritoryListView) return;
	
		// Recorded so the item-click handlers can drop a tap that follows within one second.
		time = System.currentTimeMillis();
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuinfo;
        
		// The position is read from the adapter currently on the list, and that row's Territory
		// drives the custom dialog. The ContextMenu itself is left empty.
		createLongClickDialog((Territory)mTerritoriesList.getAdapter().getItem(info.position));
    }
	
	/**
	 * Returns early when the view was never built. A mode value outside the listed cases leaves
	 * the current adapter untouched.
	 */
	public void updateList() {
		if (mTerritoriesList == null) return;
		
		switch(meTerritoryDisplayType) {
		case 0:
			populateTerritoryListNeighbourhood();
			break;
			
		case 3:
			populateTerritoryListName();
			break;
				
		case 2:
			populateTerritoryListDate();
			break;
					
		case 1:
			populateTerritoryListCity();
			break;
		case 4:
			populateTerritoryListHidden();
			break;
		}
	}
	
	@Override
	public void onResume() {
		// Emptying the cache here makes rows bound after returning from another screen recompute
		// their statistics.
		if (mTerritoryInfoCache != null) mTerritoryInfoCache.clear();
		
		super.onResume();
	}
	
	/**
	 * Gets statistics about a specific territory
	 * @param territory the territory to gather information about
	 * @return the cached or newly calculated TerritoryStatistics
	 */
	public TerritoryStatistics getTerritoryStatistics(Territory territory) {
		// A cache hit returns the stored object. On a miss, Territory.calcStatsObject computes the
		// statistics and stores them under the territory id. Example: binding territory 42 twice
		// while scrolling computes once and reuses the result until the cache is cleared.
		TerritoryStatistics sto = null;
		
		if (mTerritoryInfoCache == null) mTerritoryInfoCache = new HashMap<Long, TerritoryStatistics>();
		
		sto = mTerritoryInfoCache.get(territory.getId());			

		if (sto == null) {
			sto = Territory.calcStatsObject(territory);
			mTerritoryInfoCache.put(territory.getId(), sto);			
		}
		
		return sto;
	}
	
	/**
	 * Builds one section per distinct region, each sorted with AlphanumTerritoryComparator, plus a
	 * trailing Other section for territories with an empty region. Hidden territories are left
	 * out.
	 */
	private void populateTerritoryListNeighbourhood() {
		PerfToSD.start();
		
		// set the text shown when the list is empty
		if (mEmptyText != null) mEmptyText.setText(getString(R.string.nfoAddTerritory));
		
		MinistryManager ministry 			= MinistryManager.getInstance(realm);
		AlphanumTerritoryComparator comp 	= new AlphanumTerritoryComparator();
		
		SeparatedListAdapter sep_adapter = new SeparatedListAdapter(getActivity(), R.layout.listheader);
		List<Territory> allTerritories = ministry.getTerritories(realm);
		
		// get the unique names for the regions
		Iterator<Territory> i = allTerritories.iterator();		
		// Region names come from every territory, hidden ones included; sections that end up with
		// no visible territory are skipped below.
		Set<String> names = new TreeSet<String>(new CaseInsensitiveComparator());

		while (i.hasNext()) {
			names.add(i.next().getRegion());
		}
		
		ArrayList<Territory> noHeaderBucket = new ArrayList<Territory>();

		// sort the territories in their respective "header" bucket
		for (String name : names) {
			// Each region rescans the whole list, so the work grows with the number of regions
			// times the number of territories.
			i = allTerritories.iterator();
			
			final ArrayList<Territory> section_territories = new ArrayList<Territory>();

			while (i.hasNext()) {
				Territory territory = i.next();
				
				// The match ignores case, so a region spelled with different capitals joins the
				// same section.
				if (territory.getRegion().compareToIgnoreCase(name) == 0 && !territory.isHidden()) {
					// The empty region name sends its territories to noHeaderBucket instead of a
					// named section.
					if (name.length() == 0)
						noHeaderBucket.add(territory);
					else
						section_territories.add(territory);
				}
			}
			
			// Set up the "header" if there is an actual header name
			if (name.length() > 0 && section_territories.size() > 0) {
				Collections.sort(section_territories, comp);
				sep_adapter.addSection(name, new TerritoryArrayAdapter(getActivity(), R.layout.territory_list_item, section_territories));
			}
		}

		// get the territories w/o regions
		if (noHeaderBucket.size() > 0) {
			Collections.sort(noHeaderBucket, comp);
			// Added after the loop so Other always comes last, wherever the empty name sorts among
			// the regions.
			sep_adapter.addSection(getString(R.string.strOther), new TerritoryArrayAdapter(getActivity(), R.layout.territory_list_item, noHeaderBucket));
		}
	
		// When only the data changed, the current scroll spot is captured before the new adapter
		// replaces the old one and reapplied afterwards. After a mode switch, neither step runs.
		if (!mbIsDirty) { 
			saveListPos();
		}

		mTerritoriesList.setAdapter(sep_adapter);

		if (!mbIsDirty)			restoreListPos();	
		

		// Cleared so later refreshes in the same mode keep the scroll position.
		mbIsDirty = false;

		mTerritoriesList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Drops taps within one second of a long press recorded in onCreateContextMenu.
				if ((System.currentTimeMillis() - time) < 1000) return;
				
				Intent tlist = new Intent(getActivity(), TerritoryList.class);
				tlist.putExtra("TerritoryID", ((Territory)mTerritoriesList.getAdapter().getItem(position)).getId());
				// Request code 7 makes onActivityResult redraw the rows when TerritoryList
				// returns.
				startActivityForResult(tlist, 7);
				NowCardListCreator.resetLatestTerritory();
			}
		});
		
		PerfToSD.stop("CreateTerritoryTab");
	}
	
	/**
	 * Same grouping as the neighbourhood view, keyed on getCity instead of getRegion. Territories
	 * with an empty city land in Other, and hidden ones are excluded.
	 */
	private void populateTerritoryListCity() {
		PerfToSD.start();
		
		// set the text shown when the list is empty
		if (mEmptyText != null) mEmptyText.setText(getString(R.string.nfoAddTerritory));
		
		MinistryManager ministry 			= MinistryManager.getInstance(realm);
		AlphanumTerritoryComparator comp 	= new AlphanumTerritoryComparator();
		
		SeparatedListAdapter sep_adapter = new SeparatedListAdapter(getActivity(), R.layout.listheader);
		List<Territory> allTerritories = ministry.getTerritories(realm);
		
		// get the unique names for the cities
		Iterator<Territory> i = allTerritories.iterator();		
		Set<String> names = new TreeSet<String>(new CaseInsensitiveComparator());

		while (i.hasNext()) {
			names.add(i.next().getCity());
		}
		
		ArrayList<Territory> noHeaderBucket = new ArrayList<Territory>();

		// sort the territories in their respective "header" bucket
		for (String name : names) {
			i = allTerritories.iterator();
			
			final ArrayList<Territory> section_territories = new ArrayList<Territory>();

			while (i.hasNext()) {
				Territory territory = i.next();
				
				if (territory.getCity().compareToIgnoreCase(name) == 0 && !territory.isHidden()) {
					if (name.length() == 0)
						noHeaderBucket.add(territory);
					else
						section_territories.add(territory);
				}
			}
			
			// Set up the "header" if there is an actual header name
			if (name.length() > 0 && section_territories.size() > 0) {
				Collections.sort(section_territories, comp);
				sep_adapter.addSection(name, new TerritoryArrayAdapter(getActivity(), R.layout.territory_list_item, section_territories));
			}
		}

		// get the territories w/o cities
		if (noHeaderBucket.size() > 0) {
			Collections.sort(noHeaderBucket, comp);
			sep_adapter.addSection(getString(R.string.strOther), new TerritoryArrayAdapter(getActivity(), R.layout.territory_list_item, noHeaderBucket));
		}
	
		// Same dirty-flag rule for keeping the scroll position as the neighbourhood view.
		if (!mbIsDirty) saveListPos();
		mTerritoriesList.setAdapter(sep_adapter);
		if (!mbIsDirty)	restoreListPos();		

		mbIsDirty = false;

		mTerritoriesList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				if ((System.currentTimeMillis() - time) < 1000) return;

				Intent tlist = new Intent(getActivity(), TerritoryList.class);
				tlist.putExtra("TerritoryID", ((Territory)mTerritoriesList.getAdapter().getItem(position)).getId());
				startActivityForResult(tlist, 7);
				NowCardListCreator.resetLatestTerritory();
			}
		});
		
		PerfToSD.stop("CreateTerritoryTab");
	}	
	/**
	 * Lists every visible territory in one flat, unsectioned adapter, ordered by
	 * TerritoryDateComparator.
	 */
	private void populateTerritoryListDate() {
		PerfToSD.start();
		
		// set the text shown when the list is empty
		if (mEmptyText != null) mEmptyText.setText(getString(R.string.nfoAddTerritory));
		
		MinistryManager ministry 			= MinistryManager.getInstance(realm);
		List<Territory> allTerritories = ministry.getTerritories(realm);
		
		ArrayList<Territory> noHeaderBucket = new ArrayList<Territory>();
		
		// Hidden territories are excluded; this mode does no grouping.
		for (Territory t : allTerritories)
		    if (!t.isHidden())
		    	noHeaderBucket.add(t);
		
		// sort by date
		Collections.sort(noHeaderBucket, new TerritoryDateComparator());
		
		// set up adapter
		TerritoryArrayAdapter adapter = new TerritoryArrayAdapter(getActivity(), R.layout.territory_list_item, noHeaderBucket);
		
		// Runs regardless of mbIsDirty and leaves the flag unchanged. The first visible row of
		// whichever adapter was showing before, from any mode, becomes the restore target.
		saveListPos();
	
		mTerritoriesList.setAdapter(adapter);
		restoreListPos();
	
		mTerritoriesList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				if ((System.currentTimeMillis() - time) < 1000) return;
				
				Intent tlist = new Intent(getActivity(), TerritoryList.class);
				tlist.putExtra("TerritoryID", ((Territory)mTerritoriesList.getAdapter().getItem(position)).getId());
				startActivityForResult(tlist, 7);
				NowCardListCreator.resetLatestTerritory();
			}
		});
		
		PerfToSD.stop("CreateTerritoryTab");
	}
	
	/**
	 * Collects only hidden territories, grouped by region with an Other section for empty regions,
	 * and sets an empty-list message of its own.
	 */
	private void populateTerritoryListHidden() {
		PerfToSD.start();
		
		// set the text shown when the list is empty
		if (mEmptyText != null) mEmptyText.setText(getString(R.string.nfoNoHiddenTerritories));
		
		MinistryManager ministry 			= MinistryManager.getInstance(realm);
		AlphanumTerritoryComparator comp 	= new AlphanumTerritoryComparator();
		
		SeparatedListAdapter sep_adapter = new SeparatedListAdapter(getActivity(), R.layout.listheader);
		List<Territory> allTerritories = ministry.getTerritories(realm);
		
		// get the unique names for the regions of the hidden territories
		Iterator<Territory> i = allTerritories.iterator();		
		
		// Only regions of hidden territories become section names.
		Set<String> names = new TreeSet<String>(new CaseInsensitiveComparator());

		while (i.hasNext()) {
			Territory territory = i.next();
			
			if (territory.isHidden())
				names.add(territory.getRegion());
		}
		
		ArrayList<Territory> noHeaderBucket = new ArrayList<Territory>();
		
		// sort the territories in their respective "header" bucket
		for (String sectionName : names) {
			i = allTerritories.iterator();
			
			final ArrayList<Territory> section_territories = new ArrayList<Territory>();
			
			while (i.hasNext()) {
				Territory territory = i.next();
				
				// territories with an empty region go to the "other" bucket
				if (territory.getRegion().compareToIgnoreCase(sectionName) == 0 && territory.isHidden()) {
					if (sectionName.length() == 0)
						noHeaderBucket.add(territory);
					else
						section_territories.add(territory);
				}
			}
			
			// Set up the "header" if there is an actual header name
			if (sectionName.length() > 0) {
				Collections.sort(section_territories, comp);
				sep_adapter.addSection(sectionName, new TerritoryArrayAdapter(getActivity(), R.layout.territory_list_item, section_territories));
			}
		}
		
		// get the territories w/o regions
		if (noHeaderBucket.size() > 0) {
			Collections.sort(noHeaderBucket, comp);
			sep_adapter.addSection(getString(R.string.strOther), new TerritoryArrayAdapter(getActivity(), R.layout.territory_list_item, noHeaderBucket));
		}
		
		if (!mbIsDirty) saveListPos();
		mTerritoriesList.setAdapter(sep_adapter);
		if (!mbIsDirty)	restoreListPos();		
		
		mbIsDirty = false;
		
		mTerritoriesList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Also resets the now cards before opening the territory. This handler has no
				// one-second guard after a long press.
				NowCardListCreator.resetCards();
				
				Intent tlist = new Intent(getActivity(), TerritoryList.class);
				tlist.putExtra("TerritoryID", ((Territory)mTerritoriesList.getAdapter().getItem(position)).getId());
				startActivityForResult(tlist, 7);
				NowCardListCreator.resetLatestTerritory();
			}
		});
		
		PerfToSD.stop("CreateTerritoryTab");
	}
	
	/**
	 * Flat list of visible territories sorted with AlphanumTerritoryComparator, with no section
	 * headers.
	 */
	private void populateTerritoryListName() {
		PerfToSD.start();
		
		// set the text shown when the list is empty
		if (mEmptyText != null) mEmptyText.setText(getString(R.string.nfoAddTerritory));
		
		MinistryManager ministry 			= MinistryManager.getInstance(realm);		
		ArrayList<Territory> noHeaderBucket = new ArrayList<Territory>();
		List<Territory> allTerritories = ministry.getTerritories(realm);
		
		Iterator<Territory> i = allTerritories.iterator();
		while (i.hasNext()) { 
			Territory territory = i.next();
			if (!territory.isHidden()) {
				noHeaderBucket.add(territory);
			}
		}
		
		Collections.sort(noHeaderBucket, new AlphanumTerritoryComparator());
		TerritoryArrayAdapter adapter = new TerritoryArrayAdapter(getActivity(), R.layout.territory_list_item, noHeaderBucket);
		if (!mbIsDirty) saveListPos();
		mTerritoriesList.setAdapter(adapter);
		if (!mbIsDirty)	restoreListPos();		
		

		mbIsDirty = false;

		mTerritoriesList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// No long-press guard here, unlike the neighbourhood, city and date handlers.
				Intent tlist = new Intent(getActivity(), TerritoryList.class);
				tlist.putExtra("TerritoryID", ((Territory)mTerritoriesList.getAdapter().getItem(position)).getId());
				startActivityForResult(tlist, 7);
				NowCardListCreator.resetLatestTerritory();
			}
		});
		
		PerfToSD.stop("CreateTerritoryTab");
	}
	
	/**
	 * Offers 17 checkbox rows, all checked at first. Rows 0 to 13 and row 16 each select a visit
	 * type to reset; row 14 is passed to Visit.reset as its second flag and row 15 as its first.
	 * The confirm button walks every visit of every address on every street, resets the matching
	 * ones, then stamps and persists the territory.
	 */
	private void resetTerritory(final Territory territory) {
		ArrayList<String> lstItems = new ArrayList<String>();
		String[] menuTerritoryList = getResources().getStringArray(R.array.menuTerritoryList);
		
		// The order of this list fixes the checkbox indices read in the positive-button handler;
		// inserting or moving an entry shifts every index used there.
		lstItems.add(menuTerritoryList[0]);
		lstItems.add(menuTerritoryList[1]);
		lstItems.add(menuTerritoryList[17]);
		lstItems.add(menuTerritoryList[3]);
		lstItems.add(menuTerritoryList[5]);
		lstItems.add(menuTerritoryList[16]);
		lstItems.add(menuTerritoryList[14]);
		lstItems.add(menuTerritoryList[18]);
		
		lstItems.add(getString(R.string.strNoTrespassing));
		lstItems.add(getString(R.string.strLocked));
		lstItems.add(getString(R.string.lblInterested));
		lstItems.add(getString(R.string.strTractsBig));
		lstItems.add(getString(R.string.strNoAds));
		lstItems.add(getString(R.string.strAlreadyJW));
		lstItems.add(getString(R.string.strNotes));
		lstItems.add(getString(R.string.strVisitHistory));
		lstItems.add(getString(R.string.strPerPhone));
		
		// asI holds 17 entries, so bChecked indices 0 to 16 are valid.
		String [] asI 		= new String[lstItems.size()];
		lstItems.toArray(asI);

		final int iLength 		= asI.length;

		final boolean[] bChecked	= new boolean[iLength];
		for (int i = 0; i < iLength; i++) {bChecked[i] = true;}	

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMultiChoiceItems(asI, bChecked, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialogInterface, int item, boolean state) {
				// Records each toggle so the confirm handler sees the final choices.
				bChecked[item] = state;
			}
		});

		builder.setPositiveButton(R.string.strResetTerritory, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Rows 14 and 15 select no visit type; their states are forwarded to every reset
				// call below.
				final boolean bDoReset = bChecked[14];
				final boolean bKeepHistory = bChecked[15];
				
				for (Street street : territory.getStreets()) {
					for (Address address : street.getAddresses()) {
						// reset the visits of the checked types
						for (Visit visit : address.getVisits()) {
							// Each branch pairs a checkbox index with a visit type code, for
							// example row 0 with type 3 and row 16 with type 17. The first match
							// resets the visit and continue moves on, so a visit is reset at most
							// once, and types with no branch are never touched.
							int visitType = visit.getVisitType();
							
							if (bChecked[0] && (visitType == 3)) {
								visit.reset(bKeepHistory, bDoReset);
								continue;
							}
							else if (bChecked[1] && visitType == 2) {
								visit.reset(bKeepHistory, bDoReset);
								continue;
							}
							else if (bChecked[2] && visitType == 9) {
								visit.reset(bKeepHistory, bDoReset);
								continue;							
							}
							else if (bChecked[3] && visitType == 1) {
								visit.reset(bKeepHistory, bDoReset);
								continue;
							}
							else if (bChecked[4] && visitType == 0) {
								visit.reset(bKeepHistory, bDoReset);
								continue;
							}
							else if (bChecked[5] && visitType == 8) {
								visit.reset(bKeepHistory, bDoReset);
								continue;
							}
							else if (bChecked[6] && visitType == 7) {
								visit.reset(bKeepHistory, bDoReset);
								continue;
							}
							else if (bChecked[7] && visitType == 10) {
								visit.reset(bKeepHistory, bDoReset);
								continue;
							}
							else if (bChecked[8] && visitType == 11) {
								visit.reset(bKeepHistory, bDoReset);
								continue;
							}
							else if (bChecked[9] && visitType == 13) {
								visit.reset(bKeepHistory, bDoReset);
								continue;
							}
							else if (bChecked[10] && visitType == 4 && visit.getHouseHolder() != 0) {
								visit.reset(bKeepHistory, bDoReset);
								continue;
							}
							else if (bChecked[11] && visitType == 14) {
								visit.reset(bKeepHistory, bDoReset);
								continue;
							}
							else if (bChecked[12] && visitType == 15) {
								visit.reset(bKeepHistory, bDoReset);
								continue;
							}
							else if (bChecked[13] && visitType == 16) {
								visit.reset(bKeepHistory, bDoReset);
								continue;
							}
							else if (bChecked[16] && visitType == 17) {
								visit.reset(bKeepHistory, bDoReset);
								continue;
							}
						}
					}
				}
				
				// setDateCreated gets the current date. setLastUpdated changes the value that the
				// row date and TerritoryDateComparator read.
				territory.setDateCreated(new Date());
				territory.setLastUpdated();
				
				// Emptied so the notify that follows rebinds rows with recomputed statistics.
				if (mTerritoryInfoCache != null) mTerritoryInfoCache.clear();
				
				((BaseAdapter) mTerritoriesList.getAdapter()).notifyDataSetChanged();
				// Persists the territory through the shared Realm after its visits have been reset
				// in memory.
				MinistryManager.getInstance(realm).updateTerritory(realm, territory);
			}
		});

		builder.setNegativeButton(R.string.btnCancel, null);
		builder.setTitle(R.string.lblWhatToReset);
		builder.show();
	}
	
	/**
	 * Builds the action list for one territory with only the options that apply. Viewing and
	 * sending the card need an existing card file, opening in a browser needs a non-empty URL, and
	 * the hide/show and return/take-out labels follow the territory's current state. The integer
	 * given to each CommandListActionItem is the case number handled in the item-click switch.
	 */
	protected void createLongClickDialog(final Territory territory) {
		final String[] menuTerritoryTab = getResources().getStringArray(R.array.menuTerritoryTab);
		
        ListView modeList = new ListView(getActivity()); 
        
        ArrayList<CommandListItem> commands = new ArrayList<CommandListItem>();
        
        commands.add(new CommandListActionItem(menuTerritoryTab[0], R.drawable.map_edit, 0));
       
        // A null result means there is no card path; the file must also exist for the card actions
        // to be offered.
        String url = HelpFunctions.getTerritoryCard(territory,getContext());
        
        if (url != null) {        
    		File file = new File(url);
    		
    		if (file.exists()) {       		
                commands.add(new CommandListActionItem(menuTerritoryTab[2], R.drawable.map_view, 2));
                commands.add(new CommandListActionItem(getString(R.string.strSendCard), R.drawable.map_send, 5));
    		}
        }
        
        if (territory.getURL() != null && !territory.getURL().isEmpty())
        	commands.add(new CommandListActionItem(getString(R.string.strOpenInBrowser), R.drawable.browser, 10));
        
        commands.add(new CommandListActionItem(getString(R.string.lblShare), R.drawable.share, 4));
        commands.add(new CommandListActionItem(getString(R.string.lblStatistics), R.drawable.statistics, 3));
        
        if (!territory.isHidden())
        	commands.add(new CommandListActionItem(getString(R.string.strHideTerritory), R.drawable.mnu_show, 8));
        else
        	commands.add(new CommandListActionItem(getString(R.string.strShowTerritory), R.drawable.mnu_hide, 8));
        
        if (!territory.isReturned())
        	commands.add(new CommandListActionItem(getString(R.string.strMarkReturned), R.drawable.mnu_markreturned, 9));
        else
        	commands.add(new CommandListActionItem(getString(R.string.strTakeOutTerritory), R.drawable.mnu_getterritory, 9));    
       
        commands.add(new CommandListActionItem(getString(R.string.strResetTerritory), R.drawable.reset, 6));  
        commands.add(new CommandListActionItem(menuTerritoryTab[1], R.drawable.delete, 1));
        
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        builder.setTitle(getString(R.string.titleAction));
		
		// On light themes the builder forces the inverse background; otherwise the list's cache
		// colour hint is set to 0, which is transparent.
		if (mbIsLightTheme) builder.setInverseBackgroundForced(true);
		else modeList.setCacheColorHint(0);
        
        modeList.setAdapter(new CommandListAdaper(getActivity(), commands));
        
        // Created before the click listener so the listener can dismiss it. The list is attached
        // as its view just before show.
        final AlertDialog alertDialog = builder.create();

        modeList.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Dismissed first, and any failure to dismiss is ignored, so the chosen action
            	// still runs.
            	try {alertDialog.dismiss();} catch (Exception ex) {} 
            	
            	// Matches the ids given to CommandListActionItem above. Id 7 is never assigned, so
            	// there is no case for it.
            	switch((int)id) {
            	case 0:	// edit territory
                    Intent intent = new Intent(getActivity(), TerritoryAdder.class);
                    intent.putExtra("IsEditing", true);
                    intent.putExtra("Territory", territory.getId());
                    startActivityForResult(intent, 0);
            		break;
            	case 1:	// delete territory
            		// Plain deletion needs both checks to pass. A territory with interested
            		// persons or a helper link goes through ReturnTerritoryWizard with delete set
            		// to true, and its result arrives under request code 11.
            		if (!HelpFunctions.hasInterestedPersons(realm,territory) && !HelpFunctions.hasTerritoryHelperLink(territory)) {
	            		AlertDialog.Builder delBuilder = new AlertDialog.Builder(getActivity());
	            		delBuilder.setMessage(getString(R.string.lblDeleteTerritory))
	            		     .setCancelable(false)
	            		     .setPositiveButton(getString(R.string.lblDeleteYes), new DialogInterface.OnClickListener() {
	            		         public void onClick(DialogInterface dialog, int id) {
	            		        	// delete territory card if it is in the MA folder
	            		        	try {
		            		        	// The card is looked up again at confirm time. It is
		            		        	// removed only when it still exists and its path contains
		            		        	// StorageUtils.getMinistryAssistantDirectory. Any
		            		        	// exception is logged, and the territory removal still
		            		        	// runs.
		            		        	String url = HelpFunctions.getTerritoryCard(territory,getContext());
		        		        		
		        		        		if (url != null) {
		            		        		File file = new File(url);
		            		        		
		            		        		if (file.exists() && file.getAbsolutePath().contains(StorageUtils.getMinistryAssistantDirectory(getContext())))
		            		        			file.delete();
		            		        	}	        		        	
	            		        	} catch (Exception ex) 
	            		        	{
	            		        		LogToSD.write("Delete territory", HelpFunctions.getStackTrace(ex));
	            		        	}
	            		        	
	        		        		// delete the territory
	        		        		MinistryManager.getInstance(realm).removeTerritory(realm, territory,getContext());
	        		        		
	        		        		// Rebuilds the current mode from storage, then resets the
	        		        		// now-card caches and recalculates study counts.
	        		        		updateList();
	            		    
	        		        		NowCardListCreator.resetLatestTerritory();
	        		        		NowCardListCreator.resetMinistryStatistics();
	        		        		NowCardListCreator.resetOldVisits();
	        		        		NowCardListCreator.resetPinnedVisits();
	        		        		NowCardListCreator.resetScheduledVisits();
	        		        		NowCardListCreator.resetVisitsAboutNow();
	        		        		
	        		        		HelpFunctions.updateNumberOfStudies(realm,getContext());
	            		         }
	            		     })
	            		     .setNegativeButton(getString(R.string.lblDeleteNo), new DialogInterface.OnClickListener() {
	            		         public void onClick(DialogInterface dialog, int id) {
	            		              dialog.cancel();
	            		         }
	            		     }).setTitle(getString(R.string.lblDelete));
	            		delBuilder.create().show();
            		} else {
            			Intent saveintent = new Intent(getActivity(), ReturnTerritoryWizard.class);
                        saveintent.putExtra("id", territory.getId());
                        saveintent.putExtra("delete", true);
                        startActivityForResult(saveintent, 11);
            		}
            		break;
            	case 2:	// view card
            		// The card path and file are checked again here rather than relying on the
            		// state when the dialog opened.
            		String url = HelpFunctions.getTerritoryCard(territory,getContext());
            		
            		if (url != null) {
	            		File file = new File(url);
	            		if (file.exists()) {
	            			Intent inti = new Intent();
	            			inti.setAction(Intent.ACTION_VIEW);
	            			inti.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	            			String mime = HelpFunctions.getMimeType(url);
	            			Uri contentUri = ContentUriProvider.getUriForFile(getContext(),file);
	            			// queryIntentActivities runs before data and type are set, so it
	            			// matches on ACTION_VIEW alone. Every resolved package receives read
	            			// and write permission for the content URI.
	            			List<ResolveInfo> resInfoList =getContext().getPackageManager().queryIntentActivities(inti, PackageManager.MATCH_DEFAULT_ONLY);
	            			  for (ResolveInfo resolveInfo : resInfoList) {
	            			    String packageName = resolveInfo.activityInfo.packageName;
	            			    getContext().grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
	            			  }
	            			inti.setDataAndType(contentUri, mime);
		                      try
		                      {
		                          startActivity(inti);

		                      }
		                      catch (ActivityNotFoundException ex_Actv)
		                      {
		                          // retry with a generic image type when no viewer handles the exact type
		                          if (mime == null) mime = new String();

		                          if (mime.contains("image/"))
		                              mime = "image/*";

		                          inti.setDataAndType(ContentUriProvider.getUriForFile(getContext(),file),mime);
		                          try
		                          {
		                              startActivity(inti);

		                          } catch (ActivityNotFoundException ex) {
		                              // A second failure ends the action with a toast.
		                              Toast.makeText(getActivity(), getString(R.string.errCouldNotGetPicture), Toast.LENGTH_SHORT).show();
		                              return;
		                          }
		                      }
	            		}
            		}
            		break;
         
            	case 3: // Territory statistics
            		Intent intent_o = new Intent(getActivity(), TerritoryOverviewDialog.class);
            		intent_o.putExtra("TerritoryID", territory.getId());
            		startActivity(intent_o);
            		
            		break;
            	case 4: // Share
            		// Choose share type
            		final CharSequence[] items = {getString(R.string.lblShareText), getString(R.string.lblShareData)};

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setTitle(getString(R.string.lblShare));
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                    		final Territory terr = territory;
                    		StringBuilder sb = new StringBuilder();
                    		// The share title is a fixed prefix followed by the territory name or,
                    		// when the name is empty, by the joined street names.
                    		sb.append("MA Export");
                    		
                    		if (terr.getName() != null && terr.getName().length() > 0) {
                    			sb.append(": ").append(terr.getName());
                    		} else {
	            				StringBuilder adrs = new StringBuilder();
	            				
	            				for (Street str : terr.getStreets()) {
	            					if (adrs.length() > 0) adrs.append(", ");
	            					
	            					adrs.append(str.getName());
	            				}
	            				
	            				// The joined names are cut to 20 characters. Example: streets Oak
	            				// Street, Elm Road and Pine Way join to Oak Street, Elm Road, Pine
	            				// Way, which is cut to Oak Street, Elm Road.
	            				sb.append(": ").append(adrs.substring(0, Math.min(adrs.length(), 20)));
                    		}
                    		
                    		// Choice 0 shares as text with a fixed four-flag option set; choice 1
                    		// sends the data form.
                    		if (item == 0) {
	            				boolean[] options = {true,true,true,false};
	            				
	            				ShareUtils.sendTerritoryAsText(realm, getActivity(),sb.toString(),territory,options);
                    		} else {
	            				ShareUtils.sendTerritoryAsData(realm, getActivity(),sb.toString(),territory);
	            			}
                       }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
            		break;
            	case 5: // Send Card
            		// Reassigns the url variable declared in the view-card case. The file is not
            		// checked for existence here; the menu offered this action only when the file
            		// existed as the dialog opened.
            		url = HelpFunctions.getTerritoryCard(territory,getContext());
            		
            		if (url != null) {
	            		File file = new File(url);
	            		
	            		Uri fileUri = ContentUriProvider.getUriForFile(getContext(),file);
	            		
				       	Intent share = new Intent(Intent.ACTION_SEND);
				  
				    	// The type is always image/jpg, whatever the card's extension. The
				    	// read-grant flag lets the chosen app open the content URI.
				    	share.setType("image/jpg");
				    	share.putExtra(Intent.EXTRA_STREAM, fileUri);
				    	share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				    	
				    	startActivity(Intent.createChooser(share,getString(R.string.strSendCard)));
            		}
            		break;
            	case 6:
            		// resetTerritory asks which visit types to reset and changes nothing until
            		// confirmed.
            		resetTerritory(territory);
            		break;
            	case 8: // Hide/unhide territory
            		// Flips the hidden flag, persists it and rebuilds, which moves the territory
            		// between the hidden view and the other views.
            		territory.hide(!territory.isHidden());
        			MinistryManager.getInstance(realm).updateTerritory(realm, territory); 
        			updateList();
            		break;
            	case 9: // Return territory
            		// A returned territory is taken out again at once, with its creation date set
            		// to now. Returning one needs the same checks as deletion; with interested
            		// persons or a helper link, the wizard runs with delete set to false.
            		if (territory.isReturned()){
            			territory.setDateCreated(new Date());
            			territory.returnTerritory(!territory.isReturned());
            			MinistryManager.getInstance(realm).updateTerritory(realm, territory);
            			
            			((BaseAdapter)mTerritoriesList.getAdapter()).notifyDataSetChanged();
            			}
            		else {
            			if  (!HelpFunctions.hasInterestedPersons(realm,territory)  && !HelpFunctions.hasTerritoryHelperLink(territory)) {
                			territory.returnTerritory(!territory.isReturned());
                			MinistryManager.getInstance(realm).updateTerritory(realm, territory);
                			
                			((BaseAdapter)mTerritoriesList.getAdapter()).notifyDataSetChanged();
                		} else {
                			Intent saveintent = new Intent(getActivity(), ReturnTerritoryWizard.class);
                            saveintent.putExtra("id", territory.getId());
                            saveintent.putExtra("delete", false);
                            startActivityForResult(saveintent, 11);
                		}
            		}
            		break;
            	case 10: // Open in browser

                    // Disable the web alias of the ImportDialog
                    ComponentName importDialogAliasWeb = new ComponentName("com.caldanix.fieldservice","com.caldanix.fieldservice.ImportDialogAliasWeb");
                    // The alias component is switched off before the browser starts. DONT_KILL_APP
                    // keeps the running process alive through the change.
                    getActivity().getPackageManager().setComponentEnabledSetting(importDialogAliasWeb, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    Intent webBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(territory.getURL()));
                    try {
                        startActivity(webBrowserIntent);
                    } catch (ActivityNotFoundException ex) {
                        // no app can open this address; the alias is still re-enabled below
                    }

                    // Schedule ImportProxyWebEnablerReceiver to run in one second
                    AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                    Intent enableIntent = new Intent(getContext(), ImportProxyWebEnablerReceiver.class);
                    // The fixed request code with FLAG_UPDATE_CURRENT makes repeated taps reuse
                    // one PendingIntent. FLAG_IMMUTABLE supplies the mutability flag that newer
                    // Android versions require.
                    PendingIntent pIntent = PendingIntent.getBroadcast(getContext(), 71638, enableIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    Calendar calendar = Calendar.getInstance();
                    // The target is one second from now on the wall clock. RTC_WAKEUP fires even
                    // while the device sleeps, though set is inexact on newer Android versions and
                    // may deliver later.
                    calendar.add(Calendar.SECOND, 1);

                    alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pIntent);
            		break;
            	}
            }
        });
        
        alertDialog.setView(modeList); 
        alertDialog.show();
	}

	
	/**
	 * Requests 0 (editor) and 11 (return wizard) rebuild the list only on RESULT_OK, and 11 also
	 * resets the now cards. Request 7 (TerritoryList) redraws the current rows whatever the
	 * result, without rebuilding or clearing cached statistics.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		// if we are just editing the territory
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			updateList();
		}
		else if (requestCode == 7 && mTerritoriesList != null) {	
			((BaseAdapter)mTerritoriesList.getAdapter()).notifyDataSetChanged(); 
		}
		else if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
			updateList();
			
    		NowCardListCreator.resetLatestTerritory();
    		NowCardListCreator.resetMinistryStatistics();
    		NowCardListCreator.resetOldVisits();
    		NowCardListCreator.resetPinnedVisits();
    		NowCardListCreator.resetScheduledVisits();
    		NowCardListCreator.resetVisitsAboutNow();
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * getChildAt(0) is null when no rows are laid out, and the offset then falls back to 0.
	 */
	private void saveListPos() {
		miSavedIndex 	= mTerritoriesList.getFirstVisiblePosition(); 
		View v 			= mTerritoriesList.getChildAt(0);
		miSavedTop 		= (v == null) ? 0 : v.getTop();
	}
	
	/**
	 * Skips index 0 and the initial -1, leaving the list where setAdapter put it. Example: index 3
	 * with top -40 scrolls row 3 back to 40 pixels above the list's top edge.
	 */
	private void restoreListPos() {
		if (miSavedIndex > 0)
			mTerritoriesList.setSelectionFromTop(miSavedIndex, miSavedTop);
	}
	
	/**
	 * Binds each Territory to a territory_list_item row using the view-holder pattern. The row's
	 * more-options image is a second way to open the action dialog.
	 */
	class TerritoryArrayAdapter extends ArrayAdapter<Territory> {
        private final Activity context;
        
        private final ArrayList<Territory> items;
        private final int mlayoutID;
        
        TerritoryArrayAdapter(Activity context, int layoutID, ArrayList<Territory> items) {
            super(context, layoutID, items);
            this.items 		= items;
            this.mlayoutID 	= layoutID;
            this.context 	= context;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	TerritoryViewHolder holder;
        	
            // Views are looked up and the click listener is created only for a freshly inflated
            // row; recycled rows reuse the holder stored in their tag.
            if (convertView == null) {
		        LayoutInflater inflater = context.getLayoutInflater();
		        
		        holder = new TerritoryViewHolder();
		        
		        // Inflated with a null parent, so this call does not apply the root's layout
		        // params from XML.
		        convertView = inflater.inflate(mlayoutID, null, true);

		        holder.lblName 				= (TextView)convertView.findViewById(R.id.lblTerritoryName);
		        holder.lblDate 				= (TextView)convertView.findViewById(R.id.lblTerritoryLastDate);
		        holder.lblStreets 			= (TextView)convertView.findViewById(R.id.lblTerritoryStreets);
		        holder.lblNumAddresses 		= (TextView)convertView.findViewById(R.id.txtNumAddresses);
		        holder.lblAddressesLeft 	= (TextView)convertView.findViewById(R.id.txtAddressesLeft);
		        holder.lblNumInterested 	= (TextView)convertView.findViewById(R.id.txtNumPersons);
		        holder.lblPercentDone		= (TextView)convertView.findViewById(R.id.txtPercentDone);
		        
		        holder.imgMoreImage			= (ImageView)convertView.findViewById(R.id.imgMoreOptions);
		        holder.imgTerritoryType		= (ImageView)convertView.findViewById(R.id.imgSmallTerritory);
		        holder.imgTerritoryReturned	= (ImageView)convertView.findViewById(R.id.imgTerritoryReturned);
		        
		        holder.imgMoreImage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The position is read from the tag at click time because the same
						// listener serves whatever item the recycled row currently shows.
						final int pos = (Integer)v.getTag();
						createLongClickDialog(getItem(pos)); 
					}
				});
		        
		        FractionalTouchDelegate.setupDelegate(convertView.findViewById(R.id.layoutContainer), holder.imgMoreImage, new RectF(0.8f, 0f, 1.0f, 0.8f));
		        
                convertView.setTag(holder); 
            }
            else 
            {
            	holder = (TerritoryViewHolder)convertView.getTag();
            }
            
            Territory territory = items.get(position);
            
            if (territory != null) {
            	holder.lblName.setText(territory.getName());
            	
            	// Formats with the default locale's default date style.
            	java.text.DateFormat df = DateFormat.getDateInstance();
            	holder.lblDate.setText(df.format(territory.getLastUpdated()));
            	holder.lblStreets.setText(getStreets(territory));
            	
            	// Statistics come from the fragment-level cache, so scrolling does not recompute
            	// them.
            	TerritoryStatistics sto = getTerritoryStatistics(territory);
            	
            	holder.lblNumAddresses.setText(String.valueOf(sto.numAddresses));
            	holder.lblAddressesLeft.setText(String.valueOf(sto.numAddressesLeft));
            	holder.lblNumInterested.setText(String.valueOf(sto.numInterested));
            	// percentDone is printed as is with a percent sign appended, for example 75
            	// becomes 75%.
            	holder.lblPercentDone.setText(String.valueOf(sto.percentDone) + "%");
            	
            	// Updated on every bind so the click handler resolves the item now shown.
            	holder.imgMoreImage.setTag(position);
              	
            	holder.imgTerritoryReturned.setVisibility(territory.isReturned() ? View.VISIBLE : View.INVISIBLE);
            	
            	// Icon precedence is phone, then rural, then building with street, then building
            	// alone, else street. Each has a light and a dark drawable chosen by
            	// mbIsLightTheme.
            	if (sto.bIsPhone)
            		holder.imgTerritoryType.setImageResource((mbIsLightTheme) ? R.drawable.territory_phone : R.drawable.territory_phone_dark);
            	else if (sto.bIsRural)
            		holder.imgTerritoryType.setImageResource((mbIsLightTheme) ? R.drawable.territory_rural : R.drawable.territory_rural_dark);
            	else if (sto.bIsBuilding && sto.bIsStreet)
            		holder.imgTerritoryType.setImageResource((mbIsLightTheme) ? R.drawable.territory_street_building : R.drawable.territory_street_building_dark);
            	else if (sto.bIsBuilding)
            		holder.imgTerritoryType.setImageResource((mbIsLightTheme) ? R.drawable.territory_building : R.drawable.territory_building_dark);
            	else
            		holder.imgTerritoryType.setImageResource((mbIsLightTheme) ? R.drawable.territory_street : R.drawable.territory_street_dark);
            }            
            
            return convertView;
        }
        
        /**
         * Joins street names with a comma and space, for example Oak Street and Elm Road give Oak
         * Street, Elm Road. A territory with no streets gives an empty string.
         */
        protected String getStreets(Territory territory) {
        	StringBuilder sb = new StringBuilder();
        	
            for (Street str : territory.getStreets()) {      
            	if (sb.length() > 0) sb.append(", ");
            	
            	sb.append(str.getName());
            }
                   
            return sb.toString();
        }
    }
	
	/**
	 * Holds a row's views so recycled rows skip findViewById; stored as the row's tag.
	 */
	static class TerritoryViewHolder {
    	public TextView lblName;
		public TextView lblDate;
		public TextView lblStreets;
		public TextView lblNumAddresses;
		public TextView lblAddressesLeft;
		public TextView lblNumInterested;
		public TextView lblPercentDone;
		
		public ImageView imgMoreImage;
		public ImageView imgTerritoryType;
		public ImageView imgTerritoryReturned;
    }
	
	/**
	 * Sorts by getLastUpdated in descending order by comparing t2 against t1, so a territory
	 * updated yesterday comes before one updated last week.
	 */
	public class TerritoryDateComparator implements Comparator<Territory> {
		@Override
			public int compare(Territory t1, Territory t2) {
				return t2.getLastUpdated().compareTo(t1.getLastUpdated());
		}
	}
}
