/*
 * Carries an OrgActor's id and object id as a parcelable value: copyFrom takes both from an actor,
 * and toTeamMember builds a new actor from them.
 */
package com.belrazo.binder.ui.vo;

import app.model.OrgActor;

import org.parceler.Parcel;

@Parcel
public class TeamMemberVO extends EntityVO {

    public void copyFrom(OrgActor orgActor) {
        setObjectId(orgActor.getObjectId());
        setItemId(orgActor.getId());
    }

    public OrgActor toTeamMember() {
        OrgActor orgActor = new OrgActor();
        orgActor.setId(getItemId());
        orgActor.setObjectId(getObjectId());
        return orgActor;
    }
}
