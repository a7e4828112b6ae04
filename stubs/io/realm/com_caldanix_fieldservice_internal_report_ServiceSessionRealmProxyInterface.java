/*
 * Stand-in for the interface that Realm's annotation processor generates for the model class
 * com.caldanix.fieldservice.internal.report.ServiceSession: the accessor pairs (realmGet$x()/realmSet$x(v))
 * through which the model's own code reads and writes its persisted fields. The model class
 * implements them over its public fields; the in-memory store reads those fields by name.
 */
package io.realm;

import java.util.Date;

public interface com_caldanix_fieldservice_internal_report_ServiceSessionRealmProxyInterface
{
    int realmGet$booklets();
    int realmGet$books();
    String realmGet$comment();
    int realmGet$custom1();
    int realmGet$custom2();
    int realmGet$custom3();
    Date realmGet$date();
    boolean realmGet$doneMinistry();
    int realmGet$dvds();
    int realmGet$magazines();
    float realmGet$mileageKilometers();
    int realmGet$minutes();
    int realmGet$rbcMinutes();
    int realmGet$retVisits();
    int realmGet$studies();
    int realmGet$studyPersons();
    int realmGet$tracts();
    int realmGet$videoShowings();
    void realmSet$booklets(int value);
    void realmSet$books(int value);
    void realmSet$comment(String value);
    void realmSet$custom1(int value);
    void realmSet$custom2(int value);
    void realmSet$custom3(int value);
    void realmSet$date(Date value);
    void realmSet$doneMinistry(boolean value);
    void realmSet$dvds(int value);
    void realmSet$magazines(int value);
    void realmSet$mileageKilometers(float value);
    void realmSet$minutes(int value);
    void realmSet$rbcMinutes(int value);
    void realmSet$retVisits(int value);
    void realmSet$studies(int value);
    void realmSet$studyPersons(int value);
    void realmSet$tracts(int value);
    void realmSet$videoShowings(int value);
}
