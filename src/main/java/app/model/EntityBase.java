/*
 * Base for model objects addressed by an object id and an item id. Typed getters read named
 * properties from an ApiClient store keyed by (objectId, id, name) and return fixed defaults when
 * no store is set. With caching on, each property is fetched once and kept until setCacheEnabled
 * is called again. Equality and hashing use only the two ids. retrieveProperty asks the store for
 * one property, and OnDownloadListener pairs each download outcome under two callback names.
 */
package app.model;

import org.apache.commons.lang3.StringUtils;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import android.text.TextUtils;

import api.Remote.ApiClient;
import api.json.JsonRequest;

import app.update.TracerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public abstract class EntityBase implements ApiObject {

    /**
     * May be null; every getter then returns its default (null, false, 0 or the given fallback)
     * without contacting anything.
     */
    protected ApiClient store;
    protected String id;
    protected String objectId;
    protected boolean cacheEnabled = false;
    /**
     * Keyed by property name only and filled by whichever getter reads the name first; each getter
     * casts the stored object to its own type, so a name read with caching on must always go
     * through the same getter.
     */
    protected Map<String, Object> cache = new HashMap<>();


    public EntityBase() {
        this("", "");
    }

    public EntityBase(String objId) {
        this(objId, "");
    }

    public EntityBase(String objId, String id) {
        // The store is taken from TracerManager.getTracer() whenever no store is passed in.
        this(TracerManager.getTracer(), objId, id);
    }

    public EntityBase(ApiClient store, String objId, String id) {
        this.store = store;
        this.objectId = objId;
        this.id = id;
    }

    /**
     * 返回实体id
     *
     * @return the id
     */
    public String getId() {
        return id;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, so two different subclasses with identical ids
        // are never equal.
        if (o == null || getClass() != o.getClass()) return false;

        EntityBase that = (EntityBase) o;

        return new EqualsBuilder()
                .append(id, that.id)
                .append(objectId, that.objectId)
                .isEquals();
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The id of the entity inside its object, under the names some callers use.
     */
    public void setItemId(String itemId) {
        setId(itemId);
    }

    public String getEntityId() {
        return getId();
    }

    /**
     * The binder (board) the entity belongs to: its object.
     */
    public String getBinderId() {
        return getObjectId();
    }

    public String getBoardId() {
        return getObjectId();
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so entities that are equal also hash alike.
        return new HashCodeBuilder(17, 37)
                .append(id)
                .append(objectId)
                .toHashCode();
    }

    public Board getObjectRef() {
        // Builds a fresh Board from objectId on every call rather than returning a shared
        // instance.
        return new Board(objectId);
    }

    /**
     * 获取所属的ObjectID
     */
    public String getObjectId() {
        return this.objectId;
    }

    /**
     * 设置所属的ObjectID
     *
     * @param objectId the objectId
     */
    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    protected String getString(String name) {
        if (store == null) {
            return null;
        }
        if (cacheEnabled) {
            String property = null;
            // containsKey tests presence rather than the value, so a null result is cached too and
            // is not fetched again.
            if (cache.containsKey(name)) {
                property = (String) cache.get(name);
            } else {
                property = store.getStringProperty(objectId, id, name);
                cache.put(name, property);
            }
            return property;
        } else {
            return store.getStringProperty(objectId, id, name);
        }
    }

    /** The item is closed: it takes no more comments or input ("is_closed"). */
    public boolean isClosed() {
        return getBoolean("is_closed");
    }

    protected boolean getBoolean(String name) {
        if (store == null) {
            return false;
        }
        if (cacheEnabled) {
            boolean property = false;
            if (cache.containsKey(name)) {
                // The cached Boolean is unboxed here; a different type stored under the same name
                // would fail this cast.
                property = (boolean) cache.get(name);
            } else {
                property = store.getBooleanProperty(objectId, id, name);
                cache.put(name, property);
            }
            return property;
        } else {
            return store.getBooleanProperty(objectId, id, name);
        }
    }

    protected ArrayList<String> getStringList(String name) {
        if (store == null) {
            return null;
        }
        if (cacheEnabled) {
            ArrayList<String> property = null;
            if (cache.containsKey(name)) {
                property = (ArrayList<String>) cache.get(name);
            } else {
                property = store.getStringListProperty(objectId, id, name);
                cache.put(name, property);
            }
            return property;
        } else {
            return store.getStringListProperty(objectId, id, name);
        }
    }

    protected int getInt(String name) {
        if (store == null) {
            return 0;
        }
        if (cacheEnabled) {
            int property = 0;
            if (cache.containsKey(name)) {
                property = (int) cache.get(name);
            } else {
                property = store.getIntProperty(objectId, id, name);
                cache.put(name, property);
            }
            return property;
        } else {
            return store.getIntProperty(objectId, id, name);
        }
    }

    /**
     * Long counterpart of getInt, with 0 returned when no store is set.
     */
    protected long getLong2(String name) {
        if (store == null) {
            return 0;
        }
        if (cacheEnabled) {
            long property = 0;
            if (cache.containsKey(name)) {
                property = (long) cache.get(name);
            } else {
                property = store.getLongProperty(objectId, id, name);
                cache.put(name, property);
            }
            return property;
        } else {
            return store.getLongProperty(objectId, id, name);
        }
    }

    /**
     * The value is read as a string and parsed. For example "2.5" gives 2.5f, while a blank or
     * null string gives defaultValue. Text that is not a number makes Float.valueOf throw
     * NumberFormatException.
     */
    protected float getFloat(String name, float defaultValue) {
        if (store == null) {
            return defaultValue;
        }
        if (cacheEnabled) {
            float property = 0;
            if (cache.containsKey(name)) {
                property = (float) cache.get(name);
            } else {
                String tmp = store.getStringProperty(objectId, id, name);
                // Blank results return before the cache put, so with caching on a missing value is
                // looked up again on every call.
                if (StringUtils.isBlank(tmp)) {
                    return defaultValue;
                }
                property = Float.valueOf(tmp);
                cache.put(name, property);
            }
            return property;
        } else {
            String tmp = store.getStringProperty(objectId, id, name);
            if (StringUtils.isBlank(tmp)) {
                return defaultValue;
            }
            return Float.valueOf(tmp);
        }
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("EntityBase{");
        sb.append("mId='").append(id).append('\'');
        sb.append(", mObjectId='").append(objectId).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Sends a RETRIEVE_PROPERTY request for the single named property, addressed by objectId and
     * the item id. Nothing is sent when no store is set.
     */
    protected void retrieveProperty(String property, String requestId, ApiClient.ResponseCallback callback) {
        if (store == null) {
            return;
        }
        JsonRequest request = new JsonRequest("RETRIEVE_PROPERTY");
        request.setRequestId(requestId);
        request.setObjectId(objectId);
        request.setItemId(id);
        request.putData("properties", Arrays.asList(property));
        // Progress reporting is asked for only when a callback exists to receive it.
        if (callback != null) {
            request.setReportProgress(true);
        }
        store.sendRequest(request, callback);
    }

    /**
     * 判断是否为模拟实体(id以mock开头).
     */
    public boolean isMock() {
        // Case-insensitive prefix test: "MOCK_7" and "mock1" are true, while an empty or null id
        // is false.
        return !TextUtils.isEmpty(this.getId()) && this.getId().toLowerCase().startsWith("mock");
    }

    /**
     * Sets cache enabled.
     *
     * @param cacheEnabled the cache enabled
     */
    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
        // Any change of the flag drops all cached values, so turning caching on starts from fresh
        // reads.
        cache.clear();
    }

    public interface OnDownloadListener {

        /**
         * Progress is ignored unless an implementer overrides this method.
         */
        default void onProgress(String fileUriStr, long progress, long total) {
        }

        /**
         * The callers and listeners of the program use two names for each outcome
         * (onComplete/onComplete2, onError/onError10). Each name hands on to the other, so a
         * listener implements one of the two and is reached under both.
         */
        default void onComplete(String fileUriStr, String mimeType) {
            onComplete2(fileUriStr, mimeType);
        }

        default void onComplete2(String fileUriStr, String mimeType) {
            onComplete(fileUriStr, mimeType);
        }

        default void onError(String fileUriStr, int ErrorCode, String message) {
            try {
                // Reflection finds the public onError10 on the runtime class. If its declaring
                // class is still the interface, the implementer did not override it, so nothing is
                // called and the two defaults cannot call each other in a loop. Example: a
                // listener overriding only onError10 gets the call forwarded when onError is
                // invoked.
                if (getClass().getMethod("onError10", String.class, int.class, String.class)
                        .getDeclaringClass() != OnDownloadListener.class) {
                    onError10(fileUriStr, ErrorCode, message);
                }
            } catch (NoSuchMethodException e) {
                // not reachable: the interface declares the method
            }
        }

        default void onError10(String fileUriStr, int ErrorCode, String message) {
            try {
                // Mirror of the onError check: onError is forwarded only when the implementing
                // class overrides it.
                if (getClass().getMethod("onError", String.class, int.class, String.class)
                        .getDeclaringClass() != OnDownloadListener.class) {
                    onError(fileUriStr, ErrorCode, message);
                }
            } catch (NoSuchMethodException e) {
                // not reachable: the interface declares the method
            }
        }

    }

}
