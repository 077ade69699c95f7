// Stand-in for androidx.recyclerview:recyclerview-selection (no registry serves it): maps between
// the selection keys and the adapter positions of a RecyclerView.
package androidx.recyclerview.selection;

public abstract class ItemKeyProvider<K> {

    /** Keys of every item can be had, bound or not. */
    public static final int SCOPE_MAPPED = 0;
    /** Keys can be had only for the items that are bound (cached) now. */
    public static final int SCOPE_CACHED = 1;

    protected ItemKeyProvider(int scope) {
        if (scope != SCOPE_MAPPED && scope != SCOPE_CACHED) {
            throw new IllegalArgumentException("scope " + scope);
        }
    }

    /** The key of the item at this adapter position, or null. */
    public abstract K getKey(int position);

    /** The adapter position of this key, or RecyclerView.NO_POSITION. */
    public abstract int getPosition(K key);
}
