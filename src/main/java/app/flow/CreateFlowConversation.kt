package app.flow

import action.await.SfStepsHelper
import android.text.format.DateUtils
import app.binder.CreateFlowData
import app.binder.WorkflowLibraryInteractorImpl
import app.common.ContactListBuilder
import app.common.FenvaRiaBuilder
import app.model.Transaction
import app.model.User
import app.model.UserBinder
import app.model.Workflow
import app.signing.model.DSTransaction
import app.signing.model.DSTransactionStep
import app.signing.model.FlowStep
import app.signing.model.IdVerification
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends the template with what the create-flow screens collected (USE_WORKFLOW_TEMPLATE); the
 * answer comes back through BinderIdCallback, which ends in completeFlowConversation or
 * failFlowConversation.
 */
internal fun startFlowConversation(viewModel: CreateFlowViewModel) {
    val data = CreateFlowData(
        templateId = viewModel.templateBoardId,
        topic = viewModel.initTopicRaw?.trim() ?: "",
        welcomeMessage = viewModel.welcomeMessage ?: "",
        assignedRoles = viewModel.assignedRoleEntities,
        unassignedRoles = viewModel.unassignedRoleNames,
        wsVariables = viewModel.binderRoleVariables,
        addedViewers = ContactListBuilder.buildContacts(viewModel.canSelectProvider()),
        description = viewModel.description,
        blankWorkspaceId = viewModel.blankWorkspaceId,
        timeForArchiveAfterCompleted = viewModel.durationDays * DateUtils.DAY_IN_MILLIS,
        properties = viewModel.properties?.toMutableList(),
        dueDate = viewModel.expiryTime ?: 0L,
        isChatDisabled = viewModel.isChatDisabled,
        isEnabledAIChat = viewModel.isAiChatEnabled,
        shadowFlowStepConfigs = SfStepsHelper.buildSfStepsJson(viewModel.flowList),
        steps = buildStepsJson(viewModel)
    )
    WorkflowLibraryInteractorImpl().useTemplate(data, BinderIdCallback(viewModel, data))
}

/**
 * The template binder (the cover draws it). An extension, not a getter of the Java class: a getter
 * named getViewModelScope would hide androidx's viewModelScope from Kotlin subclasses
 * (BuildWorkspaceViewModel).
 */
internal fun CreateFlowViewModel.getViewModelScope(): UserBinder? = binder

/** The flow binder exists: hand its id on and report COMMITTED. */
internal fun completeFlowConversation(viewModel: CreateFlowViewModel, flowData: CreateFlowData, binderId: String) {
    viewModel.sessionIdLiveData.value = binderId
    viewModel.launchStatusLiveData.value = CreateFlowState.COMMITTED
}

/** The creation failed: keep the error and report FAILED. */
internal fun failFlowConversation(viewModel: CreateFlowViewModel, errorCode: Int, message: String?) {
    viewModel.launchResultLiveData.value = APIError(errorCode, message)
    viewModel.launchStatusLiveData.value = CreateFlowState.FAILED
}

private const val IDENTITY_VERIFICATION = "identity_verification"

private fun Transaction.Step.verifiesIdentity(): Boolean =
    actions.any { it.payload?.contains(IDENTITY_VERIFICATION) == true }

/** The "${role}" assignees of the template's steps that sign through an outside service (e-sign, type 75, or identity verification). */
internal fun serviceRoleAssignees(workflow: Workflow?): Set<String> {
    val assignees = HashSet<String>()
    workflow?.getSteps()?.forEach { step ->
        val transaction = step.baseObject as? Transaction ?: return@forEach
        transaction.steps.filter { transaction.type == 75 || it.verifiesIdentity() }
            .mapNotNullTo(assignees) { it.assignee.userId }
    }
    return assignees
}

/** The meeting services (SERVICE_ZOOM, SERVICE_MSTEAM) of the template's meet requests, which need their host's account. */
internal fun meetServicesOf(workflow: Workflow?): List<String> =
    workflow?.getSteps().orEmpty()
        .mapNotNull { (it.baseObject as? Transaction)?.customData }
        .mapNotNull { FenvaRiaBuilder.parse(it)?.meetType }
        .filter { it == "SERVICE_ZOOM" || it == "SERVICE_MSTEAM" }
        .distinct()

/**
 * The steps whose signers verify their identity by phone, in the shadow flows' step shape: the
 * template's own (their actions as the template holds them) and the shadow flows' (isFromShadow).
 */
internal fun readIdentityVerificationSteps(viewModel: CreateFlowViewModel): List<FlowStep> {
    val result = ArrayList<FlowStep>()
    viewModel.workflow?.getSteps()?.forEach { step ->
        val transaction = step.baseObject as? Transaction ?: return@forEach
        val actions = transaction.steps.filter { it.verifiesIdentity() }
            .map { DSTransactionStep(it.sequence, it.actionsJson ?: "", it.assignee.userId ?: "") }
        if (actions.isNotEmpty()) {
            result.add(FlowStep(step.sequence, DSTransaction(actions)))
        }
    }
    viewModel.flowList.forEach { shadowStep ->
        shadowStep.data.steps?.forEach { flowStep ->
            val actions = flowStep.transaction.actions
            if (actions.any { it.actions?.contains(IDENTITY_VERIFICATION) == true }) {
                actions.forEach { action ->
                    // Gson leaves the transient number fields null
                    action.setDsPhoneNumber(action.getDsPhoneNumber() ?: "")
                    action.setPhoneCountryCode(action.phoneCountryCode ?: "")
                    action.setPhoneNumberExt(action.getPhoneNumberExt() ?: "")
                    action.setFromShadow(true)
                }
                result.add(flowStep)
            }
        }
    }
    return result
}

/** Who a "${name}" assignee is: the contact picked for that role, else the shadow flows' variable of that name. */
private fun assigneeOf(viewModel: CreateFlowViewModel, assignee: String): Any? {
    val roleName = viewModel.roleAssignees().keys.firstOrNull { "\${$it}" == assignee }
    if (roleName != null) {
        return viewModel.roleAssignees()[roleName]?.item
    }
    return viewModel.flowList.flatMap { it.data.variables }
        .firstOrNull { "\${${it.name}}" == assignee }?.userOrTeam?.item
}

/** The signers (users) of the steps, each with the steps one of his actions is in. */
internal fun groupBySigner(viewModel: CreateFlowViewModel, steps: List<FlowStep>): Map<User, List<FlowStep>> {
    val map = LinkedHashMap<User, MutableList<FlowStep>>()
    steps.forEach { flowStep ->
        flowStep.transaction.actions.forEach { action ->
            val signer = assigneeOf(viewModel, action.assignee) as? User ?: return@forEach
            val list = map.getOrPut(signer) { ArrayList() }
            if (list.none { it === flowStep }) {
                list.add(flowStep)
            }
        }
    }
    return map
}

/** The step's actions with its phone number in their identity_verification payload, as SfStepsHelper writes the shadow flows'. */
private fun withPhoneNumber(step: DSTransactionStep): String {
    val actions = JSONArray(step.actions)
    for (i in 0 until actions.length()) {
        val action = actions.optJSONObject(i) ?: continue
        val payload = JSONObject(action.optString("payload").ifEmpty { "{}" })
        val identityVerification = payload.optJSONObject(IDENTITY_VERIFICATION) ?: continue
        val model = Gson().fromJson(identityVerification.toString(), IdVerification::class.java)
        model.inputOptions?.firstOrNull()?.phoneNumberList?.firstOrNull()?.apply {
            number = step.getDsPhoneNumber()
            countryCode = step.phoneCountryCode
            extension = step.getPhoneNumberExt()
        }
        payload.put(IDENTITY_VERIFICATION, JSONObject(Gson().toJson(model)))
        action.put("payload", payload.toString())
    }
    return actions.toString()
}

/**
 * What the screens filled in on the template's own steps, as USE_WORKFLOW_TEMPLATE's "steps" (the
 * shadow flows' step shape, {sequence, transaction}): the phone numbers entered for identity
 * verification (the transaction's "steps", each with its rewritten "actions") and the meeting
 * account connected for a meet request (its request's vendorAuthInfo in "custom_data"). Null when
 * there is nothing to send.
 */
internal fun buildStepsJson(viewModel: CreateFlowViewModel): JSONArray? {
    val transactions = LinkedHashMap<Long, JSONObject>()
    val shadowSteps = viewModel.flowList.flatMap { it.data.steps.orEmpty() }
    viewModel.identityVerificationSteps?.filter { step -> shadowSteps.none { it === step } }?.forEach { flowStep ->
        val steps = JSONArray()
        flowStep.transaction.actions.forEach { action ->
            steps.put(JSONObject().put("sequence", action.sequence).put("assignee", action.assignee)
                .put("actions", withPhoneNumber(action)))
        }
        transactions.getOrPut(flowStep.flowStepSequence) { JSONObject() }.put("steps", steps)
    }
    val auths = viewModel.accountAuths
    if (auths.isNotEmpty()) {
        viewModel.workflow?.getSteps()?.forEach { step ->
            val request = FenvaRiaBuilder.parse((step.baseObject as? Transaction)?.customData) ?: return@forEach
            val auth = auths[request.meetType] ?: return@forEach
            request.vendorAuthInfo = auth
            transactions.getOrPut(step.sequence) { JSONObject() }.put("custom_data", Gson().toJson(request))
        }
    }
    if (transactions.isEmpty()) {
        return null
    }
    val result = JSONArray()
    transactions.forEach { (sequence, transaction) ->
        result.put(JSONObject().put("sequence", sequence).put("transaction", transaction))
    }
    return result
}
