/*
 * Maps an Activity2 to and from its parcelable VO, carrying only the object id and the id.
 * toBinderFlow returns a new Activity2 on each call.
 */
package com.belrazo.binder.ui.vo;

import app.model.Activity2;

import org.parceler.Parcel;

@Parcel
public class BinderFlowVO extends EntityVO {

    public static final String NAME = "BinderFlowVO";

    public void copyFrom(Activity2 flow) {
        setObjectId(flow.getObjectId());
        setItemId(flow.getId());
    }

    public Activity2 toBinderFlow() {
        Activity2 flow = new Activity2();
        flow.setObjectId(getObjectId());
        flow.setId(getItemId());
        return flow;
    }
}
