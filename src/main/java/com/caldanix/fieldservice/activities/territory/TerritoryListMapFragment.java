/*
 * Shows a territory's visits as draggable map pins, with the territory border drawn as a polyline,
 * and lets the hosting activity filter, open, edit and add visits through the three listener
 * interfaces it must implement. A marker-to-ID map links each pin to its street and visit IDs.
 * Those IDs are re-read from the fragment's Realm instance whenever an info window, click or drag
 * needs the data. onAttach opens Realm and binds the activity listeners, onCreateView requests the
 * map asynchronously, and onMapReady wires the map callbacks and restores the camera, after which
 * update() can rebuild the pins. Camera target and zoom are kept in static fields from
 * onSaveInstanceState to the next onMapReady and cleared in onDetach.
 */
package com.caldanix.fieldservice.activities.territory;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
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
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantActivity;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.ShareUtils;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.LatLngEx;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.ui.ActionItem;
import com.caldanix.fieldservice.ui.MapWrapperLayout;
import com.caldanix.fieldservice.ui.OnInfoWindowElementTouchListener;
import com.caldanix.fieldservice.ui.QuickAction;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.PerfToSD;
import com.caldanix.fieldservice.utils.map.GoogleMapUtils;
import com.caldanix.fieldservice.utils.map.PositionReceiver;

import io.realm.Realm;
import io.realm.RealmObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself with the map as the handler for info-window clicks, long clicks, marker drags,
 * marker clicks and plain clicks, all wired in onMapReady.
 */
public class TerritoryListMapFragment extends SupportMapFragment implements	GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerDragListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, OnMapReadyCallback {
	/**
	 * Saved zoom, shared by every instance because it is static; zero means no zoom was saved,
	 * which onMapReady and setDefaultLocation treat as unset.
	 */
	private static float mZoom;
	/**
	 * Saved camera target, static like mZoom; null means none was saved, and onDetach resets both.
	 */
	private static LatLng mVisitPosition;
	/**
	 * More button of the shared info-window view, looked up once in setData and then reused for
	 * every marker.
	 */
	private ImageView mimgMoreButton;
	private GoogleMap mMap;
	private OnInfoWindowElementTouchListener mInfoButtonListener;
	private OnListItemClickListener listener;
	private OnAddVisitListener addHandler;
	private OnMapInitListener initListener;
	/**
	 * Marker last tapped, set by onMarkerClick and used by updateInfoWindow and hideInfoWindow.
	 */
	private Marker mLastMarker;
	private boolean mbIsSateliteView;
	private Territory mTerritory;
	/**
	 * Border polyline kept so createMapPinList can remove it before drawing a new one.
	 */
	private Polyline mTerritoryBorder;
	/**
	 * Bounds of all pins drawn by the last createMapPinList, or null when none had a position;
	 * setDefaultLocation falls back to it.
	 */
	private LatLngBounds mMarkerBounds;
	private MapWrapperLayout mMapFrame;
	private int miOffsetX;
	private GoogleApiClient googleApiClient = null;
	private Snackbar snackbar = null;
	/**
	 * Opened in onAttach and closed in onDetach, so every query here must run while the fragment
	 * is attached.
	 */
	Realm realm;

	/**
	 * Stores only the street and visit IDs for a pin, so getMarkerData reads the current Realm
	 * objects each time instead of holding object references.
	 */
	static class MarkerInfo {
		public final long street;
		public final long visit;
		MarkerInfo(long s, long v) {
			street = s;
			visit = v;
		}
	}
	/**
	 * Maps each pin on the map to its IDs; createMapPinList clears it together with the pins, and
	 * showOnMap scans its entries for a visit ID.
	 */
	private HashMap<Marker, MarkerInfo> markerMap = new HashMap<Marker, MarkerInfo>();
	
	/**
	 * Street and visit resolved from a MarkerInfo; either can be null when findFirst finds no
	 * object with that ID.
	 */
	static class MarkerInfoData {
		public final Street street;
		public final Visit  visit;
		MarkerInfoData(Street s, Visit v) {
			street = s;
			visit = v;
		}
	}
	
	/**
	 * Converts density-independent pixels to whole pixels, rounding to nearest by adding 0.5
	 * before truncation. For 59 dp at density 2.0 this gives 118.5, truncated to 118. At density
	 * 1.5 it gives 88.5 plus 0.5, so 89.
	 */
	private static int getPixelsFromDp(Context context, float dp)
	{
	    final float scale = context.getResources().getDisplayMetrics().density;
	    return (int)(dp * scale + 0.5f);
	}
	
	/**
	 * Must be called for every marker added, since getMarkerData looks up the marker's IDs here.
	 */
	private void setMarkerData(Marker marker, MarkerInfo info) {
			markerMap.put(marker, info);
	}
	
	/**
	 * Expects the marker to have been registered through setMarkerData; the two Realm lookups by
	 * ID return the current street and visit, or null for either one that no longer exists.
	 */
	private MarkerInfoData getMarkerData(Marker marker) {
			MarkerInfo info = markerMap.get(marker);
			Street str = realm.where(Street.class).equalTo("id", info.street).findFirst();
			Visit  vis = realm.where(Visit.class).equalTo("id", info.visit).findFirst();
			return new MarkerInfoData(str, vis);
	}
	
	/**
	 * Supplies the content of a marker's info window by filling one inflated layout with the data
	 * of the clicked visit.
	 */
	class VisitInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		/**
		 * Inflated once and refilled on every call, so each field setData touches must be set or
		 * cleared on every path, as the strike-through flags and the visibilities are.
		 */
		private final View mContents;
		/**
		 * Pattern EE yields the abbreviated day name in the default locale, which setData puts in
		 * front of the full date.
		 */
		private final SimpleDateFormat dayNameFormat = new SimpleDateFormat("EE");

		/**
		 * Inflates through getActivity(), so the adapter can only be built while the fragment is
		 * attached.
		 */
		VisitInfoWindowAdapter() {
			mContents = getActivity().getLayoutInflater().inflate(R.layout.visitinfowindow, null);
		}

		/**
		 * Returning null keeps the map's default window frame and makes the map ask
		 * getInfoContents for the inner view.
		 */
		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}

		/**
		 * Fills the view for this marker, then hands the same view and marker to the wrapper
		 * layout and to the button listener, so touches on the more button are routed to the
		 * marker whose window is open.
		 */
		@Override
		public View getInfoContents(Marker marker) {
			MarkerInfoData data = getMarkerData(marker);
			if(data != null) {
				Visit v = data.visit;
				Street s = data.street;
				// A missing street becomes an empty name so setData can still show the visit.
				setData(v, s==null ? "" : s.getName());
			} else {
				setData(null, null);
			}
	        
			mMapFrame.setMarkerWithInfoWindow(marker, mContents);
	        mInfoButtonListener.setMarker(marker);
	        
			return mContents;
		}

		/**
		 * Writes the visit details into the shared view: person line, street line, last date, info
		 * text, householder picture, age, visit count and visit-type icon. With a null visit only
		 * the more button is updated.
		 */
		public void setData(Visit v, String Street) {
			TextView tvStreetname = ((TextView)mContents.findViewById(R.id.streetName));
			TextView tvPersonname = ((TextView)mContents.findViewById(R.id.personName));
			TextView tvLastvisitDate = ((TextView)mContents.findViewById(R.id.lastDate));
			TextView tvvisitinfo = ((TextView)mContents.findViewById(R.id.visitInfo));
			TextView tvVisitAge = ((TextView)mContents.findViewById(R.id.visitAge));
			TextView tvVisitTimes = ((TextView)mContents.findViewById(R.id.visitTimes));
			ImageView ivVisitHouseholderPic = ((ImageView)mContents.findViewById(R.id.imgHouseholder));
			ImageView ivVisitType = ((ImageView)mContents.findViewById(R.id.imgVisitType));

			if(mimgMoreButton == null) {
				mimgMoreButton = (ImageView)mContents.findViewById(R.id.moreButton);
			}
			// The button image follows the current edit mode on every call, switching between the
			// delete and the more drawables.
			if(addHandler != null && addHandler.isEditMode()) {
				mimgMoreButton.setImageResource(R.drawable.deletebtn);
			} else {
				mimgMoreButton.setImageResource(R.drawable.btn_more_normal);
			}

			// The touch listener is created only on the first call. The edit mode at that moment
			// decides which drawables it uses and whether it checks visit and street before
			// calling listener.onVisitLongClicked.
			if(mInfoButtonListener == null) {
				if(addHandler != null && addHandler.isEditMode()) {
					mInfoButtonListener = new OnInfoWindowElementTouchListener(mimgMoreButton, getResources().getDrawable(R.drawable.deletebtn), getResources().getDrawable(R.drawable.deletebtn_pressed)) {
						@Override
						protected void onClickConfirmed(View v, Marker marker) {
							MarkerInfoData data = getMarkerData(marker);
							if(data != null) {
								if(data.visit != null && data != null && data.street != null)
									listener.onVisitLongClicked(data.visit, data.street);
							}
						}
					};
				} else {
					mInfoButtonListener = new OnInfoWindowElementTouchListener(mimgMoreButton, getResources().getDrawable(R.drawable.btn_more_normal), getResources().getDrawable(R.drawable.btn_more_pressed)) {
						@Override
						protected void onClickConfirmed(View v, Marker marker) {
							MarkerInfoData data = getMarkerData(marker);
							if(data != null) {
								listener.onVisitLongClicked(data.visit, data.street);
							}
						}
					};
				}
				
				mimgMoreButton.setOnTouchListener(mInfoButtonListener);
				mimgMoreButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						
					}
				});
			}
			if(v != null){
				Person p = null;
				long HouseHolderID = v.getHouseHolder();
				String Name;
				String streetName = Street;
				// A named visit in an address that is not a building reads parent name, comma,
				// visit name; a parent "12" and a visit "A" give "12, A". In a building the visit
				// name stands alone and the parent name is appended to the street line. An unnamed
				// visit shows only the parent name.
				if(v.getName() != null && v.getName().length() != 0) {
					if(v.getName() != null && v.getName().length() > 0 && !v.getParent().isBuilding()) {
						Name = v.getParent().getName() + ", " + v.getName();
					} else {
						Name = v.getName();
						if(v.getParent() != null && v.getParent().getName() != null && v.getParent().getName().length() > 0)
							streetName += " " + v.getParent().getName();
					}
				} else {
					Name = v.getParent().getName();
				}
				// Collects up to two numbers, phone first. The text then becomes the name, a
				// comma, the telephone abbreviation and the formatted numbers separated by a
				// comma. The leading comma is left out when the name is empty.
				List<String> phoneNumbers = new ArrayList<String>();
				if(v.getPhoneNumber() != null && v.getPhoneNumber().length() > 0)
					phoneNumbers.add(v.getPhoneNumber());
				if(v.getCellNumber() != null && v.getCellNumber().length() > 0)
					phoneNumbers.add(v.getCellNumber());
				if(!phoneNumbers.isEmpty()) {
					StringBuilder phone = new StringBuilder();
					if(!Name.isEmpty()) {
						phone.append(", ");
					}
					phone.append(getString(R.string.abbrTelephone));
					phone.append(" ");
					phone.append(HelpFunctions.formatPhoneNumber(phoneNumbers.get(0)));
					if(phoneNumbers.size() > 1) {
						phone.append(", ");
						phone.append(HelpFunctions.formatPhoneNumber(phoneNumbers.get(1)));
					}
					Name = Name+phone.toString();
				}
				tvPersonname.setText(Name);
				tvStreetname.setText(streetName);
				
				// A householder ID of zero means no person is linked, so p stays null and the
				// person-specific views are hidden below.
				if(HouseHolderID != 0) {
					p = MinistryManager.getInstance(realm).getPerson(realm, HouseHolderID);
				}

				// For visit types 4 and 6 with recorded person info, the date shown is that of the
				// person's first info entry. Type 5 shows no date. Every other type shows the
				// visit's own date, as day abbreviation plus the locale's default date format.
				if(p != null && (v.getVisitType() == 4 || v.getVisitType() == 6) && p.getInfo().size() > 0) {
					tvLastvisitDate.setText(dayNameFormat.format(p.getInfo().get(0).getVisitDate())+ " " + DateFormat.getDateInstance().format(p.getInfo().get(0).getVisitDate()));
				} else {
					if(v.getVisitType() == 5) {
						tvLastvisitDate.setText("");
					} else {
						tvLastvisitDate.setText(dayNameFormat.format(v.getDate())+ " " + DateFormat.getDateInstance().format(v.getDate()));
					}
				}
				
				// these visit types are shown struck through
				if(v.getVisitType() == 3 || v.getVisitType() == 10 || v.getVisitType() == 7 || v.getVisitType() == 8 || v.getVisitType() == 17 || v.getVisitType() == 0 || v.getVisitType() == 12 || v.getVisitType() == 16) {
					// OR adds the strike-through bit and AND with its complement removes it,
					// leaving the other paint flags as they are. The removal is needed because the
					// same view is reused across markers.
					tvStreetname.setPaintFlags(tvStreetname.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					tvLastvisitDate.setPaintFlags(tvLastvisitDate.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					tvStreetname.setPaintFlags(tvStreetname.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
					tvLastvisitDate.setPaintFlags(tvLastvisitDate.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
				}
				
				// With a person, the info line uses the first info entry's text, or the text for
				// its visit type when that text is blank. The count badge shows the number of info
				// entries.
				if(p != null) {
					tvvisitinfo.setText("");
					if(p.getInfo().size() > 0 ) {
						String vInfo = p.getInfo().get(0).toString(); 
						
						if(vInfo.trim().length() > 0) {
							tvvisitinfo.setText(vInfo);
						} else if(p.getInfo().get(0).hasVisitType()) {
							String visitFromText = ShareUtils.visitTypeToText(getActivity(), p.getInfo().get(0).getVisitType());
							tvvisitinfo.setText(visitFromText);
						}
					}
					ivVisitHouseholderPic.setImageResource(getHouseholderImage(MinistryManager.getInstance(realm).getPerson(realm, v.getHouseHolder())));

					if(p.getInfo() != null && p.getInfo().size() > 0) {
						tvVisitTimes.setText(String.valueOf(p.getInfo().size()));
						tvVisitTimes.setVisibility(View.VISIBLE);
					} else {
						tvVisitTimes.setVisibility(View.GONE);
					}
					tvVisitAge.setText(Integer.toString(p.getAge()));
					ivVisitHouseholderPic.setVisibility(View.VISIBLE);
					tvVisitAge.setVisibility(View.VISIBLE);
				} else {
					// Without a person, the householder picture, age and count are hidden, and the
					// info line shows the visit comment or empty text.
					ivVisitHouseholderPic.setVisibility(View.GONE);
					tvVisitAge.setVisibility(View.GONE);
					tvVisitTimes.setVisibility(View.GONE);
					if(v.getComment() != null) {
						tvvisitinfo.setText(v.getComment());
					} else {
						tvvisitinfo.setText("");
					}
				}
				ivVisitType.setImageResource(getVisitType(v));
			}
		}

	}
	/**
	 * Null until onMapReady has run.
	 */
	public GoogleMap getInternalMap() { return mMap; }


	/**
	 * Sets the http.agent system property, which applies to the whole process and not only to the
	 * map. It installs this fragment as the handler for all five map events and sets the
	 * info-window adapter before the host is told the map is ready.
	 */
	@Override
	@SuppressWarnings("MissingPermission")
	public void onMapReady(GoogleMap googleMap) {
		System.setProperty("http.agent", "Ministry Assistant");
		mMap = googleMap;
		GoogleMapUtils.setMapType(getContext(), mMap, mbIsSateliteView);
		mMap.setOnInfoWindowClickListener(this);
		mMap.setOnMapLongClickListener(this);
		mMap.setOnMarkerDragListener(this);
		mMap.setOnMarkerClickListener(this);
		mMap.setOnMapClickListener(this);
		mMap.setInfoWindowAdapter(new VisitInfoWindowAdapter());
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
		// The wrapper is only initialised if setMapLayoutWrapper was called before the map became
		// ready; 59 dp is passed converted to pixels.
		if(mMapFrame != null) {
			mMapFrame.init(mMap, getPixelsFromDp(getActivity(), 59));
		}
		// Restores the camera saved by onSaveInstanceState only when both a target and a non-zero
		// zoom exist.
		if(mVisitPosition != null && mZoom != 0) {
			final CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(mVisitPosition).zoom(mZoom).build());
			mMap.moveCamera(update);
		}
		// Called last so the host sees a map with all listeners and the adapter in place.
		if(initListener != null)
			initListener.onMapInitDone();
	}

	/**
	 * Disconnecting here stops location following when the fragment stops; nothing reconnects
	 * until followMyLocation is called again.
	 */
	@Override
	public void onStop() {
		if(googleApiClient != null && googleApiClient.isConnected())
			googleApiClient.disconnect();
		super.onStop();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	/**
	 * Copies the current camera into the static fields so the next onMapReady, even in a new
	 * instance, can restore it. The satellite flag goes into the bundle, where onCreateView reads
	 * it back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mMap != null) {
			try {
				float lat = (float)mMap.getCameraPosition().target.latitude;
				float lng = (float)mMap.getCameraPosition().target.longitude;
				mVisitPosition = new LatLng(lat, lng);
				mZoom = mMap.getCameraPosition().zoom;
			} catch(Exception e) {
				LogToSD.write("saveLastPosition", HelpFunctions.getStackTrace(e));
			}
 		}
		outState.putBoolean("ShowSateliteView", mbIsSateliteView);
	}
	
	/**
	 * Implemented by the host activity, and onAttach throws if it is missing. Both callbacks
	 * receive the visit and street resolved from a marker.
	 */
	public static interface OnListItemClickListener {
		void onVisitClicked(Visit v, Street s);
		void onVisitLongClicked(Visit v, Street s);
	}

	/**
	 * Host callback fired at the end of onMapReady.
	 */
	public static interface OnMapInitListener {
		void onMapInitDone();
	}

	/**
	 * The host decides here which streets, addresses and visits become pins and what the
	 * long-click quick actions do. It also supplies the edit-mode flag and the layout and bottom
	 * offset for the undo snackbar.
	 */
	public static interface OnAddVisitListener {
		boolean onShouldCreateVisit(LatLng pos);
		boolean onShouldTagVisit(LatLng pos);
		boolean onShouldAddStreet(Street str);
		boolean onShouldAddAddress(Address Address);
		boolean onShouldAddVisit(Visit v);
		View getParentLayout();
		int getBottomHeightOffset();
		boolean isEditMode();
	}

	@Override
    public void onMarkerDrag(Marker marker) {
    }

	/**
	 * Writes the dropped position into the visit and copies the visit into Realm inside a write
	 * when it is not yet managed. A linked householder, if any, is moved to the same position.
	 */
	@Override
    public void onMarkerDragEnd(Marker m) {
		final Visit v = getMarkerData(m).visit;
		v.setPosition(m.getPosition());
		if(!RealmObject.isManaged(v)) {
			RealmHelper.write(new RealmHelper.Writer() {
				@Override
				public void write() {
					realm.copyToRealmOrUpdate(v);
				}
			});
		}

		if(v.getHouseHolder() != 0) {
			Person p = MinistryManager.getInstance(realm).getPerson(realm, v.getHouseHolder());
			p.setPosition(m.getPosition());
		}
    }

	@Override
    public void onMarkerDragStart(Marker marker) {
    }

	/**
	 * Rebuilds the pins and refreshes any open info window so setData re-reads the edit mode from
	 * addHandler.
	 */
	public void setEditMode(boolean edit) {
		update();
		updateInfoWindow();
	}
	
	public void setMapLayoutWrapper(MapWrapperLayout wrap) {
		mMapFrame = wrap;
	}

	public void setTerritory(Territory terr) {
		mTerritory = terr;
	}

	/**
	 * Turns following of the device location on or off. The API client is built once, on the first
	 * enable. Later calls only connect, disconnect or, when already connected, centre on the last
	 * known location. The map's own location layer is toggled to match when the map exists.
	 */
	public void followMyLocation(boolean checked) {
		if(checked && googleApiClient == null) {
			googleApiClient = new GoogleApiClient.Builder(getActivity())
	        .addApi(LocationServices.API)
	        .addConnectionCallbacks(
	                new GoogleApiClient.ConnectionCallbacks() {
	                    @Override
	                    @SuppressWarnings("MissingPermission")
	                    public void onConnected(Bundle bundle) {
	                        // The callback can arrive after the fragment has left its activity, so
	                        // it returns early then.
	                        if(getActivity() == null)
	                            return;
	                        LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
	                        boolean providerEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

	                        // Requests updates about every 10 seconds and at most once a second.
	                        LocationRequest locationRequest = LocationRequest.create();
	                        locationRequest.setFastestInterval(1000);
	                        if(providerEnabled)
	                            locationRequest.setInterval(10000).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	                        else
	                            locationRequest.setInterval(10000).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	                        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, new com.google.android.gms.location.LocationListener() {
	                            @Override
	                            public void onLocationChanged(Location location) {
	                                if(location != null && mMap != null) {
	                                    LatLng pos = new LatLng(location.getLatitude(), location.getLongitude());
	                                    // Zoom never drops below 15 when centring: a current zoom
	                                    // of 12 becomes 15, while 17 stays 17.
	                                    float zoom = Math.max(mMap.getCameraPosition().zoom, 15.0f);
	                                    CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(pos).zoom(zoom).build());
	                                    mMap.animateCamera(update);
	                                    // stop following once the fix is accurate enough
	                                    if(googleApiClient != null && googleApiClient.isConnected() && location.getAccuracy() < (providerEnabled ? 300 : 2000)) {
	                                        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
	                                        googleApiClient.disconnect();
	                                    }
	                                }
	                            }
	                        }).setResultCallback(new ResultCallback<Status>() {
	                            @Override
	                            public void onResult(Status result) {
	                                // A failed registration that offers a resolution starts the
	                                // system resolution flow with request code 42; without one the
	                                // failure is only logged.
	                                if(!result.isSuccess()) {
	                                    if(result.hasResolution()) {
	                                        try {
	                                            result.startResolutionForResult(getActivity(), 42);
	                                        } catch (IntentSender.SendIntentException ex) {
	                                            LogToSD.write("Intent failed", HelpFunctions.getStackTrace(ex));
	                                        }
	                                    } else {
	                                        Log.e("MA", "Registering failed: " + result.getStatusMessage());
	                                    }
	                                }
	                            }
	                        });
	                    }

	                    @Override
	                    public void onConnectionSuspended(int i) {

	                    }
	                }
	        )
	        .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
	            @Override
	            public void onConnectionFailed(ConnectionResult connectionResult) {

	            }
	        })
	        .build();
		}
		// There are three cases. Enabled but not connected connects, which leads to onConnected.
		// Disabled and connected disconnects. Enabled and already connected centres once on the
		// last known fix.
		if(checked && googleApiClient != null && !googleApiClient.isConnected()) {
			googleApiClient.connect();
		} else if(!checked && googleApiClient != null && googleApiClient.isConnected()) {
			googleApiClient.disconnect();
		} else if(checked && googleApiClient != null && googleApiClient.isConnected()) {
            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if(lastLocation != null) {
            	LatLng pos = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            	float zoom = Math.max(mMap.getCameraPosition().zoom, 15.0f);
            	final CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(pos).zoom(zoom).build());
            	mMap.animateCamera(update);
            }
		}
		if(mMap != null) {
			mMap.setMyLocationEnabled(checked);
		}
	}
	
	/**
	 * The map type and the saved flag change only when the map exists, so a call before onMapReady
	 * has no effect.
	 */
	public void showSatelite(boolean checked) {
        if(mMap != null) {
        	GoogleMapUtils.setMapType(getContext(), mMap, checked);
        	mbIsSateliteView = checked;
        }
	}

	/**
	 * Any exception while building the view, and a missing MinistryManager, both fall back to an
	 * empty layout instead of the map.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			View view = super.onCreateView(inflater, container, savedInstanceState);
			MinistryManager man = MinistryManager.getInstance(realm);
			if(man == null) {
				return inflater.inflate(R.layout.empty_layout_maps, container, false);
			}
			
			Log.d("TerritoryListMapFragmen", "onCreateView");
			PerfToSD.start();
			
			ViewGroup vg = (ViewGroup)view;
			// Restores the satellite flag saved by onSaveInstanceState; onMapReady applies it to
			// the map.
			if(savedInstanceState != null) {
				mbIsSateliteView = savedInstanceState.getBoolean("ShowSateliteView");
			}

		    getMapAsync(this);
		    
			// Adds a transparent, full-size frame on top of the map view.
			FrameLayout layout = new FrameLayout(getActivity());
			layout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			vg.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			PerfToSD.stop("TerritoryListMapFragment.onCreateView");
		    
			return view;
		} catch(Exception ex) {
			return inflater.inflate(R.layout.empty_layout_maps, container, false);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
		addHandler = null;
		initListener = null;
		// Clearing the static camera state here means a later attach starts without a saved
		// position.
		mVisitPosition = null;
		mZoom = 0;
		// Closes the Realm opened in onAttach, so no query here may run after this point.
		realm.close();
		GoogleMapUtils.clearProvider();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Opens Realm first, because onCreateView and the map callbacks query it.
		realm = Realm.getDefaultInstance();
		
		// The host context must implement all three listener interfaces; each missing one throws a
		// ClassCastException.
		if(context instanceof TerritoryListMapFragment.OnListItemClickListener) {
			listener = (TerritoryListMapFragment.OnListItemClickListener) context;
		} else
			throw new ClassCastException(context.toString() + " must implemenet OnListItemClickListener");

		if(context instanceof TerritoryListMapFragment.OnMapInitListener) {
			initListener = (TerritoryListMapFragment.OnMapInitListener) context;
		} else
			throw new ClassCastException(context.toString() + " must implemenet OnMapInitListener");

		if(context instanceof TerritoryListMapFragment.OnAddVisitListener) {
			addHandler = (TerritoryListMapFragment.OnAddVisitListener) context;
		} else
			throw new ClassCastException(context.toString() + " must implemenet OnAddVisitListener");
	}

	public void update() {
		createMapPinList();
	}

	/**
	 * Acts only while the last tapped marker shows its window. The marker is removed, then
	 * re-added at the visit's stored position with a fresh icon, registered again and reopened, so
	 * getInfoContents redraws the content. If the visit, its position or the street is gone, the
	 * marker is simply removed.
	 */
	public void updateInfoWindow() {
		if(mLastMarker != null && mLastMarker.isInfoWindowShown()) {
			mLastMarker.hideInfoWindow();
			MarkerInfoData old = getMarkerData(mLastMarker);
			
			mLastMarker.remove();
			
			if(old.visit != null && old.visit.getPosition() != null && old.street != null) {
				MarkerOptions options = new MarkerOptions();
				options.position(old.visit.getPosition());
				options.draggable(true);
				options.icon(BitmapDescriptorFactory.fromResource(getMarker(old.visit)));
				mLastMarker = mMap.addMarker(options);
				setMarkerData(mLastMarker, new MarkerInfo(old.street.getId(), old.visit.getId()));
				mLastMarker.showInfoWindow();
			}
		}

	}
	
	public void hideInfoWindow() {
		if(mLastMarker != null && mLastMarker.isInfoWindowShown()) {
			mLastMarker.hideInfoWindow();
		}
	}
	
	/**
	 * Finds the pin by visit ID with a linear scan and centres on the visit's position at zoom 15.
	 * It then opens the pin's window when a pin is drawn for it.
	 */
	public void showOnMap(Visit v) {
		final long id = v.getId();
		Marker found = null;
		for(Map.Entry<Marker, MarkerInfo> e : markerMap.entrySet()) {
			MarkerInfo i = e.getValue();
			if(i.visit == id) {
				found = e.getKey();
				break;
			}
		}
		final CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(v.getPosition()).zoom(15.0f).build());
		mMap.moveCamera(update);
		if(found != null)
			found.showInfoWindow();
	}
	
	/**
	 * Chooses a start position in this order: the saved camera target, the centre of the territory
	 * border, the centre of the pin bounds, and finally the device's last known location. The zoom
	 * is the saved one, or 15 when none was saved.
	 */
	public void setDefaultLocation() {
		// works on copies so the saved position and zoom stay unchanged
		LatLng position = mVisitPosition;
		if(position == null) {
			// With a border, the camera first jumps to the border's centre and fits the whole
			// border with 30 px padding once the map has loaded.
			if(mTerritory.getTerritoryBorder() != null && mTerritory.getTerritoryBorder().size() > 0) {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for(LatLngEx p : mTerritory.getTerritoryBorder()) {
					builder.include(new LatLng(p.realmGet$latitude(), p.realmGet$longitude()));
				}
				final LatLngBounds bounds = builder.build();
				position = bounds.getCenter();
                // A centre with latitude or longitude exactly zero is treated as an unusable
                // border, and the pin bounds are used instead when present.
                if(position.latitude == 0 || position.longitude == 0) {
                    if(mMarkerBounds != null) {
                        position = mMarkerBounds.getCenter();
                        // Fitting to bounds waits for the map-loaded callback because
                        // newLatLngBounds needs the map view to have its size.
                        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public void onMapLoaded() {
                                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mMarkerBounds, 50));
                            }
                        });
                    }
                } else {
                    mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            final CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, 30);
                            mMap.moveCamera(update);
                        }
                    });
                }
			} else {
				if(mMarkerBounds != null) {
					position = mMarkerBounds.getCenter();
					mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
						@Override
						public void onMapLoaded() {
							mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mMarkerBounds, 50));
						}
					});
				} else {
					// Can still be null, in which case the camera is not moved.
					position = PositionReceiver.getLastKnownLocation(getActivity());
				}
			}
		}
		float zoom = mZoom;
		if(zoom == 0)
			zoom = 15.0f;
		if(position != null) {
			final CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(position).zoom(zoom).build());
			mMap.moveCamera(update);
		}
	}

	/**
	 * Redraws everything: it removes the old pins and border, then draws the border. It adds one
	 * draggable pin per visit that has a position and passes the host's street, address and visit
	 * filters, and records the bounds of those pins. It returns early until the map is ready and a
	 * host is attached.
	 */
	@SuppressWarnings("MissingPermission")
	private void createMapPinList() {
		if(mMap == null)
			return;
		if(addHandler == null)
			return;

		for(Marker m : markerMap.keySet()) {
			m.remove();
		}
		if(mTerritoryBorder != null)
			mTerritoryBorder.remove();
		// The border sits at z-index 1. Pins count up from 2 when a border exists, or from 1
		// otherwise, so later pins stack above earlier ones and all stack above the border. With a
		// border, the first pin gets 2 and the next gets 3.
		int index = 1;
		if(mTerritory != null && mTerritory.getTerritoryBorder() != null) {
			PolylineOptions options = new PolylineOptions();
			for(LatLngEx pos : mTerritory.getTerritoryBorder()) {
				options.add(new LatLng(pos.realmGet$latitude(), pos.realmGet$longitude()));
			}
			mTerritoryBorder = mMap.addPolyline(options.width(5.0f).color(0xFFFF0000).geodesic(true));
            mTerritoryBorder.setZIndex(1);
			index = index+1;
		}

		// Cleared only after the old markers were removed through its key set.
		markerMap.clear();
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		boolean bFoundAnyMarker = false;
		for(Street s : mTerritory.getStreets()) {
			if(!addHandler.onShouldAddStreet(s))
				continue;
			for(Address add : s.getAddresses()) {
				if(!addHandler.onShouldAddAddress(add))
					continue;
				for(Visit v : add.getVisits()) {
					if(!addHandler.onShouldAddVisit(v))
						continue;
					LatLng latlng = v.getPosition();
					if(latlng == null)
						continue;

					bFoundAnyMarker = true;
					builder.include(latlng);
					
					MarkerOptions options = new MarkerOptions();
					options.position(v.getPosition());
					options.draggable(true);
					options.icon(BitmapDescriptorFactory.fromResource(getMarker(v)));

					Marker m = mMap.addMarker(options);
                    m.setZIndex(index);
                    index = index+1;
					setMarkerData(m, new MarkerInfo(s.getId(), v.getId()));
				}
			}
		}

		// Builder.build throws when no point was included, so bounds are built only when at least
		// one pin was added.
		if(bFoundAnyMarker)
			mMarkerBounds = builder.build();
		else
			mMarkerBounds = null;
	}

	/**
	 * Chooses the map marker icon for a visit type; types without a case fall through to the house
	 * icon.
	 */
	private int getMarker(Visit v) {
		switch(v.getVisitType()) {
			case 0:
				return R.drawable.sign_letter;
			case 1:
				return R.drawable.sign_eye;
			case 2:
				return R.drawable.sign_busy;
			case 3:
				return R.drawable.sign_notinterested;
			case 4:
				return R.drawable.sign_sheep;
			case 6:
				return R.drawable.sign_returnvisit;
			case 7:
				return R.drawable.sign_emptyhouse;
			case 8:
				return R.drawable.sign_otherlanguage;
			case 10:
				return R.drawable.sign_donotcall;
			case 11:
				return R.drawable.sign_notrespass;
			case 12:
				return R.drawable.sign_referred;
			case 13:
				return R.drawable.sign_locked;
			case 14:
				return R.drawable.sign_tract;
			case 15:
				return R.drawable.sign_noads;
			case 16:
				return R.drawable.sign_jw;
			case 17:
				return R.drawable.sign_perphone;
		}
		return R.drawable.sign_house;
	}

	/**
	 * Chooses the householder picture by person type; a null person or an unlisted type gets the
	 * default man picture.
	 */
	protected int getHouseholderImage(Person person) {
		int HouseHolderImage = R.drawable.man;
		if(person != null) {
			switch(person.getType()) {
			case 0:
				HouseHolderImage = R.drawable.female;
				break;
			case 1:
			case 2:
				HouseHolderImage = R.drawable.man;
				break;
			case 3:
				HouseHolderImage = R.drawable.couple;
				break;
			case 4:
				HouseHolderImage = R.drawable.unknownsmall;
				break;
			}
		}
		return HouseHolderImage;
	}
	
	/**
	 * Uses the same type mapping as getMarker, but to the icons shown inside the info window.
	 */
	protected int getVisitType(Visit v) {
		switch(v.getVisitType()) {
			case 0:
				return R.drawable.letter;
			case 1:
				return R.drawable.eye;
			case 2:
				return R.drawable.busy;
			case 3:
				return R.drawable.notinterested;
			case 4:
				return R.drawable.sheep;
			case 6:
				return R.drawable.returnvisit;
			case 7:
				return R.drawable.emptyhouse;
			case 8:
				return R.drawable.other_language;
			case 10:
				return R.drawable.exclamation;
			case 11:
				return R.drawable.notrespass;
			case 12:
				return R.drawable.referredvisit;
			case 13:
				return R.drawable.locked;
			case 14:
				return R.drawable.tract;
			case 15:
				return R.drawable.noads;
			case 16:
				return R.drawable.jwsign;
			case 17:
				return R.drawable.perphone;
		}
		return R.drawable.house;
	}

	/**
	 * Returning false keeps the map's default marker handling, so the window still opens for the
	 * remembered marker.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		mLastMarker = marker;
		return false;
	}

	/**
	 * Long clicks act only outside edit mode, converting the map point to screen coordinates for
	 * the quick-action popup.
	 */
	@Override
	public void onMapLongClick(LatLng lat) {
		if(addHandler != null && !addHandler.isEditMode()) {
			PositionReceiver.getAddressFromLatLong(getActivity(), lat, null);
			Projection proj = mMap.getProjection();
			Point p = proj.toScreenLocation(lat);
			showQuickAction(p.x, p.y, lat);
		}
	}

	/**
	 * In edit mode a click adds a new visit, unless a visit already sits at exactly the same
	 * coordinates, compared with ==.
	 */
	@Override
	public void onMapClick(final LatLng pos) {
		if(addHandler != null && addHandler.isEditMode()) {
			for(Street s : mTerritory.getStreets()) {
				for(Address a : s.getAddresses()) {
					for(Visit v : a.getVisits()) {
						if(v.getPosition() != null && v.getPosition().latitude == pos.latitude && v.getPosition().longitude == pos.longitude) {
							return;
						}
					}
				}
			}
			MarkerOptions options = new MarkerOptions();
			options.position(pos);
			options.draggable(true);
			options.icon(BitmapDescriptorFactory.fromResource(R.drawable.sign_house));
			Marker m = mMap.addMarker(options);
			
			// Builds a nameless street holding one address with one visit at the clicked point,
			// and adds it to the territory through Realm. The pin is linked to the returned
			// street's ID and the new visit's ID.
			final Street street = new Street();
			street.setStreetName("");
			final Address add = new Address("",0);
			final Visit vis = new Visit(add);
			vis.setPosition(pos);
			ArrayList<Visit> visits = new ArrayList<Visit>();
			visits.add(vis);
			add.setVisits(visits);
			street.addAddress(add);
			Street newStreet = mTerritory.addStreet(realm, street, 0);
			final long streetId = newStreet.getId();
			final long territoryId = mTerritory.getId();

			setMarkerData(m, new MarkerInfo(newStreet.getId(), vis.getId()));

			showUndoCreate(vis);

			// Reverse geocoding fills in the names later. The callback opens its own Realm
			// instance and finds the street and address again by the saved IDs. It renames them,
			// merges streets, re-sorts each street, and closes the instance on every path through
			// finally.
			PositionReceiver.getAddressFromLatLong(getActivity(), pos, new PositionReceiver.GetAddressListener() {
				@Override
				public void onAddressFound(String street, String visit, String municipality, String country) {
					Realm realm = Realm.getDefaultInstance();
					try {
						// Nothing changes when geocoding yields no street or visit text, or when
						// the street, territory or address no longer exists.
						if(street != null && visit != null) {
							Street str = realm.where(Street.class).equalTo("id", streetId).findFirst();
							Territory terr = MinistryManager.getInstance(realm).getTerritory(territoryId);
							if(str != null && terr != null) {
								str.setStreetName(street);
							} else {
								return;
							}

							Address adr = realm.where(Address.class).equalTo("id", add.getId()).findFirst();
							if(adr != null)
								adr.setName(visit);
							else
								return;

							mTerritory.mergeStreets();
							for(Street s : terr.getStreets()) {
								s.sort(false);
							}
						}
					} finally {
						realm.close();
					}
				}
			});
		}
	}

	/**
	 * Passes the resolved visit and street to the host's onVisitClicked.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		MarkerInfoData md = getMarkerData(marker);
		if(md != null) {
			listener.onVisitClicked(md.visit, md.street);
		}
	}

	private void showQuickAction(int x, int y, final LatLng point) {
		// action ids: 4 = add new, 7 = tag existing
		ActionItem addNew = new ActionItem(4, getString(R.string.strAddNew), getResources().getDrawable(R.drawable.addrv));
		ActionItem tagExisting = new ActionItem(7, getString(R.string.strTagExisting), getResources().getDrawable(R.drawable.tagrv));
		QuickAction quickAction = new QuickAction(getActivity(), QuickAction.HORIZONTAL);
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				try {
					if (actionId == 4) {
						addHandler.onShouldCreateVisit(point);
					} else if(actionId == 7) {
						addHandler.onShouldTagVisit(point);
					}
				} catch(Exception e) {
					
				}
			}
		});
		quickAction.addActionItem(addNew);
		quickAction.addActionItem(tagExisting);
		quickAction.setAnimStyle(QuickAction.ANIM_AUTO);
		// The popup's y position is shifted by the action bar height and its x position by
		// miOffsetX. The cast requires the host activity to be a MinistryAssistantActivity with a
		// support action bar.
		int yoffset = ((MinistryAssistantActivity)getActivity()).getSupportActionBar().getHeight();
		quickAction.show(mMapFrame, x+miOffsetX, y+yoffset);
	}

	/**
	 * Offers undo for a visit created by onMapClick; the visit's ID is captured in a Bundle for
	 * the action.
	 */
	private void showUndoCreate(Visit vis) {
		AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
		AnimationUtils.loadAnimation(getContext(), R.anim.fadeout);

		final Bundle args = new Bundle();
		args.putLong("ID", vis.getId());
		snackbar = Snackbar.make(addHandler.getParentLayout(), R.string.strMarkerCreated, Snackbar.LENGTH_LONG)
				.setAction(R.string.undo, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Undo finds the visit by ID across the territory. When its address holds
						// more than one visit, only the visit is removed; otherwise the whole
						// address goes. Empty addresses are then dropped, the loops stop at the
						// first match, and the pins are rebuilt.
						final long id = args.getLong("ID");
						boolean delete = false;
						for(Street s : mTerritory.getStreets()) {
							for(Address add : s.getAddresses()) {
								for(Visit vis : add.getVisits()) {
									if(vis.getId() == id) {
										if((vis.getParent().isBuilding() && vis.getParent().getVisits().size() > 1) || vis.getParent().getVisits().size() > 1) {
											vis.getParent().removeVisit(getContext(), vis);
										} else {
											s.removeAddress(getContext(), vis.getParent());
										}
										s.removeEmptyAddresses();
										delete = true;
										break;
									}
								}
								if (delete)
									break;
							}
							if (delete)
								break;
						}
						if (delete)
							update();
					}
				});
		if(snackbar != null && snackbar.isShown())
			snackbar.dismiss();
		snackbar.show();

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)snackbar.getView().getLayoutParams();
		// After showing, the bottom margin is set to the host's bottom offset so the snackbar sits
		// above that area.
		params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, addHandler.getBottomHeightOffset());
		snackbar.getView().setLayoutParams(params);

	}
}
