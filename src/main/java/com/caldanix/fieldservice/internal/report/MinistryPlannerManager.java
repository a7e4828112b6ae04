/*
 * Keeps a single stored record of planned daily field-service hours, grouped by service year, in
 * Realm. Each service year holds a list of items keyed by a yyyymmdd integer and kept in date
 * order, so binary search and reverse index walks can find days. Callers get the shared record
 * through getInstance, then plan, read or total days for a year. The record can also be written to
 * and read from a Smile/JSON stream, merged with an incoming copy when that copy's timestamp is
 * newer, and overwritten with actual hours from service sessions. Two static locks guard record
 * creation and stream writing.
 */
package com.caldanix.fieldservice.internal.report;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.utils.FileVersionException;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.PerfToSD;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MinistryPlannerManager extends RealmObject {
	
	/**
	 * getInstance creates the row with primary key 1, so the table holds at most one manager.
	 */
	@PrimaryKey
	public long id;   //always 1
	/**
	 * merge compares this timestamp with the incoming copy's to decide which one wins, and save
	 * writes it as epoch milliseconds under "Date".
	 */
	Date dateChanged;  //Last change timestamp
	/**
	 * Each entry covers one service year, identified by its end year; see getYearTotal for the
	 * date range.
	 */
	private RealmList<MinistryPlannerYear> ministryPlannerYears;
	
	/**
	 * A manager built here is unmanaged, so deleteOldYears does nothing; merge relies on this for
	 * its temporary copy.
	 */
	public MinistryPlannerManager(){
		id = 1;
		dateChanged = null;

		if (ministryPlannerYears == null){
			ministryPlannerYears = new RealmList<MinistryPlannerYear>();
		}
		
		deleteOldYears();
	}

	/**
	 * Turns a date into a sortable day id using the default time zone; 15 March 2024 gives
	 * 2024*10000 + 3*100 + 15 = 20240315.
	 */
	static int getDateId(Date d){
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		return getDateId(cal);
	}
	
	private static int getDateId(Calendar cal){
		// Calendar months start at 0, so one is added; the time of day is dropped, so every moment
		// of a day maps to the same id.
		return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH)+1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Returns the stored manager and creates it when absent. If the caller is already in a
	 * transaction, the new row joins that transaction and this method does not commit it.
	 */
	public static MinistryPlannerManager getInstance(Realm realm){
		
		MinistryPlannerManager r;
		try {
			instanceLock.lock();
		
			r = realm.where(MinistryPlannerManager.class).findFirst();
			//Not found: refresh the realm and try again
			if (r == null && realm.isInTransaction() == false){
				// A refresh is only allowed outside a transaction; it brings in rows committed by
				// other threads before the code decides to create one.
				realm.refresh();
				r = realm.where(MinistryPlannerManager.class).findFirst();
			}
			
			if (r == null){
				boolean bInTransaction = realm.isInTransaction();
				if (bInTransaction == false){
					realm.beginTransaction();
				}
				
				// The primary key is passed explicitly, so a second creation with id 1 would fail
				// instead of adding a duplicate.
				r = realm.createObject(MinistryPlannerManager.class, 1);
			
				if (bInTransaction == false){
					realm.commitTransaction();
				}
			} 	
		} finally{
			//Ensure that it will always be unlocked
			try{
				instanceLock.unlock();
			} catch(Exception ex){
				LogToSD.write(ex.getMessage(), HelpFunctions.getStackTrace(ex));
			}
		}
		
		return r;
	}
	
	/**
	 * Stores or clears one day's plan and stamps the change time so that merge treats this copy as
	 * newer.
	 */
	public MinistryPlannerManager planTime(int iYear, Date d, double newValue, String comment){
		
		planTimeIntern(iYear, d, newValue, comment);
			
		dateChanged = new Date();
		
		return this;
	}
	
	/**
	 * Returns the item list for a service year, or null if that year has no entry. Managed lists
	 * are queried through Realm; unmanaged ones are scanned linearly.
	 */
	private RealmList<MinistryPlannerItem> getYear(int iYear){
		RealmList<MinistryPlannerItem> month = null; //The list may be managed or unmanaged
				
		if (isManaged()){
			MinistryPlannerYear ministryPlannerYear = ministryPlannerYears.where().equalTo("year", iYear).findFirst();
			if (ministryPlannerYear != null){
				month = ministryPlannerYear.getItems();				
			}
		} else{
			for (MinistryPlannerYear plannerYear : ministryPlannerYears){
				if (plannerYear.getYear() == iYear){
					month = plannerYear.getItems();
					break;
				}				
			}			
		}
		
		return month;
	}
	
	/**
	 * A value above 0.01 inserts or replaces the day, while zero, negative or tiny values remove
	 * it. Apart from removal, no write transaction is opened here, so a managed caller must
	 * already be in one.
	 */
	private void planTimeIntern(int iYear, Date d, double newValue, String comment){
		synchronized (ministryPlannerYears) {			
			RealmList<MinistryPlannerItem> month = getYear(iYear);
			
			if (newValue > 0.01){
				if (month == null){
					MinistryPlannerYear year = new MinistryPlannerYear();
					year.setYear(iYear);
					ministryPlannerYears.add(year);
					// The list is fetched again after adding, because on a managed list the added
					// year is stored in Realm and the returned items belong to that stored object.
					month = getYear(iYear);
				} 
				
				int iDate = getDateId(d);
						
				// Binary search only works because every insert re-sorts the list; a probe item
				// carrying just the date id is enough, since DateCompare looks only at dates.
				int nPos = Collections.binarySearch(getYear(iYear), new MinistryPlannerItem(iDate, 0 , ""), new DateCompare());
				if (nPos >= 0){
					getYear(iYear).set(nPos, new MinistryPlannerItem(d, (float)newValue, comment));
				} else{
					month.add(new MinistryPlannerItem(d, (float)newValue, comment));
					
					// Appending and then sorting keeps ascending order, which later binary
					// searches and the reverse walk in updateFromRealMinistry2 depend on.
					Collections.sort(month, new DateCompare());
				}
			} else{
				if (month != null)
					removeDate(d, month);
			}
		}
	}
	
	/**
	 * Never returns null: a missing year or day yields a fresh empty item.
	 */
	public MinistryPlannerItem getTime(int iYear, Date d){
		synchronized (ministryPlannerYears) {
			RealmList<MinistryPlannerItem> month = getYear(iYear);
			if (month != null){//find correct position

				MinistryPlannerItem item = month.where().equalTo("date", getDateId(d)).findFirst();
				if (item != null)
					return item; 
				else{
					return new MinistryPlannerItem();
				}			
			} else{
				return new MinistryPlannerItem();
			}
		}
	}
	
	/**
	 * Sums planned hours inside the service year and deletes any items that fall outside it.
	 */
	public float getYearTotal(final int iYear){
		synchronized (ministryPlannerYears) {

			final RealmList<MinistryPlannerItem> month = getYear(iYear);
			float result = 0f;
			
			//ensure correct date
			if (month != null){
				// Service year N runs from 1 September of N-1 to 31 August of N; for iYear 2024
				// the bounds are 20230901 and 20240831.
				int nMinDate = (iYear-1) * 10000 + 900 + 1;
				int nMaxDate = (iYear) * 10000 + 800 + 31;
				
				final List<MinistryPlannerItem> lstIncorrectItems = new ArrayList<>();
				for (MinistryPlannerItem item : month){
					if (item.date >= nMinDate && item.date <= nMaxDate){
						result += item.time;
					} else{
						lstIncorrectItems.add(item);
					}
				}

				if (!lstIncorrectItems.isEmpty()){
					RealmHelper.write(new RealmHelper.Writer() {
						@Override
						public void write() {
							for (MinistryPlannerItem item : lstIncorrectItems){
								// Items are looked up again by index because each deletion shifts
								// the positions of later entries.
								int index = month.indexOf(item);
								if (index >= 0) {
									month.deleteFromRealm(index);
								}
							}
						}
					}, isManaged());
				}
			} 
					
			return result;
		}
	}
	
	public boolean hasYear( int iYear){
		return getYear(iYear) != null;
	}

	/**
	 * Re-sorts one year's items by date inside a write; a missing year is skipped.
	 */
	public void sort(final int iYear){
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				final RealmList<MinistryPlannerItem> month = getYear(iYear);

				// Sort it
				if (month != null) {
					Collections.sort(month, new DateCompare());
				}
			}
		}, isManaged());
	}

	private class DateCompare implements Comparator<MinistryPlannerItem>{
		@Override
		public int compare(MinistryPlannerItem item1, MinistryPlannerItem item2) {
			// Subtraction cannot overflow, because day ids are eight-digit numbers around twenty
			// million.
			return item1.date - item2.date;
		}
	}
	
	/**
	 * Deletes the day only if it exists; like planTimeIntern, it needs the list sorted for the
	 * binary search.
	 */
	private void removeDate(final Date d, final RealmList<MinistryPlannerItem> month){
		
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				int iDate = getDateId(d);
				int nPos = Collections.binarySearch(month, new MinistryPlannerItem(iDate, 0 , ""), new DateCompare());
				if (nPos >= 0)
					month.deleteFromRealm(nPos);
			}
		}, isManaged());
	}
	
	/**
	 * Writes the whole planning as one object under the file lock and returns false if any step
	 * throws. Inside "Array", each year appears as a "K" year number followed by a "Year" object.
	 * That object repeats "F" hours, "D" day id and "C" comment for each item with positive time,
	 * so field names repeat and readers must consume them in order.
	 */
	public boolean save(JsonGenerator jgen){
		
		try{
			mFileCommunicationLock.lock();
			PerfToSD.start();

			jgen.writeStartObject();
		    
			//version of file format
			jgen.writeNumberField("FileVersion",  getLatestFileVersion());
			
		    //Write value
		    if (dateChanged != null)
		    	jgen.writeNumberField("Date", dateChanged.getTime());		   
		    
		    jgen.writeObjectFieldStart("Array");
		    
			RealmResults<MinistryPlannerYear> years = ministryPlannerYears.where().findAll();
			for (MinistryPlannerYear year : years){
				jgen.writeNumberField("K", year.getYear());
			    jgen.writeObjectFieldStart("Year");
			    
			    
				RealmResults<MinistryPlannerItem> items = year.getItems().where().findAll();
			    for (MinistryPlannerItem item : items){
			    	if (item.time > 0){
			    		jgen.writeNumberField("F", item.time);
					    jgen.writeNumberField("D", item.date);
					    jgen.writeStringField("C", item.comment != null ? item.comment : "");
			    	}
			    }
			    
			    jgen.writeEndObject();
			}
			
		    //Array is done
		    jgen.writeEndObject();
		   		    
			//Root object is done
		    jgen.writeEndObject();
		    
			//Write everything to the file
			jgen.flush();
			
			// The timing is recorded only after a successful flush.
			PerfToSD.stop("Save planning file");
		} catch(Exception ex){
			LogToSD.write("PublicManager.save", "Exception cought: " + ex.getMessage() + (ex.getCause() != null ? ex.getCause().toString() : ""));
			LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(ex));

	        return false;
		} finally{
			mFileCommunicationLock.unlock();
		}
		
		return true;
	}
	
	/**
	 * load rejects streams whose FileVersion is above this; versions 2 and below may omit the "C"
	 * comment.
	 */
	private int getLatestFileVersion(){
		return 3;
	}
	
	/**
	 * Reads Schedule.bin from app storage as Smile and loads it inside a transaction opened by
	 * load itself. The file is deleted only after a successful load, so a failed read leaves it
	 * for a later attempt. A missing file returns false.
	 */
	public boolean loadFromFile(Context context){
		File planningFile = new File(context.getFilesDir() + "/Schedule.bin");
		
		boolean boolOK = false;
		FileInputStream fos = null;
		JsonParser parser = null;
				
		try{
			if (planningFile.exists() == true){
		        JsonFactory f = new SmileFactory();
		        fos = context.openFileInput("Schedule.bin");
		        
		        if (fos != null){
					parser = f.createParser(fos);
					
					boolOK = load(parser, true);					
		        }
			}	
			
		} catch(Exception ex){
			LogToSD.write("PublicationManager.load", "Exception cought: " + ex.getMessage() + (ex.getCause() != null ? ex.getCause().toString() : ""));
			LogToSD.write("PublicationManager.load", HelpFunctions.getStackTrace(ex));
			boolOK = false;
		} finally{
			//Close everything
			if (fos != null){
				try {
					fos.close();
				} catch (Exception e) { }
			}
			
			if (parser != null){
				try {
					parser.close();
				} catch (Exception e) { }
			}
		}
		
		//Delete after loading
		if (boolOK == true)
			planningFile.delete();
		
		return boolOK;
	}
	
	/**
	 * Reads the layout written by save into this manager. For a local file it needs a write
	 * transaction and opens one if none is active; for other streams it must run outside a
	 * transaction, which lets merge load into an unmanaged copy. It returns false on any exception
	 * and cancels only a transaction it opened itself.
	 */
	public boolean load(JsonParser parser, boolean isLocalFile){
		boolean boolOK = false;
		
		Realm realm = Realm.getDefaultInstance();
		boolean bInTransaction = realm.isInTransaction();
		SparseBooleanArray loadedItems = new SparseBooleanArray();

		try{
			if (bInTransaction == false && isLocalFile){
				realm.beginTransaction();
			}

			String keyName;
			int nFileVersion = getLatestFileVersion();

			// The first token is consumed without checking; the loop below assumes it opened the
			// root object.
			parser.nextToken(); // will return JsonToken.START_OBJECT (verify?)

			//Read fields
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				keyName = parser.getCurrentName();
				parser.nextToken();

				if ("FileVersion".equals(keyName)) {
					nFileVersion = parser.getIntValue();

					//If the version is newer than the latest file version, throw an exception
					if (nFileVersion > getLatestFileVersion())
						throw new FileVersionException("Newer file version");
				} else if ("Date".equals(keyName)) {
					dateChanged = new Date(parser.getLongValue());
				} else if ("Array".equals(keyName)) {
					//Reading schedules in an array
					float fValue = 0;
					// nKey stays -1 until a "K" has been read, and then goes back to -1 once that
					// year is stored, so a "Year" block is only attached after its "K".
					int nDate = 0, nKey = -1;
					String comment = null;

					if (ministryPlannerYears == null){
						ministryPlannerYears = new RealmList<MinistryPlannerYear>();
					}

					RealmList<MinistryPlannerItem> year = null;

					while (parser.nextToken() != JsonToken.END_OBJECT) {
						keyName = parser.getCurrentName();
						parser.nextToken();

						//for reading a months schedules
						if ("K".equals(keyName)) {
							nKey = parser.getIntValue();
							year = null;
						} else if ("Year".equals(keyName)) {
							// nDateCheck holds the id of the last completed item in this year
							// block, and loadedItems holds every id seen in the whole stream, so a
							// repeated day is kept only the first time.
							int nDateCheck = 0;
							year = new RealmList<>();
							//Reading one month
							while (parser.nextToken() != JsonToken.END_OBJECT) {
								keyName = parser.getCurrentName();
								parser.nextToken();

								//for reading the fields schedules
								if ("F".equals(keyName)) {
									fValue = parser.getFloatValue();
								} else if ("D".equals(keyName)) {
									nDate = parser.getIntValue();
								} else if ("C".equals(keyName)) {
									comment = parser.getText();
								}

								// An item is complete once hours and date are non-zero and a
								// comment has been read. For version 2 or lower there is no
								// comment field, so hours and date alone complete it. The fields
								// are then reset for the next triple.
								if ((fValue != 0 && nDate != 0 && (comment != null || nFileVersion <= 2))) {
									//Skip a date that was just read or was already loaded
									if (nDate != nDateCheck && loadedItems.indexOfKey(nDate) < 0) {
										// A literal "null" comment is stored as an empty string,
										// matching what fixBugWithNull does to items already
										// stored.
										if (comment == null || "null".equals(comment)) {
											comment = "";
										}

										year.add(new MinistryPlannerItem(nDate, fValue, comment));
										loadedItems.append(nDate, true);
									}

									fValue = 0;
									nDateCheck = nDate;
									nDate = 0;
									comment = null;
								}
							}
						} else if (keyName == null) {
							LogToSD.write("MinistryPlannerManager.load", "Keyname is null");
							break;
						}

						// A year that already exists keeps its current items, and the items just
						// read for it are not stored.
						if (nKey != -1 && year != null){
							if (getYear(nKey) == null){
								MinistryPlannerYear ministryPlannerYear = new MinistryPlannerYear();
								ministryPlannerYear.setYear(nKey);
								ministryPlannerYear.setItems(year);
								ministryPlannerYears.add(ministryPlannerYear);
								nKey = -1;
							}
						}
					}
				} else if (keyName == null) {
					LogToSD.write("MinistryPlannerManager.load", "Fieldname is null");
					break;
				}
			}

			// If the transaction state does not match the mode, the exception sends control to the
			// catch block, so load returns false.
			if (realm.isInTransaction() != isLocalFile){
				throw new RuntimeException();
			}

			if (bInTransaction == false && isLocalFile){
				realm.commitTransaction();
			}

			boolOK = true;
		} catch(Exception ex){
			LogToSD.write("MinistryPlannerManager.load", "Exception cought: " + ex.getMessage() + (ex.getCause() != null ? ex.getCause().toString() : ""));
			LogToSD.write("MinistryPlannerManager.load", HelpFunctions.getStackTrace(ex));

			if (bInTransaction == false && isLocalFile){
				realm.cancelTransaction();
			}

			boolOK = false;
		} finally {
			// This closes only the default instance fetched at the start; it does not close
			// objects from the caller's own instance.
			realm.close();
		}

		return boolOK;
	}

	/**
	 * Parses the stream into a temporary unmanaged manager and, when it is newer, replaces every
	 * stored year and item with its contents. It returns the write result when a replacement
	 * happened and the parse result otherwise.
	 */
	public boolean merge(JsonParser parser){
		boolean boolOK = false;

		final MinistryPlannerManager newPlanning = new MinistryPlannerManager();
		boolOK = newPlanning.load(parser, false);

		// The incoming planning replaces all years only when it parsed and its timestamp is newer.
		// Otherwise only the parse result is returned.
		if (boolOK && ((dateChanged == null && newPlanning.dateChanged != null) ||
				(dateChanged != null && newPlanning.dateChanged != null && dateChanged.before(newPlanning.dateChanged)))){
			boolean result = RealmHelper.write(new RealmHelper.Writer() {
				@Override
				public void write() {
					if (dateChanged == null) {
						dateChanged = new Date();
					}

					// The incoming timestamp is copied so that this record matches the source and
					// is not treated as newer than it.
					dateChanged = new Date(newPlanning.dateChanged.getTime());
					// Items are deleted before their years, so no item rows are left behind once
					// the year rows are gone.
					for (MinistryPlannerYear year : ministryPlannerYears)
						year.getItems().deleteAllFromRealm();
					ministryPlannerYears.deleteAllFromRealm();
					if (newPlanning.ministryPlannerYears != null)
						ministryPlannerYears.addAll(newPlanning.ministryPlannerYears);
				}
			});

			return result;
		} else{
			return boolOK;
		}
	}

	static boolean yearChecked;

	/**
	 * Removes service years before the previous one. With service year 2024, years 2023 and later
	 * are kept.
	 */
	public void deleteOldYears(){
		//Only check it once
		if (yearChecked == false && ministryPlannerYears.isManaged()){
			// The flag is static, so the cleanup runs once per process on a managed list, even
			// though each constructor calls this.
			yearChecked = true;
			RealmHelper.write(new RealmHelper.Writer() {
				@Override
				public void write() {
					try {
						int serviceYear = ServiceReportManager.date2ServiceYearInt(new Date());

						//Delete years older than the previous service year
						for (int i = ministryPlannerYears.size()-1; i >= 0; i--){
							if (ministryPlannerYears.get(i).getYear() < serviceYear-1){
								ministryPlannerYears.get(i).getItems().deleteAllFromRealm();
								ministryPlannerYears.deleteFromRealm(i);
							}
						}
					} catch (Exception ex) {
						LogToSD.write(ex.getMessage(), HelpFunctions.getStackTrace(ex));
						try {
							FirebaseCrashlytics.getInstance().recordException(ex);
						} catch (Exception ignored) { }
					}
				}
			});
		}
	}

	/**
	 * Replaces planned entries with recorded hours for each day from the date of the last session
	 * in the list back to yesterday. Days with no session lose their plan and get no entry, and
	 * comments are carried over. An empty list, or a missing year list, leaves everything
	 * unchanged.
	 */
	public void updateFromRealMinistry2(final List<ServiceSession> lastMonths) {


		if (lastMonths.size() == 0 || ministryPlannerYears == null){
			return;
		}

		synchronized (ministryPlannerYears) {
			RealmHelper.write(new RealmHelper.Writer() {
				@Override
				public void write() {
					//Adapt planning to the reports
					try {
						Realm realm = Realm.getDefaultInstance();
						// These flags decide which custom session fields count as time in the
						// daily total.
						boolean customItem1IsTime = ServiceReportManager.getInstance(realm).isCustomItem1IsTime();
						boolean customItem2IsTime = ServiceReportManager.getInstance(realm).isCustomItem2IsTime();
						boolean customItem3IsTime = ServiceReportManager.getInstance(realm).isCustomItem3IsTime();
						realm.close();

						Calendar startDate = Calendar.getInstance();
						startDate.setTime(lastMonths.get(lastMonths.size() - 1).getDate());

						// The walk starts at 23:59:59 yesterday, so today's plan is never touched.
						Calendar endDate = Calendar.getInstance();
						endDate.set(Calendar.HOUR_OF_DAY, 23);
						endDate.set(Calendar.MINUTE, 59);
						endDate.set(Calendar.SECOND, 59);
						endDate.add(Calendar.DAY_OF_YEAR, -1);
						// The later of the two service years is the one that holds yesterday,
						// which is where the backward walk begins.
						int serviceYear = ServiceReportManager.date2ServiceYearInt(startDate.getTime());
						if (ServiceReportManager.date2ServiceYearInt(endDate.getTime()) > serviceYear) {
							serviceYear = ServiceReportManager.date2ServiceYearInt(endDate.getTime());
						}

						// The reverse walk below depends on ascending order, so the year is sorted
						// first.
						sort(serviceYear);

						SparseArray<ServiceSession> sessions = new SparseArray<>();
						for (ServiceSession item : lastMonths) {
							// If two sessions share a day id, the later one in the list replaces
							// the earlier one in the map.
							sessions.append(getDateId(item.getDate()), item);
						}

						RealmList<MinistryPlannerItem> yearData = getYear(serviceYear);
						if (yearData == null) {
							MinistryPlannerYear year = new MinistryPlannerYear();
							year.setYear(serviceYear);
							ministryPlannerYears.add(year);
							yearData = getYear(serviceYear);
						}

						// Comments are saved before entries are deleted, so the recorded hours
						// added later keep the planned day's note.
						SparseArray<String> comments = new SparseArray<>();
						for (MinistryPlannerItem item : yearData) {
							comments.append(item.date, item.comment);
						}

						// New entries are appended after this index, so the walk below never
						// revisits them. Only the older, sorted part is searched.
						int currentMinistryIndex = yearData.size() - 1;
						double hours;

						int startDateId = getDateId(startDate);
						while (startDate.before(endDate)) {
							int endDateId = getDateId(endDate);

							//Remove the planned entry between the start date and the current date
							for (int i = currentMinistryIndex; i >= 0; i--) {
								int ministryDate = yearData.get(i).date;

								if (startDateId > ministryDate)
									break;

								if (endDateId >= ministryDate) {
									yearData.deleteFromRealm(i);

									//Move position pointer one back
									currentMinistryIndex = i - 1;

									break;
								} else if (endDateId < ministryDate) {
									currentMinistryIndex = i - 1;
								}
							}

							ServiceSession item = sessions.get(endDateId);
							if (item != null) {
								// The daily total is ministry hours plus the hours of the second
								// kind, plus each custom time enabled above.
								hours = item.getHours().toDouble() + item.getRbcHours().toDouble();
								if (customItem1IsTime)
									hours += item.getCustom1Time().toDouble();
								if (customItem2IsTime)
									hours += item.getCustom2Time().toDouble();
								if (customItem3IsTime)
									hours += item.getCustom3Time().toDouble();

								String comment = comments.get(endDateId);

								yearData.add(new MinistryPlannerItem(endDateId, (float) hours, comment == null ? "" : comment));
							}

							// Change year?
							if (endDate.get(Calendar.MONTH) == Calendar.SEPTEMBER && endDate.get(Calendar.DAY_OF_MONTH) == 1) {
								sort(serviceYear);
								serviceYear--;
								sort(serviceYear);
								yearData = getYear(serviceYear);

								if (yearData == null) {
									MinistryPlannerYear year = new MinistryPlannerYear();
									year.setYear(serviceYear);
									ministryPlannerYears.add(year);
									yearData = getYear(serviceYear);
								}

								currentMinistryIndex = yearData.size() - 1;
								for (MinistryPlannerItem plannedItem : yearData) {
									// put is used here because the earlier comments make
									// ascending-key append unsafe for the new year's ids.
									comments.put(plannedItem.date, plannedItem.comment);
								}
							}

							endDate.add(Calendar.DAY_OF_YEAR, -1);

						}

						// Restores date order in the last year touched, after the appended items.
						sort(serviceYear);
						// The new timestamp means a later merge keeps these recorded values unless
						// the incoming copy is newer.
						dateChanged = new Date();
					} catch (Exception ex) {
						LogToSD.write("Sync ministry schedule", HelpFunctions.getStackTrace(ex));
						try {
							FirebaseCrashlytics.getInstance().recordException(ex);
						} catch (Exception ignored) {
						}
					}
				}
			});
		}
	}

	/**
	 * Replaces every stored item comment equal to the literal text "null" with an empty string,
	 * across the whole Realm.
	 */
	public void fixBugWithNull(Realm realm){
		synchronized (ministryPlannerYears) {

			final RealmResults<MinistryPlannerItem> items = realm.where(MinistryPlannerItem.class).equalTo("comment", "null").findAll();

			RealmHelper.write(new RealmHelper.Writer() {
				@Override
				public void write() {
					for (MinistryPlannerItem item : items) {
						item.comment = "";
					}
				}
			});
		}
	}

	/**
	 * Serializes the lookup and creation in getInstance across threads.
	 */
	private static final Lock instanceLock = new ReentrantLock();
	/**
	 * Keeps save calls from writing at the same time.
	 */
	private static final Lock mFileCommunicationLock = new ReentrantLock();
}
