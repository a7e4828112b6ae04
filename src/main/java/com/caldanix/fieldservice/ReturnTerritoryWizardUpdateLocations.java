/*
 * Builds a wizard step that lists a territory's visits whose location needs sending and lets the
 * user tick which ones to include. Visits are grouped by street and, for buildings or multi-visit
 * addresses, by floor. createStreetList filters each visit by whether it has a location id and
 * whether its location hash changed, and records each shown visit as an unchecked SelectItem
 * inside a SelectGroup keyed by the street's position. Row clicks and checkboxes flip those items,
 * and getLocations reads the checked ones back. setTerritory and, if wanted, setAddNew must be
 * called before the view is created, because onCreateView builds the list at once.
 */
package com.caldanix.fieldservice;

import android.app.Activity;
import android.content.Context;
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

import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.Address;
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
import java.util.Iterator;
import java.util.List;

public class ReturnTerritoryWizardUpdateLocations extends Fragment implements Step {
    private ListView mlstLocations;
    private Territory territory;
    /**
     * When true, only visits without a location id are listed and the return-train layout is used;
     * when false, only visits with a location id whose hash changed are listed.
     */
    private boolean isAddNew = false;
    private TextView emptyView;
    /**
     * Opened in onAttach and closed in onDetach, so it is usable only while the fragment is
     * attached.
     */
    Realm realm;

    /**
     * Set when at least one visit already has a location id with an unchanged hash, which can only
     * happen when isAddNew is false.
     */
    boolean allUpToDate = false;
    /**
     * Counts each visit added to the list across all streets; reset at the start of
     * createStreetList.
     */
    int numLocationsAToUpdate = 0;

    /**
     * Selection model shared by the click listener, the row adapters and getLocations; several
     * groups can carry the same street index, one per building block or run of single houses.
     */
    private ArrayList<AddressSendDialog.SelectGroup> mlstItems;

    public void setAddNew() {
        isAddNew = true;
    }

    public void setTerritory(Territory territory) { this.territory = territory; }

    /**
     * Result of getLocations: visits and streets are parallel lists, so index i of each belongs to
     * the same checked visit.
     */
    class LocationObject {
        List <Long> visits = new ArrayList <>();
        List <String> streets = new ArrayList <>();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(isAddNew ? R.layout.wizard_step4_return_train : R.layout.wizard_step4, container, false);
        // Keeps this fragment instance, and with it territory and isAddNew, across configuration
        // changes.
        setRetainInstance(true);

        mlstLocations = rootView.findViewById(R.id.mlstLocations);
        emptyView = rootView.findViewById(R.id.emptyText);
        mlstLocations.setEmptyView(emptyView);
        mlstLocations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Both tags are set on each row by CheckedVisitArrayAdapter.getView.
                Long streetIx = (Long) view.getTag(R.id.groupIndex);
                Long visitID = (Long) view.getTag(R.id.visitID);
                boolean found = false;

                // A group with a matching street index but without the visit does not end the
                // search, since the visit may sit in another group with the same index; only a
                // found visit stops both loops.
                for (AddressSendDialog.SelectGroup slgp : mlstItems) {
                    if (slgp.getStreetIndex() == streetIx.longValue()) {
                        for (AddressSendDialog.SelectItem spl : slgp.getSelectItems()) {
                            if (spl.getVisit().getId() == visitID.longValue()) {
                                spl.setChecked(!spl.isChecked()); // Toggle
                                found = true;
                                break;
                            }
                        }

                        if (found)
                            break;
                    }
                }

                // Redraws the rows so each checkbox shows the toggled SelectItem; the adapter set
                // by createStreetList is a SeparatedListAdapter.
                BaseAdapter lsa = (SeparatedListAdapter) mlstLocations.getAdapter();
                lsa.notifyDataSetChanged();
            }
        });

        // Rebuilds mlstItems from scratch with every item unchecked each time the view is created.
        createStreetList(territory, isAddNew);

        return rootView;
    }

    /**
     * Walks every group and item in list order and keeps only the checked ones, so nothing checked
     * gives two empty lists. Needs mlstItems, so it works only after onCreateView.
     */
    public LocationObject getLocations() {
        LocationObject lo = new LocationObject();

        for (AddressSendDialog.SelectGroup slgp: mlstItems) {
            for (AddressSendDialog.SelectItem itm: slgp.getSelectItems()) {
                if (itm.isChecked()) {
                    lo.visits.add(itm.getVisit().getId());
                    lo.streets.add(getStreetName(itm.getVisit()));
                }
            }
        }

        return lo;
    }

    /**
     * Linear search over each street and address; returns the first street holding an address
     * whose id equals the visit's parent id, or an empty string when none does.
     */
    private String getStreetName(Visit visit) {
        for (Street s: territory.getStreets()) {
            for (Address a: s.getAddresses()) {
                if (a.getId() == visit.getParent().getId())
                    return s.getName();
            }
        }

        return "";
    }

    @Override
    public VerificationError verifyStep() {
        // Returning null lets the stepper move on even when nothing is checked.
        return null;
    }

    @Override
    public void onSelected() {
    }

    @Override
    public void onError(VerificationError error) {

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
     * Caches the child views of a row; it lives in the row's plain tag, separate from the keyed
     * tags.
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
     * Adapter for one run of visits; all its rows share the street index miStreetIx, which
     * getItemId returns for every position and getView stores as a row tag.
     */
    class CheckedVisitArrayAdapter extends ArrayAdapter<Visit> {

        final ArrayList<Visit> items;
        final int mlayoutID;
        final int miStreetIx;
        final boolean newLocation;
        final Activity context;

        CheckedVisitArrayAdapter(Activity context, int layoutId, ArrayList<Visit> items, int streetIx, boolean newLocation) {
            super(context, layoutId, items);
            this.items = items;
            mlayoutID = layoutId;
            miStreetIx = streetIx;
            this.newLocation = newLocation;
            this.context = context;
        }


        @Override
        public long getItemId(int position) {
            return miStreetIx;
        }


        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View rowView = view;

            VisitViewHolder viewHolder;

            // Only new rows are inflated and looked up; recycled rows reuse the holder from their
            // plain tag.
            if (rowView == null) {
                rowView = inflater.inflate(mlayoutID, null, true);

                viewHolder = new VisitViewHolder();

                viewHolder.strStreet = rowView.findViewById(R.id.strText);
                viewHolder.strInfo = rowView.findViewById(R.id.strInfo);
                viewHolder.strAge = rowView.findViewById(R.id.strAge);
                viewHolder.imgHouseholder = rowView.findViewById(R.id.imgHouseholder);
                viewHolder.imgVisitType = rowView.findViewById(R.id.imgVisitType);
                viewHolder.chkBox = rowView.findViewById(R.id.chkLocationSelect);
                viewHolder.strDate = rowView.findViewById(R.id.strDate);
                viewHolder.strNumVisits = rowView.findViewById(R.id.strNumVisits);

                rowView.setTag(viewHolder);
            }
            else viewHolder = (VisitViewHolder) rowView.getTag();


            Visit v = items.get(position);

            if (v != null) {
                String txt = "";

                // No visit name gives the address name; a named visit at a non-building address
                // missing either number gives "address, name"; otherwise, if any number exists,
                // address and visit names are joined with a comma when both are non-empty; else
                // only the visit name. Parent "12", name "Anna" and no phone give "12, Anna".
                if (v.getName() == null || v.getName().length() == 0)
                    txt = v.getParent().getName();
                else if (v.getName() != null && v.getName().length() > 0 && !v.getParent().isBuilding() && (v.getPhoneNumber() == null || v.getPhoneNumber().isEmpty() || v.getCellNumber() == null || v.getCellNumber().isEmpty()))
                    txt = v.getParent().getName() + ", " + v.getName();
                else if ((v.getPhoneNumber() != null && !v.getPhoneNumber().isEmpty()) || (v.getCellNumber() != null && !v.getCellNumber().isEmpty())) {
                    txt = v.getParent().getName();

                    if (txt.length() > 0 && v.getName().length() > 0)
                        txt += ", ";

                    txt += v.getName();
                }
                else
                    txt = v.getName();

                // Phone first, then cell, so there are at most two numbers and only indices 0 and
                // 1 are read.
                ArrayList<String> phoneNumbers = new ArrayList <>();

                if (v.getPhoneNumber() != null && v.getPhoneNumber().length() > 0)
                    phoneNumbers.add(v.getPhoneNumber());

                if (v.getCellNumber() != null && v.getCellNumber().length() > 0)
                    phoneNumbers.add(v.getCellNumber());

                if (!phoneNumbers.isEmpty()) {
                    StringBuilder number = new StringBuilder();

                    // The comma is added only when a label exists, e.g. "12, Anna" plus both
                    // numbers gives "12, Anna, " + tel label + " " + phone + ", " + cell.
                    if (!txt.isEmpty())
                        number.append(", ");

                    number.append(getString(R.string.strVisitor_tel));
                    number.append(" ");

                    // API 21 and later format through HelpFunctions; older devices use the
                    // platform's single-argument formatNumber.
                    if (Build.VERSION.SDK_INT >= 21)
                        number.append(HelpFunctions.formatPhoneNumber(phoneNumbers.get(0)));
                    else
                        number.append(PhoneNumberUtils.formatNumber(phoneNumbers.get(0)));

                    if (phoneNumbers.size() > 1) {
                        number.append(", ");

                        if (Build.VERSION.SDK_INT >= 21)
                            number.append(HelpFunctions.formatPhoneNumber(phoneNumbers.get(1)));
                        else
                            number.append(PhoneNumberUtils.formatNumber(phoneNumbers.get(1)));
                    }

                    txt += number.toString();
                }

                viewHolder.strStreet.setText(txt);

                // Visits of type 5 show no date; other types show the date with a short time on
                // the next line.
                if (v.getVisitType() != 5)
                    viewHolder.strDate.setText(DateFormat.getDateInstance().format(v.getDate())
                            + "\n" + DateFormat.getTimeInstance(DateFormat.SHORT).format(v.getDate()));
                else
                    viewHolder.strDate.setText("");

                // The householder icon and age are hidden for every row in this list.
                viewHolder.imgHouseholder.setVisibility(View.GONE);
                viewHolder.strAge.setVisibility(View.GONE);

                if (v.getComment() != null)
                    viewHolder.strInfo.setText(v.getComment());
                else
                    viewHolder.strInfo.setText("");

                viewHolder.imgVisitType.setImageResource(getVisitType(v));

                // Ties the checkbox to this visit's SelectItem through its tag, so a recycled row
                // writes to the item it now shows.
                AddressSendDialog.SelectItem spsl = getSelectItem(v);
                viewHolder.chkBox.setTag(spsl);

                if (spsl != null)
                    viewHolder.chkBox.setChecked(spsl.isChecked());

                // Set after setChecked; any earlier listener on a recycled view reads the new tag
                // and only writes back the value the item already has.
                viewHolder.chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        AddressSendDialog.SelectItem spl = (AddressSendDialog.SelectItem) compoundButton.getTag();

                        if (spl != null)
                            spl.setChecked(b);
                    }
                });

            }

            // Read back by the list's item click listener to find the matching SelectItem.
            rowView.setTag(R.id.groupIndex, Long.valueOf(miStreetIx));
            rowView.setTag(R.id.visitID, Long.valueOf(v.getId()));

            // Blocking descendant focus keeps the checkbox from taking the tap, so onItemClick
            // still fires for the row.
            if (rowView instanceof ViewGroup)
                ((ViewGroup) rowView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            return rowView;
        }

        /**
         * Looks only in groups with this adapter's street index and compares visits with equals;
         * returns null if no group holds the visit.
         */
        private AddressSendDialog.SelectItem getSelectItem(Visit visit) {
            for (AddressSendDialog.SelectGroup slgp: mlstItems) {
                if (slgp.getStreetIndex() == miStreetIx) {
                    for (AddressSendDialog.SelectItem spl : slgp.getSelectItems()) {
                        if (spl.getVisit().equals(visit))
                            return spl;
                    }
                }
            }

            return null;
        }

        // Maps a visit type to its drawable resource id
        protected int getVisitType(Visit visit) {
            // Any type without its own case, type 5 among them, falls through to the default
            // resource.
            int resID;

            switch (visit.getVisitType()) {
                case 0:
                    resID = 2131231162;
                    break;

                case 7:
                    resID = 2131231040;
                    break;

                case 8:
                    resID = 2131231348;
                    break;

                case 10:
                    resID = 2131231047;
                    break;

                case 11:
                    resID = 2131231312;
                    break;

                case 13:
                    resID = 2131231168;
                    break;

                case 16:
                    resID = 2131231155;
                    break;

                case 17:
                    resID = 2131231352;
                    break;

                default:
                    resID = 2131231070;

            }

            return resID;
        }
    }

    /**
     * Builds floor sections for one building or multi-visit address; createStreetList passes the
     * address name as streetName and the street name as streetBuilding. A new section starts
     * whenever a visit's floor differs from the previous one, so visits out of floor order give a
     * floor more than one header. All kept visits share one SelectGroup.
     */
    private BaseAdapter getVisitAdapter(List<Visit> items, String streetName, String streetBuilding, int miStreetIx, boolean bWas, boolean newLocation) {

        SeparatedListAdapter lsa = new SeparatedListAdapter(getContext(), R.layout.list_header);
        // Starts at 0, so leading visits on floor 0 join the first section without a split.
        int lastFloor = 0;
        boolean fAlreadyChanged = false;
        ArrayList<Visit> lstVisits = new ArrayList<>();

        AddressSendDialog.SelectGroup slgp = new AddressSendDialog.SelectGroup(miStreetIx);

        // Separator between the name and the floor label, dropped when the name is empty; "7" then
        // yields "7 - " followed by the floor text.
        String name = " - ";

        if (streetName == null || streetName.length() == 0)
            name = "";

        for (Visit v : items) {
            if (lastFloor != v.getFloor()) {
                // The previous floor gets a section only if it kept any visits, so floors with
                // nothing to send get no header.
                if (lstVisits.size() > 0) {
                    lsa.addSection(streetName + name + HelpFunctions.getFloorString(getContext(), lastFloor, false), new CheckedVisitArrayAdapter(getActivity(), R.layout.location_send_list_item, lstVisits, miStreetIx, newLocation));
                    fAlreadyChanged = true;
                }

                lastFloor = v.getFloor();
                lstVisits = new ArrayList<>();
            }

            boolean bAdd = false;

            // With newLocation false, a visit with a location id is kept only if its hash changed
            // against the street name; with newLocation true, only visits lacking a location id
            // are kept. Every other case keeps nothing.
            if (v.hasLocationId() && !newLocation && v.hasLocationHashChanged(streetBuilding))
                bAdd = true;
            else if (!v.hasLocationId() && newLocation)
                bAdd = true;
            else if (v.hasLocationId() && !newLocation && !v.hasLocationHashChanged(streetBuilding)) {
                bAdd = false;
                allUpToDate = true;
            }

            if (bAdd) {
                slgp.getSelectItems().add(new AddressSendDialog.SelectItem(v, false));
                lstVisits.add(v);
                // Counted here as well as in createStreetList, so the total covers both paths.
                numLocationsAToUpdate += 1;
            }
        }

        // Flushes the last floor, which the loop only closes on a floor change.
        if (lstVisits.size() > 0) {
            lsa.addSection(streetName + name + HelpFunctions.getFloorString(getContext(), lastFloor, false), new CheckedVisitArrayAdapter(getActivity(), R.layout.location_send_list_item, lstVisits, miStreetIx, newLocation));
            fAlreadyChanged = true;
        }

        // The group is stored only when some section was made, so an address with nothing to send
        // leaves no empty group.
        if (fAlreadyChanged)
            mlstItems.add(slgp);

        return lsa;
    }

    /**
     * Single-visit non-building addresses collect into runs shown by one CheckedVisitArrayAdapter;
     * a building or an address with more than one visit ends the current run and adds its own
     * floor sections. Each street with rows becomes one section headed by its name, and n, its
     * position in territory order, is the street index of its groups.
     */
    private void createStreetList(Territory territory, boolean newLocation) {
        int n = 0;

        SeparatedListAdapter lsa = new SeparatedListAdapter(getContext(), R.layout.list_header4);

        Iterator<Street> streetIt = territory.getStreets().iterator();
        mlstItems = new ArrayList<>();

        allUpToDate = false;
        numLocationsAToUpdate = 0;

        while (streetIt.hasNext()) {
            Street s = streetIt.next();
            AddressSendDialog.SelectGroup slgp = new AddressSendDialog.SelectGroup(n);
            MixedListAdapter mlsa = new MixedListAdapter();

            ArrayList<Visit> lstHouses = null;

            for (Address a : s.getAddresses()) {
                if (a.isBuilding() || a.getVisits().size() > 1) {
                    if (lstHouses != null && lstHouses.size() > 0) {
                        CheckedVisitArrayAdapter adaptero = new CheckedVisitArrayAdapter(getActivity(), R.layout.location_send_list_item, lstHouses, n, newLocation);

                        mlsa.addAdapter(adaptero);
                        // The finished run's group is stored and a new one started, so the run
                        // after the building gets its own group with the same index.
                        mlstItems.add(slgp);

                        slgp = new AddressSendDialog.SelectGroup(n);

                        lstHouses = null;
                    }

                    mlsa.addAdapter(getVisitAdapter(a.getVisits(), a.getName(), s.getName(), n, true, newLocation));
                } else if (!a.getVisits().isEmpty()) {

                    // Reached only when the address has exactly one visit, so the first visit is
                    // the only one.
                    Visit v = a.getVisits().get(0);

                    if (lstHouses == null)
                        lstHouses = new ArrayList<>();

                    boolean bAdd = false;

                    // Same keep rule as in getVisitAdapter, checked against the street name.
                    if (v.hasLocationId() && !newLocation && v.hasLocationHashChanged(s.getName()))
                        bAdd = true;
                    else if (!v.hasLocationId() && newLocation)
                        bAdd = true;
                    else if (v.hasLocationId() && !newLocation && !v.hasLocationHashChanged(s.getName())) {
                        bAdd = false;
                        allUpToDate = true;
                    }

                    if (bAdd) {
                        lstHouses.add(v);
                        slgp.getSelectItems().add(new AddressSendDialog.SelectItem(v, false));
                        numLocationsAToUpdate += 1;
                    }
                }
            }

            // Flushes a run still open when the street's addresses end.
            if (lstHouses != null && lstHouses.size() > 0) {
                mlsa.addAdapter(new CheckedVisitArrayAdapter(getActivity(), R.layout.location_send_list_item, lstHouses, n, newLocation));
            }

            // Streets with no rows get no section, and their current group is not stored.
            if (mlsa.getCount() > 0) {
                lsa.addSection(s.getName(), mlsa);
                mlstItems.add(slgp);
            }

            // Increments for every street, skipped ones too, so indices keep matching territory
            // order.
            n++;
        }

        mlstLocations.setAdapter(lsa);

        // The all-updated icon and text replace the empty text only when nothing needs sending and
        // at least one visit was already current; with no eligible visits at all, the layout's own
        // empty text stays.
        if (allUpToDate && numLocationsAToUpdate == 0) {
            emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_cloud_done_black_24dp, 0, 0);
            emptyView.setText(R.string.strLocationsAllUpdated);
        }
    }
}
