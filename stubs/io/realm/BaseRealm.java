/*
 * Stand-in for Realm's io.realm.BaseRealm: what Realm and DynamicRealm share - the store they are
 * open on (RealmStore, in memory for the life of the process), write transactions, close and
 * refresh. A write transaction holds the store's write lock, so transactions of different threads
 * run one after the other; isInTransaction() is true on every instance of the thread holding it.
 */
package io.realm;

public abstract class BaseRealm
{
    final RealmConfiguration configuration;
    final RealmStore store;
    int referenceCount = 1;
    private boolean closed;

    BaseRealm(RealmConfiguration configuration, RealmStore store)
    {
        this.configuration = configuration;
        this.store = store;
    }

    void checkIfValid()
    {
        if (closed)
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    public void beginTransaction()
    {
        checkIfValid();
        store.begin();
    }

    public void commitTransaction()
    {
        checkIfValid();
        store.commit();
    }

    /**
     * Puts the store back as it was at beginTransaction(): objects stored, field writes and
     * deletions made in the transaction are undone (see RealmStore).
     */
    public void cancelTransaction()
    {
        checkIfValid();
        store.cancel();
    }

    public boolean isInTransaction()
    {
        checkIfValid();
        return store.isInTransaction();
    }

    public void deleteAll()
    {
        checkIfValid();
        store.deleteAll();
    }

    /** Brings this thread's live RealmResults up to the store's current state. */
    public void refresh()
    {
        checkIfValid();
        if (store.isInTransaction())
            throw new IllegalStateException("Cannot refresh a Realm instance inside a transaction.");
        store.touch();
    }

    public boolean isClosed()
    {
        return closed;
    }

    /**
     * Instances are shared per thread and counted (see Realm.getDefaultInstance); the last close()
     * closes the instance, cancelling a write transaction the thread left open.
     */
    public void close()
    {
        if (closed)
            return;
        if (--referenceCount > 0)
            return;
        closed = true;
        if (store.isInTransaction())
            store.cancel();
        onClosed();
    }

    abstract void onClosed();
}
