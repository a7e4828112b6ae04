/*
 * Shows a territory's visits as draggable pins on a Google map, draws the territory border as a
 * red polyline, and lets the host activity filter, create, tag and open visits. The host must
 * implement the three nested listener interfaces. onAttach opens a Realm and takes the listeners
 * from the context, onCreateView asks for the map asynchronously, and onMapReady wires the map
 * callbacks and restores the saved camera. createMapPinList rebuilds every marker and stores its
 * street and visit ids in markerMap, which getMarkerData turns back into Realm objects for the
 * info window, clicks and drags. The static camera target and zoom are written on save, read when
 * the map is ready and by setDefaultLocation, and reset on detach.
 */
package com.caldanix.fieldservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.snackbar.Snackbar;
import com.caldanix.fieldservice.helpfunctions.GoogleMapUtils;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.PerfToSD;
import com.caldanix.fieldservice.helpfunctions.PositionHelper;
import com.caldanix.fieldservice.helpfunctions.RealmHelper;
import com.caldanix.fieldservice.internal.Address;
import com.caldanix.fieldservice.internal.LatLngEx;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.Person;
import com.caldanix.fieldservice.internal.Street;
import com.caldanix.fieldservice.internal.Territory;
import com.caldanix.fieldservice.internal.Visit;
import com.caldanix.fieldservice.ui.ActionItem;
import com.caldanix.fieldservice.ui.MapWrapperLayout;
import com.caldanix.fieldservice.ui.MinistryAssistantActivity;
import com.caldanix.fieldservice.ui.OnInfoWindowElementTouchListener;
import com.caldanix.fieldservice.ui.QuickAction;

import io.realm.Realm;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TerritoryListMapFragment extends SupportMapFragment implements GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerDragListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback
{
	/**
	 * Territory whose border and visits are drawn. It must be set through setTerritory before
	 * update, setDefaultLocation or a map click, which all read its streets.
	 */
	private Territory mTerritory;
	/**
	 * Stays null until onMapReady runs.
	 */
	private GoogleMap mMap;

	/**
	 * The three host callbacks are cast from the context in onAttach and cleared in onDetach.
	 */
	private OnListItemClickListener listener;
	private OnAddVisitListener addHandler;
	private OnMapInitListener initListener;
	private Snackbar snackbar = null;

	/**
	 * Kept so createMapPinList can remove the old border before it draws a new one.
	 */
	private Polyline mTerritoryBorder;
	/**
	 * Created by the first followMyLocation(true) and reused afterwards. It is disconnected in
	 * onStop, when following is turned off, and once a fix is accurate enough.
	 */
	private GoogleApiClient googleApiClient = null;
	/**
	 * Receives the info window contents and marker. onMapReady only initialises it if it was set
	 * beforehand.
	 */
	private MapWrapperLayout mMapFrame;
	private ImageView mimgMoreButton;
	/**
	 * Created on the first setData call and reused after that, so the edit-mode variant chosen
	 * then stays in place.
	 */
	private OnInfoWindowElementTouchListener mInfoButtonListener;
	private int miOffsetX;

	/**
	 * Static, so the camera target outlives this instance. onSaveInstanceState writes it,
	 * onMapReady and setDefaultLocation read it, and onDetach clears it.
	 */
	private static LatLng mVisitPosition;
	/**
	 * A zoom of 0 means no camera was saved: onMapReady then leaves the camera alone, and
	 * setDefaultLocation falls back to zoom 15.
	 */
	private static float mZoom;
	/**
	 * Bounds of the pins added by the last createMapPinList, or null when no pin was added.
	 */
	private LatLngBounds mMarkerBounds;
	/**
	 * Saved in the bundle under "ShowSateliteView" and restored in onCreateView before the map is
	 * requested.
	 */
	private boolean mbIsSateliteView;
	/**
	 * Marker the user last clicked; updateInfoWindow and hideInfoWindow act on it.
	 */
	private Marker mLastMarker;
	/**
	 * Default Realm instance, opened in onAttach and closed in onDetach. getMarkerData and setData
	 * query it.
	 */
	Realm realm;

	/**
	 * Maps each marker to ids rather than Realm objects. createMapPinList empties and refills it.
	 */
	private HashMap<Marker, MarkerInfo> markerMap = new HashMap<>();

	private void setMarkerData(Marker marker, MarkerInfo info)
	{
		markerMap.put(marker, info);
	}

	/**
	 * Looks up the street and the visit by their "id" values in this fragment's Realm. A new
	 * holder is always returned, and either field is null when no row matches its id.
	 */
	private MarkerInfoData getMarkerData(Marker marker)
	{
		MarkerInfo info = markerMap.get(marker);
		Street street = realm.where(Street.class).equalTo("id", info.street).findFirst();
		Visit visit = realm.where(Visit.class).equalTo("id", info.visit).findFirst();

		return new MarkerInfoData(street, visit);
	}

	public GoogleMap getInternalMap()
	{
		return mMap;
	}

	@Override
	public void onMapReady(GoogleMap map)
	{
		mMap = map;
		GoogleMapUtils.setMapType(getContext(), mMap, mbIsSateliteView);

		mMap.setOnInfoWindowClickListener(this);
		mMap.setOnMapLongClickListener(this);
		mMap.setOnMarkerDragListener(this);
		mMap.setOnMarkerClickListener(this);
		mMap.setOnMapClickListener(this);

		mMap.setInfoWindowAdapter(new VisitInfoWindowAdapter());
		mMap.getUiSettings().setMyLocationButtonEnabled(false);

		if (mMapFrame != null)
		{
			// The wrapper gets 59 dp converted to pixels; at a density of 2.0 that is (int)(118 +
			// 0.5) = 118.
			mMapFrame.init(mMap, getPixelsFromDp(getActivity(), 59 + 0));
		}

		// The camera is restored only when both a target and a non-zero zoom were saved.
		if ((mVisitPosition != null) && (mZoom != 0))
		{
			CameraUpdate cameraUpdate = CameraUpdateFactory
					.newCameraPosition(new CameraPosition.Builder()
							.target(mVisitPosition)
							.zoom(mZoom)
							.build());
			mMap.moveCamera(cameraUpdate);
		}

		// The host is notified last, so by then the listeners and the restored camera are already
		// in place.
		if (initListener != null)
			initListener.onMapInitDone();
	}

	@Override
	public void onStop()
	{
		// Disconnecting the client also ends the location updates requested in onConnected.
		if (googleApiClient != null && googleApiClient.isConnected())
			googleApiClient.disconnect();

		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The camera goes into static fields instead of the bundle; only the satellite flag is
		// written to outState. An exception while reading the camera is logged and does not stop
		// the flag from being saved.
		super.onSaveInstanceState(outState);
		if (mMap != null)
		{
			try
			{
				float lat = (float) mMap.getCameraPosition().target.latitude;
				float lng = (float) mMap.getCameraPosition().target.longitude;
				mVisitPosition = new LatLng(lat, lng);

				mZoom = mMap.getCameraPosition().zoom;
			}
			catch (Exception e)
			{
				LogToSD.write("saveLastPosition", HelpFunctions.getStackTrace(e));
			}
		}

		outState.putBoolean("ShowSateliteView", mbIsSateliteView);
	}

	/**
	 * Rebuilds every pin and then refreshes any open info window, so icons and texts match the
	 * current mode.
	 */
	public void setEditMode(boolean bEditMode)
	{
		update();
		updateInfoWindow();
	}

	public void setMapLayoutWrapper(MapWrapperLayout mapFrame)
	{
		mMapFrame = mapFrame;
	}

	public void setTerritory(Territory territory)
	{
		mTerritory = territory;
	}

	public void followMyLocation(boolean bFollow)
	{
		// The client is built once. On connect it requests high-accuracy updates every 10 s, no
		// faster than every 1 s, and it records whether the GPS provider was enabled at that
		// moment.
		if ((bFollow == true) && (googleApiClient == null))
		{
			googleApiClient = new GoogleApiClient.Builder(getActivity()).
					addApi(LocationServices.API).
					addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
					{
						@Override
						public void onConnected(Bundle bundle)
						{
							LocationManager service = (LocationManager) getActivity().
									getSystemService(Context.LOCATION_SERVICE);
							boolean enabled = service.
									isProviderEnabled(LocationManager.GPS_PROVIDER);

							LocationRequest mLocationRequest = LocationRequest.create();
							mLocationRequest.setFastestInterval(1000);
							mLocationRequest.setInterval(10000).
									setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

							LocationServices.FusedLocationApi.
									requestLocationUpdates(googleApiClient, mLocationRequest, new LocationListener()
									{
										@Override
										public void onLocationChanged(Location location)
										{
											if (location != null && mMap != null)
											{
												LatLng neu = new LatLng(location.getLatitude(), location.getLongitude());
												// Follows each fix but never zooms out below 15; a
												// camera already at zoom 17 keeps 17.
												float zoom = Math.max(mMap.getCameraPosition().zoom, 15f);
												CameraUpdate cameraUpdate = CameraUpdateFactory.
														newCameraPosition(new CameraPosition.Builder().
																target(neu).
																zoom(zoom).
																build());
												mMap.animateCamera(cameraUpdate);

												if (googleApiClient != null && googleApiClient.isConnected())
												{
													// The accuracy limit is 300 m when GPS was enabled
													// and 2000 m otherwise. Example: with GPS off, a fix
													// of 450 m disconnects the client and stops
													// following, while a fix of 2500 m keeps the updates
													// running.
													int iAccuracy = enabled ? 300 : 2000;
													if (location.getAccuracy() < iAccuracy)
														googleApiClient.disconnect();
												}
											}
										}
									}).
									setResultCallback(new ResultCallback<Status>()
									{
										@Override
										public void onResult(Status status)
										{
											if (status.isSuccess() == false)
											{
												if (status.hasResolution())
												{
													try
													{
														// The resolution result goes to the activity with
														// request code 42.
														status.startResolutionForResult(getActivity(), 42);
													}
													catch (IntentSender.SendIntentException e)
													{
														LogToSD.write("Intent failed", HelpFunctions.getStackTrace(e));
													}

												}
												else
												{
													Log.e("MA", "Registering failed: " + status.getStatusMessage());
												}
											}
										}
									});
						}

						@Override
						public void onConnectionSuspended(int i)
						{

						}
					}).
					addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
					{
						@Override
						public void onConnectionFailed(ConnectionResult connectionResult)
						{

						}
					}).build();
		}

		// Only one branch runs. It connects a client that is not yet connected, disconnects it
		// when following stops, or, if it is already connected, jumps straight to the last known
		// fix.
		if ((bFollow == true) && (googleApiClient != null) && (googleApiClient.isConnected() == false))
		{
			googleApiClient.connect();
		}
		else if (bFollow == false && (googleApiClient != null) && googleApiClient.isConnected())
		{
			googleApiClient.disconnect();
		}
		else if (bFollow && googleApiClient != null && googleApiClient.isConnected())
		{
			// getLastLocation can return null, for example before any fix is known, and then the
			// camera is not moved.
			Location lastKnown = LocationServices.FusedLocationApi.
					getLastLocation(googleApiClient);

			if (lastKnown != null)
			{
				LatLng neu = new LatLng(lastKnown.getLatitude(), lastKnown.getLongitude());
				CameraUpdate cameraUpdate = CameraUpdateFactory.
						newCameraPosition(new CameraPosition.Builder().
								target(neu).
								zoom(Math.max(mMap.getCameraPosition().zoom, 15f)).
								build());
				mMap.animateCamera(cameraUpdate);
			}
		}

		if (mMap != null)
		{
			// Toggles the map's own location dot to match the follow state whenever the map
			// exists.
			mMap.setMyLocationEnabled(bFollow);
		}
	}

	public void showSatelite(boolean bShow)
	{
		// Without a map, neither the map type nor the flag changes.
		if (mMap != null)
		{
			GoogleMapUtils.setMapType(getContext(), mMap, bShow);
			mbIsSateliteView = bShow;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		try
		{
			View view = super.onCreateView(inflater, container, savedInstanceState);
			MinistryManager ministryManager = MinistryManager.getInstance(realm);
			if (ministryManager == null)
				return inflater.inflate(R.layout.invalid_territory, container, false);

			Log.d("TerritoryListMapFragmen", "onCreateView");
			PerfToSD.start();

			if (savedInstanceState != null)
			{
				mbIsSateliteView = savedInstanceState.getBoolean("ShowSateliteView");
			}

			getMapAsync(this);

			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			FrameLayout frameLayout = new FrameLayout(getActivity());
			frameLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			((ViewGroup) view).addView(frameLayout, params);

			PerfToSD.stop("TerritoryListMapFragment.onCreateView");
			return view;
		}
		catch (Exception e)
		{
			return inflater.inflate(R.layout.invalid_territory, container, false);
		}
	}

	/**
	 * Creates a size in pixels based on a specified dimension in DP.
	 *
	 * @param context The application context.
	 * @param dp      An dimension in DP.
	 * @return Returns an equivalent dimension in screen pixels.
	 */

	private static int getPixelsFromDp(Context context, float dp)
	{
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at a density of 1.5
		// gives 15.5, which becomes 15.
		return (int) (dp * scale + 0.5f);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		listener = null;
		addHandler = null;
		initListener = null;
		mVisitPosition = null;
		mZoom = 0;
		realm.close();

		GoogleMapUtils.clearProvider();

		try
		{
			// Sets the private mChildFragmentManager field of Fragment to null through reflection.
			// A missing field or a denied access is rethrown as a RuntimeException.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		}
		catch (NoSuchFieldException e)
		{
			throw new RuntimeException(e);
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The Realm is opened before the casts, so it is already open when a ClassCastException is
		// thrown for a context that lacks one of the three interfaces.
		realm = Realm.getDefaultInstance();

		if (context instanceof OnListItemClickListener)
			listener = (OnListItemClickListener) context;
		else
			throw new ClassCastException(context.toString() + " must implemenet OnListItemClickListener");

		if (context instanceof OnMapInitListener)
			initListener = (OnMapInitListener) context;
		else
			throw new ClassCastException(context.toString() + " must implemenet OnMapInitListener");

		if (context instanceof OnAddVisitListener)
			addHandler = (OnAddVisitListener) context;
		else
			throw new ClassCastException(context.toString() + " must implemenet OnAddVisitListener");
	}

	public void update()
	{
		// only update the map if it is there
		createMapPinList();
	}

	public void updateInfoWindow()
	{
		// Acts only while the clicked marker's window is open. It replaces that marker with a new
		// one built from current Realm data, so a changed visit type gets its new icon, and then
		// reopens the window, which calls getInfoContents again.
		if (mLastMarker != null && mLastMarker.isInfoWindowShown() == true)
		{
			mLastMarker.hideInfoWindow();

			MarkerInfoData infoData = getMarkerData(mLastMarker);
			mLastMarker.remove();
			if (infoData != null)
			{
				// When the visit lost its position, or the street or visit no longer exists, the
				// old marker stays removed and no window is shown.
				if (infoData.visit == null || infoData.visit.getPosition() == null || infoData.street == null)
					return;

				MarkerOptions marker = new MarkerOptions();
				marker.position(infoData.visit.getPosition());
				marker.draggable(true);

				marker.icon(BitmapDescriptorFactory.fromResource(getMarker(infoData.visit)));

				mLastMarker = mMap.addMarker(marker);
				setMarkerData(mLastMarker, new MarkerInfo(infoData.street.getId(), infoData.visit.getId()));

				mLastMarker.showInfoWindow();
			}
		}
	}

	public void hideInfoWindow()
	{
		if (mLastMarker != null && mLastMarker.isInfoWindowShown() == true)
		{
			mLastMarker.hideInfoWindow();
		}
	}

	public void showOnMap(Visit visit)
	{
		// Finds the first marker whose stored visit id matches. The camera moves to the visit at
		// zoom 15 even when no marker matches, and an info window opens only for a matching
		// marker.
		long id = visit.getId();
		Marker marker = null;
		for (Map.Entry<Marker, MarkerInfo> entry : markerMap.entrySet())
		{
			if (entry.getValue().visit == id)
			{
				marker = entry.getKey();
				break;
			}
		}

		CameraUpdate cameraUpdate = CameraUpdateFactory.
				newCameraPosition(new CameraPosition.Builder().
						target(visit.getPosition()).
						zoom(15f).build());

		mMap.moveCamera(cameraUpdate);

		if (marker != null)
		{
			marker.showInfoWindow();
		}
	}

	public void setDefaultLocation()
	{
		// Picks the camera target in this order: the saved static position, the centre of the
		// territory border, the centre of the pin bounds, and finally the device's last known
		// location.
		LatLng l = null;
		if (mVisitPosition != null)
		{
			l = mVisitPosition;
		}
		else if (mTerritory.getTerritoryBorder() != null && mTerritory.getTerritoryBorder().size() > 0)
		{
			LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();
			for (LatLngEx border : mTerritory.getTerritoryBorder())
			{
				latLngBuilder.include(new LatLng(border.realmGet$latitude(), border.realmGet$longitude()));
			}
			final LatLngBounds bounds = latLngBuilder.build();
			l = bounds.getCenter();

			// A border centre with a latitude or longitude of exactly 0 is not used. The pin
			// bounds replace it when they exist; otherwise that zero centre stays the target.
			if (l.latitude == 0 || l.longitude == 0)
			{
				if (mMarkerBounds != null)
				{
					l = mMarkerBounds.getCenter();
					// The bounds are fitted only after the map has loaded, with 50 px padding for
					// pin bounds and 30 px for the border. Until then the camera is centred at the
					// fallback zoom.
					mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
					{
						@Override
						public void onMapLoaded()
						{
							mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mMarkerBounds, 50));
						}
					});
				}
			}
			else
			{
				mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
				{
					@Override
					public void onMapLoaded()
					{
						mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));
					}
				});
			}
		}
		else if (mMarkerBounds != null)
		{
			l = mMarkerBounds.getCenter();
			mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
			{
				@Override
				public void onMapLoaded()
				{
					mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mMarkerBounds, 50));
				}
			});
		}
		else
		{
			l = PositionHelper.getLastKnownLocation(getActivity());
		}

		// The saved zoom is reused, and 15 is used when none was saved.
		float zoomLevel = mZoom != 0 ? mZoom : 15f;

		if ((l != null))
		{
			CameraUpdate cameraUpdate = CameraUpdateFactory.
					newCameraPosition(new CameraPosition.Builder().
							target(l).
							zoom(zoomLevel).
							build());
			mMap.moveCamera(cameraUpdate);
		}
	}

	private void createMapPinList()
	{
		// Nothing is drawn until both the map and the add handler exist.
		if (mMap == null)
			return;

		if (addHandler == null)
			return;

		for (Marker marker : markerMap.keySet())
		{
			marker.remove();
		}

		// The border gets z-index 1 and each pin the next value, so later pins sit above earlier
		// ones and all pins sit above the border. With a border and three pins the indices are 1,
		// 2, 3, 4; without a border the pins start at 1.
		int iDepth = 1;
		if (mTerritoryBorder != null)
			mTerritoryBorder.remove();

		if (mTerritory != null && mTerritory.getTerritoryBorder() != null)
		{
			PolylineOptions polySettings = new PolylineOptions();

			for (LatLngEx border : mTerritory.getTerritoryBorder())
				polySettings.add(new LatLng(border.realmGet$latitude(), border.realmGet$longitude()));

			mTerritoryBorder = mMap.addPolyline(polySettings.width(5).color(Color.RED).geodesic(true));
			mTerritoryBorder.setZIndex(iDepth++);
		}

		// The map is emptied only after every old marker has been removed from the map.
		markerMap.clear();
		boolean bAdded = false;
		LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();
		// The host filters at three levels, street, address and visit, and a rejected street or
		// address skips everything inside it. Visits without a position are never drawn.
		for (Street street : mTerritory.getStreets())
		{
			if (addHandler.onShouldAddStreet(street) == false)
				continue;

			for (Address address : street.getAddresses())
			{
				if (addHandler.onShouldAddAddress(address) == false)
					continue;

				for (Visit visit : address.getVisits())
				{
					if (addHandler.onShouldAddVisit(visit) == false)
						continue;

					if (visit.getPosition() == null)
						continue;

					latLngBuilder.include(visit.getPosition());
					MarkerOptions marker = new MarkerOptions();
					marker.position(visit.getPosition());
					marker.draggable(true);

					marker.icon(BitmapDescriptorFactory.fromResource(getMarker(visit)));
					Marker newMarker = mMap.addMarker(marker);
					newMarker.setZIndex(iDepth++);
					setMarkerData(newMarker, new MarkerInfo(street.getId(), visit.getId()));

					bAdded = true;
				}
			}
		}

		// Bounds are built only when at least one point was included, because
		// LatLngBounds.Builder.build throws on an empty builder.
		if (bAdded)
			mMarkerBounds = latLngBuilder.build();
		else
			mMarkerBounds = null;
	}

	// map pin drawable for the visit type
	private int getMarker(Visit visit)
	{
		// The returned value goes to BitmapDescriptorFactory.fromResource. Visit types without a
		// case, such as 5, 9 and any above 16, get the default pin.
		switch (visit.getVisitType())
		{
			case 0:
				return 2131231424;
			case 1:
				return 2131231421;
			case 2:
				return 2131231414;
			case 3:
				return 2131231431;
			case 4:
				return 2131231436;
			case 6:
				return 2131231435;
			case 7:
				return 2131231420;
			case 8:
				return 2131231433;
			case 10:
				return 2131231419;
			case 11:
				return 2131231432;
			case 12:
				return 2131231434;
			case 13:
				return 2131231425;
			case 14:
				return 2131231437;
			case 15:
				return 2131231430;
			case 16:
				return 2131231423;

			default:
				return R.drawable.ic_pin_single_dont_visit_cur;
		}
	}

	// householder icon for the person type
	protected int getHouseholderImage(Person person)
	{
		// A null person, or a person type other than 0 or 3, keeps the add-person icon.
		int identifier = R.drawable.ic_person_add_white_18dp;
		if (person != null)
		{
			switch (person.getType())
			{
				case 0:
					identifier = 2131231054;
					break;
				case 3:
					identifier = 2131230999;
					break;
			}
		}

		return identifier;
	}

	// info window icon for the visit type
	protected int getVisitType(Visit visit)
	{
		int identifier = R.drawable.ic_help_grey600_36dp;
		// Visit types without a case, such as 5 and 9, keep the help icon. This mapping covers
		// type 17, which the pin mapping in getMarker does not.
		switch (visit.getVisitType())
		{
			case 0:
				identifier = 2131231162;
				break;
			case 1:
				identifier = 2131231049;
				break;
			case 2:
				identifier = 2131230897;
				break;
			case 3:
				identifier = 2131231307;
				break;
			case 4:
				identifier = 2131231409;
				break;
			case 6:
				identifier = 2131231389;
				break;
			case 7:
				identifier = 2131231040;
				break;
			case 8:
				identifier = 2131231348;
				break;
			case 10:
				identifier = 2131231047;
				break;
			case 11:
				identifier = 2131231312;
				break;
			case 12:
				identifier = 2131231383;
				break;
			case 13:
				identifier = 2131231168;
				break;
			case 14:
				identifier = 2131231493;
				break;
			case 15:
				identifier = 2131231285;
				break;
			case 16:
				identifier = 2131231155;
				break;
			case 17:
				identifier = 2131231352;
				break;
		}

		return identifier;
	}

	@Override
	public boolean onMarkerClick(Marker marker)
	{
		// Returning false keeps the map's default marker-click behaviour, which centres the marker
		// and opens its info window.
		mLastMarker = marker;
		return false;
	}

	@Override
	public void onMarkerDrag(Marker marker)
	{

	}

	@Override
	public void onMarkerDragStart(Marker marker)
	{

	}

	@Override
	public void onMarkerDragEnd(Marker marker)
	{
		// Writes the dropped position into the visit. A visit that Realm does not manage yet is
		// copied in, or updated, inside a RealmHelper write.
		Visit visit = getMarkerData(marker).visit;
		visit.setPosition(marker.getPosition());

		if (!visit.isManaged())
		{
			RealmHelper.write(new RealmHelper.Writer()
			{
				@Override
				public void write()
				{
					realm.copyToRealmOrUpdate(visit);
				}
			});
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{

	}

	@Override
	public void onMapLongClick(LatLng latLng)
	{
		if (addHandler != null)
		{
			if (addHandler.isEditMode() == false)
			{
				PositionHelper.getAddressFromLatLong(getActivity(), latLng, null);
				Point point = mMap.getProjection().toScreenLocation(latLng);

				showQuickAction(point.x, point.y, latLng);
			}
		}
	}

	@Override
	public void onMapClick(LatLng latLng)
	{
		// Works only in edit mode. A click on the exact coordinates of an existing visit is
		// ignored; the check compares doubles for equality, so only an identical position matches.
		if (addHandler != null)
		{
			if (addHandler.isEditMode() == true)
			{
				for (Street s : mTerritory.getStreets())
				{
					for (Address a : s.getAddresses())
					{
						for (Visit v : a.getVisits())
						{
							if (v.getPosition() != null && v.getPosition().latitude == latLng.latitude &&
									v.getPosition().longitude == latLng.longitude)
								return;
						}
					}
				}

				MarkerOptions marker = new MarkerOptions();
				marker.position(latLng);
				marker.draggable(true);
				marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_single_dont_visit_cur));
				Marker mapMarker = mMap.addMarker(marker);

				// Builds an empty-named street holding one address with one visit at the clicked
				// point, then hands it to the territory through addStreet.
				Street street = new Street();
				street.setStreetName("");
				Address address = new Address("", 0);
				Visit visit = new Visit(address);
				visit.setPosition(latLng);

				ArrayList<Visit> visits = new ArrayList<>();
				visits.add(visit);
				address.setVisits(visits);
				street.addAddress(address);
				Street realStreet = mTerritory.addStreet(realm, street, 0);
				// The ids are captured because the address callback runs later and opens its own
				// Realm. Each object is looked up again by id in that Realm.
				final long streetId = realStreet.getId();
				final long territoryId = mTerritory.getId();
				setMarkerData(mapMarker, new MarkerInfo(realStreet.getId(), visit.getId()));

				showUndoCreate(visit);

				PositionHelper.getAddressFromLatLong(getActivity(), latLng, new PositionHelper.GetAddressListener()
				{
					@Override
					public void onAddressFound(String streetName, String addressName, String cityAndRegion, String Country)
					{
						try (Realm realm = Realm.getDefaultInstance())
						{
							// Once the lookup returns street and address names, the street and
							// address are renamed, the territory's streets are merged and every
							// street is sorted.
							if (streetName != null && addressName != null)
							{
								Street street = realm.where(Street.class).equalTo("id", streetId).findFirst();
								Territory realTerritory = MinistryManager.getInstance(realm).getTerritory(territoryId);
								if (street != null && realTerritory != null)
								{
									street.setStreetName(streetName);
									Address realAddress = realm.where(Address.class).equalTo("id", address.getId()).findFirst();
									if (realAddress != null)
									{
										realAddress.setName(addressName);
										mTerritory.mergeStreets();
										for (Street s : realTerritory.getStreets())
											s.sort(false);
									}
								}
							}
						}
					}
				});
			}
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker)
	{
		// Opens the visit in the host. getMarkerData always returns a holder, so the host can
		// still receive a null visit or street.
		MarkerInfoData infoData = getMarkerData(marker);
		if (infoData != null)
			listener.onVisitClicked(infoData.visit, infoData.street);
	}

	private void showQuickAction(int x, int y, final LatLng latLng)
	{
		ActionItem addItem = new ActionItem(4, this.getString(R.string.add_not_visited), getResources().getDrawable(R.drawable.ic_pin_add_white_18dp));
		ActionItem tagItem = new ActionItem(7, this.getString(R.string.show_info_on_map), getResources().getDrawable(R.drawable.ic_pin_calls_white_18dp));

		final QuickAction mQuickAction = new QuickAction(getActivity(), QuickAction.HORIZONTAL);

		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
		{
			@Override
			public void onItemClick(QuickAction source, int position, int actionId)
			{
				try
				{
					// here we can filter which action item was clicked with pos or actionId parameter
					if (actionId == 4)
					{
						addHandler.onShouldCreateVisit(latLng);
					}
					else if (actionId == 7)
					{
						addHandler.onShouldTagVisit(latLng);
					}
				}
				catch (Exception ex)
				{

				}

			}

		});

		mQuickAction.addActionItem(addItem);
		mQuickAction.addActionItem(tagItem);

		mQuickAction.setAnimStyle(QuickAction.ANIM_AUTO);

		int toolBarOffset = ((MinistryAssistantActivity) getActivity()).getSupportActionBar().getHeight();

		mQuickAction.show(mMapFrame, x + miOffsetX, y + toolBarOffset);
	}

	private void showUndoCreate(Visit visit)
	{
		Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
		Animation fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fadeout);

		// The new visit's id is kept in a Bundle that the undo listener reads when it is clicked.
		final Bundle b = new Bundle();
		b.putLong("ID", visit.getId());

		snackbar = Snackbar
				.make(addHandler.getParentLayout(), R.string.snack_undo_create, Snackbar.LENGTH_LONG)
				.setAction(R.string.undo, new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Code to undo the user's last action
						long id = b.getLong("ID");

						boolean bReload = false;
						// Undo stops at the first visit with the stored id. It removes just that
						// visit when its address holds more than one visit and otherwise removes
						// the whole address, then drops empty addresses and redraws the pins.
						for (Street street : mTerritory.getStreets())
						{
							for (Address a : street.getAddresses())
							{
								for (Visit v : a.getVisits())
								{
									if (v.getId() == id)
									{
										if ((v.getParent().isBuilding() && v.getParent().getVisits().size() > 1) || v.getParent().getVisits().size() > 1)
											v.getParent().removeVisit(getContext(), v);
										else
											street.removeAddress(getContext(), v.getParent());

										street.removeEmptyAddresses();
										bReload = true;
										break;
									}
								}

								if (bReload)
									break;
							}
							if (bReload)
								break;
						}

						if (bReload)
							update();
					}
				});

		if (snackbar != null && snackbar.isShown())
			snackbar.dismiss();

		snackbar.show();

		{
			// The bottom margin lifts the snackbar by the host's offset. The cast needs the
			// snackbar view's layout params to be FrameLayout.LayoutParams.
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbar.getView().getLayoutParams();
			params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, addHandler.getBottomHeightOffset());
			snackbar.getView().setLayoutParams(params);
		}
	}

	/**
	 * Stores ids only, so markerMap keeps no Realm objects between rebuilds.
	 */
	static class MarkerInfo
	{
		public final long street;
		public final long visit;

		MarkerInfo(long street, long visit)
		{
			this.street = street;
			this.visit = visit;
		}
	}

	static class MarkerInfoData
	{
		public final Street street;
		public final Visit visit;

		MarkerInfoData(Street street, Visit visit)
		{
			this.street = street;
			this.visit = visit;
		}
	}

	/**
	 * Inflates one contents view and fills it again for each marker. Because getInfoWindow returns
	 * null, the map keeps its default window frame and shows these contents inside it.
	 */
	class VisitInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
	{

		private final View mContents;
		private final SimpleDateFormat dayNameFormat;

		VisitInfoWindowAdapter()
		{
			// "EE" gives the short day name in the default locale, and it is placed in front of
			// the date.
			dayNameFormat = new SimpleDateFormat("EE");
			mContents = getActivity().getLayoutInflater().inflate(R.layout.custom_info_contents, null);
		}

		@Override
		public View getInfoWindow(Marker arg0)
		{
			return null;
		}

		@Override
		public View getInfoContents(Marker marker)
		{
			// Passes the marker and view to the wrapper and to the button listener, so the button
			// inside the info window can respond to touches. This requires setMapLayoutWrapper to
			// have been called.
			MarkerInfoData infoData = getMarkerData(marker);
			if (infoData != null)
				setData(infoData.visit, infoData.street == null ? "" : infoData.street.getName());
			else
				setData(null, null);

			mMapFrame.setMarkerWithInfoWindow(marker, mContents);
			mInfoButtonListener.setMarker(marker);

			return mContents;
		}

		@SuppressLint("SetTextI18n")
		public void setData(Visit visit, String streetName)
		{
			TextView tvStreet = (TextView) mContents.findViewById(R.id.mtvStreet);
			TextView tvTitle = (TextView) mContents.findViewById(R.id.mtvTitle);
			TextView tvDate = (TextView) mContents.findViewById(R.id.mtvDate);
			TextView tvInfo = (TextView) mContents.findViewById(R.id.mtvInfo);
			TextView tvAge = (TextView) mContents.findViewById(R.id.mtvAge);
			TextView tvCount = (TextView) mContents.findViewById(R.id.mtvCount);
			ImageView imgHouseHolder = (ImageView) mContents.findViewById(R.id.mimgHouseholder);
			ImageView imgVisitType = (ImageView) mContents.findViewById(R.id.mimgVisitType);

			if (mimgMoreButton == null)
				mimgMoreButton = (ImageView) mContents.findViewById(R.id.mimgMoreButton);

			// The button image follows the current edit mode on every call, but the touch listener
			// below is created only once.
			if (addHandler != null && addHandler.isEditMode() == true)
				mimgMoreButton.setImageResource(R.drawable.ic_berlin_dots_press);
			else
				mimgMoreButton.setImageResource(R.drawable.ic_arrow_right_grey600_24dp);

			if (mInfoButtonListener == null)
			{
				if (addHandler != null && addHandler.isEditMode() == true)
					mInfoButtonListener = new OnInfoWindowElementTouchListener(mimgMoreButton,
							getResources().getDrawable(R.drawable.ic_berlin_dots_press),
							getResources().getDrawable(R.drawable.ic_eye_white_24dp))
					{
						@Override
						protected void onClickConfirmed(View v, Marker marker)
						{
							MarkerInfoData infoData = getMarkerData(marker);
							if (infoData != null && infoData.visit != null && infoData.street != null)
								listener.onVisitLongClicked(infoData.visit, infoData.street);
						}
					};
				else
					mInfoButtonListener = new OnInfoWindowElementTouchListener(mimgMoreButton,
							getResources().getDrawable(R.drawable.ic_arrow_right_grey600_24dp),
							getResources().getDrawable(R.drawable.ic_arrow_right_grey800_24dp))
					{
						@Override
						protected void onClickConfirmed(View v, Marker marker)
						{
							MarkerInfoData infoData = getMarkerData(marker);
							if (infoData != null)
								listener.onVisitLongClicked(infoData.visit, infoData.street);
						}
					};

				//view button needs extra TouchListener
				mimgMoreButton.setOnTouchListener(mInfoButtonListener);

				mimgMoreButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{

					}
				});
			}

			if (visit != null)
			{
				long holderId = visit.getHouseHolder();

				String title = "";
				String strStreetName = streetName;
				// A named visit at an address that is not a building gets the title "address name,
				// visit name", so address "12" and visit "Left" give "12, Left". A named visit in
				// a building uses its own name and adds the address name to the street line. An
				// unnamed visit shows the address name.
				if (visit.getName() != null && visit.getName().length() != 0)
				{
					if (visit.getName() != null && visit.getName().length() > 0 && visit.getParent().isBuilding() == false)
					{
						title = visit.getParent().getName();
						title += ", ";
						title += visit.getName();
					}
					else
					{
						title = visit.getName();
						if (visit.getParent() != null && visit.getParent().getName() != null && visit.getParent().getName().length() > 0)
						{
							strStreetName += " ";
							strStreetName += visit.getParent().getName();
						}
					}
				}
				else
				{
					title = visit.getParent().getName();
				}

				//we only share the first two numbers
				ArrayList<String> numbers = new ArrayList<>();
				// The landline comes first, then the mobile number. At most these two are shown,
				// and the formatter used depends on whether the SDK level is at least 21.
				if (visit.getPhoneNumber() != null && visit.getPhoneNumber().length() > 0)
					numbers.add(visit.getPhoneNumber());

				if (visit.getCellNumber() != null && visit.getCellNumber().length() > 0)
					numbers.add(visit.getCellNumber());

				if (!numbers.isEmpty())
				{
					StringBuilder phone = new StringBuilder();
					// The separating comma is added only when there is already a title to follow.
					if (!title.isEmpty())
						phone.append(", ");

					phone.append(getString(R.string.phone)).append(" ");
					if (Build.VERSION.SDK_INT >= 21)
						phone.append(HelpFunctions.formatPhoneNumber(numbers.get(0)));
					else phone.append(PhoneNumberUtils.formatNumber(numbers.get(0)));

					if (numbers.size() > 1)
					{
						phone.append(", ");
						if (Build.VERSION.SDK_INT >= 21)
							phone.append(HelpFunctions.formatPhoneNumber(numbers.get(1)));
						else
							phone.append(PhoneNumberUtils.formatNumber(numbers.get(1)));
					}

					title += phone.toString();
				}

				tvTitle.setText(title);
				tvStreet.setText(strStreetName);

				Person householder = null;
				if (holderId != 0)
				{
					householder = MinistryManager.getInstance(realm).getPerson(realm, holderId);
				}

				// For types 4 and 6 with householder info, the date of the first info entry is
				// shown. Type 5 gets no date, and every other case shows the visit's own date.
				if (householder != null && (visit.getVisitType() == 4 || visit.getVisitType() == 6) && householder.getInfo().size() > 0)
				{
					tvDate.setText(dayNameFormat.format(householder.getInfo().get(0).getVisitDate()) + " " + DateFormat.getDateInstance().format(householder.getInfo().get(0).getVisitDate()));
				}
				else if (visit.getVisitType() != 5)
				{
					tvDate.setText(dayNameFormat.format(visit.getDate()) + " " + DateFormat.getDateInstance().format(visit.getDate()));
				}
				else
				{
					tvDate.setText("");
				}

				// these visit types are shown struck through
				if (visit.getVisitType() == 3 || visit.getVisitType() == 10 ||
						visit.getVisitType() == 7 || visit.getVisitType() == 8 ||
						visit.getVisitType() == 12 || visit.getVisitType() == 16)
				{
					tvStreet.setPaintFlags(tvStreet.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					tvDate.setPaintFlags(tvDate.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				}
				else
				{
					tvStreet.setPaintFlags(tvStreet.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
					tvDate.setPaintFlags(tvDate.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
				}

				if (householder != null)
				{
					tvInfo.setText("");
					if (householder.getInfo().size() > 0)
					{
						// The first info entry's text is shown. When that text is blank, the text
						// for the entry's visit type is used when the entry has one.
						String strInfo = householder.getInfo().get(0).toString();

						if (strInfo.trim().length() > 0)
							tvInfo.setText(strInfo);
						else if (householder.getInfo().get(0).hasVisitType())
						{
							strInfo = HelpFunctions.visitTypeToText(getActivity(), householder.getInfo().get(0).getVisitType());
							tvInfo.setText(strInfo);
						}
					}
					imgHouseHolder.setImageResource(getHouseholderImage(MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder())));
					if (householder.getInfo() != null && householder.getInfo().size() > 0)
					{
						// The count badge shows how many info entries the householder has.
						tvCount.setText(String.valueOf(householder.getInfo().size()));
						tvCount.setVisibility(View.VISIBLE);
					}
					else
					{
						tvCount.setVisibility(View.GONE);
					}
					tvAge.setText(Integer.toString(householder.getAge()));
					imgHouseHolder.setVisibility(View.VISIBLE);
					tvAge.setVisibility(View.VISIBLE);
				}
				else
				{
					imgHouseHolder.setVisibility(View.GONE);
					tvAge.setVisibility(View.GONE);
					tvCount.setVisibility(View.GONE);

					// Without a householder, the visit comment is shown, or an empty text when
					// there is none.
					if (visit.getComment() != null)
					{
						tvInfo.setText(visit.getComment());
					}
					else
					{
						String strInfo = "";
						tvInfo.setText(strInfo);
					}
				}

				imgVisitType.setImageResource(getVisitType(visit));
			}
		}
	}

	//called when a visit or its more button is clicked on the map
	public interface OnListItemClickListener
	{
		/**
		 * onVisitClicked is called when the info window itself is clicked; onVisitLongClicked is
		 * called from the window's more button.
		 */
		void onVisitClicked(Visit visit, Street street);

		void onVisitLongClicked(Visit visit, Street street);
	}

	//interface that the activity has to implement to decide which streets, addresses and visits
	//are added to the map
	public interface OnAddVisitListener
	{
		boolean onShouldAddVisit(Visit visit);

		boolean onShouldAddAddress(Address address);

		boolean onShouldAddStreet(Street street);

		boolean onShouldCreateVisit(LatLng position);

		boolean onShouldTagVisit(LatLng position);

		boolean isEditMode();

		int getBottomHeightOffset();

		View getParentLayout();
	}

	/**
	 * Called at the end of onMapReady, after the map callbacks and the saved camera are in place.
	 */
	public interface OnMapInitListener
	{
		void onMapInitDone();
	}
}
