// Stand-in for androidx.recyclerview:recyclerview-selection (no registry serves it): writes a
// selection into a Bundle and reads it back, for the key types the app uses.
package androidx.recyclerview.selection;

import android.os.Bundle;

import java.util.ArrayList;

public abstract class StorageStrategy<K> {

    static final String SELECTION_ENTRIES = "androidx.recyclerview.selection.entries";

    StorageStrategy() {
    }

    /** Reads back a selection that asBundle wrote, or null when the bundle holds none. */
    public abstract Selection<K> asSelection(Bundle state);

    public abstract Bundle asBundle(Selection<K> selection);

    public static StorageStrategy<String> createStringStorage() {
        return new StorageStrategy<String>() {
            @Override
            public Selection<String> asSelection(Bundle state) {
                // Unlike the library, which also stores the key type and gives null when it
                // differs from this strategy's type, this stub writes and checks only the entries
                // list.
                ArrayList<String> keys = state.getStringArrayList(SELECTION_ENTRIES);
                if (keys == null) {
                    return null;
                }
                Selection<String> selection = new Selection<>();
                selection.mSelection.addAll(keys);
                return selection;
            }

            @Override
            public Bundle asBundle(Selection<String> selection) {
                Bundle bundle = new Bundle();
                bundle.putStringArrayList(SELECTION_ENTRIES, new ArrayList<>(selection.mSelection));
                return bundle;
            }
        };
    }

    public static StorageStrategy<Long> createLongStorage() {
        return new StorageStrategy<Long>() {
            @Override
            public Selection<Long> asSelection(Bundle state) {
                long[] keys = state.getLongArray(SELECTION_ENTRIES);
                if (keys == null) {
                    return null;
                }
                Selection<Long> selection = new Selection<>();
                for (long key : keys) {
                    selection.mSelection.add(key);
                }
                return selection;
            }

            @Override
            public Bundle asBundle(Selection<Long> selection) {
                long[] keys = new long[selection.size()];
                int i = 0;
                for (Long key : selection.mSelection) {
                    keys[i++] = key;
                }
                Bundle bundle = new Bundle();
                bundle.putLongArray(SELECTION_ENTRIES, keys);
                return bundle;
            }
        };
    }
}
