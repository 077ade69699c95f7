/*
 * Sends signature stamp upload and removal requests for the current user and passes listener
 * registration on to a UserStampRepository that it creates. Each request gets a fresh random
 * request id. Each reports success as onResult(null), or failure with the server's error code and
 * description. release() clears the repository's cached stamps.
 */
package app.collab

import api.Remote.ApiClient
import api.json.JsonRequest
import app.binder.ResultCallback2
import app.model.Stamp
import app.model.UserEntity
import com.belrazo.util.Log
import java.util.UUID

class UserSignatureStampManager(private val isdk: ApiClient, private val me: UserEntity) {
    private val stampRepository: UserStampRepository

    init {
        stampRepository = UserStampRepository(isdk)
    }

    fun release() {
        stampRepository.clear()
    }

    fun removeStamps(sequences: List<Long>, callback: ResultCallback2<Void?>) {
        val req = JsonRequest("REMOVE_SIGNATURE_STAMP")
        req.requestId = UUID.randomUUID().toString()
        req.objectId = isdk.userId
        // Removes all the given resource sequences in one request.
        req.putData("resource_sequences", sequences)
        isdk.sendRequest(req) { result, _ ->
            Log.d("UserSignatureStampManager", "removeStamp: response={}", result)
            if (result.isSuccess) {
                callback.onResult(null)
            } else {
                callback.onError(result.errorDetailCode, result.errorDescription)
            }
        }
    }

    fun addListener(listener: RepositoryListener<Stamp>) {
        stampRepository.addListener(listener)
    }

    fun removeListener(listener: RepositoryListener<Stamp>) {
        stampRepository.removeListener(listener)
    }

    fun uploadStamp(resource: String, stampName: String, callback: ResultCallback2<Void?>) {
        val req = JsonRequest("UPLOAD_SIGNATURE_STAMP")
        req.requestId = UUID.randomUUID().toString()
        req.objectId = isdk.userId
        // The resource is sent as a path string. The callback carries no data, so the new stamp is
        // not returned here.
        req.putData("resource_path", resource)
        req.putData("name", stampName)
        Log.d("UserSignatureStampManager", "uploadStamp request={$req}")
        isdk.sendRequest(req) { result, _ ->
            Log.d("UserSignatureStampManager", "uploadStamp: response={}", result)
            if (result.isSuccess) {
                callback.onResult(null)
            } else {
                callback.onError(result.errorDetailCode, result.errorDescription)
            }
        }

    }
}
