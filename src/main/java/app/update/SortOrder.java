/*
 * Sort orders keyed by the integer codes 0, 1 and 3, with a lookup from code back to order.
 */
package app.update;

public enum SortOrder {
    ALPHABETICALLY(0),
    DUE_DATE(1),
    CREATION_TIME(3);

    private int value;

    SortOrder(int orderValue)
    {
        value = orderValue;
    }

    public static SortOrder fromValue(int orderValue)
    {
        for (SortOrder order : SortOrder.values()) {
            if (order.value == orderValue)
                return order;
        }
        // Any code that matches no order, such as 2, resolves to CREATION_TIME, so the lookup
        // never returns null.
        return CREATION_TIME;
    }
}
