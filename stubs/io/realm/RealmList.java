/*
 * Stand-in for Realm's io.realm.RealmList: a List that is either unmanaged (a plain list, as the
 * model constructors create it) or managed - the list field of an object held by an in-memory
 * RealmStore. Adding an unmanaged object to a managed list stores a copy of it (or updates the
 * stored object with the same @PrimaryKey), as Realm does; removing an element only unlinks it,
 * while the deleteFromRealm methods delete the elements from the store (a value only leaves the list).
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class RealmList<E> extends AbstractList<E>
{
    private final ArrayList<E> items = new ArrayList<>();
    /** The store of the object whose field this list is; null while unmanaged. */
    RealmStore store;

    public RealmList()
    {
    }

    /** An unmanaged list with another list's elements. */
    RealmList(Collection<? extends E> elements)
    {
        items.addAll(elements);
    }

    public boolean isManaged()
    {
        return store != null;
    }

    @Override
    public E get(int location)
    {
        return items.get(location);
    }

    @Override
    public int size()
    {
        return items.size();
    }

    @SuppressWarnings("unchecked")
    private E manage(E element)
    {
        return store == null ? element : (E) store.manageElement(element);
    }

    private void changed()
    {
        modCount++;
        if (store != null)
            store.touch();
    }

    @Override
    public void add(int location, E element)
    {
        if (location < 0 || location > items.size())
            throw new IndexOutOfBoundsException("Invalid index " + location + ", size is " + items.size());
        items.add(location, manage(element));
        changed();
    }

    @Override
    public E set(int location, E element)
    {
        E previous = items.set(location, manage(element));
        changed();
        return previous;
    }

    @Override
    public E remove(int location)
    {
        E removed = items.remove(location);
        changed();
        return removed;
    }

    @Override
    public void clear()
    {
        items.clear();
        changed();
    }

    /** Moves the element at oldPos so that it ends up at newPos. */
    public void move(int oldPos, int newPos)
    {
        if (newPos < 0 || newPos >= items.size())
            throw new IndexOutOfBoundsException("Invalid index " + newPos + ", size is " + items.size());
        E element = items.remove(oldPos);
        items.add(newPos, element);
        changed();
    }

    private void checkManaged()
    {
        if (store == null)
            throw new UnsupportedOperationException("This method is only available in managed mode.");
    }

    /** Deletes the element at the location from the store (and so from this list). */
    public void deleteFromRealm(int location)
    {
        checkManaged();
        E element = items.get(location);
        if (!(element instanceof RealmModel))
        {
            // a list of values (strings, numbers) holds no stored objects: the value only leaves it
            store.checkInTransaction();
            remove(location);
            return;
        }
        store.delete(Collections.singletonList(element));
        removeIdentical(element);
    }

    public boolean deleteLastFromRealm()
    {
        checkManaged();
        if (items.isEmpty())
            return false;
        deleteFromRealm(items.size() - 1);
        return true;
    }

    /** Deletes every element from the store; returns false when the list was empty. */
    public boolean deleteAllFromRealm()
    {
        checkManaged();
        if (items.isEmpty())
            return false;
        if (!(items.get(0) instanceof RealmModel))
        {
            store.checkInTransaction();
            clear();
            return true;
        }
        List<E> elements = new ArrayList<>(items);
        store.delete(elements);
        for (E element : elements)
            removeIdentical(element);
        return true;
    }

    private void removeIdentical(Object element)
    {
        for (int i = items.size() - 1; i >= 0; i--)
        {
            if (RealmStore.unwrap(items.get(i)) == RealmStore.unwrap(element))
            {
                items.remove(i);
                changed();
            }
        }
    }

    /** A query over this list's elements. */
    public RealmQuery<E> where()
    {
        return RealmQuery.ofList(this);
    }

    /**
     * The elements sorted ascending by the named field; elements that are plain values (a list of
     * strings or numbers) are sorted by their own value.
     */
    public RealmResults<E> sort(final String fieldName)
    {
        final RealmList<E> list = this;
        return new RealmResults<>(store, () -> {
            List<E> sorted = new ArrayList<>(list);
            Comparator<E> order = (a, b) -> RealmStore.compareValues(
                    a instanceof RealmModel ? RealmStore.read(a, fieldName) : a,
                    b instanceof RealmModel ? RealmStore.read(b, fieldName) : b);
            sorted.sort(order);
            return sorted;
        });
    }

    /** Replaces the elements (used by the store when it fills a managed list). */
    void setAll(List<? extends E> elements)
    {
        items.clear();
        items.addAll(elements);
        changed();
    }

    /**
     * Drops the elements the store has deleted. Like Realm, this is no modification of the list
     * itself, so an iteration over it goes on (and sees the shorter list).
     */
    /** Puts back the elements noted when a transaction began (RealmStore's cancel). */
    @SuppressWarnings("unchecked")
    void restore(List<Object> elements)
    {
        items.clear();
        items.addAll((List<E>) elements);
    }

    void removeLinks(Map<Object, Boolean> deleted)
    {
        items.removeIf(element -> element != null && deleted.containsKey(RealmStore.unwrap(element)));
    }
}
