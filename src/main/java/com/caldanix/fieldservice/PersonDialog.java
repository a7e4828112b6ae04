/*
 * Shows one householder record on three swipeable pages and lets the user edit it. Page one holds
 * visits and status, page two the next-visit details, page three contact details. Every edit
 * changes only the working copy in the person field and sets the bSomethingChanged or
 * bPersonChanged flag, and either flag reveals the Save/Cancel bar. Child activities for editing
 * the person, a visit, the map position and the calendar entry hand back an updated copy, which
 * onActivityResult adopts. savePerson decides whether the record is added, updated or offered for
 * removal. saveAndFinish then books the queued service sessions, copies the person into Realm and
 * finishes with the PersonID extra.
 */
package com.caldanix.fieldservice;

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
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.dialogs.SetPersonPriorityDlg;
import com.caldanix.fieldservice.dialogs.SetPersonVisitTypeDlg;
import com.caldanix.fieldservice.helpfunctions.ColorUtils;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.PerfToSD;
import com.caldanix.fieldservice.helpfunctions.PositionHelper;
import com.caldanix.fieldservice.helpfunctions.PositionLocator;
import com.caldanix.fieldservice.helpfunctions.RealmHelper;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.Person;
import com.caldanix.fieldservice.internal.ServiceReportManager;
import com.caldanix.fieldservice.internal.ServiceSession;
import com.caldanix.fieldservice.internal.Visit;
import com.caldanix.fieldservice.internal.VisitInfo;
import com.caldanix.fieldservice.ui.ActionItem;
import com.caldanix.fieldservice.ui.Fab;
import com.caldanix.fieldservice.ui.MagazineRouteView;
import com.caldanix.fieldservice.ui.MinistryAssistantActivity;
import com.caldanix.fieldservice.ui.QuickAction;
import com.caldanix.fieldservice.ui.ThemeManager;
import com.caldanix.fieldservice.ui.UIHelpers;
import com.caldanix.fieldservice.ui.nowcards.NowCardListCreator;
import com.caldanix.fieldservice.ui.slidingtabs.SlidingTabLayout;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import io.realm.RealmList;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import me.gujun.android.taggroup.TagGroup;

import org.parceler.Parcels;

import permissions.dispatcher.PermissionRequest;

/**
 * Implements OnTagsSetListener so that AddCustomTagDialog, opened by tapping the tag group on page
 * two, can hand the chosen tag list back through onTagsSet.
 */
public class PersonDialog extends MinistryAssistantActivity implements AddCustomTagDialog.OnTagsSetListener {

    // Menu item ids
    private static final int MENU_EDIT_PERSON = 9;
    /**
     * Ids for both the action bar items and the overflow popup; popup clicks are forwarded to
     * onOptionsItemSelected, so one switch serves both. MENU_MAP also serves as the request code
     * for PersonMapDialog, and MENU_ADDITIONAL is passed to showPopup as the id of the anchor
     * view.
     */
    private static final int MENU_SHARE_PERSON = 10;
    private static final int MENU_SMS = 11;
    private static final int MENU_CALL = 12;
    private static final int MENU_HOME = 13;
    private static final int MENU_TAG_POSITION = 14;
    private static final int MENU_DELETE_POSITION = 15;
    private static final int MENU_MAP = 16;
    private static final int MENU_NAVIGATE_TO = 17;
    private static final int MENU_EMAIL = 18;
    private static final int MENU_EXPORT = 19;
    private static final int MENU_PIN_FRONT = 20;
    private static final int MENU_DELETE_PERSON = 22;
    private static final int MENU_ADDITIONAL = 23;
    private static final int MENU_HIDE_PERSON = 24;

    // Activity request codes
    private static final int CD_1 = 0;
    /**
     * Request codes checked in onActivityResult: CD_1 is the EditPersonDialog result and CD_2 is
     * the EditVisitDialog result. Their values 0 to 2 differ from the menu ids 9 to 24, so
     * MENU_MAP can share the same switch without a clash.
     */
    private static final int CD_2 = 1;
    private static final int MENU_ADD_TO_CALENDAR_REQ = 2;

    // Dialog ids
    private static final int DLG_SELECT_MAGAZINE_ROUTE = 3;
    /**
     * Local ids routed through showDialogs; they are never handed to the platform dialog
     * machinery.
     */
    private static final int DLG_BEST_TIME_FOR_VISIT = 4;

    /**
     * Static, so it is shared by every PersonDialog instance and outlives any single one. Each
     * EditVisitDialog result appends one session here, and saveAndFinish books and clears the
     * list. Cancel, discard and finish paths set it to null, and onCreate recreates it empty when
     * it is null.
     */
    private static ArrayList<ServiceSession> mSessions;
    /**
     * Working copy unwrapped from a Parcel; nothing reaches Realm until saveAndFinish. Most
     * methods dereference it without a null check, so it must be set before any page or menu uses
     * it.
     */
    private Person person = null;
    /**
     * bSomethingChanged controls the unsaved-data prompt on Up and Back. bPersonChanged
     * additionally makes saveAndFinish return result code 2 instead of RESULT_OK. Either flag
     * makes updateSaveButton show the button bar.
     */
    private boolean bSomethingChanged;
    private boolean bPersonChanged;
    /**
     * Set only when a new person is being created. onCreate clears it right after launching
     * EditPersonDialog, so the editor opens once per creation.
     */
    private boolean bShowEditDialog = false;
    private boolean bCreateNew = false;
    private boolean bCreateFromTerritory = false;
    /**
     * Time of the last long press that opened the visit context menu; item clicks within 1000 ms
     * of it are ignored.
     */
    private long time = 0;

    /**
     * -1 until savePerson stores the key from addPerson or the id already in storage; it is
     * returned to the caller as the PersonID extra.
     */
    private long mPersonKey;
    private ImageView imgRV, imgStudy, imgMagRoute, imgFav, imgPriority, imgGender;
    /**
     * Position in mlstPersonInfo of the visit open in EditVisitDialog, or -1 for a new visit. It
     * is taken from the adapter item id, which equals the position.
     */
    private int mInfoIndex;

    /**
     * Container of the Save and Cancel buttons; updateSaveButton toggles it between VISIBLE and
     * GONE.
     */
    private View mlayoutButtons;

    /**
     * Page views stay null until ViewPagerAdapter builds their page. setPersonInfo checks each one
     * for null, so it can run whichever pages currently exist.
     */
    private TextView txtName, txtAddress, txtAddressFirstPage, txtContinue, txtPublicationToStudy;
    private MagazineRouteView viewMagazineHeader, viewMagazineItem;
    private TextView txtLanguages, txtCountry, txtGeneral, txtAge;
    private TextView txtMail;
    private TextView txtTimeForRV, txtVisitHours;
    private TextView txtPhoneHome;
    private TextView txtPhone;
    private TextView txtVideoPhone;
    private TextView txtMotherTongue;
    private TextView txtNeighbourhood = null;
    private View clearReturnVistDate;

    /**
     * Return-visit time in milliseconds at entry, or 0 when none was set. After each visit result
     * it is compared with the current time to decide whether bPersonChanged is set.
     */
    private long mlIncomingVisitTime;

    /**
     * Visit list being edited. It stays null until it is seeded from person.getInfo() in
     * setupFragment1, onActivityResult or savePerson. savePerson writes it back with setInfo, and
     * long-press deletes act on it directly.
     */
    private List<VisitInfo> mlstPersonInfo;
    private ListView lstPersonNotes;
    private TagGroup tagGroup;


    private SlidingTabLayout mSlidingTabLayout;

    public PersonDialog() {
        super(2131493053);
    }

    @Override
    protected void onResume() {
        HelpFunctions.restartIfImported(this);
        super.onResume();
    }

    @Override
    protected void onRestart() {
        HelpFunctions.installExceptionHandler();
        HelpFunctions.restartIfNull(person, this);
        super.onRestart();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mbRestart comes from MinistryAssistantActivity; when set, all setup below, including the
        // views, is skipped.
        if(mbRestart)
            return;

        // Performance timing for this method: start here, laps around the unwrap, and stop under
        // the label "CreatePersonDialog".
        PerfToSD.start();
        mPersonKey = -1;
        mInfoIndex = -1;
        Intent intent = getIntent();
        // Saved state takes priority over the launching intent, so a recreated activity keeps its
        // edited copy instead of reloading the one it was started with. The visit list and change
        // flags are restored later, in onRestoreInstanceState.
        if (savedInstanceState != null) {
            person = (Person) Parcels.unwrap(savedInstanceState.getParcelable("Person"));
            mPersonKey = savedInstanceState.getLong("PersonID");
            bCreateNew = savedInstanceState.getBoolean("CreateNew");
            bCreateFromTerritory = savedInstanceState.getBoolean("CreatedFromTerritory");
            mInfoIndex = savedInstanceState.getInt("InfoIx");
        } else if (intent != null) {
            PerfToSD.lap("Before unwrap");
            if (intent.hasExtra("Person"))
                person = Parcels.unwrap(intent.getParcelableExtra("Person"));
            else if (intent.getAction() != null && intent.getAction().equals("fieldservice.action.addfromshortcut")) {
                person = new Person();
                person.setReturnVisit(true);
                bCreateNew = true;
                bCreateFromTerritory = false;
                bShowEditDialog = true;
            }
            PerfToSD.lap("After unwrap");
            // These intent extras override the defaults above; CreateNew also decides whether the
            // editor opens at once.
            if (intent.hasExtra("CreatedFromTerritory"))
                bCreateFromTerritory = intent.getBooleanExtra("CreatedFromTerritory", false);
            if (intent.hasExtra("CreateNew")) {
                bCreateNew = intent.getBooleanExtra("CreateNew", false);
                bShowEditDialog = bCreateNew;
            }

            // New persons not created from a territory are prefilled from the last address
            // PositionHelper found. person must already be non-null here. Street and number are
            // used only as a pair: "Main St" and "5" become "Main St 5"; with either missing the
            // address stays untouched.
            if (bCreateNew && !bCreateFromTerritory) {
                String strCity = PositionHelper.getFoundCity();
                String strNumber = PositionHelper.getFoundAddressNumber();
                String strStreet = PositionHelper.getFoundStreet();
                String strPostal = PositionHelper.getFoundPostal();
                if (strCity != null)
                    person.setCity(strCity);
                if (strStreet != null && strNumber != null)
                    person.setAddress(String.format("%s %s", strStreet, strNumber));
                if (strPostal != null)
                    person.setPostalCode(strPostal);

                // Passes the found city to MinistryManager so it can be added to the known cities
                // when new.
                MinistryManager.getInstance(realm).addCityIfNew(this, strCity);
            }
        }

        // The Up arrow arrives in onOptionsItemSelected as android.R.id.home and goes through the
        // unsaved-changes check.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.menu_dialog_info);

        mlayoutButtons = findViewById(R.id.layoutButtons);
        // Save goes through savePerson, which can ask first whether to drop the record instead of
        // saving it.
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePerson();
            }
        });

        // Cancel drops the working copy and the pending sessions and finishes without setResult,
        // so the caller gets the default result and nothing is written.
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                person = null;
                mSessions = null;
                finish();
            }
        });

        // The adapter builds the three pages on demand; building a page assigns the view fields
        // that setPersonInfo fills.
        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new ViewPagerAdapter(viewPager));

        PerfToSD.lap("In the middle");

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);

        mSlidingTabLayout.setCustomTabView(R.layout.tab_view, android.R.id.text1);
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setViewPager(viewPager);
        mSlidingTabLayout.setSelectedIndicatorColors(ColorUtils.getAccentColor(this));

        // Keep the entry value of the return-visit time so onActivityResult can tell whether a
        // visit changed it.
        if (person != null && person.getTimeForRV() != null)
            mlIncomingVisitTime = person.getTimeForRV().getTime();
        else
            mlIncomingVisitTime = 0;

        // Both flags start false, which hides the button bar; onRestoreInstanceState later puts
        // back the saved values after a recreation.
        bSomethingChanged = false;
        bPersonChanged = false;
        updateSaveButton();

        // Created only when null, so sessions queued by an earlier instance are kept.
        if (mSessions == null)
            mSessions = new ArrayList<>();

        // Cleared before launching so this branch runs at most once per onCreate; the result comes
        // back under CD_1.
        if (bShowEditDialog) {
            bShowEditDialog = false;
            Intent editIntent = new Intent(PersonDialog.this, EditPersonDialog.class);
            editIntent.putExtra("Person", Parcels.wrap(person));
            editIntent.putExtra("CreateNew", bCreateNew);
            startActivityForResult(editIntent, CD_1);
        }

        PerfToSD.stop("CreatePersonDialog");

        // NFC push is set up only on API 14 or higher.
        if (Build.VERSION.SDK_INT >= 14)
            setupNFC();
    }

    /**
     * Held as Object and cast to NfcAdapter where it is used.
     */
    Object mNfcAdapter = null;

    @SuppressLint("NewApi")
    private boolean setupNFC() {
        // Returns false without registering anything when the device has no NFC adapter. The
        // callback builds the message at push time from the person as it is then, so later edits
        // are included. When the helper returns no bytes, it shows an alert and returns null, and
        // no message is sent.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mNfcAdapter == null) {
            return false;
        }
        ((NfcAdapter) mNfcAdapter).setNdefPushMessageCallback(new NfcAdapter.CreateNdefMessageCallback() {
            public NdefMessage createNdefMessage(NfcEvent event) {
                byte[] person = HelpFunctions.getPersonAsBytes(realm, PersonDialog.this.person);
                if (person == null) {
                    Crouton.makeText(PersonDialog.this, getString(R.string.no_info_to_send), Style.ALERT).show();
                    return null;
                }
                return new NdefMessage(new NdefRecord[]{NdefRecord
                        .createMime("application/vnd.maexportbin", person)});
            }
        }, this);
        return true;
    }


    /**
     * The menu is rebuilt on every invalidation, so it is cleared first to avoid duplicate items.
     * It shows only Edit and the overflow item; the remaining actions come from showPopup.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (HelpFunctions.restartIfNull(person, this))
            return super.onPrepareOptionsMenu(menu);

        menu.clear();

        MenuItemCompat.setShowAsAction(menu.add(0, MENU_EDIT_PERSON, 0, getString(R.string.menu_edit))
                .setIcon(R.drawable.ic_mode_edit_white_24dp), MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(menu.add(0, MENU_ADDITIONAL, 0, getString(R.string.additional))
                .setIcon(R.drawable.ic_more_vert_white_24dp), MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the overflow popup from the current person: SMS and call only with a cell phone, home
     * call only with a home phone, and email only with an address. Pin and hide entries switch
     * their label with the current flag. Tag position appears without a stored position; map,
     * navigate and delete position appear with one. Icons are white on dark themes and black on
     * light ones.
     */
    public void showPopup(int id) {
        View v = findViewById(id);
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                return PersonDialog.this.onOptionsItemSelected(item);
            }
        });
        boolean bWhite = !ThemeManager.isLightTheme(this);
        popup.getMenu().add(0, MENU_SHARE_PERSON, 0, R.string.menu_share_person).setIcon(bWhite ? R.drawable.ic_share_white_24dp : R.drawable.ic_share_black_24dp);
        if (person.getCellPhone() != null && person.getCellPhone().length() > 0) {
            popup.getMenu().add(0, MENU_SMS, 0, R.string.send_sms).setIcon(bWhite ? R.drawable.ic_send_white_24dp : R.drawable.ic_send_black_24dp);
            popup.getMenu().add(0, MENU_CALL, 0, R.string.call_person).setIcon(bWhite ? R.drawable.ic_phone_white_24dp : R.drawable.ic_phone_black_24dp);
        }
        if (person.getHomePhone() != null && person.getHomePhone().length() > 0)
            popup.getMenu().add(0, MENU_HOME, 0, R.string.call_person_home).setIcon(bWhite ? R.drawable.ic_home_white_24dp : R.drawable.ic_home_black_24dp);
        if (person.getEmail() != null && person.getEmail().length() > 0)
            popup.getMenu().add(0, MENU_EMAIL, 0, R.string.email).setIcon(bWhite ? R.drawable.ic_email_white_24dp : R.drawable.ic_email_black_24dp);
        if (person.isPinnedToFront())
            popup.getMenu().add(0, MENU_PIN_FRONT, 0, R.string.unpin_from_front).setIcon(bWhite ? R.drawable.ic_bookmark_white_24dp : R.drawable.ic_bookmark_black_24dp);
        else
            popup.getMenu().add(0, MENU_PIN_FRONT, 0, R.string.menu_pin_to_front).setIcon(bWhite ? R.drawable.ic_bookmark_white_24dp : R.drawable.ic_bookmark_black_24dp);
        if (person.getPosition() == null) {
            popup.getMenu().add(0, MENU_TAG_POSITION, 0, R.string.map_set_pos_dlg_title).setIcon(bWhite ? R.drawable.ic_location_on_white_24dp : R.drawable.ic_location_on_black_24dp);
        } else {
            popup.getMenu().add(0, MENU_MAP, 0, R.string.map).setIcon(bWhite ? R.drawable.ic_map_white_24dp : R.drawable.ic_map_black_24dp);
            popup.getMenu().add(0, MENU_NAVIGATE_TO, 0, R.string.navigate_to).setIcon(bWhite ? R.drawable.ic_navigation_white_24dp : R.drawable.ic_navigation_black_24dp);
            popup.getMenu().add(0, MENU_DELETE_POSITION, 0, R.string.delete_position).setIcon(bWhite ? R.drawable.ic_location_off_white_24dp : R.drawable.ic_location_off_black_24dp);
        }
        popup.getMenu().add(0, MENU_EXPORT, 0, R.string.menu_export_person_short).setIcon(bWhite ? R.drawable.ic_person_add_white_24dp : R.drawable.ic_person_add_black_24dp);
        if (person.isHidden())
            popup.getMenu().add(0, MENU_HIDE_PERSON, 0, R.string.show_person).setIcon(bWhite ? R.drawable.ic_visibility_white_24dp : R.drawable.ic_visibility_black_24dp);
        else
            popup.getMenu().add(0, MENU_HIDE_PERSON, 0, R.string.hide_person).setIcon(bWhite ? R.drawable.ic_visibility_off_white_24dp : R.drawable.ic_visibility_off_black_24dp);
        popup.getMenu().add(0, MENU_DELETE_PERSON, 0, R.string.button_delete).setIcon(bWhite ? R.drawable.ic_delete_white_24dp : R.drawable.ic_delete_black_24dp);
        popup.show();

        // Optional icons are switched on through appcompat's MenuBuilder when the popup menu is
        // one; the show call below follows that change.
        if (popup.getMenu() instanceof MenuBuilder) {
            MenuBuilder menuBuilder = (MenuBuilder) popup.getMenu();
            menuBuilder.setOptionalIconsVisible(true);
        }

        popup.show();

    }

    /**
     * Shared handler for action bar items and popup entries. Cases that return true consume the
     * item; the rest, including Home and Additional, end in the base implementation.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();

        switch (itemID) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home: {
                // With unsaved changes the user picks between save and exit or discard; savePerson
                // finishes the activity itself or shows its own prompt. Without changes the
                // pending sessions are dropped and the activity finishes directly.
                if (bSomethingChanged) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.changed_data))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.save_exit), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    savePerson();
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception ex) {
                                    }
                                }
                            })
                            .setNegativeButton(getString(2131821547), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    person = null;
                                    mSessions = null;
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception ex) {
                                    }

                                    finish();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    mSessions = null;
                    finish();
                }
                return super.onOptionsItemSelected(item);
            }
            // Opens the editor on a copy of the current person; onActivityResult replaces the
            // working copy with the CD_1 result.
            case MENU_EDIT_PERSON: {
                Intent intent = new Intent(PersonDialog.this, EditPersonDialog.class);
                intent.putExtra("Person", Parcels.wrap(person));
                startActivityForResult(intent, CD_1);
                return true;
            }

            // Opens the overflow popup anchored at the view with this item id; break leads to the
            // base handler at the end.
            case MENU_ADDITIONAL: {
                showPopup(MENU_ADDITIONAL);
                break;
            }
            // Toggling visibility counts as a person change, so the caller gets result code 2, and
            // the menu is rebuilt so the popup label switches between show and hide.
            case MENU_HIDE_PERSON: {
                person.setHidden(!person.isHidden());
                bSomethingChanged = true;
                bPersonChanged = true;
                updateSaveButton();
                supportInvalidateOptionsMenu();
                return true;
            }


            // The confirmation text lists the address and the name on separate lines and uses
            // whichever ones are non-empty. For example, "Main St 5" and "Ann" give "Main St
            // 5\nAnn".
            case MENU_DELETE_PERSON: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String text = new String();
                if (person.getAddress() != null && person.getAddress().length() > 0)
                    text += person.getAddress();
                if (person.getName() != null && person.getName().length() > 0) {
                    if (text.length() > 0)
                        text += "\n";
                    text += person.getName();
                }
                builder.setMessage(getString(R.string.menu_delete_person) + "\n" + text)
                        .setCancelable(false)
                        .setPositiveButton(getString(2131820867), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                long id2 = -1;
                                // Linear scan of all stored persons for a matching id; id2 stays
                                // -1 when the person was never stored, and then nothing is
                                // removed.
                                for (Person p : MinistryManager.getInstance(realm).getPersons(realm)) {
                                    if (p.getId() == person.getId()) {
                                        id2 = p.getId();
                                        break;
                                    }
                                }
                                boolean bDoNotRemove = false;
                                if (id2 != -1) {
                                    // When a Visit row references this householder, the person is
                                    // kept but every status is cleared, priority is set to 0, and
                                    // the visit type is set to 3. Only without such a row is the
                                    // person removed.
                                    final Visit visit = realm.where(Visit.class).equalTo("houseHolder", id2).findFirst();
                                    if (visit != null) {
                                        bDoNotRemove = true;
                                        RealmHelper.write(new RealmHelper.Writer() {
                                            @Override
                                            public void write() {
                                                person.setInterested(false);
                                                person.setReturnVisit(false);
                                                person.setBibleStudy(false);
                                                person.setMagazineRoute(false);
                                                person.setFavorite(false);
                                                person.setPriority(0);
                                                realm.copyToRealmOrUpdate(person);

                                                visit.setType(3);
                                            }
                                        });
                                    }
                                    if (bDoNotRemove == false)
                                        MinistryManager.getInstance(realm).removePerson(PersonDialog.this, realm, id2);

                                }
                                // Study count and report widget are refreshed on every confirmed
                                // delete. The caller gets result code 2 with PersonID.
                                HelpFunctions.updateNumberOfStudies(realm, getBaseContext());
                                HelpFunctions.updateReportWidget(PersonDialog.this);

                                Intent intent = new Intent();
                                intent.putExtra("PersonID", mPersonKey);
                                setResult(2, intent);
                                mSessions = null;
                                finish();
                            }
                        })
                        .setNegativeButton(getString(2131820861), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            }
            // Four share formats chosen by list index: 0 text, 1 data, 2 vCard, and any other
            // index the plain address text built below.
            case MENU_SHARE_PERSON: {
                final CharSequence[] items = {getString(R.string.as_text), getString(R.string.as_vobject),
                        getString(R.string.as_contact), getString(R.string.address)};

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.menu_share_person));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Subject line is "MA Export", followed by ": name", or by ": address"
                        // when there is no name.
                        StringBuilder extraInformation = new StringBuilder();
                        extraInformation.append("MA Export");
                        if(person.getName() != null && person.getName().length() > 0) {
                            extraInformation.append(": ");
                            extraInformation.append(person.getName());
                        } else if(person.getAddress() != null && person.getAddress().length() > 0) {
                            extraInformation.append(": ");
                            extraInformation.append(person.getAddress());
                        }

                        if (item == 0) {
                            HelpFunctions.sendPersonAsText(PersonDialog.this, extraInformation.toString(), person);
                        } else if (item == 1) {
                            HelpFunctions.sendPersonAsData(realm, PersonDialog.this, extraInformation.toString(), person);
                        } else if (item == 2) {
                            HelpFunctions.sendPersonAsvCard(PersonDialog.this, extraInformation.toString(), person);
                        } else {
                            // Address text: name, then the address on a new line, with suburb and
                            // city joined by ", " after an address or by a new line without one.
                            // Coordinates go on a last line. For example, Ann, Main St 5, Town and
                            // position 1.0/2.0 give "Ann\nMain St 5, Town\nLat/Lng: 1.0, 2.0".
                            StringBuffer sb = new StringBuffer();
                            boolean bWithAddress = false;
                            if (person.getName() != null && person.getName().length() > 0)
                                sb.append(person.getName());
                            if (person.getAddress() != null && person.getAddress().length() > 0) {
                                if (sb.length() > 0)
                                    sb.append("\n");
                                sb.append(person.getAddress());
                                bWithAddress = true;
                            }
                            if (person.getSuburb() != null && person.getSuburb().length() > 0) {
                                if (sb.length() > 0) {
                                    if (bWithAddress)
                                        sb.append(", ");
                                    else
                                        sb.append("\n");
                                }
                                sb.append(person.getSuburb());
                            }
                            if (person.getCity() != null && person.getCity().length() > 0) {
                                if (sb.length() > 0) {
                                    if (bWithAddress)
                                        sb.append(", ");
                                    else
                                        sb.append("\n");
                                }
                                sb.append(person.getCity());
                            }
                            if (person.getPosition() != null) {
                                if (sb.length() > 0)
                                    sb.append("\n");

                                LatLng pos = person.getPosition();

                                sb.append("Lat/Lng: ");
                                sb.append(pos.latitude);
                                sb.append(", ");
                                sb.append(pos.longitude);
                            }
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
                            sendIntent.setType("text/plain");
                            startActivity(Intent.createChooser(sendIntent, PersonDialog.this.getResources().getText(R.string.menu_share_person)));

                        }
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();

                return true;
            }
            // ACTION_DIAL opens the dialer with the number filled in and places no call by itself.
            case MENU_CALL: {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + person.getCellPhone()));
                startActivity(intent);
                return true;
            }
            // The smsto: URI with ACTION_SENDTO opens a message addressed to the cell phone.
            case MENU_SMS: {
                Uri uri = Uri.parse("smsto:" + person.getCellPhone());
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(intent);
                return true;
            }
            case MENU_EMAIL: {
                sendEmail();
                return true;
            }
            case MENU_HOME: {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + person.getHomePhone()));
                startActivity(intent);
                return true;
            }
            // The generated dispatcher checks the location permissions and calls tagPosition once
            // they are granted.
            case MENU_TAG_POSITION: {
                PersonDialogPermissionsDispatcher.tagPositionWithPermissionCheck(this);
                return true;

            }
            // Clears the position on both the working copy and the matching visit via
            // PositionLocator. The menu is rebuilt so Tag position replaces the map entries.
            case MENU_DELETE_POSITION: {
                person.setPosition(null);
                PositionLocator.updateVisitPosition(realm, null, person);
                supportInvalidateOptionsMenu();
                bSomethingChanged = true;
                updateSaveButton();
                return true;
            }
            // The map result comes back under request code MENU_MAP and replaces the working copy.
            case MENU_MAP: {
                Intent intent = new Intent(PersonDialog.this, PersonMapDialog.class);
                intent.putExtra("Person", Parcels.wrap(person));
                startActivityForResult(intent, MENU_MAP);
                return true;
            }
            case MENU_NAVIGATE_TO: {
                PositionHelper.navigateTo(person.getPosition(), PersonDialog.this);
                return true;
            }
            // After toggling, NowCardListCreator's pinned visits are reset so its cards reflect
            // the new state.
            case MENU_PIN_FRONT: {
                person.setPinnedToFront(!person.isPinnedToFront());
                bSomethingChanged = true;
                updateSaveButton();
                supportInvalidateOptionsMenu();
                NowCardListCreator.resetPinnedVisits();
                return true;
            }
            case MENU_EXPORT: {
                exportPerson();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Runs only through PersonDialogPermissionsDispatcher after the coarse and fine location
     * permissions are granted. A found position is stored on the working copy and the menu is
     * rebuilt.
     */
    @permissions.dispatcher.NeedsPermission({Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    void tagPosition() {
       PositionLocator.showUpdatePositionDialog(realm, person, this, new PositionLocator.PositionFoundListener() {
                   @Override
                   public void onPositionFound(LatLng latLng) {
                       bSomethingChanged = true;
                       person.setPosition(latLng);
                       updateSaveButton();
                       supportInvalidateOptionsMenu();
                   }
               });
    }

    /**
     * Rationale dialog for the fine location permission: OK lets the pending request proceed and
     * Cancel cancels it.
     */
    @permissions.dispatcher.OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
    void showRationaleForPosition(final PermissionRequest request) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.location_permission_rationale)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        request.proceed();
                    }
                })
                .setNegativeButton(com.fourmob.datetimepicker.R.string.btnCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        request.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Denial is logged and reported with a short toast; the position stays unchanged.
     */
    @permissions.dispatcher.OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    void showDeniedForPosition() {
        LogToSD.write("Permission denied", "ACCESS_FINE_LOCATION");
        Toast.makeText(this, getString(R.string.location_permission_denied), Toast.LENGTH_SHORT).show();
    }




    /**
     * Each status image is reset to its base drawable, then tinted with the accent colour when its
     * flag is set or has its colour filter cleared otherwise. Clearing is required because the
     * view keeps the tint from an earlier call. Priority 0 to 3 picks one of four icons; any other
     * value leaves the priority image as it was.
     */
    private void setupStatusButtons() {
        if (imgRV != null) {
            imgRV.setImageResource(R.drawable.avatar_transparent);
            if (person.isReturnVisit())
                ColorUtils.tintImage(imgRV, ColorUtils.getAccentColor(this));
            else
                imgRV.clearColorFilter();
        }

        if (imgStudy != null) {
            imgStudy.setImageResource(R.drawable.study_transparent);
            if (person.isBibleStudy())
                ColorUtils.tintImage(imgStudy, ColorUtils.getAccentColor(this));
            else
                imgStudy.clearColorFilter();
        }

        if (imgMagRoute != null) {
            imgMagRoute.setImageResource(2131231171);
            if (person.isMagazineRoute())
                ColorUtils.tintImage(imgMagRoute, ColorUtils.getAccentColor(this));
            else
                imgMagRoute.clearColorFilter();
        }

        if (imgFav != null) {
            imgFav.setImageResource(R.drawable.favorites_transparent);
            if (person.isFavorite())
                ColorUtils.tintImage(imgFav, ColorUtils.getAccentColor(this));
            else
                imgFav.clearColorFilter();
        }

        if(imgPriority != null) {
            switch (person.getPriority()) {
                case 0:
                    imgPriority.setImageResource(R.drawable.ic_looks_one_grey600_24dp);
                    break;
                case 1:
                    imgPriority.setImageResource(R.drawable.ic_looks_two_grey600_24dp);
                    break;
                case 2:
                    imgPriority.setImageResource(R.drawable.ic_looks_3_grey600_24dp);
                    break;
                case 3:
                    imgPriority.setImageResource(R.drawable.ic_looks_4_grey600_24dp);
                    break;
            }
        }
    }


    /**
     * Builds the visits page: the list with an empty view, the add button, the header and the
     * status icons. The empty view and the add button both open a new visit. The status row opens
     * the visit-type dialog; the priority image and its row open the priority dialog.
     */
    private View setupFragment1() {
        View v = getLayoutInflater().inflate(R.layout.person_dlg_fragment1, null, true);
        lstPersonNotes = (ListView) v.findViewById(R.id.lstPersonNotes);
        View empty = v.findViewById(R.id.empty);
        lstPersonNotes.setEmptyView(empty);
        Fab fab = (Fab) v.findViewById(R.id.fab);
        imgGender = (ImageView) v.findViewById(R.id.imgGender);
        txtName = (TextView) v.findViewById(R.id.txtName);
        txtAddressFirstPage = (TextView) v.findViewById(R.id.txtAddressFirstPage);
        imgRV = (ImageView) v.findViewById(R.id.imgRV);
        imgStudy = (ImageView) v.findViewById(R.id.imgStudy);
        imgMagRoute = (ImageView) v.findViewById(R.id.imgMagRoute);
        imgFav = (ImageView) v.findViewById(R.id.imgFav);
        imgPriority = (ImageView) v.findViewById(R.id.imgPriority);
        View status = v.findViewById(R.id.status);
        View statusPrio = v.findViewById(R.id.statusPrio);

        fab.setColor(ColorUtils.getFabColor(this));
        fab.setDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_add_person));
        fab.listenTo(lstPersonNotes);
        empty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAddVisitDialog(false);
            }
        });
        status.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SetPersonVisitTypeDlg dlg = new SetPersonVisitTypeDlg();
                dlg.setListener(new SetPersonVisitTypeDlg.OnSetTypeChangedListener() {
                    @Override
                    public void onSetTypeChanged(boolean bInterested, boolean bFavorite, boolean bBibleStudy, boolean bMagRoute) {
                        person.setReturnVisit(bInterested);
                        person.setBibleStudy(bBibleStudy);
                        person.setFavorite(bFavorite);
                        person.setMagazineRoute(bMagRoute);

                        setPersonInfo();
                        bSomethingChanged = true;
                        updateSaveButton();
                        bPersonChanged = true;
                    }

                });
                dlg.setVisitType(person);
                // A fragment show after the state has been saved throws IllegalStateException; it
                // is logged here instead of crashing.
                try {
                    dlg.show(getSupportFragmentManager(), "fragment_set_type");
                } catch (IllegalStateException ex) {
                    LogToSD.write(ex.getMessage(), HelpFunctions.getStackTrace(ex));
                }
            }
        });
        View.OnClickListener listener = new View.OnClickListener() {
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
        // The same listener is attached to both the priority image and its row.
        imgPriority.setOnClickListener(listener);
        statusPrio.setOnClickListener(listener);
        txtAge = (TextView) v.findViewById(R.id.txtAge);

        // The list is seeded from the person only while it does not exist yet, so visits edited
        // in this session survive page recreation.
        if (person != null && mlstPersonInfo == null && person.getInfo() != null && !person.getInfo().isEmpty()) {
            mlstPersonInfo = new ArrayList<VisitInfo>();
            mlstPersonInfo.addAll(person.getInfo());
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddVisitDialog(false);
            }
        });

        // Fills the page and the status icons only when a person is present.
        if (person != null) {
            setPersonInfo();
            setupStatusButtons();
        }

        return v;
    }


    /**
     * Builds the next-visit page: return-visit date with a clear button, best visit hours, study
     * publication and continuation, magazine route and custom tags.
     */
    private View setupFragment2() {
        View v = getLayoutInflater().inflate(R.layout.person_dlg_fragment2, null, true);
        txtTimeForRV = (TextView) v.findViewById(R.id.txtTimeForRV);
        txtPublicationToStudy = (TextView) v.findViewById(R.id.txtPublicationToStudy);
        txtContinue = (TextView) v.findViewById(R.id.txtContinue);
        viewMagazineHeader = (MagazineRouteView) v.findViewById(R.id.viewMagazineRouteHeader);
        viewMagazineItem = (MagazineRouteView) v.findViewById(R.id.viewMagazineRoute);
        viewMagazineHeader.setIsHeader(true);

        tagGroup = (TagGroup) v.findViewById(R.id.tag_group);
        clearReturnVistDate = v.findViewById(R.id.clear_return_visit);
        // Clearing the return-visit date marks data as changed but not the person.
        // onActivityResult can still set bPersonChanged when a later visit result holds a time
        // that differs from the entry value.
        clearReturnVistDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                person.setTimeForRV(null);
                setPersonInfo();
                bSomethingChanged = true;
                updateSaveButton();
            }
        });

        txtVisitHours = (TextView) v.findViewById(R.id.txtVisitHours);
        txtVisitHours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogs(DLG_BEST_TIME_FOR_VISIT);
            }
        });

        // AddToCalendarDlg receives the person through its static field, not an extra. Its result
        // handler reads no extras and only redraws from person.
        txtTimeForRV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent calendarIntent = new Intent(PersonDialog.this, AddToCalendarDlg.class);
                AddToCalendarDlg.mPerson = person;
                startActivityForResult(calendarIntent, MENU_ADD_TO_CALENDAR_REQ);
            }
        });

        viewMagazineItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogs(DLG_SELECT_MAGAZINE_ROUTE);
            }
        });
        viewMagazineHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogs(DLG_SELECT_MAGAZINE_ROUTE);
            }
        });
        txtPublicationToStudy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBibleStudyDialog();
            }
        });

        txtContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBibleStudyDialog();
            }
        });

        if (person != null)
            setPersonInfo();

        // Tapping any tag opens AddCustomTagDialog with the current tag set; the new list comes
        // back through onTagsSet.
        tagGroup.setOnTagClickListener(new TagGroup.OnTagClickListener() {
            @Override
            public void onTagClick(String s) {
                DialogFragment newFragment = new AddCustomTagDialog();
                Bundle args = new Bundle();
                ArrayList<String> list = new ArrayList<String>();
                list.addAll(person.getCustomTagsSet());
                args.putStringArrayList("TagsSet", list);
                newFragment.setArguments(args);
                newFragment.show(getSupportFragmentManager(), "addtags");
            }
        });

        // Deleting a tag only marks a change; saveAndFinish later reads the remaining tags from
        // the group, not from person.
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

        return v;
    }

    /**
     * Copies the person's tags into a new list for the group; without a person the group is set
     * empty.
     */
    private void setupCustomTags() {
        List<String> myTags = new ArrayList<String>();
        if (person != null)
            myTags.addAll(person.getCustomTagsSet());
        tagGroup.setTags(myTags);
    }

    /**
     * Builds the information page; the video phone row is shown only when the checkShowVideoPhone
     * preference is on, which defaults to false.
     */
    private View setupFragment3() {

        View v = getLayoutInflater().inflate(R.layout.person_dlg_fragment3, null, true);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean showVideoPhone = sharedPreferences.getBoolean("checkShowVideoPhone", false);
        txtPhone = (TextView) v.findViewById(R.id.txtPhone);
        txtPhoneHome = (TextView) v.findViewById(R.id.txtPhoneHome);
        txtVideoPhone = (TextView) v.findViewById(R.id.txtVideoPhone);
        ImageView imgVideoPhone = (ImageView)v.findViewById(R.id.imgVideoPhone);
        if(showVideoPhone) {
            imgVideoPhone.setVisibility(View.VISIBLE);
            txtVideoPhone.setVisibility(View.VISIBLE);
        }
        txtMail = (TextView) v.findViewById(R.id.txtMail);
        txtLanguages = (TextView) v.findViewById(R.id.txtPersonLanguages);
        txtMotherTongue = (TextView) v.findViewById(R.id.txtMotherTongue);
        txtCountry = (TextView) v.findViewById(R.id.txtCountry);
        txtGeneral = (TextView) v.findViewById(R.id.txtGeneral);
        txtAddress = (TextView) v.findViewById(R.id.txtAddress);
        txtNeighbourhood = (TextView) v.findViewById(R.id.txtNeighbourhood);

        if (person != null)
            setPersonInfo();

        return v;
    }

    /**
     * Redraws every view that currently exists from the working copy and is called after each
     * edit. It also rebuilds the visit list adapter and the status icons. Most blocks dereference
     * person without a check, so it must be non-null.
     */
    private void setPersonInfo() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean bDegrees = sharedPreferences.getBoolean("checkGpsAsMinutes", false);

        // Address taps navigate to the stored coordinates when present, otherwise to the text
        // "address city".
        View.OnClickListener onClickAddressListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(person.getPosition() != null)
                    PositionHelper.navigateTo(person.getPosition(), PersonDialog.this);
                else
                    PositionHelper.navigateTo(person.getAddress() + " " + person.getCity(), PersonDialog.this);
            }
        };

        // Header line: the name if present, editable through a small dialog; otherwise the address
        // with any apartment in parentheses, which edits the address. Example: "Main St 5 (3B)".
        // With neither, the header is blank. Listeners are replaced on every redraw.
        if (txtName != null) {
            if (person.getName() != null && person.getName().length() > 0) {
                txtName.setText(person.getName());
                txtName.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        final Dialog dialog = new Dialog(PersonDialog.this);
                        dialog.setContentView(R.layout.edit_name_dlg);
                        dialog.setTitle(PersonDialog.this.getString(R.string.menu_dialog_name));
                        final EditText text = (EditText) dialog.findViewById(R.id.edtEditName);
                        text.setText(person.getName());
                        Button button = (Button) dialog.findViewById(R.id.btnOkName);
                        button.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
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
            } else if (person.getAddress() != null && person.getAddress().length() > 0) {
                if (person.getApartment() != null && person.getApartment().length() > 0)
                    txtName.setText(person.getAddress() + " (" + person.getApartment() + ")");
                else
                    txtName.setText(person.getAddress());
                txtName.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        final Dialog dialog = new Dialog(PersonDialog.this);
                        dialog.setContentView(R.layout.edit_name_dlg);
                        dialog.setTitle(PersonDialog.this.getString(R.string.address));
                        final EditText text = (EditText) dialog.findViewById(R.id.edtEditName);
                        text.setText(person.getAddress());
                        text.setHint(PersonDialog.this.getString(R.string.address));
                        Button button = (Button) dialog.findViewById(R.id.btnOkName);
                        button.setOnClickListener(new View.OnClickListener() {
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
            } else {
                txtName.setText("");
            }

        }
        // The first-page address line appears only when both name and address exist; without a
        // name the address is already in the header.
        if (txtAddressFirstPage != null) {
            if (person.getName() != null && person.getName().length() > 0 && person.getAddress() != null && person.getAddress().length() > 0) {
                if (person.getApartment() != null && person.getApartment().length() > 0)
                    txtAddressFirstPage.setText(person.getAddress() + " (" + person.getApartment() + ")");
                else
                    txtAddressFirstPage.setText(person.getAddress());

                txtAddressFirstPage.setVisibility(View.VISIBLE);
                txtAddressFirstPage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        final Dialog dialog = new Dialog(PersonDialog.this);
                        dialog.setContentView(R.layout.edit_name_dlg);
                        dialog.setTitle(PersonDialog.this.getString(R.string.address));
                        final EditText text = (EditText) dialog.findViewById(R.id.edtEditName);
                        text.setText(person.getAddress());
                        text.setHint(PersonDialog.this.getString(R.string.address));
                        Button button = (Button) dialog.findViewById(R.id.btnOkName);
                        button.setOnClickListener(new View.OnClickListener() {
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
        // The address line may add coordinates. With checkGpsAsMinutes on, a degrees form from
        // HelpFunctions is used; otherwise four decimals, so 52.52001 and 13.40495 give "(52.5200;
        // 13.4050)". String.format uses the default locale, so the decimal separator follows it.
        if (txtAddress != null) {
            if (person.getAddress() != null && person.getAddress().length() > 0) {
                String strAddress = person.getAddress();

                if (person.getApartment() != null && person.getApartment().length() > 0)
                    strAddress += " (" + person.getApartment() + ")";

                if (person.getPosition() != null) {
                    if (bDegrees)
                        strAddress += "\n(" + HelpFunctions.getGPSCoordinatesAsDegrees(person.getPosition().latitude, person.getPosition().longitude) + ")";
                    else
                        strAddress += "\n(" + String.format("%.4f", person.getPosition().latitude) + "; " + String.format("%.4f", person.getPosition().longitude) + ")";
                }

                txtAddress.setText(strAddress);
                txtAddress.setVisibility(View.VISIBLE);
                txtAddress.setOnClickListener(onClickAddressListener);

            } else {
                txtAddress.setVisibility(View.GONE);
            }

        }

        // Joins suburb, postal code and city. After a postal code the city follows with a space,
        // otherwise with ", ". So "North, 12345 Town", or "North, Town" without a postal code. The
        // line is hidden when all three are empty.
        if (txtNeighbourhood != null) {
            boolean bSubUrbComma;
            StringBuilder sb = new StringBuilder();
            if (person.getSuburb() != null && person.getSuburb().length() > 0) {
                sb.append(person.getSuburb());
            }
            if (person.getPostalCode() != null && person.getPostalCode().length() > 0) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(person.getPostalCode());
                bSubUrbComma = false;
            } else
                bSubUrbComma = true;
            if (person.getCity() != null && person.getCity().length() > 0) {
                if (sb.length() > 0) {
                    if (bSubUrbComma)
                        sb.append(", ");
                    else
                        sb.append(" ");
                }
                sb.append(person.getCity());
            }

            if (sb.length() > 0) {
                txtNeighbourhood.setText(sb.toString());
                txtNeighbourhood.setVisibility(View.VISIBLE);
            } else
                txtNeighbourhood.setVisibility(View.GONE);
        }

        // Shows the date and time in short formats. The clear button becomes INVISIBLE, not GONE,
        // when no time is set, so the layout keeps its space.
        if (txtTimeForRV != null) {
            if (person.getTimeForRV() != null) {
                txtTimeForRV.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(person.getTimeForRV())
                        + " - " + DateFormat.getTimeInstance(DateFormat.SHORT).format(person.getTimeForRV()));
                clearReturnVistDate.setVisibility(View.VISIBLE);
            } else {
                txtTimeForRV.setText(getString(R.string.not_set));
                clearReturnVistDate.setVisibility(View.INVISIBLE);
            }

        }
        if (txtPublicationToStudy != null && person.getStudyPublication() != null && person.getStudyPublication().length() > 0)
            txtPublicationToStudy.setText(person.getStudyPublication());
        else if (txtPublicationToStudy != null)
            txtPublicationToStudy.setText(getString(R.string.not_set));

        if (txtContinue != null && person.getContinueStudy() != null && person.getContinueStudy().length() > 0)
            txtContinue.setText(person.getContinueStudy());
        else if (txtContinue != null)
            txtContinue.setText(getString(R.string.not_set));

        if (viewMagazineHeader != null)
            viewMagazineHeader.displayName(false);

        // The route view receives the person's current month map before it is redrawn.
        if (viewMagazineItem != null) {
            viewMagazineItem.setMagazineMap(person.getMagazineRouteMap());
            viewMagazineItem.displayName(false);
        }

        // Best visit times are joined with ", " in a fixed order: morning, day, evening, weekend,
        // then Monday to Sunday. With no time set, the "not set" text is shown.
        if (txtVisitHours != null) {
            if (person != null && person.hasVisitTimeSet()) {
                StringBuilder sb = new StringBuilder();

                if (person.visitMorning()) {
                    sb.append(getString(R.string.morning));
                }
                if (person.visitDay()) {
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append(getString(R.string.day));
                }
                if (person.visitEvening()) {
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append(getString(R.string.evening));
                }
                if (person.visitWeekend()) {
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append(getString(R.string.weekend));
                }
                if (person.visitMonday()) {
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append(getString(R.string.monday_short));
                }
                if (person.visitTuesday()) {
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append(getString(R.string.tuesday_short));
                }
                if (person.visitWednesday()) {
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append(getString(R.string.wednesday_short));
                }
                if (person.visitThursday()) {
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append(getString(R.string.thursday_short));
                }
                if (person.visitFriday()) {
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append(getString(R.string.friday_short));
                }
                if (person.visitSaturday()) {
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append(getString(R.string.saturday_short));
                }
                if (person.visitSunday()) {
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append(getString(R.string.sunday_short));
                }
                txtVisitHours.setText(sb.toString());

            } else
                txtVisitHours.setText(getString(R.string.not_set));
        }

        // Formatting uses the HelpFunctions helper on Lollipop and later and PhoneNumberUtils
        // before. A tap opens the SMS/call balloon; an empty number clears the text and the
        // listener.
        if (txtPhone != null && person.getCellPhone() != null && person.getCellPhone().length() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                txtPhone.setText(HelpFunctions.formatPhoneNumber(person.getCellPhone()));
            else
                txtPhone.setText(PhoneNumberUtils.formatNumber(person.getCellPhone()));
            txtPhone.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showQuickAction(v);
                }
            });
        } else if (txtPhone != null) {
            txtPhone.setText("");
            txtPhone.setOnClickListener(null);
        }

        // A tap dials the home phone; any exception from starting the dialer is ignored.
        if (txtPhoneHome != null && person.getHomePhone() != null && person.getHomePhone().length() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                txtPhoneHome.setText(HelpFunctions.formatPhoneNumber(person.getHomePhone()));
            else
                txtPhoneHome.setText(PhoneNumberUtils.formatNumber(person.getHomePhone()));
            txtPhoneHome.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + person.getHomePhone()));
                        startActivity(intent);
                    } catch (Exception ex) {
                    }
                }
            });
        }

        // Same dial behaviour for the video phone number, whose row is visible only when the
        // preference from setupFragment3 is on.
        if (txtVideoPhone != null && person.getVideoPhone() != null && person.getVideoPhone().length() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                txtVideoPhone.setText(HelpFunctions.formatPhoneNumber(person.getVideoPhone()));
            else
                txtVideoPhone.setText(PhoneNumberUtils.formatNumber(person.getVideoPhone()));

            txtVideoPhone.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + person.getVideoPhone()));
                        startActivity(intent);
                    } catch (Exception ex) {
                    }
                }
            });
        }

        if (txtMail != null && person.getEmail() != null && person.getEmail().length() > 0) {
            txtMail.setText(person.getEmail());
            txtMail.setOnClickListener(new View.OnClickListener() {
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

        if (txtMotherTongue != null && person.getMotherTounge() != null && person.getMotherTounge().length() > 0)
            txtMotherTongue.setText(person.getMotherTounge());

        // With a country present, the address view also gets the navigate listener; txtAddress is
        // dereferenced here without a null check.
        if (txtCountry != null && person.getCountry() != null && person.getCountry().length() > 0) {
            txtCountry.setText(person.getCountry());
            txtAddress.setOnClickListener(onClickAddressListener);
        }
        if (txtGeneral != null && person.getGeneralInfo() != null && person.getGeneralInfo().length() > 0)
            txtGeneral.setText(person.getGeneralInfo());

        if (txtAge != null) {

            // Age is shown as the number followed by the localized years string, for example 34
            // followed by that string.
            txtAge.setText(String.format("%d %s", person.getAge(), getString(R.string.years)));

        }

        // Builds a fresh adapter on every redraw, so the list always shows mlstPersonInfo as it is
        // now.
        populateInfoList();

        setupStatusButtons();

        if (imgGender != null && person != null)
            imgGender.setImageResource(UIHelpers.getHouseholderImage(person));
    }

    /**
     * Both dialogs open on the current values and report back through the listener fields below;
     * without a person nothing opens.
     */
    protected void showDialogs(int id) {
        switch (id) {
            case DLG_SELECT_MAGAZINE_ROUTE:
                if (person != null) {
                    MagazineRouteDlg pdFile = new MagazineRouteDlg(PersonDialog.this, mSetMonthListener, person.getMagazineRouteMap());
                    pdFile.show();
                }
                break;
            case DLG_BEST_TIME_FOR_VISIT:
                if (person != null) {
                    BestTimeForVisit pdFile = new BestTimeForVisit(PersonDialog.this, mSetBestTimeListener, person.getBestVisitTime());
                    pdFile.show();
                }
                break;
        }
    }

    /**
     * Replaces the route: the list is reset and each chosen month is added back. Only
     * bSomethingChanged is set, so the result code stays RESULT_OK unless something else changed
     * the person.
     */
    private MagazineRouteDlg.OnSetMonthsListener mSetMonthListener =  new MagazineRouteDlg.OnSetMonthsListener() {
            @Override
            public void onSetMonths(ArrayList<Date> monthList) {
                if (person != null) {
                    person.resetMagazineList();
                    for (Date date : monthList) {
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
     * Splits the combined best-time value into its eleven flags through Person's static
     * predicates, then redraws.
     */
    private BestTimeForVisit.OnSetBestTimeListener mSetBestTimeListener = new BestTimeForVisit.OnSetBestTimeListener() {
            @Override
        public void onSetBestTime(int nBestTime) {
        if (person != null) {

            person.setVisitMorning(Person.isVisitMorning(nBestTime));
            person.setVisitDay(Person.isVisitDay(nBestTime));
            person.setVisitEvening(Person.isVisitEvening(nBestTime));
            person.setVisitWeekend(Person.isVisitWeekend(nBestTime));

            person.setVisitMonday(Person.isVisitMonday(nBestTime));
            person.setVisitTuesday(Person.isVisitTuesday(nBestTime));
            person.setVisitWednesday(Person.isVisitWednesday(nBestTime));
            person.setVisitThursday(Person.isVisitThursday(nBestTime));
            person.setVisitFriday(Person.isVisitFriday(nBestTime));
            person.setVisitSaturday(Person.isVisitSaturday(nBestTime));
            person.setVisitSunday(Person.isVisitSunday(nBestTime));

            setPersonInfo();
            bSomethingChanged = true;
            updateSaveButton();
        }

    }
    };

    /**
     * Saves the working copy, the visit list, both flags, the key, the creation flags and the edit
     * index. mSessions is static and is not saved, so it lasts only while the process does.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {

        savedInstanceState.putBoolean("Changed", bSomethingChanged);
        savedInstanceState.putBoolean("PersonChanged", bPersonChanged);
        savedInstanceState.putParcelable("ItemList", Parcels.wrap(mlstPersonInfo));
        savedInstanceState.putParcelable("Person", Parcels.wrap(person));
        savedInstanceState.putLong("PersonID", mPersonKey);
        savedInstanceState.putBoolean("CreateNew", bCreateNew);
        savedInstanceState.putBoolean("CreatedFromTerritory", bCreateFromTerritory);
        savedInstanceState.putBoolean("ShowDlg", bShowEditDialog);
        savedInstanceState.putInt("InfoIx", mInfoIndex);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Android calls this after onStart, so after onCreate has reset the change flags; the saved
     * values replace them here, and the button bar is updated to match.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        bSomethingChanged = savedInstanceState.getBoolean("Changed");
        bPersonChanged = savedInstanceState.getBoolean("PersonChanged");
        mlstPersonInfo = Parcels.unwrap(savedInstanceState.getParcelable("ItemList"));
        person = Parcels.unwrap(savedInstanceState.getParcelable("Person"));
        mPersonKey = savedInstanceState.getLong("PersonID");
        bCreateNew = savedInstanceState.getBoolean("CreateNew");
        bCreateFromTerritory = savedInstanceState.getBoolean("CreatedFromTerritory");
        bShowEditDialog = savedInstanceState.getBoolean("ShowDlg");
        mInfoIndex = savedInstanceState.getInt("InfoIx");

        updateSaveButton();

    }


    /**
     * Registers the list for long presses and opens EditVisitDialog on item clicks. A null
     * mlstPersonInfo gives an empty list, because the adapter counts it as zero.
     */
    private void populateInfoList() {

        final PersonInfoListAdapter adapter = new PersonInfoListAdapter(this, R.layout.person_info_item, mlstPersonInfo);

        if (lstPersonNotes != null) {
            lstPersonNotes.setAdapter(adapter);

            registerForContextMenu(lstPersonNotes);

            lstPersonNotes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Ignore the click that follows a long press opening the context menu
                    if(System.currentTimeMillis() - time < 1000)
                        return;
                    // getItemId returns the position, so the id indexes mlstPersonInfo directly.
                    // An empty ServiceSession is sent, and the filled one comes back with the CD_2
                    // result.
                    mInfoIndex = (int)id;
                    Intent showVisitDialogIntent = new Intent(PersonDialog.this, EditVisitDialog.class);
                    showVisitDialogIntent.putExtra("VisitInfo", Parcels.wrap(mlstPersonInfo.get(mInfoIndex)));
                    showVisitDialogIntent.putExtra("IsEditing", true);
                    showVisitDialogIntent.putExtra("Person", Parcels.wrap(person));
                    showVisitDialogIntent.putExtra("ServiceSession", Parcels.wrap(new ServiceSession()));
                    startActivityForResult(showVisitDialogIntent, CD_2);
                }
            });

        }
    }

    /**
     * Shows a one-entry AlertDialog in place of the platform context menu and records the time so
     * the click that follows is ignored. Delete removes the pressed item object from
     * mlstPersonInfo, the same list the adapter holds, and then refreshes the adapter.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        String[] contextMenuItems2 = new String[1];
        time = System.currentTimeMillis();
        contextMenuItems2[0] = getString(R.string.button_delete);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.additional));
        final AdapterView.AdapterContextMenuInfo adapterInfo = info;
        builder.setItems(contextMenuItems2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                // The list of visit data!
                mlstPersonInfo.remove(lstPersonNotes.getAdapter().getItem(adapterInfo.position));
                ((PersonInfoListAdapter) lstPersonNotes.getAdapter()).notifyDataSetChanged();
                bSomethingChanged = true;
                updateSaveButton();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Results are handled only when restartIfNull reports false. The base call at the end still
     * runs for every request code, so fragments also receive their results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!HelpFunctions.restartIfNull(person, this)) {
            switch (requestCode) {
                case CD_1:
                    // A new person coming back from the editor with no visits goes straight to the
                    // add-visit dialog, which gets the TagPerson choice. Otherwise a requested tag
                    // starts the background address lookup.
                    if (resultCode == RESULT_OK) {
                        person = Parcels.unwrap(data.getParcelableExtra("Person"));
                        boolean bShowOpenVisitDialog = false;
                        if (bCreateNew)
                            if (person.getInfo() == null || person.getInfo().size() == 0)
                                bShowOpenVisitDialog = true;
                        if (!bShowOpenVisitDialog) {
                            if (data.getBooleanExtra("TagPerson", false)) {
                                new GetAddressPositionTask(this, person).execute();
                            }
                        }

                        setPersonInfo();
                        bSomethingChanged = true;
                        bPersonChanged = true;
                        updateSaveButton();

                        if (bShowOpenVisitDialog) {
                            openAddVisitDialog(data.getBooleanExtra("TagPerson", false));
                        }
                    }

                    break;
                case CD_2:
                    // A visit result replaces the working copy with the one from the visit dialog
                    // and queues the returned session in mSessions for saveAndFinish.
                    if (resultCode == RESULT_OK && data.hasExtra("VisitInfo")) {
                        person = Parcels.unwrap(data.getParcelableExtra("Person"));
                        if (mSessions == null)
                            mSessions = new ArrayList<ServiceSession>();
                        ServiceSession session = Parcels.unwrap(data.getParcelableExtra("ServiceSession"));
                        mSessions.add(session);
                        bSomethingChanged = true;
                        updateSaveButton();
                        if (viewMagazineItem != null)
                            viewMagazineItem.setMagazineMap(person.getMagazineRouteMap());

                        // A new visit is inserted at index 0 and the list is sorted newest first.
                        // An edited visit replaces the entry at mInfoIndex, which the item click
                        // recorded.
                        if (!data.getBooleanExtra("IsEditing", false)) {
                            if (mlstPersonInfo == null) {
                                mlstPersonInfo = new ArrayList<VisitInfo>();
                                mlstPersonInfo.addAll(person.getInfo());
                            }
                            VisitInfo info = Parcels.unwrap(data.getParcelableExtra("VisitInfo"));
                            mlstPersonInfo.add(0, info);
                            sortVisitInfoList(mlstPersonInfo);
                            populateInfoList();
                        } else {
                            VisitInfo info = Parcels.unwrap(data.getParcelableExtra("VisitInfo"));
                            mlstPersonInfo.set(mInfoIndex, info);
                            sortVisitInfoList(mlstPersonInfo);
                            if(lstPersonNotes != null) {
                                PersonInfoListAdapter adapter = (PersonInfoListAdapter) lstPersonNotes.getAdapter();
                                if(adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        // Only a changed return-visit time marks the person changed. Example:
                        // entry value 0 and a new time give a difference, so bPersonChanged is
                        // set. A time cleared to null is not caught by this check.
                        if (person.getTimeForRV() != null)
                            if (person.getTimeForRV().getTime() != mlIncomingVisitTime) {
                                bPersonChanged = true;
                                updateSaveButton();
                            }
                    }
                    break;
                // The map activity returns the whole person; the position change counts only as
                // data changed.
                case MENU_MAP: {
                    if (resultCode == RESULT_OK) {
                        person = Parcels.unwrap(data.getParcelableExtra("Person"));
                        setPersonInfo();
                        bSomethingChanged = true;
                        updateSaveButton();
                    }
                    break;
                }
                case MENU_ADD_TO_CALENDAR_REQ:
                    if (resultCode == RESULT_OK) {
                        setPersonInfo();
                        bSomethingChanged = true;
                        updateSaveButton();
                    }
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Edits the study publication and the continue-from text together. OK stores both texts as
     * typed, including empty strings; the cancel button closes without storing.
     */
    private void showBibleStudyDialog() {
        final Dialog dialog = new Dialog(PersonDialog.this);
        dialog.setTitle(getString(R.string.publication_to_study));
        dialog.setContentView(R.layout.edit_publication_continu_dlg);
        Button button = (Button) dialog.findViewById(R.id.btnOkName);
        final EditText edtPublication = (EditText) dialog.findViewById(R.id.edtPublicationToStudy);
        if(person.getStudyPublication() != null)
            edtPublication.setText(person.getStudyPublication());
        final EditText edtContinue = (EditText) dialog.findViewById(R.id.eddContinue);
        if(person.getContinueStudy() != null)
            edtContinue.setText(person.getContinueStudy());
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                person.setStudyPublication(edtPublication.getText().toString());
                person.setContinueStudy(edtContinue.getText().toString());
                setPersonInfo();
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                }
                bSomethingChanged = true;
                updateSaveButton();
            }
        });
        Button buttonCancel = (Button) dialog.findViewById(2131296426);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                }
            }
        });
        dialog.show();
    }

    /**
     * Sorts newest first by negating Date.compareTo. That method returns -1, 0 or 1, so negating
     * it cannot overflow. A null visit date would throw.
     */
    private void sortVisitInfoList(List<VisitInfo> list) {
        Collections.sort(list, new Comparator<VisitInfo>() {
                    @Override
                    public int compare(VisitInfo lhs, VisitInfo rhs) {
                        return -lhs.getVisitDate().compareTo(rhs.getVisitDate()); // Reversed
                    }
                }
        );
    }

    /**
     * Per-row cache of subviews, stored as the row's tag so recycled rows skip the lookups.
     */
    static class PersonInfoViewHolder {
        TextView strTitle, strMovies, strScriptures, strPublications, strNextTime, strVisitInfo;
        ImageView imgHouseHolder;
        TextView strYears;
        View viewVisit, viewScripture, viewPublication, viewMovies, viewNextTime;
    }

    /**
     * Keeps its own reference to the list it was given. getCount returns 0 for a null list and
     * getItemId returns the position, which item clicks use as the index.
     */
    private class PersonInfoListAdapter extends ArrayAdapter<VisitInfo> {

        int mLayoutID;
        private List<VisitInfo> mInfo = null;
        private Activity mContext;

        public PersonInfoListAdapter(Activity context, int layoutResourceId, List<VisitInfo> data) {
            super(context, layoutResourceId, data);
            mInfo = data;
            mLayoutID = layoutResourceId;
            mContext = context;
        }

        public int getCount() {
            if (mInfo == null)
                return 0;
            return mInfo.size();
        }

        public VisitInfo getItem(int position) {
            return mInfo.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled rows reuse their holder. A row with a visit type shows that type's icon.
         * Without one, the householder icon and age are shown, except for type 4, which hides
         * both. The title reads "weekday medium-date - short-time", and each text section is
         * hidden when empty. Any exception is logged and the possibly partly filled row is still
         * returned.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            PersonInfoViewHolder holder = null;
            try {

                if (row == null) {
                    holder = new PersonInfoViewHolder();

                    LayoutInflater inflater = mContext.getLayoutInflater();
                    row = inflater.inflate(mLayoutID, null, true);

                    holder.strVisitInfo = (TextView) row.findViewById(R.id.txtVisitInformation);
                    holder.strScriptures = (TextView) row.findViewById(R.id.txtScriptures);
                    holder.strPublications = (TextView) row.findViewById(R.id.txtPublicationToStudy);
                    holder.strMovies = (TextView) row.findViewById(R.id.txtMovies);
                    holder.strNextTime = (TextView) row.findViewById(R.id.txtNextTime);
                    holder.strTitle = (TextView) row.findViewById(R.id.txtTitle);
                    holder.strYears = (TextView) row.findViewById(R.id.txtYears);
                    holder.imgHouseHolder = (ImageView) row.findViewById(R.id.imgHouseHolder);

                    holder.viewVisit = row.findViewById(R.id.view_visit_information);
                    holder.viewScripture = row.findViewById(R.id.view_scriptures);
                    holder.viewPublication = row.findViewById(R.id.view_publications);
                    holder.viewMovies = row.findViewById(R.id.view_movies);
                    holder.viewNextTime = row.findViewById(R.id.view_next_time);

                    row.setTag(holder);
                } else {
                    holder = (PersonInfoViewHolder) row.getTag();
                }

                final VisitInfo info = mInfo.get(position);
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

                StringBuffer addressText = new StringBuffer();
                addressText.append(android.text.format.DateFormat.format("EEEE", info.getVisitDate()));
                addressText.append(" ");
                addressText.append(DateFormat.getDateInstance(DateFormat.MEDIUM).format(info.getVisitDate()));
                addressText.append(" - ");

                addressText.append(DateFormat.getTimeInstance(DateFormat.SHORT).format(info.getVisitDate()));
                holder.strTitle.setText(addressText.toString());

                String strVisitInfo = info.getInfo();
                if (strVisitInfo != null && strVisitInfo.length() > 0) {
                    holder.strVisitInfo.setText(strVisitInfo);
                    holder.viewVisit.setVisibility(View.VISIBLE);
                } else if (info.hasVisitType()) {
                    holder.strVisitInfo.setText(HelpFunctions.visitTypeToText(mContext, info.getVisitType()));
                    holder.viewVisit.setVisibility(View.VISIBLE);
                } else
                    holder.viewVisit.setVisibility(View.GONE);

                String strTmp = info.getScriptures();
                if (strTmp != null && strTmp.length() > 0) {
                    holder.strScriptures.setText(strTmp);
                    holder.viewScripture.setVisibility(View.VISIBLE);
                } else
                    holder.viewScripture.setVisibility(View.GONE);

                strTmp = info.getPublications();
                if (strTmp != null && strTmp.length() > 0) {
                    holder.strPublications.setText(strTmp);
                    holder.viewPublication.setVisibility(View.VISIBLE);
                } else
                    holder.viewPublication.setVisibility(View.GONE);

                strTmp = info.getMovies();
                if (strTmp != null && strTmp.length() > 0) {
                    holder.strMovies.setText(strTmp);
                    holder.viewMovies.setVisibility(View.VISIBLE);
                } else
                    holder.viewMovies.setVisibility(View.GONE);

                strTmp = info.getNextTime();
                if (strTmp != null && strTmp.length() > 0) {
                    holder.strNextTime.setText(strTmp);
                    holder.viewNextTime.setVisibility(View.VISIBLE);
                } else
                    holder.viewNextTime.setVisibility(View.GONE);


            } catch (Exception ex) {
                LogToSD.write("getView", ex.getMessage() + HelpFunctions.getStackTrace(ex));
            }
            return row;
        }

        /**
         * Maps visit-type codes to drawable ids; codes not listed get the same id as code 9.
         */
        private int getVisitTypeImage(int nVisitType) {
            switch (nVisitType) {
                case 0:
                    return 2131231162;
                case 2:
                    return 2131230897;
                case 3:
                    return 2131231307;
                case 9:
                    return 2131231070;
                case 17:
                    return 2131231353;
                default:
                    return 2131231070;
            }
        }

        /**
         * Maps householder-type codes 0 to 3 to drawable ids; any other code gets the default id.
         */
        private int getHouseHolderImage(int nType) {
            switch (nType) {
                case 0:
                    return 2131231054;
                case 1:
                    return 2131231175;
                case 2:
                    return 2131231156;
                case 3:
                    return 2131230999;
                default:
                    return 2131231514;
            }
        }

    }

    /**
     * Writes the edited visit list back into the person, then looks up the stored id. When a Visit
     * references it, that visit gets today's date, the name, type 6 for return visits, interest
     * from the first visit info and any non-empty phones. The person's interest is derived the
     * same way: interested unless the first entry's visit type is 3. The sort after each visit
     * result keeps that entry the newest.
     */
    private void savePerson() {
        if (person != null) {
            if (mlstPersonInfo == null) {
                mlstPersonInfo = new ArrayList<VisitInfo>();
                if (person.getInfo() != null)
                    mlstPersonInfo.addAll(person.getInfo());
            }
            person.setInfo(mlstPersonInfo);

            // Check if person is already in list.
            long id = -1;
            for (Person p : MinistryManager.getInstance(realm).getPersons(realm)) {
                if (p.getId() == person.getId()) {
                    id = p.getId();
                    break;
                }
            }

            boolean bVisitFound = false;
            if (id != -1) {
                final Visit visit = realm.where(Visit.class).equalTo("houseHolder", id).findFirst();
                if (visit != null) {
                    RealmHelper.write(new RealmHelper.Writer() {
                        @Override
                        public void write() {
                            visit.setDate(new Date());
                            visit.setName(person.getName());
                            if (person.isReturnVisit())
                                visit.setType(6);
                            if (person.getInfo().size() > 0)
                                visit.setVisitInterested(person.getInfo().get(0).getVisitType() != 3);
                            if (person.getCellPhone() != null && !person.getCellPhone().isEmpty())
                                visit.setCellNumber(person.getCellPhone());
                            if (person.getHomePhone() != null && !person.getHomePhone().isEmpty())
                                visit.setPhoneNumber(person.getHomePhone());
                        }
                    });
                    bVisitFound = true;
                }
            }

            if (person.getInfo().size() > 0)
                person.setInterested(person.getInfo().get(0).getVisitType() != 3);

            // The person is stored when created from a territory, linked to a visit, or carrying
            // any status flag. New persons are added and receive a key; stored ones are updated
            // under their id. An existing person not found in storage takes neither branch, but
            // saveAndFinish still copies it into Realm.
            if (bCreateFromTerritory || bVisitFound || person.isBibleStudy() || person.isFavorite() || person.isMagazineRoute() || person.isReturnVisit()) {
                if (bCreateNew) {
                    mPersonKey = MinistryManager.getInstance(realm).addPerson(realm, person);
                } else if (id != -1) {
                    mPersonKey = id;
                    MinistryManager.getInstance(realm).updatePerson(person);
                }
            } else {
                // Without any of those reasons, the user is asked first. Confirming saves and then
                // removes the person; Cancel leaves the activity open.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.dlg_add_visit))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.saved_removed), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                bPersonChanged = true;
                                updateSaveButton();
                                try {
                                    dialog.dismiss();
                                } catch (Exception ex) {
                                }
                                // saveAndFinish still books the pending sessions and stores the
                                // person, so the person is removed only after that call, by the
                                // key MinistryManager derives for it.
                                saveAndFinish();
                                MinistryManager.getInstance(realm).removePerson(PersonDialog.this, realm, MinistryManager.getInstance(realm).getPersonKey(person));
                                person = null;
                            }
                        })
                        .setNegativeButton(getString(com.fourmob.datetimepicker.R.string.btnCancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                return;
            }


        }
        saveAndFinish();
    }

    /**
     * Runs the whole save inside RealmHelper.write. It chooses result code 2 or RESULT_OK with
     * PersonID and takes the custom tags from the tag group when page two exists. Each non-empty
     * queued session gets the comment of a same-day session and is added to its service year. The
     * sessions are summed for a toast and then cleared. Finally the person is copied into Realm.
     */
    private void saveAndFinish() {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                // Month and year are read before currentCal is reused for the visit date below, so
                // the comparison uses today's values.
                Calendar currentCal = GregorianCalendar.getInstance();
                int currentMonth = currentCal.get(Calendar.MONTH);
                int currentYear = currentCal.get(Calendar.YEAR);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                boolean bAutoStudyCount = preferences.getBoolean("checkAutoCountStudies", true);
                HelpFunctions.updateNumberOfStudies(realm, PersonDialog.this);

                Intent intent = new Intent();
                intent.putExtra("PersonID", mPersonKey);
                if (bPersonChanged)
                    setResult(2, intent);
                else
                    setResult(RESULT_OK, intent);

                if (person != null) {
                    if (tagGroup != null) {
                        RealmList<String> customTags = new RealmList<>();
                        String[] tags = tagGroup.getTags();
                        for (String s : tags)
                            customTags.add(s);

                        person.setCustomTags(customTags);
                    }

                    ServiceSession totalSession = new ServiceSession();
                    if (mSessions != null) {
                        boolean bSessionChanged = false;
                        boolean bStudyCounted = false;
                        for (ServiceSession session : mSessions) {
                            if (session != null && !session.isSessionEmpty()) {
                                session.setComment(getComment(session.getDate()));
                                ServiceReportManager.getInstance(realm).getServiceYear(realm, session.getDate()).addServiceSession(session);

                                totalSession.add(session);
                                bSessionChanged = true;
                            }
                        }
                        // The total takes a date only when exactly one session was queued; with
                        // more it keeps ServiceSession's default date.
                        if (mSessions.size() == 1)
                            totalSession.setDate(mSessions.get(0).getDate());
                        mSessions.clear();
                        if (bSessionChanged) {
                            // The toast notes that a study was counted only when
                            // checkAutoCountStudies is on (default true). The first visit info
                            // must also fall in the current month and year and be marked
                            // isCountStudy.
                            if (bAutoStudyCount) {
                                if (person.getInfo() != null && person.getInfo().size() > 0) {
                                    currentCal.setTime(person.getInfo().get(0).getVisitDate());
                                    if (currentCal.get(Calendar.YEAR) == currentYear && currentCal.get(Calendar.MONTH) == currentMonth && person.getInfo().get(0).isCountStudy())
                                        bStudyCounted = true;
                                }
                            }
                            // 24-hour output is used when the inputMode preference equals "hhmm",
                            // which is also its default.
                            boolean b24h = preferences.getString("inputMode", "hhmm").equals("hhmm");
                            StringBuilder report = new StringBuilder();
                            report.append(getString(R.string.last_session));
                            report.append(": ");
                            report.append(ServiceSession.getReport(realm, PersonDialog.this, totalSession, false, false, true, b24h,
                                    false,  false, false, false,
                                    false, false, false, false,
                                    false));
                            if(bStudyCounted) {
                                report.append(". ");
                                report.append(getString(R.string.cur_month_counted));
                            }
                            Toast.makeText(PersonDialog.this, report.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    RealmHelper.write(new RealmHelper.Writer() {
                        @Override
                        public void write() {
                            realm.copyToRealmOrUpdate(person);
                        }
                    });

                    HelpFunctions.updateReportWidget(PersonDialog.this);

                }
            }
        });

        // Pending sessions are dropped and NowCardListCreator's scheduled visits and month report
        // are reset before finishing.
        mSessions = null;
        NowCardListCreator.resetScheduledVisits();
        NowCardListCreator.resetMonthReport();
        Log.d("PersonDialog", "finish");
        finish();
    }

    /**
     * Returns the comment of the first session from the last three months on the same calendar
     * day, ignoring the time of day. Sessions on 5 March at 14:00 and at 09:00 match each other.
     * With no match it returns "".
     */
    private String getComment(Date date) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(date);
        int currentYear = cal.get(Calendar.YEAR);
        int currentMonth = cal.get(Calendar.MONTH);
        int currentDay = cal.get(Calendar.DAY_OF_MONTH);

        List<ServiceSession> sessions = ServiceReportManager.getInstance(realm).getLastThreeMonths(realm);
        for (ServiceSession session : sessions) {
            cal.setTime(session.getDate());
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);

            if (currentYear == year && currentMonth == month && currentDay == day)
                return session.getComment();
        }
        return "";
    }

    /**
     * With unsaved changes, Back shows the save-or-discard prompt and consumes the key. Otherwise
     * the base class handles it as usual.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (bSomethingChanged) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.changed_data))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.save_exit), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                savePerson();
                            }
                        })
                        .setNegativeButton(getString(2131821547), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                person = null;
                                mSessions = null;
                                finish();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                return true;

            } else {
                Log.d("PersonDialog", "onKeyDown");

            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Replaces all custom tags on the person with the returned list and redraws the tag group;
     * this counts as a person change.
     */
    @Override
    public void onTagsSet(List<String> tags) {
        person.clearCustomTag();
        for (String tag : tags)
            person.addCustomTag(tag);
        setupCustomTags();

        bSomethingChanged = true;
        bPersonChanged = true;
        updateSaveButton();
    }

    /**
     * Three fixed pages whose views are their own key objects. The adapter registers itself as the
     * page change listener, but those callbacks do nothing. saveState returns null, so pages are
     * rebuilt from person, not from pager state.
     */
    class ViewPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

        private ViewPager mPager;

        public ViewPagerAdapter(ViewPager pager) {
            mPager = pager;
            mPager.setOnPageChangeListener(this);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return PersonDialog.this.getString(R.string.tab_visit);
                case 1:
                    return PersonDialog.this.getString(R.string.next_visit);
                case 2:
                    return PersonDialog.this.getString(R.string.tab_information);
                default:
                    return super.getPageTitle(position);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        public int getCount() {
            return 3;
        }

        public Object instantiateItem(ViewGroup container, int position) {

            View view = null;
            if (position == 0)
                view = setupFragment1();
            else if (position == 1)
                view = setupFragment2();
            else
                view = setupFragment3();

            // The new page view is inserted at child index 0 of the pager.
            container.addView(view, 0);
            return view;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }

        public Parcelable saveState() {
            return null;
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        public void onPageScrollStateChanged(int arg0) {

        }

        public void onPageSelected(int arg0) {

        }
    }

    /**
     * Opens a chooser titled "Email:" for an ACTION_SEND intent addressed to the person's email.
     */
    private void sendEmail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { person.getEmail() });
        intent.setType("vnd.android.cursor.dir/email");
        Intent selector = Intent.createChooser(intent, "Email:");
        startActivity(selector);
    }

    /**
     * Prefills a contact insert-or-edit screen with the non-empty fields. The cell phone goes in
     * as the primary mobile number. The home phone becomes the secondary number when a cell phone
     * exists, otherwise the primary one; the secondary type is set to home in both cases. Without
     * a matching app, the error is logged and a toast is shown.
     */
    void exportPerson() {
        Intent i = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        i.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

        boolean ishandled = false;

        if(person.getName() != null && person.getName().length() > 0) {
            i.putExtra(ContactsContract.Intents.Insert.NAME, person.getName());
        }
        if(person.getAddress() != null && person.getAddress().length() > 0) {
            i.putExtra(ContactsContract.Intents.Insert.POSTAL, person.getAddress());
        }
        if(person.getCellPhone() != null && person.getCellPhone().length() > 0) {
            i.putExtra(ContactsContract.Intents.Insert.PHONE, person.getCellPhone());
            i.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            ishandled = true;
        }
        if(person.getHomePhone() != null && person.getHomePhone().length() > 0) {
            if(ishandled)
                i.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, person.getHomePhone());
            else
                i.putExtra(ContactsContract.Intents.Insert.PHONE, person.getHomePhone());
            i.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
        }
        if(person.getEmail() != null && person.getEmail().length() > 0)
            i.putExtra(ContactsContract.Intents.Insert.EMAIL, person.getEmail());
        if(person.getGeneralInfo() != null && person.getGeneralInfo().length() > 0)
            i.putExtra(ContactsContract.Intents.Insert.NOTES, person.getGeneralInfo());

        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            LogToSD.write("Export person", HelpFunctions.getStackTrace(e));
            Toast.makeText(PersonDialog.this, getText(R.string.since_we_cannot_add), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Forwards the results to the generated dispatcher, which then calls tagPosition or the denial
     * handler.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PersonDialogPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Balloon with two actions on the cell phone: action id 0 opens an SMS and id 1 opens the
     * dialer. Exceptions from starting either activity are ignored.
     */
    private void showQuickAction(View view) {
        final ActionItem quickAction1 = new ActionItem(0, getString(R.string.send_sms), getResources().getDrawable(2131231219));
        final ActionItem quickAction2 = new ActionItem(1, getString(R.string.call_person), getResources().getDrawable(2131230927));

        final QuickAction balloon = new QuickAction(view.getContext(), 0);
        balloon.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            public void onItemClick(QuickAction source, int pos, int actionId) {
                try {
                    if(actionId == 0) {
                        Uri uri = Uri.parse("smsto:" + person.getCellPhone());
                        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                        startActivity(intent);

                    } else if(actionId == 1) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + person.getCellPhone()));
                        startActivity(intent);
                    }
                }catch(Exception ex) {
                }
            }

        });
        balloon.addActionItem(quickAction1);
        balloon.addActionItem(quickAction2);
        balloon.setAnimStyle(5);
        balloon.show(view);
    }

    /**
     * The buttons show while either flag is set. The null check covers calls made before onCreate
     * has found the layout.
     */
    private void updateSaveButton() {
        if(mlayoutButtons != null)
            mlayoutButtons.setVisibility(bSomethingChanged || bPersonChanged ? View.VISIBLE : View.GONE);
    }


    /**
     * Resets mInfoIndex to mark a new visit. HidePerson is sent while a new person has no visits
     * yet. The result comes back under CD_2 with IsEditing false.
     */
    private void openAddVisitDialog(boolean bTagPerson) {
        mInfoIndex = -1;
        Intent showVisitDialogIntent = new Intent(PersonDialog.this, EditVisitDialog.class);
        showVisitDialogIntent.putExtra("IsEditing", false);
        showVisitDialogIntent.putExtra("Person", Parcels.wrap(person));
        showVisitDialogIntent.putExtra("ServiceSession", Parcels.wrap(new ServiceSession()));
        showVisitDialogIntent.putExtra("TagPerson", bTagPerson);
        if (bCreateNew && (mlstPersonInfo == null || mlstPersonInfo.size() == 0))
            showVisitDialogIntent.putExtra("HidePerson", true);
        startActivityForResult(showVisitDialogIntent, CD_2);
    }


    /**
     * Geocodes the person's address off the main thread and writes the found position into the
     * Person passed in. Its own person field hides the activity's field. onPostExecute shows a
     * toast on failure, otherwise rebuilds the menu so the map entries replace Tag position.
     */
    class GetAddressPositionTask extends AsyncTask<Void, Integer, Void> {

        private Person person;
        private boolean bAllOK;
        private Context context;

        public GetAddressPositionTask(Context context, Person person) {
            this.person = person;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(final Void unused) {
            if (!bAllOK)
                Toast.makeText(context, context.getString(R.string.running_locate), Toast.LENGTH_SHORT).show();
            else {
                try {
                        supportInvalidateOptionsMenu();
                } catch (Exception ex) {
                }
            }
        }

        /**
         * The query is the address plus city data. With a Pair from the current position ("A",
         * "B") and no city on the person, "Main St 5" becomes "Main St 5 A B". With person city
         * "Town" it becomes "Main St 5 Town B". Without a Pair only the person's city is appended.
         */
        @Override
        protected Void doInBackground(Void... params) {
            bAllOK = false;
            StringBuilder address = new StringBuilder();
            address.append(person.getAddress());
            address.append(" ");
            Pair<String, String> city = PositionHelper.getCityFromPosition(PersonDialog.this);
            if(city != null) {
                if(person.getCity() == null || person.getCity().isEmpty()) {
                    address.append(city.first);
                    address.append(" ");
                    address.append(city.second);
                } else {
                    address.append(person.getCity());
                    address.append(" ");
                    address.append(city.second);
                }
            } else if (person.getCity() != null) {
                address.append(person.getCity());
            }

            LatLng latLng = PositionHelper.getLatLongFromAddress(address.toString(), context);
            if (latLng != null) {
                person.setPosition(latLng);
                bAllOK = true;
            }

            return null;
        }
    }
}
