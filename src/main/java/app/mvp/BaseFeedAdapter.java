package app.mvp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListView adapter over a list of rows that a text filter narrows: {@link #items} holds every
 * row, the list shows those the subclass's {@link #filterItem} keeps for the current filter.
 * Rows are made by {@link #createView} and filled by {@link #bindView}.
 */
public abstract class BaseFeedAdapter<T> extends BaseAdapter {

    protected final Context context;

    /** Every row, in order, whatever the filter. */
    protected List<T> items = new ArrayList<>();

    /** The rows shown: those of {@link #items} that pass the filter. */
    private List<T> shown = new ArrayList<>();

    private String filter = "";

    public BaseFeedAdapter(Context context) {
        this.context = context;
    }

    /** A new row view for {@code position}, of view type {@code type}. */
    protected abstract View createView(Context context, int position, ViewGroup parent, int type);

    /** Fills {@code view} with the row at {@code position}. */
    protected abstract void bindView(View view, Context context, int position);

    /** Whether {@code item} is shown under {@code filter} (never null; "" = no filter). */
    public boolean filterItem(T item, String filter) {
        return true;
    }

    /** Hook run after the rows changed, for row decorations such as day headers. */
    public void updateHeaderFlags() {
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    /** The shown row at {@code position}, or null outside the list. */
    @Override
    public T getItem(int position) {
        return position >= 0 && position < shown.size() ? shown.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = createView(context, position, parent, getItemViewType(position));
        }
        bindView(view, context, position);
        return view;
    }

    public void addItem(T item) {
        items.add(item);
        if (filterItem(item, filter)) {
            shown.add(item);
        }
        notifyDataSetChanged();
    }

    /** Inserts {@code item} at {@code index} of all rows. */
    public void insertItem(T item, int index) {
        items.add(Math.max(0, Math.min(index, items.size())), item);
        updateShowingObject();
    }

    public void removeItem(T item) {
        items.remove(item);
        shown.remove(item);
        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        shown.clear();
        notifyDataSetChanged();
    }

    /** Shows only the rows {@link #filterItem} keeps for {@code filter} (null = no filter). */
    public void setFilter(String filter) {
        this.filter = filter == null ? "" : filter;
        updateShowingObject();
    }

    /** Recomputes the shown rows from {@link #items} and the filter, and redraws the list. */
    public void updateShowingObject() {
        List<T> result = new ArrayList<>(items.size());
        for (T item : items) {
            if (filterItem(item, filter)) {
                result.add(item);
            }
        }
        shown = result;
        notifyDataSetChanged();
    }
}
