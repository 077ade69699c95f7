/*
 * Writes a BinderSigneeVO into an Android Parcel and reads it back, as an int id followed by the
 * item id and object id strings. Within one pass an IdentityCollection maps ids to instances.
 * write emits just the id for an instance it has already recorded, and read returns the instance
 * already built for that id. Each top-level entry point, writeToParcel or CREATOR, creates its own
 * collection.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class BinderSigneeVO$$Parcelable
    implements Parcelable, ParcelWrapper<BinderSigneeVO>
{

    public BinderSigneeVO$$Parcelable(BinderSigneeVO signeevo)
    {
        vo = signeevo;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static BinderSigneeVO read(Parcel parcel, IdentityCollection parcelcontext)
    {
        BinderSigneeVO signeevo;
        // The leading int is either a fresh id followed by two strings, or a back-reference to an
        // instance read earlier in this pass.
        int i = parcel.readInt();
        // A known id is either a finished instance or one still being built (a loop)
        if (parcelcontext.containsKey(i))
        {
            if (parcelcontext.isReserved(i))
            {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else
            {
                return (BinderSigneeVO)parcelcontext.get(i);
            }
        }
        int j = parcelcontext.reserve();
        signeevo = new BinderSigneeVO();
        // The instance is stored in the reserved slot before its fields are read, then under the
        // parcel id, so later references to that id return this object.
        parcelcontext.put(j, signeevo);
        signeevo.setItemId(parcel.readString());
        signeevo.setObjectId(parcel.readString());
        parcelcontext.put(i, signeevo);
        return signeevo;
    }

    public static void write(BinderSigneeVO signeevo, Parcel parcel, int i, IdentityCollection parcelcontext)
    {
        int j = parcelcontext.getKey(signeevo);
        if (j != -1)
        {
            parcel.writeInt(j);
            return;
        }
        // put records the instance and returns its id, which goes out before the two strings in
        // the order read expects.
        int k = parcelcontext.put(signeevo);
        parcel.writeInt(k);
        parcel.writeString(signeevo.getItemId());
        parcel.writeString(signeevo.getObjectId());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        write(vo, parcel, i, new IdentityCollection());
    }

    @Override
    public BinderSigneeVO getParcel()
    {
        return vo;
    }

    public static final Parcelable.Creator<BinderSigneeVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderSigneeVO$$Parcelable>() {

        @Override
        public BinderSigneeVO$$Parcelable createFromParcel(Parcel parcel)
        {
            return new BinderSigneeVO$$Parcelable(BinderSigneeVO$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public BinderSigneeVO$$Parcelable[] newArray(int i)
        {
            return new BinderSigneeVO$$Parcelable[i];
        }
    };

    private BinderSigneeVO vo;

}
