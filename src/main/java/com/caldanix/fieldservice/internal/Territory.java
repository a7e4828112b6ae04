/*
 * Holds a Realm-stored territory: its streets, optional border points, display flags and
 * timestamps, along with the logic to edit, merge, load, save and summarize them. Most mutators
 * wrap their field writes in a RealmHelper.Writer passed to RealmHelper.write, usually with
 * isManaged(). List removals pick deleteFromRealm for a managed object and plain removal for a
 * detached one. Identity is the long id alone: equals, hashCode and cloneTerritory's check all use
 * it. Data comes in through loadFromFileObjectStream (versioned binary) or loadFromFileRaw (JSON)
 * and goes out through saveToFileRaw, whose field names loadFromFileRaw reads back. merge and
 * importMerge fold another territory's streets in through Street.merge and addStreet.
 */
package com.caldanix.fieldservice.internal;

import android.content.Context;
import android.os.Parcelable;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.caldanix.fieldservice.helpfunctions.AlphanumComparator;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.RealmHelper;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_caldanix_fieldservice_internal_TerritoryRealmProxy;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.parceler.Parcel;
import org.parceler.Parcels;

/**
 * BEAN serialization makes Parceler go through the getters and setters, as Territory$$Parcelable
 * shows. Listing the Realm proxy class lets a managed instance be wrapped as well.
 */
@Parcel(implementations = { com_caldanix_fieldservice_internal_TerritoryRealmProxy.class },
value = Parcel.Serialization.BEAN,
analyze = { Territory.class})
public class Territory extends RealmObject {

	// Parse modes for addStreet. In the code here only eTypeBuilding changes how addStreet merges
	// addresses.
	public static final int eTypeStreet = 0;
	public static final int eTypeBuilding = 1;
	public static final int eTypeArea = 2;
	public static final int eTypePhone = 3;
	public String name;
	public String region;
	public String city;
	public String territoryCardPath;
	public boolean shouldSort;
	public Date lastUpdated;
	public Date dateCreated;
	// The primary key, and the only value equals and hashCode look at.
	@PrimaryKey
	public long id;
	public RealmList<Street> streets;
	public boolean disableOldTerrMsg;
	public boolean oldTerritoryDlgDisplayed;
	public boolean isHidden;
	public boolean isReturned;

	public String urlToTerritory;

	// Unlike streets, the constructor does not create this list, so it can be null until
	// setTerritoryBorder or a load fills it.
	public RealmList<LatLngEx> territoryBorder;

	public String note;

	// Every new instance takes a fresh id from HelpFunctions.getNextPrimaryId, so code that builds
	// a copy, such as cloneEmpty or the parcel reader, overwrites it. note, urlToTerritory and
	// territoryBorder are left null.
	public Territory() {

		name = new String();
		region = new String();
		territoryCardPath = new String();
		dateCreated = new Date();
		lastUpdated = new Date();
		if(streets == null) {
			streets = new RealmList<Street>();
		}
		shouldSort = true;
		id = HelpFunctions.getNextPrimaryId();
		disableOldTerrMsg = false;
		oldTerritoryDlgDisplayed = false;
		isHidden = false;
		isReturned = false;
		city = new String();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;

		// isAssignableFrom also accepts subclasses such as the Realm proxy, so a managed instance
		// and a detached copy with the same id compare equal.
		if (Territory.class.isAssignableFrom(o.getClass()) == false) {
			return false;
		}

		Territory t = (Territory) o;
		if (this.getId() == t.getId())
			return true;
		return false;
	}

	@Override
	public int hashCode() {
		return Long.valueOf(getId()).hashCode();
	}

	public String getTerritoryCardPath() {
		return territoryCardPath;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public boolean isShouldSort() {
		return shouldSort;
	}

	public void setStreets(RealmList<Street> streets) {
		this.streets = streets;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public boolean isDisableOldTerrMsg() {
		return disableOldTerrMsg;
	}

	public void setDisableOldTerrMsg(boolean disableOldTerrMsg) {
		this.disableOldTerrMsg = disableOldTerrMsg;
	}

	public boolean isOldTerritoryDlgDisplayed() {
		return oldTerritoryDlgDisplayed;
	}

	public void setOldTerritoryDlgDisplayed(boolean oldTerritoryDlgDisplayed) {
		this.oldTerritoryDlgDisplayed = oldTerritoryDlgDisplayed;
	}

	public void setHidden(boolean hidden) {
		isHidden = hidden;
	}

	public void setReturned(boolean returned) {
		isReturned = returned;
	}

	public String getUrlToTerritory() {
		return urlToTerritory;
	}

	public void setUrlToTerritory(String urlToTerritory) {
		this.urlToTerritory = urlToTerritory;
	}

	public List<LatLngEx> getTerritoryBorder() {
		return territoryBorder;
	}

	// On a managed territory deleteAllFromRealm removes the stored LatLngEx objects themselves,
	// not just their links. A null lst leaves an empty list rather than null, so a border that was
	// null before is written as count 0 in a parcel afterwards, not -1.
	public void setTerritoryBorder(final List<LatLngEx> lst) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				if(territoryBorder == null) {
					territoryBorder = new RealmList<LatLngEx>();
				}
				if(isManaged()) {
					territoryBorder.deleteAllFromRealm();
				} else {
					territoryBorder.clear();
				}
				if(lst != null) {
					territoryBorder.addAll(lst);
				}
			}
		}, isManaged());
	}

	public void setNote(final String sNote) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				note = sNote;
			}
		});
	}
	public String getNote() {
		return note;
	}

	// A managed territory is detached through copyFromRealm. A detached one is deep-copied by
	// writing it into a Parcel and reading it back with the same wrapper.
	public static Territory cloneTerritory(Realm r, Territory t) {
		if(isManaged(t)) {
			return r.copyFromRealm(t);
		}

		Parcelable wrapped = Parcels.wrap(t);
		android.os.Parcel parcel = android.os.Parcel.obtain();
		wrapped.writeToParcel(parcel, 0);
		// The parcel must be rewound to the start before reading, or createFromParcel would begin
		// reading at the end of the written data.
		parcel.setDataPosition(0);
		Parcelable p = Territory$$Parcelable.CREATOR.createFromParcel(parcel);
		Territory rtnVal = Parcels.unwrap(p);
		parcel.recycle();

		// The reader restores the id through setId, so a mismatch means the round trip did not
		// reproduce the object.
		if(t.getId() != rtnVal.getId()) {
			throw new RuntimeException();
		}
		return rtnVal;
	}

	public boolean isHidden() {
		return isHidden;
	}
	// Besides the flag, the territory's modification time is stamped through setLastUpdated(),
	// which runs its own RealmHelper.write nested in this one.
	public void hide(boolean bHide) {
		RealmHelper.write(new RealmHelper.Writer()  {
			@Override
			public void write() {
				isHidden = bHide;
				setLastUpdated();
			}
		}, isManaged());
	}

	public String getURL() {
		return urlToTerritory;
	}
	public void setURL(final String url) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				urlToTerritory = url;
				if (urlToTerritory != null) {
					if (!urlToTerritory.startsWith("http://") && !urlToTerritory.startsWith("https://"))
						urlToTerritory = "http://" + urlToTerritory;
				}
			}
		}, isManaged());
	}

	public boolean isReturned() {
		return isReturned;
	}
	public void returnTerritory(final boolean bReturn) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				isReturned = bReturn;
				setLastUpdated();
			}
		}, isManaged());
	}

	// True only while the dialog has not been shown and has not been turned off. After
	// setOldTerritoryDisplayed this returns false whatever bDontShowAgain was, because the shown
	// flag is always set.
	public boolean canDisplayOldTerritory() {
		return !oldTerritoryDlgDisplayed && !disableOldTerrMsg;
	}

	public void setOldTerritoryDisplayed(final boolean bDontShowAgain) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				disableOldTerrMsg = bDontShowAgain;
				oldTerritoryDlgDisplayed = true;
			}
		}, isManaged());
	}

	// Copies the scalar fields and the id, and gives the dates new Date objects so later edits on
	// either side don't affect the other. streets stays the constructor's empty list, while
	// border, note and URL stay null.
	public Territory cloneEmpty() {

		Territory newTerritory = new Territory();
		newTerritory.name = name;
		newTerritory.city = city;
		newTerritory.region = region;
		newTerritory.territoryCardPath = territoryCardPath;
		newTerritory.shouldSort = shouldSort;
		newTerritory.lastUpdated = new Date(lastUpdated.getTime());
		newTerritory.dateCreated = new Date(dateCreated.getTime());
		newTerritory.id = id;
		newTerritory.disableOldTerrMsg = disableOldTerrMsg;
		newTerritory.oldTerritoryDlgDisplayed = oldTerritoryDlgDisplayed;
		newTerritory.isHidden = isHidden;
		newTerritory.isReturned = isReturned;
		return newTerritory;
	}

	// Reads in a fixed order: street count and streets, border count and points, flags and
	// strings, dates, note, id, then URL. For version 22 the id is read as an int and no URL is
	// read, for 24 an int id and a URL, and from 25 a long id and a URL. Streets are appended to
	// whatever the list already holds.
	public void loadFromFileObjectStream(Realm r, ObjectDataInputStream dis, int iTerritoryVersion) throws Exception {

		try {
			Street s;
			int iStreets = dis.readInt();
			for (int i = 0; i < iStreets; i++) {
				s = new Street();
				s.loadFromFileObjectStream(r, dis,iTerritoryVersion);
				// copyToRealmOrUpdate returns the stored instance, and that instance is what the
				// list receives rather than the detached s.
				s = r.copyToRealmOrUpdate(s);
				streets.add(s);
			}

			int iSize = dis.readInt();
			// A count of zero or below reads no points and leaves territoryBorder as it was.
			if(iSize > 0) {
				if(territoryBorder == null) {
					territoryBorder = new RealmList<>();
				}
				for(int iPoint = 0; iPoint < iSize; ++iPoint) {
					territoryBorder.add(dis.readLatLng());
				}
			}
			disableOldTerrMsg = dis.readBoolean();
			isHidden = dis.readBoolean();
			isReturned = dis.readBoolean();
			name = dis.readString();
			city = dis.readString();
			region = dis.readString();
			territoryCardPath = dis.readString();
			dateCreated = dis.readDate();
			lastUpdated = dis.readDate();
			shouldSort = dis.readBoolean();
			note = dis.readString();
			if(iTerritoryVersion <= 24) {
				int iTmp = dis.readInt();
				id = iTmp;
			} else {
				id = dis.readLong();
			}

			if(iTerritoryVersion >= 23) {

				urlToTerritory = dis.readString();
			}
		} catch(Exception e) {
			LogToSD.write("Territory.loadFromFileObjectStream 1", e.getMessage());
			throw e;
		}
	}

	// Writes one "Territory" object. Each Street writes its own fields inside "Streets". Border
	// points are flattened into one array as lat, lng, lat, lng, which loadFromFileRaw reads back
	// in pairs. Dates are written as epoch milliseconds. Border is left out when null, and Note
	// and URL are left out when null or empty.
	public void saveToFileRaw(JsonGenerator jgen) throws Exception {

		try {
			jgen.writeObjectFieldStart("Territory");
			jgen.writeObjectFieldStart("Streets");
			if(streets != null) {
				for(Street s : streets) {
					s.saveToFileRaw(jgen);
				}
			}
			jgen.writeEndObject();
			if(territoryBorder != null) {
				jgen.writeArrayFieldStart("Border");
				for (LatLngEx pt : territoryBorder) {
					jgen.writeNumber(pt.latitude);
					jgen.writeNumber(pt.longitude);
				}
				jgen.writeEndArray();
			}
			// The key "OldTerrDlg" carries disableOldTerrMsg, and "Suburb" below carries region.
			// loadFromFileRaw maps them back the same way.
			jgen.writeBooleanField("OldTerrDlg", disableOldTerrMsg);
			jgen.writeBooleanField("Hidden", isHidden);
			jgen.writeBooleanField("Ret", isReturned);
			jgen.writeStringField("Name", name);
			jgen.writeStringField("City", city);
			jgen.writeStringField("Suburb", region);
			jgen.writeStringField("MapImageName", territoryCardPath);
			jgen.writeNumberField("Created", dateCreated.getTime());
			jgen.writeNumberField("Modified", lastUpdated.getTime());
			jgen.writeBooleanField("ShouldSort", shouldSort);
			if (note != null && note.length() > 0) {
				jgen.writeStringField("Note", note);
			}
			if (urlToTerritory != null && urlToTerritory.length() > 0) {
				jgen.writeStringField("URL", urlToTerritory);
			}
			jgen.writeNumberField("ID", id);
			jgen.writeEndObject();
		} catch(Exception e) {
			LogToSD.write("Territory.saveToFileRaw 1", e.getMessage());
			throw e;
		}
	}

	// The first nextToken steps onto the object's opening token, and the loop then takes
	// name/value pairs until its closing token. A field that is missing keeps its current value,
	// and an unknown name throws IllegalStateException, which is logged and rethrown.
	public void loadFromFileRaw(JsonParser parser, int iFileVersion) throws Exception {
		try {
			if (isManaged()) {
				// Streets are emptied up front even if the JSON has no "Streets" field.
				streets.deleteAllFromRealm();
			} else {
				streets.clear();
			}
			parser.nextToken();
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = parser.getCurrentName();
				parser.nextToken();
				if ("Streets".equals(fieldname)) {
					while (parser.nextToken() != JsonToken.END_OBJECT) {
						Street str = new Street();
						str.loadFromFileRaw(parser, iFileVersion);
						streets.add(str);
					}
				} else if ("Border".equals(fieldname)) {
					if(territoryBorder == null) {
						territoryBorder = new RealmList<>();
					}
					if (isManaged()) {
						territoryBorder.deleteAllFromRealm();
					} else {
						territoryBorder.clear();
					}
					// Each pass consumes two numbers, so the array must hold an even count of
					// values in lat, lng order.
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						double lat = parser.getDoubleValue();
						parser.nextToken();
						double lng = parser.getDoubleValue();
						territoryBorder.add(new LatLngEx(lat, lng));
					}
				} else if ("Name".equals(fieldname)) {
					name = parser.getText();
				} else if ("Note".equals(fieldname)) {
					note = parser.getText();
				} else if ("URL".equals(fieldname)) {
					urlToTerritory = parser.getText();
				} else if ("OldTerrDlg".equals(fieldname)) {
					disableOldTerrMsg = parser.getBooleanValue();
				} else if ("Hidden".equals(fieldname)) {
					isHidden = parser.getBooleanValue();
				} else if ("Ret".equals(fieldname)) {
					isReturned = parser.getBooleanValue();
				} else if ("Suburb".equals(fieldname)) {
					region = parser.getText().trim();
				} else if ("City".equals(fieldname)) {
					city = parser.getText().trim();
				} else if ("MapImageName".equals(fieldname)) {
					territoryCardPath = parser.getText();
				} else if ("Created".equals(fieldname)) {
					dateCreated = new Date(parser.getLongValue());
				} else if ("Modified".equals(fieldname)) {
					lastUpdated = new Date(parser.getLongValue());
				} else if ("ShouldSort".equals(fieldname)) {
					shouldSort = parser.getBooleanValue();
				} else if("ID".equals(fieldname)) {
					// Matches the binary loader: files up to version 24 store the id as an int.
					if(iFileVersion <= 24) {
						id = parser.getIntValue();
					} else {
						id = parser.getLongValue();
					}
				} else {
					throw new IllegalStateException("Unrecognized field '" + fieldname + "'!");
				}
			}
		} catch(Exception e) {
			LogToSD.write("Territory.loadFromFileRaw 1", e.getMessage());
			throw e;
		}
	}

	// Renaming goes through removal and addStreet in building mode, so a new name that matches
	// another street's name, ignoring case, merges into that street instead of keeping a separate
	// entry. addStreet opens its own transaction only if the realm is not already in one.
	public void updateStreetName(final Realm realm, final int iIndex, final String sNewName) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				Street street = streets.get(iIndex);
				streets.remove(iIndex);
				street.setStreetName(sNewName);
				addStreet(realm, street, eTypeBuilding);
			}
		}, isManaged());
	}

	// First pass: for each pair j < k with equal names ignoring case where k has addresses, k's
	// addresses move into j, and k is emptied, deleted and dropped. Second pass: streets with no
	// addresses or no name are removed. Example: Oak(2 addresses), oak(3), Pine(0) ends as Oak(5),
	// because pass one merges oak and pass two drops Pine.
	public void mergeStreets()
	{
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				try {
					// Merge duplicate streets
					synchronized (streets) {
						// Compare all streets in territory to find duplications
						for (int j = 0; j < streets.size(); j++) {

							// We only want to compare streets if their names are the same
							for (int k = j + 1; k < streets.size(); k++) {

								if (streets.get(j).getName() != null && streets.get(k).getName() != null && streets.get(j).getName().compareToIgnoreCase(streets.get(k).getName()) == 0 && streets.get(k).getAddresses().size() > 0) {

									// We found a duplicate, remove it from territory
									streets.get(j).addAddresses(streets.get(k).getAddresses());
									streets.get(k).getAddresses().clear();
									streets.get(k).delete();
									if (isManaged()) {
										streets.deleteFromRealm(k);
									} else {
										streets.remove(k);
									}
									// Removing k moves the next street into slot k, so k is
									// stepped back to check that street too.
									k--;
								}
							}
						}
						for (int i = 0; i < streets.size(); i++) {
							if (streets.get(i).getAddresses().size() == 0) {

								streets.get(i).delete();
								if (isManaged()) {
									streets.deleteFromRealm(i);
								} else {
									streets.remove(i);
								}
								// Same reasoning as the first pass: after removal the next street
								// sits at index i and must not be skipped.
								i--;
							} else if (streets.get(i).getName() == null) {
								streets.get(i).delete();
								if (isManaged()) {
									streets.deleteFromRealm(i);
								} else {
									streets.remove(i);
								}
								i--;
							}
						}
						if (shouldSort) {
							Collections.sort(streets, new AlphanumComparator());
						}
					}
				} catch (Exception ex) {
					Crashlytics.getInstance().core.logException(ex);
					throw ex;
				}
			}
		}, isManaged());
	}

	// Begins and ends a transaction only when the realm is not already in one, so it can run
	// inside another write. The incoming street merges into the first street with the same name,
	// ignoring case and skipping unnamed ones. Otherwise it is sorted and appended. It returns the
	// street that now holds the data.
	public Street addStreet(final Realm realm, Street streetIn, final int iParseMode) {
		Street street = streetIn;
		boolean bTransaction = realm.isInTransaction();
		try {
			if(!bTransaction) {
				realm.beginTransaction();
			}
			// check of the street already exists and if it does then merge with the street, otherwise add a new street
			boolean bExists = false;
			Street existingStreet = null;

				Iterator<Street> iter = streets.iterator();
				while (iter.hasNext()) {

					// Get the street
					Street currStreet = iter.next();
					if (currStreet.getName() == null)
						continue;
					// Compare street names
					if (currStreet.getName().compareToIgnoreCase(street.getName()) == 0) {

						// street and currStreet mean the same thing (so merge them)
						existingStreet = currStreet;
						bExists = true;
						break;

					}
				}

				// Does the street exist ?
				if (bExists) {


					// A rural incoming street turns the existing one into an area before the
					// addresses are merged.
					if (street.isRuralArea()) {
						// Merging this means ignoring rural and other stuff
						existingStreet.setToArea();
					}

					// The street exists so add the addresses from the new street to the existing one
					if (iParseMode == eTypeBuilding) {
						// In building mode only the incoming street's first address is matched. If
						// it has the same name as an existing building address, its visits join
						// that address and the incoming address itself is not added. Example:
						// existing Main has building 12, incoming main with first address 12 gives
						// its visits to that 12. With no such match, every incoming address is
						// appended.
						boolean bAdded = false;
						Iterator<Address> iterAddresses = existingStreet.getAddresses().iterator();

						while (iterAddresses.hasNext()) {

							// Get the address
							Address currAddr = iterAddresses.next();

							if (street.getAddresses().size() > 0) {
								if (currAddr.getName().compareToIgnoreCase(street.getAddresses().get(0).getName()) == 0) {

									if (currAddr.isBuilding()) {
										// we have a match
										// add the visits from the new address to the existing address
										currAddr.addVisits(street.getAddresses().get(0).getVisits());

										// set the parent address in each visit
										Iterator<Visit> iterVisits = currAddr.getVisits().iterator();
										// Visits that came from the other address still point at
										// their old parent, so every visit is re-parented to
										// currAddr.
										while (iterVisits.hasNext()) {

											// set this visits parent address
											iterVisits.next().setParent(currAddr);
										}

										currAddr.sort();
										bAdded = true;
										break;
									}
								}
							}
						}

						if (!bAdded) {
							existingStreet.addAddresses(street.getAddresses());
						}
					} else {
						// add all addresses to the existing street
						Iterator<Address> iter1 = street.getAddresses().iterator();
						while (iter1.hasNext()) {
							existingStreet.addAddress(iter1.next());
						}
					}
					// The caller gets the street already in the list, not the object passed in.
					street = existingStreet; // return the old street
					street.sort(false);
				} else {

					// Street isn't in this territory

					// Sort the new streets addresses
					street.sort(false);

					// add the street to the list
					streets.add(street);
					// On a managed territory, returns the stored instance instead of the passed
					// object. findFirst yields null when no Street with this id is stored.
					if (isManaged()) {
						street = realm.where(Street.class).equalTo("id", street.getId()).findFirst();
					}
				}

				// Sort the streets
				if (shouldSort) {
					Collections.sort(streets, new AlphanumComparator());
				}
			if(!bTransaction) {
				realm.commitTransaction();
			}
			return street;
		} catch(Exception e) {
			// Only a transaction this call opened is cancelled. The exception is not rethrown, and
			// street is returned as it stood when the failure happened.
			if(!bTransaction) {
				realm.cancelTransaction();
			}
		}
		return street;
	}

	// Each street clears its own children before the list entries are deleted from Realm, or
	// cleared when unmanaged. The territory object itself stays.
	public void delete()
	{
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				try {
					for (Street s : streets) {
						s.delete();
					}
					if (isManaged()) {
						streets.deleteAllFromRealm();
					} else {
						streets.clear();
					}
				} catch (Exception e) {
					Crashlytics.getInstance().core.logException(e);
					throw e;
				}
			}
		}, isManaged());
		}

	public List<Street> getStreets() {
		return streets;
	}

	// The street is handed to DeletionManager before the write. On a managed territory the street
	// must also be managed, otherwise a RuntimeException is thrown. Its children are cleared, it
	// is unlinked from the list, and then it is removed from Realm if managed.
	public void removeStreet(final Context context, final Street street) {
		DeletionManager.getInstance(context).deleteItem(street);
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				if(isManaged() && !street.isManaged()) {
					throw new RuntimeException();
				}
				street.delete();
				streets.remove(street);
				if (street.isManaged()) {
					street.deleteFromRealm();
				}
			}
		}, isManaged());
	}

	// Clears the street's children and unlinks it, but skips DeletionManager and does not delete
	// the street object from Realm.
	public void removeStreetNoSync(final Street street) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {

				street.delete();
				streets.remove(street);
			}
		}, isManaged());
	}

	// Replaces the first entry whose id matches. Nothing changes if no entry matches.
	public void updateStreet(final Street street) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				for (int i = 0; i < streets.size(); i++) {
					if (streets.get(i).getId() == street.getId()) {
						streets.set(i, street);
						break;
					}
				}
			}
		}, isManaged());
	}

	// Only the first address across all streets whose id matches is replaced, through its street's
	// updateAddress. Both loops stop right after that.
	public void updateAddress(final Address newAddress) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				boolean bUpdated = false;
				for (Street street : streets) {
					for (Address address : street.getAddresses()) {
						if (address.isEqualID(newAddress)) {
							street.updateAddress(address, newAddress);
							bUpdated = true;
						}
						if (bUpdated)
							break;
					}
					if (bUpdated)
						break;
				}
			}
		}, isManaged());
	}

	public String getName() {
		return name;
	}
	public void setName(final String name) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				Territory.this.name = name;
				setLastUpdated();
			}
		}, isManaged());
	}
	public String getRegion() {
		return region;
	}
	// Trimming turns " North " into "North", and the modification time is stamped as with the
	// other setters.
	public void setRegion(final String region) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				Territory.this.region = region.trim();
				setLastUpdated();
			}
		}, isManaged());
	}
	public String getCity() {
		return city;
	}
	public void setCity(final String city) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				Territory.this.city = city.trim();
				setLastUpdated();
			}
		}, isManaged());
	}
	public boolean shouldSort() {
		return shouldSort;
	}
	// Streets are sorted only when sorting goes from off to on, and lastUpdated is stamped only
	// when the flag actually changes.
	public void setShouldSort(final boolean mbShouldSort) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				if (mbShouldSort && !shouldSort) {
					// We want to sort
					Collections.sort(streets, new AlphanumComparator());
				}
				if (shouldSort != mbShouldSort) {
					setLastUpdated();
				}
				shouldSort = mbShouldSort;
			}
		}, isManaged());
	}

	public Date getDateCreated() {
		return dateCreated;
	}
	public void setDateCreated(final Date dateCreated) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				Territory.this.dateCreated = dateCreated;
				setLastUpdated();
			}
		}, isManaged());
	}
	public Date getLastUpdated() {
		return lastUpdated;
	}
		// The no-argument form used by the mutators: it stamps the current time.
		public void setLastUpdated() {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				lastUpdated = new Date();
			}
		}, isManaged());
	}
	public void setTerritoryCardPath(final String sName) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				Territory.this.territoryCardPath = sName;
				// Keeps territoryCardPath non-null after this setter, storing an empty string for
				// null.
				if (territoryCardPath == null) {
					territoryCardPath = new String();
				}
				setLastUpdated();
			}
		}, isManaged());
	}

	public String getTerritoryCard() {
		return territoryCardPath;
	}

	// Counts every visit of every address of every street. iDoes counts visits with a non-zero
	// householder or one of the listed types, and a visit counts as interested only if it has a
	// householder or type 12 and isInterested is true. Example: 10 visits, 7 matching the list and
	// 2 interested give "3/2/10".
	public static String calcStats(Territory territory) {

		int iTotal = 0;
		int iDoes = 0;
		int iInterested = 0;
		for(Street street : territory.getStreets()) {
			for(Address address : street.getAddresses()) {
				for (Visit vst : address.getVisits()) {
					++iTotal;
					if((vst.getHouseHolder() != 0 || vst.getVisitType() == 12) && vst.isInterested()) {
						++iInterested;
					}
					if (vst.getHouseHolder() != 0 ||
							vst.getVisitType() == 0 ||
							vst.getVisitType() == 8 ||
							vst.getVisitType() == 12 ||
							vst.getVisitType() == 3 ||
							vst.getVisitType() == 2 ||
							vst.getVisitType() == 10 ||
							vst.getVisitType() == 7 ||
							vst.getVisitType() == 14 ||
							vst.getVisitType() == 16) {
						++iDoes;
					}
				}
			}
		}
		return String.format("%d/%d/%d", (iTotal-iDoes), iInterested, iTotal);
	}


	// Uses the same counting as calcStats but returns the raw iDoes. Each of the four flags
	// becomes true once any street or address has the property, and the if (!flag) guards keep
	// later addresses from setting it back to false.
	public static TerritoryStatistics calcStatsObject(Territory territory) {

		int iTotal = 0;
		int iDoes = 0;
		int iInterested = 0;

		boolean bIsRural = false;
		boolean bIsPhone = false;
		boolean bIsStreet = false;
		boolean bIsBuilding = false;

		for(Street str : territory.getStreets()) {
			if(!bIsRural) {
				if (str.isRuralArea()) {
					bIsRural = true;
				}
			}
			for (Address address : str.getAddresses()) {
				if (!bIsBuilding) {
					bIsBuilding = address.isBuilding();
				}
				if (!bIsStreet) {
					bIsStreet = address.isStreet();
				}
				if (!bIsRural) {
					bIsRural = address.isRuralAddress();
				}
				if (!bIsPhone) {
					bIsPhone = address.isPhoneNumber();
				}
				for (Visit vst : address.getVisits()) {
					++iTotal;
					if ((vst.getHouseHolder() != 0 || vst.getVisitType() == 12) && vst.isInterested()) {
						++iInterested;
					}
					if (vst.getHouseHolder() != 0 ||
							vst.getVisitType() == 0 ||
							vst.getVisitType() == 8 ||
							vst.getVisitType() == 12 ||
							vst.getVisitType() == 3 ||
							vst.getVisitType() == 2 ||
							vst.getVisitType() == 10 ||
							vst.getVisitType() == 7 ||
							vst.getVisitType() == 14 ||
							vst.getVisitType() == 16) {
						++iDoes;
					}
				}
			}
		}

		return new TerritoryStatistics(iTotal, iDoes, iInterested, bIsRural, bIsPhone, bIsStreet, bIsBuilding);
	}

	public void removeEmptyStreets() {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				// The loop walks backward so that removing index i never shifts a street that has
				// not yet been checked. Unlike mergeStreets, it does not call Street.delete on the
				// removed street.
				for (int i = streets.size() - 1; i >= 0; --i) {
					if (streets.get(i).getAddresses().size() == 0) {
						// remove this street
						if (isManaged()) {
							streets.deleteFromRealm(i);
						} else {
							streets.remove(i);
						}
					}
				}
			}
		}, isManaged());
	}


	// Each incoming street is offered to the local streets in order, and the first whose merge
	// returns true absorbs it. If none does, it is added through addStreet and taken off
	// DeletionManager's list. Afterwards only the later modification time is taken from rhs, and
	// the ids are not compared.
	public boolean importMerge(final Context context, Realm realm, Territory rhs, boolean isCloud) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				// Merge all the streets
				for (Street strStreet1 : rhs.getStreets()) {
					boolean bMatchFound = false;
					for (Street strSt2 : streets) {
						if (strSt2.merge(context, strStreet1)) {
							bMatchFound = true;
							break;
						}
					}
					if (!bMatchFound) {
						addStreet(realm, strStreet1, eTypeBuilding);
						DeletionManager.getInstance(context).removeFromList(strStreet1);
					}
				}
				if (shouldSort) {
					Collections.sort(streets, new AlphanumComparator());
				}

				if (lastUpdated.before(rhs.getLastUpdated())) {
					lastUpdated = new Date(rhs.getLastUpdated().getTime());
				}
			}
		});

		return true;
	}

	// Returns false and changes nothing when the ids differ. Otherwise the streets are merged as
	// in importMerge, and a Realm is opened for addStreet and closed in finally. Example: local
	// modified at 1000 ms and rhs at 2000 ms, so rhs's name, region, city, card path and flags
	// replace the local ones, and lastUpdated becomes 2000.
	public boolean merge(final Context context, final Territory rhs) {
		final Realm realm = Realm.getDefaultInstance();
		try {
			if (getId() != rhs.getId())
				return false;

			RealmHelper.write(new RealmHelper.Writer() {
				@Override
				public void write() {
					// Merge all the streets
					for (Street strStreet1 : rhs.getStreets()) {
						boolean bMatchFound = false;
						for (Street strSt2 : streets) {
							if (strSt2.merge(context, strStreet1)) {
								bMatchFound = true;
								break;
							}
						}
						if (!bMatchFound) {
							addStreet(realm, strStreet1, eTypeBuilding);
							DeletionManager.getInstance(context).removeFromList(strStreet1);
						}
					}

					if (lastUpdated.before(rhs.getLastUpdated())) {

						lastUpdated = new Date(rhs.getLastUpdated().getTime());
						name = rhs.getName();
						region = rhs.getRegion();
						city = rhs.getCity();
						territoryCardPath = rhs.getTerritoryCard();
						shouldSort = rhs.isShouldSort();
						disableOldTerrMsg = rhs.isDisableOldTerrMsg();
						oldTerritoryDlgDisplayed = rhs.isOldTerritoryDlgDisplayed();
						isHidden = rhs.isHidden();
						isReturned = rhs.isReturned();
					}
					// This sort runs after shouldSort may have been taken from rhs, so a newer rhs
					// decides whether the merged list is sorted.
					if (shouldSort) {
						Collections.sort(streets, new AlphanumComparator());
					}
					// dateCreated keeps the earlier of the two creation times.
					if (dateCreated.after(rhs.getDateCreated())) {
						dateCreated = new Date(rhs.getDateCreated().getTime());
					}
				}
			});
		} finally {
			realm.close();
		}
		return true;
	}
}
