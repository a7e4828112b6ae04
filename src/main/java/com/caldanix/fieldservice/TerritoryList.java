/*
 * Shows one territory's streets and addresses as a list or a map, with filter tabs, an edit mode
 * and an options menu. onCreate loads the Territory by id, from the saved state when the activity
 * is recreated or from the launching intent otherwise, and hands it to the list fragment and, if
 * one exists, the map fragment. The filter state lives in meFilterOptions, filterStreet and
 * mFilterDate. Tab taps, the street dialog and the date listener change that state and then call
 * update on both fragments so they query it again. The popup menu sends its choices back through
 * onOptionsItemSelected, so one switch handles every menu action.
 */
package com.caldanix.fieldservice;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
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

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.android.gms.maps.model.CameraPosition;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.ImportProxyWebEnablerReceiver;
import com.caldanix.fieldservice.helpfunctions.PerfToSD;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.Street;
import com.caldanix.fieldservice.internal.Territory;
import com.caldanix.fieldservice.internal.Visit;
import com.caldanix.fieldservice.ui.MinistryAssistantActivity;
import com.caldanix.fieldservice.ui.OverlayHelper;
import com.caldanix.fieldservice.ui.SortFilter;
import com.caldanix.fieldservice.ui.ThemeManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.parceler.Parcels;

public class TerritoryList extends MinistryAssistantActivity implements TerritoryListFragment.OnAddVisitListener, TerritoryListFragment.OnInitListener, TerritoryListFragment.OnListItemClickListener, TerritoryListMapFragment.OnAddVisitListener, TerritoryListMapFragment.OnListItemClickListener, TerritoryListMapFragment.OnMapInitListener
{
    /**
     * Always set in onCreate, either to the fragment found under its tag or to a new one added to
     * the container.
     */
    private TerritoryListFragment mListFragment;
    private MapOuterTerritoryListFragment mMapOuterFragment;
    /**
     * Assigned only when an existing outer map fragment is found by tag, so every update call on
     * it is guarded by a null check.
     */
    private TerritoryListMapFragment mMapFragment;
    /**
     * A clone of the territory's last-updated date taken at creation, so later changes to the
     * territory's own Date object leave this copy as it was.
     */
    private Date mInitialDate;
    private Territory mTerritory;
    /**
     * Restored from the "TempTerritory" entry of the saved state through Parcels.unwrap.
     */
    private Territory mTemporaryTerritory = null;
    private ActionMode editActionMode;
    private long miVisitID;

    private Animation mFadeIn = null;

    private Animation mFadeOut = null;

    private SortFilter mSortFilter;

    private View parentLayout;

    Object mNfcAdapter = null;

    /**
     * Restored from the "IsMapView" entry of the saved state.
     */
    private boolean mbMapVisible = false;

    private Visit showOnMapVisit = null;

    private CameraPosition mCamPos = null;
    private boolean mbMapPositionSet = false;

    public TerritoryList()
    {
        super(2131493144);
    }

    /**
     * Dialog row adapter that puts the icon at each position to the left of the text at the same
     * position, so images needs at least as many entries as items.
     */
    public class StreetListAdapter extends ArrayAdapter<String> {

        private List<Integer> images;

        public StreetListAdapter(Context context, String[] items, List<Integer> images) {
            super(context, android.R.layout.select_dialog_item, items);
            this.images = images;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter inflates or recycles a select_dialog_item row, and that layout
            // holds the text1 view used below.
            View view = super.getView(position, convertView, parent);
            TextView textView = (TextView) view.findViewById(android.R.id.text1);

            // Only the left drawable is set; the zeros leave top, right and bottom empty.
            textView.setCompoundDrawablesWithIntrinsicBounds(images.get(position),  0, 0, 0);

            //Add margin between image and text (support various screen densities)
            int dp3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics());
            // The padding is 12 dp converted to pixels, so on a screen with density 2.0 it comes
            // to 24 px.
            textView.setCompoundDrawablePadding(dp3);

            return view;
        }
    }


    /**
     * Date filter callback: it creates mFilterDate if needed, sets only year, month and day (other
     * fields keep the values from getInstance), switches to the date filter and refreshes the list
     * and, if present, the map.
     */
    private final DatePickerDialog.OnDateSetListener mFilterDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int month, int day) {
            if (mFilterDate == null)
                mFilterDate = GregorianCalendar.getInstance();

            mFilterDate.set(Calendar.YEAR, year);
            mFilterDate.set(Calendar.MONTH, month);
            mFilterDate.set(Calendar.DAY_OF_MONTH, day);
            // Value 15 is the date mode; the restore code in onCreate sends any value other than
            // 0, 1 or 2 to tab 4.
            meFilterOptions = 15;
            updateFilterInfo();
            mListFragment.update(true);

            if (mMapFragment != null)
                mMapFragment.update();
        }
    };

    /**
     * Filter mode shared with the fragments and copied into AddressSendDialog: 0 is the All tab, 2
     * Interested, 1 Not visited, and other values the date tab.
     */
    int meFilterOptions = 0;

    private Calendar mFilterDate;
    boolean mbHasLocation = false;
    /**
     * Null means no street filter; set from the street dialog or restored from the saved state.
     */
    private FilterStreet filterStreet;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // If the base activity has flagged a restart, the rest of the setup is skipped.
        if (mbRestart)
            return;

        // Starts a timing that PerfToSD.stop closes under the label "TerritoryList.onCreate"
        // further down.
        PerfToSD.start();

        Intent intent = getIntent();

        // Restore path. It runs only when a saved state exists and no territory is loaded yet, and
        // it re-fetches the territory by the saved "TerritoryID".
        if ((savedInstanceState != null) && (mTerritory == null)) {
            mTerritory = MinistryManager.getInstance(this.realm).getTerritory(savedInstanceState.getLong("TerritoryID"));
            if (savedInstanceState.containsKey("TempTerritory"))
                mTemporaryTerritory = Parcels.unwrap(savedInstanceState.getParcelable("TempTerritory"));

            if (savedInstanceState.getBoolean("IsEditMode")) {
                startEditActionMode();
            }
        } else {
            // Fresh start. The id comes from the intent, with -1 as the default, and every
            // street's showAddress is reset to 0 only on this path, never on a restore.
            if (intent.hasExtra("TerritoryID") && (mTerritory == null)) {
                mTerritory = MinistryManager.getInstance(this.realm).getTerritory(intent.getLongExtra("TerritoryID", -1));
                for (Street street : mTerritory.getStreets())
                    street.setShowAddress(0);
            }

            if (intent.getBooleanExtra("IsEditMode", false))
                startEditActionMode();
        }

        // Relies on one of the branches above having loaded mTerritory; a territory with no
        // streets opens straight into edit mode.
        if (mTerritory.getStreets().isEmpty()) {
            startEditActionMode();
        }

        parentLayout = findViewById(2131297101);

        mInitialDate = (Date)mTerritory.getLastUpdated().clone();

        mSortFilter = (SortFilter)findViewById(2131296333);
        // Tab ids 0 to 4 here match the tab_id values tested in onTabClick; tab 1, All, starts
        // selected to match meFilterOptions 0.
        mSortFilter.addTabMember(new SortFilter.TabMember(0, "Street", 2131231392, 2131231393, 0, true));
        mSortFilter.addTabMember(new SortFilter.TabMember(1, "All", 2131231074, 2131231075, 1, false));
        mSortFilter.addTabMember(new SortFilter.TabMember(2, "Interested", 2131231464, 2131231465, 1, false));
        mSortFilter.addTabMember(new SortFilter.TabMember(3, "Not visited", 2131231310, 2131231311, 1, false));
        mSortFilter.addTabMember(new SortFilter.TabMember(4, "", 2131231003, 2131231004, 1, false));
        mSortFilter.setSelected(1);

        // Looks up the fragment by tag first, so a recreated activity reuses the fragment the
        // fragment manager restored instead of adding a second one.
        mListFragment = (TerritoryListFragment)getSupportFragmentManager().findFragmentByTag("TerritoryListFragment");
        if (mListFragment == null) {
            mListFragment = new TerritoryListFragment();
            getSupportFragmentManager().beginTransaction().add(2131296705, mListFragment, "TerritoryListFragment").commit();
        }

        // A new outer map fragment is only constructed here, not added; the inner map fragment is
        // taken from it only when the outer one already existed.
        mMapOuterFragment = (MapOuterTerritoryListFragment)getSupportFragmentManager().findFragmentByTag("TerritoryMapFragment");
        if (mMapOuterFragment == null) {
            mMapOuterFragment = new MapOuterTerritoryListFragment();
        } else {
            mMapFragment = mMapOuterFragment.getFragment();
        }

        mListFragment.setTerritory(mTerritory);
        if (mMapFragment != null)
            mMapFragment.setTerritory(mTerritory);

        // Ensures the date filter always has a calendar, defaulting to the current time.
        if (mFilterDate == null)
            mFilterDate = GregorianCalendar.getInstance();

        updateStatistics();
        updateFilterInfo();

        //React to taps on the filter tabs
        mSortFilter.setOnTabClickListener(new SortFilter.OnTabClickListener() {
            @Override
            public void onTabClick(int tab_id) {
                // Marks the list dirty before any tab is handled, including tab 4, which only
                // opens a dialog.
                mListFragment.setListDirty();
                // Street tab: it builds a dialog whose entry 0 clears the filter and whose later
                // entries each name one street from FilterStreet.getStreetList.
                if (tab_id == 0) {
                    FilterStreet tmp = new FilterStreet();
                    final List<Pair<String, String>> items = tmp.getStreetList(mTerritory);

                    // One extra slot for the leading entry; with 3 streets the array holds 4
                    // strings and images ends with 4 icons, one per row.
                    String[] list = new String[items.size() + 1];
                    int i = 0;

                    Iterator iterator = items.iterator();
                    list[i++] = getString(2131820841);

                    List<Integer> images = new ArrayList<>();
                    // The dark-icon variants are used only above Honeycomb and when ThemeManager
                    // reports a non-light theme.
                    boolean isDarkTheme = Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && !ThemeManager.isLightTheme(TerritoryList.this);
                    images.add(isDarkTheme ? 2131231177 : 2131231176);

                    while (iterator.hasNext()) {
                        Pair item = (Pair) iterator.next();

                        list[i++] = FilterStreet.toString((Pair<String, String>) item);
                        // Building addresses get a different icon from ordinary streets, in a
                        // light and a dark variant.
                        if (FilterStreet.isBuildingAddress((Pair<String, String>) item))
                            images.add(isDarkTheme ? 2131231344 : 2131231343);
                        else
                            images.add(isDarkTheme ? 2131231346 : 2131231345);

                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(TerritoryList.this);
                    builder.setTitle(getString(2131820954));
                    builder.setAdapter(new StreetListAdapter(TerritoryList.this, list, images), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Row 0 clears the street filter; any other row maps back to items at
                            // which - 1, so tapping row 2 filters on items.get(1).
                            if (which == 0) {
                                filterStreet = null;
                                mSortFilter.setChecked(0, false);
                            } else {
                                Pair<String, String> tmp = items.get(which - 1);
                                filterStreet = new FilterStreet(tmp.first, tmp.second);
                                mSortFilter.setChecked(0, true);
                            }

                            mListFragment.update(true);
                            updateFilterInfo();
                            if (mMapFragment != null) {
                                mMapFragment.update();
                            }
                        }
                    });
                    builder.create().show();
                } else if (tab_id == 1) {
                    // Tabs 1, 2 and 3 set the mode to 0, 2 and 1, and refresh the list and map
                    // only when the mode actually changes.
                    if (meFilterOptions != 0) {
                        meFilterOptions = 0;
                        mListFragment.update(true);
                        if (mMapFragment != null)
                            mMapFragment.update();
                    }
                } else if (tab_id == 2) {
                    if (meFilterOptions != 2) {
                        meFilterOptions = 2;
                        mListFragment.update(true);
                        if (mMapFragment != null)
                            mMapFragment.update();
                    }
                } else if (tab_id == 3) {
                    if (meFilterOptions != 1) {
                        meFilterOptions = 1;
                        mListFragment.update(true);
                        if (mMapFragment != null)
                            mMapFragment.update();
                    }
                } else if (tab_id == 4) {
                    // Tab 4 only opens the filter dialog; updateFilterInfo below runs after every
                    // tab.
                    displayFilterDialog();
                }
                updateFilterInfo();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Reverses the tab-to-mode mapping so the restored mode selects its tab; for example a
        // saved 15 selects tab 4.
        if ((savedInstanceState != null) && savedInstanceState.containsKey("FilterOptions")) {
            meFilterOptions = savedInstanceState.getInt("FilterOptions");
            if (meFilterOptions == 0)
                mSortFilter.setSelected(1);
            else if (meFilterOptions == 2)
                mSortFilter.setSelected(2);
            else if (meFilterOptions == 1)
                mSortFilter.setSelected(3);
            else
                mSortFilter.setSelected(4);
        }

        // The street tab shows as checked only when the restored filter exists and its string form
        // is not empty.
        if ((savedInstanceState != null) && savedInstanceState.containsKey("FilterStreet")) {
            filterStreet = savedInstanceState.getParcelable("FilterStreet");
            if ((filterStreet != null) && (filterStreet.toString().length() > 0))
                mSortFilter.setChecked(0, true);
        }

        if ((savedInstanceState != null) && savedInstanceState.containsKey("IsMapView"))
            mbMapVisible = savedInstanceState.getBoolean("IsMapView");

        // testOldTerritory runs only for territories that have streets.
        if (!mTerritory.getStreets().isEmpty())
            testOldTerritory();

        PerfToSD.stop("TerritoryList.onCreate");

        // NFC setup runs only on Ice Cream Sandwich or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            setupNFC();

        if (!isEditMode()) {
            //In view mode, show a tap target prompt on the edit button after a short delay
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toolbar toolbar = (Toolbar) findViewById(2131296589);

                    // The prompt anchors on the first child of the toolbar's fourth child; if the
                    // toolbar has fewer than four children, or that child is not a ViewGroup or is
                    // empty, no prompt is shown.
                    if (toolbar.getChildCount() >= 4) {
                        View view = toolbar.getChildAt(3);
                        if (view instanceof ViewGroup) {
                            ViewGroup parent = (ViewGroup) view;
                            if (parent.getChildCount() > 0)
                                OverlayHelper.showTapTargetPrompt(TerritoryList.this, parent.getChildAt(0), getString(2131821840), getString(2131821841), "EditTerritoryButton", 2131231032);
                        }
                    }
                }
            }, 1000);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // When HelpFunctions.restartIfNull returns true for the territory, none of this screen's
        // items are added.
        if (HelpFunctions.restartIfNull(mTerritory, this))
            return super.onCreateOptionsMenu(menu);

        // Items 22, 11 and 20 are handled in onOptionsItemSelected; the icon of item 11 depends on
        // isMapView, so the menu has to be rebuilt after each switch.
        menu.add(0, 22, 0, getString(2131821413)).setIcon(2131231032).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (isMapView())
            menu.add(0, 11, 1, 2131821689).setIcon(2131231167).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        else
            menu.add(0, 11, 1, 2131821689).setIcon(2131231182).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 20, 2, getString(2131821535)).setIcon(2131230815).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Anchors the popup on the view found under buttonId; onOptionsItemSelected passes 20, the id
     * of the options item that opens it.
     */
    public void showPopup(int buttonId) {
        View v = findViewById(buttonId);
        PopupMenu popup = new PopupMenu(this, v);
        // Popup choices go through onOptionsItemSelected, so their ids (10, 13, 14, 16, 21) share
        // the one switch with the toolbar items.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return onOptionsItemSelected(menuItem);
            }
        });
        boolean isDark = !ThemeManager.isLightTheme(this);
        popup.getMenu().add(0, 10, 0, 2131820967).setIcon(isDark ? 2131231143 : 2131231144 );
        popup.getMenu().add(0, 13, 1, 2131820971).setIcon(isDark ? 2131231232 : 2131231233 );
        popup.getMenu().add(0, 14, 2, 2131820827).setIcon(isDark ? 2131231223 : 2131231224 );
        popup.getMenu().add(0, 16, 3, 2131821745).setIcon(isDark ? 2131231257 : 2131231258);

        // The open-URL item is offered only when the territory has a non-null, non-empty URL.
        if ((mTerritory.getURL() != null) && !mTerritory.getURL().isEmpty())
            popup.getMenu().add(0, 21, 4, 2131821583).setIcon(isDark ? 2131230883 : 2131230884);

        // Setting optional icons visible on the MenuBuilder makes the icons set above actually
        // appear in the popup.
        if (popup.getMenu() instanceof MenuBuilder){
            MenuBuilder menuBuilder = (MenuBuilder)popup.getMenu();
            menuBuilder.setOptionalIconsVisible(true);
        }

        popup.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case android.R.id.home:
            finish();
            break;
        case 22: //Edit mode
            startEditActionMode();
            break;
        case 21: //Open territory URL
            // The ImportDialogAliasWeb component is disabled before the ACTION_VIEW intent for the
            // territory URL starts, so that intent resolves while the component is off.
            getPackageManager().setComponentEnabledSetting(new ComponentName("com.caldanix.fieldservice", "com.caldanix.fieldservice.ImportDialogAliasWeb"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mTerritory.getURL())));

            AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
            // A broadcast to ImportProxyWebEnablerReceiver is scheduled one second later. The
            // fixed request code and FLAG_UPDATE_CURRENT make repeated taps reuse one
            // PendingIntent, and setting an alarm for an equal PendingIntent replaces the earlier
            // alarm.
            PendingIntent intent = PendingIntent.getBroadcast(this, 71638, new Intent(this, ImportProxyWebEnablerReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.add(Calendar.SECOND, 1);

            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), intent);

            break;
        case 20: //Options popup
            showPopup(20);
            break;
        case 16: //Update all street positions
            // The position update goes through TerritoryListPermissionsDispatcher rather than
            // being called on this activity directly.
            TerritoryListPermissionsDispatcher.updateAllPositionsFromAddressWithPermissionCheck(this);
            break;
        case 14: //Button that adds a new address
            addAddress(null);
            break;
        case 13: //Territory Overview
            Intent overviewIntent = new Intent(this, TerritoryOverviewDialog.class);
            overviewIntent.putExtra("TerritoryID", mTerritory.getId());
            startActivity(overviewIntent);
            break;
        case 11: //Switch between list view and map view
            // Toggles between list and map; supportInvalidateOptionsMenu makes onCreateOptionsMenu
            // run again to swap the icon of item 11.
            if (isMapView())
                showList();
            else
                showMap();

            supportInvalidateOptionsMenu();
            break;
        case 10:
            // Share dialog with two choices; row 0 sets send type 0 and any other row sets 1.
            final CharSequence[] shareOptions = {
                getString(2131820969),
                getString(2131820968)
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(2131820967));
            builder.setItems(shareOptions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    Intent sendAddressesIntent = new Intent(TerritoryList.this, AddressSendDialog.class);
                    // AddressSendDialog receives the territory and the current filter state
                    // through static fields instead of intent extras, so they must be set before
                    // startActivity.
                    AddressSendDialog.mTerritory = mTerritory;
                    AddressSendDialog.meFilterOptions = meFilterOptions;
                    AddressSendDialog.filterStreet = filterStreet;
                    AddressSendDialog.mFilterDate = mFilterDate;
                    if (i == 0)
                        AddressSendDialog.mSendType = 0;
                    else
                        AddressSendDialog.mSendType = 1;

                    startActivity(sendAddressesIntent);
                }
            });
            builder.create().show();
            break;
        }

        // Every case, handled or not, still reaches the base class, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

}
