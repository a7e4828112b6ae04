/*
 * Pairs a date with an integer type code as a Realm model that can also be passed in a Parcel. The
 * constructor taking a date and a type, and the copy constructor, replace a null date with the
 * current time. The no-argument constructor leaves date null and type 0. There are no setters, so
 * after construction the values change only through the public fields or the realmSet$ methods.
 */
package com.caldanix.fieldservice.internal.ministry;

import android.os.Parcel;
import android.os.Parcelable;

import com.caldanix.fieldservice.realm.ParcelHelper;

import io.realm.RealmModel;
import io.realm.com_caldanix_fieldservice_internal_ministry_VisitTypeItemRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

public class VisitTypeItem implements RealmModel, Parcelable,
        com_caldanix_fieldservice_internal_ministry_VisitTypeItemRealmProxyInterface {
    /**
     * A null date is stored first and then replaced with the current time, so getDate returns
     * non-null for objects made here.
     */
    public VisitTypeItem(Date date, int type) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$date(date);
        realmSet$type(type);
        if (getDate() == null)
            realmSet$date(new Date());
    }

    /**
     * Copies the date into a new Date so the two objects do not share one mutable instance; a null
     * date in the source becomes the current time.
     */
    public VisitTypeItem(VisitTypeItem other) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        if (other.getDate() != null)
            realmSet$date(new Date(other.getDate().getTime()));
        else
            realmSet$date(new Date());
        realmSet$type(other.getType());
    }

    public VisitTypeItem() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Reads the type and then the date, the same order in which writeToParcel writes them;
     * changing either side alone would misread the Parcel.
     */
    protected VisitTypeItem(Parcel in) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$type(in.readInt());
        realmSet$date(ParcelHelper.readDateFromParcel(in));
    }

    public static final Creator<VisitTypeItem> CREATOR = new Creator<VisitTypeItem>() {
        @Override
        public VisitTypeItem createFromParcel(Parcel in) {
            return new VisitTypeItem(in);
        }

        @Override
        public VisitTypeItem[] newArray(int size) {
            return new VisitTypeItem[size];
        }
    };

    public Date getDate() {
        return realmGet$date();
    }

    public int getType() {
        return realmGet$type();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getType());
        ParcelHelper.writeDateToParcel(dest, getDate());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Date date;
    public int type;

    @Override
    public Date realmGet$date() {
        return date;
    }

    @Override
    public int realmGet$type() {
        return type;
    }

    @Override
    public void realmSet$date(Date date) {
        this.date = date;
    }

    @Override
    public void realmSet$type(int type) {
        this.type = type;
    }
}
