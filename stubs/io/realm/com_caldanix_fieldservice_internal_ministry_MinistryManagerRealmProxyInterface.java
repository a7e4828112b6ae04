/*
 * Stand-in for the interface that Realm's annotation processor generates for the model class
 * com.caldanix.fieldservice.internal.ministry.MinistryManager: the accessor pairs (realmGet$x()/realmSet$x(v))
 * through which the model's own code reads and writes its persisted fields. The model class
 * implements them over its public fields; the in-memory store reads those fields by name.
 */
package io.realm;

import java.util.Date;

public interface com_caldanix_fieldservice_internal_ministry_MinistryManagerRealmProxyInterface
{
    long realmGet$id();
    void realmSet$id(long value);
    RealmList realmGet$suburbs();
    void realmSet$suburbs(RealmList value);
    RealmList realmGet$cities();
    void realmSet$cities(RealmList value);
    RealmList realmGet$scriptures();
    void realmSet$scriptures(RealmList value);
    Date realmGet$mSuburbDate();
    void realmSet$mSuburbDate(Date value);
    Date realmGet$mCitiesDate();
    void realmSet$mCitiesDate(Date value);
    Date realmGet$mScripturesDate();
    void realmSet$mScripturesDate(Date value);
}
