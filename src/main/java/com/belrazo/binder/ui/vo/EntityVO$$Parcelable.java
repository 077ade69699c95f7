/*
 * Carries a plain EntityVO across an Android Parcel by wrapping it as a Parcelable. writeToParcel
 * and CREATOR.createFromParcel each create a fresh IdentityCollection and call the static write
 * and read with it. The stream layout is an identity int followed by itemId and objectId, and both
 * methods must keep that order. The collection maps instances to identities so an object already
 * handled in the pass is referred to by number.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel helper for com.belrazo.binder.ui.vo.EntityVO
 * 
 */
public class EntityVO$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.EntityVO> {

  /**
   * Assigned once in the constructor, then written by writeToParcel and returned by getParcel.
   */
  private com.belrazo.binder.ui.vo.EntityVO entityVO;

  public EntityVO$$Parcelable(com.belrazo.binder.ui.vo.EntityVO vo) {
    entityVO = vo;
  }

  @Override
  public int describeContents() {
    // Zero flags the content as free of file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    write(entityVO, parcel, flags, new IdentityCollection());
  }

  public static void write(com.belrazo.binder.ui.vo.EntityVO vo, Parcel parcel, int flags, IdentityCollection context) {
    // An instance already written is stored only as its identity
    int identity = context.getKey(vo);
    if (identity != -1) {
      parcel.writeInt(identity);
    } else {
      // For a new instance the identity goes out first, then itemId and objectId, exactly the
      // order read expects.
      int newIdentity = context.put(vo);
      parcel.writeInt(newIdentity);
      parcel.writeString(vo.getItemId());
      parcel.writeString(vo.getObjectId());
    }
  }

  /**
   * Known identities return the stored instance; otherwise a new EntityVO is filled from the
   * following two strings.
   */
  public static EntityVO read(Parcel parcel, IdentityCollection context) {
    int identity = parcel.readInt();
    // A known identity refers to an instance that was already read
    if (context.containsKey(identity)) {
      if (context.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (com.belrazo.binder.ui.vo.EntityVO) context.get(identity);
    }

    com.belrazo.binder.ui.vo.EntityVO vo;

    // A reserved identity stands for an object still being built; hitting it through isReserved
    // means a reference looped back before completion.
    int reservedIdentity = context.reserve();
    vo = new com.belrazo.binder.ui.vo.EntityVO();
    context.put(reservedIdentity, vo);
    vo.setItemId(parcel.readString());
    vo.setObjectId(parcel.readString());
    // Binds the stream's identity to the finished object so repeated references in this pass
    // resolve to it.
    context.put(identity, vo);
    return vo;
  }

  @Override
  public com.belrazo.binder.ui.vo.EntityVO getParcel() {
    return entityVO;
  }

  public static final Parcelable.Creator<com.belrazo.binder.ui.vo.EntityVO$$Parcelable> CREATOR = new Parcelable.Creator<com.belrazo.binder.ui.vo.EntityVO$$Parcelable>() {
    @Override
    public com.belrazo.binder.ui.vo.EntityVO$$Parcelable createFromParcel(Parcel parcel) {
      // New collection per top-level read, so no identity leaks between parcels.
      return new com.belrazo.binder.ui.vo.EntityVO$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public com.belrazo.binder.ui.vo.EntityVO$$Parcelable[] newArray(int size) {
      return new com.belrazo.binder.ui.vo.EntityVO$$Parcelable[size];
    }
  };
}
