/*
 * Collects a name, a street, a house number and up to two phone numbers, and files them into a
 * territory as a new area street holding one address whose first visit carries the name and
 * numbers. The territory arrives either as a parcelable or as an ID resolved through
 * MinistryManager, and onSaveInstanceState keeps whichever form was used. The add button stores an
 * entry, persists the territory and clears the name and phone fields so the next entry can be
 * typed at once. The create button and the back key each store the pending entry, return the
 * territory through setResult and then finish.
 */
package com.caldanix.fieldservice.activities.territory.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantDialogActivity;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;

import java.util.ArrayList;
import java.util.Locale;

public class PhoneTerritoryDlg extends MinistryAssistantDialogActivity
{
    /**
     * Receives each new street and is returned to the caller; it must be non-null before any add,
     * create or back-key save, since those paths call it directly.
     */
    private Territory mTerritory;
    /**
     * Stays -1 when the territory came as a parcelable and holds the looked-up ID otherwise;
     * onSaveInstanceState uses it to decide which of the two to write.
     */
    private long      mTerritoryID;
    /**
     * Street name put into the street field at start; it is ignored when null or blank.
     */
    private String    mPreferredStreet;

    private EditText                medtPhoneNumber;
    private EditText                medtCellNumber;
    private EditText                medtName;
    private AutoCompleteTextView    medtStreet;
    private EditText                medtStreetNumber;
    /**
     * Suggestions for the street field; the adapter is attached only when this list is non-null.
     */
    private ArrayList<String>       mlstStreets;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        // When the base class flags a restart, the method returns before any view or field is set
        // up, so none of the listeners below exist in that case.
        if (mbRestart == true) {
            return;
        }
        // Setup layout
        setContentView(R.layout.phoneterritorydlg);

        mTerritoryID = -1;

        Intent intent = getIntent();

        // A saved state takes priority over the intent. Within each source a parcelled territory
        // wins, and the ID is read only when no parcel was found; each field is filled only while
        // it is still null.
        if (savedInstanceState != null) {

            if ((mTerritory == null) && savedInstanceState.containsKey("Territory")) {
                mTerritory = savedInstanceState.getParcelable("Territory");
            }
            if ((mTerritory == null) && savedInstanceState.containsKey("TerritoryID")) {
                mTerritoryID = savedInstanceState.getLong("TerritoryID");
                mTerritory = MinistryManager.getInstance(realm).getTerritory(mTerritoryID);
            }
            if ((mPreferredStreet == null) && savedInstanceState.containsKey("PrefStreet")) {
                mPreferredStreet = savedInstanceState.getString("PrefStreet");
            }
            if ((mlstStreets == null) && savedInstanceState.containsKey("Streets")) {
                mlstStreets = savedInstanceState.getStringArrayList("Streets");
            }
        } else {
            if ((mTerritory == null) && intent.hasExtra("Territory")) {
                mTerritory = intent.getParcelableExtra("Territory");
            }
            if ((mTerritory == null) && intent.hasExtra("TerritoryID")) {
                mTerritoryID = intent.getLongExtra("TerritoryID", -1);
                mTerritory = MinistryManager.getInstance(realm).getTerritory(mTerritoryID);
            }
            if ((mPreferredStreet == null) && intent.hasExtra("PrefStreet")) {
                mPreferredStreet = intent.getStringExtra("PrefStreet");
            }
            if ((mlstStreets == null) && intent.hasExtra("Streets")) {
                mlstStreets = intent.getStringArrayListExtra("Streets");
            }
        }

        // setup input fields
        medtStreetNumber = (EditText) findViewById(R.id.edtNumber);
        medtStreet = (AutoCompleteTextView) findViewById(R.id.edtStreet);
        medtName = (EditText) findViewById(R.id.edtName);
        medtPhoneNumber = (EditText) findViewById(R.id.edtPhone);
        medtCellNumber = (EditText) findViewById(R.id.edtPhone2);

        // Both phone fields reformat their input as it is typed, following the country of the
        // default locale.
        medtPhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher(Locale.getDefault().getCountry()));
        medtCellNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher(Locale.getDefault().getCountry()));

        Switch mswitchAddress = (Switch) findViewById(R.id.switchAddress);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        // The listener is attached before setChecked so the stored preference can drive the
        // address block's visibility. It fires only on a change, so when the stored value matches
        // the switch's initial state the layout's own visibility stays. Each toggle is written
        // back to the preferences.
        mswitchAddress.setOnCheckedChangeListener((buttonView, isChecked) -> {
            findViewById(R.id.layoutAddress).setVisibility(isChecked ? View.VISIBLE : View.GONE);
            sp.edit().putBoolean("showPhoneAddressLayout", isChecked).apply();
        });
        mswitchAddress.setChecked(sp.getBoolean("showPhoneAddressLayout", true));

        ImageButton mbtnAdd = (ImageButton) findViewById(R.id.btnAddAddress);
        // Adds one entry without closing the dialog, and does nothing when both phone fields are
        // empty. Street and house number stay filled so several numbers can be recorded for one
        // address, and updateTerritory persists the territory after each add.
        mbtnAdd.setOnClickListener(v -> {
            if ((medtPhoneNumber.getText().toString().length() == 0) && (medtCellNumber.getText().toString().length() == 0))
                return;
            // Each entry becomes its own Street marked as an area, holding one Address whose first
            // visit gets the name and numbers; get(0) requires the Address constructor to have
            // created at least one visit.
            Street street = new Street();
            street.setToArea();
            street.setStreetName(medtStreet.getText().toString());
            Address address = new Address(medtStreetNumber.getText().toString(), 3);
            address.getVisits().get(0).setName(medtName.getText().toString());
            address.getVisits().get(0).setPhoneNumber(medtPhoneNumber.getText().toString());
            address.getVisits().get(0).setCellNumber(medtCellNumber.getText().toString());
            street.addAddress(address);

            mTerritory.addStreet(realm, street, 3);

            medtName.setText("");
            medtPhoneNumber.setText("");
            medtCellNumber.setText("");

            MinistryManager.getInstance(realm).updateTerritory(realm, mTerritory);
        });

        medtStreet.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
            }
        });

        // Suggestions drop down after the first typed character.
        medtStreet.setThreshold(1);

        // With a non-blank preferred street, the field is prefilled and focus moves straight to
        // the house number.
        if ((mPreferredStreet != null) && (mPreferredStreet.trim().length() > 0)) {
            medtStreet.setText(mPreferredStreet);
            medtStreetNumber.requestFocus();
        }

        // Setup save button
        Button mbtn = (Button) findViewById(R.id.btnCreate);
        mbtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // setResult runs first and packs the territory into the result intent. The entry
                // is stored only when at least one phone field is filled, and unlike the add
                // button, updateTerritory is not called here.
                setResult();

                if ((medtPhoneNumber.getText().toString().length() > 0) || (medtCellNumber.getText().toString().length() > 0)) {
                    Street street = new Street();
                    street.setToArea();
                    street.setStreetName(medtStreet.getText().toString());
                    Address address = new Address(medtStreetNumber.getText().toString(), 3);
                    address.getVisits().get(0).setName(medtName.getText().toString());
                    address.getVisits().get(0).setPhoneNumber(medtPhoneNumber.getText().toString());
                    address.getVisits().get(0).setCellNumber(medtCellNumber.getText().toString());
                    street.addAddress(address);

                    mTerritory.addStreet(PhoneTerritoryDlg.this.realm, street, 3);
                }

                PhoneTerritoryDlg.this.finish();
            }
        });

        // Setup cancel button
        mbtn = (Button) findViewById(R.id.btnCancel);
        // Finishes without calling setResult, so the caller gets RESULT_CANCELED with no data.
        mbtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                PhoneTerritoryDlg.this.finish();
            }
        });

        if (mlstStreets != null) {
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, mlstStreets);

            medtStreet.setAdapter(adapter);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event)
    {
        // Back with a street and at least one phone number asks whether to save, and returning
        // true keeps the activity open until a button is chosen. In every other case setResult
        // runs and the default back handling closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((medtStreet.getText().toString().length() > 0) && ((medtPhoneNumber.getText().toString().length() > 0) ||
                    (medtCellNumber.getText().toString().length() > 0))) {
                // The dialog is not cancelable, so one of its two buttons must be pressed.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.strSaveChanges))
                       .setCancelable(false)
                       .setPositiveButton(getString(R.string.strYes), new DialogInterface.OnClickListener()
                       {
                           // Yes stores the entry the same way the create button does, then
                           // returns the territory.
                           public void onClick(DialogInterface dialog, int id)
                           {
                               Street street = new Street();
                               street.setToArea();
                               street.setStreetName(medtStreet.getText().toString());
                               Address address = new Address(medtStreetNumber.getText().toString(), 3);
                               address.getVisits().get(0).setName(medtName.getText().toString());
                               address.getVisits().get(0).setPhoneNumber(medtPhoneNumber.getText().toString());
                               address.getVisits().get(0).setCellNumber(medtCellNumber.getText().toString());
                               street.addAddress(address);

                               mTerritory.addStreet(realm, street, 3);
                               setResult();
                               finish();
                           }
                       })
                       .setNegativeButton(getString(R.string.strNo), new DialogInterface.OnClickListener()
                       {
                           // No discards the typed entry but still returns the territory with
                           // RESULT_OK.
                           public void onClick(DialogInterface dialog, int id)
                           {
                               setResult();
                               finish();
                           }
                       });
                AlertDialog alert = builder.create();
                alert.show();

                return true;
            }
            // Set result before leaving Activity
            setResult();
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Only fields that are still null are read here, so values already set in onCreate from
        // the same bundle are kept. The street keys are read without a containsKey check and stay
        // null when they are absent.
        if ((mTerritory == null) && savedInstanceState.containsKey("Territory")) {
            mTerritory = savedInstanceState.getParcelable("Territory");
        }
        if ((mTerritory == null) && savedInstanceState.containsKey("TerritoryID")) {
            mTerritoryID = savedInstanceState.getLong("TerritoryID");
            mTerritory = MinistryManager.getInstance(realm).getTerritory(mTerritoryID);
        }
        if (mPreferredStreet == null) {
            mPreferredStreet = savedInstanceState.getString("PrefStreet");
        }
        if (mlstStreets == null) {
            mlstStreets = savedInstanceState.getStringArrayList("Streets");
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {

        // -1 means the territory came as a parcelable, so the whole object is saved; otherwise
        // only the ID is saved and onCreate looks the territory up again.
        if (mTerritoryID == -1) {
            outState.putParcelable("Territory", mTerritory);
        } else {
            outState.putLong("TerritoryID", mTerritoryID);
        }

        outState.putString("PrefStreet", mPreferredStreet);
        outState.putStringArrayList("Streets", mlstStreets);

        super.onSaveInstanceState(outState);
    }

    // Saves the result code and extras

    private void setResult()
    {

        // On every path that calls this, the result is RESULT_OK carrying the current territory
        // under Territory.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("Territory", mTerritory);
        setResult(RESULT_OK, resultIntent);
    }

}
