/*
 * Moves a UserTeamVO in and out of an Android Parcel as an identity int followed by two strings,
 * its item id then its object id. The static write and read take an IdentityCollection so that one
 * instance met twice while packing a parcel is written once and rebuilt as one shared object. The
 * wrapper's own writeToParcel and CREATOR start that collection afresh for each top-level call.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class UserTeamVO$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.UserTeamVO> {

  private com.belrazo.binder.ui.vo.UserTeamVO userTeamVO$$0;

  public static final Parcelable.Creator<UserTeamVO$$Parcelable> CREATOR
      = new Parcelable.Creator<UserTeamVO$$Parcelable>() {
    @Override
    public UserTeamVO$$Parcelable createFromParcel(Parcel parcel$$2) {
      // A fresh IdentityCollection on each read limits shared-instance tracking to this single parcel.
      return new UserTeamVO$$Parcelable(read(parcel$$2, new IdentityCollection()));
    }

    @Override
    public UserTeamVO$$Parcelable[] newArray(int size) {
      return new UserTeamVO$$Parcelable[size];
    }
  };

  public UserTeamVO$$Parcelable(com.belrazo.binder.ui.vo.UserTeamVO userTeamVO$$2) {
    userTeamVO$$0 = userTeamVO$$2;
  }

  @Override
  public void writeToParcel(Parcel parcel$$0, int flags) {
    write(userTeamVO$$0, parcel$$0, flags, new IdentityCollection());
  }

  public static void write(com.belrazo.binder.ui.vo.UserTeamVO userTeamVO$$1, Parcel parcel$$1, int flags, IdentityCollection parcelContext$$) {
    // getKey gives -1 for an instance not yet seen. Example: the first write of a VO puts out a
    // new id, say 1, and both strings; writing it again with the same collection puts out only 1.
    int identity$$ = parcelContext$$.getKey(userTeamVO$$1);
    if (identity$$ != -1) {
      parcel$$1.writeInt(identity$$);
    } else {
      parcel$$1.writeInt(parcelContext$$.put(userTeamVO$$1));
      parcel$$1.writeString(userTeamVO$$1.getItemId());
      parcel$$1.writeString(userTeamVO$$1.getObjectId());
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public com.belrazo.binder.ui.vo.UserTeamVO getParcel() {
    return userTeamVO$$0;
  }

  public static com.belrazo.binder.ui.vo.UserTeamVO read(Parcel parcel$$3, IdentityCollection parcelContext$$1) {
    // The first int is either a new id followed by fields or a bare id for an instance already
    // read.
    int id$$ = parcel$$3.readInt();
    if (parcelContext$$1.containsKey(id$$)) {
      if (parcelContext$$1.isReserved(id$$)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and"
        + " deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or"
        + " @ParcelFactory.");
      }
      // Hands back the same object as the earlier read, so both places share one instance.
      return (com.belrazo.binder.ui.vo.UserTeamVO) parcelContext$$1.get(id$$);
    }
    int reservation$$ = parcelContext$$1.reserve();
    com.belrazo.binder.ui.vo.UserTeamVO userTeamVO$$3;
    com.belrazo.binder.ui.vo.UserTeamVO userTeamVO$$4 = new com.belrazo.binder.ui.vo.UserTeamVO();
    parcelContext$$1.put(reservation$$, userTeamVO$$4);
    userTeamVO$$4.setItemId(parcel$$3.readString());
    userTeamVO$$4.setObjectId(parcel$$3.readString());
    userTeamVO$$3 = userTeamVO$$4;
    parcelContext$$1.put(id$$, userTeamVO$$3);
    return userTeamVO$$3;
  }
}
