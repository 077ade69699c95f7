/*
 * Holds one workspace's editing and creation state for the UI and reports progress through two
 * LiveData resources. Creation runs three callback-based steps in order inside viewModelScope,
 * each wrapped as a suspending call: create the record, load its board, then add roles. Saving
 * goes through the controller installed by setBinder, so setBinder must run before saveWorkspace.
 * Every BinderInteractor made here is tracked so that onCleared can disconnect all of them.
 */
package app.workspace

import android.util.SparseArray
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.binder.BinderInteractor
import app.binder.BinderService
import app.binder.BinderWorkflowInteractor
import app.binder.ResultCallback2
import app.chatdata.Resource
import app.conversation.ConversationSettingsPresenter
import app.core.InteractorFactory
import app.image.BinderUtil
import app.model.Board
import app.model.UserBinder
import app.model.Workflow
import com.belrazo.util.Log
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class WorkspaceViewModel : ViewModel() {

    /**
     * Copied from the bound Board's dueDate in setBinder and sent with the save request.
     */
    var binderId: Long = 0

    private val repository = InteractorFactory.getInstance().notificationInteractor
    /**
     * Goes REQUESTING, then COMPLETED with true or FAILED with the error code and message.
     */
    val savingState = MutableLiveData<Resource<Boolean>>()
    /**
     * Goes REQUESTING, then COMPLETED with the created UserBinder or FAILED with the
     * WorkspaceException's code and message.
     */
    val createState = MutableLiveData<Resource<UserBinder?>>()

    private var binderObject: Board? = null
    private var controller: BinderService? = null
    private val workflowQueue: ConversationSettingsPresenter = ConversationSettingsPresenter()

    /**
     * Must be assigned before createBlankWorkspace, whose first log line reads it.
     */
    lateinit var inputName: String
    var description: String? = null
    /**
     * Only the values are used, in the order of their keys.
     */
    val roleNames: SparseArray<String> = SparseArray()
    /**
     * Collects each BinderInteractor created by setBinder and loadBinderAsync, including
     * controllers replaced by later setBinder calls.
     */
    private val activeControllers : MutableList<BinderService> = ArrayList()

    fun createBlankWorkspace() {
        Log.d(TAG, "createBlankWorkspace: title=$inputName, description=$description")
        createState.setValue(Resource(Resource.ResourceStatus.REQUESTING))
        viewModelScope.launch {
            try {
                val createWorkflow = createWorkflowAsync()
                // When the call returns null, loading and role creation are skipped and no further
                // state is posted.
                if (createWorkflow!=null) {
                    val binder = loadBinderAsync(createWorkflow)
                    // Role creation errors are swallowed inside addRolesAsync, so they never turn
                    // this result into FAILED.
                    addRolesAsync(binder.lastWorkflow)
                    createState.value = Resource(createWorkflow, Resource.ResourceStatus.COMPLETED)
                }
            } catch (exception: WorkspaceException) {
                Log.e(TAG, "createBlankWorkspace: ")
                createState.setValue(Resource(Resource.ResourceStatus.FAILED, exception.code, exception.message))
            }
        }
    }

    fun setBinder(binder: Board?) {
        binderObject = binder
        // Each call makes a new interactor, with no callbacks set, and it becomes the controller
        // used by saveWorkspace.
        BinderInteractor(binder).also { controller = it; activeControllers.add(it) }.setBinderCallbacks(null)
        binderId = binderObject?.dueDate ?: 0L
    }

    val binderTitle: String
        get() = binderObject?.description ?: ""

    val displayTitle2: String
        get() = BinderUtil.getDisplayTitle(this.binderObject)

    fun saveWorkspace(newName: String, newDescription: String?) {
        Log.d(TAG, "save: newName=$newName, newDescription=$newDescription")
        savingState.setValue(Resource(Resource.ResourceStatus.REQUESTING))
        // Without a prior setBinder the controller is null, nothing is sent and savingState
        // remains REQUESTING.
        controller?.updateLastSeen(
            newName,
            newDescription,
            binderId,
            object : ResultCallback2<Void> {
                override fun onResult(response: Void?) {
                    savingState.value = Resource(true, Resource.ResourceStatus.COMPLETED)
                }

                override fun onError(errorCode: Int, message: String?) {
                    savingState.value =
                        Resource(Resource.ResourceStatus.FAILED, errorCode, message)
                }
            })
    }

    override fun onCleared() {
        super.onCleared()
        //release all binder controllers.
        for (controller in activeControllers) {
            controller.disconnect()
        }
    }

    /**
     * Reads the same dueDate as binderId and falls back to 0 when no binder is set.
     */
    val binderVersion: Long
        get() = binderObject?.dueDate ?: 0

    /**
     * Suspends until findTransaction calls back; success resumes with the possibly null UserBinder
     * and an error throws a WorkspaceException to the caller.
     */
    private suspend fun createWorkflowAsync(): UserBinder? = suspendCancellableCoroutine { cont ->
        Log.d(TAG, "createWorkflow: ")
        repository.findTransaction(
            inputName, description,
            object : ResultCallback2<UserBinder?> {
                override fun onResult(response: UserBinder?) {
                    Log.d(TAG, "createWorkflow: success")
                    cont.resume(response, null)
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "createWorkflow: errorCode=$errorCode, message=$message")
                    cont.resumeWithException(WorkspaceException(errorCode,message))
                }

            })
    }

    /**
     * Resumes with a Board built from the new boardId on the first up-to-date event, and throws a
     * WorkspaceException on an up-to-date or load failure.
     */
    private suspend fun loadBinderAsync(userBinder: UserBinder): Board =suspendCancellableCoroutine { cont ->
        Log.d(TAG, "loadBinder: ")
        val controller = BinderInteractor()
        controller.setBinderCallbacks(object :BinderService.BinderEventListener{
            override fun onUpToDate(isUpToDate: Boolean) {
                cont.resume(Board(userBinder.boardId), null)
            }

            override fun onUpToDateFailed(errorCode: Int, errorString: String?) {
                cont.resumeWithException(WorkspaceException(errorCode,errorString))
            }

            override fun onLoadFailed(errorCode: Int, errorString: String?) {
                cont.resumeWithException(WorkspaceException(errorCode,errorString))
            }

            override fun onError2(errorCode: Int, errorString: String?) {
                super.onError2(errorCode, errorString)
            }


        })
        controller.loadContent(userBinder,null)
        // Tracking this controller lets onCleared disconnect it after the load.
        activeControllers.add(controller)
    }

    /**
     * Resumes with null on success and on error alike, so role failures are only logged; with no
     * role names it resumes at once without creating an interactor.
     */
    private suspend fun addRolesAsync(workflow: Workflow) = suspendCancellableCoroutine<Unit?> { cont ->
        Log.d(TAG, "addRoles: ")
        val roles = ArrayList<String>()
        // SparseArray keeps keys sorted, so with 5 mapped to "Owner" and 2 to "Viewer", index 0
        // yields "Viewer" and index 1 yields "Owner".
        for (index in 0 until roleNames.size()){
            val v = roleNames.valueAt(index)
            roles.add(v)
        }
        if (roles.isNotEmpty()) {
            val interactor = BinderWorkflowInteractor()
            interactor.init(workflow, null)
            interactor.createRoles(roles,object : ResultCallback2<Void>{
                override fun onResult(response: Void?) {
                    Log.d(TAG, "addRoles: success")
                    cont.resume(null, null)
                }
                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "addRoles: errorCode=$errorCode, message=$message")
                    cont.resume(null, null)
                }


            })
        }else {
            cont.resume(null, null)
        }
    }

    companion object {
        private const val TAG = "WorkspaceViewModel"
    }

}
