/*
 * Wraps two callback-based calls as suspend functions: fetching an AI token over the TracerManager
 * request channel, and posting a transcription request through the Retrofit SpeechService. Each
 * call builds its request inside suspendCoroutine, and a private callback class resumes the
 * continuation with a result or an exception. The expected order is to get the token first, then
 * pass it to transcribeAudio, which sends it as a Bearer authorization header.
 */
package app.speech

import android.text.TextUtils
import api.Remote.ApiClient.ResponseCallback
import com.belrazo.util.Log
import api.json.JsonRequest
import api.json.JsonResponse
import model.TranscribeResponse
import network.AccessTokenProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import service.SpeechService
import app.update.TracerManager
import java.io.IOException
import java.net.ConnectException
import java.util.UUID
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

object SpeechClient : AccessTokenProvider<SpeechService>() {
    override fun createService(): SpeechService {
        return retrofit.create(SpeechService::class.java)
    }

    /**
     * Suspends until TokenCallback resumes with a non-empty token string or throws one of its
     * mapped exceptions.
     */
    suspend fun generateAIToken(): String {
        return suspendCoroutine {
            val request = JsonRequest("GET_AI_TOKEN")
            request.setRequestId(UUID.randomUUID().toString())
            Log.d("Speech2TextClient", "generateAIToken: req={}", request)
            TracerManager.getTracer().send(request, TokenCallback(it))
        }
    }

    /**
     * transcribe an audio stored in audioPath.
     * The result will be returned in text format.
     *
     * @param audioPath path of the audio file
     */
    @Throws(JSONException::class)
    suspend fun transcribeAudio(audioPath: String?, aiToken: String?, lang: String?, onCallEnqueued: ((Call<TranscribeResponse>) -> Unit)?): TranscribeResponse? {
        return suspendCoroutine {
            val jsonArray = JSONArray()
            val jsonObj: JSONObject = JSONObject().put("name", "file")
            // The file entry carries the local path rather than the audio bytes, and its content
            // type is always audio/wav.
            jsonArray.put(jsonObj.put("file_path", audioPath).put("content_type", "audio/wav"))
            jsonArray.put(JSONObject().put("name", "response_format").put("content", "text"))
            // A null or empty lang leaves the language field out of the request.
            if (!TextUtils.isEmpty(lang)) {
                jsonArray.put(JSONObject().put("name", "language").put("content", lang))
            }
            val call = service.transcribe(
                "Bearer $aiToken",
                jsonArray.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            )
            call.enqueue(TranscribeCallback(it))
            // Invoked after enqueueing, so the caller gets the live Call handle, which can be used
            // to cancel the request.
            onCallEnqueued?.invoke(call)
        }
    }

    private class TokenCallback(private val continuation: Continuation<String>) : ResponseCallback {
        override fun onResponse(response: JsonResponse, requestId: String) {
            // A continuation from suspendCoroutine may be resumed only once, so this flag keeps
            // the error branch from running after a successful resume.
            var resumed = false
            if (response.isSuccess) {
                val data = response.data?.getString("data")
                if (!TextUtils.isEmpty(data)) {
                    resumed = true
                    continuation.resume(data!!)
                }
            }
            if (!resumed) {
                // A success response with an empty data field also ends up here, and its
                // errorDetailCode picks the exception type.
                when (response.errorDetailCode) {
                    400 -> {
                        continuation.resumeWithException(IllegalStateException(response.errorDescription))
                    }
                    3000 -> { // Connection error: Connection failed
                        continuation.resumeWithException(ConnectException(response.errorDescription))
                    }
                    else -> continuation.resumeWithException(IOException(response.errorDescription))
                }
            }
        }
    }

    class TranscribeCallback(private val continuation: Continuation<TranscribeResponse?>) : Callback<TranscribeResponse> {
        override fun onResponse(call: Call<TranscribeResponse>, response: Response<TranscribeResponse>) {
            Log.d("Speech2TextClient", "onResponse: ${response.body()}")
            // With Retrofit, an HTTP error status still arrives here with a null body, so callers
            // get null instead of an exception.
            continuation.resume(response.body())
        }

        override fun onFailure(call: Call<TranscribeResponse>, t: Throwable) {
            continuation.resumeWithException(t)
        }
    }
}
