/*
 * Stores one service-report record in Realm, with primary key 1, holding the list of service-year
 * reports and the settings of three custom columns. It also supplies static helpers that map
 * calendar months and years onto a service year running from September to August. getInstance
 * fetches or creates that record, and each custom-column setter writes through RealmHelper.write
 * and stamps mCustomDate. Data enters through loadFromFile (a Jackson JSON token stream) or
 * loadFromDataStream (a binary stream), each inside one Realm transaction, and leaves through
 * saveToFile. merge parses a second, unmanaged manager and folds its years, plus a newer custom
 * header, into this one.
 */
package com.caldanix.fieldservice.internal.report;

import android.content.Context;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.utils.FileVersionException;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.ObjectDataInputStream;
import com.caldanix.fieldservice.utils.PerfToSD;
import com.caldanix.fieldservice.utils.comparators.DateCompare;
import com.caldanix.fieldservice.utils.comparators.SessionDateCompare;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ServiceReportManager extends RealmObject {
    /**
     * Last time a save failure was sent to Crashlytics; being static it is shared by all
     * instances, and starting at 0 lets the first failure be reported.
     */
    static long lastReportTime = 0;
	/**
	 * Both the constructor and getInstance use key 1, so the database holds at most this one
	 * manager row.
	 */
	public @PrimaryKey
	long id;
	/**
	 * Year reports; load, save and merge synchronize on this list while they rebuild or walk it.
	 */
	public RealmList<YearReport> mlstServiceYears;
	/**
	 * Each of the three custom columns has a label (mCustomN), an IsTime flag and a Caps flag,
	 * which are saved as CN, CtN and CcN. The usingCustom flags are kept in Realm only; neither
	 * saveToFileRaw, the loaders nor merge touch them.
	 */
	public String mCustom1 = "";
	public boolean customItem1IsTime = false;
	public boolean customItem1Caps = false;
	public boolean usingCustom1 = false;
	public String mCustom2 = "";
	public boolean customItem2Caps = false;
	public boolean usingCustom2 = false;
	public String mCustom3 = "";
	public boolean customItem3Caps = false;
	public boolean usingCustom3 = false;
	boolean customItem2IsTime = false;
	boolean customItem3IsTime = false;
	/**
	 * Time of the last custom-setting change; merge keeps the header of whichever side has the
	 * later date, and saves write it as "CD" in milliseconds.
	 */
	public Date mCustomDate;
	/**
	 * Transient fields are ignored by Realm, so this flag lives only in memory. It is true after
	 * construction or a successful load and false after a failed one.
	 */
	private transient boolean mbFileLoaded = false;

	/**
	 * Builds a detached instance with default settings; merge relies on this to parse a file
	 * without touching the database.
	 */
	public ServiceReportManager() {
		super();
		this.id = 1;
		this.mlstServiceYears = new RealmList<>();
		this.mCustom1 = "";
		this.customItem1IsTime = false;
		this.customItem1Caps = false;
		this.usingCustom1 = false;
		this.mCustom2 = "";
		this.customItem2Caps = false;
		this.usingCustom2 = false;
		this.mCustom3 = "";
		this.customItem3Caps = false;
		this.usingCustom3 = false;
		this.customItem2IsTime = false;
		this.customItem3IsTime = false;
		this.mbFileLoaded = true;
		mlstServiceYears = new RealmList<>();
		mCustom1 = new String();
		mCustom2 = new String();
		mCustom3 = new String();
		mCustomDate = new Date();
	}



	//**************************************************
	//* Static Functions
	//**************************************************

	public static boolean serviceFileExists(Context context){
		// Either of the two file names in the app's files directory counts as an existing service
		// file.
		File file = new File(context.getFilesDir()+"/Service.bin");
		File Oldfile = new File(context.getFilesDir()+"/Service.obj");
		if(file.exists() || Oldfile.exists())return true;
		else return false;
	}

	/**
	 * Removes up to four files from the app's files directory, skipping any that are absent; the
	 * results of delete are not checked.
	 */
	public static void deleteServiceFile(Context context)
	{
		File file1 = new File(context.getFilesDir()+"/Service.bin");
		File file2 = new File(context.getFilesDir()+"/ServiceTemp.bin");
		File file3 = new File(context.getFilesDir()+"/Service.obj");
		File file4 = new File(context.getFilesDir()+"/MonthReport.bin");
		if(file1.exists()) file1.delete();
		if(file2.exists()) file2.delete();
		if(file3.exists()) file3.delete();
		if(file4.exists()) file4.delete();
	}

	/**
	 * Maps calendar month 1–12 onto position 1–12 in a service year starting in September: 9 gives
	 * 1, 8 gives 20−8=12, and 1 gives 13−8=5. Any other input throws.
	 */
	public static int month2ServiceMonth( int iMonth ) {
		if ( iMonth <= 0 || iMonth >= 13 )
			throw new RuntimeException( );
		if ( iMonth < 9 )
			iMonth += 12;
		iMonth -= 8;
		return iMonth;
	}

	public static int date2ServiceMonth( Date date ) {
		Calendar cal = Calendar.getInstance( );
		cal.setTime( date );
		// Calendar.MONTH is zero-based, hence the +1.
		return month2ServiceMonth( cal.get( Calendar.MONTH ) + 1 );
	}

	/**
	 * Inverse of month2ServiceMonth: 1 gives 9, 4 gives 12, and 5 gives 13−12=1. Out-of-range
	 * input throws.
	 */
	public static int serviceMonth2Month( int iServiceMonth ) {
		if ( iServiceMonth <= 0 || iServiceMonth >= 13 )
			throw new RuntimeException( );

		iServiceMonth += 8;
		if ( iServiceMonth > 12 )
			iServiceMonth -= 12;

		return iServiceMonth;
	}

	/**
	 * A service year is named after the calendar year it ends in, so months 9–12 fall in the
	 * previous calendar year; service year 2021 with month 10 gives 2020.
	 */
	public static int serviceYear2Year( int iServiceYear, int iMonth ) {
		if ( iMonth >= 9 )
			return iServiceYear - 1;
		else
			return iServiceYear;
	}

	/**
	 * Shifts September–December dates one year forward so that the YEAR field of the result equals
	 * the service year. For January–August the result is a clone of the input.
	 */
	public static Date date2ServiceYear( Date date ) {
		Calendar cal = Calendar.getInstance( );
		date = (Date) date.clone( );
		cal.setTime( date );
		if ( cal.get( Calendar.MONTH ) + 1 >= 9 ) {
			cal.add( Calendar.YEAR, 1 );
			date = cal.getTime( );
		}
		return date;
	}

	/**
	 * Same rule as date2ServiceYear, returned as an int: 15 Oct 2020 gives 2021, and 15 Mar 2021
	 * also gives 2021.
	 */
	public static int date2ServiceYearInt( Date date ) {
		Calendar cal = Calendar.getInstance( );
		cal.setTime( date );
		if ( cal.get( Calendar.MONTH ) + 1 >= 9 ) {
			cal.add( Calendar.YEAR, 1 );
		}
		return cal.get( Calendar.YEAR );
	}

	/**
	 * First day of the month three months back, at 00:00:00; on 17 May this gives 1 Feb. The
	 * millisecond field keeps the current time's value.
	 */
	public static Calendar getThreeLastMonthStartDate( ) {
		Calendar calFirstMonth = Calendar.getInstance( );
		calFirstMonth.setTime(new Date( ));
		calFirstMonth.add( Calendar.MONTH, -3 );
		calFirstMonth.set( Calendar.DATE, 1 );
		calFirstMonth.set( Calendar.HOUR_OF_DAY, 0 );
		calFirstMonth.set( Calendar.MINUTE, 0 );
		calFirstMonth.set( Calendar.SECOND, 0 );
		return calFirstMonth;
	}

	private static Lock instanceLock = null;
	/**
	 * The lookup is retried after realm.refresh() only outside a transaction, so that rows
	 * committed elsewhere become visible. If the row is still missing, it is created with key 1.
	 * The creation uses its own transaction, unless the caller already has one open, in which case
	 * the caller's commit makes it durable.
	 */
	public static synchronized ServiceReportManager getInstance(Realm realm){
		if ( instanceLock == null )
			instanceLock = new ReentrantLock( );
		instanceLock.lock( );
		try{
			ServiceReportManager instance = realm.where(ServiceReportManager.class).findFirst();
			if ( instance == null && !realm.isInTransaction( ) ) {
				realm.refresh( );
				instance = realm.where( ServiceReportManager.class ).findFirst( );
			}
			if ( instance == null ) {
				boolean isInTransaction = realm.isInTransaction( );
				if ( !isInTransaction )
					realm.beginTransaction( );
				instance = realm.createObject( ServiceReportManager.class, 1 );
				if ( !isInTransaction )
					realm.commitTransaction( );
			}
			return instance;
		}finally{
			instanceLock.unlock( );
		}
	}

	//**************************************************
	//* Helper Functions
	//**************************************************
	public boolean isFileLoaded(){
		return mbFileLoaded;
	}

	/**
	 * Goes to the month report for the date; getServiceYear may create the year row as a side
	 * effect. It returns the first daily item whose date DateCompare treats as equal, or null when
	 * the list is null or nothing matches.
	 */
	public ServiceSession getLastThreeMonthSession( Realm realm, Date date ) {
		DateCompare compare = new DateCompare( );
		YearReport yearReport = getServiceYear( realm, date );
		MonthReport monthReport = yearReport.getMonthReport( date );

		List< ? extends ServiceSession > lstServiceSessions = monthReport.getDailyItems( );

		if ( lstServiceSessions != null ) {
			synchronized (lstServiceSessions){
				for ( int i = 0; i < lstServiceSessions.size( ); i++ ) {
					if ( compare.compare( date, lstServiceSessions.get( i ).getDate( ) ) == 0 )
						return lstServiceSessions.get( i );
				}
			}
		}
		return null;
	}

	public String getCustom1() {
		return mCustom1;
	}

	/**
	 * Each setter runs inside RealmHelper.write and also refreshes mCustomDate, so that merge sees
	 * this header as changed.
	 */
	public void setCustom1(final String strCustom1) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				mCustom1 = strCustom1;
				mCustomDate = new Date();
			}
		});
	}

	public boolean isCustomItem1Caps() {
		return customItem1Caps;
	}

	public void setCustomItem1Caps(final boolean customItem1Caps){
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				ServiceReportManager.this.customItem1Caps = customItem1Caps;
				ServiceReportManager.this.mCustomDate = new Date();
			}
		});
	}

	public boolean isUsingCustom1() {
		return usingCustom1;
	}

	/**
	 * The usingCustom setters stamp mCustomDate too, although merge does not copy the using flags.
	 */
	public void setUsingCustom1(final boolean usingCustom1) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				ServiceReportManager.this.usingCustom1 = usingCustom1;
				ServiceReportManager.this.mCustomDate = new Date();
			}
		});
	}

	public boolean isUsingCustom2() {
		return usingCustom2;
	}

	public void setUsingCustom2(final boolean usingCustom2) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				ServiceReportManager.this.usingCustom2 = usingCustom2;
				ServiceReportManager.this.mCustomDate = new Date();
			}
		});
	}

	public boolean isUsingCustom3() {
		return usingCustom3;
	}

	public void setUsingCustom3(final boolean usingCustom3) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				ServiceReportManager.this.usingCustom3 = usingCustom3;
				ServiceReportManager.this.mCustomDate = new Date();
			}
		});
	}

	public boolean isCustomItem1IsTime() {
		return customItem1IsTime;
	}

	public void setCustomItem1IsTime(final boolean customItem1IsTime) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				ServiceReportManager.this.customItem1IsTime = customItem1IsTime;
				ServiceReportManager.this.mCustomDate = new Date();
			}
		});
	}

	public String getCustom2() {
		return mCustom2;
	}

	public void setCustom2(final String constCustom2) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				ServiceReportManager.this.mCustom2 = constCustom2;
				ServiceReportManager.this.mCustomDate = new Date();
			}
		});
	}

	public boolean isCustomItem2Caps() {
		return customItem2Caps;
	}

	public void setCustomItem2Caps(final boolean customItem2Caps) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				ServiceReportManager.this.customItem2Caps = customItem2Caps;
				ServiceReportManager.this.mCustomDate = new Date();
			}
		});
	}

	public boolean isCustomItem2IsTime() {
		return customItem2IsTime;
	}

	public void setCustomItem2IsTime(final boolean customItem2IsTime) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				ServiceReportManager.this.customItem2IsTime = customItem2IsTime;
				ServiceReportManager.this.mCustomDate = new Date();
			}
		});
	}

	public String getCustom3() {
		return mCustom3;
	}

	public void setCustom3(final String constCustom3) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				ServiceReportManager.this.mCustom3 = constCustom3;
				ServiceReportManager.this.mCustomDate = new Date();
			}
		});
	}

	public boolean isCustomItem3Caps() {
		return customItem3Caps;
	}

	public void setCustomItem3Caps(final boolean customItem3Caps) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				ServiceReportManager.this.customItem3Caps = customItem3Caps;
				ServiceReportManager.this.mCustomDate = new Date();
			}
		});
	}

	public boolean isCustomItem3IsTime() {
		return customItem3IsTime;
	}

	public void setCustomItem3IsTime(final boolean customItem3IsTime) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				ServiceReportManager.this.customItem3IsTime = customItem3IsTime;
				ServiceReportManager.this.mCustomDate = new Date();
			}
		});
	}

	public boolean isAnyCustomItemTime(){
		return customItem1IsTime || customItem2IsTime || customItem3IsTime;
	}

	/**
	 * Converts the date to its service year first; 3 Nov 2020 looks up year 2021.
	 */
	public YearReport getServiceYear( Realm realm, Date date )
	{
		GregorianCalendar cal = new GregorianCalendar( );
		cal.setTime( date2ServiceYear( date ) );
		return getServiceYear( realm, cal.get( Calendar.YEAR ) );
	}

	public YearReport getServiceYear( Realm realm, int iYear ) {
		// The query runs over every YearReport in the realm, not only over this manager's list.
		YearReport serviceYear = realm.where(YearReport.class).equalTo("miYear", iYear).findFirst();

		// When the year is missing, it is created in a write. The managed copy returned by
		// copyToRealmOrUpdate is what is appended to the list, and the row is then queried again
		// from the given realm.
		if ( serviceYear == null ) {
			RealmHelper.write(new RealmHelper.Writer() {
				@Override
				public void write() {
					YearReport yearReport = new YearReport(iYear);
					yearReport = realm.copyToRealmOrUpdate(yearReport);
					ServiceReportManager.this.mlstServiceYears.add(yearReport);
				}
			});

			serviceYear = realm.where(YearReport.class).equalTo("miYear", iYear).findFirst();
		}
		return serviceYear;
	}

	/**
	 * Used during loading. A managed manager goes through getServiceYear, while an unmanaged one
	 * (merge's detached copy) searches and extends only its in-memory list, so no database rows
	 * are written.
	 */
	private YearReport getLoadingServiceYear( Realm realm, Date date )
	{
		if ( isManaged( ) )
			return getServiceYear( realm, date );

		int iYear = date2ServiceYearInt( date );
		for ( YearReport yearReport : mlstServiceYears )
			if ( yearReport.getYear( ) == iYear )
				return yearReport;

		YearReport yearReport = new YearReport( iYear );
		mlstServiceYears.add( yearReport );
		return yearReport;
	}

	public List<ServiceSession> getLastThreeMonths(Realm realm) {
		return getLastThreeMonths(realm, false);
	}
	/**
	 * Collects daily items month by month, starting from the first of the month three months back
	 * and stopping on reaching the first of next month; on 17 May the walk starts at 1 Feb and
	 * ends at 1 June. includeExtraOneYear pushes the end a year further out. Missing year rows are
	 * created along the way, and the result is sorted by SessionDateCompare and returned
	 * read-only.
	 */
	public List<ServiceSession> getLastThreeMonths( Realm realm, boolean includeExtraOneYear ) {
		List< ? extends ServiceSession > lstServiceSessions;
		ArrayList< ServiceSession > lstLastThreeMonth = new ArrayList<>( );
		Calendar calFirstMonth = getThreeLastMonthStartDate( );
		Calendar calCurrentMonth = Calendar.getInstance( );
		if (includeExtraOneYear)
			calCurrentMonth.add(Calendar.YEAR, 1);
		calCurrentMonth.add(Calendar.MONTH, 1);

		calCurrentMonth.set( Calendar.DATE, 1 );
		calCurrentMonth.set( Calendar.HOUR_OF_DAY, 0 );
		calCurrentMonth.set( Calendar.MINUTE, 0 );
		calCurrentMonth.set( Calendar.SECOND, 0 );
		while ( calFirstMonth.before( calCurrentMonth ) ) {
			lstServiceSessions = ( ( getServiceYear( realm, calFirstMonth.getTime( ) )
					.getMonthReport( calFirstMonth.getTime( ) ).getDailyItems( ) ) );
			if ( lstServiceSessions != null )
				lstLastThreeMonth.addAll( lstServiceSessions );
			calFirstMonth.add( Calendar.MONTH, 1 );
		}
		Collections.sort( lstLastThreeMonth, new SessionDateCompare( ) );

		return Collections.unmodifiableList( lstLastThreeMonth );
	}

	//**************************************************
	//* Load/Save Functions
	//**************************************************
    public boolean saveToFile(JsonGenerator gen){
		try{
			PerfToSD.start();
			saveToFileRaw(gen);
			PerfToSD.stop("Save service");
		}
		catch(Exception ex){
		    LogToSD.write("ServiceReportManager.saveToFileRaw 1" , ex.getMessage() );
            long timeSinceLastReport = System.currentTimeMillis() - lastReportTime;
            // Detailed logging and Crashlytics reports happen at most once per 12 hours
            // (43,200,000 ms); errors from Crashlytics itself are swallowed.
            if(timeSinceLastReport > 1000 * 60 * 60 * 12){
                lastReportTime = System.currentTimeMillis();
            	LogToSD.write("ServiceReportManager.saveToFileRaw 1 ", ex.getClass().getName()+" "+ ex.getMessage()+" " + ((ex.getCause() != null ) ? ex.getCause().getMessage() : ""));
            	try {
                    FirebaseCrashlytics.getInstance().recordException(ex);
				}catch(Exception exTrash){
				}
			}

			return false;
		}

		return true;
	}

	public boolean loadFromFile(JsonParser jp) throws FileVersionException
	{
		// loadFromFileRaw opens and closes its own default instance. Realm counts instances per
		// thread, so this one stays open until the finally block.
		Realm realm = Realm.getDefaultInstance();
		try {
			PerfToSD.start();
			realm.beginTransaction();
			loadFromFileRaw(jp);
			// If the transaction is no longer open at this point, the load is routed into the
			// failure path instead of committing.
			if (! realm.isInTransaction())
				throw new RuntimeException();
			realm.commitTransaction();
			PerfToSD.stop("LoadFrom Smile file");
		}
		catch(FileVersionException ex){
			// A newer file version cancels the transaction, so the changes already applied are
			// rolled back, and is passed on to the caller.
			mbFileLoaded = false;
			realm.cancelTransaction();
			throw ex;
		}
		catch(Exception ex){
			mbFileLoaded = false;
			LogToSD.write("ServiceReportManager.loadFromFileRaw 1 " , ex.getClass().getName()+" "+ ex.getMessage()+" " + ((ex.getCause() != null ) ? ex.getCause().getMessage() : ""));

            if(!(ex instanceof IllegalStateException)) { //Cases when the file is damaged are not reported
                try {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }catch(Exception exTrash){
                }
            }
			realm.cancelTransaction();
			return false;
		}
		finally{
			realm.close();
		}
		// Reached only after a successful commit.
		mbFileLoaded = true;
		return true;
	}

	/**
	 * Binary counterpart of loadFromFile, using the same transaction, rollback and reporting
	 * rules.
	 */
	public boolean loadFromDataStream(ObjectDataInputStream input) throws FileVersionException {
		Realm realm = Realm.getDefaultInstance();
		try {
			PerfToSD.start();
			realm.beginTransaction();
			loadFromDataStreamInternal(input);
			realm.commitTransaction();
			PerfToSD.stop("loadFromDataStream");
		} catch (FileVersionException ex) {
			mbFileLoaded = false;
			realm.cancelTransaction();
			throw ex;
		} catch (Exception ex) {
			mbFileLoaded = false;
			LogToSD.write("ServiceReportManager.loadFromDataStream 1 ", ex.getClass().getName() + " " + ex.getMessage() + " " + ((ex.getCause() != null) ? ex.getCause().getMessage() : ""));

			if (!(ex instanceof IllegalStateException)) { //Cases when the file is damaged are not reported
				try {
					FirebaseCrashlytics.getInstance().recordException(ex);
				} catch (Exception exTrash) {
				}
			}
			realm.cancelTransaction();
			return false;
		} finally {
			realm.close();
		}
		mbFileLoaded = true;
		return true;
	}
	/**
	 * Reads, in order, a version int, a year count, the years, and then three label strings. None
	 * of the IsTime or Caps flags come from this stream.
	 */
	private void loadFromDataStreamInternal(ObjectDataInputStream input) throws Exception {
		try {
			int fileVersion = input.readInt();
			// The version must not exceed getLatestFileVersion (22); a higher one raises
			// FileVersionException.
			if (fileVersion > getLatestFileVersion())
				throw new FileVersionException("Newer file version");

			int iYears = input.readInt();
			// More than 50 years is treated as a damaged file: the IllegalStateException is not
			// reported to Crashlytics by loadFromDataStream.
			if (iYears > 50)
				throw new IllegalStateException("Number of service years are too many");

			synchronized ( this.mlstServiceYears ) {
				// The existing year rows are deleted from the database before the stream's years
				// replace them.
				mlstServiceYears.deleteAllFromRealm();
				for (int iYear = 0; iYear < iYears; iYear++) {
					YearReport year = new YearReport(0);
					year.loadFromDataStream(input, fileVersion);
					// Month ids become year*100+month; year 2021, month 3 gives 202103.
					if (fileVersion <= 18) { //File versions up to and including 18 did not use ids!
						for (int iMonth = 1; iMonth <= 12; iMonth++)
							year.getMonthReport(iMonth).setId(year.getYear() * 100 + iMonth);
					}
					mlstServiceYears.add(year);
				}
			}

			//Custom fields
			mCustom1 = input.readString();
			mCustom2 = input.readString();
			mCustom3 = input.readString();

			if (fileVersion <= 17)
				input.readDate();  //Skip the date stored by old file versions
		}catch(Exception ex){
			LogToSD.write("ServiceSessionManager.loadFromDataStreamInternal 1",ex.getMessage());
			throw ex;
		}
	}

	/**
	 * Writes a single JSON object containing FileVersion, then a "Years" object filled by each
	 * YearReport, then the custom labels only when they are non-empty. The flags are always
	 * written, and CD only when a date is set. The labels must be non-null for length() to work.
	 */
	private void saveToFileRaw(JsonGenerator gen) throws Exception {
		try{
			gen.writeStartObject();

			// Loaders compare this value against their own latest version and reject anything
			// newer.
			gen.writeNumberField("FileVersion", getLatestFileVersion());

			//Write year reports
			gen.writeObjectFieldStart("Years");
			if (mlstServiceYears != null)
			{
				synchronized (mlstServiceYears){
					for (YearReport year :mlstServiceYears) year.saveToFileRaw(gen);
				}
			}
			gen.writeEndObject();

			//Write custom fields
			if (mCustom1.length( ) > 0)
				gen.writeStringField("C1", mCustom1);
			gen.writeBooleanField("Ct1", customItem1IsTime);
			gen.writeBooleanField("Cc1", customItem1Caps);

			if (mCustom2.length( ) > 0)
				gen.writeStringField("C2", mCustom2);
			gen.writeBooleanField("Ct2", customItem2IsTime);
			gen.writeBooleanField("Cc2", customItem2Caps);

			if (mCustom3.length( ) > 0)
				gen.writeStringField("C3", mCustom3);
			gen.writeBooleanField("Ct3", customItem3IsTime);
			gen.writeBooleanField("Cc3", customItem3Caps);

			if (mCustomDate != null)
				gen.writeNumberField("CD", mCustomDate.getTime( ));

			gen.writeEndObject();
		}catch (Exception ex)
		{
			LogToSD.write("ServiceReportManager.saveToFileRaw 1", "Exception cought: " + ex.getMessage( ) + (ex.getCause( ) != null ? ex.getCause( ).toString( ) : ""));
			LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(ex));
			throw ex;
		}
	}

	/**
	 * Expects the parser to sit just before the top-level START_OBJECT. The first nextToken
	 * consumes that token; then each pass steps to a field name and then to its value. Years and
	 * labels are reset first, while the flags keep their previous values when absent from the
	 * file.
	 */
	private void loadFromFileRaw(JsonParser jp) throws Exception
	{
		Realm realm = Realm.getDefaultInstance();
		try{
			// Defaults to the latest version when the file has no FileVersion field. A FileVersion
			// that appears after Years does not affect how the years are parsed.
			int fileVersion = getLatestFileVersion();

			synchronized (this.mlstServiceYears)
			{
				if ( isManaged() ) { //Check if this manager is managed by realm. During a merge the manager will not be managed as it is not inserted into the database
					mlstServiceYears.deleteAllFromRealm( );
				}else{
					mlstServiceYears.clear();
				}
				mCustom1 = "";
				mCustom2 = "";
				mCustom3 = "";

				/* Loop over all objects tokens */
				int nullFieldsFailedCount = 0;
				ArrayList<ServiceSession> lstSessions = null;
				for( jp.nextToken( ); jp.nextToken( ) != JsonToken.END_OBJECT; )
				{
					String strField = jp.getCurrentName( );
					jp.nextToken( );

					// Up to four null field names are logged and skipped. The fifth falls through
					// to the final else and fails as an unrecognized field.
					if(strField == null){
						if(nullFieldsFailedCount < 4){
							nullFieldsFailedCount++;
							LogToSD.write("ServiceReport loadFromFileRaw - field is null. Next value:", jp.getCurrentName());
							continue;
						}
					}

					/* Read fixed fields first */
					if ( "FileVersion".equals( strField ) )
					{
						// Checked at once, so a newer file aborts before any later field is
						// applied.
						fileVersion = jp.getIntValue( );

						if (fileVersion > getLatestFileVersion()) throw new FileVersionException("Newer file version");
					}
					else if ("LastModified".equals(strField)) { } //Deprecated field
					else if ( "C1".equals( strField ) )
						mCustom1 = jp.getText( );
					else if ( "C2".equals( strField ) )
						mCustom2 = jp.getText( );
					else if ( "C3".equals( strField ) )
						mCustom3 = jp.getText( );
					else if ( "Ct1".equals( strField ) )
						customItem1IsTime = jp.getBooleanValue( );
					else if ( "Ct2".equals( strField ) )
						customItem2IsTime = jp.getBooleanValue( );
					else if ( "Ct3".equals( strField ) )
						customItem3IsTime = jp.getBooleanValue( );
					else if ( "Cc1".equals( strField ) )
						customItem1Caps = jp.getBooleanValue( );
					else if ( "Cc2".equals( strField ) )
						customItem2Caps = jp.getBooleanValue( );
					else if ( "Cc3".equals( strField ) )
						customItem3Caps = jp.getBooleanValue( );
					else if ( "CD".equals( strField ) )
						mCustomDate = new Date( jp.getLongValue( ) );
					else if ( "Years".equals( strField ) )
					{
						// Each token inside "Years" starts one YearReport, which reads its own
						// content.
						while ( jp.nextToken( ) != JsonToken.END_OBJECT )
						{
							YearReport port = new YearReport(0);
							port.loadFromFileRaw( jp, fileVersion );
							// Same id rule as loadFromDataStreamInternal: year*100+month.
							if (fileVersion <= 18) { //File versions up to and including 18 did not use ids!
								for (int iMonth = 1; iMonth <= 12; iMonth++)
									port.getMonthReport(iMonth).setId(port.getYear() * 100 + iMonth);
							}
							mlstServiceYears.add( port );
						}
					}

					else if ( "Sessions".equals( strField ) )
					{
						// Sessions stored outside the year reports are collected here and
						// distributed into month reports after the whole object has been read.
						lstSessions = new ArrayList< ServiceSession >( );
						synchronized (lstSessions){
							while ( jp.nextToken( ) != JsonToken.END_OBJECT )
							{
								ServiceSession session = new ServiceSession( );
								session.loadFromFileRaw( jp );
								lstSessions.add( session );
							}
						}
					}
					else
					{
						// Any other field name aborts the load with IllegalStateException, which
						// the callers do not report to Crashlytics.
						throw new IllegalStateException( "Unrecognized field '" + strField + "'!" );
					}
				}

				// Import sessions stored outside the year reports
				if ( lstSessions != null )
				{
					// Drops sessions dated before the three-month start; iterating backwards keeps
					// the indices valid while removing.
					Calendar calFirstMonth = getThreeLastMonthStartDate( );
					Calendar calCurrent = Calendar.getInstance( );
					// Delete sessions older than three months
					for ( int i = lstSessions.size( ) - 1; i >= 0; i-- )
					{
						calCurrent.setTime( lstSessions.get( i ).getDate( ) );
						if ( calFirstMonth.after( calCurrent ) )
							lstSessions.remove( i );
					}

					Collections.sort( lstSessions, new SessionDateCompare( ) );
					// Place last three month sessions in corresponding month
					// bins
					ArrayList< ServiceSession > lstMonthSessions = new ArrayList< ServiceSession >( );
					// Sessions are grouped by a key of year*100 plus the zero-based month, so 15
					// Mar 2021 gives 202102. Sorting first makes each month one contiguous run.
					int iCurrentMonth = -1;
					calCurrent = Calendar.getInstance( );
					for ( ServiceSession session : lstSessions )
					{
						calCurrent.setTime( session.getDate( ) );
						// When the key changes, the finished group is stored as the daily items of
						// its month report, and a new group begins.
						if ( calCurrent.get( Calendar.YEAR ) * 100 + calCurrent.get( Calendar.MONTH ) != iCurrentMonth )
						{
							iCurrentMonth = calCurrent.get( Calendar.YEAR ) * 100 + calCurrent.get( Calendar.MONTH );
							if ( lstMonthSessions.size( ) > 0 )
								getLoadingServiceYear( realm, lstMonthSessions.get( 0 ).getDate( ) )
										.getMonthReport( lstMonthSessions.get( 0 ).getDate( ) ).setDailyItems(
										lstMonthSessions );
							lstMonthSessions.clear( );
						}
						lstMonthSessions.add( session );
					}
					// The last group has no following key change, so it is flushed here.
					if ( lstMonthSessions.size( ) > 0 )

						getLoadingServiceYear( realm, lstMonthSessions.get( 0 ).getDate( ) ).getMonthReport(
								lstMonthSessions.get( 0 ).getDate( ) ).setDailyItems( lstMonthSessions );
				}

				//Delete old sessions
				Calendar calCurrent = getThreeLastMonthStartDate( );
				// Daily items are cleared from every year before the service year that holds the
				// three-month start, and from the earlier months of that year. On 17 May 2021 the
				// start is 1 Feb 2021, in service year 2021 and service month 6, so service months
				// 1–5 (Sep–Jan) are cleared.
				Calendar calYear = Calendar.getInstance( );
				calYear.setTime( date2ServiceYear( calCurrent.getTime( ) ) );
				int currentServiceYear = calYear.get( Calendar.YEAR );
				for ( YearReport yearReport : mlstServiceYears )
				{
					if ( yearReport.getYear( ) < currentServiceYear )
					{
						for ( MonthReport monthReport : yearReport.realmGet$mlstMonths( ) )
							monthReport.removeDailyItems( );
					}
					else if ( yearReport.getYear( ) == currentServiceYear )
					{
						// The loop bound is exclusive, so the month holding the start date keeps
						// its items.
						int iServiceMonth = month2ServiceMonth( calCurrent.get( Calendar.MONTH ) + 1 );
						for ( int i = 1; i < iServiceMonth; i++ )
						{
							yearReport.getMonthReport( serviceMonth2Month( i ) ).removeDailyItems( );
						}
					}
				}

				// After loading we always check if there are upgrades we have to build in.
				// This function should take care of that.
				for ( YearReport yearReport : mlstServiceYears )
					yearReport.updateToNewVersion( fileVersion );
			}

		} catch(FileVersionException ex)
		{
			// Version errors are passed on without being logged here.
			throw ex;
		} catch(Exception ex)
		{
			// Other errors are logged with a stack trace and rethrown for the public caller to
			// handle.
			LogToSD.write("ServiceReportManager.loadFromFileRaw 1", "Exception cought: " + ex.getMessage( ) + (ex.getCause( ) != null ? ex.getCause( ).toString( ) : ""));
			LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(ex));
			throw ex;
		}
		finally{
			realm.close();
		}
	}

	/**
	 * Parses the JSON into a detached manager; being unmanaged, that manager takes the in-memory
	 * paths of loadFromFileRaw and getLoadingServiceYear. Parse errors propagate as exceptions;
	 * otherwise the method returns true.
	 */
	public boolean merge(JsonParser jp) throws Exception {
		final ServiceReportManager rhs = new ServiceReportManager( );
		// Cleared so that a file with no CD field never overrides the local custom header.
		rhs.mCustomDate = null;
		rhs.loadFromFileRaw( jp );

		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				ArrayList< YearReport > lstNotFound = new ArrayList< YearReport >( );
				Date cmpDate = getThreeLastMonthStartDate( ).getTime( );
				synchronized ( mlstServiceYears )
				{
					// Each incoming year is offered to the local years in turn, and the first
					// lhsReport.merge returning true absorbs it. Years no local report accepts are
					// appended at the end.
					for ( YearReport rhsReport : rhs.mlstServiceYears )
					{
						boolean bFound = false;
						for ( YearReport lhsReport : mlstServiceYears )
						{
							if ( lhsReport.merge( rhsReport, cmpDate ) ) {
								bFound = true;
								break;
							}
						}
						if ( !bFound )
							lstNotFound.add( rhsReport );
					}

					//Get most recent custom header
					if(mCustomDate != null && rhs.mCustomDate != null
							&& mCustomDate.before( rhs.mCustomDate ) ) {
						mCustom1 = rhs.mCustom1;
						mCustom2 = rhs.mCustom2;
						mCustom3 = rhs.mCustom3;
						customItem1Caps = rhs.customItem1Caps;
						customItem2Caps = rhs.customItem2Caps;
						customItem3Caps = rhs.customItem3Caps;
						customItem1IsTime = rhs.customItem1IsTime;
						customItem2IsTime = rhs.customItem2IsTime;
						customItem3IsTime = rhs.customItem3IsTime;
						mCustomDate = new Date(rhs.mCustomDate.getTime());
					}

					//Add additional years from file
					mlstServiceYears.addAll( lstNotFound );
				}
			}
		});

		return true;
	}

	/**
	 * Version written by saves; loaders reject files with a higher number.
	 */
	public static int getLatestFileVersion() { return 22; }

	/**
	 * Mutable holder for a single boolean, with a getter and a setter.
	 */
	public static class BooleanResult{
		private boolean result;
		public boolean getResult(){return result;}
		public void setResult(boolean result){this.result = result;}
	}
}
