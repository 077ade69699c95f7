/*
 * Holds the state behind a template-picking screen: it pages and searches templates, loads a
 * chosen template and its documents, creates an envelope with its recipients, and disconnects the
 * account. Each public action first posts REQUESTING to its own LiveData, then runs DocuSignClient
 * calls in viewModelScope and posts COMPLETED or FAILED. Every request fetches an access token
 * first and, except the template list, reads the stored credentials again. The plain lists
 * templates, documents and items are filled by these coroutines and read alongside the matching
 * state.
 */
package docusign

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chatdata.Resource
import app.chatdata.Resource.ResourceStatus.COMPLETED
import app.chatdata.Resource.ResourceStatus.FAILED
import app.chatdata.Resource.ResourceStatus.REQUESTING
import app.signing.model.ApiResponse
import app.signing.model.EnvelopeResponse
import app.signing.model.IdVerification
import app.signing.model.RecipientListResponse.RecipientItem
import app.signing.model.TemplateListResponse.TemplateItem
import app.signing.model.TemplateResponse
import app.signing.model.UserCredentials
import com.google.gson.Gson
import com.belrazo.util.Log
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File

class TemplateListViewModel : ViewModel() {
    /**
     * Template category filter; null is sent as "all".
     */
    var category: String? = null
    var selectedTemplate: TemplateItem? = null
        private set
    /**
     * Accumulated pages of the current search; replaced when offset is 0, appended otherwise.
     */
    val templates = mutableListOf<TemplateItem>()
    val documents = mutableListOf<IdVerification>()
    var keyword: String? = null
    var items: MutableList<RecipientItem>? = null
    /**
     * Only the latest template search runs, so results from an older query can't overwrite a newer
     * one.
     */
    private var searchJob: Job? = null

    val templateListState = MutableLiveData<Resource<List<TemplateItem>>>()
    val disconnectState = MutableLiveData<Resource<Boolean>>()
    val unlinkState = MutableLiveData<Resource<Boolean>>()
    val envelopeState = MutableLiveData<Resource<EnvelopeResponse>>()
    val templateState = MutableLiveData<Resource<TemplateResponse>>()
    val fileState = MutableLiveData<Resource<File>>()

    /**
     * Reads and parses the stored JSON on every access, giving a fresh object each time, and gives
     * null when nothing is stored or the string is empty.
     */
    val userCredentials: UserCredentials?
        get() {
            Log.d(TAG, "userCredentials: ")
            val credentials = DocuSignClient.getUserCredentials()
            return if (!credentials.isNullOrEmpty()) Gson().fromJson(credentials, UserCredentials::class.java) else null
        }

    override fun onCleared() {
        selectedTemplate = null
        super.onCleared()
    }

    /**
     * Forwards nextPageNum unchanged as the offset and keeps the default limit of 20.
     */
    fun fetchTemplates(nextPageNum: Int = 0, keyWords: String = "") = retrieveTemplates(offset = nextPageNum, keyword = keyWords)

    fun retrieveTemplates(offset: Int = 0, limit: Int = 20, keyword: String = "") {
        Log.d(TAG, "retrieveTemplateList: currentCategory=$category")
        templateListState.value = Resource(REQUESTING)

        // Cancelling before launching keeps fast typing from racing earlier searches.
        searchJob?.run { if (isActive) cancel() }
        searchJob = viewModelScope.launch {
            val token = DocuSignClient.getAccessToken()
            val response = DocuSignClient.getTemplates(category ?: "all", token, keyword, offset, limit)
            if (response != null) {
                if (response.isSuccessful) {
                    // Offset 0 means a new query, so old results are dropped; e.g. offset 20 adds
                    // the next page to the first 20 items.
                    if (offset == 0) {
                        templates.clear()
                    }
                    response.body()?.data?.let {
                        templates.addAll(it)
                    }
                    // Posts a snapshot copy so observers never hold the list this class keeps
                    // changing.
                    templateListState.value = Resource(templates.toList(), COMPLETED)
                } else {
                    try {
                        val apiError = response.errorBody()
                        if (apiError != null) {
                            val error = Gson().fromJson(apiError.string(), ApiResponse::class.java)
                            // Only OAuth errors are split further; every other error body maps to
                            // code 400.
                            if (error?.status == "RESPONSE_ERROR_CENTRAL_OAUTH2") {
                                if (error.error == "ERROR_REFRESH_TOKEN_EXPIRED" ||
                                    error.error == "ERROR_CLIENT_TOKEN_INACTIVE") {
                                    // Authorization has to be renewed
                                    templateListState.value = Resource(FAILED, 110001, error.message)
                                } else {
                                    templateListState.value = Resource(FAILED, 400, error.message)
                                }
                            } else {
                                templateListState.value = Resource(FAILED, 400, error?.message)
                            }
                        }
                    } catch (e: Exception) {
                        // An unreadable error body also ends as FAILED 400 with an empty message.
                        templateListState.value = Resource(FAILED, 400, "")
                    }
                }
            }
        }
    }

    fun selectTemplate(item: TemplateItem) {
        Log.d(TAG, "loadTemplate: ")
        // Set before the request so the choice is known while the template loads; cleared again in
        // onCleared.
        selectedTemplate = item
        templateState.value = Resource(REQUESTING)
        viewModelScope.launch {
            val token = DocuSignClient.getAccessToken()
            val credentials = userCredentials
            // item.id must be non-null here; a null id throws inside the coroutine.
            val response = DocuSignClient.getTemplate(token, item.id!!, credentials)
            templateState.value = Resource(response, COMPLETED)
        }
    }

    fun loadDocument(template: TemplateItem, document: TemplateResponse.DocumentItem) {
        Log.d(TAG, "loadDocument: ")
        fileState.value = Resource(REQUESTING)
        viewModelScope.launch {
            val token = DocuSignClient.getAccessToken()
            val credentials = userCredentials
            // A missing document id or name is sent as an empty string rather than null.
            val file = DocuSignClient.getDocumentFromTemplate(token, template.id!!, document.id ?: "",
                document.name ?: "", credentials)
            if (file == null) {
                fileState.value = Resource(FAILED, 400, "load document failed")
            } else {
                fileState.value = Resource(file, COMPLETED)
            }
        }
    }

    fun disconnect() {
        Log.d(TAG, "disconnect: ")
        disconnectState.value = Resource(REQUESTING)
        viewModelScope.launch {
            val token = DocuSignClient.getAccessToken()
            val credentials = userCredentials
            // An absent authId is sent as an empty string.
            val deleted = DocuSignClient.deleteClientTokens(token, credentials?.authId ?: "")
            Log.d(TAG, "disconnect: delete client tokens -> $deleted")
            // Token deletion and disconnect results are only logged; the state reports success
            // whatever they return.
            val cleared = DocuSignClient.disconnect(credentials)
            Log.d(TAG, "disconnect: clear user tag -> $cleared")
            disconnectState.value = Resource(true, COMPLETED)
        }
    }

    /**
     * Creates an envelope from the template and loads its recipients and ID verification options.
     */
    fun createEnvelope(template: TemplateItem) {
        Log.d(TAG, "createEnvelope: ")
        envelopeState.value = Resource(REQUESTING)
        viewModelScope.launch {
            val token = DocuSignClient.getAccessToken()
            val credentials = userCredentials
            val result = DocuSignClient.createEnvelopeFromTemplate(token, template.id!!, credentials)
            Log.d(TAG, "createEnvelope: envelope=$result")
            if (result == null) return@launch
            if (result.status == "RESPONSE_OK") {
                val envelopeId = result.data?.envelopeId ?: ""
                // The recipients call reads userCredentials again, so the stored credentials are
                // parsed a second time.
                val recipients = DocuSignClient.getRecipients(token, userCredentials, envelopeId)
                // Each call replaces items with a new list, so recipients from an earlier envelope
                // are not kept.
                items = mutableListOf()
                recipients?.signers?.let { items?.addAll(it) }
                recipients?.carbonCopies?.let {
                    // Mark this is a carbon copy so the list can be organised correctly
                    items?.addAll(it.map { item ->
                        item.copy(isCarbonCopies = true)
                    })
                }
                // An envelope without any signers or carbon copies is treated as a failure with
                // code 400.
                if (items.isNullOrEmpty()) {
                    envelopeState.value = Resource(FAILED, 400)
                    return@launch
                }

                // Sort by routing order, signers before carbon copies
                items?.sortWith(compareBy<RecipientItem> { it.routingOrder }.thenBy { it.isCarbonCopy })

                // The template id is copied onto the result so observers of envelopeState can tell
                // which template it came from.
                result.templateId = template.id!!
                val documents = DocuSignClient.getIDVerificationOptions(token, userCredentials)
                // Verification options are appended to documents, which this method never clears.
                documents?.let { this@TemplateListViewModel.documents.addAll(it) }
                envelopeState.value = Resource(result, COMPLETED)
            } else {
                // A disabled identity workflow posts FAILED without a code, so observers can tell
                // it apart from the 400 case.
                if (result.error == "IDENTITY_WORKFLOW_DISABLED") {
                    envelopeState.value = Resource(FAILED)
                } else {
                    envelopeState.value = Resource(FAILED, 400)
                }
            }
        }
    }

    companion object {
        private const val TAG = "DSTemplateListViewModel"
    }
}
