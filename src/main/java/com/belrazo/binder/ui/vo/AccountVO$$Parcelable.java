/*
 * Carries an AccountVO across Android parcels. It writes an integer identity and then the item id
 * and object id as strings, and rebuilds a new AccountVO from the same layout. writeToParcel and
 * CREATOR each start a fresh IdentityCollection, so identities are shared only within one
 * top-level write or read. The static write and read can take a shared context, so an instance
 * that appears twice is written once and comes back as one object.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountVO$$Parcelable implements Parcelable, ParcelWrapper<AccountVO> {

	private AccountVO accountVO;

	public AccountVO$$Parcelable(AccountVO vo) {
		accountVO = vo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		write(accountVO, parcel, flags, new IdentityCollection());
	}

	@Override
	public AccountVO getParcel() {
		return accountVO;
	}

	/**
	 * If the instance already has a key in the context, only that int is written. Otherwise a new
	 * key is assigned and followed by itemId and then objectId, the order read expects.
	 */
	public static void write(AccountVO accountVO, Parcel parcel, int flags, IdentityCollection context) {
		int identity = context.getKey(accountVO);
		if (identity != -1) {
			parcel.writeInt(identity);
		} else {
			int nextId = context.put(accountVO);
			parcel.writeInt(nextId);
			parcel.writeString(accountVO.getItemId());
			parcel.writeString(accountVO.getObjectId());
		}
	}

    /**
     * A known id returns the earlier instance, and a known id still marked reserved ends reading
     * with an exception. Otherwise the strings are read itemId first; swapping the two reads would
     * silently exchange the ids.
     */
    public static AccountVO read(Parcel parcel, IdentityCollection context) {
        int id = parcel.readInt();
        if (context.containsKey(id)) {
            if (context.isReserved(id)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (AccountVO) context.get(id);
        }
        int identity = context.reserve();
        AccountVO accountVO = new AccountVO();
        context.put(identity, accountVO);
        accountVO.setItemId(parcel.readString());
        accountVO.setObjectId(parcel.readString());
        context.put(id, accountVO);
        return accountVO;
    }

    public static final Parcelable.Creator<AccountVO$$Parcelable> CREATOR = new Parcelable.Creator<AccountVO$$Parcelable>() {

        @Override
        public AccountVO$$Parcelable createFromParcel(Parcel parcel) {
            AccountVO accountVO = AccountVO$$Parcelable.read(parcel, new IdentityCollection());
            return new AccountVO$$Parcelable(accountVO);
        }

        @Override
        public AccountVO$$Parcelable[] newArray(int size) {
            return new AccountVO$$Parcelable[size];
        }
    };
}
