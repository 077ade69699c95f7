/*
 * A User built from an object id and an entity id.
 */
package app.model;

public class GroupBase extends User {

    public GroupBase(String objectId, String id) {
        super(objectId, id);
    }

}
