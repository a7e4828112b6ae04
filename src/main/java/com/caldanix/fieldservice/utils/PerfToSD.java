/*
 * start, lap and stop have empty bodies, so each call returns without effect.
 */
package com.caldanix.fieldservice.utils;

public class PerfToSD {

	public static void start()
	{

	}

	public static void lap(String strMessage){

	}

	public static void stop(String strMessage){

	}
}
