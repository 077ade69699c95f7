package indexGroup;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A small set kept in one array list, in the order its elements were added. Meant for a few
 * elements (listeners and the like): lookups are linear.
 */
public class CompactSet<T> extends AbstractSet<T> {
    private final ArrayList<T> items;

    public CompactSet() {
        items = new ArrayList<>();
    }

    public CompactSet(Collection<? extends T> source) {
        items = new ArrayList<>(source.size());
        addAll(source);
    }

    @Override
    public boolean add(T item) {
        if (items.contains(item)) {
            return false;
        }
        return items.add(item);
    }

    @Override
    public boolean remove(Object item) {
        return items.remove(item);
    }

    @Override
    public boolean contains(Object item) {
        return items.contains(item);
    }

    @Override
    public void clear() {
        items.clear();
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
