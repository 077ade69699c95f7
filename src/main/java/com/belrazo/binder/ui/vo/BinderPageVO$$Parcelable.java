/*
 * Carries a BinderPageVO across an Android Parcel as an int id followed by its item id and object
 * id strings. The static write and read calls share one IdentityCollection per pass. An instance
 * seen again in the same pass is written as its id alone and is read back as the same object.
 * writeToParcel and CREATOR each start a fresh collection.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class BinderPageVO$$Parcelable
    implements Parcelable, ParcelWrapper<BinderPageVO>
{

    public BinderPageVO$$Parcelable(BinderPageVO binderpagevo)
    {
        vo = binderpagevo;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static BinderPageVO read(Parcel parcel, IdentityCollection parcelcontext)
    {
        BinderPageVO binderpagevo;
        int i = parcel.readInt();
        // A known id is either a finished instance or one still being built (a loop)
        if (parcelcontext.containsKey(i))
        {
            if (parcelcontext.isReserved(i))
            {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else
            {
                return (BinderPageVO)parcelcontext.get(i);
            }
        }
        // The object goes into a reserved slot before its strings are read, then is stored again
        // under the id taken from the parcel, so later back-references to that id return it.
        int j = parcelcontext.reserve();
        binderpagevo = new BinderPageVO();
        parcelcontext.put(j, binderpagevo);
        // Read order must match write: item id first, then object id.
        binderpagevo.setItemId(parcel.readString());
        binderpagevo.setObjectId(parcel.readString());
        parcelcontext.put(i, binderpagevo);
        return binderpagevo;
    }

    public static void write(BinderPageVO binderpagevo, Parcel parcel, int i, IdentityCollection parcelcontext)
    {
        // getKey gives -1 for an instance not yet recorded in this collection; any other value is
        // written alone as a back-reference, with no strings after it.
        int j = parcelcontext.getKey(binderpagevo);
        if (j != -1)
        {
            parcel.writeInt(j);
            return;
        }
        int k = parcelcontext.put(binderpagevo);
        parcel.writeInt(k);
        parcel.writeString(binderpagevo.getItemId());
        parcel.writeString(binderpagevo.getObjectId());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        write(vo, parcel, i, new IdentityCollection());
    }

    @Override
    public BinderPageVO getParcel()
    {
        return vo;
    }

    public static final Parcelable.Creator<BinderPageVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderPageVO$$Parcelable>() {

        @Override
        public BinderPageVO$$Parcelable createFromParcel(Parcel parcel)
        {
            return new BinderPageVO$$Parcelable(BinderPageVO$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public BinderPageVO$$Parcelable[] newArray(int i)
        {
            return new BinderPageVO$$Parcelable[i];
        }
    };

    private BinderPageVO vo;

}
