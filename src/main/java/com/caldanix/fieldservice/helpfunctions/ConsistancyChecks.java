/*
 * Static helpers that arm or cancel AlarmManager alarms for the monthly report reminder, the daily
 * schedule and visit notifications, scheduled backups and automatic device sync, each driven by
 * values read from the default SharedPreferences. Each scheduler rebuilds the same broadcast
 * PendingIntent (same receiver class and request code) so that a later set replaces, or a cancel
 * removes, the earlier alarm. The class also chains a crash handler that writes stack traces
 * through LogToSD before passing them on, and restarts the launch activity after a lost object or
 * a data import. The rest lists error, export and cache files by name pattern and deletes those
 * older than a cutoff, some on an AsyncTask and some on the caller's thread.
 */
package com.caldanix.fieldservice.helpfunctions;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.caldanix.fieldservice.activities.MinistryAssistantMain;
import com.caldanix.fieldservice.backupsync.SyncReceiver;
import com.caldanix.fieldservice.receivers.ReminderReciever;
import com.caldanix.fieldservice.receivers.ScheduleNotificationReciever;
import com.caldanix.fieldservice.receivers.ScheduleReciever;
import com.caldanix.fieldservice.receivers.VisitNotificationReciever;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.StorageUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Holds only static methods and static crash-handler state, so the handler state is shared by
 * every caller in the process.
 */
public class ConsistancyChecks {
	/**
	 * Set on the first install so later calls to installExceptionHandler return early.
	 */
	private static boolean mbExceptionHandlerSet;
	private static Thread.UncaughtExceptionHandler newUEH;
	/**
	 * The handler that was installed before ours; the new handler forwards every crash to it.
	 */
	private static Thread.UncaughtExceptionHandler defaultUEH;
	
	/**
	 * Schedules a one-shot RTC alarm for ReminderReciever and saves its time under "reminderDate".
	 * A saved date older than about one month and one week (or the default 0) is recomputed;
	 * otherwise the saved time is re-armed as is. bDelayOneMonth forces a recompute and pushes it
	 * a month ahead.
	 */
	public static void setupServiceReportReminder(Context context, boolean bDelayOneMonth){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if(prefs.getBoolean("reportReminder", true)){
			Calendar nextReminder = Calendar.getInstance();
			Calendar threshold = Calendar.getInstance();
			threshold.add(Calendar.MONTH, -1);
			// Adding to DAY_OF_WEEK_IN_MONTH moves the date by whole weeks, so this takes off
			// seven more days.
			threshold.add(Calendar.DAY_OF_WEEK_IN_MONTH, -1);
			nextReminder.setTimeInMillis(prefs.getLong("reminderDate", 0));
			if(nextReminder.before(threshold) || bDelayOneMonth){
				Calendar now = Calendar.getInstance();
				nextReminder.setTimeInMillis(now.getTimeInMillis());
				// Keeps the current minutes and seconds; only the day and hour change. Example:
				// called on 10 March at 09:15 with no delay gives 2 April 18:15, and on 1 March
				// gives 2 March 18:15.
				nextReminder.set(Calendar.DAY_OF_MONTH, 2);
				nextReminder.set(Calendar.HOUR_OF_DAY, 18);
				if(now.get(Calendar.DAY_OF_MONTH) > 2 || bDelayOneMonth){
					nextReminder.add(Calendar.MONTH, 1);
				}
				
			}
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			Intent reminderIntent = new Intent(context, ReminderReciever.class);
			// Request code 56423 with the same receiver yields the same PendingIntent each time,
			// so set() replaces any pending reminder instead of adding another.
			PendingIntent pendingReminderIntent = PendingIntent.getBroadcast(context, 56423, reminderIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			alarmManager.set(AlarmManager.RTC, nextReminder.getTimeInMillis(), pendingReminderIntent);
			// commit() writes synchronously, so the stored date is on disk before the method
			// returns.
			prefs.edit().putLong("reminderDate", nextReminder.getTimeInMillis()).commit();
			
		}
	}
	
	/**
	 * Arms a daily inexact alarm at 08:01 for ScheduleNotificationReciever when
	 * "notificationSchedule" is on (default off), or cancels it otherwise. The PendingIntent is
	 * built first so both branches refer to the same one.
	 */
	public static void setupServiceNotification(Context context, boolean bDelayOneDay){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent notificationIntent = new Intent(context, ScheduleNotificationReciever.class);
		PendingIntent pendingNotificationIntent = PendingIntent.getBroadcast(context, 71638, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		if(prefs.getBoolean("notificationSchedule", false)){
			Calendar now = Calendar.getInstance();
			// Only hours after 8 move to tomorrow. Example: at 14:20 the first alarm is tomorrow
			// 08:01; at 07:15 it is today 08:01. Seconds are left from the current time.
			if(now.get(Calendar.HOUR_OF_DAY) > 8 || bDelayOneDay)
				now.add(Calendar.DAY_OF_YEAR, 1);
			now.set(Calendar.HOUR_OF_DAY, 8);
			now.set(Calendar.MINUTE, 1);
			alarmManager.setInexactRepeating(AlarmManager.RTC, now.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingNotificationIntent);
		}else{
			alarmManager.cancel(pendingNotificationIntent);
		}
		
	}
	
	/**
	 * Same pattern as setupServiceNotification but for VisitNotificationReciever, default on,
	 * request code 43224, and an exact repeating alarm.
	 */
	public static void setupVisitsForTodayNotification(Context context, boolean bDelayOneDay){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent notificationIntent = new Intent(context, VisitNotificationReciever.class);
		PendingIntent pendingNotificationIntent = PendingIntent.getBroadcast(context, 43224, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		if(prefs.getBoolean("notificationVisits", true)){
			Calendar now = Calendar.getInstance();
			if(now.get(Calendar.HOUR_OF_DAY) > 8 || bDelayOneDay)
				now.add(Calendar.DAY_OF_YEAR, 1);
			// Minutes are not reset, so the first trigger keeps the current minute, e.g. called at
			// 14:37 it fires tomorrow at 08:37.
			now.set(Calendar.HOUR_OF_DAY, 8);
			alarmManager.setRepeating(AlarmManager.RTC, now.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingNotificationIntent);
		}else{
			alarmManager.cancel(pendingNotificationIntent);
		}
		
	}
	
	/**
	 * Arms a wake-up alarm for ScheduleReciever when "ScheduleBackup" is on; the alarm is not
	 * cancelled here when it is off, which cancelBackupSchedule handles.
	 */
	public static void setupBackupSchedule(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if(prefs.getBoolean("ScheduleBackup", false)){
			//Set initial alarm
			Calendar tempTime = Calendar.getInstance();
			// Only the hour and minute of the stored "ScheduleTime" are used; with no stored value
			// it falls back to now, which then becomes tomorrow at this time.
			tempTime.setTimeInMillis(prefs.getLong("ScheduleTime", tempTime.getTimeInMillis()));
			Calendar nextAlarm = Calendar.getInstance();
			nextAlarm.set(Calendar.HOUR_OF_DAY, tempTime.get(Calendar.HOUR_OF_DAY));
			nextAlarm.set(Calendar.MINUTE, tempTime.get(Calendar.MINUTE));
			Calendar now = Calendar.getInstance();
			if(now.after(nextAlarm))
				nextAlarm.add(Calendar.DAY_OF_YEAR, 1);
			
			//Find frequency
			int frequency = prefs.getInt("ScheduleFreq", 7);
			
			//Set alarm
			Intent intent = new Intent(context, ScheduleReciever.class);
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 
			          PendingIntent.FLAG_IMMUTABLE);
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			// Interval is frequency days in milliseconds; the 60L makes the product long, e.g. the
			// default 7 gives 604,800,000 ms.
			am.setRepeating(AlarmManager.RTC_WAKEUP, nextAlarm.getTimeInMillis(), 60L * 60 * 1000 * 24 * frequency, sender);
		}
	}
	
	/**
	 * Builds an Intent and request code 0 equal to setupBackupSchedule's, so the PendingIntent
	 * matches and cancel removes that alarm.
	 */
	public static void cancelBackupSchedule(Context context){
		Intent intent = new Intent(context, ScheduleReciever.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 
		          PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}
	
	/**
	 * With "syncMode" set to "auto", arms a repeating wake-up alarm for SyncReceiver every
	 * "syncTime" hours; any other mode cancels it using a matching PendingIntent.
	 */
	public static void setupSyncDevices(Context context, boolean bDelay5Min){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if(prefs.getString("syncMode", "manual").equals("auto")){
	    	// syncTime is stored as a string, so it is parsed here; the default "3" means a first
	    	// sync in 3 hours and a 10,800,000 ms interval.
	    	int frequency = Integer.parseInt(prefs.getString("syncTime", "3"));
			//Set initial alarm
			Calendar nextSync = Calendar.getInstance();
			nextSync.add(Calendar.HOUR_OF_DAY, frequency);	
			if(bDelay5Min){
				nextSync.add(Calendar.MINUTE, 5);
			}
			//Set alarm
			Intent intent = new Intent(context, SyncReceiver.class);
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 
			          PendingIntent.FLAG_IMMUTABLE);
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			am.setRepeating(AlarmManager.RTC_WAKEUP, nextSync.getTimeInMillis(), 60 * 60 * 1000 * frequency, sender);
		}else{
			Intent intent = new Intent(context, SyncReceiver.class);
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 
			          PendingIntent.FLAG_IMMUTABLE);
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(sender);
		}
	}
	    
	
	
	/**
	 * Wraps the current default handler once per process; the guard needs all three fields set, so
	 * a cleared field lets a later call install again.
	 */
	public static void installExceptionHandler(){
		// only install the handler once
		if (mbExceptionHandlerSet && defaultUEH != null && newUEH != null)
			return;

		mbExceptionHandlerSet = true;
		
		// save old handler
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();

		// define new handler
		newUEH = new Thread.UncaughtExceptionHandler()
		{
			// Logs the full stack trace, then the cause and message when present, before
			// forwarding so the normal crash handling still runs.
			public void uncaughtException(Thread t, Throwable e)
			{

				final StringWriter result = new StringWriter();
				final PrintWriter printWriter = new PrintWriter(result);
				e.printStackTrace(printWriter);
				LogToSD.write("Exception!\n", result.toString());
				if (e.getCause() != null)
					LogToSD.write("Cause:\n", e.getCause().toString());
					
				if (e.getMessage() != null)
					LogToSD.write("Message:\n", e.getMessage());
				
				// forward exception on to original exception handler
				// for regular crash report handling
				defaultUEH.uncaughtException(t,e);

			}
		};	

		// install
		Thread.setDefaultUncaughtExceptionHandler(newUEH);
	}

	
	
	/**
	 * Returns true when a relaunch of the package's launch activity was started or attempted for a
	 * null object, telling the caller to stop its own work; returns false when the object is
	 * present or no activity is given.
	 */
	public static boolean restartIfNull(Object objectToTest, Activity activityToRestart)
	{
		boolean bRestarting = false;

		if (objectToTest == null && activityToRestart != null)
		{
			try{Log.d("Ministry Assistant", "Do restart");
			
			// Clears the autobackup flag before relaunching, so the restarted main screen does not
			// start a backup.
			MinistryAssistantMain.mbDoAutobackup = false;
			Intent i = activityToRestart.getBaseContext().getPackageManager()
					.getLaunchIntentForPackage( activityToRestart.getBaseContext().getPackageName() );
		// CLEAR_TOP removes activities above the launch activity if it is already in the task.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activityToRestart.startActivity(i);
			bRestarting = true;
			}
			catch (Exception ex)
			{
				LogToSD.write("restartIfNull",String.valueOf(ex.getCause()));
				// Still reports true after a failure so the caller treats the state as unusable.
				bRestarting = true;
			}
		}

		return bRestarting;
	}
	
	/**
	 * Consumes the "DataImported" flag and relaunches the app so screens reload the imported data;
	 * returns true if a restart was started or an error occurred.
	 */
	public static boolean restartIfImported(Activity activityToRestart)
	{
		boolean bRestarting = false;

		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activityToRestart.getBaseContext());
			
			if (prefs.getBoolean("DataImported", false))
			{
				//Reset flag
				prefs.edit().putBoolean("DataImported", false).commit();
				
				//Restart 
				Intent i = activityToRestart.getBaseContext().getPackageManager()
						.getLaunchIntentForPackage( activityToRestart.getBaseContext().getPackageName() );
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activityToRestart.startActivity(i);
				bRestarting = true;
			}
		}
		catch (Exception ex)
		{
			LogToSD.write("restartIfImported",String.valueOf(ex.getCause()));
			bRestarting = true;
		}


		return bRestarting;
	}
	
	
	/**
	 * Deletes every error file only for version codes 1 to 334; 0 means the version lookup failed
	 * and nothing is deleted.
	 */
	public static void testAndDeleteOldErrorFiles(Context context){
		
		final int softwareVersion = getSoftwareVersion(context);
		
		if(softwareVersion > 0 && softwareVersion <= 334){
			deleteAllErrorFiles(context);
		}
		
	}
	
	public static void deleteAllErrorFiles(final Context context){
		// Local AsyncTask so file deletion runs off the caller's thread; it captures the final
		// context parameter.
		class DeleteErrorFilesTask extends AsyncTask<Void, Void, Void>{
		    protected Void doInBackground(Void... nothing) {
		    	try{	    	
		    		final ArrayList<String> allErrorFiles = getAllErrorFiles(context);
		
		    		for (String filePath : allErrorFiles) {
		    			final File fToDelete = new File(filePath);
		    			// The boolean result of delete() is ignored, so files that cannot be
		    			// removed are skipped silently.
		    			fToDelete.delete();
		    		}
		    	}catch (Exception ex) {
		    		LogToSD.write(ex.getMessage(), HelpFunctions.getStackTrace(ex));
		    	}
		    	return null;
		    }
		}
		
		new DeleteErrorFilesTask().execute();
	}
	
	public static void deleteOldErrorFiles(final Context context){
    	class DeleteErrorFilesTask extends AsyncTask<Void, Void, Void>{
		    protected Void doInBackground(Void... nothing) {
		    	try{
			    	// Cutoff is one calendar month back; only error files last modified before it
			    	// are removed.
			    	Calendar keepPeriod = Calendar.getInstance();
			    	keepPeriod.add(Calendar.MONTH, -1);
			    	long lkeepPeriod = keepPeriod.getTimeInMillis();
			    		    	
			    	
		    		final ArrayList<String> allErrorFiles = getAllErrorFiles(context);
		
		    		for (String filePath : allErrorFiles) {
		    			final File fToDelete = new File(filePath);
		    			if(fToDelete.lastModified() < lkeepPeriod)
		    				fToDelete.delete();
		    		}
		    	}catch (Exception ex) {
		    		LogToSD.write(ex.getMessage(), HelpFunctions.getStackTrace(ex));
		    	}
		    	return null;
		    }
		}
    	
    	new DeleteErrorFilesTask().execute();
    	
	}
	
	/**
	 * Runs on the caller's thread, unlike the error-file cleanups, and removes export files
	 * modified more than two days ago.
	 */
	public static void deleteAllOldExportFiles(final Context context){
		try{
			Calendar keepPeriod = Calendar.getInstance();
	    	keepPeriod.add(Calendar.DAY_OF_YEAR, -2);
	    	long lkeepPeriod = keepPeriod.getTimeInMillis();
	    	
	    	final ArrayList<String> allExportFiles = getAllExportFiles(context);
	
	    	for (String filePath : allExportFiles) {
	    		final File fToDelete = new File(filePath);
	    		if(fToDelete.lastModified() < lkeepPeriod)
	    			fToDelete.delete();
	    	}
    	}catch (Exception ex) {
    		LogToSD.write(ex.getMessage(), HelpFunctions.getStackTrace(ex));
    	}
	}
	
	public static void deleteAllOldCacheFiles(final Context context){
		try{
			Calendar keepPeriod = Calendar.getInstance();
	    	keepPeriod.add(Calendar.DAY_OF_YEAR, -2);
	    	long lkeepPeriod = keepPeriod.getTimeInMillis();
	    	
	    	final ArrayList<String> allCacheFiles = getAllCacheFiles(context);
			// getAllCacheFiles returns null when the cache folder is missing or listing fails, so
			// this check skips deletion in that case.
			if(allCacheFiles != null){
		    	for (String filePath : allCacheFiles) {
		    		final File fToDelete = new File(filePath);
		    		if(fToDelete.lastModified() < lkeepPeriod)
		    			fToDelete.delete();
		    	}
	    	}
    	}catch (Exception ex) {
    		LogToSD.write(ex.getMessage(), HelpFunctions.getStackTrace(ex));
    	}
	}
	
	/**
	 * Returns the package versionCode, or 0 when the package name cannot be found.
	 */
	public static int getSoftwareVersion(Context context){
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
	                context.getPackageName(), 0);
			return info.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	    	return 0;
	    } 
	}
	
	/**
	 * Lists error file paths in the error directory; returns null when the directory does not
	 * exist or any exception occurs, and an empty list when nothing matches.
	 */
	public static ArrayList<String> getAllErrorFiles(Context context){
		try{
			final File dir = new File(StorageUtils.getErrorFileDirectory(context));
			if(dir.isDirectory() == false){
				return null;
			}
	
			class BackupFileFilter implements FilenameFilter {
			    public boolean accept(File dir, String name) {
			        // Example: "error1.log" and "error.txt" pass, while "error" fails the length
			        // test and "error1.bak" fails the suffix test.
			        return  name.length() > "error".length() && 
			        		name.startsWith("error") && 
			        		(name.endsWith(".txt") || name.endsWith(".log"));
			    }
			}
	
			final String[] fileFileRaw = dir.list(new BackupFileFilter());
			String sSetPath = StorageUtils.getErrorFileDirectory(context);
			// Adds a separator only when missing so each path is the directory plus the file name.
			if(sSetPath.endsWith("/")==false) sSetPath+="/";
	
			final ArrayList<String> result = new ArrayList<>();
			for (String file : fileFileRaw) {
				result.add(sSetPath + file);
			}
			return result;
		}catch (Exception ex) {
    		LogToSD.write("getAllErrorFiles", HelpFunctions.getStackTrace(ex));
    		return null;
    	}
	}
	
	/**
	 * Lists MAPerson or MATerritory backup and export files in the temp directory, returning null
	 * on any exception.
	 */
	public static ArrayList<String> getAllExportFiles(Context context){
		try{
			class BackupFileFilter implements FilenameFilter {
			    public boolean accept(File dir, String name) {
			        
			    	return  (name.startsWith("MAPerson") || name.startsWith("MATerritory")) && 
			        		(name.endsWith(".mabackup") || 
			        		name.endsWith(".mab") || 
			        		name.endsWith(".mae") || 
			        		name.endsWith(".maexport"));
			    }
			}
				
			// File.list returns null when the path is not a readable directory; the loop then
			// throws and the catch returns null.
			final String[] fileFileRaw = new File(StorageUtils.getTempFileDirectory(context)).list(new BackupFileFilter());
			String sPath = StorageUtils.getTempFileDirectory(context);
	
			final ArrayList<String> result = new ArrayList<>();
			for (String file : fileFileRaw) {
				// Paths are the temp directory string concatenated with the name, with no
				// separator added here.
				result.add(sPath + file);
			}
			return result;
		}catch (Exception ex) {
    		LogToSD.write("getAllExportFiles", HelpFunctions.getStackTrace(ex));
    		return null;
    	}
	}
	
	/**
	 * Lists every entry in the "cache" folder under the temp directory, subfolders included, since
	 * the filter accepts any name.
	 */
	public static ArrayList<String> getAllCacheFiles(Context context){
		try{
			final File dir = new File(StorageUtils.getTempFileDirectory(context), "cache");
			if(dir.isDirectory() == false){
				return null;
			}
	
			class BackupFileFilter implements FilenameFilter {
			    public boolean accept(File dir, String name) {
			        return  true;
			    }
			}
	
			final String[] fileFileRaw = dir.list(new BackupFileFilter());
			String sSetPath = StorageUtils.getTempFileDirectory(context) + "cache/";
	
			final ArrayList<String> result = new ArrayList<>();
			for (String file : fileFileRaw) {
				result.add(sSetPath + file);
			}
			return result;
		}catch (Exception ex) {
    		LogToSD.write("getAllCacheFiles", HelpFunctions.getStackTrace(ex));
    		return null;
    	}
	}
	
}
