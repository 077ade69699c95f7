package app.model;

public class SimpleEntity extends User {
    /**
     * No-arg form for callers that set the ID and object ID afterwards.
     */
    public SimpleEntity() {
    }

    /**
     * constructor.
     * @param id
     * @param objectId
     */
    public SimpleEntity(String id, String objectId) {
        super(id, objectId);
    }
}
