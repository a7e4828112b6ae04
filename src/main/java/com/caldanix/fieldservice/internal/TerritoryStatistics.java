/*
 * Holds fixed address counts, a completion percentage and the type flags for one territory, all
 * worked out once in the constructor.
 */
package com.caldanix.fieldservice.internal;

public class TerritoryStatistics {

    TerritoryStatistics(int _numAddresses, int numDone, int _numInterested, boolean bRural,
                               boolean bPhone, boolean bStreet, boolean bBuilding) {
        numAddresses = _numAddresses;
        numAddressesLeft = _numAddresses - numDone;
        numInterested = _numInterested;
        // Integer percentage truncated toward zero, e.g. 7 done of 9 gives 700 / 9 = 77; zero
        // addresses gives 0 instead of dividing by zero.
        percentDone = numAddresses > 0 ? (numDone * 100) / numAddresses : 0;
        bIsRural = bRural;
        bIsPhone = bPhone;
        bIsStreet = bStreet;
        bIsBuilding = bBuilding;
    }

    public boolean bIsRural = false ;
    public boolean bIsPhone = false;
    public boolean bIsStreet = false;
    public boolean bIsBuilding = false;
    public final int numAddresses;
    public final int numAddressesLeft;
    public final int numInterested;
    public final int percentDone;
}
