/*
 * Holds one dashboard quick link parsed by Gson from keys such as "url", "icon", "platform" and
 * "display_options". Its unannotated status, source, tag and time fields use their Java names. It
 * is Parcelable: writeToParcel writes all fifteen fields in an order that the Parcel constructor
 * reads back unchanged. isSameLink identifies a link by source id and tag.
 */
package com.belrazo.mepsdk.dashboard;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class QuickLinkData implements Parcelable {
    @SerializedName("name")
    private String name;
    @SerializedName("description")
    private String description;
    @SerializedName("url")
    private String url;
    @SerializedName("icon")
    private String iconPath;
    @SerializedName("identity")
    private String identity;
    @SerializedName("client_uuid")
    private String clientUuid;
    @SerializedName("order_number")
    private int orderNumber;
    @SerializedName("show_screenshot")
    private int showScreenshot;
    @SerializedName("tiled_icon")
    private String tiledIcon;
    @SerializedName("platform")
    private List<String> platforms;
    /**
     * Gson builds instances through the no-argument constructor, so 255 stays when the JSON has no
     * "display_options" key.
     */
    @SerializedName("display_options")
    private int displayOptions = 255;
    private String statusText;
    /**
     * sourceId and tag together identify a link for isSameLink.
     */
    private String sourceId;
    private String tag;
    private long createdTime = 0L;
    /**
     * Rebuilds links through the Parcel constructor when Android unparcels them.
     */
    public static final Creator<QuickLinkData> CREATOR = new Creator() {
        public QuickLinkData createFromParcel(Parcel in) {
            return new QuickLinkData(in);
        }

        public QuickLinkData[] newArray(int size) {
            return new QuickLinkData[size];
        }
    };

    /**
     * Copies eight fields only. clientUuid, orderNumber, showScreenshot, platforms,
     * displayOptions, sourceId and tag keep this object's own values. Since sourceId and tag are
     * what isSameLink compares, a copied link keeps its identity.
     */
    public void copyFrom(QuickLinkData src) {
        this.name = src.name;
        this.description = src.description;
        this.url = src.url;
        this.iconPath = src.iconPath;
        this.identity = src.identity;
        this.tiledIcon = src.tiledIcon;
        this.statusText = src.statusText;
        this.createdTime = src.createdTime;
    }

    public String getSourceId() {
        return this.sourceId;
    }

    public long getCreatedTime() {
        return this.createdTime;
    }

    public String getDescription() {
        return this.description;
    }

    public int getDisplayOptions() {
        return this.displayOptions;
    }

    public String getName() {
        return this.name;
    }

    public String getTag() {
        return this.tag;
    }

    public String getIcon() {
        return this.iconPath;
    }

    public String getIdentity() {
        return this.identity;
    }

    public int getOrderNumber() {
        return this.orderNumber;
    }

    public String getStatusText() {
        return this.statusText;
    }

    public List<String> getPlatforms() {
        return this.platforms;
    }

    public String getTiledIcon() {
        return this.tiledIcon;
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * Only the other link's source id and tag must be non-empty; then both must match. With source
     * s1 and tag home on both sides the result is true. With the other's tag empty the result is
     * false.
     */
    public boolean isSameLink(QuickLinkData other) {
        return !TextUtils.isEmpty(other.getSourceId()) && !TextUtils.isEmpty(other.getTag())?TextUtils.equals(this.getSourceId(), other.getSourceId()) && TextUtils.equals(this.getTag(), other.getTag()):false;
    }

    public int getShowScreenshot() {
        return this.showScreenshot;
    }

    public void setDisplayOptions(int displayOptions) {
        this.displayOptions = displayOptions;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public void setStatusText(String text) {
        this.statusText = text;
    }

    public void setShowScreenshot(int showScreenshot) {
        this.showScreenshot = showScreenshot;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public QuickLinkData() {
    }

    /**
     * The write order here must match the reads in the Parcel constructor field for field, since
     * the Parcel carries no names.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.url);
        dest.writeString(this.iconPath);
        dest.writeString(this.identity);
        dest.writeString(this.clientUuid);
        dest.writeInt(this.orderNumber);
        dest.writeInt(this.showScreenshot);
        dest.writeString(this.tiledIcon);
        // Written with writeStringList so that readStringList in the constructor can fill a list
        // from it.
        dest.writeStringList(this.platforms);
        dest.writeInt(this.displayOptions);
        dest.writeString(this.statusText);
        dest.writeString(this.sourceId);
        dest.writeString(this.tag);
        dest.writeLong(this.createdTime);
    }

    public int describeContents() {
        return 0;
    }

    public QuickLinkData(Parcel in) {
        this.name = in.readString();
        this.description = in.readString();
        this.url = in.readString();
        this.iconPath = in.readString();
        this.identity = in.readString();
        this.clientUuid = in.readString();
        this.orderNumber = in.readInt();
        this.showScreenshot = in.readInt();
        this.tiledIcon = in.readString();
        // readStringList fills an existing list, so one is created first; 3 is only its initial
        // capacity, and the list grows as needed.
        this.platforms = new ArrayList(3);
        in.readStringList(this.platforms);
        this.displayOptions = in.readInt();
        this.statusText = in.readString();
        this.sourceId = in.readString();
        this.tag = in.readString();
        this.createdTime = in.readLong();
    }
}
