/*
 * Stand-in for Realm's io.realm.RealmConfiguration and its Builder: names the store a Realm opens
 * (its "file" name; the in-memory Realm keeps one store per name for the life of the process), the
 * schema version with the migration that upgrades to it, and whether to compact on opening.
 */
package io.realm;

public class RealmConfiguration
{
    static final String DEFAULT_REALM_NAME = "default.realm";

    private final String realmFileName;
    private final long schemaVersion;
    private final RealmMigration migration;
    private final boolean compactOnLaunch;

    private RealmConfiguration(Builder builder)
    {
        this.realmFileName = builder.fileName;
        this.schemaVersion = builder.schemaVersion;
        this.migration = builder.migration;
        this.compactOnLaunch = builder.compactOnLaunch;
    }

    String getRealmFileName()
    {
        return realmFileName;
    }

    long getSchemaVersion()
    {
        return schemaVersion;
    }

    RealmMigration getMigration()
    {
        return migration;
    }

    boolean shouldCompactOnLaunch()
    {
        return compactOnLaunch;
    }

    public static class Builder
    {
        private String fileName = DEFAULT_REALM_NAME;
        private long schemaVersion = 0;
        private RealmMigration migration;
        private boolean compactOnLaunch;

        public Builder()
        {
        }

        public Builder name(String filename)
        {
            if (filename == null || filename.isEmpty())
                throw new IllegalArgumentException("A non-empty filename must be provided");
            this.fileName = filename;
            return this;
        }

        public Builder schemaVersion(long schemaVersion)
        {
            if (schemaVersion < 0)
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration)
        {
            if (migration == null)
                throw new IllegalArgumentException("A non-null migration must be provided");
            this.migration = migration;
            return this;
        }

        public Builder compactOnLaunch()
        {
            this.compactOnLaunch = true;
            return this;
        }

        public RealmConfiguration build()
        {
            return new RealmConfiguration(this);
        }
    }
}
