/*
 * Handles actions fired from the timer notification without showing a screen of its own. Timer
 * actions run the inherited TimerActivity operations and close at once. Report actions build the
 * previous month's service report and hand it to SMS, email, a share chooser or other report
 * intents. The authorize action picks a Google account for Drive backup. The finishActivity flag
 * is set in onCreate and read in onResume, and it decides whether the activity closes immediately
 * or stays alive for a dialog, chooser or account picker; after a report, transferMinutes decides
 * when to close.
 */
package com.caldanix.fieldservice.activities;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.TimerActivity;
import com.caldanix.fieldservice.backupsync.GDriveBackupFactory;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.ShareUtils;
import com.caldanix.fieldservice.internal.report.MonthReport;
import com.caldanix.fieldservice.internal.report.SchoolInfoItem;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.internal.report.Time;
import com.caldanix.fieldservice.internal.report.YearReport;
import com.caldanix.fieldservice.utils.DateUtils;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.ReportUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class StartPauseNotificationActivity extends TimerActivity{
	
	/**
	 * Request code that onActivityResult matches to recognise the result of the Drive account
	 * picker.
	 */
	private static final int REQUEST_ACCOUNT_PICKER_GOOGLE_DRIVE = 3;

	/**
	 * True for actions that need no further UI, in which case onResume closes the activity; report
	 * and authorize actions clear it so a dialog, chooser or picker can stay on screen.
	 */
	boolean finishActivity;

    public StartPauseNotificationActivity () {
        super(0);
        mbIsNotificationActivity = true;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window ignores touches, so taps pass through to whatever lies underneath while this
		// activity is briefly alive.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		Intent intent=getIntent();

        // An empty layout is set only from API 23 on; on older versions the activity has no
        // content view.
        if (Build.VERSION.SDK_INT >= 23 ){
            setContentView(R.layout.empty_layout);
        }

        // Defaults to closing; the branches below clear it before their work starts whenever the
        // activity must outlive onResume.
        finishActivity = true;
        
        // A null action or an unmatched action string does nothing here, so onResume simply closes
        // the activity.
        if (intent.getAction() != null) {
        	if (intent.getAction().equals("NotificationStartTimer"))
        		startTimer();
        	else if (intent.getAction().equals("NotificationContinueTimer"))
        		continueTimer();
	        else if (intent.getAction().equals("NotificationPauseTimer"))
	    		pauseTimer();
	        else if (intent.getAction().equals("NotificationStopTimer"))
	    		stopTimer();
	        else if (intent.getAction().equals("NotificationSMSReport")){
	    		finishActivity = false;
        		// The type codes passed to sendReport are 0 for SMS, 1 for email, 2 for a
        		// plain-text share, and 3 and 4 for the two ReportUtils share intents.
        		sendReport(0);
	        }
	        else if (intent.getAction().equals("NotificationEmailReport")){
	    		finishActivity = false;
        		sendReport(1);
	        }
	        else if (intent.getAction().equals("NotificationHourglassReport")){
	    		finishActivity = false;
        		sendReport(3);
	        }
	        else if (intent.getAction().equals("NotificationJWSPublisherReport")){
	    		finishActivity = false;
				sendReport(4);
	        }
	        else if (intent.getAction().equals("NotificationShareReport")){
	    		finishActivity = false;
        		sendReport(2);
	        }
	        else if (intent.getAction().equals("AuthorizeAccount")){
	    		finishActivity = false;
	    		initDriveProcess();
	        }
        }        

    }

		
	/**
	 * The stored account name decides the path. With no name, the account picker starts and the
	 * flow continues in onActivityResult. With a name, the Drive service is tested at once and the
	 * activity closes. Any exception is logged and also closes the activity, so it is not left
	 * open with nothing on screen.
	 */
	private void initDriveProcess(){
		try {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			String accountName = sharedPref.getString("accountName", null);
			
			if (accountName == null){
				// The credential is scoped to drive.file, which limits access to files the app
				// creates or opens; here it is used only to build the picker intent.
				GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, Arrays.asList("https://www.googleapis.com/auth/drive.file"));
				startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER_GOOGLE_DRIVE);
			}
			else{
				GDriveBackupFactory.testDriveService(getApplicationContext());
				finish();
			}
		} catch (Exception e) {
			LogToSD.write("initDriveProcess", e.getMessage() + HelpFunctions.getStackTrace(e));
			finish();
		}
	}
    

	/**
	 * finish() is requested before super.onResume(); when finishActivity is false the activity
	 * stays and waits for its dialog or picker.
	 */
	protected void onResume() {
		if (finishActivity)
			finish();
		
		super.onResume();
	}
	
	/**
	 * Saves a non-empty picked account name and then tests the Drive service; a cancelled or empty
	 * pick stores nothing. finish() runs for every request code and result, so the activity never
	 * outlives the picker.
	 */
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case REQUEST_ACCOUNT_PICKER_GOOGLE_DRIVE:
	            if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {			            	
			        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			        if (accountName != null && accountName.length() > 0){
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		                SharedPreferences.Editor editor = settings.edit();			
		                // commit() writes synchronously, so the name is persisted before the Drive
		                // test starts and before the activity finishes.
		                editor.putString("accountName", accountName).commit();			                
						GDriveBackupFactory.testDriveService(getApplicationContext());
			        }

	            }
				break;
		}
		finish();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressLint("NewApi")
	private void sendReport(int type){
		NotificationManagerCompat notificationManager =	NotificationManagerCompat.from(this);
        // Dismisses the notification posted under this id before the report is built.
        notificationManager.cancel(R.string.appbar_scrolling_view_behavior);
        
        try{
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext()); 
            // minutesInput is true when the input mode preference is "hhmm", which is also its
            // default; only type 3 uses it.
            String inputMode = sharedPref.getString("inputMode","hhmm");
            boolean minutesInput = inputMode.equals("hhmm");
            boolean sendDistance = sharedPref.getBoolean("mileageInReport", true);            
            boolean isKM = sharedPref.getBoolean("mileageKM", true);            
            
    	    
    	    boolean projectHour1ShareReport = ServiceReportManager.getInstance(realm).isUsingCustom1();
	        boolean projectHour2ShareReport = ServiceReportManager.getInstance(realm).isUsingCustom2();
	        boolean projectHour3ShareReport = ServiceReportManager.getInstance(realm).isUsingCustom3();	        
        	        
	        // Formats a date as the standalone full month name followed by a four-digit year; the
	        // result is the report header and part of the email subject.
	        DateFormat df = new SimpleDateFormat("LLLL yyyy");
	        Calendar cal = Calendar.getInstance();
	        Date date = new Date();
	        // Steps one month back from now. Calendar clamps the day, so running on the 31st when
	        // the previous month has 30 days gives the 30th. The resulting date selects the year
	        // and month reports below.
	        cal.add(Calendar.MONTH, -1);
        	date.setTime(cal.getTimeInMillis());
        	
        	
        	YearReport year = ServiceReportManager.getInstance(realm).getServiceYear(realm, date);
        	MonthReport month = year.getMonthReport(date);
	        ServiceSession s = month.getMonthReport();
	        
	        // Its negation is passed as the last argument of getReportToSend.
	        final boolean sendOnlyBeenOutInMinistry = ReportUtils.sendOnlyBeenOutInMinistry(year, month);
	        String reportMessage = null;
	                
        	StringBuilder report = new StringBuilder();
        	String fromMessage = sharedPref.getString("reportName", null); 
        	// The sender line is added only when the name preference holds non-whitespace text.
        	if (fromMessage != null && fromMessage.trim().length() > 0){
        		report.append(String.format(getString(R.string.strReportFrom), fromMessage));
        		report.append("\n");
        	}
        	        	
        	report.append(df.format(date)).append("\n");
        	reportMessage = ServiceSession.getReportToSend(realm, this, s, false, false, true, false, isKM, sendDistance, projectHour1ShareReport, projectHour2ShareReport, projectHour3ShareReport, month.isBethelite(), !sendOnlyBeenOutInMinistry);
        	        	
        	report.append(reportMessage);

	        // School items are merged into groups that share both name and hours, kept in order of
	        // first appearance. For example, three items "A" with 2 hours and one item "B" with 1
	        // hour produce the lines "A 3x2" and "B 1", each followed by the small hours label.
	        List<SchoolInfoItem> schoolInfoItems = month.getSchoolInfoItem();
	        if (schoolInfoItems != null){
            	ArrayList<ArrayList<SchoolInfoItem>> groupedItems = new ArrayList<ArrayList<SchoolInfoItem>>();
            	for (SchoolInfoItem item : schoolInfoItems){
            		boolean foundGroup = false;
	            	for (ArrayList<SchoolInfoItem> group : groupedItems){
	            		// Groups are unique by name and hours, so at most one group matches and
	            		// each item is added only once.
	            		if (group.get(0).realmGet$msName().equals(item.realmGet$msName()) && group.get(0).realmGet$miHours() == item.realmGet$miHours()){
	            			foundGroup = true;
	            			group.add(item);
	            		}
	            	}
            	
            		if (!foundGroup){
            			ArrayList<SchoolInfoItem> newGroup = new ArrayList<SchoolInfoItem>();
            			newGroup.add(item);
            			groupedItems.add(newGroup);
            		}
            	}
            	
            	StringBuilder sb = new StringBuilder();
            	for (ArrayList<SchoolInfoItem> group : groupedItems){
            		sb.append("\n");
	        		sb.append(group.get(0).realmGet$msName());
	        		sb.append(" ");
	        		// The count prefix appears only for groups of two or more items.
	        		if (group.size() > 1){
	        			sb.append(group.size());
	        			sb.append("x");
	        		}
	
	        		sb.append(group.get(0).realmGet$miHours());
	        		sb.append(" ");
	        		sb.append(getString(R.string.strHoursSmall));
	        	}
            	report.append(sb.toString());
	        }

        	if (type == 0){
            	// The SMS number falls back to an empty string when no preference is stored.
            	String sendPhoneNumber = sharedPref.getString("reportNumber", ""); 
            	ShareUtils.sendStringAsSMS(this, report.toString(), sendPhoneNumber, 0);
        	}
        	else if (type == 2){
        		Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, report.toString());
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.lblShare)));
			}
        	else if (type == 3){
	       		Calendar cal2 = Calendar.getInstance();
	       		// This Calendar copy of the report month is handed to the share helper together
	       		// with the month's session.
	       		cal2.setTime(date);
	       	 	startActivity(ReportUtils.shareToHourglass(this, month.getMonthReport(), cal2, minutesInput));
        	}
        	else if (type == 4){
        		Calendar cal2 = Calendar.getInstance();
        		cal2.setTime(date);
        		
        		YearReport yearsReport = ServiceReportManager.getInstance(realm).getServiceYear(realm, date);
        		// Calendar.MONTH is zero-based, so adding 1 gives a month number from 1 to 12; a
        		// February date yields 2.
        		Intent shareTo = ReportUtils.shareToNwPublisher(this, yearsReport.getMonth(date), yearsReport.getMonthReport(cal2.get(Calendar.MONTH) + 1), ServiceReportManager.getInstance(realm));
				startActivity(Intent.createChooser(shareTo, getResources().getText(R.string.lblShare)));	       	 	
        	}
        	else if (type == 1){
        			// The email subject is the optional prefix plus a space, followed by the
        			// formatted month; the body is the full report text.
        			StringBuilder sb = new StringBuilder();
        			String mailPrefix = sharedPref.getString("reportPrefix", null); 
	        		if (mailPrefix != null && mailPrefix.trim().length() > 0)
	        			sb.append(mailPrefix).append(" ");
	        			          		
	        		sb.append(df.format(date));
	        		String sendEmailAddress = sharedPref.getString("reportAddr", ""); 
	        		
	        		ShareUtils.sendStringAsEMail(this, sb.toString(), report.toString(), sendEmailAddress, 0);
	            
        	}
    		
    		// The month is marked as sent once the SMS or intent has been started; the service
    		// year is looked up again for the same date.
    		ServiceReportManager.getInstance(realm).getServiceYear(realm, date).getMonthReport(date).setSent();
	
			// transferMinutes finishes the activity itself, either immediately or after the user
			// answers.
			transferMinutes(date);	
        
        }catch (Exception e) {
			e.printStackTrace();
			finish();
		}
    }


	/**
	 * Reads the month's total minutes. When the total is positive, a dialog that cannot be
	 * cancelled asks whether to carry the minutes forward; otherwise the activity closes at once.
	 */
	private void transferMinutes(final Date date){
    	final YearReport year = ServiceReportManager.getInstance(realm).getServiceYear(realm, date);
    	final int minutes = year.getMonth(date).getHours().getMinutes();
		final int moreMinutes = DateUtils.getRemaindingMinutesFromQuarters(minutes);
	
		
		if (minutes > 0){
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.lblTransferMinutes))
			       .setCancelable(false)
			       .setPositiveButton(getString(R.string.lblYes), new DialogInterface.OnClickListener() {
			           public void onClick(final DialogInterface dialog, final int id) {

			        	   // Carry the minutes over to the first day of the next month
			        	   ServiceSession s = new ServiceSession();
			        	   s.setHours(new Time(minutes));
			        	   
				        	Calendar cal = Calendar.getInstance();
				        	// Moves to the following month and then to its first day, keeping the
				        	// time of day; a date on the 15th becomes the 1st of the next month.
				        	cal.setTime(date);
				        	cal.add(Calendar.MONTH, 1);
				        	cal.set(Calendar.DAY_OF_MONTH, 1);
				        	Date nextMonth = cal.getTime();
				        	s.setDate(nextMonth);
				        	
				    		// The service year is looked up for nextMonth, so the session lands in
				    		// whichever year the next month belongs to, even across a year
				    		// boundary.
				    		ServiceReportManager.getInstance(realm).getServiceYear(realm, nextMonth).addServiceSession(s);
			        	   
				            String infoMessage = String.format(getString(R.string.infoTransferredMinutes), minutes);
				            
				            // The same info text is passed to the source month and shown as the
				            // toast, so both carry the transferred count.
				            ServiceReportManager.getInstance(realm).getServiceYear(realm, date).getMonthReport(date).transferMinutes(infoMessage, false);

							Toast.makeText(StartPauseNotificationActivity.this, infoMessage, Toast.LENGTH_SHORT).show();

					        // The report widget is refreshed so it shows the changed totals before
					        // the activity closes.
					        HelpFunctions.updateReportWidget(StartPauseNotificationActivity.this);
	 
					        StartPauseNotificationActivity.this.finish();
			        	   
			           }
			       })
			       .setNegativeButton(getString(R.string.lblNo), new DialogInterface.OnClickListener() {
			           public void onClick(final DialogInterface dialog, final int id) {
			                // Declining leaves both months unchanged and closes the activity.
			                dialog.cancel();
			                StartPauseNotificationActivity.this.finish();
			           }
			       });
			AlertDialog alert = builder.create();  
			alert.show();
		}
		else{
			finish();
		}
	
	}


}
