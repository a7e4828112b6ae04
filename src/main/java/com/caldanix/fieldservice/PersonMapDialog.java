/*
 * Shows one person's stored position as a draggable marker on a Google map and hands the moved
 * position back to the caller. onCreate restores the person and satellite flag, wires two
 * checkboxes and requests the map asynchronously, and onMapReady then places the marker and
 * camera. Each finished drag writes the new position into the person and sets an OK result
 * carrying it. Satellite toggling goes through a location-permission dispatcher before the map
 * type is applied.
 */
package com.caldanix.fieldservice;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMarkerDragListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.caldanix.fieldservice.helpfunctions.GoogleMapUtils;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.PositionHelper;
import com.caldanix.fieldservice.internal.Person;
import com.caldanix.fieldservice.ui.MinistryAssistantActivity;

import org.parceler.Parcels;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

public class PersonMapDialog extends MinistryAssistantActivity implements OnMarkerDragListener, OnMapReadyCallback {

	/**
	 * Kept across recreation through onSaveInstanceState and applied when the map becomes ready
	 * and on each checkbox change.
	 */
	boolean mbIsSatelite;
	SupportMapFragment mMapFragment;
	
	private Person person;

	/**
	 * Stays null until onMapReady runs; the location checkbox and setMapType both check for this.
	 */
	private GoogleMap mMap;
	
	public PersonMapDialog() {
		super(R.layout.map_dialog);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        
        mMap.setOnMarkerDragListener(this);
        
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        // Applies the restored flag here, because a toggle made before the map existed was skipped
        // by setMapType.
        GoogleMapUtils.setMapType(this, mMap, mbIsSatelite);
		
		if (person.getPosition() != null) {
            MarkerOptions markerOpt = new MarkerOptions();
            markerOpt.position(person.getPosition());
            // Draggable so that onMarkerDragEnd can write a new position back.
            markerOpt.draggable(true);
            markerOpt.icon(BitmapDescriptorFactory.fromResource(getHouseholderImage(person)));
            mMap.addMarker(markerOpt);
		}

        // A camera position needs a target, so without a stored position the camera stays put.
        if (person.getPosition() != null) {
            CameraPosition cp = new CameraPosition.Builder()
            .target(person.getPosition())
            .zoom(15f)
            .build();
            CameraUpdate cuCp = CameraUpdateFactory.newCameraPosition(cp);
            mMap.moveCamera(cuCp);
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When the inherited mbRestart flag is set, setup stops here and no map is requested.
		if (mbRestart) return;
		
		mMapFragment =  (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		
        Intent intent = getIntent();
        
        // Saved state wins over the intent, so a position changed by dragging survives recreation
        // instead of resetting to the one first passed in.
        if (savedInstanceState != null && savedInstanceState.containsKey("Person")) {
        	person = Parcels.unwrap(savedInstanceState.getParcelable("Person"));
        } else if (intent != null && intent.hasExtra("Person")) {
            person = Parcels.unwrap(intent.getParcelableExtra("Person"));
        }
        
        CheckBox CB = (CheckBox) findViewById(R.id.checkBox_Map_ShowSatelite);
        CheckBox CBLocation = (CheckBox) findViewById(R.id.checkBox_Map_MyLocation);
        
        if (savedInstanceState != null) {
        	mbIsSatelite = savedInstanceState.getBoolean("ShowSateliteView");
        }
        
        CB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mbIsSatelite = isChecked;
				// The flag is stored first so setMapType, whether it runs now or after a later
				// grant, reads the new value.
				PersonMapDialogPermissionsDispatcher.setMapTypeWithPermissionCheck(PersonMapDialog.this);
			}
		});
        CBLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Before onMapReady there is no map to update, so the toggle is ignored.
				if (mMap == null) return;
				
				// The my-location layer changes only with location permission held, but the camera
				// move below still runs whenever a last known location exists.
				if (PermissionUtils.hasSelfPermissions(PersonMapDialog.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
					mMap.setMyLocationEnabled(isChecked);
				}
				
				if (isChecked) {
		            LatLng loc = PositionHelper.getLastKnownLocation(PersonMapDialog.this);
		            
		            if (loc != null) {
		                CameraPosition cp = new CameraPosition.Builder()
				        .target(loc)
				        .zoom(15f)
				        .build();
				        CameraUpdate cuCp = CameraUpdateFactory.newCameraPosition(cp);
				        mMap.animateCamera(cuCp);
		            }
				}
			}
		});
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // A null or empty name falls back to the address as the title.
        if (person.getName() == null || person.getName().length() == 0) {
        	getSupportActionBar().setTitle(person.getAddress());
        } else {
        	getSupportActionBar().setTitle(person.getName());
        }
        
        mMapFragment.getMapAsync(this);
	}
	
	void setMapType() {
		if (mMap != null) GoogleMapUtils.setMapType(this, mMap, mbIsSatelite);
	}

	/**
	 * Type 0 gives the publisher marker, type 3 the pin, and any other type or a null person the
	 * default marker.
	 */
	protected int getHouseholderImage(Person person) {
		int resId = R.drawable.marker_other;
		if (person != null) {
			switch (person.getType()) {
				case 0:
					resId = R.drawable.marker_other_publisher;
					break;
				case 3:
					resId = R.drawable.marker_pin;
					break;
			}
		}
		return resId;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Written under the same keys onCreate reads back.
		outState.putParcelable("Person", Parcels.wrap(person));
		super.onSaveInstanceState(outState);
		outState.putBoolean("ShowSateliteView", mbIsSatelite);
	}
	
	@Override
	public void onMarkerDragEnd(Marker marker) {
		if (person != null) {
			person.setPosition(marker.getPosition());
		}
        // Each drag end replaces the result, so the caller sees the last position; before any drag
        // no result is set.
        Intent result = new Intent();
    	result.putExtra("Person", Parcels.wrap(person));
		setResult(Activity.RESULT_OK, result);
	}

	@Override
	public void onMarkerDrag(Marker marker) {
		/* do nothing */
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
		/* do nothing */
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    case android.R.id.home:
	        // With no break, the call still falls through to super after finishing.
	        finish();
	    }
	    return super.onOptionsItemSelected(item);
	}

	/**
	 * Shown by the dispatcher when a rationale is due; it cannot be dismissed without a choice, so
	 * the user picks OK to ask again or Cancel to report denial.
	 */
	void showRationaleForPosition(final PermissionRequest request) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.permission_rationale_position)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						request.proceed();
					}
				}).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						request.cancel();
					}
		});
		AlertDialog alert = builder.create();

		alert.show();
	}

	void showDeniedForPosition() {
		LogToSD.write("Permission denied", "ACCESS_FINE_LOCATION");
		Toast.makeText(this, getString(R.string.permission_position_denied), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	// Passes the result on so a satellite toggle waiting for permission can complete.
    	PersonMapDialogPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	@Override
	protected void onDestroy() {
		GoogleMapUtils.clearProvider();
		super.onDestroy();
	}
}
