/*
 * Handles the long-press menus of the territory screen, one for a street and one for a visit. Each
 * menu is a ListView of command items placed in an AlertDialog, and a click dispatches on the
 * row's numeric action code. The chosen action edits the Territory held in mTerritory, or one of
 * its streets, addresses or visits, and then refreshes mListFragment. Several actions also call
 * saveFile, updateStatistics or refresh the map info window. Actions that need more input first
 * dismiss the menu, then open a second dialog or start RuralTerritoryReorder for a result. The
 * apartment helpers add a floor stepper and turn typed names into a new Street with one Address
 * added to the territory.
 */
package com.caldanix.fieldservice;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.PositionHelper;
import com.caldanix.fieldservice.internal.Address;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.Person;
import com.caldanix.fieldservice.internal.Street;
import com.caldanix.fieldservice.internal.Territory;
import com.caldanix.fieldservice.internal.Visit;
import com.caldanix.fieldservice.ui.CommandListActionItem;
import com.caldanix.fieldservice.ui.CommandListAdaper;
import com.caldanix.fieldservice.ui.CommandListItem;
import com.caldanix.fieldservice.ui.MinistryAssistantActivity;

import java.util.ArrayList;

import org.parceler.Parcels;

/**
 * Implements the add-visit and item-click callbacks of both the list fragment and the map
 * fragment, so either view can route its events to this activity.
 */
public class TerritoryList extends MinistryAssistantActivity implements TerritoryListFragment.OnAddVisitListener,
        TerritoryListFragment.OnInitListener, TerritoryListFragment.OnListItemClickListener,
        TerritoryListMapFragment.OnAddVisitListener, TerritoryListMapFragment.OnListItemClickListener,
        TerritoryListMapFragment.OnMapInitListener {
    /**
     * Every menu action that changes what the list shows calls update on this fragment afterwards.
     */
    private TerritoryListFragment mListFragment;
    /**
     * May be null, so the map info window is refreshed only after a null check and only in map
     * view.
     */
    private TerritoryListMapFragment mMapFragment;
    /**
     * Shared model that all street and visit actions below read from and write to.
     */
    private Territory mTerritory;

    /**
     * Adapter for the autocomplete suggestions in the rename-street dialog, fed with the current
     * names of all streets in the territory.
     */
    class StreetNameAdapter extends ArrayAdapter<String> {
        public StreetNameAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when no recycled view is passed in. A recycled row is reused,
            // and only its colour and text are set again.
            if (convertView == null) {
                convertView = super.getView(position, null, parent);
            }
            TextView label = (TextView) convertView.findViewById(android.R.id.text1);
            label.setTextColor(Color.BLACK);// otherwise the autcomplete would
            // have with dark theme white text on
            // white in the dropdown menu
            label.setText(getItem(position));
            return convertView;
        }
    }

    /**
     * Builds the street menu. Each CommandListActionItem gets a label, an icon and an action code,
     * and the click listener's switch matches these same codes against the clicked row's id.
     * Entries are added only when they apply to this street, so row positions vary and the switch
     * dispatches by code, not by position.
     */
    protected void createLongClickDialog(final Street street) {
        final ListView optionsList = new ListView(this);
        // Only index 13 of this array is used, as the label of the reorder entry for rural
        // streets.
        String options[] = getResources().getStringArray(2130903060);

        final ArrayList<CommandListItem> values = new ArrayList<CommandListItem>();
        values.add(new CommandListActionItem(getString(2131820827), 2131230836, 25));
        values.add(new CommandListActionItem(getString(2131820967), 2131231408, 10));
        values.add(new CommandListActionItem(getString(2131821748), 2131231358, 26));


        // Stays true unless some address is not a phone number. A street with no addresses
        // therefore counts as phone-only and gets the reorder entry.
        boolean isPhoneonly = true;
        for (final Address a : street.getAddresses()) {
            if (!a.isPhoneNumber())
                isPhoneonly = false;
        }

        // The reorder entry (code 11) appears for rural or phone-only streets. If both hold, the
        // phone-only label is used.
        if (street.isRuralArea() || isPhoneonly)
            values.add(new CommandListActionItem(
                    isPhoneonly ? getString(2131821305) : options[13]
                    , 2131231384, 11));

        // The in-place sort (code 43) is offered only for rural streets and only outside map view.
        if (street.isRuralArea() && !isMapView())
            values.add(new CommandListActionItem(getString(2131821270), 2131231115, 43));

        values.add(new CommandListActionItem(getString(2131821626), 2131231035, 27));
        values.add(new CommandListActionItem(getString(2131821629), 2131231387, 28));
        values.add(new CommandListActionItem(getString(2131821401), 2131231009, 4));

        // Show-address mode: code 38 sets mode 0, code 39 sets mode 2 and code 40 sets mode 1, and
        // each is offered only when the street is not already in that mode. For example, in mode 2
        // the menu offers 38 and 40. Any mode other than 0, 1 or 2 shows all three.
        if (street.getShowAddress() != 0)
            values.add(new CommandListActionItem(getString(2131821434), 2131230841, 38));

        if (street.getShowAddress() != 2)
            values.add(new CommandListActionItem(getString(2131821685), 2131231046, 39));

        if (street.getShowAddress() != 1)
            values.add(new CommandListActionItem(getString(2131821688), 2131231342, 40));


        CommandListAdaper commandAdapter = null;

        final AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setTitle(getString(2131820853));

        // A light theme forces the inverse dialog background. Otherwise the list gets a
        // transparent cache colour hint so scrolling does not paint an opaque background.
        if (mbIsLightTheme)
            alt_bld.setInverseBackgroundForced(true);
        else
            optionsList.setCacheColorHint(0);

        commandAdapter = new CommandListAdaper(this, values);
        optionsList.setAdapter(commandAdapter);

        // The dialog is created before the listener is attached so each case can dismiss it. The
        // list becomes its view only just before it is shown.
        final AlertDialog alert = alt_bld.create();
        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                // arg3 is the row id, which carries the action code given to each
                // CommandListActionItem above.
                switch ((int) arg3) {
                    case 25:
                        // The menu is dismissed before addAddress runs. Any error while dismissing
                        // is ignored so the action still proceeds, and the same pattern repeats in
                        // the other cases.
                        try {
                            if (alert.isShowing())
                                alert.dismiss();
                        } catch (Exception e) {
                        }
                        addAddress(street);
                        break;
                    // Delete asks for confirmation first. The street menu is closed, and the
                    // street is removed only on the positive button; the negative button just
                    // cancels.
                    case 4: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(TerritoryList.this);
                        builder.setMessage(getString(2131820864) + "\n" + street.getName())
                                .setCancelable(false)
                                .setPositiveButton(getString(2131820867), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The street is removed, the list and statistics are
                                        // refreshed, and the change is saved. Outside edit mode,
                                        // persons are then cleaned up through MinistryManager
                                        // after the removal.
                                        mTerritory.removeStreet(TerritoryList.this, street);
                                        mListFragment.update(true);
                                        updateStatistics();

                                        saveFile();
                                        if (!isEditMode())
                                            MinistryManager.getInstance(realm).forceCleanUpPersons(realm);
                                    }
                                })
                                .setNegativeButton(getString(2131820861), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        try {
                            if (alert.isShowing())
                                alert.dismiss();
                        } catch (Exception e) {
                        }

                        AlertDialog alertConfirme = builder.create();

                        alertConfirme.show();
                    }
                    break;

                    case 11:
                        // Passes the street as a Parcels-wrapped extra. The result comes back to
                        // onActivityResult with request code 5, the same code the visit menu uses
                        // for reordering an address.
                        Intent intent = new Intent(TerritoryList.this, RuralTerritoryReorder.class);
                        intent.putExtra("Street", Parcels.wrap(street));
                        startActivityForResult(intent, 5);

                        try {
                            if (alert.isShowing())
                                alert.dismiss();
                        } catch (Exception e) {
                        }
                        break;

                    case 43: {
                        try {
                            if (alert.isShowing())
                                alert.dismiss();
                        } catch (Exception e) {
                        }
                        // Sorts the street's addresses in place with the true flag. There is no
                        // saveFile here, only a list refresh.
                        street.sort(true);
                        mListFragment.update(true);
                        break;
                    }
                    case 27: {
                        final Dialog propertyDialog = new Dialog(TerritoryList.this);
                        // The rename works on the street's index in the territory. If the street
                        // is no longer present (-1), no dialog opens but the menu is still
                        // dismissed below.
                        final int pos = mTerritory.getStreets().indexOf(street);

                        if (pos != -1) {
                            propertyDialog.setContentView(2131493003);
                            propertyDialog.setTitle(getString(2131821626));
                            final AutoCompleteTextView text = (AutoCompleteTextView) propertyDialog.findViewById(2131296794);
                            // With a threshold of 1, suggestions appear after the first typed
                            // character.
                            text.setThreshold(1);

                            // Suggestions include the current street's own name, which is also
                            // pre-filled as the text.
                            ArrayList<String> names = new ArrayList<String>();
                            for (Street s : mTerritory.getStreets()) {
                                names.add(s.getName());
                            }

                            ArrayAdapter<String> streetNameAdapter = new StreetNameAdapter(
                                    TerritoryList.this,
                                    android.R.layout.simple_dropdown_item_1line,
                                    names);

                            text.setAdapter(streetNameAdapter);
                            text.setHint(getString(2131820972));
                            text.setText(mTerritory.getStreets().get(pos).getName());

                            final Button ok = (Button) propertyDialog.findViewById(2131296440);
                            ok.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View arg0) {

                                    // The new name is trimmed and written by the index captured
                                    // when the dialog opened. For example, "  Elm Street " is
                                    // stored as "Elm Street".
                                    mTerritory.updateStreetName(realm, pos, text.getText().toString().trim());
                                    try {
                                        propertyDialog.dismiss();
                                    } catch (Exception e) {
                                    }
                                    saveFile();
                                    mListFragment.update(true);
                                }
                            });
                            propertyDialog.show();
                        }

                        try {
                            if (alert.isShowing())
                                alert.dismiss();
                        } catch (Exception e) {
                        }
                        break;
                    }
                    case 26:
                        // Positions are looked up from the addresses only when the internet test
                        // passes. Otherwise the action only closes the menu.
                        if (PositionHelper.testInternetConnection(TerritoryList.this)) {
                            updatePositionsFromAddress(street);
                        }

                        try {
                            if (alert.isShowing())
                                alert.dismiss();
                        } catch (Exception e) {
                        }
                        break;

                    case 39: {
                        try {
                            if (alert.isShowing())
                                alert.dismiss();
                        } catch (Exception e) {
                        }
                        // Switches the street to mode 2. This is a display setting, so only the
                        // list is refreshed and nothing is saved here.
                        street.setShowAddress(2);
                        mListFragment.update(true);
                        break;
                    }
                    case 40: {
                        try {
                            if (alert.isShowing())
                                alert.dismiss();
                        } catch (Exception e) {
                        }
                        // Switches the street to mode 1, with the same refresh-only handling as
                        // the case above.
                        street.setShowAddress(1);
                        mListFragment.update(true);
                        break;
                    }
                    case 38:
                        try {
                            if (alert.isShowing())
                                alert.dismiss();
                        } catch (Exception e) {
                        }
                        // Switches the street to mode 0, again refreshing the list without saving.
                        street.setShowAddress(0);
                        mListFragment.update(true);
                        break;
                    case 28: {
                        // Reset asks for confirmation. On the positive button, reset is called on
                        // each visit of each address of this street, then the data is saved and
                        // the list refreshed with false.
                        AlertDialog.Builder builderReset = new AlertDialog.Builder(TerritoryList.this);
                        builderReset.setMessage(getString(2131820941))
                                .setCancelable(false)
                                .setPositiveButton(getString(2131821803), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        for (Address a : street.getAddresses()) {
                                            for (Visit v : a.getVisits()) {
                                                v.reset();
                                            }
                                        }
                                        saveFile();
                                        mListFragment.update(false);
                                    }
                                })
                                .setNegativeButton(getString(2131821547), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        try {
                            if (alert.isShowing())
                                alert.dismiss();
                        } catch (Exception e) {
                        }

                        AlertDialog alertReset = builderReset.create();

                        alertReset.show();
                    }
                    break;
                    case 10: {
                        try {
                            if (alert.isShowing())
                                alert.dismiss();
                        } catch (Exception e) {
                        }

                        // Two export choices: index 0 sends the territory as text using the
                        // filters below, and index 1 sends it as data.
                        final CharSequence[] items = {getString(2131820969), getString(2131820968)};
                        // The four flags are passed unchanged to the text export. The data export
                        // does not use them.
                        final boolean filters[] = {true, true, true, false};

                        final AlertDialog.Builder builderSelect = new AlertDialog.Builder(TerritoryList.this);
                        builderSelect.setTitle(getString(2131820967));
                        builderSelect.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // Builds the territory to export. Its name, or else its street
                                // names, forms the message subject.
                                Territory territory = createShareStreet(street);

                                StringBuilder sbSubject = new StringBuilder();
                                sbSubject.append("MA Export");
                                // Subject example: a territory named "North" gives "MA Export:
                                // North". An unnamed territory with streets "Elm Street" and "Oak
                                // Avenue" joins them to the 22-character "Elm Street, Oak Avenue",
                                // which is cut to its first 20 characters, giving "MA Export: Elm
                                // Street, Oak Aven". With no streets, the subject is "MA Export:
                                // ".
                                if (territory.getName() != null && territory.getName().length() > 0) {
                                    sbSubject.append(": ");
                                    sbSubject.append(territory.getName());
                                } else {
                                    StringBuilder sbName = new StringBuilder();
                                    for (Street s : territory.getStreets())
                                        if (sbName.length() > 0) {
                                            sbName.append(", ");
                                            sbName.append(s.getName());
                                        } else {
                                            sbName.append(s.getName());
                                        }
                                    sbSubject.append(": ");
                                    sbSubject.append(sbName.substring(0, Math.min(sbName.length(), 20)));
                                }
                                if (item == 0)
                                    HelpFunctions.sendTerritoryAsText(realm, TerritoryList.this, sbSubject.toString(), territory, filters);
                                else
                                    HelpFunctions.sendTerritoryAsData(realm, TerritoryList.this, sbSubject.toString(), territory);
                            }
                        });
                        AlertDialog alertSelect = builderSelect.create();
                        alertSelect.show();
                        break;
                    }
                }
            }

        });

        alert.setView(optionsList);
        alert.show();

        setHeaderMargin(optionsList);
    }

    /**
     * Builds the visit menu with three actions: add apartments (25), reorder the visit's address
     * (34) and rename that address (33). As in the street menu, the switch matches these codes
     * against the row id.
     */
    protected void createLongClickDialog(final Visit visit) {
        final ListView optionsList = new ListView(this);

        final ArrayList<CommandListItem> values = new ArrayList<CommandListItem>();
        values.add(new CommandListActionItem(getString(2131821283), 2131230836, 25));
        values.add(new CommandListActionItem(getString(2131821304), 2131231384, 34));
        values.add(new CommandListActionItem(getString(2131820873), 2131231071, 33));


        CommandListAdaper commandAdapter = null;

        final AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setTitle(getString(2131820825));

        if (mbIsLightTheme)
            alt_bld.setInverseBackgroundForced(true);
        else
            optionsList.setCacheColorHint(0);

        commandAdapter = new CommandListAdaper(this, values);
        optionsList.setAdapter(commandAdapter);

        final AlertDialog alert = alt_bld.create();
        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                switch ((int) arg3) {
                    case 25:
                        // The apartment dialog opens before the menu is dismissed, and the menu is
                        // then closed.
                        addNewApartment(visit);
                        try {
                            if (alert.isShowing())
                                alert.dismiss();
                        } catch (Exception e) {
                        }
                        break;
                    case 34:
                        Intent intent = new Intent(TerritoryList.this, RuralTerritoryReorder.class);
                        // Sends the visit's parent Address rather than a street, under the
                        // "Address" extra key, with the same request code 5 as the street reorder.
                        intent.putExtra("Address", Parcels.wrap(visit.getParent()));
                        startActivityForResult(intent, 5);

                        try {
                            if (alert.isShowing())
                                alert.dismiss();
                        } catch (Exception e) {
                        }
                        break;
                    case 33: {
                        final Dialog propertyDialog = new Dialog(TerritoryList.this);
                        propertyDialog.setContentView(2131493002);
                        propertyDialog.setTitle(getString(2131820875));
                        // The field is pre-filled with the parent address's current name.
                        final EditText text = (EditText) propertyDialog.findViewById(2131296794);
                        text.setText(visit.getParent().getName());
                        final Button ok = (Button) propertyDialog.findViewById(2131296440);
                        ok.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                // Despite its name, this holds the id of the visit's parent
                                // address. The loops find the street that owns an address with
                                // that id, and the outer break stops at the first match.
                                long streetID = visit.getParent().getId();
                                Street s = null;
                                for (Street str : mTerritory.getStreets()) {
                                    for (Address a2 : str.getAddresses()) {
                                        if (a2.getId() == streetID) {
                                            s = str;
                                            break;
                                        }
                                    }

                                    if (s != null)
                                        break;
                                }
                                visit.getParent().setName(text.getText().toString());

                                // if person on this visit - update to rename
                                // also the address
                                Person person = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());
                                // The person's stored address is rebuilt as the street name, a
                                // space and the new text. For example, street "Elm Street" and new
                                // name "12" give "Elm Street 12".
                                if (person != null) {
                                    person.setAddress(s.getName() + " " + text.getText().toString());
                                }
                                // In map view the open info window is refreshed so it shows the
                                // new address name.
                                if (isMapView() && mMapFragment != null)
                                    mMapFragment.updateInfoWindow();
                                try {
                                    propertyDialog.dismiss();
                                } catch (Exception e) {
                                }
                                // Only non-rural streets are re-sorted after a rename, because the
                                // new name can change their order. Rural streets keep their
                                // current order.
                                if (!s.isRuralArea())
                                    s.sort(false);
                                saveFile();
                                mListFragment.update(true);
                            }
                        });
                        // Here the menu is dismissed without an isShowing check, then the rename
                        // dialog is shown.
                        try {
                            alert.dismiss();
                        } catch (Exception e) {
                        }
                        propertyDialog.show();
                        break;
                    }
                }
            }

        });

        alert.setView(optionsList);
        alert.show();

        setHeaderMargin(optionsList);
    }

    /**
     * Decrements the integer in the field. For example, "3" becomes "2" and an empty field becomes
     * "-1". Text that Integer.valueOf cannot parse throws, and the catch clears the field.
     */
    private void subtractEdit(EditText edit) {
        try {
            String str = edit.getText().toString();
            if (str != null && str.length() != 0)
                edit.setText(String.valueOf(Integer.valueOf(edit.getText().toString()) - 1));
            else edit.setText("-1");
        } catch (Exception e) {
            edit.setText("");
        }
    }

    /**
     * Increments the integer in the field. For example, "3" becomes "4" and an empty field becomes
     * "1". Unparsable text clears the field.
     */
    private void addEdit(EditText edit) {
        try {
            String str = edit.getText().toString();
            if (str != null && str.length() != 0)
                edit.setText(String.valueOf(Integer.valueOf(edit.getText().toString()) + 1));
            else edit.setText("1");
        } catch (Exception e) {
            edit.setText("");
        }
    }

    /**
     * Shows the add-apartments dialog for the visit's house. Pressing OK builds a new Street named
     * like the house's street, holding one Address with the house's name. That address gets one
     * Visit per typed name, all on the same floor, and the Street is added to the territory.
     */
    private void addNewApartment(final Visit visit) {
        final Dialog propertyDialog = new Dialog(this);
        propertyDialog.setContentView(2131492910);
        propertyDialog.setTitle(getString(2131821283));
        final EditText names = (EditText) propertyDialog.findViewById(2131296793);
        final EditText edtFloor = (EditText) propertyDialog.findViewById(2131296634);
        // Limits the floor field to numeric input. The stepper buttons below change the value by
        // one through subtractEdit and addEdit.
        edtFloor.setInputType(InputType.TYPE_CLASS_NUMBER);

        View btnDecrement = propertyDialog.findViewById(2131296697);
        btnDecrement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subtractEdit(edtFloor);
            }
        });

        View btnIncrement = propertyDialog.findViewById(2131296698);
        btnIncrement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addEdit(edtFloor);
            }
        });
        // The floor starts at the visit's current floor. Append is used on the empty field, so the
        // text is exactly that number.
        edtFloor.append(String.valueOf(visit.getFloor()));

        final Button ok = (Button) propertyDialog.findViewById(2131296440);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Finds the street whose address list contains the visit's parent address. If none
                // does, streetName stays null and is passed to the new Street as is.
                Address houseID = visit.getParent();
                String streetName = null;
                for (Street s : mTerritory.getStreets()) {
                    if (s.getAddresses().contains(houseID)) {
                        streetName = s.getName();
                        break;
                    }
                }

                // An empty or unparsable floor falls back to 0. For example, "" gives 0 and "-1"
                // gives -1.
                int floor = 0;
                try {
                    floor = Integer.parseInt(edtFloor.getText().toString());
                } catch (Exception e) {
                }

                Street str = new Street();
                str.setStreetName(streetName);
                Address adr = new Address(houseID.getName(), 1);
                ArrayList<Visit> visits = new ArrayList<Visit>();
                // The names box is split into lines, each trimmed, and blank lines are skipped.
                // For example, "Smith\n\n Jones " yields two visits, "Smith" and "Jones". With no
                // names, the address gets an empty visit list.
                for (String name : names.getText().toString().split("\n")) {
                    name = name.trim();
                    if (name.length() <= 0)
                        continue;
                    else {
                        // Each visit is created with the new address as its parent, not the
                        // original house.
                        Visit v = new Visit(adr);
                        v.setName(name);
                        v.setFloor(floor);
                        visits.add(v);
                    }
                }
                adr.setVisits(visits);

                str.addAddress(adr);
                mTerritory.addStreet(realm, str, 1);
                try {
                    propertyDialog.dismiss();
                } catch (Exception e) {
                }
                // The data is saved, then the list and statistics are refreshed so the new
                // apartments appear and are counted.
                saveFile();
                mListFragment.update(true);
                updateStatistics();
            }
        });
        propertyDialog.show();
    }
    
}
