/*
 * A wizard step that collects the options for returning a territory: whether to delete it, which
 * return choice in the radio group applies, and a free-text comment. The host activity must
 * implement OnOptionsUpdatedListener, and onAttach enforces this. The listener is told each time
 * the delete checkbox really changes. setTerritory, and optionally setDeleteTerritory, must be
 * called before the view is created. The getters read live widget state, so they only work after
 * onCreateView. The Realm opened in onAttach serves the territory lookups and is closed in
 * onDetach.
 */
package com.caldanix.fieldservice.activities.territory.returnterritory;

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

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.stepstone.stepper.Step;
import com.stepstone.stepper.VerificationError;

import io.realm.Realm;

public class ReturnTerritoryWizardOptions extends Fragment implements Step {

    Territory territory;
    CheckBox chDeleteTerritory;
    RadioGroup groupReturnTerritory;
    EditText comment;
    OnOptionsUpdatedListener listener = null;
    /**
     * Last checkbox state reported to the listener, so onUpdated fires only on a real change; it
     * is saved and restored across recreation.
     */
    boolean isDeleteTerritoryChecked = false;
    /**
     * Preset applied as the checkbox's initial state in onCreateView, so it only has an effect if
     * set before the view is created.
     */
    boolean deleteTerritory = false;
    /**
     * Computed in onCreateView; combined with the checkbox state to decide whether the host should
     * warn.
     */
    boolean hasInterestedPersons = false;
    /**
     * Opened in onAttach and closed in onDetach, so it is valid during onCreateView.
     */
    Realm realm;

    public void setTerritory(Territory t) {
        territory = t;
    }

    public void setDeleteTerritory()
    {
        deleteTerritory = true;
    }

    /**
     * Implemented by the host activity; showWarning is true only when deletion is checked and the
     * territory has interested persons.
     */
    public interface OnOptionsUpdatedListener {
        void onUpdated(boolean showWarning);
    }

    public ReturnTerritoryWizardOptions() {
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.return_territory_wizard_1, container, false);
        chDeleteTerritory = v.findViewById(R.id.checkDeleteTerritory);
        groupReturnTerritory = v.findViewById(R.id.rdGroupReturn);
        comment = v.findViewById(R.id.comment);

        // Applied before the change listener is attached, so this preset never triggers onUpdated.
        if (deleteTerritory)
            chDeleteTerritory.setChecked(true);

        // On recreation the territory is reloaded from Realm by its saved id, and the last
        // reported state is restored so later toggles are compared against it rather than the
        // freshly inflated default.
        if(savedInstanceState != null){
            isDeleteTerritoryChecked = savedInstanceState.getBoolean("checked");
            territory = MinistryManager.getInstance(realm).getTerritory(savedInstanceState.getLong("territory_id"));
        } else {
            isDeleteTerritoryChecked = chDeleteTerritory.isChecked();
        }



        chDeleteTerritory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listener != null && isChecked != isDeleteTerritoryChecked) {
                    isDeleteTerritoryChecked = isChecked;
                    // Example: checking the box for a territory without interested persons reports
                    // false; with interested persons it reports true; unchecking always reports
                    // false.
                    listener.onUpdated(isChecked && hasInterestedPersons);
                }
            }
        });

        // The comment field is shown for every choice except rdDontUpdateTh.
        groupReturnTerritory.setOnCheckedChangeListener((radioGroup, i) -> comment.setVisibility(i != R.id.rdDontUpdateTh ? View.VISIBLE : View.GONE));

        // Needs a non-null territory, set either by setTerritory or by the restore above.
        hasInterestedPersons = HelpFunctions.hasInterestedPersons(realm, territory);

        // The return choices are hidden when the territory has no helper link or is already
        // returned.
        if(!HelpFunctions.hasTerritoryHelperLink(territory) || territory.isReturned())
        {
            groupReturnTerritory.setVisibility(View.GONE);
            v.findViewById(R.id.labelReturnTerritory).setVisibility(View.GONE);
        }

        if(!hasInterestedPersons)
            chDeleteTerritory.setText(R.string.delete_and_no_keep);

        // Sets the initial visibility with the same rule as the radio listener, which only reacts
        // to later changes.
        comment.setVisibility(groupReturnTerritory.getCheckedRadioButtonId() == R.id.rdDontUpdateTh ? View.GONE : View.VISIBLE);

        return v;
    }

    /**
     * True for any state other than rdDontUpdateTh being checked, including when no button is
     * checked.
     */
    public boolean shouldReturnTerritory() {
        return !(groupReturnTerritory.getCheckedRadioButtonId() == R.id.rdDontUpdateTh);
    }

    public boolean territoryWorked() {
        return groupReturnTerritory.getCheckedRadioButtonId() == R.id.rdReturnWorked;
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

        // Fails fast with ClassCastException if the host cannot receive updates.
        if (context instanceof OnOptionsUpdatedListener) {
            this.listener = (OnOptionsUpdatedListener) context;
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean("checked", isDeleteTerritoryChecked);
        // Only the id is saved; the Territory object is looked up again on restore.
        savedInstanceState.putLong("territory_id", territory.getId());
    }

}
