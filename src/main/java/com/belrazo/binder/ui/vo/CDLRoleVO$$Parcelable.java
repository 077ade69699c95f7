/*
 * Carries a CDLRoleVO across an Android Parcel by wrapping it as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel each start a fresh IdentityCollection and pass it to the static write
 * and read. Those two must keep the same field order: an identity int, then itemId, then objectId.
 * The shared collection lets an instance met twice in one pass be written once and come back as
 * the same object.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel helper for com.belrazo.binder.ui.vo.CDLRoleVO
 * 
 */
public class CDLRoleVO$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.CDLRoleVO> {

  /**
   * Set by the constructor; writeToParcel writes it and getParcel returns it.
   */
  private com.belrazo.binder.ui.vo.CDLRoleVO cdlRoleVO;

  public CDLRoleVO$$Parcelable(com.belrazo.binder.ui.vo.CDLRoleVO vo) {
    cdlRoleVO = vo;
  }

  @Override
  public int describeContents() {
    // Zero tells Android the flattened form holds no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    write(cdlRoleVO, parcel, flags, new IdentityCollection());
  }

  public static void write(com.belrazo.binder.ui.vo.CDLRoleVO vo, Parcel parcel, int flags, IdentityCollection context) {
    // An instance already written is stored only as its identity
    int identity = context.getKey(vo);
    if (identity != -1) {
      parcel.writeInt(identity);
    } else {
      // On first sighting the collection assigns a fresh identity n, and n is written ahead of the
      // fields so read can register the object under it; the stream then reads n, itemId,
      // objectId.
      int newIdentity = context.put(vo);
      parcel.writeInt(newIdentity);
      parcel.writeString(vo.getItemId());
      parcel.writeString(vo.getObjectId());
    }
  }

  /**
   * Returns the cached instance for a known identity, otherwise builds a new one and fills it from
   * the next two strings in write's order.
   */
  public static CDLRoleVO read(Parcel parcel, IdentityCollection context) {
    int identity = parcel.readInt();
    // A known identity refers to an instance that was already read
    if (context.containsKey(identity)) {
      if (context.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (com.belrazo.binder.ui.vo.CDLRoleVO) context.get(identity);
    }

    com.belrazo.binder.ui.vo.CDLRoleVO vo;

    // The reserved slot marks the object as under construction, so a reference back to it before
    // it is filled trips the isReserved check instead of handing out a half-built object.
    int reservedIdentity = context.reserve();
    vo = new com.belrazo.binder.ui.vo.CDLRoleVO();
    context.put(reservedIdentity, vo);
    vo.setItemId(parcel.readString());
    vo.setObjectId(parcel.readString());
    // Registers the finished object under the stream's identity so later references to that number
    // resolve to this same instance.
    context.put(identity, vo);
    return vo;
  }

  @Override
  public com.belrazo.binder.ui.vo.CDLRoleVO getParcel() {
    return cdlRoleVO;
  }

  public static final Parcelable.Creator<com.belrazo.binder.ui.vo.CDLRoleVO$$Parcelable> CREATOR = new Parcelable.Creator<com.belrazo.binder.ui.vo.CDLRoleVO$$Parcelable>() {
    @Override
    public com.belrazo.binder.ui.vo.CDLRoleVO$$Parcelable createFromParcel(Parcel parcel) {
      // Each top-level read gets its own collection, so identities never carry over from one
      // parcel to another.
      return new com.belrazo.binder.ui.vo.CDLRoleVO$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public com.belrazo.binder.ui.vo.CDLRoleVO$$Parcelable[] newArray(int size) {
      return new com.belrazo.binder.ui.vo.CDLRoleVO$$Parcelable[size];
    }
  };
}
