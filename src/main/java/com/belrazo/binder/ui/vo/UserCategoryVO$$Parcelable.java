/*
 * Wraps UserCategoryVO for transport in an Android Parcel. The static write stores an identity int
 * followed by item id and object id strings, and read expects exactly that sequence, so the field
 * order is shared between them. Each top-level write or create uses a new IdentityCollection,
 * making identities local to that parcel. A category met a second time is written as its identity
 * only and restored as the same object.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class UserCategoryVO$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.UserCategoryVO> {

    private UserCategoryVO userCategoryVO;

    public UserCategoryVO$$Parcelable(UserCategoryVO userCategoryVO) {
        this.userCategoryVO = userCategoryVO;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(userCategoryVO, parcel, flags, new IdentityCollection());
    }

    public static void write(UserCategoryVO userCategoryVO, Parcel parcel,
            int flags, IdentityCollection context) {
        // getKey returns -1 for a category not yet written; any other key is emitted alone as a
        // back-reference.
        int identity = context.getKey(userCategoryVO);
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }

        identity = context.put(userCategoryVO);
        parcel.writeInt(identity);
        parcel.writeString(userCategoryVO.getItemId());
        parcel.writeString(userCategoryVO.getObjectId());
    }

    @Override
    public int describeContents() {
        // 0 declares that the flattened form holds no special contents such as file descriptors.
        return 0;
    }

    @Override
    public UserCategoryVO getParcel() {
        return userCategoryVO;
    }

    public static final Parcelable.Creator<UserCategoryVO$$Parcelable> CREATOR
            = new Parcelable.Creator<UserCategoryVO$$Parcelable>() {
        @Override
        public UserCategoryVO$$Parcelable createFromParcel(Parcel parcel) {
            return new UserCategoryVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public UserCategoryVO$$Parcelable[] newArray(int size) {
            return new UserCategoryVO$$Parcelable[size];
        }
    };

    public static UserCategoryVO read(Parcel parcel,
            IdentityCollection context) {
        int identity = parcel.readInt();
        // A reserved identity found again means the object is still being built, so this raises a
        // loop error rather than returning it.
        if (context.containsKey(identity)) {
            if (context.isReserved(identity)) {
                throw new ParcelerRuntimeException(
                        "An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (UserCategoryVO) context.get(identity);
        }
        int id = context.reserve();
        UserCategoryVO userCategoryVO = new UserCategoryVO();
        context.put(id, userCategoryVO);

        userCategoryVO.setItemId(parcel.readString());
        userCategoryVO.setObjectId(parcel.readString());
        context.put(identity, userCategoryVO);
        return userCategoryVO;
    }

}
