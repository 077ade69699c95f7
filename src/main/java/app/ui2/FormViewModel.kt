/*
 * Loads a board's workflow variables, sorted by order number, into LiveData and seeds an editable
 * name-to-value map from them. submitForm sends that map back through the same interactor.
 * loadItems must run first, since it creates the interactor; before that, submitForm posts only
 * REQUESTING.
 */
package app.ui2

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.binder.BinderWorkflowInteractor
import app.binder.ResultCallback2
import app.chatdata.Resource
import app.model.Board
import app.model.WorkflowVariable

class FormViewModel : ViewModel() {
    internal val verificationLiveData = MutableLiveData<Resource<Boolean>>()
    internal val itemsLiveData = MutableLiveData<Resource<List<WorkflowVariable>?>>()
    internal var request: Board? = null
    /**
     * Keyed by variable name and sent as-is by submitForm; a later load overwrites matching names
     * but never removes old entries.
     */
    internal val fieldValues = mutableMapOf<String, String>()

    var apiClient: BinderWorkflowInteractor? = null

    fun loadItems() {
        itemsLiveData.value = Resource(Resource.ResourceStatus.REQUESTING)
        // A new interactor is created per load; the previous one stored in apiClient is reset
        // before it is replaced.
        apiClient?.reset()
        val interactor = BinderWorkflowInteractor()
        interactor.init(request?.workflow, null, null)
        interactor.retrieveWorkspaceVariables2(object : ResultCallback2<List<WorkflowVariable>> {
            override fun onResult(response: List<WorkflowVariable>?) {
                // A null response posts COMPLETED with null data and leaves fieldValues unchanged.
                val sortedResponse = response?.sortedWith(SortOrderComparator())
                sortedResponse?.forEach {
                    fieldValues[it.name] = it.stringValue
                }
                itemsLiveData.value = Resource(sortedResponse, Resource.ResourceStatus.COMPLETED)
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                itemsLiveData.value =
                    Resource(Resource.ResourceStatus.FAILED, errorCode, errorMessage)
            }
        })
        // Stored so that submitForm and onCleared act on the interactor that loaded the variables.
        apiClient = interactor
    }

    fun submitForm() {
        verificationLiveData.value = Resource(Resource.ResourceStatus.REQUESTING)
        apiClient?.updateWorkspaceVariables(fieldValues, object : ResultCallback2<Void> {
            override fun onResult(result: Void?) {
                verificationLiveData.value = Resource(Resource.ResourceStatus.COMPLETED)
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                verificationLiveData.value =
                    Resource(Resource.ResourceStatus.FAILED, errorCode, errorMessage)
            }
        })
    }

    override fun onCleared() {
        // Releases the current interactor when the ViewModel is destroyed.
        apiClient?.reset()
        super.onCleared()
    }


}
