/*
 * Base value holding an objectId and an itemId, which subclasses fill from model objects and whose
 * equality and hash depend on both fields.
 */
package com.belrazo.binder.ui.vo;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import org.parceler.Parcel;

@Parcel
public class EntityVO {

    private String mObjectId;
    private String mItemId;

    public String getObjectId() {
        return mObjectId;
    }

    public void setObjectId(String objectId) {
        this.mObjectId = objectId;
    }

    public String getItemId() {
        return mItemId;
    }

    public void setItemId(String itemId) {
        this.mItemId = itemId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Comparing exact classes means two different subclasses with the same ids are never
        // equal.
        if (o == null || getClass() != o.getClass())
            return false;

        EntityVO other = (EntityVO) o;

        return new EqualsBuilder().append(mObjectId, other.mObjectId).append(mItemId, other.mItemId).isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal values hash alike; change both
        // methods together. Null fields are accepted by both builders.
        return new HashCodeBuilder(17, 37).append(mObjectId).append(mItemId).toHashCode();
    }
}
