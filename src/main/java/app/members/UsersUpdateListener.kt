package app.members

import app.model.BoardUserGroup

/**
 * Interface defines update callback for users.
 *
 */
interface UsersUpdateListener {

    /**
     * Triggered when users data changed.
     *
     * @param users     a list of updated users.
     */
    fun onUsersChanged(users: List<BoardUserGroup>)

}
