/*
 * Carries one mandatory-read attachment's title, description, id and read flag through Android
 * Parcels. fillFrom copies the values from an AttachmentEntity.AttachmentItem, and writeToParcel
 * and the Parcel constructor handle the four fields in the same order, so both must change
 * together.
 */
package com.belrazo.binder.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.AttachmentEntity;

public class MandatoryReadAttachmentVO implements Parcelable{

    public String title;
    public String description;
    public String attachmentId;
    public boolean read;

    public MandatoryReadAttachmentVO() {
    }

    /**
     * The id comes from the item's entity, so item.entity must not be null or this throws.
     */
    public void fillFrom(AttachmentEntity.AttachmentItem item) {
        title = item.title;
        description = item.description;
        read = item.read;
        attachmentId = item.entity.getId();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.attachmentId);
        // A parcel has no boolean slot here, so the flag goes out as byte 1 or 0; the read side
        // treats any non-zero byte as true.
        dest.writeByte((byte) (this.read ? 1 : 0));
    }

    protected MandatoryReadAttachmentVO(Parcel in) {
        this.title = in.readString();
        this.description = in.readString();
        this.attachmentId = in.readString();
        this.read = in.readByte() != 0;
    }

    /**
     * createFromParcel delegates to the protected Parcel constructor, which is how code outside
     * this class rebuilds instances.
     */
    public static final Parcelable.Creator<MandatoryReadAttachmentVO> CREATOR = new Parcelable.Creator<MandatoryReadAttachmentVO>() {
        @Override
        public MandatoryReadAttachmentVO createFromParcel(Parcel source) {
            return new MandatoryReadAttachmentVO(source);
        }

        @Override
        public MandatoryReadAttachmentVO[] newArray(int size) {
            return new MandatoryReadAttachmentVO[size];
        }
    };
}
