package app.mvp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

/**
 * A filterable list adapter: {@link #allItems} holds every row, {@link #items} the rows shown
 * (those {@link #filterItem} keeps for {@link #filterText}). Subclasses build rows in
 * {@link #newView} and fill them in {@link #bindView}. As the adapter of an auto-complete text
 * view, a picked row is written into the text as {@link #getDisplayName}.
 */
public abstract class ListAdapterBase<T> extends BaseAdapter implements Filterable {

    protected final Context context;
    protected final Object lock = new Object();

    /** Every row. */
    protected ArrayList<T> allItems = new ArrayList<>();
    /** The rows shown; may be replaced by a subclass's filter. */
    protected List<T> items = new ArrayList<>();
    /** A subclass filter's copy of the rows taken before its first filtering. */
    protected List<T> originalItems;
    protected Filter filter;
    protected CharSequence filterText;
    /** While false, changes do not redraw the list; the next notifyDataSetChanged turns it back on. */
    private boolean notifyOnChange = true;

    public ListAdapterBase(Context context) {
        this.context = context;
    }

    public void addItems(List<? extends T> list) {
        synchronized (lock) {
            allItems.addAll(list);
        }
        refilter();
    }

    public void setItems(List<? extends T> list) {
        synchronized (lock) {
            allItems.clear();
            if (list != null) {
                allItems.addAll(list);
            }
            originalItems = null;
        }
        refilter();
    }

    public void add(T item) {
        synchronized (lock) {
            allItems.add(item);
        }
        refilter();
    }

    public void sort(java.util.Comparator<? super T> comparator) {
        synchronized (lock) {
            java.util.Collections.sort(allItems, comparator);
        }
        refilter();
    }

    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        notifyOnChange = true;
    }

    public void clear() {
        synchronized (lock) {
            allItems.clear();
            originalItems = null;
        }
        refilter();
    }

    /** The rows shown after filtering. */
    public List<T> getItems() {
        return items;
    }

    /** Filters the rows by this text now. */
    public void filter(String query) {
        filterText = query;
        refilter();
    }

    private void refilter() {
        List<T> shown = new ArrayList<>();
        synchronized (lock) {
            for (T item : allItems) {
                if (filterItem(item)) {
                    shown.add(item);
                }
            }
        }
        items = shown;
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /** Whether the row is shown for the current {@link #filterText}; all by default. */
    protected boolean filterItem(T item) {
        return true;
    }

    /** Whether the row can be clicked; all by default. */
    protected boolean isSelectable(T item) {
        return true;
    }

    /** The text an auto-complete view writes for a picked row. */
    protected CharSequence getDisplayName(Object item) {
        return item == null ? "" : String.valueOf(item);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        T item = getItem(position);
        return item != null && isSelectable(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = newView(context, position, parent, getItemViewType(position));
        }
        bindView(view, context, position);
        return view;
    }

    /** A new row view for the item at this position and view type. */
    protected abstract View newView(Context context, int position, ViewGroup parent, int type);

    /** Fills the row view with the item at this position. */
    protected abstract void bindView(View view, Context context, int position);

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    filterText = constraint;
                    List<T> shown = new ArrayList<>();
                    synchronized (lock) {
                        for (T item : allItems) {
                            if (filterItem(item)) {
                                shown.add(item);
                            }
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = shown;
                    results.count = shown.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    items = results.values != null ? (List<T>) results.values : new ArrayList<>();
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    CharSequence name = getDisplayName(resultValue);
                    return name == null ? "" : name;
                }
            };
        }
        return filter;
    }
}
