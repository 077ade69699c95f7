/*
 * Serializes a BinderFileVO into an Android parcel: an int identity, the sign-file flag as an int,
 * then the item id and object id strings. read rebuilds the object by reading that same sequence
 * back. writeToParcel and CREATOR each open their own IdentityCollection. The static methods
 * accept an outside context so an instance repeated within one parcel is written and restored
 * once.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class BinderFileVO$$Parcelable implements Parcelable,
		ParcelWrapper<BinderFileVO> {

	private BinderFileVO binderFileVO;

	public BinderFileVO$$Parcelable(BinderFileVO vo) {
		binderFileVO = vo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		write(binderFileVO, parcel, flags, new IdentityCollection());
	}

	@Override
	public BinderFileVO getParcel() {
		return binderFileVO;
	}

	public static void write(BinderFileVO binderFileVO, Parcel parcel,
			int flags, IdentityCollection context) {
		// A key other than -1 means this instance was written earlier in the same context, so only
		// the key is emitted.
		int identity = context.getKey(binderFileVO);
		if (identity != -1) {
			parcel.writeInt(identity);
		} else {
			int nextId = context.put(binderFileVO);
			parcel.writeInt(nextId);
			// The flag goes first, as 1 for true and 0 for false, ahead of the two id strings.
			parcel.writeInt(binderFileVO.isSignFile() ? 1 : 0);
			parcel.writeString(binderFileVO.getItemId());
			parcel.writeString(binderFileVO.getObjectId());
		}
	}

    public static BinderFileVO read(Parcel parcel, IdentityCollection context) {
        int id = parcel.readInt();
        if (context.containsKey(id)) {
            if (context.isReserved(id)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (BinderFileVO) context.get(id);
        }
        // Reserving a slot before reading the fields lets a later lookup of that id detect an
        // object still being built.
        int identity = context.reserve();
        BinderFileVO binderFileVO = new BinderFileVO();
        context.put(identity, binderFileVO);
        // Only exactly 1 reads back as true; 0 or any other value gives false.
        binderFileVO.setSignFile(parcel.readInt() == 1);
        binderFileVO.setItemId(parcel.readString());
        binderFileVO.setObjectId(parcel.readString());
        context.put(id, binderFileVO);
        return binderFileVO;
    }

    public static final Parcelable.Creator<BinderFileVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderFileVO$$Parcelable>() {

        @Override
        public BinderFileVO$$Parcelable createFromParcel(Parcel parcel) {
            BinderFileVO binderFileVO = BinderFileVO$$Parcelable.read(parcel, new IdentityCollection());
            return new BinderFileVO$$Parcelable(binderFileVO);
        }

        @Override
        public BinderFileVO$$Parcelable[] newArray(int size) {
            return new BinderFileVO$$Parcelable[size];
        }
    };
}
