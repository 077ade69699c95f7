/*
 * Drives a notifications list: as a repository listener it receives notification changes, keeps
 * only supported kinds through isSupportedType, fetches their binders and pushes the results into
 * the attached NotificationsView, while channel listener callbacks keep the teams list current.
 * Opening an item loads its binder, then opens a chat, and once a suitable activity is on screen a
 * queued action finishes the job, such as opening a to-do, signature or flow. setData must run
 * before attachView, which loads teams and only then registers with the notification manager.
 * bindScope must also be called first, because onItemsLoaded and onItemsCreated launch in that
 * scope and do nothing while it is null.
 */
package notifications

import parcel.ParcelUtils
import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.binder.BinderInteractor
import app.binder.ChannelInteractor
import app.binder.ResultCallback2
import app.binder.UserTeamsInteractorImpl
import app.chat.ChatController
import app.collab.MepCoreManager
import app.collab.RepositoryListener
import app.collab.UserNotificationManager
import app.common.MeetUtil
import app.core.InteractorFactory
import app.core.KeyedCache
import dialog.AlertDialogBuilder
import app.events3.Callback
import app.image.ActionQueue
import app.image.UniqueAction
import app.meet.client.MEPClient
import app.meet.client.MEPClientInternal
import app.model.Activity2
import app.model.EntityBase
import app.model.SignatureFile
import app.model.Task2
import app.model.Transaction
import app.model.UserBinder
import app.model.UserNotification
import app.model.UserRelation
import app.model.UserTeam
import app.model.WorkflowStep
import app.overview.BinderLoadPresenter
import app.workspace.BaseWorkspaceActivity
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class NotificationsPresenter2 : NotificationsPresenter, RepositoryListener<UserNotification>, ChannelInteractor.ChannelListener {

    /**
     * Shared filter used by onItemsLoaded, onItemsCreated and onItemsUpdated, so every list the
     * view receives, except deletions, has passed through it.
     */
    companion object NotificationFilter {
        fun isSupportedType(ntf: UserNotification): Boolean {
            // Service requests are rejected before the locKey is looked at, whatever their key.
            if (ntf.isServiceRequest) return false
            // Only the listed keys pass; BTOM passes conditionally and any other or unknown key
            // yields false.
            return when (ntf.locKey) {
                "GIM", "MBM", "SAM", "SHM", "BADM", "BARM", "BBDM", "BDAM",
                "GAMM", "GMGM", "MTOM", "SADM", "SBDM", "SDAM", "SPRM", "TADM",
                "TASM", "TBDM", "TDAM", "TPRM", "TRAM", "TREM", "TRPM", "BIRMM",
                "BORMM", "TRADM", "TRBDM", "TRPRM", "TRROM", "UCAIM", "UCASM" -> true
                "BTOM" -> {
                    // A BTOM notification passes only outside content libraries and workflow
                    // template folders, with a board type that is empty or exactly
                    // "BOARD_TYPE_WORKFLOW"; for example, any other non-empty board type makes it
                    // false even when both flags are false.
                    !ntf.isContentLibrary && !ntf.isWorkflowTemplateFolder && (ntf.boardType.isEmpty() || "BOARD_TYPE_WORKFLOW" == ntf.boardType)
                }
                else -> false
            }
        }
    }

    /**
     * Assigned in setData; attachView, onViewDetached, dismissAll, deleteNotification and
     * detachView throw UninitializedPropertyAccessException if called before that.
     */
    lateinit var mUserNotificationManager: UserNotificationManager
    /**
     * Created in setData, which also registers this presenter as its channel listener; detachView
     * clears it.
     */
    private lateinit var userTeamsInteractor: ChannelInteractor
    /**
     * Holds at most one in-flight binder load started by startEntityLoad; cancelPendingRequest
     * cleans it up and drops it.
     */
    private var pendingRequest: BinderLoadPresenter? = null
    /**
     * Set by attachView and nulled by destroy; every callback uses safe calls, so results arriving
     * after destroy reach no view.
     */
    var view: NotificationsView? = null
        private set
    /**
     * Stays null until bindScope; launches through it are skipped while it is null.
     */
    private var scope: CoroutineScope? = null
    /**
     * Replaced wholesale when attachView loads teams, then grown and shrunk by onChannelsAdded and
     * onChannelsRemoved; findTeam searches it for non-GMGM notifications.
     */
    val teams = mutableListOf<UserTeam>()

    /**
     * Nulling after cleanup makes a repeated call a no-op.
     */
    private fun cancelPendingRequest() {
        pendingRequest?.cleanup()
        pendingRequest = null
    }

    override fun findRelation(userId: String): UserRelation? {
        return MepCoreManager.getInstance().chatManager.getRelation(userId)
    }

    /**
     * Bridges the callback API into a coroutine: it resumes with the archived channel whose
     * groupId matches, or with null when none matches or the load fails.
     */
    private suspend fun findTeamFor(clientGroupId: String): UserTeam? = suspendCancellableCoroutine { cont ->
        UserTeamsInteractorImpl().loadArchivedChannels(object : ResultCallback2<Collection<UserTeam>> {
            override fun onResult(response: Collection<UserTeam>?) {
                val team = response?.find { it.groupId == clientGroupId }
                cont.resume(team, null)
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                 cont.resume(null, null)
            }
        })

    }

    /**
     * Resumes with whatever binders the fetch returned; on error the list is still empty, so
     * callers get an empty result instead of an exception.
     */
    private suspend fun loadBinders(ids: List<String>): List<UserBinder?> = suspendCancellableCoroutine { cont ->
        val binders = mutableListOf<UserBinder?>()
        MepCoreManager.getInstance().activityManager.fetchBinders(ids, object : ResultCallback2<Collection<UserBinder>> {
            override fun onResult(response: Collection<UserBinder>?) {
                response?.let { binders.addAll(it) }
                cont.resume(binders, null)
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                cont.resume(binders, null)
            }
        })
    }

    /**
     * Opens the board at sequence 0 and queues a non-cancelable dialog that runs only once a
     * BaseWorkspaceActivity is current; startEntityLoad uses it when a user board's item is
     * missing, and open failures are ignored.
     */
    private fun openBoardById(binderId: String) {
        MEPClient.openChat(binderId, 0L, object : Callback<Void> {
            override fun onSuccess(result: Void?) {
                ActionQueue.getInstance().enqueue(object : UniqueAction() {
                    override fun canStart(activity: Activity): Boolean = activity is BaseWorkspaceActivity

                    override fun run(activity: Activity) {
                        if (activity is BaseWorkspaceActivity) {
                            AlertDialogBuilder(activity)
                                    .setTitle(activity.getString(R.string.Step_was_removed))
                                    .setMessage(R.string.Step_was_removed_msg)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.Dismiss, null)
                                    .show()
                        }
                    }
                })
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
            }
        })
    }

    private fun startEntityLoad(entity: EntityBase, notification: UserNotification, isUserBoard: Boolean) {
        // Cancelling first means a slower earlier load cannot open a second item after this one.
        cancelPendingRequest()

        val sequence: Long
        val conversationId: String
        when (entity) {
            is Task2 -> {
                sequence = notification.todoSequence
                conversationId = "todo"
            }

            is SignatureFile -> {
                sequence = notification.signatureSequence
                conversationId = "signature"
            }

            is Transaction -> {
                sequence = notification.transactionSequence
                conversationId = "transaction"
            }

            else -> {
                sequence = 0L
                conversationId = ""
            }
        }

        pendingRequest = BinderLoadPresenter(notification.boardId, conversationId, sequence, object : ResultCallback2<EntityBase> {
            override fun onResult(feed: EntityBase?) {
                // The request is cleared before any screen opens, so a new startEntityLoad from
                // the opened screen starts clean.
                cancelPendingRequest()
                // User boards always open at feed sequence 0; other boards open at the
                // notification's own feedSequence.
                val feedSequence = if (isUserBoard) 0L else notification.feedSequence
                if (feed != null) {
                    // Entity types other than the three handled open nothing, though the floating
                    // view is still hidden.
                    when (entity) {
                        is Task2 -> openTodo(entity, feedSequence)
                        is SignatureFile -> openSignature(entity, feedSequence)
                        is Transaction -> openTransaction(entity, feedSequence, isUserBoard)
                    }
                    view?.hideFloatingView()
                } else {
                    view?.hideFloatingView()
                    // When the item is gone, a user board falls back to opening the board itself
                    // with the removed-step dialog; any other board shows the no-longer-exists
                    // error.
                    if (isUserBoard) {
                        openBoardById(notification.boardId)
                    } else {
                        view?.showNoLongerExistsError(notification)
                    }
                }
            }

            override fun onError(errorCode: Int, errorMsg: String) {
                cancelPendingRequest()
                // The retry flag is true only when the error code equals 3000.
                view?.showBaseObjectRetry(entity, notification, errorCode == 3000)
            }
        })
        // The non-null assertion holds because pendingRequest was assigned just above on the same
        // thread.
        pendingRequest!!.loadBinder()
    }

    /**
     * After the chat opens, the queued action waits for a chat or workspace activity, fetches the
     * binder and then the transaction's flow, and hands the resulting Activity2 to
     * view.openBinder; every error path here is silent.
     */
    fun openTransaction(transaction: Transaction, sequence: Long, isWorkflow: Boolean) {
        MEPClient.openChat(transaction.objectId, sequence, object : Callback<Void>{
            override fun onSuccess(result: Void?) {
                ActionQueue.getInstance().enqueue(object : UniqueAction() {
                    override fun canStart(activity: Activity): Boolean = activity is OpenChat.ChatActivity || activity is BaseWorkspaceActivity

                    override fun run(activity: Activity) {
                        if (activity is OpenChat.ChatActivity || activity is BaseWorkspaceActivity) {
                            val bi: BinderInteractor = BinderInteractor()
                            bi.setBinderCallbacks(null)
                            transaction.objectId?.let {
                                bi.fetchBinderById(it, null)
                            }
                            bi.fetchFlow(transaction, object : ResultCallback2<Activity2> {
                                override fun onResult(response: Activity2?) {
                                    response?.let { view?.openBinder(it) }
                                }

                                override fun onError(errorCode: Int, errorMsg: String?) {
                                }
                            })
                        }
                    }
                })
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
            }
        })
    }

    /**
     * A meet opens only when the fetched binder has a session flagged isMyself2; recurring meets
     * are first resolved to their first occurrence, and every other outcome shows the
     * no-longer-exists error.
     */
    override fun openNotification(userNotification: UserNotification) {
        val notificationInteractor = InteractorFactory.getInstance().notificationInteractor
        notificationInteractor.fetchBinderForNotification(userNotification.sessionKey, userNotification.boardId, null, false, object : ResultCallback2<UserBinder> {
            override fun onResult(response: UserBinder?) {
                view?.hideFloatingView()
                // Comparing with true treats a null session list the same as having no matching
                // session.
                if (response != null && response.getSessions()?.any { it.isMyself2 } == true) {
                    if (response.isRecurringMeet) {
                        MeetUtil.findFirstOccurrence(response, object : ResultCallback2<Collection<UserBinder>?> {
                            override fun onResult(response: Collection<UserBinder>?) {
                                val binder = response?.firstOrNull()
                                if (binder != null) {
                                    view?.openMeet(binder)
                                } else {
                                    view?.showNoLongerExistsError(userNotification)
                                }
                            }

                            override fun onError(errorCode: Int, errorMsg: String?) {
                                view?.showNoLongerExistsError(userNotification)
                            }
                        })
                    } else {
                        view?.openMeet(response)
                    }
                } else {
                    view?.showNoLongerExistsError(userNotification)
                }
            }

            override fun onError(errorCode: Int, errorMsg: String) {
                view?.hideFloatingView()
                view?.showNoLongerExistsError(userNotification)
            }
        })
    }

    /**
     * Updates go straight to the view after filtering, without fetching binders.
     */
    override fun onItemsUpdated(items: Collection<UserNotification>) {
        view?.updateNotifications(items.filter { isSupportedType(it) })
    }

    /**
     * The floating view stays up until notifications load; the listener is registered on both
     * success and error, so notifications still arrive when loading teams fails.
     */
    override fun attachView(view: NotificationsView?) {
        this.view = view
        view?.ensureFloatView()
        userTeamsInteractor.loadBoards(object : ResultCallback2<Collection<UserTeam>> {
            override fun onResult(response: Collection<UserTeam>?) {
                // Clearing before adding means a repeated attachView replaces the teams instead of
                // duplicating them.
                teams.clear()
                if (response != null) {
                    teams.addAll(response)
                }
                mUserNotificationManager.addListener(this@NotificationsPresenter2)
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                mUserNotificationManager.addListener(this@NotificationsPresenter2)
            }
        })
    }

    /**
     * Loads the binders of the filtered notifications, drops nulls and replaces the whole list;
     * the floating view shown in attachView is hidden only here.
     */
    override fun onItemsLoaded(items: Collection<UserNotification>) {
        scope?.launch {
            val notifications = items.filter { isSupportedType(it) }
            val binderIds = notifications.map { it.boardId }
            val binders = loadBinders(binderIds)
            view?.hideFloatingView()
            view?.replaceNotifications(notifications.toMutableList(), binders.filterNotNull().toMutableList())
        }
    }

    /**
     * Records an access time with the manager each time the view detaches.
     */
    override fun onViewDetached() {
        mUserNotificationManager.updateAccessTime()
    }

    override fun findTeam(notification: UserNotification, scope: CoroutineScope): UserTeam? {
        if (notification.locKey == "GMGM") {
            var team: UserTeam? = null
            scope.launch {
                // findTeamFor searches archived channels for the notification's groupId.
                team = findTeamFor(notification.groupId)
            }
            return team
        } else {
            // Any other key is matched by groupId against the cached teams, giving null when no
            // team matches.
            return teams.find { notification.groupId == it.groupId }
        }
    }


    /**
     * The manager and interactor are assigned here. attachView and detachView use these lateinit
     * fields, so they must run after setData.
     */
    override fun setData(data: Nothing?) {
        mUserNotificationManager = MepCoreManager.getInstance().userNotificationManager
        userTeamsInteractor = UserTeamsInteractorImpl()
        // Registration here routes later channel additions and removals into teams.
        userTeamsInteractor.addListener(this)
    }

    /**
     * Mirrors onItemsLoaded but appends the new notifications and leaves the floating view alone.
     */
    override fun onItemsCreated(items: Collection<UserNotification>) {
        scope?.launch {
            val notifications = items.filter { isSupportedType(it) }
            val binderIds = notifications.map { it.boardId }
            val binders = loadBinders(binderIds)
            view?.addNotifications(notifications.toMutableList(), binders.filterNotNull().toMutableList())
        }
    }

    /**
     * After the chat opens and a chat or workspace activity is current, the signature is opened
     * through the ChatController cached under the signature's objectId and key "ChatController".
     */
    fun openSignature(signature: SignatureFile, sequence: Long) {
        MEPClient.openChat(signature.objectId, sequence, object : Callback<Void>{
            override fun onSuccess(result: Void?) {
                ActionQueue.getInstance().enqueue(object : UniqueAction() {
                    override fun canStart(activity: Activity): Boolean = activity is OpenChat.ChatActivity || activity is BaseWorkspaceActivity

                    override fun run(activity: Activity) {
                        if (activity is OpenChat.ChatActivity || activity is BaseWorkspaceActivity) {
                            // The lookup runs 500 ms later on the main thread; a missing
                            // controller only logs a warning and nothing opens.
                            Handler(Looper.getMainLooper()).postDelayed({
                                val chatController = KeyedCache.getInstance().get(signature.objectId, "ChatController") as? ChatController
                                if (chatController == null) {
                                    Log.w("NotificationsPresenter", "openSignature: invalid chat controller!")
                                }
                                chatController?.openSignature2(signature.id)
                            }, 500L)
                        }
                    }
                })
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
            }
        })
    }

    /**
     * A null notification does nothing; otherwise its binder is loaded, a non-null object goes
     * through startEntityLoad using the binder's isUserBoard, and a null object just opens the
     * board at sequence 0.
     */
    override fun openBaseObject(baseObject: EntityBase?, userNotification: UserNotification?) {
        if (userNotification == null) return
        view?.ensureFloatView()
        MepCoreManager.getInstance().activityManager.loadBinder(userNotification.boardId, object : ResultCallback2<UserBinder> {
            override fun onResult(response: UserBinder?) {
                if (response == null){
                    view?.hideFloatingView()
                    view?.showNoLongerExistsError(userNotification)
                } else {
                    if (baseObject != null) {
                        startEntityLoad(baseObject, userNotification, response.isUserBoard)
                    } else {
                        view?.hideFloatingView()
                        MEPClient.openChat(userNotification.boardId, 0L, null)
                    }
                }
            }
            override fun onError(errorCode: Int, errorMsg: String?) {
                view?.hideFloatingView()
                view?.showBaseObjectRetry(baseObject, userNotification, errorCode == 3000)
            }
        })
    }

    /**
     * Deletions are forwarded unfiltered, so the view may be asked to remove items it never
     * showed.
     */
    override fun onItemsDeleted(items: Collection<UserNotification>) {
        view?.removeNotifications(items.toList())
    }

    /**
     * Added teams are appended without a duplicate check, so a team reported twice appears twice.
     */
    override fun onChannelsAdded(channels: Collection<UserTeam>?) {
        channels?.let { teams.addAll(it) }
    }

    /**
     * Dismisses everything older than the current time; success leaves the view alone and errors
     * report a flag that is true only for code 3000.
     */
    override fun dismissAll() {
        mUserNotificationManager.dismissNotificationsBefore(System.currentTimeMillis(), object : app.binder.Callback<Void> {
            override fun onResult(response: Void?) {
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                view?.showError(errorCode == 3000)
            }
        })
    }

    /**
     * Updated channels are only logged; teams keeps its old entries.
     */
    override fun onChannelsUpdated(channels: Collection<UserTeam>?) {
       Log.d("NotificationsPresenter", "onTeamsUpdated")
    }

    /**
     * Works like openSignature, but asks the controller to open the to-do by its sequence number
     * converted to a string.
     */
    fun openTodo(todo: Task2, sequence: Long) {
        MEPClient.openChat(todo.objectId, sequence, object : Callback<Void>{
            override fun onSuccess(result: Void?) {
                ActionQueue.getInstance().enqueue(object : UniqueAction() {
                    override fun canStart(activity: Activity): Boolean = activity is OpenChat.ChatActivity || activity is BaseWorkspaceActivity

                    override fun run(activity: Activity) {
                        if (activity is OpenChat.ChatActivity || activity is BaseWorkspaceActivity) {
                            Handler(Looper.getMainLooper()).postDelayed({
                                val chatController = KeyedCache.getInstance().get(todo.objectId, "ChatController") as? ChatController
                                if (chatController == null) {
                                    Log.w("NotificationsPresenter", "openTodo: invalid chat controller!")
                                }
                                chatController?.openTodo3(todo.sequence.toString())
                            }, 500L)
                        }
                    }
                })
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
            }
        })
    }


    /**
     * Must be called before notification loads or creations are processed.
     */
    override fun bindScope(scope: CoroutineScope) {
        this.scope = scope
    }

    /**
     * Success triggers no view change here; failure offers a retry, flagged true only for code
     * 3000.
     */
    override fun deleteNotification(userNotification: UserNotification) {
        mUserNotificationManager.dismissNotification(userNotification, object : app.binder.Callback<Void> {
            override fun onResult(response: Void?) {
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                view?.showNotificationRetry(userNotification, errorCode == 3000)
            }
        })
    }

    /**
     * Once the binder loads, the chat opens at sequence 0 with a Bundle holding the step, copied
     * into a WorkflowStepVO and wrapped under the key "WorkflowStepVO".
     */
    override fun openWorkflowStep(workflowStep: WorkflowStep, userNotification: UserNotification?) {
        if (userNotification == null) return
        view?.ensureFloatView()
        MepCoreManager.getInstance().activityManager.loadBinder(userNotification.boardId, object : ResultCallback2<UserBinder> {
            override fun onResult(response: UserBinder?) {
                if (response == null){
                    view?.hideFloatingView()
                    view?.showNoLongerExistsError(userNotification)
                } else {
                    view?.hideFloatingView()
                    val data = Bundle()
                    val binderID = userNotification.boardId
                    val workflowStepVO = WorkflowStepVO()
                    workflowStepVO.copyFrom(workflowStep)
                    data.putParcelable("WorkflowStepVO", ParcelUtils.wrap(workflowStepVO))
                    MEPClientInternal.openChat(binderID, 0L, data, null)
                }
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                view?.hideFloatingView()
                view?.showBaseObjectRetry(workflowStep, userNotification, errorCode == 3000)
            }
        })
    }

    /**
     * Removal works by equality, so only teams equal to the reported ones leave the list.
     */
    override fun onChannelsRemoved(channels: Collection<UserTeam>?) {
        channels?.let { teams.removeAll(it) }
    }

    /**
     * The view reference is kept here; only destroy nulls it, so callbacks already in flight can
     * still reach the view.
     */
    override fun detachView() {
        mUserNotificationManager.removeListener(this)
        userTeamsInteractor.clear()
    }

    /**
     * Pending callbacks still run after this, but their safe calls on view then do nothing.
     */
    override fun destroy() {
        view = null
    }
}
