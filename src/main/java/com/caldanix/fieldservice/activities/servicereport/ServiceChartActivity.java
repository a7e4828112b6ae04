/*
 * Shows a chart of service statistics, with a toolbar spinner that picks which statistic to plot
 * and an overflow popup that picks which service years appear. The spinner's entries depend on the
 * "ReportDensity" preference. The id of the selected entry becomes meStatisticsType and is passed
 * to the chart fragment's updateChart. The year filter mYearsToDisplay comes from saved instance
 * state or from the "yearChart" preferences. Each popup toggle changes it, redraws the chart and
 * writes it back to those preferences, and shouldShowYear answers from it.
 */
package com.caldanix.fieldservice.activities.servicereport;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantActivity;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.ui.SparseBooleanArrayParcelable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceChartActivity extends MinistryAssistantActivity implements ServiceChartFragment.ChartUpdateListner {
    /**
     * Id of the statistic being charted, one of the dropdown ids 0 to 9, where 0 is ministry
     * hours. It is saved under "Type" and passed to every updateChart call.
     */
    int meStatisticsType=0;
    ServiceChartFragment mChartFragment;
    /**
     * Maps a year to whether it is shown. Lookups default to true, so a year with no entry counts
     * as shown.
     */
    SparseBooleanArrayParcelable mYearsToDisplay=new SparseBooleanArrayParcelable();

    public ServiceChartActivity() {
        super(R.layout.servicechartactivity);
    }

    /**
     * Returns each item's own id from getItemId, so the spinner listener gets the statistic id
     * rather than the list position as its id argument.
     */
    static private class DropdownAdapter extends ArrayAdapter<DropdownItem> {

        public DropdownAdapter(
                Context context, int textViewResourceId, List<DropdownItem> objects) {
            super(context, textViewResourceId, objects);
        }
        @Override
        public long getItemId(int position) {
            return super.getItem(position).id;
        }
    }
    /**
     * Pairs a label with a statistic id. ArrayAdapter shows toString, so the name is the row text.
     */
    static private class DropdownItem {
        public String name;
        public int id;
        public DropdownItem(String name, int id) {
            this.name=name;
            this.id=id;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar ab=getSupportActionBar();
        if(ab!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Restored state takes precedence over preferences. The filter is replaced only when
        // "Filter" was saved; otherwise it stays the empty instance.
        if(savedInstanceState!=null) {
            meStatisticsType=savedInstanceState.getInt("Type");
            if(savedInstanceState.containsKey("Filter")) {
                mYearsToDisplay = savedInstanceState.getParcelable("Filter");
            }
        } else {
            // On first creation, load the year filter saved by earlier toggles.
            mYearsToDisplay.readFromPreferences(getSharedPreferences("yearChart", Context.MODE_PRIVATE));
        }

        mChartFragment=(ServiceChartFragment) getSupportFragmentManager().findFragmentById(R.id.ServiceChartFragment);
        // A density of 0 gives the shortest list. Any nonzero density adds publications, videos
        // and return visits, and only 2 also adds books, brochures, magazines and tracts.
        int reportDensity = PreferenceManager.getDefaultSharedPreferences(this)
                .getInt("ReportDensity", 0);
        int pos = 0;

        //Set up dropdown spinner
        final ArrayList<DropdownItem> dowpdownList = new ArrayList<ServiceChartActivity.DropdownItem>();
        // Maps a statistic id to its spinner position, since positions shift with density. For
        // example, at density 0 ids 0, 9 and 4 sit at positions 0, 1 and 2, while at density 1 id
        // 4 moves to position 5.
        final Map<Integer,Integer> idsToIndex=new HashMap<Integer,Integer>();
        dowpdownList.add(new DropdownItem(getString(R.string.ministry_hours), 0));
        idsToIndex.put(0, pos++);
        dowpdownList.add(new DropdownItem(getString(R.string.combined_hours), 9));
        idsToIndex.put(9, pos++);

        if (reportDensity != 0) {
            dowpdownList.add(new DropdownItem(getString(R.string.publicationsCapital), 1));
            idsToIndex.put(1, pos++);
            dowpdownList.add(new DropdownItem(getString(R.string.videoShowingsCapital),2));
            idsToIndex.put(2, pos++);
            dowpdownList.add(new DropdownItem(getString(R.string.strReturnVisitsBig),3));
            idsToIndex.put(3, pos++);
        }

        dowpdownList.add(new DropdownItem(getString(R.string.strStudiesBig), 4));
        idsToIndex.put(4, pos++);

        if (reportDensity == 2) {
            dowpdownList.add(new DropdownItem(getString(R.string.strBooksBig), 5));
            idsToIndex.put(5, pos++);
            dowpdownList.add(new DropdownItem(getString(R.string.strBroschuresBig), 6));
            idsToIndex.put(6, pos++);
            dowpdownList.add(new DropdownItem(getString(R.string.strMagazinesBig), 7));
            idsToIndex.put(7, pos++);
            dowpdownList.add(new DropdownItem(getString(R.string.strTractsBig), 8));
            idsToIndex.put(8, pos++);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.custom_action_bar);

        // Inflated without attaching so the next line can add it to the toolbar with match-parent
        // layout params.
        View bar = LayoutInflater.from(this).inflate(R.layout.toolbar_spinner, toolbar, false);
        toolbar.addView(bar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        ArrayAdapter<DropdownItem> spinner_adapter = new DropdownAdapter(this, R.layout.toolbar_spinner_item_actionbar, dowpdownList);

        spinner_adapter.setDropDownViewResource(R.layout.toolbar_spinner_item_dropdown);

        Spinner spinner= (Spinner) bar.findViewById(R.id.toolbar_spinner);


        spinner.setAdapter(spinner_adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, final View v, int position, long id) {
                boolean doUpdate=false;
                // Each case sets doUpdate only when the chosen id differs from the current type,
                // so selecting the entry already shown causes no redraw. Ids outside 0 to 9 fall
                // back to ministry hours.
                switch((int)id) {
                    case 0:
                        doUpdate=0!=meStatisticsType;
                        meStatisticsType=0;
                        break;
                    case 4:
                        doUpdate=4!=meStatisticsType;
                        meStatisticsType=4;
                        break;
                    case 1:
                        doUpdate=1!=meStatisticsType;
                        meStatisticsType=1;
                        break;
                    case 2:
                        doUpdate=2!=meStatisticsType;
                        meStatisticsType=2;
                        break;
                    case 3:
                        doUpdate=3!=meStatisticsType;
                        meStatisticsType=3;
                        break;
                    case 5:
                        doUpdate=5!=meStatisticsType;
                        meStatisticsType=5;
                        break;
                    case 6:
                        doUpdate=6!=meStatisticsType;
                        meStatisticsType=6;
                        break;
                    case 7:
                        doUpdate=7!=meStatisticsType;
                        meStatisticsType=7;
                        break;
                    case 8:
                        doUpdate=8!=meStatisticsType;
                        meStatisticsType=8;
                        break;
                    case 9:
                        doUpdate=9!=meStatisticsType;
                        meStatisticsType=9;
                        break;
                    default:
                        doUpdate=0!=meStatisticsType;
                        meStatisticsType=0;
                }
                if(doUpdate) {
                    mChartFragment.updateChart(meStatisticsType);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Preselects the current type. Unboxing the map value needs meStatisticsType to be one of
        // the ids added above for the current density.
        spinner.setSelection(idsToIndex.get(meStatisticsType));

        // The chart is drawn explicitly here because the listener skips the update when the
        // selected id equals meStatisticsType, as it does for the restored type.
        mChartFragment.updateChart(meStatisticsType);

    }
    @Override
    public boolean shouldShowYear(int year) {
        // Years never put in the filter count as shown.
        return mYearsToDisplay.get(year, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The overflow item opens the year popup. Any other item with a nonzero id that is not
        // home is a popup year item, whose id is the year itself.
        if(item.getItemId()==ID_OVERFLOW) {
            showPopup(ID_OVERFLOW);
        } else if(item.getItemId()!=0 && item.getItemId()!=android.R.id.home) {
            // Stores the negation of the current check state, flips the check to match, redraws
            // with the current statistic and persists the whole filter.
            mYearsToDisplay.put(item.getItemId(), !item.isChecked());
            item.setChecked(!item.isChecked());
            mChartFragment.updateChart(meStatisticsType);
            mYearsToDisplay.saveToPreferences(getSharedPreferences("yearChart", Context.MODE_PRIVATE));
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Used both as the menu item id and as the view id that anchors the popup in showPopup.
     */
    final private int ID_OVERFLOW=9999;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Added with an empty title and an icon, and always kept in the toolbar rather than in an
        // overflow menu.
        MenuItemCompat.setShowAsAction(menu.add(0, ID_OVERFLOW, 0, "")
                .setIcon(R.drawable.abs__ic_menu_moreoverflow_normal_holo_dark),
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    public void showPopup(int id) {
        // The start year is the calendar year of the date returned by date2ServiceYear for today.
        Calendar cal=Calendar.getInstance();
        cal.setTime(ServiceReportManager.date2ServiceYear(new Date()));

        int oldest=cal.get(Calendar.YEAR);
        // In September, the previous year is included first when it has data. The loop then steps
        // back while years have data, so oldest ends at the first empty year and any gap ends the
        // list.
        if (cal.get(Calendar.MONTH)==Calendar.SEPTEMBER && !ServiceReportManager.getInstance(realm).getServiceYear(realm, oldest-1).isYearEmpty()) {
            oldest--;
        }
        while (!ServiceReportManager.getInstance(realm).getServiceYear(realm, oldest).isYearEmpty()) {
            oldest--;
        }

        // With start year Y, data in Y and Y-1 but none in Y-2, oldest ends at Y-2 and the popup
        // lists Y-1 and Y. When oldest equals Y, there are no years to list and no popup is shown.
        if(oldest!=cal.get(Calendar.YEAR)) {
            View v = findViewById(id);
            PopupMenu popup = new PopupMenu(this, v);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Popup clicks go through onOptionsItemSelected so that toggling, redrawing
                    // and saving happen in one place.
                    return ServiceChartActivity.this.onOptionsItemSelected(item);
                }
            });
            for(int x=oldest+1;x<=cal.get(Calendar.YEAR);x++) {
                popup.getMenu().add(0, x, 0, String.valueOf(x)).setCheckable(true).setChecked(mYearsToDisplay.get(x, true));
                // Records each listed year missing from the filter as shown, so the filter holds
                // an explicit entry for it.
                if(mYearsToDisplay.indexOfKey(x)<0) {
                    mYearsToDisplay.append(x, true);           
                }
            }
            popup.show();
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both values are read back in onCreate when the activity is recreated.
        outState.putInt("Type", meStatisticsType);
        outState.putParcelable("Filter", mYearsToDisplay);
        super.onSaveInstanceState(outState);
    }
}
