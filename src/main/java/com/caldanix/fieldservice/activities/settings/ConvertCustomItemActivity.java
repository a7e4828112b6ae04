/*
 * Walks the user through each enabled custom report item, one pager page per item, then converts
 * stored time values and clears the enabling flags. onCreate counts the showCustom1, showCustom2
 * and showCustom3 preferences into NUM_PAGES. getUsedCustomItems builds usedCustomItems from the
 * same keys in order, so page i shows item usedCustomItems.get(i). Each page is a
 * ConvertCustomItemFragment, and its radio choice writes that item's settings to
 * ServiceReportManager. endTutorial later reads those settings in convertHoursToMinutes,
 * multiplies the affected session values by 60 and removes the preference keys. The page change
 * listener keeps the back, next and done buttons and the indicator circles in step with the
 * selected page.
 */
package com.caldanix.fieldservice.activities.settings;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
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

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.ui.ThemeManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class ConvertCustomItemActivity extends AppCompatActivity {

    /**
     * Numbers (1 to 3) of the enabled custom items in ascending order; the adapter maps a page
     * position to the entry at that index.
     */
    List<Integer> usedCustomItems;
    /**
     * Tracks which background the pager has now, so onPageScrolled changes the color only when it
     * crosses a boundary rather than on every scroll callback.
     */
    boolean isOpaque = true;
    /**
     * Set on the first convertHoursToMinutes call so that a second call cannot multiply the stored
     * values by 60 again.
     */
    boolean hasConverted = false;
    Button back;
    ImageButton next;
    Button done;
    LinearLayout circles;

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next wizard steps.
     */
    ViewPager pager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    PagerAdapter pagerAdapter;

    /**
     * Number of enabled custom slots, set in onCreate before the adapter, the circles and the
     * listener read it; it equals the size of usedCustomItems because both come from the same
     * three preferences.
     */
    private int NUM_PAGES;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Routes this activity's view inflation through ViewPump's context wrapper.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Draws the activity under a translucent status bar.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Gives the recent-apps entry the theme color, with no label or icon passed.
        ActivityManager.TaskDescription description
                = new ActivityManager.TaskDescription(null, null,
                ThemeManager.getThemeColor(this));
        this.setTaskDescription(description);


        // only show the slots that are available.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Each enabled preference adds one page; for example, showCustom1 and showCustom3 true
        // with showCustom2 false gives NUM_PAGES 2.
        NUM_PAGES = 0;
        if (prefs.getBoolean("showCustom1", false)) {
            ++NUM_PAGES;
        }

        if (prefs.getBoolean("showCustom2", false)) {
            ++NUM_PAGES;
        }

        if (prefs.getBoolean("showCustom3", false)) {
            ++NUM_PAGES;
        }

        // With no enabled slot there is nothing to convert, so the keys are removed and finish is
        // requested.
        if (NUM_PAGES == 0) {
            removeCustomItemsSettings();
            finish();
        }

        setContentView(R.layout.activity_convert_custom_items);

        usedCustomItems = getUsedCustomItems();

        back = (Button) findViewById(R.id.back);
        // Back starts hidden because the wizard opens on the first page.
        back.setVisibility(View.GONE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pager is assigned further down in onCreate; the listener reads it only when
                // clicked, by which point it is set.
                pager.setCurrentItem(pager.getCurrentItem() - 1, true);
            }
        });

        next = (ImageButton) findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            }
        });

        done = (Button) findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done runs the conversion and the preference cleanup, then closes the activity.
                endTutorial();
            }
        });

        // With a single item the first page is also the last, so only done is offered.
        if (usedCustomItems.size() == 1) {
            back.setVisibility(View.GONE);
            next.setVisibility(View.GONE);
            done.setVisibility(View.VISIBLE);
        }

        // Instantiate a ViewPager and a PagerAdapter.
        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @SuppressWarnings("checkstyle:DesignForExtension")
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Scrolling from the last page with a positive offset sets the pager background to
                // the zero color int, which is fully transparent; any other scroll restores the
                // light material color.
                if ((position == NUM_PAGES - 1) && positionOffset > 0) {
                    if (isOpaque) {
                        pager.setBackgroundColor(0x0000000);
                        isOpaque = false;
                    }
                } else {
                    if (!isOpaque) {
                        pager.setBackgroundColor(getResources().getColor(R.color.primary_material_light));
                        isOpaque = true;
                    }
                }
            }

            @SuppressWarnings("checkstyle:DesignForExtension")
            @Override
            public void onPageSelected(int position) {
                setIndicator(position);

                // Button states by position. With NUM_PAGES 3, page 0 shows next only, page 1
                // shows back and next, and page 2 shows back and done. With NUM_PAGES 1, page 0
                // shows done only.
                if (position == 0) {
                    back.setVisibility(View.GONE);
                    next.setVisibility(NUM_PAGES > 1 ? View.VISIBLE : View.GONE);
                    done.setVisibility(NUM_PAGES == 1 ? View.VISIBLE : View.GONE);
                } else if (position == NUM_PAGES - 1) {
                    back.setVisibility(View.VISIBLE);
                    next.setVisibility(View.GONE);
                    done.setVisibility(View.VISIBLE);
                } else if (position < (NUM_PAGES - 1)) {
                    back.setVisibility(View.VISIBLE);
                    next.setVisibility(View.VISIBLE);
                    done.setVisibility(View.GONE);
                } else if (position == NUM_PAGES) {
                    endTutorial();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


        // Circles are built once NUM_PAGES is known, one circle per page.
        buildCircles();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener registered in onCreate; the null check skips this when pager was
        // never assigned.
        if (pager != null) {
            pager.clearOnPageChangeListeners();
        }
    }


    /**
     * Returns the enabled item numbers in the order 1, 2, 3, for example [2, 3] when only
     * showCustom2 and showCustom3 are true. It reads the preferences at call time, so after
     * removeCustomItemsSettings it returns an empty list.
     */
    List<Integer> getUsedCustomItems() {
        List<Integer> itemList = new ArrayList<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("showCustom1", false)) {
            itemList.add(1);
        }

        if (prefs.getBoolean("showCustom2", false)) {
            itemList.add(2);
        }

        if (prefs.getBoolean("showCustom3", false)) {
            itemList.add(3);
        }

        return itemList;

    }

    private void buildCircles() {
        circles = (LinearLayout) findViewById(R.id.circles);

        float scale = getResources().getDisplayMetrics().density;
        // Converts 5 density-independent pixels to pixels, rounded to the nearest value: density
        // 2.0 gives 10.5, cast to 10, and density 1.5 gives 8.
        int padding = (int) (5 * scale + 0.5f);

        for (int i = 0; i < NUM_PAGES; ++i) {
            ImageView circle = new ImageView(this);
            circle.setImageResource(R.drawable.ic_swipe_indicator_white_18dp);
            circle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            circle.setAdjustViewBounds(true);
            circle.setPadding(padding, 0, padding, 0);
            circles.addView(circle);
        }
        // Highlights the first circle to match the initial page.
        setIndicator(0);
    }

    private void setIndicator(int index) {
        // An index at or past NUM_PAGES is ignored. The current circle gets a transparent color
        // filter, which leaves the white drawable as it is, and every other circle is tinted with
        // text_selected.
        if (index < NUM_PAGES) {
            for (int i = 0; i < NUM_PAGES; ++i) {
                ImageView circle = (ImageView) circles.getChildAt(i);
                if (i == index) {
                    circle.setColorFilter(getResources().getColor(android.R.color.transparent));
                } else {
                    circle.setColorFilter(getResources().getColor(R.color.text_selected));
                }
            }
        }
    }

    private void endTutorial() {
        // Converts the stored values, then drops the show flags so that no items are enabled for
        // the wizard afterwards.
        convertHoursToMinutes();
        removeCustomItemsSettings();

        finish();
        // Replaces the default closing animation with a fade.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    @Override
    public void onBackPressed() {
        // On the first page system back does nothing, so it does not close the activity; on later
        // pages it steps back one page.
        if (pager.getCurrentItem() == 0) {
            // On the first step, back is ignored.
        } else {
            // Otherwise, select the previous step.
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    /**
     * Multiplies each session's value by 60 for every custom item that ServiceReportManager marks
     * both as time and as in use, which the fragment's rdTimeCaps or rdTime choice sets. For
     * example, a stored 2 becomes 120. Items set to count items, or disabled, are left alone.
     */
    protected void convertHoursToMinutes() {
        // only do this once.
        if (hasConverted) {
            return;
        }
        hasConverted = true;

        final Realm realm = RealmHelper.getRealmInstance(this);
        ServiceReportManager serviceReportManager = ServiceReportManager.getInstance(realm);
        // The flags are final locals so that the anonymous Writer can read them.
        final boolean updateCustom1 = serviceReportManager.isCustomItem1IsTime() && serviceReportManager.isUsingCustom1();
        final boolean updateCustom2 = serviceReportManager.isCustomItem2IsTime() && serviceReportManager.isUsingCustom2();
        final boolean updateCustom3 = serviceReportManager.isCustomItem3IsTime() && serviceReportManager.isUsingCustom3();

        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                // Every ServiceSession is updated; the query has no filter.
                List<ServiceSession> sessions = realm.where(ServiceSession.class).findAll();
                for (ServiceSession session : sessions) {
                    // 60 to convert hours to minutes
                    if (updateCustom1) {
                        session.setCustom1(session.getCustom1() * 60);
                    }

                    if (updateCustom2) {
                        session.setCustom2(session.getCustom2() * 60);
                    }

                    if (updateCustom3) {
                        session.setCustom3(session.getCustom3() * 60);
                    }
                }
            }
        });
    }

    /**
     * Removing the three keys makes getUsedCustomItems return an empty list and NUM_PAGES 0 the
     * next time onCreate runs; apply writes to disk in the background.
     */
    protected void removeCustomItemsSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor preferenceEditor = prefs.edit();
        preferenceEditor.remove("showCustom1");
        preferenceEditor.remove("showCustom2");
        preferenceEditor.remove("showCustom3");
        preferenceEditor.apply();
    }

    // ################################ Pager Adapter

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The position is used as the index into usedCustomItems. With items [2, 3], page 0
            // shows item 2 and page 1 shows item 3. A position that matches no branch returns
            // null.
            ConvertCustomItemFragment frag = null;
            if (position == 0) {
                // First item is always present.
                frag = ConvertCustomItemFragment.newInstance(usedCustomItems.get(0));
            }
            // A position equal to NUM_PAGES gets a fragment for item -1, which matches none of the
            // fragment's item cases.
            if (position == NUM_PAGES) {
                frag = ConvertCustomItemFragment.newInstance(-1);
            }

            // if we have a second, then add.
            if (position == 1) {
                frag = ConvertCustomItemFragment.newInstance(usedCustomItems.get(1));
            }

            // if we have three, then add this.
            if (position == 2) {
                frag = ConvertCustomItemFragment.newInstance(usedCustomItems.get(2));
            }

            return frag;
        }

        @Override
        public int getCount() {
            // One page per enabled item.
            return NUM_PAGES;
        }
    }
}
