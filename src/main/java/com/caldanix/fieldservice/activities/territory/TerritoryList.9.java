package com.caldanix.fieldservice.activities.territory;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.MenuItemCompat;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantActivity;
import com.caldanix.fieldservice.helpfunctions.ShareUtils;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.realm.ParcelHelper;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import io.realm.Realm;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TerritoryList extends MinistryAssistantActivity implements
        TerritoryListFragment.OnListItemClickListener,
        TerritoryListFragment.OnInitListener,
        TerritoryListFragment.OnAddVisitListener,
        TerritoryListMapFragment.OnListItemClickListener,
        TerritoryListMapFragment.OnAddVisitListener,
        TerritoryListMapFragment.OnMapInitListener {
	private TerritoryListFragment mListFragment;
	private TerritoryListMapFragment mMapFragment;
	private ActionMode editActionMode;
	private Territory mTerritory;

	Object mNfcAdapter = null;
	private Territory mTemporaryTerritory = null;

	/**
	 * Builds the territory sent over NFC. Empty clones of the territory, its streets and its
	 * addresses receive only the streets and visits the filter hooks accept.
	 */
	private Territory createTerritory() {
		Territory result = mTerritory.cloneEmpty();
		boolean onlyEven = true;

		for (Street street : mTerritory.getStreets()) {
			if (onShouldAddStreet(street) == false)
				continue;

			Street filteredStreet = street.cloneEmpty();
			// 0 = all addresses, 2 = even numbers only, otherwise odd numbers only
			boolean noAddressFilter = street.getShowAddress() == 0;

			// onlyEven lives outside the street loop and is only reassigned for filtered streets.
			// Streets without a filter never read it.
			if (noAddressFilter == false)
				onlyEven = street.getShowAddress() == 2;

			// With the anchor, find() succeeds even when the name has no leading digits. The empty
			// group then makes parseInt throw, so such addresses are dropped whenever a filter is
			// set. The same happens to digit runs too large for an int. Example: "12B" parses as
			// 12 (even), while "B12" is dropped.
			Pattern pattern = Pattern.compile("^\\d*");

			for (Address address : street.getAddresses()) {
				Address filteredAddress = address.cloneEmpty();

				// Check for address filter, even number, odd number
				try {
					if (noAddressFilter == false) {
						Matcher matcher = pattern.matcher(address.getName());

						if (matcher.find()) {
							int number;

							number = Integer.parseInt(matcher.group());

							// Parsed numbers are never negative, so number % 2 is always 0 or 1.
							if (onlyEven == true && number % 2 != 0)
								continue;

							if (onlyEven == false && number % 2 != 1)
								continue;
						} else {
                            continue;
                        }
					}
				} catch (NumberFormatException e) {
					continue;
				}

				for (Visit visit : address.getVisits()) {
					if (onShouldAddVisit(visit) == true) {
						filteredAddress.addVisit(visit);
					}
				}

				// Addresses with no accepted visit are left out, and streets left with no
				// addresses are not added.
				if (filteredAddress.getVisits().size() > 0) {
					filteredStreet.addAddress(filteredAddress);
				}
			}

			if (filteredStreet.getAddresses().size() > 0)
				result.addStreet(realm, filteredStreet, 1);
		}

		result.setTerritoryBorder(mTerritory.getTerritoryBorder());
		return result;
	}

	@SuppressLint("NewApi")
	private boolean setupNFC() {
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

		// Without NFC hardware, no push callback is registered.
		if (mNfcAdapter == null) {
			return false;
		}

		// android beam mode
		((NfcAdapter) mNfcAdapter).setNdefPushMessageCallback(
				new NfcAdapter.CreateNdefMessageCallback() {
					@Override
					public NdefMessage createNdefMessage(NfcEvent event) {
						// The export is built when the push happens, so it reflects the data at
						// that moment.
						byte[] data = ShareUtils.getTerritoryAsBytes(realm, createTerritory());
						if (data == null) {
							// Returning null means no message is pushed.
							Crouton.makeText(TerritoryList.this, TerritoryList.this.getString(R.string.strExportFail), Style.ALERT).show();
							return null;
						}
						NdefRecord record = NdefRecord.createMime("application/vnd.maexportbin", data);
						return new NdefMessage(new NdefRecord[] {
								record
						});
					}
				},
				this);

		return true;
	}

	private void startEditActionMode() {
		if (editActionMode == null) {
			// The snapshot is taken before edit mode starts, so answering No to the save prompt
			// can restore it. An existing snapshot is kept.
			if (mTemporaryTerritory == null)
				mTemporaryTerritory = Territory.cloneTerritory(realm, mTerritory);

			editActionMode = startSupportActionMode(new EditActionMode());
			if (mListFragment != null) {
				mListFragment.update(true);
				mListFragment.setEditMode(true);
			}
		}
	}

	@Override public boolean isEditMode() {
		return editActionMode != null;
	}

	class StreetNameAdapter extends ArrayAdapter<String> {

		public StreetNameAdapter(Context context, int resource, ArrayList<String> objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View result = convertView;
			if (result == null)
				result = super.getView(position, null, parent);

			TextView textView = (TextView) result.findViewById(android.R.id.text1);
			textView.setTextColor(Color.BLACK);
			textView.setText(this.getItem(position));

			return result;
		}

	}

	public class StreetListAdapter extends ArrayAdapter<String> {

		private List<Integer> images;

		public StreetListAdapter(Context context, String[] objects, List<Integer> images) {
			super(context, android.R.layout.select_dialog_item, objects);
			this.images = images;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView textView = (TextView) view.findViewById(android.R.id.text1);
			// images is indexed in step with objects and needs an entry for every position.
			textView.setCompoundDrawablesWithIntrinsicBounds(images.get(position), 0, 0, 0);
			// 12 dp converted to pixels, e.g. 24 px at density 2.0.
			textView.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
					getContext().getResources().getDisplayMetrics()));
			return view;
		}

	}

	private class PhoneAdapter extends ArrayAdapter<Pair<Boolean, String>> {

		Context context;

		public PhoneAdapter(Context context, int resource, List<Pair<Boolean, String>> objects) {
			super(context, resource, objects);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView result = (TextView) super.getView(position, convertView, parent);
			Pair<Boolean, String> item = getItem(position);

			if (item.first == Boolean.TRUE) {
				result.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phonegrey, 0, 0, 0);
			} else {
				result.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mobilegrey, 0, 0, 0);
			}

			result.setText(item.second);

			return result;
		}

	}

	/**
	 * A null street or address matches everything in shouldDisplayStreet and shouldDisplayAddress.
	 */
	public static class FilterStreet implements Parcelable {
		private String street;
		private String address;

		public FilterStreet(Parcel in) {
			readFromParcel(in);
		}

		public FilterStreet() {
		}

		public FilterStreet(String street, String address) {
			this.street = street;
			this.address = address;
		}

		public static String toString(Pair<String, String> pair) {
			if (pair.second != null)
				return pair.first + " " + pair.second;

			return pair.first;
		}

		public static boolean isBuildingAddress(Pair<String, String> pair) {
			return (pair.second != null);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The write order must match the read order in readFromParcel.
			ParcelHelper.writeStringToParcel(dest, street);
			ParcelHelper.writeStringToParcel(dest, address);
		}

		public void readFromParcel(Parcel in) {
			street = ParcelHelper.readStringFromParcel(in);
			address = ParcelHelper.readStringFromParcel(in);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
			@Override
			public FilterStreet createFromParcel(Parcel in) {
				return new FilterStreet(in);
			}

			@Override
			public FilterStreet[] newArray(int size) {
				return new FilterStreet[size];
			}
		};

		@Override
		public String toString() {
			if (address != null)
				return street + " " + address;

			return street;
		}

		public String getStreet() {
			return street;
		}

		public boolean shouldDisplayStreet(Street street) {
			return (this.street == null || this.street.equals(street.getName()));
		}

		public boolean shouldDisplayAddress(Address address) {
			return (this.address == null || this.address.equals(address.getName()));
		}

		public List<Pair<String, String>> getStreetList(Territory territory) {
			List<Pair<String, String>> streetList = new ArrayList<Pair<String, String>>();

			for (Street street : territory.getStreets()) {
				streetList.add(new Pair<String, String>(street.getName(), null));

				for (Address address : street.getAddresses()) {
					// A building gets its own entry only if it has a non-empty name and at least
					// four visits.
					if (address.isBuilding() == true && address.getName().length() > 0 && address.getVisits().size() >= 4)
						streetList.add(new Pair<String, String>(street.getName(), address.getName()));
				}
			}

			// SECONDARY strength ignores case but keeps accents significant. Canonical
			// decomposition makes precomposed and decomposed accents compare equal.
			final Collator coll = Collator.getInstance();
			coll.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
			coll.setStrength(Collator.SECONDARY);

			// Sort by natural order
			Collections.sort(streetList, new Comparator<Pair<String, String>>() {
				// Returns the longest run of only digits or only non-digits starting at marker. It
				// always holds at least one char, so the caller's markers always advance. marker
				// must be below slength.
				private String getChunk(String s, int slength, int marker) {
					StringBuilder chunk = new StringBuilder();
					char c = s.charAt(marker);
					chunk.append(c);
					marker++;
					if (isDigit(c)) {
						while (marker < slength) {
							c = s.charAt(marker);
							if (!isDigit(c))
								break;
							chunk.append(c);
							marker++;
						}
					} else {
						while (marker < slength) {
							c = s.charAt(marker);
							if (isDigit(c))
								break;
							chunk.append(c);
							marker++;
						}
					}
					return chunk.toString();
				}

				@Override
				public int compare(Pair<String, String> firstPair, Pair<String, String> secondPair) {
					StringBuilder first = new StringBuilder();
					StringBuilder second = new StringBuilder();

					int thisMarker = 0;
					int thatMarker = 0;

					first.append(firstPair.first);
					if (firstPair.second != null) {
						first.append(" ");
						first.append(firstPair.second);
					}

					second.append(secondPair.first);
					if (secondPair.second != null) {
						second.append(" ");
						second.append(secondPair.second);
					}

					String o1 = (String) first.toString();
					String o2 = (String) second.toString();

					int thisLength = o1.length();
					int thatLength = o2.length();

					while (thisMarker < thisLength && thatMarker < thatLength) {
						String thisChunk = getChunk(o1, thisLength, thisMarker);
						thisMarker += thisChunk.length();

						String thatChunk = getChunk(o2, thatLength, thatMarker);
						thatMarker += thatChunk.length();

						// If both chunks contain numeric characters, sort them numerically
						int result = 0;
						if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0))) {
							// Simple chunk comparison by length.
							int thisChunkLength = thisChunk.length();
							// A longer digit run counts as larger, and leading zeros count toward
							// the length, so "010" sorts after "9".
							result = thisChunkLength - thatChunk.length();
							// If equal, the first different number counts
							if (result == 0) {
								// Runs of equal length are ordered by their first differing digit,
								// e.g. "12" before "19".
								for (int i = 0; i < thisChunkLength; i++) {
									result = thisChunk.charAt(i) - thatChunk.charAt(i);
									if (result != 0) {
										return result;
									}
								}
							}
						} else {
							result = coll.compare(thisChunk, thatChunk);
						}
						if (result != 0)
							return result;
					}

					// When every compared chunk is equal, the shorter string sorts first.
					return thisLength - thatLength;
				}

				private boolean isDigit(char a) {
					return a >= '0' && a <= '9';
				}
			});

			return streetList;
		}
	}

	/**
	 * Menu id 0 is Done and id 11 toggles between the map and the list.
	 */
	private final class EditActionMode implements ActionMode.Callback {
		boolean saveChanges = false;
		private MenuItem mapListMenuItem;

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuItem item = menu.add(0, 0, 1, TerritoryList.this.getString(R.string.strDone));
			MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);

			if (isMapView()) {
				// The icon shows the view the toggle switches to: the list icon while the map is
				// showing.
				mapListMenuItem = menu.add(0, 11, 0, R.string.strShowOnMap).setIcon(R.drawable.listbutton);
			} else {
				mapListMenuItem = menu.add(0, 11, 0, R.string.strShowOnMap).setIcon(R.drawable.mapbutton);
			}

			MenuItemCompat.setShowAsAction(mapListMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			mode.setTitle(String.format(TerritoryList.this.getString(R.string.strEditTerritory)));
			// Returning false means the menu is left unchanged.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (item.getItemId() == 0) {
				// Set before finish() so onDestroyActionMode saves without asking.
				saveChanges = true;

				if (editActionMode != null)
					editActionMode.finish();

			} else if (item.getItemId() == 11) {
				if (isMapView()) {
					mapListMenuItem.setIcon(R.drawable.mapbutton);
					showList();
				} else {
					mapListMenuItem.setIcon(R.drawable.listbutton);
					showMap();
				}
			}

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Leaving edit mode any other way asks first. No writes the snapshot back; Yes keeps
			// the edits.
			if (saveChanges == false && mTemporaryTerritory != null) {
				new AlertDialog.Builder(TerritoryList.this)
						.setMessage(TerritoryList.this.getString(R.string.strSaveChanges) + "?")
						.setNegativeButton(R.string.strNo, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								realm.executeTransaction(new Realm.Transaction() {
									@Override
									public void execute(Realm realm) {
										realm.copyToRealmOrUpdate(mTemporaryTerritory);
									}
								});
								// Reloaded so mTerritory refers to the restored stored object
								// before it is saved.
								mTerritory = MinistryManager.getInstance(realm).getTerritory(mTerritory.getId());
								saveTerritory();
							}
						})
						.setPositiveButton(R.string.strYes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								saveTerritory();
							}
						})
						.create().show();
			} else {
				saveTerritory();
			}
		}

		private void saveTerritory() {
			MinistryManager.getInstance(realm).updateTerritory(realm, mTerritory);
			// Clearing these ends edit state, so isEditMode() returns false and the next edit
			// takes a fresh snapshot.
			mTemporaryTerritory = null;
			editActionMode = null;

			mListFragment.setTerritory(mTerritory);
			if (mMapFragment != null)
				mMapFragment.setTerritory(mTerritory);

			if (mListFragment != null) {
				mListFragment.setEditMode(false);
				mListFragment.update(true);
			}
			if (mMapFragment != null) {
				mMapFragment.setEditMode(false);
				mMapFragment.update();
			}

			updateStatistics();
			supportInvalidateOptionsMenu();
		}
	}
}
