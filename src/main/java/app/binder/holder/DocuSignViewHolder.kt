/*
 * Renders a DocuSign-backed transaction in an action list, building on the parent ActionViewHolder
 * and its bound baseObject. The object's docuSignData JSON and status decide which error banner,
 * documents list and step buttons appear. All remote work goes through the optional EnvelopeApi
 * callback, whose success and error lambdas update the views. Signing validates the stored
 * credentials and then opens a recipient view in a browser, creating an envelope from a template
 * first when none exists. Error code 2083 from these calls always leads to the disconnect banner.
 * Every path that shows the progress spinner dismisses it in each callback branch.
 */
package app.binder.holder

import action.await.TransactionStepViews
import app.actionitem.AppEntry
import app.binder.MyProfileInteractorImpl
import app.collab.MepCoreManager
import app.image.UserNames
import app.model.BinderReference
import app.model.Board
import app.model.BoardUserGroup
import app.model.Transaction
import app.signing.model.DocumentListResponse as DSDocumentList
import app.signing.model.DocumentListResponse.Document2
import app.signing.model.IdVerification
import app.signing.model.RecipientListResponse
import app.signing.model.RecipientViewRequestBody
import app.signing.model.UserCredentials
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.DynamicDrawableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.talmelor.service.docusign.DocPreviewFragment
import com.belrazo.binder.ui.action.ActionViewHolder
import com.google.android.material.color.MaterialColors
import com.google.gson.reflect.TypeToken
import org.parceler.Parcels
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.browser.BrowserActivity
import com.belrazo.util.Log
import docusign.DocuSignClient
import org.json.JSONObject
import java.util.regex.Pattern

/**
 * {@link DocuSignViewHolder} used to update details of docusign binder object view
 * holder.
 */
class DocuSignViewHolder(
    context: Context,
    itemView: View,
    private val callback: EnvelopeApi?
) : ActionViewHolder(context, itemView) {
    /**
     * Set to true only when the creator taps Reconnect after a 2083 validation failure; nothing in
     * this class reads or resets it.
     */
    var retryFlag = false
    /**
     * Computed again on each access from baseObject.docuSignData, so it follows the currently
     * bound object. It is null when baseObject or its docuSignData is null, and each read builds a
     * new UserCredentials.
     */
    val credentials: UserCredentials?
        get() {
            baseObject?.docuSignData?.let { docuSignData ->
                return UserCredentials(docuSignData)
            }
            return null
        }

    // shows the DocuSign disconnect error for the creator or for other members
    private fun showCreatorDisconnectError(userCredentials: UserCredentials?) {
        // Callers pass the credentials getter, which is null without docuSignData; in that case no
        // view changes.
        if (userCredentials == null)
            return

        // Documents and action buttons are hidden before any message is set, so the banner is the
        // only content left in these sections.
        attachmentsContainer.visibility = View.GONE
        buttonsLayout.visibility = View.GONE

        // Only the creator can restore the link, so only the creator gets a Reconnect action,
        // which asks the callback to refresh the session.
        if (userCredentials.creatorUserId == MyProfileInteractorImpl.getInstance().permissions.userId
        ) {
            val errorMsg = context.getString(
                R.string.creator_error_msg_for_detail_2, userCredentials.creatorDSEmail
            )
            updateErrorMessageViews(
                errorMsg,
                context.getString(R.string.Reconnect)
            ) { callback?.refreshSession() }

        } else {
            // Internal members get the creator's contact name and DocuSign email; clients get a
            // fixed message with neither.
            if (!MyProfileInteractorImpl.getInstance().permissions.isClient) {
                // Members are read from a Board built from the object's id. find returns null when
                // the creator is not among them, and that null is passed on to getContactName.
                val creator = Board().apply {
                    objectId = baseObject.objectId
                }.getMembers().find { userCredentials.creatorUserId == it.userId }
                val errorMsg = context.getString(
                    R.string.internal_error_msg_for_detail,
                    UserNames.getContactName(creator), userCredentials.creatorDSEmail
                )
                updateErrorMessageViews(errorMsg)
            } else {
                val errorMsg = context.getString(R.string.external_error_msg_for_detail)
                updateErrorMessageViews(errorMsg)
            }
        }
    }

    // shows the DocuSign auth error for the creator or for other members
    private fun showDocuSignCreatorAuthError() {
        Log.d(TAG, "showErrorForDocuSignCreatorAuthError start")

        // A local snapshot that shadows the property; returns early when the bound object has no
        // docuSignData.
        val credentials = credentials ?: return

        val creator = Board().apply {
            objectId = baseObject.objectId
        }.getMembers().find { credentials.creatorUserId == it.userId }

        attachmentsContainer.visibility = View.GONE
        buttonsLayout.visibility = View.GONE

        if (credentials.creatorUserId == MyProfileInteractorImpl.getInstance().permissions.userId
        ) {
            val errorMsg = context.getString(
                R.string.DocuSign_creator_auth_error_msg, credentials.creatorDSEmail
            )
            // For the creator, the banner depends on a live check. If the stored credentials still
            // validate, the failure is treated as retryable, and a Retry link requests a refreshed
            // action. If validation fails with 2083, a Reconnect link sets retryFlag and refreshes
            // the session. Any other validation error code leaves the section with attachments and
            // buttons hidden and no new message.
            callback?.validateCredentials(this.credentials!!, {
                updateErrorMessageViews(
                    errorMsg,
                    context.getString(R.string.Retry)
                ) { retryDocuSignAction(true) }
            }) { errorCode, _ ->

                if (errorCode == 2083) {
                    updateErrorMessageViews(
                        errorMsg,
                        context.getString(R.string.Reconnect)
                    ) {
                        retryFlag = true
                        callback?.refreshSession()
                    }
                }
            }
        } else {
            // Clients see only the creator's name, while internal members get the fuller message
            // with the email and a Retry link.
            if (MyProfileInteractorImpl.getInstance().permissions.isClient) {
                val errorMsg = context.getString(
                    R.string.DocuSign_client_auth_error_msg,
                    UserNames.getContactName(creator)
                )
                updateErrorMessageViews(errorMsg)
            } else {
                showInternalAuthError(creator, credentials, true)

            }
        }
    }

    /**
     * Its only caller passes retry as true. When retry is false, the button text is null while the
     * click lambda is still supplied.
     */
    private fun showInternalAuthError(
        creator: BoardUserGroup?, credentials: UserCredentials,
        retry: Boolean
    ) {
        Log.d(
            TAG, "showErrorForDocuSignCreatorAuthError showErrorForInternal hasRetry = $retry"
        )
        val errorMsg = context.getString(
            R.string.DocuSign_internal_auth_error_msg,
            UserNames.getContactName(creator), credentials.creatorDSEmail
        )
        updateErrorMessageViews(
            errorMsg,
            if (retry) context.getString(R.string.Retry) else null
        ) {
            retryDocuSignAction(true)
        }
    }

    // shows an error banner with a leading icon
    private fun showCanceledError(msg: String) {
        Log.d(TAG, "updateCanceledError start")
        bannerView.apply {
            visibility = View.VISIBLE
            background = this@DocuSignViewHolder.context.getDrawable(R.drawable.bg_docusign_cancel_error)
            // The cast requires the banner to sit in a LinearLayout. Start and end margins are set
            // to dimen_16, with zero top and bottom.
            val params: LinearLayout.LayoutParams =
                (this@DocuSignViewHolder.bannerView.layoutParams as LinearLayout.LayoutParams)
            params.setMargins(
                this@DocuSignViewHolder.context.resources.getDimension(R.dimen.dimen_16)
                    .toInt(), 0, this@DocuSignViewHolder.context.resources.getDimension(R.dimen.dimen_16).toInt(), 0
            )

            layoutParams = params
            setTextColor(MaterialColors.getColor(this, R.attr.colorOnSurface))

            // Bounds are set to the intrinsic size so the ImageSpan can measure the icon; a
            // Drawable with no bounds draws at zero size.
            val drawable: Drawable? =
                ContextCompat.getDrawable(this@DocuSignViewHolder.context, R.drawable.ic_ds_cancel_error)
            if (drawable != null) {
                drawable.setBounds(
                    0,
                    0,
                    drawable.intrinsicWidth,
                    (drawable.intrinsicHeight)
                )
            }

            // The two leading spaces matter: the span over range 0..1 draws the icon in place of
            // the first space, and the second space separates icon from text. Example: msg
            // "Failed" becomes "  Failed", with the icon at index 0 and the words starting at
            // index 2.
            val noColorValue = "  $msg"
            val sb = SpannableString(noColorValue)
            val icon = ImageSpan(drawable!!, DynamicDrawableSpan.ALIGN_CENTER)
            sb.setSpan(icon, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

            gravity = Gravity.START
            text = sb
        }
    }

    /**
     * Uses the same banner styling as showCanceledError but appends buttonText as a tappable link.
     * With null or empty buttonText, the message is shown plain, with no icon and no leading
     * spaces.
     */
    private fun showErrorWithButton(
        msg: String,
        buttonText: String?,
        onButtonClick: (() -> Unit)?
    ) {
        var errorMessage = msg
        val textView = bannerView
        textView.visibility = View.VISIBLE
        textView.background = context.getDrawable(R.drawable.bg_docusign_cancel_error)
        val params: LinearLayout.LayoutParams =
            (bannerView.layoutParams as LinearLayout.LayoutParams)
        params.setMargins(
            context.resources.getDimension(R.dimen.dimen_16).toInt(), 0,
            context.resources.getDimension(R.dimen.dimen_16).toInt(), 0
        )
        textView.layoutParams = params
        textView.setTextColor(MaterialColors.getColor(textView, R.attr.colorOnSurface))

        if (!buttonText.isNullOrEmpty()) {
            // Example: msg "ID check failed" with buttonText "Resend" gives "  ID check failed
            // Resend", 24 characters long, with "Resend" spanning 18..24.
            errorMessage = String.format("  %s %s", errorMessage, buttonText)
        }
        if (!buttonText.isNullOrEmpty()) {
            // buttonText is compiled as a regular expression, not a literal. The loop keeps the
            // last match, so the link lands on the appended copy even when the same words occur
            // earlier in msg. With no match, count and end both stay 0, which gives an empty
            // range.
            val r = Pattern.compile(buttonText)

// get a matcher object
            val m = r.matcher(errorMessage)
            val ssb = SpannableStringBuilder().append(errorMessage)
            var count = 0
            var end = 0

            while (m.find()) {
                count = m.start()
                end = m.end()
            }
            val drawable: Drawable? = ContextCompat.getDrawable(context, R.drawable.ic_ds_cancel_error)
            if (drawable != null) {
                drawable.setBounds(
                    0,
                    0,
                    drawable.intrinsicWidth,
                    (drawable.intrinsicHeight)
                )
            }
            val icon = ImageSpan(drawable!!, DynamicDrawableSpan.ALIGN_CENTER)

            ssb.setSpan(icon, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

            // The ClickableSpan calls onButtonClick when tapped. updateDrawState removes the
            // default underline and keeps the rest of the link paint.
            ssb.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    onButtonClick?.invoke()
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }, count, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            // The link range is also colored with colorPrimary so it stands out from the
            // colorOnSurface message text.
            val textColor = MaterialColors.getColor(textView, R.attr.colorPrimary)

            ssb.setSpan(ForegroundColorSpan(textColor), count, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // LinkMovementMethod routes touches to the ClickableSpan; without it the link would
            // render, but taps would do nothing.
            textView.movementMethod = LinkMovementMethod.getInstance()
            textView.text = ssb
        } else {
            textView.text = errorMessage
        }
    }

    // adding attachments
    private fun addAttachmentView(
        entity: Document2,
        envelopeId: String,
        templateId: String,
        credentials: UserCredentials,
        data: List<Document2>
    ) {
        // Each document gets its own inflated row appended to the container. The only caller
        // clears the container first, so rows do not pile up across binds.
        val contentView: View = LayoutInflater.from(context).inflate(R.layout.mx_item_action_attachments, null)
        attachmentsContainer.addView(contentView)
        val tvName = contentView.findViewById<TextView>(R.id.tv_name)
        val tvDes = contentView.findViewById<TextView>(R.id.tv_des)
        val ivThumbnail = contentView.findViewById<ImageView>(R.id.iv_thumbnail)

        tvDes.visibility = View.VISIBLE
        // The description shows a fixed dash placeholder.
        tvDes.text = "-"
        tvName.text = entity.name
        // A tap revalidates the credentials before opening the preview. The spinner stays up until
        // either the success or the error lambda dismisses it.
        contentView.setOnClickListener {
            ProgressHudManager.showSpinner(context)
            callback?.validateCredentials(credentials, {
                ProgressHudManager.dismiss2()
                val bundle = Bundle()
                bundle.putParcelable("arg_current_doc", entity)
                // When envelopeId is empty, meaning only a template exists, the template id is
                // sent instead and the template flag is true. Example: envelopeId "" and
                // templateId "t1" give "t1" and true.
                bundle.putString(
                    "arg_envelop_template_id",
                    envelopeId.ifEmpty { templateId }
                )
                bundle.putBoolean(
                    "arg_is_from_ds_template",
                    envelopeId.isEmpty()
                )
                bundle.putParcelableArrayList(
                    "arg_doc_list",
                    data as ArrayList<Document2>
                )
                bundle.putParcelable("arg_user_credentials", credentials)
                // The preview also receives a BinderObjectVO copied from a Board built from the
                // transaction's objectId, wrapped with Parcels.wrap.
                val vo = BinderObjectVO()
                vo.copyFrom(Board((baseObject as Transaction).objectId))
                bundle.putParcelable("BinderObjectVO", Parcels.wrap(vo))

                UIDeviceHelper.startFragmentActivity(
                    context,
                    MXStackActivity::class.java, DocPreviewFragment::class.java, bundle
                )
            }) { errorCode, _ ->
                ProgressHudManager.dismiss2()
                // Code 2083 turns this holder into the disconnect banner; any other code shows the
                // generic DocuSign error dialog.
                if (errorCode == 2083) {
                    showCreatorDisconnectError(credentials)
                } else {
                    AndroidUtils.showDsErrorDialog(context)
                }
            }
        }

        // Requests the thumbnail of page 1 into the row's image view as soon as the row is built,
        // independent of any tap.
        callback?.loadPageThumbnail(
            credentials, envelopeId, templateId, entity, 1, ivThumbnail
        )
    }

    /**
     * Shows an error for identity verifications of the steps that are not in the loaded list
     */
    private fun checkIdentityVerification() {
        // The check runs against a freshly loaded template list. The failure lambda is empty, so a
        // failed load changes nothing.
        callback?.loadTemplateList({ templateListResponse ->
            val templateIdList = templateListResponse?.map { it.id }

            val list: List<Transaction.Step> = (baseObject as Transaction).steps

            for (step in list) {
                // Only the first action's payload is read; steps whose payload is null are
                // skipped.
                val jsonData = (step.actions[0] as Transaction.StepAction).payload ?: continue
                JSONObject(jsonData).optJSONObject("identity_verification")?.apply {

                    // The identity_verification object is serialized again with toString and
                    // parsed by Gson into IdVerification to read its id.
                    val type = object : TypeToken<IdVerification>() {}.type
                    val identityVerification = Gson().fromJson<IdVerification>(toString(), type)

                    // return@apply leaves only this step's block, so the loop goes on to the next
                    // step.
                    if (templateIdList != null && templateIdList.contains(identityVerification.id)) {
                        return@apply
                    }

                    val msg =
                        if (MyProfileInteractorImpl.getInstance().permissions.isClient) {
                            context.getString(R.string.ds_id_verification_client_error)
                        } else {
                            context.getString(R.string.ds_invalid_identity_verification_found_error)
                        }

                    // Each unmatched step rewrites the same banner, so several mismatches still
                    // show a single message.
                    showCanceledError(msg)
                }
            }
        }) { _, _ ->

        }
    }

    private fun openRecipientView(
        userCredentials: UserCredentials?,
        envelopeId: String,
        body: RecipientViewRequestBody?
    ) {
        // The ?: return inside the argument list exits openRecipientView before any request when
        // credentials or body is null.
        callback?.updateEnvelope(userCredentials ?: return, envelopeId, body ?: return, { response ->
            Log.d(TAG, "createRecipientView: ${response?.data}")
            ProgressHudManager.dismiss2()

            // The URL returned in response data is wrapped in an AppEntry with the fixed identity
            // "default" and type 1, then opened in BrowserActivity. A null response leaves url
            // null.
            val log: AppEntry = AppEntry().apply {
                identity = "default"
                type = 1
                url = response?.data
            }

            val intent = BrowserActivity.createIntent(context, log, false)
            context.startActivity(intent)

        }) { errorCode, _ ->
            ProgressHudManager.dismiss2()
            // 2083 leads to the disconnect banner, 110001 to an authentication-expired dialog, and
            // every other code to the generic DocuSign dialog.
            when (errorCode) {
                2083 -> {
                    showCreatorDisconnectError(userCredentials)
                }
                110001 -> {
                    // TextUtils.equals treats two nulls as equal. The creator and everyone else
                    // get different body text under the same title, with a single Dismiss button.
                    val isCreator = TextUtils.equals(
                        (baseObject as Transaction).docuSignData?.optString("creator_user_id"),
                        MyProfileInteractorImpl.getInstance().permissions.userId
                    )
                    val errorMsg = if (isCreator) {
                        context.getString(R.string.Authentication_Expired_msg_creator)
                    } else {
                        context.getString(R.string.Authentication_Expired_msg_client)
                    }
                    AndroidUtils.showTitleMessageButtonsDialog(
                        context,
                        context.getString(R.string.Authentication_Expired),
                        errorMsg,
                        context.getString(R.string.Dismiss), null, null, null,
                        true
                    )
                }
                else -> {
                    AndroidUtils.showDsErrorDialog(context)
                }
            }
        }
    }

    // true when the current user created the envelope and DocuSign is not linked
    private fun isDisconnectedForCreator(): Boolean {
        // Returns true only when all of these hold: the object type is 75, DocuSignClient reports
        // no link, docuSignData is present, and its creator id equals the current user's id.
        baseObject?.let {
            if (it.type == 75 && !DocuSignClient.isLinked()) {
                baseObject.docuSignData?.let { docuSignData ->
                    if (UserCredentials(docuSignData).creatorUserId == MyProfileInteractorImpl.getInstance()
                            .permissions.userId
                    ) {
                        return true
                    }
                }

            }
        }
        return false
    }

    private fun resendEnvelope(envelopeId: String) {
        // Forwards the envelope id to the callback's cancelEnvelope. The only caller passes an
        // empty string when the envelope id is missing.
        callback?.cancelEnvelope(envelopeId)
    }

    /**
     * Asks the callback to retry the DocuSign action.
     */
    private fun retryDocuSignAction(isNeedToRefresh: Boolean) {
        // true comes from the Retry links of the auth-error paths, false from the Retry link of
        // the generic-error path.
        Log.d(TAG, "retryActionForDocuSign")
        callback?.setAuthError(isNeedToRefresh)
    }

    override fun showSteps(stepList: List<Transaction.Step>) {
        // When every step shares one orderNumber, sign steps (type 100) are shown first and
        // approval steps (type 0) after them, and steps of any other type are left out. Example:
        // [approval A, sign S], both with order 1, become [S, A]. Several order numbers, or an
        // empty list (zero groups), pass through unchanged.
        val map = stepList.groupBy { it.orderNumber }
        if (map.size == 1) {
            val signSteps = stepList.filter { it.type == 100 }
            val approvalSteps = stepList.filter { it.type == 0 }
            val sortedList = signSteps + approvalSteps
            super.showSteps(sortedList)
        } else {
            super.showSteps(stepList)
        }
    }

    override fun showAttachments(attachments: List<BinderReference>) {
        // The title is set before the branch, so it reads Documents even when the parent renders
        // the attachments.
        attachmentsContainer.findViewById<AppCompatTextView?>(R.id.attachment_title)?.apply {
            text = this@DocuSignViewHolder.context.getString(R.string.Documents)
        }
        // Only when the merged attachment list is empty do the documents in docuSignData fill the
        // section; without docuSignData nothing is added.
        if (mergeAttachments(attachments).isEmpty()) {
            baseObject.docuSignData?.let { docuSignData ->
                val credentials = UserCredentials(docuSignData)
                // For a disconnected creator no rows are built, and the banner path runs instead.
                if (isDisconnectedForCreator()) {
                    updateBannerErrorViews()
                } else {
                    attachmentsContainer.removeAllViews()
                    attachmentsContainer
                        .findViewById<AppCompatTextView?>(R.id.attachment_title)?.apply {
                            text = this@DocuSignViewHolder.context.getString(R.string.Documents)
                        }

                    // optString yields "" for missing keys, and addAttachmentView treats an empty
                    // envelope id as template-only.
                    val envelopeId = docuSignData.optString("envelope_id")
                    val templateId = docuSignData.optString("template_id")

                    // Convert android.org.json JSONObject to GSON object
                    val document = docuSignData.optJSONArray("documents")
                    // The documents array is wrapped under the key data to match the JSON shape
                    // parsed into DocumentListResponse. A missing array is dropped by put with
                    // null, which gives an empty object and no documents.
                    val objectData = JSONObject().put("data", document)
                    val documentList = Gson().fromJson(
                        objectData.toString(),
                        DSDocumentList::class.java
                    )

                    // The container is hidden when the parsed list is null or empty, so no empty
                    // Documents section is shown.
                    if (documentList?.documents.isNullOrEmpty()) {
                        attachmentsContainer.visibility = View.GONE
                    } else {
                        attachmentsContainer.visibility = View.VISIBLE
                    }

                    documentList?.documents?.let { ti ->
                        for (entity in ti) {
                            // Each row also receives the full list, which it passes to the preview
                            // as arg_doc_list.
                            addAttachmentView(
                                entity,
                                envelopeId,
                                templateId,
                                credentials,
                                documentList.documents
                            )
                        }
                    }
                }
            }
        } else {
            super.showAttachments(attachments)
        }
    }

    override fun showDisabledActionButtons() {
        var disabled = false
        // For type 75 objects, disabled buttons are suppressed in two cases. In view type 102,
        // this happens when the first step is a sign step (100) with a valid assignee. In other
        // view types, it happens when no step has type 0, which includes an empty step list.
        if (baseObject?.type == 75) {
            baseObject.steps.let { steps ->
                if (viewType == 102) {
                    if (steps.isNotEmpty()) {
                        val step = steps[0]
                        if (step.type == 100) {
                            val assignee = step.assignee
                            if (TransactionStepViews.Validator.isValidAssignee(assignee))
                                disabled = true
                        }
                    }
                } else {
                    val containsValue = steps.any { step ->
                        step.type == 0
                    }
                    if (!containsValue) {
                        disabled = true
                    }
                }
            }
        }

        if (disabled) {
            return
        }

        // Otherwise the parent's disabled buttons are shown, and a filled, enabled Review & Sign
        // button is appended after them with no click listener set here.
        super.showDisabledActionButtons()
        val reviewButton =
            createActionButton(isFilled = true, isEnable = true)

        actionsContainer.addView(reviewButton)
        reviewButton.setText(R.string.Review_Sign)
    }

    /**
     * Called to update the state of a DocuSign step.
     *
     * @param transaction Parent object of button action.
     * @param step        The Step object.
     * @param isEnable    Indicate if current user can perform some of the actions of the step.
     */
    override fun updateStepActions(
        transaction: Transaction,
        step: Transaction.Step,
        isEnable: Boolean
    ) {
        // A disconnected creator sees the banner instead of step buttons; the method returns
        // before the buttons layout is touched.
        if (isDisconnectedForCreator()) {
            updateBannerErrorViews()
            return
        }
        val actions = step.actions
        // A step counts as draft in two cases: a type 75 object seen by a user who is neither
        // owner nor admin while it has no workflow step, or docuSignData with draft set to true.
        val isDraft = (baseObject.type == 75
                && !MepCoreManager.getInstance().boardManager.isOwnerOrAdmin()
                && baseObject.workflowStep == null)
                || transaction.docuSignData?.optBoolean("draft") == true

        // Standard buttons appear only for non-sign steps that have actions on non-draft objects.
        // Sign steps (type 100) always get the layout hidden.
        if (actions.isNullOrEmpty().not() && !isDraft && step.type != 100) {
            super.updateStepActions(transaction, step, isEnable)
        } else {
            buttonsLayout.visibility = View.GONE
        }
    }

    override fun updateBannerErrorViews() {
        Log.d(TAG, "updateBannerErrorViews: start")
        // The banner starts hidden on each call, so it shows only when a branch below fills it.
        bannerView.visibility = View.GONE
        if (!baseObject.isMock) {
            val docuSignData: JSONObject? = baseObject.docuSignData
            var isDraft = false
            var errorCode: String? = null
            var detailCode: String? = null
            // optString returns "" rather than null for a missing key, so the codes are null only
            // when there is no error object. Example: {"error":{"code":"X"}} gives errorCode "X"
            // and detailCode "".
            docuSignData?.apply {
                isDraft = optBoolean("draft")
                optJSONObject("error")?.apply {
                    errorCode = optString("code")
                    detailCode = optString("detail_code")
                }
            }

            Log.d(
                TAG,
                "updateBannerErrorViews check DocuSign action: draft = $isDraft errorCode = ${errorCode ?: ""}"
            )
            // Status 40 maps codes to icon banners with no action. Status 10 may offer Retry,
            // Reconnect or Resend. Any other status leaves the banner hidden.
            if (baseObject.status == 40) {
                when {
                    // Order matters because the first true condition wins. The specific detail
                    // codes above beat an OAuth error code, but the OAuth code beats
                    // INVALID_IDENTITY_VERIFICATION_FOUND. Example: code
                    // RESPONSE_ERROR_CENTRAL_OAUTH2 with that detail code shows the
                    // connection-failed message.
                    detailCode == "NO_DOCUMENT_FOUND" -> {
                        val errorMsg =
                            context.getString(R.string.Missing_required_file_unable_to_proceed)
                        showCanceledError(errorMsg)
                    }
                    detailCode == "FILE_TYPE_NOT_SUPPORTED" -> {
                        val errorMsg =
                            context.getString(R.string.Unsupported_file_format_unable_to_proceed)
                        showCanceledError(errorMsg)
                    }
                    detailCode == "ANCHOR_TAB_STRING_NOT_FOUND" -> {
                        val errorMsg =
                            context.getString(R.string.Anchor_string_not_found_unable_to_proceed)
                        showCanceledError(errorMsg)
                    }
                    detailCode == "FILE_SIZE_EXCEEDED" -> {
                        val errorMsg =
                            context.getString(R.string.The_file_size_exceeds_the_limit_unable_to_proceed)
                        showCanceledError(errorMsg)
                    }
                    detailCode == "ANCHOR_TAG_PROCESSING_FAILURE" -> {
                        val errorMsg =
                            context.getString(R.string.Anchor_tag_processing_failure_unable_to_proceed)
                        showCanceledError(errorMsg)
                    }
                    detailCode == "INVALID_USER_OFFSET" -> {
                        val errorMsg =
                            context.getString(R.string.Invalid_offset_unable_to_proceed)
                        showCanceledError(errorMsg)
                    }
                    errorCode == "RESPONSE_ERROR_CENTRAL_OAUTH2" -> {
                        val errorMsg = context.getString(R.string.Connection_to_DocuSign_failed)
                        showCanceledError(errorMsg)
                    }
                    detailCode == "INVALID_IDENTITY_VERIFICATION_FOUND" -> {
                        val errorMsg =
                            if (MyProfileInteractorImpl.getInstance().permissions.isClient) {
                                context.getString(R.string.ds_id_verification_client_error)
                            } else {
                                context.getString(R.string.ds_invalid_identity_verification_found_error)
                            }
                        showCanceledError(errorMsg)
                    }
                    // Fallback: if either code is non-empty, a generic message shows; with no
                    // error object both are null and nothing shows.
                    !(detailCode.isNullOrEmpty() && errorCode.isNullOrEmpty()) -> {
                        val errorMsg = context.getString(R.string.Something_went_wrong)
                        showCanceledError(errorMsg)
                    }
                }
            } else if (baseObject.status == 10) {
                // Precedence here is OAuth error, ID check failure, any other error code, draft,
                // and then creator disconnection. An error code therefore hides the draft message.
                when {
                    errorCode == "RESPONSE_ERROR_CENTRAL_OAUTH2" -> {
                        showDocuSignCreatorAuthError()
                    }
                    detailCode == "ID_CHECK_FAILED" -> {
                        // Clients get an icon banner only. Everyone else loses the action buttons
                        // and gets the same text with a Resend link.
                        if (MyProfileInteractorImpl.getInstance().permissions.isClient) {
                            val errorMsg =
                                context.getString(R.string.id_check_failed_error_client)
                            showCanceledError(errorMsg)
                        } else {
                            buttonsLayout.visibility = View.GONE
                            val errorMsg =
                                context.getString(R.string.id_check_failed_error_client)
                            showErrorWithButton(
                                errorMsg,
                                context.getString(R.string.Resend)
                            ) {
                                // The envelope id is read from the captured docuSignData at tap
                                // time; a missing id gives "".
                                resendEnvelope(
                                    docuSignData?.optString("envelope_id").orEmpty()
                                )
                            }
                        }
                    }
                    !errorCode.isNullOrEmpty() -> {
                        val errorMsg = context.getString(R.string.DocuSign_other_error_msg)
                        updateErrorMessageViews(
                            errorMsg,
                            context.getString(R.string.Retry)
                        ) {
                            // Generic errors retry with false, unlike the auth paths, which pass
                            // true.
                            retryDocuSignAction(false)
                        }
                    }
                    isDraft -> {
                        val errorMsg = context.getString(R.string.DocuSign_drft_error_msg)
                        updateErrorMessageViews(errorMsg)
                    }
                    isDisconnectedForCreator() -> {
                        Log.d(
                            TAG,
                            "updateBannerErrorViews check DocuSign action: isDisconnectedForCreator() = ${isDisconnectedForCreator()}"
                        )
                        // The credentials getter reads the same docuSignData as above, so it is
                        // non-null here.
                        showCreatorDisconnectError(credentials)
                    }
                }
            }
        } else {
            // Mock objects: a disconnected creator still sees the disconnect error. Otherwise the
            // not-started banner shows first, and the asynchronous identity check may later
            // replace its text once the templates load.
            if (isDisconnectedForCreator()) {
                Log.d(
                    TAG,
                    "updateBannerErrorViews check DocuSign action: isDisconnectedForCreator() = ${isDisconnectedForCreator()}"
                )
                showCreatorDisconnectError(credentials)
            } else {
                showNotStartedError()
                if (baseObject.isMock) {
                    checkIdentityVerification()
                }
            }
        }
    }

    override fun performAction(
        button: Button,
        transaction: Transaction,
        step: Transaction.Step,
        action: Transaction.StepAction
    ) {
        // Only ACTION_TYPE_SIGN is handled; any other action type does nothing.
        when (action.type) {
            "ACTION_TYPE_SIGN" -> {
                // The network check runs before the spinner opens, so this early return has no
                // spinner to dismiss.
                if (!AndroidUtils.isNetworkConnected(context)) {
                    Log.d(TAG, "TRANSACTION_TYPE_DOCUSIGN, network unavailable")
                    AndroidUtils.showNoInternetAlert(context, null)
                    return
                }

                // Without docuSignData the tap does nothing.
                transaction.docuSignData?.let { docuSignData ->
                    ProgressHudManager.showSpinner(context)
                    val credentials = UserCredentials(docuSignData)
                    // Credentials are validated first. Every success and error branch below ends
                    // by dismissing the spinner, either directly or through openRecipientView.
                    callback?.validateCredentials(credentials, {

                        val envelopeId = docuSignData.optString("envelope_id")
                        val templateId = docuSignData.optString("template_id")

                        // When an envelope already exists, the recipient id comes from this
                        // action's payload, and the recipient view opens directly.
                        if (!envelopeId.isNullOrEmpty()) {
                            val recipientId =
                                JSONObject(action.payload).optString("recipient_id")

                            val body = RecipientViewRequestBody(
                                recipientId,
                                (baseObject as Transaction).binderId,
                                transaction.sequence,
                                step.sequence,
                                action.id
                            )
                            openRecipientView(credentials, envelopeId, body)
                        } else {
                            // When there is no envelope yet, recipients are built from every step
                            // of the bound transaction, not only the tapped one, before creating
                            // an envelope from the template.
                            val recipients = mutableListOf<RecipientListResponse.RecipientItem>()
                            (baseObject as Transaction).let { object_ ->
                                for (_recipient in object_.steps) {
                                    // A missing or empty payload is replaced with "{}" so the JSON
                                    // parse succeeds, and recipient_id then becomes "".
                                    val recipientId = JSONObject(
                                        _recipient.actions?.firstOrNull()?.payload.orEmpty().ifEmpty { "{}" }
                                    ).optString("recipient_id")

                                    val assignee = _recipient.assignee

                                    // Name, email and client user id come from the step's
                                    // assignee; the recipient id comes from the payload.
                                    val recipient: RecipientListResponse.RecipientItem =
                                        RecipientListResponse.RecipientItem(
                                            recipientId = recipientId,
                                            name = assignee.displayName,
                                            email = assignee.email,
                                            clientUserId = assignee.userId
                                        )
                                    recipients.add(recipient)
                                }
                            }

                            val binderId = (baseObject as Transaction).binderId
                            val sequence = (baseObject as Transaction).sequence
                            val objectTitle = (baseObject as Transaction).title
                            val objectSubTitle = (baseObject as Transaction).subTitle


                            // The envelope is created from templateId with the collected
                            // recipients and the transaction's title and subtitle; its response
                            // supplies the envelope id and recipient ids.
                            callback?.createEnvelope(
                                credentials,
                                templateId,
                                binderId,
                                sequence,
                                recipients,
                                objectTitle,
                                objectSubTitle,
                                { envelope ->
                                    envelope?.let {
                                        // The recipient id is looked up in the response map keyed
                                        // by the step sequence as a string. Example: step sequence
                                        // 2 looks up "2", and a missing key puts a null recipient
                                        // id in the body.
                                        val body = RecipientViewRequestBody(
                                            envelope.data?.recipientIds?.get(step.sequence.toString()),
                                            (baseObject as Transaction).binderId,
                                            transaction.sequence,
                                            step.sequence,
                                            action.id
                                        )
                                        // No recipient view opens when the response has no
                                        // envelope id, and the spinner is then dismissed.
                                        envelope.data?.envelopeId?.let { envelopeId ->
                                            openRecipientView(credentials, envelopeId, body)
                                        } ?: ProgressHudManager.dismiss2()
                                    } ?: ProgressHudManager.dismiss2()
                                }
                            ) { errorCode, _ ->
                                ProgressHudManager.dismiss2()
                                // Envelope creation errors are handled like validation errors:
                                // 2083 shows the disconnect banner, and anything else shows the
                                // generic dialog.
                                if (errorCode == 2083) {
                                    showCreatorDisconnectError(credentials)
                                } else {
                                    AndroidUtils.showDsErrorDialog(context)
                                }
                            }
                        }
                    }) { errorCode, _ ->
                        ProgressHudManager.dismiss2()
                        if (errorCode == 2083) {
                            showCreatorDisconnectError(credentials)
                        } else {
                            AndroidUtils.showDsErrorDialog(context)
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * TAG labels every Log.d call in this holder.
         */
        private const val TAG = "DocusignViewHolder"
    }
}
