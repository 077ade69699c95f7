/*
 * Lists UserBinder conversations, each with a cover, display name and pending icon, and filters
 * them by a case-insensitive substring of the display name. setConversations stores the full list
 * under lock and reruns the current search. The Filter copies that list under the same lock on its
 * worker thread and keeps the matches. publishResults then replaces the visible list on the main
 * thread. A click passes the row's binder, stored as the view tag, to the listener.
 */
package app.conversations;

import app.image.BinderUtil;
import app.model.UserBinder;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SharedConversationsAdapter extends RecyclerView.Adapter<SharedConversationsAdapter.ConversationViewHolder> {
    /**
     * The last text passed to search. matchesSearch reads this field during filtering.
     */
    protected String searchText;
    /**
     * Guards allConversations, which the filter reads from its background thread while
     * setConversations may be replacing it.
     */
    protected final Object lock = new Object();
    /**
     * The full, unfiltered list. The items field below holds the visible subset and is replaced as
     * a whole when results are published.
     */
    private List<UserBinder> allConversations = new ArrayList<>(); // Original values
    private List<UserBinder> items = new ArrayList<>();
    private ConversationClickListener listener;

    protected Filter filter;

    public SharedConversationsAdapter(ConversationClickListener listener) {
        super();
        this.listener = listener;
    }

    private void onItemClick(View v) {
        UserBinder binder = (UserBinder) v.getTag();
        if (listener != null) {
            listener.onConversationClicked(v, binder);
        }
    }

    /**
     * Created on first use; the same filter instance serves every later search.
     */
    public Filter getFilter() {
        if (filter == null) {
            filter = new ConversationFilter();
        }
        return filter;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Stores the text and starts an asynchronous filter. The items list changes only later, when
     * results are published.
     */
    public void search(String text) {
        this.searchText = text;
        Filter filter = getFilter();
        if (filter != null) {
            filter.filter(searchText);
        }
    }

    /**
     * A null or empty search matches everything. A conversation with no display name never matches
     * a non-empty search. Both strings are lowercased with the English locale before a contains
     * check. Example: the search "Pro" matches "Q3 Project" because "q3 project" contains "pro".
     */
    protected boolean matchesSearch(final UserBinder conversation) {
        if (TextUtils.isEmpty(searchText)) {
            return true;
        }

        String searchStr = BinderUtil.getMeetDisplayName(conversation);
        if (TextUtils.isEmpty(searchStr)) {
            return false;
        }

        searchStr = searchStr.toLowerCase(Locale.ENGLISH);
        final String prefixString = searchText.toLowerCase(Locale.ENGLISH);

        if (searchStr.contains(prefixString)) {
            return true;
        }

        return false;
    }

    @Override
    public void onBindViewHolder(ConversationViewHolder holder, int position) {
        UserBinder conversation = items.get(position);
        CoverLoader.showFlowCoverAuto(holder.cover, conversation);
        String title = BinderUtil.getMeetDisplayName(conversation);
        holder.titleView.setText(title);
        // The pending icon is shown when the meet status is 10 or 20.
        boolean isPending = BinderUtil.getMeetStatus(conversation) == 20 || BinderUtil.getMeetStatus(conversation) == 10;
        holder.pendingIcon.setVisibility(isPending ? View.VISIBLE : View.GONE);

        // The tag carries the binder, so onItemClick resolves whichever binder the row is bound to
        // at click time.
        holder.itemView.setTag(conversation);
        holder.itemView.setOnClickListener(v -> onItemClick(v));
    }

    @Override
    public ConversationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mep_shared_conversations_item, parent, false);
        return new ConversationViewHolder(view);
    }

    /**
     * A null list is treated as empty. The saved search text is applied again so the visible list
     * stays filtered after the data changes.
     */
    public void setConversations(List<UserBinder> list) {
        synchronized (lock) {
            allConversations.clear();
            if (list != null) {
                allConversations.addAll(list);
            }
        }
        search(searchText);
    }

    private class ConversationFilter extends Filter {

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            UserBinder ub = (UserBinder) resultValue;
            return BinderUtil.getMeetDisplayName(ub);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();
            // An empty constraint copies every conversation without calling matchesSearch.
            if (constraint != null && constraint.length() != 0) {
                // Do the filtering
                ArrayList<UserBinder> values;
                // Takes a snapshot under lock so setConversations cannot change the list while it
                // is being iterated.
                synchronized (lock) {
                    values = new ArrayList<UserBinder>(allConversations);
                }

                final int count = values.size();
                final ArrayList<UserBinder> newValues = new ArrayList<UserBinder>();

                for (int i = 0; i < count; i++) {
                    final UserBinder conversation = values.get(i);
                    // Matching uses the searchText field, not the constraint argument. The two
                    // agree when filtering is started through search.
                    if (matchesSearch(conversation)) {
                        newValues.add(conversation);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();

            } else {
                ArrayList<UserBinder> values;
                synchronized (lock) {
                    values = new ArrayList<UserBinder>(allConversations);
                }
                results.values = values;
                results.count = values.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            items = (List<UserBinder>) results.values;
            notifyDataSetChanged();
        }
    }

    class ConversationViewHolder extends RecyclerView.ViewHolder {
        private MXCoverView cover;
        private TextView titleView;
        private ImageView pendingIcon;

        public ConversationViewHolder(View view) {
            super(view);
            cover = view.findViewById(R.id.iv_chat_cover);
            titleView = view.findViewById(R.id.tv_chat_title);
            pendingIcon = view.findViewById(R.id.pending_icon);
        }
    }

    public interface ConversationClickListener {
        void onConversationClicked(View view, UserBinder item);
    }
}
