/*
 * A TreeEntity that declares no members of its own.
 */
package app.model;

public class EntityNode extends TreeEntity {


}
