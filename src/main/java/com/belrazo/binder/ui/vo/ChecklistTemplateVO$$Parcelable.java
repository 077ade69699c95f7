/*
 * Carries a ChecklistTemplateVO across an Android Parcel by wrapping it as a Parcelable.
 * writeToParcel and CREATOR.createFromParcel each open a new IdentityCollection and delegate to
 * the static write and read. Both sides rely on one layout: an identity int, then itemId, then
 * objectId. Within one pass, an instance already handled is stored and restored by identity alone,
 * so repeated references stay one object.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel helper for com.belrazo.binder.ui.vo.ChecklistTemplateVO
 * 
 */
public class ChecklistTemplateVO$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.ChecklistTemplateVO> {

  /**
   * Held from construction; writeToParcel serializes it and getParcel hands it back.
   */
  private com.belrazo.binder.ui.vo.ChecklistTemplateVO checklistTemplateVO;

  public ChecklistTemplateVO$$Parcelable(com.belrazo.binder.ui.vo.ChecklistTemplateVO vo) {
    checklistTemplateVO = vo;
  }

  @Override
  public int describeContents() {
    // Zero means the parcel carries no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    write(checklistTemplateVO, parcel, flags, new IdentityCollection());
  }

  public static void write(com.belrazo.binder.ui.vo.ChecklistTemplateVO vo, Parcel parcel, int flags, IdentityCollection context) {
    // An instance already written is stored only as its identity
    int identity = context.getKey(vo);
    if (identity != -1) {
      parcel.writeInt(identity);
    } else {
      // A first-seen instance gets a new identity that precedes its two strings; read uses that
      // number to register what it builds.
      int newIdentity = context.put(vo);
      parcel.writeInt(newIdentity);
      parcel.writeString(vo.getItemId());
      parcel.writeString(vo.getObjectId());
    }
  }

  /**
   * A known identity yields the stored instance; an unknown one starts a new object read field by
   * field in the same order write used.
   */
  public static ChecklistTemplateVO read(Parcel parcel, IdentityCollection context) {
    int identity = parcel.readInt();
    // A known identity refers to an instance that was already read
    if (context.containsKey(identity)) {
      if (context.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (com.belrazo.binder.ui.vo.ChecklistTemplateVO) context.get(identity);
    }

    com.belrazo.binder.ui.vo.ChecklistTemplateVO vo;

    // Reserving first marks the object as incomplete while its fields are read, which is what
    // isReserved checks to stop a self-reference from returning an unfinished instance.
    int reservedIdentity = context.reserve();
    vo = new com.belrazo.binder.ui.vo.ChecklistTemplateVO();
    context.put(reservedIdentity, vo);
    vo.setItemId(parcel.readString());
    vo.setObjectId(parcel.readString());
    // Maps the identity from the stream to the completed object for any later reference in the
    // same pass.
    context.put(identity, vo);
    return vo;
  }

  @Override
  public com.belrazo.binder.ui.vo.ChecklistTemplateVO getParcel() {
    return checklistTemplateVO;
  }

  public static final Parcelable.Creator<com.belrazo.binder.ui.vo.ChecklistTemplateVO$$Parcelable> CREATOR = new Parcelable.Creator<com.belrazo.binder.ui.vo.ChecklistTemplateVO$$Parcelable>() {
    @Override
    public com.belrazo.binder.ui.vo.ChecklistTemplateVO$$Parcelable createFromParcel(Parcel parcel) {
      // A fresh collection per top-level read keeps identities local to one parcel.
      return new com.belrazo.binder.ui.vo.ChecklistTemplateVO$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public com.belrazo.binder.ui.vo.ChecklistTemplateVO$$Parcelable[] newArray(int size) {
      return new com.belrazo.binder.ui.vo.ChecklistTemplateVO$$Parcelable[size];
    }
  };
}
