/*
 * Shows a reminder step with a Complete button and a reminder line that is refreshed on every
 * bind. Performing an action reports status 50 for a reopen and 20 for anything else through
 * actionButtonCallback.
 */
package app.binder.holder

import android.content.Context
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.AppCompatTextView
import app.model.Transaction
import app.model.Transaction.Step
import app.model.Transaction.StepAction
import com.belrazo.binder.ui.action.ActionViewHolder
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R

/**
 * A view holder class to show Reminder steps.
 */
class ReminderViewHolder(
    context: Context?,
    itemView: View?
) : ActionViewHolder(context, itemView) {

    private var reminderView: AppCompatTextView? = null

    init {
        reminderView = itemView!!.findViewById<AppCompatTextView>(R.id.tv_reminder)
    }

    /**
     * Zero or negative values hide the line, so a step without a reminder shows nothing.
     */
    private fun showReminderTime(dateTime: Long) {
        if (dateTime > 0L) {
            reminderView?.visibility = View.VISIBLE
            reminderView?.text = mContext.getString(
                R.string.Reminder_time,
                AndroidUtils.formatFileSize(dateTime)
            )
        } else {
            reminderView?.visibility = View.GONE
        }
    }

    override fun addButtons() {
        super.addButtons()
        val btn = createButton(isPrimary = true, isFullWidth = false)
        buttonsLayout.addView(btn)
        btn.setText(R.string.Complete)
    }

    override fun onBindViewHolder(position: Int) {
        super.onBindViewHolder(position)
        // Rechecked on each bind because the holder can be reused for a different item whose
        // reminder value differs.
        showReminderTime(mBaseObject.myReminderTime)
    }

    override fun performAction(
        button: Button,
        transaction: Transaction,
        step: Step,
        action: StepAction
    ) {
        // The processing state is set and the step stored before the status update is sent.
        setProcessing(true)
        this.mDoActionStep = step
        setButtonLoading(button, false)
        // Example: an ACTION_TYPE_REOPEN action reports 50; a complete or any other action reports
        // 20.
        val st = if (action.type == "ACTION_TYPE_REOPEN") {
            50
        } else {
            20
        }
        actionButtonCallback.updateStepStatus(step, action, st, null, null, null)
    }
}
