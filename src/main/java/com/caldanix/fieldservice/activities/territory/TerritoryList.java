/*
 * Shows one territory's streets, addresses and visits either in a list fragment or in a map
 * fragment that share one container, and turns their clicks into visit-type changes, edit dialogs
 * or dialog activities. The two fragments ask back through the onShouldAdd* callbacks, so
 * meFilterOptions, mFilterDate and filterStreet decide what both views display. Changes are
 * written through saveFile, after which the list, the map and the title statistics are refreshed.
 * Edit mode keeps a snapshot of the territory that is written back if the user declines to save on
 * leaving. Position lookups run in AsyncTasks that open their own Realm instances and refresh the
 * views on the main thread when they finish.
 */
package com.caldanix.fieldservice.activities.territory;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantActivity;
import com.caldanix.fieldservice.activities.territory.dialogs.AddressSendDialog;
import com.caldanix.fieldservice.activities.territory.dialogs.BuildingDialog;
import com.caldanix.fieldservice.activities.territory.dialogs.CallHistoryDlg;
import com.caldanix.fieldservice.activities.territory.dialogs.CreateAreaDialog;
import com.caldanix.fieldservice.activities.territory.dialogs.PhoneTerritoryDlg;
import com.caldanix.fieldservice.activities.territory.dialogs.RuralTerritoryReorder;
import com.caldanix.fieldservice.activities.territory.dialogs.TerritoryOverviewDialog;
import com.caldanix.fieldservice.activities.visits.AddPublicationDlg;
import com.caldanix.fieldservice.activities.visits.PersonDialog;
import com.caldanix.fieldservice.activities.visits.SelectItemToTagDlg;
import com.caldanix.fieldservice.adapters.CommandListAdaper;
import com.caldanix.fieldservice.dialogs.DontShowAgainDialog;
import com.caldanix.fieldservice.dialogs.SetTimeDialog;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.ShareUtils;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.internal.ministry.VisitInfo;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.realm.ParcelHelper;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.receivers.ImportProxyWebEnablerReceiver;
import com.caldanix.fieldservice.ui.CommandListActionItem;
import com.caldanix.fieldservice.ui.CommandListItem;
import com.caldanix.fieldservice.ui.CommandListSectionItem;
import com.caldanix.fieldservice.ui.OverlayHelper;
import com.caldanix.fieldservice.ui.SortFilter;
import com.caldanix.fieldservice.ui.ThemeManager;
import com.caldanix.fieldservice.ui.nowcards.NowCardListCreator;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.NetworkUtils;
import com.caldanix.fieldservice.utils.PerfToSD;
import com.caldanix.fieldservice.utils.map.GeoCoderWrapper;
import com.caldanix.fieldservice.utils.map.GetCurrentCityTask;
import com.caldanix.fieldservice.utils.map.MyLocation;
import com.caldanix.fieldservice.utils.map.NavigationUtils;
import com.caldanix.fieldservice.utils.map.PositionReceiver;
import com.caldanix.fieldservice.utils.map.PositionUtils;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import io.realm.Realm;
import io.realm.RealmObject;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Hosts the territory list and map fragments, and handles their item clicks, visit additions and
 * init callbacks.
 * <p>
 * Hosts the list and map fragments for one territory and applies the results of the screens
 * started from them.
 * <p>
 * Shows one territory either as a list or as a map in the same container and handles the clicks
 * from both fragments. Edits open separate dialog activities; the request codes 2, 3, 4, 7 and 8
 * tell their results apart.
 */
public class TerritoryList extends MinistryAssistantActivity 
		implements TerritoryListFragment.OnListItemClickListener,
				   TerritoryListFragment.OnInitListener,
				   TerritoryListFragment.OnAddVisitListener,
				   TerritoryListMapFragment.OnListItemClickListener,
				   TerritoryListMapFragment.OnAddVisitListener,
				   TerritoryListMapFragment.OnMapInitListener
{
	/**
	 * Created or found by tag in onCreate and used without a null check by most handlers, so the
	 * list fragment must exist before any click or result arrives.
	 */
	private TerritoryListFragment mListFragment;
	/**
	 * Stays null until onMapInitDone fetches it from the outer map fragment, or until onCreate
	 * finds a restored outer fragment, so the map refreshes below are guarded by null checks.
	 */
	private TerritoryListMapFragment mMapFragment;
	/**
	 * Added to the container only by showMap; onCreate either finds it by the
	 * "TerritoryMapFragment" tag after recreation or builds a new, detached one.
	 */
	private MapOuterTerritoryListFragment mMapOuterFragment;

    /**
     * Tab bar with ids 0 to 4: tab 0 opens the street picker and is checked on its own, tabs 1 to
     * 4 select the visit filter. Its measured height also serves as the bottom offset for the
     * fragments and the undo snackbar.
     */
    private SortFilter mSortFilter;

	/**
	 * Hands the layout to the base activity, which inflates it.
	 */
	public TerritoryList()
	{
		super(R.layout.territorylist);
	}

	/**
	 * Copy of the territory's last-updated date taken when the screen opened; onKeyDown compares
	 * it with the current value to decide whether to return RESULT_OK.
	 */
	private Date mInitialDate;

	/**
	 * Null means every street is shown; otherwise it holds a street name and, for a picked
	 * building, also that building's address name.
	 */
	private FilterStreet filterStreet;
	private Territory mTerritory;

	/**
	 * Id of the visit last clicked or long-clicked; onActivityResult for request 1 searches the
	 * territory for it, so it has to be set before the person dialog starts.
	 */
	private long miVisitID;
	
	private View parentLayout;

	/**
	 * Typed as Object and cast to NfcAdapter only inside setupNFC.
	 */
	Object mNfcAdapter = null;

    /**
     * Swaps the drawer indicator for an up arrow that finishes the activity. The flag makes sure
     * the navigation listener is registered only once, even when this method runs again.
     */
    public void enableBackButton()
    {
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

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
	 * Maps a filter option to a test on one visit, e.g. option 4 keeps only visits of type 2 and
	 * option 6 only type 1. The list, the map, the share export and the NFC export all call it
	 * with the current meFilterOptions and mFilterDate.
	 */
	public static boolean shouldAddVisit(Realm realm, Visit rVisit, int eFilter, Calendar rDate)
	{
		switch(eFilter)
		{
		case 0:
			return true;
		case 1:
			// Option 1 keeps visits without a householder whose type is none of the eleven types
			// listed, so a visit of type 1 or 9 without a person passes while one of type 2 does
			// not.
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
			// Requires both a linked person and the interested flag.
			return (rVisit.getHouseHolder() != 0L && rVisit.isInterested()) ? true : false;
		case 3:
		{
			// Looks the person up by householder id; a visit whose person cannot be found is
			// filtered out instead of causing a null dereference.
			Person rPerson = MinistryManager.getInstance(realm).getPerson(realm, rVisit.getHouseHolder());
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

			// A visit with no date, or of type 5, never matches a date filter.
			if(rDateVisit == null || rVisit.getVisitType() == 5)
				return false;
			
			// Only year and day-of-year are compared, so the time of day does not matter: a visit
			// at 23:59 matches a filter date set to 08:00 of the same day.
			Calendar rCheck = Calendar.getInstance();
			rCheck.setTime(rDateVisit);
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

		// Filter values outside 0 to 20 reach this line and hide every visit.
		return false;
	}
	
	/**
	 * Shows the GPS-or-address dialog right away when both location permissions are held.
	 * Otherwise it requests them with request code 0 only when no rationale is due; when one is
	 * due, nothing happens on this path. The grant result comes back through
	 * onRequestPermissionsResult.
	 */
	public static void showUpdatePositionDialogWithCheck(TerritoryList activity, Visit v) {
		final String[] PERMISSIONS_CAMERA = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

		if (PermissionUtils.hasSelfPermissions(activity,PERMISSIONS_CAMERA)) {
			activity.showUpdatePositionDialog(v);
		} else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, PERMISSIONS_CAMERA)) {
			ActivityCompat.requestPermissions(activity, PERMISSIONS_CAMERA, 0);
		}
	}
	
	/**
	 * Called by the date picker that displayFilterDialog opens for action 31. Only here does the
	 * filter switch to 15, so cancelling the picker keeps the previous filter.
	 */
	private final DatePickerDialog.OnDateSetListener mFilterDateSetListener = new DatePickerDialog.OnDateSetListener()
	{
		public void onDateSet(DatePickerDialog view, int iYear, int monthOfYear, int dayOfMonth)
		{
			// Guard for a callback arriving before onCreate has created the calendar.
			if(mFilterDate == null)
				mFilterDate = Calendar.getInstance();

			// Only the date fields are set; the time left in the calendar has no effect, because
			// filter 15 compares by day.
			mFilterDate.set(Calendar.YEAR, iYear);
			mFilterDate.set(Calendar.MONTH, monthOfYear);
			mFilterDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			meFilterOptions = 15;
			updateFilterInfo();
			mListFragment.update(true);
			if(mMapFragment != null)
				mMapFragment.update();
		}
	};

	/**
	 * Current filter value passed to shouldAddVisit. Tabs 1, 2 and 3 map to 0, 2 and 1, and the
	 * custom filter dialog sets the other values. It is saved under "FilterOptions" and restored
	 * in onCreate and onRestoreInstanceState.
	 */
	int meFilterOptions = 0;

	/**
	 * Written by the location callback and polled by the background loop in updatePosition's task,
	 * hence volatile so the loop sees the change.
	 */
	volatile boolean mbHasLocation = false;
		
	/**
	 * Snapshot taken when edit mode starts. It is parcelled into the saved state and written back
	 * over the territory if the user answers No to saving on leaving edit mode.
	 */
	private Territory mTemporaryTerritory = null;

    /**
     * Loaded on first use in showUndo and then reused.
     */
    private Animation mFadeIn = null;
    private Animation mFadeOut = null;

    /**
     * Prevents enableBackButton from registering a second navigation listener.
     */
    private boolean mToolBarNavigationListenerIsRegistered = false;

    /**
     * Order matters: the territory must be resolved before anything reads it, the fragments must
     * exist before filters refresh them, and saved filter state is applied after the tab listener
     * is installed.
     */
    @Override
	public void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);

        // Set by the base class when it has decided to restart; returning early leaves every field
        // of this screen unset.
        if(mbRestart)
            return;

        enableBackButton();

		PerfToSD.start();

		Intent i = getIntent();


        // After recreation the territory is reloaded by its saved id, and edit mode is started
        // again if it was open, reusing the restored snapshot.
        if(savedInstanceState != null && mTerritory == null)
        {
            mTerritory = MinistryManager.getInstance(realm).getTerritory(savedInstanceState.getLong("TerritoryID"));
            if(savedInstanceState.containsKey("TempTerritory")) mTemporaryTerritory = savedInstanceState.getParcelable("TempTerritory");

            if(savedInstanceState.getBoolean("IsEditMode"))
                startEditActionMode();
        }
        else
        {
            // On a fresh start, every street's even/odd address display is reset to 0 so all
            // numbers show.
            if(i.hasExtra("TerritoryID") && mTerritory == null)
            {
                mTerritory = MinistryManager.getInstance(this.realm).getTerritory(i.getLongExtra("TerritoryID", -1));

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

		// A territory without streets opens straight into edit mode so the user can start adding
		// addresses.
		if(mTerritory.getStreets().isEmpty())
		{
			startEditActionMode();
		}

		// Kept for the undo snackbar and handed to the fragments through getParentLayout.
		parentLayout = findViewById(R.id.parentLayout);

        // Cloned so the snapshot is a separate Date object from the one the territory returns.
        mInitialDate = (Date)mTerritory.getLastUpdated().clone();


        mSortFilter = (SortFilter)findViewById(R.id.SortFilter);

        mSortFilter.addTabMember(new SortFilter.TabMember(0, "Street", R.drawable.roadsign, R.drawable.roadsignsel, 0, true));
        mSortFilter.addTabMember(new SortFilter.TabMember(1, "All", R.drawable.housetab, R.drawable.housetabsel, 1, false));
        mSortFilter.addTabMember(new SortFilter.TabMember(2, "Interested", R.drawable.talkbubble, R.drawable.talkbubblesel, 1, false));
        mSortFilter.addTabMember(new SortFilter.TabMember(3, "Not visited", R.drawable.notmet, R.drawable.notmetsel, 1, false));
        mSortFilter.addTabMember(new SortFilter.TabMember(4, "", R.drawable.customfilter, R.drawable.customfiltersel, 1, false));
        // Tab 1 matches the default filter value 0.
        mSortFilter.setSelected(1);

        // After recreation the fragment manager has already re-added the list fragment, so it is
        // looked up by tag to avoid adding a second copy.
        mListFragment = (TerritoryListFragment) getSupportFragmentManager().findFragmentByTag("TerritoryListFragment");
        if (mListFragment == null) {
            mListFragment = new TerritoryListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, mListFragment, "TerritoryListFragment").commit();
        }

        // The outer map fragment is found only if it was in the container when the state was
        // saved; a new one is not added here, showMap adds it.
        mMapOuterFragment = (MapOuterTerritoryListFragment)getSupportFragmentManager().findFragmentByTag("TerritoryMapFragment");
        if(mMapOuterFragment == null)
        {
            mMapOuterFragment = new MapOuterTerritoryListFragment();
        }
        else
        {
            // A restored outer fragment already holds its map, so the inner fragment is taken now
            // instead of waiting for onMapInitDone.
            mMapFragment = mMapOuterFragment.getFragment();
        }

        mListFragment.setTerritory(mTerritory);

        if(mMapFragment != null)
            mMapFragment.setTerritory(mTerritory);

		// Ensures the calendar exists before the date listener, the share dialog or
		// onSaveInstanceState read it.
		if(mFilterDate == null)
			mFilterDate = Calendar.getInstance();

		updateStatistics();
		updateFilterInfo();
		
		// Every tab click first marks the list dirty, then applies that tab's action, and finally
		// refreshes the subtitle.
		mSortFilter.setOnTabClickListener(new SortFilter.OnTabClickListener() {
			@Override
			public void onTabClick(int tabId)
			{
				mListFragment.setListDirty();
				
				if(tabId == 0)
				{
					// Dialog entry 0 is "all streets", so entry n maps to rList.get(n - 1);
					// aStrings and mImages are built in the same order to keep the three lists
					// aligned.
					final List<Pair<String,String>> rList = new FilterStreet().getStreetList(mTerritory);

					String aStrings[] = new String[rList.size()+1];
					
					int i = 0;

					aStrings[0] = getString(R.string.lblAllStreets);
					i++;

                    final List<Integer> mImages = new ArrayList<>();

                    // Selects the dark icon variants when the theme is not light.
                    final boolean darkTheme = !ThemeManager.isLightTheme(TerritoryList.this);

                    mImages.add(darkTheme ? R.drawable.many_roads_dark : R.drawable.many_roads);

					for(Pair<String, String> rStreet : rList)
					{
						aStrings[i] = FilterStreet.toString(rStreet);

						// Pairs with a building part get the building icon, whole streets get the
						// road icon.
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
                                // Clearing the street filter also unchecks tab 0, whose checked
                                // state shows whether a street filter is active.
                                filterStreet = null;
                                mSortFilter.setChecked(0, false);
                            }
                            else
                            {
                                // Stores the street name and, for a building entry, its address
                                // name.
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
				
				// Each filter tab reloads the views only when the value actually changes, so
				// tapping the active tab again does nothing.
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
					// The custom filter applies its own value when an entry is picked; until then
					// meFilterOptions is left as it was.
					displayFilterDialog();
				}
				
				updateFilterInfo();
			}
		});

		// Selects the tab for the restored value with the same mapping as the custom dialog's
		// cancel handler: 0 gives tab 1, 2 gives tab 2, 1 gives tab 3, and any other value, e.g.
		// 7, gives tab 4.
		if(savedInstanceState != null && savedInstanceState.containsKey("FilterOptions")) {
			meFilterOptions = savedInstanceState.getInt("FilterOptions");

			if(meFilterOptions == 0)
				mSortFilter.setSelected(1);
			else if(meFilterOptions == 2)
				mSortFilter.setSelected(2);
			else if(meFilterOptions == 1)
				mSortFilter.setSelected(3);
			else
				mSortFilter.setSelected(4);
		}

		// Tab 0 is checked only when the restored street filter has non-empty text.
		if(savedInstanceState != null && savedInstanceState.containsKey("FilterStreet")) {
			filterStreet = savedInstanceState.getParcelable("FilterStreet");
			if(filterStreet != null && filterStreet.toString().length() > 0)
				mSortFilter.setChecked(0, true);
		}

        // Only the flag is restored here; the fragment that was showing is re-added by the
        // fragment manager.
        if(savedInstanceState != null && savedInstanceState.containsKey("IsMapView"))
        {
            mbMapVisible = savedInstanceState.getBoolean("IsMapView");
        }


		
		// The old-territory notice is skipped for an empty territory.
		if(!mTerritory.getStreets().isEmpty())
		{
			testOldTerritory();
		}
		
		PerfToSD.stop("TerritoryList.onCreate");


		// The boolean result, false when the device has no NFC, is not used here.
		setupNFC();

		// Outside edit mode, a tip prompt is attached after one second, once the toolbar has laid
		// out its children. It anchors on the first child of the toolbar's fourth child and is
		// skipped when that view is missing or is not a ViewGroup.
		if(!isEditMode())
		{

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {

					Toolbar toolbar = (Toolbar)findViewById(R.id.custom_action_bar);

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

    /**
     * Adds item 22 (edit mode), 11 (map/list toggle) and 20 (opens the popup), all handled by
     * onOptionsItemSelected. If the territory is gone, the consistency check restarts and no items
     * are added.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if(ConsistancyChecks.restartIfNull(mTerritory, this))
            return super.onCreateOptionsMenu(menu);

        MenuItem mnuAdd = menu.add(0, 22, 0, getString(R.string.strEditMode)).setIcon(R.drawable.editbutton);
        mnuAdd.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        // Both variants keep id 11 and the same title; only the icon changes, and it shows the
        // view the toggle will switch to.
        if(isMapView())
        	menu.add(0, 11, 1, R.string.strShowOnMap).setIcon(R.drawable.listbutton).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        else
        	menu.add(0, 11, 1, R.string.strShowOnMap).setIcon(R.drawable.mapbutton).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(0, 20, 2, getString(R.string.strMore)).setIcon(R.drawable.abs__ic_menu_moreoverflow_normal_holo_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Anchors a popup on the toolbar view with the given id and routes its items back through
     * onOptionsItemSelected, so the ids 10, 13, 14, 16 and 21 are handled there as well.
     */
    public void showPopup(int id)
    {
        View menuItemView = findViewById(id);

        PopupMenu popup = new PopupMenu(TerritoryList.this, menuItemView);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return onOptionsItemSelected(menuItem);
            }
        });

        // Holds the negation of isLightTheme, so it is true for a dark theme and selects the first
        // icon of each pair.
        final boolean light_theme = !ThemeManager.isLightTheme(TerritoryList.this);

        popup.getMenu().add(0, 10, 0, R.string.lblShare).setIcon(light_theme ? R.drawable.ic_title_share_default : R.drawable.ic_title_share_default_dark);
        popup.getMenu().add(0, 13, 1, R.string.lblStatistics).setIcon(light_theme ? R.drawable.mnu_chart : R.drawable.mnu_chart_dark);
        popup.getMenu().add(0, 14, 2, R.string.lblAddAddress).setIcon(light_theme ? R.drawable.mnu_addaddress : R.drawable.mnu_addaddress_dark);
        popup.getMenu().add(0, 16, 3, R.string.strTagAllAddresses).setIcon(light_theme ? R.drawable.mnu_tagall : R.drawable.mnu_tagall_dark);
        // The browser entry appears only when the territory has a non-empty URL.
        if(mTerritory.getURL() != null && !mTerritory.getURL().isEmpty())
            popup.getMenu().add(0, 21, 4, R.string.strOpenInBrowser).setIcon(light_theme ? R.drawable.browser_white_mnu : R.drawable.browser_white_mnu_dark);

        // The internal MenuBuilder is the only way here to get icons shown next to popup entries.
        if(popup.getMenu() instanceof MenuBuilder){
            MenuBuilder m = (MenuBuilder) popup.getMenu();
            m.setOptionalIconsVisible(true);
        }

        popup.show();
    }

    /**
     * Non-null exactly while edit mode is open; isEditMode and onSaveInstanceState test it.
     */
    private ActionMode editActionMode;

    private Calendar mFilterDate;
    private boolean mbMapVisible = false;
    
    /**
     * Visit to center on once the map is ready; set by long-click action 17 before showMap and
     * cleared in onMapInitDone after use.
     */
    private Visit showOnMapVisit = null;
    
    /**
     * Camera position saved by showList and restored by onMapInitDone when the map is shown again.
     */
    private CameraPosition mCamPos = null; 
	  
    /**
     * Ensures the map jumps to its default location only on the first initialization; kept in the
     * saved state.
     */
    private boolean mbMapPositionSet = false;

        /**
         * Street picker rows: the standard dialog item text with a left icon taken from the
         * matching index of images, which must be at least as long as values.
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

                tv.setCompoundDrawablesWithIntrinsicBounds(images.get(position), 0, 0, 0);

                // Converts 12dp to pixels with the current display density, e.g. 36px at a density
                // of 3.
                tv.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics()));

                return v;
            }
        }

	/**
	 * Every handled case breaks out of the switch and still calls super, whose result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
        case android.R.id.home:
	
			finish();
			break;
			        
        case 13:
            Intent intentSum = new Intent(this, TerritoryOverviewDialog.class);
            intentSum.putExtra("TerritoryID", mTerritory.getId());
            startActivity(intentSum);
            break;
        
        case 16:
            // Goes through the generated permissions dispatcher, which runs
            // updateAllPositionsFromAddress once the location permissions are granted.
            TerritoryListPermissionsDispatcher.updateAllPositionsFromAddressWithPermissionCheck(TerritoryList.this);
            break;

            
        case 11:
        	if(isMapView()) 
        		showList();
        	else 
        		showMap();
        	
        	// Rebuilds the options menu so that item 11 gets the icon for the new view.
        	supportInvalidateOptionsMenu();
        	break;
        	
        case 22:
        	startEditActionMode();
            break;   
            
        case 14:
        	// A null street makes addAddress skip kind detection and show the chooser of address
        	// kinds.
        	addAddress(null); //Doesn't have an id, startdate or config available yet
        	break;
                        
        case 10:
        	// Share offers text or data, and the choice is passed on through static fields of
        	// AddressSendDialog, which are set before startActivity.
        	CharSequence[] items = {getString(R.string.lblShareText),getString(R.string.lblShareData)};
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(getString(R.string.lblShare));
    		builder.setItems(items, new DialogInterface.OnClickListener() 
    		{
    		    @Override
    		    public void onClick(DialogInterface dialog, int item) 
    		    {
    		    	Intent intent = new Intent(TerritoryList.this, AddressSendDialog.class);
    					
    				AddressSendDialog.mTerritory = TerritoryList.this.mTerritory;
    				AddressSendDialog.meFilterOptions = TerritoryList.this.meFilterOptions;
    				AddressSendDialog.filterStreet = TerritoryList.this.filterStreet;
                    AddressSendDialog.mFilterDate = mFilterDate;
    				
    		    	// 0 = plain text, 1 = data
    		    	if(item == 0)
    		    		AddressSendDialog.mSendType = 0;
    		    	else
    		    		AddressSendDialog.mSendType = 1;
    
    		    	TerritoryList.this.startActivity(intent);
    		    }
    		});
    		AlertDialog alert = builder.create();
    		alert.show();
    		break;
			
        
        case 21: 
			
			// Disables the import alias component for the moment the territory URL is handed to a
			// viewer, then schedules a broadcast to ImportProxyWebEnablerReceiver.
			PackageManager pm = getPackageManager();
	        ComponentName compName = new ComponentName("com.caldanix.fieldservice","com.caldanix.fieldservice.ImportDialogAliasWeb");
        	//Disable the webbrowser import quickly
	        pm.setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,	PackageManager.DONT_KILL_APP);
	        
	        Intent importIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mTerritory.getURL()));
	        startActivity(importIntent);
	        
	        // Re-enable the webbrowser import one second later
	        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	        // Fixed request code with FLAG_CANCEL_CURRENT, so a second tap replaces the pending
	        // broadcast instead of adding another; FLAG_IMMUTABLE is required for PendingIntents
	        // on newer platform versions.
	        PendingIntent pi = PendingIntent.getBroadcast(this, 71638, new Intent(this, ImportProxyWebEnablerReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	      	
	        Calendar cal = Calendar.getInstance();
	        cal.add(Calendar.SECOND, 1);
	        // RTC_WAKEUP fires at wall-clock time one second from now, even if the device is
	        // asleep.
	        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() , pi);
        	break;
			
        
        case 20:
            showPopup(20);
            break;
            
            default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
    /**
     * Custom filter chooser. Each entry carries the same action id that the visit menus use, and
     * the click handler turns that id into a filter value; e.g. id 1 gives 4, which shouldAddVisit
     * answers with visit type 2.
     */
    protected void displayFilterDialog()
    { 
        String [] typeList = getResources().getStringArray(R.array.menuTerritoryList);
        
        ListView listView = new ListView(this);
               
        ArrayList<CommandListItem> itemList = new ArrayList<CommandListItem>();

        // Display order and action ids are independent; the strings are indexes into the
        // menuTerritoryList array, e.g. entry 16 for id 14.
        itemList.add(new CommandListActionItem(typeList[0], R.drawable.notinterested, 0));
        itemList.add(new CommandListActionItem(typeList[1], R.drawable.busy, 1));
        itemList.add(new CommandListActionItem(typeList[5], R.drawable.letter, 5));
        itemList.add(new CommandListActionItem(getString(R.string.strTractsBig), R.drawable.tract, 35));    
        itemList.add(new CommandListActionItem(typeList[3], R.drawable.eye, 3));
        itemList.add(new CommandListActionItem(typeList[16], R.drawable.other_language, 14));   
        itemList.add(new CommandListActionItem(typeList[18], R.drawable.exclamation, 15)); 
        itemList.add(new CommandListActionItem(getString(R.string.strFavorites), R.drawable.favorite, 9));
        itemList.add(new CommandListActionItem(getString(R.string.strNoTrespassing), R.drawable.notrespass, 20));
        itemList.add(new CommandListActionItem(getString(R.string.strNoAds), R.drawable.noads, 36));
        itemList.add(new CommandListActionItem(getString(R.string.strLocked), R.drawable.locked, 24));      
        itemList.add(new CommandListActionItem(getString(R.string.strAlreadyJW), R.drawable.jwsign, 41));
        itemList.add(new CommandListActionItem(typeList[17], R.drawable.house, 13));
        itemList.add(new CommandListActionItem(getString(R.string.strFilterVacant), R.drawable.emptyhouse, 12));
        itemList.add(new CommandListActionItem(getString(R.string.strReferredVisit), R.drawable.referredvisit, 21));
        itemList.add(new CommandListActionItem(getString(R.string.strPerPhone), R.drawable.perphone, 44));
        itemList.add(new CommandListActionItem(getString(R.string.strByDate), R.drawable.filter_bydate, 31));
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.strFilterCustomFilter));
        
        // On a light theme the dialog background is inverted; otherwise a cache color hint of 0
        // makes the list's scroll cache transparent.
        if(mbIsLightTheme) 
        {
	        builder.setInverseBackgroundForced(true);
        }
        else
        {
        	listView.setCacheColorHint(0);
        }

        listView.setAdapter(new CommandListAdaper(this, itemList));
                
        // The dialog is created before the item listener so the listener can dismiss it; the list
        // is attached with setView afterwards.
        final AlertDialog alert = builder.create();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int clickedIndex, long id)
            {
            	// Stays true for every entry except the date filter, whose value is applied later
            	// by mFilterDateSetListener.
            	boolean executed = true;
                          	
            	// The id is the action id given to each CommandListActionItem, not the row
            	// position, so reordering the entries does not change the mapping.
            	switch((int)id)
            	{
                case 0: //Not Interested
                    meFilterOptions = 5;
                    break;
                    
                case 1: //"Not at home"
                    meFilterOptions = 4;
                    break;
                    
                case 3: //"Peephole"
                    meFilterOptions = 6;
                    break;
                    
                case 5: //"Letter"
                    meFilterOptions = 7;
                    break;
                    
                case 9: //"Favorites"
                    meFilterOptions = 3;
                    break;
                    
                case 12: //"Vacant"
                    meFilterOptions = 13;
                    break;
                    
                case 13: //"Not at home only"
                    meFilterOptions = 14;
                    break;
                    
                case 14: //"Other Language"
                    meFilterOptions = 8;
                    break;
                    
                case 15: //Remove
                    meFilterOptions = 10;
                    break;
                    
                case 20: //Notrespassing
                    meFilterOptions = 11;
                    break;

                case 21: //ReferredVisit
                    meFilterOptions = 19;
                    break;
                
                case 24: //Locked
                    meFilterOptions = 12;
                    break;
                
                case 31: //By date, the filter is applied by the date listener
                    // Opens the picker on the current filter date; the two false arguments are
                    // passed through to the library unchanged.
                    DatePickerDialog dialog = DatePickerDialog.newInstance(mFilterDateSetListener, mFilterDate.get(Calendar.YEAR), mFilterDate.get(Calendar.MONTH), mFilterDate.get(Calendar.DAY_OF_MONTH), false,false);
                    executed = false;
                    // The preference selects Sunday as the first day of the week; without it the
                    // week starts on Monday.
                    dialog.setFirstDayOfWeek(PreferenceManager.getDefaultSharedPreferences(TerritoryList.this).getBoolean("checkFirstDayOfWeek", false) ?Calendar.SUNDAY : Calendar.MONDAY);
                    dialog.setYearRange(1985, 2100);
                    dialog.show(getSupportFragmentManager(), "datepicker");
                	break;
                	
                case 35: //Tracts Big
                    meFilterOptions = 16;
                    break;
                    
                case 36: //No Ads
                    meFilterOptions = 17;
                    break;
                    
                case 41: //Already JW
                    meFilterOptions = 18;
                    break;
                    
                case 44: //Per Phone
                    meFilterOptions = 20;
                    break;
                    
                // Unknown ids leave meFilterOptions unchanged but still refresh the views below.
                default:
                    break;
                }
            	
            	// The chooser closes for every entry, including the date entry, whose picker is
            	// already shown.
            	alert.dismiss();
            	
            	if(executed)
	            {
	                updateFilterInfo();
	                mListFragment.update(true);
	                if(mMapFragment != null) mMapFragment.update();
	            }
            }
        });       
                   
        alert.setView(listView);
        alert.setCancelable(true);
        // Tapping tab 4 already selected it, so on cancel the tab for the unchanged filter is
        // selected again.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener()
        {				
			@Override
			public void onCancel(DialogInterface dialog) 
			{
	            // Set back the correct Button
	            if(meFilterOptions == 0)
	            	mSortFilter.setSelected(1);
	            else if(meFilterOptions == 2)
	            	mSortFilter.setSelected(2);
	            else if(meFilterOptions == 1)
	            	mSortFilter.setSelected(3);
	            else
	            	mSortFilter.setSelected(4);
	            
	            mSortFilter.invalidate();
			}
		});
        alert.show();
        // Runs after show(), once the list has been placed in the dialog and has layout parameters
        // to change.
        setHeaderMargin(listView);
    }
    
	/**
	 * Builds the action bar subtitle from the filter value, with the street filter appended after
	 * a comma, e.g. "All, Oak Lane 12" for value 0 with a building filter.
	 */
	private void updateFilterInfo()
	{
        String subTitle = null;
        
        switch(meFilterOptions)
        {
        case 0: //ALL
        	subTitle = getString(R.string.strFilterAll);
        	break;
        case 1: //NOTATHOME 
        	subTitle = getString(R.string.strFilterNotAtHome);
        	break;
        case 2: //VISITED
        	subTitle = getString(R.string.strFilterVisited);
        	break;
        case 3: //BOOKMARKED
        	subTitle =getString(R.string.strFilterBookmarked);
        	break;
        case 4: //NOTATT
        	// Value 4 reuses entry 1 of menuTerritoryList, the same label as the visit action that
        	// sets type 2.
        	subTitle = getResources().getStringArray(R.array.menuTerritoryList)[1];
        	break;
        case 5: // N I
        	subTitle = getString(R.string.strFilterNotInterested);
        	break;
        case 6: //PEEPHOLE
        	subTitle = getString(R.string.strFilterPeephole);
        	break;
        case 7: //LETTER
        	subTitle = getString(R.string.strFilterLetter);
        	break;
        case 8: //OtherLanguage
        	subTitle = getString(R.string.strFilterOtherLanguage);
        	break;
        case 9: //Vacant
        	subTitle = getString(R.string.strFilterVacant);
        	break;
        case 10: //REMOVE
        	subTitle = getString(R.string.strFilterDoNotCall);
        	break;
        case 11: //NoTrespassing
        	subTitle = getString(R.string.strFilterNoTrespassing);
        	break;
        case 12: //LOCKED
        	subTitle = getString(R.string.strFilterLocked);
        	break;
        case 13: //VACANT
        	subTitle = getString(R.string.strFilterVacant);
        	break;
        case 14: //NOTATHOMEONLY
        	subTitle = getString(R.string.strFilterNotAtHome);
        	break;
        case 16: //TractsBig
        	subTitle = getString(R.string.strTractsBig);
        	break;            	
        case 17: //NoAds
        	subTitle = getString(R.string.strNoAds);
        	break;
        case 18: //Already with JW
        	subTitle = getString(R.string.strAlreadyJW);
        	break;
        case 19: //ReferredVisit
        	subTitle = getString(R.string.strReferredVisit);
        	break;
        case 20: //Per Phone
        	subTitle = getString(R.string.strPerPhone);
        	break;
        }                

        if(filterStreet != null && filterStreet.toString().length() > 0)
        	subTitle = subTitle + ", " + filterStreet.toString(); 
        
        if(subTitle != null) getSupportActionBar().setSubtitle(subTitle);
	}
	
	/**
	 * Writes only when mTerritory is not a managed object: the managed copy then replaces
	 * mTerritory, so later edits reach the stored territory. A territory that is already managed
	 * is left alone here.
	 */
	protected void saveFile() 
	{
        // Will store it if changed
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if(mTerritory != null && !RealmObject.isManaged(mTerritory))
                    mTerritory = realm.copyToRealmOrUpdate(mTerritory);
            }
        });
	}
	
	/**
	 * Runs after onCreate and reads the same keys again; missing keys come back as 0, false or
	 * null, so e.g. a missing "FilterTime" sets the filter date to 0 milliseconds since the epoch.
	 */
	@Override
    public void onRestoreInstanceState(Bundle inState)  
	{
		super.onRestoreInstanceState(inState);

        if(inState != null)
		{   
            // onCreate normally sets this already; the fallback only avoids a null before setTime.
            if(mInitialDate == null)
                mInitialDate = new Date();

			if(inState.containsKey("StartDate"))
	            mInitialDate.setTime(inState.getLong("StartDate"));
			
			meFilterOptions = inState.getInt("FilterOptions");
			filterStreet = inState.getParcelable("FilterStreet");

            // The assignment inside the condition restores the map flag, and the map-position flag
            // is read only when the map was showing.
            if(mbMapVisible = inState.getBoolean("IsMapView"))
            {
                mbMapPositionSet = inState.getBoolean("MapPosSet");
            }

            // A snapshot already restored in onCreate is kept.
            if(mTemporaryTerritory == null && MinistryManager.getInstance(realm) != null)
            {
                if(inState.containsKey("TempTerritory"))
                {
                    mTemporaryTerritory = inState.getParcelable("TempTerritory");
                }
            }

            if(mListFragment != null && mTerritory != null)
                mListFragment.setTerritory(mTerritory);

            if(mMapFragment != null && mTerritory != null)
                mMapFragment.setTerritory(mTerritory);

            // Restores the visit that a pending person-dialog result (request 1) will look up.
            miVisitID = inState.getLong("VisitID");

            if(mFilterDate == null)
                mFilterDate = Calendar.getInstance();

            long filterTimeInMillis = inState.getLong("FilterTime");
            mFilterDate.setTimeInMillis(filterTimeInMillis);
         }
    } 

	/**
	 * Saves everything that onCreate and onRestoreInstanceState read back, under the same keys.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		if(mInitialDate != null)
		    outState.putLong("StartDate", mInitialDate.getTime());
		outState.putInt("FilterOptions", meFilterOptions);
		
		outState.putParcelable("FilterStreet", filterStreet);
		outState.putBoolean("IsMapView", isMapView());
		outState.putLong("VisitID", miVisitID);
		
		outState.putBoolean("MapPosSet", mbMapPositionSet);
        // The territory id is written only when the territory still exists; a null territory
        // triggers the restart instead.
        if(ConsistancyChecks.restartIfNull(mTerritory, this) == false)
            outState.putLong("TerritoryID", mTerritory.getId());
        // Relies on onCreate having created mFilterDate.
        outState.putLong("FilterTime", mFilterDate.getTimeInMillis());
        // Edit mode is saved as a flag; on recreation startEditActionMode rebuilds it from the
        // restored snapshot.
        outState.putBoolean("IsEditMode", editActionMode != null);

        if(mTemporaryTerritory != null)
            outState.putParcelable("TempTerritory", mTemporaryTerritory);
        
		super.onSaveInstanceState(outState);
	}

    /**
     * The title is the statistics text computed from the current territory, so it has to be called
     * again after each change to visits.
     */
    private void updateStatistics()
    {
        getSupportActionBar().setTitle(Territory.calcStats(mTerritory));
    }

    /**
     * Phone chooser rows: a pair whose first value is TRUE came from the visit's phone number,
     * FALSE from its cell number, and the second value is the formatted number that is shown.
     */
    private class PhoneAdapter extends ArrayAdapter<Pair<Boolean, String>> {
        Context context;

        public PhoneAdapter(Context context, int textViewResourceId, List<Pair<Boolean, String>> l) {
            super(context, textViewResourceId, l);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) { //Gets the view
            TextView text = (TextView) super.getView(position, convertView, parent); //Gets the corresponding view to modify
            Pair<Boolean, String> entry = this.getItem(position);
            // Boolean.TRUE.equals also treats a null flag as a cell number.
            if (Boolean.TRUE.equals(entry.first)) { // home phone, otherwise cell phone
                text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phonegrey, 0, 0, 0);
            } else {
                text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mobilegrey, 0, 0, 0);
            }
            text.setText(entry.second);
            return text;
        }
    }

    /**
     * A visit with a householder opens the person dialog. Any other visit gets a menu where each
     * entry sets a visit type, e.g. id 1 sets type 2, id 44 sets type 17, and then either opens
     * the comment dialog or shows the undo snackbar, depending on the "checkCommentWhenNI"
     * preference.
     */
    protected void createOnClickDialog(final Visit visit, final Street street) {

        /**
         * Show the person dialog
         */
        if (visit.getHouseHolder() != 0L) {
            final Intent personDlg = new Intent(this, PersonDialog.class);
            final Person person = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());
            personDlg.putExtra("Person", person);
            personDlg.putExtra("CreateNew", false);
            personDlg.putExtra("CreatedFromTerritory", true);
            // Request 1; the result is matched to the visit through miVisitID, which the click
            // callback set before calling this method.
            startActivityForResult(personDlg, 1);

            /**
             * Show the menu dialog
             */
        } else {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            final boolean bShowCommentDialg = prefs.getBoolean("checkCommentWhenNI", false);

            final ListView lv = new ListView(this);
            final String[] menu = getResources().getStringArray(R.array.menuTerritoryList);

            ArrayList<CommandListItem> items = new ArrayList<CommandListItem>();

            // Visits
            items.add(new CommandListSectionItem(getString(R.string.groupVisit)));
            // Call and SMS entries are offered only when at least one of the two numbers is
            // non-empty.
            if ((visit.getPhoneNumber() != null && !visit.getPhoneNumber().isEmpty()) || (visit.getCellNumber() != null && !visit.getCellNumber().isEmpty())) {
                items.add(new CommandListActionItem(getString(R.string.strCallVisit2), R.drawable.phonesmall, 22));
                items.add(new CommandListActionItem(getString(R.string.lblSendSMS2), R.drawable.mobilegrey, 42));
            }
            if (visit.getHouseHolder() != 0L) {
                items.add(new CommandListActionItem(menu[12], R.drawable.addvisit, 10));
            } else {
                items.add(new CommandListActionItem(menu[11], R.drawable.addvisit, 10));
            }
            items.add(new CommandListActionItem(menu[0], R.drawable.notinterested, 0));
            items.add(new CommandListActionItem(menu[1], R.drawable.busy, 1));
            items.add(new CommandListActionItem(menu[17], R.drawable.house, 13));
            items.add(new CommandListActionItem(menu[3], R.drawable.eye, 3));
            items.add(new CommandListActionItem(menu[5], R.drawable.letter, 5));
            items.add(new CommandListActionItem(getString(R.string.strTractsBig), R.drawable.tract, 35));
            items.add(new CommandListActionItem(menu[16], R.drawable.other_language, 14));
            items.add(new CommandListActionItem(getString(R.string.strNoAds), R.drawable.noads, 36));
            items.add(new CommandListActionItem(getString(R.string.strPerPhone), R.drawable.perphone, 44));

            // No Visits
            items.add(new CommandListSectionItem(getString(R.string.groupNoVisit)));
            items.add(new CommandListActionItem(menu[14], R.drawable.emptyhouse, 12));
            items.add(new CommandListActionItem(menu[18], R.drawable.exclamation, 15));
            items.add(new CommandListActionItem(getString(R.string.strNoTrespassing), R.drawable.notrespass, 20));
            items.add(new CommandListActionItem(getString(R.string.strLocked), R.drawable.locked, 24));
            items.add(new CommandListActionItem(getString(R.string.strAlreadyJW), R.drawable.jwsign, 41));

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.VisitType));
            if (mbIsLightTheme) {
                builder.setInverseBackgroundForced(true);
            } else {
                lv.setCacheColorHint(0);
            }
            final CommandListAdaper menuAdapter = new CommandListAdaper(this, items, R.layout.commandlistsection2);
            lv.setAdapter(menuAdapter);
            final AlertDialog alert = builder.create();
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                    boolean bDontClose = false;
                    // The note text for the visit's type before the change; addComment replaces a
                    // comment that equals it with the new label.
                    final String preTag = MinistryManager.getInstance(realm).getNote(visit.getVisitType(), TerritoryList.this);

                    // The item id is the action id given to the menu entry above
                    switch (((Long) id).intValue()) {
                        case 0:
                            // Action 0 only clears the interested flag and keeps the type; with a
                            // linked person, that person also loses the return-visit and
                            // interested flags instead of a snackbar being shown.
                            visit.setVisitInterested(false);

                            if (visit.getHouseHolder() != 0L) {
                                final Person person = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());
                                person.setReturnVisit(false);
                                person.setInterested(false);
                            } else {
                                if (bShowCommentDialg)
                                    addComment(visit, menu[0], preTag);
                                else
                                    showUndo(visit, menu[0], false, false);
                            }
                            break;

                        case 1:
                            visit.setType(2);
                            if (bShowCommentDialg)
                                addComment(visit, menu[1], preTag);
                            else
                                showUndo(visit, menu[1], false, false);
                            break;

                        // Sets type 6 and adds the householder as a return visit; the menu is
                        // closed here, and bDontClose skips the common tail.
                        case 2:
                            visit.setType(6);
                            MinistryManager.getInstance(realm).addReturnVisit(realm, visit.getHouseHolder());
                            mListFragment.update(false);
                            try {
                                alert.dismiss();
                            } catch (Exception e) {
                            }
                            bDontClose = true;
                            break;

                        case 13:
                            visit.setType(9);
                            if (bShowCommentDialg)
                                addComment(visit, menu[17], preTag);
                            else
                                showUndo(visit, menu[17], false, false);
                            break;

                        case 3:
                            visit.setType(1);
                            if (bShowCommentDialg)
                                addComment(visit, menu[3], preTag);
                            else
                                showUndo(visit, menu[3], false, false);
                            break;

                        case 35:
                            // Opens the publication dialog; when confirmed, the visit becomes type
                            // 14 and its comment is "publication, comment", e.g. "Leaflet, left at
                            // door". Meanwhile the common tail below still closes this menu.
                            AddPublicationDlg.OnAddPublicationListener onClickListener = new AddPublicationDlg.OnAddPublicationListener() {
                                @Override
                                public void onAddPublication(String pubName, ServiceSession session, int visitID, String visitComment) {
                                    visit.setType(14);
                                    final StringBuilder sb = new StringBuilder();
                                    sb.append(pubName);
                                    if (visitComment != null && visitComment.length() > 0) {
                                        sb.append(", ");
                                        sb.append(visitComment);
                                    }
                                    visit.setVisitComment(sb.toString());

                                    // A non-empty service session is added to the service year of
                                    // today's date, and the report widget is refreshed.
                                    if (!session.isSessionEmpty()) {
                                        final ServiceReportManager rm = ServiceReportManager.getInstance(realm);
                                        rm.getServiceYear(realm, new Date()).addServiceSession(session);

                                        // A "ReportDensity" value of 0 sets the last flag of
                                        // getReport, choosing the default density for the toast
                                        // text.
                                        final boolean isDefaultDensity = prefs.getInt("ReportDensity", 0) == 0;
                                        Toast.makeText(TerritoryList.this, getString(R.string.strAddedToReport) + ": " + ServiceSession.getReport(realm, TerritoryList.this, session, false, false, true, false, false, false, false, false, false, false, false, false, false, isDefaultDensity), Toast.LENGTH_SHORT).show();
                                        HelpFunctions.updateReportWidget(TerritoryList.this);
                                    }
                                    mTerritory.setLastUpdated();
                                    updateStatistics();
                                    mListFragment.update(false);

                                    if (isMapView() && mMapFragment != null)
                                        mMapFragment.updateInfoWindow();

                                    saveFile();
                                }
                            };
                            final AddPublicationDlg dlg = new AddPublicationDlg(TerritoryList.this, 3, onClickListener, 35);
                            dlg.showCommentField();
                            dlg.show();
                            break;

                        case 36:
                            visit.setType(15);
                            if (bShowCommentDialg)
                                addComment(visit, getString(R.string.strNoAds), preTag);
                            else
                                showUndo(visit, getString(R.string.strNoAds), false, false);
                            break;

                        // Opens the person dialog with request 1: a visit with a linked person
                        // passes only that person's id, otherwise a new Person prefilled from the
                        // visit is sent with CreateNew.
                        case 10:
                            final Intent personDlg = new Intent(TerritoryList.this, PersonDialog.class);

                            Person person;
                            if (visit.getHouseHolder() == 0L)
                                person = null;
                            else
                                person = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());

                            if (person == null) {
                                final boolean bCheckNumberBeforeStreet = PreferenceManager.getDefaultSharedPreferences(TerritoryList.this).getBoolean("checkNumberBeforeStreet", false);

                                person = new Person();
                                String strAddress = new String();
                                // Builds "number street" or "street number" from the address name
                                // and the street name, e.g. "12 Oak Lane" versus "Oak Lane 12".
                                if (bCheckNumberBeforeStreet) {
                                    strAddress = visit.getParent().getName() + " " + street.getName();
                                } else {
                                    strAddress = street.getName() + " " + visit.getParent().getName();
                                }

                                // If it is a building then try to check the name of the visit if it looks
                                // like an apartment or order number
                                boolean bIsApartment = false;
                                // In a building, a visit named with digits or a single letter,
                                // e.g. "7" or "B", is stored as the apartment and not used as the
                                // person's name.
                                if (visit.getParent().isBuilding() && (HelpFunctions.isInteger(visit.getName()) || HelpFunctions.isSingleLetter(visit.getName()))) {
                                    person.setApartment(visit.getName());
                                    bIsApartment = true;
                                }

                                person.setAddress(strAddress);
                                person.setSuburb(mTerritory.getRegion());
                                person.setCity(mTerritory.getCity());
                                person.setPosition(visit.getPosition());

                                if (visit.getName() != null && visit.getName().length() > 0 && !bIsApartment) {
                                    person.setName(visit.getName());
                                }
                                if (visit.getPhoneNumber() != null && visit.getPhoneNumber().length() > 0) {
                                    person.setHomePhone(visit.getPhoneNumber());
                                }
                                if (visit.getCellNumber() != null && visit.getCellNumber().length() > 0) {
                                    person.setCellPhone(visit.getCellNumber());
                                }
                                personDlg.putExtra("CreateNew", true);
                                personDlg.putExtra("Person", person);
                            } else {
                                personDlg.putExtra("PersonID", person.getId());
                            }
                            personDlg.putExtra("CreatedFromTerritory", true);
                            TerritoryList.this.startActivityForResult(personDlg, 1);
                            break;

                        case 12:
                            visit.setType(7);
                            if (bShowCommentDialg)
                                addComment(visit, getString(R.string.strFilterVacant), preTag);
                            else
                                showUndo(visit, getString(R.string.strFilterVacant), false, false);
                            break;

                        case 15:
                            visit.setType(10);
                            if (bShowCommentDialg)
                                addComment(visit, menu[18], preTag);
                            else
                                showUndo(visit, menu[18], false, false);
                            break;

                        // Renames the visit in a small dialog; bDontClose keeps the menu open
                        // until OK dismisses both dialogs.
                        case 6: {
                            final Dialog dialog = new Dialog(TerritoryList.this);
                            dialog.setContentView(R.layout.inputdialog);
                            dialog.setTitle(getString(R.string.lblEditName));
                            final EditText text = (EditText) dialog.findViewById(R.id.inputText);
                            text.setText(visit.getName());

                            Button buttonOK = (Button) dialog.findViewById(R.id.btnOK);

                            buttonOK.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    visit.setName(text.getText().toString());
                                    try {
                                        dialog.dismiss();
                                        alert.dismiss();
                                    } catch (Exception e) {
                                    }
                                    mListFragment.update(false);
                                    saveFile();
                                }
                            });
                            dialog.show();
                        }
                        // Although written after the braces, this still belongs to case 6.
                        bDontClose = true;
                        break;

                        case 14:
                            visit.setType(8);
                            if (bShowCommentDialg)
                                addComment(visit, menu[16], preTag);
                            else
                                showUndo(visit, menu[16], false, false);
                            break;

                        case 5:
                            visit.setType(0);
                            if (bShowCommentDialg)
                                addComment(visit, menu[5], preTag);
                            else
                                showUndo(visit, menu[5], false, false);
                            break;

                        case 20:
                            visit.setType(11);
                            if (bShowCommentDialg)
                                addComment(visit, getString(R.string.strNoTrespassing), preTag);
                            else
                                showUndo(visit, getString(R.string.strNoTrespassing), false, false);
                            break;

                        case 22:
                            try {
                                if (alert.isShowing())
                                    alert.dismiss();
                            } catch (Exception e) {
                            }
                            // true dials the number and false opens a text message; the menu was
                            // dismissed first.
                            openCallVisitDialog(visit, true);
                            break;

                        case 24:
                            visit.setType(13);
                            if (bShowCommentDialg)
                                addComment(visit, getString(R.string.strLocked), preTag);
                            else
                                showUndo(visit, getString(R.string.strLocked), false, false);
                            break;

                        case 41:
                            visit.setType(16);
                            if (bShowCommentDialg)
                                addComment(visit, getString(R.string.strAlreadyJW), preTag);
                            else
                                showUndo(visit, getString(R.string.strAlreadyJW), false, false);
                            break;

                        case 44:
                            visit.setType(17);
                            if (bShowCommentDialg)
                                addComment(visit, getString(R.string.strPerPhone), preTag);
                            else
                                showUndo(visit, getString(R.string.strPerPhone), false, false);
                            break;

                        case 42:
                            try {
                                if (alert.isShowing())
                                    alert.dismiss();
                            } catch (Exception e) {
                            }
                            openCallVisitDialog(visit, false);
                            break;

                        default:
                            break;
                    }

                    // Actions that close the menu stamp the territory as updated, refresh the
                    // title and list, and dismiss the menu. The map info window and saveFile run
                    // after every action.
                    if (!bDontClose) {
                        mTerritory.setLastUpdated();
                        updateStatistics();
                        mListFragment.update(false);

                        try {
                            alert.dismiss();
                        } catch (Exception e) {
                        }
                    }

                    if (isMapView() && mMapFragment != null)
                        mMapFragment.updateInfoWindow();

                    saveFile();
                }
            });
            alert.setView(lv);
            alert.show();
            setHeaderMargin(lv);
        }
    }

    /**
     * Gives the dialog list an 8dp top margin by changing its layout parameters in place; it needs
     * MarginLayoutParams, which the list has only after the dialog is shown.
     */
    private void setHeaderMargin(final ListView eventList) {
        final ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) eventList.getLayoutParams();
        marginParams.setMargins(0, (int) HelpFunctions.pxFromDp(this, 8), 0, 0);
    }

    /**
     * Exactly one number is dialed or texted directly. Two numbers open a chooser. With no number
     * the chooser opens with an empty list; the shown menus offer actions 22 and 42 only when a
     * number exists.
     */
    void openCallVisitDialog(final Visit visit, boolean bCallPerson) {
        final List<Pair<Boolean, String>> numbers = new ArrayList<Pair<Boolean, String>>();
        if (visit.getPhoneNumber() != null && !visit.getPhoneNumber().isEmpty()) {
            // The formatted number is placed straight into the tel: or smsto: URI.
            numbers.add(new Pair<Boolean, String>(true, HelpFunctions.formatPhoneNumber(visit.getPhoneNumber())));
        }
        if (visit.getCellNumber() != null && !visit.getCellNumber().isEmpty()) {
            numbers.add(new Pair<Boolean, String>(false, HelpFunctions.formatPhoneNumber(visit.getCellNumber())));
        }

        // If there is only one number, then call it
        if (numbers.size() == 1) {
            try {
                // ACTION_DIAL only opens the dialer with the number filled in; it does not place
                // the call. smsto opens a message to the number. A failure to start the
                // activity, such as no app for the intent, is shown in a toast.
                final Intent phoneIntent = bCallPerson ? new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + numbers.get(0).second)) : new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + numbers.get(0).second));
                startActivity(phoneIntent);
            } catch (Exception e) {
                Toast.makeText(TerritoryList.this, e.toString(), Toast.LENGTH_SHORT).show();
            }

            // Otherwise open a chooser
        } else {
            final AlertDialog.Builder adb = new AlertDialog.Builder(this);
            final ArrayAdapter<Pair<Boolean, String>> arrayAdapter = new PhoneAdapter(TerritoryList.this, android.R.layout.select_dialog_singlechoice, numbers);
            adb.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Each row maps back to its number through the adapter; the chooser closes itself
            // after a pick.
            adb.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    String sel = arrayAdapter.getItem(item).second;
                    try {
                        final Intent phoneIntent = bCallPerson ? new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + sel)) : new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + sel));
                        startActivity(phoneIntent);
                    } catch (Exception e) {
                        Toast.makeText(TerritoryList.this, e.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            adb.show();
        }
    }

	/**
	 * Request codes: 1 person dialog, 2 street template, 3 building, 4 area, 5 reorder, 7 tag
	 * selection, 8 phone territory. Requests 2, 3, 4 and 8 share the same reload, save and
	 * statistics steps.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Visit visit = null;
		// If the territory has been lost, the consistency check restarts the screen and no result
		// is applied.
		if (ConsistancyChecks.restartIfNull(mTerritory, this))
		{
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		if (requestCode == 1)
		{
			// A result code of 2 is handled the same as RESULT_OK.
			if (resultCode == RESULT_OK || resultCode == 2)
			{
				boolean bFound = false;
				// Linear search through every street, address and visit for miVisitID, leaving all
				// three loops at the first match.
				for (Street info : mTerritory.getStreets())
				{
					for (Address address : info.getAddresses())
					{
						for (Visit visitInfo : address.getVisits())
						{
							if (visitInfo.getId() == miVisitID)
							{
								bFound = true;
								visit = visitInfo;
								break;
							}
						}

						if (bFound)
						{
							break;
						}
					}

					if (bFound)
					{
						break;
					}
				}

				// The result intent must be non-null here. A missing extra gives -1 and is still
				// looked up, while an id of 0 skips the linking.
				long personID = data.getLongExtra("PersonID", -1);
				if (personID != 0 && visit != null)
				{
					Person p = MinistryManager.getInstance(realm).getPerson(realm, personID);
					if (p != null)
					{
						visit.setHouseHolder(personID);
						visit.setPosition(p.getPosition());
						// A visit of type 6 keeps its type; any other visit with a linked person
						// becomes type 4.
						if(visit.getVisitType() != 6) {
							visit.setType(4);
						}
						// Visits that already have a name, belong to a building, or whose person
						// has no name take the else-if path: only building and phone-number
						// addresses are renamed, preferring the apartment. An unnamed visit at a
						// plain address takes the person's name, e.g. "Ann".
						if (visit.getName() != null && visit.getName().length() != 0 || (visit.getParent().isBuilding() || (p.getName() == null || p.getName()
								.length() <= 0)) == true)
						{
							if (visit.getParent().isBuilding() || visit.getParent().isPhoneNumber())
							{
								if (p.getApartment() != null && p.getApartment().length() > 0)
								{
									visit.setName(p.getApartment());
								}
								else
								{
									visit.setName(p.getName());
								}
							}
						}
						else
						{
							visit.setName(p.getName());
						}

						// Each number is copied only when the person has one, so an existing visit
						// number is not cleared.
						if (p.getCellPhone() != null && !p.getCellPhone().isEmpty())
						{
							visit.setCellNumber(p.getCellPhone());
						}
						if (p.getHomePhone() != null && !p.getHomePhone().isEmpty())
						{
							visit.setPhoneNumber(p.getHomePhone());
						}

						visit.setDate(new Date());
						// A latest info entry of type 3 keeps its own date and marks the visit as not interested
						if (p.getInfo().size() > 0 && p.getInfo().get(0).getVisitType() == 3)
						{
							VisitInfo lastVisit = p.getInfo().get(0);
							visit.setVisitInterested(false);
							visit.setDate(lastVisit.getVisitDate());
						}
						else
						{
							visit.setVisitInterested(true);
							visit.setDate(new Date());
						}
					}
				}
				// Final copy for the anonymous writer; nothing is written when the visit was not
				// found.
				final Visit copyVisit = visit;
				if (copyVisit != null)
				{
					RealmHelper.write(new RealmHelper.Writer() {
						@Override
						public void write() {
							realm.copyToRealmOrUpdate(copyVisit);
						}
					});
				}

				// Stamping the territory lets onKeyDown report RESULT_OK when the screen is left.
				mTerritory.setLastUpdated();

				mListFragment.update(false);
				if(isMapView()) {
					if (mMapFragment != null)
						mMapFragment.updateInfoWindow();
				}
			}
			// Title statistics are refreshed for request 1 whatever the result code.
			updateStatistics();
		}
		else if (requestCode == 2)
		{
			if(resultCode == RESULT_OK)
			{
				mListFragment.update(true);
				if(isMapView()) {
					if (mMapFragment != null)
						mMapFragment.update();
				}

				saveFile();
				updateStatistics();
			}
		}
		else if (requestCode == 3)
		{
			if(resultCode == RESULT_OK)
			{
				mListFragment.update(true);
				if(isMapView()) {
					if (mMapFragment != null)
						mMapFragment.update();
				}

				saveFile();
				updateStatistics();
			}
		}
		else if (requestCode == 4)
		{
			if(resultCode == RESULT_OK)
			{
				mListFragment.update(true);
				if(isMapView()) {
					if (mMapFragment != null)
						mMapFragment.update();
				}

				saveFile();
				updateStatistics();
			}
		}
		else if (requestCode == 8)
		{
			if(resultCode == RESULT_OK)
			{
				mListFragment.update(true);
				if(isMapView()) {
					if (mMapFragment != null)
						mMapFragment.update();
				}

				saveFile();
				updateStatistics();
			}
		}
		else if (requestCode == 5)
		{
			if(resultCode == RESULT_OK)
			{
				// The reorder screen returns either a Street or an Address; an Address is rebuilt
				// through ParcelHelper.readAddress, and requireNonNull throws if the extra holds
				// null.
				if(data.hasExtra("Street"))
				{
					Street updatedStreet = data.getParcelableExtra("Street");
					mTerritory.updateStreet( updatedStreet);
				}
				else if(data.hasExtra("Address"))
				{
					Address parcelAddress = data.getParcelableExtra("Address");
					// The rebuilt address replaces the matching address inside the territory.
					Address updatedAddress = ParcelHelper.readAddress( Objects.requireNonNull(parcelAddress));
					mTerritory.updateAddress(updatedAddress);
				}

				mListFragment.update(true);
				saveFile();
			}
		}
		else if (requestCode == 7)
		{
			// Request 7, the tag-selection screen: saves first and then refreshes the list and the
			// visible map.
			if(resultCode == RESULT_OK)
			{
				saveFile();
				mListFragment.update(false);
				if(isMapView()) {
					if (mMapFragment != null)
						mMapFragment.update();
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * GPS tagging. If the GPS provider is off, only the enable-GPS alert is shown. Otherwise the
	 * location callback writes the position, and a task polls mbHasLocation once per second for up
	 * to 60 seconds; e.g. a fix after 5 seconds ends the wait at the next poll, and onPostExecute
	 * saves and refreshes.
	 */
	private void updatePosition(Visit visit) {
		mbHasLocation = false;
		// Only the id is kept, because the callback re-queries the visit in its own Realm
		// instance.
		final long visitId = visit.getId();
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (!locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ))
		{
			PositionUtils.buildAlertMessageNoGps(this);
		}
		else
		{
			final MyLocation myLocation = new MyLocation();
			MyLocation.LocationResult locationResult = new MyLocation.LocationResult()
			{
				@Override
				public void gotLocation(Location location)
				{
					if(location != null)
					{
						// The callback opens its own Realm instance and closes it in finally, even
						// when the write fails.
						Realm localRealm = Realm.getDefaultInstance();
						try {
							Visit visit = localRealm.where(Visit.class).equalTo("id", visitId).findFirst();
							visit.setPosition(new LatLng( location.getLatitude(),  location.getLongitude()));

							// A linked person gets the same position.
							if(visit.getHouseHolder() != 0){
								Person person = MinistryManager.getInstance(localRealm).getPerson(localRealm, visit.getHouseHolder());
								if(person != null){
									person.setPosition(visit.getPosition());
								}
							}
							mbHasLocation = true;
						}
						finally {
							localRealm.close();
						}
					}
				}
			};

			try
			{
				// When getLocation returns false, no waiting task starts and no message is shown.
				if(myLocation.getLocation(this, locationResult, 50))
				{
					class GetPositionTask extends AsyncTask<Void ,Void,Void> {
						private ProgressDialog dialog = new ProgressDialog(TerritoryList.this);

						@Override
						protected void onPreExecute()
						{
							dialog.setMessage(getString(R.string.strFindingPosition));
							dialog.show();
						}

						@Override
						protected void onPostExecute(final Void success)
						{
							try
							{
								if(dialog.isShowing())
								{
									dialog.dismiss();
								}
							}
							catch(Exception exception)
							{}

							try
							{
								if(!mbHasLocation) {
									Crouton.makeText(TerritoryList.this, getString(R.string.strFindingPositionFailed), Style.ALERT).show();
								} else {
									saveFile();
									if(mMapFragment != null)
										mMapFragment.update();
									mListFragment.update(false);
								}
							}
							catch(Exception exception)
							{}
						}

						@Override
						protected void onCancelled()
						{
							// Stops the location request if the task is cancelled.
							myLocation.stop();
							super.onCancelled();
						}

						@Override
						protected Void	doInBackground(Void... params) {
							// Wait up to a minute for the location callback to report a position
							try
							{
								// Start time in milliseconds; the loop ends after 60000 ms even if
								// no fix arrives.
								Long start = Calendar.getInstance().getTimeInMillis();
								while(!mbHasLocation && ((Calendar.getInstance().getTimeInMillis() - start) < 60000)) {
									Thread.sleep(1000);
								}
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}

							return null;
						}
					}

					GetPositionTask getPositionTask = new GetPositionTask();
					getPositionTask.execute();
				}
			}
			catch(Exception e)
			{
				Crouton.makeText(TerritoryList.this, getString(R.string.strFindingPositionFailed), Style.ALERT).show();
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies one street for sharing: each address keeps only the visits that pass the current
	 * filter, and addresses left empty are dropped. The street is still added when none of its
	 * visits pass.
	 */
	private Territory createShareStreet(Street origStreet) {
		Territory territory = mTerritory.cloneEmpty();
		Street street = origStreet.cloneEmpty();

		for(Address address : origStreet.getAddresses()) {
			Address splitAddress = null;
			for (Visit visit : address.getVisits()) {
				if (TerritoryList.shouldAddVisit(realm, visit, meFilterOptions, mFilterDate)) {
					if (splitAddress == null) {
						splitAddress = visit.getParent().cloneEmpty();
					}
					// The address copy is created lazily for the first matching visit, so
					// addresses without matches never get one.
					splitAddress.addVisit(visit);
				}
			}
			if (splitAddress != null && splitAddress.getVisits().size() > 0) {
				street.addAddress(splitAddress);
			}
		}
		territory.addStreet(realm, street, 1);
		return territory;
	}

    /**
     * Street-name suggestions drawn in black, reusing a recycled row when one is given.
     */
    class StreetNameAdapter extends ArrayAdapter<String> {
        public StreetNameAdapter(Context context, int textViewResourceId, ArrayList<String> list) {
            super(context, textViewResourceId, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            if (view == null)
                view = super.getView(position, view, parent);

            TextView tv = (TextView)view.findViewById(android.R.id.text1);
            tv.setTextColor(Color.BLACK);
            tv.setText(getItem(position));

            return view;
        }
    }


    /**
     * Street menu. Reordering is offered for rural or phone-only streets, sorting only for rural
     * streets in list view, and of the show-address states 0 (all), 2 (even) and 1 (odd) the two
     * that are not current.
     */
    protected void createLongClickDialog(final Street street) {
        ListView lvItems = new ListView(this);

        String actions[] = getResources().getStringArray(R.array.menuTerritoryList);

        final ArrayList<CommandListItem> items = new ArrayList<CommandListItem>();

        items.add(new CommandListActionItem(getString(R.string.lblAddAddress), R.drawable.addhousesmall, 25));

        items.add(new CommandListActionItem(getString(R.string.lblShare), R.drawable.share, 10));
        items.add(new CommandListActionItem(getString(R.string.strTagStreetAddresses), R.drawable.pinallsmall, 26));

        // check for street is filled with phone numbers
        boolean bPhoneOnly = true;
        // A street with no addresses stays phone-only, because the loop never clears the flag.
        for(Address address : street.getAddresses()) {
            if(address.isPhoneNumber() == false) {
                bPhoneOnly = false;
                break;
            }
        }

        // If street is rural or contains only phone numbers,
        // add re-order list command
        if(street.isRuralArea() || bPhoneOnly)
        {
            String splitText = "";

            if(bPhoneOnly)
            {
                splitText = getString(R.string.strArrangePhone);
            }
            else
            {
                splitText = actions[13];
            }


            items.add(new CommandListActionItem(splitText, R.drawable.reorder, 11));
        }

        // Only add sort if not in map mode
        if(street.isRuralArea() && isMapView()== false)
        {
            items.add(new CommandListActionItem(getString(R.string.sort_street), R.drawable.ic_action_sort_by_alphabet, 43));
        }
        items.add(new CommandListActionItem(getString(R.string.strRenameStreet), R.drawable.editstreetnamessmall, 27));
        items.add(new CommandListActionItem(getString(R.string.strResetStreet), R.drawable.reset, 28));
        items.add(new CommandListActionItem(getString(R.string.strDeleteStreet), R.drawable.delete, 4));

        if(street.getShowAddress() != 0)
            items.add(new CommandListActionItem(getString(R.string.strFilterAll), R.drawable.all_numbers, 38));

        if(street.getShowAddress() != 2)
            items.add(new CommandListActionItem(getString(R.string.strShowEvenNumbers), R.drawable.even_numbers, 39));

        if(street.getShowAddress() != 1)
            items.add(new CommandListActionItem(getString(R.string.strShowOddNumbers), R.drawable.odd_numbers, 40));

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.lblChangeStreet));

        if(mbIsLightTheme == true)
        {
            builder.setInverseBackgroundForced(true);
        }
        else
        {
            lvItems.setCacheColorHint(0);
        }

        final CommandListAdaper adapter = new CommandListAdaper(this, items);
        lvItems.setAdapter(adapter);
        final AlertDialog alertDialog = builder.create();

        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View itemView, int position, long itemId) {
                // As in the other menus, the id is the action id of the clicked entry.
                switch((int)itemId) {

                    // Asks for confirmation; on Yes, the street is removed and saved, and people
                    // whose visits are gone are cleaned up, but only outside edit mode.
                    case 4: {
                        // delete street
                        AlertDialog.Builder builder = new AlertDialog.Builder(TerritoryList.this);
                        builder.setMessage(getString(R.string.lblDeleteStreet) + "\n" + street.getName())
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.lblDeleteYes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        mTerritory.removeStreet(TerritoryList.this, street);
                                        mListFragment.update(true);
                                        updateStatistics();
                                        saveFile();
                                        if(isEditMode() == false)
                                        {
                                            MinistryManager.getInstance(TerritoryList.this.realm).forceCleanUpPersons(TerritoryList.this.realm);
                                        }


                                    }

                                })
                                .setNegativeButton(getString(R.string.lblDeleteNo), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        // The street menu closes before the confirmation opens.
                        try {
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        } catch (Exception e) {
                        }

                        AlertDialog alert = builder.create();
                        alert.show();
                        break;
                    }
                    case 43: {
                        // sort street
                        try {
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        } catch (Exception e) {
                        }
                        street.sort(true);
                        mListFragment.update(true);
                        break;
                    }
                    case 38: {
                        // show all numbers
                        try {
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        } catch (Exception e) {
                        }
                        street.setShowAddress(0);
                        mListFragment.update(true);
                        break;
                    }
                    case 39: {
                        // show even numbers
                        try {
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        } catch (Exception e) {
                        }
                        street.setShowAddress(2);
                        mListFragment.update(true);
                        break;
                    }
                    case 40: {
                        // show odd numbers
                        try {
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        } catch (Exception e) {
                        }
                        street.setShowAddress(1);
                        mListFragment.update(true);
                        break;
                    }

                    // On Yes, every visit of the street is reset and the territory is saved.
                    case 28: {
                        // reset street
                        AlertDialog.Builder builder = new AlertDialog.Builder(TerritoryList.this);
                        builder.setMessage(getString(R.string.lblResetStreet))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.strYes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        for(Address add : street.getAddresses())
                                        {
                                            for(Visit v : add.getVisits())
                                            {
                                                v.reset();
                                            }
                                        }

                                        saveFile();
                                        mListFragment.update(false);
                                    }

                                })
                                .setNegativeButton(getString(R.string.strNo), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        try {
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        } catch (Exception e) {}

                        AlertDialog alert = builder.create();
                        alert.show();
                        break;
                    }

                    // Request 5; the reorder screen returns the edited street.
                    case 11:
                    {
                        // re-order street
                        Intent intent = new Intent(TerritoryList.this, RuralTerritoryReorder.class);
                        intent.putExtra("Street", street);
                        startActivityForResult(intent, 5);
                        try {
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        } catch (Exception e) {}
                        break;
                    }

                    // The street is passed on, so addAddress can pick the dialog matching the
                    // kinds of addresses it already holds.
                    case 25: {
                        // add new address

                        try {
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        } catch (Exception e) {}


                        addAddress(street);
                        break;
                    }

                    case 10:
                    {
                        // share street
                        try {
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        } catch (Exception e) {}


                        CharSequence items[] = new CharSequence[] {
                                getString(R.string.lblShareText), // 0
                                getString(R.string.lblShareData)  // 1
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(TerritoryList.this);
                        builder.setTitle(getString(R.string.lblShare));
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, final int iItem) {

                                // Four fixed flags handed to sendTerritoryAsText; the first three
                                // are set.
                                final boolean[] checkedBtns = new boolean[] {
                                        true,
                                        true,
                                        true,
                                        false
                                };
                                // Only visits that pass the current filter go into the shared
                                // copy.
                                final Territory shareTerritory = createShareStreet(street);
                                StringBuilder streetNames = new StringBuilder();


                                // The title is the fixed export prefix, then ": " and the
                                // territory name, or else at most the first 20 characters of the
                                // comma-joined street names, e.g. "Oak Lane, Birch Road" (exactly
                                // 20) from "Oak Lane, Birch Road, Elm".
                                streetNames.append("MA Export");

                                if(shareTerritory.getName() != null && shareTerritory.getName().length() > 0) {
                                    streetNames.append(": ");
                                    streetNames.append(shareTerritory.getName());
                                }
                                else
                                {
                                    StringBuilder tmpStringBuilder = new StringBuilder();

                                    for (Street street : shareTerritory.getStreets()) {
                                        if(tmpStringBuilder.length() > 0) {
                                            tmpStringBuilder.append(", ");
                                        }

                                        tmpStringBuilder.append(street.getName());
                                    }

                                    streetNames.append(": ");
                                    streetNames.append(tmpStringBuilder.substring(0, Math.min(tmpStringBuilder.length(), 20)));
                                }

                                // is share method text?
                                if(iItem == 0) {
                                    ShareUtils.sendTerritoryAsText(realm, TerritoryList.this, streetNames.toString(), shareTerritory, checkedBtns);
                                } else {
                                    ShareUtils.sendTerritoryAsData(realm, TerritoryList.this, streetNames.toString(), shareTerritory);
                                }

                            }

                        });

                        builder.create().show();
                        break;
                    }

                    case 26:
                    {
                        // tag street addresses
                        if(NetworkUtils.testInternetConnection(TerritoryList.this) == true) {
                            updatePositionsFromAddress(street);
                        }

                        try {
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        } catch (Exception e) {}

                        break;
                    }

                    case 27:
                    {
                        // rename street
                        final Dialog dialog = new Dialog(TerritoryList.this);
                        // The street is renamed by its index in the territory; if it is not found,
                        // no dialog opens and only the menu closes.
                        final int pos = mTerritory.getStreets().indexOf(street);
                        if(pos != -1)
                        {


                            dialog.setContentView(R.layout.inputsuggestiondialog);
                            dialog.setTitle(getString(R.string.strRenameStreet));

                            final AutoCompleteTextView suggestion = (AutoCompleteTextView) dialog.findViewById(R.id.inputText);
                            suggestion.setThreshold(1);

                            ArrayList<String> streetNames = new ArrayList<String>();
                            for(Street s : mTerritory.getStreets())
                            {
                                streetNames.add(s.getName());
                            }

                            suggestion.setAdapter(new StreetNameAdapter(TerritoryList.this, android.R.layout.simple_dropdown_item_1line, streetNames));
                            suggestion.setHint(getString(R.string.lblStreetName));
                            suggestion.setText(mTerritory.getStreets().get(pos).getName());

                            Button btnOk = (Button) dialog.findViewById(R.id.btnOK);
                            btnOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Leading and trailing spaces are trimmed before the name is
                                    // stored.
                                    mTerritory.updateStreetName(realm, pos, suggestion.getText().toString().trim());

                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {}

                                    saveFile();
                                    mListFragment.update(true);
                                }
                            });

                            dialog.show();
                        }

                        try {
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        } catch (Exception e) {}

                        break;
                    }


                }
            }
        });

        alertDialog.setView(lvItems);
        alertDialog.show();

        setHeaderMargin(lvItems);
    }

    /**
     * Building menu: add names (25), reorder the building's visits (34, request 5) and rename the
     * building's address (33).
     */
    protected void createLongClickDialog(final Visit visit) {
        ListView lvItems = new ListView(this);

        final ArrayList<CommandListItem> items = new ArrayList<CommandListItem>();

        items.add(new CommandListActionItem(getString(R.string.strAddName), R.drawable.addhousesmall, 25));
        items.add(new CommandListActionItem(getString(R.string.strArrangeBuilding), R.drawable.reorder, 34));
        items.add(new CommandListActionItem(getString(R.string.lblEdit), R.drawable.house_edit, 33));

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.lblAction));

        if(mbIsLightTheme == true)
        {
            builder.setInverseBackgroundForced(true);
        }
        else
        {
            lvItems.setCacheColorHint(0);
        }

        final CommandListAdaper adapter = new CommandListAdaper(this, items);
        lvItems.setAdapter(adapter);
        final AlertDialog alertDialog = builder.create();

        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View itemView, int position, long itemId) {

                switch((int)itemId) {
                    case 25: {
                        // add name
                        addNewApartment(visit);

                        try {
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        } catch (Exception e) { }

                        break;
                    }

                    case 34: {
                        // arrange building
                        Intent intent = new Intent(TerritoryList.this, RuralTerritoryReorder.class);
                        intent.putExtra("Address", visit.getParent());
                        startActivityForResult(intent, 5);

                        try {
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        } catch (Exception e) { }

                        break;
                    }

                    case 33:
                    {
                        // edit address name
                        final Dialog dialog = new Dialog(TerritoryList.this);
                        dialog.setContentView(R.layout.inputdialog);
                        dialog.setTitle(getString(R.string.lblEditName));

                        final EditText nameText = (EditText) dialog.findViewById(R.id.inputText);

                        nameText.setText(visit.getParent().getName());

                        Button btnOk = (Button) dialog.findViewById(R.id.btnOK);
                        btnOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Finds the street that holds the address by id; its name is
                                // needed to rebuild the person's address.
                                long addressId = visit.getParent().getId();
                                Street street = null;

                                for(Street s : mTerritory.getStreets()) {
                                    for(Address a : s.getAddresses()) {
                                        if(a.getId() == addressId) {
                                            street = s;
                                            break;
                                        }
                                    }

                                    if(street != null)
                                        break;
                                }

                                visit.getParent().setName(nameText.getText().toString());
                                Person person = MinistryManager.getInstance(TerritoryList.this.realm)
                                        .getPerson(TerritoryList.this.realm, visit.getHouseHolder());
                                if(person != null)
                                {
                                    // The person's address becomes "street name", e.g. "Oak Lane
                                    // 12"; the street is assumed to be found here.
                                    person.setAddress(street.getName() + " " + nameText.getText().toString());
                                }

                                if(isMapView() && mMapFragment != null)
                                    mMapFragment.updateInfoWindow();

                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {}

                                // Non-rural streets are re-sorted because the renamed address may
                                // now belong elsewhere.
                                if(!street.isRuralArea())
                                    street.sort(false);

                                saveFile();
                                mListFragment.update(true);
                            }
                        });


                        try {
                            alertDialog.dismiss();
                        } catch (Exception e) {}

                        dialog.show();
                        break;
                    }

                    default:
                        break;
                }
            }
        });

        alertDialog.setView(lvItems);
        alertDialog.show();

        setHeaderMargin(lvItems);
    }

    /**
     * Decrements the number in the field: "3" becomes "2", an empty field becomes "-1", and text
     * that is not a number clears it.
     */
    private void subtractEdit(EditText edt) {
        try
        {
            String s = edt.getText().toString();
            if(s == null || s.length() == 0)
            {
                edt.setText("-1");
                return;
            }
            int val = Integer.valueOf(edt.getText().toString());
            val--;
            edt.setText(String.valueOf(val));
        }
        catch (Exception e)
        {
            edt.setText("");
        }
    }

    /**
     * Increments the number in the field: an empty field becomes "1", and text that is not a
     * number clears it.
     */
    private void addEdit(EditText edt) {
        try
        {
            String s = edt.getText().toString();
            if(s == null || s.length() == 0)
            {
                edt.setText("1");
                return;
            }
            int val = Integer.valueOf(edt.getText().toString());
            val++;
            edt.setText(String.valueOf(val));
        }
        catch (Exception e)
        {
            edt.setText("");
        }
    }

    /**
     * Create dialog to add new names at the address of the given visit
     * @param visit the visit whose address and floor are used
     */
    private void addNewApartment(final Visit visit) {
        // Each non-blank line becomes a new visit on the given floor. They are wrapped in a new
        // Street and Address named like the clicked visit's street and address, and passed to
        // mTerritory.addStreet.
        final Dialog dialog = new Dialog(this);

        dialog.setContentView(R.layout.addnamesdialog);
        dialog.setTitle(getString(R.string.strAddName));

        final EditText namesEdit = (EditText) dialog.findViewById(R.id.inputNames);

        final EditText edtFloor = (EditText) dialog.findViewById(R.id.editFloor);
        edtFloor.setInputType(InputType.TYPE_CLASS_NUMBER);

        dialog.findViewById(R.id.floorminus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subtractEdit(edtFloor);
            }
        });

        dialog.findViewById(R.id.floorplus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addEdit(edtFloor);
            }
        });

        // Appends the visit's floor to the field, so the dialog starts on the same floor as the
        // clicked visit.
        edtFloor.append(String.valueOf(visit.getFloor()));

        Button btnOk = (Button) dialog.findViewById(R.id.btnOK);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String addTitle = null;

                Address parent = visit.getParent();

                // Street name of the street whose address list contains the parent; it stays null
                // when none does.
                for(Street s : TerritoryList.this.mTerritory.getStreets())
                {
                    if(s.getAddresses().contains(parent))
                    {
                        addTitle = s.getName();
                        break;
                    }
                }

                // A floor field that cannot be parsed gives floor 0; "-1" gives -1.
                int floor = 0;
                try {
                    floor = Integer.parseInt(edtFloor.getText().toString());
                } catch (Exception ex) {}

                Street street = new Street();
                street.setStreetName(addTitle);
                Address a = new Address(parent.getName(), 1);
                ArrayList<Visit> visits = new ArrayList<Visit>();
                // Lines are trimmed and blank ones skipped, e.g. "Ann\n\n Bob " gives the visits
                // "Ann" and "Bob".
                for (String name : namesEdit.getText().toString().split("\n")) {
                    name = name.trim();
                    if (name.length() > 0) {
                        Visit newVisit = new Visit(a);
                        newVisit.setName(name);
                        newVisit.setFloor(floor);
                        visits.add(newVisit);
                    }

                }
                a.setVisits(visits);
                street.addAddress(a);
                mTerritory.addStreet(TerritoryList.this.realm, street, 1);

                try {
                    dialog.dismiss();
                } catch (Exception e) {}

                saveFile();
                mListFragment.update(true);

                updateStatistics();
            }
        });

        dialog.show();
    }

	/**
	 * Full visit menu, with sections for visit types, follow-up, revision, map and address
	 * handling. Each handler sets success; when it is true, the shared tail stamps the territory,
	 * refreshes and closes the menu. The map info window and saveFile run after every action.
	 */
	protected void createLongClickDialog(final Visit visit, final Street street) {
		final String[] menuItems = getResources().getStringArray(R.array.menuTerritoryList);

		ListView modeList = new ListView(this);
		ArrayList<CommandListItem> list = new ArrayList<CommandListItem>();

		// Visit-type entries and the favorite and return-visit entries depend on whether a person
		// is linked.
		boolean hasVisitor = visit.getHouseHolder() != 0;
		Person visitor = hasVisitor ? MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder()) : null;

		if (hasVisitor) {
			list.add(new CommandListSectionItem(getString(R.string.groupVisit)));
			
			if ((visit.getPhoneNumber() != null && !visit.getPhoneNumber().isEmpty()) || visit.getCellNumber() != null && !visit.getCellNumber().isEmpty()) {
				list.add(new CommandListActionItem(getString(R.string.strCallVisit2), R.drawable.phonesmall, 22));
				list.add(new CommandListActionItem(getString(R.string.lblSendSMS2), R.drawable.mobilegrey, 42));
			}
			
			list.add(new CommandListActionItem(menuItems[0], R.drawable.notinterested, 0));
			list.add(new CommandListActionItem(menuItems[1], R.drawable.busy, 1));
			list.add(new CommandListActionItem(menuItems[5], R.drawable.letter, 5));
			list.add(new CommandListActionItem(getString(R.string.strTractsBig), R.drawable.tract, 35));
			list.add(new CommandListActionItem(menuItems[3], R.drawable.eye, 3));
			
			list.add(new CommandListActionItem(menuItems[16], R.drawable.other_language, 14));
			
			list.add(new CommandListActionItem(menuItems[18], R.drawable.exclamation, 15));
			list.add(new CommandListActionItem(getString(R.string.strNoAds), R.drawable.noads, 36));
			
			list.add(new CommandListActionItem(getString(R.string.strPerPhone), R.drawable.perphone, 44));

			list.add(new CommandListSectionItem(getString(R.string.groupNoVisit)));
			list.add(new CommandListActionItem(getString(R.string.strNoTrespassing), R.drawable.notrespass,
					20));

			list.add(new CommandListActionItem(menuItems[17], R.drawable.house, 13));
			list.add(new CommandListActionItem(getString(R.string.strLocked), R.drawable.locked,
					24));
			
			list.add(new CommandListActionItem(getString(R.string.strAlreadyJW), R.drawable.jwsign,
					41));
		}

		list.add(new CommandListSectionItem(getString(R.string.groupFollowUp)));
		// The favorite entry uses label 10 or 9 of the array depending on the current state; the
		// return-visit entry is added only when the person is not already a return visit.
		if (visitor != null && hasVisitor) {
			if (visitor.isFavorite()) {
				list.add(new CommandListActionItem(menuItems[10], R.drawable.favorite, 9));
			} else {
				list.add(new CommandListActionItem(menuItems[9], R.drawable.favorite, 9));
			}
			if (!visitor.isReturnVisit()) {
				list.add(new CommandListActionItem(menuItems[2], R.drawable.returnvisit, 2));
			}
		}
		
		list.add(new CommandListActionItem(getString(R.string.strReferredVisit), R.drawable.referredvisit, 21));

		if (visitor != null) {
			if (visitor.isPinnedToFront()) {
				list.add(new CommandListActionItem(getString(R.string.strUnPinToFirstPage), R.drawable.mnu_pin, 30));
			} else {
				list.add(new CommandListActionItem(getString(R.string.strPinToFirstPage), R.drawable.mnu_pin, 30));
			}
		}

		// The revise header is hidden only for a type 5 visit in a non-building address on a
		// non-rural street that has no name, no numbers and a linked person.
		if (visit.getVisitType() != 5 || visit.getParent().isBuilding() || street.isRuralArea() || (visit.getName() != null && visit.getName().length() > 0)
		 || visit.getHouseHolder() == 0 || (visit.getPhoneNumber() != null && !visit.getPhoneNumber().isEmpty()) || (visit.getCellNumber() != null && !visit.getCellNumber().isEmpty())) {
			list.add(new CommandListSectionItem(getString(R.string.groupRevise)));
		}
		if (visit.getHouseHolder() == 0) {
			list.add(new CommandListActionItem(getString(R.string.strSetComment), R.drawable.setcomment, 19));
		}
		// Both branches add the same edit-number entry, so it is always offered.
		if ((visit.getPhoneNumber() != null && !visit.getPhoneNumber().isEmpty())
				|| (visit.getPhoneNumber() != null && !visit.getPhoneNumber().isEmpty())) {
			list.add(new CommandListActionItem(getString(R.string.strEditNumber), R.drawable.editnumber, 23));
		} else {
			list.add(new CommandListActionItem(getString(R.string.strEditNumber), R.drawable.editnumber, 23));
		}
		if (visit.getName() == null || visit.getName().length() == 0) {
			list.add(new CommandListActionItem(getString(R.string.strAddName), R.drawable.editsmall, 6));
		} else {
			list.add(new CommandListActionItem(menuItems[6], R.drawable.editsmall, 6));
		}
		
		// Date editing and reset (further down) are not offered for type 5 visits.
		if (visit.getVisitType() != 5) {
			list.add(new CommandListActionItem(menuItems[8], R.drawable.date_edit, 8));
		}


		if (visit.getVisitType() != 5 || (visit.getCallHistory() != null && visit.getCallHistory().size() > 0)) {
			list.add(new CommandListActionItem(getString(R.string.strVisitHistory), R.drawable.callhistory, 37));
		}
		
		list.add(new CommandListSectionItem(getString(R.string.groupMapFunctions)));
		// An untagged visit offers tagging; a tagged one offers removing the tag, navigation and,
		// in list view only, showing it on the map.
		if (visit.getPosition() == null) {
			list.add(new CommandListActionItem(getString(R.string.strTagAddress), R.drawable.mappin_small, 16));
		} else {
			list.add(new CommandListActionItem(getString(R.string.strRemoveTag), R.drawable.mappin_remove, 16));
			if (!isMapView()) {
				list.add(new CommandListActionItem(getString(R.string.strShowOnMap), R.drawable.showmap, 17));
			}
			list.add(new CommandListActionItem(getString(R.string.strNavigateTo), R.drawable.navigate, 18));
		}
		
		list.add(new CommandListSectionItem(getString(R.string.groupHandleAddress)));

		// Rural streets offer reordering the street, buildings offer reordering the building, and
		// other addresses get neither.
		if (street.isRuralArea()) {
			list.add(new CommandListActionItem(menuItems[13], R.drawable.reorder, 11));
		} else if (visit.getParent().isBuilding()) {
			list.add(new CommandListActionItem(getString(R.string.strArrangeBuilding), R.drawable.reorder, 34));
		}

		if (!visit.getParent().isBuilding()) {
			list.add(new CommandListActionItem(getString(R.string.lblEditAddress), R.drawable.house_edit, 33));
		}

		list.add(new CommandListActionItem(getString(R.string.strDuplicate), R.drawable.mnu_duplicate, 29));
		
		if (!visit.getParent().isBuilding()) {
			list.add(new CommandListActionItem(getString(R.string.convertToApartmentBuilding), R.drawable.convert_building, 32));
		}

		if (visit.getVisitType() != 5) {
			list.add(new CommandListActionItem(menuItems[7], R.drawable.house, 7));
		}


		list.add(new CommandListActionItem(menuItems[4], R.drawable.delete, 4));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.VisitType));

		if (mbIsLightTheme) {
			builder.setInverseBackgroundForced(true);
		} else {
			modeList.setCacheColorHint(0);
		}
		ListAdapter adapter = new CommandListAdaper(this, list);
		modeList.setAdapter(adapter);
		final AlertDialog alertDialog = builder.create();
		modeList.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, final long index) {
				boolean success = false;
				switch ((int) index) {
				// Action 0 clears the interested flag; with a linked person, that person loses the
				// return-visit and interested flags instead of a snackbar being shown.
				case 0:
					visit.setVisitInterested(false);
					
						success = true;
						if (visit.getHouseHolder() != 0) {
							Person visitor2 = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());
							if (visitor2 != null) {
								visitor2.setReturnVisit(false);
								visitor2.setInterested(false);
							}
						} else {
							showUndo(visit, menuItems[0], false, false);
						}
					
					break;
				case 1:
					visit.setType(2);
					showUndo(visit, menuItems[1], false, false);
					success = true;
					break;
				case 5:
					visit.setType(0);
					showUndo(visit, menuItems[5], false, false);
					success = true;
					break;
				case 3:
					visit.setType(1);
					showUndo(visit, menuItems[3], false, false);
					success = true;
					break;
				// Unlike the click menu, the publication and comment are stored as a new VisitInfo
				// of type 0 at the head of the person's info list, inside a write transaction, and
				// the visit becomes type 14.
				case 35:
					AddPublicationDlg.OnAddPublicationListener listener = new AddPublicationDlg.OnAddPublicationListener() {

						@Override
						public void onAddPublication(String publication, ServiceSession session, int count, String comment) {
							VisitInfo visitInfo = new VisitInfo();
							visitInfo.setInfo(comment);
							visitInfo.setVisitDate(new Date());
							visitInfo.setPublications(publication);
							visitInfo.setVisitType(0);

							final Person person = MinistryManager
									.getInstance(realm).getPerson(realm, visit.getHouseHolder());

							if (person != null) {
								RealmHelper.write(new RealmHelper.Writer() {								
									@Override
									public void write() {
										person.getInfo().add(0, visitInfo);	
									}
								});

								person.setUpdated();
							}
							visit.setType(14);
							// A non-empty session is added to today's service year and reported in
							// a toast whose density follows "ReportDensity".
							if (!session.isSessionEmpty()) {
								ServiceReportManager.getInstance(realm).getServiceYear(realm, new Date())
										.addServiceSession(session);

								SharedPreferences reportPrefs = PreferenceManager
										.getDefaultSharedPreferences(getBaseContext());
								boolean mbDetailedReport = reportPrefs.getInt("ReportDensity", 0) == 0;
								Toast.makeText(TerritoryList.this,
										getString(R.string.strAddedToReport) + ": "
												+ ServiceSession.getReport(realm,TerritoryList.this, session, false, false, true, false, false, false, false, false, false, false, false, false, false, mbDetailedReport),
										Toast.LENGTH_SHORT).show();
							}

							mTerritory.setLastUpdated();
							updateStatistics();
							HelpFunctions.updateReportWidget(TerritoryList.this);
							mListFragment.update(false);
							if (isMapView()  && mMapFragment != null) {
								mMapFragment.updateInfoWindow();
							}
							saveFile();
						}

					};
					AddPublicationDlg addPublicationDlg = new AddPublicationDlg(TerritoryList.this, 3, listener, 35);
					addPublicationDlg.showCommentField();
					addPublicationDlg.show();
					success = true;
					break;
				case 20:
					visit.setType(11);
					showUndo(visit, getString(R.string.strNoTrespassing), false, false);
					success = true;
					break;
				case 13:
					visit.setType(9);
					showUndo(visit, menuItems[17], false, false);
					success = true;
					break;
				
				case 14:
					visit.setType(8);
					showUndo(visit, menuItems[16], false, false);
					success = true;
					break;
				case 15:
					visit.setType(10);
					showUndo(visit, menuItems[18], false, false);
					success = true;
					break;
				case 41:
					visit.setType(16);
					showUndo(visit, getString(R.string.strAlreadyJW), false, false);
					success = true;
					break;
				case 44:
					visit.setType(17);
					showUndo(visit, getString(R.string.strPerPhone), false, false);
					success = true;
					break;
				case 22:
					try {
						if (alertDialog.isShowing()) {
							alertDialog.dismiss();
						}
					} catch (Exception e) {
					}
					openCallVisitDialog(visit, true);
					success = true;
					break;
				case 42:
					try {
						if (alertDialog.isShowing()) {
							alertDialog.dismiss();
						}
					} catch (Exception e) {
					}
					openCallVisitDialog(visit, false);
					success = true;
					break;
				case 36:
					visit.setType(15);
					showUndo(visit, getString(R.string.strNoAds), false, false);
					success = true;
					break;
				case 24:
					visit.setType(13);
					showUndo(visit, getString(R.string.strLocked), false, false);
					success = true;
					break;
				case 21:
					visit.setType(12);
					showUndo(visit, getString(R.string.strReferredVisit), false, false);
					success = true;
					break;
				// Adds a return visit and closes the menu itself; success stays false, so the
				// shared tail does not run.
				case 2:
					visit.setType(6);
					MinistryManager.getInstance(realm).addReturnVisit(realm,
							visit.getHouseHolder());
					mListFragment.update(false);
					try {
						alertDialog.dismiss();
					} catch (Exception e) {
					}
					success = false;
					break;
				case 7:
					visit.reset();
					success = true;
					break;
				// The new date also goes into the visit's history; the views refresh only when the
				// dialog confirms.
				case 8:
					try {
						alertDialog.dismiss();
					} catch (Exception e1) {
					}

					SetTimeDialog editTimeDialog = new SetTimeDialog();
					editTimeDialog.setDate(visit.getDate());
					editTimeDialog.setTimeChangedListener(new SetTimeDialog.SetTimeDialogListener() {

						@Override
						public void onFinishSetTimeDialog(Date inputDate) {
							visit.setDate(inputDate);
							visit.updateVisitHistory(inputDate);
							mListFragment.update(false);
							if (isMapView()  && mMapFragment != null) {
								mMapFragment.updateInfoWindow();
							}
							saveFile();

						}
					});
					editTimeDialog.show(getSupportFragmentManager(), "fragment_set_date");
					success = false;
					break;
				case 23:
					
					// Edits both numbers, each formatted as typed for the default locale's
					// country.
					final Dialog findBusDlg = new Dialog(TerritoryList.this);
					findBusDlg.setContentView(R.layout.phoneinputdialog);
					findBusDlg.setTitle(getString(R.string.strEditNumber));

					final EditText txtInput2 = (EditText) findBusDlg.findViewById(R.id.phone1);
					txtInput2.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
					final EditText txtInput3 = (EditText) findBusDlg.findViewById(R.id.phone2);
					txtInput3.setInputType(android.text.InputType.TYPE_CLASS_PHONE);

					String countryCode = Locale.getDefault().getCountry();
					txtInput2.addTextChangedListener(new PhoneNumberFormattingTextWatcher(countryCode));
					countryCode = Locale.getDefault().getCountry();
					txtInput3.addTextChangedListener(new PhoneNumberFormattingTextWatcher(countryCode));

					
					txtInput2.setText(visit.getPhoneNumber());
					txtInput3.setText(visit.getCellNumber());
					

					Button btnOk2 = (Button) findBusDlg.findViewById(R.id.btnOK);
					btnOk2.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							visit.setPhoneNumber(txtInput2.getText().toString());
							visit.setCellNumber(txtInput3.getText().toString());
							
							if (isMapView() && mMapFragment != null) {
								mMapFragment.updateInfoWindow();
							}
							try {
								findBusDlg.dismiss();
							} catch (Exception e) {

							}

							mListFragment.update(false);
							saveFile();
						}
					});

					try {
						alertDialog.dismiss();
					} catch (Exception e) {
					}

					findBusDlg.show();
					
					success = false;
					break;
				// Opens the building dialog with request 3 for this visit's street and address,
				// passing VisitID so the dialog knows which visit to convert.
				case 32:
					openBuildingDialog(street.getName(), visit.getParent().getName(), visit, mTerritory);
					success = true;
					break;
				// Renames the visit's address; a linked person gets "street new-name" as address,
				// and non-rural streets are re-sorted.
				case 33:
					final Dialog aptDlg = new Dialog(TerritoryList.this);
					aptDlg.setContentView(R.layout.inputdialog);
					aptDlg.setTitle(getString(R.string.lblEditName));

					final EditText txtInput = (EditText) aptDlg.findViewById(R.id.inputText);
					txtInput.setText(visit.getParent().getName());

					Button btnOk = (Button) aptDlg.findViewById(R.id.btnOK);
					btnOk.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							visit.getParent().setName(txtInput.getText().toString());
							Person visitor = MinistryManager.getInstance(realm).getPerson(realm,
									visit.getHouseHolder());
							if (visitor != null) {
								visitor.setAddress(street.getName() + " " + txtInput.getText().toString());
							}
							if (isMapView() && mMapFragment != null) {
								mMapFragment.updateInfoWindow();
							}
							try {
								aptDlg.dismiss();
							} catch (Exception e) {

							}

							if (!street.isRuralArea()) {
								street.sort(false);
							}
							saveFile();
							mListFragment.update(true);
						}
					});

					try {
						alertDialog.dismiss();
					} catch (Exception e) {
					}

					aptDlg.show();
					success = false;
					break;
				// A building gets a duplicate of the visit right after it; any other address is
				// duplicated right after itself in the street. If the index is not found, nothing
				// is inserted.
				case 29:
					if (visit.getParent().isBuilding()) {
						Address building = visit.getParent();
						int nPos = building.getVisits().indexOf(visit);
						if (nPos >= 0) {
							Visit newVisit = visit.duplicate();
							building.insertVisit(nPos+1, newVisit);
						}
					} else {
						//Duplicate address
						Address newAddress = visit.getParent().duplicate();
						int nPos = street.getAddresses().indexOf(visit.getParent());
						if (nPos >= 0) {
							street.insertAddress(newAddress, nPos+1);
						}
					}
					mListFragment.update(true);
					success = true;
					break;
				case 34:
					Intent newActivity = new Intent(TerritoryList.this, RuralTerritoryReorder.class);

					newActivity.putExtra("Address", visit.getParent());
					startActivityForResult(newActivity, 5);

					try {
						if (alertDialog.isShowing()) {
							alertDialog.dismiss();
						}
					} catch (Exception ex) {
					}
					success = true;
					break;
				case 11:
					Intent newActivity2 = new Intent(TerritoryList.this, RuralTerritoryReorder.class);

					newActivity2.putExtra("Street", street);
					startActivityForResult(newActivity2, 5);

					try {
						if (alertDialog.isShowing()) {
							alertDialog.dismiss();
						}
					} catch (Exception e) {
					}
					success = true;
					break;
				// For a building visit with a person, the field starts with the person's apartment
				// if set, otherwise with the visit name; on OK the apartment and the visit name
				// both get the new text.
				case 6:
					final Dialog nameDlg = new Dialog(TerritoryList.this);
					nameDlg.setContentView(R.layout.inputdialog);
					if ((visit.getName() == null || visit.getName().length() == 0)) {
						nameDlg.setTitle(getString(R.string.strAddName));
					} else {
						nameDlg.setTitle(getString(R.string.lblEditName));
					}

					final EditText txtNameInput = (EditText) nameDlg.findViewById(R.id.inputText);
					if (visit.getParent().isBuilding() && visit.getHouseHolder() != 0) {
						Person person = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());
						if (person != null) {
							if (person.getApartment() == null || person.getApartment().length() <= 0) {
								txtNameInput.setText(visit.getName());
							} else {
								txtNameInput.setText(person.getApartment());
							}
						}
					} else {
						txtNameInput.setText(visit.getName());
					}

					Button btnOkName = (Button) nameDlg.findViewById(R.id.btnOK);
					btnOkName.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							if (visit.getParent().isBuilding() && visit.getHouseHolder() != 0) {
								Person person = MinistryManager.getInstance(realm).getPerson(realm,
										visit.getHouseHolder());
								if (person != null) {
									person.setApartment(txtNameInput.getText().toString());
								}
								visit.setName(txtNameInput.getText().toString());
							} else {
								visit.setName(txtNameInput.getText().toString());
							}
							visit.setName(txtNameInput.getText().toString());
							if (isMapView()  && mMapFragment != null) {
								mMapFragment.updateInfoWindow();
							}
							try {
								nameDlg.dismiss();
							} catch (Exception e) {

							}

							saveFile();
							mListFragment.update(false);
						}
					});

					try {
						alertDialog.dismiss();
					} catch (Exception e) {
					}

					nameDlg.show();
					success = false;
					break;
					// A comment dialog without an undo label, so no snackbar follows.
					case 19:
						addComment(visit, null, null);
						try {
							alertDialog.dismiss();
						} catch (Exception e) {
						}
						success = false;
						break;
					// The confirmation reads "address, name", e.g. "12, Ann". Removal follows the
					// same rule as the edit-mode long click, and a street left without addresses
					// is removed from the territory.
					case 4:

						AlertDialog.Builder builder = new AlertDialog.Builder(TerritoryList.this);
						String visitName = new String();
						if (visit.getParent().getName() != null && visit.getParent().getName().length() > 0) {
							visitName += visit.getParent().getName();
						}
						if (visit.getName() != null && visit.getName().length() > 0) {
							if (visitName.length() > 0) {
								visitName += ", ";
							}
							visitName += visit.getName();
						}
						builder.setMessage(getString(R.string.lblDeleteVisit) + "\n" + visitName).setCancelable(false)
								.setPositiveButton(getString(R.string.lblDeleteYes),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												// Both sides of the OR reduce to "the address has
												// more than one visit": then only the visit goes,
												// otherwise the whole address.
												if ((visit.getParent().isBuilding() && visit.getParent().getVisits().size() > 1)
														|| visit.getParent().getVisits().size() > 1) {
													visit.getParent().removeVisit(TerritoryList.this, visit);
												} else {
													street.removeAddress(TerritoryList.this, visit.getParent());
												}
												street.removeEmptyAddresses();
												if (street.getAddresses().size() == 0) {
													mTerritory.removeStreet(TerritoryList.this, street);
												}
												mListFragment.update(true);
												if (isMapView()  && mMapFragment != null) {
													mMapFragment.update();
												}
												updateStatistics();
												saveFile();
												if (!isEditMode()) {
													MinistryManager.getInstance(realm).forceCleanUpPersons(realm);
												}
											}
										})
								.setNegativeButton(getString(R.string.lblDeleteNo),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
						success = true;
						break;
					// Toggles the linked person's favorite flag; without a person nothing changes.
					case 9:
						Person visitor3 = MinistryManager.getInstance(realm).getPerson(realm,
								visit.getHouseHolder());
						if (visitor3 != null) {
							if (visitor3.isFavorite()) {
								visitor3.setFavorite(false);
							} else {
								visitor3.setFavorite(true);
							}
						}
						success = true;
						break;
					case 37:
						CallHistoryDlg newDlg = new CallHistoryDlg();
						newDlg.setVisit(visit);
						newDlg.show(getSupportFragmentManager(), "fragment_show_history");
						try {
							if (alertDialog.isShowing()) {
								alertDialog.dismiss();
							}
						} catch (Exception e) {
						}
						success = false;
						break;
					// Toggles pinning and resets the cached pinned list, so it is rebuilt with the
					// change.
					case 30:
						try {
							if (alertDialog.isShowing()) {
								alertDialog.dismiss();
							}
						} catch (Exception e) {
						}

						Person visitor4 = MinistryManager.getInstance(realm).getPerson(realm,
								visit.getHouseHolder());
						if (visitor4 != null) {
							visitor4.setPinnedToFront(!visitor4.isPinnedToFront());
							NowCardListCreator.resetPinnedVisits();
						}
						
						success = false;
						break;
					// Untagged visits go through the permission check to the GPS-or-address
					// dialog. Tagged ones lose the position on the visit and on its person, and
					// the map's info window is hidden first.
					case 16:
						if (visit.getPosition() == null) {
							showUpdatePositionDialogWithCheck(TerritoryList.this, visit);
						} else {
							if (mMapFragment != null) {
								mMapFragment.hideInfoWindow();
							}
							visit.setPosition(null);
							if (visit.getHouseHolder() != 0) {
								Person visitor5 = MinistryManager.getInstance(realm).getPerson(realm,
										visit.getHouseHolder());
								if (visitor5 != null) {
									visitor5.setPosition(null);
								}
								mListFragment.update(false);
								if (mMapFragment != null) {
									mMapFragment.update();
								}
							}
						}
						success = true;
						break;
					case 18:
						try {
							alertDialog.dismiss();
						} catch (Exception e) {
						}
						// Hands the stored position to the navigation helper.
						NavigationUtils.navigateTo(visit.getPosition(), TerritoryList.this);
						success = false;
						break;
					case 17:
						// The visit is stored for onMapInitDone, which centers on it once the map
						// is ready.
						showOnMapVisit = visit;
						showMap();
						supportInvalidateOptionsMenu();
						try {
							alertDialog.dismiss();
						} catch (Exception e) {
						}
						success = false;
						break;


				// Unlisted ids count as success, so the shared tail still runs.
				default:
					success = true;
					break;
				}

				if (success) {
					mTerritory.setLastUpdated();
					updateStatistics();

					mListFragment.update(false);
					try {
						if (alertDialog.isShowing()) {
							alertDialog.dismiss();
						}
					} catch (Exception ex) {
					}
				} 
				
				if (isMapView()  && mMapFragment != null) {
					mMapFragment.updateInfoWindow();
				}
				saveFile();

			}
		});

		alertDialog.setView(modeList);
		alertDialog.show();
		setHeaderMargin(modeList);
	}

	/**
	 * Comment dialog. strUndo is the default text and the snackbar label, and prevComment the note
	 * of the visit's previous type; a null strUndo skips the undo snackbar.
	 */
	private void addComment(final Visit visit, final String strUndo, final String prevComment) {
		// Show custom dialog
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.inputdialog);
		dialog.setTitle(getString(R.string.strSetComment));

		final EditText commentText = (EditText) dialog.findViewById(R.id.inputText);
		commentText.setHint(getString(R.string.strComment));
		commentText.setText(visit.getComment());
		// The stored comment stays in the field unless it is empty or equals prevComment, in which
		// case strUndo replaces it.
		if (visit.getComment() == null || visit.getComment().length() == 0 || (prevComment != null && prevComment.equals(visit.getComment()))) {
			commentText.setText(strUndo);
		}
		Button btn = (Button) dialog.findViewById(R.id.btnOK);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Whatever is in the field, even empty text, becomes the visit's comment.
				visit.setVisitComment(commentText.getText().toString());
				if (isMapView() && mMapFragment != null) {
					TerritoryList.this.mMapFragment.updateInfoWindow();
				}
				try {
					dialog.dismiss();
				} catch (Exception e) {
					// Catching exception if window is already away
				}
				TerritoryList.this.mListFragment.update(false);
				if (strUndo != null) {
					// Offer to undo the comment change
					showUndo(visit, strUndo, true, false);
				}
				saveFile();
			}
		});

		dialog.show();
	}

	/**
	 * Order: the list fragment may consume back in edit mode, then an open drawer closes, then
	 * RESULT_OK is set if the territory changed, and outside edit mode back finishes the screen.
	 * Other cases go to the base class.
	 */
	@Override
	public boolean onKeyDown(int key, KeyEvent event) {
		if (isEditMode() && !isMapView() && mListFragment.onBackPressed()) {
			return true;
		}

		if (mDrawer != null && mDrawer.isDrawerOpen(mDrawerView)) {
			mDrawer.closeDrawer(mDrawerView);
			return true;
		}

		// A negative compareTo means the territory was updated after the screen opened, so the
		// caller gets RESULT_OK.
		if (key == KeyEvent.KEYCODE_BACK && mInitialDate.compareTo(mTerritory.getLastUpdated()) < 0) {
			// We have updated something in this territory, let' say that we are ok
			// return and refresh the parent, and the rest of them
			setResult(RESULT_OK);
		}
		if (key == KeyEvent.KEYCODE_BACK && editActionMode == null) {
			finish();
			return true;
		}

		return super.onKeyDown(key, event);
	}

	protected boolean isMapView() {
		return mbMapVisible;
	}

	/**
	 * Territory-wide geocoding. The current-city task supplies city and country, and the dialog
	 * prefills the city from the territory or from a reverse lookup of the last known location. On
	 * OK a task geocodes each address and tags its visits, all of them when "update tagged" is
	 * checked, otherwise only untagged ones.
	 */
	void updateAllPositionsFromAddress() {
		String strCity = null;
		if (this.mTerritory.getCity() != null && this.mTerritory.getCity().length() > 0) {
			strCity = this.mTerritory.getCity();
		}
		new GetCurrentCityTask(new GetCurrentCityTask.CurrentCityListener() {

			@Override
			public void onGotCurrentCityComplete(String strCity, final String strCountry, final String strCountryCode) {

				// Show custom dialog
				final Dialog dialog = new Dialog(TerritoryList.this);
				dialog.setContentView(R.layout.getaddressposdlg);
				dialog.setTitle(TerritoryList.this.getString(R.string.lblGetAddressPos));

				final EditText cityText = (EditText) dialog.findViewById(R.id.inputCity);
				final CheckBox updateAll = (CheckBox) dialog.findViewById(R.id.chkUpdateTagged);
				cityText.setHint(TerritoryList.this.getString(R.string.strCity));
				cityText.setText(strCity);

				LatLng curPos = PositionReceiver.getLastKnownLocation(TerritoryList.this);
				if (curPos != null) {
					// Reverse lookup of the last known location; any failure leaves the city from
					// the task.
					try {
						List<GeoCoderWrapper.GeocoderAddress> addrTest = GeoCoderWrapper.getInstance().getFromLocation(TerritoryList.this, curPos.latitude, curPos.longitude, 1);
						if (addrTest.size() > 0) {
							cityText.setText(addrTest.get(0).city);
						}
					} catch (Exception e) {
					}
				}
				Button btn = (Button) dialog.findViewById(R.id.btnOK);
				btn.setOnClickListener(new View.OnClickListener() {

					class GetAddressPositionTask extends AsyncTask<Void, Integer, Void> {

						private ProgressDialog dialog = new ProgressDialog(TerritoryList.this);
						String city;
						String country;
						String countryCode;
						long territoryId;
						boolean bUpdateAll;
						boolean bAllOK;

						public GetAddressPositionTask(String city, String country, String countryCode,
								boolean bUpdateAll, long territoryId) {
							this.city = city;
							this.country = country;
							this.bUpdateAll = bUpdateAll;
							this.territoryId = territoryId;
							this.countryCode = countryCode;
						}

						@Override
						protected void onPreExecute() {
							this.dialog.setMessage(getString(R.string.strFindingPosition));
							this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							// One progress step per address in the whole territory, e.g. 3 streets
							// with 10 addresses each give a maximum of 30.
							int max = 0;
							for (Street s : TerritoryList.this.mTerritory.getStreets()) {
								max += s.getAddresses().size();
							}
							this.dialog.setMax(max);
							this.dialog.show();
						}

						@Override
						protected void onPostExecute(final Void unused) {
							try {
								if (this.dialog.isShowing()) {
									this.dialog.dismiss();
								}
							} catch (Exception e) {
								// Catching exception if window is already away
							}
							try {
								// Any address that could not be placed turns the result into a
								// failure alert; positions found for other addresses are still
								// kept.
								if (!this.bAllOK) {
									Crouton.makeText(TerritoryList.this, getString(R.string.strFindingPositionsFailed),
											Style.ALERT).show();
								}
								// Brings the UI thread's Realm up to date with what the background
								// instance committed before the views are redrawn.
								realm.refresh();
								saveFile();
								if (TerritoryList.this.mMapFragment != null) {
									TerritoryList.this.mMapFragment.update();
								}
								TerritoryList.this.mListFragment.update(false);
							} catch (Exception e) {
								// Catching exception if window is already away
							}
						}

						@Override
						protected void onCancelled() {
							saveFile();
							if (TerritoryList.this.mMapFragment != null) {
								TerritoryList.this.mMapFragment.update();
							}
							TerritoryList.this.mListFragment.update(false);
							super.onCancelled();
						}

						@Override
						protected void onProgressUpdate(Integer... values) {
							this.dialog.setProgress(values[0]);
						}

						@Override
						protected Void doInBackground(Void... params) {
							this.bAllOK = true;
							// Realm instances are bound to one thread, so the task opens its own,
							// re-reads the territory by id and closes it in finally.
							Realm bgRealm = Realm.getDefaultInstance();
							try {
								Territory terr = MinistryManager.getInstance(bgRealm).getTerritory(this.territoryId);

								int count = 0;
								for (Street s : terr.getStreets()) {
									for (Address addr : s.getAddresses()) {
										// Query text is "street address city country", e.g. "Oak
										// Lane 12 Springfield Austria", with the country left out
										// when it is null.
										StringBuilder addrString = new StringBuilder();
										addrString.append(s.getName());
										addrString.append(" ");
										addrString.append(addr.getName());
										addrString.append(" ");
										addrString.append(this.city);
										if (this.country != null) {
											addrString.append(" ");
											addrString.append(this.country);
										}
										LatLng pos = PositionReceiver.getLatLongFromAddress(addrString
												.toString(), TerritoryList.this, this.countryCode);
										// Progress advances for each address, whether or not a
										// position is found.
										publishProgress(++count);
										if (pos != null) {
											for (Visit visit : addr.getVisits()) {
												if (this.bUpdateAll || visit.getPosition() == null) {
													visit.setPosition(pos);
													if (visit.getHouseHolder() != 0) {
														Person p = MinistryManager.getInstance(bgRealm).getPerson(bgRealm, visit.getHouseHolder());
														if (p != null) {
															p.setPosition(pos);
														}
													}
												}
											}
										} else {
											this.bAllOK = false;
										}
									}
								}
							} finally {
								bgRealm.close();
							}
							return null;
						}

					}

					@Override
					public void onClick(View v) {
						// Start the lookup task
						new GetAddressPositionTask(cityText.getText().toString(), strCountry, strCountryCode,
								updateAll.isChecked(), TerritoryList.this.mTerritory.getId()).execute();
						try {
							dialog.dismiss();
						} catch (Exception e) {
							// Catching exception if window is already away
						}
					}
				});

				dialog.show();

			}
		}, TerritoryList.this, strCity).execute();
	}

	/**
	 * Rationale dialog for the permission dispatcher: OK proceeds with the request, Cancel aborts
	 * it.
	 */
	void showRationaleForPosition(final PermissionRequest request) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.positionPermissionNeeded)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						request.proceed();
					}
				})
				.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						request.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Logs the denial and shows a toast; the position action is not run.
	 */
	void showDeniedForPosition() {
		LogToSD.write("Permission denied", "ACCESS_FINE_LOCATION");
		Toast.makeText(this, getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Lets the generated dispatcher run or deny the action that asked for the permission.
		TerritoryListPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	/**
	 * Geocodes the address of one visit. The city comes from the territory unless a linked person
	 * exists, whose city then replaces it even when empty. The "update tagged" box is hidden
	 * because a single visit is always overwritten.
	 */
	private void updatePositionsFromAddress(Visit visit) {
		String strCity = null;
		if (this.mTerritory.getCity() != null && this.mTerritory.getCity().length() > 0) {
			strCity = this.mTerritory.getCity();
		}
		if (visit.getHouseHolder() != 0) {
			Person p = MinistryManager.getInstance(this.realm).getPerson(this.realm, visit.getHouseHolder());
			if (p != null) {
				strCity = p.getCity();
			}
		}

		final long visitId = visit.getId();
		final long territoryId = this.mTerritory.getId();

		new GetCurrentCityTask(new GetCurrentCityTask.CurrentCityListener() {

			@Override
			public void onGotCurrentCityComplete(String strCity, final String strCountry, final String strCountryCode) {

				// Show custom dialog
				final Dialog dialog = new Dialog(TerritoryList.this);
				dialog.setContentView(R.layout.getaddressposdlg);
				dialog.setTitle(TerritoryList.this.getString(R.string.lblGetAddressPos));

				final EditText cityText = (EditText) dialog.findViewById(R.id.inputCity);
				CheckBox updateAll = (CheckBox) dialog.findViewById(R.id.chkUpdateTagged);
				updateAll.setVisibility(View.GONE);
				cityText.setHint(TerritoryList.this.getString(R.string.strCity));
				cityText.setText(strCity);

				Button btn = (Button) dialog.findViewById(R.id.btnOK);
				btn.setOnClickListener(new View.OnClickListener() {

					class GetAddressPositionTask extends AsyncTask<Void, Integer, Void> {

						private ProgressDialog dialog = new ProgressDialog(TerritoryList.this);
						private String city;
						private String country;
						private String countryCode;
						private long visitId;
						private boolean bAllOK;

						public GetAddressPositionTask(long visitId, String city, String country, String countryCode) {
							this.visitId = visitId;
							this.city = city;
							this.country = country;
							this.countryCode = countryCode;
						}

						@Override
						protected void onPreExecute() {
							this.dialog.setMessage(getString(R.string.strFindingPosition));
							this.dialog.show();
						}

						@Override
						protected void onPostExecute(final Void unused) {
							try {
								if (this.dialog.isShowing()) {
									this.dialog.dismiss();
								}
							} catch (Exception e) {
								// Catching exception if window is already away
							}

							try {
								if (!this.bAllOK) {
									Crouton.makeText(TerritoryList.this, getString(R.string.strFindingPositionFailed),
											Style.ALERT).show();
								}
								saveFile();
								realm.refresh();
								if (TerritoryList.this.mMapFragment != null) {
									TerritoryList.this.mMapFragment.update();
								}
								TerritoryList.this.mListFragment.update(false);
							} catch (Exception e) {
								// Catching exception if window is already away
							}
						}

						@Override
						protected void onCancelled() {
							saveFile();
							if (TerritoryList.this.mMapFragment != null) {
								TerritoryList.this.mMapFragment.update();
							}
							TerritoryList.this.mListFragment.update(false);
							super.onCancelled();
						}

						@Override
						protected Void doInBackground(Void... params) {
							// Starts as false and becomes true only when a position is found, so a
							// missing street or address shows the failure alert.
							this.bAllOK = false;
							Realm bgRealm = Realm.getDefaultInstance();
							try {
								Visit visit = bgRealm.where(Visit.class).equalTo("id", this.visitId).findFirst();
								Territory terr = bgRealm.where(Territory.class).equalTo("id", territoryId).findFirst();
								for (Street s : terr.getStreets()) {
									// Finds the street that holds the visit's address; streets
									// that do not contain it are skipped.
									int index = s.getAddresses().indexOf(visit.getParent());
									if (index != -1) {
										StringBuilder addrString = new StringBuilder();
										addrString.append(s.getName());
										addrString.append(" ");
										addrString.append(s.getAddresses().get(index).getName());
										// The city is appended only when it is non-null.
										if (this.city != null) {
											addrString.append(" ");
											addrString.append(this.city);
										}
										if (this.country != null) {
											addrString.append(" ");
											addrString.append(this.country);
										}
										LatLng pos = PositionReceiver.getLatLongFromAddress(
												addrString.toString(), TerritoryList.this, this.countryCode);
										if (pos != null) {
											visit.setPosition(pos);
											if (visit.getHouseHolder() != 0) {
												Person p = MinistryManager.getInstance(bgRealm).getPerson(bgRealm, visit
														.getHouseHolder());
												if (p != null) {
													p.setPosition(pos);
												}
											}
											this.bAllOK = true;
										}
									}
								}
							} finally {
								bgRealm.close();
							}
							return null;
						}
					}

					@Override
					public void onClick(View v) {

						// Start the lookup task
						new GetAddressPositionTask(visitId, cityText.getText().toString(), strCountry, strCountryCode).execute();
						try {
							dialog.dismiss();
						} catch (Exception e) {
							// Catching exception if window is already away
						}
					}
				});

				dialog.show();

			}
		}, TerritoryList.this, strCity).execute();
	}

	/**
	 * Geocodes the addresses of one street, like the territory-wide version; the street is re-read
	 * by id inside the task.
	 */
	private void updatePositionsFromAddress(Street street) {
		String strCity = null;
		if (this.mTerritory.getCity() != null && this.mTerritory.getCity().length() > 0) {
			strCity = this.mTerritory.getCity();
		}

		final long streetId = street.getId();

		new GetCurrentCityTask(new GetCurrentCityTask.CurrentCityListener() {

			@Override
			public void onGotCurrentCityComplete(String strCity, final String strCountry, final String strCountryCode) {

				// Show custom dialog
				final Dialog dialog = new Dialog(TerritoryList.this);
				dialog.setContentView(R.layout.getaddressposdlg);
				dialog.setTitle(TerritoryList.this.getString(R.string.lblGetAddressPos));

				final EditText cityText = (EditText) dialog.findViewById(R.id.inputCity);
				final CheckBox updateAll = (CheckBox) dialog.findViewById(R.id.chkUpdateTagged);
				cityText.setHint(TerritoryList.this.getString(R.string.strCity));
				cityText.setText(strCity);

				LatLng curPos = PositionReceiver.getLastKnownLocation(TerritoryList.this);
				if (curPos != null) {
					try {
						List<GeoCoderWrapper.GeocoderAddress> addrTest = GeoCoderWrapper.getInstance().getFromLocation(TerritoryList.this, curPos.latitude, curPos.longitude, 1);
						if (addrTest.size() > 0) {
							cityText.setText(addrTest.get(0).city);
						}
					} catch (Exception e) {
					}
				}
				final Button btn = (Button) dialog.findViewById(R.id.btnOK);
				btn.setOnClickListener(new View.OnClickListener() {

					class GetAddressPositionTask extends AsyncTask<Void, Integer, Void> {

						private ProgressDialog dialog = new ProgressDialog(TerritoryList.this);
						String city;
						String country;
						String countryCode;
						long streetId;
						boolean bUpdateAll;
						boolean bAllOK;

						public GetAddressPositionTask(String city, String country, String countryCode,
								boolean bUpdateAll, long streetId) {
							this.city = city;
							this.country = country;
							this.bUpdateAll = bUpdateAll;
							this.streetId = streetId;
							this.countryCode = countryCode;
						}

						@Override
						protected void onPreExecute() {
							this.dialog.setMessage(getString(R.string.strFindingPosition));
							this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							// onPreExecute runs on the main thread, so it opens and closes a
							// short-lived Realm just to count the street's addresses for the
							// progress maximum.
							Realm bgRealm = Realm.getDefaultInstance();
							try {
								Street streetRecord = bgRealm.where(Street.class).equalTo("id", this.streetId).findFirst();
								int max = streetRecord.getAddresses().size();
								this.dialog.setMax(max);
								this.dialog.show();
							} finally {
								bgRealm.close();
							}
						}

						@Override
						protected void onPostExecute(final Void unused) {
							try {
								if (this.dialog.isShowing()) {
									this.dialog.dismiss();
								}
							} catch (Exception e) {
								// Catching exception if window is already away
							}

							try {
								if (!this.bAllOK) {
									Crouton.makeText(TerritoryList.this, getString(R.string.strFindingPositionsFailed),
											Style.ALERT).show();
								}

								realm.refresh();
								saveFile();

								if (TerritoryList.this.mMapFragment != null) {
									TerritoryList.this.mMapFragment.update();
								}
								TerritoryList.this.mListFragment.update(false);
							} catch (Exception e) {
								// Catching exception if window is already away
							}
						}

						@Override
						protected void onCancelled() {
							saveFile();
							if (TerritoryList.this.mMapFragment != null) {
								TerritoryList.this.mMapFragment.update();
							}
							TerritoryList.this.mListFragment.update(false);
							super.onCancelled();
						}

						@Override
						protected void onProgressUpdate(Integer... values) {
							this.dialog.setProgress(values[0]);
						}

						@Override
						protected Void doInBackground(Void... params) {
							this.bAllOK = true;
							int counter = 0;
							Realm bgRealm = Realm.getDefaultInstance();
							try {
								Street street = bgRealm.where(Street.class).equalTo("id", this.streetId).findFirst();

								for (Address addr : street.getAddresses()) {
									StringBuilder addrString = new StringBuilder();
									addrString.append(street.getName());
									addrString.append(" ");
									addrString.append(addr.getName());
									addrString.append(" ");
									addrString.append(this.city);
									if (this.country != null) {
										addrString.append(" ");
										addrString.append(this.country);
									}
									LatLng pos = PositionReceiver.getLatLongFromAddress(addrString.toString(),
											TerritoryList.this, this.countryCode);
									publishProgress(++counter);
									if (pos != null) {
										for (Visit visit : addr.getVisits()) {
											if (this.bUpdateAll || visit.getPosition() == null) {
												visit.setPosition(pos);
												if (visit.getHouseHolder() != 0) {
													Person p = MinistryManager.getInstance(bgRealm).getPerson(bgRealm, visit.getHouseHolder());
													if (p != null) {
														p.setPosition(pos);
													}
												}
											}
										}
									} else {
										// Marks the run as partly failed; positions found for the
										// other addresses of the street are still kept.
										this.bAllOK = false;
									}
								}
							} finally {
								bgRealm.close();
							}
							return null;
						}
					}

					@Override
					public void onClick(View v) {
						// Start the lookup task
						new GetAddressPositionTask(cityText.getText().toString(), strCountry, strCountryCode,
								updateAll.isChecked(), streetId).execute();

						try {
							dialog.dismiss();
						} catch (Exception e) {
							// Catching exception if window is already away
						}
					}
				});

				dialog.show();

			}
		}, TerritoryList.this, strCity).execute();
	}

    /**
     * Asks whether to tag from GPS or by geocoding the address. The address path needs a
     * connection and otherwise does nothing, without a message.
     */
    void showUpdatePositionDialog(Visit visit) {
        final Visit fvisit = visit;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.strPositionSource))
                .setCancelable(false)
                .setPositiveButton("GPS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        updatePosition(fvisit);
                    }
                }).setNegativeButton(getString(R.string.strAddress), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                boolean hasInternet = NetworkUtils.testInternetConnection(TerritoryList.this);
                if (hasInternet)
                    updatePositionsFromAddress(fvisit);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Shows a one-time hint outside edit mode, or a tap target at the screen center in edit mode,
     * then puts the map into the container. Popping before adding a back-stack entry keeps
     * repeated toggling at one entry.
     */
    protected void showMap()
    {
        mbMapVisible = true;
        if (!isEditMode()) {
            final DontShowAgainDialog dlg = new DontShowAgainDialog(this, getString(R.string.nfoLongPressMap), "DontShowMap");
            dlg.show();
        }
        else
        {
            //in edit mode, show tap target in the middle of the screen
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;

            OverlayHelper.showTapTargetPrompt(this,
                    width/2,
                    height/2,
                    getString(R.string.strTapToCreate),
                    getString(R.string.strTapToCreateDesc),
                    "TapOnMap", R.drawable.tap);
        }


        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragmentContainer, mMapOuterFragment, "TerritoryMapFragment");
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack();
        ft.addToBackStack(null);
        ft.commit();

        // If the map fragment is already known it is refreshed now; otherwise onMapInitDone does
        // this once the map is ready.
        if (mMapFragment != null) {
            mMapFragment.setTerritory(mTerritory);
            mMapFragment.update();
        }
    }

    /**
     * The camera position is saved before the map is replaced, so showing the map again can
     * restore it.
     */
    protected void showList()
    {
        mbMapVisible = false;
        if (mMapFragment != null)
            mCamPos = mMapFragment.getInternalMap().getCameraPosition();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragmentContainer, mListFragment, "TerritoryListFragment");
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack();
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Shows the old-territory notice for territories that are not returned, allow the notice and
     * were created more than six months ago. E.g. created on 10 January and opened on 1 August,
     * the cutoff is 1 February, so the notice appears.
     */
    private void testOldTerritory()
    {
        if (mTerritory.canDisplayOldTerritory() && !mTerritory.isReturned())
        {
            //territories created more than six months ago count as old
            Calendar date = Calendar.getInstance();
            date.add(Calendar.MONTH, -6);
            if (mTerritory.getDateCreated().before(date.getTime()))
            {
                final Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.dontshowagaindlg);
                dialog.setTitle(getString(R.string.lblOldTerritory));
                final CheckBox chDontShowAgain = (CheckBox)dialog.findViewById(R.id.chkDontShow);
                chDontShowAgain.setText(getString(R.string.strDontShowOldTerritory));
                TextView infoView = (TextView)dialog.findViewById(R.id.txtInfo);
                infoView.setText(getString(R.string.nfoOldTerritory));
                Button btnOK = (Button)dialog.findViewById(R.id.btnOK);
                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The checkbox state is stored on the territory, but it is saved only when
                        // the box is checked.
                        mTerritory.setOldTerritoryDisplayed(chDontShowAgain.isChecked());
                        if (chDontShowAgain.isChecked()) {
                            saveFile();
                        }
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Looks at which kinds of address the street already holds. Exactly one kind (rural, phone,
     * street or building) opens that dialog directly; a mix, an empty street or no street at all
     * shows a chooser. E.g. two buildings and one plain street address give the chooser.
     */
    private void addAddress(Street street)
    {
        final String fStreet;
        if (street != null)
            fStreet = street.getName();
        else
            fStreet = null;

        boolean bRural = false;
        boolean bPhone = false;
        boolean bStreet = false;
        boolean bBuilding = false;
        if (street != null) {
            // A rural street counts as rural even when its addresses are of other kinds.
            if (street.isRuralArea())
                bRural = true;

            for (Address addr : street.getAddresses()) {
                if (!bBuilding && addr.isBuilding())
                    bBuilding = true;
                if (!bStreet && addr.isStreet())
                    bStreet = true;
                if (!bRural && addr.isRuralAddress())
                    bRural = true;
                if (!bPhone && addr.isPhoneNumber())
                    bPhone = true;
            }
        }
        if (bRural && !bPhone && !bStreet && !bBuilding) {
            //Open rural dialog
            openRuralDialog(fStreet, mTerritory);
        } else if (!bRural && bPhone && !bStreet && !bBuilding) {
            //Open Phone territory
            openPhoneTerritoryDialog(fStreet, mTerritory);
        } else if (!bRural && !bPhone && bStreet && !bBuilding) {
            //Open street dialog
            openStreetDialog(fStreet, mTerritory);
        } else if (!bRural && !bPhone && !bStreet && bBuilding) {
            //Open building dialog
            openBuildingDialog(fStreet, mTerritory);
        } else
        {
            //first ask, then open
            final ListView list = new ListView(this);
            ArrayList<CommandListItem> items = new ArrayList<CommandListItem>();
            items.add(new CommandListActionItem(getString(R.string.strStreet), R.drawable.houselarger, 2));
            items.add(new CommandListActionItem(getString(R.string.strBuilding), R.drawable.bighouse, 3));
            items.add(new CommandListActionItem(getString(R.string.lblArea), R.drawable.map, 4));
            items.add(new CommandListActionItem(getString(R.string.lblPhoneTerritory), R.drawable.phoneterritory, 8));
            AlertDialog.Builder builder = new AlertDialog.Builder(TerritoryList.this);
            builder.setTitle(getString(R.string.lblWhatCreate));


            if (mbIsLightTheme)
                builder.setInverseBackgroundForced(true);
            else
                list.setCacheColorHint(0);
            list.setAdapter(new CommandListAdaper(this, items));

            final AlertDialog dialog = builder.create();

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    switch ((int) id) {
                        case 2:
                            openStreetDialog(fStreet, mTerritory);
                            break;
                        case 4:
                            openRuralDialog(fStreet, mTerritory);
                            break;
                        case 3:
                            openBuildingDialog(fStreet, mTerritory);
                            break;
                        case 8:
                            openPhoneTerritoryDialog(fStreet, mTerritory);
                            break;
                    }
                    try {
                        dialog.dismiss();
                    }
                    catch (Exception e){}
                }
            });

            dialog.setView(list);
            dialog.show();
            setHeaderMargin(list);
        }
    }

    /**
     * Overload without arguments for callers outside this class: no preferred street, current
     * territory.
     */
    @Override
    public void openPhoneTerritoryDialog()
    {
        openPhoneTerritoryDialog(null, mTerritory);
    }

    /**
     * Passes the territory id, all street names and a preferred street (the given one, or else the
     * street filter's street) and starts with request 8.
     */
    private void openPhoneTerritoryDialog(String street, Territory t)
    {
        Intent intent = new Intent(this, PhoneTerritoryDlg.class);
        List<Street> streets = t.getStreets();
        ArrayList<String> streetNames = null;
        if (streets != null)
        {
            streetNames = new ArrayList<String>();
            for (Street str : streets)
                streetNames.add(str.getName());
        }
        if (street != null)
            intent.putExtra("PrefStreet", street);
        else
            intent.putExtra("PrefStreet", filterStreet != null ? filterStreet.getStreet() : null);
        intent.putExtra("TerritoryID", t.getId());
        intent.putExtra("Streets", streetNames);
        startActivityForResult(intent, 8);
    }

    @Override
    public void openRuralDialog()
    {
        openRuralDialog(null, mTerritory);
    }

    private void openRuralDialog(String street, Territory t)
    {
        Intent intent = new Intent(this, CreateAreaDialog.class);
        List<Street> streets = t.getStreets();
        ArrayList<String> streetNames = null;
        if (streets != null)
        {
            streetNames = new ArrayList<String>();
            for (Street str : streets)
                streetNames.add(str.getName());
        }
        if (street != null)
            intent.putExtra("PrefStreet", street);
        else
            intent.putExtra("PrefStreet", filterStreet != null ? filterStreet.getStreet() : null);
        intent.putExtra("TerritoryID", t.getId());
        intent.putExtra("Streets", streetNames);
        intent.putExtra("HideAdd", false);
        // Request 4; HideAdd is false here, while a tap on the map starts the same dialog with
        // true.
        startActivityForResult(intent, 4);
    }

    @Override
    public void openBuildingDialog()
    {
        openBuildingDialog(null, null, null, mTerritory);

    }

    public void openBuildingDialog(String strStreet, Territory t)
    {
        openBuildingDialog(strStreet, null, null, t);
    }


    /**
     * Request 3. PrefAddress and VisitID are set only when converting an existing address from the
     * visit menu.
     */
    private void openBuildingDialog(String street, String address, Visit visit, Territory t)
    {
        Intent intent = new Intent(this, BuildingDialog.class);
        List<Street> streets = t.getStreets();
        ArrayList<String> streetNames = null;
        if (streets != null)
        {
            streetNames = new ArrayList<String>();
            for (Street str : streets)
                streetNames.add(str.getName());
        }
        if (street != null)
            intent.putExtra("PrefStreet", street);
        else
            intent.putExtra("PrefStreet", filterStreet != null ? filterStreet.getStreet() : null);
        if (address != null)
            intent.putExtra("PrefAddress", address);
        if (visit != null)
            intent.putExtra("VisitID", visit.getId());
        intent.putExtra("TerritoryID", t.getId());
        intent.putExtra("Streets", streetNames);
        startActivityForResult(intent, 3);
    }

    @Override
    public void openStreetDialog()
    {
        openStreetDialog(null, mTerritory);


    }

    /**
     * Request 2; the street template dialog gets the same preferred street and name list as the
     * other dialogs.
     */
    private void openStreetDialog(String street, Territory t)
    {
        Intent intent = new Intent(this, TerritoryTemplate.class);
        List<Street> streets = t.getStreets();
        ArrayList<String> streetNames = null;
        if (streets != null)
        {
            streetNames = new ArrayList<String>();
            for (Street str : streets)
                streetNames.add(str.getName());
        }
        if (street != null)
            intent.putExtra("PrefStreet", street);
        else
            intent.putExtra("PrefStreet", filterStreet != null ? filterStreet.getStreet() : null);
        intent.putExtra("TerritoryID", t.getId());
        intent.putExtra("Streets", streetNames);
        startActivityForResult(intent, 2);
    }


    /**
     * Copies the visit's previous type, interested flag, comment and date into a bundle now, so
     * undo restores exactly that state. Undo finds the visit by id and calls undoSetType, unless
     * bDel is set; in both cases the views are refreshed.
     */
    private void showUndo(Visit visit, String text, final boolean bNonReturnedType, boolean bDel)
    {
        if (mFadeIn == null)
            mFadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
        if (mFadeOut == null) {
            mFadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        }

        final Bundle b = new Bundle();
        b.putLong("ID", visit.getId());
        b.putInt("previousVisitType", visit.previousVisitType);
        b.putBoolean("previousInterested", visit.previousInterested);
        if (visit.previousComment != null)
            b.putString("previousComment", visit.previousComment);
        if (visit.previousDate != null)
            b.putLong("previousDate", visit.previousDate.getTime());
        final boolean fbDel = bDel;

        Snackbar snackbar = Snackbar
                .make(parentLayout, text, Snackbar.LENGTH_LONG)
                .setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean bProcessed = false;
                        long visitId = b.getLong("ID");
                        int previousVisitType = b.getInt("previousVisitType");
                        boolean previousInterested = b.getBoolean("previousInterested");

                        String previousComment = null;
                        if (b.containsKey("previousComment"))
                            previousComment = b.getString("previousComment");

                        Date previousDate = null;
                        if (b.containsKey("previousDate"))
                            previousDate = new Date(b.getLong("previousDate"));

                        // Searches by id, because the undo may run after the views were rebuilt.
                        for (Street street : mTerritory.getStreets()) {
                            if (bProcessed)
                                break;
                            for (Address address : street.getAddresses()) {
                                if (bProcessed)
                                    break;
                                for (Visit vis : address.getVisits()) {
                                    if (vis.getId() == visitId) {
                                        if (!fbDel)
                                        {
                                            vis.undoSetType(bNonReturnedType, previousVisitType, previousInterested, previousComment, previousDate);
                                        }
                                        bProcessed = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (bProcessed)
                        {
                            mListFragment.update(false);
                            if (mMapFragment != null)
                                mMapFragment.update();
                        }
                    }
                });

        snackbar.show();

        // Lifts the snackbar above the tab bar by using its height as bottom margin; this cast
        // assumes the snackbar view has FrameLayout layout params.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) snackbar.getView().getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, mSortFilter.getHeight());
        snackbar.getView().setLayoutParams(layoutParams);
    }

    /**
     * Called when the map is ready: it takes the inner fragment, loads the territory, sets the
     * default location only the first time, then centers on a visit requested by "show on map" or
     * else restores the camera saved by showList.
     */
    @Override
    public void onMapInitDone() {
        if (mMapOuterFragment != null) {
            mMapFragment = mMapOuterFragment.getFragment();
            mMapFragment.setTerritory(mTerritory);
            mMapFragment.update();
            if (!mbMapPositionSet) {
                mbMapPositionSet = true;
                mMapFragment.setDefaultLocation();
            }
            if (showOnMapVisit != null) {
                mMapFragment.showOnMap(showOnMapVisit);
                showOnMapVisit = null;
            }
            else if (mCamPos != null) {
                //restore the camera position saved when switching to the list
                CameraUpdate update = CameraUpdateFactory.newCameraPosition(mCamPos);
                mMapFragment.getInternalMap().moveCamera(update);
            }
        }
    }

    @Override
    public void onVisitClicked(Visit visit, Street  street) {
        // Stores the id for the request-1 result before opening anything.
        miVisitID = visit.getId();
        createOnClickDialog(visit, street);
    }

    /**
     * Outside edit mode this opens the visit menu; in edit mode the visit is removed at once
     * without confirmation: only the visit if its address has more than one, otherwise the whole
     * address.
     */
    @Override
    public void onVisitLongClicked(Visit visit, Street street) {
        miVisitID = visit.getId();
        if (!isEditMode())
            createLongClickDialog(visit, street);
        else
        {
            if (visit.getParent().isBuilding() && visit.getParent().getVisits().size() > 1 || visit.getParent().getVisits().size() > 1)
                visit.getParent().removeVisit(this, visit);
            else
                street.removeAddress(this, visit.getParent());
            street.removeEmptyAddresses();
            mListFragment.update(true);
            if (isMapView())
            {
                if (mMapFragment != null)
                    mMapFragment.update();
            }
        }
    }

    /**
     * A building row: outside edit mode the building menu, in edit mode the add-names dialog.
     */
    @Override
    public void onVisitLongClicked(Visit visit) {

        miVisitID = visit.getId();
        if (!isEditMode())
            createLongClickDialog(visit);
        else
            addNewApartment(visit);

    }

    /**
     * Outside edit mode, opens the street menu; in edit mode, adds an address of a kind that
     * matches the street.
     */
    @Override
    public void onStreetClicked(Street street) {
        if (!isEditMode())
            createLongClickDialog(street);
        else
            addAddress(street);
    }

    @Override
    public void onAddNewStreet() {
        addAddress(null);
    }

    /**
     * The callbacks below let both fragments apply the activity's visit, street and address
     * filters.
     */
    @Override
    public boolean onShouldAddVisit(Visit visit) {
        return shouldAddVisit(realm, visit, meFilterOptions, mFilterDate);
    }

    @Override
    public boolean onShouldAddStreet(Street street) {
        // A whole-street filter returns only that street; with no street filter every street is
        // shown.
        if (filterStreet != null)
            return filterStreet.shouldDisplayStreet(street);
        else
            return true;
    }

    @Override
    public boolean onShouldAddAddress(Address address) {
        // A building filter keeps only that address; a street-only filter keeps all of its
        // addresses.
        if (filterStreet != null)
            return filterStreet.shouldDisplayAddress(address);
        return true;
    }

    @Override
    public int getBottomHeightOffset() {
        return mSortFilter.getHeight();
    }

    @Override
    public View getParentLayout() {
        return parentLayout;
    }

    /**
     * Opens the area dialog at the tapped position with request 4 and HideAdd set; the preferred
     * street comes from the street filter when one is set.
     */
    @Override
    public boolean onShouldCreateVisit(LatLng point) {
        Intent intent = new Intent(this, CreateAreaDialog.class);

        intent.putExtra("TerritoryID", mTerritory.getId());
        List<Street> streets = mTerritory.getStreets();
        ArrayList<String> streetNames = null;
        if (streets != null)
        {
            streetNames = new ArrayList<String>();
            for (Street str : streets)
                streetNames.add(str.getName());

        }

        intent.putExtra("Position", point);

        intent.putExtra("HideAdd", true);
        if (filterStreet != null && filterStreet.getStreet() != null)
            intent.putExtra("PrefStreet", filterStreet.getStreet());

        intent.putExtra("Streets", streetNames);
        startActivityForResult(intent, 4);
        return false;
    }

    /**
     * Opens the tag selection for the tapped point with type 3 and request 7, which saves and
     * refreshes on return.
     */
    @Override
    public boolean onShouldTagVisit(LatLng point) {
        Intent intent = new Intent(this, SelectItemToTagDlg.class);

        intent.putExtra("Position", point);
        intent.putExtra("Territory", mTerritory.getId());
        intent.putExtra("Type", 3);
        startActivityForResult(intent, 7);
        return false;
    }

	/**
	 * Builds a filtered copy for NFC export: street filter, then the even/odd address display,
	 * then the visit filter; the border is copied too. E.g. with even display, "14a" (14) stays,
	 * "15" is dropped, and "Farm" is dropped because its empty leading-digit match cannot be
	 * parsed.
	 */
	private Territory createTerritory() {
		Territory result = mTerritory.cloneEmpty();
		boolean onlyEven = true;

		for (Street street : mTerritory.getStreets()) {
			if (onShouldAddStreet(street) == false)
				continue;

			Street filteredStreet = street.cloneEmpty();
			// 0 = all addresses, 2 = even numbers only, otherwise odd numbers only
			boolean noAddressFilter = street.getShowAddress() == 0;

			// Even-only when the show-address value is 2; any other non-zero value means odd-only.
			if (noAddressFilter == false)
				onlyEven = street.getShowAddress() == 2;

			// Matches the leading digits of the address name and also matches an empty string, so
			// find() succeeds even on names without digits.
			Pattern pattern = Pattern.compile("^\\d*");

			for (Address address : street.getAddresses()) {
				Address filteredAddress = address.cloneEmpty();

				// Check for address filter, even number, odd number
				try {
					if (noAddressFilter == false) {
						Matcher matcher = pattern.matcher(address.getName());

						if (matcher.find()) {
							int number;

							number = Integer.parseInt(matcher.group());

							if (onlyEven == true && number % 2 != 0)
								continue;

							if (onlyEven == false && number % 2 != 1)
								continue;
						} else {
                            continue;
                        }
					}
				} catch (NumberFormatException e) {
					// Numbers too large for an int, or an empty match, also drop the address from
					// the export.
					continue;
				}

				for (Visit visit : address.getVisits()) {
					if (onShouldAddVisit(visit) == true) {
						filteredAddress.addVisit(visit);
					}
				}

				if (filteredAddress.getVisits().size() > 0) {
					filteredStreet.addAddress(filteredAddress);
				}
			}

			if (filteredStreet.getAddresses().size() > 0)
				result.addStreet(realm, filteredStreet, 1);
		}

		result.setTerritoryBorder(mTerritory.getTerritoryBorder());
		return result;
	}

	/**
	 * Registers an NFC push callback that builds the filtered territory at push time and sends it
	 * as a single MIME record. Returns false when the device has no NFC adapter.
	 */
	@SuppressLint("NewApi")
	private boolean setupNFC() {
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

		if (mNfcAdapter == null) {
			return false;
		}

		// android beam mode
		((NfcAdapter) mNfcAdapter).setNdefPushMessageCallback(
				new NfcAdapter.CreateNdefMessageCallback() {
					@Override
					public NdefMessage createNdefMessage(NfcEvent event) {
						byte[] data = ShareUtils.getTerritoryAsBytes(realm, createTerritory());
						// If conversion fails, an alert is shown and no message is sent.
						if (data == null) {
							Crouton.makeText(TerritoryList.this, TerritoryList.this.getString(R.string.strExportFail), Style.ALERT).show();
							return null;
						}
						NdefRecord record = NdefRecord.createMime("application/vnd.maexportbin", data);
						return new NdefMessage(new NdefRecord[] {
								record
						});
					}
				},
				this);

		return true;
	}

	/**
	 * Takes the snapshot only once, so a restored snapshot survives recreation. The null check
	 * covers calls from onCreate, which come before the list fragment is looked up.
	 */
	private void startEditActionMode() {
		if (editActionMode == null) {
			if (mTemporaryTerritory == null)
				mTemporaryTerritory = Territory.cloneTerritory(realm, mTerritory);

			editActionMode = startSupportActionMode(new EditActionMode());
			if (mListFragment != null) {
				mListFragment.update(true);
				mListFragment.setEditMode(true);
			}
		}
	}

	@Override public boolean isEditMode() {
		return editActionMode != null;
	}

	/**
	 * Street and optional building filter, parcelled for the saved state. A null address means the
	 * whole street, and a null street lets every street through.
	 */
	public static class FilterStreet implements Parcelable {
		private String street;
		private String address;

		public FilterStreet(Parcel in) {
			readFromParcel(in);
		}

		public FilterStreet() {
		}

		public FilterStreet(String street, String address) {
			this.street = street;
			this.address = address;
		}

		/**
		 * Label for a picker entry: "street address" for a building, otherwise just the street.
		 */
		public static String toString(Pair<String, String> pair) {
			if (pair.second != null)
				return pair.first + " " + pair.second;

			return pair.first;
		}

		public static boolean isBuildingAddress(Pair<String, String> pair) {
			return (pair.second != null);
		}

		/**
		 * The write order, street then address, must match readFromParcel.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			ParcelHelper.writeStringToParcel(dest, street);
			ParcelHelper.writeStringToParcel(dest, address);
		}

		public void readFromParcel(Parcel in) {
			street = ParcelHelper.readStringFromParcel(in);
			address = ParcelHelper.readStringFromParcel(in);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
			@Override
			public FilterStreet createFromParcel(Parcel in) {
				return new FilterStreet(in);
			}

			@Override
			public FilterStreet[] newArray(int size) {
				return new FilterStreet[size];
			}
		};

		@Override
		public String toString() {
			if (address != null)
				return street + " " + address;

			return street;
		}

		public String getStreet() {
			return street;
		}

		/**
		 * Exact, case-sensitive name match.
		 */
		public boolean shouldDisplayStreet(Street street) {
			return (this.street == null || this.street.equals(street.getName()));
		}

		public boolean shouldDisplayAddress(Address address) {
			return (this.address == null || this.address.equals(address.getName()));
		}

		/**
		 * One entry per street plus one per building address with a non-empty name and at least
		 * four visits, sorted in natural order so "Oak 9" comes before "Oak 10".
		 */
		public List<Pair<String, String>> getStreetList(Territory territory) {
			List<Pair<String, String>> streetList = new ArrayList<Pair<String, String>>();

			for (Street street : territory.getStreets()) {
				streetList.add(new Pair<String, String>(street.getName(), null));

				for (Address address : street.getAddresses()) {
					if (address.isBuilding() == true && address.getName().length() > 0 && address.getVisits().size() >= 4)
						streetList.add(new Pair<String, String>(street.getName(), address.getName()));
				}
			}

			// Secondary strength ignores case but not accents for the text parts.
			final Collator coll = Collator.getInstance();
			coll.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
			coll.setStrength(Collator.SECONDARY);

			// Sort by natural order
			Collections.sort(streetList, new Comparator<Pair<String, String>>() {
				// Returns the run of digits, or of non-digits, that starts at marker, e.g. "Oak
				// 12b" splits into "Oak ", "12" and "b".
				private String getChunk(String s, int slength, int marker) {
					StringBuilder chunk = new StringBuilder();
					char c = s.charAt(marker);
					chunk.append(c);
					marker++;
					if (isDigit(c)) {
						while (marker < slength) {
							c = s.charAt(marker);
							if (!isDigit(c))
								break;
							chunk.append(c);
							marker++;
						}
					} else {
						while (marker < slength) {
							c = s.charAt(marker);
							if (isDigit(c))
								break;
							chunk.append(c);
							marker++;
						}
					}
					return chunk.toString();
				}

				// Compares "street address" strings chunk by chunk. Digit chunks compare by length
				// first and then digit by digit, text chunks through the collator. When all
				// compared chunks are equal, the shorter string comes first, e.g. "Oak 9" before
				// "Oak 10", since "9" is shorter than "10".
				@Override
				public int compare(Pair<String, String> firstPair, Pair<String, String> secondPair) {
					StringBuilder first = new StringBuilder();
					StringBuilder second = new StringBuilder();

					int thisMarker = 0;
					int thatMarker = 0;

					first.append(firstPair.first);
					if (firstPair.second != null) {
						first.append(" ");
						first.append(firstPair.second);
					}

					second.append(secondPair.first);
					if (secondPair.second != null) {
						second.append(" ");
						second.append(secondPair.second);
					}

					String o1 = first.toString();
					String o2 = second.toString();

					int thisLength = o1.length();
					int thatLength = o2.length();

					while (thisMarker < thisLength && thatMarker < thatLength) {
						String thisChunk = getChunk(o1, thisLength, thisMarker);
						thisMarker += thisChunk.length();

						String thatChunk = getChunk(o2, thatLength, thatMarker);
						thatMarker += thatChunk.length();

						// If both chunks contain numeric characters, sort them numerically
						int result = 0;
						if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0))) {
							// Simple chunk comparison by length.
							int thisChunkLength = thisChunk.length();
							// Leading zeros count as length, so "012" sorts after "12".
							result = thisChunkLength - thatChunk.length();
							// If equal, the first different number counts
							if (result == 0) {
								for (int i = 0; i < thisChunkLength; i++) {
									result = thisChunk.charAt(i) - thatChunk.charAt(i);
									if (result != 0) {
										return result;
									}
								}
							}
						} else {
							result = coll.compare(thisChunk, thatChunk);
						}
						if (result != 0)
							return result;
					}

					return thisLength - thatLength;
				}

				private boolean isDigit(char a) {
					return a >= '0' && a <= '9';
				}
			});

			return streetList;
		}
	}

	/**
	 * Edit mode with a Done item (id 0) and a map/list toggle (id 11). saveChanges records whether
	 * Done ended the mode, and onDestroyActionMode asks about saving only when it did not.
	 */
	private final class EditActionMode implements ActionMode.Callback {
		boolean saveChanges = false;
		private MenuItem mapListMenuItem;

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuItem item = menu.add(0, 0, 1, TerritoryList.this.getString(R.string.strDone));
			MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);

			if (isMapView()) {
				mapListMenuItem = menu.add(0, 11, 0, R.string.strShowOnMap).setIcon(R.drawable.listbutton);
			} else {
				mapListMenuItem = menu.add(0, 11, 0, R.string.strShowOnMap).setIcon(R.drawable.mapbutton);
			}

			MenuItemCompat.setShowAsAction(mapListMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			mode.setTitle(String.format(TerritoryList.this.getString(R.string.strEditTerritory)));
			// Returning false tells the action mode that the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (item.getItemId() == 0) {
				// Setting the flag before finish() makes onDestroyActionMode skip the save prompt.
				saveChanges = true;

				if (editActionMode != null)
					editActionMode.finish();

			} else if (item.getItemId() == 11) {
				if (isMapView()) {
					mapListMenuItem.setIcon(R.drawable.mapbutton);
					showList();
				} else {
					mapListMenuItem.setIcon(R.drawable.listbutton);
					showMap();
				}
			}

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Ending edit mode any way other than Done, e.g. with back, asks whether to save; No
			// writes the snapshot back over the territory in a transaction before saving.
			if (saveChanges == false && mTemporaryTerritory != null) {
				new AlertDialog.Builder(TerritoryList.this)
						.setMessage(TerritoryList.this.getString(R.string.strSaveChanges) + "?")
						.setNegativeButton(R.string.strNo, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								realm.executeTransaction(new Realm.Transaction() {
									@Override
									public void execute(Realm realm) {
										realm.copyToRealmOrUpdate(mTemporaryTerritory);
									}
								});
								// The territory is reloaded after the snapshot was copied back, so
								// the screen shows the restored data.
								mTerritory = MinistryManager.getInstance(realm).getTerritory(mTerritory.getId());
								saveTerritory();
							}
						})
						.setPositiveButton(R.string.strYes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								saveTerritory();
							}
						})
						.create().show();
			} else {
				saveTerritory();
			}
		}

		/**
		 * Stores the territory, clears the snapshot and the mode so isEditMode turns false, hands
		 * the possibly reloaded territory to both fragments, takes them out of edit mode and
		 * redraws the title and the menu.
		 */
		private void saveTerritory() {
			MinistryManager.getInstance(realm).updateTerritory(realm, mTerritory);
			mTemporaryTerritory = null;
			editActionMode = null;

			mListFragment.setTerritory(mTerritory);
			if (mMapFragment != null)
				mMapFragment.setTerritory(mTerritory);

			if (mListFragment != null) {
				mListFragment.setEditMode(false);
				mListFragment.update(true);
			}
			if (mMapFragment != null) {
				mMapFragment.setEditMode(false);
				mMapFragment.update();
			}

			updateStatistics();
			supportInvalidateOptionsMenu();
		}
	}

    }
