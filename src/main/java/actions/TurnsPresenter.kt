/*
 * Presenter contract for the turns screen, bound to a Board. Besides filtering and sorting, it can
 * refresh turns, sort turns and restrict the list to your turns.
 */
package actions

import app.binder.ResultCallback2
import app.model.Activity2
import app.model.Board
import app.model.Transaction
import app.mvp.Presenter
import app.update.SortOrder

interface TurnsPresenter : Presenter<TurnsView, Board> {
    fun refreshTurns()
    fun sortTurns(sortType: SortOrder)
    fun applyFilters(filters: IntArray?)
    fun filterByYourTurn(isYourTurn: Boolean)
    fun loadTransaction(transaction: Transaction?,
                        callback: ResultCallback2<Activity2?>?)

    fun sort(sortType: SortOrder)
}
