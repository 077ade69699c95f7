// Stand-in for androidx.recyclerview:recyclerview-selection (no registry serves it): the stock
// selection rules.
package androidx.recyclerview.selection;

public final class SelectionPredicates {

    private SelectionPredicates() {
    }

    /** Any item may be selected, one at a time. */
    public static <K> SelectionTracker.SelectionPredicate<K> createSelectSingleAnything() {
        return new SingleAnythingPredicate<>();
    }

    private static final class SingleAnythingPredicate<K> extends SelectionTracker.SelectionPredicate<K> {

        @Override
        public boolean canSetStateForKey(K key, boolean nextState) {
            return true;
        }

        @Override
        public boolean canSetStateAtPosition(int position, boolean nextState) {
            return true;
        }

        @Override
        public boolean canSelectMultiple() {
            return false;
        }
    }
}
