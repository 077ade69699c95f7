/*
 * Maps an Entity to and from a parcelable value carrying its objectId and its id as itemId.
 */
package com.belrazo.binder.ui.vo;

import app.model.Entity;

import org.parceler.Parcel;

@Parcel
public class ChecklistTemplateVO extends EntityVO {
    public static final String NAME = "ChecklistTemplateVO";

    /**
     * Overwrites this instance's fields in place instead of making a new one.
     */
    public void copyFrom(Entity entity) {
        setObjectId(entity.getObjectId());
        setItemId(entity.getId());
    }

    public Entity toChecklistTemplate() {
        Entity item = new Entity();
        item.setObjectId(getObjectId());
        item.setId(getItemId());
        return item;
    }
}
