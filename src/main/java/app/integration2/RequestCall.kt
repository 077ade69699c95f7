/*
 * Adapts one OkHttp request to the Call interface by handing it to the client's sendRequest
 * instead of opening a connection. Success bodies come back as made-up HTTP 200 responses with a
 * JSON media type, and failures as ConnectException or IOException. execute blocks on a latch
 * around enqueue, and cancel records the flag and asks the tracer to drop the pending request by
 * id.
 */
package app.integration2

import api.json.JsonRequest
import app.update.TracerManager
import com.belrazo.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import java.io.IOException
import java.net.ConnectException
import java.util.concurrent.CountDownLatch
import okio.Timeout

class RequestCall(private val client: MoxoHttpClient,
                  private val request: Request): Call {

    /**
     * Set by enqueue; before that, cancel only sets the flag.
     */
    private var pendingRequest: JsonRequest? = null
    private var canceled = false

    override fun cancel() {
        Log.d("MoxoHttpClient", "cancel: request=$pendingRequest")
        canceled = true
        pendingRequest?.let {
            TracerManager.getTracer().cancelRequest(it.requestId)
        }
    }

    override fun clone(): Call {
        TODO("Not yet implemented")
    }

    override fun enqueue(responseCallback: Callback) {
        // Each enqueue sends a new tracer request and replaces pendingRequest.
        pendingRequest = client.sendRequest(request,
            { responseBody ->
                val builder = Response.Builder()
                // Every success, including error text the client forwards as success, is reported
                // as code 200 with message "success".
                builder.body(responseBody.toResponseBody("application/json; charset=utf-8".toMediaType()))
                       .request(getRequest())
                       .protocol(Protocol.HTTP_1_1)
                       .code(200)
                       .message("success")
                responseCallback.onResponse(this, builder.build())
            },
            { errorCode, message ->
                // Error code 3000 is reported as a connection failure
                if (errorCode == 3000) {
                    // ConnectException is a subclass of IOException, so callers can tell this code
                    // apart and still treat it as an IOException.
                    responseCallback.onFailure(this, ConnectException(message))
                } else {
                    responseCallback.onFailure(this, IOException(message))
                }
            })
    }

    override fun isExecuted(): Boolean {
        return false
    }

    override fun isCanceled(): Boolean {
        return canceled
    }

    override fun timeout(): Timeout {
        return Timeout.NONE
    }

    /**
     * The synchronous form of enqueue: waits for the tracer's answer and returns it, or throws
     * the failure enqueue reports.
     */
    override fun execute(): Response {
        // The caller's thread waits until either callback counts the latch down; await has no time
        // limit and timeout reports none.
        val latch = CountDownLatch(1)
        var result: Response? = null
        var failure: IOException? = null
        enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                result = response
                latch.countDown()
            }

            override fun onFailure(call: Call, e: IOException) {
                failure = e
                latch.countDown()
            }
        })
        latch.await()
        // A reported failure is rethrown; otherwise onResponse has stored a non-null result.
        failure?.let { throw it }
        return result!!
    }

    override fun request(): Request {
        TODO("Not yet implemented")
    }

    fun getRequest(): Request {
        return request
    }
}
