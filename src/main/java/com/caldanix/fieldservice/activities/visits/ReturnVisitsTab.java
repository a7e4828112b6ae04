/*
 * Shows the user's return-visit persons in either a list fragment or a map fragment, with a filter
 * button and a sort/colour button above them. The three selection maps hold the chosen filter
 * keys. onTagUpdated passes them to the PersonFilteredArray singleton. Its doFilter and doGroup
 * then rebuild the person list and the parallel list of group headers, which the fragments read
 * before being told to refresh. Filter choices go to the "Tags" SharedPreferences file and to the
 * saved instance state. Sort, group and colour choices go to the same preferences file. A
 * long-press menu dispatches per-person actions by item id. Setting a position goes through a
 * generated location-permission dispatcher.
 */
package com.caldanix.fieldservice.activities.visits;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantActivity;
import com.caldanix.fieldservice.adapters.CommandListAdaper;
import com.caldanix.fieldservice.dialogs.DontShowAgainDialog;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.PublicConstants;
import com.caldanix.fieldservice.helpfunctions.PublicConstants.EColorBy;
import com.caldanix.fieldservice.helpfunctions.PublicConstants.EGroupBy;
import com.caldanix.fieldservice.helpfunctions.PublicConstants.ESort;
import com.caldanix.fieldservice.helpfunctions.ShareUtils;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.internal.ministry.VisitInfo;
import com.caldanix.fieldservice.ui.CommandListActionItem;
import com.caldanix.fieldservice.ui.CommandListItem;
import com.caldanix.fieldservice.ui.OverlayHelper;
import com.caldanix.fieldservice.ui.ThemeManager;
import com.caldanix.fieldservice.ui.TwoLinesButton;
import com.caldanix.fieldservice.ui.nowcards.NowCardListCreator;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.comparators.AlphanumStringComparator;
import com.caldanix.fieldservice.utils.map.NavigationUtils;
import com.caldanix.fieldservice.utils.map.PositionUpdater;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class ReturnVisitsTab extends MinistryAssistantActivity
        implements ReturnVisitsListFragment.OnListFragmentListener,
                    ReturnVisitsMapFragment.OnAddPersonListener,
                    ReturnVisitsMapFragment.OnMapFragmentListener,
                    TagFilterDialog.OnTagsSetListener,
                    TagSortDialog.OnTagsSortListener,
                    TagColorDialog.OnTagsColorListener {
    /**
     * The list fragment is created or found by the tag "PersonListFragment" in onCreate and is put
     * back into the container by showList.
     */
    private ReturnVisitsListFragment                                   mListFragment;
    private ReturnVisitsMapFragment                                    mMapFragment;
    /**
     * The outer map fragment is attached only by showMap. The inner ReturnVisitsMapFragment is
     * taken from it through getFragment(), so mMapFragment stays null until that inner fragment
     * exists, and every use outside onMapInitDone checks for null.
     */
    private MapOuterReturnVisitFragment                                mMapOuterFragment;

    /**
     * The filter choices offered to the tag dialog are rebuilt by updateTagList. Built-in tags
     * come first in a fixed order, then the person-defined tags, sorted. The neighborhood and city
     * lists stay empty when there are fewer than two distinct values.
     */
    private final List<TagFilterDialog.TagItem>                        mListAllTags = new ArrayList<TagFilterDialog.TagItem>();
    private final List<TagFilterDialog.TagItem>                        mListNeighborhoodTags = new ArrayList<TagFilterDialog.TagItem>();
    private final List<TagFilterDialog.TagItem>                        mListCitiesTags = new ArrayList<TagFilterDialog.TagItem>();
    /**
     * Each selection map goes from a key to a selected flag. onTagChanged also stores false
     * entries rather than removing keys, so every reader checks the Boolean value and not just
     * whether the key is present.
     */
    private final HashMap<String, Boolean>                             mListSelectedTags = new HashMap<String, Boolean>();
    private final HashMap<String, Boolean>                             mListSelectedNeighborhoodTags = new HashMap<String, Boolean>();
    private final HashMap<String, Boolean>                             mListSelectedCitiesTags = new HashMap<String, Boolean>();

    private MenuItem                                                   mSearchMenuItem;
    private SearchView                                                 mSearchView;

    /**
     * Makes sure setDefaultLocation runs only on the first map initialisation of this activity
     * instance. Later re-initialisations restore mCamPos instead.
     */
    private boolean                                                    mbMapPositionSet = false;
    private TwoLinesButton                                             buttonTags;
    private TwoLinesButton                                             buttonSort;

    /**
     * Set by the long-press "show on map" action before showMap. It is consumed, and reset to
     * null, by onMapInitDone once the map is ready.
     */
    private Person                                                     showOnMapPerson = null;

    /**
     * The camera position captured by showList. onMapInitDone moves the camera back to it when the
     * map is next shown, unless a person was requested.
     */
    private CameraPosition                                             mCamPos = null;
    /**
     * The only state behind isMapView. It drives the toggle icon, the role of the sort button and
     * which refreshes run, and it is saved under "IsMapView".
     */
    private boolean                                                    mbMapVisible = false;

    public ReturnVisitsTab() {
        super(R.layout.returnvisitstab);
    }

    /**
     * Collects, depth-first, every descendant of viewGroup whose class is clazz or a subclass of
     * it. viewGroup itself is not tested. onCreateOptionsMenu uses it to reach the TextViews
     * inside the SearchView.
     */
    public static <V extends View> Collection<V> findChildrenByClass(ViewGroup viewGroup, Class<V> clazz) {
        return gatherChildrenByClass(viewGroup, clazz, new ArrayList<V>());
    }

    private static <V extends View> Collection<V> gatherChildrenByClass(ViewGroup viewGroup, Class<V> clazz, Collection<V> childrenFound) {

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            final View child = viewGroup.getChildAt(i);
            if (clazz.isAssignableFrom(child.getClass())) {
                // The unchecked cast holds because isAssignableFrom has just confirmed the child's
                // class.
                childrenFound.add((V)child);
            }
            // Recursion continues into nested groups, so views at any depth are found, in layout
            // order.
            if (child instanceof ViewGroup) {
                gatherChildrenByClass((ViewGroup) child, clazz, childrenFound);
            }
        }

        return childrenFound;
    }

    /**
     * Rebuilds the three choice lists for the tag dialog from the current persons. Callers run it
     * after edits that may add or drop custom tags, suburbs or cities. The third TagItem argument
     * is 0 to 3 across the built-in groups and is 1 for custom tags. Its meaning is set by
     * TagFilterDialog.
     */
    private void updateTagList()
    {
        mListAllTags.clear();
        // Each built-in tag uses the enum constant's name as its key, which is the same string
        // that setTags later converts back with EReturnVisitTags.convert.
        mListAllTags.add(new TagFilterDialog.TagItem(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypeReturnVisit), getString(R.string.strReturnVisit), 0, R.drawable.returnvisit));
        mListAllTags.add(new TagFilterDialog.TagItem(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypeBibleStudy), getString(R.string.strStudy), 0, R.drawable.study));
        mListAllTags.add(new TagFilterDialog.TagItem(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypeBookmark), getString(R.string.strFavorites), 0, R.drawable.favoritelargedisabled));
        mListAllTags.add(new TagFilterDialog.TagItem(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypeMagazineRoute), getString(R.string.strMagRouteSingle), 0, R.drawable.magroute));
        mListAllTags.add(new TagFilterDialog.TagItem(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypePriority), getString(R.string.strPriority), 3, R.drawable.priorityempty));
        mListAllTags.add(new TagFilterDialog.TagItem(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypeVisitTime), getString(R.string.strVisitTime), 3, R.drawable.widget_time));

        mListAllTags.add(new TagFilterDialog.TagItem(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypePinned), getString(R.string.strPinnedVisit), 3, R.drawable.ic_action_pin));
        mListAllTags.add(new TagFilterDialog.TagItem(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypeNoAtHome), getString(R.string.prefNotAtHome), 3, R.drawable.house));
        mListAllTags.add(new TagFilterDialog.TagItem(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypePhone), getString(R.string.has_number), 3, R.drawable.phonesmall));
        mListAllTags.add(new TagFilterDialog.TagItem(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypeCellPhone), getString(R.string.strCellPhone), 3, R.drawable.callmobile));

        mListAllTags.add(new TagFilterDialog.TagItem(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypeMan), getString(R.string.prefMan), 2, R.drawable.man));
        mListAllTags.add(new TagFilterDialog.TagItem(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypeWoman), getString(R.string.prefWoman), 2, R.drawable.female));
        mListAllTags.add(new TagFilterDialog.TagItem(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypeCouple), getString(R.string.strCouple), 2, R.drawable.couple));

        // Because this TreeSet compares by display name through a Collator, names the collator
        // judges equal are kept once. A custom tag used by five persons therefore becomes a single
        // item.
        TreeSet<TagFilterDialog.TagItem> sortedTags = new TreeSet<TagFilterDialog.TagItem>(new Comparator<TagFilterDialog.TagItem>() {
            @Override
            public int compare(TagFilterDialog.TagItem lhs, TagFilterDialog.TagItem rhs) {
                return Collator.getInstance().compare(lhs.name, rhs.name);
            }
        });
        String strOther = getString(R.string.strOther);

        TreeSet<TagFilterDialog.TagItem> sortedNeighborhood = new TreeSet<TagFilterDialog.TagItem>(new Comparator<TagFilterDialog.TagItem>() {
            @Override
            public int compare(TagFilterDialog.TagItem lhs, TagFilterDialog.TagItem rhs) {
                return Collator.getInstance().compare(lhs.name, rhs.name);
            }
        });

        TreeSet<TagFilterDialog.TagItem> sortedCities = new TreeSet<TagFilterDialog.TagItem>(new Comparator<TagFilterDialog.TagItem>() {
            @Override
            public int compare(TagFilterDialog.TagItem lhs, TagFilterDialog.TagItem rhs) {
                return Collator.getInstance().compare(lhs.name, rhs.name);
            }
        });

        // Each person contributes its suburb, city and custom tags. Duplicates collapse in the
        // TreeSets above.
        MinistryManager ministryManager = MinistryManager.getInstance(realm);
        for (Person person : ministryManager.getPersons(realm))
        {
            // An empty suburb is shown as the "Other" text but keeps "" as its key, so selecting
            // it matches persons whose suburb equals "" in doFilter. All empty suburbs merge into
            // one item because the set compares display names.
            String str = person.getSuburb();
            if (str.length() == 0)
                str = strOther;
            sortedNeighborhood.add(new TagFilterDialog.TagItem(person.getSuburb(), str, 0, R.drawable.mappingrey));

            str = person.getCity();
            if (str.length() == 0)
                str = strOther;
            sortedCities.add(new TagFilterDialog.TagItem(person.getCity(), str, 0, R.drawable.mappingrey));

            Set<String> tags = person.getCustomTagsSet();
            for (String tag : tags)
            {
                sortedTags.add(new TagFilterDialog.TagItem(tag, tag, 1, R.drawable.tag_or_name));
            }
        }

        // Custom tags are appended after the fixed built-in block, so built-in tags always come
        // first in the dialog.
        mListAllTags.addAll(sortedTags);
        mListNeighborhoodTags.clear();
        // With zero or one distinct neighborhood there is nothing to choose between, so no section
        // is offered. Any stored neighborhood selection is dropped so that it cannot keep
        // filtering persons invisibly. Example: if every person is in one suburb, the neighborhood
        // list stays empty and the selection map is cleared.
        if (sortedNeighborhood.size() > 1)
        {
            mListNeighborhoodTags.addAll(sortedNeighborhood);
            Collections.sort(mListNeighborhoodTags, new Comparator<TagFilterDialog.TagItem>() {
                @Override
                public int compare(TagFilterDialog.TagItem lhs, TagFilterDialog.TagItem rhs) {
                    return Collator.getInstance().compare(lhs.name, rhs.name);
                }
            });
        } else {
            mListSelectedNeighborhoodTags.clear();
        }

        mListCitiesTags.clear();
        // Same rule for cities: fewer than two distinct city names means no city section and the
        // city selection is cleared.
        if (sortedCities.size() > 1)
        {
            mListCitiesTags.addAll(sortedCities);
            Collections.sort(mListCitiesTags, new Comparator<TagFilterDialog.TagItem>() {
                @Override
                public int compare(TagFilterDialog.TagItem lhs, TagFilterDialog.TagItem rhs) {
                    return Collator.getInstance().compare(lhs.name, rhs.name);
                }
            });
        } else {
            mListSelectedCitiesTags.clear();
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		// Each crash-log call sits in its own try block so that a logging failure cannot stop the
		// activity from starting.
		try{
		    FirebaseCrashlytics.getInstance().log("Start ReturnVisitsTab");
		} catch(Exception e){}
		
		// Everything from here to the end of setup is inside one try block. Any exception is
		// recorded and onCreate returns, skipping the closing log line and any setup steps that
		// had not yet run.
		try{
            Log.v("ReturnVisitTag", "Activity State: onCreate()");
            super.onCreate(savedInstanceState);
            // When the base class has set mbRestart during its own onCreate, no setup is done
            // here.
            if (mbRestart)
                return;

            // After recreation, sort/group order and the three selections come from the bundle
            // written by onSaveInstanceState. Only selected keys were saved there, so each is put
            // back as true. On a fresh start the selections and the archived flag are loaded from
            // preferences instead. The bundle path leaves the archived flag as it is in the
            // process-wide singleton.
            if (savedInstanceState != null)
            {
                PersonFilteredArray.getInstance(this).restoreInstanceState(savedInstanceState);

                List<String> lst = savedInstanceState.getStringArrayList("tags");
                for (String item : lst)
                {
                    mListSelectedTags.put(item, true);
                }
                lst = savedInstanceState.getStringArrayList("neighborhoods");
                for (String item : lst)
                {
                    mListSelectedNeighborhoodTags.put(item, true);
                }
                lst = savedInstanceState.getStringArrayList("cities");
                for (String item : lst)
                {
                    mListSelectedCitiesTags.put(item, true);
                }
            } else {
                loadTags();
                loadCities();
                loadNeighborhoods();
                loadShowArchived();
            }
            // Runs after the selections are loaded because it may clear the neighborhood or city
            // selection when that section has fewer than two values.
            updateTagList();

            // Reusing a fragment found by tag after recreation avoids adding a second list
            // fragment. Only the list is attached now. The map outer fragment is just created here
            // and is attached later by showMap.
            mListFragment = (ReturnVisitsListFragment)getSupportFragmentManager().findFragmentByTag("PersonListFragment");
            if (mListFragment == null)
            {
                mListFragment = new ReturnVisitsListFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, mListFragment, "PersonListFragment").commit();
            }

            mMapOuterFragment = (MapOuterReturnVisitFragment)getSupportFragmentManager().findFragmentByTag("PersonMapFragment");
            if (mMapOuterFragment == null)
            {
                mMapOuterFragment = new MapOuterReturnVisitFragment();
            } else {
                mMapFragment = mMapOuterFragment.getFragment();
            }

            buttonTags = (TwoLinesButton)findViewById(R.id.buttonTag);
            buttonSort = (TwoLinesButton)findViewById(R.id.buttonSort);
            final View buttonLayout = findViewById(R.id.buttonLayout);

            // An empty label means no filter is active, so the button shows the two-line "show all
            // / tap to change" text. The same caption rule is repeated wherever the selection
            // changes.
            String str = getTagButtonLabel();
            if (str.length() == 0)
                buttonTags.setCaption(getString(R.string.strShowAllVisits) + "\n" + getString(R.string.strTapToChange));
            else
                buttonTags.setCaption(str);
            buttonTags.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    // create the tag filter dialog
                    final DialogFragment newFragment = new TagFilterDialog();
                    // A failure to show the dialog is logged to the SD log instead of crashing the
                    // click.
                    try {
                        newFragment.show(getSupportFragmentManager(), "settags");
                    } catch (Exception e) {
                        LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
                    }
                }
            });

            setNameOfSortButton();
            buttonSort.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    // The same button has two roles. In map view it picks the marker colouring. In
                    // list view it picks sort, group and direction. Each dialog receives the
                    // current values as string tokens, and "Dec" is the inverse of
                    // isSortIncreasing.
                    if (isMapView())
                    {
                        // create the color dialog
                        TagColorDialog newFragment = new TagColorDialog();
                        Bundle args = new Bundle();
                        args.putString("Color", PublicConstants.EColorBy.token(PersonFilteredArray.getInstance(ReturnVisitsTab.this).getColorBy()));
                        newFragment.setArguments(args);
                        newFragment.show(getSupportFragmentManager(), "color");
                    } else {
                        // create the tag sort dialog
                        TagSortDialog newFragment = new TagSortDialog();
                        Bundle args = new Bundle();
                        args.putString("Sort", PublicConstants.ESort.token(PersonFilteredArray.getInstance(ReturnVisitsTab.this).getSortBy()));
                        args.putString("Group", PublicConstants.EGroupBy.token(PersonFilteredArray.getInstance(ReturnVisitsTab.this).getGroupBy()));
                        args.putBoolean("Dec", !PersonFilteredArray.getInstance(ReturnVisitsTab.this).isSortIncreasing());
                        newFragment.setArguments(args);
                        try {
                            newFragment.show(getSupportFragmentManager(), "settags");
                        } catch (IllegalStateException e) {
                            // don't display dialog in this case
                        }
                    }
                }
            });

            // remove the global listener, just not to do this twice
            buttonLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Runs once after the first layout, when the bar's height is known.
                            // The height is kept in tagButtonHeight for onMapInitDone and is also
                            // passed to any existing map fragment as its vertical offset.
                            tagButtonHeight = buttonLayout.getHeight();

                            if (mMapOuterFragment != null)
                            {
                                mMapFragment = mMapOuterFragment.getFragment();
                                if (mMapFragment != null) {
                                    mMapFragment.setOffsetY(tagButtonHeight);
                                }
                            }
                            buttonLayout.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                        }
                    });

            // Restores which view was active. The fragment itself is restored by the
            // FragmentManager, so this flag only has to match it for the menu icon and the sort
            // button.
            if (savedInstanceState != null)
            {
                if (savedInstanceState.containsKey("IsMapView"))
                {
                    mbMapVisible = savedInstanceState.getBoolean("IsMapView");
                }
            }

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.lblInteresteds));

            // Sort/group and colour are applied from preferences after any bundle restore, so the
            // stored preference values are the ones in effect.
            loadSortGroup();
            loadColorBy();

            // On the first run without persons, a one-time tip points at the add action. Otherwise
            // the tip points at the filter button. The one-second delay gives the toolbar and
            // buttons time to be laid out before their positions are read.
            if (MinistryManager.getInstance(realm).getPersons(realm).size() == 0)
            {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toolbar toolbar = (Toolbar)findViewById(R.id.custom_action_bar);
                        // Walks to the toolbar's third child and then to that group's third child
                        // as the tip target. The child-count checks make the tip simply not appear
                        // when the toolbar is laid out differently.
                        if (toolbar.getChildCount() >= 3)
                        {
                            View child = toolbar.getChildAt(2);
                            if (child instanceof ViewGroup)
                            {
                                ViewGroup childGroup = (ViewGroup)child;
                                if (childGroup.getChildCount() >= 3)
                                {
                                    OverlayHelper.showTapTargetPrompt(ReturnVisitsTab.this, childGroup.getChildAt(2), getString(R.string.tipReturnVisit), getString(R.string.nfoAddReturnVisit), "RVAdd", R.drawable.ic_action_add_person);
                                }
                            }
                        }
                    }
                }, 1000);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The target point is the filter button's vertical middle, 48 dp right of
                        // its left edge. Example: a button at screen (0, 300) that is 80 px high
                        // gives (48 dp in px, 340).
                        int[] location = new int[2];
                        buttonTags.getLocationOnScreen(location);
                        location[1] += (buttonTags.getHeight()/2);
                        location[0] += HelpFunctions.pxFromDp(ReturnVisitsTab.this, 48);

                        OverlayHelper.showTapTargetPrompt(ReturnVisitsTab.this, location[0], location[1], getString(R.string.tipFilterVisits), getString(R.string.strInfoTags), "RVHelp", R.drawable.filter_rvs);
                    }
                }, 1000);
            }
		} catch( Exception e ) {
			// The failure is recorded, and the return skips the closing log line.
			try{FirebaseCrashlytics.getInstance().recordException(e);}catch(Exception e1){}
			return;
		}
		
		try{
            FirebaseCrashlytics.getInstance().log("End ReturnVisitsTab ");
        } catch(Exception e){}
	}

    /**
     * Builds the sort button caption from the singleton's current settings. Map view shows a
     * single line for the colouring mode. List view shows "sort field\ngroup mode", for example
     * name plus by-city gives "<name text>\n<by city text>". An enum value without a case adds
     * nothing.
     */
    private void setNameOfSortButton()
    {
        StringBuilder str = new StringBuilder();

        if (isMapView())
        {
            switch(PersonFilteredArray.getInstance(this).getColorBy())
            {
                case eColorByDate:
                    str.append(getString(R.string.strColorByAge));
                    break;
                case eColorByType:
                    str.append(getString(R.string.strColorByType));
                    break;
            }
        } else {
            switch (PersonFilteredArray.getInstance(this).getSortBy()) {
                case eSortByDate:
                    str.append(getString(R.string.strSortDate));
                    break;
                case eSortByName:
                    str.append(getString(R.string.strName));
                    break;
                case eSortByStreet:
                    str.append(getString(R.string.strAddress));
                    break;
            }

            str.append("\n");

            switch (PersonFilteredArray.getInstance(this).getGroupBy()) {
                case eNoGrouping:
                    str.append(getString(R.string.strNoGrouping));
                    break;
                case eByDate:
                    str.append(getString(R.string.strSortDate));
                    break;
                case eByPriority:
                    str.append(getString(R.string.strByPriority));
                    break;
                case eByCity:
                    str.append(getString(R.string.strByCity));
                    break;
                case eByNeighborhood:
                    str.append(getString(R.string.strByNeighbourhood));
                    break;
                case eByBestVisit:
                    str.append(getString(R.string.strByBestTime));
                    break;
                case eByScheduledTime:
                    str.append(getString(R.string.strByTimeForVisit));
                    break;
            }
        }
        buttonSort.setCaption(str.toString());
    }

    /**
     * Builds the filter button label as a comma-separated list: the archived marker first, then
     * selected tags in mListAllTags order, then selected neighborhoods, then cities. Neighborhoods
     * and cities follow HashMap iteration order, which is not sorted. An empty key is shown as the
     * "Other" text. Example: archived on, Study and the empty suburb selected gives "Archived,
     * Study, Other" in resource texts. The result is "" when nothing is active.
     */
    private String getTagButtonLabel()
    {
        StringBuilder str = new StringBuilder();
        if (PersonFilteredArray.getInstance(this).isShowArchived())
            str.append(getString(R.string.strArchived));

        for (int i = 0; i < mListAllTags.size(); i++)
        {
            // Only keys that have an item in mListAllTags get a display name. A selected key
            // without such an item is left out of the label.
            if (mListSelectedTags.containsKey(mListAllTags.get(i).tag))
            {
                if (mListSelectedTags.get(mListAllTags.get(i).tag) == true)
                {
                    if (str.length() > 0)
                        str.append(", ");
                    str.append(mListAllTags.get(i).name);
                }
            }
        }

        Iterator it = mListSelectedNeighborhoodTags.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Boolean> item = (Map.Entry)it.next();
            if (item.getValue().booleanValue()) {
                if (str.length() > 0)
                    str.append(", ");
                if (item.getKey().length() == 0)
                    str.append(getString(R.string.strOther));
                else
                    str.append(item.getKey());
            }
        }
        it = mListSelectedCitiesTags.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Boolean> item = (Map.Entry)it.next();
            if (item.getValue().booleanValue()) {
                if (str.length() > 0)
                    str.append(", ");
                if (item.getKey().length() == 0)
                    str.append(getString(R.string.strOther));
                else
                    str.append(item.getKey());
            }
        }
        return str.toString();
    }

    /**
     * Pushes the current selections into the singleton and redraws. Only entries with value true
     * are passed. setTags re-filters and regroups before the fragments are refreshed, so they read
     * the new list. The map is redrawn only when it is the visible view.
     */
    private void onTagUpdated()
    {
        List<String> tags = new ArrayList<String>();
        Iterator it = mListSelectedTags.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Boolean> item = (Map.Entry)it.next();
            if (item.getValue().booleanValue()) {
                tags.add(item.getKey());
            }
        }

        List<String> neighborhoods = new ArrayList<String>();
        it = mListSelectedNeighborhoodTags.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Boolean> item = (Map.Entry)it.next();
            if (item.getValue().booleanValue()) {
                neighborhoods.add(item.getKey());
            }
        }

        List<String> cities = new ArrayList<String>();
        it = mListSelectedCitiesTags.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Boolean> item = (Map.Entry)it.next();
            if (item.getValue().booleanValue()) {
                cities.add(item.getKey());
            }
        }

        // Fresh lists are passed on each call. setTags keeps the neighborhood and city lists by
        // reference, so later changes to the maps do not reach the singleton until the next call.
        PersonFilteredArray.getInstance(this).setTags(tags, neighborhoods,  cities );


        if (mListFragment != null)
            mListFragment.notifyData();

        if (isMapView())
        {
            ReturnVisitsMapFragment mapFragment = mMapFragment;
            if (mapFragment != null)
                mapFragment.updateMap();
        }
    }

    /**
     * The singleton's setters have already regrouped, so only the list needs redrawing. The list
     * fragment is expected to exist here.
     */
    private void onSortGroupUpdated()
    {
        mListFragment.notifyData();
    }

    /**
     * Rebuilds the whole menu, including a new SearchView, every time supportInvalidateOptionsMenu
     * is called. That is how the map/list icon is swapped.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        mSearchView = new SearchView(this);
        try {
            // Search setup failures are logged to the SD log and the menu is still built.
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            mSearchView.setQueryRefinementEnabled(true);
            mSearchView.setQueryHint(getString(R.string.search_hint));
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Query suggestions can be refined only while the field is empty. Typing turns
                    // refinement off, and clearing the text turns it back on.
                    mSearchView.setQueryRefinementEnabled(newText.length() == 0);
                    return false;
                }
            });
        } catch (Exception e){
            LogToSD.write("Create search", HelpFunctions.getStackTrace(e));
        }

        // On the light theme the search text is white and the hint is white at alpha 0x80, about
        // half opacity, so that both are readable against the bar.
        if (ThemeManager.isLightTheme(this)) {
            try {
                Collection<TextView> childAtomView = findChildrenByClass(mSearchView, TextView.class);
                for (TextView v : childAtomView) {
                    v.setTextColor(Color.WHITE);
                    v.setHintTextColor(0x80ffffff);
                }
            } catch (Exception e) {
                LogToSD.write("Create search", HelpFunctions.getStackTrace(e));
            }
        }

        // menu item ids: 0 = map/list toggle, 1 = add, 2 = search
        mSearchMenuItem = menu.add(0, 2, 0, R.string.search);
        MenuItemCompat.setActionView(mSearchMenuItem.setIcon(R.drawable.abs__ic_search), mSearchView);
        MenuItemCompat.setShowAsAction(mSearchMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // The toggle (id 0) shows the icon of the view it switches to: the list icon while the map
        // is visible, and the map icon otherwise.
        if (isMapView())
        {
            MenuItem item = menu.add(0, 0, 1, R.string.strShowOnMap);
            MenuItemCompat.setShowAsAction(item.setIcon(R.drawable.listbutton), MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            MenuItem item = menu.add(0, 0, 1, R.string.strShowOnMap);
            MenuItemCompat.setShowAsAction(item.setIcon(R.drawable.mapbutton), MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        MenuItem item = menu.add(0, 1, 2, getString(R.string.lblAdd));
        MenuItemCompat.setShowAsAction(item.setIcon(R.drawable.ic_action_add_person), MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware search key opens the search action view instead of the default search
        // handling.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && mSearchMenuItem != null) {
            //expand the search view
            MenuItemCompat.expandActionView(mSearchMenuItem);
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item 0 flips between map and list, then invalidates the menu so that onCreateOptionsMenu
        // redraws the icon. Item 1 opens a new person. Every item, including search, also goes to
        // the superclass.
        switch (item.getItemId()) {
            case 0:
                if (isMapView())
                {
                    showList();
                } else {
                    showMap();
                }
                supportInvalidateOptionsMenu();
                break;
            case 1:
                addNewReturnVisit();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the person editor with an unsaved Person already flagged as a return visit. Request
     * code 2 makes onActivityResult re-filter and redraw when the editor reports a result.
     */
    private void addNewReturnVisit()
    {
        final Intent intent = new Intent(this, PersonDialog.class);
        Person newPerson = new Person();
        newPerson.setReturnVisit(true);
        intent.putExtra("Person", newPerson);
        intent.putExtra("CreatedFromTerritory", false);
        intent.putExtra("CreateNew", true);

        startActivityForResult(intent, 2);
    }

    /**
     * Starts a new person at the same place. Only position, address, city and suburb are copied,
     * so name, phones, tags and visit history start empty.
     */
    private void duplicateReturnVisit(Person visit)
    {
        final Intent intent = new Intent(this, PersonDialog.class);
        Person newPerson = new Person();
        newPerson.setReturnVisit(true);
        newPerson.setPosition(visit.getPosition());
        newPerson.setAddress(visit.getAddress());
        newPerson.setCity(visit.getCity());
        newPerson.setSuburb(visit.getSuburb());
        intent.putExtra("Person", newPerson);
        intent.putExtra("CreatedFromTerritory", false);
        intent.putExtra("CreateNew", true);

        startActivityForResult(intent, 2);
    }

    /**
     * Builds the long-press action list from the person's current state: phones, favourite,
     * position, pinned and hidden. Because items come and go, their list positions vary. The click
     * handler therefore switches on the item id, and its cases match the third argument given to
     * each CommandListActionItem here.
     */
    protected void createLongClickDialog(final Person person)
    {
        if (person == null)
            return;

        // Positions 2, 3 and 4 of the menuReturnVisitList array supply the labels of the delete
        // entry and the two favourite-toggle entries.
        final String menuItemString[] = getResources().getStringArray(R.array.menuReturnVisitList);
        final ListView modeList = new ListView(this);
        final ArrayList<CommandListItem> lstMenuItems = new ArrayList<CommandListItem>();
        // Call and SMS (ids 10 and 11) are offered when either the home or the cell number is
        // non-empty. The messenger entry (id 12) also needs the com.whatsapp package to be
        // installed.
        if ((person.getHomePhone() != null) && (!person.getHomePhone().isEmpty()) ||
                (person.getCellPhone() != null) && (!person.getCellPhone().isEmpty()))
        {
            lstMenuItems.add(new CommandListActionItem(getString(R.string.strCallVisit2), R.drawable.phonesmall, 10));
            lstMenuItems.add(new CommandListActionItem(getString(R.string.lblSendSMS2), R.drawable.mobilegrey, 11));
            if (HelpFunctions.isPackageInstalled("com.whatsapp", this))
                lstMenuItems.add(new CommandListActionItem("WhatsApp", R.drawable.whatsapp_small, 12));
        }
        lstMenuItems.add(new CommandListActionItem(getString(R.string.lblShare), R.drawable.share, 0));
        if (person.isFavorite() == false)
            lstMenuItems.add(new CommandListActionItem(menuItemString[3], R.drawable.favorite, 1));
        else
            lstMenuItems.add(new CommandListActionItem(menuItemString[4], R.drawable.favorite, 1));
        // Attaching to a territory (id 8) is offered only when at least one territory exists.
        if (MinistryManager.getInstance(realm).getTerritories(realm).size() > 0)
            lstMenuItems.add(new CommandListActionItem(getString(R.string.strAttachVisit), R.drawable.attach, 8));

        // With a position the person can be shown on the map (only from list view) or navigated
        // to, and id 3 removes the position. Without a position, id 3 instead starts tagging an
        // address.
        if (person.getPosition() != null)
        {
            if (!isMapView())
                lstMenuItems.add(new CommandListActionItem(getString(R.string.strShowOnMap), R.drawable.showmap, 5));
            lstMenuItems.add(new CommandListActionItem(getString(R.string.strNavigateTo), R.drawable.navigate, 4));

            lstMenuItems.add(new CommandListActionItem(getString(R.string.strRemoveTag), R.drawable.mappin_small, 3));
        } else {
            lstMenuItems.add(new CommandListActionItem(getString(R.string.strTagAddress), R.drawable.mappin_small, 3));
        }

        if (person.isPinnedToFront())
            lstMenuItems.add(new CommandListActionItem(getString(R.string.strUnPinToFirstPage), R.drawable.mnu_pin, 7));
        else
            lstMenuItems.add(new CommandListActionItem(getString(R.string.strPinToFirstPage), R.drawable.mnu_pin, 7));

        lstMenuItems.add(new CommandListActionItem(getString(R.string.strDuplicate), R.drawable.mnu_duplicate, 9));

        if (!person.isHidden())
            lstMenuItems.add(new CommandListActionItem(getString(R.string.strHidePerson), R.drawable.mnu_show, 6));
        else
            lstMenuItems.add(new CommandListActionItem(getString(R.string.strShowPerson), R.drawable.mnu_hide, 6));

        lstMenuItems.add(new CommandListActionItem(menuItemString[2], R.drawable.delete, 2));

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.titleReturnVisit));
        // On the light theme the dialog background is inverted. Otherwise the list's cache colour
        // hint is made transparent so that rows are not painted with a solid colour while
        // scrolling.
        if (mbIsLightTheme)
        {
            dialog.setInverseBackgroundForced(true);
        } else {
            modeList.setCacheColorHint(Color.TRANSPARENT);
        }
        CommandListAdaper adapter = new CommandListAdaper(this, lstMenuItems);
        modeList.setAdapter(adapter);
        // The dialog is created before the click listener is attached so that the handler can
        // dismiss it. The list becomes the dialog's view just before it is shown.
        final AlertDialog alertDialog = dialog.create();

        modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                                    final long id) {

                try
                {
                    // The menu dialog closes first. Any error from dismiss is ignored so the
                    // chosen action still runs.
                    alertDialog.dismiss();
                } catch(Exception e) {};

                // The person may have been deleted while the menu was open. An invalid Realm
                // object must not be read, so the action is dropped.
                if (!RealmObject.isValid(person))
                    return;

                final AlertDialog.Builder dialog;
                switch((int)id)
                {
                    case 0:
                        // Offers three share formats: text, data and vCard. The subject is "MA
                        // Export" plus ": name", or ": address" when the name is empty. For
                        // example, an empty name and the address "12 Oak St" give "MA Export: 12
                        // Oak St".
                        CharSequence[] exportLabels = new CharSequence[]{getString(R.string.lblShareText), getString(R.string.lblShareData), getString(R.string.strAsvCard)};
                        dialog = new AlertDialog.Builder(ReturnVisitsTab.this);
                        dialog.setTitle(getString(R.string.lblShare));
                        dialog.setItems(exportLabels, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                StringBuilder strMessage = new StringBuilder();
                                strMessage.append("MA Export");
                                if ((person.getName() != null) && (person.getName().length() > 0))
                                {
                                    strMessage.append(": ");
                                    strMessage.append(person.getName());
                                } else if ((person.getAddress() != null) && (person.getAddress().length() > 0))
                                {
                                    strMessage.append(": ");
                                    strMessage.append(person.getAddress());
                                }
                                if (which == 0) {
                                    ShareUtils.sendPersonAsText(ReturnVisitsTab.this, strMessage.toString(), person);
                                } else if (which == 1) {
                                    ShareUtils.sendPersonAsData(realm, ReturnVisitsTab.this, strMessage.toString(), person);
                                } else {
                                    ShareUtils.sendPersonAsvCard(ReturnVisitsTab.this, strMessage.toString(), person);
                                }
                            }
                        });
                        final AlertDialog exportAlert = dialog.create();
                        exportAlert.show();
                        break;
                    case 1:
                        onBookmarkChanged(person);
                        break;
                    case 2:
                        AlertDialog.Builder builder = new AlertDialog.Builder(ReturnVisitsTab.this);
                        // The confirmation text lists the address and then the name on separate
                        // lines, leaving out whichever is empty.
                        String str = new String();
                        if ((person.getAddress() != null) && (person.getAddress().length() > 0))
                            str = str + person.getAddress();
                        if ((person.getName() != null) && (person.getName().length() > 0))
                        {
                            if (str.length() > 0)
                                str = str + "\n";
                            str = str + person.getName();
                        }

                        builder.setMessage(getString(R.string.lblDeleteVisit) + "\n" + str)
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.lblDeleteYes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // A person who is the householder of a territory visit is
                                        // not removed, because that visit refers to it by id.
                                        // Instead the return-visit, study, route, favourite and
                                        // interest flags and the priority are cleared, and the
                                        // visit's type is set to 3. Any other person is removed by
                                        // key. Either way the study count is recomputed and the
                                        // list re-filtered.
                                        Visit convertedVisit = personExistInTerritory(person);
                                        if (convertedVisit != null)
                                        {
                                            person.setReturnVisit(false);
                                            person.setBibleStudy(false);
                                            person.setMagazineRoute(false);
                                            person.setFavorite(false);
                                            person.setPriority(0);
                                            person.setInterested(false);
                                            convertedVisit.setType(3);
                                            MinistryManager.getInstance(realm).updatePerson(person);
                                        } else {
                                            MinistryManager.getInstance(realm).removePerson(ReturnVisitsTab.this, realm, MinistryManager.getInstance(realm).getPersonKey(person));
                                        }
                                        HelpFunctions.updateNumberOfStudies(realm, getBaseContext());
                                        onTagUpdated();
                                    }
                                })
                                .setNegativeButton(getString(R.string.lblDeleteNo), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        final AlertDialog alert = builder.create();

                        alert.show();
                        break;
                    case 3:
                        // Without a position, the person is stored in personToSetPositionFor
                        // because the generated permission method takes no arguments. With a
                        // position, the map info window is hidden first, then the position is
                        // cleared and persisted, and both views are redrawn.
                        if (person != null) {
                            if (person.getPosition() == null) {
                                personToSetPositionFor = person;
                                ReturnVisitsTabPermissionsDispatcher.setPersonPositionWithPermissionCheck(ReturnVisitsTab.this);
                            } else {
                                if (mMapFragment != null)
                                    mMapFragment.hideInfoWindow();

                                person.setPosition(null);
                                PositionUpdater.updateVisitPosition(realm, null, person);
                                mListFragment.notifyData();
                                if (mMapFragment != null)
                                    mMapFragment.updateMap();
                                MinistryManager.getInstance(realm).updatePerson(person);
                            }
                        }
                        break;
                    case 4:
                        NavigationUtils.navigateTo(person.getPosition(), ReturnVisitsTab.this);
                        break;
                    case 5:
                        // The requested person is picked up by onMapInitDone after the map
                        // fragment is attached. Invalidating the menu swaps the toggle icon to the
                        // list icon.
                        showOnMapPerson = person;
                        showMap();
                        supportInvalidateOptionsMenu();
                        break;
                    case 6:
                        // Hiding or showing moves the person between the normal and archived
                        // result sets. So the tag list is rebuilt and the singleton fully
                        // re-filtered before both views redraw.
                        person.setHidden(!person.isHidden());

                        MinistryManager.getInstance(realm).updatePerson(person);
                        updateTagList();
                        PersonFilteredArray.getInstance(ReturnVisitsTab.this).update();
                        mListFragment.notifyData();
                        if (mMapFragment != null)
                            mMapFragment.updateMap();
                        break;
                    case 7:
                        // Pin state is persisted, then NowCardListCreator is told to reset its
                        // pinned visits.
                        person.setPinnedToFront(!person.isPinnedToFront());
                        MinistryManager.getInstance(realm).updatePerson(person);
                        NowCardListCreator.resetPinnedVisits();
                        break;
                    case 8:
                        AttachRVToTerritoryDlg attachDlg = new AttachRVToTerritoryDlg();
                        Bundle bnd = new Bundle();
                        // The attach dialog finds the person through the MinistryManager key
                        // passed as "PersonID".
                        bnd.putLong("PersonID", MinistryManager.getInstance(realm).getPersonKey(person));
                        attachDlg.setArguments(bnd);
                        attachDlg.show(ReturnVisitsTab.this.getSupportFragmentManager(), "attach");
                        break;
                    case 9:
                        duplicateReturnVisit(person);
                        break;
                    case 10:
                        try {
                            // The dismissal is repeated under an isShowing guard before the number
                            // picker or dialer opens. Errors are ignored.
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        } catch (Exception e) {};
                        openCallVisitDialog(person, true);
                        break;
                    case 11:
                        try {
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        } catch (Exception e) {};
                        openCallVisitDialog(person, false);
                        break;
                    case 12:
                        try {
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        } catch (Exception e) {};

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Opens the messenger's send link with the raw cell-phone string,
                        // unformatted, as the phone parameter.
                        intent.setData(Uri.parse("http://api.whatsapp.com/send?phone=" + person.getCellPhone()));
                        startActivity(intent);
                        break;
                }
            }
        });
        // The list is set as the dialog view before show(). Its layout params are read after
        // show(), once the dialog has placed the list, and given an 8 dp top margin.
        alertDialog.setView(modeList);
        alertDialog.show();

        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) modeList.getLayoutParams();
        margins.setMargins(0, (int)HelpFunctions.pxFromDp(this, 8), 0, 0);
    }

    /**
     * Collects the formatted home and then cell numbers. With exactly one number the dial or SMS
     * intent opens directly. Otherwise a single-choice list lets the user pick. call selects
     * ACTION_DIAL, which opens the dialer without placing the call, and false selects an smsto:
     * ACTION_SENDTO.
     */
    void openCallVisitDialog(Person visitToCall, boolean call) {
        final ArrayList<String> numbers = new ArrayList();
        if ((visitToCall.getHomePhone() != null) && (!visitToCall.getHomePhone().isEmpty()))
            numbers.add(HelpFunctions.formatPhoneNumber(visitToCall.getHomePhone()));
        if ((visitToCall.getCellPhone() != null) && (!visitToCall.getCellPhone().isEmpty()))
            numbers.add(HelpFunctions.formatPhoneNumber(visitToCall.getCellPhone()));

        if (numbers.size() == 1) {
            try {
                Intent intent;
                if (call)
                    intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + numbers.get(0)));
                else
                    intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + numbers.get(0)));

                startActivity(intent);
            } catch (Exception e) {
                return;
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(ReturnVisitsTab.this);

            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ReturnVisitsTab.this, android.R.layout.select_dialog_singlechoice);
            for (String iterator : numbers)
                arrayAdapter.add(iterator);

            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String selected_phone_number = arrayAdapter.getItem(which);
                    try {
                        Intent intent;
                        if (call)
                            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + selected_phone_number));
                        else
                            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + selected_phone_number));
                        startActivity(intent);
                    } catch (Exception e) {

                    };
                }
            });
            builder.show();
        }
    }


    /**
     * Hands the target person from the long-press menu to setPersonPosition, which the generated
     * dispatcher calls without arguments after the permission check.
     */
    private Person personToSetPositionFor = null;
    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION})
    void setPersonPosition()
    {
        // The person is copied to a final local so that the callback saves the person this call
        // started with, even if the field changes before the position is found. The callback does
        // not use latLng. It saves the person and redraws the list and map.
        final Person person = personToSetPositionFor;
        PositionUpdater.showUpdatePositionDialog(realm, this.personToSetPositionFor, this, new PositionUpdater.PositionFoundListener() {
            @Override
            public void onPositionFound(LatLng latLng) {
                MinistryManager.getInstance(realm).updatePerson(person);
                mListFragment.notifyData();
                if (mMapFragment != null)
                    mMapFragment.updateMap();
            }
        });
    }

    /**
     * Shows why location is needed. OK lets the permission request continue, and cancel aborts it,
     * which the dispatcher reports as a denial.
     */
    @OnShowRationale({Manifest.permission.ACCESS_FINE_LOCATION})
    void showRationaleForPosition(final PermissionRequest request) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReturnVisitsTab.this);

        builder.setMessage(R.string.positionPermissionNeeded)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        request.cancel();
                    }
                });
        AlertDialog alert = builder.create();

        alert.show();



    }

    /**
     * On denial the attempt is logged and a short toast is shown. The position is left unchanged.
     */
    @OnPermissionDenied({Manifest.permission.ACCESS_FINE_LOCATION})
    void showDeniedForPosition() {
        LogToSD.write("Permission denied", "ACCESS_FINE_LOCATION");
        Toast.makeText(this, getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without this forward, a grant from the system dialog would never reach the dispatcher
        // and setPersonPosition would not run.
        ReturnVisitsTabPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * The height of the button bar in pixels, measured by the layout listener in onCreate. It is 0
     * until that first layout and is passed to the map fragment as its vertical offset.
     */
    private int tagButtonHeight;

    /**
     * Shows the map fragment
     */
    protected void showMap()
    {
        // The flag is set first so that the sort caption below and the next menu rebuild already
        // treat the map as visible. The DontShowAgainDialog with key "DontShowMap" is created and
        // shown each time.
        mbMapVisible = true;
        DontShowAgainDialog dlg = new DontShowAgainDialog(this, getString(R.string.nfoLongPressMap), "DontShowMap");
        dlg.show();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragmentContainer, mMapOuterFragment, "PersonMapFragment");
        // The previous toggle's entry is popped before this one is added, so switching back and
        // forth does not grow the back stack beyond one entry.
        fm.popBackStack();
        ft.addToBackStack(null);
        ft.commit();
        // Redraws an already created inner map right away. A newly created one is redrawn by
        // onMapInitDone instead.
        if (mMapFragment != null)
            mMapFragment.updateMap();

        setNameOfSortButton();
        buttonSort.setCompoundDrawablesWithIntrinsicBounds( R.drawable.color_rvs, 0, 0, 0);
    }

    protected void showList()
    {
        mbMapVisible = false;

        // The camera is saved before the map fragment is replaced so that onMapInitDone can return
        // to the same view next time.
        if (mMapFragment != null)
        {
            if (mMapFragment.getInternalMap() != null)
                mCamPos = mMapFragment.getInternalMap().getCameraPosition();
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragmentContainer, mListFragment, "PersonListFragment");
        fm.popBackStack();
        ft.addToBackStack(null);
        ft.commit();

        setNameOfSortButton();
        buttonSort.setCompoundDrawablesWithIntrinsicBounds( R.drawable.sort_rvs, 0, 0, 0);
    }

    /**
     * Check the current view state
     *
     * @return true if map view visible
     */
    protected boolean isMapView() {
        return mbMapVisible;
    }

    @Override
    public void onBackPressed() {
        // With the navigation drawer open, back closes the activity outright. From map view it
        // first switches to the list, and then the superclass handles the back press, including
        // the back stack.
        if (mDrawer.isDrawerOpen(Gravity.LEFT))
        {
            finish();
        }
        else {
            if (isMapView()) {
                showList();
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume()
    {
        // The import check runs before super.onResume and is given this activity.
        ConsistancyChecks.restartIfImported( this );
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the view mode, the singleton's sort/group state and the selected keys of each map
        // under "tags", "neighborhoods" and "cities". Only true entries are written, which is why
        // onCreate restores each as true.
        outState.putBoolean("IsMapView", isMapView());
        PersonFilteredArray.getInstance(this).saveInstanceState(outState);

        ArrayList<String> lst = new ArrayList<String>();
        Iterator it = mListSelectedTags.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Boolean> item = (Map.Entry)it.next();
            if (item.getValue().booleanValue()) {
                lst.add(item.getKey());
            }
        }
        outState.putStringArrayList("tags", lst);

        lst = new ArrayList<String>();
        it = mListSelectedNeighborhoodTags.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Boolean> item = (Map.Entry)it.next();
            if (item.getValue().booleanValue()) {
                lst.add(item.getKey());
            }
        }
        outState.putStringArrayList("neighborhoods", lst);

        lst = new ArrayList<String>();
        it = mListSelectedCitiesTags.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Boolean> item = (Map.Entry)it.next();
            if (item.getValue().booleanValue()) {
                lst.add(item.getKey());
            }
        }
        outState.putStringArrayList("cities", lst);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // request codes: 1 = edit person, 2 = new person, 3 = tag position; result code 2 asks for reload and redraw
        if (requestCode == 1)
        {
            // After editing (request 1), the tag list is rebuilt because the edit may add custom
            // tags, suburbs or cities, and the singleton is re-filtered. Result 2 also re-applies
            // the selections through onTagUpdated and redraws the map. RESULT_OK only refreshes
            // the list. In map view the open info window is then refreshed.
            if ((resultCode == Activity.RESULT_OK) || (resultCode == 2))
            {
                updateTagList();
                PersonFilteredArray.getInstance(this).update();
                if (resultCode == 2)
                {
                    mListFragment.notifyData();
                    if (isMapView())
                    {
                        ReturnVisitsMapFragment mapFragment = mMapFragment;
                        if (mapFragment != null)
                            mapFragment.updateMap();
                    }
                    onTagUpdated();
                } else {
                    mListFragment.notifyData();
                    mListFragment.notifyData();
                }
                if (isMapView())
                {
                    ReturnVisitsMapFragment mapFragment = mMapFragment;
                    if (mapFragment != null)
                        mapFragment.updateInfoWindow();
                }
            }
        } else if (requestCode == 2)
        {
            // After a new person (request 2) the singleton is re-filtered and both list and map
            // are redrawn. The map is redrawn whenever the inner map fragment exists, even in list
            // view.
            if ((resultCode == Activity.RESULT_OK) || (resultCode == 2))
            {
                PersonFilteredArray.getInstance(this).update();
                mListFragment.notifyData();
                ReturnVisitsMapFragment mapFragment = mMapFragment;
                if (mapFragment != null)
                    mapFragment.updateMap();
            }
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK)
        {
            // Request 3 comes from SelectItemToTagDlg started by onTagPerson. Only RESULT_OK
            // triggers a redraw.
            mListFragment.notifyData();
            if (mMapFragment != null)
                mMapFragment.updateMap();
        }

        super.onActivityResult(requestCode, resultCode, data);
    };

    /**
     * Returns the territory visit that has this person as householder
     *
     * @param person the person to look up
     * @return the visit, or null if there is none
     */
    private Visit personExistInTerritory(Person person)
    {
        long lPersonID = person.getId();
        // Matches the visit's houseHolder field against the person's id. findFirst returns one
        // visit even when several refer to the same person.
        return realm.where(Visit.class).equalTo("houseHolder", lPersonID).findFirst();
    }

    /**
     * A filtered result entry. doFilter stores the person's id as key.
     */
    static class PersonItem {
        Person person;
        long  key;

        public PersonItem(Person person, long l)
        {
            this.person = person;
            key = l;
        }
    }

    /**
     * Process-wide singleton holding the filter, sort and group settings and their result. After
     * doGroup, listGroups.get(i) is the group header for listPersons.get(i). getGroupList returns
     * null until the first doGroup. The application context of the first getInstance call is kept
     * and used for strings.
     */
    public static class PersonFilteredArray {
        /**
         * The enum constant names are the string keys used in the selection map, in preferences
         * and in setTags. Renaming a constant changes its key, and loadTags then drops the old
         * stored value as unknown.
         */
        public enum EReturnVisitTags {
            eTypeReturnVisit,
            eTypeBibleStudy,
            eTypeMagazineRoute,
            eTypeBookmark,
            eTypePriority,
            eTypeVisitTime,
            eTypeMan,
            eTypeWoman,
            eTypeCouple,
            eTypePinned,
            eTypeNoAtHome,
            eTypePhone,
            eTypeCellPhone;

            public static String token(EReturnVisitTags slot) {
                return slot.name();
            }

            /**
             * Reverses token by matching toString, which is the constant name because the enum
             * does not override it. Any other string gives null, and setTags then treats that
             * string as a custom tag.
             */
            public static EReturnVisitTags convert(String slot) {
                for (EReturnVisitTags item : EReturnVisitTags.values())
                {
                    if (item.toString().equals(slot))
                        return item;
                }
                return null;
            }
        }

        /**
         * One instance per process, created lazily without synchronisation and used from the UI
         * thread. Its settings and results survive activity recreation for as long as the process
         * lives.
         */
        private static PersonFilteredArray instance;
        private final Context context;
        /**
         * These defaults match the fallbacks in loadSortGroup and loadColorBy.
         */
        private EGroupBy groupBy = EGroupBy.eByNeighborhood;
        private ESort sortBy = ESort.eSortByDate;
        private EColorBy colorBy = EColorBy.eColorByType;
        private AlphanumStringComparator streetComparator = new AlphanumStringComparator();
        /**
         * doFilter replaces this list with the unsorted matches, and doGroup then replaces it with
         * the sorted, possibly duplicated, list. Neither mutates the old list in place.
         */
        private List<PersonItem> listPersons = new ArrayList<PersonItem>();
        private final List<String> listCustomTags = new ArrayList<String>();
        private final List<EReturnVisitTags> listTags = new ArrayList<EReturnVisitTags>();
        private List<String> listNeighborhoods = new ArrayList<String>();
        private List<String> listCities = new ArrayList<String>();
        private List<String> listGroups;
        private boolean includeArchived;
        private boolean sortIncreasing = true;
        /**
         * Recognises addresses that start with a house number: digits, an optional word character,
         * whitespace, then a word character. "12a Main Street" matches, and "Main Street 12" does
         * not.
         */
        private final Pattern addressPattern;

        private PersonFilteredArray(Context context) {
            this.context = context.getApplicationContext();
            includeArchived = false;
            addressPattern = Pattern.compile("^\\d+\\w?\\s+\\w.*");
        }

        /**
         * The first caller's application context is kept for string lookups, so no activity is
         * retained. Later context arguments are ignored.
         */
        public static PersonFilteredArray getInstance(Context context) {
            if (instance == null) {
                instance = new PersonFilteredArray(context);
            }
            return instance;
        }

        /**
         * The order matters. doGroup reorders whatever listPersons holds, so a full refresh must
         * rebuild that list with doFilter first.
         */
        public void update() {
            doFilter();
            doGroup();
        }

        public void saveInstanceState(Bundle bundle) {
            bundle.putBoolean("order", sortIncreasing);
            bundle.putString("sort", PublicConstants.ESort.token(sortBy));
            bundle.putString("group", PublicConstants.EGroupBy.token(groupBy));
        }

        /**
         * valueOf needs the stored strings to be exact constant names, which relies on the token
         * methods used by saveInstanceState producing them. Nothing is recomputed here. The next
         * update or setter call applies the restored values.
         */
        public void restoreInstanceState(Bundle bundle) {
            sortIncreasing = bundle.getBoolean("order");
            sortBy = PublicConstants.ESort.valueOf(bundle.getString("sort"));
            groupBy = PublicConstants.EGroupBy.valueOf(bundle.getString("group"));
        }

        public void showArchived(boolean archived) {
            includeArchived = archived;
        }

        public boolean isShowArchived() {
            return includeArchived;
        }

        public EGroupBy getGroupBy() {
            return groupBy;
        }

        /**
         * Leaving eByBestVisit also re-filters. That grouping can list one person several times,
         * and grouping that list again would keep the duplicates. Other changes only regroup,
         * which leaves the set of persons unchanged. Nothing happens when the value is unchanged.
         */
        public void setGroupBy(EGroupBy item) {
            if (groupBy != item) {
                if (groupBy == EGroupBy.eByBestVisit) {
                    groupBy = item;
                    doFilter();
                    doGroup();
                } else {
                    groupBy = item;
                    doGroup();
                }
            }
        }

        public ESort getSortBy() {
            return sortBy;
        }

        public void setSortBy(ESort sort) {
            if (sortBy != sort) {
                // While grouped by best visit, a new sort must start from a fresh filter. Example:
                // a person flagged morning and Monday appears twice, and regrouping those two
                // copies would produce four entries. So doFilter runs before doGroup.
                if (groupBy == EGroupBy.eByBestVisit) {
                    sortBy = sort;
                    doFilter();
                    doGroup();
                } else {
                    sortBy = sort;
                    doGroup();
                }
            }
        }

        public EColorBy getColorBy() {
            return colorBy;
        }

        /**
         * Colouring affects only the map markers, so nothing is recomputed.
         */
        public void setColorBy(EColorBy color) {
            colorBy = color;
        }

        public List<PersonItem> getPersonList()
        {
            // Returns the live list. Because recomputation assigns a new list, a caller holding an
            // earlier reference keeps seeing the earlier result.
            return listPersons;
        }

        public List<String> getGroupList()
        {
            return listGroups;
        }

        /**
         * Splits the selected keys into built-in tags and custom tags, and stores the neighborhood
         * and city lists by reference. It then rebuilds the result. Example: ["eTypeBibleStudy",
         * "Spanish"] gives listTags [eTypeBibleStudy] and listCustomTags ["Spanish"].
         */
        public void setTags( List<String> myListTags, List<String> myListNeighborhoods, List<String> myListCities )
        {
            listTags.clear();
            listCustomTags.clear();
            for (String item : myListTags) {
                EReturnVisitTags tag = EReturnVisitTags.convert(item);
                if (tag != null)
                    listTags.add(tag);
                else
                    listCustomTags.add(item);
            }
            listNeighborhoods = myListNeighborhoods;
            listCities = myListCities ;

            doFilter();
            doGroup();
        }

        public boolean isSortIncreasing() {
            return sortIncreasing;
        }

        public void setSortIncreasing(boolean sortIncreasing) {
            if (this.sortIncreasing != sortIncreasing) {
                if (groupBy == EGroupBy.eByBestVisit) {
                    this.sortIncreasing = sortIncreasing;
                    doFilter();
                    doGroup();
                } else {
                    this.sortIncreasing = sortIncreasing;
                    doGroup();
                }
            }
        }

        /**
         * Compares two persons by the current sort field and direction. Descending order simply
         * negates the ascending result. The method is used as the tie-breaker in every grouping.
         */
        private int compareSorting(Person o1, Person o2) {
            switch (sortBy) {
                case eSortByStreet:

                    String streetKey1;
                    // For numbered addresses the house number moves to the end so that persons
                    // group by street first. "12 Main St" becomes "Main St 12", and with apartment
                    // "3" it becomes "Main St 12 (3)". Example: "12 Main St" against "7 Elm Rd"
                    // compares "Main St 12" with "Elm Rd 7", so Elm Rd sorts first ascending.
                    if (addressPattern.matcher(o1.getAddress()).matches()) {
                        StringBuilder builder = new StringBuilder(o1.getAddress().length());
                        builder.append(o1.getAddress().substring(o1.getAddress().indexOf(' ') + 1));
                        builder.append(" ");
                        builder.append(o1.getAddress().substring(0, o1.getAddress().indexOf(' ')));
                        if ((o1.getApartment() != null) && (o1.getApartment().length() > 0)) {
                            builder.append(" (");
                            builder.append(o1.getApartment());
                            builder.append(")");
                        }
                        streetKey1 = builder.toString();
                    } else {
                        StringBuilder builder = new StringBuilder(o1.getAddress().length());
                        builder.append(o1.getAddress());
                        if ((o1.getApartment() != null) && (o1.getApartment().length() > 0)) {
                            builder.append(" (");
                            builder.append(o1.getApartment());
                            builder.append(")");
                        }
                        streetKey1 = builder.toString();
                    }

                    String streetKey2;
                    if (addressPattern.matcher(o2.getAddress()).matches()) {
                        StringBuilder builder = new StringBuilder(o2.getAddress().length());
                        builder.append(o2.getAddress().substring(o2.getAddress().indexOf(' ') + 1));
                        builder.append(" ");
                        builder.append(o2.getAddress().substring(0, o2.getAddress().indexOf(' ')));
                        if ((o2.getApartment() != null) && (o2.getApartment().length() > 0)) {
                            builder.append(" (");
                            builder.append(o2.getApartment());
                            builder.append(")");
                        }
                        streetKey2 = builder.toString();
                    } else {
                        StringBuilder builder = new StringBuilder(o2.getAddress().length());
                        builder.append(o2.getAddress());
                        if ((o2.getApartment() != null) && (o2.getApartment().length() > 0)) {
                            builder.append(" (");
                            builder.append(o2.getApartment());
                            builder.append(")");
                        }
                        streetKey2 = builder.toString();
                    }

                    if (sortIncreasing)
                        return streetComparator.compare(streetKey1, streetKey2);
                    else
                        return -streetComparator.compare(streetKey1, streetKey2);
                case eSortByDate:
                    // The date used is that of the first VisitInfo entry, or the person's last
                    // update when there is no visit info.
                    Date date1 = o1.getInfo().size() > 0 ? o1.getInfo().get(0).getVisitDate() : o1.getLastUpdate();
                    Date date2 = o2.getInfo().size() > 0 ? o2.getInfo().get(0).getVisitDate() : o2.getLastUpdate();

                    if (sortIncreasing)
                        return date1.compareTo(date2);
                    else
                        return -date1.compareTo(date2);
                case eSortByName:
                    // Names are compared with the default locale Collator, so ordering follows
                    // local alphabet rules rather than raw character codes.
                    if (sortIncreasing)
                        return Collator.getInstance().compare(o1.getName(), o2.getName() );
                    else
                        return -Collator.getInstance().compare(o1.getName(), o2.getName() );
            }

            // Any sort value not handled above counts as a tie. Collections.sort is stable, so
            // such persons keep their previous order.
            return 0;
        }

        private void doGroup() {
            List<PersonItem> sortedList = new ArrayList<PersonItem>();
            final List<String> groups = new ArrayList<String>();
            String strOther = context.getString(R.string.strOther);

            // Each case fills sortedList and the header list together, one header per entry. Every
            // case sorts by its grouping key first and uses compareSorting inside a group.
            switch (groupBy) {
                case eByNeighborhood:
                    sortedList.addAll(listPersons);

                    Collections.sort(sortedList, new Comparator<PersonItem>() {
                        @Override
                        public int compare(PersonItem lhs, PersonItem rhs) {
                            // The empty suburb collates before every other name, so persons
                            // without a suburb lead the list under the "Other" header. Example:
                            // suburbs "", "East" and "West" give Other, East, West.
                            int result = Collator.getInstance().compare(lhs.person.getSuburb(), rhs.person.getSuburb());
                            if (result == 0)
                                result = compareSorting(lhs.person, rhs.person);
                            return result;
                        }
                    });

                    for (PersonItem item : sortedList) {
                        String str = item.person.getSuburb();
                        if (str.length() == 0)
                            groups.add(strOther);
                        else
                            groups.add(str);
                    }
                    break;
                case eByCity:
                    sortedList.addAll(listPersons);

                    Collections.sort(sortedList, new Comparator<PersonItem>() {
                        @Override
                        public int compare(PersonItem lhs, PersonItem rhs) {
                            int result = Collator.getInstance().compare(lhs.person.getCity(), rhs.person.getCity());
                            if (result == 0)
                                result = compareSorting(lhs.person, rhs.person);
                            return result;
                        }
                    });
                    for (PersonItem item : sortedList) {
                        String str = item.person.getCity();
                        if (str.length() == 0)
                            groups.add(strOther);
                        else
                            groups.add(str);
                    }
                    break;
                case eByPriority:
                    sortedList.addAll(listPersons);

                    Collections.sort(sortedList, new Comparator<PersonItem>() {
                        @Override
                        public int compare(PersonItem lhs, PersonItem rhs) {
                            // The negated difference puts higher priorities first. Example:
                            // priorities 3, 0 and 2 come out as 3, 2, 0, each headed by the
                            // strPriorityNo text formatted with its number.
                            int result = -(lhs.person.getPriority() - rhs.person.getPriority());
                            if (result == 0)
                                result = compareSorting(lhs.person, rhs.person);
                            return result;
                        }
                    });
                    for (PersonItem item : sortedList) {
                        String str = String.format(context.getString(R.string.strPriorityNo), item.person.getPriority());
                        groups.add(str);
                    }
                    break;
                case eByBestVisit: {
                    List<PersonItem> eveningList = new ArrayList<PersonItem>();
                    List<PersonItem> dayList = new ArrayList<PersonItem>();
                    List<PersonItem> morningList = new ArrayList<PersonItem>();
                    List<PersonItem> weekendList = new ArrayList<PersonItem>();
                    List<PersonItem> mondayList = new ArrayList<PersonItem>();
                    List<PersonItem> tuesdayList = new ArrayList<PersonItem>();
                    List<PersonItem> wednesdayList = new ArrayList<PersonItem>();
                    List<PersonItem> thursdayList = new ArrayList<PersonItem>();
                    List<PersonItem> fridayList = new ArrayList<PersonItem>();
                    List<PersonItem> saturdayList = new ArrayList<PersonItem>();
                    List<PersonItem> sundayList = new ArrayList<PersonItem>();
                    List<PersonItem> otherList = new ArrayList<PersonItem>();
                    String morningStr = context.getString(R.string.strMorning);
                    String dayStr = context.getString(R.string.strDay);
                    String eveningStr = context.getString(R.string.strEvening);
                    String weekendStr = context.getString(R.string.strWeekend);
                    String mondayStr = context.getString(R.string.strMonday);
                    String tuesdayStr = context.getString(R.string.strTuesday);
                    String wednesdayStr = context.getString(R.string.strWednesday);
                    String thursdayStr = context.getString(R.string.strThursday);
                    String fridayStr = context.getString(R.string.strFriday);
                    String saturdayStr = context.getString(R.string.strSaturday);
                    String sundayStr = context.getString(R.string.strSunday);

                    // A person with several visit-time flags goes into every matching list. One
                    // flagged morning and Friday therefore appears twice, and getNumResults counts
                    // both. Persons without any visit time go to "Other".
                    for (PersonItem item : listPersons) {
                        if (item.person.hasVisitTimeSet()) {
                            if (item.person.visitMorning())
                                morningList.add(item);
                            if (item.person.visitDay())
                                dayList.add(item);
                            if (item.person.visitEvening())
                                eveningList.add(item);
                            if (item.person.visitWeekend())
                                weekendList.add(item);
                            if (item.person.visitMonday())
                                mondayList.add(item);
                            if (item.person.visitTuesday())
                                tuesdayList.add(item);
                            if (item.person.visitWednesday())
                                wednesdayList.add(item);
                            if (item.person.visitThursday())
                                thursdayList.add(item);
                            if (item.person.visitFriday())
                                fridayList.add(item);
                            if (item.person.visitSaturday())
                                saturdayList.add(item);
                            if (item.person.visitSunday())
                                sundayList.add(item);
                        } else {
                            otherList.add(item);
                        }
                    }
                    Comparator<PersonItem> dateSorter = new Comparator<PersonItem>() {
                        @Override
                        public int compare(PersonItem lhs, PersonItem rhs) {
                            return compareSorting(lhs.person, rhs.person);

                        }
                    };
                    // order lists
                    Collections.sort(morningList, dateSorter);
                    Collections.sort(dayList, dateSorter);
                    Collections.sort(eveningList, dateSorter);
                    Collections.sort(weekendList, dateSorter);
                    Collections.sort(mondayList, dateSorter);
                    Collections.sort(tuesdayList, dateSorter);
                    Collections.sort(wednesdayList, dateSorter);
                    Collections.sort(thursdayList, dateSorter);
                    Collections.sort(fridayList, dateSorter);
                    Collections.sort(saturdayList, dateSorter);
                    Collections.sort(sundayList, dateSorter);
                    Collections.sort(otherList, dateSorter);

                    // Headers are written in the same fixed order as the lists are appended below:
                    // morning, day, evening, weekend, Monday to Sunday, other. That keeps each
                    // header aligned with its person.
                    for (PersonItem item : morningList)
                        groups.add(morningStr);
                    for (PersonItem item : dayList)
                        groups.add(dayStr);
                    for (PersonItem item : eveningList)
                        groups.add(eveningStr);
                    for (PersonItem item : weekendList)
                        groups.add(weekendStr);
                    for (PersonItem item : mondayList)
                        groups.add(mondayStr);
                    for (PersonItem item : tuesdayList)
                        groups.add(tuesdayStr);
                    for (PersonItem item : wednesdayList)
                        groups.add(wednesdayStr);
                    for (PersonItem item : thursdayList)
                        groups.add(thursdayStr);
                    for (PersonItem item : fridayList)
                        groups.add(fridayStr);
                    for (PersonItem item : saturdayList)
                        groups.add(saturdayStr);
                    for (PersonItem item : sundayList)
                        groups.add(sundayStr);
                    for (PersonItem item : otherList)
                        groups.add(strOther);

                    sortedList.addAll(morningList);
                    sortedList.addAll(dayList);
                    sortedList.addAll(eveningList);
                    sortedList.addAll(weekendList);
                    sortedList.addAll(mondayList);
                    sortedList.addAll(tuesdayList);
                    sortedList.addAll(wednesdayList);
                    sortedList.addAll(thursdayList);
                    sortedList.addAll(fridayList);
                    sortedList.addAll(saturdayList);
                    sortedList.addAll(sundayList);
                    sortedList.addAll(otherList);
                }
                break;
                case eByScheduledTime:
                    sortedList.addAll(listPersons);

                    // The cutoff is the end of the day seven days ago, 23:59:59. Example: on day
                    // D, a time on day D−6 still counts as scheduled, while one at 18:00 on day
                    // D−7 falls under "Other".
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DAY_OF_YEAR, -7);
                    calendar.set(Calendar.HOUR_OF_DAY, 23);
                    calendar.set(Calendar.MINUTE, 59);
                    calendar.set(Calendar.SECOND, 59);
                    final Date weekAgo = calendar.getTime();
                    // The first pass sorts by compareSorting. The stable second pass then sorts by
                    // scheduled time, so entries that tie there keep the first pass's order.
                    Collections.sort(sortedList, new Comparator<PersonItem>() {
                        @Override
                        public int compare(PersonItem lhs, PersonItem rhs) {
                            return compareSorting(lhs.person, rhs.person);
                        }
                    });
                    Collections.sort(sortedList, new Comparator<PersonItem>() {
                        @Override
                        public int compare(PersonItem lhs, PersonItem rhs) {
                            Date date1 = lhs.person.getTimeForRV();
                            Date date2 = rhs.person.getTimeForRV();
                            // Times after the cutoff come first, earliest first. Null or older
                            // times all tie after them.
                            if ((date1 != null) && (date2 != null)) {
                                if (weekAgo.before(date1) && weekAgo.before(date2))
                                    return date1.compareTo(date2);
                                else if (weekAgo.before(date1))
                                    return -1;
                                else if (weekAgo.before(date2))
                                    return 1;
                                else
                                    return 0;
                            } else if ((date1 != null) && (weekAgo.before(date1))) {
                                return -1;
                            } else if ((date2 != null) && (weekAgo.before(date2))) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                    });
                    for (PersonItem item : sortedList) {
                        Date date = item.person.getTimeForRV();
                        if ((date != null) && (weekAgo.before(date))) {

                            // The header is the weekday name plus the medium date, so persons
                            // scheduled on the same day share a header.
                            String str = new StringBuffer()
                                    .append(android.text.format.DateFormat.format("EEEE", item.person.getTimeForRV()))
                                    .append(" ")
                                    .append(DateFormat.getDateInstance(DateFormat.MEDIUM).format(item.person.getTimeForRV()))
                                    .toString();

                            groups.add(str);
                        } else {
                            groups.add(strOther);
                        }
                    }
                    break;
                case eNoGrouping:
                    sortedList.addAll(listPersons);

                    Collections.sort(sortedList, new Comparator<PersonItem>() {
                        @Override
                        public int compare(PersonItem lhs, PersonItem rhs) {
                            return compareSorting(lhs.person, rhs.person);
                        }
                    });
                    // Without grouping, every entry gets the sort field's name as header, so the
                    // list forms a single group named after the sort.
                    String str = "";
                    switch(getSortBy())
                    {
                        case eSortByDate:
                            str = context.getString(R.string.strSortDate);
                            break;
                        case eSortByStreet:
                            str = context.getString(R.string.strAddress);
                            break;
                        case eSortByName:
                            str = context.getString(R.string.strName);
                            break;
                    }

                    for (PersonItem item : sortedList) {
                        groups.add(str);
                    }
                    break;
                case eByDate: {
                    // Seven buckets by the first visit's age: up to 1, 2 and 3 weeks, then 1, 2
                    // and 3 months, then older. Persons with no visit info go to the last bucket.
                    // Example: a visit 10 days ago is not after oneWeekAgo but is after
                    // twoWeeksAgo, so it lands in bucket 1 with the two-weeks header. The
                    // boundaries use the current time of day, not midnight.
                    List<List<PersonItem>> data = new ArrayList<List<PersonItem>>();
                    for (int i = 0; i <= 6; i++)
                        data.add(new ArrayList<PersonItem>());

                    String oldStr = context.getString(R.string.strOlder);
                    String oneWeekStr = context.getString(R.string.strOneWeek);
                    String twoWeekStr = context.getString(R.string.strTwoWeeks);
                    String threeWeekStr = context.getString(R.string.strThreeWeeks);
                    String oneMonthStr = context.getString(R.string.strOneMonth);
                    String twoMonthStr = context.getString(R.string.strTwoMonths);
                    String threeMonthStr = context.getString(R.string.strThreeMonths);

                    Calendar oneWeekAgo = new GregorianCalendar();
                    oneWeekAgo.add(Calendar.DAY_OF_YEAR, -7);
                    Calendar twoWeeksAgo = new GregorianCalendar();
                    twoWeeksAgo.add(Calendar.DAY_OF_YEAR, -14);
                    Calendar threeWeeksAgo = new GregorianCalendar();
                    threeWeeksAgo.add(Calendar.DAY_OF_YEAR, -21);
                    Calendar oneMonthAgo = new GregorianCalendar();
                    oneMonthAgo.add(Calendar.MONTH, -1);
                    Calendar twoMonthsAgo = new GregorianCalendar();
                    twoMonthsAgo.add(Calendar.MONTH, -2);
                    Calendar threeMonthsAgo = new GregorianCalendar();
                    threeMonthsAgo.add(Calendar.MONTH, -3);
                    Calendar visitDate = new GregorianCalendar();

                    for (PersonItem item : listPersons) {
                        List<VisitInfo> infoList = item.person.getInfo();
                        if ((infoList != null) && (infoList.size() > 0)) {
                            visitDate.setTime(infoList.get(0).getVisitDate());
                            if (visitDate.after(oneWeekAgo))
                                data.get(0).add(item);
                            else if (visitDate.after(twoWeeksAgo))
                                data.get(1).add(item);
                            else if (visitDate.after(threeWeeksAgo))
                                data.get(2).add(item);
                            else if (visitDate.after(oneMonthAgo))
                                data.get(3).add(item);
                            else if (visitDate.after(twoMonthsAgo))
                                data.get(4).add(item);
                            else if (visitDate.after(threeMonthsAgo))
                                data.get(5).add(item);
                            else
                                data.get(6).add(item);
                        } else {
                            data.get(6).add(item);
                        }
                    }

                    Comparator<PersonItem> dateSorter = new Comparator<PersonItem>() {
                        @Override
                        public int compare(PersonItem lhs, PersonItem rhs) {
                            return compareSorting(lhs.person, rhs.person);

                        }
                    };
                    // order lists
                    for (List<PersonItem> itemList : data) {
                        Collections.sort(itemList, dateSorter);
                    }

                    // index is the bucket number, and the switch maps it to that bucket's header.
                    // Bucket 6 falls to the default "older" header.
                    int index = 0;
                    for (List<PersonItem> itemList : data) {
                        for (PersonItem item : itemList) {
                            switch (index) {
                                case 0:
                                    sortedList.add(item);
                                    groups.add(oneWeekStr);
                                    break;
                                case 1:
                                    sortedList.add(item);
                                    groups.add(twoWeekStr);
                                    break;
                                case 2:
                                    sortedList.add(item);
                                    groups.add(threeWeekStr);
                                    break;
                                case 3:
                                    sortedList.add(item);
                                    groups.add(oneMonthStr);
                                    break;
                                case 4:
                                    sortedList.add(item);
                                    groups.add(twoMonthStr);
                                    break;
                                case 5:
                                    sortedList.add(item);
                                    groups.add(threeMonthStr);
                                    break;
                                default:
                                    sortedList.add(item);
                                    groups.add(oldStr);
                            }
                        }
                        index++;
                    }
                }
                break;
            }

            // Both fields are replaced together at the end, so a reader never sees a person list
            // and a header list from different runs.
            listPersons = sortedList;
            listGroups = groups;
        }

        private void doFilter()
        {
            // Opens its own default Realm instance for the queries and closes it at the end,
            // independently of the activity's realm.
            Realm realm = Realm.getDefaultInstance();

            // Collects the householder ids of visits in territories with isHidden true. A person
            // found here who carries no return-visit, study, favourite, route or custom-tag flag
            // is treated as hidden below.
            HashMap<Long, Boolean> HouseholdVisits = new HashMap<Long, Boolean>();
            RealmResults<Territory> items = realm.where(Territory.class).equalTo("isHidden", true).findAll();
            for (Territory territory : items) {
                boolean bIsOpen = territory.isHidden();
                List<Street> streets = territory.getStreets();

                for(Street item : streets) {
                    List<Address> addressList = item.getAddresses();
                    for (Address address : addressList) {
                        List<Visit> visits = address.getVisits();
                        for (Visit visit : visits) {
                            if ((visit.getHouseHolder() != 0) && (bIsOpen)) {
                                HouseholdVisits.put(visit.getHouseHolder(), true);
                            }
                        }
                    }
                }
            }

            // Every person who is the householder of any visit. Persons not in this set pass the
            // first check unconditionally.
            HashMap<Long, Boolean> ContactHouseholdVisits = new HashMap<Long, Boolean>();
            for (Visit visit : realm.where(Visit.class).notEqualTo("houseHolder", 0).findAll()) {

                ContactHouseholdVisits.put(visit.getHouseHolder(), true);
            }

            // Householders of visits whose visitType is 12. Such a person is excluded unless it is
            // flagged as return visit, study, favourite or magazine route.
            HashMap<Long, Boolean> RVHouseholdVisits = new HashMap<Long, Boolean>();
            for (Visit visit : realm.where(Visit.class).equalTo("visitType", 12).findAll()) {

                RVHouseholdVisits.put(visit.getHouseHolder(), true);
            }

            List<PersonItem> listBeforeGroupReduce = new ArrayList<PersonItem>();
            for (Person person : MinistryManager.getInstance(realm).getPersons(realm)) {

                // A person starts as included when it is not a householder of any visit, or when
                // its first visit info is not of type 3 and it is marked interested.
                boolean bInServiceArea = !ContactHouseholdVisits.containsKey(person.getId()) || (!((person.getInfo().size() > 0) && (person.getInfo().get(0).getVisitType() == 3)) && person.isInterested());

                boolean bHidden = person.isHidden();
                if ((bHidden == false) && (HouseholdVisits.containsKey(person.getId()))) {
                    if (!person.isReturnVisit() && !person.isBibleStudy() && !person.isFavorite() &&
                            !person.isMagazineRoute() && !((person.getCustomTagsSet() != null) && (person.getCustomTagsSet().size() > 0)))
                        bHidden = true;
                }

                if (RVHouseholdVisits.containsKey( person.getId()))
                {
                    if (!person.isReturnVisit() && !person.isBibleStudy() && !person.isFavorite() &&
                            !person.isMagazineRoute())
                        bInServiceArea = false;
                }

                // Archive mode shows only hidden persons, and normal mode only non-hidden ones, so
                // the two result sets never overlap.
                if (includeArchived) {
                    if (!bHidden)
                        bInServiceArea = false;
                } else {
                    if (bHidden)
                        bInServiceArea = false;
                }

                if (bInServiceArea)
                {
                    // if all tags must match, do here
                    // if any tag is not set, filter the person
                    for (EReturnVisitTags tag : listTags)
                    {
                        bInServiceArea = false;
                        switch (tag) {
                            case eTypeReturnVisit:
                                bInServiceArea = person.isReturnVisit();
                                break;
                            case eTypeBibleStudy:
                                bInServiceArea = person.isBibleStudy();
                                break;
                            case eTypeMagazineRoute:
                                bInServiceArea = person.isMagazineRoute();
                                break;
                            case eTypeBookmark:
                                bInServiceArea = person.isFavorite();
                                break;
                            case eTypePriority:
                                bInServiceArea = person.getPriority() > 0;
                                break;
                            case eTypeVisitTime:
                                bInServiceArea = person.hasVisitTimeSet();
                                break;
                            case eTypeNoAtHome:
                                if (person.getInfo().size() > 0) {
                                    VisitInfo info = person.getInfo().get(0);
                                    // The not-at-home filter passes when the first visit info has
                                    // visitType 9 or 0. A person without visit info fails it.
                                    if ((info.getVisitType() == 9) || (info.getVisitType() == 0))
                                        bInServiceArea = true;
                                }
                                break;
                            case eTypeMan:
                                // Person type 1 passes the eTypeMan filter, type 0 eTypeWoman and
                                // type 3 eTypeCouple.
                                if (person.getType() == 1)
                                    bInServiceArea = true;
                                break;
                            case eTypeWoman:
                                if (person.getType() == 0)
                                    bInServiceArea = true;
                                break;
                            case eTypeCouple:
                                if (person.getType() == 3)
                                    bInServiceArea = true;
                                break;
                            case eTypePinned:
                                bInServiceArea = person.isPinnedToFront();
                                break;
                            case eTypePhone:
                                // any phone number
                                if (((person.getHomePhone() != null) && (!person.getHomePhone().isEmpty())) ||
                                        ((person.getCellPhone() != null) && (!person.getCellPhone().isEmpty())))
                                    bInServiceArea = true;
                                break;
                            case eTypeCellPhone:
                                // cell phone number only
                                if (((person.getCellPhone() != null) && (!person.getCellPhone().isEmpty())))
                                    bInServiceArea = true;
                                break;
                        }
                        if (!bInServiceArea)
                            break;
                    }
                }

                // all custom tags must be set
                if (bInServiceArea) {
                    // Every selected custom tag must be in the person's tag set.
                    for (String tag : listCustomTags) {
                        if (!person.getCustomTagsSet().contains(tag)) {
                            bInServiceArea = false;
                            break;
                        }
                    }
                }

                if (bInServiceArea) {
                    // An empty city list means no city restriction. Otherwise the person's city
                    // must equal one of the selected cities. Example: with cities {A, B}, a person
                    // in B passes and one in C is dropped.
                    if (listCities.size() > 0) {
                        bInServiceArea = false;
                        for (String city : listCities) {
                            if (person.getCity().equals(city)) {
                                bInServiceArea = true;
                                break;
                            }
                        }
                    }
                }
                // any of the selected neighborhoods must match
                if (bInServiceArea) {
                    if (listNeighborhoods.size() > 0) {
                        bInServiceArea = false;
                        for (String hood : listNeighborhoods) {
                            if (person.getSuburb().equals(hood)) {
                                bInServiceArea = true;
                                break;
                            }
                        }
                    }
                }

                // Survivors keep the person-query order. doGroup does the sorting afterwards.
                if (bInServiceArea)
                    listBeforeGroupReduce.add(new PersonItem(person, person.getId()));
            }
            listPersons = listBeforeGroupReduce;

            realm.close();
        }
    }

    /**
     * Opens the editor by id with request code 1, so onActivityResult rebuilds the tags and
     * redraws afterwards.
     */
    @Override
    public void onPersonClicked(Person person)
    {
        // opens the person dialog for editing
        final Intent intent = new Intent(this, PersonDialog.class);
        intent.putExtra("PersonID", person.getId());
        intent.putExtra("CreatedFromTerritory", false);
        intent.putExtra("CreateNew", false);

        startActivityForResult(intent, 1);
    }

    @Override
    public void onPersonLongClicked(Person person) {
        createLongClickDialog(person);
    }

    /**
     * The first filter run happens once the list fragment reports it is ready, so its initial
     * content is computed then.
     */
    @Override
    public void onListInitDone() {
        onTagUpdated();
    }

    /**
     * Fetches the inner map and applies the bar offset, then redraws. The default location is set
     * only once per activity. A person requested from the list is then focused and cleared.
     * Otherwise the camera saved by showList is restored, if there is one.
     */
    @Override
    public void onMapInitDone() {
        if (mMapOuterFragment != null) {
            mMapFragment = mMapOuterFragment.getFragment();
            mMapFragment.setOffsetY(tagButtonHeight);
            mMapFragment.updateMap();
            if (!mbMapPositionSet) {
                mbMapPositionSet = true;
                mMapFragment.setDefaultLocation();
            }
            if (showOnMapPerson != null) {
                mMapFragment.showOnMap(showOnMapPerson);
                showOnMapPerson = null;
            } else {
                if ((mCamPos != null) && (mMapFragment.getInternalMap() != null)) {
                    CameraUpdate update = CameraUpdateFactory.newCameraPosition(mCamPos);
                    mMapFragment.getInternalMap().moveCamera(update);
                }
            }
        }
    }

    /**
     * Starts a new return visit already placed at the position chosen on the map, with request
     * code 2.
     */
    @Override
    public void onAddPerson(final LatLng position) {

        final Intent intent = new Intent(this, PersonDialog.class);
        Person newPerson = new Person();
        newPerson.setPosition(position);
        newPerson.setReturnVisit(true);
        intent.putExtra("Person", newPerson);
        intent.putExtra("CreatedFromTerritory", false);
        intent.putExtra("CreateNew", true);

        startActivityForResult(intent, 2);
    }

    /**
     * Opens SelectItemToTagDlg with the map position and Type 1. Request code 3 redraws both views
     * on RESULT_OK.
     */
    @Override
    public void onTagPerson(LatLng position) {

        final Intent intent = new Intent(this, SelectItemToTagDlg.class);
        intent.putExtra("Position", position);
        intent.putExtra("Type", 1);
        startActivityForResult(intent, 3);
    }

    // ----------- List Fragment listener
    @Override
    public void onAddReturnVisit() {
        addNewReturnVisit();
    }

    @Override
    public void onBookmarkChanged(Person person) {
        // Un-favouriting a person whose only flag is favourite would remove it, unless it is the
        // householder of some visit. key stays -1 when the person is not found in the current
        // persons list.
        boolean bIsDisabledBookmark = false;
        if ((person.isFavorite()) && (!person.isBibleStudy()) && (!person.isMagazineRoute()) &&
                (!person.isReturnVisit())) {
            long key = -1;
            for (Person itemPerson : MinistryManager.getInstance(realm).getPersons(realm)) {
                if (itemPerson.getId() == person.getId()) {
                    key = itemPerson.getId();
                    break;
                }
            }
            Visit convertedVisit = realm.where(Visit.class).equalTo("houseHolder", key).findFirst();
            if (convertedVisit == null)
                bIsDisabledBookmark = true;
        }

        // A normal toggle flips the flag, redraws the list and persists the change. The
        // confirmation path instead flips the flag and removes the person, then re-filters through
        // onTagUpdated. Example: a favourite-only person with no householder visit goes through
        // the confirmation, while one that is a territory householder is simply un-favourited.
        if (!bIsDisabledBookmark) {
            person.setFavorite(!person.isFavorite());
            mListFragment.notifyData();
            MinistryManager.getInstance(realm).updatePerson(person);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.errPersonWillBeDeleted))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.strContinue), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            person.setFavorite(!person.isFavorite());
                            MinistryManager.getInstance(realm).removePerson(ReturnVisitsTab.this, realm, MinistryManager.getInstance(realm).getPersonKey(person));
                            onTagUpdated();
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                            };
                        }
                    })
                    .setNegativeButton(getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onSortChanged(ESort sortBy, EGroupBy groupBy, boolean decreasing) {

        // Direction is set first, then sort, then group. Each setter recomputes only when its
        // value actually changes. The list is then redrawn, the caption updated and the choice
        // saved.
        PersonFilteredArray.getInstance(this).setSortIncreasing(!decreasing);
        PersonFilteredArray.getInstance(this).setSortBy(sortBy);
        PersonFilteredArray.getInstance(this).setGroupBy(groupBy);

        onSortGroupUpdated();

        setNameOfSortButton();
        saveSortGroup(sortBy, groupBy, decreasing);
    }

    private void saveTags()
    {
        // Writes the count under "TagSize" and the keys under T_0, T_1 and so on. Keys left over
        // from a longer earlier save stay in the file but are never read, because loading reads
        // only "TagSize" entries. commit writes synchronously.
        SharedPreferences preferencesTags = getSharedPreferences("Tags", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencesTags.edit();

        List<String> tagList = new ArrayList<String>();
        Iterator it = mListSelectedTags.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Boolean> item = (Map.Entry) it.next();
            if (item.getValue().booleanValue()) {
                tagList.add(item.getKey());
            }
        }
        editor.putInt("TagSize", tagList.size());

        for (int i = 0; i < tagList.size(); i++) {
            editor.remove("T_" + i);
            editor.putString("T_" + i, tagList.get(i));
        }
        editor.commit();
    }

    public void saveShowArchived()
    {
        SharedPreferences preferencesTags = getSharedPreferences("Tags", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencesTags.edit();

        editor.putBoolean("archived", PersonFilteredArray.getInstance(this).isShowArchived() );
        editor.commit();
    }

    public void loadShowArchived()
    {
        SharedPreferences preferencesTags = getSharedPreferences("Tags", MODE_PRIVATE);
        // Without a stored value the archived view starts off.
        PersonFilteredArray.getInstance(this).showArchived(preferencesTags.getBoolean("archived", false));
    }

    /**
     * A stored key is accepted only if it is a built-in token or a custom tag some person still
     * carries. So a custom tag removed from every person stops filtering on the next start.
     * Unknown keys are silently dropped.
     */
    public void loadTags() {
        SharedPreferences preferencesTags = getSharedPreferences("Tags", MODE_PRIVATE);
        int size = preferencesTags.getInt("TagSize", 0);

        mListSelectedTags.clear();
        Set<String> validKeyCodes = new TreeSet<String>();
        validKeyCodes.add(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypeReturnVisit));
        validKeyCodes.add(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypeBibleStudy));
        validKeyCodes.add(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypeBookmark));
        validKeyCodes.add(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypeMagazineRoute));
        validKeyCodes.add(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypePriority));
        validKeyCodes.add(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypeVisitTime));
        validKeyCodes.add(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypePinned));
        validKeyCodes.add(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypeNoAtHome));
        validKeyCodes.add(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypePhone));
        validKeyCodes.add(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypeCellPhone));

        validKeyCodes.add(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypeMan));
        validKeyCodes.add(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypeWoman));
        validKeyCodes.add(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypeCouple));

        MinistryManager ministryManager = MinistryManager.getInstance(realm);
        for (Person person : ministryManager.getPersons(realm))
        {
            Set<String> tags = person.getCustomTagsSet();
            validKeyCodes.addAll(tags);
        }

        for (int i = 0; i < size; i++) {
            String str = null;
            str = preferencesTags.getString("T_" + i, null);
            if (str != null)
            {
                if (validKeyCodes.contains(str))
                    mListSelectedTags.put(str, true);
            }
        }
    }

    private void saveCities()
    {
        SharedPreferences preferencesTags = getSharedPreferences("Tags", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencesTags.edit();

        List<String> tagList = new ArrayList<String>();
        Iterator it = mListSelectedCitiesTags.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Boolean> item = (Map.Entry)it.next();
            if (item.getValue().booleanValue()) {
                tagList.add(item.getKey());
            }
        }
        editor.putInt("CitySize", tagList.size());

        for (int i = 0; i < tagList.size(); i++) {
            editor.remove("C_" + i);
            editor.putString("C_" + i, tagList.get(i));
        }
        editor.commit();
    }

    public void loadCities()
    {
        SharedPreferences preferencesTags = getSharedPreferences("Tags", MODE_PRIVATE);
        int size = preferencesTags.getInt("CitySize", 0);

        mListSelectedCitiesTags.clear();
        // Stored cities are kept only when some person still has that city. The same rule applies
        // to neighborhoods below.
        Set<String> validKeyCodes = new TreeSet<String>();
        MinistryManager ministryManager = MinistryManager.getInstance(realm);
        for (Person person : ministryManager.getPersons(realm))
        {
            validKeyCodes.add(person.getCity());
        }

        for (int i = 0; i < size; i++) {
            String str = null;
            str = preferencesTags.getString("C_" + i, null);
            if (str != null)
            {
                if (validKeyCodes.contains(str))
                    mListSelectedCitiesTags.put(str, true);
            }
        }
    }

    private void saveNeighborhoods()
    {
        SharedPreferences preferencesTags = getSharedPreferences("Tags", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencesTags.edit();

        List<String> tagList = new ArrayList<String>();
        Iterator it = mListSelectedNeighborhoodTags.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Boolean> item = (Map.Entry)it.next();
            if (item.getValue().booleanValue()) {
                tagList.add(item.getKey());
            }
        }
        editor.putInt("NHSize", tagList.size());

        for (int i = 0; i < tagList.size(); i++) {
            editor.remove("N_" + i);
            editor.putString("N_" + i, tagList.get(i));
        }
        editor.commit();
    }

    public void loadNeighborhoods()
    {
        SharedPreferences preferencesTags = getSharedPreferences("Tags", MODE_PRIVATE);
        int size = preferencesTags.getInt("NHSize", 0);

        mListSelectedNeighborhoodTags.clear();
        Set<String> validKeyCodes = new TreeSet<String>();
        MinistryManager ministryManager = MinistryManager.getInstance(realm);
        for (Person person : ministryManager.getPersons(realm))
        {
            validKeyCodes.add(person.getSuburb());
        }

        for (int i = 0; i < size; i++) {
            String str = null;
            str = preferencesTags.getString("N_" + i, null);
            if (str != null)
            {
                if (validKeyCodes.contains(str))
                    mListSelectedNeighborhoodTags.put(str, true);
            }
        }
    }

    /**
     * Sort, group and direction share the "Tags" preferences file with the filter selections,
     * under "sort", "group" and "dec".
     */
    public void saveSortGroup(ESort sortBy, EGroupBy groupBy, boolean decreasing)
    {
        SharedPreferences preferencesTags = getSharedPreferences("Tags", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencesTags.edit();

        editor.putString("sort", PublicConstants.ESort.token(sortBy));
        editor.putString("group", PublicConstants.EGroupBy.token(groupBy));
        editor.putBoolean("dec", decreasing);
        editor.commit();
    }

    public void saveColorBy(EColorBy colorBy)
    {
        SharedPreferences preferencesTags = getSharedPreferences("Tags", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencesTags.edit();

        editor.putString("color", PublicConstants.EColorBy.token(colorBy));
        editor.commit();
    }

    public void loadSortGroup()
    {
        SharedPreferences preferencesTags = getSharedPreferences("Tags", MODE_PRIVATE);
        // Missing preferences fall back to date sort, neighborhood grouping and ascending order,
        // the same defaults as the singleton. The setters then recompute only for values that
        // differ.
        ESort sortBy = PublicConstants.ESort.type(preferencesTags.getString("sort", PublicConstants.ESort.token(ESort.eSortByDate)));
        EGroupBy groupBy = PublicConstants.EGroupBy.type(preferencesTags.getString("group", PublicConstants.EGroupBy.token(EGroupBy.eByNeighborhood)));
        boolean dec = preferencesTags.getBoolean("dec", false);

        PersonFilteredArray.getInstance(this).setSortIncreasing(!dec);
        PersonFilteredArray.getInstance(this).setSortBy(sortBy);
        PersonFilteredArray.getInstance(this).setGroupBy(groupBy);
        setNameOfSortButton();
    }

    public void loadColorBy()
    {
        SharedPreferences preferencesTags = getSharedPreferences("Tags", MODE_PRIVATE);
        // Colouring defaults to by type. The caption is refreshed because in map view it shows the
        // colouring.
        EColorBy colorBy = PublicConstants.EColorBy.type(preferencesTags.getString("color", PublicConstants.EColorBy.token(EColorBy.eColorByType)));
        PersonFilteredArray.getInstance(this).setColorBy(colorBy);
        setNameOfSortButton();
    }


    @Override
    protected void onDestroy() {

        super.onDestroy();
    }
    // -----------  Tag Filter Dialog
    @Override
    public List<TagFilterDialog.TagItem> getAllTags() {
        // Returns the live list rather than a copy, so the dialog sees later rebuilds by
        // updateTagList.
        return mListAllTags;
    }

    @Override
    public List<TagFilterDialog.TagItem> getAllNeighborhoodTags() {
        return mListNeighborhoodTags;
    }

    @Override
    public List<TagFilterDialog.TagItem> getAllCitiesTags() {
        return mListCitiesTags;
    }

    @Override
    public Set<String> getSelectedTags() {
        // Returns a new sorted set holding only the keys whose value is true. Changing the set
        // does not affect the selection map.
        Set<String> lst = new TreeSet<String>();
        Iterator it = mListSelectedTags.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Boolean> item = (Map.Entry)it.next();
            if (item.getValue().booleanValue()) {
                lst.add(item.getKey());
            }
        }
        return lst;
    }

    @Override
    public Set<String> getSelectedNeighborhoodTags() {
        Set<String> lst = new TreeSet<String>();
        Iterator it = mListSelectedNeighborhoodTags.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Boolean> item = (Map.Entry)it.next();
            if (item.getValue().booleanValue()) {
                lst.add(item.getKey());
            }
        }
        return lst;
    }

    @Override
    public Set<String> getSelectedCitiesTags() {
        Set<String> lst = new TreeSet<String>();
        Iterator it = mListSelectedCitiesTags.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Boolean> item = (Map.Entry)it.next();
            if (item.getValue().booleanValue()) {
                lst.add(item.getKey());
            }
        }
        return lst;
    }

    @Override
    public boolean getShowArchived()
    {
        return PersonFilteredArray.getInstance(this).isShowArchived();
    }

    @Override
    public int getNumResults() {
        // The size of the grouped list. With best-visit grouping a person counted in several
        // groups is counted each time.
        return PersonFilteredArray.getInstance(this).getPersonList().size();
    }

    @Override
    public void onClearAllTags()
    {
        // Clears all three selections but leaves the archived flag as it is. The label and result
        // are updated, and all three stored lists are rewritten with size 0.
        mListSelectedTags.clear();
        mListSelectedNeighborhoodTags.clear();
        mListSelectedCitiesTags.clear();
        String str = getTagButtonLabel();
        if (str.length() == 0)
            buttonTags.setCaption(getString(R.string.strShowAllVisits) + "\n" + getString(R.string.strTapToChange));
        else
            buttonTags.setCaption(str);
        onTagUpdated();
        saveTags();
        saveNeighborhoods();
        saveCities();
    }

    @Override
    public void onTagChanged(String tag, String text, boolean sel, int type) {
        // type 0 is a tag, 1 a neighborhood and 2 a city. The map key is the text argument, which
        // the gender checks compare with the enum tokens.
        switch (type) {
            case 0:
                if (sel)
                {
                    // Man, woman and couple exclude each other. Built-in tags are combined with
                    // AND and a person has one type, so two of them together would always give an
                    // empty result. Selecting woman while man is on stores false for man and
                    // couple.
                    if (text.equals(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypeMan)))
                    {
                        mListSelectedTags.put(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypeWoman), false);
                        mListSelectedTags.put(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypeCouple), false);
                    } else if (text.equals(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypeWoman)))
                    {
                        mListSelectedTags.put(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypeMan), false);
                        mListSelectedTags.put(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypeCouple), false);
                    } else if (text.equals(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypeCouple)))
                    {
                        mListSelectedTags.put(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypeWoman), false);
                        mListSelectedTags.put(PersonFilteredArray.EReturnVisitTags.token(PersonFilteredArray.EReturnVisitTags.eTypeMan), false);
                    }
                }
                mListSelectedTags.put(text, sel);
                break;
            case 1:
                mListSelectedNeighborhoodTags.put(text, sel);
                break;
            case 2:
                mListSelectedCitiesTags.put(text, sel);
                break;
        }

        String str = getTagButtonLabel();
        if (str.length() == 0)
            buttonTags.setCaption(getString(R.string.strShowAllVisits) + "\n" + getString(R.string.strTapToChange));
        else
            buttonTags.setCaption(str);
        onTagUpdated();

        // Only the kind of selection that changed is written back to preferences.
        switch (type) {
            case 0:
                saveTags();
                break;
            case 1:
                saveNeighborhoods();
                break;
            case 2:
                saveCities();
                break;
        }
    }

    @Override
    public void onShowArchiveChanged(boolean archived) {
        // The archived marker leads the button label. onTagUpdated re-filters because archive mode
        // switches the result to hidden persons.
        PersonFilteredArray.getInstance(this).showArchived(archived);
        String str = getTagButtonLabel();
        if (str.length() == 0)
            buttonTags.setCaption(getString(R.string.strShowAllVisits) + "\n" + getString(R.string.strTapToChange));
        else
            buttonTags.setCaption(str);
        onTagUpdated();
        saveShowArchived();
    }

    @Override
    public void onColoringChanged(final EColorBy colorBy) {
        // Only the markers change, so the map is redrawn when visible and the list is left alone.
        // The colouring is saved for the next start.
        PersonFilteredArray.getInstance(this).setColorBy(colorBy);
        if (isMapView())
        {
            ReturnVisitsMapFragment mapFragment = mMapFragment;
            if (mapFragment != null)
                mapFragment.updateMap();
        }
        setNameOfSortButton();
        saveColorBy(colorBy);
    }
}
