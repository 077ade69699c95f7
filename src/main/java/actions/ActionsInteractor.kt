/*
 * Declares the calls presenters use to load, filter, sort and page action lists. Results come back
 * through the nested callback.
 */
package actions

import app.model.Board
import app.update.SortOrder

interface ActionsInteractor {
    fun refreshTurns()
    fun sortTurns(sortType: SortOrder)
    
    fun clear()
    
    fun loadBinderActions(binder: Board?, callback: ActionsCallback)

    fun filterByYourTurn(isYourTurn: Boolean)

    fun loadActions(filters: IntArray?,
                    isPending: Boolean,
                    callback: ActionsCallback)

    fun refresh()

    fun loadMore()

    fun sort(sortType: SortOrder)
    /**
     * Completed actions arrive through one method, and your-turn and pending lists through the
     * other, with flags that tell whether more can be loaded.
     */
    interface ActionsCallback {
        fun onCompletedActions(completedActions: List<ActionEntity>, hasMore: Boolean)

        fun onActions(yourTurns: List<ActionEntity>,
                      pendingActions: List<ActionEntity>,
                      hasCompleted: Boolean, hasMorePending: Boolean = false, hasMoreYourTurn: Boolean = false)
    }
}
