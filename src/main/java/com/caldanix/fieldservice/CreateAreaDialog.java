/*
 * Lets the user add areas to a territory, and can tag each new area's first visit with a GPS fix.
 * Each area is a Street set to area mode that holds one Address, built from the name and number
 * fields. The Add button, Save, and the Back-key prompt all build that same structure and call
 * mTerritory.addStreet. When the tag box is checked, the new visit goes into mVisitToUpdate and
 * then through CreateAreaDialogPermissionsDispatcher to updatePosition. There, a location callback
 * writes the fix in its own Realm transaction while an AsyncTask waits up to a minute. State is
 * read from the saved bundle if there is one, otherwise from intent extras; the result intent
 * carries the wrapped territory.
 */
package com.caldanix.fieldservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.MyLocation;
import com.caldanix.fieldservice.helpfunctions.PositionHelper;
import com.caldanix.fieldservice.internal.Address;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.Person;
import com.caldanix.fieldservice.internal.Street;
import com.caldanix.fieldservice.internal.Territory;
import com.caldanix.fieldservice.internal.Visit;
import com.caldanix.fieldservice.ui.MinistryAssistantDialogActivity;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Calendar;

import org.parceler.Parcels;

import permissions.dispatcher.PermissionRequest;

public class CreateAreaDialog extends MinistryAssistantDialogActivity 
{
	private EditText					medtAreaNumber;
	private AutoCompleteTextView		medtAreaName;
	/**
	 * Target of every addStreet call; it comes either from a Parcels-wrapped extra or from a Realm
	 * lookup by mTerritoryID.
	 */
	private Territory					mTerritory;
	private CheckBox					mTagCheck;
	/**
	 * Prefilled into the name field; if empty, it is replaced by the street PositionHelper found.
	 */
	private String						mPreferredStreet;
	/**
	 * Autocomplete suggestions for the name field; the found street is appended when not already
	 * present.
	 */
	private ArrayList<String> 			mlstStreets;
	private boolean 					mbHideAddButton;
	/**
	 * When set, every new address's first visit gets this position and the tag checkbox is hidden.
	 */
	private LatLng 						mPosition = null;
	/**
	 * Stays -1 when the territory arrived as a parcel; onSaveInstanceState then stores the whole
	 * parcel instead of the id.
	 */
	private long						mTerritoryID;
	
	/**
	 * Carries the visit to tag across the permission request, which may finish asynchronously
	 * before updatePosition runs.
	 */
	Visit 								mVisitToUpdate = null;
	/**
	 * Volatile because the location callback sets it while doInBackground polls it from the task's
	 * worker thread.
	 */
	volatile boolean 					mbHasLocation = false;
	/**
	 * Set by Save and by the Back prompt's yes button so the position task finishes the activity
	 * afterwards; Add leaves it false and the dialog stays open.
	 */
	private boolean						 								mbShouldExit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// When the base class flags mbRestart, none of the setup below runs.
		if (mbRestart)
			return;
		
		mTerritoryID = -1;
		
		Intent intent = getIntent();
		
		// Saved state takes priority over intent extras, and both use the same keys; the null
		// checks keep any value that is already set.
		if (savedInstanceState != null)
		{
			if (mTerritory == null && savedInstanceState.containsKey("Territory"))
				mTerritory = Parcels.unwrap(savedInstanceState.getParcelable("Territory"));
			
			if (mTerritory == null && savedInstanceState.containsKey("TerritoryID"))
			{
				mTerritoryID = savedInstanceState.getLong("TerritoryID");
				mTerritory = MinistryManager.getInstance(realm).getTerritory(mTerritoryID);
			}
			
			if (mPreferredStreet == null && savedInstanceState.containsKey("PrefStreet"))
				mPreferredStreet = savedInstanceState.getString("PrefStreet");
			
			if (mlstStreets == null && savedInstanceState.containsKey("Streets"))
				mlstStreets = savedInstanceState.getStringArrayList("Streets");
			
			if (savedInstanceState.containsKey("HideAdd"))
				mbHideAddButton = savedInstanceState.getBoolean("HideAdd");
	
			if (mPosition == null && savedInstanceState.containsKey("Position"))
				mPosition = savedInstanceState.getParcelable("Position");
		}
		else
		{
			// Unlike the saved-state path, the intent's Territory extra is cast directly rather
			// than unwrapped with Parcels.
			if (mTerritory == null && intent.hasExtra("Territory"))
				mTerritory = (Territory) intent.getParcelableExtra("Territory");
			
			if (mTerritory == null && intent.hasExtra("TerritoryID"))
			{
				mTerritoryID = intent.getLongExtra("TerritoryID", -1);
				mTerritory = MinistryManager.getInstance(realm).getTerritory(mTerritoryID);
			}
						
			if (mPreferredStreet == null && intent.hasExtra("PrefStreet"))
				mPreferredStreet = intent.getStringExtra("PrefStreet");
			
			if (mlstStreets == null && intent.hasExtra("Streets"))
				mlstStreets = intent.getStringArrayListExtra("Streets");
			
			if (intent.hasExtra("HideAdd"))
				mbHideAddButton = intent.getBooleanExtra("HideAdd", false);
	
			if (mPosition == null && intent.hasExtra("Position"))
				mPosition = intent.getParcelableExtra("Position");
		}

		mbShouldExit = false;

		setContentView(R.layout.dialog_update_area);

		medtAreaNumber = (EditText) findViewById(R.id.etAreaNumber);
		medtAreaName = (AutoCompleteTextView) findViewById(R.id.etAreaName);
		mTagCheck = (CheckBox) findViewById(R.id.chbTagLocation);
		ImageButton btnAdd = (ImageButton) findViewById(R.id.btnAddArea);

		btnAdd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// With an empty number nothing is added and the dialog stays as it is.
				if (medtAreaNumber.getText().toString().length() == 0)
					return;

				Street street = new Street();
				street.setToArea();
				street.setStreetName(medtAreaName.getText().toString());

				Address address = new Address(medtAreaNumber.getText().toString(), 2);
				// Uses get(0), so the new Address must come with at least one visit.
				address.getVisits().get(0).setPosition(mPosition);

				street.addAddress(address);
				mTerritory.addStreet(realm, street, 2);

				// Clearing the number lets the next area be typed, and it also makes Back skip the
				// save prompt.
				medtAreaNumber.setText("");

				// Add persists the territory at once, so the dialog can keep adding areas.
				MinistryManager.getInstance(realm).updateTerritory(realm, mTerritory);

				if (mTagCheck.isChecked())
				{
					mVisitToUpdate = address.getVisits().get(0);
					CreateAreaDialogPermissionsDispatcher.updatePositionWithPermissionCheck(CreateAreaDialog.this);
				}
			}
		});

		if (mbHideAddButton)
			btnAdd.setVisibility(View.GONE);

		if (mPosition != null)
			mTagCheck.setVisibility(View.GONE);

		medtAreaName.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
			}
		});
		
		// Suggestions appear after the first typed character.
		medtAreaName.setThreshold(1);
		
		Button save = (Button) findViewById(R.id.btnSave);

		save.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult();

				// Cases: an empty number finishes the dialog whether the box is checked or not. A
				// number with the box unchecked adds the area and finishes. A number with the box
				// checked adds the area and leaves finishing to the position task through
				// mbShouldExit.
				if (medtAreaNumber.getText().toString().length() > 0)
				{
					Street street = new Street();
					street.setToArea();
					street.setStreetName(medtAreaName.getText().toString());

					Address address = new Address(medtAreaNumber.getText().toString(), 2);
					address.getVisits().get(0).setPosition(mPosition);
					street.addAddress(address);
					mTerritory.addStreet(realm, street, 2);
					mbShouldExit = true;

					if (mTagCheck.isChecked())
					{
						mVisitToUpdate = address.getVisits().get(0);
						CreateAreaDialogPermissionsDispatcher.updatePositionWithPermissionCheck(CreateAreaDialog.this);
					}
				}
				else
				{
					if (mTagCheck.isChecked())
					{
						finish();
					}
				}

				// Covers both unchecked cases; the checked case with a number entered stays open
				// for the fix.
				if (mTagCheck.isChecked() == false)
				{
					finish();
				}
			}
		});
 
		Button cancel = (Button) findViewById(R.id.btnCancel);

		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		if (mlstStreets != null)
		{
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, mlstStreets);
			medtAreaName.setAdapter(adapter);
		}

		String strAddressNumber = PositionHelper.getFoundAddressNumber();	
		String strFoundStreet   = PositionHelper.getFoundStreet();	
		
		// A street found by PositionHelper fills in only when no preferred street was given.
		if(strFoundStreet != null && (mPreferredStreet == null || mPreferredStreet.length() == 0))
			mPreferredStreet = strFoundStreet;
		
		if (mPreferredStreet != null && mPreferredStreet.length() > 0)
		{
			medtAreaName.setText(mPreferredStreet);
			// With the name already filled, the cursor goes straight to the number.
			medtAreaNumber.requestFocus();
		}

		if(mlstStreets == null && strFoundStreet != null)
		{
			mlstStreets = new ArrayList<String>();
			mlstStreets.add(strFoundStreet);
		}
		else if(strFoundStreet != null && !mlstStreets.contains(strFoundStreet))
		{
			mlstStreets.add(strFoundStreet);
		}

		if (strAddressNumber != null)
			medtAreaNumber.setText(strAddressNumber);	
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// On Back with a number entered, the user is asked whether to keep it. Yes stores the area
		// exactly as Save does, and No returns without storing it. Returning true consumes the key
		// so the activity does not close under the prompt.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) 
		{
			if (medtAreaNumber.getText().toString().length() > 0)  
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.
				setMessage(getString(R.string.frm_update_area_msg)).setCancelable(false).
				setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialog, final int id) 
					{
						Street street = new Street();
						street.setToArea();
						street.setStreetName(medtAreaName.getText().toString());

						Address address = new Address(medtAreaNumber.getText().toString(), 2);
						address.getVisits().get(0).setPosition(mPosition);
						street.addAddress(address);

						mTerritory.addStreet(realm, street, 2);
						mbShouldExit = true;

						setResult();
						
						if(mTagCheck.isChecked())
						{
							mVisitToUpdate = address.getVisits().get(0);
							CreateAreaDialogPermissionsDispatcher.updatePositionWithPermissionCheck(CreateAreaDialog.this);
						}
						else
							finish();
					}
				}).
				setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() 
				{
					public void onClick(final DialogInterface dialog, final int id) 
					{
						setResult();
						finish();
					}
				});

				AlertDialog alert = builder.create();

				alert.show();

				return true;
			}
			else
				setResult();
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Fills mVisitToUpdate with a location fix. If GPS is off, a prompt is shown, the area is
	 * saved without a position and the dialog stays open.
	 */
	void updatePosition()
	{
		// The id is captured so the callback can look the visit up in its own Realm instance
		// instead of using mVisitToUpdate, which serves only while the visit is not stored yet.
		final long visitId = mVisitToUpdate.getId();
		final Visit visitToUpdate = mVisitToUpdate;
		
		// Reset so that the wait loop below waits for this request's fix and not a previous one.
		mbHasLocation = false;
		
		LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );		
		if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) )         
		{
			PositionHelper.buildAlertMessageNoGps(this);
			// The area is kept even though no position can be taken now.
			MinistryManager.getInstance(realm).updateTerritory(realm, mTerritory);
			// Clearing the field means a later Back press will not offer to save this area again.
			medtAreaNumber.setText("");
		}
		else
		{
			MyLocation myLocation = new MyLocation();
			
			MyLocation.LocationResult locationResult = new MyLocation.LocationResult()
			{
				@Override
				public void gotLocation(Location location) 
				{
					// A null location writes nothing; the task then runs until the 60 s timeout
					// and shows the no-position toast.
					if(location != null)
					{
						// Opened here and closed in the finally block on every path, including
						// failures.
						Realm realmAsync = Realm.getDefaultInstance();

						try
						{
							realmAsync.beginTransaction();
							Visit v = realmAsync.where(Visit.class).equalTo("id", visitId).findFirst();
							
							// Not stored yet: the in-memory visit is saved with the territory later.
							if (v == null)
								v = visitToUpdate;
							
							v.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
							
							// A nonzero householder id means the matching Person, if found, gets
							// the same coordinates.
							if(v.getHouseHolder() != 0)
							{
								Person p = MinistryManager.getInstance(realmAsync).getPerson(realmAsync, (v.getHouseHolder()));
								
								if(p != null)
								{
									p.setPosition(v.getPosition());		
								}
							}
							
							realmAsync.commitTransaction();
							
							// Set only after the commit, so the wait loop stops only once the
							// position is stored.
							mbHasLocation = true;
						}
						finally
						{
							// If anything threw before the commit, the open transaction is rolled
							// back before closing.
							if (realmAsync.isInTransaction())
								realmAsync.cancelTransaction();
							realmAsync.close();
						}
					}
				}
			};

			// Shows a progress dialog while waiting up to a minute for a location fix
			class GetPositionTask extends AsyncTask<Void, Void, Void> 
			{
			    private ProgressDialog dialog = new ProgressDialog(CreateAreaDialog.this);

			    @Override
			    protected void onPreExecute() 
			    {
			        dialog.setMessage(getString(R.string.fragments_positionuhsehold_positionupdate));
			        dialog.show();
			    }

			    @Override
			    protected void onPostExecute(final Void success) 
			    {
			        try
			        {
				        // Any exception from dismissing is swallowed so that the territory save
				        // below still runs.
				        if (dialog.isShowing()) 
				        {
				            dialog.dismiss();
				        }
			        }
			        catch(Exception e)
			        {
			        }
			        
			        try
			        {
				        if(!mbHasLocation)
							Toast.makeText(CreateAreaDialog.this, getString(R.string.fragments_positionuhsehold_error_nopos), Toast.LENGTH_SHORT).show();
				        
						// The territory is saved whether or not a fix arrived, so the area is kept
						// either way.
						MinistryManager.getInstance(realm).updateTerritory(realm, mTerritory);
					}
					catch(Exception e)
					{
					}
			        
			        if(mbShouldExit)
			        	finish();
			    }
			    
			    @Override
				protected void onCancelled() 
			    {
			    	// Stops location updates so that a cancelled task gets no late callback.
			    	myLocation.stop();
			    	super.onCancelled();
			    	
					if(mbShouldExit)
						finish();
				}
			    
				@Override
				protected Void doInBackground(Void... params) 
				{
					try
					{
						Long prevTime = Calendar.getInstance().getTimeInMillis();
						
						// Checks once a second; for example, a fix that arrives at 3.2 s is seen
						// on the fourth check, about 4 s in. Without a fix the loop gives up after
						// 60000 ms.
						while(mbHasLocation == false && (Calendar.getInstance().getTimeInMillis() - prevTime) < 60000L)
						{
							Thread.sleep(1000);					
						}
					}
					catch (Exception e)
					{    
						e.printStackTrace();
					}

					return null;
				}
			
			};
			
			try 
			{
				// The progress task starts only when getLocation returns true; otherwise no wait,
				// toast or territory save happens here.
				if(myLocation.getLocation(this, locationResult, 50))
				{
					new GetPositionTask().execute();					
				}
			} 
			catch (Exception e) 
			{
				Toast.makeText(this, getString(R.string.fragments_positionuhsehold_error_nopos), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * OK calls request.proceed, which asks for the permission again; Cancel leads to
	 * showDeniedForPosition.
	 */
	void showRationaleForPosition(PermissionRequest request) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.fragments_permission_update).setCancelable(false).
		
			    setPositiveButton("OK", new DialogInterface.OnClickListener() 
			    {
			    	public void onClick(DialogInterface dialog, int id) 
			    	{
			    		request.proceed();
			    	}
			    }).
			    setNegativeButton(com.fourmob.datetimepicker.R.string.btnCancel, new DialogInterface.OnClickListener() 
			    {
			    	public void onClick(DialogInterface dialog, int id) 
			    	{
						request.cancel();
					}	
			    });
				     
		AlertDialog alert = builder.create();
		
		alert.show();
	}
	
	void showDeniedForPosition() 
	{	
		LogToSD.write("Permission denied", "WRITE_EXTERNAL_STORAGE");
		// No position is taken after a denial.
		Toast.makeText(this, getString(R.string.fragments_permission_denied), Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		// The dispatcher runs updatePosition or the denial path, depending on the grant results.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
	    // Delegate results to PermissionDispatcher
	    CreateAreaDialogPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}
	
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {  
    	// Repeats the saved-state reads from onCreate; because of the null checks, values onCreate
    	// already loaded are kept.
    	if (mTerritory == null && savedInstanceState.containsKey("Territory"))
    		mTerritory = Parcels.unwrap(savedInstanceState.getParcelable("Territory"));
    	
		if (mTerritory == null && savedInstanceState.containsKey("TerritoryID"))
		{
			mTerritoryID = savedInstanceState.getLong("TerritoryID");
			mTerritory = MinistryManager.getInstance(realm).getTerritory(mTerritoryID);
		}
		
    	if (mPreferredStreet == null && savedInstanceState.containsKey("PrefStreet"))
    		mPreferredStreet = savedInstanceState.getString("PrefStreet");
    	
    	if (mlstStreets == null && savedInstanceState.containsKey("Streets"))
    		mlstStreets = savedInstanceState.getStringArrayList("Streets");
    	
    	if (savedInstanceState.containsKey("HideAdd"))
    		mbHideAddButton = savedInstanceState.getBoolean("HideAdd");

    	if (mPosition == null && savedInstanceState.containsKey("Position"))
    		mPosition = savedInstanceState.getParcelable("Position");
        
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
		// When the territory came by id, only the id is saved, and restoring reloads it from
		// Realm.
		if (mTerritoryID == -1)
			outState.putParcelable("Territory", Parcels.wrap(mTerritory));
		else
			outState.putLong("TerritoryID", mTerritoryID);
		
    	outState.putString("PrefStreet", mPreferredStreet);
    	outState.putStringArrayList("Streets", mlstStreets);
    	
    	if (mPosition != null)
    		outState.putParcelable("Position", mPosition);

    	outState.putBoolean("HideAdd", mbHideAddButton);
    	
        super.onSaveInstanceState(outState);    
    }
    
    /**
     * Returns RESULT_OK with the territory wrapped by Parcels under the key "Territory".
     */
    private void setResult()
	{
		Intent data = new Intent();
		data.putExtra("Territory", Parcels.wrap(mTerritory));
		setResult(Activity.RESULT_OK, data);
	}
}
