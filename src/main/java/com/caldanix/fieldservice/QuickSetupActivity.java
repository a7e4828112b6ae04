/*
 * Runs a four-page first-run wizard. It collects a report name and theme, a service profile with
 * its first month and tracking options, and backup and lock-pattern settings. It then writes them
 * to shared preferences, the Realm profile and the lock-pattern library, and starts the app's
 * launcher activity. One QuickSetupInfo object is shared by the activity and the first three page
 * fragments: initWizard fills it from stored settings, and each page copies it into its widgets in
 * onCreateView and back out in save(). Next and Previous move the page counter and push or pop
 * fragment transactions, so the counter and the back-stack depth have to stay in step.
 */
package com.caldanix.fieldservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.caldanix.fieldservice.backupsync.GDriveBackupFactory;
import com.caldanix.fieldservice.dialogs.PatternLockDlg;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.realm.ParcelHelper;
import com.caldanix.fieldservice.utils.PasswordHandler;
import com.caldanix.fieldservice.helpfunctions.ProfileManager;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.YearReport;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.ui.SpinnerButton;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import group.pals.android.lib.ui.lockpattern.prefs.SecurityPrefs;

import io.realm.Realm;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class QuickSetupActivity extends AppCompatActivity {
	
	/**
	 * Each page field is set when its page is first shown or restored from saved state, and stays
	 * null until that page has been reached; the null checks before save() in onSaveInstanceState
	 * depend on this.
	 */
	QuickSetupFragmentPage2 fragment2;
	QuickSetupFragmentPage1 fragment1;
	QuickSetupFragmentPage3 fragment3;
	
	/**
	 * The single settings object, shared by reference with the page fragments. It is parcelled
	 * under "info" across recreation and then handed back to each restored fragment through
	 * setInfo, because the fragments do not save it themselves.
	 */
	private QuickSetupInfo info;
	/**
	 * Current page, 1 to 4. Each Next adds one back-stack transaction and each Previous or back
	 * press removes one, so this value equals the stack depth.
	 */
	private int page = 1;
	
	private TextView btnPrevious;
	private TextView btnNext;
	
	private FrameLayout fragmentContainer;
	private View background;
	
	/**
	 * Page 1: the report name and the light or dark theme choice.
	 */
	public static class QuickSetupFragmentPage1 extends Fragment {
		
		private TextView name;
		private RadioButton chDarkTheme;
		private RadioButton chLightTheme;
		
		private QuickSetupInfo info;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.quicksetup_activity_page1, container, false);
			
			this.name = (TextView)view.findViewById(R.id.name_entry);
			this.chDarkTheme = (RadioButton) view.findViewById(R.id.chDarkTheme);
			this.chLightTheme = (RadioButton) view.findViewById(R.id.chLightTheme);
			
			// Widgets are seeded only on a fresh creation, and only if setInfo was called before
			// the view was built.
			if (savedInstanceState == null && info != null) {
				if (info.name != null)
					this.name.setText(info.name);
				
				chLightTheme.setChecked(info.lightTheme);
				// The two buttons are set as opposites, so exactly one of them is checked,
				// following info.lightTheme.
				chDarkTheme.setChecked(!info.lightTheme);
			}
			
			return view;
		}
		
		public void setInfo(QuickSetupInfo info) {
			this.info = info;
		}
		
		/**
		 * Copies the widget values back into the shared info object. Before onCreateView has run
		 * there are no widgets, and info is left as it is.
		 */
		public void save() {
			if (name == null)
				return;
			info.lightTheme = chLightTheme.isChecked();
			info.name = name.getText().toString();
		}
		
	}
	
	/**
	 * Page 2: the profile type, the hour goal, tracking options and the first service month.
	 */
	public static class QuickSetupFragmentPage2 extends Fragment {
		
		private RadioGroup rgProfile;
		private RadioGroup rgHours;
		private CheckBox chMileageRbc;
		private CheckBox chMileageKM;
		private Spinner spinnerMonths;
		
		private RadioButton rdHigh;
		private RadioButton rdLow;
		
		private QuickSetupInfo info;
		
		private View llAdditionalInfo;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.quicksetup_activity_page2, container, false);
			
			this.rgProfile = (RadioGroup) view.findViewById(R.id.rgProfile);
			
			this.rgHours = (RadioGroup) view.findViewById(R.id.rgHours);
			
			this.chMileageRbc = (CheckBox) view.findViewById(R.id.chMileageRbc);
			this.chMileageKM = (CheckBox) view.findViewById(R.id.chMileageKm);
			
			TextView textProfile = (TextView) view.findViewById(R.id.textProfile);
			
			spinnerMonths = (Spinner) view.findViewById(R.id.spinnerMonths);
			
			llAdditionalInfo = view.findViewById(R.id.llAdditionalInfo);
			
			this.rdHigh = (RadioButton)view.findViewById(R.id.rdHigh);
			this.rdLow = (RadioButton)view.findViewById(R.id.rdLow);

			
			try {
				// If date2ServiceYearInt throws, the error is only printed and the header text is
				// left as inflated.
				textProfile.setText(String.format(getString(R.string.text_set_profile_for_20xx), ServiceReportManager.date2ServiceYearInt(new Date())));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Changing the profile shows or hides the extra options at once through setProfileUI.
			rgProfile.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup radioGroup, int i) {
					setProfileUI(i);
				}
			});
			
			// The pattern "LLLL" gives the stand-alone full month name.
			SimpleDateFormat dateFormat = new SimpleDateFormat("LLLL");
			ArrayList<String> months = new ArrayList<>();
			
			Calendar cal = GregorianCalendar.getInstance();
			// Day 1 stops setting MONTH from rolling over. On the 31st, setting MONTH to a 30-day
			// month would otherwise carry into the following month and give the wrong name.
			cal.set(Calendar.DAY_OF_MONTH, 1);
			
			// List the month names in service year order
			for (int i = 1; i <= 12; i++) {
				// serviceMonth2Month returns a calendar month 1 to 12, while Calendar.MONTH counts
				// from 0, hence the -1. For example, a result of 9 sets MONTH 8, September.
				// Spinner position i-1 therefore holds service month i.
				cal.set(Calendar.MONTH, ServiceReportManager.serviceMonth2Month(i)-1);
				months.add(dateFormat.format(cal.getTime()));
			}
			
			ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, months);

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerMonths.setAdapter(adapter);

			
			if (savedInstanceState == null && info != null) {
				// Profile codes: 0 is publisher; 1 and 2 are auxiliary with rdLow or rdHigh; 3 is
				// pioneer; 4 and 5 are special pioneer with rdLow or rdHigh. save() applies the
				// same mapping in reverse. The shared chMileageRbc box holds rbc for the pioneer
				// profile and mileage for special pioneers.
				switch (info.profileType) {
					case 0:
						rgProfile.check(R.id.rdPublisher);
						setProfileUI(R.id.rdPublisher);
						break;
					case 3:
						rgProfile.check(R.id.rdPioneer);
						
						chMileageRbc.setChecked(info.rbc);

						setProfileUI(R.id.rdPioneer);
						break;
					case 4:
						rgProfile.check(R.id.rdSpecialPioneer);
						rgHours.check(R.id.rdLow);
						
						chMileageRbc.setChecked(info.mileage);
						
						setProfileUI(R.id.rdSpecialPioneer);
						
						chMileageKM.setChecked(info.useKM);
						break;
					case 5:
						rgProfile.check(R.id.rdSpecialPioneer);
						rgHours.check(R.id.rdHigh);
						
						chMileageRbc.setChecked(info.mileage);
						chMileageKM.setChecked(info.useKM);
						
						setProfileUI(R.id.rdSpecialPioneer);
						
						break;
					case 1:
						rgProfile.check(R.id.rdAuxPioneer);
						rgHours.check(R.id.rdLow);
						setProfileUI(R.id.rdAuxPioneer);
						break;
					case 2:
						rgProfile.check(R.id.rdAuxPioneer);
						rgHours.check(R.id.rdHigh);
						setProfileUI(R.id.rdAuxPioneer);
						break;
				}
				
				// firstMonth is a calendar month. Converting it to a service month and subtracting
				// 1 gives the spinner position, which is the inverse of what save() does.
				spinnerMonths.setSelection(ServiceReportManager.month2ServiceMonth(info.firstMonth)-1);
				
			} else {
				// Without info, or when rebuilt from saved state, the publisher profile is checked
				// and the extra options are hidden.
				rgProfile.check(R.id.rdPublisher);
				setProfileUI(R.id.rdPublisher);
			}
			
			return view;
		}
		
		/**
		 * Shows only the controls that apply to the chosen profile id and relabels the shared
		 * widgets. rdHigh and rdLow get different hour texts for auxiliary and special pioneers,
		 * and chMileageRbc is labelled either for the rbc option or for mileage. An id outside
		 * these four changes nothing.
		 */
		private void setProfileUI(int id) {
			if (id == R.id.rdPublisher) {
				llAdditionalInfo.setVisibility(View.GONE);
			} else if (id == R.id.rdAuxPioneer) {
				llAdditionalInfo.setVisibility(View.VISIBLE);
				rgHours.setVisibility(View.VISIBLE);

				rdHigh.setText(getString(R.string.text_10_to_25_hours));
				rdLow.setText(getString(R.string.text_30_to_35_hours));

				chMileageRbc.setVisibility(View.GONE);
				chMileageKM.setVisibility(View.GONE);
			} else if (id == R.id.rdPioneer) {
				llAdditionalInfo.setVisibility(View.VISIBLE);
				rgHours.setVisibility(View.GONE);
				
				chMileageRbc.setVisibility(View.VISIBLE);
				chMileageRbc.setText(getString(R.string.text_track_rbc));
				
				chMileageKM.setVisibility(View.GONE);
			} else if (id == R.id.rdSpecialPioneer) {
				llAdditionalInfo.setVisibility(View.VISIBLE);
				rgHours.setVisibility(View.VISIBLE);

				rdHigh.setText(getString(R.string.text_40_to_45_hours));
				rdLow.setText(getString(R.string.text_50_to_55_hours));
				
				chMileageRbc.setVisibility(View.VISIBLE);
				chMileageRbc.setText(getString(R.string.first_track_mileage));
				
				chMileageKM.setVisibility(View.VISIBLE);
			}
		}
		
		public void setInfo(QuickSetupInfo info) {
			this.info = info;
		}
		
		/**
		 * Writes the checked profile back as its code and clears the flags that do not apply. If
		 * no button in the group is checked, profileType is left unchanged. Example: special
		 * pioneer with rdHigh checked gives 5, mileage from chMileageRbc and rbc false. Returns
		 * early before the view exists.
		 */
		public void save() {
			if (rgProfile == null)
				return;
			switch (rgProfile.getCheckedRadioButtonId()) {
				case R.id.rdPublisher:
					info.profileType = 0;
					info.rbc = info.mileage = false;
					break;
				case R.id.rdAuxPioneer:
					info.profileType = (rgHours.getCheckedRadioButtonId() == R.id.rdLow)?1:2;
					info.rbc = info.mileage = false;
					break;
				case R.id.rdSpecialPioneer:
					info.profileType = (rgHours.getCheckedRadioButtonId() == R.id.rdLow)?4:5;
					info.mileage = chMileageRbc.isChecked();
					info.rbc = false;
					info.useKM = chMileageKM.isChecked();
					break;
				case R.id.rdPioneer:
					info.profileType = 3;
					info.mileage = false;
					info.rbc = chMileageRbc.isChecked();
					info.useKM = chMileageKM.isChecked();
					break;
			}
			
			// Spinner position p holds service month p+1, which is mapped back to a calendar month
			// for storage.
			info.firstMonth = ServiceReportManager.serviceMonth2Month(spinnerMonths.getSelectedItemPosition()+1);
		}
	}
	
	/**
	 * Page 3: scheduled backup options and the optional lock pattern.
	 */
	public static class QuickSetupFragmentPage3 extends Fragment {
		
		private CompoundButton chScheduleBackup;
		private SpinnerButton btnTime;
		private Spinner spinnerDays;
		private Spinner spinnerFiles;
		private CheckBox chSDCard;
		private CheckBox chDrive;
		private CheckBox chPassword;
		
		/**
		 * Time of day for scheduled backups; only its hour and minute are shown and picked.
		 */
		private Date scheduleDate = new Date();
		
		private QuickSetupInfo info;
		
		/**
		 * The pattern set on this page, kept as a string. save() stores it only while chPassword
		 * is checked.
		 */
		private String password;
		
		/**
		 * Starts from the current moment and replaces only the hour and minute, so the date is
		 * today and the seconds are those of the moment of picking. The button label is then
		 * refreshed from the result.
		 */
		private final TimePickerDialog.OnTimeSetListener mTimeSetListener =
				new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
						Calendar cal = GregorianCalendar.getInstance();
						
						cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
						cal.set(Calendar.MINUTE, minute);
						
						scheduleDate = cal.getTime();
						
						btnTime.setText(java.text.DateFormat.getTimeInstance(DateFormat.SHORT).format(scheduleDate));
					}
				};
		
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.quicksetup_activity_page3, container, false);

			
			this.spinnerDays = (Spinner) view.findViewById(R.id.spinnerDays);
			
			btnTime = (SpinnerButton) view.findViewById(R.id.spinnerButtonTime);


			this.chSDCard = (CheckBox) view.findViewById(R.id.chSDcard);
			this.chDrive = (CheckBox) view.findViewById(R.id.chDrive); 
			this.chPassword = (CheckBox) view.findViewById(R.id.chPassword);
			spinnerFiles = (Spinner) view.findViewById(R.id.spinnerFiles);

			chScheduleBackup = (CompoundButton) view.findViewById(R.id.chScheduleBackup);
			// The switch enables or disables all the schedule options together.
			chScheduleBackup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					enableBackup(isChecked);
				}
			});
			
			
			ArrayList<Integer> days = new ArrayList<>();
			
			// Frequency choices run from 1 to 29; position p means p+1, as save() reads it.
			for (int i = 1; i < 30; i++)
				days.add(i);
			
			final ArrayAdapter<Integer> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, days);

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerDays.setAdapter(adapter);
			spinnerDays.setSelection(0);
			
			btnTime.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The picker opens at the currently stored time and follows the device's
					// 12/24-hour setting.
					Calendar c = Calendar.getInstance();
					c.setTime(scheduleDate);
					
					TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
							mTimeSetListener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
							android.text.format.DateFormat.is24HourFormat(getActivity()));
					
					timePickerDialog.show(getActivity().getSupportFragmentManager(), "timepicker");
					
				}
			});

			ArrayList<Integer> files = new ArrayList<Integer>();
			
			// Backup count choices run from 1 to 30; position 6 preselects 7 until info overrides
			// it.
			for (int i = 1; i <= 30; i++)
				files.add(i);
			
			final ArrayAdapter<Integer> adapter1 = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, files);
			adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerFiles.setAdapter(adapter1);
			spinnerFiles.setSelection(6);


			
			// A fresh view is seeded from info. A rebuilt one takes the pattern and time from the
			// bundle written in onSaveInstanceState, where a missing "date" reads as 0, the epoch.
			if (savedInstanceState == null) {
				if (info != null) {
					enableBackup(info.doBackup);
					
					chScheduleBackup.setChecked(info.doBackup);
					chSDCard.setChecked(info.backupDevice);
					chDrive.setChecked(info.backupDrive);
					// Stored counts are 1-based and spinner positions are 0-based. For example,
					// backupFrequency 1 selects position 0.
					spinnerDays.setSelection(info.backupFrequency-1);
					spinnerFiles.setSelection(info.numBackups-1);

					scheduleDate = info.backupTime;
					
					password = info.password;
					// A null or empty stored pattern leaves the box unchecked.
					chPassword.setChecked((info.password != null && info.password.length() > 0));
					
				}
			} else {
				password = savedInstanceState.getString("password");
				scheduleDate = new Date(savedInstanceState.getLong("date"));
			}
			btnTime.setText(java.text.DateFormat.getTimeInstance(DateFormat.SHORT).format(scheduleDate));
			
			// The listener is attached only after the setChecked calls above, so seeding the box
			// from info does not open a pattern screen.
			chPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					
					
					// Turns on the library's auto-save option before either screen is started. The
					// dialog theme follows the page 1 choice held in info, defaulting to dark when
					// info is null.
					SecurityPrefs.setAutoSavePattern(getActivity(), true);

					int iTheme = R.style.Alp_Theme_Dialog_Dark;
					if (info != null && info.lightTheme) {
						iTheme = R.style.Alp_Theme_Dialog_Light;
					}

					if (isChecked) {
						// If the checkbox is checked, we then show the LockPatternActivity so
						// user can choose a pattern.

						Intent intent = new Intent(PatternLockDlg.ACTION_CREATE_PATTERN, null, getActivity(), PatternLockDlg.class);
						intent.putExtra(LockPatternActivity.EXTRA_THEME, iTheme);
						startActivityForResult(intent, 1);

					} else {
						// If the checkbox is not checked, we then show the
						// LockPatternActivity so user can enter pattern and compare
						// with the saved pattern.

						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
						// Unchecking asks for the current pattern only when the "checkUsePassword"
						// preference says one is in use; otherwise the box simply clears.
						boolean bHasPW = prefs.getBoolean("checkUsePassword", false);

						if (bHasPW) {
							Intent intent = new Intent(PatternLockDlg.ACTION_COMPARE_PATTERN, null, getActivity(), PatternLockDlg.class);
							intent.putExtra(LockPatternActivity.EXTRA_THEME, iTheme);
							startActivityForResult(intent, 2);
						}
					}

					PasswordHandler.getInstance(getActivity()).reset(getActivity());
				}
			});
			return view;
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Request 1 returns a newly created pattern and request 2 returns the result of
			// comparing against the stored one. A cancelled creation unchecks the box, and that
			// setChecked runs the listener again, which starts the compare screen if a pattern is
			// already in use.
			if (requestCode == 1) {
				if (resultCode == RESULT_OK) {
					final char[] pattern = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
					
					// The returned chars become this page's password string, kept until save().
					password = new String(pattern);
				} else {
					// Cancelled
					chPassword.setChecked(false);
				}
			} else if (requestCode == 2) {
				switch (resultCode) {
					case RESULT_OK:
						// The user passed
						break;
					// RESULT_CANCELED falls through to the failed case, so both show the toast and
					// check the box again. That setChecked runs the listener with true, which
					// opens the create screen.
					case RESULT_CANCELED:
						// The user cancelled the task
					case LockPatternActivity.RESULT_FAILED:
						// The user failed to enter the pattern
						Toast.makeText(getActivity(), getString(R.string.message_wrong_password), Toast.LENGTH_LONG).show();
						chPassword.setChecked(true);
						break;
					case LockPatternActivity.RESULT_FORGOT_PATTERN:
						// The user forgot the pattern and invoked your recovery Activity.
						break;
				}
			} else {
				// Any other request code goes to the default handling.
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
		
		/**
		 * chScheduleBackup and chPassword stay enabled; only the schedule's own options follow
		 * this flag.
		 */
		private void enableBackup(boolean enabled) {
			spinnerDays.setEnabled(enabled);
			btnTime.setEnabled(enabled);
			spinnerFiles.setEnabled(enabled);

			chSDCard.setEnabled(enabled);
			chDrive.setEnabled(enabled);
		}
		
		public void setInfo(QuickSetupInfo info) {
			this.info = info;
		}
		
		/**
		 * Copies the backup widgets into info and converts spinner positions to 1-based counts.
		 * Returns early before the view exists.
		 */
		public void save() {
			if (chScheduleBackup == null)
				return;
			info.doBackup = chScheduleBackup.isChecked();
			
			info.backupDevice = chSDCard.isChecked();
			info.backupDrive = chDrive.isChecked();
			
			info.backupFrequency = spinnerDays.getSelectedItemPosition()+1;
			info.numBackups = spinnerFiles.getSelectedItemPosition()+1;
			
			info.backupTime = scheduleDate;
			
			// An unchecked box sets info.password to null, so finishWizard clears the stored
			// pattern.
			if (chPassword.isChecked()) {
				info.password = password;
			} else {
				info.password = null;
			}
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			
			// Null values are skipped. On rebuild, onCreateView then reads a null password and a
			// date of 0.
			if (password != null)
				outState.putString("password", password);
			
			if (scheduleDate != null)
				outState.putLong("date", scheduleDate.getTime());
		}
	}
	
	/**
	 * Page 4 holds no settings; pressing Next on it runs finishWizard.
	 */
	public static class QuickSetupFragmentPage4 extends Fragment {
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.quicksetup_activity_page4, container, false);
			
			return view;
		}
	}
	
	/**
	 * Holds every wizard setting as plain fields and is parcelled so the activity keeps it across
	 * recreation.
	 */
	private static class QuickSetupInfo implements Parcelable {
		
		/**
		 * Ranges 0 to 5, mapped as in QuickSetupFragmentPage2.
		 */
		public int profileType;
		public boolean rbc;
		public boolean mileage;
		public boolean useKM;
		public String name;
		public boolean lightTheme;
		/**
		 * Calendar month 1 to 12 of the first pioneer month.
		 */
		public int firstMonth;
		
		
		public boolean doBackup;
		public int numBackups;
		public int backupFrequency;
		public boolean backupDevice;
		public boolean backupDrive;
		/**
		 * Only its time of day is used by the page 3 picker.
		 */
		public Date backupTime;
		public String password;
		
		/**
		 * Defaults for a fresh start. backupTime comes from the "ScheduleTime" preference, or from
		 * the current time when that key is unset.
		 */
		public QuickSetupInfo(Context context) {
			profileType = 0;
			rbc = false;
			mileage = false;
			name = "";
			lightTheme = true;
			firstMonth = 9;
			
			doBackup = false;
			numBackups = 6;
			backupFrequency = 1;
			backupDevice = false;
			backupDrive = true;
			
			backupTime = new Date();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			backupTime.setTime(prefs.getLong("ScheduleTime", backupTime.getTime()));
			
			password = null;
			
			useKM = true;
		}
		
		/**
		 * Restores the setup state from a parcel.
		 *
		 * @param in the parcel to read from
		 */
		public QuickSetupInfo(Parcel in) {
			readFromParcel(in);
		}
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The field order here must match readFromParcel exactly, because a Parcel is read
			// back by position. Booleans travel as one byte, 1 or 0.
			dest.writeInt(profileType);
			dest.writeByte((byte) ((rbc)?1:0));
			dest.writeByte((byte) ((mileage)?1:0));
			dest.writeByte((byte) ((useKM)?1:0));
			ParcelHelper.writeStringToParcel(dest, name);
			dest.writeByte((byte) ((lightTheme)?1:0));
			dest.writeInt(firstMonth);
			
			dest.writeByte((byte) ((doBackup)?1:0));
			
			dest.writeInt(numBackups);
			dest.writeInt(backupFrequency);
			dest.writeByte((byte) ((backupDevice)?1:0));
			dest.writeByte((byte) ((backupDrive)?1:0));
			
			ParcelHelper.writeDateToParcel(dest, backupTime);
			
			ParcelHelper.writeStringToParcel(dest, password);
		}
		
		@SuppressWarnings("unchecked")
		public static final Creator CREATOR = (new Creator() {
			@Override
			public Object createFromParcel(Parcel source) {
				return new QuickSetupInfo(source);
			}
			
			@Override
			public Object[] newArray(int size) {
				return new QuickSetupInfo[size];
			}
		});
		
		public void readFromParcel(Parcel in) {
			profileType = in.readInt();
			// Any non-zero byte reads as true.
			rbc = in.readByte() != 0;
			mileage = in.readByte() != 0;
			useKM = in.readByte() != 0;
			name = ParcelHelper.readStringFromParcel(in);
			lightTheme = in.readByte() != 0;
			firstMonth = in.readInt();
			
			doBackup = in.readByte() != 0;
			
			numBackups = in.readInt();
			backupFrequency = in.readInt();
			backupDevice = in.readByte() != 0;
			backupDrive = in.readByte() != 0;
			
			backupTime = ParcelHelper.readDateFromParcel(in);
			
			password = ParcelHelper.readStringFromParcel(in);
		}
	}
	
	/**
	 * Installs the exception handler and sets the language before inflating, then wires the
	 * navigation buttons. It then either starts at page 1 with stored settings or restores info,
	 * page and the saved fragments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ConsistancyChecks.installExceptionHandler();
		HelpFunctions.setLanguage(this);
		
		setContentView(R.layout.quicksetup_activity);
		
		getSupportActionBar().hide();
		
		btnPrevious = (TextView) findViewById(R.id.btnQuickSetupPrevious);
		btnNext = (TextView) findViewById(R.id.btnQuickSetupNext);
		fragmentContainer = (FrameLayout) findViewById(R.id.container);
		background = findViewById(R.id.qsBackground);
		
		
		btnPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (page > 1) {
					page--;
					setSetupPage(false);
				} else {
					finish();
				}
				
			}
		});
		
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// On page 4, Next saves everything and leaves the wizard.
				if (page < 4) {
					page++;
					setSetupPage(true);
				} else if (page == 4) {
					finishWizard();
				}
			}
		});
		
		// A fresh start builds defaults here. initWizard then overwrites most of them from
		// the stored preferences.
		if (savedInstanceState == null) {
			info = new QuickSetupInfo(QuickSetupActivity.this);
			initWizard();
			
			setSetupPage(true);
		} else {
			info = savedInstanceState.getParcelable("info");
			page = savedInstanceState.getInt("page", 1);
			// Pages that were not saved come back as null, so only pages reached before recreation
			// are restored. Each restored page is handed the restored info.
			fragment1 = (QuickSetupFragmentPage1) getSupportFragmentManager().getFragment(savedInstanceState, "fragment1");
			fragment2 = (QuickSetupFragmentPage2) getSupportFragmentManager().getFragment(savedInstanceState, "fragment2");
			fragment3 = (QuickSetupFragmentPage3) getSupportFragmentManager().getFragment(savedInstanceState, "fragment3");
			
			if (fragment1 != null)
				fragment1.setInfo(info);
			
			if (fragment2 != null)
				fragment2.setInfo(info);
			
			if (fragment3 != null)
				fragment3.setInfo(info);
			
			// The fragment manager restores the displayed page itself, so only the buttons and
			// background are refreshed here.
			updatePageControls();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// A page restored in the back stack gets no widgets back, so its values travel in info.
		if (fragment1 != null)
			fragment1.save();
		if (fragment2 != null)
			fragment2.save();
		if (fragment3 != null)
			fragment3.save();
		
		outState.putParcelable("info", info);
		outState.putInt("page", page);
		
		// Only the pages up to the current one are still held by the fragment manager.
		if (fragment1 != null)
			getSupportFragmentManager().putFragment(outState, "fragment1", fragment1);
		if (page >= 2 && fragment2 != null)
			getSupportFragmentManager().putFragment(outState, "fragment2", fragment2);
		if (page >= 3 && fragment3 != null)
			getSupportFragmentManager().putFragment(outState, "fragment3", fragment3);
	}
	
	/**
	 * Overwrites info from stored data: the profile and first month come from the current service
	 * year in Realm, and the rest from two preference files. It must run after info is created and
	 * before the first page is shown.
	 */
	private void initWizard() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		Calendar cal = GregorianCalendar.getInstance();
		
		Realm realm = RealmHelper.getRealmInstance(this);
		YearReport year = ServiceReportManager.getInstance(realm).getServiceYear(realm, cal.getTime());
		info.firstMonth = year.firstPioneerMonth();
		
		int iMonth = ServiceReportManager.month2ServiceMonth(year.firstPioneerMonth());
		int iNowMonth = ServiceReportManager.month2ServiceMonth(cal.get((Calendar.MONTH))+1);
		// Pioneer profiles apply only once the first pioneer month has been reached in
		// service-year order; cal.get(MONTH)+1 first turns the 0-based month into 1 to 12. For
		// example, a first month mapping to service month 3 and a current month mapping to 5 gives
		// true. Special pioneer 90, special pioneer 100 and pioneer are tested in that order,
		// before auxiliary.
		boolean bPioneerMonth = (iMonth <= iNowMonth);
		
		if (year.isSpecialPioneer90() && bPioneerMonth) {
			info.profileType = 4;
		} else if (year.isSpecialPioneer100() && bPioneerMonth) {
			info.profileType = 5;
		} else if (year.isPioneer() && bPioneerMonth) {
			info.profileType = 3;
		} else if (year.isAuxiliary(cal.getTime())) {
			// The higher auxiliary goal (isAuxiliary30) selects profile 2. The lower one selects
			// profile 1.
			if (year.isAuxiliary30(cal.getTime())) {
				info.profileType = 2;
			} else {
				info.profileType = 1;
			}
		} else {
			info.profileType = 0;
		}
		// Realm is closed once the year data has been read.
		realm.close();
		
		SharedPreferences prefsNew = getSharedPreferences("MyPrefsSettings", Context.MODE_PRIVATE);
		
		String sRBC = prefsNew.getString("whenShowRBC", "pioneer");
		
		// Any value except "never", including the default "pioneer", turns the option on;
		// otherwise it keeps the constructor's false.
		if (!sRBC.equals("never"))
			info.rbc = true;
		
		String sMileage = prefsNew.getString("whenShowMilage", "pioneer");
		
		if (!sMileage.equals("never"))
			info.mileage = true;
		
		info.useKM = prefs.getBoolean("mileageKM", true);
		
		
		info.name = prefs.getString("reportName", null);
		
		if (info.name == null)
			info.name = "";
		
		String sTheme = prefs.getString("selectedTheme", "light");
		
		info.lightTheme  = sTheme.equals("light");
		
		info.backupFrequency = prefs.getInt("ScheduleFreq", 1);
		// When these keys are absent, the defaults given here replace the constructor's defaults.
		info.numBackups = prefs.getInt("ScheduleFiles", 5);
		
		// Bit 1: device storage, bit 2: Google Drive
		int iBackupLocations = prefs.getInt("BackupLocations", (1));
		
		// Example: the default 1 gives device storage only, and 3 gives both locations.
		info.backupDevice = ((iBackupLocations&1) != 0);
		info.backupDrive = ((iBackupLocations&2) != 0);
		
		info.doBackup = prefs.getBoolean("ScheduleBackup", true);
		
		long iBackupTime = prefs.getLong("ScheduleTime", (new Date()).getTime());
		
		info.backupTime = new Date(iBackupTime);

		boolean bPassword = prefs.getBoolean("checkUsePassword", false);
		char[] arrPassword = SecurityPrefs.getPattern(this);

		// The pattern is loaded only when the preference says one is in use.
		if (bPassword && arrPassword != null) {
			info.password = new String(arrPassword);
		} else {
			info.password = null;
		}
	}
	
	/**
	 * Writes every setting from info to Realm, both preference files and the lock-pattern library,
	 * then starts the launcher activity.
	 */
	private void finishWizard() {
		// save() reads the widgets captured in each page's onCreateView. All three pages must
		// therefore have been shown before this runs, which reaching page 4 through Next ensures.
		// A page restored without widgets keeps what onSaveInstanceState put into info.
		fragment1.save();
		fragment2.save();
		fragment3.save();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor edit = prefs.edit();
		
		// The profile is applied before preferences are committed and before the Realm instance is
		// closed below.
		Realm realm = RealmHelper.getRealmInstance(this);
		ProfileManager.setProfile(realm, info.firstMonth, info.profileType, false);
		
		SharedPreferences.Editor newEdit = getSharedPreferences("MyPrefsSettings", Context.MODE_PRIVATE).edit();
		
		// The RBC and mileage preferences are written only for the profiles that show those
		// options; other profiles leave the stored values as they were.
		if (info.profileType == 3) {
			if (info.rbc) {
				newEdit.putString("whenShowRBC", "pioneer");
			} else {
				newEdit.putString("whenShowRBC", "never");
			}
		}
		
		if (info.profileType  == 4 || info.profileType == 5) {
			if (info.mileage) {
				newEdit.putString("whenShowMilage", "pioneer");
			} else {
				newEdit.putString("whenShowMilage", "never");
			}
			
			edit.putBoolean("mileageKM", info.useKM);
		}
		
		
		// The second preference file is committed on its own, before the main editor.
		newEdit.commit();
		
		edit.putString("reportName", info.name);
		
		edit.putString("selectedTheme", (info.lightTheme)?"light":"dark");
		
		edit.putInt("ScheduleFreq", info.backupFrequency);
		edit.putInt("ScheduleFiles", info.numBackups);
		
		// Rebuilds the bitmask read in initWizard: device storage is 1, Drive is 2, both give 3
		// and none gives 0.
		int iBackupLocations = 0;
		
		if (info.backupDevice) {
			iBackupLocations |= 1;
		}
		
		if (info.backupDrive) {
			iBackupLocations |= 2;
		}
		
		edit.putInt("BackupLocations", iBackupLocations);
		
		edit.putBoolean("ScheduleBackup", info.doBackup);
		
		edit.putLong("ScheduleTime", info.backupTime.getTime());

		// The Drive service is checked only when scheduled backups to Drive are turned on.
		if (info.doBackup && info.backupDrive) {
			GDriveBackupFactory.testDriveService(getApplicationContext());
		}

		if (info.password != null) {
			SecurityPrefs.setPattern(this, info.password.toCharArray());
		} else {
			SecurityPrefs.setPattern(this, null);
		}
		// The flag is true only for a non-empty pattern, while an empty string still reaches
		// setPattern above.
		edit.putBoolean("checkUsePassword", info.password != null && info.password.length() != 0);


		edit.commit();
		
		realm.close();
		
		PasswordHandler.getInstance(QuickSetupActivity.this).reset(QuickSetupActivity.this);
		
		// Restart the app from its launcher activity
		Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	
	/**
	 * With add true, creates the fragment for the page already advanced to, shares info with it
	 * and pushes a replace transaction onto the back stack. With false, pops the last transaction
	 * at once, bringing back the previous fragment object. The controls update first, from the new
	 * page number.
	 */
	private void setSetupPage(boolean add) {
		
		updatePageControls();
		
		Fragment fragment = null;
		
		if (add) {
			switch (page) {
				case 1:
					fragment = fragment1 = new QuickSetupFragmentPage1();
					fragment1.setInfo(info);
					break;
				case 2:
					fragment = fragment2 = new QuickSetupFragmentPage2();
					fragment2.setInfo(info);
					break;
				case 3:
					fragment = fragment3 = new QuickSetupFragmentPage3();
					fragment3.setInfo(info);
					break;
				case 4:
					// Page 4 holds no settings, so it is not kept in a field.
					fragment = new QuickSetupFragmentPage4();
					break;
			}
			
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.container, fragment);
			transaction.addToBackStack(null);
			
			transaction.commit();
		} else {
			getSupportFragmentManager().popBackStackImmediate();
		}
	}
	
	/**
	 * The boolean resource has_pattern_bg picks the light drawable set when true and the dark set
	 * otherwise. A page outside 1 to 4 leaves the background unchanged.
	 */
	private void setBackground() {
		switch (page) {
			case 1:
				if (getResources().getBoolean(R.bool.has_pattern_bg))
					background.setBackgroundResource(R.drawable.qs_bg_p1_light);
				else
					background.setBackgroundResource(R.drawable.qs_bg_p1_dark);
				break;
			case 2:
				if (getResources().getBoolean(R.bool.has_pattern_bg))
					background.setBackgroundResource(R.drawable.qs_bg_p2_light);
				else
					background.setBackgroundResource(R.drawable.qs_bg_p2_dark);
				
				break;
			case 3:
				if (getResources().getBoolean(R.bool.has_pattern_bg))
					background.setBackgroundResource(R.drawable.qs_bg_p3_light);
				else
					background.setBackgroundResource(R.drawable.qs_bg_p3_dark);
				
				break;
			case 4:
				if (getResources().getBoolean(R.bool.has_pattern_bg))
					background.setBackgroundResource(R.drawable.qs_bg_p4_light);
				else
					background.setBackgroundResource(R.drawable.qs_bg_p4_dark);
				
				break;
		}
	}
	
	/**
	 * Sets the Previous and Next buttons and the background for the current page.
	 */
	private void updatePageControls() {
		if (page == 1) {
			btnPrevious.setEnabled(false);
			btnPrevious.setTextColor(getResources().getColor(R.color.disabled_item));
		} else {
			btnPrevious.setEnabled(true);
			btnPrevious.setTextColor(getResources().getColor(android.R.color.white));
		}
		
		if (page == 4) {
			btnNext.setText(getString(R.string.action_done));
		} else {
			btnNext.setText(getString(R.string.action_next));
		}
		
		setBackground();
	}
	
	@Override
	public void onBackPressed() {
		// super pops the top back-stack entry, or finishes the activity when the stack is empty.
		// Decrementing page keeps the counter matching the stack: leaving page 1 pops its own
		// transaction and brings page to 0, which finishes the activity.
		super.onBackPressed();
		
		page--;
		
		if (page == 0) {
			finish();
		} else {
			updatePageControls();
		}
	}
}
