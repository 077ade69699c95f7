/*
 * Implemented by BinderWorkflowStepInteractor, where attach must precede subscribeActivities2 and
 * stop cancels the subscription.
 */
package app.binder

import app.model.Feed2
import app.model.WorkflowStep

interface WorkflowStepInteractor {
    fun stop()
    fun attach(step: WorkflowStep?, callback: FeedListener)
    fun subscribeActivities2(resultCallback: ResultCallback2<List<Feed2>>?)
}
