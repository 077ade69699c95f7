/*
 * Shows an acknowledge step and carries out the acknowledgement. performAction stores the step,
 * action and button in the shared fields mDoActionStep, doAction and actionButton. It then opens
 * the attachments screen when the first action forces reading and the transaction has references;
 * otherwise it notifies the StepDataListener. acknowledge and submitAcknowledgedAttachments must
 * run after performAction, because they read those stored fields to build the acknowledge request.
 * acknowledge sends the request as a status update with value 20, while
 * submitAcknowledgedAttachments hands it to the listener.
 */
package app.binder.holder

import acknowledgement.AcknowledgeAttachmentsFragment
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import app.binder.ResultCallback2
import app.common.FenvaRiaBuilder
import app.model.Transaction
import app.model.Transaction.Step
import app.model.Transaction.StepAction
import com.belrazo.binder.ui.action.ActionViewHolder
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.mepsdk.R
import org.parceler.Parcels as ParcelWrapper

/**
 * A view holder class to show Acknowledge steps.
 */
class AcknowledgeViewHolder(
    context: Context?,
    itemView: View?,
    private val acknowledgeCallback: StepDataListener?
) : ActionViewHolder(context, itemView) {

    /**
     * Builds the request from the step's custom data, the given ids and the assignee's userId,
     * then reports status 20 through actionButtonCallback; the two trailing nulls and the first
     * null are passed unchanged.
     */
    private fun doAcknowledge(acknowledges: List<Long>?) {
        val actionStep = mDoActionStep
        val action = doAction
        val rawData = mDoActionStep!!.customData
        val myId = mDoActionStep!!.assignee.userId
        val data = FenvaRiaBuilder.buildAcknowledgeRequest(rawData, acknowledges, myId)
        actionButtonCallback.updateStepStatus(actionStep!!, action, 20, null, data, null)
    }

    private fun openAcknowledgedAttachments() {
        val args = Bundle()
        // The transaction is copied into a fresh BinderTransactionVO and wrapped with Parceler so
        // the fragment receives it as a Parcelable.
        args.putParcelable("BinderTransactionVO", ParcelWrapper.wrap(BinderTransactionVO().apply {
            copyFrom(mBaseObject)
        }))
        args.putBoolean("extra_is_from_transaction_overview", isFromOverview())
        mDoActionStep?.let { step ->
            val data = FenvaRiaBuilder.getAcknowledgeReadAttachments(step.customData, step.assignee.userId)
            // The read-attachments extra is added only when non-empty, so the fragment sees either
            // a usable value or no key at all.
            if (data.isNotEmpty()) {
                args.putString(
                    "extra_is_acknowledge_read_attachments",
                    data
                )
            }
        }
        // The fragment is hosted by MXStackActivity and looked up by class name, with args as its
        // arguments.
        UIDeviceHelper.startStackActivity(
            mContext,
            MXStackActivity::class.java,
            AcknowledgeAttachmentsFragment::class.java.name,
            args
        )
    }

    private fun notifyAcknowledgeRequested() {
        acknowledgeCallback?.onStepCompleted()
    }

    /**
     * Does nothing unless performAction has already stored both a button and a step; otherwise the
     * processing state and button spinner are turned on before sending.
     */
    fun acknowledge(acknowledges: List<Long>?) {
        val btn = actionButton
        val actionStep = mDoActionStep
        if (btn != null && actionStep != null) {
            setProcessing(true)
            setButtonLoading(btn, true)
            val assignee = actionStep.assignee
            val isTeam = assignee.isOrgType && assignee.isMyTeam
            // A team assignee needs the step committed first; the acknowledge request is sent only
            // from the success callback, so a failed commit never sends it.
            if (isTeam) {
                actionButtonCallback.commitStep(actionStep, object : ResultCallback2<Void?> {

                    override fun onResult(response: Void?) {
                        doAcknowledge(acknowledges)
                    }

                    // On error the button leaves its loading state.
                    override fun onError(errorCode: Int, message: String?) {
                        // Hides the processing view and brings the buttons back so the user can
                        // retry.
                        getProcessingView().visibility = View.GONE
                        buttonsLayout.visibility = View.VISIBLE
                        setProcessing(false)
                    }
                })
            } else {
                doAcknowledge(acknowledges)
            }
        }
    }

    /**
     * Returns silently when no step is stored or no listener exists; doAction is expected to have
     * been set by performAction alongside mDoActionStep.
     */
    fun submitAcknowledgedAttachments(attachments: List<Long>) {
        if (mDoActionStep == null || acknowledgeCallback == null) {
            return
        }

        acknowledgeCallback.onStepActionData(
            mDoActionStep!!,
            doAction!!,
            FenvaRiaBuilder.buildAcknowledgeRequest(
                mDoActionStep!!.customData,
                attachments,
                mDoActionStep!!.assignee.userId
            )
        )
    }

    override fun canPerform(button: Button, action: StepAction): Boolean {
        return false
    }

    /**
     * The label depends on the first action of the first step: forceRead stays false when the
     * transaction has no steps or that step has no actions.
     */
    override fun addButtons() {
        super.addButtons()
        val btn = createButton(isPrimary = true, isFullWidth = false)
        buttonsLayout.addView(btn)

        var forceRead = false
        val ts = mBaseObject as Transaction
        if (ts.steps.isNotEmpty()) {
            val action = ts.steps[0].actions
            if (action.isNotEmpty()) {
                forceRead = ts.steps[0].actions[0].forceRead
            }
        }
        if (forceRead) {
            btn.setText(R.string.Review_acknowledge)
        } else {
            btn.setText(R.string.Acknowledge)
        }
    }

    override fun performAction(
        button: Button,
        transaction: Transaction,
        step: Step,
        action: StepAction
    ) {
        this.mDoActionStep = step
        this.doAction = action
        actionButton = button
        // Reads the first action of the step, so the step is expected to carry at least one
        // action.
        if (step.actions[0].forceRead) {
            val mediaList = transaction.getReferences(null)
            // Forced reading opens the attachment screen only when the transaction has references;
            // with none, it falls through to the plain listener notification.
            if (mediaList.isNotEmpty()) {
                openAcknowledgedAttachments()
                return
            }
        }

        notifyAcknowledgeRequested()
    }
}
