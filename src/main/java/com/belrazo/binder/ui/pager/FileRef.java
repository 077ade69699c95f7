/*
 * Parcelable value holding an id and a title string, either of which may be null, exposed through
 * getters and setters.
 */
package com.belrazo.binder.ui.pager;

import android.os.Parcel;
import android.os.Parcelable;

public class FileRef implements Parcelable {
    private String id;
    private String title;

    public FileRef() {

    }

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.title);
    }

    /**
     * Reads in the same order that writeToParcel writes, id then title; changing one order without
     * the other swaps the fields.
     */
    protected FileRef(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
    }

    /**
     * Android uses this to rebuild FileRef objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<FileRef> CREATOR = new Parcelable.Creator<FileRef>() {
        @Override
        public FileRef createFromParcel(Parcel source) {
            return new FileRef(source);
        }

        @Override
        public FileRef[] newArray(int size) {
            return new FileRef[size];
        }
    };
}
