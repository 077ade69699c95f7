/*
 * Holds a BinderPage's object id and id, as object id and item id, filled by copyFrom and turned
 * back into a new BinderPage by toBinderPage.
 */
package com.belrazo.binder.ui.vo;

import app.model.BinderPage;

import org.parceler.Parcel;

@Parcel
public class BinderPageVO extends EntityVO {

	public static final String NAME = "BinderPageVO";

	public BinderPageVO() {
	}

	public void copyFrom(BinderPage o) {
		setObjectId(o.getObjectId());
		setItemId(o.getId());
	}

	public BinderPage toBinderPage() {
		BinderPage binderPage = new BinderPage();
		binderPage.setObjectId(getObjectId());
		binderPage.setId(getItemId());
		return binderPage;
	}
}
