package app.model;

/**
 * This defines a board tag, which present a key-value tuple for a board.
 *
 * @see UserBinder#getTags()
 */
public class BoardTag extends EntityBase {
    /**
     * Get the key.
     *
     * @return the required key attribute.
     */
    public String getKey() {
        return getString("key");
    }

    /**
     * Get the asscoiated value.
     *
     * @return the value linking to the key attribute.
     */
    public String getValue() {
        return getString("value");
    }

    /**
     * Get the integer value.
     *
     * @return the integer value linking to the key attribute.
     */
    public long getIntValue() {
        return getLong2("int_value");
    }
}
