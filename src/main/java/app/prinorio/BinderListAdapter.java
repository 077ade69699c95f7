/*
 * Backs a list of UserBinder rows with two view types, one for conversations and one for
 * everything else, plus a Filter that swaps the shown item list. The Filter snapshots the current
 * items into originalItems on first use and builds its results in performFiltering. publishResults
 * then replaces items and signals either a data change or an invalidation. Row creation and
 * binding are left to a subclass, and an optional listener hears about non-empty published
 * results.
 */
package app.prinorio;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import app.mvp.ListAdapterBase;

import com.belrazo.mepsdk.widget.MXCoverView;

import app.model.UserBinder;

import java.util.ArrayList;
import java.util.List;

public class BinderListAdapter extends ListAdapterBase<UserBinder> {

    /**
     * Keeps a row's child views so bindView can take them from the row's tag without searching the
     * layout again.
     */
    public static class ViewHolder {
        public MXCoverView cover;
        public TextView title;
        public ImageView accessory;
        public ImageView externalIndicator;
    }

    public BinderListAdapter(Context context) {
        super(context);
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new BinderFilter();
        }

        return filter;
    }

    private class BinderFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final FilterResults results = new FilterResults();

            // If all binders are not cached yet, do it now.
            if (originalItems == null) {
                // Guarded by the null check, so only the first filtering pass copies items into
                // originalItems.
                synchronized (lock) {
                    originalItems = new ArrayList<>(items);
                }
            }

            // Only a null or empty constraint fills the results. Any other constraint leaves
            // values null and count 0, which publishResults turns into an empty list.
            if (constraint == null || constraint.length() == 0) {
                synchronized (lock) {
                    // Just copies the all binders!
                    final ArrayList<UserBinder> fullList = new ArrayList<>(originalItems);
                    results.values = fullList;
                    results.count = fullList.size();
                }
            }

            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Items are replaced even when the result is empty; an empty result becomes an empty list.
            items = results.values != null ? (List<UserBinder>) results.values : new ArrayList<UserBinder>();
            // The listener fires only for a non-empty result, after the adapter has announced the
            // change.
            if (results.count > 0) {
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onResultsPublished();
                }
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null item falls back to type 0 and conversations get type 1, so every returned type is
        // 0 or 1.
        final UserBinder binder = super.getItem(position);
        if (binder == null) {
            return 0;
        }

        if (binder.isConversation()) {
            return 1;
        }

        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns, here 0 and 1.
        return 2;
    }

    public int getPosition(UserBinder binder) {
        // Returns -1 when the binder is not in the current, possibly filtered, list; matching uses
        // equals.
        return items.indexOf(binder);
    }

    @Override
    protected boolean isSelectable(UserBinder item) {
        return true;
    }


    public interface OnResultsPublishedListener {
        void onResultsPublished();
    }

    private BinderListAdapter.OnResultsPublishedListener listener;

    public void setListener(BinderListAdapter.OnResultsPublishedListener listener) {
        this.listener = listener;
    }

    private boolean scrolling = false;

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        // Throws unless overridden; the fragment's anonymous subclass supplies both newView and
        // bindView.
        throw new AbstractMethodError();
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        throw new AbstractMethodError();
    }
}
