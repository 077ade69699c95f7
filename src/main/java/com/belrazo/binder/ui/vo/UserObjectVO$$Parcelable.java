package com.belrazo.binder.ui.vo;

import ParcelHelper.ParcelContext;
import ParcelHelper.ParcelWrapper;
import ParcelHelper.ParcelException;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper for UserObjectVO; keeps the item id, object id order in step between write
 * and read.
 */
public class UserObjectVO$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.UserObjectVO> {

    private UserObjectVO userObjectVO;

    public UserObjectVO$$Parcelable(UserObjectVO userObjectVO) {
        this.userObjectVO = userObjectVO;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(userObjectVO, parcel, flags, new ParcelContext());
    }

    public static void write(UserObjectVO userObjectVO, Parcel parcel,
            int flags, ParcelContext context) {
        // Objects already written are sent as their id only, so shared instances come back shared.
        int identity = context.findId(userObjectVO);
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }

        identity = context.register(userObjectVO);
        parcel.writeInt(identity);
        // Item id first, object id second, matching read.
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
            return new UserObjectVO$$Parcelable(read(parcel, new ParcelContext()));
        }

        @Override
        public UserObjectVO$$Parcelable[] newArray(int size) {
            return new UserObjectVO$$Parcelable[size];
        }
    };

    /**
     * The first int is a back-reference or the id of a new instance.
     */
    public static UserObjectVO read(Parcel parcel, ParcelContext context) {
        int identity = parcel.readInt();
        if (context.hasInstance(identity)) {
            if (context.isInstanceLoop(identity)) {
                throw new ParcelException(
                    "An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (UserObjectVO) context.getInstance(identity);
        }
        int id = context.nextId();
        UserObjectVO userObjectVO = new UserObjectVO();
        // Registered before its fields are read so references back to it can resolve.
        context.putInstance(id, userObjectVO);

        userObjectVO.setItemId(parcel.readString());
        userObjectVO.setObjectId(parcel.readString());
        // Also keyed by the stream id for later back-references.
        context.putInstance(identity, userObjectVO);
        return userObjectVO;
    }

}
