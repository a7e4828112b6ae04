/*
 * Shows a calendar covering the last three months of service sessions, with each day labelled by
 * its total time or a check mark. It also shows a text report for the selected day and has an edit
 * button that opens AddReportTime for that day. onAttach must run before onCreateView, because it
 * supplies the Realm and the update listener that onCreateView uses; onDetach closes that Realm.
 * initCalendar builds the calendar, and a background thread started by updateCalendar fills in the
 * day labels. onActivityResult writes the edited session back, then refreshes the report text, the
 * labels, the listener and the report widget.
 */
package com.caldanix.fieldservice.activities.servicereport;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldanix.fieldservice.MinistryAssistant;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.BaseActivity;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.internal.report.Time;
import com.squareup.timessquare.CalendarPickerView;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ServiceReportCalendarFragment extends Fragment {

    private CalendarPickerView calendar;
    private ServiceReportDailyFragment.OnUpdateReportListener listener;
    /**
     * Realm used on the UI thread, opened in onAttach and closed in onDetach; the background
     * updater opens its own instance rather than sharing this one.
     */
    Realm realm;
    private boolean mbIsHhmm;
    private boolean mbIsKilometers;
    private boolean mbCustom1;
    private boolean mbCustom2;
    private boolean mbCustom3;
    /**
     * Feeds two flags of ServiceSession.getReport: 0 turns both on, 1 only the first, and 2
     * neither.
     */
    private int reportDensity;
    /**
     * Millisecond time of the selected date when that day already had a session, or -1 when the
     * edit creates a new one; saved in onSaveInstanceState so onActivityResult still has it if the
     * fragment is recreated.
     */
    private long miEditSession;
    private TextView txtSession;

    private TextView txtDate;

    /**
     * Formats the header date as full weekday, day, month name and year.
     */
    @SuppressLint("NewApi")
    final SimpleDateFormat mDateFormatDay = new SimpleDateFormat("EEEE dd MMMM yyyy");

    /**
     * ignore repeated selections of the same date that follow the previous one within 500 ms
     */
    private long mlTimeForLastTap = 0;
    /**
     * Date of the last accepted selection; compared with equals, so only the same instant counts
     * as a repeat.
     */
    private Date mLastTapDate = null;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.service_daily_calendar, container, false);

        // Defaults to a new-session edit; a restored state replaces it with the saved value.
        miEditSession = -1;

        if (savedInstanceState != null) {
            miEditSession = savedInstanceState.getLong("EditSession");
        }

        calendar = rootView.findViewById(R.id.calendar_view);
        txtSession = rootView.findViewById(R.id.textDayReport);
        txtDate = rootView.findViewById(R.id.textReportDate);

        View btnEdit = rootView.findViewById(R.id.editReport);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());

        // Any inputMode value other than "hhmm" makes times print in the other format.
        mbIsHhmm = prefs.getString("inputMode", "hhmm").equals("hhmm");
        final ServiceReportManager reportManager = ServiceReportManager.getInstance(realm);

        mbCustom1 = reportManager.isUsingCustom1();
        mbCustom2 = reportManager.isUsingCustom2();
        mbCustom3 = reportManager.isUsingCustom3();

        mbIsKilometers = prefs.getBoolean("mileageKM", true);
        reportDensity = prefs.getInt("ReportDensity", 0);

        // An explicit preference wins: true starts weeks on Sunday, false on Monday; without it
        // the locale's first day is used.
        if (prefs.contains("checkFirstDayOfWeek")) {
            if (prefs.getBoolean("checkFirstDayOfWeek", false)) {
                calendar.setFirstDayOfWeek(Calendar.SUNDAY);
            } else {
                calendar.setFirstDayOfWeek(Calendar.MONDAY);
            }
        } else {
            calendar.setFirstDayOfWeek(Calendar.getInstance(Locale.getDefault()).getFirstDayOfWeek());
        }

        initCalendar();

        // Tells the host activity to refresh as soon as the view is built.
        listener.onReportUpdated();

        // Shows today's report initially, whether or not today ended up selected.
        updateReportText(new Date());

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Date dateSelection = calendar.getSelectedDate();
                if (dateSelection != null) {
                    // A null result means the day has no session yet, so a blank one dated that
                    // day is created and the edit is flagged as a new entry.
                    ServiceSession mSession = reportManager.getLastThreeMonthSession(realm, dateSelection);
                    Intent edit = new Intent(getActivity(), AddReportTime.class);

                    if (mSession == null) {
                        mSession = new ServiceSession();
                        mSession.setDate(dateSelection);
                        miEditSession = -1;
                        edit.putExtra("IsUpdate", false);
                    } else {
                        miEditSession = dateSelection.getTime();
                        edit.putExtra("IsUpdate", true);
                    }

                    edit.putExtra("Session", new ServiceSession(mSession));
                    // Request code 42 is the only one onActivityResult handles itself.
                    startActivityForResult(edit, 42);
                }
            }
        });

        return rootView;
    }

    /**
     * Fills txtSession with the formatted report for the session on that date, or the "nothing in
     * report" text when there is none, and always updates the date header.
     */
    private void updateReportText(Date date) {
        ServiceReportManager reportManager = ServiceReportManager.getInstance(realm);
        ServiceSession dayReport = reportManager.getLastThreeMonthSession(realm, date);
        if (dayReport != null) {
            txtSession.setText(
                    ServiceSession.getReport(
                            realm, getContext(), dayReport, true,
                            true, false, mbIsHhmm,
                            false, false, mbIsKilometers,
                            true, mbCustom1, mbCustom2,
                            mbCustom3, true, reportDensity != 2,
                            reportDensity == 0
                    )
            );
        } else {
            txtSession.setText(R.string.nothingInReport);
        }
        txtDate.setText(mDateFormatDay.format(date));
    }

    /**
     * Sets the calendar range from the start of the three-month window to the first day of next
     * month, both at midnight, selects today if it falls inside, wires selection handling and then
     * starts the label update.
     */
    private void initCalendar() {
        Calendar dateStart = ServiceReportManager.getThreeLastMonthStartDate();
        dateStart.set(Calendar.HOUR_OF_DAY, 0);
        dateStart.set(Calendar.MINUTE, 0);
        dateStart.set(Calendar.SECOND, 0);
        dateStart.set(Calendar.MILLISECOND, 0);

        Calendar dateEnd = Calendar.getInstance();
        dateEnd.set(Calendar.HOUR_OF_DAY, 0);
        dateEnd.set(Calendar.MINUTE, 0);
        dateEnd.set(Calendar.SECOND, 0);
        dateEnd.set(Calendar.MILLISECOND, 0);
        // For example, the 15th of a month becomes the 1st of that month and then the 1st of the
        // next month, so the whole current month stays selectable.
        dateEnd.set(Calendar.DATE, 1);
        dateEnd.add(Calendar.MONTH, 1);

        calendar.reveseOrder();
        CalendarPickerView.FluentInitializer init = calendar.init(dateStart.getTime(), dateEnd.getTime()).inMode(CalendarPickerView.SelectionMode.SINGLE);

        Date today = new Date();

        // Guards withSelectedDate, which needs a date inside the initialised range.
        if (today.after(dateStart.getTime()) && today.before(dateEnd.getTime())) {
            init.withSelectedDate(today);
        }

        calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {
                // Drops selections of the same date within 500 ms of the last accepted one. The
                // first tap always passes because the field starts at 0.
                if (System.currentTimeMillis() - mlTimeForLastTap < 500 && date.equals(mLastTapDate)) {
                    return;
                }

                mlTimeForLastTap = System.currentTimeMillis();
                mLastTapDate = date;

                updateReportText(date);
            }

            @Override
            public void onDateLongClicked(Date date) {
                if (calendar.getSelectionMode() == CalendarPickerView.SelectionMode.SINGLE) {

                }
            }
        });

        updateCalendar();
    }

    /**
     * Most recently started label updater; updateUI checks this field, so it sees the newest
     * thread rather than necessarily its own.
     */
    private Thread updater = null;

    /**
     * Loads the last three months of sessions off the UI thread, sets a label on each day, then
     * asks the calendar to redraw on the UI thread.
     */
    private void updateCalendar() {
        updater = new Thread(new Runnable() {
            private void updateUI() {
                if (updater.isInterrupted()) {
                    return;
                }

                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        calendar.updateText();
                    }
                });

            }

            @Override
            public void run() {
                // A Realm instance is bound to the thread that opened it, so this thread opens its
                // own and the finally block closes it.
                final Realm realm = Realm.getDefaultInstance();

                try {
                    final ServiceReportManager reportManager = ServiceReportManager.getInstance(realm);
                    List<ServiceSession> lastMonths = reportManager.getLastThreeMonths(realm);

                    boolean customTime1 = reportManager.isCustomItem1IsTime();
                    boolean customTime2 = reportManager.isCustomItem2IsTime();
                    boolean customTime3 = reportManager.isCustomItem3IsTime();

                    for (ServiceSession session : lastMonths) {
                        // Sums regular hours, RBC hours and any custom item flagged as time, all
                        // in the Time's units.
                        int totalTime = session.getHours().getTime() +
                                session.getRbcHours().getTime();

                        if (customTime1)
                            totalTime += session.getCustom1();

                        if (customTime2)
                            totalTime += session.getCustom2();

                        if (customTime3)
                            totalTime += session.getCustom3();

                        // A day gets a time label when it has time, or when it has a non-empty
                        // comment but no ministry done; otherwise a ministry-done day with no time
                        // gets a check mark, and all other days stay blank.
                        if (totalTime > 0 || (!session.getDoneMinistry() && session.getComment() != null && !session.getComment().isEmpty())) {
                            calendar.setTextOnDate(session.getDate(), Time.timeToString(new Time(totalTime), mbIsHhmm, mbIsHhmm) + "h", false);
                        } else if (session.getDoneMinistry()) {
                            calendar.setCheckOnDate(session.getDate(), "\u2713", true);
                        }
                    }

                    updateUI();
                } finally {
                    realm.close();
                }
            }
        });

        updater.start();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Opened here so onCreateView, which runs later, can pass it to ServiceReportManager.
        realm = Realm.getDefaultInstance();

        // The host activity must implement the listener; any other host fails at attach time.
        if (context instanceof ServiceReportDailyFragment.OnUpdateReportListener)
            listener = (ServiceReportDailyFragment.OnUpdateReportListener) context;
        else {
            throw new ClassCastException(context.toString()
                    + " must implemenet OnUpdateReportListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
        // Closes the Realm opened in onAttach; the fragment must not touch the field after this.
        realm.close();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("EditSession", miEditSession);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 42:
                if (resultCode == Activity.RESULT_OK) {
                    if (MinistryAssistant.hasPermissionToTrack(this.getActivity())) {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "EditReport_daily_calendar");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "EditReport_daily_calendar");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "action");

                        ((BaseActivity) this.getActivity()).getTracker().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    }

                    // An edit of an existing day first removes the old session found by that date
                    // from its service year, so the returned session replaces it rather than
                    // duplicating it.
                    if (miEditSession > 0) {
                        Date calSession = new Date(miEditSession);

                        ServiceSession oldSession = ServiceReportManager.getInstance(realm).getLastThreeMonthSession(realm, calSession);

                        if (oldSession != null) {
                            ServiceReportManager.getInstance(realm)
                                    .getServiceYear(realm, oldSession.getDate())
                                    .removeServiceSession(oldSession);
                        }
                    }

                    // The session comes back from AddReportTime under the same "Session" key used
                    // to send it.
                    ServiceSession session = data.getParcelableExtra("Session");

                    // A session with no values and no comment is not stored, so clearing an
                    // existing day deletes it.
                    if (!session.isSessionEmpty() || session.hasComment()) {
                        ServiceReportManager.getInstance(realm).getServiceYear(realm, session.getDate())
                                .addServiceSession(session);
                    }

                    if (miEditSession > 0) {
                        // Clears the old day's label, because updateCalendar only writes labels
                        // for sessions that still exist and would leave a deleted day's text in
                        // place.
                        calendar.setTextOnDate(new Date(miEditSession), "", false);
                        // Shows the date that was edited, which may differ from the date of the
                        // returned session.
                        updateReportText(new Date(miEditSession));
                    } else {
                        updateReportText(session.getDate());
                    }

                    updateCalendar();
                    listener.onReportUpdated();

                    // Keeps the report widget in step with the stored data.
                    HelpFunctions.updateReportWidget(getContext());
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
