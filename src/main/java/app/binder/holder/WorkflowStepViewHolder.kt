/*
 * Shows a workflow step whose action taps are ignored. After base binding, await details are drawn
 * into detailsLayout for the step, wired to the optional file selection listener.
 */
package app.binder.holder

import android.content.Context
import android.view.View
import android.widget.Button
import app.model.BinderReference
import app.model.Transaction
import com.belrazo.binder.ui.action.BaseActionViewHolder
import action.await.AwaitActionUtils

class WorkflowStepViewHolder(context: Context?, itemView: View?, private val onAwaitCallback: FileSelectionListener?) : BaseActionViewHolder(context, itemView) {
    override fun performAction(
        button: Button,
        transaction: Transaction,
        step: Transaction.Step,
        action: Transaction.StepAction
    ) {
        //do nothing
    }

    override fun onBindViewHolder(position: Int) {
        super.onBindViewHolder(position)
        // Called after super so the base layout is bound first; the listener may be null.
        AwaitActionUtils.bindAwaitDetails(detailsLayout, mBaseObject.workflowStep, onAwaitCallback)
    }

    /**
     * Left empty, so attachments are never displayed for this holder.
     */
    override fun showAttachments(attachments: List<BinderReference>) {
    }
}
