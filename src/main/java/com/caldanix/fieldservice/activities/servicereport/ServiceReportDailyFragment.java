/*
 * Shows the service report as one scrolling list. Sessions from the last three months are grouped
 * into week sections, each with a header holding the week's totals. Older data appears as one row
 * per month, grouped into service-year sections. Tapping a row opens AddReportTime to edit it, and
 * the returned session replaces the old one. A long press offers delete. Every lookup goes through
 * a Realm opened in onAttach and closed in onDetach. After each change the host activity is told
 * through OnUpdateReportListener, and miEditSession carries the tapped row's id from the click to
 * the edit result.
 */
package com.caldanix.fieldservice.activities.servicereport;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.caldanix.fieldservice.MinistryAssistant;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.BaseActivity;
import com.caldanix.fieldservice.adapters.SeparatedListAdapter;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.internal.report.YearReport;
import com.caldanix.fieldservice.utils.comparators.DateCompare;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The host activity must implement OnUpdateReportListener, and the SessionArrayAdapter rows also
 * cast the activity to BaseActivity.
 */
public class ServiceReportDailyFragment extends Fragment {

    /**
     * Opened in onAttach, so it exists before onCreateView and the list code use it, and closed
     * again in onDetach.
     */
    Realm realm;
    private boolean mbCustom1;
    /**
     * Id of the row being edited: the session date in epoch milliseconds, or -1 when no edit is
     * pending. It is saved in the instance state so a result that arrives after the fragment is
     * recreated can still find the old session.
     */
    private long miEditSession;
    private ListView mlstSessions;
    private boolean mbIsHhmm;
    private boolean mbCustom2;
    private boolean mbCustom3;
    private boolean mbIsKilometers;
    private OnUpdateReportListener listener;
    @SuppressLint("NewApi")
    final SimpleDateFormat mDateFormatMonth = new SimpleDateFormat("LLLL yyyy");
    @SuppressLint("NewApi")
    final SimpleDateFormat mDateFormatDay = new SimpleDateFormat("EEEE dd MMMM yyyy");
    /**
     * Scroll state captured just before the adapter is replaced. An index of -1 means nothing has
     * been saved yet.
     */
    private int miSavedTop = 0;
    private int miSavedIndex = -1;
    /**
     * Raw "ReportDensity" preference. A value of 2 turns the simplified report flag off, and a
     * value of 0 turns on the flag passed as the last getReport argument.
     */
    private int reportDensity;

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle savedState) {
        View view = layoutinflater.inflate(R.layout.servicesessionfragment, viewgroup, false);

        // Reset first, so a fresh start without saved state never points at a stale session.
        miEditSession = -1;
        if (savedState != null) {
            miEditSession = savedState.getLong("EditSession");
        }
        mlstSessions = (ListView) view.findViewById(R.id.lstServiceSessions);
        TextView txtEmpty = (TextView) view.findViewById(R.id.EmptySessionsText);
        mlstSessions.setEmptyView(txtEmpty);
        registerForContextMenu(mlstSessions);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        // Any "inputMode" value other than "hhmm" turns hours:minutes formatting off.
        mbIsHhmm = prefs.getString("inputMode", "hhmm").equals("hhmm");
        mbCustom1 = ServiceReportManager.getInstance(realm).isUsingCustom1();
        mbCustom2 = ServiceReportManager.getInstance(realm).isUsingCustom2();
        mbCustom3 = ServiceReportManager.getInstance(realm).isUsingCustom3();
        mbIsKilometers = prefs.getBoolean("mileageKM", true);
        reportDensity = prefs.getInt("ReportDensity", 0);

        // The preference flags above must be read first, because updateSessionList passes them
        // into every adapter and header.
        updateSessionList();
        // Safe here because onAttach has already set listener, or thrown if the host does not
        // implement the interface.
        listener.onReportUpdated();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        realm = Realm.getDefaultInstance();
        // Fails fast at attach time, so the later listener calls in this class can assume the host
        // is a listener.
        if (context instanceof OnUpdateReportListener) {
            this.listener = (OnUpdateReportListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implemenet OnUpdateReportListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // Closing the Realm here pairs with the getDefaultInstance call in onAttach.
        realm.close();
    }


    @Override
    public void onSaveInstanceState(Bundle savedState) {
        savedState.putLong("EditSession", miEditSession);
        super.onSaveInstanceState(savedState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the sessions list gets a menu, and its single entry is Delete.
        if (v.getId() == R.id.lstServiceSessions) {
            menu.setHeaderTitle(getString(R.string.titleAction));
            menu.add(0, 0, 0, getString(R.string.mnuDelete));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // With Delete as the only menu entry, any selection here deletes the pressed row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The row id is taken as the session date in epoch milliseconds, which is what
        // SessionArrayAdapter.getItemId returns, and it is rebuilt into both a Calendar and a
        // Date.
        long iSessionID = mlstSessions.getAdapter().getItemId(info.position);
        Calendar threeMonthsOld = ServiceReportManager.getThreeLastMonthStartDate();
        Calendar workedSession = Calendar.getInstance();
        workedSession.setTimeInMillis(iSessionID);
        Date date = new Date(iSessionID);

        // Rows older than the start of the three-month window stand for whole months, so the
        // month's aggregate is removed. Newer rows are single sessions.
        ServiceSession session = null;
        //Check if need to update the month
        if (workedSession.before(threeMonthsOld)) {
            YearReport localnewyear = ServiceReportManager.getInstance(realm).getServiceYear(realm, date);
            session = localnewyear.getMonth(date);
        } else {
            session = ServiceReportManager.getInstance(realm).getLastThreeMonthSession(realm, date);
        }
        // A null lookup leaves the data as it is, but the list is still rebuilt and the host still
        // notified.
        if (session != null){
            YearReport monthYear = ServiceReportManager.getInstance(realm).getServiceYear(realm, session.getDate());
            monthYear.removeServiceSession(session);
        }

        updateSessionList();
        listener.onReportUpdated();
        return true;
    }

    /**
     * Rebuilds the whole adapter from Realm. Week sections come first, then service-year sections.
     * Other methods call it after every change.
     */
    public void updateSessionList(){
        // Returns early before onCreateView has run, because there is no list to fill yet.
        if (mlstSessions == null) return;
        boolean isAny = false;
        SeparatedListAdapter sessionAdapter = null;

        //Get all the current weeks
        List<ServiceSession> currentweeks = ServiceReportManager.getInstance(realm).getLastThreeMonths(realm, true);
        // These sessions are grouped by comparing each one's week number only with the previous
        // one. The grouping therefore relies on the list coming back ordered, so that a week's
        // sessions sit next to each other.
        if (currentweeks.size() > 0) {
            isAny = true;
            sessionAdapter = new SeparatedListAdapter(getActivity(),R.layout.listheader);
            ArrayList<ServiceSession> weeklist = new ArrayList<>();
            Calendar cal = Calendar.getInstance();
            // Weeks start on Monday, and week 1 is the first week with at least four days in the
            // new year (the ISO 8601 rule). So Thursday 2 January and Monday 30 December of the
            // year before can share week 1.
            cal.setFirstDayOfWeek(Calendar.MONDAY);
            cal.setMinimalDaysInFirstWeek(4);
            // Starting at -1 makes the first session count as a week change. Its flush is skipped
            // because weeklist is still empty.
            int weeknr = -1;
            ServiceSession currentsession = new ServiceSession();
            String weekstr = getString(R.string.lblWeek)+" ";
            for (ServiceSession session : currentweeks){
                cal.setTime(session.getDate());
                int newweeknr = cal.get(Calendar.WEEK_OF_YEAR);

                // For example, sessions in week 2, week 2 and then week 3: the third session
                // flushes one week-2 section of two rows, and its header shows their sum in
                // currentsession.
                if (newweeknr != weeknr) {
                    if (weeklist.size() > 0)
                        sessionAdapter.addSection(weekstr + String.valueOf(weeknr) + "\n" + ServiceSession.getReport(realm,getActivity(), currentsession, true, false, false, mbIsHhmm, false, false, mbIsKilometers, false, mbCustom1, mbCustom2, mbCustom3, true, reportDensity != 2,reportDensity == 0),
                                new SessionArrayAdapter(getActivity(), R.layout.sessionlistitem, weeklist, false, mbIsHhmm, mbIsKilometers, mbCustom1, mbCustom2, mbCustom3, reportDensity != 2));
                    weeklist = new ArrayList<>();
                    currentsession = new ServiceSession();
                    weeknr = newweeknr;
                }
                weeklist.add(session);
                currentsession.add(session);
            }

            // The final week never meets a following change, so it is flushed here.
            if (weeklist.size() > 0)
                sessionAdapter.addSection(weekstr + String.valueOf(weeknr) + "\n" + ServiceSession.getReport(realm, getActivity(), currentsession, true, false, false, mbIsHhmm, false, false, mbIsKilometers, false, mbCustom1, mbCustom2, mbCustom3, true, reportDensity != 2,reportDensity == 0),
                        new SessionArrayAdapter(getActivity(), R.layout.sessionlistitem, weeklist, false, mbIsHhmm, mbIsKilometers, mbCustom1, mbCustom2, mbCustom3, reportDensity != 2));

        }
        // Moving back one month from the start of the window gives the newest month that appears
        // as a monthly row.
        Calendar threeMonthsOld = ServiceReportManager.getThreeLastMonthStartDate();

        //Otherwise go backward to see the reports of each month
        threeMonthsOld.add(Calendar.MONTH, -1);

        // Converts that month into its service year. The inner loop then counts service months
        // down from that month to month 1.
        Calendar firstMonth = Calendar.getInstance();
        firstMonth.setTime(ServiceReportManager.date2ServiceYear(threeMonthsOld.getTime()));

        int iServiceYear = firstMonth.get(Calendar.YEAR);
        int iServiceMonth = ServiceReportManager.month2ServiceMonth(threeMonthsOld.get(Calendar.MONTH) + 1);
        Calendar cursorYear = Calendar.getInstance();
        // The day is set to 1 before any month is set. Otherwise, on the 31st, setting the month
        // to February would roll over into March.
        cursorYear.set(Calendar.DAY_OF_MONTH, 1);

        // Moves back one service year at a time and stops at the first year that reports itself
        // empty. Years older than an empty one are not listed.
        while (!ServiceReportManager.getInstance(realm).getServiceYear(realm, iServiceYear).isYearEmpty())  {
            YearReport year = ServiceReportManager.getInstance(realm).getServiceYear(realm, iServiceYear);
            ArrayList<ServiceSession> monthlist = new ArrayList<>();

            while (iServiceMonth > 0) {
                if (!year.getMonthReport(ServiceReportManager.serviceMonth2Month(iServiceMonth)).isMonthReportEmpty()){
                    isAny = true;
                    cursorYear.set(Calendar.YEAR,ServiceReportManager.serviceYear2Year(iServiceYear,ServiceReportManager.serviceMonth2Month(iServiceMonth)));
                    cursorYear.set(Calendar.MONTH, ServiceReportManager.serviceMonth2Month(iServiceMonth) - 1);
                    // The month is copied and redated to the first of its month (keeping today's
                    // time of day), so the row id falls into the older-than-window branch when
                    // tapped.
                    ServiceSession monthCopy = new ServiceSession (year.getMonth(ServiceReportManager.serviceMonth2Month(iServiceMonth)));
                    monthCopy.setDate(cursorYear.getTime());
                    monthlist.add(monthCopy);
                }
                iServiceMonth--;
            }
            //Do the indexing per year
            if (monthlist.size() > 0) {
                if (sessionAdapter == null){
                    sessionAdapter = new SeparatedListAdapter(getActivity(),R.layout.listheader);
                }
                sessionAdapter.addSection(getString(R.string.strServiceYear)+" "+String.valueOf(iServiceYear), new SessionArrayAdapter(getActivity(), R.layout.sessionlistitem, monthlist, true, mbIsHhmm, mbIsKilometers, mbCustom1, mbCustom2, mbCustom3, reportDensity != 2));
            }
            // Every earlier year is scanned in full, starting from service month 12.
            iServiceYear--;
            iServiceMonth = 12;
        }
        if (isAny) {
            // The position is saved from the old adapter and restored after the swap, so a refresh
            // does not jump back to the top.
            saveListPos();
            mlstSessions.setAdapter(sessionAdapter);
            restoreListPos();

            mlstSessions.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> a, View v, int position,
                                        long id) {
                    // Rows with a negative id are ignored, and only rows with a real date open the
                    // editor.
                    if (id >= 0) {
                        Intent amendreporttime = new Intent(getActivity(), AddReportTime.class);
                        amendreporttime.putExtra("IsUpdate", true);
                        // Remembered for onActivityResult, which must remove exactly this entry
                        // before adding the edited one.
                        miEditSession = id;
                        ServiceSession session = null;
                        Calendar threeMonthsOld = ServiceReportManager.getThreeLastMonthStartDate();
                        Calendar workedSession = Calendar.getInstance();
                        workedSession.setTimeInMillis(id);
                        Date date = new Date(id);
                        //Check if need to update the month
                        if (workedSession.before(threeMonthsOld)) {
                            // Month rows are edited as a copy of the month's aggregate, dated with
                            // the row id. OnlyMonths tells the editor the entry is a whole month.
                            YearReport localnewyear = ServiceReportManager.getInstance(realm).getServiceYear(realm, date);
                            session = new ServiceSession(localnewyear.getMonth(date));
                            session.setDate(date);
                            amendreporttime.putExtra("Session", session);
                            amendreporttime.putExtra("OnlyMonths",true);
                        } else {
                            // A recent row with no matching session leaves the click without
                            // effect.
                            session = findRecentSession(date);
                            if (session == null)return;
                            amendreporttime.putExtra("Session", new ServiceSession(session));
                        }


                        // Request code 42 is matched in onActivityResult.
                        startActivityForResult(amendreporttime, 42);
                    }
                }

            });
        } else {
            // When there is nothing to show, the adapter is cleared so that the empty view set in
            // onCreateView appears.
            if ((SeparatedListAdapter) mlstSessions.getAdapter() != null)
                mlstSessions.setAdapter(null);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 42 comes from the row click in updateSessionList. Other codes go to the
        // superclass.
        switch (requestCode) {
            case 42: {
                if (resultCode == Activity.RESULT_OK) {
                    // An analytics event is logged only when tracking is permitted, through the
                    // host's BaseActivity tracker.
                    if (MinistryAssistant.hasPermissionToTrack(getActivity())) {
                        Bundle params = new Bundle();
                        params.putString("item_id", "EditReport_daily_list");
                        params.putString("item_name", "EditReport_daily_list");
                        params.putString("content_type", "action");
                        ((BaseActivity) getActivity())
                                .getTracker()
                                .logEvent("select_content", params);
                    }
                    // The edited session, which may carry a new date, so it is stored under its
                    // own year, not the old one.
                    ServiceSession session = data
                            .getParcelableExtra("Session");
                    // The old entry is found again from miEditSession, using the same
                    // month-or-recent split as the click handler.
                    Calendar threeMonthsOld = ServiceReportManager.getThreeLastMonthStartDate();
                    Calendar workedSession = Calendar.getInstance();
                    workedSession.setTimeInMillis(miEditSession);
                    Date date = new Date(miEditSession);
                    ServiceSession oldSession = null;
                    //Check if need to update the month
                    if (workedSession.before(threeMonthsOld)) {
                        YearReport localnewyear = ServiceReportManager.getInstance(realm).getServiceYear(realm, date);
                        oldSession = new ServiceSession(localnewyear.getMonth(date));
                        oldSession.setDate(date);
                    } else {
                        oldSession = findRecentSession(date);
                    }

                    if (oldSession != null) {
                        ServiceReportManager.getInstance(realm).getServiceYear(realm, oldSession.getDate()).removeServiceSession(oldSession);
                        // An edit that leaves the session empty and without a comment is dropped
                        // after the removal, which deletes the entry.
                        if (!session.isSessionEmpty() || session.hasComment())
                            ServiceReportManager.getInstance(realm).getServiceYear(realm, session.getDate()).addServiceSession(session);
                        listener.onReportUpdated();
                        updateSessionList();
                        HelpFunctions.updateReportWidget(getContext());
                    }
                    // Also runs when the old session was not found, so a successful replace
                    // updates the widget twice.
                    HelpFunctions.updateReportWidget(getContext());
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * The session of this day in the last three months. Fallback when the direct lookup misses:
     * scan the recent sessions for one with the same date. The last match wins.
     */
    private ServiceSession findRecentSession(Date date) {
        ServiceSession session = ServiceReportManager.getInstance(realm).getLastThreeMonthSession(realm, date);
        if (session == null){
            DateCompare comparator = new DateCompare();
            for (ServiceSession sess : ServiceReportManager.getInstance(realm).getLastThreeMonths(realm, true)){
                if (comparator.compare(sess.getDate(),date) == 0)session = sess;
            }
        }
        return session;
    }

    /**
     * Stores the first visible position and its top offset in pixels, and uses 0 when the list has
     * no children.
     */
    private void saveListPos() {
        miSavedIndex = mlstSessions.getFirstVisiblePosition();
        View view = mlstSessions.getChildAt(0);
        miSavedTop = (view == null) ? 0 : view.getTop();
    }

    private void restoreListPos() {
        // Index 0 is never restored, so a list scrolled partway into its first row goes back to
        // the top. The -1 that means "never saved" is skipped too.
        if (miSavedIndex > 0)
            mlstSessions.setSelectionFromTop(miSavedIndex, miSavedTop);
    }

    /**
     * One section's rows: either days, shown with the full day format, or months, shown with the
     * month and year.
     */
    static class SessionArrayAdapter extends ArrayAdapter<ServiceSession> {

        final int mlayoutID;
        final Activity context;
        final boolean mbIsMonth;
        @SuppressLint("NewApi")
        final java.text.SimpleDateFormat mDateFormatMonth = new java.text.SimpleDateFormat("LLLL yyyy");
        @SuppressLint("NewApi")
        final java.text.SimpleDateFormat mDateFormatDay = new java.text.SimpleDateFormat("EEEE dd MMMM yyyy");
        final List<ServiceSession> items;
        boolean mbIsHhmm;
        boolean mbIsKilometers;
        boolean mbCustom1, mbCustom2, mbCustom3;
        Realm realm;
        boolean mbSimplifiedReport;

        SessionArrayAdapter(Activity context, int layoutID, List<ServiceSession> items, boolean isMonth, boolean hhmm, boolean isKilometers, boolean custom1, boolean custom2, boolean custom3, boolean simplifiedReport) {
            super(context, layoutID, items);
            this.items = items;
            mlayoutID = layoutID;
            this.context = context;
            mbIsMonth = isMonth;
            mbIsHhmm = hhmm;
            mbIsKilometers = isKilometers;
            mbCustom1 = custom1;
            mbCustom2 = custom2;
            mbCustom3 = custom3;
            mbSimplifiedReport = simplifiedReport;
            // Row reports use the host activity's Realm, not the fragment's, so the context must
            // be a BaseActivity.
            realm = ((BaseActivity)context).getRealm();
        }

        @Override
        public long getItemId(int position) {
            // This epoch-millisecond date is the id that the click and delete handlers turn back
            // into a Date.
            return items.get(position).getDate().getTime();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // Inflates only when no view is being recycled, and keeps the two TextViews in a
            // holder tag to avoid repeated findViewById calls.
            if (rowView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                rowView = inflater.inflate(mlayoutID, null, true);
                // configure view holder
                SessionViewHolder viewHolder = new SessionViewHolder();
                viewHolder.txtDate = (TextView) rowView
                        .findViewById(R.id.txtDate);
                viewHolder.txtSession = (TextView) rowView
                        .findViewById(R.id.txtSession);
                rowView.setTag(viewHolder);
            }

            // fill data
            SessionViewHolder holder = (SessionViewHolder) rowView.getTag();
            ServiceSession session = items.get(position);
            if (session != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                // Read on every row, so the normal layout depends on the current "ReportDensity"
                // setting, while the simplified flag is fixed at construction.
                boolean isNormal = prefs.getInt("ReportDensity", 0) == 0;
                if (mbIsMonth) {
                    holder.txtDate.setText(mDateFormatMonth.format(session.getDate()));
                } else {
                    holder.txtDate.setText(mDateFormatDay.format(session.getDate()));
                }
                holder.txtSession.setText(ServiceSession.getReport(realm, context, session, true, true, false, mbIsHhmm, false, false, mbIsKilometers, true, mbCustom1, mbCustom2, mbCustom3, true, mbSimplifiedReport, isNormal));
            }

            return rowView;
        }
    }

    /**
     * Row cache stored as the row view's tag.
     */
    static class SessionViewHolder {
        TextView txtDate;
        TextView txtSession;
    }

    /**
     * Called after every list rebuild caused by a load, delete or edit, so the host can refresh
     * its own report views.
     */
    public interface OnUpdateReportListener{
        public void onReportUpdated();
    }
}
