/*
 * Callbacks the presenter uses to deliver search results, schedule searches and push list changes.
 */
package app.actionitem

import app.mvp.MxView
import app.model.UserBinder

interface YourFlowsView : MxView {
    fun showFlows(flows: List<UserBinder>?, flowMembers: List<UserBinder>)
    fun scheduleSearch()
    fun updateFlows(flows: Collection<UserBinder>)
}
