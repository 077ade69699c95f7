/*
 * Carries two string ids across a Parcel. writeToParcel writes id and then objectId, and the
 * protected Parcel constructor, reached through CREATOR, reads them back in that same order. The
 * empty constructor and the setters fill an instance before it is written.
 */
package com.belrazo.binder.ui.pager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The ids of a page (binder id and item id) carried in a page fragment's arguments.
 */
public class PageEntityParcel implements Parcelable {

    private String id;
    private String objectId;

    public PageEntityParcel() {
    }

    protected PageEntityParcel(Parcel in) {
        // The reads must follow the write order in writeToParcel, or each value lands in the other
        // field.
        id = in.readString();
        objectId = in.readString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(objectId);
    }

    public static final Creator<PageEntityParcel> CREATOR = new Creator<PageEntityParcel>() {
        @Override
        public PageEntityParcel createFromParcel(Parcel source) {
            return new PageEntityParcel(source);
        }

        @Override
        public PageEntityParcel[] newArray(int size) {
            return new PageEntityParcel[size];
        }
    };
}
