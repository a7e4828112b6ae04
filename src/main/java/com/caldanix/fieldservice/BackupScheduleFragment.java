/*
 * Lets the user view and edit an automatic backup schedule: the interval in days, the time of day,
 * how many backup files to keep, and which locations (SD card, Drive) to use. onCreateView reads
 * these from the default shared preferences into spinners, check boxes and a time button, and the
 * time picker listener keeps the chosen time in scheduleDate. Saving goes through
 * BackupScheduleFragmentPermissionsDispatcher, which calls scheduleBackup only once external
 * storage write permission is held. scheduleBackup writes the same preference keys back and then
 * sets up or cancels the schedule through HelpFunctions. The host activity must implement
 * GDriveBackupFactory.IRequestAuthorization, and the Drive paths cast it to BackupPageActivity.
 */
package com.caldanix.fieldservice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.caldanix.fieldservice.backupfactory.GDriveBackupFactory;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.ui.SpinnerButton;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import permissions.dispatcher.PermissionRequest;

public class BackupScheduleFragment extends Fragment
{
    Spinner spinnerDays, spinnerFiles;
    CheckBox chSDCard, chDrive;
    CompoundButton chScheduleBackup;
    /**
     * The time the schedule is saved with: loaded from ScheduleTime in onCreateView, replaced by
     * the time picker, and stored as epoch milliseconds by scheduleBackup.
     */
    private Date scheduleDate = new Date();
    /**
     * Pattern for the date part of the last-backup label; the time part uses the locale's short
     * time format.
     */
    final SimpleDateFormat mDateFormatDay = new SimpleDateFormat("dd MMMM yyyy");
    private SpinnerButton btnTime ;

    /**
     * Builds a new instant on today's date with the picked hour and minute, while seconds and
     * milliseconds stay those of the current moment. Picking 07:30 makes scheduleDate today at
     * 07:30, and the button shows that time in the locale's short format.
     */
    private final TimePickerDialog.OnTimeSetListener mTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute)
                {
                    Calendar c = GregorianCalendar.getInstance();
                    c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    c.set(Calendar.MINUTE, minute);
                    scheduleDate = c.getTime();
                    btnTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(scheduleDate));
                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layoutView = inflater.inflate(R.layout.backup_view_schedule, container, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        // When nothing is saved, the defaults are every 1 day, the current moment as the time, 5
        // files kept, and locations 2, so only Drive starts checked.
        int freq = prefs.getInt("ScheduleFreq", 1);
        long timeScheduled = prefs.getLong("ScheduleTime", new Date().getTime());
        int files = prefs.getInt("ScheduleFiles", 5);
        // Bit 1 = SD card, bit 2 = Drive
        int locations =prefs.getInt("BackupLocations", 2);

        scheduleDate.setTime(timeScheduled);

        spinnerDays = (Spinner) layoutView.findViewById(R.id.spinnerDaysSelection);
        btnTime = (SpinnerButton) layoutView.findViewById(R.id.btnTimeSchedule);
        spinnerFiles = (Spinner) layoutView.findViewById(R.id.spinnerFiles);
        chSDCard = (CheckBox) layoutView.findViewById(R.id.chSDCard);
        chDrive = (CheckBox) layoutView.findViewById(R.id.chDrive);
        chDrive.setText(getString(R.string.backup_drive_location) + " " + getString(R.string.optional));  ;
        Button btnSaveSchedule = (Button) layoutView.findViewById(R.id.btnSaveSchedule);
        TextView txtLastBackup = (TextView) layoutView.findViewById(R.id.txtLastSchedBackup);
        chScheduleBackup = (CompoundButton) layoutView.findViewById(R.id.checkBoxScheduleBackup);
        chScheduleBackup.setChecked( prefs.getBoolean("ScheduleBackup", false));
        // Enables or disables every schedule control together with the schedule switch; the save
        // button and the last-backup label are not affected.
        CompoundButton.OnCheckedChangeListener enableSchedule = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                spinnerDays.setEnabled(isChecked);
                btnTime.setEnabled(isChecked);
                spinnerFiles.setEnabled(isChecked);
                chSDCard.setEnabled(isChecked);
                chDrive.setEnabled(isChecked);
            }
        };
        chScheduleBackup.setOnCheckedChangeListener(enableSchedule);
        // setChecked ran before this listener was attached, so it fired nothing. Calling the
        // listener by hand applies the enabled state for the loaded value; without it, the
        // controls would keep their layout state even when scheduling is off.
        enableSchedule.onCheckedChanged(chScheduleBackup, chScheduleBackup.isChecked());
        Date lastSchedBackup = new Date( prefs.getLong("LastSchedBackup", 0));
        // A stored value of 0, which is also the default, means no scheduled backup has run yet,
        // so the label shows the "never" string instead of a date.
        if ( lastSchedBackup.getTime() != 0)
            txtLastBackup.setText(getString(R.string.last_drive_backup) + " " +
                       mDateFormatDay.format(lastSchedBackup) + " - " +
                        DateFormat.getTimeInstance(DateFormat.SHORT).format(lastSchedBackup));
        else
            txtLastBackup.setText(getString(R.string.last_drive_backup) + " " + getString(R.string.never));

        // Offers intervals of 1 to 29 days, and the spinner position is the value minus one. A
        // stored ScheduleFreq of 7 selects index 6, and saving index 6 writes 7 back.
        List<Integer> alDays = new ArrayList<>();
        for (int i=1; i < 30; i++ )
            alDays.add(i);
        ArrayAdapter<Integer> iAdp = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, alDays);
        iAdp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDays.setAdapter(iAdp);


        spinnerDays.setSelection(freq - 1);
        // Moves the stored instant onto today's date but keeps its hour and minute; alarmTime is
        // used only for the button label.
        Calendar cal = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        cal.setTimeInMillis(timeScheduled);
        cal.set( Calendar.YEAR, today.get( Calendar.YEAR) );
        cal.set( Calendar.MONTH, today.get( Calendar.MONTH) );
        cal.set( Calendar.DAY_OF_MONTH, today.get( Calendar.DAY_OF_MONTH) );
        Date alarmTime = cal.getTime();
        btnTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(alarmTime));
        // Opens the time picker seeded with scheduleDate's hour and minute, in 24-hour mode when
        // the device is set to it; the result comes back through mTimeSetListener.
        btnTime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Calendar c = GregorianCalendar.getInstance();
                c.setTime(scheduleDate);
                TimePickerDialog timeCopy = TimePickerDialog.newInstance(mTimeSetListener,
                        c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                        android.text.format.DateFormat.is24HourFormat(getActivity()));
                timeCopy.show(getActivity().getSupportFragmentManager(), "timepicker");
            }
        });


        // Offers 1 to 30 files to keep, mapped to spinner positions the same way as the days, so
        // the default of 5 selects index 4.
        List<Integer> alFiles = new ArrayList<>();
        for (int i=1; i <= 30; i++ )
            alFiles.add(i);
        ArrayAdapter<Integer> iAdpFiles = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, alFiles);
        iAdpFiles.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFiles.setAdapter(iAdpFiles);

        spinnerFiles.setSelection(files -1);

        // Decodes the location bit mask: 3 checks both boxes, 2 only Drive, 1 only SD card, and 0
        // neither.
        chSDCard.setChecked( (locations & 1) != 0);
        chDrive.setChecked( (locations & 2) != 0);

        // Saving is routed through the permission dispatcher instead of calling scheduleBackup
        // directly, so the preferences are written only after the external storage write
        // permission is held.
        btnSaveSchedule.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                BackupScheduleFragmentPermissionsDispatcher.scheduleBackupWithPermissionCheck(BackupScheduleFragment.this);
            }
        });

        return layoutView;
    }

    /**
     * Refuses to save when scheduling is on but no location is checked, and shows the alert only
     * while the fragment is added. With scheduling off, a location mask of 0 is saved without
     * complaint.
     */
    void scheduleBackup()
    {
        if ( chScheduleBackup.isChecked() && (! chSDCard.isChecked() && ! chDrive.isChecked())  )
        {
            if ( isAdded() )
                de.keyboardsurfer.android.widget.crouton.Crouton.makeText(getActivity(), getString(R.string.backup_location_not_set), Style.ALERT).show();
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("ScheduleFreq", spinnerDays.getSelectedItemPosition() + 1);
        edit.putInt("ScheduleFiles", spinnerFiles.getSelectedItemPosition() + 1);
        // Encodes the check boxes with the same bits that onCreateView decodes; for example, both
        // checked gives 1 | 2 = 3.
        int location =0;
        if ( chSDCard.isChecked())
            location |= 1;
        if ( chDrive.isChecked())
            location |= 2;

        edit.putInt("BackupLocations", location);
        edit.putBoolean("ScheduleBackup", chScheduleBackup.isChecked());
        edit.putLong("ScheduleTime", scheduleDate.getTime() );
        // commit writes synchronously, so the values are in storage before the schedule is set up
        // or cancelled below.
        edit.commit();
        if ( isAdded() )
            de.keyboardsurfer.android.widget.crouton.Crouton.makeText(getActivity(), getString(R.string.schedule_saved), Style.CONFIRM).show();

        // The schedule is set up or cancelled only after the preferences are saved. With Drive
        // checked, the host is also cast to BackupPageActivity so the Drive process can start
        // through its own permission check.
        if ( chScheduleBackup.isChecked() )
        {
            HelpFunctions.setupBackupSchedule( getActivity());
            if ( chDrive.isChecked())
                BackupPageActivityPermissionsDispatcher.initDriveProcessWithPermissionCheck( (BackupPageActivity) getActivity());
        }
        else
            HelpFunctions.cancelBackupSchedule(getActivity());

    }

    /**
     * The dispatcher calls this when the system says a rationale is due. The dialog cannot be
     * cancelled, so the user must pick OK, which calls proceed and asks the system for the
     * permission, or the cancel button, which ends in showDeniedForPosition.
     */
    void showRationaleForPosition(PermissionRequest request) {
        // NOTE: Show a rationale to explain why the permission is needed, e.g. with a dialog.
        // Call proceed() or cancel() on the provided PermissionRequest to continue or abort
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.need_external_storage)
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
     * Reached when the permission request is refused or the rationale is cancelled; in that case
     * the backup settings are not saved.
     */
    void showDeniedForPosition() {
        LogToSD.write("Permission denied","WRITE_EXTERNAL_STORAGE");
        Toast.makeText(getActivity(), getString(R.string.error_external_storage_access), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions,grantResults);
        // The dispatcher runs scheduleBackup when request code 4 is granted and ignores other
        // request codes.
        BackupScheduleFragmentPermissionsDispatcher.onRequestPermissionsResult(BackupScheduleFragment.this, requestCode, grantResults);
    }


    /**
     * Lists the current Drive backups on a new background thread, which keeps that work off the UI
     * thread; the second argument of listCurrentBackups is null.
     */
    public void scheduleDriveBackup()
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                GDriveBackupFactory factory = new GDriveBackupFactory( (BackupPageActivity) getActivity());
                factory.listCurrentBackups(getActivity(), null);
            }}).start();
    }

/* Called when the fragment is attached to an activity.  This function is guaranteed to be called prior
    to the call to
    onCreate(Bundle). An Activity may be passed here, though calls
    may not be made on it until its onCreate(Bundle)
    method has been called.*/
    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);
        // Throws at attach time, before onCreateView runs, when the host does not implement
        // IRequestAuthorization.
        if (!(activity instanceof GDriveBackupFactory.IRequestAuthorization))
            throw new ClassCastException(activity.toString() + " must implemenet IRequestAuthorization");
    }
}
