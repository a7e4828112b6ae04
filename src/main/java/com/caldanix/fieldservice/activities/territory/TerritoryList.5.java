package com.caldanix.fieldservice.activities.territory;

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
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantActivity;
import com.caldanix.fieldservice.activities.territory.dialogs.RuralTerritoryReorder;
import com.caldanix.fieldservice.adapters.CommandListAdaper;
import com.caldanix.fieldservice.helpfunctions.ShareUtils;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.ui.CommandListActionItem;
import com.caldanix.fieldservice.ui.CommandListItem;
import com.caldanix.fieldservice.utils.NetworkUtils;
import java.util.ArrayList;

public class TerritoryList extends MinistryAssistantActivity implements
TerritoryListFragment.OnListItemClickListener,
TerritoryListFragment.OnInitListener,
TerritoryListFragment.OnAddVisitListener,
TerritoryListMapFragment.OnListItemClickListener,
TerritoryListMapFragment.OnAddVisitListener,
TerritoryListMapFragment.OnMapInitListener{

    private TerritoryListFragment mListFragment = null;
    private TerritoryListMapFragment mMapFragment = null;
    private Territory mTerritory;

    /**
     * Adapter for the rename suggestions that draws each street name in black.
     */
    class StreetNameAdapter extends ArrayAdapter<String> {
        public StreetNameAdapter(Context context, int textViewResourceId, ArrayList<String> list) {
            super(context, textViewResourceId, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            // A recycled row is reused as it is; the parent adapter only creates a row when none
            // is given.
            if (view == null)
                view = super.getView(position, view, parent);

            TextView tv = (TextView)view.findViewById(android.R.id.text1);
            // Colour and text are set on every call, because a recycled row still shows the
            // previous item.
            tv.setTextColor(Color.BLACK);
            tv.setText(getItem(position));

            return view;
        }
    }


    /**
     * Shows the command menu for a long-pressed street. The commands offered depend on whether the
     * street is rural, whether it holds only phone numbers, the current number filter and map
     * mode.
     */
    protected void createLongClickDialog(final Street street) {
        ListView lvItems = new ListView(this);

        String actions[] = getResources().getStringArray(R.array.menuTerritoryList);

        final ArrayList<CommandListItem> items = new ArrayList<CommandListItem>();

        // The third argument is the number the click switch below matches on, so a new command
        // needs a case with the same number there.
        items.add(new CommandListActionItem(getString(R.string.lblAddAddress), R.drawable.addhousesmall, 25));

        items.add(new CommandListActionItem(getString(R.string.lblShare), R.drawable.share, 10));
        items.add(new CommandListActionItem(getString(R.string.strTagStreetAddresses), R.drawable.pinallsmall, 26));

        // check for street is filled with phone numbers
        boolean bPhoneOnly = true;
        // An empty street never enters this loop, so bPhoneOnly stays true and the phone-arrange
        // command is offered for it.
        for(Address address : street.getAddresses()) {
            if(address.isPhoneNumber() == false) {
                bPhoneOnly = false;
                break;
            }
        }

        // If street is rural or contains only phone numbers,
        // add re-order list command
        if(street.isRuralArea() || bPhoneOnly)
        {
            String splitText = "";

            if(bPhoneOnly)
            {
                splitText = getString(R.string.strArrangePhone);
            }
            else
            {
                // This is the fourteenth entry of R.array.menuTerritoryList, so that array must
                // hold at least 14 strings or this line throws ArrayIndexOutOfBoundsException.
                splitText = actions[13];
            }


            items.add(new CommandListActionItem(splitText, R.drawable.reorder, 11));
        }

        // Only add sort if not in map mode
        if(street.isRuralArea() && isMapView()== false)
        {
            items.add(new CommandListActionItem(getString(R.string.sort_street), R.drawable.ic_action_sort_by_alphabet, 43));
        }
        items.add(new CommandListActionItem(getString(R.string.strRenameStreet), R.drawable.editstreetnamessmall, 27));
        items.add(new CommandListActionItem(getString(R.string.strResetStreet), R.drawable.reset, 28));
        items.add(new CommandListActionItem(getString(R.string.strDeleteStreet), R.drawable.delete, 4));

        // The filter values match the cases below: 0 shows all numbers, 1 odd, 2 even. The entry
        // for the filter already in use is left out of the menu.
        if(street.getShowAddress() != 0)
            items.add(new CommandListActionItem(getString(R.string.strFilterAll), R.drawable.all_numbers, 38));

        if(street.getShowAddress() != 2)
            items.add(new CommandListActionItem(getString(R.string.strShowEvenNumbers), R.drawable.even_numbers, 39));

        if(street.getShowAddress() != 1)
            items.add(new CommandListActionItem(getString(R.string.strShowOddNumbers), R.drawable.odd_numbers, 40));

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.lblChangeStreet));

        if(mbIsLightTheme == true)
        {
            builder.setInverseBackgroundForced(true);
        }
        else
        {
            // In the dark theme the cache colour hint is set to 0 (transparent), so the list draws
            // over the dialog background while scrolling.
            lvItems.setCacheColorHint(0);
        }

        final CommandListAdaper adapter = new CommandListAdaper(this, items);
        lvItems.setAdapter(adapter);
        // The dialog is created before the click listener so the listener can close it. Its list
        // view is attached afterwards, just before show.
        final AlertDialog alertDialog = builder.create();

        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View itemView, int position, long itemId) {
                switch((int)itemId) {

                    case 4: {
                        // delete street
                        AlertDialog.Builder builder = new AlertDialog.Builder(TerritoryList.this);
                        builder.setMessage(getString(R.string.lblDeleteStreet) + "\n" + street.getName())
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.lblDeleteYes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The street is removed, the list and statistics are
                                        // refreshed, and only then is the file saved. Orphaned
                                        // persons are only cleaned up outside edit mode.
                                        mTerritory.removeStreet(TerritoryList.this, street);
                                        mListFragment.update(true);
                                        updateStatistics();
                                        saveFile();
                                        if(isEditMode() == false)
                                        {
                                            MinistryManager.getInstance(TerritoryList.this.realm).forceCleanUpPersons(TerritoryList.this.realm);
                                        }


                                    }

                                })
                                .setNegativeButton(getString(R.string.lblDeleteNo), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        // Any exception from closing the menu is swallowed, so the confirmation
                        // dialog still opens. Every case below closes the menu the same way.
                        try {
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        } catch (Exception e) {
                        }

                        AlertDialog alert = builder.create();
                        alert.show();
                        break;
                    }
                    case 43: {
                        // sort street
                        try {
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        } catch (Exception e) {
                        }
                        street.sort(true);
                        mListFragment.update(true);
                        break;
                    }
                    case 38: {
                        // show all numbers
                        try {
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        } catch (Exception e) {
                        }
                        street.setShowAddress(0);
                        mListFragment.update(true);
                        break;
                    }
                    case 39: {
                        // show even numbers
                        try {
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        } catch (Exception e) {
                        }
                        street.setShowAddress(2);
                        mListFragment.update(true);
                        break;
                    }
                    case 40: {
                        // show odd numbers
                        try {
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        } catch (Exception e) {
                        }
                        street.setShowAddress(1);
                        mListFragment.update(true);
                        break;
                    }

                    case 28: {
                        // reset street
                        AlertDialog.Builder builder = new AlertDialog.Builder(TerritoryList.this);
                        builder.setMessage(getString(R.string.lblResetStreet))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.strYes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // Every visit at every address of the street is reset in
                                        // place, then the file is saved before the list refresh.
                                        for(Address add : street.getAddresses())
                                        {
                                            for(Visit v : add.getVisits())
                                            {
                                                v.reset();
                                            }
                                        }

                                        saveFile();
                                        mListFragment.update(false);
                                    }

                                })
                                .setNegativeButton(getString(R.string.strNo), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        try {
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        } catch (Exception e) {}

                        AlertDialog alert = builder.create();
                        alert.show();
                        break;
                    }

                    case 11:
                    {
                        // re-order street
                        Intent intent = new Intent(TerritoryList.this, RuralTerritoryReorder.class);
                        intent.putExtra("Street", street);
                        // Request code 5 is also used when the visit menu opens the same reorder
                        // screen for a building.
                        startActivityForResult(intent, 5);
                        try {
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        } catch (Exception e) {}
                        break;
                    }

                    case 25: {
                        // add new address

                        try {
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        } catch (Exception e) {}


                        addAddress(street);
                        break;
                    }

                    case 10:
                    {
                        // share street
                        try {
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        } catch (Exception e) {}


                        CharSequence items[] = new CharSequence[] {
                                getString(R.string.lblShareText), // 0
                                getString(R.string.lblShareData)  // 1
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(TerritoryList.this);
                        builder.setTitle(getString(R.string.lblShare));
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, final int iItem) {

                                final boolean[] checkedBtns = new boolean[] {
                                        true,
                                        true,
                                        true,
                                        false
                                };
                                // Both share paths receive the territory built by
                                // createShareStreet for this street, never mTerritory itself.
                                final Territory shareTerritory = createShareStreet(street);
                                StringBuilder streetNames = new StringBuilder();


                                streetNames.append("MA Export");

                                if(shareTerritory.getName() != null && shareTerritory.getName().length() > 0) {
                                    streetNames.append(": ");
                                    streetNames.append(shareTerritory.getName());
                                }
                                else
                                {
                                    StringBuilder tmpStringBuilder = new StringBuilder();

                                    // This loop variable shadows the street the menu was opened
                                    // for. Inside the loop, street means each street of
                                    // shareTerritory.
                                    for (Street street : shareTerritory.getStreets()) {
                                        if(tmpStringBuilder.length() > 0) {
                                            tmpStringBuilder.append(", ");
                                        }

                                        tmpStringBuilder.append(street.getName());
                                    }

                                    streetNames.append(": ");
                                    // The joined street names are cut to at most 20 characters.
                                    // For example, "Main Street, Elm Road" (21 characters) becomes
                                    // "Main Street, Elm Roa". With no streets, the title ends in
                                    // ": " followed by nothing.
                                    streetNames.append(tmpStringBuilder.substring(0, Math.min(tmpStringBuilder.length(), 20)));
                                }

                                // is share method text?
                                if(iItem == 0) {
                                    ShareUtils.sendTerritoryAsText(realm, TerritoryList.this, streetNames.toString(), shareTerritory, checkedBtns);
                                } else {
                                    ShareUtils.sendTerritoryAsData(realm, TerritoryList.this, streetNames.toString(), shareTerritory);
                                }

                            }

                        });

                        builder.create().show();
                        break;
                    }

                    case 26:
                    {
                        // tag street addresses
                        if(NetworkUtils.testInternetConnection(TerritoryList.this) == true) {
                            updatePositionsFromAddress(street);
                        }

                        try {
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        } catch (Exception e) {}

                        break;
                    }

                    case 27:
                    {
                        // rename street
                        final Dialog dialog = new Dialog(TerritoryList.this);
                        // indexOf gives -1 when the street is no longer in the territory. In that
                        // case no rename dialog opens, and only the menu closes.
                        final int pos = mTerritory.getStreets().indexOf(street);
                        if(pos != -1)
                        {


                            dialog.setContentView(R.layout.inputsuggestiondialog);
                            dialog.setTitle(getString(R.string.strRenameStreet));

                            final AutoCompleteTextView suggestion = (AutoCompleteTextView) dialog.findViewById(R.id.inputText);
                            // Suggestions from the territory's street names appear after one typed
                            // character.
                            suggestion.setThreshold(1);

                            ArrayList<String> streetNames = new ArrayList<String>();
                            for(Street s : mTerritory.getStreets())
                            {
                                streetNames.add(s.getName());
                            }

                            suggestion.setAdapter(new StreetNameAdapter(TerritoryList.this, android.R.layout.simple_dropdown_item_1line, streetNames));
                            suggestion.setHint(getString(R.string.lblStreetName));
                            suggestion.setText(mTerritory.getStreets().get(pos).getName());

                            Button btnOk = (Button) dialog.findViewById(R.id.btnOK);
                            btnOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // The street is addressed by the index taken when the dialog
                                    // opened. The entered name is trimmed before it is stored.
                                    mTerritory.updateStreetName(realm, pos, suggestion.getText().toString().trim());

                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {}

                                    saveFile();
                                    mListFragment.update(true);
                                }
                            });

                            dialog.show();
                        }

                        try {
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        } catch (Exception e) {}

                        break;
                    }


                }
            }
        });

        alertDialog.setView(lvItems);
        alertDialog.show();

        setHeaderMargin(lvItems);
    }

    /**
     * Shows the command menu for a long-pressed visit: add names, arrange the building, or edit
     * the address name.
     */
    protected void createLongClickDialog(final Visit visit) {
        ListView lvItems = new ListView(this);

        final ArrayList<CommandListItem> items = new ArrayList<CommandListItem>();

        items.add(new CommandListActionItem(getString(R.string.strAddName), R.drawable.addhousesmall, 25));
        items.add(new CommandListActionItem(getString(R.string.strArrangeBuilding), R.drawable.reorder, 34));
        items.add(new CommandListActionItem(getString(R.string.lblEdit), R.drawable.house_edit, 33));

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.lblAction));

        if(mbIsLightTheme == true)
        {
            builder.setInverseBackgroundForced(true);
        }
        else
        {
            lvItems.setCacheColorHint(0);
        }

        final CommandListAdaper adapter = new CommandListAdaper(this, items);
        lvItems.setAdapter(adapter);
        final AlertDialog alertDialog = builder.create();

        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View itemView, int position, long itemId) {

                switch((int)itemId) {
                    case 25: {
                        // add name
                        addNewApartment(visit);

                        try {
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        } catch (Exception e) { }

                        break;
                    }

                    case 34: {
                        // arrange building
                        Intent intent = new Intent(TerritoryList.this, RuralTerritoryReorder.class);
                        // Here the reorder screen gets the visit's parent address under "Address",
                        // while the street menu passes a Street under "Street".
                        intent.putExtra("Address", visit.getParent());
                        startActivityForResult(intent, 5);

                        try {
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        } catch (Exception e) { }

                        break;
                    }

                    case 33:
                    {
                        // edit address name
                        final Dialog dialog = new Dialog(TerritoryList.this);
                        dialog.setContentView(R.layout.inputdialog);
                        dialog.setTitle(getString(R.string.lblEditName));

                        final EditText nameText = (EditText) dialog.findViewById(R.id.inputText);

                        nameText.setText(visit.getParent().getName());

                        Button btnOk = (Button) dialog.findViewById(R.id.btnOK);
                        btnOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                long addressId = visit.getParent().getId();
                                Street street = null;

                                // Finds the street holding the edited address by id, and leaves
                                // both loops at the first match.
                                for(Street s : mTerritory.getStreets()) {
                                    for(Address a : s.getAddresses()) {
                                        if(a.getId() == addressId) {
                                            street = s;
                                            break;
                                        }
                                    }

                                    if(street != null)
                                        break;
                                }

                                visit.getParent().setName(nameText.getText().toString());
                                Person person = MinistryManager.getInstance(TerritoryList.this.realm)
                                        .getPerson(TerritoryList.this.realm, visit.getHouseHolder());
                                if(person != null)
                                {
                                    // The person's address becomes the street name, a space and
                                    // the new name. For example, street "Elm Road" and name "12B"
                                    // give "Elm Road 12B".
                                    person.setAddress(street.getName() + " " + nameText.getText().toString());
                                }

                                // The map's info window is refreshed only in map view, so it shows
                                // the new name.
                                if(isMapView() && mMapFragment != null)
                                    mMapFragment.updateInfoWindow();

                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {}

                                // Rural streets keep their manual order. Other streets are
                                // re-sorted because the renamed address may now belong in another
                                // place.
                                if(!street.isRuralArea())
                                    street.sort(false);

                                saveFile();
                                mListFragment.update(true);
                            }
                        });


                        try {
                            alertDialog.dismiss();
                        } catch (Exception e) {}

                        dialog.show();
                        break;
                    }

                    default:
                        break;
                }
            }
        });

        alertDialog.setView(lvItems);
        alertDialog.show();

        setHeaderMargin(lvItems);
    }

    /**
     * Lowers the integer in edt by one, so "3" becomes "2". Empty text becomes "-1". Text that is
     * not an integer, or is too large for int, clears the field.
     */
    private void subtractEdit(EditText edt) {
        try
        {
            String s = edt.getText().toString();
            if(s == null || s.length() == 0)
            {
                edt.setText("-1");
                return;
            }
            int val = Integer.valueOf(edt.getText().toString());
            // Integer.MIN_VALUE wraps to Integer.MAX_VALUE here instead of throwing.
            val--;
            edt.setText(String.valueOf(val));
        }
        catch (Exception e)
        {
            edt.setText("");
        }
    }

    /**
     * Raises the integer in edt by one, so "3" becomes "4". Empty text becomes "1". Text that is
     * not an integer, or is too large for int, clears the field.
     */
    private void addEdit(EditText edt) {
        try
        {
            String s = edt.getText().toString();
            if(s == null || s.length() == 0)
            {
                edt.setText("1");
                return;
            }
            int val = Integer.valueOf(edt.getText().toString());
            val++;
            edt.setText(String.valueOf(val));
        }
        catch (Exception e)
        {
            edt.setText("");
        }
    }

    /**
     * Create dialog to add new names at the address of the given visit
     * @param visit the visit whose address and floor are used
     */
    private void addNewApartment(final Visit visit) {
        final Dialog dialog = new Dialog(this);

        dialog.setContentView(R.layout.addnamesdialog);
        dialog.setTitle(getString(R.string.strAddName));

        final EditText namesEdit = (EditText) dialog.findViewById(R.id.inputNames);

        final EditText edtFloor = (EditText) dialog.findViewById(R.id.editFloor);
        edtFloor.setInputType(InputType.TYPE_CLASS_NUMBER);

        dialog.findViewById(R.id.floorminus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subtractEdit(edtFloor);
            }
        });

        dialog.findViewById(R.id.floorplus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addEdit(edtFloor);
            }
        });

        // The floor field starts with the visit's floor, and the minus and plus buttons step from
        // there.
        edtFloor.append(String.valueOf(visit.getFloor()));

        Button btnOk = (Button) dialog.findViewById(R.id.btnOK);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String addTitle = null;

                Address parent = visit.getParent();

                for(Street s : TerritoryList.this.mTerritory.getStreets())
                {
                    // addTitle stays null when the visit's address is in none of the territory's
                    // streets.
                    if(s.getAddresses().contains(parent))
                    {
                        addTitle = s.getName();
                        break;
                    }
                }

                // A floor that cannot be parsed, including an empty field, falls back to 0.
                int floor = 0;
                try {
                    floor = Integer.parseInt(edtFloor.getText().toString());
                } catch (Exception ex) {}

                // The names are wrapped in a new street with the original street's name. It holds
                // one new address with the original address's name and is handed to addStreet.
                Street street = new Street();
                street.setStreetName(addTitle);
                Address a = new Address(parent.getName(), 1);
                ArrayList<Visit> visits = new ArrayList<Visit>();
                // Each non-blank line becomes one visit, so "Anna\n\n Bob " gives visits "Anna"
                // and "Bob". With no names, the address is still added with an empty visit list.
                for (String name : namesEdit.getText().toString().split("\n")) {
                    name = name.trim();
                    if (name.length() > 0) {
                        Visit newVisit = new Visit(a);
                        newVisit.setName(name);
                        newVisit.setFloor(floor);
                        visits.add(newVisit);
                    }

                }
                a.setVisits(visits);
                street.addAddress(a);
                mTerritory.addStreet(TerritoryList.this.realm, street, 1);

                try {
                    dialog.dismiss();
                } catch (Exception e) {}

                saveFile();
                mListFragment.update(true);

                updateStatistics();
            }
        });

        dialog.show();
    }
}
