/*
 * Shows the files being gathered for a new envelope, lets the user add more through a file
 * selector that can be shown or hidden, and moves on to NewEnvelopeFragment once nothing is still
 * uploading. Arguments read in onCreate rebuild the transaction, its step and an optional action.
 * Event-bus handlers compare incoming Payload data against these to show alerts or close the
 * activity. onViewCreated registers on the bus, wires LiveData observers on an activity-scoped
 * NewEnvelopeViewModel and builds the adapter. The observers keep adapter rows and the Next button
 * in step with the view model's lists and loading states.
 */
package com.talmelor.service.docusign

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.action.ActionObjectSubscriber
import app.addfile.FileImportFragment
import com.belrazo.binder.ui.meet.EventBusHelper
import app.events2.Payload
import app.image.BinderActionUtil
import app.model.Transaction
import app.model.WorkflowStep
import app.update.ExecutionOrder
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.binder.ui.action.ActionAttachmentAdapter
import com.belrazo.binder.ui.action.FileAlertType
import com.belrazo.binder.ui.action.FileAttachmentViewHolder
import com.belrazo.binder.ui.action.FileLimitReachedError
import com.belrazo.binder.ui.action.LoadState
import com.belrazo.binder.ui.action.NewActionFragment
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import flow.Attachment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.parceler.Parcels

/**
 * Fragment to display a list of files to be added to an envelope.
 */
class AnchorTagsUploadFilesFragment : NewActionFragment<NewEnvelopeViewModel>(),
    FileImportFragment.ItemActionListener {

    /**
     * Fixed string handed to the base class; nothing in the instance changes it.
     */
    override fun getRequestFrom(): String
        = "FILE_REQUEST_ADD_FILE"

    /**
     * Scoped to the activity rather than this fragment, so other fragments of the same activity
     * that ask the provider for NewEnvelopeViewModel get this instance and its file lists.
     */
    override fun createViewModel(): NewEnvelopeViewModel =
        ViewModelProvider(requireActivity())[NewEnvelopeViewModel::class.java]

    /**
     * Next is enabled only when the adapter has at least one row, no upload error is recorded and
     * loadEvents has left INIT; e.g. two files with one entry in uploadErrors keep it disabled.
     */
    override fun updateNextButtonState() {
        setNextMenuEnabled(
            attachmentsAdapter.getItemCount() > 0 &&
                    viewModel.uploadErrors.isEmpty() &&
                    viewModel.loadEvents.value !== LoadState.INIT
        )
    }

    @DrawableRes
    override fun getIconResId(): Int
        = R.drawable.ic_new_docusign

    override fun getTitleText(): String
        = ""

    /**
     * Rebuilt from the BinderTransactionVO argument in onCreate; event handlers compare incoming
     * transactions to it with ==.
     */
    private lateinit var mBinderTransaction: Transaction
    /**
     * Step whose sequence matches the step.sequence argument; its status decides how event 244 is
     * handled.
     */
    private lateinit var mStep: Transaction.Step
    /**
     * Set only when an action.mId argument matches an action of mStep, otherwise null.
     */
    private var action: Transaction.StepAction? = null
    private lateinit var mActionBtn: Button
    /**
     * Cleaned up in onDestroyView when set.
     */
    private var presenter: ActionObjectSubscriber? = null
    /**
     * Kept so its custom action view can be enabled or disabled later; null until the options menu
     * is created.
     */
    private var nextMenuItem2: MenuItem? = null

    private fun setNextMenuEnabled(enabled: Boolean) {
        // Targets the action view rather than the MenuItem, since onCreateOptionsMenu replaces the
        // item's view with a button; a null item or view makes this a no-op.
        this.nextMenuItem2?.actionView?.isEnabled = enabled
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu would not run and the Next button would never appear.
        setHasOptionsMenu(true)
        // Get the initial data
        val bundle = arguments
        if (bundle != null) {
            if (bundle.containsKey("BinderTransactionVO")) {
                val args = requireArguments()
                // API 33 added the typed getParcelable overload; older levels use the deprecated
                // untyped call with a safe cast, so a value of another type becomes null.
                val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= 33) {
                    args.getParcelable("BinderTransactionVO", Parcelable::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    args.getParcelable("BinderTransactionVO") as? Parcelable
                }
                // Parceler unwraps the value object, which is then turned into the model
                // Transaction used by the rest of the fragment.
                val transactionVO = Parcels.unwrap<BinderTransactionVO>(parcelable)
                this.mBinderTransaction = transactionVO.toBinderTransaction()
            }
            // Order matters: the step is looked up inside mBinderTransaction, so the transaction
            // key must be read first; the !! throws if no step has that sequence.
            if (bundle.containsKey("step.sequence")) {
                val seq = bundle.getLong("step.sequence")
                this.mStep = mBinderTransaction.steps.firstOrNull { it.sequence == seq }!!
            }
            if (bundle.containsKey("action.mId")) {
                val id = bundle.getString("action.mId")
                // Null when mStep has no actions or none has the given id.
                this.action = mStep.actions?.firstOrNull({ it.id == id })
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Update menu
        menu.clear()
        inflater.inflate(R.menu.menu_content_library_sent, menu)

        // findItem gives null if the inflated menu lacks this id; then no button is installed and
        // setNextMenuEnabled does nothing.
        this.nextMenuItem2 = menu.findItem(R.id.menu_content_library_esign_next)
        if (nextMenuItem2 != null) {
            val button = ActionButtonView(requireContext())
            button.setText(getString(R.string.Next))
            // Clicks on a custom action view do not reach onOptionsItemSelected by themselves, so
            // the button forwards them there.
            button.setOnClickListener { onOptionsItemSelected(nextMenuItem2!!) }
            nextMenuItem2!!.setActionView(button)
        }

        // Applies the current state to the freshly made button, which starts out enabled.
        updateNextButtonState()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ds_acchor_tags_upload_files, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registration in onViewCreated, so the handlers that call requireContext
        // stop receiving events once the view is gone.
        EventBusHelper.unregister(this)
        if (presenter != null) {
            presenter!!.cleanup()
        }
    }

    /**
     * Pending uploads block navigation with an alert. Otherwise NewEnvelopeFragment is added on
     * top of this one and put on the back stack, so Back returns here with this view kept.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == R.id.menu_content_library_esign_next) {
            if (viewModel.hasPendingFiles()) {
                showUploadingAlert()
            } else {
                val fragment =
                    NewEnvelopeFragment.create2(viewModel.getSourceBinderId2(), true)
                parentFragmentManager
                    .beginTransaction()
                    .add(R.id.fragment_container, fragment, "fragment_new_envelope")
                    .addToBackStack(null)
                    .commit()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * EventBus calls this for each Payload posted while registered. Each branch checks the data
     * against this screen's transaction or step first, so events for other transactions are
     * ignored. For 244, status 40 shows a result dialog built from the new transaction, 20 closes
     * the activity, and any other status does nothing.
     */
    @Subscribe
    fun onSubscribeEvent(event: Payload) {
        when (event.type) {
            223 -> {
                val transaction = event.data as Transaction
                if (transaction == mBinderTransaction) {
                    BinderActionUtil.showTypeDeletedAlert(
                        requireContext(), R.string.File_Request
                    ) {
                        // Posts Payload(222) before finishing so other subscribers hear of it.
                        EventBus.getDefault().post(Payload(222))
                        requireActivity().finish()
                    }
                }
            }

            224 -> {
                val step = event.data as WorkflowStep
                if (step == mBinderTransaction.getWorkflowStep()) {
                    BinderActionUtil.showStepRemovedAlert(requireContext()) {
                        EventBus.getDefault().post(Payload(222))
                        requireActivity().finish()
                    }
                }
            }

            227 -> {
                val transaction = event.data as Transaction
                if (transaction == mBinderTransaction) {
                    showFileRequestCompletedDialog()
                }
            }

            244 -> {
                if (mStep.status == 40) {
                    val newTransaction = event.data as Transaction
                    showUploadResultDialog(BinderActionUtil.isSignatureCompleted(newTransaction))
                } else if (mStep.status == 20) {
                    requireActivity().finish()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Registered before observers are wired; onDestroyView undoes it.
        EventBusHelper.register(this)

        // observeViewModel assigns viewModel, so it must run before the lines below read it.
        observeViewModel()

        viewModel.isSendingInvite = true

        mActionBtn = view.findViewById<Button>(R.id.tv_add_file)
        attachmentsRecyclerView = view.findViewById<RecyclerView>(R.id.rv_attachments)
        attachmentsRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        // Built after viewModel is set, since the adapter is given the view model together with
        // this fragment.
        attachmentsAdapter =
            ActionAttachmentAdapter(
                requireContext(), viewModel, true, this
            )
        attachmentsRecyclerView.adapter = attachmentsAdapter
        updateNextButtonState()

        addFileGroup = view.findViewById<Group>(R.id.add_file_group)
        // The add-file panel starts hidden; both the close button and the add button toggle it.
        addFileGroup.setVisibility(View.GONE)
        view.findViewById<Button>(R.id.btn_close_add_file)
            .setOnClickListener(View.OnClickListener { this.toggleFileSelector() })
        mActionBtn.setOnClickListener {
            // At the file limit the add button shows an alert instead of opening the selector.
            if (viewModel.isAtFileLimit) {
                showMaxFilesLimitAlert()
            } else {
                toggleFileSelector()
            }
        }

        createFileSelector()
    }

    override fun onFileSelected(fileInfo: Attachment) {
        // Opens the uploaded copy looked up by the attachment's id rather than the Attachment
        // passed in.
        val file = viewModel.uploadedFiles[fileInfo.getId()]
        FileAttachmentViewHolder.openAttachment(requireContext(), file)
    }

    /**
     * Not cancelable, so the only way out is Dismiss, which finishes the activity.
     */
    private fun showUploadResultDialog(isMarkAsCompleted: Boolean) {
        var title: String?
        var message: String?
        if (isMarkAsCompleted) {
            title = getString(R.string.Current_x_was_completed, getString(R.string.File_Request))
            message = getString(R.string.Current_x_was_completed_message)
        } else {
            title = getString(R.string.Unable_to_upload_files)
            message = getString(R.string.Unable_to_upload_files_msg)
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(
                R.string.Dismiss
            ) { _: DialogInterface?, _: Int -> requireActivity().finish() }
            .show()
    }

    private fun showFileRequestCompletedDialog() {
        BinderActionUtil.showFlowCanceledAlert(requireContext()) {
            EventBus.getDefault().post(Payload(222))
            requireActivity().finish()
        }
    }

    /**
     * Besides wiring observers, this assigns viewModel and starts the view model's loads before
     * any observer is attached; observers use viewLifecycleOwner, so they stop with the view.
     */
    override fun observeViewModel() {
        Log.d(TAG, "initViewModel: ")
        // Get the view model
        viewModel = createViewModel()
        viewModel.fetchIdVerifications()
        viewModel.loadDocumentLimits()
        viewModel.createTempConversation()

        // Set the execution order.
        viewModel.sessionState.executionOrder = ExecutionOrder.PARALLEL

        viewModel.alertEvents.observe(
            viewLifecycleOwner,
            Observer { fileAlert: FileAlertType? ->
                when (fileAlert) {
                    FileAlertType.LARGE_FILE_ALERT -> this.showLargeFileAlert()
                    FileAlertType.DISMISS_LARGE_FILE_ALERT -> this.hideLargeFileAlert()
                    FileAlertType.CONTENT_LENGTH_NOT_ALLOWED -> this.showContentLengthAlert()
                    FileAlertType.CONTENT_TYPE_NOT_ALLOWED -> this.showContentTypeAlert()
                    else -> {}
                }
            }
        )

        viewModel.overLimitEvents.observe(
            viewLifecycleOwner,
            Observer { errors: FileLimitReachedError? ->
                if (errors != null) {
                    showFileLimitAlert(errors.unattachedFilesCount)
                }
            }
        )

        viewModel.attachmentEvents.observe(
            viewLifecycleOwner,
            Observer { fileInfo: Attachment? ->
                Log.d(
                    TAG,
                    "onChanged: one local file is added -> " + fileInfo
                )
                // The index is looked up after the view model has added the file; -1 means it is
                // not in the list, and no row is inserted.
                val idx = viewModel.attachments.indexOf(fileInfo)
                if (idx != -1) {
                    attachmentsAdapter.notifyItemInserted(idx)
                }
                updateNextButtonState()
            }
        )

        viewModel.updatedFileEvents.observe(
            viewLifecycleOwner,
            Observer { fileInfo: Attachment? ->
                attachmentsAdapter.notifyDataSetChanged()
                updateNextButtonState()
            }
        )

        viewModel.removedFileEvents.observe(
            viewLifecycleOwner,
            Observer { fileInfo: Attachment ->
                val idx = viewModel.attachments.indexOf(fileInfo)
                if (idx != -1) {
                    viewModel.attachments.remove(fileInfo)
                    viewModel.uploadErrors.remove(fileInfo.getId())
                    attachmentsAdapter.notifyItemRemoved(idx)
                }
                updateNextButtonState()
            }
        )

        // loadEvents and loadState are two separate loading signals; on SUCCESS the floating view
        // is hidden only if the other has left INIT. E.g. loadEvents reaching SUCCESS while
        // loadState is INIT changes nothing until loadState succeeds.
        viewModel.loadEvents.observe(
            viewLifecycleOwner,
            Observer { state: LoadState? ->
                when (state) {
                    LoadState.INIT -> this.ensureFloatView()
                    LoadState.SUCCESS -> if (viewModel.loadState.value !== NewEnvelopeViewModel.LoadState.INIT) {
                        hideFloatingView()
                        updateNextButtonState()
                    }

                    // Failure hides the floating view at once, without checking loadState.
                    LoadState.FAILURE -> this.hideFloatingView()
                    else -> {}
                }
            }
        )

        // Mirror of the loadEvents observer; it has no FAILURE branch, so a failed loadState
        // leaves the floating view as it is.
        viewModel.loadState.observe(
            viewLifecycleOwner,
            Observer { state: NewEnvelopeViewModel.LoadState? ->
                when (state) {
                    NewEnvelopeViewModel.LoadState.INIT -> this.ensureFloatView()
                    NewEnvelopeViewModel.LoadState.SUCCESS -> if (viewModel.loadEvents.value !== LoadState.INIT) {
                        hideFloatingView()
                        updateNextButtonState()
                    }
                    else -> {}
                }
            }
        )
    }

    /**
     * Holds only the log tag used by observeViewModel.
     */
    companion object {
        // For debugging
        private const val TAG: String = "DSAnchorTagsUploadFilesFragment"
    }
}
