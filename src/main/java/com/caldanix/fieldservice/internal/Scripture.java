/*
 * Realm-stored pair of strings, verse and content, with an empty constructor and one that sets
 * both.
 */
package com.caldanix.fieldservice.internal;

import io.realm.RealmObject;

public class Scripture extends RealmObject {

    public String verse;
    public String content;

    public Scripture() {
        super();
    }

    public Scripture(String verse, String content) {
        super();
        this.verse = verse;
        this.content = content;
    }
}
