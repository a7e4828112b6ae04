/*
 * Shows up to ten recent history entries for one visit in a list inside an alert dialog. Only the
 * visit id is kept and saved in the instance state. onCreateDialog uses the Realm instance opened
 * in onAttach to load the visit, merge its call-history items with the info entries of its
 * householder, sort them newest first and trim the list. HistoryArrayAdapter then renders each
 * entry either as a visit type with icon and text, or as householder info with icon and age.
 */
package com.caldanix.fieldservice.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.Person;
import com.caldanix.fieldservice.internal.Visit;
import com.caldanix.fieldservice.internal.VisitInfo;
import com.caldanix.fieldservice.internal.VisitTypeItem;

import io.realm.Realm;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CallHistoryDlg extends DialogFragment
{
    /**
     * Only the id is stored, so the dialog survives recreation; the Visit itself is looked up
     * again in createHistoryList.
     */
    private long visitId;
    private List<VisitHistoryInfo> lstHistory;

    /**
     * Opened in onAttach and closed in onDetach, so it is available during onCreateDialog, which
     * runs after attach.
     */
    Realm realm;

    public void setVisit(Visit v)
    {
        // Must be called before the dialog is shown for the first time; afterwards the id comes
        // back from the saved bundle.
        visitId = v.getId();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putLong("visitId", visitId);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle)
    {
        if (bundle != null)
        {
            // After recreation the saved id replaces the field; the current value is the fallback
            // if the key is missing.
            visitId = bundle.getLong("visitId", visitId);
        }
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the view is handed to the AlertDialog builder.
        View view = inflater.inflate(R.layout.dlg_call_history, null);

        ListView listView = (ListView) view.findViewById(R.id.listview);
        View emptyView = view.findViewById(R.id.empty);

        // Built once per dialog creation from Realm; the adapter shares this same list object.
        lstHistory = createHistoryList();

        // The empty view appears when the merged list has no entries.
        listView.setEmptyView(emptyView);
        listView.setAdapter(new HistoryArrayAdapter(getActivity(), lstHistory));

        return new AlertDialog.Builder(getActivity()).setTitle(R.string.Call_history).setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).create();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Each attach opens a Realm instance that onDetach closes, keeping opens and closes
        // paired.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        realm.close();
    }

    /**
     * Caches the row's views in the row tag so recycled rows skip findViewById.
     */
    static class AddressViewHolder
    {
        TextView strDate;
        TextView strInfo;
        TextView strAge;
        ImageView imgHouseholder;
        ImageView imgVisitType;
    }

    class HistoryArrayAdapter extends ArrayAdapter<VisitHistoryInfo>
    {
        final List<VisitHistoryInfo> items;
        final Activity context;

        /**
         * Texts for the visit types, all filled together on the first call to visitTypeToText;
         * msNotAtHome being null marks them as not yet loaded.
         */
        private String msNotAtHome = null;
        private String msNotInterested = null;
        private String msNoTime = null;
        private String msLetter = null;
        private String msEye = null;
        private String msDoNotCall = null;
        private String msReturnVisit = null;
        private String msEmpty = null;
        private String msOtherLang = null;
        private String msNoTrespass = null;
        private String msReferred = null;
        private String msLocked = null;
        private String msTract = null;
        private String msNoAds = null;
        private String msInterested = null;
        private String msIsJw = null;


        HistoryArrayAdapter(Activity context, List<VisitHistoryInfo> list)
        {
            // The resource id passed here is not used for rows, since getView inflates its own
            // layout.
            super(context, R.layout.history_item_layout, list);
            this.items = list;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            AddressViewHolder viewHolder;

            View view = convertView;

            if (view == null)
            {
                viewHolder = new AddressViewHolder();

                LayoutInflater li = context.getLayoutInflater();
                view = li.inflate(R.layout.history_item_layout, null);

                viewHolder.strDate = (TextView) view.findViewById(R.id.visit_date);
                viewHolder.strInfo = (TextView) view.findViewById(R.id.info);
                viewHolder.strAge = (TextView) view.findViewById(R.id.age);
                viewHolder.imgHouseholder = (ImageView) view.findViewById(R.id.visit_type);
                viewHolder.imgVisitType = (ImageView) view.findViewById(R.id.visit_type_2);

                view.setTag(viewHolder);
            }
            else
            {
                // A recycled row already carries its holder, set as tag when it was first
                // inflated.
                viewHolder = (AddressViewHolder) convertView.getTag();
            }

            // items is the same list the dialog built, so position indexes into the sorted,
            // trimmed history.
            VisitHistoryInfo hi = items.get(position);

            // Three layouts: a call-history item and an info entry carrying a visit type both show
            // the type icon and text; any other info entry shows its text, householder icon and
            // age instead.
            if (hi.item != null)
            {
                viewHolder.imgVisitType.setImageResource(getVisitType(hi.item.getType()));
                viewHolder.strInfo.setText(visitTypeToText(context, hi.item.getType()));

                // Visibility is set in every branch because recycled rows may still show views
                // from the other layout.
                viewHolder.strAge.setVisibility(View.GONE);
                viewHolder.imgHouseholder.setVisibility(View.GONE);
                viewHolder.imgVisitType.setVisibility(View.VISIBLE);
            }
            else if (hi.info.hasVisitType())
            {
                viewHolder.strInfo.setText(visitTypeToText(context, hi.info.getVisitType()));
                viewHolder.imgVisitType.setImageResource(getVisitType(hi.info.getVisitType()));

                viewHolder.strAge.setVisibility(View.GONE);
                viewHolder.imgHouseholder.setVisibility(View.GONE);
                viewHolder.imgVisitType.setVisibility(View.VISIBLE);
            }
            else
            {
                // The info's own toString supplies the text shown for plain info entries.
                viewHolder.strInfo.setText(hi.info.toString());
                viewHolder.imgHouseholder.setImageResource(getHouseholderImage(hi.info.getType()));
                viewHolder.strAge.setText(Integer.toString(hi.info.getAge()));

                viewHolder.strAge.setVisibility(View.VISIBLE);
                viewHolder.imgHouseholder.setVisibility(View.VISIBLE);
                viewHolder.imgVisitType.setVisibility(View.GONE);
            }

            // Builds weekday name, medium date and short time in the device locale, separated by a
            // space and a dash.
            StringBuffer s = new StringBuffer();
            s.append(android.text.format.DateFormat.format("EEEE", hi.date));
            s.append(" ");
            s.append(java.text.DateFormat.getDateInstance(DateFormat.MEDIUM).format(hi.date));
            s.append(" - ");
            s.append(java.text.DateFormat.getTimeInstance(DateFormat.SHORT).format(hi.date));

            viewHolder.strDate.setText(s.toString());

            return view;
        }

        private String visitTypeToText(Context context, int visitType)
        {
            // Loads once per adapter; later calls only run the switch.
            if (msNotAtHome == null)
            {
                String[] arrVisitTypes = context.getResources().getStringArray(R.array.visit_types);
                // Array indices and the visit type codes in the switch below differ: for example
                // type 9 returns the text read from index 17, and type 3 the text from index 0.
                msNotAtHome = arrVisitTypes[17];
                msNotInterested = arrVisitTypes[0];
                msNoTime = arrVisitTypes[1];
                msLetter = arrVisitTypes[5];
                msEye = arrVisitTypes[3];
                msDoNotCall = arrVisitTypes[18];
                msReturnVisit = context.getString(R.string.Return_visit);
                msEmpty = arrVisitTypes[14];
                msOtherLang = arrVisitTypes[16];
                msNoTrespass = context.getString(R.string.no_trespassing);
                msReferred = context.getString(R.string.referred_to_another_congregation);
                msLocked = context.getString(R.string.Locked);
                msTract = context.getString(R.string.Tract);
                msNoAds = context.getString(R.string.no_ads);
                msInterested = context.getString(R.string.interested);
                msIsJw = getString(R.string.Jehova);
            }

            switch (visitType)
            {
                case 6:
                {
                    return msReturnVisit;
                }

                case 10:
                {
                    return msDoNotCall;
                }

                case 7:
                {
                    return msEmpty;
                }

                case 4:
                {
                    return msInterested;
                }

                case 0:
                {
                    return msLetter;
                }

                case 15:
                {
                    return msNoAds;
                }

                case 1:
                {
                    return msEye;
                }

                case 3:
                {
                    return msNotInterested;
                }

                case 2:
                {
                    return msNoTime;
                }

                case 9:
                {
                    return msNotAtHome;
                }

                case 8:
                {
                    return msOtherLang;
                }
                case 16:
                {
                    return msIsJw;
                }

                case 14:
                {
                    return msTract;
                }

                case 13:
                {
                    return msLocked;
                }

                case 12:
                {
                    return msReferred;
                }

                case 11:
                {
                    return msNoTrespass;
                }
            }

            // Unknown codes get an empty text, while getVisitType still gives them the default
            // icon.
            return "";
        }

        /**
         * Codes 0 and 3 have their own icons; every other code shares the default one.
         */
        protected int getHouseholderImage(int householder)
        {
            switch (householder)
            {
                case 0:
                {
                    return R.drawable.ic_perm_identity_1_holo_light;
                }
                case 3:
                {
                    return R.drawable.ic_people_1_holo_light;
                }
            }

            return R.drawable.ic_perm_identity_2_holo_light;
        }

        /**
         * Maps the same codes as visitTypeToText to drawables; code 9 has no case and falls
         * through to the default below.
         */
        protected int getVisitType(int visitType)
        {
            switch (visitType)
            {
                case 6:
                {
                    return R.drawable.ic_call_holo_light;
                }
                case 7:
                {
                    return R.drawable.ic_power_off_holo_light;
                }
                case 10:
                {
                    return R.drawable.ic_do_not_disturb_holo_light;
                }
                case 11:
                {
                    return R.drawable.no_trespassing;
                }
                case 4:
                {
                    return R.drawable.ic_person_add_holo_light;
                }
                case 0:
                {
                    return R.drawable.ic_email_holo_light;
                }
                case 13:
                {
                    return R.drawable.ic_lock_holo_light;
                }
                case 15:
                {
                    return R.drawable.no_ads;
                }
                case 1:
                {
                    return R.drawable.ic_remove_red_eye_holo_light;
                }
                case 3:
                {
                    return R.drawable.ic_sentiment_very_dissatisfied_holo_light;
                }
                case 2:
                {
                    return R.drawable.ic_timer_off_holo_light;
                }
                case 8:
                {
                    return R.drawable.ic_translate_holo_light;
                }
                case 16:
                {
                    return R.drawable.ic_icon_jehova;
                }
                case 14:
                {
                    return R.drawable.ic_pages_holo_light;
                }
                case 12:
                {
                    return R.drawable.ic_portable_wifi_off_holo_light;
                }
            }

            // Not at home and unknown types
            return R.drawable.ic_visibility_off_holo_light;
        }
    }

    /**
     * Reuses lstHistory when it exists and clears it, so repeated calls do not duplicate entries.
     */
    private List<VisitHistoryInfo> createHistoryList()
    {
        if (lstHistory == null)
        {
            lstHistory = new ArrayList<VisitHistoryInfo>();
        }
        lstHistory.clear();

        // Looks up the visit by id on each call, so the list reflects the current stored data.
        Visit v = realm.where(Visit.class).equalTo("id", visitId).findFirst();
        // Call-history items are added first; the later sort puts them in date order with the info
        // entries.
        List<VisitTypeItem> callHistory = v.getCallHistory();
        if (callHistory != null)
        {
            for (VisitTypeItem vti : callHistory)
            {
                lstHistory.add(new VisitHistoryInfo(vti));
            }
        }

        // With a householder id of 0 no person is looked up and only the call history is listed.
        if (v.getHouseHolder() != 0L)
        {
            // A person not found by getPerson is skipped, leaving only the call history.
            Person p = MinistryManager.getInstance(realm).getPerson(realm, v.getHouseHolder());
            if (p != null)
            {
                // Each info entry of the householder becomes a history row dated by its visit
                // date.
                List<VisitInfo> lstVi = p.getInfo();
                if (lstVi != null)
                {
                    for (VisitInfo vi : lstVi)
                    {
                        lstHistory.add(new VisitHistoryInfo(vi));
                    }
                }
            }
        }

        // Newest first; then entries past the tenth are dropped, so with 7 call items and 6 info
        // entries the 3 oldest of the 13 go.
        Collections.sort(lstHistory, new HistoryComparator());

        if (lstHistory.size() > 10)
        {
            // Clearing the subList view removes those elements from lstHistory itself.
            lstHistory.subList(10, lstHistory.size()).clear();
        }

        return lstHistory;
    }

    class HistoryComparator implements Comparator<VisitHistoryInfo>
    {
        @Override
        public int compare(VisitHistoryInfo lhs, VisitHistoryInfo rhs)
        {
            // Negating the natural date order sorts later dates before earlier ones.
            return -lhs.date.compareTo(rhs.date);
        }
    }

    /**
     * Each entry wraps exactly one source: the other field is null, and date is copied from
     * whichever source is set.
     */
    private static class VisitHistoryInfo
    {
        final Date date;
        final VisitInfo info;
        final VisitTypeItem item;

        public VisitHistoryInfo(VisitInfo vi)
        {
            info = vi;
            item = null;
            date = vi.getVisitDate();
        }

        public VisitHistoryInfo(VisitTypeItem i)
        {
            info = null;
            item = i;
            // Dated by the item's own date, so items and info entries sort on one timeline.
            date = i.getDate();
        }

    }
}
