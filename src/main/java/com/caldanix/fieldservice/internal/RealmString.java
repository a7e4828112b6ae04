/*
 * Realm-stored holder for a single String, which may be null, annotated for Parceler so it can be
 * placed in a Parcel.
 */
package com.caldanix.fieldservice.internal;

import io.realm.RealmObject;

import org.parceler.Parcel;

@Parcel
public class RealmString extends RealmObject {
	public String string;

	public String getString() {
		return string;
	}

	public void setString(String string) {
		this.string = string;
	}

	public RealmString() {
		super();
	}

	public RealmString(String string) {
		super();
		this.string = string;
	}
}
