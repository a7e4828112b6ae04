/*
 * Sorted map from floor number to floor name that can travel in a Parcel. Entries go in through
 * add and out through get, contains or the live map. The map is written to a parcel as a count
 * followed by key and name pairs, and read back in that same order.
 */
package com.caldanix.fieldservice.activities.territory.dialogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.caldanix.fieldservice.realm.ParcelHelper;

import java.util.Map;
import java.util.TreeMap;

/**
 * Maps floor numbers to floor names
 * 
 */
class FloorItemMap implements Parcelable
{
	/**
	 * A TreeMap keeps keys ascending, so iteration and the parcel order both run by floor number.
	 */
	private TreeMap<Integer, String> mmapFloorItems;
		
	public FloorItemMap()
	{
		this.mmapFloorItems = new TreeMap<Integer, String>();
	}
	
	public FloorItemMap(Parcel in)
	{
		// The field is still null here, so readFromParcel creates the map.
		readFromParcel(in);
	}
	
	/**
	 * Adding a floor that already exists replaces its name.
	 */
	public void add(int iFloor, String strFloorName)
	{
		mmapFloorItems.put(iFloor, strFloorName);
	}
	
	public Map<Integer, String> getMap()
	{
		// Returns the live map, so changes through it change this object.
		return mmapFloorItems;
	}
	
	public void clear()
	{
		mmapFloorItems.clear();
	}
	
	public String get(int iFloor)
	{
		return mmapFloorItems.get(iFloor);
	}
	
	public boolean contains(int iFloor)
	{
		return mmapFloorItems.containsKey(iFloor);
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() 
	{
		public FloorItemMap createFromParcel(Parcel in)
		{
			return new FloorItemMap(in);
        }

		public FloorItemMap[] newArray(int size)
		{
			return new FloorItemMap[size];
		}
	};
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int arg1)
	{
		// Example: {1:"A", 3:"B"} is written as 2, 1, "A", 3, "B"; readFromParcel must read it
		// back in the same order.
		parcel.writeInt(mmapFloorItems.size()); 
		
		for(Map.Entry<Integer, String> e : mmapFloorItems.entrySet())
		{
			parcel.writeInt(e.getKey());
			ParcelHelper.writeStringToParcel(parcel, e.getValue());
		}
	}
	
	/**
	 * Entries read from the parcel are added to any already present; a repeated floor keeps the
	 * last name read.
	 */
	public void readFromParcel(Parcel parcel)
	{
		if(mmapFloorItems == null)
			mmapFloorItems = new TreeMap<Integer, String>();
		
		int iNumElements = parcel.readInt();

		for(int i = 0; i < iNumElements; i++)
		{
			int iKey = parcel.readInt();
			String strValue = ParcelHelper.readStringFromParcel(parcel);
			
			mmapFloorItems.put(iKey, strValue);
		}
	}
}
