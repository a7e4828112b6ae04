/*
 * Handles a tap on a visit in a territory, either by opening the linked householder's person
 * record or by offering a sectioned action menu. Most menu actions write a new status onto the
 * visit. A preference read once per menu then decides whether a comment step or an undo step
 * follows. Afterwards the territory's last-updated stamp, the statistics, the list, the map info
 * window and the saved file are refreshed. The menu also leads to a rename dialog, a publication
 * dialog and a person editor, and openCallVisitDialog turns the visit's home and cell numbers into
 * dial or message intents.
 */
package com.caldanix.fieldservice;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.Person;
import com.caldanix.fieldservice.internal.ServiceReportManager;
import com.caldanix.fieldservice.internal.ServiceSession;
import com.caldanix.fieldservice.internal.Street;
import com.caldanix.fieldservice.internal.Territory;
import com.caldanix.fieldservice.internal.Visit;
import com.caldanix.fieldservice.ui.CommandListActionItem;
import com.caldanix.fieldservice.ui.CommandListAdaper;
import com.caldanix.fieldservice.ui.CommandListItem;
import com.caldanix.fieldservice.ui.CommandListSectionItem;
import com.caldanix.fieldservice.ui.MinistryAssistantActivity;

import java.util.ArrayList;
import java.util.Date;

import org.parceler.Parcels;

/**
 * Implements the add-visit, init and item-click callbacks of both the list fragment and the map
 * fragment, so one activity answers taps and changes coming from either view.
 */
public class TerritoryList extends MinistryAssistantActivity implements TerritoryListFragment.OnAddVisitListener, TerritoryListFragment.OnInitListener,
        TerritoryListFragment.OnListItemClickListener, TerritoryListMapFragment.OnAddVisitListener,
        TerritoryListMapFragment.OnListItemClickListener, TerritoryListMapFragment.OnMapInitListener
{

    /**
     * Supplies the region and city that prefill a newly built person, and receives setLastUpdated
     * after status changes.
     */
    private Territory mTerritory;

	/**
	 * Every use below checks this for null and checks isMapView() before refreshing the info
	 * window.
	 */
	private TerritoryListMapFragment mMapFragment;
	/**
	 * Used with no null check after changes, so it has to be set before any visit menu can be
	 * opened.
	 */
	private TerritoryListFragment mListFragment;

    /**
     * A visit with a non-zero householder id goes straight to the person editor, with CreateNew
     * false and request code 1. Any other visit gets the action menu. street is used only to build
     * the address of a new person.
     */
    protected void createOnClickDialog(final Visit visit, final Street street)
    {
        if(visit.getHouseHolder() != 0L)
        {
            Intent i = new Intent(this, PersonDialog.class);
            i.putExtra("Person", Parcels.wrap(MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder())));
            i.putExtra("CreateNew", false);
            i.putExtra("CreatedFromTerritory", true);
            startActivityForResult(i, 1);
        }
        else
        {
            // Read once when the menu is built, so changing the preference while the menu is open
            // has no effect on it. The flag picks addComment or showUndo for each status action.
            SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
            final boolean showCommentDialog = sharedPreference.getBoolean("checkCommentWhenNI", false);

            ListView modeList = new ListView(this);
            // Labels are taken by fixed position in this array, so reordering the array resource
            // changes which label sits beside which action number.
            final String[] items = getResources().getStringArray(R.array.markerActions);
            // The last argument of each action item is the number that the click switch below
            // compares against. Section items only group the rows under a heading.
            ArrayList<CommandListItem> myActionList = new ArrayList<CommandListItem>();
            myActionList.add(new CommandListSectionItem(getString(R.string.action_edit)));
            // Call and message rows are added only when the home or cell number is non-null and
            // non-empty, so from this menu openCallVisitDialog always has at least one number.
            if((visit.getPhoneNumber() != null && !visit.getPhoneNumber().isEmpty())
                    || (visit.getCellNumber() != null && !visit.getCellNumber().isEmpty()))
            {
                myActionList.add(new CommandListActionItem(getString(R.string.marker_call), R.drawable.ic_action_phone_black, 22));
                myActionList.add(new CommandListActionItem(getString(R.string.marker_send_message), net.simonvt.timepicker.R.drawable.ic_action_message_black, 42));
            }
            if(visit.getHouseHolder() != 0L)
            {
                myActionList.add(new CommandListActionItem(items[12], R.drawable.action_person, 10));
            }
            else
            {
                myActionList.add(new CommandListActionItem(items[11], R.drawable.action_person, 10));
            }
            myActionList.add(new CommandListActionItem(items[0], R.drawable.ic_action_accept_black, 0));
            myActionList.add(new CommandListActionItem(items[1], net.simonvt.timepicker.R.drawable.ic_action_cancel, 1));
            myActionList.add(new CommandListActionItem(items[17], R.drawable.ic_action_export_black, 13));
            myActionList.add(new CommandListActionItem(items[3], R.drawable.ic_action_stat_house, 3));
            myActionList.add(new CommandListActionItem(items[5], R.drawable.ic_action_stat_apartment, 5));
            myActionList.add(new CommandListActionItem(getString(R.string.message_declined_magazines), R.drawable.lol_stat_bldg_wt, 35));
            myActionList.add(new CommandListActionItem(items[16], R.drawable.ic_action_import_black, 14));
            myActionList.add(new CommandListActionItem(getString(R.string.message_do_not_callback), R.drawable.lol_stat_bldg_dnc_black, 36));

            myActionList.add(new CommandListSectionItem(getString(R.string.party_warehouse)));
            myActionList.add(new CommandListActionItem(items[14], R.drawable.lol_stat_bag_black, 12));
            myActionList.add(new CommandListActionItem(items[18], R.drawable.lol_stat_take_black, 15));
            myActionList.add(new CommandListActionItem(getString(R.string.status_stopped), R.drawable.lol_stat_stopped, 20));
            myActionList.add(new CommandListActionItem(getString(R.string.icon_invalid), R.drawable.lol_stat_invalid, 24));
            myActionList.add(new CommandListActionItem(getString(R.string.status_gone), R.drawable.lol_stat_gone, 41));

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.title_edit_marker));

            // A light theme forces the inverse background. Otherwise a cache colour hint of 0
            // keeps the list transparent while scrolling, so the dialog background shows through.
            if(mbIsLightTheme)
                builder.setInverseBackgroundForced(true);
            else
                modeList.setCacheColorHint(0);
            final CommandListAdaper adapter = new CommandListAdaper(this, myActionList, net.simonvt.timepicker.R.layout.dialog_list_item_ma);
            modeList.setAdapter(adapter);

            // Created before the click listener so that the listener can dismiss it. The list
            // itself is attached with setView just before show.
            final AlertDialog alertDialog = builder.create();

            modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // While this stays true, the shared refresh and menu dismissal after the
                    // switch run. Cases that close the menu themselves set it to false.
                    boolean update = true;
                    // Fetched before any case changes the visit, so it reflects the visit's type
                    // as it was when the row was tapped.
                    String comments = MinistryManager.getInstance(realm).getNote(visit.getVisitType(), TerritoryList.this);

                    // Example: tapping the apartment row gives 5, which sets type 0 and, with the
                    // comment preference off, calls showUndo with items[5].
                    switch ((int) id) {
                        case 0:
                        {
                            visit.setVisitInterested(false);
                            // For a linked householder, that person's return-visit and interested
                            // flags are cleared as well, and neither a comment nor an undo step
                            // follows. Otherwise the comment preference picks the next step.
                            if(visit.getHouseHolder() != 0L)
                            {
                                Person person = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());
                                person.setReturnVisit(false);
                                person.setInterested(false);
                            }
                            else if (showCommentDialog)
                            {
                                addComment(visit, items[0], comments);
                            }
                            else
                            {
                                showUndo(visit, items[0], false, false);
                            }
                            break;
                        }
                        case 1:
                        {
                            visit.setType(2);

                            if(showCommentDialog)
                            {
                                addComment(visit, items[1], comments);
                            }
                            else
                            {
                                showUndo(visit, items[1], false, false);
                            }
                            break;
                        }
                        case 2:
                        {
                            visit.setType(6);
                            // register the householder as a return visit
                            MinistryManager.getInstance(realm).addReturnVisit(realm, visit.getHouseHolder());
                            // Refreshes the list and closes the menu here, then clears update so
                            // the shared block is skipped. saveFile at the end still runs.
                            mListFragment.update(false);
                            try {
                                alertDialog.dismiss();
                            } catch (Exception e) {
                            }
                            update = false;
                            break;
                        }
                        case 3:
                        {
                            visit.setType(1);
                            if(showCommentDialog)
                            {
                                addComment(visit, items[3], comments);
                            }
                            else
                            {
                                showUndo(visit, items[3], false, false);
                            }
                            break;
                        }
                        case 5:
                        {
                            visit.setType(0);
                            if(showCommentDialog)
                            {
                                addComment(visit, items[5], comments);
                            }
                            else
                            {
                                showUndo(visit, items[5], false, false);
                            }
                            break;
                        }
                        case 6:
                        {
                            // The rename dialog is prefilled with the current name, and only its
                            // Done button writes a change. Because update is cleared, the menu
                            // stays open until Done closes both dialogs.
                            final Dialog dlg = new Dialog(TerritoryList.this);
                            dlg.setContentView(R.layout.dlg_marker_name_change_ma);
                            dlg.setTitle(getString(R.string.dialog_status_title));
                            final EditText alias = (EditText) dlg.findViewById(R.id.alias_field_new);
                            alias.setText(visit.getName());

                            Button btnDone = (Button) dlg.findViewById(R.id.alias_button_done);
                            btnDone.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // Done stores the edited text as the visit name and closes
                                    // both dialogs. Dismiss failures are ignored, so the list
                                    // refresh and save still happen.
                                    visit.setName(alias.getText().toString());
                                    try
                                    {
                                        dlg.dismiss();
                                        alertDialog.dismiss();
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                    mListFragment.update(false);
                                    saveFile();
                                }
                            });
                            dlg.show();
                            update = false;
                            break;
                        }
                        case 10:
                        {
                            // Uses request code 1, like the linked-householder path. update stays
                            // true, so the menu closes and the territory is marked updated as soon
                            // as the editor starts.
                            Intent i = new Intent(TerritoryList.this, PersonDialog.class);
                            Person person = null;
                            if(visit.getHouseHolder() != 0L)
                            {
                                person = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());
                            }
                            // No linked person was found, so a new one is built from the visit's
                            // address, position and numbers.
                            if (person == null)
                            {
                                SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(TerritoryList.this);
                                boolean numberBeforeStreet = sharedPreference.getBoolean("checkNumberBeforeStreet", false);
                                person = new Person();
                                String address = new String();
                                // Example: a parent named "12" on "Oak Road" gives "12 Oak Road"
                                // with the preference on, and "Oak Road 12" with it off.
                                if (numberBeforeStreet)
                                {
                                    address = visit.getParent().getName() + " " + street.getName();
                                }
                                else
                                {
                                    address = street.getName() + " " + visit.getParent().getName();
                                }
                                boolean bIsApartment = false;
                                // Inside a building, a visit name such as "7" that passes
                                // isInteger, or one that passes isSingleLetter, becomes the
                                // apartment and is kept out of the person's name. Other non-empty
                                // names become the person's name.
                                if(visit.getParent().isBuilding() && (HelpFunctions.isInteger(visit.getName()) || HelpFunctions.isSingleLetter(visit.getName())))
                                {
                                    person.setApartment(visit.getName());
                                    bIsApartment = true;
                                }
                                person.setAddress(address);
                                person.setSuburb(mTerritory.getRegion());
                                person.setCity(mTerritory.getCity());
                                person.setPosition(visit.getPosition());
                                if (visit.getName() != null && visit.getName().length() > 0 && bIsApartment == false)
                                {
                                    person.setName(visit.getName());
                                }
                                if (visit.getPhoneNumber() != null && visit.getPhoneNumber().length() > 0)
                                {
                                    person.setHomePhone(visit.getPhoneNumber());
                                }
                                if (visit.getCellNumber() != null && visit.getCellNumber().length() > 0)
                                {
                                    person.setCellPhone(visit.getCellNumber());
                                }
                                // Only a freshly built person gets CreateNew. An existing person
                                // is passed without this extra.
                                i.putExtra("CreateNew", true);
                            }

                            i.putExtra("Person", Parcels.wrap(person));
                            i.putExtra("CreatedFromTerritory", true);
                            startActivityForResult(i, 1);
                            break;
                        }
                        case 12:
                        {
                            visit.setType(7);
                            if(showCommentDialog)
                            {
                                addComment(visit, getString(R.string.status_not_accessible), comments);
                            }
                            else
                            {
                                showUndo(visit, getString(R.string.status_not_accessible), false, false);
                            }
                            break;
                        }
                        case 13:
                        {
                            visit.setType(9);
                            if(showCommentDialog)
                            {
                                addComment(visit, items[17], comments);
                            }
                            else
                            {
                                showUndo(visit, items[17], false, false);
                            }
                            break;
                        }
                        case 14:
                        {
                            visit.setType(8);
                            if(showCommentDialog)
                            {
                                addComment(visit, items[16], comments);
                            }
                            else
                            {
                                showUndo(visit, items[16], false, false);
                            }
                            break;
                        }
                        case 15:
                        {
                            visit.setType(10);
                            if(showCommentDialog)
                            {
                                addComment(visit, items[18], comments);
                            }
                            else
                            {
                                showUndo(visit, items[18], false, false);
                            }
                            break;
                        }
                        case 20:
                        {
                            visit.setType(11);
                            if(showCommentDialog)
                            {
                                addComment(visit, getString(R.string.status_stopped), comments);
                            }
                            else
                            {
                                showUndo(visit, getString(R.string.status_stopped), false, false);
                            }
                            break;
                        }
                        case 22:
                        {
                            try
                            {
                                // Closes the menu before the dialer or number chooser opens.
                                // update stays true, so the shared block dismisses again, and that
                                // second call is wrapped in its own try.
                                if (alertDialog.isShowing())
                                    alertDialog.dismiss();
                            } catch (Exception e) {

                            }
                            openCallVisitDialog(visit, true);
                            break;
                        }
                        case 24:
                        {
                            visit.setType(13);
                            if(showCommentDialog)
                            {
                                addComment(visit, getString(R.string.icon_invalid), comments);
                            }
                            else
                            {
                                showUndo(visit, getString(R.string.icon_invalid), false, false);
                            }
                            break;
                        }
                        case 35:
                        {
                            // update stays true, so the menu closes and the shared refresh runs at
                            // once, before any publication is entered. The listener repeats the
                            // refresh when the user confirms.
                            AddPublicationDlg dlg = new AddPublicationDlg(TerritoryList.this, 3, new AddPublicationDlg.OnAddPublicationListener() {
                                @Override
                                public void onAddPublication(String publications, ServiceSession session, int count, String comment) {
                                    visit.setType(14);
                                    // Example: publications "2 magazines" with comment "left at
                                    // door" give "2 magazines, left at door". A null or empty
                                    // comment leaves just the publications.
                                    StringBuilder visitComment = new StringBuilder();
                                    visitComment.append(publications);
                                    if (comment != null && comment.length() > 0)
                                    {
                                        visitComment.append(", ");
                                        visitComment.append(comment);
                                    }
                                    visit.setVisitComment(visitComment.toString());
                                    // placements that came with service time go into the current service year
                                    if (!session.isSessionEmpty())
                                    {
                                        // The session is added to the service year that contains
                                        // today's date, then a short report toast is shown and the
                                        // report widget is updated.
                                        ServiceReportManager.getInstance(realm).getServiceYear(realm, new Date()).addServiceSession(session);
                                        String report = TerritoryList.this.getString(2131821290) + ": "
                                                + ServiceSession.getReport(realm, TerritoryList.this, session, false, false, true,
                                                false, false, false, false, false, false, false, false, false, false);
                                        Toast.makeText(TerritoryList.this, report, Toast.LENGTH_SHORT).show();
                                        HelpFunctions.updateReportWidget(TerritoryList.this);
                                    }
                                    // Repeats the shared refresh and save, because the block after
                                    // the switch already ran when the menu closed, before this
                                    // callback.
                                    mTerritory.setLastUpdated();
                                    updateStatistics();
                                    mListFragment.update(false);
                                    if (isMapView() && mMapFragment != null)
                                    {
                                        mMapFragment.updateInfoWindow();
                                    }
                                    saveFile();
                                }
                            }, 35);
                            dlg.showCommentField();
                            dlg.show();
                            break;
                        }
                        case 36:
                        {
                            visit.setType(15);
                            if(showCommentDialog)
                            {
                                addComment(visit, getString(R.string.message_do_not_callback), comments);
                            }
                            else
                            {
                                showUndo(visit, getString(R.string.message_do_not_callback), false, false);
                            }
                            break;
                        }
                        case 41:
                        {
                            visit.setType(16);
                            if(showCommentDialog)
                            {
                                addComment(visit, getString(R.string.status_gone), comments);
                            }
                            else
                            {
                                showUndo(visit, getString(R.string.status_gone), false, false);
                            }
                            break;
                        }
                        case 42:
                        {
                            try
                            {
                                if (alertDialog.isShowing())
                                    alertDialog.dismiss();
                            } catch (Exception e) {

                            }
                            openCallVisitDialog(visit, false);
                            break;
                        }
                        // A number with no case leaves the visit unchanged but still passes
                        // through the shared refresh and save.
                        default:
                            break;
                    }

                    // Marks the territory as changed, recounts the statistics, redraws the list
                    // and closes the menu. A dismiss on an already closed dialog is caught and
                    // ignored.
                    if (update) {
                        mTerritory.setLastUpdated();
                        updateStatistics();
                        mListFragment.update(false);

                        try {
                            alertDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                    // Runs whatever the value of update. saveFile also runs after every selection,
                    // including those that only opened another dialog.
                    if (isMapView() && mMapFragment != null)
                    {
                        mMapFragment.updateInfoWindow();
                    }
                    saveFile();
                }
            });
            alertDialog.setView(modeList);
            alertDialog.show();

            // Called after show because the list has layout params only once the dialog has
            // attached it.
            setHeaderMargin(modeList);
        }
    }

    /**
     * Sets an 8 dp top margin, converted to pixels for the current screen density, directly on the
     * list's existing params. The cast assumes those params carry margins.
     */
    private void setHeaderMargin(ListView listView) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
        params.setMargins(0, (int) HelpFunctions.pxFromDp(this, 8), 0, 0);
    }

    /**
     * Collects the home number, then the cell number, skipping null or empty ones. Exactly one
     * number launches its intent directly; otherwise the numbers are offered in a list. bIsCall
     * picks dialing over messaging.
     */
    void openCallVisitDialog(final Visit visit, final boolean bIsCall)
    {
        final ArrayList<String> phoneNumbers = new ArrayList<String>();

        if (visit.getPhoneNumber() != null && !visit.getPhoneNumber().isEmpty())
        {
            // From API 21 the HelpFunctions formatter is used; older devices use the
            // single-argument platform formatter. The formatted text is what ends up in the URI.
            if (Build.VERSION.SDK_INT >= 21)
            {
                phoneNumbers.add(HelpFunctions.formatPhoneNumber(visit.getPhoneNumber()));
            }
            else
            {
                phoneNumbers.add(PhoneNumberUtils.formatNumber(visit.getPhoneNumber()));
            }
        }
        if (visit.getCellNumber() != null && !visit.getCellNumber().isEmpty())
        {
            if (Build.VERSION.SDK_INT >= 21)
            {
                phoneNumbers.add(HelpFunctions.formatPhoneNumber(visit.getCellNumber()));
            }
            else
            {
                phoneNumbers.add(PhoneNumberUtils.formatNumber(visit.getCellNumber()));
            }
        }

        // With a single number no chooser is needed.
        if (phoneNumbers.size() == 1)
        {
            try
            {
                Intent intentCall;
                if(bIsCall)
                {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call. ACTION_SENDTO with smsto opens a messaging app addressed to the
                    // number.
                    intentCall = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumbers.get(0)));
                }
                else
                {
                    intentCall = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumbers.get(0)));
                }
                startActivity(intentCall);
            }
            catch (Exception e)
            {
                // If starting the activity fails, for example because no app handles the intent,
                // the exception text is shown as a toast instead of stopping the activity.
                Toast.makeText(TerritoryList.this, e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            // setup the alert builder
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // Rows keep the collection order, home before cell, and use the platform single-choice
            // row layout.
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
            arrayAdapter.addAll(phoneNumbers);

            builder.setNegativeButton(getString(net.simonvt.timepicker.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the tapped row's index, so it maps back to the same already
                    // formatted string that was shown.
                    String strName = arrayAdapter.getItem(which);
                    try
                    {
                        Intent intentCall;
                        if(bIsCall)
                        {
                            intentCall = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + strName));
                        }
                        else
                        {
                            intentCall = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + strName));
                        }
                        startActivity(intentCall);
                    }
                    catch (Exception e)
                    {
                        Toast.makeText(TerritoryList.this, e.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Cancel just closes the chooser. Picking a row builds the same dial or message intent
            // as the single-number path.
            builder.show();
        }
    }

}
