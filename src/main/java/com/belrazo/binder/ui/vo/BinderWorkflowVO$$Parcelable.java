/*
 * Encodes a BinderWorkflowVO into an Android Parcel as an int id, then its item id and object id
 * strings, and decodes it back. One IdentityCollection per pass makes a repeated instance cost
 * only its id on write and come back as the same object on read. writeToParcel and CREATOR are the
 * top-level entry points, and each starts its own collection.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class BinderWorkflowVO$$Parcelable
    implements Parcelable, ParcelWrapper<BinderWorkflowVO>
{

    public BinderWorkflowVO$$Parcelable(BinderWorkflowVO binderworkflowvo)
    {
        vo = binderworkflowvo;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static BinderWorkflowVO read(Parcel parcel, IdentityCollection parcelcontext)
    {
        BinderWorkflowVO binderworkflowvo;
        // A fresh id is followed by two strings; an id already in the collection has nothing after
        // it.
        int i = parcel.readInt();
        // A known id is either a finished instance or one still being built (a loop)
        if (parcelcontext.containsKey(i))
        {
            if (parcelcontext.isReserved(i))
            {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else
            {
                return (BinderWorkflowVO)parcelcontext.get(i);
            }
        }
        // The reserved slot holds the object while its strings are read, and the later put under
        // the parcel id makes that id resolve to this object.
        int j = parcelcontext.reserve();
        binderworkflowvo = new BinderWorkflowVO();
        parcelcontext.put(j, binderworkflowvo);
        binderworkflowvo.setItemId(parcel.readString());
        binderworkflowvo.setObjectId(parcel.readString());
        parcelcontext.put(i, binderworkflowvo);
        return binderworkflowvo;
    }

    public static void write(BinderWorkflowVO binderworkflowvo, Parcel parcel, int i, IdentityCollection parcelcontext)
    {
        // getKey returns -1 only for an instance not yet recorded in this collection; a known
        // instance is written as its id alone.
        int j = parcelcontext.getKey(binderworkflowvo);
        if (j != -1)
        {
            parcel.writeInt(j);
            return;
        }
        int k = parcelcontext.put(binderworkflowvo);
        parcel.writeInt(k);
        parcel.writeString(binderworkflowvo.getItemId());
        parcel.writeString(binderworkflowvo.getObjectId());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        write(vo, parcel, i, new IdentityCollection());
    }

    @Override
    public BinderWorkflowVO getParcel()
    {
        // Returns the same reference given to the constructor, not a copy.
        return vo;
    }

    public static final Parcelable.Creator<BinderWorkflowVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderWorkflowVO$$Parcelable>() {

        @Override
        public BinderWorkflowVO$$Parcelable createFromParcel(Parcel parcel)
        {
            return new BinderWorkflowVO$$Parcelable(BinderWorkflowVO$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public BinderWorkflowVO$$Parcelable[] newArray(int i)
        {
            // Returns an array of nulls of the requested length.
            return new BinderWorkflowVO$$Parcelable[i];
        }
    };

    private BinderWorkflowVO vo;

}
