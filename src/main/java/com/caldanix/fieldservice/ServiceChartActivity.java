/*
 * Shows a chart of service statistics, with a toolbar spinner to pick which statistic is drawn and
 * a popup filter to pick which service years appear. The selected spinner item id is kept in
 * meStatisticsType and passed to the chart fragment's updateChart. The fragment calls back through
 * shouldShowYear to ask about each year. The year filter comes from saved instance state, or from
 * the "yearChart" preferences on a fresh start, and it is written back to those preferences on
 * every toggle. onCreate must look up the fragment before the spinner listener can fire and before
 * the first updateChart call.
 */
package com.caldanix.fieldservice;

import android.content.Context;
import android.content.SharedPreferences;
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

import com.caldanix.fieldservice.internal.ServiceReportManager;
import com.caldanix.fieldservice.ui.MinistryAssistantActivity;
import com.caldanix.fieldservice.ui.SparseBooleanArrayParcelable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ServiceChartActivity extends MinistryAssistantActivity implements ServiceChartFragment.ChartUpdateListner {

    /**
     * Used both as the id of the filter menu item and as the argument to showPopup, which looks up
     * the view with this id to anchor the popup.
     */
    private final int ID_OVERFLOW = 9999;

    /**
     * Maps a year to whether it is shown. A year with no entry counts as shown because lookups
     * default to true.
     */
    SparseBooleanArrayParcelable mYearsToDisplay;
    ServiceChartFragment mChartFragment;
    /**
     * Holds a dropdown item id (0 to 9), not a spinner position. It starts at 0.
     */
    int meStatisticsType = 0;

    public ServiceChartActivity() {
        super(R.layout.activity_chart_layout);
        mYearsToDisplay = new SparseBooleanArrayParcelable();
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstance != null) {
            meStatisticsType = savedInstance.getInt("Type");
            // Replaces the empty map made in the constructor with the one saved in
            // onSaveInstanceState, so a restore does not re-read preferences.
            mYearsToDisplay = savedInstance.getParcelable("Filter");
        } else {
            mYearsToDisplay.readFromPreferences(getSharedPreferences("yearChart", Context.MODE_PRIVATE));
        }

        mChartFragment = (ServiceChartFragment) getSupportFragmentManager().findFragmentById(R.id.graph_view);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // When ReportMode is true, the four items with ids 5 to 8 are left out of the dropdown.
        boolean reportMode = preferences.getBoolean("ReportMode", false);

        // Ids do not follow list order. Total service time has id 9 but sits at position 1, and
        // average service time has id 1 at position 2.
        List<DropdownItem> items = new ArrayList<>();
        items.add(new DropdownItem(getString(R.string.graph_view_decade), 0));
        items.add(new DropdownItem(getString(R.string.graph_view_total_service_time), 9));
        items.add(new DropdownItem(getString(R.string.graph_view_average_service_time), 1));
        items.add(new DropdownItem(getString(R.string.graph_view_total_visit_count), 2));
        items.add(new DropdownItem(getString(R.string.graph_view_average_visit_count), 3));
        items.add(new DropdownItem(getString(R.string.graph_view_publisher_count), 4));
        if (!reportMode) {
            items.add(new DropdownItem(getString(R.string.graph_view_total_bible_studies), 5));
            items.add(new DropdownItem(getString(R.string.graph_view_total_placements), 6));
            items.add(new DropdownItem(getString(R.string.graph_view_average_placements), 7));
            items.add(new DropdownItem(getString(R.string.graph_view_average_hours), 8));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.actionbar_dropdown, toolbar, false);
        // -1 is MATCH_PARENT, so the dropdown fills the toolbar in both directions.
        toolbar.addView(view, new ActionBar.LayoutParams(-1, -1));

        ArrayAdapter<DropdownItem> adapter = new DropdownAdapter(this, R.layout.list_row_dropdown, items);
        adapter.setDropDownViewResource(R.layout.list_row_dropdown_native);

        Spinner actionbarSpinner = (Spinner) view.findViewById(R.id.actionbar_spinner);
        actionbarSpinner.setAdapter(adapter);
        actionbarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boolean isUpdateNeeded = false;
                // The switch is on the item id from DropdownAdapter.getItemId. Each case flags an
                // update only when the type actually changes, and any unknown id falls back to
                // type 0.
                switch ((int) id) {
                    case 0: {
                        isUpdateNeeded = meStatisticsType != 0;
                        meStatisticsType = 0;
                        break;
                    }
                    case 1: {
                        isUpdateNeeded = 1 != meStatisticsType;
                        meStatisticsType = 1;
                        break;
                    }
                    case 2: {
                        isUpdateNeeded = 2 != meStatisticsType;
                        meStatisticsType = 2;
                        break;
                    }
                    case 3: {
                        isUpdateNeeded = 3 != meStatisticsType;
                        meStatisticsType = 3;
                        break;
                    }
                    case 4: {
                        isUpdateNeeded = 4 != meStatisticsType;
                        meStatisticsType = 4;
                        break;
                    }
                    case 5: {
                        isUpdateNeeded = 5 != meStatisticsType;
                        meStatisticsType = 5;
                        break;
                    }
                    case 6: {
                        isUpdateNeeded = 6 != meStatisticsType;
                        meStatisticsType = 6;
                        break;
                    }
                    case 7: {
                        isUpdateNeeded = 7 != meStatisticsType;
                        meStatisticsType = 7;
                        break;
                    }
                    case 8: {
                        isUpdateNeeded = 8 != meStatisticsType;
                        meStatisticsType = 8;
                        break;
                    }
                    case 9: {
                        isUpdateNeeded = 9 != meStatisticsType;
                        meStatisticsType = 9;
                        break;
                    }
                    default: {
                        isUpdateNeeded = meStatisticsType != 0;
                        meStatisticsType = 0;
                    }
                }

                // This skips a redraw when the spinner reports the type already drawn, as when the
                // selection set below fires the listener after updateChart has run at the end of
                // onCreate.
                if (isUpdateNeeded) {
                    mChartFragment.updateChart(meStatisticsType);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The statistics type is an item id, not a spinner position
        int selection = 0;
        // Maps the stored id back to a position. For example, a restored type 9 matches position
        // 1. If the id is absent, for instance 5 while ReportMode hides it, position 0 (id 0) is
        // selected, and the listener then switches the chart to type 0.
        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.getItemId(position) == meStatisticsType) {
                selection = position;
                break;
            }
        }
        actionbarSpinner.setSelection(selection);

        mChartFragment.updateChart(meStatisticsType);
    }

    @Override
    public boolean shouldShowYear(int year) {
        // The true default means years never toggled are drawn.
        return mYearsToDisplay.get(year, true);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The filter icon opens the year popup. Other ids apart from 0 and Home come from the
        // popup, whose item ids are years. Those toggle both the map entry and the checkmark,
        // redraw the chart and save the filter.
        if (item.getItemId() == ID_OVERFLOW) {
            showPopup(ID_OVERFLOW);
        } else if (item.getItemId() != 0 && item.getItemId() != android.R.id.home) {
            mYearsToDisplay.put(item.getItemId(), !item.isChecked());
            item.setChecked(!item.isChecked());

            mChartFragment.updateChart(meStatisticsType);

            mYearsToDisplay.saveToPreferences(getSharedPreferences("yearChart", Context.MODE_PRIVATE));
        }

        // Home and other items fall through to the base class.
        return super.onOptionsItemSelected(item);
    }

    public boolean onCreateOptionsMenu(Menu menu){

        // The item has an empty title and only an icon, and it is always shown in the toolbar.
        MenuItem actionOverflow =
                menu.add(0, ID_OVERFLOW, 0, "")
                        .setIcon(R.drawable.ic_filter_list_white_24dp);
        MenuItemCompat.setShowAsAction(actionOverflow, MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    public void showPopup(int resource) {
        // date2ServiceYear converts today's date, and startYear begins as the year of the result.
        Calendar curr = GregorianCalendar.getInstance();
        curr.setTime(ServiceReportManager.date2ServiceYear(new Date()));
        int startYear = curr.get(Calendar.YEAR);

        // In September, the search starts one year earlier if the previous service year has
        // reports.
        if (curr.get(Calendar.MONTH) == Calendar.SEPTEMBER
                && !ServiceReportManager.getInstance(realm).getServiceYear(realm, startYear - 1).isYearEmpty()) {
            startYear--;
        }

        // Walk back to the first service year without any reports
        while (!ServiceReportManager.getInstance(realm).getServiceYear(realm, startYear).isYearEmpty()) {
            startYear--;
        }

        // Say the current year Y and Y-1 have reports but Y-2 does not. The loop stops at Y-2 and
        // the popup lists Y-1 and Y. If Y itself has no reports, startYear equals Y and no popup
        // is shown.
        if (startYear != curr.get(Calendar.YEAR)) {

            View menuSource = findViewById(resource);
            PopupMenu popup = new PopupMenu(this, menuSource);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onOptionsItemSelected(item);
                }
            });

            for (int i = startYear+1; i <= curr.get(Calendar.YEAR); i++) {
                popup.getMenu().add(0,i,0,String.valueOf(i)).setCheckable(true).setChecked(mYearsToDisplay.get(i, true));
                // Years seen for the first time are stored as shown, so the map holds an entry for
                // every listed year.
                if (mYearsToDisplay.indexOfKey(i) < 0) {
                    mYearsToDisplay.append(i, true);
                }
            }

            popup.show();
        }
    }

    protected void onSaveInstanceState(Bundle outState)
    {
        // These keys must match the ones read back in onCreate.
        outState.putInt("Type", meStatisticsType);
        outState.putParcelable("Filter", mYearsToDisplay);
        super.onSaveInstanceState(outState);
    }

    /**
     * toString returns the label, which ArrayAdapter uses as the text shown for each row.
     */
    private static class DropdownItem {
        public String name;
        public int id;
        public DropdownItem(String name, int id) {
            this.name = name;
            this.id = id;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static class DropdownAdapter extends ArrayAdapter<DropdownItem> {
        @Override
        public long getItemId(int position) {
            // Returns the statistic id instead of the position, and this is the id the spinner
            // listener receives.
            return super.getItem(position).id;
        }

        public DropdownAdapter(Context context, int resource, List<DropdownItem> objects) {
            super(context, resource, objects);
        }
    }

}
