/*
 * Wraps an app.model.Category for the chat layer by copying its sequence number, name and default
 * flag once at construction, so later changes to the entity are not reflected here; the copied
 * values are exposed only through toString.
 */
package app.chat;

import androidx.annotation.NonNull;

import app.item.CategoryItem;

/**
 * 分类
 * Encapsulator class of {@link app.model.Category}
 */
public class Category implements CategoryItem
{
    private final String mId;
    private final String mName;

    // 是否为默认分类
    private final boolean mIsDefault;

    // 分类实体
    @SuppressWarnings("unused") private final app.model.Category mCategory;

    public Category(@NonNull app.model.Category category)
    {
        mCategory = category;

        // The sequence number is turned into text to serve as the id, so a sequence of 7 becomes
        // "7".
        mId = String.valueOf(category.getSequence());
        mName = category.getName();
        mIsDefault = category.isDefaultCategory();
    }

    @NonNull
    @Override
    public String toString()
    {
        return "Category{" +
                "mId='" + mId + '\'' +
                ", mName='" + mName + '\'' +
                ", mIsDefault'" + mIsDefault + '\'' +
                '}';
    }

}
