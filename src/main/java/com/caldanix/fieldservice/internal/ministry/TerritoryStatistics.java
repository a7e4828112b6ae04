/*
 * Snapshot of a territory's progress: total and remaining addresses, interested count and a
 * completion percentage fixed at construction, plus kind flags that stay writable.
 */
package com.caldanix.fieldservice.internal.ministry;

public class TerritoryStatistics {
    final public int numAddresses;
    final public int numAddressesLeft;
    final public int numInterested;
    final public int percentDone;
    public boolean   bIsRural  = false;
    public boolean   bIsPhone  = false;
    public boolean   bIsStreet = false;
    public boolean   bIsBuilding = false;

    TerritoryStatistics(final int numAddresses, final int numDone, final int numInterested, final boolean bIsRural, final boolean bIsPhone, final boolean bIsStreet, final boolean bIsBuilding) {
        this.numAddresses = numAddresses;
        this.numAddressesLeft = numAddresses - numDone;
        this.numInterested = numInterested;
        // Integer division truncates, so 2 of 3 done gives 66; zero addresses gives 0 instead of
        // dividing by zero.
        this.percentDone = numAddresses > 0 ? numDone * 100 / numAddresses : 0;
        this.bIsRural = bIsRural;
        this.bIsPhone = bIsPhone;
        this.bIsStreet = bIsStreet;
        this.bIsBuilding = bIsBuilding;
    }
}
