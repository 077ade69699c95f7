package app.files;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A list row that takes part in a SelectionTracker's multi-selection.
 */
public abstract class SelectableViewHolder2 extends RecyclerView.ViewHolder {

    protected final SelectionTracker selectionTracker;

    /**
     * The same tracker (the page rows name it so).
     */
    protected final SelectionTracker selection;

    public SelectableViewHolder2(@NonNull View itemView, @NonNull SelectionTracker selectionTracker) {
        super(itemView);
        this.selectionTracker = selectionTracker;
        this.selection = selectionTracker;
    }
}
