/*
 * Shows a single-select calendar running from the manager's three-months-back start date to the
 * first day of next month. A background thread labels each day that has logged time or a comment,
 * and the selected day's report text appears below the calendar. Tapping Add opens AddReportTime
 * with the selected day's session, or a fresh one, and onActivityResult swaps the returned session
 * into its service year. The UI-thread code shares one Realm opened in onAttach and closed in
 * onDetach, while the updater thread opens its own. The hosting context must implement
 * OnUpdateReportListener, which is notified after creation and after each saved edit.
 */
package com.caldanix.fieldservice;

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
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.ServiceReportManager;
import com.caldanix.fieldservice.internal.ServiceSession;
import com.caldanix.fieldservice.internal.Time;
import com.caldanix.fieldservice.ui.BaseActivity;
import com.squareup.timessquare.CalendarPickerView;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.parceler.Parcels;

public class ServiceReportCalendarFragment extends Fragment {

	private CalendarPickerView calendar;
	/**
	 * This field and mLastTapDate record the last accepted tap so the date listener can drop a
	 * repeat on the same date within 500 ms.
	 */
	private long mlTimeForLastTap = 0;
	private Date mLastTapDate = null;
	private TextView txtSession;
	private TextView txtDate;

	private boolean mbIsHhmm;
	private boolean mbIsKilometers;
	private boolean mbCustom1;
	private boolean mbCustom2;
	private boolean mbCustom3;
	/**
	 * Holds the millisecond timestamp of the day being edited, or -1 when a new session is being
	 * added. It is saved in onSaveInstanceState so onActivityResult still knows which session to
	 * replace after the fragment is recreated.
	 */
	private long miEditSession;
	/**
	 * Replaced on every updateCalendar call; the running thread reads it to check for
	 * interruption.
	 */
	private Thread updater = null;
	private boolean mbSimplifiedReport;

	/**
	 * Formats with the default locale as full weekday name, two-digit day, full month name and
	 * four-digit year.
	 */
	@SuppressLint("NewApi")
	final SimpleDateFormat mDateFormatDay = new SimpleDateFormat("cccc dd MMMM yyyy");

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		HelpFunctions.debugLog("Create daily fragment 1");

		final View view = inflater.inflate(R.layout.fragment_report_calendar, container, false);

		// No edit is pending unless a saved state restores one.
		miEditSession = -1;

		if(savedState != null){
			miEditSession = savedState.getLong("EditSession");
		}

		calendar = (CalendarPickerView) view.findViewById(R.id.report_calendar);
		txtSession = (TextView)view.findViewById(R.id.session_text);
		txtDate = (TextView)view.findViewById(R.id.session_date);
		View btnAdd = view.findViewById(R.id.btnAdd);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());

		// Any input mode other than "hhmm" makes reports and labels use the alternative time
		// format.
		mbIsHhmm = prefs.getString("inputMode", "hhmm").equals("hhmm");

		// This uses the realm field, which onAttach sets before the view is created.
		ServiceReportManager manager = ServiceReportManager.getInstance(realm);
		mbCustom1 = manager.isUsingCustom1();
		mbCustom2 = manager.isUsingCustom2();
		mbCustom3 = manager.isUsingCustom3();


		mbIsKilometers = prefs.getBoolean("mileageKM", true);
		mbSimplifiedReport = prefs.getBoolean("ReportMode", false);

		if(prefs.contains("checkFirstDayOfWeek")){
			// A stored true gives Sunday and false gives Monday. Without a stored preference, the
			// locale's first day of week is used.
			calendar.setFirstDayOfWeek(!prefs.getBoolean("checkFirstDayOfWeek", false) ? Calendar.MONDAY : Calendar.SUNDAY);
		}else{
			//Get locale first-day of week
			Calendar gc = GregorianCalendar.getInstance(Locale.getDefault());
			calendar.setFirstDayOfWeek(gc.getFirstDayOfWeek());
		}

		initCalendar();
		// listener is non-null here because onAttach throws when the context does not implement
		// the interface.
		listener.onReportUpdated();
		HelpFunctions.debugLog("Create daily fragment 2");

		updateReportText(new Date());

		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Date selected = calendar.getSelectedDate();

				if(selected != null){
					// A non-null session means the day already has data, so the activity opens in
					// update mode.
					ServiceSession session = manager.getLastThreeMonthSession(realm, selected);
					Intent intent = new Intent(getActivity(), AddReportTime.class);

					if(session == null){
						session = new ServiceSession();
						session.setDate(selected);
						miEditSession = -1;
						intent.putExtra("IsUpdate", false);
					}else{
						// The day is remembered so onActivityResult can remove the old session
						// before adding the edited one.
						miEditSession = selected.getTime();
						intent.putExtra("IsUpdate", true);
					}

					// A new ServiceSession built from the session is wrapped with Parceler.
					// Request code 42 is the one onActivityResult handles.
					intent.putExtra("Session", Parcels.wrap(new ServiceSession(session)));
					startActivityForResult(intent, 42);
				}
			}
		});

		return view;
	}

	private void updateReportText(Date date){
		// When the day has a session, its report is shown using the unit and custom-field flags
		// read from preferences; otherwise a no-data message appears.
		ServiceSession session = ServiceReportManager.getInstance(realm).getLastThreeMonthSession(realm, date);

		if(session != null){
			txtSession.setText(ServiceSession.getReport(realm, getContext(), session,
					true,
					true,
					false,
					mbIsHhmm,
					false,
					false,
					mbIsKilometers,
					true,
					mbCustom1,
					mbCustom2,
					mbCustom3,
					true,
					mbSimplifiedReport
					));
		}else{
			txtSession.setText(R.string.nodaydata);
		}

		txtDate.setText(mDateFormatDay.format(date));
	}

	private void initCalendar(){
		// nextYear holds the start of the range, normalized to midnight.
		Calendar nextYear = ServiceReportManager.getThreeLastMonthStartDate();
		nextYear.set(Calendar.HOUR_OF_DAY, 0);
		nextYear.set(Calendar.MINUTE, 0);
		nextYear.set(Calendar.SECOND, 0);
		nextYear.set(Calendar.MILLISECOND, 0);

		Calendar lastYear = Calendar.getInstance();
		lastYear.set(Calendar.HOUR_OF_DAY, 0);
		lastYear.set(Calendar.MINUTE, 0);
		lastYear.set(Calendar.SECOND, 0);
		lastYear.set(Calendar.MILLISECOND, 0);
		// lastYear becomes day 1 of next month at midnight. For any day in the current month, this
		// moves to the first of the following month, so the whole current month stays inside the
		// range.
		lastYear.set(Calendar.DATE, 1);
		lastYear.add(Calendar.MONTH, 1);

		calendar.reveseOrder();
		CalendarPickerView.FluentInitializer init = calendar.init(nextYear.getTime(), lastYear.getTime())
			.inMode(CalendarPickerView.SelectionMode.SINGLE);

		Date now = new Date();

		// Today is preselected only when it falls strictly inside the initialized range.
		if(now.after(nextYear.getTime()) && now.before(lastYear.getTime())) {
			init.withSelectedDate(new Date());
		}

		calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
			@Override
			public void onDateSelected(Date date) {
				// Taps on the same date within 500 ms of the last accepted one are ignored.
				if (System.currentTimeMillis() - mlTimeForLastTap < 500 && date.equals(mLastTapDate))
					return;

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

	private void updateCalendar(){

		// The thread opens its own Realm instance because Realm instances are confined to the
		// thread that opened them.
		updater = new Thread(new Runnable() {
			private void updateUI(){
				// Skips the redraw if the thread was interrupted or the fragment is no longer
				// attached to an activity.
				if(updater.isInterrupted())
					return;

				Activity activity = getActivity();
				if(activity == null)
					return;

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						calendar.updateText();
					}
				});
			}

			@Override
			public void run() {
				Realm realm = Realm.getDefaultInstance();
				try{
					ServiceReportManager manager = ServiceReportManager.getInstance(realm);
					List<ServiceSession> sessions = manager.getLastThreeMonths(realm);

					boolean isCustom1IsTime = manager.isCustomItem1IsTime();
					boolean isCustom2IsTime = manager.isCustomItem2IsTime();
					boolean isCustom3IsTime = manager.isCustomItem3IsTime();

					for(ServiceSession s : sessions){
						// A day's total is hours plus RBC hours, plus each custom value flagged as
						// time. For example, 90 and 30 with custom1 at 15 and flagged gives 135.
						int time = s.getHours().getTime() + s.getRbcHours().getTime();

						if(isCustom1IsTime) {
							time += s.getCustom1();
						}
						if(isCustom2IsTime){
							time += s.getCustom2();
						}
						if(isCustom3IsTime){
							time += s.getCustom3();
						}

						// Days with a zero total are still labeled when they carry a non-empty
						// comment.
						if( time > 0 || (s.getComment() != null && !s.getComment().isEmpty())){
							calendar.setTextOnDate(s.getDate(), Time.timeToString(new Time(time), mbIsHhmm, mbIsHhmm) + "h", false);
						}
					}

					updateUI();

				}finally{
					// The thread's Realm is closed even if the query or labeling throws.
					realm.close();
				}
			}
		});

		updater.start();
	}

	private ServiceReportDailyFragment.OnUpdateReportListener listener;
	Realm realm;

	@Override
	public void onAttach(Context context){
		super.onAttach(context);

		// Opened here and closed in onDetach, so every UI-thread method between them can use it.
		realm = Realm.getDefaultInstance();

		if(context instanceof  ServiceReportDailyFragment.OnUpdateReportListener){
			listener = (ServiceReportDailyFragment.OnUpdateReportListener)context;
		}else{
			throw new ClassCastException(context.toString() + " must implemenet OnUpdateReportListener");
		}
	}

	@Override
	public void onDetach(){
		super.onDetach();

		listener = null;

		realm.close();
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		// The pending edit date is stored so it survives recreation while AddReportTime is open.
		outState.putLong("EditSession", miEditSession);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		switch (requestCode){
			case 42:
			{
				if(resultCode == Activity.RESULT_OK){
					// An analytics event is logged only when the application reports permission to
					// track.
					if(((MinistryAssistant)getActivity().getApplication()).hasPermissionToTrack()) {
						Bundle b = new Bundle();
						b.putString(FirebaseAnalytics.Param.ITEM_ID, "EditReport_daily_calendar");
						b.putString(FirebaseAnalytics.Param.ITEM_NAME, "EditReport_daily_calendar");
						b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "action");
						((BaseActivity) getActivity()).getTracker().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b);
					}

					// On edit, the old session is removed from its service year first. Together
					// with the add below, this replaces it; if the returned session is empty and
					// has no comment, the net effect is deletion.
					if(miEditSession > 0){
						Date current = new Date(miEditSession);

						//It is just updating the session.
						ServiceSession session = ServiceReportManager.getInstance(realm).getLastThreeMonthSession(realm, current);
						if(session != null){
							ServiceReportManager.getInstance(realm).getServiceYear(realm, session.getDate()).removeServiceSession(session);
						}

					}

					final ServiceSession session = Parcels.unwrap(data.getParcelableExtra("Session"));

					// Only sessions with data or a comment are stored.
					if(!session.isSessionEmpty() || session.hasComment()) {
						ServiceReportManager.getInstance(realm).getServiceYear(realm, session.getDate()).addServiceSession(session);

					}

					if(miEditSession > 0){
						// The old day's label is cleared so a removed session leaves no stale
						// text. updateCalendar then relabels every remaining session.
						calendar.setTextOnDate(new Date(miEditSession), "", false);

						updateReportText(new Date(miEditSession));
					}else{
						updateReportText(session.getDate());
					}

					updateCalendar();
					listener.onReportUpdated();
					HelpFunctions.updateReportWidget(getContext());
				}
			}
			break;
			default:
				// Any other request code is passed to the base class.
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}
}
