/*
 * Shows six checkboxes, each standing for a month period counted back from the current date, and
 * hands the checked periods to a listener. The six periods are worked out once in onCreate to
 * label and pre-check the boxes from the supplied array. When Set is pressed, the same walk runs
 * again to turn the checked boxes into dates. From 2018 on, each step covers two months and the
 * label shows both month names; before 2018, each step covers one month. Short month names are
 * cached in a static array, and mDate survives through the saved instance state.
 */
package com.caldanix.fieldservice.activities.visits;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Dialog to choose what months someone should get magazines.
 */
public class MagazineRouteDlg extends Dialog {
	/**
	 * The activity creating this Dialog
	 */
	private final Context mContext;
	/**
	 * The date of the month the magazines should be referenced by
	 */
	private Date mDate;

	/**
	 * Initial checked state for the six boxes in display order; must hold at least six entries or
	 * onCreate throws ArrayIndexOutOfBoundsException.
	 */
	private final boolean[] mMagRouteMap;
	/**
	 * The checkboxes for the months
	 */
	private CheckBox chMonth1, chMonth2, chMonth3, chMonth4, chMonth5, chMonth6;

	/**
	 * Short month names indexed by Calendar.MONTH (0 = January), shared by all instances and read
	 * by formatMonthPlacement.
	 */
	private static String[] msMonthsFull;

	/**
	 * Listener for callbacks with the month-choice by the user
	 */
	private final OnSetMonthsListener mListener;

	/**
	 * Initialize the dialog
	 * @param aContext the host activity
	 * @param aListener the listener to notify with results once done
	 * @param forMonths which of the six shown months are initially checked
	 */
	public MagazineRouteDlg(Context aContext, OnSetMonthsListener aListener,  boolean[] forMonths) {
		super(aContext);
		mContext = aContext;
		setMonths();
		mListener = aListener;
		mDate = new Date();
		mMagRouteMap = forMonths;
		setContentView(R.layout.magroutedlg);
		setTitle(aContext.getString(R.string.strMagRouteSingle));
	}

	/**
	 * Fills the cache only on the first construction, so the names keep the default locale in
	 * effect at that moment.
	 */
	protected void setMonths(){
		if(msMonthsFull == null){
			msMonthsFull = new String[12];
			SimpleDateFormat sdf = new SimpleDateFormat("MMM");
			Calendar c = Calendar.getInstance();
			// Day 1 is set before each month change so a current day such as the 31st cannot roll
			// February over into March.
			c.set(Calendar.DAY_OF_MONTH, 1);

			c.set(Calendar.MONTH, Calendar.JANUARY);
			msMonthsFull[0] = sdf.format(c.getTime());
			c.set(Calendar.MONTH, Calendar.FEBRUARY);
			msMonthsFull[1] = sdf.format(c.getTime());
			c.set(Calendar.MONTH, Calendar.MARCH);
			msMonthsFull[2] = sdf.format(c.getTime());
			c.set(Calendar.MONTH, Calendar.APRIL);
			msMonthsFull[3] = sdf.format(c.getTime());
			c.set(Calendar.MONTH, Calendar.MAY);
			msMonthsFull[4] = sdf.format(c.getTime());
			c.set(Calendar.MONTH, Calendar.JUNE);
			msMonthsFull[5] = sdf.format(c.getTime());
			c.set(Calendar.MONTH, Calendar.JULY);
			msMonthsFull[6] = sdf.format(c.getTime());
			c.set(Calendar.MONTH, Calendar.AUGUST);
			msMonthsFull[7] = sdf.format(c.getTime());
			c.set(Calendar.MONTH, Calendar.SEPTEMBER);
			msMonthsFull[8] = sdf.format(c.getTime());
			c.set(Calendar.MONTH, Calendar.OCTOBER);
			msMonthsFull[9] = sdf.format(c.getTime());
			c.set(Calendar.MONTH, Calendar.NOVEMBER);
			msMonthsFull[10] = sdf.format(c.getTime());
			c.set(Calendar.MONTH, Calendar.DECEMBER);
			msMonthsFull[11] = sdf.format(c.getTime());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ConsistancyChecks.installExceptionHandler();
		HelpFunctions.setLanguage(mContext);
		super.onCreate(savedInstanceState);

		chMonth1 = (CheckBox)this.findViewById(R.id.chkMonth1);
		chMonth2 = (CheckBox)this.findViewById(R.id.chkMonth2);
		chMonth3 = (CheckBox)this.findViewById(R.id.chkMonth3);
		chMonth4 = (CheckBox)this.findViewById(R.id.chkMonth4);
		chMonth5 = (CheckBox)this.findViewById(R.id.chkMonth5);
		chMonth6 = (CheckBox)this.findViewById(R.id.chkMonth6);

		Button btnCancel = (Button)this.findViewById(R.id.btnCancel);
		Button btnSet = (Button)this.findViewById(R.id.btnSet);



		// The two-month and one-month stepping here must match the Set handler exactly, or the
		// labels will not match the dates sent to the listener.
		Calendar c = Calendar.getInstance();
		c.setTime(mDate);


		//go to the first of mDate's month
		c.set(Calendar.DAY_OF_MONTH, 1);
		// Snaps to the first month of a two-month pair; for August (MONTH 7), 7 % 2 = 1, so the
		// calendar moves to July.
		if(c.get(Calendar.YEAR) >= 2018){
			int mLowerBound = c.get(Calendar.MONTH) % 2;
			int mBindMonth = c.get(Calendar.MONTH) - mLowerBound;
			c.set(Calendar.MONTH, mBindMonth);
		}

		//go back 4 times
		for(int i = 0; i < 4; i++){
			// The walk steps back in pairs only while it is at or after March 2018. From January
			// 2018 it steps back one month to December 2017, then single months to September 2017.
			if(c.get(Calendar.YEAR) > 2018 || c.get(Calendar.YEAR) == 2018 && c.get(Calendar.MONTH) >= Calendar.MARCH){
				c.add(Calendar.MONTH, - 2);
			}else{
				c.add(Calendar.MONTH, -1);
			}
		}
		//set to first of first month
		chMonth1.setText(formatMonthPlacement(c));
		// Example for July 2024: after the back walk the first box is Nov 2023 ("Nov/Dec"),
		// followed by Jan, Mar, May, Jul and Sep 2024, so the current period is the fifth box.
		chMonth1.setChecked(mMagRouteMap[0]);

		// The step size is chosen from the year reached so far. For example, December 2017 + 1
		// gives January 2018, and the following steps then add 2.
		if(c.get(Calendar.YEAR) >= 2018) {
			c.add(Calendar.MONTH, 2);
		}else{
			c.add(Calendar.MONTH, 1);
		}
		chMonth2.setText(formatMonthPlacement(c));
		chMonth2.setChecked(mMagRouteMap[1]);

		if(c.get(Calendar.YEAR) >= 2018) {
			c.add(Calendar.MONTH, 2);
		}else{
			c.add(Calendar.MONTH, 1);
		}
		chMonth3.setText(formatMonthPlacement(c));
		chMonth3.setChecked(mMagRouteMap[2]);

		if(c.get(Calendar.YEAR) >= 2018) {
			c.add(Calendar.MONTH, 2);
		}else{
			c.add(Calendar.MONTH, 1);
		}
		chMonth4.setText(formatMonthPlacement(c));
		chMonth4.setChecked(mMagRouteMap[3]);

		if(c.get(Calendar.YEAR) >= 2018) {
			c.add(Calendar.MONTH, 2);
		}else{
			c.add(Calendar.MONTH, 1);
		}
		chMonth5.setText(formatMonthPlacement(c));
		chMonth5.setChecked(mMagRouteMap[4]);

		if(c.get(Calendar.YEAR) >= 2018) {
			c.add(Calendar.MONTH, 2);
		}else{
			c.add(Calendar.MONTH, 1);
		}
		chMonth6.setText(formatMonthPlacement(c));
		chMonth6.setChecked(mMagRouteMap[5]);




		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancels without calling the listener.
				MagazineRouteDlg.this.cancel();

			}
		});

		btnSet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no listener the dialog simply dismisses.
				if(mListener != null){
					ArrayList<Date> dates = new ArrayList<>();
					Calendar c = Calendar.getInstance();
					c.setTime(mDate);
					//set to first of first month
					c.set(Calendar.DAY_OF_MONTH, 1);
					if(c.get(Calendar.YEAR) >= 2018){
						int mLowerBound = c.get(Calendar.MONTH) % 2;
						int mBindMonth = c.get(Calendar.MONTH) - mLowerBound;
						c.set(Calendar.MONTH, mBindMonth);
					}
					//go back 4 times
					for(int i = 0; i < 4; i++){
						if(c.get(Calendar.YEAR) > 2018 || c.get(Calendar.YEAR) == 2018 && c.get(Calendar.MONTH) >= Calendar.MARCH){
							c.add(Calendar.MONTH, - 2);
						}else{
							c.add(Calendar.MONTH, -1);
						}
					}
					// Each added date is the first day of the period's first month; the time of
					// day comes from mDate. The list may be empty and is ordered from earliest to
					// latest.
					if(chMonth1.isChecked())
						dates.add(c.getTime());
					if(c.get(Calendar.YEAR) >= 2018) {
						c.add(Calendar.MONTH, 2);
					}else{
						c.add(Calendar.MONTH, 1);
					}
					if(chMonth2.isChecked())
						dates.add(c.getTime());
					if(c.get(Calendar.YEAR) >= 2018) {
						c.add(Calendar.MONTH, 2);
					}else{
						c.add(Calendar.MONTH, 1);
					}
					if(chMonth3.isChecked())
						dates.add(c.getTime());
					if(c.get(Calendar.YEAR) >= 2018) {
						c.add(Calendar.MONTH, 2);
					}else{
						c.add(Calendar.MONTH, 1);
					}
					if(chMonth4.isChecked())
						dates.add(c.getTime());
					if(c.get(Calendar.YEAR) >= 2018) {
						c.add(Calendar.MONTH, 2);
					}else{
						c.add(Calendar.MONTH, 1);
					}
					if(chMonth5.isChecked())
						dates.add(c.getTime());
					if(c.get(Calendar.YEAR) >= 2018) {
						c.add(Calendar.MONTH, 2);
					}else{
						c.add(Calendar.MONTH, 1);
					}
					if(chMonth6.isChecked())
						dates.add(c.getTime());

					mListener.onSetMonths(dates);
				}

				MagazineRouteDlg.this.dismiss();
			}
		});
	}

	/**
	 * Builds a checkbox label. Before 2018 it returns one month name; from 2018 on, it returns
	 * both names of the two-month pair followed by a second line with a fixed suffix.
	 */
	String formatMonthPlacement(Calendar cal){
		if (cal.get(Calendar.YEAR) < 2018) {
			return msMonthsFull[cal.get(Calendar.MONTH)];
		}
		switch(cal.get(Calendar.MONTH)){
			case Calendar.JANUARY:
			case Calendar.FEBRUARY:
				return msMonthsFull[Calendar.JANUARY] + "/" + msMonthsFull[Calendar.FEBRUARY] + "\nwp 1";
			case Calendar.MARCH:
			case Calendar.APRIL:
				return msMonthsFull[Calendar.MARCH] + "/" + msMonthsFull[Calendar.APRIL] + "\ng 1";
			case Calendar.MAY:
			case Calendar.JUNE:
				return msMonthsFull[Calendar.MAY] + "/" + msMonthsFull[Calendar.JUNE] + "\nwp 2";
			case Calendar.JULY:
			case Calendar.AUGUST:
				return msMonthsFull[Calendar.JULY] + "/" + msMonthsFull[Calendar.AUGUST] + "\ng 2";
			case Calendar.SEPTEMBER:
			case Calendar.OCTOBER:
				return msMonthsFull[Calendar.SEPTEMBER] + "/" + msMonthsFull[Calendar.OCTOBER] + "\nwp 3";
			case Calendar.NOVEMBER:
			case Calendar.DECEMBER:
				return msMonthsFull[Calendar.NOVEMBER] + "/" + msMonthsFull[Calendar.DECEMBER] + "\ng 3";
			// Reached only for a month value outside 0 to 11.
			default:
				return "";
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if(mDate == null)
			mDate = new Date();
		// Bundle.getLong returns 0 when "Date" is missing, which gives a 1970 date and therefore
		// single-month labels.
		mDate.setTime(savedInstanceState.getLong("Date"));

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle b = super.onSaveInstanceState();
		if(b== null)
			b = new Bundle();
		// Uses the same "Date" key that onRestoreInstanceState reads.
		b.putLong("Date", mDate.getTime());
		return b;
	}

	public interface OnSetMonthsListener {
		/**
		 * Receives only the checked periods, in box order.
		 */
		void onSetMonths(ArrayList<Date> months);
	}
}
