/*
 * Realm-stored pair of a verse reference and its text. Only content has a setter, so verse is
 * fixed by the constructor or by direct field access.
 */
package com.caldanix.fieldservice.internal.report;

import io.realm.RealmObject;

public class Scripture extends RealmObject
{
	public String verse;
	public String content;

	public Scripture() { }

	public Scripture(String verse, String content)
	{
		this.verse = verse;
		this.content = content;
	}

	public String realmGet$verse() { return verse; }
	public String realmGet$content() { return content; }
	public void realmSet$content(String value) { content = value; }
}
