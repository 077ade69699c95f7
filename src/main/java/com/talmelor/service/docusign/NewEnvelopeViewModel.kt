/*
 * Backs the screens that build a signing envelope workflow. It holds the envelope and template
 * ids, the recipient list, signer assignments, carbon-copy verifications and anchor tags, and
 * turns them into workflow steps. On commit it pushes recipient changes and the envelope to the
 * signing client before handing over to the parent TransactionViewModel commit. docuSignMode
 * chooses the path: when off, commitBinder and commitFlow first run sendEnvelope and call the
 * parent only on success; when on, they call the parent directly. The load* methods read a stored
 * transaction's docuSignData back into fields, and onCleared deletes an envelope that was never
 * committed.
 */
package com.talmelor.service.docusign

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.belrazo.binder.ui.action.ActionCommitError
import com.belrazo.binder.ui.action.ActionStatus
import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.binder.ui.action.createStepGroup
import com.belrazo.binder.ui.action.getDocuSignCopySteps as getDocuCCSteps
import com.belrazo.binder.ui.action.getNormalSteps as getDocuSignSteps
import com.belrazo.util.Log
import app.update.StepGroup
import app.update.StepWrapper
import app.update.ExecutionOrder
import app.update.AssigneeType
import app.binder.MyProfileInteractorImpl
import flow.Attachment
import flow.StepList
import app.model.Transaction
import app.model.User
import app.model.User as BaseUser
import app.model.Board
import app.feed.model.ContactInfo
import app.image.ErrorHandler
import app.meet.client.MEPClientInternal
import app.signing.model.AnchorTag
import app.signing.model.AnchorTagSignerVerification
import app.signing.model.DocumentListResponse
import app.signing.model.FilesLimit
import app.signing.model.IdVerification
import app.signing.model.RecipientListResponse
import app.signing.model.UserCredentials
import docusign.DocuSignClient as MoxoDocuSignAPI
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private const val TAG = "NewEnvelopeViewModel"

/**
 * Commit, step-building and custom-data hooks of TransactionViewModel are overridden here, so the
 * parent's commit runs only after the envelope calls made by this class succeed.
 */
class NewEnvelopeViewModel : TransactionViewModel() {

    /**
     * fetchIdVerifications sets INIT when it starts and SUCCESS when it finishes, including when
     * the service returns no list.
     */
    enum class LoadState {
        INIT,
        SUCCESS
    }

    // Screens read these both as properties and through the get/set functions below, so the
    // property accessors carry other JVM names.
    private var documentList: DocumentListResponse? = null
    /**
     * A null or empty id means there is no envelope. In that case sendEnvelope and updateEnvelope
     * fail at once with 400, commitWorkflow goes straight to the parent, and onCleared deletes
     * nothing.
     */
    @get:JvmName("envelopeIdProperty") @set:JvmName("envelopeIdProperty") var envelopeId: String? = null
    @set:JvmName("templateIdProperty") var templateId: String? = null
    /**
     * canAddFlow reads this only as the objectId of a Board.
     */
    private var sourceBinderId2: String? = null

    /**
     * Given its starting value in init, so it is never read unset. loadDocumentLimits replaces it
     * when the service answers.
     */
    @get:JvmName("documentLimitsProperty") @set:JvmName("documentLimitsProperty") var documentLimits: FilesLimit
    private var documentsEditable = false
    private var signersEditable = false
    /**
     * When true, commits skip sendEnvelope and loadInitialData builds steps from stepWrappers
     * through generateSigningSteps.
     */
    private var docuSignMode = false
    /** The recipient list the assignee screen edits reached the account's recipient limit. */
    var isMemberReachMax = false
    /** The assignee screen named one user for two recipients. */
    var isSameUser = false
    private var saved = false

    @get:JvmName("loadStateProperty") val loadState = MutableLiveData<LoadState>() // for loading IDV list
    /**
     * Keyed by recipientId. sendEnvelope copies each user's email, displayName and userId onto the
     * recipient with the same id.
     */
    @get:JvmName("signersProperty") val signers = mutableMapOf<String /* recipientId */, User>()
    /**
     * commitWorkflow posts authorization failures (code 2083) here instead of to errorEvent.
     */
    private val sendErrors = MutableLiveData<ActionCommitError>()

    @get:JvmName("anchorTagsProperty") val anchorTags = mutableListOf<AnchorTag>()
    @get:JvmName("ccRecipientsProperty") val ccRecipients = mutableListOf<AnchorTagSignerVerification>()
    /**
     * Deep copy of ccRecipients taken by loadCcRecipients. isDocumentsReady compares against it,
     * so any later change to ccRecipients counts as a change.
     */
    private val ccRecipientsBaseline = mutableListOf<AnchorTagSignerVerification>()
    @get:JvmName("pendingCcRecipientsProperty") val pendingCcRecipients = mutableListOf<AnchorTagSignerVerification>()
    /**
     * Keyed by recipientId. removeRecipientVerification drops entries.
     */
    private val idVerifications = mutableMapOf<String /* recipientId */, IdVerification>()
    /**
     * Disabled entries with a non-empty recipientId are deleted from the envelope by sendEnvelope.
     */
    private val recipients = mutableListOf<RecipientListResponse.RecipientItem>()
    /**
     * Filled by fetchIdVerifications, which appends without clearing. While empty, no step payload
     * gets an identity_verification entry.
     */
    @get:JvmName("identityVerificationsProperty") val identityVerifications = mutableListOf<IdVerification>()

    init {
        this.actionData.progress = 75
        // Default limits are parsed from an inline response, so isExtensionAllowed has a type list
        // before loadDocumentLimits returns or if it fails.
        this.documentLimits = Gson().fromJson(
            "{\n" +
                    "  \"code\": \"RESPONSE_OK\",\n" +
                    "  \"trace\": {\n" +
                    "    \"sequence\": \"b44c7017-0c9b-4b18-bea8-99d2aac1fea2\",\n" +
                    "    \"timestamp\": \"1742955547221\",\n" +
                    "    \"server\": \"node.example\",\n" +
                    "    \"user_id\": null\n" +
                    "  },\n" +
                    "  \"data\": {\n" +
                    "    \"document\": {\n" +
                    "      \"types\": [\n" +
                    "        \"doc\",\n" +
                    "        \"docm\",\n" +
                    "        \"docx\",\n" +
                    "        \"dot\",\n" +
                    "        \"dotm\",\n" +
                    "        \"dotx\",\n" +
                    "        \"htm\",\n" +
                    "        \"html\",\n" +
                    "        \"msg\",\n" +
                    "        \"pdf\",\n" +
                    "        \"rtf\",\n" +
                    "        \"txt\",\n" +
                    "        \"wpd\",\n" +
                    "        \"xps\",\n" +
                    "        \"bmp\",\n" +
                    "        \"gif\",\n" +
                    "        \"jpg\",\n" +
                    "        \"jpeg\",\n" +
                    "        \"png\",\n" +
                    "        \"tif\",\n" +
                    "        \"tiff\",\n" +
                    "        \"pot\",\n" +
                    "        \"potx\",\n" +
                    "        \"pps\",\n" +
                    "        \"ppt\",\n" +
                    "        \"pptm\",\n" +
                    "        \"pptx\",\n" +
                    "        \"csv\",\n" +
                    "        \"xls\",\n" +
                    "        \"xlsm\",\n" +
                    "        \"xlsx\"\n" +
                    "      ],\n" +
                    "      \"size\": 25000000\n" +
                    "    }\n" +
                    "  }\n" +
                    "}", FilesLimit::class.java
        )
    }

    /**
     * Without docuSignMode, the parent commit runs inside sendEnvelope's success callback, so it
     * happens only after every envelope call has returned OK. On failure the parent is never
     * called, and the state becomes FAILED with the error posted to errorEvent.
     */
    override fun commitBinder() {
        if (docuSignMode) {
            super.commitBinder()
        } else {
            sendEnvelope({ super.commitBinder() }, { errorCode, errorDesc ->
                commitState.value = ActionStatus.FAILED
                errorEvent.value = ActionCommitError(errorCode, errorDesc)
            })
        }
    }

    /**
     * Same two paths as commitBinder, ending in the parent's flow commit.
     */
    override fun commitFlow() {
        if (docuSignMode) {
            super.commitFlow()
        } else {
            sendEnvelope({ super.commitFlow() }, { errorCode, errorDesc ->
                commitState.value = ActionStatus.FAILED
                errorEvent.value = ActionCommitError(errorCode, errorDesc)
            })
        }
    }

    /**
     * Fire-and-forget: both outcomes are only logged. The copied transaction's binderId and
     * sequence identify the event.
     */
    private fun emitStartEvent(transaction: Transaction) {
        val credentials = getUserCredentials()
        MoxoDocuSignAPI.emitStartEvent(viewModelScope, credentials, transaction.binderId, transaction.sequence, {
            Log.d(TAG, "emitStartEvent onSuccess")
        }) { errorCode, errorDesc ->
            Log.d(TAG, "emitStartEvent onFailure $errorCode - $errorDesc")
        }
    }

    /**
     * The start event goes out before the parent handles the copy. A null transaction skips the
     * event but is still passed to the parent.
     */
    override fun onTransactionCopied(transaction: Transaction?) {
        if (transaction != null) {
            emitStartEvent(transaction)
        }
        super.onTransactionCopied(transaction)
    }

    fun remoteTemplate(): String? {
        return this.templateId
    }

    /**
     * Attaching is always allowed here while uploading is always off.
     */
    override val isAttachable: Boolean get() {
        return true
    }

    override val isUploadEnabled: Boolean get() {
        return false
    }

    /**
     * In edit mode with no envelope id, falls back to the stored template_id, or "" when there is
     * no transaction or data. Otherwise envelopeId must be non-null, or the !! throws.
     */
    fun resolveEnvelopeSource(): String {
        return if (isEditMode() && (envelopeId.isNullOrEmpty())) {
            transaction?.docuSignData?.optString("template_id") ?: ""
        } else {
            this.envelopeId!!
        }
    }

    /**
     * Failures are ignored, so the limits from init stay in use.
     */
    fun loadDocumentLimits() {
        MoxoDocuSignAPI.getIntegrationInfo(
            {
                setDocumentLimits(it)
            }, { _, _ ->
                // ignore
            })
    }

    /**
     * When a transaction exists, only its docuSignData is used. If that data is null the result is
     * null, and the stored credentials JSON is not tried. The stored JSON is parsed only when
     * there is no transaction at all.
     */
    fun getUserCredentials(): UserCredentials? {
        Log.d(TAG, "userCredentials: ")
        val credentialsJson = MoxoDocuSignAPI.getUserCredentials()
        if (transaction != null) {
            val data = (transaction as Transaction).docuSignData
            if (data != null) {
                return UserCredentials(data)
            }
        } else if (!TextUtils.isEmpty(credentialsJson)) {
            return UserCredentials(JSONObject(credentialsJson))
        }
        return null
    }

    /**
     * Runs three calls in order: update recipients, delete disabled recipients, send the envelope.
     * The first failure calls onFailure with 400 and stops the chain. onSuccess runs only after
     * the send returns RESPONSE_OK.
     */
    private fun sendEnvelope(onSuccess: () -> Unit, onFailure: (errorCode: Int, errorDesc: String?) -> Unit) {
        Log.d(TAG, "sendEnvelope: ")
        // This check runs synchronously, so onFailure can fire before any coroutine starts.
        if (TextUtils.isEmpty(envelopeId)) {
            Log.w(TAG, "sendEnvelope: invalid envelope!")
            onFailure.invoke(400, "invalid envelope")
            return
        }

        viewModelScope.launch {
            val accessToken = MoxoDocuSignAPI.getAccessToken()
            val orgUserName = getUserCredentials()

            // update recipient info if necessary
            val recipientsToUpdate = arrayListOf<RecipientListResponse.RecipientItem>()
            // Signers whose recipientId matches no recipient are skipped. Matching recipient
            // objects are changed in place, so recipients holds the new values even if the update
            // call then fails. Disabled recipients are not excluded here.
            signers.forEach { (recipientId, user) ->
                recipients.find { recipient -> recipient.recipientId == recipientId }?.let {
                    it.email = user.email
                    it.name = user.displayName
                    it.clientUserId = user.userId

                    recipientsToUpdate.add(it)
                }
            }

            if (recipientsToUpdate.isNotEmpty()) {
                val updateRes = MoxoDocuSignAPI.updateRecipients(accessToken, orgUserName, envelopeId!!, recipientsToUpdate)
                // A null response also fails, because null never equals "RESPONSE_OK".
                if (updateRes?.code != "RESPONSE_OK") {
                    onFailure.invoke(400, "update recipients failed")
                    return@launch
                }
            }

            // This runs after the update, so a disabled recipient that also has a signer is first
            // updated, then deleted.
            val recipientsToDelete = recipients.filter { recipient ->
                recipient.disabled && !TextUtils.isEmpty(recipient.recipientId)
            }

            if (recipientsToDelete.isNotEmpty()) {
                val deleteRes = MoxoDocuSignAPI.deleteRecipients(accessToken, orgUserName, envelopeId!!, recipientsToDelete)
                if (deleteRes?.code != "RESPONSE_OK") {
                    onFailure.invoke(400, "delete recipients failed")
                    return@launch
                }
            }

            // The envelope is sent with the title and description currently in actionData.
            val sendRes = MoxoDocuSignAPI.sendEnvelope(
                accessToken, orgUserName, envelopeId!!, actionData.title,
                actionData.description
            )
            if (sendRes?.code == "RESPONSE_OK") {
                onSuccess.invoke()
            } else {
                onFailure.invoke(400, "send envelope failed")
            }
        }
    }

    /**
     * Only public steps of type 0 are searched, so assignees of type-100 (carbon-copy) steps are
     * not found. Returns the first match, or null when there is no transaction.
     */
    private fun findAssigneeByUserId(clientUserId: String): BaseUser? {
        return transaction?.publicSteps
            ?.filter { step -> step.type == 0 }
            ?.map { step -> step.assignee }
            ?.find { assignee -> assignee.userId == clientUserId }
    }

    /**
     * Builds one sign step for a recipient. orderNumber is the recipient's routingOrder times 100,
     * or the running index times 100 when routingOrder is null. For example, routingOrder 2 gives
     * 200, and a null routingOrder at index 3 gives 300. The index advances in both cases. A
     * matching StepWrapper is appended for the user.
     */
    private fun addStepForSigner(
        stepIndex: Ref.IntRef,
        target: NewEnvelopeViewModel,
        signer: RecipientListResponse.RecipientItem,
        user: User
    ) {
        val step = StepList()
        val actionPayload = JSONObject()
        // recipient_id in the action payload ties the step back to its envelope recipient.
        actionPayload.put("recipient_id", signer.recipientId)

        // identity verification token from API response data
        signer.identityVerification?.let { verification ->
            actionPayload.put("identity_verification", JSONObject(Gson().toJson(verification)))
        }

        Log.d(TAG, "addStep: new step -> ${stepIndex.element}")
        step.assignee = user
        step.orderNumber = (signer.routingOrder ?: stepIndex.element) * 100
        step.displayType = 0
        step.actions.add(
            Transaction.StepAction(
                "Button1", "branding", "Sign",
                actionPayload.toString(), "", false, false, false,
                "ACTION_TYPE_SIGN"
            )
        )
        // Carbon-copy recipients get step type 100; the same value marks CC steps in
        // loadCcRecipients and findAssigneeByUserId.
        step.stepType = if (signer.isCarbonCopy) 100 else 0
        target.actionData.steps.add(step)

        // populate step wrapper
        target.stepWrappers.add(StepWrapper(null, target.convertToWorkflowRole(user)))
        stepIndex.element++
    }

    /**
     * Rebuilds actionData.steps from stepWrappers. Wrappers without an assignee are skipped and do
     * not use up an index. In parallel mode one new assignee group replaces any earlier groups,
     * and every step joins it. Ends by refreshing customData through applyAnchorTags.
     */
    private fun generateSigningSteps() {
        val stepIndex = Ref.IntRef()
        stepIndex.element = 1

        val hasParallel = actionData.executionOrder == ExecutionOrder.PARALLEL
        var assigneeGroup: StepGroup? = null

        if (hasParallel) {
            // Cleared first, so repeated calls do not pile up groups.
            actionData.assigneeGroups.clear()

            assigneeGroup = createStepGroup(this, "Assignee Group")
            actionData.assigneeGroups.add(assigneeGroup)
        }

        // Only the steps are cleared; stepWrappers stay, because they are the source for the
        // rebuild.
        actionData.steps.clear()

        stepWrappers.forEach { wrapper ->
            wrapper.assignee?.let { user ->
                addSigningStep(
                    hasParallel, stepIndex, this, assigneeGroup, user,
                    if (wrapper.assigneeType == AssigneeType.DOCUSIGN_COPY) 100 else 0
                )
            }
        }

        applyAnchorTags()
    }

    /**
     * The CC verification is looked up by user id together with the CC flag (stepType 100), so one
     * user can carry separate tokens as signer and as copy. stepGroupId stays null in sequential
     * mode because no group exists.
     */
    private fun addSigningStep(
        hasParallel: Boolean,
        stepIndex: Ref.IntRef,
        target: NewEnvelopeViewModel,
        assigneeGroup: StepGroup?,
        user: User,
        stepType: Int
    ) {
        val step = StepList()
        val actionPayload = JSONObject()
        // Sequential steps use the index, which starts at 1, so the first step gets
        // routing_order 1 and orderNumber 100; parallel steps all get 1.
        actionPayload.put("routing_order", if (hasParallel) 1 else stepIndex.element)

        // identity verification token
        if (target.identityVerifications.isNotEmpty()) {
            val assigneeTaskCC = target.findCcRecipient(
                user.userId,
                stepType == 100
            )
            assigneeTaskCC?.verification?.let { token ->
                actionPayload.put("identity_verification", JSONObject(Gson().toJson(token)))
            }
        }

        Log.d(TAG, "addStep: new step -> ${stepIndex.element}")
        step.assignee = user
        // For example, the third sequential step gets orderNumber 300, while every parallel step
        // gets 1.
        step.orderNumber = if (hasParallel) 1 else stepIndex.element * 100
        step.stepGroupId = assigneeGroup?.uuid
        step.displayType = 0
        step.actions.add(
            Transaction.StepAction(
                "Button1", "branding", "Sign",
                actionPayload.toString(), "", false, false, false,
                "ACTION_TYPE_SIGN"
            )
        )
        step.stepType = stepType
        target.actionData.steps.add(step)
        stepIndex.element++
    }

    /**
     * Returns "" for no tags; otherwise the same fields as the anchor_tags array in
     * getTempBinderViewToken. isCustomDataChanged compares this string with the stored one.
     */
    private fun buildAnchorTagsJson(): String {
        if (anchorTags.isEmpty()) {
            return ""
        } else {
            val orcherdTags = JSONArray()
            for (anchorTag in anchorTags) {
                val tag = JSONObject()
                tag.put("anchor_string", anchorTag.anchorText)
                tag.put("x_offset", anchorTag.anchorXOffset)
                tag.put("y_offset", anchorTag.anchorYOffset)
                tag.put("anchor_units", anchorTag.anchorUnits)
                tag.put("type", anchorTag.anchorType)
                // JSONObject.put with a null value stores nothing, so tags without a signer lack
                // client_user_id.
                tag.put("client_user_id", anchorTag.anchorSigner?.item?.userId)
                orcherdTags.put(tag)
            }
            return orcherdTags.toString()
        }
    }

    /**
     * Builds {"docusign": {...}} for actionData.customData. In edit mode the creator fields keep
     * the stored creator; otherwise they take the current user's id and the credentials' email.
     * With null credentials the credential keys are left out. documents is an empty array until
     * documentList is loaded.
     */
    override fun getTempBinderViewToken(): String {
        Log.d(TAG, "generateCustomData: ")
        val creds = getUserCredentials()
        val docusign = JSONObject().apply {
            val documents = JSONArray().apply {
                documentList?.documents?.forEach { put(it.toJson()) }
            }

            // basic data
            put("base_uri", creds?.baseUri)
            put("account_id", creds?.accountId)
            put("auth_id", creds?.authId)
            put("creator_user_id", if (isEditMode()) creds?.creatorUserId else MyProfileInteractorImpl.getInstance().getPermissions().userId)
            put("creator_docusign_email", if (isEditMode()) creds?.creatorDSEmail else creds?.email)

            // identification data
            if (!TextUtils.isEmpty(envelopeId)) {
                // Ids are written only when non-empty, so an empty string never overwrites a
                // stored id.
                put("envelope_id", envelopeId)
            }
            if (!TextUtils.isEmpty(templateId)) {
                put("template_id", templateId)
            }

            // document data
            put("documents", documents)

            // internal data
            put("type", "docusign")
            put("draft", true)

            // anchor tags
            if (anchorTags.isNotEmpty()) {
                val tags = JSONArray()
                for (anchorTag in anchorTags) {
                    val tag = JSONObject()
                    tag.put("anchor_string", anchorTag.anchorText)
                    tag.put("x_offset", anchorTag.anchorXOffset)
                    tag.put("y_offset", anchorTag.anchorYOffset)
                    tag.put("anchor_units", anchorTag.anchorUnits)
                    tag.put("type", anchorTag.anchorType)
                    tag.put("client_user_id", anchorTag.anchorSigner?.item?.userId)
                    tags.put(tag)
                }
                put("anchor_tags", tags)
            }
        }

        val token = JSONObject().apply {
            put("docusign", docusign)
        }
        return token.toString()
    }

    fun getSendErrors(): MutableLiveData<ActionCommitError> {
        return sendErrors
    }

    fun getRecipients(): MutableList<RecipientListResponse.RecipientItem> {
        return recipients
    }

    fun getSigners(): MutableMap<String, User> {
        return signers
    }

    /**
     * Both userId and the CC flag must match. The first match is returned, or null if none.
     */
    fun findCcRecipient(userId: String, isCC: Boolean): AnchorTagSignerVerification? {
        return ccRecipients.find { it.userId == userId && it.isCC == isCC }
    }

    fun getCcRecipients(): MutableList<AnchorTagSignerVerification> {
        return ccRecipients
    }

    fun hasIdentityVerifications(): Boolean {
        return identityVerifications.isNotEmpty()
    }

    // check if this workflow requires phone number verification
    fun requiresPhoneVerification(): Boolean {
        if (identityVerifications.isEmpty()) {
            return false
        }

        if (docuSignMode) {
            // Side effect: drops CC entries whose user is no longer any wrapper's assignee. This
            // also makes ccRecipients differ from the baseline in isDocumentsReady.
            val obsolete = ccRecipients.filter { cc ->
                !this.stepWrappers.map { it.assignee?.userId }.contains(cc.userId)
            }
            ccRecipients.removeAll(obsolete)

            // Only the first input option of each verification decides the phone requirement.
            return ccRecipients.any { cc ->
                cc.verification.inputOptions?.firstOrNull()?.valueType == "PhoneNumberList"
            }
        } else {
            // Outside docuSignMode: collects the verification ids on enabled recipients and checks
            // them against the loaded options.
            val usedVerification = recipients
                .filter { !it.disabled }
                .mapNotNull { it.identityVerification?.id }
                .toSet()

            if (usedVerification.isEmpty()) return false

            return identityVerifications.any { idv ->
                idv.id in usedVerification &&
                    idv.inputOptions?.firstOrNull()?.valueType == "PhoneNumberList"
            }
        }
    }

    /**
     * Uses User equality. For example, three entries where two users are equal give 2 distinct
     * values against 3, so the result is true.
     */
    fun hasDuplicateSigners(): Boolean {
        return signers.values.distinct().size < signers.values.size
    }

    fun isSaved(): Boolean {
        return saved
    }

    fun isDocuSignMode(): Boolean {
        return docuSignMode
    }

    /**
     * Updates the envelope's title and description. RESPONSE_ERROR_CENTRAL_OAUTH2 becomes code
     * 2083 "USER_NOT_AUTHORIZED", which commitWorkflow sends to sendErrors. Every other non-OK or
     * null result becomes 400.
     */
    private fun updateEnvelope(
        onSuccess: () -> Unit,
        onFailure: (errorCode: Int, errorDesc: String?) -> Unit
    ) {
        Log.d(TAG, "sendEnvelope: ")
        if (TextUtils.isEmpty(envelopeId)) {
            Log.w(TAG, "sendEnvelope: invalid envelope!")
            onFailure.invoke(400, "invalid envelope")
            return
        }

        viewModelScope.launch {
            val accessToken = MoxoDocuSignAPI.getAccessToken()
            val orgUserName = getUserCredentials()
            val res = MoxoDocuSignAPI.updateEnvelope(
                accessToken, orgUserName, this@NewEnvelopeViewModel.getEnvelopeId()!!,
                actionData.title, actionData.description
            )

            val code = res?.code
            if (code == "RESPONSE_OK") {
                onSuccess.invoke()
            } else if (code == "RESPONSE_ERROR_CENTRAL_OAUTH2") {
                onFailure.invoke(2083, "USER_NOT_AUTHORIZED")
            } else {
                onFailure.invoke(400, "send envelope failed")
            }
        }
    }

    /**
     * Disabled recipients need no signer. An empty list gives true.
     */
    fun allRecipientsHaveSigners(): Boolean {
        return recipients.all {
            it.disabled || signers[it.recipientId] != null
        }
    }

    /**
     * Evaluated once, on the first read, from the recipients held at that moment; later changes to
     * recipients do not alter it. For example, orders 1, 1, 2 give true.
     */
    private val hasDifferentRoutingOrders: Boolean by lazy {
        if (recipients.isEmpty() || recipients.size <= 1) return@lazy false
        val first = recipients.first()

        recipients.any { item ->
            item.routingOrder != first.routingOrder
        }
    }

    fun hasDifferentRoutingOrders(): Boolean {
        return hasDifferentRoutingOrders
    }

    /**
     * With an envelope id, loads page 1 through the recipient view. Otherwise uses the stored
     * template_id. optString yields "" rather than null for a missing key, so only a missing
     * transaction or missing data skips the call. Failures are ignored, so onSuccess may never
     * run. doc.id and doc.name must be non-null.
     */
    fun loadDocumentThumbnail(
        doc: DocumentListResponse.Document2,
        onSuccess: (File) -> Unit
    ) {
        Log.d(TAG, "loadPageThumbnail: doc=$doc")
        if (!envelopeId.isNullOrEmpty()) {
            MoxoDocuSignAPI.getPageThumbnailForRecipientView(
                viewModelScope, envelopeId!!, getUserCredentials(),
                doc.id!!, doc.name!!, 1,
                onSuccess = { onSuccess.invoke(it) },
                onFailure = { _, _ ->
                    // ignore
                }
            )
        } else {
            val templateId = transaction?.docuSignData?.optString("template_id")
            if (templateId != null) {
                MoxoDocuSignAPI.getPageThumbnailFromTemplate(
                    viewModelScope, templateId, getUserCredentials(),
                    doc.id!!, doc.name!!, 1,
                    onSuccess = onSuccess,
                    onFailure = { _, _ ->
                        // ignore
                    }
                )
            }
        }
    }

    /**
     * Without an envelope the parent commits directly. Otherwise the envelope is updated first.
     * Both failure branches set FAILED, but code 2083 goes to sendErrors and all others go to
     * errorEvent.
     */
    override fun commitWorkflow() {
        if (TextUtils.isEmpty(envelopeId)) {
            super.commitWorkflow()
        } else {
            updateEnvelope({ super.commitWorkflow() }, { errorCode, errorDesc ->
                if (errorCode == 2083) {
                    commitState.value = ActionStatus.FAILED
                    getSendErrors().value = ActionCommitError(errorCode, errorDesc)
                } else {
                    commitState.value = ActionStatus.FAILED
                    errorEvent.value = ActionCommitError(errorCode, errorDesc)
                }
            })
        }
    }

    /**
     * Fetches page 1 of docId; a null envelope id is sent as "". A null file calls onFailure with
     * 400, if a callback was given.
     */
    fun loadPageThumbnail(
        docId: String, onFailure: ((errorCode: Int, errorDesc: String?) -> Unit)? = null,
        onSuccess: (String, File) -> Unit
    ) {
        viewModelScope.launch {
            val accessToken = MoxoDocuSignAPI.getAccessToken()
            val file = MoxoDocuSignAPI.getPageThumbnail(
                accessToken, getUserCredentials(), this@NewEnvelopeViewModel.getEnvelopeId() ?: "",
                docId, 1
            )

            if (file != null) {
                onSuccess.invoke(docId, file)
            } else {
                onFailure?.invoke(400, "load page failed")
            }
        }
    }

    /**
     * Rebuilds CC entries from the identity_verification object in the first action payload of
     * each public step. Each step must have at least one action. An entry counts as CC when its
     * step type is 100.
     */
    fun loadCcRecipients() {
        ccRecipients.clear()
        transaction?.publicSteps?.forEach { step ->
            step.actions[0].payload?.let { payload ->
                JSONObject(payload).optJSONObject("identity_verification")?.let { identityVerification ->
                    val type = object : TypeToken<IdVerification>() {}.type
                    val token = Gson().fromJson<IdVerification>(
                        identityVerification.toString(),
                        type
                    )
                    ccRecipients.add(
                        AnchorTagSignerVerification(
                            step.assignee.userId,
                            token,
                            step.type == 100
                        )
                    )
                }
            }
        }
        // The baseline is refreshed only when entries were found, so with none it keeps its
        // earlier content. The Gson round trip makes real copies, so later edits to ccRecipients
        // items do not reach the baseline.
        if (ccRecipients.isNotEmpty()) {
            ccRecipientsBaseline.clear()
            ccRecipientsBaseline.addAll(ccRecipients.map {
                val gson = Gson()
                gson.fromJson(gson.toJson(it), AnchorTagSignerVerification::class.java)
            })
        }
    }

    /**
     * Runs only while anchorTags is empty, so tags already edited are not overwritten. Each stored
     * tag is parsed back, with "" for missing fields. Its signer is resolved through
     * findAssigneeByUserId and stays null when not found. Malformed JSON throws JSONException.
     */
    fun loadAnchorTags() {
        val transaction = this.transaction ?: return

        // Load anchor tags
        if (anchorTags.isEmpty()) {
            (transaction as Transaction).docuSignData?.optString("anchor_tags")?.let {
                anchorTags.clear()
                if (!TextUtils.isEmpty(it)) {
                    val tagList = JSONArray(it)
                    for (i in 0..<tagList.length()) {
                        val tag = tagList.getJSONObject(i)
                        val anchorText = tag.optString("anchor_string")
                        val xOffset = tag.optString("x_offset")
                        val yOffset = tag.optString("y_offset")
                        val anchorUnits = tag.optString("anchor_units")
                        val anchorType = tag.optString("type")
                        val clientUserId = tag.optString("client_user_id")
                        val signer = findAssigneeByUserId(clientUserId)
                        val stepContact = if (signer != null) ContactInfo(signer) else null
                        anchorTags.add(
                            AnchorTag(
                                anchorText,
                                xOffset,
                                yOffset,
                                anchorUnits,
                                anchorType,
                                stepContact
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * optString turns missing keys into "", so the ids become empty strings rather than null. The
     * TextUtils.isEmpty checks elsewhere treat both the same.
     */
    fun loadEnvelopeIds() {
        val transaction = this.transaction ?: return

        (transaction as Transaction).docuSignData?.let {
            envelopeId = it.optString("envelope_id")
            templateId = it.optString("template_id")
        }
    }

    /**
     * With a transaction, the stored documents array is wrapped under "data" so that it parses as
     * a DocumentListResponse. Without one, the list is fetched asynchronously, so documentList
     * stays unchanged until the call returns, and the result may be null.
     */
    fun preloadDocuments() {
        Log.d(TAG, "preloadDocuments: ")
        if (transaction != null) {
            transaction?.docuSignData?.let { data ->
                val docs = JSONObject().put("data", data.optJSONArray("documents"))
                val dsDocs =
                    Gson().fromJson(docs.toString(), DocumentListResponse::class.java)
                this.documentList = dsDocs
            }
        } else {
            viewModelScope.launch {
                val accessToken = MoxoDocuSignAPI.getAccessToken()
                val docs = MoxoDocuSignAPI.getDocuments(
                    accessToken, this@NewEnvelopeViewModel.getEnvelopeId() ?: "",
                    getUserCredentials()
                )
                this@NewEnvelopeViewModel.setDocumentList(docs)
            }
        }
    }

    /**
     * index is zero-based, so index 0 gets routing_order 1; in parallel mode every step gets 1.
     * The identity token is attached the same way as in addSigningStep, with "" as the id when the
     * wrapper has no assignee.
     */
    @Throws(JSONException::class)
    override fun getStepTemplateForAssignee(wrapper: StepWrapper, index: Int): StepList {
        val step = StepList()
        step.actions.add(
            Transaction.StepAction(
                "Button1", "branding", "Sign",
                JSONObject().apply {
                    // For a parallel signing workflow, the signing sequence is designated as 1.
                    put("routing_order", if (actionData.executionOrder == ExecutionOrder.PARALLEL) 1 else (index + 1))

                    // Support identity verification
                    if(identityVerifications.isNotEmpty()) {
                        val assigneeTaskCC = findCcRecipient(
                            wrapper.assignee?.userId ?: "",
                            wrapper.assigneeType == AssigneeType.DOCUSIGN_COPY
                        )
                        assigneeTaskCC?.verification?.let {
                            put("identity_verification", JSONObject(Gson().toJson(it)))
                        }
                    }
                }.toString(),
                "", false, false,
                false,
                "ACTION_TYPE_SIGN"
            )
        )
        return step
    }

    fun setTemplateId(templateId: String?) {
        this.templateId = templateId
    }

    /**
     * Replaces the whole customData, not only the tags, with a freshly built token.
     */
    fun applyAnchorTags() {
        this.actionData.customData = getTempBinderViewToken()
    }

    /**
     * Only validates authorization with the current credentials and passes the result to the
     * callbacks.
     */
    fun createEnvelope(onSuccess: (() -> Unit), onFailure: (errorCode: Int, errorDesc: String?) -> Unit) {
        MoxoDocuSignAPI.validateAuth(viewModelScope, getUserCredentials(), null, onSuccess, onFailure)
    }

    fun isSignerAdded(member: User): Boolean {
        for ((_, signer) in signers) {
            if (signer.userId == member.userId) {
                return true
            }
        }
        return false
    }

    /**
     * integrations_ext is stored as a JSON string that holds the current user's id under site_url.
     */
    fun getExtraData(): JSONObject {
        JSONObject()
            .put("type", "FEED_TRANSACTION_CREATE")

        val integrationsExt = JSONObject()
            .put("site_url", MyProfileInteractorImpl.getInstance().permissions.userId)

        return JSONObject()
            .put("name", "FEED_TRANSACTION_CREATE")
            .put("queue_type", 10)
            .put("feed_type", 1220)
            .put("integrations_ext", integrationsExt.toString())
    }

    /**
     * Three paths. Edit mode copies each public step's assignee, order, actions, type and status;
     * displayType 0 is set only for button style, and a transaction is required. In a new,
     * non-docuSign envelope, stepWrappers are cleared and addStepForSigner runs for each signer
     * that matches a recipient, in the map's insertion order. In docuSignMode the steps come from
     * stepWrappers.
     */
    override fun loadInitialData() {
        Log.d(TAG, "generateSteps: ")
        if (!docuSignMode) {
            actionData.steps.clear()
            if (isEditMode()) {
                transaction!!.publicSteps.forEach { step ->
                    val trimmedStep = StepList()
                    trimmedStep.assignee = step.assignee
                    trimmedStep.orderNumber = step.orderNumber
                    if (step.actionStyle == "button") {
                        trimmedStep.displayType = 0
                    }
                    trimmedStep.actions.addAll(step.actions)
                    trimmedStep.stepType = step.type
                    trimmedStep.status = step.status
                    actionData.steps.add(trimmedStep)
                }
            } else {
                stepWrappers.clear()

                // Generate new workflow steps directly
                val stepIndex = Ref.IntRef()
                stepIndex.element = 1
                signers.forEach { (s, u) ->
                    val signer = recipients.firstOrNull { recipient ->
                        recipient.recipientId == s
                    }

                    if (signer != null) {
                        addStepForSigner(stepIndex, this, signer, u)
                    }
                }
            }
        } else {
            generateSigningSteps()
        }
    }

    /**
     * (identity verification list empty AND assignees changed) OR CC entries differ from the
     * baseline; && binds tighter than ||. The lists are compared in order, so reordering counts as
     * a change. For example, with options loaded, the same assignees and an unchanged CC list, the
     * result is false.
     */
    fun Transaction.isDocumentsReady(): Boolean {
        val newSigners = stepWrappers.filter { it.assignee != null }
            .filter { it.assigneeType == AssigneeType.NORMAL }
            .map { it.assignee!!.uniqueId }
        val newCcs = stepWrappers.filter { it.assignee != null }
            .filter { it.assigneeType == AssigneeType.DOCUSIGN_COPY }
            .map { it.assignee!!.uniqueId }
        val oldSigners = getDocuSignSteps(this).map { it.assignee!!.uniqueId }
        val oldCcs = getDocuCCSteps(this).map { it.assignee!!.uniqueId }
        val assigneesChanged = !(newSigners == oldSigners && newCcs == oldCcs)
        return identityVerifications.isEmpty() && assigneesChanged || ccRecipients != ccRecipientsBaseline
    }

    fun getAnchorTags(): MutableList<AnchorTag> {
        return anchorTags
    }

    fun getSignerFor(signer: RecipientListResponse.RecipientItem): User? {
        return signers[signer.recipientId]
    }

    fun getPendingCcRecipients(): MutableList<AnchorTagSignerVerification> {
        return pendingCcRecipients
    }

    /**
     * Case-insensitive: "PDF" is checked as "pdf". Null, empty, or a missing type list gives
     * false.
     */
    fun isExtensionAllowed(extension: String?): Boolean {
        if (TextUtils.isEmpty(extension)) {
            return false
        }
        return documentLimits.data?.documents?.types?.contains(extension?.lowercase()) ?: false
    }

    fun isDocumentsEditable(): Boolean {
        return documentsEditable
    }

    /**
     * The limit is min(25000000, app limit) when the app limit is positive, else 25000000; the org
     * limit is not used here. For example, an app limit of 10000000 rejects an 11000000-byte file.
     */
    fun isFileSizeAllowed(fileInfo: Attachment): Boolean {
        val appLimit = ErrorHandler.getFileSizeLimit()
        val maxSize = 25000000L

        val sizeLimit = if (appLimit > 0) min(maxSize, appLimit) else maxSize

        return sizeLimit > 0 && fileInfo.size <= sizeLimit
    }

    /**
     * The smallest of 25000000 and any positive app and org limits. For example, an app limit of 0
     * and an org limit of 5000000 give 5000000.
     */
    override val maxFileSize: Long get() {
        val appLimit = ErrorHandler.getFileSizeLimit()
        val orgLimit = ErrorHandler.getOrgFileSizeLimit()

        var maxSize = 25000000L
        if (appLimit > 0) {
            maxSize = if (orgLimit > 0) {
                min(appLimit, min(maxSize, orgLimit))
            } else {
                min(maxSize, appLimit)
            }
        } else if (orgLimit > 0) {
            maxSize = min(maxSize, orgLimit)
        }
        return maxSize
    }

    fun setDocumentLimits(value: FilesLimit) {
        this.documentLimits = value
    }

    fun setDocumentsEditable(value: Boolean) {
        this.documentsEditable = value
    }

    fun getDocumentLimits(): FilesLimit {
        return this.documentLimits
    }

    fun setSourceBinderId2(sourceBinderId2: String?) {
        this.sourceBinderId2 = sourceBinderId2
    }

    fun getSourceBinderId2(): String? {
        return this.sourceBinderId2
    }

    /**
     * Only checked in docuSignMode. The stored anchor_tags string is compared with a rebuilt one.
     * A missing key reads as "", which matches an empty tag list. With no transaction the stored
     * value is null, so the result is always true.
     */
    override fun isCustomDataChanged(transaction: Transaction): Boolean {
        var dataChanged = false
        if(docuSignMode) {
            val oldAnchorTags: String? = this@NewEnvelopeViewModel.transaction?.docuSignData?.optString("anchor_tags")
            val newAnchorTags: String = buildAnchorTagsJson()
            if(oldAnchorTags != newAnchorTags) {
                dataChanged = true
            }
        }
        return dataChanged
    }

    fun isSignersEditable(): Boolean {
        return signersEditable
    }

    fun getDocumentList(): DocumentListResponse? {
        return documentList
    }

    fun setDocumentList(documentList: DocumentListResponse?) {
        this.documentList = documentList
    }

    fun getEnvelopeId(): String? {
        return envelopeId
    }

    fun setEnvelopeId(envelopeId: String?) {
        this.envelopeId = envelopeId
    }

    fun setDocuSignMode(docuSignMode: Boolean) {
        this.docuSignMode = docuSignMode
    }

    fun getIdentityVerifications(): MutableList<IdVerification> {
        return identityVerifications
    }

    fun getIdVerifications(): MutableMap<String, IdVerification> {
        return idVerifications
    }

    /**
     * Depends only on sourceBinderId2, set as the objectId of a new Board.
     */
    fun canAddFlow(): Boolean {
        val ex = Board().apply {
            this.objectId = sourceBinderId2
        }
        return ex.isBoardType()
    }

    fun getLoadState(): MutableLiveData<LoadState> {
        return loadState
    }

    fun setSignersEditable(signersEditable: Boolean) {
        this.signersEditable = signersEditable
    }

    /**
     * An empty list gives true.
     */
    fun allRecipientsDisabled(): Boolean {
        return recipients.all {
            it.disabled
        }
    }

    fun fetchIdVerifications() {
        viewModelScope.launch {
            getLoadState().value = LoadState.INIT
            val accessToken = MoxoDocuSignAPI.getAccessToken()
            val orgUserName = getUserCredentials()
            val list =
                MoxoDocuSignAPI.getIDVerificationOptions(accessToken, orgUserName)
            if (list != null) {
                // Appends without clearing; a null result adds nothing.
                getIdentityVerifications().addAll(list)
            }
            getLoadState().value = LoadState.SUCCESS
        }
    }

    /**
     * The phone number list is cleared only when the first input option is phone-based; other
     * verification types stay on the recipient. The map entry for the recipient is removed in
     * every case.
     */
    fun removeRecipientVerification(recipientId: String) {
        recipients.find { it.recipientId == recipientId }?.let { rec ->
            val verification = rec.identityVerification
            if (verification?.inputOptions?.firstOrNull()?.valueType == "PhoneNumberList") {
                rec.identityVerification?.inputOptions?.firstOrNull()?.phoneNumberList = null
            }
        }
        if (idVerifications.containsKey(recipientId)) {
            idVerifications.remove(recipientId)
        }
    }

    override fun onCleared() {
        // A null commitState means no commit was attempted; a failed commit sets FAILED, so its
        // envelope is kept. MainScope is used because viewModelScope is cancelled as the ViewModel
        // is cleared.
        if(commitState.value == null && !TextUtils.isEmpty(envelopeId)) {
            Log.d(TAG, "onCleared: deleting temp envelope...")
            MoxoDocuSignAPI.deleteEnvelope(
                MainScope(), envelopeId!!, getUserCredentials(),
                null, null
            )
        }
        super.onCleared()
    }
}
