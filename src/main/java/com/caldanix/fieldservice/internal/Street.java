/*
 * Realm-backed street holding an ordered list of addresses, a name, an area flag, a show mode, an
 * id and a last-edited date. Most mutators run their change inside a RealmHelper.Writer callback,
 * and many also pass isManaged(), so they work on both stored and detached instances. A street is
 * saved and loaded as a binary object stream or as JSON, with a file version selecting how ids are
 * read. merge folds another street's addresses into this one, and AddressComparator orders house
 * names with plain numbers first, then numbers with letter suffixes, then names that start with
 * letters.
 */
package com.caldanix.fieldservice.internal;

import android.content.Context;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.RealmHelper;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.parceler.Parcel;

@Parcel
public class Street extends RealmObject
{
	/**
	 * Values for eShowAddress; the constructor starts every street at eShowAll.
	 */
	public static final int eShowAll = 0;
	public static final int eShowOdd = 1;
	public static final int eShowEven = 2;

	public RealmList<Address> addresses;
	public String name;
	// Date is used to see who has priority when merging data from different devices
	public Date date;
	// What to show, all, odd or even addresses
	public int eShowAddress;
	// Also available when dealing with parcables
	public long id;
	// If it is a rural part or not
	public boolean isArea;

	/**
	 * The id comes from HelpFunctions.getNextPrimaryId and the date is set to the current time, so
	 * even an empty street has a key and a timestamp.
	 */
	public Street()
	{
		eShowAddress = Street.eShowAll;
		addresses = new RealmList<Address>();
		name = new String();
		isArea = false;
		id = HelpFunctions.getNextPrimaryId();
		date = new Date();
	}

	public long getId()
	{
		return id;
	}

	public Date getLastEdited()
	{
		return date;
	}

	public boolean isArea()
	{
		return isArea;
	}

	public void setArea(boolean isArea)
	{
		this.isArea = isArea;
	}

	public void setAddresses(RealmList<Address> addresses)
	{
		this.addresses = addresses;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public int getShowAddress()
	{
		return eShowAddress;
	}

	/**
	 * The write runs only when the value differs, and this call passes no isManaged() argument,
	 * unlike the other mutators.
	 */
	public void setShowAddress(final int eType)
	{
		if (this.eShowAddress != eType) {
			RealmHelper.write(new RealmHelper.Writer() {
				@Override
				public void write()
				{
					eShowAddress = eType;
				}
			});
		}
	}

	/**
	 * Equality rests on id alone, so two streets with different names but the same id are equal; a
	 * subclass instance can also compare equal.
	 */
	@Override
	public boolean equals(Object aRHS)
	{
		if (aRHS == null)
			return false;
		if (Street.class.isAssignableFrom(aRHS.getClass()) == false)
			return false;

		Street aTmpStreet = (Street)aRHS;
		return this.id == aTmpStreet.id;
	}

	/**
	 * Copies name, isArea, id and a separate Date; addresses and the show mode keep the
	 * constructor defaults, so the clone has an empty address list and shows all.
	 */
	public Street cloneEmpty()
	{
		Street aNewStreet = new Street();
		aNewStreet.name = name;
		aNewStreet.isArea = isArea;
		aNewStreet.id = id;
		if (aNewStreet.date == null) {
			aNewStreet.date = new Date();
		}
		if (date != null) {
			aNewStreet.date = new Date(date.getTime());
		}

		return aNewStreet;
	}

	/**
	 * Binary layout: address count, each address, name, isArea, date, id. A null list is written
	 * as count 0, and any failure is logged and rethrown.
	 */
	public void saveToFileObjectStream(ObjectDataOutputStream aOutputStream) throws Exception
	{
		try {
			if (addresses != null)
			{
				aOutputStream.writeInt(addresses.size());
				for (int i = 0; i < addresses.size(); ++i)
				{
					addresses.get(i).saveToFileObjectStream(aOutputStream);
				}
			}
			else
			{
				aOutputStream.writeInt(0);
			}
			aOutputStream.writeString(name);
			aOutputStream.writeBoolean(isArea);
			aOutputStream.writeDate(date);
			aOutputStream.writeLong(id);
		} catch (Exception e) {
			LogToSD.write("Street.saveToFileObjectStream 1", e.getMessage());
			throw e;
		}
	}

	/**
	 * Reads fields in the order saveToFileObjectStream writes them; the show mode is not in the
	 * stream.
	 */
	public void loadFromFileObjectStream(Realm realm, ObjectDataInputStream aInputStream, int aFileVersion) throws Exception
	{
		try {
			int tmpCount = aInputStream.readInt();
			if (tmpCount > 0)
			{
				for (int i = 0; i < tmpCount; ++i)
				{
					Address tmpAddress = new Address("", 4);

					tmpAddress.loadFromFileObjectStream(realm, aInputStream, aFileVersion);
					// The stored copy returned by copyToRealmOrUpdate is used, and its visits are
					// pointed back at it, so the list holds only realm-managed addresses.
					Address savedAddress = (Address)realm.copyToRealmOrUpdate(tmpAddress);
                    // Point all visits back at the stored address
                    for (Visit aVisit : savedAddress.getVisitsList())
                        aVisit.setParent(savedAddress);

					this.addresses.add(savedAddress);
				}
			}
			this.name = aInputStream.readString();
			this.isArea = aInputStream.readBoolean();
			this.date = aInputStream.readDate();
			// Streams of version 24 or lower stored the id as an int; later versions store a long.
			if (aFileVersion <= 24) {
				this.id = aInputStream.readInt();
			}
			else {
				this.id = aInputStream.readLong();
			}
		} catch (Exception e) {
			LogToSD.write("Street.loadFromFileObjectStream 1", e.getMessage());
			throw e;
		}
	}

	/**
	 * Produces "Street": {"Addresses": {...}, "Name", "IsArea", "ID", "DT"}, with DT in epoch
	 * milliseconds, so date must be non-null here.
	 */
	public void saveToFileRaw(JsonGenerator aJsonGenerator) throws Exception
	{
		try {
			aJsonGenerator.writeObjectFieldStart("Street");
				aJsonGenerator.writeObjectFieldStart("Addresses");
					if (addresses != null)
					{
						for (int i = 0; i < addresses.size(); ++i) {
							Address tmpAddress = addresses.get(i);
							tmpAddress.saveToFileRaw(aJsonGenerator);
						}
					}
				aJsonGenerator.writeEndObject();
				aJsonGenerator.writeStringField("Name", name);
				aJsonGenerator.writeBooleanField("IsArea", isArea);
				aJsonGenerator.writeNumberField("ID", id);
				aJsonGenerator.writeNumberField("DT", date.getTime());
			aJsonGenerator.writeEndObject();
		} catch (Exception e) {
			LogToSD.write("Street.saveToFileRaw 1", e.getMessage());
			throw e;
		}
	}

	/**
	 * Existing addresses are removed first, deleted from the realm when this street is managed, so
	 * loading replaces the list rather than appending to it.
	 */
	public void loadFromFileRaw(JsonParser aJsonParser, int aFileVersion) throws Exception
	{
		try {
			if (isManaged())
				addresses.deleteAllFromRealm();
			else
				addresses.clear();

			// Going into
			aJsonParser.nextToken();
			// Each pass reads a field name and then advances to its value; an unknown name throws
			// IllegalStateException, which is logged and rethrown.
			while (aJsonParser.nextToken() != JsonToken.END_OBJECT)
			{
				String tmpFieldName = aJsonParser.getCurrentName();
				aJsonParser.nextToken();
				if ("Addresses".equals((tmpFieldName)))
				{
					// Every token up to the closing brace of Addresses starts one address, and
					// Address.loadFromFileRaw consumes the rest of that entry.
					while (aJsonParser.nextToken() != JsonToken.END_OBJECT)
					{
						Address tmpAddress = new Address("", 4);
						tmpAddress.loadFromFileRaw(aJsonParser, aFileVersion);
						this.addresses.add(tmpAddress);
					}
				}
				else if ("Name".equals((tmpFieldName)))
					this.name = aJsonParser.getText();
				else if ("IsArea".equals((tmpFieldName)))
					this.isArea = aJsonParser.getBooleanValue();
				else if ("ID".equals((tmpFieldName))) {
					if ( aFileVersion <= 24)
						this.id = aJsonParser.getIntValue();
					else
						this.id = aJsonParser.getLongValue();
				}
				else if ("DT".equals((tmpFieldName)))
					this.date = new Date(aJsonParser.getLongValue());
				else
					throw new IllegalStateException("Unrecognized field '" + tmpFieldName + "'!");
			}
		} catch (Exception e) {
			LogToSD.write("Street.loadFromFileRaw 1", e.getMessage());
			throw e;
		}
	}

	/**
	 * Marking a street as an area also refreshes date, so the change wins in a later merge; an
	 * area street is already left alone.
	 */
	public void setToArea()
	{
		if (!isArea)
			RealmHelper.write(new RealmHelper.Writer() {
				@Override
				public void write()
				{
					isArea = true;
					date = new Date();
				}
			}, isManaged());
	}

	public boolean isRuralArea()
	{
		return isArea;
	}

	public void setName(String aName)
	{
		this.name = aName;
	}

	/**
	 * Unlike setName, which only assigns the field, this refreshes date along with the name.
	 */
	public void setStreetName(final String aStreetName)
	{
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write()
			{
				name = aStreetName;
				date = new Date();
			}
		}, isManaged());
	}

	public String getName()
	{
		return name;
	}

	public void addAddress(final Address theAddress)
	{
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write()
			{
				addresses.add(theAddress);
			}
		}, isManaged());
	}

	/**
	 * An out-of-range index appends instead of failing; for example, with three addresses, index 3
	 * or -1 lands at the end through the one-argument addAddress.
	 */
	public void addAddress(final int index, final Address theAddress)
	{
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write()
			{
				if (index < 0 || index >= addresses.size())
					addAddress(theAddress);
				else
					addresses.add(index, theAddress);
			}
		}, isManaged());
	}

	public void addAddresses(final List<Address> anAddressList)
	{
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write()
			{
				addresses.addAll(anAddressList);
			}
		}, isManaged());
	}

    /**
     * Walking backwards keeps the indices still to be visited valid after each removal; an address
     * with no visits is deleted and then dropped from the list.
     */
    public void removeEmptyAddresses()
    {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                for (int i = addresses.size() - 1; i >= 0; --i) {
                    if (addresses.get(i).getVisits().size() == 0) {
                        addresses.get(i).delete();
                        if (isManaged())
                            addresses.deleteFromRealm(i);
                        else
                            addresses.remove(i);
                    }
                }
            }
        }, isManaged());
    }

	/**
	 * Deletes each address and empties the list, but does not remove the street itself.
	 */
	public void delete()
	{
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write()
			{
				for (Address address : addresses)
				{
					address.delete();
				}
				if (isManaged())
					addresses.deleteAllFromRealm();
				else
					addresses.clear();
			}
		}, isManaged());
	}

	public List<Address> getAddresses()
	{
		return addresses;
	}

	/**
	 * Realm's findFirst yields null when no street has this id.
	 */
	public static Street getStreet(final Realm realm, final long aStreetId)
	{
		Street tmpStreet = realm.where(Street.class).equalTo("id", aStreetId).findFirst();
		return tmpStreet;
	}

	/**
	 * indexOf locates the old address through its equals; when it is absent the list is unchanged.
	 */
	public void updateAddress(final Address anOldAddress, final Address aNewAddress)
	{
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write()
			{
				int indexOfAddress = addresses.indexOf(anOldAddress);
				if (indexOfAddress >= 0) {
					addresses.set(indexOfAddress, aNewAddress);
				}
			}
		}, isManaged());
	}

	/**
	 * The address is registered with DeletionManager before the realm write, then deleted,
	 * unlinked and, if managed, removed from the realm.
	 */
	public void removeAddress(Context aContext, final Address address)
	{
		DeletionManager.getInstance(aContext).deleteItem(address);
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write()
			{
				address.delete();
				addresses.remove(address);

				// Only managed objects can be removed from the realm
				if (address.isManaged())
					address.deleteFromRealm();
			}
		}, isManaged());
	}

    /**
     * Neither this nor removeAddressShallow registers with DeletionManager or runs inside
     * RealmHelper.write; only this one calls Address.delete.
     */
    public void removeAddressNoDelete(Address address)
    {
        address.delete();
        addresses.remove(address);
    }

    public void removeAddressShallow(Address address)
    {
        addresses.remove(address);
    }

	/**
	 * Unlike the two-argument addAddress, pos is not clamped, so it must lie between 0 and the
	 * list size.
	 */
	public void insertAddress(final Address aMyNewAddress, final int pos)
	{
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write()
			{
				addresses.add(pos, aMyNewAddress);
			}
		}, isManaged());
	}

	/**
	 * Area streets keep their given order unless force is set; a comparator exception is logged
	 * and swallowed, leaving the list as sorted so far.
	 */
	public void sort(final boolean force)
	{
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write()
			{
				try {
					if (isArea() == false || force == true) {
						Collections.sort(addresses, new AddressComparator());
					}
				}
				catch (Exception e)
				{
					LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
				}
			}
		}, isManaged());
	}

	// Used to merge two lists togheter. Addresses only found in the second list are added to the first
	// Made boolean so it can return if the merge went ok or not
	public boolean merge(final Context aContext, final Street rhs)
	{
		// Only streets with the same id or a case-insensitively equal name are merged; in that
		// case the result is true, otherwise false.
		boolean didMerge = false;
		// A null name becomes "" so compareToIgnoreCase below cannot throw on this side.
		if (name == null)
		{
			RealmHelper.write(new RealmHelper.Writer() {
				@Override
				public void write()
				{
					name = "";
				}
			}, isManaged());
		}

		if (id == rhs.id || name.compareToIgnoreCase(rhs.getName()) == 0)
		{
			RealmHelper.write(new RealmHelper.Writer() {
				@Override
				public void write()
				{
					int index = 0;
					// Each incoming address is offered to local addresses in order, and the first
					// whose merge accepts it absorbs it. An unmatched one is inserted at its
					// position in rhs, so if rhs position 5 meets a local list of 3, it is
					// appended.
					for (Address tmpRhsAddr : rhs.addresses)
					{
						boolean addrAdded = false;
						for (Address address : addresses)
						{
							if (address.merge(aContext, tmpRhsAddr))
							{
								addrAdded = true;
								break;
							}
						}
						if (addrAdded == false)
						{
							addAddress(index, tmpRhsAddr);
							DeletionManager.getInstance(aContext).removeFromList(tmpRhsAddr);
						}

						++index;
					}


					// After sorting, the newer of the two dates decides name, isArea and date; if
					// rhs is not strictly newer, this street's values stay.
					sort(false);
					if (date.before(rhs.date))
					{
						Street.this.name = rhs.name;
						Street.this.isArea = rhs.isArea;
						Street.this.date = new Date(rhs.date.getTime());
					}
				}
			});

			// Worked
			return true;
		}

		return didMerge;
	}

	// This comparator gets interesting when trying to put things that are not numeric first
	static class AddressComparator implements Comparator<Address> {
		/**
		 * One collator per comparator instance, configured once in the constructor.
		 */
		final Collator collator = Collator.getInstance();

		public AddressComparator() {
			// Ignore case but keep accented letters apart
			collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
			// At secondary strength, case differences are ignored while accent differences still
			// count.
			collator.setStrength(Collator.SECONDARY);
		}

		@Override
		public int compare(Address lhs, Address rhs) {
			String tmpLhs = lhs.getName();
			String tmpRhs = rhs.getName();


			boolean tmpLhsNegative = false;
			boolean tmpRhsNegative = false;
			// A name counts as negative only when it is longer than one character and starts with
			// '-', so "-3" yields -3 while "-" alone is not negative.
			if (tmpLhs.length() > 1 && tmpLhs.charAt(0) =='-') {
				tmpLhsNegative = true;
			}
			if (tmpRhs.length() > 1 && tmpRhs.charAt(0) =='-') {
				tmpRhsNegative = true;
			}

			boolean tmpLhsStartsWithLetter = false;
			boolean tmpRhsStartsWithLetter = false;
			// The length check means a single letter such as "A" is not flagged as starting with a
			// letter; the branches below rely on that.
			if (tmpLhs.length() > 1 && Character.isLetter(tmpLhs.charAt(0))) {
				tmpLhsStartsWithLetter = true;
			}
			if (tmpRhs.length() > 1 && Character.isLetter(tmpRhs.charAt(0))) {
				tmpRhsStartsWithLetter = true;
			}


			// Only the first run of digits counts, so "12B3" gives 12; a run too long for an int
			// makes parseInt throw NumberFormatException.
			Pattern p = Pattern.compile("\\d+");
			Matcher m = p.matcher(tmpLhs);
			int tmpLhsNumber = 0;
			boolean tmpLhsFound = m.find();
			if (tmpLhsFound) {
				tmpLhsNumber = Integer.parseInt(m.group());
			}
			tmpLhsNumber = (tmpLhsNegative==true)?tmpLhsNumber*-1:tmpLhsNumber;
			m = p.matcher(tmpRhs);
			int tmpRhsNumber = 0;
			boolean tmpRhsFound = m.find();
			if (tmpRhsFound) {
				tmpRhsNumber = Integer.parseInt(m.group());
			}
			tmpRhsNumber = (tmpRhsNegative==true)?tmpRhsNumber*-1:tmpRhsNumber;
			// Only the first letter among A–Z, a–z and å, ä, ö (either case) is kept as the letter
			// part.
			p = Pattern.compile("[A-Za-zåäöÅÄÖ]");
			m = p.matcher(tmpLhs);
			boolean tmpLhsLetterFound = m.find();
			String tmpLhsLetter = "";
			if (tmpLhsLetterFound) {
				tmpLhsLetter = m.group();
			}
			m = p.matcher(tmpRhs);
			boolean tmpRhsLetterFound = m.find();
			String tmpRhsLetter = "";
			if (tmpRhsLetterFound) {
				tmpRhsLetter = m.group();
			}

			// The branches are tried top to bottom. For example, "A" vs "1" has no lhs digits and
			// no rhs letter, so it returns 1 and puts the number first; "A" vs "A1" falls to the
			// fourth branch and collates whole names, giving "A" first.
			if (!tmpLhsFound && !tmpRhsFound)
			{
				// Compare letters by how they should be in the dictionary
				return collator.compare(tmpLhsLetter, tmpRhsLetter);
			}
			else if (!tmpLhsFound && !tmpRhsLetterFound)
			{
				// Numbers beats letters
				return 1;
			}
			else if (!tmpLhsFound && tmpRhsLetterFound && tmpRhsFound && !tmpRhsStartsWithLetter)
			{
				// Numbers beats letters
				return 1;
			}
			else if (!tmpLhsFound && tmpRhsLetterFound && tmpRhsFound && tmpRhsStartsWithLetter)
			{
				// Letters against a name starting with a letter
				return collator.compare(tmpLhs, tmpRhs);
			}
			else if (!tmpLhsLetterFound && !tmpRhsLetterFound && tmpRhsFound)
			{
				// Just compare on the numbers
				return tmpLhsNumber - tmpRhsNumber;
			}
			else if (!tmpLhsLetterFound && !tmpRhsFound)
			{
				// Numbers beats letters
				return -1;
			}
			else if (!tmpLhsLetterFound && tmpRhsLetterFound && tmpRhsFound && !tmpRhsStartsWithLetter)
			{
				// 10 goes before 10A, otherwise just sort by number
				if (tmpLhsNumber == tmpRhsNumber) {
					// "10" vs "10A": lhs has no letter, and rhs has a letter but does not start
					// with one; with equal numbers the plain number goes first.
					return -1;
				}
				else {
					return tmpLhsNumber - tmpRhsNumber;
				}
			}
			else if (!tmpLhsLetterFound && tmpRhsLetterFound && tmpRhsFound && tmpRhsStartsWithLetter)
			{
				// Plain numbers before names starting with a letter
				return -1;
			}
			else if (tmpLhsLetterFound && tmpLhsFound && tmpRhsLetterFound && tmpRhsFound)
			{
				// "A2" vs "B1" collates letters first, so A wins; "A1" vs "A3" ties on letters and
				// falls back to 1 - 3 = -2.
				if (tmpLhsStartsWithLetter && tmpRhsStartsWithLetter) {
					// Both start with a letter: compare the letters, then the numbers
					int collatorResult = collator.compare(tmpLhsLetter, tmpRhsLetter);
					if (collatorResult == 0) {
						return tmpLhsNumber - tmpRhsNumber;
					}
					else {
						return collatorResult;
					}
				}
				else if (tmpLhsStartsWithLetter && !tmpRhsStartsWithLetter) {
					// Numbers goes on top
					return 1;
				}
				else if (!tmpLhsStartsWithLetter && tmpRhsStartsWithLetter) {
					// Letters goes on bottom
					return -1;
				}
				else {
					// Compare the letters if the numbers are the same
					if (tmpLhsNumber == tmpRhsNumber) {
						return collator.compare(tmpLhsLetter, tmpRhsLetter);
					}
					else {
						return tmpLhsNumber - tmpRhsNumber;
					}
				}
			}
			else if (tmpLhsStartsWithLetter == false && tmpLhsLetterFound == true && tmpLhsFound == true && tmpRhsLetterFound == false && tmpRhsFound == true)
			{
				// Numbers top

				// But 2 should go before 2B
				if (tmpLhsNumber == tmpRhsNumber) {
					// Mirror of the case above: "2B" vs "2" returns 1, so the plain number stays
					// first.
					return 1;
				}
				else {
					return tmpLhsNumber - tmpRhsNumber;
				}
			}
			else if (tmpLhsStartsWithLetter == true && tmpLhsLetterFound == true && tmpLhsFound == true && tmpRhsLetterFound == false)
			{
				// Letters on bottom
				return 1;
			}
			else if (tmpLhsStartsWithLetter == false && tmpLhsLetterFound == true && tmpLhsFound == true && tmpRhsFound == false)
			{
				// Numbers top
				return -1;
			}
			else if (tmpLhsStartsWithLetter == true && tmpLhsLetterFound == true && tmpLhsFound == true && tmpRhsFound == false)
			{
				// A letter-led name with digits against a name without digits, such as "A1" vs
				// "B", is collated as whole strings.
				return collator.compare(tmpLhs, tmpRhs);
			}
			else
			{
				// In doubt keep the order
				return 0;
			}
		}
	}

	// Used for debugging the sort order
	public static boolean testStreet()
	{
		// Shuffles 27 names, sorts them and checks each position: plain numbers and their letter
		// suffixes in numeric order, then letter-led names with their numbers, then Å, Ä, Ö. Any
		// mismatch returns false.
		boolean success = true;

		List<Address> tmpAddresses = new ArrayList<Address>();
		tmpAddresses.add(new Address("1", 0));
		tmpAddresses.add(new Address("2", 0));
		tmpAddresses.add(new Address("3", 0));
		tmpAddresses.add(new Address("4", 0));

		tmpAddresses.add(new Address("1A", 0));
		tmpAddresses.add(new Address("1B", 0));
		tmpAddresses.add(new Address("1C", 0));
		tmpAddresses.add(new Address("1D", 0));

		tmpAddresses.add(new Address("2A", 0));
		tmpAddresses.add(new Address("2B", 0));
		tmpAddresses.add(new Address("2C", 0));
		tmpAddresses.add(new Address("2D", 0));

		tmpAddresses.add(new Address("A", 0));
		tmpAddresses.add(new Address("B", 0));
		tmpAddresses.add(new Address("C", 0));
		tmpAddresses.add(new Address("D", 0));

		tmpAddresses.add(new Address("A1", 0));
		tmpAddresses.add(new Address("A2", 0));
		tmpAddresses.add(new Address("A3", 0));
		tmpAddresses.add(new Address("A4", 0));

		tmpAddresses.add(new Address("B1", 0));
		tmpAddresses.add(new Address("B2", 0));
		tmpAddresses.add(new Address("B3", 0));
		tmpAddresses.add(new Address("B4", 0));

		tmpAddresses.add(new Address("Å", 0));
		tmpAddresses.add(new Address("Ä", 0));
		tmpAddresses.add(new Address("Ö", 0));

		Collections.shuffle(tmpAddresses);
		Collections.sort(tmpAddresses, new AddressComparator());


		if (tmpAddresses.get(0).getName().equals("1") == false ||
				tmpAddresses.get(1).getName().equals("1A") == false ||
				tmpAddresses.get(2).getName().equals("1B") == false ||
				tmpAddresses.get(3).getName().equals("1C") == false ||
				tmpAddresses.get(4).getName().equals("1D") == false ||
				tmpAddresses.get(5).getName().equals("2") == false ||
				tmpAddresses.get(6).getName().equals("2A") == false ||
				tmpAddresses.get(7).getName().equals("2B") == false ||
				tmpAddresses.get(8).getName().equals("2C") == false ||
				tmpAddresses.get(9).getName().equals("2D") == false ||
				tmpAddresses.get(10).getName().equals("3") == false ||
				tmpAddresses.get(11).getName().equals("4") == false ||
				tmpAddresses.get(12).getName().equals("A") == false ||
				tmpAddresses.get(13).getName().equals("A1") == false ||
				tmpAddresses.get(14).getName().equals("A2") == false ||
				tmpAddresses.get(15).getName().equals("A3") == false ||
				tmpAddresses.get(16).getName().equals("A4") == false ||
				tmpAddresses.get(17).getName().equals("B") == false ||
				tmpAddresses.get(18).getName().equals("B1") == false ||
				tmpAddresses.get(19).getName().equals("B2") == false ||
				tmpAddresses.get(20).getName().equals("B3") == false ||
				tmpAddresses.get(21).getName().equals("B4") == false ||
				tmpAddresses.get(22).getName().equals("C") == false ||
				tmpAddresses.get(23).getName().equals("D") == false ||
				tmpAddresses.get(24).getName().equals("Å") == false ||
				tmpAddresses.get(25).getName().equals("Ä") == false ||
				tmpAddresses.get(26).getName().equals("Ö") == false)
		{
			success = false;
		}


		return success;
	}
}
