/*
 * Runs the return-visit screen: a list or a map of persons, filtered by selected tags,
 * neighborhoods and cities, with options for sorting, grouping and map coloring. The selections
 * live in three string-to-Boolean maps on the activity. onTagUpdated turns their true entries into
 * lists for the process-wide PersonFilteredArray. Its doFilter rebuilds the matching persons from
 * the Realm database, and its addGroups orders them and builds a parallel list of group labels.
 * The list and map fragments take turns in one container and are refreshed through notifyData and
 * updateMap after every change. Filters, sort, grouping and coloring are saved to the "Tags"
 * shared preferences and reloaded in onCreate, but a saved instance state takes precedence when
 * the activity is recreated.
 */
package com.caldanix.fieldservice;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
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

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.ReturnVisitsTab.PersonFilteredArray.EReturnVisitTags;
import com.caldanix.fieldservice.TagFilterDialog.TagItem;
import com.caldanix.fieldservice.helpfunctions.AlphanumStringComparator;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.PositionHelper;
import com.caldanix.fieldservice.helpfunctions.PositionLocator;
import com.caldanix.fieldservice.helpfunctions.PublicConstants.EColorBy;
import com.caldanix.fieldservice.helpfunctions.PublicConstants.EGroupBy;
import com.caldanix.fieldservice.helpfunctions.PublicConstants.ESort;
import com.caldanix.fieldservice.internal.Address;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.Person;
import com.caldanix.fieldservice.internal.Street;
import com.caldanix.fieldservice.internal.Territory;
import com.caldanix.fieldservice.internal.Visit;
import com.caldanix.fieldservice.internal.VisitInfo;
import com.caldanix.fieldservice.ui.CommandListActionItem;
import com.caldanix.fieldservice.ui.CommandListAdaper;
import com.caldanix.fieldservice.ui.CommandListItem;
import com.caldanix.fieldservice.ui.DontShowAgainDialog;
import com.caldanix.fieldservice.ui.MinistryAssistantActivity;
import com.caldanix.fieldservice.ui.OverlayHelper;
import com.caldanix.fieldservice.ui.ThemeManager;
import com.caldanix.fieldservice.ui.TwoLinesButton;
import com.caldanix.fieldservice.ui.nowcards.NowCardListCreator;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.parceler.Parcels;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class ReturnVisitsTab
    extends MinistryAssistantActivity
    implements ReturnVisitsListFragment.OnListFragmentListener, ReturnVisitsMapFragment.OnMapFragmentListener, ReturnVisitsMapFragment.OnAddPersonListener, TagColorDialog.OnTagsColorListener, TagFilterDialog.OnTagsSetListener, TagSortDialog.OnTagsSortListener

{
    /**
     * Master list of filterable tags handed to the tag dialog: the eleven built-in tags followed
     * by every custom tag found on any person. updateTagList clears and refills it.
     */
    private final List<TagItem> mListAllTags = new ArrayList<TagItem>();

    /**
     * Neighborhood choices offered for filtering. It stays empty when the persons have fewer than
     * two distinct suburbs.
     */
    private final List<TagItem> mListNeighborhoodTags = new ArrayList<TagItem>();

    /**
     * City choices offered for filtering. It stays empty when the persons have fewer than two
     * distinct cities.
     */
    private final List<TagItem> mListCitiesTags = new ArrayList<TagItem>();

    /**
     * Selected built-in and custom tags, keyed by tag token. A false value means unselected.
     * onTagChanged sets entries to false instead of removing them, so every reader checks the
     * value and not only the key.
     */
    private final HashMap<String, Boolean> mListSelectedTags = new HashMap<String, Boolean>();

    /**
     * Selected neighborhoods keyed by the raw suburb string. The key can be the empty string,
     * which stands for persons without a suburb.
     */
    private final HashMap<String, Boolean> mListSelectedNeighborhoodTags = new HashMap<String, Boolean>();

    /**
     * Selected cities keyed by the raw city string. It uses the same true/false convention as the
     * other selection maps.
     */
    private final HashMap<String, Boolean> mListSelectedCitiesTags = new HashMap<String, Boolean>();

    private TwoLinesButton buttonTags;
    private TwoLinesButton buttonSort;
    /**
     * Measured height of the button bar, handed to the map as a vertical offset. It is zero until
     * the first layout pass has finished.
     */
    private int tagButtonHeight;

    private ReturnVisitsListFragment mListFragment;
    private ReturnVisitsMapFragment mMapFragment;
    /**
     * Outer map fragment. onCreate creates it, but only showMap attaches it to the container.
     * mMapFragment is the inner fragment taken from it and stays null until that map exists.
     */
    private MapOuterReturnVisitFragment mMapOuterFragment;
    /**
     * Set once the map has been moved to its default location. Later calls to onMapInitDone then
     * keep the camera instead of jumping back.
     */
    private boolean mbMapPositionSet = false;
    /**
     * Person queued by the show-on-map command. onMapInitDone centers on it once the map is ready
     * and then clears it.
     */
    private Person showOnMapPerson = null;
    /**
     * Camera position saved by showList. It is restored when the map comes back and no person is
     * queued.
     */
    private CameraPosition mCamPos = null;
    /**
     * True while the map fragment occupies the container. It decides the sort button's role, the
     * toggle icon and back handling.
     */
    private boolean mbMapVisible = false;

    private MenuItem mSearchMenuItem;
    private SearchView mSearchView;
    /**
     * Person waiting for a location fix. It is kept in a field because setPersonPosition runs
     * later, after the asynchronous permission request returns.
     */
    private Person personToSetPositionFor = null;

    public ReturnVisitsTab()
    {
        super(R.layout.returnvisittab);
    }

    /**
     * Rebuilds mListAllTags, mListNeighborhoodTags and mListCitiesTags from the persons currently
     * in the database. It has to run before getTagButtonLabel, which only names selected tags that
     * appear in mListAllTags.
     */
    private void updateTagList()
    {
        mListAllTags.clear();

        // Built-in tags come first, in a fixed order. Each is keyed by the enum name that token
        // returns, so PersonFilteredArray.setTags can map the key back with convert.
        mListAllTags.add(new TagItem(EReturnVisitTags.token(EReturnVisitTags.eTypeReturnVisit), getString(R.string.textTagReturnVisit),
                0, R.drawable.ic_return_visit));
        mListAllTags.add(new TagItem(EReturnVisitTags.token(EReturnVisitTags.eTypeBibleStudy), getString(R.string.textTagBibleStudy), 0,
                R.drawable.ic_book_small));
        mListAllTags.add(new TagItem(EReturnVisitTags.token(EReturnVisitTags.eTypeBookmark), getString(R.string.textTagBookmark), 0,
                R.drawable.ic_bookmark));
        mListAllTags.add(new TagItem(EReturnVisitTags.token(EReturnVisitTags.eTypeMagazineRoute), getString(R.string.textTagMagazines), 0,
                R.drawable.ic_magazine));
        mListAllTags.add(new TagItem(EReturnVisitTags.token(EReturnVisitTags.eTypePriority), getString(R.string.textTagPriority), 3,
                R.drawable.ic_priority));
        mListAllTags.add(new TagItem(EReturnVisitTags.token(EReturnVisitTags.eTypeVisitTime), getString(R.string.textTagVisitTime), 3,
                R.drawable.ic_alarm));
        mListAllTags.add(new TagItem(EReturnVisitTags.token(EReturnVisitTags.eTypePinned), getString(R.string.textTagPinned), 3,
                R.drawable.ic_star));
        mListAllTags.add(new TagItem(EReturnVisitTags.token(EReturnVisitTags.eTypeNoAtHome), getString(R.string.textTagNoAtHome), 3,
                R.drawable.ic_door));
        mListAllTags.add(new TagItem(EReturnVisitTags.token(EReturnVisitTags.eTypeMan), getString(R.string.textTagMan), 2, R.drawable.ic_man));
        mListAllTags.add(new TagItem(EReturnVisitTags.token(EReturnVisitTags.eTypeWoman), getString(R.string.textTagWoman), 2, R.drawable.ic_woman));
        mListAllTags.add(new TagItem(EReturnVisitTags.token(EReturnVisitTags.eTypeCouple), getString(R.string.textTagCouple), 2, R.drawable.ic_couple));

        // These TreeSets are ordered by the locale Collator. They keep names sorted and drop
        // entries whose names collate as equal, so a custom tag used by many persons appears once.
        Set<TagItem> customTags = new TreeSet<TagItem>(new Comparator<TagItem>() {
            @Override
            public int compare(TagItem tagItem, TagItem tagItem2)
            {
                return Collator.getInstance().compare(tagItem.name, tagItem2.name);
            }
        });
        // Display text for an empty suburb or city. The key stays the empty string, so selecting
        // it still matches persons whose field is empty.
        String strEmpty = getString(R.string.suburbEmpty);
        Set<TagItem> neighborHoods = new TreeSet<TagItem>(new Comparator<TagItem>() {
            @Override
            public int compare(TagItem tagItem, TagItem tagItem2)
            {
                return Collator.getInstance().compare(tagItem.name, tagItem2.name);
            }
        });
        Set<TagItem> cities = new TreeSet<TagItem>(new Comparator<TagItem>() {
            @Override
            public int compare(TagItem tagItem, TagItem tagItem2)
            {
                return Collator.getInstance().compare(tagItem.name, tagItem2.name);
            }
        });

        List<Person> listThisPersons = MinistryManager.getInstance(realm).getPersons(realm);
        for (Person person : listThisPersons)
        {
            String strNeighborhood = person.getSuburb();
            // Example: a person with suburb "" yields a TagItem whose key is "" and whose name is
            // the suburbEmpty text.
            String strNeighborhoodName = strNeighborhood.length() == 0 ? strEmpty : strNeighborhood;
            neighborHoods.add(new TagItem(strNeighborhood, strNeighborhoodName, 0, R.drawable.ic_address_small));

            String strCity = person.getCity();
            String strCityName = strCity.length() == 0 ? strEmpty : strCity;
            cities.add(new TagItem(strCity, strCityName, 0, R.drawable.ic_address_small));

            // Every custom tag of every person is collected here, and the set removes repeats.
            for (String strValue : person.getCustomTagsSet())
            {
                customTags.add(new TagItem(strValue, strValue, 1, R.drawable.ic_custom_tag_small));
            }
        }

        // Custom tags are appended after the built-in ones, already sorted by name.
        mListAllTags.addAll(customTags);

        mListNeighborhoodTags.clear();

        // With fewer than two distinct neighborhoods there is nothing to choose between. The list
        // then stays empty and any remembered neighborhood selection is cleared, so it cannot keep
        // filtering.
        if (neighborHoods.size() > 1)
        {
            mListNeighborhoodTags.addAll(neighborHoods);
            Collections.sort(mListNeighborhoodTags, new Comparator<TagItem>() {
                @Override
                public int compare(TagItem tagItem, TagItem tagItem2)
                {
                    return Collator.getInstance().compare(tagItem.name, tagItem2.name);
                }
            });
        }
        else
            mListSelectedNeighborhoodTags.clear();

        mListCitiesTags.clear();
        // Cities follow the same rule: when there is only one distinct city, the city selection is
        // cleared.
        if (cities.size() > 1)
        {
            mListCitiesTags.addAll(cities);
            Collections.sort(mListCitiesTags, new Comparator<TagItem>() {
                @Override
                public int compare(TagItem tagItem, TagItem tagItem2)
                {
                    return Collator.getInstance().compare(tagItem.name, tagItem2.name);
                }
            });
        }
        else
            mListSelectedCitiesTags.clear();
    }

    /**
     * Sets up the screen in a fixed order. It restores or loads the filter state, builds the tag
     * lists, attaches or reuses the fragments, wires the two buttons, and then loads sort,
     * grouping and coloring. Everything runs inside one try block whose exceptions are only logged
     * to Crashlytics when Fabric is initialized, so a failure leaves the screen partly set up
     * instead of crashing it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            if (Fabric.isInitialized())
                Crashlytics.getInstance().core.log("Start ReturnVisitsTab ");

            Log.v("ReturnVisitTag", "Activity State: onCreate()");
            super.onCreate(savedInstanceState);

            // mbRestart comes from the base class. When it is set after super.onCreate, the rest
            // of the setup is skipped.
            if (mbRestart)
                return;

            // On recreation the selections come from the bundle written by onSaveInstanceState.
            // Only true entries were saved there, so each restored key is stored as true. On a
            // fresh start the selections come from shared preferences instead.
            if (savedInstanceState != null)
            {
                // Restores sort direction, sort key and grouping into the shared
                // PersonFilteredArray, using the keys it wrote itself.
                PersonFilteredArray.getInstance(this).restoreInstanceState(savedInstanceState);

                List<String> listTagsSaved = savedInstanceState.getStringArrayList("tags");
                for (String strToken : listTagsSaved)
                    mListSelectedTags.put(strToken, true);

                List<String> listNeighbourHoodSaved = savedInstanceState.getStringArrayList("neighborhoods");
                for (String strNeighborHood : listNeighbourHoodSaved)
                    mListSelectedNeighborhoodTags.put(strNeighborHood, true);

                List<String> listCitySaved = savedInstanceState.getStringArrayList("cities");
                for (String strCity : listCitySaved)
                    mListSelectedCitiesTags.put(strCity, true);
            }
            else
            {
                // The load methods check stored values against the current persons, so tags,
                // cities and neighborhoods that no longer exist are dropped.
                loadTags();
                loadCities();
                loadNeighborhoods();
                loadShowArchived();
            }

            // Must come before getTagButtonLabel below, which walks mListAllTags to find the names
            // of selected tags.
            updateTagList();

            // Fragments are looked up by tag first. After recreation the framework's restored
            // instance is reused, instead of a second list fragment being stacked in the
            // container.
            mListFragment = (ReturnVisitsListFragment) getSupportFragmentManager().findFragmentByTag("PersonListFragment");
            if (mListFragment == null)
            {
                mListFragment = new ReturnVisitsListFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.frgmCont, mListFragment, "PersonListFragment").commit();
            }

            // The map fragment is only created here; showMap attaches it. When a restored one is
            // found, its inner map fragment is picked up right away.
            mMapOuterFragment = (MapOuterReturnVisitFragment) getSupportFragmentManager().findFragmentByTag("PersonMapFragment");
            if (mMapOuterFragment == null)
                mMapOuterFragment = new MapOuterReturnVisitFragment();
            else
                 mMapFragment = mMapOuterFragment.getFragment();

            buttonTags = (TwoLinesButton) findViewById(R.id.buttonEditTags);
            buttonSort = (TwoLinesButton) findViewById(R.id.buttonSort);
            final View buttonLayout = findViewById(R.id.buttonLayout);

            // An empty label means no filter is active. The caption then shows the filter header
            // and the "none" text on two lines.
            String strTags = getTagButtonLabel();
            if (strTags.length() == 0)
                buttonTags.setCaption(getString(R.string.textHeaderFilterTags) + "\n" + getString(R.string.textTagNone));
            else
                buttonTags.setCaption(strTags);

            buttonTags.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // Showing the dialog can throw. The exception is written to the SD log instead
                    // of ending the activity.
                    DialogFragment newFragment = new TagFilterDialog();
                    try
                    {
                        newFragment.show(getSupportFragmentManager(), "settags");
                    }
                    catch (Exception e)
                    {
                        LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
                    }

                }
            });

        // Sets the caption from the current values. loadSortGroup and loadColorBy below set it
        // again after reading preferences.
        setNameOfSortButton();

        buttonSort.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                // The same button has two roles. In map view it opens the coloring dialog with the
                // current coloring; in list view it opens the sort dialog with the sort key, the
                // grouping and a descending flag.
                if (isMapView())
                {
                    DialogFragment newFragment = new TagColorDialog();
                    Bundle bundle = new Bundle();
                    bundle.putString("Color", EColorBy.token(PersonFilteredArray.getInstance(ReturnVisitsTab.this).getColorBy()));
                    newFragment.setArguments(bundle);
                    newFragment.show(getSupportFragmentManager(), "color");
                }
                else
                {
                    DialogFragment newFragment = new TagSortDialog();
                    Bundle bundle = new Bundle();
                    bundle.putString("Sort", ESort.token(PersonFilteredArray.getInstance(ReturnVisitsTab.this).getSortBy()));
                    bundle.putString("Group", EGroupBy.token(PersonFilteredArray.getInstance(ReturnVisitsTab.this).getGroupBy()));
                    // The dialog works with a descending flag, the inverse of sortIncreasing.
                    // onSortChanged inverts it back.
                    bundle.putBoolean("Dec", !PersonFilteredArray.getInstance(ReturnVisitsTab.this).isSortIncreasing());
                    newFragment.setArguments(bundle);
                    // An IllegalStateException from showing the dialog is ignored, so the tap
                    // simply does nothing.
                    try
                    {
                        newFragment.show(getSupportFragmentManager(), "settags");
                    }
                    catch (IllegalStateException e)
                    {
                    }
                }
            }
        });

            // Pass the height of the button bar to the map once it has been laid out
            ViewTreeObserver vto = buttonLayout.getViewTreeObserver();
            // The listener removes itself after the first layout, so the offset is measured once.
            // If the map fragment does not exist yet, onMapInitDone applies tagButtonHeight later.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout()
                {
                    tagButtonHeight = buttonLayout.getHeight();
                    if (mMapOuterFragment != null)
                    {
                        mMapFragment = mMapOuterFragment.getFragment();

                        if (mMapFragment != null)
                            mMapFragment.setOffsetY(tagButtonHeight);
                    }
                    buttonLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });

            // Restores which view was showing; the menu and the sort button consult isMapView.
            if (savedInstanceState != null && savedInstanceState.containsKey("IsMapView"))
                mbMapVisible = savedInstanceState.getBoolean("IsMapView");

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.action_return_visits));

            // These run after buttonSort is assigned, because both end in setNameOfSortButton,
            // which writes that button's caption.
            loadSortGroup();
            loadColorBy();

            // A one-second delay lets the toolbar and buttons lay out before a tap-target prompt
            // is placed. With no persons yet, the prompt points at the add action in the toolbar;
            // otherwise it points at the tag button.
            if (MinistryManager.getInstance(realm).getPersons(realm).size() == 0)
            {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {

                        // Now we show the info button help
                        Toolbar bar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
                        int n = bar.getChildCount();
                        if (bar.getChildCount() >= 3)
                        {
                            // The add action's view is reached by position inside the toolbar's
                            // children. Each step checks the child count or type before going
                            // deeper.
                            View vv = bar.getChildAt(2);
                            if (vv instanceof ViewGroup)
                            {
                                ViewGroup group = (ViewGroup) vv;
                                if (group.getChildCount() >= 2)
                                {
                                    vv = group.getChildAt(2);
                                    OverlayHelper.showTapTargetPrompt(ReturnVisitsTab.this, vv, getString(R.string.tooltipWelcome), getString(R.string.tooltipAddButton), "RVAdd", R.drawable.ic_action_add_white);
                                }
                            }
                        }
                    }
                }, 1000);
            }
            else
            {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        // The prompt is anchored at the tag button's screen position, moved down
                        // by half the button height and right by pxFromDp(48). Example: a button
                        // at (0, 300) that is 96 px high gives (96, 348) if pxFromDp(48) returns
                        // 96.
                        int location[] = new int[2];
                        buttonTags.getLocationOnScreen(location);
                        location[1] += buttonTags.getHeight() / 2;
                        location[0] += HelpFunctions.pxFromDp(ReturnVisitsTab.this, 48);
                        OverlayHelper.showTapTargetPrompt(ReturnVisitsTab.this, location[0], location[1], getString(R.string.tooltipToggleTitle), getString(R.string.textToggleTip), "RVHelp", R.drawable.ic_information);
                    }
                }, 1000);
            }

            if (Fabric.isInitialized())
                Crashlytics.getInstance().core.log("End ReturnVisitsTab ");
        }
        catch (Exception e)
        {
            if (Fabric.isInitialized())
                Crashlytics.getInstance().core.logException(e);
        }
    }

    /**
     * Writes the sort button caption from PersonFilteredArray. In map view it is one line naming
     * the coloring. In list view it is two lines, the sort key and then the grouping, where
     * grouping by date reuses the sort-by-date text. An enum value without a case adds nothing for
     * its line.
     */
    private void setNameOfSortButton()
    {
        StringBuilder sb = new StringBuilder();
        if (isMapView())
        {
            switch (PersonFilteredArray.getInstance(this).getColorBy())
            {
                case eColorByDate:
                    sb.append(getString(R.string.textColorByDate));
                    break;
                case eColorByType:
                    sb.append(getString(R.string.textColorByType));
                    break;
            }
        }
        else
        {
            switch (PersonFilteredArray.getInstance(this).getSortBy())
            {
                case eSortByStreet:
                    sb.append(getString(R.string.textSortByStreet));
                    break;
                case eSortByDate:
                    sb.append(getString(R.string.textSortByDate));
                    break;
                case eSortByName:
                    sb.append(getString(R.string.textSortByName));
                    break;
            }
            sb.append("\n");

            switch (PersonFilteredArray.getInstance(this).getGroupBy())
            {
                case eByNeighborhood:
                    sb.append(getString(R.string.textGroupByNeighborhood));
                    break;
                case eByBestVisit:
                    sb.append(getString(R.string.textGroupByBestVisit));
                    break;
                case eByCity:
                    sb.append(getString(R.string.textGroupByCity));
                    break;
                case eByDate:
                    sb.append(getString(R.string.textSortByDate));
                    break;
                case eByPriority:
                    sb.append(getString(R.string.textGroupByPriority));
                    break;
                case eByScheduledTime:
                    sb.append(getString(R.string.textGroupByScheduledTime));
                    break;
                case eNoGrouping:
                    sb.append(getString(R.string.textGroupByNone));
                    break;
            }
        }

        buttonSort.setCaption(sb.toString());
    }

    /**
     * Joins the active filters into a comma-separated caption. The archived flag comes first, then
     * selected tags in mListAllTags order, then selected neighborhoods and cities in HashMap
     * iteration order. It returns an empty string when nothing is active, and callers then show
     * the header with the "none" text.
     */
    private String getTagButtonLabel()
    {
        StringBuilder sb = new StringBuilder();

        if (PersonFilteredArray.getInstance(this).isShowArchived())
            sb.append(getString(R.string.textShowArchived));

        for (int i = 0; i < mListAllTags.size(); i++)
        {
            // A selected tag only appears if it is also in mListAllTags. The containsKey check
            // comes before get, so a missing key is never unboxed.
            if (mListSelectedTags.containsKey(mListAllTags.get(i).tag) && mListSelectedTags.get(mListAllTags.get(i).tag))
            {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(mListAllTags.get(i).name);
            }
        }

        for (Map.Entry<String, Boolean> item : mListSelectedNeighborhoodTags.entrySet())
        {
            if (item.getValue())
            {
                if (sb.length() > 0)
                    sb.append(", ");

                // Empty suburb and city keys show the same placeholder text that the tag lists
                // use.
                if (item.getKey().length() == 0)
                    sb.append(getString(R.string.suburbEmpty));
                else
                    sb.append(item.getKey());
            }
        }

        for (Map.Entry<String, Boolean> item : mListSelectedCitiesTags.entrySet())
        {
            if (item.getValue())
            {
                if (sb.length() > 0)
                    sb.append(", ");

                if (item.getKey().length() == 0)
                    sb.append(getString(R.string.suburbEmpty));
                else
                    sb.append(item.getKey());
            }
        }

        return sb.toString();
    }

    /**
     * Pushes the current selections to PersonFilteredArray, which filters and regroups at once. It
     * then refreshes the list and, when it is visible, the map. Only keys whose value is true are
     * passed, so entries left as false have no effect.
     */
    private void onTagUpdated()
    {
        List<String> listTags = new ArrayList<String>();
        for (Map.Entry<String, Boolean> itemEntry : mListSelectedTags.entrySet())
        {
            if (itemEntry.getValue())
                listTags.add(itemEntry.getKey());
        }

        List<String> listNeighborhoods = new ArrayList<String>();
        for (Map.Entry<String, Boolean> itemEntry : mListSelectedNeighborhoodTags.entrySet())
        {
            if (itemEntry.getValue())
                listNeighborhoods.add(itemEntry.getKey());
        }

        List<String> listCities = new ArrayList<String>();
        for (Map.Entry<String, Boolean> itemEntry : mListSelectedCitiesTags.entrySet())
        {
            if (itemEntry.getValue())
                listCities.add(itemEntry.getKey());
        }

        PersonFilteredArray.getInstance(this).setTags(listTags, listNeighborhoods, listCities);
        if (mListFragment != null)
            mListFragment.notifyData();

        if (isMapView() && mMapFragment != null)
            mMapFragment.updateMap();
    }

    /**
     * Only the list needs a refresh here, because the PersonFilteredArray setters already
     * regrouped when sort or grouping changed.
     */
    private void onSortGroupUpdated()
    {
        mListFragment.notifyData();
    }

    /**
     * Builds three items each time the menu is created or invalidated: search with id 2, the
     * map/list toggle with id 0 and add with id 1. The toggle's icon depends on isMapView, so the
     * menu is invalidated after every switch.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        mSearchView = new SearchView(this);

        // Errors while configuring the search view are caught and logged, so the menu still gets
        // its items.
        try
        {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            mSearchView.setQueryRefinementEnabled(true);
            mSearchView.setQueryHint(getString(R.string.textSearchHint));

            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query)
                {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText)
                {
                    // Query refinement is enabled only while the search box is empty; typing turns
                    // it off. Returning false from both callbacks leaves the SearchView's default
                    // handling in place.
                    mSearchView.setQueryRefinementEnabled(newText.length() == 0);
                    return false;
                }
            });
        }
        catch (Exception e)
        {
            LogToSD.write("Create search", HelpFunctions.getStackTrace(e));
        }

        // On the light theme every TextView inside the search view is colored white. The hint uses
        // alpha 0x80, that is 128 of 255, or about half opacity.
        if (ThemeManager.isLightTheme(this))
        {
            try
            {
                Collection<TextView> collection = findChildrenByClass(mSearchView, TextView.class);
                for (TextView textView : collection)
                {
                    textView.setTextColor(Color.WHITE);
                    textView.setHintTextColor(0x80ffffff);
                }
            }
            catch (Exception e)
            {
                LogToSD.write("Create search", HelpFunctions.getStackTrace(e));
            }
        }

        // Id 2 has no case in onOptionsItemSelected. With the collapse-action-view flag, a tap
        // expands the attached SearchView in place of the icon.
        mSearchMenuItem = menu.add(0, 2, 0, R.string.textSearch);
        MenuItem item = mSearchMenuItem.setIcon(R.drawable.ic_action_search);
        MenuItemCompat.setActionView(item, mSearchView);
        MenuItemCompat.setShowAsAction(mSearchMenuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // The toggle shows the list icon in map view and the map icon in list view, that is, the
        // view a tap switches to.
        if (isMapView())
            MenuItemCompat.setShowAsAction(menu.add(0, 0, 1, R.string.textShowMap).setIcon(R.drawable.ic_list), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        else
            MenuItemCompat.setShowAsAction(menu.add(0, 0, 1, R.string.textShowMap).setIcon(R.drawable.ic_map), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 2, getString(R.string.title_addreturnvisit)).setIcon(R.drawable.ic_action_add_white),
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * When the menu already exists, the hardware search key expands the search view and is
     * consumed. Otherwise the key falls through to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // 84 is the search key
        if (Build.VERSION.SDK_INT >= 8 && keyCode == 84)
        {
            if (mSearchMenuItem != null)
            {
                MenuItemCompat.expandActionView(mSearchMenuItem);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns every descendant of viewGroup whose class is clazz or a subclass of it. The search
     * is depth-first, and each parent is checked before its children.
     */
    public static <V extends View> Collection<V> findChildrenByClass(final ViewGroup viewGroup, final Class<V> clazz)
    {
        return gatherChildrenByClass(viewGroup, clazz, new ArrayList<V>());
    }

    /**
     * Adds into childrenFound and returns that same collection. A nested group that itself matches
     * is both added and searched.
     */
    private static <V extends View> Collection<V> gatherChildrenByClass(final ViewGroup viewGroup, final Class<V> clazz, final Collection<V> childrenFound)
    {
        for (int i = 0; i < viewGroup.getChildCount(); i++)
        {
            final View child = viewGroup.getChildAt(i);
            if (clazz.isAssignableFrom(child.getClass()))
            {
                // The unchecked cast is backed by the isAssignableFrom test just above.
                childrenFound.add((V) child);
            }
            if (child instanceof ViewGroup)
            {
                gatherChildrenByClass((ViewGroup) child, clazz, childrenFound);
            }
        }
        return childrenFound;
    }

    /**
     * Id 0 toggles between list and map, and id 1 starts a new return visit. Every item, handled
     * or not, is then passed on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 0:
            {
                if (isMapView())
                    showList();
                else
                    showMap();

                // Rebuilds the menu so the toggle icon follows the new view.
                supportInvalidateOptionsMenu();

                break;
            }
            case 1:
            {
                addNewReturnVisit();
                break;
            }
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens PersonDialog with a new person flagged as a return visit. With request code 2,
     * onActivityResult refilters and refreshes list and map on RESULT_OK or result 2.
     */
    private void addNewReturnVisit()
    {
        Intent inPerson = new Intent(this, PersonDialog.class);
        Person person = new Person();
        person.setReturnVisit(true);
        inPerson.putExtra("Person", Parcels.wrap(person));
        inPerson.putExtra("CreatedFromTerritory", false);
        inPerson.putExtra("CreateNew", true);
        startActivityForResult(inPerson, 2);
    }

    /**
     * Starts a new return visit at the same place as src. Only position, address, city and suburb
     * are copied; name, tags and the rest are not.
     */
    private void duplicateReturnVisit(Person src)
    {
        Intent inPerson = new Intent(this, PersonDialog.class);
        Person person = new Person();
        person.setReturnVisit(true);
        person.setPosition(src.getPosition());
        person.setAddress(src.getAddress());
        person.setCity(src.getCity());
        person.setSuburb(src.getSuburb());
        inPerson.putExtra("Person", Parcels.wrap(person));
        inPerson.putExtra("CreatedFromTerritory", false);
        inPerson.putExtra("CreateNew", true);
        startActivityForResult(inPerson, 2);
    }

    /**
     * Shows the long-press command list for a person, with entries chosen from the person's state.
     * The number given to each CommandListActionItem is the id that the click handler switches on,
     * so the two must stay in step when an entry is added or changed.
     */
    protected void createLongClickDialog(final Person person)
    {
        if (person == null)
            return;

        // Indexes 2, 3 and 4 of this string array are used as entry labels below.
        String strItems[] = getResources().getStringArray(R.array.actionReturnVisit);
        ListView listView = new ListView(this);
        final ArrayList<CommandListItem> listItems = new ArrayList<CommandListItem>();

        listItems.add(new CommandListActionItem(getString(R.string.actionShare), R.drawable.ic_action_share, 0));

        // Bookmark
        if (!person.isFavorite())
            listItems.add(new CommandListActionItem(strItems[3], R.drawable.ic_bookmark_big, 1));
        else
            listItems.add(new CommandListActionItem(strItems[4], R.drawable.ic_bookmark_big, 1));

        // Attaching to a territory is offered only when at least one territory exists.
        if (MinistryManager.getInstance(realm).getTerritories(realm).size() > 0)
            listItems.add(new CommandListActionItem(getString(R.string.addToTT), R.drawable.ic_add_to_territory, 8));

        // Showing on the map and navigating need a position. Id 3 covers both cases: setting a
        // missing position, or acting on an existing one.
        if (person.getPosition() != null)
        {
            if (!isMapView())
                listItems.add(new CommandListActionItem(getString(R.string.textShowMap), R.drawable.ic_on_map, 5));
            listItems.add(new CommandListActionItem(getString(R.string.textNavigate), R.drawable.ic_navigate, 4));
            listItems.add(new CommandListActionItem(getString(R.string.textUpdatePosition), R.drawable.ic_atom, 3));
        }
        else
            listItems.add(new CommandListActionItem(getString(R.string.textSetPosition), R.drawable.ic_atom, 3));
        if (person.isPinnedToFront())
            listItems.add(new CommandListActionItem(getString(R.string.textRemovePinned), R.drawable.ic_star_remove, 7));
        else
            listItems.add(new CommandListActionItem(getString(R.string.textPinToFront), R.drawable.ic_star_remove, 7));

        listItems.add(new CommandListActionItem(getString(R.string.textRemoveArchive), R.drawable.ic_archive, 9));
        if (person.isHidden())
            listItems.add(new CommandListActionItem(getString(R.string.textRemoveRVArchive), R.drawable.ic_restore_from_trash, 6));
        else
            listItems.add(new CommandListActionItem(getString(R.string.textArchive), R.drawable.ic_delete, 6));
        listItems.add(new CommandListActionItem(strItems[2], R.drawable.ic_export, 2));

        final AlertDialog.Builder builder = new AlertDialog.Builder(ReturnVisitsTab.this);
        builder.setTitle(getString(R.string.optionsTitle));
        // mbIsLightTheme comes from the base class and picks how the dialog background is treated.
        if (mbIsLightTheme)
            builder.setInverseBackgroundForced(true);
        else
            listView.setCacheColorHint(Color.TRANSPARENT);

        final AlertDialog alertDialog = builder.create();
        listView.setAdapter(new CommandListAdaper(ReturnVisitsTab.this, listItems));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                try
                {
                    // The dialog is dismissed before the action runs; a failure to dismiss is
                    // ignored.
                    alertDialog.dismiss();
                }
                catch (Exception e)
                {
                }

                // The person may have been removed while the dialog was open. When isValid()
                // reports false, every action is skipped.
                if (!person.isValid())
                    return;

                switch ((int) id)
                {
                    // Share offers three channels: which 0 sends text, 1 sends data, and anything
                    // else sends a vCard. The subject starts with "MA Export" and adds ": " plus
                    // the name, or the address when the name is empty.
                    case 0:
                    {
                        CharSequence actionItems[] = new CharSequence[]{
                                getString(R.string.actionMail),
                                getString(R.string.actionLocalShare),
                                getString(R.string.actionContact) };
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(ReturnVisitsTab.this);
                        builder2.setTitle(getString(R.string.actionShare));
                        builder2.setItems(actionItems, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                StringBuilder strSubject = new StringBuilder();
                                strSubject.append("MA Export");
                                if (person.getName() != null && person.getName().length() > 0)
                                    strSubject.append(": ").append(person.getName());
                                else if (person.getAddress() != null && person.getAddress().length() > 0)
                                    strSubject.append(": ").append(person.getAddress());

                                if (which == 0)
                                    HelpFunctions.sendPersonAsText(ReturnVisitsTab.this, strSubject.toString(), person);
                                else if (which == 1)
                                    HelpFunctions.sendPersonAsData(realm, ReturnVisitsTab.this, strSubject.toString(), person);
                                else
                                    HelpFunctions.sendPersonAsvCard(ReturnVisitsTab.this, strSubject.toString(), person);

                            }
                        });
                        builder2.create().show();
                    }
                    break;
                    case 1:
                        onBookmarkChanged(person);
                        break;
                    // Deletion waits for confirmation. The message lists the address and the name,
                    // each on its own line when present.
                    case 2:
                    {
                        AlertDialog.Builder builder3 = new AlertDialog.Builder(ReturnVisitsTab.this);
                        String strName = new String();
                        if (person.getAddress() != null && person.getAddress().length() > 0)
                            strName += person.getAddress();
                        if (person.getName() != null && person.getName().length() > 0)
                        {
                            if (strName.length() > 0)
                                strName += "\n";

                            strName += person.getName();
                        }

                        builder3.setMessage(getString(R.string.textConfirmDelete) + "\n" + strName)
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.btnYes), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        // If person exists in a territory, we only clear its flags,
                                        // otherwise we delete the person completely.
                                        Visit visit = personExistInTerritory(person);
                                        if (visit != null)
                                        {
                                            // Clearing interested and the flags changes what the
                                            // list shows. doFilter leaves out a person who has a
                                            // territory visit and is not interested, so the person
                                            // disappears from this screen while the territory
                                            // keeps the visit.
                                            person.setReturnVisit(false);
                                            person.setBibleStudy(false);
                                            person.setMagazineRoute(false);
                                            person.setFavorite(false);
                                            person.setPriority(0);
                                            person.setInterested(false);
                                            visit.setType(3);
                                            MinistryManager.getInstance(realm).updatePerson(person);
                                        }
                                        else
                                        {
                                            long key = MinistryManager.getInstance(realm).getPersonKey(person);
                                            MinistryManager.getInstance(realm).removePerson(ReturnVisitsTab.this, realm, key);
                                        }

                                        // The study count is recomputed because a Bible study may
                                        // have been removed. onTagUpdated then refilters the list
                                        // and map.
                                        HelpFunctions.updateNumberOfStudies(realm, getBaseContext());
                                        onTagUpdated();
                                    }
                                })
                                .setNegativeButton(getString(R.string.btnNo), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.cancel();
                                    }
                                });
                        builder3.create().show();
                    }
                    break;
                    // Without a position, the location flow runs behind a permission check through
                    // the PermissionsDispatcher companion class. With a position, the position is
                    // cleared on the person and through PositionLocator, list and map are
                    // refreshed, and the person is saved.
                    case 3:
                        if (person != null)
                        {
                            if (person.getPosition() == null)
                            {
                                personToSetPositionFor = person;
                                ReturnVisitsTabPermissionsDispatcher.setPersonPositionWithPermissionCheck(ReturnVisitsTab.this);
                            }
                            else
                            {
                                // Any open info window is closed before the position is removed.
                                if (mMapFragment != null)
                                    mMapFragment.hideInfoWindow();

                                person.setPosition(null);
                                PositionLocator.updateVisitPosition(realm, null, person);
                                mListFragment.notifyData();
                                if (mMapFragment != null)
                                    mMapFragment.updateMap();
                                MinistryManager.getInstance(realm).updatePerson(person);
                            }
                        }
                        break;
                    case 4:
                        PositionHelper.navigateTo(person.getPosition(), ReturnVisitsTab.this);
                        break;

                    // The person is queued and the map shown. onMapInitDone centers on the person
                    // once the map is ready.
                    case 5:
                    {
                        showOnMapPerson = person;
                        showMap();
                        supportInvalidateOptionsMenu();
                    }
                    break;

                    // Toggles the archive flag, then rebuilds the tag lists and the filtered list.
                    // Archived and non-archived persons are never listed together, so the person
                    // leaves the current view.
                    case 6:
                    {
                        person.setHidden(!person.isHidden());
                        MinistryManager.getInstance(realm).updatePerson(person);
                        updateTagList();
                        PersonFilteredArray.getInstance(ReturnVisitsTab.this).update();
                        mListFragment.notifyData();
                        if (mMapFragment != null)
                            mMapFragment.updateMap();
                    }
                    break;
                    // Flips pinning and resets the pinned-visit list kept by NowCardListCreator.
                    // The list on this screen is not refreshed here.
                    case 7:
                    {
                        person.setPinnedToFront(!person.isPinnedToFront());
                        MinistryManager.getInstance(realm).updatePerson(person);
                        NowCardListCreator.resetPinnedVisits();
                    }
                    break;
                    // The attach dialog receives the person's key under PersonID.
                    case 8:
                    {
                        DialogFragment newFragment = new AttachRVToTerritoryDlg();
                        Bundle bundle = new Bundle();
                        bundle.putLong("PersonID", MinistryManager.getInstance(realm).getPersonKey(person));
                        newFragment.setArguments(bundle);
                        newFragment.show(getSupportFragmentManager(), "attach");
                    }
                    break;
                    case 9:
                        duplicateReturnVisit(person);
                        break;
                }
            }
        });

        alertDialog.setView(listView);
        alertDialog.show();

        // Margins are set only after show(), once the list has layout params from the dialog. The
        // list gets an 8 dp top margin.
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
        p.setMargins(0, (int) HelpFunctions.pxFromDp(this, 8), 0, 0);
    }

    /**
     * Runs once fine-location permission is available. The LatLng passed to the listener is not
     * read here; the person is saved as PositionLocator left it, and then list and map are
     * refreshed.
     */
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    void setPersonPosition()
    {
        final Person person = personToSetPositionFor;
        PositionLocator.showUpdatePositionDialog(realm, person, ReturnVisitsTab.this, new PositionLocator.PositionFoundListener() {
            @Override
            public void onPositionFound(LatLng pos)
            {
                MinistryManager.getInstance(realm).updatePerson(person);
                mListFragment.notifyData();
                if (mMapFragment != null)
                    mMapFragment.updateMap();
            }
        });
    }

    /**
     * Explains the location request before the system prompt appears. OK continues the request and
     * Cancel aborts it.
     */
    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
    void showRationaleForPosition(final PermissionRequest request)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialogPositionRequest).setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        request.proceed();
                    }
                }).setNegativeButton(com.fourmob.datetimepicker.R.string.btnCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        request.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Logs the refusal and briefly tells the user that location access was denied.
     */
    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    void showDeniedForPosition()
    {
        LogToSD.write("Permission denied", "ACCESS_FINE_LOCATION");
        Toast.makeText(this, getString(R.string.dialogPermissionFail), Toast.LENGTH_SHORT).show();
    }

    /**
     * Forwards the result to the dispatcher, which then calls setPersonPosition or
     * showDeniedForPosition.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ReturnVisitsTabPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Switches the container to the map after showing a tip dialog under the DontShowMap key. The
     * previous back-stack entry is popped before the new one is added, so repeated toggling does
     * not pile up entries. mMapFragment is still null on the first switch, and onMapInitDone then
     * does the update.
     */
    protected void showMap()
    {
        mbMapVisible = true;
        DontShowAgainDialog dlgTip = new DontShowAgainDialog(this, getString(R.string.tipReturnVisitMap), "DontShowMap");
        dlgTip.show();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft2 = fm.beginTransaction();
        ft2.replace(R.id.frgmCont, mMapOuterFragment, "PersonMapFragment");
        fm.popBackStack();
        ft2.addToBackStack(null);
        ft2.commit();

        if (mMapFragment != null)
            mMapFragment.updateMap();

        setNameOfSortButton();
        // The sort button becomes the coloring button and gets a palette icon.
        buttonSort.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_palette, 0, 0, 0);
    }

    /**
     * Switches back to the list. It first saves the camera, so onMapInitDone can restore the view
     * when the map returns.
     */
    protected void showList()
    {
        mbMapVisible = false;

        if (mMapFragment != null)
        {
            if (mMapFragment.getInternalMap() != null)
                mCamPos = mMapFragment.getInternalMap().getCameraPosition();
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft2 = fm.beginTransaction();
        ft2.replace(R.id.frgmCont, mListFragment, "PersonListFragment");
        fm.popBackStack();
        ft2.addToBackStack(null);
        ft2.commit();

        setNameOfSortButton();
        buttonSort.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort, 0, 0, 0);
    }

    protected boolean isMapView()
    {
        return mbMapVisible;
    }

    /**
     * With the navigation drawer open, the activity finishes. From the map, the list is shown
     * before the default back handling runs.
     */
    @Override
    public void onBackPressed()
    {
        if (mDrawer.isDrawerOpen(Gravity.LEFT))
            finish();
        else
        {
            if (isMapView())
                showList();

            super.onBackPressed();
        }
    }

    @Override
    protected void onResume()
    {
        HelpFunctions.restartIfImported(this);
        super.onResume();
    }

    /**
     * Saves the view mode, PersonFilteredArray's sort state and the three selections under the
     * keys onCreate reads back. Only true entries are written, which is why onCreate stores every
     * restored key as true.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean("IsMapView", isMapView());

        PersonFilteredArray.getInstance(this).saveInstanceState(outState);

        List<String> listTagsSaved = new ArrayList<String>();
        for (Map.Entry<String, Boolean> item : mListSelectedTags.entrySet())
        {
            if (item.getValue())
                listTagsSaved.add(item.getKey());
        }
        // The cast holds because the list was created as an ArrayList just above.
        outState.putStringArrayList("tags", (ArrayList<String>) listTagsSaved);

        List<String> listNeighbourHoodSaved = new ArrayList<String>();
        for (Map.Entry<String, Boolean> item : mListSelectedNeighborhoodTags.entrySet())
        {
            if (item.getValue())
                listNeighbourHoodSaved.add(item.getKey());
        }
        outState.putStringArrayList("neighborhoods", (ArrayList<String>) listNeighbourHoodSaved);

        List<String> listCitySaved = new ArrayList<String>();
        for (Map.Entry<String, Boolean> item : mListSelectedCitiesTags.entrySet())
        {
            if (item.getValue())
                listCitySaved.add(item.getKey());
        }
        outState.putStringArrayList("cities", (ArrayList<String>) listCitySaved);

        super.onSaveInstanceState(outState);
    }

    /**
     * Request 1 comes from editing a person, 2 from creating one, and 3 from the tag-selection
     * dialog. For PersonDialog, RESULT_OK and result 2 both mean the data changed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // An edit may add or remove tags, so the tag lists and the filtered list are rebuilt. With
        // result 2 the current selections are applied again through onTagUpdated as well.
        if (requestCode == 1)
        {
            if (resultCode == RESULT_OK || resultCode == 2)
            {
                updateTagList();
                PersonFilteredArray.getInstance(this).update();

                if (resultCode == 2)
                {
                    mListFragment.notifyData();
                    if (isMapView() && mMapFragment != null)
                        mMapFragment.updateMap();
                    onTagUpdated();
                }
                else
                {
                    mListFragment.notifyData();
                    mListFragment.notifyData();
                }

                // Refreshes the map's info window after an edit.
                if (isMapView() && mMapFragment != null)
                    mMapFragment.updateInfoWindow();
            }
        }
        else if (requestCode == 2)
        {
            if (resultCode == RESULT_OK || resultCode == 2)
            {
                PersonFilteredArray.getInstance(this).update();
                mListFragment.notifyData();
                if (mMapFragment != null)
                    mMapFragment.updateMap();
            }
        }
        else if (requestCode == 3)
        {
            if (resultCode == RESULT_OK)
            {
                mListFragment.notifyData();
                if (mMapFragment != null)
                    mMapFragment.updateMap();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the first Visit whose houseHolder equals the person's id, or null when the person
     * has no territory visit.
     */
    private Visit personExistInTerritory(Person person)
    {
        long idx = person.getId();
        return realm.where(Visit.class).equalTo("houseHolder", idx).findFirst();
    }

    /**
     * Edits an existing person. Request code 1 sends the result to the tag and list refresh in
     * onActivityResult.
     */
    @Override
    public void onPersonClicked(Person person)
    {
        Intent inPerson = new Intent(this, PersonDialog.class);
        inPerson.putExtra("Person", Parcels.wrap(person));
        inPerson.putExtra("CreatedFromTerritory", false);
        inPerson.putExtra("CreateNew", false);
        startActivityForResult(inPerson, 1);
    }

    @Override
    public void onPersonLongClicked(Person person)
    {
        createLongClickDialog(person);
    }

    /**
     * The first filtering pass happens here, once the list fragment can show data.
     */
    @Override
    public void onListInitDone()
    {
        onTagUpdated();
    }

    /**
     * Called when the inner map is ready. It applies the button-bar offset and draws the markers,
     * and moves to the default location only the first time per activity instance. It then centers
     * on a queued person, or failing that restores the saved camera.
     */
    @Override
    public void onMapInitDone()
    {
        if (mMapOuterFragment != null)
        {
            mMapFragment = mMapOuterFragment.getFragment();

            mMapFragment.setOffsetY(tagButtonHeight);

            mMapFragment.updateMap();
            if (!mbMapPositionSet)
            {
                mbMapPositionSet = true;
                mMapFragment.setDefaultLocation();
            }

            if (showOnMapPerson != null)
            {
                mMapFragment.showOnMap(showOnMapPerson);
                showOnMapPerson = null;
            }
            else if (mCamPos != null && mMapFragment.getInternalMap() != null)
            {
                CameraUpdate camUpd1 = CameraUpdateFactory.newCameraPosition(mCamPos);
                mMapFragment.getInternalMap().moveCamera(camUpd1);
            }
        }
    }

    /**
     * Creates a return visit at the given map position through PersonDialog. Request code 2
     * handles the result the same way as for addNewReturnVisit.
     */
    @Override
    public void onAddPerson(LatLng position)
    {
        Intent inPerson = new Intent(this, PersonDialog.class);
        Person person = new Person();
        person.setPosition(position);
        person.setReturnVisit(true);
        inPerson.putExtra("Person", Parcels.wrap(person));
        inPerson.putExtra("CreatedFromTerritory", false);
        inPerson.putExtra("CreateNew", true);
        startActivityForResult(inPerson, 2);
    }

    /**
     * Opens SelectItemToTagDlg with the position and Type 1. A RESULT_OK under request code 3
     * refreshes list and map.
     */
    @Override
    public void onTagPerson(LatLng position)
    {
        Intent inPerson = new Intent(this, SelectItemToTagDlg.class);
        inPerson.putExtra("Position", position);
        inPerson.putExtra("Type", 1);
        startActivityForResult(inPerson, 3);
    }

    @Override
    public void onAddReturnVisit()
    {
        addNewReturnVisit();
    }

    /**
     * Toggles the bookmark. When the person has the bookmark but is not a Bible study, magazine
     * route or return visit, and has no territory visit, removal asks for confirmation and then
     * deletes the person outright.
     */
    @Override
    public void onBookmarkChanged(final Person person)
    {
        boolean bConfirm = false;
        if (person.isFavorite())
        {
            if (!person.isBibleStudy() && !person.isMagazineRoute() && !person.isReturnVisit())
            {
                // Check if person exists in a territory
                long idx = -1;
                // The loop yields the person's own id when the person is in the list, otherwise
                // idx stays -1. Example: a listed person with id 42 queries visits with
                // houseHolder 42.
                List<Person> persons = MinistryManager.getInstance(realm).getPersons(realm);

                for (Person person2 : persons)
                {
                    if (person2.getId() == person.getId())
                    {
                        idx = person2.getId();
                        break;
                    }
                }

                Visit visit = realm.where(Visit.class).equalTo("houseHolder", idx).findFirst();
                if (visit == null)
                    bConfirm = true;
            }
        }

        if (!bConfirm)
        {
            // Adding a bookmark, or removing one from a person with other roles, is a plain toggle
            // followed by a list refresh and a save.
            person.setFavorite(!person.isFavorite());
            mListFragment.notifyData();
            MinistryManager.getInstance(realm).updatePerson(person);
        }
        else
        {
            // Confirm that we should remove
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.textConfirmDeleteBookmark)).setCancelable(false)
                    .setPositiveButton(getString(R.string.btnRemove), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            person.setFavorite(!person.isFavorite());
                            MinistryManager.getInstance(realm).removePerson(ReturnVisitsTab.this, realm, MinistryManager.getInstance(realm).getPersonKey(person));
                            onTagUpdated();
                            try
                            {
                                dialog.dismiss();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    }).setNegativeButton(getString(com.fourmob.datetimepicker.R.string.btnCancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Applies the dialog's choices. sortIncreasing becomes the inverse of the descending flag,
     * each setter regroups only if its value changed, and the choice is saved to preferences.
     */
    @Override
    public void onSortChanged(ESort sortBy, EGroupBy groupBy, boolean bDec)
    {
        PersonFilteredArray.getInstance(this).setSortIncreasing(!bDec);
        PersonFilteredArray.getInstance(this).setSortBy(sortBy);
        PersonFilteredArray.getInstance(this).setGroupBy(groupBy);

        onSortGroupUpdated();
        setNameOfSortButton();
        saveSortGroup(sortBy, groupBy, bDec);
    }

    /**
     * Writes the count under TagSize and each selected token under T_0, T_1 and so on. Entries
     * beyond the new count stay in the file but are never read, because loadTags stops at TagSize.
     * Example: going from three tags to one writes TagSize 1 and T_0, and leaves T_1 and T_2
     * unused.
     */
    private void saveTags()
    {
        SharedPreferences prefs = getSharedPreferences("Tags", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        List<String> listSaved = new ArrayList<String>();
        for (Map.Entry<String, Boolean> item : mListSelectedTags.entrySet())
        {
            if (item.getValue())
                listSaved.add(item.getKey());
        }

        editor.putInt("TagSize", listSaved.size());

        for (int i = 0; i < listSaved.size(); i++)
        {
            editor.remove("T_" + i);
            editor.putString("T_" + i, listSaved.get(i));
        }

        editor.commit();
    }


    /**
     * Stores the archived switch under "archived" in the same Tags preferences.
     */
    public void saveShowArchived()
    {
        SharedPreferences prefs = getSharedPreferences("Tags", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("archived", PersonFilteredArray.getInstance(this).isShowArchived());
        editor.commit();
    }

    /**
     * Defaults to hiding archived persons when nothing is stored.
     */
    public void loadShowArchived()
    {
        SharedPreferences prefs = getSharedPreferences("Tags", MODE_PRIVATE);
        PersonFilteredArray.getInstance(this).showArchived(prefs.getBoolean("archived", false));
    }

    /**
     * Restores tag selections, keeping only stored tokens that are still valid: the eleven
     * built-in names plus every custom tag currently on some person. A custom tag removed from all
     * persons is therefore dropped on the next fresh start.
     */
    public void loadTags()
    {
        SharedPreferences prefs = getSharedPreferences("Tags", MODE_PRIVATE);
        int size = prefs.getInt("TagSize", 0);

        mListSelectedTags.clear();

        Set<String> listValidStrings = new TreeSet<String>();

        listValidStrings.add(EReturnVisitTags.token(EReturnVisitTags.eTypeReturnVisit));
        listValidStrings.add(EReturnVisitTags.token(EReturnVisitTags.eTypeBibleStudy));
        listValidStrings.add(EReturnVisitTags.token(EReturnVisitTags.eTypeBookmark));
        listValidStrings.add(EReturnVisitTags.token(EReturnVisitTags.eTypeMagazineRoute));
        listValidStrings.add(EReturnVisitTags.token(EReturnVisitTags.eTypePriority));
        listValidStrings.add(EReturnVisitTags.token(EReturnVisitTags.eTypeVisitTime));
        listValidStrings.add(EReturnVisitTags.token(EReturnVisitTags.eTypePinned));
        listValidStrings.add(EReturnVisitTags.token(EReturnVisitTags.eTypeNoAtHome));
        listValidStrings.add(EReturnVisitTags.token(EReturnVisitTags.eTypeMan));
        listValidStrings.add(EReturnVisitTags.token(EReturnVisitTags.eTypeWoman));
        listValidStrings.add(EReturnVisitTags.token(EReturnVisitTags.eTypeCouple));

        List<Person> listPersons = MinistryManager.getInstance(realm).getPersons(realm);
        for (Person person : listPersons)
            listValidStrings.addAll(person.getCustomTagsSet());

        for (int i = 0; i < size; i++)
        {
            // A missing entry reads as null and is skipped.
            String strValue = prefs.getString("T_" + i, null);
            if (null != strValue && listValidStrings.contains(strValue))
                mListSelectedTags.put(strValue, true);
        }
    }

    /**
     * Uses the same layout as saveTags, with CitySize and C_0, C_1 and so on. Stale entries beyond
     * CitySize are ignored by loadCities.
     */
    private void saveCities()
    {
        SharedPreferences prefs = getSharedPreferences("Tags", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        List<String> listSaved = new ArrayList<String>();
        for (Map.Entry<String, Boolean> item : mListSelectedCitiesTags.entrySet())
        {
            if (item.getValue())
                listSaved.add(item.getKey());
        }

        editor.putInt("CitySize", listSaved.size());

        for (int i = 0; i < listSaved.size(); i++)
        {
            editor.remove("C_" + i);
            editor.putString("C_" + i, listSaved.get(i));
        }

        editor.commit();
    }

    /**
     * Keeps only stored cities that still belong to at least one person. The empty city is kept
     * when some person's city is empty.
     */
    public void loadCities()
    {
        SharedPreferences prefs = getSharedPreferences("Tags", MODE_PRIVATE);
        int size = prefs.getInt("CitySize", 0);

        mListSelectedCitiesTags.clear();

        Set<String> listValidStrings = new TreeSet<String>();
        List<Person> listPersons = MinistryManager.getInstance(realm).getPersons(realm);
        for (Person person : listPersons)
            listValidStrings.add(person.getCity());

        for (int i = 0; i < size; i++)
        {
            String strValue = prefs.getString("C_" + i, null);
            if (null != strValue && listValidStrings.contains(strValue))
                mListSelectedCitiesTags.put(strValue, true);
        }
    }

    /**
     * Uses the same layout as saveTags, with NHSize and N_0, N_1 and so on.
     */
    private void saveNeighborhoods()
    {
        SharedPreferences prefs = getSharedPreferences("Tags", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        List<String> listSaved = new ArrayList<String>();
        for (Map.Entry<String, Boolean> item : mListSelectedNeighborhoodTags.entrySet())
        {
            if (item.getValue())
                listSaved.add(item.getKey());
        }

        editor.putInt("NHSize", listSaved.size());

        for (int i = 0; i < listSaved.size(); i++)
        {
            editor.remove("N_" + i);
            editor.putString("N_" + i, listSaved.get(i));
        }

        editor.commit();
    }

    /**
     * Keeps only stored neighborhoods that still match some person's suburb, the empty one
     * included.
     */
    public void loadNeighborhoods()
    {
        SharedPreferences prefs = getSharedPreferences("Tags", MODE_PRIVATE);
        int size = prefs.getInt("NHSize", 0);

        mListSelectedNeighborhoodTags.clear();

        Set<String> listValidStrings = new TreeSet<String>();
        List<Person> listPersons = MinistryManager.getInstance(realm).getPersons(realm);
        for (Person person : listPersons)
            listValidStrings.add(person.getSuburb());

        for (int i = 0; i < size; i++)
        {
            String strValue = prefs.getString("N_" + i, null);
            if (null != strValue && listValidStrings.contains(strValue))
                mListSelectedNeighborhoodTags.put(strValue, true);
        }
    }

    /**
     * Saves the sort key, grouping and descending flag under the keys that loadSortGroup reads.
     */
    public void saveSortGroup(ESort sortBy, EGroupBy groupBy, boolean bDec)
    {
        SharedPreferences prefs = getSharedPreferences("Tags", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("sort", ESort.token(sortBy));
        editor.putString("group", EGroupBy.token(groupBy));
        editor.putBoolean("dec", bDec);
        editor.commit();
    }

    /**
     * Saves the map coloring under "color"; loadColorBy reads it back.
     */
    public void saveColorBy(EColorBy colorBy)
    {
        SharedPreferences prefs = getSharedPreferences("Tags", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("color", EColorBy.token(colorBy));
        editor.commit();
    }

    /**
     * Defaults are sort by date, group by neighborhood, ascending. Each of the three setters
     * regroups when its value changes, so loading can rebuild the grouped list up to three times.
     */
    public void loadSortGroup()
    {
        SharedPreferences prefs = getSharedPreferences("Tags", MODE_PRIVATE);
        ESort sortBy = ESort.type(prefs.getString("sort", ESort.token(ESort.eSortByDate)));
        EGroupBy groupBy = EGroupBy.type(prefs.getString("group", EGroupBy.token(EGroupBy.eByNeighborhood)));
        boolean bDec = prefs.getBoolean("dec", false);

        PersonFilteredArray.getInstance(this).setSortIncreasing(!bDec);
        PersonFilteredArray.getInstance(this).setSortBy(sortBy);
        PersonFilteredArray.getInstance(this).setGroupBy(groupBy);

        setNameOfSortButton();
    }

    /**
     * Defaults to coloring by type when nothing is stored.
     */
    public void loadColorBy()
    {
        SharedPreferences prefs = getSharedPreferences("Tags", MODE_PRIVATE);
        EColorBy colorBy = EColorBy.type(prefs.getString("color", EColorBy.token(EColorBy.eColorByType)));
        PersonFilteredArray.getInstance(this).setColorBy(colorBy);

        setNameOfSortButton();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Returns the live list, not a copy. updateTagList clears and refills it in place.
     */
    @Override
    public List<TagItem> getAllTags()
    {
        return mListAllTags;
    }

    @Override
    public List<TagItem> getAllNeighborhoodTags()
    {
        return mListNeighborhoodTags;
    }

    @Override
    public List<TagItem> getAllCitiesTags()
    {
        return mListCitiesTags;
    }

    /**
     * Returns a new sorted set holding only the keys marked true.
     */
    @Override
    public Set<String> getSelectedTags()
    {
        Set<String> listTags = new TreeSet<String>();
        for (Map.Entry<String, Boolean> item : mListSelectedTags.entrySet())
        {
            if (item.getValue())
                listTags.add(item.getKey());
        }
        return listTags;
    }

    @Override
    public Set<String> getSelectedNeighborhoodTags()
    {
        Set<String> listTags = new TreeSet<String>();
        for (Map.Entry<String, Boolean> item : mListSelectedNeighborhoodTags.entrySet())
        {
            if (item.getValue())
                listTags.add(item.getKey());
        }

        return listTags;
    }

    @Override
    public Set<String> getSelectedCitiesTags()
    {
        Set<String> listTags = new TreeSet<String>();
        for (Map.Entry<String, Boolean> item : mListSelectedCitiesTags.entrySet())
        {
            if (item.getValue())
                listTags.add(item.getKey());
        }

        return listTags;
    }

    @Override
    public boolean getShowArchived()
    {
        return PersonFilteredArray.getInstance(this).isShowArchived();
    }

    /**
     * Counts entries in the grouped list. With best-visit grouping, a person in several time slots
     * is counted once per slot.
     */
    @Override
    public int getNumResults()
    {
        return PersonFilteredArray.getInstance(this).getPersonList().size();
    }

    /**
     * Clears every selection, resets the caption and refilters. It also saves all three empty
     * selections, so they are not reloaded on the next start. The archived switch is left as it
     * is.
     */
    @Override
    public void onClearAllTags()
    {
        mListSelectedTags.clear();
        mListSelectedNeighborhoodTags.clear();
        mListSelectedCitiesTags.clear();

        String strTag = getTagButtonLabel();
        if (strTag.length() == 0)
            buttonTags.setCaption(getString(R.string.textHeaderFilterTags) + "\n" + getString(R.string.textTagNone));
        else
            buttonTags.setCaption(strTag);

        onTagUpdated();
        saveTags();
        saveNeighborhoods();
        saveCities();
    }

    /**
     * type 0 is a built-in or custom tag, 1 a neighborhood and 2 a city. After the selection is
     * updated, the caption and the filter are refreshed, and only the changed category is saved.
     */
    @Override
    public void onTagChanged(String strTitle, String strTag, boolean bCheck, int type)
    {
        switch (type)
        {
            case 0:
                // Man, Woman and Couple are mutually exclusive: checking one marks the other two
                // false. Example: with Man selected, checking Woman leaves Man false and Woman
                // true, so the filter then requires type 0 only.
                if (bCheck)
                {
                    if (strTag.equals(EReturnVisitTags.token(EReturnVisitTags.eTypeMan)))
                    {
                        mListSelectedTags.put(EReturnVisitTags.token(EReturnVisitTags.eTypeWoman), false);
                        mListSelectedTags.put(EReturnVisitTags.token(EReturnVisitTags.eTypeCouple), false);
                    }
                    else if (strTag.equals(EReturnVisitTags.token(EReturnVisitTags.eTypeWoman)))
                    {
                        mListSelectedTags.put(EReturnVisitTags.token(EReturnVisitTags.eTypeMan), false);
                        mListSelectedTags.put(EReturnVisitTags.token(EReturnVisitTags.eTypeCouple), false);
                    }
                    else if (strTag.equals(EReturnVisitTags.token(EReturnVisitTags.eTypeCouple)))
                    {
                        mListSelectedTags.put(EReturnVisitTags.token(EReturnVisitTags.eTypeWoman), false);
                        mListSelectedTags.put(EReturnVisitTags.token(EReturnVisitTags.eTypeMan), false);
                    }
                }

                mListSelectedTags.put(strTag, bCheck);
                break;
            case 1:
                mListSelectedNeighborhoodTags.put(strTag, bCheck);
                break;
            case 2:
                // Case 2 runs on into default, which only breaks.
                mListSelectedCitiesTags.put(strTag, bCheck);
            default:
                break;
        }

        String strTags = getTagButtonLabel();
        if (strTags.length() == 0)
            buttonTags.setCaption(getString(R.string.textHeaderFilterTags) + "\n" + getString(R.string.textTagNone));
        else
            buttonTags.setCaption(strTags);

        onTagUpdated();

        switch (type)
        {
            case 0:
                saveTags();
                break;

            case 1:
                saveNeighborhoods();
                break;
            case 2:
                saveCities();
                break;
            default:
                break;
        }
    }

    /**
     * Stores the archived switch and refreshes caption and filter. Archived and non-archived
     * persons are shown exclusively, so switching replaces the whole list.
     */
    @Override
    public void onShowArchiveChanged(boolean bShowArchived)
    {
        PersonFilteredArray.getInstance(this).showArchived(bShowArchived);
        String strTags = getTagButtonLabel();
        if (strTags.length() == 0)
            buttonTags.setCaption(getString(R.string.textHeaderFilterTags) + "\n" + getString(R.string.textTagNone));
        else
            buttonTags.setCaption(strTags);

        onTagUpdated();
        saveShowArchived();
    }

    /**
     * Only the map uses the coloring, so the list is not refreshed here.
     */
    @Override
    public void onColoringChanged(EColorBy colorBy)
    {
        PersonFilteredArray.getInstance(this).setColorBy(colorBy);

        if (isMapView() && mMapFragment != null)
            mMapFragment.updateMap();

        setNameOfSortButton();
        saveColorBy(colorBy);
    }

    /**
     * Pairs a person with a key; doFilter sets the key to the person's id.
     */
    static class PersonItem
    {
        public long key;
        public Person person;

        public PersonItem(Person person, long key)
        {
            this.person = person;
            this.key = key;
        }
    }

    /**
     * A single instance per process holds the filter, sort, grouping and coloring state and the
     * resulting list. doFilter computes the matching persons, and addGroups orders them and fills
     * listGroups. After addGroups, listPersons and listGroups have the same length, and entry i of
     * listGroups labels entry i of listPersons.
     */
    public static class PersonFilteredArray
    {
        private static PersonFilteredArray instance;

        private final Context context;
        /**
         * Matches addresses that start with digits, an optional single word character, whitespace
         * and then a word character, such as "12 Main St" or "12a Main St".
         */
        private final Pattern addressPattern;
        /**
         * Replaced as a whole by doFilter and addGroups. A caller holding a reference from
         * getPersonList keeps the old list.
         */
        private List<PersonItem> listPersons = new ArrayList<PersonItem>();

        // If tags is empty, show all
        private final List<EReturnVisitTags> listTags = new ArrayList<EReturnVisitTags>();
        private final List<String> listCustomTags = new ArrayList<String>();
        private List<String> listNeighborhoods = new ArrayList<String>();
        private List<String> listCities = new ArrayList<String>();
        /**
         * Null until addGroups runs for the first time.
         */
        private List<String> listGroups;
        private EGroupBy groupBy = EGroupBy.eByNeighborhood;
        private ESort sortBy = ESort.eSortByDate;
        private EColorBy colorBy = EColorBy.eColorByType;
        private boolean sortIncreasing = true;
        private boolean includeArchived;
        private AlphanumStringComparator alphanumComparator = new AlphanumStringComparator();

        private PersonFilteredArray(Context context)
        {
            this.context = context.getApplicationContext();
            includeArchived = false;
            addressPattern = Pattern.compile("^\\d+\\w?\\s+\\w.*");
        }

        /**
         * doFilter must run before addGroups, which only reorders and labels the list that
         * doFilter produced.
         */
        public void update()
        {
            doFilter();
            addGroups();
        }

        /**
         * Writes the sort state into the activity's bundle under "order", "sort" and "group".
         */
        public void saveInstanceState(Bundle outState)
        {
            outState.putBoolean("order", sortIncreasing);
            outState.putString("sort", ESort.token(sortBy));
            outState.putString("group", EGroupBy.token(groupBy));
        }

        /**
         * Parses sort and group with valueOf, which accepts only an exact enum constant name.
         */
        public void restoreInstanceState(Bundle outState)
        {
            sortIncreasing = outState.getBoolean("order");
            sortBy = ESort.valueOf(outState.getString("sort"));
            groupBy = EGroupBy.valueOf(outState.getString("group"));
        }

        public void showArchived(boolean includeArchived)
        {
            this.includeArchived = includeArchived;
        }

        public boolean isShowArchived()
        {
            return this.includeArchived;
        }

        public EGroupBy getGroupBy()
        {
            return groupBy;
        }

        public ESort getSortBy()
        {
            return sortBy;
        }

        public EColorBy getColorBy()
        {
            return colorBy;
        }

        public void setColorBy(EColorBy colorBy)
        {
            this.colorBy = colorBy;
        }

        /**
         * The application context of the first caller is kept for the life of the process.
         * Contexts passed later are ignored.
         */
        public static PersonFilteredArray getInstance(Context context)
        {
            if (instance == null)
                instance = new PersonFilteredArray(context);

            return instance;
        }

        public List<PersonItem> getPersonList()
        {
            return listPersons;
        }

        public List<String> getGroupList()
        {
            return listGroups;
        }

        /**
         * Splits the tag strings into built-in tags, which convert recognizes, and custom tags,
         * which are all the rest. The neighborhood and city lists are kept by reference, not
         * copied. Filtering and grouping run at once.
         */
        public void setTags(List<String> strTag, List<String> neighborHoodTag, List<String> listCityTag)
        {
            EReturnVisitTags tagType;
            listTags.clear();
            listCustomTags.clear();

            for (String strTags : strTag)
            {
                tagType = EReturnVisitTags.convert(strTags);
                if (tagType != null)
                    listTags.add(tagType);
                else
                    listCustomTags.add(strTags);
            }

            listNeighborhoods = neighborHoodTag;
            listCities = listCityTag;

            doFilter();
            addGroups();
        }

        /**
         * Best-visit grouping can list a person several times. So when leaving it, the list is
         * filtered again to get back one entry per person before regrouping. An unchanged value
         * does nothing.
         */
        public void setGroupBy(EGroupBy groupBy)
        {
            if (this.groupBy != groupBy)
            {
                if (this.groupBy == EGroupBy.eByBestVisit)
                    doFilter();

                this.groupBy = groupBy;
                addGroups();
            }
        }

        /**
         * While grouping by best visit, the list holds the duplicates from the previous grouping.
         * It is filtered again before regrouping with the new sort key.
         */
        public void setSortBy(ESort sortBy)
        {
            if (this.sortBy != sortBy)
            {
                if (groupBy == EGroupBy.eByBestVisit)
                    doFilter();

                this.sortBy = sortBy;
                addGroups();
            }
        }

        /**
         * As in setSortBy, a best-visit list is filtered again first so the regrouping starts from
         * one entry per person.
         */
        public void setSortIncreasing(boolean sortIncreasing)
        {
            if (this.sortIncreasing != sortIncreasing)
            {
                if (groupBy == EGroupBy.eByBestVisit)
                    doFilter();

                this.sortIncreasing = sortIncreasing;
                addGroups();
            }
        }

        public boolean isSortIncreasing()
        {
            return sortIncreasing;
        }

        /**
         * Compares two persons by the current sort key and reverses the result when sortIncreasing
         * is false. For a key without a case it returns 0, leaving their order to the stable sort.
         */
        private int compareSorting(Person person1, Person person2)
        {
            String streetKey1;
            String streetKey2;
            Date date1;
            Date date2;

            switch (sortBy)
            {
            case  eSortByStreet:
                // Matching addresses have the house number moved behind the street, so persons on
                // one street sort together. Example: "12a Main St" with apartment "4" becomes
                // "Main St 12a (4)", while "Main St 12" does not match and stays as it is.
                if (addressPattern.matcher(person1.getAddress()).matches())
                {
                    StringBuilder sb = new StringBuilder(person1.getAddress().length());
                    sb.append(person1.getAddress().substring(person1.getAddress().indexOf(' ') + 1)).append(" ");
                    sb.append(person1.getAddress().substring(0, person1.getAddress().indexOf(' ')));
                    if (person1.getApartment() != null && person1.getApartment().length() > 0)
                        sb.append(" (").append(person1.getApartment()).append(")");
                    streetKey1 = sb.toString();
                }
                else
                {
                    StringBuilder sb = new StringBuilder(person1.getAddress().length());
                    sb.append(person1.getAddress());
                    if (person1.getApartment() != null && person1.getApartment().length() > 0)
                        sb.append(" (").append(person1.getApartment()).append(")");
                    streetKey1 = sb.toString();
                }

                if (addressPattern.matcher(person2.getAddress()).matches())
                {
                    StringBuilder sb = new StringBuilder(person2.getAddress().length());
                    sb.append(person2.getAddress().substring(person2.getAddress().indexOf(' ') + 1)).append(" ");
                    sb.append(person2.getAddress().substring(0, person2.getAddress().indexOf(' ')));
                    if (person2.getApartment() != null && person2.getApartment().length() > 0)
                        sb.append(" (").append(person2.getApartment()).append(")");
                    streetKey2 = sb.toString();
                }
                else
                {
                    StringBuilder sb = new StringBuilder(person2.getAddress().length());
                    sb.append(person2.getAddress());
                    if (person2.getApartment() != null && person2.getApartment().length() > 0)
                        sb.append(" (").append(person2.getApartment()).append(")");
                    streetKey2 = sb.toString();
                }

                return sortIncreasing ? alphanumComparator.compare(streetKey1, streetKey2) : -alphanumComparator.compare(streetKey1, streetKey2);

            // Uses the date of the first VisitInfo, or the person's last update when there are no
            // visit infos.
            case  eSortByDate:
                if (person1.getInfo().size() > 0)
                    date1 = person1.getInfo().get(0).getVisitDate();
                else
                    date1 = person1.getLastUpdate();

                if (person2.getInfo().size() > 0)
                    date2 = person2.getInfo().get(0).getVisitDate();
                else
                    date2 = person2.getLastUpdate();

                return sortIncreasing ? date1.compareTo(date2) : -date1.compareTo(date2);

            // Names are compared with the locale Collator.
            case  eSortByName:
                return sortIncreasing ? Collator.getInstance().compare(person1.getName(), person2.getName()) : -Collator.getInstance().compare(person1.getName(),
                        person2.getName());

            default:
                break;
            }

            return 0;
        }

        /**
         * Rebuilds listPersons in display order according to groupBy, and listGroups with one
         * label per entry. Within each group, the order comes from compareSorting.
         */
        private void addGroups()
        {
            List<PersonItem> items = new ArrayList<PersonItem>();
            List<String> groups = new ArrayList<String>();

            String strEmpty = context.getString(R.string.suburbEmpty);

            switch (groupBy)
            {
                case eByDate:
                    // Last 7 days
                    // Last 14 days
                    // Last 21 days
                    // Last 30 days
                    // Last 2 months
                    // Last 3 months
                    // More than 3 months
                {
                    List<List<PersonItem>> listItems = new ArrayList<List<PersonItem>>();
                    // Create 6 sublists + 1 rest list
                    for (int i = 0; i <= 6; i++)
                        listItems.add(new ArrayList<PersonItem>());

                    String strLast7Days = context.getString(R.string.last7Days);
                    String strLast14Days = context.getString(R.string.last14Days);
                    String strLast21Days = context.getString(R.string.last21Days);
                    String strLast30Days = context.getString(R.string.last30Days);
                    String strLast2Months = context.getString(R.string.last2Months);
                    String strLast3Months = context.getString(R.string.last3Months);
                    String strMoreThan3Months = context.getString(R.string.moreThan3months);

                    // The cut-offs are now minus 7, 14 and 21 days and minus one, two and three
                    // calendar months. Each visit goes into the first bucket whose cut-off it
                    // falls after. Example: a first visit 10 days ago is not after now-7 days but
                    // is after now-14 days, so it lands in bucket 1.
                    Calendar calendar7 = new GregorianCalendar();
                    calendar7.add(Calendar.DATE, -7);

                    Calendar calendar14 = new GregorianCalendar();
                    calendar14.add(Calendar.DATE, -14);

                    Calendar calendar21 = new GregorianCalendar();
                    calendar21.add(Calendar.DATE, -21);

                    Calendar calendar30 = new GregorianCalendar();
                    calendar30.add(Calendar.MONTH, -1);

                    Calendar calendar2Months = new GregorianCalendar();
                    calendar2Months.add(Calendar.MONTH, -2);

                    Calendar calendar3Months = new GregorianCalendar();
                    calendar3Months.add(Calendar.MONTH, -3);

                    Calendar calendar = new GregorianCalendar();

                    for (PersonItem person : listPersons)
                    {
                        List<VisitInfo> listInfo = person.person.getInfo();

                        // Persons without visit infos go into the last bucket.
                        if (listInfo != null && listInfo.size() > 0)
                        {
                            calendar.setTime(listInfo.get(0).getVisitDate());

                            if (calendar.after(calendar7))
                                listItems.get(0).add(person);
                            else if (calendar.after(calendar14))
                                listItems.get(1).add(person);
                            else if (calendar.after(calendar21))
                                listItems.get(2).add(person);
                            else if (calendar.after(calendar30))
                                listItems.get(3).add(person);
                            else if (calendar.after(calendar2Months))
                                listItems.get(4).add(person);
                            else if (calendar.after(calendar3Months))
                                listItems.get(5).add(person);
                            else
                                listItems.get(6).add(person);
                        }
                        else
                            listItems.get(6).add(person);
                    }

                    // Each bucket is sorted on its own, so the bucket order always takes
                    // precedence over the sort key.
                    for (List<PersonItem> item : listItems)
                    {
                        Collections.sort(item, new Comparator<PersonItem>() {
                            @Override
                            public int compare(PersonItem personItem, PersonItem personItem2)
                            {
                                return compareSorting(personItem.person, personItem2.person);
                            }
                        });
                    }

                    // Buckets are emitted in order, with i as the bucket index. Bucket 6 uses the
                    // "more than 3 months" label through the default case.
                    int i = 0;
                    for (List<PersonItem> item : listItems)
                    {
                        for (PersonItem person : item)
                        {
                            switch (i)
                            {
                                case 0:
                                    items.add(person);
                                    groups.add(strLast7Days);
                                    break;
                                case 1:
                                    items.add(person);
                                    groups.add(strLast14Days);
                                    break;
                                case 2:
                                    items.add(person);
                                    groups.add(strLast21Days);
                                    break;
                                case 3:
                                    items.add(person);
                                    groups.add(strLast30Days);
                                    break;
                                case 4:
                                    items.add(person);
                                    groups.add(strLast2Months);
                                    break;
                                case 5:
                                    items.add(person);
                                    groups.add(strLast3Months);
                                    break;
                                default:
                                    items.add(person);
                                    groups.add(strMoreThan3Months);
                                    break;
                            }
                        }

                        i++;
                    }
                }
                break;

                // Sorts by city with the Collator and breaks ties with compareSorting. The empty
                // city gets the placeholder label.
                case eByCity:
                    items.addAll(listPersons);
                    Collections.sort(items, new Comparator<PersonItem>() {
                        @Override
                        public int compare(PersonItem personItem, PersonItem personItem2)
                        {
                            int compare = Collator.getInstance().compare(personItem.person.getCity(), personItem2.person.getCity());
                            if (compare == 0)
                                return compareSorting(personItem.person, personItem2.person);

                            return compare;
                        }
                    });

                    for (PersonItem person : items)
                    {
                        String str = person.person.getCity();
                        if (str.length() == 0)
                            groups.add(strEmpty);
                        else
                            groups.add(str);
                    }
                    break;

                // Sorts by suburb with the Collator and breaks ties with compareSorting. The empty
                // suburb gets the placeholder label.
                case eByNeighborhood:
                    items.addAll(listPersons);
                    Collections.sort(items, new Comparator<PersonItem>() {
                        @Override
                        public int compare(PersonItem personItem, PersonItem personItem2)
                        {
                            int compare = Collator.getInstance().compare(personItem.person.getSuburb(), personItem2.person.getSuburb());
                            if (compare == 0)
                                return compareSorting(personItem.person, personItem2.person);

                            return compare;
                        }
                    });

                    for (PersonItem person : items)
                    {
                        String str = person.person.getSuburb();
                        if (str.length() == 0)
                            groups.add(strEmpty);
                        else
                            groups.add(str);
                    }
                    break;
                // The negated difference puts higher priorities first whatever sortIncreasing
                // says. Example: priorities 3 and 1 give -(3-1) = -2, so priority 3 comes first.
                // The label formats the priority into the textPriority string.
                case eByPriority:
                    items.addAll(listPersons);
                    Collections.sort(items, new Comparator<PersonItem>() {
                        @Override
                        public int compare(PersonItem personItem, PersonItem personItem2)
                        {
                            int compare = -(personItem.person.getPriority() - personItem2.person.getPriority());
                            if (compare == 0)
                                return compareSorting(personItem.person, personItem2.person);

                            return compare;
                        }
                    });

                    for (PersonItem person : items)
                        groups.add(String.format(context.getString(R.string.textPriority), person.person.getPriority()));
                    break;

                // A person with a visit time goes into every slot it is marked for, so it can
                // appear several times. Persons without any visit time come last under the
                // placeholder label. The slot order is morning, day, evening, weekend, then Monday
                // to Sunday.
                case eByBestVisit:
                {
                    List<PersonItem> listMorning = new ArrayList<PersonItem>();
                    List<PersonItem> listEvening = new ArrayList<PersonItem>();
                    List<PersonItem> listDay = new ArrayList<PersonItem>();
                    List<PersonItem> listWeekend = new ArrayList<PersonItem>();
                    List<PersonItem> listMonday = new ArrayList<PersonItem>();
                    List<PersonItem> listTuesday = new ArrayList<PersonItem>();
                    List<PersonItem> listWednesday = new ArrayList<PersonItem>();
                    List<PersonItem> listThursday = new ArrayList<PersonItem>();
                    List<PersonItem> listFriday = new ArrayList<PersonItem>();
                    List<PersonItem> listSaturday = new ArrayList<PersonItem>();
                    List<PersonItem> listSunday = new ArrayList<PersonItem>();
                    List<PersonItem> listNoTime = new ArrayList<PersonItem>();

                    String strMorning = context.getString(R.string.morning);
                    String strDay = context.getString(R.string.day);
                    String strEvening = context.getString(R.string.evening);
                    String strWeekend = context.getString(R.string.weekend);
                    String strMonday = context.getString(R.string.monday);
                    String strTuesday = context.getString(R.string.tuesday);
                    String strWednesday = context.getString(R.string.wednesday);
                    String strThursday = context.getString(R.string.thursday);
                    String strFriday = context.getString(R.string.friday);
                    String strSaturday = context.getString(R.string.saturday);
                    String strSunday = context.getString(R.string.sunday);

                    for (PersonItem person : listPersons)
                    {
                        if (person.person.hasVisitTimeSet())
                        {
                            if (person.person.visitMorning())
                                listMorning.add(person);
                            if (person.person.visitDay())
                                listDay.add(person);
                            if (person.person.visitEvening())
                                listEvening.add(person);
                            if (person.person.visitWeekend())
                                listWeekend.add(person);

                            if (person.person.visitMonday())
                                listMonday.add(person);
                            if (person.person.visitTuesday())
                                listTuesday.add(person);
                            if (person.person.visitWednesday())
                                listWednesday.add(person);
                            if (person.person.visitThursday())
                                listThursday.add(person);
                            if (person.person.visitFriday())
                                listFriday.add(person);
                            if (person.person.visitSaturday())
                                listSaturday.add(person);
                            if (person.person.visitSunday())
                                listSunday.add(person);
                        }
                        else
                            listNoTime.add(person);
                    }

                    Collections.sort(listMorning, new Comparator<PersonItem>() {
                        @Override
                        public int compare(PersonItem personItem, PersonItem personItem2)
                        {
                            return compareSorting(personItem.person, personItem2.person);
                        }
                    });

                    Collections.sort(listDay, new Comparator<PersonItem>() {
                        @Override
                        public int compare(PersonItem personItem, PersonItem personItem2)
                        {
                            return compareSorting(personItem.person, personItem2.person);
                        }
                    });

                    Collections.sort(listEvening, new Comparator<PersonItem>() {
                        @Override
                        public int compare(PersonItem personItem, PersonItem personItem2)
                        {
                            return compareSorting(personItem.person, personItem2.person);
                        }
                    });

                    Collections.sort(listWeekend, new Comparator<PersonItem>() {
                        @Override
                        public int compare(PersonItem personItem, PersonItem personItem2)
                        {
                            return compareSorting(personItem.person, personItem2.person);
                        }
                    });

                    Collections.sort(listMonday, new Comparator<PersonItem>() {
                        @Override
                        public int compare(PersonItem personItem, PersonItem personItem2)
                        {
                            return compareSorting(personItem.person, personItem2.person);
                        }
                    });

                    Collections.sort(listTuesday, new Comparator<PersonItem>() {
                        @Override
                        public int compare(PersonItem personItem, PersonItem personItem2)
                        {
                            return compareSorting(personItem.person, personItem2.person);
                        }
                    });

                    Collections.sort(listWednesday, new Comparator<PersonItem>() {
                        @Override
                        public int compare(PersonItem personItem, PersonItem personItem2)
                        {
                            return compareSorting(personItem.person, personItem2.person);
                        }
                    });

                    Collections.sort(listThursday, new Comparator<PersonItem>() {
                        @Override
                        public int compare(PersonItem personItem, PersonItem personItem2)
                        {
                            return compareSorting(personItem.person, personItem2.person);
                        }
                    });

                    Collections.sort(listFriday, new Comparator<PersonItem>() {
                        @Override
                        public int compare(PersonItem personItem, PersonItem personItem2)
                        {
                            return compareSorting(personItem.person, personItem2.person);
                        }
                    });

                    Collections.sort(listSaturday, new Comparator<PersonItem>() {
                        @Override
                        public int compare(PersonItem personItem, PersonItem personItem2)
                        {
                            return compareSorting(personItem.person, personItem2.person);
                        }
                    });

                    Collections.sort(listSunday, new Comparator<PersonItem>() {
                        @Override
                        public int compare(PersonItem personItem, PersonItem personItem2)
                        {
                            return compareSorting(personItem.person, personItem2.person);
                        }
                    });

                    Collections.sort(listNoTime, new Comparator<PersonItem>() {
                        @Override
                        public int compare(PersonItem personItem, PersonItem personItem2)
                        {
                            return compareSorting(personItem.person, personItem2.person);
                        }
                    });

                    // Labels are added in the same slot order as the items below, which keeps
                    // listGroups aligned with listPersons.
                    for (PersonItem person : listMorning)
                        groups.add(strMorning);
                    for (PersonItem person : listDay)
                        groups.add(strDay);
                    for (PersonItem person : listEvening)
                        groups.add(strEvening);
                    for (PersonItem person : listWeekend)
                        groups.add(strWeekend);

                    for (PersonItem person : listMonday)
                        groups.add(strMonday);
                    for (PersonItem person : listTuesday)
                        groups.add(strTuesday);
                    for (PersonItem person : listWednesday)
                        groups.add(strWednesday);
                    for (PersonItem person : listThursday)
                        groups.add(strThursday);
                    for (PersonItem person : listFriday)
                        groups.add(strFriday);
                    for (PersonItem person : listSaturday)
                        groups.add(strSaturday);
                    for (PersonItem person : listSunday)
                        groups.add(strSunday);

                    for (PersonItem person : listNoTime)
                        groups.add(strEmpty);

                    items.addAll(listMorning);
                    items.addAll(listDay);
                    items.addAll(listEvening);
                    items.addAll(listWeekend);

                    items.addAll(listMonday);
                    items.addAll(listTuesday);
                    items.addAll(listWednesday);
                    items.addAll(listThursday);
                    items.addAll(listFriday);
                    items.addAll(listSaturday);
                    items.addAll(listSunday);

                    items.addAll(listNoTime);
                    break;
                }

                // Persons whose scheduled time lies after the end of the day seven days ago come
                // first, earliest first, labelled with weekday and date. The rest follow under the
                // placeholder label.
                case eByScheduledTime:
                    items.addAll(listPersons);

                    // weekAgo is 23:59:59 on the date seven days back, so any time from the next
                    // day onward counts. Example: a time eight days ago does not count, and one
                    // six days ago does.
                    Calendar calendarWeekAgo = GregorianCalendar.getInstance();
                    calendarWeekAgo.add(Calendar.DAY_OF_YEAR, -7);
                    calendarWeekAgo.set(Calendar.HOUR_OF_DAY, 23);
                    calendarWeekAgo.set(Calendar.MINUTE, 59);
                    calendarWeekAgo.set(Calendar.SECOND, 59);
                    final Date weekAgo = calendarWeekAgo.getTime();

                    // Two passes: the first orders by compareSorting, the second by scheduled
                    // time. Collections.sort is stable, so persons the second comparator treats as
                    // equal keep the order from the first pass.
                    Collections.sort(items, new Comparator<PersonItem>() {
                        @Override
                        public int compare(PersonItem personItem, PersonItem personItem2)
                        {
                            return compareSorting(personItem.person, personItem2.person);
                        }
                    });

                    Collections.sort(items, new Comparator<PersonItem>() {
                        @Override
                        public int compare(PersonItem personItem, PersonItem personItem2)
                        {
                            Date date1 = personItem.person.getTimeForRV();
                            Date date2 = personItem2.person.getTimeForRV();

                            // A missing time ranks after a recent time and equal to anything else.
                            if (date1 == null || date2 == null)
                            {
                                if (date1 != null && weekAgo.before(date1))
                                    return -1;
                                else if (date2 != null && weekAgo.before(date2))
                                    return 1;
                                else
                                    return 0;
                            }

                            // Two recent times compare chronologically. A recent time comes before
                            // an old one, and two old times compare equal.
                            if (weekAgo.before(date1) && weekAgo.before(date2))
                            {
                                return date1.compareTo(date2);
                            }
                            else if (!weekAgo.before(date1))
                            {
                                if (weekAgo.before(date2))
                                    return 1;
                                return 0;
                            }
                            return -1;
                        }
                    });

                    for (PersonItem person : items)
                    {
                        Date date = person.person.getTimeForRV();
                        // The label combines the weekday name with the default locale's medium
                        // date format.
                        if (date != null && weekAgo.before(date))
                            groups.add(new StringBuffer().append(android.text.format.DateFormat.format("EEEE", person.person.getTimeForRV())).append(" ")
                                    .append(DateFormat.getDateInstance(DateFormat.MEDIUM).format(person.person.getTimeForRV())).toString());
                        else
                            groups.add(strEmpty);
                    }
                    break;

                // Sorted by compareSorting only. Every entry gets the sort key's text as its
                // group, so all entries share one label.
                case eNoGrouping:
                    items.addAll(listPersons);

                    Collections.sort(items, new Comparator<PersonItem>() {
                        @Override
                        public int compare(PersonItem personItem, PersonItem personItem2)
                        {
                            return compareSorting(personItem.person, personItem2.person);
                        }
                    });

                    String strSort = "";
                    switch (getSortBy())
                    {
                        case eSortByStreet:
                            strSort = context.getString(R.string.textSortByStreet);
                            break;
                        case eSortByDate:
                            strSort = context.getString(R.string.textSortByDate);
                            break;
                        case eSortByName:
                            strSort = context.getString(R.string.textSortByName);
                            break;
                    }

                    for (PersonItem person : items)
                    {
                        groups.add(strSort);
                    }
                    break;
            }

            // Both lists are replaced together, so they stay the same length.
            listPersons = items;
            listGroups = groups;
        }

        /**
         * Recomputes listPersons from the database, using the current tags, archive switch, cities
         * and neighborhoods. It opens its own default Realm and closes it at the end. A person
         * must pass every check in turn: territory state, archive state, all built-in tags, all
         * custom tags, then one of the selected cities and one of the selected neighborhoods.
         */
        private void doFilter()
        {
            Realm db = Realm.getDefaultInstance();
            final HashMap<Long, Boolean> setPersonArchived = new HashMap<Long, Boolean>();
            // Collects the ids of householders of visits in hidden territories. These persons
            // count as archived unless they carry a role flag or a custom tag.
            RealmResults<Territory> territories = db.where(Territory.class).equalTo("isHidden", true).findAll();
            for (Territory territory : territories)
            {
                boolean hiddenTerritory = territory.isHidden();
                List<Street> streets = territory.getStreets();

                for (Street street : streets)
                {
                    List<Address> addresses = street.getAddresses();
                    for (Address address : addresses)
                    {
                        List<Visit> visits = address.getVisits();

                        for (Visit visit : visits)
                        {
                            if (visit.getHouseHolder() != 0 && hiddenTerritory)
                                setPersonArchived.put(visit.getHouseHolder(), true);
                        }
                    }
                }
            }

            final HashMap<Long, Boolean> setPersonExistInTerritory = new HashMap<Long, Boolean>();

            // Persons that have a visit in a territory
            RealmResults<Visit> visits = db.where(Visit.class).notEqualTo("houseHolder", 0).findAll();
            // Records every person id that has any visit in a territory.
            for (Visit visit : visits)
            {
                setPersonExistInTerritory.put(visit.getHouseHolder(), true);
            }

            // Persons that have a visit of type 12
            final HashMap<Long, Boolean> setPersonGetNotAtHome = new HashMap<Long, Boolean>();
            visits = db.where(Visit.class).equalTo("visitType", 12).findAll();
            for (Visit visit : visits)
            {
                setPersonGetNotAtHome.put(visit.getHouseHolder(), true);
            }

            List<PersonItem> listRV = new ArrayList<PersonItem>();
            List<Person> listPers = MinistryManager.getInstance(db).getPersons(db);
            for (Person person : listPers)
            {
                // A person with a territory visit is left out when the first visit info has type 3
                // or the person is not interested. Persons without territory visits start out as
                // matching. The delete command relies on this by clearing interested instead of
                // deleting such a person.
                boolean matchTags = !(setPersonExistInTerritory.containsKey(person.getId())
                        && (person.getInfo().size() > 0 && person.getInfo().get(0).getVisitType() == 3 || !person.isInterested()));
                boolean isHidden = person.isHidden();
                // Example: a person linked only through a visit in a hidden territory, with no
                // return-visit, study, bookmark or magazine flag and no custom tag, counts as
                // archived even though isHidden() is false.
                if (!isHidden && setPersonArchived.containsKey(person.getId()))
                {
                    if (!person.isReturnVisit() && !person.isBibleStudy() && !person.isFavorite() && !person.isMagazineRoute() && (person.getCustomTagsSet() == null || person.getCustomTagsSet().size() == 0))
                        isHidden = true;
                }

                // A person with a type 12 visit is left out unless flagged as return visit, Bible
                // study, bookmark or magazine route. Custom tags do not count here.
                if (setPersonGetNotAtHome.containsKey(person.getId()))
                {
                    if (!person.isReturnVisit() && !person.isBibleStudy() && !person.isFavorite() && !person.isMagazineRoute())
                        matchTags = false;
                }

                // Show either only archived or only non-archived persons
                if (includeArchived && !isHidden)
                    matchTags = false;
                else if (!includeArchived && isHidden)
                    matchTags = false;

                if (matchTags)
                {
                    // Built-in tags combine with AND: the first tag the person fails ends the loop
                    // with matchTags false. An empty tag list leaves matchTags unchanged.
                    for (EReturnVisitTags tag : listTags)
                    {
                        switch (tag)
                        {
                            case eTypeBibleStudy:
                                matchTags = person.isBibleStudy();
                                break;

                            case eTypeMagazineRoute:
                                matchTags = person.isMagazineRoute();
                                break;

                            case eTypeReturnVisit:
                                matchTags = person.isReturnVisit();
                                break;

                            case eTypeBookmark:
                                matchTags = person.isFavorite();
                                break;

                            case eTypePriority:
                                matchTags = person.getPriority() > 0;
                                break;

                            case eTypeVisitTime:
                                matchTags = person.hasVisitTimeSet();
                                break;

                            case eTypePinned:
                                matchTags = person.isPinnedToFront();
                                break;

                            // The Man, Woman and Couple tags compare getType() with 1, 0 and 3
                            // respectively.
                            case eTypeMan:
                                matchTags = person.getType() == 1;
                                break;

                            case eTypeWoman:
                                matchTags = person.getType() == 0;
                                break;

                            case eTypeCouple:
                                matchTags = person.getType() == 3;
                                break;
                            // Matches when the first visit info has type 9 or 0. A person without
                            // visit infos does not match.
                            case eTypeNoAtHome:
                                matchTags = false;

                                if (person.getInfo().size() > 0)
                                {
                                    VisitInfo info = person.getInfo().get(0);
                                    if (info.getVisitType() == 9 || info.getVisitType() == 0)
                                        matchTags = true;
                                }
                                break;
                            default:
                                break;
                        }

                        // If one check fail, break out from this loop
                        if (!matchTags)
                            break;
                    }
                }

                if (matchTags)
                {
                    // Every selected custom tag must be on the person.
                    for (String tagName : listCustomTags)
                    {
                        if (!person.getCustomTagsSet().contains(tagName))
                        {
                            matchTags = false;
                            break;
                        }
                    }

                    // Cities, and neighborhoods below, each combine with OR: the person's value
                    // must equal one of the selected values. An empty selection means no
                    // restriction. The comparison is exact, so the empty string selects persons
                    // without a city.
                    if (matchTags && listCities.size() > 0)
                    {
                        matchTags = false;
                        for (String strCity : listCities)
                        {
                            if (person.getCity().equals(strCity))
                            {
                                matchTags = true;
                                break;
                            }
                        }
                    }

                    if (matchTags && listNeighborhoods.size() > 0)
                    {
                        matchTags = false;
                        for (String strSuburb : listNeighborhoods)
                        {
                            if (person.getSuburb().equals(strSuburb))
                            {
                                matchTags = true;
                                break;
                            }
                        }
                    }
                }

                if (matchTags)
                    listRV.add(new PersonItem(person, person.getId()));
            }

            // The new list replaces the old one. Groups are not rebuilt here, so callers follow
            // with addGroups.
            listPersons = listRV;
            db.close();
        }

        /**
         * Built-in filter tags. The enum name is the string stored in the selections and in
         * preferences.
         */
        public enum EReturnVisitTags
        {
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
            eTypeNoAtHome;

            public static String token(EReturnVisitTags type)
            {
                return type.name();
            }

            /**
             * convert(token(x)) returns x, because toString() of an enum without an override is
             * its name. Any other string, such as a custom tag, gives null after a linear scan.
             */
            public static EReturnVisitTags convert(String str)
            {
                for (EReturnVisitTags item : EReturnVisitTags.values())
                    if (item.toString().equals(str))
                        return item;
                return null;
            }
        }
    }
}
