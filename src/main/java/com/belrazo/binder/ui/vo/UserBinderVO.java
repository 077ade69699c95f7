/*
 * Holds a UserBinder's object id and id as a parcelable value, with conversions both ways between
 * it and UserBinder.
 */
package com.belrazo.binder.ui.vo;

import app.model.UserBinder;

import org.parceler.Parcel;

@Parcel
public class UserBinderVO extends EntityVO {
    public static final String NAME = "UserBinderVO";

    public UserBinderVO() {
    }

    /**
     * Takes the object id first and the item id second, matching copyFrom's mapping.
     */
    public UserBinderVO(String binderObjectId, String binderId) {
        setObjectId(binderObjectId);
        setItemId(binderId);
    }

    public static UserBinderVO fromUserBinder(UserBinder userBinder) {
        UserBinderVO user = new UserBinderVO();
        user.copyFrom(userBinder);
        return user;
    }

    public void copyFrom(UserBinder userBinder) {
        setObjectId(userBinder.getObjectId());
        setItemId(userBinder.getId());
    }

    /**
     * Each call builds a new UserBinder carrying only the two ids.
     */
    public UserBinder toUserBinder() {
        UserBinder binder = new UserBinder();
        binder.setObjectId(getObjectId());
        binder.setId(getItemId());
        return binder;
    }
}
