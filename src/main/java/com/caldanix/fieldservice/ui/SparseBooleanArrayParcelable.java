package com.caldanix.fieldservice.ui;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

import java.util.Map;

/**
 * SparseBooleanArray that can be put into a Bundle and kept in a SharedPreferences file of its
 * own. In the preferences each entry is stored as a boolean under its key written as a decimal
 * number, so the file should hold nothing else.
 */
public class SparseBooleanArrayParcelable extends SparseBooleanArray implements Parcelable {

    public static final Parcelable.Creator<SparseBooleanArrayParcelable> CREATOR = new Parcelable.Creator<SparseBooleanArrayParcelable>() {
        @Override
        public SparseBooleanArrayParcelable createFromParcel(Parcel source) {
            SparseBooleanArrayParcelable array = new SparseBooleanArrayParcelable();
            int size = source.readInt();
            for (int i = 0; i < size; i++) {
                int key = source.readInt();
                boolean value = source.readInt() != 0;
                array.put(key, value);
            }
            return array;
        }

        @Override
        public SparseBooleanArrayParcelable[] newArray(int size) {
            return new SparseBooleanArrayParcelable[size];
        }
    };

    public SparseBooleanArrayParcelable() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(size());
        for (int i = 0; i < size(); i++) {
            dest.writeInt(keyAt(i));
            dest.writeInt(valueAt(i) ? 1 : 0);
        }
    }

    /** Replaces the stored entries with the ones of this array. */
    public void saveToPreferences(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        for (int i = 0; i < size(); i++) {
            editor.putBoolean(String.valueOf(keyAt(i)), valueAt(i));
        }
        editor.apply();
    }

    /**
     * Adds the stored entries to this array, replacing entries with the same key. Entries that
     * are not a boolean under a numeric key are skipped.
     */
    public void readFromPreferences(SharedPreferences prefs) {
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!(entry.getValue() instanceof Boolean)) {
                continue;
            }
            try {
                put(Integer.parseInt(entry.getKey()), (Boolean) entry.getValue());
            } catch (NumberFormatException ignored) {
            }
        }
    }
}
