package app.collab;

import java.util.Collection;

/**
 * Each callback receives only the items in that change, never the full list.
 */
public interface ChangeListener<T> {
    /**
     * callback when some items changed
     * @param items all changed items
     */
    void onItemsUpdated(Collection<T> items);

    /**
     * callback when some new items created
     * @param items all created items
     */
    void onItemsCreated(Collection<T> items);

    /**
     * callback when some items deleted
     * @param items all deleted items
     */
    void onItemsDeleted(Collection<T> items);
}
