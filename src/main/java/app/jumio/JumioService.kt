package app.jumio

import app.signing.model.JumioActions
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * Retrofit endpoint of the Jumio identity verification integration (jumio.JumioClient): the
 * verification link of a Jumio step (path assumed, beside the integration apps' /v1/integrations).
 * The new-action screens also take this class as the token of the Jumio integration service.
 */
interface JumioService {

    /** The Jumio actions (with the verification url) for the step's button; body = GetJumioLinkRequestBody JSON. */
    @POST("/v1/integrations/jumio/links")
    fun getJumioLink(@Header("Authorization") authorization: String, @Body body: RequestBody): Call<JumioActions>
}
