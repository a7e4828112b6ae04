/*
 * Stand-in for Realm's io.realm.RealmSchema: the schema of a store as a migration edits it, one
 * RealmObjectSchema per class name.
 */
package io.realm;

import java.util.HashMap;
import java.util.Map;

public class RealmSchema
{
    private final DynamicRealm realm;
    private final Map<String, RealmObjectSchema> classes = new HashMap<>();

    RealmSchema(DynamicRealm realm)
    {
        this.realm = realm;
    }

    /** The schema of the class with this simple name. */
    public RealmObjectSchema get(String className)
    {
        RealmObjectSchema schema = classes.get(className);
        if (schema == null)
        {
            schema = new RealmObjectSchema(realm, className);
            classes.put(className, schema);
        }
        return schema;
    }

    /** Drops the values of fields a migration added but no model class declares. */
    void clear()
    {
        classes.clear();
    }
}
