/*
 * Shows the visible persons as a list of collapsible sections and forwards taps, long presses,
 * bookmark taps and empty-list taps to the host activity. Rows come from the shared
 * ReturnVisitsTab.PersonFilteredArray, whose parallel person and group lists are split into
 * sections each time consecutive entries change group. The fragment opens a Realm in onAttach and
 * closes it in onDetach, and every lookup of a Person by key goes through that instance. The host
 * calls notifyData to rebuild the sections in place. Each row also shows six columns of months, or
 * of two-month periods from 2018 on, styled from the person's route map.
 */
package com.caldanix.fieldservice;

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

import com.crashlytics.android.Crashlytics;
import com.caldanix.fieldservice.helpfunctions.FractionalTouchDelegate;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.Person;
import com.caldanix.fieldservice.ui.DelegatingRelativeLayout;
import com.caldanix.fieldservice.ui.UIHelpers;
import com.caldanix.fieldservice.ui.expandablelistview.FloatingGroupExpandableListView;
import com.caldanix.fieldservice.ui.expandablelistview.WrapperExpandableListAdapter;
import com.caldanix.fieldservice.ui.sectionlistview.SectionListView;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ReturnVisitsListFragment extends Fragment
{
    /**
     * Host activity cast once in onAttach and cleared in onDetach, which is why the row button
     * handlers check it for null first.
     */
    private OnListFragmentListener listener;
    private TagFilterDialog.OnTagsSetListener tagListener;
    /**
     * Stays null until onCreateView inflates the real layout, and stays null if the placeholder
     * layout is used, which is why notifyData checks it.
     */
    private FloatingGroupExpandableListView mlwSectionList = null;
    /**
     * Time in milliseconds when the last context menu was built. The child click handler reads it
     * to drop the click that follows a long press.
     */
    private long time = 0;

    /**
     * Opened in onAttach and closed in onDetach, so Person objects read from it are only usable
     * while the fragment is attached.
     */
    Realm realm;

    @Override
    public void onAttach(Context ctx)
    {
        super.onAttach(ctx);

        // Opened before the host check, so it is open even when that check throws. onDetach closes
        // it.
        realm = Realm.getDefaultInstance();

        if (ctx instanceof OnListFragmentListener) {
            listener = (OnListFragmentListener)ctx;
            // The host must implement TagFilterDialog.OnTagsSetListener as well as
            // OnListFragmentListener, or this cast throws.
            tagListener = (TagFilterDialog.OnTagsSetListener)ctx;
        }
        else
        {
            throw new ClassCastException(ctx.toString()
                    + " must implemenet OnListFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        realm.close();
    }

    /**
     * One section of the list: its heading and the rows under it, in the order they were read from
     * the filtered lists.
     */
    static class GroupItem {
        public final String name;
        public final List<ReturnVisitsTab.PersonItem> items;
        public GroupItem(String name) {
            this.name = name;
            items = new ArrayList<>();
        }
    }

    /**
     * The adapter gets this same list instance, so notifyData and populatePersonList clear and
     * refill it in place rather than replacing it.
     */
    final List<GroupItem> lstSections = new ArrayList<>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Logged only when Fabric is running, since Crashlytics needs it started.
        if( Fabric.isInitialized())
            Crashlytics.getInstance().core.log("Start ReturnVisitsList ");
        try {
            MinistryManager manager = MinistryManager.getInstance(realm);

            // With no manager, and likewise on any exception below, the placeholder layout is
            // returned and mlwSectionList stays null.
            if (manager == null) {
                return inflater.inflate(R.layout.fragment_dummy, container, false);
            } else {
                View v = inflater.inflate(R.layout.fragment_nvrsectionlistview, container, false);

                mlwSectionList = (FloatingGroupExpandableListView) v.findViewById(R.id.fgelList);

                View emptyView = v.findViewById(R.id.btnEmpty);

                View filterView = v.findViewById(R.id.lyFilterInfo);
                View clearFilter = v.findViewById(R.id.btnClearFilter);

                // When there are no persons at all, the filter info is hidden but keeps its space,
                // and the clear-filter button is removed from the layout.
                if (MinistryManager.getInstance(realm).getPersons(realm).size() == 0) {
                    filterView.setVisibility(View.INVISIBLE);
                    clearFilter.setVisibility(View.GONE);
                }

                mlwSectionList.setEmptyView(emptyView);

                emptyView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onAddReturnVisit();
                        }
                    }
                });

                clearFilter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clearing a filter also turns off showing archived persons, and that
                        // happens before the tags are cleared.
                        tagListener.onShowArchiveChanged(false);
                        tagListener.onClearAllTags();
                    }
                });

                // The sections must be built before onListInitDone, so the host finds a populated
                // list when it reacts.
                populatePersonList();
                listener.onListInitDone();
                return v;
            }
        } catch (Exception e) {
            if(Fabric.isInitialized())
                Crashlytics.getInstance().core.logException(e);
            return inflater.inflate(R.layout.fragment_dummy, container, false);
        }
    }

    /**
     * Rebuilds the sections from the current filtered lists using the same grouping as
     * populatePersonList, then tells the adapter the data changed. The persons list and groups
     * list are parallel: entry i of groups names the section of person i. A new section starts
     * whenever the group differs from the previous entry. For example, groups A, A, B, A give
     * three sections, A with 2 rows, B with 1 and A with 1, so only consecutive runs are merged.
     */
    public void notifyData()
    {
        List<ReturnVisitsTab.PersonItem> persons = ReturnVisitsTab.PersonFilteredArray.getInstance(getActivity()).getPersonList();
        List<String> groups = ReturnVisitsTab.PersonFilteredArray.getInstance(getActivity()).getGroupList();

        lstSections.clear();
        String sec = "";
        for(int i=0; i < persons.size(); i++)
        {
            if(!groups.get(i).equals(sec)) {

                sec = groups.get(i);
                lstSections.add(new GroupItem(sec));
            }

            // Appends to the most recently opened section. That is the section the group check
            // above just created or kept.
            lstSections.get(lstSections.size()-1).items.add(persons.get(i));
        }

        if(mlwSectionList != null)
            ((BaseExpandableListAdapter)mlwSectionList.getExpandableListAdapter()).notifyDataSetChanged();
    }

    /**
     * Builds the sections, installs the adapter wrapped for the floating-group list, and wires
     * child clicks and the context menu. It is called once from onCreateView, after which
     * notifyData refreshes the same list.
     */
    private void populatePersonList()
    {
        List<ReturnVisitsTab.PersonItem> persons = ReturnVisitsTab.PersonFilteredArray.getInstance(getActivity()).getPersonList();
        List<String> groups = ReturnVisitsTab.PersonFilteredArray.getInstance(getActivity()).getGroupList();

        lstSections.clear();
        String sec = "";

        for(int i=0; i < persons.size(); i++)
        {
            if(!groups.get(i).equals(sec)) {

                sec = groups.get(i);
                lstSections.add(new GroupItem(sec));
            }

            lstSections.get(lstSections.size()-1).items.add(persons.get(i));
        }

        SectionArrayAdapter adapter = new SectionArrayAdapter(getActivity(), lstSections);

        WrapperExpandableListAdapter wrapperAdapter =
                new WrapperExpandableListAdapter(adapter);
        mlwSectionList.setAdapter(wrapperAdapter);

        mlwSectionList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {

                // Ignore clicks right after a long press opened the context menu
                if(System.currentTimeMillis() - time < 1000)
                    return false;

                // The last argument is the child id, which getChildId sets to the row's key.
                Person person = MinistryManager.getInstance(realm).
                        getPerson(realm, l);

                if(person == null)
                    throw new RuntimeException("Person is null 1. ID: " + String.valueOf(l));

                listener.onPersonClicked(person);
                // Returning false leaves the click unconsumed.
                return false;
            }
        });

        registerForContextMenu(mlwSectionList);
    }

    //<editor-fold defaultstate="collapsed" desc="Context Menu">
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Stored before any branch, so even a long press on a group header blocks a click that
        // follows within one second.
        time = System.currentTimeMillis();

        if( v instanceof ExpandableListView)
        {
            ExpandableListView.ExpandableListContextMenuInfo info =
                    (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

            if (info == null)
                return;

            int type = ExpandableListView.getPackedPositionType(info.packedPosition);

            // Only child rows open the person menu. A long press on a section header does nothing
            // here.
            if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                Person person = MinistryManager.getInstance(realm).getPerson(realm, info.id);
                listener.onPersonLongClicked(person);
            }
        }
        else if(v instanceof SectionListView)
        {
            AdapterView.AdapterContextMenuInfo info =
                    (AdapterView.AdapterContextMenuInfo) menuInfo;
            Person person = MinistryManager.getInstance(realm).getPerson(realm, info.id);
            listener.onPersonLongClicked(person);
        }
        else if(v instanceof ListView)
        {
            AdapterView.AdapterContextMenuInfo info =
                    (AdapterView.AdapterContextMenuInfo) menuInfo;
            Person person = MinistryManager.getInstance(realm).getPerson(realm, info.id);
            listener.onPersonLongClicked(person);
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Interfaces">
    public interface OnListFragmentListener
    {
        void onPersonClicked(Person person);
        void onPersonLongClicked(Person person);
        void onBookmarkChanged(Person person);
        void onAddReturnVisit();
        void onListInitDone();
    }

    //</editor-fold>

    static class PersonViewHolder {
        DelegatingRelativeLayout llParent;
        TextView strStreet;
        TextView strPerson;
        TextView strInfo;
        TextView strDate;
        TextView strAge;
        TextView strMonth1;
        TextView strMonth2;
        TextView strMonth3;
        TextView strMonth4;
        TextView strMonth5;
        TextView strMonth6;
        TextView strNumVisits;
        ImageView imgMapPin;
        ImageView imgHouseholder;
        ImageView imgBookmark;
        ImageView imgMoreBtn;
    }


    /**
     * Adapts lstSections for the expandable list: sections are groups and persons are children. A
     * child's id is its person key, and a group's id is just its position.
     */
    private class SectionArrayAdapter extends BaseExpandableListAdapter {
        final Context context;
        final List<GroupItem> items;

        /**
         * Short weekday name in the default locale, shown before the date of the last visit.
         */
        SimpleDateFormat dayNameFormat = new SimpleDateFormat("EE");

        public SectionArrayAdapter(Context context, List<GroupItem> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return items.get(groupPosition).items.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The key returned here arrives as the id in the child click and context menu
            // handlers, which look the Person up by it.
            return items.get(groupPosition).items.get(childPosition).key;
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
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public int getGroupCount() {
            return items.size();
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // A list with only one section is opened automatically after each data change.
            if(getGroupCount() == 1)
                mlwSectionList.expandGroup(0);
        }

        @Override
        public boolean hasStableIds() {
            // Ids are declared unstable because group ids are positions, and a position can hold a
            // different section after a rebuild.
            return false;
        }

        /**
         * Tag holder for section header views, used the same way PersonViewHolder is for rows.
         */
        class GroupHolder {
            TextView name;
            ImageView expanded;
        }
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            GroupHolder holder;

            if (convertView == null) {
                holder = new GroupHolder();

                LayoutInflater inflater = getActivity().getLayoutInflater();

                convertView = inflater.inflate(R.layout.adapter_section_group, null, true);

                holder.name = (TextView) convertView.findViewById(R.id.label);
                holder.expanded = (ImageView) convertView.findViewById(R.id.lblListHeader_collapse);

                convertView.setTag(holder);

            } else {
                holder = (GroupHolder) convertView.getTag();
            }

            holder.name.setText(items.get(groupPosition).name);
            int resID = R.drawable.ic_expand_more_black_24dp;
            // The arrow points up when the section is open and down when it is closed.
            if (isExpanded) resID = R.drawable.ic_expand_less_black_24dp;

            holder.expanded.setImageResource(resID);

            return convertView;
        }

        // From 2018 on, columns stand for two-month issues instead of single months
        String formatMonthPlacement(Calendar cal, SimpleDateFormat month) {

            if (cal.get(Calendar.YEAR) < 2018)
                return month.format(cal.getTime());
            else {
                switch (cal.get(Calendar.MONTH)) {
                    case 0:
                    case 1:
                        return "wp 1";
                    case 2:
                    case 3:
                        return "g 1";
                    case 4:
                    case 5:
                        return "wp 2";
                    case 6:
                    case 7:
                        return "g 2";
                    case 8:
                    case 9:
                        return "wp 3";
                    case 10:
                    case 11:
                        return "g 3";
                    default:
                        return "";
                }
            }
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            View rowView;
            PersonViewHolder holder;


            // The six column headers are computed only here, when a row is first inflated. A
            // recycled row keeps the headers from the time it was created.
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                rowView = inflater.inflate(R.layout.adapter_return_visit, null, true);

                holder = new PersonViewHolder();
                holder.strStreet = (TextView) rowView.findViewById(R.id.txtStreet);
                holder.strPerson = (TextView) rowView.findViewById(R.id.txtPerson);
                holder.strDate = (TextView) rowView.findViewById(R.id.strDate);
                holder.strInfo = (TextView) rowView.findViewById(R.id.strInfo);
                holder.strAge = (TextView) rowView.findViewById(R.id.strAge);
                holder.strMonth1 = (TextView) rowView.findViewById(R.id.strMonth1);
                holder.strMonth2 = (TextView) rowView.findViewById(R.id.strMonth2);
                holder.strMonth3 = (TextView) rowView.findViewById(R.id.strMonth3);
                holder.strMonth4 = (TextView) rowView.findViewById(R.id.strMonth4);
                holder.strMonth5 = (TextView) rowView.findViewById(R.id.strMonth5);
                holder.strMonth6 = (TextView) rowView.findViewById(R.id.strMonth6);
                holder.imgHouseholder = (ImageView) rowView.findViewById(R.id.imgHouseholder);
                holder.imgMapPin = (ImageView) rowView.findViewById(R.id.imgMapPin);
                holder.imgBookmark = (ImageView) rowView.findViewById(R.id.imgBookmark);
                holder.imgMoreBtn = (ImageView) rowView.findViewById(R.id.imgBtnMore);
                // Unlike the lines above, this one assigns without a cast, relying on the generic
                // findViewById.
                holder.strNumVisits = rowView.findViewById(R.id.strNumVisits);

                holder.imgMoreBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag holds the row's person key and is set on every bind, so a
                        // listener attached once still resolves the person now shown in the row.
                        long id = (long) v.getTag();
                        Person person = MinistryManager.getInstance(realm).getPerson(realm, id);
                        if (listener != null)
                            listener.onPersonLongClicked(person);
                    }
                });

                holder.imgBookmark.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        long id = (long) v.getTag();
                        Person person = MinistryManager.getInstance(realm).getPerson(realm, id);
                        if (listener != null)
                            listener.onBookmarkChanged(person);
                    }
                });

                SimpleDateFormat month = new SimpleDateFormat("MMM");
                Calendar cal = GregorianCalendar.getInstance();
                // Setting the day to 1 first keeps the month arithmetic below from rolling over at
                // month ends.
                cal.set(Calendar.DATE, 1);

                // From 2018 on, the month is rounded down to the start of its two-month period,
                // for example August (7) to July (6).
                if (cal.get(Calendar.YEAR) >= 2018)
                    cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - (cal.get(Calendar.MONTH) % 2));

                // Steps back four columns: two months per step while at or after March 2018,
                // otherwise one. For example, in a November after 2018 the loop reaches March. The
                // columns then read "g 1" for March, "wp 2" for May, "g 2" for July, "wp 3" for
                // September, "g 3" for November and "wp 1" for the next January.
                for (int i = 0; i < 4; i++) {
                    if (cal.get(Calendar.YEAR) > 2018 || (cal.get(Calendar.YEAR) == 2018 && cal.get(Calendar.MONTH) >= 2))
                        cal.add(Calendar.MONTH, -2);
                    else
                        cal.add(Calendar.MONTH, -1);
                }

                holder.strMonth1.setText(formatMonthPlacement(cal, month));

                // Each step forward is chosen from the year it starts in, so a run of columns that
                // crosses into 2018 changes from one-month steps to two-month steps.
                cal.add(Calendar.MONTH, cal.get(Calendar.YEAR) < 2018 ? 1 : 2);
                holder.strMonth2.setText(formatMonthPlacement(cal, month));

                cal.add(Calendar.MONTH, cal.get(Calendar.YEAR) < 2018 ? 1 : 2);
                holder.strMonth3.setText(formatMonthPlacement(cal, month));

                cal.add(Calendar.MONTH, cal.get(Calendar.YEAR) < 2018 ? 1 : 2);
                holder.strMonth4.setText(formatMonthPlacement(cal, month));

                cal.add(Calendar.MONTH, cal.get(Calendar.YEAR) < 2018 ? 1 : 2);
                holder.strMonth5.setText(formatMonthPlacement(cal, month));

                cal.add(Calendar.MONTH, cal.get(Calendar.YEAR) < 2018 ? 1 : 2);
                holder.strMonth6.setText(formatMonthPlacement(cal, month));


                holder.llParent = (DelegatingRelativeLayout) rowView.findViewById(R.id.llParent);
                holder.llParent.setEnlargedView(holder.imgBookmark);

                FractionalTouchDelegate.setupDelegate(rowView.findViewById(R.id.imgBtnMoreHolder), holder.imgMoreBtn, new RectF(0.8f, 0, 1f, 0.8f));

                rowView.setTag(holder);
            } else {
                rowView = convertView;
                holder = (PersonViewHolder) rowView.getTag();
            }

            // isEmpty is true when there are no groups, so rows are only bound while sections
            // exist.
            if (!isEmpty()) {
                ReturnVisitsTab.PersonItem item = (ReturnVisitsTab.PersonItem)getChild(groupPosition, childPosition);
                Person pers = item.person;

                // A null or no-longer-valid Realm object hides the bookmark and clears the person
                // fields, so a recycled view shows nothing of the person it showed before.
                if( pers == null || !pers.isValid())
                {
                    holder.imgBookmark.setVisibility(View.GONE);
                    holder.imgMapPin.setVisibility(View.GONE);
                    holder.strPerson.setVisibility(View.GONE);
                    holder.strStreet.setVisibility(View.GONE);
                    holder.strInfo.setText("");
                    holder.strDate.setText("");
                    holder.strNumVisits.setText("");
                    // The button tags are still set, so taps on this row look up its key.
                    holder.imgMoreBtn.setTag(item.key);
                    holder.imgBookmark.setTag(item.key);
                    return rowView;
                }

                // Counts of 150 or more get a plus sign, for example 200 entries show "200+".
                if(pers.getInfo().size() < 150)
                    holder.strNumVisits.setText(String.format("%d", pers.getInfo().size()));
                else
                    holder.strNumVisits.setText(String.format("%d+", pers.getInfo().size()));

                if (pers.getPosition() != null)
                    holder.imgMapPin.setVisibility(View.VISIBLE);
                else
                    holder.imgMapPin.setVisibility(View.GONE);

                String strAddress = pers.getAddress();
                // The apartment is appended only to a non-empty address, for example address "A"
                // and apartment "3" give "A (3)".
                if (strAddress != null && strAddress.length() > 0 && pers.getApartment() != null && pers.getApartment().length() > 0)
                    strAddress += " (" + pers.getApartment() + ")";

                String strName = pers.getName();

                // The name goes on the main line. Without a name, the address moves up into that
                // line, and the street line is then hidden so the address is not shown twice.
                if (strName != null && strName.length() > 0) {
                    holder.strPerson.setText(strName);
                    holder.strPerson.setVisibility(View.VISIBLE);
                } else if (strAddress != null && strAddress.length() > 0) {
                    holder.strPerson.setText(strAddress);
                    holder.strPerson.setVisibility(View.VISIBLE);
                } else
                    holder.strPerson.setVisibility(View.GONE);

                if (strName != null && strName.length() > 0 && strAddress != null && strAddress.length() > 0)
                {
                    holder.strStreet.setText(strAddress);
                    holder.strStreet.setVisibility(View.VISIBLE);
                }
                else
                    holder.strStreet.setVisibility(View.GONE);

                Date dtLastVisit = null;
                // The first info entry is taken to be the latest visit. Its date and text are both
                // read from entry 0.
                if(pers.getInfo() != null && pers.getInfo().size() > 0)
                    dtLastVisit = pers.getInfo().get(0).getVisitDate();

                if(dtLastVisit != null)
                    holder.strDate.setText(dayNameFormat.format(dtLastVisit) + " " + DateFormat.getDateInstance().format(dtLastVisit));
                else
                    holder.strDate.setText(getString(R.string.ret_visits_dateInfo_new));

                if (pers.getInfo() != null && pers.getInfo().size() > 0){
                    String strInfo = pers.getInfo().get(0).toString();
                    // Whitespace-only text counts as empty, so the visit type text, when there is
                    // one, is shown instead.
                    if(strInfo.trim().length() > 0)
                        holder.strInfo.setText(strInfo);
                    else if(pers.getInfo().get(0).hasVisitType())
                    {
                        holder.strInfo.setText(HelpFunctions.visitTypeToText(getActivity(), pers.getInfo().get(0).getVisitType()));
                    }
                    else
                        holder.strInfo.setText("");
                } else
                    holder.strInfo.setText("");

                holder.imgHouseholder.setImageResource(UIHelpers.getHouseholderImage(pers));

                if (pers.isFavorite())
                    holder.imgBookmark.setVisibility(View.VISIBLE);
                else
                    holder.imgBookmark.setVisibility(View.INVISIBLE);

                holder.imgMoreBtn.setTag(item.key);
                holder.imgBookmark.setTag(item.key);

                // Entries 0 to 5 go to columns 1 to 6, in the same order the headers were built. A
                // true entry enables the column and makes it bold.
                boolean[] routeMap = pers.getMagazineRouteMap();

                holder.strMonth1.setEnabled(routeMap[0]);
                holder.strMonth1.setTypeface(null, routeMap[0] ? Typeface.BOLD : Typeface.NORMAL);

                holder.strMonth2.setEnabled(routeMap[1]);
                holder.strMonth2.setTypeface(null, routeMap[1] ? Typeface.BOLD : Typeface.NORMAL);

                holder.strMonth3.setEnabled(routeMap[2]);
                holder.strMonth3.setTypeface(null, routeMap[2] ? Typeface.BOLD : Typeface.NORMAL);

                holder.strMonth4.setEnabled(routeMap[3]);
                holder.strMonth4.setTypeface(null, routeMap[3] ? Typeface.BOLD : Typeface.NORMAL);

                holder.strMonth5.setEnabled(routeMap[4]);
                holder.strMonth5.setTypeface(null, routeMap[4] ? Typeface.BOLD : Typeface.NORMAL);

                holder.strMonth6.setEnabled(routeMap[5]);
                holder.strMonth6.setTypeface(null, routeMap[5] ? Typeface.BOLD : Typeface.NORMAL);

            }

            return rowView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every person row can be selected.
            return true;
        }

    }

}
