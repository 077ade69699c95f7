/*
 * Picks and renders the cover image for an MXCoverView from chat, board, flow, user, team and role
 * models. The public static methods test a binder or board against a fixed sequence of cases and
 * hand the first match to a task object; the cases include routing logo, AI assistant, own cover,
 * local or social-synced peer, inbox, relation peer and member grid. Each task tags the view with
 * its cacheKey in its constructor. Its load() then either shows a local file or starts a download
 * with itself as listener and draws a placeholder. On completion a task reloads only if the view
 * still carries its key, so a view reused for another item keeps its new cover; small helpers map
 * status, presence, social type and title characters to drawables.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.binder.BrandingInteractor;
import app.binder.BrandingInteractorImpl;
import app.binder.ChannelInteractor;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.UserTeamsInteractorImpl;
import app.chat.list.ChatDueInfo;
import com.google.android.material.color.MaterialColors;
import app.collab.MepCoreManager;
import app.collab.RelationManager;
import app.common.DrawableUtil;
import app.core2.ApplicationDelegate;
import app.image.AvatarUtils;
import app.image.BinderUtil;
import app.image.RoutingUtil;
import app.image.WorkflowUtil;
import app.model.Board;
import app.model.BinderEntity;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.User;
import app.model.UserBinder;
import app.model.UserEntity;
import app.model.UserTeam;
import app.model.Workflow;
import app.config.ChatSettingsStore;
import app.util2.NameUtils;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Holds no instance state; every entry point is static and the only static field is the
 * comparator.
 */
public final class CoverLoader {
    /**
     * Orders members by ascending getSequence(); the raw member lists it sorts must hold
     * BoardUserGroup elements, since compareBySequence takes that type.
     */
    private static final Comparator<BoardUserGroup> timeComparator = (o1, o2) -> compareBySequence(o1, o2);

    /**
     * Builds a two-avatar grid with an overflow label. Org-type groups and teams are wrapped in
     * ClientContactWrapper so the grid draws them as client covers, plain users pass through, and
     * any other EntityBase is dropped. Example: five usable members show the first two and a "+3"
     * label; with 150 the label is capped at "99+".
     */
    public static void showMemberAvatars(@NonNull MXCoverView view, @NonNull List<? extends EntityBase> members) {
        List<User> users = new ArrayList<>(members.size());
        for (EntityBase member : members) {
            // The org-type check comes first because a BoardUserGroup is also a User; without it
            // an org group would land in the User branch unwrapped.
            if (member instanceof BoardUserGroup && ((BoardUserGroup) member).isOrgType()) {
                users.add(new ClientContactWrapper(((BoardUserGroup) member).getMembership()));
            } else if (member instanceof User) {
                users.add((User) member);
            } else if (member instanceof UserTeam) {
                users.add(new ClientContactWrapper((UserTeam) member));
            }
        }
        // size counts every converted member before trimming, so the overflow label reflects the
        // full list.
        final int size = users.size();
        List<User> showMembers = users;
        if (size > 2) {
            // subList is a view of users; only these first two entries are drawn.
            showMembers = showMembers.subList(0, 2);
        }
        AvatarGridTask.ofGroup(view, showMembers, size, true, 99, false).load();
    }

    /**
     * Keeps only users and teams; org-type BoardUserGroups stay in the User branch and
     * AvatarGridTask still recognises their org type when drawing. The limit logic lives in
     * showAvatarGrid.
     */
    public static void showMemberAvatarsLimited(@NonNull MXCoverView view, @NonNull List<? extends EntityBase> members, final int avatarLimit) {
        List<User> users = new ArrayList<>(members.size());
        for (EntityBase member : members) {
            if (member instanceof User) {
                users.add((User) member);
            } else if (member instanceof UserTeam) {
                users.add(new ClientContactWrapper((UserTeam) member));
            }
        }
        showAvatarGrid(view, users, false, avatarLimit);
    }

    /**
     * avatarLimit must be at least 1: above the limit, avatarLimit - 1 avatars are shown and the
     * last slot goes to the overflow label. Example: limit 4 with 6 users gives 3 avatars and "+3"
     * (6 - 3). At or under the limit all users are shown with no label.
     */
    public static void showAvatarGrid(MXCoverView view,
                                      List<? extends User> users, boolean horizontal, int avatarLimit) {
        final int size = users.size();
        if (size > avatarLimit) { // 需要展示为+更多
            // horizontal reaches the grid as the compact flag only in this branch; the other
            // branch passes true.
            AvatarGridTask.ofGroup(view, users.subList(0, avatarLimit - 1), size, true, 99, horizontal).load();
        } else {
            AvatarGridTask.ofGroup(view, users, size, false, 99, true).load();
        }
    }

    /**
     * Checks cases in priority order and returns after the first match; showState decides whether
     * the member grid appends an overflow label.
     */
    public static void showFlowCover(MXCoverView view, UserBinder userBinder, boolean showState) {
        // none for meet
        if (userBinder.isMeet()) {
            return;
        }
        // flow.cover
        if (userBinder.hasCover()) {
            // FileCoverTask shows the downloaded cover, or the default cover file until the
            // download finishes.
            new FileCoverTask(userBinder, view, null).load();
            return;
        }
        // A local or social-synced binder shows one person: its primary peer, or the current
        // profile when no peer is found.
        if (userBinder.isLocal() || BinderUtil.isSocialSyncedMeet(userBinder)) {
            final User primaryUser = BinderUtil.getPrimaryPeerOfMeet(userBinder);
            final User displayUser = primaryUser == null ?
                    MyProfileInteractorImpl.getInstance().getPermissions() : primaryUser;
            new UserAvatarTask(displayUser, view, null).load();
            return;
        }
        // Relation binders with a resolved peer show that peer, badged with the social network
        // icon when the social type maps to one; without a peer they fall through to the member
        // grid.
        if (RelationManager.isRelationBinder(userBinder)) {
            final User meetPeer = BinderUtil.getMeetPeer(userBinder);
            if (meetPeer != null) {
                final int socialIcon = socialIcon(userBinder.getSocialType());
                if (socialIcon != 0) {
                    new UserAvatarTask(meetPeer, view, socialIcon).load();
                } else {
                    new UserAvatarTask(meetPeer, view, null).load();
                }
                return;
            }
        }
        // Members are sorted in place by sequence, up to three others plus the current user are
        // picked, and the count before picking drives the label, capped at 9. Example: 15 members
        // with 3 shown leaves 12, drawn as "9+".
        final List users = userBinder.getBoardBinder().getUsers(true);
        Collections.sort(users, timeComparator);
        AvatarGridTask.ofGroup(view, pickTopMembers(users), users.size(), showState, 9, false).load();
    }

    /**
     * No task is created, so the view keeps whatever tag an earlier task set; the default flow
     * cover drawable is passed alongside the URI.
     */
    public static void showUriCover(@NonNull MXCoverView view, @NonNull Uri uri) {
        view.setFlowCover(new MXCoverView.FlowCover(null, R.drawable.ic_flow_cover_default).setUri(uri));
    }

    /**
     * A null binder gets the default flow cover directly; otherwise FlowCoverTask handles file,
     * download and fallback.
     */
    public static void showFlowCoverOrDefault(MXCoverView view, UserBinder userBinder) {
        if (userBinder != null) { // with cover, else default
            new FlowCoverTask(view, userBinder).load();
        } else {
            view.setFlowCover(new MXCoverView.FlowCover(null, R.drawable.ic_flow_cover_default));
        }
    }

    /**
     * Only the first three ids are used: one id is drawn as a single cover, two or three through
     * setCovers with layout 0. An empty array returns without touching the view.
     */
    public static void showResourceIcons(@NonNull MXCoverView view, @NonNull int[] resRids) {
        if (resRids.length == 0) {
            return;
        }
        final int size = Math.min(3, resRids.length);
        List<MXCoverView.CoverSpec> coverSpecs = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            final MXCoverView.CoverSpecBuilder specBuilder = new MXCoverView.CoverSpecBuilder();
            specBuilder.setResource(resRids[index]);
            coverSpecs.add(specBuilder.build());
        }
        if (size == 1) { // 1
            view.setCover(coverSpecs.get(0), 0, 0, false);
        } else { // 2,3
            view.setCovers(coverSpecs, 0);
        }
    }

    /**
     * A null uri falls back to the default user avatar resource.
     */
    public static void showUserAvatarFromUri(MXCoverView view, Uri uri) {
        showUserAvatarWithBadge(view, uri, null);
    }

    /**
     * sst is handed to the builder as a placeholder resource id, and null sets none; a null uri
     * uses the default user avatar resource instead of a URI.
     */
    public static void showUserAvatarWithBadge(MXCoverView view, Uri uri, Integer sst) {
        final MXCoverView.CoverSpecBuilder specBuilder = new MXCoverView.CoverSpecBuilder();
        if (uri == null) {
            specBuilder.setResource(R.drawable.user_default_avatar2);
        } else {
            specBuilder.setUri(uri);
        }
        if (sst != null) {
            specBuilder.setPlaceholder(sst);
        }
        view.setCover(specBuilder.build(), 0, 0, false);
    }

    /**
     * fetch becomes the task's forceReload flag, which AvatarTask passes to setCover.
     */
    public static void showMyAvatar(@NonNull MXCoverView view, boolean fetch) {
        new MyAvatarTask(view, fetch).load();
    }

    /**
     * Missing due info is derived here: the due date is -1 unless the binder is a user board with
     * a workflow, and it is compared against the current time. The resulting info drives ring,
     * badge, progress and label in FlowCoverTask.decorate.
     */
    public static void showFlowCoverWithStatus(@NonNull MXCoverView view, UserBinder userBinder, ChatDueInfo dueInfo) {
        if (dueInfo == null) {
            final Workflow workflow = userBinder.getWorkflow();
            long dueDate = (!userBinder.isUserBoard() || workflow == null) ?
                    -1 : WorkflowUtil.getFlowDueDate(workflow);
            dueInfo = ChatDueInfo.fromUserBinder(userBinder, dueDate, System.currentTimeMillis());
        }
        new FlowCoverTask(view, userBinder, true, dueInfo).load();
    }

    /**
     * With showStatus the user is also passed as parentUser, so the presence indicator comes from
     * that user's own sort order; otherwise none is drawn.
     */
    public static void showUserAvatarFor(final @NonNull MXCoverView view, User forUser, boolean showStatus) {
        new UserAvatarTask(forUser, view, showStatus ? forUser : null).load();
    }

    /**
     * isArchived becomes the task's dimmed flag, which load() passes to setDimmed.
     */
    public static void showUserAvatarWithFlags(MXCoverView view, User forUser, boolean showStatus, boolean isArchived) {
        new UserAvatarTask(forUser, view, showStatus ? forUser : null, isArchived).load();
    }

    /**
     * isInbox selects the inbox drawable as the default resource shown when the user has no usable
     * picture.
     */
    public static void showUserAvatarSimple(MXCoverView view, User user, boolean isInbox) {
        new UserAvatarTask(user, view, isInbox).load();
    }

    /**
     * Role style 4 makes pickAvatarStyle read picture4x for the current user and the plain picture
     * for anyone else.
     */
    public static void showUserAvatarStyled(MXCoverView view, User user) {
        new UserAvatarTask(view, user, 4).load();
    }

    /**
     * Teams with a group avatar get it downloaded; others get the default client group avatar.
     */
    public static void showGroupAvatar(@NonNull MXCoverView view, @NonNull UserTeam team) {
        new GroupAvatarTask(team, view).load();
    }

    /**
     * An id alone always takes the download path, starting with no local path.
     */
    public static void showGroupAvatarById(@NonNull MXCoverView view, @NonNull String groupId) {
        new GroupAvatarTask(groupId, view).load();
    }

    /**
     * Checks cases in priority order and returns after the first match; the member grid is the
     * final fallback.
     */
    public static void showBoardCover(MXCoverView view, Board board) {
        // Flow boards with workflows use the decorated flow-style cover rather than an avatar.
        if (board.isFlowBoard() && !board.getWorkflows().isEmpty()) {
            new ChannelCoverTask(view, board).load();
            return;
        }
        if (board.isAiAssistant()) {
            showResourceIcons(view, new int[]{R.drawable.ic_ai_assistant});
            return;
        }
        // ChannelIconTask shows the default cover file until the board's cover arrives.
        if (board.hasCover()) {
            new ChannelIconTask(board, view, null).load();
            return;
        }
        // Parsed as (not inbox and local) or social-synced, so a social-synced inbox still takes
        // this branch before the inbox check.
        if (!board.isInbox() && board.isLocal() || BinderUtil.isSocialSyncedBoard(board)) {
            final User primaryUser = BinderUtil.getPrimaryPeerOfBoard(board);
            final User displayUser = primaryUser == null ?
                    MyProfileInteractorImpl.getInstance().getPermissions() : primaryUser;
            new UserAvatarTask(displayUser, view, null).load();
            return;
        }
        // The inbox shows the inbox user's picture only when one exists; otherwise the inbox icon.
        if (board.isInbox()) {
            final User inboxUser = MyProfileInteractorImpl.getInstance().getInboxUser();
            if (inboxUser != null && inboxUser.hasPicture()) {
                new UserAvatarTask(inboxUser, view, null).load();
            } else {
                showResourceIcons(view, new int[]{R.drawable.ic_inbox_default});
            }
            return;
        }
        // Computed before the relation check because the member grid below also receives it, as
        // the layout argument of ofMembers.
        final int socialIcon = socialIcon(board.getSocialType());
        if (RelationManager.isRelationBoard(board)) {
            final User boardPeer = BinderUtil.getBoardPeer(board);
            if (boardPeer != null) {
                if (socialIcon != 0) {
                    new UserAvatarTask(boardPeer, view, socialIcon).load();
                } else {
                    new UserAvatarTask(boardPeer, view, null).load();
                }
                return;
            }
        }
        // Up to four members after sorting, with others placed before the current user.
        final List users = board.getUsers(true);
        Collections.sort(users, timeComparator);
        AvatarGridTask.ofMembers(view, pickTopFourMembers(users), socialIcon).load();
    }

    /**
     * Same as showBinderCoverFor with no presence user, so no presence indicator is drawn.
     */
    public static void showBinderCover(MXCoverView view, UserBinder userBinder) {
        showBinderCoverFor(view, userBinder, null);
    }

    /**
     * Binders outside the flow path are tested in turn for routing logo, AI icon, own cover, peer,
     * inbox and member grid; user boards and flow binders with a workflow get the flow cover.
     * presenceUser supplies the presence indicator in the avatar-based cases.
     */
    public static void showBinderCoverFor(MXCoverView view, UserBinder userBinder, User presenceUser) {
        if (userBinder.isMeet()) {
            return;
        }
        // Parsed as (neither user board nor flow binder) or no workflow, so a user board or flow
        // binder without a workflow still takes this path.
        if (!userBinder.isUserBoard() && !userBinder.isFlowBinder() || userBinder.getWorkflow() == null) {
            if (userBinder.isRoutingBinder()) {
                // Routing binders show a logo looked up from the routing channel's picture
                // sequence, or the connect icon until it resolves.
                new OrgLogoTask(userBinder, view, presenceUser).load();
                return;
            }
            if (userBinder.isAiAssistant()) {
                showResourceIcons(view, new int[]{R.drawable.ic_ai_assistant});
                return;
            }
            if (userBinder.hasCover()) {
                new FileCoverTask(userBinder, view, presenceUser).load();
                return;
            }
            // Same parse as in showBoardCover: a social-synced inbox binder takes this branch.
            if (!userBinder.isInbox() && userBinder.isLocal() || BinderUtil.isSocialSyncedMeet(userBinder)) {
                final User primaryUser = BinderUtil.getPrimaryPeerOfMeet(userBinder);
                final User displayUser = primaryUser == null ?
                        MyProfileInteractorImpl.getInstance().getPermissions() : primaryUser;
                new UserAvatarTask(displayUser, view, presenceUser).load();
                return;
            }
            if (userBinder.isInbox()) {
                final User inboxUser = MyProfileInteractorImpl.getInstance().getInboxUser();
                // The true flag makes the inbox drawable the default; a null inbox user also gets
                // it, because load() treats a null user as having no picture.
                new UserAvatarTask(inboxUser, view, true).load();
                return;
            }
            final int socialIcon = socialIcon(userBinder.getSocialType());
            if (RelationManager.isRelationBinder(userBinder)) {
                final User meetPeer = BinderUtil.getMeetPeer(userBinder);
                if (meetPeer != null) {
                    // The social badge is used only without a presence user; a presence user
                    // suppresses it so the presence indicator can be shown.
                    if (presenceUser == null && socialIcon != 0) {
                        new UserAvatarTask(meetPeer, view, socialIcon).load();
                    } else {
                        new UserAvatarTask(meetPeer, view, presenceUser).load();
                    }
                    return;
                }
            }
            // Same grid as for boards: four top members, with socialIcon passed as layout.
            final List users = userBinder.getBoardBinder().getUsers(true);
            Collections.sort(users, timeComparator);
            AvatarGridTask.ofMembers(view, pickTopFourMembers(users), socialIcon).load();
            return;
        }
        new FlowCoverTask(view, userBinder).load();
    }

    /**
     * Flat grid of at most the first three users, layout 0 and no overflow label.
     */
    public static void showAvatarList(MXCoverView view, List<User> users) {
        AvatarGridTask.ofMembers(view, users.size() > 3 ? users.subList(0, 3) : users, 0).load();
    }

    /**
     * Group type 20 is drawn as a group avatar; any other type, or no membership, as a numbered
     * team icon chosen from the group id.
     */
    public static void showChatCover(MXCoverView view, BoardUserGroup group) {
        final UserTeam team = group.getMembership();
        if (team != null && team.getGroupType() == 20) {
            showGroupAvatar(view, team);
        } else {
            showTextAvatar(view, group.getGroupId());
        }
    }

    /**
     * Same choice as showChatCover, applied to the team itself.
     */
    public static void showClientCover(@NonNull MXCoverView view, @NonNull UserTeam team) {
        if (team.getGroupType() == 20) {
            showGroupAvatar(view, team);
        } else {
            showTextAvatar(view, team.getGroupId());
        }
    }

    /**
     * Setting the tag to the title makes pending downloads of other tasks on this view skip their
     * reload when they complete.
     */
    public static void showTextAvatar(MXCoverView view, String title) {
        final MXCoverView.CoverSpecBuilder specBuilder = new MXCoverView.CoverSpecBuilder();
        specBuilder.setResource(teamIcon(title));
        view.setTag(title);
        view.setCover(specBuilder.build(), 0, 0, false);
    }

    /**
     * A null user or a missing role URI shows the role placeholder; otherwise the URI is loaded
     * with that placeholder set.
     */
    public static void showUserCover(MXCoverView view, User user) {
        final MXCoverView.CoverSpecBuilder specBuilder = new MXCoverView.CoverSpecBuilder();
        final Uri uri = user == null ? null : AvatarUtils.getRoleAvatarUri(user);
        if (uri == null) {
            specBuilder.setResource(R.drawable.ic_workflow_role_square);
        } else {
            specBuilder.setUri(uri)
                    .setPlaceholder(R.drawable.ic_workflow_role_square);
        }
        view.setCover(specBuilder.build(), 0, 0, false);
    }

    /**
     * Returns up to three members in list order, skipping the current user while collecting and
     * adding it last only if fewer than three others were found. Example: [me, a, b] gives [a, b,
     * me]; [a, me, b, c, d] gives [a, b, c].
     */
    private static List<User> pickTopMembers(List<? extends User> users) {
        List<User> display = new ArrayList<>(3);
        User myself = null;
        for (User user : users) {
            if (user.isMyself2()) {
                myself = user;
                continue;
            }
            display.add(user);
            if (display.size() == 3) {
                break;
            }
        }
        if (display.size() < 3 && myself != null) {
            display.add(myself);
        }
        return display;
    }

    /**
     * Same rule with a limit of four: [a, me, b] gives [a, b, me]; five others give the first four
     * and drop the current user.
     */
    private static List<User> pickTopFourMembers(List<? extends User> users) {
        List<User> display = new ArrayList<>(3);
        User myself = null;
        for (User user : users) {
            if (user.isMyself2()) {
                myself = user;
                continue;
            }
            display.add(user);
            if (display.size() == 4) {
                break;
            }
        }
        if (display.size() < 4 && myself != null) {
            display.add(myself);
        }
        return display;
    }

    /**
     * Maps a requested style to a picture size. A null style means 4, the current user keeps the
     * requested style, and anyone else gets 1 for 4 and 2 for any other value. UserAvatarTask
     * reads picture4x for 4, picture2x for 2 and the plain picture otherwise. Example: style 4 for
     * another user gives 1, so getPicture() is used.
     */
    private static int pickAvatarStyle(User forUser, Integer style) {
        if (style == null) {
            return 4;
        } else {
            final EntityBase myself = MyProfileInteractorImpl.getInstance().getPermissions();
            // The current user is matched on object id against user id and on id against id;
            // either mismatch counts as someone else.
            if (Objects.equals(myself.getObjectId(), forUser.getUserId())
                    && Objects.equals(myself.getId(), forUser.getId())) {
                return style;
            }
            return style == 4 ? 1 : 2;
        }
    }

    /**
     * Ascending by sequence, so lower sequences come first in the grid.
     */
    private static int compareBySequence(BoardUserGroup group1, BoardUserGroup group2) {
        return Long.compare(group1.getSequence(), group2.getSequence());
    }

    /**
     * Presents a UserTeam as an org-type BoardUserGroup, so the avatar grid routes it to
     * setClientCover and keys it by getId.
     */
    private static class ClientContactWrapper extends BoardUserGroup {
        private final UserTeam team;

        ClientContactWrapper(@NonNull UserTeam team) {
            super(team.getObjectId(), team.getId());
            this.team = team;
        }

        @NonNull
        @Override
        public String getUserId() {
            // AvatarGridTask.cacheKey reads getId for org types, so this empty user id never
            // enters the grid key.
            return "";
        }

        @Nullable
        @Override
        public UserTeam getMembership() {
            return this.team;
        }

        @Override
        public boolean isOrgType() {
            return true;
        }

        /**
         * Equality adds the wrapped team to the parent's equality; hashCode combines the same two
         * parts so the two stay consistent.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ClientContactWrapper)) return false;
            if (!super.equals(o)) return false;
            ClientContactWrapper that = (ClientContactWrapper) o;
            return Objects.equals(team, that.team);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), team);
        }
    }

    /**
     * Completed flows get the positive colour ring; every other state the disabled colour.
     */
    private static int flowStatusColor(Context context, ChatDueInfo status) {
        if (status.isBinderCompleted()) {
            return context.getColor(R.color.colorPositive);
        }
        return context.getColor(R.color.colorDisabled);
    }

    /**
     * Checked in order: completed, then due today or overdue, then anything not in progress as
     * cancelled. In-progress flows return 0, meaning no badge. Each badge has a dark-theme
     * variant.
     */
    private static int flowBadgeIcon(ChatDueInfo status, boolean isDarkTheme) {
        if (status.isBinderCompleted()) {
            return isDarkTheme ? R.drawable.ic_flow_badge_completed_dark : R.drawable.ic_flow_badge_completed;
        } else if (status.isBinderDueToday() || status.isBinderOverdue()) {
            return isDarkTheme ? R.drawable.ic_flow_badge_due_dark : R.drawable.ic_flow_badge_due;
        } else if (!status.isBinderInProgress()) {
            return isDarkTheme ? R.drawable.ic_flow_badge_cancelled_dark : R.drawable.ic_flow_badge_cancelled;
        } else {
            return 0;
        }
    }

    /**
     * Avatar background drawable for the text-initial fallback, built with the application
     * context.
     */
    public static Drawable loadDrawable(View view) {
        return DrawableUtil.getAvatarBackground(ApplicationDelegate.getContext(), view);
    }

    /**
     * Maps a presence sort order to an indicator: -1, 300 and 400 are offline, 200 busy and 100
     * available. Any other value returns 0, which callers pass on as no indicator.
     */
    private static int presenceIcon(int sortOrder) {
        if (sortOrder == -1 || sortOrder == 300 || sortOrder == 400) {
            return R.drawable.ic_presence_offline_indicator;
        } else if (sortOrder == 200) {
            return R.drawable.ic_presence_busy_indicator;
        } else if (sortOrder == 100) {
            return R.drawable.ic_presence_available_indicator;
        } else {
            return 0;
        }
    }

    /**
     * 开发者平连接类型: 10=wechat, 20=line, 30=whatsapp
     */
    private static int socialIcon(int socialtype) {
        // A return of 0 tells callers no social badge applies, so they draw the plain avatar.
        switch (socialtype) {
            case 10:
                return R.drawable.ic_social_wechat;
            case 20:
                return R.drawable.ic_social_line;
            case 30:
                return R.drawable.ic_social_whatsapp;
            default:
                return 0;
        }
    }

    /**
     * Picks one of ten team drawables from the last character's code modulo 10; a null or empty
     * title counts as code 0 and gets ic_team_10. Example: a title ending in '7' (code 55) gives
     * 5, so ic_team_5.
     */
    private static int teamIcon(String title) {
        char tail = 0;
        if (!TextUtils.isEmpty(title)) {
            tail = title.charAt(title.length() - 1);
        }
        // Remainder 0 maps to ic_team_10 and 1 to 9 to the matching numbered drawable.
        tail = (char)(tail % 10);
        if (tail == 0) {
            return R.drawable.ic_team_10;
        } else if (tail == 1) {
            return R.drawable.ic_team_1;
        } else if (tail == 2) {
            return R.drawable.ic_team_2;
        } else if (tail == 3) {
            return R.drawable.ic_team_3;
        } else if (tail == 4) {
            return R.drawable.ic_team_4;
        } else if (tail == 5) {
            return R.drawable.ic_team_5;
        } else if (tail == 6) {
            return R.drawable.ic_team_6;
        } else if (tail == 7) {
            return R.drawable.ic_team_7;
        } else if (tail == 8) {
            return R.drawable.ic_team_8;
        } else { // 9
            return R.drawable.ic_team_9;
        }
    }

    /**
     * Base for every cover task: holds the view and the set of keys still downloading. Subclasses
     * set the view tag to cacheKey() in their constructor, and the download listener may call
     * load() again.
     */
    private abstract static class CoverTask implements EntityBase.OnDownloadListener {
        final MXCoverView view;

        // keys whose download is still pending
        final Set<String> loadingKeys = new androidx.collection.ArraySet<>(3);

        CoverTask(MXCoverView view) {
            this.view = view;
        }

        abstract String cacheKey();
        abstract void load();

        /**
         * With shouldLoad and markLoaded this detects a download that finished during the fetch
         * call. load() marks the key, calls fetch, and if the listener already reloaded and
         * cleared the key, the outer call returns without drawing the placeholder.
         */
        void markLoading(String key) {
            loadingKeys.add(key);
        }

        /**
         * True once the key is no longer marked, meaning a nested load has already drawn the
         * result.
         */
        boolean shouldLoad(String key) {
            return !loadingKeys.contains(key);
        }

        /**
         * Called whenever a local file is found, which is what lets an outer load call stop.
         */
        void markLoaded(String key) {
            loadingKeys.remove(key);
        }

        /**
         * Reloads only while the view still carries this task's key; a view rebound to another
         * item keeps its new cover.
         */
        @Override
        public void onComplete2(String tag, String path) {
            if (cacheKey().equals(view.getTag())) {
                load();
            }
        }

        /**
         * Progress is not shown.
         */
        @Override
        public void onProgress(String tag, long completed, long total) {

        }

        /**
         * Failures are only logged; the placeholder drawn earlier stays.
         */
        @Override
        public void onError10(String tag, int errorCode, String message) {
            Log.d("OnDownloadListener", "Download(tag={}) failed(code={}, msg={})!", cacheKey(), errorCode, message);
        }
    }

    /**
     * Board cover drawn as an avatar: the downloaded cover file, otherwise a download with this
     * task as listener and the default cover file meanwhile.
     */
    private static final class ChannelIconTask extends AvatarTask {
        final Board channel;

        ChannelIconTask(Board channel, MXCoverView view, User user) {
            super(view, user);
            this.channel = channel;
            view.setTag(cacheKey());
        }

        @Override
        String cacheKey() {
            return channel.getObjectId();
        }

        @Override
        void fetch() {
            // The board receives this task as its download listener; completion re-enters load()
            // through onComplete2.
            channel.setCoverPath(this);
        }

        @Override
        String localPath() {
            return channel.getCoverPath();
        }

        @Override
        MXCoverView.CoverSpec buildCover() {
            final MXCoverView.CoverSpecBuilder specBuilder = new MXCoverView.CoverSpecBuilder();
            // The fallback is the default cover file path from the chat settings store, not a
            // drawable resource.
            final File unselect = new File(ChatSettingsStore.getInstance().getDefaultCoverPath());
            specBuilder.setFile(unselect);
            return specBuilder.build();
        }
    }

    /**
     * Flow-style board cover: a FlowCover with the default flow cover drawable as fallback and no
     * decoration.
     */
    private static final class ChannelCoverTask extends CoverImageTask {
        private final Board channel;

        ChannelCoverTask(MXCoverView view, Board channel) {
            super(view);
            this.channel = channel;
            this.view.setTag(cacheKey());
        }

        @Override
        String cacheKey() {
            return channel.getObjectId();
        }

        @Override
        void fetch() {
            channel.setCoverPath(this);
        }

        @Override
        String localPath() {
            return channel.getCoverPath();
        }

        /**
         * A download is started only when the board reports having a cover.
         */
        @Override
        boolean isFlowCover() {
            return channel.hasCover();
        }
    }

    /**
     * Logo for routing binders. Its path is looked up asynchronously per task instance, so the
     * first load always fetches and draws the connect icon until the lookup answers.
     */
    private static final class OrgLogoTask extends AvatarTask {
        final UserBinder entity;
        /**
         * Starts null and is set only by the lookup callback.
         */
        private String resolvedPath;

        OrgLogoTask(UserBinder entity, MXCoverView view, User user) {
            super(view, user);
            this.entity = entity;
            this.view.setTag(cacheKey());
        }

        @Override
        String cacheKey() {
            return entity.getBoardId();
        }

        @Override
        void fetch() {
            // Without a channel entity nothing is requested and the connect icon stays.
            BinderEntity binderEntity = RoutingUtil.getChannelEntity(entity.getRoutingChannel());
            if (binderEntity != null) {
                // The picture sequence, as a string, is the lookup key; the answer is stored and
                // load() reruns only if the view still shows this binder.
                MyProfileInteractorImpl.getInstance().fetchTagValue("" + binderEntity.getPictureSequence(), new ResultCallback2<String>() {
                    @Override
                    public void onResult(String result) {
                        if (cacheKey().equals(view.getTag())) {
                            resolvedPath = result;
                            load();
                        }
                    }

                    @Override
                    public void onError(int errorCode, @NonNull String message) {
                        // Errors are only logged; the connect icon stays.
                        Log.e("OnDownloadListener", "getOrgResource errorCode={},message={}", errorCode, message);
                    }
                });
            }
        }

        @Override
        String localPath() {
            return resolvedPath;
        }

        @Override
        MXCoverView.CoverSpec buildCover() {
            final MXCoverView.CoverSpecBuilder specBuilder = new MXCoverView.CoverSpecBuilder();
            specBuilder.setResource(R.drawable.ic_acd_connect_normal);
            return specBuilder.build();
        }
    }

    /**
     * Binder cover drawn as an avatar, keyed by board id, with the default cover file as fallback.
     */
    private static final class FileCoverTask extends AvatarTask {
        final UserBinder flow;

        FileCoverTask(UserBinder userBinder, MXCoverView view, User user) {
            super(view, user);
            this.flow = userBinder;
            view.setTag(cacheKey());
        }

        @Override
        String cacheKey() {
            return flow.getBoardId();
        }

        @Override
        void fetch() {
            // uploadCover receives this task as listener; its completion calls onComplete2, which
            // reloads.
            flow.uploadCover(this);
        }

        @Override
        String localPath() {
            return flow.getCoverPath();
        }

        @Override
        MXCoverView.CoverSpec buildCover() {
            final MXCoverView.CoverSpecBuilder specBuilder = new MXCoverView.CoverSpecBuilder();
            final File unselect = new File(ChatSettingsStore.getInstance().getDefaultCoverPath());
            specBuilder.setFile(unselect);
            return specBuilder.build();
        }
    }

    /**
     * Flow cover keyed by board id, optionally decorated with due status.
     */
    private static final class FlowCoverTask extends CoverImageTask {
        private final UserBinder flow;
        private final Workflow flowSummary;
        private final boolean showStatus;
        private final ChatDueInfo status;

        FlowCoverTask(MXCoverView view, UserBinder userBinder) {
            this(view, userBinder, false, null);
        }

        FlowCoverTask(MXCoverView view, UserBinder flow, boolean showStatus, ChatDueInfo status) {
            super(view);
            this.flow = flow;
            // The workflow is captured once here; decorate reads its step counts from this
            // snapshot.
            this.flowSummary = flow.getWorkflow();
            this.showStatus = showStatus;
            this.status = status;
            view.setTag(cacheKey());
        }

        @Override
        String cacheKey() {
            return flow.getBoardId();
        }

        @Override
        void fetch() {
            flow.uploadCover(this);
        }

        @Override
        String localPath() {
            return flow.getCoverPath();
        }

        @Override
        boolean isFlowCover() {
            return flow.hasCover();
        }

        @Override
        void decorate(MXCoverView.FlowCover builder) {
            // Decoration needs all three: status requested, a workflow and due info; otherwise the
            // plain cover is drawn.
            if (showStatus && flowSummary != null && status != null) {
                final Context context = ApplicationDelegate.getContext();
                final boolean isDarkTheme = AndroidUtils.isDarkTheme(context);
                final int ringColor = flowStatusColor(context, status);
                // Ring width is 2dp converted to pixels.
                final int ringWidth = UIDeviceHelper.dpToPx(context, 2.0F);
                builder.setRing(ringColor, ringWidth);
                // badge icon
                final int iconRes = flowBadgeIcon(status, isDarkTheme);
                if (iconRes != 0) {
                    builder.setBadge(iconRes);
                }
                // progress dots
                if (status.isBinderDueToday() || status.isBinderOverdue() ||
                        status.isBinderInProgress()) {
                    // Reached for due-today, overdue or in-progress flows; any other state keeps
                    // only ring and badge.
                    final int completed = flowSummary.getProcessedSteps();
                    final int total = flowSummary.getTotalSteps();
                    // Zero total steps skips the progress dots; in-progress flows use the primary
                    // colour and late ones the negative colour.
                    if (total > 0) {
                        builder.setProgress(status.isBinderInProgress() ?
                                MaterialColors.getColor(view, R.attr.colorPrimary) :
                                context.getColor(R.color.colorNegative), completed, total);
                    }
                    // due text
                    if (status.isBinderInProgress()) {
                        // The label background is a rounded 4dp rectangle with a 2dp
                        // surface-coloured stroke.
                        final GradientDrawable bg = new GradientDrawable();
                        bg.setCornerRadius(UIDeviceHelper.dpToPx(context, 4.0F));
                        bg.setStroke(UIDeviceHelper.dpToPx(context, 2.0F), MaterialColors.getColor(view, R.attr.colorSurface));
                        final String dateText;
                        // A new flow is labelled with the New2 string on the admin colour;
                        // otherwise completed/total, e.g. 2 of 5 steps gives "2/5". With no steps
                        // the label text is null but the background is still passed.
                        if (status.isBinderNew()) {
                            dateText = context.getString(R.string.New2);
                            bg.setColor(context.getColor(R.color.colorAdminPrimary));
                        } else if (total > 0) {
                            dateText = completed + "/" + total;
                            bg.setColor(MaterialColors.getColor(view, R.attr.colorPrimary));
                        } else {
                            dateText = null;
                        }
                        builder.setLabel(dateText, bg);
                    }
                }
            }
        }
    }

    /**
     * Group avatar keyed by group id; downloads through UserTeamsInteractorImpl when an avatar
     * exists but no local file is known.
     */
    private static final class GroupAvatarTask extends CoverTask {
        /**
         * Each task creates its own interactor.
         */
        private ChannelInteractor loader = new UserTeamsInteractorImpl();
        private final String groupId;
        /**
         * True when there is a group avatar to download; the id-only constructor always sets it.
         */
        private final boolean idOnly;
        private String localPath; // init or from listener

        /**
         * Overrides the base reload: the path from the listener is stored first, and an empty path
         * does not reload, so the placeholder stays.
         */
        @Override
        public void onComplete2(String tag, String path) {
            if (cacheKey().equals(view.getTag())) {
                localPath = path;
                if (!TextUtils.isEmpty(path)) {
                    load();
                }
            }
        }

        @Override
        String cacheKey() {
            return groupId;
        }

        @Override
        void load() {
            final String key = cacheKey();
            final MXCoverView.CoverSpecBuilder specBuilder = new MXCoverView.CoverSpecBuilder();
            if (idOnly) {
                if (TextUtils.isEmpty(localPath)) {
                    markLoading(key);
                    loader.downloadCover(groupId,this);
                    // A key still marked means the download is pending, so the default avatar is
                    // drawn now; a cleared key means a synchronous completion already drew the
                    // file.
                    if (shouldLoad(key)) {
                        return;
                    }
                    specBuilder.setResource(R.drawable.ic_client_group_default_avatar);
                } else {
                    markLoaded(key);
                    specBuilder.setFile(new File(localPath));
                }
            } else {
                // Teams without an avatar draw the default; marking loaded clears any pending key.
                markLoaded(key);
                specBuilder.setResource(R.drawable.ic_client_group_default_avatar);
            }
            // The fourth argument is true here, while AvatarTask passes its forceReload flag in
            // the same position.
            view.setCover(specBuilder.build(), 0, 0, true);
        }

        private GroupAvatarTask(UserTeam team, MXCoverView view) {
            super(view);
            this.groupId = team.getGroupId();
            this.idOnly = team.hasGroupAvatar();
            this.localPath = team.getGroupAvatar();
            view.setTag(cacheKey());
        }

        private GroupAvatarTask(String teamId, MXCoverView view) {
            super(view);
            this.groupId = teamId;
            this.idOnly = true;
            this.localPath = null;
            view.setTag(cacheKey());
        }
    }

    /**
     * Template for single-image tasks: a local file wins; otherwise fetch() is started and
     * buildCover() supplies the placeholder. A non-null user adds a presence indicator.
     */
    private abstract static class AvatarTask extends CoverTask {
        final User user;
        /**
         * Only MyAvatarTask sets it; it is passed as setCover's last argument.
         */
        boolean forceReload;

        AvatarTask(MXCoverView view, User user) {
            super(view);
            this.user = user;
        }

        abstract void fetch();

        abstract String localPath();

        abstract MXCoverView.CoverSpec buildCover();

        @Override
        void load() {
            final String key = cacheKey();
            final String localPath = localPath();
            final MXCoverView.CoverSpec cover;
            if (!TextUtils.isEmpty(localPath)) {
                markLoaded(key);
                final MXCoverView.CoverSpecBuilder specBuilder = new MXCoverView.CoverSpecBuilder();
                specBuilder.setFile(new File(localPath));
                cover = specBuilder.build();
            } else {
                markLoading(key);
                fetch();
                // A fetch that completed synchronously has cleared the key and already drawn the
                // file, so this call stops.
                if (shouldLoad(key)) {
                    return;
                }
                cover = buildCover();
            }
            // No user, or an unmapped sort order, gives 0 and no indicator.
            final int presence = user == null ? 0 : presenceIcon(user.getSortOrder());
            view.setCover(cover, presence, 0, forceReload);
        }
    }

    /**
     * Current user's avatar from the branding interactor; without a file it draws the user's
     * secondary initial on the avatar background.
     */
    private static final class MyAvatarTask extends AvatarTask {
        private BrandingInteractor provider = new BrandingInteractorImpl();

        MyAvatarTask(MXCoverView view, boolean forceReload) {
            // No user is passed, so no presence indicator is drawn.
            super(view, null);
            this.forceReload = forceReload;
            view.setTag(cacheKey());
        }

        @Override
        String cacheKey() {
            // Keyed by the profile's user group id; null when no profile is available.
            final UserEntity myself = MyProfileInteractorImpl.getInstance().getPermissions();
            return myself == null ? null : myself.getUserGroupId();
        }

        @Override
        void fetch() {
            provider.downloadAvatar(this);
        }

        @Override
        String localPath() {
            return provider.getAvatarPath();
        }

        @Override
        MXCoverView.CoverSpec buildCover() {
            final MXCoverView.CoverSpecBuilder specBuilder = new MXCoverView.CoverSpecBuilder();
            specBuilder.setText(NameUtils.getSecondaryInitial(MepCoreManager.getInstance().getUserManager().getCurrentUser()));
            specBuilder.setBackground(loadDrawable(view));
            return specBuilder.build();
        }
    }

    /**
     * Single user avatar with optional presence from parentUser, dimming, border size and a
     * picture size that depends on role style.
     */
    private static final class UserAvatarTask extends CoverTask {
        final int borderSize;
        final Integer roleStyle;
        final int defaultResId;
        final User user;
        final User parentUser;
        /**
         * load() switches to setCoverWithBorder only when both borderWidth and borderColor are
         * non-null.
         */
        private Float borderWidth;
        private Integer borderColor;
        private boolean dimmed;

        private UserAvatarTask(@NonNull User user, final @NonNull MXCoverView view,
                        Integer roleStyle, User parentUser,
                        final int borderSize, Integer defResId) {
            super(view);
            this.user = user;
            this.roleStyle = roleStyle;
            this.parentUser = parentUser;
            this.borderSize = borderSize;
            // Default resource priority: explicit id, then the bot avatar for customer users, then
            // the default user avatar. Example: the inbox constructor passes ic_inbox_default,
            // which wins even for customer users.
            if (defResId != null) {
                defaultResId = defResId;
            } else if (user != null && user.isCustomerUser()) {
                defaultResId = R.drawable.bot_default_avatar;
            } else {
                defaultResId = R.drawable.user_default_avatar2;
            }
            this.view.setTag(cacheKey());
        }

        UserAvatarTask(@NonNull User user, final @NonNull MXCoverView view, boolean bitBot) {
            this(user, view, null, null, 0, bitBot ? R.drawable.ic_inbox_default : null);
        }

        UserAvatarTask(@NonNull User user, final @NonNull MXCoverView view, User parentUser) {
            this(user, view, null, parentUser, 0, null);
        }

        UserAvatarTask(@NonNull User user, final @NonNull MXCoverView view,
                       User parentUser, boolean dimmed) {
            this(user, view, parentUser);
            this.dimmed = dimmed;
        }

        UserAvatarTask(@NonNull User user, final @NonNull MXCoverView view, int borderSize) {
            this(user, view, null, null, borderSize, null);
        }

        UserAvatarTask(@NonNull MXCoverView view, @NonNull User user, Integer roleStyle) {
            this(user, view, roleStyle, null, 0, null);
        }

        /**
         * Null for a null user, so the view tag is then null too.
         */
        @Override
        String cacheKey() {
            return user != null ? user.getUserId() : null; // for group.
        }

        @Override
        void load() {
            final String key = cacheKey();
            final MXCoverView.CoverSpecBuilder specBuilder = new MXCoverView.CoverSpecBuilder();
            // A null, locked or id-less user never downloads; it shows the default resource.
            if (user == null || user.isLocked() || TextUtils.isEmpty(user.getObjectId())) {
                specBuilder.setResource(defaultResId);
            } else if (user.hasPicture()) {
                // The picture size depends on whether the current user is shown; see
                // pickAvatarStyle.
                final int xStyle = pickAvatarStyle(user, roleStyle);
                final String localPath;
                if (xStyle == 4) {
                    localPath = user.getPicture4x();
                } else if (xStyle == 2) {
                    localPath = user.getPicture2x();
                } else {
                    localPath = user.getPicture();
                }
                // The same size chosen for reading is requested for download, with this task as
                // listener.
                if (TextUtils.isEmpty(localPath)) {
                    markLoading(key);
                    if (xStyle == 4) {
                        user.updatePicture4x(this);
                    } else if (xStyle == 2) {
                        user.updatePicture2x(this);
                    } else {
                        user.updatePicture(this);
                    }
                    // A cleared key means a synchronous completion already drew the picture.
                    if (shouldLoad(key)) {
                        return;
                    }
                    specBuilder.setResource(defaultResId);
                } else {
                    markLoaded(key);
                    specBuilder.setFile(new File(localPath));
                }
            } else if (user.isCustomerUser()) {
                // Customers without a picture keep the default and skip the generated avatar URI.
                specBuilder.setResource(defaultResId);
            } else {
                // Other users without a picture get a URI from AvatarUtils, or the default when
                // none exists.
                final Uri uri = AvatarUtils.getAvatarUri(user);
                if (uri == null) {
                    specBuilder.setResource(defaultResId);
                } else {
                    specBuilder.setUri(uri);
                }
            }
            specBuilder.setDimmed(dimmed);
            // Presence comes from parentUser, not the displayed user, so constructors without a
            // parent show no indicator.
            final int presence = parentUser == null ? 0 : presenceIcon(parentUser.getSortOrder());
            if (borderWidth != null && borderColor != null) {
                view.setCoverWithBorder(specBuilder.build(), borderWidth, borderColor);
            } else {
                // borderSize travels with setCover; the border pair above replaces it and omits
                // presence.
                view.setCover(specBuilder.build(), presence, borderSize, false);
            }
        }
    }

    /**
     * Draws up to four member covers in one view, routing each member to a role, client or user
     * cover, and can append a count label for members not drawn.
     */
    private static final class AvatarGridTask extends CoverTask {
        final List<? extends User> members;
        final boolean grouped;
        final int totalCount; // 分组排序的成员总数 >= members.size()
        final boolean showOverflow;
        /**
         * Counts above this cap are shown capped, e.g. 9 gives "9+".
         */
        final int maxLabelCount;
        final int layout;
        final boolean compact;

        /**
         * Flat grid: no overflow label, total equal to the list size, cap 9; layout goes straight
         * to setCovers.
         */
        static AvatarGridTask ofMembers(MXCoverView view,
                                        List<User> members, int layout) {
            return new AvatarGridTask(view, members, false,
                    members.size(), false, 9, layout, false);
        }

        /**
         * Grouped grid with overflow control; layout is fixed at 0.
         */
        static AvatarGridTask ofGroup(MXCoverView view,
                                        List<? extends User> members, int totalCount, boolean showOverflow,
                                        int maxLabelCount, boolean compact) {
            return new AvatarGridTask(view, members, true,
                    totalCount, showOverflow, maxLabelCount, 0, compact);
        }

        private AvatarGridTask(MXCoverView view,
                              List<? extends User> members, boolean grouped,
                              int totalCount, boolean showOverflow, int maxLabelCount,
                              int layout, boolean compact) {
            super(view);
            this.members = members;
            this.grouped = grouped;
            this.totalCount = totalCount;
            this.showOverflow = showOverflow;
            this.maxLabelCount = maxLabelCount;
            this.layout = layout;
            this.compact = compact;
            // The tag is the concatenated member key, so any member's finished download reloads
            // the whole grid while the view still shows the same members.
            this.view.setTag(cacheKey());
        }

        private void setRoleCover(MXCoverView.CoverSpecBuilder specBuilder, User user) {
            final Uri uri = AvatarUtils.getRoleAvatarUri(user);
            if (uri == null) {
                specBuilder.setResource(R.drawable.ic_workflow_role_square);
            } else {
                specBuilder.setUri(uri)
                        .setPlaceholder(R.drawable.ic_workflow_role_square);
            }
        }

        private void setClientCover(MXCoverView.CoverSpecBuilder specBuilder, BoardUserGroup user) {
            // Only group type 20 has a downloadable avatar.
            final UserTeam team = user.getMembership();
            if (team != null && team.getGroupType() == 20) {
                // Client entries are tracked by getId, since wrapped teams have an empty user id.
                final String key = user.getId();
                final String localPath;
                if(team.hasGroupAvatar()) {
                    localPath = team.getGroupAvatar();
                    if (TextUtils.isEmpty(localPath)) {
                        markLoading(key);
                        team.fetchGroupAvatar(this);
                        if (shouldLoad(key)) {
                            return;
                        }
                        specBuilder.setResource(R.drawable.ic_client_group_default_avatar);
                    } else {
                        markLoaded(key);
                        specBuilder.setFile(new File(localPath));
                    }
                } else {
                    markLoaded(key);
                    specBuilder.setResource(R.drawable.ic_client_group_default_avatar);
                }
            } else {
                // Other client types get a team icon from the group id; a null team gives
                // ic_team_10.
                final String title = team == null ? null : team.getGroupId();
                specBuilder.setResource(teamIcon(title));
            }
        }

        private void setUserCover(MXCoverView.CoverSpecBuilder specBuilder, User user) {
            // Keyed by user id; a finished download reloads the whole grid.
            final String key = user.getUserId();
            if (user.isLocked()) {
                specBuilder.setResource(R.drawable.user_default_avatar2);
            } else if (user.hasPicture()) {
                // Grid cells always use the 4x picture.
                final String localPath = user.getPicture4x();
                if (TextUtils.isEmpty(localPath)) {
                    markLoading(key);
                    user.updatePicture4x(this);
                    if (shouldLoad(key)) {
                        return;
                    }
                    if (user.isCustomerUser()) {
                        specBuilder.setResource(R.drawable.bot_default_avatar);
                    } else {
                        specBuilder.setResource(R.drawable.user_default_avatar2);
                    }
                } else {
                    markLoaded(key);
                    specBuilder.setFile(new File(localPath));
                }
            } else if (user.isCustomerUser()) {
                specBuilder.setResource(R.drawable.bot_default_avatar);
            } else {
                final Uri uri = AvatarUtils.getAvatarUri(user);
                if (uri == null) {
                    specBuilder.setResource(R.drawable.user_default_avatar2);
                } else {
                    specBuilder.setUri(uri);
                }
            }
            // Disabled admins, external or team, are drawn dimmed.
            if ((user.isExternalAdmin() || user.isTeamAdmin()) && user.isDisabled()) {
                specBuilder.setDimmed(true);
            }
        }

        @Override
        String cacheKey() {
            // Example: members with user ids "a" and "b" give "ab"; org entries contribute getId
            // instead.
            final StringBuilder keyBuilder = new StringBuilder();
            for (User user : members) {
                if (user instanceof BoardUserGroup && ((BoardUserGroup) user).isOrgType()) {
                    keyBuilder.append(user.getId());
                } else {
                    keyBuilder.append(user.getUserId());
                }
            }
            return keyBuilder.toString();
        }

        @Override
        void load() {
            // This local list shadows the field; the loop below reads this.members.
            final List<MXCoverView.CoverSpec> members = new ArrayList<>(4);
            for (User member : this.members) {
                final String key = member.getUserId();
                final MXCoverView.CoverSpecBuilder specBuilder = new MXCoverView.CoverSpecBuilder();
                // Placeholders are checked before the org type, so a placeholder member always
                // gets the role cover.
                if (member.isPlaceholder()) {
                    setRoleCover(specBuilder, member);
                } else if (member instanceof BoardUserGroup && ((BoardUserGroup) member).isOrgType()) {
                    setClientCover(specBuilder, (BoardUserGroup) member);
                } else {
                    setUserCover(specBuilder, member);
                }
                // Each cell gets a white background behind its image.
                specBuilder.setBackground(new ColorDrawable(view.getContext().getResources().getColor(R.color.white)));
                members.add(specBuilder.build());
                // 取4个
                if (members.size() == 4) {
                    break;
                }
            }
            if (grouped) {
                if (showOverflow) {
                    // more counts from the input list size, not from the up to four cells drawn.
                    // Example: totalCount 5 with two members gives "+3"; with a cap of 9 and 12
                    // remaining the label is "9+".
                    final int more = totalCount - this.members.size();
                    if (more > 0) {
                        String label = more > maxLabelCount ? maxLabelCount + "+" : "+" + more;
                        final MXCoverView.CoverSpecBuilder overflow = new MXCoverView.CoverSpecBuilder();
                        overflow.setText(label);
                        members.add(overflow.build());
                    }
                }
                // Both branches pass the same layout; grouped only decides whether a label may be
                // added.
                view.setCovers(members, layout);
            } else { // flat children
                view.setCovers(members, layout);
            }
        }
    }

    /**
     * Template for flow-style covers: builds a FlowCover from the local file or the default flow
     * cover drawable, lets the subclass decorate it, then sets it on the view.
     */
    private abstract static class CoverImageTask extends CoverTask {

        CoverImageTask(MXCoverView view) {
            super(view);
        }

        abstract void fetch();

        abstract String localPath();

        abstract boolean isFlowCover();

        @Override
        void load() {
            final String key = cacheKey();
            final String localPath = localPath();
            final MXCoverView.FlowCover builder;
            if (!TextUtils.isEmpty(localPath)) {
                markLoaded(key);
                builder =
                        new MXCoverView.FlowCover(new File(localPath), R.drawable.ic_flow_cover_default);
            } else {
                // Nothing is fetched when there is no cover; the default flow cover is drawn at
                // once.
                if (isFlowCover()) {
                    markLoading(key);
                    fetch();
                    if (shouldLoad(key)) {
                        return;
                    }
                }
                builder = new MXCoverView.FlowCover(
                        null, R.drawable.ic_flow_cover_default);
            }
            // Decoration runs on both paths, so status appears even on the default cover.
            decorate(builder);
            view.setFlowCover(builder);
        }

        /**
         * Default is no decoration; FlowCoverTask overrides it to add status.
         */
        void decorate(MXCoverView.FlowCover borders) {
            // no decorate
        }
    }

    /** The binder's cover: the flow cover for a flow, else its cover, peer or member avatars. */
    public static void showFlowCoverAuto(MXCoverView view, UserBinder userBinder) {
        // No presence user is passed, so avatar cases draw no presence indicator.
        showBinderCover(view, userBinder);
    }

    /**
     * Delegates with the presence user, which also suppresses the social badge on relation
     * binders.
     */
    public static void showFlowCoverWithOwner(MXCoverView view, UserBinder userBinder, User presenceUser) {
        showBinderCoverFor(view, userBinder, presenceUser);
    }

    /**
     * Delegates unchanged; flow, AI, cover, local, inbox and relation checks run in that order.
     */
    public static void showChannelCover(MXCoverView view, Board board) {
        showBoardCover(view, board);
    }

    /**
     * Delegates; only the first three ids are drawn and an empty array leaves the view as it is.
     */
    public static void loadResources(@NonNull MXCoverView view, @NonNull int[] resRids) {
        showResourceIcons(view, resRids);
    }

    /** Up to three avatars. */
    @SuppressWarnings("unchecked")
    public static void showTopThreeAvatars(MXCoverView view, List<? extends User> users) {
        // The cast only changes the element type for the call; the list is read, not modified, and
        // at most its first three entries are drawn.
        showAvatarList(view, (List<User>) users);
    }

    /**
     * Delegates; showStatus adds the user's own presence indicator.
     */
    public static void loadMemberAvatar(MXCoverView view, User user, boolean showStatus) {
        showUserAvatarFor(view, user, showStatus);
    }

    /**
     * Delegates; isArchived draws the avatar dimmed.
     */
    public static void loadUserCover(MXCoverView view, User user, boolean showStatus, boolean isArchived) {
        showUserAvatarWithFlags(view, user, showStatus, isArchived);
    }

    /**
     * Delegates to showClientCover: group type 20 draws the group avatar, other types a numbered
     * team icon.
     */
    public static void loadTeamAvatar(@NonNull MXCoverView view, @NonNull UserTeam team) {
        showClientCover(view, team);
    }

    /**
     * Same delegation as loadTeamAvatar, with the same group-type rule.
     */
    public static void loadTeamCover(@NonNull MXCoverView view, @NonNull UserTeam team) {
        showClientCover(view, team);
    }

    /** A workflow role: its role avatar, else the role placeholder. */
    public static void loadRoleCover(MXCoverView view, User role) {
        // A null role also gets the placeholder without any lookup.
        showUserCover(view, role);
    }
}
