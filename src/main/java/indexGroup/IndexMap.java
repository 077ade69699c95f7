package indexGroup;

import androidx.collection.ArrayMap;

/** A map for a few entries, kept in arrays (androidx ArrayMap). */
public class IndexMap<K, V> extends ArrayMap<K, V> {

    public IndexMap() {
        super();
    }

    public IndexMap(int capacity) {
        super(capacity);
    }
}
