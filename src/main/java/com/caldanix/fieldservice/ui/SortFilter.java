/*
 * Draws a row of equal-width tabs, one per TabMember icon, and turns touches into tab selection.
 * Members are grouped. mActiveTabs maps each group to the index of its active member, so one
 * member per group shows as selected. Check items ignore that map and show as selected from their
 * own checked flag. A touch picks the tab under the finger, makes it active in its group, reports
 * its id to the OnTabClickListener and redraws.
 */
package com.caldanix.fieldservice.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.caldanix.fieldservice.utils.ColorUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class SortFilter extends ImageView {

	/**
	 * One tab: an id reported to the listener, a normal and a selected icon resource, and a group
	 * shared with the tabs it is exclusive with.
	 */
	public static class TabMember {
		protected final int mId;
		protected final Integer mTabGroup;
		protected final int mIconResourceIdSelected;
		protected int mIconResourceId;
		protected String mText;
		protected boolean mIsChecked;
		protected final boolean mIsCheckItem;
		
		
		public TabMember(int id, String text, int iconId, int iconIdSelected, int iTabGroup, boolean isCheckItem) {
			mId = id;
			mIconResourceId = iconId;
			mIconResourceIdSelected = iconIdSelected;
			mText = text;
			mTabGroup = iTabGroup;
			mIsCheckItem = isCheckItem;
		}
		
		/**
		 * Get the id of the tabmember
		 * @return
		 */
		public int getId() {
			return mId;
		}
		
		/**
		 * get the tab group of this item
		 * @return
		 */
		public Integer getTabGroup() {
			return mTabGroup;
		}
		
		/**
		 * Get the checked state (only valid if this is a check item)
		 * @return
		 */
		public boolean isChecked() {
			// A non-check item always reports false here, even if setChecked stored true on it.
			return mIsCheckItem ? mIsChecked : false;
		}
		
		/**
		 * Is this a check item?
		 * @return
		 */
		public boolean isCheckItem() {
			return mIsCheckItem;
		}
		
		/**
		 * Get the resid of the icon
		 * @return
		 */
		public int getIconResourceId() {
			return mIconResourceId;
		}
		
		/**
		 * Get the resid of the icon when it is selected
		 * @return
		 */
		public int getIconResourceIdSelected() {
			return mIconResourceIdSelected;
		}
	}
	
	public static interface OnTabClickListener {
		/**
		 * 
		 * @param iId The id of the tab that was clicked
		 */
		public void onTabClick(int iId);
	}
	
	final Rect r = new Rect();
	private Bitmap mIcon;
	private Bitmap mIconSelected; 
	private Paint pTemp;
	private Canvas mIconCanvas;
	
	private OnTabClickListener mOnTabClickListener = null;
	private final ArrayList<TabMember> mTabMembers = new ArrayList<TabMember>();
	private final Paint mPaint = new Paint();
	/**
	 * Key is a tab group; value is the index into mTabMembers of that group's active tab, which
	 * onDraw compares with each member's position.
	 */
	private final HashMap<Integer, Integer> mActiveTabs;
	private int tintColor;
	private int accentColor;
	private boolean isDarkColor;
	public SortFilter(Context context, AttributeSet attrs) {
		super(context, attrs);
		final Paint p = new Paint();
		final Paint pBack = new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.YELLOW);
		p.setTextAlign(Paint.Align.CENTER);
		p.setTextSize(12);
		p.setColor(Color.WHITE);
		p.setFakeBoldText(true);
		pBack.setTextAlign(Paint.Align.CENTER);
		pBack.setTextSize(12);
		pBack.setColor(0xFF999999);
		pBack.setFakeBoldText(true);
		mActiveTabs = new HashMap<>();
		tintColor = ColorUtils.getPrimaryColor(context);
		accentColor = ColorUtils.getAccentColor(context);

		// On a dark primary color, unselected icons are tinted light gray; on a light one, dark
		// gray.
		isDarkColor = isColorDark(tintColor);
	}
	public boolean isColorDark(int color) {
		return (androidx.core.graphics.ColorUtils.calculateLuminance(color) < 0.5);
	}
	/**
	 * Takes the first member with this id and makes it the active one of its group; other groups
	 * keep their active tab.
	 */
	public void setSelected(int id) {
		for (int i = 0; i < mTabMembers.size(); i++) {
			if (mTabMembers.get(i).getId() == id) {
				mActiveTabs.put(mTabMembers.get(i).getTabGroup(), i);
				break;
			}
		}
	}
	public void setChecked(int id, boolean value) {
		for (int i = 0; i < mTabMembers.size(); i++) {
			if (mTabMembers.get(i).getId() == id) {
				mTabMembers.get(i).mIsChecked = value;
				break;
			}
		}
		invalidate();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		Log.d("SortFilter", "iTab onDraw start");
		super.onDraw(canvas);

		getDrawingRect(r);

		// Tabs split the width evenly with integer division, and the divisor of 1 for no members
		// avoids division by zero. Example: 300 px and 3 members give 100 px each.
		final int iSingleTabWidth = r.right / (mTabMembers.size() == 0 ? 1 : mTabMembers.size());
		Log.d("SortFilter", "iTab: SingleTabWidth: "+iSingleTabWidth);
		canvas.drawColor(tintColor);


		for (int i = 0; i < mTabMembers.size(); i++) {
			TabMember mTab = mTabMembers.get(i);
			mIcon = BitmapFactory.decodeResource(getResources(), mTab.getIconResourceId());
			mIconSelected = BitmapFactory.decodeResource(getResources(), mTab.getIconResourceIdSelected());
			pTemp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			mIconCanvas = new Canvas();
			Integer iLastTapID = mActiveTabs.get(mTab.getTabGroup());
			if ((!mTab.isCheckItem() && iLastTapID.intValue() == i) || mTab.isChecked()) {
				
				Shader shader = new LinearGradient(0, 0, mIcon.getWidth(), mIcon.getHeight(), Color.WHITE, 0xFF54C7E1, Shader.TileMode.CLAMP);
				pTemp.setShader(shader);
				mIconCanvas.drawRect(0, 0, mIcon.getWidth(), mIcon.getHeight(), pTemp);
			} else {
				
				Shader shader = new LinearGradient(0, 0, mIcon.getWidth(), mIcon.getHeight(), 0xFFA2A2A2, 0xFF5F5F5F, Shader.TileMode.CLAMP);
				pTemp.setShader(shader);
				mIconCanvas.drawRect(0, 0, mIcon.getWidth(), mIcon.getHeight(), pTemp);
			}

			// Centers the icon in its tab. Example: tab 1, 100 px wide, with a 24 px icon starts
			// at 100 + 50 - 12 = 138.
			final int iLeftA = iSingleTabWidth * i + iSingleTabWidth / 2 - mIcon.getWidth() / 2;
			final int iTopA = (r.height() - mIcon.getHeight()) / 2;

			// draw an active tab of the selected item is set to current item
			if ((!mTab.isCheckItem() && iLastTapID.intValue() == i) || mTab.isChecked()) {
				// A translucent white rounded rectangle (alpha 37), inset 3 px at the sides and
				// top and 2 px at the bottom, marks the selected tab.
				mPaint.setARGB(37, 255, 255, 255);
				canvas.drawRoundRect(new RectF(r.left+(iSingleTabWidth*i)+3, r.top+3, r.left+(iSingleTabWidth*(i+1))-3, r.bottom-2), 5, 5, mPaint);
				Paint paint = new Paint();
				// SRC_IN keeps the icon's alpha but replaces its colors, so the selected icon is
				// drawn solid white.
				ColorFilter filter = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
				paint.setColorFilter(filter);
				canvas.drawBitmap(mIconSelected, iLeftA, iTopA, paint);
			} else {
				Paint paintActive = new Paint();
				ColorFilter filter = new PorterDuffColorFilter(isDarkColor ? Color.LTGRAY : Color.DKGRAY, PorterDuff.Mode.SRC_IN);
				paintActive.setColorFilter(filter);
				canvas.drawBitmap(mIcon, iLeftA, iTopA, paintActive);
			}


			// Both bitmaps are decoded anew for every member on every draw, so they are released
			// here once drawn.
			mIcon.recycle();
			mIconSelected.recycle();
		}
		Log.d("SortFilter", "iTab onDraw finished");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

    int[] savedLocation = new int[2];
    getLocationInWindow(savedLocation);
    final Rect r = new Rect();
    getDrawingRect(r);
		// Uses the same per-tab width as onDraw, so a touch maps to the tab drawn under it.
		// Example: with 3 tabs over 300 px, x = 250 gives 2.5, and removing the fraction leaves
		// tab 2. An x beyond either edge is clamped to the first or last tab.
		final float fTabWidth = r.right / (mTabMembers.size() == 0 ? 1 : mTabMembers.size());
		int iTab = (int)((event.getX() / fTabWidth) - (event.getX() / fTabWidth) % 1);
		if (iTab < 0) iTab = 0;
		else if (iTab >= mTabMembers.size()) iTab = (mTabMembers.size() - 1);
    TabMember mTab = mTabMembers.get(iTab);
    // Runs for every touch event, not only a release. It changes the group's active index but
    // never a check item's checked flag.
    mActiveTabs.put(mTab.getTabGroup(), iTab);
    if (mOnTabClickListener != null) {
        mOnTabClickListener.onTabClick(mTabMembers.get(iTab).getId());
    }
    invalidate();
		return super.onTouchEvent(event);
	}
	public void addTabMember(final TabMember tabMember) {
		// Each added member becomes its group's active one, so the last member added to a group
		// stays selected until setSelected changes it.
		mTabMembers.add(tabMember);
		mActiveTabs.put(tabMember.getTabGroup(), mTabMembers.size()-1);
	}
	public void setOnTabClickListener(OnTabClickListener onTabClickListener) {
		mOnTabClickListener = onTabClickListener;
	}
}
