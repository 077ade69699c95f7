/*
 * Loads the user binders produced by a board's workflow and publishes them to observers as a
 * Resource list. A request posts REQUESTING, subscribes a fresh UserBindersInteractorImpl, then
 * immediately builds the list from the routing steps and posts it as COMPLETED. Interactor
 * callbacks rebuild and repost the same list whenever binders are loaded, or when an updated or
 * removed binder belongs to the workflow. The interactor is shared state: each request releases
 * the previous one, and onCleared releases the last.
 */
package board

import androidx.lifecycle.ViewModel
import app.binder.TransactionManager
import app.binder.UserBindersInteractorImpl
import app.chatdata.Resource
import app.collab.MepCoreManager
import app.model.Board
import app.model.UserBinder
import app.model.Workflow
import livedata.LiveEvent

class BoardViewModel : ViewModel() {
    private val bindersLiveData = LiveEvent<Resource<List<UserBinder>>>()
    private var requestJob: UserBindersInteractorImpl? = null

    fun getBinders(): LiveEvent<Resource<List<UserBinder>>> {
        return bindersLiveData
    }

    fun requestBinders(board: Board) {
        // The workflow is captured once here, so later callbacks keep filtering against this
        // snapshot rather than any newer board.workflow.
        val tempWorkflow = board.workflow
        var signerIds: List<String>? = null

        fun fetchAndFilterBinders(workflow: Workflow, board: Board) {
            // Only steps with status at least 10 and a non-empty output board id are kept, e.g.
            // steps (5,"a"), (12,"b"), (12,"") give just "b".
            val routingSteps = workflow.routingSteps.filter { it.status >= 10 && it.shadowFlowOutputBoardId.isNotEmpty() }
            // The ids are kept in the enclosing function's variable so the update and remove
            // callbacks can test against the latest set; until the first fetch it is null and
            // those callbacks do nothing.
            signerIds = routingSteps.map { it.shadowFlowOutputBoardId }
            val binders = arrayListOf<UserBinder>()
            signerIds?.let {
                for (signerId in it) {
                    // getUserBinder looks in the live binders first, then in the archive.
                    if(board.userBoard.isArchive) {
                        val it = MepCoreManager.getInstance().activityManager.getUserBinder(signerId)
                        it?.let { binder ->
                            binders.add(binder)
                        }
                    } else {
                        val it = MepCoreManager.getInstance().activityManager.getUserBinder(signerId)
                        it?.let { binder ->
                            binders.add(binder)
                        }
                    }
                }
            }
            // COMPLETED is posted even when no binder id resolves, giving observers an empty list
            // rather than no answer.
            bindersLiveData.postValue(Resource(binders, Resource.ResourceStatus.COMPLETED))
        }

        bindersLiveData.postValue(Resource(Resource.ResourceStatus.REQUESTING))
        val binderCallback = object: TransactionManager.ListCallback {
            override fun onTransactionsLoaded(userBinderList: MutableList<UserBinder>?) {
                // The loaded list itself is ignored; the result is always recomputed from the
                // workflow and the activity manager.
                fetchAndFilterBinders(tempWorkflow, board)
            }

            override fun onTransactionsUpdated(update: MutableList<UserBinder>?) {
                if (update != null) {
                    // is binder belong to board workflow
                    if (signerIds?.any { update.any {binder -> binder.boardId == it } } == true) {
                        fetchAndFilterBinders(tempWorkflow, board)
                    }
                }
            }

            override fun onTransactionsRemoved(removeList: MutableList<UserBinder>?) {
                if (removeList != null) {
                    // is binder belong to board workflow
                    if (signerIds?.any { removeList.any {binder -> binder.boardId == it } } == true) {
                        fetchAndFilterBinders(tempWorkflow, board)
                    }
                }
            }
        }
        // Any previous interactor is released before a new one replaces it; the last one is
        // released in onCleared.
        requestJob?.release()
        requestJob = UserBindersInteractorImpl()
        requestJob?.addListener(binderCallback)
        requestJob?.subscribe(true, null)
        // Runs without waiting for a load callback so observers get data at once; later callbacks
        // repost the rebuilt list.
        fetchAndFilterBinders(tempWorkflow, board)
    }

    override fun onCleared() {
        requestJob?.release()
        super.onCleared()
    }

}
