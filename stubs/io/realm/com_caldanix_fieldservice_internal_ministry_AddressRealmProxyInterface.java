/*
 * Stand-in for the interface that Realm's annotation processor generates for the model class
 * com.caldanix.fieldservice.internal.ministry.Address: the accessor pairs (realmGet$x()/realmSet$x(v))
 * through which the model's own code reads and writes its persisted fields. The model class
 * implements them over its public fields; the in-memory store reads those fields by name.
 */
package io.realm;

import java.util.Date;

public interface com_caldanix_fieldservice_internal_ministry_AddressRealmProxyInterface
{
    long realmGet$id();
    RealmList realmGet$visitsList();
    int realmGet$addressType();
    String realmGet$name();
    Date realmGet$date();
    void realmSet$id(long value);
    void realmSet$visitsList(RealmList value);
    void realmSet$addressType(int value);
    void realmSet$name(String value);
    void realmSet$date(Date value);
}
