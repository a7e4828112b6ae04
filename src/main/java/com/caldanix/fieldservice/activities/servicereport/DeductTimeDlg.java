/*
 * Shows the school and deducted-time entries stored in the service reports, newest month first,
 * and lets the user add or delete them. onCreate builds the list by scanning service years through
 * ServiceReportManager. Both the deduct button and the empty-list view open AddSchoolDlg with this
 * activity as its listener. onSchoolAdded stores the new entry in the month report of its date and
 * updates the in-memory list. For pioneer years in the current calendar month it also offers to
 * lower that month's hour goal. removeSchool deletes an entry from both the month report and the
 * list.
 */
package com.caldanix.fieldservice.activities.servicereport;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantDialogActivity;
import com.caldanix.fieldservice.internal.report.MonthReport;
import com.caldanix.fieldservice.internal.report.SchoolInfoItem;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.internal.report.Time;
import com.caldanix.fieldservice.internal.report.YearReport;
import com.caldanix.fieldservice.realm.RealmHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class DeductTimeDlg extends MinistryAssistantDialogActivity
implements AddSchoolDlg.OnSchoolAddedListener
{
	private ListView mlwSchools;
	private SchoolArrayAdapter mlstAdapter;
	/**
	 * The adapter wraps this same list, so changes here show up after notifyDataSetChanged.
	 */
	ArrayList<SchoolInfo> marrSchoolInfo;
	/**
	 * Orders by date descending, so a later month comes before an earlier one; Collections.sort is
	 * stable, so entries with equal dates keep their insertion order.
	 */
	final Comparator<SchoolInfo> mComperator = new Comparator<SchoolInfo>() {
		public int compare(SchoolInfo arg0, SchoolInfo arg1) {
			return arg1.date.compareTo(arg0.date);
		}
    };
    /**
     * Same month-and-year format as AddSchoolDlg, used for the date column of each row.
     */
    private final SimpleDateFormat mMonthFormat = new SimpleDateFormat("LLLL yyyy");
	
	/**
	 * One row of the list: the name, a date that places it in its month, and whole hours.
	 */
	class SchoolInfo {
	     SchoolInfo(String sName, Date date, int iHours) {
	    	 this.sName = sName;
	    	 this.date = date;
	    	 this.iHours = iHours;
	     }
	     
	     final String sName;
	     final Date date;
	     final int iHours;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deduct_time_dlg);

		View btnOK = findViewById(R.id.btnOK);
		mlwSchools = (ListView) findViewById(R.id.listSchools);
		
		View deductTimeButton = findViewById(R.id.buttonDeductTime);
		View listEmpty = findViewById(R.id.textEmptyList);
		// When there are no entries, the empty view is shown in place of the list, and tapping it
		// also opens the add dialog.
		mlwSchools.setEmptyView(listEmpty);

		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		deductTimeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAddSchoolDlg();
			}
		});
		listEmpty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAddSchoolDlg();
			}
		});

		// Runs after all views are looked up, since it sets the adapter on mlwSchools.
		setupSchoolList();
	}

	/**
	 * The dialog reports back through onSchoolAdded.
	 */
	private void openAddSchoolDlg() {
		AddSchoolDlg newFragment = new AddSchoolDlg();
		newFragment.setListener(this);
		newFragment.show(getSupportFragmentManager(), "fragment_deduct_time");
	}

	/**
	 * Rebuilds marrSchoolInfo from storage with each entry dated on the first day of its month,
	 * then sorts it newest first and binds it to a new adapter.
	 */
	private void setupSchoolList() {
		if (marrSchoolInfo == null)
			marrSchoolInfo = new ArrayList<SchoolInfo>();

		marrSchoolInfo.clear();

		// Both values are the service year of now, so the scan starts one service year ahead of
		// the current one.
		int iCurServiceYear = ServiceReportManager.date2ServiceYearInt(new Date()) + 1;
		int iEndServiceYear = ServiceReportManager.date2ServiceYearInt(Calendar.getInstance().getTime());

		// Walk back from the next service year until an empty one at or before
		// the current service year is reached.
		Calendar c = Calendar.getInstance();
		// The first pass always runs because the start year is above iEndServiceYear; later years
		// run only while they are non-empty. E.g. with current service year N, year N+1 is always
		// scanned, then N and earlier are scanned until the first empty year, and data before that
		// empty year is not loaded.
		while (ServiceReportManager.getInstance(realm).getServiceYear(realm, iCurServiceYear).isYearEmpty() == false || iCurServiceYear > iEndServiceYear) {
			YearReport yearReport = ServiceReportManager.getInstance(realm).getServiceYear(realm, iCurServiceYear);
			// Service months 12 down to 1 are mapped to calendar months and years, giving each
			// entry's date the first of that month; the time of day comes from when the Calendar
			// was created.
			for (int m=12; m>0; m--) {
				c.set(Calendar.DAY_OF_MONTH, 1);
				c.set(Calendar.YEAR, ServiceReportManager.serviceYear2Year(yearReport.getYear(), ServiceReportManager.serviceMonth2Month(m)));
				c.set(Calendar.MONTH, ServiceReportManager.serviceMonth2Month(m) - 1);

				MonthReport report = yearReport.getMonthReport(ServiceReportManager.serviceMonth2Month(m));
				// Months whose school item list is null are skipped.
				if (report.getSchoolInfoItem() != null)
					for (SchoolInfoItem item : report.getSchoolInfoItem())
						marrSchoolInfo.add(new SchoolInfo(item.realmGet$msName(), c.getTime(), item.realmGet$miHours()));
			}
			iCurServiceYear--;
		}

		Collections.sort(marrSchoolInfo, mComperator);

	    mlstAdapter = new SchoolArrayAdapter(DeductTimeDlg.this, R.layout.school_list_item, marrSchoolInfo);
	    mlwSchools.setAdapter(mlstAdapter);
	}

	@Override
	public void onSchoolAdded(final String sName, final Date date, final int iHours) {
		// The entry is added to the in-memory list and to the month report of its date; the list
		// is then re-sorted and the view refreshed.
		marrSchoolInfo.add(new SchoolInfo(sName, date, iHours));
		YearReport yearReport = ServiceReportManager.getInstance(realm).getServiceYear(realm, date);
		MonthReport report = yearReport.getMonthReport(date);
		report.addSchoolItem(new SchoolInfoItem(sName, iHours));

		Collections.sort(marrSchoolInfo, mComperator);

		mlstAdapter.notifyDataSetChanged();
		
		// The goal prompt only appears when isSpecialPioneerOrMissionary or isPioneer is true for
		// the service year of the entry's date.
		if (ServiceReportManager.getInstance(realm).getServiceYear(realm, date).isSpecialPioneerOrMissionary() || ServiceReportManager.getInstance(realm).getServiceYear(realm, date).isPioneer()) {
			Calendar curCal = Calendar.getInstance();
			int curYear = curCal.get(Calendar.YEAR);
			int curMonth = curCal.get(Calendar.MONTH);

			Calendar addCal = Calendar.getInstance();
			addCal.setTime(date);
			// Compares the calendar year and month of the entry with now, so entries for any other
			// month skip the prompt.
			if (curYear == addCal.get(Calendar.YEAR) && curMonth == addCal.get(Calendar.MONTH)) {
				// Deduct time only for current month.
				AlertDialog.Builder builder = new AlertDialog.Builder(DeductTimeDlg.this);
				builder.setMessage(R.string.removeHoursFromGoal)
				   .setPositiveButton(R.string.strYes, new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
							// The goal change runs inside a RealmHelper write block and fetches
							// the year report again there.
							RealmHelper.write(
							new RealmHelper.Writer() {
								@Override
								public void write() {
									YearReport yearReport = ServiceReportManager.getInstance(realm).getServiceYear(realm, date);

									// Subtracts the entry's hours from the month goal without
									// going below zero, e.g. goal 50 minus 30 gives 20, while goal
									// 30 or 20 minus 30 gives 0.
									ServiceSession goal = yearReport.getMonthGoal(date, true);
									if (goal.getHours().toDouble() > iHours)
										goal.setHours(new Time(goal.getHours().toDouble() - iHours));
									else
										goal.setHours(new Time(0));
								}
							});
					   }
				   })
				   .setNegativeButton(R.string.strNo, new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
					   }
				   });
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/**
	 * Binds SchoolInfo rows to the given row layout, reusing row views through SchoolViewHolder.
	 */
	class SchoolArrayAdapter extends ArrayAdapter<SchoolInfo>{
	    final Activity context;
	    final ArrayList<SchoolInfo> items;
	    final int mlayoutID;
	     
	    SchoolArrayAdapter(Activity context, int layoutld, ArrayList<SchoolInfo> items){
	        super(context,layoutld,items);
	        this.items = items;
	        this.mlayoutID = layoutld;
	        this.context = context;
	    }
	     
	    public View getView(int position,View itemView,ViewGroup parent){
	         

	    	SchoolViewHolder holder;
	    	// A new row view gets its holder and one remove listener; the listener reads the row
	    	// index from the button's tag at click time.
	    	if(itemView==null){
		    	LayoutInflater inflater = context.getLayoutInflater();
		   	    holder= new SchoolViewHolder();
		    	
	            itemView = inflater.inflate(mlayoutID, null, true);
	            holder.lblName = (TextView) itemView.findViewById(R.id.textSchool);
	            holder.lblDate = (TextView) itemView.findViewById(R.id.textDate);
	            holder.txtHours = (TextView) itemView.findViewById(R.id.textHours);
	            holder.imgRemove = itemView.findViewById(R.id.btnDelete);
			    holder.imgRemove.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int iIndex = (Integer) v.getTag();
						removeSchool(iIndex);
					}
				});
			    itemView.setTag(holder);
	        } else {
	        	holder = (SchoolViewHolder) itemView.getTag();
	    	}

	    	// The tag is reset on every bind because recycled views move between positions;
	    	// otherwise a click would delete the row the view showed before.
	    	holder.imgRemove.setTag(position);
		    holder.lblName.setText(items.get(position).sName);
		    // Hours are shown as a whole number followed by h, e.g. 30 becomes 30h.
		    holder.txtHours.setText(String.format("%dh", items.get(position).iHours));
		    holder.lblDate.setText(mMonthFormat.format(items.get(position).date));
	         
		    return itemView;
	    }
	}

	static class SchoolViewHolder {
	    TextView lblName;
	    TextView lblDate;
	    TextView txtHours;
	    View imgRemove;
	}

	/**
	 * Asks for confirmation, showing the entry's name; iIndex must be a current position in
	 * marrSchoolInfo.
	 */
	public void removeSchool(final int iIndex) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String strName = new String();
		builder.setTitle(getString(R.string.lblDelete));
		builder
				.setMessage(marrSchoolInfo.get(iIndex).sName)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.lblDeleteYes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The report is updated before the list entry is removed, because
								// the date, name and hours are read from that entry; the report
								// item is matched by name and hours.
								Date date = marrSchoolInfo.get(iIndex).date;
								YearReport reportYear = ServiceReportManager.getInstance(realm).getServiceYear(realm, date);
								MonthReport reportMonth = reportYear.getMonthReport(date);
								reportMonth.removeSchoolItem(marrSchoolInfo.get(iIndex).sName, marrSchoolInfo.get(iIndex).iHours);
								marrSchoolInfo.remove(iIndex);
								mlstAdapter.notifyDataSetChanged();
							}
						})
				.setNegativeButton(getString(R.string.lblDeleteNo),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
