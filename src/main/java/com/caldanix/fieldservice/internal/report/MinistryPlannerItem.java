/*
 * Realm-persisted planner entry holding an int date id, a float time and a comment.
 */
package com.caldanix.fieldservice.internal.report;

import io.realm.RealmObject;

import java.util.Date;

public class MinistryPlannerItem extends RealmObject {
    /**
     * An int id, not a Date; the Date constructor derives it with
     * MinistryPlannerManager.getDateId.
     */
    int date;
    float time;
    String comment;

    /**
     * Realm requires a public no-argument constructor.
     */
    public MinistryPlannerItem() {
        this.time = 0;
        this.date = 0;
        this.comment = "";
    }

    MinistryPlannerItem(int date, float time, String comment){
        this.time = time;
        this.date = date;
        this.comment = comment;
    }

    MinistryPlannerItem(Date date, float time, String comment){
        this.time = time;
        this.date = MinistryPlannerManager.getDateId(date);
        this.comment = comment;
    }

    public float getTime(){
        return this.time;
    }

    public String getComment(){
        // A null comment is returned as empty text.
        return this.comment != null ? this.comment : "";
    }
}
