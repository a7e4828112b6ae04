/*
 * Hosts the backup screen as three swipeable tabs (manual backup, scheduled backup, restore) and
 * routes shared actions to whichever tab is showing. Drive work starts in initDriveProcess, which
 * either uses the account name saved in default preferences or launches an account chooser. The
 * chooser (request 2) and authorization screens (request 3) return through onActivityResult, which
 * then runs the current tab's Drive action. On the restore tab an import menu item opens a file
 * chooser (request 4), and the picked file either goes to an import screen or, after confirmation,
 * replaces the stored data.
 */
package com.caldanix.fieldservice;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.accounts.AccountManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.ipaulpro.afilechooser.FileChooserActivity;
import com.ipaulpro.afilechooser.utils.FileUtils;
import com.caldanix.fieldservice.backupfactory.GDriveBackupFactory;
import com.caldanix.fieldservice.helpfunctions.ColorUtils;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.MyTimeBackupReader;
import com.caldanix.fieldservice.helpfunctions.RealmHelper;
import com.caldanix.fieldservice.ui.MinistryAssistantActivity;
import com.caldanix.fieldservice.ui.slidingtabs.SlidingTabLayout;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import permissions.dispatcher.PermissionRequest;

/**
 * Implements the authorization callback so Drive code can hand it an intent to show, or ask for a
 * new account pick.
 */
public class BackupPageActivity extends MinistryAssistantActivity
		implements GDriveBackupFactory.IRequestAuthorization {
	/**
	 * Page fragments for positions 0, 1 and 2; ViewPagerAdapter.getItem returns these, and Drive
	 * results go to whichever one matches the pager's current position.
	 */
	private BackupManualFragment mBackupFragment;
	private BackupScheduleFragment mScheduleFragment;
	private BackupRestoreFragment mRestoreFragment;
	private ViewPager mPager;
	private SlidingTabLayout mSlidingTabLayout;
	/**
	 * Built only to produce an account chooser intent, and replaced each time a chooser is needed.
	 */
	private GoogleAccountCredential credential;

	public BackupPageActivity() {
		// layout resource of this activity
		super(2131492920);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {			
		// Window features must be requested before the content view is installed, so this call
		// comes before super.onCreate.
		super.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);		
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.backup);

		mPager = (ViewPager) findViewById(R.id.pager);
		// The adapter is attached before the fragment lookups below, because
		// findFragmentByPosition reads it back from the pager.
		ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), mPager);
		
		mPager.setAdapter(adapter);

		mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		mSlidingTabLayout.setCustomTabView(R.layout.tab_indicator_light, android.R.id.text1);
		mSlidingTabLayout.setDistributeEvenly(true);
		mSlidingTabLayout.setViewPager(mPager);

		mSlidingTabLayout.setSelectedIndicatorColors(ColorUtils.getAccentColor(this));
		// Selecting a page rebuilds the options menu, so the import item appears only on the
		// restore tab.
		mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				supportInvalidateOptionsMenu();
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
		
		
		// After a configuration change the fragment manager has already restored the page
		// fragments, so those instances are reused; a new fragment is created only when none
		// carries the pager's tag. These fields must be set before the pager first asks the
		// adapter for a page.
		Fragment f = this.findFragmentByPosition(0);
		
		if(f != null)
		{
			mBackupFragment = (BackupManualFragment) f;
		}		
		else
		{
			mBackupFragment = new BackupManualFragment();
		}
		
		f = this.findFragmentByPosition(1);

		if(f != null)
		{
			mScheduleFragment = (BackupScheduleFragment) f;
		}
		else
		{
			mScheduleFragment = new BackupScheduleFragment();
		}
		
		f = this.findFragmentByPosition(2);
		
		if(f != null)
		{
			mRestoreFragment = (BackupRestoreFragment)f;
		}
		else
		{	
			mRestoreFragment = new BackupRestoreFragment();
		}		
	}
	
	/**
	 * Rebuilds the tag FragmentPagerAdapter gives its fragments, "android:switcher:<pager
	 * id>:<item id>". The adapter keeps the default item id, which equals the position, so
	 * position 2 gives "android:switcher:<pager id>:2". The result is null if that page has not
	 * been added yet.
	 */
	public Fragment findFragmentByPosition(int position) {
	    FragmentPagerAdapter fragmentPagerAdapter = (FragmentPagerAdapter) mPager.getAdapter();
	    return getSupportFragmentManager().findFragmentByTag("android:switcher:" + mPager.getId() + ":" + fragmentPagerAdapter.getItemId(position));
	}

	/**
	 * Runs the current tab's Drive action, first getting an account if none is saved under
	 * "accountName". Any exception, such as one from building the credential, ends in an alert
	 * banner instead of a crash.
	 */
	public void initDriveProcess()
	{		
		try
		{
			SharedPreferences settings =
					PreferenceManager.getDefaultSharedPreferences(this);
			// Try to get the selected account
			String accountName =
					settings.getString("accountName", null);
			// With no saved account the action is deferred: the chooser's answer arrives as
			// request 2 in onActivityResult, which saves the name and then runs the action.
			if(accountName == null)
			{
				// Create a new credential
				credential = GoogleAccountCredential.usingOAuth2(this,
						Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive.file"}));

				// Show the account choose
				startActivityForResult(credential.newChooseAccountIntent(), 2);
			}
			else
			{
				// Position 0 makes a backup now, 1 schedules one, 2 lists backups to restore; any
				// other position does nothing.
				if(mPager.getCurrentItem() == 0)
				{
					mBackupFragment.makeGDriveBackup();
				}
				else if(mPager.getCurrentItem() == 1)
				{
					mScheduleFragment.scheduleDriveBackup();
				}
				else if(mPager.getCurrentItem() == 2)
				{
					mRestoreFragment.fillRestoreList();
				}
			}
		}
		catch(Exception e)
		{
			Crouton.makeText(this, "Error: Do you have Google Play Services installed?", Style.ALERT).show();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The import item uses id 4, which onOptionsItemSelected matches, and it is added only
		// while the restore tab (position 2) is showing.
		if(mPager.getCurrentItem() == 2)
		{
			MenuItem import_file = menu.add(0,
					4, 0, this.getString(R.string.import_file))
					.setIcon(R.drawable.content_import);
			MenuItemCompat.setShowAsAction(import_file, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);   
		}
		return super.onPrepareOptionsMenu(menu); 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case 4:
			Intent intent = new Intent(this, FileChooserActivity.class);
			// Shows only visible regular files with one of the four backup extensions; for example
			// "data.mab" passes, while ".data.mab" and "data.csv" do not. Matching is
			// case-sensitive here.
			FileFilter mABBackupFileFilter = new FileFilter() {
				@Override
				public boolean accept(File file) {
					String filename = file.getName();
					return file.isFile() && (filename.startsWith(".") == false) && 
							(filename.endsWith(".mab") ||
							filename.endsWith(".mabackup") ||
							filename.endsWith(".mytimedb") ||
							filename.endsWith(".maexport"));
				}
			};
			
			// The filter is set on FileUtils before the chooser starts, so the chooser uses it
			// when listing files.
			FileUtils.setFileFilter(mABBackupFileFilter);
			
			startActivityForResult(intent, 4);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request 2 is the account chooser. The name is committed to preferences so later
		// initDriveProcess calls skip the chooser, and then the current tab's action runs. A
		// missing or empty name leaves everything unchanged.
		case 2:
			// Receiving a result from the AccountPicker
			if (resultCode == RESULT_OK && data != null &&
			data.getExtras() != null) {
				String accountName =
						data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null && accountName.length() > 0) {
					// Authorize the google credential
					SharedPreferences settings =
							PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("accountName", accountName).commit();
					if(mPager.getCurrentItem() == 0)
					{
						mBackupFragment.makeGDriveBackup();
					}
					else if(mPager.getCurrentItem() == 1)
					{
						mScheduleFragment.scheduleDriveBackup();
					}
					else if(mPager.getCurrentItem() == 2)
					{
						mRestoreFragment.fillRestoreList();
					}
				}
			}
			break;
		// Request 3 returns from an authorization screen started by onRequestAuthorization; on
		// success the action that needed it is retried for the current tab.
		case 3:
			// Receiving a result from an authorization request
			if (resultCode == RESULT_OK) {
				if(mPager.getCurrentItem() == 0)
				{
					mBackupFragment.makeGDriveBackup();
				}
				else if(mPager.getCurrentItem() == 1)
				{
					mScheduleFragment.scheduleDriveBackup();
				}
				else if(mPager.getCurrentItem() == 2)
				{
					mRestoreFragment.fillRestoreList();
				}
			}
			break;
		// Request 4 is the file chooser. Extensions are compared in lower case, so "Backup.MAB" is
		// handled as a .mab file.
		case 4:
	        if (resultCode == RESULT_OK) {
                // Get the URI of the selected file
                final Uri uri = data.getData();
                // Get the path
                final File importFile = FileUtils.getFile(this, uri);

                // Export files are not restored here; they go by URI to ImportDialog, and the
                // break skips the overwrite confirmation.
                if(importFile.getPath().toLowerCase().endsWith(".maexport"))
                {
                    Intent myIntent = new Intent();
                    myIntent.setAction(android.content.Intent.ACTION_VIEW);
                    myIntent.setDataAndType(uri, "application/vnd.ministryassistantexport");
                    myIntent.setClass(BackupPageActivity.this, ImportDialog.class);                  
                    BackupPageActivity.this.startActivity(myIntent);
					break;
                }
                
                AlertDialog.Builder csvBuilder = new AlertDialog.Builder(this);
                csvBuilder
                    .setMessage(getString(R.string.restore_warning))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {                                    
                                	// .mytimedb files are read by MyTimeBackupReader, which
                                	// reports success as a return value instead of through a
                                	// callback.
                                	if(importFile.getPath().toLowerCase().endsWith(".mytimedb"))
									{
										boolean importSuccess = MyTimeBackupReader.readBackupFile(importFile.getPath(), BackupPageActivity.this);
										if(importSuccess)
										{
											Crouton.makeText(BackupPageActivity.this, getString(R.string.backup_restored), Style.CONFIRM).show();
											HelpFunctions.updateReportWidget(getApplicationContext());												
										}
										else
										{
											Crouton.makeText(BackupPageActivity.this, getString(R.string.restore_failed), Style.ALERT).show();
										}
									}
									else
									{		
										// A .mabackup file is read through gzip and parsed with
										// the Smile binary factory; any other file (.mab) is
										// parsed as plain JSON text. The negated flag is passed on
										// to loadExternalFile.
										boolean plainText = importFile.getPath().toLowerCase().endsWith(".mabackup");
										FileInputStream fileStream = new FileInputStream(importFile);
										final JsonParser jp;
										// If opening the gzip stream or the parser fails, the file
										// stream is closed and the exception rethrown to the outer
										// handler, which reports the failure.
										try {
											InputStream inputStream = plainText ? new GZIPInputStream(fileStream) : fileStream;
																		
											JsonFactory jsonFactory = new SmileFactory();
											if(!plainText) jsonFactory = new JsonFactory();
											jp = jsonFactory.createParser(inputStream);
										} catch (Exception e) {
											fileStream.close();
											throw e;
										}
																			
									    // Existing data is cleared only once a parser exists, so a
									    // file that cannot be opened leaves the stored data as it
									    // was.
									    RealmHelper.clearAll();
									    
									    // The outcome comes back through this callback: a
									    // confirmation and widget refresh on success, an alert
									    // otherwise.
									    FileManager.loadExternalFile(BackupPageActivity.this, jp, new FileManager.FileOperationInterface() {
									    	@Override
									    	public void onFileOperationComplete(boolean success) {
									    		if(success) {
													Crouton.makeText(BackupPageActivity.this, getString(R.string.backup_restored), Style.CONFIRM).show();
													HelpFunctions.updateReportWidget(getApplicationContext());
									    		}
									    		else {
													Crouton.makeText(BackupPageActivity.this, getString(R.string.restore_failed), Style.ALERT).show();
									    		}
									    	}
									    }, !plainText, "BackupPageActivity 2");
									}
                                } catch (Exception e) {
                                	// Any failure during restore shows an alert and writes the
                                	// message and stack trace to the log.
                                	Crouton.makeText(BackupPageActivity.this, getString(R.string.restore_failed), Style.ALERT).show();
									LogToSD.write("Failed to restore file", e.getMessage()+HelpFunctions.getStackTrace(e));
                                }
								// Errors from dismissing the dialog are ignored.
								try {
									dialog.dismiss();
								}
								catch (Exception e) {
									
								}
                            }
                        }).setNegativeButton(getString(com.fourmob.datetimepicker.R.string.btnCancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
									dialog.cancel();
									dialog.dismiss();
								} catch (Exception e) {
								}    
                            }
                        });

                AlertDialog alert = csvBuilder.create();
                alert.show();
            }
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onRequestAuthorization(Intent intent, boolean showMessage) {
		if (intent != null)
		{
			startActivityForResult(intent, 3);
		}
		else
		{
			// Create a new credential
			credential = GoogleAccountCredential.usingOAuth2(this,
					Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive.file"}));
			Intent accountIntent = credential.newChooseAccountIntent();

			// Show the account choose
			if(accountIntent !=  null) {
				startActivityForResult(accountIntent, 2);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// FileManager.waitForIO is called before leaving. The main screen is then started with
		// CLEAR_TOP, so an existing instance is brought forward and the activities above it are
		// cleared.
		Intent intent = new Intent(this, MinistryAssistantMain.class);		
		FileManager.waitForIO();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
		this.finish();

		super.onBackPressed();
	}

	/**
	 * Serves three fixed pages from the activity's fragment fields, with tab titles from string
	 * resources.
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener
	{
		private ViewPager mPager;

		public ViewPagerAdapter(FragmentManager fm, ViewPager pager)
		{
			super(fm);
			mPager = pager;
			// Its own onPageSelected also rebuilds the options menu.
			mPager.setOnPageChangeListener(this);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				return getString(R.string.backup_manual);
			case 1:
				return getString(R.string.backup_schedule);
			case 2:
				return getString(R.string.restore);
			}

			// Positions outside 0 to 2 fall back to the default title.
			return super.getPageTitle(position);
		}

		@Override
		public int getCount() {
			return 3;
		}

		/**
		 * Returns the activity's fields, so they must be non-null by the time the pager fills its
		 * pages; positions outside 0 to 2 give null.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;

			switch (position) {
			case 0:
				fragment = mBackupFragment;
				break;
			case 1:
				fragment = mScheduleFragment;
				break;
			case 2:
				fragment = mRestoreFragment;
				break;
			}
			return fragment;
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int arg0) {
			supportInvalidateOptionsMenu();	
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		BackupPageActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	/**
	 * Explains why the permissions are needed. OK asks again through request.proceed, and Cancel
	 * reaches the denied handler through request.cancel.
	 */
	void showRationaleForInitDriveProcessStorage(final PermissionRequest request) {
		String message = getString(R.string.perm_rational_storage_setup_db);
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setMessage(message)
		.setCancelable(false)
		.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				request.proceed();
			}
		}).setNegativeButton(com.fourmob.datetimepicker.R.string.btnCancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				request.cancel();
			}
		});
		AlertDialog alert = builder1.create();
		alert.show();
	}
	
	/**
	 * Runs when the permissions are refused: the denial is logged and a short toast is shown.
	 */
	void showDeniedForInitDriveProcessStorage() {		
		LogToSD.write("Permission denied", "WRITE_EXTERNAL_STORAGE");
		Toast.makeText(this, getString(R.string.error_storage_permission_denied), Toast.LENGTH_SHORT).show();
	}
}
