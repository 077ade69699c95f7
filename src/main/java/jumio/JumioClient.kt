/*
 * Requests a Jumio link for a step. The request is turned into a JSON body, an Integration
 * authorization is chosen from the session's permissions, and the Retrofit call is enqueued from a
 * coroutine; its result goes to onSuccess or onFailure.
 */
package jumio

import app.binder.SessionManager
import app.jumio.JumioService
import app.model.Board
import app.signing.model.GetJumioLinkRequestBody
import app.signing.model.JumioActions
import com.belrazo.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import network.AccessTokenProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit client of the Jumio verification links, authorized like IntegrationClient: by the
 * board's view token when the session may integrate, else by the user's access token.
 */
object JumioClient : AccessTokenProvider<JumioService>() {

    override fun createService(): JumioService {
        return retrofit.create(JumioService::class.java)
    }

    /** onSuccess gets the link actions of the step (the first one's url is the verification page). */
    fun getJumioUrl(coroutineScope: CoroutineScope, request: GetJumioLinkRequestBody, binderObj: Board?,
                    onSuccess: ((List<JumioActions.Action>?) -> Unit)?, onFailure: ((Int, String?) -> Unit)?) {
        coroutineScope.launch {
            val body = request.toJson().toRequestBody("application/json; charset=utf-8".toMediaType())
            // Both callbacks are optional, and null ones are skipped.
            val callback = object : Callback<JumioActions> {
                override fun onResponse(call: Call<JumioActions>, response: Response<JumioActions>) {
                    val resp = response.body()
                    // Success needs a body whose code is RESPONSE_OK. A missing body or any other
                    // code reports 500 with the body's message, which is null when there was no
                    // body.
                    if (resp?.code == "RESPONSE_OK") {
                        onSuccess?.invoke(resp.data?.actions)
                    } else {
                        onFailure?.invoke(500, resp?.message)
                    }
                }

                override fun onFailure(call: Call<JumioActions>, t: Throwable) {
                    Log.w("JumioClient", "getJumioUrl: error = " + t)
                    // Transport failures are also reported as 500, with the exception's message.
                    onFailure?.invoke(500, t.message)
                }
            }
            // The permission is read when the call is made, so a change applies to the next
            // request.
            val authorization = if (SessionManager.getInstance().permissions.canIntegrate()) {
                "Integration board_id=" + (binderObj?.objectId ?: "") + ", board_view_token=" + (binderObj?.anonymousToken ?: "")
            } else {
                "Integration access_token=" + getAccessToken()
            }
            // enqueue returns at once, so the coroutine ends before the callback runs.
            service.getJumioLink(authorization, body).enqueue(callback)
        }
    }
}
