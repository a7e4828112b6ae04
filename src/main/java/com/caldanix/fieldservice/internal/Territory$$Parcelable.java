/*
 * Copies a Territory into an Android Parcel and back, and wraps it as a Parcelable so it can be
 * passed where Android expects one. write and read must visit the fields in exactly the same order
 * and with matching types, because the parcel carries no field names. One IdentityCollection is
 * shared through a whole write or read pass. Each object gets an integer id, a repeat is written
 * as that id alone, and reading turns the id back into the same instance. Border points go through
 * LatLngEx$$Parcelable with the same map, so they follow the same scheme.
 */
package com.caldanix.fieldservice.internal;

import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class Territory$$Parcelable
    implements Parcelable, ParcelWrapper<com.caldanix.fieldservice.internal.Territory>
{

    private com.caldanix.fieldservice.internal.Territory territory;
    /**
     * Each createFromParcel starts a new IdentityCollection, so shared references are kept only
     * within one parcel, never across parcels.
     */
    public final static Parcelable.Creator<Territory$$Parcelable> CREATOR = new Creator<Territory$$Parcelable>() {


        public Territory$$Parcelable createFromParcel(android.os.Parcel parcel) {
            return new com.caldanix.fieldservice.internal.Territory$$Parcelable(com.caldanix.fieldservice.internal.Territory$$Parcelable.read(parcel, new org.parceler.IdentityCollection()));
        }

        public com.caldanix.fieldservice.internal.Territory$$Parcelable[] newArray(int size) {
            return new com.caldanix.fieldservice.internal.Territory$$Parcelable[size] ;
        }

    }
    ;

    public Territory$$Parcelable(com.caldanix.fieldservice.internal.Territory territory) {
        this.territory = territory;
    }

    public void writeToParcel(android.os.Parcel parcel, int flags) {
        write(territory, parcel, flags, new org.parceler.IdentityCollection());
    }

    public static void write(com.caldanix.fieldservice.internal.Territory territory, android.os.Parcel parcel, int flags, org.parceler.IdentityCollection identityMap) {
        // getKey gives -1 for an object not yet seen in this pass. Any other value means it was
        // already written, so only its id goes out and read returns the earlier instance.
        int identity = identityMap .getKey(territory);
        if (identity != -1) {
            parcel .writeInt(identity);
        } else {
            // The territory is registered before its fields are written, so a nested reference
            // back to it is written as an id instead of recursing.
            identity = identityMap .put(territory);
            parcel .writeInt(identity);
            parcel .writeString(territory.getNote());
            (new com.caldanix.fieldservice.converters.StreetConverter()).toParcel(territory.getStreets(), ((android.os.Parcel) parcel));
            parcel .writeInt(territory .isHidden() ? 1 : 0);
            parcel .writeString(territory.getTerritoryCardPath());
            parcel .writeString(territory.getCity());
            parcel .writeInt(territory .isOldTerritoryDlgDisplayed() ? 1 : 0);
            parcel .writeInt(territory .isShouldSort() ? 1 : 0);
            parcel .writeInt(territory .isDisableOldTerrMsg() ? 1 : 0);
            // -1 marks a null border while an empty border writes 0. read turns any negative count
            // back into null, so null and empty survive the trip as different values.
            if (territory.getTerritoryBorder() == null) {
                parcel .writeInt(-1);
            } else {
                parcel .writeInt(territory .getTerritoryBorder().size());
                for (com.caldanix.fieldservice.internal.LatLngEx latLngEx: territory .getTerritoryBorder()) {
                    com.caldanix.fieldservice.internal.LatLngEx$$Parcelable .write(latLngEx, parcel, flags, identityMap);
                }
            }
            // getURL and getUrlToTerritory return the same field, so its value is written twice,
            // here and again two steps on.
            parcel .writeString(territory.getURL());
            parcel .writeSerializable(territory.getLastUpdated());
            parcel .writeString(territory.getUrlToTerritory());
            parcel .writeSerializable(territory.getDateCreated());
            parcel .writeString(territory.getName());
            parcel .writeLong(territory.getId());
            parcel .writeInt(territory .isReturned() ? 1 : 0);
            parcel .writeString(territory.getRegion());
        }
    }

    public int describeContents() {
        return  0;
    }

    public com.caldanix.fieldservice.internal.Territory getParcel() {
        return territory;
    }

    /**
     * The leading int is either the id of an instance already built in this pass, which is
     * returned as is, or a new id followed by the full field list in write's order.
     */
    public static com.caldanix.fieldservice.internal.Territory read(android.os.Parcel parcel, org.parceler.IdentityCollection identityMap) {
        int identity = parcel .readInt();
        if (identityMap .containsKey(identity)) {
            // A reserved id belongs to an object whose construction has begun but is not yet
            // stored, so it cannot be handed out.
            if (identityMap .isReserved(identity)) {
                throw new org.parceler.ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((com.caldanix.fieldservice.internal.Territory) identityMap .get(identity));
        } else {
            // The empty Territory is stored under a reserved key before any field is read, so a
            // nested read that refers back to it finds an entry.
            int reservedKey = identityMap .reserve();
            // The constructor fills in defaults and draws a fresh id from
            // HelpFunctions.getNextPrimaryId. The setters below overwrite these values, and setId
            // overwrites the id.
            com.caldanix.fieldservice.internal.Territory territory = new com.caldanix.fieldservice.internal.Territory();
            identityMap .put(reservedKey, territory);
            territory.setNote(((String) parcel .readString()));
            territory.setStreets(((io.realm.RealmList) new com.caldanix.fieldservice.converters.StreetConverter() .fromParcel(parcel)));
            boolean isHidden = (parcel .readInt() == 1);
            territory.setHidden(isHidden);
            territory.setTerritoryCardPath(((String) parcel .readString()));
            territory.setCity(((String) parcel .readString()));
            boolean oldTerritoryDlgDisplayed = (parcel .readInt() == 1);
            territory.setOldTerritoryDlgDisplayed(oldTerritoryDlgDisplayed);
            boolean shouldSort = (parcel .readInt() == 1);
            territory.setShouldSort(shouldSort);
            boolean disableOldTerrMsg = (parcel .readInt() == 1);
            territory.setDisableOldTerrMsg(disableOldTerrMsg);
            int borderSize = parcel .readInt();
            java.util.List<com.caldanix.fieldservice.internal.LatLngEx> border;
            if (borderSize < 0) {
                border = null;
            } else {
                border = new java.util.ArrayList<com.caldanix.fieldservice.internal.LatLngEx>(borderSize);
                for (int i = 0; (i <borderSize); i ++) {
                    border .add(com.caldanix.fieldservice.internal.LatLngEx$$Parcelable .read(parcel, identityMap));
                }
            }
            territory.setTerritoryBorder(border);
            territory.setURL(((String) parcel .readString()));
            territory.setLastUpdated(((java.util.Date)(java.util.Date) parcel .readSerializable()));
            territory.setUrlToTerritory(((String) parcel .readString()));
            territory.setDateCreated(((java.util.Date)(java.util.Date) parcel .readSerializable()));
            territory.setName(((String) parcel .readString()));
            territory.setId(((long) parcel .readLong()));
            boolean returned = (parcel .readInt() == 1);
            territory.setReturned(returned);
            territory.setRegion(((String) parcel .readString()));
            // The object is recorded under the id read from the parcel, so later references to
            // that id in this pass resolve to it.
            identityMap .put(identity, territory);
            return territory;
        }
    }

}
