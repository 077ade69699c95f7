/*
 * Maps Selectable activation onto the item view's own activated state, which isActivated reads
 * back. setSelectable only records its flag.
 */
package app.files;

import android.view.View;

import androidx.annotation.NonNull;

public class SelectableViewHolder extends SelectableViewHolder2 implements Selectable {

    private boolean selectable = false;

    public SelectableViewHolder(@NonNull View itemView, @NonNull SelectionTracker selection) {
        super(itemView, selection);
    }

    @Override
    public void setActivated(boolean activated) {
        itemView.setActivated(activated);
    }

    @Override
    public void setSelectable(boolean canSelect) {
        selectable = canSelect;
    }

    public boolean isActivated() {
        return itemView.isActivated();
    }
}
