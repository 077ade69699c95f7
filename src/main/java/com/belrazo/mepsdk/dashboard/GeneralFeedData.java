/*
 * Holds one dashboard feed entry parsed by Gson, which maps JSON keys such as "name", "image" and
 * "meta-data" onto the annotated fields and uses Java names for the rest. Entries travel between
 * components as Parcelables. writeToParcel and the Parcel constructor use the same field order,
 * and the nested MetaData and Pair types are parcelled the same way. Static helpers classify a
 * feed by its image path prefix, and isSameFeed matches entries by owner and target id.
 */
package com.belrazo.mepsdk.dashboard;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GeneralFeedData implements Parcelable {
    @SerializedName("name")
    private String title;
    @SerializedName("description")
    private String description;
    @SerializedName("image")
    private String path;
    @SerializedName("id")
    private String id;
    @SerializedName("meta-data")
    private GeneralFeedData.MetaData metaData;
    @SerializedName("subtitle")
    private String subtitle;
    @SerializedName("items")
    private List<GeneralFeedData.Pair> items;
    /**
     * ownerId and targetId together identify a feed for isSameFeed.
     */
    private String ownerId;
    private String targetId;
    private long createdTime = 0L;
    private String extraText;
    private String extraType;
    /**
     * Rebuilds entries through the Parcel constructor when Android unparcels them.
     */
    public static final Creator<GeneralFeedData> CREATOR = new Creator() {
        public GeneralFeedData createFromParcel(Parcel in) {
            return new GeneralFeedData(in);
        }

        public GeneralFeedData[] newArray(int size) {
            return new GeneralFeedData[size];
        }
    };

    /**
     * False for a null feed or for a null or empty path. Otherwise it is a plain prefix test, so
     * "/group/12" and "/groups" both give true and "/board/3" gives false.
     */
    public static boolean isGroupFeed(GeneralFeedData feed) {
        if(feed == null) {
            return false;
        } else {
            String path = feed.getPath();
            return !TextUtils.isEmpty(path)?path.startsWith("/group"):false;
        }
    }

    public static boolean isBoardFeed(GeneralFeedData feed) {
        if(feed == null) {
            return false;
        } else {
            String path = feed.getPath();
            return !TextUtils.isEmpty(path)?path.startsWith("/board"):false;
        }
    }

    /**
     * Copies every field, but items and metaData are shared references, so later changes to the
     * source's list or MetaData object show through this copy.
     */
    public void copyFrom(GeneralFeedData src) {
        this.title = src.title;
        this.description = src.description;
        this.path = src.path;
        this.id = src.id;
        this.items = src.items;
        this.metaData = src.metaData;
        this.ownerId = src.ownerId;
        this.targetId = src.targetId;
        this.createdTime = src.createdTime;
        this.extraText = src.extraText;
        this.extraType = src.extraType;
        this.subtitle = src.subtitle;
    }

    public String getExtraText() {
        return this.extraText;
    }

    public String getOwnerId() {
        return this.ownerId;
    }

    public String getExtraType() {
        return this.extraType;
    }

    public String getDescription() {
        return this.description;
    }

    public long getCreatedTime() {
        return this.createdTime;
    }

    public String getName() {
        return this.title;
    }

    public String getTargetId() {
        return this.targetId;
    }

    public String getPath() {
        return this.path;
    }

    public List<GeneralFeedData.Pair> getItems() {
        return this.items;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    /**
     * Only the other entry's ids must be non-empty; then both ids must match. With owner u1 and
     * target t1 on both sides the result is true. If the other's target id is empty the result is
     * false, even when this entry's target id is empty too.
     */
    public boolean isSameFeed(GeneralFeedData other) {
        return !TextUtils.isEmpty(other.getOwnerId()) && !TextUtils.isEmpty(other.getTargetId())?TextUtils.equals(this.getOwnerId(), other.getOwnerId()) && TextUtils.equals(this.getTargetId(), other.getTargetId()):false;
    }

    public void setExtraText(String text) {
        this.extraText = text;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setExtraType(String type) {
        this.extraType = type;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    /**
     * Used when no Parcel is given; createdTime starts at 0.
     */
    public GeneralFeedData() {
    }

    /**
     * Any added field must be written and read at the same position here and in the Parcel
     * constructor, or every later field is read wrongly.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.path);
        dest.writeString(this.id);
        dest.writeList(this.items);
        // writeParcelable records the class name, so the reader must pass a class loader that can
        // load MetaData.
        dest.writeParcelable(this.metaData, flags);
        dest.writeString(this.ownerId);
        dest.writeString(this.targetId);
        dest.writeLong(this.createdTime);
        dest.writeString(this.extraText);
        dest.writeString(this.extraType);
        dest.writeString(this.subtitle);
    }

    public int describeContents() {
        return 0;
    }

    public GeneralFeedData(Parcel in) {
        this.title = in.readString();
        this.description = in.readString();
        this.path = in.readString();
        this.id = in.readString();
        // The Pair class loader lets readArrayList recreate the Pair elements written by
        // writeList.
        this.items = in.readArrayList(GeneralFeedData.Pair.class.getClassLoader());
        this.metaData = (GeneralFeedData.MetaData)in.readParcelable(GeneralFeedData.MetaData.class.getClassLoader());
        this.ownerId = in.readString();
        this.targetId = in.readString();
        this.createdTime = in.readLong();
        this.extraText = in.readString();
        this.extraType = in.readString();
        this.subtitle = in.readString();
    }

    /**
     * Event id and start time, both kept as strings, from the "event_id" and "starttime" keys;
     * only the Parcel constructor is declared.
     */
    public static class MetaData implements Parcelable {
        @SerializedName("event_id")
        private String eventId;
        @SerializedName("starttime")
        private String startTime;
        public static final Creator<GeneralFeedData.MetaData> CREATOR = new Creator() {
            public GeneralFeedData.MetaData createFromParcel(Parcel in) {
                return new GeneralFeedData.MetaData(in);
            }

            public GeneralFeedData.MetaData[] newArray(int size) {
                return new GeneralFeedData.MetaData[size];
            }
        };

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.eventId);
            dest.writeString(this.startTime);
        }

        protected MetaData(Parcel in) {
            this.eventId = in.readString();
            this.startTime = in.readString();
        }
    }

    /**
     * One named value from the "key_name" and "key_value" JSON keys, exposed by getName and
     * getValue and parcelled in that order.
     */
    public static class Pair implements Parcelable {
        @SerializedName("key_name")
        private String keyName;
        @SerializedName("key_value")
        private String keyValue;
        public static final Creator<GeneralFeedData.Pair> CREATOR = new Creator() {
            public GeneralFeedData.Pair createFromParcel(Parcel in) {
                return new GeneralFeedData.Pair(in);
            }

            public GeneralFeedData.Pair[] newArray(int size) {
                return new GeneralFeedData.Pair[size];
            }
        };

        public int describeContents() {
            return 0;
        }

        public String getValue() {
            return this.keyValue;
        }

        public String getName() {
            return this.keyName;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.keyName);
            dest.writeString(this.keyValue);
        }

        protected Pair(Parcel in) {
            this.keyName = in.readString();
            this.keyValue = in.readString();
        }
    }
}
