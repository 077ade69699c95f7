package com.belrazo.binder.ui.vo;

import ParcelHelper.ParcelContext;
import ParcelHelper.ParcelWrapper;
import ParcelHelper.ParcelException;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper for UserContactVO; write and read both use the order item id, then object id.
 */
public class UserContactVO$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.UserContactVO> {

    private UserContactVO userContactVO;

    public UserContactVO$$Parcelable(UserContactVO userContactVO) {
        this.userContactVO = userContactVO;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(userContactVO, parcel, flags, new ParcelContext());
    }

    public static void write(UserContactVO userContactVO, Parcel parcel,
            int flags, ParcelContext context) {
        // A repeated object in the same context is written as its id alone, keeping identity
        // across the round trip.
        int identity = context.findId(userContactVO);
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }

        identity = context.register(userContactVO);
        parcel.writeInt(identity);
        // Read relies on this field order.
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
            return new UserContactVO$$Parcelable(read(parcel, new ParcelContext()));
        }

        @Override
        public UserContactVO$$Parcelable[] newArray(int size) {
            return new UserContactVO$$Parcelable[size];
        }
    };

    /**
     * The leading int is either a back-reference to an instance already built or the id of a new
     * one.
     */
    public static UserContactVO read(Parcel parcel,
            ParcelContext context) {
        int identity = parcel.readInt();
        if (context.hasInstance(identity)) {
            if (context.isInstanceLoop(identity)) {
                throw new ParcelException(
                        "An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (UserContactVO) context.getInstance(identity);
        }
        int id = context.nextId();
        UserContactVO userContactVO = new UserContactVO();
        // Registered before its fields are read so references back to it can resolve.
        context.putInstance(id, userContactVO);

        userContactVO.setItemId(parcel.readString());
        userContactVO.setObjectId(parcel.readString());
        // Also maps the stream id for later back-references.
        context.putInstance(identity, userContactVO);
        return userContactVO;
    }

}
