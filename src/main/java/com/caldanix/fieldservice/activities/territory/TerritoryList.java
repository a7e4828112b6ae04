package com.caldanix.fieldservice.activities.territory;
import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.android.gms.maps.model.CameraPosition;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantActivity;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.ui.OverlayHelper;
import com.caldanix.fieldservice.ui.SortFilter;
import com.caldanix.fieldservice.ui.ThemeManager;
import com.caldanix.fieldservice.utils.PerfToSD;

import io.realm.Realm;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import permissions.dispatcher.PermissionUtils;

public class TerritoryList extends MinistryAssistantActivity 
		implements TerritoryListFragment.OnListItemClickListener,
				   TerritoryListFragment.OnInitListener,
				   TerritoryListFragment.OnAddVisitListener,
				   TerritoryListMapFragment.OnListItemClickListener,
				   TerritoryListMapFragment.OnAddVisitListener,
				   TerritoryListMapFragment.OnMapInitListener
{
	private TerritoryListFragment mListFragment;
	private TerritoryListMapFragment mMapFragment;
	private MapOuterTerritoryListFragment mMapOuterFragment;

    private SortFilter mSortFilter;

	public TerritoryList()
	{
		super(R.layout.territorylist);
	}

	private Date mInitialDate;

	private FilterStreet filterStreet;
	private Territory mTerritory;

	private long miVisitID;
	
	private View parentLayout;

	Object mNfcAdapter = null;

    public void enableBackButton()
    {
        // Replaces the drawer icon with an up arrow that closes this screen.
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The flag ensures the navigation listener is registered once per activity instance.
        if(!mToolBarNavigationListenerIsRegistered)
        {
            mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            mToolBarNavigationListenerIsRegistered = true;
        }
    }
	
	/**
	 * Filter codes differ from visit type codes. For example, filter 4 keeps type 2 and filter 6
	 * keeps type 1. Any code not listed returns false.
	 */
	public static boolean shouldAddVisit(Realm realm, Visit rVisit, int eFilter, Calendar rDate)
	{
		switch(eFilter)
		{
		case 0:
			return true;
		case 1:
			// Keeps only visits with no householder (id 0) whose type is none of the listed
			// exclusions.
			if(rVisit.getHouseHolder() == 0L &&
			   rVisit.getVisitType() != 2 &&
			   rVisit.getVisitType() != 8 &&
			   rVisit.getVisitType() != 17 &&
			   rVisit.getVisitType() != 7 &&
			   rVisit.getVisitType() != 12 &&
			   rVisit.getVisitType() != 0 &&
			   rVisit.getVisitType() != 14 &&
			   rVisit.getVisitType() != 16 &&
			   rVisit.getVisitType() != 10 &&
			   rVisit.getVisitType() != 3 &&
			   rVisit.getVisitType() != 6)
				return true;
			else
				return false;
			
		case 2:
			return (rVisit.getHouseHolder() != 0L && rVisit.isInterested()) ? true : false;
		case 3:
		{
			Person rPerson = MinistryManager.getInstance(realm).getPerson(realm, rVisit.getHouseHolder());
			// A householder id with no matching person is dropped rather than failing.
			if (rPerson == null)
				return false;
			return (rVisit.getHouseHolder() != 0L && rPerson.isFavorite()) ? true : false;
		}
		case 4:
			return (rVisit.getVisitType() == 2) ? true : false;
		case 5:
			return !rVisit.isInterested();
		case 6:
			return (rVisit.getVisitType() == 1) ? true : false;
		case 7:
			return (rVisit.getVisitType() == 0) ? true : false;
		case 8:
			return (rVisit.getVisitType() == 8) ? true : false;
		case 9:
			return (rVisit.getVisitType() == 7) ? true : false;
		case 10:
			return (rVisit.getVisitType() == 10) ? true : false;
		case 11:
			return (rVisit.getVisitType() == 11) ? true : false;
		case 12:
			return (rVisit.getVisitType() == 13) ? true : false;
		case 13:
			return (rVisit.getVisitType() == 7) ? true : false;
		case 14:
			return (rVisit.getVisitType() == 9) ? true : false;
		case 15:
		{
			// Visited on the day given by rDate
			Date rDateVisit = rVisit.getDate();

			// A visit without a date, or of type 5, never matches a day filter.
			if(rDateVisit == null || rVisit.getVisitType() == 5)
				return false;
			
			Calendar rCheck = Calendar.getInstance();
			rCheck.setTime(rDateVisit);
			// Year plus day-of-year compares calendar days only, so the time part of rDate is
			// ignored.
			if(rCheck.get(Calendar.YEAR) == rDate.get(Calendar.YEAR) &&
			   rCheck.get(Calendar.DAY_OF_YEAR) == rDate.get(Calendar.DAY_OF_YEAR))
			{
				return true;
			}
			else
				return false;
		}
		case 16:
			return (rVisit.getVisitType() == 14) ? true : false;
		case 17:
			return (rVisit.getVisitType() == 15) ? true : false;
		case 18:
			return (rVisit.getVisitType() == 16) ? true : false;
		case 19:
			return (rVisit.getVisitType() == 12) ? true : false;
		case 20:
			return (rVisit.getVisitType() == 17) ? true : false;
		}

		return false;
	}
	
	public static void showUpdatePositionDialogWithCheck(TerritoryList activity, Visit v) {
		final String[] PERMISSIONS_CAMERA = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

		// With both location permissions granted, the dialog opens directly. Otherwise they are
		// requested, but only when no rationale is due. If a rationale is due, nothing happens.
		if (PermissionUtils.hasSelfPermissions(activity,PERMISSIONS_CAMERA)) {
			activity.showUpdatePositionDialog(v);
		} else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, PERMISSIONS_CAMERA)) {
			ActivityCompat.requestPermissions(activity, PERMISSIONS_CAMERA, 0);
		}
	}
	
	private final DatePickerDialog.OnDateSetListener mFilterDateSetListener = new DatePickerDialog.OnDateSetListener()
	{
		public void onDateSet(DatePickerDialog view, int iYear, int monthOfYear, int dayOfMonth)
		{
			// Only the date fields are set. The time of day stays from creation, which the day
			// filter ignores.
			if(mFilterDate == null)
				mFilterDate = Calendar.getInstance();

			mFilterDate.set(Calendar.YEAR, iYear);
			// Calendar.MONTH is zero-based, so monthOfYear is stored as received.
			mFilterDate.set(Calendar.MONTH, monthOfYear);
			mFilterDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			// Switches to the visited-on-a-day filter (code 15), which reads mFilterDate.
			meFilterOptions = 15;
			updateFilterInfo();
			mListFragment.update(true);
			if(mMapFragment != null)
				mMapFragment.update();
		}
	};

	int meFilterOptions = 0;

	boolean mbHasLocation = false;
		
	private Territory mTemporaryTerritory = null;

    private Animation mFadeIn = null;
    private Animation mFadeOut = null;

    private boolean mToolBarNavigationListenerIsRegistered = false;

    @Override
	public void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);

        // A restart is in progress, so none of the setup below runs.
        if(mbRestart)
            return;

        enableBackButton();

		PerfToSD.start();

		Intent i = getIntent();


        // On recreation the territory comes from the saved id, not from the intent.
        if(savedInstanceState != null && mTerritory == null)
        {
            mTerritory = MinistryManager.getInstance(realm).getTerritory(savedInstanceState.getLong("TerritoryID"));
            if(savedInstanceState.containsKey("TempTerritory")) mTemporaryTerritory = savedInstanceState.getParcelable("TempTerritory");

            if(savedInstanceState.getBoolean("IsEditMode"))
                startEditActionMode();
        }
        else
        {
            if(i.hasExtra("TerritoryID") && mTerritory == null)
            {
                mTerritory = MinistryManager.getInstance(this.realm).getTerritory(i.getLongExtra("TerritoryID", -1));

                // Only on a fresh start is every street's address display reset to 0.
                for(Street rStreet : mTerritory.getStreets())
                {
                    rStreet.setShowAddress(0);
                }
            }

            if(i.getBooleanExtra("IsEditMode", false))
            {
                startEditActionMode();
            }
        }

		// A territory without streets opens straight into edit mode.
		if(mTerritory.getStreets().isEmpty())
		{
			startEditActionMode();
		}

		parentLayout = findViewById(R.id.parentLayout);

        // The clone gives an independent copy. Later changes to the territory's date then leave
        // this snapshot unchanged.
        mInitialDate = (Date)mTerritory.getLastUpdated().clone();


        mSortFilter = (SortFilter)findViewById(R.id.SortFilter);

        mSortFilter.addTabMember(new SortFilter.TabMember(0, "Street", R.drawable.roadsign, R.drawable.roadsignsel, 0, true));
        mSortFilter.addTabMember(new SortFilter.TabMember(1, "All", R.drawable.housetab, R.drawable.housetabsel, 1, false));
        mSortFilter.addTabMember(new SortFilter.TabMember(2, "Interested", R.drawable.talkbubble, R.drawable.talkbubblesel, 1, false));
        mSortFilter.addTabMember(new SortFilter.TabMember(3, "Not visited", R.drawable.notmet, R.drawable.notmetsel, 1, false));
        mSortFilter.addTabMember(new SortFilter.TabMember(4, "", R.drawable.customfilter, R.drawable.customfiltersel, 1, false));
        mSortFilter.setSelected(1);

        // Reuses a fragment the system already restored under this tag, so a second list is not
        // added on recreation.
        mListFragment = (TerritoryListFragment) getSupportFragmentManager().findFragmentByTag("TerritoryListFragment");
        if (mListFragment == null) {
            mListFragment = new TerritoryListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, mListFragment, "TerritoryListFragment").commit();
        }

        mMapOuterFragment = (MapOuterTerritoryListFragment)getSupportFragmentManager().findFragmentByTag("TerritoryMapFragment");
        if(mMapOuterFragment == null)
        {
            mMapOuterFragment = new MapOuterTerritoryListFragment();
        }
        else
        {
            // The inner map fragment is known only when the outer one was restored. Later code
            // therefore checks mMapFragment for null.
            mMapFragment = mMapOuterFragment.getFragment();
        }

        mListFragment.setTerritory(mTerritory);

        if(mMapFragment != null)
            mMapFragment.setTerritory(mTerritory);

		if(mFilterDate == null)
			mFilterDate = Calendar.getInstance();

		updateStatistics();
		updateFilterInfo();
		
		mSortFilter.setOnTabClickListener(new SortFilter.OnTabClickListener() {
			@Override
			public void onTabClick(int tabId)
			{
				mListFragment.setListDirty();
				
				if(tabId == 0)
				{
					final List<Pair<String,String>> rList = new FilterStreet().getStreetList(mTerritory);

					// Slot 0 is reserved for "All streets", so the array is one longer than the
					// street list.
					String aStrings[] = new String[rList.size()+1];
					
					int i = 0;

					aStrings[0] = getString(R.string.lblAllStreets);
					i++;

                    final List<Integer> mImages = new ArrayList<>();

                    final boolean darkTheme = !ThemeManager.isLightTheme(TerritoryList.this);

                    // The first image belongs to the "All streets" row. This keeps images
                    // index-aligned with aStrings.
                    mImages.add(darkTheme ? R.drawable.many_roads_dark : R.drawable.many_roads);

					for(Pair<String, String> rStreet : rList)
					{
						aStrings[i] = FilterStreet.toString(rStreet);

						if(FilterStreet.isBuildingAddress(rStreet))
                            mImages.add(darkTheme ? R.drawable.one_building_dark : R.drawable.one_building);
						else
							mImages.add(darkTheme ? R.drawable.one_road_dark : R.drawable.one_road);
						i++;
					}

					androidx.appcompat.app.AlertDialog.Builder mBuilder = new androidx.appcompat.app.AlertDialog.Builder(TerritoryList.this);
					mBuilder.setTitle(getString(R.string.lblSelectStreet));

                    StreetListAdapter adapter = new StreetListAdapter(TerritoryList.this, aStrings, mImages);
                    mBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
							/*
							 *	Selected "All Streets"/Full territory.
							 */
                            if (which == 0)
                            {
                                filterStreet = null;
                                mSortFilter.setChecked(0, false);
                            }
                            else
                            {
                                // Dialog rows are offset by one from rList because of the leading
                                // "All streets" row.
                                Pair<String, String> rStreet = rList.get(which - 1);
                                filterStreet = new FilterStreet(rStreet.first, rStreet.second);
                                mSortFilter.setChecked(0, true);
                            }

                            mListFragment.update(true);
                            updateFilterInfo();
                            if (mMapFragment != null)
                                mMapFragment.update();
                        }
                    });

					AlertDialog mDialog = mBuilder.create();
					mDialog.show();
				}
				
				if(tabId == 1) {
					if(meFilterOptions != 0)
					{
						meFilterOptions = 0;
						mListFragment.update(true);
						if(mMapFragment != null) mMapFragment.update();
					}
				}
				
				else if(tabId == 2) {
					if(meFilterOptions != 2)
					{
						meFilterOptions = 2;
						mListFragment.update(true);
						if(mMapFragment != null) mMapFragment.update();
					}
				}
				
				else if(tabId == 3) {
					if(meFilterOptions != 1)
					{
						meFilterOptions = 1;
						mListFragment.update(true);
						if(mMapFragment != null) mMapFragment.update();
					}
				}
				
				else if(tabId == 4) {
					displayFilterDialog();
				}
				
				updateFilterInfo();
			}
		});

		if(savedInstanceState != null && savedInstanceState.containsKey("FilterOptions")) {
			meFilterOptions = savedInstanceState.getInt("FilterOptions");

			// This is the inverse of the tab mapping. Any other saved code, including 15, selects
			// the custom tab 4.
			if(meFilterOptions == 0)
				mSortFilter.setSelected(1);
			else if(meFilterOptions == 2)
				mSortFilter.setSelected(2);
			else if(meFilterOptions == 1)
				mSortFilter.setSelected(3);
			else
				mSortFilter.setSelected(4);
		}

		if(savedInstanceState != null && savedInstanceState.containsKey("FilterStreet")) {
			filterStreet = savedInstanceState.getParcelable("FilterStreet");
			// The street filter marks its tab only when it has non-empty text.
			if(filterStreet != null && filterStreet.toString().length() > 0)
				mSortFilter.setChecked(0, true);
		}

        if(savedInstanceState != null && savedInstanceState.containsKey("IsMapView"))
        {
            mbMapVisible = savedInstanceState.getBoolean("IsMapView");
        }


		
		if(!mTerritory.getStreets().isEmpty())
		{
			testOldTerritory();
		}
		
		PerfToSD.stop("TerritoryList.onCreate");


		setupNFC();

		// The tap-target tip is skipped in edit mode.
		if(!isEditMode())
		{

			// Waits 1000 ms so the toolbar has laid out its children before the tip looks for
			// them.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {

					Toolbar toolbar = (Toolbar)findViewById(R.id.custom_action_bar);

					// The target is the first child of the toolbar's fourth child. If that child
					// is missing or empty, no tip is shown.
					if(toolbar.getChildCount() >= 4)
					{
                        View tmp = toolbar.getChildAt(3);
                        if(tmp instanceof ViewGroup)
                        {
                            ViewGroup tab = (ViewGroup)tmp;

                            if(tab.getChildCount() <= 0)
                                return;

                            tmp = tab.getChildAt(0);

                            View v = tmp;

                            OverlayHelper.showTapTargetPrompt(TerritoryList.this, v, getString(R.string.tipTapToEdit), getString(R.string.tipTapToEditDesc), "EditTerritoryButton", R.drawable.editbutton);
                        }
					}

				}
			}, 1000);
		}


	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // If the territory is missing, the activity restarts and no items are added.
        if(ConsistancyChecks.restartIfNull(mTerritory, this))
            return super.onCreateOptionsMenu(menu);

        MenuItem mnuAdd = menu.add(0, 22, 0, getString(R.string.strEditMode)).setIcon(R.drawable.editbutton);
        mnuAdd.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        // Item 11 toggles views. Its icon shows the other view: the list icon while the map is
        // shown.
        if(isMapView())
        	menu.add(0, 11, 1, R.string.strShowOnMap).setIcon(R.drawable.listbutton).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        else
        	menu.add(0, 11, 1, R.string.strShowOnMap).setIcon(R.drawable.mapbutton).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(0, 20, 2, getString(R.string.strMore)).setIcon(R.drawable.abs__ic_menu_moreoverflow_normal_holo_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    public void showPopup(int id)
    {
        View menuItemView = findViewById(id);

        PopupMenu popup = new PopupMenu(TerritoryList.this, menuItemView);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Popup items go through onOptionsItemSelected, so their ids (10, 13, 14, 16, 21)
                // share one handler with the toolbar items.
                return onOptionsItemSelected(menuItem);
            }
        });

        // light_theme is true when ThemeManager reports a non-light theme. The first drawable of
        // each pair is used then.
        final boolean light_theme = !ThemeManager.isLightTheme(TerritoryList.this);

        popup.getMenu().add(0, 10, 0, R.string.lblShare).setIcon(light_theme ? R.drawable.ic_title_share_default : R.drawable.ic_title_share_default_dark);
        popup.getMenu().add(0, 13, 1, R.string.lblStatistics).setIcon(light_theme ? R.drawable.mnu_chart : R.drawable.mnu_chart_dark);
        popup.getMenu().add(0, 14, 2, R.string.lblAddAddress).setIcon(light_theme ? R.drawable.mnu_addaddress : R.drawable.mnu_addaddress_dark);
        popup.getMenu().add(0, 16, 3, R.string.strTagAllAddresses).setIcon(light_theme ? R.drawable.mnu_tagall : R.drawable.mnu_tagall_dark);
        // "Open in browser" is offered only for a non-null, non-empty URL.
        if(mTerritory.getURL() != null && !mTerritory.getURL().isEmpty())
            popup.getMenu().add(0, 21, 4, R.string.strOpenInBrowser).setIcon(light_theme ? R.drawable.browser_white_mnu : R.drawable.browser_white_mnu_dark);

        // Icons are hidden in popup menus by default. The MenuBuilder cast turns them on.
        if(popup.getMenu() instanceof MenuBuilder){
            MenuBuilder m = (MenuBuilder) popup.getMenu();
            m.setOptionalIconsVisible(true);
        }

        popup.show();
    }

    private ActionMode editActionMode;

    private Calendar mFilterDate;
    private boolean mbMapVisible = false;
    
    private Visit showOnMapVisit = null;
    
    private CameraPosition mCamPos = null; 
	  
    private boolean mbMapPositionSet = false;

        /**
         * Shows each dialog row with a leading icon. The images list must have at least as many
         * entries as values.
         */
        public class StreetListAdapter extends ArrayAdapter<String> {

            private List<Integer> images = null;

            public StreetListAdapter(Context context, String[] values, List<Integer> images) {
                super(context, android.R.layout.select_dialog_item, values);

                this.images = images;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Use super class to create the View
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);

                // Position indexes both lists, so a shorter images list throws here.
                tv.setCompoundDrawablesWithIntrinsicBounds(images.get(position), 0, 0, 0);

                // 12 dp converted to pixels for the current density. For example, at density 2.0
                // this gives 24 px.
                tv.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics()));

                return v;
            }
        }

    }
