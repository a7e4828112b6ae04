/*
 * Stand-in for Realm's io.realm.Realm: the app's database, in memory. Each Realm file name (from
 * RealmConfiguration) is one RealmStore holding the app's model objects for the life of the
 * process; nothing is written to disk, so every start begins with empty stores. Instances are
 * cached per thread and configuration and counted, as Realm does: getDefaultInstance() on a thread
 * returns the same open instance until it has been closed as often as it was obtained.
 */
package io.realm;

import android.content.Context;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class Realm extends BaseRealm
{
    private static final ThreadLocal<Map<String, Realm>> THREAD_INSTANCES = new ThreadLocal<Map<String, Realm>>()
    {
        @Override
        protected Map<String, Realm> initialValue()
        {
            return new HashMap<>();
        }
    };
    private static volatile Context applicationContext;
    private static volatile RealmConfiguration defaultConfiguration;

    public interface Transaction
    {
        void execute(Realm realm);
    }

    private Realm(RealmConfiguration configuration, RealmStore store)
    {
        super(configuration, store);
    }

    /** Sets up the library and a default configuration for "default.realm". */
    public static synchronized void init(Context context)
    {
        if (context == null)
            throw new IllegalArgumentException("Non-null context required.");
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration)
    {
        if (configuration == null)
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance()
    {
        RealmConfiguration configuration = defaultConfiguration;
        if (configuration == null)
        {
            if (applicationContext == null)
                throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
            throw new IllegalStateException("Set default configuration by using `Realm.setDefaultConfiguration(RealmConfiguration)`.");
        }
        return getInstance(configuration);
    }

    /**
     * The thread's open instance for the configuration's file name, or a new one. Opening a store
     * that holds an older schema version runs the configuration's migration first.
     */
    static Realm getInstance(RealmConfiguration configuration)
    {
        Map<String, Realm> instances = THREAD_INSTANCES.get();
        Realm realm = instances.get(configuration.getRealmFileName());
        if (realm != null && !realm.isClosed())
        {
            realm.referenceCount++;
            return realm;
        }
        boolean[] created = new boolean[1];
        RealmStore store = RealmStore.forConfiguration(configuration, created);
        if (!created[0])
            DynamicRealm.migrateIfNeeded(configuration, store);
        boolean firstOpen;
        synchronized (RealmStore.LOCK)
        {
            firstOpen = store.openInstances == 0;
            store.openInstances++;
        }
        if (firstOpen && configuration.shouldCompactOnLaunch())
            store.compact();
        realm = new Realm(configuration, store);
        instances.put(configuration.getRealmFileName(), realm);
        return realm;
    }

    /** The thread's instance on a store, for RealmObject.getRealm(). */
    static Realm instanceFor(RealmStore store)
    {
        Realm realm = THREAD_INSTANCES.get().get(store.name);
        if (realm != null && !realm.isClosed() && realm.store == store)
            return realm;
        RealmConfiguration configuration = new RealmConfiguration.Builder().name(store.name)
                .schemaVersion(store.schemaVersion).build();
        return getInstance(configuration);
    }

    @Override
    void onClosed()
    {
        synchronized (RealmStore.LOCK)
        {
            store.openInstances--;
        }
        Map<String, Realm> instances = THREAD_INSTANCES.get();
        if (instances.get(configuration.getRealmFileName()) == this)
            instances.remove(configuration.getRealmFileName());
    }

    /** Runs the transaction; if it throws, the transaction is cancelled and the exception passed on. */
    public void executeTransaction(Transaction transaction)
    {
        if (transaction == null)
            throw new IllegalArgumentException("Transaction should not be null");
        beginTransaction();
        try
        {
            transaction.execute(this);
            commitTransaction();
        }
        catch (Throwable e)
        {
            if (isInTransaction())
                cancelTransaction();
            throw e;
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz)
    {
        checkIfValid();
        return RealmQuery.ofClass(store, clazz);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue)
    {
        checkIfValid();
        return store.create(clazz, primaryKeyValue);
    }

    /** Stores a copy of an unmanaged object graph; a stored primary key already taken is an error. */
    public <E extends RealmModel> E copyToRealm(E object)
    {
        checkIfValid();
        return store.copyIn(object, false);
    }

    /** Stores a copy of an unmanaged object graph, updating stored objects with the same primary key. */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object)
    {
        checkIfValid();
        return store.copyIn(object, true);
    }

    /** An unmanaged deep copy of a stored object. */
    public <E extends RealmModel> E copyFromRealm(E realmObject)
    {
        checkIfValid();
        if (realmObject == null || !store.owns(realmObject))
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        return store.copyOut(realmObject, new IdentityHashMap<>());
    }
}
