/*
 * Holds a latitude and longitude pair, both defaulting to zero.
 */
package com.caldanix.fieldservice;

public class Position 
{
	public double dLat = 0;
	public double dLong = 0;
	
	Position()
	{
		
	}
	
	Position(double lat, double lng)
	{
		dLat = lat;
		dLong = lng;
	}
}
