/*
 * Lets the user pick which of six consecutive periods a route covers, with one checkbox per
 * period, and reports the checked periods as dates. From 2018 on a period spans two months
 * starting at January, March, May and so on; before 2018 it spans one month. Both onCreate and the
 * OK handler walk the same calendar sequence, so the checkbox labels and the returned dates match
 * only while the two walks are identical. Month abbreviations are cached in a static array shared
 * by all instances, and the reference day mDate survives recreation through the saved instance
 * state.
 */
package com.caldanix.fieldservice;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.caldanix.fieldservice.helpfunctions.HelpFunctions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MagazineRouteDlg extends Dialog
{
	private final OnSetMonthsListener mListener;
	private Date mDate;
	/**
	 * Twelve short month names, index 0 for January, filled once by setMonths in the default
	 * locale active at that moment and not refreshed afterwards.
	 */
	private static String[] msMonthsFull;

	/**
	 * Initial checked state for the six boxes; indexes 0 to 5 are read, so the caller must pass at
	 * least six entries.
	 */
	private final boolean[] mMagRouteMap;

	private CheckBox chMonth1;
	private CheckBox chMonth2;
	private CheckBox chMonth3;
	private CheckBox chMonth4;
	private CheckBox chMonth5;
	private CheckBox chMonth6;

	@Override
	public void onRestoreInstanceState(Bundle state) {
		if (mDate == null)
			mDate = new Date();

		// Restores the reference day stored under "Date" by onSaveInstanceState.
		mDate.setTime(state.getLong("Date"));

		super.onRestoreInstanceState(state);
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();

		if (state == null)
			state = new Bundle();

		state.putLong("Date", mDate.getTime());

		return state;
	}

	private final Context mContext;

	protected void setMonths() {
		if (msMonthsFull == null) {
			msMonthsFull = new String[12];

			SimpleDateFormat sdf = new SimpleDateFormat("MMM");

			Calendar cal = GregorianCalendar.getInstance();
			// Day 1 is set before the month changes so a day such as the 31st cannot roll over;
			// for example, 31 January set to February would become early March.
			cal.set(Calendar.DAY_OF_MONTH, 1);

			cal.set(Calendar.MONTH, 0);
			msMonthsFull[0] = sdf.format(cal.getTime());

			cal.set(Calendar.MONTH, 1);
			msMonthsFull[1] = sdf.format(cal.getTime());

			cal.set(Calendar.MONTH, 2);
			msMonthsFull[2] = sdf.format(cal.getTime());

			cal.set(Calendar.MONTH, 3);
			msMonthsFull[3] = sdf.format(cal.getTime());

			cal.set(Calendar.MONTH, 4);
			msMonthsFull[4] = sdf.format(cal.getTime());

			cal.set(Calendar.MONTH, 5);
			msMonthsFull[5] = sdf.format(cal.getTime());

			cal.set(Calendar.MONTH, 6);
			msMonthsFull[6] = sdf.format(cal.getTime());

			cal.set(Calendar.MONTH, 7);
			msMonthsFull[7] = sdf.format(cal.getTime());

			cal.set(Calendar.MONTH, 8);
			msMonthsFull[8] = sdf.format(cal.getTime());

			cal.set(Calendar.MONTH, 9);
			msMonthsFull[9] = sdf.format(cal.getTime());

			cal.set(Calendar.MONTH, 10);
			msMonthsFull[10] = sdf.format(cal.getTime());

			cal.set(Calendar.MONTH, 11);
			msMonthsFull[11] = sdf.format(cal.getTime());
		}
	}

	public MagazineRouteDlg(Context context, OnSetMonthsListener callback, boolean[] magRouteMap)
	{
		super(context);
		mContext = context;
		setMonths();

		mListener = callback;

		mDate = new Date();
		mMagRouteMap = magRouteMap;

		// The layout is set here, before onCreate, so the findViewById calls there can find the
		// checkboxes.
		setContentView(R.layout.magazine_route_layout);
		setTitle(context.getString(R.string.magazine_route));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		HelpFunctions.installExceptionHandler();
		HelpFunctions.setLanguage(mContext);

		super.onCreate(savedInstanceState);

		chMonth1 = findViewById(R.id.chMonth1);
		chMonth2 = findViewById(R.id.chMonth2);
		chMonth3 = findViewById(R.id.chMonth3);
		chMonth4 = findViewById(R.id.chMonth4);
		chMonth5 = findViewById(R.id.chMonth5);
		chMonth6 = findViewById(R.id.chMonth6);

		Button btnCancel = findViewById(R.id.btnCancel);
		Button btnOK = findViewById(R.id.btnOk);

		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(mDate);
		// For a date in 2018 or later, the month is rounded down to an even index, the start of
		// its two-month period, and the loop then steps back four periods. Example: 15 May 2019
		// stays May, then moves to March, January, November 2018 and September 2018. The boxes
		// therefore show Sep/Oct 2018 through Jul/Aug 2019, with the current period fifth.
		cal.set(Calendar.DAY_OF_MONTH, 1);

		if (cal.get(Calendar.YEAR) >= 2018)
		{
			cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - (cal.get(Calendar.MONTH) % 2));
		}

		for (int iMonth = 0; iMonth < 4; iMonth++) {
			// Steps are two months while the calendar is at or after March 2018 and one month
			// before that, so a walk that crosses into 2017 continues month by month.
			if (cal.get(Calendar.YEAR) > 2018 || (cal.get(Calendar.YEAR) == 2018 && cal.get(Calendar.MONTH) >= 2)) {
				cal.add(Calendar.MONTH, -2);
			} else {
				cal.add(Calendar.MONTH, -1);
			}
		}

		chMonth1.setText(formatMonthPlacement(cal));
		chMonth1.setChecked(mMagRouteMap[0]);
		// Each forward step is two months from 2018 on and one month before, mirroring the
		// backward walk.
		cal.add(Calendar.MONTH, cal.get(Calendar.YEAR) >= 2018 ? 2 : 1);
		chMonth2.setText(formatMonthPlacement(cal));
		chMonth2.setChecked(mMagRouteMap[1]);
		cal.add(Calendar.MONTH, cal.get(Calendar.YEAR) >= 2018 ? 2 : 1);
		chMonth3.setText(formatMonthPlacement(cal));
		chMonth3.setChecked(mMagRouteMap[2]);
		cal.add(Calendar.MONTH, cal.get(Calendar.YEAR) >= 2018 ? 2 : 1);
		chMonth4.setText(formatMonthPlacement(cal));
		chMonth4.setChecked(mMagRouteMap[3]);
		cal.add(Calendar.MONTH, cal.get(Calendar.YEAR) >= 2018 ? 2 : 1);
		chMonth5.setText(formatMonthPlacement(cal));
		chMonth5.setChecked(mMagRouteMap[4]);
		cal.add(Calendar.MONTH, cal.get(Calendar.YEAR) >= 2018 ? 2 : 1);
		chMonth6.setText(formatMonthPlacement(cal));
		chMonth6.setChecked(mMagRouteMap[5]);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener the dialog just closes. With one, the listener gets a list,
				// possibly empty, of the checked periods in box order, oldest first.
				if (mListener != null) {
					ArrayList<Date> list = new ArrayList<Date>();

					// Repeats the calendar walk from onCreate so each date matches the label of
					// its checkbox. The dates keep the time of day of mDate; only the day is set
					// to 1.
					Calendar cal = GregorianCalendar.getInstance();
					cal.setTime(mDate);
					cal.set(Calendar.DAY_OF_MONTH, 1);

					if (cal.get(Calendar.YEAR) >= 2018)
					{
						cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - (cal.get(Calendar.MONTH) % 2));
					}

					for (int iMonth = 0; iMonth < 4; iMonth++) {
						if (cal.get(Calendar.YEAR) > 2018 || (cal.get(Calendar.YEAR) == 2018 && cal.get(Calendar.MONTH) >= 2)) {
							cal.add(Calendar.MONTH, -2);
						} else {
							cal.add(Calendar.MONTH, -1);
						}
					}

					if (chMonth1.isChecked())
						list.add(cal.getTime());

					cal.add(Calendar.MONTH, cal.get(Calendar.YEAR) >= 2018 ? 2 : 1);

					if (chMonth2.isChecked())
						list.add(cal.getTime());

					cal.add(Calendar.MONTH, cal.get(Calendar.YEAR) >= 2018 ? 2 : 1);

					if (chMonth3.isChecked())
						list.add(cal.getTime());

					cal.add(Calendar.MONTH, cal.get(Calendar.YEAR) >= 2018 ? 2 : 1);

					if (chMonth4.isChecked())
						list.add(cal.getTime());

					cal.add(Calendar.MONTH, cal.get(Calendar.YEAR) >= 2018 ? 2 : 1);

					if (chMonth5.isChecked())
						list.add(cal.getTime());

					cal.add(Calendar.MONTH, cal.get(Calendar.YEAR) >= 2018 ? 2 : 1);

					if (chMonth6.isChecked())
						list.add(cal.getTime());

					mListener.onSetMonths(list);
				}

				dismiss();
			}
		});
	}

	/**
	 * Returns a single month name for dates before 2018. Otherwise it returns the two-month pair
	 * of the date's period plus a second line with a period tag; for example, March and April both
	 * give the March/April label.
	 */
	String formatMonthPlacement(Calendar cal) {
		if (cal.get(Calendar.YEAR) < 2018)
			return msMonthsFull[cal.get(Calendar.MONTH)];

		switch (cal.get(Calendar.MONTH)) {
			case Calendar.JANUARY:
			case Calendar.FEBRUARY:
				return msMonthsFull[0] + "/" + msMonthsFull[1] + "\nwp 1";
			case Calendar.MARCH:
			case Calendar.APRIL:
				return msMonthsFull[2] + "/" + msMonthsFull[3] + "\ng 1";
			case Calendar.MAY:
			case Calendar.JUNE:
				return msMonthsFull[4] + "/" + msMonthsFull[5] + "\nwp 2";
			case Calendar.JULY:
			case Calendar.AUGUST:
				return msMonthsFull[6] + "/" + msMonthsFull[7] + "\ng 2";
			case Calendar.SEPTEMBER:
			case Calendar.OCTOBER:
				return msMonthsFull[8] + "/" + msMonthsFull[9] + "\nwp 3";
			case Calendar.NOVEMBER:
			case Calendar.DECEMBER:
				return msMonthsFull[10] + "/" + msMonthsFull[11] + "\ng 3";
		}

		return "";
	}

	public interface OnSetMonthsListener {
		void onSetMonths(ArrayList<Date> dates);
	}
}
