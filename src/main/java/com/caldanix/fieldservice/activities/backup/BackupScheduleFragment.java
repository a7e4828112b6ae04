/*
 * Lets the user set up a recurring backup: how many days apart, the time of day, how many backup
 * files to keep, and whether to save to the SD card, Drive or both. onCreateView reads these
 * values from the default SharedPreferences and loads them into the spinners, checkboxes and time
 * button. The OK button writes them back and then either sets up or cancels the schedule through
 * ConsistancyChecks. Below API 33 the save only runs once the permission dispatcher has the
 * storage permission; from API 33 it runs straight away. The host activity must implement
 * IRequestAuthorization, and the Drive path also casts it to BackupPageActivity.
 */
package com.caldanix.fieldservice.activities.backup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.backupsync.GDriveBackupFactory;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.ui.SpinnerButton;
import com.caldanix.fieldservice.utils.LogToSD;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import permissions.dispatcher.PermissionRequest;

public class BackupScheduleFragment extends Fragment {
    /**
     * Master switch for the schedule; the listener below enables or disables the other five
     * controls to match it.
     */
    CompoundButton chScheduleBackup;
    Spinner spinnerDays;
    CheckBox chSDCard, chDrive;
    Spinner spinnerFiles;
    /**
     * Pattern of day number, full month name and year, used only for the date part of the
     * last-backup line.
     */
    final SimpleDateFormat mDateFormatDay = new SimpleDateFormat("dd MMMM yyyy");
    private SpinnerButton btnTime;
    /**
     * The chosen backup time. It is loaded from ScheduleTime in onCreateView, replaced by the time
     * picker, and saved whole as milliseconds.
     */
    private Date scheduleDate = new Date();

    private final TimePickerDialog.OnTimeSetListener mTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
                // Starts from the current moment and sets only the hour and minute, so the date is
                // today and seconds and milliseconds are the current ones; picking 21:30 at
                // 10:15:42 gives today at 21:30:42.
                public void onTimeSet(RadialPickerLayout view, int hours, int minutes) {
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, hours);
                    cal.set(Calendar.MINUTE, minutes);
                    scheduleDate = cal.getTime();
                    btnTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(scheduleDate));
                }

            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.schedulebackupfragment, container, false);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        // Defaults when nothing is saved: every 1 day, at the current time, keeping 30 files, to
        // location mask 2 (Drive only).
        int days = settings.getInt("ScheduleFreq", 1);
        long millis = settings.getLong("ScheduleTime", new Date().getTime());
        int numFiles = settings.getInt("ScheduleFiles", 30);
        int backupLocations = settings.getInt("BackupLocations", 2);
        scheduleDate.setTime(millis);

        spinnerDays = (Spinner) v.findViewById(R.id.spinnerDays);
        btnTime = (SpinnerButton) v.findViewById(R.id.btnTime);
        spinnerFiles = (Spinner) v.findViewById(R.id.spinnerBackupFiles);
        chSDCard = (CheckBox) v.findViewById(R.id.chSDCard);
        chDrive = (CheckBox) v.findViewById(R.id.chGoogleDrive);
        chDrive.setText(getString(R.string.txtGoogleDrive) + " "
                + getString(R.string.recommendedAction));
        Button btnOK = (Button) v.findViewById(R.id.btnOK);
        TextView txtLastBackup = (TextView) v.findViewById(R.id.txtLastBackupTime);

        chScheduleBackup = (CompoundButton) v.findViewById(R.id.chScheduleBackup);
        chScheduleBackup.setChecked(settings.getBoolean("ScheduleBackup", false));
        CompoundButton.OnCheckedChangeListener enableSchedule = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                spinnerDays.setEnabled(isChecked);
                btnTime.setEnabled(isChecked);
                spinnerFiles.setEnabled(isChecked);
                chSDCard.setEnabled(isChecked);
                chDrive.setEnabled(isChecked);
            }
        };
        chScheduleBackup.setOnCheckedChangeListener(enableSchedule);
        enableSchedule.onCheckedChanged(chScheduleBackup, chScheduleBackup.isChecked());
        long lastBackup = settings.getLong("LastSchedBackup", 0);
        Date dLastBackup = new Date(lastBackup);
        if (dLastBackup.getTime() != 0) {
            String homeSum = getString(R.string.txtLastBackup) + " "
                    + mDateFormatDay.format(dLastBackup) + " - "
                    + DateFormat.getTimeInstance(DateFormat.SHORT).format(dLastBackup);
            txtLastBackup.setText(homeSum);
        } else
            txtLastBackup.setText(getString(R.string.txtLastBackup) + " " + getString(R.string.strNA));
        ArrayList<Integer> intervalArray = new ArrayList<>();
        // Holds the values 1 to 29, so spinner position p means p+1 days. This is why the stored
        // day count goes in as days-1 and is saved back as position+1.
        for (int c = 1; c < 30; c++) {
            intervalArray.add(c);
        }

        // Drop down layout style - list view with radio button
        ArrayAdapter<Integer> dataAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, intervalArray);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDays.setAdapter(dataAdapter);
        spinnerDays.setSelection(days - 1);
        // Copies the stored time onto today's date only to format the button label; scheduleDate
        // itself is left unchanged.
        Calendar d = Calendar.getInstance();
        Calendar dateNow = Calendar.getInstance();
        d.setTimeInMillis(millis);
        d.set(Calendar.YEAR, dateNow.get(Calendar.YEAR));
        d.set(Calendar.MONTH, dateNow.get(Calendar.MONTH));
        d.set(Calendar.DAY_OF_MONTH, dateNow.get(Calendar.DAY_OF_MONTH));

        Date dNextBackup = d.getTime();
        String sTimeString = DateFormat.getTimeInstance(DateFormat.SHORT).format(dNextBackup);
        btnTime.setText(sTimeString);
        btnTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar dateTime = Calendar.getInstance();
                // The picker opens at the time currently held, so reopening it shows the last
                // choice. 12- or 24-hour mode follows the device setting.
                dateTime.setTime(scheduleDate);
                TimePickerDialog tpd = TimePickerDialog.newInstance(mTimeSetListener,
                        dateTime.get(Calendar.HOUR_OF_DAY),
                        dateTime.get(Calendar.MINUTE),
                        android.text.format.DateFormat.is24HourFormat(BackupScheduleFragment.this.getActivity()));
                tpd.show(BackupScheduleFragment.this.getActivity().getSupportFragmentManager(), "timepicker");
            }
        });

        ArrayList<Integer> arrFiles = new ArrayList<>();
        // Holds 1 to 30 files; the default of 30 selects position 29.
        for (int i = 1; i <= 30; i += 1) {
            arrFiles.add(i);
        }
        ArrayAdapter<Integer> backupFilesAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, arrFiles);
        backupFilesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFiles.setAdapter(backupFilesAdapter);
        spinnerFiles.setSelection(numFiles - 1);
        // Decodes the location bit mask, with bit 1 for the SD card and bit 2 for Drive: a value
        // of 3 checks both boxes, 1 only the SD card.
        chSDCard.setChecked((backupLocations & 1) != 0);
        chDrive.setChecked((backupLocations & 2) != 0);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From API 33 the storage permission check is skipped. Otherwise the dispatcher
                // calls scheduleBackup once WRITE_EXTERNAL_STORAGE is held, or after the user
                // grants it.
                if (Build.VERSION.SDK_INT >= 33)
                    scheduleBackupNoPermission();
                else
                    BackupScheduleFragmentPermissionsDispatcher.scheduleBackupWithPermissionCheck(BackupScheduleFragment.this);
            }
        });
        return v;
    }

    /**
     * Called by the dispatcher once the permission is available; it does the same work as the
     * direct path.
     */
    void scheduleBackup() {
        scheduleBackupNoPermission();
    }

    void scheduleBackupNoPermission() {
        // An enabled schedule with no location is rejected before anything is saved. A disabled
        // schedule may be saved with both boxes unchecked.
        if (chScheduleBackup.isChecked() && !chSDCard.isChecked() && !chDrive.isChecked()) {
            // isAdded keeps getString and getActivity from being used while the fragment is
            // detached.
            if (isAdded())
                Crouton.makeText(getActivity(), getString(R.string.errBackupLocation), Style.ALERT).show();
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("ScheduleFreq", spinnerDays.getSelectedItemPosition() + 1);
        editor.putInt("ScheduleFiles", spinnerFiles.getSelectedItemPosition() + 1);
        // Encodes the location mask in the same bit form that onCreateView decodes.
        int backupLocations = (chSDCard.isChecked() ? 1 : 0) | (chDrive.isChecked() ? 2 : 0);
        editor.putInt("BackupLocations", backupLocations);
        editor.putBoolean("ScheduleBackup", chScheduleBackup.isChecked());
        editor.putLong("ScheduleTime", scheduleDate.getTime());
        // commit writes synchronously, so the new values are stored before the schedule is set up
        // or cancelled below.
        editor.commit();
        if (isAdded())
            Crouton.makeText(getActivity(), getString(R.string.strSaved), Style.CONFIRM).show();
        if (chScheduleBackup.isChecked()) {
            ConsistancyChecks.setupBackupSchedule(getActivity());
            // With Drive chosen, the host activity's Drive setup runs through its own permission
            // dispatcher, using the account variant from API 33.
            if (chDrive.isChecked()) {
                if (Build.VERSION.SDK_INT >= 33)
                    BackupPageActivityPermissionsDispatcher.initDriveProcessAccountWithPermissionCheck((BackupPageActivity) getActivity());
                else
                    BackupPageActivityPermissionsDispatcher.initDriveProcessWithPermissionCheck((BackupPageActivity) getActivity());
            }
        } else {
            ConsistancyChecks.cancelBackupSchedule(getActivity());
        }
    }

    void showRationaleForPosition(permissions.dispatcher.PermissionRequest request) {
        // Dialog that cannot be dismissed. OK calls proceed, which asks for the permission again;
        // Cancel calls cancel, which leads to showDeniedForPosition.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.needAccessToFile)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        request.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Called when the permission is refused; it logs and shows a toast, and no settings are saved.
     */
    void showDeniedForPosition() {
        LogToSD.write("Permission denied", "WRITE_EXTERNAL_STORAGE");
        Toast.makeText(getActivity(), getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to the dispatcher so that a grant resumes the save and a refusal shows
        // the denial.
        BackupScheduleFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    public void scheduleDriveBackup() {

        // Runs the Drive backup listing off the main thread; getActivity is read when the thread
        // runs, not when it is created.
        new Thread(new Runnable() {

            @Override
            public void run() {
                GDriveBackupFactory backupProcess = new GDriveBackupFactory((BackupPageActivity) getActivity());
                backupProcess.listCurrentBackups(getActivity(), null);
            }

        }).start();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host cannot handle Drive authorization requests.
        if (!(context instanceof GDriveBackupFactory.IRequestAuthorization)) {
            throw new ClassCastException(context.toString() + " must implemenet IRequestAuthorization");
        }
    }
}
