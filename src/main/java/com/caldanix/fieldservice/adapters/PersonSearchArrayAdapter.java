/*
 * Shows each Person as a row in a search result list. The main line is the name, with an archived
 * label in front when the person is hidden; if there is no name, the main line is the address. The
 * street line appears only when both a name and an address exist. The row also shows the date and
 * text of the first info entry, the number of entries, an avatar, a map pin when a position is
 * known and a bookmark for favorites. Rows are reused through a view holder kept in the view's
 * tag.
 */
package com.caldanix.fieldservice.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.UIHelpers;
import com.caldanix.fieldservice.internal.ministry.Person;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Person search list adapter for the list view
 */
public class PersonSearchArrayAdapter extends ArrayAdapter<Person> {
    final Context context;
    private final List<Person> items;
    final LayoutInflater inflater;

    /**
     * The resource ID 0 goes to the superclass because getView inflates its own layout; items is
     * the same list the superclass shows.
     */
    public PersonSearchArrayAdapter(Activity aContext, List<Person> aItems) {
        super(aContext, 0, aItems);
        this.items = aItems;
        this.context = aContext;
        inflater = aContext.getLayoutInflater();
    }

    @Override
    public long getItemId(int position) {
        // The ID is just the position, so it changes whenever the list order changes.
        return position;

    }

    @Override
    public Person getItem(int position) {
        return items.get(position);
    }

    /**
     * Holds the row's child views so that they are looked up only when the row is first inflated.
     */
    static class PersonViewHolder {
        public TextView strStreet;
        public TextView strPerson;
        public TextView strDate;
        public TextView strInfo;
        public ImageView imgHouseholder;
        public ImageView imgMapPin;
        public ImageView imgBookmark;
        public TextView strNumVisits;
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {

        PersonViewHolder holder;
        View drawView = convertView;

        // Only a new row is inflated; a recycled row already carries its holder in its tag.
        if (drawView == null) {

            drawView = inflater.inflate(R.layout.returnvisitsearchitem, null, true);
            holder = new PersonViewHolder();

            holder.strStreet = drawView.findViewById(R.id.streetName);
            holder.strPerson = drawView.findViewById(R.id.personName);
            holder.strDate = drawView.findViewById(R.id.lastDate);
            holder.strInfo = drawView.findViewById(R.id.visitInfo);
            holder.imgHouseholder = drawView.findViewById(R.id.imgAvatar);
            holder.imgMapPin = drawView.findViewById(R.id.imgMapPin);
            holder.imgBookmark = drawView.findViewById(R.id.imgBookmark);
            holder.strNumVisits = drawView.findViewById(R.id.txtNumReturnVisit);
            drawView.setTag(holder);
        } else
            holder = ((PersonViewHolder) drawView.getTag());

        Person p = items.get(position);

        // For a null entry only the bookmark is hidden, and the other views keep whatever they
        // showed before.
        if (p != null) {

            // GONE removes the pin's space, so rows without a position take up less width.
            if (p.getPosition() != null)
                holder.imgMapPin.setVisibility(View.VISIBLE);
            else
                holder.imgMapPin.setVisibility(View.GONE);

            Person person = p;

            // Shows the number of info entries, for example "3" for three entries, and an empty
            // string when the info list is null.
            if (person.getInfo() != null)
                holder.strNumVisits.setText(String.format("%d", person.getInfo().size()));
            else
                holder.strNumVisits.setText("");

            String strAddress;

            // Display address etc.

            strAddress = person.getAddress();

            String strInfo = person.getName();

            // The label is added only when the name is non-empty, so a hidden person with no name
            // falls back to the address without the label. Example: a hidden person named "Ann"
            // shows "(<archived label>) Ann".
            if(person.isHidden() && strInfo != null && strInfo.length() > 0) {
                strInfo = "(" + getContext().getString(R.string.strArchived) + ") " + person.getName();
            }

            // Chooses the main line: the name if non-empty, else the address if non-empty, else
            // the line is hidden.
            if (strInfo != null && strInfo.length() > 0) {

                holder.strPerson.setText(strInfo);
                holder.strPerson.setVisibility(View.VISIBLE);

            } else if (strAddress != null && strAddress.length() > 0) {

                holder.strPerson.setText(strAddress);
                holder.strPerson.setVisibility(View.VISIBLE);
            } else {
                holder.strPerson.setVisibility(View.GONE);
            }

            // The street line appears only when the main line already holds the name. Example:
            // with an empty name and the address "Main St", the main line shows "Main St" and the
            // street line is GONE, so the address is not shown twice.
            if (strInfo != null && strInfo.length() > 0 && strAddress != null && strAddress.length() > 0) {
                holder.strStreet.setText(strAddress);
                holder.strStreet.setVisibility(View.VISIBLE);
            } else {
                holder.strStreet.setVisibility(View.GONE);
            }

            // Display latest visit date - "N/A" if none found

            Date aNeedDate = null;

            // Entry 0 is taken as the date to show, so the order of the info list decides which
            // visit that is.
            if (p.getInfo() != null && p.getInfo().size() > 0)
                aNeedDate = p.getInfo().get(0).getVisitDate();

            if (aNeedDate != null) {
                // Uses the default locale's date format in its default style.
                String strDate = DateFormat.getDateInstance().format(aNeedDate);
                holder.strDate.setText(strDate);
            } else
                holder.strDate.setText(context.getString(R.string.strNA));

            // Display info panel

            String strText = "";

            // The info panel shows the first entry's toString(), or an empty string when there are
            // no entries.
            if (p.getInfo() != null && p.getInfo().size() > 0)
                strText = (p.getInfo()).get(0).toString();

            holder.strInfo.setText(strText);

            holder.imgHouseholder.setImageResource(UIHelpers.getHouseholderImage(p));

            if(p.isFavorite())
                holder.imgBookmark.setVisibility(View.VISIBLE);
            else
                holder.imgBookmark.setVisibility(View.GONE);

        } else {
            holder.imgBookmark.setVisibility(View.GONE);
        }

        return drawView;
    }

}
