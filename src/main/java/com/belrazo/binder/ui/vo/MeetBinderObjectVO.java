/*
 * Maps a MeetEntity to and from a parcelable value by its objectId alone.
 */
package com.belrazo.binder.ui.vo;

import app.model.MeetEntity;

import org.parceler.Parcel;

@Parcel
public class MeetBinderObjectVO extends EntityVO {
    public static final String KEY = "MeetBinderObjectVO";

    /**
     * Only the objectId is copied, so itemId stays null.
     */
    public static MeetBinderObjectVO copyFrom(MeetEntity meetBinderObject) {
        MeetBinderObjectVO param = new MeetBinderObjectVO();
        param.setObjectId(meetBinderObject.getObjectId());
        return param;
    }

    public MeetEntity toMeetBinderObject() {
        return new MeetEntity(getObjectId());
    }
}
