/*
 * Presenter for an ActionView over a UserBinder that also hears member changes.
 */
package app.conversation

import app.model.BoardUserGroup
import app.model.UserBinder
import app.mvp.Presenter

public interface MemberView :Presenter<ActionView, UserBinder>{
    fun onMemberChanged(member: BoardUserGroup?)
}
