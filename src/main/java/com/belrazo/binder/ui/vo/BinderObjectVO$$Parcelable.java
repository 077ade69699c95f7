/*
 * Serializes a BinderObjectVO into an Android parcel as an int identity followed by three strings:
 * inner object id, item id and object id. read restores the object from that same sequence.
 * writeToParcel and createFromParcel each open a new IdentityCollection. The static methods accept
 * a shared context so one instance written twice is encoded once and read back as one object.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class BinderObjectVO$$Parcelable implements Parcelable,
		ParcelWrapper<BinderObjectVO> {

	private BinderObjectVO binderObjectVO;

	public BinderObjectVO$$Parcelable(BinderObjectVO vo) {
		binderObjectVO = vo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		write(binderObjectVO, parcel, flags, new IdentityCollection());
	}

	@Override
	public BinderObjectVO getParcel() {
		return binderObjectVO;
	}

	public static void write(BinderObjectVO binderObjectVO,
			Parcel parcel, int flags, IdentityCollection context) {
		// -1 means first sight in this context; any other key means the instance was already
		// written and only the key is needed.
		int identity = context.getKey(binderObjectVO);
		if (identity != -1) {
			parcel.writeInt(identity);
		} else {
			int nextId = context.put(binderObjectVO);
			parcel.writeInt(nextId);
			// The inner object id comes before the two inherited ids, and read must consume the
			// strings in exactly this order.
			parcel.writeString(binderObjectVO.getInnerObjectId());
			parcel.writeString(binderObjectVO.getItemId());
			parcel.writeString(binderObjectVO.getObjectId());
		}
	}

    /**
     * A cached id returns the existing object, and a reserved id throws because that object is
     * still being built. Otherwise the three strings are read in write order; dropping or
     * reordering one would shift each later field into the wrong setter.
     */
    public static BinderObjectVO read(Parcel parcel, IdentityCollection context) {
        int id = parcel.readInt();
        if (context.containsKey(id)) {
            if (context.isReserved(id)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (BinderObjectVO) context.get(id);
        }
        int identity = context.reserve();
        BinderObjectVO binderObjectVO = new BinderObjectVO();
        context.put(identity, binderObjectVO);
        binderObjectVO.setInnerObjectId(parcel.readString());
        binderObjectVO.setItemId(parcel.readString());
        binderObjectVO.setObjectId(parcel.readString());
        context.put(id, binderObjectVO);
        return binderObjectVO;
    }

    public static final Parcelable.Creator<BinderObjectVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderObjectVO$$Parcelable>() {

        @Override
        public BinderObjectVO$$Parcelable createFromParcel(Parcel parcel) {
            BinderObjectVO binderObjectVO = BinderObjectVO$$Parcelable.read(parcel, new IdentityCollection());
            return new BinderObjectVO$$Parcelable(binderObjectVO);
        }

        @Override
        public BinderObjectVO$$Parcelable[] newArray(int size) {
            return new BinderObjectVO$$Parcelable[size];
        }
    };
}
