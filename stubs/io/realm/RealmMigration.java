/*
 * Stand-in for Realm's io.realm.RealmMigration: the app's schema upgrade step. The in-memory Realm
 * runs it when a configuration with a higher schemaVersion opens a store created at a lower one.
 */
package io.realm;

public interface RealmMigration
{
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
