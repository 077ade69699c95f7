package app.files;

import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A registry of view holders for views that can be selectable. The key used
 * in mapping a view holder could be the view holder's adapter position or item
 * ID depending on how the adapter and it view holder implemented.
 *
 */
class ViewHolderRegistry {
    /**
     * Chooses whether lookups verify a holder against its item id or its adapter position.
     */
    private boolean useItemId;
    private SparseArray<WeakReference<Selectable>> viewHolders = new SparseArray<>();

    public ViewHolderRegistry(boolean useItemId) {
        this.useItemId = useItemId;
    }

    /**
     * Register the view holder using the 'id'.
     *
     * @param viewHolder the view holder to register
     * @param id the key to register with
     */
    public void register(Selectable viewHolder, int id) {
        // Holders are held weakly so the registry never keeps recycled views alive; a later
        // register with the same id replaces the entry.
        viewHolders.put(id, new WeakReference<>(viewHolder));
    }

    public Selectable find(int id) {
        WeakReference<Selectable> ref = viewHolders.get(id);
        if (ref == null) return null;

        Selectable vh = ref.get();
        int i = -1;
        if (vh != null) {
            // The item id is narrowed to int, so ids beyond the int range will not match their
            // key.
            i = useItemId? (int) vh.getItemId() : vh.getPosition();
        }
        // An entry is dropped when its holder was collected or has been rebound to another id, so
        // recycled holders are never returned under stale keys.
        if (vh == null || i != id) {
            viewHolders.remove(id);
            vh = null;
        }
        return vh;
    }

    public List<Selectable> getAll() {
        List<Selectable> views = new ArrayList<>();
        // find may remove the current entry while looping, which shifts later entries down, so the
        // index is stepped back after a removal.
        for (int idx = 0; idx < viewHolders.size(); idx++) {
            int key = viewHolders.keyAt(idx);

            Selectable v = find(key);
            if (v != null) views.add(v);
            else idx--;
        }
        return views;
    }
}
