/*
 * Pairs a Visit with a checked flag. The flag starts at the constructor value and can be changed
 * later; the visit reference cannot be changed.
 */
package com.caldanix.fieldservice.activities.territory.utils;

import com.caldanix.fieldservice.internal.ministry.Visit;

public class SelectItem
{
	private final Visit visit;
	boolean mbChecked;

	public SelectItem(Visit v,boolean checked)
	{
		visit=v;
		mbChecked=checked;
	}
	public Visit getVisit()
	{
		return visit;
	}
	public boolean isChecked()
	{
		return mbChecked;
	}
	public void setChecked(boolean status)
	{
		mbChecked=status;
	}
}
