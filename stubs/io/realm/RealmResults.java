/*
 * Stand-in for Realm's io.realm.RealmResults: the live result of a query or sort. It evaluates the
 * query again whenever its store has changed since the last read (an object stored or deleted, a
 * managed list changed, a commit, a refresh), so size() and get() follow the data as Realm's
 * results do; iterator() walks the result as it was when the iteration began. Like Realm's, it
 * cannot be modified through the List methods.
 */
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

public class RealmResults<E> extends AbstractList<E>
{
    private final RealmStore store;
    private final Supplier<List<E>> query;
    private List<E> snapshot;
    private long snapshotVersion;

    /** A store of null means the source is an unmanaged list: the result is evaluated once. */
    RealmResults(RealmStore store, Supplier<List<E>> query)
    {
        this.store = store;
        this.query = query;
    }

    private synchronized List<E> current()
    {
        if (snapshot == null || (store != null && store.version() != snapshotVersion))
        {
            if (store != null)
                snapshotVersion = store.version();
            snapshot = Collections.unmodifiableList(query.get());
        }
        return snapshot;
    }

    @Override
    public E get(int location)
    {
        return current().get(location);
    }

    @Override
    public int size()
    {
        return current().size();
    }

    @Override
    public Iterator<E> iterator()
    {
        return current().iterator();
    }

    private void checkManaged()
    {
        if (store == null)
            throw new UnsupportedOperationException("This method is only available in managed mode.");
    }

    /** Deletes the object at the location from the store. */
    public void deleteFromRealm(int location)
    {
        checkManaged();
        store.delete(Collections.singletonList(get(location)));
    }

    /** Deletes every object of the result from the store; returns false when it was empty. */
    public boolean deleteAllFromRealm()
    {
        checkManaged();
        List<E> objects = current();
        if (objects.isEmpty())
            return false;
        store.delete(objects);
        return true;
    }
}
