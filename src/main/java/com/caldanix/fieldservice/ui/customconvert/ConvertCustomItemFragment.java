/*
 * Shows one custom item and lets the user choose with radio buttons whether it records time in
 * capitals, time, items or nothing. Each choice is written straight to ServiceReportManager flags.
 * ConvertCustomItemActivity.convertHoursToMinutes reads those flags later to decide which stored
 * values to multiply by 60. The item number, 1 to 3, comes from newInstance and survives
 * recreation through the arguments bundle, and the chosen radio id survives through the saved
 * state. Any other item number leaves the label, colour and settings untouched.
 */
package com.caldanix.fieldservice.ui.customconvert;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nordavo.cardsui.R;
import com.caldanix.fieldservice.helpfunctions.RealmHelper;
import com.caldanix.fieldservice.internal.ServiceReportManager;

/**
 * A simple {@link Fragment} subclass.
 */
public class ConvertCustomItemFragment extends Fragment {

	/**
	 * Which custom item this page edits: 1, 2 or 3; newInstance(-1) yields a page that changes
	 * nothing.
	 */
	private int customItem = 0;

	/**
	 * Radio id of the current choice, kept when the view is recreated.
	 */
	private int checkedOption = R.id.convert_custom_item_radio_time_caps;

	public ConvertCustomItemFragment() {
		// Required empty public constructor
	}

	/**
	 * The value goes both into the field and into the arguments, because the system recreates
	 * fragments through the empty constructor and only the arguments come back.
	 */
	public static ConvertCustomItemFragment newInstance(int customItem){
		ConvertCustomItemFragment result = new ConvertCustomItemFragment();
		result.customItem = customItem;
		Bundle args = new Bundle();
		args.putInt("customItem", customItem);
		result.setArguments(args);
		return result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_convert_custom_item, container, false);
		// The arguments take precedence, and the field value serves only as the default when the
		// key is missing.
		if (getArguments() != null)
			customItem = getArguments().getInt("customItem", customItem);
		if (savedInstanceState != null)
			checkedOption = savedInstanceState.getInt("checkedOption", checkedOption);

		RadioGroup radioGroup = (RadioGroup) root.findViewById(R.id.convert_custom_item_radios);
		if ( radioGroup != null){
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup radioGroup, int i) {
					checkedOption = i;
					updateSettings(i);
				}
			});
			// Each new view shows and saves the current choice, time in capitals at first.
			radioGroup.check(checkedOption);
			// check fires the listener only when the checked id changes, so the choice is also
			// saved directly in case that radio was already checked.
			updateSettings(checkedOption);
		}

		TextView label = (TextView) root.findViewById(R.id.convert_custom_item_label);
		if (label != null){
			ServiceReportManager manager = ServiceReportManager.getInstance(RealmHelper.getRealmInstance(getContext()));
			switch (customItem){
				// An empty name falls back to the custom_item_fallback string.
				case 1 : label.setText(getString(manager.getCustom1(), getString(R.string.custom_item_fallback))); break;
				case 2 : label.setText(getString(manager.getCustom2(), getString(R.string.custom_item_fallback))); break;
				case 3 : label.setText(getString(manager.getCustom3(), getString(R.string.custom_item_fallback))); break;
			}
		}

		View rectangle = root.findViewById(R.id.convert_custom_item_rectangle);
		if (rectangle != null){
			switch (customItem){
				// Each item number gets its own fixed colour for the rectangle.
				case 1 : rectangle.setBackgroundColor(Color.parseColor("#0a50bb")); break;
				case 2 : rectangle.setBackgroundColor(Color.parseColor("#0f9d58")); break;
				case 3 : rectangle.setBackgroundColor(Color.parseColor("#6ab344")); break;
			}
		}

		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("checkedOption", checkedOption);
	}

	/**
	 * Returns the fallback only for an empty string; any other value is shown as it is.
	 */
	private String getString(String potentialValue, String fallback){
		return potentialValue.isEmpty() ? fallback : potentialValue;
	}

	private void updateSettings(int checkedId){
		ServiceReportManager manager = ServiceReportManager.getInstance(RealmHelper.getRealmInstance(getContext()));

		switch (checkedId){
			case R.id.convert_custom_item_radio_time_caps :	{
				updateItemTime(manager, true);
			} break;
			case R.id.convert_custom_item_radio_time :	{
				updateItemTime(manager, false);
			} break;
			case R.id.convert_custom_item_radio_item :	{
				updateItemItem(manager);
			} break;
			// Any id matching none of the three radios, such as -1 after the group is cleared,
			// turns the item off.
			default:{
				disableItem(manager);
			} break;
		}
	}

	/**
	 * Marks the item as in use and as time, so the activity will multiply its stored values by 60;
	 * allCaps sets only the caps flag.
	 */
	private void updateItemTime(ServiceReportManager manager, boolean allCaps){
		if (customItem == 1){
			manager.setCustomItem1IsTime(true);
			manager.setUsingCustom1(true);
			manager.setCustomItem1Caps(allCaps);
		} else if (customItem == 2){
			manager.setCustomItem2IsTime(true);
			manager.setUsingCustom2(true);
			manager.setCustomItem2Caps(allCaps);
		} else if (customItem == 3){
			manager.setCustomItem3IsTime(true);
			manager.setUsingCustom3(true);
			manager.setCustomItem3Caps(allCaps);
		}
	}

	/**
	 * Marks the item as in use but not as time, so its stored values are left as they are.
	 */
	private void updateItemItem(ServiceReportManager manager){
		if (customItem == 1){
			manager.setCustomItem1IsTime(false);
			manager.setUsingCustom1(true);
			manager.setCustomItem1Caps(false);
		} else if (customItem == 2){
			manager.setCustomItem2IsTime(false);
			manager.setUsingCustom2(true);
			manager.setCustomItem2Caps(false);
		} else if (customItem == 3){
			manager.setCustomItem3IsTime(false);
			manager.setUsingCustom3(true);
			manager.setCustomItem3Caps(false);
		}
	}

	/**
	 * Clears all three flags, leaving the item unused and unconverted.
	 */
	private void disableItem(ServiceReportManager manager){
		if (customItem == 1){
			manager.setCustomItem1IsTime(false);
			manager.setUsingCustom1(false);
			manager.setCustomItem1Caps(false);
		} else if (customItem == 2){
			manager.setCustomItem2IsTime(false);
			manager.setUsingCustom2(false);
			manager.setCustomItem2Caps(false);
		} else if (customItem == 3){
			manager.setCustomItem3IsTime(false);
			manager.setUsingCustom3(false);
			manager.setCustomItem3Caps(false);
		}
	}

}
