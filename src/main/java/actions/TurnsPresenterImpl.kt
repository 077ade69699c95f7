/*
 * Drives the turns screen, showing your-turn and pending actions. setData chooses a
 * binder-specific interactor for a Board or an overview interactor for null, with this presenter
 * as the callback. That callback's onActions forwards the lists and paging flags to the view.
 * Other calls are delegated to the interactor, so setData must come first. Only the binder path
 * registers with the event bus, which lets events from the actions source refresh the view. A
 * separate BinderInteractor connection serves transaction loading.
 */
package actions

import actions.ActionsInteractor.ActionsCallback
import app.binder.BinderInteractor
import app.binder.ResultCallback2
import org.greenrobot.eventbus.Subscribe
import app.events2.EventBus
import app.events2.Payload
import app.model.Activity2
import app.model.Board
import app.model.Transaction
import app.update.SortOrder

class TurnsPresenterImpl : TurnsPresenter, ActionsCallback {
    private var dataSource: BinderInteractor? = null
    lateinit var mActionsInteractor: ActionsInteractor

    var view: TurnsView? = null
        private set
    override fun refreshTurns() {
        mActionsInteractor.refreshTurns()
    }

    override fun sortTurns(sortType: SortOrder) {
        mActionsInteractor.sortTurns(sortType)
    }
    override fun attachView(view: TurnsView?) {
        this.view = view
    }

    /**
     * Completed actions are not shown on this screen.
     */
    override fun onCompletedActions(completedActions: List<ActionEntity>, hasMore: Boolean) {

    }

    override fun detachView() {
        EventBus.unregister(this)
        dataSource?.disconnect()
        mActionsInteractor.clear()
    }

    override fun applyFilters(filters: IntArray?) {
        view?.ensureFloatView()
        // Passes true as the pending flag. The overlay shown first is hidden once the lists
        // arrive, and only hasCompleted is forwarded, so the view's paging flags fall back to
        // false.
        mActionsInteractor.loadActions(filters, true, object : ActionsCallback {
            override fun onCompletedActions(completedActions: List<ActionEntity>, hasMore: Boolean) {

            }

            override fun onActions(yourTurns: List<ActionEntity>,
                                   pendingActions: List<ActionEntity>,
                                   hasCompleted: Boolean, hasMorePending: Boolean, hasMoreYourTurn: Boolean) {
                view?.hideFloatingView()
                view?.showTurns(yourTurns, pendingActions, hasCompleted)
            }
        })

    }

    override fun destroy() {
        view = null
    }

    override fun onActions(yourTurns: List<ActionEntity>,
                           pendingActions: List<ActionEntity>,
                           hasCompleted: Boolean, hasMorePending: Boolean, hasMoreYourTurn: Boolean) {


        view?.showTurns(yourTurns, pendingActions, hasCompleted, hasMorePending, hasMoreYourTurn)



    }

    override fun filterByYourTurn(isYourTurn: Boolean) {
        mActionsInteractor.filterByYourTurn(isYourTurn)
    }

    override fun loadTransaction(transaction: Transaction?,
                                 callback: ResultCallback2<Activity2?>?) {
        // Keeps the connection when it already belongs to the transaction's object; otherwise it
        // replaces the connection and fetches that object before createBinder runs.
        if (dataSource == null || !dataSource!!.getBinderSettings().objectId.equals(transaction?.objectId)) {
            dataSource?.disconnect()
            dataSource = BinderInteractor().apply {
                setBinderCallbacks(null)
            }
            transaction?.objectId?.let {   dataSource?.fetchBinderById(it, null) }
        }
        if(transaction != null) {
            dataSource?.createBinder(transaction, callback)
        }

    }

    /**
     * Refreshes the view only for events whose extras carry REQUEST_FROM set to actions; events
     * without extras are ignored.
     */
    @Subscribe
    fun onSubscribeEvent(event: Payload) {
        val extras = event.extras
        if (extras != null) {
            val string = extras.getString("REQUEST_FROM")
            if (string == "actions") {
                view?.refreshFromEvent()
            }
        }
    }

    override fun setData(binder: Board?) {
        if (binder != null) {
            dataSource?.disconnect()
            // The old interactor is cleared only on this path; a null board replaces it without
            // clearing.
            if (::mActionsInteractor.isInitialized) mActionsInteractor.clear()
            dataSource = BinderInteractor().apply {
                setBinderCallbacks(null)
            }
            dataSource?.fetchBinderById(binder.id2, null)
            mActionsInteractor = BinderActionsInteractorImpl()
            (mActionsInteractor as BinderActionsInteractorImpl).loadBinderActions(binder, this)
            // Registered only for a Board, so only binder screens react to bus events.
            EventBus.register(this)
        } else {
            mActionsInteractor = OverviewActionsInteractorImpl()
            mActionsInteractor.loadBinderActions(binder, this)
        }
    }
    override fun sort(sortType: SortOrder) {
        mActionsInteractor.sort(sortType)
    }
}
