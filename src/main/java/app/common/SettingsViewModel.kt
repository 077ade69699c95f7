package app.common

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.binder.ResultCallback2
import app.binder.ServerApi
import app.model.SsoOption
import com.belrazo.util.Log
import datastore.SsoOptionStore
import kotlinx.coroutines.launch

/**
 * Holds the server's SSO option (which identity providers the login page offers) for the
 * onboarding and login pages.
 *
 * The last option saved in [store] is shown until [retrieveSsoOption] fetches a fresh one from
 * the server; the fresh one is saved back. Callers that need the fresh option wait for it with
 * [waitForSsoOption].
 */
class SettingsViewModel(
    application: Application,
    private val serverApi: ServerApi,
    private val store: SsoOptionStore
) : AndroidViewModel(application) {

    private val ssoOptionData = MutableLiveData<SsoOption>()
    private val waiters = mutableListOf<ResultCallback2<SsoOption>>()

    /** True once a retrieval from the server succeeded. */
    private var retrieved = false

    /** The option from the last successful retrieval, set before its live-data update is applied. */
    private var retrievedOption: SsoOption? = null

    /** Number of the retrieval in flight (0 = none); answers of older or cancelled ones are dropped. */
    private var pendingRequest = 0
    private var lastRequest = 0

    init {
        // The saved option is only a placeholder: a fresh answer from the server wins.
        viewModelScope.launch {
            try {
                store.readSSOOption().collect { saved ->
                    if (!retrieved) ssoOptionData.value = saved
                }
            } catch (e: Exception) {
                Log.w(TAG, "readSSOOption failed", e)
            }
        }
    }

    fun getSsoOptionLiveData(): LiveData<SsoOption> = ssoOptionData

    fun hasRetrievedSsoOption(): Boolean = retrieved

    /** Fetches the SSO option of the current server, unless a fetch is already in flight. */
    fun retrieveSsoOption() {
        if (pendingRequest != 0) {
            Log.d(TAG, "retrieveSsoOption: already in progress")
            return
        }
        val request = ++lastRequest
        pendingRequest = request
        Log.d(TAG, "retrieveSsoOption: request={}", request)
        serverApi.fetchSsoOption(null, object : ResultCallback2<SsoOption> {
            override fun onResult(option: SsoOption?) {
                if (pendingRequest != request) return
                pendingRequest = 0
                val result = option ?: SsoOption()
                retrievedOption = result
                retrieved = true
                ssoOptionData.postValue(result)
                viewModelScope.launch {
                    try {
                        store.saveSSOOption(result)
                    } catch (e: Exception) {
                        Log.w(TAG, "saveSSOOption failed", e)
                    }
                }
                takeWaiters().forEach { it.onResult(result) }
            }

            override fun onError(errorCode: Int, errorDescription: String?) {
                if (pendingRequest != request) return
                pendingRequest = 0
                Log.w(TAG, "retrieveSsoOption: errorCode={}, message={}", errorCode, errorDescription)
                takeWaiters().forEach { it.onError(errorCode, errorDescription) }
            }
        })
    }

    /**
     * Calls [callback] with the fresh SSO option: at once when it was already retrieved, else when
     * the retrieval in flight (started here if there is none) answers.
     */
    fun waitForSsoOption(callback: ResultCallback2<SsoOption>) {
        if (retrieved) {
            callback.onResult(retrievedOption ?: SsoOption())
            return
        }
        synchronized(waiters) { waiters.add(callback) }
        if (pendingRequest == 0) retrieveSsoOption()
    }

    /**
     * Forgets the retrieval in flight (the connection went away): its answer is ignored and the
     * callers waiting for it get an error.
     */
    fun cancelSsoRetrieval() {
        if (pendingRequest == 0) return
        Log.d(TAG, "cancelSsoRetrieval: request={}", pendingRequest)
        pendingRequest = 0
        takeWaiters().forEach { it.onError(ERROR_CANCELLED, "cancelled") }
    }

    override fun onCleared() {
        pendingRequest = 0
        synchronized(waiters) { waiters.clear() }
        super.onCleared()
    }

    private fun takeWaiters(): List<ResultCallback2<SsoOption>> = synchronized(waiters) {
        val copy = waiters.toList()
        waiters.clear()
        copy
    }

    companion object {
        private const val TAG = "SettingsViewModel"

        /** Error code the waiters get when the retrieval is cancelled. */
        const val ERROR_CANCELLED = -1
    }
}
