/*
 * Carries a User's object id and id as a parcelable value, with a static factory, an in-place copy
 * and a conversion back to a new User.
 */
package com.belrazo.binder.ui.vo;

import app.model.User;

import org.parceler.Parcel;

@Parcel
public class UserObjectVO extends EntityVO {
    public static final String NAME = "UserObjectVO";

    public static UserObjectVO from(User user) {
        UserObjectVO from = new UserObjectVO();
        from.setObjectId(user.getObjectId());
        from.setItemId(user.getId());
        return from;
    }

    public void copyFrom(User userObject) {
        setObjectId(userObject.getObjectId());
        setItemId(userObject.getId());
    }

    /**
     * Only the two ids are set on the returned User.
     */
    public User toUserObject() {
        User obj = new User();
        obj.setId(getItemId());
        obj.setObjectId(getObjectId());
        return obj;
    }
}
