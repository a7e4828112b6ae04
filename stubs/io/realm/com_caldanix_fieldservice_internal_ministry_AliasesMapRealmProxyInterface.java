/*
 * Stand-in for the interface that Realm's annotation processor generates for the model class
 * com.caldanix.fieldservice.internal.ministry.AliasesMap: the accessor pairs (realmGet$x()/realmSet$x(v))
 * through which the model's own code reads and writes its persisted fields. The model class
 * implements them over its public fields; the in-memory store reads those fields by name.
 */
package io.realm;

public interface com_caldanix_fieldservice_internal_ministry_AliasesMapRealmProxyInterface
{
    int realmGet$id();
    String realmGet$alias();
    void realmSet$id(int value);
    void realmSet$alias(String value);
}
