/*
 * Runs account and meeting requests against ZoomClient for the UI, each inside a viewModelScope
 * coroutine that first fetches a fresh access token. The two auth-id lookups report through
 * optional callbacks, while the other operations publish a Resource to their own observable field.
 * That Resource goes to REQUESTING synchronously before the coroutine starts, then to COMPLETED or
 * FAILED when the response arrives. Observers therefore see the pending state before any result.
 */
package app.zoom

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chatdata.Resource
import app.feed.model.MeetInfo
import livedata.LiveEvent
import app.signing.model.ApiResponse
import app.signing.model.ConnectionApi
import app.signing.model.MeetingResponse
import app.signing.model.UserInfoResponse
import com.belrazo.util.Log
import flow.Invitees
import kotlinx.coroutines.launch

class ZoomViewModel : ViewModel() {

    /**
     * Disconnect result
     */
    private val authIdResult = LiveEvent<Resource<Boolean>>()
    /**
     * Read-only view of authIdResult; disconnect is the only method here that writes to it.
     */
    val disconnectResult: LiveEvent<Resource<Boolean>> get() = authIdResult

    /**
     * Schedule meeting API result
     */
    val scheduleResult = MutableLiveData<Resource<MeetingResponse>>()

    /**
     * Update meeting API result
     */
    val updateResult = MutableLiveData<Resource<ApiResponse>>()

    /**
     * Delete meeting API result
     */
    val deleteResult = LiveEvent<Resource<ApiResponse>>()

    /**
     * User info
     */
    val userInfoResult = LiveEvent<Resource<UserInfoResponse>>()

    /**
     * Resolves an authId for userId in two steps, fetchAuthToken and then getUserInfo. onSuccess
     * receives the user info with authId and moxoUserId stamped in. Both callbacks run from the
     * coroutine, not from this call.
     */
    fun queryHostAuthId(
        userId: String,
        onSuccess:((UserInfoResponse?)->Unit)?=null,
        onFailure:((String?,String?)->Unit)?=null) {
        viewModelScope.launch {
            val jwtToken = ZoomClient.getAccessToken()
            Log.d("ZMViewModel", "queryHostAuthID: $userId")
            val response1 = ZoomClient.fetchAuthToken(jwtToken, userId)
            // A null response also fails, passing null for both the code and the message. A
            // non-null response fails on any code other than RESPONSE_OK and passes its own code
            // and message.
            if (response1 == null || response1?.code != "RESPONSE_OK") {
                onFailure?.invoke(response1?.code, response1?.message)
                Log.w("ZMViewModel", "queryZoomActiveAuth: ${response1?.message}")
                return@launch
            }
            val authId = response1?.data?.authId
            Log.d("ZMViewModel", "queryHostAuthID: authId = $authId")
            // A successful response without an authId is treated as a failure, and onFailure gets
            // two empty strings rather than a code.
            if (authId.isNullOrEmpty()) {
                onFailure?.invoke("", "")
                return@launch
            }

            // A new token is requested for the second call instead of reusing jwtToken.
            val jwtToken3 = ZoomClient.getAccessToken()
            val response2 = ZoomClient.getUserInfo(jwtToken3, authId, userId)
            Log.w("ZMViewModel", "zoomAuth: response2 = $response2")
            if (response2 != null) {
                // The ids are copied onto the response because the user-info reply is not shown to
                // carry them. If data is null, these assignments are skipped and onSuccess still
                // receives the response.
                response2.data?.authId = authId
                response2.data?.moxoUserId = userId
                onSuccess?.invoke(response2)
            } else {
                onFailure?.invoke("", "")
            }
        }
    }

    /**
     * Same as the second half of queryHostAuthId, but for an authId the caller already holds, so
     * no auth-token lookup is made. A null user-info response counts as invalid and calls
     * onFailure with empty strings.
     */
    fun checkAuthIdValid(
        userId: String,
        authId: String,
        onSuccess:((UserInfoResponse?)->Unit)?=null,
        onFailure:((String?,String?)->Unit)?=null) {
        viewModelScope.launch {
            Log.d("ZMViewModel", "checkAuthIDValid: authId = $authId")
            val jwtToken2 = ZoomClient.getAccessToken()
            val response2 = ZoomClient.getUserInfo(jwtToken2, authId, userId)
            Log.d("ZMViewModel", "checkAuthIDValid: response2 = $response2")
            if (response2 != null) {
                response2.data?.authId = authId
                response2.data?.moxoUserId = userId
                onSuccess?.invoke(response2)
            } else {
                onFailure?.invoke("", "")
            }
        }
    }


    /**
     * A null token returns before REQUESTING is set, so observers get no update at all. A missing
     * authId or creatorUserId is sent as an empty string and written back into the response data
     * the same way.
     */
    fun getUserInfo(clientToken: ConnectionApi.AccountToken?) {
        Log.d("ZMViewModel", "getUserInfo: clientToken=$clientToken")
        if (clientToken == null) { return }
        userInfoResult.setValue(Resource(Resource.ResourceStatus.REQUESTING))

        viewModelScope.launch {
            val jwtToken = ZoomClient.getAccessToken()
            val authId = clientToken.authId
            val userId = clientToken.creatorUserId
            val response = ZoomClient.getUserInfo(jwtToken, authId ?: "", userId ?: "")
            if (response != null) {
                response.data?.authId = authId ?: ""
                response.data?.moxoUserId = userId ?: ""
                userInfoResult.setValue(Resource(response, Resource.ResourceStatus.COMPLETED))
            } else {
                Log.w("ZMViewModel", "getUserInfo: failed to get user info!")
                userInfoResult.setValue(Resource(Resource.ResourceStatus.FAILED))
            }
        }
    }

    /**
     * A null token sends an empty authId.
     */
    fun disconnect(clientToken: ConnectionApi.AccountToken?) {
        Log.d("ZMViewModel", "disconnect: ")
        authIdResult.setValue(Resource(Resource.ResourceStatus.REQUESTING))

        viewModelScope.launch {
            val jwtToken = ZoomClient.getAccessToken()
            val deleted = ZoomClient.deleteClientTokens(jwtToken, clientToken?.authId ?: "")
            Log.d("ZMViewModel", "disconnect: delete client tokens -> $deleted")
            // COMPLETED with true is published whatever deleteClientTokens returns; its result
            // only reaches the log.
            authIdResult.setValue(Resource(true, Resource.ResourceStatus.COMPLETED))
        }
    }

    fun scheduleMeet(data: MeetInfo, clientToken: ConnectionApi.AccountToken?, invitees: Invitees?) {
        Log.d("ZMViewModel", "scheduleMeet: ")
        scheduleResult.setValue(Resource(Resource.ResourceStatus.REQUESTING))

        viewModelScope.launch {
            val jwtToken = ZoomClient.getAccessToken()
            val response = ZoomClient.scheduleMeet(jwtToken, clientToken?.authId, data)
            // Success needs both a response and the RESPONSE_OK code. Unlike delete and update,
            // the FAILED Resource here carries no code.
            if (response != null && response.code == "RESPONSE_OK") {
                scheduleResult.setValue(Resource(response, Resource.ResourceStatus.COMPLETED))
            } else {
                Log.w("ZMViewModel", "scheduleMeet: invalid meet obj!")
                scheduleResult.setValue(Resource(Resource.ResourceStatus.FAILED))
            }
        }
    }

    /**
     * Follows the same REQUESTING, then COMPLETED or FAILED, sequence as scheduleMeet, but
     * publishes through a LiveEvent.
     */
    fun deleteMeet(meetId: String, clientToken: ConnectionApi.AccountToken?) {
        Log.d("ZMViewModel", "deleteMeet: ")
        deleteResult.setValue(Resource(Resource.ResourceStatus.REQUESTING))

        viewModelScope.launch {
            val jwtToken = ZoomClient.getAccessToken()
            val response = ZoomClient.deleteMeet(jwtToken, clientToken?.authId, meetId)
            if (response != null && response.code == "RESPONSE_OK") {
                Log.d("ZMViewModel", "deleteMeet: code=${response.code}")
                deleteResult.setValue(Resource(response, Resource.ResourceStatus.COMPLETED))
            } else {
                Log.w("ZMViewModel", "deleteMeet: invalid meet obj!")
                // FAILED carries -1 and the server code, or null when no response came back, so
                // observers can tell a rejected request from a missing reply.
                deleteResult.setValue(Resource(Resource.ResourceStatus.FAILED, -1, response?.code))
            }
        }
    }

    fun updateMeet(data: MeetInfo, clientToken: ConnectionApi.AccountToken?) {
        Log.d("ZMViewModel", "updateMeet: ")
        updateResult.setValue(Resource(Resource.ResourceStatus.REQUESTING))

        viewModelScope.launch {
            val jwtToken = ZoomClient.getAccessToken()
            val response = ZoomClient.updateMeet(jwtToken, clientToken?.authId, data)
            if (response != null && response.code == "RESPONSE_OK") {
                updateResult.setValue(Resource(response, Resource.ResourceStatus.COMPLETED))
            } else {
                Log.w("ZMViewModel", "updateMeet: invalid meet obj!")
                // Same failure shape as deleteMeet: -1 plus the response code, or null without a
                // response.
                updateResult.setValue(Resource(Resource.ResourceStatus.FAILED, -1, response?.code))
            }
        }
    }
}
