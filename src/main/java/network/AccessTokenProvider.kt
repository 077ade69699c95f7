package network

import app.binder.ResultCallback2
import app.binder.SessionManager
import app.integration2.OAuthApi
import app.session.SessionHolder
import app.signing.model.ApiResponse
import app.signing.model.ConnectionApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Base of the integration clients (DocuSign, Zoom, Teams, calendars, speech...): a Retrofit client
 * for the app's own server and the signed-in user's access token that their requests carry.
 */
abstract class AccessTokenProvider<T> {

    protected val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl("https://" + SessionHolder.getInstance().domain + "/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    val service: T by lazy { createService() }

    abstract fun createService(): T

    /**
     * A fresh access token of the signed-in user, or "" when the server gives none.
     */
    suspend fun getAccessToken(): String = suspendCoroutine { continuation ->
        SessionManager.generateAccessToken(object : ResultCallback2<String> {
            override fun onResult(token: String?) {
                continuation.resume(token ?: "")
            }

            override fun onError(errorCode: Int, errorDescription: String?) {
                continuation.resume("")
            }
        })
    }

    /**
     * The signed-in user's connected account of an integration ("zoom", "ms_teams", ...): the first
     * active OAuth client token the server holds for that service, or null when it holds none (the
     * callers show "not connected" then); onFailed with the HTTP code when the server refuses (-1 when
     * the call failed).
     */
    fun requestAccessToken(
        scope: CoroutineScope,
        realm: String,
        onSuccess: ((ConnectionApi.AccountToken?) -> Unit)?,
        onFailed: ((Int, String?) -> Unit)?
    ) {
        scope.launch {
            val token = getAccessToken()
            retrofit.create(OAuthApi::class.java).getClientTokens(realm, token)
                .enqueue(object : Callback<ConnectionApi> {
                    override fun onResponse(call: Call<ConnectionApi>, response: Response<ConnectionApi>) {
                        if (response.isSuccessful) {
                            onSuccess?.invoke(response.body()?.data?.firstOrNull { it.active })
                        } else {
                            onFailed?.invoke(response.code(), response.body()?.message ?: response.message())
                        }
                    }

                    override fun onFailure(call: Call<ConnectionApi>, t: Throwable) {
                        onFailed?.invoke(-1, t.message)
                    }
                })
        }
    }

    /** Revokes an integration's OAuth client token; true when the server accepted it. */
    suspend fun deleteClientTokens(accessToken: String, authId: String): Boolean = suspendCoroutine { continuation ->
        retrofit.create(OAuthApi::class.java).deleteClientToken(authId, accessToken)
            .enqueue(object : Callback<ApiResponse> {
                override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
                    continuation.resume(response.isSuccessful)
                }

                override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
                    continuation.resume(false)
                }
            })
    }
}
