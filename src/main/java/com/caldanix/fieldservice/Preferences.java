/*
 * Builds the app's settings screen from an XML preference resource and wires listeners that copy
 * choices into other stores: static restart and sync flags on MinistryAssistantMain, a separate
 * "MyPrefsSettings" file, the Realm-backed ServiceReportManager and the package manager. A
 * language change sets bResetAbb and rebuilds the activity. The flag rides through the saved-state
 * bundle, so the next onCreate rewrites the abbreviation strings from the newly localized
 * resources. Turning the pattern lock on or off is handed to PatternLockDlg, and onActivityResult
 * stores the outcome. The Realm instance opened at the start of onCreate is shared by all
 * listeners and closed in onDestroy.
 */
package com.caldanix.fieldservice;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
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
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.PasswordHandler;
import com.caldanix.fieldservice.helpfunctions.SearchSuggestionsProvider;
import com.caldanix.fieldservice.internal.ServiceReportManager;
import com.caldanix.fieldservice.ui.MultiSelectListPreference;
import com.caldanix.fieldservice.ui.ThemeManager;
import com.pierfrancescosoffritti.webbasedoauth.Authenticator;
import com.pierfrancescosoffritti.webbasedoauth.SharedPreferencesCredentialPersister;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import group.pals.android.lib.ui.lockpattern.prefs.SecurityPrefs;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Preferences extends PreferenceActivity {

	/**
	 * Set when the language changes; it tells the rebuilt activity to overwrite the abbreviation
	 * preferences with strings in the new language.
	 */
	boolean bResetAbb = false;
	/**
	 * Opened in onCreate and closed in onDestroy; the custom-field listeners use it through
	 * ServiceReportManager for the whole life of the screen.
	 */
	Realm realm;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The key is written only when the flag is true, so onCreate finds "ResetAbb" only after a
		// language change has triggered a rebuild.
		if(bResetAbb) {
			outState.putBoolean("ResetAbb", bResetAbb);
		}
	}
	
	/**
	 * Writes every abbreviation key into the default preferences from the current resources, so it
	 * must run after the language has been applied or the old language's strings would be stored.
	 */
	private void overwriteAbbreviations() {
		SharedPreferences.Editor editorPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        
		// Overwrite the abbreviations
		String[] starr = getResources().getStringArray(R.array.study_info_abb);
        // The indices follow the order of the study_info_abb array; it must hold at least nine
        // entries or this throws ArrayIndexOutOfBoundsException.
        editorPref.putString("abbrNI", starr[0]);
        editorPref.putString("abbrNT", starr[1]);
        editorPref.putString("abbrLetter", starr[2]);
        editorPref.putString("abbrEmpty", starr[3]);
        editorPref.putString("abbrOtherLang", starr[4]);
        editorPref.putString("abbrNotAtHome", starr[5]);
        editorPref.putString("abbrDoNotCall", starr[6]);
        editorPref.putString("abbrNoTrespassing", starr[7]);
        editorPref.putString("abbrLockedDoor", starr[8]);
        
        // Same pattern for the sex abbreviations, which need at least three entries; the couple
        // abbreviation comes from a single string rather than from the array.
        String[] stsexAbbrArr = getResources().getStringArray(R.array.study_info_sex_abb);
        editorPref.putString("abbrMan", stsexAbbrArr[0]);
        editorPref.putString("abbrWoman", stsexAbbrArr[1]);
        editorPref.putString("abbrChild", stsexAbbrArr[2]);
        editorPref.putString("abbrCouple", getString(R.string.couple_abbr));

        // Commit the edits!
        editorPref.commit();
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
		// Balances Realm.getDefaultInstance() in onCreate; callbacks that still run after this
		// point cannot use the ServiceReportManager built on this instance.
		realm.close();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The Realm instance and the ServiceReportManager are obtained before super.onCreate, so
    	// the instance exists before any preference listener below is attached.
    	realm = Realm.getDefaultInstance();
    	HelpFunctions.syncLog("Start preferences");
    	final ServiceReportManager srm = ServiceReportManager.getInstance(realm);

    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	
        super.onCreate(savedInstanceState);

        // Applies the saved language before any resources are read, which is what lets
        // overwriteAbbreviations below pick up localized strings.
        HelpFunctions.setLanguage(this);
        
        if(savedInstanceState != null && savedInstanceState.containsKey("ResetAbb")) {
        	bResetAbb = savedInstanceState.getBoolean("ResetAbb");
        }
        
        // Runs before the preference XML is inflated, so the abbreviation values are already
        // rewritten when the screen first shows them.
        if(bResetAbb) {
        	overwriteAbbreviations();
        }
        
        addPreferencesFromResource(R.xml.preferences);
        
        setTitle(getString(R.string.preferences_preferences));
        
        final ListPreference langPref = (ListPreference) findPreference("langPref");
        // A language change marks the abbreviations for rewriting and flags the main screen for a
        // restart, then rebuilds this activity so the screen reloads in the new language.
        // Returning true lets the new value be saved first.
        langPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				bResetAbb = true;
				MinistryAssistantMain.mbChangedThatShouldRestart = true;
				
				// recreate() exists only from API 11; on older systems flipping the requested
				// orientation forces the same rebuild.
				if (Build.VERSION.SDK_INT < 11) {
					// Toggle the orientation to force the activity to be rebuilt
					Preferences.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					Preferences.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
				else {
					Preferences.this.recreate();
				}
				return true;
			}
        });
        
        final ListPreference preferenceList = (ListPreference) findPreference("syncMode");
        final Preference pr1 = findPreference("syncTime");
        final Preference pr2 = findPreference("checkOnlySyncWifi");
        // The two dependent settings are enabled only when the stored mode is "auto"; with no
        // stored value the default "manual" leaves both disabled.
        String ss = prefs.getString("syncMode", "manual");
        pr1.setEnabled(ss.equals("auto"));
        pr2.setEnabled(ss.equals("auto"));
        // Keeps the enabled state of the sync time and Wi-Fi-only settings in step with the mode
        // the user picks, and flags both a sync update and a restart for the main screen.
        preferenceList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        	@Override
        	public boolean onPreferenceChange(Preference preference,  Object newValue) {
        		String s = ((String) newValue);
        		if(s.equals("auto")) {
        			pr1.setEnabled(true);
        			pr2.setEnabled(true);
        		} else {
        			pr1.setEnabled(false);
        			pr2.setEnabled(false);
        		}
        		MinistryAssistantMain.mbChangedThatShouldUpdateSync = true;
        		MinistryAssistantMain.mbChangedThatShouldRestart = true;
				return true;
        	}
        });
        
        final Preference pr3 = findPreference("syncTime");
        // Changing only the sync time needs a sync update but no restart, so the restart flag is
        // left unchanged.
        pr3.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        	@Override
        	public boolean onPreferenceChange(Preference preference,  Object newValue) {
        		MinistryAssistantMain.mbChangedThatShouldUpdateSync = true;
				return true;
        	}
        });
        
        final ListPreference whenShowMilage = (ListPreference) findPreference("whenShowMilage");
        // Mirrors the chosen value into the "MyPrefsSettings" file, where other code reads it;
        // returning true also saves it in the default preferences.
        whenShowMilage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,  Object newValue) {
				SharedPreferences sp = getSharedPreferences("MyPrefsSettings", Context.MODE_PRIVATE);
				String s = ((String) newValue);
				sp.edit().putString("whenShowMilage", s).commit();
				return true;
			}
        });
        
        final CheckBoxPreference pr4 = (CheckBoxPreference) findPreference("checkDisableBackupIntent");
        // A checked box disables the ImportDialogAlias component and an unchecked box enables it
        // again; DONT_KILL_APP keeps the app process running while the state changes.
        pr4.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,  Object newValue) {
				Boolean b = ((Boolean) newValue);
				PackageManager pm = getPackageManager();
				pm.setComponentEnabledSetting(new ComponentName("com.caldanix.fieldservice", "com.caldanix.fieldservice.ImportDialogAlias"), b ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
				return true;
			}
        });
        
        final CheckBoxPreference cNewApps = (CheckBoxPreference) findPreference("checkUsePassword");
        // The box is not toggled here: returning false keeps its old state while PatternLockDlg
        // runs, and onActivityResult sets the stored value and the checkbox once the result is
        // known.
        cNewApps.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,  Object newValue) {
				// Lets the lock-pattern library store the pattern it creates, so a later compare
				// has something to check against.
				SecurityPrefs.setAutoSavePattern(Preferences.this, true);
				
				Boolean b = ((Boolean) newValue);
				
				int nThemeId = 0;
				// Picks the light or dark dialog style of the lock-pattern library to match the
				// app's current theme.
				if (ThemeManager.isLightTheme(Preferences.this))
					nThemeId = group.pals.android.lib.ui.lockpattern.R.style.Alp_Theme_Dialog_Light;
				else
					nThemeId = group.pals.android.lib.ui.lockpattern.R.style.Alp_Theme_Dialog_Dark;
				
				// Turning the lock on opens pattern creation with request code 1; turning it off
				// asks the user to confirm the current pattern with request code 2.
				if(b) {
					Intent intent = new Intent(PatternLockDlg.ACTION_CREATE_PATTERN, null,
		                Preferences.this, PatternLockDlg.class);
					intent.putExtra(LockPatternActivity.EXTRA_THEME, nThemeId);
		        	startActivityForResult(intent, 1);					
				}
				else {
					// A pattern is confirmed only if the lock is actually on in the stored
					// preferences; otherwise the password state is reset and the change is
					// accepted right away.
					if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("checkUsePassword", false)) {
						Intent intent = new Intent(PatternLockDlg.ACTION_COMPARE_PATTERN, null,
			                Preferences.this, PatternLockDlg.class);
						intent.putExtra(LockPatternActivity.EXTRA_THEME, nThemeId);
			        	startActivityForResult(intent, 2);
					} else {					
						PasswordHandler.getInstance(Preferences.this).reset(Preferences.this);
						return true;
					}
				}
				return false;
			}
        });


        // The title shows the user's own field name if one is stored, otherwise the title from the
        // XML. The checked state comes from ServiceReportManager rather than from the preference's
        // own stored value.
        final CheckBoxPreference checkCustom1 = (CheckBoxPreference) findPreference("showCustom1");
        String sCustom1 = srm.getCustom1();
        if(sCustom1 != null && sCustom1.length() > 0) {
        	checkCustom1.setTitle(sCustom1);
        }
    	checkCustom1.setChecked(srm.isUsingCustom1());
    	
        // Checking the box opens an editor dialog and returns false, so the box turns on only when
        // OK calls setChecked(true); Cancel leaves it unchecked. Unchecking turns the field off at
        // once and is accepted.
        checkCustom1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,  Object newValue) {
				Boolean b = ((Boolean) newValue);
				if(b) {
					// The user pressed add and wants to add a field
					final Dialog dialog = new Dialog(Preferences.this);
					dialog.setContentView(R.layout.dialog_custom_item);
					dialog.setTitle(getString(R.string.title_custom_editor));
					final EditText text = (EditText) dialog.findViewById(R.id.editCustomText);
					text.setText(srm.getCustom1());
					final CheckBox chCapAt70 = (CheckBox) dialog.findViewById(2131296480);
					chCapAt70.setChecked(srm.isCustomItem1Caps());
					final RadioGroup rdItems = (RadioGroup) dialog.findViewById(R.id.radioKindOfItem);
					// The extra checkbox is shown only while the time option is selected; the
					// listener is attached before the initial check() call so the first selection
					// already sets its visibility.
					rdItems.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							if (checkedId == R.id.radTime) {
								chCapAt70.setVisibility(View.VISIBLE);
							} else {
								chCapAt70.setVisibility(View.INVISIBLE);
							}
						}
					});
					rdItems.check(srm.isCustomItem1IsTime() ? R.id.radTime : R.id.radioButtonFreetext);

					Button btnOk = (Button) dialog.findViewById(R.id.buttonOK);
					// if button is clicked, save the item and close the custom dialog
					btnOk.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							srm.setCustom1(text.getText().toString());
							srm.setCustomItem1Caps((rdItems.getCheckedRadioButtonId() == R.id.radTime) ? chCapAt70.isChecked() : false);
							srm.setCustomItem1IsTime(rdItems.getCheckedRadioButtonId() == R.id.radTime);
							// Gets the manager through getInstance(realm) again instead of using
							// srm; both are built from the same Realm instance.
							ServiceReportManager.getInstance(realm).setUsingCustom1(true);
							dialog.dismiss();
							checkCustom1.setChecked(true);
							checkCustom1.setTitle(text.getText().toString());
						}
					});

					View btnCancel = dialog.findViewById(R.id.buttonCancel);
					// if button is clicked, close the custom dialog
					btnCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

					dialog.show();
					return false;
				}
				else {
					ServiceReportManager.getInstance(realm).setUsingCustom1(false);
					return true;
				}
			}
        });


        // Same flow as the first custom field, using the second field's getters and setters in
        // ServiceReportManager.
        final CheckBoxPreference checkCustom2 = (CheckBoxPreference) findPreference("showCustom2");
        String sCustom2 = ServiceReportManager.getInstance(realm).getCustom2();
        if(sCustom2 != null && sCustom2.length() > 0) {
        	checkCustom2.setTitle(sCustom2);
        }
        checkCustom2.setChecked(ServiceReportManager.getInstance(realm).isUsingCustom2());

        // As with the first field: checking opens the editor and returns false until OK, and
        // unchecking turns the field off and returns true.
        checkCustom2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,  Object newValue) {
				Boolean b = ((Boolean) newValue);
				if(b) {
					// The user pressed add and wants to add a field
					final Dialog dialog = new Dialog(Preferences.this);
					dialog.setContentView(R.layout.dialog_custom_item);
					dialog.setTitle(getString(R.string.title_custom_editor));
					final EditText text = (EditText) dialog.findViewById(R.id.editCustomText);
					text.setText(srm.getCustom2());
					final CheckBox chCapAt70 = (CheckBox) dialog.findViewById(2131296480);
					chCapAt70.setChecked(srm.isCustomItem2Caps());
					final RadioGroup rdItems = (RadioGroup) dialog.findViewById(R.id.radioKindOfItem);
					rdItems.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							if (checkedId == R.id.radTime) {
								chCapAt70.setVisibility(View.VISIBLE);
							} else {
								chCapAt70.setVisibility(View.INVISIBLE);
							}
						}
					});
					rdItems.check(srm.isCustomItem2IsTime() ? R.id.radTime : R.id.radioButtonFreetext);

					Button btnOk = (Button) dialog.findViewById(R.id.buttonOK);
					// if button is clicked, save the item and close the custom dialog
					btnOk.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							srm.setCustom2(text.getText().toString());
							srm.setCustomItem2Caps((rdItems.getCheckedRadioButtonId() == R.id.radTime) ? chCapAt70.isChecked() : false);
							srm.setCustomItem2IsTime(rdItems.getCheckedRadioButtonId() == R.id.radTime);
							srm.setUsingCustom2(true);
							dialog.dismiss();
							checkCustom2.setChecked(true);
							checkCustom2.setTitle(text.getText().toString());
						}
					});

					View btnCancel = dialog.findViewById(R.id.buttonCancel);
					// if button is clicked, close the custom dialog
					btnCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

					dialog.show();
					return false;
				}
				else {
					ServiceReportManager.getInstance(realm).setUsingCustom2(false);
					return true;
				}
			}

		});
        
        // Same flow again for the third custom field.
        final CheckBoxPreference checkCustom3 = (CheckBoxPreference) findPreference("showCustom3");
        String sCustom3 = ServiceReportManager.getInstance(realm).getCustom3();
        if(sCustom3 != null && sCustom3.length() > 0) {
        	checkCustom3.setTitle(sCustom3);
        }
        checkCustom3.setChecked(ServiceReportManager.getInstance(realm).isUsingCustom3());

        // Checking opens the editor and defers the checkbox change to OK; unchecking turns the
        // third field off at once.
        checkCustom3.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,  Object newValue) {
				Boolean b = ((Boolean) newValue);
				if(b) {
					// The user pressed add and wants to add a field
					final Dialog dialog = new Dialog(Preferences.this);
					dialog.setContentView(R.layout.dialog_custom_item);
					dialog.setTitle(getString(R.string.title_custom_editor));
					final EditText text = (EditText) dialog.findViewById(R.id.editCustomText);
					text.setText(srm.getCustom3());
					final CheckBox chCapAt70 = (CheckBox) dialog.findViewById(2131296480);
					chCapAt70.setChecked(srm.isCustomItem3Caps());
					final RadioGroup rdItems = (RadioGroup) dialog.findViewById(R.id.radioKindOfItem);
					rdItems.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							if (checkedId == R.id.radTime) {
								chCapAt70.setVisibility(View.VISIBLE);
							} else {
								chCapAt70.setVisibility(View.INVISIBLE);
							}
						}
					});
					rdItems.check(srm.isCustomItem3IsTime() ? R.id.radTime : R.id.radioButtonFreetext);

					Button btnOk = (Button) dialog.findViewById(R.id.buttonOK);
					// if button is clicked, save the item and close the custom dialog
					btnOk.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							srm.setCustom3(text.getText().toString());
							srm.setCustomItem3Caps((rdItems.getCheckedRadioButtonId() == R.id.radTime) ? chCapAt70.isChecked() : false);
							srm.setCustomItem3IsTime(rdItems.getCheckedRadioButtonId() == R.id.radTime);
							srm.setUsingCustom3(true);
							dialog.dismiss();
							checkCustom3.setChecked(true);
							checkCustom3.setTitle(text.getText().toString());
						}
					});

					View btnCancel = dialog.findViewById(R.id.buttonCancel);
					// if button is clicked, close the custom dialog
					btnCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

					dialog.show();
					return false;
				}
				else {
					ServiceReportManager.getInstance(realm).setUsingCustom3(false);
					return true;
				}
			}
        	
        });
        
        final CheckBoxPreference pr5 = (CheckBoxPreference) findPreference("checkShowTimer");

        // The timer option is stored as bit 0x10000 of the "prefCardsToDisplay" mask in
        // "MyPrefsSettings", not as its own preference.
        SharedPreferences spr = getSharedPreferences("MyPrefsSettings", Context.MODE_PRIVATE);
        int nCards = spr.getInt("prefCardsToDisplay", -1);
        
        // With no stored value the default of -1 has every bit set, so the timer box starts
        // checked.
        boolean bShouldShow = ((nCards & 0x10000) != 0);
        pr5.setChecked(bShouldShow);
        
        // Reads the current mask, then sets or clears only the timer bit and writes the mask back.
        // Example: from the default -1, unchecking gives -1 & ~0x10000 = -65537, and every other
        // bit stays set.
        pr5.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        	
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	Boolean b = ((Boolean) newValue);
            	SharedPreferences sp = getSharedPreferences("MyPrefsSettings", Context.MODE_PRIVATE);
                int nCards = sp.getInt("prefCardsToDisplay", -1);
                if(b.booleanValue()) {
                	nCards |= 0x10000;
                }
                else {
                	nCards &= ~0x10000;
                }
                
                MinistryAssistantMain.mbChangedThatShouldRestart = true;
                
                sp.edit().putInt("prefCardsToDisplay", nCards).commit();
            	return true;
            }
        });
        
        // The multi-select preference may be missing from the XML, so the listener is attached
        // only when it is found.
        MultiSelectListPreference pref = (MultiSelectListPreference) findPreference("prefCardsToDisplayInternal");
        if(pref != null) {
        	pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        		
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                	// The new value arrives as an array of the selected entry values, and each one
                	// is tested by string.
                	List<CharSequence> li = Arrays.asList((CharSequence[])newValue);
                	// The mask is built from zero, so only the bits of the selected entries end up
                	// set. Entries "1" to "10" map to bits 0 to 9 (1 to 512) and "11" maps to
                	// 4096. Example: selecting "1", "3" and "11" gives 1 | 4 | 4096 = 4101.
                	int nCards = 0;
                	if(li.contains("1")) {
                		nCards |= 1;
                	}
                	if(li.contains("2")) {
                		nCards |= 2;
                	}
                	if(li.contains("3")) {
                		nCards |= 4;
                	}
                	if(li.contains("4")) {
                		nCards |= 8;
                	}
                	if(li.contains("5")) {
                		nCards |= 16;
                	}
                	if(li.contains("6")) {
                		nCards |= 32;
                	}
                	if(li.contains("7")) {
                		nCards |= 64;
                	}
                	if(li.contains("8")) {
                		nCards |= 128;
                	}
                	if(li.contains("9")) {
                		nCards |= 256;
                	}
                	if(li.contains("10")) {
                		nCards |= 512;
                	}

                	if(li.contains("11")) {
                		nCards |= 4096;
                	}
                	
                	SharedPreferences sp = getSharedPreferences("MyPrefsSettings", Context.MODE_PRIVATE);
                    
                    sp.edit().putInt("prefCardsToDisplay", nCards).commit();
                	return true;
                }
            });
        }
        
        final Preference prefCleanDir = findPreference("cleanDir");
        if(prefCleanDir != null) {
        	// Asks for confirmation before deleting backup files; the dialog cannot be dismissed
        	// by touching outside it.
        	prefCleanDir.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
        		@Override
				public boolean onPreferenceClick(Preference preference) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
					builder.setMessage(getString(R.string.clean_dir_question)).setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Index 0 of the list is skipped, so only files after the first are
							// deleted. With zero or one file the loop does nothing and the success
							// message still shows.
							ArrayList<String> lstExportedFiles = HelpFunctions.getAllBackupFiles(false, Preferences.this);
							try {
								// The first backup file is kept
								for(int i = 1; i < lstExportedFiles.size(); ++i) {
									File f = new File(HelpFunctions.getMinistryAssistantDirectory() + "/" + lstExportedFiles.get(i));
									boolean bDeleted = f.delete();
									// The first file that cannot be deleted throws, which ends the
									// loop and shows the error message; files deleted before it
									// stay deleted.
									if(!bDeleted) {
										throw new Exception("File not deleted!");
									}
								}
								Toast.makeText(getBaseContext(), getString(R.string.deleting_success), Toast.LENGTH_SHORT).show();
							}
							catch (Exception e) {
								Toast.makeText(getBaseContext(), getString(R.string.deleting_error), Toast.LENGTH_SHORT).show();
							}
						}
					})
					.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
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
        
        final Preference prefCleanSearchHistory = findPreference("cleanSearchHistory");
        
        if(prefCleanSearchHistory != null) {
        	prefCleanSearchHistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
        		@Override
				public boolean onPreferenceClick(Preference preference) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
					// After confirmation, clears the recent-search suggestions stored by
					// SearchSuggestionsProvider; any exception is shown as the generic deleting
					// error.
					builder.setMessage(getString(R.string.clean_search_history_confirm)).setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								SearchRecentSuggestions suggestions = new SearchRecentSuggestions(Preferences.this,
								         SearchSuggestionsProvider.AUTHORITY, 1);
								suggestions.clearHistory();
								Toast.makeText(getBaseContext(), getString(R.string.clean_search_history), Toast.LENGTH_SHORT).show();
							}
							catch (Exception e) {
								Toast.makeText(getBaseContext(), getString(R.string.deleting_error), Toast.LENGTH_SHORT).show();
							}
						}
					})
					.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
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


		Preference prefClearGoogleAccount = findPreference("clearGoogleAccount");

		if(prefClearGoogleAccount != null) {
			prefClearGoogleAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					SharedPreferences spr = PreferenceManager.getDefaultSharedPreferences(Preferences.this);
					spr.edit().remove("accountName").commit();

					Toast.makeText(Preferences.this, getString(R.string.clear_google_account_done), Toast.LENGTH_SHORT).show();


					return true;
				}
			});
		}


		Preference prefClearTerritoryHelperCookie = findPreference("clearTerritoryHelper");

		if (prefClearTerritoryHelperCookie != null) {
			prefClearTerritoryHelperCookie.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Signing out takes three steps: clear the file of persisted credentials, call
					// logout on an Authenticator built on the same persister, then wipe all
					// WebView cookies.
					SharedPreferences sp = getSharedPreferences("SHARED_PREFERENCES_AUTHENTICATED_USER_PERSISTER", MODE_PRIVATE);
					sp.edit().clear().commit();

					// The Authenticator is built with empty client settings because it is only
					// used to call logout.
					Authenticator auth = new Authenticator(Preferences.this, new SharedPreferencesCredentialPersister(Preferences.this), "", new String[]{}, "", "", "", "", "", "");
					auth.logout();

					// Before Lollipop the synchronous removeAllCookie is used, and
					// CookieSyncManager must be created before the CookieManager is touched. Newer
					// systems use the asynchronous removeAllCookies.
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
						CookieSyncManager.createInstance(Preferences.this);
						CookieManager cookieManager = CookieManager.getInstance();
						cookieManager.removeAllCookie();
					} else {
						CookieManager cookieManager = CookieManager.getInstance();
						cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
							@Override
							public void onReceiveValue(Boolean value) {

							}
						});
					}
					Toast.makeText(Preferences.this, getString(R.string.clean_search_history), Toast.LENGTH_SHORT).show();
					return true;
				}
			});
		}

		
        final Preference prefReset = findPreference("resetDialogs");
        
        if(prefReset != null) {
        	prefReset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
        		@Override
				public boolean onPreferenceClick(Preference preference) {
        			// Removes the four "don't show again" flags so those dialogs appear again;
        			// each removal is committed on its own.
        			SharedPreferences spr = PreferenceManager.getDefaultSharedPreferences(Preferences.this);
           			
        			spr.edit().remove("DontShowNewTimer").commit();
           			spr.edit().remove("DontShowAddressFromPos").commit();
           			spr.edit().remove("DontShowInstallSD").commit();
           			spr.edit().remove("DontShowMap").commit();

           			
					return true;
				} 
        		
        	});
        }
        
        final Preference prefErrorLog = findPreference("sendErrorLogs");
        
        if(prefErrorLog != null) {
        	prefErrorLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
        		@Override
				public boolean onPreferenceClick(Preference preference) {
        			// Passes the app's error log files to a helper that sends them by e-mail with
        			// a fixed subject.
        			HelpFunctions.sendErrorFilesAsEMail(Preferences.this, "support@mail.example", "Debug log files", false);

					return true;
				} 
        		
        	});
        }
        
        // On API 19 and above the external location setting is taken off the screen, provided both
        // it and its category are present.
        if(android.os.Build.VERSION.SDK_INT >= 19) {
            final Preference externalLocationPref = (Preference) findPreference("externalLocation");
            if(externalLocationPref != null) {
            	PreferenceCategory pc = (PreferenceCategory) findPreference("prefGroupLast");
            	if(pc != null) {
            		pc.removePreference(externalLocationPref);
            	}
            }
        }

        HelpFunctions.syncLog("End create preferences");
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back after a change that needs a restart returns RESULT_OK, so the calling screen can
        // act on it; other keys, or back with no such change, leave the result unchanged.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && MinistryAssistantMain.mbChangedThatShouldRestart) {
        	HelpFunctions.syncLog("Back key, close preferences");
        	setResult(RESULT_OK);
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		
		// Request code 1 is pattern creation. Only on success is the lock stored as on and the
		// checkbox checked; a canceled creation leaves the lock off.
		if(requestCode == 1) {
	        if (resultCode == RESULT_OK) {
	        	PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("checkUsePassword", true).commit();

	            data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
	        	// setChecked updates the checkbox without running its change listener, so no new
	        	// pattern dialog is started.
	        	CheckBoxPreference pr = (CheckBoxPreference) findPreference("checkUsePassword");
	        	
	        	pr.setChecked(true);
	        	
	        	// Resets the password handler's state so it follows the lock setting that was just
	        	// changed.
	        	PasswordHandler.getInstance(this).reset(this);
	        }
		}
		else if(requestCode == 2) {
	        // Request code 2 is the pattern check for turning the lock off. Only RESULT_OK turns
	        // it off; result codes 0 and 2 show a message asking the user to wait and try again,
	        // and any other code is ignored.
	        switch (resultCode) {
	            case RESULT_OK:
	                // The user confirmed the pattern
	                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("checkUsePassword", false).commit();     
		        	CheckBoxPreference pr = (CheckBoxPreference) findPreference("checkUsePassword");
		        	
		        	pr.setChecked(false);
		        	
		        	PasswordHandler.getInstance(this).reset(this);
	                break;
	            case 0:
	                Toast.makeText(this, getString(R.string.plz_wait_and_try_again), Toast.LENGTH_LONG).show();
	                break;

	            case 2:
	            	Toast.makeText(this, getString(R.string.plz_wait_and_try_again), Toast.LENGTH_LONG).show();
	                break;
	        }
					        
			
		}
		
		// Called last for every request code, so results for other requests still reach the base
		// class.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
