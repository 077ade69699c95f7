package app.model;

import api.Remote.ApiClient;

import java.util.ArrayList;

/**
 * Base of objects that live on their own in the SDK (a group, an org): they are read through the
 * given store under their object id, with the property accessors named after the SDK's properties.
 */
public abstract class BaseObject extends EntityBase {

    public BaseObject(ApiClient store, String objectId, String itemId) {
        super(store, objectId, itemId);
    }

    protected String getStringProperty(String name) {
        return getString(name);
    }

    protected boolean getBooleanProperty(String name) {
        return getBoolean(name);
    }

    protected int getIntProperty(String name) {
        return getInt(name);
    }

    protected long getLongProperty(String name) {
        return getLong2(name);
    }

    protected ArrayList<String> getListProperty(String name) {
        return getStringList(name);
    }
}
