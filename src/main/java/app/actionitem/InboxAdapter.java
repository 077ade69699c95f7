/*
 * Shows UserBinder rows in a RecyclerView, but fills each row's title, avatar and subtitle from
 * the single inbox bot user returned by the profile interactor. Only the unread badge count and
 * the click target come from the row's own item. setItems swaps in the backing list by reference
 * and sends no change notification, so the RecyclerView redraws only when the caller notifies it.
 * A click opens a chat directly when the item carries a board id; otherwise it hands an
 * OpenCallback to ThreadUtils.postCallback and opens the id that callback receives.
 */
package app.actionitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.cards.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.collab.MepCoreManager;
import app.meet.client.MEPClient;
import app.model.User;
import app.model.UserBinder;
import app.util.StringUtils;
import app.util2.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class InboxAdapter extends RecyclerView.Adapter<InboxAdapter.ViewHolder> {
    private Context context;
    private List<UserBinder> items = new ArrayList<>();

    public InboxAdapter(Context context) {
        this.context = context;
    }

    /**
     * Looks up each child view once per inflated row. Any of them is null if the layout lacks that
     * id, and onBindViewHolder checks each before use.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private MXCoverView coverView;
        private TextView subtitleView;
        private ExUnreadBadgeTextView unreadBadge;

        public ViewHolder(View itemView) {
            super(itemView);
            coverView = itemView.findViewById(R.id.inbox_icon);
            titleView = itemView.findViewById(R.id.inbox_title);
            unreadBadge = itemView.findViewById(R.id.tv_unread_count);
            subtitleView = itemView.findViewById(R.id.tv_inbox_subtitle);
        }
    }

    /**
     * A null or empty board id leaves nothing to open yet, so an OpenCallback is posted and the
     * chat opens with whatever id its onResult later receives. The clicked view is not used.
     */
    private void onItemClick(UserBinder item, View view) {
        String objId = item.getBoardId();
        if (StringUtils.isNullOrEmpty(objId)) {
            ThreadUtils.postCallback(new OpenCallback(this));
        } else {
            MEPClient.openChat(objId, 0L, null);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        UserBinder data = items.get(position);
        // The bot user is fetched again for every bound row, so every row shows the same title,
        // cover and subtitle. team may be null, which selects each fallback below.
        User team = MyProfileInteractorImpl.getInstance().fetchInboxBot();
        if (holder.titleView != null) {
            String teamName = team != null ? team.getName() : "";
            // Falls back to the current user's default name when the bot is missing or its name is
            // null or empty.
            if (StringUtils.isNullOrEmpty(teamName)) {
                teamName =
                        MepCoreManager.getInstance().getUserManager().getCurrentUser().getDefaultName();
            }
            holder.titleView.setText(teamName);
        }

        if (holder.coverView != null) {
            boolean hasPicture = team != null && team.hasPicture();
            if (hasPicture) {
                CoverLoader.showUserAvatarFor(holder.coverView, team, false);
            } else {
                CoverLoader.loadResources(holder.coverView, new int[] {R.drawable.ic_inbox_default});
            }
        }

        if (holder.subtitleView != null) {
            String teamTitle = "";
            if (team != null) {
                teamTitle = team.getTitle();
            }
            if (StringUtils.isNullOrEmpty(teamTitle)) {
                holder.subtitleView
                        .setText(holder.subtitleView.getResources().getString(R.string.Documents_statements_reports_and_more_sent_directly_by_us));
            } else {
                holder.subtitleView.setText(teamTitle);
            }
        }

        if (holder.unreadBadge != null) {
            holder.unreadBadge.setUnreadCount(data.getFeedUnreadCount());
        }

        // A new listener is set on each bind so that a recycled row opens the item now bound to
        // it, not the one it showed before.
        holder.itemView.setOnClickListener(v -> onItemClick(data, v));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.inbox_item, parent, false);
        return new ViewHolder(root);
    }

    public void setItems(List<UserBinder> items) {
        this.items = items;
    }

    class OpenCallback implements ResultCallback2<String> {
        final InboxAdapter adapter;

        OpenCallback(InboxAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onResult(String value) {
            MEPClient.openChat(value, 0L, null);
        }

        @Override
        public void onError(int i, String s) {

        }
    }
}
