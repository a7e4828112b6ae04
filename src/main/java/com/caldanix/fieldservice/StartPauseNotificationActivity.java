/*
 * Runs as a touch-blocking, mostly blank activity launched from notification actions. onCreate
 * dispatches on the intent action to the inherited timer calls, a report send, or a Drive service
 * check. Timer and Drive actions leave finishActivity true, so onResume closes the activity at
 * once. The three report actions clear it so the activity stays open while sendReport builds last
 * month's report text, hands it to SMS, e-mail or a share chooser, marks the month sent, and
 * transferMinutes possibly asks whether leftover minutes should move to the next month. Every path
 * ends in finish(), from onResume, a dialog button, the no-transfer branch or the exception
 * handler.
 */
package com.caldanix.fieldservice;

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

import com.caldanix.fieldservice.backupfactory.GDriveBackupFactory;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.MonthReport;
import com.caldanix.fieldservice.internal.SchoolInfoItem;
import com.caldanix.fieldservice.internal.ServiceReportManager;
import com.caldanix.fieldservice.internal.ServiceSession;
import com.caldanix.fieldservice.internal.Time;
import com.caldanix.fieldservice.ui.TimerActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class StartPauseNotificationActivity extends TimerActivity {
/**
 * Read in onResume, where true closes the activity as soon as it resumes; the report actions clear
 * it so the activity survives until the transfer question is answered.
 */
boolean finishActivity; 	
public StartPauseNotificationActivity() {
        super(0);
        // Set in the constructor so the flag is already in place when the inherited onCreate runs.
        mbIsNotificationActivity = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         // The window ignores touches, so the user cannot interact with this activity during its
         // short life.
         getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
         Intent intent = getIntent();
         // The empty layout is set only on API 23 and above; older versions run with no content
         // view.
         if (Build.VERSION.SDK_INT >= 23)
         {
        	 setContentView(R.layout.empty_main);
         }
        
         // Default for every action, including unknown ones; only the three report branches below
         // override it.
         finishActivity = true;
         
         HelpFunctions.debugLog("From notification, onCreate, action is " + intent.getAction());
         // A launch with no action does nothing here and is simply closed by onResume.
         if ( intent.getAction() != null)
         {
		         if ( intent.getAction().equals("NotificationStartTimer") ) {
		         	startTimer();
		         }
		         else if ( intent.getAction().equals("NotificationContinueTimer") ) {
		         	continueTimer();
		         }
		         else if ( intent.getAction().equals("NotificationPauseTimer") ) {
		         	pauseTimer();
		         }
		         else if ( intent.getAction().equals("NotificationStopTimer") ) {
		        	 HelpFunctions.debugLog("From notification, stop timer");
		        	 stopTimer();
		         }
		         else if (intent.getAction().equals("NotificationSMSReport"))
		         {
		        	 finishActivity = false;	
		        	 sendReport(0);
		         }
		         else if (intent.getAction().equals("NotificationEmailReport"))
		         {
		        	 finishActivity = false;	
		        	 sendReport(1);		        	 
		         }
		         else if (intent.getAction().equals("NotificationShareReport"))
		         {
		        	 finishActivity = false;	
		        	 sendReport(2);		        	 
		         }
		         else if ( intent.getAction().equals("AuthorizeAccount")){
		        	 // Only starts a Drive service check with the application context; the
		        	 // activity itself still finishes in onResume.
		        	 GDriveBackupFactory.testDriveService(getApplicationContext());
		         }
         }
    }
    
    @Override
    protected void onResume() {
    	// finish() is only requested here, so super.onResume() still runs in the same call.
    	if ( finishActivity )
    		finish();
	super.onResume();
}

	/**
	 * sendMode 0 is SMS, 1 is email and 2 is the share chooser. Any other value builds the text
	 * but sends nothing, yet still marks the month sent. Any exception is only printed, and the
	 * activity then closes.
	 */
	@SuppressLint("NewApi")
	private void sendReport(int sendMode)
    {
        // The notification posted under this id is removed before the report is built, so it is
        // cleared even if building or sending then fails.
        NotificationManagerCompat.from(this).cancel(R.string.appbar_scrolling_view_behavior);

       
    		try{
	    		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	
	    		sharedPrefs.getString("inputMode", "hhmm").equals("hhmm");
	            boolean mileages = sharedPrefs.getBoolean("mileageInReport", true);
	            boolean mileageKM = sharedPrefs.getBoolean("mileageKM", true);
	            boolean bReportQuarters = sharedPrefs.getBoolean("checkReport15minPeriods", false);
	            
	            boolean bCustom1 = ServiceReportManager.getInstance(realm).isUsingCustom1();
	            boolean bCustom2 = ServiceReportManager.getInstance(realm).isUsingCustom2();
	            boolean bCustom3 = ServiceReportManager.getInstance(realm).isUsingCustom3();
	            
	            // Standalone month name plus year in the default locale, used both as a line of
	            // the report and in the e-mail subject.
	            SimpleDateFormat monthFormat = new SimpleDateFormat("LLLL yyyy");
	            Calendar calendar = GregorianCalendar.getInstance();
	            
	    	    Date date = new Date();
	    	    // Steps back one month so the report covers the previous calendar month; on the
	    	    // 5th of a month the date becomes the 5th of the month before, and Calendar rolls
	    	    // January back into December of the previous year.
	    	    calendar.add(GregorianCalendar.MONTH, -1);
	    		date.setTime(calendar.getTimeInMillis());
	    	    
	                 StringBuilder msg = new StringBuilder();
	                 
	                 String reportName = sharedPrefs.getString("reportName", null);
	                 
	                 // A null, empty or whitespace-only name adds no header line.
	                 if (reportName != null && reportName.trim().length() > 0)
	                 {
	                 	msg.append(String.format( getString(R.string.publisher_report_name), reportName));
	                 	msg.append("\n");
	                 }
	         		 msg.append(monthFormat.format(date));
	         		 msg.append("\n");
	             	
	             	// The month is found through the service year containing date; the same lookup
	             	// is repeated at the end to mark the month sent.
	             	MonthReport monthReport = ServiceReportManager.getInstance(realm).getServiceYear(realm, date).getMonthReport(date);
	         		ServiceSession item = monthReport.getMonthReport();	                 
	             	msg.append(ServiceSession.getReportToSend(realm, this, item, false, false, true, bReportQuarters, mileageKM, mileages, bCustom1, bCustom2, bCustom3, monthReport.isBethelite()));
	             	
	             	List<SchoolInfoItem> schoolResults = monthReport.getSchoolInfoItem();
	                if ( schoolResults != null )
	                {
	                	// Groups entries that share both name and hours, in first-seen order;
	                	// entries (A,2), (A,2), (B,1) give the groups [A,A] and [B].
	                	ArrayList< ArrayList<SchoolInfoItem> > listGroups = new ArrayList<ArrayList<SchoolInfoItem> >();
	                
	                	for ( SchoolInfoItem  curr: schoolResults )
	                	{
	                		boolean bFoundGroup = false;
	                		for ( ArrayList<SchoolInfoItem> curGroup: listGroups )
	                		{
	                			// Only each group's first entry is compared; the loop does not
	                			// break on a match, but a new group is only created when no group
	                			// matched, so keys are unique and at most one group can match.
	                			if (curGroup.get(0).realmGet$msName().equals(curr.realmGet$msName()) && curGroup.get(0).realmGet$miHours() == curr.realmGet$miHours() )
	                			{
	                				bFoundGroup = true;
	                				curGroup.add(curr);
	                			}
	                		}
	                			
	                		if ( bFoundGroup == false )
	                		{
	                			ArrayList<SchoolInfoItem> newItem = new ArrayList<SchoolInfoItem>();
	                			newItem.add( curr );
	                			listGroups.add( newItem );
	                		}
	                	}
	                	StringBuilder schoolText = new StringBuilder();
	                
	                	for ( ArrayList<SchoolInfoItem>  curItem: listGroups )
	                	{
	                		schoolText.append("\n");
	                		schoolText.append(curItem.get(0).realmGet$msName());
	                		schoolText.append(" ");
	                		// One entry prints as name, space, hours and the hours word; a group
	                		// of three prints as name, space, then 3x followed by the hours of one
	                		// entry and the hours word.
	                		if (curItem.size() > 1)
	                		{
	                			schoolText.append(curItem.size());
	                			schoolText.append("x");
	                		}
	                		schoolText.append(curItem.get(0).realmGet$miHours());
	                		schoolText.append(" ");
	                		schoolText.append(getString(R.string.hours_word));
	                	}
	                	msg.append(schoolText.toString());
	                }
	                
	               if (sendMode == 0) 
	               {
		             	// An empty string is passed on as the number when none is stored.
		             	String reportNumber = sharedPrefs.getString("reportNumber", "");
		             	HelpFunctions.sendStringAsSMS(this, msg.toString(), reportNumber, 0 );
	               }
	               else if ( sendMode == 2)
	               {
	            	   Intent sendIntent = new Intent();
	            	   sendIntent.setAction(Intent.ACTION_SEND);
	            	   sendIntent.putExtra(Intent.EXTRA_TEXT, msg.toString());
	            	   sendIntent.setType("text/plain");
	            	   startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.title_activity_create_service_session_activity)));
	            	   
	               }
	               else if ( sendMode == 1)
	               {
		             	StringBuilder sendTitle = new StringBuilder();
		             	
		             	String bEmailPrefix = sharedPrefs.getString("reportPrefix", null);
		             	if (bEmailPrefix != null && bEmailPrefix.trim().length() > 0)
		             	{
		             		sendTitle.append(bEmailPrefix);
		             		sendTitle.append(" ");
		             	}
		             	sendTitle.append(monthFormat.format(date));
		             	
		             	String reportEMail = sharedPrefs.getString("reportAddr", "");
		             	
		             	HelpFunctions.sendStringAsEMail(this, sendTitle.toString(), msg.toString(), reportEMail, 0 );
	               }
	               // Runs for every sendMode once the send call returns, so the month is marked
	               // sent without waiting for the user to finish sending.
	               ServiceReportManager.getInstance(realm).getServiceYear(realm, date).getMonthReport(date).setSent();
	             	// transferMinutes decides whether the activity finishes at once or only after
	             	// the dialog is answered.
	             	transferMinutes(date);
	             	
    		}
    		
    		catch (Exception e)
    		{
    			// A failure anywhere above skips marking the month sent and the transfer question,
    			// since both come after the throwing call.
    			e.printStackTrace();
    			finish();
    		}
    	 
    }
    
    /**
     * Offers to carry this month's leftover minutes to the first day of the next month; every
     * branch ends by finishing the activity, directly or from a dialog button.
     */
    private void transferMinutes(final Date date)
    {
    	SharedPreferences colorPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	final boolean bReportQuarters = colorPref.getBoolean("checkReport15minPeriods", false);
    	
		  final int minutes = ServiceReportManager.getInstance(realm).getServiceYear(realm, date).getMonth(date).getHours().getMinutes();
		  final int fRemainQuarters = HelpFunctions.getRemaindingMinutesFromQuarters(minutes);
		  // In quarter mode the value from getRemaindingMinutesFromQuarters must be positive,
		  // otherwise any positive minute total qualifies; with nothing to move the activity just
		  // finishes.
		  if ( (bReportQuarters && fRemainQuarters > 0) || ( bReportQuarters == false && minutes > 0) )
		  {
			  AlertDialog.Builder builder = new AlertDialog.Builder(this);
			  // Not cancelable, so the dialog only closes through yes or no, and both buttons
			  // finish the activity.
			  builder.setMessage(getString(R.string.transfer_minutes_text))
				      .setCancelable(false)
				      .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   
				        	   ServiceSession transferItem = new ServiceSession();
				               
				               // The same amount that passed the test above is moved: the quarter
				               // remainder in quarter mode, otherwise all minutes.
				               transferItem.setHours(new Time(bReportQuarters ? fRemainQuarters : minutes));
				               
				               // increment month by 1
				               Calendar tmpCal = GregorianCalendar.getInstance();
				               tmpCal.setTime(date);
				               tmpCal.add(Calendar.MONTH, 1);
				               // The transferred session lands on day 1 of the following month,
				               // whatever day date had.
				               tmpCal.set(Calendar.DAY_OF_MONTH, 1);
				               
				               Date newDate = tmpCal.getTime();
				         
				               transferItem.setDate(newDate);
				               
				               // The next month can fall in a different service year, so that year
				               // is looked up from newDate rather than date.
				               ServiceReportManager.getInstance(realm).getServiceYear(realm, newDate).addServiceSession( transferItem);
				               
				               String strText = String.format(getString(R.string.transferred_hours_text), bReportQuarters ? fRemainQuarters : minutes);
				               
				               // The source month records the transfer with the same text that the
				               // toast shows.
				               ServiceReportManager.getInstance(realm).getServiceYear(realm, date).getMonthReport(date).transferMinutes(strText, bReportQuarters);
				               
				               Toast.makeText(StartPauseNotificationActivity.this, strText, Toast.LENGTH_SHORT).show();

				               HelpFunctions.updateReportWidget(StartPauseNotificationActivity.this);
				               
				               StartPauseNotificationActivity.this.finish();
				           }
				       })
				      .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				                StartPauseNotificationActivity.this.finish();
				           }
				       });
				AlertDialog alert = builder.create();
	 	       alert.show();
		  }	
		  else
			  finish();


    }

}
