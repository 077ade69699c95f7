/*
 * Writes a BinderFlowVO to an Android parcel as an int identity plus item id and object id
 * strings, and reads it back in that order. writeToParcel and CREATOR each create a fresh
 * IdentityCollection for their pass. Callers sharing one context through write and read get
 * repeated instances collapsed to a single key and a single restored object.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class BinderFlowVO$$Parcelable implements Parcelable,
		ParcelWrapper<BinderFlowVO> {

	private BinderFlowVO binderFlowVO;

	public BinderFlowVO$$Parcelable(BinderFlowVO vo) {
		binderFlowVO = vo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		write(binderFlowVO, parcel, flags, new IdentityCollection());
	}

	@Override
	public BinderFlowVO getParcel() {
		return binderFlowVO;
	}

	public static void write(BinderFlowVO binderFlowVO, Parcel parcel, int flags,
			IdentityCollection context) {
		// The first write of an instance records it with put and emits its fields. Any later write
		// of the same instance in this context emits just the key.
		int identity = context.getKey(binderFlowVO);
		if (identity != -1) {
			parcel.writeInt(identity);
		} else {
			int nextId = context.put(binderFlowVO);
			parcel.writeInt(nextId);
			parcel.writeString(binderFlowVO.getItemId());
			parcel.writeString(binderFlowVO.getObjectId());
		}
	}

    /**
     * Three outcomes follow the leading int: a fully read id returns the cached flow, a reserved
     * id throws, and a new id builds and fills a fresh BinderFlowVO. The strings are read itemId
     * first to match write.
     */
    public static BinderFlowVO read(Parcel parcel, IdentityCollection context) {
        int id = parcel.readInt();
        if (context.containsKey(id)) {
            if (context.isReserved(id)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (BinderFlowVO) context.get(id);
        }
        int identity = context.reserve();
        BinderFlowVO binderFlowVO = new BinderFlowVO();
        context.put(identity, binderFlowVO);
        binderFlowVO.setItemId(parcel.readString());
        binderFlowVO.setObjectId(parcel.readString());
        context.put(id, binderFlowVO);
        return binderFlowVO;
    }

    public static final Parcelable.Creator<BinderFlowVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderFlowVO$$Parcelable>() {

        @Override
        public BinderFlowVO$$Parcelable createFromParcel(Parcel parcel) {
            // A fresh context here means ids from other parcels never match this one.
            BinderFlowVO binderFlowVO = BinderFlowVO$$Parcelable.read(parcel, new IdentityCollection());
            return new BinderFlowVO$$Parcelable(binderFlowVO);
        }

        @Override
        public BinderFlowVO$$Parcelable[] newArray(int size) {
            return new BinderFlowVO$$Parcelable[size];
        }
    };
}
