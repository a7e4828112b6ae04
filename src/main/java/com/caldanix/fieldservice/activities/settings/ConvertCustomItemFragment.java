/*
 * Shows one custom report item as a page of the conversion wizard and writes the user's choice for
 * it straight to ServiceReportManager. onCreateView reads the item number from the fragment
 * arguments and the radio choice from saved state. Each radio change, and the initial check,
 * passes the radio id to updateSettings, which applies one of three groups of setters to the item.
 * The page shows the item's stored name, or a fallback string, on a background color fixed by item
 * number.
 */
package com.caldanix.fieldservice.activities.settings;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.realm.RealmHelper;

import io.realm.Realm;

public class ConvertCustomItemFragment extends Fragment {
    /**
     * Item number 1 to 3; any other value matches no case and leaves the name, the color and the
     * settings untouched.
     */
    private int customItem = 0;

    /**
     * Bundle keys for the item argument and the saved radio choice.
     */
    private static final String ARG_CUSTOM_ITEM = "customItem";
    private static final String KEY_CHECKED_OPTION = "checkedOption";

    /** Radio id of the current choice, restored when the view is recreated. */
    private int checkedOption = R.id.rdTimeCaps;

    /**
     * Create a new instance for the given custom item.
     *
     * @param index number of the custom item (1 to 3)
     */
    public static ConvertCustomItemFragment newInstance(int index) {
        ConvertCustomItemFragment f = new ConvertCustomItemFragment();

        // The field is set for immediate use. The argument bundle keeps the number when the
        // framework recreates the fragment through the empty constructor, which leaves the field
        // at 0.
        f.customItem = index;
        Bundle args = new Bundle();
        args.putInt(ARG_CUSTOM_ITEM, index);
        f.setArguments(args);

        return f;
    }

    /**
     * Public no-argument constructor, needed by the fragment manager to recreate this fragment.
     */
    public ConvertCustomItemFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.conver_custom_item, container, false);
        if (getArguments() != null) {
            // The argument takes precedence, and the field is only the fallback when the key is
            // absent.
            customItem = getArguments().getInt(ARG_CUSTOM_ITEM, customItem);
        }
        if (savedInstanceState != null) {
            // Restores the choice saved by onSaveInstanceState, so a recreated page keeps the
            // user's selection instead of resetting to rdTimeCaps.
            checkedOption = savedInstanceState.getInt(KEY_CHECKED_OPTION, checkedOption);
        }

        RadioGroup rdOptions = (RadioGroup) root.findViewById(R.id.rdOptions);
        if (rdOptions != null) {
            rdOptions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Records the id for onSaveInstanceState before writing the settings.
                    checkedOption = checkedId;
                    updateSettings(checkedId);
                }
            });

            // The listener is attached first, so checking the current choice can reach updateSettings
            // through it too. Writing the same values twice is harmless.
            int initialOption = checkedOption;
            rdOptions.check(initialOption);

            // need to init to the current choice (default at first).
            updateSettings(initialOption);
        }

        // Set up the name of this custom item
        TextView itemName = (TextView) root.findViewById(R.id.itemName);
        if (itemName != null) {

            Realm realm = RealmHelper.getRealmInstance(this.getContext());
            ServiceReportManager reportMgr = ServiceReportManager.getInstance(realm);
            switch (customItem) {
                case 1:
                    // Uses the stored name when it is not empty, otherwise the prefCustomOne
                    // string; all three items share this same fallback.
                    itemName.setText(getString(reportMgr.getCustom1(), getString(R.string.prefCustomOne)));
                    break;
                case 2:
                    itemName.setText(getString(reportMgr.getCustom2(), getString(R.string.prefCustomOne)));
                    break;
                case 3:
                    itemName.setText(getString(reportMgr.getCustom3(), getString(R.string.prefCustomOne)));
                    break;
            }
        }

        // Set the color of the fragment based on the custom item.

        View item_fragment = root.findViewById(R.id.item_fragment);
        if (item_fragment != null) {
            switch (customItem) {
                case 1:
                    // Each item number gets its own fixed background color.
                    item_fragment.setBackgroundColor(Color.parseColor("#0a50bb"));
                    break;
                case 2:
                    item_fragment.setBackgroundColor(Color.parseColor("#0f9d58"));
                    break;
                case 3:
                    item_fragment.setBackgroundColor(Color.parseColor("#6ab344"));
                    break;

            }
        }

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current radio id for onCreateView to restore.
        outState.putInt(KEY_CHECKED_OPTION, checkedOption);
    }

    /**
     * if the value, is empty, return the default
     *
     * @param value        string to test
     * @param defaultValue default string
     * @return value, if not empty, default otherwise.
     */
    private String getString(String value, String defaultValue) {
        return value.isEmpty() ?
                defaultValue : value;
    }

    private void updateSettings(int checked) {
        Realm realm = RealmHelper.getRealmInstance(this.getContext());
        ServiceReportManager reportMgr = ServiceReportManager.getInstance(realm);

        // Maps the radio id to settings. rdItems counts items, rdTimeCaps and rdTime mark the item
        // as time with caps on or off, and any other id, such as -1 when the group is cleared,
        // turns the item off.
        switch (checked) {
            case R.id.rdItems:
                updateItemItem(reportMgr);
                break;
            case R.id.rdTimeCaps:
                updateItemTime(reportMgr, true);
                break;
            case R.id.rdTime:
                updateItemTime(reportMgr, false);
                break;
            default:
                disableItem(reportMgr);
                break;
        }
    }

    /**
     * Marks the item as a time value in use and sets its caps flag from capsValue;
     * convertHoursToMinutes later multiplies the values of items left in this state.
     */
    private void updateItemTime(ServiceReportManager reportMgr, boolean capsValue) {
        switch (customItem) {
            case 1:
                reportMgr.setCustomItem1IsTime(true);
                reportMgr.setUsingCustom1(true);
                reportMgr.setCustomItem1Caps(capsValue);
                break;
            case 2:
                reportMgr.setCustomItem2IsTime(true);
                reportMgr.setUsingCustom2(true);
                reportMgr.setCustomItem2Caps(capsValue);
                break;
            case 3:
                reportMgr.setCustomItem3IsTime(true);
                reportMgr.setUsingCustom3(true);
                reportMgr.setCustomItem3Caps(capsValue);
                break;
        }
    }

    /**
     * Keeps the item in use but not as time, with caps off, so the activity's conversion skips it.
     */
    private void updateItemItem(ServiceReportManager reportMgr) {
        switch (customItem) {
            case 1:
                reportMgr.setCustomItem1IsTime(false);
                reportMgr.setUsingCustom1(true);
                reportMgr.setCustomItem1Caps(false);
                break;
            case 2:
                reportMgr.setCustomItem2IsTime(false);
                reportMgr.setUsingCustom2(true);
                reportMgr.setCustomItem2Caps(false);
                break;
            case 3:
                reportMgr.setCustomItem3IsTime(false);
                reportMgr.setUsingCustom3(true);
                reportMgr.setCustomItem3Caps(false);
                break;
        }
    }

    /**
     * Clears all three flags for the item; because it is not in use, the conversion also skips it.
     */
    private void disableItem(ServiceReportManager reportMgr) {
        switch (customItem) {
            case 1:
                reportMgr.setCustomItem1IsTime(false);
                reportMgr.setUsingCustom1(false);
                reportMgr.setCustomItem1Caps(false);
                break;
            case 2:
                reportMgr.setCustomItem2IsTime(false);
                reportMgr.setUsingCustom2(false);
                reportMgr.setCustomItem2Caps(false);
                break;
            case 3:
                reportMgr.setCustomItem3IsTime(false);
                reportMgr.setUsingCustom3(false);
                reportMgr.setCustomItem3Caps(false);
                break;
        }
    }
}
