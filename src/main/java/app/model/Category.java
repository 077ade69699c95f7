/*
 * Reads a category's name and sequence from its fields and treats category_type 0 as the default
 * category.
 */
package app.model;

public class Category extends EntityBase {
    /**
     * Category name.
     * @return
     */
    public String getName() {
        return super.getString("name");
    }

    public long getSequence() {
        return super.getLong2("sequence");
    }

    public boolean isDefaultCategory() {
        return super.getInt("category_type") == 0;
    }
}
