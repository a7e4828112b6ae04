/*
 * Stand-in for Realm's io.realm.annotations.PrimaryKey: marks the field whose value identifies an
 * object; the in-memory store (io.realm.RealmStore) reads it at run time for createObject,
 * copyToRealm and copyToRealmOrUpdate.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey
{
}
