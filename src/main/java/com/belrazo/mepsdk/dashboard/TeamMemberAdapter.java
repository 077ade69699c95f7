/*
 * Shows team members in a RecyclerView; each BinderEntry holds an optional user relation and an
 * optional chat binder. setMembers copies the full list into members and re-runs the current
 * filter. applyFilter fills filteredMembers, the only list the adapter binds from, by a
 * case-insensitive name match, and reports empty or non-empty results to an optional listener.
 * Binding picks which user to show, highlights the filter text in the name, dims blocked chats and
 * shows a call button when calling is permitted. Row taps open the binder's chat directly or go to
 * the member listener, while call taps always go to the listener.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.actionitem.BinderEntry;
import app.common.MeetUiUtil;
import app.core2.ApplicationDelegate;
import app.image.BinderUtil;
import app.image.InputValidator;
import app.image.UserNames;
import app.model.User;
import app.model.UserBinder;
import app.model.UserRelation;
import app.meet.client.FeatureConfig;
import app.collab.MepCoreManager;
import app.util.StringUtils;

import theme.ThemeColors;

import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.widget.KeywordHighlighter;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.cards.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TeamMemberAdapter extends RecyclerView.Adapter<TeamMemberAdapter.TeamMemberViewHolder> {
    /**
     * Full unfiltered list; setMembers copies into it instead of keeping the caller's list.
     */
    private List<BinderEntry> members;
    private OnMemberClickListener clickListener;
    private ViewStyle style = ViewStyle.NORMAL;
    /**
     * Highlights the filter text in each title in normal style and the theme's primary color.
     */
    private KeywordHighlighter avatarBuilder;
    private List<BinderEntry> filteredMembers = new ArrayList<>();
    private Context context;
    /**
     * Current filter; empty means everything in members is shown.
     */
    private String filterText = "";
    private EmptyStateListener emptyStateListener;

    /**
     * Called only from applyFilter with a non-empty filter, never when the filter is cleared.
     */
    interface EmptyStateListener {
        void onNoMatches();
        void onMatchesFound();
    }

    public TeamMemberAdapter(@NonNull Context context, @NonNull OnMemberClickListener listener) {
        this.members = new ArrayList<>();
        this.context = context;
        this.clickListener = listener;
        avatarBuilder = new KeywordHighlighter();
        avatarBuilder.setStyle(Typeface.NORMAL).setColor(ThemeColors.resolveColor(context, R.attr.colorPrimary, 0));
    }

    public TeamMemberAdapter(@NonNull Context context, @NonNull OnMemberClickListener listener,
                             ViewStyle style) {
        this.members = new ArrayList<>();
        this.context = context;
        this.clickListener = listener;
        this.style = style;

        avatarBuilder = new KeywordHighlighter();
        avatarBuilder.setStyle(Typeface.NORMAL).setColor(ThemeColors.resolveColor(context, R.attr.colorPrimary, 0));
    }

    @Override
    public TeamMemberAdapter.TeamMemberViewHolder onCreateViewHolder(ViewGroup parent,
                                                                     int viewType) {
        // NORMAL and CARD use different row layouts; CARD rows also get an end-margin adjustment
        // during binding.
        View itemView = (style == ViewStyle.NORMAL
                ? LayoutInflater.from(parent.getContext()).inflate(R.layout.mep_ex_item_team_members, parent,
                false)
                : LayoutInflater.from(parent.getContext()).inflate(
                R.layout.mep_ex_item_team_members_card_style, parent,
                false));
        return new TeamMemberAdapter.TeamMemberViewHolder(itemView);
    }

    private void handleItemClick(UserBinder binder, UserRelation relation, View view) {
        // An entry with a binder opens that chat here without involving the listener; otherwise
        // the relation goes to the listener, and an entry with neither does nothing.
        if (binder != null) {
            new OpenChat(context, null).open(binder);
        } else {
            if (relation != null) {
                if (clickListener != null) {
                    clickListener.onMemberClick(relation);
                }
            }
        }
    }

    private void handleCallClick(UserBinder binder, UserRelation relation, View view) {
        if (clickListener != null) {
            clickListener.onCallClick(binder, relation);
        }
    }

    @Override
    public void onBindViewHolder(TeamMemberViewHolder holder, int position) {
        UserBinder binder = null;
        UserRelation user = null;
        user = filteredMembers.get(position).getUser();
        binder = filteredMembers.get(position).getBinder();
        User session = user;
        // The relation is shown only when it has a non-blank id and a non-zero relation status;
        // otherwise the binder's session user is used if there is a binder, and if not, the
        // relation (possibly null) is kept.
        if (user == null || InputValidator.isBlank(user.getUserId()) || user.getRelationStatus() == 0) {
            if (binder != null) {
                session = binder.getSession();
            }
        } else {
            session = user;
        }

        if (binder != null) {
            // The title uses the same name that applyFilter matches on, so the highlighted part is
            // the matched part.
            avatarBuilder.highlight(BinderUtil.getMeetDisplayName(binder), filterText).applyTo(holder.titleView);
        } else {
            avatarBuilder.highlight(UserNames.getFallbackUserName(session), filterText).applyTo(holder.titleView);
        }

        boolean onlineStatusEnable = FeatureConfig.isUserPresenceEnabled();
        boolean showOoo = FeatureConfig.isShowOOOOnly();
        boolean showAvatar;
        // Blocked chats are dimmed and lose presence, badge and chat icon; the else branch must
        // restore each of these because holders are recycled.
        if (binder != null && BinderUtil.isMeetSendBlocked(binder)) {
            showAvatar = false;
            onlineStatusEnable = false;
            holder.infoView.setText(ApplicationDelegate.getString2(R.string.Deactivated));
            holder.itemView.setAlpha(0.5f);
            holder.unreadBadge.setVisibility(View.GONE);
            holder.chatIcon.setVisibility(View.GONE);
        } else {
            showAvatar = true;
            holder.infoView.setText(MeetUiUtil.getDisplayId(session));
            holder.itemView.setAlpha(1f);
            holder.unreadBadge.setVisibility(View.VISIBLE);
            holder.chatIcon.setVisibility(View.VISIBLE);
            holder.unreadBadge.setUnreadCount(binder == null ? 0 : binder.getFeedUnreadCount());
        }

        // With presence on, OOO-only mode passes no session owner for binders and false for users;
        // with presence off, both paths always pass null or false.
        if (onlineStatusEnable && showAvatar) {
            if (binder != null) {
                CoverLoader.showFlowCoverWithOwner(holder.coverView, binder, showOoo ? null : session);
            } else {
                CoverLoader.showUserAvatarFor(holder.coverView, session, !showOoo);
            }
        } else {
            if (binder != null) {
                CoverLoader.showFlowCoverWithOwner(holder.coverView, binder, null);
            } else {
                CoverLoader.showUserAvatarFor(holder.coverView, session, false);
            }
        }

        // Copies are needed because user and binder are assigned more than once and so can't be
        // captured by the lambdas.
        UserBinder finalBinder = binder;
        UserRelation finalUser = user;
        holder.itemView.setOnClickListener(v -> handleItemClick(finalBinder, finalUser, v));

        // The call area shows only when the current user has call permission and calling is
        // enabled on the board manager.
        boolean canC = MepCoreManager.getInstance().getUserManager().getCurrentUser().hasCallPermission() && MepCoreManager.getInstance().getBoardManager().isCallEnabled();
        boolean isChatEnabled = true;
        // Calls are disabled for entries with no relation, a disabled relation or an inactive
        // binder, but a binder that allows calls and isn't send-blocked turns them back on.
        if(user == null || user.isDisabled())
            isChatEnabled = false;
        else if(binder != null && binder.isInactive())
            isChatEnabled = false;
        if(binder != null && binder.isCallAllowed() && !BinderUtil.isMeetSendBlocked(binder))
            isChatEnabled = true;

        holder.callLayout.setVisibility(canC ? View.VISIBLE : View.GONE);
        ViewGroup.LayoutParams lp = holder.infoLayout.getLayoutParams();
        // Card rows reserve 40dp at the end of the info block when the call area is shown, and
        // none when it is hidden.
        if(style == ViewStyle.CARD && lp instanceof ConstraintLayout.LayoutParams) {
            int w = canC ? 40 : 0;
            ((ConstraintLayout.LayoutParams) lp).setMarginEnd(UIDeviceHelper.dpToPx(context, w));
            holder.infoLayout.setLayoutParams(lp);
        }
        // The enabled state is set only while the button is visible, so a hidden button keeps
        // whatever state the recycled holder had.
        if (canC) {
            holder.callButton.setEnabled(isChatEnabled);
        }
        holder.callButton.setOnClickListener(v -> handleCallClick(finalBinder, finalUser, v));
    }

    @Override
    public int getItemCount() {
        return filteredMembers != null ? filteredMembers.size() : 0;
    }

    /**
     * Returns the adapter's own list; changes made through it appear only after applyFilter runs
     * again, since binding reads filteredMembers.
     */
    public List<BinderEntry> getMembers() {
        return members;
    }

    public void applyFilter(String text) {
        filterText = text;
        // A null or empty filter restores the full list without calling the empty-state listener.
        if (StringUtils.isNullOrEmpty(filterText)) {
            filteredMembers.clear();
            filteredMembers.addAll(members);
            notifyDataSetChanged();
        } else {
            Iterator<BinderEntry> it = members.listIterator();
            filteredMembers.clear();
            BinderEntry entry;
            UserBinder binder;
            UserRelation user;
            while (it.hasNext()) {
                entry = it.next();
                user = entry.getUser();
                binder = entry.getBinder();
                User session = user;
                // Same user choice as in onBindViewHolder, so matching uses the name the row
                // shows. Example: the filter "an" matches "Anna" once both are lower-cased.
                if (user == null || InputValidator.isBlank(user.getUserId()) || user.getRelationStatus() == 0) {
                    if (binder != null) {
                        session = binder.getSession();
                    }
                } else {
                    session = user;
                }

                if (binder != null) {
                    if (BinderUtil.getMeetDisplayName(binder).toLowerCase().contains(filterText.toLowerCase()))
                        filteredMembers.add(entry);
                } else {
                    if (UserNames.getFallbackUserName(session).toLowerCase().contains(filterText.toLowerCase())) {
                        filteredMembers.add(entry);
                    }
                }
            }

            if(emptyStateListener != null) {
                if(filteredMembers.isEmpty())
                    emptyStateListener.onNoMatches();
                else
                    emptyStateListener.onMatchesFound();
            }

            notifyDataSetChanged();
        }
    }

    public void setMembers(@NonNull List<BinderEntry> members) {
        this.members.clear();
        this.members.addAll(members);
        // Re-applying a non-empty filter keeps an active search in effect when the data is
        // refreshed.
        this.filteredMembers.clear();

        if (StringUtils.isNullOrEmpty(filterText)) {
            this.filteredMembers.addAll(members);
            notifyDataSetChanged();
        } else
            applyFilter(filterText);
    }

    public void setEmptyStateListener(EmptyStateListener listener) {
        this.emptyStateListener = listener;
    }

    public interface OnMemberClickListener {
        void onCallClick(@Nullable UserBinder binder, @Nullable UserRelation user);
        void onMemberClick(@NonNull UserRelation user);
    }

    class TeamMemberViewHolder extends RecyclerView.ViewHolder {
        private MXCoverView coverView;
        private ImageView chatIcon;
        private TextView titleView;
        private TextView infoView;
        private ExUnreadBadgeTextView unreadBadge;
        private final ImageButton callButton;
        private final View callLayout;
        private final View infoLayout;


        public TeamMemberViewHolder(View itemView) {
            super(itemView);
            coverView = itemView.findViewById(R.id.iv_chat_cover);
            chatIcon = itemView.findViewById(R.id.iv_chat);
            titleView = itemView.findViewById(R.id.tv_title);
            infoView = itemView.findViewById(R.id.tv_info);
            unreadBadge = itemView.findViewById(R.id.tv_unread_count);
            callButton = itemView.findViewById(R.id.btn_item_team_member_call);
            callLayout = itemView.findViewById(R.id.layout_item_team_member_call);
            infoLayout = itemView.findViewById(R.id.layout_item_team_member_info);
        }
    }
    public enum ViewStyle {
        NORMAL,
        CARD
    }
}
