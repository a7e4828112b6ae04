/*
 * A shared base activity that each screen extends to get the common toolbar, five-tab bottom bar,
 * slide-out menu and pattern-lock check. A subclass passes its layout id to the constructor, and
 * onCreate wires whichever of those views the layout contains. Tabs and menu items start other
 * screens. Results come back through onActivityResult under fixed request codes: 4321 for adding
 * report time, 1334 for the pattern lock, 1335 for settings and 1336 for the profile editor. On
 * first pages, horizontal swipes anywhere on the screen also open and close the menu.
 */
package com.caldanix.fieldservice.activities.base;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NfcAdapter;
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
import androidx.core.text.TextUtilsCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.caldanix.fieldservice.MinistryAssistant;
import com.caldanix.fieldservice.MonthReportWidgetBase;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.MinistryAssistantMain;
import com.caldanix.fieldservice.activities.MinistryScheduleActivity;
import com.caldanix.fieldservice.activities.TutorialDialog;
import com.caldanix.fieldservice.activities.backup.BackupPageActivity;
import com.caldanix.fieldservice.activities.servicereport.AddReportTime;
import com.caldanix.fieldservice.activities.servicereport.ServiceChartActivity;
import com.caldanix.fieldservice.activities.servicereport.ServiceReportActivity;
import com.caldanix.fieldservice.activities.settings.Preferences;
import com.caldanix.fieldservice.activities.settings.ProfileEditor;
import com.caldanix.fieldservice.activities.territory.TerritoryTab;
import com.caldanix.fieldservice.activities.visits.ReturnVisitsTab;
import com.caldanix.fieldservice.dialogs.PatternLockDlg;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.ProfileManager;
import com.caldanix.fieldservice.helpfunctions.ShareUtils;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.internal.report.YearReport;
import com.caldanix.fieldservice.ui.ThemeManager;
import com.caldanix.fieldservice.ui.nowcards.NowCardListCreator;
import com.caldanix.fieldservice.utils.ColorUtils;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.PasswordHandler;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import group.pals.android.lib.ui.lockpattern.prefs.SecurityPrefs;

import io.github.inflationx.calligraphy3.TypefaceUtils;
import io.realm.Realm;

import java.util.Calendar;
import java.util.Locale;

@SuppressLint("Registered")
public class MinistryAssistantActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * When false, onClick ignores every menu and button tap and only shows a "please wait for
	 * sync" toast.
	 */
	public boolean mClickable = true;
	protected DrawerLayout mDrawer;
	protected ActionBarDrawerToggle mDrawerToggle;
	protected View mDrawerView;
	/**
	 * Reset to false at the start of onCreate; while true, onResume skips the password check.
	 */
	protected boolean mbRestart;
	protected boolean mbIsActivityInFront = false;
	/**
	 * Read in onCreate and onResume, so a subclass must set it before those run; when true, the
	 * password check and the status bar colouring are skipped.
	 */
	protected boolean mbIsNotificationActivity = false;
	/**
	 * When true, picking a bottom tab finishes this activity after the new screen starts;
	 * setFinishActivity changes it.
	 */
	private boolean mbFinishActivity;
	float startX, startY, endX, endY;
	/**
	 * Minimum distance, in pixels, a touch must move sideways to count as a swipe, and the most it
	 * may move vertically. onCreate swaps this for 50dp converted to pixels on first pages, the
	 * only pages where swipes are handled.
	 */
	float sensitivity = 50; // closer the number the more sensitive it gets
	private boolean mbFirstPage = false;
	private TextView mtxtPublisherName;
	private TextView mtxtProfileType;
	private boolean mbIsExiting = false;
	private int mEdgeSize = 0;
	protected AHBottomNavigation bottomNavigation;
	/**
	 * Layout resource given by the subclass; 0 means onCreate calls no setContentView and the
	 * subclass sets its own content.
	 */
	private final int miLayout;
	/**
	 * Lets onDrawerSlide refresh the menu header only once per opening; onDrawerClosed sets it
	 * back to true.
	 */
	private boolean mbUpdateMenuText = true;
	private boolean mbUseMenuDrawer = true;
	/**
	 * Copied from the "PeekDrawer" setting on first pages; the first full opening of the menu
	 * clears it both here and in the stored setting.
	 */
	private boolean mPeekDrawer;


	public MinistryAssistantActivity(int layout) {
		miLayout = layout;
		mbFinishActivity = true;
	}

	/**
	 * Picks the role text for the menu header from the current year's report. The checks run in a
	 * fixed order, so the first match wins. Auxiliary for today comes first, then regular pioneer,
	 * Bethelite, special pioneer, missionary and circuit overseer. All roles but Bethelite also
	 * need the current service month to have reached the year's first pioneer month. Otherwise the
	 * text is "publisher", and it is an empty string when the report manager is not available.
	 */
	private String getProfile() {
		String strProfile = "";
		if (ServiceReportManager.getInstance(realm) != null) {
			Calendar cal = Calendar.getInstance();
			YearReport year = ServiceReportManager.getInstance(realm).getServiceYear(realm, cal.getTime());
			// Calendar.MONTH is zero-based, so adding 1 gives 1 for January through 12 for
			// December before the conversion. Both months pass through month2ServiceMonth, so the
			// comparisons below use that mapping's order rather than calendar order.
			int iCurrentServiceMonth = ServiceReportManager.month2ServiceMonth(cal.get(Calendar.MONTH) + 1);
			int iFirstPioneerServiceMonth = ServiceReportManager.month2ServiceMonth(year.firstPioneerMonth());
			if (year.isAuxiliary(cal.getTime())) {
				strProfile = getString(R.string.strAuxiliaryProfile);
			} else if (year.isPioneer() && iFirstPioneerServiceMonth <= iCurrentServiceMonth) {
				strProfile = getString(R.string.strRegularPioneer);
			} else if (year.isBethelite(cal.getTime())) {
				strProfile = getString(R.string.strBethelite);
			} else if (year.isSpecialPioneer() && iFirstPioneerServiceMonth <= iCurrentServiceMonth) {
				strProfile = getString(R.string.strSpecialPioneer);
			} else if (year.isMissionary() && iFirstPioneerServiceMonth <= iCurrentServiceMonth) {
				strProfile = getString(R.string.strMissionary);
			} else if (year.isCircuitOversser() && iFirstPioneerServiceMonth <= iCurrentServiceMonth) {
				strProfile = getString(R.string.strCircuitOverseer);
			} else {
				strProfile = getString(R.string.strPublisher);
			}
		}
		return strProfile;
	}

	public void setFinishActivity(boolean bFinishActivity) {
		mbFinishActivity = bFinishActivity;
	}

	/**
	 * Must be called before onCreate reads mbFirstPage, so before super.onCreate. It turns on
	 * swipe handling in dispatchTouchEvent and the "PeekDrawer" bookkeeping.
	 */
	protected void setIfFirstPage() {
		mbFirstPage = true;
	}


	@Override
	protected void onNewIntent(Intent intent) {
		// NFC tag intents are not passed on to the base class.
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())
				|| NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
		} else {
			super.onNewIntent(intent);
		}
	}


	/**
	 * Moves four timer and drawer settings from the default preferences into "MyPrefsSettings",
	 * then deletes them from the defaults. A value is copied only if it differs from the default
	 * used when reading it. A ServiceTimer of 0 is not written, for instance, and PeekDrawer is
	 * written only when false, since readers treat a missing PeekDrawer as true.
	 */
	protected void transferStartPauseTime() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		long sessionTime = prefs.getLong("ServiceTimer", 0);
		long pauseTime = prefs.getLong("PauseTimer", 0);
		boolean rbc = prefs.getBoolean("IsRBCTimer", false);
		boolean bPeekDrawer = prefs.getBoolean("PeekDrawer", true);

		SharedPreferences settingsPrefs = getSharedPreferences("MyPrefsSettings", MODE_PRIVATE);
		SharedPreferences.Editor editor = settingsPrefs.edit();
		if (rbc) {
			editor.putBoolean("IsRBCTimer", rbc);
		}
		if (!bPeekDrawer ){
			editor.putBoolean("PeekDrawer", bPeekDrawer);
		}

		if (sessionTime != 0) {
			editor.putLong("ServiceTimer", sessionTime);
		}
		if (pauseTime != 0) {
			editor.putLong("PauseTimer", pauseTime);
		}
		// commit writes synchronously, so the copies are stored before the originals are removed
		// below.
		editor.commit();

		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor defEditor = prefs.edit();
		defEditor.remove("IsRBCTimer");
		defEditor.remove("PeekDrawer");
		defEditor.remove("ServiceTimer");
		defEditor.remove("PauseTimer");
		defEditor.commit();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (mDrawerToggle != null) {
			// Sync the toggle state after onRestoreInstanceState has occurred.
			mDrawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		if (mDrawerToggle != null) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Cleared before super.onCreate so the password check in onResume runs for a freshly
		// created screen.
		mbRestart = false;
		super.onCreate(savedInstanceState);

		if (!HelpFunctions.isDebugBuild(this)) {
			try {
				FirebaseCrashlytics.getInstance().setCustomKey("CurrentAtivity", getClass().getName());
			} catch (Exception ignored) {
			}
		}

		ConsistancyChecks.installExceptionHandler();
		HelpFunctions.setLanguage(this);

		if (miLayout != 0) {
			setContentView(miLayout);
		}

		// Both the swipe threshold and the drawer peek flag matter only on first pages, so they
		// are set up only there.
		if (mbFirstPage) {
			sensitivity = HelpFunctions.pxFromDp(this, 50);
			mPeekDrawer = getSharedPreferences("MyPrefsSettings", MODE_PRIVATE).getBoolean("PeekDrawer", true);
		}

		// Set a Toolbar to replace the ActionBar.
		Toolbar toolbar = (Toolbar) findViewById(R.id.custom_action_bar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}


		bottomNavigation = (AHBottomNavigation) findViewById(R.id.bottom_navigation);
		if (bottomNavigation != null) {
			AHBottomNavigationItem itemHome = new AHBottomNavigationItem(getString(R.string.strHome), R.drawable.mnu_home_dark);
			AHBottomNavigationItem itemMap = new AHBottomNavigationItem(getString(R.string.territory), R.drawable.mnu_map_dark);
			AHBottomNavigationItem itemVisits = new AHBottomNavigationItem(getString(R.string.lblInteresteds), R.drawable.mnu_person_dark);
			AHBottomNavigationItem itemReport = new AHBottomNavigationItem(getString(R.string.strServiceReport), R.drawable.mnu_report_dark);
			AHBottomNavigationItem itemPlanner = new AHBottomNavigationItem(getString(R.string.lblMinistryPlanner), R.drawable.ic_action_calendar_dark);
			// The order items are added sets their indices: 0 home, 1 report, 2 visits, 3
			// territory, 4 planner. The switch below and the checks in onResume rely on these
			// indices.
			bottomNavigation.addItem(itemHome);
			bottomNavigation.addItem(itemReport);
			bottomNavigation.addItem(itemVisits);
			bottomNavigation.addItem(itemMap);
			bottomNavigation.addItem(itemPlanner);
			bottomNavigation.setTitleTypeface(TypefaceUtils.load(getAssets(), "fonts/OpenSans-SemiBold.ttf"));
			bottomNavigation.setAccentColor(ColorUtils.getAccentColor(this));
			bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
			if (!ThemeManager.isLightTheme(this)) {
				bottomNavigation.setDefaultBackgroundColor(Color.DKGRAY);
				bottomNavigation.setColoredModeColors(ColorUtils.getAccentColor(this), Color.WHITE);
				bottomNavigation.setInactiveColor(Color.WHITE);
			}
			bottomNavigation.setForceTint(true);
			bottomNavigation.setTitleTextSizeInSp(11, 11);
			bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
				@Override
				public boolean onTabSelected(int position, boolean wasSelected) {
					// Tapping the tab already shown does nothing and still reports the tap as
					// handled.
					if (position == bottomNavigation.getCurrentItem()) {
						return true;
					}
					Intent intent = null;
					switch (position) {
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
					}

					if (intent != null) {
						if (mDrawer != null) {
							mDrawer.closeDrawer(mDrawerView);
						}
						// Waits for pending file writes before the new screen starts, so it reads
						// finished data.
						FileManager.waitForIO();
						// The new screen replaces the task's stack without a transition;
						// overridePendingTransition(0, 0) also removes the exit animation of this
						// one.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						MinistryAssistantActivity.this.startActivity(intent);
						MinistryAssistantActivity.this.overridePendingTransition(0, 0);
						if (mbFinishActivity) {
							finish();
						}
					}
					return true;
				}
			});
		}

		// Setup drawer and the click handlers.
		mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

		// Layouts without R.id.drawer_layout get no menu, and every later drawer call checks
		// mDrawer for null.
		mbUseMenuDrawer = mDrawer != null;
		if (mbUseMenuDrawer) {
			TypedValue typedValue = new TypedValue();
			Resources.Theme theme = getTheme();
			theme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
			int darkMenuColor = typedValue.data;

			// Darkens the theme's primary dark colour for the status bar behind the drawer by
			// scaling its HSV value to 80%. A colour with value 0.5 becomes 0.4, while its hue and
			// saturation stay the same.
			float[] hsv = new float[3];
			Color.colorToHSV(darkMenuColor, hsv);
			hsv[2] *= 0.8f; // value component
			darkMenuColor = Color.HSVToColor(hsv);

			mDrawerView = findViewById(R.id.left_drawer);

			mDrawer.setStatusBarBackgroundColor(darkMenuColor);

			// Setup hamburger icon animation.
			mDrawerToggle = new ActionBarDrawerToggle(
					this,
					mDrawer,
					toolbar,
					R.string.strOpen,
					R.string.strClose) {

				@Override
				public void onDrawerSlide(View drawerView, float slideOffset) {
					super.onDrawerSlide(drawerView, slideOffset);
					// Updating the header on the first slide event keeps it current with changes
					// made while the menu was closed, without rereading it on every frame of the
					// slide.
					if (mbUpdateMenuText) {
						mbUpdateMenuText = false;
						if (mtxtProfileType != null) {
							mtxtProfileType.setText(getProfile());
						}
						if (mtxtPublisherName != null) {
							String strReportName = PreferenceManager.getDefaultSharedPreferences(MinistryAssistantActivity.this).getString("reportName", getString(R.string.strName));

							mtxtPublisherName.setText(strReportName);
						}
					}
				}

				/** Called when a drawer has settled in a completely open state. */
				@Override
				public void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView);
					// The peek hint is shown until the user first opens the menu fully on a first
					// page; after that it is switched off for good in "MyPrefsSettings".
					if (mbFirstPage && mPeekDrawer) {
						SharedPreferences settingsPrefs = getSharedPreferences("MyPrefsSettings", MODE_PRIVATE);
						SharedPreferences.Editor editor = settingsPrefs.edit();
						editor.putBoolean("PeekDrawer", false);
						editor.commit();
						mPeekDrawer = false;
					}
				}

				/** Called when a drawer has settled in a completely closed state. */
				@Override
				public void onDrawerClosed(View view) {
					super.onDrawerClosed(view);
					mbUpdateMenuText = true;
				}
			};

			// Set the drawer toggle as the DrawerListener
			mDrawer.setDrawerListener(mDrawerToggle);


			// Any layout with a drawer must contain all of these views and the profile views
			// below, since their lookups are not checked for null.
			findViewById(R.id.itemHelpLayout).setOnClickListener(this);
			findViewById(R.id.itemSupportLayout).setOnClickListener(this);
			findViewById(R.id.itemFeedbackLayout).setOnClickListener(this);
			findViewById(R.id.itemPrivacyLayout).setOnClickListener(this);
			findViewById(R.id.itemBackupLayout).setOnClickListener(this);
			findViewById(R.id.itemSettingsLayout).setOnClickListener(this);
			findViewById(R.id.btnAddReport).setOnClickListener(this);

			View profileLayout = findViewById(R.id.profileLayout);
			profileLayout.setOnClickListener(this);

			profileLayout.setBackgroundColor(ColorUtils.getPrimaryColor(this));

			ImageView imgView = (ImageView) findViewById(R.id.profile_image);
			Bitmap profileImage = ProfileManager.getInstance().getProfileImage(this);
			if (profileImage != null) {
				imgView.setImageBitmap(profileImage);
			}
			mtxtProfileType = (TextView) findViewById(R.id.profile_type);
			mtxtProfileType.setText(getProfile());
			TextView mtxtProfileType = (TextView) findViewById(R.id.profile_type);
			mtxtProfileType.setText(getProfile());
			String strReportName = PreferenceManager.getDefaultSharedPreferences(this).getString("reportName", getString(R.string.strName));
			mtxtPublisherName = (TextView) findViewById(R.id.profile_name);
			mtxtPublisherName.setText(strReportName);
		} else if (!mbIsNotificationActivity) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(ColorUtils.getSystemBarColor(this));
		}

		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (nfcAdapter != null) {
			// A null message clears any NDEF push message for this activity, so it offers nothing
			// to share over NFC.
			nfcAdapter.setNdefPushMessage(null, this, this);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent touchevent) {
		boolean consume = false;
		if (mbFirstPage && mDrawer != null) {
			switch (touchevent.getAction()) {
				// Only the down and up points are recorded, so the path between them is ignored.
				case MotionEvent.ACTION_DOWN:
					startX = touchevent.getX();
					startY = touchevent.getY();
					break;
				case MotionEvent.ACTION_UP:
					endX = touchevent.getX();
					endY = touchevent.getY();

					if (Math.abs(startY - endY) < sensitivity) {
						if (endX - startX >= sensitivity) {
							// swipe to the right: open the menu, or close it in right-to-left layouts
							if (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
								if (mDrawer.isDrawerOpen(mDrawerView)) {
									consume = true;
									mDrawer.closeDrawer(mDrawerView);
								}
							} else {
								consume = true;
								mDrawer.openDrawer(mDrawerView);
							}
						}

						if (startX - endX >= sensitivity) {
							// swipe to the left: close the menu, or open it in right-to-left layouts
							if (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
								consume = true;
								mDrawer.openDrawer(mDrawerView);
							} else {
								if (mDrawer.isDrawerOpen(mDrawerView)) {
									consume = true;
									mDrawer.closeDrawer(mDrawerView);
								}
							}
						}
					}
					break;
			}
		}


		// A consumed up event is not passed to the views, so a swipe that moved the menu does not
		// also fire a click under the finger.
		if (consume) {
			return true;
		} else {
			return super.dispatchTouchEvent(touchevent);
		}
	}

	@Override
	protected void onResume() {
		// Runs before anything else so the screen can restart if data was imported, before the
		// password check and the tab update.
		ConsistancyChecks.restartIfImported(this);

		MinistryAssistant.updateUseTime();

		try {
			FirebaseCrashlytics.getInstance().setCustomKey("CurrentAtivity", getClass().getName());
		} catch (Exception ignored) {
		}

		mbIsActivityInFront = true;
		// The lock is shown if PasswordHandler asks for it; otherwise the user is marked as
		// verified. mbIsExiting is cleared only after that, so a lock just failed blocks one new
		// prompt on this resume.
		if (!mbRestart && !mbIsNotificationActivity) {
			if (PasswordHandler.getInstance(this).shouldShowPassword()) {
				showPassword();
			} else {
				PasswordHandler.getInstance(this).passwordCorrect();
			}
			mbIsExiting = false;
		}

		// Highlights the tab that matches the concrete screen, using the indices fixed in
		// onCreate, without firing the tab listener.
		if (bottomNavigation != null) {
			if (this instanceof MinistryAssistantMain) {
				bottomNavigation.setCurrentItem(0, false);
			} else if (this instanceof TerritoryTab) {
				bottomNavigation.setCurrentItem(3, false);
			} else if (this instanceof ReturnVisitsTab) {
				bottomNavigation.setCurrentItem(2, false);
			} else if ((this instanceof ServiceChartActivity) || (this instanceof ServiceReportActivity)) {
				bottomNavigation.setCurrentItem(1, false);
			} else if (this instanceof MinistryScheduleActivity) {
				bottomNavigation.setCurrentItem(4, false);
			}
		}
		super.onResume();
	}

	/**
	 * Opens the pattern lock in compare mode, themed to match the app, and waits for result code
	 * 1334. It does nothing while the user is being sent out after a failed check or while a lock
	 * dialog is already showing.
	 */
	private void showPassword() {
		if (!mbIsExiting && !PatternLockDlg.isActive()) {
			SecurityPrefs.setAutoSavePattern(this, true);

			int theme = R.style.Alp_Theme_Dialog_Dark;
			if (ThemeManager.isLightTheme(this)) {
				theme = R.style.Alp_Theme_Dialog_Light;
			}

			Intent intentPattern = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, this, PatternLockDlg.class);
			intentPattern.putExtra(LockPatternActivity.EXTRA_THEME, theme);
			startActivityForResult(intentPattern, 1334);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open menu and leaves the screen only when the menu is already
		// closed.
		if (mDrawer != null && mDrawer.isDrawerOpen(mDrawerView)) {
			mDrawer.closeDrawer(mDrawerView);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View view) {
		if (!mClickable) {
			Toast.makeText(this, getString(R.string.strSyncWait), Toast.LENGTH_SHORT).show();
			return;
		}

		// Screens started for a result set intent back to null, so the shared launch code at the
		// end does not start them a second time.
		Intent intent = null;
		switch (view.getId()) {
			case R.id.profileLayout:
				intent = new Intent(this, ProfileEditor.class);
				startActivityForResult(intent, 1336);
				intent = null;
				if (mDrawer != null) {
					mDrawer.closeDrawer(mDrawerView);
				}
				break;
			case R.id.itemHelpLayout:
				intent = null;


				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(R.string.cardMoreHelpInfo);
				// The three list positions match the switch cases below. If no app can open the
				// chosen link, a toast shows the error instead of crashing.
				dialog.setItems(new String[]{getString(R.string.faq), getString(R.string.lblTutorial), getString(R.string.strOnlineTutorials)}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = null;
						// The 'which' argument contains the index position
						// of the selected item
						switch (which) {
							case 0:
								intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("https://app-help.example/guide"));
								break;
							case 1:
								intent = new Intent(MinistryAssistantActivity.this, TutorialDialog.class);
								break;
							case 2:
								intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("https://www.youtube.com/user/ExampleChannel"));
								break;
						}

						if (intent != null) {
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(MinistryAssistantActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}
					}
				});

				dialog.show();
				if (mDrawer != null) {
					mDrawer.closeDrawer(mDrawerView);
				}
				break;
			case R.id.itemSupportLayout:
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://app-help.example/guide/#hfaq-post-10"));
				break;
			case R.id.itemFeedbackLayout:
				// The mail body starts with two blank lines, then the formatted help text; if
				// formatting fails, the error is logged and only the blank lines are sent.
				StringBuilder sb = new StringBuilder();

				sb.append("\n\n");

				try {
					sb.append(String.format(getString(R.string.faqInfo), "https://app-help.example/guide"));
				} catch (Exception ex) {
					LogToSD.write("Send feedback", ex.getMessage() + HelpFunctions.getStackTrace(ex));
				}

				String name = getString(R.string.strMAFeedback) + " (" + HelpFunctions.getSoftwareVersionName(this) + ")";
				ShareUtils.sendStringAsEMail(this, name, sb.toString(), "feedback@app-help.example", 0);
				break;
			case R.id.itemPrivacyLayout:
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://app-help.example/guide/privacy-policy"));
				break;
			case R.id.itemBackupLayout:
				intent = new Intent(this, BackupPageActivity.class);
				break;
			case R.id.itemSettingsLayout:
				intent = new Intent(getBaseContext(), Preferences.class);
				startActivityForResult(intent, 1335);
				intent = null;
				if (mDrawer != null) {
					mDrawer.closeDrawer(mDrawerView);
				}
				break;
			case R.id.btnAddReport:
				// The analytics event is logged only with tracking permission, but the add dialog
				// opens either way.
				if (MinistryAssistant.hasPermissionToTrack(getApplication())) {
					Bundle params = new Bundle();
					params.putString(FirebaseAnalytics.Param.ITEM_ID, "AddToReport_Slideout");
					params.putString(FirebaseAnalytics.Param.ITEM_NAME, "AddToReport_Slideout");
					params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "action");
					getTracker().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
				}

				addToReport();
				intent = null;
				if (mDrawer != null) {
					mDrawer.closeDrawer(mDrawerView);
				}
				break;
		}


		// Launch errors are logged rather than thrown, and the menu is closed whether or not the
		// launch worked.
		if (intent != null) {
			FileManager.waitForIO();
			try {
				startActivity(intent);
			} catch (Exception ex) {
				LogToSD.write(ex.getMessage(), HelpFunctions.getStackTrace(ex));
			}
			if (mDrawer != null) {
				mDrawer.closeDrawer(mDrawerView);
			}
		}
	}

	/**
	 * Opens the add-time screen under request code 4321; its result is saved in onActivityResult.
	 * Subclasses may override it to change this action.
	 */
	protected void addToReport() {
		Intent intent = new Intent(this, AddReportTime.class);

		startActivityForResult(intent, 4321);
	}
	

	@Override
	protected void onDestroy() {		
		// Cancels Crouton messages still queued so none outlive this screen.
		Crouton.cancelAllCroutons();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		mbIsActivityInFront = false;
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On OK, the returned session is saved to the service year of its own date only if it
		// holds time or a comment. The report widget is refreshed even when nothing was added.
		if (requestCode == 4321) {
			if (resultCode == RESULT_OK) {
				// Update the default widget
				ServiceSession session = data.getParcelableExtra("Session");
				if (!session.isSessionEmpty() || session.hasComment()) {
					ServiceReportManager.getInstance(realm).getServiceYear(realm, session.getDate()).addServiceSession(session);

					Toast.makeText(this, getString(R.string.strAddedToReport), Toast.LENGTH_SHORT).show();
				}
				HelpFunctions.updateReportWidget(this);
			}

		} else if (requestCode == 1334) {
			if (resultCode == RESULT_OK) {
				PasswordHandler.getInstance(this).passwordCorrect();
			} else {
				// A cancelled or failed pattern sends the user to the home screen and sets
				// mbIsExiting so that no new lock prompt stacks up meanwhile. Other result codes
				// do nothing.
				if (resultCode == RESULT_CANCELED || resultCode == LockPatternActivity.RESULT_FAILED) {
					mbIsExiting = true;
					Toast.makeText(this, getString(R.string.errIncorrectPassword), Toast.LENGTH_LONG).show();
					Intent i = new Intent(Intent.ACTION_MAIN);
					i.addCategory(Intent.CATEGORY_HOME);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}
			}
		} else if (requestCode == 1335) {

			// When sync must be set up again, both flags are cleared here, so the restart check
			// below never fires in this case. Otherwise the Realm instance is reopened so the
			// screen sees changes made in settings.
			if (MinistryAssistantMain.mbChangedThatShouldUpdateSync) {
				MinistryAssistantMain.mbChangedThatShouldUpdateSync = false;
				MinistryAssistantMain.mbChangedThatShouldRestart = false;
				ConsistancyChecks.setupSyncDevices(this, false);
			} else {
				NowCardListCreator.resetCards();
				realm.close();
				realm = Realm.getDefaultInstance();
			}


			NowCardListCreator.resetCards();
			PasswordHandler.getInstance(this).reset(this);

			// The app's launch intent, started with a cleared task, restarts it from its main
			// screen after settings that need a restart.
			if (MinistryAssistantMain.mbChangedThatShouldRestart) {
				Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				MinistryAssistantMain.mbChangedThatShouldRestart = false;
			}


			// Asks the widget update service to redraw, then sets the service and today's visits
			// notifications up again from the new settings.
			Intent intentWidgetServiceYear = new Intent(getApplicationContext(), MonthReportWidgetBase.UpdateService.class);

			startService(intentWidgetServiceYear);

			ConsistancyChecks.setupServiceNotification(this, false);
			ConsistancyChecks.setupVisitsForTodayNotification(this, false);

		} else if (requestCode == 1336) {
			// The profile image is reloaded after the profile editor closes; if none is stored,
			// the current image is kept.
			ImageView imgView = (ImageView) findViewById(R.id.profile_image);
			Bitmap profileImage = ProfileManager.getInstance().getProfileImage(this);
			if (profileImage != null) {
				imgView.setImageBitmap(profileImage);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
