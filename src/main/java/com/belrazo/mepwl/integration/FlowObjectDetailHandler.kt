package com.belrazo.mepwl.integration

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import app.binder.BinderFeedsInteractor
import app.binder.BinderInteractor
import app.binder.ResultCallback2
import app.chat.ChatController
import app.core.InteractorFactory
import app.core.KeyedCache
import app.events3.Callback
import app.image.ActionQueue
import app.image.UniqueAction
import app.meet.client.MEPClient
import app.model.Activity2
import app.model.Board
import app.model.EntityBase
import app.model.Feed2
import app.model.SignatureFile
import app.model.Task2
import app.model.Transaction
import app.model.UserBinder
import app.overview.BinderLoadPresenter
import app.workspace.BaseWorkspaceActivity
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.util.Log

/**
 * feedSequence defaults to 0 and is passed to every openChat call; openFeed chooses the feed path
 * when the link carries no object; mCallback receives progress and result events.
 */
class FlowObjectDetailHandler(
    private val binderId: String,
    private val feedSequence: Long = 0,
    private val openFeed: Boolean = false,
    private val mCallback: BinderLinkHandler.HandlerCallback
) {
    /**
     * The in-flight object load; set in loadBaseObject and cleared again when it returns a result
     * or an error.
     */
    private var pendingLoad: BinderLoadPresenter? = null

    /**
     * Cleans up and drops the current presenter; does nothing when none is pending.
     */
    private fun clearPendingLoad() {
        pendingLoad?.cleanup()
        pendingLoad = null
    }

    private fun loadBaseObject(objSequence: String, type: String) {
        Log.i(TAG, "loadBaseObject: ")
        clearPendingLoad()

        // A non-numeric sequence falls back to opening the chat, since only emptiness is checked
        // by the caller.
        val seq: Long = objSequence.toLongOrNull() ?: return openChat()
        // Only three type strings pass through unchanged; any other, such as "page", becomes an
        // empty string that is still handed to the presenter.
        val objType: String = when {
            TextUtils.equals(type, "todo") -> "todo"
            TextUtils.equals(type, "signature") -> "signature"
            TextUtils.equals(type, "transaction") -> "transaction"
            else -> ""
        }
        // Each callback clears pendingLoad first, so the finished presenter is released before any
        // navigation starts.
        pendingLoad = BinderLoadPresenter(binderId, objType, seq, object : ResultCallback2<EntityBase?> {
            override fun onResult(obj: EntityBase?) {
                clearPendingLoad()
                if (obj == null) {
                    Log.w(TAG, "loadBaseObject: invalid base object!")
                    openChat()
                } else {
                    when {
                        obj is Task2 -> {
                            openTodo(obj, feedSequence)
                        }
                        obj is SignatureFile -> {
                            openSignature(obj, feedSequence)
                        }
                        obj is Transaction -> {
                            openTransaction(obj, feedSequence)
                        }
                        else -> {
                            // An unrecognised object falls back to opening the chat.
                            Log.w(TAG, "loadBaseObject: unknown base obj -> $obj")
                            openChat()
                        }
                    }
                }
            }

            // A load error opens the plain chat and does not report failure directly.
            override fun onError(errorCode: Int, errorMsg: String) {
                clearPendingLoad()
                openChat()
            }
        })
        // Starts the load only after the presenter has been stored in pendingLoad.
        pendingLoad?.loadBinder()
    }

    /**
     * Shows progress, fetches the binder, and picks one of three paths once it arrives.
     */
    private fun loadBinder(objSequence: String?, type: String?) {
        Log.i(TAG, "loadBinder: binderId=$binderId, objSequence=$objSequence, type=$type")
        mCallback.showProgress()
        InteractorFactory.getInstance().notificationInteractor.fetchBinderById(binderId, object : ResultCallback2<UserBinder> {
            override fun onResult(binder: UserBinder?) {
                if (binder == null) {
                    Log.w(TAG, "queryBinder: invalid binder!")
                    mCallback.hideProgress()
                    // A missing binder sends the user to the domain rather than reporting failure.
                    mCallback.onOpenDomain()
                    return
                }

                if (!TextUtils.isEmpty(objSequence) && !TextUtils.isEmpty(type)) {
                    loadBaseObject(objSequence!!, type!!)
                } else if (openFeed) {
                    // openFeed reports hideLoading and the result itself once the chat opens or
                    // fails.
                    openFeed()
                } else {
                    openChat()
                }
            }

            // A failed binder fetch ends the flow with onFailed.
            override fun onError(errorCode: Int, errorMsg: String?) {
                mCallback.hideProgress()
                mCallback.onFailed()
            }
        })
    }

    /**
     * Final step of the plain path: hides progress and reports onComplete or onFailed from the
     * chat open result.
     */
    private fun openChat() {
        Log.i(TAG, "openChat: binderId=$binderId, feedSequence=$feedSequence")
        MEPClient.openChat(binderId, feedSequence, object : Callback<Void> {
            override fun onSuccess(ret: Void?) {
                mCallback.hideProgress()
                mCallback.onComplete()
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                mCallback.hideProgress()
                mCallback.onFailed()
            }
        })
    }

    // Opens the chat, then runs the block once a chat or workspace activity is shown.
    private fun withActivity(block: (Activity) -> Unit) {
        // The result is reported once the chat opens or fails; the block runs only on success.
        MEPClient.openChat(binderId, feedSequence, object : Callback<Void> {
            // Completion is reported before the queued action runs, so the caller sees success
            // even if no matching activity ever becomes current.
            override fun onSuccess(ret: Void?) {
                mCallback.hideProgress()
                mCallback.onComplete()
                // canStart holds the action until a chat or workspace activity is available.
                ActionQueue.getInstance().enqueue(object : UniqueAction() {
                    override fun canStart(activity: Activity?): Boolean {
                        return activity is OpenChat.ChatActivity || activity is BaseWorkspaceActivity
                    }

                    @Override
                    override fun run(activity: Activity) {
                        // The type is checked again before the block receives the activity.
                        if (activity is OpenChat.ChatActivity || activity is BaseWorkspaceActivity) {
                            block(activity)
                        }
                    }
                });
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                mCallback.hideProgress()
                mCallback.onFailed()
            }
        })
    }

    /**
     * Attaches a feeds interactor to a Board built from binderId, asks for the page at
     * feedSequence, and navigates only when a returned feed has exactly that sequence. An error or
     * a missing match does nothing.
     */
    private fun openFeedInActivity(activity: Activity) {
        val binderFeedInteractor = BinderFeedsInteractor()
        val binder = Board(binderId)
        binderFeedInteractor.attach(binder, null)
        binderFeedInteractor.getFeedsByPagination(feedSequence, 1, 1, object : ResultCallback2<Collection<Feed2>> {
            override fun onResult(results: Collection<Feed2>) {
                // With feedSequence 42, a page that holds only sequence 41 causes no navigation.
                val feed = results.firstOrNull { x -> x.feedSequence == feedSequence }
                feed?.let { fd ->
                    Navigator.navigateToFlowFromFeed(activity, fd, false)
                }
            }

            override fun onError(errorCode: Int, errorMsg: String?) {}
        })
    }

    /**
     * Looks up the ChatController cached under the signature's objectId with the key
     * "ChatController". A missing controller is logged and nothing opens.
     */
    private fun openSignatureChat(signature: SignatureFile) {
        val cache = KeyedCache.getInstance()
        val controller: ChatController? = cache.get(signature.objectId, "ChatController") as? ChatController
        if (controller == null) {
            Log.w(TAG, "openSignature: invalid chat controller!")
        }
        controller?.openSignature2(signature.id)
    }

    private fun openTodoChat(todo: Task2) {
        val cache = KeyedCache.getInstance()
        val controller: ChatController? = cache.get(todo.objectId, "ChatController") as? ChatController
        if (controller == null) {
            Log.w(TAG, "openTodo: invalid chat controller!")
        }
        controller?.openTodo3(todo.sequence.toString())
    }

    /**
     * Public entry point. An empty binderId does nothing, and no callback fires.
     */
    fun load(objSequence: String?, type: String?) {
        if (!TextUtils.isEmpty(binderId)) {
            loadBinder(objSequence, type)
        }
    }

    /**
     * Once the activity is ready, feed navigation is posted to the main looper with a 500 ms
     * delay.
     */
    fun openFeed() {
        withActivity { activity ->
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({ openFeedInActivity(activity) }, 500)
        }
    }

    /**
     * Opens the chat, then after 500 ms on the main looper opens the signature through the cached
     * chat controller.
     */
    fun openSignature(signature: SignatureFile, sequence: Long) {
        withActivity { activity ->
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({ openSignatureChat(signature) }, 500)
        }
    }

    fun openTodo(todo: Task2, sequence: Long) {
        withActivity { activity ->
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({ openTodoChat(todo) }, 500)
        }
    }

    /**
     * Inside the activity, this fetches the binder named by the transaction's objectId (if any)
     * without a callback, then fetches the flow and navigates to it. Flow errors are ignored.
     */
    private fun openTransaction(transaction: Transaction, sequence: Long) {
        withActivity { activity ->
            val binderInteractor = BinderInteractor()
            binderInteractor.setBinderCallbacks(null)
            // This local binderId shadows the class field.
            val binderId = transaction.objectId
            if (binderId != null) {
                binderInteractor.fetchBinderById(binderId, null)
            }
            binderInteractor.fetchFlow(transaction, object : ResultCallback2<Activity2> {
                override fun onResult(flow: Activity2?) {
                    Navigator.navigateToFlowWithKeyboard(activity, flow, false)
                }

                override fun onError(errorCode: Int, errorMsg: String?) {}
            })
        }
    }

    companion object {
        private const val TAG = "FlowObjectDetailHandler"
    }
}
