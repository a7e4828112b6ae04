/*
 * Stores a date paired with an int type as a Realm object that Parceler can also parcel. The value
 * constructor replaces a null date with the current time, and the copy constructor gives the copy
 * its own Date instance.
 */
package com.caldanix.fieldservice.internal;

import io.realm.RealmObject;

import java.util.Date;

import org.parceler.Parcel;

@Parcel
public class VisitTypeItem extends RealmObject {

    public VisitTypeItem(Date date, int type){
        this.date = date;
        this.type = type;

        if(this.date == null) this.date = new Date();
    }

    public VisitTypeItem(VisitTypeItem other){
        if(other.date != null) date = new Date(other.date.getTime());
        else  date = new Date();
        type = other.type;
    }

    /**
     * Realm needs this no-argument constructor; it leaves date null.
     */
    public VisitTypeItem(){}

    public Date getDate() {
        return date;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date date;
    public int type;

}
