package docusign

import app.signing.model.ApiResponse
import com.belrazo.util.Log
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * @brief EmitStartEventCallback. Implementation for Callback interface.
 * This class is used to handle result of emitting start event via Retrofit.
 */
internal class EmitStartEventCallback(
        private val onError: (Int, String?) -> Unit,
        private val onSuccess: () -> Unit
) : Callback<ApiResponse> {
    /**
     * Transport failures also report 400, with the throwable's message.
     */
    override fun onFailure(call: Call<ApiResponse?>, t: Throwable) {
        onError(400, t.message)
    }

    override fun onResponse(call: Call<ApiResponse?>, response: Response<ApiResponse?>) {
        val result = response.body()
        Log.d("DocuSignClient", "emitStartEvent: result = $result")
        // OAuth errors give 2083 and RESPONSE_ERROR gives 400. A failed response reports its
        // HTTP status. Anything else succeeds.
        when {
            result?.code == "RESPONSE_ERROR_CENTRAL_OAUTH2" -> onError(
                2083,
                result.message
            )
            result?.code == "RESPONSE_ERROR" -> onError(
                400,
                result.message
            )
            !response.isSuccessful -> onError(
                response.code(),
                response.message()
            )
            else -> onSuccess()
        }
    }
}
