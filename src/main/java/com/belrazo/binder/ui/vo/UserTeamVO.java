package com.belrazo.binder.ui.vo;

import app.model.UserTeam;

import org.parceler.Parcel;

@Parcel
public class UserTeamVO extends EntityVO {
    /**
     * Key under which this VO is passed around; renaming it breaks any caller that looks the VO up
     * by this string.
     */
    public static final String NAME = "UserTeamVO";

    /**
     * Create a {@link UserTeamVO} from a {@link UserTeam}
     *
     * @param user the user team.
     * @return the created {@link UserTeamVO} instance.
     */
    public static UserTeamVO from(UserTeam user) {
        UserTeamVO vo = new UserTeamVO();
        vo.setObjectId(user.getObjectId());
        // Only the two ids are kept, so the VO stays a reference to the team rather than a
        // snapshot of it.
        vo.setItemId(user.getId());
        return vo;
    }

    public void copyFrom(UserTeam user) {
        setObjectId(user.getObjectId());
        setItemId(user.getId());
    }

    /**
     * Convert  a {@link UserTeamVO} to {@link UserTeam}
     *
     * @return the user team.
     */
    public UserTeam toUserTeam() {
        // The team is rebuilt with ids only; every other field keeps the default set by the no-arg
        // constructor.
        UserTeam user = new UserTeam();
        user.setId(getItemId());
        user.setObjectId(getObjectId());
        return user;
    }
}
