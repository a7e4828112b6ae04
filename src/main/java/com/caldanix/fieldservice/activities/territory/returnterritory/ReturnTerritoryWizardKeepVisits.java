/*
 * Shows every visit in a territory whose householder is marked interested, grouped under one
 * section per street, and lets the user tick which ones to keep; it is one step of a stepper
 * wizard. createStreetList builds the nested list adapters and, beside them, a list of SelectGroup
 * objects that holds a SelectItem with a checked flag for each shown visit. The row adapters, the
 * item-click handler and the select-all and select-none buttons all read and write that one list.
 * A row finds its SelectItem by street index plus visit, so the indices given while building must
 * match the ones stored on the rows. getPersonsToKeep turns the final flags into the result, and
 * every person lookup uses the Realm opened in onAttach and closed in onDetach.
 */
package com.caldanix.fieldservice.activities.territory.returnterritory;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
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
import com.caldanix.fieldservice.helpfunctions.ShareUtils;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.internal.ministry.VisitInfo;
import com.stepstone.stepper.Step;
import com.stepstone.stepper.VerificationError;

import io.realm.Realm;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Wizard step fragment that holds the selection state for the kept visits. The territory must be
 * set and the fragment attached before its view is built.
 */
public class ReturnTerritoryWizardKeepVisits extends Fragment implements Step {

    private ListView mlstStreets;

    private Territory territory;
    /**
     * Selection state, one group per run of single-address rows or per building or multi-visit
     * address. Several groups can therefore share the same street index, so lookups must keep
     * scanning past a group whose index matches but which does not contain the visit.
     */
    private ArrayList<SelectGroup> mlstItems;
    /**
     * Open only between onAttach and onDetach. The adapters and getPersonsToKeep use it, so they
     * need the fragment to be attached.
     */
    Realm realm;

    /**
     * Must be called before onCreateView, because createStreetList reads the streets of this
     * territory straight away.
     */
    public void setTerritory(Territory territory) {
        this.territory = territory;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View thisView = inflater.inflate(R.layout.return_territory_wizard_2, container,
                false);

        // Keeps this fragment instance, with territory and mlstItems, across activity recreation.
        // When the view is rebuilt, createStreetList still has the old groups and can copy their
        // checks through restoreSelection.
        setRetainInstance(true);

        thisView.findViewById(R.id.btnSelectNone).setOnClickListener(v -> selectNoItems());
        thisView.findViewById(R.id.btnSelectAll).setOnClickListener(v -> selectAllItems());

        this.mlstStreets = (ListView) thisView.findViewById(R.id.visitList);

        // A click anywhere on a row toggles its check. getView blocks focus for the row's
        // descendants so that the CheckBox does not swallow these list item clicks.
        mlstStreets.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both tags are set by CheckedVisitArrayAdapter.getView. The street index is
                // stored as a Long so that this cast succeeds.
                Long streetIx = (Long) view.getTag(R.id.StreetIndex);
                Long visitIx = (Long) view.getTag(R.id.VisitIndex);

                boolean bFound = false;
                // Scans every group with the clicked street index, because a street can own
                // several groups. It stops at the first item whose visit id matches.
                for (SelectGroup sg : mlstItems) {
                    if (sg.getStreetIndex() == streetIx) {
                        for (SelectItem si : sg.getSelectItems()) {
                            if (si.getVisit().getId() == visitIx) {
                                si.setChecked(!si.isChecked());
                                bFound = true;
                                break;
                            }
                        }

                        // The outer loop goes on to the next group with the same street index only
                        // when this group did not contain the visit.
                        if (bFound)
                            break;
                    }
                }

                ((SeparatedListAdapter) mlstStreets.getAdapter())
                        .notifyDataSetChanged();

            }
        });

        // Builds mlstItems and the adapter on each view creation. Any checks made before a
        // recreation are carried over through restoreSelection.
        createStreetList(territory);

        return thisView;
    }

    /**
     * Changes only the model flags. The refresh that follows makes getView copy them into the
     * visible CheckBoxes.
     */
    private void selectAllItems() {
        for (SelectGroup sg : mlstItems) {
            for (SelectItem si : sg.getSelectItems()) {
                si.setChecked(true);
            }
        }

        ((SeparatedListAdapter) mlstStreets.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Mirror of selectAllItems that clears every flag. It needs the list to be built, because
     * mlstItems is null before the first createStreetList.
     */
    private void selectNoItems() {
        for (SelectGroup sg : mlstItems) {
            for (SelectItem si : sg.getSelectItems()) {
                si.setChecked(false);
            }
        }

        ((SeparatedListAdapter) mlstStreets.getAdapter()).notifyDataSetChanged();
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
     * Returns the persons behind every checked item. For each unchecked item it clears the four
     * flags that createStreetList and getVisitAdapter use to tick a visit in advance, so a rebuilt
     * list would show that person unchecked. It requires onCreateView to have run and the Realm to
     * be open. A person is looked up for every item, even one that ends up in the result.
     */
    public List<Person> getPersonsToKeep() {
        List<Person> persons = new ArrayList<>();

        for (SelectGroup selectedGroup : mlstItems) {
            for (SelectItem item : selectedGroup.getSelectItems()) {
                Person person = MinistryManager.getInstance(realm).getPerson(realm, item.getVisit().getHouseHolder());

                if (item.isChecked()) {
                    persons.add(person);
                } else {
                    person.setReturnVisit(false);
                    person.setBibleStudy(false);
                    person.setMagazineRoute(false);
                    person.setFavorite(false);
                }
            }
        }

        return persons;
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById. It is stored as the row's
     * untagged tag, apart from the keyed index tags.
     */
    static class VisitViewHolder {
        TextView strStreet;
        TextView strInfo;
        TextView strAge;
        TextView strDate;
        ImageView imgHouseholder;
        ImageView imgVisitType;
        CheckBox chkBox;
        TextView strNumVisits;
    }


    /**
     * Builds the rows for one building or multi-visit address and splits the visits into sections
     * at each change of floor. For example, floors 0,0,1,1,0 give three sections (floor 0 with two
     * visits, floor 1 with two, then floor 0 again with one), because runs are cut in list order
     * and not sorted. Only visits whose householder is interested are shown. Their SelectItems go
     * into a new group with the street's index, which is appended to mlstItems only if at least
     * one section was added.
     */
    private BaseAdapter getVisitAdapter(List<Visit> itemList,
                                        String title, int iStreetIndex, boolean isBuilding) {

        SeparatedListAdapter adapter = new SeparatedListAdapter(getContext(),
                R.layout.buildingheader);
        ArrayList<Visit> list = new ArrayList<>();
        boolean bAdded = false;
        // Starts at 0, so visits on floor 0 at the head of the list do not cause an empty flush.
        int oldFloorIndex = 0;

        SelectGroup sg = new SelectGroup(iStreetIndex);
        String appendix = "";

        // The separator is used only when there is an address name to put before the floor text.
        // Otherwise the header is just the floor string.
        if (title != null && title.length() != 0) {
            appendix = " - ";
        }

        for (Visit vi : itemList) {
            // A floor change closes the current run. The run becomes a section only if it holds at
            // least one interested visit, and each new run gets a fresh list so that sections do
            // not share backing lists.
            if (oldFloorIndex != vi.getFloor()) {
                // else append, and start on new list
                if (list.size() > 0) {
                    adapter.addSection(title + appendix
                                    + HelpFunctions.getFloorString(getContext(),
                                    oldFloorIndex, false),
                            new CheckedVisitArrayAdapter(getActivity(),
                                    R.layout.sendaddressitem, list, iStreetIndex));
                    bAdded = true;
                }
                oldFloorIndex = vi.getFloor();
                list = new ArrayList<>();
            }

            // A householder id of 0 means the visit has no person to look up, so the visit is left
            // out.
            if (vi.getHouseHolder() != 0) {
                Person p = MinistryManager.getInstance(realm).getPerson(realm, vi.getHouseHolder());

                if (p != null && p.isInterested()) {
                    // The box starts ticked if the person has any of these four flags. These are
                    // the same flags that getPersonsToKeep clears for unchecked items.
                    boolean bChecked = p.isReturnVisit() || p.isBibleStudy() || p.isFavorite() || p.isMagazineRoute();
                    sg.getSelectItems().add(new SelectItem(vi, bChecked));
                    list.add(vi);
                }
            }
        }

        // Flushes the last run, which the loop never closes because no further floor change
        // follows it.
        if (list.size() > 0) {
            adapter.addSection(title + appendix
                            + HelpFunctions.getFloorString(getContext(), oldFloorIndex,
                            false),
                    new CheckedVisitArrayAdapter(getActivity(), R.layout.sendaddressitem, list, iStreetIndex));
            bAdded = true;
        }

        if (bAdded)
            mlstItems.add(sg);

        return adapter;
    }

    /**
     * Fills the street list with the visits of interested householders.
     **/
    private void createStreetList(Territory territory) {

        // Each street becomes a section of this outer adapter. The section body is a
        // MixedListAdapter that mixes runs of single-visit addresses with building adapters in
        // address order.
        SeparatedListAdapter adapter = new SeparatedListAdapter(getContext(),
                R.layout.listheader);
        Iterator<Street> iterI = territory.getStreets().iterator();

        // The previous groups are kept only so that restoreSelection can copy their checks onto
        // the rebuilt items.
        ArrayList<SelectGroup> oldItems = mlstItems;
        mlstItems = new ArrayList<>();
        // Counts every street, including those with no visible rows, so a street's index is its
        // position in territory.getStreets() and stays the same across rebuilds.
        int i = 0;
        while (iterI.hasNext()) {
            Street street = iterI.next();

            SelectGroup selectGroup = new SelectGroup(i);

            MixedListAdapter adapterStreet = new MixedListAdapter();

            ArrayList<Visit> singleVisits = null;

            for (Address address : street.getAddresses()) {


                List<Visit> listVis = address.getVisits();
                boolean bBuilding = address.isBuilding();

                // A building, or an address with more than one visit, gets its own floor-grouped
                // adapter. Any single visits gathered so far must be closed off first so that the
                // rows keep address order.
                if (bBuilding || listVis.size() > 1) {
                    // dump single visits section
                    if (singleVisits != null && singleVisits.size() > 0) {
                        adapterStreet.addAdapter(new CheckedVisitArrayAdapter(
                                getActivity(),
                                R.layout.sendaddressitem, singleVisits, i));
                        // The closed-off singles keep their own group, and a fresh group is
                        // started for the next run of singles on this street.
                        mlstItems.add(selectGroup);
                        selectGroup = new SelectGroup(i);
                        singleVisits = null;
                    }


                    // getVisitAdapter adds its own group to mlstItems. So a street ends up with
                    // one group per building plus one group per run of singles.
                    adapterStreet.addAdapter(getVisitAdapter(listVis, address.getName(), i, true));
                } else if (listVis.size() > 0) {
                    Visit visit = listVis.get(0);
                    // The list may be created and stay empty when the visit is not shown, which is
                    // why every flush checks the size rather than only null.
                    if (singleVisits == null)
                        singleVisits = new ArrayList<>();

                    if (visit.getHouseHolder() != 0) {
                        Person p = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());

                        if (p != null && p.isInterested()) {
                            singleVisits.add(visit);
                            boolean bChecked = p.isReturnVisit() || p.isBibleStudy() || p.isFavorite() || p.isMagazineRoute();
                            selectGroup.getSelectItems().add(new SelectItem(visit, bChecked));
                        }
                    }
                }
            }

            // Adds the trailing run of singles. Its group is added below together with the street
            // section.
            if (singleVisits != null && singleVisits.size() > 0) {
                adapterStreet.addAdapter(new CheckedVisitArrayAdapter(
                        getActivity(),
                        R.layout.sendaddressitem, singleVisits, i));
            }

            // A street is shown only if some row survived the filters. Its last group is
            // registered only in that case.
            if (adapterStreet.getCount() > 0) {
                adapter.addSection(street.getName(), adapterStreet);
                mlstItems.add(selectGroup);
            }

            i++;
        }

        // Runs before the adapter is set, so the first draw already shows the restored checks.
        restoreSelection(oldItems);
        mlstStreets.setAdapter(adapter);
    }

    /**
     * Copies the checked state of a previously built list onto the matching items of mlstItems.
     */
    private void restoreSelection(ArrayList<SelectGroup> oldItems) {
        // Null on the first build, when there is nothing to restore.
        if (oldItems == null)
            return;
        for (SelectGroup sg : mlstItems) {
            for (SelectItem si : sg.getSelectItems()) {
                for (SelectGroup old : oldItems) {
                    // Items are matched on street index and Visit.equals. A visit that is no
                    // longer shown simply loses its old check, and a new visit keeps its default
                    // state.
                    if (old.getStreetIndex() == sg.getStreetIndex()) {
                        for (SelectItem oi : old.getSelectItems()) {
                            if (oi.getVisit().equals(si.getVisit())) {
                                si.setChecked(oi.isChecked());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A null result tells the stepper library that the step is valid, so this step never blocks
     * moving on.
     */
    @Override
    public VerificationError verifyStep() {
        return null;
    }

    @Override
    public void onSelected() {
    }

    @Override
    public void onError(VerificationError error) {
    }


    /**
     * Row adapter for a list of visits on one street. It binds each row from the Visit, its
     * householder and the shared selection state.
     */
    class CheckedVisitArrayAdapter extends ArrayAdapter<Visit> {
        final Activity context;
        final ArrayList<Visit> items;
        final int mlayoutID;
        final int miStreetIx;

        CheckedVisitArrayAdapter(Activity context, int layoutID,
                                 ArrayList<Visit> items, int streetIx) {
            super(context, layoutID, items);
            this.items = items;
            this.mlayoutID = layoutID;
            this.miStreetIx = streetIx;
            this.context = context;
        }

        /**
         * Every row of this adapter reports the street index as its id. The click handler
         * therefore reads the indices from the row tags and not from this id.
         */
        @Override
        public long getItemId(int position) {
            return miStreetIx;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            VisitViewHolder viewHolder = null;

            // Inflates and caches the child views only when there is no recycled row. A recycled
            // row gets its holder back from the untagged tag.
            if (rowView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                rowView = inflater.inflate(mlayoutID, null, true);
                viewHolder = new VisitViewHolder();
                viewHolder.strStreet = (TextView) rowView
                        .findViewById(R.id.streetName);
                viewHolder.strInfo = (TextView) rowView
                        .findViewById(R.id.visitInfo);
                viewHolder.strAge = (TextView) rowView
                        .findViewById(R.id.visitAge);
                viewHolder.imgHouseholder = (ImageView) rowView
                        .findViewById(R.id.imgHouseholder);
                viewHolder.imgVisitType = (ImageView) rowView
                        .findViewById(R.id.imgVisitType);
                viewHolder.chkBox = (CheckBox) rowView.findViewById(R.id.chkStreet);
                viewHolder.strDate = (TextView) rowView.findViewById(R.id.visitDate);
                viewHolder.strNumVisits = (TextView) rowView.findViewById(R.id.numVisits);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (VisitViewHolder) rowView.getTag();
            }

            Visit item = items.get(position);
            if (item != null) {
                String strInfo = "";
                // Builds the first text line. With no visit name, it shows the address name. For a
                // named visit on a non-building address with at least one number missing, it shows
                // "address, name". For a named visit where any number exists, it joins the address
                // and the name with a comma only when both are non-empty. Otherwise it shows the
                // name alone. For example, address "Main 5" with name "Ann" and only a phone
                // number gives "Main 5, Ann".
                if (item.getName() == null || item.getName().length() == 0) {
                    strInfo = item.getParent().getName();
                } else {
                    if (item.getName() != null && item.getName().length() > 0
                            && !item.getParent().isBuilding()
                            && (item.getPhoneNumber() == null
                            || item.getPhoneNumber().isEmpty()
                            || item.getCellNumber() == null || item
                            .getCellNumber().isEmpty())) {
                        strInfo = item.getParent().getName() + ", " + item.getName();
                    } else if ((item.getPhoneNumber() != null && !item
                            .getPhoneNumber().isEmpty()) ||
                            (item.getCellNumber() != null && !item
                                    .getCellNumber().isEmpty())) {
                        String strHI = item.getParent().getName();
                        if (strHI.length() > 0 && item.getName().length() > 0) {
                            strHI += ", ";
                        }
                        strInfo = strHI + item.getName();
                    } else {
                        strInfo = item.getName();
                    }
                }
                // Collects up to two numbers, phone first and then cell, and appends them after
                // the telephone abbreviation. The leading comma is added only if some text comes
                // before them.
                List<String> nums = new ArrayList<>();
                if (item.getPhoneNumber() != null
                        && item.getPhoneNumber().length() > 0) {
                    nums.add(item.getPhoneNumber());
                }
                if (item.getCellNumber() != null
                        && item.getCellNumber().length() > 0) {
                    nums.add(item.getCellNumber());
                }

                if (!nums.isEmpty()) {
                    StringBuilder toAppend = new StringBuilder();
                    if (!strInfo.isEmpty()) {
                        toAppend.append(", ");
                    }
                    toAppend.append(getString(R.string.abbrTelephone)).append(" ").append(
                            HelpFunctions.formatPhoneNumber(nums.get(0)));
                    if (nums.size() > 1) {
                        toAppend.append(", ").append(HelpFunctions.formatPhoneNumber(nums.get(1)));
                    }

                    strInfo += toAppend.toString();
                }

                viewHolder.strStreet.setText(strInfo);

                // strike through the text for these visit types
                if (item.getVisitType() == 3
                        || item.getVisitType() == 7
                        || item.getVisitType() == 8
                        || item.getVisitType() == 16
                        || item.getVisitType() == 10
                        || item.getVisitType() == 12
                        || item.getVisitType() == 17
                        || item.getVisitType() == 0) {
                    viewHolder.strStreet.setPaintFlags(viewHolder.strStreet
                            .getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    viewHolder.strDate.setPaintFlags(viewHolder.strDate
                            .getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    viewHolder.strStreet.setPaintFlags(viewHolder.strStreet
                            .getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    viewHolder.strDate.setPaintFlags(viewHolder.strDate
                            .getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }

                Person p = null;

                // The person is looked up only for a non-zero householder id. A null result later
                // sends the row down the no-householder branch.
                if (item.getHouseHolder() != 0) {
                    p = MinistryManager.getInstance(realm).getPerson(realm, item.getHouseHolder());
                }

                // For type codes 4 and 6, when the person has info entries, the date comes from
                // the first entry instead of the visit. Type code 5 shows no date, and every other
                // code shows the visit's own date and short time on two lines.
                if (p != null
                        && (item.getVisitType() == 4 || item
                        .getVisitType() == 6)
                        && p.getInfo().size() > 0) {
                    viewHolder.strDate.setText(java.text.DateFormat
                            .getDateInstance().format(
                                    p.getInfo().get(0).getVisitDate())
                            + "\n"
                            + java.text.DateFormat.getTimeInstance(DateFormat.SHORT)
                            .format(p.getInfo().get(0).getVisitDate()));
                } else if (item.getVisitType() != 5) {
                    viewHolder.strDate.setText(java.text.DateFormat
                            .getDateInstance().format(item.getDate())
                            + "\n"
                            + java.text.DateFormat.getTimeInstance(DateFormat.SHORT)
                            .format(item.getDate()));
                } else {
                    viewHolder.strDate.setText("");
                }

                // Without a person, the householder image and age are hidden and the visit comment
                // fills the info line.
                if (item.getHouseHolder() == 0 || p == null) {
                    viewHolder.imgHouseholder.setVisibility(View.GONE);
                    viewHolder.strAge.setVisibility(View.GONE);

                    if (item.getComment() != null) {
                        viewHolder.strInfo.setText(item.getComment());
                    } else {
                        viewHolder.strInfo.setText("");
                    }
                } else {
                    // The visit count is the number of the person's info entries. The info text
                    // comes from the first entry, falling back to that entry's visit type text and
                    // then to empty.
                    if (p.getInfo().size() > 0) {
                        viewHolder.strNumVisits.setText(String.valueOf(p.getInfo().size()));
                        String strInfo1 = p.getInfo().get(0).toString();
                        if (strInfo1.trim().length() > 0) {
                            viewHolder.strInfo
                                    .setText(strInfo1);
                        } else if (p.getInfo().get(0).hasVisitType()) {
                            viewHolder.strInfo.setText(ShareUtils
                                    .visitTypeToText(context, p.getInfo().get(0)
                                            .getVisitType()));
                        } else {
                            viewHolder.strInfo.setText("");
                        }
                    } else {
                        viewHolder.strInfo.setText("");
                        viewHolder.strNumVisits.setText("");
                    }
                    viewHolder.imgHouseholder
                            .setImageResource(getHouseholderImage(item));
                    // The age comes from a second lookup of the same householder, which the branch
                    // condition already showed to be non-null.
                    viewHolder.strAge
                            .setText(Integer.toString(MinistryManager.getInstance(realm)
                                    .getPerson(realm, item.getHouseHolder()).getAge()));

                    viewHolder.imgHouseholder.setVisibility(View.VISIBLE);
                    viewHolder.strAge.setVisibility(View.VISIBLE);
                }

                viewHolder.imgVisitType
                        .setImageResource(getVisitType(item));
                // Links the CheckBox to the shared model item for this street and visit, so that a
                // check survives scrolling and redraws.
                SelectItem selectItem = getSelectItem(item);

                // The tag is set before setChecked for a reason. A recycled row still carries its
                // old listener, and that listener reads its target from the tag. So the setChecked
                // below writes the item's own state back to the same item instead of changing the
                // row's previous item.
                viewHolder.chkBox.setTag(selectItem);

                if (selectItem != null) {
                    viewHolder.chkBox.setChecked(selectItem.isChecked());
                }

                viewHolder.chkBox
                        .setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(
                                    CompoundButton buttonView, boolean isChecked) {
                                SelectItem selectItem = (SelectItem) buttonView
                                        .getTag();

                                // A row with no matching SelectItem has a null tag, and changes to
                                // its box are then ignored.
                                if (selectItem != null) {
                                    selectItem.setChecked(isChecked);
                                }
                            }
                        });
            }

            // Read by the item-click handler to find the SelectItem to toggle. The street index is
            // stored as a Long to match the cast there.
            rowView.setTag(R.id.StreetIndex, Long.valueOf(miStreetIx));
            rowView.setTag(R.id.VisitIndex, item.getId());

            // Lets the ListView still deliver item clicks for the whole row even though it holds a
            // focusable CheckBox.
            if (rowView instanceof ViewGroup) {
                ((ViewGroup) rowView)
                        .setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }

            return rowView;
        }

        /**
         * Linear search over all groups with this adapter's street index, comparing visits with
         * equals. It returns null when the visit has no item.
         */
        private SelectItem getSelectItem(Visit selectedVisit) {
            for (SelectGroup selectGroup : mlstItems) {
                if (selectGroup.getStreetIndex() == miStreetIx) {
                    for (SelectItem item : selectGroup.getSelectItems()) {
                        if (item.getVisit().equals(selectedVisit)) {
                            return item;
                        }
                    }
                }
            }

            return null;
        }

        /**
         * Maps the person's type code to a drawable. An unknown code or a missing person falls
         * back to R.drawable.man.
         */
        protected int getHouseholderImage(Visit visit) {
            Person hr = MinistryManager.getInstance(realm).getPerson(realm,
                    visit.getHouseHolder());
            int iImageResourceID = R.drawable.man;

            if (hr != null) {
                switch (hr.getType()) {
                    case 0:
                        iImageResourceID = R.drawable.female;
                        break;
                    case 1:
                        iImageResourceID = R.drawable.man;
                        break;
                    case 2:
                        iImageResourceID = R.drawable.kids;
                        break;
                    case 3:
                        iImageResourceID = R.drawable.couple;
                        break;
                    case 4:
                        iImageResourceID = R.drawable.unknownsmall;
                        break;
                    default:
                        break;
                }
            }

            return iImageResourceID;
        }

        /**
         * Maps each listed visit type code to its icon. Codes with no case, such as 5 and 9, fall
         * back to the house drawable.
         */
        protected int getVisitType(Visit visit) {
            int newVisitType;
            int iImageResourceID = R.drawable.house;

            switch (visit.getVisitType()) {
                case 0:
                    newVisitType = R.drawable.letter;
                    break;
                case 1:
                    newVisitType = R.drawable.eye;
                    break;
                case 2:
                    newVisitType = R.drawable.busy;
                    break;
                case 3:
                    newVisitType = R.drawable.notinterested;
                    break;
                case 4:
                    newVisitType = R.drawable.sheep;
                    break;
                case 6:
                    newVisitType = R.drawable.returnvisit;
                    break;
                case 7:
                    newVisitType = R.drawable.emptyhouse;
                    break;
                case 8:
                    newVisitType = R.drawable.other_language;
                    break;
                case 10:
                    newVisitType = R.drawable.exclamation;
                    break;
                case 11:
                    newVisitType = R.drawable.notrespass;
                    break;
                case 12:
                    newVisitType = R.drawable.referredvisit;
                    break;
                case 13:
                    newVisitType = R.drawable.locked;
                    break;
                case 14:
                    newVisitType = R.drawable.tract;
                    break;
                case 15:
                    newVisitType = R.drawable.noads;
                    break;
                case 16:
                    newVisitType = R.drawable.jwsign;
                    break;
                case 17:
                    newVisitType = R.drawable.perphone;
                    break;
                default:
                    newVisitType = iImageResourceID;
                    break;
            }

            return newVisitType;
        }
    }
}
