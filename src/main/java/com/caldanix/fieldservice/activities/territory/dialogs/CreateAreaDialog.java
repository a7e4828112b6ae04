/*
 * Lets the user add areas to a territory and hands the territory back to the caller as the
 * activity result. Each area is stored as a street flagged as an area, with one address built from
 * the number field; the first visit of that address gets the caller's position. The territory
 * comes from saved state or the intent, either as a parcel or as an id looked up through
 * MinistryManager. When the tag box is checked, the new visit goes through
 * CreateAreaDialogPermissionsDispatcher to updatePosition. There a background wait stores a found
 * location on the visit and its householder, saves the territory, and finishes the activity if
 * mbShouldExit is set.
 */
package com.caldanix.fieldservice.activities.territory.dialogs;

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
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantDialogActivity;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.map.MyLocation;
import com.caldanix.fieldservice.utils.map.PositionReceiver;
import com.caldanix.fieldservice.utils.map.PositionUtils;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Calendar;

import permissions.dispatcher.PermissionRequest;

public class CreateAreaDialog extends MinistryAssistantDialogActivity
{
	private EditText medtAreaNumber;
	private AutoCompleteTextView medtAreaName;
	private CheckBox mTagCheck;
	/**
	 * Visit whose position updatePosition fills in; it is assigned right before each permission
	 * check, so it always refers to the most recently added area.
	 */
	Visit mVisitToUpdate = null;
	
	private Territory mTerritory;
	/**
	 * -1 means the territory arrived as a parcel (or not at all); any other value is the id it was
	 * loaded by, and onSaveInstanceState saves the territory in the matching form.
	 */
	private long mTerritoryID;
	private String mPreferredStreet;
        private ArrayList<String> mlstStreets;
	private boolean mbHideAddButton;
	/**
	 * Set when Create or the back prompt added an area; the position task then finishes the
	 * activity after saving.
	 */
	private boolean mbShouldExit;
	
	/**
	 * Volatile because the location callback sets it while the background task's thread polls it.
	 */
	volatile boolean mbHasLocation = false;
	/**
	 * Caller-supplied position; when present, every new visit gets it and the tag check box is
	 * hidden.
	 */
	private LatLng mPosition = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// When the base class's mbRestart flag is set, none of the state or views below are set
		// up.
		if(mbRestart)
			return;
		
		// Reset before reading the sources below, so a territory delivered as a parcel keeps -1
		// and is saved as a parcel again.
		mTerritoryID = -1;
		
		Intent intent = getIntent();
		
		// Saved state wins over the intent. Each value is taken only while still null, except
		// HideAdd, which is read whenever the key is present.
		if(savedInstanceState != null)
		{
			if(mTerritory == null && savedInstanceState.containsKey("Territory"))
				mTerritory = savedInstanceState.getParcelable("Territory");
			
			if(mTerritory == null && savedInstanceState.containsKey("TerritoryID"))
			{
				mTerritoryID = savedInstanceState.getLong("TerritoryID");
				mTerritory = MinistryManager.getInstance(realm).getTerritory(mTerritoryID);
			}
			
			if( mPreferredStreet == null && savedInstanceState.containsKey("PrefStreet"))
				mPreferredStreet = savedInstanceState.getString("PrefStreet");		

			if( mlstStreets == null && savedInstanceState.containsKey("Streets"))
				mlstStreets = savedInstanceState.getStringArrayList("Streets");			
			
			if(savedInstanceState.containsKey("HideAdd"))
				mbHideAddButton = savedInstanceState.getBoolean("HideAdd");	
			
			if( mPosition == null && savedInstanceState.containsKey("Position"))
				mPosition = savedInstanceState.getParcelable("Position");		
		}
		else
		{
			if(mTerritory == null && intent.hasExtra("Territory"))
				mTerritory = intent.getParcelableExtra("Territory");
			
			if(mTerritory == null && intent.hasExtra("TerritoryID"))
			{
				mTerritoryID = intent.getLongExtra("TerritoryID", -1);
				mTerritory = MinistryManager.getInstance(realm).getTerritory(mTerritoryID);
			}
			
			if(intent.hasExtra("PrefStreet") && mPreferredStreet == null)
				mPreferredStreet = intent.getStringExtra("PrefStreet");	
			
			if(intent.hasExtra("Streets") && mlstStreets == null)
				mlstStreets = intent.getStringArrayListExtra("Streets");
			
			if(intent.hasExtra("HideAdd"))
				mbHideAddButton =  intent.getBooleanExtra("HideAdd",false);

			if(intent.hasExtra("Position") && mPosition == null)
				mPosition = intent.getParcelableExtra("Position");
		}
		
		mbShouldExit = false;
		
		setContentView(R.layout.createareadialog);
		
		
		medtAreaNumber = (EditText) findViewById(R.id.edtAreaNumber);
		medtAreaName = (AutoCompleteTextView) findViewById(R.id.edtAreaName);
		mTagCheck = (CheckBox) findViewById(R.id.checkTag);
		
		ImageButton btnAdd = (ImageButton)findViewById(R.id.btnAddAddress);
		btnAdd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With no number typed, the Add button does nothing.
				if(medtAreaNumber.getText().toString().length() == 0)
					return;
				
				// The Add button creates the area and saves the territory at once, then clears the
				// number for the next entry. The dialog stays open and mbShouldExit stays false.
				Street st = new Street();
				st.setToArea();
				st.setStreetName(medtAreaName.getText().toString());
				Address ad = new Address(medtAreaNumber.getText().toString(), 2);
				ad.getVisits().get(0).setPosition(mPosition);
				st.addAddress(ad);
				mTerritory.addStreet(realm,st, 2);
				medtAreaNumber.setText("");
				
				MinistryManager.getInstance(realm).updateTerritory(realm,mTerritory);
				
				// When tagging, the territory is saved again after the position wait ends.
				if(mTagCheck.isChecked())
				{
					mVisitToUpdate = ad.getVisits().get(0);
					CreateAreaDialogPermissionsDispatcher.updatePositionWithPermissionCheck(CreateAreaDialog.this);
				}
			}
		});
		
		if(mbHideAddButton)
			btnAdd.setVisibility(View.GONE);
		
		// A known position already tags each new visit, so locating again is not offered.
		if(mPosition != null)
			mTagCheck.setVisibility(View.GONE);
		
		medtAreaName.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
			}
		});
		// Suggestions from mlstStreets appear after one typed character.
		medtAreaName.setThreshold(1);
		
        Button btn = (Button)findViewById(R.id.btnCreate);
        btn.setOnClickListener(new View.OnClickListener() {
 
            @Override
            public void onClick(View v) {
                // The result is set before any area is added, so the caller gets the territory on
                // every Create path.
                setResult();
            	if(medtAreaNumber.getText().toString().length() > 0)
                {
            		Street st = new Street();
					st.setToArea();
					st.setStreetName(medtAreaName.getText().toString());
					Address ad = new Address(medtAreaNumber.getText().toString(), 2);
					ad.getVisits().get(0).setPosition(mPosition);
					st.addAddress(ad);
					mTerritory.addStreet(realm,st, 2);
            		// The territory is not saved through MinistryManager here. When tagging, the
            		// position task saves it and then finishes because of this flag.
            		mbShouldExit = true;
            		
            		if(mTagCheck.isChecked())
            		{
            			mVisitToUpdate = ad.getVisits().get(0);
            			CreateAreaDialogPermissionsDispatcher.updatePositionWithPermissionCheck(CreateAreaDialog.this);
            		}	
					
                }
            	else if(mTagCheck.isChecked())
            	{
                	finish();
            	}
            	
            	if(!mTagCheck.isChecked())
            		finish();
            }
        });
        
        Button btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
 
            @Override
            public void onClick(View v) {
            	finish();
            }
            
        });
        
        if(mlstStreets != null)
        {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, mlstStreets);
            medtAreaName.setAdapter(adapter);
        }
		
        // Lets see if we can find a street name to pre-fill
     	String strFoundStreetName = PositionReceiver.getFoundAddressNumber();
     	String strFoundStreet = PositionReceiver.getFoundStreet();
     	
     	// The found street only replaces a preferred street that is absent or empty.
     	if(strFoundStreet != null && (mPreferredStreet == null || mPreferredStreet.length() == 0))
     		mPreferredStreet = strFoundStreet;
        
		if(mPreferredStreet != null && mPreferredStreet.length() > 0)
		{
			medtAreaName.setText(mPreferredStreet);
			
			// The name is already filled, so input goes to the number.
			medtAreaNumber.requestFocus();
		}
		
		// A list created here is not attached to the name field's adapter, which was only built
		// for a non-null list; it still reaches the saved state.
		if(mlstStreets == null && strFoundStreet != null)
		{
			mlstStreets = new ArrayList<String>();
			mlstStreets.add(strFoundStreet);
		}
		else if(strFoundStreet != null && !mlstStreets.contains(strFoundStreet))
			mlstStreets.add(strFoundStreet);
		
		if(strFoundStreetName != null)
		{
			medtAreaNumber.setText(strFoundStreetName);
		}
	}
	
	/**
	 * Back with a typed number asks whether to save it. Yes adds the area as Create does, No just
	 * returns the result; both end the activity. Back with an empty number sets the result and
	 * lets the default handling close the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(medtAreaNumber.getText().toString().length() > 0)
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setMessage(getString(R.string.strSaveChanges)).setCancelable(false)
				.setPositiveButton(getString(R.string.strYes), new DialogInterface.OnClickListener()
				   {
					   public void onClick(DialogInterface dialog, int id)
					   {
						   Street st = new Street();
							st.setToArea();
							st.setStreetName(medtAreaName.getText().toString());
							Address ad = new Address(medtAreaNumber.getText().toString(), 2);
							ad.getVisits().get(0).setPosition(mPosition);
							st.addAddress(ad);
							mTerritory.addStreet(realm,st, 2);
							// So that, when tagging, the position task finishes the activity after
							// saving.
							mbShouldExit = true;
					   		setResult();
					   		
					   		if(mTagCheck.isChecked())
					   		{
					   			mVisitToUpdate = ad.getVisits().get(0);
					   			CreateAreaDialogPermissionsDispatcher.updatePositionWithPermissionCheck(CreateAreaDialog.this);
					   		}
					   		else
					   			finish();
					   }
				   })
				    .setNegativeButton(getString(R.string.strNo), new DialogInterface.OnClickListener()
				    {
				               public void onClick(DialogInterface dialog, int id)
				               {
				            	   setResult();
				            	   finish();
				               }
				    });
				AlertDialog alertDialog = alert.create();
				alertDialog.show();
				// Consuming the key keeps the activity open until a prompt button is chosen.
				return true;
			}
			else
				setResult();
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Requires mVisitToUpdate to be set. With GPS disabled, it shows the alert, saves the area
	 * without a position and never finishes the activity.
	 */
	void updatePosition()
	{
		// The id is captured so the callback can look the visit up in its own Realm instance
		// instead of using mVisitToUpdate, which serves only while the visit is not stored yet.
		final long visitId = mVisitToUpdate.getId();
		final Visit visitToUpdate = mVisitToUpdate;
		final MyLocation myLoc = new MyLocation();
		
		// Cleared so a success from an earlier lookup cannot end this wait early.
		mbHasLocation = false;
		
		final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) 
		{
			PositionUtils.buildAlertMessageNoGps(this);
			// The area is kept even though no position can be taken now.
			MinistryManager.getInstance(realm).updateTerritory(realm,mTerritory);
			// Clears the number just as the Add button does.
			medtAreaNumber.setText("");
		}
		else
		{
			// The callback writes with its own default Realm instance, opened and closed inside
			// it, and not the activity's realm field.
			MyLocation.LocationResult locationResult = new MyLocation.LocationResult()
			{
			    @Override
			    public void gotLocation(Location location)
			    {
			    	// A null location writes nothing, so mbHasLocation stays false and the wait
			    	// runs its full minute.
			    	if(location != null)
			    	{
			    		Realm r = Realm.getDefaultInstance();
			    		try
			    		{
			    			r.beginTransaction();
					    	Visit visit = r.where(Visit.class).equalTo("id",visitId).findFirst();
					    	
					    	// Not stored yet: the in-memory visit is saved with the territory later.
					    	if(visit == null)
					    		visit = visitToUpdate;

					    	visit.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
					    	
				    		// A householder id of 0 means none; otherwise the person gets the same
				    		// position as the visit.
				    		if(visit.getHouseHolder() != 0)
				    		{
				    			Person person = MinistryManager.getInstance(r).getPerson(r, visit.getHouseHolder());
				    			
				    			if(person != null)
				    				person.setPosition(visit.getPosition());
				    		}
				    		
				    		r.commitTransaction();
				    		
				    		// Set only after the commit, so the waiting task sees success only
				    		// once the position is written.
				    		mbHasLocation = true;
			    		}
			    		finally
			    		{
			    			// If anything threw before the commit, the open transaction is rolled
			    			// back; the instance is closed in every case.
			    			if(r.isInTransaction())
			    				r.cancelTransaction();
			    			r.close();
			    		}
			    	}
			    }
			};
			
			try
			{
				// The wait task starts only when getLocation returns true; on false nothing more
				// happens here, so the territory is not saved and the activity is not finished by
				// this method.
				if(myLoc.getLocation(this, locationResult, 50))
				{
		            class GetPositionTask extends AsyncTask<Void, Void, Void>
		            {
		            	// progress dialog shown while waiting for a position
		            	private ProgressDialog dialog;

		            	public GetPositionTask()
		            	{
		            		// The progress dialog is created on the thread that constructs the
		            		// task, before execute.
		            		this.dialog = new ProgressDialog(CreateAreaDialog.this);
		            	}

		            	@Override
		            	protected void onPreExecute()
		            	{   
		            		this.dialog.setMessage(getString(R.string.strFindingPosition));
		            		this.dialog.show();
		            	}

		            	/**
		            	 * Closes the progress dialog, tells the user if no position was found,
		            	 * saves the territory and exits if requested.
		            	 */
		            	@Override
		            	protected void onPostExecute(Void unused)
		            	{
		            		// closing dialog
		            		try {
		            			// Dismissal errors are ignored, so the save below still runs.
		            			if(this.dialog.isShowing())
		            				this.dialog.dismiss();
		            		} catch (Exception e) {
		            		}

		            		try {
		            			// The territory is saved whether or not a position was found; only
		            			// the toast tells the two cases apart.
		            			if(!mbHasLocation)
		            				Toast.makeText(CreateAreaDialog.this, getString(R.string.strFindingPositionFailed), Toast.LENGTH_SHORT).show();
		            			
			            		MinistryManager man = MinistryManager.getInstance(realm);
			            		man.updateTerritory(realm,mTerritory);
		            		} catch (Exception e) {
		            		}
		            		
		            		if(mbShouldExit)
		            			finish();
		            	}
		            	
		            	/**
		            	 * Stops the location lookup and exits if requested.
		            	 */
		            	@Override
		            	protected void onCancelled()
		            	{
		            		// Stops the location lookup so the callback no longer fires for this
		            		// request.
		            		myLoc.stop();
		            		super.onCancelled();
		            		
		            		if(mbShouldExit)
		            			finish();
		            	}

		            	/**
		            	 * Waits up to a minute for a position to be found.
		            	 */
		            	@Override
		            	protected Void doInBackground(Void... unused)
		            	{
		            		try
		            		{
		            			Long timestamp = Calendar.getInstance().getTimeInMillis();
		            			
		            			// Polls once per 1000 ms for up to 60000 ms. Example: a location
		            			// arriving at 12.3 s is seen at the check near 13 s, while no
		            			// location ends the loop after about 60 s.
		            			while(!mbHasLocation && ((Calendar.getInstance().getTimeInMillis() - timestamp) < 60000))
		            				Thread.sleep(1000);
		            		}
		            		catch(Exception e)
		            		{
		            			e.printStackTrace();
		            		}
		            		return null;
		            	}
		            }
		            
		            new GetPositionTask().execute();
				}
			}
			catch (Exception e)
			{
				// An exception while starting the lookup only shows the failure toast; the
				// territory is not saved here.
				Toast.makeText(CreateAreaDialog.this, getString(R.string.strFindingPositionFailed), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * OK lets the dispatcher request the permissions again; Cancel leads to showDeniedForPosition.
	 */
	void showRationaleForPosition(final PermissionRequest request ) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(R.string.positionPermissionNeeded).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						request.proceed();
					}
				})
				.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						request.cancel();
					}
				});
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	/**
	 * Logs and informs the user. The area was already added to the territory and the visit keeps
	 * the position it had.
	 */
	void showDeniedForPosition()
	{
		LogToSD.write("Permission denied", "ACCESS_FINE_LOCATION");
		Toast.makeText(this, getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarded so the dispatcher can run updatePosition once the permission is granted.
		CreateAreaDialogPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}
	
	/**
	 * Mirrors the saved-state branch of onCreate. The null checks keep any value onCreate has
	 * already set.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		if(mTerritory == null && savedInstanceState.containsKey("Territory"))
			mTerritory = savedInstanceState.getParcelable("Territory");
		
		if(mTerritory == null && savedInstanceState.containsKey("TerritoryID"))
		{
			mTerritoryID = savedInstanceState.getLong("TerritoryID");
			mTerritory = MinistryManager.getInstance(realm).getTerritory(mTerritoryID);
		}
		
		if( mPreferredStreet == null && savedInstanceState.containsKey("PrefStreet"))
			mPreferredStreet = savedInstanceState.getString("PrefStreet");
		
		if( mlstStreets == null && savedInstanceState.containsKey("Streets"))
			mlstStreets = savedInstanceState.getStringArrayList("Streets");
		
		if(savedInstanceState.containsKey("HideAdd"))
			mbHideAddButton = savedInstanceState.getBoolean("HideAdd");	
		
		if( mPosition == null && savedInstanceState.containsKey("Position"))
			mPosition = savedInstanceState.getParcelable("Position");		
		
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// An id is saved when the territory was loaded by one, so it is reloaded through
		// MinistryManager on restore.
		if(mTerritoryID == -1)
			outState.putParcelable("Territory", mTerritory);
		else
			outState.putLong("TerritoryID", mTerritoryID);
		
		outState.putString("PrefStreet", mPreferredStreet);
		outState.putStringArrayList("Streets", mlstStreets);
		
		// Position is saved only when present, which keeps the restore null checks working.
		if(mPosition != null)
			outState.putParcelable("Position", mPosition);
		
		outState.putBoolean("HideAdd", mbHideAddButton);
		
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Packs mTerritory under "Territory" with RESULT_OK. The Cancel button never calls it.
	 */
	private void setResult()
	{
		Intent resultIntent = new Intent();
		
		resultIntent.putExtra("Territory", mTerritory);

		setResult(RESULT_OK, resultIntent);
	}
}
