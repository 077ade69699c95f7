/*
 * Sorts an envelope reply by its code field. The central OAuth2 error code reports 2083, the
 * generic error code reports 400, and a transport failure reports 400 with the exception's
 * message.
 */
package docusign

import app.signing.model.EnvelopeResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * @brief Implementation for Callback interface.
 */
internal class AuthResultResponseCallback(
        private val onError: (Int, String?) -> Unit,
        private val onSuccess: (EnvelopeResponse?) -> Unit
) : Callback<EnvelopeResponse> {

    override fun onFailure(call: Call<EnvelopeResponse?>, t: Throwable) {
        onError(400, t.message)
    }

    override fun onResponse(call: Call<EnvelopeResponse?>, response: Response<EnvelopeResponse?>) {
        val result = response.body()
        when {
            // A null body, as from a non-2xx status, matches neither code and goes on to
            // onSuccess(null).
            result?.code == "RESPONSE_ERROR_CENTRAL_OAUTH2" -> onError(
                2083,
                result.message
            )
            result?.code == "RESPONSE_ERROR" -> onError(
                400,
                result.message
            )
            else -> onSuccess(result)
        }
    }
}
