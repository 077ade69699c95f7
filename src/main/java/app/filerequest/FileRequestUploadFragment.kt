/*
 * Screen for uploading files to one step of a transaction and then submitting them through that
 * step's action. onCreate rebuilds the transaction, the step and an optional action from the
 * fragment arguments. onViewCreated wires the toolbar, description, attachment list, submit button
 * and file selector to a view model shared across the activity, then loads the step's attachments.
 * The view model's commit state drives a spinner, finishing the activity, restoring the controls
 * after a failure, or a close dialog. Event bus events about the step, its workflow step or the
 * transaction show alerts and finish the activity; the fragment registers for them in
 * onViewCreated and unregisters in onDestroyView.
 */
package app.filerequest

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.action.ActionObjectSubscriber
import events.EventBusUtil
import app.events2.Payload
import app.image.BinderActionUtil
import app.model.Board
import app.model.Transaction
import app.model.WorkflowStep
import app.addfile.FileImportFragment
import com.belrazo.binder.ui.action.ActionAttachmentAdapter
import com.belrazo.binder.ui.action.ActionStatus
import com.belrazo.binder.ui.action.NewActionFragment
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.mepsdk.R
import theme.ThemeColors
import dialog.AlertDialogBuilder
import flow.Attachment
import org.json.JSONObject
import parcel.ParcelUtils
import app.events2.EventBus
import org.greenrobot.eventbus.Subscribe

class FileRequestUploadFragment : NewActionFragment<FileRequestViewModel>(), FileImportFragment.ItemActionListener {

    /**
     * Set only when the arguments carry "BinderTransactionVO"; the step lookup and onViewCreated
     * both read it, so it must be present.
     */
    private lateinit var binderTransaction: Transaction
    private lateinit var step: Transaction.Step
    /**
     * Stays null when no "action.mId" argument matches; onNextAction then returns without
     * submitting.
     */
    private var action: Transaction.StepAction? = null

    private lateinit var toolbar: Toolbar
    private lateinit var descriptionView: FlexibleRichTextView
    private lateinit var actionButton: Button
    private lateinit var submitButton: Button

    /**
     * Subscribed to the transaction at the end of onViewCreated and cleaned up in onDestroyView,
     * so its life matches the view's.
     */
    private var uploadController: ActionObjectSubscriber? = null

    /**
     * Re-read from the arguments on each access, defaulting to false, and passed to every
     * loadAttachments call.
     */
    private val showAllFilesArg: Boolean
        get() = requireArguments().getBoolean("arg_show_all_file", false)

    override fun getRequestFrom(): String = "FILE_REQUEST_ADD_FILE"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = requireArguments()

        if (args.containsKey("BinderTransactionVO")) {
            val bundle = requireArguments()
            // API 33 added a typed getParcelable; older levels fall back to the untyped overload
            // below.
            val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= 33) {
                bundle.getParcelable("BinderTransactionVO", Parcelable::class.java)
            } else {
                bundle.getParcelable<Parcelable>("BinderTransactionVO")
            }
            val entityVO = ParcelUtils.unwrap<BinderTransactionVO>(parcelable)
            binderTransaction = entityVO.toBinderTransaction()
        }

        if (args.containsKey("step.sequence")) {
            val sequence = args.getLong("step.sequence")
            // binderTransaction must already be set, so this block has to stay after the one
            // above; the !! throws if no visible step has the requested sequence.
            step = binderTransaction.visibleSteps.find { it.sequence == sequence }!!
        }

        if (args.containsKey("action.mId")) {
            val id = args.getString("action.mId")
            // Gives null when the step has no actions or none has this id, which leaves action
            // unset.
            action = step.actions?.find { it.id == id }
        }
    }

    override fun createViewModel(): FileRequestViewModel {
        // Scoped to the activity, so other fragments in the same activity get this same view model
        // instance.
        return ViewModelProvider(requireActivity()).get(FileRequestViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_transaction_file_request_upload_files, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        toolbar = view.findViewById(R.id.toolbar)
        (activity as AppCompatActivity?)?.let {
            it.setSupportActionBar(toolbar)
            val ab = it.supportActionBar
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true)
                ab.setTitle(getString(R.string.Upload_Files))
                // The options menu is requested only when the activity supplies an action bar.
                setHasOptionsMenu(true)
            }
        }

        // Paired with unregister in onDestroyView, so events arrive only while views exist for the
        // handlers to use.
        EventBusUtil.register(this)
        observeViewModel()

        // These three fields are set before commitPendingChanges and loadAttachments below, which
        // run against this transaction.
        viewModel.transaction = binderTransaction
        // For a step with sequence 3 this stores the JSON text {"step":3}.
        viewModel.parentFolderId = buildStepJson()
        viewModel.isSendingInvite = true

        descriptionView = view.findViewById(R.id.tv_description)
        descriptionView.setImgClickable(true)
        descriptionView.setTextColor(ThemeColors.resolveColor(descriptionView, R.attr.colorOnSurface))
        // Content width is the screen width minus 32dp; on a 1080px screen at density 3 that is
        // 1080 - 96 = 984 pixels.
        descriptionView.setContentWidth(
            UIDeviceHelper.getScreenSize(requireContext()).width.toInt() - UIDeviceHelper.dpToPx(context, 32.0f)
        )
        descriptionView.setTextSize(16.0f)

        actionButton = view.findViewById(R.id.tv_add_file)
        attachmentsRecyclerView = view.findViewById(R.id.rv_attachments)
        attachmentsRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        attachmentsAdapter = ActionAttachmentAdapter(requireContext(), viewModel, true, this)
        attachmentsRecyclerView.adapter = attachmentsAdapter

        submitButton = view.findViewById(R.id.btn_submit)
        submitButton.setOnClickListener { onNextAction() }
        // Runs before any attachments load, so with no uploaded files yet the submit button starts
        // disabled.
        updateNextButtonState()

        addFileGroup = view.findViewById(R.id.add_file_group)
        // The file selector panel starts hidden and is shown or hidden only through
        // toggleFileSelector.
        addFileGroup.visibility = View.GONE
        view.findViewById<Button>(R.id.btn_close_add_file).setOnClickListener {
            toggleFileSelector()
        }

        actionButton.setOnClickListener {
            // At the file limit the selector is not opened and an alert is shown instead.
            if (viewModel.isAtFileLimit) {
                showMaxFilesLimitAlert()
            } else {
                toggleFileSelector()
            }
        }

        // TextUtils.isEmpty treats a null subtitle as empty, so the view is hidden in both cases.
        descriptionView.visibility = if (!TextUtils.isEmpty(binderTransaction.subTitle)) View.VISIBLE else View.GONE
        descriptionView.text = binderTransaction.subTitle

        viewModel.commitPendingChanges()
        viewModel.loadAttachments(step, showAllFilesArg)

        viewModel.commitState.observe(viewLifecycleOwner) { status: ActionStatus? ->
            when (status) {
                ActionStatus.COMMITTING -> {
                    ProgressHudManager.showSpinner(requireContext())
                }
                ActionStatus.COMMITTED -> {
                    ProgressHudManager.dismiss2()
                    requireActivity().finish()
                }
                // Undoes what onNextAction changed: the add button is enabled again, autosave is
                // restored and the list is redrawn, so the user can retry.
                ActionStatus.FAILED -> {
                    ProgressHudManager.dismiss2()
                    nextMenuItem?.actionView = null
                    actionButton.isEnabled = true
                    viewModel.isAutoSave = true
                    attachmentsAdapter.notifyDataSetChanged()
                }
                ActionStatus.FLOW_STEP_INVALID_STATUS -> {
                    ProgressHudManager.dismiss2()
                    showCloseDialog()
                }
                else -> {}
            }
        }

        viewModel.attachmentsChanged.observe(viewLifecycleOwner) { _: Boolean? ->
            attachmentsRecyclerView.post {
                viewModel.loadAttachments(step, showAllFilesArg)
            }
        }

        createFileSelector()

        uploadController = ActionObjectSubscriber()
        // The !! cannot fail here because the field was assigned on the line above.
        uploadController!!.subscribe(binderTransaction)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBusUtil.unregister(this)
        // The safe call skips cleanup when no subscriber was created.
        uploadController?.cleanup()
    }

    override fun getIconResId(): Int = R.drawable.ic_new_file_request
    override fun getTitleText(): String = ""
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {}

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up navigation closes the whole activity, and the superclass still receives the item
        // afterwards.
        if (item.itemId == android.R.id.home) {
            requireActivity().finish()
        }
        return super.onOptionsItemSelected(item)
    }

    @Subscribe
    fun onSubscribeEvent(event: Payload) {
        when (event.type) {
            // Reacts to the current step's status
            244 -> {
                // Only the fragment's own step status is checked, not the event data; status 40
                // shows the completion dialog, 20 closes the screen, and any other value is
                // ignored.
                if (step.status == 40) {
                    showCompletionDialog(BinderActionUtil.isSignatureCompleted(event.data as Transaction))
                } else if (step.status == 20) {
                    requireActivity().finish()
                }
            }
            // Event carrying the workflow step of this transaction
            224 -> {
                val workflowStep = event.data as WorkflowStep
                // The alert appears only when the removed workflow step equals the one this
                // transaction belongs to.
                if (workflowStep == binderTransaction.workflowStep) {
                    BinderActionUtil.showStepRemovedAlert(requireContext()) {
                        // Payload(222) is posted before finishing so that other subscribers are
                        // notified of the close.
                        EventBus.getDefault().post(Payload(222))
                        requireActivity().finish()
                    }
                }
            }
            223 -> {
                val transaction = event.data as Transaction
                if (transaction == binderTransaction) {
                    BinderActionUtil.showTypeDeletedAlert(requireContext(), R.string.File_Request) {
                        EventBus.getDefault().post(Payload(222))
                        requireActivity().finish()
                    }
                }
            }
            227 -> {
                val transaction = event.data as Transaction
                // Events for other transactions are ignored; only a match shows the canceled-flow
                // alert.
                if (transaction == binderTransaction) {
                    showFinishedDialog()
                }
            }
        }
    }

    private fun showFinishedDialog() {
        BinderActionUtil.showFlowCanceledAlert(requireContext()) {
            EventBus.getDefault().post(Payload(222))
            requireActivity().finish()
        }
    }

    /**
     * The flag selects both title and body together: a completed message pair when true, an
     * unable-to-upload pair when false.
     */
    private fun showCompletionDialog(isMarkAsCompleted: Boolean) {
        val title = if (isMarkAsCompleted) {
            getString(R.string.Current_x_was_completed, getString(R.string.File_Request))
        } else {
            getString(R.string.Unable_to_upload_files)
        }
        val body = if (isMarkAsCompleted) {
            getString(R.string.Current_x_was_completed_message)
        } else {
            getString(R.string.Unable_to_upload_files_msg)
        }
        // Not cancelable, so Dismiss is the only way out, and it always finishes the activity.
        AlertDialogBuilder(requireContext())
            .setTitle(title)
            .setMessage(body)
            .setCancelable(false)
            .setPositiveButton(R.string.Dismiss) { _: DialogInterface?, _: Int ->
                requireActivity().finish()
            }
            .show()
    }

    private fun showCloseDialog() {
        // The dialog's wording depends on whether the transaction has a workflow step and whether
        // its signature is complete; confirming posts Payload(222) and then finishes.
        BinderActionUtil.showActionTypeUpdatedAlert(
            requireContext(),
            binderTransaction.workflowStep != null,
            getString(R.string.File_Request),
            BinderActionUtil.isSignatureCompleted(binderTransaction)
        ) { _: DialogInterface?, _: Int ->
            EventBus.getDefault().post(Payload(222))
            requireActivity().finish()
        }
    }

    override fun updateNextButtonState() {
        // Submitting is allowed only once at least one uploaded file exists.
        submitButton.isEnabled = viewModel.uploadedFiles.isNotEmpty()
    }

    private fun buildStepJson(): String {
        val data = JSONObject()
        data.put("step", step.sequence)
        return data.toString()
    }

    override fun onNextAction() {
        // Submitting while files are still pending shows an alert and changes nothing else.
        if (viewModel.hasPendingFiles()) {
            showUploadingAlert()
            return
        }

        // Without a resolved action the call does nothing, and the controls stay enabled.
        val stepAction = action ?: return
        // Disabling the add button and autosave here is reversed only by the FAILED branch of the
        // commitState observer; on success the activity finishes.
        actionButton.isEnabled = false
        viewModel.isAutoSave = false
        attachmentsAdapter.notifyDataSetChanged()

        viewModel.submitAction(step, stepAction)
    }

    override fun onFileSelected(fileInfo: Attachment) {
        // Attachments with no entry in uploadedFiles under this id do not open a viewer.
        val file = viewModel.uploadedFiles[fileInfo.id]
        if (file != null) {
            // The Board passed to the viewer carries only the file's objectId.
            val board = Board()
            board.objectId = file.objectId
            Navigator.navigateToAttachmentsPageView2(
                requireActivity(), board, viewModel.transaction, file, null, true, true, false, false, true
            )
        }
    }

    companion object
}
