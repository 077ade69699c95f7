package network

import app.binder.ResultCallback2
import app.binder.SessionManager
import app.session.SessionHolder
import retrofit2.Retrofit
import telnoro.GsonConverterFactory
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
            .addConverterFactory(GsonConverterFactory.createWithDefaults())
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
}
