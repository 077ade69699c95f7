package api

import app.signing.model.ApiResponse
import app.signing.model.CreateTransResponse
import app.signing.model.InputList
import com.belrazo.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import network.AccessTokenProvider
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * The server's integration action (IntegrationViewModel, JumioIntegrationViewModel): the inputs an
 * integration asks for, the transaction it would create from filled-in inputs (its preview), and
 * the check of a Jumio account's credentials. Requests carry the signed-in user's
 * "Integration access_token=..." credential, as the other integration clients do. Paths follow the
 * other integrations' (/v1/integrations/...); they are assumed.
 */
object IntegrationApi : AccessTokenProvider<IntegrationApi.Service>() {

    private const val TAG = "IntegrationApi"

    interface Service {
        @GET("/v1/integrations/inputs")
        fun getInputs(@Header("Authorization") authorization: String): Call<InputList>

        @POST("/v1/integrations/preview")
        fun preview(@Header("Authorization") authorization: String, @Body body: RequestBody): Call<CreateTransResponse>

        @POST("/v1/integrations/jumio/validate")
        fun validate(@Header("Authorization") authorization: String, @Body body: RequestBody): Call<CreateTransResponse>
    }

    /** The client under the name IntegrationViewModel reaches it by. */
    val instance: IntegrationApi
        get() = this

    override fun createService(): Service = retrofit.create(Service::class.java)

    private fun jsonBody(json: String): RequestBody =
        json.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

    /**
     * A reply counts as done when HTTP succeeded and the body's code is not an error; otherwise
     * onFailure gets the HTTP status (or the body's detail code) and the message, 500 when the call
     * itself failed.
     */
    private fun <T : ApiResponse> enqueue(call: Call<T>, done: (T?) -> Unit, failed: (Int, String?) -> Unit) {
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                val body = response.body()
                Log.d(TAG, "onResponse: http={}, code={}", response.code(), body?.code)
                if (response.isSuccessful && (body?.code == null || body?.code == "RESPONSE_OK")) {
                    done(body)
                } else {
                    val code = if (!response.isSuccessful) response.code() else body?.detailCode?.toIntOrNull() ?: 500
                    failed(code, body?.message ?: response.message())
                }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                Log.w(TAG, "onFailure: {}", t.message)
                failed(500, t.message)
            }
        })
    }

    /** The fields the integration asks the action's creator for. */
    fun fetchInputList(scope: CoroutineScope, onSuccess: (InputList?) -> Unit, onFailure: (Int, String?) -> Unit) {
        scope.launch {
            enqueue(service.getInputs("Integration access_token=" + getAccessToken()), onSuccess, onFailure)
        }
    }

    /**
     * The transaction the integration would create from these filled-in fields: {"inputs":
     * {field id: {"value": ..., "is_secret": ...}}}.
     */
    fun fetchPreviewData(
        scope: CoroutineScope,
        info: InputList,
        onSuccess: (CreateTransResponse?) -> Unit,
        onFailure: (Int, String?) -> Unit
    ) {
        val inputs = JSONObject()
        info.data?.forEach { item ->
            val field = item.field ?: return@forEach
            inputs.put(field.getFieldId() ?: return@forEach,
                JSONObject().put("value", field.getValue()).put("is_secret", item.isSecret))
        }
        val body = JSONObject().put("inputs", inputs).toString()
        scope.launch {
            enqueue(service.preview("Integration access_token=" + getAccessToken(), jsonBody(body)), onSuccess, onFailure)
        }
    }

    /**
     * Checks a Jumio account's credentials (inputs: {"inputs": {...}}); the reply carries the
     * inputs as the server keeps them and the steps of the verification action.
     */
    @JvmStatic
    fun validateToken(
        scope: CoroutineScope,
        inputs: String,
        onSuccess: (CreateTransResponse?) -> Unit,
        onFailure: (Int, String?) -> Unit
    ) {
        scope.launch {
            enqueue(service.validate("Integration access_token=" + getAccessToken(), jsonBody(inputs)), onSuccess, onFailure)
        }
    }
}
