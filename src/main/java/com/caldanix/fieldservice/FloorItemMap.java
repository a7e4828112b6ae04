/*
 * Maps floor numbers to a text item, kept in ascending floor order by a TreeMap, and lets the map
 * be passed in a Parcel. Adding an item for a floor that already has one replaces it.
 */
package com.caldanix.fieldservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.caldanix.fieldservice.helpfunctions.ParcelHelper;

import java.util.Map;
import java.util.TreeMap;

class FloorItemMap implements Parcelable {
	
	private TreeMap<Integer, String>  mmapFloorItems;
	
	public FloorItemMap()
	{
		mmapFloorItems = new TreeMap<Integer, String>();
	}
	
	public void add(int iFloor, String sItem)
	{
		mmapFloorItems.put(iFloor, sItem);
	}
	
	public Map<Integer,String> getMap()
	{
		// Returns the live map, not a copy, so callers' changes affect this object.
		return mmapFloorItems;
	}

    public void clear() { mmapFloorItems.clear(); }

    public String get(int i) { return mmapFloorItems.get(i); }

    public boolean contains(int i) { return mmapFloorItems.containsKey(i); }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The Parcel layout is the entry count followed by key and string pairs in floor order;
        // readFromParcel reads them back in the same order.
        parcel.writeInt(mmapFloorItems.size());

        for(Map.Entry<Integer, String> item : mmapFloorItems.entrySet()) {
            parcel.writeInt(item.getKey());
            ParcelHelper.writeStringToParcel(parcel, item.getValue());
        }
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public FloorItemMap createFromParcel(Parcel in) {
            return new FloorItemMap(in);
        }

        @Override
        public FloorItemMap[] newArray(int size) {
            return new FloorItemMap[size];
        }
    };

    public FloorItemMap(Parcel parcel) {
        readFromParcel(parcel);
    }

    public void readFromParcel(Parcel parcel) {
        // The Parcel constructor runs with no field initializer, so the map is created here; an
        // existing map is added to, not cleared.
        if(mmapFloorItems == null) {
            mmapFloorItems = new TreeMap<>();
        }

        int iEntries = parcel.readInt();

        for(int iI = 0; iI < iEntries; iI++) {
            mmapFloorItems.put(parcel.readInt(), ParcelHelper.readStringFromParcel(parcel));
        }
    }
}
