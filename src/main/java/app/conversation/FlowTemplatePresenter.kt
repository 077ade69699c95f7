/*
 * Loads a flow template binder and pushes its workflow to a WorkflowView. setData registers this
 * presenter on the event bus and adds binder callbacks, and attachView starts loading the content.
 * Once the binder is up to date, or its thumbnail changes, loadWorkflow reads the workflow from
 * the binder settings, shows it, and registers for state changes. setData must come before
 * attachView, or nothing loads; detachView disconnects and unregisters, and destroy drops the
 * view.
 */
package app.conversation

import app.binder.BinderService
import app.binder.BinderInteractor
import app.binder.BinderWorkflowInteractor
import events.EventBusUtil
import app.events2.Payload
import app.model.UserBinder
import app.model.Workflow
import app.mvp.Presenter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class FlowTemplatePresenter : Presenter<WorkflowView, UserBinder>, BinderService.BinderStateListener {
    private var view: WorkflowView? = null
    private var data: UserBinder? = null
    private var manager: BinderInteractor = BinderInteractor()
    private var helper: BinderWorkflowInteractor = BinderWorkflowInteractor()
    private var workflow: Workflow? = null

    /**
     * Each call registers on the event bus and adds a new callback.
     */
    override fun setData(data: UserBinder?) {
        EventBusUtil.register(this)
        this.data = data
        manager.addBinderCallbacks(object : BinderService.BinderEventListener {
            override fun onError2(code: Int, message: String?) {
                view?.showError(code, message)
            }

            override fun onUpToDate(upToDate: Boolean) {
                if (upToDate) {
                    loadWorkflow()
                }
            }

            override fun onBinderDeleted() {
                // A deleted binder is reported as error code 404.
                view?.showError(404, "flow template is deleted")
            }

            override fun onThumbnailUpdated() {
                loadWorkflow()
            }
        }, null)
    }

    override fun attachView(view: WorkflowView?) {
        this.view = view

        // Nothing loads when setData was not given a binder.
        data?.let { manager.loadContent(it, null) }
    }

    override fun onReady() {
        view?.onRefreshDone()
    }

    /**
     * Keeps the view reference; only destroy clears it.
     */
    override fun detachView() {
        manager.disconnect()
        EventBusUtil.unregister(this)
    }

    override fun destroy() {
        view = null
    }

    @Subscribe
    fun onSubscribeEvent(event: Payload) {
        when (event.type) {
            220 -> {
                // Event 220 carries a collection of binders. The workflow is shown again only when
                // that collection contains this binder, the binder is a user board, and a view is
                // attached.
                if ((event.data as Collection<UserBinder>).contains(data) && data!!.isUserBoard && view != null) {
                    view?.showWorkflow(workflow!!)
                }
            }
        }
    }

    override fun onUpdated() {
        // Posts event 221 before showing the stored workflow again.
        EventBus.getDefault().post(Payload(221))

        view?.showWorkflow(workflow!!)
    }

    override fun onClosed() {
    }

    /**
     * Does nothing when the binder has no settings or no workflow. Each successful load adds this
     * presenter as a state listener again and then calls reset.
     */
    private fun loadWorkflow() {
        val settings = manager.binderSettings
        settings?.workflow?.let {
            workflow = it
            view?.showWorkflow(it)
            helper.init(it, null)
            manager.addStateListener(this)
            manager.reset()
        }
    }
}
