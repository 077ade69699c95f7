/*
 * Wraps two calls on the integration service, fetching a connection by auth id and invoking an app
 * action, and adapts their Retrofit callbacks to optional success and failure lambdas. Each method
 * launches on the caller's coroutine scope, builds a credential string that starts with
 * "Integration" and passes it as the first service argument, then enqueues the call. The session's
 * canIntegrate permission picks the string's form: with it, the board's id and anonymous token are
 * sent; without it, an access token from the inherited provider is sent. Both methods report every
 * failure with code 500.
 */
package app.integration2

import app.binder.SessionManager
import app.model.Board
import app.signing.model.ApiResponse
import app.signing.model.InvocationsInfo
import com.belrazo.util.Log
import integration.IntegrationService
import network.AccessTokenProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * retrofit, service and getAccessToken are inherited from AccessTokenProvider, which builds
 * service through createService.
 */
object IntegrationClient : AccessTokenProvider<IntegrationService>() {

    override fun createService(): IntegrationService {
        return retrofit.create(IntegrationService::class.java)
    }

    fun queryConnectionsByAuthId(coroutineScope: CoroutineScope, authId: String,
                                 userId: String,
                                 binderObj: Board?,
                                 onSuccess: (() -> Unit)?, onFailure: ((Int, String?) -> Unit)?) {
        coroutineScope.launch {

            val callback = object : Callback<ApiResponse> {
                override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
                    // Only a body code of "RESPONSE_OK" counts as success; a null body (Retrofit
                    // gives null for non-2xx replies) or any other code goes to onFailure with the
                    // body's message, which may be null.
                    val resp = response?.body()
                    Log.d("IntegrationClient", "queryConnectionsByAuthId: resp = " + resp?.code)
                    if (resp?.code ==  "RESPONSE_OK") {
                        onSuccess?.invoke()
                    } else {
                        onFailure?.invoke(500, resp?.message)
                    }
                }

                override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
                    // Transport errors also report 500, passing the throwable's message.
                    Log.w("IntegrationClient", "forwardRequest: error = " + t)
                    onFailure?.invoke(500, t.message)
                }
            }

            val userCalledCall = if (SessionManager.getInstance().permissions.canIntegrate()) {
                // A null board leaves both fields empty, e.g. userId "u1" gives "Integration
                // board_id=, board_view_token=, creator_user_id=u1".
                val boardToken = "Integration board_id=" + (binderObj?.objectId ?: "") + ", board_view_token=" + (binderObj?.anonymousToken ?: "") + ", creator_user_id=" + userId
                service.getConnection(boardToken, authId)
            } else {
                val accessToken = getAccessToken()
                // For token "t" and userId "u1" this yields "Integration access_token=t,
                // creator_user_id=u1".
                val userToken = "Integration access_token=" + accessToken + ", creator_user_id=" + userId
                service.getConnection(userToken, authId)
            }
            // enqueue returns at once, so the launched coroutine finishes before either callback
            // runs.
            userCalledCall.enqueue(callback)
        }
    }

    fun queryInvocations(coroutineScope: CoroutineScope, appId: String, body: JSONObject,
                         binderObj: Board?,
                         onSuccess: ((InvocationsInfo.DataInfo?) -> Unit)?,
                         onFailure: ((Int, String?) -> Unit)?) {
        coroutineScope.launch {

            // The body is serialized once, before the permission branch, and both branches send
            // the same request body.
            val requestBody = body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val callback = object : Callback<InvocationsInfo> {
                override fun onResponse(call: Call<InvocationsInfo>, response: Response<InvocationsInfo>) {
                    val resp = response?.body()
                    if (resp?.code == "RESPONSE_OK") {
                        // On success the response's data is passed through and may be null.
                        onSuccess?.invoke(resp.data)
                    } else {
                        onFailure?.invoke(500, resp?.message)
                    }
                }

                override fun onFailure(call: Call<InvocationsInfo>, t: Throwable) {
                    Log.w("IntegrationClient", "forwardRequest: error = " + t)
                    onFailure?.invoke(500, t.message)
                }
            }

            val userCalledCall = if (SessionManager.getInstance().permissions.canIntegrate()) {
                // Unlike the connection query, neither credential form here carries
                // creator_user_id.
                val boardToken = "Integration board_id=" + (binderObj?.objectId ?: "") + ", board_view_token=" + (binderObj?.anonymousToken ?: "")
                service.invokeAction(boardToken, appId, requestBody)
            } else {
                val accessToken = getAccessToken()
                service.invokeAction("Integration access_token=" + accessToken, appId, requestBody)
            }
            userCalledCall.enqueue(callback)
        }
    }
}
