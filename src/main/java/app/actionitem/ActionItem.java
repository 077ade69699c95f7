/*
 * Data object for an action card. Gson fills the annotated fields from JSON, and callers attach
 * board and group ids, titles and a timestamp through the setters. The whole object, with its
 * nested KeyValue rows and MetaData, then travels between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must handle the fields in the same order, and copyFrom
 * overwrites every field from another instance. isBoardLink and isGroupLink classify a card by the
 * prefix of its image string.
 */
package app.actionitem;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ActionItem implements Parcelable {

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    @SerializedName("image")
    private String image;

    @SerializedName("subtitle")
    private String subtitle;

    @SerializedName("id")
    private String id;

    /**
     * Key/value rows of the card, taken straight from JSON; null when the key is absent.
     */
    @SerializedName("items")
    private List<KeyValue> items;

    @SerializedName("meta-data")
    private MetaData metaData;

    /** The card's text shown with (after) the items' key/value rows; absent in most cards. */
    @SerializedName("items_label")
    private String itemsLabel;

    private String boardId;

    private String groupId;

    /**
     * Stays zero until setTimestamp is called.
     */
    private long timestamp = 0;

    private String boardTitle;
    private String groupTitle;

    public ActionItem() {
    }

    /**
     * True only when the other item has a non-empty board id and a non-empty group id and both
     * equal this item's, so board "b" with group "" never matches, even against itself. The
     * argument must be non-null because its getters are called directly. Emptiness is checked only
     * on the argument, but equality then implies this item's ids are non-empty too.
     */
    public boolean isSameAs(ActionItem actionItem) {
        return !TextUtils.isEmpty(actionItem.getBoardId()) &&
                !TextUtils.isEmpty(actionItem.getGroupId()) &&
                TextUtils.equals(this.getBoardId(), actionItem.getBoardId()) &&
                TextUtils.equals(this.getGroupId(), actionItem.getGroupId());
    }

    /**
     * A null item or a null or empty image gives false; otherwise the "/board" prefix decides, so
     * "/boards/1" also counts.
     */
    public static boolean isBoardLink(ActionItem item) {
        if (item == null) {
            return false;
        }
        String reference = item.getImage();
        if (!TextUtils.isEmpty(reference)) {
            return reference.startsWith("/board") ? true : false;
        }
        return false;
    }

    /**
     * Same rule as isBoardLink, using the "/group" prefix.
     */
    public static boolean isGroupLink(ActionItem item) {
        if (item == null) {
            return false;
        }
        String reference = item.getImage();
        if (!TextUtils.isEmpty(reference)) {
            return reference.startsWith("/group") ? true : false;
        }
        return false;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setBoardTitle(String boardTitle) {
        this.boardTitle = boardTitle;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Rebuilds instances through the Parcel constructor, which reads values in writeToParcel's
     * order.
     */
    public static final Creator<ActionItem> CREATOR = new Creator<ActionItem>() {
        @Override
        public ActionItem createFromParcel(Parcel in) {
            return new ActionItem(in);
        }

        @Override
        public ActionItem[] newArray(int size) {
            return new ActionItem[size];
        }
    };

    public String getBoardTitle() {
        return this.boardTitle;
    }

    public String getGroupTitle() {
        return this.groupTitle;
    }

    public String getDescription() {
        return description;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getBoardId() {
        return boardId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getImage() {
        return image;
    }

    public List<ActionItem.KeyValue> getItems() {
        return items;
    }

    public String getItemsLabel() {
        return itemsLabel;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel values are positional, so this order must mirror the Parcel constructor exactly.
     * Subtitle and itemsLabel come last, and a field inserted anywhere else shifts every read
     * after it.
     */
    @Override
    public void writeToParcel(Parcel dest, int _flag) {
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.image);
        dest.writeString(this.id);
        // writeList tags each KeyValue as a Parcelable, which readArrayList resolves through
        // KeyValue's class loader; a null list reads back as null.
        dest.writeList(this.items);
        dest.writeParcelable(this.metaData, _flag);
        dest.writeString(this.boardId);
        dest.writeString(this.groupId);
        dest.writeLong(this.timestamp);
        dest.writeString(this.boardTitle);
        dest.writeString(this.groupTitle);
        dest.writeString(this.subtitle);
        dest.writeString(this.itemsLabel);
    }

    public ActionItem(Parcel in) {
        this.name = in.readString();
        this.description = in.readString();
        this.image = in.readString();
        this.id = in.readString();
        this.items = in.readArrayList(ActionItem.KeyValue.class.getClassLoader());
        this.metaData = in.readParcelable(MetaData.class.getClassLoader());
        this.boardId = in.readString();
        this.groupId = in.readString();
        this.timestamp = in.readLong();
        this.boardTitle = in.readString();
        this.groupTitle = in.readString();
        this.subtitle = in.readString();
        this.itemsLabel = in.readString();
    }

    /**
     * Shallow copy: the items list and the metaData object become shared with shareItem, so
     * changes through either instance are seen by both. shareItem must be non-null.
     */
    public void copyFrom(final ActionItem shareItem) {
        this.name = shareItem.name;
        this.description = shareItem.description;
        this.image = shareItem.image;
        this.id = shareItem.id;
        this.items = shareItem.items;
        this.metaData = shareItem.metaData;
        this.boardId = shareItem.boardId;
        this.groupId = shareItem.groupId;
        this.timestamp = shareItem.timestamp;
        this.boardTitle = shareItem.boardTitle;
        this.groupTitle = shareItem.groupTitle;
        this.subtitle = shareItem.subtitle;
        this.itemsLabel = shareItem.itemsLabel;
    }

    /**
     * One key/value row of a card, read from "key_name" and "key_value" and parceled as those two
     * strings in that order.
     */
    public static class KeyValue implements Parcelable {

        @SerializedName("key_name")
        private String keyName;

        @SerializedName("key_value")
        private String keyValue;


        protected KeyValue(Parcel in) {
            keyName = in.readString();
            keyValue = in.readString();
        }

        public String getKeyName() {
            return keyName;
        }

        public String getKeyValue() {
            return keyValue;
        }

        public static final Creator<KeyValue> CREATOR = new Creator<KeyValue>() {
            @Override
            public KeyValue createFromParcel(Parcel in) {
                return new KeyValue(in);
            }

            @Override
            public KeyValue[] newArray(int size) {
                return new KeyValue[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int _flag) {
            dest.writeString(this.keyName);
            dest.writeString(this.keyValue);
        }
    }

    /**
     * Event reference read from "meta-data". The start time is kept as the raw JSON string, and
     * the fields are parceled as eventId, then startTime.
     */
    public static class MetaData implements Parcelable {

        @SerializedName("event_id")
        private String eventId;

        @SerializedName("starttime")
        private String startTime;

        protected MetaData(Parcel in) {
            eventId = in.readString();
            startTime = in.readString();
        }

        public static final Creator<MetaData> CREATOR = new Creator<MetaData>() {
            @Override
            public MetaData createFromParcel(Parcel in) {
                return new MetaData(in);
            }

            @Override
            public MetaData[] newArray(int size) {
                return new MetaData[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int _flag) {
            dest.writeString(eventId);
            dest.writeString(startTime);
        }
    }
}
