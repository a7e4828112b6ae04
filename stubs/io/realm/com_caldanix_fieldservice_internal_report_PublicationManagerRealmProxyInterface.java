/*
 * Stand-in for the interface that Realm's annotation processor generates for the model class
 * com.caldanix.fieldservice.internal.report.PublicationManager: the accessor pairs (realmGet$x()/realmSet$x(v))
 * through which the model's own code reads and writes its persisted fields. The model class
 * implements them over its public fields; the in-memory store reads those fields by name.
 */
package io.realm;

import com.caldanix.fieldservice.internal.ministry.AliasesMap;
import java.util.Date;

public interface com_caldanix_fieldservice_internal_report_PublicationManagerRealmProxyInterface
{
    RealmList<AliasesMap> realmGet$awakeMap();
    Date realmGet$date();
    long realmGet$id();
    RealmList<AliasesMap> realmGet$magazineMap();
    RealmList<String> realmGet$marrBooks();
    RealmList<String> realmGet$marrBroschures();
    RealmList<String> realmGet$marrMovies();
    RealmList<String> realmGet$marrOther();
    RealmList<String> realmGet$marrTracts();
    RealmList<String> realmGet$marrVideos();
    RealmList<AliasesMap> realmGet$watchtowerMap();
    void realmSet$awakeMap(RealmList value);
    void realmSet$date(Date value);
    void realmSet$id(long value);
    void realmSet$magazineMap(RealmList value);
    void realmSet$marrBooks(RealmList value);
    void realmSet$marrBroschures(RealmList value);
    void realmSet$marrMovies(RealmList value);
    void realmSet$marrOther(RealmList value);
    void realmSet$marrTracts(RealmList value);
    void realmSet$marrVideos(RealmList value);
    void realmSet$watchtowerMap(RealmList value);
}
