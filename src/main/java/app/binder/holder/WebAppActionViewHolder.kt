/*
 * Renders a transaction's workflow steps as web-app action buttons and routes their clicks.
 * updateStepsVisibility and updateStepActions decide which launch and complete buttons exist and
 * whether they are shown. showDisabledActionButtons adds inert launch buttons, and clicks reach
 * performAction through the inherited handleActionClick. performAction either hands a built
 * ApiRequest to launchWebAppCallback or marks the step done and reports a completion event to the
 * chat listener. buildFlowInfo gathers assignee, binder and workflow data into that request, and
 * every method reads the inherited baseObject as a Transaction.
 */
package app.binder.holder

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.Button
import app.chatdata.MepButtonType as ChatEventAction
import app.chatdata.MepActionType as ChatEventType
import app.chatdata.MepAction as ChatMessage
import app.chatdata.ChatPayload
import app.common.FenvaRiaBuilder
import app.core.ParcelableUser
import app.image.BinderActionUtil
import app.livechat.MEPClientDelegate
import app.model.Board
import app.model.Transaction
import app.model2.ApiRequest
import app.model2.WorkflowParams
import app.binder.MyProfileInteractorImpl
import com.belrazo.binder.ui.action.ActionViewHolder
import com.belrazo.mepsdk.R

class WebAppActionViewHolder(
    context: Context,
    itemView: View,
    private val launchWebAppCallback: WebAppLaunchListener?
) : ActionViewHolder(context, itemView) {
    override fun supportsLaunchAction(): Boolean {
        return true
    }

    override fun updateStepsVisibility(transactionStatus: Int, mySteps: Transaction.Step?) {
        val visibleSteps = (baseObject as Transaction).visibleSteps
        // The special case applies only when my step is the first of at least two visible steps,
        // matched by orderNumber, and the transaction cannot yet be completed. For example, three
        // visible steps whose first has orderNumber 1, with mySteps.orderNumber also 1, qualify.
        // Any other combination, including a null step, falls through to the base class.
        if (null != mySteps && visibleSteps.size > 1 && visibleSteps[0].orderNumber == mySteps.orderNumber && !baseObject.canComplete()) {
            when (transactionStatus) {
                // Status 10 shows the steps with enabled buttons and hides the approval and expiry
                // views, while every other status hides the whole steps container.
                10 -> {
                    stepsContainer?.visibility = View.VISIBLE
                    approvedView.visibility = View.GONE
                    expiryDateView.visibility = View.GONE
                    updateActionButtons(
                        baseObject as Transaction,
                        mySteps,
                        true
                    )
                }

                else -> {
                    stepsContainer?.visibility = View.GONE
                }
            }
        } else {
            super.updateStepsVisibility(transactionStatus, mySteps)
        }
    }

    override fun showDisabledActionButtons() {
        super.showDisabledActionButtons()
        val visibleSteps = (baseObject as Transaction).visibleSteps
        if (visibleSteps.isNotEmpty()) {
            // Launch buttons of the first visible step are added with no tag and no click
            // listener, so they only display the action text.
            for (action in (baseObject as Transaction).visibleSteps[0].actions) {
                if (action.type == "ACTION_TYPE_LAUNCH") {
                    val button = createActionButton(true, false)
                    button.text = action.text
                    attachmentsContainer.addView(button)
                }
            }
        }
    }

    override fun updateStepActions(
        transaction: Transaction,
        step: Transaction.Step,
        isEnable: Boolean
    ) {
        val stepActions = step.actions
        // The container is visible exactly when the step has at least one action.
        if (!stepActions.isNullOrEmpty()) {
            stepsContainer?.visibility = View.VISIBLE
        } else {
            stepsContainer?.visibility = View.GONE
        }

        for (action in stepActions) {
            var button: Button? = null
            val brandingStyle = (TextUtils.equals(action.style, "branding"))
            // Buttons are primary only when the caller enables them and the holder is editable.
            val primaryAction = (isEnable && isEditable)
            when (action.type) {
                "ACTION_TYPE_LAUNCH" -> {
                    // A launch button is visible only with the branding style, and it is hidden
                    // whenever the step has several actions and already has action logs.
                    var visible = brandingStyle
                    if (stepActions.size > 1 && step.hasActionLogs()) {
                        visible = false
                    }
                    button = createActionButton(visible, primaryAction)
                    button.tag = action
                    button.text = action.text
                }

                "ACTION_TYPE_COMPLETE" -> {
                    // A complete button appears in a single-step transaction once that step has
                    // logs, or in a multi-step one once the first visible step has logs; otherwise
                    // no button is made. Action types other than launch and complete also get
                    // none.
                    if (transaction.visibleSteps.size == 1) {
                        if (step.hasActionLogs()) {
                            button = createActionButton(brandingStyle, primaryAction)
                            button.tag = action
                            button.setText(R.string.Complete)
                        }
                    } else if (transaction.visibleSteps.size > 1 && transaction.visibleSteps[0].hasActionLogs()) {
                        button = createActionButton(brandingStyle, primaryAction)
                        button.tag = action
                        button.setText(R.string.Complete)
                    }
                }
            }

            if (button != null) {
                // This immutable copy lets the click lambda capture a non-null Button.
                val b = button
                button.setOnClickListener {
                    handleActionClick(
                        b,
                        transaction,
                        step,
                        action
                    )
                }
                attachmentsContainer.addView(button)
            }
        }
        // The container is shown even when no button was added.
        attachmentsContainer.visibility = View.VISIBLE
    }

    override fun performAction(
        button: Button,
        transaction: Transaction,
        step: Transaction.Step,
        action: Transaction.StepAction
    ) {
        val board = Board()
        board.objectId = baseObject.objectId
        // This value is passed to buildFlowInfo, which turns values of zero or less into an empty
        // string.
        val dueDate = board.dueDate
        if (action.type == "ACTION_TYPE_LAUNCH") {
            val flowInfo = buildFlowInfo(step, transaction, dueDate)
            // The request code is 20 with more than one visible step and -1 otherwise.
            val requestCode = if (transaction.visibleSteps.size > 1) 20 else -1
            // When no launch callback was given, a launch click does nothing here.
            launchWebAppCallback?.onWebAppLaunch(step, action, requestCode, flowInfo)
        } else if (action.type == "ACTION_TYPE_COMPLETE") {
            // The step status update runs first and does not depend on whether a chat listener
            // exists.
            actionButtonCallback.updateStepStatus(
                step,
                action,
                20,
                null,
                null,
                null
            )
            val flowInfo2 = buildFlowInfo(step, transaction, dueDate)
            // The event is sent only while a chat listener is registered. Its payload carries the
            // method, url and params of the same request a launch would build.
            if (MEPClientDelegate.getChatEventListener() != null) {
                val chatPayload = ChatPayload(
                    flowInfo2.httpMethod,
                    flowInfo2.url,
                    flowInfo2.params
                )
                MEPClientDelegate.getChatEventListener().onEvent(
                    null, ChatMessage(
                        baseObject.sequence, ChatEventType.LAUNCH_WEB_APP,
                        ChatEventAction.ACTION_TYPE_COMPLETE,
                        ParcelableUser(MyProfileInteractorImpl.getInstance().permissions),
                        baseObject.folderName,
                        chatPayload
                    )
                )
            }
        }
    }

    private fun buildFlowInfo(step: Transaction.Step, transaction: Transaction, workspaceDueDate: Long): ApiRequest {
        val assignee = step.assignee
        val sequence = transaction.workflowStep?.sequence
        val stepNum = transaction.sequence
        val flowIdStr = transaction.folderName
        val flowName = transaction.binder.clientUuid
        val myEmail = transaction.binder.emailAddress
        // When workflowStep is null, sequence is null and toString yields the text "null".
        val stepIdStr = sequence.toString()
        val assigneeId = assignee.uniqueId
        val assigneeFirstName = assignee.firstName
        val assigneeLastName = assignee.lastName
        val assigneeEmail = assignee.email
        val assigneePhone = assignee.phoneNumber
        val assigneeTitle = assignee.title
        val stepNumStr = stepNum.toString()
        // A positive value such as 5000 becomes "5000", while zero or a negative value becomes an
        // empty string.
        val dueDateStr = if (workspaceDueDate > 0) workspaceDueDate.toString() else ""
        val flowProp = transaction.binder.properties
        val workflowSteps = BinderActionUtil.loadWorkflowSteps(transaction)
        val customData = transaction.customData

        val params = WorkflowParams(
            flowIdStr, flowName, myEmail, stepIdStr,
            assigneeId, assigneeFirstName, assigneeLastName, assigneeEmail, assigneePhone,
            assigneeTitle, stepNumStr, dueDateStr, flowProp, workflowSteps
        )

        // The transaction's customData is passed alongside the collected params.
        return FenvaRiaBuilder.buildRequest(customData, params)
    }
}
