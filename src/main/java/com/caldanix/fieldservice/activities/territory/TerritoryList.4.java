package com.caldanix.fieldservice.activities.territory;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantActivity;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.internal.ministry.VisitInfo;
import com.caldanix.fieldservice.realm.ParcelHelper;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.utils.map.MyLocation;
import com.caldanix.fieldservice.utils.map.PositionUtils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import io.realm.Realm;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

/**
 * Hosts the list and map fragments for one territory and applies the results of the screens
 * started from them.
 */
public class TerritoryList extends MinistryAssistantActivity implements
		TerritoryListFragment.OnListItemClickListener, TerritoryListFragment.OnInitListener, TerritoryListFragment.OnAddVisitListener,
		TerritoryListMapFragment.OnListItemClickListener, TerritoryListMapFragment.OnAddVisitListener, TerritoryListMapFragment.OnMapInitListener{

	private TerritoryListFragment	mListFragment;
	private TerritoryListMapFragment	mMapFragment;

	private Territory				mTerritory;
	private Calendar				mFilterDate;
	private long					miVisitID;

	int								meFilterOptions					= 0;
	boolean							mbHasLocation					= false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Visit visit = null;
		// When the check reports a missing territory, only the base class handling runs.
		if (ConsistancyChecks.restartIfNull(mTerritory, this))
		{
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		if (requestCode == 1)
		{
			// Request 1 accepts result code 2 as well as RESULT_OK.
			if (resultCode == RESULT_OK || resultCode == 2)
			{
				// Finds the visit whose ID was stored in miVisitID; the breaks stop all three
				// loops at the first match, and visit stays null when none matches.
				boolean bFound = false;
				for (Street info : mTerritory.getStreets())
				{
					for (Address address : info.getAddresses())
					{
						for (Visit visitInfo : address.getVisits())
						{
							if (visitInfo.getId() == miVisitID)
							{
								bFound = true;
								visit = visitInfo;
								break;
							}
						}

						if (bFound)
						{
							break;
						}
					}

					if (bFound)
					{
						break;
					}
				}

				// A missing extra gives -1, which passes this test; only an ID of 0 skips the
				// lookup, and a null person leaves the visit unchanged.
				long personID = data.getLongExtra("PersonID", -1);
				if (personID != 0)
				{
					Person p = MinistryManager.getInstance(realm).getPerson(realm, personID);
					if (p != null)
					{
						visit.setHouseHolder(personID);
						visit.setPosition(p.getPosition());
						// Visits of type 6 keep their type; every other visit becomes type 4.
						if(visit.getVisitType() != 6) {
							visit.setType(4);
						}
						// The person's name is copied only when the visit has no name, its parent
						// is not a building and the person has a name; otherwise building and
						// phone-number parents take the apartment, or the name if the apartment is
						// empty.
						if (visit.getName() != null && visit.getName().length() != 0 || (visit.getParent().isBuilding() || (p.getName() == null || p.getName()
								.length() <= 0)) == true)
						{
							if (visit.getParent().isBuilding() || visit.getParent().isPhoneNumber())
							{
								if (p.getApartment() != null && p.getApartment().length() > 0)
								{
									visit.setName(p.getApartment());
								}
								else
								{
									visit.setName(p.getName());
								}
							}
						}
						else
						{
							visit.setName(p.getName());
						}

						// Empty phone numbers never overwrite the visit's existing ones.
						if (p.getCellPhone() != null && !p.getCellPhone().isEmpty())
						{
							visit.setCellNumber(p.getCellPhone());
						}
						if (p.getHomePhone() != null && !p.getHomePhone().isEmpty())
						{
							visit.setPhoneNumber(p.getHomePhone());
						}

						visit.setDate(new Date());
						// A latest info entry of type 3 keeps its own date and marks the visit as not interested
						if (p.getInfo().size() > 0 && p.getInfo().get(0).getVisitType() == 3)
						{
							VisitInfo lastVisit = p.getInfo().get(0);
							visit.setVisitInterested(false);
							visit.setDate(lastVisit.getVisitDate());
						}
						else
						{
							visit.setVisitInterested(true);
							visit.setDate(new Date());
						}
					}
				}
				// The anonymous writer needs a final reference.
				final Visit copyVisit = visit;
				RealmHelper.write(new RealmHelper.Writer() {
					@Override
					public void write() {
						realm.copyToRealmOrUpdate(copyVisit);
					}
				});

				mTerritory.setLastUpdated();

				mListFragment.update(false);
				if(isMapView()) {
					if (mMapFragment != null)
						mMapFragment.updateInfoWindow();
				}
			}
			// Statistics refresh for every result code of request 1, not only accepted ones.
			updateStatistics();
		}
		else if (requestCode == 2)
		{
			if(resultCode == RESULT_OK)
			{
				mListFragment.update(true);
				if(isMapView()) {
					if (mMapFragment != null)
						mMapFragment.update();
				}

				saveFile();
				updateStatistics();
			}
		}
		else if (requestCode == 3)
		{
			if(resultCode == RESULT_OK)
			{
				mListFragment.update(true);
				if(isMapView()) {
					if (mMapFragment != null)
						mMapFragment.update();
				}

				saveFile();
				updateStatistics();
			}
		}
		else if (requestCode == 4)
		{
			if(resultCode == RESULT_OK)
			{
				mListFragment.update(true);
				if(isMapView()) {
					if (mMapFragment != null)
						mMapFragment.update();
				}

				saveFile();
				updateStatistics();
			}
		}
		else if (requestCode == 8)
		{
			if(resultCode == RESULT_OK)
			{
				mListFragment.update(true);
				if(isMapView()) {
					if (mMapFragment != null)
						mMapFragment.update();
				}

				saveFile();
				updateStatistics();
			}
		}
		else if (requestCode == 5)
		{
			if(resultCode == RESULT_OK)
			{
				if(data.hasExtra("Street"))
				{
					Street updatedStreet = data.getParcelableExtra("Street");
					mTerritory.updateStreet( updatedStreet);
				}
				else if(data.hasExtra("Address"))
				{
					Address parcelAddress = data.getParcelableExtra("Address");
					// Throws NullPointerException if the key is present but holds null.
					Address updatedAddress = ParcelHelper.readAddress( Objects.requireNonNull(parcelAddress));
					mTerritory.updateAddress(updatedAddress);
				}

				mListFragment.update(true);
				saveFile();
			}
		}
		else if (requestCode == 7)
		{
			if(resultCode == RESULT_OK)
			{
				// Unlike requests 2 to 8, this saves before refreshing and leaves statistics
				// alone.
				saveFile();
				mListFragment.update(false);
				if(isMapView()) {
					if (mMapFragment != null)
						mMapFragment.update();
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void updatePosition(Visit visit) {
		// Reset before requesting a fix; the wait task polls this flag.
		mbHasLocation = false;
		// Only the ID is captured; the callback reloads the visit in its own Realm instance, since
		// Realm objects are tied to the instance that loaded them.
		final long visitId = visit.getId();
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (!locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ))
		{
			PositionUtils.buildAlertMessageNoGps(this);
		}
		else
		{
			final MyLocation myLocation = new MyLocation();
			MyLocation.LocationResult locationResult = new MyLocation.LocationResult()
			{
				@Override
				public void gotLocation(Location location)
				{
					if(location != null)
					{
						Realm localRealm = Realm.getDefaultInstance();
						try {
							Visit visit = localRealm.where(Visit.class).equalTo("id", visitId).findFirst();
							visit.setPosition(new LatLng( location.getLatitude(),  location.getLongitude()));

							// A householder ID of 0 means no person is linked.
							if(visit.getHouseHolder() != 0){
								Person person = MinistryManager.getInstance(localRealm).getPerson(localRealm, visit.getHouseHolder());
								if(person != null){
									person.setPosition(visit.getPosition());
								}
							}
							// Set last, after both positions are written.
							mbHasLocation = true;
						}
						finally {
							localRealm.close();
						}
					}
				}
			};

			try
			{
				// The wait task starts only when the request was accepted.
				if(myLocation.getLocation(this, locationResult, 50))
				{
					class GetPositionTask extends AsyncTask<Void ,Void,Void> {
						private ProgressDialog dialog = new ProgressDialog(TerritoryList.this);

						@Override
						protected void onPreExecute()
						{
							dialog.setMessage(getString(R.string.strFindingPosition));
							dialog.show();
						}

						@Override
						protected void onPostExecute(final Void success)
						{
							try
							{
								if(dialog.isShowing())
								{
									dialog.dismiss();
								}
							}
							catch(Exception exception)
							{}

							try
							{
								// Still false here means the minute ran out without a fix.
								if(!mbHasLocation) {
									Crouton.makeText(TerritoryList.this, getString(R.string.strFindingPositionFailed), Style.ALERT).show();
								} else {
									saveFile();
									if(mMapFragment != null)
										mMapFragment.update();
									mListFragment.update(false);
								}
							}
							catch(Exception exception)
							{}
						}

						@Override
						protected void onCancelled()
						{
							// Cancelling also stops the pending location request.
							myLocation.stop();
							super.onCancelled();
						}

						@Override
						protected Void	doInBackground(Void... params) {
							// Wait up to a minute for the location callback to report a position
							try
							{
								Long start = Calendar.getInstance().getTimeInMillis();
								// Polls once a second for up to 60000 ms, so a fix is noticed up
								// to a second late.
								while(!mbHasLocation && ((Calendar.getInstance().getTimeInMillis() - start) < 60000)) {
									Thread.sleep(1000);
								}
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}

							return null;
						}
					}

					GetPositionTask getPositionTask = new GetPositionTask();
					getPositionTask.execute();
				}
			}
			catch(Exception e)
			{
				Crouton.makeText(TerritoryList.this, getString(R.string.strFindingPositionFailed), Style.ALERT).show();
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a territory holding one copy of the street with only the visits that pass the current
	 * filter; addresses with no such visit are left out.
	 */
	private Territory createShareStreet(Street origStreet) {
		Territory territory = mTerritory.cloneEmpty();
		Street street = origStreet.cloneEmpty();

		for(Address address : origStreet.getAddresses()) {
			Address splitAddress = null;
			for (Visit visit : address.getVisits()) {
				if (TerritoryList.shouldAddVisit(realm, visit, meFilterOptions, mFilterDate)) {
					if (splitAddress == null) {
						// Each address copy is made only once its first visit matches.
						splitAddress = visit.getParent().cloneEmpty();
					}
					splitAddress.addVisit(visit);
				}
			}
			if (splitAddress != null && splitAddress.getVisits().size() > 0) {
				street.addAddress(splitAddress);
			}
		}
		territory.addStreet(realm, street, 1);
		return territory;
	}
}
