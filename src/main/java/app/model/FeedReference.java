/*
 * Holds a link from a feed item to its base object as raw string ids read from the store. Each
 * getter caches its string on the first non-empty read; an empty or null value is read from the
 * store again on the next call.
 */
package app.model;

import android.text.TextUtils;

public class FeedReference extends EntityBase {

    private String baseObject;

    private String baseObjectType;

    private String feed;

    public FeedReference() {
    }

    public FeedReference(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public long getCreatedTime() {
        return super.getLong2("created_time");
    }

    /**
     * Once cached, later store changes to "base_object" are not seen. The same holds for the type
     * and feed getters below.
     */
    public String getBaseObject() {
        if (TextUtils.isEmpty(baseObject)) {
            baseObject = super.getString("base_object");
        }
        return baseObject;
    }

    public String getBaseObjectType() {
        if (TextUtils.isEmpty(baseObjectType)) {
            baseObjectType = super.getString("base_object_type");
        }
        return baseObjectType;
    }

    public String getFeed() {
        if (TextUtils.isEmpty(feed)) {
            feed = super.getString("feed");
        }
        return feed;
    }
}
