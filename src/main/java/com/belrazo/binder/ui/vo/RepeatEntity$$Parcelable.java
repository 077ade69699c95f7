/*
 * Wraps a RepeatEntity so an Android Parcel can carry it, following Parceler's ParcelWrapper
 * contract. writeToParcel and CREATOR each start a fresh IdentityCollection and pass it to the
 * static write and read. Those two methods must mirror each other exactly: identity int, end date,
 * end type, day list, frequency type, interval. An instance already seen in the same pass is
 * written as its identity alone and read back as that same object.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class RepeatEntity$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.RepeatEntity> {

    private RepeatEntity repeatEntity;

    public RepeatEntity$$Parcelable(RepeatEntity repeatEntity) {
        this.repeatEntity = repeatEntity;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(repeatEntity, parcel, flags, new IdentityCollection());
    }

    public static void write(RepeatEntity repeatEntity, Parcel parcel,
            int flags, IdentityCollection context) {
        // getKey gives -1 for an instance not yet recorded. Any other value means the instance was
        // written earlier in this pass, so only its identity goes out, and read resolves it to the
        // shared instance.
        int identity = context.getKey(repeatEntity);
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }

        identity = context.put(repeatEntity);
        parcel.writeInt(identity);
        parcel.writeSerializable(repeatEntity.getEndDate());

        parcel.writeInt(repeatEntity.getEndType());

        // The day list is written as a count followed by each string, or as -1 for null. For
        // example, [MO, WE] becomes 2, MO, WE. The getter replaces a null list with an empty one,
        // so a missing list goes out here as count 0.
        if (repeatEntity.getSelectDays() == null) {
            parcel.writeInt(-1);
        }
        else {
            parcel.writeInt(repeatEntity.getSelectDays().size());
            for (String element : repeatEntity.getSelectDays()) {
                parcel.writeString(element);
            }
        }
        parcel.writeInt(repeatEntity.getFreqType());
        // getInterval reports 1 for any stored value of zero or less, so a stored 0 travels as 1.
        parcel.writeInt(repeatEntity.getInterval());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public RepeatEntity getParcel() {
        return repeatEntity;
    }

    public static final Parcelable.Creator<RepeatEntity$$Parcelable> CREATOR
            = new Parcelable.Creator<RepeatEntity$$Parcelable>() {
        @Override
        public RepeatEntity$$Parcelable createFromParcel(Parcel parcel) {
            return new RepeatEntity$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public RepeatEntity$$Parcelable[] newArray(int size) {
            return new RepeatEntity$$Parcelable[size];
        }
    };

    public static RepeatEntity read(Parcel parcel,
            IdentityCollection context) {
        int identity = parcel.readInt();
        if (context.containsKey(identity)) {
            if (context.isReserved(identity)) {
                throw new ParcelerRuntimeException(
                        "An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (RepeatEntity) context.get(identity);
        }
        // The new instance is registered under a reserved id before its fields are read, then
        // under the parcel's identity once complete. Later references to that identity in the same
        // pass therefore return this object.
        int id = context.reserve();
        RepeatEntity repeatEntity = new RepeatEntity();
        context.put(id, repeatEntity);

        repeatEntity.setEndDate((Date) parcel.readSerializable());
        repeatEntity.setEndType(parcel.readInt());

        int size = parcel.readInt();
        java.util.List selectDays = size < 0 ? null : new java.util.ArrayList(size);
        for (int i = 0; i < size; i++) {
            selectDays.add(parcel.readString());
        }
        repeatEntity.setSelectDays(selectDays);

        repeatEntity.setFreqType(parcel.readInt());
        repeatEntity.setInterval(parcel.readInt());
        context.put(identity, repeatEntity);
        return repeatEntity;
    }

}
