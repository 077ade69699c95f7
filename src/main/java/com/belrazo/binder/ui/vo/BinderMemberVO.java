/*
 * Maps a BoardUserGroup to and from its parcelable VO through its object id and id. It can fill a
 * new VO via from, refill an existing one via copyFrom, or build a new BoardUserGroup via
 * toBinderMember.
 */
package com.belrazo.binder.ui.vo;

import app.model.BoardUserGroup;

import org.parceler.Parcel;

@Parcel
public class BinderMemberVO extends EntityVO {

    public static final String NAME = "BinderMemberVO";

    /**
     * Performs the same copy as copyFrom, but on a new VO, for callers that have no instance yet.
     */
    public static BinderMemberVO from(BoardUserGroup userGroup) {
        BinderMemberVO vo = new BinderMemberVO();
        vo.setObjectId(userGroup.getObjectId());
        vo.setItemId(userGroup.getId());
        return vo;
    }

    public void copyFrom(BoardUserGroup userGroup) {
        setObjectId(userGroup.getObjectId());
        setItemId(userGroup.getId());
    }

    /**
     * The super getters read the same inherited fields as plain calls would, since this class
     * overrides neither getter.
     */
    public BoardUserGroup toBinderMember() {
        BoardUserGroup userGroup = new BoardUserGroup();
        userGroup.setId(super.getItemId());
        userGroup.setObjectId(super.getObjectId());
        return userGroup;
    }
}
