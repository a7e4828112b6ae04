/*
 * Stand-in for Realm's io.realm.RealmModel: the marker interface of every stored model class. The
 * in-memory store (RealmStore) treats any field or list element implementing it as a link to
 * another stored object.
 */
package io.realm;

public interface RealmModel
{
}
