/*
 * Builds and runs the long-press command menu for one visit in a territory screen that shows its
 * streets and visits through a list fragment and an optional map fragment. createLongClickDialog
 * collects section headers and numbered action items; which ones appear depends on the
 * householder, the phone numbers, the visit type, the stored position, and whether the parent
 * address is a building or the street is rural. The click handler switches on the chosen item's
 * id. It changes the visit, its Person record fetched through MinistryManager, or the street and
 * territory, then refreshes the list, the map info window and the statistics and saves. Actions
 * that open their own dialog or screen clear a flag that skips the shared refresh, but saveFile
 * runs after every click.
 */
package com.caldanix.fieldservice;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import com.caldanix.fieldservice.dialogs.CallHistoryDlg;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.PositionHelper;
import com.caldanix.fieldservice.helpfunctions.RealmHelper;
import com.caldanix.fieldservice.internal.Address;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.Person;
import com.caldanix.fieldservice.internal.ServiceReportManager;
import com.caldanix.fieldservice.internal.ServiceSession;
import com.caldanix.fieldservice.internal.Street;
import com.caldanix.fieldservice.internal.Territory;
import com.caldanix.fieldservice.internal.Visit;
import com.caldanix.fieldservice.internal.VisitInfo;
import com.caldanix.fieldservice.ui.CommandListActionItem;
import com.caldanix.fieldservice.ui.CommandListAdaper;
import com.caldanix.fieldservice.ui.CommandListItem;
import com.caldanix.fieldservice.ui.CommandListSectionItem;
import com.caldanix.fieldservice.ui.MinistryAssistantActivity;
import com.caldanix.fieldservice.ui.nowcards.NowCardListCreator;

import java.util.ArrayList;
import java.util.Date;

import org.parceler.Parcels;

public class TerritoryList extends MinistryAssistantActivity implements TerritoryListFragment.OnAddVisitListener, TerritoryListFragment.OnListItemClickListener, TerritoryListMapFragment.OnListItemClickListener, TerritoryListMapFragment.OnMapInitListener, TerritoryListMapFragment.OnAddVisitListener, TerritoryListFragment.OnInitListener {

    /**
     * Territory shown on this screen; the delete action removes emptied streets from it and
     * several actions mark it updated.
     */
    private Territory mTerritory;
    /**
     * List view of the territory; refreshed with update(true) after changes to addresses or
     * streets (delete, duplicate, address rename) and with update(false) after changes to a single
     * visit.
     */
    private TerritoryListFragment mListFragment;
    /**
     * Map view of the territory; it can be null, so every use below checks for null first, mostly
     * together with isMapView().
     */
    private TerritoryListMapFragment mMapFragment;
    /**
     * Visit picked with the show-on-map command; it is stored just before showMap() switches to
     * the map.
     */
    private Visit showOnMapVisit = null;

    /**
     * Shows the command menu for visit, which lies on street; visit.getParent() must not be null,
     * because the building checks below read it without a guard.
     */
    protected void createLongClickDialog(final Visit visit, final Street street) {

        // Labels are taken from this array by fixed index, up to index 18, so the array needs at
        // least 19 entries; an item's label index and its action id can differ, for example
        // menuItems[16] is paired with id 14.
        final String[] menuItems = getResources().getStringArray(R.array.shareCommands);

        ListView contextList = new ListView(this);

        ArrayList<CommandListItem> items = new ArrayList<>();

        // A householder id of 0 means no person is assigned, so the Person lookup is skipped; p
        // can still be null if the lookup finds no one.
        boolean hasHouseholder = visit.getHouseHolder() != 0;
        Person p = null;
        if (hasHouseholder)
            p = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());

        // This block is built only for visits with a householder; call (id 22) and text (id 42)
        // are added only when the phone or the cell number is non-empty, and both open the
        // call-visit dialog with a different flag.
        if (hasHouseholder) {
            items.add(new CommandListSectionItem(getString(R.string.commands_slout)));
            if ((visit.getPhoneNumber() != null && !visit.getPhoneNumber().isEmpty()) || (visit.getCellNumber() != null && !visit.getCellNumber().isEmpty())) {
                items.add(new CommandListActionItem(getString(R.string.view_call), R.drawable.icon_callemegency, 22));

                items.add(new CommandListActionItem(getString(R.string.view_text), R.drawable.icon_call, 42));
            }
            items.add(new CommandListActionItem(menuItems[0], R.drawable.icon_favorite, 0));
            items.add(new CommandListActionItem(menuItems[1], R.drawable.icon_bookapple, 1));
            items.add(new CommandListActionItem(menuItems[5], R.drawable.icon_home, 5));
            items.add(new CommandListActionItem(getString(R.string.command_slout_callvisit), R.drawable.icon_call_person, 35));
            items.add(new CommandListActionItem(menuItems[3], R.drawable.icon_bookstudy, 3));
            items.add(new CommandListActionItem(menuItems[16], R.drawable.icon_bookmusic, 14));
            items.add(new CommandListActionItem(menuItems[18], R.drawable.icon_bookdiscourse, 15));
            items.add(new CommandListActionItem(getString(R.string.command_slout_autostudy), R.drawable.icon_autostudy, 36));

            items.add(new CommandListSectionItem(getString(R.string.commands_nonslout)));
            items.add(new CommandListActionItem(getString(R.string.command_nonslout_directmail), R.drawable.icon_directmail, 20));
            items.add(new CommandListActionItem(menuItems[17], R.drawable.icon_lit_general, 13));
            items.add(new CommandListActionItem(getString(R.string.command_nonslout_publications), R.drawable.icon_publications, 24));
            items.add(new CommandListActionItem(getString(R.string.command_slout_updatesmag), R.drawable.icon_magazine, 41));
        }

        // The person section header is always added, even when no item under it applies.
        items.add(new CommandListSectionItem(getString(R.string.commands_person)));

        // Both favorite labels share id 9, so the handler reads the person's current state to
        // decide which way to toggle; the return-visit item is offered only to people who are not
        // already return visits.
        if (p != null && hasHouseholder) {
            if (p.isFavorite()) {
                items.add(new CommandListActionItem(menuItems[10], R.drawable.icon_person, 9));
            } else {
                items.add(new CommandListActionItem(menuItems[9], R.drawable.icon_person, 9));
            }
            if (!p.isReturnVisit()) {
                items.add(new CommandListActionItem(menuItems[2], 2131231389, 2));
            }
        }

        // Id 21 is always offered; its handler sets visit type 12 and shows the undo bar.
        items.add(new CommandListActionItem(getString(R.string.command_addcomment), R.drawable.icon_note, 21));

        // Pin and unpin share id 30, and the handler flips whatever state the person currently
        // has.
        if (p != null) {
            if (p.isPinnedToFront()) {
                items.add(new CommandListActionItem(getString(R.string.unpin_from_now_view), R.drawable.icon_pin, 30));
            } else {
                items.add(new CommandListActionItem(getString(R.string.pin_to_now_view), R.drawable.icon_pin, 30));
            }
        }

        // The manage header is left out only when all six conditions hold at once: visit type 5,
        // parent not a building, street not rural, visit has no name, a householder is assigned,
        // and there is neither a phone nor a cell number; for example, such a house gets no
        // header, but the items below are still added.
        if (!(visit.getVisitType() == 5
                && !visit.getParent().isBuilding()
                && !street.isRuralArea()
                && ((visit.getName() == null || visit.getName().length() <= 0))
                && visit.getHouseHolder() != 0
                && ((visit.getPhoneNumber() == null || visit.getPhoneNumber().isEmpty())
                && (visit.getCellNumber() == null || visit.getCellNumber().isEmpty())))) {
            items.add(new CommandListSectionItem(getString(R.string.menu_visit_manage_header)));
        }
        // Id 19 is offered only while no person is assigned to the visit.
        if (visit.getHouseHolder() == 0) {
            items.add(new CommandListActionItem(getString(R.string.command_assign_person), R.drawable.icon_assign, 19));
        }

        // The id-23 phone editor entry ends up in the menu whatever numbers the visit holds.
        if (((visit.getPhoneNumber() != null && !visit.getPhoneNumber().isEmpty())) || ((visit.getPhoneNumber() != null && !visit.getPhoneNumber().isEmpty()))) {
            items.add(new CommandListActionItem(getString(R.string.command_change_phonenumber), R.drawable.icon_phone_book, 23));
        } else {
            items.add(new CommandListActionItem(getString(R.string.command_change_phonenumber), R.drawable.icon_phone_book, 23));
        }


        // Both labels lead to the same id-6 name editor; only the wording depends on whether a
        // name is already set.
        if (visit.getName() != null && visit.getName().length() != 0) {
            items.add(new CommandListActionItem(menuItems[6], R.drawable.icon_edittext, 6));
        } else {
            items.add(new CommandListActionItem(getString(R.string.add_name), R.drawable.icon_edittext, 6));
        }

        // Setting the visit time (id 8) is not offered for type-5 visits.
        if (visit.getVisitType() != 5) {
            items.add(new CommandListActionItem(menuItems[8], R.drawable.icon_time, 8));
        }

        // History (id 37) is hidden only for a type-5 visit with a null or empty call history; a
        // type-5 visit with two history entries, or any other type even with no history, gets the
        // item.
        if (visit.getVisitType() == 5 && (visit.getCallHistory() == null || (visit.getCallHistory().size() == 0))) {
        }
        else {
            items.add(new CommandListActionItem(getString(R.string.schedulebar_history), R.drawable.icon_calendar, 37));
        }


        // Without a position only "add position" is shown. With a position, id 16 is relabelled
        // "update", but the handler then clears the position; "show on map" is skipped when the
        // map is already visible, and navigate is added.
        items.add(new CommandListSectionItem(getString(R.string.menu_cat_map)));

        if (visit.getPosition() == null) {
            items.add(new CommandListActionItem(getString(R.string.command_addposition), R.drawable.icon_location, 16));
        } else {
            items.add(new CommandListActionItem(getString(R.string.command_updateposition), R.drawable.icon_location_move, 16));
            if (!isMapView()) {
                items.add(new CommandListActionItem(getString(R.string.command_show_map), R.drawable.icon_map, 17));
            }
            items.add(new CommandListActionItem(getString(R.string.command_navigate), R.drawable.icon_navigate, 18));
        }

        // Rural streets get the reorder-street action (id 11); other streets offer apartment
        // reordering (id 34) only when the parent address is a building.
        items.add(new CommandListSectionItem(getString(R.string.menu_cat_form)));

        if (street.isRuralArea()) {

            items.add(new CommandListActionItem(menuItems[13], R.drawable.icon_reorder, 11));
        } else {
            if (visit.getParent().isBuilding()) {
                items.add(new CommandListActionItem(getString(R.string.command_change_appartementname), R.drawable.icon_reorder, 34));
            }

        }

        // Address editing (id 33) and id 32 are offered only for addresses that are not buildings.
        if (!visit.getParent().isBuilding()) {
            items.add(new CommandListActionItem(getString(R.string.command_edit_address), R.drawable.icon_home_remove, 33));
        }

        // Id 29 duplicates either the visit inside its building or the whole address on the
        // street.
        items.add(new CommandListActionItem(getString(2131821411), 2131231234, 29));

        if (!visit.getParent().isBuilding()) {
            items.add(new CommandListActionItem(getString(R.string.command_delete), R.drawable.icon_delete, 32));
        }

        // Reset (id 7) is skipped for type-5 visits; remove (id 4) is always the last item.
        if (visit.getVisitType() != 5)
            items.add(new CommandListActionItem(menuItems[7], R.drawable.icon_lit_general, 7));
        items.add(new CommandListActionItem(menuItems[4], R.drawable.icon_remove, 4));

        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(getString(R.string.titleContextMenu));


        // On a light theme the dialog background is inverted; on a dark theme a cache colour hint
        // of 0 keeps the list from drawing an opaque background while it scrolls.
        if (mbIsLightTheme)
            ab.setInverseBackgroundForced(true);
        else
            contextList.setCacheColorHint(0);

        CommandListAdaper adapter = new CommandListAdaper(TerritoryList.this, items);
        contextList.setAdapter(adapter);
        // The dialog is created before the listener is attached so that the handler can close it;
        // the list becomes its view just before it is shown.
        final AlertDialog dlg = ab.create();
        // The switch reads the row id (arg3), so it relies on the adapter reporting each action
        // item's id as its row id.
        contextList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // actions that handle their own dialog skip the common territory update
                boolean bUpdate = true;

                switch ((int) arg3) {
                    // Clears the visit's interest. With a householder, the person's return-visit
                    // and interested flags are cleared directly with no undo; without one, the
                    // undo bar is offered instead.
                    case 0:
                        visit.setVisitInterested(false);
                        if (visit.getHouseHolder() != 0) {
                            Person p = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());
                            if (p != null) {
                                p.setReturnVisit(false);
                                p.setInterested(false);
                            }
                        } else
                            showUndo(visit, menuItems[0], false, false);
                        break;
                    // Like the other simple actions below, this sets a fixed type code on the
                    // visit and shows an undo bar labelled with the command; the shared refresh
                    // then runs.
                    case 1:
                        visit.setType(2);
                        showUndo(visit, menuItems[1], false, false);
                        break;
                    // Sets type 6 and registers the householder as a return visit, then closes the
                    // menu and refreshes the list itself, so the shared refresh is skipped.
                    case 2:
                        visit.setType(6);
                        MinistryManager.getInstance(realm).addReturnVisit(realm, visit.getHouseHolder());
                        mListFragment.update(false);
                        try {
                            dlg.dismiss();
                        } catch (Exception ex) {
                        }
                        bUpdate = false;
                        break;
                    case 3:
                        visit.setType(1);
                        showUndo(visit, menuItems[3], false, false);
                        break;
                    // Asks for confirmation first; the shared refresh and save below run right
                    // away, before the user answers.
                    case 4:
                        AlertDialog.Builder builder = new AlertDialog.Builder(TerritoryList.this);
                        String additionalInfo = new String();

                        // The message suffix joins the address name and the visit name with ", ";
                        // for example, address "12" and visit "Smith" give "12, Smith", and if
                        // only the visit has a name it stands alone.
                        if (visit.getParent().getName() != null && visit.getParent().getName().length() > 0)
                            additionalInfo += visit.getParent().getName();
                        if (visit.getName() != null && visit.getName().length() > 0) {
                            if (additionalInfo.length() > 0)
                                additionalInfo += ", ";
                            additionalInfo += visit.getName();
                        }

                        builder.setMessage(getString(R.string.delete_visit_statement) + "\n" + additionalInfo + "")
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.button_delete_text), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Only the visit is removed when its address holds more
                                        // than one visit; otherwise the whole address goes, for
                                        // example a house with a single visit.
                                        if ((visit.getParent().isBuilding() && visit.getParent().getVisits().size() > 1) || (visit.getParent().getVisits().size() > 1))
                                            visit.getParent().removeVisit(TerritoryList.this, visit);
                                        else
                                            street.removeAddress(TerritoryList.this, visit.getParent());

                                        // Empty addresses are cleared first so that the size check
                                        // can drop a street whose last address has just gone.
                                        street.removeEmptyAddresses();

                                        if (street.getAddresses().size() == 0)
                                            mTerritory.removeStreet(TerritoryList.this, street);

                                        mListFragment.update(true);


                                        if (isMapView() && mMapFragment != null) {
                                            mMapFragment.update();
                                        }
                                        updateStatistics();
                                        saveFile();
                                        // Outside edit mode, people left without visits are
                                        // cleaned up after the delete.
                                        if (!isEditMode()) {
                                            MinistryManager manager = MinistryManager.getInstance(realm);
                                            manager.forceCleanUpPersons(realm);
                                        }
                                    }
                                })
                                .setNegativeButton(getString(R.string.button_cancel_text), new DialogInterface.OnClickListener() {
                                    // Cancelling only closes the confirmation; the visit is left
                                    // untouched.
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        final AlertDialog alert = builder.create();
                        alert.show();
                        break;
                    case 5:
                        visit.setType(0);
                        showUndo(visit, menuItems[5], false, false);
                        break;
                    // Opens a one-line editor for the visit name and replaces the menu with it.
                    case 6:
                        final Dialog dialogView = new Dialog(TerritoryList.this);
                        dialogView.setContentView(R.layout.custom_edit);
                        if (visit.getName() != null && visit.getName().length() != 0) {
                            dialogView.setTitle(getString(R.string.menu_edit_householdername));
                        } else {
                            dialogView.setTitle(getString(R.string.add_name));
                        }
                        final EditText text = ((EditText) dialogView.findViewById(R.id.editText1));

                        // In a building, a householder's apartment value takes precedence as the
                        // starting text; otherwise the visit name is used.
                        if (visit.getParent().isBuilding() && visit.getHouseHolder() != 0) {
                            Person p = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());
                            if (p != null && p.getApartment() != null && p.getApartment().length() > 0) {
                                text.setText(p.getApartment());
                            } else
                                text.setText(visit.getName());
                        } else
                            text.setText(visit.getName());

                        Button ok = ((Button) dialogView.findViewById(R.id.buttonOK));

                        ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // For a building visit with a householder, the entered text is
                                // also stored as the person's apartment; the visit name is set in
                                // every branch.
                                if (visit.getParent().isBuilding() && visit.getHouseHolder() != 0) {
                                    Person p = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());
                                    if (p != null)
                                        p.setApartment(text.getText().toString());
                                    visit.setName(text.getText().toString());
                                } else {
                                    visit.setName(text.getText().toString());

                                }
                                visit.setName(text.getText().toString());
                                if (isMapView() && mMapFragment != null)
                                    mMapFragment.updateInfoWindow();

                                try {
                                    dialogView.dismiss();
                                } catch (Exception ex) {
                                }

                                // Saves and refreshes here because this action skipped the shared
                                // refresh when the editor opened.
                                saveFile();
                                mListFragment.update(false);
                            }
                        });
                        try {
                            dlg.dismiss();
                        } catch (Exception ex) {
                        }

                        dialogView.show();
                        bUpdate = false;
                        break;
                    // Resets the visit; the shared refresh then redraws it.
                    case 7:
                        visit.reset();
                        break;
                    case 8:
                        try {
                            dlg.dismiss();
                        } catch (Exception ex) {
                        }
                        // The time dialog starts at the visit's current date; the chosen date is
                        // written both to the visit and to its visit history, then the list, the
                        // info window and the file are updated.
                        SetTimeDialog timeDialog = new SetTimeDialog();
                        timeDialog.setDate(visit.getDate());
                        timeDialog.setTimeChangedListener(new SetTimeDialog.SetTimeDialogListener() {
                            @Override
                            public void onFinishSetTimeDialog(Date date) {
                                visit.setDate(date);
                                visit.updateVisitHistory(date);
                                mListFragment.update(false);
                                if (isMapView() && mMapFragment != null)
                                    mMapFragment.updateInfoWindow();
                                saveFile();
                            }
                        });
                        timeDialog.show(getSupportFragmentManager(), "fragment_set_date");
                        bUpdate = false;
                        break;
                    // Toggles the householder's favorite flag; this item is only built when the
                    // person lookup succeeded.
                    case 9:
                        if (MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder()).isFavorite()) {
                            MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder()).setFavorite(false);
                        } else {
                            MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder()).setFavorite(true);
                        }
                        break;
                    case 11:
                        // Opens the reorder screen for the whole street, passed as a Parcels
                        // wrapper, with request code 5, then closes the menu if it is still open.
                        Intent i = new Intent(TerritoryList.this, RuralTerritoryReorder.class);
                        i.putExtra("Street", Parcels.wrap(street));
                        startActivityForResult(i, 5);

                        try {
                            if (dlg.isShowing()) {
                                dlg.dismiss();
                            }
                        } catch (Exception ex) {
                        }
                        break;
                    // Ids 13, 14 and 15 use labels from array indexes 17, 16 and 18 and set types
                    // 9, 8 and 10.
                    case 13:
                        visit.setType(9);
                        showUndo(visit, menuItems[17], false, false);
                        break;
                    case 14:
                        visit.setType(8);
                        showUndo(visit, menuItems[16], false, false);
                        break;
                    case 15:
                        visit.setType(10);
                        showUndo(visit, menuItems[18], false, false);
                        break;
                    case 16:
                        // With no position, the user is asked to set one. Otherwise the info
                        // window is hidden and the position is cleared on the visit and on its
                        // person, and the list and map are refreshed only when a householder
                        // exists.
                        if (visit.getPosition() == null) {
                            showUpdatePositionDialogWithCheck(TerritoryList.this, visit);
                        } else {
                            if (mMapFragment != null)
                                mMapFragment.hideInfoWindow();
                            visit.setPosition(null);
                            if (visit.getHouseHolder() != 0) {
                                Person p = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());
                                if (p != null) {
                                    p.setPosition(null);
                                }
                                mListFragment.update(false);
                                if (mMapFragment != null) {
                                    mMapFragment.update();
                                }
                            }
                        }
                        break;
                    case 17:
                        // The visit is remembered before switching to the map, and the options
                        // menu is rebuilt for the new view.
                        showOnMapVisit = visit;
                        showMap();
                        supportInvalidateOptionsMenu();
                        try {
                            dlg.dismiss();
                        } catch (Exception ex) {
                        }
                        bUpdate = false;
                        break;
                    case 18:
                        try {
                            dlg.dismiss();
                        } catch (Exception ex) {
                        }
                        // Starts navigation to the stored position; this item only exists when a
                        // position is set.
                        PositionHelper.navigateTo(visit.getPosition(), TerritoryList.this);
                        bUpdate = false;
                        break;
                    case 19:
                        // Calls addComment with the visit and two nulls, then closes the menu and
                        // skips the shared refresh.
                        addComment(visit, null, null);
                        try {
                            dlg.dismiss();
                        } catch (Exception ex) {
                        }
                        bUpdate = false;
                        break;
                    // Closes the menu and opens the call-visit dialog with false; id 22 below
                    // passes true. Neither clears the flag, so the shared refresh still runs.
                    case 42:
                        try {
                            if (dlg.isShowing()) {
                                dlg.dismiss();
                            }
                        } catch (Exception ex) {
                        }
                        openCallVisitDialog(visit, false);
                        break;
                    case 20:
                        visit.setType(11);
                        showUndo(visit, getString(R.string.command_nonslout_directmail), false, false);
                        break;
                    case 21:
                        visit.setType(12);
                        showUndo(visit, getString(R.string.command_addcomment), false, false);
                        break;
                    case 22:
                        try {
                            if (dlg.isShowing()) {
                                dlg.dismiss();
                            }
                        } catch (Exception ex) {
                        }
                        openCallVisitDialog(visit, true);
                        break;
                    case 23:
                        // Phone editor with two fields, phone and cell number, both using the
                        // phone keyboard.
                        final Dialog dialogPhoneNumber = new Dialog(TerritoryList.this);
                        dialogPhoneNumber.setContentView(R.layout.phone_number_dlg);
                        dialogPhoneNumber.setTitle(getString(R.string.command_change_phonenumber));

                        final EditText textPhone = ((EditText) dialogPhoneNumber.findViewById(R.id.editTextPhoneNumber1));
                        textPhone.setInputType(InputType.TYPE_CLASS_PHONE);

                        final EditText textCellNumber = ((EditText) dialogPhoneNumber.findViewById(R.id.editTextPhoneNumber2));
                        textCellNumber.setInputType(InputType.TYPE_CLASS_PHONE);

                        // From Lollipop on, numbers are formatted for the country of the default
                        // locale; older versions use the watcher's default formatting.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            textPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher(java.util.Locale.getDefault().getCountry()));
                            textCellNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher(java.util.Locale.getDefault().getCountry()));
                        } else {
                            textPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
                            textCellNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
                        }

                        textPhone.setText(visit.getPhoneNumber());
                        textCellNumber.setText(visit.getCellNumber());

                        Button okNewLocation = ((Button) dialogPhoneNumber.findViewById(R.id.buttonOK));

                        okNewLocation.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Both numbers are stored as shown in the fields, including the
                                // formatting the watcher added.
                                visit.setPhoneNumber(textPhone.getText().toString());
                                visit.setCellNumber(textCellNumber.getText().toString());

                                if (isMapView() && mMapFragment != null)
                                    mMapFragment.updateInfoWindow();

                                try {
                                    dialogPhoneNumber.dismiss();
                                } catch (Exception ex) {
                                }

                                // Refreshes and saves on confirm, since opening this editor
                                // skipped the shared refresh.
                                mListFragment.update(false);

                                saveFile();
                            }
                        });

                        try {
                            dlg.dismiss();
                        } catch (Exception ex) {
                        }

                        dialogPhoneNumber.show();
                        bUpdate = false;
                        break;
                    case 24:
                        visit.setType(13);
                        showUndo(visit, getString(R.string.command_nonslout_publications), false, false);
                        break;
                    case 29:
                        // In a building, the copied visit is inserted right after the original;
                        // otherwise the whole address is copied and inserted after its parent on
                        // the street. An index of -1 inserts nothing.
                        if (visit.getParent().isBuilding()) {
                            Address a = visit.getParent();
                            int index = a.getVisits().indexOf(visit);
                            if (index >= 0)
                                a.insertVisit(index + 1, visit.duplicate());
                        } else {
                            Address a = visit.getParent().duplicate();
                            int indexAddress = street.getAddresses().indexOf(visit.getParent());
                            if (indexAddress >= 0)
                                street.insertAddress(a, indexAddress + 1);
                        }

                        // A structural change, so the list is rebuilt with update(true).
                        mListFragment.update(true);
                        break;
                    case 30:
                        try {
                            if (dlg.isShowing()) {
                                dlg.dismiss();
                            }
                        } catch (Exception ex) {
                        }
                        // Flips the person's pin to the now view and resets the cached pinned
                        // visits so that the now view picks up the change.
                        Person p = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());
                        if (p != null) {
                            p.setPinnedToFront(!p.isPinnedToFront());
                            NowCardListCreator.resetPinnedVisits();
                        }
                        bUpdate = false;
                        break;
                    case 32:
                        // Passes the street name, the address name, the visit and the territory to
                        // openBuildingDialog; the shared refresh still runs.
                        openBuildingDialog(street.getName(), visit.getParent().getName(), visit, mTerritory);
                        break;
                    case 33:
                        // Edits the parent address name in the shared one-line editor layout.
                        final Dialog dialogAddress = new Dialog(TerritoryList.this);
                        dialogAddress.setContentView(R.layout.custom_edit);
                        dialogAddress.setTitle(getString(R.string.menu_edit_householdername));

                        final EditText textAddress = ((EditText) dialogAddress.findViewById(R.id.editText1));
                        textAddress.setText(visit.getParent().getName());

                        Button okAddress = ((Button) dialogAddress.findViewById(R.id.buttonOK));

                        okAddress.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The person's address becomes the street name, a space and the
                                // new text; for example, "Oak Road" and "14" give "Oak Road 14".
                                visit.getParent().setName(textAddress.getText().toString());

                                Person p = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());
                                if (p != null) {
                                    p.setAddress(street.getName() + " " + textAddress.getText().toString());
                                }

                                if (isMapView() && mMapFragment != null)
                                    mMapFragment.updateInfoWindow();

                                try {
                                    dialogAddress.dismiss();
                                } catch (Exception ex) {
                                }
                                // Non-rural streets are sorted again after a rename, so the
                                // address may move to a new place in the list; rural streets keep
                                // their manual order.
                                if (!street.isRuralArea())
                                    street.sort(false);

                                saveFile();
                                mListFragment.update(true);
                            }
                        });

                        try {
                            dlg.dismiss();
                        } catch (Exception ex) {
                        }

                        dialogAddress.show();
                        bUpdate = false;
                        break;
                    case 34:
                        // Opens the same reorder screen, this time for the visit's address (its
                        // apartments), with request code 5.
                        Intent i2 = new Intent(TerritoryList.this, RuralTerritoryReorder.class);
                        i2.putExtra("Address", Parcels.wrap(visit.getParent()));
                        startActivityForResult(i2, 5);

                        try {
                            if (dlg.isShowing()) {
                                dlg.dismiss();
                            }
                        } catch (Exception ex) {
                        }
                        break;
                    case 35:
                        // Collects publications, a service session and a comment in a dialog; the
                        // shared refresh runs as soon as the dialog opens, and the callback
                        // refreshes again when it is confirmed.
                        AddPublicationDlg dlgVisitType = new AddPublicationDlg(TerritoryList.this, 3, new AddPublicationDlg.OnAddPublicationListener() {

                            @Override
                            public void onAddPublication(String publications, ServiceSession session, int placements, String info) {

                                // The new entry has visit type 0, today's date and the entered
                                // text and publications.
                                VisitInfo visitInfo = new VisitInfo();
                                visitInfo.setInfo(info);
                                visitInfo.setVisitDate(new Date());
                                visitInfo.setPublications(publications);
                                visitInfo.setVisitType(0);

                                final Person p = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());
                                if (p != null) {
                                    // The entry is put at the front of the person's info list
                                    // inside a Realm write, so the newest visit comes first;
                                    // setUpdated is called after the write.
                                    RealmHelper.write(new RealmHelper.Writer() {
                                        @Override
                                        public void write() {
                                            p.getInfo().add(0, visitInfo);
                                        }
                                    });

                                    p.setUpdated();
                                }
                                visit.setType(14);
                                // An empty session is not recorded. Otherwise it is added to the
                                // current service year and its report is shown briefly in a toast.
                                if (!session.isSessionEmpty()) {
                                    ServiceReportManager.getInstance(realm).getServiceYear(realm, new Date()).addServiceSession(session);

                                    Toast.makeText(TerritoryList.this, getString(R.string.dlgReportImport) + ": " + ServiceSession.getReport(realm, TerritoryList.this, session, false, false, true, false, false, false, false, false, false, false, false, false, false), Toast.LENGTH_SHORT).show();
                                }
                                mTerritory.setLastUpdated();
                                updateStatistics();
                                // The report widget is refreshed because a recorded session can
                                // change the service totals.
                                HelpFunctions.updateReportWidget(TerritoryList.this);
                                mListFragment.update(false);
                                if (isMapView() && mMapFragment != null)
                                    mMapFragment.updateInfoWindow();
                                saveFile();
                            }
                        }, 35);
                        dlgVisitType.showCommentField();
                        dlgVisitType.show();
                        break;
                    case 36:
                        visit.setType(15);
                        showUndo(visit, getString(R.string.command_slout_autostudy), false, false);
                        break;
                    case 41:
                        visit.setType(16);
                        showUndo(visit, getString(R.string.command_slout_updatesmag), false, false);
                        break;
                    case 37:
                        // Shows the visit's call history in a fragment dialog and closes the menu.
                        CallHistoryDlg historyDialog = new CallHistoryDlg();
                        historyDialog.setVisit(visit);
                        historyDialog.show(getSupportFragmentManager(), "fragment_show_history");
                        try {
                            if (dlg.isShowing()) {
                                dlg.dismiss();
                            }
                        } catch (Exception ex) {
                        }
                        bUpdate = false;
                        break;
                    // Any other id changes nothing but still goes through the shared refresh and
                    // save.
                    default:
                        break;
                }

                // Shared refresh for actions that finish inside the menu: mark the territory
                // updated, recount the statistics, redraw the list and close the menu.
                if (bUpdate) {
                    mTerritory.setLastUpdated();
                    updateStatistics();
                    mListFragment.update(false);
                    try {
                        if (dlg.isShowing()) {
                            dlg.dismiss();
                        }
                    } catch (Exception ex) {
                    }
                }

                // Runs after every click, including ones that only opened another dialog, so the
                // info window and the saved file follow any change already made.
                if (isMapView() && mMapFragment != null) {
                    mMapFragment.updateInfoWindow();
                }
                saveFile();
            }
        });
        // The list is attached to the already created dialog, and the header margin is set after
        // show().
        dlg.setView(contextList);
        dlg.show();
        setHeaderMargin(contextList);

    }

}
