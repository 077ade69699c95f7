/*
 * Converts a Folder to and from its parcelable VO, keeping just the object id and the id. copyFrom
 * overwrites both fields, and toBinderFolder returns a new Folder on each call.
 */
package com.belrazo.binder.ui.vo;

import app.model.Folder;

import org.parceler.Parcel;

@Parcel
public class BinderFolderVO extends EntityVO {

    public static final String NAME = "BinderFolderVO";

    public void copyFrom(Folder folder) {
        setObjectId(folder.getObjectId());
        setItemId(folder.getId());
    }

    public Folder toBinderFolder() {
        Folder folder = new Folder();
        folder.setObjectId(getObjectId());
        folder.setId(getItemId());
        return folder;
    }

}
