/*
 * Stand-in for Realm's io.realm.RealmObject: the base class of model classes, and the static
 * helpers for any RealmModel. "Managed" means the object is held by an in-memory RealmStore;
 * "valid" is false only for a managed object that has since been deleted.
 */
package io.realm;

import java.util.Collections;

public abstract class RealmObject implements RealmModel
{
    public final boolean isManaged()
    {
        return isManaged(this);
    }

    public final void deleteFromRealm()
    {
        deleteFromRealm(this);
    }

    /** This thread's Realm instance on the store holding this object, or null when unmanaged. */
    public Realm getRealm()
    {
        RealmStore store = RealmStore.ownerOf(this);
        if (store == null)
        {
            if (RealmStore.isDeleted(this))
                throw new IllegalStateException("This object was deleted and has no Realm any more.");
            return null;
        }
        return Realm.instanceFor(store);
    }

    public static <E extends RealmModel> boolean isManaged(E object)
    {
        return object != null && (RealmStore.ownerOf(object) != null || RealmStore.isDeleted(object));
    }

    public static <E extends RealmModel> boolean isValid(E object)
    {
        return object != null && !RealmStore.isDeleted(object);
    }

    public static <E extends RealmModel> void deleteFromRealm(E object)
    {
        RealmStore store = RealmStore.ownerOf(object);
        if (store == null)
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        store.delete(Collections.singletonList(object));
    }
}
