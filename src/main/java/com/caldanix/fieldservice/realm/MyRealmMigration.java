/*
 * Upgrades the stored Realm schema one version at a time, from the file's version up to the
 * version set in the Realm configuration. Each `if` block handles one version and then increments
 * oldVersion, so the next block runs in the same call and a version-0 file passes through every
 * step in order. Steps convert lists of linked wrapper objects into primitive lists, remove
 * duplicate planner years and weeks before adding primary keys, and add or drop plain fields. Any
 * exception is written to the SD log and rethrown, so Realm aborts the migration.
 */
package com.caldanix.fieldservice.realm;

import android.util.SparseBooleanArray;

import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.utils.LogToSD;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.RealmList;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmResults;
import io.realm.RealmSchema;

import java.util.ArrayList;
import java.util.List;

/**
 * RealmHelper.getLocalConfig registers this class, and Realm calls migrate when the file's schema
 * version is lower than the configured one.
 */
public class MyRealmMigration implements RealmMigration
{

    @Override
    public void migrate(final DynamicRealm realm, long oldVersion, long newVersion)
    {
        try
        {
            // DynamicRealm exposes an editable schema
            if (oldVersion == 0)
            {
                realm.getSchema().get("ServiceReportManager").removeField("lastReportTime");
                // Incrementing instead of returning lets a version-0 file fall through into the
                // version-1 block below.
                oldVersion++;
            }
            if (oldVersion == 1)
            {
                // Version 1 to 2 turns lists of linked objects into primitive lists. A `_temp`
                // list of the new type is added, each element's "string" or "value" field is
                // copied into it, and then the old field is removed and the temp field renamed.
                // The temp name is needed because the old list must stay readable during the copy,
                // and the rename only succeeds once the original name has been removed.
                RealmSchema schema = realm.getSchema();
                schema.get("MinistryManager")
                        .addRealmListField("suburbs_temp", String.class)
                        .addRealmListField("cities_temp", String.class)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public void apply(DynamicRealmObject obj) {
                                // Elements are copied by ascending index, so order is kept: linked
                                // objects with strings "A" and "B" become suburbs_temp ["A","B"],
                                // later renamed to suburbs. An empty old list leaves the new list
                                // empty.
                                RealmList<DynamicRealmObject> oldTags = obj.getList("suburbs");
                                RealmList<String> newTags = obj.getList("suburbs_temp", String.class);
                                int size = oldTags.size();
                                for (int i = 0; i < size; i++) {
                                    String tag = oldTags.get(i).getString("string");
                                    newTags.add(tag);
                                }
                                RealmList<DynamicRealmObject> oldCities = obj.getList("cities");
                                RealmList<String> newCities = obj.getList("cities_temp", String.class);
                                size = oldCities.size();
                                for (int i = 0; i < size; i++) {
                                    String tag = oldCities.get(i).getString("string");
                                    newCities.add(tag);
                                }

                            }

                        }).removeField("suburbs")
                            .renameField("suburbs_temp", "suburbs")
                            .removeField("cities")
                            .renameField("cities_temp", "cities");
                // Person uses the same pattern: magazineList elements are read through their int
                // "value" field, and customTags elements through "string".
                schema.get("Person")
                        .addRealmListField("magazineList_temp", Integer.class)
                        .addRealmListField("customTags_temp", String.class)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public void apply(DynamicRealmObject obj) {
                                RealmList<DynamicRealmObject> oldTags = obj.getList("magazineList");
                                RealmList<Integer> newTags = obj.getList("magazineList_temp", Integer.class);
                                int size = oldTags.size();
                                for (int i = 0; i < size; i++) {
                                    // The int is autoboxed when it is added to the Integer list.
                                    int tag = oldTags.get(i).getInt("value");
                                    newTags.add(tag);
                                }
                                RealmList<DynamicRealmObject> oldTags2 = obj.getList("customTags");
                                RealmList<String> newTags2 = obj.getList("customTags_temp", String.class);
                                size = oldTags2.size();
                                for (int i = 0; i < size; i++) {
                                    String tag = oldTags2.get(i).getString("string");
                                    newTags2.add(tag);
                                }
                            }
                        }).removeField("magazineList")
                            .renameField("magazineList_temp", "magazineList")
                            .removeField("customTags")
                            .renameField("customTags_temp", "customTags");
                // PublicationManager gets the same treatment for six lists. For each list the
                // remove call must come before the matching rename, or the rename would collide
                // with the existing field.
                schema.get("PublicationManager")
                        .addRealmListField("marrBooks_temp", String.class)
                        .addRealmListField("marrVideos_temp", String.class)
                        .addRealmListField("marrBroschures_temp", String.class)
                        .addRealmListField("marrTracts_temp", String.class)
                        .addRealmListField("marrOther_temp", String.class)
                        .addRealmListField("marrMovies_temp", String.class)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public void apply(DynamicRealmObject obj) {
                                RealmList<DynamicRealmObject> oldTags = obj.getList("marrBooks");
                                RealmList<String> newTags = obj.getList("marrBooks_temp", String.class);
                                int size = oldTags.size();
                                for (int i = 0; i < size; i++) {
                                    String tag = oldTags.get(i).getString("string");
                                    newTags.add(tag);
                                }
                                RealmList<DynamicRealmObject> oldVideos = obj.getList("marrVideos");
                                RealmList<String> newVideos = obj.getList("marrVideos_temp", String.class);
                                size = oldVideos.size();
                                for (int i = 0; i < size; i++) {
                                    String tag = oldVideos.get(i).getString("string");
                                    newVideos.add(tag);
                                }
                                RealmList<DynamicRealmObject> oldBrosch = obj.getList("marrBroschures");
                                RealmList<String> newBrosch = obj.getList("marrBroschures_temp", String.class);
                                size = oldBrosch.size();
                                for (int i = 0; i < size; i++) {
                                    String tag = oldBrosch.get(i).getString("string");
                                    newBrosch.add(tag);
                                }
                                RealmList<DynamicRealmObject> oldTracts = obj.getList("marrTracts");
                                RealmList<String> newTracts = obj.getList("marrTracts_temp", String.class);
                                size = oldTracts.size();
                                for (int i = 0; i < size; i++) {
                                    String tag = oldTracts.get(i).getString("string");
                                    newTracts.add(tag);
                                }
                                RealmList<DynamicRealmObject> oldOther = obj.getList("marrOther");
                                RealmList<String> newOther = obj.getList("marrOther_temp", String.class);
                                size = oldOther.size();
                                for (int i = 0; i < size; i++) {
                                    String tag = oldOther.get(i).getString("string");
                                    newOther.add(tag);
                                }
                                RealmList<DynamicRealmObject> oldMovies = obj.getList("marrMovies");
                                RealmList<String> newMovies = obj.getList("marrMovies_temp", String.class);
                                size = oldMovies.size();
                                for (int i = 0; i < size; i++) {
                                    String tag = oldMovies.get(i).getString("string");
                                    newMovies.add(tag);
                                }
                            }
                        }).removeField("marrBooks")
                            .renameField("marrBooks_temp", "marrBooks")
                            .removeField("marrVideos")
                            .renameField("marrVideos_temp", "marrVideos")
                            .removeField("marrBroschures")
                            .renameField("marrBroschures_temp", "marrBroschures")
                            .removeField("marrTracts")
                            .renameField("marrTracts_temp", "marrTracts")
                            .removeField("marrOther")
                            .renameField("marrOther_temp", "marrOther")
                            .removeField("marrMovies")
                            .renameField("marrMovies_temp", "marrMovies");

                // Incremented only after all three classes are converted.
                oldVersion++;
            }
            // Version 2 has no schema change and only advances the counter.
            if (oldVersion == 2)
            {
                oldVersion++;
            }
            if (oldVersion == 3)
            {
                // Find all Planners
                RealmResults<DynamicRealmObject> planners = realm.where("MinistryPlannerYear").findAll();
                // Used as a set of ints: indexOfKey returns a non-negative index only for a key
                // already appended.
                SparseBooleanArray years = new SparseBooleanArray();
                // Remove Double Weeks;
                // First Delete Double Years
                for (int k = planners.size()-1; k>=0; k--)
                {
                    DynamicRealmObject curYear = planners.get(k);
                    int year = curYear.getInt("year");
                    if (years.indexOfKey(year) >= 0)
                    {
                        // Delete Double
                        RealmList<DynamicRealmObject> weeks = curYear.getList("items");
                        // The year's linked items are deleted explicitly, since deleting the year
                        // object does not delete the objects its list links to.
                        weeks.deleteAllFromRealm();
                        curYear.deleteFromRealm();
                    }
                    // Appending a key that already exists just overwrites it, so a repeat does no
                    // harm here.
                    years.append(year,true);
                }
                // The same set is reused for week dates across all years, so a date is a duplicate
                // even when its copies sit in different years.
                years.clear();
                // The Double Ones are deleted now. Lets remove all Double Weeks
                for (DynamicRealmObject year : planners)
                {
                    RealmList<DynamicRealmObject> weeks = year.getList("items");
                    // Walks backwards because weeks.deleteFromRealm(z) removes the element from
                    // the list and shifts later indices. Afterwards each date is linked from at
                    // most one year.
                    for (int z = weeks.size() - 1; z >= 0; z--)
                    {
                        DynamicRealmObject week = weeks.get(z);
                        int weekNr = week.getInt("date");
                        if (years.indexOfKey(weekNr) >= 0)
                        {
                            weeks.deleteFromRealm(z);
                        }
                        else
                            years.append(weekNr, true);
                    }
                }
                // Double weeks in Planner should be deleted now.
                // Time to handle PlannerItems
                RealmResults<DynamicRealmObject> plannerItems = realm.where("MinistryPlannerItem").findAll();
                // duplWeeks collects dates that appear more than once among all stored
                // MinistryPlannerItem rows, including rows no year links to. For example, dates
                // [5, 7, 5, 5] give years {5, 7} and duplWeeks {5}.
                SparseBooleanArray duplWeeks = new SparseBooleanArray();
                years.clear();
                //Delete "Double" Planner Items due to week Double Bug
                for (DynamicRealmObject item : plannerItems)
                {
                    int week = item.getInt("date");
                    if (years.indexOfKey(week) >= 0)
                        duplWeeks.append(week,true);
                    else
                        years.append(week,true);
                }
                // Collects the items still linked from a year whose date is a duplicate; these are
                // the copies kept below.
                List<DynamicRealmObject> weeksToDelete = new ArrayList<>();
                // All Double Weeks are stored in duplWeeks.
                for (int k=0;k<planners.size();k++)
                {
                    RealmList<DynamicRealmObject> weeks = planners.get(k).getList("items");
                    for (int m = 0; m<duplWeeks.size(); m++)
                    {
                        // weeks.where() queries only the members of this year's list, not the
                        // whole table.
                        RealmResults<DynamicRealmObject> doubles = weeks.where().equalTo("date",duplWeeks.keyAt(m)).findAll();
                        for (DynamicRealmObject d : doubles)
                            weeksToDelete.add(d);
                    }
                }
                // Now loop thourgh all PlannerItems and delete doubles
                for (int k=plannerItems.size()-1;k>=0;k--)
                {
                    // Backwards pass over all items: an item whose date matches a kept linked item
                    // but is a different row is deleted. These are unlinked copies.
                    DynamicRealmObject item = plannerItems.get(k);
                    // Check if to delete
                    for (DynamicRealmObject toDelete : weeksToDelete)
                    {
                        if (toDelete.getInt("date") == item.getInt("date"))
                        {
                            // equals tells the kept row apart from another row that carries the
                            // same date.
                            if (!toDelete.equals(item))
                            {
                                item.deleteFromRealm();
                                // The break stops the inner loop, because the deleted item can no
                                // longer be read.
                                break;
                            }
                        }
                    }
                }
                // The query is run again to get results that reflect the deletions. The backwards
                // pass then keeps the highest-index item for each date and deletes any remaining
                // repeats, such as unlinked copies of a date with no linked item.
                plannerItems = realm.where("MinistryPlannerItem").findAll();
                years.clear();
                for (int m= plannerItems.size()-1; m>=0; m--)
                {
                    DynamicRealmObject t = plannerItems.get(m);
                    int date = t.getInt("date");
                    if (years.indexOfKey(date)<0)
                        years.append(date, true);
                    else
                        plannerItems.deleteFromRealm(m); // is double
                }

                // The keys are added only now, once each date and each year is unique.
                realm.getSchema().get("MinistryPlannerItem").addPrimaryKey("date");
                realm.getSchema().get("MinistryPlannerYear").addPrimaryKey("year");


                oldVersion++;
            }
            if (oldVersion == 4)
            {
                // Version 4 drops two fields from MinistryManager; the data they held is
                // discarded.
                realm.getSchema().get("MinistryManager")
                        .removeField("personList")
                        .removeField("territories");
                oldVersion++;
            }
            if (oldVersion == 5)
            {
                // Adds a non-nullable long field; existing Visit objects get 0.
                realm.getSchema().get("Visit")
                        .addField("locationIdFromTerritoryHelper", long.class);
                oldVersion++;
            }
            if (oldVersion == 6)
            {
                realm.getSchema().get("Visit")
                        .addField("locationIdHash", long.class);
                oldVersion++;
            }
            if (oldVersion == 7)
            {
                // Existing YearReport objects get false for the new boolean.
                realm.getSchema().get("YearReport")
                        .addField("infirmPioneer", boolean.class);
                oldVersion++;
            }
            if (oldVersion == 8)
            {
                // The nine new boolean flags are false on all existing ServiceReportManager
                // objects.
                realm.getSchema().get("ServiceReportManager")
                        .addField("customItem1IsTime", boolean.class)
                        .addField("customItem2IsTime", boolean.class)
                        .addField("customItem3IsTime", boolean.class)
                        .addField("customItem1Caps", boolean.class)
                        .addField("customItem2Caps", boolean.class)
                        .addField("customItem3Caps", boolean.class)
                        .addField("usingCustom1", boolean.class)
                        .addField("usingCustom2", boolean.class)
                        .addField("usingCustom3", boolean.class);
                oldVersion++;
            }
            if (oldVersion == 9)
            {
                // A String field added this way is nullable, so existing planner items get null
                // comments.
                realm.getSchema().get("MinistryPlannerItem")
                    .addField("comment", String.class);
                oldVersion++;
            }
            if (oldVersion == 10)
            {
                // Last step; the block does not increment oldVersion.
                realm.getSchema().get("ServiceSession")
                        .addField("doneMinistry", boolean.class);
            }
        }
        catch (Exception e)
        {
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
            // Rethrowing the caught Exception compiles without a throws clause because the try
            // body can only throw unchecked exceptions.
            throw e;
        }
    }
}
