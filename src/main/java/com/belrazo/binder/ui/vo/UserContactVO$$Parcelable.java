/*
 * Lets UserContactVO cross an Android Parcel using Parceler's ParcelWrapper interface. An object
 * is written as identity int, item id, object id, in that order, and read consumes the same three
 * values. Any new field must therefore be added to both methods in matching position. Identities
 * come from an IdentityCollection created per top-level call, so repeated references within one
 * parcel share one written copy and one restored instance.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class UserContactVO$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.UserContactVO> {

    private UserContactVO userContactVO;

    public UserContactVO$$Parcelable(UserContactVO userContactVO) {
        this.userContactVO = userContactVO;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(userContactVO, parcel, flags, new IdentityCollection());
    }

    public static void write(UserContactVO userContactVO, Parcel parcel,
            int flags, IdentityCollection context) {
        // Any key other than -1 marks a contact already written in this pass, so only the key is
        // sent.
        int identity = context.getKey(userContactVO);
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }

        identity = context.put(userContactVO);
        parcel.writeInt(identity);
        parcel.writeString(userContactVO.getItemId());
        parcel.writeString(userContactVO.getObjectId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public UserContactVO getParcel() {
        return userContactVO;
    }

    public static final Parcelable.Creator<UserContactVO$$Parcelable> CREATOR
            = new Parcelable.Creator<UserContactVO$$Parcelable>() {
        @Override
        public UserContactVO$$Parcelable createFromParcel(Parcel parcel) {
            // A new IdentityCollection here means no identities carry over from earlier reads.
            return new UserContactVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public UserContactVO$$Parcelable[] newArray(int size) {
            return new UserContactVO$$Parcelable[size];
        }
    };

    public static UserContactVO read(Parcel parcel,
            IdentityCollection context) {
        int identity = parcel.readInt();
        if (context.containsKey(identity)) {
            if (context.isReserved(identity)) {
                throw new ParcelerRuntimeException(
                        "An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (UserContactVO) context.get(identity);
        }
        // The bare object is stored under a reserved id before its strings are read, and under the
        // parcel identity afterward, so later lookups in this pass find it.
        int id = context.reserve();
        UserContactVO userContactVO = new UserContactVO();
        context.put(id, userContactVO);

        userContactVO.setItemId(parcel.readString());
        userContactVO.setObjectId(parcel.readString());
        context.put(identity, userContactVO);
        return userContactVO;
    }

}
