/*
 * Draws the file-request section of a transaction action card. It lists the files attached by
 * uploader steps and adds the upload, more/skip, reassign and confirm buttons. Each bind runs
 * through the inherited mBaseObject: showSteps splits the steps into uploader and reviewer rows,
 * and showAttachments fills the files list and decides whether the edit button shows. Button
 * clicks reach performAction, which either calls actionButtonCallback or opens the upload screen.
 * The edit button and showAttachments report to the optional StepsListener: the edit button sends
 * steps, and showAttachments resets whenever editing stays unavailable.
 */
package app.binder.holder

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import app.binder.MyProfileInteractorImpl
import com.belrazo.binder.ui.action.ActionViewHolder
import com.belrazo.binder.ui.action.getAssigneeGroup
import com.belrazo.binder.ui.action.reviewerStepList
import com.belrazo.binder.ui.action.uploaderStepList
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import app.filerequest.FileRequestUploadFragment
import app.image.BinderActionUtil as ActionLabels
import app.image.UserNames
import app.model.BoardUserGroup
import app.model.BinderReference
import app.model.Transaction
import parcel.ParcelUtils as ParcelUtil
import action.await.TransactionStepViews
import app.update.AssigneeType

/**
 * Every view reference is resolved once in init, so the item layout must contain file_request_stub
 * and the layout inflated from it must contain the ids looked up below.
 */
class FileRequestViewHolder(
    context: Context?,
    itemView: View?,
    fileRequestCallback: StepsListener?
) : ActionViewHolder(context, itemView) {

    /**
     * Nullable, and every use goes through a safe call, so a null listener only turns off the step
     * notifications.
     */
    private val callback: StepsListener? = fileRequestCallback
    private var stub: ViewStub
    private var rootView: View
    private var filesList: LinearLayout? = null
    private var editButton: TextView
    private var infoText: TextView


    /**
     * The stub is inflated here, in the constructor, because file_request_layout and its children
     * only exist after inflate. A second inflate on the same stub would throw, since ViewStub
     * leaves its parent once inflated.
     */
    init {
        stub = itemView!!.findViewById(R.id.file_request_stub)
        stub.setLayoutResource(R.layout.layout_file_request_submitte_files)
        stub.inflate()

        rootView = itemView.findViewById(R.id.file_request_layout)
        filesList = rootView.findViewById(R.id.layout_files_list)
        editButton = rootView.findViewById(R.id.tv_submit_edit)
        infoText = rootView.findViewById(R.id.tv_submit_info)

        // Builds the list of steps handed to the listener. Uploader steps are first reduced to one
        // per orderNumber, keeping the first step seen for each number.
        editButton.setOnClickListener { v: View ->
            val lastSteps: MutableList<Transaction.Step> =
                ArrayList()
            val uploaderSteps: List<Transaction.Step> =
                mBaseObject.uploaderStepList
            // Tracks the order numbers already seen. For orderNumbers 1, 1, 2 the result is
            // lastSteps = [first step of order 1, step of order 2], size 2.
            val temp = HashSet<Int>()
            for (uploaderStep in uploaderSteps) {
                if (!temp.contains(uploaderStep.orderNumber)) {
                    temp.add(uploaderStep.orderNumber)
                    lastSteps.add(uploaderStep)
                }
            }
            val uploadersGroup =
                mBaseObject.getAssigneeGroup(
                    AssigneeType.UPLOADER
                )
            val deliveredSteps: List<Transaction.Step>
            // Every uploader step is sent only when they all share one order number and the
            // uploader group has completionType 10. Otherwise only the first terminal step
            // assigned to me is sent, or an empty list if there is none. With the 1, 1, 2 example
            // the size is 2, so the single-step branch is taken.
            if (lastSteps.size != 1 || uploadersGroup == null || uploadersGroup.completionType != 10) {
                val lastStep: Transaction.Step? =
                    mBaseObject.uploaderStepList.firstOrNull { it.isTerminal && it.assignee.isMyself }
                deliveredSteps = if (lastStep != null) listOf(lastStep) else emptyList()
            } else { //return all
                deliveredSteps = mBaseObject.uploaderStepList
            }
            callback?.onStepsUpdated(deliveredSteps)
        }
    }

    // assignees of the completed uploader steps
    private fun getUploadedFiles(): List<BoardUserGroup> {
        // Uses the same status 20 filter as completedIds in showAttachments. The creator match and
        // the sequence match there rely on both lists coming from the same steps.
        return mBaseObject.uploaderStepList.filter { it.status == 20 }.map { it.assignee }
    }

    /**
     * Packs a transaction VO filled from mBaseObject, the folder name, the step sequence and the
     * action id into a Bundle. It then starts FileRequestUploadFragment inside MXStackActivity
     * through UIDeviceHelper.
     */
    private fun openFileList(step: Transaction.Step, action: Transaction.StepAction) {
        val args = Bundle()
        val transactionVO = BinderTransactionVO()
        transactionVO.copyFrom(mBaseObject)
        // The VO is wrapped by ParcelUtil so that it can be stored with putParcelable.
        args.putParcelable("BinderTransactionVO", ParcelUtil.wrap(transactionVO))

        args.putString("dest_binder_id", mBaseObject.folderName)
        args.putLong("step.sequence", step.sequence)
        args.putString("action.mId", action.id)
        //if single step, auto make show all upload files true
        args.putBoolean(
            "arg_show_all_file",
            TransactionStepViews.isSingleStepTransaction(
                mBaseObject
            )
        )
        //to open upload action
        UIDeviceHelper.startStackActivity(
            context,
            MXStackActivity::class.java,
            FileRequestUploadFragment::class.java.getName(),
            args
        )
    }

    /**
     * Opens the popup anchored on the more button. A selection is forwarded together with the
     * transaction, step and action captured when the button was created.
     */
    private fun onMoreClick(
        holder: FileRequestViewHolder,
        button: Button,
        transaction: Transaction,
        step: Transaction.Step,
        action: Transaction.StepAction,
        view: View
    ) {
        holder.showPopupMenu(button) {
            holder.onMenuItemSelected(
                holder,
                button,
                transaction,
                step,
                action,
                it
            )
        }
    }

    /**
     * Which item was picked is not checked, because showPopupMenu adds only the Skip entry.
     * Returning true tells PopupMenu the click was consumed.
     */
    private fun onMenuItemSelected(
        holder: FileRequestViewHolder,
        button: Button,
        transaction: Transaction,
        step: Transaction.Step,
        action: Transaction.StepAction,
        item: MenuItem
    ): Boolean {
        holder.handleActionClick(button, transaction, step, action)
        return true
    }


    /**
     * A new PopupMenu is built on every click, so the menu always holds exactly one item.
     */
    private fun showPopupMenu(anchor: View, listener: PopupMenu.OnMenuItemClickListener) {
        val popup = PopupMenu(context, anchor)

        val menu = popup.menu
        menu.add(R.string.Skip)

        // Register Menu Item Click event.
        popup.setOnMenuItemClickListener(listener)

        // Show the menu.
        popup.show()
    }

    /**
     * A mock transaction with no uploader steps of its own borrows its split from
     * getRealTransaction(). Entries of stepList are matched by sequence against the real uploader
     * and reviewer lists. Otherwise mBaseObject's own lists are used directly.
     */
    override fun showSteps(stepList: List<Transaction.Step>) {
        if (mBaseObject.isMock && mBaseObject.uploaderStepList.isEmpty() && getRealTransaction() != null) {
            // getRealTransaction() is called again inside the filter lambda, so the non-null check
            // above only holds if it keeps returning the same object.
            val updateSteps = stepList.filter { (getRealTransaction()!!.uploaderStepList.map { step -> step.sequence }.contains(it.sequence)) }
            showStepsOfType(updateSteps, AssigneeType.UPLOADER)

            // The flag passed for the reviewer rows is computed from the uploader subset: it is
            // true when that subset is empty or every step in it is terminal. For [terminal,
            // non-terminal] it is false.
            val isAllReviewerCompleted = !updateSteps.isNotEmpty() || !updateSteps.any { !it.isTerminal }
            val uploadReviewStep = stepList.filter { (getRealTransaction()!!.reviewerStepList.map { step -> step.sequence }.contains(it.sequence)) }
            showStepsOfType(uploadReviewStep, AssigneeType.REVIEWER, isAllReviewerCompleted)
        } else {
            val uploadStep = mBaseObject.uploaderStepList
            showStepsOfType(uploadStep, AssigneeType.UPLOADER)
            val isAllUploadCompleted = !uploadStep.isNotEmpty() || !uploadStep.any { !it.isTerminal }
            val reviewStep = mBaseObject.reviewerStepList
            showStepsOfType(reviewStep, AssigneeType.REVIEWER, isAllUploadCompleted)
        }
    }

    /**
     * The edit button is hidden first and only re-shown at the end of the uploader branch. The
     * final visibility check then decides whether the listener is reset.
     */
    override fun showAttachments(attachments: List<BinderReference>) {
        Log.d("FileRequestViewHolder", "setTransactionAttachment")
        editButton.visibility = View.GONE

        //merge supporting files
        val allAttachments = mergeAttachments(attachments)
        val supportingRefs: MutableList<BinderReference> = ArrayList()

        //show support files
        for (reference in allAttachments) {
            // References of type 5 or marked isDdr count as supporting files and are drawn in
            // attachmentsContainer, apart from the submitted list.
            if (reference.type == 5 || reference.isDdr) {
                supportingRefs.add(reference)
            }
        }
        showSupportFiles(supportingRefs, attachmentsContainer)

        val uploaders = getUploadedFiles()
        val completedIds = mBaseObject.uploaderStepList.filter { it.status == 20 }.map { it.sequence }

        // Only type 0 references can appear as submitted files.
        var filteredAttachments: List<BinderReference> = allAttachments.filter { it.type == 0 }

        if (uploaders.isNotEmpty()) {
            // In a multi-step transaction, a file is kept only if a status 20 uploader step
            // accounts for it. A single-step transaction keeps every type 0 file.
            if (!TransactionStepViews.isSingleStepTransaction(mBaseObject)) {
                // keep only files submitted by the completed uploader steps
                filteredAttachments = filteredAttachments.filter { ref: BinderReference ->
                    if (ref.customDataStepSequence == null) {
                        return@filter uploaders.contains(ref.creator) && ref.type == 0
                    }
                    completedIds.contains(ref.customDataStepSequence) && ref.type == 0
                }
            }

            // Uploaders exist but no file survived the filter, so a count-style message replaces
            // the list.
            if (filteredAttachments.isNotEmpty()) {
                filesList?.visibility = View.VISIBLE
                infoText.visibility = View.GONE
            } else {
                filesList?.visibility = View.GONE
                infoText.setText(R.string.x_files_submitted)
                infoText.visibility = View.VISIBLE
            }
            //first remove all items
            filesList?.removeAllViews()
            if (!filteredAttachments.isNullOrEmpty()) {
                for (reference in filteredAttachments) {
                    addAttachmentView(
                        reference,
                        filesList,
                        context.getString(
                            R.string.Submitted_by_x,
                            UserNames.getContactName(reference.creator)
                        )
                    )
                }
                // The custom folder row is only appended under a non-empty file list.
                if (mBaseObject.hasCustomFolder()) {
                    addCustomFolderView(filesList)
                }
            }

            // This list uses isTerminal rather than status 20, so it can differ from uploaders
            // above.
            val completedUploaders: List<BoardUserGroup> = mBaseObject.uploaderStepList // required uploader
                .filter { it.isTerminal }.map { it.assignee } // completed uploader list
            val isAnyReviewComplete = mBaseObject.reviewerStepList.any { it.isTerminal }

            if (completedUploaders.isNotEmpty()) {
                // Editing is offered only to my own terminal uploader step. The transaction must
                // also have status 10, no terminal reviewer step, and either no workflowStep or
                // objectType 10.
                if (completedUploaders.any { it.isMyself }) { //mine step
                    // show edit button while no review has been completed yet
                    if (mBaseObject.status == 10
                        && !isAnyReviewComplete
                        && (mBaseObject.workflowStep == null
                                || objectType == 10)
                    ) {
                        editButton.visibility = View.VISIBLE
                    }
                }
            }
        } else {
            // No status 20 uploader steps: the list is hidden and a placeholder explains where
            // files will appear.
            filesList?.visibility = View.GONE
            infoText.setText(R.string.After_files_are_submitted_you_ll_see_them_here)
            infoText.visibility = View.VISIBLE
        }
        // Runs on both branches. Any bind that leaves editing unavailable resets the listener.
        if (editButton.visibility == View.GONE) {
            (callback)?.onStepsReset()
        }
    }

    /**
     * Confirm actions and the more button go through the base click handling. Other actions are
     * refused here.
     */
    override fun canPerform(button: Button, action: Transaction.StepAction): Boolean {
        return action.type == "ACTION_TYPE_CONFIRM" || button.id == R.id.btn_action_more
    }

    /**
     * Adds a disabled Upload Files button after the base buttons. When more than one step is
     * visible, it also adds a disabled more button so the row keeps its layout.
     */
    override fun showDisabledActionButtons() {
        super.showDisabledActionButtons()
        //disabled action buttons
        val uploadButton = createActionButton(true, false)
        actionsContainer.addView(uploadButton)
        uploadButton.setText(R.string.Upload_Files)
        if (mBaseObject.visibleSteps.size > 1) {
            val contentView = LayoutInflater.from(context)
            .inflate(R.layout.layout_action_details_action_icon_button, null, false)
            val disableMoreButton = contentView.findViewById<Button>(R.id.btn_action_more)
            disableMoreButton?.setEnabled(false)
            actionsContainer.addView(contentView)
        }
    }


    /**
     * For each upload action, a more (skip) button is added only when the transaction has reviewer
     * steps and this step has no references yet. A step with two upload actions would get two
     * buttons.
     */
    override fun addStepButtons(
        transaction: Transaction, step: Transaction.Step, isEnable: Boolean
    ) {
        super.addStepButtons(transaction, step, isEnable)

        for (action in step.actions) {
            //show upload button
            if (action.type == "ACTION_TYPE_UPLOAD") {
                // the more button is only offered when reviewers exist and the step has no files
                if (transaction.reviewerStepList.isNotEmpty()
                    && TransactionStepViews.getStepReferences(
                        mBaseObject,
                        step
                    ).isEmpty()
                ) {
                    val contentView = LayoutInflater.from(context)
                        .inflate(R.layout.layout_action_details_action_icon_button, null, false)
                    // findViewById can return null if the layout lacks the id. The inflated view
                    // is still added to the container in that case.
                    val uploadButton = contentView.findViewById<Button>(R.id.btn_action_more)
                    if (uploadButton != null) {
                        val layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        // The button gets a 4dp right margin, converted to pixels by
                        // UIDeviceHelper.
                        layoutParams.setMargins(
                            0,
                            0,
                            UIDeviceHelper.dpToPx(context, 4f).toInt(),
                            0
                        )
                        uploadButton.layoutParams = layoutParams


                        // The button is enabled only when both the caller's flag and the holder's
                        // editable state allow it.
                        uploadButton.setEnabled(isEnable && editable)
                        uploadButton.setOnClickListener { v: View ->
                            onMoreClick(
                                this, uploadButton, transaction, step, action, v
                            )
                        }
                    }
                    actionsContainer.addView(contentView)
                }
            }
        }
    }

    /**
     * Returns a new list, so the caller's list is not modified. For a mock transaction viewed by a
     * non-guest, type 5 references from mBaseObject are inserted at index 0, ahead of the given
     * attachments.
     */
    override fun mergeAttachments(attachments: List<BinderReference>): List<BinderReference> {
        val allAttachments = ArrayList<BinderReference>()
        allAttachments.addAll(attachments)
        //for approval template, attachments appended directly
        if (mBaseObject.isMock && !MyProfileInteractorImpl.getInstance().permissions.isGuest) {
            //opened transaction attachments
            val transactionAttachments: List<BinderReference> =
                mBaseObject.getReferences { ref: BinderReference ->
                    ref.type == 5
                }
            allAttachments.addAll(0, transactionAttachments)
        }

        return allAttachments
    }

    /**
     * The whole submitted-files section is hidden when the signature check passes and no uploader
     * step has status 20. Otherwise it is shown again, since a reused holder may have been hidden
     * before.
     */
    override fun onBindViewHolder(position: Int) {
        super.onBindViewHolder(position)
        if (ActionLabels.isSignatureCompleted(mBaseObject) && getUploadedFiles().isEmpty()) {
            rootView.visibility = View.GONE
        } else {
            rootView.visibility = View.VISIBLE
        }
    }

    /**
     * Order matters: the more-button check comes first. That button is created for an upload
     * action, so a tap on it must be handled as a skip with status 20, before the upload branch
     * can catch it.
     */
    override fun performAction(
        button: Button, transaction: Transaction, step: Transaction.Step,
        action: Transaction.StepAction
    ) {
        if (button.id == R.id.btn_action_more) { // skip action
            actionButtonCallback.updateStepStatus(
                step,
                action,
                20,
                null,
                null,
                null
            )
        } else if (action.type == "ACTION_TYPE_UPLOAD") { // upload button
            // A plain upload button opens the upload screen, with no progress state or button
            // disabling.
            openFileList(step, action)
        } else if (action.type == "ACTION_TYPE_REOPEN"
        ) { // reassign action

            // Upload Files -> Re-assign
            setActionInProgress(true)
            // The step is recorded and the button disabled while the request runs, so a second tap
            // cannot submit twice.
            mDoActionStep = step
            button.isEnabled = false

            val unfinishedSteps: MutableList<Transaction.Step> =
                ArrayList()
            //add uploader steps
            unfinishedSteps.addAll(transaction.uploaderStepList)
            //add completed reviewer steps
            unfinishedSteps.addAll(transaction.reviewerStepList.filter { it.isTerminal })

            // Sends every uploader step plus only the terminal reviewer steps.
            actionButtonCallback.submitUploadSteps(unfinishedSteps, step, action)
        } else if (action.type == "ACTION_TYPE_CONFIRM") { // submit action
            // Confirm sets the step to status 20 like skip, but also marks progress and disables
            // the button.
            setActionInProgress(true)
            mDoActionStep = step
            button.isEnabled = false
            actionButtonCallback.updateStepStatus(
                step,
                action,
                20,
                null,
                null,
                null
            )
        }
    }


}
