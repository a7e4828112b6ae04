/*
 * Base for the app's main screens: each subclass passes its layout id to the constructor, and
 * onCreate builds whichever of the toolbar, the five-tab bottom navigation and the side drawer
 * that layout contains. onResume runs the pattern-lock password check and highlights the tab
 * matching the subclass. Drawer menu clicks go through onClick. Results from the add-time dialog,
 * the lock screen and the settings screen come back through onActivityResult, routed by the three
 * request codes. Subclasses that want swipe gestures and drawer peeking must call setIfFirstPage
 * before this onCreate runs, because onCreate reads mbFirstPage once.
 */
package com.caldanix.fieldservice.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.crashlytics.android.Crashlytics;
import com.caldanix.fieldservice.AddReportTime;
import com.caldanix.fieldservice.BackupPageActivity;
import com.caldanix.fieldservice.MinistryAssistant;
import com.caldanix.fieldservice.MinistryAssistantMain;
import com.caldanix.fieldservice.MinistryScheduleActivity;
import com.caldanix.fieldservice.MonthReportWidgetBase;
import com.caldanix.fieldservice.PatternLockDlg;
import com.caldanix.fieldservice.Preferences;
import com.caldanix.fieldservice.ProfileEditor;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.ReturnVisitsTab;
import com.caldanix.fieldservice.ServiceChartActivity;
import com.caldanix.fieldservice.ServiceReportActivity;
import com.caldanix.fieldservice.TerritoryTab;
import com.caldanix.fieldservice.TutorialDialog;
import com.caldanix.fieldservice.helpfunctions.ColorUtils;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.PasswordHandler;
import com.caldanix.fieldservice.helpfunctions.ProfileManager;
import com.caldanix.fieldservice.internal.ServiceReportManager;
import com.caldanix.fieldservice.internal.ServiceSession;
import com.caldanix.fieldservice.internal.YearReport;
import com.caldanix.fieldservice.ui.nowcards.NowCardListCreator;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import group.pals.android.lib.ui.lockpattern.prefs.SecurityPrefs;

import io.fabric.sdk.android.Fabric;
import io.github.inflationx.calligraphy3.TypefaceUtils;
import io.realm.Realm;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.parceler.Parcels;

/**
 * Base activity that holds the side menu and the bottom navigation
 * as well as password login checking
 */
@SuppressLint("Registered")
public class MinistryAssistantActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * A value of 0 makes onCreate skip setContentView.
	 */
	private final int miLayout;
	/**
	 * Defaults to true in the constructor; while true, choosing another bottom tab finishes this
	 * activity after starting the target screen.
	 */
	private boolean mbFinishActivity;

	public MinistryAssistantActivity(int iLayout) {
		super();
		miLayout = iLayout;
		mbFinishActivity = true;
	}
	
	/**
	 * Cleared at the start of onCreate; when true, onResume skips the password check and the reset
	 * of mbIsExiting.
	 */
	protected boolean mbRestart;
	
	public void setFinishActivity(boolean bFinish){
		mbFinishActivity = bFinish;
	}
	
	/**
	 * Null when the layout has no bottom_navigation view; every use checks for null.
	 */
	protected AHBottomNavigation bottomNavigation;
	
	/**
	 * Drawer header labels, filled in onCreate and refreshed on the first slide after each close.
	 */
	private TextView mtxtProfileType;
	private TextView mtxtPublisherName;
	/**
	 * Set only through setIfFirstPage; it enables swipe detection in dispatchTouchEvent, the 50 dp
	 * swipe threshold and the clearing of the PeekDrawer preference.
	 */
	private boolean mbFirstPage = false;
	/**
	 * True from onResume until onPause.
	 */
	protected boolean mbIsActivityInFront = false;
	/**
	 * When true, onResume skips the password check, and onCreate skips colouring the status bar on
	 * layouts without a drawer.
	 */
	protected boolean mbIsNotificationActivity = false;
	protected DrawerLayout mDrawer;
	private ActionBarDrawerToggle mDrawerToggle;
	protected View mDrawerView;
	/**
	 * Copy of the PeekDrawer preference, read only on the first page; set false and persisted the
	 * first time the drawer opens there.
	 */
	private boolean mPeekDrawer;
	/**
	 * While false, onClick ignores the view and shows a please-wait toast instead.
	 */
	public boolean mClickable = true;
	/**
	 * Set when the pattern check fails or is cancelled, so showPassword does not relaunch the lock
	 * screen while the user is being sent home; cleared in onResume after the password handling.
	 */
	private boolean mbIsExiting = false;
	private int mEdgeSize = 0;
	/**
	 * Lets the drawer header text reload once per opening: the first slide callback clears it and
	 * onDrawerClosed sets it again.
	 */
	private boolean mbUpdateMenuText = true;

	/**
	 * Touch coordinates recorded on ACTION_DOWN and ACTION_UP by dispatchTouchEvent.
	 */
	float startY;
	float startX;
	float endX;
	float endY;

	/**
	 * Must run before this class's onCreate reads mbFirstPage, so a subclass calls it before
	 * super.onCreate.
	 */
	protected void setIfFirstPage(){
		mbFirstPage = true;
	}

	/**
	 * Because && binds tighter than ||, the version check applies only to the tag action; the NDEF
	 * action is matched on every version.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// NFC intents are ignored
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
				&& NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()))
				|| NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
			return;
		}
	}

	/**
	 * Moves four keys from the default preferences into "MyPrefsSettings" and then deletes them
	 * from the default file. Only non-default values are copied, so the new file keeps its own
	 * default when reading. For example, PeekDrawer=true is not written and still reads as true,
	 * while PeekDrawer=false is written.
	 */
	protected void transferStartPauseTime() {
		SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences newPrefs = getSharedPreferences("MyPrefsSettings", Context.MODE_PRIVATE);

		long startTime = oldPrefs.getLong("ServiceTimer", 0);
		long pauseTime = oldPrefs.getLong("PauseTimer", 0);
		boolean isRBCTimer = oldPrefs.getBoolean("IsRBCTimer", false);
		boolean peekDrawer = oldPrefs.getBoolean("PeekDrawer", true);

		SharedPreferences.Editor editor = newPrefs.edit();
		if (isRBCTimer) {
			editor.putBoolean("IsRBCTimer", isRBCTimer);
		}
		if (!peekDrawer) {
			editor.putBoolean("PeekDrawer", peekDrawer);
		}
		if (startTime != 0) {
			editor.putLong("ServiceTimer", startTime);
		}
		if (pauseTime != 0) {
			editor.putLong("PauseTimer", pauseTime);
		}

		// commit is synchronous, so the copies are saved before the old keys are removed below.
		editor.commit();

		editor = oldPrefs.edit();
		editor.remove("IsRBCTimer");
		editor.remove("PeekDrawer");
		editor.remove("ServiceTimer");
		editor.remove("PauseTimer");

		editor.commit();
	}

	/**
	 * Syncs the toolbar drawer icon with the drawer's restored open state; the toggle is null on
	 * layouts without a drawer.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		if(mDrawerToggle != null)
			mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if(mDrawerToggle != null)
			mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Cleared before super.onCreate so a restart flag from an earlier instance cannot skip the
		// password check.
		mbRestart = false;
		super.onCreate(savedInstanceState);

		// Crash reporting starts only in non-debug builds. The screen's class name is attached to
		// reports, and any failure while tagging is ignored.
		if(!HelpFunctions.isDebugBuild(this)) {
			Fabric.with(this, new Crashlytics());
			try {
				if (Fabric.isInitialized()) {
					Crashlytics.getInstance().core.setString("CurrentAtivity", this.getClass().getName());
				}
			} catch (Exception e){
				// Crashlytics failed, nothing we can do about that
			}
		}
			
		HelpFunctions.debugLog(this.getClass().getName());
		
		HelpFunctions.installExceptionHandler();

		HelpFunctions.setLanguage(this);

		if(miLayout != 0)
			setContentView(miLayout);

		// The swipe threshold becomes the pixel value HelpFunctions.pxFromDp returns for 50,
		// replacing the 50 pixels set at the field.
		if(mbFirstPage){
			sensitivity = HelpFunctions.pxFromDp(this, 50);
			mPeekDrawer = getSharedPreferences("MyPrefsSettings", Context.MODE_PRIVATE).getBoolean("PeekDrawer", true);
		}



		@SuppressWarnings("deprecation")
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if(toolbar != null){
			setSupportActionBar(toolbar);
		}



		// Item order sets the tab positions 0–4 that the listener below and onResume rely on.
		bottomNavigation = findViewById(R.id.bottom_navigation);
		if(bottomNavigation != null){
			AHBottomNavigationItem item1 = new AHBottomNavigationItem(getString(R.string.MainScreenTitle), R.drawable.ic_home_black_24dp);
			AHBottomNavigationItem item2 = new AHBottomNavigationItem(getString(R.string.ChartTitle), R.drawable.ic_insert_chart_black_24dp);
			AHBottomNavigationItem item3 = new AHBottomNavigationItem(getString(R.string.Information), R.drawable.ic_import_contacts_black_24dp);
			AHBottomNavigationItem item4 = new AHBottomNavigationItem(getString(R.string.TerritoryTitle), R.drawable.ic_map_black_24dp);
			AHBottomNavigationItem item5 = new AHBottomNavigationItem(getString(R.string.MinistryScheduleTitle), R.drawable.ic_book_black_24dp);

			bottomNavigation.addItem(item1);
			bottomNavigation.addItem(item2);
			bottomNavigation.addItem(item3);
			bottomNavigation.addItem(item4);
			bottomNavigation.addItem(item5);
			bottomNavigation.setTitleTypeface(TypefaceUtils.load(getAssets(),"fonts/OpenSans-SemiBold.ttf"));

			bottomNavigation.setAccentColor(ColorUtils.getAccentColor(MinistryAssistantActivity.this));
			bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);

			if(!ThemeManager.isLightTheme(this)){
				bottomNavigation.setDefaultBackgroundColor(Color.DKGRAY);
				bottomNavigation.setColoredModeColors(ColorUtils.getAccentColor(this), Color.WHITE);
				bottomNavigation.setInactiveColor(Color.WHITE);
			}
			bottomNavigation.setForceTint(true);
			bottomNavigation.setTitleTextSizeInSp(11, 11);
			bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
				@Override
				public boolean onTabSelected(int position, boolean wasSelected) {
					// Reselecting the current tab does nothing, but it still reports the event as
					// handled.
					if(position == bottomNavigation.getCurrentItem())
						return true;

					Intent intent = null;
					switch (position){
						case 0:
							intent = new Intent(MinistryAssistantActivity.this, MinistryAssistantMain.class);
							bottomNavigation.setCurrentItem(0, false);
							break;
						case 1:
							intent = new Intent(MinistryAssistantActivity.this, ServiceReportActivity.class);
							bottomNavigation.setCurrentItem(1, false);
							break;
						case 2:
							intent = new Intent(MinistryAssistantActivity.this, ReturnVisitsTab.class);
							bottomNavigation.setCurrentItem(2, false);
							break;
						case 3:
							intent = new Intent(MinistryAssistantActivity.this, TerritoryTab.class);
							bottomNavigation.setCurrentItem(3, false);
							break;
						case 4:
							intent = new Intent(MinistryAssistantActivity.this, MinistryScheduleActivity.class);
							bottomNavigation.setCurrentItem(4, false);
							break;
						default:{}
					}

					// The drawer is closed and FileManager.waitForIO returns before the next
					// screen starts. The flags clear the activities above the target and drop the
					// animation, and overridePendingTransition(0, 0) removes the transition on
					// this side as well.
					if(intent != null){
						if(mDrawer != null)	// Close the side bar
							mDrawer.closeDrawer(mDrawerView);
						FileManager.waitForIO();
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						overridePendingTransition(0, 0);
						if(mbFinishActivity)
							finish();
					}
					return true;
				}
			});
		}



		mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

		// The drawer is optional; without drawer_layout none of the drawer setup below runs.
		mbUseMenuDrawer = mDrawer != null;

		if(mbUseMenuDrawer){

			// The status bar colour is colorPrimaryDark with its HSV value scaled by 0.8, so a
			// value of 0.5 becomes 0.4 while hue and saturation stay the same.
			TypedValue typedValue = new TypedValue();
			Resources.Theme theme = getTheme();
			theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimaryDark, typedValue, true);
			int color = typedValue.data;
			float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			hsv[2] *= 0.8f; // value component
			color = Color.HSVToColor(hsv);

			mDrawerView = findViewById(R.id.left_drawer);
			mDrawer.setStatusBarBackgroundColor(color);

			mDrawerToggle = new ActionBarDrawerToggle(
					this,					/* host Activity */
					mDrawer,				/* DrawerLayout object */
					toolbar,				/* nav drawer image to replace 'Up' caret' */
					R.string.Open,			/* "open drawer" description for accessibility */
					R.string.Close 			/* "Close drawer" description for accessibility*/
					){
				@Override
				public void onDrawerSlide(View drawerView, float slideOffset) {
					super.onDrawerSlide(drawerView, slideOffset);

					// On the first slide after a close, the profile label and reporting name are
					// reread, so changes made on other screens appear in the header.
					if(mbUpdateMenuText){
						mbUpdateMenuText = false;
						if(mtxtProfileType != null)
							mtxtProfileType.setText(getProfile());
						if(mtxtPublisherName != null) {
							SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(MinistryAssistantActivity.this);
							String reportName = mPrefs.getString("reportName", getString(R.string.TheReportingName));
							mtxtPublisherName.setText(reportName);
						}
					}
				}

				@Override
				public void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView);
					// Overlay information
					boolean bTablet = getResources().getBoolean(R.bool.LargeScreen);
					if(!bTablet){
						// Menu overlay layout
						OverlayHelper.showOverLay(MinistryAssistantActivity.this, 2131493051, "Menu");
					}

					// The first opening on the first page persists PeekDrawer=false, so the stored
					// value and the field both stop asking for a peek.
					if(mbFirstPage && mPeekDrawer){
						SharedPreferences preferences = getSharedPreferences("MyPrefsSettings", Context.MODE_PRIVATE);
						preferences.edit().putBoolean("PeekDrawer", false).commit();
						mPeekDrawer = false;
					}
				}

				@Override
				public void onDrawerClosed(View drawerView) {
					super.onDrawerClosed(drawerView);

					mbUpdateMenuText = true;
				}
			};
			// Registers the toggle so its slide, open and close overrides above actually run.
			mDrawer.setDrawerListener(mDrawerToggle);

			// Set the click listeners of the side menu
			findViewById(R.id.optHelpAndTutorials).setOnClickListener(this);
			findViewById(R.id.sendHelpfullGoodWishes).setOnClickListener(this);
			findViewById(R.id.sendFeedback).setOnClickListener(this);
			findViewById(R.id.sendPrivacyPolicy).setOnClickListener(this);
			findViewById(R.id.optCloudCenter).setOnClickListener(this);
			findViewById(R.id.settings).setOnClickListener(this);
			findViewById(R.id.AddTimeBtn).setOnClickListener(this);

			// Tapping the header opens ProfileEditor through onClick.
			View profileContainer = findViewById(R.id.ProfileViewOnMenu);
			profileContainer.setOnClickListener(this);
			profileContainer.setBackgroundColor(ColorUtils.getPrimaryColor(this));

			// Set the profile information
			ImageView profileViewOnMenu = (ImageView)findViewById(R.id.ProfileViewOnMenuImage);
			// When no profile image exists, the image view keeps whatever the layout gives it.
			Bitmap bitmap = ProfileManager.getInstance().getProfileImage();
			if(bitmap != null) {
				ProfileManager.profileLogger("Did set profile image");
				profileViewOnMenu.setImageBitmap(bitmap);
			} else {
				ProfileManager.profileLogger("Could not find an image to set");
			}

			mtxtProfileType = (TextView)findViewById(R.id.ProfileTypeOnMenu);
			mtxtProfileType.setText(getProfile());
			
			TextView txtTemp = (TextView)findViewById(R.id.ProfileTypeOnMenu);
			txtTemp.setText(getProfile());
			
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Falls back to the TheReportingName string when no reportName preference is stored.
			String reportName = mPrefs.getString("reportName", getString(R.string.TheReportingName));
			mtxtPublisherName = (TextView)findViewById(R.id.ProfileNameOnMenu);
			mtxtPublisherName.setText(reportName);
		} else if(!mbIsNotificationActivity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(ColorUtils.getSystemBarColor(this));
		}
		
		
		// Passing a null message turns off NFC push of an NDEF message for this activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
			if (adapter != null) {
				adapter.setNdefPushMessage(null, this, this);
			}
		}
	}

	/**
	 * Returns the label for the user's role in the current service year, or "" when
	 * ServiceReportManager has no instance. Auxiliary is tested first. Most other roles count only
	 * once the current service month has reached the first pioneer month. For example, if that
	 * month maps to service month 3 and today maps to 2, the pioneer labels are skipped, and a
	 * user with no other role gets TitlePublisher.
	 */
	private String getProfile() {
		String sRetVal = "";
		if(ServiceReportManager.getInstance(realm) != null) {
			Calendar cal = GregorianCalendar.getInstance();

			Date date = cal.getTime();
			YearReport report = ServiceReportManager.getInstance(realm).getServiceYear(realm, date);
			// Calendar.MONTH is zero-based, so +1 gives 1–12 before the conversion to a service
			// month.
			int iCurrentMonth = cal.get(GregorianCalendar.MONTH) + 1;
			iCurrentMonth = ServiceReportManager.month2ServiceMonth(iCurrentMonth);
			int firstPioneerServiceMonth = ServiceReportManager.month2ServiceMonth(report.firstPioneerMonth());
			if (report.isAuxiliary(cal.getTime()))
				sRetVal = getString(R.string.PublisherRegularAuxiliary);
			else if (report.isPioneer() && firstPioneerServiceMonth <= iCurrentMonth)
				sRetVal = getString(R.string.PublisherRegularPioneer);
			else if (report.isBethelite(cal.getTime()))
				sRetVal = getString(R.string.BetheliteAtHead);
			else if (report.isSpecialPioneer() && firstPioneerServiceMonth <= iCurrentMonth)
				sRetVal = getString(R.string.SpecialPioneer);
			else if (report.isMissionary() && firstPioneerServiceMonth <= iCurrentMonth)
				sRetVal = getString(R.string.Missionary);
			else if (report.isCircuitOversser() && firstPioneerServiceMonth <= iCurrentMonth)
				sRetVal = getString(R.string.CircuitOverseer);
			else
				sRetVal = getString(R.string.TitlePublisher);
		}
			
		return sRetVal;
	}

	// Variables for the dispatchTouchEvent
	float sensitivity = 50;
	
    /**
     * On the first page, a rightward swipe whose horizontal travel is at least the threshold and
     * whose vertical drift stays under it opens the drawer. A leftward swipe of at least the
     * threshold closes the drawer only if it is open, and has no vertical limit. For example, with
     * a threshold of 100, a touch from (20,300) to (180,340) gives dx 160 and dy 40, so the drawer
     * opens. A detected swipe consumes the event, so child views never receive that ACTION_UP.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
    	boolean bSwipeDetected = false;

    	if(mbFirstPage && mDrawer != null){
    		//Code for swipe gesture detection in the first page
    		switch (event.getAction())
            {
	            case MotionEvent.ACTION_DOWN:
	            	startX = event.getX();
	            	startY = event.getY();
	            	break;
	            case MotionEvent.ACTION_UP:
	            	endX = event.getX();
	            	endY = event.getY();
	            	
	            	if ((Math.abs(startY - endY) < sensitivity) && ((endX - startX) >= sensitivity)){
	            		mDrawer.openDrawer(mDrawerView);
	            		bSwipeDetected = true;
	            	}
	            	if ((startX - endX) >= sensitivity){
	            		if(mDrawer.isDrawerOpen(mDrawerView)){
		            		mDrawer.closeDrawer(mDrawerView);
		            		bSwipeDetected = true;
	            		}
	            	}
	            default:
	            	break;
            }
    	}
        if (bSwipeDetected)
            return true;

        return super.dispatchTouchEvent(event);

    }

	@Override
	protected void onResume() {
		HelpFunctions.syncLog("MAActivity onResume 1");
		HelpFunctions.restartIfImported(this);
		
		MinistryAssistant.updateUseTime();
		
		HelpFunctions.syncLog("MAActivity onResume 2");
		
		try{
			if(Fabric.isInitialized()) {
				Crashlytics.getInstance().core.setString("CurrentAtivity", this.getClass().getName());
			}
		} catch(Exception e){
		}

		HelpFunctions.syncLog("MAActivity onResume 3");
		
		mbIsActivityInFront = true;
		
		// After a restart or on notification screens, the lock is neither shown nor marked as
		// passed.
		if(!mbRestart && !mbIsNotificationActivity){
			if(PasswordHandler.getInstance(this).shouldShowPassword()){
				HelpFunctions.syncLog("MAActivity onResume 9");
				showPassword();
				HelpFunctions.syncLog("MAActivity onResume 10");
			} else {
				// When no lock is needed, the handler is told the password was correct.
				PasswordHandler.getInstance(this).passwordCorrect();
			}

			HelpFunctions.syncLog("MAActivity onResume 11");
			
			mbIsExiting = false;
		}
		
		// Highlights the tab for this screen's class; the chart and report screens share tab 1,
		// and any other subclass leaves the selection as it is.
		if(bottomNavigation != null){
			if(this instanceof MinistryAssistantMain){
				bottomNavigation.setCurrentItem(0,false);
			} else if(this instanceof TerritoryTab){
				bottomNavigation.setCurrentItem(3,false);
			} else if(this instanceof ReturnVisitsTab){
				bottomNavigation.setCurrentItem(2,false);
			} else if(this instanceof ServiceChartActivity || this instanceof ServiceReportActivity){
				bottomNavigation.setCurrentItem(1,false);
			} else if(this instanceof MinistryScheduleActivity){
				bottomNavigation.setCurrentItem(4,false);
			}
		}

		// super.onResume runs only after the password and tab handling above.
		super.onResume();
		
		HelpFunctions.syncLog("MAActivity onResume 12");
	}

	/**
	 * Does nothing while exiting or while PatternLockDlg is already active, which keeps repeated
	 * resumes from stacking lock screens. The lock theme follows the app's light or dark theme,
	 * and the result returns under PASS_CODE_COMPARE.
	 */
	private void showPassword() {
		if(!mbIsExiting && !PatternLockDlg.isActive()){
			SecurityPrefs.setAutoSavePattern(MinistryAssistantActivity.this, true);

			int lockTheme;
			if(ThemeManager.isLightTheme(this))
				lockTheme = group.pals.android.lib.ui.lockpattern.R.style.Alp_Theme_Dialog_Light;
			else
				lockTheme = group.pals.android.lib.ui.lockpattern.R.style.Alp_Theme_Dialog_Dark;

			final Intent intentComparePattern = new Intent(PatternLockDlg.ACTION_COMPARE_PATTERN,
					null, MinistryAssistantActivity.this, PatternLockDlg.class);
			intentComparePattern.putExtra(LockPatternActivity.EXTRA_THEME, lockTheme);
			startActivityForResult(intentComparePattern, PASS_CODE_COMPARE);
		}
	}

	/**
	 * Back first closes an open drawer and only otherwise leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		if(mDrawer != null && mDrawer.isDrawerOpen(mDrawerView)){
			mDrawer.closeDrawer(mDrawerView);
		} else{
			super.onBackPressed();
		}
	}
	
	/**
	 * Some cases start their screen directly and close the drawer themselves; the rest set intent,
	 * which the shared block at the end launches.
	 */
	@Override
	public void onClick(View v) {
		if(mClickable){
			Intent intent = null;
			switch (v.getId()) {
			case R.id.AddTimeBtn: {
				MinistryAssistant ma = (MinistryAssistant)getApplication();
				// The analytics event is logged only with tracking permission, but the add-time
				// dialog opens either way.
				if(ma.hasPermissionToTrack()){
					Bundle params = new Bundle();
					params.putString("item_id", "AddToReport_Slideout");
					params.putString("item_name", "AddToReport_Slideout");
					params.putString("content_type", "action");
					getTracker().logEvent("select_content", params);
					
				}
				addToReport();
				if(mDrawer != null)
					mDrawer.closeDrawer(mDrawerView);
				break;
			}
			case R.id.optHelpAndTutorials: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.Help);

				// The array order fixes the which values 0–2 handled below.
				String[] sHelpChoices = { getString(R.string.Tutorial),
									getString(R.string.TutorialVideos),
									getString(R.string.HelpAndTutorialsMenuTitle) };

				builder.setItems(sHelpChoices, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = null;
						switch (which) {
							case 0:{
								intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("https://www.fieldapp.example/"));
								break;
							}
							case 1: {
								intent = new Intent(MinistryAssistantActivity.this, TutorialDialog.class);
								break;
							}
							case 2:{
								intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("https://www.youtube.com/user/ExampleTutorials"));
								break;
							}
							default:{
								break;
							}
						}
						// If no app can handle the intent, the exception message is shown as a
						// toast instead of the activity crashing.
						if(intent != null){
							try{
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(MinistryAssistantActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
				builder.show();

				if(mDrawer != null)
					mDrawer.closeDrawer(mDrawerView);
				break;
			}
			case R.id.sendHelpfullGoodWishes:{
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://www.fieldapp.example/faq/support-development"));
				break;
			}
			case R.id.sendFeedback:{
				// The mail body is the comment prompt plus support info; if formatting SupportInfo
				// throws, the error is logged and the mail is still sent without it.
				StringBuilder sbEmail = new StringBuilder();
				sbEmail.append(getString(R.string.WriteCommentHere));
				sbEmail.append("\n\n");
				try {
					sbEmail.append(String.format(getString(R.string.SupportInfo), "http://www.fieldapp.example/"));
				} catch (Exception e) {
					LogToSD.write("Send feedback", e.getMessage() + HelpFunctions.getStackTrace(e));
				}
				HelpFunctions.sendStringAsEMail(this, getString(R.string.Feedback) + " (" +
						HelpFunctions.getSoftwareVersionName(this) + ")", sbEmail.toString(), "feedback@fieldapp.example", 0);
				break;
			}
			case R.id.ProfileViewOnMenu:
				intent = new Intent(this, ProfileEditor.class);
				break;				
			case R.id.sendPrivacyPolicy:
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://www.fieldapp.example/mobile-privacy-policy.htm"));
				break;
			// Started for result so that onActivityResult can apply changed settings under
			// PREFERENCES_REQUEST.
			case R.id.settings:
				Intent prefsIntent = new Intent(getBaseContext(), Preferences.class);

				startActivityForResult(prefsIntent, PREFERENCES_REQUEST);
				if(mDrawer != null)
					mDrawer.closeDrawer(mDrawerView);
				break;
			case R.id.optCloudCenter: {
				intent = new Intent(this, BackupPageActivity.class);
				break;
			}
			default: {
				break;
			}
			}
			
			// Shared launch path: FileManager.waitForIO returns first, and a failed start is
			// logged instead of thrown.
			if(intent != null){
				FileManager.waitForIO();
				try{
					startActivity(intent);
				} catch(Exception e){
					LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
				}
				if(mDrawer != null)
					mDrawer.closeDrawer(mDrawerView);
			}
		} else {
			Toast.makeText(this, getString(R.string.PleaseWait), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Replaced in onCreate by whether the layout has drawer_layout.
	 */
	private boolean mbUseMenuDrawer = true;
	
	/**
	 * The dialog's result is handled under ADD_TIME_REQUEST in onActivityResult.
	 */
	protected void addToReport() {
		Intent addToReportIntent = new Intent(this, AddReportTime.class);
		HelpFunctions.debugLog("Starting att to report dialog 1");
		startActivityForResult(addToReportIntent, ADD_TIME_REQUEST);
	}
	
	@Override
	protected void onDestroy() {
		// Close any croutons that are active
		Crouton.cancelAllCroutons();
		// Active croutons are cancelled before the base class tears the activity down.
		super.onDestroy();
		
	}
	
	@Override
	protected void onPause() {

		mbIsActivityInFront = false;
		
		super.onPause();
	}
	
	/**
	 * Distinct request codes let onActivityResult route each returning screen.
	 */
	private static final int PASS_CODE_COMPARE = 1334;
	private static final int PREFERENCES_REQUEST = 1335;
	private static final int ADD_TIME_REQUEST = 4321;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		switch(requestCode) {
			case ADD_TIME_REQUEST:
				// An OK result carries a Parcels-wrapped ServiceSession under "Session". It is
				// added to the service year of its own date only if it has time or a comment. The
				// widget is refreshed on every OK result, even when nothing was added.
				if (resultCode == RESULT_OK){
					ServiceSession entries = Parcels.unwrap(data.getParcelableExtra("Session"));
					
					if(!entries.isSessionEmpty() || entries.hasComment()){
						ServiceReportManager manager = ServiceReportManager.getInstance(realm);
						
						YearReport report = manager.getServiceYear(realm, entries.getDate());
						report.addServiceSession(entries);
	
						Toast.makeText(MinistryAssistantActivity.this, getString(R.string.Adding_time), Toast.LENGTH_SHORT).show();
					}
					HelpFunctions.updateReportWidget(this);
				}
	
				break;
	
			// An OK result marks the password correct. A failed or cancelled result sets
			// mbIsExiting, shows a toast and sends the user to the home screen, leaving the app
			// behind the lock. Other result codes change nothing.
			case PASS_CODE_COMPARE:{
	           	switch(resultCode) {
        			case Activity.RESULT_OK: {
    					PasswordHandler.getInstance(this).passwordCorrect();
	           		}
		           	break;
	           	    case LockPatternActivity.RESULT_FAILED:
		           	case Activity.RESULT_CANCELED:
		           		mbIsExiting = true;

	           			Toast.makeText(MinistryAssistantActivity.this, getString(R.string.PassWordLock),
	           					Toast.LENGTH_LONG).show();

	           			Intent startMain = new Intent(Intent.ACTION_MAIN);
	           			startMain.addCategory(Intent.CATEGORY_HOME);
	           			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	           			startActivity(startMain);
	           			
		           		break;
	           	}
			}
			break;
			
			case PREFERENCES_REQUEST:
				HelpFunctions.syncLog("Back from preferences 1");
				// Clearing the restart flag in this branch means the relaunch below can only
				// happen when no sync update was flagged.
				if (MinistryAssistantMain.mbChangedThatShouldUpdateSync) {
					MinistryAssistantMain.mbChangedThatShouldUpdateSync = false;
					MinistryAssistantMain.mbChangedThatShouldRestart = false;
					HelpFunctions.setupSyncDevices(MinistryAssistantActivity.this, false);
				} else {
					NowCardListCreator.resetCards();
					// Without a sync update, the cards are reset and the Realm instance is closed
					// and reopened, so later reads use a fresh default instance.
					realm.close();
					realm = Realm.getDefaultInstance();
				}
				HelpFunctions.syncLog("Back from preferences 2");
				NowCardListCreator.resetCards();

				// The password handler is reset after every return from settings.
				PasswordHandler.getInstance(this).reset(this);
				// Relaunches the app through its launch intent with a cleared task, then clears
				// the flag so the restart happens only once.
				if (MinistryAssistantMain.mbChangedThatShouldRestart) {
					Context ctx = getBaseContext();
					Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);

					MinistryAssistantMain.mbChangedThatShouldRestart = false;
				}
				HelpFunctions.syncLog("Back from preferences 4");
				// The widget update service and both notifications are refreshed on every return
				// from settings.
				Intent intent = new Intent(this.getApplicationContext(), MonthReportWidgetBase.UpdateService.class);
				startService(intent);
				HelpFunctions.setupServiceNotification(this, false);
				HelpFunctions.setupVisitsForTodayNotification(this, false);
				HelpFunctions.syncLog("Back from preferences 5");
				break;
		}
		// super.onActivityResult runs for every request code, including ones this switch does not
		// handle.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
