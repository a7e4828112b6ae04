/*
 * Hosts a territory screen that switches between a list fragment and a map fragment and handles
 * their visit and item-click callbacks. The back key is first offered to the list fragment's edit
 * mode and then to an open drawer. After that, RESULT_OK is set when the territory was updated
 * after mInitialDate. Three geocoding flows (whole territory, one street, one visit) share one
 * pattern: GetCurrentCityTask supplies a city and country, a dialog lets the user confirm the
 * city, and a local AsyncTask geocodes address strings on a background thread with its own Realm
 * instance. That task writes the positions to visits and their householders, and when it ends or
 * is cancelled, saveFile runs and the fragments are refreshed.
 */
package com.caldanix.fieldservice;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.helpfunctions.GeoCoderWrapper;
import com.caldanix.fieldservice.helpfunctions.GetCurrentCityTask;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.PositionHelper;
import com.caldanix.fieldservice.internal.Address;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.Person;
import com.caldanix.fieldservice.internal.Street;
import com.caldanix.fieldservice.internal.Territory;
import com.caldanix.fieldservice.internal.Visit;
import com.caldanix.fieldservice.ui.MinistryAssistantActivity;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import io.realm.Realm;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import permissions.dispatcher.PermissionRequest;

public class TerritoryList extends MinistryAssistantActivity implements
		TerritoryListFragment.OnInitListener,
		TerritoryListFragment.OnAddVisitListener,
		TerritoryListFragment.OnListItemClickListener, 
		TerritoryListMapFragment.OnAddVisitListener,
		TerritoryListMapFragment.OnListItemClickListener,
		TerritoryListMapFragment.OnMapInitListener {

	/**
	 * Territory being shown; its city, id, streets and last-updated date drive the geocoding flows
	 * and the result of the back key.
	 */
	private Territory mTerritory;
	/**
	 * While this is non-null, the back key is not consumed here and goes to the superclass
	 * instead.
	 */
	private ActionMode editActionMode;
	private TerritoryListFragment mListFragment;
	/**
	 * Returned by isMapView; decides whether the list fragment gets the back key and whether the
	 * map info window is refreshed after a comment edit.
	 */
	private boolean mbMapVisible = false;
	/**
	 * Compared with the territory's last-updated date on back to decide whether callers get
	 * RESULT_OK.
	 */
	private Date mInitialDate;
	private TerritoryListMapFragment mMapFragment;

	/**
	 * Shows a comment dialog for a visit. undoString is prefilled when the stored comment is blank
	 * or still equals oldComment, and it also enables the undo offer after saving.
	 */
	private void addComment(final Visit visit, final String undoString, final String oldComment) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(2131493002);
		dialog.setTitle(getString(2131821680));
		final EditText commentText = ((EditText)dialog
				.findViewById(R.id.etComment));
		commentText.setHint(getString(2131821362));
		commentText.setText(visit.getComment());
		// The stored comment stays in the field unless it is empty or equals oldComment, in which
		// case undoString replaces it.
		if (visit.getComment() == null || visit.getComment().length() == 0 || (oldComment!=null && oldComment.equals(visit.getComment())))
		{
			commentText.setText(undoString);
		}

		Button ok = ((Button)dialog.findViewById(R.id.btnOK));
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field text replaces the visit's comment; the map info window is refreshed
				// only when the map is the visible view.
				visit.setVisitComment(commentText.getText().toString());
				if (isMapView() && mMapFragment != null)
					mMapFragment.updateInfoWindow();
				// Any exception from dismissing is swallowed so that the list refresh, undo offer
				// and save below still run.
				try {
					dialog.dismiss();
				} catch (Exception e) {
				}
				mListFragment.update(false);
				// Undo is only offered when the caller supplied an undoString; a null one skips
				// it.
				if (undoString != null) {
					showUndo(visit, undoString, true, false);
				}
				saveFile();
			}
		});
		dialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Order matters: list edit mode gets the key first, but only in list view, and an open
		// drawer is closed before any back handling finishes the activity.
		if (isEditMode() && !isMapView())
		{
			if (mListFragment.onBackPressed())
				return true;
		}
		if (mDrawer != null
				&& mDrawer.isDrawerOpen(mDrawerView)) {
			mDrawer.closeDrawer(mDrawerView);
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// compareTo is negative when mInitialDate is earlier, e.g. opened at 10:00 and last
			// updated at 10:05, so only an edit made after opening sets RESULT_OK.
			if (mInitialDate.compareTo(mTerritory.getLastUpdated()) < 0)
				setResult(RESULT_OK);
		}


		// With an action mode active, the key falls through to super rather than finishing.
		if (KeyEvent.KEYCODE_BACK == keyCode && editActionMode == null) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	protected boolean isMapView() {
		return mbMapVisible;
	}

	/**
	 * Geocodes every address of every street in the territory after the user confirms a city,
	 * optionally overwriting positions that visits already have.
	 */
	void updateAllPositionsFromAddress() {
		// The territory's city is passed to GetCurrentCityTask only when non-empty; otherwise null
		// is passed.
		String city = null;
		if (mTerritory.getCity() != null && mTerritory.getCity().length() > 0)
			city = mTerritory.getCity();
		new GetCurrentCityTask(new GetCurrentCityTask.CurrentCityListener() {
			@Override
			public void onGotCurrentCityComplete(String currentCity, String currentCountry) {
				final Dialog dialog = new Dialog(TerritoryList.this);
				dialog.setContentView(2131492997);
				dialog.setTitle(getString(2131820881));
				final EditText city = ((EditText) dialog
						.findViewById(R.id.etCity));
				final CheckBox chUpdateAll = (CheckBox)dialog.findViewById(R.id.chUpdateAll);
				city.setHint(getString(2131821355));
				city.setText(currentCity);
				// When a last known location exists and the geocoder returns at least one address,
				// its city replaces currentCity in the field. Any geocoder exception is ignored,
				// leaving currentCity in place.
				LatLng mLastKnownLatLng = PositionHelper.getLastKnownLocation(TerritoryList.this);
				if (mLastKnownLatLng != null)
				{
					try {
						List<GeoCoderWrapper.GeocoderAddress> addresses = GeoCoderWrapper.getInstance().getFromLocation(TerritoryList.this, mLastKnownLatLng.latitude, mLastKnownLatLng.longitude, 1);
						if (addresses.size() > 0)
							city.setText(addresses.get(0).city);
					} catch (Exception e) {

					}
				}
				Button ok = ((Button) dialog.findViewById(R.id.btnOK));
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Runs geocoding off the UI thread, shows horizontal progress per address,
						// and reports through bAllOK whether every address resolved.
						class GetAddressPositionTask extends AsyncTask<Void, Integer, Void> {
							private ProgressDialog dialog = new ProgressDialog(TerritoryList.this);
							String city;
							String country;
							long territoryId;
							/**
							 * bAllOK drops to false as soon as any address fails to geocode.
							 * bUpdateAll reflects the checkbox and allows overwriting existing
							 * positions.
							 */
							boolean bAllOK, bUpdateAll;
							public GetAddressPositionTask(String city, String country, boolean bUpdateAll, long territoryId) {
								this.city = city;
								this.country = country;
								this.bUpdateAll = bUpdateAll;
								this.territoryId = territoryId;
							}

							@Override
							protected void onPreExecute() {
								dialog.setMessage(getString(2131821448));
								dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								// The progress maximum is the sum of address counts over all
								// streets. For example, streets with 3 and 4 addresses give 7, and
								// doInBackground then publishes 1 through 7.
								int maxResults = 0;
								for (Street street : mTerritory.getStreets()) {
									maxResults += street.getAddresses().size();
								}
								dialog.setMax(maxResults);
								dialog.show();
							}

							@Override
							protected void onPostExecute(final Void unused) {
								try {
									if (dialog.isShowing()) {
										dialog.dismiss();
									}
								} catch (Exception e) {
									// nothing
								}
								try {
									if (!bAllOK)
										Crouton.makeText(TerritoryList.this,
												getString(2131821450),
												Style.ALERT).show();
									// The refresh comes before the fragment updates so that the UI
									// realm sees the positions written by the background instance.
									realm.refresh();
									saveFile();
									if (mMapFragment != null)
										mMapFragment.update();
									mListFragment.update(false);
								} catch (Exception e) {
									return;
								}
							}

                            @Override
                            protected void onCancelled() {

                                saveFile();
                                if (mMapFragment != null)
                                    mMapFragment.update();
                                mListFragment.update(false);

                                super.onCancelled();
                            }

                            @Override
							protected void onProgressUpdate(Integer... values) {
								dialog.setProgress(values[0]);
							}

							@Override
							protected Void doInBackground(final Void... unused) {

                                bAllOK = true;
								Realm defaultInstance = Realm.getDefaultInstance();
								try {
									int count = 0;
									Territory internalTerritory = MinistryManager.getInstance(defaultInstance).getTerritory(territoryId);
                                    Iterator<Street> it = internalTerritory.getStreets().iterator();
                                    while (it.hasNext()) {
                                        Street street = it.next();
										for (Address address : street.getAddresses()) {
											StringBuilder addressString = new StringBuilder();
											// The query is street, address, city and optional
											// country joined by spaces. For example, street
											// "Main", address "12", city "Springfield" and country
											// "US" give "Main 12 Springfield US".
											addressString.append(street.getName()).append(" ").append(address.getName()).append(" ").append(city);
											if (country != null) {
												addressString.append(" ").append(country);
											}
											LatLng position = PositionHelper.getLatLongFromAddress(addressString.toString(), TerritoryList.this);
											// Progress advances for every address, whether or not
											// geocoding succeeded.
											publishProgress(++count);
											if (position != null) {
												for (final Visit visit : address.getVisits()) {
													// Without update-all, visits that already have a
													// position keep it; only visits with a null position
													// receive the new one.
													if (!bUpdateAll && visit.getPosition() != null) {
														continue;
													}
													visit.setPosition(position);
													// A householder id of 0 means no linked person.
													// Otherwise the person, if found, gets the same
													// position as the visit.
													if (visit.getHouseHolder() != 0) {
														Person person = MinistryManager.getInstance(defaultInstance).getPerson(defaultInstance, visit.getHouseHolder());
														if (person != null)
															person.setPosition(position);
													}
												}
											} else {
												bAllOK = false;
											}
										}
									}
								} finally {
									// The background instance is closed even when geocoding
									// throws, so each run opens and releases exactly one instance.
									defaultInstance.close();
								}
								return null;
							}
						}
						// The territory is passed by id so the background thread can reload it.
						// The confirmed city text, the country from GetCurrentCityTask and the
						// checkbox state fix the task's inputs before the dialog closes.
						new GetAddressPositionTask(city.getText().toString(), currentCountry, chUpdateAll.isChecked(), mTerritory.getId()).execute();
						try {
							dialog.dismiss();
						} catch (Exception e) {
						}
					}
				});
				dialog.show();
			}
		}, TerritoryList.this, city).execute();
	}

	/**
	 * Explains why location access is needed. OK lets the permission request proceed, and the
	 * cancel button cancels it; the dialog cannot be dismissed otherwise.
	 */
	void showRationaleForPosition(final PermissionRequest request) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(2131821069)
				.setCancelable(false)
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int id) {
						request.proceed();
					}
				})
				.setNegativeButton(com.fourmob.datetimepicker.R.string.btnCancel,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						request.cancel();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Called when location permission is refused: the refusal is logged and briefly shown to the
	 * user.
	 */
	void showDeniedForPosition() {
		LogToSD.write("Permission denied", "ACCESS_FINE_LOCATION");
		Toast.makeText(this, getString(2131821066), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards the result to the generated PermissionsDispatcher class, which routes it to the
		// granted, rationale or denied handlers.
		TerritoryListPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	/**
	 * Same flow as updateAllPositionsFromAddress, limited to one street. Only the street id is
	 * captured, so the background task can look the street up in its own Realm.
	 */
	private void updatePositionsFromAddress(final Street street)
	{
		String city = null;
		if (mTerritory.getCity() != null && mTerritory.getCity().length() > 0)
			city = mTerritory.getCity();
		final long streetId  = street.getId();

		new GetCurrentCityTask(new GetCurrentCityTask.CurrentCityListener() {

			@Override
			public void onGotCurrentCityComplete(String currentCity, String currentCountry) {

				final Dialog dialog = new Dialog(TerritoryList.this);
				dialog.setContentView(2131492997);
				dialog.setTitle(getString(2131820881));
				final EditText city = ((EditText) dialog
						.findViewById(R.id.etCity));
				final CheckBox chUpdateAll = (CheckBox)dialog.findViewById(R.id.chUpdateAll);
				city.setHint(getString(2131821355));
				city.setText(currentCity);
				LatLng mLastKnownLatLng = PositionHelper.getLastKnownLocation(TerritoryList.this);
				if (mLastKnownLatLng != null)
				{
					try {
						List<GeoCoderWrapper.GeocoderAddress> addresses = GeoCoderWrapper.getInstance().getFromLocation(TerritoryList.this, mLastKnownLatLng.latitude, mLastKnownLatLng.longitude, 1);
						if (addresses.size() > 0)
							city.setText(addresses.get(0).city);
					} catch (Exception e) {

					}
				}


				Button ok = ((Button) dialog.findViewById(R.id.btnOK));
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						class GetAddressPositionTask extends AsyncTask<Void, Integer, Void> {
                            private ProgressDialog dialog = new ProgressDialog(TerritoryList.this);
							String city;
							String country;
							boolean bAllOK, bUpdateAll;
							long streetId;
							public GetAddressPositionTask(String city, String country, boolean bUpdateAll, long streetId) {
								this.city = city;
								this.country = country;
								this.bUpdateAll = bUpdateAll;
								this.streetId = streetId;
							}

							@Override
							protected void onPreExecute() {
                                dialog.setMessage(getString(2131821448));
                                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								// A temporary Realm instance is opened just to count this street's
								// addresses for the progress maximum, then closed in finally.
								Realm realmTemp = Realm.getDefaultInstance();
								try
								{
									Street internalStreet = realmTemp.where(Street.class).equalTo("id", streetId).findFirst();
			                        int maxResults = internalStreet.getAddresses().size();
			                        dialog.setMax(maxResults);
								}finally
								{
									realmTemp.close();
								}


								dialog.show();
							}

							@Override
							protected void onPostExecute(final Void unused) {
                                try {
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    // nothing
                                }
                                try {
                                    if (!bAllOK)
                                        Crouton.makeText(TerritoryList.this,
                                                getString(2131821450),
                                                Style.ALERT).show();
                                    realm.refresh();
                                    saveFile();
                                    if (mMapFragment != null)
                                        mMapFragment.update();
                                    mListFragment.update(false);
                                } catch (Exception e) {
                                    return;
                                }
							}

							@Override
							protected void onCancelled() {

								saveFile();
								if (mMapFragment != null)
									mMapFragment.update();
								mListFragment.update(false);

								super.onCancelled();
							}

							@Override
							protected void onProgressUpdate(Integer... values) {
								dialog.setProgress(values[0]);
							}

							@Override
							protected Void doInBackground(final Void... unused) {
								bAllOK = true;
                                Realm realmTemp = Realm.getDefaultInstance();
								try {
									// The street is fetched by id from the background instance.
									// The loop is the per-street version of the territory loop,
									// with the same skip rule and householder update.
									Street internalStreet = realmTemp.where(Street.class).equalTo("id", streetId).findFirst();
		                            int count = 0;
	                                for (Address address : internalStreet.getAddresses()) {
                                        StringBuilder addressString = new StringBuilder();
                                        addressString.append(internalStreet.getName()).append(" ").append(address.getName()).append(" ").append(city);
                                        if (country != null)
                                            addressString.append(" ").append(country);
										LatLng position = PositionHelper.getLatLongFromAddress(addressString.toString(), TerritoryList.this);
										publishProgress(++count);
										if (position != null) {
	                                    	for (final Visit visit : address.getVisits()) {
	                                    		if (!bUpdateAll && visit.getPosition() != null)
											{
												continue;
											}
	                                    		visit.setPosition(position);
	                                    		if (visit.getHouseHolder() != 0)
	                                    		{
	                                    			Person person = MinistryManager.getInstance(realmTemp).getPerson(realmTemp, visit.getHouseHolder());
	                                    			if (person != null)
	                                    				person.setPosition(position);
	                                    		}
	                                    	}
										}
										else
										{
											bAllOK = false;
										}
									}
								} finally
								{
									realmTemp.close();
								}

								return null;
							}

						}
						// The street id, rather than the street object, crosses into the task.
						new GetAddressPositionTask(city.getText().toString(), currentCountry, chUpdateAll.isChecked(), streetId).execute();
						try {
							dialog.dismiss();
						} catch (Exception e) {
						}

					}
				});
				dialog.show();
			}
		}, TerritoryList.this, city).execute();
	}

	/**
	 * Geocodes a single visit. The householder's city, when a person is linked, replaces the
	 * territory city as the default. The update-all checkbox is hidden and no last-known-location
	 * lookup is made.
	 */
	private void updatePositionsFromAddress(final Visit visit)
	{
		String city = null;
		if (mTerritory.getCity() != null && mTerritory.getCity().length() > 0)
			city = mTerritory.getCity();
		if (visit.getHouseHolder() != 0)
		{
			// If a linked person exists, their city is used even when it is null or empty.
			Person person = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());
			if (person != null)
				city = person.getCity();
		}
		final long visitId  = visit.getId();
		final long territoryId = mTerritory.getId();

		new GetCurrentCityTask(new GetCurrentCityTask.CurrentCityListener() {

			@Override
			public void onGotCurrentCityComplete(String currentCity, String currentCountry) {

				final Dialog dialog = new Dialog(TerritoryList.this);
				dialog.setContentView(2131492997);
				dialog.setTitle(getString(2131820881));
				final EditText city = ((EditText) dialog
						.findViewById(R.id.etCity));
				final CheckBox chUpdateAll = (CheckBox)dialog.findViewById(R.id.chUpdateAll);
				// With a single visit there is nothing to skip, so the overwrite option is hidden.
				chUpdateAll.setVisibility(View.GONE);

				city.setHint(getString(2131821355));
				city.setText(currentCity);

				Button ok = ((Button) dialog.findViewById(R.id.btnOK));
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						class GetAddressPositionTask extends AsyncTask<Void, Integer, Void> {

		                    private ProgressDialog dialog = new ProgressDialog(TerritoryList.this);
		                    private long visitId;
		                    private String city;
		                    private String country;
		                    private boolean bAllOK;

		                    public GetAddressPositionTask(long visitId, String city, String country) {
								this.visitId = visitId;
								this.city = city;
								this.country = country;
							}

							@Override
							protected void onPreExecute() {
		                        dialog.setMessage(getString(2131821448));

		                        dialog.show();
							}

							@Override
							protected void onPostExecute(final Void unused) {
								try {
									if (dialog.isShowing()) {
									        dialog.dismiss();
									}
		                        		} catch (Exception e) {
		                            		// nothing
		                        		}
		                        // Unlike the street and territory tasks, this task saves before
		                        // refreshing the realm, and it shows a different failure message.
		                        try
		                        {
			                        if (!bAllOK)
			                            Crouton.makeText(TerritoryList.this,
			                                    getString(2131821449),
			                                    Style.ALERT).show();
			                        saveFile();
									realm.refresh();
			                        if (mMapFragment != null)
			                            mMapFragment.update();
			                        mListFragment.update(false);
		                        }catch (Exception e) {
		                        		return;
		                        }
							}

		                		@Override
                            protected void onCancelled() {

                                saveFile();
                                if (mMapFragment != null)
                                    mMapFragment.update();
                                mListFragment.update(false);

                                super.onCancelled();
                            }

							@Override
							protected Void doInBackground(final Void... unused) {
                                // Here bAllOK starts false and only becomes true once a position
                                // is found, so a visit on no street also triggers the alert.
                                bAllOK = false;
                          	 	Realm realmTemp = Realm.getDefaultInstance();
								try
								{
									// Only one visit.
									Visit internalVisit = realmTemp.where(Visit.class).equalTo("id", visitId).findFirst();
									// The territory is reloaded by id in this thread's instance to
									// find which street holds the visit's parent address.
									Territory internalTerritory = realmTemp.where(Territory.class).equalTo("id", territoryId).findFirst();
									for (final Street street : internalTerritory.getStreets()) {
										// indexOf returns -1 when the parent address is not on
										// this street. Every street is scanned, so a parent listed
										// on several streets is geocoded once per match.
										int iIndex = street.getAddresses().indexOf(internalVisit.getParent());
										if (iIndex != -1)
										{
											Address address = street.getAddresses().get(iIndex);
		                                    StringBuilder addressString = new StringBuilder();
		                                    addressString.append(street.getName()).append(" ").append(address.getName());
		                                    // City and country are each added only when non-null,
		                                    // so the query may be just the street and address.
		                                    if (city != null)
		                                        addressString.append(" ").append(city);
		                                    if (country != null)
		                                        addressString.append(" ").append(country);
											LatLng position = PositionHelper.getLatLongFromAddress(addressString.toString(), TerritoryList.this);
											if (position != null) {
												internalVisit.setPosition(position);
												if (internalVisit.getHouseHolder() != 0)
			                    				{
			                    					Person person = MinistryManager.getInstance(realmTemp).getPerson(realmTemp, internalVisit.getHouseHolder());
			                    					if (person != null)
			                    						person.setPosition(position);
			                    				}
												bAllOK = true;
											}

										}
									}
								}
								finally
								{
									realmTemp.close();
								}
								return null;
							}

						}
						// The visit id and confirmed city cross into the task; the country comes
						// from GetCurrentCityTask.
						new GetAddressPositionTask(visitId, city.getText().toString(), currentCountry).execute();
						try {
							dialog.dismiss();
						} catch (Exception e) {
						}
					}
				});
				dialog.show();
			}
		}, TerritoryList.this, city).execute();
	}
}
