/*
 * Presenter contract for the completed-actions screen, bound to a Board, adding filtering, paging,
 * sorting and opening a transaction's activity.
 */
package actions

import app.binder.ResultCallback2
import app.model.Activity2
import app.model.Board
import app.model.Transaction
import app.mvp.Presenter
import app.update.SortOrder

interface CompletedActionsPresenter : Presenter<CompletedActionsView, Board> {
    fun applyFilters(filters: IntArray?)
    fun loadTransaction(transaction: Transaction?, callback: ResultCallback2<Activity2?>?)
    fun refresh()
    fun loadMore()
    fun sort(sortType: SortOrder)
}
