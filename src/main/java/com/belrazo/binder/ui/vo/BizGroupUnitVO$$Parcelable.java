/*
 * Serializes a BizGroupUnitVO into an Android Parcel as an int id followed by the item id and
 * object id strings, and reads it back. An IdentityCollection scoped to one pass lets write send
 * only the id for an instance already recorded, and lets read return the object already built for
 * that id. CREATOR and writeToParcel each open a fresh collection.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class BizGroupUnitVO$$Parcelable
    implements Parcelable, ParcelWrapper<BizGroupUnitVO>
{

    public BizGroupUnitVO$$Parcelable(BizGroupUnitVO bizgroupunitvo)
    {
        vo = bizgroupunitvo;
    }

    @Override
    public int describeContents()
    {
        // Returns zero because no file descriptors are written.
        return 0;
    }

    public static BizGroupUnitVO read(Parcel parcel, IdentityCollection parcelcontext)
    {
        BizGroupUnitVO bizgroupunitvo;
        // The id decides whether this is a new object with two strings after it or a
        // back-reference with nothing after it.
        int i = parcel.readInt();
        // A known id is either a finished instance or one still being built (a loop)
        if (parcelcontext.containsKey(i))
        {
            if (parcelcontext.isReserved(i))
            {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else
            {
                return (BizGroupUnitVO)parcelcontext.get(i);
            }
        }
        // The reserved slot holds the object while its fields are read, and the later put under
        // the parcel id makes that id resolve to it.
        int j = parcelcontext.reserve();
        bizgroupunitvo = new BizGroupUnitVO();
        parcelcontext.put(j, bizgroupunitvo);
        bizgroupunitvo.setItemId(parcel.readString());
        bizgroupunitvo.setObjectId(parcel.readString());
        parcelcontext.put(i, bizgroupunitvo);
        return bizgroupunitvo;
    }

    public static void write(BizGroupUnitVO bizgroupunitvo, Parcel parcel, int i, IdentityCollection parcelcontext)
    {
        // -1 means not yet written in this pass; any other value is written alone as a
        // back-reference.
        int j = parcelcontext.getKey(bizgroupunitvo);
        if (j != -1)
        {
            parcel.writeInt(j);
            return;
        }
        int k = parcelcontext.put(bizgroupunitvo);
        parcel.writeInt(k);
        parcel.writeString(bizgroupunitvo.getItemId());
        parcel.writeString(bizgroupunitvo.getObjectId());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        write(vo, parcel, i, new IdentityCollection());
    }

    @Override
    public BizGroupUnitVO getParcel()
    {
        return vo;
    }

    public static final Parcelable.Creator<BizGroupUnitVO$$Parcelable> CREATOR = new Parcelable.Creator<BizGroupUnitVO$$Parcelable>() {

        @Override
        public BizGroupUnitVO$$Parcelable createFromParcel(Parcel parcel)
        {
            return new BizGroupUnitVO$$Parcelable(BizGroupUnitVO$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public BizGroupUnitVO$$Parcelable[] newArray(int i)
        {
            return new BizGroupUnitVO$$Parcelable[i];
        }
    };

    private BizGroupUnitVO vo;

}
