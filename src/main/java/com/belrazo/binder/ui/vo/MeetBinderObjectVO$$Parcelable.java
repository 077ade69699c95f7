/*
 * Carries a MeetBinderObjectVO across an Android Parcel by wrapping it as a Parcelable.
 * writeToParcel and CREATOR.createFromParcel each begin with a new IdentityCollection and delegate
 * to the static write and read. Both follow one layout: identity int, itemId, objectId. A null
 * itemId, which copyFrom in the value class leaves, is written and read as a null string. An
 * instance already handled in the pass is written as its identity alone and restored as the same
 * object.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel helper for com.belrazo.binder.ui.vo.MeetBinderObjectVO
 * 
 */
public class MeetBinderObjectVO$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.MeetBinderObjectVO> {

  /**
   * Held from construction for writeToParcel and getParcel.
   */
  private com.belrazo.binder.ui.vo.MeetBinderObjectVO meetBinderObjectVO;

  public MeetBinderObjectVO$$Parcelable(com.belrazo.binder.ui.vo.MeetBinderObjectVO vo) {
    meetBinderObjectVO = vo;
  }

  @Override
  public int describeContents() {
    // Zero marks the parcel as carrying no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    write(meetBinderObjectVO, parcel, flags, new IdentityCollection());
  }

  public static void write(com.belrazo.binder.ui.vo.MeetBinderObjectVO vo, Parcel parcel, int flags, IdentityCollection context) {
    // An instance already written is stored only as its identity
    int identity = context.getKey(vo);
    if (identity != -1) {
      parcel.writeInt(identity);
    } else {
      // First sighting assigns a new identity, written before itemId and objectId.
      int newIdentity = context.put(vo);
      parcel.writeInt(newIdentity);
      parcel.writeString(vo.getItemId());
      parcel.writeString(vo.getObjectId());
    }
  }

  /**
   * Returns the cached object for a known identity, or builds a new one from the next two strings.
   */
  public static MeetBinderObjectVO read(Parcel parcel, IdentityCollection context) {
    int identity = parcel.readInt();
    // A known identity refers to an instance that was already read
    if (context.containsKey(identity)) {
      if (context.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (com.belrazo.binder.ui.vo.MeetBinderObjectVO) context.get(identity);
    }

    com.belrazo.binder.ui.vo.MeetBinderObjectVO vo;

    // Reserving marks the object as in progress, so isReserved catches a reference back to it
    // before it is complete.
    int reservedIdentity = context.reserve();
    vo = new com.belrazo.binder.ui.vo.MeetBinderObjectVO();
    context.put(reservedIdentity, vo);
    vo.setItemId(parcel.readString());
    vo.setObjectId(parcel.readString());
    // Registers the filled object under the stream identity for repeated references.
    context.put(identity, vo);
    return vo;
  }

  @Override
  public com.belrazo.binder.ui.vo.MeetBinderObjectVO getParcel() {
    return meetBinderObjectVO;
  }

  public static final Parcelable.Creator<com.belrazo.binder.ui.vo.MeetBinderObjectVO$$Parcelable> CREATOR = new Parcelable.Creator<com.belrazo.binder.ui.vo.MeetBinderObjectVO$$Parcelable>() {
    @Override
    public com.belrazo.binder.ui.vo.MeetBinderObjectVO$$Parcelable createFromParcel(Parcel parcel) {
      // Separate collection per top-level read, so identities stay within one parcel.
      return new com.belrazo.binder.ui.vo.MeetBinderObjectVO$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public com.belrazo.binder.ui.vo.MeetBinderObjectVO$$Parcelable[] newArray(int size) {
      return new com.belrazo.binder.ui.vo.MeetBinderObjectVO$$Parcelable[size];
    }
  };
}
