package app.events3;

import java.util.List;

/**
 * An observer watching change events on an item
 */
public interface ListObserver<V> {

    /**
     * Called when items were added
     *
     * @param items The items
     */
    void onItemsAdded(List<V> items);

    /**
     * Called when items were updated
     *
     * @param items the items
     */
    void onItemsUpdated(List<V> items);

    /**
     * Called when items were removed
     *
     * @param items The items
     */
    void onItemsRemoved(List<V> items);
}
