/*
 * Contract the flows screen uses to start searches, rerun them and set archived mode.
 */
package app.actionitem

import app.mvp.Presenter

interface YourFlowsPresenter : Presenter<YourFlowsView, Void?> {
    fun filterFlows(keyWords: String, isLoadMore: Boolean)
    fun reloadSearch(keyWords: String)
    fun setArchivedMode(archivedMode: Boolean)
}
