/*
 * Lets the user draw a territory outline on a Google map, edit it, and hand back its corner points
 * and a JPEG snapshot of the line to the calling activity. Corners arrive from the intent or saved
 * state in mFinalList and are rebuilt as draggable markers once the map is ready. Those markers
 * live in mPositions, alternating with midpoint markers that can be dragged out into new corners.
 * Map taps add corners until the first marker is tapped, which closes the outline by repeating
 * that marker at the end. Each change redraws the red line through all markers, and taps, closing
 * and drag starts push a coordinate snapshot for undo. Saving reduces the markers back to corners,
 * snapshots the map to the territory card directory and finishes with RESULT_OK, while location
 * permission gates the client that positions the camera.
 */
package com.caldanix.fieldservice.activities.territory;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantActivity;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.ui.OverlayHelper;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.StorageUtils;
import com.caldanix.fieldservice.utils.map.GoogleMapUtils;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class MapCreatorActivity extends MinistryAssistantActivity implements
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMarkerDragListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        OnMapReadyCallback {

    /**
     * Stack of outline snapshots, pushed before each map tap that adds a corner, each outline
     * close and each drag start; undo pops the newest. Reset does not clear it, so undo after a
     * reset brings back the last recorded shape.
     */
    List<List<UndoState>> mUndoBuffer = new ArrayList<List<UndoState>>();
    /**
     * Corner points only, without midpoints. It is loaded from the intent or saved state, rebuilt
     * from mPositions by createFinalList, and returned to the caller on save; for a closed outline
     * its last point equals its first.
     */
    ArrayList<LatLng> mFinalList = new ArrayList<LatLng>();
    private GoogleMap mMap;
    /**
     * True while the outline is open and map taps add corners; false once closed, which also stops
     * onMarkerClick from consuming marker taps.
     */
    private boolean mAddMarker = true;
    /**
     * Corners sit at even indices and midpoints at odd ones, so three corners give C, M, C, M, C.
     * A closed outline ends with one more midpoint and then the very Marker object stored at index
     * 0.
     */
    private List<MarkerItem> mPositions;
    /**
     * Only one line exists at a time; drawPlyline removes this one before adding its replacement.
     */
    private Polyline mLine;
    // Google client to interact with Google API
    private GoogleApiClient mGoogleApiClient;
    /**
     * Returned to nowhere directly but used as the base name of the JPEG card file written on
     * save.
     */
    private String mTerritoryName;
    private boolean mbIsSateliteView = false;

    public MapCreatorActivity() {
        super(R.layout.mapcreator_activity);
    }

    /**
     * Returns the great-circle midpoint of two points rather than the average of their
     * coordinates. Example: (0, 0) and (0, 90) give lat1 = lat2 = 0 and dLon = π/2, so Bx = 0 and
     * By = 1; lat3 = atan2(0, √2) = 0 and lon3 = 0 + atan2(1, 1) = π/4, which is (0, 45).
     */
    public static LatLng midPoint(LatLng pointA, LatLng pointB) {
        double lat1, lon1, lat2, lon2;

        double Bx;
        double By;
        lat1 = pointA.latitude;
        lon1 = pointA.longitude;
        lat2 = pointB.latitude;
        lon2 = pointB.longitude;


        // The difference is taken from the degree values before lon1 is overwritten with radians
        // below.
        double dLon = Math.toRadians(lon2 - lon1);


        //convert to radians


        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);
        lon1 = Math.toRadians(lon1);

        Bx = Math.cos(lat2) * Math.cos(dLon);
        By = Math.cos(lat2) * Math.sin(dLon);
        double lat3 = Math.atan2(Math.sin(lat1) + Math.sin(lat2), Math.sqrt((Math.cos(lat1) + Bx) * (Math.cos(lat1) + Bx) + By * By));
        double lon3 = lon1 + Math.atan2(By, Math.cos(lat1) + Bx);

        return new LatLng(Math.toDegrees(lat3), Math.toDegrees(lon3));

    }

    /**
     * Called by the generated dispatcher when location is refused; buildGoogleApiClient then never
     * runs, so editing still works but onConnected never moves the camera.
     */
    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    void showDeniedForPosition() {
        LogToSD.write("Permission denied", "ACCESS_FINE_LOCATION");
        Toast.makeText(this, getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();
    }

    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
    void showRationaleForPosition(final PermissionRequest request) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Not cancelable, so the request is always resolved through one of the two buttons.
        builder.setMessage(R.string.positionPermissionNeeded)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Callback for the request made in onCreate. After wiring listeners it rebuilds markers from
     * mFinalList; for a closed list the repeated last corner is skipped and reattached by
     * closeOutline, so [A, B, C, A] becomes A, M, B, M, C, M, A with one pin shared by both ends.
     */
    @Override
    public void onMapReady(GoogleMap arg0) {
        // Sets the process-wide http.agent property, the default User-Agent of java.net HTTP
        // connections.
        System.setProperty("http.agent", "Ministry Assistant");
        mMap = arg0;
        setUpMap();
        boolean closed = !mAddMarker && mFinalList.size() > 1;
        for (int p = 0; p < (closed ? mFinalList.size() - 1 : mFinalList.size()); p++) {
            addMarker(mFinalList.get(p));
        }
        // A closed outline ends with the first marker itself, as when closed by tapping it.
        if (closed) {
            closeOutline(mPositions.get(0).marker);
        }
        drawPlyline();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base class has set mbRestart, the rest of setup, including the map request, is
        // skipped.
        if (mbRestart)
            return;
        // Get the action bar
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.strCreateMapCard);
        }

        // Default result, so leaving by back or the home button reports cancellation; only a
        // successful save replaces it.
        setResult(RESULT_CANCELED);

        mPositions = new ArrayList<MarkerItem>();
        // Saved state takes precedence over the intent so a recreated activity keeps its edits;
        // onSaveInstanceState stores the current corners under Positions.
        if (savedInstanceState != null) {
            mTerritoryName = savedInstanceState.getString("TerriotryId");
            mAddMarker = savedInstanceState.getBoolean("AddMarker");
            mFinalList = savedInstanceState.getParcelableArrayList("Positions");
            mbIsSateliteView = savedInstanceState.getBoolean("Satelite");
        } else {
            if (getIntent() != null) {
                mTerritoryName = getIntent().getStringExtra("TerriotryId");
                // Without this extra the list stays empty and the user starts a new outline.
                if (getIntent().hasExtra("TerriotryPoints")) {
                    mFinalList = getIntent().getParcelableArrayListExtra("TerriotryPoints");
                }
            }

        }

        // A closed outline repeats its first corner at the end, so a matching last corner is read
        // as closed.
        if (mFinalList.size() > 1 && mFinalList.get(0).equals(mFinalList.get(mFinalList.size() - 1)))
            mAddMarker = false;

        findViewById(R.id.resetButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Removes every marker and the line and reopens the outline for adding; the undo
                // stack is left as it is.
                mPositions.clear();
                mMap.clear();
                mAddMarker = true;

            }
        });
        findViewById(R.id.undoButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                undo();

            }
        });


        CheckBox checkBoxMapGps = ((CheckBox) findViewById(R.id.chMapGps));
        checkBoxMapGps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switches between satellite and the normal map type through showSatelite.
                showSatelite(isChecked);
            }
        });

        OverlayHelper.showOverLay(MapCreatorActivity.this, R.layout.overlay_create_map, "CreateMap2");

        // Try to obtain the map from the SupportMapFragment.
        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // mMap stays null until onMapReady runs.
        supportMapFragment.getMapAsync(this);


    }

    @Override
    protected void onDestroy() {
        // The client exists only if buildGoogleApiClient ran, which needs the location permission.
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If onResume runs before onCreate's request has delivered the map, a second request is
        // made here.
        setUpMapIfNeeded();


    }

    /**
     * Requests the map from the {@link SupportMapFragment} if {@link #mMap} has not been set yet.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // This callback only wires listeners and does not rebuild markers; if both callbacks
            // run, setUpMap runs twice and buildGoogleApiClient returns early on the second call.
            supportMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    System.setProperty("http.agent", "Ministry Assistant");
                    MapCreatorActivity.this.mMap = googleMap;
                    setUpMap();
                }
            });

        }
    }

    /**
     * Registers the map listeners, sets the map type and builds the location client.
     */
    private void setUpMap() {
        mMap.setOnMapClickListener(this);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnMarkerDragListener(this);
        // Hides the map toolbar that tapping a marker would otherwise show.
        mMap.getUiSettings().setMapToolbarEnabled(false);

        GoogleMapUtils.setMapType(MapCreatorActivity.this, mMap, mbIsSateliteView);
        // The generated dispatcher calls buildGoogleApiClient only once location permission is
        // held, possibly after the rationale dialog.
        MapCreatorActivityPermissionsDispatcher.buildGoogleApiClientWithPermissionCheck(this);
    }

    /**
     * The choice is recorded only when the map exists, so toggling before then changes neither the
     * map nor the saved state.
     */
    public void showSatelite(boolean bIsSatelite) {
        if (mMap != null) {
            GoogleMapUtils.setMapType(this, mMap, bIsSatelite);
            mbIsSateliteView = bIsSatelite;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is the Save action, matched in onOptionsItemSelected.
        MenuItem item = menu.add(0, 0, 0, R.string.lblSaveMap);

        MenuItemCompat.setShowAsAction(item,
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS
                        | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishes with the RESULT_CANCELED set in onCreate.
                finish();
                break;

            case 0:
                saveAndFinish();

                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reduces the markers to corners, leaves only the line on the map, then captures a snapshot
     * that is written to disk and returned with the points.
     */
    private void saveAndFinish() {
        createFinalList();

        // Clearing removes the markers and the old line so the image shows only the outline, which
        // drawPlyline redraws from mPositions.
        mMap.clear();
        drawPlyline();

        final GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {

            String strFileName;
            Bitmap bitmap;

            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                this.bitmap = bitmap;
                try {
                    // The directory string and the territory name are joined with no separator
                    // added here.
                    strFileName = String.format("%s%s.jpg", StorageUtils.getTerritoryCardDirectory(MapCreatorActivity.this), mTerritoryName);
                    FileOutputStream out = new FileOutputStream(strFileName);
                    try {
                        // The finally block closes the stream even if compress throws.
                        this.bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                    } finally {
                        out.close();
                    }

                    Intent intent = new Intent();
                    // Uses the same points key that onCreate reads from the intent, so the caller
                    // can reopen the editor with these corners.
                    intent.putParcelableArrayListExtra("TerriotryPoints", mFinalList);
                    intent.putExtra("TerriotryCard", strFileName);
                    setResult(RESULT_OK, intent);
                    finish();
                } catch (Exception e) {
                    // Any failure is only logged; the activity stays open with the cancelled
                    // result and the map stays cleared of markers.
                    LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
                }

            }
        };
        // Take the snapshot after a short delay
        Handler h = new Handler();
        // The 100 ms delay gives the cleared map a chance to redraw before the image is taken.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                mMap.snapshot(callback);

            }

        }, 100);
    }

    /**
     * Keeps only even indices, the corners. Example: A, M, B, M, C gives [A, B, C]; a closed A, M,
     * B, M, C, M, A gives [A, B, C, A] with the first point repeated.
     */
    private void createFinalList() {
        mFinalList.clear();
        int i = 0;
        for (MarkerItem item : mPositions) {
            if (i % 2 == 0) {
                mFinalList.add(item.marker.getPosition());
            }
            i++;
        }
    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    synchronized void buildGoogleApiClient() {
        if (mGoogleApiClient != null)
            return;
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("TerriotryId", mTerritoryName);
        outState.putBoolean("AddMarker", mAddMarker);
        // Rebuilds mFinalList from the current markers so edits survive recreation; midpoints are
        // not stored and are recomputed by addMarker when the map returns.
        createFinalList();
        outState.putParcelableArrayList("Positions", mFinalList);
        outState.putBoolean("Satelite", mbIsSateliteView);
    }

    @Override
    public void onMapClick(LatLng point) {
        if (mAddMarker) {
            // The snapshot is taken before the corner is added, so one undo removes it again.
            saveUndoState();
            addMarker(point);
            drawPlyline();
        }
    }

    @Override
    public void onMapLongClick(LatLng arg0) {
    }

    /**
     * Appends a corner. From the second corner on, a midpoint between the previous last entry and
     * the new position is inserted first, which keeps corners at even indices; the first corner
     * gets the orange pin that closes the outline when tapped.
     */
    private void addMarker(LatLng position) {


        MarkerOptions options = new MarkerOptions().position(position).draggable(true);
        if (mPositions.size() == 0)
            options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
        Marker marker = mMap.addMarker(options);


        if (mPositions.size() >= 1) {
            Marker middleMarker = null;
            LatLng middle = midPoint(mPositions.get(mPositions.size() - 1).marker.getPosition(), position);
            middleMarker = mMap.addMarker(new MarkerOptions().position(middle).draggable(true).
                    icon(BitmapDescriptorFactory.fromResource(R.drawable.middle_marker)).anchor(0.5f, 0.5f));
            mPositions.add(new MarkerItem(middleMarker, true));
        }
        mPositions.add(new MarkerItem(marker, false));

    }

    /**
     * Appends the first marker again as the last corner, with a midpoint before it.
     */
    private void closeOutline(Marker first) {
        // The appended last entry is the first Marker itself, so both ends share one pin and
        // indexOf returns 0 for it.
        LatLng middle = midPoint(mPositions.get(mPositions.size() - 1).marker.getPosition(), first.getPosition());
        Marker middleMarker = mMap.addMarker(new MarkerOptions().position(middle).draggable(true).
                icon(BitmapDescriptorFactory.fromResource(R.drawable.middle_marker)).anchor(0.5f, 0.5f));
        mPositions.add(new MarkerItem(middleMarker, true));
        mPositions.add(new MarkerItem(first, false));
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes the tap, so the map's default marker handling does not run while
        // adding; taps on markers other than index 0 are consumed with no effect. Once closed,
        // false lets the default handling run.
        boolean bRet = true;
        if (mAddMarker) {
            if (indexOf(marker) == 0) {
                saveUndoState();
                closeOutline(marker);
                drawPlyline();
                mAddMarker = false;

            }//Adding last marker
        } else {
            bRet = false;
        }

        return bRet;
    }

    /**
     * Re-centres the midpoints beside a dragged corner, then records an undo snapshot of the shape
     * as the drag begins. Dragging a midpoint moves nothing here.
     */
    @Override
    public void onMarkerDragStart(Marker marker) {
        int i = indexOf(marker);
        if (i >= 0) {
            if (mPositions.size() > 1) {
                if (!mPositions.get(i).middle) {
                    if (i > 0) {
                        // The last entry has no following corner, so only the midpoint before it
                        // is moved.
                        if (i != (mPositions.size() - 1)) {
                            // A corner at i has neighbouring corners at i - 2 and i + 2 and shares
                            // the midpoints at i - 1 and i + 1 with them.
                            LatLng middle = midPoint(mPositions.get(i + 2).marker.getPosition(), marker.getPosition());
                            mPositions.get(i + 1).marker.setPosition(middle);
                        }
                        LatLng middle2 = midPoint(mPositions.get(i - 2).marker.getPosition(), marker.getPosition());
                        mPositions.get(i - 1).marker.setPosition(middle2);
                    } else {
                        // Index 0 can only be a corner, since midpoints sit at odd indices.
                        LatLng middle = midPoint(mPositions.get(i + 2).marker.getPosition(), marker.getPosition());
                        mPositions.get(i + 1).marker.setPosition(middle);

                        //Close shape draging the first marker
                        if (!mAddMarker) {

                            // In a closed outline the first corner is also the last entry, so the
                            // midpoint before it moves too. For A, M, B, M, C, M, A (size 7), size
                            // - 3 is C at 4 and size - 2 is the midpoint at 5.
                            LatLng offseted = midPoint(mPositions.get(mPositions.size() - 3).marker.getPosition(),
                                    marker.getPosition());
                            mPositions.get(mPositions.size() - 2).marker.setPosition(offseted);
                            mPositions.get(mPositions.size() - 1).marker.setPosition(marker.getPosition());
                        }
                    }
                }
            } else
                mPositions.get(i).marker.setPosition(marker.getPosition());
        }

        saveUndoState();
        drawPlyline();

    }

    @Override
    public void onMarkerDrag(Marker marker) {
        // Repeats the neighbour updates of onMarkerDragStart on every move, without an undo
        // snapshot, so midpoints and the line follow the drag. A dragged midpoint only bends the
        // line through itself until the drag ends.
        int i = indexOf(marker);
        if (i >= 0) {
            if (mPositions.size() > 1) {
                if (!mPositions.get(i).middle) {
                    if (i > 0) {
                        if (i != (mPositions.size() - 1)) {
                            LatLng middle = midPoint(mPositions.get(i + 2).marker.getPosition(), marker.getPosition());
                            mPositions.get(i + 1).marker.setPosition(middle);
                        }
                        LatLng middle2 = midPoint(mPositions.get(i - 2).marker.getPosition(), marker.getPosition());
                        mPositions.get(i - 1).marker.setPosition(middle2);
                    } else {
                        LatLng middle = midPoint(mPositions.get(i + 2).marker.getPosition(), marker.getPosition());
                        mPositions.get(i + 1).marker.setPosition(middle);
                        if (!mAddMarker) {
                            LatLng offseted = midPoint(mPositions.get(mPositions.size() - 3).marker.getPosition(),
                                    marker.getPosition());
                            mPositions.get(mPositions.size() - 2).marker.setPosition(offseted);
                            mPositions.get(mPositions.size() - 1).marker.setPosition(marker.getPosition());
                        }
                    }
                }
            } else
                mPositions.get(i).marker.setPosition(marker.getPosition());
        }

        drawPlyline();

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {

        int i = indexOf(marker);
        if (i >= 0) {
            if (mPositions.size() > 1) {
                // A dropped midpoint becomes a new corner with a fresh midpoint on each side.
                // Trace for C0, M1, C2 with M1 dropped at P: set gives C0, P, C2; inserting
                // midpoint(C2, P) at 2 gives C0, P, Mb, C2; inserting midpoint(C0, P) at 1 gives
                // C0, Ma, P, Mb, C2, and the old midpoint is removed from the map.
                if (mPositions.get(i).middle) {
                    MarkerOptions options = new MarkerOptions().position(marker.getPosition()).draggable(true);
                    if (i == 0)
                        options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
                    Marker m2 = mMap.addMarker(options);

                    mPositions.set(i, new MarkerItem(m2, false));

                    LatLng offseted = midPoint(mPositions.get(i + 1).marker.getPosition(), marker.getPosition());
                    m2 = mMap.addMarker(new MarkerOptions().position(offseted).draggable(true).
                            icon(BitmapDescriptorFactory.fromResource(R.drawable.middle_marker)).anchor(0.5f, 0.5f));

                    mPositions.add(i + 1, new MarkerItem(m2, true));

                    offseted = midPoint(mPositions.get(i - 1).marker.getPosition(), marker.getPosition());
                    m2 = mMap.addMarker(new MarkerOptions().position(offseted).draggable(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.middle_marker)).anchor(0.5f, 0.5f));

                    mPositions.add(i, new MarkerItem(m2, true));
                    marker.remove();

                } else if (i > 0) {
                    // Dropped corners get the same neighbour updates as during the drag.
                    if (i != (mPositions.size() - 1)) {
                        LatLng middle = midPoint(mPositions.get(i + 2).marker.getPosition(), marker.getPosition());
                        mPositions.get(i + 1).marker.setPosition(middle);
                    }
                    LatLng middle2 = midPoint(mPositions.get(i - 2).marker.getPosition(), marker.getPosition());
                    mPositions.get(i - 1).marker.setPosition(middle2);
                } else {
                    LatLng middle = midPoint(mPositions.get(i + 2).marker.getPosition(), marker.getPosition());
                    mPositions.get(i + 1).marker.setPosition(middle);
                    if (!mAddMarker) {
                        LatLng offseted = midPoint(mPositions.get(mPositions.size() - 3).marker.getPosition(),
                                marker.getPosition());
                        mPositions.get(mPositions.size() - 2).marker.setPosition(offseted);
                        mPositions.get(mPositions.size() - 1).marker.setPosition(marker.getPosition());
                    }
                }
            } else
                mPositions.get(i).marker.setPosition(marker.getPosition());
        }

        drawPlyline();
    }

    /**
     * Linear search by Marker equality returning the first match, or -1 when the marker is not in
     * mPositions.
     */
    private int indexOf(Marker marker) {
        int i = 0;
        boolean found = false;

        for (MarkerItem item : mPositions) {
            if (item.marker.equals(marker)) {
                found = true;
                break;

            }
            if (!found) i++;

        }
        if (!found) i = -1;

        return i;
    }

    /**
     * Draws through every entry, midpoints included; since each midpoint lies on the geodesic
     * between its corners, the line looks like it joins only the corners.
     */
    private void drawPlyline() {
        if (mLine != null)
            mLine.remove();

        PolylineOptions options = new PolylineOptions();
        for (MarkerItem item : mPositions) {
            options.add(item.marker.getPosition());
        }

        mLine = mMap.addPolyline(
                options
                        .width(5)
                        .color(Color.RED)
                        .geodesic(true)

        );

        // Draws the line above shapes left at the default z-index of 0.
        mLine.setZIndex(1);

    }

    /**
     * Copies plain values, so later marker moves do not alter the snapshot; first is true only for
     * the entry at index 0.
     */
    private void saveUndoState() {
        List<UndoState> undoState = new ArrayList<UndoState>();
        for (MarkerItem item : mPositions) {
            UndoState state = new UndoState();
            state.latitude = item.marker.getPosition().latitude;
            state.longitude = item.marker.getPosition().longitude;
            state.middle = item.middle;
            state.first = undoState.size() == 0;
            undoState.add(state);
        }
        mUndoBuffer.add(undoState);
    }

    private void undo() {
        if (mUndoBuffer.size() > 0) {
            List<UndoState> undoState = mUndoBuffer.get(mUndoBuffer.size() - 1);
            // The snapshot leaves the stack before it is applied, so each one is restored at most
            // once.
            mUndoBuffer.remove(mUndoBuffer.size() - 1);
            // A restored outline is open for adding unless its last corner repeats the first.
            boolean closed = undoState.size() > 1
                    && undoState.get(0).latitude == undoState.get(undoState.size() - 1).latitude
                    && undoState.get(0).longitude == undoState.get(undoState.size() - 1).longitude;
            mAddMarker = !closed;
            mPositions.clear();
            // All markers and the line are rebuilt from scratch, so the old Marker objects in
            // mPositions are dropped.
            mMap.clear();
            GoogleMapUtils.setMapTypeNoOSM(this, mMap, mbIsSateliteView);
            for (UndoState state : undoState) {
                // When only the repeated last corner remains, the first Marker is appended again
                // instead of a new pin, matching what closeOutline builds.
                if (closed && mPositions.size() == undoState.size() - 1) {
                    mPositions.add(new MarkerItem(mPositions.get(0).marker, false));
                    break;
                }
                MarkerOptions options = new MarkerOptions().position(new LatLng(state.latitude, state.longitude)).draggable(true);
                if (state.first)
                    options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
                // A midpoint gets the small middle icon anchored at its centre.
                if (state.middle) options.icon(BitmapDescriptorFactory.fromResource(R.drawable.middle_marker)).anchor(0.5f, 0.5f);
                Marker marker = mMap.addMarker(options);
                mPositions.add(new MarkerItem(marker, state.middle));
            }
            drawPlyline();

        }
    }

    @Override
    public void onConnected(Bundle arg0) {
        try {
            // With at least two corners the camera fits their bounds with no padding; otherwise it
            // centres on the last known device location at zoom 17, and does nothing when that
            // location is null.
            if (mFinalList.size() >= 2) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (LatLng point : mFinalList) {
                    builder.include(point);
                }

                LatLngBounds bounds = builder.build();

                final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 0);
                mMap.moveCamera(cameraUpdate);
            } else {
                Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(
                        mGoogleApiClient);


                if (lastLocation != null) {
                    CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                    CameraUpdate zoom = CameraUpdateFactory.zoomTo(17);
                    mMap.moveCamera(zoom);
                    mMap.moveCamera(center);
                }
            }
        } catch (java.lang.Exception e) {
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {

    }

    @Override
    public void onConnectionSuspended(int arg0) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to the generated dispatcher, which then calls buildGoogleApiClient or
        // showDeniedForPosition.
        MapCreatorActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Holds plain coordinates instead of Marker references because undo clears the map and creates
     * new markers.
     */
    class UndoState {
        public double latitude;
        public double longitude;
        public boolean middle;
        public boolean first;
    }

    /**
     * Pairs a map marker with whether it is a midpoint (true) or a corner (false).
     */
    class MarkerItem {
        public Marker marker;
        public boolean middle;

        public MarkerItem(Marker marker, boolean middle) {
            this.marker = marker;
            this.middle = middle;
        }

    }


}
