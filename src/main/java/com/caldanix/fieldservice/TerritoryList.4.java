/*
 * Handles the results that other screens return to this territory activity, the GPS position
 * capture for a visit, and a filtered copy of one street for sharing. onActivityResult picks its
 * work by request code. Code 1 rewrites the visit whose id is in miVisitID from the chosen person.
 * Other codes refresh the list and map fragments, save, and recompute statistics. updatePosition
 * passes position data through a Realm transaction in a location callback. A background task polls
 * the volatile mbHasLocation flag to know when the callback has finished. createShareStreet uses
 * the current filter fields to pick which visits to copy.
 */
package com.caldanix.fieldservice;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.MyLocation;
import com.caldanix.fieldservice.helpfunctions.ParcelHelper;
import com.caldanix.fieldservice.helpfunctions.PositionHelper;
import com.caldanix.fieldservice.helpfunctions.RealmHelper;
import com.caldanix.fieldservice.internal.Address;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.Person;
import com.caldanix.fieldservice.internal.Street;
import com.caldanix.fieldservice.internal.Territory;
import com.caldanix.fieldservice.internal.Visit;
import com.caldanix.fieldservice.internal.VisitInfo;
import com.caldanix.fieldservice.ui.MinistryAssistantActivity;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import io.realm.Realm;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.parceler.Parcels;

/**
 * Serves as the listener for both the list fragment and the map fragment. Its fields hold the
 * state that the result handlers and the position search share.
 */
public class TerritoryList extends MinistryAssistantActivity implements
	TerritoryListFragment.OnAddVisitListener,
	TerritoryListFragment.OnInitListener,
	TerritoryListFragment.OnListItemClickListener,
	TerritoryListMapFragment.OnAddVisitListener,
	TerritoryListMapFragment.OnListItemClickListener,
	TerritoryListMapFragment.OnMapInitListener
{
	// The currently used territory
	private Territory mTerritory;
	// Filter options
	int meFilterOptions = 0;
	
	// The currently selected date
	private Calendar mFilterDate;
	// Position
	volatile boolean mbHasLocation = false;
	/**
	 * Fragmented part of the Gui
	 */
	
	private TerritoryListFragment mListFragment;
	private TerritoryListMapFragment mMapFragment;

	/**
	 * Id of the visit that a person-dialog result applies to. Request code 1 searches the whole
	 * territory for a visit with this id.
	 */
	private long miVisitID;

	@Override
	protected void onActivityResult(int arg0, int arg1, Intent data) 
	{
		// Results are handled only when this helper returns false for the current territory.
		// super.onActivityResult at the end runs in every case.
		if(!HelpFunctions.restartIfNull(mTerritory, this))
		{
			// Result from the person dialog
			if (arg0 == 1)
			{
				HelpFunctions.debugLog("From person dialog results");
				// Edits happen only for RESULT_OK or result code 2. For any other result code,
				// updateStatistics still runs below.
				if(arg1 == RESULT_OK || arg1 == 2)
				{
					HelpFunctions.debugLog("Something changed");

					Visit changedData = null;

					// The flag breaks all three loops at the first visit whose id matches. If no
					// visit matches, changedData stays null and nothing is written back.
					boolean bFound = false;
					for(Street curStreet : mTerritory.getStreets())
					{
						for(Address curAddress : curStreet.getAddresses())
						{
							for(Visit curVisit : curAddress.getVisits())
							{
								if(curVisit.getId() == miVisitID)
								{
									changedData = curVisit;
									bFound = true;
									break;
								}
							}
							
							if(bFound)
								break;
						}

						if(bFound)
							break;
					}
					
					
					long iNewPersonID = data.getLongExtra("PersonID", -1);
					if(iNewPersonID != 0 && changedData != null)
					{
						MinistryManager manager = MinistryManager.getInstance(realm);
						Person person = manager.getPerson(realm, iNewPersonID);
						// When the person lookup fails, the visit keeps its old data, but it is
						// still written back below.
						if(person != null)
						{
							changedData.setHouseHolder(iNewPersonID);
							changedData.setPosition(person.getPosition());
							
							
							// Update the type if we are not put into a return visit yet
							if(changedData.getVisitType() != 6)
								changedData.setType(4);
							
							// Check if we have a name for this building or phone number.
							if ((changedData.getName() == null || changedData.getName().length() == 0) && !changedData.getParent().isBuilding() && (person.getName() != null && person.getName().length() > 0))
							{
								changedData.setName(person.getName());
							}
							else
							{
								// For buildings and phone numbers, a non-empty apartment is
								// preferred over the person's name, and it overwrites any existing
								// name.
								if ( (changedData.getParent().isBuilding() || changedData.getParent().isPhoneNumber()))
								{
									if(person.getApartment() != null && person.getApartment().length() > 0)
									{
										changedData.setName(person.getApartment());
									}
									else
									{
										changedData.setName(person.getName());
									}
								}
							}
							
							
							// Get the phone numbers
							if(person.getCellPhone() != null && !person.getCellPhone().isEmpty())
								changedData.setCellNumber(person.getCellPhone());
							
							// Phone numbers are overwritten only by non-empty values, so numbers
							// already stored survive a person without them.
							if(person.getHomePhone() != null && !person.getHomePhone().isEmpty())
								changedData.setPhoneNumber(person.getHomePhone());
							
							changedData.setDate(new Date());

							// Check if we have return visit(s) info
							if(person.getInfo().size() > 0)
							{
								// Only the first info entry decides the outcome. Every path below
								// sets the date again, so the date assigned just above is always
								// replaced.
								VisitInfo iRecentVisit = person.getInfo().get(0);
								
								// Check if we have no return visit(s).
								if(iRecentVisit.getVisitType() == 3)
								{
									// Set date of the last visit
									changedData.setVisitInterested(false);
									changedData.setDate(iRecentVisit.getVisitDate());
								}
								else
								{
									changedData.setVisitInterested(true);
									changedData.setDate(new Date());
								}
							}
							else
							{
								changedData.setVisitInterested(true);
								changedData.setDate(new Date());
							}
							
						}
					}	

					// The final copy lets the anonymous writer capture the visit.
					// copyToRealmOrUpdate stores it over the existing object with the same primary
					// key.
					final Visit copyVisit = changedData;
					if(copyVisit != null)
					{
						RealmHelper.write(new RealmHelper.Writer() {
							@Override
							public void write() {
								realm.copyToRealmOrUpdate(copyVisit);
							}
						});
					}

					
					mTerritory.setLastUpdated();
					mListFragment.update(false);
				
					if(isMapView() && mMapFragment != null)
						mMapFragment.updateInfoWindow();

				}
				updateStatistics();
			}
			else if(arg0 == 2)
			{

				// Request codes 2, 3, 4 and 8 share identical handling: full list refresh, map
				// refresh when shown, save, and statistics.
				if(arg1 == Activity.RESULT_OK)
				{

					mListFragment.update(true);

					if(isMapView() && mMapFragment != null)
						mMapFragment.update();

					saveFile();
					updateStatistics();
				}
			}
			else if(arg0 == 3)
			{
				if(arg1 == Activity.RESULT_OK)
				{

					mListFragment.update(true);

					if(isMapView() && mMapFragment != null)
						mMapFragment.update();

					saveFile();
					updateStatistics();
				}
			}
			else if(arg0 == 4)
			{
				if(arg1 == Activity.RESULT_OK)
				{

					mListFragment.update(true);  

					if(isMapView() && mMapFragment != null)
						mMapFragment.update();

					saveFile();
					updateStatistics();
				}
			}
			else if(arg0 == 8)
			{
				if(arg1 == Activity.RESULT_OK)
				{

					mListFragment.update(true);

					if(isMapView() && mMapFragment != null)
						mMapFragment.update();

					saveFile();
					updateStatistics();
				}
			}
			// A street or an address was edited
			else if(arg0 == 5)
			{
				if(arg1 == Activity.RESULT_OK)
				{
					// If both extras are present, the street wins. This branch refreshes the list
					// and saves, but does not touch the map or statistics.
					if(data.hasExtra("Street")) 
					{
						Street mCurrentStreet = (Street) Parcels.unwrap(data.getParcelableExtra("Street"));
						mTerritory.updateStreet(mCurrentStreet);
					}
					else if(data.hasExtra("Address"))
					{
						Address mCurrentAddress = ParcelHelper.readAddress(data.getParcelableExtra("Address"));
						mTerritory.updateAddress(mCurrentAddress);
					}

					mListFragment.update(true);
					saveFile();
				}

			}
			else if(arg0 == 7)
			{
				// The file is saved before the list and map are refreshed.
				if(arg1 == RESULT_OK)
				{
					saveFile();
					mListFragment.update(false);

					if(isMapView() && mMapFragment != null)
						mMapFragment.update();
				}
			}
		}
		super.onActivityResult(arg0, arg1, data);
	}

	/**
	 * Start to contact the position service and get our location.
	 * @param visitToAdd
	 */
	private void updatePosition(Visit visitToAdd)
	{
		// The flag is reset first so that the polling task waits on this search and not on an
		// earlier one.
		mbHasLocation = false;
		
		// Only the id is captured. The callback opens its own Realm and queries the visit again,
		// because Realm objects cannot be used across threads.
		final long visiId = visitToAdd.getId();

		LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Check if the service is enabled
		if(!locManager.isProviderEnabled( LocationManager.GPS_PROVIDER))
		{
			// With GPS disabled, an alert is shown and no search starts.
			PositionHelper.buildAlertMessageNoGps(TerritoryList.this);
		}
		else
		{
			// Do a search for our location in the background
			final MyLocation myLocation = new MyLocation();
			MyLocation.LocationResult locationResult = new MyLocation.LocationResult()
			{
				@Override
				public void gotLocation(final Location location)
				{
					// A null location leaves the flag false, so the waiting task times out and
					// shows its alert.
					if(location == null)
						return;

					Realm realm = Realm.getDefaultInstance();
					try {
						// The visit's position and its householder's position change in one
						// transaction. The flag is set only after the commit, and finally cancels
						// any unfinished transaction before closing the Realm.
						realm.beginTransaction();
						Visit visit = realm.where(Visit.class).equalTo("id", visiId).findFirst();
						visit.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));

						if(visit.getHouseHolder() != 0)
						{
							MinistryManager manager = MinistryManager.getInstance(realm);
							Person personAddressee = manager.getPerson(realm, visit.getHouseHolder());
							if(personAddressee != null)
								personAddressee.setPosition(visit.getPosition());
						}
						
						realm.commitTransaction();
						mbHasLocation = true;
					} finally {
						if(realm.isInTransaction())
							realm.cancelTransaction();
						realm.close();
					}
				}
			};
			try
			{
				// The waiting task starts only when getLocation returns true. Any exception thrown
				// while starting shows the same alert as a timeout.
				if(myLocation.getLocation(TerritoryList.this, locationResult, 50))
				{
					/**
					 * An asynchronous task handling the location/position query and updating the UI
					 */
					class GetPositionTask extends AsyncTask<Void, Void, Void>
					{
						// The progress dialog
						ProgressDialog dialog = new ProgressDialog(TerritoryList.this);

						@Override
						protected void onPreExecute() {

							// Runs on the UI thread before the background polling begins.
							dialog.setMessage(getString(2131821448));
							dialog.show();
						}

						@Override
						protected void onPostExecute(Void result) {
							try {
								// Dismissal is guarded and exceptions are swallowed, so a dialog
								// that is already gone cannot crash the result handling.
								if (dialog.isShowing()) {
									dialog.dismiss();
								}
							} catch (Exception e1) {}

							try
							{
								// A false flag after the wait means no location arrived within the
								// time limit. Otherwise the new position is saved and both views
								// refresh.
								if(!mbHasLocation)
								{
									Crouton.makeText(TerritoryList.this, getString(2131821449), Style.ALERT).show();
								}
								else
								{
									saveFile();

									if(mMapFragment != null)
										mMapFragment.update();

									mListFragment.update(false);
								}
							}
							catch (Exception e)
							{}
						}

						@Override
						protected void onCancelled() {
							// Stops the location search when the task is cancelled.
							myLocation.stop();
							super.onCancelled();
						}

						// Wait up to a minute for a location
						@Override
						protected Void doInBackground(Void... params) 
						{
							try {
								Long startTime = Calendar.getInstance().getTimeInMillis();
								// Polls once a second until the callback sets the volatile flag or
								// 60000 ms pass. Example: a location arriving at 3.5 s ends the
								// loop after the fourth sleep, about 4 s in.
								while (!mbHasLocation && (Calendar.getInstance().getTimeInMillis() - startTime) < 60000) 
								{
									Thread.sleep(1000);
								}
							} catch (Exception e) {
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
				Crouton.makeText(this, getString(2131821449), Style.ALERT).show();
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns an empty clone of the territory holding one cloned street. That street keeps only
	 * addresses with at least one visit that passes shouldAddVisit under the current filter
	 * options and date. Example: of three addresses, if only the second has a passing visit, the
	 * shared street has one address. The street is added even when no address qualifies.
	 */
	private Territory createShareStreet(Street street) {
		Territory shareTerritory = mTerritory.cloneEmpty();
		Street shareStreet = street.cloneEmpty();
		for (Address address : street.getAddresses()) {
			Address shareAddress = null;
			for (Visit visit : address.getVisits()) {
				if(shouldAddVisit(realm, visit, meFilterOptions, mFilterDate)) {
					if (shareAddress == null) {
						// The address clone is created the first time a visit matches, taken from
						// that visit's parent, so addresses without matches create nothing.
						shareAddress = visit.getParent().cloneEmpty();
					}
					shareAddress.addVisit(visit);
				}
			}
			if (shareAddress != null && shareAddress.getVisits().size() > 0) {
				shareStreet.addAddress(shareAddress);
			}
		}
		shareTerritory.addStreet(realm, shareStreet, 1);
		return shareTerritory;
	}
}
