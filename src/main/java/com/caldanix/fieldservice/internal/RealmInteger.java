/*
 * Realm-stored holder for a single int, annotated for Parceler so it can be placed in a Parcel
 * through its wrapper.
 */
package com.caldanix.fieldservice.internal;

import io.realm.RealmObject;

import org.parceler.Parcel;

@Parcel
public class RealmInteger extends RealmObject {

    public int value;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public RealmInteger() {
		super();
	}

	public RealmInteger(int value) {
		super();
		this.value = value;
	}
}
