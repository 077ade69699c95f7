/*
 * Loads client-initiated flows for external users and turns a flow's short URL into a token.
 * fetchFlows checks the session, parses the current group's JSON array with Gson and passes on
 * only the flows whose roles allow the user. Problems go to onFailure with a numeric code.
 * fetchToken suspends while LoginInteractorImpl looks up the short URL. The private callback then
 * resumes it with the "t" parameter of the returned URL, or with a CodedException on error.
 */
package app.binder

import android.net.Uri
import app.binder.ResultCallback2 as ResultCallback
import app.collab.MepCoreManager
import app.update.CodedException
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.belrazo.util.Log
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

class ClientInitFlowInteractor {
    private val TAG = "ClientInitFlowInteractor"

    private val gson = Gson()

    /**
     * The TypeToken subclass keeps the List<ClientInitFlow> element type at runtime, so Gson
     * builds ClientInitFlow objects instead of generic maps.
     */
    private class ClientInitFlowListType : TypeToken<List<ClientInitFlow>>()

    // Reads a parameter from the query, or from a query string embedded in the fragment
    private fun readQueryOrFragmentParam(param: String, uri: Uri): String? {
        return uri.getQueryParameter(param) ?: uri.fragment?.let { fragment ->
            var fragment = fragment
            val index = fragment.indexOf('?')
            // Only the text after a '?' that is not the last character is parsed, so
            // "/home?t=abc&x=1" becomes "t=abc&x=1". A fragment with no '?' is parsed whole.
            if (index in 0 until (fragment.length - 1)) {
                fragment = fragment.substring(index + 1)
            }
            for (kv in fragment.split("&")) {
                // limit = 2 keeps any later '=' in the value, so "t=a=b" yields "a=b". Pairs
                // without '=' are skipped.
                val splitKv = kv.split("=", limit = 2)
                if (splitKv.size == 2 && splitKv[0] == param) {
                    return splitKv[1]
                }
            }
            null
        }
    }

    private class ClientInitFlowCallback(
        private val continuation: CancellableContinuation<String?>,
        private val interactor: ClientInitFlowInteractor
    ) :
        ResultCallback<String?> {
        override fun onResult(result: String?) {
            // A continuation that was cancelled or already resumed is not active, so it is left
            // alone.
            if (continuation.isActive) {
                val token =
                    runCatching {
                        // A null result, a URL without "t" or an exception while parsing all
                        // resume with null instead of failing.
                        result?.let { interactor.readQueryOrFragmentParam("t", Uri.parse(it)) }
                    }.getOrNull()
                continuation.resume(token)
            }
        }

        override fun onError(errorCode: Int, errorMessage: String?) {
            if (continuation.isActive) {
                continuation.resumeWithException(CodedException(errorCode, errorMessage))
            }
        }
    }

    private fun parseFlows(jsonArrayString: String): List<ClientInitFlow> {
        return gson.fromJson(jsonArrayString, ClientInitFlowListType().type)
    }

    fun fetchFlows(
        onSuccess: ((List<ClientInitFlow>) -> Unit)?,
        onFailure: ((code: Int, message: String?) -> Unit)?
    ) {
        val isExternal = SessionManager.getInstance().permissions.isExternalUser
        if (!isExternal) {
            Log.w(TAG, "Current user is not an external client user")
            onFailure?.invoke(400, "Current user is not an external user.")
            return
        }
        val jsonArrayString =
            MepCoreManager.getInstance().userManager.currentGroup.clientInitFlowsJson
        if (jsonArrayString.isNullOrEmpty()) {
            onFailure?.invoke(400, "No client initiated flows.")
            return
        }
        try {
            val flows = parseFlows(jsonArrayString)
            // Flows with null or empty roles reach every user. Other flows pass only when at least
            // one role id matches. getRoleIds() runs only when onSuccess is set.
            onSuccess?.let { callback ->
                val roleIds = getRoleIds()
                callback(
                    flows.filter { flow ->
                        flow.roles.isNullOrEmpty() ||
                                roleIds.intersect(flow.roles.toSet())
                                    .run { isNotEmpty() }
                    })
            }
        } catch (e: JsonSyntaxException) {
            Log.e(TAG, "Failed to decode client init flows from json array", e)
            onFailure?.invoke(500, e.message)
        }
    }

    fun cleanup() {
        Log.d(TAG, "cleanup: ")
    }

    suspend fun fetchToken(domain: String, config: ClientInitFlow): String? {
        return suspendCancellableCoroutine { continuation ->
            val loginInteractor = LoginInteractorImpl()
            // A null shortUrl is looked up as an empty string.
            loginInteractor.lookupShortUrl(
                domain, config.shortUrl ?: "",
                ClientInitFlowCallback(continuation, this)
            )
        }
    }
}
