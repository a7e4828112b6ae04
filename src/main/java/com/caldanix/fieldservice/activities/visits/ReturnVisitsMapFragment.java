/*
 * Shows the filtered persons as draggable, colour-coded markers on a Google map fragment and
 * passes map gestures back to the hosting activity. onAttach requires the host to implement both
 * listener interfaces and opens the Realm instance that every person lookup and the drag write
 * use; onDetach saves the camera position and closes that Realm. onCreateView computes the age
 * cutoff dates and requests the map asynchronously, and onMapReady wires the listeners and the
 * info window adapter before calling onMapInitDone on the host. markerMap links each marker to a
 * person key, so info windows, taps, drags and showOnMap all load the person through
 * MinistryManager instead of holding it. The camera position is kept in a private preferences file
 * across sessions, and the satellite flag is kept in the saved instance state.
 */
package com.caldanix.fieldservice.activities.visits;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantActivity;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.PublicConstants;
import com.caldanix.fieldservice.helpfunctions.ShareUtils;
import com.caldanix.fieldservice.helpfunctions.UIHelpers;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.VisitInfo;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.ui.ActionItem;
import com.caldanix.fieldservice.ui.MapWrapperLayout;
import com.caldanix.fieldservice.ui.OnInfoWindowElementTouchListener;
import com.caldanix.fieldservice.ui.QuickAction;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.map.GoogleMapUtils;
import com.caldanix.fieldservice.utils.map.PositionReceiver;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//the main map

public class ReturnVisitsMapFragment extends SupportMapFragment
        implements GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMarkerDragListener,
        OnMapReadyCallback
{
    /**
     * Created on the first followMyLocation(true) call and reused afterwards; it is connected only
     * while following, and is disconnected by onStop, by followMyLocation(false), or once a fix is
     * accurate enough.
     */
    private GoogleApiClient googleApiClient = null;

    // Map related private variables
    private GoogleMap mMap;
    /**
     * Bounds of every marker placed by the last createMapList run, or null when no valid person
     * had a position; setDefaultLocation centres and fits the camera on it.
     */
    private LatLngBounds mPersonBounds;
    /**
     * Restored from the saved instance state in onCreateView, and reapplied in onMapReady and
     * createMapList because the map type has to be set on each new map.
     */
    private boolean mbIsSateliteView;

    /**
     * Set by the host through setMapLayoutWrapper; it is initialised only in onMapReady, so it
     * must be set before the map is ready. The quick action menu and the info window use it as
     * their anchor.
     */
    private MapWrapperLayout mMapFrame = null;
    /**
     * Extra vertical shift, set through setOffsetY, that is added to the action bar height when
     * the quick action menu is positioned.
     */
    private int miOffsetY;
    private int miOffsetX;

    /**
     * Maps each marker to the key of its person item; it is cleared together with mMap.clear() in
     * createMapList, so it only holds markers that are currently on the map.
     */
    private HashMap<Marker, Long> markerMap = new HashMap<>();

    /**
     * Age cutoffs computed once per onCreateView relative to the current time; getMarker compares
     * visit dates against them. A fragment that stays alive keeps the old cutoffs until its view
     * is created again.
     */
    Date dateTwoWeeks;
    Date dateOneMonth;
    Date dateTwoMonths;
    Date dateOlder;

    /**
     * Host activity callbacks, assigned in onAttach and set to null in onDetach.
     */
    private OnMapFragmentListener listener;
    private OnAddPersonListener addHandler;

    /**
     * Marker tapped last, kept so updateInfoWindow and hideInfoWindow can act on its info window.
     */
    private Marker mLastMarker;

    /**
     * The more button inside the shared info window view, looked up once by setData.
     */
    private ImageView mimgMoreButton;

    /**
     * Created by setData the first time a person is rendered; getInfoContents hands it the current
     * marker so a confirmed tap knows which person to report.
     */
    private OnInfoWindowElementTouchListener mInfoButtonListener;

    /**
     * Opened in onAttach, closed in onDetach, and reopened in onMapReady if it has already been
     * closed.
     */
    Realm realm;

    /**
     * Returns null until onMapReady has run.
     */
    public GoogleMap getInternalMap(){
        return mMap;
    }

    //set the map marker person data
    private void setMarkerData(Marker marker, Long personId){
        // A later put for the same marker replaces its person key.
        markerMap.put(marker, personId);
    }

    //get the map marker person data
    private Long getMarkerData(Marker marker){
        // Returns null for a marker that has no entry, and every caller checks for that case.
        return markerMap.get(marker);
    }

    //set the offset Y to give the add person dialog
    public void setOffsetY(int offset){
        // Added to the action bar height in showQuickAction to give the menu's vertical position.
        miOffsetY = offset;
    }

    //set the map wrapper that will contain this map layout
    public void setMapLayoutWrapper(MapWrapperLayout wrapperLayout){
        // Must be called before onMapReady, because only onMapReady calls init on the wrapper.
        mMapFrame = wrapperLayout;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        //We use a mapfragment so once we get the map from this we do all the setup
        if(realm.isClosed())
            realm = Realm.getDefaultInstance();

        // Every other method either checks mMap or assumes it is set, so the map is stored before
        // any listener is registered.
        mMap = googleMap;
        // Applies the satellite flag restored in onCreateView to the new map.
        GoogleMapUtils.setMapType(getContext(), mMap, mbIsSateliteView);
        mMap.setOnInfoWindowClickListener(this);
        mMap.setOnMapLongClickListener(this);
        mMap.setOnMarkerDragListener(this);
        mMap.setOnMarkerClickListener(this);
        // The adapter inflates its popup view once and reuses it for every marker.
        mMap.setInfoWindowAdapter(new VisitInfoWindowAdapter());

        UiSettings settings = mMap.getUiSettings();
        // The built-in location button is turned off; followMyLocation moves the camera itself.
        settings.setMyLocationButtonEnabled(false);
        if (mMapFrame != null)
        {
            // Converts 59 dp to pixels for the wrapper; at density 2.0 this is (int)(118.0 + 0.5)
            // = 118.
            mMapFrame.init(mMap, getPixelsFromDp(getActivity(), 59.0f));
        }

        // Tells the host the map is usable, so calls that use mMap without a check, such as
        // setDefaultLocation and showOnMap, can follow.
        if (listener != null)
            listener.onMapInitDone();
    }

    //when we are done with the map make sure to disconnect the api client
    @Override
    public void onStop() {
        // Disconnecting also ends the location updates registered on this client; a later
        // followMyLocation(true) reconnects it, and onConnected registers them again.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
        super.onStop();
    }

    //lets the map follow the users location
    public void followMyLocation(boolean bFollow) {

        // The client is built once, on the first follow request; later calls only connect or
        // disconnect it.
        if (bFollow && googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(getActivity()).
                    addApi(LocationServices.API).
                    addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        public void onConnected(Bundle bundle) {

                            // GPS availability is read once per connection and picks the accuracy
                            // threshold used below.
                            final LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                            final boolean bHasGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                            LocationRequest lr = LocationRequest.create();
                            // Updates arrive about every 10 s at high accuracy, but never faster
                            // than one per second.
                            lr.setFastestInterval(1000);
                            lr.setInterval(10000).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, lr, new LocationListener() {
                                public void onLocationChanged(Location location) {

                                    if (location != null) {
                                        LatLng customPos = new LatLng(location.getLatitude(), location.getLongitude());
                                        // Never zooms out while following: a current zoom of 12
                                        // becomes 15, and a zoom of 17 stays 17.
                                        float newZoom = Math.max(mMap.getCameraPosition().zoom, 15.0f);
                                        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                                                .target(customPos)
                                                .zoom(newZoom)
                                                .build());

                                        mMap.animateCamera(cameraUpdate);

                                        float accuracy = location.getAccuracy();

                                        //If the GPS is attached our accuracy shall be 300
                                        if (googleApiClient != null && googleApiClient.isConnected()) {
                                            // Following ends once a fix is good enough, under 300
                                            // m with GPS enabled or under 2000 m without. For
                                            // example, an accuracy of 450 keeps updates running
                                            // with GPS on and disconnects with GPS off.
                                            if (accuracy < (bHasGPS ? 300 : 2000))
                                                googleApiClient.disconnect();
                                        }
                                    }
                                }
                            }).setResultCallback(new ResultCallback<Status>() {
                                @Override
                                public void onResult(Status result) {
                                    // Registration results are only checked for failure; a
                                    // successful registration needs no further handling.
                                    final Status status = result;
                                    if (!status.isSuccess()) {
                                        if (status.hasResolution()) {
                                            try {
                                                // Starts the system resolution dialog with request
                                                // code 42, and the result goes to the activity
                                                // passed here.
                                                status.startResolutionForResult(getActivity(), 42);
                                            } catch (IntentSender.SendIntentException e) {
                                                // A failed resolution intent is written to the log
                                                // file only.
                                                LogToSD.write("Intent failed", HelpFunctions.getStackTrace(e));
                                            }
                                        } else {
                                            // Without a resolution the failure is only logged, and
                                            // the camera does not follow.
                                            Log.e("MA", "Registering failed: " + status.getStatusMessage());
                                        }
                                    }
                                }
                            });
                        }

                        public void onConnectionSuspended(int i) {

                        }
                    }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {

                        }
                    })
                    .build();
        }

        // Three cases follow. If the client is not connected it is connected, and onConnected
        // registers updates. If following stops it is disconnected. If it is already connected,
        // the camera jumps to the last fix and keeps the current zoom.
        if (bFollow == true && googleApiClient != null && googleApiClient.isConnected() == false) {
            googleApiClient.connect();
        } else if (bFollow == false && googleApiClient != null && googleApiClient.isConnected() == true) {
            googleApiClient.disconnect();
        } else if (bFollow == true && googleApiClient != null && googleApiClient.isConnected() == true) {
            // getLastLocation can return null when no fix is available, and the camera then stays
            // where it is.
            Location pos = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

            if (pos != null) {
                LatLng customPos = new LatLng(pos.getLatitude(), pos.getLongitude());
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(customPos)
                        .build());
                mMap.animateCamera(cameraUpdate);
            }
        }

        // The blue location dot follows bFollow whatever state the client is in; before onMapReady
        // only the client part of this method has any effect.
        if (mMap != null)
            mMap.setMyLocationEnabled(bFollow);
    }

   //shows the satelite view or regular map view
    public void showSatelite(boolean bShow) {
        // Before the map exists the request is ignored and the previous flag stays unchanged.
        if (mMap != null) {
            GoogleMapUtils.setMapType(getContext(), mMap, bShow);
            mbIsSateliteView = bShow;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The Crashlytics breadcrumb is written only when Fabric has been initialised.
        if (Fabric.isInitialized()) {
            Crashlytics crashlytics = Crashlytics.getInstance();
            crashlytics.core.log("Create ReturnVisitsMap ");
        }

        try
        {
            // All four calendars start at the current time and are shifted back, so a visit made
            // 10 days ago falls after dateTwoWeeks.
            Calendar cTwoWeeks = GregorianCalendar.getInstance();
            Calendar cOneMonth = GregorianCalendar.getInstance();
            Calendar cTwoMonths = GregorianCalendar.getInstance();
            Calendar cThreeMonths = GregorianCalendar.getInstance();

            cTwoWeeks.add(Calendar.DAY_OF_MONTH, -14);
            cOneMonth.add(Calendar.MONTH, -1);
            cTwoMonths.add(Calendar.MONTH, -2);
            cThreeMonths.add(Calendar.MONTH, -3);

            dateTwoWeeks = cTwoWeeks.getTime();
            dateOneMonth = cOneMonth.getTime();
            dateTwoMonths = cTwoMonths.getTime();
            dateOlder = cThreeMonths.getTime();

            // SupportMapFragment builds the map view; getMapAsync then delivers the map to
            // onMapReady later, not during this call.
            View v = super.onCreateView(inflater, container, savedInstanceState);

            getMapAsync(this);

            // Restores the satellite flag saved by onSaveInstanceState.
            if (savedInstanceState != null)
                mbIsSateliteView = savedInstanceState.getBoolean("ShowSateliteView");

            // A transparent full-size FrameLayout is placed on top of the map view; v is cast to
            // ViewGroup, and a failed cast ends up in the catch block below.
            FrameLayout layout = new FrameLayout(getActivity());
            layout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            (((ViewGroup) v)).addView(layout,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));

            return v;
        }catch (Exception ex)
        {
            if (Fabric.isInitialized()) {
                Crashlytics crashlytics = Crashlytics.getInstance();
                crashlytics.core.log("Exception ReturnVisitsMap ");
            }
        }
        // When an exception occurs before getMapAsync, this placeholder is returned, onMapReady
        // never runs, and mMap stays null.
        return inflater.inflate(R.layout.fragment_dashboard_placeholder, container, false); //return a dummy Dashboard
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // One Realm instance is opened per attach and is released in onDetach.
        realm = Realm.getDefaultInstance();

        // Both interfaces are required; a host missing either one makes the attach fail with
        // ClassCastException.
        if (context instanceof OnMapFragmentListener) {
            listener = (OnMapFragmentListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implemenet OnMapFragmentListener");
        }

        if (context instanceof OnAddPersonListener) {
            addHandler = (OnAddPersonListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implemenet OnAddPersonListener");
        }
    }

    @Override
    public void onDetach() {

        // The camera is saved before the Realm is closed and the host references are dropped.
        saveLastPosition();

        super.onDetach();

        // Dropping the host references keeps the fragment from holding the activity after detach.
        listener = null;
        addHandler= null;

        realm.close();

        GoogleMapUtils.clearProvider();
    }

    //updates the current last marker with info
    public void updateInfoWindow(){
        if(mLastMarker != null && mLastMarker.isInfoWindowShown()){
            // The map draws an info window as a snapshot, so hiding and showing it again makes the
            // adapter run getInfoContents and read the person data again.
            mLastMarker.hideInfoWindow(); //hack to force a redraw of the content
            mLastMarker.showInfoWindow();
        }
    }

    //hides the current marker info window
    public void hideInfoWindow(){
        if(mLastMarker != null && mLastMarker.isInfoWindowShown())
            mLastMarker.hideInfoWindow();
    }

    //show this person on the map
    public void showOnMap(Person person) {

        Marker foundMarker = null;
        // Linear scan that loads the person for every marker from Realm and compares ids, stopping
        // at the first match.
        for(Map.Entry<Marker, Long> marker : markerMap.entrySet()){
            Long personRealmId = marker.getValue();
            Person personMarker = MinistryManager.getInstance(realm).getPerson(realm, personRealmId);
            if(personMarker.isSameID(person.getId())){
                foundMarker = marker.getKey();
                break;
            }
        }

        // The camera moves to the person at zoom 15 even when no marker matches, for example when
        // the person is filtered out of the list.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(person.getPosition())
                .zoom(15.0f)
                .build());

        mMap.moveCamera(cameraUpdate);

        // The info window opens only for a marker found in the scan.
        if(foundMarker != null)
            foundMarker.showInfoWindow();
    }

    //set the map to a default location
    public void setDefaultLocation(){
        //Move to specific location
        LatLng customPos = null;

        // A saved position takes priority; the bounds and the last known location are used only
        // when nothing has been saved yet.
        if(setFromSavedPos())
            return;

        if(mPersonBounds != null) {
            customPos = mPersonBounds.getCenter();
            // Fitting the camera to bounds needs the map to be laid out, so the fit waits for
            // onMapLoaded with 30 px padding, while the camera moves to the bounds centre right
            // away.
            mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mPersonBounds, 30));
                }
            });

        }else
            customPos = PositionReceiver.getLastKnownLocation(getActivity());

        if(customPos != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(customPos)
                    .zoom(15.0f)
                    .build());
            mMap.moveCamera(cameraUpdate);
        }
    }

    private static int getPixelsFromDp(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 59 dp at density 1.5 gives
        // (int)(88.5 + 0.5) = 89.
        return (int)((dp * scale) + 0.5f);
    }

    public void updateMap(){
        // Rebuilds every marker and mPersonBounds from the current filtered list.
        createMapList();
    }

    private void showQuickAction(int clickedX, int clickedY, final LatLng point){

        // The ids 2 and 3 are the ones matched in the click listener below.
        final ActionItem addItem = new ActionItem(2, getString(R.string.dashboard_action_add_person), getResources().getDrawable(R.drawable.dashboard_add_person));
        final ActionItem tagItem = new ActionItem(3, getString(R.string.dashboard_action_tag_map), getResources().getDrawable(R.drawable.map_location_tool));

        //
        //  Create quick action menu
        //
        QuickAction quickAction = new QuickAction(getActivity(), 0);
        quickAction.addActionItem(addItem);
        quickAction.addActionItem(tagItem);

        //setup the action item click listener
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction quickAction, int pos, int actionId) {
                try {
                    // Id 2 adds a person and id 3 tags a location, both at the point that was
                    // long-pressed.
                    if (actionId == 2)
                        addHandler.onAddPerson(point);
                    else if (actionId == 3)
                        addHandler.onTagPerson(point);
                }catch (Exception ex){}
            }
        });

        quickAction.setAnimStyle(5);
        // Requires the host to be a MinistryAssistantActivity with a support action bar.
        int actionBarHeight = ((MinistryAssistantActivity) getActivity()).getSupportActionBar().getHeight();

        actionBarHeight += miOffsetY;
        // Projection coordinates are relative to the map, so the action bar height and offsets are
        // added: a point at y = 400 with a 112 px bar and an offset of 20 is shown at y = 532.
        quickAction.show(mMapFrame, clickedX + miOffsetX, clickedY + actionBarHeight);

    }

    //create the markers that stands for persons on the map
    private void createMapList() {

        // Called before onMapReady this does nothing, so updateMap has to run again once the map
        // exists.
        if(mMap == null)
            return;

        // Clearing the map and markerMap together keeps the lookup table in step with the markers
        // that are visible.
        mMap.clear();
        markerMap.clear();

        // Reapplies the map type after the clear.
        GoogleMapUtils.setMapType(getContext(), mMap, mbIsSateliteView);

        // The person list and the colour mode come from the shared filtered array, so the map
        // shows the same filter as the list.
        List<ReturnVisitsTab.PersonItem> list = ReturnVisitsTab.PersonFilteredArray.getInstance(getActivity()).getPersonList();
        PublicConstants.EColorBy colorBy = ReturnVisitsTab.PersonFilteredArray.getInstance(getActivity()).getColorBy();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        boolean bHasMarkers = false;
        for(ReturnVisitsTab.PersonItem personItem : list){
            ReturnVisitsTab.PersonItem viewItem = personItem;
            // Deleted or invalid Realm objects are skipped, and so are persons without a position,
            // which are also left out of the bounds.
            if(RealmObject.isValid(viewItem.person)) { //the person is valid we only handle valid objects
                if(viewItem.person.getPosition() != null) {

                    builder.include(viewItem.person.getPosition());

                    MarkerOptions opt = new MarkerOptions();
                    opt.position(viewItem.person.getPosition());
                    opt.draggable(true);
                    // The icon resource is chosen by getMarker from the person and the colour
                    // mode.
                    opt.icon(BitmapDescriptorFactory.fromResource(getMarker(viewItem.person, colorBy)));

                    Marker marker = mMap.addMarker(opt);
                    setMarkerData(marker,  viewItem.key);

                    bHasMarkers = true;
                }
            }
        }

        // A LatLngBounds builder fails on build when nothing has been included, so the flag guards
        // the empty case.
        if(bHasMarkers)
            mPersonBounds = builder.build();
        else
            mPersonBounds = null;
    }

    //interface when clicking on map
    @Override
    public void onInfoWindowClick(Marker marker) {

        // A marker without an entry is ignored.
        Long personId = getMarkerData(marker);
        if(personId != null) {
            Person data = MinistryManager.getInstance(realm).getPerson(realm, personId);
            listener.onPersonClicked(data);
        }
    }

    //save the last position so we can set the map to it later
    private void saveLastPosition(){

        if (mMap != null) {
            try {
                // The camera target is stored as floats under the lat, lng and zoom keys that
                // setFromSavedPos reads back.
                float lat = (float)mMap.getCameraPosition().target.latitude;
                float lng = (float)mMap.getCameraPosition().target.longitude;
                float zoom = mMap.getCameraPosition().zoom;

                SharedPreferences mapPos = getActivity().getSharedPreferences("RVMapPos",
                        Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = mapPos.edit();
                editor.putFloat("lat", lat);
                editor.putFloat("lng", lng);
                editor.putFloat("zoom", zoom);
                // commit writes synchronously before returning.
                editor.commit();
            }catch (Exception ex)
            {
                // Failures are logged and never thrown, so detach and state saving still finish.
                LogToSD.write("saveLastPosition", HelpFunctions.getStackTrace(ex));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving here as well as in onDetach keeps the position even if the process ends without a
        // detach.
        saveLastPosition();
        // The key must match the one read in onCreateView.
        outState.putBoolean("ShowSateliteView", mbIsSateliteView);
    }

    //set the map position to a saved position
    private boolean setFromSavedPos(){

        SharedPreferences mapPos = getActivity().getSharedPreferences("RVMapPos",
                Context.MODE_PRIVATE);

        // All three keys are required; otherwise it returns false and setDefaultLocation falls
        // back to the bounds or the device location.
        if(mapPos.contains("lat") && mapPos.contains("lng") && mapPos.contains("zoom"))
        {
            float lat = mapPos.getFloat("lat", 0);
            float lng = mapPos.getFloat("lng", 0);
            float zoom = mapPos.getFloat("zoom", 0);

            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(new LatLng(lat, lng)).zoom(zoom)
                    .build());

            // Returns true even when mMap is null and nothing was moved, so the fallbacks are
            // skipped in that case too.
            if (mMap != null)
                mMap.moveCamera(cameraUpdate);

            return true;
        }else
            return false;
    }

    //get the marker icon for this color
    public int getMarker(Person person, PublicConstants.EColorBy colorBy)
    {
        // Each type (1, 3, any other) has its own palette, and favourite is checked before Bible
        // study, which is checked before magazine route: a type 3 person who is both favourite and
        // Bible study gets yellow.
        if(colorBy == PublicConstants.EColorBy.eColorByType)
        {
            switch (person.getType())
            {
                case 1:
                    if (person.isFavorite())
                        return R.drawable.marker_pink;
                    if (person.isBibleStudy())
                        return R.drawable.marker_grey;
                    if (person.isMagazineRoute())
                        return R.drawable.marker_red;
                    return R.drawable.marker_blue;
                case 3:
                    if (person.isFavorite())
                        return R.drawable.marker_yellow;
                    if (person.isBibleStudy())
                        return R.drawable.marker_violet;
                    if (person.isMagazineRoute())
                        return R.drawable.marker_orange;
                    return R.drawable.marker_green;
                default:
                    if (person.isFavorite())
                        return R.drawable.marker_dark_yellow;
                    if (person.isBibleStudy())
                        return R.drawable.marker_dark_grey;
                    if (person.isMagazineRoute())
                        return R.drawable.marker_dark_red;
                    return R.drawable.marker_dark_blue;
            }
        }else{
            //by age is default
            Date visitDate;
            // The date comes from the first entry in the visit info list, or from the last update
            // time when there are no visits.
            if (person.getInfo().size() > 0) {
                VisitInfo visit = person.getInfo().get(0);
                visitDate = visit.getVisitDate();
            }else
                visitDate = person.getLastUpdate();

            switch (person.getType())
            {
                case 1:
                    // Later cutoffs are checked first: a visit 10 days ago gives grey, 20 days
                    // blue, 45 days pink and 70 days red for type 1. A date exactly on a cutoff is
                    // not after it, so it drops to the older bucket.
                    if(visitDate.after(dateTwoWeeks))
                    {
                        return R.drawable.marker_grey;
                    }else if(visitDate.after(dateOneMonth))
                    {
                        return R.drawable.marker_blue;
                    }else if(visitDate.after(dateTwoMonths))
                    {
                        return R.drawable.marker_pink;
                    }else
                    {
                        return R.drawable.marker_red;
                    }
                case 3:
                    if(visitDate.after(dateTwoWeeks))
                    {
                        return R.drawable.marker_violet;
                    }else if(visitDate.after(dateOneMonth))
                    {
                        return R.drawable.marker_green;
                    }else if(visitDate.after(dateTwoMonths))
                    {
                        return R.drawable.marker_yellow;
                    }else
                    {
                        return R.drawable.marker_orange;
                    }
                default:
                    if(visitDate.after(dateTwoWeeks))
                    {
                        return R.drawable.marker_dark_grey;
                    }else if(visitDate.after(dateOneMonth))
                    {
                        return R.drawable.marker_dark_blue;
                    }else if(visitDate.after(dateTwoMonths))
                    {
                        return R.drawable.marker_dark_yellow;
                    }else
                    {
                        return R.drawable.marker_dark_red;
                    }
            }
        }
    }

    //interface shown on details window
    public interface OnMapFragmentListener {
        /**
         * onPersonClicked comes from an info window click, onPersonLongClicked from a confirmed
         * tap on the more button, and onMapInitDone from the end of onMapReady.
         */
        void onPersonClicked(Person person);
        void onPersonLongClicked(Person person);
        void onMapInitDone();
    }

    public interface OnAddPersonListener
    {
        /**
         * Both receive the long-pressed map point, chosen from the quick action menu.
         */
        void onAddPerson(LatLng location);
        void onTagPerson(LatLng location);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        //remember the last clicked marker so we can update it if needed
        mLastMarker = marker;
        // Returning false keeps the map's default reaction, which centres the marker and opens its
        // info window.
        return false; //this forces the marker to position and click marker as default action
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {

        // Stores the dragged marker's position on the person; only a person that is not managed by
        // Realm is copied back through copyToRealmOrUpdate inside RealmHelper.write. mPersonBounds
        // is not updated until the next createMapList.
        final Long personId = getMarkerData(marker);
        if(personId != null)
        {
            final Person person = MinistryManager.getInstance(realm).getPerson(realm, personId);
            person.setPosition(marker.getPosition());

            if(!RealmObject.isManaged(person))
            {
                RealmHelper.write(new RealmHelper.Writer() {
                    @Override
                    public void write() {
                        realm.copyToRealmOrUpdate(person);
                    }
                });
            }
        }
    }

    //when we long press the map in order to get an option to add or tag a location
    @Override
    public void onMapLongClick(LatLng point) {
        LogToSD.write("posFromAddressLog", "Start searching for address!");
        // An address lookup for the pressed point is started with no callback passed.
        PositionReceiver.getAddressFromLatLong(getActivity(), point, null);

        // Turns the geographic point into map pixel coordinates so the menu opens at the finger
        // position.
        Projection proj = mMap.getProjection();
        Point pos = proj.toScreenLocation(point);

        showQuickAction(pos.x, pos.y, point);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    //class shown when clicking on it
    class VisitInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        /**
         * Short weekday name in the default locale, placed in front of the default date format.
         */
        private final SimpleDateFormat dayNameFormat = new SimpleDateFormat("EE");
        /**
         * A single inflated view is shared by every marker; each render overwrites its fields.
         */
        private final View mContents;

        public VisitInfoWindowAdapter() {
            mContents = getActivity().getLayoutInflater()
                    .inflate(R.layout.popup_info_window_visit, null);
        }

        public View getInfoWindow(Marker marker) {
            // Returning null makes the map use its default window frame and ask getInfoContents
            // for the inner content.
            return null;
        }

        public View getInfoContents(Marker marker) {

            // Loads the person for this marker and fills the shared view.
            Long riId = getMarkerData(marker);
            if(riId != null)
            {
                Person person = MinistryManager.getInstance(realm).getPerson(realm, riId);
                setData(person);
            }

            // Needs mMapFrame to be set and mInfoButtonListener to exist, and setData creates the
            // listener on its first successful run.
            mMapFrame.setMarkerWithInfoWindow(marker, mContents);
            mInfoButtonListener.setMarker(marker);
            return mContents;
        }

        public void setData(final Person data){

            // For a null person the views keep the previous marker's text.
            if(data != null) {
                TextView textAddress = ((TextView) mContents.findViewById(R.id.protoName));
                TextView textName = ((TextView) mContents.findViewById(R.id.protoMessage));
                TextView textTime = ((TextView) mContents.findViewById(R.id.RVTime));
                TextView textNote = ((TextView) mContents.findViewById(R.id.lblNote));
                ImageView imgView = ((ImageView) mContents.findViewById(R.id.ccWebContents));
                TextView textNumberOfVisits = ((TextView) mContents.findViewById(R.id.RVNumberOfVisits));

                if(mimgMoreButton == null)
                    mimgMoreButton = ((ImageView) mContents.findViewById(R.id.moreButton));

                if (mInfoButtonListener == null) {
                    // The touch listener switches between the two drawables, and on a confirmed
                    // tap it loads the marker's person and reports it as a long click.
                    mInfoButtonListener = new OnInfoWindowElementTouchListener(mimgMoreButton, getResources().getDrawable(
                            R.drawable.quick_action_check_box_yellow),
                            getResources().getDrawable(R.drawable.popup_info_window_more)) {
                        @Override
                        protected void onClickConfirmed(View v, Marker marker) {

                            Long riId = getMarkerData(marker);
                            if(riId != null) {
                                Person data = MinistryManager.getInstance(realm).getPerson(realm, riId);
                                listener.onPersonLongClicked(data);
                            }
                        }
                    };

                    mimgMoreButton.setOnTouchListener(mInfoButtonListener);
                    mimgMoreButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                        }
                    });
                }

                // The apartment is appended in parentheses only to a non-empty address: address X
                // with apartment 3 gives "X (3)".
                String address = data.getAddress();
                if (address != null && address.length() > 0) {
                    if (data.getApartment() != null && data.getApartment().length() > 0)
                        address += " (" + data.getApartment() + ")";
                }
                String name = data.getName();

                // The name takes the main line; without a name the address moves into it, and the
                // separate address line is shown only when both are present.
                if (name != null && name.length() > 0) {
                    textName.setText(name);
                    textName.setVisibility(View.VISIBLE);
                } else if (address != null && address.length() > 0) {
                    textName.setText(address);
                    textName.setVisibility(View.VISIBLE);
                } else {
                    textName.setVisibility(View.GONE);
                }
                if (name != null && name.length() > 0 && address != null && address.length() > 0) {
                    textAddress.setText(address);
                    textAddress.setVisibility(View.VISIBLE);
                }else
                    textAddress.setVisibility(View.GONE);

                // The date comes from the first visit info entry and is shown as weekday plus
                // date, or "N/A" when there is none.
                Date visitDate = null;
                if (data.getInfo() != null && data.getInfo().size() > 0) {
                    VisitInfo visit = data.getInfo().get(0);
                    visitDate = visit.getVisitDate();
                }

                if (visitDate != null)
                {
                    Date date = visitDate;
                    String dateString = dayNameFormat.format(date) + " " + DateFormat.getDateInstance().format(date);
                    textTime.setText(dateString);
                }
                else
                    textTime.setText("N/A");

                // Shows the number of visits; if the info list is null, the text from the previous
                // marker stays.
                if(data.getInfo() != null)
                    textNumberOfVisits.setText(String.format("%d", data.getInfo().size()));

                if (data.getInfo() != null && data.getInfo().size() > 0) {
                    VisitInfo lastVisit = data.getInfo().get(0);
                    // The note is the first visit's text; when that is blank, the visit type text
                    // is used, and otherwise the note is empty.
                    String noteText = lastVisit.toString();
                    if (noteText.trim().length() > 0) {
                        textNote.setText(noteText);
                    } else {
                        if (lastVisit.hasVisitType()) {
                            textNote.setText(ShareUtils.visitTypeToText(getActivity(), lastVisit.getVisitType()));
                        } else {
                            textNote.setText("");
                        }
                    }
                } else {
                    textNote.setText("");
                }
                // The picture depends on the person and comes from UIHelpers.
                int imgId = UIHelpers.getHouseholderImage(data); //get the correct image
                imgView.setImageResource(imgId);
            }
        }
    }
}
