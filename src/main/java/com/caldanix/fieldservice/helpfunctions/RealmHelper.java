/*
 * Gives the app access to its single default Realm database. It builds and installs the default
 * configuration on demand, runs write blocks inside a transaction, and migrates older on-disk
 * schemas up to version 10. getRealmInstance and initRealm install the configuration from
 * getLocalConfig, which attaches MyMigrationClass and requests compaction once 30 days have
 * passed. Both write overloads open their own default instance, so the default configuration must
 * already be set. A failed write is reported to logcat, the SD log, Crashlytics and a toast, then
 * surfaces as a RuntimeException.
 */
package com.caldanix.fieldservice.helpfunctions;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmResults;
import io.realm.RealmSchema;

import java.util.ArrayList;
import java.util.Date;

public class RealmHelper {

	/**
	 * Returns an open default Realm that the caller must close. If getDefaultInstance throws
	 * IllegalStateException, such as the one raised when no default configuration has been set,
	 * the error is logged, Realm is initialised and the call is retried once. A second failure
	 * propagates to the caller.
	 */
	public static Realm getRealmInstance(Context context){
		try {
			Realm realmInstance = Realm.getDefaultInstance();

			return realmInstance;
		}
		catch (java.lang.IllegalStateException e){
			LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
			initRealm(context);
			return Realm.getDefaultInstance();
		}
	}

	/**
	 * Must run before any default-instance call. Each call replaces the default configuration and
	 * re-checks the compaction date through getLocalConfig.
	 */
	public static void initRealm(Context context){
		Realm.init(context);
		Realm.setDefaultConfiguration(getLocalConfig(context));
	}

	/**
	 * Deletes every object in the default Realm inside one transaction via write. The outer
	 * instance is only the target of deleteAll, and it is closed in finally so its reference is
	 * released even when write throws.
	 */
	public static void clearAll(){
		Realm realm = Realm.getDefaultInstance();
		try {
			write(new Writer() {
				@Override
				public void write() {
					realm.deleteAll();// Delete all objects
				}
			});
		}
		finally {
			realm.close();
		}
	}

	public interface Writer{
		void write();
	}

	/**
	 * Runs the writer's changes in a transaction, unless one is already open on this thread's
	 * default Realm; in that case it joins the caller's transaction and leaves the commit or
	 * cancel to the caller. Returns true on success and never returns false. On any exception it
	 * cancels only a transaction it began itself, reports the message, then throws a new
	 * RuntimeException with no message or cause. The instance is closed in finally in every case.
	 */
	public static boolean write(RealmHelper.Writer writer){
		Realm realm = Realm.getDefaultInstance();
		// Remembering whether a transaction was already open lets nested write calls share the
		// outermost transaction, since Realm rejects a second beginTransaction while one is
		// active.
		boolean trans = (realm.isInTransaction());
		try {
			if(!trans)
				realm.beginTransaction();
			writer.write();
			if(!trans)
				realm.commitTransaction();
		}
		catch(Exception e){
			if(!trans)
				realm.cancelTransaction();

			Log.e("Write error", String.valueOf(e.getMessage()));
			e.printStackTrace();
			LogToSD.write("Write error", e.getMessage());
			// Crashlytics is used only when Fabric was initialised, so writes in processes without
			// it still report locally.
			if(io.fabric.sdk.android.Fabric.isInitialized()){
				Crashlytics.getInstance().core.setString("Message", e.getMessage());
				Crashlytics.getInstance().core.logException(e);
			}
			// Toast failures are swallowed so they cannot replace the write error thrown next.
			try{
				ToastHelper.showToast(e.getMessage());
			}
			catch (Exception e1){

			}
			throw new RuntimeException();
		}
		finally {
			realm.close();
		}
		return true;
	}
	/**
	 * With closeAfter true this behaves exactly like write(writer). With false the writer runs
	 * with no transaction handling, no error reporting and no instance of its own, so the caller
	 * must already hold an open Realm inside a transaction.
	 */
	public static boolean write(Writer writer, boolean closeAfter){
		if (closeAfter) {
			Realm realm = Realm.getDefaultInstance();
			boolean trans = (realm.isInTransaction());
			try {
				if (!trans)
					realm.beginTransaction();
				writer.write();
				if (!trans)
					realm.commitTransaction();
			} catch (Exception e) {
				if (!trans)
					realm.cancelTransaction();

				Log.e("Write error", String.valueOf(e.getMessage()));
				e.printStackTrace();
				LogToSD.write("Write error", e.getMessage());
				if (io.fabric.sdk.android.Fabric.isInitialized()) {
					Crashlytics.getInstance().core.setString("Message", e.getMessage());
					Crashlytics.getInstance().core.logException(e);
				}
				try {
					ToastHelper.showToast(e.getMessage());
				} catch (Exception e1) {

				}
				throw new RuntimeException();
			} finally {
				realm.close();
			}
			return true;
		}
		else {
			writer.write();
			return true;
		}
	}
	/**
	 * Builds the configuration for the fixed file name, schema version 10 and the migration below.
	 * Calling it has a side effect: when more than 30 days have passed since the CompactDate
	 * stored in the "Compact" preferences, it stores the current time and asks Realm to compact
	 * the file on the next open.
	 */
	public static RealmConfiguration getLocalConfig(Context context){

		RealmConfiguration.Builder builder = new RealmConfiguration.Builder()
				.name("ministryassistant.realm")
				.schemaVersion(10)
				.migration(new MyMigrationClass());
		SharedPreferences sp = context.getSharedPreferences("Compact", Context.MODE_PRIVATE);
		// A missing CompactDate reads as 0, so the first call after install always qualifies for
		// compaction.
		long Date = sp.getLong("CompactDate", 0);
		long tid = new Date().getTime();
		long diff = tid - Date;
		int days = 30;
		// Timestamps are in milliseconds
		if(diff > ((long)days)*24*60*60*1000)
		{
			// commit writes synchronously, so the new date is stored before Realm opens the file;
			// it stays saved even if that open fails.
			sp.edit().putLong("CompactDate", new Date().getTime()).commit();
			builder.compactOnLaunch();
		}
		return builder.build();
	}

	/**
	 * Upgrades a Realm file one version at a time. Each block handles one version and then
	 * increments oldV, so a file at version 3 runs blocks 3 through 9 in order. newVersion is not
	 * read, and block 9 does not increment because version 10 is the target.
	 */
	static class MyMigrationClass implements RealmMigration {
		@Override
		public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
			try {

				long oldV = oldVersion;
				// Version 0 to 1: drops one field from ServiceReportManager.
				if (oldV == 0) {
					RealmSchema schema = realm.getSchema();
					schema.get("ServiceReportManager")
							.removeField("lastReportTime");

					oldV++;
				}

				// Version 1 to 2 turns lists of wrapper objects into lists of primitives. For each
				// list, a _temp primitive list is added and filled in transform from each
				// wrapper's "string" field. The old field is then removed and the temp field
				// renamed; the removal must come first because the name is taken until then.
				if (oldV == 1) {
					RealmSchema schema = realm.getSchema();
					schema.get("MinistryManager")
							.addRealmListField("suburbs_temp", String.class)
							.addRealmListField("cities_temp", String.class)
							.transform(new RealmObjectSchema.Function() {
								@Override
								public void apply(DynamicRealmObject obj) {
									RealmList<DynamicRealmObject> suburbsDynamic = obj.getList("suburbs");
									RealmList<String> suburbsString = obj.getList("suburbs_temp", String.class);
									for (int i = 0, size = suburbsDynamic.size(); i < size; i++) {
										suburbsString.add(suburbsDynamic.get(i).getString("string"));
									}
									RealmList<DynamicRealmObject> cititesDynamic = obj.getList("cities");
									RealmList<String> cititesString = obj.getList("cities_temp", String.class);
									for (int i = 0, size = cititesDynamic.size(); i < size; i++) {
										cititesString.add(cititesDynamic.get(i).getString("string"));
									}
								}
							})
							.removeField("suburbs")
							.renameField("suburbs_temp", "suburbs")
							.removeField("cities")
							.renameField("cities_temp", "cities");
					schema.get("Person")
							.addRealmListField("magazineList_temp", Integer.class)
							.addRealmListField("customTags_temp", String.class)
							.transform(new RealmObjectSchema.Function() {
								@Override
								public void apply(DynamicRealmObject obj) {

									RealmList<DynamicRealmObject> magazineListDynamic = obj.getList("magazineList");
									RealmList<Integer> magazineListInteger = obj.getList("magazineList_temp", Integer.class);
									for (int i = 0, size = magazineListDynamic.size(); i < size; i++) {
										// The magazine list holds integers, so it reads the
										// wrapper's "value" field rather than "string".
										magazineListInteger.add(magazineListDynamic.get(i).getInt("value"));
									}
									RealmList<DynamicRealmObject> customTagsDynamic = obj.getList("customTags");
									RealmList<String> customTagsString = obj.getList("customTags_temp", String.class);
									for (int i = 0, size = customTagsDynamic.size(); i < size; i++) {
										customTagsString.add(customTagsDynamic.get(i).getString("string"));
									}
								}
							})
							.removeField("magazineList")
							.renameField("magazineList_temp", "magazineList")
							.removeField("customTags")
							.renameField("customTags_temp", "customTags");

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
									RealmList<DynamicRealmObject> marrBooksDynamic = obj.getList("marrBooks");
									RealmList<String> marrBooksString = obj.getList("marrBooks_temp", String.class);
									for (int i = 0, size = marrBooksDynamic.size(); i < size; i++) {
										marrBooksString.add(marrBooksDynamic.get(i).getString("string"));
									}
									RealmList<DynamicRealmObject> marrVideosDynamic = obj.getList("marrVideos");
									RealmList<String> marrVideosString = obj.getList("marrVideos_temp", String.class);
									for (int i = 0, size = marrVideosDynamic.size(); i < size; i++) {
										marrVideosString.add(marrVideosDynamic.get(i).getString("string"));
									}
									RealmList<DynamicRealmObject> marrBroschuresDynamic = obj.getList("marrBroschures");
									RealmList<String> marrBroschuresString = obj.getList("marrBroschures_temp", String.class);
									for (int i = 0, size = marrBroschuresDynamic.size(); i < size; i++) {
										marrBroschuresString.add(marrBroschuresDynamic.get(i).getString("string"));
									}
									RealmList<DynamicRealmObject> marrTractsDynamic = obj.getList("marrTracts");
									RealmList<String> marrTractsString = obj.getList("marrTracts_temp", String.class);
									for (int i = 0, size = marrTractsDynamic.size(); i < size; i++) {
										marrTractsString.add(marrTractsDynamic.get(i).getString("string"));
									}
									RealmList<DynamicRealmObject> marrOtherDynamic = obj.getList("marrOther");
									RealmList<String> marrOtherString = obj.getList("marrOther_temp", String.class);
									for (int i = 0, size = marrOtherDynamic.size(); i < size; i++) {
										marrOtherString.add(marrOtherDynamic.get(i).getString("string"));
									}
									RealmList<DynamicRealmObject> marrMoviesDynamic = obj.getList("marrMovies");
									RealmList<String> marrMoviesString = obj.getList("marrMovies_temp", String.class);
									for (int i = 0, size = marrMoviesDynamic.size(); i < size; i++) {
										marrMoviesString.add(marrMoviesDynamic.get(i).getString("string"));
									}
								}
							})
							.removeField("marrBooks")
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
					oldV++;
				}

				// Version 2 to 3 needs no schema change.
				if (oldV == 2) {
					oldV++;
				}

				// Version 3 to 4 makes date and year primary keys. Realm refuses a primary key
				// while values repeat, so duplicate years and duplicate item dates are deleted
				// first, in the passes below.
				if (oldV == 3) {
					RealmResults<DynamicRealmObject> all = realm.where("MinistryPlannerYear").findAll();
					SparseBooleanArray items = new SparseBooleanArray();
					// Walking from the end, the first occurrence seen of each year, the one with
					// the highest index, is kept. Every other object with that year is deleted
					// together with its items.
					for (int i = all.size() - 1; i >= 0; i--) {
						DynamicRealmObject doc = all.get(i);
						int year = doc.getInt("year");
						if (items.indexOfKey(year) >= 0) {
							doc.getList("items").deleteAllFromRealm();
							doc.deleteFromRealm();
						}
						items.append(year, true);
					}
					items.clear();
					// The date set is not cleared between years, so a date repeated across
					// different years' lists is removed too, keeping the occurrence met first.
					// deleteFromRealm removes the item object itself, not only the link.
					for (DynamicRealmObject doc : all) {
						RealmList<DynamicRealmObject> list = doc.getList("items");
						for (int i = list.size() - 1; i >= 0; i--) {
							int date = list.get(i).getInt("date");
							if (items.indexOfKey(date) >= 0) {
								list.deleteFromRealm(i);
							} else {
								items.append(date, true);
							}
						}
					}

					// Counts dates over every MinistryPlannerItem, including items not linked from
					// any year; itemsTwo collects each date seen more than once.
					RealmResults<DynamicRealmObject> allItems = realm.where("MinistryPlannerItem").findAll();
					SparseBooleanArray itemsTwo = new SparseBooleanArray();

					items.clear();
					for (DynamicRealmObject doc : allItems) {
						int date = doc.getInt("date");
						if (items.indexOfKey(date) >= 0) {
							itemsTwo.append(date, true);
						} else {
							items.append(date, true);
						}
					}

					// Despite the list's name, it gathers the copies to keep: for each repeated
					// date, the items still linked from a year's list.
					ArrayList<DynamicRealmObject> itemsToBeRemoved = new ArrayList<DynamicRealmObject>();
					for (int i = 0; i < all.size(); i++) {
						RealmList<DynamicRealmObject> list = all.get(i).getList("items");
						for (int j = 0; j < itemsTwo.size(); j++){
							RealmResults<DynamicRealmObject> something = list.where()
									.equalTo("date", itemsTwo.keyAt(j))
									.findAll();
							for (DynamicRealmObject item: something) {
								itemsToBeRemoved.add(item);
							}
						}
					}


					// Deletes each item that shares a date with a gathered linked item but is a
					// different object. For example, with a linked item A and an unlinked item B
					// both dated 5, itemsTwo holds 5 and the gathered list holds A, so B is
					// deleted and A stays.
					for (int i = allItems.size() - 1; i >= 0; i--) {
						DynamicRealmObject dynamicRealmObject = allItems.get(i);
						for (DynamicRealmObject toBeRemoved: itemsToBeRemoved) {
							if(toBeRemoved.getInt("date") == dynamicRealmObject.getInt("date") &&
									!(toBeRemoved.equals(dynamicRealmObject)))
							{
								dynamicRealmObject.deleteFromRealm();
								break;
							}
						}
					}

					// Re-queried after the deletions; any date still repeated is then deleted from
					// the end so only one item per date remains.
					allItems = realm.where("MinistryPlannerItem").findAll();

					items.clear();
					for (int i = allItems.size() - 1; i >= 0; i--) {
						DynamicRealmObject doc = allItems.get(i);
						int date = doc.getInt("date");
						if (items.indexOfKey(date) >= 0) {
							allItems.deleteFromRealm(i);
						} else {
							items.append(date, true);
						}
					}
					// With the values now unique, the primary keys can be added.
					RealmSchema schema = realm.getSchema();
					RealmObjectSchema itemSchema = schema.get("MinistryPlannerItem");
					itemSchema.addPrimaryKey("date");
					RealmObjectSchema yearSchema = schema.get("MinistryPlannerYear");
					yearSchema.addPrimaryKey("year");

					oldV++;
				}

				// Version 4 to 5: MinistryManager loses two fields.
				if (oldV == 4) {
					RealmSchema schema = realm.getSchema();
					schema.get("MinistryManager")
							.removeField("personList")
							.removeField("territories");

					oldV++;
				}

				// Versions 5 to 9 only add fields; existing objects get the type's default for
				// them, 0 or false for the long and boolean ones.
				if (oldV == 5) {
					RealmSchema schema = realm.getSchema();
					schema.get("Visit")
							.addField("locationIdFromTerritoryHelper", long.class);
					oldV++;
				}
				if (oldV == 6) {
					RealmSchema schema = realm.getSchema();
					schema.get("Visit")
							.addField("locationIdHash", long.class);
					oldV++;
				}
				if (oldV == 7) {
					RealmSchema schema = realm.getSchema();
					schema.get("YearReport")
							.addField("infirmPioneer", boolean.class);
					oldV++;
				}
				if (oldV == 8) {
					RealmSchema schema = realm.getSchema();
					schema.get("ServiceReportManager")
							.addField("customItem1IsTime", boolean.class)
							.addField("customItem2IsTime", boolean.class)
							.addField("customItem3IsTime", boolean.class)
							.addField("customItem1Caps", boolean.class)
							.addField("customItem2Caps", boolean.class)
							.addField("customItem3Caps", boolean.class)
							.addField("usingCustom1", boolean.class)
							.addField("usingCustom2", boolean.class)
							.addField("usingCustom3", boolean.class);
					oldV++;
				}
				// Version 9 to 10 is the final step, so oldV is not incremented.
				if (oldV == 9) {
					RealmSchema schema = realm.getSchema();
					schema.get("MinistryPlannerItem")
							.addField("comment", String.class);
				}


			}
			catch (Exception e){
				// The exception is logged with its stack trace and rethrown, so a failed migration
				// still stops Realm from opening the file.
				LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
				throw e;
			}
		}
	}
}
