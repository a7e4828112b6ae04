/*
 * Collects a street, house number, name and phone or mobile number, and adds each entry to a
 * territory as a new area street holding one address. The territory comes from saved state or the
 * launching intent, either as a wrapped object or as an ID looked up through MinistryManager. The
 * save button adds an entry, clears the contact fields and updates the territory. OK, Back and the
 * Back prompt's Yes add any pending entry and then finish, while OK, Back and both prompt buttons
 * also return the territory as the result.
 */
package com.caldanix.fieldservice;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import com.caldanix.fieldservice.internal.Address;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.Street;
import com.caldanix.fieldservice.internal.Territory;
import com.caldanix.fieldservice.ui.MinistryAssistantDialogActivity;

import java.util.ArrayList;
import java.util.Locale;

import org.parceler.Parcels;

public class PhoneTerritoryDlg extends MinistryAssistantDialogActivity
{
	private Territory					mTerritory;
	/**
	 * Stays -1 unless the territory was looked up by ID; onSaveInstanceState uses it to decide
	 * whether to store the whole territory or only the ID.
	 */
	private long						mTerritoryID;
	/**
	 * Street name to prefill, taken from the intent or saved state.
	 */
	private String						mPreferredStreet;
	/**
	 * Suggestions for the street autocomplete; null when none were passed, and then no adapter is
	 * attached.
	 */
	private ArrayList<String>			mlstStreets;
	private EditText					medtStreetNumber;
	private EditText					medtName;
	private EditText					medtPhoneNumber;
	private EditText					medtCellNumber;
	private AutoCompleteTextView		medtStreet;
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// When the base class sets mbRestart, setup stops right after super.onCreate and no views
		// are bound.
		if (mbRestart)
			return;
		
	    setContentView(R.layout.phone_territory_dlg);
		// Reset before loading so that only the ID path below can change it from -1.
		mTerritoryID = -1;
		
		final Intent intent = getIntent();
		
		if (savedInstanceState!=null)
		{
			// A wrapped territory takes precedence; the ID lookup runs only when no territory was
			// restored.
			if (mTerritory==null && savedInstanceState.containsKey("Territory"))
			{
				mTerritory = Parcels.unwrap(savedInstanceState.getParcelable("Territory"));
			}
			if (mTerritory==null && savedInstanceState.containsKey("TerritoryID"))
			{
				mTerritoryID = savedInstanceState.getLong("TerritoryID");
				mTerritory = MinistryManager.getInstance(realm).getTerritory(mTerritoryID);
			}
			if (mPreferredStreet==null && savedInstanceState.containsKey("PrefStreet"))
			{
				mPreferredStreet = savedInstanceState.getString("PrefStreet");
			}
			if (mlstStreets==null  && savedInstanceState.containsKey("Streets"))
			{
				mlstStreets = savedInstanceState.getStringArrayList("Streets");
			}
		}
		else
		{
			if (mTerritory==null && intent.hasExtra("Territory"))
			{
				// The intent extra is cast directly to Territory, while the saved-state path
				// unwraps a Parcels wrapper.
				mTerritory = (Territory)intent.getParcelableExtra("Territory");
			}
			if (mTerritory==null && intent.hasExtra("TerritoryID"))
			{
				mTerritoryID = intent.getLongExtra("TerritoryID", -1);
				mTerritory = MinistryManager.getInstance(realm).getTerritory(mTerritoryID);
			}
			if (mPreferredStreet==null && intent.hasExtra("PrefStreet"))
			{
				mPreferredStreet = intent.getStringExtra("PrefStreet");
			}
			if (mlstStreets==null  && intent.hasExtra("Streets"))
			{
				mlstStreets = intent.getStringArrayListExtra("Streets");
			}
		}

		medtStreetNumber = (EditText)findViewById(R.id.edtStreetNumber);
		medtStreet = (AutoCompleteTextView)findViewById(R.id.edtStreet);
		medtName = (EditText)findViewById(R.id.edtName);
		medtPhoneNumber = (EditText)findViewById(R.id.edtPhoneNumber);
		medtCellNumber = (EditText)findViewById(R.id.edtMobile);

        // Formatting filter
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            medtPhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher(Locale.getDefault().getCountry()));
            medtCellNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher(Locale.getDefault().getCountry()));
        }
        else
        {
            medtPhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
            medtCellNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        }
        
        ImageButton btnSave = (ImageButton)findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener()
       {
			@Override
			public void onClick(View view) 
			{
	        	/* Save here */
	        	if (medtStreet.getText().toString().length()==0 ||
	        		(medtPhoneNumber.getText().toString().length()==0 &&
	        		 medtCellNumber.getText().toString().length()==0))
	        		return;
	        		// Each entry becomes a fresh street marked as area, holding one address whose
	        		// first visit receives the contact details.
	        		Street newStreet = new Street();
	        		newStreet.setToArea();
	        		newStreet.setStreetName(medtStreet.getText().toString());
	        		Address newAddr = new Address(medtStreetNumber.getText().toString(), 3);
	        		newAddr.getVisits().get(0).setName(medtName.getText().toString());
	        		newAddr.getVisits().get(0).setPhoneNumber(medtPhoneNumber.getText().toString());
	        		newAddr.getVisits().get(0).setCellNumber(medtCellNumber.getText().toString());
	        		newStreet.addAddress(newAddr);
	        		mTerritory.addStreet(realm, newStreet, 3);
	        		// Street and house number are kept, so several contacts at the same address
	        		// can be entered in a row.
	        		medtName.setText("");
	        		medtPhoneNumber.setText("");
	        		medtCellNumber.setText("");
	        		
	        		// Unlike OK and the Back prompt, this path also pushes the changed territory
	        		// to MinistryManager.
	        		MinistryManager.getInstance(realm).updateTerritory(realm, mTerritory);
			}
        	
        });
        
        medtStreet.setOnFocusChangeListener(
        		new View.OnFocusChangeListener()
        		{
					@Override
					public void onFocusChange(View v, boolean hasFocus) 
					{
					}
		        });
        // Suggestions appear after a single typed character.
        medtStreet.setThreshold(1);
        // A prefilled street must contain non-whitespace; focus then moves on to the house number.
        if (mPreferredStreet !=null && mPreferredStreet.trim().length()>0)
        {
			medtStreet.setText(mPreferredStreet);
			medtStreetNumber.requestFocus();
        }
        Button btnOK = (Button)findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener()
       {
			@Override
			public void onClick(View view) 
			{
				// The result is set before the pending entry is added, and the entry is added only
				// when the same street and number rule as the save button holds.
				setResult();
				
				if (medtStreet.getText().toString().length()>0 &&
					(medtPhoneNumber.getText().toString().length()>0 ||
					 medtCellNumber.getText().toString().length()>0))
				{
            		Street newStreet = new Street();
            		newStreet.setToArea();
            		newStreet.setStreetName(medtStreet.getText().toString());
            		Address newAddr = new Address(medtStreetNumber.getText().toString(), 3);
            		newAddr.getVisits().get(0).setName(medtName.getText().toString());
            		newAddr.getVisits().get(0).setPhoneNumber(medtPhoneNumber.getText().toString());
            		newAddr.getVisits().get(0).setCellNumber(medtCellNumber.getText().toString());
            		newStreet.addAddress(newAddr);
            		mTerritory.addStreet(realm, newStreet, 3);
				}
				
				finish();
			}
        	
        });
        Button btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
       {
			@Override
			public void onClick(View view) 
			{
				// Cancel never calls setResult itself, so the caller receives whatever result, if
				// any, was set earlier.
				finish();
			}
        	
        });
        
        if (mlstStreets!=null)
        {
        	ArrayAdapter adapter = 
				new ArrayAdapter<>(	this,
		        	android.R.layout.simple_dropdown_item_1line,
		        	mlstStreets);

        	medtStreet.setAdapter(adapter);
        }
	}

	  /**
	   * Back with a pending entry opens a Yes/No prompt and consumes the key; without one, the
	   * result is set and the base class handles Back.
	   */
	  @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) 
	  {
	    // Check if the key event was the Back button
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) 
	    {
	        if (medtStreet.getText().toString().length()>0 && 
	        	(medtPhoneNumber.getText().toString().length()>0  ||
	        	 medtCellNumber.getText().toString().length()>0))
	        {
	        	/* Ask whether to save the entered number */
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        	
	        	builder.setMessage(getString(R.string.msg_save))
	        	       .setCancelable(false)
	        	       .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() 
	        	       {
	        	           public void onClick(DialogInterface dialog,int id) 
	        	           {
	        	           	/* Save here */
	        	        		Street newStreet = new Street();
	        	        		newStreet.setToArea();
	        	        		newStreet.setStreetName(medtStreet.getText().toString());
	        	        		Address newAddr = new Address(medtStreetNumber.getText().toString(), 3);
	        	        		newAddr.getVisits().get(0).setName(medtName.getText().toString());
	        	        		newAddr.getVisits().get(0).setPhoneNumber(medtPhoneNumber.getText().toString());
	        	        		newAddr.getVisits().get(0).setCellNumber(medtCellNumber.getText().toString());
	        	        		newStreet.addAddress(newAddr);
	        	        		mTerritory.addStreet(realm, newStreet, 3);

				        		// Yes adds the entry before setting the result; No sets the result
				        		// without adding it.
				        		setResult();
	        	                PhoneTerritoryDlg.this.finish();
	        	           }
	        	       })
	        	       .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() 
	        	       {
	        	           public void onClick(DialogInterface dialog,int id) 
	        	           {
				        		setResult();
	        	                PhoneTerritoryDlg.this.finish();
	        	           }
	        	       });
	        	AlertDialog alert = builder.create();
	        	alert.show();

	        	return true;
	        }
	        else
			{
        		setResult();
			}
	    }

	    return super.onKeyDown(keyCode, event);
	  }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		// Fields are filled only while still null, so values already loaded in onCreate are not
		// overwritten.
		if (mTerritory==null && savedInstanceState.containsKey("Territory"))
		{
			mTerritory = Parcels.unwrap(savedInstanceState.getParcelable("Territory"));
		}
		if (mTerritory==null && savedInstanceState.containsKey("TerritoryID"))
		{
			mTerritoryID = savedInstanceState.getLong("TerritoryID");
			mTerritory = MinistryManager.getInstance(realm).getTerritory(mTerritoryID);
		}
		// Read without containsKey, so an absent key leaves the field null.
		if (mPreferredStreet==null)
		{
			mPreferredStreet = savedInstanceState.getString("PrefStreet");
		}
		if (mlstStreets==null)
		{
			 mlstStreets = savedInstanceState.getStringArrayList("Streets");
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		// -1 means the territory was not loaded by ID, so the whole object is wrapped; otherwise
		// only the ID is stored and the territory is looked up again on restore.
		if (mTerritoryID == -1)
		{
			outState.putParcelable("Territory", Parcels.wrap(mTerritory));
		}
		else
		{
			outState.putLong("TerritoryID", mTerritoryID);
		}
		outState.putString("PrefStreet", mPreferredStreet);
		outState.putStringArrayList("Streets", mlstStreets);
		super.onSaveInstanceState(outState); 
	}
	
	/**
	 * Wraps the current territory under "Territory" and marks the result RESULT_OK.
	 */
	private void setResult()
	{
		Intent result = new Intent();
		result.putExtra("Territory", Parcels.wrap(mTerritory));
		setResult(RESULT_OK, result);
	}
}
