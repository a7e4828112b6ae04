/*
 * Shows a dialog for choosing how the host's lists are sorted, grouped and ordered, starting from
 * values passed in the arguments Bundle. Each change in the sort radio group, the grouping radio
 * group or the direction check box updates its field and immediately calls the host's
 * onSortChanged with all three current values. OK only closes the dialog. The isCreating flag
 * suppresses the programmatic radio checks made while the dialog is built.
 */
package com.caldanix.fieldservice;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.caldanix.fieldservice.helpfunctions.PublicConstants.EGroupBy;
import com.caldanix.fieldservice.helpfunctions.PublicConstants.ESort;

/**
 * Dialog class. Allows to choose sort type.
 */
public class TagSortDialog extends DialogFragment {

    /**
     * Current choices; they start from the arguments, and each widget listener overwrites its own
     * field.
     */
    ESort sort;
    EGroupBy group;
    boolean decreasing;

    boolean isCreating = true;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();

        // Missing keys fall back to grouping by neighborhood, sorting by date and increasing
        // order; a present string must be an exact enum constant name, or valueOf throws.
        if (args.containsKey("Group")) {
            group = EGroupBy.valueOf(args.getString("Group"));
        } else
            group = EGroupBy.eByNeighborhood;

        if (args.containsKey("Sort")) {
            sort = ESort.valueOf(args.getString("Sort"));
        } else
            sort = ESort.eSortByDate;


        if (args.containsKey("Dec")) {
            decreasing = args.getBoolean("Dec");
        } else
            decreasing = false;

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.sort_dialog, null);

        CheckBox sortDirectionCheckBox = (CheckBox) view.findViewById(R.id.checkBoxSortDirection);
        // The checked state is set before the listener is attached, so the listener fires only for
        // user taps and needs no isCreating check.
        sortDirectionCheckBox.setChecked(decreasing);
        sortDirectionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                decreasing = isChecked;
                listener.onSortChanged(sort, group, isChecked);
            }
        });

        RadioGroup radioGroupSort = (RadioGroup) view.findViewById(R.id.radioGroup1);
        // This listener is attached before the check call below, so the initial check runs it;
        // sort is set to the value it already had, and isCreating stops the callback.
        radioGroupSort.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (checkedId) {
                    case R.id.radioBySurname:
                        sort = ESort.eSortByName;
                        break;
                    case R.id.radioByStreet:
                        sort = ESort.eSortByStreet;
                        break;
                    case R.id.radioByDate:
                        sort = ESort.eSortByDate;
                        break;
                }
                // A checkedId outside the three cases leaves sort unchanged but is still reported.
                if (!isCreating)
                    listener.onSortChanged(sort, TagSortDialog.this.group, decreasing);

            }
        });

        switch (sort) {
            case eSortByName:
                radioGroupSort.check(R.id.radioBySurname);
                break;
            case eSortByStreet:
                radioGroupSort.check(R.id.radioByStreet);
                break;
            case eSortByDate:
                radioGroupSort.check(R.id.radioByDate);
                break;
        }

        RadioGroup radioGroupGrouping = (RadioGroup) view.findViewById(R.id.radioGroup2);
        radioGroupGrouping.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // The parameter named group shadows the field, so the field is written through
                // TagSortDialog.this.
                switch (checkedId) {
                    case R.id.radioNoGrouping:
                        TagSortDialog.this.group = EGroupBy.eNoGrouping;
                        break;
                    case R.id.radioNeighboorhood:
                        TagSortDialog.this.group = EGroupBy.eByNeighborhood;
                        break;
                    case R.id.radioCity:
                        TagSortDialog.this.group = EGroupBy.eByCity;
                        break;
                    case R.id.radioByTime:
                        TagSortDialog.this.group = EGroupBy.eByBestVisit;
                        break;
                    case R.id.radioPriority:
                        TagSortDialog.this.group = EGroupBy.eByPriority;
                        break;
                    case R.id.radioDate:
                        TagSortDialog.this.group = EGroupBy.eByDate;
                        break;
                    case R.id.radioByScheduledAppointments:
                        TagSortDialog.this.group = EGroupBy.eByScheduledTime;
                        break;
                }

                if (!isCreating)
                    listener.onSortChanged(sort, TagSortDialog.this.group, decreasing);

            }
        });

        // Each grouping value maps to exactly one radio button, the reverse of the mapping in the
        // listener above.
        switch (TagSortDialog.this.group) {
            case eNoGrouping:
                radioGroupGrouping.check(R.id.radioNoGrouping);
                break;
            case eByBestVisit:
                radioGroupGrouping.check(R.id.radioByTime);
                break;
            case eByCity:
                radioGroupGrouping.check(R.id.radioCity);
                break;
            case eByNeighborhood:
                radioGroupGrouping.check(R.id.radioNeighboorhood);
                break;
            case eByDate:
                radioGroupGrouping.check(R.id.radioDate);
                break;
            case eByPriority:
                radioGroupGrouping.check(R.id.radioPriority);
                break;
            case eByScheduledTime:
                radioGroupGrouping.check(R.id.radioByScheduledAppointments);
                break;
        }


        builder.setTitle(getString(R.string.dialog_group_and_sort_by));

        builder.setView(view)
                .setPositiveButton(R.string.okButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dismiss();
                    }
                });

        // Set last so that only changes made after construction reach the host.
        isCreating = false;

        return builder.create();
    }

    // Host activity has to implement this interface
    public static interface OnTagsSortListener {
        /**
         * Receives the full current state on every change: the sort key, the grouping, and whether
         * the order is decreasing.
         */
        public void onSortChanged(ESort sort, EGroupBy grouping, boolean decreasing);
    }

    // Use this instance of the interface to deliver action events
    private OnTagsSortListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // The host Activity must implement OnTagsSortListener, or attaching throws a
            // ClassCastException.
            listener = (OnTagsSortListener) activity;

        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OnTagsSortListener");
        }
    }


    @Override
    public void onDetach() {

        // Dropped on detach so the dialog holds no reference to a finished activity.
        listener = null;
        super.onDetach();
    }
}
