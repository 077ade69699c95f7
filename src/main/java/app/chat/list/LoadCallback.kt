/*
 * Callbacks for loaded user binders, for an error code with a message, and for completion.
 */
package app.chat.list

import app.model.UserBinder

interface LoadCallback {
    fun onUsersLoaded(userBinders: Collection<UserBinder>)
    fun onError4(code: Int, message: String)
    fun onFinished()
}
