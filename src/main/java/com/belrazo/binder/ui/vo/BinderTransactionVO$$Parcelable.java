/*
 * Sends a BinderTransactionVO through an Android Parcel as an int id followed by its item id and
 * object id strings. An IdentityCollection scoped to one pass links ids to instances. write falls
 * back to the id alone for an instance it already recorded, and read hands back the instance
 * already built for such an id. CREATOR reads with a fresh collection, and writeToParcel writes
 * with one.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class BinderTransactionVO$$Parcelable
    implements Parcelable, ParcelWrapper<BinderTransactionVO>
{

    public BinderTransactionVO$$Parcelable(BinderTransactionVO transactionvo)
    {
        vo = transactionvo;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static BinderTransactionVO read(Parcel parcel, IdentityCollection parcelcontext)
    {
        BinderTransactionVO transactionvo;
        // This id is matched against instances already read in this pass before any new object is
        // built.
        int i = parcel.readInt();
        // A known id is either a finished instance or one still being built (a loop)
        if (parcelcontext.containsKey(i))
        {
            if (parcelcontext.isReserved(i))
            {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else
            {
                return (BinderTransactionVO)parcelcontext.get(i);
            }
        }
        // The object is placed in a reserved slot before its fields are read, then stored under
        // the parcel id, so later references to that id in this pass return it.
        int j = parcelcontext.reserve();
        transactionvo = new BinderTransactionVO();
        parcelcontext.put(j, transactionvo);
        // The two strings are read in the order write emits them: item id, then object id.
        transactionvo.setItemId(parcel.readString());
        transactionvo.setObjectId(parcel.readString());
        parcelcontext.put(i, transactionvo);
        return transactionvo;
    }

    public static void write(BinderTransactionVO transactionvo, Parcel parcel, int i, IdentityCollection parcelcontext)
    {
        int j = parcelcontext.getKey(transactionvo);
        if (j != -1)
        {
            parcel.writeInt(j);
            return;
        }
        // put registers the instance and returns the id that read will look up, written ahead of
        // the two strings.
        int k = parcelcontext.put(transactionvo);
        parcel.writeInt(k);
        parcel.writeString(transactionvo.getItemId());
        parcel.writeString(transactionvo.getObjectId());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        write(vo, parcel, i, new IdentityCollection());
    }

    @Override
    public BinderTransactionVO getParcel()
    {
        return vo;
    }

    public static final Parcelable.Creator<BinderTransactionVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderTransactionVO$$Parcelable>() {

        @Override
        public BinderTransactionVO$$Parcelable createFromParcel(Parcel parcel)
        {
            // Reading with a new collection matches writeToParcel, which also starts from an empty
            // one.
            return new BinderTransactionVO$$Parcelable(BinderTransactionVO$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public BinderTransactionVO$$Parcelable[] newArray(int i)
        {
            return new BinderTransactionVO$$Parcelable[i];
        }
    };

    private BinderTransactionVO vo;

}
