/*
 * Holds session state for an integration-backed transaction. It fixes the session code and query
 * at creation and keeps the integration settings in a JSON object, which is mirrored into
 * sessionState.customData under an "integration" key after each change. validateToken sends
 * credentials through IntegrationApi and reports progress through validationState. A successful
 * reply supplies both the stored inputs and the draft steps. loadInitialData then turns the
 * assignees into StepList entries, taking actions from that reply first, then from the current
 * item or pending invitee, and finally a default action.
 */
package app.integration

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import api.IntegrationApi
import app.model.Transaction
import app.signing.model.CreateTransResponse
import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.util.Log
import flow.StepList
import org.json.JSONArray
import org.json.JSONObject

class JumioIntegrationViewModel : TransactionViewModel() {
    /**
     * Set to true on the first updateIntegration and never cleared here; isCustomDataChanged
     * returns it for any transaction.
     */
    private var integrationReady = false
    private var validationResult: CreateTransResponse? = null
    private var integrationData = JSONObject()

    /**
     * Every transition out of PENDING is immediately followed by a reset to NONE, so observers get
     * a one-shot event rather than a lasting state.
     */
    val validationState = MutableLiveData(VALIDATION_STATE_NONE)

    init {
        sessionState.code = 78
        sessionState.lastQuery = INTEGRATION_TYPE_JUMIO
    }

    /**
     * Rewrites the whole customData string from integrationData, so every mutator must call this
     * after changing the object.
     */
    private fun updateIntegration() {
        sessionState.customData = JSONObject()
            .put("integration", integrationData)
            .toString()
        integrationReady = true
    }

    /**
     * Replaces any earlier inputs object wholesale; a malformed string makes JSONObject throw
     * JSONException.
     */
    private fun putInputs(inputs: String) {
        integrationData.put("inputs", JSONObject(inputs))
        updateIntegration()
    }

    /**
     * Has the same shape as customData but is built fresh, leaving customData and integrationReady
     * untouched.
     */
    override fun getTempBinderViewToken(): String {
        return JSONObject()
            .put("integration", integrationData)
            .toString()
    }

    override fun retrieveDataFromTemplate(template: Transaction) {
        super.retrieveDataFromTemplate(template)
        sessionState.customData = template.customData
        // Null or empty customData keeps the existing integrationData, as does JSON with no
        // "integration" object.
        sessionState.customData?.takeIf { it.isNotEmpty() }?.let {
            JSONObject(it).optJSONObject("integration")?.let { intObj ->
                integrationData = intObj
            }
        }
    }

    override fun isCustomDataChanged(transaction: Transaction): Boolean {
        return integrationReady
    }

    fun resetValidationState() {
        if (validationState.value != VALIDATION_STATE_NONE) {
            validationState.value = VALIDATION_STATE_NONE
        }
    }

    fun getRegion(): String {
        val inputs = integrationData.optJSONObject("inputs")
        // optString yields "" for a missing value key, and a missing inputs or region object
        // yields null; both end as "".
        val value = inputs?.optJSONObject("region")?.optString("value")
        return value ?: ""
    }

    fun hasToken(): Boolean {
        val inputs = integrationData.optJSONObject("inputs")
        // True only when inputs.token.value exists and is non-empty.
        return !inputs?.optJSONObject("token")?.optString("value").isNullOrEmpty()
    }

    fun getWorkflowType(): String {
        val inputs = integrationData.optJSONObject("inputs")
        val value =
            inputs?.optJSONObject("workflow_type")?.optString("value", "1")
        return value ?: "1"
    }

    fun setWorkflowType(workflowType: String) {
        (integrationData.optJSONObject("inputs") ?: JSONObject())
            .also { intObj ->
                (intObj.optJSONObject("workflow_type") ?: JSONObject())
                    .also { workflowObj ->
                        workflowObj.put("value", workflowType)
                        // Re-putting matters when the objects were newly created; for example, on
                        // an empty integrationData, setWorkflowType("2") yields
                        // {"inputs":{"workflow_type":{"value":"2"}}}.
                        intObj.put("workflow_type", workflowObj)
                    }
                integrationData.put("inputs", intObj)
            }
        updateIntegration()
    }

    fun validateToken(
        dataCenter: String,
        workflowType: String,
        clientID: String,
        clientSecret: String
    ) {
        val inputs = JSONObject()
            .put(
                "inputs", JSONObject()
                    .put("region", JSONObject().put("value", dataCenter))
                    .put(
                        "workflow_type",
                        JSONObject().put("value", workflowType)
                    )
                    .put(
                        "client_id",
                        JSONObject().put("value", clientID).put(
                            "is_secret", true
                        )
                    )
                    .put(
                        "client_secret",
                        JSONObject().put("value", clientSecret).put(
                            "is_secret", true
                        )
                    )
            )
        validationState.value = VALIDATION_STATE_PENDING
        IntegrationApi.validateToken(
            viewModelScope,
            inputs.toString(),
            {
                // A result that arrives after the state has left PENDING, for example after
                // resetValidationState, is dropped.
                if (validationState.value == VALIDATION_STATE_PENDING) {
                    // If the reply has no data.inputs, integrationData stays unchanged, but the
                    // reply is still stored and SUCCESS is still emitted.
                    it?.data?.inputs?.run { putInputs(toString()) }
                    validationResult = it
                    validationState.value = VALIDATION_STATE_SUCCESS
                    validationState.value = VALIDATION_STATE_NONE
                }
            }, { code, msg ->
                if (validationState.value == VALIDATION_STATE_PENDING) {
                    Log.w(TAG, "validateToken error, code=$code, msg=$msg")
                    // A code of 403 maps to UNAUTHORIZED (31), 3000 maps to INVALID_ARGUMENT (32),
                    // and anything else maps to UNKNOWN (3).
                    when (code) {
                        403 ->
                            validationState.value = VALIDATION_STATE_UNAUTHORIZED

                        3000 ->
                            validationState.value = VALIDATION_STATE_INVALID_ARGUMENT
                        else ->
                            validationState.value = VALIDATION_STATE_UNKNOWN
                    }
                    validationState.value = VALIDATION_STATE_NONE
                }
            })
    }

    override fun loadInitialData() {
        sessionState.stepItems.clear()
        // Indexes count only wrappers with a non-null assignee, so a skipped wrapper shifts the
        // step lookup for every later one.
        assignees.filter { it.assignee != null }
            .forEachIndexed { index, wrapper ->
                val actionIndex = index
                val stepItem = StepList().apply {
                    assignee = wrapper.assignee
                    // Indexes 0, 1 and 2 give orders 100, 200 and 300.
                    order = (actionIndex + 1) * 100
                    status = 0

                    var draftStep =
                        validationResult?.data?.steps?.run { if (actionIndex < size) get(actionIndex) else null }
                    var pendingInviteeStep =
                        pendingInvitee?.visibleSteps?.run { if (actionIndex < size) get(actionIndex) else null }
                    val currentItemStep =
                        currentItem?.visibleSteps?.run { if (actionIndex < size) get(actionIndex) else null }
                    // A draft step wins even when its actions are null; the other sources are then
                    // not tried, and only the default action below is added.
                    if (draftStep != null) {
                        if (draftStep.actions != null) {
                            JSONArray(draftStep.actions).let {
                                for (i in 0 until it.length()) {
                                    actions.add(Transaction.StepAction.fromJson(it.getJSONObject(i)))
                                }
                            }
                        }
                    } else if (currentItemStep != null) {
                        actions.addAll(currentItemStep.actions)
                    } else if (pendingInviteeStep != null) {
                        actions.addAll(pendingInviteeStep.actions)
                    }
                    // Any step left without actions gets a single default start-verification
                    // button.
                    if (actions.isEmpty()) {
                        actions.add(
                            Transaction.StepAction(
                                ACTION_TAG_1,
                                ACTION_BRANDING,
                                "Start Verification",
                                ACTION_CONFIG_JUMIO,
                                ACTION_TITLE_DEFAULT,
                                false,
                                false,
                                false,
                                "ACTION_TYPE_START_VERIFICATION"
                            )
                        )
                    }
                }
                sessionState.stepItems.add(stepItem)
            }
    }

    companion object {
        private val TAG: String = TransactionViewModel::class.java.simpleName
        const val INTEGRATION_TYPE_JUMIO = "Jumio"

        private const val VALIDATION_STATE_NONE = 0
        private const val VALIDATION_STATE_PENDING = 1
        private const val VALIDATION_STATE_SUCCESS = 2
        private const val VALIDATION_STATE_UNKNOWN = 3
        const val VALIDATION_STATE_INVALID_ARGUMENT = 32
        const val VALIDATION_STATE_UNAUTHORIZED = 31

        private const val ACTION_TAG_1 = "button1"
        private const val ACTION_BRANDING = "branding"
        private const val ACTION_TITLE_DEFAULT = ""
        private const val ACTION_CONFIG_JUMIO = "{\"app_id\":\"Jumio\"}"
    }
}
