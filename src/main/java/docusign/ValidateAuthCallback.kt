package docusign

import app.signing.model.ApiResponse
import com.belrazo.util.Log
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * @brief ValidateAuthCallback. Implementation for Callback interface.
 * This class is used to handle result of validating authentication via Retrofit.
 */
internal class ValidateAuthCallback(
        private val onError: (Int, String?) -> Unit,
        private val onSuccess: () -> Unit
) : Callback<ApiResponse> {
    override fun onFailure(call: Call<ApiResponse?>, t: Throwable) {
        // Transport failures report 400, the same code as a RESPONSE_ERROR body.
        onError(400, t.message)
    }

    override fun onResponse(call: Call<ApiResponse?>, response: Response<ApiResponse?>) {
        val result = response.body()
        Log.d("DocuSignClient", "validateAuth: result = $result")
        // A non-2xx response is reported through onError with its HTTP status code.
        if (!response.isSuccessful) {
            onError(response.code(), response.message())
        } else if (result?.code == "RESPONSE_ERROR_CENTRAL_OAUTH2") {
            onError(2083, result.message)
        } else if (result?.code == "RESPONSE_ERROR") {
            onError(400, result.message)
        } else {
            onSuccess()
        }
    }
}
