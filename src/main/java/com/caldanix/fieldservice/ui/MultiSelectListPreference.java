package com.caldanix.fieldservice.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * List preference that lets the user tick any number of its entries. The chosen entry values are
 * kept as one string, joined with SEPARATOR; the OnPreferenceChangeListener receives them as a
 * CharSequence[] and can refuse the change by returning false.
 */
public class MultiSelectListPreference extends ListPreference {

    public static final String SEPARATOR = ";";

    private boolean[] mChecked = new boolean[0];

    public MultiSelectListPreference(Context context) {
        super(context);
    }

    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The default value may name an array of entry values (all of them chosen at first) as well as
     * give the joined string itself.
     */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        int resId = a.getResourceId(index, 0);
        if (resId != 0 && "array".equals(getContext().getResources().getResourceTypeName(resId))) {
            return TextUtils.join(SEPARATOR, getContext().getResources().getTextArray(resId));
        }
        return super.onGetDefaultValue(a, index);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();
        if (entries == null || entryValues == null || entries.length != entryValues.length) {
            throw new IllegalStateException("MultiSelectListPreference needs entries and entryValues of the same length");
        }

        List<String> selected = getSelectedValues();
        mChecked = new boolean[entryValues.length];
        for (int i = 0; i < entryValues.length; i++) {
            mChecked[i] = selected.contains(entryValues[i].toString());
        }

        builder.setMultiChoiceItems(entries, mChecked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                mChecked[which] = isChecked;
            }
        });
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // ListPreference's own handling expects a single choice, so it is not called.
        if (!positiveResult) {
            return;
        }
        CharSequence[] entryValues = getEntryValues();
        List<CharSequence> chosen = new ArrayList<CharSequence>();
        for (int i = 0; i < mChecked.length && i < entryValues.length; i++) {
            if (mChecked[i]) {
                chosen.add(entryValues[i]);
            }
        }
        CharSequence[] newValues = chosen.toArray(new CharSequence[chosen.size()]);
        if (callChangeListener(newValues)) {
            setValue(TextUtils.join(SEPARATOR, chosen));
        }
    }

    /** The entry values stored now. */
    public List<String> getSelectedValues() {
        String value = getValue();
        if (value == null || value.length() == 0) {
            return new ArrayList<String>();
        }
        return new ArrayList<String>(Arrays.asList(TextUtils.split(value, SEPARATOR)));
    }
}
