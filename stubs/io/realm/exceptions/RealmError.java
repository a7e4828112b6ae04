/*
 * Stand-in for Realm's io.realm.exceptions.RealmError: the unrecoverable error Realm reports when
 * its store cannot be opened. The in-memory Realm throws it when a configuration asks for an older
 * schema version than its store already has, which no migration can undo.
 */
package io.realm.exceptions;

public class RealmError extends Error
{
    public RealmError(String detailMessage)
    {
        super(detailMessage);
    }
}
