/*
 * Keeps a list of board users whose requestingUserStatus is 10, sorted by sequence, and pushes it
 * to a UsersUpdateListener whenever repository events change it; it also sends add and remove
 * requests through BinderService. The repository listener receives events only between
 * registerListener and unregisterListener. Adding a user is a three-stage asynchronous chain: a
 * member-permission lookup, a share invitation, then a member update. The user id found by the
 * lookup is carried through a shared reference and returned at the end, and an error at any stage
 * goes straight to the caller's callback.
 */
package app.members

import app.binder.BinderService
import app.binder.ResultCallback2
import app.collab.RepositoryListener
import app.model.BizGroupMember
import app.model.BoardUserGroup
import kotlin.jvm.internal.Ref

/**
 * @suppress
 * The presenter class to handle member updates.
 *
 */
class MemberPresenter(
    private val interactor: BinderService,
    private val listener: UsersUpdateListener
) {

    /**
     * Current filtered list, which each repository event rewrites or extends before notifying.
     */
    private val members = ArrayList<BoardUserGroup>()
    private val interactorListener = object : RepositoryListener<BoardUserGroup> {

        // Only users with status 10 are appended to the existing list, which is then re-sorted by
        // sequence. A batch with none of them notifies nothing.
        override fun onItemsCreated(users: Collection<BoardUserGroup>) {
            val newMembers = ArrayList<BoardUserGroup>()
            for (user in users) {
                if (user.requestingUserStatus == 10) {
                    newMembers.add(user)
                }
            }
            if (newMembers.isEmpty()) {
                return
            }
            members.addAll(newMembers)
            if (members.size > 1) {
                members.sortWith(UserIdComparator())
            }
            listener.onUsersChanged(members.toList())
        }

        // Replaces the whole list with the loaded batch, filtered and sorted by sequence, and
        // notifies even when the result is empty.
        override fun onItemsLoaded(users: Collection<BoardUserGroup>) {
            members.clear()
            val loadedMembers = users.toMutableList()
            loadedMembers.removeAll { it.requestingUserStatus != 10 }
            if (loadedMembers.size > 1) {
                loadedMembers.sortWith(UserNameComparator())
            }
            members.addAll(loadedMembers)
            listener.onUsersChanged(members.toList())
        }

        override fun onItemsUpdated(users: Collection<BoardUserGroup>) {
            members.clear()
            // The event's own users are not read; the list is rebuilt from the interactor's
            // current requesting users.
            val updatedMembers = interactor.retrieveRequestingUsers()
            updatedMembers.removeAll { it.requestingUserStatus != 10 }
            if (updatedMembers.size > 1) {
                updatedMembers.sortWith(UserSortComparator())
            }
            members.addAll(updatedMembers)
            listener.onUsersChanged(members.toList())
        }

        override fun onItemsDeleted(users: Collection<BoardUserGroup>) {
            // Notifies only when at least one given user was in the list, and here the listener
            // receives the presenter's own list instead of a copy.
            if (members.removeAll(users)) {
                listener.onUsersChanged(members)
            }
        }

    }

    /**
     * Add a user to the board.
     *
     * @param user      user to be added
     * @param isClient  whether the user is a client.
     * @param callback  the result callback
     */
    fun addUser(user: BoardUserGroup, isClient: Boolean, callback: ResultCallback2<String>) {
        // Shared holder: the lookup stage writes the group user's id into it, and the last stage
        // reads it back as the result.
        val userId = Ref.ObjectRef<String>()
        userId.element = ""

        // 3. Callback to return the user id.
        val userIdCallback = UserIdResultCallback(callback, userId)
        // 2. After the invitation, update the member role.
        val inviteCallback = InviteResultCallback(
            this,
            user,
            userIdCallback,
            callback
        )
        // 1. Get the group user, then invite it.
        val groupCallback = GroupUserLookupCallback(userId, callback, this, inviteCallback, user)

        // Starts stage 1, whose result reaches GroupUserLookupCallback.
        interactor.updateMemberPermission(user, isClient, groupCallback)
    }

    /**
     * Remove a user from the board.
     *
     * @param user      user to be removed
     * @param callback  the result callback
     */
    fun removeUser(user: BoardUserGroup, callback: ResultCallback2<Void>) {
        // Removal is a single updateMember call with 30 and false, and its outcome is reported
        // straight to the caller.
        interactor.updateMember(user, 30, false, callback)
    }

    /**
     * Register listener.
     */
    fun registerListener() {
        interactor.addMemberListener(interactorListener)
    }

    /**
     * Unregister listener.
     */
    fun unregisterListener() {
        interactor.removeMemberListener(interactorListener)
    }

    companion object

    /**
     * All three comparators order users by sequence alone, in ascending order.
     */
    private class UserIdComparator : Comparator<BoardUserGroup> {

        override fun compare(lhs: BoardUserGroup, rhs: BoardUserGroup): Int {
            return compareValues(lhs.sequence, rhs.sequence)
        }

    }

    private class UserSortComparator : Comparator<BoardUserGroup> {

        override fun compare(lhs: BoardUserGroup, rhs: BoardUserGroup): Int {
            return compareValues(lhs.sequence, rhs.sequence)
        }

    }

    private class UserNameComparator : Comparator<BoardUserGroup> {

        override fun compare(lhs: BoardUserGroup, rhs: BoardUserGroup): Int {
            return compareValues(lhs.sequence, rhs.sequence)
        }

    }

    /**
     * Last stage: on success it returns the id stored by the lookup stage.
     */
    private class UserIdResultCallback(
        private val callback: ResultCallback2<String>,
        private val userId: Ref.ObjectRef<String>
    ) : ResultCallback2<Void> {

        override fun onResult(result: Void?) {
            callback.onResult(userId.element)
        }

        override fun onError(errorCode: Int, message: String?) {
            callback.onError(errorCode, message)
        }

    }

    private class InviteResultCallback(
        private val presenter: MemberPresenter,
        private val user: BoardUserGroup,
        private val userIdCallback: ResultCallback2<Void>,
        private val callback: ResultCallback2<String>
    ) : ResultCallback2<Void> {

        /**
         * Second stage: after the share succeeds, it updates the member with 20 and true and
         * finishes in UserIdResultCallback.
         */
        override fun onResult(result: Void?) {
            // sync the permission
            presenter.interactor.updateMember(user, 20, true, userIdCallback)
        }

        override fun onError(errorCode: Int, message: String?) {
            callback.onError(errorCode, message)
        }

    }

    private class GroupUserLookupCallback(
        private val userId: Ref.ObjectRef<String>,
        private val callback: ResultCallback2<String>,
        private val presenter: MemberPresenter,
        private val inviteCallback: ResultCallback2<Void>,
        private val user: BoardUserGroup
    ) : ResultCallback2<BizGroupMember> {

        /**
         * First stage: records the id before checking it. A deactivated group user is rejected
         * with code 2407241 and no share is sent; otherwise the user is shared with that single
         * id.
         */
        override fun onResult(groupUser: BizGroupMember) {
            userId.element = groupUser.userId
            if (groupUser.isDisabled) {
                callback.onError(2407241, "group user is deactivated")
            } else {
                // invite the user
                presenter.interactor.shareWithUsers(
                    listOf(userId.element),
                    false,
                    false,
                    false,
                    inviteCallback
                )
            }
        }

        override fun onError(errorCode: Int, message: String?) {
            // On a 404 lookup error, a user that has a userId first gets an updateMember call with
            // 0 and no callback, and the error is still reported either way.
            if (errorCode == 404) {
                if (!user.userId.isNullOrEmpty()) {
                    presenter.interactor.updateMember(
                        user,
                        0,
                        true,
                        null
                    )
                }
            }
            callback.onError(errorCode, message)
        }

    }

}
