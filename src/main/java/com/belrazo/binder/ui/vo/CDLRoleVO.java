/*
 * Converts a GroupRole to and from a parcelable value that keeps the role's objectId and its id,
 * the id being stored as itemId.
 */
package com.belrazo.binder.ui.vo;

import app.model.GroupRole;

import org.parceler.Parcel;

@Parcel
public class CDLRoleVO extends EntityVO {
    public static final String NAME = "CDLRoleVO";

    public CDLRoleVO() {
    }

    private void copyFrom(GroupRole role) {
        setObjectId(role.getObjectId());
        setItemId(role.getId());
    }

    /**
     * Builds a fresh value from a role; the role's id lands in itemId.
     */
    public static CDLRoleVO from(GroupRole role) {
        CDLRoleVO obj = new CDLRoleVO();
        obj.copyFrom(role);
        return obj;
    }

    public GroupRole toCDLRole() {
        GroupRole role = new GroupRole();
        role.setObjectId(getObjectId());
        role.setId(getItemId());
        return role;
    }

    /**
     * Argument order is objectId first, then itemId, the reverse of the parcel's field order.
     */
    public CDLRoleVO(String objectId, String itemId) {
        super();
        setObjectId(objectId);
        setItemId(itemId);
    }
}
