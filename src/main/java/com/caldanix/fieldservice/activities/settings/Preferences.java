/*
 * Builds the settings screen from the preferences XML and wires listeners that copy some choices
 * into other stores: the separate "MyPrefsSettings" file, the Realm-backed custom report fields
 * reached through ServiceReportManager, a component's enabled state, and static restart and sync
 * flags on MinistryAssistantMain. onCreate opens a Realm instance that the custom-field listeners
 * share, and onDestroy closes it. A language change sets bResetAbb and recreates the activity; the
 * flag travels through the saved instance state so the next onCreate rewrites the note and gender
 * abbreviations. Turning the pattern lock on or off hands off to PatternLockDlg and finishes in
 * onActivityResult. Pressing back reports RESULT_OK when the restart flag is set.
 */
package com.caldanix.fieldservice.activities.settings;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.MinistryAssistantMain;
import com.caldanix.fieldservice.dialogs.PatternLockDlg;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.SearchSuggestionsProvider;
import com.caldanix.fieldservice.helpfunctions.ShareUtils;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.ui.MultiSelectListPreference;
import com.caldanix.fieldservice.ui.ThemeManager;
import com.caldanix.fieldservice.utils.PasswordHandler;
import com.caldanix.fieldservice.utils.StorageUtils;
import com.pierfrancescosoffritti.webbasedoauth.Authenticator;
import com.pierfrancescosoffritti.webbasedoauth.SharedPreferencesCredentialPersister;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import group.pals.android.lib.ui.lockpattern.prefs.SecurityPrefs;

import io.realm.Realm;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Uses the deprecated PreferenceActivity API: entries are looked up by key with findPreference, so
 * the keys that onCreate uses without a null check (langPref, syncMode, syncTime,
 * checkOnlySyncWifi, whenShowMilage, the checkboxes) must exist in R.xml.preferences or the casts
 * and calls throw.
 */
public class Preferences extends PreferenceActivity {

    /**
     * Set by the language listener just before recreate(). onSaveInstanceState carries it to the
     * recreated instance, which then resets the abbreviations and clears it again.
     */
    boolean bResetAbb = false;
    /**
     * Opened in onCreate and closed in onDestroy. ServiceReportManager reads and writes the custom
     * report fields through it, so it has to stay open while any listener built in onCreate can
     * still fire.
     */
    Realm realm;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a true flag is written. On restore, a missing key leaves bResetAbb at its default
        // of false.
        if (bResetAbb) {
            outState.putBoolean("ResetAbb", bResetAbb);
        }
    }

    /**
     * Replaces the note and gender abbreviation keys in the default preferences with entries from
     * the notesList and genderList arrays, plus the couple default string. notesList needs at
     * least nine entries and genderList at least three; a shorter array throws
     * ArrayIndexOutOfBoundsException. Any values the user typed for these keys are lost.
     */
    private void overwriteAbbreviations() {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        String[] noteList = getResources().getStringArray(R.array.notesList);

        //Set default note abbreviations
        ed.putString("abbrNI", noteList[0]);
        ed.putString("abbrNT", noteList[1]);
        ed.putString("abbrLetter", noteList[2]);
        ed.putString("abbrEmpty", noteList[3]);
        ed.putString("abbrOtherLang", noteList[4]);
        ed.putString("abbrNotAtHome", noteList[5]);
        ed.putString("abbrDoNotCall", noteList[6]);
        ed.putString("abbrNoTrespassing", noteList[7]);
        ed.putString("abbrLockedDoor", noteList[8]);

        //Default gender abbreviations
        String[] genderList = getResources().getStringArray(R.array.genderList);
        ed.putString("abbrMan", genderList[0]);
        ed.putString("abbrWoman", genderList[1]);
        ed.putString("abbrChild", genderList[2]);
        ed.putString("abbrCouple", getString(R.string.prefCoupleDefault));

        // commit writes to disk before it returns, so the reset is finished before the screen is
        // built from the same preferences.
        ed.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with Realm.getDefaultInstance in onCreate and releases this activity's reference.
        realm.close();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Opened before super.onCreate. The manager below and every listener closure in this
        // method use this one instance.
        realm = Realm.getDefaultInstance();
        // Captured by the custom-field listeners. Other places in this method call
        // getInstance(realm) again with the same realm.
        final ServiceReportManager serviceManager = ServiceReportManager.getInstance(realm);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        super.onCreate(savedInstanceState);

        // Runs before the abbreviation reset, so overwriteAbbreviations reads its string arrays
        // only after the language setting has been applied here.
        HelpFunctions.setLanguage(this);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("ResetAbb")) {
                bResetAbb = savedInstanceState.getBoolean("ResetAbb");
            }
        }
        // True only on a recreation whose saved state carried the flag, which means after a
        // language change. The flag is cleared after the reset so the next saved state does not
        // repeat it.
        if (bResetAbb) {
            overwriteAbbreviations();
            bResetAbb = false;
        }

        addPreferencesFromResource(R.xml.preferences);
        this.setTitle(getString(R.string.setPreferences));

        //Setup listener for language list
        ListPreference listPref = (ListPreference) findPreference("langPref");
        // A new language marks the abbreviations for reset, asks the main activity to restart, and
        // recreates this screen. The recreation saves instance state, and that is how bResetAbb
        // reaches the next onCreate. Returning true stores the chosen value.
        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                bResetAbb = true;
                MinistryAssistantMain.mbChangedThatShouldRestart = true;
                recreate();
                return true;
            }

        });

        //Manage auto sync list
        final ListPreference listSyncMode = (ListPreference) findPreference("syncMode");
        final Preference syncTime = findPreference("syncTime");
        final Preference syncWifi = findPreference("checkOnlySyncWifi");
        // The dependent sync options start enabled only when the stored mode is exactly "auto". A
        // missing key counts as "manual", so both start disabled.
        boolean bAutoSync = prefs.getString("syncMode", "manual").equals("auto");
        syncTime.setEnabled(bAutoSync);
        syncWifi.setEnabled(bAutoSync);
        listSyncMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference arg0, Object newValue) {
                // newValue is the entry the user just picked and is not stored yet. For example,
                // picking "auto" enables both dependent options, and any other value disables
                // them.
                final boolean bAuto = ((String) newValue).equals("auto");
                if (bAuto) {
                    syncTime.setEnabled(true);
                    syncWifi.setEnabled(true);
                } else {
                    syncTime.setEnabled(false);
                    syncWifi.setEnabled(false);
                }
                // Any change of mode raises both static flags. onKeyDown below turns the restart
                // flag into RESULT_OK for the caller.
                MinistryAssistantMain.mbChangedThatShouldUpdateSync = true;
                MinistryAssistantMain.mbChangedThatShouldRestart = true;
                return true;
            }
        });
        // A new sync time only raises the sync-update flag. It does not ask for a restart.
        syncTime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference arg0, Object arg1) {
                MinistryAssistantMain.mbChangedThatShouldUpdateSync = true;
                return true;
            }
        });

        //Setup listener for milage list
        listPref = (ListPreference) findPreference("whenShowMilage");
        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Copies the new value into the separate MyPrefsSettings file. Returning true also
                // stores it in the default preferences behind this screen, so the two stores hold
                // the same value.
                SharedPreferences prefs = getSharedPreferences("MyPrefsSettings", MODE_PRIVATE);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("whenShowMilage", (String) newValue);
                ed.commit();
                return true;
            }
        });

        //Handle disable popup when importing
        CheckBoxPreference cbImportPop = (CheckBoxPreference) findPreference("checkDisableBackupIntent");
        cbImportPop.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A checked box disables the alias component and an unchecked box enables it
                // again. DONT_KILL_APP keeps the app's process running while the component state
                // changes.
                Boolean checked = (Boolean) newValue;
                PackageManager pm = getPackageManager();
                // Both strings must name the package and the activity-alias declared in the
                // manifest for the setting to reach that component.
                ComponentName componentName = new ComponentName("com.caldanix.fieldservice", "com.caldanix.fieldservice.ImportDialogAlias");
                pm.setComponentEnabledSetting(componentName,
                        checked.booleanValue()
                                ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                                : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
                return true;
            }
        });


        // No change is saved here directly. The result of the pattern dialog decides the final
        // state, in onActivityResult.
        CheckBoxPreference cbUsePass = (CheckBoxPreference) findPreference("checkUsePassword");
        cbUsePass.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Tells the lock-pattern library to save the pattern itself when it creates one,
                // so this class does not store it.
                SecurityPrefs.setAutoSavePattern(Preferences.this, true);
                Boolean checked = (Boolean) newValue;
                int theme;

                if (ThemeManager.isLightTheme(Preferences.this))
                    theme = R.style.Alp_Theme_Dialog_Light;
                else theme = R.style.Alp_Theme_Dialog_Dark;

                // Turning the lock on starts pattern creation as request 1. Turning it off while a
                // lock is stored starts pattern comparison as request 2. Both paths return false
                // so the checkbox keeps its old state; onActivityResult changes it only after the
                // dialog succeeds.
                if (checked) {
                    Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN,
                            null, Preferences.this, PatternLockDlg.class);
                    intent.putExtra(LockPatternActivity.EXTRA_THEME, theme);
                    startActivityForResult(intent, 1);
                    return false;
                } else if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("checkUsePassword", false)) {
                    Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN,
                            null, Preferences.this, PatternLockDlg.class);
                    intent.putExtra(LockPatternActivity.EXTRA_THEME, theme);
                    startActivityForResult(intent, 2);
                    return false;
                } else {
                    // With nothing to verify, the handler is reset and returning true lets the box
                    // become unchecked at once.
                    PasswordHandler.getInstance(Preferences.this).reset(Preferences.this);  //Disable use pattern lock
                }
                return true;
            }
        });

        //Create dialog for custom1 field and load settings from Realm
        final CheckBoxPreference checkCustom1 = (CheckBoxPreference) findPreference("showCustom1");
        final String sCustom1 = serviceManager.getCustom1();
        // A stored non-empty name replaces the title. A null or empty name leaves the title from
        // the XML.
        if (sCustom1 != null && sCustom1.length() > 0) {
            checkCustom1.setTitle(sCustom1);
        }
        // The checked state comes from Realm through the manager, not from this preference's own
        // stored value, so Realm wins when the two differ.
        checkCustom1.setChecked(serviceManager.isUsingCustom1());

        checkCustom1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Checking the box opens the setup dialog and returns false, so the box stays
                // unchecked until Set is pressed. Cancel, or closing the dialog another way, saves
                // nothing and leaves it unchecked. Unchecking only clears the using-flag in Realm;
                // the stored name, caps and type are kept for the next time.
                if ((Boolean) newValue) {
                    final Dialog dialog = new Dialog(Preferences.this);
                    dialog.setContentView(R.layout.custom_items_dialog);
                    dialog.setTitle(getString(R.string.prefCustomOne));

                    final EditText text = (EditText) dialog.findViewById(R.id.item_name);
                    text.setText(serviceManager.getCustom1());

                    final CheckBox chCapAt70 = (CheckBox) dialog.findViewById(R.id.chCapTime);
                    chCapAt70.setChecked(serviceManager.isCustomItem1Caps());

                    final RadioGroup rdItems = (RadioGroup) dialog.findViewById(R.id.rdItemTypes);
                    // The listener is attached before the check() call below, so when that call
                    // changes the selection the cap box's visibility follows at once.
                    rdItems.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            // The cap option only applies to time items. INVISIBLE hides the box
                            // but keeps its space in the dialog layout.
                            if (checkedId == R.id.rdTime) {
                                chCapAt70.setVisibility(View.VISIBLE);
                            } else {
                                chCapAt70.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                    // Preselects the stored type: time items open on rdTime and all other items on
                    // rdItems.
                    rdItems.check(serviceManager.isCustomItem1IsTime() ? R.id.rdTime : R.id.rdItems);

                    Button btn = (Button) dialog.findViewById(R.id.btnSet);
                    btn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            serviceManager.setCustom1(text.getText().toString());
                            // Caps is saved as true only for a time item with the box ticked. For
                            // example, rdTime with the box ticked saves caps=true and isTime=true,
                            // while rdItems saves false for both, whatever the hidden box shows.
                            serviceManager.setCustomItem1Caps(rdItems.getCheckedRadioButtonId() == R.id.rdTime && chCapAt70.isChecked());
                            serviceManager.setCustomItem1IsTime(rdItems.getCheckedRadioButtonId() == R.id.rdTime);
                            ServiceReportManager.getInstance(realm).setUsingCustom1(true);
                            dialog.dismiss();
                            // setChecked does not go through the change listener, so it turns the
                            // box on without opening the dialog again. The title then shows the
                            // name just saved, even if that name is empty.
                            checkCustom1.setChecked(true);
                            checkCustom1.setTitle(text.getText().toString());
                        }
                    });

                    btn = (Button) dialog.findViewById(R.id.btnCancel);
                    btn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();

                    return false;
                } else {
                    // Returning true lets the preference store the unchecked state as well.
                    ServiceReportManager.getInstance(realm).setUsingCustom1(false);
                    return true;
                }
            }
        });

        //Create dialog for custom2 field and load settings from Realm
        final CheckBoxPreference checkCustom2 = (CheckBoxPreference) findPreference("showCustom2");
        // Same flow as custom field 1, using the manager's custom 2 getters and setters.
        final String sCustom2 = ServiceReportManager.getInstance(realm).getCustom2();
        if (sCustom2 != null && sCustom2.length() > 0) {
            checkCustom2.setTitle(sCustom2);
        }
        // As with field 1, Realm decides whether the box starts checked.
        checkCustom2.setChecked(ServiceReportManager.getInstance(realm).isUsingCustom2());

        checkCustom2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Same return-value rule as field 1: false keeps the box unchecked until Set is
                // pressed, and true on unchecking clears only the using-flag.
                if ((Boolean) newValue) {
                    final Dialog dialog = new Dialog(Preferences.this);
                    dialog.setContentView(R.layout.custom_items_dialog);
                    dialog.setTitle(getString(R.string.prefCustomOne));

                    final EditText text = (EditText) dialog.findViewById(R.id.item_name);
                    text.setText(serviceManager.getCustom2());

                    final CheckBox chCapAt70 = (CheckBox) dialog.findViewById(R.id.chCapTime);
                    chCapAt70.setChecked(serviceManager.isCustomItem2Caps());

                    final RadioGroup rdItems = (RadioGroup) dialog.findViewById(R.id.rdItemTypes);
                    rdItems.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            if (checkedId == R.id.rdTime) {
                                chCapAt70.setVisibility(View.VISIBLE);
                            } else {
                                chCapAt70.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                    rdItems.check(serviceManager.isCustomItem2IsTime() ? R.id.rdTime : R.id.rdItems);

                    Button btn = (Button) dialog.findViewById(R.id.btnSet);
                    btn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            serviceManager.setCustom2(text.getText().toString());
                            // Caps is true only when rdTime is selected and the box is ticked. The
                            // type is then saved, and the field is marked as used last.
                            serviceManager.setCustomItem2Caps(rdItems.getCheckedRadioButtonId() == R.id.rdTime && chCapAt70.isChecked());
                            serviceManager.setCustomItem2IsTime(rdItems.getCheckedRadioButtonId() == R.id.rdTime);

                            serviceManager.setUsingCustom2(true);
                            dialog.dismiss();
                            // Shows the saved state directly, because the listener returned false
                            // when the dialog opened.
                            checkCustom2.setChecked(true);
                            checkCustom2.setTitle(text.getText().toString());
                        }
                    });

                    btn = (Button) dialog.findViewById(R.id.btnCancel);
                    btn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                    return false;
                } else {
                    ServiceReportManager.getInstance(realm).setUsingCustom2(false);
                    return true;
                }
            }
        });

        //Create dialog for custom3 field and load settings from Realm
        final CheckBoxPreference checkCustom3 = (CheckBoxPreference) findPreference("showCustom3");
        // Same flow again for custom field 3, with its own name, caps, type and using-flag in
        // Realm.
        final String sCustom3 = ServiceReportManager.getInstance(realm).getCustom3();
        if (sCustom3 != null && sCustom3.length() > 0) {
            checkCustom3.setTitle(sCustom3);
        }
        checkCustom3.setChecked(ServiceReportManager.getInstance(realm).isUsingCustom3());

        checkCustom3.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Checking the box opens the dialog and returns false. Unchecking clears only the
                // using-flag and keeps the other stored values.
                if ((Boolean) newValue) {
                    final Dialog dialog = new Dialog(Preferences.this);
                    dialog.setContentView(R.layout.custom_items_dialog);
                    dialog.setTitle(getString(R.string.prefCustomOne));

                    final EditText text = (EditText) dialog.findViewById(R.id.item_name);
                    text.setText(serviceManager.getCustom3());

                    final CheckBox chCapAt70 = (CheckBox) dialog.findViewById(R.id.chCapTime);
                    chCapAt70.setChecked(serviceManager.isCustomItem3Caps());

                    final RadioGroup rdItems = (RadioGroup) dialog.findViewById(R.id.rdItemTypes);
                    rdItems.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            if (checkedId == R.id.rdTime) {
                                chCapAt70.setVisibility(View.VISIBLE);
                            } else {
                                chCapAt70.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                    rdItems.check(serviceManager.isCustomItem3IsTime() ? R.id.rdTime : R.id.rdItems);

                    Button btn = (Button) dialog.findViewById(R.id.btnSet);
                    btn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            serviceManager.setCustom3(text.getText().toString());
                            // Same rule as the other fields: caps is saved true only for a ticked
                            // time item.
                            serviceManager.setCustomItem3Caps(rdItems.getCheckedRadioButtonId() == R.id.rdTime && chCapAt70.isChecked());
                            serviceManager.setCustomItem3IsTime(rdItems.getCheckedRadioButtonId() == R.id.rdTime);

                            serviceManager.setUsingCustom3(true);
                            dialog.dismiss();
                            // setChecked bypasses the listener, so the box shows the saved state
                            // without a new dialog.
                            checkCustom3.setChecked(true);
                            checkCustom3.setTitle(text.getText().toString());
                        }
                    });

                    btn = (Button) dialog.findViewById(R.id.btnCancel);
                    btn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                    return false;
                } else {
                    ServiceReportManager.getInstance(realm).setUsingCustom3(false);
                    return true;
                }
            }
        });

        //Handle enable/disable timer in new main view
        final CheckBoxPreference checkShowTimer = (CheckBoxPreference) findPreference("checkShowTimer");
        // The timer flag is bit 0x10000 of prefCardsToDisplay in MyPrefsSettings, not this
        // preference's own value. With nothing stored, the default -1 has every bit set, so the
        // box starts checked.
        SharedPreferences oldPrefs = getSharedPreferences("MyPrefsSettings", MODE_PRIVATE);
        int nCards = oldPrefs.getInt("prefCardsToDisplay", -1);
        checkShowTimer.setChecked((nCards & 0x10000) != 0);
        checkShowTimer.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean checked = (Boolean) newValue;
                SharedPreferences oldPrefs = getSharedPreferences("MyPrefsSettings", MODE_PRIVATE);
                // Reads the stored mask again so the card bits set by the cards list are kept. For
                // example, -1 unchecked becomes -1 & ~0x10000 = 0xFFFEFFFF, and 0x5 checked
                // becomes 0x10005.
                int nCards = oldPrefs.getInt("prefCardsToDisplay", -1);
                if (checked)
                    nCards |= 0x10000;  //Add timer
                else
                    nCards &= ~0x10000;  //Remove timer

                // A changed timer flag asks the main activity to restart, and this is stored
                // before the mask is written.
                MinistryAssistantMain.mbChangedThatShouldRestart = true;

                oldPrefs.edit().putInt("prefCardsToDisplay", nCards).commit();
                return true;
            }
        });

        //Handle new main layout
        MultiSelectListPreference listShowCards = (MultiSelectListPreference) findPreference("prefCardsToDisplayInternal");
        // The cards list is optional in the XML. Without it, only the timer bit above is edited
        // here.
        if (listShowCards != null) {
            listShowCards.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue holds the selected entry values. Each of "1" to "10" sets one bit
                    // from 0x1 to 0x200, and "11" sets 0x1000, so bits 0x400 and 0x800 are never
                    // set by this listener.
                    CharSequence[] selected = (CharSequence[]) newValue;
                    List<CharSequence> list = Arrays.asList(selected);
                    int nListen = 0;

                    if (list.contains("1"))
                        nListen |= 0x1;
                    if (list.contains("2"))
                        nListen |= 0x2;
                    if (list.contains("3"))
                        nListen |= 0x4;
                    if (list.contains("4"))
                        nListen |= 0x8;
                    if (list.contains("5"))
                        nListen |= 0x10;
                    if (list.contains("6"))
                        nListen |= 0x20;
                    if (list.contains("7"))
                        nListen |= 0x40;
                    if (list.contains("8"))
                        nListen |= 0x80;
                    if (list.contains("9"))
                        nListen |= 0x100;
                    if (list.contains("10"))
                        nListen |= 0x200;
                    if (list.contains("11"))
                        nListen |= 0x1000;

                    // The 0x10000 timer bit set by checkShowTimer is carried over as it was.
                    SharedPreferences cards = getSharedPreferences("MyPrefsSettings", MODE_PRIVATE);
                    // Every stored bit except the timer bit is replaced by the new selection. For
                    // example, selecting "1", "3" and "11" gives 0x1005; with a stored -1 the
                    // timer bit is kept, which gives 0x11005.
                    nListen |= cards.getInt("prefCardsToDisplay", -1) & 0x10000;
                    cards.edit().putInt("prefCardsToDisplay", nListen).commit();
                    return true;
                }
            });
        }

        //Handle delete backup files button
        Preference delete = findPreference("cleanDir");
        // Each button-style entry below is optional: when its key is missing from the XML, no
        // listener is attached.
        if (delete != null) {
            delete.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
                    builder.setMessage(getString(R.string.lblDeleteSDCardBackupNew))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.lblDeleteYes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The returned names are joined to the backup directory path.
                                    // The loop starts at index 1, so the first name in the list
                                    // stays on disk. With zero or one name nothing is deleted and
                                    // the success toast still appears.
                                    List<String> files = HelpFunctions.getAllBackupFiles(false, Preferences.this);
                                    try {
                                        for (int i = 1; i < files.size(); i++) {
                                            File file = new File(StorageUtils.getBackupFileDirectory(Preferences.this) + "/" + files.get(i));
                                            // The first failed deletion stops the loop. Files
                                            // before it are already gone, and the error toast
                                            // replaces the success toast.
                                            if (!file.delete())
                                                throw new Exception("File not deleted!");
                                        }
                                        Toast.makeText(getBaseContext(), getString(R.string.strFilesRemoved), Toast.LENGTH_SHORT)
                                                .show();
                                    } catch (Exception e) {
                                        Toast.makeText(getBaseContext(), getString(R.string.errFilesRemoved), Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                }
                            })
                            .setNegativeButton(getString(R.string.lblDeleteNo), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // cancel only closes the dialog, and no file is touched.
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    return true;
                }
            });
        }

        //Handle clear search history button
        Preference clearSearch = findPreference("cleanSearchHistory");
        if (clearSearch != null) {
            clearSearch.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
                    builder.setMessage(getString(R.string.strClearSearchHistory))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.lblDeleteYes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        // The authority must match the one
                                        // SearchSuggestionsProvider is registered under.
                                        // clearHistory removes every saved recent query for it,
                                        // and any exception shows the error toast instead.
                                        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(Preferences.this,
                                                SearchSuggestionsProvider.AUTHORITY,
                                                1);
                                        suggestions.clearHistory();
                                        Toast.makeText(getBaseContext(), getString(R.string.btnDone), Toast.LENGTH_SHORT)
                                                .show();
                                    } catch (Exception e) {
                                        Toast.makeText(getBaseContext(), getString(R.string.strError), Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                }
                            })
                            .setNegativeButton(getString(R.string.lblDeleteNo), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    return true;
                }
            });
        }

        //Handle clear google account from prefs button
        Preference clearAccount = findPreference("clearGoogleAccount");
        if (clearAccount != null) {
            clearAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    // Removes only the accountName key from the default preferences. Other
                    // settings are left as they are.
                    PreferenceManager.getDefaultSharedPreferences(Preferences.this).edit().remove("accountName").commit();
                    Toast.makeText(Preferences.this, getString(R.string.strAccountCleared), Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }

        //Handle clear authenticated user (territory helper login info)
        Preference clearTerritoryHelper = findPreference("clearTerritoryHelper");
        if (clearTerritoryHelper != null) {
            clearTerritoryHelper.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Clears every key in that named preference file, then logs out through an
                    // Authenticator built only for this call.
                    getSharedPreferences("SHARED_PREFERENCES_AUTHENTICATED_USER_PERSISTER",
                            Context.MODE_PRIVATE).edit().clear().commit();

                    Authenticator authHandler = new Authenticator(Preferences.this,
                            new SharedPreferencesCredentialPersister(Preferences.this),
                            "", new String[0], "", "", "", "",
                            "", "");
                    authHandler.logout();
                    // Removes every WebView cookie. The removal runs asynchronously and the
                    // callback ignores its result, so the toast can appear before it finishes.
                    CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                        @Override
                        public void onReceiveValue(Boolean value) {
                        }
                    });

                    Toast.makeText(Preferences.this, getString(R.string.btnDone), Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }

        //Handle Reset dialogs
        Preference resetDialogs = findPreference("resetDialogs");
        if (resetDialogs != null) {
            resetDialogs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Preferences.this);
                    // Removes four DontShow keys from the default preferences, each with its own
                    // commit. A key that is already missing just stays missing.
                    prefs.edit().remove("DontShowNewTimer").commit();
                    prefs.edit().remove("DontShowAddressFromPos").commit();
                    prefs.edit().remove("DontShowInstallSD").commit();
                    prefs.edit().remove("DontShowMap").commit();
                    return true;
                }
            });
        }

        //Implement Send error log files
        Preference sendFiles = findPreference("sendErrorLogs");
        if (sendFiles != null) {
            sendFiles.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    // Hands the error log files to ShareUtils to send by email, with a fixed
                    // recipient and subject.
                    ShareUtils.sendErrorFilesAsEMail(Preferences.this, "logs@support.example", "Debug log files");
                    return true;
                }
            });
        }

        //Remove external location preference
        Preference pref = findPreference("externalLocation");
        // Takes the externalLocation entry out of its category so it never shows on this screen.
        // If either the entry or the category is missing, nothing changes.
        if (pref != null) {
            PreferenceCategory prefGroup = (PreferenceCategory) findPreference("prefGroupLast");
            if (prefGroup != null) {
                prefGroup.removePreference(pref);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On back, RESULT_OK tells the caller that the restart flag is set. Otherwise no result is
        // set here, so the caller gets the default RESULT_CANCELED.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (MinistryAssistantMain.mbChangedThatShouldRestart)
                setResult(RESULT_OK);
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // Request 1 comes from pattern creation. Only success stores checkUsePassword as true and
        // checks the box, because the change listener returned false and left it unchecked. Any
        // other result leaves the lock off.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("checkUsePassword", true).commit();
                data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
                CheckBoxPreference cbUsePass = (CheckBoxPreference) findPreference("checkUsePassword");
                cbUsePass.setChecked(true);
                // Every branch that changes the lock state ends with this same reset call.
                PasswordHandler.getInstance(Preferences.this).reset(Preferences.this);
            }
        } else if (requestCode == 2) {
            // Request 2 comes from pattern comparison. RESULT_OK turns the lock off, while
            // RESULT_CANCELED or result code 2 keeps it on and shows the incorrect-password toast.
            // Any other code changes nothing.
            switch (resultCode) {
                case RESULT_OK:
                    // Password correct, remove it
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("checkUsePassword", false).commit();
                    CheckBoxPreference checkUsePass = (CheckBoxPreference) findPreference("checkUsePassword");
                    checkUsePass.setChecked(false);
                    PasswordHandler.getInstance(Preferences.this).reset(Preferences.this);
                    break;
                case RESULT_CANCELED:
                case 2:
                    // Password incorrect
                    Toast.makeText(this, getString(R.string.errIncorrectPassword), Toast.LENGTH_LONG).show();
                    break;
            }
        }
        // Called for every request code, after the branches above have run.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
