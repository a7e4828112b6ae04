/*
 * Stand-in for Realm's io.realm.DynamicRealm: the string-keyed view of a store that a
 * RealmMigration works on. Realm.getDefaultInstance() opens one, inside a write transaction, when
 * a configuration with a higher schemaVersion opens a store created at a lower one; it reaches the
 * stored objects by their class's simple name (as Realm's schema names them).
 */
package io.realm;

import io.realm.exceptions.RealmError;

public class DynamicRealm extends BaseRealm
{
    private final RealmSchema schema;

    private DynamicRealm(RealmConfiguration configuration, RealmStore store)
    {
        super(configuration, store);
        schema = new RealmSchema(this);
    }

    /** Runs the configuration's migration when the store's schema version is older. */
    static void migrateIfNeeded(RealmConfiguration configuration, RealmStore store)
    {
        long target = configuration.getSchemaVersion();
        if (store.schemaVersion == target)
            return;
        DynamicRealm realm = new DynamicRealm(configuration, store);
        try
        {
            realm.beginTransaction();
            long old = store.schemaVersion;
            if (target < old)
                throw new RealmError("Provided schema version " + target + " is less than last set version " + old + ".");
            if (target > old)
            {
                if (configuration.getMigration() != null)
                    configuration.getMigration().migrate(realm, old, target);
                store.schemaVersion = target;
            }
            realm.commitTransaction();
        }
        finally
        {
            if (!realm.isClosed() && realm.isInTransaction())
                realm.cancelTransaction();
            realm.close();
        }
    }

    public RealmSchema getSchema()
    {
        checkIfValid();
        return schema;
    }

    public RealmQuery<DynamicRealmObject> where(String className)
    {
        checkIfValid();
        return RealmQuery.ofClassName(this, className);
    }

    @Override
    void onClosed()
    {
        schema.clear();
    }
}
