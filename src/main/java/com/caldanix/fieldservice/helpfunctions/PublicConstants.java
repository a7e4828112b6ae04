/*
 * Holds fixed settings values: a random pick among ten geocoder key strings, plus enums for
 * sorting, colouring and grouping with helpers that convert each constant to and from its name.
 */
package com.caldanix.fieldservice.helpfunctions;

import java.util.Random;

public class PublicConstants {
	private static final Random rand = new Random();

	public static String getGeoCoderKey() {
        // nextInt(10) yields 0 to 9, so each call picks one of the ten strings with equal chance.
        switch (rand.nextInt(10)) {
            case 0:
                return "YOUR_GEOCODER_API_KEY_0";
            case 1:
                return "YOUR_GEOCODER_API_KEY_1";
            case 2:
                return "YOUR_GEOCODER_API_KEY_2";
            case 3:
                return "YOUR_GEOCODER_API_KEY_3";
            case 4:
                return "YOUR_GEOCODER_API_KEY_4";
            case 5:
                return "YOUR_GEOCODER_API_KEY_5";
            case 6:
                return "YOUR_GEOCODER_API_KEY_6";
            case 7:
                return "YOUR_GEOCODER_API_KEY_7";
            case 8:
                return "YOUR_GEOCODER_API_KEY_8";
            case 9:
                return "YOUR_GEOCODER_API_KEY_9";
            default:
                return "YOUR_GEOCODER_API_KEY_0";

        }
	}

	public enum ESort {
		eSortByDate,
		eSortByName,
		eSortByStreet;

		public static ESort type(String key)
		{
			// valueOf needs the exact constant name, so a string from token converts back. An
			// unknown name throws IllegalArgumentException and null throws NullPointerException.
			return ESort.valueOf(key);
		}

		public static String token(ESort value)
		{
			return value.name();
		}
	}

	public enum EColorBy {
		eColorByDate,
		eColorByType;

		public static EColorBy type(String key)
		{
			// Same name-based conversion and failure rules as ESort.type.
			return EColorBy.valueOf(key);
		}

		public static String token(EColorBy value)
		{
			return value.name();
		}
	}

	public enum EGroupBy {
		eByNeighborhood,
		eByCity,
		eByPriority,
		eByBestVisit,
		eByScheduledTime,
		eByDate,
		eNoGrouping;

		public static EGroupBy type(String key)
		{
			// Same name-based conversion and failure rules as ESort.type.
			return EGroupBy.valueOf(key);
		}

		public static String token(EGroupBy value)
		{
			return value.name();
		}
	}

	public enum whenShowRBC {
		eNever,
		eWhenPioneer,
		eAlways
	}
}
