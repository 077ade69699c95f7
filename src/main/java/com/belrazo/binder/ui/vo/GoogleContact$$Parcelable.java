/*
 * Carries a GoogleContact across an Android Parcel by wrapping it as a Parcelable. writeToParcel
 * and CREATOR.createFromParcel each start a fresh IdentityCollection and hand it to the static
 * write and read. The stream is an identity int, then name, the invited flag as an int, then
 * email, and both sides must keep this order. Instances already handled in one pass are referenced
 * by identity only, so they come back as one shared object.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel helper for com.belrazo.binder.ui.vo.GoogleContact
 * 
 */
public class GoogleContact$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.GoogleContact> {

  /**
   * Stored by the constructor; writeToParcel writes it and getParcel returns it.
   */
  private com.belrazo.binder.ui.vo.GoogleContact googleContact;

  public GoogleContact$$Parcelable(com.belrazo.binder.ui.vo.GoogleContact contact) {
    googleContact = contact;
  }

  @Override
  public int describeContents() {
    // Zero states the parcel holds no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    write(googleContact, parcel, flags, new IdentityCollection());
  }

  public static void write(com.belrazo.binder.ui.vo.GoogleContact contact, Parcel parcel, int flags, IdentityCollection context) {
    // An instance already written is stored only as its identity
    int identity = context.getKey(contact);
    if (identity != -1) {
      parcel.writeInt(identity);
    } else {
      // A first-seen contact receives a new identity written ahead of its three fields.
      int newIdentity = context.put(contact);
      parcel.writeInt(newIdentity);
      parcel.writeString(contact.getName());
      // The boolean travels as 1 or 0; read treats only 1 as true, so any other int becomes false.
      parcel.writeInt(contact.isInvited() ? 1 : 0);
      parcel.writeString(contact.getEmail());
    }
  }

  /**
   * Returns the stored contact for a known identity, else builds one from name, flag and email in
   * write's order.
   */
  public static GoogleContact read(Parcel parcel, IdentityCollection context) {
    int identity = parcel.readInt();
    // A known identity refers to an instance that was already read
    if (context.containsKey(identity)) {
      if (context.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (com.belrazo.binder.ui.vo.GoogleContact) context.get(identity);
    }

    com.belrazo.binder.ui.vo.GoogleContact contact;

    // Reserving marks the contact as under construction, so a reference back to it before
    // completion is caught by isReserved rather than returning a partial object.
    int reservedIdentity = context.reserve();
    contact = new com.belrazo.binder.ui.vo.GoogleContact();
    context.put(reservedIdentity, contact);
    contact.setName(parcel.readString());
    contact.setInvited(parcel.readInt() == 1);
    contact.setEmail(parcel.readString());
    // Records the completed contact under the identity read from the stream.
    context.put(identity, contact);
    return contact;
  }

  @Override
  public com.belrazo.binder.ui.vo.GoogleContact getParcel() {
    return googleContact;
  }

  public static final Parcelable.Creator<com.belrazo.binder.ui.vo.GoogleContact$$Parcelable> CREATOR = new Parcelable.Creator<com.belrazo.binder.ui.vo.GoogleContact$$Parcelable>() {
    @Override
    public com.belrazo.binder.ui.vo.GoogleContact$$Parcelable createFromParcel(Parcel parcel) {
      // Each top-level read uses its own collection, keeping identities within one parcel.
      return new com.belrazo.binder.ui.vo.GoogleContact$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public com.belrazo.binder.ui.vo.GoogleContact$$Parcelable[] newArray(int size) {
      return new com.belrazo.binder.ui.vo.GoogleContact$$Parcelable[size];
    }
  };
}
