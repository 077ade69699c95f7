package app.mvp;

import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * A list adapter that keeps all its items and shows those matching the current filter text;
 * subclasses decide what matches. It also remembers which shown positions are selected.
 */
public abstract class FilterableAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements Filterable {

    /**
     * Every item, in order.
     */
    protected final List<T> allItems = new ArrayList<>();

    /**
     * The items shown: those of allItems that match the filter.
     */
    protected final List<T> items = new ArrayList<>();

    protected CharSequence filterText;

    protected final Set<Integer> selectedPositions = new HashSet<>();

    private Filter filter;

    /**
     * Whether the item is shown under the current filter text.
     */
    protected abstract boolean matchesFilter(T item);

    public void addItem(T item) {
        if (item == null) {
            return;
        }
        allItems.add(item);
        if (matchesFilter(item)) {
            items.add(item);
        }
    }

    public T getItem(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    public List<T> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void clearItems() {
        allItems.clear();
        items.clear();
        selectedPositions.clear();
    }

    public void clearSelection() {
        selectedPositions.clear();
    }

    /**
     * Shows the items matching the text (all for an empty text).
     */
    public void setFilterText(CharSequence text) {
        filterText = text;
        Set<T> selectedItems = Collections.newSetFromMap(new IdentityHashMap<T, Boolean>());
        for (int position : selectedPositions) {
            if (position >= 0 && position < items.size()) {
                selectedItems.add(items.get(position));
            }
        }
        applyFilter();
        selectedPositions.clear();
        for (int i = 0; i < items.size(); i++) {
            if (selectedItems.contains(items.get(i))) {
                selectedPositions.add(i);
            }
        }
        notifyDataSetChanged();
    }

    public void setFilterQuery(String query) {
        setFilterText(query);
    }

    private void applyFilter() {
        items.clear();
        for (T item : allItems) {
            if (matchesFilter(item)) {
                items.add(item);
            }
        }
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    results.values = constraint;
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    setFilterText(constraint);
                }
            };
        }
        return filter;
    }
}
