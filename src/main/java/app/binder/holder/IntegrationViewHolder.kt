/*
 * Shows a transaction that is backed by an external integration inside an action list row. It
 * chooses the type icon and builds the action buttons from the first visible step, with a single
 * fixed button for one particular subtype. It decides between the default banner and a
 * disconnected-integration error by asking serviceCallback asynchronously. Button clicks go to
 * serviceCallback.onCustomAction, and that same subtype first shows a consent dialog. When
 * serviceCallback is null, the connection check, the reconnect handler and the click forwarding
 * all do nothing.
 */
package app.binder.holder

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import app.core2.ApplicationDelegate
import app.binder.MyProfileInteractorImpl
import app.feed.filerequest.FeedItemFactory
import app.feed.filerequest.IconType
import app.feed.filerequest.TransactionTypeProvider
import app.feed.filerequest.authId
import app.feed.filerequest.creatorUserId
import app.feed.filerequest.creatorUserName
import app.feed.filerequest.displayId
import app.model.Transaction
import com.belrazo.binder.ui.action.ActionViewHolder
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class IntegrationViewHolder(
        context: Context?, itemView: View?,
        private val serviceCallback: CustomActionListener?
) : ActionViewHolder(context, itemView) {

    private fun showIntegrationDisconnectedError() {
        Log.d("IntegrationViewHolder", "showErrorForIntegrationAppsDisconnected")

        // Both the approved view and the banner are hidden so that only the error message shows.
        approvedView.visibility = View.GONE
        bannerView.visibility = View.GONE

        val provider = TransactionTypeProvider.forCode(baseObject.type)
        val labels = provider.createTypeInfo(context, baseObject.subType);
        val title = labels.withTxn(baseObject).typeName
        val actionId = (baseObject as Transaction).displayId;
        // The viewer's role picks the message. The creator is checked first and gets a Reconnect
        // button that notifies serviceCallback. A guest gets a generic message with no button.
        // Anyone else gets a message naming the creator, the type title and the display id.
        if ((baseObject as Transaction).creatorUserId == MyProfileInteractorImpl.getInstance().permissions.userId) {
            val message = context.getString(R.string.integration_creator_error_msg_for_detail_2, title, actionId)
            updateErrorMessageViews(message, context.getString(R.string.Reconnect), {
                if (serviceCallback != null) {
                    serviceCallback.onCustomActionDismissed()
                }
            })
        } else if (MyProfileInteractorImpl.getInstance().permissions.isGuest) {
            val message = context.getString(R.string.integration_external_error_msg_for_detail)
            updateErrorMessageViews(message)
        } else {
            val message = context.getString(R.string.integration_internal_error_msg_for_detail, title, (baseObject as Transaction).creatorUserName, title, actionId)
            updateErrorMessageViews(message)
        }
    }

    override fun updateTypeIcon() {
        // Integration transactions load their icon through FeedItemFactory into the type icon
        // view. Every other transaction uses the parent's icon.
        if (FeedItemFactory.isIntegration(baseObject)) {
            FeedItemFactory.loadIcon(context, baseObject as Transaction, getTypeIcon(), IconType.ACTION_ICON)
        } else {
            super.updateTypeIcon()
        }
    }

    override fun showDisabledActionButtons() {
        super.showDisabledActionButtons()

        if (baseObject.getSubType() == "Jumio") {
            val button = createActionButton(true, false)
            buttonsLayout.addView(button)
            button.setText(R.string.Start_Verification)
        } else {
            // add a button for each action of the first step
            val stepList = (baseObject as Transaction).getVisibleSteps()
            if (stepList.isNotEmpty()) {
                // Despite its name, isMultiActions is true when the first step has two or fewer
                // actions. Those buttons sit side by side with width 0 and weight 1, so two
                // actions each take half the row. Three or more actions stack vertically at full
                // width.
                val isMultiActions = stepList[0].getActions().size <= 2
                buttonsLayout.orientation = if (isMultiActions) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
                for (action in stepList[0].getActions()) {
                    val button = createActionButton(TextUtils.equals(action.style, "branding"), false)
                    buttonsLayout.addView(button)
                    // This is 8dp converted to pixels through the application context. It is
                    // applied horizontally only in the side-by-side layout and on all four sides
                    // in the stacked one.
                    val margin = UIDeviceHelper.dpToPx(ApplicationDelegate.getContext(), 8f)
                    val params = if (isMultiActions) {
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                            setMargins(margin, 0, margin, 0)
                        }
                    } else {
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            setMargins(margin, margin, margin, margin)
                        }
                    }
                    button.setLayoutParams(params)
                    // The step action is attached to the button as its tag, together with the
                    // action's own text.
                    button.setTag(action)
                    button.setText(action.text)
                }
            }
        }
    }

    override fun updateBannerErrorViews() {
        // The banner starts hidden. If serviceCallback is null and the connection check is needed,
        // it stays hidden.
        bannerView.visibility = View.GONE

        // The special subtype, statuses 30, 40 and 50, and a missing or empty authId all skip the
        // connection check and show the default banner straight away.
        if (baseObject.getSubType() == "Jumio"
                || baseObject.getStatus() == 30
                || baseObject.getStatus() == 40
                || baseObject.getStatus() == 50
                || (baseObject as Transaction).authId.isNullOrEmpty()) {
            showDefaultBanner()
        } else {
            // check integration apps is disconnect or not
            Log.d("IntegrationViewHolder", "updateBannerErrorViews check integration app connection")
            if (serviceCallback != null) {
                // The check finishes later. Success shows the default banner, and any failure code
                // or message shows the disconnected error instead.
                serviceCallback.loadCustomActions({ showDefaultBanner() },
                        { _: Int, _: String -> showIntegrationDisconnectedError() })
            }
        }
    }

    /** The banner an action shows when nothing is wrong with its integration. */
    private fun showDefaultBanner() {
        // This calls the parent implementation directly, because calling this class's override
        // would run the connection check again.
        super.updateBannerErrorViews()
    }

    override fun performAction(button: Button, transaction: Transaction, step: Transaction.Step, action: Transaction.StepAction) {
        Log.d("IntegrationViewHolder", "onActionButtonClick: from integration")
        val integrationData = transaction.integrationData

        // Wrapping the call in a lambda lets the consent dialog delay it. The `!!` throws only
        // when it is invoked, and only if integrationData is null.
        val criticalAction = {
            serviceCallback?.onCustomAction(integrationData!!, (baseObject as Transaction).getSubType(), step, action)
        }

        when (transaction.subType) {
            "Jumio" -> {
                // For this subtype, only the positive button runs the action. Cancel just closes
                // the dialog, and the neutral button opens the privacy notice in a browser without
                // running it.
                MaterialAlertDialogBuilder(context)
                        .setMessage(R.string.Jumio_consent)
                        .setPositiveButton(R.string.Start) { dialog: DialogInterface?, which: Int -> criticalAction.invoke() }
                        .setNegativeButton(R.string.Cancel, null)
                        .setNeutralButton(R.string.View_Privacy_Notice) { dialog: DialogInterface?, which: Int ->
                            context.startActivity(Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://www.jumio.com/legal-information/privacy-policy/jumio-corp-privacy-policy-for-online-services/")))
                        }
                        .show()
            }
            else -> {
                // Every other subtype forwards the action immediately, with no confirmation.
                criticalAction.invoke()
            }
        }
    }
}
