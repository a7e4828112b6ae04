/*
 * Stand-in for Realm's io.realm.internal.RealmObjectProxy: the interface of Realm's generated
 * managed subclasses. The in-memory Realm stores the app's own model instances, never proxy
 * subclasses, so the model constructors' "this instanceof RealmObjectProxy" checks are false and
 * the injected context call is only reached by a class that implements this interface itself.
 */
package io.realm.internal;

public interface RealmObjectProxy
{
    /**
     * Called by a model constructor on a managed proxy so that the proxy's Realm context is set up
     * before any field is touched.
     */
    void realm$injectObjectContext();
}
