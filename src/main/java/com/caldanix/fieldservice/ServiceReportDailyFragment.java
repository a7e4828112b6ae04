/*
 * Shows the user's service sessions as one sectioned list: sessions from the last three months are
 * grouped by calendar week, each week headed by its summed report, and older months are grouped by
 * service year. Every row's id is its session date in milliseconds. Tapping a row opens
 * AddReportTime with request code 42, and long-pressing offers delete. Both paths use that id and
 * getThreeLastMonthStartDate to decide whether the row is a whole-month record or a single recent
 * session. The Realm opened in onAttach serves every query until onDetach closes it, and the host
 * activity is notified after each change so it can refresh.
 */
package com.caldanix.fieldservice;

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

import com.caldanix.fieldservice.helpfunctions.DateCompare;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.ServiceReportManager;
import com.caldanix.fieldservice.internal.ServiceSession;
import com.caldanix.fieldservice.internal.YearReport;
import com.caldanix.fieldservice.ui.BaseActivity;
import com.caldanix.fieldservice.ui.SeparatedListAdapter;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.parceler.Parcels;

public class ServiceReportDailyFragment extends Fragment {
	
	/**
	 * The host activity must implement this; it is called after the list is first built, after a
	 * delete and after an edit is saved.
	 */
	public interface OnUpdateReportListener {
		public void onReportUpdated();
	}
	
	// Realm
	Realm realm;
	
	private ListView				mlstSessions;
	
	/**
	 * These display options are read once in onCreateView and handed to every SessionArrayAdapter,
	 * so a changed preference shows only after the view is recreated.
	 */
	private boolean					mbIsHhmm;
	private boolean					mbCustom1;
	private boolean					mbCustom2;
	private boolean					mbCustom3;
	private boolean					mbIsKilometers;
	private boolean					mbSimplifiedReport;
	
	/**
	 * Date in milliseconds of the row opened for editing, which is also its adapter id; -1 until a
	 * row is tapped.
	 */
	private long miEditSession;
	/**
	 * Scroll state captured just before the adapter is replaced; -1 means nothing has been saved
	 * yet.
	 */
	private int miSavedIndex = -1;
	private int miSavedTop = 0;
	
	private OnUpdateReportListener listener;
	
	@SuppressLint("NewApi")
	final SimpleDateFormat			mDateFormatMonth	= new SimpleDateFormat(	"LLLL yyyy");
	@SuppressLint("NewApi")
	final SimpleDateFormat			mDateFormatDay		= new SimpleDateFormat(	"cccc dd MMMM yyyy");
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

		HelpFunctions.debugLog("Create daily fragment 1");
		
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.daily_list, container, false);

		// Restored from the bundle so that a result arriving after the fragment was recreated
		// still maps to the session that was being edited.
		miEditSession = -1;
		if(savedInstanceState != null) {
			miEditSession = savedInstanceState.getLong("EditSession");
		}
		
		// inflate layout
		mlstSessions = (ListView) view.findViewById(R.id.lstSessions);
		TextView txtEmpty = (TextView) view.findViewById(R.id.txtEmpty);
		mlstSessions.setEmptyView(txtEmpty);
		// A long press on a row opens the single-item delete menu built in onCreateContextMenu.
		registerForContextMenu(mlstSessions);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
		
		// get preferences
		mbIsHhmm = (prefs.getString("inputMode", "hhmm").equals("hhmm"));
		// These queries need the Realm opened in onAttach, so onAttach must already have run.
		mbCustom1 = ServiceReportManager.getInstance(realm).isUsingCustom1(); 
		mbCustom2 = ServiceReportManager.getInstance(realm).isUsingCustom2(); 
		mbCustom3 = ServiceReportManager.getInstance(realm).isUsingCustom3(); 
		mbIsKilometers = prefs.getBoolean("mileageKM", true);
		mbSimplifiedReport = prefs.getBoolean("ReportMode", false);
		
		// fill view
		updateSessionList();
		// The listener is set in onAttach; this lets the host refresh anything built from the same
		// report data.
		listener.onReportUpdated();
		
		HelpFunctions.debugLog("Create daily fragment 2");
		
		return view;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		// Every query in this fragment uses this instance, so it is valid only between onAttach
		// and onDetach.
		realm = Realm.getDefaultInstance();
		
        // This only happens once, when the fragment is attached
        if (context instanceof OnUpdateReportListener) {	        	
            listener = (OnUpdateReportListener) context;	            
        } else {
            // Attaching to a host that does not implement the interface fails here, before any
            // view is built.
            throw new ClassCastException(context.toString() + " must implemenet OnUpdateReportListener");
        }
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that no callback reaches an activity the fragment has left.
		listener = null;
		
		realm.close();
	}
	
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		// Note: onSaveInstanceState might be called in an onPause or some other
		// state that is not connected to getting killed by the system.
		outState.putLong("EditSession", miEditSession);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
		// Only the session list gets a menu, with one item of id 0, which onContextItemSelected
		// treats as delete without checking the id.
		if(v.getId() == R.id.lstSessions) {
			menu.setHeaderTitle(getString(R.string.ActionBarTitleSessionActivity));
			menu.add(0, 0, 0, getString(R.string.mnuDelete));
		}
	}
	
	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// getItemId returns the session's date in milliseconds, so this id is also the row's date.
		final long lSessionId = mlstSessions.getAdapter().getItemId(info.position);

		
		Calendar threeMonthDate = ServiceReportManager.getThreeLastMonthStartDate();
    	Calendar timeDate = GregorianCalendar.getInstance();
    	timeDate.setTimeInMillis(lSessionId);
    	
    	ServiceSession session;
    	Date tempdate = new Date(lSessionId);
    	
    	// A date before the three-month window start belongs to an old-months row, so the whole
    	// month record is fetched. For example, if the window starts on 1 March, a row dated 1
    	// February resolves to February's record.
    	if (timeDate.before(threeMonthDate))
    	{
    		session = ServiceReportManager.getInstance(realm).getServiceYear(realm, tempdate).getMonth(tempdate);
    	}
    	else
    	{
    		session = ServiceReportManager.getInstance(realm).getLastThreeMonthSession(realm, tempdate);    		
    	}
		
		if(session != null) {
			// The session is removed through the service year of its own date, not the row's date.
			ServiceReportManager.getInstance(realm).getServiceYear(realm, session.getDate()).removeServiceSession(session);
		}
		
		// The list is rebuilt before the host is notified, so both show the deletion.
		updateSessionList();
		listener.onReportUpdated();
		
		return true;
	}
	
	/**
	 * Caches a row's two TextViews in its tag, so recycled rows skip findViewById.
	 */
	static class SessionViewHolder {
		TextView txtDate;
		TextView txtSession;
	}

	/**
	 * A SessionArrayAdapter is an adapter that show dates and ServiceSession reports in a listview item.
	 *  
	 * @see ArrayAdapter
	 */
	static class SessionArrayAdapter extends ArrayAdapter<ServiceSession> {
		
		final List<ServiceSession>	items;
		final Activity				context;
		final int					mlayoutID;
		/**
		 * True for the old-months sections, where the label is month and year; false for week
		 * sections, which show the full day.
		 */
		final boolean				mbIsMonth;
		Realm realm;
		
		@SuppressLint("NewApi")
		final SimpleDateFormat			mDateFormatMonth	= new SimpleDateFormat(	"LLLL yyyy");
		@SuppressLint("NewApi")
		final SimpleDateFormat			mDateFormatDay		= new SimpleDateFormat(	"cccc dd MMMM yyyy");
		
		boolean							mbIsHhmm;
		boolean mbCustom1;
		boolean mbCustom2;
		boolean mbCustom3;
		boolean mbIsKilometers;
		boolean mbSimplifiedReport;


		/**
		 * SessionArrayAdapter constructor.
		 * @param context	the context background.
		 * @param ResourceId The resource ID for a layout file containing a TextView to use when instantiating views.
		 * @param items	Array containing the field times that we have to make a report from.
		 * @param bIsMonth Should the date-header only display the month and year. If false the day is also included.
		 */
		SessionArrayAdapter( Activity context, int ResourceId, List<ServiceSession> items, boolean bIsMonth, boolean IsHhmm, boolean IsKilometers, boolean IsCustom1, boolean IsCustom2, boolean IsCustom3, boolean IsSimplifiedReport ) {
			super(context, ResourceId, items);
			this.items = items;
			mlayoutID = ResourceId;
			this.context = context;
			mbIsMonth = bIsMonth;
			mbIsHhmm = IsHhmm;
			mbIsKilometers = IsKilometers;
			mbCustom1 = IsCustom1;
			mbCustom2 = IsCustom2;
			mbCustom3 = IsCustom3;
			mbSimplifiedReport = IsSimplifiedReport;
			
			// The context must be a BaseActivity, or this cast throws while the list is being
			// built.
			realm = ((BaseActivity) context).getRealm();
			
		}
		
		@Override
		public long getItemId(int position) {

		      // The id is the session's date in milliseconds rather than its position; onItemClick
		      // and onContextItemSelected rely on it to find the session again.
		      Calendar date = GregorianCalendar.getInstance();
	    	  date.setTime(items.get(position).getDate());
	    	  
		      return date.getTimeInMillis();
		}
		
		/**
		 * Returns the view at position in the set with contents from the object. 
		 * This method is called behind the screen when the view hierarchy is built. It is more efficient to use cached views.
		 */
		@Override
		public View getView( int position, View view, ViewGroup parent ) {
			View row = view;

			// Only a fresh row is inflated and given a holder; a recycled row keeps the holder in
			// its tag.
			if(view == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				row = inflater.inflate(mlayoutID, null, true);
				SessionViewHolder viewHolder = new SessionViewHolder();
				viewHolder.txtDate = (TextView) row.findViewById(R.id.txtDate);
				viewHolder.txtSession = (TextView) row.findViewById(R.id.txtSession);
				row.setTag(viewHolder);
			}

			SessionViewHolder holder = (SessionViewHolder) row.getTag();
			ServiceSession session = items.get(position);

			// A null entry leaves the row with whatever text a recycled view already had.
			if(session != null) {
				if(mbIsMonth) {
					holder.txtDate.setText(mDateFormatMonth.format(session.getDate()));
				} else {
					holder.txtDate.setText(mDateFormatDay.format(session.getDate()));
				}
				holder.txtSession.setText(ServiceSession.getReport(realm, context, session, true, true, false, mbIsHhmm, false, false, mbIsKilometers, true, mbCustom1, mbCustom2, mbCustom3, true, mbSimplifiedReport));
			}

			return row;
		}
	}
	
	public void updateSessionList() {
		// Returns without doing anything if called before onCreateView has found the list view.
		if(mlstSessions == null) {
			return;
		}
		
		SeparatedListAdapter adapterOK = null;
		
		boolean bMonth = false;
		
		// The week grouping below closes a section whenever the week number changes, so it relies
		// on sessions of the same week being adjacent in this list.
		List<ServiceSession> sessions = ServiceReportManager.getInstance(realm).getLastThreeMonths(realm, true);
		List<ServiceSession> currentSessions = null;
		
		if(sessions.size() > 0) {
			
			adapterOK = new SeparatedListAdapter(getActivity(), R.layout.list_header);
			currentSessions = new ArrayList<ServiceSession>();
			currentSessions.clear();
			
			ServiceSession ssWeek = new ServiceSession();
			
			final Calendar cal = GregorianCalendar.getInstance();
			// Monday-first weeks with at least four days in week one give ISO 8601 week numbers.
			cal.setFirstDayOfWeek(Calendar.MONDAY);
			cal.setMinimalDaysInFirstWeek(4);
			
			// -1 matches no real week, so the first session always opens a new group.
			int currentWeek = -1;
			
			
			String weekstring = getString(R.string.daily_week) + " ";
			
			for ( Iterator<ServiceSession> iterator = sessions.iterator(); iterator.hasNext(); ) {
				
				ServiceSession session = iterator.next();
				
				cal.setTime(session.getDate());
				final int week = cal.get(Calendar.WEEK_OF_YEAR);
				
				// A change of week flushes the previous group as a section headed "week N" with
				// ssWeek's summed report. For example, sessions in weeks 10, 10 and 11 give a week
				// 10 section with two rows, and week 11 is still pending when the loop ends.
				if(week != currentWeek) {
					if(currentSessions.size() > 0) {
						adapterOK.addSection(weekstring + String.valueOf(currentWeek) + "\n" + ServiceSession.getReport(realm, getActivity(), ssWeek, true, false, false, mbIsHhmm, false, false, mbIsKilometers, false, mbCustom1, mbCustom2, mbCustom3, true, mbSimplifiedReport), new SessionArrayAdapter(getActivity(), R.layout.daily_row, currentSessions, bMonth, mbIsHhmm, mbIsKilometers, mbCustom1, mbCustom2, mbCustom3, mbSimplifiedReport));
					}
					
					currentWeek = week;
					currentSessions = new ArrayList<ServiceSession>();
					
					ssWeek = new ServiceSession();
				}
				
				currentSessions.add(session);
				// ssWeek accumulates the week's totals for the section header, while
				// currentSessions holds its rows.
				ssWeek.add(session);
			}
			// The loop never closes the last group, so it is flushed here.
			if(currentSessions.size() > 0) {
				adapterOK.addSection(weekstring + String.valueOf(currentWeek) + "\n" + ServiceSession.getReport(realm, getActivity(), ssWeek, true, false, false, mbIsHhmm, false, false, mbIsKilometers, false, mbCustom1, mbCustom2, mbCustom3, true, mbSimplifiedReport), new SessionArrayAdapter(getActivity(), R.layout.daily_row, currentSessions, bMonth, mbIsHhmm, mbIsKilometers, mbCustom1, mbCustom2, mbCustom3, mbSimplifiedReport));
			}
		}
		
		// also add "old session"
		
		// get last month
		Calendar cal = ServiceReportManager.getThreeLastMonthStartDate();
		// start month before
		cal.add(Calendar.MONTH, -1);
		Calendar sec = GregorianCalendar.getInstance();
		
		YearReport yr;
		int iYear;
		int iMonth;
		
		// The month before the window start is converted into a service year and a service-month
		// index, so the walk begins just before the recent range.
		sec.setTime(ServiceReportManager.date2ServiceYear(cal.getTime()));
		final int year = sec.get(Calendar.YEAR);
		
		// cal is forced to be from the last month
		iYear = year;
		iMonth = ServiceReportManager.month2ServiceMonth(cal.get(Calendar.MONTH) + 1);
		
		sec = GregorianCalendar.getInstance();
		// The day is fixed to 1 so that setting the month below cannot roll over, as the 31st
		// would in a 30-day month.
		sec.set(Calendar.DAY_OF_MONTH, 1);
		
		// Walks the years backwards and stops at the first year the manager reports as empty.
		while(!(yr = ServiceReportManager.getInstance(realm).getServiceYear(realm, iYear)).isYearEmpty()) {
			
			currentSessions = new ArrayList<ServiceSession>();
			
			// Counts months down to 1, newest first, and skips months with empty reports. The
			// first year starts at the month before the window, and later years start at 12.
			for( ; iMonth > 0; iMonth--) {
				if(!yr.getMonthReport(ServiceReportManager.serviceMonth2Month(iMonth)).isMonthReportEmpty()) {
					
					sec.set(Calendar.YEAR, ServiceReportManager.serviceYear2Year(iYear, ServiceReportManager.serviceMonth2Month(iMonth)));
					// The service month is converted back to a calendar month; the -1 is needed
					// because Calendar months are zero-based.
					sec.set(Calendar.MONTH, ServiceReportManager.serviceMonth2Month(iMonth) - 1);
					
					// add session
					ServiceSession session = new ServiceSession(yr.getMonth(ServiceReportManager.serviceMonth2Month(iMonth)));
					session.setDate(sec.getTime());
					currentSessions.add(session);
				}
			}
			
			if(currentSessions.size() > 0) {
				// There is no adapter yet when the last three months held no sessions.
				if(adapterOK == null) {
					adapterOK = new SeparatedListAdapter(getActivity(), R.layout.list_header);
				}
				adapterOK.addSection(getString(R.string.daily_old) + " " + String.valueOf(iYear), new SessionArrayAdapter(getActivity(), R.layout.daily_row, currentSessions, true, mbIsHhmm, mbIsKilometers, mbCustom1, mbCustom2, mbCustom3, mbSimplifiedReport));
			}
			
			iMonth = 12;
			iYear--;
		}
		
		if(adapterOK != null) {
			// The position is captured before the adapter is swapped and reapplied after, so a
			// rebuild does not jump back to the top.
			saveListPos();
			mlstSessions.setAdapter(adapterOK);
			restoreListPos();
			mlstSessions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
					// Only rows with non-negative ids open the editor.
					if(id >= 0) {
						// Open the selected report for editing.
						Intent i = new Intent(getActivity(), AddReportTime.class);
				        HelpFunctions.debugLog("Starting att to report dialog 4");
		        		i.putExtra("IsUpdate", true);
		        		
		        		// Stored before the editor starts, so onActivityResult can find the
		        		// session this edit replaces.
		        		miEditSession = id;
	
		        		Calendar threeMonthDate = ServiceReportManager.getThreeLastMonthStartDate();
		            	Calendar timeDate = GregorianCalendar.getInstance();
		            	timeDate.setTimeInMillis(id);
		            	
		            	Date tempDate = new Date(id);
		            	ServiceSession session;
		            	
		            	// For an old month, the editor gets a session built from the month record
		            	// and dated at the row's date, with OnlyMonths set.
		            	if (timeDate.before(threeMonthDate))
		            	{
		            		session = new ServiceSession(ServiceReportManager.getInstance(realm).getServiceYear(realm, tempDate).getMonth(tempDate));
		            		session.setDate(tempDate);
	        				i.putExtra("Session", Parcels.wrap(session));
	        				i.putExtra("OnlyMonths", true);
		            	}
		            	else
		            	{
		            		session = findRecentSession(tempDate);
		            		
		            		// No matching recent session means the editor is not opened.
		            		if (session == null) // Non-existing reports
		            		{
		            			return;
		            		}
		            		
		            		if (session == null) // Shouldn't happen
		            		{
		            			throw new RuntimeException();
		            		}
		            		
		            		session = new ServiceSession(session); 
		        			i.putExtra("Session", Parcels.wrap(session));
		            	}
		        		
		        		// 42 is the request code handled in onActivityResult.
		        		startActivityForResult(i, 42);
					}
				}
			});
		} else {
			if(mlstSessions.getAdapter() != null) {
				// Delete adapter.
				mlstSessions.setAdapter(null);
			}
		}
	}
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		switch(requestCode) {
			case 42: // edit one session

				if(resultCode == Activity.RESULT_OK) {
					if(((MinistryAssistant) getActivity().getApplication()).hasPermissionToTrack()) {
			            Bundle params = new Bundle();
			            params.putString("item_id", "EditReport_daily_list");
			            params.putString("item_name", "EditReport_daily_list");
			            params.putString("content_type", "action");
			            
			            ((BaseActivity) getActivity()).getTracker().logEvent("select_content", params);
					}
					
					// The edited session comes back from the editor; the one it replaces is looked
					// up again from miEditSession by the same three-month rule as onItemClick.
					ServiceSession tmp = Parcels.unwrap(data.getParcelableExtra("Session"));
					Date sD = new Date(miEditSession);
					
					Calendar threeMonthDate = ServiceReportManager.getThreeLastMonthStartDate();
	            	Calendar timeDate = GregorianCalendar.getInstance();
	            	timeDate.setTimeInMillis(miEditSession);
	            	
	            	ServiceSession session;
	            	
	            	if (timeDate.before(threeMonthDate))
	            	{
	            		session = new ServiceSession(ServiceReportManager.getInstance(realm).getServiceYear(realm, sD).getMonth(sD));
	            		session.setDate(sD);
	            	}
	            	else
	            	{
	            		session = findRecentSession(sD);
	            	}
					
					if(session != null) {
						// The old session is removed first, and the edited one is added only if it
						// has content or a comment, so saving an emptied session deletes it. The
						// edited session goes into the year of its own date, which may differ from
						// the old one.
						ServiceReportManager.getInstance(realm).getServiceYear(realm, session.getDate()).removeServiceSession(session);
						
						if(!tmp.isSessionEmpty() || tmp.hasComment()) {
							ServiceReportManager.getInstance(realm).getServiceYear(realm, tmp.getDate()).addServiceSession(tmp);
						}
						listener.onReportUpdated();
						updateSessionList();
						HelpFunctions.updateReportWidget(getContext());
					}
					
					// The widget is refreshed even when no stored session matched.
					HelpFunctions.updateReportWidget(getContext());
				}
				break;
			
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * The session of this day in the last three months. Falls back to a date comparison. When
	 * several sessions match, the last one wins.
	 */
	private ServiceSession findRecentSession(Date date) {
		ServiceSession session = ServiceReportManager.getInstance(realm).getLastThreeMonthSession(realm, date);
		if (session == null) // Look for a session with a matching date
		{
			// If neither lookup matches, this returns null, which callers treat as nothing to edit
			// or replace.
			DateCompare dc = new DateCompare();
			for (ServiceSession s : ServiceReportManager.getInstance(realm).getLastThreeMonths(realm, true))
			{
				if (dc.compare(s.getDate(), date) == 0)
				{
					session = s;
				}
			}
		}
		return session;
	}

	private void saveListPos() {
		View v;
		// Saves the first visible position and its top pixel offset, so a partly scrolled row
		// comes back at the same place.
		miSavedIndex = mlstSessions.getFirstVisiblePosition();
		v = mlstSessions.getChildAt(0);
		miSavedTop = (v == null) ? 0 : (v.getTop());
	}
	
	private void restoreListPos() {
		// Index 0 is not restored, so the list is left at its default position.
		if(miSavedIndex > 0) {
			mlstSessions.setSelectionFromTop(miSavedIndex, miSavedTop);
		}
	}
}
