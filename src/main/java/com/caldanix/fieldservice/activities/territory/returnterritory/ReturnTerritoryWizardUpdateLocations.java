/*
 * A wizard step that lists the visits of a territory whose stored location needs updating and lets
 * the user choose which ones to send. createStreetList walks streets and their addresses. Plain
 * addresses with at most one visit are gathered into flat lists. Buildings and multi-visit
 * addresses go through getVisitAdapter, which splits them into floor sections. Each eligible visit
 * gets an unchecked SelectItem inside a SelectGroup keyed by street index, and all groups are kept
 * in mlstItems. Row clicks, row checkboxes and select all/none toggle those items, and
 * getLocations gathers the checked ones. setAddNew switches selection from visits whose location
 * hash changed to visits without a location id. setTerritory must be called before the view is
 * created.
 */
package com.caldanix.fieldservice.activities.territory.returnterritory;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.territory.utils.SelectGroup;
import com.caldanix.fieldservice.activities.territory.utils.SelectItem;
import com.caldanix.fieldservice.adapters.MixedListAdapter;
import com.caldanix.fieldservice.adapters.SeparatedListAdapter;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.stepstone.stepper.Step;
import com.stepstone.stepper.VerificationError;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReturnTerritoryWizardUpdateLocations extends Fragment implements Step {

    private TextView emptyView;
    private Territory territory;
    /**
     * Set when at least one visit already has a location id with an unchanged hash; used only for
     * the empty-list message.
     */
    boolean allUpToDate = false;
    int numLocationsAToUpdate = 0;
    private ListView mlstLocations;
    private ArrayList<SelectGroup> mlstItems;
    Realm realm;
    /**
     * Passed to createStreetList as emptyLocations and also selects the layout.
     */
    private boolean isAddNew = false;

    public void setAddNew()
    {
        isAddNew = true;
    }

    public void setTerritory(Territory t) {
        territory = t;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate((isAddNew ? R.layout.return_territory_wizard_4 : R.layout.return_territory_wizard_3), container, false);

        // The fragment instance is retained across configuration changes, but each onCreateView
        // rebuilds mlstItems, so every selection starts unchecked again.
        setRetainInstance(true);

        mlstLocations = v.findViewById(R.id.locations);
        v.findViewById(R.id.btnSelectNone).setOnClickListener(v12 -> selectNoItems());
        v.findViewById(R.id.btnSelectAll).setOnClickListener(v1 -> selectAllItems());

        emptyView = v.findViewById(R.id.txtEmptyList);
        mlstLocations.setEmptyView(emptyView);

        mlstLocations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // get visit id and street id
                Long streetId = (Long) view.getTag(R.id.StreetIndex);
                // Both tags are set by CheckedVisitArrayAdapter.getView, which identifies the
                // clicked row by street index and visit id.
                Long visitId  = (Long) view.getTag(R.id.VisitIndex);

                // Several groups can share one street index, because flat lists and buildings of a
                // street get separate groups, so the search continues until the visit is found.
                for(SelectGroup group : mlstItems) {
                    boolean changed = false;
                    if(group.getStreetIndex() == streetId) {
                        for(SelectItem item : group.getSelectItems()) {
                            if(item.getVisit().getId() == visitId) {
                                item.setChecked(!item.isChecked());
                                changed = true;
                                break;
                            }
                        }
                        if(changed)
                            break;
                    }
                }
                // The adapter is redrawn so the row checkbox reflects the toggled SelectItem.
                SeparatedListAdapter adapter = (SeparatedListAdapter) (mlstLocations.getAdapter());
                adapter.notifyDataSetChanged();

            }
        });

        createStreetList(territory, isAddNew);

        return v;
    }

    private void selectAllItems()
    {
        for(SelectGroup group : mlstItems)
            for(SelectItem item : group.getSelectItems())
                item.setChecked(true);

        SeparatedListAdapter adapter = (SeparatedListAdapter)(mlstLocations.getAdapter());
        adapter.notifyDataSetChanged();
    }

    private void selectNoItems()
    {
        for(SelectGroup group : mlstItems)
            for(SelectItem item : group.getSelectItems())
                item.setChecked(false);

        SeparatedListAdapter adapter = (SeparatedListAdapter)(mlstLocations.getAdapter());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        realm = Realm.getDefaultInstance();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        realm.close();
    }

    /**
     * Returns two parallel lists: index n of streets is the street name for visit id n in visits.
     */
    public LocationObject getLocations() {

        LocationObject locations = new LocationObject();

        for(SelectGroup g : mlstItems) {
            for(SelectItem i : g.getSelectItems()) {
                if(i.isChecked()) {
                    locations.visits.add(i.getVisit().getId());
                    locations.streets.add(getStreetName(i.getVisit()));
                }
            }
        }

        return locations;
    }

    private String getStreetName(Visit v)
    {
        // Finds the street whose addresses include the visit's parent address; returns an empty
        // string if none matches.
        for (Street s : territory.getStreets()) {
            for (Address a : s.getAddresses())
                if (a.getId() == v.getParent().getId())
                    return s.getName();
        }

        return "";
    }

    @Override
    public void onError(VerificationError e) {}

    @Override
    public void onSelected() {}

    @Override
    public VerificationError verifyStep() {
        return null;
    }


    /**
     * Plain holder for the parallel id and street-name lists produced by getLocations.
     */
    class LocationObject {
        List<Long> visits = new ArrayList<>();
        List<String> streets = new ArrayList<>();
    }

    static class VisitViewHolder {
        TextView strStreet;
        TextView strInfo;
        TextView strAge;
        CheckBox chkBox;
        ImageView imgHouseholder;
        ImageView imgVisitType;
        TextView strDate;
        TextView strNumVisits;
    }

    /**
     * Builds one floor-sectioned adapter for an address and registers its eligible visits in a new
     * SelectGroup. The group is added to mlstItems only if at least one section was created.
     */
    private BaseAdapter getVisitAdapter(List<Visit> visits, String address, String streetName, int streetIndex, boolean corrrectedAddress, boolean emptyLocations) {

        SeparatedListAdapter tmpAdapter = new SeparatedListAdapter(getContext(), R.layout.buildingheader);

        int floor = 0;
        ArrayList<Visit> visitList = new ArrayList<>();
        boolean hasAdapter = false;
        SelectGroup group = new SelectGroup(streetIndex);

        // The separator is used only when there is an address name, so the header becomes "address
        // - floor" or just the floor text.
        String connection = "";
        if (address != null && address.length() != 0)
            connection = " - ";

        for (Visit v : visits) {

            // Consecutive visits with the same floor share a section. Example: eligible visits on
            // floors 0, 0, 1 give section floor 0 with two rows, flushed when the floor-1 visit
            // arrives, then floor 1 with one row from the flush after the loop. A floor that
            // reappears later gets a new section.
            if (floor != v.getFloor()) {
                if (visitList.size() > 0) {
                    tmpAdapter.addSection(address + connection + HelpFunctions.getFloorString(getContext(), floor, false), new CheckedVisitArrayAdapter(getActivity(), R.layout.sendaddressitem, visitList, streetIndex, emptyLocations));
                    hasAdapter = true;
                }

                visitList = new ArrayList<>();
                floor = v.getFloor();
            }

            // Eligibility: in normal mode the visit must have a location id whose hash changed for
            // this street name; in add-new mode it must have no location id.
            if ((v.hasLocationId() && !emptyLocations && v.hasLocationHashChanged(streetName)) || (!v.hasLocationId() && emptyLocations)) {
                group.getSelectItems().add(new SelectItem(v, false));
                visitList.add(v);
                numLocationsAToUpdate++;
            }
            else if(v.hasLocationId() && !emptyLocations && !v.hasLocationHashChanged(streetName))
                allUpToDate = true;
        }

        // Flushes the last floor's section, which the loop never reaches.
        if (visitList.size() > 0) {
            tmpAdapter.addSection(address + connection + HelpFunctions.getFloorString(getContext(), floor, false), new CheckedVisitArrayAdapter(getActivity(), R.layout.sendaddressitem, visitList, streetIndex, emptyLocations));
            hasAdapter = true;
        }

        if (hasAdapter)
            mlstItems.add(group);

        return tmpAdapter;
    }

    /**
     * Rebuilds the whole list and selection state from the territory; the street index i is the
     * position of the street in territory.getStreets(), and it links rows, groups and click tags.
     */
    private void createStreetList(Territory territory, boolean emptyLocations) {

        SeparatedListAdapter adapter = new SeparatedListAdapter(getContext(), R.layout.listheader);
        int i = 0;

        ArrayList<Visit> visitBuildingList;

        Iterator it = territory.getStreets().iterator();
        mlstItems = new ArrayList<>();

        // Reset here because getVisitAdapter also updates these counters during the walk.
        allUpToDate = false;
        numLocationsAToUpdate = 0;

        while (it.hasNext()) {
            Street s = (Street) it.next();
            List addresses = s.getAddresses();
            SelectGroup group = new SelectGroup(i);

            visitBuildingList = null;
            MixedListAdapter mlAdapter = new MixedListAdapter();

            for (Iterator k = addresses.iterator(); k.hasNext(); ) {
                Address a = (Address) k.next();
                List visits = a.getVisits();

                // Addresses that are not buildings and have at most one visit are collected into a
                // shared flat list; those with no visits are skipped.
                if (!a.isBuilding() && visits.size() <= 1) {
                    if (visits.isEmpty())
                        continue;
                    Visit v = (Visit) visits.get(0);

                    if (visitBuildingList == null)
                        visitBuildingList = new ArrayList<>();

                    // Same eligibility rule as in getVisitAdapter.
                    if ((v.hasLocationId() && !emptyLocations && v.hasLocationHashChanged(s.getName())) || (!v.hasLocationId() && emptyLocations)) {
                        visitBuildingList.add(v);
                        group.getSelectItems().add(new SelectItem(v, false));
                        numLocationsAToUpdate++;
                    }
                    else if(v.hasLocationId() && !emptyLocations && !v.hasLocationHashChanged(s.getName()))
                        allUpToDate = true;
                } else {
                    // Before a building's sections, pending flat visits are flushed as their own
                    // adapter and group, and a fresh group is started, so row order matches
                    // address order.
                    if (visitBuildingList != null && visitBuildingList.size() > 0) {
                        mlAdapter.addAdapter(new CheckedVisitArrayAdapter(getActivity(), R.layout.sendaddressitem, visitBuildingList, i, emptyLocations));
                        mlstItems.add(group);
                        visitBuildingList = null;
                        group = new SelectGroup(i);
                    }

                    mlAdapter.addAdapter(getVisitAdapter(visits, a.getName(), s.getName(), i, true, emptyLocations));
                }

            }

            // Trailing flat visits are flushed; their items are in the current group, which is
            // added below together with the street section.
            if (visitBuildingList != null && visitBuildingList.size() > 0) {
                mlAdapter.addAdapter(new CheckedVisitArrayAdapter(getActivity(), R.layout.sendaddressitem, visitBuildingList, i, emptyLocations));
            }

            // Streets with no rows get no header. The current group is added here even if it holds
            // no items.
            if(mlAdapter.getCount() > 0) {
                adapter.addSection(s.getName(), mlAdapter);
                mlstItems.add(group);
            }

            i++;
        }

        mlstLocations.setAdapter(adapter);

        // The checkmark message replaces the default empty text only when nothing needs updating
        // and at least one visit was confirmed current.
        if(allUpToDate && numLocationsAToUpdate == 0)
        {
            emptyView.setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.chackmark, 0, 0);
            emptyView.setText(R.string.allUpToDate);
        }
    }

    /**
     * Row adapter for a flat list or one floor of visits; the checkbox state lives in the matching
     * SelectItem in mlstItems, not in the adapter.
     */
    class CheckedVisitArrayAdapter extends ArrayAdapter<Visit> {
        final ArrayList<Visit> items;
        final int layoutId;
        final int streetIndex;
        final boolean newLocation;
        final Activity context;

        CheckedVisitArrayAdapter(Activity context, int layoutResourceId, ArrayList<Visit> items, int streetIndex, boolean emptyLocations) {
            super(context, layoutResourceId, items);

            this.items = items;
            this.layoutId = layoutResourceId;
            this.streetIndex = streetIndex;
            this.newLocation = emptyLocations;
            this.context = context;
        }

        /**
         * Every row reports the street index as its id.
         */
        @Override
        public long getItemId(int position) {
            return streetIndex;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            VisitViewHolder viewHolder;

            // View-holder pattern: lookups run once per inflated row and recycled rows reuse the
            // holder from the tag.
            if (convertView == null) {
                convertView = context.getLayoutInflater().inflate(layoutId, null, true);

                viewHolder = new VisitViewHolder();
                viewHolder.strStreet = (TextView) convertView.findViewById(R.id.streetName);
                viewHolder.strInfo = (TextView) convertView.findViewById(R.id.visitInfo);
                viewHolder.strAge = (TextView) convertView.findViewById(R.id.visitAge);
                viewHolder.imgHouseholder = (ImageView) convertView.findViewById(R.id.imgHouseholder);
                viewHolder.imgVisitType = (ImageView) convertView.findViewById(R.id.imgVisitType);
                viewHolder.chkBox = convertView.findViewById(R.id.chkStreet);
                viewHolder.strDate = (TextView) convertView.findViewById(R.id.visitDate);
                viewHolder.strNumVisits = (TextView) convertView.findViewById(R.id.numVisits);

                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (VisitViewHolder) convertView.getTag();
            }

            Visit v = items.get(position);
            if (v != null) {
                String street = "";

                // Label rules when the visit has a name: on a non-building address where phone or
                // cell is missing it is "address, name"; otherwise, if any number exists, it is
                // the address joined to the name with ", " when both are non-empty; else just the
                // name. Without a name it is the address name.
                if (v.getName() != null && v.getName().length() != 0) {
                    if (v.getName() != null && v.getName().length() > 0 && !v.getParent().isBuilding() && (v.getPhoneNumber() == null || v.getPhoneNumber().isEmpty() || v.getCellNumber() == null || v.getCellNumber().isEmpty())) {// we display this if not building
                        street = v.getParent().getName() + ", " + v.getName();
                    } else if (v.getPhoneNumber() != null && !v.getPhoneNumber().isEmpty() || v.getCellNumber() != null && !v.getCellNumber().isEmpty()) {
                        String tmpAddr = v.getParent().getName();
                        if (tmpAddr.length() > 0 && v.getName().length() > 0)
                            tmpAddr +=( ", " + v.getName());
                        else
                            tmpAddr += v.getName();

                        street = tmpAddr;
                    } else
                        street = v.getName();
                } else
                    street = v.getParent().getName();

                // Up to two numbers, phone first then cell, are appended. Example: label "Elm,
                // Lee" with a phone and a cell gives "Elm, Lee, " + abbreviation + " " + first
                // formatted number + ", " + second formatted number.
                ArrayList<String> mList = new ArrayList<>();

                if (v.getPhoneNumber() != null && v.getPhoneNumber().length() > 0)
                    mList.add(v.getPhoneNumber());

                if (v.getCellNumber() != null && v.getCellNumber().length() > 0)
                    mList.add(v.getCellNumber());

                if (!mList.isEmpty()){
                    StringBuilder strBuilderNumbers = new StringBuilder();

                    if(!street.isEmpty())
                        strBuilderNumbers.append(", ");

                    strBuilderNumbers.append(getString(R.string.abbrTelephone)).append(" ").append(HelpFunctions.formatPhoneNumber(mList.get(0)));

                    if(mList.size() > 1)
                        strBuilderNumbers.append(", ").append(HelpFunctions.formatPhoneNumber(mList.get(1)));

                    street = street + strBuilderNumbers.toString();
                }

                viewHolder.strStreet.setText(street);

                // Visit type 5 shows no date; every other type shows the date and the short time
                // on two lines.
                if (v.getVisitType() != 5) {
                    viewHolder.strDate.setText(java.text.DateFormat.getDateInstance().format(v.getDate()) + "\n" + java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(v.getDate()));
                }
                else {
                    viewHolder.strDate.setText("");
                }

                viewHolder.imgHouseholder.setVisibility(View.GONE);
                viewHolder.strAge.setVisibility(View.GONE);

                if (v.getComment() != null)
                    viewHolder.strInfo.setText(v.getComment());
                else
                    viewHolder.strInfo.setText("");

                viewHolder.imgVisitType.setImageResource(getVisitType(v));

                SelectItem selectItem = getSelectItem(v);
                // The tag is set before setChecked, so a listener left on a recycled checkbox
                // writes to this row's item rather than the previous row's.
                viewHolder.chkBox.setTag(selectItem);
                if(selectItem != null)
                    viewHolder.chkBox.setChecked(selectItem.isChecked());

                viewHolder.chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SelectItem selectItem = (SelectItem) buttonView.getTag();
                        if(selectItem != null)
                            selectItem.setChecked(isChecked);
                    }
                });
            }

            // Read back by the ListView item click listener to find the SelectItem to toggle.
            convertView.setTag(R.id.StreetIndex, Long.valueOf(streetIndex));
            convertView.setTag(R.id.VisitIndex, (Long)v.getId());

            // Blocking descendant focus keeps the checkbox from taking focus, so row clicks still
            // reach the ListView item click listener.
            if (convertView instanceof ViewGroup)
                ((ViewGroup) convertView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            return convertView;
        }

        /**
         * Finds the SelectItem for a visit among all groups of this adapter's street.
         */
        private SelectItem getSelectItem(Visit v)
        {
            for(SelectGroup g : mlstItems)
                if(g.getStreetIndex() == streetIndex)
                    for(SelectItem i : g.getSelectItems())
                        if(i.getVisit().equals(v))
                            return i;

            return null;
        }

        /**
         * Maps visit-type codes to icons; codes not listed fall back to the house icon.
         */
        protected int getVisitType(Visit v) {
            // icon matching the visit type

            int ret = R.drawable.house;

            switch (v.getVisitType()) {
                case 0:
                    ret = R.drawable.letter;
                    break;
                case 7:
                    ret = R.drawable.emptyhouse;
                    break;
                case 8:
                    ret = R.drawable.other_language;
                    break;
                case 10:
                    ret = R.drawable.exclamation;
                    break;
                case 11:
                    ret = R.drawable.notrespass;
                    break;
                case 13:
                    ret = R.drawable.locked;
                    break;
                case 16:
                    ret = R.drawable.jwsign;
                    break;
                case 17:
                    ret = R.drawable.perphone;
                    break;
            }

            return ret;
        }
    }

}
