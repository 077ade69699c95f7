/*
 * Sends a BinderMemberVO through an Android parcel as an int identity, then its item id and object
 * id strings, and reads it back in that order. Identities are tracked in an IdentityCollection
 * that writeToParcel and CREATOR each create per pass. Callers of the static write and read can
 * share one context, so a member that appears more than once is written once and restored once.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class BinderMemberVO$$Parcelable implements Parcelable,
		ParcelWrapper<BinderMemberVO> {

	private BinderMemberVO binderMemberVO;

	public BinderMemberVO$$Parcelable(BinderMemberVO vo) {
		binderMemberVO = vo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		write(binderMemberVO, parcel, flags, new IdentityCollection());
	}

	@Override
	public BinderMemberVO getParcel() {
		return binderMemberVO;
	}

	public static void write(BinderMemberVO binderMemberVO,
			Parcel parcel, int flags, IdentityCollection context) {
		// With no key yet, put registers the member and its two ids follow. With a key, only the
		// int is written, and read resolves it to the earlier instance.
		int identity = context.getKey(binderMemberVO);
		if (identity != -1) {
			parcel.writeInt(identity);
		} else {
			int nextId = context.put(binderMemberVO);
			parcel.writeInt(nextId);
			parcel.writeString(binderMemberVO.getItemId());
			parcel.writeString(binderMemberVO.getObjectId());
		}
	}

    /**
     * The id read first decides the path: a cached member is returned, a reserved one throws, and
     * an unseen id builds a new member. That member is placed under a reserved slot, filled with
     * itemId and then objectId, and stored under the id.
     */
    public static BinderMemberVO read(Parcel parcel, IdentityCollection context) {
        int id = parcel.readInt();
        if (context.containsKey(id)) {
            if (context.isReserved(id)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (BinderMemberVO) context.get(id);
        }
        int identity = context.reserve();
        BinderMemberVO binderMemberVO = new BinderMemberVO();
        context.put(identity, binderMemberVO);
        binderMemberVO.setItemId(parcel.readString());
        binderMemberVO.setObjectId(parcel.readString());
        context.put(id, binderMemberVO);
        return binderMemberVO;
    }

    public static final Parcelable.Creator<BinderMemberVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderMemberVO$$Parcelable>() {

        @Override
        public BinderMemberVO$$Parcelable createFromParcel(Parcel parcel) {
            BinderMemberVO binderMemberVO = BinderMemberVO$$Parcelable.read(parcel, new IdentityCollection());
            return new BinderMemberVO$$Parcelable(binderMemberVO);
        }

        @Override
        public BinderMemberVO$$Parcelable[] newArray(int size) {
            // The array holds only nulls until the platform fills it.
            return new BinderMemberVO$$Parcelable[size];
        }
    };
}
