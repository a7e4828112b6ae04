/*
 * Runs the app's main screen. On creation it compares the stored app version, migrates preferences
 * and then takes one of two paths. When the legacy Ministry.obj and Service.obj files are gone, it
 * runs throttled consistency checks on the Realm data. Otherwise it wipes Realm, loads those files
 * through FileManager and handles the result codes in a callback. It then builds the card list,
 * the service timer area, the floating add button and the last-sync label. Sync and Drive backup
 * run through permission-checked dispatcher calls, account-chooser activities and
 * onActivityResult, which routes on request codes. Static fields carry sync state and throttle
 * timestamps across activity recreations within one process.
 */
package com.caldanix.fieldservice.activities;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.nordavo.cardsui.views.CardUI;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldanix.fieldservice.MinistryAssistant;
import com.caldanix.fieldservice.QuickSetupActivity;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.backupsync.GDriveBackupFactory;
import com.caldanix.fieldservice.dialogs.ChangeLogDialogFragment;
import com.caldanix.fieldservice.dialogs.LoadFileErrorDlg;
import com.caldanix.fieldservice.utils.ColorUtils;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.backupsync.MinistryScheduleSync;
import com.caldanix.fieldservice.utils.NetworkUtils;
import com.caldanix.fieldservice.utils.PerfToSD;
import com.caldanix.fieldservice.helpfunctions.ProfileHelpers;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.utils.FileVersionException;
import com.caldanix.fieldservice.utils.StorageUtils;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.report.MinistryPlannerManager;
import com.caldanix.fieldservice.internal.report.MinistryPlannerYear;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.report.PublicationManager;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.backupsync.SyncManager;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.internal.report.YearReport;
import com.caldanix.fieldservice.dialogs.DontShowAgainDialog;
import com.caldanix.fieldservice.ui.Fab;
import com.caldanix.fieldservice.ui.ThemeManager;
import com.caldanix.fieldservice.activities.base.TimerActivity;
import com.caldanix.fieldservice.activities.settings.ConvertCustomItemActivity;
import com.caldanix.fieldservice.ui.nowcards.EnableBackupsCard;
import com.caldanix.fieldservice.ui.nowcards.NowCardListCreator;
import com.caldanix.fieldservice.ui.nowcards.UpdateCardsInterface;
import com.sbgapps.simplenumberpicker.utils.ThemeUtil;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import net.steamcrafted.loadtoast.LoadToast;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Acts as the click listener for the timer buttons, as the callback for the enable-backups card,
 * and as the target of card refresh requests.
 */
public class MinistryAssistantMain extends TimerActivity implements View.OnClickListener, EnableBackupsCard.OnBackupClickInterface, UpdateCardsInterface {
	
	/**
	 * Built in code in onCreateOptionsMenu; light themes recolour its text views there.
	 */
	private SearchView 							mSearchView;
	/**
	 * The search action item; onKeyDown expands it when the hardware search key is pressed.
	 */
	private MenuItem 							mSearchMenuItem;
	/**
	 * Added only when syncMode is not "disabled"; while a sync runs its action view is a progress
	 * spinner.
	 */
	private MenuItem							mSyncMenuItem;
	/**
	 * Filled once per process in onCreate and later passed to ConsistancyChecks.restartIfNull
	 * before most activity results are handled.
	 */
	public static String 						sVersionNumber;
	
	/**
	 * Callback for the Drive backup factory. A non-null intent is an authorization screen, started
	 * with request code 6; onActivityResult retries the backup on OK and otherwise opens the
	 * account chooser. A null intent means no account is known, so a drive.file-scoped credential
	 * is built and its chooser is started with request code 5, which stores the chosen account.
	 */
	GDriveBackupFactory.IRequestAuthorization listener = new GDriveBackupFactory.IRequestAuthorization() {

		@Override
		public void onRequestAuthorization(Intent intent, boolean bAlreadyHasAccount) {

			if (intent != null)
			{
				startActivityForResult(intent, 6);
			}
			else
			{
				//if we don't have an account, ask for it!
				credential = GoogleAccountCredential.usingOAuth2(MinistryAssistantMain.this, Arrays.asList(new String[] {"https://www.googleapis.com/auth/drive.file"}));
				
				if (credential != null)
				{
					Intent chooseAccountIntent = credential.newChooseAccountIntent();
					if (chooseAccountIntent != null)
					{
						startActivityForResult(chooseAccountIntent, 5);
					}
				}
			}
		}
	};

	/**
	 * Day of year of the last schedule sync in this process; -1 means none yet.
	 * syncMinistrySchedule uses it to sync at most once per calendar day.
	 */
	private static int 							miLastMinistryScheduleSyncDate = -1;
	/**
	 * Time of the last automatic backup written in onDestroy; it limits those backups to one per
	 * 30 minutes.
	 */
	private static Date							autoBackupTime;

	/**
	 * Reused by the request 4 and request 6 result handlers when it is already set, so the same
	 * credential supplies the account chooser.
	 */
	private GoogleAccountCredential credential;
	
	private TextView							mTxtLastSyncTime;
	/**
	 * Static, so it survives recreation of the activity. doSyncDevice sets it and the
	 * sync-complete callback clears it; while it is true, card clicks are blocked and the sync
	 * menu item shows a spinner.
	 */
	private static boolean						mbIsSyncing = false;
	/**
	 * Checked on return from the settings screen (request 1335); when set, it forces sync
	 * re-registration and an immediate sync.
	 */
	public static boolean						mbChangedThatShouldUpdateSync = false;
	public static boolean						mbChangedThatShouldRestart = false;
	/**
	 * Cleared when loading the legacy files fails or is denied, which keeps onDestroy from writing
	 * an automatic backup; a successful load sets it again.
	 */
	public static boolean 						mbDoAutobackup = true;
	/**
	 * Makes the background cleanup of old export and cache files run once per process.
	 */
	private static boolean 						mbDeleteOldFiles = true;
	/**
	 * Start time of the last run of doALotOfTestingAndFixing; those checks repeat only after 24
	 * hours.
	 */
	private static Date							lastTestTime = null;
	/**
	 * onCreate re-runs testSyncDevices only when this is null or more than 12 hours old.
	 */
	private static Date							mLastTimeSyncChecked = null; 
	
	private View								serviceTimerLayout;
	private TextView							txtServiceTimerTitle;
	
	/**
	 * When true and no card applies, showCards shows example cards instead of the empty view.
	 */
	private boolean 						mbFirstTimeEver = false;
	
	private CardUI mCardView;
	
	private View emptyView;
	
	public MinistryAssistantMain() {
		// main layout
		super(2131493033);
	}

	/**
	 * The version check and preference migration run before super.onCreate, so every later step
	 * sees the migrated keys. bUpdated gates all one-time upgrade work below. bStartedForImport
	 * suppresses prompts that would get in the way of opening a data link.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		LogToSD.write("syncLog", "Create MinistryAssistantMain 1");
				
		setIfFirstPage();
		
		//Make sure the version number is updated by now!
		int iOldVersion = HelpFunctions.getOldVersion(this);
		boolean bUpdated = HelpFunctions.updateVersion(this);
		
		updatePreferences(bUpdated, iOldVersion);
		super.onCreate(savedInstanceState);
		
		PerfToSD.start();
		
		// Read once here and used by showCards to choose example cards over the empty view.
		mbFirstTimeEver = HelpFunctions.isFirstUseOfApp(this);
				
		// Static and filled once per process; restartIfNull in onActivityResult receives it.
		if (sVersionNumber == null)
		{
			sVersionNumber = HelpFunctions.getSoftwareVersionName(this);
		}
		
		setFinishActivity(false);
		
		LogToSD.write("syncLog", "Create MinistryAssistantMain 2");
		
		PerfToSD.lap("0.1");
		if (getSupportActionBar() != null)
		{
			// On layouts without tabs, the action bar shows the up affordance.
			if (!getResources().getBoolean(R.bool.use_tabs)) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}

			getSupportActionBar().setTitle(R.string.app_name);
			getSupportActionBar().setDisplayUseLogoEnabled(false);
		}
		
		PerfToSD.lap("0.2");
		// The Play Services check runs only after an update. getErrorDialog gets request code 42;
		// when the error cannot be resolved and no dialog comes back, a plain not-supported
		// message is shown instead.
		if (bUpdated) {
			final int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if (isAvailable != ConnectionResult.SUCCESS) {
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(isAvailable, this, 42);
				if (dialog != null) {
					dialog.show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.google_play_not_supported));
					builder.setCancelable(true);
					builder.setPositiveButton("OK", null);
					builder.create().show();
				}
			}
		}
		
		PerfToSD.lap("0.3");
		
		// Read settings
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Separate preference file that records whether the SD-card permission explanation has
		// already been shown.
		final SharedPreferences permissionPrefs = getSharedPreferences("permissiondialog", MODE_PRIVATE);
		
		LogToSD.write("syncLog", "Create MinistryAssistantMain 3");
		PerfToSD.lap("0.4");
	    
	    // True only when the launching intent has a scheme, an action and data, all non-null. It
	    // then skips reminders, the setup wizard, the changelog, the profile checks and the
	    // notification permission request.
	    final boolean bStartedForImport = getIntent() != null && getIntent().getScheme() != null && getIntent().getAction() != null && getIntent().getData() != null;
	    
	    if (bUpdated)
	    {
	    	//Set first day of week
	    	//Test if unset
	    	if (!prefs.contains("checkFirstDayOfWeek"))
	    	{
	    		Calendar cal = GregorianCalendar.getInstance();
	    		prefs.edit().putBoolean("checkFirstDayOfWeek", cal.getFirstDayOfWeek() == Calendar.SUNDAY).commit();
	    	}

	    	//here we move from a boolean to a string for this field!
	    	if (!prefs.contains("whenShowRBC") && prefs.contains("checkHideRBC")) {
	    		boolean hideRBC = prefs.getBoolean("checkHideRBC", true);
	    		prefs.edit().putString("whenShowRBC", hideRBC ? "pioneer" : "never").commit();
	    		prefs.edit().remove("checkHideRBC").commit();
	    	}
	    	
	    	ConsistancyChecks.testAndDeleteOldErrorFiles(this);
			
	    	LogToSD.write("syncLog", "Create MinistryAssistantMain 4");
			
	    	//Check if upgrade complete
	    	int iValue = prefs.getInt("prefCardsToDisplay", -1);
	    	if ((iValue & (1 << 9)) == 0 && ConsistancyChecks.getSoftwareVersion(this) <= 134)
	    	{
	    		//user has not been upgraded
	    		iValue |= 1 << 9;
	    		prefs.edit().putInt("prefCardsToDisplay", iValue).commit();
	    	}
	    	
	    	if ((iValue & (1 << 12)) == 0 && ConsistancyChecks.getSoftwareVersion(this) <= 167)
	    	{
	    		iValue |= 1 << 12;
	    		prefs.edit().putInt("prefCardsToDisplay", iValue).commit();
	    	}
	    }
	    
	    // The flag is cleared before the dialog is built, so the notice appears once even if
	    // showing it throws.
	    if (!bStartedForImport && !bUpdated && prefs.getBoolean("invalidmap", false))
	    {
	    	prefs.edit().putBoolean("invalidmap", false).commit();
			try
			{
				final SpannableString content = new SpannableString(getText(R.string.invalidmap));
				// Linkify turns addresses in the text into spans. The dialog's message view exists
				// only after show(), so LinkMovementMethod is attached afterwards to make those
				// links clickable.
				Linkify.addLinks(content, Linkify.ALL);

				final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.updatemap)
						.setPositiveButton(android.R.string.ok, null)
						.setMessage(content).create();
				dialog.show();

				final TextView message = (TextView)dialog.findViewById(android.R.id.message);
				if (message != null)
				{
					message.setMovementMethod(LinkMovementMethod.getInstance());
				}
			}
			catch (Exception ex)
			{
				LogToSD.write(ex.getMessage(), HelpFunctions.getStackTrace(ex));
			}
	    
	    }
	    
	    LogToSD.write("syncLog", "Create MinistryAssistantMain 5");
	    PerfToSD.lap("1");
			
	    try
	    {
	    	//no old object files left to load, the data is already in realm
		    if (!MinistryManager.ministryFileExists(this) && !ServiceReportManager.serviceFileExists(this))
		    {
		    	PerfToSD.lap("1.1");
		    	MinistryManager.getInstance(realm).forceCleanUpPersons(realm);
		    	PerfToSD.lap("1.2");
		    	this.doALotOfTestingAndFixing(bUpdated, bStartedForImport);
		    	PerfToSD.lap("1.3");
		    	
		    	// doALotOfTestingAndFixing also calls testSyncDevices and stamps the time, so this
		    	// check usually finds a fresh timestamp. Example: last checked at 08:00, now
		    	// 21:00, so the cutoff is 09:00, 08:00 is before it and the check runs again.
		    	if (mLastTimeSyncChecked == null)
		    	{
		    		this.testSyncDevices();
		    	}
		    	else
		    	{
		    		Calendar cal = GregorianCalendar.getInstance();
		    		cal.add(Calendar.HOUR_OF_DAY, -12);
		    		Date date = cal.getTime();
		    		if (mLastTimeSyncChecked.before(date))
		    		{
		    			this.testSyncDevices();
		    		}
		    	}
		    }
		    else
		    {
		    	//Either the service report or the ministry object file exist, so let's delete all the realm data and load them
		    	realm.executeTransaction(new Realm.Transaction() {
					
					@Override
					public void execute(Realm realm) {
						
						realm.deleteAll();			    		
					}
				});
		    	
		    	LogToSD.write("debugLoading", "loadInternalServiceFile 2");
		    	// Final copy of bStartedForImport that the anonymous callback can capture.
		    	final boolean bJustLoadFile = bStartedForImport;
			    // Receives the load result. 0 is success, 1 is failure, 2 is an old file version
			    // and 3 is a denied permission; any other value is ignored.
			    FileManager.LoadOperationInterface loadVotingHistory = new FileManager.LoadOperationInterface() {
					
					@Override
					public void onFileOperationComplete(int ik) {
						LogToSD.write("syncLog", "MinistryAssistantMain done loading file");
						switch (ik)
						{ 
							// Failure opens the error activity with request code 1; on OK,
							// onActivityResult tries to restore an automatic backup. Autobackup is
							// turned off so onDestroy writes no backup.
							case 1:
							{
								LogToSD.write("debugLoading", "loadInternalServiceFile fail");
								Intent error = new Intent(getBaseContext(), LoadFileErrorDlg.class);
					    		startActivityForResult(error, 1);
					    		
					    		MinistryAssistantMain.mbDoAutobackup = false;
							}
						   	break;
							case 2: {
					    		LogToSD.write("debugLoading", "loadInternalServiceFile wrong version");
								AlertDialog.Builder builder = new AlertDialog.Builder(MinistryAssistantMain.this);
								builder.setMessage(getString(R.string.old_file_loaded))
								       .setCancelable(false)
								       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
								           public void onClick(DialogInterface dialog, int id) {
								        	   dialog.dismiss();
								           }
								       });
								
								AlertDialog diag = builder.create();
								diag.show();
							} break;
						    case 3:
						    {
				    			LogToSD.write("debugLoading", "loadInternalServiceFile denied");
						    	MinistryAssistantMain.mbDoAutobackup = false;
						    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						    	// Denials alternate through the permissionDenied flag. The first
						    	// denial sets it, calls restartIfNull with a null version and
						    	// kills the process with exit status 10. A denial on the next
						    	// start clears the flag and shows the error activity instead.
						    	if (prefs.getBoolean("permissionDenied", false))
						    	{
						    		LogToSD.write("Ministry Assistant", "Permission Denied, display dialog");
						    		prefs.edit().putBoolean("permissionDenied", false).commit();
						    		
						    		Intent error = new Intent(getBaseContext(), LoadFileErrorDlg.class);
						    		startActivityForResult(error, 1);
						    	}
						    	else
						    	{
						    		LogToSD.write("Ministry Assistant", "Permission Denied, restart");
						    		prefs.edit().putBoolean("permissionDenied", true).commit();
						    		
						    		//Restart app
						    		ConsistancyChecks.restartIfNull(null, MinistryAssistantMain.this);
						    		
						    		android.os.Process.killProcess(android.os.Process.myPid());
						    		System.exit(10);
						    	}
						    } break;
							case 0:
							{
								LogToSD.write("debugLoading", "loadInternalServiceFile fine");
								LogToSD.write("syncLog", "MinistryAssistantMain loading file success");
								
								//the realm data was deleted before loading,
								//now put the remaining data from the files in it
								
								Realm realm = Realm.getDefaultInstance();
								
								try
								{
									// Publications and the planner are read from their files
									// inside one transaction, so both commit together or not at
									// all.
									realm.executeTransaction(new Realm.Transaction() {
										@Override
										public void execute(Realm r) {
											PublicationManager.getInstance(r).loadFromFile(MinistryAssistantMain.this);
											MinistryPlannerManager.getInstance(r).loadFromFile(MinistryAssistantMain.this);
										}
									});
										
									//Update autobackup
									MinistryAssistantMain.mbDoAutobackup = true;
									
									// After an app update, derived data is rebuilt from the
									// freshly loaded records: study counts, the city list and a
									// person check, followed by a widget refresh.
									if (bUpdated)
									{
										HelpFunctions.updateNumberOfStudies(realm, getBaseContext());
										
										//Make sure to add all the cities to list
										HelpFunctions.createCitiesList(realm);
										
										HelpFunctions.testPersonsExists(realm);
										
										MinistryAssistantMain.this.saveAllFiles();
										
									}
									// A successful load resets the denial flag, so a later denial
									// starts again with the restart step.
									PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("permissionDenied", false).commit();
									MinistryManager.getInstance(realm).forceCleanUpPersons(realm);
									// The cached cards are dropped before showCards so they are
									// rebuilt from the loaded data.
									NowCardListCreator.resetCards();
									
									MinistryAssistantMain.this.showCards();

									//Automatic backup to SD CARD
									try
									{
										// Writes an automatic backup of the freshly loaded data. A
										// null file means no backup location could be found; a
										// failure is only logged and loading goes on.
										File backupFile = HelpFunctions.getAutomaticBackupFile(false, MinistryAssistantMain.this);
										if (backupFile != null)
										{
											FileManager.saveExternalFiles(getApplication(), null, backupFile, "MinistryAssustantMain 1");
										}
									}
									catch (Exception ex)
									{
										LogToSD.write("Failed to create backup", ex.getMessage());
									}
									
									MinistryAssistantMain.this.doALotOfTestingAndFixing(bUpdated, bJustLoadFile);
									
									// The legacy files are deleted only after every step above
									// finished without throwing. If a step throws, the files stay
									// and the next start loads them again.
									ServiceReportManager.deleteServiceFile(MinistryAssistantMain.this);
									MinistryManager.deleteMinistryFile(MinistryAssistantMain.this);
									
								}
								finally
								{
									realm.close();
								}
							} break;
							default:
								break;
						}
					}
				};
				
		    	//deletes realm data and then load the new data
				realm.executeTransaction(new Realm.Transaction() {
					
					@Override
					public void execute(Realm realm) {
						realm.deleteAll();
					}
				});
		    	FileManager.loadInternalFiles(getApplicationContext(), loadVotingHistory, "MinistryAssustantMain 2");
		    }
		    
		    PerfToSD.lap("1.4");
		    
	    }
	    catch (Exception ex)
		 {
			// Show dialog saying that we could not load the file...
			Intent error = new Intent(getBaseContext(), LoadFileErrorDlg.class);
    		startActivityForResult(error, 1);
		 }
	    
	    PerfToSD.lap("2");
	    	
	    LogToSD.write("syncLog", "Create MinistryAssistantMain 6");
	    
	    // Delete the notification!
	    if (getIntent() != null && getIntent().getExtras() != null)
	    {
	    	Bundle extras = getIntent().getExtras();
	    	int nID = extras.getInt("requestCode", 0);
	    	// This request code in the extras marks a launch from the app's own notification,
	    	// which was posted with R.string.app_name as its id.
	    	if (nID == 8765743)
	    	{
	    		//check for service report resume
	    		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
	    		notificationManager.cancel(R.string.app_name);
	    	}
	    }
	    
	    // Runs off the main thread: it deletes old export and cache files and makes sure a
	    // .nomedia file exists in the app directory. Every exception is swallowed.
	    class DeleteTask extends AsyncTask<Void, Void, Void>
	    {

			@Override
			protected Void doInBackground(Void... params) {
		    	PerfToSD.lap("Delete files");
		    	
		    	try
		    	{
		    		//Delete old files and create a no media file
		    		ConsistancyChecks.deleteAllOldExportFiles(MinistryAssistantMain.this);
		    		ConsistancyChecks.deleteAllOldCacheFiles(MinistryAssistantMain.this);
		    		
		    		new File(StorageUtils.getMinistryAssistantDirectory(MinistryAssistantMain.this), ".nomedia").createNewFile();
		    	}
		    	catch (Exception err) {}
				
				return null;
			}
	    	
	    }
	    
	    // The cleanup task is started once per process; the static flag is cleared after the first
	    // run.
	    if (mbDeleteOldFiles)
	    {
	    	DeleteTask task = new DeleteTask();
	    	task.execute();
	    	
	    	mbDeleteOldFiles = false;
	    }
	    
	    LogToSD.write("syncLog", "Create MinistryAssistantMain 7");
	    
	    PerfToSD.lap("3");
	    
	    if (!bStartedForImport)
	    {
	    	ConsistancyChecks.setupServiceReportReminder(getBaseContext(), false);
	    }
	    
	    // The wizard flag is stored before the wizard starts, so it opens only once. Its result
	    // comes back as request code 8, where choosing auto sync starts the Drive process.
	    if (!bStartedForImport && !prefs.getBoolean("SettingsWizardShown", false)) {
	    	prefs.edit().putBoolean("SettingsWizardShown", true).commit();
	    	startActivityForResult(new Intent(this, QuickSetupActivity.class), 8);
    		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	    }
	    if (!bStartedForImport && bUpdated)
	    {
			//Open changelog
			ChangeLogDialogFragment fragment = new ChangeLogDialogFragment();
			openChangelogDialog(fragment);
	    	
	    }
	    
	    PerfToSD.lap("4");
	    
	    serviceTimerLayout = findViewById(R.id.serviceTimerLayout);
	    
    	// Card visibility is a bit mask in MyPrefsSettings, and bit 16 is the timer card. A
    	// missing key defaults to 1 << 16 = 65536, so the timer card shows.
    	final SharedPreferences cards = getSharedPreferences("MyPrefsSettings", MODE_PRIVATE);
    	int iCards = cards.getInt("prefCardsToDisplay", (1 << 16));
    	serviceTimerLayout.setVisibility((iCards & (1 << 16)) != 0 ? View.VISIBLE : View.GONE);
    	
		final View timerSettings = findViewById(R.id.timerSettings);
		timerSettings.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(MinistryAssistantMain.this, timerSettings);
				popup.getMenuInflater().inflate(R.menu.service_timer_menu, popup.getMenu());
				// The change-type item is removed when the LDC timer isn't allowed and the RBC
				// timer isn't active, because only one type would be left to pick.
				if (!allowedToSetLDCTimer() && !mbIsRBCTimer) {
					popup.getMenu().removeItem(R.id.menu_changetype);
				}
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
							case R.id.menu_changetype:
								AlertDialog.Builder alert = new AlertDialog.Builder(MinistryAssistantMain.this);
								alert.setTitle(R.string.change_timer_type_title);
								// The list has one or two entries. Index 0 is the service timer,
								// so changeTimerType receives true for it, and index 1 is
								// preselected while the RBC timer is active.
								String[] types = allowedToSetLDCTimer()?
										new String[] {getString(R.string.title_servicetimer), getString(R.string.title_rbctimer)}
										:new String[] {getString(R.string.title_servicetimer)};
								alert.setSingleChoiceItems(types, mbIsRBCTimer ? 1 : 0, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										changeTimerType(which == 0);
										updateServiceTimerTitle();
										dialog.dismiss();
									}
								});
								
								alert.show();
								break;
							case R.id.menu_reset:
								AlertDialog.Builder reset = new AlertDialog.Builder(MinistryAssistantMain.this);
								reset.setTitle(R.string.remove);
								reset.setMessage(R.string.remove_service_timer_card_qm);
								reset.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										serviceTimerLayout.setVisibility(View.GONE);
										// Clears bit 16. A missing key defaults to every bit
										// except 13 and 14. Example: 66048 (bits 9 and 16) becomes
										// 512.
										int iValue = cards.getInt("prefCardsToDisplay", ~(1 << 13 | 1 << 14));
								    	iValue &= ~(1 << 16);
								    	cards.edit().putInt("prefCardsToDisplay", iValue).commit();
								    	
								    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MinistryAssistantMain.this);
								    	String usedCards = prefs.getString("prefCardsToDisplayInternal", "");
								    	// Card 14 is also removed from the internal list string in
								    	// both separator forms, for example "3,14,7" becomes
								    	// "3,7".
								    	usedCards = usedCards.replace("14|", "").replace("14,", "");
								    	prefs.edit().putString("prefCardsToDisplayInternal", usedCards).commit();
								    	
									}
									
								});
								
								reset.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
										
								});
								
								reset.show();
								break;
							case R.id.menu_startfresh:
								setTimer();
								break;
							default:
								break;
						}
						return true;
					}
				});
				
				popup.show();
			}
		});
	    
	    // The cards are not swipeable; the header view is inflated without a parent and handed to
	    // the card view.
	    mCardView = (CardUI) findViewById(R.id.cardsview);
	    mCardView.setSwipeable(false);
	    
	   	View header = getLayoutInflater().inflate(R.layout.header_layout, null);
	   	mCardView.setHeader(header);
	   	
	    emptyView = findViewById(R.id.empty_view);
	    
	    // The button hides and shows as the card list scrolls. A tap logs an analytics event only
	    // with tracking permission, then opens the add-to-report flow in every case.
	    final Fab fab = (Fab) findViewById(R.id.fab);
	    fab.setColor(ColorUtils.getFabColor(this));
	    fab.setDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.ic_report_add));
	    fab.listenTo(mCardView.getScrollView());
	    fab.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
	        	if (MinistryAssistant.getInstance() != null && MinistryAssistant.getInstance().hasPermissionToTrack())
	        	{
	        		Bundle bundle = new Bundle();
	    			bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "AddToReport_FAB");
	    			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "AddToReport_FAB");
	    			bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "action");
	    			getTracker().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	    		}
	        	
	        	addToReport();
	        }
	    });
	    
		mTxtLastSyncTime = (TextView) findViewById(R.id.txtSyncTime);
		this.setLastSyncTime();
		
		txtServiceTimerTitle = (TextView) findViewById(R.id.txtTimerTitle);
		this.updateServiceTimerTitle();
		
		// When the app is installed on external storage, a warning with a "don't show again" key
		// appears, but not right after an update or on an import launch.
		if (!bStartedForImport && !bUpdated)
		{
			if ((getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0)
			{
				DontShowAgainDialog dlg = new DontShowAgainDialog(
						this, getString(R.string.dlg_install_sdcard), 
						"DontShowInstallSD");
				
				dlg.show();
			}
		}
	    
	    LogToSD.write("syncLog", "Create MinistryAssistantMain 8");
	    
		// Shown at most once, when the write permission is missing. The dismiss listener fires
		// whichever way the dialog closes; it records the flag and then starts the permission
		// request.
		if (!permissionPrefs.getBoolean("PermissionSDCardShown", false) && !PermissionUtils.hasSelfPermissions(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.sd_card_perm_msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					permissionPrefs.edit().putBoolean("PermissionSDCardShown", true).commit();
					MinistryAssistantMainPermissionsDispatcher.askForWritePermissionsWithPermissionCheck(MinistryAssistantMain.this);
				}
			});
			
			builder.show();
		}

		// From Android 13 on, the timer and the reminders may post notifications only with this
		// runtime permission.
		if (!bStartedForImport && Build.VERSION.SDK_INT >= 33)
		{
			MinistryAssistantMainPermissionsDispatcher.askForNotificationPermissionsWithPermissionCheck(this);
		}
		
		// Upgrade work that needs the activity's Realm instance: study counts, the city list, the
		// report widget and the conversion of old custom-item settings.
		if (bUpdated)
		{
			
			HelpFunctions.updateNumberOfStudies(realm, getBaseContext());
			
			//Make sure to add all the cities to list
			HelpFunctions.createCitiesList(realm);
			
			//Set up the service report widget
			HelpFunctions.updateReportWidget(this);
			
			updateCustomItems();
		}
	    
	    PerfToSD.stop("MainCreate");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (FileManager.lowOnDiskSpaceChanged())
				{
					NowCardListCreator.resetMinistryTips();
				}
			}
		}).start();
		
	}
	
	/**
	 * Acts only while old showCustom keys exist. If none of the three custom items counts time,
	 * the conversion screen opens; otherwise the old keys are removed.
	 */
	public void updateCustomItems() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		ServiceReportManager serviceManager = ServiceReportManager.getInstance(realm);
		boolean isOneTimeCustomItem = (serviceManager.isCustomItem1IsTime() || serviceManager.isCustomItem2IsTime() || serviceManager.isCustomItem3IsTime());
		
		if (prefs.contains("showCustom1") || prefs.contains("showCustom2") || prefs.contains("showCustom3")) {
			if (!isOneTimeCustomItem) {
				Intent activity = new Intent(this, ConvertCustomItemActivity.class);
				startActivity(activity);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			} else {
				// in this case we should just remove the show... values!
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove("showCustom1");
				editor.remove("showCustom2");
				editor.remove("showCustom3");
				editor.apply();
			}
		}	
	}
	
	private void updateServiceTimerTitle() {
		// The title follows the timer type that TimerActivity tracks in mbIsRBCTimer.
		txtServiceTimerTitle.setText(mbIsRBCTimer ? R.string.title_rbctimer : R.string.title_servicetimer);
	}
	
	/**
	 * Runs at most once per 24 hours (86,400,000 ms) per process. The timestamp is set before the
	 * work, so a run that throws is not retried within the day. Errors are logged and the
	 * remaining steps are skipped.
	 */
	private void doALotOfTestingAndFixing(boolean bUpdated, boolean bStartedForImport) {
		if (lastTestTime == null || new Date().getTime() - lastTestTime.getTime() > 1000 * 60 * 60 * 24)
    	{
			try
			{
				lastTestTime = new Date();
				PerfToSD.lap("test 1");
				this.testScheduleBackup();
				PerfToSD.lap("test 2");
				this.testSyncDevices();
				PerfToSD.lap("test 3");
				this.syncMinistrySchedule();
				PerfToSD.lap("test 4");
				
				// The profile-year checks skip update and import launches. The pioneer suggestion
				// runs only when the profile check showed no dialog, so at most one of these
				// dialogs appears.
				if (!bUpdated && !bStartedForImport && !testProfileThisYear()) {
					testCouldBePioneerThisYear();
				}
				
				PerfToSD.lap("test 5");
				testInvalidAddresses();
				testInvalidPersonIds();
				
				PerfToSD.lap("test 6");
				ConsistancyChecks.setupBackupSchedule(this.getBaseContext());
				ConsistancyChecks.setupVisitsForTodayNotification(this.getBaseContext(), false);
				ConsistancyChecks.setupServiceNotification(this.getBaseContext(), false);
				
				PerfToSD.lap("test 7");
				
				// The analytics checks use their own Realm instance, which the finally block
				// closes.
				Realm realm = Realm.getDefaultInstance();
				
				try
				{
					//Analytics
					if (((MinistryAssistant)this.getApplication()).hasPermissionToTrack())
					{
						if (!ServiceReportManager.getInstance(realm).getServiceYear(realm,new Date()).isYearEmpty())
						{
							Bundle bundle = new Bundle();
							bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Using_report");
						    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Using_report");
						    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "statistics");
							getTracker().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
						}
						
						PerfToSD.lap("test 7.1");
						
						// Territories and persons count as "in use" only when more than one record
						// exists.
						if (realm.where(Territory.class).count() > 1)
						{
							Bundle bundle = new Bundle();
							bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Using_territories");
						    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Using_territories");
						    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "statistics");
							getTracker().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
						}
						
						PerfToSD.lap("test 7.2");
						
						if (realm.where(Person.class).count() > 1)
						{
							Bundle bundle = new Bundle();
							bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Using_returnVisits");
						    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Using_returnVisits");
						    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "statistics");
							getTracker().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
						}
						
						PerfToSD.lap("test 7.3");
						
						// The planner counts as used when a MinistryPlannerYear record exists for
						// the current service year.
						if (realm.where(MinistryPlannerYear.class).equalTo("year", ServiceReportManager.date2ServiceYearInt(new Date())).findFirst() != null)
						{
							Bundle bundle = new Bundle();
							bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Using_planner");
						    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Using_planner");
						    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "statistics");
							getTracker().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
						}
						
						PerfToSD.lap("test 7.4");
					}
				}
				finally
				{
					realm.close();
				}
				
				
			} catch (Exception ex)
			{
				LogToSD.write(ex.getMessage(), HelpFunctions.getStackTrace(ex));
			}
			
			PerfToSD.lap("test 8");
    	}
	}
	
	/**
	 * One-time repair guarded by its own preference file. The flag is written before the repair,
	 * so a failed repair is not retried. Each address without visits gets a new Visit.
	 */
	private void testInvalidAddresses() {
		SharedPreferences prefs = getSharedPreferences("testInvalidAddresses", MODE_PRIVATE);
		final String DIDRUN = "DidRun";
		
		if (prefs.getBoolean(DIDRUN, false))
		{
			return;
		}
		
		prefs.edit().putBoolean(DIDRUN, true).commit();
		
		RealmHelper.write(new RealmHelper.Writer() {
			
			@Override
			public void write() {
				for (Territory t : MinistryManager.getInstance(realm).getTerritories(realm))
				{
					for (Street s : t.getStreets())
					{
						for (Address a : s.getAddresses())
						{
							if (a.getVisits().isEmpty())
							{
								a.addVisit(new Visit(a));
							}
						}
					}
				}
			}
		});
	}
	
	/**
	 * One-time repair: visits whose householder id points to no existing person get 0, the value
	 * the query treats as "no householder".
	 */
	private void testInvalidPersonIds() {
		SharedPreferences prefs = getSharedPreferences("testInvalidPersonIds", MODE_PRIVATE);
		final String DIDRUN = "DidRun";
		
		if (prefs.getBoolean(DIDRUN, false))
		{
			return;
		}
		
		prefs.edit().putBoolean(DIDRUN, true).commit();
		
		// The instance is refreshed first, but only outside a transaction, so the query sees the
		// latest committed data.
		if (!realm.isInTransaction()) {
			realm.refresh();
		}
		
		RealmHelper.write(new RealmHelper.Writer() {
			
			@Override
			public void write() {
				List<Visit> visits = realm.where(Visit.class).notEqualTo("houseHolder", 0).findAll();
				for (Visit v : visits) {
					Person p = MinistryManager.getInstance(realm).getPerson(realm, v.getHouseHolder());
					
					if (p == null) {
						v.setHouseHolder(0L);
					}
				}
			}
		});
		
	}
	
	/**
	 * Runs in December (month 11) and May (month 4), once in each, and on the very first call (key
	 * -1). Example: first call in March stores 2; in May 2 ≠ 4, so it checks and stores 4; a
	 * second May call is skipped. For a publisher it looks at the three previous months, each of
	 * which must have 60 to 110 hours.
	 */
	private boolean testCouldBePioneerThisYear() 
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int CHECKKEY = prefs.getInt("LastServiceYearPioneerCheck", -1);
		
		//check in December (11) and May (4)
		Calendar cal = GregorianCalendar.getInstance();
		if ((cal.get(Calendar.MONTH) == 11 && CHECKKEY != 11)|| (cal.get(Calendar.MONTH) == 4 && CHECKKEY != 4) || CHECKKEY == -1)
		{
			//update key
			prefs.edit().putInt("LastServiceYearPioneerCheck", cal.get(Calendar.MONTH)).apply();
			
			YearReport lastYearReport = ServiceReportManager.getInstance(realm).getServiceYear(realm, cal.getTime());
			if (lastYearReport.isPublisher())
			{
				boolean bCanBePioneer = true;
				//the last three months must all be between 60 and 110 hours
				for (int i = 0; i < 3; i++) {
					// Each pass steps the calendar back one month. In December this checks
					// November, October and September; hours of 70, 65 and 100 all pass.
					cal.add(Calendar.MONTH, -1);
					int iHours = ServiceReportManager.getInstance(realm).getServiceYear(realm, cal.getTime()).getMonth(cal.getTime()).getHours().getHours();
					if (iHours < 60 || iHours > 110) {
						bCanBePioneer = false;
						break;
					}
				}
				
				if (bCanBePioneer) {
					// The calendar now points at the earliest month checked, so the title shows
					// that month's service year.
					int iCurrentYear = ServiceReportManager.date2ServiceYearInt(cal.getTime());
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(String.format(getString(R.string.pioneer_year), iCurrentYear));
					builder.setMessage(R.string.pioneer_year_summary);
	                builder.setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	    					Calendar c = GregorianCalendar.getInstance();
	    					// Builds 1 September (MONTH 8, because months count from zero) of the
	    					// year before the value date2ServiceYearInt gives for today, and
	    					// switches to profile 3 from that date.
	    					c.set(Calendar.YEAR, ServiceReportManager.date2ServiceYearInt(c.getTime()) - 1);
	    					c.set(Calendar.DAY_OF_MONTH, 1);
	    					c.set(Calendar.MONTH, 8);
	    					
	    					//Revert to working as pioneer
	    					ProfileHelpers.setProfile(realm, c, 3, false);
	                    	dialog.dismiss();
	                    }
	                });
	                
	                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	           		 
	                    public void onClick(DialogInterface dialog, int id) {
	                         
	                        dialog.dismiss();
	                    }
	                });
					builder.create().show();
					
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Runs once per service year: the stored timestamp (0, the epoch, when missing) is mapped to
	 * its service year and compared with the current one. Last year's report is taken from the
	 * date one calendar year back. The first matching case shows a dialog and returns true.
	 */
	private boolean testProfileThisYear() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Date lastTestDate = new Date(prefs.getLong("LastServiceYearProfileCheck", 0));
		Date thisServiceDate = new Date();
		int lastTestYear = ServiceReportManager.date2ServiceYearInt(lastTestDate);
		int thisYear = ServiceReportManager.date2ServiceYearInt(thisServiceDate);
		
		if (lastTestYear < thisYear) {
			prefs.edit().putLong("LastServiceYearProfileCheck", thisServiceDate.getTime()).apply();
			
			Calendar cal = GregorianCalendar.getInstance();
			cal.add(Calendar.YEAR, -1);
			final YearReport lastYearReport = ServiceReportManager.getInstance(realm).getServiceYear(realm, cal.getTime());
			final YearReport currentYearReport = ServiceReportManager.getInstance(realm).getServiceYear(realm, thisServiceDate);
			
			// test if was regular pioneer or infirm pioneer last year
			if (lastYearReport.isPioneer() && currentYearReport.isPublisher()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(String.format(getString(R.string.pioneer_year), ServiceReportManager.date2ServiceYearInt(thisServiceDate)));
				builder.setMessage(R.string.publisher_year_summary);
                builder.setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
    					Calendar c = GregorianCalendar.getInstance();
    					c.set(Calendar.YEAR, ServiceReportManager.date2ServiceYearInt(c.getTime()) - 1);
    					c.set(Calendar.DAY_OF_MONTH, 1);
    					c.set(Calendar.MONTH, 8);
    					
    					// Profile 3 is applied together with last year's infirm-pioneer flag, so
    					// that variant carries over.
    					boolean isInfirmPioneer = lastYearReport.isInfirmPioneer();
    					int profile = 3;
    					
    					//Revert to working as pioneer
    					ProfileHelpers.setProfile(realm, c, profile, isInfirmPioneer);
                    	dialog.dismiss();
                    }
                });
                
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
           		 
                    public void onClick(DialogInterface dialog, int id) {
                         
                        dialog.dismiss();
                    }
                });
				builder.create().show();
				
				return true;
			}
		
			if (lastYearReport.isSpecialPioneerOrMissionary() && currentYearReport.isPublisher()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(String.format(getString(R.string.pioneer_year), ServiceReportManager.date2ServiceYearInt(thisServiceDate)));
				builder.setMessage(R.string.special_pioneer_year_summary);
                builder.setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
    					Calendar c = GregorianCalendar.getInstance();
    					c.set(Calendar.YEAR, ServiceReportManager.date2ServiceYearInt(c.getTime()) - 1);
    					c.set(Calendar.DAY_OF_MONTH, 1);
    					c.set(Calendar.MONTH, 8);
    					
    					// Last year's variant picks the profile: special pioneer 90 gives 4,
    					// special pioneer 100 gives 5, missionary 90 gives 10, and any other case
    					// gives 11.
    					if (lastYearReport.isSpecialPioneer90()) {
    						ProfileHelpers.setProfile(realm, c, 4, false);
    					} else if (lastYearReport.isSpecialPioneer100()) {
    						ProfileHelpers.setProfile(realm, c, 5, false);
    					} else if (lastYearReport.isMissionary90()) {
    						ProfileHelpers.setProfile(realm, c, 10, false);
    					} else { // is missionary 130
    						ProfileHelpers.setProfile(realm, c, 11, false);
    					}
    					
                    	dialog.dismiss();
                    }
                });
                
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
           		 
                    public void onClick(DialogInterface dialog, int id) {
                         
                        dialog.dismiss();
                    }
                });
				builder.create().show();
				
				return true;
			}
			
			if (lastYearReport.isCircuitOversser() && currentYearReport.isPublisher()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(String.format(getString(R.string.pioneer_year), ServiceReportManager.date2ServiceYearInt(thisServiceDate)));
				builder.setMessage(R.string.old_coov_summary);
                builder.setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
    					Calendar c = GregorianCalendar.getInstance();
    					c.set(Calendar.YEAR, ServiceReportManager.date2ServiceYearInt(c.getTime()) - 1);
    					c.set(Calendar.DAY_OF_MONTH, 1);
    					c.set(Calendar.MONTH, 8);
    					
    					// circuit overseer profile
    					ProfileHelpers.setProfile(realm, c, 7, false);
    					
                    	dialog.dismiss();
                    }
                });
                
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
           		 
                    public void onClick(DialogInterface dialog, int id) {
                         
                        dialog.dismiss();
                    }
                });
				builder.create().show();
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Syncs only when syncReport is on, and then at most once per day of year in this process.
	 * Example: last sync on day 45, today is day 46, so it syncs and stores 46.
	 */
	private void syncMinistrySchedule() {
		LogToSD.write("syncScheduleLog", "On main, sync ministry schedule");
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (prefs.getBoolean("syncReport", false))
		{
			LogToSD.write("syncScheduleLog", "On main, should sync (if today?)");
			
			Calendar cal = GregorianCalendar.getInstance();
			int iToday = cal.get(Calendar.DAY_OF_YEAR);
			
			if (miLastMinistryScheduleSyncDate != iToday)
			{
				miLastMinistryScheduleSyncDate = iToday;
				MinistryScheduleSync.syncMinistrySchedule(null, this);
			}
		}
	}
	
	/**
	 * SyncTime 0 means never synced and hides the label. 1 marks a sync from an old app version
	 * and shows a fixed text. Larger values are times in milliseconds, shown as long date " - "
	 * time.
	 */
	private void setLastSyncTime() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean bDisabledSync = prefs.getString("syncMode", "manual").equals("disabled");
		
		LogToSD.write("syncLog", "MinistryAssistantMain set sync time");
		
		if (!bDisabledSync)
		{
			long iLastSync = prefs.getLong("SyncTime", 0);
			if (iLastSync == 1)
			{
				mTxtLastSyncTime.setText(getString(R.string.last_sync_old_version));
				LogToSD.write("syncLog", "MinistryAssistantMain set old version");
			}
			else if (iLastSync > 1)
			{
				StringBuilder sb = new StringBuilder();
				Date date = new Date(iLastSync);
				java.text.DateFormat df = DateFormat.getLongDateFormat(this);
				sb.append(df.format(date));
				sb.append(" - ");
				df = DateFormat.getTimeFormat(this);
				sb.append(df.format(date));
				mTxtLastSyncTime.setText(String.format(getString(R.string.last_sync), sb.toString()));
				LogToSD.write("syncLog", "MinistryAssistantMain Sync time: " + sb.toString());
			}
			
			mTxtLastSyncTime.setVisibility(iLastSync != 0 ? View.VISIBLE : View.GONE);
		}
		else
		{
			mTxtLastSyncTime.setVisibility(View.GONE);
		}
	}
	
	/**
	 * When the last scheduled backup is older than twice the frequency in days, the schedule is
	 * set up again. Example: a frequency of 7 gives 14 days; a backup 20 days ago triggers
	 * rescheduling. Missing or non-positive times are skipped.
	 */
	private void testScheduleBackup() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
				getBaseContext());

		if (prefs.getBoolean("ScheduleBackup", false)) {
			// Depending on how frequently we backup, we set to over two days

			int iFreq = prefs.getInt("ScheduleFreq", 7);

			long iLastBackup = prefs.getLong("LastSchedBackup", -1);
			if (iLastBackup > 0) {
				Calendar testCal = GregorianCalendar.getInstance();
				testCal.add(Calendar.DAY_OF_YEAR, -2 * iFreq);

				Calendar cal = GregorianCalendar.getInstance();
				cal.setTimeInMillis(iLastBackup);

				if (cal.before(testCal)) {
					// reschedule
					ConsistancyChecks.setupBackupSchedule(getBaseContext());
				}
			}

		}
	}
	
	/**
	 * The check time is stamped first. Only auto mode with a real SyncTime (above 1) is checked.
	 * The interval string is parsed as whole hours; a sync older than twice that counts as late.
	 * Example: "3" gives 6 hours, so a sync 8 hours ago leads to re-registration.
	 */
	private void testSyncDevices() {
		mLastTimeSyncChecked = new Date();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		if (prefs.getString("syncMode", "manual").equals("auto")) {
			long iSyncTime = prefs.getLong("SyncTime", 0);

			if (iSyncTime > 1)
			{
				// Late when the last sync is older than twice the sync interval
				int iCheckDelta = Integer.parseInt(prefs.getString("syncTime", "3"));
				
				Calendar cal = GregorianCalendar.getInstance();
				cal.add(Calendar.HOUR_OF_DAY, -2 * iCheckDelta);
				Date lastHour = cal.getTime();
				Date testDate = new Date(iSyncTime);
			
				if (testDate.before(lastHour))
				{
					//reregister at google play services
					ConsistancyChecks.setupSyncDevices(getBaseContext(), false);
				}
			}
		}
	}
	
	/**
	 * Runs before super.onCreate. Upgrades from software version 126 or lower move the card mask
	 * and whenShowRBC from the default preferences to MyPrefsSettings and remove the old keys.
	 */
	private void updatePreferences(boolean bUpdated, int version) {
		if (bUpdated && ConsistancyChecks.getSoftwareVersion(this) <= 126) {
			// move all card settings to the new preferences
			this.transferStartPauseTime();

			final SharedPreferences oldSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			final SharedPreferences sharedPrefs = getSharedPreferences("MyPrefsSettings", MODE_PRIVATE);
			
			if (oldSharedPrefs.contains("prefCardsToDisplay")) {
				int iCardsToDisplay = oldSharedPrefs.getInt("prefCardsToDisplay", -1);
				sharedPrefs.edit().putInt("prefCardsToDisplay", iCardsToDisplay).commit();
				oldSharedPrefs.edit().remove("prefCardsToDisplay").commit();
			}
			
			if (oldSharedPrefs.contains("whenShowRBC")) {
				String whenShowRBC = oldSharedPrefs.getString("whenShowRBC", "pioneer");
				sharedPrefs.edit().putString("whenShowRBC", whenShowRBC).commit();
				oldSharedPrefs.edit().remove("whenShowRBC").commit();
			}
		}
		
		if (bUpdated && version <= 317) {
			// show the service timer card
			final SharedPreferences sharedPrefs = getSharedPreferences("MyPrefsSettings", MODE_PRIVATE);
			// Upgrades from version 317 or lower set bit 16 so the timer card shows. Example: 512
			// becomes 512 | 65536 = 66048.
			sharedPrefs.edit().putInt("prefCardsToDisplay", sharedPrefs.getInt("prefCardsToDisplay", ~(1 << 13 | 1 << 14)) | 1 << 16).commit();
		}

	}
	
	@Override
	protected void onResume() {
		// The legacy file paths are checked directly. While either file exists, onCreate's load
		// callback shows the cards, so this method skips showCards and the schedule sync.
		final File file = new File(this.getFilesDir() + "/Ministry.obj");
		final File fileService = new File(this.getFilesDir() + "/Service.obj");
		PerfToSD.start();
		//otherwise onCreate will load files... and then display cards there!
		if (!file.exists() && !fileService.exists())
		{
			this.showCards();
			
			PerfToSD.lap("onResume 1");
	
			this.syncMinistrySchedule();
		}
		
		PerfToSD.stop("onResume");
		super.onResume();
	}
	
	/**
	 * Builds the cards from the MyPrefsSettings mask, which defaults to every bit except 13 and
	 * 14. An empty list shows example cards on first use and the empty view otherwise. The old
	 * stacks are cleared before the new ones are added, and cards stay unclickable while a sync
	 * runs.
	 */
	private void showCards()
	{
		PerfToSD.lap("showCard 1");
		SharedPreferences pref = getSharedPreferences("MyPrefsSettings", MODE_PRIVATE);
    	int iCardsToDisplay = pref.getInt("prefCardsToDisplay", ~(1 << 13 | 1 << 14));
    	NowCardListCreator.setTheme(this.mbIsLightTheme);
    	PerfToSD.lap("showCard 2");
    	List<NowCardListCreator.CardStackInfo> cards = NowCardListCreator.generateCardList(this, iCardsToDisplay, this);
    	if (cards.size() == 0) {
    		if (mbFirstTimeEver) {
    			cards = NowCardListCreator.generateExampleCards(this);
    		} else {
    			emptyView.setVisibility(View.VISIBLE);
    		}
    	} else {
    		emptyView.setVisibility(View.GONE);
    	}
    	
    	mCardView.clearCards();
    	for (NowCardListCreator.CardStackInfo info : cards)
		{
    		mCardView.addStack(info.stack);
		}
    	
		PerfToSD.lap("showCard 3");
		
		mCardView.refresh();
		NowCardListCreator.setClickable(!mbIsSyncing);
		PerfToSD.lap("showCard 4");
	}

	/**
	 * From API 33 only the account permission is checked, as the Javadoc on initBackupsOnlyAccount
	 * explains; older versions go through initBackups' own check.
	 */
	public void fixBackupAccount() {
		if (Build.VERSION.SDK_INT >= 33)
			MinistryAssistantMainPermissionsDispatcher.initBackupsOnlyAccountWithPermissionCheck(this);
		else
			MinistryAssistantMainPermissionsDispatcher.initBackupsWithPermissionCheck(this);
	}
	
	public void fixSyncAccount() {
		MinistryAssistantMainPermissionsDispatcher.doSyncingWithPermissionCheck(this);
	}
	
    /**
     * Without a stored account, the drive.file-scoped account chooser opens with request code 5,
     * whose handler stores the account and calls back into this flow. With an account, the backup
     * is scheduled directly. Any exception shows a Play Services hint.
     */
    public void initBackups() {
		try
		{
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			String accountName = sharedPreferences.getString("accountName", null);
			if (accountName == null)
			{
				credential = GoogleAccountCredential.usingOAuth2(this, Arrays.asList(new String[] {"https://www.googleapis.com/auth/drive.file"}));
				startActivityForResult(credential.newChooseAccountIntent(), 5);
			}
			else
			{
				scheduleDriveBackup();
			}
		}
		catch (Exception ex)
		{
			Crouton.makeText(this, "Error: Do you have Google Play Services installed?", Style.ALERT).show();
		}
	}

	/**
	 * Drive backups with only the account permission. From Android 13 on the app keeps its files in
	 * its own folders and needs no storage permission, so GET_ACCOUNTS alone is asked for.
	 */
	public void initBackupsOnlyAccount() {
		initBackups();
	}
	
	/**
	 * A dialog already shown under the same tag is removed in the same transaction, so at most one
	 * changelog is on screen.
	 */
	private void openChangelogDialog(ChangeLogDialogFragment fragment) {
		if (fragment != null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment prev = fm.findFragmentByTag("changelog_dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			fragment.show(ft, "changelog_dialog");
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Same notification cancel as in onCreate, for launches that reuse this activity instance.
		if (intent != null && intent.getExtras() != null)
	    {
	    	Bundle extras = intent.getExtras();
	    	int nID = extras.getInt("requestCode", 0);
	    	if (nID == 8765743)
	    	{
	    		//check for service report resume
	    		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    		notificationManager.cancel(R.string.app_name );
	    	}
	    }
		
		super.onNewIntent(intent);
	}

	@Override
	protected void onDestroy() {
		
		LogToSD.write("syncLog", "onDestroy 1");
		PerfToSD.stop("onDestroy");
		
		// Backs up only when autobackup is on and both managers report a loaded file. At most one
		// backup is made per 30 minutes (1,800,000 ms), and the time is stored before the attempt,
		// so a failure is not retried within that window.
		if (MinistryAssistantMain.mbDoAutobackup && MinistryManager.getInstance(realm).isFileLoaded() && ServiceReportManager.getInstance(realm).isFileLoaded())
		{
			LogToSD.write("syncLog", "onDestroy 2");
			
			if (autoBackupTime == null || new Date().getTime() - autoBackupTime.getTime() > 1000 * 60 * 30)
			{
				autoBackupTime = new Date();
				
				final File backupFile = HelpFunctions.getAutomaticBackupFile(false, MinistryAssistantMain.this);
				
				LogToSD.write("syncLog", "onDestroy 3");
				
				if (backupFile == null) {
					LogToSD.write("syncLog", "onDestroy 4");
					Toast.makeText(this, MinistryAssistantMain.this.getString(R.string.cantcreatesd), Toast.LENGTH_SHORT).show();
				}
				else {
				
					try
					{
						
						FileManager.saveExternalFilesNoThread(this, new FileManager.FileOperationInterface() {
							
							@Override
							public void onFileOperationComplete(boolean bSuccess) {
								LogToSD.write("syncLog", "onDestroy 4");
								if (!bSuccess) {
									Toast.makeText(MinistryAssistantMain.this, MinistryAssistantMain.this.getString(R.string.cantcreatesd), Toast.LENGTH_SHORT).show();
								}
							}
						}, backupFile, "MinistryAssustantMain 6");
					}
					catch (Exception ex)
					{
						LogToSD.write("syncLog", "onDestroy 5");
						Toast.makeText(this, MinistryAssistantMain.this.getString(R.string.cantcreatesd), Toast.LENGTH_SHORT).show();
						LogToSD.write(ex.getMessage(), HelpFunctions.getStackTrace(ex));
					}
				}
			}
		}
		
		// Log output is shut down after the backup attempt, so the backup messages above still get
		// written.
		LogToSD.shutdown();
		
		super.onDestroy();
	}
	
	/**
	 * The search view gets the app's searchable info; query refinement stays on only while the
	 * text is empty. Errors in that setup are logged, and the menu is still built.
	 */
	@SuppressLint({"NewApi","NewApi","NewApi","NewApi","NewApi","NewApi"})
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Creates Searchbox to be used on the actionbar
		mSearchView = new SearchView(this);
		
		try
		{
			SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);	 
			mSearchView.setSearchableInfo((searchManager.getSearchableInfo(getComponentName())));
			mSearchView.setQueryRefinementEnabled(true);
			mSearchView.setQueryHint(getString(R.string.search_hint));
			
			mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
	
				@Override
				public boolean onQueryTextSubmit(String query) {
					return false;
				}
	
				@Override
				public boolean onQueryTextChange(String newText) {
					mSearchView.setQueryRefinementEnabled(newText.length() == 0);
					return false;
				}
	
			});
		}
		catch (Exception ex)
		{
			LogToSD.write("Create search", HelpFunctions.getStackTrace(ex));
		}
		
		// On light themes every TextView inside the search view is found by recursion, then given
		// white text and half-transparent white hints (alpha 0x80).
		if (ThemeManager.isLightTheme(this))
		{
			try
			{
				Iterator<TextView> iter = MinistryAssistantMain.findChildrenByClass(mSearchView, TextView.class).iterator();
				while (iter.hasNext())
				{
					TextView view = iter.next();
					view.setTextColor(Color.WHITE);
					view.setHintTextColor(0x80FFFFFF);
				}
			}
			catch (Exception ex)
			{
				LogToSD.write("Create search", HelpFunctions.getStackTrace(ex));
			}
		}
		
		mSearchMenuItem = menu.add(getString(R.string.action_search));
		MenuItemCompat.setShowAsAction(mSearchMenuItem.setIcon(R.drawable.search_mag_icon), MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		MenuItemCompat.setActionView(mSearchMenuItem, mSearchView);
		
		// Add sync button
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		String syncMode = prefs.getString("syncMode", null);
		
		if (syncMode == null || !syncMode.equals("disabled"))
		{
			// Item id 7 is the value onOptionsItemSelected checks to start a manual sync.
			mSyncMenuItem = menu.add(Menu.NONE, 7, Menu.NONE, getString(R.string.manual));
			MenuItemCompat.setShowAsAction(mSyncMenuItem.setIcon(R.drawable.ic_sync), MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			if (mbIsSyncing)
			{
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View progressSpinnerContainer = inflater.inflate(R.layout.custom_progress, null);
				MenuItemCompat.setActionView(mSyncMenuItem, progressSpinnerContainer);
			}
		}
		
		return true;
	}
	
	/**
	 * Collects every descendant assignable to clazz, depth-first with each parent before its
	 * children; an empty group gives an empty list.
	 */
	public static <V extends View> Collection<V> findChildrenByClass(
            ViewGroup viewGroup, Class<V> clazz) {
        return gatherChildrenByClass(viewGroup, clazz, new ArrayList<V>());
    }

    private static <V extends View> Collection<V> gatherChildrenByClass(
            ViewGroup viewGroup, Class<V> clazz, Collection<V> childrenFound) {

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            final View child = viewGroup.getChildAt(i);
            if (clazz.isAssignableFrom(child.getClass())) {
                // The unchecked cast holds because isAssignableFrom was checked on the line above.
                childrenFound.add((V)child);
            }
            if (child instanceof ViewGroup) {
                gatherChildrenByClass((ViewGroup) child, clazz, childrenFound);
            }
        }

        return childrenFound;
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Id 7 starts a manual sync unless SyncManager reports one already running. Every item
		// returns true, so none is passed on to the base class.
		switch (item.getItemId()) {
			case 6:
				onSearchRequested();
				break;
			
			case 7:
				//Manual sync
				if (!SyncManager.isSynching())
				{
					MinistryAssistantMainPermissionsDispatcher.doSyncingWithPermissionCheck(this);
				}
				break;
			default:
				break;
		}

		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Codes 999 and 8 are handled first. All other codes are handled only when restartIfNull
		// returns false for the stored version string.
		if (requestCode == 999)
		{

			mCardView.refresh();
		}
		else if (requestCode == 8)
		{
			if (intent != null && intent.getBooleanExtra("auto", false))
			{
				//autosync chosen!
				ConsistancyChecks.setupSyncDevices(this, false);
				initDriveProcess();
			}
		}
		else if (!ConsistancyChecks.restartIfNull(sVersionNumber, this))
		{
			if (requestCode == 1335)
			{
				LogToSD.write("syncLog", "Back from preferences 1");
				if (mbChangedThatShouldUpdateSync)
				{
					mbChangedThatShouldUpdateSync = false;
					
					//to force reregistration
					ConsistancyChecks.setupSyncDevices(this, false);
					doSyncDevice();
				}
				else
				{
					NowCardListCreator.resetCards();
					
					// After the settings screen without sync changes, the cards are reset and the
					// activity's Realm instance is closed and replaced with a fresh default one.
					realm.close();
					realm = Realm.getDefaultInstance();
				}
			}
			else if (requestCode == 1)
			{
				// Restore after a load error: the backup file that getAutomaticBackupFile(true,
				// ...) returns is tried first, then the one for false. The file is gzip-compressed
				// Smile that Jackson parses. Realm is cleared before loading, and on success the
				// cards are rebuilt and the legacy files deleted.
				if (resultCode == RESULT_OK)
				{
					//Ok was clicked
					try
					{
						final JsonFactory jfactory = new SmileFactory();
						
						File file = HelpFunctions.getAutomaticBackupFile(true, MinistryAssistantMain.this);
						
						if (file == null || !file.exists())
						{
							LogToSD.write("Restore from error dialog", "The file doesn't exist :(");
							file = HelpFunctions.getAutomaticBackupFile(false, MinistryAssistantMain.this);
							
							if (file == null || !file.exists())
							{
								LogToSD.write("Restore from error dialog", "The file second doesn't exist :(");
								if (file == null)
									Crouton.makeText(this, getString(R.string.errBackupLocation), Style.ALERT).show();
							}
						}
						
						if (file != null && file.exists())
						{
							JsonParser jParser = jfactory.createParser(new GZIPInputStream(new FileInputStream(file)));
							
							RealmHelper.clearAll();
							FileManager.loadExternalFile(this, jParser, new FileManager.FileOperationInterface() {
								
								@Override
								public void onFileOperationComplete(boolean bSuccess) {
									if (bSuccess)
									{
										Crouton.makeText(MinistryAssistantMain.this, getString(R.string.import_correct), Style.CONFIRM).show();
										saveAllFiles();
										NowCardListCreator.resetCards();
										
										showCards();
										
										MinistryManager.deleteMinistryFile(MinistryAssistantMain.this);
										ServiceReportManager.deleteServiceFile(MinistryAssistantMain.this);
									}
								}
							}, false, "MinistryAssustantMain 7");
						}
					}
					catch (FileVersionException ex)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(getString(R.string.old_file_loaded))
						       .setCancelable(false)
						       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						        	   dialog.dismiss();
						           }
						       });
						
						AlertDialog diag = builder.create();
						diag.show();
					}
					catch (Exception ex)
					{
						LogToSD.write("Restore from error dialog", ex.getMessage());
					}
				}
			}
			else if (requestCode == 3)
			{
				//Handle sync result
				if (resultCode == RESULT_OK && intent != null && intent.getExtras() != null)
				{
					Bundle extras = intent.getExtras();
					String accountName = extras.getString(AccountManager.KEY_ACCOUNT_NAME);
					if (accountName != null && accountName.length() > 0)
					{
						PreferenceManager.getDefaultSharedPreferences(this).edit().putString("accountName", accountName).commit();
						doSyncDevice();
					}
				}
			}
			else if (requestCode == 4)
			{
				// Request 4 is the sync authorization screen. OK retries the sync; anything else
				// opens the account chooser with request 3.
				if (resultCode == RESULT_OK)
				{
					doSyncDevice();
				}
				else
				{
					try
					{
						if (credential == null)
						{
							credential = GoogleAccountCredential.usingOAuth2(this, Arrays.asList(new String[] {"https://www.googleapis.com/auth/drive.file"}));
						}
						Intent chooseAccountIntent = credential.newChooseAccountIntent();
						if (chooseAccountIntent != null)
						{
							startActivityForResult(chooseAccountIntent, 3);
						}
						else
						{
							Crouton.makeText(this, getString(R.string.no_google_account), Style.ALERT).show();
						}
					}
					catch (Exception ex)
					{
						Crouton.makeText(this, "Error: Do you have Google Play Services installed?", Style.ALERT).show();
					}
				}
			}
			else if (requestCode == 5)
			{
				//Handle backup account result
				if (resultCode == RESULT_OK && intent != null && intent.getExtras() != null)
				{
					Bundle extras = intent.getExtras();
					String accountName = extras.getString(AccountManager.KEY_ACCOUNT_NAME);
					if (accountName != null && accountName.length() > 0)
					{
						PreferenceManager.getDefaultSharedPreferences(this).edit().putString("accountName", accountName).commit();
						if (Build.VERSION.SDK_INT >= 33)
							MinistryAssistantMainPermissionsDispatcher.initBackupsOnlyAccountWithPermissionCheck(this);
						else
							MinistryAssistantMainPermissionsDispatcher.initBackupsWithPermissionCheck(this);
					}
				}
			}
			else if (requestCode == 6)
			{
				// Request 6 is the Drive backup authorization. OK schedules the backup again;
				// anything else opens the chooser with request 5.
				if (resultCode == RESULT_OK)
				{
					scheduleDriveBackup();
				}
				else
				{
					try
					{
						if (credential == null)
						{
							credential = GoogleAccountCredential.usingOAuth2(this, Arrays.asList(new String[] {"https://www.googleapis.com/auth/drive.file"}));
						}
						Intent chooseAccountIntent = credential.newChooseAccountIntent();
						if (chooseAccountIntent != null)
						{
							startActivityForResult(chooseAccountIntent, 5);
						}
						else
						{
							Crouton.makeText(this, getString(R.string.no_google_account), Style.ALERT).show();
						}
					}
					catch (Exception ex)
					{
						Crouton.makeText(this, "Error: Do you have Google Play Services installed?", Style.ALERT).show();
					}
				}
			}
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * Listing the current backups runs on its own thread with the authorization listener. The
	 * backup card and the card cache are reset at once, and the cards are redrawn without waiting
	 * for the listing.
	 */
	private void scheduleDriveBackup() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				GDriveBackupFactory factory = new GDriveBackupFactory(listener);
				factory.listCurrentBackups(MinistryAssistantMain.this, null);
			}
		}).start();
		
		NowCardListCreator.resetEnableBackup();
		NowCardListCreator.resetCards();
		 
		showCards();
	}

	private void saveAllFiles()
	{	
		//Set up the service report widget
		HelpFunctions.updateReportWidget(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (Build.VERSION.SDK_INT >= 8) {
			if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				// The hardware search key expands the search action view; when no item exists yet,
				// the key goes to the base class.
				if (mSearchMenuItem != null) {
					MenuItemCompat.expandActionView(mSearchMenuItem);
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	 
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The sync flag is saved so a recreated activity can keep its cards locked.
		outState.putBoolean("IsSyncing", mbIsSyncing);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The flag is restored only while SyncManager still reports a sync, so a sync that
		// finished while the activity was gone leaves nothing locked.
		mbIsSyncing = savedInstanceState.getBoolean("IsSyncing") && SyncManager.isSynching();
		mClickable = !mbIsSyncing;
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	public void onClick(View view) {
		// The timer buttons keep working during a sync; every other click is refused with a wait
		// message until the sync ends.
		if (view.getId() == R.id.btnStartPause)
		{
			startPauseTimer();
		}
		else if (view.getId() == R.id.btnStop)
		{
			stopTimer();
		}
		else if (mbIsSyncing)
		{
			Crouton.makeText(this, getString(R.string.wait_for_sync_complete), Style.INFO).show();
		}
		else
		{
			super.onClick(view);
		}
	}
	
	void doSyncing() {
		//Show dialog explaining impacts on sync
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Until the user confirms once, a warning dialog comes first. Continue stays disabled
		// until the checkbox is ticked, and the flag is cleared only on Continue, so Cancel shows
		// the warning again next time.
		if (prefs.getBoolean("ShowSyncWarning", true))
		{
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.warning_dialog_layout);
			dialog.setTitle(getString(R.string.dlg_sync_warning_title));
			
			TextView txtWarning = (TextView) dialog.findViewById(R.id.txtWarning);
			txtWarning.setText(getString(R.string.dlg_sync_warning_text) + "\n\n" +
					getString(R.string.dlg_sync_warning_text_sync) + "\n" + 
					getString(R.string.dlg_sync_warning_text_includes) + "\n" +
					getString(R.string.dlg_sync_warning_text_does_not) + "\n" +
					getString(R.string.dlg_sync_warning_text_remember));
			txtWarning.setMovementMethod(new ScrollingMovementMethod());
			
			final Button btnSync = (Button) dialog.findViewById(R.id.btnContinueSync);
			btnSync.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					prefs.edit().putBoolean("ShowSyncWarning", false).commit();
					
					initDriveProcess();
				}
			});
			btnSync.setEnabled(false);
			
			CheckBox chkAgree = (CheckBox) dialog.findViewById(R.id.chkSyncRead);
			chkAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					btnSync.setEnabled(isChecked);
				}
			});
			
			Button btnCancel = (Button) dialog.findViewById(R.id.btnCancelSync);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			
			//Finally
			dialog.show();
		}
		else
		{
			initDriveProcess();
		}
	}
	
	/**
	 * OK lets the pending permission request go ahead; Cancel drops it.
	 */
	void showRationaleForStorage(final PermissionRequest request) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.contacts_perm_msg)
		       .setCancelable(false)
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   request.proceed();
		           }
		       })
		       .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   request.cancel();
		           }
		       });
		
		AlertDialog diag = builder.create();
		diag.show();
	}
	
	void showDeniedForStorage() {
		Toast.makeText(this, getString(R.string.perm_denied), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// Results go to the dispatcher, which calls the matching permission-gated method or the
		// denial handler.
		MinistryAssistantMainPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}
	
	/**
	 * Needs an internet connection. Without a stored account, the chooser opens with request 3.
	 * With one, the sync starts, sync scheduling is set up, and a one-time offer of automatic sync
	 * follows. Errors show the no-connection message.
	 */
	private void initDriveProcess() {
		try
		{
			if (NetworkUtils.testInternetConnectionNoMessage(this))
			{
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
				String accountName = sharedPreferences.getString("accountName", null);
				if (accountName == null)
				{
					credential = GoogleAccountCredential.usingOAuth2(this, Arrays.asList(new String[] {"https://www.googleapis.com/auth/drive.file"}));
					startActivityForResult(credential.newChooseAccountIntent(), 3);
				}
				else
				{
					this.doSyncDevice();
					
					ConsistancyChecks.setupSyncDevices(this, false);
					
					//ask for auto start sync
					this.askForAutoSync();
				}
			}
			else
			{
				Crouton.makeText(this, getString(R.string.sync_no_connection), Style.ALERT).show();
			}
		}
		catch (Exception ex)
		{
			LogToSD.write("initDriveProcess", ex.getMessage() + HelpFunctions.getStackTrace(ex));
			Crouton.makeText(this, getString(R.string.sync_no_connection), Style.ALERT).show();
		}
	}

	private void askForAutoSync() {
		SharedPreferences sharedPreferences = this.getSharedPreferences("syncdlgprefs", MODE_PRIVATE);
		// The flag is cleared before the dialog shows, so the offer appears once whatever the
		// answer. Accepting sets syncMode to "auto" and sets up device sync.
		if (sharedPreferences.getBoolean("DisplayAutosyncDlg", true))
		{
			sharedPreferences.edit().putBoolean("DisplayAutosyncDlg", false).commit();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.dlg_auto_export_title));
			builder.setMessage(getString(R.string.dlg_auto_export_question))
				   .setCancelable(false)
			       .setPositiveButton(getString(R.string.change), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   PreferenceManager.getDefaultSharedPreferences(MinistryAssistantMain.this).edit().putString("syncMode", "auto").commit();
			        	   
			        	   ConsistancyChecks.setupSyncDevices(MinistryAssistantMain.this, false);
			           }
			       })
			       .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * The previous flag value is kept so an aborted attempt can put it back. Cards and clicks are
	 * locked at once, and a progress toast shows 60 dp down.
	 */
	private void doSyncDevice()
	{
		//Sync
		boolean bWasSyncing = mbIsSyncing;
		mbIsSyncing = true;
		mClickable = false;
		NowCardListCreator.setClickable(false);
		
		LogToSD.write("syncLog", "MinistryAssistantMain sync devices 1");
		final LoadToast lt = new LoadToast(this);
		lt.setTranslationY((int) HelpFunctions.pxFromDp(this, 60));
		lt.setText(getString(R.string.syncing) + "...");
		lt.setBorderColor(ThemeUtil.getThemePrimaryColor(this));
		lt.setBorderWidthDp(3);
		lt.show();
		
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		String accountName = sharedPreferences.getString("accountName", null);
		
		// When SyncManager is already syncing, nothing new starts: the earlier lock state comes
		// back, the toast shows an error and a still-syncing message appears.
		if (SyncManager.isSynching())
		{
			LogToSD.write("syncLog", "MinistryAssistantMain is already syncing");
			// A sync this screen started unlocks the cards when it completes.
			mbIsSyncing = bWasSyncing;
			mClickable = !bWasSyncing;
			NowCardListCreator.setClickable(!bWasSyncing);
			lt.error();
			if (mMe != null)
			{
				Crouton.makeText(mMe, getString(R.string.dlg_still_syncing), Style.INFO).show();
			}
		}
		else
		{
	        // Authorization requests open with request code 4, whose handler retries the sync on
	        // OK. A missing activity for the intent shows an error message instead.
	        SyncManager.startSyncing(getApplicationContext(), accountName, new SyncManager.IRequestAuthorization() {
				
				@Override
				public void onRequestAuthorization(Intent intent) {
					try
					{
						LogToSD.write("syncLog", "MinistryAssistantMain request authorization");
						startActivityForResult(intent, 4);
					}
					catch (ActivityNotFoundException ex)
					{
						Crouton.makeText(mMe, getString(2131821727), Style.ALERT).show();
						
						LogToSD.write(ex.getMessage(), HelpFunctions.getStackTrace(ex));
					}
				}
			}, 
			new SyncManager.ISyncCompleteListner() {
				
				@Override
				public void onSyncComplete(final int eSuccess) {
					LogToSD.write("syncLog", "MinistryAssistantMain sync devices 2");
					// Result 0 is success and stores the current time as SyncTime, which
					// setLastSyncTime shows and testSyncDevices checks.
					if (eSuccess == 0)
					{
						sharedPreferences.edit().putLong("SyncTime", System.currentTimeMillis()).commit();
						
						LogToSD.write("syncLog", "MinistryAssistantMain sync devices 3");
					}
					
					LogToSD.write("syncLog", "MinistryAssistantMain sync devices 4");

					// The flags are cleared on the callback's thread; all view work is posted to
					// the UI thread below.
					mbIsSyncing = false;
					if (mMe != null)
					{
						mMe.mClickable = true;
					}
					else
					{
						mClickable = true;
					}

					try
					{
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								LogToSD.write("syncLog", "MinistryAssistantMain after syncing");
								if (mMe != null)
								{
									// 0 is success, 2 an old file version, 3 a lock file; anything
									// else is a failure. Messages appear only when mMe is
									// non-null, but the toast is always finished.
									if (eSuccess == 0)
									{
										Crouton.makeText(mMe, getString(R.string.dlg_sync_complete), Style.CONFIRM).show();
										LogToSD.write("syncLog", "MinistryAssistantMain sync success");
										lt.success();
									}
									else if (eSuccess == 2)
									{
										LogToSD.write("syncLog", "MinistryAssistantMain sync old version");
										Crouton.makeText(mMe, getString(R.string.old_file_loaded), Style.ALERT).show();
										lt.error();
									}
									else if (eSuccess == 3)
									{
										LogToSD.write("syncLog", "MinistryAssistantMain sync lock file");
										Crouton.makeText(mMe, getString(R.string.sync_in_progress), Style.INFO).show();
										lt.error();
									}
									else
									{
										LogToSD.write("syncLog", "MinistryAssistantMain sync fail");
										Crouton.makeText(mMe, getString(2131821727), Style.ALERT).show();
										lt.error();
									}
								}
								else
								{
									if (eSuccess == 0)
									{
										LogToSD.write("syncLog", "MinistryAssistantMain sync success 2");
										lt.success();
									}
									else if (eSuccess == 2)
									{
										LogToSD.write("syncLog", "MinistryAssistantMain sync old version 2");
										lt.error();
									}
									else if (eSuccess == 3)
									{
										LogToSD.write("syncLog", "MinistryAssistantMain sync lock file 2");
										lt.error();
									}
									else
									{
										LogToSD.write("syncLog", "MinistryAssistantMain sync fail 2");
										lt.error();
									}
								}
								
								NowCardListCreator.setClickable(true);
								// Cards are rebuilt only after a successful sync; otherwise the
								// existing cards are just unlocked.
								if (eSuccess == 0)
								{
									NowCardListCreator.resetCards();
									showCards();
								}
								
								NowCardListCreator.setClickable(true);
								if (mMe != null)
								{
									mMe.supportInvalidateOptionsMenu();
								}
								
								// Refreshes the last-sync label from SyncTime whatever the result,
								// so a failed sync still shows the older time.
								setLastSyncTime();
								
								LogToSD.write("syncLog", "MinistryAssistantMain sync devices done");
							}
						});
					}
					catch (Exception ex)
					{
						
					}
				}
			}, false);
		}
        
	}

	/**
	 * Same OK/Cancel handling for the permission the Drive process needs.
	 */
	void showRationaleForInitDriveProcess(final PermissionRequest request) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.contacts_perm_msg)
		       .setCancelable(false)
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   request.proceed();
		           }
		       })
		       .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   request.cancel();
		           }
		       });
		
		AlertDialog diag = builder.create();
		diag.show();
	}

	void showDeniedForInitDriveProcess() {
		LogToSD.write("Permission denied", "GET_ACCOUNTS");
		
		Toast.makeText(this, getString(R.string.perm_denied), Toast.LENGTH_SHORT).show();
	}
	
	void askForWritePermissions() {
		
	}

	/**
	 * Runs once notifications may be posted. A timer that was already running gets its
	 * notification now, as TimerActivity shows it on start.
	 */
	void askForNotificationPermissions() {
		SharedPreferences pref = getSharedPreferences("MyPrefsSettings", MODE_PRIVATE);
		// A positive ServiceTimer marks a running timer. PauseTimer 0 means it is not paused and
		// gets the running notification; otherwise it gets the paused one.
		if (pref.getLong("ServiceTimer", 0) > 0)
		{
			if (pref.getLong("PauseTimer", 0) == 0)
				startNotification();
			else
				pauseNotification();
		}
	}

	@Override
	public void OnUpdateCards() {
		showCards();
		mCardView.refresh();
	}
}
