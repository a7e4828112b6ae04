/*
 * Lists territories under one of five display types, chosen from a spinner in the toolbar, and
 * lets the user add new ones. The chosen type is kept in default shared preferences under
 * "LastTerritoryListInt", restored before the list fragment is first set up, and saved again each
 * time the spinner changes it. Adding runs TerritoryAdder with request 0; a successful result
 * refreshes the list and opens TerritoryList in edit mode with request 1, whose return refreshes
 * the list again. With no territories yet, a tap-target prompt points at the add button after a
 * delay.
 */
package com.caldanix.fieldservice.activities.territory;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantActivity;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.ui.OverlayHelper;

import java.util.ArrayList;

public class TerritoryTab extends MinistryAssistantActivity implements TerritoryTabFragment.AddNewTerritoryListner {

    private TerritoryTabFragment mTerritoryTabFragment;
    /**
     * Spinner position and display type are the same number, 0 to 4, in the order of toolbarList.
     */
    private int meTerritoryDisplayType = 0;

    public TerritoryTab() {
        super(R.layout.activity_territory_tab);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.territories);
        }

        // The saved type is read before the fragment gets it, so the first list is built with the
        // last page the user chose.
        setSavedPage();

        mTerritoryTabFragment = (TerritoryTabFragment)getSupportFragmentManager().findFragmentById(R.id.terrTabFragment);
        mTerritoryTabFragment.setDisplayType(meTerritoryDisplayType);
        mTerritoryTabFragment.updateList();

        // This order fixes which spinner position maps to which display type in the listener
        // below.
        ArrayList<String> toolbarList = new ArrayList<>();
        toolbarList.add(getString(R.string.territories));
        toolbarList.add(getString(R.string.completedTerrs));
        toolbarList.add(getString(R.string.doNotCallSpinner));
        toolbarList.add(getString(R.string.whiteRouteTerr));
        toolbarList.add(getString(R.string.deletedTerrTitle));

        final Toolbar toolbarTop = (Toolbar) findViewById(R.id.toolbarTop);
        View spinnerContainer = LayoutInflater.from(this).inflate(R.layout.spinner_container, toolbarTop, false);
        toolbarTop.addView(spinnerContainer, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ArrayAdapter<String> toolbarSpinnerAdapter = new ArrayAdapter<>(this, R.layout.toolbar_spinner_item_actionbar, toolbarList);

        toolbarSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown);

        final Spinner toolbarPageSpinner = (Spinner)spinnerContainer.findViewById(R.id.toolbar_spinner);
        toolbarPageSpinner.setAdapter(toolbarSpinnerAdapter);

        toolbarPageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boolean update;
                switch (position){
                    case 0:
                        // Each case sets update only when the position differs from the current
                        // type, so picking the shown page again does no work.
                        update = (0 != meTerritoryDisplayType);
                        meTerritoryDisplayType = 0;
                        break;
                    case 1:
                        update = (1 != meTerritoryDisplayType);
                        meTerritoryDisplayType = 1;
                        break;
                    case 2:
                        update = (2 != meTerritoryDisplayType);
                        meTerritoryDisplayType = 2;
                        break;
                    case 3:
                        update = (3 != meTerritoryDisplayType);
                        meTerritoryDisplayType = 3;
                        break;
                    case 4:
                        update = (4 != meTerritoryDisplayType);
                        meTerritoryDisplayType = 4;
                        break;
                    // A position outside 0–4 falls back to type 0.
                    default:
                        update = (meTerritoryDisplayType != 0);
                        meTerritoryDisplayType = 0;
                        break;
                }
                if(update){
                    mTerritoryTabFragment.setDisplayType(meTerritoryDisplayType);
                    // The new type is stored before the list is rebuilt.
                    saveCurrentPage();
                    mTerritoryTabFragment.updateList();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Selects the restored page; the listener then sees an unchanged type and does not rebuild
        // the list a second time.
        toolbarPageSpinner.setSelection(meTerritoryDisplayType);

        // The prompt is shown only when there are no territories at all.
        if(MinistryManager.getInstance(realm).getTerritories(realm).size() == 0){
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After 1000 ms the toolbar is expected to hold the added menu item's
                    // container as its fourth child; if the count, type or children don't match,
                    // no prompt is shown.
                    Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbarTop);
                    if (mToolbar.getChildCount() < 4)
                        return;
                    View v = mToolbar.getChildAt(3);
                    if (!(v instanceof ViewGroup)) {
                        return;
                    }
                    ViewGroup vg = ((ViewGroup) v);
                    if (vg.getChildCount() <= 0)
                        return;

                    // Points at the first child of that container, the add action, and passes
                    // "NewTerritory" as the prompt's key.
                    OverlayHelper.showTapTargetPrompt(TerritoryTab.this, vg.getChildAt(0), getString(R.string.tap_target_first_territory_title), getString(R.string.tap_target_first_territory_explanation), "NewTerritory", R.drawable.ic_add_white_24dp);
                }
            }, 1000);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Item id 0 is what onOptionsItemSelected checks to start adding.
        MenuItem add = menu.add(0, 0, 0, getString(R.string.addNewTerritory)).setIcon(R.drawable.ic_add_white_24dp);
        MenuItemCompat.setShowAsAction(add, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        if(item.getItemId() == 0){
            onAddNewTerritory();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int request, int answer, Intent res)
    {
        // Request 0 is the TerritoryAdder started in onAddNewTerritory; on RESULT_OK its
        // "Territory" extra, or 0 if missing, is the id opened for editing.
        if(request == 0){
            if(answer == RESULT_OK){
            mTerritoryTabFragment.updateList();

                Intent editTerritory = new Intent(TerritoryTab.this, TerritoryList.class);
            editTerritory.putExtra("TerritoryID", res.getLongExtra("Territory", 0));
            editTerritory.putExtra("IsEditMode", true);
            // Request 1 brings control back to the branch below, which refreshes the list again
            // after editing.
            startActivityForResult(editTerritory, 1);
        }
        }
        else if(request == 1)
            mTerritoryTabFragment.updateList();

        super.onActivityResult(request, answer, res);
    }

    private void saveCurrentPage(){
        // commit writes synchronously, so the value is on disk before the list is rebuilt.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("LastTerritoryListInt", meTerritoryDisplayType).commit();
    }

    private void setSavedPage(){
        meTerritoryDisplayType = PreferenceManager.getDefaultSharedPreferences(this).getInt("LastTerritoryListInt", 0);
    }

    @Override
    public void onAddNewTerritory() {
        // The adder's create types, in this order: 1 a new territory, 2 from Territory Helper,
        // 3 from Territory Assistant.
        String[] createTypes = { getString(R.string.addNewTerritory), getString(R.string.import_from_territory_helper), getString(R.string.import_from_territory_assistant) };
        // which is 0-based, so the three items become CreateType 1, 2 and 3.
        new AlertDialog.Builder(this).setTitle(R.string.titleAddTerritory).setItems(createTypes, (dialog, which) -> {
            Intent addTerritory = new Intent(this, TerritoryAdder.class);
            addTerritory.putExtra("IsEditing", false);
            addTerritory.putExtra("CreateType", which + 1);
            startActivityForResult(addTerritory, 0);
        }).show();
    }
}
