/*
 * Extends AddPublicationDlg into a dialog for recording magazines: the user picks a date, chooses
 * editions and edits an alias, and OK passes the alias, or a generated title when it is empty,
 * together with the date, session and id to an OnAddMagazineListener. mDate is the shared state:
 * the date picker sets it, getMagazineTitle and every alias lookup read it, and it is saved and
 * restored under the "Date" key. For years up to 2015 the edition is chosen with the two
 * checkboxes; from 2016 the date picker listener hides those and shows the study/public radio
 * buttons instead. The alias is read from PublicationManager by a flag pair and the date, and
 * written back under the same pair on OK.
 */
package com.caldanix.fieldservice;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.PublicationManager;
import com.caldanix.fieldservice.internal.ServiceSession;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AddMagazineDlg extends AddPublicationDlg 
{

    public interface OnAddMagazineListener
    {
        void onAddMagazine(String alias, Date date, ServiceSession session, int id);
    };
    
    private final SimpleDateFormat mMonthFormat = new SimpleDateFormat("MMMM yyyy");
    private final OnAddMagazineListener mMagListner;
    private EditText medtAlias;
    private Button btnMonth;
    /**
     * Builds the new date from the picked year, month and day; the other Calendar fields keep the
     * current time of day.
     */
    private final DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePickerDialog datePickerDialog,
                int year, int month, int day) {

            Calendar cDate = GregorianCalendar.getInstance();
            cDate.set(Calendar.YEAR, year);
            cDate.set(Calendar.MONTH, month);
            cDate.set(Calendar.DAY_OF_MONTH, day);

            mDate = cDate.getTime();
            btnMonth.setText(getMagazineTitle());
            Realm realm = Realm.getDefaultInstance();
            // From 2016 only the radio buttons choose the edition; study maps to the flag pair
            // (true, false) and public to (true, true), the same pairs used when saving on OK.
            if (year >= 2016) {
                mckAwake.setVisibility(View.INVISIBLE);
                mckWatchTower.setVisibility(View.INVISIBLE);
                mrdStudyEdition.setVisibility(View.VISIBLE);
                mrdPublicEdition.setVisibility(View.VISIBLE);
                String alias;
                if (mrdStudyEdition.isChecked()) {
                    alias = PublicationManager.getInstance(realm).getMagazineAlias(true, false, mDate);
                } else {
                    alias = PublicationManager.getInstance(realm).getMagazineAlias(true, true, mDate);
                }
                medtAlias.setText(alias);
            } else {
                mckAwake.setVisibility(View.VISIBLE);
                mckWatchTower.setVisibility(View.VISIBLE);
                mrdStudyEdition.setVisibility(View.INVISIBLE);
                mrdPublicEdition.setVisibility(View.INVISIBLE);
                // Up to 2015 the alias key is the current state of the two checkboxes.
                String alias = PublicationManager.getInstance(realm).getMagazineAlias(mckWatchTower.isChecked(), mckAwake.isChecked(), mDate);
                medtAlias.setText(alias);
            }

            realm.close();

        }
    };
    private CheckBox mckWatchTower;
    private CheckBox mckAwake;
    private Date mDate;
    private RadioButton mrdStudyEdition;
    private RadioButton mrdPublicEdition;

    /**
     * Reads mrdPublicEdition, so it can only be called after the radio buttons have been looked up
     * in onCreate.
     */
    private String getMagazineTitle()
    {
        Calendar cDate = GregorianCalendar.getInstance();
        cDate.setTime(mDate);
        // Up to 2015 the title is just the month and year, such as "March 2015".
        if (cDate.get(Calendar.YEAR) <= 2015) {
            return mMonthFormat.format(mDate);
        } else if (cDate.get(Calendar.YEAR) <= 2017) {
            if (mrdPublicEdition.isChecked()) {
                // Calendar.MONTH is 0-based; months are paired, even months take the first pattern
                // and odd months the second, and both get the pair number. Example: March (2)
                // gives the first pattern with 2, April (3) the second pattern with 2.
                if (cDate.get(Calendar.MONTH)%2 == 0) {
                    return String.format(mContext.getString(R.string.lbl_wt_biandeadlyDatePattern), cDate.get(Calendar.MONTH)/2+1);
                } else {
                    return String.format(mContext.getString(R.string.lbl_wt_biandeadlyDatePattern2), cDate.get(Calendar.MONTH)/2+1);
                }
            } else {
                return getContext().getString(R.string.tab_studyaticles) + " " + mMonthFormat.format(mDate);
            }
        } else {
            if (mrdPublicEdition.isChecked()) {
                // From 2018 months form groups of four; the first two months of a group take the
                // first pattern and the last two the second, with number MONTH/4+1. Example: June
                // (5) gives 5%4 = 1, so the first pattern with 2; July (6) gives the second
                // pattern with 2.
                if (cDate.get(Calendar.MONTH) % 4 == 0 || cDate.get(Calendar.MONTH) % 4 == 1) {
                    return String.format(mContext.getString(R.string.lbl_wt_biandeadlyDatePattern), cDate.get(Calendar.MONTH) / 4 + 1);
                } else {
                    return String.format(mContext.getString(R.string.lbl_wt_biandeadlyDatePattern2), cDate.get(Calendar.MONTH) / 4 + 1);
                }
            } else {
                return getContext().getString(R.string.tab_studyaticles) + " " + mMonthFormat.format(mDate);
            }
        }

    }

    /**
     * Sets the content view before onCreate runs, and mDate starts as the current moment.
     */
    public AddMagazineDlg(FragmentActivity context, int pubType, OnAddMagazineListener listener, int id) 
    {
        super(context, pubType, null, id);
        setContentView(R.layout.layout_add_magazine);
        mMagListner = listener;
        mDate = new Date();
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // Exception handler and language are set before super.onCreate so the parent's setup
        // already uses the chosen language.
        HelpFunctions.installExceptionHandler();
        HelpFunctions.setLanguage(mContext);
        super.onCreate(savedInstanceState);

        // A saved date replaces the default set in the constructor.
        if (savedInstanceState != null) {
            mDate.setTime(savedInstanceState.getLong("Date"));
        }

        if (mePubType == 2) {
            setTitle(mContext.getString(R.string.menu_wt));
        }
        
        mrdStudyEdition = (RadioButton) findViewById(R.id.rdStudyEdition);
        // Public edition is the default; this matches the (true, true) alias lookup below.
        mrdStudyEdition.setChecked(false);

        mrdPublicEdition = (RadioButton) findViewById(R.id.rdPublicEdition);
        mrdPublicEdition.setChecked(true);

        medtAlias = (EditText) findViewById(R.id.edtAlias);
        btnMonth = (Button)findViewById(R.id.btnMonth); 
        // Runs only after both radio buttons are assigned, because getMagazineTitle reads
        // mrdPublicEdition.
        btnMonth.setText(getMagazineTitle());
        Button btnOk = (Button)findViewById(R.id.btnOk); 
        Button btnCancel = (Button)findViewById(R.id.btnCancel); 
        mckAddToReport = (CheckBox) findViewById(R.id.ckAddToReport);
        mckAddToReport.setChecked(true);
        // Both checkboxes start checked and hidden; the date picker listener shows them only for
        // dates up to 2015.
        mckWatchTower = (CheckBox) findViewById(R.id.ckWatchTower);
        mckWatchTower.setChecked(true);
        mckAwake = (CheckBox) findViewById(R.id.ckAwake);
        mckAwake.setChecked(true);
        mckAwake.setVisibility(View.INVISIBLE);
        mckWatchTower.setVisibility(View.INVISIBLE);

        Realm realm = Realm.getDefaultInstance();

        String alias = PublicationManager.getInstance(realm).getMagazineAlias(true, true, mDate);
        medtAlias.setText(alias);

        // Each checkbox listener combines its new state with the other box's current state to look
        // up the alias again.
        mckWatchTower.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
            {
                Realm realm = Realm.getDefaultInstance();
                String alias = PublicationManager.getInstance(realm).getMagazineAlias(isChecked, mckAwake.isChecked(), mDate);
                medtAlias.setText(alias);
                realm.close();
            }
        });

        mckAwake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
            {
                Realm realm = Realm.getDefaultInstance();
                String alias = PublicationManager.getInstance(realm).getMagazineAlias(mckWatchTower.isChecked(), isChecked, mDate);
                medtAlias.setText(alias);
                realm.close();
            }
        });

        // The two radio buttons uncheck each other in code; only the transition to checked does
        // any work, so the uncheck this triggers on the other button returns early.
        mrdPublicEdition.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) return;
                Realm realm = Realm.getDefaultInstance();
                mrdStudyEdition.setChecked(false);
                String alias = PublicationManager.getInstance(realm).getMagazineAlias(true, true, mDate);
                medtAlias.setText(alias);
                btnMonth.setText(getMagazineTitle());
                realm.close();
            }
        });

        mrdStudyEdition.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) return;
                Realm realm = Realm.getDefaultInstance();
                mrdPublicEdition.setChecked(false);
                String alias = PublicationManager.getInstance(realm).getMagazineAlias(true, false, mDate);
                medtAlias.setText(alias);
                btnMonth.setText(getMagazineTitle());
                realm.close();
            }
        });
        
        // The picker opens at today's date, not at mDate; its final flag is false only when the
        // current year is 2016 or later and the study edition is selected.
        btnMonth.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) 
            {
                DatePickerDialog datePickerDialog;
                Calendar now = GregorianCalendar.getInstance();
                if (now.get(Calendar.YEAR) >= 2016 && mrdStudyEdition.isChecked()) {
                    datePickerDialog = DatePickerDialog.newInstance(mDateSetListener, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), true, false);
                } else {
                    datePickerDialog = DatePickerDialog.newInstance(mDateSetListener, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), true, true);
                }
                SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                // Preference true means weeks start on Sunday, otherwise on Monday.
                boolean firstDayOfWeek = mSharedPreferences.getBoolean("checkFirstDayOfWeek" , false);
                datePickerDialog.setFirstDayOfWeek(firstDayOfWeek ? Calendar.SUNDAY : Calendar.MONDAY);
                datePickerDialog.setYearRange(1985, 2100);
                datePickerDialog.show(mContext.getSupportFragmentManager(), "datepicker");
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) 
            {

                // With neither checkbox checked, a message is shown and the dialog stays open.
                if (!mckWatchTower.isChecked() && ! mckAwake.isChecked()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(mContext.getString(R.string.msg_no_magazine)).setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() 
                    {
                        @Override 
                        public void onClick(DialogInterface dialog, int which) 
                        {
                            dialog.dismiss();								
                        } 
                    });

                    AlertDialog alertDlg = builder.create();
                    alertDlg.show(); 

                    return;
                }

                Realm realm = Realm.getDefaultInstance();
                String title;

                Calendar calDate = GregorianCalendar.getInstance();
                calDate.setTime(mDate);
                // Up to 2015 the title joins the checked labels with " & " only when both are
                // checked, then appends month and year; for example, both checked in March 2015
                // gives "<first label> & <second label> March 2015".
                if (calDate.get(Calendar.YEAR) <= 2015) {
                    StringBuilder builder = new StringBuilder();
                    if (mckWatchTower.isChecked()) {
                        builder.append(mContext.getString(R.string.lbl_watchtowerWithDot));
                    }

                    if (builder.length() > 0) {
                        if (mckAwake.isChecked()) {
                            builder.append(" & ");
                        }
                    }

                    if (mckAwake.isChecked()) {
                        builder.append(mContext.getString(R.string.lbl_awakeWithDot));
                    }

                    title = builder.append(" ").append(mMonthFormat.format(mDate)).toString();

                    // The session counts 2 magazines when both boxes are checked and 1 otherwise,
                    // and only if add-to-report is ticked and mePubType is 2.
                    if (mckAddToReport.isChecked() && mePubType == 2) {
                        if (mckAwake.isChecked() && mckWatchTower.isChecked()) {
                            mSession.setMagazines(2);
                        } else {
                            mSession.setMagazines(1);
                        }
                    }

                    // The edited alias is stored under the same checkbox pair used to look it up.
                    PublicationManager.getInstance(realm).setMagazineAlias(mckWatchTower.isChecked(), mckAwake.isChecked(), mDate, medtAlias.getText().toString());
                } else {
                    title = getMagazineTitle();
                    // After 2015 one edition is recorded at a time, so the count is always 1.
                    if (mckAddToReport.isChecked() && mePubType == 2)
                        mSession.setMagazines(1);
                    if (mrdStudyEdition.isChecked()) {
                        PublicationManager.getInstance(realm).setMagazineAlias(true, false, mDate, medtAlias.getText().toString());
                    } else {
                        PublicationManager.getInstance(realm).setMagazineAlias(true, true, mDate, medtAlias.getText().toString());
                    }
                }

                if (mMagListner != null) {
                    // An empty alias falls back to the generated title.
                    mMagListner.onAddMagazine(medtAlias.getText().length() > 0 ? medtAlias.getText().toString() : title, mDate, mSession, miID);
                }

                // The Realm stays open until the alias is written and the callback has run.
                realm.close();
                dismiss();
            }
        });
        
        btnCancel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) 
            {
                cancel();
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The stored preference, true by default, overrides the setChecked(true) done earlier.
        boolean bCheckAddToReport = prefs.getBoolean("checkAddReport", true);
        mckAddToReport.setChecked(bCheckAddToReport);
        realm.close();
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        // The date is restored before the parent restores its own state.
        mDate.setTime(savedInstanceState.getLong("Date"));
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public Bundle onSaveInstanceState() 
    {
        Bundle savedInstanceState = super.onSaveInstanceState();
        // The parent may return null, so a new Bundle is made to hold the date.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        savedInstanceState.putLong("Date", mDate.getTime());
        
        return savedInstanceState;
    }

}
