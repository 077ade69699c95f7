/*
 * Shows two sections, sorted conversations followed by members, and then one load-more footer.
 * setItems copies both lists, sorts the conversations newest activity first, and puts an empty
 * UserBinder at the top of each non-empty list as its section header. getItemViewType treats any
 * entry with an empty board id as a header. Positions below topItems.size() bind from topItems,
 * and later ones from bottomItems at position minus topItems.size(). The filter text highlights
 * matches in titles and member names, and tapping a row opens the chat through OpenChat.
 */
package app.actionitem;

import app.core2.ApplicationDelegate;
import app.image.BinderUtil;
import app.image.DateTextFormatter;
import app.image.UserNames;
import app.model.BoardUserGroup;
import app.model.UserBinder;
import theme.ThemeColors;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.widget.KeywordHighlighter;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.cards.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * RecyclerView Adapter for showing conversation items
 */

public class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Whenever the list is non-empty, index 0 is the header placeholder and the rest are
     * conversations in activity order.
     */
    private List<UserBinder> topItems = new ArrayList<>();
    private List<UserBinder> bottomItems = new ArrayList<>();
    /**
     * Must stay non-null, because matchesFilter and the highlighter calls read it without a check.
     */
    private String filterText = "";
    /**
     * Drives only the footer's progress bar.
     */
    private boolean loading;
    private Context context;
    /**
     * Newest activity first; see compareByActivity.
     */
    private final Comparator<UserBinder> comparator = (UserBinder b1, UserBinder b2) -> compareByActivity(b1, b2);
    private KeywordHighlighter coverLoader;

    /**
     * Highlights use the theme's colorPrimary on a transparent background, falling back to
     * transparent when the attribute is missing.
     */
    public ConversationAdapter(Context context) {
        this.context = context;
        this.coverLoader = new KeywordHighlighter();
        coverLoader.setBackgroundColor(Color.TRANSPARENT)
                .setForegroundColor(ThemeColors.resolveColor(context, R.attr.colorPrimary, Color.TRANSPARENT));
    }

    /**
     * Lists member names as "A, B, C" with every filter match first. The first loop collects the
     * matches and removes them from the members list, so the second loop appends only the rest.
     * With an empty filter every member matches, so the original order is kept.
     */
    private void bindMemberItem(MemberViewHolder holder, UserBinder item, int position) {
        holder.titleView.setText(BinderUtil.getMeetDisplayName(item));
        final List<BoardUserGroup> members = item.getBoard().getMembers();
        String names = "";
        //first show match result
        for (Iterator<BoardUserGroup> iterator = members.iterator(); iterator.hasNext(); ) {
            final BoardUserGroup entity = iterator.next();
            if (matchesFilter(entity, filterText)) {
                names += UserNames.getContactName(entity) + ", ";
                iterator.remove();
            }
        }
        for (Iterator<BoardUserGroup> iterator = members.iterator(); iterator.hasNext(); ) {
            final BoardUserGroup entity = iterator.next();
            names += UserNames.getContactName(entity) + ", ";
        }
        // Cuts the trailing ", " left by the loops, so "Ann, Bob, " becomes "Ann, Bob".
        if (!TextUtils.isEmpty(names)) {
            names = names.substring(0, names.length() - 2);
            holder.infoView.setVisibility(View.VISIBLE);
            coverLoader.highlightKeywords(names, filterText, true).applyTo(holder.infoView);
        } else {
            // With no members the text is cleared, and the view's visibility is left unchanged.
            holder.infoView.setText("");
        }
        holder.unreadBadge.setUnreadCount(item.getUnreadCount());
        bindMemberInfo(holder, item);
        holder.itemView.setOnClickListener(v -> onMemberClick(item, v));
    }

    private void bindBinderItem(BinderViewHolder holder, UserBinder item, int position) {
        coverLoader.highlight(BinderUtil.getMeetDisplayName(item), filterText)
                .applyTo(holder.titleView);
        String activityTime = ApplicationDelegate.getFormattedString(R.string.Last_activity_on,
                DateTextFormatter.formatSmartDateOptional(getActivityTime(item), false));
        holder.infoView.setText(activityTime);
        holder.unreadBadge.setUnreadCount(item.getUnreadCount());
        bindBinderInfo(holder, item);
        holder.itemView.setOnClickListener(v -> onBinderClick(item, v));
    }

    /**
     * Picks the time that is shown and sorted by. Invited binders use the accepted time once
     * accepted, otherwise the invite time. All others use the last feed time, falling back to the
     * board's updated time when that is zero or negative.
     */
    private long getActivityTime(UserBinder item) {
        long time = 0;
        if (item.isInvited()) {
            if (item.isAccepted()) {
                time = item.getAcceptedTime();
            } else {
                time = item.getInvitedTime();
            }
        } else {
            time = item.getLastFeedTime();
            if (time <= 0) {
                time = item.getBoard().getUpdatedTime();
            }
        }
        return time;
    }

    /**
     * Shows "+N" for members beyond three, so 5 members format plus_x with 2; three or fewer hides
     * the count. Conversations use the automatic cover, and other binders the flow cover.
     */
    private void bindBinderInfo(BinderViewHolder holder, UserBinder binder) {
        int count = binder.getMemberCount();
        if (count > 3) {
            holder.membersCountView.setText(ApplicationDelegate.getFormattedString(R.string.plus_x,
                    (count - 3)));
            holder.membersCountView.setVisibility(View.VISIBLE);
        } else {
            holder.membersCountView.setVisibility(View.GONE);
        }

        holder.coverView.setVisibility(View.VISIBLE);
        if (!binder.isConversation()) {
            CoverLoader.showFlowCover(holder.coverView,
                    binder, false);
        } else {
            CoverLoader.showFlowCoverAuto(holder.coverView,
                    binder);
        }
    }

    /**
     * Same logic as bindBinderInfo, applied to the member-section holder.
     */
    private void bindMemberInfo(MemberViewHolder holder, UserBinder binder) {
        int count = binder.getMemberCount();
        if (count > 3) {
            holder.membersCountView.setText(ApplicationDelegate.getFormattedString(R.string.plus_x,
                    (count - 3)));
            holder.membersCountView.setVisibility(View.VISIBLE);
        } else {
            holder.membersCountView.setVisibility(View.GONE);
        }

        holder.coverView.setVisibility(View.VISIBLE);
        if (!binder.isConversation()) {
            CoverLoader.showFlowCover(holder.coverView,
                    binder, false);
        } else {
            CoverLoader.showFlowCoverAuto(holder.coverView,
                    binder);
        }
    }

    /**
     * First tests the contact name case-insensitively against the filter as typed. Failing that,
     * it strips spaces from the filter (so "a b" searches "ab") and tries email, secondary email,
     * phone number, user id, unique id and display id in that order, returning true at the first
     * field that contains it. Phone number and user id are compared without lowercasing the field.
     * An empty filter matches every member, since every string contains "".
     */
    private boolean matchesFilter(BoardUserGroup entity, String filter) {
        String name = UserNames.getContactName(entity).toLowerCase();
        if (!name.contains(filter.toLowerCase())) {
            //ignore spaces in the filter when matching the other fields
            filter = !TextUtils.isEmpty(filter) ? filter.replace(" ", "") : filter;
            String email = entity.getEmail();
            if (TextUtils.isEmpty(email) || !email.toLowerCase().contains(filter.toLowerCase())) {
                email = entity.getSecondaryEmail();
                if (TextUtils.isEmpty(email) || !email.toLowerCase().contains(filter.toLowerCase())) {
                    String number = entity.getPhoneNumber();
                    if (TextUtils.isEmpty(number) || !number.contains(filter.toLowerCase())) {
                        String userId = entity.getUserId();
                        if ((TextUtils.isEmpty(userId) || !userId.contains(filter.toLowerCase()))) {
                            userId = entity.getUniqueId();
                            if ((TextUtils.isEmpty(userId) || !userId.toLowerCase().contains(filter.toLowerCase()))) {
                                userId = entity.getDisplayId();
                                return !TextUtils.isEmpty(userId) && userId.toLowerCase().contains(filter.toLowerCase());
                            }
                            return true;
                        }
                        return true;
                    }
                    return true;
                }
                return true;
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Member rows and binder rows open the chat the same way, and the clicked view is not used.
     */
    private void onMemberClick(UserBinder binder, View v) {
        OpenChat chat = new OpenChat(context, null);
        chat.execute(binder);
    }

    private void onBinderClick(UserBinder binder, View v) {
        OpenChat chat = new OpenChat(context, null);
        chat.execute(binder);
    }

    /**
     * Descending by activity time: times 200 and 100 return -1, which places 200 first; equal
     * times return 0.
     */
    private int compareByActivity(UserBinder b1, UserBinder b2) {
        long time1 = getActivityTime(b1);
        long time2 = getActivityTime(b2);
        if (time1 < time2) {
            return 1;
        } else if (time1 > time2) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the load-more footer, present even with no data. For example, 2
        // conversations and 3 members give 3 + 4 + 1 = 8 rows.
        return 1 + topItems.size() + bottomItems.size();
    }

    /**
     * Type 0 is a header, 1 a conversation, 2 a member and 3 the footer at the last position. In
     * the 8-row example, positions 0 and 3 are headers, 1–2 conversations, 4–6 members and 7 the
     * footer.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == getItemCount() - 1) {
            return 3;
        }
        if (!topItems.isEmpty() && position < topItems.size()) {
            if (TextUtils.isEmpty(topItems.get(position).getBoardId())) {
                return 0;
            } else {
                return 1;
            }
        } else {
            if (TextUtils.isEmpty(bottomItems.get(position - topItems.size()).getBoardId())) {
                return 0;
            } else {
                return 2;
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // A header at a position inside topItems is the conversation header; any other header is
        // the member header.
        if (holder instanceof TitleViewHolder) {
            if (!topItems.isEmpty() && position < topItems.size()) {
                ((TitleViewHolder) holder).titleView.setText(R.string.Conversation_Name);
            } else {
                ((TitleViewHolder) holder).titleView.setText(R.string.Conversation_Member);
            }
        } else if (holder instanceof LoadMoreViewHolder) {
            ((LoadMoreViewHolder) holder).progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        } else if (holder instanceof BinderViewHolder) {
            // Conversation positions index topItems directly because that section starts at
            // position 0.
            bindBinderItem((BinderViewHolder) holder, topItems.get(position), position);
        } else if (holder instanceof MemberViewHolder) {
            bindMemberItem((MemberViewHolder) holder, bottomItems.get(position - topItems.size()), position);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Types 1 and 2 inflate the same row layout but use different holders so onBindViewHolder
        // can route them; any other type, in practice 3, gets the footer.
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.mep_flows_group_filter_title, parent, false);
            return new TitleViewHolder(v);
        } else if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.mep_ex_item_projects, parent, false);
            return new BinderViewHolder(v);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.mep_ex_item_projects, parent, false);
            return new MemberViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.mep_timeline_filter_load_more, parent, false);
            return new LoadMoreViewHolder(v);
        }
    }

    /**
     * Sorting runs before the header placeholder is inserted; otherwise the placeholder would be
     * compared like a row and could leave index 0. Member items keep the caller's order. Only the
     * elements are taken over, not the caller's list objects.
     */
    public void setItems(List<UserBinder> conversationItems, List<UserBinder> memberItems) {
        this.topItems.clear();
        this.topItems.addAll(conversationItems);
        sortItems();
        if (topItems != null && !topItems.isEmpty()) {
            this.topItems.add(0, new UserBinder());
        }
        this.bottomItems.clear();
        this.bottomItems.addAll(memberItems);
        if (!bottomItems.isEmpty()) {
            this.bottomItems.add(0, new UserBinder());
        }
        notifyDataSetChanged();
    }

    /**
     * Only stores the text, which takes effect at the next bind, so callers must refresh through
     * setItems or a notify call.
     */
    public void setFilter(String filter) {
        this.filterText = filter;
    }

    /**
     * Only switching loading on triggers a redraw; switching it off shows once the rows are next
     * rebound.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        if (loading) {
            notifyDataSetChanged();
        }
    }

    class TitleViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        public TitleViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.timeline_filter_title);
        }
    }

    class LoadMoreViewHolder extends RecyclerView.ViewHolder {

        private ProgressBar progressBar;

        public LoadMoreViewHolder(@NonNull View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.load_more_progress);
        }
    }

    /**
     * Member-section row with the same views as BinderViewHolder, from the same layout.
     */
    class MemberViewHolder extends RecyclerView.ViewHolder {
        public MXCoverView coverView;
        public TextView membersCountView;
        // icon, title, info and badge
        private TextView titleView, infoView;
        private ExUnreadBadgeTextView unreadBadge;

        public MemberViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_title);
            infoView = itemView.findViewById(R.id.tv_info);
            unreadBadge = itemView.findViewById(R.id.tv_unread_count);
            coverView = (MXCoverView) itemView.findViewById(R.id.conversation_settings_cover);
            membersCountView = (TextView) itemView.findViewById(R.id.tv_members_count);
        }
    }

    class BinderViewHolder extends RecyclerView.ViewHolder {
        public MXCoverView coverView;
        public TextView membersCountView;
        // icon, title, info and badge
        private TextView titleView, infoView;
        private ExUnreadBadgeTextView unreadBadge;

        public BinderViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_title);
            infoView = itemView.findViewById(R.id.tv_info);
            unreadBadge = itemView.findViewById(R.id.tv_unread_count);
            coverView = (MXCoverView) itemView.findViewById(R.id.conversation_settings_cover);
            membersCountView = (TextView) itemView.findViewById(R.id.tv_members_count);
        }
    }

    /**
     * Flags each conversation as sorting for the duration of Collections.sort, then clears the
     * flag. Collections.sort is stable, so equal activity times keep their prior order. Calling
     * this after setItems would also sort the header placeholder.
     */
    public void sortItems() {
        for (UserBinder item : topItems) {
            item.setSorting(true);
        }

        //sort by activity time
        Collections.sort(topItems, comparator);

        for (int i = 0; i < topItems.size(); i++) {
            UserBinder item = topItems.get(i);
            item.setSorting(false);
        }
    }
}
