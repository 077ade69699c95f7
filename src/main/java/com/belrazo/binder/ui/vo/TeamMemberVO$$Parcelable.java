package com.belrazo.binder.ui.vo;

import ParcelHelper.ParcelContext;
import ParcelHelper.ParcelWrapper;
import ParcelHelper.ParcelException;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper for TeamMemberVO; write and read must keep the item id, object id order in
 * step.
 */
public class TeamMemberVO$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.TeamMemberVO> {

    private TeamMemberVO teamMemberVO;

    public TeamMemberVO$$Parcelable(TeamMemberVO teamMemberVO) {
        this.teamMemberVO = teamMemberVO;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(teamMemberVO, parcel, flags, new ParcelContext());
    }

    public static void write(TeamMemberVO teamMemberVO, Parcel parcel,
            int flags, ParcelContext context) {
        // Repeated objects in one context are written as their id alone, keeping shared references
        // shared after reading.
        int identity = context.findId(teamMemberVO);
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }

        identity = context.register(teamMemberVO);
        parcel.writeInt(identity);
        // Item id first, object id second; read relies on this order.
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
            return new TeamMemberVO$$Parcelable(read(parcel, new ParcelContext()));
        }

        @Override
        public TeamMemberVO$$Parcelable[] newArray(int size) {
            return new TeamMemberVO$$Parcelable[size];
        }
    };

    /**
     * The leading int is either a back-reference or the id of a new instance to build.
     */
    public static TeamMemberVO read(Parcel parcel,
            ParcelContext context) {
        int identity = parcel.readInt();
        if (context.hasInstance(identity)) {
            if (context.isInstanceLoop(identity)) {
                throw new ParcelException(
                        "An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (TeamMemberVO) context.getInstance(identity);
        }
        int id = context.nextId();
        TeamMemberVO teamMemberVO = new TeamMemberVO();
        // Registered before reading fields so any reference back to it can resolve mid-read.
        context.putInstance(id, teamMemberVO);

        teamMemberVO.setItemId(parcel.readString());
        teamMemberVO.setObjectId(parcel.readString());
        // Also maps the stream id to this instance for later back-references.
        context.putInstance(identity, teamMemberVO);
        return teamMemberVO;
    }

}
