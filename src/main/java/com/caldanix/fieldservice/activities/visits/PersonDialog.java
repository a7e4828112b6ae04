/*
 * Shows one person record on three swipeable pages and lets the user edit it, add or change visit
 * notes, and then save or discard the result. onCreate picks the working Person from the saved
 * state, from the Intent extras, or from a shortcut action, and ViewPagerAdapter builds each page
 * on demand through setupFragment1, setupFragment2 and setupFragment3. Each of these binds its
 * views to fields, and setPersonInfo redraws whichever of those fields exist. Edits change only
 * the in-memory person, mlstPersonInfo and the static mSessions list, and set bSomethingChanged or
 * bPersonChanged, which updateSaveButton turns into the visible save bar. Sub-activities report
 * back through onActivityResult with request codes 0, 1, 2 and 16. savePerson then decides whether
 * to add, update or delete the record, and saveAndFinish writes the sessions and the person in one
 * Realm transaction and finishes.
 */
package com.caldanix.fieldservice.activities.visits;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuItemCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantActivity;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.ShareUtils;
import com.caldanix.fieldservice.helpfunctions.UIHelpers;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.internal.ministry.VisitInfo;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.ui.ActionItem;
import com.caldanix.fieldservice.ui.Fab;
import com.caldanix.fieldservice.ui.MagazineRouteView;
import com.caldanix.fieldservice.ui.QuickAction;
import com.caldanix.fieldservice.ui.ThemeManager;
import com.caldanix.fieldservice.ui.nowcards.NowCardListCreator;
import com.caldanix.fieldservice.ui.slidingtabs.SlidingTabLayout;
import com.caldanix.fieldservice.utils.ColorUtils;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.PerfToSD;
import com.caldanix.fieldservice.utils.Triplet;
import com.caldanix.fieldservice.utils.map.NavigationUtils;
import com.caldanix.fieldservice.utils.map.PositionReceiver;
import com.caldanix.fieldservice.utils.map.PositionUpdater;
import com.caldanix.fieldservice.utils.map.PositionUtils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import io.realm.RealmList;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import me.gujun.android.taggroup.TagGroup;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The PermissionsDispatcher annotation processor generates PersonDialogPermissionsDispatcher from
 * the annotated methods below, so tagPosition is only reached through that class once the
 * fine-location permission is granted.
 */
@RuntimePermissions
public class PersonDialog extends MinistryAssistantActivity implements AddCustomTagDialog.OnTagsSetListener {
    /**
     * Static, so the list outlives this activity instance. It collects the ServiceSession objects
     * returned by EditVisitDialog until saveAndFinish files them. Every exit path sets it to null
     * (discard, "No" in the save prompt, home without changes, delete, and saveAndFinish), and
     * onCreate creates a fresh list when it finds null.
     */
    private static ArrayList<ServiceSession> mSessions = null;
    /**
     * Working copy of the record. Most edits touch only this object, and the stored data changes
     * when saveAndFinish copies it with copyToRealmOrUpdate. Clearing a map tag and deleting also
     * act on Realm directly.
     */
    private Person person = null;
    private ImageView imgRV;
    private ImageView imgStudy;
    private ImageView imgMagRoute;
    private ImageView imgFav;
    private ImageView imgPriority;

    private TextView txtName;
    private TextView txtAge;
    private TextView txtAddress;
    private TextView txtNeighbourhood;
    private TextView txtPhone;
    private TextView txtPhoneHome;
    private TextView txtVideoPhone;
    private TextView txtMail;
    private TextView txtLanguages;
    private TextView txtMotherTongue;
    private TextView txtCountry;
    private TextView txtGeneral;
    private TextView txtTimeForRV;
    private TextView txtVisitHours;
    private View clearReturnVistDate;
    private TextView txtContinue;
    private TextView txtPublicationToStudy;
    private MagazineRouteView viewMagazineHeader;
    private MagazineRouteView viewMagazineItem;
    private ListView lstPersonNotes;
    /**
     * Visit notes shown on the first page. setupFragment1 moves them out of person, and savePerson
     * puts them back with setInfo, so while the screen is open this list, not person.getInfo(), is
     * the one that is edited and displayed.
     */
    private ArrayList<VisitInfo> mlstPersonInfo;
    private ImageView imgGender;
    /**
     * Holds the NfcAdapter found by setupNFC, or null when the device has none. It is typed as
     * Object and only assigned in the shown code.
     */
    Object mNfcAdapter;
    /**
     * When set, onCreate opens EditPersonDialog once and then clears the flag. The flag is saved
     * as "ShowDlg" so that a recreated activity sees the cleared value.
     */
    private boolean bShowEditDialog;
    /**
     * Key handed back as "PersonID" in the result Intent. It starts at -1 and is set only by
     * savePerson, from addPerson for a new record or from the matching stored id.
     */
    private long mPersonKey;
    /**
     * True for a record that is not yet stored. savePerson then calls addPerson, and
     * openAddVisitDialog asks the visit editor to hide the person part while no notes exist.
     */
    private boolean bCreateNew;
    /**
     * Set from the "CreatedFromTerritory" extra. It skips the address prefill in onCreate and the
     * delete-on-save prompt in savePerson.
     */
    private boolean bCreateFromTerritory;
    /**
     * Time in milliseconds of the last long press on the notes list. The item click listener
     * ignores a click that arrives less than 1000 ms after it.
     */
    private long time;
    /**
     * Unsaved-edit flag. It makes the back key and the home button ask whether to save, and it
     * shows the save bar.
     */
    private boolean bSomethingChanged;
    /**
     * Chooses the result code in saveAndFinish: 2 when the person's own data changed, RESULT_OK
     * otherwise. It also shows the save bar.
     */
    private boolean bPersonChanged;
    private TagGroup tagGroup;

    /**
     * Passes the layout id to MinistryAssistantActivity, which inflates it. Every flag starts
     * false and the adapter and person start null, so onCreate decides the state.
     */
    public PersonDialog() {
        super(R.layout.persondialog);
        mNfcAdapter = null;
        person = null;
        bShowEditDialog = false;
        bCreateNew = false;
        bCreateFromTerritory = false;
        time = 0;
        txtNeighbourhood = null;
        bSomethingChanged = false;
        bPersonChanged = false;
    }

    private TextView txtAddressFirstPage;
    private SlidingTabLayout mSlidingTabLayout;

    @Override
    protected void onResume() {
        // The consistency check runs before super.onResume so that it can act before the base
        // class resumes.
        ConsistancyChecks.restartIfImported(this);

        super.onResume();
    }

    @Override
    protected void onRestart() {
        // After the activity returns from the stopped state, the exception handler is installed
        // again and person is checked for null, because a static-heavy screen can come back with
        // its fields gone.
        ConsistancyChecks.installExceptionHandler();

        ConsistancyChecks.restartIfNull(person, this);

        super.onRestart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When the base class sets mbRestart, no setup happens after super.onCreate.
        super.onCreate(savedInstanceState);

        if (mbRestart)
            return;

        PerfToSD.start();
        // Both markers start at -1: mPersonKey means "not saved yet" and mInfoIndex means "no note
        // being edited".
        mPersonKey = -1;
        mInfoIndex = -1;
        Intent intent = getIntent();

        // A saved bundle has priority over the launch Intent, so rotation keeps the unsaved edits
        // and does not reload the record.
        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        } else {
            if (intent != null) {
                PerfToSD.lap("Before unwrap");
                // Resolution order: a parcelled "Person" wins, then "PersonID" loads the stored
                // record and works on the object from Person.clonePerson, then the shortcut action
                // creates an empty return visit. If none matches, person stays null.
                if (intent.hasExtra("Person"))
                    person = intent.getParcelableExtra("Person");
                else if (intent.hasExtra("PersonID")) {
                    Person savedPerson = MinistryManager.getInstance(realm).getPerson(realm, intent.getLongExtra("PersonID", 0));
                    person = Person.clonePerson(realm, savedPerson);
                } else if (intent.getAction() != null && intent.getAction().equals("fieldservice.action.addfromshortcut")) {
                    // A record started from the shortcut counts as new. It is marked as a return
                    // visit, so the savePerson check on status flags does not offer to delete it.
                    person = new Person();
                    person.setReturnVisit(true);
                    bShowEditDialog = true;
                    bCreateNew = true;
                    bCreateFromTerritory = false;
                }

                PerfToSD.lap("After unwrap");
                // These extras are read after the branches above and can overwrite their flags. A
                // "CreateNew" extra sets both bShowEditDialog and bCreateNew to its value.
                if (intent.hasExtra("CreatedFromTerritory"))
                    bCreateFromTerritory = intent.getBooleanExtra("CreatedFromTerritory", false);

                if (intent.hasExtra("CreateNew")) {
                    bShowEditDialog = intent.getBooleanExtra("CreateNew", false);
                    bCreateNew = bShowEditDialog;
                }

                // Only a new record that did not come from a territory is prefilled from the last
                // place PositionReceiver found.
                if (bCreateNew && !bCreateFromTerritory) {
                    String city = PositionReceiver.getFoundCity();
                    String number = PositionReceiver.getFoundAddressNumber();
                    String street = PositionReceiver.getFoundStreet();
                    String postal = PositionReceiver.getFoundPostal();

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                    boolean bNumberBeforeStreet = settings.getBoolean("checkNumberBeforeStreet", false);
                    if (city != null)
                        person.setCity(city);
                    // A missing house number clears the address even when a street is known. A
                    // number without a street leaves the address as it was.
                    if (number == null)
                        person.setAddress("");
                    else {
                        if (street != null && number != null) {
                            // Example: number "12" and street "Main St" give "12 Main St" when
                            // checkNumberBeforeStreet is on, and "Main St 12" otherwise.
                            if (bNumberBeforeStreet)
                                person.setAddress(String.format("%s %s", number, street));
                            else
                                person.setAddress(String.format("%s %s", street, number));
                        }
                    }
                    if (postal != null)
                        person.setPostalCode(postal);
                    // Called with the found city even when it is null. What happens then is up to
                    // MinistryManager.
                    MinistryManager.getInstance(realm).addCityIfNew(this, city);
                }
            }
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.titlePersonDialog);
        // The save/discard bar. It stays hidden until updateSaveButton sees a change flag.
        mlayoutButtons = findViewById(R.id.layoutSave);
        findViewById(R.id.btnDone).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                savePerson();
            }
        });
        // Discard drops the working copy and the collected sessions and finishes without
        // setResult, so nothing reaches Realm.
        findViewById(R.id.btnDiscard).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                person = null;
                mSessions = null;
                finish();
            }
        });

        // The adapter registers itself as page listener in its constructor. Pages, and with them
        // the view fields, exist only after the pager instantiates them.
        ViewPager myPager = (ViewPager) this.findViewById(R.id.viewpager);
        myPager.setAdapter(new ViewPagerAdapter(myPager));
        PerfToSD.lap("In the middle");
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setViewPager(myPager);
        mSlidingTabLayout.setSelectedIndicatorColors(ColorUtils.getAccentColor(this));

        // Return-visit time on entry, in epoch milliseconds, or 0 when none is set.
        // onActivityResult compares it after a visit is edited to decide whether the person itself
        // changed.
        if (person != null && person.getTimeForRV() != null)
            mlIncomingVisitTime = person.getTimeForRV().getTime();
        else
            mlIncomingVisitTime = 0;

        // This call is the one that takes effect after a restore, because restoreInstanceState
        // runs before mlayoutButtons is assigned.
        updateSaveButton();

        // A list restored from the bundle, or one still held by the static field, is kept. A new
        // list is made only when it is null.
        if(mSessions == null)
            mSessions = new ArrayList<ServiceSession>();
        if (bShowEditDialog) {
            // The flag is cleared before the editor starts, so a recreated activity does not open
            // it a second time.
            bShowEditDialog = false;
            Intent editintent = new Intent(this, EditPersonDialog.class);
            editintent.putExtra("Person", person);
            editintent.putExtra("CreateNew", bCreateNew);
            startActivityForResult(editintent, 0);
        }
        PerfToSD.stop("CreatePersonDialog");
        // NFC is set up last and needs no result. Its boolean return is ignored.
        setupNFC();
    }

    @SuppressLint("NewApi")
    private boolean setupNFC() {
        // The local variable hides the field of the same name. The field gets the same reference
        // on the next line.
        NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        this.mNfcAdapter = mNfcAdapter;
        if (mNfcAdapter == null) {
            return false;
        }

        final Activity context = this;
        // The callback is called at push time, so the message always reflects person as it is at
        // that moment, including unsaved edits.
        mNfcAdapter.setNdefPushMessageCallback(new NfcAdapter.CreateNdefMessageCallback() {

            @Override
            public NdefMessage createNdefMessage(NfcEvent event) {
                byte[] buffer = ShareUtils.getPersonAsBytes(realm, person);
                // When the export cannot be serialised, an alert Crouton is shown and null is
                // returned, which tells Android Beam to send nothing.
                if (buffer == null) {
                    Crouton.makeText(context, context.getString(R.string.strExportFail), Style.ALERT)
                            .show();
                    return null;
                }
                // A custom MIME record carries the exported bytes, so only an app that registers
                // that type can receive them.
                NdefRecord record = NdefRecord.createMime("application/vnd.maexportbin", buffer);
                return new NdefMessage(
                        new NdefRecord[]{record});
            }
        }, this);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (ConsistancyChecks.restartIfNull(person, this)){
            return super.onPrepareOptionsMenu(menu);
        }

        menu.clear();

        // Ids 9 (edit) and 23 (more actions) are the only action-bar items. The other ids only
        // appear in the popup from showPopup.
        MenuItemCompat.setShowAsAction(menu.add(0, 9, 0, getString(R.string.lblEdit)).setIcon(R.drawable.editbutton), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(
                menu.add(0, 23, 0, getString(R.string.lblAction)).setIcon(R.drawable.abs__ic_menu_moreoverflow_normal_holo_dark), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Anchors a popup on the view found under rid (23 from the options handler) and sends every
     * choice back into onOptionsItemSelected, so popup and action bar share one switch of item
     * ids. Entries depend on the current person: phone, mail, map and hide items only appear when
     * the matching data or state exists.
     */
    public void showPopup(int rid) {
        View v = findViewById(rid);

        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });
        boolean isLightTheme = ThemeManager.isLightTheme(this);
        // Each icon has a light and a dark drawable, and the "_dark" one is chosen for the light
        // theme. The pin entry uses this pattern too, with its default icon held in pinIcon.
        popup.getMenu().add(0, 10, 0,R.string.lblShare).setIcon(!isLightTheme ? R.drawable.ic_title_share_default : R.drawable.ic_title_share_default_dark );
        if (person.getCellPhone() != null && person.getCellPhone().length() > 0) {
            popup.getMenu().add(0, 11, 0, R.string.lblSendSMS2).setIcon(!isLightTheme ? R.drawable.ic_action_chat : R.drawable.ic_action_chat_dark);
            popup.getMenu().add(0, 12, 0, R.string.lblCallMobile).setIcon(!isLightTheme ? R.drawable.mnu_phone : R.drawable.mnu_phone_dark);
            // The messenger entry is added only when its package is installed on the device.
            // Otherwise the view intent for item 25 could not be handled.
            if (HelpFunctions.isPackageInstalled("com.whatsapp", this))
                popup.getMenu().add(0, 25, 0, "WhatsApp").setIcon(!isLightTheme ? R.drawable.whatsapp : R.drawable.whatsapp_dark);

        }
        if (person.getHomePhone() != null && person.getHomePhone().length() > 0) {
            popup.getMenu().add(0, 13, 0, R.string.lblCallHome).setIcon(!isLightTheme ? R.drawable.homephone : R.drawable.homephone_dark);
        }
        if (person.getEmail() != null && person.getEmail().length() > 0) {
            popup.getMenu().add(0, 18, 0, R.string.lblSendEmail).setIcon(!isLightTheme ? R.drawable.ic_action_email : R.drawable.ic_action_email_dark);
        }
        int pinIcon = R.drawable.ic_action_pin;
        if (person.isPinnedToFront()) {
            popup.getMenu().add(0, 20, 0, R.string.strUnPinToFirstPage).setIcon(isLightTheme ? R.drawable.ic_action_pin_dark : pinIcon);
        }
        else {
            popup.getMenu().add(0, 20, 0, R.string.strPinToFirstPage).setIcon(isLightTheme ? R.drawable.ic_action_pin_dark : pinIcon);
        }

        // Without a position only "tag address" (14) is offered. With one, show on map (16),
        // navigate (17) and remove tag (15) take its place.
        if (person.getPosition() == null)
            popup.getMenu().add(0, 14, 0, R.string.strTagAddress).setIcon(!isLightTheme ? R.drawable.mnu_addtag : R.drawable.mnu_addtag_dark);
        else {
            popup.getMenu().add(0, 16, 0, R.string.strShowOnMap).setIcon(!isLightTheme ? R.drawable.mapbutton : R.drawable.mapbutton_dark);
            popup.getMenu().add(0, 17, 0, R.string.strNavigateTo).setIcon(!isLightTheme ? R.drawable.navigateto_mnu : R.drawable.navigateto_mnu_dark);
            popup.getMenu().add(0, 15, 0, R.string.strRemoveTag).setIcon(!isLightTheme ? R.drawable.mappinremove_large_mnu : R.drawable.mappinremove_large_mnu_dark);
        }
        popup.getMenu().add(0, 19, 0, R.string.strExportToContacts).setIcon(!isLightTheme ? R.drawable.ic_action_person_export : R.drawable.ic_action_person_export_dark);
        if (!person.isHidden())
            popup.getMenu().add(0, 24, 0, R.string.strHidePerson).setIcon(!isLightTheme ? R.drawable.hide_white : R.drawable.hide_white_dark);
        else
            popup.getMenu().add(0, 24, 0, R.string.strShowPerson).setIcon(!isLightTheme ? R.drawable.unhide_white : R.drawable.unhide_white_dark);
        popup.getMenu().add(0, 22, 0,R.string.lblDelete).setIcon(!isLightTheme ? R.drawable.ic_action_discard_mnu : R.drawable.ic_action_discard_mnu_dark);
        popup.show();
        // MenuBuilder is an internal appcompat class, so its setter is only reached after the
        // instanceof check.
        if(popup.getMenu() instanceof MenuBuilder){
            MenuBuilder menuBuilder = (MenuBuilder)popup.getMenu();
            menuBuilder.setOptionalIconsVisible(true);
        }
        popup.show();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Same prompt as the back key in onKeyDown. "Yes" runs savePerson, which finishes
                // on its own unless it shows its delete prompt first.
                if (bSomethingChanged) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.strSaveChanges)).setCancelable(false)
                            .setPositiveButton(getString(R.string.strYes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    savePerson();
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                    }
                                }
                            })
                            .setNegativeButton(getString(R.string.strNo), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    person = null;
                                    mSessions = null;
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                    }
                                    finish();
                                }
                            });
                    builder.create().show();
                }
                else {
                    mSessions = null;
                    finish();
                }
                break;
            case 9: {
                // Editing an existing record passes no "CreateNew" extra. The result comes back as
                // request code 0.
                Intent editintent = new Intent(this, EditPersonDialog.class);
                editintent.putExtra("Person", person);
                startActivityForResult(editintent, 0);
                return true;
            }
            case 10: {
                // The item order fixes the which index used below: 0 text, 1 data, 2 vCard, 3
                // address only.
                CharSequence items[] = new CharSequence[]{getString(R.string.lblShareText), getString(R.string.lblShareData), getString(R.string.strAsvCard),
                        getString(R.string.strAddress)};
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.lblShare));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Example: a person named "Anna" gives the title "MA Export: Anna". With
                        // no name, the address is used. With neither, the title stays "MA Export".
                        StringBuilder title = new StringBuilder("MA Export");
                        if (person.getName() != null && person.getName().length() > 0) {
                            title.append(": ");
                            title.append(person.getName());
                        } else if (person.getAddress() != null && person.getAddress().length() > 0) {
                            title.append(": ");
                            title.append(person.getAddress());
                        }

                        if (which == 0)
                            ShareUtils.sendPersonAsText(PersonDialog.this, title.toString(), person);
                        else if (which == 1)
                            ShareUtils.sendPersonAsData(realm, PersonDialog.this, title.toString(), person);
                        else if (which == 2)
                            ShareUtils.sendPersonAsvCard(PersonDialog.this, title.toString(), person);
                        else {
                            // Builds the plain-text address. Example: name "Anna", address "Main
                            // St 12", suburb "North", city "Town" give "Anna\nMain St 12, North,
                            // Town". With an empty address, bSomethingAdded is false, so each
                            // later part starts a new line: "Anna\nNorth\nTown".
                            StringBuffer buffer = new StringBuffer();
                            boolean bSomethingAdded = true;
                            if (person.getName() != null && person.getName().length() > 0) {
                                buffer.append(person.getName());
                            }
                            if (person.getAddress() != null && person.getAddress().length() > 0) {
                                if (buffer.length() > 0)
                                    buffer.append("\n");
                                buffer.append(person.getAddress());
                            } else
                                bSomethingAdded = false;
                            if (person.getSuburb() != null && person.getSuburb().length() > 0) {
                                if (buffer.length() > 0) {
                                    if (bSomethingAdded)
                                        buffer.append(", ");
                                    else
                                        buffer.append("\n");
                                }
                                buffer.append(person.getSuburb());
                            }
                            if (person.getCity() != null && person.getCity().length() > 0) {
                                if (buffer.length() > 0) {
                                    if (bSomethingAdded)
                                        buffer.append(", ");
                                    else
                                        buffer.append("\n");
                                }
                                buffer.append(person.getCity());
                            }
                            // A known position is added on its own line as "Lat/Lng: <latitude>,
                            // <longitude>" using the default double formatting.
                            if (person.getPosition() != null) {
                                if (buffer.length() > 0)
                                    buffer.append("\n");
                                LatLng position = person.getPosition();
                                buffer.append("Lat/Lng: ");
                                buffer.append(position.latitude);
                                buffer.append(", ");
                                buffer.append(position.longitude);
                            }

                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_TEXT, buffer.toString());
                            shareIntent.setType("text/plain");
                            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.lblShare)));
                        }
                    }
                });
                builder.create().show();
                return true;
            }
            case 11: {
                // The "smsto:" scheme opens a messaging app addressed to the cell number. Items 12
                // and 13 use ACTION_DIAL, which only fills the dialer and does not place the call.
                Uri uri = Uri.parse("smsto:" + person.getCellPhone());
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(smsIntent);
                return true;
            }
            case 12: {
                Intent callintent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + person.getCellPhone()));
                startActivity(callintent);
                return true;
            }
            case 13: {
                Intent callintent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + person.getHomePhone()));
                startActivity(callintent);
                return true;
            }
            case 14: {
                // The generated dispatcher checks the location permission and then calls
                // tagPosition, showRationaleForPosition or showDeniedForPosition.
                PersonDialogPermissionsDispatcher.tagPositionWithPermissionCheck(this);
                return true;
            }
            case 15: {
                // Clears the position in the working copy and also passes null to
                // PositionUpdater.updateVisitPosition, then rebuilds the menu so that the tag item
                // returns.
                person.setPosition(null);
                PositionUpdater.updateVisitPosition(realm, null, person);
                supportInvalidateOptionsMenu();
                bSomethingChanged = true;
                updateSaveButton();
                return true;
            }
            case 16: {
                // The map screen gets the whole person. Its returned copy replaces the working one
                // in onActivityResult under request code 16.
                Intent mapIntent = new Intent(this, PersonMapDialog.class);
                mapIntent.putExtra("Person", person);
                startActivityForResult(mapIntent, 16);
                return true;
            }
            case 17:
                NavigationUtils.navigateTo(person.getPosition(), this);
                return true;
            case 18:
                sendEmail();
                return true;
            case 19: {
                exportPerson();
                return true;
            }
            case 20: {
                // Toggles the pin flag and resets NowCardListCreator's cached pinned visits, so
                // the first page rebuilds them.
                person.setPinnedToFront(!person.isPinnedToFront());
                bSomethingChanged = true;
                updateSaveButton();
                supportInvalidateOptionsMenu();
                NowCardListCreator.resetPinnedVisits();
                return true;
            }
            case 22: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Confirmation text example: address "Main St 12" and name "Anna" give "Main St
                // 12\nAnna" under the delete question.
                String message = new String();
                if (person.getAddress() != null && person.getAddress().length() > 0) {
                    message += person.getAddress();
                }
                if (person.getName() != null && person.getName().length() > 0) {
                    if (message.length() > 0) {
                        message += "\n";
                    }
                    message += person.getName();
                }
                builder.setMessage(getString(R.string.lblDeleteVisit) + "\n" + message).setCancelable(false)
                        .setPositiveButton(getString(R.string.lblDeleteYes), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                long perId = -1;
                                // Finds the stored person with the same id. If a territory Visit
                                // points to it through "houseHolder", the person is kept with
                                // every status flag cleared, priority 0 and that visit set to type
                                // 3. Otherwise the person is removed. When no stored person
                                // matches, nothing is deleted.
                                for (Person storedPerson : MinistryManager.getInstance(realm).getPersons(realm)) {
                                    if (storedPerson.getId() == person.getId()) {
                                        perId = storedPerson.getId();
                                        final Visit territoryVisit = realm.where(Visit.class).equalTo("houseHolder", perId). findFirst();
                                       boolean isVisit = false;
                                        if (territoryVisit != null) {
                                            // Keep the territory visit, only clear the person's status
                                            RealmHelper.write(new RealmHelper.Writer() {
                                                @Override
                                                public void write() {
                                                    storedPerson.setInterested(false);
                                                    storedPerson.setReturnVisit(false);
                                                    storedPerson.setBibleStudy(false);
                                                    storedPerson.setMagazineRoute(false);
                                                    storedPerson.setFavorite(false);
                                                    storedPerson.setPriority(0);
                                                    territoryVisit.setType(3);
                                                }
                                            });
                                            isVisit = true;
                                        }
                                        if (!isVisit) {
                                            MinistryManager.getInstance(realm).removePerson(PersonDialog.this, realm, perId);
                                        }
                                        break;
                                    }
                                }

                                // Whatever the branch, the study count and report widget are
                                // refreshed and result code 2 is returned with mPersonKey, so the
                                // caller reloads its list.
                                HelpFunctions.updateNumberOfStudies(realm, getBaseContext());
                                HelpFunctions.updateReportWidget(PersonDialog.this);
                                Intent intent = new Intent();
                                intent.putExtra("PersonID", mPersonKey);
                                setResult(2, intent);
                                mSessions = null;
                                finish();
                            }
                        }).setNegativeButton(getString(R.string.lblDeleteNo), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
                return true;
            }
            case 23: {
                // Opens the popup and then falls through to the super call, because the case
                // breaks instead of returning.
                showPopup(23);
                break;
            }
            case 24: {
                // Hiding changes the person itself, so bPersonChanged is set too and the caller
                // receives result code 2.
                person.setHidden(!person.isHidden());
                bSomethingChanged = true;
                bPersonChanged = true;
                updateSaveButton();
                supportInvalidateOptionsMenu();
                return true;
            }
            case 25: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the messenger's web link for the cell number as it is stored, without
                // formatting.
                intent.setData(Uri.parse("http://api.whatsapp.com/send?phone=" + person.getCellPhone()));
                startActivity(intent);
                return true;
            }
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    void tagPosition() {
        PositionUpdater.showUpdatePositionDialog(realm, person, this, new PositionUpdater.PositionFoundListener() {
            @Override
            public void onPositionFound(LatLng position) {
                bSomethingChanged = true;
                person.setPosition(position);
                updateSaveButton();
                supportInvalidateOptionsMenu();
            }
        });
    }

    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
    void showRationaleForPosition(final PermissionRequest request) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.positionPermissionNeeded).setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        request.cancel();
                    }
                });
        builder.create().show();
    }

    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    void showDeniedForPosition() {
        LogToSD.write("Permission denied", "ACCESS_FINE_LOCATION");
        Toast.makeText(this, getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();
    }

    /**
     * Each status icon is reset to its disabled drawable and then tinted with the accent colour
     * when its flag is set, or has its filter cleared otherwise. The null checks are needed
     * because the icons exist only after page 0 is built.
     */
    private void setupStatusButtons() {
        if (imgRV != null) {
            imgRV.setImageResource(R.drawable.returnvisitlargedisabled);
            if (person.isReturnVisit())
                ColorUtils.tintImage(imgRV, ColorUtils.getAccentColor(this));
            else
                imgRV.clearColorFilter();
        }
        if (imgStudy != null) {
            imgStudy.setImageResource(R.drawable.studydisabled);
            if (person.isBibleStudy())
                ColorUtils.tintImage(imgStudy, ColorUtils.getAccentColor(this));
            else
                imgStudy.clearColorFilter();
        }
        if (imgMagRoute != null) {
            imgMagRoute.setImageResource((R.drawable.magroutedisabled));
            if (person.isMagazineRoute())
                ColorUtils.tintImage(imgMagRoute, ColorUtils.getAccentColor(this));
            else
                imgMagRoute.clearColorFilter();
        }
        if (imgFav != null) {
            imgFav.setImageResource(R.drawable.favoritelargedisabled);
            if (person.isFavorite())
                ColorUtils.tintImage(imgFav, ColorUtils.getAccentColor(this));
            else
                imgFav.clearColorFilter();
        }
        if (imgPriority != null) {
            // Priorities 0 to 3 have their own drawables. Any other value keeps the image that was
            // there before.
            switch (person.getPriority()) {
                case 0:
                    imgPriority.setImageResource(R.drawable.priority0);
                    break;
                case 1:
                    imgPriority.setImageResource(R.drawable.priority1);
                    break;
                case 2:
                    imgPriority.setImageResource(R.drawable.priority2);
                    break;
                case 3:
                    imgPriority.setImageResource(R.drawable.priority3);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * mlIncomingVisitTime holds the return-visit time seen in onCreate, or 0.
     */
    private View mlayoutButtons;
    private long mlIncomingVisitTime;


    /**
     * Builds page 0: header with name, address, age and gender, status icons, priority, and the
     * notes list with its floating add button. Every view reference it stores is later refreshed
     * by setPersonInfo.
     */
    private View setupFragment1() {
        // With a null root, the attach flag has no effect and the inflated layout itself is
        // returned, so the pager adds it later.
        View fragment1 = getLayoutInflater().inflate(R.layout.persondlgfragment1, null, true);
        lstPersonNotes = (ListView) fragment1.findViewById(R.id.lstPersonNotes);
        View empty = fragment1.findViewById(R.id.EmptyPersonNotesText);
        lstPersonNotes.setEmptyView(empty);
        final Fab fabFragment1 = (Fab) fragment1.findViewById(R.id.fabbutton);

        imgGender = (ImageView) fragment1.findViewById(R.id.imgGender);
        txtName = (TextView) fragment1.findViewById(R.id.txtName);

        txtAddressFirstPage = (TextView) fragment1.findViewById(R.id.txtAddress);

        imgRV = (ImageView) fragment1.findViewById(R.id.imgRetVisit);
        imgStudy = (ImageView) fragment1.findViewById(R.id.imgStudy);
        imgMagRoute = (ImageView) fragment1.findViewById(R.id.imgMagRoute);
        imgFav = (ImageView) fragment1.findViewById(R.id.imgFavorite);
        imgPriority = (ImageView) fragment1.findViewById(R.id.imgPriority);
        View typeLayout = fragment1.findViewById(R.id.TypeLayout);
        View priLayout = fragment1.findViewById(R.id.lblPriority);

        fabFragment1.setColor(ColorUtils.getFabColor(this));
        fabFragment1.setDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.add_visit));
        fabFragment1.listenTo(lstPersonNotes);

        // The empty-list placeholder and the floating button both open the add-visit dialog with
        // no tagging request.
        empty.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openAddVisitDialog(false);

            }
        });

        typeLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SetPersonVisitTypeDlg dlg = new SetPersonVisitTypeDlg();
                // The type dialog returns all four flags together, and each one overwrites the
                // working copy. bPersonChanged makes the caller reload through result code 2.
                dlg.setListener(new SetPersonVisitTypeDlg.OnSetTypeChangedListener() {
                    @Override
                    public void onSetTypeChanged(boolean bRV, boolean bFav, boolean bStudy, boolean bMag) {
                        person.setReturnVisit(bRV);
                        person.setBibleStudy(bStudy);
                        person.setFavorite(bFav);
                        person.setMagazineRoute(bMag);
                        setPersonInfo();
                        bSomethingChanged = true;
                        updateSaveButton();
                        bPersonChanged = true;

                    }
                });
                dlg.setVisitType(person);
                try {
                    dlg.show(getSupportFragmentManager(), "fragment_set_type");
                } catch (IllegalStateException ex) {
                    LogToSD.write(ex.getMessage(), HelpFunctions.getStackTrace(ex));
                }
            }
        });
        // One listener is shared by the priority icon and its label, so either one opens the same
        // dialog.
        View.OnClickListener prioList = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SetPersonPriorityDlg dlg = new SetPersonPriorityDlg();
                dlg.setListener(new SetPersonPriorityDlg.OnPriorityChangedListener() {
                    @Override
                    public void onPriorityChanged(int nPriority) {
                        person.setPriority(nPriority);
                        setPersonInfo();
                        bSomethingChanged = true;
                        updateSaveButton();
                        bPersonChanged = true;
                    }
                });
                dlg.setPriority(person.getPriority());
                dlg.show(getSupportFragmentManager(), "fragment_set_prio");
            }
        };
        imgPriority.setOnClickListener(prioList);
        priLayout.setOnClickListener(prioList);
        txtAge = (TextView) fragment1.findViewById(R.id.txtAge);

        // Moves the notes out of person only when no list exists yet, so a list restored from the
        // bundle is not overwritten. The person's own list is cleared, and savePerson puts
        // mlstPersonInfo back with setInfo.
        if (person != null && (mlstPersonInfo == null || mlstPersonInfo.isEmpty())) {
            if (person.getInfo() != null && !person.getInfo().isEmpty()){
                mlstPersonInfo = new ArrayList<VisitInfo>();
                mlstPersonInfo.addAll(person.getInfo());
                person.clearVisitInfoList();
            }
        }

        fabFragment1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                openAddVisitDialog(false);
            }

        });

        // Without a person, the page stays as inflated.
        if (person != null) {
            setPersonInfo();
            setupStatusButtons();
        }
        return fragment1;
    }

    /**
     * Builds page 1: return-visit date, study publication and continuation, magazine route, best
     * visiting times and custom tags. Each row opens its own editor, and the result is drawn again
     * through setPersonInfo.
     */
    private View setupFragment2() {
        View fragment2 = getLayoutInflater().inflate(R.layout.persondlgfragment2, null, true);


        txtTimeForRV = (TextView) fragment2.findViewById(R.id.strTimeForRV);
        txtPublicationToStudy = (TextView) fragment2.findViewById(R.id.txtPublication);
        txtContinue = (TextView) fragment2.findViewById(R.id.strContinue);
        viewMagazineHeader = (MagazineRouteView) fragment2.findViewById(R.id.magazineRouteHeader);
        viewMagazineItem = (MagazineRouteView) fragment2.findViewById(R.id.magazineRouteItem);
        viewMagazineHeader.setIsHeader(true);
        tagGroup = (TagGroup) fragment2.findViewById(R.id.tag_group);
        clearReturnVistDate = fragment2.findViewById(R.id.clearReturnVisitDate);
        clearReturnVistDate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Removes only the date from the working copy. The clear button itself is hidden
                // again by setPersonInfo.
                person.setTimeForRV(null);
                setPersonInfo();
                bSomethingChanged = true;
                updateSaveButton();
            }
        });
        txtVisitHours = (TextView) fragment2.findViewById(R.id.strBestTimeForVisit);
        txtVisitHours.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialogs(4);
            }
        });
        txtTimeForRV.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The calendar screen gets this same Person object through a static field instead
                // of a parcelled copy. Request code 2 then only redraws and marks a change.
                Intent intent = new Intent(PersonDialog.this, AddToCalendarDlg.class);
                AddToCalendarDlg.mPerson = person;
                startActivityForResult(intent, 2);
            }
        });
        // Header and item of the magazine route both open dialog 3 in showDialogs.
        viewMagazineItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialogs(3);
            }
        });
        viewMagazineHeader.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialogs(3);
            }
        });

        txtPublicationToStudy.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showBibleStudyDialog();
            }
        });
        txtContinue.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showBibleStudyDialog();
            }
        });

        if (person != null)
            setPersonInfo();

        // Clicking any tag opens the full tag editor with the current set. The chosen list comes
        // back through onTagsSet.
        tagGroup.setOnTagClickListener(new TagGroup.OnTagClickListener() {
            @Override
            public void onTagClick(String tag) {
                AddCustomTagDialog dlg = new AddCustomTagDialog();
                Bundle bundle = new Bundle();
                ArrayList<String> tagSet = new ArrayList<>();
                tagSet.addAll(person.getCustomTagsSet());
                bundle.putStringArrayList("TagsSet", tagSet);
                dlg.setArguments(bundle);
                dlg.show(getSupportFragmentManager(),"addtags");
            }
        });

        // Returning false from onAppend lets TagGroup add nothing here. A deletion changes only
        // the TagGroup, and saveAndFinish later reads the tags from it.
        tagGroup.setOnTagChangeListener(new TagGroup.OnTagChangeListener() {
            @Override
            public boolean onAppend(TagGroup tagGroup, String tag) {
                return false;
            }

            @Override
            public void onDelete(TagGroup tagGroup, String tag) {
                bSomethingChanged = true;
                updateSaveButton();
            }
        });

        setupCustomTags();

        return fragment2;
    }

    /**
     * Copies the person's tag set into a list for TagGroup. With no person, the group is cleared.
     */
    private void setupCustomTags() {
        List<String> tags = new ArrayList<String>();
        if (person != null) {
            tags.addAll(person.getCustomTagsSet());
        }
        tagGroup.setTags(tags);
    }

    /**
     * Builds page 2 with phones, mail, languages, country, general notes and the full address. The
     * video-phone row is made visible only when checkShowVideoPhone is on.
     */
    private View setupFragment3() {
        View fragment3 = getLayoutInflater().inflate(R.layout.persondlgfragment3, null, true);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        boolean checkShowVideoPhone = settings.getBoolean("checkShowVideoPhone", false);

        txtPhone = (TextView) fragment3.findViewById(R.id.strMobile);
        txtPhoneHome = (TextView) fragment3.findViewById(R.id.strPhone);
        txtVideoPhone = (TextView) fragment3.findViewById(R.id.strVideo);
        ImageView img_Video = (ImageView) fragment3.findViewById(R.id.imgVideo);
        if (checkShowVideoPhone) {
            img_Video.setVisibility(View.VISIBLE);
            txtVideoPhone.setVisibility(View.VISIBLE);
        }
        txtMail = (TextView) fragment3.findViewById(R.id.strEmail);
        txtLanguages = (TextView) fragment3.findViewById(R.id.strLanguageInfo);
        txtMotherTongue = (TextView) fragment3.findViewById(R.id.strMotherTongue);
        txtCountry = (TextView) fragment3.findViewById(R.id.strLand);
        txtGeneral = (TextView) fragment3.findViewById(R.id.strGeneralInfo);
        txtAddress = (TextView) fragment3.findViewById(R.id.strAddress);
        txtNeighbourhood = (TextView) fragment3.findViewById(R.id.strCity);

        if (person != null)
            setPersonInfo();

        return fragment3;
    }

    /**
     * Redraws every bound view from person and is called after almost every edit. Each block is
     * guarded because only the pages the pager has built have views. It also replaces the notes
     * adapter and redraws the status icons and gender image.
     */
    private void setPersonInfo() {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        boolean checkGpsAsMinutes = settings.getBoolean("checkGpsAsMinutes", false);
        // Navigation uses the stored position when there is one. Otherwise it uses the text
        // "<address> <city>", for example "Main St 12 Town".
        View.OnClickListener navi = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (person.getPosition() != null) {
                    NavigationUtils.navigateTo(person.getPosition(), PersonDialog.this);
                } else {
                    NavigationUtils.navigateTo(person.getAddress() + " " + person.getCity(), PersonDialog.this);
                }
            }
        };

        // The header shows the name and edits it on click. Without a name it shows the address
        // with the apartment, for example "Main St 12 (3b)", and edits the address instead. With
        // neither it is empty and keeps its previous click listener.
        if (txtName != null) {
            if (person.getName() != null && person.getName().length() > 0) {
                txtName.setText(person.getName());
                txtName.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Dialog dialog = new Dialog(PersonDialog.this);
                        dialog.setContentView(R.layout.inputdialog);
                        dialog.setTitle(getString(R.string.lblEditName));

                        final EditText text = (EditText) dialog.findViewById(R.id.inputText);
                        text.setText(person.getName());
                        Button btn = (Button) dialog.findViewById(R.id.btnOK);
                        btn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Stores the text as typed. An empty entry is allowed, and on the
                                // next redraw the header then falls back to the address.
                                person.setName(text.getText().toString());

                                setPersonInfo();
                                bSomethingChanged = true;
                                bPersonChanged = true;
                                updateSaveButton();
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                });
            } else {
                if (person.getAddress() != null && person.getAddress().length() > 0) {
                    if (person.getApartment() != null && person.getApartment().length() > 0)
                        txtName.setText(person.getAddress() + " (" + person.getApartment() + ")");
                    else
                        txtName.setText(person.getAddress());
                    txtName.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Dialog dialog = new Dialog(PersonDialog.this);
                            dialog.setContentView(R.layout.inputdialog);
                            dialog.setTitle(getString(R.string.strAddress));

                            final EditText text = (EditText) dialog.findViewById(R.id.inputText);
                            text.setText(person.getAddress());
                            text.setHint(getString(R.string.strAddress));
                            Button btn = (Button) dialog.findViewById(R.id.btnOK);
                            btn.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    person.setAddress(text.getText().toString());

                                    setPersonInfo();
                                    bSomethingChanged = true;
                                    bPersonChanged = true;
                                    updateSaveButton();
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    });
                } else
                    txtName.setText("");
            }
        }

        // The second header line shows the address only when a name is also present. Otherwise the
        // address is already the header.
        if (txtAddressFirstPage != null) {
            if ((person.getName() != null && person.getName().length() > 0) && (person.getAddress() != null && person.getAddress().length() > 0)) {
                if (person.getApartment() != null && person.getApartment().length() > 0)
                    txtAddressFirstPage.setText(person.getAddress() + " (" + person.getApartment() + ")");
                else
                    txtAddressFirstPage.setText(person.getAddress());
                txtAddressFirstPage.setVisibility(View.VISIBLE);
                txtAddressFirstPage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Dialog dialog = new Dialog(PersonDialog.this);
                        dialog.setContentView(R.layout.inputdialog);
                        dialog.setTitle(getString(R.string.strAddress));

                        final EditText text = (EditText) dialog.findViewById(R.id.inputText);
                        text.setText(person.getAddress());
                        text.setHint(getString(R.string.strAddress));
                        Button btn = (Button) dialog.findViewById(R.id.btnOK);
                        btn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                person.setAddress(text.getText().toString());

                                setPersonInfo();
                                bSomethingChanged = true;
                                bPersonChanged = true;
                                updateSaveButton();
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                });
            } else
                txtAddressFirstPage.setVisibility(View.GONE);
        }
        // Page 2 address with the apartment and, when tagged, the coordinates on a new line.
        // Example: latitude 52.52 and longitude 13.40495 give "(52.5200; 13.4050)". %.4f uses the
        // default locale, so the separator may be a comma. Tapping starts navigation.
        if (txtAddress != null) {
            if (person.getAddress() != null && person.getAddress().length() > 0)
            {
                String msg = person.getAddress();
                if (person.getApartment() != null && person.getApartment().length() > 0)
                    msg += " (" + person.getApartment() + ")";

                if (person.getPosition() != null) {
                    // checkGpsAsMinutes switches to the degree notation that PositionUtils
                    // produces.
                    if (checkGpsAsMinutes)
                        msg += "\n(" + PositionUtils.getGPSCoordinatesAsDegrees(person.getPosition().latitude, person.getPosition().longitude) + ")";
                    else
                        msg += "\n(" + String.format("%.4f", person.getPosition().latitude) + "; "
                                + String.format("%.4f", person.getPosition().longitude) + ")";
                }
                txtAddress.setText(msg);
                txtAddress.setVisibility(View.VISIBLE);

                txtAddress.setOnClickListener(navi);

            } else
                txtAddress.setVisibility(View.GONE);
        }
        if (txtNeighbourhood != null) {
            StringBuilder city = new StringBuilder();
            // After a postal code the city follows with a space instead of a comma. Example:
            // suburb "North", postal "12345", city "Town" give "North, 12345 Town", and without
            // the postal code "North, Town".
            boolean needComma = true;
            if (person.getSuburb() != null && person.getSuburb().length() > 0) {
                city.append(person.getSuburb());
            }
            if (person.getPostalCode() != null && person.getPostalCode().length() > 0) {
                if (city.length() > 0)
                    city.append(", ");
                city.append(person.getPostalCode());
                needComma = false;
            }
            if (person.getCity() != null && person.getCity().length() > 0) {
                if (city.length() > 0)
                    city.append(needComma ? ", " : " ");
                city.append(person.getCity());
            }
            if (city != null && city.length() > 0) {
                txtNeighbourhood.setText(city.toString());
                txtNeighbourhood.setVisibility(View.VISIBLE);
            } else
                txtNeighbourhood.setVisibility(View.GONE);
        }
        if (txtTimeForRV != null) {
            if (person.getTimeForRV() != null) {
                // Short date and short time joined with " - ", both in the device locale.
                // INVISIBLE on the clear button keeps its space in the layout, so the row does not
                // shift.
                txtTimeForRV.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(person.getTimeForRV()) + " - "
                        + DateFormat.getTimeInstance(DateFormat.SHORT).format(person.getTimeForRV()));
                clearReturnVistDate.setVisibility(View.VISIBLE);
            }
            else {
                txtTimeForRV.setText(getString(R.string.lblNotSet));
                clearReturnVistDate.setVisibility(View.INVISIBLE);
            }
        }
        // Empty study fields show the "not set" text so that the row stays tappable.
        if (txtPublicationToStudy != null) {
            if (person.getStudyPublication() != null && person.getStudyPublication().length() > 0)
                txtPublicationToStudy.setText(person.getStudyPublication());
            else
                txtPublicationToStudy.setText(getString(R.string.lblNotSet));
        }
        if (txtContinue != null) {
            if (person.getContinueStudy() != null && person.getContinueStudy().length() > 0)
                txtContinue.setText(person.getContinueStudy());
            else
                txtContinue.setText(getString(R.string.lblNotSet));
        }
        if (viewMagazineHeader != null) {
            viewMagazineHeader.displayName(false);
        }
        if (viewMagazineItem != null) {
            // The item view draws the person's months. The header view is only told to hide its
            // name.
            viewMagazineItem.setMagazineMap(person.getMagazineRouteMap());
            viewMagazineItem.displayName(false);
        }
        if (txtVisitHours != null) {
            // Lists the chosen times in a fixed order, parts of the day first and then weekdays,
            // separated by ", ". Example: morning and Monday give "<morning>, <Monday>" from the
            // string resources.
            if (person != null && person.hasVisitTimeSet()) {
                StringBuilder bld = new StringBuilder();
                if (person.visitMorning()) {
                    bld.append(getString(R.string.strMorning));
                }
                if (person.visitDay()) {
                    if (bld.length() > 0) {
                        bld.append(", ");
                    }
                    bld.append(getString(R.string.strDay));
                }
                if (person.visitEvening()) {
                    if (bld.length() > 0) {
                        bld.append(", ");
                    }
                    bld.append(getString(R.string.strEvening));
                }
                if (person.visitWeekend()) {
                    if (bld.length() > 0)
                        bld.append(", ");
                    bld.append(getString(R.string.strWeekend));
                }
                if (person.visitMonday()) {
                    if (bld.length() > 0)
                        bld.append(", ");
                    bld.append(getString(R.string.strMonday));
                }
                if (person.visitTuesday()) {
                    if (bld.length() > 0)
                        bld.append(", ");
                    bld.append(getString(R.string.strTuesday));
                }
                if (person.visitWednesday()) {
                    if (bld.length() > 0)
                        bld.append(", ");
                    bld.append(getString(R.string.strWednesday));
                }
                if (person.visitThursday()) {
                    if (bld.length() > 0)
                        bld.append(", ");
                    bld.append(getString(R.string.strThursday));
                }
                if (person.visitFriday()) {
                    if (bld.length() > 0)
                        bld.append(", ");
                    bld.append(getString(R.string.strFriday));
                }
                if (person.visitSaturday()) {
                    if (bld.length() > 0)
                        bld.append(", ");
                    bld.append(getString(R.string.strSaturday));
                }
                if (person.visitSunday()) {
                    if (bld.length() > 0)
                        bld.append(", ");
                    bld.append(getString(R.string.strSunday));
                }
                txtVisitHours.setText(bld.toString());
            } else
                txtVisitHours.setText(getString(R.string.lblNotSet));
        }
        // A cell number is shown formatted and opens the quick-action menu. Without one, the text
        // and the listener are both cleared.
        if (txtPhone != null && person.getCellPhone() != null && person.getCellPhone().length() > 0) {
            txtPhone.setText(
                    HelpFunctions.formatPhoneNumber(person.getCellPhone()));
            txtPhone.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showQuickAction(v);
                }
            });
        } else if (txtPhone != null) {
            txtPhone.setText("");
            txtPhone.setOnClickListener(null);
        }
        // Home and video numbers set text and a dial listener only when present. A failed dial
        // start is caught and ignored.
        if (txtPhoneHome != null && person.getHomePhone() != null && person.getHomePhone().length() > 0) {
            txtPhoneHome.setText(
                    HelpFunctions.formatPhoneNumber(person.getHomePhone()));
            txtPhoneHome.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent callintent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + person.getHomePhone()));
                        startActivity(callintent);
                    } catch (Exception ex) {

                    }
                }
            });
        }
        if (txtVideoPhone != null && person.getVideoPhone() != null && person.getVideoPhone().length() > 0) {
            txtVideoPhone.setText(
                    HelpFunctions.formatPhoneNumber(person.getVideoPhone()));
            txtVideoPhone.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent callintent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + person.getVideoPhone()));
                        startActivity(callintent);
                    } catch (Exception ex) {

                    }
                }
            });
        }
        // Mail works like the cell number: shown and tied to sendEmail, or cleared along with its
        // listener.
        if (txtMail != null && person.getEmail() != null && person.getEmail().length() > 0) {
            txtMail.setText(person.getEmail());
            txtMail.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    sendEmail();
                }
            });
        } else if (txtMail != null) {
            txtMail.setText("");
            txtMail.setOnClickListener(null);
        }
        if (txtLanguages != null && person.getLanguages() != null && person.getLanguages().length() > 0)
            txtLanguages.setText(person.getLanguages());
        else if (txtLanguages != null)
            txtLanguages.setText("");
        // Mother tongue, country and general info are only written when non-empty, so they keep
        // their previous text otherwise.
        if (txtMotherTongue != null && person.getMotherTounge() != null && person.getMotherTounge().length() > 0)
            txtMotherTongue.setText(person.getMotherTounge());
        if (txtCountry != null && person.getCountry() != null && person.getCountry().length() > 0) {
            txtCountry.setText(person.getCountry());
            // A known country also ties the page-2 address line to navigation.
            txtAddress.setOnClickListener(navi);
        }
        if (txtGeneral != null && person.getGeneralInfo() != null && person.getGeneralInfo().length() > 0)
            txtGeneral.setText(person.getGeneralInfo());
        if (txtAge != null) {
            // Age 0 or below hides the field. Example: 42 shows "42 <years>".
            if (person.getAge() > 0) {
                txtAge.setText(String.format("%d %s", person.getAge(), getString(R.string.strYears)));
                txtAge.setVisibility(View.VISIBLE);
            } else {
                txtAge.setVisibility(View.GONE);
            }
        }
        populateInfoList();
        setupStatusButtons();
        if (imgGender != null && person != null)
            imgGender.setImageResource(UIHelpers.getHouseholderImage(person));
    }

    /**
     * Id 3 opens the magazine-route dialog and id 4 the best-visit-time dialog. Both report
     * through the listener fields below, and nothing happens without a person.
     */
    protected void showDialogs(int id) {
        if (id == 3) {
            if (person != null) {
                MagazineRouteDlg dlg = new MagazineRouteDlg(this, mSetMonthListener,
                        person.getMagazineRouteMap());
                dlg.show();
            }
        }
        if (id == 4) {
            if (person != null) {
                BestTimeForVisit visitDialog = new BestTimeForVisit(this, mSetBestTimeListener,
                        person.getBestVisitTime());
                visitDialog.show();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        outState.putBoolean("Changed", bSomethingChanged);
        // Every flag, the working copy, the notes, the session list and the index of the note
        // being edited go into the bundle under the keys that restoreInstanceState reads.
        outState.putBoolean("PersonChanged", bPersonChanged);
        outState.putParcelableArrayList("ItemList", mlstPersonInfo);
        outState.putParcelable("Person", person);
        outState.putLong("PersonID", mPersonKey);
        outState.putBoolean("CreateNew", bCreateNew);
        outState.putBoolean("CreatedFromTerritory", bCreateFromTerritory);
        outState.putBoolean("ShowDlg", bShowEditDialog);
        outState.putInt("InfoIx", mInfoIndex);
        outState.putParcelableArrayList("ServiceSession", mSessions);
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads the keys written by onSaveInstanceState. onCreate calls it before the save bar is
     * looked up, so the updateSaveButton call here finds no bar and changes nothing.
     */
    public void restoreInstanceState(Bundle savedInstanceState) {
        bSomethingChanged = savedInstanceState.getBoolean("Changed");
        bPersonChanged = savedInstanceState.getBoolean("PersonChanged");
        mlstPersonInfo = savedInstanceState.getParcelableArrayList("ItemList");
        person = savedInstanceState.getParcelable("Person");
        mPersonKey = savedInstanceState.getLong("PersonID");
        bCreateNew = savedInstanceState.getBoolean("CreateNew");
        bCreateFromTerritory = savedInstanceState.getBoolean("CreatedFromTerritory");
        bShowEditDialog = savedInstanceState.getBoolean("ShowDlg");
        mInfoIndex = savedInstanceState.getInt("InfoIx");
        mSessions = savedInstanceState.getParcelableArrayList("ServiceSession");

        updateSaveButton();
    }

    /**
     * Gives the list a new adapter over mlstPersonInfo on each call, which may be null because the
     * adapter counts null as empty. Tapping a note opens it for editing under request code 1.
     */
    private void populateInfoList() {
        PersonInfoListAdapter adapter = new PersonInfoListAdapter(this, R.layout.personlist, mlstPersonInfo);
        if (lstPersonNotes != null) {
            lstPersonNotes.setAdapter(adapter);
            registerForContextMenu(lstPersonNotes);
            lstPersonNotes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Ignore the click that directly follows a long press
                    if (System.currentTimeMillis() - time < 1000)
                        return;
                    // The adapter's item id is the position, so mInfoIndex is the index into
                    // mlstPersonInfo that onActivityResult later replaces.
                    mInfoIndex = (int) id;
                    Intent editIntent = new Intent(PersonDialog.this, EditVisitDialog.class);
                    editIntent.putExtra("VisitInfo", mlstPersonInfo.get(mInfoIndex));
                    editIntent.putExtra("IsEditing", true);
                    editIntent.putExtra("Person", person);
                    // An empty session goes along, and the editor returns it filled or empty. Only
                    // non-empty ones are filed by saveAndFinish.
                    editIntent.putExtra("ServiceSession", new ServiceSession());
                    startActivityForResult(editIntent, 1);
                }
            });
        }
    }

    /**
     * Index of the note being edited, or -1 when a new note is being added. Kept in the bundle as
     * "InfoIx".
     */
    private int mInfoIndex;

    /**
     * Caches the row's child views in the row's tag, so recycled rows skip the findViewById calls.
     */
    static class PersonInfoViewHolder {

        TextView strYears;
        TextView strVisitInfo;
        TextView strTitle;
        TextView strScriptures;
        TextView strPublications;
        TextView strMovies;
        TextView strNextTime;
        ImageView imgHouseHolder;
        View viewVisit;
        View viewScripture;
        View viewPublication;
        View viewMovies;
        View viewNextTime;
    }

    /**
     * Wraps the same list object that mlstPersonInfo refers to, so removals and replacements made
     * on mlstPersonInfo show up after notifyDataSetChanged without a new adapter.
     */
    private class PersonInfoListAdapter extends ArrayAdapter<VisitInfo> {

        private List<VisitInfo> mInfo;
        int mLayoutID;
        private Activity mContext;

        public PersonInfoListAdapter(Activity context, int layoutID, List<VisitInfo> list) {
            super(context, layoutID, list);
            this.mInfo = list;
            mLayoutID = layoutID;
            mContext = context;
        }

        @Override
        public int getCount() {
            if (mInfo == null)
                return 0;
            return mInfo.size();
        }

        @Override
        public VisitInfo getItem(int position) {
            return mInfo.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles convertView when given and fills it from the note at this position. Any
         * exception while binding is logged to the SD log and the row is returned partly filled,
         * not thrown.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View convertView = view;
            try {
                PersonInfoViewHolder holder;
                if (convertView == null) {
                    holder = new PersonInfoViewHolder();
                    convertView = mContext.getLayoutInflater().inflate(mLayoutID, null, true);
                    holder.strVisitInfo = (TextView) convertView.findViewById(R.id.txtPersonInfo);
                    holder.strScriptures = (TextView) convertView.findViewById(R.id.txtBibleText);
                    holder.strPublications = (TextView) convertView.findViewById(R.id.txtPublication);
                    holder.strMovies = (TextView) convertView.findViewById(R.id.txtMovies);
                    holder.strNextTime = (TextView) convertView.findViewById(R.id.txtNextTime);
                    holder.strTitle = (TextView) convertView.findViewById(R.id.lblDate);
                    holder.strYears = (TextView) convertView.findViewById(R.id.lblYear);
                    holder.imgHouseHolder = (ImageView) convertView.findViewById(R.id.imgHouseholder);
                    holder.viewVisit = convertView.findViewById(R.id.layoutVisitInfo);
                    holder.viewScripture = convertView.findViewById(R.id.layoutBibleText);
                    holder.viewPublication = convertView.findViewById(R.id.layoutPublication);
                    holder.viewMovies = convertView.findViewById(R.id.layoutMovies);
                    holder.viewNextTime = convertView.findViewById(R.id.layoutNextTime);
                    convertView.setTag(holder);
                } else
                    holder = (PersonInfoViewHolder) convertView.getTag();

                VisitInfo info = mInfo.get(position);

                // A note with a visit type shows that type's icon without an age. Otherwise a
                // householder type other than 4 shows the householder icon with the age, and type
                // 4 hides both.
                if (info.hasVisitType()) {
                    holder.strYears.setVisibility(View.GONE);
                    holder.imgHouseHolder.setVisibility(View.VISIBLE);
                    holder.imgHouseHolder.setImageResource(getVisitTypeImage(info.getVisitType()));
                } else if (info.getType() != 4) {
                    holder.strYears.setVisibility(View.VISIBLE);
                    holder.imgHouseHolder.setVisibility(View.VISIBLE);
                    holder.imgHouseHolder.setImageResource(getHouseHolderImage(info.getType()));
                    holder.strYears.setText(String.valueOf(info.getAge()));
                } else {
                    holder.strYears.setVisibility(View.GONE);
                    holder.imgHouseHolder.setVisibility(View.GONE);
                }


                StringBuffer buffer = new StringBuffer();
                // Title is the full weekday name, the medium date and the short time, for example
                // "<weekday> <date> - <time>", all in the device locale.
                buffer.append(android.text.format.DateFormat.format("EEEE", info.getVisitDate())).append(" ").append(
                        DateFormat.getDateInstance(DateFormat.MEDIUM).format(info.getVisitDate())).append(" - ").append(
                        DateFormat.getTimeInstance(DateFormat.SHORT).format(info.getVisitDate()));
                holder.strTitle.setText(buffer.toString());

                String str = info.getInfo();
                if (str != null && str.length() > 0) {
                    holder.strVisitInfo.setText(str);
                    holder.viewVisit.setVisibility(View.VISIBLE);
                } else {
                    // When the note text is empty, the visit type's text is shown in its place.
                    // With neither, the row is hidden.
                    if (info.hasVisitType()) {
                        holder.strVisitInfo.setText(ShareUtils.visitTypeToText(mContext, info.getVisitType()));
                        holder.viewVisit.setVisibility(View.VISIBLE);
                    } else
                        holder.viewVisit.setVisibility(View.GONE);
                }

                str = info.getScriptures();
                if (str != null && str.length() > 0) {
                    holder.strScriptures.setText(str);
                    holder.viewScripture.setVisibility(View.VISIBLE);
                } else
                    holder.viewScripture.setVisibility(View.GONE);

                str = info.getPublications();
                if (str != null && str.length() > 0) {
                    holder.strPublications.setText(str);
                    holder.viewPublication.setVisibility(View.VISIBLE);
                } else
                    holder.viewPublication.setVisibility(View.GONE);

                str = info.getMovies();
                if (str != null && str.length() > 0) {
                    holder.strMovies.setText(str);
                    holder.viewMovies.setVisibility(View.VISIBLE);
                } else
                    holder.viewMovies.setVisibility(View.GONE);

                str = info.getNextTime();
                if (str != null && str.length() > 0) {
                    holder.strNextTime.setText(str);
                    holder.viewNextTime.setVisibility(View.VISIBLE);
                } else
                    holder.viewNextTime.setVisibility(View.GONE);

            } catch (Exception e) {
                LogToSD.write("getView", e.getMessage() + HelpFunctions.getStackTrace(e));
            }

            return convertView;
        }

        /**
         * Maps visit types to their small icons. Values without a case, including unknown ones,
         * get the house icon.
         */
        private int getVisitTypeImage(int visitType) {
            switch (visitType) {

                case 17:
                    return R.drawable.perphonesmall;
                case 3:
                    return R.drawable.notinterested;
                case 2:
                    return R.drawable.busy;
                case 0:
                    return R.drawable.letter;
                default:
                    return R.drawable.house;
            }
        }

        /**
         * Maps householder types 0 to 3 to their icons. Any other value gets the unknown icon.
         */
        private int getHouseHolderImage(int type) {
            switch (type) {
                case 0:
                    return R.drawable.female;
                case 1:
                    return R.drawable.man;
                case 2:
                    return R.drawable.kids;
                case 3:
                    return R.drawable.couple;
                default:
                    return R.drawable.unknownsmall;
            }
        }

    }

    /**
     * Replaces the person's magazine list with exactly the dates chosen in the dialog. The change
     * flag is set even when no person is loaded.
     */
    private MagazineRouteDlg.OnSetMonthsListener mSetMonthListener = new MagazineRouteDlg.OnSetMonthsListener() {
        @Override
        public void onSetMonths(ArrayList<Date> list) {
            if (person != null) {
                person.resetMagazineList();
                for (Date date : list) {
                    person.addMagazine(date);
                }

                if (viewMagazineItem != null)
                    viewMagazineItem.setMagazineMap(person.getMagazineRouteMap());
            }
            bSomethingChanged = true;
            updateSaveButton();
        }
    };

    /**
     * The dialog returns one combined value, and Person's static helpers split it into the eleven
     * morning, day, evening, weekend and weekday flags, each of which is overwritten.
     */
    private BestTimeForVisit.OnSetBestTimeListener mSetBestTimeListener = new BestTimeForVisit.OnSetBestTimeListener() {
        @Override
        public void onSetBestTime(int nVisitTime) {
            if (person != null) {

                person.setVisitMorning(Person.isVisitMorning(nVisitTime));
                person.setVisitDay(Person.isVisitDay(nVisitTime));
                person.setVisitEvening(Person.isVisitEvening(nVisitTime));
                person.setVisitWeekend(Person.isVisitWeekend(nVisitTime));
                person.setVisitMonday(Person.isVisitMonday(nVisitTime));
                person.setVisitTuesday(Person.isVisitTuesday(nVisitTime));
                person.setVisitWednesday(Person.isVisitWednesday(nVisitTime));
                person.setVisitThursday(Person.isVisitThursday(nVisitTime));
                person.setVisitFriday(Person.isVisitFriday(nVisitTime));
                person.setVisitSaturday(Person.isVisitSaturday(nVisitTime));
                person.setVisitSunday(Person.isVisitSunday(nVisitTime));
                setPersonInfo();
                bSomethingChanged = true;
                updateSaveButton();
            }
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Remember the long press so that the following item click is ignored
        time = System.currentTimeMillis();
        CharSequence items[] = new CharSequence[]{
                getString(R.string.lblDelete) };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.lblAction));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // List.remove(Object) removes the first element equal to the pressed note, and the
                // adapter over the same list is then told to redraw.
                mlstPersonInfo.remove(lstPersonNotes.getAdapter().getItem(info.position));
                ((PersonInfoListAdapter) lstPersonNotes.getAdapter()).notifyDataSetChanged();
                bSomethingChanged = true;
                updateSaveButton();
            }
        });
        builder.create().show();
    }

    /**
     * Puts the notes back into person, looks up the stored record with the same id, and updates a
     * territory Visit that points to it. It then asks to delete a record with no status left, or
     * else adds or updates the record. In every branch that does not show a prompt, saveAndFinish
     * writes and finishes.
     */
    private void savePerson() {
        long key = -1;
        if (person != null) {
            // Returns the notes removed in setupFragment1. This must happen before getInfo() is
            // read below.
            person.setInfo(mlstPersonInfo);
            boolean bSomethingAdded = false;
            for (Person per : MinistryManager.getInstance(realm).getPersons(realm)) {
                if (per.getId() == person.getId()) {
                    key = per.getId();
                    break;
                }
            }
            if (key != -1) {

                // The linked visit gets today's date and the person's name, type 6 for a return
                // visit, and the interested flag from the first note. Phone numbers are written
                // only when non-empty, so an empty field does not clear the visit's number.
                final Visit visit = realm.where(Visit.class).equalTo("houseHolder", key). findFirst();
                if (visit != null) {

                    RealmHelper.write(new RealmHelper.Writer() {
                        @Override
                        public void write() {
                            visit.setDate(new Date());
                            visit.setName(person.getName());
                            if (person.isReturnVisit()) {
                                visit.setType(6);
                            }
                            // Element 0 is the newest note once sortVisitInfoList has run. Visit
                            // type 3 counts as not interested and any other type as interested.
                            if (person.getInfo().size() > 0) {
                                visit.setVisitInterested(person.getInfo().get(0).getVisitType() != 3);
                            }
                            if (person.getCellPhone() != null && !person.getCellPhone().isEmpty()) {
                                visit.setCellNumber(person.getCellPhone());
                            }
                            if (person.getHomePhone() != null && !person.getHomePhone().isEmpty()) {
                                visit.setPhoneNumber(person.getHomePhone());
                            }
                        }
                    });

                    bSomethingAdded = true;

                }
            }
            if (person.getInfo().size() > 0) {
                person.setInterested(person.getInfo().get(0).getVisitType() != 3);
            }
            // A person with no status flags, no linked territory visit and no territory origin
            // would only hold notes, so the user must confirm that it will be deleted.
            if (!bCreateFromTerritory && !bSomethingAdded && !person.isBibleStudy() && !person.isFavorite() && !person.isMagazineRoute()
                    && !person.isReturnVisit()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.errPersonWillBeDeleted)).setCancelable(false)
                        .setPositiveButton(getString(R.string.strContinue), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                bPersonChanged = true;
                                updateSaveButton();
                                try {
                                    dialog.dismiss();
                                } catch (Exception ex) {
                                }
                                // saveAndFinish writes and calls finish(), which does not stop the
                                // method, so the record is then removed by its key and the working
                                // copy is dropped.
                                saveAndFinish();
                                MinistryManager.getInstance(realm).removePerson(PersonDialog.this, realm,
                                        MinistryManager.getInstance(realm).getPersonKey(person));
                                person = null;
                            }
                        }).setNegativeButton(getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
                return;
            } else {
                // A new record is added and its key kept for the result. A stored one is updated
                // with its found key. When neither applies, saveAndFinish still writes the copy.
                if (bCreateNew)
                    mPersonKey = MinistryManager.getInstance(realm).addPerson(realm, person);
                else if (key != -1) {
                    mPersonKey = key;
                    MinistryManager.getInstance(realm).updatePerson(person);
                }
                saveAndFinish();
                return;
            }
        }

        // Without a working copy, only the bookkeeping in saveAndFinish runs before the activity
        // finishes.
        saveAndFinish();
    }

    /**
     * Runs in one RealmHelper write. It refreshes the study count and sets the result, copies the
     * TagGroup tags into person, files every non-empty session into its service year with the
     * comment of a same-day stored session, shows a summary toast, and copies person into Realm.
     * It then clears the static sessions, resets the first-page caches and finishes.
     */
    private void saveAndFinish() {
        RealmHelper.write(new RealmHelper.Writer() {
            public void write() {
                boolean bSomethingAdded = false;
                Calendar calendar = Calendar.getInstance();
                int nMonth = calendar.get(Calendar.MONTH);
                int nYear = calendar.get(Calendar.YEAR);

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                boolean checkAutoCountStudies = settings.getBoolean("checkAutoCountStudies", true);

                // The report density setting. Together with the date check below it decides
                // whether the toast includes the report text.
                int density = settings.getInt("ReportDensity", 0);
                HelpFunctions.updateNumberOfStudies(realm, PersonDialog.this);
                Intent intent = new Intent();
                intent.putExtra("PersonID", mPersonKey);
                if (bPersonChanged)
                    setResult(2, intent);
                else
                    setResult(RESULT_OK, intent);
                if (person != null) {
                    if (tagGroup != null) {
                        RealmList<String> tagList = new RealmList<String>();
                        // The tags are taken from the view, not from person, so deletions made
                        // only in TagGroup are saved too.
                        String[] tags = tagGroup.getTags();
                        for (String tag : tags) {
                            tagList.add(tag);
                        }
                        person.setCustomTags(tagList);
                    }
                    ServiceSession servicesession = new ServiceSession();
                    if (mSessions != null) {
                        for (ServiceSession session : mSessions) {
                            if (session != null && !session.isSessionEmpty()) {
                                bSomethingAdded = true;
                                // The new session takes the comment of a stored session on the
                                // same day, or an empty string from getComment.
                                session.setComment(getComment(session.getDate()));
                                ServiceReportManager.getInstance(realm).getServiceYear(realm, session.getDate()).addServiceSession(session);
                                servicesession.add(session);
                            }
                        }
                        // The summary carries a date only when exactly one session was collected,
                        // counting empty ones in that size.
                        if (mSessions.size() == 1) {
                            servicesession.setDate(mSessions.get(0).getDate());
                        }
                        mSessions.clear();
                    }
                    if (bSomethingAdded) {
                        boolean bCountStudy = false;
                        // A study is reported only when auto counting is on and the newest note
                        // lies in the current calendar month and year and is marked to count.
                        // Example: a note from an earlier month counts nothing.
                        if (checkAutoCountStudies && person.getInfo() != null && person.getInfo().size() > 0) {
                            calendar.setTime(person.getInfo().get(0).getVisitDate());
                            bCountStudy = (calendar.get(Calendar.YEAR) == nYear && calendar.get(Calendar.MONTH) == nMonth)
                                    && person.getInfo().get(0).isCountStudy();
                        }
                        // "hhmm", the default, makes the report show hours and minutes.
                        boolean bHHMM = settings.getString("inputMode", "hhmm").equals("hhmm");
                        StringBuilder msg = new StringBuilder();
                        // The report text goes into the toast when
                        // ServiceSession.isBeforeOctober2023 holds for today or the density
                        // setting is not 0. Otherwise only the study notice can appear.
                        if (ServiceSession.isBeforeOctober2023(new Date()) || density != 0) {
                            msg.append(getString(R.string.strAddedToReport));
                            msg.append(": ");
                            msg.append(ServiceSession.getReport(realm, PersonDialog.this, servicesession, false,
                                    false, true, bHHMM, false,
                                    false, false, false, false,
                                    false, false, false, false, false));
                            if (bCountStudy) {
                                msg.append(". ");
                                msg.append(getString(R.string.strStudyReported));
                            }
                        }
                        else if (bCountStudy)
                            msg.append(getString(R.string.strStudyReported));

                        Toast.makeText(PersonDialog.this, msg.toString(), Toast.LENGTH_SHORT).show();
                    }
                    RealmHelper.write(new RealmHelper.Writer() {
                        @Override
                        public void write() {
                            // copyToRealmOrUpdate inserts or overwrites by primary key, so new and
                            // existing records take the same path.
                            realm.copyToRealmOrUpdate(person);
                        }
                    });
                    HelpFunctions.updateReportWidget(PersonDialog.this);
                }
            }
        });
        // The static list is dropped after the write, and the first-page caches of scheduled
        // visits and the month report are reset so that they reload.
        mSessions = null;
        NowCardListCreator.resetScheduledVisits();
        NowCardListCreator.resetMonthReport();
        Log.d("PersonDialog", "finish");

        finish();

    }

    /**
     * Returns the comment of the stored session on the same day, or an empty string.
     */
    private String getComment(Date start) {
        // Compares year, month and day with each session from the last three months and returns
        // the first match's comment. Earlier dates fall outside the window and give "".
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        for (ServiceSession session : ServiceReportManager.getInstance(realm).getLastThreeMonths(realm)) {
            calendar.setTime(session.getDate());
            int year2 = calendar.get(Calendar.YEAR);
            int month2 = calendar.get(Calendar.MONTH);
            int day2 = calendar.get(Calendar.DAY_OF_MONTH);
            if (year == year2 && month == month2 && day == day2)
                return session.getComment();
        }
        return "";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (bSomethingChanged) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.strSaveChanges)).setCancelable(false)
                        .setPositiveButton(getString(R.string.strYes), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                savePerson();
                            }
                        }).setNegativeButton(getString(R.string.strNo), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        person = null;
                        mSessions = null;
                        finish();
                    }
                });
                builder.create().show();
                return true;
            } else
                Log.d("PersonDialog", "onKeyDown");
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onTagsSet(List<String> tags) {
        person.clearCustomTag();
        for(String tag : tags)
        {
            person.addCustomTag(tag);
        }
        setupCustomTags();
        bSomethingChanged = true;
        bPersonChanged = true;
        updateSaveButton();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (!ConsistancyChecks.restartIfNull(person, this)) {
            switch (requestCode) {
                case 16:
                    if (resultCode == RESULT_OK) {
                        // The map screen returns a full copy of the person, which replaces the
                        // working one.
                        person = result.getParcelableExtra("Person");
                        setPersonInfo();
                        bSomethingChanged = true;
                        updateSaveButton();
                    }
                    break;
                case 1:
                    if (resultCode == RESULT_OK && result.hasExtra("VisitInfo")) {
                        // The visit editor returns the whole person, with any changes it made, and
                        // the filled session, which is queued for saveAndFinish.
                        person = result.getParcelableExtra("Person");
                        if (mSessions == null) {
                            mSessions = new ArrayList<ServiceSession>();
                        }
                        mSessions.add((ServiceSession) result.getParcelableExtra("ServiceSession"));
                        bSomethingChanged = true;
                        updateSaveButton();
                        if (viewMagazineItem != null)
                            viewMagazineItem.setMagazineMap(person.getMagazineRouteMap());
                        boolean bEdit = result.getBooleanExtra("IsEditing", false);
                        if (!bEdit) {
                            // A new note is inserted and the list is sorted newest first. A null
                            // list is first seeded from person.getInfo() so that the notes it held
                            // are not lost, and the list gets a fresh adapter.
                            if (mlstPersonInfo == null) {
                                mlstPersonInfo = new ArrayList<VisitInfo>();
                                mlstPersonInfo.addAll(person.getInfo());
                            }
                            mlstPersonInfo.add(0, result.getParcelableExtra("VisitInfo"));
                            sortVisitInfoList(mlstPersonInfo);
                            populateInfoList();
                        } else {
                            // An edited note replaces the one at mInfoIndex, the position recorded
                            // on tap, before re-sorting, so its place may change.
                            mlstPersonInfo.set(mInfoIndex, result.getParcelableExtra("VisitInfo"));
                            sortVisitInfoList(mlstPersonInfo);
                            if (lstPersonNotes != null) {
                                PersonInfoListAdapter adapter = (PersonInfoListAdapter) lstPersonNotes.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        // A return-visit time that differs from the one seen in onCreate marks the
                        // person as changed. Example: 0 on entry and a date set in the visit
                        // editor give result 2.
                        if (person.getTimeForRV() != null && person.getTimeForRV().getTime() != mlIncomingVisitTime) {
                            bPersonChanged = true;
                            updateSaveButton();
                        }
                    }
                    break;
                case 0:
                    if (resultCode == RESULT_OK) {
                        person = result.getParcelableExtra("Person");
                        // A new record without notes goes straight on to its first visit. In that
                        // case the tagging request is passed on to the visit editor instead of
                        // starting the background geocoding.
                        boolean bAddNewVisit = bCreateNew && (person.getInfo() == null || person.getInfo().size() == 0);
                        if (!bAddNewVisit && result.getBooleanExtra("TagPerson", false))
                            new GetAddressPositionTask(this, person).execute();
                        setPersonInfo();
                        bSomethingChanged = true;
                        bPersonChanged = true;
                        updateSaveButton();
                        if (bAddNewVisit) {
                            openAddVisitDialog(result.getBooleanExtra("TagPerson", false));
                        }
                    }
                    break;
                case 2: {
                    if (resultCode == RESULT_OK) {
                        // The calendar screen worked on the same Person object, so redrawing is
                        // enough to show its changes.
                        setPersonInfo();
                        bSomethingChanged = true;
                        updateSaveButton();
                    }
                    break;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, result);
    }

    /**
     * Edits the study publication and where to continue in one dialog. OK writes both fields, even
     * when empty, and Cancel leaves them unchanged.
     */
    private void showBibleStudyDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(getString(R.string.strStudy));
        dialog.setContentView(R.layout.editstudydlg);
        Button btn = (Button) dialog.findViewById(R.id.btnOK);

        final EditText edtNote = (EditText) dialog.findViewById(R.id.edtStudyPublication);
        if (person.getStudyPublication() != null)
            edtNote.setText(person.getStudyPublication());
        final EditText edtName = (EditText) dialog.findViewById(R.id.edtContinueStudy);
        if (person.getContinueStudy() != null)
            edtName.setText(person.getContinueStudy());

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                person.setStudyPublication(edtNote.getText().toString());
                person.setContinueStudy(edtName.getText().toString());
                setPersonInfo();
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }

                bSomethingChanged = true;
                updateSaveButton();
            }
        });
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }
        });
        dialog.show();
    }

    /**
     * Looks up coordinates for the person's address off the UI thread and writes them into the
     * Person it was given. bAllOK carries the outcome to onPostExecute.
     */
    class GetAddressPositionTask extends AsyncTask<Void, Integer, Void> {

        private Person person;
        private Context context;
        private boolean bAllOK;

        public GetAddressPositionTask(Context context, Person person) {
            this.person = person;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            bAllOK = false;
            StringBuilder address = new StringBuilder();
            // The query starts with the address. When a location triplet is found, its first part
            // (only if the person has no city) or the person's city follows, then its second part.
            // Its third part is passed as a separate hint.
            address.append(person.getAddress()).append(" ");
            String city = null;
            Triplet<String, String, String> location = PositionReceiver.getCityFromPosition(PersonDialog.this);
            if (location != null) {
                boolean bCityEmpty = person.getCity() == null || person.getCity().isEmpty();
                if (bCityEmpty)
                    address.append(location.getFirst()).append(" ").append(location.getSecond());
                else
                    address.append(person.getCity()).append(" ").append(location.getSecond());
                city = location.getThird();
            } else if (person.getCity() != null)
                address.append(person.getCity());

            // A null result leaves the position unchanged and bAllOK false.
            LatLng loc = PositionReceiver.getLatLongFromAddress(address.toString(), context, city);
            if (loc != null) {
                person.setPosition(loc);
                bAllOK = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Runs on the UI thread. Failure shows a toast, and success rebuilds the menu so that
            // the map items appear. Exceptions from the rebuild are ignored.
            if (!bAllOK) {
                Toast.makeText(context, context.getString(R.string.strFindingPositionFailed), Toast.LENGTH_SHORT)
                        .show();
            } else {
                try {
                    supportInvalidateOptionsMenu();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Sorts newest first by negating the date comparison. Example: a note from an earlier date
     * compared with a later one gives a positive value, so the later note comes first.
     */
    private void sortVisitInfoList(List<VisitInfo> list) {
        Collections.sort(list, new Comparator<VisitInfo>() {
            @Override
            public int compare(VisitInfo v1, VisitInfo v2) {
                return -v1.getVisitDate().compareTo(v2.getVisitDate());
            }
        });
    }

    /**
     * Serves three fixed pages built by setupFragment1 to setupFragment3. Each page's root view is
     * its own key. saveState returns null, so the pager keeps no adapter state, and the
     * page-change callbacks do nothing.
     */
    class ViewPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        private ViewPager mPager;

        public ViewPagerAdapter(ViewPager pager) {

            mPager = pager;
            // setOnPageChangeListener is the older single-listener API of ViewPager and replaces
            // any listener set before.
            mPager.setOnPageChangeListener(this);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.strPerson);
                case 1:
                    return getString(R.string.lblVisitInfo);
                case 2:
                    return getString(R.string.strPersonMore);
            }

            return super.getPageTitle(position);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = null;
            // Any position other than 0 and 1 builds the third page, and getCount limits positions
            // to 0 to 2.
            if (position == 0)
                v = setupFragment1();
            else if (position == 1)
                v = setupFragment2();
            else
                v = setupFragment3();

            // The page is added at index 0 of the container. ViewPager places pages by their own
            // layout, not by child order.
            container.addView(v, 0);
            return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The key returned by instantiateItem is the view itself, so equality identifies the
            // page.
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {

        }

    }

    /**
     * Opens a chooser for a send intent addressed to the person's mail. The NEW_TASK flag lets it
     * start as its own task.
     */
    private void sendEmail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String[] recipients = new String[]{person.getEmail()};
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
        intent.setType("vnd.android.cursor.dir/email");

        startActivity(Intent.createChooser(intent, "Email:"));
    }

    /**
     * Opens the system contact editor prefilled with the non-empty fields. The user confirms
     * there, so nothing is written to the contacts from here. A missing contacts app logs and
     * shows an error toast.
     */
    void exportPerson() {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        // Sets the MIME type to the one expected by the insertion activity
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        // Sets the new Contact name
        if (person.getName() != null && person.getName().length() > 0)
            intent.putExtra(ContactsContract.Intents.Insert.NAME, person.getName());
        if (person.getAddress() != null && person.getAddress().length() > 0)
            intent.putExtra(ContactsContract.Intents.Insert.POSTAL, person.getAddress());
        // Sets the phone number and type
        boolean bPhone = false;
        if (person.getCellPhone() != null && person.getCellPhone().length() > 0) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, person.getCellPhone());
            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            bPhone = true;
        }
        if (person.getHomePhone() != null && person.getHomePhone().length() > 0) {
            // With a cell number present, the home number becomes the secondary phone. Otherwise
            // it takes the primary slot, while the secondary type is set to home in both cases.
            intent.putExtra(bPhone ? ContactsContract.Intents.Insert.SECONDARY_PHONE : ContactsContract.Intents.Insert.PHONE,
                    person.getHomePhone());
            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
        }
        if (person.getEmail() != null && person.getEmail().length() > 0)
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, person.getEmail());
        if (person.getGeneralInfo() != null && person.getGeneralInfo().length() > 0)
            intent.putExtra(ContactsContract.Intents.Insert.NOTES, person.getGeneralInfo());
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            LogToSD.write("Export person", HelpFunctions.getStackTrace(ex));
            Toast.makeText(PersonDialog.this, getText(R.string.strError), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Forwarding the grant result lets the generated dispatcher call tagPosition or the denied
        // handler for the request it started.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // NOTE: delegate the permission handling to generated method
        PersonDialogPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Pops up SMS, call and, when the package is installed, messenger actions for the cell number.
     * Action ids 0, 1 and 2 choose the intent, and any failure to start it is ignored.
     */
    private void showQuickAction(View v) {
        ActionItem nextItem = new ActionItem(0, getString(R.string.lblSendSMS2), getResources().getDrawable(
                R.drawable.message));
        ActionItem telItem = new ActionItem(1, getString(R.string.lblCallMobile), getResources().getDrawable(R.drawable.callmobile));
        ActionItem whatsAppItem = null;
        if (HelpFunctions.isPackageInstalled("com.whatsapp", this))
            whatsAppItem = new ActionItem(2, "WhatsApp", getResources().getDrawable(R.drawable.whatsapp_small));

        // Created with orientation argument 0. Items are added after the listener is set and
        // before show.
        final QuickAction quickAction = new QuickAction(v.getContext(), 0);

        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            public void onItemClick(QuickAction source, int pos, int actionId) {
                try {
                    if (actionId == 0) {
                        Uri uri = Uri.parse("smsto:" + person.getCellPhone());
                        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
                        startActivity(smsIntent);
                    } else if (actionId == 1) {
                        Intent callintent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + person.getCellPhone()));
                        startActivity(callintent);
                    } else if (actionId == 2) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://api.whatsapp.com/send?phone=" + person.getCellPhone()));
                        startActivity(intent);
                    }
                } catch (Exception ex) {

                }
            }
        });
        quickAction.addActionItem(nextItem);
        quickAction.addActionItem(telItem);
        if (whatsAppItem != null)
            quickAction.addActionItem(whatsAppItem);

        quickAction.setAnimStyle(5);
        quickAction.show(v);
    }

    /**
     * The bar is hidden only while neither change flag is set. Before the layout is bound it does
     * nothing.
     */
    private void updateSaveButton() {
        if (mlayoutButtons != null)
            mlayoutButtons.setVisibility(!bSomethingChanged && !bPersonChanged ? View.GONE : View.VISIBLE);
    }

    /**
     * Opens the visit editor for a new note under request code 1. mInfoIndex -1 marks "add".
     * IsFirstVisit is true while no notes exist, and a new record without notes also asks the
     * editor to hide the person part.
     */
    private void openAddVisitDialog(boolean bTagPerson) {
        mInfoIndex = -1;
        Intent addDlg = new Intent(PersonDialog.this, EditVisitDialog.class);
        addDlg.putExtra("IsEditing", false);
        addDlg.putExtra("Person", person);
        addDlg.putExtra("ServiceSession", new ServiceSession());
        addDlg.putExtra("TagPerson", bTagPerson);

        if (mlstPersonInfo == null || mlstPersonInfo.isEmpty())
            addDlg.putExtra("IsFirstVisit", true);
        else
            addDlg.putExtra("IsFirstVisit", false);
        if (bCreateNew && (mlstPersonInfo == null || mlstPersonInfo.isEmpty()))
            addDlg.putExtra("HidePerson", true);

        startActivityForResult(addDlg, 1);
    }

}
