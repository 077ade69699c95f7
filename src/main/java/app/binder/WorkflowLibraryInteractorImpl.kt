/*
 * Builds JSON requests for workflow templates and sends them through the tracer from
 * TracerManager. The two suspend methods list organization and user templates; on a successful
 * response with data, each clears and refills its public id-keyed map and resumes with that map's
 * values. The callback methods run those suspend methods on a fresh MainScope and pass the lists
 * on. useTemplate turns a CreateFlowData into one USE_WORKFLOW_TEMPLATE request, covering names,
 * options, properties, role and other variables, viewers and steps. handleUseTemplateResult then
 * reports a board id or an error, and on error 413 it clears the named board's local cache.
 */
package app.binder

import android.text.TextUtils
import app.model.Board
import app.model.User
import app.model.UserBinder
import app.model.UserTeam
import app.model.WorkflowVariable
import app.update.TracerManager
import com.belrazo.util.Log
import java.util.UUID
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject
import api.json.JsonRequest
import api.json.JsonResponse

class WorkflowLibraryInteractorImpl {
    /**
     * The tracer is fetched on first use and then reused for every request this instance sends.
     */
    private val mBinderSdk by lazy { TracerManager.getTracer() }
    /**
     * Keyed by template id and rebuilt on each successful retrieveUserTemplates response, so it
     * reflects only the latest listing.
     */
    val userTemplates = mutableMapOf<String, UserBinder>()
    /**
     * Keyed by template id and rebuilt on each successful retrieveOrgTemplates response, whether
     * or not a folder filter was used.
     */
    val orgTemplates = mutableMapOf<String, UserBinder>()

    suspend fun retrieveOrgTemplates(matchBinder: UserBinder? = null): List<UserBinder> = suspendCancellableCoroutine { cont ->
        val userId = MyProfileInteractorImpl.getInstance().avatarUrl
        val req = JsonRequest("LIST_WORKFLOW_TEMPLATES").apply {
            requestId = UUID.randomUUID().toString()
            objectId = userId
            // With a null matchBinder no parent_folder_board_id is added, so the request carries
            // no folder filter.
            matchBinder?.also { putData("parent_folder_board_id", it.boardId) }
        }
        Log.d("WorkflowLibraryInteractor", "retrieveOrgTemplates, req={}", req)
        mBinderSdk.sendRequest(req) { resp, _ ->
            if (resp.status == JsonResponse.ResponseStatus.SUCCESS) {
                // Clearing first drops entries from earlier listings, so stale ids do not survive
                // a refresh.
                orgTemplates.clear()
                resp.data?.also { respData ->
                    respData.datasWithKey("workflow_templates").forEach { part ->
                        val id = part.getString("id")
                        // The map was just cleared, so this only skips repeated ids within one
                        // response; for ids a, b, a the map ends with two binders, a and b.
                        orgTemplates[id] ?: run {
                            orgTemplates[id] = UserBinder(userId, id)
                        }
                    }
                    // The coroutine resumes only on a successful status with non-null data, and
                    // the list is a snapshot of the values in insertion order.
                    cont.resume(orgTemplates.values.toList(), null)
                }
            }
        }

    }

    /**
     * Mirrors retrieveOrgTemplates for the user's own list, requesting the workflow_templates
     * property of the user object.
     */
    suspend fun retrieveUserTemplates(): List<UserBinder> =
            suspendCancellableCoroutine { cont ->
                val userId = MyProfileInteractorImpl.getInstance().permissions.userId
                val req = JsonRequest("RETRIEVE_LIST").apply {
                    requestId = UUID.randomUUID().toString()
                    objectId = userId
                    putData("property", "workflow_templates")
                }
                Log.d("WorkflowLibraryInteractor", "retrieveUserTemplates, req={}", req)
                mBinderSdk.sendRequest(req) { resp, _ ->
                    if (resp.status == JsonResponse.ResponseStatus.SUCCESS) {
                        userTemplates.clear()
                        resp.data?.also { respData ->
                            respData.datasWithKey("workflow_templates").forEach { part ->
                                val id = part.getString("id")
                                // As with the org list, only the first occurrence of a repeated id
                                // within one response creates a binder.
                                userTemplates[id] ?: run {
                                    userTemplates[id] = UserBinder(userId, id)
                                }
                            }
                            cont.resume(userTemplates.values.toList(), null)
                        }
                    }
                }
            }

    /**
     * A new MainScope is created per call, so the callback runs on the main dispatcher once the
     * filtered org listing has resumed.
     */
    fun retrieveFolderTemplates(matchBinder: UserBinder?, callback: ResultCallback2<List<UserBinder>>?) {
        Log.d("WorkflowLibraryInteractor", "retrieveTemplates: ")
        MainScope().launch {
            val orgTemplateBinders = retrieveOrgTemplates(matchBinder)
            callback?.onResult(orgTemplateBinders)
        }

    }

    fun retrieveTemplates(callback: ResultCallback2<List<UserBinder>>?) {
        Log.d("WorkflowLibraryInteractor", "retrieveTemplates: ")
        // The user listing is awaited before the org listing starts, so the two requests run one
        // after the other rather than in parallel.
        MainScope().launch {
            val userTemplateBinders = retrieveUserTemplates()
            val orgTemplateBinders = retrieveOrgTemplates()
            // User templates come first, then org templates, and duplicates across the two lists
            // are kept; for user [u1] and org [o1, o2] the result is [u1, o1, o2].
            val binders = userTemplateBinders + orgTemplateBinders
            callback?.onResult(binders)
        }

    }

    fun useTemplate(data: CreateFlowData, callback: ResultCallback2<String>?) {
        Log.d("WorkflowLibraryInteractor", "useTemplate: data=$data")
        val req = JsonRequest("USE_WORKFLOW_TEMPLATE").apply {
            requestId = UUID.randomUUID().toString()
            objectId = MyProfileInteractorImpl.getInstance().permissions.userId
            // TextUtils.isEmpty is true for both null and empty, so these optional strings are
            // left out of the request rather than sent blank.
            if (!TextUtils.isEmpty(data.templateId)) {
                putData("template_board_id", data.templateId)
            }
            if (!TextUtils.isEmpty(data.topic)) {
                putData("name", data.topic)
            }
            if (!TextUtils.isEmpty(data.templateViewToken)) {
                putData("viewtoken", data.templateViewToken)
            }
            if (!TextUtils.isEmpty(data.description)) {
                putData("description", data.description)
            }
            // The temporary-board flag is always sent, while the two numeric options below are
            // sent only when set.
            putData("save_as_temp_board", data.isTemp)
            // Negative means unset for both values, while zero is still sent.
            if (data.timeForArchiveAfterCompleted >= 0) {
                putData("archive_after", data.timeForArchiveAfterCompleted)
            }
            if (data.dueDate >= 0) {
                putData("due_date", data.dueDate)
            }
            if (data.shadowFlowStepConfigs != null) {
                putData("shadow_flows", data.shadowFlowStepConfigs)
            }
            putData("is_chat_disabled", data.isChatDisabled)
        }

        val propertiesArray = JSONArray()
        data.properties?.forEach {
            val property = JSONObject().apply {
                put("group_sequence", it.groupSequence)
                put("value", it.value)
            }
            propertiesArray.put(property)
        }
        // The properties key is attached only when at least one property was added, so a null or
        // empty list sends nothing.
        if (propertiesArray.length() > 0) {
            req.putData("properties", propertiesArray)
        }

        // The board exists only when a blank workspace id is given, and it is used below to check
        // whether a role user is already a member.
        var board: Board? = null
        if (!TextUtils.isEmpty(data.blankWorkspaceId)) {
            board = Board(data.blankWorkspaceId)
            req.putData("target_board_id", data.blankWorkspaceId)
        }
        // Zero means no existing workflow is targeted, so the sequence is sent only when it is
        // nonzero.
        if (data.existingFlowSequence != 0L) {
            req.putData("target_workflow_sequence", data.existingFlowSequence)
        }
        req.putData("no_owner", data.isNoOwner)
        // The welcome message is trimmed before sending, so surrounding whitespace never reaches
        // the request.
        req.putData("welcome_msg", data.welcomeMessage.trim())
        req.putData("copy_board_thumbnail", data.isCopyBoardThumbnail)
        req.putData("copy_board_banner", data.isCopyBoardBanner)
        req.putData("enable_chat_agent", data.isEnabledAIChat)

        // Collects variables from several sources in a fixed order: unassigned roles with an empty
        // value, then assigned roles or plain variables, then workspace variables, variableList
        // and automation role email variables.
        val varReq = JSONArray()
        data.unassignedRoles.forEach {
            val roleItem = JSONObject()
            roleItem.put("variable_name", it)
            roleItem.put("variable_value", "")
            varReq.put(roleItem)
        }

        // Assigned roles and plain variables exclude each other, so data.variables is ignored
        // whenever any role is assigned.
        if (data.assignedRoles.isNotEmpty()) {
            // Without a blank workspace id this is null, so every assigned user is sent with
            // no_auto_invite_role_user set to false.
            val members = board?.members
            data.assignedRoles.forEach {
                val roleItem = JSONObject()
                roleItem.put("variable_name", it.key)
                // A value that is neither a User nor a UserTeam still adds an item, but it carries
                // only variable_name.
                when (val value = it.value) {
                    is User -> {
                        roleItem.put("variable_value", value.userId)
                        // A user who is already a member of the target board is not invited again
                        val invitee = members?.firstOrNull { bg -> bg.userId == value.userId }
                        roleItem.put("no_auto_invite_role_user", invitee != null)
                    }
                    is UserTeam -> {
                        roleItem.put("variable_value", value.groupId)
                        // Team roles send the group id and are flagged as teams, and the member
                        // check is skipped for them.
                        roleItem.put("variable_is_team", true)
                    }
                    else -> {
                    }
                }
                varReq.put(roleItem)
            }
        } else {
            if (data.variables.isNotEmpty()) {
                data.variables.forEach {
                    val variable = JSONObject()
                    variable.put("variable_name", it.key)
                    variable.put("variable_value", it.value)
                    varReq.put(variable)
                }
            }
        }

        // Workspace variables are all sent as string type and marked with the workspace custom
        // variable type.
        data.wsVariables.forEach {
            val variable = JSONObject()
            variable.put("variable_name", it.key)
            variable.put("variable_type", "string")
            variable.put("var_type_custom", WorkflowVariable.VariableType.VAR_TYPE_WORKSPACE_VARIABLE.value)
            variable.put("variable_value", it.value)
            varReq.put(variable)
        }

        // A null or empty list is skipped, and each entry sends its own declared type with its
        // string value.
        data.variableList?.takeIf { it.isNotEmpty() }?.forEach {
            val variable = JSONObject()
            variable.put("variable_name", it.name)
            variable.put("variable_type", it.type)
            variable.put("variable_value", it.stringValue)
            varReq.put(variable)
        }

        data.automationRoleEmailVariables?.takeIf { it.isNotEmpty() }?.forEach {
            val variable = JSONObject()
            variable.put("variable_name", it.name)
            variable.put("variable_type", it.type)
            variable.put("variable_value", it.stringValue)
            varReq.put(variable)
        }

        // The variables key is attached only when at least one item was collected from any source.
        if (varReq.length() > 0) {
            req.putData("variables", varReq)
        }

        // User and team viewers go under separate keys, and each is attached only when its list is
        // non-empty.
        data.addedViewers?.also { viewers ->
            viewers.userIds?.takeIf { it.isNotEmpty() }?.also {
                req.putData("viewers", viewers.userIds)
            }
            viewers.teamIds?.takeIf { it.isNotEmpty() }?.also {
                req.putData("viewer_teams", viewers.teamIds)
            }
        }

        // Steps are attached only when the array holds at least one entry.
        data.steps?.takeIf { it.length() > 0 }?.also {
            req.putData("steps", data.steps)
        }
        Log.d("WorkflowLibraryInteractor", "useTemplate: req=$req")
        mBinderSdk.sendRequest(req) { resp, t ->
            handleUseTemplateResult(callback, resp, t)
        }
    }

    private fun handleUseTemplateResult(callback: ResultCallback2<String>?, resp: JsonResponse, t: String?) {
        // Only SUCCESS and ERROR reach the callback, and any other status leaves it uncalled.
        when (resp.status) {
            JsonResponse.ResponseStatus.SUCCESS -> {
                Log.d("WorkflowLibraryInteractor", "useTemplate: success")
                val boardId = resp.data.getString("board_id")
                // A success without a board id is turned into error 404 with the message "empty
                // board id", so callers never receive an empty id as a result.
                if (!TextUtils.isEmpty(boardId)) {
                    callback?.onResult(boardId)
                } else {
                    callback?.onError(404, "empty board id")
                }
            }
            JsonResponse.ResponseStatus.ERROR -> {
                Log.e("WorkflowLibraryInteractor", "useTemplate: errorCode=${resp.errorDetailCode}, message=${resp.errorDescription}")
                // The caller learns of the error before the 413 cache cleanup runs, so the
                // callback does not wait for that cleanup.
                callback?.onError(resp.errorDetailCode, resp.errorDescription)
                // On error 413 the board named in the error details gets its local cache cleared
                if (resp.errorDetailCode == 413) {
                    resp.error?.also {
                        val boardId = it.getString("board_id")
                        Log.d("WorkflowLibraryInteractor", "useTemplate: boardId=$boardId")
                        if (!TextUtils.isEmpty(boardId)) {
                            // The board is built with only its objectId set, which is enough to
                            // target its local cache for clearing.
                            val board = Board().apply {
                                objectId = boardId
                            }
                            BinderInteractor(board).clearLocalCache(DeleteBinderCallback())
                        }
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * Only logs the cache clearing outcome, which is never passed on to the useTemplate callback.
     */
    private class DeleteBinderCallback : ResultCallback2<Void> {
        override fun onResult(t: Void?) {
            Log.d("WorkflowLibraryInteractor", "deleteBinder: success")
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.d("WorkflowLibraryInteractor", "deleteBinder: errorCode=$errorCode, message=$message")
        }

    }
}
