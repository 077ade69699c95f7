/*
 * Loads one document for preview and publishes it as a File through documentResult. Each call
 * first posts REQUESTING, then cancels any earlier load and starts a new coroutine in
 * viewModelScope. It then takes one of three paths: a template recipient view, an envelope
 * recipient view, or a direct fetch with an access token. Each path ends by posting COMPLETED with
 * the file. The two client callbacks and the direct path's null result post FAILED with code 400
 * and the same fixed message.
 */
package docusign

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chatdata.Resource
import app.chatdata.Resource.ResourceStatus
import app.model.Board
import app.signing.model.DocumentListResponse
import app.signing.model.UserCredentials
import com.belrazo.util.Log
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DocPreviewViewModel : ViewModel() {
    /**
     * Holds the most recent load, so that the next call can cancel it before it starts its own.
     */
    private var job: Job? = null
    /**
     * Observers may see only the latest value, because postValue merges posts made before the main
     * thread handles them; a quick REQUESTING can be replaced by its result.
     */
    val documentResult = MutableLiveData<Resource<File>>()

    fun loadDocument(
        doc: DocumentListResponse.Document2,
        templateOrEnvelopeId: String,
        isFromDSTemplate: Boolean,
        userCredentials: UserCredentials,
        isFromCreate: Boolean,
        binderObj: Board?
    ) {
        Log.d("DSDocPreviewViewModel", "loadDocument: ")
        // This is posted before the old job is cancelled, so the loading state is shown at once
        // for the new request.
        documentResult.postValue(Resource(ResourceStatus.REQUESTING))
        job?.cancel()
        job = viewModelScope.launch {
            // The template flag wins: when it is true, isFromCreate is ignored. Otherwise
            // isFromCreate picks between the recipient-view branch (false) and the direct fetch
            // (true).
            if (isFromDSTemplate) {
                Log.d(
                    "DSDocPreviewViewModel",
                    "load document from template"
                )
                // This client call is given the job's own scope, so its work is stopped by the
                // cancel above, as is the work of the other branches.
                DocuSignClient.getDocumentFromTemplateForRecipientView(
                    this,
                    templateOrEnvelopeId,
                    userCredentials,
                    doc.id ?: "",
                    doc.name ?: "",
                    binderObj,
                    {
                        documentResult.postValue(Resource(it, ResourceStatus.COMPLETED))
                    },
                    { _, _ ->
                        documentResult.postValue(
                            Resource(
                                ResourceStatus.FAILED,
                                400,
                                "load document failed"
                            )
                        )
                    })
            } else {
                if (!isFromCreate) {
                    Log.d(
                        "DSDocPreviewViewModel",
                        "load document from detail or edit"
                    )
                    // This works like the template branch but for an envelope. A null doc id or
                    // name is sent as an empty string, and the failure callback's two arguments
                    // are dropped in favour of the fixed 400 result.
                    DocuSignClient.getDocumentForRecipientView(
                        this,
                        templateOrEnvelopeId,
                        userCredentials,
                        doc.id ?: "",
                        doc.name ?: "",
                        binderObj,
                        {
                            documentResult.postValue(Resource(it, ResourceStatus.COMPLETED))
                        },
                        { _, _ ->
                            documentResult.postValue(
                                Resource(
                                    ResourceStatus.FAILED,
                                    400,
                                    "load document failed"
                                )
                            )
                        })
                } else {
                    Log.d("DSDocPreviewViewModel", "load document from create")
                    // The create flow fetches the document of the new envelope templateOrEnvelopeId
                    // with the user's access token.
                    val accessToken = DocuSignClient.getAccessToken()
                    val documentStream = DocuSignClient.getDocument(
                        accessToken,
                        templateOrEnvelopeId,
                        doc.id ?: "",
                        doc.name ?: "",
                        userCredentials
                    )
                    // A null stream is the only failure this branch checks for; it posts the same
                    // FAILED result as the callback branches.
                    if (documentStream == null) {
                        documentResult.postValue(
                            Resource(
                                ResourceStatus.FAILED,
                                400,
                                "load document failed"
                            )
                        )
                        // Ends the coroutine so that COMPLETED is not posted after FAILED.
                        return@launch
                    }
                    documentResult.postValue(Resource(documentStream, ResourceStatus.COMPLETED))
                }
            }
        }
    }

}
