/*
 * Renders one workspace member row for either a team or a user. bind first works out the viewer's
 * own membership and the binder's type flags, then fills the avatar, title, subtitle, badges and
 * dimming for the matching branch. Next, bindLabel shows the not-joined label with an optional
 * resend popup. Permission checks on the member decide which more-menu entries exist and whether
 * the more button appears, and chosen entries are routed to MemberActionListener. Because rows are
 * recycled, the branches reassign the visibility and alpha of the views they use.
 */
package app.members

import android.content.Context
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.binder.MyProfileInteractorImpl
import app.common.MeetUiUtil
import app.collab.MepCoreManager
import app.image.BinderUtil
import app.image.UserNames
import app.meet.client.FeatureConfig
import app.model.Board
import app.model.BoardUserGroup

import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView

import com.google.android.material.dialog.MaterialAlertDialogBuilder

class MemberViewHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_workspace_member_table_member, parent, false)
    ) {

    private val clLeftContent: View = itemView.findViewById(R.id.cl_left_content)
    private val cvAvatar: MXCoverView = itemView.findViewById(R.id.cv_avatar)
    /**
     * Badge shown for teams whose membership type is enabled by MeetUiUtil, and for users who are
     * presenting.
     */
    private val ivNewFeatureTag: View = itemView.findViewById(R.id.iv_ext_badge)
    private val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
    private val tvIsYou: View = itemView.findViewById(R.id.tv_you)
    private val ivOwner: View = itemView.findViewById(R.id.iv_owner)
    private val tvSubtitle: TextView = itemView.findViewById(R.id.tv_subtitle)
    private val llLabel: View = itemView.findViewById(R.id.ll_label)
    private val ivLabelArrow: View = itemView.findViewById(R.id.iv_label_arrow)
    private val ivMore: ImageView = itemView.findViewById(R.id.iv_more)

    fun bind(
        ctx: Context,
        member: BoardUserGroup,
        binderObject: Board,
        isViewerOrGuest: Boolean, // if the user role is Viewer or Guest
        hasPendingActions: Boolean, // if the user has any action item assigned
        listener: MemberActionListener?,
    ) {
        // With no board user for the viewer, an empty BoardUserGroup stands in, so the permission
        // checks below still get a non-null object.
        val self = binderObject.getSelfBoardUser() ?: BoardUserGroup()
        val isChannelSendBlocked = BinderUtil.isChannelSendBlocked(binderObject)
        val isBoardType = binderObject.isBoardType
        // Plain-chat status is only checked for binders that are not board type, so a board is
        // never treated as plain chat.
        val isPlainChat = !isBoardType && BinderUtil.isPlainChat(binderObject)
        // show / hide components
        ivOwner.setOnClickListener {
            // Tapping the owner icon always opens this dialog; whether the icon is visible at all
            // is decided in each branch below.
            MaterialAlertDialogBuilder(ctx)
                .setTitle(R.string.Workspace_owner)
                .setMessage(R.string.The_selected_member_is_the_owner_of_the_workspace)
                .setPositiveButton(R.string.Dismiss, null)
                .show()
        }

        // Org-type members are drawn as teams: chat cover, team name, and member count as the
        // subtitle.
        if (member.isOrgType()) {
            // is team
            CoverLoader.showChatCover(cvAvatar, member)
            tvTitle.text = member.teamName
            tvIsYou.visibility = View.GONE
            // A groupType of 20 picks the group_members_x plural, anything else x_Members;
            // membershipStatus is both the quantity and the format argument, so 3 picks the
            // "other" form with 3 inserted.
            tvSubtitle.text = ctx.resources.getQuantityString(
                if (member.membership.groupType == 20) {
                    R.plurals.group_members_x
                } else {
                    R.plurals.x_Members
                },
                member.membershipStatus,
                member.membershipStatus
            )
            ivNewFeatureTag.visibility =
                if (MeetUiUtil.isTypeEnabled(member.membership)) View.VISIBLE else View.GONE
            ivOwner.visibility = View.GONE
            // Reset to full opacity, since a recycled row may have been dimmed for a deleted user.
            clLeftContent.alpha = 1f

            val activeUsers = binderObject.getUsers(true)
            // The team shows as not joined when any active binder user who came from this team has
            // status 10.
            val isInvitedTgs = activeUsers.any {
                it.isFromTeam && it.teams.contains(member.groupId) &&
                        it.status == 10
            }
            // The resend popup on the label is offered only when canEditWorkflowMember allows it
            // for the viewer.
            bindLabel(
                ctx,
                member,
                isInvitedTgs,
                member.canEditWorkflowMember(self, isBoardType, isPlainChat),
                listener
            )
        } else {
            // is user
            if (binderObject.isInbox && member.isInheritedAndShared) {
                // it is me.
                CoverLoader.showMyAvatar(cvAvatar, true)
                // In an inbox, an inherited-and-shared member shows the signed-in user's own
                // avatar and name with the system-user subtitle; the owner icon is hidden only for
                // a guest viewer, and no label is shown.
                tvTitle.text = MepCoreManager.getInstance().userManager.currentUser.displayName
                tvIsYou.visibility = View.GONE
                tvSubtitle.setText(R.string.system_user)
                ivNewFeatureTag.visibility = View.GONE
                ivOwner.visibility =
                    if (self.isGuest) View.GONE else View.VISIBLE
                clLeftContent.alpha = 1f
                llLabel.visibility = View.GONE
            } else {
                // The simple avatar is used only with presence enabled and not limited to
                // out-of-office, and only for a member who is active and not a customer user.
                val asSimpleAvatar = FeatureConfig.isUserPresenceEnabled()
                            && !FeatureConfig.isShowOOOOnly()
                            && !member.isBoardUserDeleted
                            && !member.isDisabled
                            && !member.isCustomerUser

                CoverLoader.showUserAvatarFor(cvAvatar, member, asSimpleAvatar)

                val displayName = UserNames.getFallbackUserName(member)
                ivNewFeatureTag.visibility =
                    if (MeetUiUtil.isPresenting(member)) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                tvTitle.text = displayName
                tvIsYou.visibility = if (member.isMyself2) View.VISIBLE else View.GONE
                // Owners are members with inherited access who are neither deleted nor
                // deactivated, but the icon stays hidden in an inbox when the viewer is a guest.
                ivOwner.visibility =
                    if (member.isInheritedAccess && (!member.isBoardUserDeleted && !member.isDisabled)
                        && (!binderObject.isInbox || !self.isGuest)
                    ) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                // Deleted or deactivated members are shown at half opacity.
                clLeftContent.alpha =
                    if (!member.isBoardUserDeleted && !member.isDisabled) {
                        1f
                    } else {
                        0.5f
                    }
                // Only a member that is neither deactivated nor deleted shows a display id.
                tvSubtitle.text = when {
                    !member.isDisabled && !member.isBoardUserDeleted -> MeetUiUtil.getDisplayId(member)
                    // A member that is both deleted and deactivated matches this case first, so it
                    // reads User Deleted.
                    member.isBoardUserDeleted -> ctx.getString(R.string.User_Deleted)
                    else -> ctx.getString(R.string.User_Deactivated)
                }
                // The not-joined label needs an unrestricted viewer, a board or plain chat whose
                // sending is not blocked, an active member and a status of 10.
                val isInvited = !MyProfileInteractorImpl.getInstance()
                    .permissions.isRestricted &&
                            (isBoardType || isPlainChat) &&
                            !isChannelSendBlocked &&
                            !member.isDisabled &&
                            !member.isBoardUserDeleted &&
                            member.status == 10
                bindLabel(
                    ctx,
                    member,
                    isInvited,
                    member.canEditWorkflowMember(self, isBoardType, isPlainChat),
                    listener
                )
            }
        }

        // These flags are computed once per bind and captured by the popup lambda below, so the
        // menu matches the state at bind time.
        val enableViewProfile = member.canViewProfile()
        val enableViewTeamMembers = member.isOrgType
        val enableTransOwnership =
            member.canEditProjectMember(self, isChannelSendBlocked, isBoardType, isPlainChat)
        val enableReassignAction = member.canApprovePending(binderObject, hasPendingActions)
        val enableRemoveMember =
            member.canEditMember(self, binderObject, isViewerOrGuest)
        // The more button is hidden for a restricted viewer, a send-blocked channel, a binder with
        // the social-suspended tag, a member for whom no profile, ownership, reassign or remove
        // action applies, or when there is no listener.
        ivMore.visibility =
            if (MyProfileInteractorImpl.getInstance()
                    .permissions.isRestricted || isChannelSendBlocked ||
                binderObject.hasSocialSuspendedTag() || (
                        !enableViewProfile &&
                                !enableTransOwnership &&
                                !enableReassignAction &&
                                !enableRemoveMember
                        ) || listener == null
            ) {
                View.GONE
            } else {
                View.VISIBLE
            }

        // Without a listener there is nothing to call back, so no click handlers are installed
        // below.
        if (listener == null) return

        // set listeners
        ivMore.setOnClickListener { v ->
            val popupMenu = PopupMenu(ctx, v)
            // The popup is rebuilt on each tap and gets only the entries whose flags allow them.
            if (enableViewProfile) {
                popupMenu.menu.add(0, POPUP_ITEM_ID_VIEW_PROFILE, 0, R.string.View_Profile)
            }
            if (enableViewTeamMembers) {
                popupMenu.menu.add(
                    0, POPUP_ITEM_ID_VIEW_TEAM_MEMBERS, 0,
                    if (member.membership.isClientTeam) {
                        // Client teams label this entry View Clients; other teams label it View
                        // Members.
                        R.string.View_Clients
                    } else {
                        R.string.View_Members
                    }
                )
            }
            if (enableReassignAction) {
                popupMenu.menu.add(0, POPUP_ITEM_ID_REASSIGN_ACTIONS, 0, R.string.Reassign_Actions)
            }
            if (enableTransOwnership) {
                popupMenu.menu.add(0, POPUP_ITEM_ID_TRANS_OWNERSHIP, 0, R.string.Transfer_Ownership)
            }
            if (enableRemoveMember) {
                val item = popupMenu.menu.add(0, POPUP_ITEM_ID_REMOVE_MEMBER, 0, R.string.Remove_From_Workspace)
                // The remove entry's title is rewrapped as a SpannableString with a colorNegative
                // span over its whole length, so it is drawn in the negative color.
                val title = SpannableString(item.title.toString())
                val red = ForegroundColorSpan(ContextCompat.getColor(ctx, R.color.colorNegative))
                title.setSpan(red, 0, title.length, 0)
                item.title = title
            }
            popupMenu.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    POPUP_ITEM_ID_VIEW_PROFILE -> {
                        listener.onViewProfile(member)
                    }
                    POPUP_ITEM_ID_REASSIGN_ACTIONS -> {
                        listener.onReassignActions(member)
                    }
                    POPUP_ITEM_ID_TRANS_OWNERSHIP -> {
                        listener.onTransferOwnership(member)
                    }
                    POPUP_ITEM_ID_REMOVE_MEMBER -> {
                        listener.onRemoveFromWorkspace(member)
                    }
                    POPUP_ITEM_ID_VIEW_TEAM_MEMBERS -> {
                        listener.onViewMembers(member)
                    }
                }
                // Returning true marks the click as handled, whichever entry was chosen.
                true
            }
            popupMenu.show()
        }

        // A row tap opens the profile only when allowed; otherwise the listener is cleared, so a
        // recycled row does not keep an earlier handler.
        if (enableViewProfile) {
            itemView.setOnClickListener { listener.onViewProfile(member) }
        } else {
            itemView.setOnClickListener(null)
        }
    }

    private fun bindLabel(
        ctx: Context,
        member: BoardUserGroup,
        showNotJoined: Boolean,
        canResendInvitation: Boolean,
        listener: MemberActionListener?
    ) {
        // The label is shown only for a not-joined member; its background alpha is 20 out of 255,
        // leaving it nearly transparent.
        llLabel.visibility = if (showNotJoined) View.VISIBLE else View.GONE
        llLabel.background.alpha = 20
        // The arrow and resend popup need both the permission and a listener; otherwise the arrow
        // hides and any old click handler is removed.
        if (canResendInvitation && listener != null) {
            ivLabelArrow.visibility = View.VISIBLE
            llLabel.setOnClickListener { v ->
                val popupMenu = PopupMenu(ctx, v)
                popupMenu.menu.add(0, POPUP_ITEM_ID_RESEND_INVITATION, 0, R.string.Resend_Invitation)
                // The popup has only the resend entry, so the handler does not look at the item
                // id.
                popupMenu.setOnMenuItemClickListener { item ->
                    listener.onResendInvitation(member)
                    true
                }
                popupMenu.show()
            }
        } else {
            ivLabelArrow.visibility = View.GONE
            llLabel.setOnClickListener(null)
        }
    }

    companion object {
        /**
         * These ids tell popup entries apart in the click handlers; the resend id is used only by
         * the label popup.
         */
        private const val POPUP_ITEM_ID_RESEND_INVITATION = 1
        private const val POPUP_ITEM_ID_VIEW_PROFILE = 2
        private const val POPUP_ITEM_ID_REASSIGN_ACTIONS = 3
        private const val POPUP_ITEM_ID_TRANS_OWNERSHIP = 4
        private const val POPUP_ITEM_ID_REMOVE_MEMBER = 5
        private const val POPUP_ITEM_ID_VIEW_TEAM_MEMBERS = 6
    }
}
