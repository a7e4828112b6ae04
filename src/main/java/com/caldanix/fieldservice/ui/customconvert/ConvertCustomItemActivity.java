/*
 * Guides the user through one page per enabled custom item, and each ConvertCustomItemFragment
 * records whether that item counts time or items. The number and order of pages come from the
 * showCustom1..3 preference flags. onCreate reads them once to count pages and getUsedCustomItems
 * reads them again in the same order, so page i shows usedCustomItems.get(i). The Back, Next and
 * Done buttons and a row of indicator circles follow the pager position. Done runs endTutorial,
 * which multiplies the stored values of time items by 60 once, clears the flags and closes the
 * screen.
 */
package com.caldanix.fieldservice.ui.customconvert;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nordavo.cardsui.R;
import com.caldanix.fieldservice.helpfunctions.RealmHelper;
import com.caldanix.fieldservice.internal.ServiceReportManager;
import com.caldanix.fieldservice.internal.ServiceSession;
import com.caldanix.fieldservice.ui.ThemeManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class ConvertCustomItemActivity extends AppCompatActivity {
	/**
	 * Count of enabled custom items, and so of pages and indicator circles, from 0 to 3.
	 */
	private int NUM_PAGES;

	ViewPager pager;
	PagerAdapter pagerAdapter;
	/**
	 * Tracks the current pager background so onPageScrolled changes the colour only when a drag
	 * past the last page starts or ends, not on every scroll frame.
	 */
	boolean isOpaque = true;

	Button back, done;
	ImageButton next;

	LinearLayout circles;

	@Override
	protected void attachBaseContext(Context base) {
		// Wrapping the base context lets ViewPump interceptors act on every view this activity
		// inflates.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// A null label and icon keep the activity's own, so only the header colour in the
			// recents list follows the theme.
			ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(null, null, ThemeManager.getThemeColor(this));
			setTaskDescription(taskDescription);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int numToCreate = 0;
		if (prefs.getBoolean("showCustom1", false))
			numToCreate++;
		if (prefs.getBoolean("showCustom2", false))
			numToCreate++;
		if (prefs.getBoolean("showCustom3", false))
			numToCreate++;

		// With no enabled item there is nothing to convert, so the flags are cleared and the
		// activity is asked to finish.
		if (numToCreate == 0){
			removeCustomItemsSettings();
			finish();
		}

		NUM_PAGES = numToCreate;

		setContentView(R.layout.activity_convert);

		// Built from the same three flags in the same order as numToCreate, so its size equals
		// NUM_PAGES; for example, flags false, true, true give NUM_PAGES 2 and the list [2, 3].
		usedCustomItems = getUsedCustomItems();

		back = (Button) findViewById(R.id.buttonBack);
		back.setVisibility(View.GONE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pager.setCurrentItem(pager.getCurrentItem() - 1, true);
			}
		});
		next = (ImageButton) findViewById(R.id.buttonNext);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pager.setCurrentItem(pager.getCurrentItem() + 1, true);
			}
		});
		done = (Button) findViewById(R.id.buttonDone);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				endTutorial();
			}
		});

		// The page listener reacts only to later page changes, so the one-page state, with Done as
		// the only button, must be set here.
		if (usedCustomItems.size() == 1){
			back.setVisibility(View.GONE);
			next.setVisibility(View.GONE);
			done.setVisibility(View.VISIBLE);
		}

		// Instantiate a ViewPager and a PagerAdapter.
		pager = (ViewPager) findViewById(R.id.pagerOverview);
		pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// A positionOffset above 0 on the last page means the user is dragging past it, so
				// the background turns transparent; any other position restores the opaque colour.
				if (position == NUM_PAGES - 1 && positionOffset > 0 ) {
					if (isOpaque) {
						pager.setBackgroundColor(0x00000000);
						isOpaque = false;
					}
				} else {
					if (!isOpaque) {
						pager.setBackgroundColor(getResources().getColor(R.color.primary_material_light));
						isOpaque = true;
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageSelected(int position) {
				setIndicator(position);

				// Page 0 is checked first, so with a single page it gets Done and no Back,
				// although it is also the last page.
				if (position == 0){
					back.setVisibility(View.GONE);
					next.setVisibility(NUM_PAGES > 1 ? View.VISIBLE : View.GONE);
					done.setVisibility(NUM_PAGES == 1 ? View.VISIBLE : View.GONE);
				} else if (position == NUM_PAGES - 1){
					back.setVisibility(View.VISIBLE);
					next.setVisibility(View.GONE);
					done.setVisibility(View.VISIBLE);
				} else if (position < NUM_PAGES - 1){
					back.setVisibility(View.VISIBLE);
					next.setVisibility(View.VISIBLE);
					done.setVisibility(View.GONE);
				} else if (position == NUM_PAGES){
					endTutorial();
				}
			}
		});

		buildCircles();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pager != null)
			pager.clearOnPageChangeListeners();
	}

	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Positions 0 to 2 map to usedCustomItems entries, so with flags for items 1 and 3, page 1
		 * shows item 3.
		 */
		@Override
		public Fragment getItem(int position) {
			ConvertCustomItemFragment result = null;

			if (position == 0){
				result = ConvertCustomItemFragment.newInstance(usedCustomItems.get(0));
			}

			if (position == NUM_PAGES){
				result = ConvertCustomItemFragment.newInstance(-1);
			}
			if (position == 1){
				result = ConvertCustomItemFragment.newInstance(usedCustomItems.get(1));
			}
			if (position == 2){
				result = ConvertCustomItemFragment.newInstance(usedCustomItems.get(2));
			}
			return result;
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}
	}

	List<Integer> usedCustomItems;

	List<Integer> getUsedCustomItems(){
		List<Integer> result = new ArrayList<>();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getBoolean("showCustom1", false))
			result.add(1);
		if (prefs.getBoolean("showCustom2", false))
			result.add(2);
		if (prefs.getBoolean("showCustom3", false))
			result.add(3);

		return result;
	}

	private void buildCircles() {

		circles = (LinearLayout) findViewById(R.id.circles);

		float scale = getResources().getDisplayMetrics().density;
		// Converts 5 dp to pixels, rounded to the nearest whole pixel: at density 2.0, 5 * 2 + 0.5
		// = 10.5 becomes 10, and at density 1.5, 7.5 + 0.5 gives 8.
		int padding = (int) (5 * scale + 0.5f);

		for (int i = 0; i < NUM_PAGES; i++) {
			ImageView circle = new ImageView(this);
			circle.setImageResource(R.drawable.ic_lens_white_24px);
			circle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			circle.setAdjustViewBounds(true);
			circle.setPadding(padding, 0, padding, 0);
			circles.addView(circle);
		}

		// The initial page does not fire onPageSelected, so the first circle is highlighted here.
		setIndicator(0);
	}

	private void setIndicator(int index) {
		// Circles exist only for indexes below NUM_PAGES, so any other index is ignored instead of
		// reading a child that is not there.
		if (index < NUM_PAGES) {
			for (int i = 0; i < NUM_PAGES; i++) {
				ImageView circle = (ImageView) circles.getChildAt(i);
				if (i == index) {
					// A transparent filter leaves the selected circle as drawn, while every other
					// circle gets the white_alpha_70 tint.
					circle.setColorFilter(getResources().getColor(android.R.color.transparent));
				} else {
					circle.setColorFilter(getResources().getColor(R.color.white_alpha_70));
				}
			}
		}
	}

	/**
	 * Converts before clearing the flags; once they are removed, a later launch of this activity
	 * finds no enabled item and finishes at once.
	 */
	private void endTutorial() {
		convertHoursToMinutes();
		removeCustomItemsSettings();
		finish();
		overridePendingTransition(R.anim.donothing, R.anim.slide_out_right);
	}

	/**
	 * super is never called, so the Back key cannot close this screen; only Done does.
	 */
	@Override
	public void onBackPressed() {
		// On the first page back is ignored, otherwise it goes to the previous page
		if (pager.getCurrentItem() == 0) {
			return;
		} else {
			pager.setCurrentItem(pager.getCurrentItem() - 1);
		}
	}

	/***********************************************************************************************
	* 																User logic
	***********************************************************************************************/

	boolean hasConverted = false;
	/**
	 * Runs at most once per activity instance, because Done may be tapped again before the screen
	 * closes, and a second pass would multiply by 60 again and turn 2 into 7200 instead of 120.
	 */
	protected void convertHoursToMinutes(){
		if (hasConverted)
			return;

		hasConverted = true;

		Realm realm = RealmHelper.getRealmInstance(this);
		ServiceReportManager manager = ServiceReportManager.getInstance(realm);

		// Determine which fields to update
		final boolean update1 = manager.isCustomItem1IsTime() && manager.isUsingCustom1();
		final boolean update2 = manager.isCustomItem2IsTime() && manager.isUsingCustom2();
		final boolean update3 = manager.isCustomItem3IsTime() && manager.isUsingCustom3();

		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				// Fetch all the sessions
				RealmResults<ServiceSession> sessions = realm.where(ServiceSession.class).findAll();
				for (ServiceSession session : sessions){
					if (update1)
						session.setCustom1(session.getCustom1() * 60);
					if (update2)
						session.setCustom2(session.getCustom2() * 60);
					if (update3)
						session.setCustom3(session.getCustom3() * 60);
				}
			}
		});
	}

	protected void removeCustomItemsSettings(){
		// apply writes the removal asynchronously, but the in-memory preferences already lack the
		// keys when it returns.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.remove("showCustom1");
		editor.remove("showCustom2");
		editor.remove("showCustom3");
		editor.apply();
	}
}
