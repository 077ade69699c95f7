/*
 * Makes UserBinderVO parcelable through Parceler's wrapper pattern. The static write and read
 * define the layout: identity int, item id string, object id string, and both sides must keep that
 * order. writeToParcel and CREATOR.createFromParcel each open a new IdentityCollection. Identities
 * therefore mean something only within one parcel, and a binder referenced twice comes back as one
 * instance.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class UserBinderVO$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.UserBinderVO> {

    private UserBinderVO userBinderVO;

    public UserBinderVO$$Parcelable(UserBinderVO userBinderVO) {
        this.userBinderVO = userBinderVO;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(userBinderVO, parcel, flags, new IdentityCollection());
    }

    public static void write(UserBinderVO userBinderVO, Parcel parcel,
            int flags, IdentityCollection context) {
        // A key other than -1 means the binder was already emitted in this pass; writing just that
        // key lets read return the earlier instance.
        int identity = context.getKey(userBinderVO);
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }

        identity = context.put(userBinderVO);
        parcel.writeInt(identity);
        parcel.writeString(userBinderVO.getItemId());
        parcel.writeString(userBinderVO.getObjectId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public UserBinderVO getParcel() {
        return userBinderVO;
    }

    /**
     * Android looks up this static CREATOR field to rebuild the wrapper; newArray only allocates
     * an empty array of the requested size.
     */
    public static final Parcelable.Creator<UserBinderVO$$Parcelable> CREATOR
            = new Parcelable.Creator<UserBinderVO$$Parcelable>() {
        @Override
        public UserBinderVO$$Parcelable createFromParcel(Parcel parcel) {
            return new UserBinderVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public UserBinderVO$$Parcelable[] newArray(int size) {
            return new UserBinderVO$$Parcelable[size];
        }
    };

    public static UserBinderVO read(Parcel parcel,
            IdentityCollection context) {
        int identity = parcel.readInt();
        if (context.containsKey(identity)) {
            if (context.isReserved(identity)) {
                throw new ParcelerRuntimeException(
                        "An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (UserBinderVO) context.get(identity);
        }
        // The empty binder is stored under a reserved id before its strings are read, then under
        // the parcel identity. This keeps later references in the same pass pointing at this
        // object.
        int id = context.reserve();
        UserBinderVO userBinderVO = new UserBinderVO();
        context.put(id, userBinderVO);

        userBinderVO.setItemId(parcel.readString());
        userBinderVO.setObjectId(parcel.readString());
        context.put(identity, userBinderVO);
        return userBinderVO;
    }

}
