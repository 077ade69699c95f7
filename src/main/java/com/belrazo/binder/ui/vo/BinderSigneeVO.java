/*
 * Holds a SigningTask's object id and id, as object id and item id, filled by copyFrom and rebuilt
 * into a new SigningTask by toBinderSignee.
 */
package com.belrazo.binder.ui.vo;

import app.model.SigningTask;

import org.parceler.Parcel;

@Parcel
public class BinderSigneeVO extends EntityVO {

	public static final String NAME = "BinderSigneeVO";

	public BinderSigneeVO() {
	}

	public void copyFrom(SigningTask o) {
		setObjectId(o.getObjectId());
		setItemId(o.getId());
	}

	public SigningTask toBinderSignee() {
		SigningTask binderSignee = new SigningTask();
		binderSignee.setId(this.getItemId());
		binderSignee.setObjectId(this.getObjectId());
		return binderSignee;
	}
}
