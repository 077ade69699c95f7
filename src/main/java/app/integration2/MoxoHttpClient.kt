/*
 * Serves as an OkHttp Call.Factory whose calls are sent through the tracer as "SEND_HTTP_REQUEST"
 * JSON requests. newCall wraps each request in a RequestCall, whose enqueue calls sendRequest.
 * sendRequest copies method, URL, a no-cache flag, the body and the headers into the JSON request.
 * handleResponse turns the tracer's reply back into a body string or an error code and message.
 * The returned JsonRequest lets RequestCall cancel by its requestId.
 */
package app.integration2

import android.text.TextUtils
import api.json.JsonRequest
import api.json.JsonResponse
import app.binder.SessionManager
import app.update.TracerManager
import com.belrazo.util.Log
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Request
import org.json.JSONArray
import java.util.LinkedHashMap
import java.util.UUID

class MoxoHttpClient: Call.Factory {

    override fun newCall(request: Request): Call {
        return RequestCall(this, request)
    }

    fun sendRequest(request: Request,
                    onSuccess: (responseBody: String) -> Unit,
                    onFailure: (errorCode: Int, message: String) -> Unit): JsonRequest {
        val jsonReq = JsonRequest("SEND_HTTP_REQUEST")
        // A fresh random id per request is what the tracer's cancelRequest later targets.
        jsonReq.requestId = UUID.randomUUID().toString()
        jsonReq.objectId = SessionManager.getInstance().avatarUrl
        jsonReq.putData("method", request.method)
        jsonReq.putData("url", request.url.toString())

        // Only a CacheControl set as the request's tag sets no_cache; a Cache-Control header is
        // just forwarded with the other headers.
        val cacheControl: CacheControl? = request.tag(CacheControl::class.java)
        if (cacheControl != null && cacheControl.noCache) {
            jsonReq.putData("no_cache", true)
        }

        // The whole body is read into memory as UTF-8; a request without a body yields null.
        val body = request.body?.let { b -> okio.Buffer().also { b.writeTo(it) }.readUtf8() }
        // For "UPLOAD_MULTIPART" the body text must parse as a JSON array; for other methods an
        // empty or null body adds no payload.
        if (request.method == "UPLOAD_MULTIPART") {
            jsonReq.putData("multi_parts", JSONArray(body))
        } else if (!TextUtils.isEmpty(body)) {
            jsonReq.putData("payload", body)
        }

        // Send headers at last
        val headers = request.headers
        if (headers.size > 0) {
            // LinkedHashMap keeps header order, and a name that repeats keeps only its last value.
            val headerMap: MutableMap<String, String> = LinkedHashMap()
            for (i in 0 until headers.size) {
                headerMap[headers.name(i)] = headers.value(i)
            }
            jsonReq.putData("extra_headers", headerMap)
        }

        Log.d("MoxoHttpClient", "sendRequest: req={}", jsonReq)

        TracerManager.getTracer().send(jsonReq) { resp, error ->
            handleResponse(onSuccess, onFailure, request, resp, error)
        }

        return jsonReq
    }

    private fun handleResponse(success: (responseBody: String) -> Unit,
                               fail: (errorCode: Int, message: String) -> Unit,
                               request: Request, resp: JsonResponse, error: String?) {
        Log.d("MoxoHttpClient", "sendRequest: response=$resp")
        // For DOWNLOAD the file path from properties is wrapped in a made-up envelope, e.g.
        // "/a.pdf" gives {"code": "RESPONSE_OK", "data": {"file_path": "/a.pdf"}}, and missing
        // properties give a RESPONSE_ERROR envelope.
        if (resp.isSuccess) {
            var content: String? = null
            val data = resp.getData()
            if (data != null) {
                if (request.method == "DOWNLOAD") {
                    val properties = data.getObject("properties")
                    content = if (properties != null) {
                        "{\"code\": \"RESPONSE_OK\", \"data\": {\"file_path\": \"" +
                                properties.getString("file_path") + "\"}}"
                    } else {
                        "{\"code\": \"RESPONSE_ERROR\"}"
                    }
                } else {
                    content = data.getString("content")
                }
            }
            Log.d("MoxoHttpClient", "sendRequest: response={}", content)
            // A reply with no data still reaches success, as an empty string.
            success.invoke(content ?: "")
        } else {
            val errorOrig = resp.getErrorOriginal()
            // A non-empty original error text is delivered as a success body so the caller can
            // parse it like a normal reply; only without it does fail get the detail code and
            // description.
            if (!TextUtils.isEmpty(errorOrig)) {
                Log.d("MoxoHttpClient", "sendRequest: origErr=$errorOrig")
                success.invoke(errorOrig)
            } else {
                val code = resp.getErrorDetailCode()
                val message = resp.getErrorDescription()
                fail.invoke(code, message)
            }
        }
    }
}
