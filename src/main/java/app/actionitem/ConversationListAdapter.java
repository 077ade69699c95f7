/*
 * Shows binders in a RecyclerView, each row with a display name, a last-activity line, an unread
 * badge and a cover, and opens the binder in chat when tapped. replaceBinders is the only path
 * that sorts and notifies, so callers of addBinders or removeBinders must sort or notify
 * themselves. Rows are ordered by getActivityTime, newest first.
 */
package app.actionitem;

import app.core2.ApplicationDelegate;
import app.image.BinderUtil;
import app.image.DateTextFormatter;
import app.model.UserBinder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.cards.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConversationListAdapter extends RecyclerView.Adapter<ConversationListAdapter.ViewHolder> {

    /**
     * Created in the constructor; addBinders and removeBinders recreate it if it ever becomes
     * null.
     */
    private List<UserBinder> binders;
    private Context context;
    private boolean sortEnabled = false;
    /**
     * Orders by compareByActivity, newest activity first.
     */
    private final Comparator<UserBinder> comparator = this::compareByActivity;

    public ConversationListAdapter(Context context) {
        this.binders = new ArrayList<>();
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        View shitView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mep_ex_item_projects, parent, false);
        ViewHolder vh = new ViewHolder(shitView);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        UserBinder binder = binders.get(position);

        holder.title.setText(BinderUtil.getMeetDisplayName(binder));
        // Time shown in the info line, picked by getActivityTime from the binder's type.
        long lastMsgTime = getActivityTime(binder);
        holder.info.setText(ApplicationDelegate.getFormattedString(R.string.Last_activity_on, DateTextFormatter.formatSmartDateOptional(lastMsgTime, false)));
        holder.unreadBadge.setUnreadCount(binder.getUnreadCount());
        bindCover(holder, binder);

        // Holders are recycled, so the listener is replaced on every bind and opens the binder
        // bound at that moment.
        holder.itemView.setOnClickListener((view) -> {
            openBinder(binder, view);
        });
    }

    @Override
    public int getItemCount() {
        return binders != null ? binders.size() : 0;
    }

    private void openBinder(UserBinder binder, View sharedView) {
        OpenChat node = new OpenChat(context, null);
        node.execute(binder);
    }

    /**
     * Appends without sorting or notifying the adapter.
     */
    public void addBinders(List<UserBinder> activities) {
        if (this.binders == null) {
            this.binders = new ArrayList<>();
        }
        this.binders.addAll(activities);
    }

    public boolean isListEmpty() {
        return this.binders == null ? true : this.binders.isEmpty();
    }

    /**
     * Removes every element equal to one in the given list, again without notifying.
     */
    public void removeBinders(List<UserBinder> activities) {
        if (this.binders == null) {
            this.binders = new ArrayList<>();
        }
        this.binders.removeAll(activities);
    }

    /**
     * Clears and refills the list, sorts it and redraws every row.
     */
    public void replaceBinders(List<UserBinder> activities) {
        this.binders.clear();
        this.binders.addAll(activities);
        sortBinders();
        notifyDataSetChanged();
    }

    public void setSortEnabled(boolean enable) {
        this.sortEnabled = enable;
    }

    /**
     * Binders carry a sorting mark only while the comparator runs.
     */
    public void sortBinders() {
        for (UserBinder binder : binders) {
            binder.setSorting(true);
        }

        Collections.sort(binders, comparator);

        for (UserBinder binder : binders) {
            binder.setSorting(false);
        }
    }

    private void bindCover(ViewHolder holder, UserBinder binder) {
        int memberCount = binder.getMemberCount();
        // Beyond three members a "+N" label shows the rest: 5 members give N = 5 - 3 = 2; three or
        // fewer hide the label.
        if (memberCount > 3) {
            String text = ApplicationDelegate.getFormattedString(R.string.plus_x, (memberCount - 3));
            holder.membersCount.setText(text);
            holder.membersCount.setVisibility(View.VISIBLE);
        } else {
            holder.membersCount.setVisibility(View.GONE);
        }
        holder.cover.setVisibility(View.VISIBLE);
        // Binders without an auto cover use the flow cover, the others the auto cover.
        if (!binder.hasAutoCover()) {
            CoverLoader.showFlowCover(holder.cover, binder, false);
        } else {
            CoverLoader.showFlowCoverAuto(holder.cover, binder);
        }
    }

    private long getActivityTime(UserBinder activity) {
        long time;
        // Conversations use the last message time, or their creation time when they have no
        // messages; other binders use the last activity time, falling back to the flow start time
        // when that is zero or negative.
        if (activity.isConversation()) {
            if (activity.hasMessages()) {
                time = activity.getLastMessageTime();
            } else {
                time = activity.getCreatedTime();
            }
        } else {
            time = activity.getLastActivityTime();
            if (time <= 0) {
                time = activity.getFlowStartedTime();
            }
        }
        return time;
    }

    private int compareByActivity(UserBinder op1, UserBinder op2) {
        long t1 = getActivityTime(op1);
        long t2 = getActivityTime(op2);
        // Descending order: t1 = 100 and t2 = 300 return 1, placing op2 first.
        if (t1 < t2) {
            return 1;
        } else if (t1 > t2) {
            return -1;
        }
        return 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView info;
        private ExUnreadBadgeTextView unreadBadge;
        public MXCoverView cover;
        public TextView membersCount;


        public ViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.tv_title);
            info = itemView.findViewById(R.id.tv_info);
            unreadBadge = (ExUnreadBadgeTextView) itemView.findViewById(R.id.tv_unread_count);
            cover = itemView.findViewById(R.id.conversation_settings_cover);
            membersCount = itemView.findViewById(R.id.tv_members_count);

        }
    }
}
