/*
 * Lets the user pick one person or one territory visit, stamps it with the map position that was
 * passed in, then returns RESULT_OK and finishes. The mode, territory id and position come from
 * saved state or intent extras under the keys Territory, Type and Position, and
 * onSaveInstanceState writes them back under the same keys. updateList rebuilds the ListView on
 * start and whenever the radio group changes. Person mode groups persons by suburb and sorts each
 * group with sortBookmarkList. Territory mode nests VisitArrayAdapter lists per street, with
 * buildings and multi-visit addresses split by floor through getVisitAdapter. In territory mode
 * each row carries street, address and visit indices as view tags, and the click handler uses them
 * to find the visit again in mTerritory.
 */
package com.caldanix.fieldservice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.adapters.PersonSearchArrayAdapter;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.RealmHelper;
import com.caldanix.fieldservice.internal.Address;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.Person;
import com.caldanix.fieldservice.internal.Street;
import com.caldanix.fieldservice.internal.Territory;
import com.caldanix.fieldservice.internal.Visit;
import com.caldanix.fieldservice.internal.VisitInfo;
import com.caldanix.fieldservice.ui.MinistryAssistantDialogActivity;
import com.caldanix.fieldservice.ui.MixedListAdapter;
import com.caldanix.fieldservice.ui.SeparatedListAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class SelectItemToTagDlg extends MinistryAssistantDialogActivity {
	
	/**
	 * Loaded from the database by id; in territory mode the row tags are indices into its streets,
	 * addresses and visits.
	 */
	private Territory 					mTerritory;
	private ListView						mlstItemsToTag;
	/**
	 * Selects the list mode; 0 means no mode was given, and onCreate stops before building any
	 * layout.
	 */
	private int								meShowType = 0;
	/**
	 * Position written onto whichever person or visit the user clicks; it may be null if neither
	 * extras nor saved state supplied it.
	 */
	private LatLng							mPosition;
	/**
	 * True when the all-items radio button is checked; otherwise items that already have a
	 * position are filtered out of both lists.
	 */
	private	boolean					mbAddAll;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent startIntent = getIntent();

		// Saved state takes precedence over the launching intent, so a recreated activity keeps
		// its mode and position even if the extras differ.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("Territory") && mTerritory == null) {
				mTerritory = MinistryManager.getInstance(realm).getTerritory(savedInstanceState.getLong("Territory"));
			}
			if (savedInstanceState.containsKey("Type"))
				meShowType = savedInstanceState.getInt("Type");
			if (savedInstanceState.containsKey("Position"))
				mPosition = savedInstanceState.getParcelable("Position");
		} else {
			if (mTerritory == null && startIntent.hasExtra("Territory")) {
				mTerritory = MinistryManager.getInstance(realm).getTerritory(startIntent.getLongExtra("Territory", -1));
			}
			if (startIntent.hasExtra("Type"))
				meShowType = startIntent.getIntExtra("Type", 0);
			if (startIntent.hasExtra("Position"))
				mPosition = startIntent.getParcelableExtra("Position");
		}
		
		// type 3 lists the visits of the territory, any other non-zero type lists persons
		if (meShowType == 3)
			if (HelpFunctions.restartIfNull(mTerritory, this)) return;
		
		if (meShowType == 0) {
			// With no mode there is nothing to list, so the activity is handed to restartIfNull
			// and the rest of onCreate is skipped.
			HelpFunctions.restartIfNull(null, this);
			return;
		}
		
		setContentView(2131493102);
		mbAddAll = false;
		((RadioGroup) findViewById(R.id.rbgTagType)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Changing the filter rebuilds the whole adapter tree instead of filtering the
				// existing rows.
				mbAddAll = checkedId == R.id.rbTagAll;
				updateList();
			}
		});
		mlstItemsToTag = (ListView) findViewById(R.id.lstItemsToTag);
		// Builds the first list; mbAddAll was reset to false just above, so initially only items
		// without a position are shown.
		updateList();
	}
	
	/**
	 * Groups visits into one section per run of equal floor values, with the heading built from
	 * type, " - " and the floor string. Runs are consecutive, so floors [0,0,1,2,2] give three
	 * sections, while [0,1,0] repeats the floor 0 heading. A run whose visits are all filtered out
	 * adds no section.
	 */
	private BaseAdapter getVisitAdapter(List<Visit>visits, String type, int streetIx) {
		SeparatedListAdapter visitsAdapter = new SeparatedListAdapter(this, 2131492925);
		int floorType = 0;
		ArrayList<Visit> remainingVisits = new ArrayList<Visit>();
		String separator = "";
		if (type != null && type.length() != 0)
			separator = " - ";
		for (Visit v : visits) {
			// floorType starts at 0, so a first visit on floor 0 opens no new run; a first visit
			// on floor 1 only discards the still-empty list.
			if (floorType != v.getFloor()) {
				if (remainingVisits.size() > 0) {
					visitsAdapter.addSection(type + separator + HelpFunctions.getFloorString(this, floorType), new VisitArrayAdapter(this, 2131493128, remainingVisits, streetIx));
				}
				remainingVisits = new ArrayList<Visit>();
				floorType = v.getFloor();
			}
			if (mbAddAll || v.getPosition() == null)
				remainingVisits.add(v);
		}
		// Flushes the last run, which the loop itself never closes.
		if (remainingVisits.size() > 0) {
			visitsAdapter.addSection(type + separator + HelpFunctions.getFloorString(this, floorType), new VisitArrayAdapter(this, 2131493128, remainingVisits, streetIx));
		}
		return visitsAdapter;
	}
	
	private void updateList() {
		if (meShowType != 3) {
			//person list
	        TreeSet<String>	allSuburbs;
	        ArrayList<ArrayList<Person>> fullPersonList = new ArrayList<ArrayList<Person>>();
	        ArrayList<Person>	remainingPersons;
			MinistryManager localDB;
			boolean bNothingToShow;

			localDB = MinistryManager.getInstance(realm);
			// The case-insensitive comparator collapses suburbs such as "Oak" and "oak" into one
			// key, the spelling inserted first.
			allSuburbs = new TreeSet<String>(new TerritoryTab.CaseInsensitiveComparator());
			for (Person p : localDB.getPersons(realm)) {
				allSuburbs.add(p.getSuburb());
			}
			remainingPersons = new ArrayList<Person>();
			for (String suburb : allSuburbs) {
				ArrayList<Person> suburbList = new ArrayList<Person>();
				// The full person list is scanned once per suburb, so persons whose suburb matches
				// case-insensitively land in the same group.
				for (Person p : localDB.getPersons(realm)) {
					if (!mbAddAll && p.getPosition() != null)
						continue;
					if (p.getSuburb().compareToIgnoreCase(suburb) == 0) {
						// Persons with an empty suburb are gathered separately and appended after
						// all named suburbs, so they always form the last section.
						if (suburb.length() == 0)
							remainingPersons.add(p);
						else
							suburbList.add(p);
					}
				}
				if (suburb.length() > 0 && suburbList.size() > 0)
					fullPersonList.add(suburbList);
			}
			if (remainingPersons.size() > 0)
				fullPersonList.add(remainingPersons);
			// Only non-empty lists are ever added to fullPersonList, so this loop effectively
			// tests whether fullPersonList has any entry.
			bNothingToShow = true;
			for (ArrayList<Person> personList : fullPersonList) {
				if (personList.size() > 0) {
					bNothingToShow = false;
					break;
				}
			}
			if (bNothingToShow == false) {
				//sort each suburb list by the date of the latest visit
				sortBookmarkList(fullPersonList);
				SeparatedListAdapter adptAllPersons = new SeparatedListAdapter(this, 2131493009);
				for (ArrayList<Person> personList : fullPersonList) {
					// The heading is taken from the first person's suburb; an empty suburb gets a
					// fixed string resource instead.
					if (personList.size() > 0 && personList.get(0).getSuburb().length() > 0)
						adptAllPersons.addSection(personList.get(0).getSuburb(), new PersonSearchArrayAdapter(this, personList));
					else
						adptAllPersons.addSection(getString(2131821584), new PersonSearchArrayAdapter(this, personList));					
				}
				
				mlstItemsToTag.setAdapter(adptAllPersons);
				mlstItemsToTag.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The item comes from the SeparatedListAdapter, so position is counted
						// across all sections and headings together.
						Person selectedPerson = (Person) parent.getAdapter().getItem(position);
						if (selectedPerson != null) {
							selectedPerson.setPosition(mPosition);
						}
						// An unmanaged person is copied into Realm in a write transaction so the
						// new position is stored; a managed one is updated in place by
						// setPosition.
						if (selectedPerson != null && !selectedPerson.isManaged()) {
							RealmHelper.write(new RealmHelper.Writer() {
								@Override
								public void write() {
									realm.copyToRealmOrUpdate(selectedPerson);
								}
							});
						}
						setResult(RESULT_OK);
						finish();
					}
				});
			} else {
				// Clearing the adapter and listener leaves an empty list with nothing clickable
				// when no person passes the filter.
				mlstItemsToTag.setAdapter(null);
				mlstItemsToTag.setOnItemClickListener(null);
			}
			return;
		}
		
		if (meShowType == 3) {
			int streetIx = 0;
			SeparatedListAdapter adapter = new SeparatedListAdapter(this, 2131493009);
			// streetIx counts every street, including those that end up with no section, so it
			// stays equal to the index in mTerritory.getStreets() that the click handler uses.
			for (Street s : mTerritory.getStreets()) {
				MixedListAdapter mixedListAdapter = new MixedListAdapter();
				ArrayList<Visit> remainingVisits = null;
				for (Address a : s.getAddresses()) {
					List<Visit> visits = a.getVisits();
					// Plain addresses with one visit are pooled into a single flat run. A building
					// or an address with several visits flushes the pool and gets its own
					// floor-grouped adapter. For A(1 visit), B(1), C(building), D(1) the street
					// shows [A,B], then C's floors, then [D]. Addresses with no visits are skipped
					// without breaking a run.
					if (!a.isBuilding() && visits.size() <= 1) {
						if (visits.isEmpty())
							continue;
						Visit v = visits.get(0);
						// The run list is created even when its visit is filtered out; the size
						// checks below keep an empty run from becoming an adapter.
						if (remainingVisits == null)
							remainingVisits = new ArrayList<Visit>();
						if (mbAddAll || v.getPosition() == null)
							remainingVisits.add(v);
					} else {
						if (remainingVisits != null && remainingVisits.size() > 0) {
							mixedListAdapter.addAdapter( new VisitArrayAdapter(this, 2131493128, remainingVisits, streetIx) );
							remainingVisits = null;
						}
						
						mixedListAdapter.addAdapter(getVisitAdapter(visits, a.getName(), streetIx));
					}
				}
				if (remainingVisits != null && remainingVisits.size() > 0) {
					mixedListAdapter.addAdapter( new VisitArrayAdapter(this, 2131493128, remainingVisits, streetIx) );
				}
				// A street whose visits are all filtered out gets no section heading.
				if (mixedListAdapter.getCount() > 0) {
					adapter.addSection(s.getName(), mixedListAdapter);	
				}
				streetIx++;
			}
				
			mlstItemsToTag.setAdapter(adapter);
			mlstItemsToTag.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
						// These three tags are set by VisitArrayAdapter.getView and must use the
						// same tag ids, or the casts here fail.
						int streetIx = (Integer)v.getTag(2131296334);
						int addrIx = (Integer)v.getTag(2131296258);
						int visitIx = (Integer)v.getTag(2131296344);
						
						Address addrDetail = mTerritory.getStreets().get(streetIx).getAddresses().get(addrIx);
						Visit detailVisit = addrDetail.getVisits().get(visitIx);
						
						detailVisit.setPosition(mPosition);
						// A householder id of 0 means no person is linked; otherwise that person
						// is tagged with the same position as the visit.
						if (detailVisit.getHouseHolder() != 0) {
							Person per = MinistryManager.getInstance(realm).getPerson(realm, detailVisit.getHouseHolder());
							if (per != null) {
								per.setPosition(mPosition);
							}
							if (per != null && !per.isManaged()) {
								RealmHelper.write(new RealmHelper.Writer() {
									@Override
									public void write() {
										realm.copyToRealmOrUpdate(per);
									}
								});
							}
						}
						setResult(RESULT_OK);
						finish();					
					}
				});		
			return;
		}
	}
	
	/**
	 * Sorts each group in place by the date of its first VisitInfo entry, earliest first. A person
	 * with no info compares as older than any dated one, so never-visited persons come first. For
	 * dates 5 March, none and 1 March the order becomes none, 1 March, 5 March.
	 */
	private void sortBookmarkList(ArrayList<ArrayList<Person>> allBookmarks) {
		Iterator<ArrayList<Person>> itAllBM = allBookmarks.iterator();
		Comparator<Person> dateComp = new Comparator<Person>() {
			@Override
			public int compare(Person lhs, Person rhs) {
				Date lDate = null;
				Date rDate = null;
				List<VisitInfo> visits = lhs.getInfo();
				if (visits != null && visits.size() > 0) {
					lDate = visits.get(0).getVisitDate();
				}
				visits = rhs.getInfo();
				if (visits != null && visits.size() > 0) {
					rDate = visits.get(0).getVisitDate();
				}				
				if (lDate == null && rDate == null)
					return 0;
				else if (lDate == null && rDate != null)
					return -1;
				else if (lDate != null && rDate == null)
					return 1;
				else
					return lDate.compareTo(rDate);
			}
		};	
		
		while (itAllBM.hasNext()) {
			ArrayList<Person> curList = itAllBM.next();
			Collections.sort(curList, dateComp);
		}		
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// In territory mode state is written only when a territory is loaded. Without one,
		// restartIfNull handles the activity and no keys are saved.
		if (meShowType != 3 || HelpFunctions.restartIfNull(mTerritory, this) == false) {
			if (mTerritory != null)
				savedInstanceState.putLong("Territory", mTerritory.getId());
			savedInstanceState.putInt("Type", meShowType);
			if (mPosition != null)
				savedInstanceState.putParcelable("Position", mPosition);
		}
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// This runs after onCreate, so the territory is only looked up again if onCreate did not
		// already load it.
		if (savedInstanceState.containsKey("Territory") && mTerritory == null) {
			mTerritory = MinistryManager.getInstance(realm).getTerritory(savedInstanceState.getLong("Territory"));
		}
		if (savedInstanceState.containsKey("Type"))
			meShowType = savedInstanceState.getInt("Type");
		if (savedInstanceState.containsKey("Position"))
			mPosition = savedInstanceState.getParcelable("Position");
	}	
	
	/**
	 * Shows visits of one street; streetIndex is that street's position in mTerritory, used to
	 * compute the row tags. Only territory mode creates it.
	 */
	class VisitArrayAdapter extends ArrayAdapter<Visit> {
		Activity context;
		ArrayList<Visit> items;
		int 	layoutId;
		int		streetIndex;

		VisitArrayAdapter(Activity context, int layoutId, ArrayList<Visit> items, int streetIndex) {
			super(context, layoutId, items);
			this.items = items;
			this.layoutId = layoutId;
			this.streetIndex = streetIndex;
			this.context = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			AddressViewHolder addrView;
			
			if (row == null) {
				addrView = new AddressViewHolder();
				row = context.getLayoutInflater().inflate(layoutId, null, true);
				addrView.strStreet = (TextView) row.findViewById(R.id.strDetailStreetForList);
				addrView.strDate = (TextView) row.findViewById(R.id.strDetailVisitDateForList);
				addrView.strInfo = (TextView) row.findViewById(R.id.strDetailInfoForList);
				addrView.strAge = (TextView) row.findViewById(R.id.strDetailAgeForList);
				addrView.strVisitTimes = (TextView) row.findViewById(R.id.strDetailVisitTimesForList);
				addrView.imgHouseholder = (ImageView) row.findViewById(R.id.imgDetailPersonListPic);
				addrView.imgVisitType = (ImageView) row.findViewById(R.id.imgDetailVisitTypeForList);
				addrView.imgMapPin = (ImageView) row.findViewById(R.id.imgDetailMapPin);
				row.setTag(addrView);
			} else {
				// Recycled rows carry their view holder in the plain tag, so findViewById runs
				// only when a row is first inflated.
				addrView = (AddressViewHolder) convertView.getTag();
			}
			Visit visit = null;
			visit = items.get(position);
			if (visit != null) {
				if (visit.getPosition() != null)
					addrView.imgMapPin.setVisibility(ImageView.VISIBLE);
				else
					addrView.imgMapPin.setVisibility(ImageView.GONE);
				long householderID = visit.getHouseHolder();
				// Visits without a name show the address name. A named visit at a non-building
				// address shows both, e.g. "12 Main St, Smith", while at a building only the visit
				// name is shown.
				if (visit.getName() == null || visit.getName().length() == 0) {
					addrView.strStreet.setText(visit.getParent().getName());
				} else {
					if (visit.getName() != null && visit.getName().length() > 0 && !visit.getParent().isBuilding())
						addrView.strStreet.setText(visit.getParent().getName() + ", " + visit.getName());
					else
						addrView.strStreet.setText(visit.getName());
				}
				// Visit type 5 shows no date; every other type shows the date, a newline and the
				// short time.
				if (visit.getVisitType() != 5) {
					addrView.strDate.setText(DateFormat.getDateInstance().format(visit.getDate()) + "\n" + DateFormat.getTimeInstance(DateFormat.SHORT ).format(visit.getDate()));
				} else 
					addrView.strDate.setText("");
				// these visit types are shown struck through
				if (visit.getVisitType() == 3 ||
						visit.getVisitType() == 10 ||
						visit.getVisitType() == 7 ||
						visit.getVisitType() == 16 ||
						visit.getVisitType() == 8) {
					addrView.strStreet.setPaintFlags(addrView.strStreet.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					addrView.strDate.setPaintFlags(addrView.strDate.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					// Rows are recycled, so the strike-through flag must be cleared explicitly, or
					// a reused row would keep it from an earlier visit.
					addrView.strStreet.setPaintFlags(addrView.strStreet.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
					addrView.strDate.setPaintFlags(addrView.strDate.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
				}
				
				Person householder = householderID != 0 ? MinistryManager.getInstance(realm).getPerson(realm, householderID) : null;
				if (householder != null) {
					// The info line shows the first VisitInfo entry, and the counter below shows
					// how many entries exist; the counter is hidden when there are none.
					if (householder.getInfo().size() > 0)
						addrView.strInfo.setText(householder.getInfo().get(0).toString());
					else
						addrView.strInfo.setText("");
					addrView.imgHouseholder.setImageResource(getHouseholderImage(visit));
					if (householder.getInfo() != null && householder.getInfo().size() > 0) {
						addrView.strVisitTimes.setText(String.valueOf(householder.getInfo().size()));
						addrView.strVisitTimes.setVisibility(TextView.VISIBLE);
					} else
						addrView.strVisitTimes.setVisibility(TextView.GONE);
					addrView.strAge.setText(Integer.toString(householder.getAge()));
					addrView.imgHouseholder.setVisibility(ImageView.VISIBLE);
					addrView.strAge.setVisibility(TextView.VISIBLE);
				} else {
					addrView.imgHouseholder.setVisibility(ImageView.GONE);
					addrView.strAge.setVisibility(TextView.GONE);
					addrView.strVisitTimes.setVisibility(TextView.GONE);
					addrView.strInfo.setText("");
				}
				addrView.imgVisitType.setImageResource(getVisitType(visit));
				
				// store the indices so the click handler can find the visit again
				row.setTag(2131296334, this.streetIndex);
				Address curAddr = visit.getParent();
				Street curStreet = mTerritory.getStreets().get(this.streetIndex);
				// indexOf gives -1 when the address or visit is not in the territory at that
				// street index, and the click handler would then fail on get(-1).
				int addrIx = curStreet.getAddresses().indexOf(curAddr);
				int visitIx = curAddr.getVisits().indexOf(visit);
				row.setTag(2131296258, addrIx);
				row.setTag(2131296344, visitIx);
			}
			return row;
		}
		
		/**
		 * Falls back to a default image when no person is found or the person's type is neither 0
		 * nor 3.
		 */
		protected int getHouseholderImage(Visit info) {
			int imgHouseholder = 2131231175;
			long householdID = info.getHouseHolder();
			Person curPerson = MinistryManager.getInstance(realm).getPerson(realm, householdID);
			if (curPerson == null)
				return imgHouseholder;
			switch (curPerson.getType()) {
			case 0:
				imgHouseholder = 2131231054;
				break;
			case 3:
				imgHouseholder = 2131230999;
				break;
			default:
				break;
			}
			return imgHouseholder;
		}
		
		/**
		 * Maps each listed visit type to a drawable; any type not listed, such as 5 or 9, keeps
		 * the default image.
		 */
		protected int getVisitType(Visit info) {
			int nVisitType = 2131231070;
			switch (info.getVisitType()) {
			case 0:
				nVisitType = 2131231162;
				break;
			case 1:
				nVisitType = 2131231049;
				break;
			case 2:
				nVisitType = 2131230897;
				break;
			case 3:
				nVisitType = 2131231307;
				break;
			case 4:
				nVisitType = 2131231409;
				break;
			case 6:
				nVisitType = 2131231389;
				break;
			case 7:
				nVisitType = 2131231040;
				break;
			case 8:
				nVisitType = 2131231348;
				break;
			case 10:
				nVisitType = 2131231047;
				break;
			case 11:
				nVisitType = 2131231312;
				break;
			case 12:
				nVisitType = 2131231383;
				break;
			case 13:
				nVisitType = 2131231168;
				break;
			case 14:
				nVisitType = 2131231493;
				break;
			case 15:
				nVisitType = 2131231285;
				break;
			case 16:
				nVisitType = 2131231155;
				break;
			case 17:
				nVisitType = 2131231352;
				break;
			default:
				break;
			}
			return nVisitType;
		}
	}
	
	/**
	 * Caches the child views of one inflated row so getView can refill recycled rows without
	 * looking them up again.
	 */
	static class AddressViewHolder {
		ImageView imgHouseholder;
		TextView strStreet;
		TextView strDate;
		TextView strInfo;
		ImageView imgMapPin;
		ImageView imgVisitType;
		TextView strAge;
		TextView strVisitTimes;
	}
}
