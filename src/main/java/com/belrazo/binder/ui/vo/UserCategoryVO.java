/*
 * Carries a Category's object id and id. copyFrom fills them from a category, and toUserCategory
 * returns a new Category holding only those two values.
 */
package com.belrazo.binder.ui.vo;

import app.model.Category;

import org.parceler.Parcel;

@Parcel
public class UserCategoryVO extends EntityVO {
    public static final String NAME = "UserCategoryVO";

    public void copyFrom(Category category) {
        setObjectId(category.getObjectId());
        setItemId(category.getId());
    }

    public Category toUserCategory() {
        Category category = new Category();
        category.setObjectId(getObjectId());
        category.setId(getItemId());
        return category;
    }
}
