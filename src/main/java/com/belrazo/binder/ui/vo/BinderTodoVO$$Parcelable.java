/*
 * Flattens a BinderTodoVO into an Android Parcel and rebuilds it, as an int id followed by the
 * item id and object id strings. The write and read pair keep an IdentityCollection for the pass,
 * so the same instance written twice costs only its id the second time and reads back as one
 * shared object. The wrapper holds one instance for the platform's Parcelable calls.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class BinderTodoVO$$Parcelable
    implements Parcelable, ParcelWrapper<BinderTodoVO>
{

    public BinderTodoVO$$Parcelable(BinderTodoVO todovo)
    {
        vo = todovo;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static BinderTodoVO read(Parcel parcel, IdentityCollection parcelcontext)
    {
        BinderTodoVO todovo;
        int i = parcel.readInt();
        // A known id is either a finished instance or one still being built (a loop)
        if (parcelcontext.containsKey(i))
        {
            if (parcelcontext.isReserved(i))
            {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else
            {
                return (BinderTodoVO)parcelcontext.get(i);
            }
        }
        // The reserved slot holds the new object while its two strings are read, and the final put
        // under the parcel id lets later ids in this pass resolve to it.
        int j = parcelcontext.reserve();
        todovo = new BinderTodoVO();
        parcelcontext.put(j, todovo);
        todovo.setItemId(parcel.readString());
        todovo.setObjectId(parcel.readString());
        parcelcontext.put(i, todovo);
        return todovo;
    }

    public static void write(BinderTodoVO todovo, Parcel parcel, int i, IdentityCollection parcelcontext)
    {
        // -1 means this instance has not been written in this pass, so it gets a new id and its
        // strings; otherwise only the known id is written.
        int j = parcelcontext.getKey(todovo);
        if (j != -1)
        {
            parcel.writeInt(j);
            return;
        }
        int k = parcelcontext.put(todovo);
        parcel.writeInt(k);
        parcel.writeString(todovo.getItemId());
        parcel.writeString(todovo.getObjectId());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        // The new IdentityCollection means identity sharing covers only what this single call
        // writes.
        write(vo, parcel, i, new IdentityCollection());
    }

    @Override
    public BinderTodoVO getParcel()
    {
        return vo;
    }

    public static final Parcelable.Creator<BinderTodoVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderTodoVO$$Parcelable>() {

        @Override
        public BinderTodoVO$$Parcelable createFromParcel(Parcel parcel)
        {
            return new BinderTodoVO$$Parcelable(BinderTodoVO$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public BinderTodoVO$$Parcelable[] newArray(int i)
        {
            return new BinderTodoVO$$Parcelable[i];
        }
    };

    private BinderTodoVO vo;

}
