package app.conversation

import app.binder.BinderInteractor
import app.binder.BinderService
import app.model.UserBinder
import com.belrazo.util.Log

/**
 * The flow welcome screen's presenter (FlowWelcomeActivity): subscribes to the flow's workspace and
 * shows its workflow once the workspace is loaded, and again whenever it changes. A deleted
 * workspace is reported as error 404, like the flow screens do.
 */
class WorkflowPresenter {

    private var view: WorkflowView? = null
    private var binder: UserBinder? = null
    private val binderSync = BinderInteractor()

    private val binderListener = object : BinderService.BinderEventListener {
        override fun onUpToDate(updated: Boolean) {
            if (updated) {
                showWorkflow()
            }
        }

        override fun onBinderUpdated() {
            showWorkflow()
        }

        override fun onBinderDeleted() {
            view?.showError(404, "flow template is deleted")
        }

        override fun onLoadFailed(errorCode: Int, errorMessage: String?) {
            view?.showError(errorCode, errorMessage)
        }

        override fun onError2(errorCode: Int, errorMessage: String?) {
            view?.showError(errorCode, errorMessage)
        }
    }

    /** The flow's workspace; read before setView loads it. */
    fun bindData(binder: UserBinder) {
        this.binder = binder
    }

    fun setView(view: WorkflowView) {
        this.view = view
        // removeBinderCallbacks sets the interactor's one event listener
        binderSync.removeBinderCallbacks(binderListener)
        binder?.let {
            binderSync.loadContent(it, null)
        }
    }

    private fun showWorkflow() {
        val workflow = binderSync.binderSettings?.workflow
        Log.d(TAG, "showWorkflow: {}", workflow)
        view?.showWorkflow(workflow)
    }

    fun detachView() {
        binderSync.reset()
        view = null
    }

    fun destroy() {
        view = null
    }

    companion object {
        private const val TAG = "WorkflowPresenter"
    }
}
