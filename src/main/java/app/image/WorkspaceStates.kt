/*
 * Derives workspace states from a UserBinder's flags and the current profile's permission. For an
 * idle workspace owned by a permitted user, isActionAllowed holds when it is not archived and
 * isPendingUpgrade holds when it is. isReadyToSync holds in both of those cases.
 */
package app.image

import app.binder.MyProfileInteractorImpl
import app.model.UserBinder

object WorkspaceStates {

    @JvmStatic
    fun isIdle(workspace: UserBinder): Boolean {
        // Idle means that none of the inbox, Sr and local flags is set; the other checks build on
        // this.
        return !workspace.isInbox && !workspace.isSr && !workspace.isLocal
    }

    @JvmStatic
    fun isActionAllowed(workspace: UserBinder): Boolean {
        val isOwner = workspace.isOwner
        val isAllowed = MyProfileInteractorImpl.getInstance().permissions.isAllowed
        val isArchive = workspace.isArchive
        return isOwner && isAllowed && !isArchive && isIdle(workspace)
    }

    @JvmStatic
    fun isPendingUpgrade(workspace: UserBinder): Boolean {
        if (!workspace.isInbox && !workspace.isSr && !workspace.isLocal) {
            val isOwner = workspace.isOwner
            val isAllowed = MyProfileInteractorImpl.getInstance().permissions.isAllowed
            val isArchive = workspace.isArchive
            return isOwner && isAllowed && isArchive
        }
        return false
    }

    @JvmStatic
    fun isReadyToSync(workspace: UserBinder): Boolean {
        return isIdle(workspace) && workspace.isOwner && MyProfileInteractorImpl.getInstance().permissions.isAllowed
    }
}
