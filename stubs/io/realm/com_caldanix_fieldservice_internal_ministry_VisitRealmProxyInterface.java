/*
 * Stand-in for the interface that Realm's annotation processor generates for the model class
 * com.caldanix.fieldservice.internal.ministry.Visit: the accessor pairs (realmGet$x()/realmSet$x(v))
 * through which the model's own code reads and writes its persisted fields. The model class
 * implements them over its public fields; the in-memory store reads those fields by name.
 */
package io.realm;

import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.VisitTypeItem;
import java.util.Date;

public interface com_caldanix_fieldservice_internal_ministry_VisitRealmProxyInterface
{
    String realmGet$cellNumber();
    String realmGet$comment();
    Date realmGet$date();
    int realmGet$floorNumber();
    long realmGet$houseHolder();
    long realmGet$id();
    boolean realmGet$interested();
    double realmGet$latitude();
    long realmGet$locationIdFromTerritoryHelper();
    long realmGet$locationIdHash();
    double realmGet$longitude();
    String realmGet$name();
    int realmGet$numVisits();
    Address realmGet$parentRef();
    String realmGet$phoneNumber();
    Date realmGet$syncDate();
    int realmGet$visitType();
    RealmList<VisitTypeItem> realmGet$visitTypeList();
    void realmSet$cellNumber(String value);
    void realmSet$comment(String value);
    void realmSet$date(Date value);
    void realmSet$floorNumber(int value);
    void realmSet$houseHolder(long value);
    void realmSet$id(long value);
    void realmSet$interested(boolean value);
    void realmSet$latitude(double value);
    void realmSet$locationIdFromTerritoryHelper(long value);
    void realmSet$locationIdHash(long value);
    void realmSet$longitude(double value);
    void realmSet$name(String value);
    void realmSet$numVisits(int value);
    void realmSet$parentRef(Address value);
    void realmSet$phoneNumber(String value);
    void realmSet$syncDate(Date value);
    void realmSet$visitType(int value);
    void realmSet$visitTypeList(RealmList<VisitTypeItem> value);
}
