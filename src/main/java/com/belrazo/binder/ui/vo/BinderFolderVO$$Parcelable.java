/*
 * Packs a BinderFolderVO into an Android parcel as an int identity followed by the item id and
 * object id, and unpacks it in the same sequence. The identity keys come from an
 * IdentityCollection. writeToParcel and createFromParcel each start a new one, while the static
 * write and read share whatever context they are given. This lets an instance that occurs twice in
 * one parcel be written once and come back as the same object.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class BinderFolderVO$$Parcelable implements Parcelable,
		ParcelWrapper<BinderFolderVO> {

	private BinderFolderVO binderFolderVO;

	public BinderFolderVO$$Parcelable(BinderFolderVO vo) {
		binderFolderVO = vo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		write(binderFolderVO, parcel, flags, new IdentityCollection());
	}

	@Override
	public BinderFolderVO getParcel() {
		return binderFolderVO;
	}

	public static void write(BinderFolderVO binderFolderVO,
			Parcel parcel, int flags, IdentityCollection context) {
		// An instance not yet in the context gives -1 and is registered with a new key before its
		// fields are written. An instance already present is written as its key alone.
		int identity = context.getKey(binderFolderVO);
		if (identity != -1) {
			parcel.writeInt(identity);
		} else {
			int nextId = context.put(binderFolderVO);
			parcel.writeInt(nextId);
			parcel.writeString(binderFolderVO.getItemId());
			parcel.writeString(binderFolderVO.getObjectId());
		}
	}

    /**
     * A known id returns the cached instance, unless it is still reserved, in which case reading
     * fails with an exception. An unknown id creates the folder, registers it under a reserved
     * slot, reads itemId and then objectId, and finally stores it under the parcel's id.
     */
    public static BinderFolderVO read(Parcel parcel, IdentityCollection context) {
        int id = parcel.readInt();
        if (context.containsKey(id)) {
            if (context.isReserved(id)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (BinderFolderVO) context.get(id);
        }
        int identity = context.reserve();
        BinderFolderVO binderFolderVO = new BinderFolderVO();
        context.put(identity, binderFolderVO);
        binderFolderVO.setItemId(parcel.readString());
        binderFolderVO.setObjectId(parcel.readString());
        context.put(id, binderFolderVO);
        return binderFolderVO;
    }

    public static final Parcelable.Creator<BinderFolderVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderFolderVO$$Parcelable>() {

        @Override
        public BinderFolderVO$$Parcelable createFromParcel(Parcel parcel) {
            // Each top-level read gets its own context, so ids never carry over between parcels.
            BinderFolderVO binderFolderVO = BinderFolderVO$$Parcelable.read(parcel, new IdentityCollection());
            return new BinderFolderVO$$Parcelable(binderFolderVO);
        }

        @Override
        public BinderFolderVO$$Parcelable[] newArray(int size) {
            return new BinderFolderVO$$Parcelable[size];
        }
    };
}
