/*
 * Parcel wrapper for UserObjectVO in Parceler's ParcelWrapper form. write lays out an identity
 * int, the item id and the object id, and read takes them back in the same order, rebuilding the
 * object through its setters. writeToParcel and createFromParcel each begin with an empty
 * IdentityCollection. A user object referenced twice within one parcel is therefore written once
 * and restored as a single instance.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class UserObjectVO$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.UserObjectVO> {

    private UserObjectVO userObjectVO;

    public UserObjectVO$$Parcelable(UserObjectVO userObjectVO) {
        this.userObjectVO = userObjectVO;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(userObjectVO, parcel, flags, new IdentityCollection());
    }

    public static void write(UserObjectVO userObjectVO, Parcel parcel,
            int flags, IdentityCollection context) {
        // -1 means this object has no identity yet in the current pass; otherwise the earlier
        // identity is written by itself.
        int identity = context.getKey(userObjectVO);
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }

        identity = context.put(userObjectVO);
        parcel.writeInt(identity);
        parcel.writeString(userObjectVO.getItemId());
        parcel.writeString(userObjectVO.getObjectId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public UserObjectVO getParcel() {
        return userObjectVO;
    }

    public static final Parcelable.Creator<UserObjectVO$$Parcelable> CREATOR
            = new Parcelable.Creator<UserObjectVO$$Parcelable>() {
        @Override
        public UserObjectVO$$Parcelable createFromParcel(Parcel parcel) {
            return new UserObjectVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public UserObjectVO$$Parcelable[] newArray(int size) {
            return new UserObjectVO$$Parcelable[size];
        }
    };

    public static UserObjectVO read(Parcel parcel, IdentityCollection context) {
        int identity = parcel.readInt();
        // An identity already known resolves to its stored object, unless it is still reserved, in
        // which case the read ends with a ParcelerRuntimeException.
        if (context.containsKey(identity)) {
            if (context.isReserved(identity)) {
                throw new ParcelerRuntimeException(
                    "An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (UserObjectVO) context.get(identity);
        }
        // The reserve-then-put step registers the new object before its fields are read, and the
        // final put files it under the identity from the parcel.
        int id = context.reserve();
        UserObjectVO userObjectVO = new UserObjectVO();
        context.put(id, userObjectVO);

        userObjectVO.setItemId(parcel.readString());
        userObjectVO.setObjectId(parcel.readString());
        context.put(identity, userObjectVO);
        return userObjectVO;
    }

}
