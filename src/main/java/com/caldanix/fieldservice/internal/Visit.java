/*
 * A Realm-stored record of one visit under an Address, holding a householder id, an interest flag,
 * a visit type code, a comment, phone numbers, coordinates, location id values and a history list
 * of VisitTypeItem. Most mutators hand their change to RealmHelper.write together with
 * isManaged(), and many also stamp syncDate with the current time, which merge compares to decide
 * which side's data is kept. The four @Ignore "previous" fields hold values from before the last
 * setType, setVisitComment or setVisitInterested. The record is also written and read through a
 * versioned binary stream, a compact JSON form with short keys, and Parceler.
 */
package com.caldanix.fieldservice.internal;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.RealmHelper;
import com.caldanix.fieldservice.helpfunctions.TerritoryHelperCommunicator;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.com_caldanix_fieldservice_internal_VisitRealmProxyInterface;

import java.util.Date;
import java.util.List;

import org.parceler.Parcel;

@Parcel
public class Visit extends RealmObject implements com_caldanix_fieldservice_internal_VisitRealmProxyInterface
{
	/**
	 * Visit type codes, stored in visitType and in history items and written out as plain numbers,
	 * so existing values must not change. getVisitType(String) maps each constant name to its
	 * code.
	 */
	public static final int eLetter = 0;
	public static final int eEye = 1;
	public static final int eBusy = 2;
	public static final int eNotInterested = 3;
	public static final int eInterested = 4;
	public static final int eUnknown = 5;
	public static final int eReturnVisit = 6;
	public static final int eEmptyHouse = 7;
	public static final int eOtherLanguage = 8;
	public static final int eNotAtHome = 9;
	public static final int eDoNotCall = 10;
	public static final int eTrespassing = 11;
	public static final int eReferred = 12;
	public static final int eLocked = 13;
	public static final int eTract = 14;
	public static final int eNoAds = 15;
	public static final int eIsJW = 16;
	public static final int ePerPhone = 17;


	/**
	 * Defaults used by the constructors, by reset and by isEmpty to recognise an untouched visit.
	 */
	private static final boolean		DEFAULT_INTERESTED	= true;
	private static final int			DEFAULT_FLOOR		= 0;

	/**
	 * The primary key. Constructors draw it from HelpFunctions.getNextPrimaryId, and equals and
	 * hashCode look only at this field.
	 */
	@PrimaryKey
	public long			id;
	/**
	 * isEmpty and reset treat 0 as the unset value. In old load formats, a present id of 0 is
	 * turned into -1 so that it stays distinct from unset.
	 */
	public long								houseHolder;
	public boolean								interested;
	public String										name;
	public Date												date;
	public Date												syncDate;
	public int													visitType;
	public int													floorNumber;
	public Address										parentRef;
	/**
	 * 0 counts as no id for hasLocationId. The sign bit is read separately by isTHLocationUnit.
	 */
	public long										locationIdFromTerritoryHelper;
	/**
	 * Stores the value of createLocationIdHash from the last updateLocationIdHash call, so
	 * hasLocationHashChanged can detect edits.
	 */
	public long										locationIdHash;
	/**
	 * History, oldest first. addVisitTypeToList appends to it and drops from the front once ten
	 * entries exist.
	 */
	public RealmList<VisitTypeItem>					visitTypeList;
	public double										latitude;
	public double										longitude;
	public int											numVisits;
	public String										comment;
	public String										phoneNumber;
	public String										cellNumber;

	@Ignore
	public int											previousVisitType		= eUnknown;
	@Ignore
	public Date										previousDate			= null;
	@Ignore
	public String										previousComment			= null;
	@Ignore
	public boolean										previousInterested;



	public int getPreviousVisitType() {
		return previousVisitType;
	}
	public void setPreviousVisitType(int previousVisitType) {
		this.previousVisitType = previousVisitType;
	}
	public Date getPreviousDate() {
		return previousDate;
	}
	public void setPreviousDate(Date previousDate) {
		this.previousDate = previousDate;
	}
	public boolean isPreviousInterested() {
		return previousInterested;
	}
	public void setPreviousInterested(boolean previousInterested) {
		this.previousInterested = previousInterested;
	}
	public String getPreviousComment() {
		return previousComment;
	}
	public void setPreviousComment(String previousComment) {
		this.previousComment = previousComment;
	}

	public Date getSyncDate() {
		return syncDate;
	}
	public void setSyncDate(Date syncDate) {
		this.syncDate = syncDate;
	}
	public void setVisitType(int _visitType)
	{
		visitType = _visitType;
	}

	public int getFloorNumber() {
		return floorNumber;
	}
	public void setFloorNumber(int floorNumber) {
		this.floorNumber = floorNumber;
	}
	public boolean hasLocationId()
	{
		// Any nonzero value counts, including one where only the flag bit is set.
		return this.locationIdFromTerritoryHelper != 0;
	}
	public long getLocationIdFromTerritoryHelper()
	{
		return locationIdFromTerritoryHelper;
	}
	public long getRealLocationIdFromTerritoryHelper()
	{
		// the highest bit only flags a Territory Helper location unit
		return locationIdFromTerritoryHelper & Long.MAX_VALUE;
	}
	/**
	 * Tests the sign bit, so a flagged id is negative when seen as a long.
	 */
	public boolean isTHLocationUnit() {
		return (locationIdFromTerritoryHelper & Long.MIN_VALUE) != 0;
	}
	public boolean isThLocationUnit() {
		return (locationIdFromTerritoryHelper & Long.MIN_VALUE) != 0;
	}
	public void setLocationIdFromTerritoryHelper(final long _locationIdFromTerritoryHelper)
	{
		RealmHelper.write(new RealmHelper.Writer() {
			public void write()
			{
				locationIdFromTerritoryHelper = _locationIdFromTerritoryHelper;
			}
		}, isManaged());
	}
	public long getLocationIdHash()
	{
		return locationIdHash;
	}

	public void setLocationIdHash(final long _locationIdHash)
	{
		RealmHelper.write(new RealmHelper.Writer() {
			public void write()
			{
				locationIdHash = _locationIdHash;
			}
		}, isManaged());
	}

	/**
	 * Concatenates the unit name, the parent's name, this visit's name (only when the parent is a
	 * building), the value of TerritoryHelperCommunicator.convertStatusId, then latitude and
	 * longitude, and hashes the text. parentRef must be set. Example: unit "A", parent "Main" that
	 * is not a building, status s, and coordinates 1.5 and 2.0 hash the text "AMain" + s +
	 * "1.52.0".
	 */
	private long createLocationIdHash(String unitName)
	{
		StringBuilder completeText = new StringBuilder();
		completeText.append(unitName);
		completeText.append(parentRef.getName());
		if (parentRef.isBuilding())
		{
			completeText.append(name);
		}
		completeText.append(TerritoryHelperCommunicator.convertStatusId(this));
		completeText.append(latitude);
		completeText.append(longitude);
		// String.hashCode is an int, so the stored long always lies in the int range.
		long ret = completeText.toString().hashCode();
		return ret;
	}

	/**
	 * True when any of the hashed values differs from what they were when updateLocationIdHash
	 * last ran.
	 */
	public boolean hasLocationHashChanged(String unitName)
	{
		return createLocationIdHash(unitName) != getLocationIdHash();
	}

	public void updateLocationIdHash(final String unitName)
	{

		RealmHelper.write(new RealmHelper.Writer() {
			public void write()
			{
				locationIdHash = createLocationIdHash(unitName);
			}
		}, isManaged());
	}
	public long getId()
	{
		return id;
	}
	public void setId(long _id)
	{
		id = _id;
	}
	public double getLatitude()
	{
		return latitude;
	}
	public void setLatitude(double _latitude)
	{
		latitude = _latitude;
	}
	public double getLongitude()
	{
		return longitude;
	}
	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}
	public int getNumVisits()
	{
		return numVisits;
	}
	public void setNumVisits(int numVisits)
	{
		this.numVisits = numVisits;
	}
	public RealmList<VisitTypeItem> getVisitTypeList()
	{
		return visitTypeList;
	}

	public void setVisitTypeList(RealmList<VisitTypeItem> _visitTypeList)
	{
		visitTypeList = _visitTypeList;
	}

	/**
	 * Visit$$Parcelable.read builds through this constructor and then overwrites the id with the
	 * parcelled one.
	 */
	public Visit()
	{
		previousVisitType = eUnknown;
		previousDate = null;
		previousComment = null;

		this.houseHolder = 0;
		this.interested = DEFAULT_INTERESTED;
		this.name = null;
		this.date = null;
		this.syncDate = null;
		this.visitType = eUnknown;
		this.floorNumber = DEFAULT_FLOOR;
		this.parentRef = null;
		this.locationIdFromTerritoryHelper = 0;
		this.locationIdHash = 0;
		this.latitude = 0;
		this.longitude = 0;
		this.numVisits = 0;
		this.comment = null;
		this.phoneNumber = null;
		this.cellNumber = null;

		// This second block overrides the first: name ends as an empty string rather than null,
		// date and syncDate are set to now, and a new primary id is drawn.
		parentRef = null;
		name = new String();
		date = new Date();
		syncDate = new Date();
		id = HelpFunctions.getNextPrimaryId();
		longitude = 0;
		latitude = 0;
		numVisits = 0;
	}

	/**
	 * Same defaults as the no-arg constructor, except that parentRef is set to parent.
	 */
	public Visit(Address parent)
	{
		previousVisitType = eUnknown;
		previousDate = null;
		previousComment = null;

		this.houseHolder = 0;
		this.interested = DEFAULT_INTERESTED;
		this.name = null;
		this.date = null;
		this.syncDate = null;
		this.visitType = eUnknown;
		this.floorNumber = DEFAULT_FLOOR;
		this.parentRef = null;
		this.locationIdFromTerritoryHelper = 0;
		this.locationIdHash = 0;
		this.latitude = 0;
		this.longitude = 0;
		this.numVisits = 0;
		this.comment = null;
		this.phoneNumber = null;
		this.cellNumber = null;

		parentRef = parent;
		name = new String();
		date = new Date();
		syncDate = new Date();
		id = HelpFunctions.getNextPrimaryId();
		longitude = 0;
		latitude = 0;
		numVisits = 0;
	}

	/**
	 * Maps a constant's name, as found under the JSON key V, to its code. An unknown name raises
	 * AssertionError, which is an Error and so passes through the loaders' catch (Exception)
	 * blocks without being logged.
	 */
	public static int getVisitType(String _visitType)
	{
		if (_visitType.equals("eLetter"))
		{
			return eLetter;
		}
		else if (_visitType.equals("eEye"))
		{
			return eEye;
		}
		else if (_visitType.equals("eBusy"))
		{
			return eBusy;
		}
		else if (_visitType.equals("eNotInterested"))
		{
			return eNotInterested;
		}
		else if (_visitType.equals("eInterested"))
		{
			return eInterested;
		}
		else if (_visitType.equals("eUnknown"))
		{
			return eUnknown;
		}
		else if (_visitType.equals("eReturnVisit"))
		{
			return eReturnVisit;
		}
		else if (_visitType.equals("eEmptyHouse"))
		{
			return eEmptyHouse;
		}
		else if (_visitType.equals("eOtherLanguage"))
		{
			return eOtherLanguage;
		}
		else if (_visitType.equals("eNotAtHome"))
		{
			return eNotAtHome;
		}
		else if (_visitType.equals("eDoNotCall"))
		{
			return eDoNotCall;
		}
		else if (_visitType.equals("eTrespassing"))
		{
			return eTrespassing;
		}
		else if (_visitType.equals("eReferred"))
		{
			return eReferred;
		}
		else if (_visitType.equals("eLocked"))
		{
			return eLocked;
		}
		else if (_visitType.equals("eTract"))
		{
			return eTract;
		}
		else if (_visitType.equals("eNoAds"))
		{
			return eNoAds;
		}
		else if (_visitType.equals("eIsJW"))
		{
			return eIsJW;
		}
		else if (_visitType.equals("ePerPhone"))
		{
			return ePerPhone;
		}
		else
		{
			throw new AssertionError("Unknown state");
		}
	}

	/**
	 * Any Visit or subclass instance, such as a Realm proxy, with the same id is equal, whatever
	 * its other fields hold.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		if (!Visit.class.isAssignableFrom(obj.getClass()))
		{
			return false;
		}
		final Visit other = (Visit) obj;
		if (this.getId() == other.getId())
		{
			return true;
		}

		return false;
	}

	@Override
	public int hashCode()
	{
		// Folds the 64-bit id into an int the way Long.hashCode does. For example, id 0x100000002
		// gives 1 ^ 2 = 3.
		return (int) (getId() ^ (getId() >>> 32));
	}

	/**
	 * True only when every user-editable field still holds its default. date, syncDate, id,
	 * location values and the history list are not checked.
	 */
	public boolean isEmpty()
	{
		return this.getNumVisits() == 0
				&& getLongitude() == 0.0
				&& getLatitude() == 0.0
				&& this.getHouseHolder() == 0
				&& this.isInterested() == DEFAULT_INTERESTED
				&& (this.getName() == null || this.getName().isEmpty())
				&& (this.getComment() == null || this.getComment().isEmpty())
				&& (this.getPhoneNumber() == null || this.getPhoneNumber().isEmpty())
				&& (this.getCellNumber() == null || this.getCellNumber().isEmpty())
				&& this.getVisitType() == eUnknown
				&& this.getFloor() == DEFAULT_FLOOR;
	}

	/**
	 * The field order matches the branch of loadFromFileObjectStream taken for version 27 or
	 * later. The history follows as a count and then one date and type pair per item, with a count
	 * of 0 for a null list.
	 */
	public void saveToFileObjectStream(ObjectDataOutputStream out) throws Exception
	{
		try
		{
			int i;

			out.writeLong(getHouseHolder());
			out.writeBoolean(this.isInterested());
			out.writeString(this.getName());
			out.writeDate(this.getDate());
			out.writeDate(this.getSyncDate());
			out.writeInt(this.getVisitType());
			out.writeInt(this.getFloor());
			out.writeLong(this.getId());
			out.writeLong(this.getLocationIdFromTerritoryHelper());
			out.writeLong(this.getLocationIdHash());
			out.writeDouble(this.getLatitude());
			out.writeDouble(this.getLongitude());
			out.writeInt(this.getNumVisits());
			out.writeString(this.getComment());
			out.writeString(this.getPhoneNumber());
			out.writeString(this.getCellNumber());

			if (this.getVisitTypeList() != null)
			{
				out.writeInt(this.getVisitTypeList().size());

				for (i = 0; i < this.getVisitTypeList().size(); i++)
				{
					VisitTypeItem visitTypeItem = this.getVisitTypeList().get(i);
					out.writeDate(visitTypeItem.getDate());
					out.writeInt(visitTypeItem.getType());
				}
			}
			else
			{
				out.writeInt(0);
			}
		}
		catch (Exception exc)
		{
			// The exception is logged and rethrown, so the caller still sees the failure.
			LogToSD.write("Visit.saveToFileObjectStream 1", exc.getMessage());
			throw exc;
		}
	}



	/**
	 * Reads fields in the order saveToFileObjectStream writes them, with branches for older
	 * versions. Up to 24, the householder is a flag plus an int, the id is an int and the position
	 * is a LatLngEx. syncDate exists from 24, cellNumber from 25, the location id from 26 and the
	 * hash from 27. Fields absent in an older version keep their current values. History items are
	 * copied into the given realm, which therefore needs an open write transaction.
	 */
	public void loadFromFileObjectStream(Realm realm, ObjectDataInputStream in, int version) throws Exception
	{
		try
		{
			int l = 0;
			boolean validItem;

			if (version <= 24)
			{
				validItem = in.readBoolean();
				if (validItem)
				{
					// A present id of 0 becomes -1, keeping it apart from 0, which is used when
					// the flag says the id is absent.
					this.houseHolder = in.readInt();
					if (this.getHouseHolder() == 0)
					{
						this.houseHolder = -1;
					}
				}
				else
				{
					this.houseHolder = 0;
				}
			}
			else
			{
				this.houseHolder = in.readLong();
			}
			this.setInterested(in.readBoolean());
			this.name = in.readString();
			this.date = in.readDate();
			if (version >= 24)
			{
				this.setSyncDate(in.readDate());
			}
			else
			{
				// Versions before 24 store no sync date, so the visit date is used in its place.
				this.setSyncDate(getDate());
			}
			this.setVisitType(in.readInt());
			this.setFloorNumber(in.readInt());
			if (version <= 24)
			{
				this.setId((long) in.readInt());
			}
			else
			{
				this.setId(in.readLong());
			}

			if (version >= 26)
			{
				this.locationIdFromTerritoryHelper = in.readLong();
			}
			if (version >= 27)
			{
				this.locationIdHash = in.readLong();
			}

			if (version <= 24)
			{
				// A null position becomes 0, 0.
				LatLngEx pos = in.readLatLng();
				if (pos != null)
				{
					setLatitude(pos.getLatitude());
					setLongitude(pos.getLongitude());
				}
				else
				{
					setLongitude(0.0);
					setLatitude(0.0);
				}
			}
			else
			{
				setLatitude(in.readDouble());
				setLongitude(in.readDouble());
			}

			setNumVisits(in.readInt());
			setComment(in.readString());
			this.phoneNumber = in.readString();
			if (version >= 25)
			{
				this.cellNumber = in.readString();
			}

			l = in.readInt();
			// Read items are appended to any history already present rather than replacing it.
			if (this.getVisitTypeList() == null)
			{
				this.setVisitTypeList(new RealmList<VisitTypeItem>());
			}
			if (l > 0)
			{
				for (int index = 0; index < l; index++)
				{
					VisitTypeItem visitTypeItem = new VisitTypeItem(in.readDate(),in.readInt());
					visitTypeItem = realm.copyToRealm(visitTypeItem);
					this.getVisitTypeList().add(visitTypeItem);
				}

			}
		}
		catch (Exception exc)
		{
			LogToSD.write("Visit.loadFromFileObjectStream 1", exc.getMessage());
			throw exc;
		}
	}
	/**
	 * Writes one JSON object under the key Vs, using short keys that loadFromFileRaw understands.
	 * Optional fields are left out when they hold defaults: interested true, empty strings, floor
	 * 0 or null dates. Coordinates are written as integers in millionths of a degree, and only
	 * when both are nonzero. For example, 48.1234567 becomes 48123456, because the int cast
	 * truncates.
	 */
	public void saveToFileRaw(JsonGenerator out) throws Exception
	{
		try
		{

			out.writeObjectFieldStart("Vs");

			out.writeNumberField("H", getHouseHolder());
			if (!this.isInterested())
			{
				out.writeBooleanField("I", this.isInterested());
			}
			if (this.getName() != null && this.getName().length() > 0)
			{
				out.writeStringField("N", this.getName());
			}
			if (this.getDate() != null)
			{
				out.writeNumberField("D", this.getDate().getTime());
			}
			if (this.getSyncDate() != null)
			{
				out.writeNumberField("SD", this.getSyncDate().getTime());
			}
			out.writeNumberField("T", this.getVisitType());

			if (this.getVisitTypeList() != null)
			{
				// LV is an object whose D and T keys repeat once per item, and the reader pairs
				// them up as they arrive. Items without a date are skipped entirely.
				out.writeObjectFieldStart("LV");
				for (VisitTypeItem visitTypeItem : this.getVisitTypeList())
				{
					if (visitTypeItem.getDate() != null)
					{
						out.writeNumberField("D", visitTypeItem.getDate().getTime());
						out.writeNumberField("T", visitTypeItem.getType());
					}
				}
				out.writeEndObject();
			}
			if (this.getFloor() != 0)
			{
				out.writeNumberField("F", this.getFloor());
			}
			out.writeNumberField("ID", this.getId());
			out.writeNumberField("THID", this.getLocationIdFromTerritoryHelper());
			out.writeNumberField("HASH", this.getLocationIdHash());
			out.writeNumberField("NV", this.getNumVisits());
			if (this.getComment() != null && this.getComment().length() > 0)
			{
				out.writeStringField("CM", this.getComment());
			}
			if (this.getPhoneNumber() != null && this.getPhoneNumber().length() > 0)
			{
				out.writeStringField("PN", this.getPhoneNumber());
			}
			if (this.getCellNumber() != null && this.getCellNumber().length() > 0)
			{
				out.writeStringField("CN", this.getCellNumber());
			}
			// Both coordinates must be nonzero, the same rule getPosition uses.
			if (this.getLatitude() != 0.0 && this.getLongitude() != 0.0)
			{
				out.writeNumberField("Lat", (int) (this.getLatitude() * 1E6));
				out.writeNumberField("Lon", (int) (this.getLongitude() * 1E6));
			}
			out.writeEndObject();
		}
		catch (Exception exc)
		{
			LogToSD.write("Visit.saveToFileRaw 1", exc.getMessage());
			throw exc;
		}
	}

	/**
	 * The first nextToken must land on the START_OBJECT of this visit's object. Each loop pass
	 * then reads one field name and its value until END_OBJECT. An unknown key throws
	 * IllegalStateException.
	 */
	public void loadFromFileRaw(JsonParser in, int version) throws Exception
	{
		try
		{
			JsonToken curToken;
			String curField;
			curToken = in.nextToken();
			{
				double lat = 0., lon = 0.;
				while ((curToken = in.nextToken()) != JsonToken.END_OBJECT)
				{
					// read the field name, then move on to its value
					curField = in.getCurrentName();
					curToken = in.nextToken();
					if ("H".equals(curField))
					{
						if (version <= 24)
						{
							this.houseHolder = in.getIntValue();
							if (this.getHouseHolder() == 0)
							{
								this.houseHolder = -1;
							}
						}
						else
						{
							this.houseHolder = in.getLongValue();
						}
					}
					else if ("I".equals(curField))
					{
						this.setInterested(in.getBooleanValue());
					}
					else if ("D".equals(curField))
					{
						this.date = new Date(in.getLongValue());
					}
					else if ("SD".equals(curField))
					{
						this.setSyncDate(new Date(in.getLongValue()));
					}
					else if ("V".equals(curField))
					{
						// V gives the type by constant name through getVisitType(String), while T
						// gives it by number.
						this.setVisitType(Visit.getVisitType(in.getText()));
					}
					else if ("T".equals(curField))
					{
						this.setVisitType(in.getIntValue());
					}
					else if ("N".equals(curField))
					{
						this.name = in.getText();
					}
					else if ("F".equals(curField))
					{
						this.setFloorNumber(in.getIntValue());
					}
					else if ("ID".equals(curField))
					{
						if (version <= 24)
						{
							this.setId(in.getIntValue());
						}
						else
						{
							this.setId(in.getLongValue());
						}
					}
					else if ("THID".equals(curField))
					{
						this.locationIdFromTerritoryHelper = in.getLongValue();
					}
					else if ("HASH".equals(curField))
					{
						this.locationIdHash = in.getLongValue();
					}
					else if ("NV".equals(curField))
					{
						this.setNumVisits(in.getIntValue());
					}
					else if ("CM".equals(curField))
					{
						this.setComment(in.getText());
					}
					else if ("PN".equals(curField))
					{
						this.phoneNumber = in.getText();
					}
					else if ("CN".equals(curField))
					{
						this.cellNumber = in.getText();
					}
					else if ("LV".equals(curField))
					{
						// Items are appended to the existing history.
						if (this.getVisitTypeList() == null)
						{
							this.setVisitTypeList(new RealmList<VisitTypeItem>());
						}
						// an entry is complete once both its date and its type were read
						long itemDate = -1;
						int itemType = -1;
						while ((curToken = in.nextToken()) != JsonToken.END_OBJECT)
						{
							curField = in.getCurrentName();
							curToken = in.nextToken();
							if ("D".equals(curField))
							{
								itemDate = in.getLongValue();
							}
							else if ("T".equals(curField))
							{
								itemType = in.getIntValue();
							}
							else
							{
								throw new IllegalStateException("Unrecognized field '" + curField + "'!");
							}
							// An item is added once both D and T have been seen, in either order.
							// For example, D=1000 followed by T=4 adds an item dated 1000 ms with
							// type 4, then resets both markers. A real value of -1 is treated as
							// not yet seen.
							if (itemDate != -1 && itemType != -1)
							{
								this.getVisitTypeList().add(new VisitTypeItem(new Date(itemDate), itemType));

								itemDate = -1;
								itemType = -1;
							}
						}
					}
					else if ("Lat".equals(curField))
					{
						// Coordinates are held in locals until the end so they can be applied only
						// as a pair.
						lat = in.getIntValue() / 1e6;
					}
					else if ("Lon".equals(curField))
					{
						lon = in.getIntValue() / 1e6;
					}
					else
					{
						throw new IllegalStateException("Unrecognized field '" + curField + "'!");
					}

				}
				// A missing date becomes now, and a missing sync date copies the date.
				if (this.getDate() == null)
				{
					this.date = new Date();
				}
				if (this.getSyncDate() == null)
				{
					this.setSyncDate(this.getDate());
				}
				// Applied only when both values are nonzero, matching the writer, which omits them
				// otherwise.
				if (lat != 0. && lon != 0.)
				{
					this.setLatitude(lat);
					this.setLongitude(lon);
				}
			}
		}
		catch (Exception exc)
		{
			LogToSD.write("Visit.loadFromFileRaw 1", exc.getMessage());
			throw exc;
		}
	}

	public int getVisitType()
	{
		return this.visitType;
	}

	public List<VisitTypeItem> getCallHistory()
	{
		return this.getVisitTypeList();
	}

	public int getNumberOfVisits()
	{
		return numVisits;
	}

	/**
	 * Changes only the type, leaving history, numVisits, the dates and the previous fields
	 * untouched.
	 */
	public void setTypeNoHistory(final int _type)
	{
		final Visit visit = this;

		RealmHelper.write(new RealmHelper.Writer() {
			public void write()
			{
				visit.visitType = _type;
			}
		}, isManaged());
	}

	/**
	 * Saves the old type in previousVisitType. For every type except eReturnVisit, it also moves
	 * date to previousDate and stamps date with now. eDoNotCall additionally saves and clears
	 * interested. A type different from the current one restarts numVisits before the increment,
	 * so repeating a type counts visits: two setType(eBusy) calls on an eUnknown visit leave
	 * numVisits at 2.
	 */
	public void setType(final int _type)
	{
		final Visit visit = this;

		RealmHelper.write(new RealmHelper.Writer() {
			public void write()
			{
				previousVisitType = visit.visitType;
				if (_type != eReturnVisit)
				{
					previousDate = visit.date;
					visit.date = new Date();
				}
				if (_type == eDoNotCall)
				{
					previousInterested = visit.isInterested();
					visit.interested = false;
				}

				// This comparison must happen before visitType is assigned below, or the count
				// would never restart.
				if (_type != visit.visitType)
				{
					visit.numVisits = 0;
				}

				// The entry is dated with visit.date, which is now except for eReturnVisit, where
				// it keeps the last visit date.
				addVisitTypeToList(_type, visit.date);

				visit.numVisits++;
				visit.visitType = _type;

				visit.syncDate = new Date();
			}
		}, isManaged());
	}

	/**
	 * Restores the given type, date and interest, takes one visit off the counter without going
	 * below 0, and restores the comment only when undoComment is set. The history and syncDate are
	 * left as they are.
	 */
	public void undoSetType(final boolean undoComment, final int _type, final boolean _interested, final String _comment, final Date _date)
	{
		final Visit visit = this;

		RealmHelper.write(new RealmHelper.Writer() {
			public void write()
			{
				visit.visitType = _type;
				visit.date = _date;
				visit.interested = _interested;

				visit.numVisits--;
				if (visit.numVisits < 0)
				{
					visit.numVisits = 0;
				}

				if (undoComment)
				{
					visit.comment = _comment;
				}
			}
		}, isManaged());
	}

	/**
	 * Creates the list when it is null. While ten or more items remain, the oldest is removed, and
	 * in a managed object it is deleted from Realm rather than only unlinked. The new item is then
	 * appended, so the list never exceeds ten.
	 */
	private void addVisitTypeToList(int _type, Date _date)
	{
		if (this.getVisitTypeList() == null)
		{
			this.setVisitTypeList(new RealmList<VisitTypeItem>());
		}

		// RemoveOldest
		while (this.getVisitTypeList().size() >= 10)
		{
			if (isManaged())
			{
				this.getVisitTypeList().deleteFromRealm(0);
			}
			else
			{
				this.getVisitTypeList().remove(0);
			}
		}

		VisitTypeItem visitTypeItem = new VisitTypeItem(_date,_type);
		// save new at the end
		this.getVisitTypeList().add(visitTypeItem);
	}

	/**
	 * Sets the date of the newest history item to a copy of _date. A null or empty list is left
	 * alone.
	 */
	public void updateVisitHistory(final Date _date)
	{
		if (this.getVisitTypeList() != null && this.getVisitTypeList().size() > 0)
		{
			RealmHelper.write(new RealmHelper.Writer() {
				public void write()
				{
					// get last item and change date
					VisitTypeItem visitTypeItem = getVisitTypeList().get(getVisitTypeList().size() - 1);
					visitTypeItem.setDate(new Date(_date.getTime()));
				}
			});

		}
	}

	public int getFloor()
	{
		return floorNumber;
	}

	/**
	 * Writes the same field as setFloorNumber, but inside RealmHelper.write and with a fresh
	 * syncDate.
	 */
	public void setFloor(final int iFloor)
	{
		RealmHelper.write(new RealmHelper.Writer() {
			public void write()
			{
				floorNumber = iFloor;
				syncDate = new Date();
			}
		}, isManaged());
	}

	/**
	 * Does nothing when isValid() is false. A null pos stores 0, 0, which getPosition reads back
	 * as null.
	 */
	public void setPosition(final LatLng pos)
	{
		if (isValid())
		{
			RealmHelper.write(new RealmHelper.Writer() {
				public void write()
				{
					if (pos != null)
					{
						Visit.this.latitude = pos.latitude;
						Visit.this.longitude = pos.longitude;
					}
					else
					{
						Visit.this.latitude = 0;
						Visit.this.longitude =0;
					}
					Visit.this.syncDate = new Date();
				}
			}, isManaged());
		}
	}

	/**
	 * A value of 0 in either coordinate counts as no position. For example, (0, 12.5) returns
	 * null.
	 */
	public LatLng getPosition()
	{
		if (getLatitude() != 0 && getLongitude() != 0)
		{
			return new LatLng(getLatitude(), getLongitude());
		}
		return null;
	}

	/**
	 * Moves the old comment and date into previousComment and previousDate, then stamps date and
	 * syncDate with now.
	 */
	public void setVisitComment(final String sComment)
	{
		RealmHelper.write(new RealmHelper.Writer() {
			public void write()
			{
				previousComment = comment;
				comment = sComment;
				previousDate = date;
				date = new Date();
				syncDate = new Date();
			}
		}, isManaged());
	}

	/**
	 * A plain assignment with no timestamps, used by the loaders.
	 */
	public void setComment(String sComment)
	{
		this.comment = sComment;
	}

	public String getComment()
	{
		return this.comment;
	}

	/**
	 * setHouseHolder, setVisitInterested and setType are called from inside this write, so their
	 * own RealmHelper.write calls run within it. setType(eUnknown) adds a history item and raises
	 * numVisits, but both are undone right after: numVisits is zeroed and the list is emptied.
	 */
	public void reset()
	{
		RealmHelper.write(new RealmHelper.Writer() {
			public void write()
			{
				setHouseHolder(0);
				setVisitInterested(DEFAULT_INTERESTED);
				setType(Visit.this.eUnknown);
				Visit.this.numVisits = 0;
				// A managed list's items are deleted from Realm, while an unmanaged list is just
				// cleared.
				if (isManaged())
					getVisitTypeList().deleteAllFromRealm();
				else
					getVisitTypeList().clear();
				Visit.this.comment = "";
			}
		}, isManaged());
	}

	/**
	 * Works like reset(), except that history is emptied only when bResetHistory is set and the
	 * comment only when bResetComment is set. Without bResetHistory, the eUnknown item that
	 * setType just added stays in the list.
	 */
	public void reset(final boolean bResetHistory, final boolean bResetComment)
	{
		RealmHelper.write(new RealmHelper.Writer() {
			public void write()
			{
				setHouseHolder(0);
				setVisitInterested(DEFAULT_INTERESTED);
				setType(Visit.this.eUnknown);
				Visit.this.numVisits = 0;

				if (bResetHistory && isManaged())
				{
					getVisitTypeList().deleteAllFromRealm();
				}
				else if (bResetHistory)
				{
					getVisitTypeList().clear();
				}
				if (bResetComment)
				{
					Visit.this.comment = "";
				}
			}
		}, isManaged());
	}


	/**
	 * Copies the name, floor, coordinates and phone numbers into a new unmanaged Visit with a new
	 * id and the same parent. Type, history, dates and comment start at their defaults. getParent
	 * throws when parentRef is null.
	 */
	public Visit duplicate()
	{
		Visit dup = new Visit(getParent());
		dup.name = getName();
		dup.floorNumber = getFloor();
		dup.latitude = getLatitude();
		dup.longitude = getLongitude();
		dup.phoneNumber = getPhoneNumber();
		dup.cellNumber = getCellNumber();
		return dup;
	}

	public Address getParentRef()
	{
		return this.parentRef;
	}

	/**
	 * Null is rejected with a RuntimeException.
	 */
	public void setParentRef(Address parent)
	{
		if (parent == null)
		{
			throw new RuntimeException();
		}
		else
		{
			this.parentRef = parent;
		}
	}

	public Address getParent()
	{
		if(parentRef != null)
		{
			return this.parentRef;
		}
		else
		{
			throw new RuntimeException();
		}

	}

	/**
	 * A managed object changes its parent inside a write and throws if no parent was set before.
	 * An unmanaged object simply assigns, null included.
	 */
	public void setParent(final Address parent)
	{
		if (this.isManaged())
		{
			RealmHelper.write(new RealmHelper.Writer() {
				public void write()
				{
					if (parentRef == null)
					{
						throw new RuntimeException();
					}
					else
					{
						parentRef = parent;
					}
				}
			}, isManaged());
		}
		else
		{
			parentRef = parent;
		}
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(final String sName)
	{
		RealmHelper.write(new RealmHelper.Writer() {
			public void write()
			{
				name = sName;
				syncDate = new Date();
			}
		}, isManaged());
	}

	public String getPhoneNumber()
	{
		return this.phoneNumber;
	}

	public void setPhoneNumber(final String sPhoneNumber)
	{
		RealmHelper.write(new RealmHelper.Writer() {
			public void write()
			{
				phoneNumber = sPhoneNumber;
				syncDate = new Date();
			}
		}, isManaged());
	}

	public String getCellNumber()
	{
		return this.cellNumber;
	}

	public void setCellNumber(final String sCellNumber)
	{
		RealmHelper.write(new RealmHelper.Writer() {
			public void write()
			{
				cellNumber = sCellNumber;
				syncDate = new Date();
			}
		}, isManaged());
	}

	public Date getDate()
	{
		return this.date;
	}

	/**
	 * A plain assignment, unlike setDate, which runs inside a write and also stamps syncDate.
	 */
	public void setDateFromParcel(Date date)
	{
		this.date = date;
	}

	public void setDate(final Date date)
	{
		RealmHelper.write(new RealmHelper.Writer() {
			public void write()
			{
				Visit.this.date = date;
				Visit.this.syncDate = new Date();
			}
		}, isManaged());
	}

	public long getHouseHolder()
	{
		return this.houseHolder;
	}
	/**
	 * Also stamps date and syncDate with now.
	 */
	public void setHouseHolder(final long houseHolderId)
	{
		RealmHelper.write(new RealmHelper.Writer() {
			public void write()
			{
				Visit.this.houseHolder = houseHolderId;
				Visit.this.date = new Date();
				Visit.this.syncDate = new Date();
			}
		}, isManaged());
	}
	/**
	 * Leaves date and syncDate untouched.
	 */
	public void setHouseHolderNoDate(final long houseHolderId)
	{
		RealmHelper.write(new RealmHelper.Writer() {
			public void write()
			{
				Visit.this.houseHolder = houseHolderId;
			}
		});
	}

	public boolean isInterested()
	{
		return this.interested;
	}

	public void setInterested(boolean interested)
	{
		this.interested = interested;
	}

	/**
	 * Saves interest, type and date into the previous fields. Passing true sets the type to
	 * eInterested unless it is eReturnVisit. Passing false sets eNotInterested and appends a
	 * history item. In both cases date and syncDate become now, and numVisits is not changed.
	 */
	public void setVisitInterested(final boolean interested)
	{
		RealmHelper.write(new RealmHelper.Writer() {
			public void write()
			{
				previousInterested = Visit.this.interested;
				previousVisitType = visitType;
				previousDate = date;

				Visit.this.interested = interested;

				if (visitType != eReturnVisit && interested)
				{
					visitType = eInterested;
				}
				else
				{
					if (!interested)
					{
						visitType = eNotInterested;
					}
				}
				date = new Date();
				if (!interested)
				{
					addVisitTypeToList(eNotInterested, date);
				}
				syncDate = new Date();
			}
		}, isManaged());
	}

	/**
	 * Returns null when no stored Visit has that id.
	 */
	public static Visit getVisit(Realm realm, long id)
	{
		return realm.where(Visit.class).equalTo("id", id).findFirst();
	}

	/**
	 * Empties only the history list, deleting its items from Realm when the list is managed. The
	 * Visit itself stays.
	 */
	public void delete()
	{
		RealmHelper.write(new RealmHelper.Writer() {
			public void write()
			{
				if (getVisitTypeList() != null)
				{
					if(getVisitTypeList().isManaged())
					{
						getVisitTypeList().deleteAllFromRealm();
					}
					else
					{
						getVisitTypeList().clear();
					}
				}
			}
		}, isManaged());
	}

	/**
	 * For a different id, returns false and changes nothing. For the same id, copies from rhs only
	 * when rhs has a sync date and this visit's is missing or earlier, so equal dates keep this
	 * side. rhs.date must then be non-null. Returns true for a matching id even when nothing was
	 * copied.
	 */
	public boolean merge(final Visit rhs)
	{
		if(this.id == rhs.id)
		{
			RealmHelper.write(new RealmHelper.Writer() {
				public void write()
				{
					if ((Visit.this.syncDate == null && rhs.syncDate != null) || (rhs.syncDate != null && Visit.this.syncDate.before(rhs.syncDate)))
					{
						Visit.this.houseHolder = rhs.houseHolder;
						Visit.this.interested = rhs.interested;
						Visit.this.name = rhs.name;
						Visit.this.numVisits = rhs.numVisits;
						Visit.this.comment = rhs.comment;
						Visit.this.latitude = rhs.latitude;
						Visit.this.longitude = rhs.longitude;
						Visit.this.date = new Date(rhs.date.getTime());
						Visit.this.syncDate = new Date(rhs.syncDate.getTime());
						int typeSave = Visit.this.visitType;
						try
						{
							Visit.this.visitType = rhs.visitType;
						}
						catch (Exception ex)
						{
							Visit.this.visitType = typeSave;
						}
						if (rhs.getVisitTypeList() != null)
						{
							// A fresh list replaces the local one, filled with copies made by the
							// VisitTypeItem copy constructor. A null rhs list empties the local
							// one instead.
							Visit.this.setVisitTypeList(new RealmList<VisitTypeItem>());
							for (VisitTypeItem visitTypeItem : rhs.getVisitTypeList())
							{
								VisitTypeItem item = new VisitTypeItem(visitTypeItem);
								getVisitTypeList().add(item);
							}
						}
						else if (getVisitTypeList() != null)
						{
							if(isManaged())
							{
								getVisitTypeList().deleteAllFromRealm();
							}
							else
							{
								getVisitTypeList().clear();
							}
						}
						Visit.this.floorNumber = rhs.floorNumber;
						Visit.this.phoneNumber = rhs.phoneNumber;
						Visit.this.cellNumber = rhs.cellNumber;
						Visit.this.locationIdFromTerritoryHelper = rhs.locationIdFromTerritoryHelper;
						Visit.this.locationIdHash = rhs.locationIdHash;
					}
				}
			});
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Getters of the Realm proxy interface, reading the plain fields directly.
	 */
	@Override
	public long realmGet$id() {
		return id;
	}

	@Override
	public long realmGet$houseHolder() {
		return houseHolder;
	}

	@Override
	public boolean realmGet$interested() {
		return interested;
	}

	@Override
	public String realmGet$name() {
		return name;
	}

	@Override
	public Date realmGet$date() {
		return date;
	}

	@Override
	public Date realmGet$syncDate() {
		return syncDate;
	}

	@Override
	public int realmGet$visitType() {
		return visitType;
	}

	@Override
	public int realmGet$floorNumber() {
		return floorNumber;
	}

	@Override
	public Address realmGet$parentRef() {
		return parentRef;
	}

	@Override
	public long realmGet$locationIdFromTerritoryHelper() {
		return locationIdFromTerritoryHelper;
	}

	@Override
	public long realmGet$locationIdHash() {
		return locationIdHash;
	}

	@Override
	public RealmList realmGet$visitTypeList() {
		return visitTypeList;
	}

	@Override
	public double realmGet$latitude() {
		return latitude;
	}

	@Override
	public double realmGet$longitude() {
		return longitude;
	}

	@Override
	public int realmGet$numVisits() {
		return numVisits;
	}

	@Override
	public String realmGet$comment() {
		return comment;
	}

	@Override
	public String realmGet$phoneNumber() {
		return phoneNumber;
	}

	@Override
	public String realmGet$cellNumber() {
		return cellNumber;
	}

	/**
	 * Setters of the Realm proxy interface, assigning the plain fields directly without timestamps
	 * or RealmHelper.write.
	 */
	@Override
	public void realmSet$id(long value) {
		id = value;
	}

	@Override
	public void realmSet$houseHolder(long value) {
		houseHolder = value;
	}

	@Override
	public void realmSet$interested(boolean value) {
		interested = value;
	}

	@Override
	public void realmSet$name(String value) {
		name = value;
	}

	@Override
	public void realmSet$date(Date value) {
		date = value;
	}

	@Override
	public void realmSet$syncDate(Date value) {
		syncDate = value;
	}

	@Override
	public void realmSet$visitType(int value) {
		visitType = value;
	}

	@Override
	public void realmSet$floorNumber(int value) {
		floorNumber = value;
	}

	@Override
	public void realmSet$parentRef(Address value) {
		parentRef = value;
	}

	@Override
	public void realmSet$locationIdFromTerritoryHelper(long value) {
		locationIdFromTerritoryHelper = value;
	}

	@Override
	public void realmSet$locationIdHash(long value) {
		locationIdHash = value;
	}

	@Override
	public void realmSet$visitTypeList( RealmList value) {
		visitTypeList = value;
	}

	@Override
	public void realmSet$latitude(double value) {
		latitude = value;
	}

	@Override
	public void realmSet$longitude(double value) {
		longitude = value;
	}

	@Override
	public void realmSet$numVisits(int value) {
		numVisits = value;
	}

	@Override
	public void realmSet$comment( String value) {
		comment = value;
	}

	@Override
	public void realmSet$phoneNumber( String value) {
		phoneNumber = value;
	}

	@Override
	public void realmSet$cellNumber( String value) {
		cellNumber = value;
	}

}
