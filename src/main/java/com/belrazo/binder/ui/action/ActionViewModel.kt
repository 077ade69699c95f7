package com.belrazo.binder.ui.action

import android.text.TextUtils
import app.binder.BinderFileFolderInteractorImpl
import app.binder.BinderFileFolderService
import app.binder.BinderInteractor
import app.binder.BinderService
import app.binder.BinderWorkflowInteractor
import app.binder.ResultCallback2
import app.core.InteractorFactory
import app.events2.ActionRequest
import app.image.FileListUtils
import app.livechat.MEPClientDelegate
import app.model.Board
import app.model.File2
import app.model.Folder
import app.model.UserBinder
import app.model.Workflow
import app.model.WorkflowMilestone
import app.model.WorkflowStep
import app.model.toStep
import com.belrazo.binder.ui.flow.step.StepCache
import com.belrazo.util.Log
import flow.Attachment
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref
import org.greenrobot.eventbus.EventBus

class ActionViewModel: BinderService.BinderChatListener, BinderService.BinderTransferListener,
        BinderFileFolderService.BinderFolderResultListener, BinderFileFolderService.BinderFolderListener{

    /**
     * Orders steps by orderNumber ascending; compareValues sorts a null orderNumber before any
     * non-null one.
     */
    class WeightOrderComparator : Comparator<WorkflowStep> {
        override fun compare(o1: WorkflowStep, o2: WorkflowStep): Int {
            return compareValues(o1.orderNumber, o2.orderNumber)
        }
    }

    class SyncLocalBoardListener(val board: Board, val viewModel: ActionViewModel) : ResultCallback2<String> {
        override fun onResult(response: String?) {
            Log.d(TAG, "syncLocalBoard: success")
            val transactionManager = InteractorFactory.getInstance().notificationInteractor
            // Throws if the sync reports success with a null response, since the transaction id is
            // required.
            transactionManager.fetchTransaction(response!!, object : ResultCallback2<UserBinder> {
                override fun onResult(userBinder: UserBinder) {
                    Log.i(TAG, "queryBinder: success==$userBinder")
                    // The event carries the board's objectId from before the reassignment below,
                    // so listeners can map the old id to the new binder.
                    val actionRequest = ActionRequest(ActionRequest.ActionType.CREATE_ACTION_OBJ, board.objectId, userBinder)
                    EventBus.getDefault().post(actionRequest)
                    // Must come after the event is posted, because it overwrites the id the event
                    // reports as the source.
                    board.objectId = userBinder.boardId
                    // Commit runs only after the board points at the fetched binder.
                    viewModel.commit()
                }

                override fun onError(errorCode: Int, message: String) {
                    Log.e(TAG, "queryBinder: errorCode=$errorCode, message=$message")
                }
            })
        }

        override fun onError(errorCode: Int, msg: String?) {
            Log.e(TAG, "syncLocalBoard: errorCode=$errorCode, message=$msg")
            // On sync failure the commit state goes to FAILED and the error is published; no
            // transaction is fetched.
            viewModel.commitState.p(ActionStatus.FAILED)
            viewModel.fileErrorEvent.p(ActionCommitError(errorCode, msg))
        }
    }

    class BinderUpdateListener(val binderInteractor: BinderInteractor,
                               val board: Board,
                               val replyToSender: Boolean,
                               val fileList: List<File2>,
                               val dstBinderId: String?,
                               val dstFolder: Folder?,
                               val fileNames: List<String>,
                               val isDraft: Boolean,
                               val isSafe: Boolean,
                               val callback: ResultCallback2<MutableList<File2>>?) : BinderService.BinderEventListener {

        /**
         * Both failure paths pass the error to the optional callback, and no copy is tried.
         */
        override fun onUpToDateFailed(errorCode: Int, msg: String?) {
            callback?.onError(errorCode, msg)
        }

        override fun onUpToDate(upToDate: Boolean) {
            // The trailing block runs once copying finishes and releases the interactor that
            // loaded the binder.
            copyFilesAction(board, replyToSender, fileList, dstBinderId, dstFolder, fileNames, isDraft, isSafe, callback) {
                // disconnect binder interactor
                binderInteractor.disconnect()
            }
        }

        override fun onError2(errorCode: Int, msg: String?) {
            callback?.onError(errorCode, msg)
        }

    }

    class BinderLoadListener(val viewModel: ActionViewModel, val userBinder: UserBinder?) : BinderService.BinderEventListener {

        override fun onUpToDate(upToDate: Boolean) {
            Log.d(TAG, "onBinderLoadSuccess: ")
            // Throws if this listener was built with a null userBinder; tempBinder takes its id
            // before any service is bound to it.
            viewModel.tempBinder.objectId = userBinder!!.id
            viewModel.binderService = InteractorFactory.getInstance().chatInteractor
            viewModel.binderService!!.apply {
                // Any transfer still pending on tempBinder is cancelled before the listeners are
                // set.
                cancelTransfer(viewModel.tempBinder)
                setChatListener(viewModel)
                setTransferListener(viewModel.destBinder, MEPClientDelegate.getGeotagCustomListener())
            }
            viewModel.uploadService = BinderFileFolderInteractorImpl()
            // subscribe subFiles list callback
            viewModel.uploadService!!.apply {
                subscribe(viewModel.tempBinder, viewModel, null)

                // Called only for its side effect on the subscribed folder listing; the result is
                // ignored.
                listFiles(null, object : ResultCallback2<List<File2>> {
                    override fun onResult(existingFiles: List<File2>?) {
                        // the listed files are not used here
                    }

                    override fun onError(errorCode: Int, message: String) {
                        Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message)

                    }
                })
            }
            // A pending destination binder id is handled once and then cleared, so a later load
            // does not handle it again.
            viewModel.destBinderId?.let {
                val file = File2()
                file.id = it
                file.setObjectId(viewModel.destBinder?.objectId ?: "")
                // A session state of 200 takes the attach path; any other state copies the file
                // into tempBinder.
                if(viewModel.sessionState.value == 200) {
                    viewModel.addAttachmentFrom(file)
                } else {
                    viewModel.copyFiles(viewModel.destBinder?.objectId ?: "", listOf(file), null, viewModel.tempBinder.objectId, null)
                }
            }
            viewModel.destBinderId = null

            // Get cached flow step
            if (viewModel.pendingStep != null) {
                viewModel.orderNumber = StepCache.instance?.orderNumber ?: 0.toFloat()
                viewModel.templateFlow = StepCache.instance?.templateFlow
                viewModel.cachedStep = StepCache.instance?.cachedStep
                viewModel.cachedOrderIndex = StepCache.instance?.cachedOrderIndex
                Log.d(TAG, "onBinderLoadSuccess: cachedStepOrder=${viewModel.orderNumber}, " +
                        "cachedFlow=${viewModel.templateFlow}, cachedNextStep=${viewModel.cachedStep}")
            }

            Log.d(TAG, "onBinderLoadSuccess: actionTemplate=${viewModel.pendingInvitee}")
            // Runs last, after the services, the destination handling and the cached step values
            // are all set.
            viewModel.commitTemplate()
        }

    }

    class CreateImageFileListener(val viewModel: ActionViewModel, val fileInfo: Attachment) : ResultCallback2<File2> {
        override fun onResult(response: File2?) {
            Log.d(TAG, "createImageFile() onCompleted")
            // file creation success, add to uploaded files
            viewModel.uploadedFiles[fileInfo.uuid] = response!!

            // update file model
            viewModel.updatedFileEvents.p(fileInfo)
            viewModel.onFileAttached(response)
        }

        override fun onError(errorCode: Int, message: String) {
            Log.e(TAG, "createImageFile() onError, errorCode={}, message={}", errorCode, message)
            // Errors are recorded against the attachment so the matching item can show its
            // failure.
            viewModel.recordFileErrorFrom(fileInfo, CodedError(errorCode, message))
        }

    }

    class GenerateViewTokenListener(val cont: Continuation<String?>) : ResultCallback2<String> {
        override fun onResult(response: String) {
            Log.d(TAG, "generateViewToken: viewToken=$response")
            cont.resumeWith(Result.success(response))
        }

        override fun onError(errorCode: Int, msg: String?) {
            Log.d(TAG, "generateViewToken: errorCode=$errorCode, message=$msg")
            // A failed token request resumes with null instead of an exception, so the suspended
            // caller must treat null as failure.
            cont.resumeWith(Result.success(null))
        }
    }

    class CreateWorkflowListener(val cont: Continuation<Workflow?>) : ResultCallback2<Workflow?> {
        override fun onResult(workflow: Workflow?) {
            cont.resumeWith(Result.success(workflow))
        }

        override fun onError(errorCode: Int, msg: String?) {
            Log.d(TAG, "createWorkflow: errorCode=$errorCode, message=$msg")
            // Failure resumes with null instead of throwing, so callers test the returned Workflow
            // for null.
            cont.resumeWith(Result.success(null))
        }
    }

    class AddFlowStepListener(val workflowInteractor: BinderWorkflowInteractor,
                              val nearestMilestone: Ref.ObjectRef<WorkflowMilestone?>,
                              val workflow: Workflow,
                              val step: WorkflowStep,
                              val cont: Continuation<Boolean>,
                              val viewModel: ActionViewModel) :
            ResultCallback2<Void?> {
        override fun onResult(response: Void?) {
            Log.d(TAG, "addFlowStep: success")
            // A merged list of steps and milestones (as steps), built only for the log line below.
            val stepsAfterAdded = ArrayList<WorkflowStep>()
            stepsAfterAdded.addAll(workflowInteractor.steps)

            stepsAfterAdded.addAll(workflowInteractor.milestones.map { it.toStep() })
            // Sorted by orderNumber ascending, then by sequence descending when order numbers tie.
            Log.d(TAG, "addFlowStep: stepsAfterAdded=${stepsAfterAdded.sortedWith(WeightOrderComparator().thenByDescending { it.sequence })}, " +
                    "nearestMilestone=${nearestMilestone.element}")

            // If flow is completed, or it is newly created, reopen it upon step addition
            if (workflow.status == 20 || TextUtils.isEmpty(step.workflow)) {
                Log.d(TAG, "addFlowStep: flow is completed/newly created, reopen it.")
                // Reopens the flow by setting status 10; the continuation resumes only after this
                // update reports back, so a caller never sees true before the flow is reopened.
                workflowInteractor.updateFlowStatus(10, {
                    Log.d(TAG, "updateFlowStatus: success")
                    viewModel.finishCommitFrom()
                    cont.resumeWith(Result.success(true))
                }, { errorCode, msg ->
                    Log.e(TAG, "updateFlowStatus: errorCode=${errorCode}, message=${msg}")
                    viewModel.notifyFailure(errorCode, msg)
                    cont.resumeWith(Result.success(false))
                })
            } else {
                viewModel.finishCommitFrom()
                cont.resumeWith(Result.success(true))
            }
        }

        /**
         * Resumes with false after notifying the view model, so the coroutine is not left
         * suspended on failure.
         */
        override fun onError(errorCode: Int, message: String?) {
            Log.e(TAG, "addFlowStep: errorCode=$errorCode, message=$message")
            viewModel.notifyFailure(errorCode, message)
            cont.resumeWith(Result.success(false))
        }
    }

    class InviteTeamsListener(val cont: Continuation<Boolean>):
        ResultCallback2<Void?> {
        override fun onResult(response: Void?) {
            Log.d(TAG, "inviteTeams: success")
            cont.resumeWith(Result.success(true))
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.e(TAG, "inviteTeams: errorCode=$errorCode, message=$message")
            cont.resumeWith(Result.success(false))
        }
    }

    class InviteAssigneesListener(val cont: Continuation<Boolean>):
            ResultCallback2<Void?> {
        override fun onResult(response: Void?) {
            Log.d(TAG, "inviteAssignees: success")
            cont.resumeWith(Result.success(true))
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.e(TAG, "inviteAssignees: errorCode=$errorCode, message=$message")
            cont.resumeWith(Result.success(false))
        }
    }

    class InviteIndividualsListener(val cont: Continuation<Boolean>): ResultCallback2<Void?> {
        override fun onResult(response: Void?) {
            Log.d(TAG, "inviteTeamMembersAsIndividual: success")
            cont.resumeWith(Result.success(true))
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.e(TAG, "inviteTeamMembersAsIndividual: errorCode=$errorCode, message=$message")
            cont.resumeWith(Result.success(false))
        }
    }

    class DeleteBinderListener : ResultCallback2<Void?> {
        override fun onResult(response: Void?) {
            // Deletion results are only logged and nothing is waiting on them.
            Log.d(TAG, "deleteBinder: success")
        }

        override fun onError(errorCode: Int, msg: String?) {
            Log.d(TAG, "deleteBinder: errorCode=$errorCode, message=$msg")
        }

    }

    class SubFilesPathListener(private val callback: ResultCallback2<String?>, private val targetId: String?): ResultCallback2<List<File2?>?> {
        override fun onResult(files: List<File2?>?) {
            val path = FileListUtils.getFilePath(targetId, files)
            callback.onResult(path)
        }

        override fun onError(errorCode: Int, message: String) {
            Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message)
            // A listing error is passed on as a null path, not an error, so callers get a single
            // result channel.
            callback.onResult(null)
        }
    }

    companion object {
        private const val TAG = "ActionViewModel"
    }
}
