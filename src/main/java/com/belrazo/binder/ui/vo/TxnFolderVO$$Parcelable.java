/*
 * Parcel wrapper for TxnFolderVO following Parceler's ParcelWrapper contract. write emits an
 * identity int, then the item id, then the object id, and read consumes the same three values in
 * the same order, so the two methods must change together. Both entry points create their own
 * IdentityCollection. A repeated reference within one parcel is therefore stored once and rebuilt
 * as the same instance.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class TxnFolderVO$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.TxnFolderVO> {

    private TxnFolderVO txnFolderVO;

    public TxnFolderVO$$Parcelable(TxnFolderVO txnFolderVO) {
        this.txnFolderVO = txnFolderVO;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(txnFolderVO, parcel, flags, new IdentityCollection());
    }

    public static void write(TxnFolderVO txnFolderVO, Parcel parcel,
            int flags, IdentityCollection context) {
        // An identity other than -1 says this folder was already written in this pass, so only the
        // reference goes out.
        int identity = context.getKey(txnFolderVO);
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }

        identity = context.put(txnFolderVO);
        parcel.writeInt(identity);
        parcel.writeString(txnFolderVO.getItemId());
        parcel.writeString(txnFolderVO.getObjectId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public TxnFolderVO getParcel() {
        return txnFolderVO;
    }

    public static final Parcelable.Creator<TxnFolderVO$$Parcelable> CREATOR
            = new Parcelable.Creator<TxnFolderVO$$Parcelable>() {
        @Override
        public TxnFolderVO$$Parcelable createFromParcel(Parcel parcel) {
            return new TxnFolderVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public TxnFolderVO$$Parcelable[] newArray(int size) {
            return new TxnFolderVO$$Parcelable[size];
        }
    };

    public static TxnFolderVO read(Parcel parcel,
            IdentityCollection context) {
        int identity = parcel.readInt();
        // A known identity returns the instance built earlier; one that is still reserved aborts
        // with a ParcelerRuntimeException.
        if (context.containsKey(identity)) {
            if (context.isReserved(identity)) {
                throw new ParcelerRuntimeException(
                        "An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (TxnFolderVO) context.get(identity);
        }
        // Placing the fresh object under a reserved id first, then under the parcel's identity,
        // lets lookups by that identity return it.
        int id = context.reserve();
        TxnFolderVO txnFolderVO = new TxnFolderVO();
        context.put(id, txnFolderVO);

        txnFolderVO.setItemId(parcel.readString());
        txnFolderVO.setObjectId(parcel.readString());
        context.put(identity, txnFolderVO);
        return txnFolderVO;
    }

}
