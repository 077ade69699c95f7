package app.files;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-selection state of a list: whether selection mode is on and which adapter positions are
 * selected. A tap on a holder toggles its position while selection mode is on.
 */
public class SelectionTracker {

    private final SparseBooleanArray selections = new SparseBooleanArray();

    private boolean selectionEnabled;

    private boolean singleSelect;

    private boolean selectAllAllowed;

    public SelectionTracker() {
        this(false);
    }

    public SelectionTracker(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    public boolean isSelectionEnabled() {
        return selectionEnabled;
    }

    public void setSelectionEnabled(boolean enabled) {
        this.selectionEnabled = enabled;
    }

    public boolean isSingleSelect() {
        return singleSelect;
    }

    /**
     * In single-select mode selecting a position drops the earlier selection.
     */
    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }

    public boolean isSelectAllAllowed() {
        return selectAllAllowed;
    }

    public void setSelectAllAllowed(boolean allowed) {
        this.selectAllAllowed = allowed;
    }

    public boolean isSelected(int position, long itemId) {
        return selections.get(position);
    }

    public void setSelected(int position, long itemId, boolean selected) {
        if (selected) {
            if (singleSelect) {
                selections.clear();
            }
            selections.put(position, true);
        } else {
            selections.delete(position);
        }
    }

    /**
     * The selected positions in ascending order.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>(selections.size());
        for (int i = 0; i < selections.size(); i++) {
            if (selections.valueAt(i)) {
                positions.add(selections.keyAt(i));
            }
        }
        return positions;
    }

    public void clearSelection() {
        selections.clear();
    }

    /**
     * In selection mode, toggles the holder's position and shows the new state on it (activated)
     * and returns true; otherwise returns false (a plain click).
     */
    public boolean tapSelection(RecyclerView.ViewHolder holder) {
        if (!selectionEnabled) {
            return false;
        }
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = holder.getLayoutPosition();
        }
        boolean selected = !isSelected(position, holder.getItemId());
        setSelected(position, holder.getItemId(), selected);
        if (holder instanceof Selectable) {
            ((Selectable) holder).setActivated(selected);
        }
        return true;
    }

    public boolean toggleHolder(RecyclerView.ViewHolder holder) {
        return tapSelection(holder);
    }
}
