package app.model;

/**
 * Any object of the SDK's data model that is addressed by the object it belongs to (objectId) and
 * its own id inside that object. Every entity (EntityBase) is one.
 */
public interface ApiObject {

    String getId();

    void setId(String id);

    String getObjectId();

    void setObjectId(String objectId);
}
