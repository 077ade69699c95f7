/*
 * Renders the await details of one workflow step into a LinearLayout. bindAwaitDetails clears the
 * layout, checks a permission and inflates a details view. It then uses parseIntegration to turn
 * the step's await-integration JSON into the nested Gson model classes, takes the first action,
 * and branches on its service to decide which groups show and what the event text is. The event
 * text is styled later through showEventText on a posted runnable. For the two await branches,
 * bindOutputs lists the step's output entries, with addFileRows and the placeholder helpers
 * building file rows and passing clicks to the FileSelectionListener.
 */
package action.await

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import app.binder.MyProfileInteractorImpl
import app.binder.Variables
import app.binder.holder.FileSelectionListener
import app.core2.ApplicationDelegate
import app.span.SourceLabelSpan
import theme.ThemeColors
import app.ui.util.DdrUtil
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import app.model.File2 as BinderFile
import app.model.BinderReference
import app.model.Transaction as BinderTransaction
import app.model.Workflow
import app.model.WorkflowStep
import com.belrazo.binder.ui.action.FileAttachmentViewHolder
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no instance state: the nested classes are Gson models for the await JSON, and all
 * behaviour lives in the companion object.
 */
class AwaitActionUtils {
    class AwaitIntegration {
        @SerializedName("id")
        private var id: String? = null

        @SerializedName("actions")
        private var actions: List<ActionResponse>? = null

        @SerializedName("site_url")
        private var siteUrl: String? = null

        @SerializedName("owner_name")
        private var ownerName: String? = null

        @SerializedName("owner_uid")
        private var ownerUid: String? = null

        @SerializedName("created_time")
        private var createdTime: String? = null

        @SerializedName("updated_time")
        private var updatedTime: String? = null
        /**
         * Null when the JSON has no "actions" key; bindAwaitDetails treats a null list and an
         * empty list the same way and shows no action details.
         */
        fun getActions(): List<ActionResponse>? {
            return actions
        }
    }

    /**
     * One action of an integration. Its service chooses the rendering branch, authId decides the
     * account group in the default branch, loginAccount fills the account name, result drives the
     * error banner, and data carries the per-service details.
     */
    class ActionResponse {
        @SerializedName("login_account")
        private var loginAccount: String? = null

        @SerializedName("auth_id")
        private var authId: String? = null

        @SerializedName("auth_owner")
        private var authOwner: String? = null

        @SerializedName("id")
        private var id: String? = null

        @SerializedName("service")
        private var service: String? = null

        @SerializedName("result")
        private var result: ErrorResult? = null

        @SerializedName("data")
        private var data: ActionDetail? = null
        /**
         * Written to tv_account_name for every service whenever the action is non-null, even in
         * branches that hide the account group.
         */
        fun getLoginAccount(): String? {
            return loginAccount
        }

        /**
         * Read only by the default branch of bindAwaitDetails: a null or empty value hides the
         * account group, any other value shows it.
         */
        fun getAuthId(): String? {
            return authId
        }

        /**
         * A null result, or one whose code equals the string "0", hides the error layout; any
         * other code shows it.
         */
        fun getResult(): ErrorResult? {
            return result
        }

        fun getData(): ActionDetail? {
            return data
        }

        /**
         * Compared against "externalurl", "awaitMainflow", "waitShadowflow" and "awaitShadowflow";
         * any other value, null included, falls through to the default branch.
         */
        fun getService(): String? {
            return service
        }
    }

    /**
     * Error part of an action response: bindAwaitDetails treats a code of "0" as no error and
     * otherwise shows displayMessage, or a generic message when that is null or empty.
     */
    class ErrorResult {
        @SerializedName("code")
        private var code: String? = null

        @SerializedName("display_message")
        private var displayMessage: String? = null
        fun getCode(): String? {
            return code
        }

        fun getDisplayMessage(): String? {
            return displayMessage
        }
    }

    /**
     * Service-specific data of an action. externalurl reads actionName, webhookUrl and method; the
     * two await branches read condition; waitShadowflow reads sfStepClientUuid; awaitShadowflow
     * reads extras; the default branch reads actionName, appName and previewDesc. appName is also
     * copied to the second app-name view for every service.
     */
    class ActionDetail {
        @SerializedName("action_key")
        private var actionKey: String? = null

        @SerializedName("action_name")
        private var actionName: String? = null

        /**
         * This key is camelCase, unlike most keys around it, so the JSON must spell it exactly
         * "sfStepClientUuid" for Gson to fill the field.
         */
        @SerializedName("sfStepClientUuid")
        private var sfStepClientUuid: String? = null

        @SerializedName("app_id")
        private var app_id: String? = null

        @SerializedName("app_name")
        private var appName: String? = null

        @SerializedName("preview_desc")
        private var previewDesc: String? = null

        @SerializedName("webhook_url")
        private var webhookUrl: String? = null

        @SerializedName("method")
        private var method: String? = null

        @SerializedName("condition")
        private var condition: WorkflowCondition? = null

        @SerializedName("extras")
        private var extras: ActionExtras? = null
        fun getActionName(): String? {
            return actionName
        }

        /**
         * Matched against the clientUuid of routing steps in the waitShadowflow branch, after the
         * routing steps are filtered by order number.
         */
        fun getSfStepClientUuid(): String? {
            return sfStepClientUuid
        }

        fun getAppName(): String? {
            return appName
        }

        /**
         * Only the default branch reads this; when non-empty it is converted by
         * DdrUtil.convertContentForStep and shown in the inputs view.
         */
        fun getPreviewDesc(): String? {
            return previewDesc
        }

        fun getWebhookUrl(): String? {
            return webhookUrl
        }

        fun getMethod(): String? {
            return method
        }

        /**
         * Used by awaitMainflow and awaitShadowflow to derive the workflow status and step name
         * that pick the event text.
         */
        fun getCondition(): WorkflowCondition? {
            return condition
        }

        fun getExtras(): ActionExtras? {
            return extras
        }
    }

    /**
     * Extra data whose sfStepUuid the awaitShadowflow branch matches against each routing step's
     * clientUuid, over all routing steps with no order filter.
     */
    class ActionExtras {
        @SerializedName("sfStepUuid")
        private var sfStepUuid: String? = null
        fun getSfStepUuid(): String? {
            return sfStepUuid
        }
    }

    /**
     * Condition of an await action; only the first entry of workflows is ever read.
     */
    class WorkflowCondition {
        @SerializedName("id")
        private var id: String? = null

        @SerializedName("workflows")
        private var workflows: List<WorkflowInfo>? = null
        fun getWorkflows(): List<WorkflowInfo>? {
            return workflows
        }
    }

    /**
     * A workflow within a condition. In awaitMainflow its templateName becomes the flow name. Its
     * first step's status is preferred, and the workflow's own status is used only when steps is
     * null or empty.
     */
    class WorkflowInfo {
        @SerializedName("template_name")
        private var templateName: String? = null

        @SerializedName("steps")
        private var steps: List<StepInfo>? = null

        @SerializedName("status")
        private var status: String? = null
        fun getTemplateName(): String? {
            return templateName
        }

        fun getSteps(): List<StepInfo>? {
            return steps
        }

        fun getStatus(): String? {
            return status
        }
    }

    /**
     * A step within a workflow: its status is compared with the completion values and its name is
     * inserted into the step-completed string.
     */
    class StepInfo {
        @SerializedName("name")
        private var name: String? = null

        @SerializedName("client_uuid")
        private var clientUuid: String? = null

        @SerializedName("status")
        private var status: String? = null
        fun getName(): String? {
            return name
        }

        fun getStatus(): String? {
            return status
        }
    }

    /**
     * Stateless helpers; every view and listener they touch is passed in by the caller.
     */
    companion object {
        /**
         * bind await details
         */
        fun bindAwaitDetails(
            rootLayout: LinearLayout,
            step: WorkflowStep,
            onAwaitCallback: FileSelectionListener?
        ) {
            // Clearing first makes a rebind replace earlier content; because this happens before
            // the permission check, a user without permission is left with an empty layout.
            rootLayout.removeAllViews()
            val context = rootLayout.context
            if (!MyProfileInteractorImpl.getInstance().permissions.canViewActionDetails()) {
                return
            }
            // Inflating with a null parent means the XML root's layout attributes are not applied;
            // addView below gives the view the LinearLayout's default layout params.
            val awaitContentView =
                LayoutInflater.from(context).inflate(R.layout.layout_action_wait_details, null)
            val tvEventName = awaitContentView.findViewById<TextView>(R.id.tv_event_name)
            val tvAppName = awaitContentView.findViewById<TextView>(R.id.tv_app_name)
            val tvAppName2 = awaitContentView.findViewById<TextView>(R.id.tv_app_name_2)
            val tvAccountName = awaitContentView.findViewById<TextView>(R.id.tv_account_name)
            val tvInputs = awaitContentView.findViewById<FlexibleRichTextView>(R.id.tv_inputs_value)
            val groupAccount = awaitContentView.findViewById<Group>(R.id.group_account_info)
            val groupInput = awaitContentView.findViewById<Group>(R.id.group_input_info)
            val groupUrl = awaitContentView.findViewById<Group>(R.id.group_input_url_info)
            val tvUrl = awaitContentView.findViewById<TextView>(R.id.tv_url_value)
            val tvMethod = awaitContentView.findViewById<TextView>(R.id.tv_http_method_value)
            val tvViewDetail = awaitContentView.findViewById<TextView>(R.id.tv_view_detail)
            val tvFlow = awaitContentView.findViewById<TextView>(R.id.tv_flow)
            val tvFlowName = awaitContentView.findViewById<TextView>(R.id.tv_flow_name)
            val groupOutputs = awaitContentView.findViewById<Group>(R.id.group_output_info)
            // Outputs stay hidden unless a branch calls bindOutputs, which only awaitMainflow and
            // awaitShadowflow do.
            groupOutputs.visibility = View.GONE
            tvInputs.setTextColor(ThemeColors.getColor(tvInputs, R.attr.colorOnSurfaceVariant))

            // Content width is the screen width minus 56dp; for example a 1080px screen at density
            // 2.75 gives 56dp = 154px, so 926px.
            tvInputs.contentWidth =
                UIDeviceHelper.getScreenSize(context).width.toInt() - UIDeviceHelper.dpToPx(
                    context,
                    56f
                )
            // The same screen-width-minus-56dp value caps the view's width, so content width and
            // max width stay equal.
            tvInputs.maxWidth =
                UIDeviceHelper.getScreenSize(context).width.toInt() - UIDeviceHelper.dpToPx(
                    context,
                    56f
                )
            val layoutError = awaitContentView.findViewById<LinearLayout>(R.id.layout_error)
            val tvErrorMessage = awaitContentView.findViewById<TextView>(R.id.tv_msg)

            val tvInput = awaitContentView.findViewById<TextView>(R.id.tv_input)
            val layoutOutputs = awaitContentView.findViewById<LinearLayout>(R.id.layout_outputs)
            // The view is attached before any data is bound, so when parsing fails or yields no
            // action the inflated layout stays with its XML default visibility and text.
            rootLayout.addView(awaitContentView)
            // Null when the step has no await JSON or when parsing fails; in that case nothing
            // below runs.
            val await = parseIntegration(step)
            if (await != null) {
                val actions = await.getActions()
                if (actions != null && actions.isNotEmpty()) {
                    // Only the first action of the first integration is shown. A null or empty
                    // actions list shows no action details.
                    val action = actions[0]
                    // Gson can place null in a list for a JSON null element, so the first action
                    // is checked before use.
                    if (action != null) {
                        val action_detail = action.getData()
                        if (action_detail != null) {
                            // Stays empty in the await branches when the derived status matches
                            // neither completion value.
                            var eventText: String = ""
                            // Only the default branch replaces this; the other branches leave it
                            // empty, so the inputs text is not set for them.
                            var desc: String? = ""
                            // Built from the step's clientUuid and workflow; it supplies the
                            // routing steps searched by the shadow-flow branches and is passed to
                            // showEventText for variable spans.
                            val workflow =
                                Workflow(step.clientUuid, step.workflow)
                            when (action.getService()) {
                                "externalurl" -> {
                                    eventText = action_detail.getActionName() ?: ""
                                    tvAppName.text =
                                        ApplicationDelegate.getString2(R.string.External_URL)
                                    groupAccount.visibility = View.GONE
                                    groupInput.visibility = View.VISIBLE
                                    groupUrl.visibility = View.VISIBLE
                                    tvInputs.visibility = View.GONE
                                    tvUrl.text = action_detail.getWebhookUrl()
                                    tvMethod.text = action_detail.getMethod()
                                    // Only this branch sets a click listener on the view-detail
                                    // text; other branches leave it without one.
                                    tvViewDetail.setOnClickListener(View.OnClickListener { v: View? ->
                                        notifyStepClicked(
                                            onAwaitCallback,
                                            step,
                                            v
                                        )
                                    })
                                }

                                "awaitMainflow" -> {
                                    tvFlow.visibility = View.VISIBLE
                                    tvFlowName.visibility = View.VISIBLE

                                    //flow name and status
                                    tvFlow.text = context.getString(R.string.Main_Flow)
                                    var workflowStatus = ""
                                    var flowName = ""
                                    // Derives status and step name from the first workflow. For
                                    // example, with steps[0] having status
                                    // "WORKFLOW_STEP_STATUS_COMPLETED" and name "Review", the
                                    // event text becomes Step_Completed_ formatted with "Review".
                                    // With no steps and a workflow status of
                                    // "WORKFLOW_STATUS_COMPLETED", it becomes Flow_Completed.
                                    if (action_detail.getCondition() != null) {
                                        val workflows = action_detail.getCondition()!!.getWorkflows()
                                        if (workflows != null && workflows.size > 0) {
                                            val workflowInfo = workflows[0]
                                            // The flow name view gets the template name, which may
                                            // be null and then shows empty.
                                            tvFlowName.text = workflowInfo.getTemplateName()
                                            if (workflowInfo.getSteps() != null && workflowInfo.getSteps()!!
                                                    .size > 0
                                            ) {
                                                val stepInfo = workflowInfo.getSteps()!![0]
                                                workflowStatus = stepInfo.getStatus()?:""
                                                flowName = stepInfo.getName()?:""
                                            } else {
                                                workflowStatus = workflowInfo.getStatus()?:""
                                                flowName = ""
                                            }
                                        }
                                    }
                                    if (workflowStatus == "WORKFLOW_STATUS_COMPLETED") {
                                        eventText = context.getString(R.string.Flow_Completed)
                                    } else if (workflowStatus == "WORKFLOW_STEP_STATUS_COMPLETED") {
                                        eventText = context.getString(R.string.Step_Completed_, flowName)
                                    }
                                    // Await branches show the host application's name from
                                    // ApplicationDelegate instead of the action's appName.
                                    tvAppName.text = ApplicationDelegate.getAppName()
                                    groupAccount.visibility = View.GONE
                                    groupInput.visibility = View.GONE
                                    groupUrl.visibility = View.GONE
                                    // JSON exceptions raised while reading the step's outputs are
                                    // not caught in bindOutputs and propagate out of
                                    // bindAwaitDetails.
                                    bindOutputs(
                                        groupOutputs,
                                        tvInput,
                                        layoutOutputs,
                                        step,
                                        rootLayout,
                                        onAwaitCallback
                                    )
                                }

                                "waitShadowflow" -> {
                                    // Only routing steps whose orderNumber is at or below this
                                    // step's are searched, and the first with a matching
                                    // clientUuid wins. For example, with this step at order 3, a
                                    // match at order 5 is ignored and the removed-flow texts are
                                    // shown.
                                    val sfStep =
                                        workflow.getRoutingSteps()
                                            .filter { s -> s.orderNumber <=step.orderNumber }.find { s -> s.clientUuid == action_detail.getSfStepClientUuid() }
                                    if (sfStep == null) {
                                        tvFlow.visibility = View.VISIBLE
                                        tvFlowName.visibility = View.VISIBLE
                                        tvFlow.text = context.getString(R.string.Shadow_Flow)
                                        tvFlowName.text =
                                            context.getString(R.string.Referenced_flow_has_been_removed)
                                        eventText =
                                            context.getString(R.string.Referenced_event_has_been_removed)
                                    } else {
                                        tvFlow.visibility = View.VISIBLE
                                        tvFlowName.visibility = View.VISIBLE
                                        tvFlow.text = context.getString(R.string.Shadow_Flow)
                                        // When the step is found, the flow name comes from its
                                        // shadowFlowConfig and the event text is always
                                        // Flow_Completed, whatever the status. This branch does
                                        // not call bindOutputs, so outputs stay hidden.
                                        tvFlowName.text =
                                            SfStepsHelper.findWorkflowInfo(sfStep.shadowFlowConfig).name
                                        eventText = context.getString(R.string.Flow_Completed)
                                    }
                                    tvAppName.text = ApplicationDelegate.getAppName()
                                    groupAccount.visibility = View.GONE
                                    groupInput.visibility = View.GONE
                                    groupUrl.visibility = View.GONE
                                }

                                "awaitShadowflow" -> {
                                    // Unlike waitShadowflow, this searches every routing step
                                    // regardless of order and matches on extras.sfStepUuid instead
                                    // of sfStepClientUuid.
                                    val sfStep = workflow.getRoutingSteps().find { s ->
                                        s.clientUuid == action_detail.getExtras()?.getSfStepUuid()
                                    }
                                    if (sfStep != null) {
                                        tvFlow.visibility = View.VISIBLE
                                        tvFlowName.visibility = View.VISIBLE
                                        tvFlow.text = context.getString(R.string.Shadow_Flow)
                                        tvFlowName.text =
                                            JSONArray(sfStep.integrations).getJSONObject(0).getJSONArray(
                                                "actions"
                                            ).getJSONObject(0).getJSONObject("data")
                                                .getJSONObject("board").getJSONArray("workflows").getJSONObject(0).getString("name")

                                        // Same status derivation as the main-flow branch, but here
                                        // the flow name shown above comes from the step's JSON
                                        // rather than from the condition's template name.
                                        var workflowStatus = ""
                                        var flowName = ""
                                        if (action_detail.getCondition() != null) {
                                            val workflows =
                                                action_detail.getCondition()!!.getWorkflows()
                                            if (workflows != null && workflows.size > 0) {
                                                val workflowInfo = workflows[0]
                                                if (workflowInfo.getSteps() != null && workflowInfo.getSteps()!!
                                                        .size > 0
                                                ) {
                                                    val stepInfo = workflowInfo.getSteps()!![0]
                                                    workflowStatus = stepInfo.getStatus()?:""
                                                    flowName = stepInfo.getName()?:""
                                                } else {
                                                    workflowStatus = workflowInfo.getStatus()?:""
                                                    flowName = ""
                                                }
                                            }
                                        }
                                        if (workflowStatus == "WORKFLOW_STATUS_COMPLETED") {
                                            eventText = context.getString(R.string.Flow_Completed)
                                        } else if (workflowStatus == "WORKFLOW_STEP_STATUS_COMPLETED") {
                                            eventText = context.getString(R.string.Step_Completed_, flowName)
                                        }
                                    } else {
                                        tvFlow.visibility = View.VISIBLE
                                        tvFlowName.visibility = View.VISIBLE
                                        tvFlow.text = context.getString(R.string.Shadow_Flow)
                                        tvFlowName.text =
                                            context.getString(R.string.Referenced_flow_has_been_removed)
                                        eventText =
                                            context.getString(R.string.Referenced_event_has_been_removed)
                                    }

                                    tvAppName.text = ApplicationDelegate.getAppName()
                                    groupAccount.visibility = View.GONE
                                    groupInput.visibility = View.GONE
                                    groupUrl.visibility = View.GONE
                                    bindOutputs(
                                        groupOutputs,
                                        tvInput,
                                        layoutOutputs,
                                        step,
                                        rootLayout,
                                        onAwaitCallback
                                    )
                                }

                                else -> {
                                    // Default branch for third-party actions: the account group is
                                    // visible only when authId is non-empty, the inputs group is
                                    // shown, and the URL group is hidden.
                                    if (action.getAuthId() == null || action.getAuthId()!!
                                            .isEmpty()
                                    ) {
                                        groupAccount.visibility = View.GONE
                                    } else {
                                        groupAccount.visibility = View.VISIBLE
                                    }
                                    groupInput.visibility = View.VISIBLE
                                    groupUrl.visibility = View.GONE
                                    eventText = action_detail.getActionName() ?: ""
                                    tvAppName.text = action_detail.getAppName()
                                    // May be null; the length check below then skips setting the
                                    // inputs text.
                                    desc = action_detail.getPreviewDesc()
                                }
                            }

                            // handle the event text
                            val finalEventText = eventText
                            val finalWorkflow = workflow
                            val finalEventName = tvEventName
                            val finalWfContext : Context = context
                            val step = step
                            // Posting to the view's message queue runs showEventText after the
                            // current layout pass, so tvEventName.measuredWidth, which is used as
                            // a width limit, reflects a measured view.
                            tvErrorMessage.post { showEventText(finalEventText, finalWorkflow, step, finalEventName, finalWfContext) }

                            // handle the desc text
                            tvAppName2.text = action_detail.getAppName()
                            // Only a non-empty description is converted; otherwise the inputs view
                            // keeps its XML default text.
                            if (desc != null && desc.length > 0) {
                                tvInputs.text = DdrUtil.convertContentForStep(
                                    desc,
                                    MyProfileInteractorImpl.getInstance().permissions.canViewVariables(),
                                    step,
                                    ThemeColors.getColor(tvInputs, R.attr.colorSurfaceVariant),
                                    ThemeColors.getColor(tvInputs, R.attr.colorOnSurface),
                                    ThemeColors.getColor(tvInputs, R.attr.colorError)
                                )
                            }
                        }
                        // Set whenever the action exists, even when its data is null.
                        tvAccountName.text = action.getLoginAccount()
                        val result = action.getResult()
                        // String comparison: only a code of exactly "0" counts as success, and a
                        // null result is treated the same way.
                        if (result == null || result.getCode() == "0") {
                            layoutError.visibility = View.GONE
                        } else {
                            val displayMessage = result.getDisplayMessage()
                            // A null or empty display message falls back to the generic
                            // Something_went_wrong string; both cases make the error layout
                            // visible.
                            if (displayMessage == null || displayMessage.length == 0) {
                                layoutError.visibility = View.VISIBLE
                                tvErrorMessage.text = context.getString(R.string.Something_went_wrong)
                            } else {
                                layoutError.visibility = View.VISIBLE
                                tvErrorMessage.text = result.getDisplayMessage()
                            }
                        }
                    }
                }
            }
        }

        /**
         * bind outputs
         */
        private fun bindOutputs(
            group: Group,
            tvInput: TextView,
            layoutOutputs: LinearLayout,
            step: WorkflowStep,
            root: LinearLayout,
            onAwaitCallback: FileSelectionListener?
        ) {
            // The group is shown up front and the label set to Outputs; if the step has no output
            // JSON, the group stays visible with an empty list.
            group.visibility = View.VISIBLE
            tvInput.setText(R.string.Outputs)
            // Removes rows from an earlier bind so entries are not duplicated.
            layoutOutputs.removeAllViews()
            val outputs: String? = step.getOutputIntegrations()
            if (outputs != null) {
                // The output JSON must be an object with a "ddrs" array; a missing array or
                // malformed text throws JSONException here.
                val serializedJsonObject = JSONObject(outputs)
                val outputList = serializedJsonObject.getJSONArray("ddrs")
                // An empty "ddrs" array hides the whole outputs group.
                group.visibility = if (outputList.length() > 0) View.VISIBLE else View.GONE
                val count = outputList!!.length()
                for (i in 0 until count) {
                    val ddrRequest = outputList.getJSONObject(i)
                    // optString returns an empty string for a missing key, so an entry without a
                    // type is treated as a text output.
                    val type: String? = ddrRequest.optString("type")
                    val outputItem =
                        LayoutInflater.from(root.context).inflate(R.layout.layout_await_output_item, null)
                    val tvPropName = outputItem.findViewById<TextView>(R.id.tv_prop_name)
                    val tvPropValue = outputItem.findViewById<FlexibleRichTextView>(R.id.tv_prop_value)
                    val layoutFiles = outputItem.findViewById<LinearLayout>(R.id.layout_files)
                    tvPropValue.setTextColor(
                        ThemeColors.getColor(
                            tvPropValue,
                            R.attr.colorOnSurface
                        )
                    )
                    tvPropValue.setTextSize(16f)
                    // Same screen width minus 56dp as the inputs view in bindAwaitDetails.
                    tvPropValue.setContentWidth(
                        UIDeviceHelper.getScreenSize(tvPropValue.context).width.toInt() - UIDeviceHelper.dpToPx(
                            tvPropValue.context,
                            56f
                        )
                    )
                    // Steps with status 20 or above read "value", lower statuses read
                    // "original_value"; for example, status 10 uses "original_value".
                    val contentKey = if (step.status >= 20) "value" else "original_value"
                    // optString gives an empty string when the chosen key is missing.
                    val contentValue: String? = ddrRequest.optString(contentKey)
                    tvPropName.text = ddrRequest.optString("label")
                    if (type == "file") {
                        layoutFiles.visibility= View.VISIBLE
                        tvPropValue.visibility= View.GONE
                        // For file outputs the chosen value must itself be a JSON array string
                        // such as ["12","${file}"]; an empty optString result yields no file rows,
                        // while malformed text makes JSONArray throw, and nothing in bindOutputs
                        // catches it.
                        val jsonArray = if (contentValue.isNullOrEmpty()) JSONArray() else JSONArray(contentValue)
                        // Each array element is read as a string; an element that is a file
                        // reference is matched by link sequence and one containing ${ as a
                        // variable in addFileRows.
                        val contexts = mutableListOf<String>()
                        for (cIndex in 0..<jsonArray.length()) {
                            val keyOrFileId = jsonArray.getString(cIndex)
                            contexts.add(keyOrFileId)
                        }
                        contexts.forEach { c-> addFileRows(step, onAwaitCallback, c, layoutFiles) }
                    }else {
                        // Non-file outputs go through the same DdrUtil conversion as the
                        // description, with theme colors for the variable pills and false as the
                        // final flag.
                        val displayContent: String? = DdrUtil.convertContentForStep(
                            contentValue,
                            MyProfileInteractorImpl.getInstance().permissions.canViewVariables(),
                            step,
                            ThemeColors.getColor(tvPropValue, R.attr.colorSurfaceContainerLow),
                            ThemeColors.getColor(tvPropValue, R.attr.colorOnSurface),
                            ThemeColors.getColor(tvPropValue, R.attr.colorError),
                            false
                        )
                        tvPropValue.text = displayContent
                        layoutFiles.visibility = View.GONE
                        // A null or empty converted value hides the value view, leaving only the
                        // label visible.
                        tvPropValue.visibility=if (displayContent == null || displayContent.isEmpty()) View.GONE else View.VISIBLE
                    }
                    layoutOutputs.addView(outputItem)
                }
            }
        }

        /**
         * Collects the variable-view permission and theme colors and hands the event text,
         * workflow, step and target view to DdrUtil.applyVariableSpans. The view's measured width
         * serves as the width limit and dimen_28 as the pill height.
         */
        private fun showEventText(
            eventText: String,
            workflow: Workflow,
            step: WorkflowStep,
            tvEventName: TextView,
            context: Context
        ) {
            // handle the event text
            val canViewVariables =
                MyProfileInteractorImpl.getInstance().permissions.canViewVariables()
            val pillSurfaceColor =
                ThemeColors.getColor(tvEventName, R.attr.colorSurfaceContainerLow)
            val pillTextColor = ThemeColors.getColor(tvEventName, R.attr.colorOnSurface)
            val pillErrorColor = ThemeColors.getColor(tvEventName, R.attr.colorError)
            val finalEventName = tvEventName
            DdrUtil.applyVariableSpans(
                eventText,
                canViewVariables,
                workflow,
                step,
                pillSurfaceColor,
                pillTextColor,
                pillErrorColor,
                true,
                finalEventName,
                finalEventName.measuredWidth,
                ThemeColors.getColor(tvEventName, R.attr.colorOutlineVariant),
                context.resources.getDimension(R.dimen.dimen_28)
            )
        }

        /**
         * convert wait json to AwaitIntegration
         */
        fun parseIntegration(step: WorkflowStep): AwaitIntegration? {
            // Any exception while reading or parsing is logged and turned into a null result.
            try {
                val await = step.getAwaitIntegrations()
                // An empty string skips parsing and returns null.
                if (await.length > 0) {
                    // Gson reads the text as a JSON array of integrations; only the first is
                    // returned, and an empty array "[]" makes get(0) throw, which is caught and
                    // yields null.
                    val actionList: Array<AwaitIntegration> =
                        Gson().fromJson(await, Array<AwaitIntegration>::class.java)
                    return actionList.toList().get(0)
                }
            } catch (exp: Exception) {
                Log.e("AwaitActionUtil", "getAwaitIntegration error: " + exp.message)
            }
            return null
        }

        /**
         * The clicked view is not used; only the step goes to onStepChosen, and a null listener
         * makes this a no-op.
         */
        private fun notifyStepClicked(
            onAwaitCallback: FileSelectionListener?,
            step: WorkflowStep,
            v: View?
        ) {
            onAwaitCallback?.onStepChosen(step)
        }

        /**
         * Adds rows for one file entry. An entry containing ${ is a variable reference: for
         * example "${abc}" takes the text between ${ and the next }, "abc", and shows a
         * placeholder if DdrUtil finds that variable. Any other entry is compared with each
         * reference's link sequence as a string, so "12" matches a reference whose sequence is 12,
         * and every file of the first match gets a row.
         */
        private fun addFileRows(
            step: WorkflowStep,
            onAwaitCallback: FileSelectionListener?,
            keyOrFileId: String,
            layoutFiles: LinearLayout
        ) {
            if (keyOrFileId.contains("\${")){
                // a ${...} entry refers to a variable, shown as a placeholder item
                val ddrSequence = keyOrFileId.substringAfter("\${")
                val fileId = ddrSequence.substringBefore("}")
                val variable = DdrUtil.findVariableForStep(
                    fileId,
                    step
                )
                // An unknown variable adds no row.
                if (variable != null){
                    addPlaceholderView(variable, layoutFiles)
                }
                return
            }
            val baseObject = step.baseObject
            // Requires the step's base object to be a transaction; any other type makes this cast
            // throw ClassCastException.
            val transactions = (baseObject as BinderTransaction).getReferences(null)
            // No matching reference leaves linked null, so refFiles is null and no rows are added.
            val linked = transactions.firstOrNull { it.getReferenceLinkSequence().toString() == keyOrFileId }
            val refFiles = linked?.getReferenceFiles()
            if (refFiles != null) {
                refFiles.forEach {
                    val attachmentView = LayoutInflater.from(layoutFiles.context)
                        .inflate(R.layout.mx_item_action_attachments, null)
                    val tvName = attachmentView.findViewById<TextView>(R.id.tv_name)
                    val tvDes = attachmentView.findViewById<TextView>(R.id.tv_des)
                    val ivFile = attachmentView.findViewById<ImageView>(R.id.iv_thumbnail)
                    // The description is shown by default, then made INVISIBLE, which keeps its
                    // space, when the file is not a BinderFile or its subtitle is empty.
                    tvDes.setVisibility(View.VISIBLE)
                    if (it is BinderFile) {
                        val size = FileAttachmentViewHolder.helper.getFileSubtitle(layoutFiles.context, it)
                        if (size.isNotEmpty()) {
                            tvDes.setText(size)
                        } else {
                            tvDes.setVisibility(View.INVISIBLE)
                        }
                    } else {
                        tvDes.setVisibility(View.INVISIBLE)
                    }

                    if (it is BinderFile) {
                        tvName.setText(FileAttachmentViewHolder.helper.getFileName(layoutFiles.context, it))
                    } else {
                        tvName.setText("")
                    }
                    // Only a BinderFile gets a thumbnail and a click action; any other file type
                    // is still listed with the name and description set above.
                    val file = it as? BinderFile
                    if (file != null) {
                        FileAttachmentViewHolder.helper.bindThumbnail(file, ivFile)
                        attachmentView.setOnClickListener { v: View ->
                            openFile(
                                onAwaitCallback,
                                file,
                                linked,
                                v
                            )
                        }
                    }
                    // Every file of the reference gets a row, whether or not it received a
                    // thumbnail and click action.
                    layoutFiles.addView(attachmentView)
                }
            }
        }

        /**
         * Builds one placeholder row for a variable. The row is attached before its views are
         * filled, the description is removed from layout, and a generic preview icon is shown. A
         * variable whose source is deleted shows the literal "{...}"; otherwise the label span is
         * built in a posted runnable so tvName has a measured width by then.
         */
        private fun addPlaceholderView(
            variable: Variables,
            layoutFiles: LinearLayout
        ) {
            val attachmentView = LayoutInflater.from(layoutFiles.context)
                .inflate(R.layout.mx_item_action_attachments, null)
            layoutFiles.addView(attachmentView)

            val tvName = attachmentView.findViewById<TextView>(R.id.tv_name)
            val ivFile = attachmentView.findViewById<ImageView>(R.id.iv_thumbnail)
            val tvDes = attachmentView.findViewById<TextView>(R.id.tv_des)


            tvDes.setVisibility(View.GONE)
            if (variable.isSourceDeleted()) {
                tvName.setText("{...}")
            } else {
                tvName.post( Runnable { applyPlaceholderSpan(variable, tvName, layoutFiles) } )
            }
            ivFile.setImageResource(R.drawable.ic_file_preivew)
        }

        /**
         * Covers the whole "${name}" text with a single SourceLabelSpan carrying the source names,
         * label, text color, no background, tvName's width as the limit and dimen_24 as height.
         * For example, a variable named "contract" gives "${contract}", 11 characters, spanned
         * from 0 to 11.
         */
        private fun applyPlaceholderSpan(
            variable: Variables,
            tvName: TextView,
            listLayout: LinearLayout
        ) {
            val text = "\${" + variable.getName() + "}"
            val sb = SpannableStringBuilder(text)
            val labelTextColor = ThemeColors.getColor(tvName, R.attr.colorOnSurface)
            val containerMaxWidth = tvName.width

            val sourceName = variable.getSourceName()
            val parentSourceName = variable.getParentSourceName()
            val label = variable.getLabel()


            sb.setSpan(
                SourceLabelSpan(
                    null, // backgroundColor
                    labelTextColor,
                    containerMaxWidth,
                    sourceName,
                    parentSourceName,
                    label,
                    height = listLayout.context.resources.getDimension(R.dimen.dimen_24),
                    context = tvName.context
                ),
                0,
                text.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            tvName.text = sb
        }

        /**
         * Forwards the file to onItemAction with false as the second argument; the third is true
         * only when the linked reference's type equals 5. A null listener makes the click do
         * nothing.
         */
        private fun openFile(
            onAwaitCallback: FileSelectionListener?,
            file: BinderFile,
            linked: BinderReference,
            v: View
        ) {
            onAwaitCallback?.onItemAction(
                file, false,
                linked.getType() == 5
            )
        }
    }
}
