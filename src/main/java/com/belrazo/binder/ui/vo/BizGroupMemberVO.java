/*
 * Holds a BizGroupMember's object id and id, as object id and item id, filled by copyFrom and
 * rebuilt into a new BizGroupMember by toBizGroupMember.
 */
package com.belrazo.binder.ui.vo;

import app.model.BizGroupMember;

import org.parceler.Parcel;

@Parcel
public class BizGroupMemberVO extends EntityVO {

	public static final String NAME = "BizGroupMemberVO";

	public BizGroupMemberVO() {

	}

	public void copyFrom(BizGroupMember o) {
		setObjectId(o.getObjectId());
		setItemId(o.getId());
	}

	public BizGroupMember toBizGroupMember() {
		BizGroupMember o = new BizGroupMember();
		o.setObjectId(getObjectId());
		o.setId(getItemId());
		return o;
	}
}
