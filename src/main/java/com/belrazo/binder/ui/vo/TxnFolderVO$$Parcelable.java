package com.belrazo.binder.ui.vo;

import ParcelHelper.ParcelContext;
import ParcelHelper.ParcelWrapper;
import ParcelHelper.ParcelException;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper for TxnFolderVO; read must mirror the item id, object id order used by write.
 */
public class TxnFolderVO$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.TxnFolderVO> {

    private TxnFolderVO txnFolderVO;

    public TxnFolderVO$$Parcelable(TxnFolderVO txnFolderVO) {
        this.txnFolderVO = txnFolderVO;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(txnFolderVO, parcel, flags, new ParcelContext());
    }

    public static void write(TxnFolderVO txnFolderVO, Parcel parcel,
            int flags, ParcelContext context) {
        // Already-written objects become a single id so identity survives the round trip.
        int identity = context.findId(txnFolderVO);
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }

        identity = context.register(txnFolderVO);
        parcel.writeInt(identity);
        // Field order here must match the order read consumes them.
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
            return new TxnFolderVO$$Parcelable(read(parcel, new ParcelContext()));
        }

        @Override
        public TxnFolderVO$$Parcelable[] newArray(int size) {
            return new TxnFolderVO$$Parcelable[size];
        }
    };

    /**
     * The first int tells whether this is a back-reference or a new instance to build.
     */
    public static TxnFolderVO read(Parcel parcel,
            ParcelContext context) {
        int identity = parcel.readInt();
        if (context.hasInstance(identity)) {
            if (context.isInstanceLoop(identity)) {
                throw new ParcelException(
                        "An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (TxnFolderVO) context.getInstance(identity);
        }
        int id = context.nextId();
        TxnFolderVO txnFolderVO = new TxnFolderVO();
        // Registered before its fields are read so references back to it can resolve.
        context.putInstance(id, txnFolderVO);

        txnFolderVO.setItemId(parcel.readString());
        txnFolderVO.setObjectId(parcel.readString());
        // Also keyed by the stream id for later back-references.
        context.putInstance(identity, txnFolderVO);
        return txnFolderVO;
    }

}
