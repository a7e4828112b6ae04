/*
 * Shows the territories as a list of cards, grouped or sorted by a display type, and offers a
 * command dialog per territory for editing, deleting, viewing or sharing the card image,
 * exporting, hiding, returning and resetting. A Realm instance opened in onAttach and closed in
 * onDetach backs every query. updateList dispatches on the display type to one of five populate
 * methods, each building TerritoryArrayAdapter instances (wrapped in a SeparatedListAdapter for
 * grouped views) and installing them on the ListView. Rows read territory statistics through a
 * cache keyed by id, cleared in onResume and after a reset. Long presses and the row's more button
 * both open createLongClickDialog, whose actions either store changes through MinistryManager and
 * refresh the list, or start activities whose results return through onActivityResult under
 * request codes 0, 7 and 11.
 */
package com.caldanix.fieldservice;

import android.annotation.SuppressLint;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.caldanix.fieldservice.helpfunctions.AlphanumTerritoryComparator;
import com.caldanix.fieldservice.helpfunctions.FractionalTouchDelegate;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.ImportProxyWebEnablerReceiver;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.PerfToSD;
import com.caldanix.fieldservice.internal.Address;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.Street;
import com.caldanix.fieldservice.internal.Territory;
import com.caldanix.fieldservice.internal.TerritoryStatistics;
import com.caldanix.fieldservice.internal.Visit;
import com.caldanix.fieldservice.ui.CommandListActionItem;
import com.caldanix.fieldservice.ui.CommandListAdaper;
import com.caldanix.fieldservice.ui.CommandListItem;
import com.caldanix.fieldservice.ui.SeparatedListAdapter;
import com.caldanix.fieldservice.ui.ThemeManager;
import com.caldanix.fieldservice.ui.nowcards.NowCardListCreator;

import io.realm.Realm;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.parceler.Parcels;

/**
 * The hosting activity must implement AddNewTerritoryListner, since onAttach throws otherwise.
 * Callers set the display type and then call updateList, because setDisplayType alone draws
 * nothing.
 */
public class TerritoryTabFragment extends Fragment {
	
	/**
	 * Opened in onAttach and closed in onDetach; every MinistryManager call here passes it, so
	 * list population and dialog actions rely on the fragment being attached.
	 */
	Realm realm;
	
	/**
	 * Holds the looked-up child views of one card row, so getView calls findViewById only once per
	 * inflated row; it is stored as the row's tag.
	 */
	static class TerritoryViewHolder {
		TextView lblName;
		TextView lblDate;
		TextView lblStreets;
		TextView lblNumAddresses;
		TextView lblAddressesLeft;
		TextView lblNumInterested;
		TextView lblPercentDone;
		ImageView imgMoreImage;
		ImageView imgTerritoryType;
		ImageView imgTerritoryReturned;
	}
	
	/**
	 * True until the first population and again after setDisplayType changes the type; while true
	 * the populate methods skip saving and restoring the scroll position, so a newly chosen view
	 * starts at the top.
	 */
	private boolean mbIsDirty = true;
	/**
	 * Pixel offset of the first visible row's top edge, captured by saveListPos; 0 when the list
	 * has no children.
	 */
	private int miSavedTop = 0;
	/**
	 * Adapter index of the first visible row at the last save; restoreListPos ignores values of 0
	 * or below.
	 */
	private int miSavedIndex = -1;
	private TextView mEmptyText;
	/**
	 * Time of the last long press on the list; three of the item-click handlers ignore a click
	 * arriving less than 1000 ms after it.
	 */
	private long time = 0;
	/**
	 * Read once in onCreateView; selects grey icons on light themes and white icons otherwise, and
	 * also changes how the command dialog is styled.
	 */
	private boolean mbIsLightTheme;
	
	/**
	 * The hosting activity, set in onAttach and cleared in onDetach; the empty-text click forwards
	 * to it only while it is non-null.
	 */
	private AddNewTerritoryListner listener;
	
	/**
	 * Changing the type only marks the list dirty and nothing is redrawn until updateList runs;
	 * setting the same type again leaves the scroll-keeping behaviour as it was.
	 */
	public void setDisplayType(int type)
	{
		if(meTerritoryDisplayType != type)
		{
			meTerritoryDisplayType = type;
			mbIsDirty = true;
		}
	}
	
	/**
	 * Callback through which a tap on the empty-list text asks the hosting activity to add a
	 * territory.
	 */
	public interface AddNewTerritoryListner
	{
		public void onAddNewTerritory();
	}
	
	/**
	 * Binds one list of territories to card rows; the grouped views create one per section and the
	 * flat views one for the whole list. The same list object is handed to ArrayAdapter and kept
	 * in items, so getItem and items.get read the same entries.
	 */
	class TerritoryArrayAdapter extends ArrayAdapter<Territory> {
		final ArrayList<Territory> items;
		final int mlayoutID;
		final Activity context;

		/**
		 * Reuses a recycled row when one is given, otherwise inflates the layout, caches its child
		 * views in a TerritoryViewHolder and wires the more button once. Every call then rebinds
		 * all labels and icons from items at the position, so nothing from the row's previous
		 * territory remains; a null entry returns the row without rebinding.
		 */
		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View rowView = convertView;
			TerritoryViewHolder viewHolder;
			
			if (rowView == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				viewHolder = new TerritoryViewHolder();
				
				// With a null root the attach flag has no effect and the layout's own root
				// parameters are not applied; the ListView adds the returned row itself.
				rowView = inflater.inflate(mlayoutID, null, true);
				
				viewHolder.lblName = (TextView) rowView.findViewById(R.id.lblTerritoryName);
				viewHolder.lblDate = (TextView) rowView.findViewById(R.id.lblTerritoryDate);
				viewHolder.lblStreets = (TextView) rowView.findViewById(R.id.lblTerritoryStreets);
				viewHolder.lblNumAddresses = (TextView) rowView.findViewById(R.id.lblTerritoryAddresses);
				viewHolder.lblAddressesLeft = (TextView) rowView.findViewById(R.id.lblTerritoryAddressesLeft);
				viewHolder.lblNumInterested = (TextView) rowView.findViewById(R.id.lblTerritoryInterested);
				viewHolder.lblPercentDone = (TextView) rowView.findViewById(R.id.lblTerritoryPercentDone);
				viewHolder.imgMoreImage = (ImageView) rowView.findViewById(R.id.btnTerritoryMore);
				viewHolder.imgTerritoryType = (ImageView) rowView.findViewById(R.id.imgISType);
				viewHolder.imgTerritoryReturned = (ImageView) rowView.findViewById(R.id.imgTerritoryReturned);
				
				// Set once per inflated row; the clicked position comes from the tag rebound on
				// every getView call, so a recycled row opens the territory it currently shows
				// rather than the one it was created for.
				viewHolder.imgMoreImage.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// The position is within this adapter's own list, which in grouped views
						// is a single section, so getItem returns that section's entry.
						int pos = (Integer) v.getTag();
						createLongClickDialog(getItem(pos));
					}
					
				});
				
				// Set up once per inflated row together with the click listener, tying the
				// indicator layout to the more button with the given RectF.
				FractionalTouchDelegate.setupDelegate(rowView.findViewById(R.id.Territory_layoutIndicators), 
						viewHolder.imgMoreImage, new RectF(0.8f, 0.0f, 1.0f, 0.8f));
								
				rowView.setTag(viewHolder);
			}
			else
			{
				// A recycled row always carries the holder attached when it was inflated.
				viewHolder = (TerritoryViewHolder)rowView.getTag();
			}
			
			Territory ter = items.get(position);
			if (ter != null) {
				viewHolder.lblName.setText(ter.getName());
		        DateFormat df = DateFormat.getDateInstance();
		        // Uses the default locale's date style.
		        viewHolder.lblDate.setText(df.format(ter.getLastUpdated()));
		        viewHolder.lblStreets.setText(getStreets(ter));
		        
		        
		        // Statistics come from the fragment-wide cache, so rebinding the same territory
		        // while scrolling reuses the stored object instead of recomputing it.
		        TerritoryStatistics tStats = getTerritoryStatistics(ter);
		        viewHolder.lblNumAddresses.setText(String.valueOf(tStats.numAddresses));
		        viewHolder.lblAddressesLeft.setText(String.valueOf(tStats.numAddressesLeft));
		        viewHolder.lblNumInterested.setText(String.valueOf(tStats.numInterested));
		        // For example a percentDone of 42 is shown as 42%.
		        viewHolder.lblPercentDone.setText(String.valueOf(tStats.percentDone) + "%");
		        
		        // Refreshed on every bind because rows are recycled; the more-button listener
		        // reads this tag.
		        viewHolder.imgMoreImage.setTag(Integer.valueOf(position));
		        
		        // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not
		        // shift with the returned state.
		        viewHolder.imgTerritoryReturned.setVisibility(ter.isReturned() ? View.VISIBLE : View.INVISIBLE);
		        
		        // Icons follow a precedence: phone before rural, rural before building, a
		        // territory that is both building and street gets the combined icon before the
		        // plain building one, and anything else gets the car icon. Each branch takes the
		        // grey variant on light themes and the white one otherwise.
		        if (tStats.bIsPhone) 
		        	viewHolder.imgTerritoryType.setImageResource(mbIsLightTheme ? R.drawable.ic_phone_incircle_grey600_48dp : R.drawable.ic_phone_incircle_white_48dp);
		        else if (tStats.bIsRural) 
		        	viewHolder.imgTerritoryType.setImageResource(mbIsLightTheme ? R.drawable.ic_map_grey600_48dp : R.drawable.ic_map_white_48dp);
		        else if (tStats.bIsBuilding && tStats.bIsStreet) 
		        	viewHolder.imgTerritoryType.setImageResource(mbIsLightTheme ? R.drawable.ic_house_incircle_with_arrows_grey600_48dp : R.drawable.ic_house_incircle_white_48dp);
		        else if (tStats.bIsBuilding) 
		        	viewHolder.imgTerritoryType.setImageResource(mbIsLightTheme ? R.drawable.ic_building_incircle_grey600_48dp : R.drawable.ic_building_incircle_white_48dp);
		        else 
		        	viewHolder.imgTerritoryType.setImageResource(mbIsLightTheme ? R.drawable.ic_car_incircle_grey600_48dp : R.drawable.ic_car_incircle_white_48dp);
			}

			return rowView;
		}

		/**
		 * Joins the street names with a comma and space; streets North and Main give "North,
		 * Main", and a territory without streets gives an empty string.
		 */
		protected String getStreets(Territory ter) {
			String streets = "";
			for (Street street : ter.getStreets()) {
				if (streets.length() > 0)
					streets += ", ";
				streets += street.getName();
			}

			return streets;
		}

		/**
		 * Keeps the activity for inflating rows and the layout id for new rows.
		 */
		TerritoryArrayAdapter(Activity context, int layoutID,
				ArrayList<Territory> territories) {
			super(context, layoutID, territories);
			this.items = territories;
			this.mlayoutID = layoutID;
			this.context = context;
		}
	}
	
	/**
	 * Statistics keyed by territory id, filled lazily by getTerritoryStatistics and emptied in
	 * onResume and after a reset.
	 */
	private HashMap<Long, TerritoryStatistics> mTerritoryInfoCache = new HashMap<Long, TerritoryStatistics>();
    /**
     * Null until onCreateView inflates the territory layout; it stays null when the restore layout
     * is shown, which is what makes updateList return early.
     */
    private ListView mTerritoriesList;
    /**
     * Selects the populate method in updateList: 0 grouped by region, 1 grouped by city, 2 by last
     * update, 3 by name, 4 hidden territories grouped by region.
     */
    private int meTerritoryDisplayType = 0;
    
    // Get (and cache) the stats of a territory
    public TerritoryStatistics getTerritoryStatistics(Territory terr)
    {
    	if (mTerritoryInfoCache == null)
    		mTerritoryInfoCache = new HashMap<Long, TerritoryStatistics>();
    	
    	// On a miss the statistics are computed once by Territory.calcStatsObject and stored under
    	// the territory's id, so later calls for that id return the same object until the cache is
    	// cleared.
    	TerritoryStatistics ret = mTerritoryInfoCache.get(terr.getId());
    	if (ret == null) {
    		ret = Territory.calcStatsObject(terr);
    		mTerritoryInfoCache.put(terr.getId(), ret);
    	}
    	
    	return ret;
    }

	/**
	 * When MinistryManager has no instance the restore layout is returned and none of the fields
	 * below are set, leaving mTerritoriesList null. Otherwise the list gets its empty view, whose
	 * click forwards to the listener, and is registered for context menus. The list is not filled
	 * here; that waits for updateList.
	 */
	@SuppressWarnings("null")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
		// Make sure we have access to ministries to work with
		if (MinistryManager.getInstance(realm) == null)
			return inflater.inflate(R.layout.tab_restore, container, false);
        
        // Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.tab_territory, container, false);
		
		// Get the light theme
        mbIsLightTheme = ThemeManager.isLightTheme(getActivity());
		
		// Setup the ListView
        mTerritoriesList = (ListView) view.findViewById(R.id.lstTerritories);
        
        // Add empty text
        mEmptyText = (TextView) view.findViewById(R.id.txtTerritoryEmpty);
        // The empty text appears whenever the installed adapter has no items; each populate method
        // sets its wording before installing an adapter.
        mTerritoriesList.setEmptyView(mEmptyText);
        
        // Setup event listener
        mEmptyText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// listener is null after onDetach, so a late click does nothing.
				if (listener != null)
					listener.onAddNewTerritory();
				
			}
		});
        
		// Long presses on the list now reach onCreateContextMenu, which opens the command dialog
		// instead of filling the menu.
		registerForContextMenu(mTerritoriesList);

		return view;
	}
	
	/**
	 * Opens the Realm before any view work so the MinistryManager check in onCreateView has an
	 * instance to use. A context that does not implement AddNewTerritoryListner makes this throw
	 * ClassCastException.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		// get an instance of the realm
		realm = Realm.getDefaultInstance();
		
		// Assign listener
		if (context instanceof AddNewTerritoryListner)
			listener = (AddNewTerritoryListner) context;
		else
			throw new ClassCastException(context.toString() + " must implemenet AddNewTerritoryListner");
	}
	
	/**
	 * Clears the listener and closes the Realm obtained in onAttach, so each getDefaultInstance
	 * call is matched by one close.
	 */
	@Override
	public void onDetach() {
		
		super.onDetach();
		
		listener = null;
		realm.close();
	}
	
	/**
	 * Handles only the territory list: it stamps time so the click handlers can drop a click
	 * following the press, looks up the pressed territory through the list's current adapter, and
	 * opens the command dialog.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        switch (v.getId()) {
            case R.id.lstTerritories:
                time = System.currentTimeMillis();
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                Territory ter = (Territory) mTerritoriesList.getAdapter().getItem(info.position);
                createLongClickDialog(ter);
                break;
        }
    }
	
	// Public method to refresh the listview
    public void updateList() {
    	// Returns without doing anything before onCreateView or when the restore layout was shown.
    	if (mTerritoriesList == null)
    		return;
    	// Values outside 0 to 4 match no case and leave the list as it is.
    	switch (meTerritoryDisplayType) {
	    	case 0:
	    		populateTerritoryListNeighbourhood();
	    		break;
	    	case 1:
	    		populateTerritoryListCity();
	    		break;
	    	case 2:
	    		populateTerritoryListDate();
	    		break;
	    	case 3:
	    		populateTerritoryListName();
	    		break;
	    	case 4:
	    		populateTerritoryListHidden();
	    		break;
    	}
    }
    
    /**
     * Emptying the cache here makes rows recompute their statistics the next time they are bound
     * after the fragment resumes.
     */
    @Override
    public void onResume() {
    	if (mTerritoryInfoCache != null)
    		mTerritoryInfoCache.clear();
    	
    	super.onResume();
    }

	/**
	 * Groups visible territories into sections by region. Region names are first gathered into a
	 * set sorted by TerritoryTab.CaseInsensitiveComparator; then for each name every territory is
	 * scanned and matched ignoring case, so the work grows with regions times territories. Hidden
	 * territories are skipped, a region whose territories are all hidden gets no header, and
	 * territories with an empty region are appended last under the neighbourhood_empty heading.
	 * For example two visible North territories and one without a region give a North section of
	 * two cards followed by an empty-region section of one.
	 */
	private void populateTerritoryListNeighbourhood() {

		PerfToSD.start();

		if (mEmptyText != null)
			mEmptyText.setText(getString(R.string.no_territories));

		MinistryManager ministry = MinistryManager.getInstance(realm);
		Comparator<Territory> compareinatorExpression = new AlphanumTerritoryComparator();

		SeparatedListAdapter adapter = new SeparatedListAdapter(getActivity(), R.layout.list_header);

		List<Territory> territories = ministry.getTerritories(realm);
		Set<String> sortedRegs = new TreeSet<String>(
				new TerritoryTab.CaseInsensitiveComparator());
		for (Territory terr : territories) {
			sortedRegs.add(terr.getRegion());
		}

		// Collect the ones without a region
		ArrayList<Territory> emptyTerritories = new ArrayList<Territory>();

		// Go through all the regions
		for (String regionName : sortedRegs) {
			// A fresh iterator per region because the whole list is rescanned for each name.
			Iterator<Territory> it = territories.iterator();

			ArrayList<Territory> sectionTerritories = new ArrayList<Territory>();

			// Get all the territorys in a region
			while (it.hasNext()) {
				Territory ter = it.next();
				if (ter.getRegion().compareToIgnoreCase(regionName) == 0) {
					if (!ter.isHidden()) {
						// The empty region is a single entry in the set, so these territories are
						// gathered only once, in the pass for that entry.
						if (regionName.length() == 0) {
							// The ones with no region
							emptyTerritories.add(ter);
						} else {
							sectionTerritories.add(ter);
						}
					}
				}
			}
			// Empty-region territories never land in sectionTerritories, so besides skipping the
			// empty name this check only drops regions whose territories are all hidden.
			if (regionName.length() > 0 && sectionTerritories.size() > 0) {
				Collections.sort(sectionTerritories, compareinatorExpression);
				TerritoryArrayAdapter tempAdapter = new TerritoryArrayAdapter(
						getActivity(), R.layout.card_territory, sectionTerritories);
				adapter.addSection(regionName, tempAdapter);
			}
		}

		// And now add the empty ones to the END
		if (emptyTerritories.size() > 0) {
			Collections.sort(emptyTerritories, compareinatorExpression);
			TerritoryArrayAdapter tempAdapter = new TerritoryArrayAdapter(
					getActivity(), R.layout.card_territory, emptyTerritories);
			adapter.addSection(getString(R.string.neighbourhood_empty),
					tempAdapter);
		}

		// When refreshing the same view, the current scroll position is captured before the new
		// adapter resets it and reapplied afterwards; after a type change or the first fill the
		// list starts at the top instead.
		if (!mbIsDirty)
			saveListPos();
		
		mTerritoriesList.setAdapter(adapter);
		
		if (!mbIsDirty) 
			restoreListPos();
		
		// Later refreshes keep the scroll position until setDisplayType marks the list dirty
		// again.
		mbIsDirty = false;

		// Replaced on every population; the clicked position is resolved through the adapter
		// currently installed. Request code 7 makes onActivityResult redraw the rows when
		// TerritoryList returns, whatever its result.
		mTerritoriesList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long arg3) {
				// For example a click 400 ms after the long press is dropped, while one 1200 ms
				// after it opens the territory.
				if (System.currentTimeMillis() - time < 1000L) {
					return;
				}
				Intent territoryList = new Intent(getActivity(),
						TerritoryList.class);
				territoryList.putExtra("TerritoryID", ((Territory) mTerritoriesList
						.getAdapter().getItem(position)).getId());
				startActivityForResult(territoryList, 7);
				NowCardListCreator.resetLatestTerritory();
			}
		});
		PerfToSD.stop("CreateTerritoryTab");
	}
	
	/**
	 * Same grouping as the region view but keyed on each territory's city: hidden territories are
	 * skipped, cities with only hidden territories get no section, and empty-city territories go
	 * last under the neighbourhood_empty heading.
	 */
	private void populateTerritoryListCity() {

		PerfToSD.start();

		if (mEmptyText != null)
			mEmptyText.setText(getString(R.string.no_territories));

		MinistryManager ministry = MinistryManager.getInstance(realm);
		Comparator<Territory> compareinatorExpression = new AlphanumTerritoryComparator();

		SeparatedListAdapter adapter = new SeparatedListAdapter(getActivity(), R.layout.list_header);

		List<Territory> territories = ministry.getTerritories(realm);
		Set<String> sortedRegs = new TreeSet<String>(
				new TerritoryTab.CaseInsensitiveComparator());
		for (Territory terr : territories) {
			sortedRegs.add(terr.getCity());
		}

		// Collect the ones without a city
		ArrayList<Territory> emptyTerritories = new ArrayList<Territory>();

		// Go through all the cities
		for (String cityC : sortedRegs) {
			// A fresh iterator per city because the whole list is rescanned for each name.
			Iterator<Territory> it = territories.iterator();

			ArrayList<Territory> sectionTerritories = new ArrayList<Territory>();

			// Get all the territories in a city
			while (it.hasNext()) {
				Territory ter = it.next();
				if (ter.getCity().compareToIgnoreCase(cityC) == 0) {
					if (!ter.isHidden()) {
						if (cityC.length() == 0) {
							// The ones with no city
							emptyTerritories.add(ter);
						} else {
							sectionTerritories.add(ter);
						}
					}
				}
			}
			// Empty-city territories are held back here and added as the final section below.
			if (cityC.length() > 0 && sectionTerritories.size() > 0) {
				Collections.sort(sectionTerritories, compareinatorExpression);
				TerritoryArrayAdapter tempAdapter = new TerritoryArrayAdapter(
						getActivity(), R.layout.card_territory, sectionTerritories);
				adapter.addSection(cityC, tempAdapter);
			}
		}

		// And now add the empty ones to the END
		if (emptyTerritories.size() > 0) {
			Collections.sort(emptyTerritories, compareinatorExpression);
			TerritoryArrayAdapter tempAdapter = new TerritoryArrayAdapter(
					getActivity(), R.layout.card_territory, emptyTerritories);
			adapter.addSection(getString(R.string.neighbourhood_empty),
					tempAdapter);
		}

		if (!mbIsDirty)
			saveListPos();
		
		mTerritoriesList.setAdapter(adapter);
		
		if (!mbIsDirty) 
			restoreListPos();
		
		mbIsDirty = false;

		mTerritoriesList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long arg3) {
				if (System.currentTimeMillis() - time < 1000L) {
					return;
				}
				Intent territoryList = new Intent(getActivity(),
						TerritoryList.class);
				territoryList.putExtra("TerritoryID", ((Territory) mTerritoriesList
						.getAdapter().getItem(position)).getId());
				startActivityForResult(territoryList, 7);
				NowCardListCreator.resetLatestTerritory();
			}
		});
		PerfToSD.stop("CreateTerritoryTab");
	}

	/**
	 * Flat list of visible territories, most recently updated first, in one TerritoryArrayAdapter
	 * without headers.
	 */
	private void populateTerritoryListDate() {

		PerfToSD.start();

		if (mEmptyText != null)
			mEmptyText.setText(getString(R.string.no_territories));

		MinistryManager ministry = MinistryManager.getInstance(realm);

		ArrayList<Territory> t = new ArrayList<Territory>();
		List<Territory> territories = ministry.getTerritories(realm);
		
		for (Territory terr : territories) {
			if (!terr.isHidden())
				t.add(terr);
		}

		// TerritoryDateComparator puts the latest last-update date first.
		Collections.sort(t, new TerritoryDateComparator());
		TerritoryArrayAdapter tempAdapter = new TerritoryArrayAdapter(
				getActivity(), R.layout.card_territory, t);

		if (!mbIsDirty)
			saveListPos();
		
		mTerritoriesList.setAdapter(tempAdapter);
		
		if (!mbIsDirty) 
			restoreListPos();
		
		mbIsDirty = false;

		mTerritoriesList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long arg3) {
				if (System.currentTimeMillis() - time < 1000L) {
					return;
				}
				Intent territoryList = new Intent(getActivity(),
						TerritoryList.class);
				territoryList.putExtra("TerritoryID", ((Territory) mTerritoriesList
						.getAdapter().getItem(position)).getId());
				startActivityForResult(territoryList, 7);
				NowCardListCreator.resetLatestTerritory();
			}
		});
		PerfToSD.stop("CreateTerritoryTab");
	}
	
	// Show the hidden ones
	private void populateTerritoryListHidden() {

		// The region view restricted to hidden territories: only regions of hidden territories
		// enter the set, only hidden ones are matched, and the empty text uses the
		// no_hidden_territories message.
		PerfToSD.start();

		if (mEmptyText != null)
			mEmptyText.setText(getString(R.string.no_hidden_territories));

		MinistryManager ministry = MinistryManager.getInstance(realm);
		Comparator<Territory> compareinatorExpression = new AlphanumTerritoryComparator();

		SeparatedListAdapter adapter = new SeparatedListAdapter(getActivity(), R.layout.list_header);

		List<Territory> territories = ministry.getTerritories(realm);
		Set<String> sortedRegs = new TreeSet<String>(
				new TerritoryTab.CaseInsensitiveComparator());
		// Only regions taken from hidden territories enter the set, unlike the region view where
		// every territory contributes.
		for (Territory terr : territories) {
			if (terr.isHidden())
				sortedRegs.add(terr.getRegion());
		}

		// Collect the ones without a region
		ArrayList<Territory> emptyTerritories = new ArrayList<Territory>();

		// Go through all the regions
		for (String regionName : sortedRegs) {
			Iterator<Territory> it = territories.iterator();

			ArrayList<Territory> sectionTerritories = new ArrayList<Territory>();

			// Get all the territorys in a region
			while (it.hasNext()) {
				Territory ter = it.next();
				if (ter.getRegion().compareToIgnoreCase(regionName) == 0) {
					if (ter.isHidden()) {
						if (regionName.length() == 0) {
							// The ones with no region
							emptyTerritories.add(ter);
						} else {
							sectionTerritories.add(ter);
						}
					}
				}
			}
			// Unlike the other grouped views there is no size check here; every name in the set
			// was taken from a hidden territory.
			if (regionName.length() > 0) {
				Collections.sort(sectionTerritories, compareinatorExpression);
				TerritoryArrayAdapter tempAdapter = new TerritoryArrayAdapter(
						getActivity(), R.layout.card_territory, sectionTerritories);
				adapter.addSection(regionName, tempAdapter);
			}
		}

		// And now add the empty ones to the END
		if (emptyTerritories.size() > 0) {
			Collections.sort(emptyTerritories, compareinatorExpression);
			TerritoryArrayAdapter tempAdapter = new TerritoryArrayAdapter(
					getActivity(), R.layout.card_territory, emptyTerritories);
			adapter.addSection(getString(R.string.neighbourhood_empty),
					tempAdapter);
		}

		if (!mbIsDirty)
			saveListPos();
		
		mTerritoriesList.setAdapter(adapter);
		
		if (!mbIsDirty) 
			restoreListPos();
		
		mbIsDirty = false;

		// This handler has no long-press time check and also resets all Now cards before opening
		// the territory.
		mTerritoriesList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long arg3) {
				
				NowCardListCreator.resetCards();
				
				Intent territoryList = new Intent(getActivity(),
						TerritoryList.class);
				territoryList.putExtra("TerritoryID", ((Territory) mTerritoriesList
						.getAdapter().getItem(position)).getId());
				startActivityForResult(territoryList, 7);
				NowCardListCreator.resetLatestTerritory();
			}
		});
		PerfToSD.stop("CreateTerritoryTab");
	}
	
	/**
	 * Flat list of visible territories sorted by AlphanumTerritoryComparator, without headers; its
	 * click handler has no long-press time check.
	 */
	private void populateTerritoryListName() {

		PerfToSD.start();

		if (mEmptyText != null)
			mEmptyText.setText(getString(R.string.no_territories));

		MinistryManager ministry = MinistryManager.getInstance(realm);

		ArrayList<Territory> t = new ArrayList<Territory>();
		List<Territory> territories = ministry.getTerritories(realm);
		for (Territory terr : territories) {
			if (!terr.isHidden())
				t.add(terr);
		}

		Collections.sort(t, new AlphanumTerritoryComparator());
		TerritoryArrayAdapter tempAdapter = new TerritoryArrayAdapter(
				getActivity(), R.layout.card_territory, t);

		if (!mbIsDirty)
			saveListPos();
		
		mTerritoriesList.setAdapter(tempAdapter);
		
		if (!mbIsDirty) 
			restoreListPos();
		
		mbIsDirty = false;

		mTerritoriesList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long arg3) {
				Intent territoryList = new Intent(getActivity(),
						TerritoryList.class);
				territoryList.putExtra("TerritoryID", ((Territory) mTerritoriesList
						.getAdapter().getItem(position)).getId());
				startActivityForResult(territoryList, 7);
				
				NowCardListCreator.resetLatestTerritory();
			}
		});
		PerfToSD.stop("CreateTerritoryTab");
	}

	/**
	 * Orders by last update, newest first, by comparing right against left: if l was updated after
	 * r the result is negative and l sorts earlier.
	 */
	public class TerritoryDateComparator implements Comparator<Territory> {
		@Override
		public int compare(Territory l, Territory r) {
			return r.getLastUpdated().compareTo(l.getLastUpdated());
		}

	}
	
	/**
	 * Asks which kinds of visits to reset, then resets matching visits across every street and
	 * address of the territory. The dialog lists sixteen entries, all checked at the start: eight
	 * taken by index from array_visit_status and eight from separate strings. bChecked is updated
	 * by the multi-choice listener and read only when the reset button is pressed.
	 */
	private void resetTerritory(final Territory territory) {

		ArrayList<String> lstChoices = new ArrayList<String>();

		String[] items = getResources().getStringArray(
				R.array.array_visit_status);
		// The order of these adds fixes the checkbox indices tested by the reset handler below, so
		// adding, removing or reordering an entry here must be matched there.
		lstChoices.add(items[0]);
		lstChoices.add(items[1]);
		lstChoices.add(items[17]);
		lstChoices.add(items[3]);
		lstChoices.add(items[5]);
		lstChoices.add(items[16]);
		lstChoices.add(items[14]);
		lstChoices.add(items[18]);
		lstChoices.add(getString(R.string.question_only));
		lstChoices.add(getString(R.string.call_back));
		lstChoices.add(getString(R.string.menu_back_again));
		lstChoices.add(getString(R.string.menu_monthly_pioneer));
		lstChoices.add(getString(R.string.menu_theocratic_oriented));
		lstChoices.add(getString(R.string.menu_male_bible_study));
		lstChoices.add(getString(R.string.strNotes));
		lstChoices.add(getString(R.string.strVisitHistory));
		
		// items is reused to hold the dialog labels in the order just built.
		items = new String[lstChoices.size()];
		lstChoices.toArray(items);

		// All boxes start checked, so pressing reset without changes resets every listed kind and
		// passes true for both keep flags.
		final boolean[] bChecked = new boolean[lstChoices.size()];
		for(int i = 0; i < bChecked.length; i++)
			bChecked[i] = true;
		

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMultiChoiceItems(items, bChecked,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialogInterface,
							int item, boolean state) {
						// Remember the choice
						bChecked[item] = state;
					}
				});
		builder.setPositiveButton(R.string.menu_reset,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						// Checkbox 14 (notes) and checkbox 15 (visit history) are not visit
						// types; they become the two flags passed to every reset call below.
						boolean bKeepOldVisits = bChecked[14];
						boolean bKeepMoreInfo = bChecked[15];
						
						// The visit type values tested below are all different, so each visit
						// matches at most one branch and is reset at most once. Checkbox 10 also
						// requires a non-zero householder, so type 4 visits without one are left
						// alone.
						for(Street s : territory.getStreets()) {
							for(Address a : s.getAddresses()) {
								for(Visit v : a.getVisits()) {
									int iVisitType = v.getVisitType();
									if(bChecked[0] && iVisitType == 3) v.reset(bKeepMoreInfo, bKeepOldVisits);
									else if(bChecked[1] && iVisitType == 2) v.reset(bKeepMoreInfo, bKeepOldVisits);
									else if(bChecked[2] && iVisitType == 9) v.reset(bKeepMoreInfo, bKeepOldVisits);
									else if(bChecked[3] && iVisitType == 1) v.reset(bKeepMoreInfo, bKeepOldVisits);
									else if(bChecked[4] && iVisitType == 0) v.reset(bKeepMoreInfo, bKeepOldVisits);
									else if(bChecked[5] && iVisitType == 8) v.reset(bKeepMoreInfo, bKeepOldVisits);
									else if(bChecked[6] && iVisitType == 7) v.reset(bKeepMoreInfo, bKeepOldVisits);
									else if(bChecked[7] && iVisitType == 10) v.reset(bKeepMoreInfo, bKeepOldVisits);
									else if(bChecked[8] && iVisitType == 11) v.reset(bKeepMoreInfo, bKeepOldVisits);
									else if(bChecked[9] && iVisitType == 13) v.reset(bKeepMoreInfo, bKeepOldVisits);
									else if(bChecked[10] && iVisitType == 4 && v.getHouseHolder() != 0) v.reset(bKeepMoreInfo, bKeepOldVisits);
									else if(bChecked[11] && iVisitType == 14) v.reset(bKeepMoreInfo, bKeepOldVisits);
									else if(bChecked[12] && iVisitType == 15) v.reset(bKeepMoreInfo, bKeepOldVisits);
									else if(bChecked[13] && iVisitType == 16) v.reset(bKeepMoreInfo, bKeepOldVisits);
								}
							}
						}
						
						territory.setDateCreated(new Date());
						territory.setLastUpdated();
						
						// Update the cache and list
						if (mTerritoryInfoCache != null)
				    		mTerritoryInfoCache.clear();
						
						((BaseAdapter)mTerritoriesList.getAdapter()).notifyDataSetChanged();
						
						// The cache is cleared and the adapter notified before the change is
						// stored, so redrawn rows recompute their statistics from the updated
						// in-memory objects.
						MinistryManager man = MinistryManager.getInstance(realm);
						man.updateTerritory(realm, territory);
					}

				});
		// Cancel just closes the dialog; bChecked and the territory are left untouched.
		builder.setNegativeButton(com.fourmob.datetimepicker.R.string.btnCancel,
				null);
		builder.setTitle(R.string.whattoreset);
		builder.show();

	}

    /**
     * Builds the command list for one territory and shows it in an AlertDialog. Edit, export,
     * clear, hide or unhide, return or unreturn, reset and delete are always offered; viewing and
     * sharing the card only when HelpFunctions.getTerritoryCard gives a path to an existing file,
     * and visiting online only for a non-empty URL. The third argument of each
     * CommandListActionItem is the number the click switch below matches.
     */
    protected void createLongClickDialog(final Territory territory) {
    	
	        String [] menu = getResources().getStringArray(R.array.territory_options);
	        
	        ListView modeList = new ListView(getActivity());
	        ArrayList<CommandListItem> lstItems = new ArrayList<CommandListItem>();
	        
	        lstItems.add(new CommandListActionItem( menu[0], R.drawable.ic_edit_grey600_24dp, 0));

	        // The card file is checked once, when the menu is built, so the view and share entries
	        // reflect the file at that moment.
	        String tPath = HelpFunctions.getTerritoryCard(territory);
	        if (tPath != null) {
	        	File imgFile = new File(tPath);
	            if (imgFile.exists()) {
	        
	        		lstItems.add(new CommandListActionItem( menu[2], R.drawable.ic_map_grey600_24dp, 2));
	        		lstItems.add(new CommandListActionItem( getString(R.string.share_territory), R.drawable.ic_share_grey600_24dp, 5));
	        	
	            }
	        }
	        
	        if (territory.getURL() != null && !territory.getURL().isEmpty()) {
	        	lstItems.add(new CommandListActionItem( getString(R.string.visit_territory_online), R.drawable.ic_open_in_browser_grey600_24dp, 10));
	        }
	        
	        lstItems.add(new CommandListActionItem( getString(R.string.export_territory), R.drawable.ic_export_grey600_24dp, 4));
	        lstItems.add(new CommandListActionItem( getString(R.string.clear_territory), R.drawable.ic_clear_grey600_24dp, 3));
	        // Hide and unhide share the number 8, and return and unreturn share 9; only the label
	        // and icon follow the current state.
	        if(territory.isHidden()) 
	        	lstItems.add(new CommandListActionItem( getString(R.string.unhide_territory), R.drawable.ic_no_visibility_grey600_24dp, 8));
			else
				lstItems.add(new CommandListActionItem( getString(R.string.hide_territory), R.drawable.ic_visibility_grey600_24dp, 8));
	        
	        if(territory.isReturned())
	        	lstItems.add(new CommandListActionItem( getString(R.string.unreturn_territory), R.drawable.ic_returned_grey600_24dp, 9));
	        else
	        	lstItems.add(new CommandListActionItem( getString(R.string.return_territory), R.drawable.ic_return_mail_grey600_24dp, 9));
	        lstItems.add(new CommandListActionItem( getString(R.string.menu_reset), R.drawable.ic_reset_grey600_24dp, 6));
	        lstItems.add(new CommandListActionItem( menu[1], R.drawable.ic_delete_grey600_24dp, 1));
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        
			builder.setTitle(getString(R.string.what_territory_options));
			
			if(mbIsLightTheme)
	        	builder.setInverseBackgroundForced(true);
	        else
	        	modeList.setCacheColorHint(0);
			
			modeList.setAdapter(new CommandListAdaper(getActivity(), lstItems));
			
			// The dialog is created before the click listener so the listener can dismiss it; the
			// list becomes its view only afterwards.
			final AlertDialog alternatives = builder.create();
			modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Dismissal comes first so any follow-up dialog or activity opens without this
					// one; a failure to dismiss is ignored and the action still runs.
					try
					{
						alternatives.dismiss();
					} catch(Exception exception)
					{
						// ignore failures to dismiss
					}
					
					// Dispatches on the row id, using the numbers given to the
					// CommandListActionItem entries above.
					switch((int) id)
					{
						case 0:
							// Request code 0 with RESULT_OK makes onActivityResult rebuild the
							// list after editing.
							Intent lstBox = new Intent(getActivity(), TerritoryAdder.class);
					        lstBox.putExtra("IsEditing", true);
					        lstBox.putExtra("Territory", Parcels.wrap(territory));
					        startActivityForResult(lstBox, 0);
					        break;
						
						case 1:{
							// Check if the user want to delete the map and card
				            
				    		if (HelpFunctions.hasInterestedPersons(realm, territory) || HelpFunctions.hasTerritoryHelperLink(territory)) {
				    			// Territories with interested persons or a helper link go through
				    			// ReturnTerritoryWizard with delete set to true; request code 11
				    			// with RESULT_OK then rebuilds the list and resets the Now card
				    			// lists. Others get a plain confirmation dialog instead.
				    			Intent restore = new Intent(getActivity(), ReturnTerritoryWizard.class);
				    			restore.putExtra("id", territory.getId());
				    			restore.putExtra("delete", true);
				    			startActivityForResult(restore, 11);
				    		} else {
				    			AlertDialog.Builder deleteTerritory = new AlertDialog.Builder(getActivity());
				    			deleteTerritory.setMessage(
				    					getString(R.string.territory_delete))
				    					.setCancelable(false)
				    					.setPositiveButton(getString(R.string.delete_territory), new DialogInterface.OnClickListener() {
				    						public void onClick(DialogInterface dialog, int id) {
				    							// Card removal runs before the territory is removed,
				    							// and any exception is logged, so a problem with the
				    							// file does not stop the deletion itself.
				    							try {
				    					            // Check if there is a card
				    					            String tPath = HelpFunctions.getTerritoryCard(territory);
				    					            if (tPath != null) {
				    						            File imgFile = new File(tPath);
				    						            if (imgFile.exists()) {
				    						            
				    								        // Only delete cards inside our own directory
				    								        String permissionPath = HelpFunctions.getMinistryAssistantDirectory();
				    								        // A substring test on the absolute path: a card
				    								        // stored under the assistant directory is deleted,
				    								        // while one elsewhere on the device is left in
				    								        // place.
				    								        if (imgFile.getAbsolutePath().contains(permissionPath)) {
				    								        	// delete the card
				    								            imgFile.delete();
				    								        }
				    						            }
				    					            }
				    							} catch(Exception ex) {
				    								LogToSD.write("Delete territory", HelpFunctions.getStackTrace(ex));
				    							}
				    							
				    							// After removal the list is rebuilt, the Now card
				    							// lists below are reset and the study count is
				    							// recomputed.
				    							MinistryManager man = MinistryManager.getInstance(realm);
				    							man.removeTerritory(realm, territory, getContext());
				    							updateList();
				    					        NowCardListCreator.resetLatestTerritory();
				    					        NowCardListCreator.resetMinistryStatistics();
				    					        NowCardListCreator.resetOldVisits();
				    					        NowCardListCreator.resetPinnedVisits();
				    					        NowCardListCreator.resetScheduledVisits();
				    					        NowCardListCreator.resetVisitsAboutNow();
				    							HelpFunctions.updateNumberOfStudies(realm, getContext());
				    						}
				    					}).setNegativeButton(getString(R.string.abort), new DialogInterface.OnClickListener() {
				    						public void onClick(DialogInterface dialog, int id) {
				    							dialog.cancel();
				    						}
				    					}).setTitle(getString(R.string.are_you_sure));
				    			deleteTerritory.create().show();
				    		}
				            break;
				        }
						case 2:{
				            
	    		        	String tPath = HelpFunctions.getTerritoryCard(territory);
	    		            if (tPath != null) {
	    			            File imgFile = new File(tPath);
	    			            if (imgFile.exists()) {
	    			            	Intent intent = new Intent();
	    			            	intent.setAction(android.content.Intent.ACTION_VIEW);
	    			            	intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    			            	String newMimeType = HelpFunctions.getMimeType(tPath);
	    			            	Uri uri = FileProvider.getUriForFile(getContext(), "com.caldanix.fieldservice.fileprovider", imgFile);
	    			                List<ResolveInfo> resInfoList=getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    			                for (ResolveInfo resolveInfo : resInfoList) {
	    			                    String packageName = resolveInfo.activityInfo.packageName;
	    			                    getContext().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    			                }
	    			            	intent.setDataAndType(uri, newMimeType);
	    			            	try {
	    			            		startActivity(intent);
	    			            	} catch (ActivityNotFoundException e) {
	    			            		if (newMimeType == null)
	    			            			newMimeType = new String();
	    			            		if (newMimeType.contains("image/"))
	    			            			newMimeType = "image/*";
	    			            		uri = FileProvider.getUriForFile(getContext(), "com.caldanix.fieldservice.fileprovider", imgFile);
	    			            		intent.setDataAndType(uri, newMimeType);
	    			            		try {
	    			            			startActivity(intent);
	    			            		} catch (ActivityNotFoundException e2) {
	    			            			// ok give up
	    			            			Toast.makeText(getActivity(), getString(R.string.no_app_for_mimetype), Toast.LENGTH_SHORT).show();
	    			            		}
	    			            	}
	    			            }
	    		            }
	    		            break;
	    		        }
						case 3:
							// Opens TerritoryOverviewDialog with the territory id and expects no
							// result back.
							Intent intent = new Intent(getActivity(), TerritoryOverviewDialog.class);
							intent.putExtra("TerritoryID", territory.getId());
							startActivity(intent);
							
							break;
						case 4:
							{
								// Choice 0 sends the territory as text with the fixed flags {true,
								// true, true, false}, choice 1 sends it as data; both use the same
								// export name.
								CharSequence[] options = {getString(R.string.OnlyText), getString(R.string.OnlyData)};
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
								builder.setTitle(getString(R.string.export_territory));
								builder.setItems(options, new DialogInterface.OnClickListener() {
			                        public void onClick(DialogInterface dialog, int which) {
			                        	
			                        	Territory ter = territory;
			                        	
			                        	// Build a name for the export
			                            StringBuilder newName = new StringBuilder();
			                            newName.append("MA Export");
			                            if (ter.getName() != null && ter.getName().length() > 0) {
			                            	newName.append(": ");
			                            	newName.append(ter.getName());
			                            } else {
			                            	StringBuilder streetsText = new StringBuilder();
			                            	
			                            	for(Street s: ter.getStreets()) {
			                                    if (streetsText.length() > 0)
			                                    	streetsText.append(", ");
			                                    
			                                    streetsText.append(s.getName());
			                                }
			                            	
			                            	newName.append(": ");
			                            	newName.append(streetsText.substring(0, Math.min(streetsText.length(), 20)));
			                            }
			                            
			                        	if (which == 0) {
			                        		HelpFunctions.sendTerritoryAsText(realm, getActivity(), newName.toString(), territory, new boolean[] {true, true, true, false});
			                            } else {
			                            	HelpFunctions.sendTerritoryAsData(realm, getActivity(), newName.toString(), territory);
			                            }
			                        }
			                    });
								AlertDialog alert = builder.create();
			
								// Display the alert dialog on interface
								alert.show();
							}
							break;
						case 5:
	    		        	// Shares the card as image/jpg through the system chooser with a read
	    		        	// grant on the FileProvider URI; this entry was only added when the
	    		        	// file existed while the menu was built.
	    		        	String sPath = HelpFunctions.getTerritoryCard(territory);
	    		            if (sPath != null) {
	    			            File imageFile = new File(sPath);
	    			            
	    			            Uri imageUri = FileProvider.getUriForFile(getContext(), "com.caldanix.fieldservice.fileprovider", imageFile);
	    	
	    			            Intent shareIntent = new Intent();
	    			            shareIntent.setAction(Intent.ACTION_SEND);
	    			            shareIntent.setType("image/jpg");
	    			            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
	    			            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    			            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_territory)));
	    		            }
	    			        break;
	    		            
						case 6:
							// Opens the reset dialog; the territory changes only when that
							// dialog's reset button is pressed.
							resetTerritory(territory);
							break;
						case 8: {
		    				// Toggles hidden, stores it and rebuilds the list, so the territory
		    				// moves between the hidden view and the others.
		    				territory.hide(!territory.isHidden());
		    	
		    				MinistryManager man = MinistryManager.getInstance(realm);
		    				man.updateTerritory(realm, territory);
		    				
		    				updateList();
						break;
						}
						case 9:
							// Unreturning sets the creation date to now and clears the flag
							// directly, with no wizard. Returning goes through
							// ReturnTerritoryWizard when there are interested persons or a helper
							// link, with delete false and the same request code 11 as deletion;
							// otherwise the flag is set and stored at once. The direct paths only
							// notify the adapter, since no view filters on the returned state.
							if(territory.isReturned()) {
								territory.setDateCreated(new Date());
								territory.returnTerritory(!territory.isReturned());
								MinistryManager man2 = MinistryManager.getInstance(realm);
								man2.updateTerritory(realm, territory);
								((BaseAdapter)mTerritoriesList.getAdapter()).notifyDataSetChanged();
							}
							else
							{
								if (HelpFunctions.hasInterestedPersons(realm, territory) || HelpFunctions.hasTerritoryHelperLink(territory)) {
					    			Intent restore = new Intent(getActivity(), ReturnTerritoryWizard.class);
					    			restore.putExtra("id", territory.getId());
					    			restore.putExtra("delete", false);
					    			startActivityForResult(restore, 11);
					    		} else {	    			
					    			territory.returnTerritory(!territory.isReturned());
					    			MinistryManager man = MinistryManager.getInstance(realm);
					    			man.updateTerritory(realm, territory);
					    			
					    			((BaseAdapter)mTerritoriesList.getAdapter()).notifyDataSetChanged();
					    		}
							}
							break;
						case 10: {
			            	// The ImportDialogAliasWeb component is disabled, without killing the
			            	// app, before the URL opens; the alarm below is scheduled even when no
			            	// app can open the address.
			            	getActivity().getPackageManager().setComponentEnabledSetting(new ComponentName("com.caldanix.fieldservice","com.caldanix.fieldservice.ImportDialogAliasWeb"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			            	Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse(territory.getURL()));
			            	try {
			            		startActivity(openURL);
			            	} catch (ActivityNotFoundException ex) {
			            		// no app can open this address; the alias is still re-enabled below
			            	}
			            	

					    	// Schedule the receiver that re-enables the component
					    	AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
				        	Intent intent = new Intent(getContext(), ImportProxyWebEnablerReceiver.class);
				            // A fixed request code with FLAG_UPDATE_CURRENT yields the same
				            // PendingIntent each time, so a second tap replaces the pending alarm
				            // instead of adding another; it fires one second from now with
				            // RTC_WAKEUP.
				            PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 71638, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				            Calendar calendar = GregorianCalendar.getInstance();
				            calendar.add(Calendar.SECOND, 1);
				            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
			            	break;
						}
					}
				}
			});
			// The list becomes the dialog's content only now, after its click listener is
			// attached.
			alternatives.setView(modeList);
			
	        alternatives.show();
	    }
	
	/**
	 * Request code 0 with RESULT_OK comes from the edit activity and rebuilds the list. Code 7
	 * comes from TerritoryList and redraws the rows for any result. Code 11 with RESULT_OK comes
	 * from ReturnTerritoryWizard after a deletion or a return, and rebuilds the list and resets
	 * the Now card lists. The superclass always receives the call afterwards.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (requestCode == 0  && resultCode == Activity.RESULT_OK) {
			updateList();
		} else if (requestCode == 7 && mTerritoriesList != null) {
			((BaseAdapter)mTerritoriesList.getAdapter()).notifyDataSetChanged();
		} else if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
			updateList();
			
	        NowCardListCreator.resetLatestTerritory();
	        NowCardListCreator.resetMinistryStatistics();
	        NowCardListCreator.resetOldVisits();
	        NowCardListCreator.resetPinnedVisits();
	        NowCardListCreator.resetScheduledVisits();
	        NowCardListCreator.resetVisitsAboutNow();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Records the first visible adapter position and its top offset; a first visible row 12 whose
	 * top sits 30 pixels above the list gives 12 and -30.
	 */
	private void saveListPos() {
		miSavedIndex = mTerritoriesList.getFirstVisiblePosition();
        View v = mTerritoriesList.getChildAt(0);
        miSavedTop = (v == null) ? 0 : v.getTop();
	}
	
	private void restoreListPos() {
		// Only positive indices are applied, since a new adapter already starts at position 0;
		// saved values 12 and -30 show position 12 with its top 30 pixels above the list edge.
		if (miSavedIndex > 0) {
			mTerritoriesList.setSelectionFromTop(miSavedIndex, miSavedTop);
		}
	}
}
