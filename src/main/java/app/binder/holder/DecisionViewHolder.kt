/*
 * Renders a decision step as a list of action buttons. Before completion, one disabled button per
 * action of the first step is built, each tagged with its action. After completion, that list is
 * replaced by one disabled button showing the chosen action. Confirming a tapped action in a
 * dialog reports status 20 with the action id through actionButtonCallback. The bannerShown flag
 * keeps the status-20 new-actions banner to a single showing per holder instance.
 */
package app.binder.holder

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import app.core2.ApplicationDelegate
import app.model.Transaction
import com.belrazo.binder.ui.action.BaseActionViewHolder
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import dialog.AlertDialogBuilder

class DecisionViewHolder(context: Context?, itemView: View?) : BaseActionViewHolder(context, itemView) {
    /**
     * Set just before the banner is first shown and never cleared, so every later call to
     * updateBannerErrorViews on this holder returns at once.
     */
    private var bannerShown: Boolean = false
    /**
     * Does nothing for objects that are not completed, which leaves the buttons from
     * showDisabledActionButtons in place.
     */
    private fun addDecisionResultView() {
        if (mBaseObject.isCompleted()) {
            decisionContainer.visibility = View.VISIBLE
            actionsContainer.visibility = View.VISIBLE
            // Clearing first means a rebind replaces the buttons rather than stacking a second set
            // below them.
            actionsContainer.removeAllViews()
            val actionView = LayoutInflater.from(context)
                .inflate(R.layout.layout_action_details_action_elevatrd_button, null, false)
            // 8 dp in pixels, used as left and right margins only, with no top or bottom gap.
            val margin = UIDeviceHelper.dpToPx(ApplicationDelegate.getContext(), 8f)
            val buttonLayoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            buttonLayoutParams.setMargins(margin, 0, margin, 0)
            actionView.layoutParams = buttonLayoutParams
            val transactionButton = actionView.findViewById<Button>(R.id.btn_action_1)
            var currentAction: Transaction.StepAction? = null
            // Indexes steps[0] and, in the fallback below, actions[0], so both lists must be
            // non-empty or this throws.
            for (action in mBaseObject.steps[0].actions) {
                if (mBaseObject.customResult == action.id) {
                    currentAction = action
                    break
                }
            }
            // If no action id equals customResult, for example when it is null, the first action's
            // label is shown instead.
            val actionText =
                currentAction?.text ?: mBaseObject.steps[0].actions[0].text
            transactionButton.text = actionText
            transactionButton.layoutParams = buttonLayoutParams
            // Disabled because a confirmed decision cannot be changed.
            transactionButton.isEnabled = false
            Log.d(
                "DecisionViewHolder",
                "addDecisionResultView: transactionButton.text=" + transactionButton + ".text"
            )
            actionsContainer.addView(actionView)
        }
    }

    @SuppressLint("StringFormatInvalid")
    private fun showNewActionsBanner() {
        newActionsBanner.visibility = View.VISIBLE
        newActionsBanner.setBackgroundColor(context.resources.getColor(R.color.transaction_approved_color))
        // Example: 0 gives No_action_added, 1 gives one_new_action_added, 5 formats "5", 150
        // formats "99+".
        val stepsCount = mBaseObject.workflowStep.selectedDecisionBranchStepsCount
        if (stepsCount == 0) newActionsBanner.text =
            context.getString(R.string.No_action_added) else if (stepsCount == 1) newActionsBanner.text =
            context.getString(R.string.one_new_action_added) else newActionsBanner.text =
            context.getString(
                R.string.x_new_action_added,
                if (stepsCount > 99) "99+" else stepsCount.toString()
            )
        // Hides the banner 3000 ms later via the banner's own message queue.
        newActionsBanner.postDelayed({ newActionsBanner.visibility = View.GONE }, 3000)
    }

    override fun showDisabledActionButtons() {
        super.showDisabledActionButtons()
        //show disabled actions buttons
        if (!mBaseObject.steps.isEmpty()) {
            // Stacks one button per action, each filling the width with 8 px margins on all sides.
            actionsContainer.orientation = LinearLayout.VERTICAL
            for (action in mBaseObject.steps[0].actions) {
                // An action whose style is exactly "branding" gets the branded button variant.
                val isBranding = TextUtils.equals(action.style, "branding")
                val actionButton = createActionButton(isBranding, false)
                actionsContainer.addView(actionButton)
                val margin = UIDeviceHelper.dpToPx(ApplicationDelegate.getContext(), 8f)
                val buttonLayoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                buttonLayoutParams.setMargins(margin, margin, margin, margin)
                actionButton.layoutParams = buttonLayoutParams
                // The tag carries the action so a later tap can resolve which action the button
                // stands for.
                actionButton.tag = action
                actionButton.text = action.text
            }
        }
    }

    override fun updateBannerErrorViews() {
        // Returning early also skips hiding the banner, so a banner still on screen is left to its
        // delayed hide.
        if (bannerShown) {
            return
        }
        newActionsBanner.visibility = View.GONE
        // Status 20 is the same value performAction reports when a decision is confirmed.
        if (mBaseObject.workflowStep.status == 20) {
            // The banner is shown only when bannerView exists, and bannerShown is set before
            // showing so it appears once.
            if (bannerView != null && !bannerShown) {
                bannerShown = true
                showNewActionsBanner()
            }
        } else {
            // Any other status shows the not-started error instead of the banner.
            showNotStartedError()
        }
    }

    override fun onBindViewHolder(position: Int) {
        super.onBindViewHolder(position)
        // Runs after base binding so a completed object's result button replaces whatever base
        // binding put in actionsContainer.
        addDecisionResultView()
    }

    override fun performAction(
        button: Button,
        transaction: Transaction,
        step: Transaction.Step,
        action: Transaction.StepAction
    ) {
        // The message formats the tapped button's label into the warning that the selection is
        // final.
        val alertDlg = AlertDialogBuilder(context)
            .setTitle(context.getString(R.string.Confirm_Decision))
            .setMessage(
                context.getString(
                    R.string.The_selection_cannot_be_changed_once_confirmed,
                    button.text
                )
            )
            .setPositiveButton(
                R.string.Confirm
            ) { dialog, which ->
                setSelectedStep(step)
                // Sent only on Confirm; Cancel closes the dialog with no change. The action id
                // passed last is what addDecisionResultView later matches against customResult.
                actionButtonCallback.updateStepStatus(
                    step,
                    action,
                    20,
                    null,
                    null,
                    action.id
                )
            }
            .setNegativeButton(R.string.Cancel, null)
        alertDlg.show()
    }
}
