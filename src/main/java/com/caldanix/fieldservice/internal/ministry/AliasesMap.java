/*
 * Realm object pairing an int id with a String alias, held in public fields that the
 * realmGet$/realmSet$ accessors read and write directly.
 */
package com.caldanix.fieldservice.internal.ministry;

import io.realm.RealmObject;
import io.realm.com_caldanix_fieldservice_internal_ministry_AliasesMapRealmProxyInterface;

public class AliasesMap  extends RealmObject
        implements com_caldanix_fieldservice_internal_ministry_AliasesMapRealmProxyInterface
{
    public int id;
    public String alias;

    /**
     * No-arg form, which Realm requires; it starts with an empty alias and id 0.
     */
    public AliasesMap()
    {
        realmSet$alias("");
        realmSet$id(0);
    }

    public AliasesMap(int id, String alias)
    {
        realmSet$alias(alias);
        realmSet$id(id);
    }

    @Override
    public int realmGet$id()
    {
        return id;
    }

    @Override
    public String realmGet$alias()
    {
        return alias;
    }

    @Override
    public void realmSet$id(int value)
    {
        id = value;
    }

    @Override
    public void realmSet$alias(String value)
    {
        alias = value;
    }


}
