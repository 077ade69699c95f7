package app.collab;

import java.util.Collection;

/**
 * Adds the full initial load to the change callbacks.
 */
public interface RepositoryListener<T> extends ChangeListener<T> {
    /**
     * callback when the items loaded
     * @param items all items
     */
    void onItemsLoaded(Collection<T> items);
}
