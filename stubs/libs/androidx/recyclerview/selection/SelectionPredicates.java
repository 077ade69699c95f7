// Stand-in for androidx.recyclerview:recyclerview-selection (no registry serves it): the stock
// selection rules.
package androidx.recyclerview.selection;

public final class SelectionPredicates {

    private SelectionPredicates() {
    }

    /** Any item may be selected, any number at a time. */
    public static <K> SelectionTracker.SelectionPredicate<K> createSelectAnything() {
        return new AnythingPredicate<>(true);
    }

    /** Any item may be selected, one at a time. */
    public static <K> SelectionTracker.SelectionPredicate<K> createSelectSingleAnything() {
        return new AnythingPredicate<>(false);
    }

    private static final class AnythingPredicate<K> extends SelectionTracker.SelectionPredicate<K> {
        private final boolean mMultiple;

        AnythingPredicate(boolean multiple) {
            mMultiple = multiple;
        }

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
            return mMultiple;
        }
    }
}
