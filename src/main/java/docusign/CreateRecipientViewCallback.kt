/*
 * Handles the recipient-view reply. A 2xx response passes its body to onSuccess. Any other status
 * reads the error body as an ApiResponse and maps its code and error fields to a numeric error
 * code for onError.
 */
package docusign

import app.signing.model.ApiResponse
import app.signing.model.RecipientViewResponse
import com.google.gson.Gson
import com.belrazo.util.Log
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * @brief CreateRecipientViewCallback
 */
internal class CreateRecipientViewCallback(
        private val onSuccess: (RecipientViewResponse?) -> Unit,
        private val onError: (Int, String?) -> Unit
) : Callback<RecipientViewResponse> {

    override fun onFailure(call: Call<RecipientViewResponse?>, t: Throwable) {
        onError(400, t.message)
    }

    override fun onResponse(
            call: Call<RecipientViewResponse?>,
            response: Response<RecipientViewResponse?>
    ) {
        Log.d("DocuSignClient", "createRecipientView: view url = $response")
        if (response.isSuccessful) {
            onSuccess(response.body())
        } else {
            // Any exception from reading or parsing the error body, such as malformed JSON, is
            // caught below and reported as 400 with an empty message.
            try {
                // deserialize the error body
                val errorBody = response.errorBody()
                if (errorBody != null) {
                    // string() consumes the error body stream, so it can be read only this once.
                    val result = Gson().fromJson(errorBody.string(), ApiResponse::class.java)
                    when {
                        // Under the OAuth2 code, the two token errors report 110001 and every
                        // other OAuth2 error reports 2083. For example,
                        // ERROR_CLIENT_TOKEN_INACTIVE leads to onError(110001, message).
                        result.code == "RESPONSE_ERROR_CENTRAL_OAUTH2" -> {
                            //refresh token expired case
                            if (result.error == "ERROR_REFRESH_TOKEN_EXPIRED" || result.error == "ERROR_CLIENT_TOKEN_INACTIVE") {
                                onError(
                                    110001,
                                    result.message
                                )
                            } else {
                                onError(
                                    2083,
                                    result.message
                                )
                            }
                        }
                        // The generic error code and any code not recognised here both report 400
                        // with the server's message.
                        result.code == "RESPONSE_ERROR" -> onError(
                            400,
                            result.message
                        )
                        else -> onError(
                            400,
                            result.message
                        )
                    }
                }
            } catch (e: Exception) {
                onError(
                    400,
                    ""
                )
            }
        }
    }
}
