/*
 * Drives the completed-actions screen. setData picks the interactor: a binder-specific one for a
 * Board, or an overview one for null. It registers this presenter as that interactor's callback,
 * so completed results reach the view. Refresh, paging and sorting are forwarded to that
 * interactor, so setData must run before them. A separate BinderInteractor connection is kept in
 * dataSource for binder lookups and transaction loading, and it is disconnected on detach.
 */
package actions

import actions.ActionsInteractor.ActionsCallback
import app.binder.BinderInteractor
import app.binder.BinderService
import app.binder.ResultCallback2
import app.model.Activity2
import app.model.Board
import app.model.Transaction
import app.update.SortOrder

class CompletedActionsPresenterImpl : CompletedActionsPresenter, ActionsCallback {
    private var dataSource: BinderService? = null
    lateinit var mActionsInteractor: ActionsInteractor

    var view: CompletedActionsView? = null
        private set
    override fun attachView(view: CompletedActionsView?) {
        this.view = view
    }

    override fun onCompletedActions(completedActions: List<ActionEntity>, hasMore: Boolean) {
        view?.showCompletedActions(completedActions, hasMore)
    }

    override fun detachView() {
        dataSource?.disconnect()
        mActionsInteractor.clear()
    }

    override fun applyFilters(filters: IntArray?) {
        view?.ensureFloatView()
        // Filtered loads use their own callback, so the loading overlay shown just before is
        // hidden once completed results arrive; false is passed as the pending flag.
        mActionsInteractor.loadActions(filters, false, object : ActionsCallback {
            override fun onCompletedActions(completedActions: List<ActionEntity>, hasMore: Boolean) {
                view?.hideFloatingView()
                view?.showCompletedActions(completedActions, hasMore)
            }

            override fun onActions(yourTurns: List<ActionEntity>,
                                   pendingActions: List<ActionEntity>,
                                   hasCompleted: Boolean, hasMorePending: Boolean, hasMoreYourTurn: Boolean) {
            }
        })


    }

    override fun destroy() {
        view = null
    }

    /**
     * Turn and pending lists are not shown on this screen.
     */
    override fun onActions(yourTurns: List<ActionEntity>,
                           pendingActions: List<ActionEntity>,
                           hasCompleted: Boolean, hasMorePending: Boolean, hasMoreYourTurn: Boolean) {

    }

    override fun loadTransaction(transaction: Transaction?,
                                 callback: ResultCallback2<Activity2?>?) {
        // Reuses the open connection only when it already belongs to the transaction's object;
        // otherwise the connection is replaced and that object fetched. With a null transaction
        // nothing is fetched or created.
        if (dataSource == null || !dataSource!!.getBinderSettings().objectId.equals(transaction?.objectId)) {
            dataSource?.disconnect()
            dataSource = BinderInteractor().apply {
                setBinderCallbacks(null)
            }
            transaction?.objectId?.let {    dataSource?.fetchBinderById(it, null) }
        }
        if (transaction != null) {
            dataSource?.createBinder(transaction, callback)
        }
    }

    override fun refresh() {
        mActionsInteractor.refresh()
    }

    override fun loadMore() {
        mActionsInteractor.loadMore()
    }

    override fun setData(binder: Board?) {
        // Clears the previous interactor, if one exists, before a new one takes its place.
        if (::mActionsInteractor.isInitialized) mActionsInteractor.clear()
        if (binder != null) {
            dataSource?.disconnect()
            dataSource = BinderInteractor().apply {
                setBinderCallbacks(null)
            }
            dataSource?.fetchBinderById(binder.id2, null)
            mActionsInteractor = BinderActionsInteractorImpl()
            (mActionsInteractor as BinderActionsInteractorImpl).loadBinderActions(binder, this)
        } else {
            mActionsInteractor = OverviewActionsInteractorImpl()
            mActionsInteractor.loadBinderActions(null, this)
        }
    }

    override fun sort(sortType: SortOrder) {
        mActionsInteractor.sort(sortType)
    }
}
