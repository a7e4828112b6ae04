/*
 * Holds one street index together with a list of SelectItem entries, which callers fill through
 * the list that getSelectItems returns.
 */
package com.caldanix.fieldservice.activities.territory.utils;

import java.util.ArrayList;

public class SelectGroup {

	final private int miStreetIx;
	private final ArrayList<SelectItem> mlstItems;
	
	public SelectGroup(int streetIx)
	{
		miStreetIx=streetIx;
		mlstItems=new ArrayList<SelectItem>();
	}
	public int getStreetIndex()
	{
		return miStreetIx;
	}
	public ArrayList<SelectItem> getSelectItems()
	{
		return mlstItems;
	}
}
