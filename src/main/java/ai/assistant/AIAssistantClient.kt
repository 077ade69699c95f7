/*
 * Sends JSON payloads to the AI assistant service through a Retrofit service built from the
 * inherited retrofit instance. Each request is queued asynchronously, and ResponseCallback only
 * logs the response or failure, so callers never receive a result.
 */
package ai.assistant

import ai.service.AIAssistantService
import network.AccessTokenProvider
import com.belrazo.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object AIAssistantClient : AccessTokenProvider<AIAssistantService>() {
    fun sendRequest(moxoAccessToken: String, body: JSONObject?) {
        // A null body is converted through Kotlin's nullable toString, so it is sent as the
        // literal text null.
        val requestBody = body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        // The access token travels in the authorization header value, prefixed with the
        // Integration scheme text.
        service.postRequest("Integration access_token=$moxoAccessToken", requestBody).enqueue(ResponseCallback())
    }
    override fun createService(): AIAssistantService {
        return retrofit.create(AIAssistantService::class.java )
    }

    fun logout(moxoAccessToken: String?) {}

    class ResponseCallback : Callback<Any> {
        override fun onResponse(call: Call<Any>, response: Response<Any>) {
            Log.e("AIAssistantClient", "AIResp=$response")
        }

        override fun onFailure(call: Call<Any>, t: Throwable) {
            Log.e("AIAssistantClient", "p1=$t")
        }
    }
}
