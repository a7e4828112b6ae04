/*
 * Hosts a three-tab pager (manual backup, scheduled backup, restore) and sends Google Drive
 * account selection, authorization results and local file restores back to whichever tab is
 * showing. Drive work goes through initDriveProcessNoPermission: with no account name stored in
 * the default shared preferences it opens the account chooser under request code 2, and
 * onActivityResult stores the chosen name and then runs the current tab's action. Request code 3
 * reruns that action after an authorization screen. On the restore tab a browse menu item (code 4)
 * lets the user pick a file, which is either passed to ImportDialog or, after confirmation, loaded
 * in place of the existing data. Permission checks are routed through the companion dispatcher
 * class.
 */
package com.caldanix.fieldservice.activities.backup;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.google.api.services.drive.DriveScopes;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.MinistryAssistantMain;
import com.caldanix.fieldservice.activities.base.MinistryAssistantActivity;
import com.caldanix.fieldservice.backupsync.GDriveBackupFactory;
import com.caldanix.fieldservice.backupsync.MyTimeBackupReader;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.ui.slidingtabs.SlidingTabLayout;
import com.caldanix.fieldservice.utils.ColorUtils;
import com.caldanix.fieldservice.utils.LogToSD;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import permissions.dispatcher.PermissionRequest;

public class BackupPageActivity extends MinistryAssistantActivity implements GDriveBackupFactory.IRequestAuthorization {
   private ViewPager mPager;
   private SlidingTabLayout mSlidingTabLayout;
   /**
    * The three tab fragments are kept in fields so that activity results can call the visible
    * tab's action directly.
    */
   private BackupManualFragment mBackupFragment;
   private BackupRestoreFragment mRestoreFragment;
   private BackupScheduleFragment mScheduleFragment;
   /**
    * Credential created with the DRIVE_FILE scope whenever the account chooser has to be shown.
    */
   private GoogleAccountCredential credential;

   public BackupPageActivity() {
      // The layout id goes to the base activity, which owns the content setup.
      super(R.layout.backupdlg);
   }

   @Override
   protected void onCreate(Bundle savedData) {
      // Window features must be requested before any content view is set, so this comes ahead of
      // super.onCreate.
      requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
      super.onCreate(savedData);

      this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      this.getSupportActionBar().setTitle(R.string.lblBackupAndRestore);

      this.mPager = (ViewPager) findViewById(R.id.viewpager);
      // The adapter constructor also registers itself as the pager's page change listener.
      ViewPagerAdapter adapter = new ViewPagerAdapter(this.getSupportFragmentManager(), this.mPager);
      this.mPager.setAdapter(adapter);
      this.mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
      this.mSlidingTabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
      this.mSlidingTabLayout.setDistributeEvenly(true);

      this.mSlidingTabLayout.setViewPager(this.mPager);
      this.mSlidingTabLayout.setSelectedIndicatorColors(ColorUtils.getAccentColor(this));
      // Rebuilding the menu on every tab change is what makes onPrepareOptionsMenu add the browse
      // item only on the restore tab.
      this.mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
         @Override
         public void onPageScrolled(int i, float v, int i1) {

         }

         @Override
         public void onPageSelected(int i) {
            supportInvalidateOptionsMenu();
         }

         @Override
         public void onPageScrollStateChanged(int i) {

         }
      });
      // After recreation, FragmentPagerAdapter reuses fragments the FragmentManager restored under
      // its tags and does not call getItem for them. The fields must therefore point at those
      // restored instances, or later calls such as makeGDriveBackup would reach fragments that are
      // not displayed.
      Fragment f = this.findFragmentByPosition(0);
      if (f != null)
         this.mBackupFragment = (BackupManualFragment) f;
      else
         this.mBackupFragment = new BackupManualFragment();

      f = this.findFragmentByPosition(1);
      if (f != null)
         this.mScheduleFragment = (BackupScheduleFragment) f;
      else
         this.mScheduleFragment = new BackupScheduleFragment();

      f = this.findFragmentByPosition(2);
      if (f != null)
         this.mRestoreFragment = (BackupRestoreFragment) f;
      else
         this.mRestoreFragment = new BackupRestoreFragment();
   }

   /**
    * Rebuilds the tag FragmentPagerAdapter gives its fragments, "android:switcher:<pager id>:<item
    * id>". The default getItemId returns the position, so position 1 on a pager with id X gives
    * "android:switcher:X:1". Returns null when no fragment with that tag has been added yet.
    */
   public Fragment findFragmentByPosition(int position) {
      FragmentPagerAdapter fragmentPagerAdapter = (FragmentPagerAdapter) this.mPager.getAdapter();
      return this.getSupportFragmentManager().findFragmentByTag("android:switcher:" + this.mPager.getId() + ":" + fragmentPagerAdapter.getItemId(position));
   }

   /**
    * Called by the dispatcher once GET_ACCOUNTS and WRITE_EXTERNAL_STORAGE are granted.
    */
   public void initDriveProcess() {
      initDriveProcessNoPermission();
   }

   /**
    * Called by the dispatcher once GET_ACCOUNTS alone is granted.
    */
   public void initDriveProcessAccount() {
      initDriveProcessNoPermission();
   }

   /**
    * Tab 0 makes a Drive backup, tab 1 schedules one and tab 2 fills the restore list. Without a
    * stored account the action is deferred: the chooser result arrives in onActivityResult case 2,
    * which runs the same tab action. Any exception thrown on the way is reported as a possible
    * missing Play Services install.
    */
   public void initDriveProcessNoPermission() {
      try {
         SharedPreferences settings =  PreferenceManager.getDefaultSharedPreferences(BackupPageActivity.this);
         String accountName = settings.getString("accountName", null);
         if (accountName == null) {
            this.credential = GoogleAccountCredential.usingOAuth2(this, Arrays.asList(DriveScopes.DRIVE_FILE));
            startActivityForResult(this.credential.newChooseAccountIntent(), 2);
         } else if (this.mPager.getCurrentItem() == 0)
            this.mBackupFragment.makeGDriveBackup();
         else if (this.mPager.getCurrentItem() == 1)
            this.mScheduleFragment.scheduleDriveBackup();
         else if (this.mPager.getCurrentItem() == 2)
            this.mRestoreFragment.fillRestoreList();
      } catch (Exception ex) {
         Crouton.makeText(BackupPageActivity.this, "Error: Do you have Google Play Services installed?", Style.ALERT).show();
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      if (mPager.getCurrentItem() == 2) {
         // Item id 4 matches the case in onOptionsItemSelected, which reuses it as the request
         // code for the picked file.
         MenuItem item = menu.add(0, 4, 0, this.getString(R.string.browseForFile)).setIcon(R.drawable.ic_action_collections);
         // 2 is the value of MenuItem.SHOW_AS_ACTION_ALWAYS.
         MenuItemCompat.setShowAsAction(item, 2);
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case 4:
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");

            startActivityForResult(intent, 4);
            break;
         case android.R.id.home:
            finish();
            break;
      }
      return super.onOptionsItemSelected(item);
   }

   /**
    * Returns the DISPLAY_NAME of the first row, or "" when the query gives no cursor or no rows,
    * so callers can lowercase the result without a null check. The finally block closes the cursor
    * even if reading the column throws.
    */
   public String getFileName(Uri uri) {
      String result = "";
      Cursor cursor = getContentResolver().query(uri, null, null, null, null);
      try {
         if (cursor != null && cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
         }
      } finally {
         if (cursor != null)
            cursor.close();
      }
      return result;
   }

   @Override
   protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
      // Request codes: 2 is the account chooser, 3 an authorization screen, 4 a file picked from
      // the browse menu item.
      switch (requestCode) {
         case 2:
            // Only a non-empty account name is stored. commit writes synchronously, so the next
            // initDriveProcessNoPermission call finds the name and skips the chooser.
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
               String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
               if (accountName != null && accountName.length() > 0) {
                  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(BackupPageActivity.this);
                  SharedPreferences.Editor editor = settings.edit();
                  editor.putString("accountName", accountName);
                  editor.commit();
                  if (this.mPager.getCurrentItem() == 0)
                     this.mBackupFragment.makeGDriveBackup();
                  else if (this.mPager.getCurrentItem() == 1)
                     this.mScheduleFragment.scheduleDriveBackup();
                  else if (this.mPager.getCurrentItem() == 2)
                     this.mRestoreFragment.fillRestoreList();
               }
            }
            break;
         case 3:
            // Authorization was granted, so the action that needed it is run again for the visible
            // tab.
            if (resultCode == Activity.RESULT_OK) {
               if (this.mPager.getCurrentItem() == 0)
                  this.mBackupFragment.makeGDriveBackup();
               else if (this.mPager.getCurrentItem() == 1)
                  this.mScheduleFragment.scheduleDriveBackup();
               else if (this.mPager.getCurrentItem() == 2)
                  this.mRestoreFragment.fillRestoreList();
            }
            break;
         case 4:
            if (resultCode == RESULT_OK) {
               final Uri uri = data.getData();
               final String fileName =  this.getFileName(uri);
               // Files ending in .maexport (in any case, such as "Data.MAEXPORT") are opened by
               // ImportDialog through an ACTION_VIEW intent with a custom MIME type instead of
               // being restored here.
               if (fileName.toLowerCase().endsWith(".maexport")) {
                  Intent denyIntent = new Intent();
                  denyIntent.setAction(Intent.ACTION_VIEW);
                  denyIntent.setDataAndType(uri, "application/maexport");
                  denyIntent.setClass(this, ImportDialog.class);
                  startActivity(denyIntent);
               } else {

                  // Every other file replaces the existing data, so the user must confirm first.
                  AlertDialog.Builder builder = new AlertDialog.Builder(this);
                  builder.setMessage(getString(R.string.txtReplaceData))
                          .setCancelable(false)
                          .setPositiveButton(getString(R.string.strContinue), new DialogInterface.OnClickListener() {

                             public void onClick(DialogInterface dialog, int id) {
                                try {
                                   // .mytimedb files go to MyTimeBackupReader, whose boolean
                                   // result picks the success or failure message.
                                   if (fileName.toLowerCase().endsWith(".mytimedb")) {
                                      if (MyTimeBackupReader.readBackupFile(uri, BackupPageActivity.this))
                                      {
                                         Crouton.makeText(BackupPageActivity.this, getString(R.string.strRestoreSuccess), Style.CONFIRM).show();
                                         HelpFunctions.updateReportWidget(getApplicationContext());
                                      }
                                      else
                                         Crouton.makeText(BackupPageActivity.this, getString(R.string.strRestoreFail), Style.ALERT).show();

                                   } else {
                                      InputStream in;
                                      JsonParser parser;
                                      JsonFactory factory;
                                      // A name ending in .mabackup means a gzip-compressed Smile
                                      // stream. Any other extension is parsed as plain JSON, so
                                      // "notes.json" takes the JsonFactory path.
                                      boolean bkupFile = fileName.toLowerCase().endsWith(".mabackup");
                                      in = getContentResolver().openInputStream(uri);
                                      // RealmHelper.clearAll runs only after the stream and parser
                                      // are built. A file that is not gzip data makes the
                                      // GZIPInputStream constructor throw while it reads the
                                      // header, so existing data is kept. The stream is closed
                                      // here only on failure. On success it stays open for the
                                      // parser handed to loadExternalFile.
                                      try {
                                         if (bkupFile) {
                                            in = new GZIPInputStream(in);
                                            factory = new SmileFactory();
                                         } else
                                            factory = new JsonFactory();
                                         parser = factory.createParser(in);
                                         RealmHelper.clearAll();
                                      } catch (Exception e) {
                                         if (in != null)
                                            in.close();
                                         throw e;
                                      }

                                      // The callback reports the outcome of the load. The flag
                                      // passed is true for plain JSON files and false for
                                      // .mabackup files.
                                      FileManager.loadExternalFile(BackupPageActivity.this, parser, new FileManager.FileOperationInterface() {

                                         @Override
                                         public void onFileOperationComplete(boolean success) {
                                            if (success) {
                                               Crouton.makeText(BackupPageActivity.this, getString(R.string.strRestoreSuccess), Style.CONFIRM).show();
                                               HelpFunctions.updateReportWidget(getApplicationContext());
                                            } else
                                               Crouton.makeText(BackupPageActivity.this, getString(R.string.strRestoreFail), Style.ALERT).show();
                                         }
                                      }, !bkupFile, "BackupPageActivity 2");
                                   }
                                } catch (Exception ex) {
                                   // Failures from either restore branch, including setup errors
                                   // rethrown above, are logged with their stack trace.
                                   Crouton.makeText(BackupPageActivity.this, getString(R.string.strRestoreFail), Style.ALERT).show();
                                   LogToSD.write("Failed to restore file", ex.getMessage() + HelpFunctions.getStackTrace(ex));
                                }
                                // Dismissal is guarded because the dialog may already be gone by
                                // the time the restore finishes.
                                try {
                                   dialog.dismiss();
                                } catch (Exception e) {
                                }
                             }
                          }).setNegativeButton(getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
                     public void onClick(final DialogInterface dialog, final int id) {
                        try {
                           dialog.cancel();
                           dialog.dismiss();
                        } catch (Exception e) {
                        }
                     }
                  });
                  AlertDialog alert = builder.create();
                  alert.show();
               }
            }
         default:
            break;
      }
      // The superclass receives every result, whatever the request code.
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected void onPause() {
      super.onPause();
   }

   /**
    * A fixed three-page adapter that returns the activity's fragment fields. getItem is only
    * called for a position whose fragment is not already in the FragmentManager.
    */
   class ViewPagerAdapter extends FragmentPagerAdapter implements
         ViewPager.OnPageChangeListener {
      private ViewPager mPager;

      public ViewPagerAdapter(FragmentManager fm, ViewPager p) {
         super(fm);
         mPager = p;
         // setOnPageChangeListener keeps a single listener, so this replaces any listener set on
         // the pager before.
         mPager.setOnPageChangeListener(this);
      }

      @Override
      public CharSequence getPageTitle(int position) {
         switch (position) {
            case 0:
               return BackupPageActivity.this.getString(R.string.lblManual);
            case 1:
               return BackupPageActivity.this.getString(R.string.lblSchedule);
            case 2:
               return BackupPageActivity.this.getString(R.string.txtRestore);
            default:
               // Positions outside 0–2 fall back to the base PagerAdapter, which returns null.
               return super.getPageTitle(position);
         }
      }

      @Override
      public void onPageScrolled(int i, float v, int i1) {

      }

      @Override
      public void onPageSelected(int i) {
         supportInvalidateOptionsMenu();
      }

      @Override
      public void onPageScrollStateChanged(int i) {

      }

      @Override
      public Fragment getItem(int i) {
         switch (i) {
            case 0:
               return BackupPageActivity.this.mBackupFragment;
            case 1:
               return BackupPageActivity.this.mScheduleFragment;
            case 2:
               return BackupPageActivity.this.mRestoreFragment;
            default:
               // Positions other than 0–2 have no fragment; getCount keeps the pager inside that
               // range.
               return null;
         }
      }

      @Override
      public int getCount() {
         return 3;
      }
   }

   @Override
   public void onRequestAuthorization(Intent intent, boolean badToken) {
      if (intent != null)
         startActivityForResult(intent, 3);
      else {
         this.credential = GoogleAccountCredential.usingOAuth2(this, Arrays.asList(DriveScopes.DRIVE_FILE));
         intent = this.credential.newChooseAccountIntent();
         if (intent != null)
            startActivityForResult(intent, 2);
      }
   }

   @Override
   public void onBackPressed() {
      // Back goes to the main activity instead of the previous screen. CLEAR_TOP removes
      // activities above an existing main instance. waitForIO is called before the navigation
      // starts.
      Intent intent = new Intent(this, MinistryAssistantMain.class);
      FileManager.waitForIO();
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

      startActivity(intent);
      finish();
      super.onBackPressed();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      // The dispatcher maps the permission request code back to the entry point or to the denial
      // message.
      BackupPageActivityPermissionsDispatcher.onRequestPermissionsResult(BackupPageActivity.this, requestCode, grantResults);
   }

   /**
    * Rationale dialog: OK asks for the permissions again through request.proceed, and Cancel goes
    * through request.cancel, which shows the denial message.
    */
   void showRationaleForInitDriveProcessStorage(final PermissionRequest request) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(R.string.needAccessToFile)
            .setCancelable(false)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  request.proceed();
               }
            }).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
         public void onClick(final DialogInterface dialog, final int id) {
            request.cancel();
         }
      });
      AlertDialog alert = builder.create();
      alert.show();
   }

   /**
    * Denial of the two-permission request made by initDriveProcessWithPermissionCheck.
    */
   void showDeniedForInitDriveProcessStorage() {
      LogToSD.write("Permission denied", "GET_ACCOUNTS, WRITE_EXTERNAL_STORAGE");
      Toast.makeText(this, getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();
   }

   /**
    * Denial of the GET_ACCOUNTS-only request made by initDriveProcessAccountWithPermissionCheck.
    */
   void showDeniedForInitDriveProcessStorageAccount() {
      LogToSD.write("Permission denied", "GET_ACCOUNTS");
      Toast.makeText(this, getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();
   }
}
