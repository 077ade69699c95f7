/*
 * Drives a server-side workflow through an ApiClient by building JsonRequest messages scoped to
 * one workflow's objectId and id, which init must set before any other call. One-shot edits to
 * steps, milestones, roles, variables, status and order numbers each send a request and turn the
 * response into onResult or onError on a caller callback. Steps and milestones are also followed
 * through long-lived subscriptions. For those, the first reply fills stepsById or milestonesById
 * and goes to the caller, and later pushes are split into added, updated and deleted lists for the
 * StepListener or MilestoneListener. A separate variables subscription exists only while
 * Releasable listeners are registered, and it releases all of them on every pushed change.
 */
package app.binder

import api.json.JsonResponse.ResponseStatus
import android.text.TextUtils
import app.model.BoardUserGroup
import app.model.SignatureFile
import app.model.Task2
import app.model.Transaction
import app.model.Workflow
import app.model.WorkflowMilestone
import app.model.WorkflowStep
import app.model.WorkflowVariable
import app.update.TracerManager
import com.belrazo.util.Log
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import api.Remote.ApiClient
import api.json.JsonRequest
import api.json.JsonResponse

class BinderWorkflowInteractor : WorkflowLibraryInteractor {
    /**
     * Resolved from TracerManager on first use, so constructing the interactor sends nothing;
     * every request and subscription below goes through this one client.
     */
    private val binderSdk: ApiClient by lazy { TracerManager.getTracer() }
    /**
     * Source of the objectId and id stamped on every request; until init sets it, those fields are
     * sent as null and the milestones and steps getters return empty lists.
     */
    private var workflow: Workflow? = null
    /**
     * Releasable listeners tied to the variables subscription; being a set, adding the same
     * listener twice keeps one entry and gives one release call.
     */
    private val listeners = mutableSetOf<Releasable>()
    private var stepCallback: StepListener? = null
    private var milestoneCallback: MilestoneListener? = null
    /**
     * Request id of the variables subscription; non-null means that subscription is open, which
     * addListener checks so it does not subscribe twice.
     */
    private var flowRequestId: String? = null
    /**
     * Request id of the current steps subscription, replaced on each retrieveSteps and cleared by
     * cancelStepsSubscription.
     */
    private var stepsRequestId: String? = null
    private var milestonesRequestId: String? = null
    /**
     * Step objects keyed by server id, filled by the initial steps reply and kept in line with ADD
     * and DELETE pushes, so update callbacks hand out the same instances each time.
     */
    private val stepsById = mutableMapOf<String, WorkflowStep>()
    /**
     * Milestone counterpart of stepsById, maintained by handleMilestonesResponse and
     * handleMilestonesUpdates2.
     */
    private val milestonesById = mutableMapOf<String, WorkflowMilestone>()

    /**
     * Only stores its arguments and sends nothing, so the workflow must be set here before any
     * method that reads workflow?.objectId or workflow?.id.
     */
    override fun init(
        workflow: Workflow?,
        stepCallback: StepListener?,
        milestoneCallback: MilestoneListener?
    ) {
        this.workflow = workflow
        this.stepCallback = stepCallback
        this.milestoneCallback = milestoneCallback
    }

    /**
     * Opens a subscription on the workflow's steps property; the listener is registered under a
     * fresh request id before sendLongRequest, so the first reply and every later push can be
     * routed to it.
     */
    override fun retrieveSteps(callback: ResultCallback2<List<WorkflowStep>>?) {
        Log.d(TAG, "subscribeSteps: ")
        // Drops any earlier steps subscription so only one stays open; calling retrieveSteps twice
        // replaces the listener rather than stacking a second one.
        cancelStepsSubscription()
        val req = JsonRequest("RETRIEVE_LIST")
        stepsRequestId = UUID.randomUUID().toString()
        binderSdk.subscribe(stepsRequestId, object : ApiClient.SubscriptionListener {
            override fun onRequestSent(resp: JsonResponse, requestId: String) {
                Log.d(TAG, "subscribeSteps onExecute: $resp")
                // The first reply carries the full list and goes to this call's callback.
                handleStepsResponse2(resp, callback)
            }

            override fun onResponse(resp: JsonResponse, requestId: String) {
                // Later pushes carry per-step operations and go to the StepListener given to init,
                // not to this callback.
                handleStepsUpdates2(resp)
            }
        })

        req.setRequestId(stepsRequestId)
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        req.setSubscribe(true)
        req.putData("property", "steps")
        Log.i(TAG, "subscribeSteps(), req={}", req)
        // Sent as a long request with subscribe set, so the client keeps it open and delivers
        // pushes through the listener above.
        binderSdk.sendLongRequest(req)
    }

    private fun cancelStepsSubscription() {
        // A null or empty id means no steps subscription is open, so nothing is unsubscribed.
        if (!TextUtils.isEmpty(stepsRequestId)) {
            binderSdk.unsubscribe(stepsRequestId)
            stepsRequestId = null
        }
    }

    /**
     * Sends DELETE_WORKFLOW_STEP for one step id; stepsById is not touched here, and the entry
     * only leaves the cache when a DELETE push arrives.
     */
    override fun deleteStep(step: WorkflowStep, callback: ResultCallback2<Void>?) {
        val req = JsonRequest("DELETE_WORKFLOW_STEP")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        req.putData("step_id", step.id)

        Log.i(TAG, "removeFlowStep(), req={}", req)
        // Any status other than SUCCESS becomes onError with the server's detail code and
        // description; with a null callback the outcome is ignored.
        binderSdk.sendRequest(req) { resp, _ ->
            if (resp.status == ResponseStatus.SUCCESS) {
                callback?.onResult(null)
            } else {
                callback?.onError(resp.errorDetailCode, resp.errorDescription)
            }
        }
    }

    override fun assignRoles(
        roleName2UserIds: Map<String, String>,
        roleName2TeamIds: Map<String, String>,
        callback: ResultCallback2<Void>?
    ) {
        // Role assignments travel as workflow variable updates: each role name becomes a variable
        // whose string_value is the assigned id.
        sendVariableUpdate(callback) { req ->
            val data = JSONArray()
            // User ids become plain entries, e.g. {"name":"r1","string_value":"u1"}.
            roleName2UserIds.forEach {
                data.put(
                    JSONObject()
                        .put("name", it.key)
                        .put("string_value", it.value)
                )
            }
            // Team ids go into the same UPDATE array but carry is_team true; a role name present
            // in both maps is written twice.
            roleName2TeamIds.forEach {
                data.put(
                    JSONObject()
                        .put("name", it.key)
                        .put("string_value", it.value)
                        .put("is_team", true)
                )
            }
            req.putData("UPDATE", data)
        }
    }

    /**
     * One-shot read of the workflow's variables, with no subscribe flag, keeping only those whose
     * customType equals the workspace-variable type that updateWorkspaceVariables writes.
     */
    fun retrieveWorkspaceVariables2(callback: ResultCallback2<List<WorkflowVariable>>) {
        val req = JsonRequest("RETRIEVE_LIST")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        req.putData("property", "variables")
        Log.d(TAG, "retrieveWorkspaceVariables: req=$req")
        binderSdk.sendRequest(req) { resp, _ ->
            if (resp != null) {
                Log.d(TAG, "retrieveWorkspaceVariables: response=$resp")
                if (resp.status == ResponseStatus.SUCCESS) {
                    val variables = ArrayList<WorkflowVariable>()
                    resp.data.getObjectList("variables").forEach {
                        val varId = it.getString("id")
                        // Each variable is rebuilt from the workflow objectId and the variable id,
                        // and the filter below reads customType from that object.
                        val workflowVariable = WorkflowVariable(workflow?.objectId, varId)
                        if (workflowVariable.customType == WorkflowVariable.VariableType.VAR_TYPE_WORKSPACE_VARIABLE.value) {
                            variables.add(workflowVariable)
                        }
                    }

                    callback.onResult(variables)
                } else {
                    callback.onError(resp.errorDetailCode, resp.errorDescription)
                }
            } else {
                // A null response is only logged and the callback is never invoked.
                Log.w(TAG, "retrieveWorkspaceVariables(), no response")
            }
        }
    }

    /**
     * Deletes the role's variable; only its name is needed in the DELETE array.
     */
    fun removeRole(roleName: String, callback: ResultCallback2<Void>?) {
        sendVariableUpdate(callback) { req ->
            val data = JSONArray()
                .put(JSONObject().put("name", roleName))
            req.putData("DELETE", data)
        }
    }

    /**
     * Adds a milestone with its name and order number; the description is left out when null or
     * empty.
     */
    fun createMilestone(data: NewMilestoneData, callback: ResultCallback2<Void>?) {
        Log.d(TAG, "createMilestone: ")
        val req = JsonRequest("ADD_WORKFLOW_MILESTONE")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        req.putData("name", data.title)
        if (!TextUtils.isEmpty(data.description)) {
            req.putData("description", data.description)
        }
        // The order number is sent as a string, as in updateStepOrderNumbers2.
        req.putData("order_number", data.orderNum.toString())
        Log.d(TAG, "createMilestone: req={}", req)
        binderSdk.sendRequest(req) { resp, _ ->
            Log.d(TAG, "createMilestone: resp={}", resp)
            if (resp.isSuccess) {
                callback?.onResult(null)
            } else {
                callback?.onError(resp.errorDetailCode, resp.errorDescription)
            }
        }
    }

    /**
     * Reads from the workflow model passed to init, not from milestonesById, so it reflects that
     * object rather than subscription pushes; null entries are dropped.
     */
    val milestones: List<WorkflowMilestone>
        get() {
        if (workflow == null) {
            Log.w(TAG, "getMilestones: invalid workflow!")
            return emptyList<WorkflowMilestone>()
        }
        return workflow!!.milestones.filterNotNull()
    }

    /**
     * Same as milestones but over the workflow's activeSteps.
     */
    val steps: List<WorkflowStep>
        get() {
        if (workflow == null) {
            Log.w(TAG, "getSteps: invalid workflow!")
            return emptyList<WorkflowStep>()
        }
        return this.workflow!!.activeSteps.filterNotNull()
    }

    /**
     * Asks for the count of one role and falls back to 0 when the returned map has no entry for
     * it.
     */
    fun getRoleActionCount(roleName: String): Int {
        return queryRoleActionCounts(listOf<String>(roleName)).get(roleName) ?: 0
    }

    /**
     * Sends ADD_WORKFLOW_STEP, inserting after insertAfterStepId, and builds a type-specific
     * payload from data.entity, which must be of the class its type expects or the cast throws.
     */
    override fun updateStepData(step: WorkflowStep, data: StepData, callback: ResultCallback2<Void>?) {
        val req = JsonRequest("ADD_WORKFLOW_STEP")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        req.putData("type", data.type)
        req.putData("tmp_board_id", data.tmpBoardId)
        req.putData("tmp_board_view_token", data.tmpBoardViewToken)
        req.putData("insert_after_step_id", data.insertAfterStepId ?: "")
        // A null insert-after id is sent as an empty string and a null parallel flag as false.
        req.putData("is_parallel_with_prev_step", data.isParallelWithPrevStep ?: false)
        // enable_preparation is sent only when set, and an editor is attached only when it is true
        // and an assignee exists.
        if (data.enablePreparation != null) {
            req.putData("enable_preparation", data.enablePreparation!!)
            val assignee = data.assignee
            if (data.enablePreparation == true && assignee != null) {
                // An org-type BoardUserGroup is sent as a team editor; any other assignee, group
                // or not, is sent by user id.
                if (assignee is BoardUserGroup) {
                    if (assignee.isOrgType) {
                        req.putData("editor_team_id", assignee.groupId)
                    } else {
                        req.putData("editor_user_id", assignee.getUserId())
                    }
                } else {
                    req.putData("editor_user_id", assignee.getUserId())
                }
            }
        }
        if (data.outgoing != null) {
            req.putData("outgoing", data.outgoing!!)
        }

        val entity = data.entity
        when (data.type) {
            50 -> {
                // Type 50 expects a SignatureFile and sends it nested as an esign JSON string.
                val signatureFile = entity as SignatureFile
                val esignJson = JSONObject()
                req.putData("name", signatureFile.name)
                try {
                    esignJson.put("name", signatureFile.name)
                    esignJson.put("description", signatureFile.description2)
                    esignJson.put("due_date", signatureFile.dueDate)
                    esignJson.put("due_in_timeframe", signatureFile.dueInTimeframe)
                    esignJson.put("exclude_weekends", signatureFile.isExcludeWeekends)
                    esignJson.put("sequence", signatureFile.sequence)
                    val signeeSteps = JSONArray()
                    // Each signee is sent by user id when it has one, otherwise by the group id of
                    // its actor.
                    for (signeeStep in signatureFile.signees) {
                        val signeeStepJsonObject = JSONObject()
                        signeeStepJsonObject.put("sequence", signeeStep.sequence)
                        val u = signeeStep.actor
                        val userId = u?.userId
                        if (TextUtils.isEmpty(userId)) {
                            signeeStepJsonObject.put("assignee_team_id", u!!.groupId)
                        } else {
                            signeeStepJsonObject.put("assignee_user_id", userId)
                        }

                        signeeSteps.put(signeeStepJsonObject)
                    }

                    esignJson.putOpt("signees", signeeSteps)
                } catch (e: Exception) {
                    Log.w(TAG, "", e)
                    callback?.onError(2022, "compose request body error")
                    return
                }

                req.putData("esign", esignJson.toString())
            }

            60 -> {
                val task = entity as Task2
                req.putData("name", task.name)
                val todo = JSONObject()
                try {
                    if (!TextUtils.isEmpty(task.name)) {
                        todo.put("name", task.name)
                    }

                    if (task.note != null) {
                        todo.put("note", task.note)
                    }

                    // A zero timestamp means no due date, so due_date is omitted.
                    if (task.timestamp != 0L) {
                        todo.put("due_date", task.timestamp)
                    }

                    todo.put("due_in_timeframe", task.dueInTimeframe)
                    todo.put("exclude_weekends", task.isExcludeWeekends)
                    todo.put("editable_editor_type", task.editableEditorType)
                    todo.put("completable_editor_type", task.completableEditorType)

                    val u = data.assignees.firstOrNull()
                    if (u is BoardUserGroup && u.isOrgType) {
                        todo.put("assignee_team_id", u.groupId)
                    } else {
                        todo.put("assignee_user_id", u?.userId ?: "")
                    }

                    todo.put("sequence", task.sequence)
                } catch (e: JSONException) {
                    Log.w(TAG, "", e)
                }

                req.putData("todo", todo.toString())
            }

            // These types all expect a Transaction and send it as a transaction JSON string with
            // one entry per step from fetchSteps.
            20, 70, 77, 30, 31, 40, 41, 73, 74 -> {
                val tran = entity as Transaction
                req.putData("name", tran.title)
                val trans = JSONObject()
                try {
                    if (!TextUtils.isEmpty(tran.title)) {
                        trans.put("title", tran.title)
                    }

                    if (tran.subTitle != null) {
                        trans.put("sub_title", tran.subTitle)
                    }

                    // A zero expirationDate means none and is omitted.
                    if (tran.expirationDate != 0L) {
                        trans.put("expiration_date", tran.expirationDate)
                    }

                    trans.put("due_in_timeframe", tran.dueInTimeframe)
                    trans.put("exclude_weekends", tran.excludeWeekends())
                    if (!TextUtils.isEmpty(data.subType)) {
                        trans.put("sub_type", tran.subType)
                    }

                    // The folder name is sent only together with has_custom_folder set to true.
                    if (tran.hasCustomFolder()) {
                        trans.put("has_custom_folder", true)
                        trans.put("custom_folder_name", tran.customFolderName)
                    }

                    trans.put("enable_decline", tran.isDeclineEnabled)
                    val st = JSONArray()
                    trans.put("sequence", tran.sequence)
                    for (step in tran.fetchSteps()) {
                        val s = JSONObject()
                        s.put("sequence", step.sequence)
                        if (!TextUtils.isEmpty(step.stepGroupId)) {
                            s.put("step_group_id", step.stepGroupId)
                        }

                        // orderNumber is sent in its string form.
                        s.put("order_number", step.orderNumber.toString())
                        val u = step.assignee
                        // match the step's assignee against the chosen assignees by user id or team id
                        val assignee = if (u == null || (TextUtils.isEmpty(u.userId) && TextUtils.isEmpty(u.groupId)))
                            null
                        else
                            data.assignees.firstOrNull {
                                (u.userId.isNotEmpty() && it.userId == u.userId) ||
                                    (u.groupId.isNotEmpty() && it.groupId == u.groupId)
                            }

                        // A matched org-type group is sent as a team and any other match as a
                        // user; with no match the step JSON has no assignee field.
                        if (assignee is BoardUserGroup && assignee.isOrgType) {
                            s.put("assignee_team_id", assignee.groupId)
                        } else if (assignee != null) {
                            s.put("assignee_user_id", assignee.userId)
                        }

                        s.put("actions", step.actionsJson)
                        // A step type of 0 is left out of the step JSON.
                        if (step.type != 0) {
                            s.put("type", step.type)
                        }

                        st.put(s)
                    }

                    trans.put("steps", st)

                    val stepGroups = JSONArray()
                    for (stepGroup in tran.stepGroups) {
                        val json = stepGroup.toJson()
                        stepGroups.put(json)
                    }

                    // step_groups is added only when the transaction has at least one group.
                    if (stepGroups.length() > 0) {
                        trans.put("step_groups", stepGroups)
                    }

                    if (!TextUtils.isEmpty(data.customData)) {
                        trans.put("custom_data", data.customData)
                    }
                } catch (e: JSONException) {
                    Log.w(TAG, "", e)
                }

                req.putData("transaction", trans.toString())
            }

            else -> Log.w(TAG, "addFlowStepAfter: step type not supported!")
        }

        // Types with no branch above only log a warning, and the request still goes out with the
        // common fields and no entity payload.
        Log.d(TAG, "addFlowStepAfter: req={}", req)
        binderSdk.sendRequest(req) { resp, _ ->
            Log.d(TAG, "addFlowStepAfter: resp={}", resp)
            if (resp.isSuccess) {
                callback?.onResult(null)
            } else {
                callback?.onError(resp.errorDetailCode, resp.errorDescription)
            }
        }
    }

    /**
     * Deletes one milestone by id; milestonesById changes only when the matching DELETE push
     * arrives.
     */
    fun removeMilestone2(m: WorkflowMilestone, callback: ResultCallback2<Void>?) {
        Log.d(TAG, "removeMilestone: ")
        val req = JsonRequest("DELETE_WORKFLOW_MILESTONE")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        req.putData("milestone_id", m.id)
        Log.i(TAG, "removeMilestone(), req={}", req)
        binderSdk.sendRequest(req) { resp, _ ->
            if (resp.status == ResponseStatus.SUCCESS) {
                callback?.onResult(null)
            } else {
                callback?.onError(resp.errorDetailCode, resp.errorDescription)
            }
        }
    }

    /**
     * Sends the caller's steps array unchanged under UPDATE_WORKFLOW_STEP_OUTGOING with
     * supress_feed set as an option; its shape is not checked here.
     */
    fun updateWorkflowOutgoing2(steps: JSONArray?, callback: ResultCallback2<Void>?) {
        Log.i(TAG, "updateWorkflowOutgoing()")
        val requestId = UUID.randomUUID().toString()
        val req = JsonRequest("UPDATE_WORKFLOW_STEP_OUTGOING")
        req.putOption("supress_feed", true)
        req.setRequestId(requestId)
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        req.putData("steps", steps)
        Log.i(TAG, "updateWorkflowOutgoing(), request={}", req)
        binderSdk.sendRequest(req) { resp, _ ->
            Log.i(TAG, "updateWorkflowOutgoing(), response={}", resp)
            if (resp.status == ResponseStatus.SUCCESS) {
                callback?.onResult(null)
            } else {
                callback?.onError(resp.errorDetailCode, resp.errorDescription)
            }
        }
    }

    /**
     * Edits a step's text: name is sent only when title is non-empty, while description is sent
     * every time, so an empty subtitle becomes an empty description.
     */
    fun updateFlowStep2(
        workflowStep: WorkflowStep,
        title: String,
        subtitle: String,
        callback: ResultCallback2<Void>?
    ) {
        val requestId = UUID.randomUUID().toString()
        val req = JsonRequest("UPDATE_WORKFLOW_STEP")
        req.setRequestId(requestId)
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        req.putData("step_id", workflowStep.id)
        if (!TextUtils.isEmpty(title)) {
            req.putData("name", title)
        }

        req.putData("description", subtitle)
        Log.i(TAG, "updateFlowStep(), request={}", req)
        binderSdk.sendRequest(req) { resp, _ ->
            Log.i(TAG, "updateFlowStep(), response={}", resp)
            if (resp.status == ResponseStatus.SUCCESS) {
                callback?.onResult(null)
            } else {
                callback?.onError(resp.errorDetailCode, resp.errorDescription)
            }
        }
    }

    /**
     * Milestone counterpart of retrieveSteps: closes the previous milestones subscription,
     * registers a listener under a new id, then sends the long request.
     */
    fun subscribeMilestones2(callback: ResultCallback2<List<WorkflowMilestone>>?) {
        Log.d(TAG, "subscribeMilestones: ")
        cancelMilestonesSubscription()

        val req = JsonRequest("RETRIEVE_LIST")
        milestonesRequestId = UUID.randomUUID().toString()
        binderSdk.subscribe(milestonesRequestId, object : ApiClient.SubscriptionListener {
            override fun onRequestSent(resp: JsonResponse, requestId: String) {
                Log.d(TAG, "subscribeSteps onExecute: $resp")
                // The first reply fills milestonesById and goes to this call's callback.
                handleMilestonesResponse(resp, callback)
            }

            override fun onResponse(resp: JsonResponse, requestId: String) {
                // Later pushes go to the MilestoneListener given to init.
                handleMilestonesUpdates2(resp)
            }
        })
        req.setRequestId(milestonesRequestId)
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        req.setSubscribe(true)
        req.putData("property", "milestones")
        Log.i(TAG, "subscribeMilestones(), req={}", req)
        binderSdk.sendLongRequest(req)
    }

    private fun cancelMilestonesSubscription() {
        if (!TextUtils.isEmpty(milestonesRequestId)) {
            binderSdk.unsubscribe(milestonesRequestId)
            milestonesRequestId = null
        }
    }

    /**
     * Sets a role's display label by updating its variable, identified by name.
     */
    fun updateRole(roleName: String, roleLabel: String, callback: ResultCallback2<Void>?) {
        sendVariableUpdate(callback) { req ->
            val data = JSONArray()
                .put(JSONObject().put("name", roleName).put("label", roleLabel))
            req.putData("UPDATE", data)
        }
    }

    /**
     * Renumbers steps in list order, starting 100 above baseOrderNumber, and sends them all in one
     * batch request.
     */
    fun updateStepOrderNumbers2(
        steps: List<WorkflowStep>,
        baseOrderNumber: Float,
        onSuccess: (() -> Unit)?,
        onFailure: ((Int?, String?) -> Unit)?
    ) {
        // An empty list reports success at once without sending a request.
        if (steps.isEmpty()) {
            Log.w(TAG, "updateStepOrderNumbers: empty step list, do nothing.")
            onSuccess?.invoke()
            return
        }
        val req = JsonRequest("BATCH_UPDATE_WORKFLOW_STEP")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        val array = JSONArray()
        var baseNum = baseOrderNumber
        for (step in steps) {
            // Incremented before use, so a base of 1000 with three steps gives 1100.0, 1200.0 and
            // 1300.0 in list order.
            baseNum += 100.0f
            array.put(JSONObject().apply {
                put("step_id", step.id)
                // Sent as the Float's string form, e.g. "1100.0".
                put("order_number", baseNum.toString())
            })
        }
        req.putData("steps", array)
        // supress_feed goes into the options, not the data.
        req.putOption("supress_feed", true)
        Log.i(TAG, "updateStepOrderNumbers(), req={}", req)
        binderSdk.sendRequest(req) { resp, _ ->
            if (resp.status == ResponseStatus.SUCCESS) {
                onSuccess?.invoke()
            } else {
                onFailure?.invoke(resp.errorDetailCode, resp.errorDescription)
            }
        }
    }

    /**
     * Writes workspace variables as string values tagged with the workspace custom type, the same
     * type retrieveWorkspaceVariables2 filters on.
     */
    fun updateWorkspaceVariables(
        wsVariables: Map<String, String>,
        callback: ResultCallback2<Void>?
    ) {
        sendVariableUpdate(callback) { req ->
            val data = JSONArray()
            wsVariables.forEach {
                data.put(
                    JSONObject()
                        .put("name", it.key)
                        .put("string_value", it.value)
                        .put("variable_type", "string")
                        .put(
                            "var_type_custom",
                            WorkflowVariable.VariableType.VAR_TYPE_WORKSPACE_VARIABLE.value
                        )
                )
            }
            req.putData("UPDATE", data)
        }
    }

    /**
     * Adds one variable per label; the generated names are not handed back, so callers learn them
     * only through later reads.
     */
    override fun createRoles(roleLabels: List<String>, callback: ResultCallback2<Void>?) {
        sendVariableUpdate(callback) { req ->
            val data = JSONArray()
            roleLabels.forEach {
                // each new role gets a random lower-case id as its name
                data.put(
                    JSONObject()
                        .put("name", UUID.randomUUID().toString().lowercase(Locale.ROOT))
                        .put("label", it)
                )
            }
            req.putData("ADD", data)
        }
    }

    /**
     * When removal leaves the set empty and the variables subscription is open, that subscription
     * is closed.
     */
    override fun removeListener(listener: Releasable) {
        listeners.remove(listener)
        if (listeners.isEmpty()) {
            if (flowRequestId != null) {
                cancelFlowSubscription()
            }
        }
    }

    /**
     * Closes all three subscriptions; cancelFlowSubscription also drops every registered listener.
     */
    override fun reset() {
        cancelStepsSubscription()
        cancelMilestonesSubscription()
        cancelFlowSubscription()
    }

    /**
     * Opens the variables subscription whose pushes release the registered listeners; the id is
     * stored first so addListener treats the subscription as open from here on.
     */
    private fun subscribeVariables() {
        flowRequestId = UUID.randomUUID().toString()

        val req = JsonRequest("RETRIEVE_LIST")
        req.setRequestId(flowRequestId)
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        req.putData("property", "variables")
        req.setSubscribe(true)

        binderSdk.subscribe(flowRequestId, object : ApiClient.SubscriptionListener {
            override fun onRequestSent(response: JsonResponse, requestId: String) {
                // ignore first response.
            }

            override fun onResponse(resp: JsonResponse, requestId: String) {
                Log.d(TAG, "subscribeRoles(), resp={}", resp)
                // Iterates a copy, so a release() that calls removeListener, which can also cancel
                // the subscription, does not change the set being walked.
                val copy = ArrayList(listeners)
                copy.forEach { it.release() }
            }

        })

        Log.d(TAG, "subscribeRoles(), req={}", req)
        binderSdk.sendLongRequest(req)
    }

    /**
     * Unsubscribes, forgets the id so the next addListener subscribes again, and empties the
     * listener set.
     */
    private fun cancelFlowSubscription() {
        binderSdk.unsubscribe(flowRequestId)
        flowRequestId = null
        listeners.clear()
    }

    /**
     * The first listener starts the subscription; later ones only join the set.
     */
    override fun addListener(listener: Releasable) {
        listeners.add(listener)
        if (flowRequestId == null) {
            subscribeVariables()
        }
    }

    /**
     * Adds or replaces a cache entry for each id in the reply; entries from earlier replies stay,
     * so the callback receives every step cached so far, in map order.
     */
    private fun handleStepsResponse2(
        resp: JsonResponse?,
        callback: ResultCallback2<List<WorkflowStep>>?
    ) {
        if (resp == null) {
            Log.w(TAG, "handleStepsResponse(), no response")
            return
        }

        if (resp.status == ResponseStatus.SUCCESS) {
            val steps = resp.data.getObjectList("steps")
            steps.forEach {
                val stepId = it.getString("id")
                // A repeated id replaces the earlier object for that id.
                stepsById.put(stepId, WorkflowStep(workflow?.objectId, stepId))
            }
            if (callback != null) {
                callback.onResult(stepsById.values.toList())
            }
        } else {
            callback?.onError(resp.errorDetailCode, resp.errorDescription)
        }
    }

    /**
     * Same flow as handleStepsResponse2 for milestones; a null workflow objectId becomes an empty
     * string here.
     */
    private fun handleMilestonesResponse(
        resp: JsonResponse?,
        callback: ResultCallback2<List<WorkflowMilestone>>?
    ) {
        if (resp == null) {
            Log.w(TAG, "handleStepsResponse(), no response")
            return
        }
        if (resp.status == ResponseStatus.SUCCESS) {
            val milestones = resp.data.getObjectList("milestones")
            milestones.forEach {
                val milestoneId = it.getString("id")
                milestonesById.put(milestoneId, WorkflowMilestone(workflow?.objectId.orEmpty(), milestoneId))
            }
            if (callback != null) {
                callback.onResult(milestonesById.values.toList())
            }

        } else {
            callback?.onError(resp.errorDetailCode, resp.errorDescription)
        }
    }

    /**
     * Sorts each pushed entry by its operation field; entries with any other operation value are
     * ignored.
     */
    private fun handleStepsUpdates2(resp: JsonResponse?) {
        if (resp == null) {
            Log.w(TAG, "handleStepsUpdates(), no response")
            return
        }
        Log.d(TAG, "handleStepsUpdates: $resp")
        if (resp.status == ResponseStatus.SUCCESS) {
            val steps = resp.data.getObjectList("steps")
            val updated = mutableListOf<WorkflowStep>()
            val added = mutableListOf<WorkflowStep>()
            val deleted = mutableListOf<WorkflowStep>()
            steps.forEach {
                val stepId = it.getString("id")
                when (it.getString("operation")) {
                    "UPDATE" -> {
                        // An UPDATE for an id that was never cached is dropped.
                        val obj = stepsById.get(stepId)
                        if (obj != null) {
                            updated.add(obj)
                        }
                    }

                    "ADD" -> {
                        // An ADD for an id already cached reuses that object, so a repeated ADD
                        // reports the same instance again.
                        val obj = stepsById.getOrPut(stepId, { WorkflowStep(workflow?.objectId, stepId) })
                        added.add(obj)
                    }

                    "DELETE" -> {
                        // A DELETE removes the entry from the cache and is reported only if the id
                        // was cached.
                        val obj = stepsById.remove(stepId)
                        if (obj != null) {
                            deleted.add(obj)
                        }
                    }
                }
            }
            // Callbacks fire in the order added, updated, deleted, each only for a non-empty list;
            // a non-SUCCESS push fires none.
            if (added.isNotEmpty()) {
                stepCallback?.onStepsAdded(added)
            }

            if (updated.isNotEmpty()) {
                stepCallback?.onStepsUpdated(updated)
            }

            if (deleted.isNotEmpty()) {
                stepCallback?.onStepsDeleted(deleted)
            }
        }

    }

    /**
     * Milestone counterpart of handleStepsUpdates2, with the same operation rules and callback
     * order.
     */
    private fun handleMilestonesUpdates2(resp: JsonResponse?) {
        if (resp == null) {
            Log.w(TAG, "handleMilestonesUpdates(), no response")
            return
        }

        Log.d(TAG, "handleMilestonesUpdates: $resp")
        if (resp.status == ResponseStatus.SUCCESS) {
            val milestones = resp.data.getObjectList("milestones")
            val updated = mutableListOf<WorkflowMilestone>()
            val added = mutableListOf<WorkflowMilestone>()
            val deleted = mutableListOf<WorkflowMilestone>()
            milestones.forEach {
                val milestoneId = it.getString("id")
                when (it.getString("operation")) {
                    "UPDATE" -> {
                        val obj = milestonesById.get(milestoneId)
                        if (obj != null) {
                            updated.add(obj)
                        }
                    }

                    "ADD" -> {
                        val obj =
                            milestonesById.getOrPut(milestoneId, { WorkflowMilestone(workflow?.objectId.orEmpty(), milestoneId) })
                        added.add(obj)
                    }

                    "DELETE" -> {
                        val obj = milestonesById.remove(milestoneId)
                        if (obj != null) {
                            deleted.add(obj)
                        }
                    }
                }
            }

            if (added.isNotEmpty()) {
                milestoneCallback?.onMilestonesAdded(added)
            }

            if (updated.isNotEmpty()) {
                milestoneCallback?.onMilestonesUpdated(updated)
            }

            if (deleted.isNotEmpty()) {
                milestoneCallback?.onMilestonesDeleted(deleted)
            }
        }

    }

    /**
     * Sends only fields that differ from the milestone's current values; passing the current name
     * with a new description sends just description and milestone_id.
     */
    fun updateMilestone(
        m: WorkflowMilestone, newTitle: String?,
        newDescription: String?, callback: ResultCallback2<Void>?
    ) {
        Log.d(TAG, "updateMilestone: newTitle=$newTitle, newDescription=$newDescription")
        val req =
            JsonRequest("UPDATE_WORKFLOW_MILESTONE")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        if (m.getName() != newTitle) { // title changed
            Log.d(TAG, "updateMilestone: name changed")
            req.putData("name", newTitle)
        }
        if (m.getDescription() != newDescription) { // desc changed
            Log.d(TAG, "updateMilestone: description changed")
            req.putData("description", newDescription)
        }

        req.putData("milestone_id", m.id)
        Log.d(TAG, "updateMilestone: req={}", req)
        binderSdk.sendRequest(req) { resp, _ ->
            Log.d(TAG, "updateMilestone: resp={}", resp)
            if (resp.isSuccess) {
                callback?.onResult(null)
            } else {
                callback?.onError(resp.errorDetailCode, resp.errorDescription)
            }
        }
    }

    /**
     * Unlike the other requests, the workflow id goes into the data as workflow_id rather than
     * into the item id.
     */
    fun updateFlowStatus(newStatus: Int, onSuccess: (() -> Unit)?, onFailure: ((Int?, String?) -> Unit)?) {
        Log.d(TAG, "updateFlowStatus: newStatus=$newStatus")
        val req = JsonRequest("UPDATE_WORKFLOW_STATUS")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.putData("workflow_id", workflow?.id)
        req.putData("workflow_status", newStatus)
        req.putOption("supress_feed", true)
        Log.i(TAG, "updateStepOrderNumbers(), req={}", req)
        binderSdk.sendRequest(req) { resp, _ ->
            if (resp.status == ResponseStatus.SUCCESS) {
                onSuccess?.invoke()
            } else {
                onFailure?.invoke(resp.errorDetailCode, resp.errorDescription)
            }
        }
    }

    /**
     * Pre-fills each requested name with 0 and returns that same map; the response handler
     * overwrites counts for names the server lists.
     */
    private fun queryRoleActionCounts(roleNames: List<String>): Map<String, Int> {
        val map = mutableMapOf<String, Int>()
        roleNames.forEach {
            map.put(it, 0)
        }
        val req = JsonRequest("QUERY_WORKFLOW_ROLE_ACTION_COUNT")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        req.putData("role_names", roleNames)

        Log.d(TAG, "queryRoleActionCount, req=$req")
        binderSdk.sendRequest(req) { resp, _ ->
            Log.d(TAG, "queryRoleActionCount, resp=$resp")
            if (resp.isSuccess) {
                resp.data?.let {
                    it.getObjectList("roles")?.forEach {
                        val roleName = it.getString("name")
                        // Names that are null or were not requested are skipped, so the map keeps
                        // exactly the requested keys.
                        if (roleName != null && map.containsKey(roleName)) {
                            map.put(roleName, it.getInt("action_count"))
                        }
                    }
                }
            }
        }
        return map
    }

    /**
     * Shared path for every UPDATE_WORKFLOW_VARIABLE request: sets the workflow ids, lets block
     * add its ADD, UPDATE or DELETE array, then maps the response to the callback.
     */
    private fun sendVariableUpdate(callback: ResultCallback2<Void>?, block: (req: JsonRequest) -> Unit) {
        val req = JsonRequest("UPDATE_WORKFLOW_VARIABLE")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        block(req)
        Log.d(TAG, "updateVariable, req=$req")
        binderSdk.sendRequest(req) { resp, _ ->
            Log.d(TAG, "updateVariable, resp=$resp")
            // With a null callback the response is only logged.
            callback?.apply {
                if (resp.isSuccess) {
                    onResult(null)
                } else {
                    onError(resp.errorDetailCode, resp.errorDescription)
                }
            }
        }
    }

    companion object {
        private const val TAG = "BinderWorkflowInteractor"
    }
}
