package com.caldanix.fieldservice.activities.territory;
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
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantActivity;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.map.GeoCoderWrapper;
import com.caldanix.fieldservice.utils.map.GetCurrentCityTask;
import com.caldanix.fieldservice.utils.map.PositionReceiver;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import io.realm.Realm;
import java.util.Date;
import java.util.List;

import permissions.dispatcher.PermissionRequest;

public class TerritoryList extends MinistryAssistantActivity implements TerritoryListFragment.OnListItemClickListener,
		TerritoryListFragment.OnInitListener, TerritoryListFragment.OnAddVisitListener,
		TerritoryListMapFragment.OnListItemClickListener, TerritoryListMapFragment.OnAddVisitListener,
		TerritoryListMapFragment.OnMapInitListener {

	private TerritoryListFragment mListFragment;

	private TerritoryListMapFragment mMapFragment;

	private boolean mbMapVisible = false;

	private Territory mTerritory;

	private Date mInitialDate;

	private ActionMode editActionMode;

	private void addComment(final Visit visit, final String strUndo, final String prevComment) {
		// Show custom dialog
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.inputdialog);
		dialog.setTitle(getString(R.string.strSetComment));

		final EditText commentText = (EditText) dialog.findViewById(R.id.inputText);
		commentText.setHint(getString(R.string.strComment));
		commentText.setText(visit.getComment());
		// When strUndo is non-null it always replaces the stored comment in the field. Otherwise
		// the stored comment stays unless it is empty or equals prevComment.
		if (visit.getComment() == null || visit.getComment().length() == 0 || (prevComment != null && prevComment.equals(visit.getComment())) || strUndo != null) {
			commentText.setText(strUndo);
		}
		Button btn = (Button) dialog.findViewById(R.id.btnOK);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				visit.setVisitComment(commentText.getText().toString());
				if (isMapView() && mMapFragment != null) {
					TerritoryList.this.mMapFragment.updateInfoWindow();
				}
				try {
					dialog.dismiss();
				} catch (Exception e) {
					// Catching exception if window is already away
				}
				TerritoryList.this.mListFragment.update(false);
				// Undo is offered only when the dialog was opened with a previous value to return
				// to.
				if (strUndo != null) {
					// Offer to undo the comment change
					showUndo(visit, strUndo, true, false);
				}
				// Saving happens after the list is redrawn with the new comment.
				saveFile();
			}
		});

		dialog.show();
	}

	@Override
	public boolean onKeyDown(int key, KeyEvent event) {
		// Back handling runs in a fixed order. The list's edit mode gets it first, then an open
		// drawer, and only then does the activity finish.
		if (isEditMode() && !isMapView() && mListFragment.onBackPressed()) {
			return true;
		}

		if (mDrawer != null && mDrawer.isDrawerOpen(mDrawerView)) {
			mDrawer.closeDrawer(mDrawerView);
			return true;
		}

		// The result must be set before finish() below, or the caller never receives RESULT_OK. It
		// is set only when the territory's last-updated time is later than the time this screen
		// started. mInitialDate and getLastUpdated() must both be non-null.
		if (key == KeyEvent.KEYCODE_BACK && mInitialDate.compareTo(mTerritory.getLastUpdated()) < 0) {
			// We have updated something in this territory, let' say that we are ok
			// return and refresh the parent, and the rest of them
			setResult(RESULT_OK);
		}
		// While an action mode is open, back goes to the superclass so the action mode can close
		// itself. The activity stays open in that case.
		if (key == KeyEvent.KEYCODE_BACK && editActionMode == null) {
			finish();
			return true;
		}

		return super.onKeyDown(key, event);
	}

	protected boolean isMapView() {
		return mbMapVisible;
	}

	/**
	 * Geocodes every address of the current territory and stores the result on its visits and
	 * householders. The user confirms the city first.
	 */
	void updateAllPositionsFromAddress() {
		// The territory city is passed on only when it is non-empty. Otherwise null is passed to
		// GetCurrentCityTask.
		String strCity = null;
		if (this.mTerritory.getCity() != null && this.mTerritory.getCity().length() > 0) {
			strCity = this.mTerritory.getCity();
		}
		new GetCurrentCityTask(new GetCurrentCityTask.CurrentCityListener() {

			@Override
			public void onGotCurrentCityComplete(String strCity, final String strCountry, final String strCountryCode) {

				// Show custom dialog
				final Dialog dialog = new Dialog(TerritoryList.this);
				dialog.setContentView(R.layout.getaddressposdlg);
				dialog.setTitle(TerritoryList.this.getString(R.string.lblGetAddressPos));

				final EditText cityText = (EditText) dialog.findViewById(R.id.inputCity);
				final CheckBox updateAll = (CheckBox) dialog.findViewById(R.id.chkUpdateTagged);
				cityText.setHint(TerritoryList.this.getString(R.string.strCity));
				cityText.setText(strCity);

				// The city found from the device's last known location overrides the territory
				// city in the field. Any lookup error is ignored and the earlier text is kept.
				LatLng curPos = PositionReceiver.getLastKnownLocation(TerritoryList.this);
				if (curPos != null) {
					try {
						List<GeoCoderWrapper.GeocoderAddress> addrTest = GeoCoderWrapper.getInstance().getFromLocation(TerritoryList.this, curPos.latitude, curPos.longitude, 1);
						if (addrTest.size() > 0) {
							cityText.setText(addrTest.get(0).city);
						}
					} catch (Exception e) {
					}
				}
				Button btn = (Button) dialog.findViewById(R.id.btnOK);
				btn.setOnClickListener(new View.OnClickListener() {

					class GetAddressPositionTask extends AsyncTask<Void, Integer, Void> {

						private ProgressDialog dialog = new ProgressDialog(TerritoryList.this);
						String city;
						String country;
						String countryCode;
						long territoryId;
						boolean bUpdateAll;
						boolean bAllOK;

						public GetAddressPositionTask(String city, String country, String countryCode,
								boolean bUpdateAll, long territoryId) {
							this.city = city;
							this.country = country;
							this.bUpdateAll = bUpdateAll;
							this.territoryId = territoryId;
							this.countryCode = countryCode;
						}

						@Override
						protected void onPreExecute() {
							this.dialog.setMessage(getString(R.string.strFindingPosition));
							this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							// The bar's maximum is the total number of addresses across all
							// streets. It matches the one progress step published per address. For
							// example, streets with 3 and 4 addresses give a max of 7.
							int max = 0;
							for (Street s : TerritoryList.this.mTerritory.getStreets()) {
								max += s.getAddresses().size();
							}
							this.dialog.setMax(max);
							this.dialog.show();
						}

						@Override
						protected void onPostExecute(final Void unused) {
							try {
								if (this.dialog.isShowing()) {
									this.dialog.dismiss();
								}
							} catch (Exception e) {
								// Catching exception if window is already away
							}
							try {
								if (!this.bAllOK) {
									Crouton.makeText(TerritoryList.this, getString(R.string.strFindingPositionsFailed),
											Style.ALERT).show();
								}
								// refresh() brings the UI thread's Realm up to the writes made on
								// the worker thread. The list and map are redrawn afterwards.
								realm.refresh();
								saveFile();
								if (TerritoryList.this.mMapFragment != null) {
									TerritoryList.this.mMapFragment.update();
								}
								TerritoryList.this.mListFragment.update(false);
							} catch (Exception e) {
								// Catching exception if window is already away
							}
						}

						@Override
						protected void onCancelled() {
							// A cancelled lookup still saves and refreshes both views, so
							// positions already written are kept.
							saveFile();
							if (TerritoryList.this.mMapFragment != null) {
								TerritoryList.this.mMapFragment.update();
							}
							TerritoryList.this.mListFragment.update(false);
							super.onCancelled();
						}

						@Override
						protected void onProgressUpdate(Integer... values) {
							this.dialog.setProgress(values[0]);
						}

						@Override
						protected Void doInBackground(Void... params) {
							// Starts true and is cleared by any address that fails to resolve. One
							// failure does not stop the remaining addresses.
							this.bAllOK = true;
							// A separate Realm instance is opened for the worker thread. It is
							// closed in finally even if a lookup throws.
							Realm bgRealm = Realm.getDefaultInstance();
							try {
								// The territory is looked up again by id in this thread's own
								// Realm. Realm objects are confined to the thread that loaded
								// them, so mTerritory cannot be used here.
								Territory terr = (Territory) MinistryManager.getInstance(bgRealm).getTerritory(this.territoryId);

								int count = 0;
								for (Street s : terr.getStreets()) {
									for (Address addr : s.getAddresses()) {
										StringBuilder addrString = new StringBuilder();
										addrString.append(s.getName());
										addrString.append(" ");
										addrString.append(addr.getName());
										addrString.append(" ");
										addrString.append(this.city);
										if (this.country != null) {
											addrString.append(" ");
											addrString.append(this.country);
										}
										LatLng pos = PositionReceiver.getLatLongFromAddress(addrString
												.toString(), TerritoryList.this, this.countryCode);
										// Progress advances after every lookup, whether or not it
										// succeeds, so the bar always reaches its max.
										publishProgress(++count);
										if (pos != null) {
											for (Visit visit : addr.getVisits()) {
												// With the checkbox unchecked, only visits that have
												// no position yet are filled in. A householder id of
												// 0 means none, and a householder found for a visit
												// gets the same position.
												if (this.bUpdateAll || visit.getPosition() == null) {
													visit.setPosition(pos);
													if (visit.getHouseHolder() != 0) {
														Person p = MinistryManager.getInstance(bgRealm).getPerson(bgRealm, visit.getHouseHolder());
														if (p != null) {
															p.setPosition(pos);
														}
													}
												}
											}
										} else {
											this.bAllOK = false;
										}
									}
								}
							} finally {
								bgRealm.close();
							}
							return null;
						}

					}

					@Override
					public void onClick(View v) {
						// Start the lookup task
						new GetAddressPositionTask(cityText.getText().toString(), strCountry, strCountryCode,
								updateAll.isChecked(), TerritoryList.this.mTerritory.getId()).execute();
						try {
							dialog.dismiss();
						} catch (Exception e) {
							// Catching exception if window is already away
						}
					}
				});

				dialog.show();

			}
		}, TerritoryList.this, strCity).execute();
	}

	void showRationaleForPosition(final PermissionRequest request) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be dismissed, so either proceed() or cancel() is always called on the
		// request.
		builder.setMessage(R.string.positionPermissionNeeded)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						request.proceed();
					}
				})
				.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						request.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	void showDeniedForPosition() {
		// The denial is logged before the user is told.
		LogToSD.write("Permission denied", "ACCESS_FINE_LOCATION");
		Toast.makeText(this, getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The result is forwarded so the permission callbacks of the PermissionsDispatcher library
		// run.
		TerritoryListPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	/**
	 * Geocodes the address of a single visit and stores the position on the visit and its
	 * householder.
	 */
	private void updatePositionsFromAddress(Visit visit) {
		String strCity = null;
		if (this.mTerritory.getCity() != null && this.mTerritory.getCity().length() > 0) {
			strCity = this.mTerritory.getCity();
		}
		// A householder's city, when one is found, takes precedence over the territory city. This
		// can also replace it with null.
		if (visit.getHouseHolder() != 0) {
			Person p = MinistryManager.getInstance(this.realm).getPerson(this.realm, visit.getHouseHolder());
			if (p != null) {
				strCity = p.getCity();
			}
		}

		// Only ids are captured, because the worker thread reloads the visit and territory from
		// its own Realm.
		final long visitId = visit.getId();
		final long territoryId = this.mTerritory.getId();

		new GetCurrentCityTask(new GetCurrentCityTask.CurrentCityListener() {

			@Override
			public void onGotCurrentCityComplete(String strCity, final String strCountry, final String strCountryCode) {

				// Show custom dialog
				final Dialog dialog = new Dialog(TerritoryList.this);
				dialog.setContentView(R.layout.getaddressposdlg);
				dialog.setTitle(TerritoryList.this.getString(R.string.lblGetAddressPos));

				final EditText cityText = (EditText) dialog.findViewById(R.id.inputCity);
				CheckBox updateAll = (CheckBox) dialog.findViewById(R.id.chkUpdateTagged);
				// The update-all option does not apply to a single visit. That visit is always
				// overwritten when a position is found.
				updateAll.setVisibility(View.GONE);
				cityText.setHint(TerritoryList.this.getString(R.string.strCity));
				cityText.setText(strCity);

				Button btn = (Button) dialog.findViewById(R.id.btnOK);
				btn.setOnClickListener(new View.OnClickListener() {

					class GetAddressPositionTask extends AsyncTask<Void, Integer, Void> {

						private ProgressDialog dialog = new ProgressDialog(TerritoryList.this);
						private String city;
						private String country;
						private String countryCode;
						private long visitId;
						private boolean bAllOK;

						public GetAddressPositionTask(long visitId, String city, String country, String countryCode) {
							this.visitId = visitId;
							this.city = city;
							this.country = country;
							this.countryCode = countryCode;
						}

						@Override
						protected void onPreExecute() {
							// There is no max or progress update here, because only one address is
							// looked up.
							this.dialog.setMessage(getString(R.string.strFindingPosition));
							this.dialog.show();
						}

						@Override
						protected void onPostExecute(final Void unused) {
							try {
								if (this.dialog.isShowing()) {
									this.dialog.dismiss();
								}
							} catch (Exception e) {
								// Catching exception if window is already away
							}

							try {
								if (!this.bAllOK) {
									Crouton.makeText(TerritoryList.this, getString(R.string.strFindingPositionFailed),
											Style.ALERT).show();
								}
								saveFile();
								realm.refresh();
								if (TerritoryList.this.mMapFragment != null) {
									TerritoryList.this.mMapFragment.update();
								}
								TerritoryList.this.mListFragment.update(false);
							} catch (Exception e) {
								// Catching exception if window is already away
							}
						}

						@Override
						protected void onCancelled() {
							saveFile();
							if (TerritoryList.this.mMapFragment != null) {
								TerritoryList.this.mMapFragment.update();
							}
							TerritoryList.this.mListFragment.update(false);
							super.onCancelled();
						}

						@Override
						protected Void doInBackground(Void... params) {
							// Starts false and becomes true only when the visit's address
							// resolves. Every street is scanned, so a match on any street counts.
							this.bAllOK = false;
							Realm bgRealm = Realm.getDefaultInstance();
							try {
								Visit visit = bgRealm.where(Visit.class).equalTo("id", this.visitId).findFirst();
								Territory terr = bgRealm.where(Territory.class).equalTo("id", territoryId).findFirst();
								for (Street s : terr.getStreets()) {
									// Finds the street that holds the visit's parent address. A
									// result of -1 means it is not on this street.
									int index = s.getAddresses().indexOf(visit.getParent());
									if (index != -1) {
										StringBuilder addrString = new StringBuilder();
										addrString.append(s.getName());
										addrString.append(" ");
										addrString.append(s.getAddresses().get(index).getName());
										// City and country are appended only when non-null, so the
										// query never contains the word "null".
										if (this.city != null) {
											addrString.append(" ");
											addrString.append(this.city);
										}
										if (this.country != null) {
											addrString.append(" ");
											addrString.append(this.country);
										}
										LatLng pos = PositionReceiver.getLatLongFromAddress(
												addrString.toString(), TerritoryList.this, this.countryCode);
										if (pos != null) {
											visit.setPosition(pos);
											if (visit.getHouseHolder() != 0) {
												Person p = MinistryManager.getInstance(bgRealm).getPerson(bgRealm, visit
														.getHouseHolder());
												if (p != null) {
													p.setPosition(pos);
												}
											}
											this.bAllOK = true;
										}
									}
								}
							} finally {
								bgRealm.close();
							}
							return null;
						}
					}

					@Override
					public void onClick(View v) {

						// Start the lookup task
						new GetAddressPositionTask(visitId, cityText.getText().toString(), strCountry, strCountryCode).execute();
						try {
							dialog.dismiss();
						} catch (Exception e) {
							// Catching exception if window is already away
						}
					}
				});

				dialog.show();

			}
		}, TerritoryList.this, strCity).execute();
	}

	/**
	 * Geocodes every address on one street and applies the same update-all rule as for the whole
	 * territory.
	 */
	private void updatePositionsFromAddress(Street street) {
		String strCity = null;
		if (this.mTerritory.getCity() != null && this.mTerritory.getCity().length() > 0) {
			strCity = this.mTerritory.getCity();
		}

		final long streetId = street.getId();

		new GetCurrentCityTask(new GetCurrentCityTask.CurrentCityListener() {

			@Override
			public void onGotCurrentCityComplete(String strCity, final String strCountry, final String strCountryCode) {

				// Show custom dialog
				final Dialog dialog = new Dialog(TerritoryList.this);
				dialog.setContentView(R.layout.getaddressposdlg);
				dialog.setTitle(TerritoryList.this.getString(R.string.lblGetAddressPos));

				final EditText cityText = (EditText) dialog.findViewById(R.id.inputCity);
				final CheckBox updateAll = (CheckBox) dialog.findViewById(R.id.chkUpdateTagged);
				cityText.setHint(TerritoryList.this.getString(R.string.strCity));
				cityText.setText(strCity);

				LatLng curPos = PositionReceiver.getLastKnownLocation(TerritoryList.this);
				if (curPos != null) {
					try {
						List<GeoCoderWrapper.GeocoderAddress> addrTest = GeoCoderWrapper.getInstance().getFromLocation(TerritoryList.this, curPos.latitude, curPos.longitude, 1);
						if (addrTest.size() > 0) {
							cityText.setText(addrTest.get(0).city);
						}
					} catch (Exception e) {
					}
				}
				final Button btn = (Button) dialog.findViewById(R.id.btnOK);
				btn.setOnClickListener(new View.OnClickListener() {

					class GetAddressPositionTask extends AsyncTask<Void, Integer, Void> {

						private ProgressDialog dialog = new ProgressDialog(TerritoryList.this);
						String city;
						String country;
						String countryCode;
						long streetId;
						boolean bUpdateAll;
						boolean bAllOK;

						public GetAddressPositionTask(String city, String country, String countryCode,
								boolean bUpdateAll, long streetId) {
							this.city = city;
							this.country = country;
							this.bUpdateAll = bUpdateAll;
							this.streetId = streetId;
							this.countryCode = countryCode;
						}

						@Override
						protected void onPreExecute() {
							this.dialog.setMessage(getString(R.string.strFindingPosition));
							this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							// A short-lived Realm on the UI thread is used only to count this
							// street's addresses for the bar's maximum. It is closed at once.
							Realm bgRealm = Realm.getDefaultInstance();
							try {
								Street streetRecord = bgRealm.where(Street.class).equalTo("id", this.streetId).findFirst();
								// One step per address on this street, matching the counter
								// published in doInBackground.
								int max = streetRecord.getAddresses().size();
								this.dialog.setMax(max);
								this.dialog.show();
							} finally {
								bgRealm.close();
							}
						}

						@Override
						protected void onPostExecute(final Void unused) {
							try {
								if (this.dialog.isShowing()) {
									this.dialog.dismiss();
								}
							} catch (Exception e) {
								// Catching exception if window is already away
							}

							try {
								if (!this.bAllOK) {
									Crouton.makeText(TerritoryList.this, getString(R.string.strFindingPositionsFailed),
											Style.ALERT).show();
								}

								saveFile();

								if (TerritoryList.this.mMapFragment != null) {
									TerritoryList.this.mMapFragment.update();
								}
								TerritoryList.this.mListFragment.update(false);
							} catch (Exception e) {
								// Catching exception if window is already away
							}
						}

						@Override
						protected void onCancelled() {
							saveFile();
							if (TerritoryList.this.mMapFragment != null) {
								TerritoryList.this.mMapFragment.update();
							}
							TerritoryList.this.mListFragment.update(false);
							super.onCancelled();
						}

						@Override
						protected void onProgressUpdate(Integer... values) {
							this.dialog.setProgress(values[0]);
						}

						@Override
						protected Void doInBackground(Void... params) {
							this.bAllOK = true;
							int counter = 0;
							Realm bgRealm = Realm.getDefaultInstance();
							try {
								// The street is reloaded by id in the worker thread's Realm, for
								// the same thread-confinement reason as the territory.
								Street street = bgRealm.where(Street.class).equalTo("id", this.streetId).findFirst();

								for (Address addr : street.getAddresses()) {
									StringBuilder addrString = new StringBuilder();
									addrString.append(street.getName());
									addrString.append(" ");
									addrString.append(addr.getName());
									addrString.append(" ");
									addrString.append(this.city);
									if (this.country != null) {
										addrString.append(" ");
										addrString.append(this.country);
									}
									LatLng pos = PositionReceiver.getLatLongFromAddress(addrString.toString(),
											TerritoryList.this, this.countryCode);
									// Advances once per address, success or not, so the bar always
									// ends at its max.
									publishProgress(++counter);
									if (pos != null) {
										for (Visit visit : addr.getVisits()) {
											if (this.bUpdateAll || visit.getPosition() == null) {
												visit.setPosition(pos);
												if (visit.getHouseHolder() != 0) {
													Person p = MinistryManager.getInstance(bgRealm).getPerson(bgRealm, visit.getHouseHolder());
													if (p != null) {
														p.setPosition(pos);
													}
												}
											}
										}
									} else {
										this.bAllOK = false;
									}
								}
							} finally {
								bgRealm.close();
							}
							return null;
						}
					}

					@Override
					public void onClick(View v) {
						// Start the lookup task
						new GetAddressPositionTask(cityText.getText().toString(), strCountry, strCountryCode,
								updateAll.isChecked(), streetId).execute();

						try {
							dialog.dismiss();
						} catch (Exception e) {
							// Catching exception if window is already away
						}
					}
				});

				dialog.show();

			}
		}, TerritoryList.this, strCity).execute();
	}

}
