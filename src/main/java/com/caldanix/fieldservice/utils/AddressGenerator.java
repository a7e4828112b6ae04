/*
 * Builds a Street with a given name whose addresses are produced from ranges. The overloads give
 * plain house numbers, numbers combined with letters, "building/floor" pairs, or letters alone.
 * Type codes choose the pattern: 0 odd, 1 even, 2 every number, 4 every step-th number, and 3
 * every letter in the letters-only overload. Range ends may be passed in either order, because
 * each overload orders them with min and max first. Every address is created with 0 as its second
 * argument.
 */
package com.caldanix.fieldservice.utils;

import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.Street;

public class AddressGenerator {
	/**
	 * Example: type 0, start 10, end 3 gives first 3, last 10, then last becomes 9, so the
	 * addresses are 3, 5, 7 and 9. A type code not handled by the switch returns a street with no
	 * addresses.
	 */
	public static Street generateStreet(int type, String name, int start, int end,
			int step) {
		Street street = new Street();
		street.setStreetName(name);
		int first = Math.min(start, end);
		int last = Math.max(start, end);
		
		switch (type) {
		case 4: // every n-th house
			// step must be at least 1 for the counter to advance.
			for (int c = first; c <= last; c += step) {
				street.addAddress(new Address(Integer.toString(c), 0));
			}
			break;
		case 0: // every odd
			// Moves each bound inward to the nearest odd number; 4..10 becomes 5..9.
			if (first % 2 == 0) first ++;
			if (last % 2 == 0) last --;
			for (int c = first; c <= last; c += 2) {
				street.addAddress(new Address(Integer.toString(c), 0));
			}
			break;
		case 1: // every even
			// Moves each bound inward to the nearest even number; 3..9 becomes 4..8. A single odd
			// number such as 5..5 becomes 6..4, and the loop adds nothing.
			if (first % 2 != 0) first ++;
			if (last % 2 != 0) last --;
			for (int c = first; c <= last; c += 2) {
				street.addAddress(new Address(Integer.toString(c), 0));
			}
			break;
		case 2: // every
			for (int c = first; c <= last; c ++) {
				street.addAddress(new Address(Integer.toString(c), 0));
			}
			break;
		}
		
		return street;
	}
	
	/**
	 * Letters are upper-cased and ordered like the numbers. With bothLetters only the two end
	 * letters are added for each number; otherwise every letter in between is added. letterFirst
	 * puts the letter before the number. Example: numbers 1..2, letters 'a'..'c', type 2, both
	 * flags false gives 1A, 1B, 1C, 2A, 2B, 2C. A type code not handled by the switch adds
	 * nothing.
	 */
	public static Street generateStreet(int letterType, String name, int start, int end,
			char startLetter, char endLetter, int step, boolean letterFirst, boolean bothLetters) {
		Street street = new Street();
		street.setStreetName(name);
		
		startLetter = Character.toUpperCase(startLetter);
		endLetter = Character.toUpperCase(endLetter);
		
		int first = Math.min(start, end);
		int last = Math.max(start, end);
		char firstLetter = (char) Math.min(startLetter, endLetter);
		char lastLetter = (char) Math.max(startLetter, endLetter);
		
		switch (letterType) {
		case 4: // every n-th
			for (int c = first; c <= last; c += step) {
				if (bothLetters) {
					if (letterFirst) {
						// The right operand is a String, so + joins the texts ("A12") and does not
						// add the char's code to a number.
						street.addAddress(new Address(firstLetter + Integer.toString(c), 0));
						street.addAddress(new Address(lastLetter + Integer.toString(c), 0));
					}
					else {
						street.addAddress(new Address(Integer.toString(c) + firstLetter, 0));
						street.addAddress(new Address(Integer.toString(c) + lastLetter, 0));
					}
				} else {
					for (char c2 = firstLetter; c2 <= lastLetter; c2++) {
						if (letterFirst) {
							street.addAddress(new Address(Character.toString(c2) + Integer.toString(c), 0));
						}
						else {
							street.addAddress(new Address(Integer.toString(c) + Character.toString(c2), 0));
						}	
					}
				}
			}
			break;
		case 0: // every odd
			if (first % 2 == 0) first ++;
			if (last % 2 == 0) last --;
			for (int c = first; c <= last; c += 2) {
				if (bothLetters) {
					if (letterFirst) {
						street.addAddress(new Address(firstLetter + Integer.toString(c), 0));
						street.addAddress(new Address(lastLetter + Integer.toString(c), 0));
					}
					else {
						street.addAddress(new Address(Integer.toString(c) + firstLetter, 0));
						street.addAddress(new Address(Integer.toString(c) + lastLetter, 0));
					}
				} else {
					for (char c2 = firstLetter; c2 <= lastLetter; c2++) {
						if (letterFirst) {
							street.addAddress(new Address(Character.toString(c2) + Integer.toString(c), 0));
						}
						else {
							street.addAddress(new Address(Integer.toString(c) + Character.toString(c2), 0));
						}	
					}
				}
			}
			break;
		case 1: // every even
			if (first % 2 != 0) first ++;
			if (last % 2 != 0) last --;
			for (int c = first; c <= last; c += 2) {
				if (bothLetters) {
					if (letterFirst) {
						street.addAddress(new Address(firstLetter + Integer.toString(c), 0));
						street.addAddress(new Address(lastLetter + Integer.toString(c), 0));
					}
					else {
						street.addAddress(new Address(Integer.toString(c) + firstLetter, 0));
						street.addAddress(new Address(Integer.toString(c) + lastLetter, 0));
					}
				} else {
					for (char c2 = firstLetter; c2 <= lastLetter; c2++) {
						if (letterFirst) {
							street.addAddress(new Address(Character.toString(c2) + Integer.toString(c), 0));
						}
						else {
							street.addAddress(new Address(Integer.toString(c) + Character.toString(c2), 0));
						}	
					}
				}
			}
			break;
		case 2: // every house
			for (int c = first; c <= last; c ++) {
				if (bothLetters) {
					if (letterFirst) {
						street.addAddress(new Address(firstLetter + Integer.toString(c), 0));
						street.addAddress(new Address(lastLetter + Integer.toString(c), 0));
					}
					else {
						street.addAddress(new Address(Integer.toString(c) + firstLetter, 0));
						street.addAddress(new Address(Integer.toString(c) + lastLetter, 0));
					}
				} else {
					for (char c2 = firstLetter; c2 <= lastLetter; c2++) {
						if (letterFirst) {
							street.addAddress(new Address(Character.toString(c2) + Integer.toString(c), 0));
						}
						else {
							street.addAddress(new Address(Integer.toString(c) + Character.toString(c2), 0));
						}	
					}
				}
			}
			break;
		}
		
		return street;
	}
	
	/**
	 * Here the type code only adjusts the building bounds and the step. A single nested loop then
	 * emits "building/floor" for every floor of each chosen building. Example: type 1, buildings
	 * 1..4, floors 0..1 gives 2/0, 2/1, 4/0, 4/1.
	 */
	public static Street generateStreetGerman(int type, String name, int buildingA, int buildingB, int floorA, int floorB,
			int step) {
		Street street = new Street();
		street.setStreetName(name);

		int aBuilding = Math.min(buildingA, buildingB);
		int bBuilding = Math.max(buildingA, buildingB);
		int aFloor = Math.min(floorA, floorB);
		int bFloor = Math.max(floorA, floorB);

		switch (type) {
		case 4: // every n-th, keeps the given step
		// Type 4, and any code not listed, keeps the caller's step, which must be at least 1.
		break;
		case 2: // every house
			step = 1;
			break;
		case 0: // odd buildings
			if (aBuilding % 2 == 0) aBuilding++;
			if (bBuilding % 2 == 0) bBuilding--;
			step = 2;
			break;
		case 1: // even buildings
			if (aBuilding % 2 != 0) aBuilding++;
			if (bBuilding % 2 != 0) bBuilding--;
			step = 2;
			break;
		}
		for (int c = aBuilding; c <= bBuilding; c += step) {
		for (int c2 = aFloor; c2 <= bFloor; c2++) {
			street.addAddress(new Address(Integer.toString(c) + "/" + Integer.toString(c2), 0));
		}
		}
		return street;
	}
	/**
	 * With bothLetters, only the two end letters are added, whatever the type. Otherwise only type
	 * 3 yields letters, and any other type returns a street with no addresses.
	 */
	public static Street generateStreet(int letterType, String name,
			char startLetter, char endLetter, boolean bothLetters) {
		Street street = new Street();
		street.setStreetName(name);
		startLetter = Character.toUpperCase(startLetter);
		endLetter = Character.toUpperCase(endLetter);
		
		char firstLetter = (char) Math.min(startLetter, endLetter);
		char lastLetter = (char) Math.max(startLetter, endLetter);
		
		if (bothLetters) {
			street.addAddress(new Address(Character.toString(firstLetter), 0));
			street.addAddress(new Address(Character.toString(lastLetter), 0));
		} else {
			if (letterType == 3) { //every letter
				for (char c = firstLetter; c <= lastLetter; c++) {
					street.addAddress(new Address(Character.toString(c), 0));
				}
			}
		}
		return street;
	}
}
