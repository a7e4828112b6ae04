/*
 * Keeps a field-service report as a Realm object holding one YearReport per service year. A
 * service year runs from September to August and is labelled with the calendar year it ends in.
 * getInstance finds or creates the stored manager, and getServiceYear finds or creates the
 * YearReport for a date, so reads such as getLastThreeMonths can add empty years. The manager is
 * written through Jackson's streaming generator and reloaded either with loadFromFile or, from an
 * older binary stream, with loadFromDataStream; both open a transaction on the default Realm and
 * replace the stored years. merge parses another saved stream into an unmanaged instance and folds
 * its years and custom settings into this one, and loading drops daily items older than the kept
 * window that starts at getThreeLastMonthStartDate.
 */
package com.caldanix.fieldservice.internal;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.caldanix.fieldservice.helpfunctions.DateCompare;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.PerfToSD;
import com.caldanix.fieldservice.helpfunctions.RealmHelper;

import io.fabric.sdk.android.Fabric;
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
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * getInstance reads the first stored row of this class and creates one with primary key 1 when
 * none exists, so callers share that row.
 */
public class ServiceReportManager extends RealmObject
{
	/**
	 * Set to 1 both by the constructor and by getInstance, so every row created here has the same
	 * key.
	 */
	public @PrimaryKey	long		id;

	/**
	 * One YearReport per service year, found by its miYear value; getServiceYear appends to it on
	 * demand.
	 */
	public				RealmList<YearReport>	mlstServiceYears;

	public				String				mCustom1;
	public				String				mCustom2;
	public				String				mCustom3;
	public				boolean				customItem1IsTime;
	public				boolean				customItem1Caps;
	public				boolean				usingCustom1;
	public				boolean				customItem2Caps;
	boolean			customItem2IsTime;
	public				boolean				usingCustom2;
	public				boolean				customItem3Caps;
	boolean			customItem3IsTime;
	public				boolean				usingCustom3;
	/**
	 * Time of the last change to the custom items; each custom setter stamps it, and merge takes
	 * the other side's custom items only when that side's stamp is later.
	 */
	public				Date				mCustomDate;
	/**
	 * Not persisted; false after a failed load, true after construction or a successful load.
	 */
	private transient	boolean				mbFileLoaded;
	/**
	 * Created lazily inside the static synchronized getInstance, which is the only place that
	 * creates it, so one lock serves all calls.
	 */
	private static		Lock				instanceLock;
	/**
	 * Shared by all instances and starting at zero, so the first save failure is always reported
	 * and later ones at most once every twelve hours.
	 */
	static long lastReportTime;

	public boolean isFileLoaded()
	{
		return mbFileLoaded;
	}

	/**
	 * Either the current Service.bin or the older Service.obj counts as an existing save.
	 */
	public static boolean serviceFileExists(Context context)
	{
		File fileNew = new File(context.getFilesDir() + "/Service.bin");
		File fileOld = new File(context.getFilesDir() + "/Service.obj");
		return fileNew.exists() || fileOld.exists();
	}

	/**
	 * Removes the current, temporary and older service files and the month report file; missing
	 * files are skipped and the result of delete is ignored.
	 */
	public static void deleteServiceFile(Context context)
	{
		File fileNew = new File(context.getFilesDir() + "/Service.bin");
		File fileNewTmp = new File(context.getFilesDir() + "/ServiceTemp.bin");
		File fileOld = new File(context.getFilesDir() + "/Service.obj");
		File fileMonth = new File(context.getFilesDir() + "/MonthReport.bin");

		// First delete the new version of the file
		if (fileNew.exists())
			fileNew.delete();
		
		if (fileNewTmp.exists())
			fileNewTmp.delete();

		// The old version
		if (fileOld.exists())
			fileOld.delete();

		if (fileMonth.exists())
			fileMonth.delete();
	}

	/**
	 * Maps a calendar month 1..12 to its place in the September-based service year and throws for
	 * anything outside that range. September gives 9 - 8 = 1, December gives 4, January gives 4 +
	 * 1 = 5 and August gives 12.
	 */
	public static int month2ServiceMonth(final int iMonth)
	{
		if (iMonth <= 0 || iMonth >= 13)
			throw new RuntimeException();

		int iDiff;

		if (iMonth < 9)
			iDiff = 4 + iMonth;
		else // >= 9
			iDiff = iMonth - 8;

		return iDiff;
	}

	/** iServiceMonth = 1  ==> Month is sept.
	 */
	public static int serviceMonth2Month(final int iServiceMonth)
	{
		// Inverse of month2ServiceMonth: 1 gives 9 (September), 4 gives 12, and 5 gives 13 - 12 =
		// 1 (January). Values outside 1..12 throw.
		if (iServiceMonth <= 0 || iServiceMonth >= 13)
			throw new RuntimeException();

		int iDiff;

		iDiff = iServiceMonth + 8;
		if (iDiff > 12)
			iDiff -= 12;

		return iDiff;
	}

	/**
	 * Return the service year fore the date in the parameter
	 */
	public static Date date2ServiceYear(Date dSourceDate) {
		// Returns a copy of the date, moved one year later when it falls in September to December,
		// so that its year field is the service year. 15 October 2020 gives 15 October 2021; 15
		// March 2021 is returned unchanged.
		Calendar dest = GregorianCalendar.getInstance();
		Date dDate = (Date) dSourceDate.clone();
		dest.setTime(dDate);

		int iMonth = dest.get(Calendar.MONTH) + 1;
		if (iMonth >= 9) {
			dest.add(Calendar.YEAR, 1);
			dDate = dest.getTime();
		}

		return dDate;
	}
	/**
	 * Same rule as date2ServiceYear, but returns only the year number without building a shifted
	 * Date.
	 */
	public static int date2ServiceYearInt(Date dSourceDate)
	{
		Calendar dest = GregorianCalendar.getInstance();
		dest.setTime(dSourceDate);

		int iMonth = dest.get(Calendar.MONTH) + 1;
		if (iMonth >= 9)
			dest.add(Calendar.YEAR, 1);

		return dest.get(Calendar.YEAR);
	}


	/**
	 * Start of the kept window: the first day of the month three months before now, at 00:00:00.
	 * On 20 May this gives 1 February.
	 */
	public static Calendar getThreeLastMonthStartDate()
	{
		Calendar tmp;
		Date tmpDate = new Date();
		tmp = GregorianCalendar.getInstance();
		tmp.setTime(tmpDate);
		tmp.add(Calendar.MONTH, -3);
		tmp.set(Calendar.DAY_OF_MONTH, 1);
		tmp.set(Calendar.HOUR_OF_DAY, 0);
		tmp.set(Calendar.MINUTE, 0);
		tmp.set(Calendar.SECOND, 0);

		return tmp;
	}

	/**
	 * Finds the session in the month of dDate that DateCompare treats as equal to dDate, or
	 * returns null. The lookup goes through getServiceYear, so a missing service year is created
	 * as a side effect.
	 */
	public ServiceSession getLastThreeMonthSession(Realm mRealm, Date dDate)
	{
		ServiceSession retVal = null;
		int i;

		DateCompare compare = new DateCompare();
		
		YearReport year = getServiceYear(mRealm, dDate);
		MonthReport month = year.getMonthReport(dDate);
		List<ServiceSession> lstSess = month.getDailyItems();

		if (lstSess != null)
		{
			// The scan holds the list's own monitor, so other code synchronizing on the same list
			// cannot change it mid-scan.
			synchronized (lstSess)
			{
				for (i = 0; i < lstSess.size(); i++)
				{
					if (compare.compare(dDate, lstSess.get(i).getDate()) == 0)
					{
						retVal = lstSess.get(i);
						break;
					}
				}
			}
		}

		return retVal;
	}

	/**
	 * Returns the stored manager and creates it when the Realm has none; the method is static
	 * synchronized and also holds instanceLock.
	 */
	public static synchronized ServiceReportManager getInstance(Realm realm)
	{
		if (instanceLock == null)
			instanceLock = new ReentrantLock();

		try
		{
			instanceLock.lock();
			ServiceReportManager session = realm.where(ServiceReportManager.class).findFirst();

			if (session == null) {
				// Outside a transaction the Realm may still show an older snapshot, so it is
				// refreshed and queried again before a new row is created.
				if (realm.isInTransaction() == false) {
					realm.refresh();
                    session = realm.where(ServiceReportManager.class).findFirst();
				}
			}

			if (session == null) {
                // A transaction is opened and committed here only if the caller has none;
                // otherwise the new row joins the caller's transaction and is committed with it.
                boolean inTransaction = realm.isInTransaction();
                if (inTransaction == false)
                    realm.beginTransaction();
				session = realm.createObject(ServiceReportManager.class, 1); // Create and set ID to 1
                if (inTransaction == false)
                    realm.commitTransaction();
			}
			
			return session;
		}
		finally
		{
			instanceLock.unlock();
		}
	}

	/**
	 * Unmanaged instances, such as the one merge loads into, start with empty custom strings, no
	 * years and the current time as custom date.
	 */
	public ServiceReportManager()
	{
		mbFileLoaded = true;
		this.id = 1;
		this.mlstServiceYears = new RealmList<YearReport>();
		this.mCustom1 = "";
		this.customItem1IsTime = false;
		this.customItem1Caps = false;
		this.usingCustom1 = false;
		this.mCustom2 = "";
		this.customItem2IsTime = false;
		this.customItem2Caps = false;
		this.usingCustom2 = false;
		this.mCustom3 = "";
		this.customItem3IsTime = false;
		this.customItem3Caps = false;
		this.usingCustom3 = false;
		this.mlstServiceYears = new RealmList<YearReport>();
		this.mCustom1 = new String();
		this.mCustom2 = new String();
		this.mCustom3 = new String();
		this.mCustomDate = new Date();
	}

	public String getCustom1()
	{
		return this.mCustom1;
	}

	/**
	 * Each custom setter runs inside RealmHelper.write and also stamps mCustomDate with the
	 * current time, which merge compares to decide whose custom items win.
	 */
	public void setCustom1(final String custom1) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				mCustom1 = custom1;
				mCustomDate = new Date();
			}
		});
	}

	public void setCustomItem1Caps(final boolean caps) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				customItem1Caps = caps;
				mCustomDate = new Date();
			}
		});
	}

	public boolean isCustomItem1Caps()
	{
		return customItem1Caps;
	}

    public void setCustomItem1IsTime(final boolean isTime) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				customItem1IsTime = isTime;
				mCustomDate = new Date();
			}
		});
    }

    public boolean isUsingCustom1() {
        return this.usingCustom1;
    }

    public void setUsingCustom1(final boolean usingCustomTime) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				usingCustom1 = usingCustomTime;
				mCustomDate = new Date();
			}
		});
    }

    public boolean isUsingCustom2() {
        return this.usingCustom2;
    }

    public void setUsingCustom2(final boolean usingCustomTime) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				usingCustom2 = usingCustomTime;
				mCustomDate = new Date();
			}
		});
    }

    public boolean isUsingCustom3()
	{
		return usingCustom3;
	}

	public void setUsingCustom3(final boolean usingCustomTime)
	{
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
                usingCustom3 = usingCustomTime;
                mCustomDate = new Date();
			}
		});
	}

	public boolean isCustomItem1IsTime()
	{
		return customItem1IsTime;
	}

	public String getCustom2()
	{
		return mCustom2;
	}

	public void setCustom2(final String custom2)
	{
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				mCustom2 = custom2;
				mCustomDate = new Date();
			}
		});
	}

	public void setCustomItem2Caps(final boolean caps)
	{
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				customItem2Caps = caps;
				mCustomDate = new Date();
			}
		});
	}

	public boolean isCustomItem2Caps()
	{
		return customItem2Caps;
	}

	public void setCustomItem2IsTime(final boolean isTime) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				customItem2IsTime = isTime;
				mCustomDate = new Date();
			}
		});
    }

	public boolean isCustomItem2IsTime()
	{
		return customItem2IsTime;
	}

	public String getCustom3()
	{
		return mCustom3;
	}

	public void setCustom3(final String custom3)
	{
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				mCustom3 = custom3;
				mCustomDate = new Date();
			}
		});
	}

	public void setCustomItem3Caps(final boolean caps)
	{
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				customItem3Caps = caps;
				mCustomDate = new Date();
			}
		});
	}

	public boolean isCustomItem3Caps()
	{
		return customItem3Caps;
	}

	public void setCustomItem3IsTime(final boolean isTime)
	{
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				customItem3IsTime = isTime;
				mCustomDate = new Date();
			}
		});
	}

	public boolean isCustomItem3IsTime()
	{
		return customItem3IsTime;
	}

	public YearReport getServiceYear(final Realm realm, Date dDate)
	{
		Calendar calDate = new GregorianCalendar();
		// Converts the date to its service year number, then finds or creates that YearReport.
		calDate.setTime(date2ServiceYear(dDate));
		final int iYear = calDate.get(Calendar.YEAR);

		return getServiceYear(realm, iYear);
	}

	public YearReport getServiceYear(final Realm realm, final int iYear)
	{
		// Found by a Realm query on miYear, not by scanning mlstServiceYears.
		YearReport year = realm.where(YearReport.class).equalTo("miYear", iYear).findFirst();

		if (year == null)
		{
			// For a missing year, one write copies a new YearReport into Realm and appends it to
			// this manager's list. The query then runs again, so the returned object is the
			// managed copy.
			RealmHelper.write(new RealmHelper.Writer() {
				@Override
				public void write() {
					YearReport year = new YearReport(iYear);
					year = realm.copyToRealmOrUpdate(year);
					mlstServiceYears.add(year);
				}
			});

			year = realm.where(YearReport.class).equalTo("miYear", iYear).findFirst();
		}

		return year;
	}

	/**
	 * Year lookup used while loading. A managed manager uses getServiceYear; an unmanaged one,
	 * such as merge's temporary instance, scans its in-memory list and appends a new YearReport
	 * when none matches, without touching Realm.
	 */
	private YearReport getLoadingServiceYear(Realm realm, Date dDate)
	{
		if (isManaged())
			return getServiceYear(realm, dDate);

		int iYear = date2ServiceYearInt(dDate);
		for (YearReport year : mlstServiceYears)
		{
			if (year.getYear() == iYear)
				return year;
		}

		YearReport year = new YearReport(iYear);
		mlstServiceYears.add(year);
		return year;
	}

	/**
	 * Get the 3 last months including current month, as an unmodifiable list.
	 */
	public List<ServiceSession> getLastThreeMonths(final Realm mRealm) {
		// Same as the two-argument form, without extending into the next service year.
		return getLastThreeMonths(mRealm, false);
	}


	/** Get the last three months, sorted by date. With includeNextServiceYear the end date is moved
	 * one year ahead.
	 */
	public List<ServiceSession> getLastThreeMonths(final Realm mRealm, boolean includeNextServiceYear)
	{
		// Walks month by month from getThreeLastMonthStartDate toward the first of next month,
		// gathering each month's daily items. It then sorts them with SessionDateCompare and
		// returns a read-only list; getServiceYear creates any missing year along the way.
		ArrayList<ServiceSession> lst = new ArrayList<ServiceSession>();
		final Calendar calStart = getThreeLastMonthStartDate();
		final Calendar calEnd = GregorianCalendar.getInstance();

		if (includeNextServiceYear) {
			// Moving the end a year later makes the walk continue through a further twelve months.
			calEnd.add(Calendar.YEAR, +1);
		}

		calEnd.add(Calendar.MONTH, 1);
		calEnd.set(Calendar.DAY_OF_MONTH, 1);
		calEnd.set(Calendar.HOUR_OF_DAY, 0);
		calEnd.set(Calendar.MINUTE, 0);
		calEnd.set(Calendar.SECOND, 0);

		while (calStart.before(calEnd))
		{
			List<ServiceSession> lstSess;

			YearReport year = getServiceYear(mRealm, calStart.getTime());
			MonthReport month = year.getMonthReport(calStart.getTime());

			lstSess = month.getDailyItems();

			if (lstSess != null)
				lst.addAll(lstSess);

			calStart.add(Calendar.MONTH, 1);
		}

		Collections.sort(lst, new SessionDateCompare());

		return Collections.unmodifiableList(lst);
	}

	/**
	 * Returns false instead of throwing when saveToFileRaw fails. Every failure is logged to SD; a
	 * detailed log and a Crashlytics report follow only when more than twelve hours (43,200,000
	 * ms) have passed since the last report, and a failing report call is ignored.
	 */
	public boolean saveToFile(JsonGenerator jg)
	{
		boolean retValue = false;

		try {
			PerfToSD.start();
			saveToFileRaw(jg);
			retValue = true;

			PerfToSD.stop("Save service");
		} catch (Exception e) {
			LogToSD.write("ServiceReportManager.saveToFileRaw 1", e.getMessage());
			if (System.currentTimeMillis() - lastReportTime > (60 * 60 * 1000 * 12)) {
				lastReportTime = System.currentTimeMillis();
				LogToSD.write("ServiceReportManager.saveToFileRaw 1 ", e.getClass().getName() + " " + e.getMessage() + " " + (e.getCause() != null ? e.getCause().getMessage() : ""));
				try {
					Crashlytics.getInstance().core.logException(e);
				} catch (Exception e1) {
				}
			}
		}

		return retValue;
	}

	/**
	 * Reloads this manager inside a transaction on the default Realm, because loadFromFileRaw
	 * assigns fields and deletes years without opening one itself. A newer file version cancels
	 * the transaction and is rethrown; any other failure cancels it, is logged and returns false.
	 * The Realm instance is closed in every case.
	 */
	public boolean loadFromFile(JsonParser parser) throws FileVersionException
	{
        Realm defaultInstance = Realm.getDefaultInstance();
		try {
			PerfToSD.start();
            defaultInstance.beginTransaction();
			loadFromFileRaw(parser);

            // Commits only while the transaction is still open; otherwise the RuntimeException
            // sends the load down the generic failure path.
            if (defaultInstance.isInTransaction() == true)
                defaultInstance.commitTransaction();
            else
                throw new RuntimeException();

			PerfToSD.stop("LoadFrom Smile file");
		}
        catch (FileVersionException ex)  // Rethrown so the caller can handle a newer file version
        {
            mbFileLoaded = false;
            HelpFunctions.debugLoading("Failed newer file version " + HelpFunctions.getStackTrace(ex));
            defaultInstance.cancelTransaction();
            throw ex;
        }
        catch (Exception e)
		{
			mbFileLoaded = false;
			LogToSD.write("ServiceReportManager.loadFromFileRaw 1 ", e.getClass().getName() + " " + e.getMessage() + " " + (e.getCause() != null ? e.getCause().getMessage() : ""));
			// IllegalStateException, which the parsing code here throws for unrecognized fields or
			// too many years, is logged but not sent to Crashlytics, and nothing is sent before
			// Fabric is initialized.
			if ((e instanceof IllegalStateException) == false && Fabric.isInitialized())
				Crashlytics.getInstance().core.logException(e);

            defaultInstance.cancelTransaction();
			return false;
		}
        finally {
            defaultInstance.close();
        }

		mbFileLoaded = true;

		return true;
	}

	/**
	 * Binary-stream counterpart of loadFromFile with the same transaction, error handling and
	 * mbFileLoaded rules, except that the commit is unconditional.
	 */
	public boolean loadFromDataStream(ObjectDataInputStream stream) throws FileVersionException
	{
        Realm defaultInstance = Realm.getDefaultInstance();
		try {
			PerfToSD.start();
            defaultInstance.beginTransaction();
			loadFromDataStreamInternal(stream);

            defaultInstance.commitTransaction();

			PerfToSD.stop("loadFromDataStream");
		}
        catch (FileVersionException ex)  // Rethrown so the caller can handle a newer file version
        {
            mbFileLoaded = false;
            HelpFunctions.debugLoading("Failed newer file version " + HelpFunctions.getStackTrace(ex));
            defaultInstance.cancelTransaction();
            throw ex;
        }
        catch (Exception e)
		{
			mbFileLoaded = false;
			LogToSD.write("ServiceReportManager.loadFromDataStream 1 ", e.getClass().getName() + " " + e.getMessage() + " " + (e.getCause() != null ? e.getCause().getMessage() : ""));
			if ((e instanceof IllegalStateException) == false && Fabric.isInitialized())
				Crashlytics.getInstance().core.logException(e);

            defaultInstance.cancelTransaction();
			return false;
		}
        finally {
            defaultInstance.close();
        }

		mbFileLoaded = true;

		return true;
	}

	/**
	 * Reads a fixed order: file version, year count, each year, then the three custom strings,
	 * plus one unused date for versions 17 and older. Any exception is logged and rethrown.
	 */
	private void loadFromDataStreamInternal(ObjectDataInputStream stream) throws Exception
	{
		try
		{
			int iServiceFileVersion;
			int iYears;
			int i;

			YearReport year;

			iServiceFileVersion = stream.readInt();

			if (iServiceFileVersion > getLatestFileVersion())
				throw new FileVersionException("Newer file version");

			iYears = stream.readInt();
			// A count above 50 stops the load before any stored year is deleted.
			if (iYears > 50)
				throw new IllegalStateException("Number of service years are too many");

			synchronized (mlstServiceYears)
			{
				// Existing years are deleted from Realm, not just removed from the list, before
				// the stream's years are added.
				this.mlstServiceYears.deleteAllFromRealm();

				for (i = 0; i < iYears; i++)
				{
					year = new YearReport(0);
					year.loadFromDataStream(stream, iServiceFileVersion);

					// For files of version 18 or older each month id is rebuilt as year * 100 + m;
					// year 2015 with m = 3 gives 201503.
					if (iServiceFileVersion <= 18) {
						for (int m = 1; m <= 12; ++m) {
							year.getMonthReport(m).setId(year.getYear() * 100 + m);
						}
					}

					mlstServiceYears.add(year);

				}
			}

			mCustom1 = stream.readString();
			mCustom2 = stream.readString();
			mCustom3 = stream.readString();
			if (iServiceFileVersion <= 17)
				stream.readDate(); //mTimeLastTimeUpdate
		}
		catch (Exception e)
		{
			LogToSD.write("ServiceSessionManager.loadFromDataStreamInternal 1", e.getMessage());
			throw e;
		}

		return;
	}

	/**
	 * Writes a single object: FileVersion, then Years holding whatever each YearReport writes,
	 * then the custom items, and the custom date as epoch milliseconds.
	 */
	private void saveToFileRaw(JsonGenerator jg) throws Exception
	{
		try {
			jg.writeStartObject();
			// Written before Years because loadFromFileRaw parses each year with the version it
			// has read up to that point.
			jg.writeNumberField("FileVersion", getLatestFileVersion());

			jg.writeObjectFieldStart("Years");
			if (mlstServiceYears != null) {

				synchronized (mlstServiceYears) {
					Iterator<YearReport> it = mlstServiceYears.iterator();

					while (it.hasNext()) {
						it.next().saveToFileRaw(jg);
					}
				}
			}
			jg.writeEndObject();

			// Empty custom strings are not written. When loading, an absent key gives an empty
			// string.
			if (mCustom1.length() > 0)
				jg.writeStringField("C1", mCustom1);

			jg.writeBooleanField("Ct1", customItem1IsTime);
			jg.writeBooleanField("Cc1", customItem1Caps);

			if (mCustom2.length() > 0)
				jg.writeStringField("C2", mCustom2);

			jg.writeBooleanField("Ct2", customItem2IsTime);
			jg.writeBooleanField("Cc2", customItem2Caps);

			if (mCustom3.length() > 0)
				jg.writeStringField("C3", mCustom3);

			jg.writeBooleanField("Ct3", customItem3IsTime);
			jg.writeBooleanField("Cc3", customItem3Caps);

			// CD is left out when there is no date, and a later load then keeps whatever custom
			// date the target already had.
			if (mCustomDate != null)
				jg.writeNumberField("CD", mCustomDate.getTime());

			jg.writeEndObject();
		}
		catch (Exception e)
		{
			LogToSD.write("ServiceReportManager.saveToFileRaw 1", "Exception cought: " + e.getMessage() + (e.getCause() != null ? e.getCause().toString() : "")); //$NON-NLS-1$ //$NON-NLS-2$
			LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(e));
			throw e;
		}
	}

	/**
	 * Parses one saved object into this manager, replacing its years and custom strings. Fields
	 * may come in any order, but FileVersion must precede Years to affect how years are read;
	 * until it appears the latest version is assumed.
	 */
	private void loadFromFileRaw(JsonParser parser) throws Exception
	{
        Realm defaultRealm = Realm.getDefaultInstance();

		try
		{
			HelpFunctions.debugLoading("Start loading service");
			String szCurrentField;
			YearReport year;
			ArrayList<ServiceSession> lstDailyItems = null;

			int iFileVersion = getLatestFileVersion();
			synchronized (mlstServiceYears)
			{
                // A managed manager deletes its stored years from Realm; an unmanaged one, as in
                // merge, only empties its list.
                if (this.isManaged() == true)
                    this.mlstServiceYears.deleteAllFromRealm();
                else
                    this.mlstServiceYears.clear();
                mCustom1 = "";
                mCustom2 = "";
                mCustom3 = "";

				// Steps past the opening START_OBJECT; each loop pass then reads a field name and
				// moves onto its value.
				parser.nextToken();
				int iCurrentFieldCount = 0;
				while (parser.nextToken() != JsonToken.END_OBJECT)
				{
					szCurrentField = parser.getCurrentName();
					parser.nextToken();

					// Skip up to four unnamed fields
					if (szCurrentField == null && iCurrentFieldCount < 4)
					{
						// A fifth null name reaches the final else and fails as an unrecognized
						// field.
						iCurrentFieldCount++;
						LogToSD.write("ServiceReport loadFromFileRaw - field is null. Next value:", parser.getCurrentName());
						continue;
					}
					else if ("FileVersion".equals(szCurrentField))
					{
						iFileVersion = parser.getIntValue();
						if (iFileVersion > getLatestFileVersion())
							throw new FileVersionException("Newer file version");

					}
					else if ("LastModified".equals(szCurrentField))
					{
						// LastModified is accepted and ignored.
						continue;
					}
					else if ("C1".equals(szCurrentField))
					{
						mCustom1 = parser.getText();
					}
					else if ("C2".equals(szCurrentField))
					{
						mCustom2 = parser.getText();
					}
					else if ("C3".equals(szCurrentField))
					{
						mCustom3 = parser.getText();
					}
					else if ("Ct1".equals(szCurrentField))
					{
						customItem1IsTime = parser.getBooleanValue();
					}
					else if ("Ct2".equals(szCurrentField))
					{
						customItem2IsTime = parser.getBooleanValue();
					}
					else if ("Ct3".equals(szCurrentField))
					{
						customItem3IsTime = parser.getBooleanValue();
					}
					else if ("Cc1".equals(szCurrentField))
					{
						customItem1Caps = parser.getBooleanValue();
					}
					else if ("Cc2".equals(szCurrentField))
					{
						customItem2Caps = parser.getBooleanValue();
					}
					else if ("Cc3".equals(szCurrentField))
					{
						customItem3Caps = parser.getBooleanValue();
					}
					else if ("CD".equals(szCurrentField))
					{
						mCustomDate = new Date(parser.getLongValue());
					}
					else if ("Years".equals(szCurrentField))
					{
						// Years is an object whose entries YearReport.loadFromFileRaw consumes
						// until its END_OBJECT.
						while (parser.nextToken() != JsonToken.END_OBJECT)
						{
                            year = new YearReport(0);
							year.loadFromFileRaw(parser, iFileVersion);

							// Same month id rebuild as in the binary loader for version 18 and
							// older.
							if (iFileVersion <= 18) {
								for (int m = 1; m <= 12; ++m) {
									year.getMonthReport(m).setId(year.getYear() * 100 + m);
								}
							}

							mlstServiceYears.add(year);
						}
					}
					else if ("Sessions".equals(szCurrentField))
					{
						// Init the list
						lstDailyItems = new ArrayList<>();

						// Sessions holds loose daily items, collected here and placed into month
						// reports once the whole object has been read.
						synchronized (lstDailyItems)
						{
							while (parser.nextToken() != JsonToken.END_OBJECT)
							{
								ServiceSession session = new ServiceSession();
								session.loadFromFileRaw(parser);

								lstDailyItems.add(session);
							}
						}
					}
					else
						throw new IllegalStateException("Unrecognized field '" + szCurrentField + "'!");
				}

				if (lstDailyItems != null)
				{
					Calendar calDatabase = getThreeLastMonthStartDate();
					Calendar calDate = GregorianCalendar.getInstance();

					// If there are any daily items older than three months ago, then remove them
					for (int i = lstDailyItems.size() - 1; i >= 0; i--)
					{
						ServiceSession session;
						// Walks backwards so that removing an item does not shift those still to
						// be checked; items dated before the window start are dropped.
						session = lstDailyItems.get(i);
						calDate.setTime(session.getDate());

						if (calDatabase.after(calDate))
							lstDailyItems.remove(i);
					}


					Collections.sort(lstDailyItems, new SessionDateCompare());

					// Group the sessions by month and store each group in its month report
					ArrayList<ServiceSession> lstMonth = new ArrayList<>();
					int lastReadMonth;

					calDatabase = GregorianCalendar.getInstance();
					lastReadMonth = -1;

					for (ServiceSession session : lstDailyItems)
					{
						calDatabase.setTime(session.getDate());

						// The month key is year * 100 + zero-based Calendar.MONTH, so March 2021
						// gives 202102. A change of key closes the previous group, which is stored
						// in its month report before the list is reset.
						if ((calDatabase.get(Calendar.YEAR) * 100 + calDatabase.get(Calendar.MONTH)) != lastReadMonth)
						{
							lastReadMonth = calDatabase.get(Calendar.YEAR) * 100
										+ calDatabase.get(Calendar.MONTH);

							if (lstMonth.size() > 0)
							{
								year = getLoadingServiceYear(defaultRealm, lstMonth.get(0).getDate());

								MonthReport month = year.getMonthReport(lstMonth.get(0).getDate());
								month.setDailyItems(lstMonth);
							}

							lstMonth.clear();
						}

						lstMonth.add(session);
					}

					// Stores the final group, which the loop leaves pending.
					if (lstMonth.size() > 0)
					{
						year = getLoadingServiceYear(defaultRealm, lstMonth.get(0).getDate());

						MonthReport month = year.getMonthReport(lstMonth.get(0).getDate());
						month.setDailyItems(lstMonth);
					}
				}

				int iMonth; // This is the service year month. The number starts a one in Sept

				// Prunes daily items from months before the kept window. With a window start of 1
				// February 2021, iTopYear is 2021, so every earlier year loses its daily items,
				// and in 2021 service months 1 to 5 (September to January) lose theirs, since
				// February is service month 6.
				Calendar calDatabase = getThreeLastMonthStartDate();
				Calendar calDate = GregorianCalendar.getInstance();
				calDate.setTime(ServiceReportManager.date2ServiceYear(calDatabase.getTime()));
				int iTopYear = calDate.get(Calendar.YEAR);

				// Remove the daily items of all months before the three last months
				for (YearReport newYear : mlstServiceYears)
				{
					if (newYear.getYear() < iTopYear)
					{
						List<MonthReport> lstMonthReport = newYear.realmGet$mlstMonths();
						for (MonthReport newMonth : lstMonthReport)
						{
							newMonth.removeDailyItems();
						}
					}
					else if (newYear.getYear() == iTopYear)
					{
						iMonth = month2ServiceMonth(calDatabase.get(Calendar.MONTH) + 1); // This is the earliest saved month
						for (int i = 1; i < iMonth; i++)
						{
							newYear.getMonthReport(ServiceReportManager.serviceMonth2Month(i)).removeDailyItems();
						}
					}
				}

				// Update all years from the loaded file version
				for (YearReport newYear : mlstServiceYears) {
					// Each year is brought up from the version the file was written with.
					newYear.updateToNewVersion(iFileVersion);
				}

				HelpFunctions.debugLoading("End loading service");
			}
		}
		catch (FileVersionException ex)
		{
			// Newer-version errors pass through unlogged for the caller to handle.
			throw ex;
		}
		catch (Exception e)
		{
			LogToSD.write("ServiceReportManager.loadFromFileRaw 1", "Exception cought: " + e.getMessage() + (e.getCause() != null ? e.getCause().toString() : "")); //$NON-NLS-1$ //$NON-NLS-2$
			LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(e));
			throw e;
		} finally {
            defaultRealm.close();
        }
	}

	/**
	 * Parses another saved stream into a new unmanaged manager, then merges its years into this
	 * one in a single write. Each incoming year goes to the first existing year whose merge
	 * accepts it, with the window start as cutoff; years no existing year accepts are appended
	 * after the loop. Returns true whenever no exception is thrown.
	 */
	public boolean merge(final JsonParser parser) throws Exception
	{
		final ServiceReportManager rhs = new ServiceReportManager();
		// With a null date the incoming custom items are never taken unless the stream has a CD
		// field.
		rhs.mCustomDate = null;


		// Load the data into a temporary instance to merge from.
		HelpFunctions.syncLog("Data 4");
		rhs.loadFromFileRaw(parser);
		HelpFunctions.syncLog("Data 5");

		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				List<YearReport> lstAddYears = new ArrayList<YearReport>();

				Date dCutoffDate = getThreeLastMonthStartDate().getTime();

				synchronized (mlstServiceYears) {
					for (YearReport yearNew : rhs.mlstServiceYears) {
						boolean bFound = false;
						for (YearReport yearOld : mlstServiceYears) {
							if (yearOld.merge(yearNew, dCutoffDate)) {
								bFound = true;
								break;
							}
						}

						if (!bFound)
							lstAddYears.add(yearNew);
					}

					// Take the custom items from rhs if its custom date is newer
					if (mCustomDate != null && rhs.mCustomDate != null) {
						// Incoming custom items replace the local ones as a set only when both
						// dates exist and the local one is strictly earlier.
						if (mCustomDate.before(rhs.mCustomDate)) {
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
					}
					mlstServiceYears.addAll(lstAddYears);
				}
			}
		});

		return true;
	}

	/**
	 * Version written by saveToFileRaw and the highest version that either loader accepts.
	 */
	public static int getLatestFileVersion()
	{
		return 21;
	}

	/**
	 * Converts a service year to a calendar year: a month value of 9 or more gives the previous
	 * year, matching date2ServiceYear's shift for September to December. (2021, 10) gives 2020 and
	 * (2021, 3) gives 2021.
	 */
	public static int serviceYear2Year(final int iServiceYear, final int iServiceMonth)
	{

		if (iServiceMonth >= 9)
			return iServiceYear - 1;
		else
			return iServiceYear;
	}

	/**
	 * Mutable boolean holder; an anonymous class can capture a final reference to it and still set
	 * the result.
	 */
	public static class BooleanResult
	{
		private boolean result;

		public void setResult(boolean b)
		{
			this.result = b;
		}

		public boolean getResult()
		{
			return result;
		}
	}
}
