package com.belrazo.binder.ui.vo;

import app.model.UserRelation;

import org.parceler.Parcel;

@Parcel
public class UserRelationVO extends EntityVO {
    /**
     * Key under which this VO is passed around; renaming it breaks any caller that looks the VO up
     * by this string.
     */
    public static final String NAME = "UserRelationVO";

    /**
     * Create a {@link UserRelationVO} from a {@link UserRelation}
     *
     * @param user the user relation.
     * @return the created {@link UserRelationVO} instance.
     */
    public static UserRelationVO from(UserRelation user) {
        UserRelationVO vo = new UserRelationVO();
        // Only the two ids are copied, so the VO stays a lightweight reference and not a snapshot
        // of the relation.
        vo.setObjectId(user.getObjectId());
        vo.setItemId(user.getId());
        return vo;
    }

    public void copyFrom(UserRelation user) {
        setObjectId(user.getObjectId());
        setItemId(user.getId());
    }

    /**
     * Convert  a {@link UserRelationVO} to {@link UserRelation}
     *
     * @return the user relation.
     */
    public UserRelation toUserRelation() {
        // Builds a new relation from the ids alone; the other fields stay at whatever that
        // constructor gives them.
        UserRelation user = new UserRelation(getObjectId(), getItemId());
        return user;
    }
}
