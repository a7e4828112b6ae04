/*
 * Street is a Realm-backed street holding a list of Address objects, and it can travel in a Parcel
 * and be saved or loaded as Jackson JSON or read from an older object stream. Most mutators wrap
 * their change in RealmHelper.write and pass RealmObject.isManaged(this), so the same code serves
 * both managed and detached instances. merge folds another Street's addresses into this one and
 * keeps whichever name and area flag was edited later. AddressComparator orders addresses by house
 * number and letter, and sort applies it.
 */
package com.caldanix.fieldservice.internal.ministry;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.realm.ParcelHelper;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.ObjectDataInputStream;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.RealmObject;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Street implements RealmModel, Parcelable {

    /**
     * Identity of the street: equals compares only this field, getStreet looks it up, and the
     * no-arg constructor draws it from HelpFunctions.getNextPrimaryId.
     */
    public long                             id;
    public String                           name;
    public boolean                          isArea;
    public Date                             date;
    /**
     * Only the Parcel form carries this value; saveToFileRaw and both load methods neither write
     * nor read it.
     */
    public int                              eShowAddress;

    public RealmList<Address>               addresses;

    public static final Creator<Street> CREATOR = new Creator<Street>() {
        @Override
        public Street createFromParcel(Parcel in) {
            return new Street(in);
        }

        @Override
        public Street[] newArray(int size) {
            return new Street[size];
        }
    };

    /**
     * The reads must follow writeToParcel's exact order (name, area byte, date, id, show-address
     * int, address list), or every later field is misread.
     */
    protected Street(Parcel in) {
        this.eShowAddress = 0;
        this.name = ParcelHelper.readStringFromParcel(in);
        this.isArea = in.readByte() != 0;
        this.date = ParcelHelper.readDateFromParcel(in);
        this.id = in.readLong();
        this.eShowAddress = in.readInt();
        this.addresses = new RealmList<Address>();
        in.readList(this.addresses, Address.class.getClassLoader());
    }

    /**
     * A new street gets a fresh primary id, an empty name and an empty address list, and is
     * stamped with the current time.
     */
    public Street() {
        super();
        this.eShowAddress = 0;
        this.addresses = new RealmList<Address>();
        this.name = new String();
        this.isArea = false;
        this.id = HelpFunctions.getNextPrimaryId();
        this.date = new Date();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelHelper.writeStringToParcel(dest, this.getName());
        dest.writeByte((byte) (this.isArea ? 1 : 0));
        ParcelHelper.writeDateToParcel(dest, this.date);
        dest.writeLong(this.id);
        dest.writeInt(eShowAddress);
        dest.writeList(this.addresses);
    }

    public static Street getStreet(Realm realm, long id) {
        return realm.where(Street.class).equalTo("id", id).findFirst();
    }

    public long getId() {
        return this.id;
    }

    public Date getLastEdited() {
        return this.date;
    }

    public int getShowAddress() {
        return eShowAddress;
    }

    /**
     * Opens a write only when the value actually changes, so setting the current value costs no
     * transaction.
     */
    public void setShowAddress(final int eType) {
        if (this.eShowAddress != eType) {
            RealmHelper.write(new RealmHelper.Writer() {
                @Override
                public void write() {
                    eShowAddress = eType;
                }
            });
        }
    }

    /**
     * Equality rests on id alone, so two streets with different names but the same id are equal;
     * isAssignableFrom also lets subclasses compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        if (!Street.class.isAssignableFrom(obj.getClass()))
            return false;

        final Street other = (Street) obj;

        if (this.id == other.id)
            return true;
        else
            return false;
    }

    /**
     * Copies name, area flag and id but leaves addresses and the show-address value at their
     * defaults.
     */
    public Street cloneEmpty() {
        Street street = new Street();
        street.name = this.name;
        street.isArea = this.isArea;
        street.id = this.id;
        if (street.date == null)
            street.date = new Date();
        // A fresh Date is made so the clone does not share this street's mutable Date object.
        if (this.date != null)
            street.date = new Date(this.date.getTime());
        return street;
    }

    /**
     * Reads the legacy layout: an address count, that many addresses, then name, area flag, date
     * and id; the id was stored as an int up to database version 24 and as a long after it.
     */
    public void loadFromFileObjectStream(Realm realm, ObjectDataInputStream objectDataInputStream, int nDbVersion) throws Exception {
        try {
            int n = objectDataInputStream.readInt();
            if (n > 0) {
                for (int j = 0; j < n; j++) {
                    Address address = new Address("", 4);
                    address.loadFromFileObjectStream(realm, objectDataInputStream, nDbVersion);
                    // The managed copy returned here is what gets linked, and each of its visits
                    // is re-pointed to it as parent.
                    Address theAddress = realm.copyToRealmOrUpdate(address);

                    for (Visit visit : theAddress.getVisitsList()) {
                        visit.setParent(theAddress);
                    }

                    this.addresses.add(theAddress);
                }
            }

            name = objectDataInputStream.readString();
            isArea = objectDataInputStream.readBoolean();
            date = objectDataInputStream.readDate();

            if (nDbVersion <= 24)
                id = (long) objectDataInputStream.readInt();
            else
                id = objectDataInputStream.readLong();
        } catch (Exception e) {
            // Logs with a fixed tag and rethrows, so the caller still sees the failure.
            LogToSD.write("Street.loadFromFileObjectStream 1", e.getMessage());
            throw e;
        }
    }

    /**
     * Writes {"Street": {"Addresses": {...}, "Name", "IsArea", "ID", "DT"}}, with DT as epoch
     * milliseconds; each address writes its own entry inside the Addresses object.
     */
    public void saveToFileRaw(JsonGenerator objectOut) throws Exception {
        try {
            objectOut.writeObjectFieldStart("Street");

            objectOut.writeObjectFieldStart("Addresses");
            if (addresses != null)
                for (Address address : addresses) {
                    address.saveToFileRaw(objectOut);
                }
            objectOut.writeEndObject();

            objectOut.writeStringField("Name", name);
            objectOut.writeBooleanField("IsArea", isArea);
            objectOut.writeNumberField("ID", id);
            objectOut.writeNumberField("DT", date.getTime());
            objectOut.writeEndObject();
        } catch (Exception e) {
            LogToSD.write("Street.saveToFileRaw 1", e.getMessage());
            throw e;
        }
    }

    public void loadFromFileRaw(JsonParser objectIn, int nDBVersion) throws Exception {
        try {
            // Existing addresses are cleared first so loading replaces the list rather than
            // appending; a managed street also deletes those address objects from Realm.
            if (RealmObject.isManaged(this)) addresses.deleteAllFromRealm();
            else addresses.clear();

            // Consumes the opening of the street's object, so the caller must leave the parser
            // just before it, as after reading the "Street" field name.
            objectIn.nextToken();

            // Each pass sits on a field name and then steps onto its value.
            while (objectIn.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = objectIn.getCurrentName();
                objectIn.nextToken();
                if ("Addresses".equals(fieldName)) {
                    // Each Address.loadFromFileRaw call must consume its whole entry, so the next
                    // token is another entry or the closing brace of Addresses.
                    while (objectIn.nextToken() != JsonToken.END_OBJECT) {
                        Address address = new Address("", 4);
                        address.loadFromFileRaw(objectIn, nDBVersion);
                        addresses.add(address);
                    }
                } else if ("Name".equals(fieldName))
                    name = objectIn.getText();
                else if ("IsArea".equals(fieldName))
                    isArea = objectIn.getBooleanValue();
                else if ("ID".equals(fieldName)) {
                    // Same version gate as the object stream: files at version 24 or lower hold
                    // the id as an int.
                    if(nDBVersion <= 24)
                        id = objectIn.getIntValue();
                    else
                        id = objectIn.getLongValue();
                }
                else if ("DT".equals(fieldName))
                    date = new Date(objectIn.getLongValue());
                else {
                    // Any unknown field aborts the whole load; the catch below logs it and
                    // rethrows.
                    throw new IllegalStateException("Unrecognized field '" + fieldName + "'!");
                }
            }
        } catch (Exception e) {
            LogToSD.write("Street.loadFromFileRaw 1", e.getMessage());
            throw e;
        }
    }

    /**
     * Turning a street into an area is one-way here and also stamps the edit time, which merge
     * uses to pick the newer data.
     */
    public void setToArea() {
        if (!this.isArea) {
            RealmHelper.write(new RealmHelper.Writer() {
                @Override
                public void write() {
                    isArea = true;
                    date = new Date();
                }
            }, RealmObject.isManaged(this));
        }
    }

    public boolean isRuralArea() {
        return this.isArea;
    }

    /**
     * Always writes and refreshes the date, even when the name is unchanged.
     */
    public void setStreetName(final String name) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Street.this.name = name;
                Street.this.date = new Date();
            }
        }, RealmObject.isManaged(this));
    }

    public String getName() {
        return this.name;
    }

    public void addAddress(final Address theAddress) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                addresses.add(theAddress);
            }
        }, RealmObject.isManaged(this));
    }

    public void addAddress(final int index, final Address theAddress) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                // A negative index or one at or past the end appends, so index == size behaves
                // like addAddress.
                if (index >= 0 && index < addresses.size())
                    addresses.add(index, theAddress);
                else
                    addAddress(theAddress);
            }
        }, RealmObject.isManaged(this));
    }

    public void addAddresses(final List<Address> list) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                addresses.addAll(list);
            }
        }, RealmObject.isManaged(this));
    }

    /**
     * Walks backwards so removing index i does not shift the entries still to be checked; each
     * address without visits has delete() called and is then dropped, and removed from Realm too
     * when this street is managed.
     */
    public void removeEmptyAddresses() {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                for (int i = addresses.size() - 1; i >= 0; i--)
                    if (addresses.get(i).getVisits().size() == 0) {
                        addresses.get(i).delete();
                        if (RealmObject.isManaged(Street.this))
                            addresses.deleteFromRealm(i);
                        else
                            addresses.remove(i);
                    }
            }
        }, RealmObject.isManaged(this));
    }

    /**
     * Clears every address but leaves the Street object itself in place.
     */
    public void delete() {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                for (Address address : addresses) {
                    address.delete();
                }
                if (RealmObject.isManaged(Street.this))
                    addresses.deleteAllFromRealm();
                else
                    addresses.clear();
            }
        }, RealmObject.isManaged(this));
    }

    public List<Address> getAddresses() {
        return this.addresses;
    }

    /**
     * Replaces only the first matching entry; if oldAddress is absent nothing changes.
     */
    public void updateAddress(final Address oldAddress, final Address newAddress) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                int i = addresses.indexOf(oldAddress);
                if (i >= 0)
                    addresses.set(i, newAddress);
            }
        }, RealmObject.isManaged(this));
    }

    public void removeAddress(Context context, final Address address) {
        // The address is registered with DeletionManager before it is deleted, then unlinked, and
        // finally removed from Realm if it is managed.
        DeletionManager.getInstance(context).deleteItem(address);
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                address.delete();
                Street.this.addresses.remove(address);
                if (RealmObject.isManaged(address))
                    RealmObject.deleteFromRealm(address);
            }
        }, RealmObject.isManaged(this));
    }

    /**
     * Calls Address.delete and unlinks the address but does not delete it from Realm; no
     * RealmHelper.write wraps this, so on a managed street the caller must already be inside a
     * write transaction.
     */
    public void removeAddressNoDelete(Address address) {
        address.delete();
        this.addresses.remove(address);
    }

    /**
     * Only unlinks; the address object itself is left untouched.
     */
    public void removeAddressShallow(Address address) {
        this.addresses.remove(address);
    }

    /**
     * Unlike addAddress(index, ...), pos is not range-checked, so it must lie between 0 and the
     * list size.
     */
    public void insertAddress(final Address address, final int pos) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                addresses.add(pos, address);
            }
        }, RealmObject.isManaged(this));
    }

    public void sort(final boolean forceSort) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                try {
                    // Area streets keep their manual order unless forceSort is set.
                    if (!isArea || forceSort) {
                        Collections.sort(addresses, new AddressComparator());
                    }
                } catch (Exception e) {
                    // A failed sort is logged and swallowed, so callers never see the exception.
                    LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
                }
            }
        }, RealmObject.isManaged(this));
    }

    public boolean merge(final Context context, final Street rhs) {
        // A null name becomes "" so the case-insensitive comparison below cannot fail on this
        // side.
        if (name == null) {
            RealmHelper.write(new RealmHelper.Writer() {
                @Override
                public void write() {
                    name = "";
                }
            }, RealmObject.isManaged(this));
        }
        // Streets merge when their ids match or their names match ignoring case; otherwise false
        // is returned and nothing is changed.
        if (id != rhs.id && name.compareToIgnoreCase(rhs.getName()) != 0)
            return false;
        else {
            RealmHelper.write(new RealmHelper.Writer() {
                @Override
                public void write() {
                    int index = 0;
                    for (Address theirAddress : rhs.addresses) {

                        boolean bIsSame = false;
                        for (Address ourAddress : addresses) {
                            // The first of our addresses whose merge accepts theirs absorbs it,
                            // and the search stops there.
                            if (ourAddress.merge(context, theirAddress)) {
                                bIsSame = true;
                                break;
                            }
                        }
                        if (!bIsSame) {
                            // index follows their list, so an unmatched address at their position
                            // 3 goes to our position 3, or is appended if we hold three or fewer;
                            // it is also taken off the DeletionManager list.
                            addAddress(index, theirAddress);
                            DeletionManager.getInstance(context).removeFromList(theirAddress);
                        }
                        index++;
                    }
                    sort(false);

                    // The later edit wins: if ours is dated 10:00 and theirs 11:00, their name,
                    // area flag and date replace ours.
                    if (date.before(rhs.date)) {
                        name = rhs.name;
                        isArea = rhs.isArea;
                        date = new Date(rhs.date.getTime());
                    }
                }
            });
        }
        return true;
    }

    /**
     * Orders address names by their first digit run and their first letter, with special cases so
     * "2" comes before "2B" and "2C", and letter-prefixed names such as "A2" come after plain
     * numbers.
     */
    static class AddressComparator implements Comparator<Address> {

        final Collator collator;

        public AddressComparator() {
            super();
            // Uses the default locale; SECONDARY strength ignores case but still separates
            // accented letters from plain ones.
            collator = Collator.getInstance();
            collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
            collator.setStrength(Collator.SECONDARY);

        }

        @Override
        public int compare(Address lhs, Address rhs) {
            String lhsStr = lhs.getName();
            if (lhsStr == null) {
                lhsStr = "";
            }
            String rhsStr = rhs.getName();
            if (rhsStr == null) {
                rhsStr = "";
            }
            // A lone "-" is not negative; "-5" gives -5 once the digit run is negated below.
            boolean LHS_IS_NEGATIVE = lhsStr.length() > 1 && lhsStr.charAt(0) == '-';
            boolean RHS_IS_NEGATIVE = rhsStr.length() > 1 && rhsStr.charAt(0) == '-';

            // The length check means a one-character name such as "A" does not count as starting
            // with a letter.
            boolean LHS_STARTS_WITH_LETTER = lhsStr.length() > 1 && Character.isLetter(lhsStr.charAt(0));
            boolean RHS_STARTS_WITH_LETTER = rhsStr.length() > 1 && Character.isLetter(rhsStr.charAt(0));

            boolean LHS_HAS_NUMBER;
            boolean RHS_HAS_NUMBER;
            boolean LHS_HAS_LETTER;
            boolean RHS_HAS_LETTER;
            int LHS_NUMBER_INT = 0;
            int RHS_NUMBER_INT = 0;
            String LHS_LETTERS = "";
            String RHS_LETTERS = "";

            // Only the first digit run counts: "12-14" gives 12; a run beyond int range makes
            // parseInt throw, which sort catches and logs.
            Pattern p = Pattern.compile("\\d+");

            Matcher m = p.matcher(lhsStr);
            LHS_HAS_NUMBER = m.find();
            if (LHS_HAS_NUMBER)
                LHS_NUMBER_INT = Integer.parseInt(m.group());
            else
                LHS_NUMBER_INT = 0; // Zero is a special number, and the fall-through case

            if (LHS_IS_NEGATIVE)
                LHS_NUMBER_INT *= -1;

            m = p.matcher(rhsStr);
            RHS_HAS_NUMBER = m.find();
            if (RHS_HAS_NUMBER)
                RHS_NUMBER_INT = Integer.parseInt(m.group());
            else
                RHS_NUMBER_INT = 0; // Zero is a special number, and the fall-through case

            if (RHS_IS_NEGATIVE)
                RHS_NUMBER_INT *= -1;

            // Only the first letter from this set is kept: "12B" gives "B", "Storgatan 5" gives
            // "S"; letters outside the set are not seen here although Character.isLetter above
            // does count them.
            p = Pattern.compile("[A-Za-zåäöÅÄÖ]");
            m = p.matcher(lhsStr);
            LHS_HAS_LETTER = m.find();
            if (LHS_HAS_LETTER)
                LHS_LETTERS = m.group();

            m = p.matcher(rhsStr);
            RHS_HAS_LETTER = m.find();
            if (RHS_HAS_LETTER)
                RHS_LETTERS = m.group();

            if (!LHS_HAS_NUMBER && !RHS_HAS_NUMBER) {
                // With no numbers on either side only the first letters are compared, so "Alpha"
                // and "Apple" tie on "A".
                return collator.compare(LHS_LETTERS, RHS_LETTERS);
            } else if (!LHS_HAS_NUMBER && !RHS_HAS_LETTER) {
                return 1; // Numbers after no numbers or letters
            } else if (!LHS_HAS_NUMBER && RHS_HAS_LETTER && RHS_HAS_NUMBER && !RHS_STARTS_WITH_LETTER) {
                return 1; // Special case for "2, 2B, 2C, etc"
            } else if (!LHS_HAS_NUMBER && RHS_HAS_LETTER && RHS_HAS_NUMBER && RHS_STARTS_WITH_LETTER) {
                return collator.compare(lhsStr, rhsStr);
            } else if (!LHS_HAS_LETTER && !RHS_HAS_LETTER && RHS_HAS_NUMBER) {
                return LHS_NUMBER_INT - RHS_NUMBER_INT;
            } else if (!LHS_HAS_LETTER && !RHS_HAS_NUMBER) {
                return -1; // Letters before no numbers or letters
            } else if (!LHS_HAS_LETTER && RHS_HAS_LETTER && RHS_HAS_NUMBER && !RHS_STARTS_WITH_LETTER) {
                // Example: "2" against "2B" has equal numbers, so "2" sorts first; "3" against
                // "2B" compares 3 - 2 and sorts after.
                if (LHS_NUMBER_INT == RHS_NUMBER_INT) {
                    return -1; // Special case for "2, 2B, 2C, etc"
                } else {
                    return LHS_NUMBER_INT - RHS_NUMBER_INT; // Numbers before letters
                }
            } else if (!LHS_HAS_LETTER && RHS_HAS_LETTER && RHS_HAS_NUMBER && RHS_STARTS_WITH_LETTER) {
                return -1; // Special case for "A2, etc"
            } else if (LHS_HAS_LETTER && LHS_HAS_NUMBER && RHS_HAS_LETTER && RHS_HAS_NUMBER) {
                // When only one side starts with a letter, that side goes last; when neither does,
                // as with "2B" and "2C", equal numbers fall back to comparing the letters B and C.
                if (!LHS_STARTS_WITH_LETTER || !RHS_STARTS_WITH_LETTER) {
                    if (LHS_STARTS_WITH_LETTER && !RHS_STARTS_WITH_LETTER) {
                        return 1;
                    } else if (!LHS_STARTS_WITH_LETTER && RHS_STARTS_WITH_LETTER) {
                        return -1;
                    } else {
                        if (LHS_NUMBER_INT == RHS_NUMBER_INT) {
                            return collator.compare(LHS_LETTERS, RHS_LETTERS);
                        } else {
                            return LHS_NUMBER_INT - RHS_NUMBER_INT;
                        }
                    }
                } else {
                    // Both start with letters: letters decide first, so "A3" precedes "B1", and
                    // numbers break ties, so "A2" precedes "A10".
                    final int strngCmp = collator.compare(LHS_LETTERS, RHS_LETTERS);
                    if (strngCmp == 0) {
                        return LHS_NUMBER_INT - RHS_NUMBER_INT;
                    } else {
                        return strngCmp;
                    }
                }
            } else if (!LHS_STARTS_WITH_LETTER && LHS_HAS_LETTER && LHS_HAS_NUMBER && !RHS_HAS_LETTER && RHS_HAS_NUMBER) {
                if (LHS_NUMBER_INT == RHS_NUMBER_INT) {
                    return 1; // Special case 2, 2B etc...
                } else {
                    return LHS_NUMBER_INT - RHS_NUMBER_INT;
                }
            } else if (LHS_STARTS_WITH_LETTER && LHS_HAS_LETTER && LHS_HAS_NUMBER && !RHS_HAS_LETTER) {
                return 1; // Special case A2 etc...
            } else if (!LHS_STARTS_WITH_LETTER && LHS_HAS_LETTER && LHS_HAS_NUMBER && !RHS_HAS_NUMBER) {
                return -1; // Special case for "2, 2B, 2C, etc"
            } else if (LHS_STARTS_WITH_LETTER && LHS_HAS_LETTER && LHS_HAS_NUMBER && !RHS_HAS_NUMBER) {
                return collator.compare(lhsStr, rhsStr); // Special case for "A2, A3, etc"
            }

            // Any combination not matched above, such as two empty names, is treated as equal.
            return 0;
        }
    }
}
