/*
 * Lists users, user groups and bots as mention candidates, filtering them by the text typed after
 * @ and binding each to a row with avatar, badges and name. matchesQuery, bind and getDisplayName
 * all choose a name the same way. An inherited, shared group shown to an inbox viewer takes the
 * current user's display name, a UserBinder viewer uses the chat name, and any other viewer is
 * cast to Board for the fallback name. setViewer should therefore be given a UserBinder or Board
 * before rows are bound or filtered. The filter text and item lists live in ListAdapterBase.
 */
package app.mention;

import app.mvp.ListAdapterBase;

import app.common.MeetUiUtil;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.model.Board;
import app.model.Bot;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.OrgActor;
import app.model.User;
import app.model.UserBinder;
import app.model.UserTeam;

import app.collab.MepCoreManager;

import app.image.UserNames;

import meet.config.MeetFeatureConfig;

import java.util.ArrayList;
import java.util.List;

public class MentionListAdapter<T extends EntityBase> extends ListAdapterBase<T> {

    private EntityBase viewer;

    /**
     * A null list leaves the adapter empty rather than failing.
     */
    public MentionListAdapter(Context context, List<T> list) {
        super(context);
        if (list != null) {
            addItems(list);
        }
    }

    private boolean matchesQuery(T item) {
        String name = null;

        if (item instanceof User) {
            if (item instanceof BoardUserGroup && isViewerOwner() && ((BoardUserGroup)item).isInheritedAndShared()) {
                name = MepCoreManager.getInstance().getUserManager().getCurrentUser().getDisplayName();
            } else {
                if (viewer instanceof UserBinder) {
                    name = UserNames.getDisplayNameForChat((User)item, (UserBinder)viewer);
                } else {
                    name = UserNames.getFallbackNameInBinder((User)item, (Board)viewer);
                }
            }
        } else if (item instanceof Bot) {
            name = ((Bot)item).getName();
        }

        if (!TextUtils.isEmpty(name)) {
            String itemName = String.format("@%s", name.toLowerCase());
            String itemName2 = String.format(" @%s", name.toLowerCase());
            return itemName.startsWith(filterText.toString().toLowerCase()) || itemName2.startsWith(filterText.toString().toLowerCase());
        }

        return false;
    }

    /**
     * Caches a row's child views once at inflation. Each bind sets every view's visibility and the
     * row alpha explicitly, so nothing depends on what the row showed before.
     */
    public class MentionViewHolder {

        private View itemView;
        private ImageView externalBadge;
        private TextView nameView;
        private TextView botBadge;
        private MXCoverView coverView;
        private MXAvatarImageView avatarView;
        private View oooView;
        private Space spacer;

        public MentionViewHolder(View itemView) {
            this.itemView = itemView;
            coverView = (MXCoverView) itemView.findViewById(R.id.mention_avatar);
            avatarView = (MXAvatarImageView) itemView.findViewById(R.id.mention_bot_avatar);
            externalBadge = (ImageView) itemView.findViewById(R.id.mention_external_badge);
            botBadge = (TextView) itemView.findViewById(R.id.mention_bot_badge);
            nameView = (TextView) itemView.findViewById(R.id.mention_name);
            oooView = itemView.findViewById(R.id.mention_ooo);
            spacer = (Space) itemView.findViewById(R.id.space);
        }

        public void bind(T item, Context context) {
            if (item instanceof User) {
                User user = (User)item;
                // Org-type groups count as teams and are never treated as mineShared, even when
                // inherited and shared.
                final boolean isTeam = (item instanceof BoardUserGroup && ((BoardUserGroup)item).isOrgType());
                final boolean mineShared = !isTeam && item instanceof BoardUserGroup && isViewerOwner() && ((BoardUserGroup)item).isInheritedAndShared();
                coverView.setVisibility(View.VISIBLE);
                avatarView.setVisibility(View.GONE);
                externalBadge.setVisibility(MeetUiUtil.isPresenting(user) ? View.VISIBLE : View.GONE);
                botBadge.setVisibility(user.isCustomerUser() ? View.VISIBLE : View.GONE);
                // The spacer fills the badge slot only when neither the external badge nor the bot
                // badge is visible; team rows recompute both below.
                spacer.setVisibility((MeetUiUtil.isPresenting(user) || user.isCustomerUser()) ? View.GONE : View.VISIBLE);
                // The out-of-office marker needs the presence feature enabled and a sort order of
                // exactly 400.
                oooView.setVisibility(MeetFeatureConfig.isUserPresenceEnabled() && user.getSortOrder() == 400 ? View.VISIBLE : View.GONE);

                String userName = null;
                if (mineShared) {
                    userName = MepCoreManager.getInstance().getUserManager().getCurrentUser().getDisplayName();
                } else if (viewer instanceof UserBinder) {
                    userName = UserNames.getDisplayNameForChat(user, (UserBinder) viewer);
                } else {
                    userName = UserNames.getFallbackNameInBinder(user, (Board) viewer);
                }
                // Disabled users are dimmed to 20% opacity and their name is wrapped in the
                // disabled string resource; other users are reset to full opacity.
                if (user.isDisabled()) {
                    itemView.setAlpha(0.2f);
                    nameView.setText(context.getResources().getString(R.string.disabled, userName));
                } else {
                    itemView.setAlpha(1.0f);
                    nameView.setText(userName);
                }

                if (isTeam) {
                    CoverLoader.showChatCover(coverView, (BoardUserGroup) user);
                    // For teams, the external badge and spacer are recomputed from the team
                    // membership, overriding the values set from the user above.
                    externalBadge.setVisibility(MeetUiUtil.isTypeEnabled(((BoardUserGroup) user).getMembership()) ? View.VISIBLE : View.GONE);
                    spacer.setVisibility(MeetUiUtil.isTypeEnabled(((BoardUserGroup) user).getMembership()) ? View.GONE : View.VISIBLE);
                } else if (mineShared) {
                    CoverLoader.showMyAvatar(coverView, true);
                } else {
                    CoverLoader.showUserAvatarFor(coverView, user, false);
                }
            } else if (item instanceof Bot) {
                // The bot branch shows botBadge and hides the spacer, as a badge is shown.
                Bot bot = (Bot)item;
                coverView.setVisibility(View.GONE);
                avatarView.setVisibility(View.VISIBLE);
                externalBadge.setVisibility(View.GONE);
                botBadge.setVisibility(View.VISIBLE);
                spacer.setVisibility(View.GONE);
                oooView.setVisibility(View.GONE);
                avatarView.showAvatar(bot.getPictureUrl(), UserNames.buildInitials(bot.getName(), null));
                String userName = bot.getName();
                itemView.setAlpha(1.0f);
                nameView.setText(userName);
            }
        }
    }

    @Override
    protected CharSequence getDisplayName(Object item) {
        if (item instanceof User) {
            User user = (User) item;
            if (user.isDisabled()) {
                return null;
            }
            if (item instanceof BoardUserGroup && isViewerOwner() && ((BoardUserGroup)item).isInheritedAndShared()) {
                return MepCoreManager.getInstance().getUserManager().getCurrentUser().getDisplayName();
            } else if (viewer instanceof UserBinder) {
                return UserNames.getDisplayNameForChat(user, (UserBinder) viewer);
            } else {
                return UserNames.getFallbackNameInBinder(user, (Board) viewer);
            }
        } else if (item instanceof Bot) {
            return ((Bot) item).getName();
        } else {
            return super.getDisplayName(item);
        }
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int type) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_participant_list, null);
        // The holder is stored as the view tag and cast back in bindView, so bindView only works
        // with rows made here.
        rowView.setTag(new MentionViewHolder(rowView));
        return rowView;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        T item = super.getItem(position);
        ((MentionViewHolder) view.getTag()).bind(item, context);
    }

    @Override
    protected boolean filterItem(T item) {
        // An empty filter keeps every item.
        if (TextUtils.isEmpty(filterText)) {
            return true;
        } else {
            // An org-type team also passes if any member of its membership matches the query, so
            // typing a member's name brings up the team. A null membership or member list leaves
            // only the final match on the item itself.
            if (item instanceof BoardUserGroup && ((BoardUserGroup)item).isOrgType()) {
                if (matchesQuery(item)) {
                    return true;
                }

                final UserTeam team = ((BoardUserGroup)item).getMembership();
                if (team != null) {
                    final List<OrgActor> members = team.getMembers2();
                    if (members != null) {
                        for (OrgActor member : members) {
                            if (matchesQuery((T)member)) {
                                return true;
                            }
                        }
                    }
                }
            }

            return matchesQuery(item);
        }
    }

    /**
     * Returns the base class's full item list itself, so changes made through it affect the
     * adapter.
     */
    public ArrayList<T> getAllItems() {
        return allItems;
    }

    /**
     * The viewer counts as owner when it is an inbox, whether it is a UserBinder or a Board; any
     * other viewer, including null, does not.
     */
    private boolean isViewerOwner() {
        if (viewer instanceof UserBinder) {
            return ((UserBinder)viewer).isInbox();
        } else if (viewer instanceof Board){
            return ((Board)viewer).isInbox();
        } else {
            return false;
        }
    }

    public void setViewer(EntityBase viewer) {
        this.viewer = viewer;
    }
}
