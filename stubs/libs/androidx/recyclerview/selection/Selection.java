// Stand-in for androidx.recyclerview:recyclerview-selection (no registry serves it): the keys
// selected now, in the order they were selected.
package androidx.recyclerview.selection;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class Selection<K> implements Iterable<K> {

    final Set<K> mSelection = new LinkedHashSet<>();

    Selection() {
    }

    public boolean contains(K key) {
        return mSelection.contains(key);
    }

    public int size() {
        return mSelection.size();
    }

    public boolean isEmpty() {
        return mSelection.isEmpty();
    }

    @Override
    public Iterator<K> iterator() {
        return Collections.unmodifiableSet(mSelection).iterator();
    }
}
