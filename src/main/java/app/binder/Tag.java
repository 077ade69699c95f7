/*
 * Tag entity built on EntityBase whose key, value and update time are read from its stored "key",
 * "value" and "updated_time" properties. toString shows only the key and value.
 */
package app.binder;

import app.model.EntityBase;

public class Tag extends EntityBase {

    /**
     * update time of local tag
     */
    private long updatedTime;

    public Tag() {
        updatedTime = 0;
    }


    public String getKey() {
        return getString("key");
    }

    public long getUpdatedTime() {
        return getLong2("updated_time");
    }

    public String getValue() {
        return getString("value");
    }

    @Override
    public String toString() {
        return "MxTag{" +
                "key=" + getKey() +
                ", value=" + getValue() +
                '}';
    }

}
