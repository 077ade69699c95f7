/*
 * Turns two string ids into a Parcel and back, so the pair can travel between Android components;
 * the read order in the Parcel constructor must match the write order in writeToParcel.
 */
package com.belrazo.binder.ui.pager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The ids of a file (binder id and item id) carried in a page fragment's arguments.
 */
public class FileEntityParcel implements Parcelable {

    private String id;
    private String objectId;

    public FileEntityParcel() {
    }

    /**
     * Reads id, then objectId, mirroring writeToParcel; reading them in another order would swap
     * the two ids.
     */
    protected FileEntityParcel(Parcel in) {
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
        // Zero, as only strings are written and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(objectId);
    }

    /**
     * Android looks this static field up by name to rebuild instances from a Parcel.
     */
    public static final Creator<FileEntityParcel> CREATOR = new Creator<FileEntityParcel>() {
        @Override
        public FileEntityParcel createFromParcel(Parcel source) {
            return new FileEntityParcel(source);
        }

        @Override
        public FileEntityParcel[] newArray(int size) {
            return new FileEntityParcel[size];
        }
    };
}
