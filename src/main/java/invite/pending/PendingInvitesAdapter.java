/*
 * Shows pending invitations and pending members in a RecyclerView, narrowed by a case-insensitive
 * name query. setItems or setQuery runs PendingFilter: its worker-thread pass builds a new list
 * from items, normally with an empty PendingItem at the top as a title row. Its UI-thread pass
 * copies that list into filteredItems, redraws and reports the count to the presenter. Each row is
 * bound with the name, the last-invite time, a resend button styled from sentStates, and an
 * overflow edit menu shown only under the conditions in onBindViewHolder. Resend taps go to the
 * presenter, and edit picks go to the SelectionListener.
 */
package invite.pending;

import app.collab.MepCoreManager;
import app.common.MeetUiUtil;
import app.core2.ApplicationDelegate;
import app.binder.MyProfileInteractorImpl;
import app.image.BinderUtil;
import app.image.DateTextFormatter;
import app.livechat.MEPClientDelegate;
import app.meet.client.MEPClient;
import app.model.BizGroupMember;
import app.model.User;
import app.model.UserBinder;
import app.model.UserRelation;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PendingInvitesAdapter extends RecyclerView.Adapter<PendingInvitesAdapter.ViewHolder> {
    /**
     * Source list, held by reference after setItems and read by the filter on its worker thread.
     */
    private List<PendingItem> items = new ArrayList<>();
    /**
     * The list that adapter positions index; it is filled only in publishResults and can include
     * the title placeholder at index 0.
     */
    private final List<PendingItem> filteredItems = new ArrayList<>();
    /**
     * Resend state per item, holding only 1 or 3. Keys match through PendingItem.equals, which
     * compares the invite or the member, so a state survives setItems with freshly built items for
     * the same person.
     */
    private final Map<PendingItem, Integer> sentStates = new HashMap<>();
    private List<BizGroupMember> members;
    private String query;
    private boolean showAllInvites;
    private SelectionListener selectionListener;
    private PendingInvitesFragment.PendingInviteListener presenter;
    /**
     * Guards items and filteredItems between the filter's worker-thread pass and publishResults.
     */
    protected final Object lock = new Object();
    protected Filter filter;

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // View type 1 is the title placeholder, whose layout is static, so nothing is bound.
        if (getItemViewType(position) == 1) {
            return;
        }
        PendingItem item = filteredItems.get(position);
        UserRelation invite = item.getInvite();
        UserBinder member = item.getMember();
        String name = item.getDisplayName();
        holder.title.setText(name);

        long invitedTimeMSec = item.getInvitedTimestamp();
        holder.subtitle.setText(ApplicationDelegate.getFormattedString(R.string.Last_invitation_sent_x, DateTextFormatter.formatRelativeDayShort(invitedTimeMSec)));
        // getInvitedTimestamp returns 0 when no time is known, and the subtitle is then hidden.
        holder.subtitle.setVisibility(invitedTimeMSec != 0 ? View.VISIBLE : View.GONE);

        holder.resendButton.setOnClickListener(v -> onResendClick(item, v));

        updateResendState(holder, item);

        // check connected state
        boolean connected = false;
        // A social-meet member counts as connected when its board relation has status 200 or when
        // isMemberActive finds it in members.
        UserRelation connectionRelation;
        if (member != null && BinderUtil.isSocialMeet(member)) {
            connectionRelation = MepCoreManager.getInstance().getSessionInfo().getBoardRelation(member);
            if (connectionRelation != null) {
                if (connectionRelation.getRelationStatus() == 200 || isMemberActive(connectionRelation.getUserId())) {
                    connected = true;
                }
            }
        }

        RecyclerView.LayoutParams rowParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        // Holders are recycled, so a holder that was last used for the final row may still carry
        // its extra margin; the default is restored first.
        if (rowParams.bottomMargin != holder.defaultBottomMargin) {
            rowParams.bottomMargin = holder.defaultBottomMargin;
            holder.itemView.setLayoutParams(rowParams);
        }

        boolean hasContactInfo = MeetUiUtil.hasContactInfo(MyProfileInteractorImpl.getInstance().getPermissions());
        // The overflow menu appears only when the current user is not restricted, lacks contact
        // info per the profile permissions, and is not connected.
        boolean enableContactInfo =
                !MepCoreManager.getInstance().getUserManager().getCurrentUser().isRestricted() && !hasContactInfo && !connected;
        if (enableContactInfo) {
            holder.moreButton.setVisibility(View.VISIBLE);
            holder.moreButton.setOnClickListener(v -> onMoreClick(holder, invite, item, member, v));
            // The last row gets an extra bottom margin; other rows get the layout's default back.
            if (position == getItemCount() - 1) {
                ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) params;
                int bottomMargin = holder.itemView.getResources().getDimensionPixelSize(R.dimen.dimen_12);
                layoutParams.bottomMargin = bottomMargin;
                holder.itemView.setLayoutParams(layoutParams);
            }
        } else {
            holder.moreButton.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View layout = null;
        // Type 1 gets the title layout, and every other type gets the conversation row.
        if (viewType == 1) {
            layout =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_pending_invites_title, parent, false);
        } else {
            layout =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_pending_conversation, parent, false);
        }
        return new ViewHolder(layout);
    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        PendingItem pendingItem = filteredItems.get(position);
        // Rows with an invite or a member are type 2. The empty placeholder is type 1 unless
        // showAllInvites is set, in which case every row is type 2.
        if (!(pendingItem.getInvite() == null && pendingItem.getMember() == null) || showAllInvites) {
            return 2; // item type
        }
        return 1; // title type
    }

    /**
     * Android's Filter runs filtering on a worker thread and publishes on the UI thread, so
     * filteredItems changes after this call returns, not during it.
     */
    public void setQuery(String query, boolean isAllInvites) {
        this.query = query;
        this.showAllInvites = isAllInvites;
        Filter filter = getFilter();
        if (filter != null) {
            filter.filter(this.query);
        }
    }

    public void setMembers(List<BizGroupMember> members) {
        this.members = members;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setPresenter(PendingInvitesFragment.PendingInviteListener presenter) {
        this.presenter = presenter;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setItems(List<PendingItem> items) {
        // Re-runs the current query with showAllInvites reset to false, so the title row returns
        // even if the last setQuery asked for all invites.
        this.items = items;
        setQuery(query, false);
    }

    public void setSentState(PendingItem item, int state) {
        // State 1 or 3 is stored and any other state clears the entry. The redraw is posted 200 ms
        // later on a Handler bound to the calling thread's Looper, so the call must come from a
        // Looper thread, normally the main one.
        if (state == 1 || state == 3) {
            sentStates.put(item, state);
        } else {
            sentStates.remove(item);
        }
        new Handler().postDelayed(this::refresh, 200);
    }

    public List<PendingItem> getFilteredItems() {
        return filteredItems;
    }

    public Filter getFilter() {
        // One filter is created lazily and then reused.
        if (filter == null) {
            filter = new PendingFilter();
        }
        return filter;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView subtitle;
        private MaterialButton resendButton;
        private CircularProgressIndicator resendProgress;
        private final ViewGroup resendGroup;
        private MaterialButton moreButton;
        private final int defaultBottomMargin;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ViewGroup.LayoutParams lp = itemView.getLayoutParams();
            // Captured from the freshly inflated layout before any row changes it; non-margin
            // params give 0.
            defaultBottomMargin = lp instanceof ViewGroup.MarginLayoutParams ? ((ViewGroup.MarginLayoutParams) lp).bottomMargin : 0;
            title = itemView.findViewById(R.id.pending_conversation_title);
            subtitle = itemView.findViewById(R.id.pending_conversation_subtitle);
            resendButton = itemView.findViewById(R.id.tv_resend);
            resendGroup = itemView.findViewById(R.id.group_resend);
            resendProgress = itemView.findViewById(R.id.pb_resend);
            moreButton = itemView.findViewById(R.id.pending_invites_more);
        }
    }

    /**
     * Reads the query field rather than the filter constraint and does a case-insensitive
     * substring match in the English locale: the query "AN" matches "Dana". An empty query matches
     * everything, and an empty name matches no non-empty query.
     */
    protected boolean matchesQuery(PendingItem item) {
        if (TextUtils.isEmpty(query)) {
            return true;
        }
        final String nameString = item.getDisplayName();
        if (TextUtils.isEmpty(nameString)) {
            return false;
        }
        return (nameString.toLowerCase(Locale.ENGLISH)).contains(query.toLowerCase(Locale.ENGLISH));
    }

    class PendingFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            List<PendingItem> result = new ArrayList<>();
            // With an empty constraint, all items are taken unless showAllInvites is set, in which
            // case the result stays empty.
            if (constraint == null || constraint.length() == 0) {
                synchronized (lock) {
                    if (!showAllInvites) {
                        result.addAll(items);
                    }
                }
            } else {
                synchronized (lock) {
                    for (int i = 0; i < items.size(); i++) {
                        final PendingItem item = items.get(i);
                        if (matchesQuery(item)) {
                            result.add(item);
                        }
                    }
                }
            }
            // The title placeholder goes in front only when something matched and showAllInvites
            // is off; three matches give four rows and a count of four.
            if (result.size() > 0 && !showAllInvites) {
                result.add(0, new PendingItem());
            }
            // Results are a separate list, copied into the live list in publishResults.
            filterResults.values = result;
            filterResults.count = result.size();
            return filterResults;
        }

        @SuppressLint("NotifyDataSetChanged")
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            synchronized (lock) {
                filteredItems.clear();
                filteredItems.addAll((List<PendingItem>) results.values);
                notifyDataSetChanged();
                if (presenter != null) {
                    // The count passed on includes the title row. The flag is true only when a
                    // non-empty query matched nothing.
                    presenter.onItemsChanged(results.count, results.count == 0 && !TextUtils.isEmpty(query));
                }
            }
        }
    }

    private void showEditMenu(@NonNull ViewHolder holder, View v, UserRelation invite, PendingItem item, UserBinder member) {
        PopupMenu popupMenu = new PopupMenu(holder.moreButton.getContext(), v, Gravity.END);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.menu_edit_name, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(item1 -> onMenuItemClick(invite, item, member, item1));
        popupMenu.show();
    }

    private void updateResendState(@NonNull ViewHolder holder, PendingItem item) {
        ((MEPClientDelegate) MEPClient.getClientDelegate()).getResendInvitationListener();
        holder.resendGroup.setVisibility(View.VISIBLE);
        // State 0 shows "Resend Invite", enabled and checkable, with no spinner. State 1 shows
        // empty text with the spinner, not checkable. State 3 shows "Sent" and is disabled.
        int sentState = sentStates.getOrDefault(item, 0);
        if (sentState == 0) {
            sentStates.remove(item);
        }
        String resendText = sentState == 1 ? "" : holder.resendButton.getContext().getString(R.string.Resend_Invite);
        holder.resendButton.setText(sentState == 3 ? holder.resendButton.getContext().getString(R.string.Sent) : resendText);
        holder.resendButton.setEnabled(sentState != 3);
        holder.resendButton.setCheckable(sentState != 1);
        holder.resendProgress.setVisibility(sentState == 1 ? View.VISIBLE : View.GONE);
    }

    private boolean isMemberActive(String contactId) {
        if (members == null || members.isEmpty()) {
            return false;
        }
        // The first member with a matching user id decides; status 40 counts as active.
        for (BizGroupMember member : members) {
            if (member.getUserId().equals(contactId)) {
                return member.getStatus() == 40;
            }
        }
        return false;
    }

    private void onResendClick(PendingItem item, View v) {
        if (presenter != null) {
            presenter.onRefreshRequested(item);
        }
    }

    private void onMoreClick(ViewHolder holder, UserRelation invite, PendingItem item, UserBinder member, View v) {
        showEditMenu(holder, v, invite, item, member);
    }

    private void refresh() {
        notifyDataSetChanged();
    }

    private boolean onMenuItemClick(UserRelation invite, PendingItem item, UserBinder member, MenuItem v) {
        // Only the edit-name entry acts. Invite rows pass the invite and member rows pass their
        // BoardUserGroup; the method returns false in every case.
        if (v.getItemId() == R.id.menu_edit_name && selectionListener != null) {
            if (invite != null) {
                selectionListener.onItemEditRequested(item.getInvite());
            } else if (member != null) {
                selectionListener.onItemEditRequested(item.getInvitedTime());
            }
        }
        return false;
    }

    interface SelectionListener {
        void onItemEditRequested(User user);
    }
}
