/*
 * Drives QR-code login into a domain's group and the chat behind the scanned token. The
 * constructor captures the domain, token and scanned member, plus the current group object and any
 * local account for the domain. attachView then shows either member login or a welcome screen.
 * login() picks a path from the account mode, account presence, domain and session state. That
 * path ends in a login prompt, a scheme hand-off, the binder view or resolveChat, which joins by
 * token and opens the chat. The view is cleared on detach and destroy, so each asynchronous
 * callback checks it before use.
 */
package app.qrlogin

import android.app.Activity
import android.content.DialogInterface
import app.binder.ResultCallback2
import app.collab.MepCoreManager
import app.common.InviteLinkHandler
import app.common.MeetUiUtil
import app.image.Action
import app.image.ActionQueue
import app.meet.client.MEPClient
import app.model.AccountEntity
import app.model.BizGroupMember
import app.model.GroupObject
import app.task.DeviceHelper
import app.task.PendingTask
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.mepwl.integration.MoxoSchemeActivity
import com.belrazo.util.Log

class QrLoginPresenterImpl(
    mDomain: String,
    token: String?,
    bizGroupMember: BizGroupMember?
) : QrLoginPresenter {

    /**
     * Set in attachView and cleared in detachView and destroy; callbacks that finish after the
     * view is gone find null here and do nothing.
     */
    private var view: QrLoginView? = null
    private val domain: String
    private val qrToken: String?
    override var groupObject: GroupObject

    private val account: AccountEntity?
    private val groupMember: BizGroupMember?

    init {
        this.domain = mDomain
        qrToken = token
        this.groupMember = bizGroupMember
        // Starts as the group object the manager already holds; setData may replace it later.
        groupObject = MepCoreManager.getInstance().groupManager.groupObject
        account = AccountManager.getInstance().findAccountByDomainOrAlias(mDomain)
    }

    /**
     * In multi-account mode, readiness means a local account exists for the domain; otherwise it
     * means the MEP client is linked.
     */
    override fun isLoginReady(): Boolean {
        return if (DeviceHelper.isMultiAccountMode()) {
            account != null
        } else {
            MEPClient.isLinked()
        }
    }

    /**
     * Multi-account mode compares the local account's user ID with the scanned member's;
     * single-account mode needs a linked client and a member with isMyself2 set. Every other case
     * returns false.
     */
    override fun isCurrentMember(): Boolean {
        if (DeviceHelper.isMultiAccountMode()) {
            if (account != null && account.userId == groupMember?.userId) {
                return true
            }
        } else {
            if (MEPClient.isLinked()) {
                if (groupMember?.isMyself2 == true)
                    return true
            }
        }
        return false
    }

    /**
     * Ignores its argument and fetches the domain's group asynchronously; on success groupObject
     * is replaced, and on error only a log line is written, so the earlier group object stays.
     */
    override fun setData(v: Void?) {
        val groupManager = MepCoreManager.getInstance().groupManager
        groupManager.retrieveGroupByDomain(domain, object : ResultCallback2<GroupObject?> {
            override fun onResult(info: GroupObject?) {
                groupObject = info!!
            }

            override fun onError(errorCode: Int, errorString: String) {
                Log.e(TAG, "Can not load group object!")
            }
        })
    }

    /**
     * A scanned member gets the member login screen together with the token; with no member, the
     * welcome screen is shown.
     */
    override fun attachView(view: QrLoginView) {
        this.view = view
        if (groupMember != null) {
            view.showMemberLogin(groupMember, qrToken!!)
        } else {
            view.showWelcome()
        }
    }

    override fun detachView() {
        view = null
    }

    override fun destroy() {
        view = null
    }

    /**
     * Multi-account mode sends a missing account to openBinderView and an account on another
     * domain to the scheme dialog. An account on the current domain is checked for session timeout
     * first, then its status is queried before the chat is joined.
     */
    override fun login() {
        if (DeviceHelper.isMultiAccountMode()) {
            val acc = account
            if (acc == null) {
                openBinderView()
            } else {
                if (DeviceHelper.isCurrentDomain(domain)) {
                    if (view?.getActivity() == null) return
                    if (AccountManager.isSessionTimedOut(acc.idOrDomain)) {
                        // need to re-authorize
                        MeetUiUtil.checkSessionTimeout()
                        DeviceHelper.showSessionExpiredDialogOnTopActivity(acc) { di: DialogInterface, it: Int -> onConfirmClick(di, it) }
                    } else {
                        // check account status
                        acc.queryAccountStatus(object : ResultCallback2<Void?> {
                            override fun onResult(jsonObject: Void?) {
                                // Only LOGGED_IN goes on to join the chat; any other status shows
                                // the unauthorized dialog, whose neutral button opens the login
                                // prompt.
                                if (acc.loginStatus == AccountEntity.LoginState.LOGGED_IN) {
                                    resolveChat()
                                } else {
                                    DeviceHelper.showUnauthorizedDialogOnTopActivity(acc) { di: DialogInterface, it: Int -> onLoginRequiredClick(di, it) }
                                }
                            }

                            override fun onError(errorCode: Int, errorString: String?) {
                                if (view != null) {
                                    view!!.showError(errorCode)
                                }
                            }
                        })
                    }
                } else {
                    // show Open By Scheme dialog
                    showSchemeDialog()
                }
            }
        } else {
            // MEP linked
            if (MEPClient.isLinked()) {
                // In single-account mode a linked client joins at once; an unlinked one goes to
                // the binder view.
                resolveChat()
            } else {
                openBinderView()
            }
        }
    }

    /**
     * Only the positive button opens the login prompt, prefilled with the account's email and
     * phone and the QR token, with the biometric flag set.
     */
    private fun onConfirmClick(di: DialogInterface, it: Int) {
        if (it == DialogInterface.BUTTON_POSITIVE) {
            if (view != null) {
                // launch login prompt
                view!!.showLoginPrompt(domain, account?.email, account?.phoneNumber, qrToken, true)
            }
        }
    }

    /**
     * Same prompt as onConfirmClick, but this dialog triggers it with the neutral button.
     */
    private fun onLoginRequiredClick(di: DialogInterface, it: Int) {
        if (it == DialogInterface.BUTTON_NEUTRAL) {
            if (view != null) {
                // launch login prompt
                view!!.showLoginPrompt(domain, account?.email, account?.phoneNumber, qrToken, true)
            }
        }
    }

    /**
     * Passes the domain, the group's login options, the account's contact details and the QR token
     * to MoxoSchemeActivity, which continues the login.
     */
    private fun launchMoxoScheme(acc: AccountEntity) {
        MoxoSchemeActivity.navigateWithPendingData(domain, groupObject.loginOptions, acc.email, acc.phoneNumber,
            qrToken, true)
    }

    /**
     * Only called from login when the account is non-null, so the non-null assertion holds; it
     * returns silently when the view has no activity.
     */
    private fun showSchemeDialog() {
        val act = view?.getActivity() ?: return
        val acc = account!!
        DeviceHelper.showAccountDialog(act, acc, object : DeviceHelper.AccountDialogCallback {
            // The primary choice reaches launchMoxoScheme through a neutral click, and the
            // secondary choice through a positive click on the switch confirmation; any other
            // button does nothing.
            override fun onPrimary() {
                DeviceHelper.showAccountChoice(acc) { di: DialogInterface, it: Int ->
                    if (it == DialogInterface.BUTTON_NEUTRAL) {
                        launchMoxoScheme(acc)
                    }
                }
            }

            override fun onSecondary() {
                DeviceHelper.showSwitchConfirmation(
                    acc
                ) { di: DialogInterface, it: Int ->
                    if (it == DialogInterface.BUTTON_POSITIVE) {
                        launchMoxoScheme(acc)
                    }
                }
            }

            override fun onCancel() {
            }

            // On dismissal, a queued action passes the QR token as a PendingTask title to
            // handleLink on the activity the queue supplies; the pending-dismiss hook is then
            // cleared.
            override fun onDismiss() {
                ActionQueue.getInstance().enqueue(object : Action() {
                    override fun run(act: Activity) {
                        val task = PendingTask(100)
                        task.title = qrToken
                        DeviceHelper.handleLink(act, task)
                    }
                })
                DeviceHelper.setPendingDismiss(null)
            }

            override fun onError(errorCode: Int, errorString: String?) {
                if (view != null) {
                    view!!.showError(errorCode)
                }
            }
        })
    }

    /**
     * onStart and onFinish show and hide the floating view around the join. Success opens the chat
     * by its ID, failure shows the error code, and an existing membership is ignored.
     */
    private fun resolveChat() {
        InviteLinkHandler.joinByToken(qrToken!!, object : InviteLinkHandler.JoinListener {
            override fun onAlreadyMember() {}
            override fun onSuccess(chatId: String) {
                if (view != null) {
                    view!!.openChat(chatId)
                }
            }

            override fun onStart() {
                if (view != null) {
                    view!!.ensureFloatView()
                }
            }

            override fun onFinish() {
                if (view != null) {
                    view!!.hideFloatingView()
                }
            }

            override fun onFailure(errorCode: Int) {
                if (view != null) {
                    view!!.showError(errorCode)
                }
            }
        })
    }

    /**
     * Fallbacks are tried in order. A scanned member opens the binder with the token, and a group
     * that allows client self-signup opens it without one. Otherwise an error with code -1 is
     * shown.
     */
    private fun openBinderView() {
        if (view == null) return
        if (groupMember != null) {
            view!!.openBinder(domain, groupObject, qrToken!!)
        } else if (groupObject.isClientSelfSignupEnabled) {
            view!!.openBinder(domain, groupObject, null)
        } else {
            view!!.showError(-1)
        }
    }

    companion object {
        private val TAG = QrLoginPresenterImpl::class.java.simpleName
    }
}
