/*
 * Shows one person's saved position as a draggable marker on a Google map and lets the user move
 * it. onCreate reads the Person from saved state or the launching intent, wires the two checkboxes
 * and then requests the map, so onMapReady sees the person and satellite flag set in onCreate.
 * Dropping the marker runs onMarkerDragEnd, which writes the new position into the person and its
 * first matching visit and returns the person as the activity result. Satellite switching goes
 * through PersonMapDialogPermissionsDispatcher, which calls back into setMapType,
 * showRationaleForPosition or showDeniedForPosition.
 */
package com.caldanix.fieldservice.activities.visits;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantActivity;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.map.GoogleMapUtils;
import com.caldanix.fieldservice.utils.map.PositionReceiver;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

public class PersonMapDialog extends MinistryAssistantActivity implements OnMarkerDragListener, OnMapReadyCallback
{
    SupportMapFragment mMapFragment;

    private GoogleMap mMap;

	private Person person;
    /**
     * Satellite view flag: restored from saved state, changed by the GPS checkbox, and applied
     * when the map is ready and in setMapType.
     */
    boolean mbIsSatelite;

	public PersonMapDialog()
	{
		super(R.layout.personmap);
	}

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        System.setProperty("http.agent", "Ministry Assistant");
        mMap = googleMap;
        mMap.setOnMarkerDragListener(this);

        //because we request position ourselfs
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

	    // setMapType does nothing while mMap is null, so the flag is applied here once the map
	    // exists.
	    GoogleMapUtils.setMapType(this, mMap, mbIsSatelite);

        // Without a stored position no marker is added and the camera stays where the map starts.
        if (person.getPosition() != null) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(person.getPosition());
            // Draggable so the user can reposition it; the drop is handled in onMarkerDragEnd.
            markerOptions.draggable(true);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(getHouseholderImage(person)));
            mMap.addMarker(markerOptions);
        }

        // a camera position needs a target
        if (person.getPosition() != null) {
            final CameraUpdate cameraPosition = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(person.getPosition()).zoom(15).build());
            mMap.moveCamera(cameraPosition);
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// When the base class sets mbRestart, setup stops here and no map is requested.
		if (mbRestart) {
			return;
        }

		mMapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.personMapFragment);

		Intent intent = getIntent();
		// Saved state wins over the intent extra, so a person moved before a rotation keeps the
		// new position instead of the one it was launched with.
		if (savedInstanceState != null && savedInstanceState.containsKey("Person")) {
			person = savedInstanceState.getParcelable("Person");
        }
		else if (intent != null && intent.hasExtra("Person")) {
			person = intent.getParcelableExtra("Person");
        }

        final CheckBox chGps = ((CheckBox)findViewById(R.id.chMapGps));
        final CheckBox chLoc = ((CheckBox)findViewById(R.id.chMyLocation));

        if (savedInstanceState != null) {
            // Only saved state carries the flag; a fresh start leaves it false.
            mbIsSatelite = savedInstanceState.getBoolean("ShowSateliteView");
        }

        chGps.setOnCheckedChangeListener(new OnCheckedChangeListener() {
             public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
             {
                 //remember checked state
                 mbIsSatelite = isChecked;

                 // The map type change goes through the permission check: with location
                 // permissions held setMapType runs at once, otherwise only after the user grants
                 // them.
                 PersonMapDialogPermissionsDispatcher.setMapTypeWithPermissionCheck(PersonMapDialog.this);
             }
        });

        chLoc.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Before onMapReady there is no map to change, so the toggle is ignored.
                if (mMap == null)
                    return;

                //no real permission check needed.
                //But we have to ensure we not get an exception
                if (PermissionUtils.hasSelfPermissions(PersonMapDialog.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Without the permission the my-location layer is left as is, but the camera
                    // below still moves to the last known fix.
                    mMap.setMyLocationEnabled(isChecked);
                }

                if (isChecked) {
                    // Can be null when no fix is known; then the camera stays put.
                    LatLng latLng = PositionReceiver.getLastKnownLocation(PersonMapDialog.this);
                    if (latLng != null) {
                        final CameraUpdate cameraPosition = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                                .target(latLng).zoom(15).build());
                        mMap.animateCamera(cameraPosition);
                    }
                }
            }
        });
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	    // set title
		if (person.getName()==null || person.getName().length()==0)
            getSupportActionBar().setTitle(person.getAddress());
		else
            getSupportActionBar().setTitle(person.getName());

        // Requested last so person and mbIsSatelite are set before onMapReady reads them.
        mMapFragment.getMapAsync(this);
	}

    void setMapType()
    {
        // Called by the dispatcher; while the map is not ready this is a no-op and onMapReady
        // applies the flag later.
        if (mMap!=null)
            GoogleMapUtils.setMapType(this, mMap, mbIsSatelite);
    }
	
	/**
	 * Maps Person.getType() to a marker drawable: 0 woman, 1 and 2 man, 3 couple, 4 unknown; a
	 * null person or any other type, for example 7, keeps the sign_man default.
	 */
	protected int getHouseholderImage(final Person person)
	{
    	int icon = R.drawable.sign_man;
    	if (person != null)
    	{
            switch (person.getType())
            {
                case 0:
                    icon = R.drawable.sign_woman;
                    break;
                case 1:
                case 2:
                    icon = R.drawable.sign_man;
                    break;
                case 3:
                    icon = R.drawable.sign_couple;
                    break;
                case 4:
                    icon = R.drawable.sign_unknown;
                    break;
                default:
                    break;
            }
    	}
    	return icon;
	}
	
	// for rotation change
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Stores the possibly dragged person so onCreate restores it ahead of the intent extra.
		outState.putParcelable("Person", person);
		super.onSaveInstanceState(outState);

        // Read back in onCreate under the same ShowSateliteView key.
        outState.putBoolean("ShowSateliteView", mbIsSatelite);
	}

	public void onMarkerDrag(Marker marker)
	{
	}
	
	public void onMarkerDragEnd(Marker marker)
	{
        if (person != null) {
			// Updates the in-memory person that is returned to the caller below.
			person.setPosition(marker.getPosition());
			// Only the first visit whose houseHolder equals the person id is moved; any other
			// visits for the same person keep their old position.
			final Visit visit = realm.where(Visit.class).equalTo("houseHolder", person.getId()).findFirst();
			if (visit != null)
				visit.setPosition(marker.getPosition());
        }
		
		Intent intent = new Intent();
		intent.putExtra("Person", person);
		// Set on every drop, so the last drop is the result the caller receives when the activity
		// finishes; if the marker is never dragged no result is set here.
		setResult(RESULT_OK, intent);
	}

	public void onMarkerDragStart(Marker marker)
	{
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            // The Up arrow closes the screen; the item is still passed on to the base class.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    void showRationaleForPosition(final PermissionRequest request)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Not cancelable, so the user must pick OK, which asks the system for the permissions, or
        // Cancel, which ends in showDeniedForPosition.
        alertDialogBuilder.setMessage(R.string.positionPermissionNeeded).setCancelable(false).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        request.proceed();
                    }
                }).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                request.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    void showDeniedForPosition() {
        // Reached when the request is refused or the rationale is cancelled; setMapType is not
        // called.
        LogToSD.write("Permission denied", "ACCESS_FINE_LOCATION");
        Toast.makeText(this, getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to the dispatcher, which acts only on its own request code.
        PersonMapDialogPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onDestroy()
    {
        // Clears the GoogleMapUtils provider state before the base teardown runs.
        GoogleMapUtils.clearProvider();
        super.onDestroy();
    }
}
