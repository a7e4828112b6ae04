/*
 * Sets a person's map position either from a GPS fix or by geocoding their street address joined
 * with a city and country. It then copies that position onto the first Visit whose householder id
 * is the person's, and notifies a PositionFoundListener. showUpdatePositionDialog lets the user
 * pick which path to use. On the address path, GetCurrentCityTask supplies a city and country, a
 * dialog lets the user edit the city, and a background task reloads the person by id in its own
 * Realm before geocoding. On the GPS path, the MyLocation callback sets the shared mbHasLocation
 * flag, which a background task polls for up to 60 seconds.
 */
package com.caldanix.fieldservice.helpfunctions;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.Person;
import com.caldanix.fieldservice.internal.Visit;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public abstract class PositionLocator {

	/**
	 * The GPS callback sets this flag and GetPositionTask's background loop polls it. It is
	 * volatile so the polling thread sees the write. Every updatePosition call resets it, so
	 * overlapping calls share one flag.
	 */
	private static volatile boolean mbHasLocation;
	/**
	 * City suggestions kept for the life of the process. Each dialog opening and each confirmed
	 * city appends to it, and duplicates are only removed when the next dialog opens.
	 */
	private static ArrayList<String> mlstCities;
	
	public interface PositionFoundListener {
		/**
		 * Receives the geocoded position on the address path, or null when none was found; the GPS
		 * path always passes null.
		 */
		public void onPositionFound(LatLng position);
	}
	
	public static void updatePositionsFromAddress(Person person, final Context context, final PositionFoundListener listener) {
		final long id = person.getId();
		// Realm-managed objects cannot be used on another thread. So only an unmanaged person is
		// kept as a fallback for the background lookup, and a managed one is reloaded by id.
		final Person alternativePerson = person.isManaged()?null:person;
		
		new GetCurrentCityTask(new GetCurrentCityTask.CurrentCityListener() {
			@Override
			public void onGotCurrentCityComplete(final String city, String _country) {
				final String country = _country;

				HelpFunctions.posFromAddressLog("onGotCurrentCityComplete 1");
				HelpFunctions.posFromAddressLog(city);
				HelpFunctions.posFromAddressLog(_country);



				final Dialog dialog = new Dialog(context);
				dialog.setContentView(R.layout.pick_city_dialog_layout);
				dialog.setTitle(context.getString(R.string.city_select));
				final AutoCompleteTextView txtCityPicker = (AutoCompleteTextView) dialog.findViewById(R.id.txt_city_picker);
				CheckBox chkUpdateAll = (CheckBox)dialog.findViewById(R.id.check_update_all);
				// This path updates a single person, so the update-all option is hidden.
				chkUpdateAll.setVisibility(View.GONE);
				
				txtCityPicker.setHint(context.getString(R.string.city_hint));
				txtCityPicker.setText(city);
				if (city != null && city.length()>0) {
					if (mlstCities == null)
						mlstCities = new ArrayList<String>();
					mlstCities.add(city);
				}
				if (mlstCities != null) {
					// Removes duplicates through a HashSet and re-sorts, so [B, A, B] becomes [A,
					// B] before being offered as suggestions.
					HashSet<String> hs = new HashSet<String>(mlstCities);
					mlstCities = new ArrayList<String>(hs);
					Collections.sort(mlstCities);
					txtCityPicker.setAdapter(new ArrayAdapter<String>(context, R.layout.edit_control, R.id.edt_ctrl_text, mlstCities));
					// Suggestions appear after one typed character.
					txtCityPicker.setThreshold(1);
				}
		 
				Button btn = (Button) dialog.findViewById(R.id.btn_set_city);
				btn.setOnClickListener(new View.OnClickListener() {
		 
					@Override
					public void onClick(View v) {
						// An empty field adds nothing to the suggestions but still starts the
						// lookup with an empty city.
						if (txtCityPicker.getText().length()>0) {
							if (mlstCities == null)
								mlstCities = new ArrayList<String>();
							mlstCities.add(txtCityPicker.getText().toString());
						}

						class GetAddressPositionTask extends AsyncTask<Void, Integer, LatLng> {
							private String country;
							private String city;
							private long personId;

							/**
							 * Stays false unless geocoding returned a position; onPostExecute
							 * reads it to decide whether to show the failure toast.
							 */
							private boolean bAllOK;

							public GetAddressPositionTask(long _pId, String _city, String _country) {
								personId = _pId;
								city = _city;
								country = _country;
							}

							private ProgressDialog dialog = new ProgressDialog(context);

							@Override
							protected void onPreExecute() {
								dialog.setMessage(context.getString(R.string.finding_position_please_wait));
								dialog.show();
							}

							@Override
							protected void onPostExecute(LatLng result) {
								// Errors from dismissing the progress dialog are swallowed so the
								// listener below is still called.
								try {
									if (dialog.isShowing()) {
										dialog.dismiss();
									}
								} catch (Exception e) {
								}

								try {
									// On failure the toast is shown and the listener still runs,
									// receiving null.
									if (!bAllOK)
										Toast.makeText(context, context.getString(R.string.no_location_found), Toast.LENGTH_SHORT).show();
									if (listener != null) {
										listener.onPositionFound(result);
									}
								} catch (Exception e) {
								}
							}

							@Override
							protected LatLng doInBackground(Void... arg0) {
								// The background thread needs its own Realm instance; the finally
								// block closes it on every return path.
								Realm realm = Realm.getDefaultInstance();

								try {
									bAllOK = false;

									StringBuilder sb = new StringBuilder();
									Person dbPerson = MinistryManager.getInstance(realm).getPerson(realm, personId);

									// Falls back to the unmanaged person passed in when the id is
									// not in the database; with neither, the task returns null.
									if (dbPerson == null)
										dbPerson = alternativePerson;

									if (dbPerson == null)
										return null;

									// Builds the query as address, space, city, space, country. A
									// null city or country leaves its slot empty, so address 5
									// Main St with city X and no country gives "5 Main St X " with
									// a trailing space.
									sb.append(dbPerson.getAddress());
									sb.append(" ");

									if (city != null)
										sb.append(city);

									sb.append(" ");
									if (country != null)
										sb.append(country);

									HelpFunctions.posFromAddressLog(sb.toString());

									LatLng position = PositionHelper.getLatLongFromAddress(sb.toString(), context);
									if (position != null) {
										HelpFunctions.posFromAddressLog("GetAddressPositionTask not null");

										// The position is set on dbPerson before the visit update,
										// so the visit receives the value read back from the
										// person.
										dbPerson.setPosition(position);
										updateVisitPosition(realm, dbPerson.getPosition(), dbPerson);
										bAllOK = true;
									} else {
										HelpFunctions.posFromAddressLog("GetAddressPositionTask is null");
									}


									return position;
								} finally {
									 realm.close();
								}
							}
						}

						// The city is taken from the field as edited; the country comes unchanged
						// from GetCurrentCityTask.
						GetAddressPositionTask getAddressPositionTask = new GetAddressPositionTask(id, txtCityPicker.getText().toString(), country);
						getAddressPositionTask.execute();

						try {
							// Closes the city dialog once the task has started; the task shows its
							// own progress dialog.
							dialog.dismiss();
						} catch (Exception e) {
						}
					}
				});
		 
				dialog.show();
			}
		}, context, person.getCity()).execute();
	}
	
	/**
	 * Asks whether to update by GPS or by address. The address choice does nothing when the
	 * internet test fails.
	 */
	public static void showUpdatePositionDialog(final Realm realm, final Person person, final Activity context, final PositionFoundListener listener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		
		alertDialogBuilder.setMessage(context.getString(R.string.update_location_using)).setPositiveButton("GPS", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				updatePosition(realm, person, context, listener);
			}
		});
		
		alertDialogBuilder.setNegativeButton(context.getString(R.string.address), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				
				if (PositionHelper.testInternetConnection(context)) {
					updatePositionsFromAddress(person, context, listener);
				}
			}
		});
		
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}
	
	public static void updatePosition(final Realm realm, final Person person, final Activity context, final PositionFoundListener listener) {
		// Reset first so a fix from an earlier call does not end this call's polling at once.
		mbHasLocation = false;
		final long personId = person.getId();
		
		final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		// With GPS disabled, only the no-GPS alert is shown and no task starts.
		if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			final MyLocation myLocation = new MyLocation();
			
			MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
				@Override
				public void gotLocation(Location location) {
					// Uses a fresh Realm rather than the realm parameter and closes it afterwards.
					Realm realm = Realm.getDefaultInstance();

					try {
						Person dbPerson = MinistryManager.getInstance(realm).getPerson(realm, personId);
						if (location != null && dbPerson != null) {
							dbPerson.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
							updateVisitPosition(realm, dbPerson.getPosition(), dbPerson);
							// Set only when a location arrived and the person exists, which ends
							// the polling loop.
							mbHasLocation = true;
						}
					} finally {
						realm.close();
					}
				}
			};
			
			try {
				// The waiting task starts only when getLocation returns true. A false result shows
				// nothing, while an exception shows the no-location toast.
				boolean bSucess = myLocation.getLocation(context, locationResult, 30);
				if (bSucess) {
					class GetPositionTask extends AsyncTask<Void, Void, Void> {
		 				private ProgressDialog dialog = new ProgressDialog(context);
		 
						@Override
						protected void onPreExecute() {
							dialog.setMessage(context.getString(R.string.finding_position_please_wait));
							dialog.show();
						}

						@Override
						protected void onPostExecute(Void arg) {
							try {
								if (dialog.isShowing()) {
									dialog.dismiss();
								}
							} catch (Exception e) {
							}

							try {
								if (!mbHasLocation)
									Toast.makeText(context, context.getString(R.string.no_location_found), Toast.LENGTH_SHORT).show();
								if (listener != null) {
									// Always passes null; the new position is stored on the
									// person, not handed over in this argument.
									listener.onPositionFound(null);
								}
							} catch (Exception e) {
							}
						}
						
						@Override
						protected void onCancelled() {
							// Stops the location request if the task is cancelled.
							myLocation.stop();
							super.onCancelled();
						}
		 
			 			@Override
						protected Void doInBackground(Void... arg0) {
			 				try {
								Long startTime = Calendar.getInstance().getTimeInMillis();
								// Checks once a second until a fix is flagged or 60000 ms (60 s)
								// have passed. The listener therefore fires at most about a minute
								// later, even without a fix.
								while (!mbHasLocation && Calendar.getInstance().getTimeInMillis()-startTime<60000) {
									Thread.sleep(1000);
								}
			 				} catch (Exception e) {
								e.printStackTrace();
							}
			 				
			 				return null;
						}
					}
		            
					GetPositionTask updatePositionTask = new GetPositionTask();
					updatePositionTask.execute();				
				}
			} catch (Exception e) {
				Toast.makeText(context, context.getString(R.string.no_location_found), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		} else {
			PositionHelper.buildAlertMessageNoGps(context);
		}
	}
	
	/**
	 * Finds the given person in the full person list and takes its id. It then sets the position
	 * on the first Visit whose houseHolder equals that id. -1 marks no match, in which case
	 * nothing changes, and a missing Visit also changes nothing.
	 */
	public static void updateVisitPosition(Realm realm, LatLng position, Person person) {
		// Try to update the visit
		List<Person> lstPerson = MinistryManager.getInstance(realm).getPersons(realm);
		long nEntry=-1;
		for (Person p : lstPerson) {
			if (p == person) {
				nEntry = p.getId();
				break;
			}
		}
		
		if (nEntry!=-1) {
			Visit v = realm.where(Visit.class).equalTo("houseHolder", nEntry).findFirst();

			if (v != null)
				v.setPosition(position);
		}
	}
}
