/*
 * Shows the options step for returning a territory: a radio group choosing how it is returned, a
 * comment field that the checkTPC choice hides, and a checkbox to delete the territory. onAttach
 * requires the host to implement OnOptionsUpdatedListener. The host is told, on each real change
 * of the delete checkbox, whether the deletion would involve interested persons. After the view
 * exists, the wizard reads the choices through the public accessors, and the Realm opened in
 * onAttach serves the territory lookups until onDetach.
 */
package com.caldanix.fieldservice;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.Territory;
import com.stepstone.stepper.Step;
import com.stepstone.stepper.VerificationError;

import io.realm.Realm;

public class ReturnTerritoryWizardOptions extends Fragment implements Step {

    Realm realm;
    OnOptionsUpdatedListener listener = null;
    /**
     * Last known state of the delete checkbox; it is compared in the listener so only real changes
     * are reported, and it is saved across recreation.
     */
    boolean isDeleteTerritoryChecked = false;
    boolean deleteTerritory = false;
    boolean hasInterestedPersons = false;
    Territory territory;

    RadioGroup groupReturnTerritory;
    EditText comment;
    CheckBox chDeleteTerritory;

    public void setTerritory(Territory t) {
        territory = t;
    }

    /**
     * Must be called before the view is created to start with the delete checkbox ticked.
     */
    public void setDeleteTerritory() {
        deleteTerritory = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.return_territory_step_options, container, false);
        chDeleteTerritory = (CheckBox) v.findViewById(R.id.chkDeleteTerritory);
        groupReturnTerritory = v.findViewById(R.id.groupReturnTerritory);
        comment = v.findViewById(R.id.return_territory_comment);

        if (deleteTerritory) {
            chDeleteTerritory.setChecked(true);
        }

        // After recreation the territory is reloaded by the id saved in onSaveInstanceState, using
        // the Realm opened in onAttach.
        if(savedInstanceState != null) {
            isDeleteTerritoryChecked = savedInstanceState.getBoolean("checked");
            territory = MinistryManager.getInstance(realm).getTerritory((savedInstanceState.getLong("territory_id")));
        } else {
            isDeleteTerritoryChecked = chDeleteTerritory.isChecked();
        }

        chDeleteTerritory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(listener != null && isChecked != isDeleteTerritoryChecked) {
                    isDeleteTerritoryChecked = isChecked;
                    // The host gets true only when deletion is chosen and the territory has
                    // interested persons; unticking always reports false.
                    listener.onUpdated(isChecked && hasInterestedPersons);
                }
            }
        });

        groupReturnTerritory.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                comment.setVisibility(i == R.id.checkTPC ? View.GONE : View.VISIBLE);
            }
        });

        hasInterestedPersons = HelpFunctions.hasInterestedPersons(realm, territory);
        // The return choices are hidden when the territory has no helper link or is already
        // returned. The accessors still read whatever radio button is checked in the hidden group.
        if(!HelpFunctions.hasTerritoryHelperLink(territory) || territory.isReturned()) {
            groupReturnTerritory.setVisibility(View.GONE);
            v.findViewById(R.id.divider3).setVisibility(View.GONE);
        }

        if(!hasInterestedPersons) {
            chDeleteTerritory.setText(R.string.territory_returned_no_interested);
        }

        comment.setVisibility(groupReturnTerritory.getCheckedRadioButtonId() == R.id.checkTPC ? View.GONE : View.VISIBLE);

        return v;
    }

    public boolean shouldReturnTerritory() {
        // Any state other than checkTPC counts as returning, including no radio button being
        // checked.
        return groupReturnTerritory.getCheckedRadioButtonId() != R.id.checkTPC;
    }

    public boolean territoryWorked() {
        return groupReturnTerritory.getCheckedRadioButtonId() == R.id.checkTerrielWorked;
    }

    public boolean deleteTerritory() {
        return chDeleteTerritory.isChecked();
    }

    public String getComment() {
        return comment.getText().toString();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        realm = Realm.getDefaultInstance();

        if(context instanceof OnOptionsUpdatedListener) {
            listener = (OnOptionsUpdatedListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implemenet OnOptionsUpdatedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        realm.close();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("checked", isDeleteTerritoryChecked);
        // Requires a territory, either from setTerritory or from earlier restored state, or saving
        // fails.
        outState.putLong("territory_id", territory.getId());
    }

    public interface OnOptionsUpdatedListener {
        void onUpdated(boolean shouldDelete);
    }

    @Override
    public void onError(VerificationError error) {

    }

    @Override
    public void onSelected() {

    }

    @Override
    public VerificationError verifyStep() {
        return null;
    }
}
