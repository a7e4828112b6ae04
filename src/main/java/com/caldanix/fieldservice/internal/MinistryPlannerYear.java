/*
 * Realm model that groups planner items under a year number. It starts with year 0 and an empty
 * list.
 */
package com.caldanix.fieldservice.internal;

import io.realm.RealmList;
import io.realm.RealmObject;

public class MinistryPlannerYear extends RealmObject {

    RealmList<MinistryPlannerItem> items;
    int year;

    public RealmList<MinistryPlannerItem> getItems() {
        return items;
    }

    public void setItems(RealmList<MinistryPlannerItem> items) {
        this.items = items;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public MinistryPlannerYear ()   {
        this.year = 0;
        // New objects get an empty list, so getItems does not return null before the object is
        // managed.
        if(items == null) {
            items = new RealmList<>();
        }
    }
}
