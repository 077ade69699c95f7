/*
 * A concrete EntityBase that adds nothing, so it can be created directly.
 */
package app.model;

public class Entity extends EntityBase {



}
