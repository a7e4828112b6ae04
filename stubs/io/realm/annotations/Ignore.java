/*
 * Stand-in for Realm's io.realm.annotations.Ignore: a field so marked is not persisted; the
 * in-memory store (io.realm.RealmStore) skips it when it copies objects into and out of a Realm.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Ignore
{
}
