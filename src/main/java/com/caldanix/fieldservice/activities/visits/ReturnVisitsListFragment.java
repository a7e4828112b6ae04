/*
 * Shows the filtered persons as collapsible sections, one row per person, and forwards user
 * actions to the host activity. onAttach opens a Realm and takes the host as both listeners,
 * onCreateView builds the list, and onDetach closes that Realm, so every person lookup by key
 * through MinistryManager happens between those calls. populatePersonList, and later notifyData,
 * rebuild lstSections from the shared PersonFilteredArray; the adapter holds that same list
 * object, so clearing and refilling it changes what the list shows. Child clicks, the two row
 * buttons and context-menu requests each resolve a person from a stored key and hand it to
 * OnListFragmentListener.
 */
package com.caldanix.fieldservice.activities.visits;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.FractionalTouchDelegate;
import com.caldanix.fieldservice.helpfunctions.ShareUtils;
import com.caldanix.fieldservice.helpfunctions.UIHelpers;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.VisitInfo;
import com.caldanix.fieldservice.ui.DelegatingRelativeLayout;
import com.caldanix.fieldservice.ui.expandablelistview.FloatingGroupExpandableListView;
import com.caldanix.fieldservice.ui.expandablelistview.WrapperExpandableListAdapter;
import com.caldanix.fieldservice.ui.sectionlistview.SectionListView;

import io.realm.Realm;
import io.realm.RealmObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReturnVisitsListFragment extends Fragment {
	private OnListFragmentListener listener;
	private TagFilterDialog.OnTagsSetListener tagListener;
	/**
	 * Sections in display order; SectionArrayAdapter reads this very list, so it is cleared and
	 * refilled in place rather than replaced.
	 */
	final List<GroupItem> lstSections = new ArrayList<GroupItem>();
	private FloatingGroupExpandableListView mlwSectionList = null;
	/**
	 * Milliseconds of the last context-menu request; onChildClick ignores clicks that come less
	 * than 1000 ms after it.
	 */
	private long time = 0;
	/**
	 * Opened in onAttach and closed in onDetach; every person lookup in this fragment goes through
	 * it.
	 */
	Realm realm;

	@Override
	public void onAttach(Context minContext) {
		super.onAttach(minContext);
		realm = Realm.getDefaultInstance();
		// The host must implement both OnListFragmentListener and
		// TagFilterDialog.OnTagsSetListener; the first is checked and reported with a
		// ClassCastException, the second is cast directly.
		if( minContext instanceof OnListFragmentListener ) {
			listener = (OnListFragmentListener) minContext;

		} else {
			throw new ClassCastException( minContext.toString() + " must implemenet " + "OnListFragmentListener");
		}
		tagListener = (TagFilterDialog.OnTagsSetListener) minContext;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			// Crashlytics failures are swallowed so that logging cannot stop the view from being
			// built.
			FirebaseCrashlytics.getInstance().log("Start ReturnVisitsList");
		} catch (Exception e) {
			;
		}

		try {
			MinistryManager manager = MinistryManager.getInstance(realm);
			// Without a MinistryManager there is nothing to list, so the placeholder layout is
			// returned instead.
			if (manager == null) {
				return inflater.inflate(R.layout.empty_layout_maps, container, false);
			}

			View lytRoot = inflater.inflate(R.layout.returnvisitslistfragment, container, false);

			mlwSectionList = (FloatingGroupExpandableListView)lytRoot.findViewById(R.id.SectionListView);

			View emtpyView = lytRoot.findViewById(R.id.EmptySectionListView);
			View emptyViewExplanation = lytRoot.findViewById(R.id.EmptySectionListExplaination);
			View emptyViewFilter = lytRoot.findViewById(R.id.btnClearFilters);
			List<Person> personList = MinistryManager.getInstance(realm).getPersons(realm);
			// With no persons at all, the empty view hides its explanation (keeping its space) and
			// removes the clear-filters button; otherwise both stay visible.
			if (personList.size() == 0) {
				emptyViewExplanation.setVisibility(View.INVISIBLE);
				emptyViewFilter.setVisibility(View.GONE);
			}

			mlwSectionList.setEmptyView(emtpyView);

			// Tapping the empty view asks the host to add a return visit.
			emtpyView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(listener != null) {
						listener.onAddReturnVisit();
					}
				}
			});

			emptyViewFilter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Clearing filters goes through the host: archived persons are hidden again
					// and all tags are dropped.
					tagListener.onShowArchiveChanged(false);
					tagListener.onClearAllTags();
				}
			});

			// Must run after mlwSectionList is assigned, since it installs the adapter on it; the
			// host is told the list is ready only after that.
			populatePersonList();

			listener.onListInitDone();

			return lytRoot;
		} catch(Exception minEx) {
			// Any failure while building the view is reported and falls through to the placeholder
			// layout below.
			try {
				FirebaseCrashlytics.getInstance().recordException(minEx);
			} catch (Exception e) {
				;
			}
		}
		return inflater.inflate(R.layout.empty_layout_maps, container, false);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// With the listener cleared, the row buttons' null checks skip callbacks after detach; the
		// Realm opened in onAttach is closed here.
		listener = null;
		realm.close();
	}

	// //--------------------------------------------------------------------------------------
	public void notifyData() {
		// Rebuilds the sections the same way populatePersonList does but keeps the installed
		// adapter. The two lists are parallel: entry iN of lstGroups names the section of person
		// iN.
		List<ReturnVisitsTab.PersonItem> lstPersons = ReturnVisitsTab.PersonFilteredArray.getInstance(getActivity()).getPersonList();
		List<String> lstGroups = ReturnVisitsTab.PersonFilteredArray.getInstance(getActivity()).getGroupList();
		lstSections.clear();

		String strCurGroup = "";
		// A new section starts whenever the group name changes, so equal names must be adjacent to
		// share one: groups A, A, B, A give three sections of sizes 2, 1 and 1.
		for (int iN = 0; iN < lstPersons.size(); iN++) {
			if (!lstGroups.get(iN).equals(strCurGroup)) {
				strCurGroup = lstGroups.get(iN);
				lstSections.add(new GroupItem(strCurGroup));
			}
			lstSections.get(lstSections.size()-1).items.add(lstPersons.get(iN));
		}

		// Before onCreateView has assigned mlwSectionList, only lstSections is rebuilt.
		if(mlwSectionList!=null){
			((BaseExpandableListAdapter)mlwSectionList.getExpandableListAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Adapter over lstSections: groups are GroupItems and children are PersonItems. Child ids are
	 * person keys, which onChildClick and the context menu pass to MinistryManager.getPerson; the
	 * ids are not declared stable.
	 */
	private class SectionArrayAdapter extends BaseExpandableListAdapter {
		final Context context;
		final List<GroupItem> items;

		/**
		 * Short day name, put in front of the locale date in each row.
		 */
		SimpleDateFormat dateFormatDayNameOnly = new SimpleDateFormat("EE");

		public SectionArrayAdapter(Context context, List<GroupItem> items) {
			this.context = context;
			this.items = items;
		}

		@Override
		public int getGroupCount() {
			return items.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return items.get(groupPosition).items.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return items.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return items.get(groupPosition).items.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return items.get(groupPosition).items.get(childPosition).key;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupHolder holder = null;
			View rowView = convertView;
			// A header is inflated only when no recycled view is offered; otherwise the views
			// cached in its tag are reused.
			if (rowView == null) {
				holder = new GroupHolder();
				rowView = getActivity().getLayoutInflater().inflate(R.layout.group_item, null, true);

				holder.name = (TextView)rowView.findViewById(R.id.group_item_text);
				holder.expanded = (ImageView) rowView.findViewById(R.id.expanded_image);

				rowView.setTag(holder);
			}
			else {
				holder = (GroupHolder)rowView.getTag();
			}

			holder.name.setText(items.get(groupPosition).name);
			// The plus or minus icon is reset on every bind, so recycled headers follow the
			// current expanded state.
			int indicatorDrawable = isExpanded ? R.drawable.minus : R.drawable.plus;
			holder.expanded.setImageResource(indicatorDrawable);

			return rowView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View rowView = convertView;
			PersonViewHolder holder = null;

			// Everything in this branch, including the click listeners and the column labels, runs
			// only when a row is first inflated; recycled rows keep those labels.
			if (rowView == null) {
				rowView = getActivity().getLayoutInflater().inflate(R.layout.returnvisititem2, null, true);
				holder = new PersonViewHolder();

				holder.strStreet = (TextView) rowView.findViewById(R.id.streetName);
				holder.strPerson = (TextView) rowView.findViewById(R.id.personName);
				holder.strDate = (TextView) rowView.findViewById(R.id.lastDate);
				holder.strInfo = (TextView) rowView.findViewById(R.id.visitInfo);
				holder.strAge = (TextView) rowView.findViewById(R.id.visitAge);
				holder.strMonth1 = (TextView) rowView.findViewById(R.id.month1);
				holder.strMonth2 = (TextView) rowView.findViewById(R.id.month2);
				holder.strMonth3 = (TextView) rowView.findViewById(R.id.month3);
				holder.strMonth4 = (TextView) rowView.findViewById(R.id.month4);
				holder.strMonth5 = (TextView) rowView.findViewById(R.id.month5);
				holder.strMonth6 = (TextView) rowView.findViewById(R.id.month6);
				holder.imgHouseholder = (ImageView) rowView.findViewById(R.id.imgAvatar);
				holder.imgMapPin = (ImageView) rowView.findViewById(R.id.imgMapPin);
				holder.imgBookmark = (ImageView) rowView.findViewById(R.id.imgBookmark);
				holder.imgMoreBtn = (ImageView) rowView.findViewById(R.id.imgMoreOptions);
				holder.strNumVisits = (TextView)rowView.findViewById(R.id.txtNumReturnVisit);

				// The tag holds the key of the person last bound to this row (set further down),
				// so a recycled row acts on its current person.
				holder.imgMoreBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						long personIndex = (long) view.getTag();
						Person person = MinistryManager.getInstance(realm).getPerson(realm, personIndex);

						if (listener != null)
							listener.onPersonLongClicked(person);
					}
				});

				holder.imgBookmark.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						long personIndex = (long) view.getTag();
						Person person = MinistryManager.getInstance(realm).getPerson(realm, personIndex);

						if (listener != null)
							listener.onBookmarkChanged(person);
					}
				});

				// Labels for the six magazine route columns: months before 2018, two-month periods from 2018 on.
				SimpleDateFormat format = new SimpleDateFormat("MMM");

				// Start from the first of the current month; from 2018 on the month is rounded
				// down to an even index, the first month of its two-month pair: index 5 becomes 4,
				// index 4 stays 4.
				Calendar calBase = Calendar.getInstance();
				calBase.set(Calendar.DAY_OF_MONTH, 1);
				if (calBase.get(Calendar.YEAR) >= 2018)
					calBase.set(Calendar.MONTH, calBase.get(Calendar.MONTH) - calBase.get(Calendar.MONTH) % 2);

				// cal is the same object as calBase, so the steps below move both.
				Calendar cal = calBase;

				// Steps back four columns so that the fifth column lands on the current period:
				// two months per step from March 2018 on, one month before. Starting at index 6
				// this ends at index 10 of the previous year, and the columns become indexes 10,
				// 0, 2, 4, 6 and 8.
				for (int i = 0; i < 4; i++) {
					if (cal.get(Calendar.YEAR) > 2018 || (cal.get(Calendar.YEAR) == 2018 && cal.get(Calendar.MONTH) >= 2))
						cal.add(Calendar.MONTH, -2);
					else cal.add(Calendar.MONTH, -1);
				}
				holder.strMonth1.setText(formatMonthPlacement(cal, format));
				// Each step forward is one month before 2018 and two from then on, the same year
				// at which formatMonthPlacement switches to pair labels.
				cal.add(Calendar.MONTH, cal.get(Calendar.YEAR) < 2018 ? 1 : 2);
				holder.strMonth2.setText(formatMonthPlacement(cal, format));
				cal.add(Calendar.MONTH, cal.get(Calendar.YEAR) < 2018 ? 1 : 2);
				holder.strMonth3.setText(formatMonthPlacement(cal, format));
				cal.add(Calendar.MONTH, cal.get(Calendar.YEAR) < 2018 ? 1 : 2);
				holder.strMonth4.setText(formatMonthPlacement(cal, format));
				cal.add(Calendar.MONTH, cal.get(Calendar.YEAR) < 2018 ? 1 : 2);
				holder.strMonth5.setText(formatMonthPlacement(cal, format));
				cal.add(Calendar.MONTH, cal.get(Calendar.YEAR) < 2018 ? 1 : 2);
				holder.strMonth6.setText(formatMonthPlacement(cal, format));

				DelegatingRelativeLayout layoutParent = (DelegatingRelativeLayout) rowView.findViewById(R.id.topLevelParent);
				holder.llParent = layoutParent;
				holder.llParent.setEnlargedView(holder.imgBookmark);

				FractionalTouchDelegate.setupDelegate(rowView.findViewById(R.id.layoutContainer),
						holder.imgMoreBtn, new RectF(0.8f, 0.0f, 1.0f, 0.8f));

				rowView.setTag(holder);
			} else {
				holder = (PersonViewHolder) rowView.getTag();
			}

			// isEmpty is true when there are no groups; then the row is returned without binding.
			if (!isEmpty()) {
				ReturnVisitsTab.PersonItem p = (ReturnVisitsTab.PersonItem)getChild(groupPosition, childPosition);
				Person person = p.person;
				// Keys go on both buttons on every bind, before the validity check, so their
				// listeners always see this row's key.
				holder.imgMoreBtn.setTag(p.key);
				holder.imgBookmark.setTag(p.key);
				// Make sure the person is still a valid realm object.
				if (person != null && RealmObject.isValid(person)) {

					// Counts below 150 are shown as they are; from 150 on a plus is appended, so
					// 150 shows as 150+.
					if(person.getInfo().size() < 150)
						holder.strNumVisits.setText(String.format("%d", person.getInfo().size()));
					else holder.strNumVisits.setText(String.format("%d+", person.getInfo().size()));

					if( person.getPosition() != null )
						holder.imgMapPin.setVisibility(View.VISIBLE);
					else holder.imgMapPin.setVisibility(View.GONE);

					// The apartment is appended in parentheses only to a non-empty address: an
					// address with apartment 4 reads as the address followed by (4).
					String address = person.getAddress();
					if (address != null && address.length() > 0)
						if (person.getApartment() != null && person.getApartment().length() > 0)
							address += " (" + person.getApartment() + ")";

					// The name takes the main line and, without a name, the address moves there;
					// the street line appears only when both exist, so the address is never shown
					// twice.
					String name = person.getName();
					if( name != null && name.length() > 0 ) {
						holder.strPerson.setText(name);
						holder.strPerson.setVisibility(View.VISIBLE);
					} else if( address != null && address.length() > 0) {
						holder.strPerson.setText(address);
						holder.strPerson.setVisibility(View.VISIBLE);
					} else
						holder.strPerson.setVisibility(View.GONE);

					if (name != null && name.length() > 0 &&
							address != null && address.length() > 0 ) {
						holder.strStreet.setText(address);
						holder.strStreet.setVisibility(View.VISIBLE);
					} else
						holder.strStreet.setVisibility(View.GONE);

					// Date and text come from the first VisitInfo in the list; without one the
					// date shows the not-available string and the text is empty.
					Date date = null;

					if (person.getInfo() != null && person.getInfo().size() > 0)
						date = person.getInfo().get(0).getVisitDate();

					if (date != null) {
						String dateString = dateFormatDayNameOnly.format(date) + " " + DateFormat.getDateInstance().format(date);
						holder.strDate.setText(dateString);
					} else
						holder.strDate.setText(getString(R.string.strNA));

					if (person.getInfo() != null && person.getInfo().size() > 0 ) {
						String visitInfo = person.getInfo().get(0).toString();
						// A blank description falls back to the visit type's text when a type is
						// set, and to empty text otherwise.
						if (visitInfo.trim().length() > 0)
							holder.strInfo.setText(visitInfo);
						else {
							if (person.getInfo().get(0).hasVisitType())
								holder.strInfo.setText(ShareUtils.visitTypeToText(getActivity(), person.getInfo().get(0).getVisitType()));
							else
								holder.strInfo.setText("");
						}
					} else
						holder.strInfo.setText("");

					holder.imgHouseholder.setImageResource(UIHelpers.getHouseholderImage(person));

					if (person.isFavorite())
						holder.imgBookmark.setVisibility(View.VISIBLE);
					else holder.imgBookmark.setVisibility(View.INVISIBLE);

					// Six flags, one per column from left to right; an active column is enabled
					// and bold, an inactive one disabled and normal.
					boolean[] activeMonths = person.getMagazineRouteMap();
					holder.strMonth1.setEnabled(activeMonths[0]);
					holder.strMonth1.setTypeface(null, activeMonths[0] ? Typeface.BOLD : Typeface.NORMAL);
					holder.strMonth2.setEnabled(activeMonths[1]);
					holder.strMonth2.setTypeface(null, activeMonths[1] ? Typeface.BOLD : Typeface.NORMAL);
					holder.strMonth3.setEnabled(activeMonths[2]);
					holder.strMonth3.setTypeface(null, activeMonths[2] ? Typeface.BOLD : Typeface.NORMAL);
					holder.strMonth4.setEnabled(activeMonths[3]);
					holder.strMonth4.setTypeface(null, activeMonths[3] ? Typeface.BOLD : Typeface.NORMAL);
					holder.strMonth5.setEnabled(activeMonths[4]);
					holder.strMonth5.setTypeface(null, activeMonths[4] ? Typeface.BOLD : Typeface.NORMAL);
					holder.strMonth6.setEnabled(activeMonths[5]);
					holder.strMonth6.setTypeface(null, activeMonths[5] ? Typeface.BOLD : Typeface.NORMAL);
				} else {
					holder.imgBookmark.setVisibility(View.GONE);
					holder.imgMapPin.setVisibility(View.GONE);
					holder.strPerson.setVisibility(View.GONE);
					holder.strStreet.setVisibility(View.GONE);
					holder.strInfo.setText("");
					holder.strDate.setText("");
					holder.strNumVisits.setText("");
				}
			}

			return rowView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosison) {
			return true;
		}

		/**
		 * After every data change, a list with exactly one section has it expanded; with none or
		 * several, the expansion state is left as it is.
		 */
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();

			// Expand group if there is only one
			if (getGroupCount() == 1)
				mlwSectionList.expandGroup(0);
		}

		class GroupHolder {
			TextView name;
			ImageView expanded;
		}

		/**
		 * Before 2018 returns the short month name; from 2018 on returns one of six fixed labels,
		 * one per two-month pair starting with January and February.
		 */
		String formatMonthPlacement(Calendar cal, SimpleDateFormat format) {
			if (cal.get(Calendar.YEAR) < 2018)
				return format.format(cal.getTime());
			else
				switch (cal.get(Calendar.MONTH)) {
					case Calendar.JANUARY: case Calendar.FEBRUARY:
						return "wp 1";
					case Calendar.MARCH: case Calendar.APRIL:
						return "g 1";
					case Calendar.MAY: case Calendar.JUNE:
						return "wp 2";
					case Calendar.JULY: case Calendar.AUGUST:
						return "g 2";
					case Calendar.SEPTEMBER: case Calendar.OCTOBER:
						return "wp 3";
					case Calendar.NOVEMBER: case Calendar.DECEMBER:
						return "g 3";
				}
			// This should never happen.
			return "";
		}
	}


	static class PersonViewHolder {
		TextView strStreet;
		TextView strPerson;
		TextView strDate;
		TextView strInfo;
		TextView strAge;
		TextView strNumVisits;
		TextView strMonth1;
		TextView strMonth2;
		TextView strMonth3;
		TextView strMonth4;
		TextView strMonth5;
		TextView strMonth6;
		ImageView imgMapPin;
		ImageView imgHouseholder;
		ImageView imgBookmark;
		ImageView imgMoreBtn;
		DelegatingRelativeLayout llParent;
	}

	/**
	 * Adds no menu items; a long press on a person row instead forwards that person to
	 * onPersonLongClicked. The time is stamped first, for every view, so a child click within 1000
	 * ms afterwards is ignored.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		time = System.currentTimeMillis();
		if (v instanceof ExpandableListView) {

			ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
			if (info == null) {
				// We know that it was a long click, but for some reason
				// the data on the item was null.  This will at least stop us
				// from crashing.
				return;
			}

			int type = ExpandableListView.getPackedPositionType(info.packedPosition);
			// Only child rows map to persons and group headers are ignored; info.id is the child
			// id, which the adapter sets to the person key.
			if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				Person person = MinistryManager.getInstance(realm).getPerson(realm, info.id);
				listener.onPersonLongClicked(person);
			}
		} else if (v instanceof SectionListView) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			Person person = MinistryManager.getInstance(realm).getPerson(realm, info.id);
			listener.onPersonLongClicked(person);
		}
		else if (v instanceof ListView) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			Person person = MinistryManager.getInstance(realm).getPerson(realm, info.id);
			listener.onPersonLongClicked(person);
		}
	}


	/**
	 * Implemented by the host activity, which onAttach checks.
	 */
	public interface OnListFragmentListener {
		void onBookmarkChanged(Person person);
		void onPersonLongClicked(Person person);
		void onPersonClicked(Person person);
		void onAddReturnVisit();
		void onListInitDone();
	}

	/**
	 * Builds the sections, wraps the adapter in WrapperExpandableListAdapter and installs it with
	 * click handling and context-menu registration; mlwSectionList must already be assigned.
	 */
	private void populatePersonList() {
		List<ReturnVisitsTab.PersonItem> lstPersons = ReturnVisitsTab.PersonFilteredArray.getInstance(getActivity()).getPersonList();
		List<String> lstGroups = ReturnVisitsTab.PersonFilteredArray.getInstance(getActivity()).getGroupList();
		lstSections.clear();

		String strCurGroup = "";
		for (int iN = 0; iN < lstPersons.size(); iN++) {
			if (!lstGroups.get(iN).equals(strCurGroup)) {
				strCurGroup = lstGroups.get(iN);
				lstSections.add(new GroupItem(strCurGroup));
			}
			lstSections.get(lstSections.size()-1).items.add(lstPersons.get(iN));
		}
		SectionArrayAdapter adapter = new SectionArrayAdapter(getActivity(), lstSections);
		WrapperExpandableListAdapter wrapperAdapter = new WrapperExpandableListAdapter(adapter);
		mlwSectionList.setAdapter(wrapperAdapter);


		mlwSectionList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

				// A click less than 1000 ms after the last context-menu request is ignored.
				if (System.currentTimeMillis() - time < 1000) {
					return false;
				}

				// id contains the id we stored in the Person item when we created it.
				Person person = MinistryManager.getInstance(realm).getPerson(realm, id);
				if (person == null) {
					throw new RuntimeException("Person is null 1. ID: " + String.valueOf(id) );
				}

				// Returning false in both cases leaves the list's own child-click handling in
				// place.
				listener.onPersonClicked(person);
				return false;
			}

		});

		// Registering the list is what routes its long presses to onCreateContextMenu above.
		registerForContextMenu(mlwSectionList);
	}

	/**
	 * One section: its header name and its persons in the order they were added.
	 */
	static class GroupItem {
		public final String name;
		public final List<ReturnVisitsTab.PersonItem> items = new ArrayList<ReturnVisitsTab.PersonItem>();

		public GroupItem(String name) {
			this.name = name;
		}
	}
}
