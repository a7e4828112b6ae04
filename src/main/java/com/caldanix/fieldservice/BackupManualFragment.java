/*
 * Lets the user pick one manual backup destination (SD card, e-mail, text message or Google
 * Drive), shows when each one last succeeded, and runs the backup on request. onCreateView
 * restores the last chosen destination from the "ManualLocations" bit mask and fills in the stored
 * timestamps. The run button goes through the permission dispatcher, which calls createBackup only
 * once external-storage write permission is held. createBackup starts the factory for the checked
 * destination, and each success callback writes an epoch-millisecond timestamp to the default
 * shared preferences and refreshes the matching label. The Drive case is handed to the host
 * activity's own permission flow, while makeGDriveBackup performs the Drive upload with a progress
 * indicator.
 */
package com.caldanix.fieldservice;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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

import com.caldanix.fieldservice.backupfactory.EMailBackupFactory;
import com.caldanix.fieldservice.backupfactory.GDriveBackupFactory;
import com.caldanix.fieldservice.backupfactory.IBackupFactory;
import com.caldanix.fieldservice.backupfactory.SDCardBackupFactory;
import com.caldanix.fieldservice.backupfactory.TextBackupFactory;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.PositionHelper;
import com.caldanix.fieldservice.ui.MinistryAssistantActivity;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import permissions.dispatcher.PermissionRequest;

public class BackupManualFragment extends Fragment {
	/**
	 * The four options are kept mutually exclusive by hand in onCreateView, since each checked
	 * listener clears the other three.
	 */
	RadioButton mchSDCard;
	RadioButton mchGDrive;
	RadioButton mchEmail;
	RadioButton mchText;
	private TextView txtManualLastTimeSD;
	private TextView txtManualLastTimeEmail;
	private TextView txtManualLastTimeText;
    private TextView txtManualLastTimeDrive;
	/**
	 * Day part of every "last backup" label: two-digit day, full month name in the default locale,
	 * four-digit year; the short locale time is appended separately through DateFormat.
	 */
	final SimpleDateFormat mDateFormatDay = new SimpleDateFormat("dd MMMM yyyy");

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_backup_manual, container, false);

		mchSDCard = view.findViewById(R.id.chSDCard);
		mchEmail = view.findViewById(R.id.chEmail);
		mchGDrive = view.findViewById(R.id.chGDrive);
		mchText = view.findViewById(R.id.chText);
		// The text option's label joins two strings with a space, so it reads as the message label
		// followed by the include-images note.
		mchText.setText(getString(R.string.txtMessage) + " " + getString(R.string.txtIncludeImages));

		txtManualLastTimeSD = view.findViewById(R.id.txtManualLastTimeSD);
		txtManualLastTimeEmail = view.findViewById(R.id.txtManualLastTimeEmail);
		txtManualLastTimeText = view.findViewById(R.id.txtManualLastTimeText);
        txtManualLastTimeDrive = view.findViewById(R.id.txtManualLastTimeDrive);

		TextView txtDirectory = view.findViewById(R.id.txtDirectory);
		TextView txtEmail = view.findViewById(R.id.txtEmail);
		TextView txtGDriveAccount = view.findViewById(R.id.txtGDriveAccount);
		TextView txtGdriveAddr = view.findViewById(R.id.txtGdriveAddr);

		Activity activity = getActivity();
		Context context = activity.getBaseContext();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Bit flags: 1 = SD card, 2 = Google Drive, 4 = e-mail, 8 = text
		int nLocations = sp.getInt("ManualLocations", 0);

		// Only one button is restored even if several bits are set, because the tests run in the
		// order SD (1), e-mail (4), Drive (2), text (8). A stored mask of 6 checks e-mail and
		// ignores Drive; a mask of 0 leaves every option unchecked.
		if (0 != (nLocations & 1)) {
			mchSDCard.setChecked(true);
		} else if(0!= (nLocations & 4)) {
			mchEmail.setChecked(true);
		} else if(0!= (nLocations & 2)) {
			mchGDrive.setChecked(true);
		} else if(0!= (nLocations & 8)) {
			mchText.setChecked(true);
		}

		// Checking one option unchecks the other three. The cleared buttons fire their own
		// listeners with isChecked false, which do nothing, so the calls don't loop; unchecking
		// never re-checks anything.
		mchSDCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mchEmail.setChecked(!isChecked);
					mchGDrive.setChecked(!isChecked);
					mchText.setChecked(!isChecked);
				}
			}
		});

		mchEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mchSDCard.setChecked(!isChecked);
					mchGDrive.setChecked(!isChecked);
					mchText.setChecked(!isChecked);
				}
			}
		});

		mchGDrive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mchEmail.setChecked(!isChecked);
					mchSDCard.setChecked(!isChecked);
					mchText.setChecked(!isChecked);
				}
			}
		});

		mchText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mchEmail.setChecked(!isChecked);
					mchGDrive.setChecked(!isChecked);
					mchSDCard.setChecked(!isChecked);
				}
			}
		});

		// If the external directory can't be resolved, the stack trace is printed and the
		// directory label keeps its layout text.
		try {
			txtDirectory.setText(HelpFunctions
					.getMinistryAssistantExternalDirectory(getActivity()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The e-mail and Drive labels both show the same "backupAddr" preference; a missing value
		// shows as empty text.
		txtEmail.setText(sp.getString("backupAddr", ""));
		txtGdriveAddr.setText(sp.getString("backupAddr", ""));
		txtGDriveAccount.setText(sp.getString("accountName", null));
		
		// A stored value of 0, the default when the key is missing, means the destination never
		// succeeded and yields the "never" label. The same Date object is reused for the next
		// three keys through setTime.
		Date date = new Date(sp.getLong("LastManualBackupSD", 0));
		if (date.getTime() != 0 && txtManualLastTimeSD != null)
			txtManualLastTimeSD
					.setText(getString(R.string.txtLastBackup)
							+ " " + mDateFormatDay.format(date)
							+ " - " + DateFormat.getTimeInstance(DateFormat.SHORT).format(date));
		else
			txtManualLastTimeSD.setText(getString(R.string.txtLastBackup) + " "
					+ getString(R.string.txtNever));

		date.setTime(sp.getLong("LastManualBackupMail", 0));
		if (date.getTime() != 0 && txtManualLastTimeEmail != null)
			txtManualLastTimeEmail
					.setText(getString(R.string.txtLastBackup)
							+ " " + mDateFormatDay.format(date)
							+ " - " + DateFormat.getTimeInstance(DateFormat.SHORT).format(date));
		else
			txtManualLastTimeEmail.setText(getString(R.string.txtLastBackup) + " "
					+ getString(R.string.txtNever));

		date.setTime(sp.getLong("LastManualBackupText", 0));
		if (date.getTime() != 0 && txtManualLastTimeText != null)
			txtManualLastTimeText
					.setText(getString(R.string.txtLastBackup)
							+ " " + mDateFormatDay.format(date)
							+ " - " + DateFormat.getTimeInstance(DateFormat.SHORT).format(date));
		else
			txtManualLastTimeText.setText(getString(R.string.txtLastBackup) + " "
					+ getString(R.string.txtNever));

        date.setTime(sp.getLong("LastManualBackupDrive", 0));
        if (date.getTime() != 0 && txtManualLastTimeDrive != null)
            txtManualLastTimeDrive
                    .setText(getString(R.string.txtLastBackup)
                            + " " + mDateFormatDay.format(date)
                            + " - " + DateFormat.getTimeInstance(DateFormat.SHORT).format(date));
        else
            txtManualLastTimeDrive.setText(getString(R.string.txtLastBackup) + " "
                    + getString(R.string.txtNever));

		// The click does not call createBackup directly: the dispatcher checks write-storage
		// permission first and may show a rationale or a system prompt instead.
		Button btnDetails = (Button) view.findViewById(R.id.btnRunBackup);
		btnDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BackupManualFragmentPermissionsDispatcher.createBackupWithPermissionCheck(BackupManualFragment.this);
			}
		});

		return view;
	}

	/**
	 * Runs the backup for whichever option is checked and records that choice; it is reached
	 * through the dispatcher once permission is held. If no option is checked, only the toast
	 * appears and a mask of 0 is saved.
	 */
	void createBackup() {
        Context ctxApplication = getContext();
        Toast.makeText(ctxApplication,
                R.string.msgBackupInProgress,
                Toast.LENGTH_SHORT).show();

        // Bit mask of the options started in this run, using the same values onCreateView decodes;
        // with only the SD card checked it ends as 1.
        int nLocation = 0;

        if (mchSDCard.isChecked()) {
            nLocation |= 1;
            IBackupFactory backupFactory = new SDCardBackupFactory();
            // Each UI step in the callback is guarded by isAdded, because getString and
            // getActivity need an attached fragment and getString throws IllegalStateException
            // otherwise.
            backupFactory.makeManualBackup(getActivity(), new IBackupFactory.IBackupComplete() {
                @Override
                public void onBackupComplete(final boolean fSuccess) {
                    // On failure only an alert Crouton appears and no timestamp is stored, so the
                    // label keeps its previous value.
                    if (!fSuccess) {
                        if (isAdded()) {
                            Crouton.makeText(getActivity(), getString(R.string.errBackupFailed), Style.ALERT).show();
                        }
                    } else {
                        Date dateLastBackup = new Date();
                        Activity activity = getActivity();

                        // The timestamp is saved only while an activity is attached. The label
                        // update below is a separate check, so the preference can be saved even
                        // when the label cannot be refreshed.
                        if (activity != null) {
                            SharedPreferences spUser = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
                            SharedPreferences.Editor editOrig = spUser.edit();

                            // commit writes synchronously, so the new time is stored before the
                            // label shows it.
                            editOrig.putLong("LastManualBackupSD", dateLastBackup.getTime()).commit();
                        }

                        if (isAdded()) {
                            if (txtManualLastTimeSD != null) {
                                txtManualLastTimeSD
                                        .setText(getString(R.string.txtLastBackup)
                                                        + " " + mDateFormatDay.format(dateLastBackup) + " - "
                                                        + DateFormat.getTimeInstance(DateFormat.SHORT).format(dateLastBackup)
                                        );
                            }
                        }
                    }
                }
            });
        }

        if (mchEmail.isChecked()) {
            nLocation |= 4;

            EMailBackupFactory eMailBackupFactory = new EMailBackupFactory();
            eMailBackupFactory.makeManualBackup(getActivity(), new IBackupFactory.IBackupComplete() {
                @Override
                public void onBackupComplete(final boolean fSuccess) {
                    if (!fSuccess) {
                        if (isAdded()) {
                            Crouton.makeText(getActivity(), getString(R.string.errBackupFailed), Style.ALERT).show();
                        }
                    } else {
                        Date dateLastBackup = new Date();
                        Activity activity = getActivity();

                        if (activity != null) {
                            SharedPreferences spUser = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
                            SharedPreferences.Editor editOrig = spUser.edit();

                            editOrig.putLong("LastManualBackupMail", dateLastBackup.getTime()).commit();
                        }

                        if (isAdded()) {
                            txtManualLastTimeEmail
                                    .setText(getString(R.string.txtLastBackup)
                                                    + " " + mDateFormatDay.format(dateLastBackup) + " - "
                                                    + DateFormat.getTimeInstance(DateFormat.SHORT).format(dateLastBackup)
                                    );
                        }
                    }
                }
            });
        }

        if (mchText.isChecked()) {
            nLocation |= 8;

            if (isAdded()) {
                Crouton.makeText(getActivity(), getString(R.string.backup_text_message), Style.INFO).show();
            }

            TextBackupFactory textBackupFactory = new TextBackupFactory();
            textBackupFactory.makeManualBackup(getActivity(), new IBackupFactory.IBackupComplete() {
                @Override
                public void onBackupComplete(final boolean fSuccess) {
                    if (!fSuccess) {
                        if (isAdded()) {
                            Crouton.makeText(getActivity(), getString(R.string.errBackupFailed), Style.ALERT).show();
                        }
                    } else {
                        Date dateLastBackup = new Date();
                        Activity activity = getActivity();

                        if (activity != null) {
                            SharedPreferences spUser = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
                            SharedPreferences.Editor editOrig = spUser.edit();

                            editOrig.putLong("LastManualBackupText", dateLastBackup.getTime()).commit();
                        }

                        if (isAdded()) {
                            txtManualLastTimeText
                                    .setText(getString(R.string.txtLastBackup)
                                                    + " " + mDateFormatDay.format(dateLastBackup) + " - "
                                                    + DateFormat.getTimeInstance(DateFormat.SHORT).format(dateLastBackup)
                                    );
                        }
                    }
                }
            });
        }

        // The Drive bit is recorded even when there is no connection, in which case only an alert
        // is shown. Otherwise the host activity is cast to BackupPageActivity and its own
        // dispatcher continues the Drive flow; a host of any other type fails this cast with
        // ClassCastException.
        if (mchGDrive.isChecked()) {
            nLocation |= 2;
            if(!PositionHelper.testInternetConnectionNoMessage(getActivity()))
            {
                if(isAdded()) {
                    Crouton.makeText(getActivity(), getString(R.string.errNoInternet), Style.ALERT).show();
                }
            }
            else
            {
                BackupPageActivityPermissionsDispatcher.initDriveProcessWithPermissionCheck((BackupPageActivity)getActivity());
            }
        }

        // The chosen option is saved right after the backups are started, whatever their outcome,
        // so the next onCreateView restores it.
        Activity activity = getActivity();
        Context context = activity.getBaseContext();
        SharedPreferences spUser = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editOrig = spUser.edit();

        editOrig.putInt("ManualLocations", nLocation).commit();
    }

    /**
     * The dispatcher shows this when the system reports that a rationale is due. Back and outside
     * touches cannot dismiss the dialog, so it ends only through proceed, which asks again, or
     * cancel, which the dispatcher treats as a denial.
     */
    void showRationaleForPosition(final PermissionRequest request) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());

        builder1.setMessage(R.string.requestPermission)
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
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Denial path for both a rejected system prompt and a cancelled rationale: it logs the missing
     * permission and shows a short toast, and no backup runs.
     */
    void showDeniedForPosition() {
        LogToSD.write("Permission denied", "WRITE_EXTERNAL_STORAGE");
        Toast.makeText(getActivity(), getString(R.string.errPermissionDenied), Toast.LENGTH_SHORT).show();
    }

    /**
     * Forwarding is needed so the dispatcher sees request code 1 and can run createBackup after
     * the user grants permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BackupManualFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Performs the Drive upload: it shows an info Crouton, turns on the activity's indeterminate
     * progress and runs GDriveBackupFactory with the hosting BackupPageActivity. The progress
     * calls also require the host to be a MinistryAssistantActivity.
     */
    public void makeGDriveBackup() {
        if(isAdded()) {
            Crouton.makeText(getActivity(), getString(R.string.txtBackupToGDrive), Style.INFO).show();
        }

        // Show progress
        MinistryAssistantActivity mainActivity = (MinistryAssistantActivity) getActivity();
        mainActivity.setSupportProgressBarIndeterminateVisibility(true);

        // The application context is captured up front, so the success callback can save
        // "LastManualBackupDrive" without an attached activity, unlike the other destinations.
        final Context ctxApplication = getActivity().getApplicationContext();
        GDriveBackupFactory gDriveBackup = new GDriveBackupFactory((BackupPageActivity)getActivity());

        gDriveBackup.makeManualBackup(ctxApplication, new IBackupFactory.IBackupComplete() {
            @Override
            public void onBackupComplete(final boolean fSuccess) {
                if (!fSuccess) {
                    if (isAdded()) {
                        Crouton.makeText(getActivity(), getString(R.string.errBackupFailed), Style.ALERT).show();
                    }
                } else {
                    Date dateLastBackup = new Date();

                    SharedPreferences spUser = PreferenceManager.getDefaultSharedPreferences(ctxApplication);
                    SharedPreferences.Editor editOrig = spUser.edit();

                    editOrig.putLong("LastManualBackupDrive", dateLastBackup.getTime()).commit();

                    if (isAdded()) {
                        txtManualLastTimeDrive
                                .setText(getString(R.string.txtLastBackup)
                                                + " " + mDateFormatDay.format(dateLastBackup) + " - "
                                                + DateFormat.getTimeInstance(DateFormat.SHORT).format(dateLastBackup)
                                );
                    }
                }
                // The progress indicator is turned off after both success and failure, and any
                // exception from that step is swallowed so the callback still finishes.
                try {
                    if(isAdded()) {
                        MinistryAssistantActivity mainActivity2 = (MinistryAssistantActivity) getActivity();
                        mainActivity2.setSupportProgressBarIndeterminateVisibility(false);
                    }
                }
                catch(Exception ex)
                {

                }
            }
        });
    }

    /**
     * Attaching to an activity that does not implement GDriveBackupFactory.IRequestAuthorization
     * fails at once with a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (!(activity instanceof GDriveBackupFactory.IRequestAuthorization)) {
            throw new ClassCastException(activity.toString() + " must implemenet IRequestAuthorization");
        }
    }
}
