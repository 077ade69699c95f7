/*
 * Reads name and order number; a missing order number gives Float.MAX_VALUE.
 */
package app.model;

public class NamedEntity extends EntityBase {

    public String getName() {
        return super.getString("name");
    }

    public float getOrderNumber() {
        return super.getFloat("order_number", Float.MAX_VALUE);
    }

}
