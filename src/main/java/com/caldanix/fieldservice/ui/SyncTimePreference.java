/*
 * A ListPreference offering sync intervals of 1, 2, 3, 6, 12 and 24 hours. Its labels are built
 * from the localized hour strings loaded in the constructors, and the stored values are the bare
 * numbers.
 */
package com.caldanix.fieldservice.ui;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.caldanix.fieldservice.R;

public class SyncTimePreference extends ListPreference {
	
	String sHours = null;
	String sHour = null;
	
	public SyncTimePreference(Context context) {
		super(context);
		sHours = context.getString(R.string.strHoursSmall);
		sHour = context.getString(R.string.strHourSmall);
	}
	
	public SyncTimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		sHours = context.getString(R.string.strHoursSmall);
		sHour = context.getString(R.string.strHourSmall);
	}
	
	@Override
	protected View onCreateDialogView() {
		ListView mView = new ListView(getContext());
		mView.setAdapter(adapter());
		// Entries and values are set again every time the dialog view is created.
		setEntries(entries());
		setEntryValues(entryValues());
		return mView;
	}

	private ListAdapter adapter() {
		return new ArrayAdapter<String>(getContext(), android.R.layout.select_dialog_singlechoice);
	}
	

	private CharSequence[] entries() {
		// Only the first entry uses the singular word. The order must match entryValues, since
		// ListPreference pairs the two arrays by index.
		return new CharSequence[] { 
				String.format("1 %s", sHour),
				String.format("2 %s", sHours),
				String.format("3 %s", sHours),
				String.format("6 %s", sHours),
				String.format("12 %s", sHours),
				String.format("24 %s", sHours)
		};
	}
	
	private CharSequence[] entryValues() {
		// The saved preference value is one of these strings, a number of hours.
		return new CharSequence[] { "1", "2", "3", "6", "12", "24"};
	}
}
