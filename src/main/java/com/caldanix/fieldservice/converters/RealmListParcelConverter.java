package com.caldanix.fieldservice.converters;

import io.realm.RealmModel;

/**
 * Parceler converter for a RealmList of Realm model objects, written and read like
 * ObjectRealmListParcelConverter. The items read back are unmanaged copies.
 */
public abstract class RealmListParcelConverter<T extends RealmModel> extends ObjectRealmListParcelConverter<T>
{
}
