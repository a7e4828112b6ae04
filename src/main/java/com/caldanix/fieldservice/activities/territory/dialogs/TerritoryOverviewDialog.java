/*
 * Shows summary statistics for one territory. It loads the territory by id from the saved state or
 * the launching intent and hands it to the overview control. It then walks every visit of every
 * address on every street once, counting all visits, interested visits, possible-at-home visits
 * and type 7 visits. From those totals it fills the creation date, the interested and not-at-home
 * lines with percentages, and the total. The OK button only closes the dialog.
 */
package com.caldanix.fieldservice.activities.territory.dialogs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantDialogActivity;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.ui.TerritoryOverviewCtrl;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class TerritoryOverviewDialog extends MinistryAssistantDialogActivity
{
    private Territory mTerritory;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When the base class has set this flag, none of the setup below runs.
        if (mbRestart)
            return;

        // get all values Given earlier
        if (savedInstanceState != null)
        {
            if (mTerritory == null)
                mTerritory = MinistryManager.getInstance(realm).getTerritory(savedInstanceState.getLong("TerritoryID"));
        }
        else
        {
            if (mTerritory == null)
                mTerritory = MinistryManager.getInstance(realm).getTerritory(getIntent().getLongExtra("TerritoryID", -1));
        }

        setContentView(R.layout.territorystatistics);
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String language = SP.getString("langPref", "");

        TerritoryOverviewCtrl toc = findViewById(R.id.OverviewCtrl);
        toc.setTerritory(mTerritory);
        // AM/PM is turned off only when the stored language is exactly "sv"; an empty or missing
        // preference keeps it on.
        toc.setShowAmPm(language.compareTo("sv") != 0);

        TextView territoryCreated = findViewById(R.id.statTerritoryCreated);
        TextView numberOfInterested = findViewById(R.id.statNumInterested);
        TextView numberOfNotAtHome = findViewById(R.id.statNumNotAtHome);
        TextView numberOfHouses = findViewById(R.id.statTotalNum);

        Button btnOK = findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                TerritoryOverviewDialog.this.finish();
            }
        });

        // All four totals count visits, not addresses, so an address visited three times adds
        // three to totalNumber.
        int totalNumber = 0;
        int totalPossibleAtHome = 0;
        int totalInterested = 0;
        int totalNotAtHomeOnFirstVisit = 0;

        for (Street street : mTerritory.getStreets())
        {
            for (Address a : street.getAddresses())
            {
                for (Visit v : a.getVisits())
                {
                    totalNumber++;
                    // A visit counts as interested only when it has a householder or is type 12,
                    // and is also marked interested.
                    if (((v.getHouseHolder() != 0) || (v.getVisitType() == 12)) && v.isInterested())
                    {
                        totalInterested++;
                    }
                    // visits with a householder or one of these visit types count as possibly at home
                    if (((v.getHouseHolder() != 0) || (v.getVisitType() == 0) ||
                            (v.getVisitType() == 3) ||
                            (v.getVisitType() == 10) ||
                            (v.getVisitType() == 8) ||
                            (v.getVisitType() == 2) ||
                            (v.getVisitType() == 12) ||
                            (v.getVisitType() == 14) ||
                            (v.getVisitType() == 17) ||
                            (v.getVisitType() == 16)))
                    {
                        totalPossibleAtHome++;
                    }
                    // Type 7 visits are counted apart and later subtracted when the not-at-home
                    // figure is worked out.
                    if (v.getVisitType() == 7)
                    {
                        totalNotAtHomeOnFirstVisit++;
                    }
                }
            }
        }

        territoryCreated.setText(DateFormat.getDateInstance().format(mTerritory.getDateCreated()));

        // The interested share is measured against possible-at-home visits, not all visits; e.g. 3
        // interested of 8 gives "3 (37.5%)". The guard avoids dividing by zero.
        if (totalPossibleAtHome > 0)
        {
            // The pattern keeps at most one decimal and drops a trailing zero, so 50.0 shows as
            // "50".
            NumberFormat format = new DecimalFormat("###.#");
            numberOfInterested.setText(String.valueOf(totalInterested) + " (" + format.format(((float) totalInterested / (float) totalPossibleAtHome) * 100.0f) + "%)");
        }
        else
            numberOfInterested.setText(String.valueOf(totalInterested) + " (0%)");

        if (totalNumber > 0)
        {
            NumberFormat format = new DecimalFormat("###.#");
            // Not-at-home is what is left after possible-at-home and type 7 visits; e.g. 20
            // visits, 8 possible at home and 2 of type 7 give "10 (50%)".
            numberOfNotAtHome.setText(String.valueOf(totalNumber - totalPossibleAtHome - totalNotAtHomeOnFirstVisit) + " (" + format.format((((float)(totalNumber - totalPossibleAtHome - totalNotAtHomeOnFirstVisit) / (float) totalNumber) * 100.0f)) + "%)");
        }
        else
            numberOfNotAtHome.setText(String.valueOf(totalNumber - totalPossibleAtHome) + " (100%)");

        numberOfHouses.setText(String.valueOf(totalNumber));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Only the id is saved; onCreate looks the territory up again from it.
        outState.putLong("TerritoryID", mTerritory.getId());
        super.onSaveInstanceState(outState);
    }
}
