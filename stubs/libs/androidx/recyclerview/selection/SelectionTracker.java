// Stand-in for androidx.recyclerview:recyclerview-selection (no registry serves it): keeps the set
// of selected keys of a RecyclerView, selects items on taps and long presses, tells its observers
// and rebinds the rows whose state changed, and saves the selection into instance state.
package androidx.recyclerview.selection;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SelectionTracker<K> {

    /** Payload of the adapter change notices that the tracker sends for a changed row. */
    public static final String SELECTION_CHANGED_MARKER = "Selection-Changed";

    private static final String STATE_PREFIX = "androidx.recyclerview.selection:";

    private final String mSelectionId;
    private final RecyclerView mRecyclerView;
    private final ItemKeyProvider<K> mKeyProvider;
    private final ItemDetailsLookup<K> mDetailsLookup;
    private final StorageStrategy<K> mStorage;
    private final SelectionPredicate<K> mPredicate;
    private final Selection<K> mSelection = new Selection<>();
    private final List<SelectionObserver<K>> mObservers = new ArrayList<>();

    SelectionTracker(String selectionId, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
                     ItemDetailsLookup<K> detailsLookup, StorageStrategy<K> storage,
                     SelectionPredicate<K> predicate) {
        mSelectionId = selectionId;
        mRecyclerView = recyclerView;
        mKeyProvider = keyProvider;
        mDetailsLookup = detailsLookup;
        mStorage = storage;
        mPredicate = predicate;
        final GestureDetector detector = new GestureDetector(recyclerView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        return onTap(e);
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        ItemDetailsLookup.ItemDetails<K> item = itemAt(e);
                        if (item != null && !isSelected(item.getSelectionKey())) {
                            selectAt(item);
                        }
                    }
                });
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                detector.onTouchEvent(e);
                return false;
            }
        });
    }

    private ItemDetailsLookup.ItemDetails<K> itemAt(MotionEvent e) {
        ItemDetailsLookup.ItemDetails<K> item = mDetailsLookup.getItemDetails(e);
        if (item == null || item.getPosition() == RecyclerView.NO_POSITION || item.getSelectionKey() == null) {
            return null;
        }
        return item;
    }

    // A tap toggles the item under it once something is selected, or where the item says the tap
    // lands in its selection hotspot.
    private boolean onTap(MotionEvent e) {
        ItemDetailsLookup.ItemDetails<K> item = itemAt(e);
        if (item == null || !(hasSelection() || item.inSelectionHotspot(e))) {
            return false;
        }
        K key = item.getSelectionKey();
        if (isSelected(key)) {
            return mPredicate.canSetStateAtPosition(item.getPosition(), false) && deselect(key);
        }
        return selectAt(item);
    }

    private boolean selectAt(ItemDetailsLookup.ItemDetails<K> item) {
        return mPredicate.canSetStateAtPosition(item.getPosition(), true) && select(item.getSelectionKey());
    }

    public void addObserver(SelectionObserver<K> observer) {
        mObservers.add(observer);
    }

    public boolean hasSelection() {
        return !mSelection.isEmpty();
    }

    /** The selection as it is now (a live view: it follows later changes). */
    public Selection<K> getSelection() {
        return mSelection;
    }

    public boolean isSelected(K key) {
        return key != null && mSelection.contains(key);
    }

    /** Selects the key; where the predicate allows one item only, the others are deselected. */
    public boolean select(K key) {
        if (key == null || mSelection.contains(key) || !mPredicate.canSetStateForKey(key, true)) {
            return false;
        }
        if (!mPredicate.canSelectMultiple()) {
            for (K other : new ArrayList<>(mSelection.mSelection)) {
                mSelection.mSelection.remove(other);
                notifyItemStateChanged(other, false);
            }
        }
        mSelection.mSelection.add(key);
        notifyItemStateChanged(key, true);
        notifySelectionChanged();
        return true;
    }

    public boolean deselect(K key) {
        if (key == null || !mSelection.contains(key) || !mPredicate.canSetStateForKey(key, false)) {
            return false;
        }
        mSelection.mSelection.remove(key);
        notifyItemStateChanged(key, false);
        notifySelectionChanged();
        return true;
    }

    public boolean clearSelection() {
        if (mSelection.isEmpty()) {
            return false;
        }
        for (K key : new ArrayList<>(mSelection.mSelection)) {
            mSelection.mSelection.remove(key);
            notifyItemStateChanged(key, false);
        }
        notifySelectionChanged();
        return true;
    }

    public void onSaveInstanceState(Bundle state) {
        state.putBundle(STATE_PREFIX + mSelectionId, mStorage.asBundle(mSelection));
    }

    /** Selects the saved keys again; observers hear of each item. */
    public void onRestoreInstanceState(Bundle state) {
        Bundle saved = state == null ? null : state.getBundle(STATE_PREFIX + mSelectionId);
        Selection<K> restored = saved == null ? null : mStorage.asSelection(saved);
        if (restored == null || restored.isEmpty()) {
            return;
        }
        // Observers hear only onItemStateChanged for each restored key here; no selection-level
        // call follows. The library's observer also has onSelectionRestored and
        // onSelectionRefresh, which this stub neither declares nor calls.
        for (K key : restored) {
            if (!mSelection.contains(key) && mPredicate.canSetStateForKey(key, true)
                    && (mPredicate.canSelectMultiple() || mSelection.isEmpty())) {
                mSelection.mSelection.add(key);
                notifyItemStateChanged(key, true);
            }
        }
    }

    private void notifyItemStateChanged(K key, boolean selected) {
        for (int i = mObservers.size() - 1; i >= 0; i--) {
            mObservers.get(i).onItemStateChanged(key, selected);
        }
        final int position = mKeyProvider.getPosition(key);
        final RecyclerView.Adapter<?> adapter = mRecyclerView.getAdapter();
        if (position < 0 || adapter == null || position >= adapter.getItemCount()) {
            return;
        }
        if (mRecyclerView.isComputingLayout()) {
            mRecyclerView.post(() -> {
                if (position < adapter.getItemCount()) {
                    adapter.notifyItemChanged(position, SELECTION_CHANGED_MARKER);
                }
            });
        } else {
            adapter.notifyItemChanged(position, SELECTION_CHANGED_MARKER);
        }
    }

    private void notifySelectionChanged() {
        for (int i = mObservers.size() - 1; i >= 0; i--) {
            mObservers.get(i).onSelectionChanged();
        }
    }

    /** Hears of changes to the selection. */
    public abstract static class SelectionObserver<K> {

        public void onItemStateChanged(K key, boolean selected) {
        }

        public void onSelectionChanged() {
        }
    }

    /** Decides which items may be selected or deselected, and whether more than one at a time. */
    public abstract static class SelectionPredicate<K> {

        public abstract boolean canSetStateForKey(K key, boolean nextState);

        public abstract boolean canSetStateAtPosition(int position, boolean nextState);

        public abstract boolean canSelectMultiple();
    }

    public static final class Builder<K> {

        private final String mSelectionId;
        private final RecyclerView mRecyclerView;
        private final ItemKeyProvider<K> mKeyProvider;
        private final ItemDetailsLookup<K> mDetailsLookup;
        private final StorageStrategy<K> mStorage;
        /**
         * Left null unless withSelectionPredicate is called, and build passes it on as is. The
         * library's Builder instead starts from a predicate that lets any number of items be
         * selected.
         */
        private SelectionPredicate<K> mPredicate;

        public Builder(String selectionId, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
                       ItemDetailsLookup<K> detailsLookup, StorageStrategy<K> storageStrategy) {
            // Only the id is checked in this stub. The library's Builder also rejects a null
            // RecyclerView, a RecyclerView with no adapter set yet, and a null key provider,
            // details lookup or storage strategy.
            if (selectionId == null || selectionId.trim().isEmpty()) {
                throw new IllegalArgumentException("selectionId");
            }
            mSelectionId = selectionId;
            mRecyclerView = recyclerView;
            mKeyProvider = keyProvider;
            mDetailsLookup = detailsLookup;
            mStorage = storageStrategy;
        }

        public Builder<K> withSelectionPredicate(SelectionPredicate<K> predicate) {
            mPredicate = predicate;
            return this;
        }

        public SelectionTracker<K> build() {
            return new SelectionTracker<>(mSelectionId, mRecyclerView, mKeyProvider, mDetailsLookup,
                    mStorage, mPredicate);
        }
    }
}
