/*
 * Maps a Board to and from its parcelable VO. Besides the inherited ids, it keeps an inner object
 * id that from and copyFrom both set to the board's object id.
 */
package com.belrazo.binder.ui.vo;

import app.model.Board;

import org.parceler.Parcel;

@Parcel
public class BinderObjectVO extends EntityVO {

    public static final String NAME = "BinderObjectVO";

    /**
     * Matches objectId after from or copyFrom, unless it is changed later through
     * setInnerObjectId.
     */
    private String mInnerObjectId;

    public static BinderObjectVO from(Board board) {
        BinderObjectVO vo = new BinderObjectVO();
        vo.setObjectId(board.getObjectId());
        vo.setItemId(board.getId());
        vo.setInnerObjectId(board.getObjectId());
        return vo;
    }

    public void copyFrom(Board board) {
        setObjectId(board.getObjectId());
        setItemId(board.getId());
        setInnerObjectId(board.getObjectId());
    }

    public String getInnerObjectId() {
        return mInnerObjectId;
    }

    public void setInnerObjectId(String mInnerObjectId) {
        this.mInnerObjectId = mInnerObjectId;
    }

    /**
     * The returned Board receives objectId and itemId only; mInnerObjectId is not written to it.
     */
    public Board toBinderObject() {
        Board board = new Board();
        board.setObjectId(getObjectId());
        board.setId(getItemId());
        return board;
    }
}
