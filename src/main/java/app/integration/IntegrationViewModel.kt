/*
 * Holds the state of an integration flow: the fetched input list, the preview response built from
 * it, and whether the user changed any values. retrieveInputList fills inputListLiveData, seeding
 * field values from integration inputs saved in sessionState.customData; retrievePreviewData sends
 * the current list and stores the response. loadInitialData then turns either the current template
 * or the preview steps into sessionState step items, and on the preview path writes the preview
 * inputs back to customData through getTempBinderViewToken. Both LiveData fields move through
 * REQUESTING, then COMPLETED or FAILED.
 */
package app.integration

import api.IntegrationApi
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.chatdata.Resource
import app.model.Transaction
import app.signing.model.ChoiceField
import app.signing.model.CreateTransResponse
import app.signing.model.InputList
import app.signing.model.TextFieldData
import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.util.Log
import flow.StepList
import org.json.JSONArray
import org.json.JSONObject

class IntegrationViewModel : TransactionViewModel() {

    val inputListLiveData = MutableLiveData<Resource<InputList>>()
    val previewLiveData = MutableLiveData<Resource<CreateTransResponse>>()
    /**
     * Cached input list; once set, retrieveInputList returns it without another fetch, and the
     * fragment writes values into its fields.
     */
    var integrationInfo: InputList? = null
    /**
     * Set by the fragment before Next; reported to the superclass as a custom-data change.
     */
    var isFieldsChanged = false

    /**
     * Last successful preview response; hasPreviewData reads it, and the fragment uses that to
     * decide whether to observe preview LiveData.
     */
    private var previewData: CreateTransResponse? = null

    init {

        sessionState.code = 78
        sessionState.lastQuery = "Integration"
    }

    /**
     * Wraps the preview inputs as {"integration":{"inputs":...}}, the same shape retrieveInputList
     * reads back from customData; without preview inputs it defers to the superclass. Reparsing
     * the inputs' string throws JSONException unless it is JSON object text.
     */
    override fun getTempBinderViewToken(): String {
        val data = previewData?.data?.inputs

        data?.let {
            val json = JSONObject().apply {
                put(
                    "integration",
                    JSONObject().apply {
                        put("inputs", JSONObject(it.toString()))
                    }
                )
            }
            return json.toString()
        }

        return super.getTempBinderViewToken()
    }

    override fun isCustomDataChanged(transaction: Transaction): Boolean {
        return isFieldsChanged
    }

    /**
     * Return true if it has preview data, false otherwise.
     */
    fun hasPreviewData(): Boolean {
        return previewData != null
    }

    /**
     * Retrieve integration [InputList].
     */
    fun retrieveInputList() {

        integrationInfo?.let {
            // Uses setValue, so it must run on the main thread, and observers see the COMPLETED
            // value at once.
            inputListLiveData.value = Resource<InputList>(it, Resource.ResourceStatus.COMPLETED)

            return
        }

        // postValue delivers the value later on the main thread.
        inputListLiveData.postValue(Resource(Resource.ResourceStatus.REQUESTING))

        IntegrationApi.instance.fetchInputList(viewModelScope, {
            Log.d(LOG_TAG, "retrieveInputList: success")
            integrationInfo = it
            // Saved custom data; when present, each field gets its stored value, looked up by
            // field id.
            val oldBlob = sessionState.customData
            if (oldBlob != null && oldBlob.isNotEmpty()) {
                Log.d(LOG_TAG, "retrieveInputList: initialize input values.")

                // Throws JSONException if the saved blob is not a JSON object.
                val json = JSONObject(oldBlob)
                    .optJSONObject("integration")
                val inputs = json?.optJSONObject("inputs")

                it?.data?.forEach { input ->

                    val field = input.field

                    if (field is ChoiceField) {
                        // A missing entry passes null to setValue, while an entry lacking a value
                        // passes an empty string through optString.
                        val choiceInputs = inputs?.optJSONObject(field.getFieldId())

                        field.setValue(choiceInputs?.optString("value"))
                    } else if (field is TextFieldData) {
                        if (input.isSecret) {
                            // Secret text fields never get the stored value; a fixed 50-character
                            // mask is set instead.
                            field.setValue("*".repeat(50))
                        } else {
                            val choiceInputs = inputs?.optJSONObject(field.getFieldId())
                            field.setValue(choiceInputs?.optString("value"))
                        }
                    }
                }
            }

            inputListLiveData.postValue(
                Resource(
                    it,
                    Resource.ResourceStatus.COMPLETED
                )
            )
        }, { code, message ->
            Log.e(LOG_TAG, "retrieveInputList: code=$code, message=$message")
            inputListLiveData.postValue(Resource(Resource.ResourceStatus.FAILED, code, message))
        })
    }

    /**
     * Retrieve preview data.
     */
    fun retrievePreviewData() {
        Log.d(LOG_TAG, "retrievePreviewData: ")

        previewLiveData.postValue(Resource(Resource.ResourceStatus.REQUESTING))

        // Nothing is fetched without an input list.
        val info = integrationInfo ?: return

        IntegrationApi.instance.fetchPreviewData(viewModelScope, info, {
            // Stored before posting so hasPreviewData is already true when the observer reacts.
            previewData = it
            previewLiveData.postValue(
                Resource(
                    it,
                    Resource.ResourceStatus.COMPLETED
                )
            )
        }) { code: Int, message: String? ->
            Log.e(LOG_TAG, "retrievePreviewData: code=$code, message=$message")
            previewLiveData.postValue(Resource(Resource.ResourceStatus.FAILED, code, message))
        }
    }

    /**
     * Rebuilds sessionState.stepItems from scratch.
     */
    override fun loadInitialData() {
        Log.d(LOG_TAG, "generateSteps: ")
        val ss = sessionState
        ss.stepItems.clear()
        var stepNo = 0
        // Template path: step n takes the n-th chosen assignee if one exists, else the template's
        // own; with two assignees and three steps, step three keeps its template assignee.
        if (hasCurrentTemplate()) {
            val templateTransaction = currentItem as Transaction
            val steps = templateTransaction.visibleSteps
            for (ta in steps) {
                val sl = StepList()
                if (stepNo < assignees.size) {
                    sl.assignee = assignees[stepNo].assignee
                } else {
                    sl.assignee = ta.assignee
                }
                sl.orderNumber = ta.orderNumber
                // Only steps styled as button get status 0; others keep StepList's default.
                if (ta.actionStyle == "button") {
                    sl.status = 0
                }
                sl.actions.addAll(ta.actions)
                ss.stepItems.add(sl)
                ++stepNo
            }
        } else {
            // Preview path: order numbers run 100, 200, 300 and so on, and every step takes the
            // first assignee, so assignees must not be empty.
            var stepNumber = 1
            previewData?.data?.steps?.let { steps ->
                for (step in steps) {
                    val sl = StepList()
                    sl.orderNumber = stepNumber * 100
                    sl.assignee = assignees[0].assignee
                    sl.status = 0

                    val actions = sl.actions
                    // step.actions holds a JSON array string; each element becomes one StepAction.
                    if (!TextUtils.isEmpty(step.actions)) {
                        val actionsJson = JSONArray(step.actions!!)
                        val itemCount = actionsJson.length()
                        for (i in 0 until itemCount) {
                            actions.add(Transaction.StepAction.fromJson(actionsJson.getJSONObject(i)))
                        }
                    }
                    ss.stepItems.add(sl)
                    stepNumber++
                }
            }

            // Put token here...
            ss.customData = getTempBinderViewToken()
            // customData and lastQuery are only rewritten on the preview path; the template path
            // leaves them as they are.
            ss.lastQuery = getLastQuery()
        }
    }


    companion object {
        private const val LOG_TAG = "IntegrationViewModel"
    }
}
