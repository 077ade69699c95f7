/*
 * Moves a BizGroupMemberVO through an Android Parcel as an int id followed by its item id and
 * object id strings. The static write and read methods share an IdentityCollection for one pass.
 * An instance already written is sent again as its id only, and on read that id returns the object
 * built earlier. Each top-level call, writeToParcel or CREATOR, starts with an empty collection.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class BizGroupMemberVO$$Parcelable
    implements Parcelable, ParcelWrapper<BizGroupMemberVO>
{

    public BizGroupMemberVO$$Parcelable(BizGroupMemberVO bizgroupmembervo)
    {
        vo = bizgroupmembervo;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static BizGroupMemberVO read(Parcel parcel, IdentityCollection parcelcontext)
    {
        BizGroupMemberVO bizgroupmembervo;
        int i = parcel.readInt();
        // A known id is either a finished instance or one still being built (a loop)
        if (parcelcontext.containsKey(i))
        {
            if (parcelcontext.isReserved(i))
            {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else
            {
                return (BizGroupMemberVO)parcelcontext.get(i);
            }
        }
        // Storing the new object in a reserved slot before reading its fields, then under the
        // parcel id, lets later references to that id in this pass return it.
        int j = parcelcontext.reserve();
        bizgroupmembervo = new BizGroupMemberVO();
        parcelcontext.put(j, bizgroupmembervo);
        // The two strings come in the order write sends them: item id, then object id.
        bizgroupmembervo.setItemId(parcel.readString());
        bizgroupmembervo.setObjectId(parcel.readString());
        parcelcontext.put(i, bizgroupmembervo);
        return bizgroupmembervo;
    }

    public static void write(BizGroupMemberVO bizgroupmembervo, Parcel parcel, int i, IdentityCollection parcelcontext)
    {
        int j = parcelcontext.getKey(bizgroupmembervo);
        if (j != -1)
        {
            parcel.writeInt(j);
            return;
        }
        // put records the instance and returns its id, which precedes the two strings.
        int k = parcelcontext.put(bizgroupmembervo);
        parcel.writeInt(k);
        parcel.writeString(bizgroupmembervo.getItemId());
        parcel.writeString(bizgroupmembervo.getObjectId());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        write(vo, parcel, i, new IdentityCollection());
    }

    @Override
    public BizGroupMemberVO getParcel()
    {
        return vo;
    }

    public static final Parcelable.Creator<BizGroupMemberVO$$Parcelable> CREATOR = new Parcelable.Creator<BizGroupMemberVO$$Parcelable>() {

        @Override
        public BizGroupMemberVO$$Parcelable createFromParcel(Parcel parcel)
        {
            // Reads with a fresh collection and wraps the rebuilt instance.
            return new BizGroupMemberVO$$Parcelable(BizGroupMemberVO$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public BizGroupMemberVO$$Parcelable[] newArray(int i)
        {
            return new BizGroupMemberVO$$Parcelable[i];
        }
    };

    private BizGroupMemberVO vo;

}
