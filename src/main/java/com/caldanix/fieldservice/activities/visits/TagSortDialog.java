/*
 * A dialog that lets the user pick a sort order, a grouping and a decreasing flag, and reports
 * every change to the host activity at once instead of waiting for a confirm button. onAttach
 * takes the activity as the listener and onDetach drops it. onCreateDialog reads the starting
 * values from the argument Bundle, falls back to defaults, builds the view, attaches the control
 * listeners and then presets the controls. The isCreating flag keeps the presetting of the radio
 * groups from being reported, and it is cleared just before the dialog is returned. The only
 * button is Close, which just dismisses the dialog.
 */
package com.caldanix.fieldservice.activities.visits;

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

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.PublicConstants.EGroupBy;
import com.caldanix.fieldservice.helpfunctions.PublicConstants.ESort;

/**
 * Dialog box to show the options for sorting and grouping tags
 */
public class TagSortDialog extends DialogFragment {

    /**
     * Receives the full current state (sort, grouping, direction) on each change, not only the
     * control that changed.
     */
    public interface OnTagsSortListener {
        void onSortChanged(ESort newSort, EGroupBy newGroup, boolean bDecreasing);
    }

    /**
     * Attach dialog to activity
     *
     * @param activity Activity to attach the dialog to
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement OnTagsSortListener; otherwise attaching fails with a
        // ClassCastException that names the activity.
        try {
            // The host activity receives the sort change events
            mListener = (OnTagsSortListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement OnTagsSortListener");
        }
    }

    /**
     * Stays true while onCreateDialog checks the initial radio buttons, so rgSort.check and
     * rgGroupBy.check update the fields without calling the listener; set to false just before the
     * dialog is returned.
     */
    boolean isCreating = true;

    @Override
    public void onDetach() {
        // Dropping the listener here means the dialog holds no reference to the activity once it
        // is detached.
        mListener = null;
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The dialog must be created with an arguments Bundle, because args is used without a null
        // check; "Group" and "Sort" hold enum constant names, and valueOf throws
        // IllegalArgumentException for a name that is not a constant.
        final Bundle args = getArguments();

        if(args.containsKey("Group"))
            group = EGroupBy.valueOf(args.getString("Group"));
        else
            group = EGroupBy.eByNeighborhood;

        if(args.containsKey("Sort"))
            sort = ESort.valueOf(args.getString("Sort"));
        else
            sort = ESort.eSortByDate;

        if(args.containsKey("Dec"))
            decreasing = args.getBoolean("Dec");
        else
            decreasing = false;

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.tag_sort_dlg, null);

        CheckBox cbDecreasing = v.findViewById(R.id.checkDecreasing);
        // The box is checked before its listener is attached, so this starting state produces no
        // callback, which is why this listener does not test isCreating.
        cbDecreasing.setChecked(decreasing);
        cbDecreasing.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked) {
                decreasing = bChecked;
                mListener.onSortChanged(sort, group, bChecked);
            }
        });

        RadioGroup rgSort = v.findViewById(R.id.radioGroupSort);

        // This listener is attached before the preset switch below, so the initial check runs
        // through it; with isCreating still true it only reassigns the same sort value.
        rgSort.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // An id not listed here, such as -1 when the group is cleared, leaves sort
                // unchanged but still reports the current state once creation is done.
                switch (i) {
                    case R.id.rdSortAddress:
                        sort = ESort.eSortByStreet;
                        break;
                    case R.id.rdSortDate:
                        sort = ESort.eSortByDate;
                        break;
                    case R.id.rdSortName:
                        sort = ESort.eSortByName;
                        break;
                }

                if (!isCreating)
                    mListener.onSortChanged(sort, group, decreasing);

            }
        });

        // Marks the radio button that matches the starting sort. For example, with no "Sort"
        // argument, sort is eSortByDate and rdSortDate is checked.
        switch (sort) {
            case eSortByDate:
                rgSort.check(R.id.rdSortDate);
                break;
            case eSortByName:
                rgSort.check(R.id.rdSortName);
                break;
            case eSortByStreet:
                rgSort.check(R.id.rdSortAddress);
                break;
        }

        RadioGroup rgGroupBy = v.findViewById(R.id.radioGroupGroup);
        // Works like the sort listener: it maps the checked id to an EGroupBy value and reports
        // only after creation.
        rgGroupBy.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.rdNoGrouping:
                        group = EGroupBy.eNoGrouping;
                        break;
                    case R.id.rdGroupCity:
                        group = EGroupBy.eByCity;
                        break;
                    case R.id.rdGroupNeighborhood:
                        group = EGroupBy.eByNeighborhood;
                        break;
                    case R.id.rdGroupDate:
                        group = EGroupBy.eByDate;
                        break;
                    case R.id.rdGroupPriority:
                        group = EGroupBy.eByPriority;
                        break;

                    case R.id.rdGroupBestTime:
                        group = EGroupBy.eByBestVisit;
                        break;

                    case R.id.rdGroupVisitTime:
                        group = EGroupBy.eByScheduledTime;
                        break;
                }

                if (!isCreating)
                    mListener.onSortChanged(sort, group, decreasing);

            }
        });

        // Marks the radio button that matches the starting grouping, which defaults to
        // eByNeighborhood when no "Group" argument is given.
        switch (group) {
            case eByCity:
                rgGroupBy.check(R.id.rdGroupCity);
                break;
            case eByNeighborhood:
                rgGroupBy.check(R.id.rdGroupNeighborhood);
                break;
            case eByDate:
                rgGroupBy.check(R.id.rdGroupDate);
                break;
            case eByPriority:
                rgGroupBy.check(R.id.rdGroupPriority);
                break;
            case eNoGrouping:
                rgGroupBy.check(R.id.rdNoGrouping);
                break;
            case eByBestVisit:
                rgGroupBy.check(R.id.rdGroupBestTime);
                break;
            case eByScheduledTime:
                rgGroupBy.check(R.id.rdGroupVisitTime);
                break;
        }

        builder.setTitle(getString(R.string.strSorting));
        builder.setView(v)
                // Add action buttons
                .setPositiveButton(R.string.strClose, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Changes have already been sent to the listener, so closing needs nothing
                        // more than a dismiss.
                        TagSortDialog.this.dismiss();
                    }
                });

        // From here on, any radio button change reaches the listener.
        isCreating = false;
        return builder.create();
    }

    /**
     * Current selection shared by the three control listeners; each callback passes these values
     * along.
     */
    boolean decreasing;
    ESort sort;
    EGroupBy group;


    /**
     * Set in onAttach and cleared in onDetach.
     */
    private OnTagsSortListener mListener;
}
