/*
 * View for the turns screen, where refreshFromEvent is called when a matching bus event arrives.
 */
package actions

import app.mvp.MxView as BaseView

interface TurnsView : BaseView {
    fun showTurns(yourTurns: List<ActionEntity>,
                  pendingActions: List<ActionEntity>,
                  hasCompleted: Boolean, hasMorePending: Boolean = false, hasMoreYourTurn: Boolean = false)

    fun refreshFromEvent()
}
