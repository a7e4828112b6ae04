/*
 * Timeout choice list with fixed options of 5 to 120 minutes, each entry labeled with the
 * localized minutes word.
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

public class TimeoutPreference extends ListPreference {
  String sMinutes = null;

  public TimeoutPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The label is read once in each constructor, so entries() needs a context only when the
    // preference is created.
    sMinutes = context.getString(R.string.lblMinutes);
  }

  public TimeoutPreference(Context context) {
    super(context);
    sMinutes = context.getString(R.string.lblMinutes);
  }

  @Override
  protected View onCreateDialogView() {
    final ListView lv = new ListView(getContext());
    lv.setAdapter(adapter());

    // Entries and values are set each time the dialog view is built, so the preference has both
    // lists when its choice dialog is set up.
    setEntries(entries());
    setEntryValues(entryValues());

    return lv;
  }

  private ListAdapter adapter() {
    return new ArrayAdapter<Long>(getContext(), android.R.layout.select_dialog_singlechoice);
  }

  private CharSequence[] entries() {
    return new CharSequence[] { String.format("5 %s", sMinutes), String.format("10 %s", sMinutes), String.format("15 %s", sMinutes), String.format("30 %s",sMinutes),
            String.format("60 %s", sMinutes), String.format("120 %s", sMinutes) };
  }

  private CharSequence[] entryValues() {
    // Position i here pairs with entry i, so "30 minutes" stores "30".
    return new CharSequence[]{"5", "10", "15", "30", "60", "120"};
  }
}
