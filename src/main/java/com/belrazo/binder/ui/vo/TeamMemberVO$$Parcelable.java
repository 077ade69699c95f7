/*
 * Lets a TeamMemberVO travel in an Android Parcel through the wrapper Parceler expects. Each
 * object is written as an identity int followed by item id, then object id, and read must consume
 * them in that same order. Each writeToParcel or createFromParcel call uses a fresh
 * IdentityCollection, scoping identities to one pass. An instance met twice is therefore
 * serialized once and restored as one shared object.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class TeamMemberVO$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.TeamMemberVO> {

    private TeamMemberVO teamMemberVO;

    public TeamMemberVO$$Parcelable(TeamMemberVO teamMemberVO) {
        this.teamMemberVO = teamMemberVO;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(teamMemberVO, parcel, flags, new IdentityCollection());
    }

    public static void write(TeamMemberVO teamMemberVO, Parcel parcel,
            int flags, IdentityCollection context) {
        // -1 marks an instance not yet seen in this pass; otherwise only the existing identity is
        // written.
        int identity = context.getKey(teamMemberVO);
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }

        identity = context.put(teamMemberVO);
        parcel.writeInt(identity);
        parcel.writeString(teamMemberVO.getItemId());
        parcel.writeString(teamMemberVO.getObjectId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public TeamMemberVO getParcel() {
        return teamMemberVO;
    }

    public static final Parcelable.Creator<TeamMemberVO$$Parcelable> CREATOR
            = new Parcelable.Creator<TeamMemberVO$$Parcelable>() {
        @Override
        public TeamMemberVO$$Parcelable createFromParcel(Parcel parcel) {
            return new TeamMemberVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public TeamMemberVO$$Parcelable[] newArray(int size) {
            return new TeamMemberVO$$Parcelable[size];
        }
    };

    public static TeamMemberVO read(Parcel parcel,
            IdentityCollection context) {
        int identity = parcel.readInt();
        // A known identity that is still reserved means its object is mid-construction, and this
        // code reports that as an instance loop instead of returning the object.
        if (context.containsKey(identity)) {
            if (context.isReserved(identity)) {
                throw new ParcelerRuntimeException(
                        "An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (TeamMemberVO) context.get(identity);
        }
        // The object is registered under a reserved id before its fields are read, then under the
        // parcel's identity at the end.
        int id = context.reserve();
        TeamMemberVO teamMemberVO = new TeamMemberVO();
        context.put(id, teamMemberVO);

        teamMemberVO.setItemId(parcel.readString());
        teamMemberVO.setObjectId(parcel.readString());
        context.put(identity, teamMemberVO);
        return teamMemberVO;
    }

}
