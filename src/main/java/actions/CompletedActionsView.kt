/*
 * View for the completed-actions list, where hasMore tells whether paging may continue.
 */
package actions

import app.mvp.MxView as BaseView

interface CompletedActionsView : BaseView {
    fun showCompletedActions(completedActions: List<ActionEntity>, hasMore: Boolean)
}
