/*
 * Lists the school hours the user has recorded, one row per entry with the newest month first, and
 * lets the user add or remove entries. setupSchoolList walks the stored service years backwards
 * into marrSchoolInfo, sorts it and hands it to SchoolArrayAdapter. That same list stays the
 * adapter's backing data, so later adds and removals change it and then call notifyDataSetChanged.
 * Adding goes through AddSchoolDlg, which calls back onSchoolAdded, and removing goes through a
 * row's remove button and a confirmation dialog. Each change is applied both to the list and to
 * the matching MonthReport.
 */
package com.caldanix.fieldservice;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.caldanix.fieldservice.dialogs.AddSchoolDlg;
import com.caldanix.fieldservice.helpfunctions.RealmHelper;
import com.caldanix.fieldservice.internal.MonthReport;
import com.caldanix.fieldservice.internal.SchoolInfoItem;
import com.caldanix.fieldservice.internal.ServiceReportManager;
import com.caldanix.fieldservice.internal.ServiceSession;
import com.caldanix.fieldservice.internal.Time;
import com.caldanix.fieldservice.internal.YearReport;
import com.caldanix.fieldservice.ui.MinistryAssistantDialogActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

public class DeductTimeDlg extends MinistryAssistantDialogActivity implements AddSchoolDlg.OnSchoolAddedListener {
    private ListView mlwSchools;
    private SchoolArrayAdapter mlstAdapter;
    /**
     * Backing list shared with mlstAdapter; setupSchoolList creates and fills it in onCreate, and
     * onSchoolAdded and removeSchool both rely on that having happened.
     */
    ArrayList<SchoolInfo> marrSchoolInfo;

    /**
     * Orders entries by date descending, newest first, because it compares rhs to lhs.
     */
    final Comparator<SchoolInfo> mComperator = new Comparator<SchoolInfo>() {
				@Override
				public int compare(SchoolInfo lhs, SchoolInfo rhs) {
					return rhs.date.compareTo(lhs.date);
				}
			};
    /**
     * Formats a row's date as the full standalone month name followed by the four-digit year; the
     * day is not shown.
     */
    private final SimpleDateFormat mMonthFormat = new SimpleDateFormat("LLLL yyyy");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.form_deduct_time);

        View btnClose = findViewById(R.id.btnClose);
        mlwSchools = (ListView) findViewById(R.id.lstSchools);
        View btnAddSchool = findViewById(R.id.imgAddSchool);
        View emptyTextView = findViewById(R.id.txtEmpty);
        // While the adapter has no rows, txtEmpty is shown in place of the list, and tapping it
        // also opens the add dialog.
        mlwSchools.setEmptyView(emptyTextView);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeductTimeDlg.this.finish();
            }
        });

        btnAddSchool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddSchoolDlg();
            }
        });

        emptyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddSchoolDlg();
            }
        });

        setupSchoolList();
    }

    private void openAddSchoolDlg() {
        FragmentManager fm = getSupportFragmentManager();
        AddSchoolDlg dlg = new AddSchoolDlg();
        // Registers this activity so the dialog's result arrives in onSchoolAdded.
        dlg.setListener(DeductTimeDlg.this);
        dlg.show(fm, "fragment_deduct_time");
    }

    private void setupSchoolList() {
        // Load all schools the user has attended and add them to the listview
        if (marrSchoolInfo == null) {
            marrSchoolInfo = new ArrayList<>();
        }

        // Clearing makes a repeated call rebuild the list instead of appending duplicates.
        marrSchoolInfo.clear();

        // Starts one service year after the current one. That year is above iMaxServiceYear, so
        // the first pass always reads it even when it is empty. From the current year downwards, a
        // year is read only while its report is non-empty, so the walk stops at the first empty
        // year and years before that gap are not listed. For example, with current service year N,
        // years N+1, N and N-1 are read if N and N-1 have data and N-2 is empty.
        int iServiceYear = ServiceReportManager.date2ServiceYearInt(new Date()) + 1;
        int iMaxServiceYear = ServiceReportManager.date2ServiceYearInt(GregorianCalendar.getInstance().getTime());
        int iServiceMonth;
        Calendar reportDate = GregorianCalendar.getInstance();
        YearReport yearReport;

        while (true) {
            if (!ServiceReportManager.getInstance(realm).getServiceYear(realm, iServiceYear).isYearEmpty() || (iServiceYear > iMaxServiceYear)) {
                yearReport = ServiceReportManager.getInstance(realm).getServiceYear(realm, iServiceYear);
                // Service months run from 12 down to 1, and each is converted to a calendar month
                // and calendar year through ServiceReportManager before its MonthReport is read.
                for (iServiceMonth = 12; iServiceMonth > 0; iServiceMonth--) {
                    // Pinning the day to the 1st keeps every stored date on the first of its
                    // month, so a current day such as the 31st cannot roll the date into the next
                    // month.
                    reportDate.set(Calendar.DAY_OF_MONTH, 1);
                    reportDate.set(Calendar.YEAR, ServiceReportManager.serviceYear2Year(yearReport.getYear(), ServiceReportManager.serviceMonth2Month(iServiceMonth)));
                    // Calendar.MONTH is zero-based, hence the minus one on the converted month
                    // number.
                    reportDate.set(Calendar.MONTH, ServiceReportManager.serviceMonth2Month(iServiceMonth) - 1);

                    MonthReport cMonthReport = yearReport.getMonthReport(ServiceReportManager.serviceMonth2Month(iServiceMonth));
                    if (cMonthReport.getSchoolInfoItem() != null) {
                        for (SchoolInfoItem schoolInfoItem : cMonthReport.getSchoolInfoItem()) {
                            // reportDate is reused across iterations, but getTime returns a new
                            // Date on each call, so every entry keeps its own month.
                            marrSchoolInfo.add(new SchoolInfo(schoolInfoItem.realmGet$msName(), reportDate.getTime(), schoolInfoItem.realmGet$miHours()));
                        }
                    }
                }
            } else {
                // This else branch is the loop's only exit, so sorting and attaching the adapter
                // happen once, after the first empty year at or below the current one is reached.
                Collections.sort(marrSchoolInfo, mComperator);

                mlstAdapter = new SchoolArrayAdapter(this, R.layout.school_info_listitem, marrSchoolInfo);
                mlwSchools.setAdapter(mlstAdapter);
                break;
            }
            iServiceYear--;
        }
    }

    /**
     * Called by AddSchoolDlg. Adds the entry to the list and to the stored MonthReport for its
     * date, re-sorts so the entry lands at its date position, and refreshes the rows. If that
     * service year is marked pioneer or special pioneer/missionary, an entry dated in the current
     * calendar month also offers to lower this month's hours goal.
     */
    public void onSchoolAdded(final String sSchool, final Date date, final int iHours) {
        marrSchoolInfo.add(new SchoolInfo(sSchool, date, iHours));

        MonthReport cMonthReport = ServiceReportManager.getInstance(realm).getServiceYear(realm, date).getMonthReport(date);
        cMonthReport.addSchoolItem(new SchoolInfoItem(sSchool, iHours));

        Collections.sort(marrSchoolInfo, mComperator);
        mlstAdapter.notifyDataSetChanged();

        if (ServiceReportManager.getInstance(realm).getServiceYear(realm, date).isSpecialPioneerOrMissionary() || ServiceReportManager.getInstance(realm).getServiceYear(realm, date).isPioneer()) {
            Calendar now = GregorianCalendar.getInstance();
            int iCurrentYear = now.get(Calendar.YEAR);
            int iCurrentMonth = now.get(Calendar.MONTH);

            now.setTime(date);

            // Compares the year and month of the entry date with the values saved from now before
            // the Calendar was reused; entries for any other month never raise the question.
            if (iCurrentYear == now.get(Calendar.YEAR) && iCurrentMonth == now.get(Calendar.MONTH)) {
                AlertDialog.Builder editTimeDlg = new AlertDialog.Builder(this);
                editTimeDlg.setMessage(R.string.adjustHoursGoal).setPositiveButton(R.string.YES,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                RealmHelper.write(new RealmHelper.Writer() {
                                    @Override
                                    public void write() {
                                        // The goal is fetched and changed inside
                                        // RealmHelper.write's Writer callback.
                                        ServiceSession currentService = ServiceReportManager.getInstance(realm).getServiceYear(realm, date).getMonthGoal(date, true);

                                        // Subtracts the school hours and floors the result at
                                        // zero. With 8 school hours, a goal of 50h becomes 42h and
                                        // a goal of 5h becomes 0.
                                        if (currentService.getHours().toDouble() > iHours) {
                                            currentService.setHours(new Time(currentService.getHours().toDouble() - (double) iHours));
                                        } else {
                                            currentService.setHours(new Time(0));
                                        }
                                    }
                                });
                            }
                        })
                        .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Nothing todo here :)
                            }
                        });
                editTimeDlg.create().show();
            }
        }
    }

    /**
     * Shows a confirmation with the entry's name. On confirm, the matching item is removed from
     * the MonthReport for the entry's date and then from the list. iIndex is the row position read
     * from the remove button's tag at click time.
     */
    public void removeSchool(final int iIndex) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String sTitle = new String();
        sTitle = getString(R.string.confirmation);

        builder.setTitle(sTitle);
        builder.setMessage(marrSchoolInfo.get(iIndex).sName)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.removeSchoolConfirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final Date date = marrSchoolInfo.get(iIndex).date;
                        // Removal from the report matches on both name and hours, so the list
                        // entry must still carry the values it was stored with.
                        ServiceReportManager.getInstance(realm).getServiceYear(realm, date).getMonthReport(date).removeSchoolItem(marrSchoolInfo.get(iIndex).sName, marrSchoolInfo.get(iIndex).iHours);

                        marrSchoolInfo.remove(iIndex);
                        mlstAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(getString(R.string.mb_str_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Binds SchoolInfo entries to the row layout and reuses row views through SchoolViewHolder.
     */
    class SchoolArrayAdapter extends ArrayAdapter<SchoolInfo> {

        final ArrayList<SchoolInfo> items;
        final int mlayoutID;
        final Activity context;

        SchoolArrayAdapter(Activity context, int layoutId, ArrayList<SchoolInfo> objects) {
            super(context, layoutId, objects);
            this.items = objects;
            this.mlayoutID = layoutId;
            this.context = context;
        }

        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View rowView = convertView;
            SchoolViewHolder viewHolder;
            // A new row is inflated and its views are looked up once; recycled rows reuse the
            // holder stored in their tag.
            if (convertView == null) {
                // Get a new instance of the row layout view
                LayoutInflater inflater = context.getLayoutInflater();

                // Hold the view objects in an object, that way the don't need to be "re-  finded"
                viewHolder = new SchoolViewHolder();
                rowView = inflater.inflate(mlayoutID, null, true);
                viewHolder.lblName = (TextView) rowView.findViewById(R.id.lblName);
                viewHolder.lblDate = (TextView) rowView.findViewById(R.id.lblSchoolDate);
                viewHolder.txtHours = (TextView) rowView.findViewById(R.id.txtSchoolHours);
                viewHolder.imgRemove = rowView.findViewById(R.id.imgRemove);

                // The listener is attached only when the row is first created, so it reads the
                // position from the button's tag instead of capturing it.
                viewHolder.imgRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = (Integer) v.getTag();
                        removeSchool(pos);
                    }
                });

                rowView.setTag(viewHolder);
            } else {
                viewHolder = (SchoolViewHolder) convertView.getTag();
            }

            // Updated on every bind so that a recycled row's remove button points at the row's
            // current position, not the one it was first built for.
            viewHolder.imgRemove.setTag(position);

            viewHolder.lblName.setText(items.get(position).sName);
            // Shows whole hours with an h suffix; for example, 5 becomes "5h".
            viewHolder.txtHours.setText(String.format("%dh", items.get(position).iHours));
            viewHolder.lblDate.setText(mMonthFormat.format(items.get(position).date));

            return rowView;
        }
    }

    static class SchoolViewHolder {
        TextView lblName;
        TextView lblDate;
        TextView txtHours;
        View imgRemove;
    }

    /**
     * One displayed entry: the school name, the first day of its month and its hours, none of
     * which change after construction.
     */
    class SchoolInfo {

        final String sName;
        final Date date;
        final int iHours;

        SchoolInfo(String sName, Date date, int iHours) {
            this.sName = sName;
            this.date = date;
            this.iHours = iHours;
        }
    }
}
