/*
 * Builds a wizard step listing a territory's interested householders, grouped by street, by
 * building floor and by runs of private addresses, with one checkbox per visit. createStreetList
 * walks the territory's streets and addresses and builds nested list adapters. At the same time it
 * fills mlstItems with SelectGroups of SelectItems, and each item starts checked when the person
 * has a return-visit, bible-study, favorite or magazine-route flag. Row clicks and checkbox
 * changes both write into those SelectItems, and getPersonsToKeep reads them at the end. The Realm
 * opened in onAttach backs every Person lookup until onDetach closes it, and setTerritory must run
 * before the view is created.
 */
package com.caldanix.fieldservice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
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

import com.caldanix.fieldservice.AddressSendDialog.SelectGroup;
import com.caldanix.fieldservice.AddressSendDialog.SelectItem;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.Address;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.Person;
import com.caldanix.fieldservice.internal.Street;
import com.caldanix.fieldservice.internal.Territory;
import com.caldanix.fieldservice.internal.Visit;
import com.caldanix.fieldservice.ui.MixedListAdapter;
import com.caldanix.fieldservice.ui.SeparatedListAdapter;
import com.stepstone.stepper.Step;
import com.stepstone.stepper.VerificationError;

import io.realm.Realm;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class ReturnTerritoryWizardKeepVisits extends Fragment implements Step {

    Realm realm;
    private Territory territory;
    private ListView mlstStreets;
    /**
     * Holds one SelectGroup per run of selectable visits, tagged with its street's index; a street
     * can own several groups because each building and each preceding run of private addresses
     * gets its own. Row adapters read checkbox state from here and getPersonsToKeep reads the
     * final choice.
     */
    private ArrayList<AddressSendDialog.SelectGroup> mlstItems;

    public void setTerritory(Territory t) {
        territory = t;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.new_visit_list, container, false);

        // The retained instance keeps mlstItems and territory across configuration changes, so a
        // rebuilt view passes the previous selection to restoreSelection instead of resetting it.
        setRetainInstance(true);

        mlstStreets = (ListView) v.findViewById(R.id.lstStreets);

        mlstStreets.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {

                // Both tags are set by CheckedVisitArrayAdapter.getView, so a click can be traced
                // back to its SelectItem without knowing which nested adapter produced the row.
                Long streetIx = (Long) v.getTag(R.id.visit_street_ix_tag);
                Long visitID = (Long) v.getTag(R.id.visit_id_tag);

                // Only the first item matching both the street index and the visit id is toggled;
                // the flag stops the outer loop once it is found.
                boolean bFound = false;
                for (AddressSendDialog.SelectGroup group : mlstItems) {
                    if (group.getStreetIndex() == streetIx) {
                        for (AddressSendDialog.SelectItem item : group.getSelectItems()) {
                            if (item.getVisit().getId() == visitID) {
                                item.mbChecked = !item.mbChecked;
                                bFound = true;
                                break;
                            }
                        }

                        if (bFound)
                            break;
                    }
                }
                // createStreetList always installs a SeparatedListAdapter, and notifying it
                // redraws the rows so the checkboxes show the toggled state.
                SeparatedListAdapter la = (SeparatedListAdapter) mlstStreets.getAdapter();
                la.notifyDataSetChanged();
            }
        });

        // Reads territory, so setTerritory has to be called before the fragment's view is created.
        createStreetList(territory);

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Opened here rather than in onCreateView so that Person lookups work for the whole time
        // the fragment is attached.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        realm.close();
    }

    /**
     * Returns the persons behind checked items, and as a side effect clears the return-visit,
     * bible-study, magazine-route and favorite flags of every unchecked person, so calling it is
     * not read-only. With one checked and one unchecked item, the list holds one person and the
     * other person loses all four flags.
     */
    public List<Person> getPersonsToKeep() {
        List<Person> personsToReCalculate = new ArrayList<>();
        for (AddressSendDialog.SelectGroup group : mlstItems) {
            for (AddressSendDialog.SelectItem item : group.getSelectItems()) {
                Person person = MinistryManager.getInstance(realm).getPerson(realm, item.getVisit().getHouseHolder());
                if (item.isChecked()) {
                     personsToReCalculate.add(person);
                } else {
                    person.setReturnVisit(false);
                    person.setBibleStudy(false);
                    person.setMagazineRoute(false);
                    person.setFavorite(false);
                }
            }
        }
        return personsToReCalculate;
    }

    /**
     * Builds one section per floor for a building's visits, closing the current section whenever
     * the floor changes. It therefore expects visits ordered by floor: floors 1, 2, 1 would
     * produce two separate floor 1 sections. Its SelectGroup is added to mlstItems only if at
     * least one section was created.
     */
    private BaseAdapter getVisitAdapter(List<Visit> buildingVisits, String street, int streetIndex, boolean shouldAdd)
    {
        SeparatedListAdapter sectionAdapter = new SeparatedListAdapter(getContext(), R.layout.section_header);
        // Starting at floor 0 means visits on floor 0 at the head of the list join the first
        // section without a floor change being detected.
        int lastFloor = 0;
        ArrayList<Visit> lastFloorVisits = new ArrayList<>();

        boolean bAddedStreet = false;
        SelectGroup street_selections = new SelectGroup(streetIndex);

        // A building named "Oak 4" produces section titles such as "Oak 4 - " followed by the
        // floor text, and an unnamed building gets the floor text alone.
        if(street == null || street.length() == 0) {
            street = "";
        } else {
            street += " - ";
        }

        for (Visit buildingVisit : buildingVisits) {
            if (lastFloor != buildingVisit.getFloor()) {
                // Only interested visits are collected, so a floor with none of them yields no
                // section at all.
                if (lastFloorVisits.size() > 0) {
                    sectionAdapter.addSection(street + HelpFunctions.getFloorString(getContext(), lastFloor, false), new CheckedVisitArrayAdapter(this.getActivity(), R.layout.interested_visit_item_floor, lastFloorVisits, streetIndex));
                    bAddedStreet = true;
                }

                lastFloor = buildingVisit.getFloor();
                lastFloorVisits = new ArrayList<Visit>();
            }

            //Add selections
            if (buildingVisit.getHouseHolder() != 0) {
                Person person = MinistryManager.getInstance(realm).getPerson(realm, buildingVisit.getHouseHolder());

                if (person != null && person.isInterested()) {
                    SelectItem newselection;
                    // An interested person starts checked only when at least one of the four flags
                    // that getPersonsToKeep would clear is set.
                    if (person.isReturnVisit() || person.isBibleStudy() || person.isFavorite() || person.isMagazineRoute()) {
                        newselection = new SelectItem(buildingVisit, true);
                    } else {
                        newselection = new SelectItem(buildingVisit, false);
                    }

                    street_selections.getSelectItems().add(newselection);
                    lastFloorVisits.add(buildingVisit);

                }
            }
        }

        //Add last floor if needed
        if (lastFloorVisits.size() > 0) {
            sectionAdapter.addSection(street + HelpFunctions.getFloorString(getContext(), lastFloor, false), new CheckedVisitArrayAdapter(this.getActivity(), R.layout.interested_visit_item_floor, lastFloorVisits, streetIndex));
            bAddedStreet = true;
        }


        if (bAddedStreet) {
            mlstItems.add(street_selections);
        }

        return sectionAdapter;
    }

    /**
     * Rebuilds both the adapter tree and mlstItems from the territory. Each street becomes a big
     * section whose MixedListAdapter chains building adapters and runs of private addresses in
     * address order.
     */
    private void createStreetList(Territory t) {
        SeparatedListAdapter sectionAdapter = new SeparatedListAdapter(getContext(), R.layout.section_header_big);

        List<Street> streets = t.getStreets();

        int nStreetIx = 0;
        // The previous groups are kept so restoreSelection can copy their check states onto the
        // newly built items.
        ArrayList<AddressSendDialog.SelectGroup> oldItems = mlstItems;
        mlstItems = new ArrayList<>();


        for (Street street : streets) {

            SelectGroup street_selections = new SelectGroup(nStreetIx);
            MixedListAdapter mixedAdapter = new MixedListAdapter();

            List<Address> addresses = street.getAddresses();
            ArrayList<Visit> privateAddressesCollection = null;
            for (Address address : addresses) {
                List<Visit> buildingVisits = address.getVisits();

                // Addresses that are buildings, or that hold more than one visit, get floor
                // sections; any other address with a single visit is treated as a private address
                // and joins the current run.
                if (address.isBuilding() || buildingVisits.size() > 1) {
                    //Insert any possible private addresses that were preceding this address

                    if (privateAddressesCollection != null && privateAddressesCollection.size() > 0) {
                        mixedAdapter.addAdapter(new CheckedVisitArrayAdapter(this.getActivity(), R.layout.interested_visit_item_floor, privateAddressesCollection, nStreetIx));
                        mlstItems.add(street_selections);
                        street_selections = new SelectGroup(nStreetIx);
                        privateAddressesCollection = null;
                    }

                    mixedAdapter.addAdapter(getVisitAdapter(buildingVisits, address.getName(), nStreetIx, true));
                } else if (!buildingVisits.isEmpty()) {
                    Visit v = buildingVisits.get(0);


                    // The collection can exist but stay empty when no visit was interested, which
                    // is why every later use also checks its size.
                    if (privateAddressesCollection == null) {
                        privateAddressesCollection = new ArrayList<>();
                    }

                    if (v.getHouseHolder() != 0) {
                        Person person = MinistryManager.getInstance(realm).getPerson(realm, v.getHouseHolder());

                        if (person != null && person.isInterested()) {
                            privateAddressesCollection.add(v);

                            SelectItem newselection;
                            if (person.isReturnVisit() || person.isBibleStudy() || person.isFavorite() || person.isMagazineRoute()) {
                                newselection = new SelectItem(v, true);
                            } else {
                                newselection = new SelectItem(v, false);
                            }

                            street_selections.getSelectItems().add(newselection);
                        }
                    }
                }
            }


            // Emits the trailing run of private addresses, which no later building flushed.
            if (privateAddressesCollection != null && privateAddressesCollection.size() > 0) {
                mixedAdapter.addAdapter(new CheckedVisitArrayAdapter(this.getActivity(), R.layout.interested_visit_item_floor, privateAddressesCollection, nStreetIx));
            }

            // Streets with nothing selectable are left out of the list. Their group, possibly
            // empty when the street ended with a building, is added only when the street is shown.
            if (mixedAdapter.getCount() > 0) {

                sectionAdapter.addSection(street.getName(), mixedAdapter);
                mlstItems.add(street_selections);
            }

            // Incremented for every street, including skipped ones, so an index matches the
            // street's position in t.getStreets(), not its position in the list.
            ++nStreetIx;
        }

        restoreSelection(oldItems);
        mlstStreets.setAdapter(sectionAdapter);
    }

    /**
     * Copies the checked state of a previously built list onto the matching items of mlstItems.
     */
    private void restoreSelection(ArrayList<AddressSendDialog.SelectGroup> oldItems) {
        // oldItems is null on the first build, when there is nothing to restore.
        if (oldItems == null)
            return;
        for (AddressSendDialog.SelectGroup group : mlstItems) {
            for (AddressSendDialog.SelectItem item : group.getSelectItems()) {
                // Items are matched by street index and visit id; if several old items match, the
                // last one's state wins.
                for (AddressSendDialog.SelectGroup old : oldItems) {
                    if (old.getStreetIndex() == group.getStreetIndex()) {
                        for (AddressSendDialog.SelectItem oldItem : old.getSelectItems()) {
                            if (oldItem.getVisit().getId() == item.getVisit().getId()) {
                                item.setChecked(oldItem.isChecked());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Caches a row's child views in its tag so recycled rows skip the findViewById lookups.
     */
    static class VisitViewHolder {
        TextView strStreet;
        TextView strInfo;
        TextView strAge;
        ImageView imgHouseholder;
        ImageView imgVisitType;
        CheckBox chkBox;
        TextView strDate;
        TextView strNumVisits;
    }


    /**
     * Shows one list of visits belonging to a single street. miStreetIx ties its rows and
     * checkboxes back to that street's SelectGroups in mlstItems.
     */
    class CheckedVisitArrayAdapter extends ArrayAdapter<Visit> {

        final Activity context;
        final int mlayoutID;
        final ArrayList<Visit> items;
        final int miStreetIx;

        CheckedVisitArrayAdapter(Activity context, int resource, ArrayList<Visit> objects, int nStreetIx) {
            super(context, resource, objects);
            items = objects;
            mlayoutID = resource;
            miStreetIx = nStreetIx;
            this.context = context;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports the street index as its id, whatever its position.
            return miStreetIx;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView = convertView;
            VisitViewHolder viewHolder;
            // reuse views
            if (rowView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                rowView = inflater.inflate(mlayoutID, null, true);

                viewHolder = new VisitViewHolder();
                viewHolder.strStreet = (TextView) rowView.findViewById(R.id.strStreet);
                viewHolder.strInfo = (TextView) rowView.findViewById(R.id.strInfo);
                viewHolder.strAge = (TextView) rowView.findViewById(R.id.strAge);
                viewHolder.imgHouseholder = (ImageView) rowView.findViewById(R.id.imgHouseholder);
                viewHolder.imgVisitType = (ImageView) rowView.findViewById(R.id.imgVisitType);
                viewHolder.chkBox = (CheckBox) rowView.findViewById(R.id.chkSelection);
                viewHolder.strDate = (TextView) rowView.findViewById(R.id.strDate);
                viewHolder.strNumVisits = (TextView) rowView.findViewById(R.id.strNumVisits);
                rowView.setTag(viewHolder);



            } else {
                viewHolder = (VisitViewHolder) rowView.getTag();
            }


            // fill data
            Visit visit = items.get(position);
            if (visit != null) {
                String strStreet;
                //Populate visit text here
                if (visit.getName() == null || visit.getName().length() == 0) {
                    strStreet = visit.getParent().getName();
                } else {
                    if (visit.getName() != null && visit.getName().length() > 0 && !visit.getParent().isBuilding() && (visit.getPhoneNumber() == null || visit.getPhoneNumber().isEmpty() || visit.getCellNumber() == null || visit.getCellNumber().isEmpty())) {
                        strStreet = visit.getParent().getName() + ", " + visit.getName();
                    } else if ((visit.getPhoneNumber() == null || visit.getPhoneNumber().isEmpty()) && (visit.getCellNumber() == null || visit.getCellNumber().isEmpty())) {
                        strStreet = visit.getName();
                    } else {
                        String building = visit.getParent().getName();
                        if (building.length() > 0 && visit.getName().length() > 0) {
                            building += ", ";
                        }
                        strStreet = building + visit.getName();
                    }
                }

                // At most two numbers are shown, landline first. For example, "Smith" with both
                // numbers becomes "Smith, " plus the title_phone text, a space, the formatted
                // landline, ", " and the formatted cell number.
                List<String> phoneNumbers = new ArrayList<>();
                if (visit.getPhoneNumber() != null && visit.getPhoneNumber().length() > 0) {
                    phoneNumbers.add(visit.getPhoneNumber());
                }

                if (visit.getCellNumber() != null && visit.getCellNumber().length() > 0) {
                    phoneNumbers.add(visit.getCellNumber());
                }

                if (!phoneNumbers.isEmpty()) {
                    StringBuilder phoneNumbersString = new StringBuilder();

                    if (!strStreet.isEmpty()) {
                        phoneNumbersString.append(", ");
                    }

                    phoneNumbersString.append(getString(R.string.title_phone));
                    phoneNumbersString.append(" ");

                    int currentApiVersion = Build.VERSION.SDK_INT;
                    // From Lollipop on, HelpFunctions formats the number; older versions use
                    // PhoneNumberUtils.formatNumber.
                    if(currentApiVersion >= Build.VERSION_CODES.LOLLIPOP){
                        phoneNumbersString.append(HelpFunctions.formatPhoneNumber(phoneNumbers.get(0)));
                    } else{
                        phoneNumbersString.append(PhoneNumberUtils.formatNumber(phoneNumbers.get(0)));
                    }

                    if (phoneNumbers.size() > 1) {
                        phoneNumbersString.append(", ");
                        if(currentApiVersion >= Build.VERSION_CODES.LOLLIPOP){
                            phoneNumbersString.append(HelpFunctions.formatPhoneNumber(phoneNumbers.get(1)));
                        } else{
                            phoneNumbersString.append(PhoneNumberUtils.formatNumber(phoneNumbers.get(1)));
                        }
                    }

                    strStreet = strStreet + phoneNumbersString.toString();
                }



                viewHolder.strStreet.setText(strStreet);

                // Visit types 3, 7, 8, 10, 12 and 16 are struck through. The flag is explicitly
                // cleared for all other types because a recycled row may still carry it.
                if (visit.getVisitType() == 3 || visit.getVisitType() == 7 || visit.getVisitType() == 8 || visit.getVisitType() == 16 || visit.getVisitType() == 10 || visit.getVisitType() == 12) {
                    viewHolder.strStreet.setPaintFlags(viewHolder.strStreet.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    viewHolder.strDate.setPaintFlags(viewHolder.strDate.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    viewHolder.strStreet.setPaintFlags(viewHolder.strStreet.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    viewHolder.strDate.setPaintFlags(viewHolder.strDate.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }

                Person person = null;
                if (visit.getHouseHolder() != 0) {
                    person = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());
                }

                // Types 4 and 6 show the date of the person's first info entry when one exists,
                // type 5 shows no date, and all others show the visit's own date. Each date is
                // followed by a short time on a second line.
                if (person != null && (visit.getVisitType() == 4 || visit.getVisitType() == 6) && person.getInfo().size() > 0) {
                    viewHolder.strDate.setText(DateFormat.getDateInstance().format(person.getInfo().get(0).getVisitDate()) + "\n" + DateFormat.getTimeInstance(DateFormat.SHORT).format(person.getInfo().get(0).getVisitDate()));
                } else if (visit.getVisitType() != 5) {
                    viewHolder.strDate.setText(DateFormat.getDateInstance().format(visit.getDate()) + "\n" + DateFormat.getTimeInstance(DateFormat.SHORT).format(visit.getDate()));
                } else {
                    viewHolder.strDate.setText("");
                }

                if (visit.getHouseHolder() != 0 && person != null) {


                        // The visit count is the size of the person's info list. The info text is
                        // the first entry's string, falling back to its visit type text when that
                        // string is blank.
                        if (person.getInfo().size() > 0) {
                            viewHolder.strNumVisits.setText(String.valueOf(person.getInfo().size()));

                            String strInfo = person.getInfo().get(0).toString();
                            //Set visit info here. If no visit info, show visit type
                            if (strInfo.trim().length() > 0) {
                                viewHolder.strInfo.setText(strInfo);
                            } else if (person.getInfo().get(0).hasVisitType()) {
                                viewHolder.strInfo.setText(HelpFunctions.visitTypeToText(context, person.getInfo().get(0).getVisitType()));
                            } else {
                                viewHolder.strInfo.setText("");
                            }
                        } else {
                            viewHolder.strInfo.setText("");
                            viewHolder.strNumVisits.setText("");
                        }

                    viewHolder.imgHouseholder.setImageResource(getHouseholderImage(visit));
                    // The age comes from a second lookup of the same householder.
                    viewHolder.strAge.setText(Integer.toString(MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder()).getAge()));

                    viewHolder.imgHouseholder.setVisibility(View.VISIBLE);
                    viewHolder.strAge.setVisibility(View.VISIBLE);
                } else {
                    // Without a known householder the icon and age are hidden, and the visit's
                    // comment, if any, fills the info line.
                    viewHolder.imgHouseholder.setVisibility(View.GONE);
                    viewHolder.strAge.setVisibility(View.GONE);
                    if (visit.getComment() != null) {
                        viewHolder.strInfo.setText(visit.getComment());
                    } else {
                        viewHolder.strInfo.setText("");
                    }

                }

                viewHolder.imgVisitType.setImageResource(getVisitType(visit));

                SelectItem item = getSelectItem(visit);
                // The tag is updated before setChecked, so a listener left over from a recycled
                // row writes to this row's item, and only with the value that item already holds.
                viewHolder.chkBox.setTag(item);
                if (item != null) {
                    viewHolder.chkBox.setChecked(item.isChecked());
                }

                viewHolder.chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SelectItem item = (SelectItem) buttonView.getTag();
                        if (item != null) {
                            item.setChecked(isChecked);
                        }
                    }
                });
            }

            // Read back by the list's item click listener in onCreateView to find the SelectItem
            // to toggle.
            rowView.setTag(R.id.visit_street_ix_tag, (long) miStreetIx);
            rowView.setTag(R.id.visit_id_tag, visit.getId());

            // Blocking descendant focus lets the whole row receive the list's item clicks despite
            // the checkbox inside it.
            if (rowView instanceof ViewGroup) {
                ((ViewGroup) rowView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }

            return rowView;
        }

        /**
         * Searches only groups with this adapter's street index, compares visits with equals, and
         * returns the first match or null.
         */
        private SelectItem getSelectItem(Visit visit) {
            for (SelectGroup group : mlstItems) {
                if (group.getStreetIndex() == miStreetIx) {
                    for (SelectItem item : group.getSelectItems()) {
                        if (item.getVisit().equals(visit)) {
                            return item;
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Person types 0, 2 and 3 get their own icons; any other type, or a householder that
         * cannot be found, falls back to ic_householder_3.
         */
        protected int getHouseholderImage(Visit v) {

            Person p = MinistryManager.getInstance(realm).getPerson(realm, v.getHouseHolder());
            int nImage = R.drawable.ic_householder_3;

            if (p != null) {
                switch (p.getType()) {
                    case 0:
                        nImage = R.drawable.ic_householder_publisher;
                        break;

                    case 2:
                        nImage = R.drawable.ic_householder_congregation;
                        break;

                    case 3:
                        nImage = R.drawable.ic_householder_child;
                        break;
                }
            }

            return nImage;
        }

        /**
         * Maps the visit type to a fixed image resource id; types with no case, such as 5 and 9,
         * keep ic_first_visit.
         */
        protected int getVisitType(Visit v) {
            int nImage = R.drawable.ic_first_visit;
            switch (v.getVisitType()) {
                case 0:
                    nImage = 2131231162;
                    break;

                case 1:
                    nImage = 2131231049;
                    break;

                case 2:
                    nImage = 2131230897;
                    break;

                case 3:
                    nImage = 2131231307;
                    break;

                case 4:
                    nImage = 2131231409;
                    break;

                case 6:
                    nImage = 2131231389;
                    break;

                case 7:
                    nImage = 2131231040;
                    break;

                case 8:
                    nImage = 2131231348;
                    break;

                case 10:
                    nImage = 2131231047;
                    break;

                case 11:
                    nImage = 2131231312;
                    break;

                case 12:
                    nImage = 2131231383;
                    break;

                case 13:
                    nImage = 2131231168;
                    break;

                case 14:
                    nImage = 2131231493;
                    break;

                case 15:
                    nImage = 2131231285;
                    break;

                case 16:
                    nImage = 2131231155;
                    break;

                case 17:
                    nImage = 2131231352;
                    break;
            }

            return nImage;
        }
    }

    @Override
    public void onError(VerificationError error) {

    }

    @Override
    public void onSelected() {

    }

    @Override
    public VerificationError verifyStep() {
        return null;
    }
}
