// Stand-in for androidx.recyclerview:recyclerview-selection (no registry serves it): tells the
// selection tracker which item, if any, lies under a touch.
package androidx.recyclerview.selection;

import android.view.MotionEvent;

public abstract class ItemDetailsLookup<K> {

    /** The details of the item under the event, or null where there is none. */
    public abstract ItemDetails<K> getItemDetails(MotionEvent e);

    /** The position and selection key of one item. */
    public abstract static class ItemDetails<K> {

        public abstract int getPosition();

        public abstract K getSelectionKey();

        /** True where a single tap selects the item even before anything is selected. */
        public boolean inSelectionHotspot(MotionEvent e) {
            return false;
        }
    }
}
