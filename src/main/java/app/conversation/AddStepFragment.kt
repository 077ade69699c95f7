/*
 * Shows a workflow's steps and milestones in one ordered list, fed by
 * WorkflowContract.WorkflowPresenter through the workflowView callbacks. onViewCreated creates the
 * presenter, gives it the binder taken from the arguments, and then attaches the view.
 * onDestroyView destroys and detaches that presenter, so its life matches the view's. A tap is
 * routed by mode and rights: add-step mode hands the picked step to BinderActionUtil, an editable
 * flow dispatches on step type to an editor activity, and otherwise a read-only preview opens. A
 * long press removes a step through the presenter, and open members let subclasses change
 * editability, assignees, empty state and error handling.
 */
package app.conversation

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chatdata.Resource
import com.talmelor.service.docusign.DocuSignUtil
import com.talmelor.service.docusign.NewEnvelopeActivity
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.pageview.sign.ESignActivity
import app.calendar3.MeetListViewModel
import app.model.Task2 as BinderTodo
import app.model.Transaction as BinderTransaction
import app.model.SignatureFile
import app.model.UserBinder
import app.model.Workflow
import app.model.WorkflowStep
import app.model.User
import app.model.WorkflowMilestone
import app.model.toStep
import app.image.BinderActionUtil
import app.image.UserNames
import app.image.WorkflowUtil
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.binder.ui.action.ActionDetailsFragment
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import parcel.ParcelUtils

open class AddStepFragment : Fragment() {

    /**
     * Set only in onViewCreated; anything that reads it earlier, such as isEditable or a click
     * handler, throws UninitializedPropertyAccessException.
     */
    private lateinit var presenter: WorkflowContract.WorkflowPresenter

    /**
     * Stays false in this class; subclasses may set it. It is passed to every editor, e-sign and
     * upload launch below.
     */
    protected var reopen = false

    /**
     * Defaults to the fragment's activity. createResultCallback reads this property rather than
     * activity, so a subclass can supply another host.
     */
    protected open val hostActivity: Activity?
        get() = activity

    /**
     * Calls refreshTodayMeets only when the resource's status is COMPLETED; every other status is
     * ignored.
     */
    class CompletedObserver(private val meetViewModel: MeetListViewModel) : (Resource<List<UserBinder>>) -> Unit {
        override fun invoke(listResource: Resource<List<UserBinder>>) {
            if (listResource.status == Resource.ResourceStatus.COMPLETED) {
                meetViewModel.refreshTodayMeets()
            }
        }

    }

    /**
     * Same check as CompletedObserver: only a COMPLETED resource refreshes today's meets.
     */
    class LoadedObserver(private val meetViewModel: MeetListViewModel) : (Resource<List<UserBinder>>) -> Unit {
        override fun invoke(listResource: Resource<List<UserBinder>>) {
            if (listResource.status == Resource.ResourceStatus.COMPLETED) {
                meetViewModel.refreshTodayMeets()
            }
        }

    }

    /**
     * Same check again: only a COMPLETED resource refreshes today's meets.
     */
    class ErrorObserver(private val meetViewModel: MeetListViewModel) : (Resource<List<UserBinder>>) -> Unit {
        override fun invoke(listResource: Resource<List<UserBinder>>) {
            if (listResource.status == Resource.ResourceStatus.COMPLETED) {
                meetViewModel.refreshTodayMeets()
            }
        }

    }

    /**
     * Orders binders by their effective start time, ascending: meetStartTime when positive, else
     * scheduledStartTime. Example: lhs has meetStartTime 0 and scheduledStartTime 500, rhs has
     * meetStartTime 300; 500 > 300 gives 1, so rhs sorts first.
     */
    class SortComparator : (UserBinder, UserBinder) -> Int {
        override fun invoke(lhs: UserBinder, rhs: UserBinder): Int {
            val lTime = if (lhs.meetStartTime > 0) lhs.meetStartTime else lhs.scheduledStartTime
            val rTime = if (rhs.meetStartTime > 0) rhs.meetStartTime else rhs.scheduledStartTime
            // Compares rather than subtracts, so the result is always -1, 0 or 1.
            return if (lTime == rTime) 0 else if (lTime > rTime) 1 else -1
        }

        companion object {
            /**
             * One shared instance; the comparator holds no state.
             */
            val instance = SortComparator()
        }
    }

    /**
     * Items count as the same when they are equal. Contents are always reported as different, so
     * DiffUtil rebinds every item it keeps.
     */
    class ItemDiffCallback : DiffUtil.ItemCallback<UserBinder>() {
        override fun areItemsTheSame(
            oldItem: UserBinder,
            newItem: UserBinder
        ): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(
            oldItem: UserBinder,
            newItem: UserBinder
        ): Boolean {
            return false
        }
    }

    /**
     * Base for holders that track a step's asynchronous action. statusView's tag must hold the id
     * of the transaction the holder currently shows, and subclasses supply the three hooks.
     */
    abstract inner class StepViewHolder(private val statusView: View) {

        protected abstract fun onActionSucceeded(step: WorkflowStep)

        protected abstract fun updateView()

        protected abstract fun onActionFailed(step: WorkflowStep)

        // Results for a transaction this holder no longer shows are ignored
        fun createResultCallback(step: WorkflowStep): (Boolean, BinderTransaction) -> Unit = { success, resultTransaction ->
            if (hostActivity != null) {
                // The result is handled only while a host activity exists and is not finishing.
                val activity = hostActivity
                if (activity == null || !activity.isFinishing) {
                    // The status view's tag holds the id of the transaction it shows; a
                    // recycled view with another tag ignores this result.
                    if (statusView.tag == resultTransaction.id) {
                        // On success the subclass records the result and then redraws. On failure
                        // only onActionFailed runs, and there is no redraw.
                        if (success) {
                            onActionSucceeded(step)
                            updateView()
                        } else {
                            onActionFailed(step)
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches on step.type. A type that is not listed does nothing.
     */
    private fun handleStep(workflow: Workflow, step: WorkflowStep) {
        when (step.type) {
            50 -> {
                // A null base object throws here. A mock base object has no real file yet, so the
                // upload screen opens.
                if (step.baseObject!!.isMock) {
                    openSignatureUpload(workflow, step)
                } else {
                    var file = step.baseObject as SignatureFile
                    // A real file with no pages takes the request path, which opens the same
                    // upload screen.
                    if (file.pages.isEmpty()) {
                        openSignatureRequest(workflow, step)
                    } else {
                        // The workflow binder id, step id and reopen flag reach ESignActivity as
                        // extra data.
                        val data = Bundle()
                        data.putString("workflow_binder_id", workflow.objectId)
                        data.putString("workflow_step_id", step.id)
                        data.putBoolean("esign_action_reopen", reopen)

                        startActivity(ESignActivity.newIntentFull(requireActivity(), step.objectId,
                            step.baseObject as SignatureFile, null, null, 4,
                            true, data))
                    }
                }
            }
            60 -> {
                startActivity(
                    NewActionActivity.createEditTodoIntent(requireContext(), step.objectId, step.baseObject as BinderTodo, reopen)
                )
            }
            // A type 70 step's base object is cast to a transaction and opened as an envelope
            // action.
            70 -> startActivity(
                NewEnvelopeActivity.createActionIntent(requireContext(), step.objectId, step.baseObject as BinderTransaction)
            )
            // Steps backed by a transaction
            20, 30, 31, 40, 41, 73, 74, 75, 77 -> handleTransactionStep(
                workflow,
                step
            )
        }
    }

    /**
     * For a mock transaction of type 50 or 70, the empty-form flag is read from the real object,
     * which the presenter fetches asynchronously. The callback still opens the mock transaction,
     * together with the fetched flag. Other transactions open at once with their own flag.
     */
    private fun handleTransactionStep(workflow: Workflow, step: WorkflowStep) {
        val transaction = step.baseObject as BinderTransaction
        if (transaction.isMock && (transaction.type == 50 || transaction.type == 70)) {
            presenter.fetchTransactionObject(step, transaction) { realTransaction ->
                openTransactionStep(
                    transaction,
                    step,
                    reopen,
                    realTransaction.isEmptyForm
                )
            }
        } else {
            openTransactionStep(transaction, step, reopen, transaction.isEmptyForm)
        }
    }

    /**
     * Runs only from the callback of performRemoveStep. A type 70 step's transaction first goes to
     * handleTransaction, with a null first argument, before the presenter removes the step.
     */
    private fun completeStep(step: WorkflowStep) {
        if (step.type == 70) {
            DocuSignUtil.handleTransaction(null, step.baseObject as BinderTransaction)
        }
        presenter.removeStep(step)
    }

    /**
     * Delegates unchanged, so a pageless file and a mock file open the same screen.
     */
    private fun openSignatureRequest(workflow: Workflow, step: WorkflowStep) {
        openSignatureUpload(workflow, step)
    }

    /**
     * The step's file is chosen (uploaded) in the content library of e-sign steps (type 50), as
     * a form step that is still empty is.
     */
    private fun openSignatureUpload(workflow: Workflow, step: WorkflowStep) {
        val args = Bundle()
        args.putBoolean("arg_edit_action", true)
        args.putBoolean("arg_reopen_action", reopen)
        // The action type is fixed at 50 here and the last flag is false, unlike
        // openTransactionStep, which computes the type.
        BinderActionUtil.launchActionWithReassign(requireContext(), args, step, 50, false)
    }

    private fun openTransactionStep(
        transaction: BinderTransaction,
        step: WorkflowStep,
        reopen: Boolean,
        emptyFormType: Boolean
    ) {
        // A form or PDF form (types 50 / 70) that is still empty is picked in the content library
        // of its action type (20 / 77); every other step opens its action for editing.
        if ((transaction.type == 50 || transaction.type == 70) && emptyFormType) {
            val type = if (transaction.type == 50) 20 else 77
            val args = Bundle()
            args.putInt("arg_action_type", type)
            args.putBoolean("arg_edit_action", true)
            args.putBoolean("arg_reopen_action", reopen)
            BinderActionUtil.launchActionWithReassign(requireContext(), args, step, type, false)
            // Returning here keeps the edit intent below from also starting.
            return
        }
        // Every other case, including a form that already has content, opens the action editor
        // with reopen and false.
        startActivity(NewActionActivity.createEditActionIntent(requireContext(), step.objectId, transaction, reopen, false))
    }

    // The steps screen: the flow's steps and milestones in order (WorkflowPresenter). A tap opens a
    // step (edit when the flow can be edited, else its preview), a long press removes it; in
    // add-step mode ("arg_add_step_mode", AddNewStepActivity) a tap picks the step that the new step
    // of "arg_action_type" follows.

    private lateinit var stepsView: RecyclerView
    private lateinit var emptyView: TextView
    /**
     * Created once with the fragment, so it outlives view recreation; each new RecyclerView in
     * onViewCreated reattaches to it.
     */
    private val stepsAdapter = StepsAdapter()

    /**
     * False when there are no arguments or the key is absent.
     */
    private val isAddStepMode: Boolean
        get() = arguments?.getBoolean("arg_add_step_mode", false) ?: false

    /**
     * Presenter callbacks. Error callbacks go through onLoadError, deletions close the page, and
     * the other status callbacks only log.
     */
    private val workflowView = object : WorkflowContract.WorkflowView {
        override fun showWorkflowData(milestones: List<WorkflowMilestone>, steps: List<WorkflowStep?>, scrollTo: Boolean) {
            // Milestones are listed among the steps by order number, as read-only rows.
            val items = steps.filterNotNull() + milestones.map { it.toStep() }
            // sortedBy is stable, and steps come before milestones in items, so a step and a
            // milestone with equal order numbers keep that order. Example: steps 1 and 3 with
            // milestone 2 give step 1, milestone, step 3.
            stepsAdapter.setSteps(items.sortedBy { it.orderNumber })
            updateEmptyView()
            // Scrolls to the top, and only when asked and there is something to show.
            if (scrollTo && items.isNotEmpty()) {
                stepsView.scrollToPosition(0)
            }
        }

        // Loading only updates the empty view; the rows themselves arrive through
        // showWorkflowData.
        override fun onLoaded() {
            updateEmptyView()
        }

        override fun onTemplateDeleted() {
            closePage()
        }

        override fun onWorkflowDeleted() {
            closePage()
        }

        override fun showError(code: Int, message: String?) {
            onLoadError(code, message)
        }

        override fun showManualArchived(isManualArchived: Boolean) {
            Log.d(TAG, "showManualArchived: $isManualArchived")
        }

        // The forAllMembers and forAllInternals flags are ignored; the error is shown like a load
        // error.
        override fun showUnarchiveError(errorCode: Int, message: String, forAllMembers: Boolean, forAllInternals: Boolean) {
            onLoadError(errorCode, message)
        }

        override fun onUnarchiveSuccess() {
            Log.d(TAG, "onUnarchiveSuccess: ")
        }

        override fun onActivationError(errorCode: Int, message: String?) {
            onLoadError(errorCode, message)
        }

        // Goes through refresh(), so a subclass override applies here too.
        override fun refreshView() {
            refresh()
        }

        override fun showToast(message: String?) {
            // No toast appears when the fragment has no context or the message is null or empty.
            if (context != null && !message.isNullOrEmpty()) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }

        // Shows the spinner on the host activity; hideFloatingView dismisses it.
        override fun ensureFloatView() {
            ProgressHudManager.showSpinner(activity)
        }

        override fun hideFloatingView() {
            ProgressHudManager.dismiss2()
        }
    }

    /** The flow workspace (or template) whose steps are shown: the "UserBinderVO" argument. */
    private fun getUserBinder(): UserBinder? {
        // Returns null without arguments, and also when the parcel is missing or does not unwrap
        // to a UserBinderVO.
        val args = arguments ?: return null
        // API 33 and later use the typed getParcelable; older versions use the untyped, deprecated
        // form.
        val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            args.getParcelable("UserBinderVO", Parcelable::class.java)
        } else {
            @Suppress("DEPRECATION")
            args.getParcelable("UserBinderVO")
        }
        return ParcelUtils.unwrap<UserBinderVO?>(parcelable)?.toUserBinder()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_step, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        stepsView = view.findViewById(R.id.recyclerview)
        emptyView = view.findViewById(R.id.tv_empty)
        stepsView.layoutManager = LinearLayoutManager(requireContext())
        stepsView.adapter = stepsAdapter
        // A new presenter is made for each view, because onDestroyView destroyed the previous one.
        presenter = WorkflowContract.WorkflowPresenter()
        // Without a binder (a template preview opened with none) the list stays empty.
        getUserBinder()?.let { presenter.setData(it) }
        // Data is set before the view attaches, so the presenter has the binder when it attaches.
        presenter.attachView(workflowView)
        // Sets the empty view right away, before any data arrives.
        updateEmptyView()
    }

    override fun onDestroyView() {
        // Destroy comes before detach, and both run before the view is torn down by super.
        presenter.destroy()
        presenter.detachView()
        super.onDestroyView()
    }

    private fun updateEmptyView() {
        val empty = stepsAdapter.itemCount == 0
        // Both conditions are required; shouldShowBlankWorkspace is false in this class, so the
        // base fragment never shows the empty view.
        emptyView.visibility = if (empty && shouldShowBlankWorkspace()) View.VISIBLE else View.GONE
    }

    /** Redraws the steps (the presenter asks for it when the flow's actions or permissions change). */
    open fun refresh() {
        // Rebinds the rows the adapter already holds; new rows come only from showWorkflowData.
        stepsAdapter.notifyDataSetChanged()
    }

    /** Whether the steps open for editing and can be removed: who may edit the flow (WorkflowUtil). */
    open fun isEditable(): Boolean {
        return WorkflowUtil.canEditFlow(presenter.workflow)
    }

    /** Whether a flow without steps says it gives a blank workspace (a template does). */
    open fun shouldShowBlankWorkspace(): Boolean {
        return false
    }

    /** The assignees shown under a step: its assignees and its preparer (editor), roles left out. */
    open fun getStepAssignees(step: WorkflowStep): List<User> {
        return step.getAllAssignees(false, true)
    }

    /** A load error of the flow: its message is shown; the page stays open. */
    open fun onLoadError(code: Int, message: String?) {
        Log.w(TAG, "onLoadError: code=$code, message=$message")
        // Sent through workflowView.showToast so that its guard on context and empty messages
        // applies.
        workflowView.showToast(message)
    }

    /** Called with the preview's arguments before a step's preview opens. */
    open fun onPrepareStepPreview(step: WorkflowStep, args: Bundle?) {
    }

    /** Closes this page: pops it when it was pushed on the back stack, else finishes its activity. */
    protected fun closePage() {
        // When not added there is no usable fragment manager (parentFragmentManager would throw),
        // so nothing happens.
        if (!isAdded) {
            return
        }
        if (parentFragmentManager.backStackEntryCount > 0) {
            parentFragmentManager.popBackStack()
        } else {
            activity?.finish()
        }
    }

    /**
     * Clicks are ignored until the presenter holds a workflow.
     */
    private fun onStepClicked(step: WorkflowStep, position: Int) {
        val workflow = presenter.workflow ?: return
        if (isAddStepMode) {
            // The new step follows the picked one (step_position 100, the default).
            val type = arguments?.getInt("arg_action_type", 0) ?: 0
            // The action type defaults to 0 when absent; the arguments, the picked step and 200
            // are passed on.
            BinderActionUtil.handleNextClick(requireActivity(), arguments, step, type, 200)
            return
        }
        if (step.isReadOnly) {
            // a milestone row
            return
        }
        // The editable check is evaluated on every tap, so a change in rights takes effect without
        // a reload.
        if (isEditable()) {
            handleStep(workflow, step)
        } else {
            openStepPreview(step, position)
        }
    }

    /**
     * Returns false, leaving the long press unconsumed, in add-step mode, on milestone rows,
     * before the workflow loads, or when the flow is not editable. It returns true once removal
     * starts; completeStep runs only from the removal callback.
     */
    private fun onStepLongClicked(step: WorkflowStep): Boolean {
        val workflow = presenter.workflow
        if (isAddStepMode || step.isReadOnly || workflow == null || !isEditable()) {
            return false
        }
        WorkflowContract.performRemoveStep(requireContext(), workflow, step) { completeStep(step) }
        return true
    }

    /** Opens the details of a step's action as a preview ("workflow_preview_type" 102, a step not started). */
    private fun openStepPreview(step: WorkflowStep, position: Int) {
        // A step whose base object is not a BinderTransaction opens no preview.
        val transaction = step.baseObject as? BinderTransaction ?: return
        // The transaction is copied into a VO so it can be wrapped and parceled into the
        // arguments.
        val vo = BinderTransactionVO()
        vo.copyFrom(transaction)
        val args = Bundle()
        args.putParcelable("BinderTransactionVO", ParcelUtils.wrap(vo))
        args.putString("binderId", step.objectId)
        args.putBoolean("show_toolbar", true)
        args.putBoolean("workflow_step_object_mock", true)
        args.putString("workflow_step_temp_binder_view_token", step.tmpBoardViewToken)
        args.putInt("workflow_preview_type", 102)
        args.putInt("workflow_step_position", position)
        // The hook receives the same Bundle that is launched, so changes it makes reach the
        // preview.
        onPrepareStepPreview(step, args)
        UIDeviceHelper.startStackActivityWithTag(requireActivity(), MXStackActivity::class.java,
            ActionDetailsFragment::class.java.name, args, "ActionDetailsFragment")
    }

    /**
     * An inner class, so its holders call the fragment's click handlers and getStepAssignees. The
     * list is only ever replaced as a whole.
     */
    private inner class StepsAdapter : RecyclerView.Adapter<StepsAdapter.Holder>() {
        private val steps = mutableListOf<WorkflowStep>()

        /**
         * Copies into the adapter's own list, so later changes to the caller's list do not show
         * through.
         */
        fun setSteps(newSteps: List<WorkflowStep>) {
            steps.clear()
            steps.addAll(newSteps)
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = steps.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_wps_step_view, parent, false))
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(steps[position], position)
        }

        inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val stepText: TextView = itemView.findViewById(R.id.tv_step)
            private val typeIcon: ImageView = itemView.findViewById(R.id.iv_type)
            private val titleText: TextView = itemView.findViewById(R.id.tv_action_title)
            private val typeText: TextView = itemView.findViewById(R.id.tv_action_type)
            private val dividerBelow: View = itemView.findViewById(R.id.divider_1)
            private val dividerAbove: View = itemView.findViewById(R.id.divider_2)

            fun bind(step: WorkflowStep, position: Int) {
                // The number shown is the position plus one, so milestone rows also take a number.
                // Example: with milestone 2 between two steps, the second step shows 3.
                stepText.text = (position + 1).toString()
                titleText.text = BinderActionUtil.getWorkflowStepName(step)
                // Milestone rows show no icon and no type text.
                if (step.isReadOnly) {
                    typeIcon.visibility = View.GONE
                    typeText.text = ""
                } else {
                    typeIcon.visibility = View.VISIBLE
                    typeIcon.setImageResource(BinderActionUtil.getActionIconForType(step.type, step.baseObject))
                    val names = getStepAssignees(step).joinToString(", ") { UserNames.getUserDisplayName(it) }
                    val type = BinderActionUtil.getStepTypeText(step, false)
                    // With no assignees only the type is shown; otherwise the text reads "Type ·
                    // A, B".
                    typeText.text = if (names.isEmpty()) type else "$type · $names"
                }
                // Only inner rows get both dividers; a single row shows neither.
                dividerAbove.visibility = if (position == 0) View.GONE else View.VISIBLE
                dividerBelow.visibility = if (position == itemCount - 1) View.GONE else View.VISIBLE
                // The listeners capture the step and position from this bind; notifyDataSetChanged
                // rebinds them after a change.
                itemView.setOnClickListener { onStepClicked(step, position) }
                itemView.setOnLongClickListener { onStepLongClicked(step) }
            }
        }
    }

    companion object {
        private const val TAG = "AddStepFragment"
    }

}
