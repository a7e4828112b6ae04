/*
 * Realm-stored record pairing a year number with a list of planner items, read and replaced
 * through plain getters and setters.
 */
package com.caldanix.fieldservice.internal.report;

import io.realm.RealmList;
import io.realm.RealmObject;

public class MinistryPlannerYear extends RealmObject
{
	RealmList<MinistryPlannerItem> items;
	int year;

	public MinistryPlannerYear()
	{
		year = 0;
		// A new object starts with an empty list, so callers can add items without a null check.
		if (items == null)
			items = new RealmList<MinistryPlannerItem>();
	}

	public RealmList<MinistryPlannerItem> getItems()
	{
		return items;
	}

	public void setItems(RealmList<MinistryPlannerItem> items)
	{
		this.items = items;
	}

	public int getYear()
	{
		return year;
	}

	public void setYear(int year)
	{
		this.year = year;
	}
}
