/*
 * Shows a territory's visits as a checklist grouped by street, with buildings split into sections
 * by floor. It then either shares the selected visits as a reduced copy of the territory, or, in
 * delete mode, uses the selection to set persons' return-visit flags before removing the
 * territory. Inputs arrive through static fields that onCreate reads. mlstItems is filled by
 * createStreetList and getVisitAdapter and holds the check state. The row adapters, the row-click
 * handler, select all/none, the OK handler, createTerritory and the NFC callback all read or
 * change it. The list must be built before any of these handlers run.
 */
package com.caldanix.fieldservice.activities.territory.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantDialogActivity;
import com.caldanix.fieldservice.activities.territory.TerritoryList;
import com.caldanix.fieldservice.activities.territory.utils.SelectGroup;
import com.caldanix.fieldservice.activities.territory.utils.SelectItem;
import com.caldanix.fieldservice.adapters.MixedListAdapter;
import com.caldanix.fieldservice.adapters.SeparatedListAdapter;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.ShareUtils;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddressSendDialog extends MinistryAssistantDialogActivity {

    /**
     * Held as Object and cast to NfcAdapter only inside setupNFC. It stays null when the device
     * has no NFC adapter or when setupNFC is skipped in delete mode.
     */
    Object mNfcAdapter = null;
    /**
     * One SelectGroup per block of rows, added in the same order the blocks are added to the list
     * adapter. Several groups can share a street index: one for each run of single-visit addresses
     * and one for each building. This list is the source of truth for check state, and row views
     * only mirror it.
     */
    private ArrayList<SelectGroup> mlstItems;
    /**
     * Send-option flags, indexed like the entries of the settings dialog. Only the text send
     * (mSendType 0) receives them.
     */
    private boolean[] mlstSendInfo;
    private ListView mlstStreets;
    /**
     * Static input. onCreate and onRestart both return to restartIfNull when it is null, because
     * the whole dialog reads from it.
     */
    public static Territory mTerritory;
    public static Calendar mFilterDate;
    public static int meFilterOptions;
    /**
     * Chooses the export path on Send: 0 sends as text with the mlstSendInfo options, and any
     * other value sends as data.
     */
    public static int mSendType = 0;
    /**
     * Switches between the keep-visits layout with an OK button (true) and the send layout with
     * NFC push (false). In delete mode it also changes how interested persons' rows start out
     * checked.
     */
    public static boolean isDeleteTerritory = false;
    /**
     * When non-null, it hides whole streets and single addresses from the list. Hidden streets
     * still advance streetIndex.
     */
    public static TerritoryList.FilterStreet filterStreet;

    public AddressSendDialog() {
        super();
    }

    @Override
    protected void onResume() {
        // Runs before the superclass resume so the dialog can be restarted before it shows stale
        // state.
        ConsistancyChecks.restartIfImported(this);
        super.onResume();
    }

    @Override
    protected void onRestart() {
        ConsistancyChecks.installExceptionHandler();
        // The inputs live in static fields, so they are checked again when the activity comes back
        // from being stopped.
        ConsistancyChecks.restartIfNull(mTerritory, this);
        super.onRestart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ConsistancyChecks.installExceptionHandler();
        // When the check reports true, onCreate stops here, so no views or listeners are set up
        // without a territory.
        if (ConsistancyChecks.restartIfNull(mTerritory, this))
            return;

        HelpFunctions.setLanguage(this);

        // Set the appropriate layout
        if (isDeleteTerritory) {
            setContentView(R.layout.savevisitsdialog);
        } else {
            setContentView(R.layout.sendaddressdialog);
        }

        // The street list must exist in both layouts. The Send, Cancel, OK and settings buttons
        // may be missing from one layout, which is why each of those is null-checked below.
        mlstStreets = findViewById(R.id.listStreets);

        ImageView btnSelectAll = findViewById(R.id.btnSelectAll);
        ImageView btnSelectNone = findViewById(R.id.btnSelectNone);
        Button btnSend = findViewById(R.id.btnSend);
        Button btnCancel = findViewById(R.id.btnCancel);
        Button btnOk = findViewById(R.id.btnOK);
        ImageView btnSettings = findViewById(R.id.btnSendSettings);

        // The settings button only edits mlstSendInfo, which is passed along only in the type 0
        // text send, so type 1 hides it.
        if (mSendType == 1)
            if (btnSettings != null)
                btnSettings.setVisibility(View.GONE);

        mlstSendInfo = new boolean[4];
        // Flags 0 to 2 start true and the last flag stays false, so the last choice in the
        // settings dialog starts unchecked.
        for (int ii = 0; ii < mlstSendInfo.length - 1; ii++) mlstSendInfo[ii] = true;

        btnSelectAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectAll();
            }
        });

        btnSelectNone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectNone();
            }
        });

        if (btnSettings != null) {
            btnSettings.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String[] arrItems = getResources().getStringArray(R.array.arrSendInfo);
                    CharSequence[] items = new CharSequence[4];
                    for (int ii = 0; ii < arrItems.length; ii++) items[ii] = arrItems[ii];
                    // The GPS position choice is appended right after the resource array entries,
                    // so it pairs with the flag at that same index.
                    items[arrItems.length] = getString(R.string.strGPSPosition);

                    AlertDialog.Builder builder = new AlertDialog.Builder(AddressSendDialog.this);
                    builder.setTitle(getString(R.string.lblWhatToSend));

                    // The dialog reads mlstSendInfo for its initial checks, and the listener
                    // writes each toggle back into the same array. Changes therefore stick across
                    // reopenings of the dialog.
                    builder.setMultiChoiceItems(items, mlstSendInfo,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton,
                                                    boolean isChecked) {
                                    // Remember which information should be sent
                                    mlstSendInfo[whichButton] = isChecked;
                                }
                            }
                    );

                    // The listener has already stored every toggle, so OK only needs to dismiss
                    // the dialog.
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {

                        }
                    });
                    builder.show();
                }
            });
        }

        if (btnSend != null) {
            btnSend.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Builds a territory that holds only the checked visits, using the current
                    // state in mlstItems.
                    Territory newTerr = createTerritory();

                    StringBuilder subject = new StringBuilder();

                    // Subject example: a territory named "North" gives "MA Export: North". Without
                    // a name, streets "Oak" and "Elm" give "MA Export: Oak, Elm", and longer
                    // street lists are cut to their first 20 characters.
                    subject.append("MA Export");

                    // Add the territory name, or the first 20 characters of the street names, to the subject line
                    if (newTerr.getName() != null && newTerr.getName().length() > 0) {
                        subject.append(": ");
                        subject.append(newTerr.getName());
                    } else {
                        StringBuilder streets = new StringBuilder();
                        for (Street street : newTerr.getStreets()) {
                            if (streets.length() > 0) {
                                streets.append(", ");
                            }
                            streets.append(street.getName());
                        }
                        subject.append(": ");
                        subject.append(streets.substring(0, Math.min(streets.length(), 20)));
                    }


                    if (mSendType == 0) {
                        ShareUtils.sendTerritoryAsText(realm, AddressSendDialog.this, subject.toString(), newTerr, mlstSendInfo);
                    } else {
                        ShareUtils.sendTerritoryAsData(realm, AddressSendDialog.this, subject.toString(), newTerr);
                    }

                    // The result code is not set on the send path, unlike Cancel and OK.
                    finish();
                }
            });
        }

        if (btnCancel != null) {
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
        }

        if (btnOk != null) {
            btnOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Go through all the items and find persons that should be set as return visit
                    int itemsChecked = 0;
                    // Delete mode: each listed visit whose householder resolves to a person is
                    // either promoted or cleared. Items without a person are skipped and do not
                    // count.
                    for (SelectGroup group : mlstItems) {

                        for (SelectItem item : group.getSelectItems()) {
                            Person person = MinistryManager.getInstance(realm).getPerson(realm, item.getVisit().getHouseHolder());

                            if (person == null)
                                continue;

                            // Has this person been selected?
                            if (item.isChecked()) {
                                // Only checked items that have a person are counted, and that
                                // count picks the toast shown below.
                                itemsChecked++;

                                // Mark as return visit unless the person already has
                                // a return visit or other assignment
                                if (person.isMagazineRoute() == false &&
                                        person.isFavorite() == false &&
                                        person.isReturnVisit() == false &&
                                        person.isBibleStudy() == false)
                                    person.setReturnVisit(true);

                            } else { // If not checked, then unmark all assignments
                                // An unchecked row clears all four flags, so a person keeps no
                                // assignment once their territory is removed.
                                person.setReturnVisit(false);
                                person.setBibleStudy(false);
                                person.setMagazineRoute(false);
                                person.setFavorite(false);
                            }
                        }
                    }

                    // Show feedback to the user
                    if (itemsChecked == 0)
                        Toast.makeText(AddressSendDialog.this, getString(R.string.territoryDeleted), Toast.LENGTH_SHORT).show();
                    else if (itemsChecked == 1)
                        Toast.makeText(AddressSendDialog.this, getString(R.string.person_set_as_rv), Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(AddressSendDialog.this, String.format(getString(R.string.persons_set_as_rv), itemsChecked), Toast.LENGTH_SHORT).show();

                    // Remove the current territory
                    MinistryManager.getInstance(realm).removeTerritory(realm, MinistryManager.getInstance(realm).getTerritory(mTerritory.getId()), AddressSendDialog.this);

                    // Persons are updated and the territory is removed before RESULT_OK is
                    // returned.
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
        }

        // Fills mlstItems and sets the adapter, which both the listener below and every click
        // handler depend on.
        createStreetList();

        mlstStreets.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getView stores these tags on each row. Both are boxed Long values, and they are
                // unboxed for the comparisons below.
                Long streetIndex = (Long) view.getTag(R.id.StreetIndex);
                Long visitIndex = (Long) view.getTag(R.id.VisitIndex);

                // Toggle the clicked item
                boolean quit = false;
                for (SelectGroup group : mlstItems) {
                    // Several groups can share one street index, so the search goes on to later
                    // groups until the visit id matches. It then stops at the first match.
                    if (group.getStreetIndex() == streetIndex) {
                        for (SelectItem item : group.getSelectItems()) {
                            if (item.getVisit().getId() == visitIndex) {
                                item.setChecked(!item.isChecked());
                                quit = true;
                                break;
                            }
                        }

                        if (quit)
                            break;
                    }
                }

                // Only the model was toggled, so the adapter is refreshed to redraw the checkboxes
                // from it.
                SeparatedListAdapter adapter = (SeparatedListAdapter) mlstStreets.getAdapter();
                adapter.notifyDataSetChanged();
            }
        });

        if (isDeleteTerritory)
            setTitle(R.string.select_visits_to_keep);

        if (!isDeleteTerritory) {
            // NFC push is set up only in send mode. Its callback builds the territory from the
            // selection at the moment of the push.
            setupNFC();
        }
    }

    /**
     * Caches the row's child views in the row tag so recycled rows skip findViewById.
     */
    static class VisitViewHolder {
        TextView strStreet;
        TextView strInfo;
        ImageView imgHouseholder;
        ImageView imgVisitType;
        TextView strAge;
        CheckBox chkBox;
        TextView strDate;
        TextView strNumVisits;
    }

    /**
     * Lists the visits of one block of rows and binds each checkbox to its SelectItem in
     * mlstItems. It is an inner class because it reads the activity's realm and mlstItems.
     */
    class CheckedVisitArrayAdapter extends ArrayAdapter<Visit> {
        final ArrayList<Visit> items;
        final int layoutId;
        final int streetIndex;
        final Activity context;

        CheckedVisitArrayAdapter(Activity context, int textViewResourceId,
                                 ArrayList<Visit> objects, int streetIndex) {
            super(context, textViewResourceId, objects);
            this.layoutId = textViewResourceId;
            this.items = objects;
            this.streetIndex = streetIndex;
            this.context = context;
        }

        @Override
        public long getItemId(int position) {
            // Every row in the block reports its street index as the item id. The row-click
            // handler relies on view tags instead.
            return streetIndex;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            VisitViewHolder holder;

            // When there is no view to recycle, the layout is inflated and its views are cached. A
            // recycled row reuses the holder stored in its tag.
            if (rowView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                rowView = inflater.inflate(layoutId, null, true);

                holder = new VisitViewHolder();

                holder.strStreet = rowView.findViewById(R.id.streetName);
                holder.strInfo = rowView.findViewById(R.id.visitInfo);
                holder.strAge = rowView.findViewById(R.id.visitAge);
                holder.imgHouseholder = rowView.findViewById(R.id.imgHouseholder);
                holder.imgVisitType = rowView.findViewById(R.id.imgVisitType);
                holder.chkBox = rowView.findViewById(R.id.chkStreet);
                holder.strDate = rowView.findViewById(R.id.visitDate);
                holder.strNumVisits = rowView.findViewById(R.id.numVisits);

                rowView.setTag(holder);
            } else {
                holder = (VisitViewHolder) rowView.getTag();
            }

            Visit visit = items.get(position);

            if (visit != null) {

                String info = "";

                // Label rules: with no visit name, only the address name is shown. A named visit
                // at a non-building address missing a phone or a cell gets "address, name", for
                // example "12 Main St, 2B". When a number is present, the name is prefixed by the
                // address when both are non-empty. Otherwise only the name is shown.
                if (visit.getName() == null || visit.getName().length() == 0) {
                    info = visit.getParent().getName();
                } else {
                    if (visit.getName() != null && visit.getName().length() > 0 && !visit.getParent().isBuilding() &&
                            (visit.getPhoneNumber() == null || visit.getPhoneNumber().isEmpty() || visit.getCellNumber() == null || visit.getCellNumber().isEmpty())) {
                        // Display the address and apartment for a non-building
                        info = visit.getParent().getName() + ", " + visit.getName();
                    } else if ((visit.getPhoneNumber() != null && !visit.getPhoneNumber().isEmpty()) || (visit.getCellNumber() != null && !visit.getCellNumber().isEmpty())) {
                        // Display the name for all persons with a phone number
                        if (visit.getParent().getName().length() > 0 && visit.getName().length() > 0) {
                            info = visit.getParent().getName() + ", ";
                        }
                        info += visit.getName();
                    } else {
                        info = visit.getName();
                    }
                }

                // Phone first, then cell, and each one only when non-empty. At most these two are
                // shown.
                ArrayList<String> mPhoneNumbers = new ArrayList<>();

                if (visit.getPhoneNumber() != null && visit.getPhoneNumber().length() > 0) {
                    mPhoneNumbers.add(visit.getPhoneNumber());
                }

                if (visit.getCellNumber() != null && visit.getCellNumber().length() > 0) {
                    mPhoneNumbers.add(visit.getCellNumber());
                }

                if (!mPhoneNumbers.isEmpty()) {
                    StringBuilder phones = new StringBuilder();

                    // The ", " separator is added only when a label precedes the numbers. A row
                    // with no name and no address name therefore starts directly with the
                    // telephone abbreviation.
                    if (!info.isEmpty()) {
                        phones.append(", ");
                    }

                    // Example: with both numbers, "12 Main St, 2B" becomes "12 Main St, 2B, " plus
                    // the abbreviation, a space, the formatted phone, ", " and the formatted cell.
                    phones.append(getString(R.string.abbrTelephone)).append(" ").append(HelpFunctions.formatPhoneNumber(mPhoneNumbers.get(0)));

                    if (mPhoneNumbers.size() > 1) {
                        phones.append(", ").append(HelpFunctions.formatPhoneNumber(mPhoneNumbers.get(1)));
                    }

                    info += phones.toString();
                }

                holder.strStreet.setText(info);

                // These visit types are drawn struck through. The else branch clears the flag
                // because a recycled row may still carry it from an earlier visit.
                if (visit.getVisitType() == 3
                        || visit.getVisitType() == 7
                        || visit.getVisitType() == 8
                        || visit.getVisitType() == 16
                        || visit.getVisitType() == 10
                        || visit.getVisitType() == 12
                        || visit.getVisitType() == 17
                        || visit.getVisitType() == 0) {
                    holder.strStreet.setPaintFlags(holder.strStreet.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.strDate.setPaintFlags(holder.strDate.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    holder.strStreet.setPaintFlags(holder.strStreet.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    holder.strDate.setPaintFlags(holder.strDate.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                }

                // Householder id 0 means no person is looked up. The person found here also drives
                // the date, icon, age and info text below.
                Person person = null;
                if (visit.getHouseHolder() != 0)
                    person = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());

                // For types 4 and 6, when the person has info entries, the date comes from the
                // person's first info entry. Type 5 shows no date. All other types show the
                // visit's own date, formatted as date and short time on two lines.
                if (person != null &&
                        (visit.getVisitType() == 4
                                || visit.getVisitType() == 6) &&
                        person.getInfo().size() > 0) {
                    holder.strDate.setText(DateFormat.getDateInstance()
                            .format(person.getInfo().get(0).getVisitDate()) + "\n" + DateFormat.getTimeInstance(DateFormat.SHORT).format(person.getInfo().get(0).getVisitDate()));
                } else if (visit.getVisitType() == 5) {
                    holder.strDate.setText("");
                } else {
                    holder.strDate.setText(DateFormat.getDateInstance().format(
                            visit.getDate()) + "\n" + DateFormat.getTimeInstance(DateFormat.SHORT).format(visit.getDate()));
                }

                // Without a person, the icon and age are hidden and the info line falls back to
                // the visit comment.
                if (visit.getHouseHolder() == 0 || person == null) {
                    holder.imgHouseholder.setVisibility(View.GONE);
                    holder.strAge.setVisibility(View.GONE);
                    holder.strNumVisits.setText("");
                    if (visit.getComment() != null)
                        holder.strInfo.setText(visit.getComment());
                    else
                        holder.strInfo.setText("");
                }
                else {
                    // Set last visit info!
                    if (person.getInfo().size() > 0) {
                        // Shows the number of info entries. The text comes from the first entry,
                        // or from that entry's visit type when its text is blank.
                        holder.strNumVisits.setText(String.valueOf(person.getInfo().size()));
                        String latestInfo = person.getInfo().get(0).toString();
                        if (latestInfo.trim().length() > 0)
                            holder.strInfo.setText(latestInfo);
                        else if(person.getInfo().get(0).hasVisitType()){
                            holder.strInfo.setText(ShareUtils.visitTypeToText(context, person.getInfo().get(0).getVisitType()));
                        }
                        else
                            holder.strInfo.setText("");
                    } else {
                        holder.strInfo.setText("");
                        holder.strNumVisits.setText("");
                    }

                    // Set households icon
                    holder.imgHouseholder.setImageResource(getHouseholderImage(visit));

                    // Set age
                    holder.strAge.setText(Integer.toString(MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder()).getAge()));

                    holder.imgHouseholder.setVisibility(View.VISIBLE);
                    holder.strAge.setVisibility(View.VISIBLE);
                }

                holder.imgVisitType.setImageResource(getVisitType(visit));

                // Linear search over the groups for this street, matching the visit by equals. It
                // runs on every bind.
                SelectItem item = getSelectItem(visit);
                // The tag is set before setChecked because a recycled row still has its old
                // listener attached. That listener reads this tag, so setChecked writes the
                // current item's own state back instead of changing the item the row used to show.
                holder.chkBox.setTag(item);
                if (item != null)
                    holder.chkBox.setChecked(item.isChecked());
                holder.chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SelectItem item = (SelectItem) buttonView.getTag();
                        if (item != null) {
                            item.setChecked(isChecked);
                        }
                    }
                });
            }

            // The row-click handler reads these tags to find which SelectItem to toggle.
            rowView.setTag(R.id.StreetIndex, Long.valueOf(streetIndex));
            rowView.setTag(R.id.VisitIndex, Long.valueOf(visit.getId()));

            if (rowView instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) rowView;

                // Blocking focus on the children keeps the checkbox from taking focus away from
                // the row, so the ListView still delivers item clicks.
                group.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }

            return rowView;
        }

        /**
         * Returns null when no group for this street holds the visit.
         */
        private SelectItem getSelectItem(Visit visit) {
            for (SelectGroup group : mlstItems) {
                if (group.getStreetIndex() == streetIndex) {
                    for (SelectItem item : group.getSelectItems()) {
                        if (item.getVisit().equals(visit))
                            return item;
                    }
                }
            }
            return null;
        }

        /**
         * Gets the type of householder image we should display
         *
         * @param visit The visit object
         * @return Resource id to the image
         */
        protected int getHouseholderImage(Visit visit) {
            // Set householder icon
            Person person = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());
            // The "man" drawable is the fallback when no person is found or the person's type is
            // not 0 to 4.
            int imgId = R.drawable.man;

            if (person != null)
                switch (person.getType()) {
                    case 0:
                        imgId = R.drawable.female;
                        break;
                    case 1:
                        imgId = R.drawable.man;
                        break;
                    case 2:
                        imgId = R.drawable.kids;
                        break;
                    case 3:
                        imgId = R.drawable.couple;
                        break;
                    case 4:
                        imgId = R.drawable.unknownsmall;
                        break;
                }
            return imgId;
        }

        /**
         * Gets the type of visit icon we should display
         *
         * @param visit The visit object
         * @return Resource id to the image
         */
        protected int getVisitType(Visit visit) {
            // The "house" drawable is kept for type 5, type 9 and any type not listed in the
            // switch.
            int img = R.drawable.house;

            switch (visit.getVisitType()) {
                case 0:
                    img = R.drawable.letter;
                    break;
                case 1:
                    img = R.drawable.eye;
                    break;
                case 2:
                    img = R.drawable.busy;
                    break;
                case 3:
                    img = R.drawable.notinterested;
                    break;
                case 4:
                    img = R.drawable.sheep;
                    break;
                case 6:
                    img = R.drawable.returnvisit;
                    break;
                case 7:
                    img = R.drawable.emptyhouse;
                    break;
                case 8:
                    img = R.drawable.other_language;
                    break;
                case 10:
                    img = R.drawable.exclamation;
                    break;
                case 11:
                    img = R.drawable.notrespass;
                    break;
                case 12:
                    img = R.drawable.referredvisit;
                    break;
                case 13:
                    img = R.drawable.locked;
                    break;
                case 14:
                    img = R.drawable.tract;
                    break;
                case 15:
                    img = R.drawable.noads;
                    break;
                case 16:
                    img = R.drawable.jwsign;
                    break;
                case 17:
                    img = R.drawable.perphone;
                    break;

            }
            return img;
        }
    }

    @SuppressLint("NewApi")
    private boolean setupNFC() {
        // Returns false and registers nothing when the device has no NFC adapter.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mNfcAdapter == null) {
            return false;
        }

        // Register callback
        ((NfcAdapter) mNfcAdapter).setNdefPushMessageCallback(
                new NfcAdapter.CreateNdefMessageCallback() {
                    @Override
                    public NdefMessage createNdefMessage(NfcEvent event) {
                        // Create a binary message
                        byte[] arrBytes = ShareUtils.getTerritoryAsBytes(realm, createTerritory());

                        // When serialization fails the user sees a toast. Returning null means no
                        // message is pushed.
                        if (arrBytes == null) {
                            Toast.makeText(AddressSendDialog.this, getString(R.string.strExportFail),
                                    Toast.LENGTH_SHORT).show();
                            return null;
                        } else {
                            // The whole territory travels as one NDEF record with its own MIME
                            // type.
                            return new NdefMessage(new NdefRecord[]{
                                    NdefRecord.createMime("application/vnd.maexportbin", arrBytes)
                            });
                        }
                    }
                }, this);
        return true;
    }

    /**
     * Rebuilds a territory that contains only the checked visits. Streets, addresses and the
     * territory itself are empty clones that get the selected visits added.
     */
    private Territory createTerritory() {
        // The territory is cloned without its streets. The selected streets are added back below.
        Territory newTerr = mTerritory.cloneEmpty();

        for (SelectGroup group : mlstItems) {
            // The group's street index is the street's position in mTerritory, which is why
            // createStreetList counts filtered streets too. Each group makes its own clone, so a
            // street split into several groups adds one street per non-empty group.
            Street street = mTerritory.getStreets().get(group.getStreetIndex()).cloneEmpty();

            Address address = null;

            for (SelectItem item : group.getSelectItems()) {
                if (item.isChecked()) {
                    // Consecutive checked visits with the same parent share one cloned address.
                    // For example, checked A1 and A2 at "10" followed by B1 at "12" gives address
                    // 10 with two visits, added when B1 arrives. A parent that appears again later
                    // gets a second clone.
                    if (address == null || !address.isEqualID(item.getVisit().getParent())) {
                        if (address != null && address.getVisits().size() > 0)
                            street.addAddress(address);

                        address = item.getVisit().getParent().cloneEmpty();
                    }

                    address.addVisit(item.getVisit());
                }
            }

            // Adds the last open address, which the loop never adds itself.
            if (address != null && address.getVisits().size() > 0)
                street.addAddress(address);

            // Streets with no checked visits are left out of the result.
            if (street.getAddresses().size() > 0)
                newTerr.addStreet(realm, street, 1);
        }
        // The border is copied from the source territory whatever was selected.
        newTerr.setTerritoryBorder(mTerritory.getTerritoryBorder());

        return newTerr;
    }


    /**
     * Builds the sectioned list and, alongside it, mlstItems. Each street with at least one row
     * becomes a section titled with its name. Runs of single-visit addresses share one adapter and
     * one group, and each building or multi-visit address gets its own floor-sectioned adapter and
     * group.
     */
    private void createStreetList() {
        SeparatedListAdapter adapters = new SeparatedListAdapter(this, R.layout.listheader);

        // Counts every street, hidden ones included, so it always matches the street's position in
        // mTerritory.getStreets().
        int streetIndex = 0;

        Iterator<Street> it_street = mTerritory.getStreets().iterator();
        mlstItems = new ArrayList<SelectGroup>();
        while (it_street.hasNext()) {
            Street street = it_street.next();
            // Check if we have a street filter...
            if (AddressSendDialog.filterStreet != null && !AddressSendDialog.filterStreet.shouldDisplayStreet(street)) {
                streetIndex++;
                continue;
            }

            // showAddress 0 shows all numbers. Otherwise 2 means the even side, and any other
            // value means the odd side.
            boolean streetShowAll = street.getShowAddress() == 0;
            boolean streetEven = !streetShowAll;

            // If we don't show all numbers we should check if we are dealing with odd or even numbers
            if (!streetShowAll) {
                streetEven = street.getShowAddress() == 2;
            }

            // Matches the leading digits of an address name. It also matches an empty string when
            // there are none.
            Pattern number = Pattern.compile("^\\d*");

            SelectGroup selectGroup = new SelectGroup(streetIndex);
            MixedListAdapter unitAdapter = new MixedListAdapter();

            ArrayList<Visit> positions = null;

            for (Address address : street.getAddresses()) {
                // If we have a filter and the current object shouldn't be displayed, then continue
                if (filterStreet != null && !filterStreet.shouldDisplayAddress(address))
                    continue;

                // Check if the address number matches the odd or even numbering of the street
                boolean checked = true;
                if (!streetShowAll) {
                    try {
                        Matcher m = number.matcher(address.getName());
                        if (m.find()) {
                            // Example: "14B" gives 14, so it is checked on an even street and
                            // unchecked on an odd one. A name with no leading digits gives an
                            // empty match, and parseInt then throws.
                            int num = Integer.parseInt(m.group());
                            // This works out to num % 2 == 0 on an even street and num % 2 == 1 on
                            // an odd one. Names only match digits, so num is never negative.
                            checked = (!streetEven || num % 2 == 0) && (streetEven || num % 2 == 1);
                        } else {
                            checked = false;
                        }
                    } catch (NumberFormatException e) {
                        // A name with no leading digits, or a number too large for int, ends up
                        // here and stays checked.
                        checked = true;
                    }
                }

                List<Visit> visits = address.getVisits();

                // A building or multi-visit address interrupts the run of single-visit rows. The
                // pending run is closed so that the adapters and mlstItems keep the same order.
                if (address.isBuilding() || visits.size() > 1) {
                    if (positions != null && positions.size() > 0) {
                        unitAdapter.addAdapter(new CheckedVisitArrayAdapter(
                                AddressSendDialog.this,
                                R.layout.sendaddressitem,
                                positions, streetIndex));

                        // The closed run's group is stored and a fresh one is started for rows
                        // after the building.
                        mlstItems.add(selectGroup);

                        selectGroup = new SelectGroup(streetIndex);
                        positions = null;
                    }
                    // The building adapter adds its own group to mlstItems when it has rows, which
                    // keeps mlstItems in list order.
                    unitAdapter.addAdapter(getVisitAdapter(visits, address.getName(), streetIndex, checked));
                } else {
                    // An address left without visits (e.g. by a synced deletion) adds no row.
                    if (visits.isEmpty())
                        continue;
                    // A single-visit address contributes only its first visit.
                    Visit visit = visits.get(0);

                    if (positions == null)
                        positions = new ArrayList<>();

                    // Should we add the visit according to the filter?
                    if (TerritoryList.shouldAddVisit(realm, visit, meFilterOptions, mFilterDate)) {
                        // The visit is listed and tracked only when the date and option filters
                        // accept it.
                        positions.add(visit);

                        // In delete mode, an interested person starts checked only if they already
                        // hold one of the four assignments. The parity result applies to everyone
                        // else.
                        if (isDeleteTerritory && visit.getHouseHolder() != 0) {
                            Person person = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());
                            if (person != null && person.isInterested()) {
                                checked = person.isReturnVisit() || person.isBibleStudy() || person.isFavorite() || person.isMagazineRoute();
                            }
                        }

                        selectGroup.getSelectItems().add(new SelectItem(visit, checked));
                    }
                }
            }

            // Rows collected after the last building are flushed into one final adapter.
            if (positions != null && positions.size() > 0) {
                unitAdapter.addAdapter(new CheckedVisitArrayAdapter(
                        AddressSendDialog.this,
                        R.layout.sendaddressitem,
                        positions, streetIndex));
            }

            if (unitAdapter.getCount() > 0) {
                adapters.addSection(street.getName(), unitAdapter);
                // The current group is added whenever the street shows rows. It may be empty when
                // the street ended with a building.
                mlstItems.add(selectGroup);
            }

            streetIndex++;
        }

        mlstStreets.setAdapter(adapters);
    }

    /**
     * Splits a building's visits into sections, one for each run of consecutive visits on the same
     * floor. All of them share one SelectGroup, which is added to mlstItems only when at least one
     * section was made.
     */
    private BaseAdapter getVisitAdapter(List<Visit> lstVisits, String appartmentName, int streetIndex, boolean checked) {
        ArrayList<Visit> positions = new ArrayList<Visit>();
        // Starts at 0, so leading visits on floor 0 do not open a new section. Floors 0, 0, 1 give
        // two sections, and floors 1, 2, 1 give three.
        int tmpFloor = 0;
        boolean addedAny = false;
        SelectGroup selectGroup = new SelectGroup(streetIndex);

        SeparatedListAdapter adapters = new SeparatedListAdapter(this, R.layout.buildingheader);

        // The separator is left out when the building name is empty, so the header is then just
        // the floor text.
        String separator = (appartmentName == null || (appartmentName.length() == 0)) ? "" : " - ";
        for (Visit visit : lstVisits) {
            // A floor change closes the previous run. A run whose visits were all filtered out
            // adds no section.
            if (tmpFloor != visit.getFloor()) {
                if (positions.size() > 0) {
                    adapters.addSection(appartmentName + separator + HelpFunctions.getFloorString(this, tmpFloor, false),
                            new CheckedVisitArrayAdapter(
                                    AddressSendDialog.this,
                                    R.layout.sendaddressitem, positions, streetIndex));
                    addedAny = true;
                }
                tmpFloor = visit.getFloor();
                positions = new ArrayList<Visit>();
            }

            if (TerritoryList.shouldAddVisit(realm, visit, meFilterOptions, mFilterDate)) {
                // Each visit starts from the parity result. In delete mode an interested person's
                // assignments decide instead.
                boolean itemChecked = checked;
                if (isDeleteTerritory && visit.getHouseHolder() != 0) {
                    Person person = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());
                    if (person != null && person.isInterested()) {
                        itemChecked = person.isReturnVisit() || person.isBibleStudy() || person.isFavorite() || person.isMagazineRoute();
                    }
                }

                positions.add(visit);
                selectGroup.getSelectItems().add(new SelectItem(visit, itemChecked));
            }
        }

        // Closes the last floor run, which the loop never closes itself.
        if (positions.size() > 0) {
            adapters.addSection(appartmentName + separator + HelpFunctions.getFloorString(this, tmpFloor, false),
                    new CheckedVisitArrayAdapter(
                            AddressSendDialog.this,
                            R.layout.sendaddressitem, positions, streetIndex));
            addedAny = true;
        }

        // A building whose visits were all filtered out adds no adapter rows and no group.
        if (addedAny)
            mlstItems.add(selectGroup);

        return adapters;
    }

    /**
     * Only the model changes here. Notifying the adapter makes getView re-bind every checkbox from
     * its SelectItem.
     */
    private void selectAll() {
        for (SelectGroup group : mlstItems) {
            for (SelectItem item : group.getSelectItems()) {
                item.setChecked(true);
            }
        }

        SeparatedListAdapter adapter = (SeparatedListAdapter) mlstStreets.getAdapter();
        adapter.notifyDataSetChanged();

    }

    /**
     * Same as selectAll but clears every item, including rows that are not currently visible.
     */
    private void selectNone() {
        for (SelectGroup group : mlstItems) {
            for (SelectItem item : group.getSelectItems()) {
                item.setChecked(false);
            }
        }

        SeparatedListAdapter adapter = (SeparatedListAdapter) mlstStreets.getAdapter();
        adapter.notifyDataSetChanged();
    }
}
