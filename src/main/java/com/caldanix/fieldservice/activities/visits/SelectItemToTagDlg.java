/*
 * Lets the user pick either one visit of a territory or one person, gives it the map position
 * passed in, and then closes with RESULT_OK. onCreate reads the territory id, the show type and
 * the position from the saved state or from the launching intent, checks them, and builds the list
 * through updateList. updateList runs again whenever the radio group switches between all items
 * and only items without a position. In visit mode, rows are grouped by street and then by
 * building floor, and each row carries street, address and visit indexes as view tags so the click
 * handler can find the visit in mTerritory. In person mode, persons are grouped by suburb and each
 * group is ordered by sortBookmarkList.
 */
package com.caldanix.fieldservice.activities.visits;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantDialogActivity;
import com.caldanix.fieldservice.adapters.MixedListAdapter;
import com.caldanix.fieldservice.adapters.PersonSearchArrayAdapter;
import com.caldanix.fieldservice.adapters.SeparatedListAdapter;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.internal.ministry.VisitInfo;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.utils.comparators.CaseInsensitiveComparator;

import io.realm.RealmObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class SelectItemToTagDlg extends MinistryAssistantDialogActivity {
    /**
     * Bundle and intent key for the territory id; the same key is used by onCreate,
     * onSaveInstanceState and onRestoreInstanceState.
     */
    private static final String TERRITORY = "Territory";
    /**
     * Bundle and intent key for meShowType.
     */
    private static final String TYPE = "Type";
    /**
     * When true the lists include items that already have a position; when false only items whose
     * position is null are shown.
     */
    private boolean mbAddAll;
    private Territory mTerritory;
    // 3 = visits of the territory, 0 = invalid, any other type = persons
    private int meShowType = 0;

    /**
     * Position written to the chosen visit or person; it stays null if neither the saved state nor
     * the intent holds a "Position" entry, and setPosition then receives null.
     */
    private LatLng mPosition;
    private ListView mlstItemsToTag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Saved state takes precedence; the intent is read only when there is no saved state, and
        // a territory that is already loaded is kept.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(TERRITORY) && mTerritory == null) {
                mTerritory = MinistryManager.getInstance(realm).getTerritory(savedInstanceState.getLong(TERRITORY));
            }

            if (savedInstanceState.containsKey(TYPE)) {
                meShowType = savedInstanceState.getInt(TYPE);
            }
            if (savedInstanceState.containsKey("Position")) {
                mPosition = savedInstanceState.getParcelable("Position");
            }
        } else {
            if (mTerritory == null && intent.hasExtra(TERRITORY)) {
                mTerritory = MinistryManager.getInstance(realm).getTerritory(intent.getLongExtra(TERRITORY, -1));
            }
            if (intent.hasExtra(TYPE)) {
                meShowType = intent.getIntExtra(TYPE, 0);
            }

            if (intent.hasExtra("Position")) {
                mPosition = intent.getParcelableExtra("Position");
            }
        }

        // Visit mode cannot work without a territory, so when restartIfNull reports true, onCreate
        // returns before any layout is set.
        if (meShowType == 3) {
            if (ConsistancyChecks.restartIfNull(mTerritory, this)) {
                return;
            }
        }
        // Type 0 is handled by always passing null to restartIfNull and returning, so no list is
        // built.
        if (meShowType == 0) {
            ConsistancyChecks.restartIfNull(null, this);
            return;
        }
        setContentView(R.layout.selectitemtotagdlg);

        // The list starts out filtered to items without a position, until rdAllItems is checked.
        mbAddAll = false;

        RadioGroup group = (RadioGroup) this.findViewById(R.id.radioGroupTag);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup arg0, int checkedId) {
                // Checking rdAllItems turns the filter off, any other button turns it on, and the
                // list is rebuilt each time.
                mbAddAll = checkedId == R.id.rdAllItems;
                updateList();
            }
        });

        mlstItemsToTag = (ListView) findViewById(R.id.listItems);
        // First build of the list; later builds come only from the radio group listener.
        updateList();
    }

    /**
     * Builds one adapter for the visits of a single address, starting a new floor section whenever
     * the floor changes between consecutive visits, so theVisits is expected in floor order. For
     * example, visits on floors 0, 0, 2 under the name "Block A" give a header for floor 0 with
     * two rows and a header for floor 2 with one row. A floor whose visits are all filtered out
     * gets no section.
     */
    private BaseAdapter getVisitAdapter(List<Visit> theVisits, String strName, int iStreetIx) {
        SeparatedListAdapter adapter = new SeparatedListAdapter(this, R.layout.buildingheader);
        // Starts at 0, so leading floor-0 visits do not trigger a section change.
        int iCurrFloor = 0;
        ArrayList<Visit> arrayVisits = new ArrayList<Visit>();
        // With an empty or null address name the header is only the floor string, without a
        // dangling " - ".
        String separator = (strName != null && strName.length() != 0) ? " - " : "";
        for (Visit currVisit : theVisits) {
            if (iCurrFloor != currVisit.getFloor()) {
                // A floor whose visits were all filtered out adds no empty section.
                if (arrayVisits.size() > 0) {
                    adapter.addSection(strName + separator + HelpFunctions.getFloorString(this, iCurrFloor), new VisitArrayAdapter(this,
                            R.layout.streetitemlong_no_button, arrayVisits, iStreetIx));
                }

                // The floor advances even for filtered visits, so their floor is never merged into
                // the previous section.
                iCurrFloor = currVisit.getFloor();
                arrayVisits = new ArrayList<Visit>();

            }
            if (mbAddAll || currVisit.getPosition() == null) {
                arrayVisits.add(currVisit);
            }
        }

        // Flushes the last floor, which the loop never closes itself.
        if (arrayVisits.size() > 0) {
            adapter.addSection(strName + separator + HelpFunctions.getFloorString(this, iCurrFloor), new VisitArrayAdapter(this,
                    R.layout.streetitemlong_no_button, arrayVisits, iStreetIx));
        }

        return adapter;
    }

    private void updateList() {
        // Type 3 lists the territory's visits; every other non-zero type lists persons.
        switch (meShowType) {
            case 3: {
                final SeparatedListAdapter adapter = new SeparatedListAdapter(this, R.layout.listheader);

                int iStreetIx = 0;
                // iStreetIx counts every street, including streets that end up with no section, so
                // it stays equal to the street's index in mTerritory.getStreets() that the click
                // handler uses.
                for (Street currStreet : mTerritory.getStreets()) {
                    MixedListAdapter subAdapter = new MixedListAdapter();
                    // Collects consecutive single-visit, non-building addresses into one flat
                    // adapter; a building or a multi-visit address flushes it first, so the
                    // street's address order is kept.
                    ArrayList<Visit> visitShortList = null;

                    for (Address currAddress : currStreet.getAddresses()) {
                        List<Visit> theVisits = currAddress.getVisits();
                        // Addresses without visits are skipped; buildings and addresses with
                        // several visits go to the floor-grouped adapter instead.
                        if (!currAddress.isBuilding() && theVisits.size() <= 1) {
                            if (theVisits.isEmpty()) {
                                continue;
                            }
                            Visit theVisit = theVisits.get(0);

                            if (visitShortList == null) {
                                visitShortList = new ArrayList<Visit>();
                            }
                            if (mbAddAll || theVisit.getPosition() == null) {
                                visitShortList.add(theVisit);
                            }
                        } else {
                            // Flushes the pending flat list before the grouped adapter so the rows
                            // keep their address order.
                            if (visitShortList != null && visitShortList.size() > 0) {
                                subAdapter.addAdapter(new VisitArrayAdapter(this, R.layout.streetitemlong_no_button, visitShortList, iStreetIx));
                                visitShortList = null;
                            }
                            // The address name becomes the prefix of each floor header.
                            subAdapter.addAdapter(getVisitAdapter(theVisits, currAddress.getName(), iStreetIx));
                        }
                    }

                    // Flushes a flat list that is still open when the street ends.
                    if (visitShortList != null && visitShortList.size() > 0) {
                        subAdapter.addAdapter(new VisitArrayAdapter(this, R.layout.streetitemlong_no_button, visitShortList, iStreetIx));
                    }

                    // Streets with nothing left after filtering get no header at all.
                    if (subAdapter.getCount() > 0) {
                        adapter.addSection(currStreet.getName(), subAdapter);
                    }
                    iStreetIx++;
                }
                mlstItemsToTag.setAdapter(adapter);
                mlstItemsToTag.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                    public void onItemClick(android.widget.AdapterView<?> arg0, View view, int arg2, long arg3) {
                        // the row tags locate the visit within the territory
                        int iStreetIx = ((Integer) view.getTag(R.id.StreetIndex)).intValue();
                        int iAddressIx = ((Integer) view.getTag(R.id.AddressIndex)).intValue();
                        int iVisitIx = ((Integer) view.getTag(R.id.VisitIndex)).intValue();

                        // Walks the three tagged indexes back down the territory's lists to the
                        // visit, instead of taking an item from the adapter.
                        final Visit visit = mTerritory.getStreets().get(iStreetIx).getAddresses().get(iAddressIx).getVisits().get(iVisitIx);
                        visit.setPosition(mPosition);

                        // Householder id 0 means the visit has no householder.
                        if (visit.getHouseHolder() != 0) { // the householder gets the same position
                            final Person person = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());
                            if (person != null) {
                                person.setPosition(mPosition);
                            }

                            // Only an instance that Realm does not manage is copied in with
                            // copyToRealmOrUpdate.
                            if (person != null && !RealmObject.isManaged(person)) {
                                RealmHelper.write(new RealmHelper.Writer() {
                                    @Override
                                    public void write() {
                                        realm.copyToRealmOrUpdate(person);
                                    }
                                });
                            }
                        }

                        // Signals to the caller that an item received the position.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
            break;

            // Any show type other than 3 and 0 lists persons grouped by suburb.
            default: {
                MinistryManager manager = MinistryManager.getInstance(realm);
                final ArrayList<ArrayList<Person>> lstBookMarks = new ArrayList<ArrayList<Person>>();

                // The case-insensitive TreeSet keeps each suburb once and in sorted order, so
                // suburbs differing only in letter case form one group.
                Set<String> lstExisting = new TreeSet<String>(new CaseInsensitiveComparator());

                for (Person curr : manager.getPersons(realm)) {
                    lstExisting.add(curr.getSuburb());
                }

                ArrayList<Person> lstNoCity = new ArrayList<Person>();
                // For each suburb every person is scanned again, and the filter and the
                // case-insensitive match pick that suburb's members.
                for (String current : lstExisting) {
                    ArrayList<Person> lstCurrent = new ArrayList<Person>();
                    for (Person mark : manager.getPersons(realm)) {
                        if (mbAddAll || mark.getPosition() == null) {
                            if (mark.getSuburb().compareToIgnoreCase(current) == 0) {
                                // Persons with an empty suburb go to a separate list that is
                                // appended after all suburb groups, so it comes last.
                                if (current.length() == 0) {
                                    lstNoCity.add(mark);
                                } else {
                                    lstCurrent.add(mark);
                                }
                            }
                        }
                    }

                    // The empty suburb is skipped here because its members are already in
                    // lstNoCity, and groups left empty by the filter are dropped.
                    if (current.length() > 0 && lstCurrent.size() > 0) {
                        lstBookMarks.add(lstCurrent);
                    }
                }

                if (lstNoCity.size() > 0) {
                    lstBookMarks.add(lstNoCity);
                }


                // check whether any list has entries
                boolean bEmpty = true;

                // When nothing matches, the adapter and click listener are cleared by this call.
                for (ArrayList<Person> curr : lstBookMarks) {
                    // Stops at the first group that has members.
                    if (curr.size() > 0) {
                        bEmpty = false;
                        break;
                    }
                }
                if (!bEmpty) {
                    // Orders the persons inside each group; the order of the groups is not
                    // changed.
                    sortBookmarkList(lstBookMarks);
                    final SeparatedListAdapter adapter = new SeparatedListAdapter(this, R.layout.listheader);

                    for (ArrayList<Person> curr : lstBookMarks) {
                        // The header uses the suburb spelling of the group's first person after
                        // sorting.
                        if (curr.size() > 0 && curr.get(0).getSuburb().length() > 0) {
                            adapter.addSection(curr.get(0).getSuburb(), new PersonSearchArrayAdapter(this, curr));
                        } else {
                            // The group without a suburb is shown under the strOther heading.
                            adapter.addSection(getString(R.string.strOther), new PersonSearchArrayAdapter(this, curr));
                        }
                    }
                    mlstItemsToTag.setAdapter(adapter);
                    mlstItemsToTag.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                        public void onItemClick(android.widget.AdapterView<?> parent, View arg1, int position, long arg3) {
                            // The item comes from the adapter at the clicked position, unlike
                            // visit mode, which uses view tags.
                            final Person person = (Person) parent.getAdapter().getItem(position);

                            if (person != null) {
                                person.setPosition(mPosition);
                            }

                            // Only an unmanaged person is copied into Realm; a managed one
                            // received the position through setPosition.
                            if (!RealmObject.isManaged(person)) {
                                RealmHelper.write(new RealmHelper.Writer() {
                                    @Override
                                    public void write() {
                                        realm.copyToRealmOrUpdate(person);
                                    }
                                });
                            }

                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                } else {
                    // With nothing to show, the list gets no adapter and clicks do nothing.
                    mlstItemsToTag.setAdapter(null);
                    mlstItemsToTag.setOnItemClickListener(null);
                }

            }
            break;
        }
    }

    /**
     * Sorts each group in place by the visit date of the person's first VisitInfo entry. Persons
     * without info or without a date come first; for example, a person with no info, one with an
     * earlier date and one with a later date end up in that order.
     */
    private void sortBookmarkList(ArrayList<ArrayList<Person>> lstBookMarks) {
        for (ArrayList<Person> current : lstBookMarks) {
            // sort by the date of the first visit info
            Comparator<Person> comparator = new Comparator<Person>() {
                @Override
                public int compare(Person object1, Person object2) {
                    List<VisitInfo> info = object1.getInfo();
                    Date Date1 = (info != null && info.size() > 0) ? info.get(0).getVisitDate() : null;

                    info = object2.getInfo();
                    Date Date2 = (info != null && info.size() > 0) ? info.get(0).getVisitDate() : null;

                    if (Date1 == null && Date2 == null) {
                        return 0;
                    } else {
                        // A missing date sorts before any present date.
                        if (Date1 == null && Date2 != null) {
                            return -1;
                        } else {
                            if (Date1 != null && Date2 == null) {
                                return 1;
                            } else {
                                // Both dates are present here, so they are ordered from earliest
                                // to latest.
                                return Date1.compareTo(Date2);
                            }
                        }
                    }
                }
            };
            Collections.sort(current, comparator);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle theBundle) {
        // In visit mode without a territory, restartIfNull runs and nothing is saved when it
        // reports true; otherwise the three values that onCreate reads back are stored.
        if (meShowType != 3 || !ConsistancyChecks.restartIfNull(mTerritory, this)) {
            if (mTerritory != null) {
                // The territory is stored as its id and looked up again through MinistryManager on
                // restore.
                theBundle.putLong(TERRITORY, mTerritory.getId());
            }
            theBundle.putInt(TYPE, meShowType);
            if (mPosition != null) {
                theBundle.putParcelable("Position", mPosition);
            }
        }
        super.onSaveInstanceState(theBundle);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads the same keys as onCreate; this runs after onCreate, and a territory that is
        // already loaded is kept.
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState.containsKey(TERRITORY) && mTerritory == null) {
            mTerritory = MinistryManager.getInstance(realm).getTerritory(savedInstanceState.getLong(TERRITORY));
        }

        if (savedInstanceState.containsKey(TYPE)) {
            meShowType = savedInstanceState.getInt(TYPE);
        }
        if (savedInstanceState.containsKey("Position")) {
            mPosition = savedInstanceState.getParcelable("Position");
        }
    }

    /**
     * Holds the row's subviews so a recycled row skips the findViewById lookups; it is stored as
     * the row's default tag.
     */
    static class AddressViewHolder {
        TextView strStreet;
        TextView strDate;
        TextView strAge;
        TextView strInfo;
        TextView strVisitTimes;
        ImageView imgHouseholder;
        ImageView imgVisitType;
        ImageView imgMapPin;
    }

    /**
     * Renders visits for one street; miStreetIx is written into each row's tags so the click
     * handler in updateList can find the visit again.
     */
    class VisitArrayAdapter extends ArrayAdapter<Visit> {
        ArrayList<Visit> items;
        int mlayoutID;
        int miStreetIx;
        Activity context;

        VisitArrayAdapter(Activity context, int layoutID, ArrayList<Visit> entries, int aiStreetIx) {
            super(context, layoutID, entries);
            items = entries;
            mlayoutID = layoutID;
            miStreetIx = aiStreetIx;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            AddressViewHolder holder = null;

            // A new row is inflated only when there is no recycled view; otherwise the holder
            // saved in the row's tag is reused.
            if (row == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                row = inflater.inflate(mlayoutID, null, true);

                holder = new AddressViewHolder();

                holder.strStreet = (TextView) row.findViewById(R.id.streetName);
                holder.strDate = (TextView) row.findViewById(R.id.lastDate);
                holder.strInfo = (TextView) row.findViewById(R.id.visitInfo);
                holder.strAge = (TextView) row.findViewById(R.id.visitAge);
                holder.strVisitTimes = (TextView) row.findViewById(R.id.visitTimes);

                holder.imgHouseholder = (ImageView) row.findViewById(R.id.imgHouseholder);
                holder.imgVisitType = (ImageView) row.findViewById(R.id.imgVisitType);
                holder.imgMapPin = (ImageView) row.findViewById(R.id.imgMapPin);
                row.setTag(holder);
            } else {
                holder = (AddressViewHolder) row.getTag();
            }

            Visit theVisit = items.get(position);
            if (theVisit != null) {
                // The map pin shows whether the visit already has a position.
                if (theVisit.getPosition() != null) {
                    holder.imgMapPin.setVisibility(View.VISIBLE);
                } else {
                    holder.imgMapPin.setVisibility(View.GONE);
                }

                long iHouseHolder = theVisit.getHouseHolder();
                String name;
                // Chooses the row title. A visit name on a non-building address gives "address,
                // visit", or just the visit name if the address name is empty. A building shows
                // the visit name. With no visit name and an empty address name, the cell number is
                // used, or else the phone number. With no visit name but an address name, the
                // address name is shown.
                if ((theVisit.getName() != null && theVisit.getName().length() != 0) || theVisit.getParent().getName().length() <= 0) {
                    if (theVisit.getName() != null && theVisit.getName().length() > 0 && theVisit.getParent().isBuilding() == false) {
                        if (theVisit.getParent().getName().length() > 0) {
                            name = theVisit.getParent().getName() + ", " + theVisit.getName();
                        } else {
                            name = theVisit.getName();
                        }
                        holder.strStreet.setText(name);
                    } else {
                        if (theVisit.getName() != null && theVisit.getName().length() > 0) {
                            name = theVisit.getName();
                            holder.strStreet.setText(name);
                        } else {
                            if (theVisit.getCellNumber().length() > 0) {
                                name = theVisit.getCellNumber();
                                holder.strStreet.setText(name);
                            } else {
                                name = theVisit.getPhoneNumber();
                                holder.strStreet.setText(name);
                            }
                        }
                    }
                } else {
                    name = theVisit.getParent().getName();
                    holder.strStreet.setText(name);
                }

                // Visit type 5 shows no date; every other type shows date and short time on two
                // lines.
                if (theVisit.getVisitType() != 5) {
                    String strFinal = DateFormat.getDateInstance().format(theVisit.getDate()) + "\n" +
                            DateFormat.getTimeInstance(DateFormat.SHORT).format(theVisit.getDate());
                    holder.strDate.setText(strFinal);

                } else {
                    holder.strDate.setText("");
                }
                // The listed visit types are drawn struck through; the else branch clears the flag
                // because a recycled row may still carry it.
                if (theVisit.getVisitType() == 3 ||
                        theVisit.getVisitType() == 10 ||
                        theVisit.getVisitType() == 7 ||
                        theVisit.getVisitType() == 16 ||
                        theVisit.getVisitType() == 8 ||
                        theVisit.getVisitType() == 17 ||
                        theVisit.getVisitType() == 0 ||
                        theVisit.getVisitType() == 12) {
                    holder.strStreet.setPaintFlags(holder.strStreet.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.strDate.setPaintFlags(holder.strDate.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    holder.strStreet.setPaintFlags(holder.strStreet.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.strDate.setPaintFlags(holder.strDate.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }
                // Householder id 0 skips the person lookup and hides the householder views.
                Person pv = iHouseHolder != 0 ? MinistryManager.getInstance(realm).getPerson(realm, iHouseHolder) : null;
                if (pv != null) {
                    // Set the icon, info and age
                    if (pv.getInfo().size() > 0) {
                        // Shows the text of the householder's first info entry.
                        holder.strInfo.setText(pv.getInfo().get(0).toString());
                    } else {
                        holder.strInfo.setText("");
                    }
                    holder.imgHouseholder.setImageResource(getHouseholderImage(theVisit));

                    if (pv.getInfo() != null && pv.getInfo().size() > 0) {
                        // The badge shows how many info entries the householder has, and it is
                        // hidden when there are none.
                        holder.strVisitTimes.setText(String.valueOf(pv.getInfo().size()));
                        holder.strVisitTimes.setVisibility(View.VISIBLE);
                    } else {
                        holder.strVisitTimes.setVisibility(View.GONE);
                    }

                    holder.strAge.setText(Integer.toString(pv.getAge()));

                    holder.imgHouseholder.setVisibility(View.VISIBLE);
                    holder.strAge.setVisibility(View.VISIBLE);
                } else {
                    // Every householder view is reset so a recycled row shows no data left over
                    // from another visit.
                    holder.imgHouseholder.setVisibility(View.GONE);
                    holder.strAge.setVisibility(View.GONE);
                    holder.strVisitTimes.setVisibility(View.GONE);
                    holder.strInfo.setText("");
                }

                holder.imgVisitType.setImageResource(getVisitType(theVisit));

                // Street, address and visit indexes are what the click handler in updateList uses
                // to reach this visit in mTerritory.
                row.setTag(R.id.StreetIndex, miStreetIx);

                Address address = theVisit.getParent();
                // indexOf finds the address within this adapter's street in the territory, and the
                // visit within its address.
                int iAddressIx = mTerritory.getStreets().get(miStreetIx).getAddresses().indexOf(address);
                int iVisitIx = address.getVisits().indexOf(theVisit);

                row.setTag(R.id.AddressIndex, iAddressIx);
                row.setTag(R.id.VisitIndex, iVisitIx);
            }

            return row;
        }

        /**
         * Maps the householder's person type to an icon; a missing person or an unlisted type
         * keeps the man icon.
         */
        protected int getHouseholderImage(Visit entry) {
            int id = R.drawable.man;

            Person thePerson = MinistryManager.getInstance(realm).getPerson(realm, entry.getHouseHolder());

            if (thePerson != null) {
                switch (thePerson.getType()) {
                    case 0:
                        id = R.drawable.female;
                        break;
                    case 3:
                        id = R.drawable.couple;
                        break;
                    case 4:
                        id = R.drawable.unknownsmall;

                        break;
                    case 1:
                    case 2:
                        id = R.drawable.man;

                        break;
                }
            }
            return id;
        }

        /**
         * Maps the visit type to an icon; types without a case, such as 5 or 9, keep the house
         * icon.
         */
        protected int getVisitType(Visit entry) {
            int id = R.drawable.house;
            switch (entry.getVisitType()) {
                case 1:
                    id = R.drawable.eye;
                    break;
                case 2:
                    id = R.drawable.busy;
                    break;
                case 12:
                    id = R.drawable.referredvisit;
                    break;
                case 11:
                    id = R.drawable.notrespass;
                    break;
                case 14:
                    id = R.drawable.tract;
                    break;
                case 15:
                    id = R.drawable.noads;
                    break;
                case 13:
                    id = R.drawable.locked;
                    break;
                case 10:
                    id = R.drawable.exclamation;
                    break;
                case 7:
                    id = R.drawable.emptyhouse;
                    break;
                case 17:
                    id = R.drawable.perphone;
                    break;
                case 16:
                    id = R.drawable.jwsign;
                    break;
                case 8:
                    id = R.drawable.other_language;
                    break;
                case 3:
                    id = R.drawable.notinterested;
                    break;
                case 4:
                    id = R.drawable.sheep;
                    break;
                case 6:
                    id = R.drawable.returnvisit;
                    break;
                case 0:
                    id = R.drawable.letter;
                    break;
            }
            return id;
        }

    }
}
