/*
 * An activity that shows one territory through a list fragment and a map fragment and lets the
 * user edit it. Entering edit mode snapshots the territory into mTemporaryTerritory. Leaving edit
 * mode either keeps the edits or copies the snapshot back into Realm, then saves the territory and
 * refreshes both fragments. An NFC push callback builds a filtered copy with createTerritory each
 * time a push happens and sends it as a single MIME record. FilterStreet is a parcelable
 * street/address filter that also builds a naturally sorted list of streets and large buildings,
 * and the two adapters render dialog rows.
 */
package com.caldanix.fieldservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.MenuItemCompat;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.ParcelHelper;
import com.caldanix.fieldservice.internal.Address;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.Street;
import com.caldanix.fieldservice.internal.Territory;
import com.caldanix.fieldservice.internal.Visit;
import com.caldanix.fieldservice.ui.MinistryAssistantActivity;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TerritoryList extends MinistryAssistantActivity implements
        TerritoryListFragment.OnAddVisitListener, TerritoryListFragment.OnInitListener,
        TerritoryListFragment.OnListItemClickListener,
        TerritoryListMapFragment.OnAddVisitListener, TerritoryListMapFragment.OnListItemClickListener,
        TerritoryListMapFragment.OnMapInitListener {

    /**
     * Working territory that the fragments display and that saveTerritory writes back through
     * MinistryManager.
     */
    private Territory mTerritory;
    /**
     * Snapshot taken when edit mode starts and cleared by saveTerritory; while set, leaving edit
     * mode asks whether to keep the edits or restore this copy.
     */
    private Territory mTemporaryTerritory = null;

    /**
     * Either fragment may be null, so every use below checks it first.
     */
    private TerritoryListFragment mListFragment;
    private TerritoryListMapFragment mMapFragment;

    /**
     * Builds a filtered copy of mTerritory. It keeps only streets accepted by onShouldAddStreet
     * and visits accepted by onShouldAddVisit. For streets whose getShowAddress is nonzero, it
     * also keeps only addresses whose leading number has the chosen parity: 2 keeps even numbers,
     * any other nonzero value keeps odd ones. An address survives only if it keeps at least one
     * visit, and a street only if it keeps at least one address.
     */
    private Territory createTerritory() {

        Territory territory = mTerritory.cloneEmpty();

        // Declared outside the loop, but it is only read for streets with a nonzero
        // getShowAddress, and those streets always reset it first.
        boolean useEvenNumbers = true;

        for (Street street : mTerritory.getStreets()) {
            if (!onShouldAddStreet(street)) {
                continue;
            }
            Street newStreet = street.cloneEmpty();
            boolean skipAddresses = (street.getShowAddress() == 0);
            if (!skipAddresses) {
                // If true, we only print even, if false we only print odd numbers
                useEvenNumbers = (street.getShowAddress() == 2);
            }
            // "^\d*" can match the empty string, so find() always succeeds. A name with no leading
            // digits yields "", which makes parseInt throw, and the catch below skips that
            // address.
            Pattern pattern = Pattern.compile("^\\d*");
            for (Address address : street.getAddresses()) {
                Address newAddress = address.cloneEmpty();
                if (!skipAddresses) {
                    try {
                        Matcher matcher = pattern.matcher(address.getName());
                        if (!matcher.find()) {
                            continue;
                        }

                        // Example: "12a" gives 12, which is kept when getShowAddress is 2; "7"
                        // gives 7, which is skipped. A digit run too large for an int also throws
                        // and is skipped.
                        int num = Integer.parseInt(matcher.group());
                        if (useEvenNumbers && num % 2 != 0) {
                            continue;
                        }
                        // num holds only digits, so it is never negative and its remainder is
                        // always 0 or 1.
                        if (!useEvenNumbers && num % 2 != 1) {
                            continue;
                        }
                    } catch (NumberFormatException e) {
                        continue;
                    }
                }
                for (Visit visit : address.getVisits()) {
                    if (onShouldAddVisit(visit)) {
                        newAddress.addVisit(visit);
                    }
                }
                if (newAddress.getVisits().size() > 0) {
                    newStreet.addAddress(newAddress);
                }
            }
            if (newStreet.getAddresses().size() > 0) {
                territory.addStreet(realm, newStreet, 1);
            }
        }
        // The border is copied whatever the filters removed, so the copy still carries the full
        // territory outline.
        territory.setTerritoryBorder(mTerritory.getTerritoryBorder());
        return territory;
    }

    /**
     * Typed as Object and cast where used; it stays null when the device has no NFC adapter.
     */
    Object mNfcAdapter = null;

    /**
     * Returns false when there is no default adapter. Otherwise it registers a callback that
     * builds the message only when a push happens, so the data reflects the territory at that
     * moment rather than at setup.
     */
    @SuppressLint("NewApi")
    private boolean setupNFC() {

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        if (mNfcAdapter == null) {
            return false;
        }

        ((NfcAdapter) mNfcAdapter).setNdefPushMessageCallback(
                new NfcAdapter.CreateNdefMessageCallback() {
                    @Override
                    public NdefMessage createNdefMessage(NfcEvent event) {

                        // Serialises the filtered copy from createTerritory, not mTerritory
                        // itself.
                        byte[] byteData = HelpFunctions.getTerritoryAsBytes(realm, createTerritory());
                        if (byteData == null) {
                            Crouton.makeText(TerritoryList.this, getString(R.string.Error_Creating_NFC_File), Style.ALERT)
                                    .show();
                            // Returning null from the callback means no NDEF message is pushed;
                            // the alert tells the user why.
                            return null;
                        }

                        // One MIME record of type "application/vnd.maexportbin" carries the whole
                        // serialised territory.
                        return new NdefMessage(
                                new NdefRecord[]{
                                        NdefRecord.createMime(
                                                "application/vnd.maexportbin", byteData)
                                });
                    }
                }, this);
        return true;
    }

    /**
     * Non-null exactly while edit mode is active; isEditMode reads it, and saveTerritory clears
     * it.
     */
    private ActionMode editActionMode;

    /**
     * Does nothing if edit mode is already active. The snapshot is taken only when none is
     * pending, so an earlier unsaved snapshot is never overwritten. Only the list fragment is
     * switched into edit mode here.
     */
    private void startEditActionMode() {
        if (editActionMode == null) {
            if (mTemporaryTerritory == null) {
                mTemporaryTerritory = Territory.cloneTerritory(realm, mTerritory);
            }
            editActionMode = startSupportActionMode(new EditActionMode());
            if (mListFragment != null) {
                mListFragment.update(true);
                mListFragment.setEditMode(true);
            }
        }
    }

    @Override
    public boolean isEditMode() {
        return editActionMode != null;
    }

    /**
     * Reuses convertView when one is passed in and always rewrites its text and forces it to
     * black.
     */
    class StreetNameAdapter extends ArrayAdapter<String> {

        public StreetNameAdapter(
                Context context, int resource, ArrayList<String> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = super.getView(position, convertView, parent);
            }

            TextView view = (TextView) convertView.findViewById(android.R.id.text1);

            view.setTextColor(android.graphics.Color.BLACK);
            view.setText(getItem(position));
            return convertView;
        }

    }

    /**
     * A null street or address field means that level is not filtered, so the default constructor
     * matches every street and address.
     */
    public static class FilterStreet implements Parcelable {
        private String street;
        private String address;

        /** Static field used to regenerate object, individually or as arrays */
        public static final Parcelable.Creator CREATOR
                = new Parcelable.Creator() {
            @Override
            public Object createFromParcel(Parcel parcel) {
                return new FilterStreet(parcel);
            }

            @Override
            public Object[] newArray(int size) {
                return new FilterStreet[size];
            }
        };

        /**
         * Restores street and then address, in the order writeToParcel wrote them.
         */
        public FilterStreet(Parcel parcel)
        {
            readFromParcel(parcel);
        }

        /**
         * Flatten this object in to a Parcel.
         *
         * @param parcel The Parcel in which the object should be written.
         * @param flags  Additional flags about how the object should be written.
         *               May be 0 or PARCELABLE_WRITE_RETURN_VALUE.
         */
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // The write order must stay the same as the read order in readFromParcel, or the two
            // fields swap when restored.
            ParcelHelper.writeStringToParcel(parcel, street);
            ParcelHelper.writeStringToParcel(parcel, address);
        }

        /**
         * Describe the kinds of special objects contained in this Parcelable's
         * marshaled representation.
         *
         * @return a bitmask indicating the set of special object types marshalled
         * by the Parcelable.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        public void readFromParcel(Parcel parcel) {
            street = ParcelHelper.readStringFromParcel(parcel);
            address = ParcelHelper.readStringFromParcel(parcel);
        }

        public FilterStreet()
        {

        }

        public FilterStreet(String street, String address) {
            this.street = street;
            this.address = address;
        }

        @Override
        public String toString() {
            if (address != null) {
                return street + " " + address;
            }
            return street;
        }

        /**
         * Produces the same "street address" text as the instance toString, but for pairs returned
         * by getStreetList.
         */
        public static String toString(Pair<String, String> pair) {
            if (pair.second != null) {
                return pair.first + " " + pair.second;
            }
            return pair.first;
        }

        /**
         * A non-null second element marks a building entry added by getStreetList rather than a
         * plain street entry.
         */
        public static boolean isBuildingAddress(Pair<String, String> pair) {
            return pair.second != null;
        }

        public String getStreet() {
            return street;
        }

        /**
         * An exact, case-sensitive match on the name; a null filter lets every street through.
         */
        public boolean shouldDisplayStreet(Street street) {
            return this.street == null || this.street.equals(street.getName());
        }

        public boolean shouldDisplayAddress(Address address) {
            return this.address == null || this.address.equals(address.getName());
        }

        /**
         * Adds one pair per street with a null second element. It also adds a street/address pair
         * for each building address with a non-empty name and at least four visits. Streets with
         * the same name produce duplicate entries. The result is sorted in natural order, so "Main
         * 9" comes before "Main 10".
         */
        public List<Pair<String, String>> getStreetList(Territory territory) {
            List<Pair<String, String>> streetList = new ArrayList<Pair<String, String>>();

            for (Street s : territory.getStreets()) {
                streetList.add(new Pair<String, String>(s.getName(), null));
                for (Address a : s.getAddresses()) {
                    if (a.isBuilding() && a.getName().length() > 0 && a.getVisits().size() >= 4) {
                        streetList.add(new Pair<String, String>(s.getName(), a.getName()));
                    }
                }
            }

            Collections.sort(streetList, new Comparator<Pair<String, String>>() {
                // Returns the longest run starting at marker that is either all digits or all
                // non-digits; for example, "Main 12b" splits into "Main ", "12", "b". The caller
                // must ensure marker < slength.
                private String getChunk(String s, int slength, int marker) {
                    StringBuilder chunk = new StringBuilder();
                    char c = s.charAt(marker);
                    chunk.append(c);
                    marker++;
                    if (isDigit(c)) {
                        while (marker < slength) {
                            c = s.charAt(marker);
                            if (!isDigit(c)) {
                                break;
                            }
                            chunk.append(c);
                            marker++;
                        }
                    } else {
                        while (marker < slength) {
                            c = s.charAt(marker);
                            if (isDigit(c)) {
                                break;
                            }
                            chunk.append(c);
                            marker++;
                        }
                    }
                    return chunk.toString();
                }

                // Compares the same text that toString produces, chunk by chunk. Two digit chunks
                // compare by length first, so "9" < "10", and "012" sorts after "12". Equal-length
                // digit chunks compare digit by digit. All other chunks use case-sensitive
                // compareTo.
                public int compare(Pair<String, String> o11, Pair<String, String> o21) {

                    StringBuilder sb1 = new StringBuilder();
                    StringBuilder sb2 = new StringBuilder();

                    sb1.append(o11.first);
                    if (o11.second != null) {
                        sb1.append(" ");
                        sb1.append(o11.second);
                    }

                    sb2.append(o21.first);
                    if (o21.second != null) {
                        sb2.append(" ");
                        sb2.append(o21.second);
                    }

                    String s1 = sb1.toString();
                    String s2 = sb2.toString();

                    int thisMarker = 0;
                    int thatMarker = 0;
                    int s1Length = s1.length();
                    int s2Length = s2.length();
                    // Stops as soon as either string runs out; the length difference at the end
                    // then decides.
                    while (thisMarker < s1Length && thatMarker < s2Length) {
                        String thisChunk = getChunk(s1, s1Length, thisMarker);
                        thisMarker += thisChunk.length();

                        String thatChunk = getChunk(s2, s2Length, thatMarker);
                        thatMarker += thatChunk.length();

                        // If both chunks contain numeric characters, sort them numerically
                        int result = 0;
                        // A digit chunk against a non-digit chunk falls to compareTo, which puts
                        // digits before letters because '0' to '9' have lower character codes.
                        if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0))) {
                            // Simple chunk comparison by length.
                            int thisChunkLength = thisChunk.length();
                            result = thisChunkLength - thatChunk.length();
                            // If equal, the first different number counts
                            if (result == 0) {
                                for (int i = 0; i < thisChunkLength; i++) {
                                    result = thisChunk.charAt(i) - thatChunk.charAt(i);
                                    if (result != 0) {
                                        // The first differing digit decides at once; for example,
                                        // "42" vs "47" returns '2' - '7', which is negative.
                                        return result;
                                    }
                                }
                            }
                        } else {
                            result = thisChunk.compareTo(thatChunk);
                        }

                        if (result != 0)
                            return result;
                    }

                    // Reached only when every compared chunk was equal; for example, "A1" vs "A1B"
                    // returns 2 - 3 = -1, so the shorter string sorts first.
                    return s1Length - s2Length;
                }

                // Tests only the ASCII digits '0' to '9'; other Unicode digits count as non-digit
                // characters.
                private boolean isDigit(char ch) {
                    return ch >= 48 && ch <= 57;
                }
            });

            return streetList;
        }
    }

    /**
     * Pairs each dialog row with the drawable at the same position in images, so that list must be
     * at least as long as objects.
     */
    public class StreetListAdapter extends ArrayAdapter<String> {
        private List<Integer> images;

        public StreetListAdapter(Context context,
                                 String[] objects, List<Integer> urls) {
            super(context, android.R.layout.select_dialog_item, objects);
            images = urls;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // User super class to create the View
            View v = super.getView(position, convertView, parent);
            TextView tv = (TextView) v.findViewById(android.R.id.text1);

            // Put the image on the TextView
            tv.setCompoundDrawablesWithIntrinsicBounds(images.get(position), 0, 0, 0);

            // Add margin between image and text (support various screen
            // densities)
            int dp3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext()
                    .getResources().getDisplayMetrics());
            tv.setCompoundDrawablePadding(dp3);

            return v;
        }
    }

    /**
     * Action mode for editing; saveChanges records whether the Save item ended the mode, and
     * onDestroyActionMode uses it to decide whether to ask the user.
     */
    private final class EditActionMode implements ActionMode.Callback {

        boolean saveChanges = false;
        private MenuItem mapListMenuItem;

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Add the save item and the map/list toggle (item id 11)
            MenuItem item = menu.add(0, 0, 1, getString(R.string.Save));
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
            // Picks the toggle icon from the current view; onActionItemClicked swaps it on each
            // press.
            if (isMapView())
                mapListMenuItem = menu.add(0, 11, 0, R.string.Show_Map).setIcon(R.drawable.content_map);
            else
                mapListMenuItem = menu.add(0, 11, 0, R.string.Show_Map).setIcon(R.drawable.collections_view_as_list);
            MenuItemCompat.setShowAsAction(mapListMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(String.format(getString(R.string.Edit_Mode)));
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // saveChanges must be set before finish(), because finish() triggers
            // onDestroyActionMode, which then saves without asking.
            if (item.getItemId() == 0) {
                saveChanges = true;
                if (editActionMode != null) {
                    editActionMode.finish();
                }
            } else if (item.getItemId() == 11) {
                if (isMapView()) {
                    mapListMenuItem.setIcon(R.drawable.collections_view_as_list);
                    showList();
                } else {
                    mapListMenuItem.setIcon(R.drawable.content_map);
                    showMap();
                }
            }
            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Saves directly when Save was pressed or when no snapshot exists. Otherwise it asks
            // the user: OK keeps the edits, and Cancel writes the snapshot back over the stored
            // territory before saving. In both cases editActionMode stays set until a button runs
            // saveTerritory.
            if (saveChanges || mTemporaryTerritory == null) {
                saveTerritory();
            } else {
                AlertDialog dialog = new AlertDialog.Builder(TerritoryList.this)
                        .setMessage(getString(R.string.Save_Edit_Territory) + "?")
                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        realm.copyToRealmOrUpdate(mTemporaryTerritory);
                                    }
                                });
                                // Reloads by id because mTerritory still holds the edited state;
                                // the reload picks up the record restored from the snapshot.
                                mTerritory = MinistryManager.getInstance(realm).getTerritory(mTerritory.getId());
                                saveTerritory();
                            }
                        }).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                saveTerritory();
                            }
                        }).create();
                dialog.show();
            }
        }

        /**
         * Writes mTerritory and clears both the snapshot and the action-mode reference, so the
         * next startEditActionMode takes a fresh snapshot. Each fragment receives the new
         * territory before edit mode is turned off and it is refreshed.
         */
        private void saveTerritory() {
            MinistryManager.getInstance(realm).updateTerritory(realm, mTerritory);
            mTemporaryTerritory = null;
            editActionMode = null;

            if (mListFragment != null) {
                mListFragment.setTerritory(mTerritory);
            }
            if (mMapFragment != null) {
                mMapFragment.setTerritory(mTerritory);
            }

            if (mListFragment != null) {
                mListFragment.setEditMode(false);
                mListFragment.update(true);
            }
            if (mMapFragment != null) {
                mMapFragment.setEditMode(false);
                mMapFragment.update();
            }

            // Runs after the fragments are updated, then the options menu is rebuilt, since edit
            // mode has ended.
            updateStatistics();

            supportInvalidateOptionsMenu();
        }
    }

}
