/*
 * Shows the service report screen as three pager tabs: daily sessions or a calendar at page 0, the
 * month report at page 1 and the service year at page 2. The fragments call back through the
 * listener interfaces, and each callback refreshes the month and year views and the title. The
 * action bar and popup menus all route into onOptionsItemSelected, which starts goal, add-time,
 * deduct, chart and share activities. Their results come back through onActivityResult, which
 * writes to the Realm-backed ServiceReportManager. Horizontal flings, caught in
 * dispatchTouchEvent, step the shown month or year forward or back.
 */
package com.caldanix.fieldservice.activities.servicereport;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldanix.fieldservice.MinistryAssistant;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.utils.ColorUtils;
import com.caldanix.fieldservice.utils.DateUtils;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.ShareUtils;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.PerfToSD;
import com.caldanix.fieldservice.utils.ReportUtils;
import com.caldanix.fieldservice.helpfunctions.ProfileManager;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.internal.report.MonthReport;
import com.caldanix.fieldservice.internal.report.SchoolInfoItem;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.internal.report.Time;
import com.caldanix.fieldservice.ui.CommandListActionItem;
import com.caldanix.fieldservice.adapters.CommandListAdaper;
import com.caldanix.fieldservice.ui.CommandListItem;
import com.caldanix.fieldservice.ui.IgnorableViewPager;
import com.caldanix.fieldservice.activities.base.MinistryAssistantActivity;
import com.caldanix.fieldservice.ui.ThemeManager;
import com.caldanix.fieldservice.ui.nowcards.NowCardListCreator;
import com.caldanix.fieldservice.ui.slidingtabs.SlidingTabLayout;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ServiceReportActivity extends MinistryAssistantActivity implements ServiceReportDailyFragment.OnUpdateReportListener, ServiceReportMonthFragment.OnUpdateMonthListener, ServiceReportYearFragment.OnUpdateYearListener {
	/**
	 * Index of the profile picked in displayProfileList; setProfile maps it to the code
	 * ProfileManager expects, and it is kept across recreation under "CurrentProfile".
	 */
	private int miCurrentProfile;
	/**
	 * True when the "inputMode" preference is "hhmm"; passed to Time.timeToString when formatting
	 * extra hours for the external report app.
	 */
	private boolean mbIsHhmm;
	/**
	 * Report options read once in onCreate, from the report manager (custom fields) and from
	 * preferences; getMonthReport and transferMinutes read them.
	 */
	private boolean mbCustom1, mbCustom2, mbCustom3, mbReportMileage, mbReportQuarters, mbIsKilometers;

	/**
	 * Shown tab as a report type: 0 is the month (page 1), 1 is the service year (page 2) and 2 is
	 * daily or calendar (page 0). It is package-private so MyGestureDetector can read it, and it
	 * picks the menu items and the title.
	 */
	int meReportType;

	private ServiceReportDailyFragment mDailyFragment;
	private ServiceReportMonthFragment mMonthFragment;
	private ServiceReportYearFragment mYearFragment;
	private ServiceReportCalendarFragment mCalendarFragment;

	private IgnorableViewPager mPager;
	private SlidingTabLayout mSlidingTabLayout;

	private GestureDetectorCompat gestureDetector;

	/**
	 * Menu item ids shared by the action bar and both popups. ID_ADD_REPORT and ID_DEDUCT_TIME
	 * also serve as request codes; the goal screen uses 1 and the share paths use 3, so request
	 * codes don't clash.
	 */
	final int ID_SET_PROFILE = 10, ID_SET_GOAL = 11, ID_ADD_REPORT = 12, ID_SEND_SMS = 13, ID_SEND_MAIL = 14,
			ID_VIEW_CHART = 15, ID_SHARE_REPORT = 16, ID_DEDUCT_TIME = 17,
			ID_OVERFLOW_SHARE = 18, ID_OVERFLOW = 19, ID_JUST_TRANSFER = 20, ID_SHARE_HOURGLASS = 21, ID_VIEW_AS_CALENDAR = 22;

	/**
	 * Picks the page-0 fragment (calendar when true, session list when false) and is saved to the
	 * "calendarView" preference whenever it is toggled.
	 */
	private boolean mbIsCalendarView = false;

	public ServiceReportActivity() {
		super(R.layout.activity_report);
	}

	/**
	 * Static and holding only a weak reference, so the gesture detector doesn't keep a destroyed
	 * activity reachable.
	 */
	static class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		final WeakReference<ServiceReportActivity> activity;

		public MyGestureDetector(ServiceReportActivity activity) {
			this.activity = new WeakReference<>(activity);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// A double tap jumps the shown tab back to the current month or year; the daily tab
			// (type 2) is left alone.
			if (activity.get().meReportType == 0) {
				activity.get().mMonthFragment.setMonth(new Date());
			} else if (activity.get().meReportType == 1) {
				activity.get().mYearFragment.setYear(new Date());
			}
			return super.onDoubleTap(e);
		}

		/**
		 * Returning true from onDown is what lets GestureDetector go on to report the fling for
		 * the same gesture.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
							   float velocityY) {

			// A gesture that drifts more than 250 px vertically, or happens while the left drawer
			// is shown, is not taken as a page swipe; any exception here also rejects it.
			try {
				if (Math.abs(e1.getY() - e2.getY()) > 250)
					return false;

				if (activity.get().mDrawer.isDrawerVisible(Gravity.LEFT)) {
					return false;
				}

                // The month fragment is told about every accepted fling, before its direction is
                // checked.
                if (activity.get().mMonthFragment != null)
                    activity.get().mMonthFragment.didFling();
			} catch (Exception e) {
				return false;
			}

			// Swipe left by more than 120 px at over 200 px/s shows the next month or year, and
			// swipe right shows the previous one. For example, a fling from x=400 to x=250 moves
			// 150 px, so it steps a month view from May to June. Exceptions are swallowed, so a
			// failed step leaves the view as it was.
			try {
				if (e1.getX() - e2.getX() > 120
						&& Math.abs(velocityX) > 200) {
					Calendar calendar = new GregorianCalendar();

					if (activity.get().meReportType == 0) {
						calendar.setTime(activity.get().getCurrentMonth());
						calendar.add(GregorianCalendar.MONTH, 1);
						activity.get().mMonthFragment.setMonth(calendar.getTime());
					} else if (activity.get().meReportType == 1) {
						calendar.setTime(activity.get().getCurrentYear());
						calendar.add(GregorianCalendar.YEAR, 1);
						activity.get().mYearFragment.setYear(calendar.getTime());
					}
				} else if (e2.getX() - e1.getX() > 120
						&& Math.abs(velocityX) > 200) {
					Calendar calendar = new GregorianCalendar();

					if (activity.get().meReportType == 0) {
						calendar.setTime(activity.get().getCurrentMonth());
						calendar.add(GregorianCalendar.MONTH, -1);
						activity.get().mMonthFragment.setMonth(calendar.getTime());
					} else if (activity.get().meReportType == 1) {
						calendar.setTime(activity.get().getCurrentYear());
						calendar.add(GregorianCalendar.YEAR, -1);
						activity.get().mYearFragment.setYear(calendar.getTime());
					}
				}
			} catch (Exception e) {
            }
			return true;
		}
	}

	View.OnTouchListener gestureListener;

	/**
	 * Maps the picked list index to ProfileManager's profile code (0→0, 1→2, 2→3, 3→4, 4→5, 5→1,
	 * 6→6, 7→7, 8→10, 9→11) and applies it from the given month. An index outside 0–9 applies
	 * nothing but still refreshes.
	 */
	private void setProfile(Calendar calendar) {
		calendar.getTime();
		switch (miCurrentProfile) {
			case 0:
				ProfileManager.setProfile(realm, calendar, 0, false);
				break;
			case 1:
				ProfileManager.setProfile(realm, calendar, 2, false);
				break;
			case 2:
				ProfileManager.setProfile(realm, calendar, 3, false);
				break;
			case 3:
				ProfileManager.setProfile(realm, calendar, 4, false);
				break;
			case 4:
				ProfileManager.setProfile(realm, calendar, 5, false);
				break;
			case 5:
				ProfileManager.setProfile(realm, calendar, 1, false);
				break;
			case 6:
				ProfileManager.setProfile(realm, calendar, 6, false);
				break;
			case 7:
				ProfileManager.setProfile(realm, calendar, 7, false);
				break;
			case 8:
				ProfileManager.setProfile(realm, calendar, 10, false);
				break;
			case 9:
				ProfileManager.setProfile(realm, calendar, 11, false);
				break;
		}

		// The profile changes the month and year figures, so both are redrawn; the session list is
		// not touched.
		updateTitle();
		updateReport();
	}

	@Override
	protected void onResume() {
		LogToSD.write("debugLog", "Resume 1");
		// Refreshes all tabs on every resume unless the consistency check returns true. Because
		// onActivityResult runs before onResume, results such as added time are shown by this
		// refresh.
		if (!ConsistancyChecks.restartIfNull(meReportType, this)) {
			update();
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onCreate(Bundle b) {
		// The Realm instance is opened before super.onCreate, so it is set even when the base
		// class flags a restart; onDestroy closes it.
		realm = RealmHelper.getRealmInstance(getApplicationContext());

		LogToSD.write("debugLog", "Report 1");
		PerfToSD.start();
		super.onCreate(b);
		// When the base class set mbRestart, setup stops here and the pager and fragments stay
		// unset.
		if (mbRestart) {
			return;
		}

		mPager = (IgnorableViewPager) findViewById(R.id.pager);
		// The adapter constructor already attaches itself and its page listener to the pager, so
		// this second setAdapter sets the same adapter again.
		mPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), mPager));
		mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		mSlidingTabLayout.setCustomTabView(R.layout.tab_heading, android.R.id.text1);
		mSlidingTabLayout.setDistributeEvenly(true);
		mSlidingTabLayout.setViewPager(mPager);
		mSlidingTabLayout.setSelectedIndicatorColors(ColorUtils.getAccentColor(this));
		// Keeps meReportType in step with the shown page and rebuilds the title, which also
		// rebuilds the action bar items for that tab.
		mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				if (position == 1) {
					meReportType = 0;
				} else if (position == 2) {
					meReportType = 1;
				} else {
					meReportType = 2;
				}
				updateTitle();
			}
			@Override
			public void onPageScrolled(int position, float v, int offset) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		mPager.disableViewPager();

		LogToSD.write("debugLog", "Report 2");

		// Preferences and report-manager flags are read only here; a change made elsewhere shows
		// up only after the activity is recreated.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		mbIsHhmm = preferences.getString("inputMode", "hhmm").equals("hhmm");
		mbCustom1 = ServiceReportManager.getInstance(realm).isUsingCustom1();
		mbCustom2 = ServiceReportManager.getInstance(realm).isUsingCustom2();
		mbCustom3 = ServiceReportManager.getInstance(realm).isUsingCustom3();
		mbIsKilometers = preferences.getBoolean("mileageKM", true);
		mbReportMileage = preferences.getBoolean("mileageInReport", true);
		mbReportQuarters = preferences.getBoolean("checkReport15minPeriods", false);
		mbIsCalendarView = preferences.getBoolean("calendarView", false);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		gestureDetector = new GestureDetectorCompat(this, new MyGestureDetector(this));
		gestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (gestureDetector.onTouchEvent(event)) {
					return true;
				}
				return false;
			}
		};

		// After recreation, FragmentPagerAdapter has restored its fragments under its own tags, so
		// they are looked up and reused rather than created again. If none exists yet, the saved
		// calendarView preference picks the type for page 0.
		Fragment fragment = findFragmentByPosition(0);
		if (fragment != null) {
			if (fragment instanceof ServiceReportDailyFragment) {
				mDailyFragment = (ServiceReportDailyFragment) fragment;
			}
			else {
				mCalendarFragment = (ServiceReportCalendarFragment) fragment;
			}
		} else if (mbIsCalendarView) {
			mCalendarFragment = new ServiceReportCalendarFragment();
		}
		else {
			mDailyFragment = new ServiceReportDailyFragment();
		}

		fragment = findFragmentByPosition(1);
		if (fragment != null) {
			mMonthFragment = (ServiceReportMonthFragment) fragment;
		} else {
			mMonthFragment = new ServiceReportMonthFragment();

		}

		fragment = findFragmentByPosition(2);
		if (fragment != null) {
			mYearFragment = (ServiceReportYearFragment) fragment;
		} else {
			mYearFragment = new ServiceReportYearFragment();
		}

		// Opens on the month tab by default; a saved state below replaces this with the tab that
		// was shown.
		meReportType = 0;

		mPager.setCurrentItem(1, false);
		LogToSD.write("debugLog", "Report 3");
		if (b != null) {
			miCurrentProfile = b.getInt("CurrentProfile");
			mbIsCalendarView = b.getBoolean("CalendarView");
			meReportType = b.getInt("ReportTypeInt");

			// Inverse of the page-to-type mapping in onPageSelected: type 0 goes to page 1, type 1
			// to page 2, type 2 to page 0.
			switch (meReportType) {
				case 0:
					mPager.setCurrentItem(1, false);
					break;
				case 1:
					mPager.setCurrentItem(2, false);
					break;
				case 2:
					mPager.setCurrentItem(0, false);
					break;
			}
		}
		PerfToSD.stop("End report page");
		LogToSD.write("debugLog", "Report 4");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		realm.close();
	}

	/**
	 * Rebuilds the tag FragmentPagerAdapter gives its fragments, "android:switcher:" plus the
	 * pager's view id plus the item id. With getItemId overridden, page 0 uses item id 10 in
	 * calendar mode and 0 otherwise, so a pager with id 7 in calendar mode looks up
	 * "android:switcher:7:10". Returns null when no fragment was added under that tag.
	 */
	public Fragment findFragmentByPosition(int position) {
		FragmentPagerAdapter fragmentPagerAdapter = (FragmentPagerAdapter) mPager
				.getAdapter();
		return getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + mPager.getId() + ":"
						+ fragmentPagerAdapter.getItemId(position));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Each tab gets one action item: share on the month tab, chart on the year tab, and the
		// list/calendar toggle on the daily tab, whose icon shows the view you would switch to.
		// The overflow item is always added.
		if (meReportType == 0) {
			MenuItem item = menu.add(0, ID_OVERFLOW_SHARE, 0, getString(R.string.action_share))
					.setIcon(R.drawable.ic_menu_action_share_two_actions);
			MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else if (meReportType == 1) {
			MenuItem item = menu
					.add(0, ID_VIEW_CHART, 0, getString(R.string.chart))
					.setIcon(R.drawable.ic_menu_chart);
			MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else if (meReportType == 2) {
			if (!mbIsCalendarView) {
				MenuItem item = menu
						.add(0, ID_VIEW_AS_CALENDAR, 0, getString(R.string.submenu_view_calendar))
						.setIcon(R.drawable.ic_action_calendar);
				MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			else {
				MenuItem item = menu
						.add(0, ID_VIEW_AS_CALENDAR, 0, getString(R.string.submenu_view_calendar))
						.setIcon(R.drawable.ic_view_list);
				MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}

		MenuItem item = menu
				.add(0, ID_OVERFLOW, 0, getString(R.string.overflow))
				.setIcon(R.drawable.ic_overflow_material);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);


		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Builds the share popup anchored on the view found by the share item's id. Its clicks go back
	 * into onOptionsItemSelected, so each entry is handled by the same switch as the action bar
	 * items.
	 */
	public void showPopupShare(int anchor) {
			View menuItemView = findViewById(anchor);
			PopupMenu popup = new PopupMenu(this, menuItemView);
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return onOptionsItemSelected(item);
				}
			});

		boolean isDarkTheme = !ThemeManager.isLightTheme(this);

			// SMS is offered only on devices that report telephony.
			if (this.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_TELEPHONY)) {
				popup.getMenu().add(0, ID_SEND_SMS, 0, R.string.send_as_sms)
						.setIcon(isDarkTheme ? R.drawable.ic_sms_white_24dp
								: R.drawable.ic_sms_holo_light);
			}
			popup.getMenu().add(0, ID_SEND_MAIL, 1, R.string.send_as_email)
					.setIcon(isDarkTheme ? R.drawable.ic_action_email
							: R.drawable.ic_action_email_inverse);
			popup.getMenu().add(0, ID_SHARE_REPORT, 2, R.string.share)
					.setIcon(isDarkTheme ? R.drawable.ic_menu_action_share_two_actions
							: R.drawable.ic_menu_action_share_two_actions_inverse);

			// Hourglass
			if (HelpFunctions.isPackageInstalled("com.hourglass_app.hourglasstime", this)) {
				popup.getMenu().add(0, ID_SHARE_HOURGLASS, 3, "Hourglass").setIcon(isDarkTheme ?
						R.drawable.hourglass : R.drawable.hourglass_dark);
			}

			// Forces icons to show in the popup, which a popup menu hides by default; the cast is
			// checked first because only MenuBuilder has this setter.
			if (popup.getMenu() instanceof MenuBuilder) {
				MenuBuilder menuBuilder = (MenuBuilder) popup.getMenu();
				menuBuilder.setOptionalIconsVisible(true);
			}

			popup.show();
	}

	/**
	 * Builds the overflow popup of editing actions, anchored and routed the same way as the share
	 * popup.
	 */
	public void showPopupOverflow(int anchor) {
			View menuItemView = findViewById(anchor);
			PopupMenu popup = new PopupMenu(this, menuItemView);
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return onOptionsItemSelected(item);
				}
			});

		boolean isDarkTheme = !ThemeManager.isLightTheme(this);

			popup.getMenu().add(0, ID_ADD_REPORT, 0, R.string.add_report)
					.setIcon(isDarkTheme ? R.drawable.ic_social_add
							: R.drawable.ic_social_add_inverse);
			popup.getMenu().add(0, ID_SET_PROFILE, 1, R.string.set_profile)
					.setIcon(isDarkTheme ? R.drawable.ic_event_date
							: R.drawable.ic_event_date_inverse);
			popup.getMenu().add(0, ID_SET_GOAL, 2, R.string.set_goal)
					.setIcon(isDarkTheme ? R.drawable.content_edit
							: R.drawable.content_edit_black);
			popup.getMenu().add(0, ID_DEDUCT_TIME, 3, R.string.deduct_time)
					.setIcon(isDarkTheme ? R.drawable.ic_account_credit
							: R.drawable.ic_account_credit_dark);

			popup.getMenu().add(0, ID_JUST_TRANSFER, 4, R.string.just_transfer)
					.setIcon(isDarkTheme ? R.drawable.av_forward
							: R.drawable.av_forward_dark);

			if (popup.getMenu() instanceof MenuBuilder) {
				MenuBuilder menuBuilder = (MenuBuilder) popup.getMenu();
				menuBuilder.setOptionalIconsVisible(true);
			}

			popup.show();
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// "LLLL" is the stand-alone month name, so a title reads like a month name followed by a
		// four-digit year; the SMS, mail and share texts use this format.
		SimpleDateFormat format = new SimpleDateFormat("LLLL yyyy");
		LogToSD.write("debugLog", "Select in options menu");
		switch (item.getItemId()) {
			case ID_SET_PROFILE:
				LogToSD.write("debugLog", "Select in options menu profile");
				displayProfileList();
				NowCardListCreator.resetMinistryTips();
				return true;
			case ID_SET_GOAL:
				LogToSD.write("debugLog", "Select in options menu goal");
				// Edits the goal of the shown month; request code 1 sends the edited session to
				// onActivityResult, which stores it as the month goal.
				Intent goalIntent = new Intent(ServiceReportActivity.this,
						AddReportTime.class);
				LogToSD.write("debugLog", "Starting att to report dialog 3");
				ServiceSession session = new ServiceSession(ServiceReportManager
						.getInstance(realm).getServiceYear(realm, getCurrentMonth()).getMonthGoal(getCurrentMonth(), false));
				session.setDate(getCurrentMonth());
				goalIntent.putExtra("IsGoal", true);
				goalIntent.putExtra("Session", session);
				startActivityForResult(goalIntent, 1);
				return true;
			case ID_ADD_REPORT:
				MinistryAssistant ministryAssistant = (MinistryAssistant) getApplication();
				// The analytics event is logged only when the application has tracking permission;
				// the add-time screen opens either way.
				if (ministryAssistant.hasPermissionToTrack()) {
					Bundle params = new Bundle();
					params.putString(FirebaseAnalytics.Param.ITEM_ID, "AddToReport_ReportPage");
					params.putString(FirebaseAnalytics.Param.ITEM_NAME, "AddToReport_ReportPage");
					params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "action");
					getTracker().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
				}

				LogToSD.write("debugLog", "Select in options menu add report");
				Intent reportIntent = new Intent(ServiceReportActivity.this,
						AddReportTime.class);
				LogToSD.write("debugLog", "Starting att to report dialog 2");
				// The session returned by AddReportTime is stored in onActivityResult under the
				// ID_ADD_REPORT case.
				startActivityForResult(reportIntent, ID_ADD_REPORT);
				return true;
			case ID_SEND_SMS:
				// SMS, mail and plain share all send the text built by getMonthReport for the
				// month getShareReportDate picks, which can be the previous month.
				StringBuilder builder = getMonthReport(preferences, format);

				String sms = preferences.getString("reportNumber", "");
				ShareUtils.sendStringAsSMS(ServiceReportActivity.this, builder.toString(),
						sms, 3);
				LogToSD.write("debugLog", "Select in options menu sms2");
				return true;
			case ID_SEND_MAIL:
				builder = getMonthReport(preferences, format);
				StringBuilder subjectBuilder = new StringBuilder();

				String prefix = preferences.getString("reportPrefix", null);
				// A blank or whitespace-only prefix is left out, so the subject is just the month
				// and year.
				if (prefix != null && prefix.trim().length() > 0) {
					subjectBuilder.append(prefix);
					subjectBuilder.append(" ");
				}
				subjectBuilder.append(format.format(getShareReportDate()));

				String defaultEmail = preferences.getString("reportAddr", "");
				ShareUtils.sendStringAsEMail(ServiceReportActivity.this, subjectBuilder.toString(), builder.toString(), defaultEmail, 3);
				LogToSD.write("debugLog", "Select in options menu mail2");
				return true;
			case ID_VIEW_CHART:
				LogToSD.write("debugLog", "Select in options menu chart");
				Intent chartIntent = new Intent(ServiceReportActivity.this,
						ServiceChartActivity.class);
				startActivity(chartIntent);
				return true;
			case ID_SHARE_REPORT:
				builder = getMonthReport(preferences, format);
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
				sendIntent.setType("text/plain");
				// Started with request code 3, so coming back from the chooser marks the month as
				// sent and offers to move its leftover minutes.
				startActivityForResult(Intent.createChooser(sendIntent, getResources().getText(R.string.share)), 3);

				LogToSD.write("debugLog", "Select in options menu share 2");
				return true;
			// Passes the share month's totals to an external app as string extras. The year and
			// month are 1-based, so March is "3", and studies is study persons plus added studies.
			case ID_SHARE_HOURGLASS:
				Calendar cal = GregorianCalendar.getInstance();
				Date date = getShareReportDate();
				cal.setTime(date);
				ServiceSession sessionT = ServiceReportManager.getInstance(realm).getServiceYear(realm, date)
						.getMonth(date);

				Intent additemIntent = new Intent();
				additemIntent.setAction(Intent.ACTION_VIEW);
				additemIntent.setData(Uri.parse("hourglassfsreports://app.hourglass-app.com"));
				additemIntent.putExtra("year", String.valueOf(cal.get(Calendar.YEAR)));
				additemIntent.putExtra("month", String.valueOf(cal.get(Calendar.MONTH) + 1));
				additemIntent.putExtra("minutes", String.valueOf(sessionT.getHours().getTime()));

				// Sessions before 2016 send separate books, brochures, tracts and magazines
				// counts; later sessions send placements and video showings instead.
				if (sessionT.isBeforeJan2016()) {
					additemIntent.putExtra("books", String.valueOf(sessionT.getBooks()));
					additemIntent.putExtra("brochures", String.valueOf(sessionT.getBrochures()));
					additemIntent.putExtra("tracts", String.valueOf(sessionT.getTracts()));
					additemIntent.putExtra("magazines", String.valueOf(sessionT.getMagazines()));
				} else {
					additemIntent.putExtra("placements", String.valueOf(sessionT.getPlacements()));
					additemIntent.putExtra("videoshowings", String.valueOf(sessionT.getVideoShowings()));
				}

				additemIntent.putExtra("returnvisits", String.valueOf(sessionT.getRetVisits()));
				additemIntent.putExtra("studies", String.valueOf(sessionT.getStudyPersons() + sessionT.getAddedStudies()));
				// A remark is added only when the session has extra hours, formatted with the
				// user's hh:mm setting.
				if (sessionT.getRbcHours().getTime() > 0) {
					additemIntent.putExtra("remarks",
							"LDC time: " + Time.timeToString(sessionT.getRbcHours(), mbIsHhmm, mbIsHhmm));
				}

				startActivityForResult(additemIntent, 3);

				LogToSD.write("debugLog", "Select in options menu share 20");
				return true;
			case ID_DEDUCT_TIME:
				LogToSD.write("debugLog", "Select in options menu deduct");
				Intent deductIntent = new Intent(ServiceReportActivity.this,
						DeductTimeDlg.class);
				startActivityForResult(deductIntent, ID_DEDUCT_TIME);
				// The cases that end in break instead of return fall through to the super call
				// below, and its result is returned.
				break;
			case ID_OVERFLOW_SHARE:
				showPopupShare(ID_OVERFLOW_SHARE);
				break;
			case ID_OVERFLOW:
				showPopupOverflow(ID_OVERFLOW);
				break;
			// Works out the month as getShareReportDate does, then offers to move its leftover
			// minutes into the following month. A message is shown when there are none to move.
			case ID_JUST_TRANSFER:
				Calendar tranCal = new GregorianCalendar();
				Calendar now = new GregorianCalendar();
				tranCal.setTime(getCurrentMonth());
				Date tranDate = new Date();
				tranDate.setTime(getCurrentMonth().getTime());
				if (tranCal.get(Calendar.YEAR) == now.get(Calendar.YEAR)
						&& tranCal.get(Calendar.MONTH) == now
						.get(Calendar.MONTH)) {
					if (tranCal.get(Calendar.DAY_OF_MONTH) < 15) {
						tranCal.add(Calendar.MONTH, -1);
						tranDate.setTime(tranCal.getTimeInMillis());
					}
				}

				if (!transferMinutes(tranDate)) {
					Crouton.makeText(this, getText(R.string.error_transfer),
							Style.INFO).show();
				}
				break;
			case ID_VIEW_AS_CALENDAR:
				// Toggling stores the choice and calls notifyDataSetChanged. The adapter then
				// reports page 0's fragment as POSITION_NONE and gives the new mode a different
				// item id, so a fragment of the other type is built for page 0.
				mbIsCalendarView = !mbIsCalendarView;
				preferences.edit().putBoolean("calendarView", mbIsCalendarView).apply();
				mPager.getAdapter().notifyDataSetChanged();
				supportInvalidateOptionsMenu();
				return true;

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Text is built as an optional "report by" line, the month title, the session report from
	 * ServiceSession.getReportToSend, and then one line per school group.
	 */
	private StringBuilder getMonthReport(SharedPreferences preferences, SimpleDateFormat format) {
		Date date = getShareReportDate();
		StringBuilder builder = new StringBuilder();

		String name = preferences.getString("reportName", null);
		if (name != null && name.trim().length() > 0) {
			builder.append(String.format(getString(R.string.report_by_name), name));
			builder.append("\n");
		}
		builder.append(format.format(date));
		builder.append("\n");
		MonthReport monthReport = ServiceReportManager.getInstance(realm).getServiceYear(
				realm, date).getMonthReport(date);
		ServiceSession serviceSession = monthReport.getMonthReport();
		// The last flag is true unless ReportUtils decides, from the service year and this month's
		// report, that only the "been out in ministry" form is sent.
		final String s = ServiceSession
				.getReportToSend(realm, this, serviceSession, false,
						false, true, mbReportQuarters, mbIsKilometers, mbReportMileage, mbCustom1, mbCustom2, mbCustom3, monthReport.isBethelite(),
						!ReportUtils.sendOnlyBeenOutInMinistry(ServiceReportManager.getInstance(realm).getServiceYear(realm, date), monthReport));
		builder.append(s);

		List<SchoolInfoItem> list = monthReport.getSchoolInfoItem();

		// School items are grouped by equal name and equal hours, and each group is printed once
		// with a count when it has more than one item. For example, items (A, 2), (A, 2) and (B,
		// 1) print "A 2x2" and "B 1", each followed by the localized hours word.
		if (list != null) {

			// Extract group information
			ArrayList<ArrayList<SchoolInfoItem>> listOf = new ArrayList<>();

			for (SchoolInfoItem schoolInfoItem : list) {
				Boolean groupMatched = false;
				// Each group's name-and-hours pair is unique, so at most one group matches and an
				// item is never added twice.
				for (ArrayList<SchoolInfoItem> listPart : listOf) {
					if (listPart.get(0).realmGet$msName()
							.equals(schoolInfoItem.realmGet$msName()) && listPart.get(0).realmGet$miHours() == schoolInfoItem.realmGet$miHours()) {
						listPart.add(schoolInfoItem);
						groupMatched = true;
					}
				}
				if (!groupMatched) {
					ArrayList<SchoolInfoItem> listToAdd = new ArrayList<>();
					listToAdd.add(schoolInfoItem);
					listOf.add(listToAdd);
				}
			}

			StringBuilder builderSch = new StringBuilder();
			for (ArrayList<SchoolInfoItem> listPart : listOf) {
				builderSch.append("\n");
				builderSch.append(listPart.get(0).realmGet$msName());
				builderSch.append(" ");
				if (listPart.size() > 1) {
					builderSch.append(listPart.size());
					builderSch.append("x");
				}
				builderSch.append(listPart.get(0).realmGet$miHours());
				builderSch.append(" ");
				builderSch.append(getString(R.string.hours));
			}

			builder.append(builderSch.toString());
		}
		return builder;
	}

	/**
	 * Starts from the month shown. If that date falls in the current calendar month and its day of
	 * month is below 15, it steps back one month. For example, a shown date of 10 March this year
	 * gives 10 February, and 20 March stays in March. Months in other years or months are used as
	 * they are.
	 */
	private Date getShareReportDate() {
		Calendar tranCal = new GregorianCalendar();
		Calendar now = new GregorianCalendar();
		tranCal.setTime(getCurrentMonth());
		Date tranDate = new Date();
		tranDate.setTime(getCurrentMonth().getTime());
		LogToSD.write("debugLog", "Select in options menu share 1");
		if (tranCal.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& tranCal.get(Calendar.MONTH) == now
				.get(Calendar.MONTH)) {
			if (tranCal.get(Calendar.DAY_OF_MONTH) < 15) {
				tranCal.add(Calendar.MONTH, -1);
				tranDate.setTime(tranCal.getTimeInMillis());
			}
		}
		return tranDate;
	}

	@Override
	protected void onRestart() {
		LogToSD.write("debugLog", "on restart 1");
		super.onRestart();
		LogToSD.write("debugLog", " on restart 2");
	}

	/**
	 * Saves under the same keys that onCreate and onRestoreInstanceState read back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("CurrentProfile", miCurrentProfile);
		savedInstanceState.putInt("ReportTypeInt", meReportType);
		savedInstanceState.putBoolean("CalendarView", mbIsCalendarView);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * This runs after onCreate. It sets meReportType and mbIsCalendarView again from the same
	 * bundle, but it doesn't move the pager.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			miCurrentProfile = savedInstanceState.getInt("CurrentProfile");
			mbIsCalendarView = savedInstanceState.getBoolean("CalendarView");

			meReportType = savedInstanceState.getInt("ReportTypeInt");
		}
	}

	/**
	 * Shows the profiles in a fixed display order that differs from their indexes. The click
	 * handler switches on the item id, not on the row position.
	 */
	private void displayProfileList() {

		final ListView lv = new ListView(this);
		ArrayList<CommandListItem> list = new ArrayList<>();
		list.add(new CommandListActionItem(getString(R.string.profile_0), 0));
		list.add(new CommandListActionItem(getString(R.string.profile_6), 6));
		list.add(new CommandListActionItem(getString(R.string.profile_5), 5));
		list.add(new CommandListActionItem(getString(R.string.profile_1), 1));
		list.add(new CommandListActionItem(getString(R.string.profile_2), 2));
		list.add(new CommandListActionItem(getString(R.string.profile_3), 3));
		list.add(new CommandListActionItem(getString(R.string.profile_4), 4));

		list.add(new CommandListActionItem(getString(R.string.profile_7), 7));

		list.add(new CommandListActionItem(getString(R.string.profile_8), 8));
		list.add(new CommandListActionItem(getString(R.string.profile_9), 9));

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(getString(R.string.choose_profile));
		// mbIsLightTheme comes from the base activity. A cache colour hint of 0 stops the list
		// from drawing a default background colour while it scrolls on the dark theme.
		if (mbIsLightTheme) {
			b.setInverseBackgroundForced(true);
		} else {
			lv.setCacheColorHint(0);
		}

		lv.setAdapter(new CommandListAdaper(this, list,
				R.layout.commandslistitem_light,
				R.layout.commandslistitem_dark));

		final AlertDialog alertDialog = b.create();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// Each known id stores the profile and opens the month picker. The profile is
				// applied only when a date is set in mDateSetListener, so cancelling the picker
				// leaves the profile unchanged.
				switch ((int) id) {
					case 0:
						miCurrentProfile = 0;
						showTimeDialog();
						break;
					case 1:
						miCurrentProfile = 1;
						showTimeDialog();
						break;
					case 2:
						miCurrentProfile = 2;
						showTimeDialog();
						break;
					case 3:
						miCurrentProfile = 3;
						showTimeDialog();
						break;
					case 4:
						miCurrentProfile = 4;
						showTimeDialog();
						break;
					case 5:
						miCurrentProfile = 5;
						showTimeDialog();
						break;
					case 6:
						miCurrentProfile = 6;
						showTimeDialog();
						break;
					case 7:
						miCurrentProfile = 7;
						showTimeDialog();
						break;
					case 8:
						miCurrentProfile = 8;
						showTimeDialog();
						break;
					case 9:
						miCurrentProfile = 9;
						showTimeDialog();
						break;
				}
				// Dismiss failures are ignored, so a closed or detached dialog doesn't crash the
				// click.
				try {
					alertDialog.dismiss();
				}

				catch (Exception e){
				}
			}
		});
		alertDialog.setView(lv);
		alertDialog.show();
	}

	/**
	 * Receives the picked date from the date picker. monthOfYear is zero-based like
	 * Calendar.MONTH, and the day is forced to 1 so the profile takes effect from the start of the
	 * chosen month.
	 */
	private final DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePickerDialog dialog, int year,
							  int monthOfYear, int dayOfMonth) {

			Calendar calendar = GregorianCalendar.getInstance();
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, monthOfYear);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			setProfile(calendar);
		}
	};

	/**
	 * The picker starts at the shown month's date.
	 */
	protected void showTimeDialog() {
		Calendar now = GregorianCalendar.getInstance();
		now.setTime(getCurrentMonth());

		DatePickerDialog picker = DatePickerDialog.newInstance(mDateSetListener, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), true, false);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean showMonday = preferences.getBoolean("checkFirstDayOfWeek", false);
		picker.setFirstDayOfWeek(!showMonday ? Calendar.MONDAY : Calendar.SUNDAY);
		// The picker offers years from 1985 to 2100.
		picker.setYearRange(1985, 2100);
		picker.show(getSupportFragmentManager(), "datepicker");
	}

	/**
	 * Sets the title for the shown tab. On the year tab, the date is first mapped through
	 * date2ServiceYear and the calendar year of the result is shown after the short service-year
	 * label.
	 */
	@SuppressLint("NewApi")
	private void updateTitle() {
		if (meReportType == 0) {
			SimpleDateFormat format = new SimpleDateFormat("LLLL yyyy");
			getSupportActionBar().setTitle(
					format.format(getCurrentMonth()));
		} else if (meReportType == 1) {
			Calendar cal = new GregorianCalendar();
			cal.setTime(ServiceReportManager
					.date2ServiceYear(getCurrentYear()));
			getSupportActionBar().setTitle(
					getString(R.string.service_year_short) + " "
							+ cal.get(Calendar.YEAR));
		} else if (meReportType == 2) {
			getSupportActionBar().setTitle(getString(R.string.view_as_agenda_short));
		}

		// Invalidating the options menu here is what swaps the tab-specific action item whenever
		// the tab or month changes.
		supportInvalidateOptionsMenu();
	}

	/**
	 * Each of these refreshes skips a fragment that isn't set. For example, the session list is
	 * not set in calendar mode, and no fragment is set after an early return in onCreate.
	 */
	private void updateSessionList() {
		if (mDailyFragment != null) {
			mDailyFragment.updateSessionList();
		}
	}

	private void updateMonthReport() {
		if (mMonthFragment != null) {
			mMonthFragment.updateMonthReport();
		}
	}

	private void updateYearReport() {
		if (mYearFragment != null) {
			mYearFragment.updateYearReport();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent intent) {
		LogToSD.write("debugLog", "On activity result");
		LogToSD.write("debugLog", "On activity result not null");
		switch (requestCode) {
			// The goal screen returns the edited session, which becomes the goal for its month.
			// The time-behind card is reset so it is worked out again from the new goal.
			case 1:
				if (resultCode == Activity.RESULT_OK) {
					NowCardListCreator.resetTimeBehind();
					ServiceSession serviceSession = (ServiceSession) intent.getParcelableExtra("Session");
					ServiceReportManager.getInstance(realm).getServiceYear(realm, serviceSession.getDate())
							.setMonthGoal(serviceSession);

					updateReport();
				}
				break;
			case ID_ADD_REPORT:
				if (resultCode == Activity.RESULT_OK) {
					ServiceSession session = (ServiceSession) intent.getParcelableExtra("Session");
					// The session is stored only when it has data or a comment, so an empty entry
					// with no comment is dropped. The screen itself is refreshed by onResume.
					if (!session.isSessionEmpty() || session.hasComment()) {
						ServiceReportManager.getInstance(realm).getServiceYear(realm, session.getDate())
								.addServiceSession(session);
						Toast.makeText(ServiceReportActivity.this,
								getString(R.string.time_added),
								Toast.LENGTH_SHORT).show();

						HelpFunctions.updateReportWidget(ServiceReportActivity.this);
					}
				}
				break;
			// Request code 3 is used by the share chooser and the external-app intent in this
			// class. This branch doesn't check resultCode: it marks the share month as sent,
			// refreshes, and then offers the minutes transfer.
			case 3:
				Calendar tranCal = new GregorianCalendar();
				Calendar now = new GregorianCalendar();
				tranCal.setTime(getCurrentMonth());
				Date tranDate = new Date();
				tranDate.setTime(getCurrentMonth().getTime());
				LogToSD.write("debugLog", "After send report");
				if (tranCal.get(Calendar.YEAR) == now.get(Calendar.YEAR)
						&& tranCal.get(Calendar.MONTH) == now
						.get(Calendar.MONTH)) {
					if (tranCal.get(Calendar.DAY_OF_MONTH) < 15) {
						tranCal.add(Calendar.MONTH, -1);
						tranDate.setTime(tranCal.getTimeInMillis());
					}
				}
				if (ServiceReportManager.getInstance(realm) != null) {
					ServiceReportManager.getInstance(realm).getServiceYear(realm, tranDate).getMonthReport(tranDate)
							.setSent();
					update();
					transferMinutes(tranDate);
				}
				break;
			// Any deduction made in that screen is stored there, so only a refresh is needed here.
			case ID_DEDUCT_TIME:
				update();
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Refreshes the month and year views only; update() also refreshes the session list and the
	 * title.
	 */
	private void updateReport() {
		updateMonthReport();
		updateYearReport();
	}

	public void update() {
		updateReport();
		updateSessionList();
		updateTitle();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.gestureDetector.onTouchEvent(event);
	}

	/**
	 * Every touch goes to the normal views first and then to the gesture detector, so flings over
	 * child views still change the month or year. The value returned is the detector's, not the
	 * views'.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		super.dispatchTouchEvent(event);
		return this.gestureDetector.onTouchEvent(event);
	}

	/**
	 * Offers to move a month's leftover minutes into the next month. In quarter mode the amount is
	 * what DateUtils reports as left beyond quarter-hour periods; otherwise it is the minutes
	 * value of the month's hours. Returns true when the dialog is shown, not when the user
	 * confirms, and returns false when the amount is zero.
	 */
	private boolean transferMinutes(final Date date) {

		boolean willTransfer = false;
		final int fMinutes = ServiceReportManager.getInstance(realm)
				.getServiceYear(realm, date).getMonth(date).getHours().getMinutes();
		final int fRemainQuarters = DateUtils
				.getRemaindingMinutesFromQuarters(fMinutes);

		if ((mbReportQuarters && fRemainQuarters > 0)
				|| (!mbReportQuarters && fMinutes > 0)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.message_transfer_time))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.transfer),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									// On confirm, a new session holding the minutes is added on
									// the first day of the following month; for example, a date of
									// 20 January gives 1 February. The source month then records
									// the transfer with the same message, the screen and widget
									// are refreshed, and a toast shows the message.
									ServiceSession serviceSession = new ServiceSession();
									serviceSession
											.setHours(new Time(
													mbReportQuarters ? fRemainQuarters
															: fMinutes));
									Calendar cal = GregorianCalendar
											.getInstance();
									cal.setTime(date);
									cal.add(Calendar.MONTH, 1);
									cal.set(Calendar.DAY_OF_MONTH, 1);
									Date dateToAdd = cal.getTime();
									serviceSession.setDate(dateToAdd);
									ServiceReportManager.getInstance(realm)
											.getServiceYear(realm, dateToAdd).addServiceSession(
											serviceSession);
									String readableString = String
											.format(getString(R.string.hours_transferred),
													mbReportQuarters ? fRemainQuarters
															: fMinutes);

									ServiceReportManager.getInstance(realm)
											.getServiceYear(realm, date).getMonthReport(date)
											.transferMinutes(readableString,
													mbReportQuarters);
									update();

									HelpFunctions.updateReportWidget(ServiceReportActivity.this);

									Toast.makeText(ServiceReportActivity.this,
											readableString, Toast.LENGTH_SHORT)
											.show();
								}
							})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
			willTransfer = true;
		}
		return willTransfer;
	}

	@Override
	public void onReportUpdated() {
		updateReport();
		updateTitle();
	}

	/**
	 * Falls back to the current date when the month fragment isn't set; getCurrentYear below does
	 * the same for the year fragment. Titles, goals and share dates all start from this value.
	 */
	private Date getCurrentMonth() {
		if (mMonthFragment != null)
			return mMonthFragment.getMonth();
		return new Date();
	}

	private Date getCurrentYear() {
		if (mYearFragment != null) return mYearFragment.getYear();
		return new Date();
	}

	@Override
	public void onMonthChanged(Date date) {
		updateReport();
		updateTitle();
	}

	@Override
	public void onYearUpdated(Date date) {
		updateReport();
		updateTitle();
	}

	/**
	 * The month fragment's goal button: opens the goal of the shown month, as the overflow menu's
	 * goal entry does.
	 */
	@Override
	public void onSetGoal() {
		Intent goalIntent = new Intent(ServiceReportActivity.this, AddReportTime.class);
		ServiceSession session = new ServiceSession(ServiceReportManager
				.getInstance(realm).getServiceYear(realm, getCurrentMonth()).getMonthGoal(getCurrentMonth(), false));
		session.setDate(getCurrentMonth());
		goalIntent.putExtra("IsGoal", true);
		goalIntent.putExtra("Session", session);
		startActivityForResult(goalIntent, 1);
	}

	/**
	 * The month fragment's profile button: shows the profile list, as the overflow menu's profile
	 * entry does.
	 */
	@Override
	public void onSetProfile() {
		displayProfileList();
		NowCardListCreator.resetMinistryTips();
	}

	/**
	 * Supplies the three fixed pages. Pages 1 and 2 return the fragments prepared in onCreate, and
	 * page 0 is built on demand in the mode given by mbIsCalendarView.
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

		private final ViewPager mPager;

		public ViewPagerAdapter(FragmentManager fm, ViewPager pager) {
			super(fm);
			mPager = pager;
			mPager.setAdapter(this);
			mPager.addOnPageChangeListener(this);
		}

		/**
		 * Returning POSITION_NONE for page-0 fragments makes notifyDataSetChanged drop them, so
		 * the calendar/list toggle takes effect. Month and year fragments keep the default
		 * position and are left as they are.
		 */
		@Override
		public int getItemPosition(Object object) {
			if (object instanceof ServiceReportCalendarFragment || object instanceof ServiceReportDailyFragment)
				return POSITION_NONE;
			return super.getItemPosition(object);
		}

		/**
		 * Page 0 gets item id 10 in calendar mode and 0 in list mode. The two variants then get
		 * different fragment tags, and the adapter creates a new fragment instead of restoring the
		 * old one.
		 */
		@Override
		public long getItemId(int position) {
			if (position == 0) {
				if (mbIsCalendarView)
					return 10;
				else {
					return 0;
				}
			}
			return super.getItemId(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return getString(R.string.tab_daily);
				case 1:
					return getString(R.string.month);
				case 2:
					return getString(R.string.service_year_short);
				default:
					return super.getPageTitle(position);
			}
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0: {
					if (mbIsCalendarView) {
						if (mCalendarFragment == null)
							mCalendarFragment = new ServiceReportCalendarFragment();
						return mCalendarFragment;
					}
					else {
						if (mDailyFragment == null)
							mDailyFragment = new ServiceReportDailyFragment();
						return mDailyFragment;
					}
				}
				case 1:
					return mMonthFragment;
				case 2:
					return mYearFragment;
			}

			return null;
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
								   int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			LogToSD.write("debugLog", "On page selected");
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
}
