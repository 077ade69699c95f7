/*
 * Reports a delete-envelope call through optional callbacks. Any response, whatever its HTTP
 * status, counts as success, and only a transport failure reaches onError, with 400 and the
 * exception's message.
 */
package docusign

import app.signing.model.ApiResponse
import retrofit2.Call
import retrofit2.Callback

/**
 * @brief DeleteEnvelopeCallback.
 */
internal class DeleteEnvelopeCallback(
        private val onSuccess: (() -> Unit)?,
        private val onError: ((Int, String?) -> Unit)?
): Callback<ApiResponse> {
    override fun onFailure(call: Call<ApiResponse?>, t: Throwable) {
        onError?.invoke(400, t.message)
    }

    override fun onResponse(call: Call<ApiResponse?>, response: retrofit2.Response<ApiResponse?>) {
        onSuccess?.invoke()
    }

}
