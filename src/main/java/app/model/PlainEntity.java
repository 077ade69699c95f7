/*
 * A concrete EntityBase holding only an id and an object id.
 */
package app.model;

public class PlainEntity extends EntityBase {
    public PlainEntity(String id, String objectId) {
        super(id, objectId);
    }
}
