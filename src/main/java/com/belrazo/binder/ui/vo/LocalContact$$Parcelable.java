/*
 * Carries a LocalContact across an Android Parcel by wrapping it as a Parcelable. writeToParcel
 * and CREATOR.createFromParcel each create a fresh IdentityCollection and pass it to the static
 * write and read. The layout is an identity int, then name, invited flag, phone number, user id
 * and email, and write and read must stay in that order. Only these five values travel, so a read
 * contact keeps the empty other-phone-numbers list it gets from its constructor.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel helper for com.belrazo.binder.ui.vo.LocalContact
 * 
 */
public class LocalContact$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.LocalContact> {

  /**
   * Set in the constructor, then serialized by writeToParcel and returned by getParcel.
   */
  private com.belrazo.binder.ui.vo.LocalContact localContact;

  public LocalContact$$Parcelable(com.belrazo.binder.ui.vo.LocalContact contact) {
    localContact = contact;
  }

  @Override
  public int describeContents() {
    // Zero says there are no file descriptors in the content.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    write(localContact, parcel, flags, new IdentityCollection());
  }

  public static void write(com.belrazo.binder.ui.vo.LocalContact contact, Parcel parcel, int flags, IdentityCollection context) {
    // An instance already written is stored only as its identity
    int identity = context.getKey(contact);
    if (identity != -1) {
      parcel.writeInt(identity);
    } else {
      // A new contact gets a fresh identity written before its five fields so read can register
      // it.
      int newIdentity = context.put(contact);
      parcel.writeInt(newIdentity);
      parcel.writeString(contact.getName());
      // Written as 1 or 0; on read only 1 counts as invited.
      parcel.writeInt(contact.isInvited() ? 1 : 0);
      parcel.writeString(contact.getPhoneNum());
      parcel.writeString(contact.getUserId());
      parcel.writeString(contact.getEmail());
    }
  }

  /**
   * A known identity returns the stored contact; otherwise a new one is read field by field in
   * write's order.
   */
  public static LocalContact read(Parcel parcel, IdentityCollection context) {
    int identity = parcel.readInt();
    // A known identity refers to an instance that was already read
    if (context.containsKey(identity)) {
      if (context.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (com.belrazo.binder.ui.vo.LocalContact) context.get(identity);
    }

    com.belrazo.binder.ui.vo.LocalContact contact;

    // The reserved slot flags the contact as incomplete while its fields are read, which the
    // isReserved check relies on to refuse a looped reference.
    int reservedIdentity = context.reserve();
    contact = new com.belrazo.binder.ui.vo.LocalContact();
    context.put(reservedIdentity, contact);
    contact.setName(parcel.readString());
    contact.setInvited(parcel.readInt() == 1);
    contact.setPhoneNum(parcel.readString());
    contact.setUserId(parcel.readString());
    contact.setEmail(parcel.readString());
    // Maps the stream identity to the finished contact for later references in this pass.
    context.put(identity, contact);
    return contact;
  }

  @Override
  public com.belrazo.binder.ui.vo.LocalContact getParcel() {
    return localContact;
  }

  public static final Parcelable.Creator<com.belrazo.binder.ui.vo.LocalContact$$Parcelable> CREATOR = new Parcelable.Creator<com.belrazo.binder.ui.vo.LocalContact$$Parcelable>() {
    @Override
    public com.belrazo.binder.ui.vo.LocalContact$$Parcelable createFromParcel(Parcel parcel) {
      // A fresh collection per top-level read keeps identities from crossing parcels.
      return new com.belrazo.binder.ui.vo.LocalContact$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public com.belrazo.binder.ui.vo.LocalContact$$Parcelable[] newArray(int size) {
      return new com.belrazo.binder.ui.vo.LocalContact$$Parcelable[size];
    }
  };
}
