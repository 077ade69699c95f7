/*
 * Holds a NamedEntity's object id and id, as object id and item id, and converts both ways.
 */
package com.belrazo.binder.ui.vo;

import app.model.NamedEntity;

import org.parceler.Parcel;

@Parcel
public class BizGroupUnitVO extends EntityVO {

	public static final String NAME = "BizGroupUnitVO";

	public BizGroupUnitVO() {

	}

	public void copyFrom(NamedEntity o) {
		setObjectId(o.getObjectId());
		setItemId(o.getId());
	}

	public NamedEntity toBizGroupUnit() {
		NamedEntity o = new NamedEntity();
		o.setObjectId(getObjectId());
		o.setId(getItemId());
		return o;
	}
}
