/*
 * Lists the calls the notification list fragment makes on its presenter: opening entries, looking
 * up relations and teams, and deleting or dismissing notifications. The data type is Nothing?, so
 * setData only takes null. bindScope is called before the view is attached.
 */
package notifications

import kotlinx.coroutines.CoroutineScope
import app.model.EntityBase
import app.model.UserNotification
import app.model.UserRelation
import app.model.UserTeam
import app.model.WorkflowStep
import app.mvp.Presenter

interface NotificationsPresenter : Presenter<NotificationsView, Nothing?> {

    fun openWorkflowStep(workflowStep: WorkflowStep, userNotification: UserNotification?)

    fun bindScope(scope: CoroutineScope)

    fun findRelation(userId: String): UserRelation?

    fun findTeam(userNotification: UserNotification, scope: CoroutineScope): UserTeam?

    fun openNotification(userNotification: UserNotification)

    fun deleteNotification(userNotification: UserNotification)

    fun openBaseObject(baseObject: EntityBase?, userNotification: UserNotification?)

    fun dismissAll()

    /**
     * The fragment calls this from onDestroyView only when it was not rebuilt from saved state.
     */
    fun onViewDetached()
}
