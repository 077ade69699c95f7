/*
 * Permission checks that member screens use to decide which actions to offer. Each is a boolean
 * over member flags, board type and global feature switches; canEditMember also needs the board
 * manager to be connected, and hasSocialSuspendedTag reads the board's tags.
 */
package app.members

import app.binder.BinderInteractorImpl
import app.collab.MepCoreManager
import app.config.FeatureFlags
import app.image.BinderActionUtil
import app.image.BinderUtil
import app.meet.client.FeatureConfig
import app.model.Board
import app.model.BoardUserGroup
import com.belrazo.mepsdk.R

/**
 * Only social channels can carry the suspended tag, and it counts only when its value is exactly
 * the string 1.
 */
internal fun Board.hasSocialSuspendedTag(): Boolean {
    if (!BinderUtil.isSocialChannel(this)) {
        return false
    }
    val interactor = BinderInteractorImpl(this)
    return interactor.binder.tags.any { it.key == "API_BELRAZO_SOCIAL_SUSPENDED"
        && it.value == "1" }
}

internal fun BoardUserGroup.canApprovePending(
    binderObject: Board,
    hasPendingActions: Boolean): Boolean {
    // Short-circuits on hasPendingActions, so the board checks run only when something is pending.
    return hasPendingActions && BinderUtil.canSendInviteTo(binderObject) &&
        BinderActionUtil.canReassignAction(binderObject.owner, null, this, true)
}

internal fun BoardUserGroup.canEditMember(
    loginMember: BoardUserGroup,
    binderObject: Board,
    isViewerOrGuest: Boolean): Boolean {

    val mgr = MepCoreManager.getInstance()
    // Editing opens only for a signed-in member with inherited access, admin or owner-delegate
    // role; in the inner when the first matching board kind decides, so an inbox that is also a
    // board type follows the inbox rule.
    return mgr.boardManager.isConnected && when {
        loginMember.isInheritedAccess || loginMember.isAdmin || loginMember.isOwnerDelegate -> {
            // The target must not be inherited, deleted or the signed-in user. Example: an admin
            // from a team, on a board type, looking at an active org-type member gets false from
            // the board-type branch.
            !isInheritedAccess && !isBoardUserDeleted && !isMyself2 && when {
                binderObject.isInbox -> {
                    isAdmin && !(loginMember.isFromTeam && isOrgType && isActive)
                }
                binderObject.isRelation || BinderUtil.isChannelActive(binderObject) -> {
                    loginMember.isInheritedAccess && isViewerOrGuest
                }
                binderObject.isConversation -> {
                    false
                }
                binderObject.isBoardType -> {
                    loginMember.isAdmin && !(loginMember.isFromTeam && isOrgType && isActive)
                }
                BinderUtil.isPlainChat(binderObject) -> {
                    loginMember.isInheritedAccess || (loginMember.isAdmin && !(loginMember.isFromTeam && isOrgType && isActive))
                }
                else -> {
                    loginMember.isAdmin && !(loginMember.isFromTeam && isOrgType && isActive) && isAdmin
                }
            }
        }
        else -> {
            false
        }
    }
}

internal fun BoardUserGroup.canEditWorkflowMember(
    loginMember: BoardUserGroup,
    isWorkflow: Boolean,
    isProject: Boolean): Boolean {
    // Needs a workflow or project board and an inherited-access or admin viewer; unlike
    // canEditProjectMember, org-type and non-admin targets pass.
    return (isWorkflow || isProject) && (loginMember.isInheritedAccess || loginMember.isAdmin)
            && !isMyself2 && !isSuspended && !isBoardUserDeleted && !isGuest
}

internal fun BoardUserGroup.canEditProjectMember(
    loginMember: BoardUserGroup,
    isInactive: Boolean,
    isWorkflow: Boolean,
    isProject: Boolean): Boolean {
    return FeatureConfig.isMeetEnabled() && !isInactive && (isWorkflow || isProject) &&
            (loginMember.isInheritedAccess && loginMember.isAdmin) && !isMyself2 && isAdmin &&
            !isSuspended && !isBoardUserDeleted && !isOrgType && !isGuest
}

internal fun BoardUserGroup.canViewProfile(): Boolean {
    // Org-type entries always allow a profile, whatever the feature flag says.
    return isOrgType || (FeatureFlags.getInstance().isEnabled(R.bool.enable_user_profile_page)
            && !isMyself2 && !isSuspended && !isBoardUserDeleted && !isGuest)
}
