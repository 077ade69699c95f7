/*
 * Drives creating a workspace from a client init flow. refreshFlows pushes the fetched flow list
 * into flowsStateFlow. loadInitFlow fetches a view token, then subscribeInitFlow opens a new
 * binder and suspends until BinderListener resumes it with success or a CodedException. After
 * that, binderSettings exposes the loaded board, and hasFlows checks its workflow for variables.
 * refreshWorkspace copies the current config and extras into a new workspace and reports the
 * outcome through workspaceStateFlow, so config must be set first.
 */
package com.belrazo.mepsdk.dashboard.cif

import android.text.TextUtils
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.binder.BinderInteractor
import app.binder.BinderService
import app.binder.BinderWorkflowInteractor
import app.binder.ClientInitFlow
import app.binder.ClientInitFlowInteractor
import app.binder.ResultCallback2
import app.meet.client.MEPClientInternal
import com.belrazo.util.Log
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.model.Board
import app.model.WorkflowVariable
import app.update.CodedException
import templatecopy.TemplatesCopyClient

class CreateCIFViewModel : ViewModel() {
    private val repository = ClientInitFlowInteractor()

    // Current flow
    var config: ClientInitFlow? = null
    /**
     * Null until subscribeInitFlow has created a binder; it always reflects the most recently
     * created one.
     */
    val binderSettings: Board?
        get() = binder?.binderSettings

    private var binder: BinderService? = null
    /**
     * Passed as-is to createInitFlow, so callers fill it before calling refreshWorkspace.
     */
    val extras = mutableMapOf<String, String>()

    private val _flowsState = MutableStateFlow<FlowsState>(FlowsState.Loading)
    val flowsStateFlow = _flowsState.asStateFlow()
    private val _workspaceState = MutableStateFlow<WorkspaceState>(WorkspaceState.Idle)
    val workspaceStateFlow = _workspaceState.asStateFlow()

    fun refreshWorkspace() {
        // If config is null no request is made and the state stays Loading.
        _workspaceState.value = WorkspaceState.Loading
        config?.let {
            TemplatesCopyClient.createInitFlow(
                viewModelScope,
                it,
                extras,
                { workspaceId ->
                    _workspaceState.value = WorkspaceState.Success(workspaceId ?: "")
                },
                { errorCode, message ->
                    _workspaceState.value = WorkspaceState.Error(errorCode, message)
                })
        }
    }

    fun refreshFlows() {
        // The state moves to Idle, not Loading, while the fetch runs; a callback then replaces it
        // with Success or Error.
        _flowsState.value = FlowsState.Idle
        repository.fetchFlows(
            {
                _flowsState.value = FlowsState.Success(it)
            },
            { errorCode, message ->
                _flowsState.value = FlowsState.Error(errorCode, message)
            })
    }

    fun hasFlows(): Boolean {
        val workflow = binderSettings?.workflow ?: return false
        // Starts false, so if neither callback has run by the time it is read, hasFlows returns
        // false.
        val result = Ref.BooleanRef()
        val interactor = BinderWorkflowInteractor()
        interactor.init(workflow)
        interactor.retrieveWorkspaceVariables2(object : ResultCallback2<List<WorkflowVariable>> {

            override fun onResult(flows: List<WorkflowVariable>?) {
                // A null or empty list gives false; any variable gives true.
                result.element = flows.isNullOrEmpty().not()
            }

            override fun onError(errorCode: Int, message: String?) {
                result.element = false
            }

        })
        // The interactor is reset before the result is read, so only values set by callbacks that
        // already ran count.
        interactor.reset()
        return result.element
    }

    fun loadInitFlow(config: ClientInitFlow, onSuccess: (() -> Unit)?, onError: ((Int, String?) -> Unit)?) {
        viewModelScope.launch {
            try {
                val viewToken = repository.fetchToken(MEPClientInternal.getBaseDomain(), config)
                // TextUtils.isEmpty is true for null as well as "", so a null token also raises
                // 401 and the fallback below never applies.
                if (TextUtils.isEmpty(viewToken)) {
                    throw CodedException(401, "Invalid view token.")
                }
                val result = subscribeInitFlow(config, viewToken ?: "");
                if (result) {
                    onSuccess?.invoke()
                } else {
                    throw CodedException(500, "Failed to subscribe init flow.")
                }
            } catch (e: CodedException) {
                onError?.invoke(e.code, e.message)
            }
        }
    }

    // Suspends until the binder reports it is up to date or fails to load.
    private suspend fun subscribeInitFlow(config: ClientInitFlow, viewToken: String): Boolean =
        suspendCancellableCoroutine { cont ->
            binder?.disconnect()
            // The previous binder was disconnected just above, so only one binder is live at a
            // time.
            binder = BinderInteractor()
            binder?.apply {
                setBinderCallbacks(BinderListener(cont))
                // A null templateId is sent as an empty key.
                fetchDetailByKey(config.templateId ?: "", MEPClientInternal.getBaseDomain(), viewToken, null)
            }
        }

    override fun onCleared() {
        binder?.disconnect()
        binder = null
        repository.cleanup()
        super.onCleared()
    }

    class BinderListener(
        private val cont: CancellableContinuation<Boolean>
    ) : BinderService.BinderEventListener {

        /**
         * A completed load resumes with true even if onUpToDate never fires.
         */
        override fun onBinderLoaded() {
            Log.d("CreateCIFViewModel", "onBinderUpToDate: ")
            // Several callbacks can fire for one load, and resuming a continuation twice throws,
            // so each resume checks isActive.
            if (cont.isActive) {
                cont.resume(true)
            }
        }

        override fun onUpToDate(isUpToDate: Boolean) {
            Log.d("CreateCIFViewModel", "onBinderLoadSuccess: upToDate=$isUpToDate")
            // A false value does not resume, so the caller keeps waiting for another event.
            if (isUpToDate && cont.isActive) {
                cont.resume(true)
            }
        }

        override fun onUpToDateFailed(errorCode: Int, s: String?) {
            Log.d("CreateCIFViewModel", "onBinderLoadFailed: code=$errorCode, message=$s")
            if (cont.isActive) {
                // The exception is rethrown at the suspension point and reaches loadInitFlow's
                // catch block.
                cont.resumeWithException(CodedException(errorCode, s))
            }
        }

        override fun onLoadFailed(errorCode: Int, s: String?) {
            Log.d("CreateCIFViewModel", "onBinderLoadError: code=$errorCode, message=$s")
            if (cont.isActive) {
                cont.resumeWithException(CodedException(errorCode, s))
            }
        }
    }

}
