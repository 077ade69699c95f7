/*
 * Runs magic-link flows for anonymous users: opening a workspace from a view token, signing up or
 * logging in from stored URIs, opening a single action in a binder, and closing the anonymous
 * workspace. Callback-based SDK calls are wrapped in suspendCoroutine helpers, so doSignUp and
 * openWorkspaceWithViewToken can run them one after another inside MainScope coroutines. Three
 * maps of shared state live for the life of the process: subscribed interactors by binder id, and
 * signup and login URIs by binder id. closeWorkspaceForAnonymous clears the URI maps, and
 * unsubscribeBinderForAnonymous disconnects and clears the interactors. Results reach callers
 * through lambdas or the application's URI handler.
 */
package app.workspace

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import app.binder.BinderInteractor
import app.binder.BinderService
import app.binder.LoginInteractorImpl
import app.binder.MyProfileInteractorImpl
import app.binder.ResultCallback2
import app.binder.ViewTokenInteractor
import app.binder.ViewTokenInteractorImpl
import app.chat.ChatController
import app.collab.MepCoreManager
import app.core.InteractorFactory
import app.core.KeyedCache
import app.core2.ApplicationDelegate
import app.meet.client.MEPClient
import app.meet.client.MEPClientInternal
import app.model.AccountEntity as Account
import app.model.Activity2
import app.model.BizGroupMember
import app.model.Board
import app.model.BoardUserGroup
import app.model.EntityBase
import app.model.GroupObject
import app.model.SignatureFile
import app.model.Task2
import app.model.Transaction
import app.model.UserBinder
import app.task.DeviceHelper
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.util.Log
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Singleton object, so the maps below are shared by every caller and keep their entries until one
 * of the clearing methods runs.
 */
object MagicLinkUtils {

// Binder interactors subscribed for anonymous users, keyed by binder id
private val interactors: MutableMap<String, BinderService> = LinkedHashMap<String, BinderService>()
/**
 * Keys are nullable, so a null binderId is a valid key. Storing a second URI for the same id
 * replaces the first one.
 */
private val signupUris: MutableMap<String?, Uri?> = LinkedHashMap()
private val loginUris: MutableMap<String?, Uri?> = LinkedHashMap()

/**
 * Entries written here are read back by getSignupUri and removed only by
 * closeWorkspaceForAnonymous.
 */
@JvmStatic
fun storeSignupUri(binderId: String?, signupUri: Uri?) {
    Log.d("MagicLinkUtils", "storeSignupUri: binderId=$binderId, signupUri=$signupUri")
    signupUris[binderId] = signupUri
}

@JvmStatic
fun getSignupUri(binderId: String?): Uri? {
    Log.d("MagicLinkUtils", "getSignupUri: binderId=$binderId")
    // Returns null both for an unknown binderId and for one stored with a null URI.
    return signupUris.get(binderId)
}

@JvmStatic
fun storeLoginUri(binderId: String?, loginUri: Uri?) {
    Log.d("MagicLinkUtils", "storeLoginUri: binderId=$binderId, loginUri=$loginUri")
    loginUris[binderId] = loginUri
}

@JvmStatic
fun getLoginUri(binderId: String?): Uri? {
    Log.d("MagicLinkUtils", "getLoginUri: binderId=$binderId")
    // As with signup URIs, this is null when the id was never stored or when a null URI was stored
    // for it.
    return loginUris.get(binderId)
}

@JvmStatic
fun unsubscribeBinderForAnonymous() {
    Log.d("MagicLinkUtils", "unsubscribeBinderForAnonymous: ")
    // Keys put by openWorkspace come from a binder id already checked as non-empty. Entries with
    // an empty key are skipped here but still removed by the clear below.
    for (entry in interactors.entries) {
        val binderID = entry.key
        if (!TextUtils.isEmpty(binderID)) {
            Log.d("MagicLinkUtils", "unsubscribeBinderForAnonymous: unsubscribe " + binderID)
            val interactor = entry.value
            interactor.disconnect()
        }
    }
    // The map is cleared once after the loop, not per entry, so it is never modified while being
    // iterated.
    interactors.clear()
}

@JvmStatic
fun closeWorkspaceForAnonymous(activity: Activity) {
    Log.d("MagicLinkUtils", "closeWorkspaceForAnonymous: ")
    // Both URI maps are emptied on every path, including the early return for users who are not
    // anonymous.
    signupUris.clear()
    loginUris.clear()
    // In multi-org mode the user is sent back to a still-logged-in account when one exists.
    // Otherwise, and in the single-org branch, the app cleans up and finishes back to login.
    if (AndroidUtils.isMultiOrgMode(ApplicationDelegate.getContext())) {
        // A non-anonymous profile or a linked client ends the method here, with only the URI maps
        // cleared.
        if (!MyProfileInteractorImpl.getInstance().getPermissions().isAnonymous() || MEPClient.isLinked()) {
            Log.d("MagicLinkUtils", "closeWorkspaceForAnonymous: not an anonymous user!")
            return
        }

        val currentAccount = AccountManager.getInstance().getCurrentAccount()
        Log.d("MagicLinkUtils", "closeWorkspaceForAnonymous: lastAccount=" + currentAccount)
        val lastDomain = if (currentAccount != null) currentAccount.getDomain() else null
        Log.d("MagicLinkUtils", "closeWorkspaceForAnonymous: lastDomain=" + lastDomain)
        if (!TextUtils.isEmpty(lastDomain)) {
            // The account is looked up again by the current account's domain. It is switched to
            // only if its login status is anything other than LOGGED_OUT.
            val lastAccount = AccountManager.getInstance().findAccountByDomain(lastDomain)
            if (lastAccount != null) {
                if (lastAccount.getLoginStatus() != Account.LoginState.LOGGED_OUT) {
                    Log.d("MagicLinkUtils", "closeWorkspaceForAnonymous: back to the last account")
                    switchToLastAccount(activity, lastAccount)
                    return
                }
            }
        }
        // Fallback picks the first listed account that is not LOGGED_OUT. Example: for [A
        // LOGGED_OUT, B LOGGED_IN, C LOGGED_IN], B is chosen.
        val accountList = AccountManager.getInstance().getAccountList()
        val nonLoggedAccountList: MutableList<Account> = ArrayList<Account>()
        for (account in accountList) {
            if (account.getLoginStatus() != Account.LoginState.LOGGED_OUT) {
                nonLoggedAccountList.add(account)
            }
        }
        if (!nonLoggedAccountList.isEmpty()) {
            Log.d("MagicLinkUtils", "closeWorkspaceForAnonymous: back to the first account")
            switchToLastAccount(activity, nonLoggedAccountList.get(0))
        } else {
            // cleanup runs before the URI handler is told and before finishAffinity closes this
            // activity and those below it in the task.
            ApplicationDelegate.getInstance().cleanup(true)
            Log.d(
                "MagicLinkUtils",
                "closeWorkspaceForAnonymous: no accounts, back to login page"
            )
            ApplicationDelegate.getInstance().getUriHandler()?.onCloseWorkspace()
            ActivityCompat.finishAffinity(activity)
        }
    } else {
        // Same teardown as the multi-org branch when it finds no usable account.
        ApplicationDelegate.getInstance().cleanup(true)
        Log.d(
            "MagicLinkUtils",
            "closeWorkspaceForAnonymous: m1 case, back to login page"
        )
        ApplicationDelegate.getInstance().getUriHandler()?.onCloseWorkspace()
        ActivityCompat.finishAffinity(activity)
    }
}

@JvmStatic
fun doLogin(context: Context, loginUri: Uri?) {
    Log.d("MagicLinkUtils", "doLogin: loginUri=" + loginUri)
    // Delegates entirely to the URI handler. If getUriHandler returns null, nothing happens.
    ApplicationDelegate.getInstance().getUriHandler()?.onSsoLogin(context, loginUri)
}

@JvmStatic
fun doSignUp(signupUri: Uri?) {
    // launch returns at once, and the caller gets no result. Success and failure are only seen
    // through the URI handler or the log.
    MainScope().launch {
        Log.d("MagicLinkUtils", "doSignUp: signupUri=" + signupUri)
        if (signupUri == null) {
            return@launch
        }
        try {
            // The group lookup runs first. Its MagicLinkException skips the token decode, and so
            // does one from decodeUserToken.
            val groupObject = getLoginOptions(signupUri.host!!)
            val groupMember = decodeUserToken(signupUri)
            // Login options are null when the group object is null. The member may be null if
            // decoding produced none.
            ApplicationDelegate.getInstance().getUriHandler()
                ?.onSignup(signupUri, groupObject?.getLoginOptions(), groupMember)
        } catch (e: MagicLinkException) {
            Log.e("MagicLinkUtils", "doSignUp: failed, " + e.message, e)
        }
    }
}

@JvmStatic
fun openActionDetails(context: Context, userBinder: UserBinder, objType: String, objSeq: String) {
    Log.d("MagicLinkUtils", "openActionDetails: objType=" + objType + ", objSeq=" + objSeq)
    // objSeq must be a decimal number, or toLong throws NumberFormatException before any fetch is
    // made.
    val interactor = BinderInteractor(Board(userBinder.getBoardId()))
    interactor.fetchEntityBySequence(objType, objSeq.toLong(), object : ResultCallback2<EntityBase?> {
        public override fun onResult(entityBase: EntityBase?) {
            Log.d("MagicLinkUtils", "fetchEntityBySequence: entity=" + entityBase)
            if (entityBase is Task2) {
                openTodoInChat(entityBase, objSeq.toLong())
            } else if (entityBase is SignatureFile) {
                openSignatureInChat(entityBase)
            } else if (entityBase is Transaction) {
                showTransaction(context, entityBase, interactor)
            } else {
                Log.w("MagicLinkUtils", "fetchEntityBySequence: unknown base obj -> " + entityBase)
            }
        }

        public override fun onError(errorCode: Int, message: String?) {
            // Fetch errors are only logged, and nothing is shown to the user.
            Log.d("MagicLinkUtils", "fetchEntityBySequence: code=" + errorCode + ", msg=" + message)
        }
    })
}

/**
 * Shows a spinner while switching offline. On success it opens the main window and finishes the
 * task's activities. On error only the spinner is dismissed and the current activity stays.
 */
private fun switchToLastAccount(activity: Activity, lastAccount: Account) {
    Log.d("MagicLinkUtils", "switchToLastAccount: lastAccount=" + lastAccount)
    ProgressHudManager.showSpinner(activity)
    AccountManager.getInstance()
        .switchAccountOffline(lastAccount, object : ResultCallback2<Void?> {
            public override fun onResult(result: Void?) {
                ProgressHudManager.dismiss2()
                MEPClientInternal.openMainWindowWithOptions(
                    activity,
                    false,
                    false
                )
                ActivityCompat.finishAffinity(activity)
            }

            public override fun onError(errorCode: Int, message: String?) {
                ProgressHudManager.dismiss2()
            }
        })
}

/**
 * Errors are turned into null so the caller treats them the same as "no binder found".
 */
private suspend fun queryUserBinder(workspaceID: String?, userId: String?): UserBinder? {
    return suspendCoroutine<UserBinder?> { continuation ->
        Log.d("MagicLinkUtils", "queryUserBinder: ")
        InteractorFactory.getInstance().getNotificationInteractor()
            .queryBoardByBinderId(workspaceID, userId, object : ResultCallback2<UserBinder?> {
                public override fun onResult(result: UserBinder?) {
                    Log.d("MagicLinkUtils", "queryUserBinder: response=" + result)
                    continuation.resume(result)
                }

                public override fun onError(errorCode: Int, message: String?) {
                    Log.e(
                        "MagicLinkUtils",
                        "queryUserBinder: errorCode=" + errorCode + ", message=" + message
                    )
                    continuation.resume(null)
                }
            })
    }
}

private suspend fun getLoginOptions(domain: String?): GroupObject? {
    // Success resumes with the group object. Failure throws, as the comment below explains.
    return suspendCoroutine { continuation ->
        MepCoreManager.getInstance().getUserManager()
            .retrieveGroup(domain, false, object : ResultCallback2<GroupObject> {
                public override fun onResult(response: GroupObject) {
                    Log.d("MagicLinkUtils", "readGroupObject: success")
                    continuation.resume(response)
                }

                public override fun onError(errorCode: Int, message: String?) {
                    Log.e(
                        "MagicLinkUtils",
                        "readGroupObject: errorCode=" + errorCode + ", message=" + message
                    )
                    // Unlike the other lookups, this one fails by throwing. A MagicLinkException
                    // is caught in doSignUp's coroutine and signUp is not reached.
                    continuation.resumeWithException(
                        MagicLinkException(
                            errorCode,
                            message
                        )
                    )
                }
            })
    }
}

/**
 * Reports every failure as 404 "workspace not found", whatever the underlying error code was.
 */
@JvmStatic
fun openWorkspaceWithViewToken(
    domain: String?,
    viewToken: String,
    tokenFieldName: String?,
    token: String?,
    onSuccess: (UserBinder) -> Unit,
    onFailure: (Int, String) -> Unit
) {
    Log.d("MagicLinkUtils", "openWorkspaceWithViewToken: ")
    // Steps run in order: resolve the real binder id from the view token, fetch an anonymous user
    // id if the client is not linked, subscribe the binder, write the custom field, query the user
    // binder, then hand off to openWorkspace.
    MainScope().launch {
        val bid = getRealBinderId(domain, viewToken)
        var mockUid: String? = null
        // When the client is linked, mockUid stays null and is passed as null to updateCustomField
        // and queryUserBinder.
        if (!MEPClient.isLinked()) {
            mockUid = getAnonymousUserId()
        }
        Log.d(
            "MagicLinkUtils",
            "openWorkspaceWithViewToken: mockUserId=" + mockUid + ", binderId=" + bid
        )
        // No interactor exists yet at this point, so there is nothing to disconnect.
        if (bid == null || bid.length <= 0) {
            onFailure(404, "workspace not found")
            return@launch
        }
        val interactor = BinderInteractor()
        // Suspends until the first load callback from subscribeBinder decides success or failure.
        val result = subscribeBinder(interactor, bid, domain, viewToken)
        Log.d("MagicLinkUtils", "openWorkspaceWithViewToken: success=" + result)
        if (!result) {
            onFailure(404, "workspace not found")
            // The interactor was never stored in interactors, so it must be disconnected here.
            disconnectInteractor(interactor)
            return@launch
        }
        // The update is not awaited and has no callback, so queryUserBinder starts without waiting
        // for it to finish.
        updateCustomField(mockUid, tokenFieldName, token, bid)
        val userBinder = queryUserBinder(bid, mockUid)
        Log.d("MagicLinkUtils", "openWorkspaceWithViewToken: userBoard=" + userBinder)
        if (userBinder != null) {
            // On success the interactor stays subscribed and is kept in interactors instead of
            // being disconnected.
            openWorkspace(bid, interactor, userBinder, onSuccess)
        } else {
            onFailure(404, "workspace not found")
            disconnectInteractor(interactor)
        }
    }
}

/**
 * Makes a new ViewTokenInteractor for each call. A null viewToken is sent as an empty string.
 * Resumes with the board's id, or null on error or when no board is returned.
 */
private suspend fun getRealBinderId(domain: String?, viewToken: String?): String? {
    return suspendCoroutine { continuation ->
        Log.d("MagicLinkUtils", "getRealBinderId: ")
        val viewTokenInteractor: ViewTokenInteractor = ViewTokenInteractorImpl()
        viewTokenInteractor.setViewToken(viewToken.orEmpty())
        viewTokenInteractor.readBoard(domain, object : ResultCallback2<Board> {
            public override fun onResult(board: Board?) {
                Log.d("MagicLinkUtils", "readBinder: success")
                continuation.resume(board?.getId2())
            }

            public override fun onError(errorCode: Int, message: String?) {
                Log.e(
                    "MagicLinkUtils",
                    "readBinder: errorCode=" + errorCode + ", message=" + message
                )
                continuation.resume(null)
            }
        })
    }
}

/**
 * Any error becomes a null id, which then goes into the later calls as mockUid.
 */
private suspend fun getAnonymousUserId(): String? {
    return suspendCoroutine { continuation ->
        Log.d("MagicLinkUtils", "getAnonymousUserId: ")
        MyProfileInteractorImpl.getInstance()
            .fetchAnonymousUserId(object : ResultCallback2<String?> {
                public override fun onResult(result: String?) {
                    continuation.resume(result)
                }

                public override fun onError(errorCode: Int, message: String?) {
                    continuation.resume(null)
                }
            })
    }
}

/**
 * Fire-and-forget: the null last argument means no callback, so a failed update goes unnoticed by
 * openWorkspaceWithViewToken.
 */
private fun updateCustomField(
    mockUid: String?,
    tokenFieldName: String?,
    token: String?,
    binderId: String
) {
    MyProfileInteractorImpl.getInstance().updateCustomField(
        mockUid,
        tokenFieldName to binderId, token,
        null
    )
}

/**
 * Called only after the subscribe and user-binder query have both succeeded.
 */
private fun openWorkspace(
    bid: String,
    interactor: BinderInteractor,
    binder: UserBinder,
    onSuccess: (UserBinder) -> Unit
) {
    // onSuccess runs before the interactor is stored. Code inside the callback that reads
    // interactors will not see this binder yet. Storing a second interactor under the same bid
    // replaces and disconnects the earlier one.
    onSuccess(binder)
    interactors.put(bid, interactor)?.disconnect()
}

private fun showTransaction(
    context: Context,
    transaction: Transaction,
    interactor: BinderService
) {
    // On success it navigates to the created activity. Errors are ignored, so a failed transaction
    // opens nothing.
    interactor.createBinder(transaction, object : ResultCallback2<Activity2?> {
        public override fun onResult(activity: Activity2?) {
            Navigator.navigateToFlowWithKeyboard(context, activity, false)
        }

        public override fun onError(errorCode: Int, message: String?) {}
    })
}

private fun openTodoInChat(todo: Task2, sequence: Long) {
    Log.d("MagicLinkUtils", "openTodo: ")
    // The as? cast gives null when no ChatController is cached under that key, and then nothing is
    // opened.
    val chatController = KeyedCache.getInstance().get(todo.getObjectId(), "ChatController") as? ChatController
    // The sequence goes to the controller in text form, for example 42L becomes "42".
    chatController?.openTodo3(sequence.toString())
}

private fun openSignatureInChat(signature: SignatureFile) {
    Log.d("MagicLinkUtils", "openSignature: ")
    val chatController =
        KeyedCache.getInstance().get(signature.getObjectId(), "ChatController") as? ChatController
    chatController?.openSignature2(signature.getId())
}

/**
 * Registers the listener before starting the fetch, so no early event is lost. The first callback
 * to resume decides the result.
 */
private suspend fun subscribeBinder(
    interactor: BinderService,
    workspaceID: String?, domain: String?,
    viewToken: String?
): Boolean {
    return suspendCoroutine { continuation ->
        Log.d("MagicLinkUtils", "subscribeBinder: ")

        // Several callbacks may report a result; only the first resume succeeds
        interactor.setBinderCallbacks(object : BinderService.BinderEventListener {
            public override fun onUpToDate(upToDate: Boolean) {
                Log.d("MagicLinkUtils", "onBinderLoadSuccess: upToDate=" + upToDate)
                // onUpToDate(false) does not resume, so the coroutine waits for a later callback.
                if (upToDate) {
                    try {
                        // A second resume throws IllegalStateException, which is caught and
                        // logged. An example is onThumbnailUpdated arriving after
                        // onUpToDate(true).
                        continuation.resume(true)
                    } catch (e: IllegalStateException) {
                        Log.w("MagicLinkUtils", "Resume failed: " + e.message, e)
                    }
                }
            }

            public override fun onUpToDateFailed(errorCode: Int, message: String?) {
                Log.d(
                    "MagicLinkUtils",
                    "onBinderLoadFailed: code=" + errorCode + ", message=" + message
                )
                try {
                    continuation.resume(false)
                } catch (e: IllegalStateException) {
                    Log.w("MagicLinkUtils", "Resume failed: " + e.message, e)
                }
            }

            public override fun onError2(errorCode: Int, message: String?) {
                Log.d(
                    "MagicLinkUtils",
                    "onBinderLoadError: code=" + errorCode + ", message=" + message
                )
                try {
                    continuation.resume(false)
                } catch (e: IllegalStateException) {
                    Log.w("MagicLinkUtils", "Resume failed: " + e.message, e)
                }
            }

            // A thumbnail update is also treated as a successful load.
            public override fun onThumbnailUpdated() {
                Log.d("MagicLinkUtils", "onBinderUpToDate: ")
                try {
                    continuation.resume(true)
                } catch (e: IllegalStateException) {
                    Log.w("MagicLinkUtils", "Resume failed: " + e.message, e)
                }
            }
        })

        // This fetch starts the load whose events reach the listener above.
        interactor.fetchDetailByKey(workspaceID, domain, viewToken, null)
    }
}

private fun disconnectInteractor(interactor: BinderInteractor) {
    interactor.disconnect()
}

/**
 * The "token" query parameter is required, and a URI without it throws when !! is applied. Decode
 * failure surfaces as MagicLinkException to doSignUp.
 */
private suspend fun decodeUserToken(uri: Uri?): BizGroupMember? {
    return suspendCoroutine { continuation ->
        if (uri != null) {
            val domain = uri.host
            val inviteToken = uri.getQueryParameter("token")!!
            MyProfileInteractorImpl.decodeInvitationToken(
                domain,
                inviteToken,
                object : ResultCallback2<BizGroupMember?> {
                    public override fun onResult(result: BizGroupMember?) {
                        Log.d("MagicLinkUtils", "readGroupMember: success")
                        // The view token is optional. The second lookup is made only when it is
                        // present and not empty.
                        val viewToken = uri.getQueryParameter("viewToken")
                        if (!viewToken.isNullOrEmpty()) {
                            // Fill in a missing email from the board member of the view token
                            LoginInteractorImpl().readBoardMemberByAccessToken(
                                domain,
                                viewToken,
                                object : ResultCallback2<BoardUserGroup?> {
                                    public override fun onResult(boardUsergroup: BoardUserGroup?) {
                                        Log.d("MagicLinkUtils", "readBoardMemberByAccessToken: success")
                                        // Only a decoded member with an empty email gets a
                                        // fallback. That fallback is null when no board user group
                                        // came back.
                                        if (result != null && result.getEmail().isNullOrEmpty()) {
                                            result.setFallbackEmail(if (boardUsergroup != null) boardUsergroup.getEmail() else null)
                                        }
                                        continuation.resume(result)
                                    }

                                    public override fun onError(errorCode: Int, message: String?) {
                                        Log.e(
                                            "MagicLinkUtils",
                                            "readBoardMemberByAccessToken: errorCode=" + errorCode + ", message=" + message
                                        )
                                        // A failed board-member lookup does not fail the decode,
                                        // and the member is returned unchanged.
                                        continuation.resume(result)
                                    }
                                })
                        } else {
                            continuation.resume(result)
                        }
                    }

                    public override fun onError(errorCode: Int, message: String?) {
                        Log.e(
                            "MagicLinkUtils",
                            "decodeUserToken: errorCode=" + errorCode + ", message=" + message
                        )
                        // Unlike the board-member lookup, a failed token decode is thrown instead
                        // of resumed with null.
                        continuation.resumeWithException(
                            MagicLinkException(errorCode, message)
                        )
                    }
                })
        }
    }
}
}
