/*
 * Holds one app entry parsed by Gson from the JSON keys named in the @SerializedName annotations,
 * plus a key, token, extra id and sort time assigned through setters, and passes it between
 * Android components as a Parcelable. The Parcel constructor reads fields in exactly the sequence
 * writeToParcel writes them, so the two methods define one format and must change together.
 * isSameApp matches two entries by key and token, and copyFrom overwrites a subset of fields from
 * another entry while the rest keep their current values.
 */
package app.actionitem;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AppEntry implements Parcelable {
    @SerializedName("name")
    private String name;
    @SerializedName("description")
    private String description;
    @SerializedName("url")
    private String url;
    @SerializedName("icon")
    private String icon;
    @SerializedName("identity")
    private String identity;
    @SerializedName("client_uuid")
    private String clientUuid;
    @SerializedName("iframe_code")
    private String iframeCode;
    @SerializedName("order_number")
    private int orderNumber;
    @SerializedName("show_screenshot")
    private int showScreenshot;
    @SerializedName("tiled_icon")
    private String tiledIcon;
    @SerializedName("platform")
    private List<String> platforms;
    /**
     * Starts at 0x000000FF; Gson builds objects through the public no-arg constructor, so a
     * payload without display_options keeps this value rather than 0.
     */
    @SerializedName("display_options")
    private int displayOptions = 0x000000FF;
    private String extraId;
    private String key;
    private String token;
    private long sortTime = 0L;

    @SerializedName("object_id")
    private String objectId;

    @SerializedName("is_from_overview")
    private String fromOverview;

    @SerializedName("open_in_native_browser")
    private boolean openInNativeBrowser;

    @SerializedName("http_method")
    private String httpMethod;

    @SerializedName("post_data")
    private String postData;

    /** How the app is opened: 1 = in the in-app browser. Set by the app, not in JSON. */
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isOpenInNativeBrowser() {
        return openInNativeBrowser;
    }

    public int getShowScreenshot() {
        return showScreenshot;
    }

    public String getIframeCode() {
        return iframeCode;
    }

    @SerializedName("roles")
    private List<Integer> roles;

    public AppEntry() {
    }

    /**
     * Only the other entry's key and token must be non-empty; this entry's own values are only
     * compared through TextUtils.equals, which treats two nulls as equal. For example, two entries
     * with the same key and both tokens null give false. another must not be null, since its
     * getters are called directly.
     */
    public boolean isSameApp(AppEntry another) {
        return !TextUtils.isEmpty(another.getKey()) && !TextUtils.isEmpty(another.getToken()) && TextUtils.equals(getKey(), another.getKey()) && TextUtils.equals(getToken(), another.getToken());
    }

    public void setShowScreenshot(int showScreenshot) {
        this.showScreenshot = showScreenshot;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setExtraId(String id) {
        extraId = id;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }

    public void setDisplayOptions(int options) {
        this.displayOptions = options;
    }

    public void setSortTime(long sortTime) {
        this.sortTime = sortTime;
    }

    public String getKey() {
        return key;
    }

    public String getExtraId() {
        return extraId;
    }

    public String getToken() {
        return token;
    }

    public long getSortTime() {
        return sortTime;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public String getPostData() {
        return postData;
    }

    /**
     * Copies name, description, url, icon, identity, tiled icon, extraId, sortTime, objectId and
     * roles; key, token, platforms, display options, http method, post data, type and the other
     * parceled fields keep this entry's values. The roles list is shared by reference, not
     * duplicated, so later changes to it show in both entries.
     */
    public void copyFrom(AppEntry entry) {
        name = entry.name;
        description = entry.description;
        url = entry.url;
        icon = entry.icon;
        identity = entry.identity;
        tiledIcon = entry.tiledIcon;

        extraId = entry.extraId;
        sortTime = entry.sortTime;
        objectId = entry.objectId;
        roles = entry.roles;
    }

    public String getTiledIcon() {
        return tiledIcon;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getIcon() {
        return icon;
    }

    public String getIdentity() {
        return identity;
    }

    public String getObjectId() {
        return objectId;
    }

    public List<String> getPlatforms() {
        return platforms;
    }

    public int getDisplayOptions() {
        return displayOptions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public List<Integer> getRoles() {

        return roles;
    }

    /**
     * Rebuilds entries through the Parcel constructor; newArray only allocates an empty array of
     * the requested size.
     */
    public static final Creator<AppEntry> CREATOR = new Creator<AppEntry>() {
        public AppEntry createFromParcel(Parcel parcel) {
            return new AppEntry(parcel);
        }

        public AppEntry[] newArray(int size) {
            return new AppEntry[size];
        }
    };

    /*
     * Note: The values must be read/write in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(icon);
        dest.writeString(identity);
        dest.writeString(clientUuid);
        dest.writeString(iframeCode);
        dest.writeInt(orderNumber);
        dest.writeInt(showScreenshot);
        dest.writeString(tiledIcon);
        dest.writeStringList(platforms);
        dest.writeInt(displayOptions);

        dest.writeString(extraId);
        dest.writeString(key);
        dest.writeString(token);
        dest.writeLong(sortTime);
        dest.writeString(objectId);
        dest.writeString(fromOverview);
        // The boolean travels as an int, 1 for true and 0 for false, and the reader turns it back
        // by comparing with 1.
        dest.writeInt(openInNativeBrowser ? 1 : 0);
        dest.writeString(httpMethod);
        dest.writeString(postData);
        // writeList tags each element with its type; the reader passes Integer's class loader to
        // readArrayList to restore those values.
        dest.writeList(roles);
        dest.writeInt(type);
    }

    /**
     * Every read must match the type and position of the corresponding write; one missing or extra
     * read shifts all later fields and makes them read the wrong data.
     */
    public AppEntry(Parcel parcel) {
        name = parcel.readString();
        description = parcel.readString();
        url = parcel.readString();
        icon = parcel.readString();
        identity = parcel.readString();
        clientUuid = parcel.readString();
        iframeCode = parcel.readString();
        orderNumber = parcel.readInt();
        showScreenshot = parcel.readInt();
        tiledIcon = parcel.readString();
        // readStringList fills a list supplied by the caller, so a fresh one is created here; the
        // capacity of 3 is only a sizing hint and does not limit how many platforms are read.
        platforms = new ArrayList<>(3);
        parcel.readStringList(platforms);
        displayOptions = parcel.readInt();
        extraId = parcel.readString();
        key = parcel.readString();
        token = parcel.readString();
        sortTime = parcel.readLong();
        objectId = parcel.readString();
        fromOverview = parcel.readString();
        openInNativeBrowser = parcel.readInt() == 1 ? true : false;
        httpMethod = parcel.readString();
        postData = parcel.readString();
        roles = parcel.readArrayList(Integer.class.getClassLoader());
        type = parcel.readInt();
    }

}
