package app.members

import app.model.BoardUserGroup

/**
 * Interface defines callback for actions on a user.
 *
 */
interface UserActionListener {

    /**
     * Triggered when user added.
     *
     * @param user      user added.
     */
    fun onUserAdded(user: BoardUserGroup)

    /**
     * Triggered when user removed.
     *
     * @param user      user removed.
     */
    fun onUserRemoved(user: BoardUserGroup)

}
