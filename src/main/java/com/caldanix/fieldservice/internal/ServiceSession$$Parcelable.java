/*
 * Wraps a ServiceSession so it can travel through an Android Parcel, using Parceler's identity
 * tracking. writeToParcel starts a fresh IdentityCollection and calls write, which emits an
 * identity int and then every field in a fixed order. CREATOR calls read, which consumes the same
 * sequence in the same order to rebuild the session. Time values go through Time$$Parcelable with
 * the same identity map, so the write and read sequences must change together or every later field
 * shifts.
 */
package com.caldanix.fieldservice.internal;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class ServiceSession$$Parcelable
    implements Parcelable, ParcelWrapper<com.caldanix.fieldservice.internal.ServiceSession>
{

  /**
   * The wrapped session; getParcel hands back this same reference.
   */
  private com.caldanix.fieldservice.internal.ServiceSession serviceSession;

  public ServiceSession$$Parcelable(com.caldanix.fieldservice.internal.ServiceSession session) {
    serviceSession = session;
  }

  @Override
  public void writeToParcel(android.os.Parcel parcel, int flags) {
    // A new identity map for each top-level write, so identities are numbered only within this one
    // parcel.
    write(serviceSession, parcel, flags, new IdentityCollection());
  }

  public static void write(com.caldanix.fieldservice.internal.ServiceSession session, android.os.Parcel parcel, int flags, IdentityCollection identityMap) {
    // -1 means the session has not yet been written to this parcel; any other value is its earlier
    // identity, and only that int is written as a back-reference.
    int identity = identityMap.getKey(session);
    if (identity != -1) {
      parcel.writeInt(identity);
    } else {
      // put registers the session and returns its new identity, which is written first so read can
      // look it up.
      parcel.writeInt(identityMap.put(session));
      // The date goes out as a Serializable; from here to the end the field order must match read
      // line for line.
      parcel.writeSerializable(session.getDate());
      parcel.writeInt(session.getRbcMinutes());
      Time$$Parcelable.write(session.getHours(), parcel, flags, identityMap);
      // Brochures and added studies come from the same fields as booklets and studies, so those
      // values travel twice.
      parcel.writeInt(session.getBrochures());
      parcel.writeInt(session.getAddedStudies());
      parcel.writeInt(session.getStudyPersons());
      parcel.writeInt(session.getMinutes());
      parcel.writeInt(session.getBooklets());
      parcel.writeInt(session.getVideoShowings());
      parcel.writeInt(session.getRetVisits());
      parcel.writeInt(session.getDvds());
      parcel.writeInt(session.getBooks());
      parcel.writeFloat(session.getMileageKilometers());
      parcel.writeInt(session.getCustom3());
      parcel.writeInt(session.getStudies());
      parcel.writeInt(session.getTracts());
      parcel.writeInt(session.getMagazines());
      parcel.writeInt(session.getCustom1());
      parcel.writeString(session.getComment());
      parcel.writeInt(session.getCustom2());
      Time$$Parcelable.write(session.getRbcHours(), parcel, flags, identityMap);
    }
  }

  @Override
  public com.caldanix.fieldservice.internal.ServiceSession getParcel() {
    return serviceSession;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Reads one identity int; a known identity returns the instance already built for it, otherwise
   * a new session is filled from the stream in write order.
   */
  public static com.caldanix.fieldservice.internal.ServiceSession read(android.os.Parcel parcel, IdentityCollection identityMap) {
    int identity = parcel.readInt();
    if (identityMap.containsKey(identity)) {
      // A reserved identity belongs to an object still being built, so meeting it again means the
      // data points back into an unfinished instance.
      if (identityMap.isReserved(identity)) throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      return ((com.caldanix.fieldservice.internal.ServiceSession)identityMap.get(identity));
    } else {
      // The session is registered under a reserved slot before its fields are read, so nested
      // reads see it as in progress.
      int reservedIdentity = identityMap.reserve();
      com.caldanix.fieldservice.internal.ServiceSession session = new com.caldanix.fieldservice.internal.ServiceSession();
      identityMap.put(reservedIdentity, session);
      session.setDate((java.util.Date) parcel.readSerializable());
      session.setRbcMinutes(parcel.readInt());
      session.setHours(Time$$Parcelable.read(parcel, identityMap));
      session.setBrochures(parcel.readInt());
      session.setAddedStudies(parcel.readInt());
      session.setStudyPersons(parcel.readInt());
      session.setMinutes(parcel.readInt());
      session.setBooklets(parcel.readInt());
      session.setVideoShowings(parcel.readInt());
      session.setRetVisits(parcel.readInt());
      session.setDvds(parcel.readInt());
      session.setBooks(parcel.readInt());
      session.setMileageKilometers(parcel.readFloat());
      session.setCustom3(parcel.readInt());
      session.setStudies(parcel.readInt());
      session.setTracts(parcel.readInt());
      session.setMagazines(parcel.readInt());
      session.setCustom1(parcel.readInt());
      session.setComment(parcel.readString());
      session.setCustom2(parcel.readInt());
      // Setters that share storage overwrite each other, so the value read last for a field wins;
      // for example, setRbcHours replaces what setRbcMinutes stored.
      session.setRbcHours(Time$$Parcelable.read(parcel, identityMap));
      // Maps the stream's identity to the finished session so later back-references in this parcel
      // resolve to it.
      identityMap.put(identity, session);
      return session;
    }
  }

  public static final Parcelable.Creator<ServiceSession$$Parcelable> CREATOR = new Parcelable.Creator<ServiceSession$$Parcelable>() {
    @Override
    public ServiceSession$$Parcelable createFromParcel(android.os.Parcel parcel) {
      // Each createFromParcel uses its own map, matching the fresh map in writeToParcel.
      return new ServiceSession$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public ServiceSession$$Parcelable[] newArray(int size) {
      return new ServiceSession$$Parcelable[size];
    }
  };
}
