/*
 * Moves a BinderFeedVO through Android parcels as an int identity followed by its item id and
 * object id strings. read rebuilds a BinderFeedVO by reading the same layout back. Each call to
 * writeToParcel or createFromParcel uses a new IdentityCollection, so repeated instances are
 * merged only within that one pass. For example, if one feed is written twice into a shared
 * context, the second write emits only its key, and read returns the same BinderFeedVO for both.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class BinderFeedVO$$Parcelable implements Parcelable,
		ParcelWrapper<BinderFeedVO> {

	private BinderFeedVO binderFeedVO;

	public BinderFeedVO$$Parcelable(BinderFeedVO vo) {
		binderFeedVO = vo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		write(binderFeedVO, parcel, flags, new IdentityCollection());
	}

	@Override
	public BinderFeedVO getParcel() {
		return binderFeedVO;
	}

	/**
	 * A result of -1 from getKey means this instance is not yet in the context. In that case put
	 * assigns its key, and the two ids follow in the order read consumes them.
	 */
	public static void write(BinderFeedVO binderFeedVO, Parcel parcel,
			int flags, IdentityCollection context) {
		int identity = context.getKey(binderFeedVO);
		if (identity != -1) {
			parcel.writeInt(identity);
		} else {
			int nextId = context.put(binderFeedVO);
			parcel.writeInt(nextId);
			parcel.writeString(binderFeedVO.getItemId());
			parcel.writeString(binderFeedVO.getObjectId());
		}
	}

    /**
     * The object is placed under a reserved slot before its strings are read, and it is stored
     * under the parcel's id afterwards. A reserved id found on entry therefore raises an exception
     * instead of returning a half-built object.
     */
    public static BinderFeedVO read(Parcel parcel, IdentityCollection context) {
        int id = parcel.readInt();
        if (context.containsKey(id)) {
            if (context.isReserved(id)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (BinderFeedVO) context.get(id);
        }
        int identity = context.reserve();
        BinderFeedVO binderFeedVO = new BinderFeedVO();
        context.put(identity, binderFeedVO);
        binderFeedVO.setItemId(parcel.readString());
        binderFeedVO.setObjectId(parcel.readString());
        context.put(id, binderFeedVO);
        return binderFeedVO;
    }

    public static final Parcelable.Creator<BinderFeedVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderFeedVO$$Parcelable>() {

        @Override
        public BinderFeedVO$$Parcelable createFromParcel(Parcel parcel) {
            BinderFeedVO binderFeedVO = BinderFeedVO$$Parcelable.read(parcel, new IdentityCollection());
            return new BinderFeedVO$$Parcelable(binderFeedVO);
        }

        @Override
        public BinderFeedVO$$Parcelable[] newArray(int size) {
            return new BinderFeedVO$$Parcelable[size];
        }
    };
}
