/*
 * Holds the details recorded for one visit as a Realm model: free text, a date, scriptures,
 * publications, movies, a next-time note, two integer type codes, an age and a study flag. The
 * same data can also travel in a Parcel, a binary object stream and a compact JSON object. Getters
 * read through the realmGet$ accessors. Public setters pass each change to RealmHelper.write,
 * together with whether the instance is managed by Realm. The load methods and the Parcel
 * constructor call realmSet$ directly, and saveToFileRaw omits any field still at the constructor
 * defaults.
 */
package com.caldanix.fieldservice.internal.ministry;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.caldanix.fieldservice.realm.ParcelHelper;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.ObjectDataInputStream;

import io.realm.RealmModel;
import io.realm.RealmObject;
import io.realm.com_caldanix_fieldservice_internal_ministry_VisitInfoRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

public class VisitInfo implements RealmModel, Parcelable,
        com_caldanix_fieldservice_internal_ministry_VisitInfoRealmProxyInterface {
    /**
     * Defaults are type 4, visitType 5, age 40 and countStudy false, with every text field and the
     * date null. saveToFileRaw skips any field still at these values, so changing a default here
     * changes what a saved file means when it is loaded.
     */
    public VisitInfo() {
        // The context is injected before the realmSet$ calls below so that they run on a proxy
        // that already has it.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$info(null);
        realmSet$visitDate(null);
        realmSet$scriptures(null);
        realmSet$publications(null);
        realmSet$movies(null);
        realmSet$nextTime(null);
        realmSet$type(4);
        realmSet$visitType(5);
        realmSet$age(40);
        realmSet$countStudy(false);
    }

    /**
     * Rebuilds an instance from a Parcel written by writeToParcel. A Parcel holds no field names,
     * so the reads must stay in exactly the order that method writes them.
     */
    protected VisitInfo(Parcel in) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Defaults are set first, then each one is overwritten by the value read from the Parcel.
        realmSet$info(null);
        realmSet$visitDate(null);
        realmSet$scriptures(null);
        realmSet$publications(null);
        realmSet$movies(null);
        realmSet$nextTime(null);
        realmSet$type(4);
        realmSet$visitType(5);
        realmSet$age(40);
        realmSet$countStudy(false);
        realmSet$info(ParcelHelper.readStringFromParcel(in));
        realmSet$visitDate(ParcelHelper.readDateFromParcel(in));
        realmSet$scriptures(ParcelHelper.readStringFromParcel(in));
        realmSet$publications(ParcelHelper.readStringFromParcel(in));
        realmSet$movies(ParcelHelper.readStringFromParcel(in));
        realmSet$nextTime(ParcelHelper.readStringFromParcel(in));
        realmSet$type(in.readInt());
        realmSet$visitType(in.readInt());
        realmSet$age(in.readInt());
        // The flag travels as one byte, 1 for true and 0 for false; any nonzero byte reads back as
        // true.
        realmSet$countStudy(in.readByte() != 0);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor: info, date, scriptures, publications,
        // movies, next time, type, visit type, age, study flag.
        ParcelHelper.writeStringToParcel(dest, getInfo());
        // The raw field is read here rather than getVisitDate, so a null date is written as null
        // instead of first being filled in with the current time.
        ParcelHelper.writeDateToParcel(dest, realmGet$visitDate());
        ParcelHelper.writeStringToParcel(dest, getScriptures());
        ParcelHelper.writeStringToParcel(dest, getPublications());
        ParcelHelper.writeStringToParcel(dest, getMovies());
        ParcelHelper.writeStringToParcel(dest, getNextTime());
        dest.writeInt(getType());
        dest.writeInt(getVisitType());
        dest.writeInt(getAge());
        dest.writeByte((byte) (isCountStudy() ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android recreate VisitInfo objects and arrays from a Parcel through the Parcel
     * constructor.
     */
    public static final Creator<VisitInfo> CREATOR = new Creator<VisitInfo>() {
        @Override
        public VisitInfo createFromParcel(Parcel in) {
            return new VisitInfo(in);
        }

        @Override
        public VisitInfo[] newArray(int size) {
            return new VisitInfo[size];
        }
    };

    public String info;      //may be place or other information
    public int type;    //described in Person
    public int visitType; //described in Visit
    public Date visitDate;
    public String scriptures;
    public String publications;
    public String movies;
    public String nextTime;
    public int age;
    public boolean countStudy;

    // <editor-fold defaultstate="collapsed" desc="setters/getters">
    public boolean isCountStudy() {
        return realmGet$countStudy();
    }

    /**
     * The parameter is final so the anonymous Writer can capture it; every setter below uses the
     * same pattern.
     */
    public void setCountStudy(final boolean countStudy) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                VisitInfo.this.realmSet$countStudy(countStudy);
            }
        }, RealmObject.isManaged(this));
    }

    public int getVisitType() {
        return realmGet$visitType();
    }

    public void setVisitType(final int type) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                VisitInfo.this.realmSet$visitType(type);
            }
        }, RealmObject.isManaged(this));
    }

    /**
     * Visit type 5 is the default, so this returns false when the visit type was never changed or
     * was set back to 5.
     */
    public boolean hasVisitType() {
        return realmGet$visitType() != 5;
    }

    public String getInfo() {
        return realmGet$info();
    }

    public void setInfo(final String info) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                VisitInfo.this.realmSet$info(info);
            }
        }, RealmObject.isManaged(this));
    }

    public int getAge() {
        return realmGet$age();
    }

    public void setAge(final int age) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                VisitInfo.this.realmSet$age(age);
            }
        }, RealmObject.isManaged(this));
    }

    public int getType() {
        return realmGet$type();
    }

    public void setType(final int type) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                VisitInfo.this.realmSet$type(type);
            }
        }, RealmObject.isManaged(this));
    }

    /**
     * A null date is replaced with the current time through RealmHelper.write before returning, so
     * calling this getter can store a date as a side effect.
     */
    public Date getVisitDate() {
        if (realmGet$visitDate() == null)
            RealmHelper.write(new RealmHelper.Writer() {
                @Override
                public void write() {
                    VisitInfo.this.realmSet$visitDate(new Date());
                }
            }, RealmObject.isManaged(this));
        return realmGet$visitDate();
    }

    public void setVisitDate(final Date visitDate) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                VisitInfo.this.realmSet$visitDate(visitDate);
            }
        }, RealmObject.isManaged(this));
    }

    public String getScriptures() {
        return realmGet$scriptures();
    }

    public void setScriptures(final String scriptures) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                VisitInfo.this.realmSet$scriptures(scriptures);
            }
        }, RealmObject.isManaged(this));
    }

    public String getPublications() {
        return realmGet$publications();
    }

    public void setPublications(final String publications) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                VisitInfo.this.realmSet$publications(publications);
            }
        }, RealmObject.isManaged(this));
    }

    public String getMovies() {
        return realmGet$movies();
    }

    public void setMovies(final String movies) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                VisitInfo.this.realmSet$movies(movies);
            }
        }, RealmObject.isManaged(this));
    }

    public String getNextTime() {
        return realmGet$nextTime();
    }

    public void setNextTime(final String nextTime) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                VisitInfo.this.realmSet$nextTime(nextTime);
            }
        }, RealmObject.isManaged(this));
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="persistence">
    public void loadFromFileObjectStream(ObjectDataInputStream stream) throws Exception {
        // Reads the ten fields in a fixed order (info, date, scriptures, publications, movies,
        // next time, type, visit type, age, study flag) and stores them with realmSet$ directly. A
        // failed read is logged through LogToSD with the exception message and then rethrown.
        try {
            realmSet$info(stream.readString());
            realmSet$visitDate(stream.readDate());
            realmSet$scriptures(stream.readString());
            realmSet$publications(stream.readString());
            realmSet$movies(stream.readString());
            realmSet$nextTime(stream.readString());
            realmSet$type(stream.readInt());
            realmSet$visitType(stream.readInt());
            realmSet$age(stream.readInt());
            realmSet$countStudy(stream.readBoolean());
        } catch (Exception e) {
            LogToSD.write("VisitInfo.loadFromFileObjectStream 1", e.getMessage());
            throw e;
        }
    }

    //saving
    //I: information
    //Sc: scriptures
    //Pub: publications
    //Mov: movies
    //Nx: next time information
    //D: date of visit
    //PtI: person type
    //Ag: age
    //St: count study
    //VtI: visit type
    public void saveToFileRaw(JsonGenerator jsonGenerator) throws Exception {
        try {
            // The generator must already be inside an open JSON object, because the data goes in
            // as a field named "PI" using the short keys listed above. Null or empty strings, a
            // null date, and numbers or flags still at their defaults are left out. For example,
            // info "Hall" with visit type 2 and everything else at defaults gives
            // "PI":{"I":"Hall","VtI":2}.
            jsonGenerator.writeObjectFieldStart("PI");
            if (getInfo() != null && getInfo().length() > 0)
                jsonGenerator.writeStringField("I", getInfo());
            if (getScriptures() != null && getScriptures().length() > 0)
                jsonGenerator.writeStringField("Sc", getScriptures());
            if (getPublications() != null && getPublications().length() > 0)
                jsonGenerator.writeStringField("Pub", getPublications());
            if (getMovies() != null && getMovies().length() > 0)
                jsonGenerator.writeStringField("Mov", getMovies());
            if (getNextTime() != null && getNextTime().length() > 0)
                jsonGenerator.writeStringField("Nx", getNextTime());
            if (getType() != 4)
                jsonGenerator.writeNumberField("PtI", getType());
            if (getVisitType() != 5)
                jsonGenerator.writeNumberField("VtI", getVisitType());
            // The date is saved as milliseconds since the epoch from Date.getTime. It is read raw,
            // so a missing date stays missing.
            if (realmGet$visitDate() != null)
                jsonGenerator.writeNumberField("D", realmGet$visitDate().getTime());
            if (getAge() != 40)
                jsonGenerator.writeNumberField("Ag", getAge());
            // Only true is written; a missing "St" leaves the flag at its default false on load.
            if (isCountStudy())
                jsonGenerator.writeBooleanField("St", isCountStudy());
            jsonGenerator.writeEndObject();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Reads an object written by saveToFileRaw. The parser must sit just before the object's
     * START_OBJECT, for example on the "PI" field name, because the first nextToken call consumes
     * that token. Keys that are absent keep their current values, so a fresh instance gets the
     * constructor defaults, and empty strings skipped on save come back as null.
     */
    public void loadFromFileRaw(JsonParser jsonParser) throws Exception {
        try {
            JsonToken jsonToken = jsonParser.nextToken();//START_OBJECT
            do {
                // Each pass reads a field name, steps to its value, stores it, and stops at
                // END_OBJECT; each value is read as a single token.
                jsonToken = jsonParser.nextToken();//END_OBJECT or new field name

                if (jsonToken == JsonToken.END_OBJECT)
                    break;

                String next = jsonParser.getCurrentName();
                jsonToken = jsonParser.nextToken();//move to value

                if ("I".equals(next)) {
                    realmSet$info(jsonParser.getText());
                } else if ("Sc".equals(next)) {
                    realmSet$scriptures(jsonParser.getText());
                } else if ("Pub".equals(next)) {
                    realmSet$publications(jsonParser.getText());
                } else if ("Mov".equals(next)) {
                    realmSet$movies(jsonParser.getText());
                } else if ("Nx".equals(next)) {
                    realmSet$nextTime(jsonParser.getText());
                } else if ("Ag".equals(next)) {
                    realmSet$age(jsonParser.getIntValue());
                } else if ("Pt".equals(next)) {
                    realmSet$type(Person.getPersonType(jsonParser.getText()));
                } else if ("Vt".equals(next)) {
                    realmSet$visitType(Visit.getVisitType(jsonParser.getText()));
                } else if ("PtI".equals(next)) {
                    realmSet$type(jsonParser.getIntValue());
                } else if ("VtI".equals(next)) {
                    realmSet$visitType(jsonParser.getIntValue());
                } else if ("D".equals(next)) {
                    // "D" holds milliseconds since the epoch, as written by saveToFileRaw.
                    realmSet$visitDate(new Date(jsonParser.getLongValue()));
                } else if ("St".equals(next)) {
                    realmSet$countStudy(jsonParser.getBooleanValue());
                } else {
                    // Any key not listed above stops the load with an IllegalStateException naming
                    // the key; fields read before it remain set.
                    throw new IllegalStateException("Unrecognized field '" + next + "'!");
                }
            } while (true);
        } catch (Exception e) {
            throw e;
        }
    }

    //</editor-fold>

    @Override
    public String toString() {
        // Joins info, scriptures, publications and next time with ", ", skipping null or empty
        // parts; movies are never included. Info is appended whenever it is not null, even when
        // empty, and a separator is added only once the builder already holds text. For example,
        // null info, scriptures "John 3:16" and next time "Tuesday" give "John 3:16, Tuesday".
        StringBuilder ret = new StringBuilder();
        if (getInfo() != null)
            ret.append(getInfo());

        if (getScriptures() != null && getScriptures().length() > 0) {
            if (ret.length() > 0)
                ret.append(", ");
            ret.append(getScriptures());
        }

        if (getPublications() != null && getPublications().length() > 0) {
            if (ret.length() > 0)
                ret.append(", ");
            ret.append(getPublications());
        }

        if (getNextTime() != null && getNextTime().length() > 0) {
            if (ret.length() > 0)
                ret.append(", ");
            ret.append(getNextTime());
        }

        return ret.toString();
    }

    /**
     * The realmGet$ and realmSet$ methods below read and write the plain fields directly. On a
     * Realm proxy instance they are overridden, which is why the rest of the class goes through
     * them rather than the fields.
     */
    @Override
    public int realmGet$age() {
        return age;
    }

    @Override
    public boolean realmGet$countStudy() {
        return countStudy;
    }

    @Override
    public String realmGet$info() {
        return info;
    }

    @Override
    public String realmGet$movies() {
        return movies;
    }

    @Override
    public String realmGet$nextTime() {
        return nextTime;
    }

    @Override
    public String realmGet$publications() {
        return publications;
    }

    @Override
    public String realmGet$scriptures() {
        return scriptures;
    }

    @Override
    public int realmGet$type() {
        return type;
    }

    @Override
    public Date realmGet$visitDate() {
        return visitDate;
    }

    @Override
    public int realmGet$visitType() {
        return visitType;
    }

    @Override
    public void realmSet$age(int age) {
        this.age = age;
    }

    @Override
    public void realmSet$countStudy(boolean countStudy) {
        this.countStudy = countStudy;
    }

    @Override
    public void realmSet$info(String info) {
        this.info = info;
    }

    @Override
    public void realmSet$movies(String movies) {
        this.movies = movies;
    }

    @Override
    public void realmSet$nextTime(String nextTime) {
        this.nextTime = nextTime;
    }

    @Override
    public void realmSet$publications(String publications) {
        this.publications = publications;
    }

    @Override
    public void realmSet$scriptures(String scriptures) {
        this.scriptures = scriptures;
    }

    @Override
    public void realmSet$type(int type) {
        this.type = type;
    }

    @Override
    public void realmSet$visitDate(Date visitDate) {
        this.visitDate = visitDate;
    }

    @Override
    public void realmSet$visitType(int visitType) {
        this.visitType = visitType;
    }
}
