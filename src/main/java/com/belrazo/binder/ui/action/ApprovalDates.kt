/*
 * Renders one workflow transaction as a list card: a header (type, title, subtitle, due date),
 * step progress sections, attachment rows, action buttons, and a banner explaining why an action
 * has not started. bind must run before onBindViewHolder, because it sets the lateinit callbacks
 * and fragment args, and it derives viewType from those args. onBindViewHolder fills the header,
 * then reloadSteps rebuilds the steps container and chooses which buttons to show, then the banner
 * is refreshed. Tapping a button goes through handleActionClick, which may first reassign the step
 * to the user and update the view time, before calling the subclass's performAction. After an
 * action, a subclass sets stepActionDone. The next showActionButtons pass then shows a timed
 * result label and calls reloadSteps again.
 */
package com.belrazo.binder.ui.action

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.update.AssigneeType
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView
import com.belrazo.binder.ui.files.WorkFlowFilesActivity
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.binder.ui.widget.ProcessingView
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import app.core2.ApplicationDelegate
import app.ui.util.DdrUtil
import app.binder.MyProfileInteractorImpl
import app.binder.ResultCallback2
import app.binder.Variables
import app.model.File2 as BinderFile
import app.model.BinderReference
import app.model.Board
import app.model.Transaction
import app.span.SourceLabelSpan
import app.image.BinderActionUtil
import app.image.DateFormatUtils
import app.image.WorkflowUtil
import app.action.FlowItemViewHolder
import action.await.TransactionStepViews
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Subclasses must supply performAction. They can also override the open hooks (canPerformAction,
 * shouldConfirmAssignment, showSteps, addActionButtons and others) to change the layout or gating
 * while reusing the step, button and banner flow defined here.
 */
abstract class ApprovalDates(context: Context, itemView: View?) :
    FlowItemViewHolder<Transaction>(context, itemView), TransferState {

    /**
     * Banner above the card. updateBannerErrorViews hides it, and updateErrorMessageViews shows it
     * again with a message.
     */
    private val notStartedAlertView: TextView
    private val typeView: TextView
    private val typeIcon: ImageView
    private val titleView: TextView
    /**
     * Rich text view for the subtitle. The init block sets its width and text style once, so binds
     * only change its content and visibility.
     */
    private val subtitleView: FlexibleRichTextView
    /**
     * Hidden when the transaction has no positive expiration date; otherwise colored by
     * updateDueDate according to status and time.
     */
    private val expiryDateView: TextView
    /**
     * Only exposed to subclasses through getCustomLayout; nothing in this class fills it.
     */
    private val customLayout: LinearLayout
    /**
     * Nullable, and every add or remove goes through a safe call, so a layout without this
     * container shows no step sections instead of failing.
     */
    private val stepsContainer: LinearLayout?
    private val buttonsLayout: LinearLayout
    /**
     * Receives the inflated prepare or action buttons and is cleared before each rebuild.
     * buttonsLayout only has its visibility toggled in this class.
     */
    private val buttonsLayout2: LinearLayout
    /**
     * Shows the temporary Approved/Acknowledged/Completed/Declined label after an action finishes;
     * see showActionButtons.
     */
    private val approvedView: TextView
    /**
     * Progress indicator shown while a step is at status 10, or between a tap and the result.
     */
    private val processingView: ProcessingView
    /**
     * Outer attachment section, shown or hidden by showSupportFiles. The rows themselves go into
     * attachmentListLayout or whatever container is passed in.
     */
    private val attachmentsContainer: ViewGroup
    private val attachmentListLayout: LinearLayout

    private var customView: View? = null
    /**
     * Read by showActionButtons while stepActionDone is set, to decide which result label to show.
     * Subclasses set it through setSelectedStep or updateSelectedStep.
     */
    private var selectedStep: Transaction.Step? = null
    private var selectedAction: Transaction.StepAction? = null
    /**
     * The real transaction behind a mock one. addStepsContainerView uses it to find the step group
     * (and so the completion type) of mock steps.
     */
    private var realTransaction: Transaction? = null
    /**
     * Set to true on every tap in handleActionClick. In this class it is cleared only when
     * reassignment fails or the assignment dialog is cancelled.
     */
    private var actionInProgress = false

    /**
     * Set in bind. Used for updateViewTime and commitStep, and passed down to every step row, so
     * it must be bound before any steps are shown or tapped.
     */
    lateinit var actionButtonCallback: ActionStepListener
    /**
     * Assigned only for an ACTION_TYPE_CONFIRM button on a type 40 transaction, which starts
     * disabled. Subclasses get it through getConfirmButton to enable it later.
     */
    private var confirmButton: Button? = null
    private var fromOverview = false
    /**
     * Handed to the preparation step row, and its onCollapse is invoked by the Prepare button.
     */
    protected lateinit var preparationCallback: FlowItemViewHolder.ActionCallback
    /**
     * When true, showActionButtons shows the action result instead of building buttons. The
     * delayed reset in showActionButtons clears it.
     */
    private var stepActionDone = false
    /**
     * Supplies the skip-prepare flag and the preview type. Reading it before bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var fragmentArgs: Bundle
    /**
     * Guards the result label so that repeated reloads within the 3-second window do not schedule
     * a second reset. expandActionButton also checks it to avoid starting the spinner over a shown
     * result.
     */
    private var resultShown = false
    /**
     * Id of the last step whose buttons were built. It starts empty, so the first bind never
     * clears the reviewed attachment ids.
     */
    private var lastStepId: String = ""

    init {
        // itemView is asserted non-null here, so constructing with a null view throws immediately.
        notStartedAlertView = itemView!!.findViewById(R.id.tv_not_started_alert)
        typeView = itemView.findViewById(R.id.tv_type)
        typeIcon = itemView.findViewById(R.id.iv_type)
        titleView = itemView.findViewById(R.id.tv_title)
        subtitleView = itemView.findViewById(R.id.tv_subtitle)
        subtitleView.setImgClickable(true)
        subtitleView.setTextColor(MaterialColors.getColor(subtitleView, R.attr.colorOnSurface))
        // Fixes the subtitle content width to the screen width minus 32dp. For example, a
        // 1080px-wide screen at density 3 gives 1080 - 96 = 984px.
        subtitleView.setContentWidth(
            UIDeviceHelper.getScreenSize(mContext).x.toInt() - UIDeviceHelper.dpToPx(
                context,
                32.0f
            )
        )
        subtitleView.setTextSize(16.0f)
        expiryDateView = itemView.findViewById(R.id.tv_expiry_date)
        customLayout = itemView.findViewById(R.id.custom_layout)
        stepsContainer = itemView.findViewById(R.id.layout_steps_container)
        buttonsLayout = itemView.findViewById(R.id.layout_buttons)
        buttonsLayout2 = itemView.findViewById(R.id.layout_buttons_2)
        approvedView = itemView.findViewById(R.id.tv_approved)
        processingView = itemView.findViewById(R.id.processingView)
        attachmentsContainer = itemView.findViewById(R.id.layout_transaction_attachment)
        attachmentListLayout = itemView.findViewById(R.id.layout_transaction_attachment_list)
    }

    private fun updateTitle() {
        titleView.text = mBaseObject.title
    }

    private fun updateTypeText() {
        typeView.text = BinderActionUtil.getTransactionTypeName(mBaseObject)
    }

    private fun updateDueDate() {
        // Statuses of 30 and above are treated as finished, both for the date text passed to
        // formatDueDate and for dropping the overdue color.
        val status = mBaseObject.status
        val expirationDate = mBaseObject.expirationDate
        // Zero or negative means no due date, so the view is hidden and nothing else is set.
        expiryDateView.visibility =
            if (expirationDate > 0L)
                View.VISIBLE
            else
                View.GONE
        if (expirationDate > 0L) {
            // A mock transaction's date comes from formatRemainingTimeEntry, which uses the
            // relative timeframe and the binder's due date. It returns a pair whose key is the
            // text and whose value is the color.
            if (mBaseObject.isMock) {
                val pair = DateFormatUtils.formatRemainingTimeEntry(
                    mContext,
                    R.string.Due_date_After_Starting,
                    expirationDate,
                    mBaseObject.dueInTimeframe,
                    mBaseObject.binder.dueDate,
                    mBaseObject.binder.isMeetingType
                )
                expiryDateView.text = pair.key
                expiryDateView.setTextColor(pair.value)
            } else {
                expiryDateView.text = DateFormatUtils.formatDueDate(
                    mContext,
                    expirationDate,
                    status >= 30
                )
                // For an open status, a date that is today or already in the past uses colorError.
                // For example, status 20 with yesterday's date turns red, while the same date at
                // status 30 stays colorOnSurfaceVariant.
                if (status < 30) {
                    if (DateFormatUtils.isToday(expirationDate)) {
                        expiryDateView.setTextColor(MaterialColors.getColor(expiryDateView, R.attr.colorError))
                    } else if (expirationDate < System.currentTimeMillis()) {
                        expiryDateView.setTextColor(MaterialColors.getColor(expiryDateView, R.attr.colorError))
                    } else {
                        expiryDateView.setTextColor(MaterialColors.getColor(expiryDateView, R.attr.colorOnSurfaceVariant))
                    }
                } else {
                    expiryDateView.setTextColor(MaterialColors.getColor(expiryDateView, R.attr.colorOnSurfaceVariant))
                }
            }
        }
    }

    private fun addVariableView(
        variable: Variables, attachmentsContainer: ViewGroup?
    ) {
        val view = LayoutInflater.from(mContext).inflate(
            R.layout.mx_item_action_attachments,
            null
        )
        // Inflated with no parent and added before it is filled, so the row takes the container's
        // default layout params. A null container leaves the row detached.
        attachmentsContainer?.addView(view)
        val nameView = view.findViewById<TextView>(R.id.tv_name)
        val desView = view.findViewById<TextView>(R.id.tv_des)
        val thumbnailIv = view.findViewById<ImageView>(R.id.iv_thumbnail)

        desView.visibility = View.GONE
        if (variable.isSourceDeleted) {
            // A variable whose source was deleted shows a fixed placeholder instead of its name.
            nameView.text = "{...}"
        } else {
            // The row text is the tag form of the name; for example, a variable named amount gives
            // "${amount}". The SourceLabelSpan below covers the whole tag and draws it with the
            // source, parent source and label texts.
            val variableTag = "\${" + variable.name + "}"
            val spannableString = SpannableStringBuilder(variableTag)
            val spaceColor = MaterialColors.getColor(nameView, R.attr.colorOnSurface)
            // The label span is limited to 262dp wide, with a left margin taken from dimen_24.
            val maxWidth = UIDeviceHelper.dpToPx(mContext, 262f)
            val subText1 = variable.sourceName
            val subText2 = variable.parentSourceName
            val subText3 = variable.label
            val leftMargin = mContext.resources.getDimension(R.dimen.dimen_24)
            val spannable = SourceLabelSpan(
                null,
                spaceColor,
                maxWidth,
                subText1,
                subText2,
                subText3,
                null,
                leftMargin,
                nameView.context
            )
            spannableString.setSpan(
                spannable, 0, variableTag.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            nameView.text = spannableString
        }
        thumbnailIv.setImageResource(R.drawable.ic_file_preivew)
    }

    /**
     * Adds a section above the regular steps for the preparer (the transaction's editor). It has a
     * single row, so progress reads either Completed or 0/1.
     */
    private fun addPreparationSteps() {
        val view =
            LayoutInflater.from(mContext).inflate(R.layout.layout_action_steps_container, null, false)
        val processInfo = view.findViewById<TextView>(R.id.tv_process_info)
        val progressCount = view.findViewById<TextView>(R.id.progress_count)
        val container = view.findViewById<LinearLayout>(R.id.step_container)
        processInfo.text = mContext.getString(R.string.Will_be_prepared_by)
        val wfStep = mBaseObject.workflowStep
        val stepStarted = WorkflowUtil.isTaskStarted(mBaseObject)
        // Progress is Completed once WorkflowUtil reports the task started; otherwise 0/1, in the
        // neutral color.
        progressCount.text = if (stepStarted)
            mContext.getString(R.string.Completed)
        else
            "0/1"
        progressCount.setTextColor(
            if (stepStarted)
                mContext.resources.getColor(R.color.transaction_approved_border)
            else
                MaterialColors.getColor(progressCount, R.attr.colorOnSurfaceVariant)
        )
        // With a workflow step, the row is flagged only when the task is not started and that
        // step's status is 10. Without one, it is flagged whenever the task is not started.
        val sign =
            wfStep?.let {
                !stepStarted && it.status == 10
            } ?: !stepStarted
        // A bare Board carrying only the transaction's objectId is passed to the step view.
        val board = Board()
        board.objectId = mBaseObject.objectId
        val assignee = baseObject.editor
        // With no editor, the section header and progress are still added, but with no assignee
        // row.
        if (assignee != null) {
            TransactionStepViews.addAssigneeStepView(
                mContext,
                container,
                board,
                mBaseObject.type,
                fragmentArgs,
                assignee,
                stepStarted,
                sign,
                viewType,
                preparationCallback,
                baseObject
            )
        }
        stepsContainer?.addView(view)
    }

    private fun updateSubtitle() {
        val subtitle = mBaseObject.subTitle
        if (!TextUtils.isEmpty(subtitle)) {
            // The subtitle is run through the data-reference converter. It uses the user's
            // permission to view references and the workflow step, plus surface, text and error
            // colors for the rendered markers.
            val spanned = DdrUtil.convertContentForStep(
                subtitle,
                MyProfileInteractorImpl.getInstance().getPermissions().canViewDdr(),
                mBaseObject.workflowStep,
                MaterialColors.getColor(subtitleView, R.attr.colorSurfaceContainerLow),
                MaterialColors.getColor(subtitleView, R.attr.colorOnSurface),
                MaterialColors.getColor(subtitleView, R.attr.colorError)
            )
            subtitleView.setText(spanned)
            subtitleView.visibility = View.VISIBLE
        } else {
            subtitleView.visibility = View.GONE
        }
    }

    /**
     * Replaces the button row with one full-width filled button. Its enabled state comes from the
     * caller, and tapping it only calls preparationCallback.onCollapse.
     */
    private fun showPrepareButton(isEnable: Boolean) {
        buttonsLayout.visibility = View.VISIBLE
        buttonsLayout2.visibility = View.VISIBLE
        buttonsLayout2.removeAllViews()
        val margin = UIDeviceHelper.dpToPx(ApplicationDelegate.getContext(), 8f)
        val params = LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1f
        )
        params.setMargins(margin, 0, margin, 0)
        val view = LayoutInflater.from(mContext).inflate(
            R.layout.layout_action_details_action_filled_button,
            null,
            false
        )
        val actionButton = view.findViewById<Button>(R.id.btn_action_1)
        actionButton.isEnabled = isEnable
        // Type 40 shows Connect_Account; every other type shows Prepare.
        if (mBaseObject.type == 40) {
            actionButton.setText(R.string.Connect_Account)
        } else {
            actionButton.setText(R.string.Prepare)
        }
        actionButton.setOnClickListener { preparationCallback.onCollapse() }
        buttonsLayout2.addView(view)
        // Width 0 with weight 1 lets the single button fill the row minus the 8dp side margins.
        actionButton.layoutParams = params
    }

    private fun updateViewTimeIfNeeded(
        transactionType: Int,
        cb: ResultCallback2<Void?>
    ) {
        // Types 75 and 77 skip the update and report success right away.
        if (transactionType != 75 && transactionType != 77) {
            actionButtonCallback.updateViewTime(cb)
        } else {
            cb.onResult(null)
        }
    }

    private fun shouldSkipPrepare(): Boolean {
        // Missing key defaults to false, so preparation is skipped only when the fragment args say
        // so.
        return fragmentArgs.getBoolean("workflow_step_skip_prepare", false)
    }

    /**
     * Checks run in a fixed order: a hidden state first, then the post-action result, and only
     * then the normal buttons through updateButtonsForStatus.
     */
    private fun showActionButtons(status: Int, mySteps: Transaction.Step?) {
        Log.d("ActionDetailsViewHolder", "showActionButtons")
        val workFlowStep = mBaseObject.workflowStep
        // Because && binds tighter than ||, this means objectType 30, or a workflow step with
        // status 50. Either one hides both the buttons and the result label.
        if (objectType == 30
            || workFlowStep != null
            && workFlowStep.status == 50
        ) {
            buttonsLayout.visibility = View.GONE
            approvedView.visibility = View.GONE
            return
        }
        if (stepActionDone) {
            // For type 30, no result text is shown. The spinner stays up for 500ms, then the flags
            // reset and the steps are rebuilt.
            if (mBaseObject.type == 30) {
                buttonsLayout.visibility = View.VISIBLE
                buttonsLayout2.visibility = View.GONE
                processingView.visibility = View.VISIBLE
                approvedView.visibility = View.GONE
                approvedView.postDelayed({
                    stepActionDone = false
                    resultShown = false
                    approvedView.visibility = View.GONE
                    buttonsLayout.visibility = View.GONE
                    reloadSteps()
                }, 500L)
                return
            }
            val step = selectedStep
            if (step != null) {
                // Only step statuses 20 and 30 produce a result label. With any other status, or
                // with no selected step, the method returns and leaves the current button views as
                // they are.
                if (step.status == 20
                    || step.status == 30
                ) {
                    if (!resultShown) {
                        buttonsLayout.visibility = View.VISIBLE
                        buttonsLayout2.visibility = View.GONE
                        processingView.visibility = View.GONE

                        approvedView.visibility = View.VISIBLE

                        // Status 20 uses green with a type-specific word: 10 gives Approved, 20
                        // gives Acknowledged, 79 gives Completed. Other types keep whatever text
                        // the label already had.
                        if (step.status == 20) {
                            approvedView.setTextColor(mContext.resources.getColor(R.color.color_actions_green))
                            when (mBaseObject.type) {
                                10 -> approvedView.text =
                                    mContext.getString(R.string.Approved)
                                20 -> approvedView.text =
                                    mContext.getString(R.string.Acknowledged)
                                79 -> approvedView.text =
                                    mContext.getString(R.string.Completed)
                                else -> {}
                            }
                            approvedView.setBackgroundResource(R.drawable.transaction_btn_approved)
                        } else if (step.status == 30) {
                            approvedView.text = mContext.getString(R.string.Declined)
                            approvedView.setBackgroundResource(R.drawable.transaction_btn_declined)
                            approvedView.setTextColor(mContext.resources.getColor(R.color.colorNegative))
                        }
                        // Set before the delay, so reloads during the next 3 seconds skip this
                        // block instead of posting more resets.
                        resultShown = true
                        // After 3000ms both flags reset, the label and buttons hide, and
                        // reloadSteps runs again. With stepActionDone now false, that pass builds
                        // normal buttons through updateButtonsForStatus.
                        approvedView.postDelayed({
                            stepActionDone = false
                            resultShown = false
                            approvedView.visibility = View.GONE
                            buttonsLayout.visibility = View.GONE
                            reloadSteps()
                        }, 3000L)
                    }
                }
            }
            return
        }
        updateButtonsForStatus(status, mySteps)
    }

    /**
     * Rebuilds the whole steps container from the current transaction and then decides between
     * action buttons and the prepare button.
     */
    fun reloadSteps() {
        Log.d("ActionDetailsViewHolder", "reloadSteps")
        val steps: List<Transaction.Step> = mBaseObject.steps
        // With no steps it returns before clearing, so the steps container and buttons keep
        // whatever an earlier pass left there.
        if (steps.isEmpty()) {
            return
        }
        stepsContainer?.removeAllViews()

        val wfStep = mBaseObject.workflowStep
        // The preparation section is added when preparation is enabled and not skipped by the
        // args. For type 40 it is dropped once the task has started, while other types keep it and
        // show Completed.
        if (mBaseObject.isPreparationEnabled && !(mBaseObject.type == 40 && WorkflowUtil.isTaskStarted(
                mBaseObject
            )) &&
            !shouldSkipPrepare()
        ) {
            addPreparationSteps()
        }

        showSteps(steps)

        // Once preparation is done, the user's step is the first one with an active assignee that
        // is not terminal. If none qualifies, it falls back to the first step with an active
        // assignee, even a terminal one.
        if (!isPreparationPending()) {
            var mySteps = mBaseObject.steps.find {
                TransactionStepViews.hasActiveAssignee(it.assignee)
                        && !it.isTerminal
            }
            if (mySteps == null) {
                mySteps = steps.find { TransactionStepViews.hasActiveAssignee(it.assignee) }
            }
            // Preview types 100 and 101 only get the empty, disabled button area. Any other type
            // gets real buttons.
            when (viewType) {
                100 -> {
                    showDisabledActionButtons()
                }
                101 -> {
                    showDisabledActionButtons()
                }
                else -> {
                    showActionButtons(mBaseObject.status, mySteps)
                }
            }
        } else {
            when (viewType) {
                100 -> {
                    showPrepareButton(false)
                }
                101 -> {
                    showPrepareButton(false)
                }
                else -> {
                    // While preparation is pending in the normal view, the Prepare button is
                    // offered only when the editor is an active assignee; otherwise the button
                    // area is hidden.
                    if (!TransactionStepViews.hasActiveAssignee(mBaseObject.editor)) {
                        buttonsLayout.visibility = View.GONE
                        buttonsLayout2.removeAllViews()
                    } else {
                        showPrepareButton(true)
                    }
                }
            }
        }
    }

    open fun updateTypeIcon() {
        val iconRes = BinderActionUtil.getTransactionIconRes(mBaseObject)
        typeIcon.setImageResource(iconRes)
    }

    fun setActionInProgress(inProgress: Boolean) {
        actionInProgress = inProgress
    }

    fun setSelectedStep(step: Transaction.Step) {
        selectedStep = step
    }

    protected fun updateSelectedStep(step: Transaction.Step?) {
        selectedStep = step
    }

    protected fun setSelectedAction(action: Transaction.StepAction?) {
        selectedAction = action
    }

    /**
     * Adds a row naming the custom folder. Tapping it opens the folder's files only when the
     * transaction has an attachment folder.
     */
    protected fun addCustomFolderView(container: ViewGroup?) {
        val view = LayoutInflater.from(mContext).inflate(
            R.layout.mx_item_action_custom_folder, null
        )
        container?.addView(view)
        val nameView = view.findViewById<TextView>(R.id.tv_custom_folder_name)
        val customFolderName = mBaseObject.customFolderName ?: ""
        val text = mContext.getString(R.string.File_Folder_x, customFolderName)
        val span = SpannableString(text)
        val spaceColor = MaterialColors.getColor(nameView, R.attr.colorPrimary)
        // Colors the final customFolderName.length characters of the formatted text; for example,
        // a 4-character name colors the last 4 characters. A null name becomes empty, so the span
        // covers nothing.
        span.setSpan(
            ForegroundColorSpan(spaceColor), text.length - customFolderName.length,
            text.length, 0
        )
        nameView.text = span
        nameView.setOnClickListener {
            val binder = mBaseObject.binder
            val folder = mBaseObject.attachmentFolder
            folder?.let {
                mContext.startActivity(
                    WorkFlowFilesActivity.getStartIntent(mContext, binder.userBinder, it)
                )
            }
        }
    }

    protected fun setCustomView(customView: View?) {
        this.customView = customView
    }

    protected fun setStepActionDone(stepActionDone: Boolean) {
        this.stepActionDone = stepActionDone
    }

    /**
     * Adds rows for one reference. If it is a data reference whose variable resolves for the
     * current workflow step, a single variable row is added; otherwise rows are added for its
     * referenced files.
     */
    fun addAttachmentView(
        entity: BinderReference,
        attachmentsContainer: ViewGroup?,
        hintMessage: String?
    ) {
        val variable =
            DdrUtil.findVariableForStep(entity.ddrVariable, mBaseObject.workflowStep)
        if (variable != null && entity.isDdr) {
            addVariableView(variable, attachmentsContainer)
        } else {
            var entities = entity.referenceFiles
            // A reference with no files adds nothing.
            if (entities.isEmpty()) {
                return
            }
            if (!entity.isDdr) {
                // Non-data references show only their first file. Data references show every file.
                entities = entities.subList(0, 1)
            }
            for (entity1 in entities) {

                val view = LayoutInflater.from(mContext).inflate(
                    R.layout.mx_item_action_attachments, null
                )
                attachmentsContainer?.addView(view)
                val nameView = view.findViewById<TextView>(R.id.tv_name)
                val desView = view.findViewById<TextView>(R.id.tv_des)
                val thumbnailIv = view.findViewById<ImageView>(R.id.iv_thumbnail)
                desView.visibility = View.VISIBLE
                // The description prefers the caller's hint, then the file subtitle. INVISIBLE
                // rather than GONE keeps the row height the same when there is no text.
                if (!TextUtils.isEmpty(hintMessage)) {
                    desView.text = hintMessage
                } else if (entity1 is BinderFile) {
                    val subTitle =
                        FileAttachmentViewHolder.getFileSubtitle(
                            mContext,
                            entity1
                        )
                    if (subTitle.length > 0) {
                        desView.text = subTitle
                    } else {
                        desView.visibility = View.INVISIBLE
                    }
                } else {
                    desView.visibility = View.INVISIBLE
                }

                if (entity1 is BinderFile) {
                    nameView.text =
                        FileAttachmentViewHolder.getFileName(
                            mContext,
                            entity1
                        )
                } else {
                    // Entries that are not BinderFile get an empty name and keep the layout's
                    // default thumbnail.
                    nameView.text = ""
                }
                // bindThumbnail takes a BinderFile, so only file entries get a thumbnail.
                if (entity1 is BinderFile) {
                    FileAttachmentViewHolder.bindThumbnail(
                        entity1,
                        thumbnailIv
                    )
                }
                view.setOnClickListener {
                    // The click reports the file, whether the reference is a data reference, and
                    // whether the reference type equals 5.
                    listener?.onItemAction(
                        entity1,
                        entity.isDdr,
                        entity.type == 5
                    )
                }
            }
        }
    }

    /**
     * Stores the real transaction and immediately rebuilds the steps, so mock step sections can
     * resolve their step group from it.
     */
    open fun setRealTransaction(real: Transaction) {
        Log.d("ActionDetailsViewHolder", "setRealTransactionFromTempBoard transaction = $real")
        realTransaction = real

        reloadSteps()
    }

    /**
     * Default shows all steps in one NORMAL section. Subclasses can split them into uploader,
     * reviewer and other sections.
     */
    open fun showSteps(stepList: List<Transaction.Step>) {
        addStepsContainerView(stepList, AssigneeType.NORMAL)
    }

    open fun showAttachments(attachments: List<BinderReference>) {
        Log.d("ActionDetailsViewHolder", "setTransactionAttachment")
        // Attachments are merged first, so a mock transaction also shows its own references.
        showSupportFiles(mergeAttachments(attachments), attachmentListLayout)
    }

    /**
     * Adds one step section: a header chosen by assigneeType, a progress label, one row per step
     * and an optional completion-type line. isPreviousPartFinished false stops any row from being
     * marked current.
     */
    fun addStepsContainerView(
        steps: List<Transaction.Step>,
        assigneeType: AssigneeType,
        isPreviousPartFinished: Boolean = true,
        isDocusignWithAnchorTag: Boolean = false
    ) {
        if (steps.isEmpty()) {
            return
        }

        val view =
            LayoutInflater.from(mContext).inflate(R.layout.layout_action_steps_container, null, false)
        val processInfo = view.findViewById<TextView>(R.id.tv_process_info)
        val completionTypeTv = view.findViewById<TextView>(R.id.tv_completion_type)
        val progressCount = view.findViewById<TextView>(R.id.progress_count)
        val container = view.findViewById<LinearLayout>(R.id.step_container)
        when (assigneeType) {
            AssigneeType.NORMAL -> {
            if (isDocusignWithAnchorTag) {
                processInfo.text = mContext.getString(R.string.Signers)
            } else {
                processInfo.text = mContext.getString(R.string.Progress)}
            }

            AssigneeType.UPLOADER -> processInfo.text = mContext.getString(R.string.Upload_Progress)

            AssigneeType.REVIEWER -> processInfo.text = mContext.getString(R.string.Review_Progress)

            AssigneeType.APPROVAL_REVIEWER -> processInfo.text = mContext.getString(R.string.Will_be_reviewed_by)

            AssigneeType.DOCUSIGN_COPY -> processInfo.text = mContext.getString(R.string.Receives_a_copy)
        }

        // Progress counts terminal steps against all steps. For example, 3 steps with 1 terminal
        // on an open, unpaused, not failed transaction read 1/3.
        val completeSteps = steps.filter { it.isTerminal }
        val completeCount = completeSteps.size
        val reviewerSize = steps.size
        val progressCountText: String
        val progressCountColor: Int

        // Transaction status wins first: 40 or 50 reads Canceled and 30 reads Completed.
        // Otherwise, paused reads Canceled, failed reads Skipped, and an uploader section with
        // every step terminal reads Completed.
        when (mBaseObject.status) {
            40, 50 -> {
                progressCountText = mContext.getString(R.string.Canceled)
                progressCountColor = mContext.resources.getColor(R.color.transaction_rejected_border)
            }
            30 -> {
                progressCountText = mContext.getString(R.string.Completed)
                progressCountColor =
                    mContext.resources.getColor(R.color.transaction_approved_border)
            }
            else -> {
                if (isPaused()) {
                    progressCountText = mContext.getString(R.string.Canceled)
                    progressCountColor =
                        mContext.resources.getColor(R.color.transaction_rejected_border)
                } else if (isFailed()) {
                    progressCountText = mContext.getString(R.string.Skipped)
                    progressCountColor =
                        MaterialColors.getColor(progressCount, R.attr.colorOnSurfaceVariant)
                } else {
                    if (assigneeType == AssigneeType.UPLOADER && completeCount == reviewerSize) {
                        progressCountText = mContext.getString(R.string.Completed)
                        progressCountColor =
                            mContext.resources.getColor(R.color.transaction_approved_border)
                    } else {
                        progressCountText = "$completeCount/$reviewerSize"
                        progressCountColor =
                            MaterialColors.getColor(progressCount, R.attr.colorOnSurfaceVariant)
                    }
                }
            }
        }
        progressCount.setTextColor(progressCountColor)
        progressCount.text = progressCountText
        val currentSteps = steps.filter { !it.isTerminal }
        // The current order number is that of the first non-terminal step in list order. It is -1
        // when all steps are terminal or the previous part is unfinished, and step rows compare
        // against it.
        var currentOrderNumber = currentSteps.firstOrNull()?.orderNumber ?: -1
        if (!isPreviousPartFinished) {
            currentOrderNumber = -1
        }
        val orderStep = steps.groupBy { it.orderNumber }
        // A single column means every step shares one order number.
        val singleColumn = orderStep.size == 1
        container.removeAllViews()
        // Row numbers go up each time the order number differs from the previous step's, so the
        // list order matters. Orders [1,1,2] give rows 1,1,2, while [1,2,1] give rows 1,2,3.
        var lastOrderNumber = Int.MIN_VALUE
        var rowNumber = 0
        steps.forEach {
            if (it.orderNumber != lastOrderNumber) {
                lastOrderNumber = it.orderNumber
                rowNumber += 1
            }
            TransactionStepViews.addTransactionStepView(
                mContext,
                fragmentArgs,
                container,
                mBaseObject,
                currentOrderNumber,
                rowNumber,
                singleColumn,
                it,
                this,
                actionButtonCallback
            )
        }

        // The completion type is looked up only for sections with more than one step. A mock
        // transaction uses the real transaction's steps of the same assignee type to get the group
        // id; a real one uses its first step's group id.
        val stepGroup = if (steps.size > 1) {
            if (mBaseObject.isMock && realTransaction != null) {
                val reviewerSteps = when (assigneeType) {
                    AssigneeType.NORMAL -> realTransaction!!.steps
                    AssigneeType.UPLOADER -> getUploaderSteps(realTransaction!!)
                    AssigneeType.REVIEWER -> getReviewerSteps(realTransaction!!)
                    AssigneeType.APPROVAL_REVIEWER -> getApprovalReviewerSteps(realTransaction!!)
                    AssigneeType.DOCUSIGN_COPY -> getDocuSignCopySteps(realTransaction!!)
                }
                if (reviewerSteps.isNotEmpty()) {
                    realTransaction!!.stepGroups.find {
                        it.stepGroupId == reviewerSteps[0].stepGroupId
                    }
                } else {
                    null
                }
            } else if (!mBaseObject.isMock && steps.isNotEmpty()) {
                mBaseObject.stepGroups.find {
                    it.stepGroupId == steps[0].stepGroupId
                }
            } else {
                null
            }
        } else {
            null
        }
        // With no group found, the completion-type view is left as the layout defines it.
        if (stepGroup != null) {
            val completionType = TransactionStepViews.getCompletionTypeText(
                mContext,
                mBaseObject.type,
                stepGroup.completionType,
                assigneeType
            )
            if (completionType.isNullOrEmpty()) {
                completionTypeTv.visibility = View.GONE
            } else {
                completionTypeTv.visibility = View.VISIBLE
                completionTypeTv.text = completionType
            }
        }
        stepsContainer?.addView(view)
    }

    /**
     * Starts with the button area and result label hidden, so a transaction that cannot be
     * completed, or a missing step, leaves nothing visible.
     */
    open fun updateButtonsForStatus(transactionStatus: Int, mySteps: Transaction.Step?) {
        buttonsLayout.visibility = View.GONE
        approvedView.visibility = View.GONE
        val stepStatus = mySteps?.status ?: 0
        if (!mBaseObject.canComplete()) {
            return
        } else if (mySteps != null) {
            // Step status 0 or 50 gets buttons. They are enabled only while the transaction status
            // is exactly 10.
            if (stepStatus == 0 || stepStatus == 50) {
                // Moving to a different step than the last one built clears the app-wide set of
                // reviewed attachment ids. The same step, or the first step seen, keeps the set.
                if (!TextUtils.isEmpty(lastStepId) && !TextUtils.equals(
                        lastStepId,
                        mySteps.id
                    )
                ) {
                    ApplicationDelegate.getInstance().getReviewedAttachmentIds().clear()
                }
                lastStepId = mySteps.id
                buttonsLayout.visibility = View.VISIBLE
                processingView.visibility = View.GONE
                updateActionButtons(
                    mBaseObject, mySteps,
                    transactionStatus == 10
                )
            } else if (stepStatus == 10) {
                buttonsLayout.visibility = View.VISIBLE
                processingView.visibility = View.VISIBLE
                processingView.startProgress()
                buttonsLayout2.visibility = View.GONE
            } else {
                buttonsLayout.visibility = View.GONE
            }
        }
    }

    /**
     * Used by reloadSteps to choose the prepare path and by showNotStartedError for its not-ready
     * message.
     */
    override fun isPreparationPending(): Boolean {
        // True while preparation is still pending: enabled, the task not started, and not skipped
        // by the fragment args.
        return mBaseObject != null && mBaseObject.isPreparationEnabled && !WorkflowUtil.isTaskStarted(mBaseObject)
                && !shouldSkipPrepare()
    }

    /**
     * Clears existing buttons first. A cancelled step gets the empty, disabled area instead of
     * real buttons.
     */
    open fun updateActionButtons(
        transaction: Transaction,
        step: Transaction.Step,
        isEnable: Boolean
    ) {
        Log.d("ActionDetailsViewHolder", "updateActionButtons")
        buttonsLayout.visibility = View.GONE
        buttonsLayout2.removeAllViews()
        if (isCancelled()) {
            showDisabledActionButtons()
        } else {
            addActionButtons(transaction, step, isEnable)
        }
    }

    /**
     * Hook for subclasses. In handleActionClick, returning false does not block the action; it
     * only skips the team-to-user reassignment before performAction.
     */
    open fun canPerformAction(button: Button, action: Transaction.StepAction): Boolean {
        return true
    }

    /**
     * Shows the button area with no buttons in it.
     */
    open fun showDisabledActionButtons() {
        Log.d("ActionDetailsViewHolder", "showDisableActionButtons")
        buttonsLayout.visibility = View.VISIBLE
        buttonsLayout2.visibility = View.VISIBLE
        buttonsLayout2.removeAllViews()
    }

    /**
     * Builds a filled or outlined button with weight 1 and 8dp side margins, returning the view
     * with id btn_action_1 from the inflated layout.
     */
    fun createActionButton(isFilled: Boolean, isEnable: Boolean): Button {
        val resId = if (isFilled)
            R.layout.layout_action_details_action_filled_button
        else
            R.layout.layout_action_details_action_outlined_button
        val actionButton = LayoutInflater.from(mContext).inflate(resId, null, false)
        val buttonView = actionButton
            .findViewById<Button>(R.id.btn_action_1)
        val margin = UIDeviceHelper.dpToPx(ApplicationDelegate.getContext(), 8f)
        val params = LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1f
        )
        params.setMargins(margin, 0, margin, 0)
        buttonView.layoutParams = params
        buttonView.isEnabled = isEnable
        return buttonView
    }

    open fun addActionButtons(
        transaction: Transaction, step: Transaction.Step, isEnable: Boolean
    ) {
        val actions = step.actions
        buttonsLayout.visibility = View.VISIBLE
        // Buttons sit in a row when there are at most 2 actions and the type is not 80; otherwise
        // they stack full width. The count includes declines that are later skipped, so 3 actions
        // with decline disabled still stack 2 buttons.
        val isHorizontal =
            actions.size <= 2 && mBaseObject.type != 80
        buttonsLayout2.orientation = if (isHorizontal) LinearLayout.HORIZONTAL
        else LinearLayout.VERTICAL
        for (action in actions) {
            // A decline action gets no button unless the transaction enables declining.
            if (action.type == "ACTION_TYPE_DECLINE"
                && !mBaseObject.isDeclineEnabled()
            ) {
                continue
            }
            val actionButton = createActionButton(
                TextUtils.equals(action.style, "branding"), true
            )
            val margin = UIDeviceHelper
                .dpToPx(ApplicationDelegate.getContext(), 8f)
            val params: LinearLayout.LayoutParams
            if (isHorizontal) {
                params = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f
                )
                params.setMargins(margin, 0, margin, 0)
            } else {
                params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.setMargins(margin, margin, margin, margin)
            }
            actionButton.layoutParams = params
            // A button is enabled only if the caller allows it and the holder is editable.
            actionButton.isEnabled = isEnable && editable
            // The tag carries the action so that later code can find which action a button stands
            // for.
            actionButton.tag = action
            when (action.type) {
                "ACTION_TYPE_APPROVE" -> {
                    actionButton.setText(R.string.Approve)
                }
                "ACTION_TYPE_DECLINE" -> {
                    actionButton.setText(R.string.Decline)
                    actionButton.setTextColor(MaterialColors.getColor(actionButton, R.attr.colorNegative))
                }
                "ACTION_TYPE_ACKNOWLEDGE" -> {
                    // An acknowledge that forces reading shows the review label only when the
                    // transaction has references to review.
                    if (action.forceRead && transaction.getReferences(null).isNotEmpty()) {
                        actionButton.setText(R.string.Review_acknowledge)
                    } else {
                        actionButton.setText(R.string.Acknowledge)
                    }
                }
                "ACTION_TYPE_CONFIRM" -> {
                    actionButton.setText(R.string.Confirm)
                    if (mBaseObject.type == 40) {
                        confirmButton = actionButton
                        actionButton.isEnabled = false
                    }
                }
                "ACTION_TYPE_DONE" -> {
                    actionButton.setText(R.string.Complete)
                }
                "ACTION_TYPE_SIGN" -> {
                    actionButton.setText(R.string.Review_Sign)
                }
                "ACTION_TYPE_REOPEN" -> {
                    actionButton.text = getReopenText(action.type)
                }
                "ACTION_TYPE_FILL_FORM" -> {
                    // Type 70 uses the PDF form label; every other type uses the general form
                    // label.
                    if (mBaseObject.type == 70) {
                        actionButton.setText(R.string.Fill_Out_PDF_Form)
                    } else {
                        actionButton.setText(R.string.Fill_Out_Form)
                    }
                }
                "ACTION_TYPE_UPLOAD" -> {
                    actionButton.setText(R.string.Upload_Files)
                }
                "ACTION_TYPE_COMPLETE" -> {
                    actionButton.setText(R.string.Complete)
                }
                "ACTION_TYPE_START_VERIFICATION" -> {
                    actionButton.setText(R.string.Start_Verification)
                }
                else -> {
                    // Unknown action types use the server text when present; otherwise the
                    // layout's default text stays.
                    if (!TextUtils.isEmpty(action.text)) {
                        actionButton.text = action.text
                    }
                }
            }
            actionButton.setOnClickListener {
                handleActionClick(
                    actionButton, transaction, step, action
                )
            }
            buttonsLayout2.addView(actionButton)
        }
        buttonsLayout2.visibility = View.VISIBLE
    }

    // Widens the tapped button before the action buttons give way to the processing view
    fun expandActionButton(view: View, onlyOne: Boolean) {
        // With a single button, the buttons hide at once and the spinner starts, unless a result
        // label is already showing.
        if (onlyOne) {
            buttonsLayout2.visibility = View.GONE
            if (!resultShown) {
                processingView.visibility = View.VISIBLE
                processingView.startProgress()
            }
        } else {
            val margin = UIDeviceHelper.dpToPx(ApplicationDelegate.getContext(), 8f)
            val params = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            )
            params.setMargins(margin, 0, margin, 0)
            // Animates the tapped button from its width to twice its width plus 8dp over 500ms.
            // For example, 300px at density 3 grows to (300 + 24) * 2 = 648px.
            val widthWithMargin = view.width + UIDeviceHelper.dpToPx(ApplicationDelegate.getContext(), 8f)
            val animator = ValueAnimator.ofInt(view.width, widthWithMargin * 2)
            animator.duration = 500L
            animator.addUpdateListener { valueAnimator ->
                view.layoutParams.width = valueAnimator.animatedValue as Int
                view.requestLayout()
            }
            animator.start()
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(animation: Animator) {
                    super.onAnimationCancel(animation)
                }

                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    buttonsLayout2.visibility = View.GONE
                    // Restores the weighted params so the button does not keep the animated fixed
                    // width the next time the row is shown.
                    view.layoutParams = params
                    if (!resultShown) {
                        processingView.visibility = View.VISIBLE
                        processingView.startProgress()
                    }
                }

                override fun onAnimationPause(animation: Animator) {
                    super.onAnimationPause(animation)
                }

                override fun onAnimationRepeat(animation: Animator) {
                    super.onAnimationRepeat(animation)
                }

                override fun onAnimationResume(animation: Animator) {
                    super.onAnimationResume(animation)
                }

                override fun onAnimationStart(animation: Animator) {
                    super.onAnimationStart(animation)
                }
            })
        }
    }

    fun handleActionClick(
        actionButton: Button,
        transaction: Transaction,
        step: Transaction.Step,
        action: Transaction.StepAction
    ) {
        // actionInProgress is set before any callback and is cleared here only when reassignment
        // fails or the assignment dialog is cancelled. The other paths leave it to performAction
        // or its callers.
        actionInProgress = true

        // Local helper that runs performAction whether or not the view-time update succeeds.
        fun updateViewTimeAndPerformAction() {
            // performAction runs whether the update succeeds or fails. The error is not surfaced
            // here.
            updateViewTimeIfNeeded(mBaseObject.type, object : ResultCallback2<Void?> {
                override fun onResult(result: Void?) {
                    performAction(actionButton, transaction, step, action)
                }

                override fun onError(errorCode: Int, errorMsg: String) {
                    performAction(actionButton, transaction, step, action)
                }
            })
        }

        // Commits the org-assigned step to the current user, then continues with the view-time
        // update and the action. On error it only logs and clears actionInProgress.
        fun reassignTeamToUser(workFlowStep: Transaction.Step) {
            actionButtonCallback.commitStep(
                workFlowStep,
                object : ResultCallback2<Void?> {
                    override fun onResult(result: Void?) {
                        updateViewTimeAndPerformAction()
                    }

                    override fun onError(errorCode: Int, errorMsg: String) {
                        Log.d(
                            "ActionDetailsViewHolder",
                            "reassignTeamToUser onFailure " + errorCode + " - " + errorMsg
                        )
                        setActionInProgress(false)
                    }
                })
        }

        // Only steps assigned to an org-type assignee, with canPerformAction true, go through
        // reassignment. The confirmation dialog appears only when shouldConfirmAssignment returns
        // true.
        if (step.assignee.isOrgType && canPerformAction(actionButton, action)) {
            if (shouldConfirmAssignment()) {
                MaterialAlertDialogBuilder(mContext)
                    .setTitle(R.string.Action_assignment)
                    .setMessage(R.string.The_action_will_be_assigned_to_you_Please_click_confirm_to_proceed)
                    .setPositiveButton(
                        R.string.Confirm
                    ) { _, _ ->
                        reassignTeamToUser(step)
                    }
                    .setNegativeButton(R.string.Cancel) { _, _ ->
                        setActionInProgress(false)
                    }
                    .show()
            } else {
                reassignTeamToUser(step)
            }
        } else {
            updateViewTimeAndPerformAction()
        }
    }

    /**
     * Carries out the chosen action. It is reached only through handleActionClick, after any
     * reassignment and the view-time callback.
     */
    abstract fun performAction(
        button: Button,
        transaction: Transaction,
        step: Transaction.Step,
        action: Transaction.StepAction
    )

    /**
     * Default false, so org steps are reassigned without asking.
     */
    open fun shouldConfirmAssignment(): Boolean {
        return false
    }

    override fun getViewType(): Int {
        return viewType
    }

    override fun getPreviewType(): Int {
        return viewType
    }

    /**
     * Returns the Reopen label for the reopen type and an empty string otherwise.
     */
    open fun getReopenText(actionType: String): String {
        return if (actionType == "ACTION_TYPE_REOPEN") mContext.resources.getString(
            R.string.Reopen
        ) else ""
    }

    /**
     * Picks the banner message. A mock transaction in preview type 102 always gets a message; a
     * started transaction, or a view type other than 102, gets none and the banner stays hidden.
     */
    fun showNotStartedError() {
        Log.d("ActionDetailsViewHolder", "showNotStartedError")
        val isInNextView: Boolean = (mBaseObject.isMock
                && viewType == 102)
        val isToBeByReviewed = isPreparationPending()
        val editor = mBaseObject.editor
        // Placeholder is true when preparation is pending and the editor is a placeholder, or when
        // any step's assignee is a placeholder.
        var isPlaceholder =
            (isToBeByReviewed
                    && (editor != null && editor.isPlaceholder))
        val steps: List<Transaction.Step> = mBaseObject.steps
        for (step in steps) {
            if (step.assignee.isPlaceholder) {
                isPlaceholder = true
                break
            }
        }
        val workflowStep = mBaseObject.workflowStep
        // Not started means workflow step status below 20 when there is a workflow step, otherwise
        // transaction status below 30.
        val isActionNotStart =
            if (workflowStep != null)
                workflowStep.status < 20
            else mBaseObject.status < 30
        if (isInNextView) {
            // Priority is: pending preparation, then a placeholder role, then a holding step the
            // user may view references for, and otherwise the queued message.
            val msg: String = if (isToBeByReviewed) {
                mContext.getString(R.string.The_action_is_not_ready)
            } else if (isPlaceholder) {
                mContext.getString(R.string.Role_need_to_be_set_to_proceed)
            } else if (workflowStep != null && workflowStep.isHolding
                && MyProfileInteractorImpl.getInstance().getPermissions().canViewDdr()) {
                mContext.getString(R.string.Action_not_started_and_referenced_data_is_being_processed)
            } else
                mContext.getString(R.string.Action_queued_and_awaiting_execution)
            updateErrorMessageViews(msg)
        } else if (isActionNotStart) {
            // Non-mock transactions that have not started show only the not-ready or placeholder
            // messages, and only in preview type 102.
            if (viewType == 102) {
                if (isToBeByReviewed) {
                    val msg = mContext.getString(R.string.The_action_is_not_ready)
                    updateErrorMessageViews(msg)
                } else if (isPlaceholder) {
                    val msg = mContext.getString(R.string.Role_need_to_be_set_to_proceed)
                    updateErrorMessageViews(msg)
                }
            }
        }
    }

    /**
     * Returns a new list and leaves the argument unchanged. If references are hidden for the user,
     * it holds just the given attachments.
     */
    open fun mergeAttachments(attachments: List<BinderReference>): List<BinderReference> {
        val list: MutableList<BinderReference> = ArrayList()
        list.addAll(attachments)
        // A mock transaction lists its own references ahead of the given ones
        if (mBaseObject.isMock && !MyProfileInteractorImpl.getInstance().getPermissions()
                .isReferencesHidden()
        ) {
            val templateReferences = mBaseObject.getReferences(null)
            list.addAll(0, templateReferences)
        }
        return list
    }

    /**
     * The parameter shadows the field: the field's section is shown or hidden, while rows are
     * cleared from and added to the passed container.
     */
    fun showSupportFiles(attachments: List<BinderReference>, attachmentsContainer: ViewGroup) {
        Log.d("ActionDetailsViewHolder", "showSupportFiles: ")
        if (attachments.isNotEmpty()) {
            this.attachmentsContainer.visibility = View.VISIBLE
        } else {
            this.attachmentsContainer.visibility = View.GONE
        }
        attachmentsContainer.removeAllViews()
        if (attachments.isNotEmpty()) {
            for (reference in attachments) {
                addAttachmentView(reference, attachmentsContainer, null)
            }
        }
    }

    /**
     * Protected accessors that give subclasses read access to the private views and state above.
     */
    protected fun getConfirmButton(): Button? {
        return confirmButton
    }

    protected fun getCustomView(): View? {
        return customView
    }

    protected fun getSelectedStep(): Transaction.Step? {
        return selectedStep
    }

    protected fun getSelectedAction(): Transaction.StepAction? {
        return selectedAction
    }

    protected fun getAttachmentsContainer(): ViewGroup {
        return attachmentsContainer
    }

    protected fun getTypeIcon(): ImageView {
        return typeIcon
    }

    protected fun getNotStartedAlertView(): TextView {
        return notStartedAlertView
    }

    protected fun getRealTransaction(): Transaction? {
        return realTransaction
    }

    protected fun getProcessingView(): ProcessingView {
        return processingView
    }

    protected fun getCustomLayout(): LinearLayout {
        return customLayout
    }

    protected fun getApprovedView(): TextView {
        return approvedView
    }

    protected fun getButtonsLayout2(): LinearLayout {
        return buttonsLayout2
    }

    protected fun getButtonsLayout(): LinearLayout {
        return buttonsLayout
    }

    protected fun getAttachmentListLayout(): LinearLayout {
        return attachmentListLayout
    }

    protected fun isFromOverview(): Boolean {
        return fromOverview
    }

    fun isActionInProgress(): Boolean {
        return actionInProgress
    }

    /**
     * Hides the banner first, so it shows again only if showNotStartedError sets a message.
     */
    open fun updateBannerErrorViews() {
        Log.d("ActionDetailsViewHolder", "updateBannerErrorViews: start")
        notStartedAlertView.visibility = View.GONE
        showNotStartedError()
        Log.d("ActionDetailsViewHolder", "updateBannerErrorViews: end")
    }

    /**
     * Click span that runs an optional callback and drops the default underline; a null callback
     * makes clicks do nothing.
     */
    private class CallbackClickableSpan(private val onClickListener: (() -> Unit)?) :
        ClickableSpan() {
        override fun onClick(widget: View) {
            onClickListener?.let { it() }
        }


        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }
    }

    /**
     * Shows the banner with a message. When buttonText is non-empty, it is appended after a space
     * and made a tappable, colored link.
     */
    fun updateErrorMessageViews(msg: String, buttonText: String? = null, buttonListener: (() -> Unit)? = null) {

        Log.d("ActionDetailsViewHolder", "updateErrorMessageViews msg = $msg buttonText = ${buttonText ?: ""}")
        notStartedAlertView.visibility = View.VISIBLE
        var text = msg
        if (!buttonText.isNullOrEmpty()) {
            // For example, msg "Set role." and buttonText "Edit" become "Set role. Edit", and the
            // link spans characters 10 to 14.
            text = String.format("%s %s", msg, buttonText)
        }
        if (!buttonText.isNullOrEmpty()) {
            // The last occurrence of the button text becomes the clickable link
            val pattern: Pattern =
                Pattern.compile(Pattern.quote(buttonText))
            val matcher: Matcher = pattern.matcher(text)
            val spannableString = SpannableStringBuilder().append(text)
            var start = 0
            var end = 0
            // Each match overwrites start and end, so only the last occurrence gets the spans,
            // which is the appended one.
            while (matcher.find()) {
                start = matcher.start()
                end = matcher.end()
            }
            spannableString.setSpan(
                CallbackClickableSpan(buttonListener), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableString.setSpan(
                ForegroundColorSpan(MaterialColors.getColor(notStartedAlertView, R.attr.colorPrimaryInverse)),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Without LinkMovementMethod, the ClickableSpan would not receive taps.
            notStartedAlertView.movementMethod = LinkMovementMethod.getInstance()
            notStartedAlertView.text = spannableString
        } else {
            notStartedAlertView.text = text
        }
    }

    /**
     * Cancelled means the workflow step status is below 10 while objectType is at most 10.
     */
    override fun isCancelled(): Boolean {
        return mBaseObject.workflowStep != null
                && mBaseObject.workflowStep.status < 10 && objectType <= 10
    }

    /**
     * Paused depends only on objectType being 30. It is also the objectType that showActionButtons
     * hides buttons for.
     */
    override fun isPaused(): Boolean {
        return objectType == 30
    }

    /**
     * Failed means the workflow step status is 50. addStepsContainerView then labels progress
     * Skipped.
     */
    override fun isFailed(): Boolean {
        return mBaseObject != null && mBaseObject.workflowStep != null && mBaseObject.workflowStep
            .status == 50
    }

    /**
     * reloadSteps runs before the banner update, so the banner reflects the same preparation state
     * used to choose the buttons.
     */
    override fun onBindViewHolder(position: Int) {
        super.onBindViewHolder(position)
        Log.i(
            "ActionDetail",
            "ActionDetailViewHolder onBindViewHolder mBaseObject={}",
            mBaseObject
        )
        updateTitle()
        updateTypeText()
        updateTypeIcon()
        updateSubtitle()
        updateDueDate()
        reloadSteps()
        updateBannerErrorViews()
    }

    /**
     * Must run before onBindViewHolder: it fills the lateinit fields used by reloadSteps and sets
     * viewType from the args, defaulting to 102 when the key is missing.
     */
    fun bind(
        itemClickListener: FlowItemViewHolder.OnItemClickListener,
        actionButtonCallback: ActionStepListener,
        isFromOverView: Boolean,
        preparationCallback: FlowItemViewHolder.ActionCallback,
        fragmentArgs: Bundle
    ) {
        setListener(itemClickListener)
        this.actionButtonCallback = actionButtonCallback
        this.fromOverview = isFromOverView
        this.preparationCallback = preparationCallback
        this.fragmentArgs = fragmentArgs
        viewType = this.fragmentArgs.getInt(
            "workflow_preview_type",
            102
        )
    }

    companion object
}
