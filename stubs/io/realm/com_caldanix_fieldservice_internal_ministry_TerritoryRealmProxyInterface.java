/*
 * Stand-in for the interface that Realm's annotation processor generates for the model class
 * com.caldanix.fieldservice.internal.ministry.Territory: the accessor pairs (realmGet$x()/realmSet$x(v))
 * through which the model's own code reads and writes its persisted fields. The model class
 * implements them over its public fields; the in-memory store reads those fields by name.
 */
package io.realm;

import java.util.Date;

public interface com_caldanix_fieldservice_internal_ministry_TerritoryRealmProxyInterface
{
    String realmGet$city();
    void realmSet$city(String value);
    Date realmGet$dateCreated();
    void realmSet$dateCreated(Date value);
    boolean realmGet$disableOldTerrMsg();
    void realmSet$disableOldTerrMsg(boolean value);
    long realmGet$id();
    void realmSet$id(long value);
    boolean realmGet$isHidden();
    void realmSet$isHidden(boolean value);
    boolean realmGet$isReturned();
    void realmSet$isReturned(boolean value);
    Date realmGet$lastUpdated();
    void realmSet$lastUpdated(Date value);
    String realmGet$name();
    void realmSet$name(String value);
    String realmGet$note();
    void realmSet$note(String value);
    boolean realmGet$oldTerritoryDlgDisplayed();
    void realmSet$oldTerritoryDlgDisplayed(boolean value);
    String realmGet$region();
    void realmSet$region(String value);
    boolean realmGet$shouldSort();
    void realmSet$shouldSort(boolean value);
    RealmList realmGet$streets();
    void realmSet$streets(RealmList value);
    RealmList realmGet$territoryBorder();
    void realmSet$territoryBorder(RealmList value);
    String realmGet$territoryCardPath();
    void realmSet$territoryCardPath(String value);
    String realmGet$urlToTerritory();
    void realmSet$urlToTerritory(String value);
}
