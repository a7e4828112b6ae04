/*
 * Stand-in for the interface that Realm's annotation processor generates for the model class
 * com.caldanix.fieldservice.internal.ministry.VisitInfo: the accessor pairs (realmGet$x()/realmSet$x(v))
 * through which the model's own code reads and writes its persisted fields. The model class
 * implements them over its public fields; the in-memory store reads those fields by name.
 */
package io.realm;

import java.util.Date;

public interface com_caldanix_fieldservice_internal_ministry_VisitInfoRealmProxyInterface
{
    int realmGet$age();
    boolean realmGet$countStudy();
    String realmGet$info();
    String realmGet$movies();
    String realmGet$nextTime();
    String realmGet$publications();
    String realmGet$scriptures();
    int realmGet$type();
    Date realmGet$visitDate();
    int realmGet$visitType();
    void realmSet$age(int value);
    void realmSet$countStudy(boolean value);
    void realmSet$info(String value);
    void realmSet$movies(String value);
    void realmSet$nextTime(String value);
    void realmSet$publications(String value);
    void realmSet$scriptures(String value);
    void realmSet$type(int value);
    void realmSet$visitDate(Date value);
    void realmSet$visitType(int value);
}
