/*
 * Lets the user pick one manual backup destination (local storage, e-mail, Google Drive or a text
 * export), shows when each destination last succeeded, and starts the backup on a button press.
 * onCreateView restores the previous choice from the ManualLocations bit mask in the default
 * shared preferences and fills the last-backup labels from one timestamp key per destination. On
 * API 33 and up the create button goes straight to createBackupNoPermission; on older versions it
 * goes through BackupManualFragmentPermissionsDispatcher, which calls createBackup once storage
 * write access is held. Each backup factory reports back through an IBackupComplete callback that
 * stores a new timestamp and refreshes its label, while Drive goes through the host activity's
 * dispatcher and makeGDriveBackup.
 */
package com.caldanix.fieldservice.activities.backup;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantActivity;
import com.caldanix.fieldservice.backupsync.EMailBackupFactory;
import com.caldanix.fieldservice.backupsync.GDriveBackupFactory;
import com.caldanix.fieldservice.backupsync.IBackupFactory;
import com.caldanix.fieldservice.backupsync.SDCardBackupFactory;
import com.caldanix.fieldservice.backupsync.TextBackupFactory;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.NetworkUtils;
import com.caldanix.fieldservice.utils.StorageUtils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import permissions.dispatcher.PermissionRequest;

public class BackupManualFragment extends Fragment {
	RadioButton mchSDCard;
	RadioButton mchEmail;
	RadioButton mchGDrive;
	RadioButton mchText;
	private TextView txtManualLastTimeSD;
	private TextView txtManualLastTimeEmail;
	private TextView txtManualLastTimeText;
	private TextView txtManualLastTimeDrive;
	/**
	 * Day part of every last-backup label, in the default locale: two-digit day, full month name
	 * and four-digit year, followed elsewhere by a dash and a short-style time.
	 */
	final SimpleDateFormat mDateFormatDay = new SimpleDateFormat("dd MMMM yyyy");

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View vf = inflater.inflate(R.layout.manualbackupfragment, container, false);

		this.mchSDCard = (RadioButton) vf.findViewById(R.id.chSDCard);
		this.mchEmail = (RadioButton) vf.findViewById(R.id.chEmail);
		this.mchGDrive = (RadioButton) vf.findViewById(R.id.chGDrive);
		this.mchText = (RadioButton) vf.findViewById(R.id.chText);
		// The text option's label joins two string resources with a space.
		this.mchText.setText(this.getString(R.string.strExportText) + " " + this.getString(R.string.notABackup));

		this.txtManualLastTimeSD = (TextView) vf.findViewById(R.id.txtLastManualBackupSD);
		this.txtManualLastTimeEmail = (TextView) vf.findViewById(R.id.txtLastManualBackupMail);
		this.txtManualLastTimeText = (TextView) vf.findViewById(R.id.txtLastManualBackupText);
		this.txtManualLastTimeDrive = (TextView) vf.findViewById(R.id.txtLastManualBackupDrive);

		final	TextView txtSDLocation = (TextView) vf.findViewById(R.id.txtSDBackupLocation);
		final TextView txtEmailLocation = (TextView) vf.findViewById(R.id.txtMailBackupLocation);
		final TextView txtDriveLocation = (TextView) vf.findViewById(R.id.txtDriveBackupLocation);
		final TextView txtTextLocation = (TextView) vf.findViewById(R.id.txtTextBackupLocation);

		// Needs the fragment to be attached when the view is created, since getActivity is
		// dereferenced here.
		final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(BackupManualFragment.this.getActivity().getBaseContext());

		// Bit flags: 1 = SD card, 2 = Google Drive, 4 = e-mail, 8 = text export
		final int flags = mPrefs.getInt("ManualLocations", 0);

		// Only one button is checked on restore even if several bits are set, in the order SD (1),
		// e-mail (4), Drive (2), text (8). For example, a stored mask of 6 (Drive plus e-mail)
		// checks only e-mail, and 0 leaves all four unchecked.
		if ((flags & 1) != 0) {
			this.mchSDCard.setChecked(true);
		} else if ((flags & 4) != 0) {
			this.mchEmail.setChecked(true);
		} else if ((flags & 2) != 0) {
			this.mchGDrive.setChecked(true);
		} else if ((flags & 8) != 0) {
			this.mchText.setChecked(true);
		}

		// The four listeners together keep at most one destination checked, because checking any
		// button unchecks the other three. Those setChecked(false) calls fire the other listeners
		// with isChecked false, which do nothing, so the updates do not chain.
		this.mchSDCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				if (isChecked) {
					BackupManualFragment.this.mchEmail.setChecked(false);
					BackupManualFragment.this.mchGDrive.setChecked(false);
					BackupManualFragment.this.mchText.setChecked(false);
				}
			}
		});

		this.mchEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				if (isChecked) {
					BackupManualFragment.this.mchSDCard.setChecked(false);
					BackupManualFragment.this.mchGDrive.setChecked(false);
					BackupManualFragment.this.mchText.setChecked(false);
				}
			}

		});

		this.mchGDrive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				if (isChecked) {
					BackupManualFragment.this.mchEmail.setChecked(false);
					BackupManualFragment.this.mchSDCard.setChecked(false);
					BackupManualFragment.this.mchText.setChecked(false);
				}
			}

		});

		this.mchText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				if (isChecked) {
					BackupManualFragment.this.mchEmail.setChecked(false);
					BackupManualFragment.this.mchGDrive.setChecked(false);
					BackupManualFragment.this.mchSDCard.setChecked(false);
				}
			}
		});

		// If the backup directory cannot be resolved, the stack trace is only printed and the
		// location label keeps whatever text it already had.
		try {
			txtSDLocation.setText(StorageUtils.getBackupFileDirectory(this.getActivity()));
		} catch (final Exception e) {
			e.printStackTrace();
		}

		// E-mail and text export both show the same backupAddr preference as their destination;
		// Drive shows the stored accountName instead.
		txtEmailLocation.setText(mPrefs.getString("backupAddr", ""));
		txtTextLocation.setText(mPrefs.getString("backupAddr", ""));
		txtDriveLocation.setText(mPrefs.getString("accountName", null));

		// A stored time of 0, the default when the key is absent, means no manual backup has been
		// recorded and shows the N/A string. Otherwise the label reads the day format, a dash and
		// the short time. The same Date object is reused for the next three keys through setTime.
		final Date lastTime = new Date(mPrefs.getLong("LastManualBackupSD", 0));
		if (lastTime.getTime() == 0 || this.txtManualLastTimeSD == null) {
			this.txtManualLastTimeSD.setText(this.getString(R.string.txtLastBackup) + " " + this.getString(R.string.strNA));
		} else {
			this.txtManualLastTimeSD.setText(this.getString(R.string.txtLastBackup) + " " + this.mDateFormatDay.format(lastTime) + " - "
			        + DateFormat.getTimeInstance(DateFormat.SHORT).format(lastTime));
		}

		lastTime.setTime(mPrefs.getLong("LastManualBackupMail", 0));
		if (lastTime.getTime() == 0 || this.txtManualLastTimeEmail == null) {
			this.txtManualLastTimeEmail.setText(this.getString(R.string.txtLastBackup) + " " + this.getString(R.string.strNA));
		} else {
			this.txtManualLastTimeEmail.setText(this.getString(R.string.txtLastBackup) + " " + this.mDateFormatDay.format(lastTime) + " - "
			        + DateFormat.getTimeInstance(DateFormat.SHORT).format(lastTime));
		}

		lastTime.setTime(mPrefs.getLong("LastManualBackupText", 0));
		if (lastTime.getTime() == 0 || this.txtManualLastTimeText == null) {
			this.txtManualLastTimeText.setText(this.getString(R.string.txtLastBackup) + " " + this.getString(R.string.strNA));
		} else {
			this.txtManualLastTimeText.setText(this.getString(R.string.txtLastBackup) + " " + this.mDateFormatDay.format(lastTime) + " - "
			        + DateFormat.getTimeInstance(DateFormat.SHORT).format(lastTime));
		}

		lastTime.setTime(mPrefs.getLong("LastManualBackupDrive", 0));
		if (lastTime.getTime() == 0 || this.txtManualLastTimeDrive == null) {
			this.txtManualLastTimeDrive.setText(this.getString(R.string.txtLastBackup) + " " + this.getString(R.string.strNA));
		} else {
			this.txtManualLastTimeDrive.setText(this.getString(R.string.txtLastBackup) + " " + this.mDateFormatDay.format(lastTime) + " - "
			        + DateFormat.getTimeInstance(DateFormat.SHORT).format(lastTime));
		}

		((Button) vf.findViewById(R.id.btnCreate)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// From API 33 (TIRAMISU) on, the backup starts without the WRITE_EXTERNAL_STORAGE
				// check. On older versions the dispatcher checks or requests that permission first
				// and calls createBackup only once it is granted.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					BackupManualFragment.this.createBackupNoPermission();
				} else {
					BackupManualFragmentPermissionsDispatcher.createBackupWithPermissionCheck(BackupManualFragment.this);
				}
			}
		});

		return vf;
	}

	/**
	 * Entry point the permission dispatcher calls after the storage permission is confirmed; it
	 * runs the same backup path as the no-permission route.
	 */
	void createBackup() {
		this.createBackupNoPermission();
	}

	/**
	 * Starts a backup for whichever destination is checked and records that choice as a bit mask.
	 * The factories report back asynchronously, so the mask is saved at the end of this method,
	 * before any result arrives and whether or not the backup succeeds. With nothing checked it
	 * stores 0.
	 */
	void createBackupNoPermission() {
		int	backupLocationFlags = 0;

		Toast.makeText(this.getContext(), R.string.strCreatingBackup, Toast.LENGTH_SHORT).show();

		// Save to a local file?
		if (this.mchSDCard.isChecked()) {
			// The callback may run after the fragment has left its activity. UI work is therefore
			// guarded by isAdded and the preference write by a null check on getActivity. On
			// success the current time is stored under LastManualBackupSD and shown in the label.
			new SDCardBackupFactory().makeManualBackup(this.getActivity(), new IBackupFactory.IBackupComplete() {
				@Override
				public void onBackupComplete(final boolean success) {
					if (!success) {
						if (isAdded()) {
						Crouton.makeText(BackupManualFragment.this.getActivity(), BackupManualFragment.this.getString(R.string.strBackupFail),
						        Style.ALERT).show();
						}
					} else {
						final Date lastTime = new Date();

						ContextWrapper wrapper = BackupManualFragment.this.getActivity();
						if (wrapper != null) {
							final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(wrapper.getBaseContext());
							mPrefs.edit().putLong("LastManualBackupSD", lastTime.getTime()).commit();
						}

						if (isAdded() && BackupManualFragment.this.txtManualLastTimeSD != null) {
							BackupManualFragment.this.txtManualLastTimeSD.setText(BackupManualFragment.this.getString(R.string.txtLastBackup) + " "
							        + BackupManualFragment.this.mDateFormatDay.format(lastTime) + " - "
							        + DateFormat.getTimeInstance(DateFormat.SHORT).format(lastTime));
						}
					}
				}
			});

			// Bit 1 matches the SD test in onCreateView, so choosing only SD saves a mask of 1.
			backupLocationFlags |= 1;
		}

		// Save via email?
		if (this.mchEmail.isChecked()) {
			// Bit 4 marks e-mail. It is set before the factory is called, unlike the SD branch,
			// but the saved mask is the same either way.
			backupLocationFlags |= 4;

			new EMailBackupFactory().makeManualBackup(this.getActivity(), new IBackupFactory.IBackupComplete() {
				@Override
				public void onBackupComplete(final boolean success) {
					if (!success) {
						if (isAdded()) {
						Crouton.makeText(BackupManualFragment.this.getActivity(), BackupManualFragment.this.getString(R.string.strBackupFail),
						        Style.ALERT).show();
						}
					} else {
						final Date lastTime = new Date();

						ContextWrapper wrapper = BackupManualFragment.this.getActivity();
						if (wrapper != null) {
							final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(wrapper.getBaseContext());
							mPrefs.edit().putLong("LastManualBackupMail", lastTime.getTime()).commit();
						}

						if (isAdded()) {
							BackupManualFragment.this.txtManualLastTimeEmail.setText(BackupManualFragment.this.getString(R.string.txtLastBackup) + " "
							        + BackupManualFragment.this.mDateFormatDay.format(lastTime) + " - "
							        + DateFormat.getTimeInstance(DateFormat.SHORT).format(lastTime));
						}
					}
				}
			});
		}

		// Text export first shows an info notice, then follows the same callback pattern, storing
		// LastManualBackupText on success.
		if (this.mchText.isChecked()) {
			backupLocationFlags |= 8;

			if (isAdded()) { Crouton.makeText(this.getActivity(), this.getString(R.string.strBackupText), Style.INFO).show(); }

			new TextBackupFactory().makeManualBackup(this.getActivity(), new IBackupFactory.IBackupComplete() {

				@Override
				public void onBackupComplete(final boolean success) {
					if (!success) {
						if (isAdded()) {
						Crouton.makeText(BackupManualFragment.this.getActivity(), BackupManualFragment.this.getString(R.string.strBackupFail),
						        Style.ALERT).show();
						}
					} else {
						final Date lastTime = new Date();

						ContextWrapper wrapper = BackupManualFragment.this.getActivity();
						if (wrapper != null) {
							final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(wrapper.getBaseContext());
							mPrefs.edit().putLong("LastManualBackupText", lastTime.getTime()).commit();
						}

						if (isAdded()) {
							BackupManualFragment.this.txtManualLastTimeText.setText(BackupManualFragment.this.getString(R.string.txtLastBackup) + " "
							        + BackupManualFragment.this.mDateFormatDay.format(lastTime) + " - "
							        + DateFormat.getTimeInstance(DateFormat.SHORT).format(lastTime));
						}
					}
				}

			});
		}

		// No Drive backup runs here. Bit 2 is recorded even when there is no connection; otherwise
		// the host BackupPageActivity's dispatcher is asked to start the Drive process, using the
		// account-based entry on API 33 and up. The cast requires the host to be a
		// BackupPageActivity.
		if (this.mchGDrive.isChecked()) {
			backupLocationFlags |= 2;

			if (!NetworkUtils.testInternetConnectionNoMessage(this.getActivity())) {
				if (isAdded()) { Crouton.makeText(this.getActivity(), this.getString(R.string.errGDriveConnect), Style.ALERT).show(); }
			} else if (android.os.Build.VERSION.SDK_INT >= 33) {
				BackupPageActivityPermissionsDispatcher.initDriveProcessAccountWithPermissionCheck((BackupPageActivity) this.getActivity());
			} else {
				BackupPageActivityPermissionsDispatcher.initDriveProcessWithPermissionCheck((BackupPageActivity) this.getActivity());
			}
		}

		// Remember the location(s) of the last backup for the future.
		PreferenceManager.getDefaultSharedPreferences(this.getActivity().getBaseContext()).edit()
		        .putInt("ManualLocations", backupLocationFlags).commit();
	}

	/**
	 * Shown when the system says a rationale is due. The dialog cannot be dismissed by back or
	 * outside taps, so the user must press OK, which requests the permission again through
	 * request.proceed, or cancel, which ends in showDeniedForPosition.
	 */
	void showRationaleForPosition(final PermissionRequest request) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
		builder.setMessage(R.string.needAccessToFile).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface di, final int which) {
				request.proceed();
			}
		}).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface di, final int which) {
				request.cancel();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Reached when the storage permission is refused or the rationale is cancelled; it logs the
	 * denial, shows a short toast, and makes no backup.
	 */
	void showDeniedForPosition() {
		LogToSD.write("Permission denied", "WRITE_EXTERNAL_STORAGE");
		Toast.makeText(this.getActivity(), this.getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Forwards the result to the dispatcher, which ignores codes other than its own and calls
	 * createBackup only if the requested permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		BackupManualFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	/**
	 * Runs the Google Drive backup itself. The host is cast to BackupPageActivity for the factory
	 * and to MinistryAssistantActivity for the progress spinner, so it must be both. The
	 * application context is kept for the factory and for storing LastManualBackupDrive, so the
	 * timestamp is saved even if the fragment has detached by the time the callback runs.
	 */
	public void makeGDriveBackup() {
		// Start our Drive sync.
		if (isAdded()) {
			Crouton.makeText(BackupManualFragment.this.getActivity(), BackupManualFragment.this.getString(R.string.strCreateingGDriveBackup),
			        Style.INFO).show();
		}

		((MinistryAssistantActivity) this.getActivity()).setSupportProgressBarIndeterminateVisibility(true);

		final Context context = this.getActivity().getApplicationContext();

		new GDriveBackupFactory((BackupPageActivity) this.getActivity()).makeManualBackup(context, new IBackupFactory.IBackupComplete() {
			@Override
			public void onBackupComplete(final boolean success) {
				if (!success) {
					if (isAdded()) {
					Crouton.makeText(BackupManualFragment.this.getActivity(), BackupManualFragment.this.getString(R.string.strBackupFail),
					        Style.ALERT).show();
					}
				} else {
					final Date lastTime = new Date();
					final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
					mPrefs.edit().putLong("LastManualBackupDrive", lastTime.getTime()).commit();

					if (isAdded()) {
						BackupManualFragment.this.txtManualLastTimeDrive.setText(BackupManualFragment.this.getString(R.string.txtLastBackup) + " "
						        + BackupManualFragment.this.mDateFormatDay.format(lastTime) + " - "
						        + DateFormat.getTimeInstance(DateFormat.SHORT).format(lastTime));
					}
				}
				// The spinner is hidden after success and failure alike. If the fragment has
				// detached meanwhile, any exception from reaching the activity is swallowed.
				try {
					if (isAdded()) {
						((MinistryAssistantActivity) BackupManualFragment.this.getActivity()).setSupportProgressBarIndeterminateVisibility(false);
					}
				} catch (final Exception e) {
					// Got detached.
				}
			}
		});
	}

	/**
	 * Fails at attach time unless the host implements GDriveBackupFactory.IRequestAuthorization.
	 */
	@Override
	public void onAttach(final Activity a) {
		super.onAttach(a);

		if (!(a instanceof GDriveBackupFactory.IRequestAuthorization)) {
			throw new ClassCastException(a.toString() + " must implemenet IRequestAuthorization");
		}
	}
}
