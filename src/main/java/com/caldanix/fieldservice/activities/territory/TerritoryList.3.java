package com.caldanix.fieldservice.activities.territory;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantActivity;
import com.caldanix.fieldservice.activities.visits.AddPublicationDlg;
import com.caldanix.fieldservice.activities.visits.PersonDialog;
import com.caldanix.fieldservice.adapters.CommandListAdaper;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.ui.CommandListActionItem;
import com.caldanix.fieldservice.ui.CommandListItem;
import com.caldanix.fieldservice.ui.CommandListSectionItem;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TerritoryList extends MinistryAssistantActivity implements TerritoryListFragment.OnListItemClickListener, TerritoryListFragment.OnInitListener, TerritoryListFragment.OnAddVisitListener, TerritoryListMapFragment.OnListItemClickListener, TerritoryListMapFragment.OnAddVisitListener, TerritoryListMapFragment.OnMapInitListener {
    private TerritoryListMapFragment mMapFragment;
    private TerritoryListFragment mListFragment;
    private Territory mTerritory;

    /**
     * Each entry pairs true for a home phone or false for a cell phone with the number text. A
     * null flag is shown as a cell phone.
     */
    private class PhoneAdapter extends ArrayAdapter<Pair<Boolean, String>> {
        Context context;

        public PhoneAdapter(Context context, int textViewResourceId, List<Pair<Boolean, String>> l) {
            super(context, textViewResourceId, l);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) { //Gets the view
            // This cast requires the row layout's root to be a TextView. The single-choice dialog
            // layout used in openCallVisitDialog satisfies it.
            TextView text = (TextView) super.getView(position, convertView, parent); //Gets the corresponding view to modify
            Pair<Boolean, String> entry = this.getItem(position);
            if (Boolean.TRUE.equals(entry.first)) { // home phone, otherwise cell phone
                text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phonegrey, 0, 0, 0);
            } else {
                text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mobilegrey, 0, 0, 0);
            }
            text.setText(entry.second);
            return text;
        }
    }

    /**
     * With a householder set, the person dialog opens for that person. Otherwise a menu of visit
     * outcomes is built, and each entry carries the action id that the click handler switches on.
     */
    protected void createOnClickDialog(final Visit visit, final Street street) {

        /**
         * Show the person dialog
         */
        if (visit.getHouseHolder() != 0L) {
            final Intent personDlg = new Intent(this, PersonDialog.class);
            final Person person = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());
            personDlg.putExtra("Person", person);
            personDlg.putExtra("CreateNew", false);
            personDlg.putExtra("CreatedFromTerritory", true);
            // This uses the same request code 1 as the person dialog opened from the menu's
            // add-visit entry.
            startActivityForResult(personDlg, 1);

            /**
             * Show the menu dialog
             */
        } else {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            // For the simple status entries, this preference chooses between asking for a comment
            // and showing an undo prompt.
            final boolean bShowCommentDialg = prefs.getBoolean("checkCommentWhenNI", false);

            final ListView lv = new ListView(this);
            final String[] menu = getResources().getStringArray(R.array.menuTerritoryList);

            ArrayList<CommandListItem> items = new ArrayList<CommandListItem>();

            // Visits
            items.add(new CommandListSectionItem(getString(R.string.groupVisit)));
            // Call and SMS entries are offered only when at least one of the two numbers is
            // non-empty. This keeps openCallVisitDialog from being reached from here with no
            // numbers.
            if ((visit.getPhoneNumber() != null && !visit.getPhoneNumber().isEmpty()) || (visit.getCellNumber() != null && !visit.getCellNumber().isEmpty())) {
                items.add(new CommandListActionItem(getString(R.string.strCallVisit2), R.drawable.phonesmall, 22));
                items.add(new CommandListActionItem(getString(R.string.lblSendSMS2), R.drawable.mobilegrey, 42));
            }
            if (visit.getHouseHolder() != 0L) {
                items.add(new CommandListActionItem(menu[12], R.drawable.addvisit, 10));
            } else {
                items.add(new CommandListActionItem(menu[11], R.drawable.addvisit, 10));
            }
            items.add(new CommandListActionItem(menu[0], R.drawable.notinterested, 0));
            items.add(new CommandListActionItem(menu[1], R.drawable.busy, 1));
            items.add(new CommandListActionItem(menu[17], R.drawable.house, 13));
            items.add(new CommandListActionItem(menu[3], R.drawable.eye, 3));
            items.add(new CommandListActionItem(menu[5], R.drawable.letter, 5));
            items.add(new CommandListActionItem(getString(R.string.strTractsBig), R.drawable.tract, 35));
            items.add(new CommandListActionItem(menu[16], R.drawable.other_language, 14));
            items.add(new CommandListActionItem(getString(R.string.strNoAds), R.drawable.noads, 36));
            items.add(new CommandListActionItem(getString(R.string.strPerPhone), R.drawable.perphone, 44));

            // No Visits
            items.add(new CommandListSectionItem(getString(R.string.groupNoVisit)));
            items.add(new CommandListActionItem(menu[14], R.drawable.emptyhouse, 12));
            items.add(new CommandListActionItem(menu[18], R.drawable.exclamation, 15));
            items.add(new CommandListActionItem(getString(R.string.strNoTrespassing), R.drawable.notrespass, 20));
            items.add(new CommandListActionItem(getString(R.string.strLocked), R.drawable.locked, 24));
            items.add(new CommandListActionItem(getString(R.string.strAlreadyJW), R.drawable.jwsign, 41));

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.VisitType));
            // On a dark theme, a cache color hint of 0 makes the list's scroll cache transparent
            // instead of painting a solid color.
            if (mbIsLightTheme) {
                builder.setInverseBackgroundForced(true);
            } else {
                lv.setCacheColorHint(0);
            }
            final CommandListAdaper menuAdapter = new CommandListAdaper(this, items, R.layout.commandlistsection2);
            lv.setAdapter(menuAdapter);
            final AlertDialog alert = builder.create();
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                    boolean bDontClose = false;
                    // The note is read before the switch, so it reflects the visit's type before
                    // any case below changes it with setType.
                    final String preTag = MinistryManager.getInstance(realm).getNote(visit.getVisitType(), TerritoryList.this);

                    // The item id is the action id given to the menu entry above
                    switch (((Long) id).intValue()) {
                        // This clears only the interested flag and leaves the visit type
                        // unchanged. Without a householder, a comment or undo prompt follows.
                        case 0:
                            visit.setVisitInterested(false);

                            if (visit.getHouseHolder() != 0L) {
                                final Person person = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());
                                person.setReturnVisit(false);
                                person.setInterested(false);
                            } else {
                                if (bShowCommentDialg)
                                    addComment(visit, menu[0], preTag);
                                else
                                    showUndo(visit, menu[0], false, false);
                            }
                            break;

                        case 1:
                            visit.setType(2);
                            if (bShowCommentDialg)
                                addComment(visit, menu[1], preTag);
                            else
                                showUndo(visit, menu[1], false, false);
                            break;

                        // This dismisses the menu itself and sets bDontClose, so the statistics
                        // update in the shared tail is skipped. The save at the end still runs.
                        case 2:
                            visit.setType(6);
                            MinistryManager.getInstance(realm).addReturnVisit(realm, visit.getHouseHolder());
                            mListFragment.update(false);
                            try {
                                alert.dismiss();
                            } catch (Exception e) {
                            }
                            bDontClose = true;
                            break;

                        case 13:
                            visit.setType(9);
                            if (bShowCommentDialg)
                                addComment(visit, menu[17], preTag);
                            else
                                showUndo(visit, menu[17], false, false);
                            break;

                        case 3:
                            visit.setType(1);
                            if (bShowCommentDialg)
                                addComment(visit, menu[3], preTag);
                            else
                                showUndo(visit, menu[3], false, false);
                            break;

                        // The publication dialog is asynchronous, so the shared tail after the
                        // switch has already dismissed the menu, refreshed and saved before the
                        // user picks anything. The listener therefore repeats the territory
                        // update, statistics, list refresh, info window and save itself.
                        case 35:
                            AddPublicationDlg.OnAddPublicationListener onClickListener = new AddPublicationDlg.OnAddPublicationListener() {
                                @Override
                                public void onAddPublication(String pubName, ServiceSession session, int visitID, String visitComment) {
                                    visit.setType(14);
                                    final StringBuilder sb = new StringBuilder();
                                    sb.append(pubName);
                                    // The comment is appended only when non-empty. For example,
                                    // publication "A" with comment "b" gives "A, b", and with no
                                    // comment just "A".
                                    if (visitComment != null && visitComment.length() > 0) {
                                        sb.append(", ");
                                        sb.append(visitComment);
                                    }
                                    visit.setVisitComment(sb.toString());

                                    // An empty session is not recorded. Otherwise it goes into the
                                    // service year for the current date and its report text is
                                    // shown in a toast.
                                    if (!session.isSessionEmpty()) {
                                        final ServiceReportManager rm = ServiceReportManager.getInstance(realm);
                                        rm.getServiceYear(realm, new Date()).addServiceSession(session);

                                        // A ReportDensity of 0 counts as the default density. Any
                                        // other value does not.
                                        final boolean isDefaultDensity = prefs.getInt("ReportDensity", 0) == 0;
                                        Toast.makeText(TerritoryList.this, getString(R.string.strAddedToReport) + ": " + ServiceSession.getReport(realm, TerritoryList.this, session, false, false, true, false, false, false, false, false, false, false, false, false, false, isDefaultDensity), Toast.LENGTH_SHORT).show();
                                        HelpFunctions.updateReportWidget(TerritoryList.this);
                                    }
                                    mTerritory.setLastUpdated();
                                    updateStatistics();
                                    mListFragment.update(false);

                                    if (isMapView() && mMapFragment != null)
                                        mMapFragment.updateInfoWindow();

                                    saveFile();
                                }
                            };
                            final AddPublicationDlg dlg = new AddPublicationDlg(TerritoryList.this, 3, onClickListener, 35);
                            dlg.showCommentField();
                            dlg.show();
                            break;

                        case 36:
                            visit.setType(15);
                            if (bShowCommentDialg)
                                addComment(visit, getString(R.string.strNoAds), preTag);
                            else
                                showUndo(visit, getString(R.string.strNoAds), false, false);
                            break;

                        // With no householder, a new Person is prefilled from the visit and
                        // flagged CreateNew. An existing person is passed by ID only. The menu is
                        // not kept open, so the shared tail dismisses it after the activity
                        // starts.
                        case 10:
                            final Intent personDlg = new Intent(TerritoryList.this, PersonDialog.class);

                            Person person;
                            if (visit.getHouseHolder() == 0L)
                                person = null;
                            else
                                person = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());

                            if (person == null) {
                                final boolean bCheckNumberBeforeStreet = PreferenceManager.getDefaultSharedPreferences(TerritoryList.this).getBoolean("checkNumberBeforeStreet", false);

                                person = new Person();
                                String strAddress = new String();
                                // Address order follows the preference. With parent name "12" and
                                // street "Oak Road", true gives "12 Oak Road" and false gives "Oak
                                // Road 12".
                                if (bCheckNumberBeforeStreet) {
                                    strAddress = visit.getParent().getName() + " " + street.getName();
                                } else {
                                    strAddress = street.getName() + " " + visit.getParent().getName();
                                }

                                // If it is a building then try to check the name of the visit if it looks
                                // like an apartment or order number
                                boolean bIsApartment = false;
                                // In a building, a visit named with an integer or a single letter
                                // is taken as the apartment. Because of the check below, it is
                                // then not also used as the person's name.
                                if (visit.getParent().isBuilding() && (HelpFunctions.isInteger(visit.getName()) || HelpFunctions.isSingleLetter(visit.getName()))) {
                                    person.setApartment(visit.getName());
                                    bIsApartment = true;
                                }

                                person.setAddress(strAddress);
                                person.setSuburb(mTerritory.getRegion());
                                person.setCity(mTerritory.getCity());
                                person.setPosition(visit.getPosition());

                                if (visit.getName() != null && visit.getName().length() > 0 && !bIsApartment) {
                                    person.setName(visit.getName());
                                }
                                if (visit.getPhoneNumber() != null && visit.getPhoneNumber().length() > 0) {
                                    person.setHomePhone(visit.getPhoneNumber());
                                }
                                if (visit.getCellNumber() != null && visit.getCellNumber().length() > 0) {
                                    person.setCellPhone(visit.getCellNumber());
                                }
                                personDlg.putExtra("CreateNew", true);
                                personDlg.putExtra("Person", person);
                            } else {
                                personDlg.putExtra("PersonID", person.getId());
                            }
                            personDlg.putExtra("CreatedFromTerritory", true);
                            TerritoryList.this.startActivityForResult(personDlg, 1);
                            break;

                        case 12:
                            visit.setType(7);
                            if (bShowCommentDialg)
                                addComment(visit, getString(R.string.strFilterVacant), preTag);
                            else
                                showUndo(visit, getString(R.string.strFilterVacant), false, false);
                            break;

                        case 15:
                            visit.setType(10);
                            if (bShowCommentDialg)
                                addComment(visit, menu[18], preTag);
                            else
                                showUndo(visit, menu[18], false, false);
                            break;

                        // The name editor closes both itself and the menu on OK, then refreshes
                        // and saves. bDontClose keeps the menu open until then.
                        case 6: {
                            final Dialog dialog = new Dialog(TerritoryList.this);
                            dialog.setContentView(R.layout.inputdialog);
                            dialog.setTitle(getString(R.string.lblEditName));
                            final EditText text = (EditText) dialog.findViewById(R.id.inputText);
                            text.setText(visit.getName());

                            Button buttonOK = (Button) dialog.findViewById(R.id.btnOK);

                            buttonOK.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    visit.setName(text.getText().toString());
                                    try {
                                        dialog.dismiss();
                                        alert.dismiss();
                                    } catch (Exception e) {
                                    }
                                    mListFragment.update(false);
                                    saveFile();
                                }
                            });
                            dialog.show();
                        }
                        bDontClose = true;
                        break;

                        case 14:
                            visit.setType(8);
                            if (bShowCommentDialg)
                                addComment(visit, menu[16], preTag);
                            else
                                showUndo(visit, menu[16], false, false);
                            break;

                        case 5:
                            visit.setType(0);
                            if (bShowCommentDialg)
                                addComment(visit, menu[5], preTag);
                            else
                                showUndo(visit, menu[5], false, false);
                            break;

                        case 20:
                            visit.setType(11);
                            if (bShowCommentDialg)
                                addComment(visit, getString(R.string.strNoTrespassing), preTag);
                            else
                                showUndo(visit, getString(R.string.strNoTrespassing), false, false);
                            break;

                        // The menu is closed before the number chooser opens. The tail's second
                        // dismiss is wrapped in try, so dismissing twice does no harm.
                        case 22:
                            try {
                                if (alert.isShowing())
                                    alert.dismiss();
                            } catch (Exception e) {
                            }
                            openCallVisitDialog(visit, true);
                            break;

                        case 24:
                            visit.setType(13);
                            if (bShowCommentDialg)
                                addComment(visit, getString(R.string.strLocked), preTag);
                            else
                                showUndo(visit, getString(R.string.strLocked), false, false);
                            break;

                        case 41:
                            visit.setType(16);
                            if (bShowCommentDialg)
                                addComment(visit, getString(R.string.strAlreadyJW), preTag);
                            else
                                showUndo(visit, getString(R.string.strAlreadyJW), false, false);
                            break;

                        case 44:
                            visit.setType(17);
                            if (bShowCommentDialg)
                                addComment(visit, getString(R.string.strPerPhone), preTag);
                            else
                                showUndo(visit, getString(R.string.strPerPhone), false, false);
                            break;

                        case 42:
                            try {
                                if (alert.isShowing())
                                    alert.dismiss();
                            } catch (Exception e) {
                            }
                            openCallVisitDialog(visit, false);
                            break;

                        default:
                            break;
                    }

                    // Cases that set bDontClose handle their own dismissal. For every other case
                    // this marks the territory updated, refreshes statistics and the list, and
                    // closes the menu.
                    if (!bDontClose) {
                        mTerritory.setLastUpdated();
                        updateStatistics();
                        mListFragment.update(false);

                        try {
                            alert.dismiss();
                        } catch (Exception e) {
                        }
                    }

                    // Unlike the block above, this runs after every click, including the deferred
                    // cases, so saveFile is called even when nothing has changed yet.
                    if (isMapView() && mMapFragment != null)
                        mMapFragment.updateInfoWindow();

                    saveFile();
                }
            });
            alert.setView(lv);
            alert.show();
            // The list view only receives layout parameters once the shown dialog has attached it,
            // so the margin must be set after show(). Before that, the cast in setHeaderMargin
            // would get null.
            setHeaderMargin(lv);
        }
    }

    /**
     * This adds an 8dp top margin, converted to pixels. The cast requires the list's parent to
     * supply margin layout parameters.
     */
    private void setHeaderMargin(final ListView eventList) {
        final ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) eventList.getLayoutParams();
        marginParams.setMargins(0, (int) HelpFunctions.pxFromDp(this, 8), 0, 0);
    }

    /**
     * Home number comes first, then cell, both formatted for the default locale's country. Exactly
     * one number is used directly. Otherwise a chooser lists them, and with no numbers at all the
     * chooser opens empty.
     */
    void openCallVisitDialog(final Visit visit, boolean bCallPerson) {
        final List<Pair<Boolean, String>> numbers = new ArrayList<Pair<Boolean, String>>();
        if (visit.getPhoneNumber() != null && !visit.getPhoneNumber().isEmpty()) {
            numbers.add(new Pair<Boolean, String>(true, PhoneNumberUtils.formatNumber(visit.getPhoneNumber(), Locale.getDefault().getCountry())));
        }
        if (visit.getCellNumber() != null && !visit.getCellNumber().isEmpty()) {
            numbers.add(new Pair<Boolean, String>(false, PhoneNumberUtils.formatNumber(visit.getCellNumber(), Locale.getDefault().getCountry())));
        }

        // If there is only one number, then call it
        if (numbers.size() == 1) {
            try {
                // ACTION_DIAL only opens the dialer with the number filled in; it does not place
                // the call. smsto opens a message to the number. Any failure to start the
                // activity, such as no app for the intent, is silently ignored.
                final Intent phoneIntent = bCallPerson ? new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + numbers.get(0).second)) : new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + numbers.get(0).second));
                startActivity(phoneIntent);
            } catch (Exception e) {
            }

            // Otherwise open a chooser
        } else {
            final AlertDialog.Builder adb = new AlertDialog.Builder(this);
            final ArrayAdapter<Pair<Boolean, String>> arrayAdapter = new PhoneAdapter(TerritoryList.this, android.R.layout.select_dialog_singlechoice, numbers);
            adb.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            adb.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // The chosen entry's formatted number string is what goes into the URI.
                    String sel = arrayAdapter.getItem(item).second;
                    try {
                        final Intent phoneIntent = bCallPerson ? new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + sel)) : new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + sel));
                        startActivity(phoneIntent);
                    } catch (Exception e) {
                    }
                }
            });
            adb.show();
        }
    }

}
