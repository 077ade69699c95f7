/*
 * Runs Teams account and meeting requests through IxlaLiaClient on viewModelScope coroutines, and
 * fetches a fresh access token from IxlaLiaClient.getAccessToken before each request. Results come
 * back in one of two ways: LiveEvent streams of Resource, or caller-supplied callbacks. The stream
 * methods post REQUESTING on the calling thread before launching, then post a final status from
 * inside the coroutine, so observers see a loading state first. The callback methods post nothing
 * to the streams; they copy the auth id and user id onto the returned user info before calling
 * onSuccess.
 */
package ixlalia

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chatdata.Resource
import livedata.LiveEvent
import app.feed.model.MeetInfo
import app.signing.model.ApiResponse
import app.signing.model.ConnectionApi.AccountToken
import app.signing.model.IxlaLiaMeet
import app.signing.model.TeamsUserInfoResp
import com.belrazo.util.Log
import flow.Invitees
import kotlinx.coroutines.launch

private const val TAG = "MSTeamViewModel"

class MSTeamViewModel : ViewModel() {

  /**
   * Only disconnect feeds this stream, and it posts true once the token delete returns, whatever
   * that call reported.
   */
  val authValidResult = LiveEvent<Resource<Boolean>>()
  val userInfoResult = LiveEvent<Resource<TeamsUserInfoResp>>()
  val scheduleResult = LiveEvent<Resource<IxlaLiaMeet>>()
  val updateResult = LiveEvent<Resource<IxlaLiaMeet>>()
  val deleteResult = LiveEvent<Resource<ApiResponse>>()

  fun checkAuthIDValid(
      userId: String,
      authId: String,
      onSuccess: ((TeamsUserInfoResp) -> Unit)?,
      onFailure: ((String, String) -> Unit)?
  ) {
    viewModelScope.launch {
      Log.d(TAG, "checkAuthIDValid: authId = $authId")
      val token = IxlaLiaClient.getAccessToken()
      val response = IxlaLiaClient.getUserInfo(token, authId, userId)
      Log.d(TAG, "MSTeamAuth: response2 = $response")
      if (response != null) {
        // The ids are written onto the response data so the receiver has them next to the profile;
        // if data is null, these assignments are skipped.
        response.data?.authId = authId
        response.data?.moxoUserId = userId
        onSuccess?.invoke(response)
      } else {
        // A null response fails with empty code and message strings, not server values.
        onFailure?.invoke("", "")
      }
    }
  }

  fun deleteMeet(meetId: String, clientToken: AccountToken?) {
    Log.d(TAG, "deleteMeet: ")
    deleteResult.postValue(Resource(Resource.ResourceStatus.REQUESTING))
    viewModelScope.launch {
      val token = IxlaLiaClient.getAccessToken()
      val ret = IxlaLiaClient.deleteMeet(token, clientToken?.authId, meetId)
      // Only the exact code "RESPONSE_OK" counts as success; a null ret fails here too and posts a
      // null message.
      if (ret?.code == "RESPONSE_OK") {
        Log.d(TAG, "deleteMeet: code=${ret.code}")
        deleteResult.postValue(Resource(ret, Resource.ResourceStatus.COMPLETED))
      } else {
        Log.w(TAG, "deleteMeet: invalid meet obj!")
        deleteResult.postValue(Resource(Resource.ResourceStatus.FAILED, -1, ret?.code))
      }
    }
  }

  fun disconnect(authId: String?) {
    Log.d(TAG, "disconnect: ")
    authValidResult.postValue(Resource(Resource.ResourceStatus.REQUESTING))
    viewModelScope.launch {
      val token = IxlaLiaClient.getAccessToken()
      // A null authId is sent as an empty string, not skipped.
      val deleteClientTokens = IxlaLiaClient.deleteClientTokens(token, authId ?: "")
      Log.d(TAG, "disconnect: delete client tokens -> $deleteClientTokens")
      authValidResult.postValue(Resource(true, Resource.ResourceStatus.COMPLETED))
    }
  }

  fun getUserInfo(clientToken: AccountToken?) {
    Log.d(TAG, "getUserInfo: clientToken=$clientToken")
    // With a null token nothing is posted, so observers keep whatever state they last saw.
    if (clientToken != null) {
      userInfoResult.postValue(Resource(Resource.ResourceStatus.REQUESTING))
      viewModelScope.launch {
        val token = IxlaLiaClient.getAccessToken()
        val userInfo = IxlaLiaClient.getUserInfo(token, clientToken.authId, clientToken.creatorUserId)
        // postValue returns Unit, which is non-null, so the elvis branch below runs only when
        // userInfo itself is null.
        userInfo?.run {
          this.data?.authId = clientToken.authId ?: ""
          this.data?.moxoUserId = clientToken.creatorUserId ?: ""
          userInfoResult.postValue(Resource(this, Resource.ResourceStatus.COMPLETED))

        } ?: kotlin.run {
          // A missing user info is posted as FAILED with no code or message attached.
          Log.w(TAG, "getUserInfo: failed to get user info!")
          userInfoResult.postValue(Resource(Resource.ResourceStatus.FAILED))
        }
      }
    }
  }

  fun queryHostAuthID(
      userId: String,
      onSuccess: ((TeamsUserInfoResp) -> Unit)?,
      onFailure: ((String?, String?) -> Unit)?
  ) {
    viewModelScope.launch {
      val accessToken = IxlaLiaClient.getAccessToken()
      // A null or empty access token ends the coroutine silently, and neither callback is invoked.
      if (!accessToken.isNullOrEmpty()) {
        Log.d(TAG, "queryHostAuthID: $userId")
        val result = IxlaLiaClient.getCreatorUser(accessToken, userId)
        if (result != null && result.code == "RESPONSE_OK") {
          val authId = result.data?.autId
          Log.d(TAG, "queryHostAuthID: authId = $authId")
          // An OK response that carries no auth id still fails, and the server's own code and
          // message are passed on.
          if (authId.isNullOrEmpty()) {
            onFailure?.invoke(result.code, result.message)
          } else {
            // A second token is fetched here for the user info request, separate from the one used
            // for getCreatorUser.
            val token = IxlaLiaClient.getAccessToken()
            val response = IxlaLiaClient.getUserInfo(token, authId, userId)
            Log.d(TAG, "MSTeamAuth: response2 = $response")
            if (response != null) {
              response.data?.authId = authId
              response.data?.moxoUserId = userId
              onSuccess?.invoke(response)
            } else {
              onFailure?.invoke("", "")
            }
          }
        } else {
          onFailure?.invoke(result?.code, result?.message)
          Log.w(TAG, "queryZoomActiveAuth: ${result?.message}")
        }
      }
    }
  }

  fun scheduleMeet(data: MeetInfo, clientToken: AccountToken?, invitees: Invitees?) {
    Log.d(TAG, "scheduleMeet: ")
    scheduleResult.postValue(Resource(Resource.ResourceStatus.REQUESTING))
    viewModelScope.launch {
      val token = IxlaLiaClient.getAccessToken()
      val meetInfo = IxlaLiaClient.scheduleMeet(token, clientToken?.authId, data)
      // Success needs both a non-null result and the exact code "RESPONSE_OK"; anything else posts
      // FAILED with no code.
      if (meetInfo != null && meetInfo.code == "RESPONSE_OK") {
        scheduleResult.postValue(Resource(meetInfo, Resource.ResourceStatus.COMPLETED))
      } else {
        Log.w(TAG, "scheduleMeet: invalid meet obj!")
        scheduleResult.postValue(Resource(Resource.ResourceStatus.FAILED))
      }
    }

  }

  fun updateMeet(data: MeetInfo, clientToken: AccountToken?) {
    Log.d(TAG, "updateMeet: ")
    updateResult.postValue(Resource(Resource.ResourceStatus.REQUESTING))
    viewModelScope.launch {
      val token = IxlaLiaClient.getAccessToken()
      val meetInfo = IxlaLiaClient.updateMeet(token, clientToken?.authId, data)
      if (meetInfo != null && meetInfo.code == "RESPONSE_OK") {
        updateResult.postValue(Resource(meetInfo, Resource.ResourceStatus.COMPLETED))
      } else {
        Log.w(TAG, "updateMeet: invalid meet obj!")
        // A Microsoft vendor error containing "ErrorOccurrenceCrossingBoundary" is posted as that
        // fixed message so observers can match it. Any other failure forwards meetInfo's code,
        // which is null when meetInfo is null.
        if (meetInfo != null &&
            meetInfo.vendorError?.microsoft?.contains("ErrorOccurrenceCrossingBoundary") == true) {
          updateResult.postValue(
              Resource(
                  Resource.ResourceStatus.FAILED,
                  -1,
                  "ErrorOccurrenceCrossingBoundary"))
        } else {
          updateResult.postValue(Resource(Resource.ResourceStatus.FAILED, -1, meetInfo?.code))
        }
      }
    }
  }
}
