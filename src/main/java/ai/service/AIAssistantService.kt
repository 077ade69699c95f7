package ai.service

import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * Retrofit endpoint of the AI assistant (AIAssistantClient): posts the assistant's JSON request
 * with the "Integration access_token=..." credential the client builds.
 */
interface AIAssistantService {

    @POST("/v1/ai/assistant/requests")
    fun postRequest(@Header("Authorization") authorization: String, @Body body: RequestBody): Call<Any>
}
