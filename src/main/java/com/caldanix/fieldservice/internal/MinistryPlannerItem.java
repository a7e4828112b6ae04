/*
 * Realm model for a single planner entry: a planned time value, an integer date id and a comment.
 * The Date-based constructor converts its argument through MinistryPlannerManager.getDateId, so
 * both constructors store the same kind of key.
 */
package com.caldanix.fieldservice.internal;

import io.realm.RealmObject;

import java.util.Date;

public class MinistryPlannerItem extends RealmObject {
    float time;
    int date;
    String comment;

    /**
     * Realm needs a public no-argument constructor, which defaults to zero time and an empty
     * comment.
     */
    public MinistryPlannerItem() {
        this.time = 0;
        this.date = 0;
        this.comment = "";
    }

    MinistryPlannerItem(int date, float time, String comment) {
        this.time = time;
        this.date = date;
        this.comment = comment;
    }

    MinistryPlannerItem(Date date, float time, String comment) {
        this.time = time;
        this.date = MinistryPlannerManager.getDateId(date);
        this.comment = comment;
    }

    public float getTime() {
        return time;
    }

    public String getComment() {
        // Returns "" instead of null, so callers need no null check.
        return (comment != null) ? comment : "";
    }
}
