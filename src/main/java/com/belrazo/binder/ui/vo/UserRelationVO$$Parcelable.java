/*
 * Carries a UserRelationVO through an Android Parcel as its item id and object id. writeToParcel
 * and CREATOR.createFromParcel each open a fresh IdentityCollection and pass it to the static
 * write and read, which can also share one collection when the VO is part of a larger parcel. That
 * collection gives each written instance an int id, so a repeat instance is sent as its id alone
 * and read hands back the object already built for it. write and read keep one field order: id,
 * item id, object id.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class UserRelationVO$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.UserRelationVO> {

  private com.belrazo.binder.ui.vo.UserRelationVO userRelationVO$$0;

  /**
   * Android finds this static field by name when it rebuilds the wrapper from a parcel.
   */
  public static final Parcelable.Creator<UserRelationVO$$Parcelable> CREATOR
      = new Parcelable.Creator<UserRelationVO$$Parcelable>() {
    @Override
    public UserRelationVO$$Parcelable createFromParcel(Parcel parcel$$2) {
      // Each top-level read starts with a fresh IdentityCollection, so shared-instance ids are only resolved
      // within this one parcel.
      return new UserRelationVO$$Parcelable(read(parcel$$2, new IdentityCollection()));
    }

    @Override
    public UserRelationVO$$Parcelable[] newArray(int size) {
      return new UserRelationVO$$Parcelable[size];
    }
  };

  public UserRelationVO$$Parcelable(com.belrazo.binder.ui.vo.UserRelationVO userRelationVO$$2) {
    userRelationVO$$0 = userRelationVO$$2;
  }

  @Override
  public void writeToParcel(Parcel parcel$$0, int flags) {
    // Starting a new collection here keeps written ids in step with the new collection
    // createFromParcel opens on the way back.
    write(userRelationVO$$0, parcel$$0, flags, new IdentityCollection());
  }

  public static void write(com.belrazo.binder.ui.vo.UserRelationVO userRelationVO$$1, Parcel parcel$$1, int flags, IdentityCollection parcelContext$$) {
    // A result other than -1 means this instance has already been written with this IdentityCollection, so only
    // its id goes out.
    int identity$$ = parcelContext$$.getKey(userRelationVO$$1);
    if (identity$$ != -1) {
      parcel$$1.writeInt(identity$$);
    } else {
      parcel$$1.writeInt(parcelContext$$.put(userRelationVO$$1));
      // Item id goes before object id, and read takes them back in that order, so changing one
      // side without the other swaps the two strings.
      parcel$$1.writeString(userRelationVO$$1.getItemId());
      parcel$$1.writeString(userRelationVO$$1.getObjectId());
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public com.belrazo.binder.ui.vo.UserRelationVO getParcel() {
    return userRelationVO$$0;
  }

  public static com.belrazo.binder.ui.vo.UserRelationVO read(Parcel parcel$$3, IdentityCollection parcelContext$$1) {
    int id$$ = parcel$$3.readInt();
    if (parcelContext$$1.containsKey(id$$)) {
      // A reserved id marks an instance that is still being built higher up in this same read, so
      // handing it back would expose a half-filled object.
      if (parcelContext$$1.isReserved(id$$)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and"
        + " deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or"
        + " @ParcelFactory.");
      }
      return (com.belrazo.binder.ui.vo.UserRelationVO) parcelContext$$1.get(id$$);
    }
    int reservation$$ = parcelContext$$1.reserve();
    com.belrazo.binder.ui.vo.UserRelationVO userRelationVO$$3;
    com.belrazo.binder.ui.vo.UserRelationVO userRelationVO$$4 = new com.belrazo.binder.ui.vo.UserRelationVO();
    parcelContext$$1.put(reservation$$, userRelationVO$$4);
    userRelationVO$$4.setItemId(parcel$$3.readString());
    userRelationVO$$4.setObjectId(parcel$$3.readString());
    userRelationVO$$3 = userRelationVO$$4;
    parcelContext$$1.put(id$$, userRelationVO$$3);
    return userRelationVO$$3;
  }
}
