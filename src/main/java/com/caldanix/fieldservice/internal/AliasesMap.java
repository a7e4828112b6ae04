/*
 * Realm-stored pairing of an integer id with an alias string; with no arguments the pairing is id
 * 0 and an empty alias.
 */
package com.caldanix.fieldservice.internal;

import io.realm.RealmObject;

public class AliasesMap extends RealmObject {
    public int id;
    public String alias;

    public AliasesMap()
    {
        alias = "";
        id = 0;
    }

    public AliasesMap(int setId, String setAlias)
    {
        alias = setAlias;
        id = setId;
    }
}
