package app.flow

import app.binder.CreateFlowData
import app.binder.WorkflowLibraryInteractorImpl
import app.common.ContactListBuilder

/**
 * Sends the template with what the create-flow screens collected (USE_WORKFLOW_TEMPLATE); the
 * answer comes back through BinderIdCallback, which ends in completeFlowConversation or
 * failFlowConversation.
 */
internal fun startFlowConversation(viewModel: CreateFlowViewModel) {
    val data = CreateFlowData(
        templateId = viewModel.phoneNumber,
        topic = viewModel.initTopicRaw?.trim() ?: "",
        welcomeMessage = viewModel.welcomeMessage ?: "",
        assignedRoles = viewModel.assignedRoleEntities,
        unassignedRoles = viewModel.unassignedRoleNames,
        wsVariables = viewModel.binderRoleVariables,
        addedViewers = ContactListBuilder.buildContacts(viewModel.canSelectProvider()),
        description = viewModel.description,
        blankWorkspaceId = viewModel.binderData,
        timeForArchiveAfterCompleted = viewModel.durationDays * 24 * 60 * 60 * 1000,
        properties = viewModel.properties?.toMutableList(),
        dueDate = viewModel.expiryTime ?: 0L,
        isChatDisabled = viewModel.isSelectedTemplate,
        isEnabledAIChat = viewModel.isAiChatEnabled
    )
    WorkflowLibraryInteractorImpl().useTemplate(data, BinderIdCallback(viewModel, data))
}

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
