/*
 * Summarizes when a territory's visits happened as a two-band chart. The top band has a bar for
 * each hour of day that had a visit. The bottom band has seven weekday blocks, tinted when that
 * weekday had a visit. setTerritory must come first: it reads every visit date through Realm into
 * the mDayList counts and the mHourList set, which onDraw only reads.
 */
package com.caldanix.fieldservice.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.internal.ministry.VisitInfo;
import com.caldanix.fieldservice.utils.ColorUtils;

import io.realm.Realm;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TreeSet;

public class TerritoryOverviewCtrl extends AppCompatImageView {

	public TerritoryOverviewCtrl(Context context, AttributeSet attrs) {
		super(context, attrs);

		tintColor = ColorUtils.getThemeColor(context);
		marginBetween = getResources().getDimensionPixelSize(R.dimen.territoryOverviewMargin);
		marginBottomText = getResources().getDimensionPixelSize(R.dimen.territoryOverviewBottomMargin);
	}
	public void setShowAmPm(boolean bShow) {
		mbShowAmPm = bShow;
	}
	public void setTerritory(Territory mTerr) {
		mTerritory = mTerr;
		calcTimeOverview();
	}
	private Territory mTerritory;
	private final Rect r = new Rect();
	/**
	 * Indexed by the Calendar day constants 1 to 7, so index 0 is not used.
	 */
	private final String[] weekDays =  new DateFormatSymbols().getShortWeekdays();
	private final ArrayList<Date> mDateList = new ArrayList<>();
	/**
	 * Visit counts per weekday, from DAY_OF_WEEK minus 1: index 0 is Sunday and 6 is Saturday.
	 */
	private final int[] mDayList = new int[7];
	private final Paint mPaint = new Paint();
	private final Paint mPaintText = new Paint();
	/**
	 * Distinct hours 0 to 23 that had a visit, kept sorted so first and last give the span.
	 */
	private final TreeSet<Integer> mHourList = new TreeSet<>();
	private boolean mbShowAmPm = false;
	private final int miFontSize = getResources().getDimensionPixelSize(R.dimen.territoryOverviewFontSize);
	private final int tintColor;
	private final int marginBetween;
	private final int marginBottomText;
	protected void calcTimeOverview() {
		mDateList.clear();
		mHourList.clear();
		// The instance stays open for the whole walk over streets, addresses and visits and is
		// closed in finally, even if a lookup throws.
		Realm mRealm = Realm.getDefaultInstance();
		try {
			MinistryManager mMinistryInstance = MinistryManager.getInstance(mRealm);
			for (Street mStreet : mTerritory.getStreets()) {
				for (Address mAddress : mStreet.getAddresses()) {
					for (Visit mVisit : mAddress.getVisits()) {

						// visit types 0-3 carry their own date; other visits take the householder's last visit date
						if ((mVisit.getVisitType() == 2)
								|| (mVisit.getVisitType() == 0)
								|| (mVisit.getVisitType() == 1)
								|| (mVisit.getVisitType() == 3)
							){
							mDateList.add(mVisit.getDate());
							continue;
						}

						// A householder id of 0 means none; such visits, and persons with no info,
						// add no date.
						final Person mPerson = mVisit.getHouseHolder() != 0L ? mMinistryInstance.getPerson(mRealm, mVisit.getHouseHolder()) : null;
						if (mPerson != null) {
							final List<VisitInfo> mPersonInfo = mPerson.getInfo();
							if (mPersonInfo != null && mPersonInfo.size() > 0) {
								// The last entry of the person's info list supplies the date.
								mDateList.add(mPersonInfo.get(mPersonInfo.size()-1).getVisitDate());
							}
						}
					}
				}
			}

			Calendar mCal = new GregorianCalendar();
			for (int i = 0; i < mDayList.length; i++) {
				mDayList[i] = 0;
			}
			for (Date mDate : mDateList) {
				// Null dates from either source are skipped.
				if (mDate == null) continue;
				mCal.setTime(mDate);
				mDayList[mCal.get(Calendar.DAY_OF_WEEK)-1] = mDayList[mCal.get(Calendar.DAY_OF_WEEK)-1] + 1;
				mHourList.add(mCal.get(Calendar.HOUR_OF_DAY));
			}
		} finally {
			mRealm.close();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		getDrawingRect(r);
		// Seven blocks and six gaps fill the width. Example: right edge 700 and margin 7 give (700
		// - 42) / 7 = 94 px per block.
		final double miWeekDayWidth = (r.right - (6 * marginBetween)) / 7d;
		final float fHalfHeight = (r.height() - marginBetween) / 2;

		mPaint.setColor(0xFF757575);
		// Gray background for the whole top band; hours with visits are painted over it in the
		// tint color.
		canvas.drawRect(r.left, r.top, r.right, r.top + fHalfHeight, mPaint);

		final int iHalfHeight = (int)fHalfHeight;
		mPaint.setColor(tintColor);
		mPaintText.setTextSize(miFontSize);
		mPaintText.setColor(Color.WHITE);
		float fMaxTextWidth = mPaintText.measureText(mbShowAmPm ? "12pm " : "12 ");


		if (mHourList.size() > 0) {
			// Slots run from the earliest to the latest visit hour, and hours in between without
			// visits stay gray. Example: hours 8, 9 and 14 give 7 slots, 8 to 14.
			final int iHours = mHourList.last() - mHourList.first() + 1;
			final double fHourWidth = r.right / iHours;
			final int iFirstHour = mHourList.first();
			final int iLastHour = mHourList.last();
			int iPosition = 0;
			final TreeSet<Integer> mValidTreeNodes = mHourList;
			for (int iHour = mValidTreeNodes.first(); iHour <= iLastHour; iHour++) {
				if (mValidTreeNodes.contains(iHour)) {
					// The last bar runs to the right edge, so rounding of the slot width leaves no
					// gap.
					if (iHour == iLastHour) {
						canvas.drawRect((int)(r.left + (iPosition * fHourWidth)), r.top, r.right, iHalfHeight, mPaint);
					} else {
						canvas.drawRect((int)(r.left + (iPosition * fHourWidth)), r.top, (int)(r.left + ((iPosition + 1) * fHourWidth)), iHalfHeight, mPaint);
					}
				}
				++iPosition;
			}

			iPosition = 0;
			// A label goes on every iBothNumbers-th slot: the number of widest labels that fit,
			// capped at the count of distinct hours. Example: 700 px, 50 px labels and hours 8, 9,
			// 14 give 3, so slots 0, 3 and 6 get labels 8, 11 and 14.
			int iBothNumbers = Math.min((int) (r.width() / fMaxTextWidth), mValidTreeNodes.size()); // we need to find out how many numbers we can paint
			for (int iHour = iFirstHour; iHour <= iLastHour; iHour++) {
				if ((iPosition % iBothNumbers) == 0) {
					String sValid;

					if (mbShowAmPm) {
						// Hours from 12 show as pm, later ones minus 12. Example: 13 gives "1pm". Lower
						// hours keep their number with am, except 0 which shows as 12.
						if (iHour >= 12) sValid = String.valueOf(iHour == 12 ? 12 : iHour - 12) + "pm";
						else if (iHour < 12) sValid = String.valueOf(iHour == 0 ? 12 : iHour) + "am";
						else sValid = String.valueOf(iHour);
					} else {
						sValid = String.valueOf(iHour);
					}

					double fCurX = r.left + (iPosition * fHourWidth) + 2;
					// A label that would pass the right edge is pulled back inside it, and the
					// first label is indented by marginBottomText.
					if (fCurX + fMaxTextWidth > r.right) fCurX = r.right - fMaxTextWidth - marginBetween;
					if (iHour == iFirstHour) fCurX += marginBottomText;
					canvas.drawText(sValid, (int)fCurX, iHalfHeight - marginBottomText, mPaintText);
				}
				++iPosition;
			}

			// With a single distinct hour, its label is also drawn at the left edge.
			if (mValidTreeNodes.size() == 1) {
				final int iValid = mValidTreeNodes.first();
				String sVal;
				if (mbShowAmPm) {
					if (iValid >= 12) sVal = String.valueOf(iValid == 12 ? 12 : iValid - 12) + "pm";
					else if (iValid < 12) sVal = String.valueOf(iValid == 0 ? 12 : iValid) + "am";
					else sVal = String.valueOf(iValid);
				} else {
					sVal = String.valueOf(iValid);
				}
				canvas.drawText(sVal, r.left + 2, iHalfHeight - marginBottomText, mPaintText);
			}
		}

		int iPos = 0;

		for (int i = 0; i < 7; i++, iPos++) {
			// Block i shows day (i + 1) % 7, so the row runs from Monday to Sunday.
			if (mDayList[(i+1)%7] > 0) {
				mPaint.setColor(tintColor);
			} else {
				mPaint.setColor(0xFF757575);
			}

			canvas.drawRect((int) (r.left + (i * miWeekDayWidth) + (iPos * marginBetween)),
					r.bottom - fHalfHeight,
					(int) (r.left + ((i + 1) * miWeekDayWidth) + (iPos * marginBetween)),
					r.bottom,
					mPaint);
		}

		iPos = 0;
		for (int i = 0; i < 7; i++, iPos++) {
			// The label index ((i + 1) % 7) + 1 matches the block's day: i = 0 gives 2
			// (Calendar.MONDAY), and i = 6 gives 1 (Calendar.SUNDAY).
			canvas.drawText(weekDays[((i + 1) % 7) + 1], (int) (r.left + (i * miWeekDayWidth) + (iPos * marginBetween)
					+ marginBottomText), r.bottom - marginBottomText, mPaintText);
		}

	}
	
}
