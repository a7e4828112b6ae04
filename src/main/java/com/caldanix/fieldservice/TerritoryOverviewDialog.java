/*
 * Shows a summary dialog for one territory: its map, creation date, how many visits showed
 * interest, how many were not visited, and the total visit count. onCreate loads the territory
 * from the saved state or the launching intent, fills the views, and tallies every visit of every
 * address on every street. onSaveInstanceState writes the territory id back under "TerritoryID",
 * which is where onCreate reads it after a recreation.
 */
package com.caldanix.fieldservice;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.caldanix.fieldservice.internal.Address;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.Street;
import com.caldanix.fieldservice.internal.Territory;
import com.caldanix.fieldservice.internal.Visit;
import com.caldanix.fieldservice.ui.MinistryAssistantDialogActivity;
import com.caldanix.fieldservice.ui.TerritoryOverviewCtrl;

import java.text.DateFormat;
import java.text.DecimalFormat;

public class TerritoryOverviewDialog extends MinistryAssistantDialogActivity {

    /**
     * Set once in onCreate and read again in onSaveInstanceState to save its id.
     */
    private Territory mTerritory;


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // When the base class has set mbRestart, nothing is loaded or inflated and the activity is
        // left as the base class set it up.
        if(mbRestart)
            return;

        // A recreated activity gets its territory id from the bundle written in
        // onSaveInstanceState, and a fresh launch gets it from the intent extra, which falls back
        // to -1.
        if (savedInstanceState != null) {
            if(mTerritory == null)
                mTerritory = MinistryManager.getInstance(realm).getTerritory(savedInstanceState.getLong("TerritoryID"));
        } else{
            if(mTerritory == null)
                mTerritory = MinistryManager.getInstance(realm).getTerritory(getIntent().getLongExtra("TerritoryID", -1));
        }
        setContentView(R.layout.activity_territory_overview_dialog);

        final String langPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("langPref", "");

        TerritoryOverviewCtrl overview = (TerritoryOverviewCtrl)findViewById(R.id.territoryMap);
        overview.setTerritory(mTerritory);
        // AM/PM display is turned off only when the language preference is exactly "sv"; the empty
        // default and every other value turn it on.
        overview.setShowAmPm(langPref.compareTo("sv") != 0);

        TextView created = (TextView)findViewById(R.id.overVTerrCreated);
        TextView interestedView = (TextView)findViewById(R.id.overViewInterested);
        TextView notVisited = (TextView)findViewById(R.id.overViewNotVisited);
        TextView numAddresses = (TextView)findViewById(R.id.overViewAddresses);

        Button ok = (Button)findViewById(R.id.buttonClose);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TerritoryOverviewDialog.this.finish();

            }
        });

        int visited = 0;
        int numVisits = 0;
        int interested = 0;
        int checkedOut = 0;
        // Calculate how many times has been visited, how many checked out and how many we are intereseted in
        for(Street str: mTerritory.getStreets())
        {
            for(Address add: str.getAddresses()){
                for(Visit vis : add.getVisits()){
                    numVisits++;
                    // A visit counts as interested only if isInterested() is true and it either
                    // has a nonzero householder or is of type 12.
                    if((vis.getHouseHolder() != 0 || vis.getVisitType() == 12) && vis.isInterested())
                        interested++;
                    // A visit with a nonzero householder always counts as visited, whatever its
                    // type; otherwise only the listed types count.
                    if(vis.getHouseHolder() != 0 || vis.getVisitType() == 0 || vis.getVisitType() == 3 || vis.getVisitType() == 10
                            || vis.getVisitType() == 8 || vis.getVisitType() == 2 || vis.getVisitType() == 12
                            || vis.getVisitType() == 14 || vis.getVisitType() == 16)
                        visited++;
                    // Type 7 is counted separately from the visited test, so a type 7 visit with a
                    // nonzero householder is counted in both tallies.
                    if(vis.getVisitType() == 7)
                        checkedOut++;
                }
            }
        }
        created.setText(DateFormat.getDateInstance().format(mTerritory.getDateCreated()));
        // calculate how many visits are among how many interested
        if(visited > 0){
            // "###.#" keeps at most one decimal and drops a zero fraction: 3 interested of 8
            // visited gives 37.5, shown as "3 (37.5%)", and 4 of 8 shows "4 (50%)".
            DecimalFormat df = new DecimalFormat("###.#");
            String iNumsStr = String.valueOf(interested) + " (" + df.format(((float)interested/visited*100)) + "%)";
            interestedView.setText(iNumsStr);
        }else
            interestedView.setText(String.valueOf(interested) + " (0%)");

        // how many not visited -> calculated by numVisits minus visited minus checked out
        // if numVisits is zero, all not visited and 100%
        if(numVisits > 0){
            DecimalFormat df = new DecimalFormat("###.#");
            // For example, 10 visits with 6 visited and 1 checked out gives 3, and 3/10*100 shows
            // as "3 (30%)".
            String missedString = String.valueOf((numVisits - visited - checkedOut)) + " (" + df.format((((float)(numVisits - visited - checkedOut)/numVisits)*100)) + "%)";
            notVisited.setText(missedString);
        }else{
            String postiveMissed = String.valueOf((numVisits - visited) + " (100%)");

            notVisited.setText(postiveMissed);
        }

        // The addresses field is given the total number of visits counted in the loop above.
        numAddresses.setText(String.valueOf(numVisits));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        outState.putLong("TerritoryID", mTerritory.getId());

        super.onSaveInstanceState(outState);
    }

}
