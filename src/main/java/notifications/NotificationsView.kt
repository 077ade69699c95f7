/*
 * Lists the calls a presenter makes to push notification changes and error prompts into the list
 * screen. In the fragment, add, replace and remove refresh the empty view and the Dismiss All
 * button. updateNotifications only re-sorts the list, and each retry prompt reruns the action that
 * failed.
 */
package notifications

import app.model.Activity2
import app.model.EntityBase
import app.model.UserBinder
import app.model.UserNotification
import app.mvp.MxView

interface NotificationsView : MxView {

    fun updateNotifications(userNotifications: List<UserNotification>)

    fun addNotifications(userNotifications: MutableList<out UserNotification>, workspaces: MutableList<out UserBinder>)

    fun replaceNotifications(userNotifications: MutableList<out UserNotification>, workspaces: MutableList<out UserBinder>)

    fun showError(isNetWorkError: Boolean)

    /**
     * A null baseObject is allowed, and Retry then sends it through openBaseObject again.
     */
    fun showBaseObjectRetry(baseObject: EntityBase?, userNotification: UserNotification, isNetWorkError: Boolean)

    fun showNotificationRetry(userNotification: UserNotification, isNetWorkError: Boolean)

    fun showNoLongerExistsError(userNotification: UserNotification)

    /**
     * Open binder flow.
     *
     * @param binderFlow the binder flow.
     */
    fun openBinder(binderFlow: Activity2)

    fun openMeet(meet: UserBinder)

    fun removeNotifications(userNotifications: List<UserNotification?>)
}
